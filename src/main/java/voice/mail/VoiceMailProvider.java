package voice.mail;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;

import server.IServer;

/**
 * Supplied by the app to VoiceMailManager.Init: the servers, the location and the look of the
 * voice mail controls.
 */
public interface VoiceMailProvider {
    /**
     * Multiplies generic_button_height to give the side of the floating record button.
     */
    float getVoicemailIconSize();

    IServer[] getLoggedInServers();

    Location getLastKnownLocation();

    IServer serverFromId(int selectedServerId);

    VoiceMailManager.OnVoicemailUploadCompletedListener sendVoicemailCallback(Context context, IServer server);

    int voicemailControlBackgroundColor();

    Typeface voicemailControlTypeface();

    int moveIconNormalColor();

    int moveIconHighColor();

    int getVoicemailRecordColor();

    int getVoicemailUploadColor();

    void onRecordingStarted();

    boolean isPrimaryServerLoggedIn();

    int getVoicemailButtonAndTextColor();

    VoiceMailManager.DB_TYPE getVoicemailDBtype();

    RecordVoiceMailButton.RecordMode getRecordMode();
}
