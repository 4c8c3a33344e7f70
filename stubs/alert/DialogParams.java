package alert;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for AppCompat's AlertController.AlertParams: what DialogBuilder puts in the dialog.
 */
public final class DialogParams {
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public boolean cancelable = true;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;
    /**
     * Unlike AppCompat's AlertParams, this holds no neutral button, icon or custom view.
     */
    public CharSequence[] items;
    public DialogInterface.OnClickListener itemListener;

    public DialogParams(Context context) {
        this.context = context;
    }
}
