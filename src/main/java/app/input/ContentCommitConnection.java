/*
 * Wraps an input connection so that committed content goes to a listener first. Only when the
 * listener returns false does the wrapped connection receive the commit, with the original,
 * unconverted info object.
 */
package app.input;

import listener.ContentCommitListener;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * InputConnectionWrapper that offers committed content to a listener first and
 * only passes it on to the wrapped connection when the listener does not handle it.
 */
public final class ContentCommitConnection extends InputConnectionWrapper {

    public final ContentCommitListener callback;

    public
    ContentCommitConnection(InputConnection inputConnection, ContentCommitListener contentCommitListener) {
        // Passing false makes the wrapper immutable, so its target cannot be replaced by setTarget
        // after construction.
        super(inputConnection, false);
        callback = contentCommitListener;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle bundle) {
        final InputContentInfoCompat payload;
        // Below API 25, or when the info is null, the listener receives a null payload, but the
        // untouched info still reaches the wrapped connection if the listener declines.
        if (inputContentInfo != null && Build.VERSION.SDK_INT >= 25) {
            payload = new InputContentInfoCompat(8, new InputContentInfoWrapper(inputContentInfo));
        } else {
            payload = null;
        }
        if (callback.onCommitContent(payload, flags, bundle)) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, bundle);
    }
}
