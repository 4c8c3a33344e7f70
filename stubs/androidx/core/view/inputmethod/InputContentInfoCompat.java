package androidx.core.view.inputmethod;

import app.input.InputContentInfoWrapper;

/**
 * Stand-in for AndroidX's InputContentInfoCompat: the committed content and the kind of wrapper
 * that carries it.
 */
public final class InputContentInfoCompat {
    public final int kind;
    public final InputContentInfoWrapper impl;

    public InputContentInfoCompat(int kind, InputContentInfoWrapper impl) {
        this.kind = kind;
        this.impl = impl;
    }
}
