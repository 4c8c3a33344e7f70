/*
 * Holds one InputContentInfo, set at construction, so commit listeners receive it as a plain
 * field.
 */
package app.input;

import android.view.inputmethod.InputContentInfo;

/**
 * Carries the platform's InputContentInfo of a content commit.
 */
public final class InputContentInfoWrapper {
    public final InputContentInfo info;

    public InputContentInfoWrapper(InputContentInfo info) {
        this.info = info;
    }
}
