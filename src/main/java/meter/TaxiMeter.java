/*
 * Runs a taxi fare meter for one session at a time, driven by location fixes. Tariffs, currency
 * and price format arrive as JSON via the request thread built by constructFetch, and a fare
 * cached from an earlier run is held for resuming. startSession picks the resumable fare or a new
 * one, and each onNewLocation tags the fix with a tariff and asks calculate for a recompute. A
 * background CalculationThread then works out distance, base fare and extras and posts them to the
 * listener through the handler. The fare is written as JSON to a file in the app cache so an
 * interrupted session survives a restart.
 */
package meter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import asynctasks.RequestThread;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.lanleza.miscutils.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import misc.MiscUtils;

import org.apache.commons.io.FileUtils;

public class TaxiMeter {

    /**
     * Minimum gap in milliseconds between recalculations; calculate drops requests made within
     * five seconds of the last accepted one.
     */
    private static final long UPDATE_TIMEOUT = 5000;

    private static final String TAG = "TaxiMeter";

    private static final boolean DEBUG = false;

    /**
     * Address the tariff list is fetched from; used only when building the request in
     * constructFetch.
     */
    private final String tariffsUrl;

    /**
     * Held weakly, so get() returns null once the activity is collected; the request thread and
     * its delegate both read it.
     */
    private final WeakReference<Activity> mActivity;

    /**
     * Format pattern for String.format, set only by a successful tariff fetch, so formatAmount
     * needs that fetch to have completed first.
     */
    private String priceFormat;

    private static final String TAXIMETER_KEY = "taxiMeterKey";

    private OnFareUpdateListener onFareUpdateListener;

    /* current fare */
    private Fare currentFare;

    /**
     * Guards the current fare while a location is added and tariff-tagged, and while it is
     * serialized to cache, so the two cannot interleave.
     */
    private final Object currentFareLock = new Object();

    /* fare to be resumed */
    private Fare fareToBeResumed;

    /* last fare */
    private Fare lastFare;

    /**
     * Set by Init; sharedInstance returns null until Init has run.
     */
    private static TaxiMeter _instance;

    /**
     * Static, so the five-second throttle is shared by every instance, not kept per meter.
     */
    private static long lastUpdate;

    /**
     * Null until the first successful fetch; getTariffs copes with that, but getMainTariff and
     * getTariffById dereference it directly.
     */
    private Tariffs tariffs;

    /**
     * Created lazily on the first accepted calculate call and reused afterwards.
     */
    private CalculationThread calculationThread;

    private int lastCallId;

    private String currencySymbol;

    private String currencyCode;

    /**
     * Results computed on the calculation thread reach the listener only by being posted through
     * this handler.
     */
    private final Handler handler;

    public TaxiMeter(Activity activity, String tariffsUrl,
                     OnFareUpdateListener onFareUpdateListener) {
        this.tariffsUrl = tariffsUrl;

        handler = MiscUtils.createNewHandler();

        this.mActivity = new WeakReference<>(activity);

        this.onFareUpdateListener = onFareUpdateListener;
    }

    public boolean isActive() {
        return currentFare != null && currentFare.isActive();
    }

    /**
     * Flips the waiting state of an active fare and returns the new state; with no active fare it
     * changes nothing and returns false.
     */
    public boolean toggleWait() {
        boolean status = false;

        if (currentFare != null && currentFare.isActive()) {
            if (currentFare.isWaiting()) {
                currentFare.endWait();
            } else {
                currentFare.startWait();
            }

            status = currentFare.isWaiting();
        }

        return status;
    }

    public boolean isWaiting() {
        return currentFare != null && currentFare.isActive() ? currentFare.isWaiting() : false;
    }

    public List<Tariff> getTariffs() {
        return tariffs != null ? tariffs.getTariffs() : new ArrayList<Tariff>();
    }

    public Fare getCurrentFare() {
        return currentFare;
    }

    public Tariff getMainTariff() {
        return tariffs.getMain();
    }

    public Fare getLastFare() {
        return lastFare;
    }

    public String formatAmount(double value) {
        return String.format(priceFormat, value);
    }

    public void setLastCallId(int callid) {
        lastCallId = callid;
    }

    public int getLastCallId() {
        return lastCallId;
    }

