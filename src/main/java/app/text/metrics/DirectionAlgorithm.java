package app.text.metrics;

/**
 * The algorithm a TextDirectionChecker applies; without one the checker always gives its default.
 */
public interface DirectionAlgorithm {
}
