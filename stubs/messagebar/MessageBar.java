package messagebar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivex.app.R;

/**
 * Stand-in for Material's Snackbar: a bar along the bottom of the screen with a message and an
 * action button, gone after a few seconds or once the action is used.
 */
public final class MessageBar {
    private static final long DURATION_MS = 2750L;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final Button action;

    private MessageBar(ViewGroup parent, CharSequence text) {
        this.parent = parent;
        bar = new LinearLayout(parent.getContext());
        bar.setId(R.id.message_bar);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
        TextView message = new TextView(parent.getContext());
        message.setId(R.id.message_bar_text);
        message.setTextColor(Color.WHITE);
        message.setText(text);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        action = new Button(parent.getContext());
        action.setId(R.id.message_bar_action);
        // The action label is always this fixed string, whereas Snackbar's setAction takes its
        // label as an argument.
        action.setText(R.string.message_bar_share);
        action.setVisibility(View.GONE);
        bar.addView(action);
    }

    /** Puts the bar on the screen content that holds the view. */
    public static MessageBar make(View view, int textRes) {
        View content = view.getRootView().findViewById(android.R.id.content);
        ViewGroup parent = content instanceof ViewGroup ? (ViewGroup) content : (ViewGroup) view;
        return new MessageBar(parent, view.getContext().getText(textRes));
    }

    public MessageBar setAction(View.OnClickListener listener) {
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public void show() {
        // Unlike Snackbar, which queues bars so that one shows at a time, each bar is added at
        // once and may overlap another.
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        bar.postDelayed(this::dismiss, DURATION_MS);
    }

    private void dismiss() {
        parent.removeView(bar);
    }
}
