package listener;

import android.os.Bundle;

import content.ContentPayload;

/**
 * Stand-in for AndroidX's InputConnectionCompat.OnCommitContentListener: true when it took the
 * committed content.
 */
public interface ContentCommitListener {
    boolean onCommitContent(ContentPayload payload, int flags, Bundle options);
}
