/*
 * Exercises MediaPlayerHelper through the channel, with real ExoPlayer playback of generated WAV
 * files and Robolectric's TTS engine. Covered are queue order and ended statuses, TTS items mixed
 * into a URL list, and play and pause reports. Also covered: an error after five seconds without
 * playback, stop, playUrl and speed. The rest cover failing URLs, audio focus, and the wake and
 * Wi-Fi locks. Waits go through await, since ExoPlayer finishes on its own threads.
 */
package id.flutter.flutter_background_service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

public class PlaybackTest extends AudioPluginHarness {

    private String missingUrl() {
        // The file is never written, so loading it fails.
        return Uri.fromFile(new File(context.getCacheDir(), "missing.wav")).toString();
    }

    @Test
    public void urlsPlayInOrderAndEachEndSendsItsIndexAndHash() throws Exception {
        for (int i = 0; i < 3; i++) {
            addUrl(wav("a" + i + ".wav", 200), false, i, "h" + i);
        }
        start(0, false);
        // Awaits the last index, then checks that all three ended statuses came in queue order.
        awaitStatus("ended [2, h2]");
        assertEquals(asList("ended [0, h0]", "ended [1, h1]", "ended [2, h2]"), ended());
    }

    @Test
    public void mixedListReadsTtsItemsBetweenUrlsAndResumesExoPlayer() throws Exception {
        ttsReady();
        addUrl(wav("a0.wav", 200), false, 0, "h0");
        addUrl("text one", true, 1, "h1");
        addUrl("tts_Chapter two", false, 2, "h2");
        addUrl(wav("a3.wav", 200), false, 3, "h3");
        start(0, false);
        awaitStatus("ended [3, h3]");
        // An isTts item ends with an empty hash, while a tts_ url ends with its text after the
        // prefix. Both are read by speaking their hash, hence h1 and h2 in the spoken list.
        assertEquals(asList("ended [0, h0]", "ended [1, ]", "ended [2, Chapter two]", "ended [3, h3]"), ended());
        assertEquals(asList("h1", "h2"), tts().getSpokenTextList());
    }

    @Test
    public void startAtATtsIndexReadsItsHashBeforeExoPlayerPlays() throws Exception {
        // The engine must be initialised so that the spoken text ends and playback moves on to the
        // URL.
        ttsReady();
        addUrl("text zero", true, 0, "h0");
        addUrl(wav("a1.wav", 200), false, 1, "h1");
        start(0, false);
        awaitStatus("ended [1, h1]");
        assertEquals(asList("ended [0, ]", "ended [1, h1]"), ended());
        assertEquals(asList("h0"), tts().getSpokenTextList());
    }

    @Test
    public void playPauseAndPlayOrPauseReportTheState() throws Exception {
        addUrl(wav("long.wav", 5000), false, 0, "h0");
        start(0, false);
        await("playing", helper()::isPlaying);
        // Cleared so only the reports from the three calls remain.
        statuses.clear();
        call("pause");
        assertFalse(helper().isPlaying());
        call("play");
        assertTrue(helper().isPlaying());
        call("playOrPause");
        assertFalse(helper().isPlaying());
        // pause and play send one report each with the new state; playOrPause, which pauses here,
        // sends false twice.
        assertEquals(asList("playOrPause [false]", "playOrPause [true]", "playOrPause [false]", "playOrPause [false]"),
                statuses);
    }

    @Test
    public void playReportsAnErrorWhenNothingPlaysAfterFiveSeconds() throws Exception {
        addUrl(wav("short.wav", 100), false, 0, "h0");
        start(0, false);
        // The list has ended, so nothing is playing when play is sent.
        await("the end of the list", () -> player().getPlaybackState() == Player.STATE_ENDED);
        call("play");
        // 4900 ms of looper time is not yet enough; another 200 ms crosses 5000 ms and the error
        // status appears.
        advance(4900);
        assertFalse(statuses.contains("error [Lỗi audio, tải lại audio]"));
        advance(200);
        assertTrue(statuses.contains("error [Lỗi audio, tải lại audio]"));
    }

