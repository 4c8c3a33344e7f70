/*
 * Copies only title, message, cancelability, two buttons and items; AppCompat's create() returns
 * its own AlertDialog type.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

import alert.DialogParams;

/**
 * Stand-in for AppCompat's AlertDialog.Builder: fill in params, then create() builds the
 * framework's AlertDialog from them.
 */
public final class DialogBuilder {
    public final DialogParams params;

    public DialogBuilder(Context context) {
        this.params = new DialogParams(context);
    }

    public AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(params.context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setCancelable(params.cancelable)
                .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
                .setNegativeButton(params.negativeButtonText, params.negativeButtonListener);
        if (params.items != null) {
            builder.setItems(params.items, params.itemListener);
        }
        return builder.create();
    }
}
