/*
 * Value base for remote models: equality, hashing and the string form all use the same three
 * fields (name, base model and model type), so equal instances hash alike.
 */
package remote.model;

import helper.ToStringHelper;
import helper.ToStringHelperFactory;

import java.util.EnumMap;
import java.util.Map;

import util.Objects;

import model.ModelType;

import base.BaseModel;

public abstract class RemoteModel {

    /**
     * EnumMap keyed by BaseModel.class requires BaseModel to be an enum; both maps are static, so
     * every subclass shares them.
     */
    private static final Map typeRegistryCache = new EnumMap<>(BaseModel.class);
    public static final Map typeRegistry = new EnumMap<>(BaseModel.class);
    private String modelName;
    private BaseModel baseModel;
    private ModelType modelType;

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (o == this) {
            return true;
        }
        // instanceof lets two different subclasses compare equal when their three fields match.
        if (!(o instanceof RemoteModel)) {
            return false;
        }
        RemoteModel remoteModel = (RemoteModel) o;
        if (!(Objects.equal(this.modelName, remoteModel.modelName) && Objects.equal(this.baseModel, remoteModel.baseModel) && Objects.equal(this.modelType, remoteModel.modelType))) {
            equal = false;
        }
        return equal;
    }

    @Override
    public String toString() {
        ToStringHelper helper = ToStringHelperFactory.create("RemoteModel");
        helper.add("modelName", this.modelName);
        helper.add("baseModel", this.baseModel);
        helper.add("modelType", this.modelType);
        return helper.toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.modelName, this.baseModel, this.modelType);
    }
}