    @Test
    public void stopClearsTheListAndReportsStop() throws Exception {
        addUrl(wav("long.wav", 5000), false, 0, "h0");
        start(0, false);
        await("playing", helper()::isPlaying);
        call("stop");
        assertEquals("stop []", statuses.get(statuses.size() - 1));
        // After stop the position is -1 and the ExoPlayer queue is empty.
        assertEquals(-1, helper().position);
        assertEquals(0, player().getMediaItemCount());
    }

    @Test
    public void playUrlReplacesTheQueueWithOneUrlAndPlaysIt() throws Exception {
        addUrl(wav("a0.wav", 5000), false, 0, "h0");
        addUrl(wav("a1.wav", 5000), false, 1, "h1");
        start(0, false);
        String other = wav("other.wav", 5000);
        call("playUrl", "url", other);
        await("playing", helper()::isPlaying);
        assertEquals(1, player().getMediaItemCount());
        // The only item left is the URL passed to playUrl.
        assertEquals(other, player().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void startAndSetSpeedSetThePlaybackSpeed() throws Exception {
        addUrl(wav("a0.wav", 200), false, 0, "h0");
        call("start", "position", 0, "duration", 0, "speed", 1.25, "ttsMode", false);
        assertEquals(1.25f, player().getPlaybackParameters().speed, 0f);
        // Speed 2 arrives as an Integer and still works because floatArgument reads any Number.
        call("setSpeed", "speed", 2);
        assertEquals(2f, player().getPlaybackParameters().speed, 0f);
    }

    @Test
    public void aFailingUrlReportsNotification() {
        addUrl(missingUrl(), false, 0, "h0");
        start(0, false);
        // A failing URL at a normal index reports the notification error.
        awaitStatus("error [notification]");
    }

    @Test
    public void aFailingUrlAtATtsIndexHasTheHashReadAloud() {
        ttsInit("");  // the engine never inits, so the text never ends and the index stays
        addUrl("tts_Chapter one", false, 0, "read me");
        addUrl(missingUrl(), false, 1, "h1");
        start(0, false);
        // The engine never ends the text, so the position stays on the tts_ item when the next
        // load fails. The helper then speaks that hash again instead of reporting notification.
        await("the hash read again", () -> tts().getSpokenTextList().size() == 2);
        assertEquals(asList("read me", "read me"), tts().getSpokenTextList());
        assertFalse(statuses.contains("error [notification]"));
    }

    @Test
    public void audioFocusFollowsPlaybackAndItsLossPausesOnlyWhenAsked() throws Exception {
        ShadowAudioManager audio = shadowOf(context.getSystemService(AudioManager.class));
        addUrl(wav("long.wav", 5000), false, 0, "h0");
        start(0, false);
        await("playing", helper()::isPlaying);
        // The listener from playback's focus request; the request asks for full gain.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);

        // pauseWhenInterrupter is still unset, so even a full loss leaves playback running.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(helper().isPlaying());
        call("pauseWhenInterrupter", "value", true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(helper().isPlaying());
        // Pausing abandons focus with the same listener it requested with.
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());

        call("play");
        // Once the flag is set, a full loss also pauses.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(helper().isPlaying());
    }

    @Test
    public void locksAreHeldWhileTtsPlaysReleasedOnPauseAndTakenAgainOnPlay() {
        // The engine never inits, so the text never ends and the locks stay wanted.
        ttsInit("");
        addUrl("text zero", true, 0, "h0");
        // The shadow's most recent wake lock, which this test expects to be the helper's.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        WifiManager wifi = context.getSystemService(WifiManager.class);
        start(0, true);
        assertTrue(wakeLock.isHeld());
        // Counts Wi-Fi locks currently held.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        call("pause");
        // Pausing releases both locks; play then takes them again.
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        call("play");
        assertTrue(wakeLock.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
    }
}
