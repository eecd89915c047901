/*
 * Records a taxi ride as a list of GPS fixes and turns them into a running fare and distance.
 * start() resets the calculation state and stamps the start time, addLocation appends fixes,
 * calculate() prices only the fixes from the last accepted one onward, and end() stamps the end
 * time and clears active. Waiting periods are timed separately through startWait and endWait, and
 * extras chosen for the ride are kept alongside. The locations, waits and extras collections are
 * each locked on themselves when changed, and readers of locations work on a cloned copy.
 */
package meter;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Fare {
    private static final String TAG = Fare.class.getSimpleName();
    /** Metres per second. */
    private static final double MAX_SPEED = 84;

    private final ArrayList<TariffExtra> applicableExtras = new ArrayList<>();
    private final ArrayList<FareLocation> locations = new ArrayList<>();
    /**
     * Wait n starts at key n and ends at key -n, both in epoch milliseconds; waitCounter is the n
     * of the current or next wait and starts at 1.
     */
    private final HashMap<Integer, Long> waits = new HashMap<>();

    private int callID;
    private int webUserId;
    private long startTime;
    private long endTime;
    private boolean active;
    /**
     * Index of the last fix calculate accepted; the next pass resumes there so earlier steps
     * aren't counted twice.
     */
    private int latestIndex;
    private float totalDistance;
    private float totalFare;
    private boolean isWaiting;
    private int waitCounter = 1;
    /**
     * -1 until calculate processes the first fix.
     */
    private int startTariffId = -1;
    private boolean interrupted;
    private CallInfo callInfo;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Sums every wait in whole seconds, truncated, and a wait with no end yet runs to now. Once i
     * reaches a number with no start, waits.get returns null, unboxing it throws and the catch
     * ends the loop with the sum so far. Waits of 1500 ms and 2800 ms give 4300 / 1000 = 4.
     */
    public long getWaitTime() {
        long total = 0;

        synchronized (waits) {
            try {
                for (int i = 1; i <= waitCounter; i++) {
                    long end;
                    if (!waits.containsKey(-i)) {
                        end = System.currentTimeMillis();
                    } else {
                        end = waits.get(-i);
                    }
                    long start = waits.get(i);
                    long waitTime = end - start;
                    total += waitTime;
                }
            } catch (Exception e) {
                //Just trying to get wait time
            }
        }
        return total / 1000;
    }

    public ArrayList<FareLocation> getLocations() {
        return locations;
    }

    public void end() {
        endTime = System.currentTimeMillis();
        active = false;
    }

    public void start() {
        // Resets only the calculation state; recorded fixes, waits and extras stay.
        latestIndex = 0;
        totalDistance = 0;
        totalFare = 0;

        active = true;
        startTime = System.currentTimeMillis();
    }

    public void startWait() {
        isWaiting = true;
        synchronized (waits) {
            // Calling startWait twice before endWait overwrites the start of the same wait.
            waits.put(waitCounter, System.currentTimeMillis());
        }
    }

    public void endWait() {
        isWaiting = false;
        synchronized (waits) {
            waits.put(-waitCounter, System.currentTimeMillis());
            // Advancing only here keeps a start and its end under the same number.
            waitCounter++;
        }
    }

    public boolean isActive() {
        return active;
    }

    public FareLocation addLocation(Location location) {
        synchronized (locations) {
            FareLocation fareLocation = FareLocation.fromLocation(location);
            locations.add(fareLocation);
            return fareLocation;
        }
    }

    public ArrayList<TariffExtra> getApplicableExtras() {
        return applicableExtras;
    }

    public void addExtra(TariffExtra extra) {
        synchronized (applicableExtras) {
            applicableExtras.add(extra);
        }
    }

    public void removeExtra(TariffExtra extra) {
        synchronized (applicableExtras) {
            applicableExtras.remove(extra);
        }
    }

    public boolean isWaiting() {
        return isWaiting;
    }

    /**
     * Calculate the Fare from the recorded locations, continuing from the last processed one.
     *
     * @return The latest tariff used for distance calculation or null if none
     */
    public Tariff calculate() {
        Tariff currentTariff = null;
        ArrayList<FareLocation> locations;
        synchronized (this.locations) {
            // The copy lets fixes be added while this pass runs; those are picked up by the next
            // call.
            locations = (ArrayList<FareLocation>) getLocations().clone();
        }

        if (locations.size() > 1) {
            // The reference point is the last accepted fix, and a later call first revisits it,
            // adding zero distance; while latestIndex is still 0 the first fix is handled again
            // and resets totalFare to the flag fare.
            FareLocation lastFareLocation = locations.get(latestIndex);
            int lastIndex = locations.size() - 1;
            for (int location = latestIndex; location <= lastIndex; location++) {
                FareLocation fareLocation = locations.get(location);
                // Each fix is priced with the tariff whose id it stores.
                Tariff tariff = TaxiMeter.sharedInstance().getTariffById(fareLocation.getTariffId());

                //first location of the ride
                if (location == 0) {
                    // The first fix sets the start tariff, whose minimum fare distance governs the
                    // whole ride, and the total starts at its flag fare.
                    startTariffId = tariff.getId();
                    totalFare = tariff.getFlagFare();
                    continue;
                }

                float distance = FareLocation.distanceBetween(lastFareLocation, fareLocation);

                //skip locations that would imply a speed above MAX_SPEED
                double dt = Math.abs(lastFareLocation.getTimestamp() - fareLocation.getTimestamp());
                // The limit grows with the time gap (dt is in ms), so a fix with the same timestamp
                // as the reference is accepted only if it moved zero distance. A rejected fix
                // doesn't become the new reference point.
                double maxAcceptableDistance = MAX_SPEED * dt / 1000;
                // A 2000 ms gap allows 84 × 2000 / 1000 = 168 m.
                if (distance > maxAcceptableDistance) {
                    debug("Distance is more than the acceptable(%.2f>%.2f), skipping location", distance, maxAcceptableDistance);
                    continue;
                }

                // The check uses the distance before this step, so the step that crosses the
                // threshold isn't charged: with a 1000 m minimum and 990 m so far, a 20 m step
                // adds nothing to the fare, and the next step is charged.
                if (this.totalDistance > TaxiMeter.sharedInstance().getTariffById(startTariffId).getMinimumFareDistance()) {
                    totalFare += tariff.getFarePerDistance() * distance;
                }
                totalDistance += distance;

                lastFareLocation = fareLocation;
                // currentTariff is set only when the last fix is accepted, so a rejected final fix
                // makes the method return null.
                if (location == lastIndex) {
                    currentTariff = tariff;
                }
                latestIndex = location;
            }
        }
        return currentTariff;
    }

    private void debug(String msg, Object... args) {
    }

    public float getTotalFare() {
        return totalFare;
    }

    public float getTotalDistance() {
        return totalDistance;
    }


    public int getCallID() {
        return callID;
    }

    public void setCallID(int callID) {
        this.callID = callID;
    }

    /**
     * Adds each required extra the tariff lists and the list lacks; TariffExtra doesn't override
     * equals, so contains treats only the same instance as present.
     */
    public static void addRequiredExtras(Context context, Tariff tariff, ArrayList<TariffExtra> applicableExtras) {
        List<TariffExtra> extras = tariff.getExtras();

        for (TariffExtra extra : extras) {
            if (extra.isRequired() && !applicableExtras.contains(extra)) {
                applicableExtras.add(extra);
            }
        }
    }

    public void replace(TariffExtra toBeReplaced, TariffExtra toReplace) {
        // indexOf returns -1 when toBeReplaced is absent, and set then throws
        // IndexOutOfBoundsException.
        int indexOf = applicableExtras.indexOf(toBeReplaced);
        applicableExtras.set(indexOf, toReplace);
    }

    /**
     * A step counts when the first fix's speed is at least minSpeed and the second's is below
     * maxSpeed. With fewer than two fixes the result is (0, 0). distance is an int, so each +=
     * truncates the running sum: steps of 10.7 and 10.7 give 20.
     */
    public Pair<Integer, Long> calculateDistanceAndTimeInSpeedRange(float minSpeed, float maxSpeed) {
        ArrayList<FareLocation> locations;
        synchronized (this.locations) {
            locations = (ArrayList<FareLocation>) getLocations().clone();
        }
        int distance = 0;
        long totalTime = 0;
        if (locations.size() > 1) {
            for (int i = 0; i < locations.size() - 1; i++) {
                FareLocation firstLocation = locations.get(i);
                FareLocation secondLocation = locations.get(i + 1);

                if (firstLocation.getSpeed() >= minSpeed && secondLocation.getSpeed() < maxSpeed) {
                    distance += FareLocation.distanceBetween(firstLocation, secondLocation);
                    // Time is in milliseconds, taken from the fixes' timestamps.
                    totalTime += secondLocation.getTimestamp() - firstLocation.getTimestamp();
                }
            }
        }

        return new Pair<>(distance, totalTime);
    }

    public void setWebUserId(int webUserId) {
        this.webUserId = webUserId;
    }

    public int getWebUserId() {
        return webUserId;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public int getStartTariffId() {
        return startTariffId;
    }

    public void setCallInfo(CallInfo callInfo) {
        this.callInfo=callInfo;
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }
}
