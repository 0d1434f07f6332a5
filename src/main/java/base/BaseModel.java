package base;

/**
 * Built-in (bundled) models a RemoteModel can be based on. This app bundles no models (QR codes are
 * decoded by ZXing), so there are no constants.
 */
public enum BaseModel {
}
