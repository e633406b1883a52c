/*
 * Gives each test a fresh AudioPlugin on a fake BinaryMessenger. The handler the plug-in registers
 * is kept and called directly with a map of arguments, and every outgoing invocation is logged
 * into statuses. Before each test the static player instances are reset, since they outlive a
 * test; after each test, the ExoPlayer is released. Helpers build calls, set up a TTS engine,
 * reach into the helper's private fields, and step Robolectric's main looper while real time
 * passes for ExoPlayer's threads.
 */
package id.flutter.flutter_background_service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Flutter engine and Dart for AudioPlugin: attaches it to a messenger that records every
 * status sent on its channel as "method [arguments]", and sends it calls as Dart would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioPluginHarness {
    static final String GOOGLE_TTS = "com.google.android.tts";
    /**
     * A local voice with no features; the example registers it with the TTS shadow.
     */
    static final Voice VOICE = new Voice("vi-vn-x-gft-local", new Locale("vi", "VN"),
            Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());

    /**
     * The same application context that the plug-in and the players are built from.
     */
    final Application context = RuntimeEnvironment.getApplication();
    final AudioPlugin plugin = new AudioPlugin();
    /**
     * Entries are the method name plus the arguments' toString, for example "ended [2, h2]".
     */
    final List<String> statuses = new ArrayList<>();
    /**
     * Set by the plug-in through setMethodCallHandler during attach; null before that.
     */
    private MethodChannel.MethodCallHandler handler;

    /** The answer to one call, filled in when the plug-in answers. */
    static class Answer implements MethodChannel.Result {
        /**
         * Distinguishes an answer still pending, as with getEngines, from one given.
         */
        boolean answered;
        Object value;
        /**
         * Only the message is kept; the code and details are dropped.
         */
        String error;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            error = errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }

    /** The players are one per process: each test starts with new ones. */
    @Before
    public void attach() {
        // Static instances would otherwise carry one test's listener and player into the next.
        // They are cleared before attach so that getInstance there builds a new helper with this
        // test's listener.
        ReflectionHelpers.setStaticField(MediaPlayerHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(BgMusicPlayer.class, "instance", null);
        TTSPlayer.instance = null;
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, new BinaryMessenger() {
            @Override
            public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
                // There is only one channel, so the channel name is ignored.
                AudioPluginHarness.this.handler = handler;
            }

            @Override
            public void send(String channel, MethodCall call) {
                // Every outgoing invocation becomes a status string such as "stop []".
                received(call.method + " " + call.arguments);
            }
        }));
    }

    void received(String status) {
        // Overridden by the example, which calls this and then prints.
        statuses.add(status);
    }

    @After
    public void releaseExoPlayer() {
        // player() reads the helper instance, so this must run before the next @Before clears it.
        player().release();
    }

    Answer call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Pairs keys with values: ("pause") gives an empty map, and ("index", 3) maps index to 3.
        // An odd count throws on i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Answer answer = new Answer();
        // The answer is filled in during this call unless the plug-in answers later.
        handler.onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    void addUrl(String url, boolean isTts, int index, String hash) {
        call("addUrl", "url", url, "isTts", isTts, "index", index, "hash", hash);
    }

    void start(int position, boolean ttsMode) {
        // Integer literals box to Integer and 1.0 to Double, as Dart's values arrive.
        call("start", "position", position, "duration", 0, "speed", 1.0, "ttsMode", ttsMode);
    }

    /** ttsInit for the Google engine, with the engine left before its init. */
    void ttsInit(String voice) {
        call("ttsInit", "setting", GOOGLE_TTS, "voice", voice, "rate", 1.0, "fitch", 1.0);
    }

    /** ttsInit, then the engine reports a successful init, after which each text it speaks ends. */
    void ttsReady() {
        ttsInit("");
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** The Google engine as the device has it: its package and its TTS service. */
    void installGoogleTts() {
        // Installs the package and a service resolving the TTS service intent, so the shadow
        // package manager lists it as an engine.
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = GOOGLE_TTS;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = GOOGLE_TTS;
        service.serviceInfo.name = GOOGLE_TTS + ".Service";
        service.serviceInfo.nonLocalizedLabel = "Google TTS";
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), service);
    }

    ShadowTextToSpeech tts() {
        // The most recently created engine, which is the one the latest ttsInit built.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    MediaPlayerHelper helper() {
        return MediaPlayerHelper.getInstance(context);
    }

    ExoPlayer player() {
        // Reads the helper's private field "player" by name.
        return ReflectionHelpers.getField(helper(), "player");
    }

    List<String> ended() {
        // Keeps the order the statuses arrived in.
        return statuses.stream().filter(status -> status.startsWith("ended")).collect(Collectors.toList());
    }

    /** Runs the main looper in 10 ms steps, with a real pause for ExoPlayer's own threads. */
    void advance(long millis) {
        // Each 10 ms of looper time gets 1 ms of real time, so advance(5000) is 500 steps and
        // about half a second of wall time.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper one task at a time, and lets time pass only when no task is due: Robolectric's
     * AudioTrack plays a clip as fast as it is written, so a clip may be playing for one task only.
     */
    void await(String what, BooleanSupplier done) {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // At most 3000 idle steps of 10 ms, which is 30 s of looper time. Running a pending task
        // is not a step, so due tasks drain before time moves.
        for (int step = 0; step < 3000 && !done.getAsBoolean(); ) {
            if (mainLooper.isIdle()) {
                advance(10);
                step++;
            } else {
                mainLooper.runOneTask();
            }
        }
        // The failure message lists every status seen, to show what arrived instead.
        assertTrue("waited in vain for " + what + "; statuses: " + statuses, done.getAsBoolean());
    }

    void awaitStatus(String status) {
        await(status, () -> statuses.contains(status));
    }

    /** A silent 16-bit mono PCM WAV file of the given length, as a file URL. */
    String wav(String name, int millis) throws IOException {
        // 8000 samples per second at 2 bytes each is 16 bytes per millisecond, so 300 ms gives
        // 4800 data bytes after the 44-byte header.
        int dataBytes = 16 * millis;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + data, the file length minus 8. The fmt chunk holds 16 bytes: PCM
        // format 1, 1 channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits. The
        // data chunk's length follows. The buffer is zero-filled, which is why the audio is
        // silent.
        wav.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        // The same name overwrites the earlier file in the cache directory.
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), wav.array());
        return Uri.fromFile(file).toString();
    }
}
