package results;

import android.content.Intent;

/**
 * Stand-in for AndroidX's ActivityResult: the result code and data an activity returned.
 */
public final class ResultData {
    public final int resultCode;
    public final Intent data;

    public ResultData(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
