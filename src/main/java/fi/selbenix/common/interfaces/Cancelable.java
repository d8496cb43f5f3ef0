package fi.selbenix.common.interfaces;

/**
 * An operation that can be stopped before it ends.
 */
public interface Cancelable {
    void cancel();

    boolean isCanceled();
}
