package app.update2;

/**
 * What the update check found: an AvailableUpdate or NoUpdate.
 */
public interface UpdateInfo {
}
