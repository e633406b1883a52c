/*
 * Checks the plug-in at its channel edges. Helper statuses reach the log, and answers cover
 * success, unknown methods and thrown exceptions. The media-button receiver must resolve, and
 * release must stop, free both players and exit.
 */
package id.flutter.flutter_background_service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.List;

public class AudioPluginTest extends AudioPluginHarness {

    @Test
    public void everyStatusOfTheHelperReachesDartOnTheChannel() {
        // With no data the status arguments are empty, giving "stop []".
        helper().onStatusCallbackNext(MediaPlayerHelper.CallBackState.progress, 5, "h5");
        helper().onStatusCallbackNext(MediaPlayerHelper.CallBackState.stop);
        assertEquals(asList("progress [5, h5]", "stop []"), statuses);
    }

    @Test
    public void callsAnswerNullUnknownOnesNotImplementedAndFailuresAnError() {
        Answer pause = call("pause");
        assertTrue(pause.answered);
        assertNull(pause.value);
        // seekTo is not a case in onMethodCall.
        assertTrue(call("seekTo", "position", 1).notImplemented);
        // TTSPlayer has no instance before ttsInit
        assertTrue(call("setPitch", "pitch", 1.0).error.contains("TTSPlayer.instance"));
    }

    @Test
    public void mediaButtonReceiverIsRegisteredForMediaButtons() {
        // Resolved through Robolectric's package manager from the manifest; MediaButtonReceiver
        // must be the first receiver.
        List<ResolveInfo> receivers = context.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
        assertEquals(MediaButtonReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }

    /** Turns System.exit into an exception, so that the test's own process goes on. */
    private static class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void releaseStopsReleasesBothPlayersAndEndsTheProcess() {
        ttsReady();
        // Removed in finally, so a failing call cannot leave exit blocked for later tests.
        System.setSecurityManager(new ExitTrap());
        Answer release;
        try {
            release = call("release");
        } finally {
            System.setSecurityManager(null);
        }
        // The trapped exit is caught by onMethodCall and answered as an error whose message is
        // "exit 0".
        assertEquals("exit 0", release.error);
        assertEquals(asList("stop []"), statuses);
        // Reads the released flag through ExoPlayer's private field by name.
        assertTrue(ReflectionHelpers.<Boolean>getField(player(), "playerReleased"));
        assertTrue(tts().isShutdown());
        // A fresh ttsInit after release builds a new engine; tts() now returns it, and it is not
        // shut down.
        ttsInit("");
        assertFalse(tts().isShutdown());
    }
}
