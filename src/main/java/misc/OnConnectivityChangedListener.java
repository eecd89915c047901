package misc;

/**
 * Keeps runnables to run again when connectivity reaches their ExtendedRunnable.getConnectivityStatus().
 */
public interface OnConnectivityChangedListener {

    void addRunOnConnectivityChange(ExtendedRunnable runnable);

    /** Forgets the runnable with this ExtendedRunnable.getId(). */
    void removeRunOnConnectivityChange(int id);
}
