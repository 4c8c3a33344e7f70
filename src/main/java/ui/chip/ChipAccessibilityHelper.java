/*
 * Exposes a chip's virtual accessibility nodes by delegating to a shared ChipAccessibilityHost.
 * Node info is copied from the host, and focus lookups read the host's two focus ids. Actions are
 * routed by virtual view id: -1 goes to the host view itself, focus actions update the host's ids
 * and send events, and clicks go to the chip.
 */
package ui.chip;

import touch.ChipTouchDelegate;

import android.os.Bundle;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import com.google.android.material.chip.Chip;

public final class ChipAccessibilityHelper extends AccessibilityNodeProviderCompat {
    public final ChipAccessibilityHost host;

    public ChipAccessibilityHelper(ChipAccessibilityHost chipAccessibilityHost) {
        this.host = chipAccessibilityHost;
    }

    @Override
    public final node.NodeInfo createNodeInfo(int virtualViewId) {
        // obtain returns a fresh copy, so callers can change the result without touching the
        // host's node.
        AccessibilityNodeInfo copy = AccessibilityNodeInfo.obtain(this.host.obtainNodeInfo(virtualViewId).info);
        return new node.NodeInfo(copy);
    }

    @Override
    public final node.NodeInfo findFocus(int focus) {
        ChipAccessibilityHost chipAccessibilityHost = this.host;
        // Accessibility focus is reported for FOCUS_ACCESSIBILITY, keyboard focus otherwise.
        // Integer.MIN_VALUE means no virtual view holds that focus.
        int focusedId = focus == AccessibilityNodeInfo.FOCUS_ACCESSIBILITY ? chipAccessibilityHost.focusedVirtualViewId : chipAccessibilityHost.keyboardFocusedVirtualViewId;
        if (focusedId == Integer.MIN_VALUE) {
            return null;
        }
        // The node comes from createNodeInfo, so it is a copy like any other lookup.
        return createNodeInfo(focusedId);
    }

    @Override
    public final boolean performActionForVirtualView(int virtualViewId, int action, Bundle bundle) {
        ChipAccessibilityHost chipAccessibilityHost = this.host;
        View view = chipAccessibilityHost.hostView;
        // Id -1 is the host view, which handles every action through the platform view's own
        // accessibility path.
        if (virtualViewId == -1) {
            return view.performAccessibilityAction(action, bundle);
        }
        // Actions are matched in turn: keyboard focus, its clearing, accessibility focus, its
        // clearing, then click. Anything else returns false.
        if (action != AccessibilityNodeInfo.ACTION_FOCUS) {
            if (action != AccessibilityNodeInfo.ACTION_CLEAR_FOCUS) {
                if (action != AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                    if (action != AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                        // Click handling needs the host to be a ChipTouchDelegate; any other host
                        // type would throw ClassCastException at this cast.
                        ChipTouchDelegate chipTouchDelegate = (ChipTouchDelegate) chipAccessibilityHost;
                        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                            Chip chip = chipTouchDelegate.chip;
                            // Virtual view 0 is clicked as the whole chip, so the result is
                            // whatever performClick reports.
                            if (virtualViewId == 0) {
                                return chip.performClick();
                            }
                            // Virtual view 1 plays the click sound and calls the chip's stored
                            // listener directly instead of going through performClick.
                            if (virtualViewId == 1) {
                                chip.playSoundEffect(SoundEffectConstants.CLICK);
                                View.OnClickListener onClickListener = chip.m;
                                boolean hadListener = onClickListener != null;
                                if (onClickListener != null) {
                                    onClickListener.onClick(chip);
                                }
                                if (chip.x) {
                                    chip.w.sendEvent(1, AccessibilityEvent.TYPE_VIEW_CLICKED);
                                }
                                // True only when a listener ran; without one the action counts as
                                // unhandled even though the sound has already played.
                                return hadListener;
                            }
                        }
                        return false;
                    }
                    // Clearing accessibility focus only succeeds for the view that holds it. The
                    // focus-cleared event is then sent.
                    if (chipAccessibilityHost.focusedVirtualViewId != virtualViewId) {
                        return false;
                    }
                    chipAccessibilityHost.focusedVirtualViewId = Integer.MIN_VALUE;
                    chipAccessibilityHost.hostView.invalidate();
                    chipAccessibilityHost.sendEvent(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                    return true;
                }
                AccessibilityManager accessibilityManager = chipAccessibilityHost.accessibilityManager;
                // Accessibility focus is granted only while accessibility and touch exploration
                // are both on. Otherwise, or when this view already holds focus, false is
                // returned.
                if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
                    int previousId = chipAccessibilityHost.focusedVirtualViewId;
                    if (previousId != virtualViewId) {
                        // The previous holder is cleared and notified first, so only one virtual
                        // view has accessibility focus at a time. The focused event follows.
                        if (previousId != Integer.MIN_VALUE) {
                            chipAccessibilityHost.focusedVirtualViewId = Integer.MIN_VALUE;
                            chipAccessibilityHost.hostView.invalidate();
                            chipAccessibilityHost.sendEvent(previousId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                        }
                        chipAccessibilityHost.focusedVirtualViewId = virtualViewId;
                        chipAccessibilityHost.hostView.invalidate();
                        chipAccessibilityHost.sendEvent(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                        return true;
                    }
                }
                return false;
            }
            // ACTION_CLEAR_FOCUS and ACTION_FOCUS clear and request keyboard focus respectively.
            return chipAccessibilityHost.clearKeyboardFocus(virtualViewId);
        } else {
            return chipAccessibilityHost.requestKeyboardFocus(virtualViewId);
        }
    }
}
