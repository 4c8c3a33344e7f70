package listener;

import android.os.Bundle;

import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * Stand-in for AndroidX's InputConnectionCompat.OnCommitContentListener: true when it took the
 * committed content.
 */
public interface ContentCommitListener {
    boolean onCommitContent(InputContentInfoCompat payload, int flags, Bundle options);
}
