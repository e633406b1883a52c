/*
 * Plays an indexed list of items as one sequence. Plain audio urls go to a single ExoPlayer,
 * TTS-marked items go to the shared TTSPlayer, and progress goes to one status listener. addUrl
 * fills two maps keyed by list index, and a TTS-marked index never enters the ExoPlayer playlist.
 * As a result, position counts list indices and can run ahead of ExoPlayer's own item index.
 * Before an index whose successor is TTS, ExoPlayer pauses at the item's end, which hands control
 * to TTSPlayer; onDone hands it back by seeking or resuming ExoPlayer. stop resets position to -1
 * and empties both maps.
 */
package id.flutter.flutter_background_service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Receives onDone and onError as a TTSPlayer.TTSPlayerEvent and ExoPlayer events as a
 * Player.Listener; both kinds of callback advance the same position.
 */
public class MediaPlayerHelper extends TTSPlayer.TTSPlayerEvent implements Player.Listener {
    /**
     * Index of the list item now current; -1 means nothing is loaded, and play, playOrPause,
     * onDone and onPositionDiscontinuity return early on a negative value.
     */
    public int position = -1;
    private static final String TAG = "MediaPlayerHelper";

    /**
     * Index to the string sent with most ended callbacks and handed to TTSPlayer as the text to
     * read; addUrl stores one for every item, TTS or not.
     */
    private HashMap<Integer, String> itemHashs = new HashMap<>();
    /**
     * A key here marks its index as TTS; the value is empty for TTS text or the url without tts_,
     * and isTTS and checkErrorNext test only that a key exists.
     */
    private HashMap<Integer, String> itemChangeVoice = new HashMap<>();
    private Context context;
    private ExoPlayer player;
    private AudioManager mAudioManager;
    public int duration;
    private static MediaPlayerHelper instance;
    private WifiLockManager wifiLockManager;
    private WakeLockManager wakeLockManager;

    /**
     * Set by start; when true every index is read by TTSPlayer and onDone only reports and
     * advances.
     */
    boolean ttsMode = false;
    /**
     * Chooses the watchdog delay and error message in play.
     */
    boolean isActionUi = true;
    boolean ttsIgnore = false;
    /**
     * Tells onDone that the audio item before the TTS run is still ExoPlayer's current item, so it
     * must seek forward before playing.
     */
    boolean needItemNext = false;
    /**
     * Set when ExoPlayer ended while later indices exist; the next non-TTS url added then prepares
     * the player and clears the flag.
     */
    boolean needPrepare = false;

    /**
     * True when the current index is TTS-marked, which routes play, pause and isPlaying to
     * TTSPlayer instead of ExoPlayer.
     */
    boolean isTTS() {
        return itemChangeVoice.get(position) != null;
    }

    /**
     * Pauses ExoPlayer at the end of the current item when the next index is TTS; that pause
     * reaches onPlayWhenReadyChanged, which starts the TTS hand-over.
     */
    void checkErrorNext() {
        player.setPauseAtEndOfMediaItems(itemChangeVoice.get(position + 1) != null);
    }

    /**
     * Builds the one ExoPlayer, registers this as its listener and enables the wifi and wake
     * locks; instance is set only when empty, so the first object is kept.
     */
    private MediaPlayerHelper(Context context) {
        if (instance == null) {
            instance = this;
        }
        this.context = context;

        this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        player = new ExoPlayer.Builder(context).build();
        player.addListener(this);
        wakeLockManager = new WakeLockManager(this.context);
        wifiLockManager = new WifiLockManager(this.context);
        wifiLockManager.setEnabled(true);
        wakeLockManager.setEnabled(true);
    }


