/*
 * Guesses whether text runs right-to-left from the first strongly directional character. It falls
 * back to the configured default when no such character is found or no heuristic is set.
 */
package app.text.metrics;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class TextDirectionChecker {
    public final Object heuristic;
    public final boolean defaultIsRtl;

    public TextDirectionChecker(DirectionAlgorithm algorithm, boolean defaultIsRtl) {
        this.heuristic = algorithm;
        this.defaultIsRtl = defaultIsRtl;
    }

    public boolean getDefaultIsRtl() {
        return this.defaultIsRtl;
    }

    // Decides the direction from the first strong directional character among the first count characters.
    public boolean isRtl(CharSequence charSequence, int count) {
        // count must lie in 0..length; a null sequence or an out-of-range count throws
        // IllegalArgumentException.
        if (charSequence == null || (count < 0) || (charSequence.length() - count < 0))
            throw new IllegalArgumentException();

        if ((DirectionAlgorithm) this.heuristic == null) {
            return this.getDefaultIsRtl();
        }

        // Result codes: 2 means no strong character seen yet, 1 means left-to-right and 0 means
        // right-to-left. The loop ends at the first value other than 2.
        int result = 2;
        for (int index = 0; (index < count)
                && (result == 2); ++index) {

            int directionality = Character.getDirectionality(charSequence.charAt(index));
            TextDirectionChecker defaultChecker = DirectionCheckers.defaultInstance;

            // Character directionality 0 (left-to-right) and the LRE/LRO embeddings 14 and 15 give
            // 1. Values 1 and 2 and the RLE/RLO embeddings 16 and 17 give 0. Anything else, such
            // as digits or spaces, keeps 2. Example: for "12 ab" the digits and the space keep 2
            // and 'a' sets 1, so isRtl returns false.
            if (directionality != 0) {
                if (directionality != 1
                        && directionality != 2) {
                    switch (directionality) {
                        default: {
                            result = 2;
                            continue;
                        }
                        case 16:
                        case 17: {
                            result = 0;
                            continue;
                        }
                        case 14:
                        case 15:

                    }
                    result = 1;
                    continue;
                }
                result = 0;
                continue;
            }
            result = 1;
        }
        if (result == 0) {
            return true;
        }
        // Only an undecided scan reaches the default; a decided left-to-right result returns false
        // whatever the default is.
        boolean isLtr = result == 1;
        if (!isLtr) {
            return this.getDefaultIsRtl();
        }
        return false;
    }

    public TextDirectionChecker(BottomSheetBehavior behavior, boolean defaultIsRtl) {
        this.heuristic = behavior;
        this.defaultIsRtl = defaultIsRtl;
    }
}
