package androidx.core.view.accessibility;

import android.os.Bundle;

import node.NodeInfo;

/**
 * Stand-in for AndroidX's AccessibilityNodeProviderCompat: nodes, focus and actions of a view's
 * virtual children.
 */
public abstract class AccessibilityNodeProviderCompat {
    /**
     * These are abstract here, whereas AndroidX's class returns null or false by default.
     */
    public abstract NodeInfo createNodeInfo(int virtualViewId);

    public abstract NodeInfo findFocus(int focus);

    public abstract boolean performActionForVirtualView(int virtualViewId, int action, Bundle arguments);
}
