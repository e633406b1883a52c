/*
 * Robolectric tests of the plug-in's text-to-speech calls. Each test drives the plug-in through
 * the harness's call and playlist helpers, then checks two things: what the shadowed TextToSpeech
 * recorded (spoken texts, language, voice, requested engine, and rate and pitch from its private
 * parameter bundle) and what the call answered. Both field readers go through
 * ShadowTextToSpeech.getLastTextToSpeechInstance, so a check always sees the instance created most
 * recently.
 */
package id.flutter.flutter_background_service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

public class TextToSpeechTest extends AudioPluginHarness {
    /** The rate and pitch that the engine was given, as TextToSpeech keeps them: times 100. */
    private Bundle engineParams() {
        return ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
    }

    /**
     * The engine package that the most recently created TextToSpeech was constructed with, read by
     * reflection from its private field.
     */
    private String requestedEngine() {
        return ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mRequestedEngine");
    }

    @Test
    public void pureTtsModeReadsTheTextsFromPositionAndEndsEach() {
        ttsReady();
        for (int i = 0; i < 3; i++) {
            addUrl("text " + i, true, i, "h" + i);
        }
        // Starting at position 1 of three skips text 0, so two texts are spoken and the ended
        // statuses arrive for index 1, then 2.
        start(1, true);
        awaitStatus("ended [2, ]");
        assertEquals(asList("text 1", "text 2"), tts().getSpokenTextList());
        assertEquals(asList("ended [1, ]", "ended [2, ]"), ended());
    }

    @Test
    public void aTextAddedWhilePlayingBelowTheListSizeIsReadAndKeptAtItsIndex() {
        ttsReady();
        addUrl("text 0", true, 0, "");
        addUrl("text 2", true, 2, "");
        start(0, true);
        addUrl("text 1", true, 1, "");
        // Index 1 was empty when play began, so it is read as an empty text between texts 0 and 2;
        // text 1 is read after it is added, last in the list.
        assertEquals(asList("text 0", "", "text 2", "text 1"), tts().getSpokenTextList());
        start(1, true);
        // subList(4, 6) skips the four texts spoken before; reading from 1 finds text 1 at index
        // 1, showing the late add kept its place.
        assertEquals(asList("text 1", "text 2"), tts().getSpokenTextList().subList(4, 6));
    }

    @Test
    public void initAppliesTheSettingsAndRunsCallsMadeBeforeIt() {
        ShadowTextToSpeech.addVoice(VOICE);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("vi", "VN"));
        call("ttsInit", "setting", GOOGLE_TTS, "voice", VOICE.getName(), "rate", 1.5, "fitch", 1.2);
        assertEquals(GOOGLE_TTS, requestedEngine());
        // Asked before onInit, getEngines gets no answer yet: calls wait until the engine reports
        // SUCCESS.
        Answer engines = call("getEngines");
        assertFalse(engines.answered);

        // Firing onInit by hand with SUCCESS is what applies the saved voice, rate and pitch and
        // answers the waiting call.
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("vi", "VN"), tts().getCurrentLanguage());
        assertEquals(VOICE, tts().getCurrentVoice());
        // A rate of 1.5 is stored as 180, while 0.8 later becomes 80, so rates above 1 are not
        // simply scaled by 100; pitch 1.2 becomes 120.
        assertEquals(180, engineParams().getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(120, engineParams().getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertTrue(engines.answered);
    }

    @Test
    public void settingsReachTheEngine() {
        ShadowTextToSpeech.addVoice(VOICE);
        ttsReady();
        call("setSpeechRate", "rate", 1.5);
        assertEquals(180, engineParams().getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        call("setSpeechRate", "rate", 0.8);
        assertEquals(80, engineParams().getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        call("setPitch", "pitch", 0.5);
        call("setPitch", "pitch", 3);
        // The stored pitch is still 50 from 0.5, so setPitch with 3 did not change the engine.
        assertEquals(50, engineParams().getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        call("setVoice", "voice", VOICE.getName());
        assertEquals(VOICE, tts().getCurrentVoice());
        call("setEngine", "engine", "org.example.tts");
        // setEngine stops the current engine, and the last instance now asks for the new package.
        assertTrue(tts().isStopped());
        assertEquals("org.example.tts", requestedEngine());
    }

    @Test
    public void checkTtsAvalibleAnswersNoTtsNoVoiceOrEmpty() {
        ShadowTextToSpeech.addVoice(VOICE);
        ttsReady();
        // Without Google TTS installed the answer is no_tts even for a known voice; once it is
        // installed, a known voice gives "" and an unknown one no_voice; after switching to
        // another engine, even an unknown voice gives "".
        assertEquals("no_tts", call("checkTTSAvalible", "voice", VOICE.getName()).value);
        installGoogleTts();
        assertEquals("", call("checkTTSAvalible", "voice", VOICE.getName()).value);
        assertEquals("no_voice", call("checkTTSAvalible", "voice", "other").value);
        call("setEngine", "engine", "org.example.tts");
        assertEquals("", call("checkTTSAvalible", "voice", "other").value);
    }

    @Test
    public void getEnginesAnswersAJsonArrayOfIdAndName() {
        ttsReady();
        installGoogleTts();
        // One JSON object per installed engine, with its package as id and its label as name.
        assertEquals("[{\"id\":\"com.google.android.tts\",\"name\":\"Google TTS\"}]",
                call("getEngines").value.toString());
    }

    @Test
    public void openTtsSettingStartsTheSettingsScreenFromTheAttachedActivity() {
        ttsReady();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda serves as the ActivityPluginBinding, whose only method returns the activity.
        plugin.onAttachedToActivity(() -> activity);
        call("openTTSSetting");
        assertEquals(TTSPlayer.TTS_SETTING, shadowOf(activity).getNextStartedActivity().getAction());

        plugin.onDetachedFromActivity();
        call("openTTSSetting");
        // Once detached, openTTSSetting starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
