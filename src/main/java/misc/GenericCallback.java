package misc;

/**
 * Hands one result of type T back to the caller.
 */
public interface GenericCallback<T> {
    void onCallback(T data);
}
