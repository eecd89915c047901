package views;

import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import objects.Country;

import org.apache.commons.io.FileUtils;

/**
 * Thread that downloads a country's flag (the same flag image the login screen shows) into a file
 * and then hands the file and the view to its delegate, on this thread. A failed download calls
 * nothing.
 */
public class CountryImageGrabber extends Thread {

    public interface CountryImageGrabberDelegate {
        void grabbingFinished(File file, ImageView iv);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final ImageView iv;
    private final File file;
    private final Country country;
    private final CountryImageGrabberDelegate delegate;

    public CountryImageGrabber(ImageView iv, File file, Country country, CountryImageGrabberDelegate delegate) {
        this.iv = iv;
        this.file = file;
        this.country = country;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase(Locale.US));
        try {
            FileUtils.copyURLToFile(new URL(flag_url), file, TIMEOUT_MILLIS, TIMEOUT_MILLIS);
        } catch (IOException e) {
            Log.i("CountryImageGrabber", "Flag not fetched from " + flag_url + ": " + e);
            FileUtils.deleteQuietly(file);
            return;
        }
        delegate.grabbingFinished(file, iv);
    }
}
