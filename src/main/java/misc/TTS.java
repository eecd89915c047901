/*
 * Wraps one shared TextToSpeech engine and passes its utterance progress on to a TTSListener. Init
 * must run first: it builds a new instance whose engine starts asynchronously. Until onInit
 * reports success, a requested locale is only remembered, and it is applied once the engine is
 * ready, with Locale.US as the default. speakText, pause and destroy all act on the instance kept
 * by Init.
 */
package misc;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

public class TTS extends UtteranceProgressListener {

    private static TTS _instance;
    private static final String TAG = TTS.class.getSimpleName();
    private final WeakReference<Context> _context;
    private TTSListener _listener;
    private static final String GENERIC_UTTERANCE_ID = "guid";
    private boolean engineReady;
    private final TextToSpeech engine;
    private Locale localeToSet;

    public void setListener(TTSListener listener) {
        this._listener = listener;
    }

    public void setLanguage(Locale l){
        // Before the engine is ready the locale is only stored. Afterwards a locale that is not
        // available falls back to Locale.ENGLISH.
        if(!engineReady) this.localeToSet = l;
        else {
            if (isAvailable(l))
                _instance.engine.setLanguage(l);
            else _instance.engine.setLanguage(Locale.ENGLISH);
        }
    }

    public boolean isAvailable(Locale l){
        // LANG_AVAILABLE and the country-level results are zero or above, while missing data and
        // unsupported languages are negative, so any non-negative result counts as available.
        int res = _instance.engine.isLanguageAvailable(l);
        return res >= TextToSpeech.LANG_AVAILABLE;
    }

    public static void Init(Context context, TTSListener listener){
        // Each call replaces the shared instance with one that has a fresh engine.
        _instance = new TTS(context, listener);
    }

    public static TTS sharedInstance() {
        return _instance;
    }

    public static void destroy() {
        if (_instance != null && _instance.engine != null) {
            _instance.engine.stop();
            _instance.engine.shutdown();
        }
    }

    public interface TTSListener {
        void onStart(String s);
        void onDone(String s);
        void onError(String s);
    }

    TTS(Context context, TTSListener listener){
        this._context = new WeakReference<>(context);
        this._listener = listener;
        this.engine = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Any status other than ERROR marks the engine ready and then applies the stored
                // locale, or Locale.US if none is stored.
                if (status != TextToSpeech.ERROR) {
                    engineReady = true;

                    if (localeToSet != null)
                        setLanguage(localeToSet);
                    else setLanguage(Locale.US);

                }
            }
        });
        // Registering this object routes the engine's start, done and error callbacks to the
        // methods below, which pass them to the current listener.
        engine.setOnUtteranceProgressListener(this);
    }

    public static void speakText(String toSpeak, boolean isTTSEnabled, float currentVolume){
        if (_instance != null){
            if (isTTSEnabled) {
                HashMap<String, String> map = new HashMap<>();
                // Every utterance uses the same id, so listeners cannot tell utterances apart.
                // Volume is given as a value from 0 to 100 and passed on as a fraction, so 50
                // becomes 0.5.
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, GENERIC_UTTERANCE_ID);
                map.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(currentVolume/100f));
                // QUEUE_FLUSH drops any pending or playing speech, so only the newest text is
                // spoken.
                _instance.engine.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, map);
            }
        }

    }

    public void pause(boolean isTTSEnabled){
        if (_instance != null) {
            if (isTTSEnabled){
                if ( _instance.engine.isSpeaking())
                    _instance.engine.stop();
            }
        }
    }


    @Override
    public void onStart(String s) {
        _listener.onStart(s);
    }

    @Override
    public void onDone(String s) {
        _listener.onDone(s);
    }

    @Override
    public void onError(String s) {
        _listener.onError(s);
    }
}
