/*
 * Checks that PushToTalk, after Init and one start/stop cycle, hands the listener its recording
 * path under external storage.
 */
package ptt;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {

    @Test
    public void handsBackTheRecordingsPath() {
        // A one-element array lets the lambda store the path, since a lambda may only capture
        // effectively final locals.
        final String[] path = new String[1];
        PushToTalk.Init("ptt");
        PushToTalk.sharedInstance().startRecording(p -> path[0] = p);
        PushToTalk.sharedInstance().stopRecording();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audiorecordtest.3gp", path[0]);
    }
}
