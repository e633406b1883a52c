/*
 * A shared wrapper around Android TextToSpeech that keeps a list of text segments by position and
 * speaks them in order. The engine uses each segment's index as its utterance id, and completion
 * is reported on the main thread to a TTSPlayerEvent listener. setInstance builds the engine. When
 * initialization finishes, onInit applies the Vietnamese locale, voice, rate and pitch, then runs
 * any getEngines calls that were queued while it was pending. Other methods check the engine and
 * voice, list engines and open the system TTS settings, answering through Flutter MethodChannel
 * results.
 */
package id.flutter.flutter_background_service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TTSPlayer {
    private final String tag = "TTS";
    public static final String TTS_SETTING = "com.android.settings.TTS_SETTINGS";
    private TextToSpeech tts;
    private boolean awaitSpeakCompletion = false;


    /**
     * Set true whenever text is handed to the engine, and cleared by pause, stop and the engine's
     * onStop callback; addText reads it to decide whether a newly stored entry is queued at once.
     */
    private boolean speaking = false;

    /**
     * Created once by setInstance and cleared by release, so a later setInstance call builds a
     * fresh player.
     */
    public static TTSPlayer instance;
    public TTSPlayerEvent ttsPlayerEvent;

    private Context context;
    private Handler handler;
    /**
     * Voice lookup and the installed check act only on this Google package; any other engine is
     * accepted as it is.
     */
    private String ttsEngine = "com.google.android.tts";
    private String ttsVoice = "";
    private float rate = 1;
    private float fitch = 1;

    private boolean isTtsInitialized = false;

    /**
     * Segments indexed by position; each index, as a string, is the utterance id handed to the
     * engine.
     */
    private ArrayList<String> listText = new ArrayList<>();
    /**
     * Work deferred until onInit; in this class only getEngines adds to it.
     */
    private ArrayList<Runnable> pendingMethodCalls = new ArrayList<>();
    private final HashMap<String, String> utterances = new HashMap<>();
    /**
     * Index of the last utterance the engine reported done; setSpeechRate restarts speaking from
     * here.
     */
    private int currenPosition = 0;

    private TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                tts.setOnUtteranceProgressListener(utteranceProgressListener);
                try {
                    Locale currentLocale = new Locale("VI", "VN");
                    // isLanguageAvailable is non-negative only when the locale is supported, so
                    // otherwise the engine keeps its own language.
                    if (isLanguageAvailable(currentLocale)) {
                        tts.setLanguage(currentLocale);
                    }
                    // Reapplies the voice, rate and pitch stored by ttsInit, since the engine
                    // cannot take them before it is ready.
                    setVoice(ttsVoice);
                    setSpeechRate(rate);
                    setPitch(fitch);
                } catch (NullPointerException | IllegalArgumentException e) {
                    Log.e(tag, "getDefaultLocale: " + e.getMessage());
                }
                // On failure the flag is still set, so later calls run directly instead of being
                // queued. Calls queued before the failure run then too.
                isTtsInitialized = true;
                for (Runnable pendingMethodCall : pendingMethodCalls) {
                    pendingMethodCall.run();
                }
                pendingMethodCalls.clear();
            } else {
                isTtsInitialized = true;
                for (Runnable pendingMethodCall : pendingMethodCalls) {
                    pendingMethodCall.run();
                }
                pendingMethodCalls.clear();

                Log.e(tag, "Failed to initialize TextToSpeech");
            }
        }
    };

    /**
     * Only stores the context; the engine is built in ttsInit, which must run before any method
     * that uses tts.
     */
    public TTSPlayer(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent callers share one instance; while one exists, later calls with
     * other settings are ignored.
     */
    public static synchronized void setInstance(Context context, String setting, String voice, float rate, float fitch) {
        if (instance == null) {
            instance = new TTSPlayer(context);
            instance.ttsInit(context, setting, voice, rate, fitch);
        }
    }

    public void addListener(TTSPlayerEvent listener) {
        this.ttsPlayerEvent = listener;
    }


    private UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onDone(String utteranceId) {
            // The id is the segment's list index, so invokeMethod can parse it back into a
            // position.
            invokeMethod("done", utteranceId, 0);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            Log.d("TTS", "onStop");
            speaking = false;
        }

        @Deprecated
        @Override
        public void onError(String utteranceId) {
            Log.d("onError", "Utterance ID has error: " + utteranceId);
            invokeMethod("error", utteranceId, 0);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            Log.d("onError1 " + errorCode, "Utterance ID has error: " + utteranceId);
            invokeMethod("error", utteranceId, errorCode);
        }

        @Override
        public void onRangeStart(String utteranceId, int start, int end, int frame) {
        }

        private void onProgress(String utteranceId, int start, int end) {
        }
    };

    /**
     * The main-looper handler lets invokeMethod deliver listener calls on the main thread. The
     * engine starts asynchronously, and onInitListener runs once it is ready.
     */
    private void ttsInit(Context context, String setting, String voice, float rate, float fitch) {
        ttsEngine = setting;
        ttsVoice = voice;
        this.rate = rate;
        this.fitch = fitch;
        handler = new Handler(Looper.getMainLooper());
        tts = new TextToSpeech(context, onInitListener, setting);
    }

    /**
     * Rates above 1.0 are boosted by 1.2, so 1.5 becomes 1.8 while 1.0 passes unchanged; the
     * stored rate keeps the unscaled value.
     */
    void setSpeechRate(float rate) {
        this.rate = rate;
        if (rate > 1.0)
            tts.setSpeechRate(rate * 1.2f);
        else
            tts.setSpeechRate(rate);
        // Speech already queued keeps its old rate, so the engine is stopped and the list replayed
        // from the last finished index.
        if (tts.isSpeaking() && listText.size() > currenPosition) {
            tts.stop();
            start(currenPosition);
        }
    }

    Boolean isLanguageAvailable(Locale currentLocale) {
        return tts.isLanguageAvailable(currentLocale) >= 0;
    }

    /**
     * Takes the first voice whose name matches exactly, and only on the Google engine; otherwise
     * it only logs.
     */
    void setVoice(String voice) {
        if (ttsEngine.equals("com.google.android.tts")) {
            for (Voice tmpVoice : tts.getVoices()) {
                if (tmpVoice.getName().equals(voice)) {
                    tts.setVoice(tmpVoice);
                    Log.d("TTS", "setVoice: " + voice);
                    return;
                }
            }
        }
        Log.d("TTS", "Voice name not found: " + voice);
    }

    /**
     * Answers "no_tts" when the Google engine package is missing, "no_voice" when it lacks the
     * named voice, and an empty string otherwise; other engines always get an empty string.
     */
    void checkTTSAvalible(String voice, MethodChannel.Result result) {
        if (!isAppInstalled(ttsEngine)) {
            result.success("no_tts");
            return;
        }
        Log.d("TTS", "Voice name not found: " + voice);

        if (ttsEngine.equals("com.google.android.tts")) {
            for (Voice tmpVoice : tts.getVoices()) {
                if (tmpVoice.getName().equals(voice)) {
                    result.success("");
                    return;
                }
            }
            result.success("no_voice");
        } else
            result.success("");
    }

    /**
     * Any exception from launching the settings screen is ignored, and the caller gets no signal.
     */
    void openTTSSetting(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    private boolean isAppInstalled(String packageName) {
        try {
            // Packages other than the Google engine are reported installed without a package
            // manager lookup.
            if (!packageName.equals("com.google.android.tts"))
                return true;
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    void setPitch(float ttsPitch) {
        // Values outside 0.5 to 2.0 are only logged: 0.4 leaves the stored pitch unchanged, while
        // 2.0 is applied.
        if (!(ttsPitch >= 0.5 && ttsPitch <= 2.0)) {
            Log.d("TTS", "Invalid pitch " + ttsPitch + " value - Range is from 0.5 to 2.0");
            return;
        }
        fitch = ttsPitch;
        tts.setPitch(ttsPitch);
    }

    void getEngines(MethodChannel.Result result) {
        // Before onInit the request is queued, and the result is answered once initialization
        // finishes, whether or not it succeeded.
        if (!isTtsInitialized) {
            pendingMethodCalls.add(new Runnable() {
                @Override
                public void run() {
                    _getEngines(result);
                }
            });
            return;
        }
        _getEngines(result);
    }

    private void _getEngines(MethodChannel.Result result) {
        JSONArray engines = new JSONArray();
        try {
            // Each engine becomes an object with its package name as id and its label as name; if
            // listing fails, whatever was gathered so far is returned.
            for (TextToSpeech.EngineInfo engine : tts.getEngines()) {
                JSONObject map = new JSONObject();
                map.put("id", engine.name);
                map.put("name", engine.label);
                engines.put(map);
            }
        } catch (Exception e) {
            Log.d("TTS", "getEngines: " + e.getMessage());
        }
        result.success(engines);
    }

    void setEngine(String engine) {
        // Current speech is stopped before switching packages.
        tts.stop();
        ttsEngine = engine;
        tts.setEngineByPackageName(engine);
    }

    void getSpeechRateValidRange() {
        final HashMap<String, String> validSpeechRates = new HashMap<String, String>();
        validSpeechRates.put("min", String.valueOf(0));
        validSpeechRates.put("normal", String.valueOf(1));
        validSpeechRates.put("max", String.valueOf(3));
        validSpeechRates.put("platform", "android");
    }


    public void addText(String text, int position, boolean immediate) {
        // Immediate text bypasses listText, so start cannot replay it later.
        if (immediate) {
            speaking = true;
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "" + position);
        } else {
            // Pads the list with empty strings so the new text lands at index position. For
            // example, with size 2 and position 5, empty entries go in at 2, 3 and 4 and the text
            // at 5. When position is below the current size, the text replaces that entry.
            for (int i = listText.size(); i < position; i++)
                listText.add("");
            if (position < listText.size())
                listText.set(position, text);
            else
                listText.add(text);
            // While playing, a stored entry joins the end of the engine queue instead of waiting
            // for the next start.
            if (isPlaying()) {
                tts.speak(listText.get(position), TextToSpeech.QUEUE_ADD, null, "" + position);
            }
        }
    }

    public void start(int position) {
        // Clears the engine queue, then queues every entry from position to the end; a position at
        // or past the list size queues nothing and leaves speaking unchanged.
        tts.stop();
        for (int i = position; i < listText.size(); i++) {
            speaking = true;
            tts.speak(listText.get(i), TextToSpeech.QUEUE_ADD, null, "" + i);
        }
    }

    public boolean isPlaying() {
        return speaking;
    }

    /**
     * Unlike stop, pause keeps listText, so start can resume from a chosen index.
     */
    public void pause() {
        speaking = false;
        tts.stop();
    }

    public void stop() {
        speaking = false;
        tts.stop();
        listText.clear();
    }


    /**
     * After shutdown the engine cannot be reused; clearing instance lets setInstance create a new
     * one.
     */
    public void release() {
        stop();
        tts.shutdown();
        instance = null;
    }

    // Uses reflection to check whether the engine's internal service connection is set.
    private boolean ismServiceConnectionUsable(TextToSpeech tts) {
        boolean result = true;
        if (tts == null)
            return false;

        // The result stays true when no such field exists or reading it throws; it becomes false
        // only when the field is found and holds null.
        Field[] fields = tts.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            if ("mServiceConnection".equals(fields[i].getName())
                    && "android.speech.tts.TextToSpeech$Connection".equals(fields[i].getType().getName())) {
                try {
                    Object connection = fields[i].get(tts);
                    if (connection == null) {
                        result = false;
                        Log.e("TTS", "*******TTS -> mServiceConnection == null*******");
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private void invokeMethod(final String method, final String utteranceId, final int errorCode) {
        // Engine callbacks are passed to the main thread before the listener is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ttsPlayerEvent != null) {
                    try {
                        // For "done" the utterance id is parsed into currenPosition before it is
                        // reported. Other methods report the stored position through onDone, and a
                        // non-numeric id makes parseInt throw into the empty catch.
                        if (method == "done") {
                            currenPosition = Integer.parseInt(utteranceId);
                            ttsPlayerEvent.onDone(currenPosition);
                        } else {
                            ttsPlayerEvent.onDone(currenPosition);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Listener contract that hosts implement to learn when a segment at a position finishes or
     * fails.
     */
    public static abstract class TTSPlayerEvent {
        public abstract void onDone(int position);

        public abstract void onError(int position, int errorCode);
    }
}
