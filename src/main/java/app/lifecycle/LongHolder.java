/*
 * Holds one mutable long timestamp that callers can share and update in place.
 */
package app.lifecycle;

public final class LongHolder {
    public long timestamp;
}
