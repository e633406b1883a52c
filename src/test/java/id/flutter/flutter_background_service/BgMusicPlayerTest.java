/*
 * Tests BgMusicPlayer through the channel against Robolectric's MediaPlayer. A track loops at the
 * requested volume, and the same URL resumes the same player. A new URL replaces the player and
 * releases the old one, and a URL that failed to load is loaded again.
 */
package id.flutter.flutter_background_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class BgMusicPlayerTest extends AudioPluginHarness {

    private static String track(String name) {
        String url = "file:///music/" + name;
        // Without this registration the shadow cannot load the URL; the track lasts 60000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return url;
    }

    @Test
    public void loopsATrackAtItsVolumeResumesTheSameUrlAndPauses() {
        String rain = track("rain.mp3");
        call("bgMusicPlay", "url", rain, "volume", 0.3, "autoPlay", true);
        // Reads the player field directly to check its shadow state.
        MediaPlayer player = BgMusicPlayer.getInstance(context).player;
        assertTrue(player.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 1e-6);

        call("bgMusicSetVolume", "volume", 0.6);
        // The right channel is checked here, so the volume call must set both sides.
        assertEquals(0.6f, shadowOf(player).getRightVolume(), 1e-6);
        call("bgMusicPause");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());

        call("bgMusicPlay", "url", rain, "volume", 0.2, "autoPlay", true);
        // The same URL keeps the same MediaPlayer and only updates volume and state.
        assertSame(player, BgMusicPlayer.getInstance(context).player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 1e-6);

        call("bgMusicPlay", "url", track("wind.mp3"), "volume", 0.2, "autoPlay", true);
        assertNotSame(player, BgMusicPlayer.getInstance(context).player);
        // END is the shadow's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aTrackThatFailedToLoadLoadsAgainOnTheNextPlay() {
        String url = "file:///music/late.mp3";
        // The URL is not yet registered, so this load fails. The play after registration must load
        // it again rather than keep the failed player.
        call("bgMusicPlay", "url", url, "volume", 0.3, "autoPlay", true);
        track("late.mp3");
        call("bgMusicPlay", "url", url, "volume", 0.3, "autoPlay", true);
        ShadowMediaPlayer player = shadowOf(BgMusicPlayer.getInstance(context).player);
        assertEquals(DataSource.toDataSource(url), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
