package app.webview;

import app.dataurl.ImageDecodeError;
import app.dataurl.PdfDecodeError;

/**
 * Each table maps an enum ordinal to a switch case. Only ordinal 2 maps to case 1; every other
 * ordinal stays 0.
 */
public abstract class EnumSwitchMap {
    public static final int[] $SwitchMap$app$dataurl$ImageDecodeError;
    public static final int[] $SwitchMap$app$dataurl$PdfDecodeError;

    static {
        int[] viewStates = new int[ImageDecodeError.values().length];
        try {
            viewStates[2] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$dataurl$ImageDecodeError = viewStates;
        int[] loadStates = new int[PdfDecodeError.values().length];
        try {
            loadStates[2] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$dataurl$PdfDecodeError = loadStates;
    }
}
