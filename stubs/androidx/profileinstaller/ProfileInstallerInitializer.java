package androidx.profileinstaller;

/**
 * Stand-in for AndroidX's ProfileInstallerInitializer, the start-up initializer that schedules
 * writing the app's ART profile; the project only passes it along.
 */
public final class ProfileInstallerInitializer {
}
