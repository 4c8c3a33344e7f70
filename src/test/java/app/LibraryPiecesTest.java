/*
 * Robolectric tests that drive the app's library pieces only through their public entry points:
 * text direction, layout-params equality, line height from text appearances, theme overlay
 * wrapping, the order of content commits, chip virtual-view accessibility, saved-state parcelling
 * and the small UpdateTask jobs. Each test builds its own objects from the application context or
 * a freshly set up MainActivity, so no state carries between tests. Several checks read public
 * fields directly, such as keyboardFocusedVirtualViewId and superState, to observe effects that
 * have no getter.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedDispatcher;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.input.ContentCommitConnection;
import app.text.metrics.DirectionAlgorithm;
import app.text.metrics.DirectionCheckers;
import app.text.metrics.TextDirectionChecker;
import app.text.metrics.TextLayoutParams;
import app.update.UpdateTask;
import app.view.theme.ThemeContextWrapper;
import app.widget.text.LineHeightTextView;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import themes.ThemedContextWrapper;
import touch.ChipTouchDelegate;
import ui.chip.ChipAccessibilityHelper;
import ui.state.AbstractSavedState;

/** The library pieces through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * The Robolectric application context, fresh for each test.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStrongCharacterDecidesTheDirection() {
        TextDirectionChecker ltr = DirectionCheckers.defaultInstance;
        assertFalse(ltr.isRtl("12 abc \u05d0", 8));
        assertTrue(ltr.isRtl("12 \u05d0 abc", 8));
        assertTrue(ltr.isRtl("\u0627", 1));
        // With a count of 0 no character is examined, so the default, left to right, applies.
        assertFalse(ltr.isRtl("\u05d0", 0));
        // The same algorithm with a right-to-left default: "123 !" has no strong character and so
        // gives right to left, while "1a" still finds a Latin letter.
        TextDirectionChecker rtlDefault = new TextDirectionChecker((DirectionAlgorithm) ltr.heuristic, true);
        assertTrue(rtlDefault.isRtl("123 !", 5));
        assertFalse(rtlDefault.isRtl("1a", 2));
        // A null algorithm ignores the text and returns the default, even for plain Latin text.
        assertTrue(new TextDirectionChecker((DirectionAlgorithm) null, true).isRtl("abc", 3));
        // A count past the string's length, or a null string, is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ltr.isRtl("ab", 3));
        assertThrows(IllegalArgumentException.class, () -> ltr.isRtl(null, 0));
    }

    @Test
    public void layoutParamsCompareThePaintsAttributes() {
        TextPaint first = new TextPaint();
        // Two separate paints with equal attributes show that equality is by value, not identity.
        TextPaint second = new TextPaint();
        first.setTextSize(14);
        second.setTextSize(14);
        TextLayoutParams a = new TextLayoutParams(first, TextDirectionHeuristics.LTR, 1, 0);
        TextLayoutParams b = new TextLayoutParams(second, TextDirectionHeuristics.LTR, 1, 0);
        assertEquals(a, b);
        // Equal objects must also hash equally to work as keys in hash-based collections.
        assertEquals(a.hashCode(), b.hashCode());
        assertTrue(a.toString(), a.toString().contains("textSize=14.0") && a.toString().contains("breakStrategy=1"));
        // Changing only the direction heuristic, or only the last argument, breaks equality.
        assertNotEquals(a, new TextLayoutParams(second, TextDirectionHeuristics.RTL, 1, 0));
        assertNotEquals(a, new TextLayoutParams(second, TextDirectionHeuristics.LTR, 1, 1));
        // b keeps the paint object second, so changing the paint after construction changes how b
        // compares; both typeface and text size take part.
        second.setTypeface(Typeface.MONOSPACE);
        assertNotEquals(a, b);
        second.setTypeface(null);
        second.setTextSize(15);
        assertNotEquals(a, b);
    }

    @Test
    public void textAppearanceLineHeightAppliesWhenTheThemeAllows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected value is 24 dp in pixels for this display, rounded, which is what the test
        // expects the Body appearance to set.
        int lineHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, activity.getResources().getDisplayMetrics()));
        LineHeightTextView view = new LineHeightTextView(activity, null, 0);
        view.setLineHeight(5);
        // The overlay theme turns line-height application off, so the appearance is ignored and
        // the earlier 5 stays.
        view.setTextAppearance(new ContextThemeWrapper(activity, R.style.ThemeOverlay_App_FixedLineHeight), R.style.TextAppearance_App_Body);
        assertEquals(5, view.getLineHeight());
        // Applying the framework's default appearance leaves the 5 in place.
        view.setTextAppearance(activity, android.R.style.TextAppearance);
        assertEquals(5, view.getLineHeight());
        // With the activity's own theme, the Body appearance's line height replaces 5.
        view.setTextAppearance(activity, R.style.TextAppearance_App_Body);
        assertEquals(lineHeight, view.getLineHeight());
    }

    @Test
    public void themeOverlayWrapsOnceWithTheThemeOnTop() {
        Context base = context();
        // Both attributes name a style, and the test expects the materialThemeOverlay one to be
        // applied.
        AttributeSet overlay = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.App.FixedLineHeight")
                .addAttribute(R.attr.theme, "@style/TextAppearance.App.Body").build();
        Context wrapped = ThemeContextWrapper.wrapWithTheme(base, overlay, 0, 0);
        assertEquals(R.style.ThemeOverlay_App_FixedLineHeight, ((ThemedContextWrapper) wrapped).themeResId);
        TypedValue value = new TypedValue();
        // The applied overlay sets textAppearanceLineHeightEnabled to false (data 0) and supplies
        // a lineHeight.
        assertTrue(wrapped.getTheme().resolveAttribute(R.attr.textAppearanceLineHeightEnabled, value, true) && value.data == 0);
        assertTrue(wrapped.getTheme().resolveAttribute(R.attr.lineHeight, value, true));
        // Wrapping an already wrapped context returns it unchanged, so the overlay is never
        // applied twice.
        assertSame(wrapped, ThemeContextWrapper.wrapWithTheme(wrapped, overlay, 0, 0));
        // Without an overlay attribute, the base context comes back as it is.
        assertSame(base, ThemeContextWrapper.wrapWithTheme(base, Robolectric.buildAttributeSet().build(), 0, 0));
    }

    @Test
    public void committedContentGoesToTheListenerFirst() {
        List<String> seen = new ArrayList<>();
        // Target connection that records being reached and accepts every commit.
        InputConnectionWrapper target = new InputConnectionWrapper(null, true) {
            @Override
            public boolean commitContent(InputContentInfo info, int flags, Bundle opts) {
                seen.add("target");
                return true;
            }
        };
        InputContentInfo info = new InputContentInfo(Uri.parse("content://media/1"), new ClipDescription("gif", new String[]{"image/gif"}));
        boolean[] consume = {true};
        // The listener receives the same InputContentInfo through payload.impl.info, along with
        // the flags as passed, and its return value decides whether the target is still called.
        ContentCommitConnection connection = new ContentCommitConnection(target, (payload, flags, opts) -> {
            seen.add("listener:" + (payload.impl.info == info) + ":" + flags);
            return consume[0];
        });
        // First commit: the listener consumes it, so the target never sees it.
        assertTrue(connection.commitContent(info, 1, null));
        consume[0] = false;
        // Second commit: the listener declines, so the call falls through to the target, whose
        // true becomes the result.
        assertTrue(connection.commitContent(info, 2, null));
        assertEquals(List.of("listener:true:1", "listener:true:2", "target"), seen);
    }

    @Test
    public void chipVirtualViewsTakeFocusClicksAndActions() {
        List<Integer> events = new ArrayList<>();
        // A parent that captures every accessibility event its child sends, so the event types can
        // be checked in order.
        FrameLayout parent = new FrameLayout(context()) {
            @Override
            public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
                events.add(event.getEventType());
                return true;
            }
        };
        Chip chip = new Chip(context());
        chip.setFocusableInTouchMode(true);
        parent.addView(chip);
        ChipTouchDelegate host = new ChipTouchDelegate(chip);
        chip.w = host;
        chip.x = true;
        ChipAccessibilityHelper helper = new ChipAccessibilityHelper(host);
        AccessibilityManager manager = host.accessibilityManager;
        // Accessibility must be enabled for sendEvent to send anything.
        shadowOf(manager).setEnabled(true);
        // With only accessibility enabled, action 64 (ACTION_ACCESSIBILITY_FOCUS) fails; touch
        // exploration has to be on as well.
        assertFalse(helper.performActionForVirtualView(1, 64, null));
        shadowOf(manager).setTouchExplorationEnabled(true);
        assertTrue(helper.performActionForVirtualView(0, 64, null));
        assertTrue(helper.performActionForVirtualView(1, 64, null));
        // findFocus(2) asks for the accessibility-focused node, which is now child 1 after focus
        // moved from child 0.
        assertTrue(helper.findFocus(2).info.isAccessibilityFocused());
        // Action 128 clears accessibility focus and succeeds only for the child that holds it.
        assertFalse(helper.performActionForVirtualView(0, 128, null));
        assertTrue(helper.performActionForVirtualView(1, 128, null));
        assertNull(helper.findFocus(2));
        // 32768 for child 0 gaining focus, then 65536 for child 0 losing it and 32768 for child 1
        // gaining it, then 65536 when child 1 is cleared.
        assertEquals(List.of(32768, 65536, 32768, 65536), events);

        events.clear();
        // Actions 1 and 2 take and clear keyboard focus. Each step sends TYPE_VIEW_FOCUSED (8),
        // four in total, counting the one sent when child 1 takes focus from child 0.
        assertTrue(helper.performActionForVirtualView(0, 1, null));
        assertTrue(helper.performActionForVirtualView(1, 1, null));
        assertEquals(1, host.keyboardFocusedVirtualViewId);
        // Only the holder, child 1, can have keyboard focus cleared.
        assertFalse(helper.performActionForVirtualView(0, 2, null));
        assertTrue(helper.performActionForVirtualView(1, 2, null));
        assertEquals(List.of(8, 8, 8, 8), events);

        events.clear();
        int[] clicks = {0, 0};
        chip.setOnClickListener(v -> clicks[0]++);
        // Action 16 clicks: child 0 runs the chip's click listener, and child 1 fails until the
        // assignment below, after which it succeeds.
        assertTrue(helper.performActionForVirtualView(0, 16, null));
        assertFalse(helper.performActionForVirtualView(1, 16, null));
        chip.m = v -> clicks[1]++;
        assertTrue(helper.performActionForVirtualView(1, 16, null));
        assertEquals(1, clicks[0]);
        assertEquals(1, clicks[1]);
        // Each successful virtual click sends TYPE_VIEW_CLICKED (1).
        assertEquals(List.of(1, 1), events);
        // Id 2 is rejected, while -1, the chip itself, performs an ordinary click and raises the
        // first counter to 2.
        assertFalse(helper.performActionForVirtualView(2, 16, null));
        assertTrue(helper.performActionForVirtualView(-1, 16, null));
        assertEquals(2, clicks[0]);
    }

    @Test
    public void savedStateSurvivesAParcelAndAMissingSuperStateIsEmpty() {
        // Writes a state that wraps a Rect, rewinds the parcel and reads it back through the
        // shared CREATOR.
        Parcel parcel = Parcel.obtain();
        new AbstractSavedState(new Rect(1, 2, 3, 4)) {
        }.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Parcelable.ClassLoaderCreator<AbstractSavedState> creator = (Parcelable.ClassLoaderCreator<AbstractSavedState>) AbstractSavedState.CREATOR;
        // The Rect class loader is passed so the nested Parcelable can be read.
        assertEquals(new Rect(1, 2, 3, 4), creator.createFromParcel(parcel, Rect.class.getClassLoader()).superState);
        parcel = Parcel.obtain();
        new AbstractSavedState(AbstractSavedState.EMPTY_STATE) {
        }.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // EMPTY_STATE comes back as the same singleton, so a missing super state can be detected
        // by identity.
        assertSame(AbstractSavedState.EMPTY_STATE, creator.createFromParcel(parcel).superState);
        // A null super state is refused at construction, so EMPTY_STATE is the way to say there is
        // none.
        assertThrows(IllegalArgumentException.class, () -> new AbstractSavedState((Parcelable) null) {
        });
    }

    @Test
    public void updateTaskRunsItsSmallTasks() {
        Typeface[] received = {null};
        // Task 0 hands its third argument to the callback.
        new UpdateTask((app.update.TypefaceCallback) typeface -> received[0] = typeface, 0, Typeface.SERIF).run();
        assertSame(Typeface.SERIF, received[0]);

        new UpdateTask(new ProfileInstallerInitializer(), 3, context()).run();
        // Task 3 posts work on the main looper, which the test expects to run 5 to 6 seconds from
        // now.
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue("delay " + delay, delay >= 5000 && delay < 6000);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(() -> { });
        // Before create the dispatcher is left unset; once the activity is created, it holds the
        // activity's OnBackInvokedDispatcher.
        new UpdateTask(controller.get(), 4, dispatcher).run();
        assertNull(dispatcher.onBackInvokedDispatcher);
        controller.create();
        assertSame(controller.get().getOnBackInvokedDispatcher(), dispatcher.onBackInvokedDispatcher);

        int[] advanced = {0};
        UpdateTask failing = new UpdateTask((compat.TaskQueue) () -> advanced[0]++, 5, (Runnable) () -> {
            throw new IllegalStateException("task failed");
        });
        // Task 5 lets the Runnable's exception propagate, yet the queue is still advanced once.
        assertThrows(IllegalStateException.class, failing::run);
        new UpdateTask((compat.TaskQueue) () -> advanced[0]++, 5, (Runnable) () -> advanced[0] += 10).run();
        // 12 is 1 from the failed run plus 1 and 10 from the successful one.
        assertEquals(12, advanced[0]);
    }
}
