package model;

/** Kind of a RemoteModel: based on a built-in BaseModel, or a custom model known by its name. */
public enum ModelType {
    BASE,
    CUSTOM
}
