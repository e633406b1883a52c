/*
 * Drives AudioPlugin through the harness as a scripted session, printing each Dart call with its
 * arguments, the answer it got and each status as it arrives. It first fakes a device, then runs
 * TTS set-up, a mixed queue, pure TTS mode, a single URL, a failing URL, background music and the
 * settings screen. Where playback must finish before the next step, it waits on a status.
 */
package id.flutter.flutter_background_service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * The example, run by the README's example command in a JVM of its own: it plays the host of the
 * plug-in (the Flutter engine, the device and Dart) and walks every job, printing each call, its
 * answer and the statuses that reach Dart. Its last call, release, ends the process with status 0.
 */
public class AudioPluginExample extends AudioPluginHarness {
    @Override
    void received(String status) {
        // Keeps the harness's recording so awaitStatus still sees this status, then prints it.
        super.received(status);
        System.out.println("     <- " + status);
    }

    private Answer send(String method, Object... keysAndValues) {
        // keysAndValues alternate key and value, printed as given.
        System.out.println("Dart -> " + method + " " + Arrays.toString(keysAndValues));
        Answer answer = call(method, keysAndValues);
        System.out.println("     answer: " + describe(answer));
        return answer;
    }

    private static String describe(Answer answer) {
        // Calls such as getEngines may answer after send returns, so an answer is described from
        // its fields at print time.
        if (!answer.answered) {
            return "(no answer yet)";
        }
        return answer.notImplemented ? "not implemented"
                : answer.error != null ? "error " + answer.error : "success " + answer.value;
    }

    @Test
    public void walkEveryJob() throws Exception {
        // The device: a TTS engine with one voice, a background track, a few chapters, an activity.
        ShadowTextToSpeech.addVoice(VOICE);
        installGoogleTts();
        String rain = "file:///music/rain.mp3";
        // Robolectric's MediaPlayer plays only data sources registered first; this one lasts 60000
        // ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rain), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(() -> activity);

        // Dart: TTS set-up; getEngines waits for the engine's init.
        send("ttsInit", "setting", GOOGLE_TTS, "voice", VOICE.getName(), "rate", 1.0, "fitch", 1.0);
        Answer engines = send("getEngines");
        // The engine's init is what lets getEngines answer, so its answer is printed again here.
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        System.out.println("     engine ready, getEngines: " + describe(engines));
        send("checkTTSAvalible", "voice", VOICE.getName());
        send("setSpeechRate", "rate", 1.5);
        send("setPitch", "pitch", 1.2);
        send("setVoice", "voice", VOICE.getName());

        // A mixed list: two chapters from URLs, a text and a "tts_" chapter read by the engine.
        send("addUrl", "url", wav("chapter0.wav", 300), "isTts", false, "index", 0, "hash", "Chapter zero");
        send("addUrl", "url", "The story begins.", "isTts", true, "index", 1, "hash", "Chapter one");
        // isTts is false, yet PlaybackTest shows a url with the tts_ prefix is read by the engine.
        // Its hash is spoken, and its ended status carries the url minus the prefix.
        send("addUrl", "url", "tts_Chapter two", "isTts", false, "index", 2, "hash", "Chapter two");
        send("addUrl", "url", wav("chapter3.wav", 3000), "isTts", false, "index", 3, "hash", "Chapter three");
        send("pauseWhenInterrupter", "value", true);
        // ExoPlayer plays on its own threads, so the end of the list is awaited rather than
        // assumed.
        send("start", "position", 0, "duration", 0, "speed", 1.0, "ttsMode", false);
        send("setSpeed", "speed", 1.25);
        // Index 3 is the last item, so this status means the whole list has played.
        awaitStatus("ended [3, Chapter three]");
        send("stop");

        // Pure TTS mode, from the second text, paused and played again on the way. The engine runs
        // on the main looper, so no text can end between these calls, as a clip on ExoPlayer's own
        // thread can.
        for (int i = 0; i < 3; i++) {
            send("addUrl", "url", "Page " + i + ".", "isTts", true, "index", i, "hash", "");
        }
        // Starting at position 1 skips Page 0, so the last ended status is index 2 with the empty
        // hash.
        send("start", "position", 1, "duration", 0, "speed", 1.0, "ttsMode", true);
        send("pause");
        send("play");
        // Starting from playing, the two toggles pause and then play again.
        send("playOrPause");
        send("playOrPause");
        awaitStatus("ended [2, ]");
        send("stop");

        // One URL in place of the queue, then one that fails.
        send("playUrl", "url", wav("single.wav", 3000));
        await("the URL playing", helper()::isPlaying);
        send("stop");
        send("addUrl", "url", "file:///missing.wav", "isTts", false, "index", 0, "hash", "Missing");
        send("start", "position", 0, "duration", 0, "speed", 1.0, "ttsMode", false);
        // Cleared after start so the awaited error can only come from this failing URL's load.
        statuses.clear();
        awaitStatus("error [notification]");

        // Background music, settings screen, engine choice.
        send("bgMusicPlay", "url", rain, "volume", 0.3, "autoPlay", true);
        send("bgMusicSetVolume", "volume", 0.5);
        send("bgMusicPause");
        send("bgMusicPlay", "url", rain, "volume", 0.5, "autoPlay", true);
        send("openTTSSetting");
        // Prints the intent that openTTSSetting started from the activity.
        System.out.println("     started: " + shadowOf(activity).getNextStartedActivity());
        send("setEngine", "engine", GOOGLE_TTS);
        // Not a case in onMethodCall, so it prints not implemented.
        send("seekTo", "position", 0);
        // Must stay last, since it ends this JVM.
        send("release");
    }
}
