/*
 * Integer state codes; getState in MediaPlayerHelper uses only PLAYING and PAUSED.
 */
package id.flutter.flutter_background_service;

public class PlaybackState {
    static int RESUMED = 4;
    static int PAUSED = 2;
    static int COMPLETED = 1;
    static int PLAYING = 3;
    static int INVALID = -1;
}
