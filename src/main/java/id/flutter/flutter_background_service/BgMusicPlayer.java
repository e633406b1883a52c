package id.flutter.flutter_background_service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * One shared, looping background-track player per process. Only getInstance hands it out.
 */
public class BgMusicPlayer {
    MediaPlayer player = new MediaPlayer();
    String currentUrl = "";
    Context context;
    Float vol = 0.1f;

    public BgMusicPlayer(Context context) {
        this.context = context;
    }

    private static BgMusicPlayer instance;

    /**
     * The context from the first call is kept. Later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized BgMusicPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new BgMusicPlayer(context);
        }
        return instance;
    }

    /**
     * A different url rebuilds the whole player and starts it only when autoPlay is set. The same
     * url only reapplies the volume and resumes. A failed load clears currentUrl, so a repeat call
     * loads the url again.
     */
    public void play(String url, Float volume, boolean autoPlay) {
        if (!currentUrl.equals(url)) {
            currentUrl = url;
            try {
                player.release();
                player = new MediaPlayer();
                player.setLooping(true);
                player.setVolume(volume, volume);
                player.setDataSource(url);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
                if (autoPlay)
                    player.start();
            } catch (Exception e) {
                currentUrl = "";
                e.printStackTrace();
            }
        } else {
            player.setVolume(volume, volume);
            player.start();
        }
    }

    public void setVolume(Float f) {
        vol = f;
        player.setVolume(f, f);
    }

    public void pause() {
        player.pause();
    }

}
