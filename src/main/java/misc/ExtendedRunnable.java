/*
 * Holds a fixed id and connectivity status plus a mutable running flag. Its run method does
 * nothing, so these values are only read back through the getters.
 */
package misc;

public class ExtendedRunnable implements Runnable {

    private final int id;
    /**
     * Starts false; only setRunning changes it.
     */
    private boolean running;
    private final int connectivityStatus;
    public ExtendedRunnable(int id, int connectivityStatus) {
        this.id = id;
        this.connectivityStatus = connectivityStatus;
    }

    @Override
    public void run() {

    }

    public int getId() {
        return id;
    }

    public int getConnectivityStatus() {
        return connectivityStatus;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
