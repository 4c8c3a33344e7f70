package app.dataurl;

/**
 * The outcome of saving an image: a GallerySaved or a GenericFailure.
 */
public interface GallerySaveResult {
}
