/*
 * Checks UI helpers under Robolectric, reading back dialog, view and engine state through shadows.
 * The helpers are DialogHelper messages and built dialogs, the folder-walking FileManager chooser,
 * the TTS wrapper's language choice and speech, and font loading with a fallback. The main looper
 * is idled after calls whose effect is read only once posted work has run.
 */
package misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.lanleza.miscutils.R;

import gr.dalleno.paintcodeandroidlib.UIFont;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void dialogHelperShowsMessagesAndBuiltDialogs() {
        DialogHelper.Init();
        DialogHelper.showMessage(activity, R.string.app_name, R.string.retry);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Taxi", shadowOf(shown).getTitle().toString());
        assertEquals("Retry", shadowOf(shown).getMessage().toString());

        final boolean[] dismissed = {false};
        // The message is read as HTML, so the bold tags are dropped from the shown text.
        AlertDialog built = DialogHelper.with(activity).title("Note").message("<b>Fare</b> paid").onDismiss(d -> dismissed[0] = true).show();
        assertEquals("Fare paid", shadowOf(built).getMessage().toString());
        // The positive button dismisses the dialog, and the onDismiss callback has run once the
        // looper is idled.
        built.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dismissed[0]);
    }

    /**
     * Finds an entry by file name, since no order of the adapter's items is assumed; -1 when
     * absent.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((File) list.getAdapter().getItem(i)).getName().equals(name))
                return i;
        return -1;
    }

    @Test
    public void fileChooserWalksFoldersAndHandsBackTheChosenFile() throws Exception {
        File root = tmp.newFolder("docs");
        File photo = new File(new File(root, "photos"), "car.png");
        assertTrue(photo.getParentFile().mkdir() && photo.createNewFile());
        assertTrue(new File(root, "notes.txt").createNewFile());
        final List<File> chosen = new ArrayList<>();

        // A path that names a file rather than a folder makes showFileChooser return false.
        assertFalse(FileManager.showFileChooser(activity, photo.getPath(), chosen::add));
        assertTrue(FileManager.showFileChooser(activity, root.getPath(), chosen::add));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        assertEquals("docs", shadowOf(dialog).getTitle().toString());
        // The root lists its two entries, the photos folder and notes.txt.
        assertEquals(2, list.getAdapter().getCount());

        // Clicking a folder opens it in the same dialog, titled with the folder's name.
        list.performItemClick(null, position(list, "photos"), 0);
        assertEquals("photos", shadowOf(dialog).getTitle().toString());
        assertEquals(1, list.getAdapter().getCount());
        // OK does nothing on a folder; UP goes back to the parent
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Neutral acts as UP here; back in docs the list holds both entries again.
        assertEquals(2, list.getAdapter().getCount());

        // Clicking a file selects it; OK then passes it to the callback and closes the dialog.
        list.performItemClick(null, position(list, "notes.txt"), 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, chosen.size());
        assertEquals(new File(root, "notes.txt"), chosen.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ttsSpeaksInTheAskedLanguageWhenItsCountryIsAvailable() {
        // Only el-GR is marked available on the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("el", "GR"));
        final List<String> done = new ArrayList<>();
        TTS.Init(activity, new TTS.TTSListener() {
            public void onStart(String s) { }
            public void onDone(String s) { done.add(s); }
            public void onError(String s) { }
        });
        // asked for before the engine is up, the language is set once it is
        TTS.sharedInstance().setLanguage(new Locale("el", "GR"));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Calling the stored init listener by hand stands for the engine finishing start-up, which
        // applies the language asked for earlier.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("el", "GR"), engine.getCurrentLanguage());
        // a language with no voice falls back to English
        TTS.sharedInstance().setLanguage(Locale.JAPAN);
        // Japanese has no availability set on the shadow, so the wrapper falls back to English.
        assertEquals(Locale.ENGLISH, engine.getCurrentLanguage());

        // The boolean decides whether the text is spoken: the later call with false leaves "Turn
        // left" as the last spoken text.
        TTS.speakText("Turn left", true, 50);
        TTS.speakText("Muted", false, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Turn left", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        // Destroying the wrapper shuts the engine down.
        TTS.destroy();
        assertTrue(engine.isShutdown());
    }

    @Test
    public void fontsFallBackToTheDefaultTypefaceWhenTheAssetIsMissing() {
        // A missing asset yields Typeface.DEFAULT, and the second lookup returns that same object.
        Typeface typeface = TypefaceManager.getTypeface(activity, "fonts/none.ttf");
        assertSame(Typeface.DEFAULT, typeface);
        assertSame(typeface, TypefaceManager.getTypeface(activity, "fonts/none.ttf"));
        // The font keeps the size it was given and has anti-aliasing on, even with the fallback
        // typeface.
        UIFont font = UIFont.FromName(activity, "fonts/none.ttf", 18);
        assertEquals(18, font.getTextSize(), 0);
        assertTrue(font.isAntiAlias());
    }
}
