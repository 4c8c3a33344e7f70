/*
 * Exposes a view's virtual children to accessibility services and tracks which child holds
 * accessibility focus and which holds keyboard focus. obtainNodeInfo builds nodes from those two
 * ids. requestKeyboardFocus and clearKeyboardFocus change the keyboard id and report each change
 * through sendEvent, which routes events up through the host's parent. Integer.MIN_VALUE in either
 * field means no child holds that focus.
 */
package ui.chip;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import node.NodeInfo;

/**
 * Accessibility host of a view's virtual children: which of them holds accessibility focus and
 * keyboard focus, their nodes and the events it sends for them. Id -1 is the host view itself.
 */
public class ChipAccessibilityHost {
    public final View hostView;
    public final AccessibilityManager accessibilityManager;
    /**
     * Read by obtainNodeInfo to mark the accessibility-focused child; no method in this class
     * writes it.
     */
    public int focusedVirtualViewId = Integer.MIN_VALUE;
    public int keyboardFocusedVirtualViewId = Integer.MIN_VALUE;

    public ChipAccessibilityHost(View hostView) {
        this.hostView = hostView;
        this.accessibilityManager = (AccessibilityManager) hostView.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /** The node of a virtual view, with its focus states and the focus actions it allows. */
    public NodeInfo obtainNodeInfo(int virtualViewId) {
        // For the host itself, the view's own initializer fills the node, without the focus fields
        // set below for children.
        if (virtualViewId == -1) {
            AccessibilityNodeInfo host = AccessibilityNodeInfo.obtain(hostView);
            hostView.onInitializeAccessibilityNodeInfo(host);
            return new NodeInfo(host);
        }
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(hostView, virtualViewId);
        // Virtual nodes get the host's package, a plain View class name and the host as parent, so
        // services treat them as the host's children.
        node.setPackageName(hostView.getContext().getPackageName());
        node.setClassName(View.class.getName());
        node.setParent(hostView);
        node.setEnabled(true);
        node.setFocusable(true);
        // Each node offers only the action that flips its current state: clear for the child that
        // holds the focus and focus for the rest, and the same for accessibility focus below.
        node.setFocused(keyboardFocusedVirtualViewId == virtualViewId);
        node.addAction(keyboardFocusedVirtualViewId == virtualViewId ? AccessibilityNodeInfo.ACTION_CLEAR_FOCUS : AccessibilityNodeInfo.ACTION_FOCUS);
        boolean accessibilityFocused = focusedVirtualViewId == virtualViewId;
        node.setAccessibilityFocused(accessibilityFocused);
        node.addAction(accessibilityFocused ? AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS : AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
        return new NodeInfo(node);
    }

    /** Sends an accessibility event of the type for the virtual view; false when nobody listens. */
    public boolean sendEvent(int virtualViewId, int eventType) {
        ViewParent parent = hostView.getParent();
        // MIN_VALUE is the no-child marker, a detached view has no parent to send through, and
        // with accessibility off nothing would receive the event; all three return false before an
        // event is built.
        if (virtualViewId == Integer.MIN_VALUE || parent == null || !accessibilityManager.isEnabled()) {
            return false;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        if (virtualViewId == -1) {
            hostView.onInitializeAccessibilityEvent(event);
        } else {
            event.setSource(hostView, virtualViewId);
            event.setPackageName(hostView.getContext().getPackageName());
            event.setClassName(View.class.getName());
            event.setEnabled(true);
        }
        // The parent decides whether the event is delivered, and its answer becomes the result.
        return parent.requestSendAccessibilityEvent(hostView, event);
    }

    /** Moves keyboard focus to the virtual view once the host holds focus. */
    public boolean requestKeyboardFocus(int virtualViewId) {
        // Fails when the host cannot take focus itself or the child already has it; requestFocus
        // is called only when the host is not focused yet.
        if ((!hostView.isFocused() && !hostView.requestFocus()) || keyboardFocusedVirtualViewId == virtualViewId) {
            return false;
        }
        // The previous holder is cleared first, so only one child ever reports keyboard focus, and
        // its event goes out before the new child's.
        if (keyboardFocusedVirtualViewId != Integer.MIN_VALUE) {
            clearKeyboardFocus(keyboardFocusedVirtualViewId);
        }
        keyboardFocusedVirtualViewId = virtualViewId;
        sendEvent(virtualViewId, AccessibilityEvent.TYPE_VIEW_FOCUSED);
        return true;
    }

    /** Takes keyboard focus from the virtual view if it holds it. */
    public boolean clearKeyboardFocus(int virtualViewId) {
        // Clearing a child that does not hold keyboard focus does nothing and returns false.
        if (keyboardFocusedVirtualViewId != virtualViewId) {
            return false;
        }
        keyboardFocusedVirtualViewId = Integer.MIN_VALUE;
        // The cleared child also gets TYPE_VIEW_FOCUSED, the same event type sent when focus is
        // gained.
        sendEvent(virtualViewId, AccessibilityEvent.TYPE_VIEW_FOCUSED);
        return true;
    }
}
