/*
 * Saves tiles through Storage for two map types at zooms 3 and 5, then uses DeleteTilesDialog to
 * delete the higher zooms of the preselected type. The test checks which zoom directories remain
 * afterwards.
 */
package map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.SeekBar;

import com.lanleza.miscutils.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeleteTilesDialogTest {

    @Test
    public void deletesTheChosenZoomsOfTheChosenMapTypes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Storage.InitStorage(activity);
        byte[] tile = {1, 2, 3, 4};
        Storage.getInstance().saveFileToDisc("OSM", tile, 0, 3, 4, 2, 0);
        // OSM has tiles at zooms 3 and 5 and OSMCycle at zoom 5, so a correct run removes one
        // directory and keeps the other two.
        Storage.getInstance().saveFileToDisc("OSM", tile, 0, 5, 17, 10, 0);
        Storage.getInstance().saveFileToDisc("OSMCycle", tile, 1, 5, 17, 10, 0);
        File osm3 = new File(Storage.getPath("OSM", 3));
        File osm5 = new File(Storage.getPath("OSM", 5));
        File cycle5 = new File(Storage.getPath("OSMCycle", 5));
        assertTrue(osm3.isDirectory() && osm5.isDirectory() && cycle5.isDirectory());

        // the current map type (OSM) is preselected; zooms 4..21 are chosen
        DeleteTilesDialog dialog = new DeleteTilesDialog(activity, 0);
        dialog.openDialog();
        ((SeekBar) dialog.findViewById(R.id.ZoomToDownload_min)).setProgress(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The click can return before the directory is gone, so the test polls for up to about two
        // seconds and then runs whatever the main looper has queued.
        for (int i = 0; i < 100 && osm5.exists(); i++)
            Thread.sleep(20);
        ShadowLooper.idleMainLooper();
        assertFalse(osm5.exists());
        assertTrue(osm3.isDirectory());
        assertTrue(cycle5.isDirectory());
    }
}
