/*
 * Each Init call starts a new background thread for the blocking registration call, then posts one
 * callback, success or failure, through a main-looper Handler, so the delegate is called on the
 * main thread.
 */
package gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages off the main thread and reports the registration id, or
 * the error, to the delegate on the main thread.
 */
public class GCM {

    public interface GCMDelegate {
        Context getGCMContext();

        void GCMRegistationFailed(String error_message);

        void CGMRegistrationCompleted(String regId);
    }

    public static void Init(final String appId, final GCMDelegate delegate, final Context context) {
        // Bound to the main looper whatever thread calls Init, so the posted runnables run on the
        // UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks on network I/O, which is why it runs on this thread and not the
                    // caller's.
                    final String regId = GoogleCloudMessaging.getInstance(context).register(appId);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.CGMRegistrationCompleted(regId);
                        }
                    });
                } catch (final IOException e) {
                    // Only IOException is caught here; the message passed on can be null when the
                    // exception carries none.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.GCMRegistationFailed(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
