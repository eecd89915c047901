package host;

import android.app.Activity;

import com.example.kostas.lanleza.LogInActivity;
import com.example.kostas.lanleza.LogInFragment;
import com.example.kostas.lanleza.SplachActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host launcher: runs the app from SplachActivity under Robolectric against the dispatch
 * stand-in, follows each activity the app starts, and prints every screen (saved as
 * target/screens/N-Name.png). On the login screen it types -Dphone and -Dpassword (the stand-in's
 * user by default) and taps login. Run: mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        AppDriver.startServer();
        AppDriver.prepareDevice(37.983810, 23.727539);
        Activity screen = Robolectric.buildActivity(SplachActivity.class).setup().get();
        for (int n = 1; screen != null; n++) {
            AppDriver.waitFor(() -> false, 8000);
            print(screen, n);
            if (screen instanceof LogInActivity) {
                LogInFragment.telephone_prefix.setText(System.getProperty("prefix", "+30"));
                LogInFragment.mobile_text.setText(System.getProperty("phone", "6900000000"));
                LogInFragment.pass_text.setText(System.getProperty("password", "1234"));
                LogInFragment.login_button.performClick();
                AppDriver.waitFor(() -> false, 2000);
                print(screen, ++n);
            }
            screen = AppDriver.followNextActivity(10000);
        }
    }

    private static void print(Activity screen, int n) throws Exception {
        System.out.println(AppDriver.describe(screen)
                + "  (picture: " + AppDriver.snapshot(screen, n + "-" + screen.getClass().getSimpleName()) + ")");
    }
}
