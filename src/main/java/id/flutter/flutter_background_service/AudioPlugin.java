/*
 * Bridges Dart and the native players. Each call on the channel is dispatched by name to the
 * MediaPlayerHelper singleton, to TTSPlayer.instance or to the BgMusicPlayer singleton. The answer
 * goes back as null success, notImplemented, or an error carrying the exception's message. In the
 * other direction, the helper's status callback becomes a channel invocation whose method is the
 * status name and whose arguments are the status data as a list. TTS calls other than ttsInit need
 * TTSPlayer.instance, so ttsInit must come first. openTTSSetting uses the activity held between
 * attach and detach.
 */
package id.flutter.flutter_background_service;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The class the Flutter engine loads: it answers Dart's calls on the channel id.flutter/audio with
 * the players, and sends every status of MediaPlayerHelper back to Dart on the same channel.
 */
public class AudioPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private Context context;
    private Activity activity;
    /**
     * Obtained once on attach; its status listener captures channel, so every status goes out on
     * the channel created in onAttachedToEngine.
     */
    private MediaPlayerHelper helper;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The application context outlives any activity, and every player is built from it.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "id.flutter/audio");
        channel.setMethodCallHandler(this);
        // The call returns the helper itself, as the assignment relies on. A progress status with
        // 5 and "h5" reaches Dart as method "progress" with [5, h5], and a status with no data
        // arrives with an empty list.
        helper = MediaPlayerHelper.getInstance(context).setOnStatusCallbackListener(
                (status, datas) -> channel.invokeMethod(status.toString(), Arrays.asList(datas)));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // After this, Dart calls no longer reach onMethodCall.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Used only by openTTSSetting.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Null until reattach, so openTTSSetting during a configuration change receives null.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    /**
     * Numbers come as Dart sends them, an int as Integer and a double as Double.
     */
    private static float floatArgument(MethodCall call, String key) {
        // Dart's 1.0 arrives as a Double and 2 as an Integer; both pass through Number. A missing
        // key gives null, and the cast then throws NullPointerException, which onMethodCall
        // answers as an error.
        return ((Number) call.argument(key)).floatValue();
    }

    private static int intArgument(MethodCall call, String key) {
        // A double value is truncated here, so 1.9 becomes 1.
        return ((Number) call.argument(key)).intValue();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "ttsInit":
                    // Replaces the process-wide TTS instance and registers the helper as its
                    // listener, so the helper hears the engine's events.
                    TTSPlayer.setInstance(context, call.argument("setting"), call.argument("voice"),
                            floatArgument(call, "rate"), floatArgument(call, "fitch"));
                    TTSPlayer.instance.addListener(helper);
                    break;
                case "addUrl":
                    helper.addUrl(call.argument("url"), call.argument("isTts"), intArgument(call, "index"),
                            call.argument("hash"));
                    break;
                case "start":
                    helper.start(intArgument(call, "position"), intArgument(call, "duration"),
                            floatArgument(call, "speed"), call.argument("ttsMode"));
                    break;
                case "play":
                    helper.play();
                    break;
                case "pause":
                    helper.pause();
                    break;
                case "playOrPause":
                    helper.playOrPause();
                    break;
                case "stop":
                    helper.stop();
                    break;
                case "release":
                    helper.release();
                    break;
                case "playUrl":
                    helper.playUrl(call.argument("url"));
                    break;
                case "setSpeed":
                    helper.setSpeed(floatArgument(call, "speed"));
                    break;
                case "pauseWhenInterrupter":
                    // The tests show that an audio focus loss pauses playback only after this is
                    // set true.
                    helper.pauseWhenInterrupter = call.argument("value");
                    break;
                case "setSpeechRate":
                    // These TTS cases dereference TTSPlayer.instance. Before ttsInit they throw,
                    // and the answer is an error whose message names TTSPlayer.instance.
                    TTSPlayer.instance.setSpeechRate(floatArgument(call, "rate"));
                    break;
                case "setPitch":
                    TTSPlayer.instance.setPitch(floatArgument(call, "pitch"));
                    break;
                case "setVoice":
                    TTSPlayer.instance.setVoice(call.argument("voice"));
                    break;
                case "setEngine":
                    TTSPlayer.instance.setEngine(call.argument("engine"));
                    break;
                case "checkTTSAvalible":
                    // This case and getEngines answer result themselves, possibly later. They
                    // return so the shared success below is not sent a second time.
                    TTSPlayer.instance.checkTTSAvalible(call.argument("voice"), result);
                    return;
                case "getEngines":
                    TTSPlayer.instance.getEngines(result);
                    return;
                case "openTTSSetting":
                    // Can be null while no activity is attached.
                    TTSPlayer.instance.openTTSSetting(activity);
                    break;
                case "bgMusicPlay":
                    // Looked up on every call as a singleton built from the application context.
                    BgMusicPlayer.getInstance(context).play(call.argument("url"), floatArgument(call, "volume"),
                            call.argument("autoPlay"));
                    break;
                case "bgMusicSetVolume":
                    BgMusicPlayer.getInstance(context).setVolume(floatArgument(call, "volume"));
                    break;
                case "bgMusicPause":
                    BgMusicPlayer.getInstance(context).pause();
                    break;
                default:
                    // Returns so that notImplemented is the only answer.
                    result.notImplemented();
                    return;
            }
            // Reached only by cases that break; each fire-and-forget call gets one null success.
            result.success(null);
        } catch (Exception e) {
            // Any exception becomes an error with code "error" and null details. This includes the
            // SecurityException that the tests' exit trap raises on release.
            result.error("error", e.getMessage(), null);
        }
    }
}