    public static synchronized MediaPlayerHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerHelper(context);
        }
        return instance;
    }

    Handler _handler;
    Runnable _runnable;

    /**
     * In ttsMode TTSPlayer starts from the index. Otherwise ExoPlayer is prepared and played,
     * unless the index is TTS-marked; then it stays paused and the index's text goes to TTSPlayer.
     * Example: start(0, d, 1f, false) with indices 0 and 1 both TTS queues both texts.
     */
    void start(int position, int duration, float speed, boolean ttsMode) throws Exception {
        setSpeed(speed);
        this.ttsMode = ttsMode;
        this.position = position;
        this.duration = duration;
        if (ttsMode) {
            wifiLockManager.setStayAwake(true);
            wakeLockManager.setStayAwake(true);
            TTSPlayer.instance.start(position);


        } else {
            player.prepare();
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            if (itemChangeVoice.get(position) == null) {
                player.setPlayWhenReady(true);
                checkErrorNext();
            } else {
                player.setPlayWhenReady(false);
                // ExoPlayer has not played its current item yet, so the first onDone must play
                // that item instead of skipping it.
                needItemNext = false;
                _addErrorText();
            }
        }
        tryToGetAudioFocus();

    }

    /**
     * TTS text goes only to TTSPlayer. Urls containing tts_ are only marked in itemChangeVoice.
     * Any other url is appended to ExoPlayer, so ExoPlayer indices skip every TTS-marked index.
     */
    void addUrl(String url, boolean isTts, int index, String hash) {
        if (isTts) {
            TTSPlayer.instance.addText(url, index, false);
            itemChangeVoice.put(index, "");
            itemHashs.put(index, hash);
        } else {
            if (url.indexOf("tts_") >= 0) {
                itemChangeVoice.put(index, url.replace("tts_", ""));
            } else {
                MediaItem item = MediaItem.fromUri(url);
                player.addMediaItem(item);
                if (needPrepare) {
                    player.prepare();
                    needPrepare = false;
                }
            }
            itemHashs.put(index, hash);
        }
    }

    /**
     * Replaces the ExoPlayer playlist with one url and plays it, leaving position and both maps
     * unchanged.
     */
    public void playUrl(String url) {
        player.clearMediaItems();
        player.stop();
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);

    }

    boolean setSpeed(float speed) {
        PlaybackParameters playbackParameters = new PlaybackParameters(speed);
        player.setPlaybackParameters(playbackParameters);
        return true;
    }

    /**
     * Resumes the current index through TTSPlayer or ExoPlayer, then arms a watchdog that reports
     * an error if playback has not begun. With isActionUi true it waits 5000 ms and sends a user
     * message, otherwise 2000 ms with data notification; TTS indices get no watchdog while
     * isActionUi is true.
     */
    void play() {
        if (position < 0) return;

        // Cancels a watchdog left by an earlier play or onDone so it cannot report on this
        // attempt.
        if (_handler != null) {
            _handler.removeCallbacks(_runnable);
            _handler = null;
            _runnable = null;
        }

        // Already playing, so the playing state is only re-reported.
        if (isPlaying()) {
            onStatusCallbackNext(CallBackState.playOrPause, true);
            return;
        }


        if (isTTS()) {
            wifiLockManager.setStayAwake(true);
            wakeLockManager.setStayAwake(true);
            TTSPlayer.instance.start(position);
            onStatusCallbackNext(CallBackState.playOrPause, true);
        } else {
            player.play();
        }
        tryToGetAudioFocus();

        if (!isTTS() || !isActionUi) {
            _handler = new Handler();
            _runnable = () -> {
                if (!isPlaying()) {
                    if (isActionUi) {
                        onStatusCallbackNext(CallBackState.error, "Lỗi audio, tải lại audio");
                    } else {
                        onStatusCallbackNext(CallBackState.error, "notification");
                    }
                }
            };
            _handler.postDelayed(_runnable, isActionUi ? 5000 : 2000);
        }
        onStatusCallbackNext(CallBackState.playOrPause, true);
    }

    /**
     * Pauses whichever player owns the current index, then drops the stay-awake locks and audio
     * focus; when nothing is playing it only reports paused.
     */
    void pause() {

        if (_handler != null) {
            _handler.removeCallbacks(_runnable);
            _handler = null;
            _runnable = null;
        }

        if (!isPlaying()) {
            onStatusCallbackNext(CallBackState.playOrPause, false);
            Log.e("pause", isPlaying() + "");
            return;
        }
        if (isTTS()) {

            TTSPlayer.instance.pause();
        } else {
            player.pause();
        }

        wifiLockManager.setStayAwake(false);
        wakeLockManager.setStayAwake(false);
        onStatusCallbackNext(CallBackState.playOrPause, false);
        giveUpAudioFocus();
    }

    /**
     * Toggles on isPlaying; the listener gets a second playOrPause report after the inner play or
     * pause has sent its own.
     */
    void playOrPause() {
        if (position < 0) {
            return;
        }
        if (isPlaying()) {
            pause();
            onStatusCallbackNext(CallBackState.playOrPause, false);
        } else {
            play();
            onStatusCallbackNext(CallBackState.playOrPause, true);
        }
    }

    /**
     * Any exception, for example from TTSPlayer, counts as not playing.
     */
    boolean isPlaying() {
        try {
            if (isTTS()) {
                return TTSPlayer.instance.isPlaying();
            } else if (player == null) {
                return false;
            }
            return player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any exception is swallowed, so a throwing step skips every step after it, including the stop
     * callback and TTSPlayer.stop.
     */
    public void stop() {
        try {

            if (_handler != null) {
                _handler.removeCallbacks(_runnable);
                _handler = null;
                _runnable = null;
            }
            Log.e("stop", position + "");

            position = -1;
            player.stop();
            player.clearMediaItems();
            wifiLockManager.setStayAwake(false);
            wakeLockManager.setStayAwake(false);
            itemHashs.clear();
            itemChangeVoice.clear();
            onStatusCallbackNext(CallBackState.stop);
            giveUpAudioFocus();
            TTSPlayer.instance.stop();
        } catch (Exception e) {

        }
    }

    /**
     * Stops, disables the locks and releases both players, then System.exit(0) ends the whole
     * process, so nothing runs after this call.
     */
    public void release() {
        Log.e("release", position + "");
        stop();
        wifiLockManager.setEnabled(false);
        wakeLockManager.setEnabled(false);
        player.setWakeMode(C.WAKE_MODE_NONE);
        player.release();
        giveUpAudioFocus();
        TTSPlayer.instance.release();

        System.exit(0);
    }


    /**
     * Only PLAYING or PAUSED can come from here, decided by isPlaying.
     */
    private int getState() {
        if (isPlaying()) {
            return PlaybackState.PLAYING;
        } else {
            return PlaybackState.PAUSED;
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == ExoPlayer.STATE_BUFFERING || playbackState == ExoPlayer.STATE_IDLE) {
            // nothing to report while idle or buffering
        } else if (playbackState == ExoPlayer.STATE_ENDED) {
            // ExoPlayer ran out of items; index 0 or below is not reported here.
            if (position <= 0) {
                return;
            }

            // No string stored for the next index means the list is finished: the last index is
            // reported as ended and position moves past it.
            if (itemHashs.get(position + 1) == null) {
                onStatusCallbackNext(CallBackState.ended, position, itemHashs.get(position));
                position++;
                return;
            }

            // More indices are expected, so the next added url must prepare the player, and onDone
            // must not seek past an item.
            needItemNext = false;
            needPrepare = true;

        } else {
            // READY state; the play state is reported only while pause-at-end is off.
            if (!player.getPauseAtEndOfMediaItems()) {
                onStatusCallbackNext(CallBackState.playOrPause, isPlaying());
            }
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {

    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // Only ExoPlayer moving to its next item by itself counts; seeks and other jumps are
        // ignored.
        if (position < 0 || reason != Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            return;
        }

        // Example: position 2 is reported and becomes 3; if index 4 is TTS, pause-at-end is
        // switched on for index 3.
        onStatusCallbackNext(CallBackState.ended, position, itemHashs.get(position));
        position++;
        checkErrorNext();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // paused at the end of a media item because the next one is read by TTS
        if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
            // needItemNext tells onDone to seek past the finished item.
            needItemNext = true;
            onStatusCallbackNext(CallBackState.ended, position, itemHashs.get(position));
            position++;
            // Queues the now current TTS index, and the one after when it is also TTS.
            _addErrorText();
        }

    }

    /**
     * Because the next TTS index is queued here too, onDone only ever needs to queue one index
     * ahead.
     */
    void _addErrorText() {
        TTSPlayer.instance.addText(itemHashs.get(position), position, true);
        if (itemChangeVoice.get(position + 1) != null) {
            TTSPlayer.instance.addText(itemHashs.get(position + 1), position + 1, true);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e("onPlayerError", position + "_" + error.getMessage());

        // addUrl stores both maps together, so the string exists whenever the index is TTS-marked;
        // a non-blank one is read by TTSPlayer instead of reporting the error.
        if (itemChangeVoice.get(position) != null && !itemHashs.get(position).trim().isEmpty()) {
            _addErrorText();
        } else {
            onStatusCallbackNext(CallBackState.error, "notification");
        }
    }

    int errorCount = 0;


    @Override
    public void onDone(int position) {
        // Keeps the locks held across the hand-over back to ExoPlayer.
        wifiLockManager.setStayAwake(true);
        wakeLockManager.setStayAwake(true);
        if (this.position < 0) {
            return;
        }

        if (!ttsMode) {
            // Outside ttsMode, ended carries the itemChangeVoice value rather than the itemHashs
            // string.
            onStatusCallbackNext(CallBackState.ended, this.position, itemChangeVoice.get(this.position));
            this.position++;

            if (isTTS()) {
                // The current TTS text was queued earlier; only the following one needs queueing.
                if (itemChangeVoice.get(this.position + 1) != null) {
                    TTSPlayer.instance.addText(itemHashs.get(this.position + 1), this.position + 1, true);
                }
            } else {


                // Nothing to resume: the finished audio was ExoPlayer's last item, or ExoPlayer
                // holds no items.
                if ((needItemNext && player.getCurrentMediaItemIndex() == player.getMediaItemCount() - 1) || player.getMediaItemCount() == 0) {
                    return;
                }
                checkErrorNext();

                // The audio item before the TTS run already played, so it is skipped.
                if (needItemNext) {
                    player.seekToNextMediaItem();
                }

                player.play();

                // Every later hand-over follows a played audio item, so the next onDone must seek.
                needItemNext = true;


                // Watchdog: 2000 ms after resuming, a stopped player reports an error and
                // increments errorCount, while a playing one resets it. Once three checks in a row
                // fail, no further watchdog is armed here.
                if (errorCount < 3) {
                    if (_handler != null) {
                        _handler.removeCallbacks(_runnable);
                        _handler = null;
                        _runnable = null;
                    }
                    _handler = new Handler();
                    _runnable = () -> {
                        if (!isPlaying()) {
                            onStatusCallbackNext(CallBackState.error, "notification");
                            errorCount++;
                        } else {
                            errorCount = 0;
                        }
                    };
                    _handler.postDelayed(_runnable, 2000);
                }
            }
        } else {
            // In ttsMode every index is TTS, so the finished index is reported with an empty
            // string and position advances.
            onStatusCallbackNext(CallBackState.ended, this.position, "");
            this.position++;
        }
    }

    @Override
    public void onError(int position, int errorCode) {
        // TTS errors reach the listener only when ttsIgnore is set, with data "position_errorCode".
        if (ttsIgnore) {
            onStatusCallbackNext(CallBackState.error, this.position + "_" + errorCode);
        }
    }


    private static final int ERROR = 1;


    /**
     * Returns null when connecting or reading fails, or when BitmapFactory cannot decode the
     * stream.
     */
    private Bitmap getBitmapFromUrl(String imageUrl) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            bitmap = BitmapFactory.decodeStream(inputStream);
            connection.disconnect();
            inputStream.close();

        } catch (IOException e) {
            Message msg = new Message();
            msg.what = ERROR;
            msg.obj = e.toString();
        }
        return bitmap;
    }

    private OnStatusCallbackListener onStatusCallbackListener;

    /**
     * Returns the shared instance so the call can be chained after getInstance.
     */
    public MediaPlayerHelper setOnStatusCallbackListener(OnStatusCallbackListener onStatusCallbackListener) {
        this.onStatusCallbackListener = onStatusCallbackListener;
        return instance;
    }

    /**
     * Does nothing without a listener. datas holds the index and string for ended, a message or
     * code for error, and a boolean for playOrPause.
     */
    public void onStatusCallbackNext(CallBackState status, Object... datas) {

        if (null != onStatusCallbackListener) {
            onStatusCallbackListener.onStatusonStatusCallbackNext(status, datas);
        }
    }

    public enum CallBackState {
        buffering("buffering"),
        next("next"),
        previous("previous"),
        playOrPause("playOrPause"),
        stop("stop"),
        ended("ended"),
        error("error"),
        ready("ready"),
        progress("progress"),
        seekComplete("seekComplete");
        /**
         * Label returned by toString; each label equals its constant's name.
         */
        private final String state;

        private CallBackState(String state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return state;
        }
    }

    public interface OnStatusCallbackListener {
        void onStatusonStatusCallbackNext(CallBackState status, Object... datas);
    }


    private OnHolderCreateListener onHolderCreateListener;

    private void setOnHolderCreateListener(OnHolderCreateListener onHolderCreateListener) {
        this.onHolderCreateListener = onHolderCreateListener;
    }

    private void onHolderCreateNext() {
        if (null != onHolderCreateListener) {
            onHolderCreateListener.onHolderCreate();
        }
    }

    private interface OnHolderCreateListener {
        void onHolderCreate();
    }


    /**
     * Set when a transient focus loss paused playback.
     */
    private boolean mPlayOnFocusGain = false;
    /**
     * Only when true do focus losses pause playback; ducking never pauses.
     */
    public boolean pauseWhenInterrupter;
    /**
     * Kept in one final field because abandonAudioFocus must get the same listener that
     * requestAudioFocus registered.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.e("onAudioFocusChange", "AUDIOFOCUS_GAIN");

                    if (mPlayOnFocusGain) {

                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.e("onAudioFocusChange", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.e("onAudioFocusChange", "AUDIOFOCUS_LOSS_TRANSIENT");

                    if (pauseWhenInterrupter) {

                        if (isPlaying()) {
                            mPlayOnFocusGain = true;
                            pause();
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.e("onAudioFocusChange", "AUDIOFOCUS_LOSS");

                    if (pauseWhenInterrupter) {


                        if (isPlaying()) {
                            pause();
                        }
                    }
                    break;

            }

        }
    };

    /**
     * Requests lasting focus on the music stream each time start or play runs.
     */
    private void tryToGetAudioFocus() {
        mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void giveUpAudioFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
    }


}
