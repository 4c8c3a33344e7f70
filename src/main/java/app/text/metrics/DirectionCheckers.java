/*
 * Holds a single shared TextDirectionChecker with a non-null algorithm and a left-to-right
 * default, for reuse.
 */
package app.text.metrics;

/**
 * Shared direction checkers.
 */
public final class DirectionCheckers {
    /** The first strong character decides, left to right when there is none. */
    public static final TextDirectionChecker defaultInstance = new TextDirectionChecker(new DirectionAlgorithm() {
    }, false);

    private DirectionCheckers() {
    }
}