    /**
     * Linear search by id; returns null when no tariff matches.
     */
    public Tariff getTariffById(int id) {
        for (Tariff tariff : tariffs.getTariffs()) {
            if (id == tariff.getId()) {
                return tariff;
            }
        }
        return null;
    }

    /**
     * Reads the cached fare and hands it to the listener only if one is present; nothing is called
     * when the cache is empty, unreadable or holds a fare with a zero start time.
     */
    public void resume(Context context, OnFareExistsListener listener) {
        Fare fare = loadFromCache(context);
        if (fare != null) {
            listener.onFareExists(fare);
        }
    }

    public static TaxiMeter sharedInstance() {
        return _instance;
    }

    public interface OnFareExistsListener {
        void onFareExists(Fare fare);
    }

    public interface OnFareUpdateListener {

        void onFareUpdate(TaxiMeter taxiMeter, float distance, float time, float farePrice,
                          float extrasPrice, float totalPrice, long millis, ArrayList<TariffExtra> toArray,
                          Tariff mainTariff, Tariff currentTariff, HashMap<TariffExtra, Float> extrasMap);

    }

    /**
     * The returned request is built but not run here, so the caller must start it. Failures are
     * silently ignored, leaving the tariffs, currency and price format as they were.
     */
    public RequestThread constructFetch() {
        RequestThread fetchTariffs = new RequestThread(mActivity.get(), R.string.app_name, "",
                tariffsUrl, new RequestThread.RequestThreadDelegate() {

            @Override
            public void unsuccessfulResponse(String details) {

            }

            @Override
            public Activity getActivity() {
                return mActivity.get();
            }

            @Override
            public void successfulResponse(String response) {
                Gson gson = createGSON();
                GetTariffsResponse tariffsResponse = gson.fromJson(response,
                        GetTariffsResponse.class);
                // All state updates happen only when the response reports ok, so a rejected
                // response leaves the previous tariffs in place.
                if (tariffsResponse.ok()) {
                    currencySymbol = tariffsResponse.currencySymbol;
                    currencyCode = tariffsResponse.currencyCode;
                    priceFormat = tariffsResponse.priceFormat;

                    tariffs = new Tariffs();
                    tariffs.setTariffs(Arrays.asList(tariffsResponse.tariffs));

                    // Sends a zeroed update with the main tariff in both tariff slots so the
                    // listener can show an idle meter as soon as tariffs exist.
                    onFareUpdateListener.onFareUpdate(TaxiMeter.this, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0,
                            new ArrayList<TariffExtra>(), tariffs.getMain(), tariffs.getMain(),
                            new HashMap<TariffExtra, Float>());

                    // A fare found in cache is marked interrupted and kept aside; startSession
                    // adopts it only if the call id matches.
                    fareToBeResumed = TaxiMeter.loadFromCache(getActivity());

                    if (fareToBeResumed != null) {

                        fareToBeResumed.setInterrupted(true);

                        // Swaps each cached extra for the freshly fetched main-tariff extra with
                        // the same id, but only when the cached object is not already in the
                        // fetched list by equals. The inner break moves on after the first match,
                        // so each fetched extra replaces at most one cached one.
                        List<TariffExtra> tariffsExtrasList = tariffs.getMain().getExtras();
                        ArrayList<TariffExtra> extrasList = fareToBeResumed.getApplicableExtras();
                        for (TariffExtra current : tariffsExtrasList) {
                            for (TariffExtra inner : extrasList) {
                                if (current.getId() == inner.getId()
                                        &&
                                        !tariffsExtrasList.contains(inner)) {
                                    fareToBeResumed.replace(inner, current);
                                    break;
                                }
                            }
                        }

                    }

                }
            }
        });
        fetchTariffs.setSilent(true);
        return fetchTariffs;
    }

