package translator;

/**
 * What a RemoteModelRegistry.ModelRegistration keeps for a RemoteModel class, typed by what it
 * produces. Nothing here calls through it, so it declares no methods.
 */
public interface Translator<T> {
}
