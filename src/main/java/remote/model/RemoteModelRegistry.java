/*
 * Indexes translators by the remote model class each was registered for, built once from a set of
 * registrations.
 */
package remote.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import translator.Translator;

public class RemoteModelRegistry {

    private final Map translatorsByClass;

    public RemoteModelRegistry(Set<ModelRegistration> set) {
        this.translatorsByClass = new HashMap();
        // A class registered twice keeps the translator seen last in the set's iteration order; a
        // null set throws.
        for (ModelRegistration modelRegistration : set) {
            this.translatorsByClass.put(modelRegistration.getRemoteClass(), modelRegistration.getTranslator());
        }
    }

    public static class ModelRegistration {

        private final Class remoteClass;
        private final Translator translator;

        /**
         * The type bound is checked only here; both fields are stored with raw types.
         */
        public <RemoteT extends RemoteModel> ModelRegistration(Class<RemoteT> cls, Translator<Object> translator) {
            this.remoteClass = cls;
            this.translator = translator;
        }

        final Translator getTranslator() {
            return this.translator;
        }

        final Class getRemoteClass() {
            return this.remoteClass;
        }
    }
}
