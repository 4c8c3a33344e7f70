/*
 * Builds two lookup tables, one per decode-error enum, each sized to that enum's constant count,
 * mapping an enum position to a switch case label; in both tables only position 2 is set to 1 and
 * every other slot stays 0.
 */
package app.webview;

import app.dataurl.ImageDecodeError;
import app.dataurl.PdfDecodeError;

public abstract class EnumSwitchMap {
    public static final int[] $SwitchMap$app$dataurl$ImageDecodeError;
    public static final int[] $SwitchMap$app$dataurl$PdfDecodeError;

    static {
        int[] imageErrorCases = new int[ImageDecodeError.values().length];
        try {
            imageErrorCases[2] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$dataurl$ImageDecodeError = imageErrorCases;
        int[] pdfErrorCases = new int[PdfDecodeError.values().length];
        try {
            pdfErrorCases[2] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$dataurl$PdfDecodeError = pdfErrorCases;
    }
}
