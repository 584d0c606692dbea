package actbase;

/**
 * The Activity's own handling of a call, run by the page when it wants it.
 */
public interface ResultCallback<T> {
    T call();
}
