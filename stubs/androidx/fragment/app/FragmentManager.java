package androidx.fragment.app;

/**
 * Stand-in for AndroidX's FragmentManager, the owner of a fragment-host back callback; the project
 * only keeps a reference to it.
 */
public final class FragmentManager {
}