    /**
     * Registers the enum constants themselves as adapters for their enum types, so those constants
     * must implement one of Gson's adapter interfaces or the builder rejects them. The same
     * configuration is used for the tariff response and for the fare cache, so both read and write
     * matching JSON.
     */
    private static Gson createGSON() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(TariffExtra.TariffExtraType.class, TariffExtra.TariffExtraType.FIXED);
        gsonBuilder.registerTypeAdapter(TariffExtra.TarrifExtraShowType.class,
                TariffExtra.TarrifExtraShowType.ONLY_AS_EXTRA);
        gsonBuilder.registerTypeAdapter(LatLng.class, new LatLngSerializer());
        return gsonBuilder.create();
    }

    public static void Init(Activity activity, String tariffsUrl,
                            OnFareUpdateListener onFareUpdateListener) {
        _instance = new TaxiMeter(activity, tariffsUrl, onFareUpdateListener);
    }

    /**
     * Ignores null fixes and any fix arriving while no fare is active. The whole add, tag and
     * calculate sequence runs under currentFareLock, so it cannot overlap with saveToCache.
     */
    public void onNewLocation(Context context, Location location) {
        if (location != null) {
            if (currentFare != null && currentFare.isActive()) {
                synchronized (currentFareLock) {
                    ArrayList<Tariff> possibleTariffs = new ArrayList<>();
                    FareLocation fareLocation = currentFare.addLocation(location);

                    possibleTariffs.clear();
                    // A tariff qualifies if it contains both the location and its timestamp. When
                    // several qualify, they are ordered by TariffComparator and the first is
                    // applied.
                    for (Tariff tariff : getTariffs()) {
                        if (tariff.contains(fareLocation) && tariff.contains(fareLocation.getTimestamp())) {
                            possibleTariffs.add(tariff);
                        }
                    }
                    // With exactly one candidate, no sort is needed and it is used as is.
                    if(possibleTariffs.size() > 1){
                        Collections.sort(possibleTariffs, Tariff.TariffComparator.getInstance());
                    }
                    else if(possibleTariffs.size() == 0) {
                        // When nothing qualifies, the fix falls back to the fare's start tariff,
                        // or to the main tariff if the start id is -1. Both lookups go through
                        // sharedInstance, which is this object only when it was created by Init.
                        int tariffId = currentFare.getStartTariffId();
                        Tariff tariff = tariffId == -1 ? sharedInstance().getMainTariff() : sharedInstance().getTariffById(tariffId);
                        if (tariff != null) {
                            possibleTariffs.add(tariff);
                        }
                    }
                    // If even the fallback fails, the fix stays untagged and no recalculation is
                    // requested.
                    if (possibleTariffs.size() > 0) {
                        fareLocation.setTariffId(possibleTariffs.get(0).getId());
                        calculate(context);
                    }
                }
            }
        }
    }

    /**
     * A cached fare is resumed only when its call id equals callID; otherwise a fresh fare is
     * started and the main tariff's required extras are added to it.
     */
    public void startSession(Context context, int callID, int webUserId, CallInfo callInfo) {
        lastCallId = callID;
        if (fareToBeResumed != null && fareToBeResumed.getCallID() == callID) {
            currentFare = fareToBeResumed;
        } else {
            currentFare = new Fare();
            currentFare.start();
            currentFare.setCallInfo(callInfo);
            currentFare.setCallID(callID);
            currentFare.setWebUserId(webUserId);

            Fare.addRequiredExtras(context, getMainTariff(), currentFare.getApplicableExtras());

        }

        // clear any saved instance of the last fare
        clear(context);

        // current fare to be saved
        lastFare = currentFare;

        // save to cache
        saveToCache(context);
    }

    /**
     * Copies the last recorded fix into the call info as its destination before the locations are
     * cleared, since after clearing there is no last fix left. Returns null when no fare exists or
     * it has no call info.
     */
    public CallInfo endSession(Context context) {
        CallInfo callInfo = null;
        if (currentFare != null) {
            callInfo = currentFare.getCallInfo();
            if (callInfo != null && currentFare.getLocations().size() > 0) {
                FareLocation lastLocation = currentFare.getLocations().get(
                        currentFare.getLocations().size() - 1);
                callInfo.setGeoX_dest(lastLocation.getLongitude());
                callInfo.setGeoY_dest(lastLocation.getLatitude());
            }
            // set to be ending
            currentFare.end();

            // clear the locations array to empty all streaming extra location
            // objects
            currentFare.getLocations().clear();
        }
        return callInfo;
    }

    /**
     * Writing a null fare empties the cache file rather than deleting it; readFromCache then
     * yields null for it.
     */
    public void clear(Context context) {

        fareToBeResumed = null;

        writeToCache(context, TAG, TAXIMETER_KEY, null);
    }

    /**
     * Accepted only when a fare exists and more than UPDATE_TIMEOUT has passed. For example,
     * requests 2 s and 4 s after an accepted one are dropped, and one at 6 s goes through. An
     * accepted request only raises the thread's flag; the work itself happens on the calculation
     * thread. The fare is saved to cache each time.
     */
    public void calculate(Context context) {
        if (currentFare != null && millisFromLastUpdate() > UPDATE_TIMEOUT) {

            if (calculationThread == null) {
                calculationThread = new CalculationThread();
                calculationThread.start();
            }

            calculationThread.calculate = true;
            lastUpdate = System.currentTimeMillis();

            saveToCache(context);
        }
    }

    private void saveToCache(Context context) {
        if (currentFare != null) {
            synchronized (currentFareLock) {
                writeToCache(context, TAG, TAXIMETER_KEY,
                        currentFare);
            }
        }
    }

    /**
     * Builds the path cacheDir/dir/key; TAG and TAXIMETER_KEY are the only values passed in this
     * class.
     */
    private static File constructCacheFile(Context context, String dir, String key) {
        File cacheFile = new File(context.getCacheDir(), dir + "/" + key);
        return cacheFile;
    }

    private void writeToCache(Context context, String dir, String key, Fare fare) {
        File cacheFile = constructCacheFile(context, dir, key);
        // Creates the subdirectory on first use, because FileOutputStream does not create missing
        // parent directories.
        if (!cacheFile.getParentFile().exists()) {
            cacheFile.getParentFile().mkdirs();
        }
        try {
            if (fare != null) {
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(cacheFile));
                Gson gson = createGSON();
                gson.toJson(fare, writer);
                writer.flush();
                writer.close();
            } else {
                FileUtils.write(cacheFile, "");
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private static Fare loadFromCache(Context context) {
        return readFromCache(context, TAG, TAXIMETER_KEY);
    }

    /**
     * Returns null on any exception, such as a missing or unparsable file, and also when the
     * parsed fare has a start time of 0. Lenient parsing accepts JSON that strict mode would
     * refuse.
     */
    private static Fare readFromCache(Context context, String dir, String key) {
        File cacheFile = constructCacheFile(context, dir, key);
        Fare fare = null;
        try (Reader fileReader = new InputStreamReader(new FileInputStream(cacheFile))) {
            JsonReader jsonReader = new JsonReader(fileReader);
            jsonReader.setLenient(true);
            Gson gson = createGSON();
            fare = gson.fromJson(jsonReader, Fare.class);
            if(fare != null) {
                if(fare.getStartTime() == 0) {
                    fare = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fare = null;
        }
        return fare;
    }

    private static long millisFromLastUpdate() {
        return System.currentTimeMillis() - lastUpdate;
    }

    /**
     * Polls once a second until calculate is raised, then computes one snapshot and clears the
     * flag. Requests raised during a computation are merged into one further pass.
     */
    private class CalculationThread extends Thread {

        protected volatile boolean calculate;
        protected boolean active = true;

        @Override
        public void run() {
            super.run();

            while (active) {

                if (calculate && currentFare != null) {

                    // Cleared before the work starts so a request arriving mid-calculation is not
                    // lost but triggers another pass.
                    calculate = false;

                    final HashMap<TariffExtra, Float> extrasMap = new HashMap<>();

                    float distance;
                    final int seconds;
                    final float farePrice;
                    float extrasPrice = 0.0f;
                    final long waitTime;
                    Tariff currentTariff;
                    final float totalPrice;
                    final ArrayList<TariffExtra> extrasArray;

                    // Elapsed whole seconds since the fare started; integer division drops the
                    // remainder, so 4999 ms counts as 4.
                    seconds = (int) ((System.currentTimeMillis() - currentFare.getStartTime()) / 1000);

                    // A null result from the fare means no tariff was applied, and the main tariff
                    // is shown instead; the start tariff falls back the same way when its id is
                    // unknown.
                    currentTariff = currentFare.calculate();
                    if (currentTariff == null) {
                        currentTariff = tariffs.getMain();
                    }
                    Tariff startTariff = sharedInstance().getTariffById(currentFare.getStartTariffId());
                    if (startTariff == null) {
                        startTariff = tariffs.getMain();
                    }

                    farePrice = currentFare.getTotalFare();
                    distance = currentFare.getTotalDistance();
                    waitTime = currentFare.getWaitTime();

                    // Clones the extras under the list's own monitor so the loops below work on a
                    // stable copy while addExtra or removeExtra may change the original.
                    synchronized (currentFare.getApplicableExtras()) {
                        extrasArray = (ArrayList<TariffExtra>) currentFare.getApplicableExtras().clone();
                    }

                    // Applies the start tariff's minimum: a fare of 3.5 with a minimum of 5 gives
                    // 5, while 7 stays 7.
                    totalPrice = farePrice < startTariff.getMinimumFare() ? startTariff
                            .getMinimumFare() : farePrice;
                    // Speed-range extras are handled first: each charges its fixed fare plus its
                    // per-second rate for the time spent within its speed range. The distance
                    // covered in that range is then subtracted from the reported distance. Tips
                    // are skipped in both loops.
                    for (TariffExtra extra : extrasArray) {
                        if (!extra.isTip()
                                &&
                                extra.getType() == TariffExtra.TariffExtraType.SPEED_REPLACE_PER_HOUR) {

                            /* fare for the time spent within the extra's speed range */
                            Pair<Integer, Long> speedRangeDistanceAndTime = currentFare
                                    .calculateDistanceAndTimeInSpeedRange(extra.getMinSpeed(), extra.getMaxSpeed());
                            float extraFare = extra.getFare();
                            float extraFPS = extra.getFarePerSecond();
                            // The time is divided by 1000 as a long before the multiply, so the
                            // remainder is dropped: 2500 gives 2, times a rate of 0.5 plus a fare
                            // of 1 is 2.0.
                            float speedFare = extraFare + ((speedRangeDistanceAndTime.second / 1000) * extraFPS);
                            extrasMap.put(extra, speedFare);

                            extrasPrice += speedFare;

                            /* reduce distance by range so as not to duplicate */
                            distance -= speedRangeDistanceAndTime.first;
                        }
                    }

                    for (TariffExtra extra : extrasArray) {
                        if (!extra.isTip()
                                &&
                                extra.getType() != TariffExtra.TariffExtraType.SPEED_REPLACE_PER_HOUR) {

                            float extraPrice = 0;
                            // Percent extras scale the floored fare, not the grand total, so 20
                            // with a fare of 0.1 adds 2. Other extras add their fixed fare plus
                            // the per-second rate times the wait time.
                            if (extra.getType() == TariffExtra.TariffExtraType.PERCENT) {
                                extraPrice = totalPrice * extra.getFare();
                            } else {
                                float extraFare = extra.getFare();
                                float extraFPS = extra.getFarePerSecond();
                                extraPrice = extraFare + (extraFPS * waitTime);
                            }
                            extrasMap.put(extra, extraPrice);
                            extrasPrice += extraPrice;
                        }
                    }

                    // Grand total is the floored fare plus every non-tip extra computed above.
                    final float finalTotalPrice = totalPrice + extrasPrice;
                    final float finalTotalDistance = distance;
                    final float finalExtrasPrice = extrasPrice;

                    final Tariff finalStartTariff = startTariff;
                    final Tariff finalCurrentTariff = currentTariff;
                    
                    // The values are captured in final locals because the runnable runs later on
                    // the handler's thread, after this loop may already have started another pass.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The listener's farePrice slot receives the minimum-floored fare and
                            // its totalPrice slot the grand total including extras. The start
                            // tariff is passed in the mainTariff slot and the wait time, in
                            // seconds, in the millis slot.
                            onFareUpdateListener.onFareUpdate(TaxiMeter.this,
                                    finalTotalDistance, seconds, totalPrice, finalExtrasPrice, finalTotalPrice, waitTime, extrasArray, finalStartTariff,
                                    finalCurrentTariff, extrasMap);
                        }
                    });

                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Ignored when no fare is in progress.
     */
    public void addExtra(TariffExtra extrasToAdd) {
        if (currentFare != null) {
            currentFare.addExtra(extrasToAdd);
        }
    }

    /**
     * Ignored when no fare is in progress.
     */
    public void removeExtra(TariffExtra extrasToAdd) {
        if (currentFare != null) {
            currentFare.removeExtra(extrasToAdd);
        }
    }

}
