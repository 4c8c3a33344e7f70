package results;

/**
 * Stand-in for AndroidX's ActivityResultCallback: receives a ResultData.
 */
public interface ResultCallback {
    void onFileChooserResult(ResultData result);
}
