/*
 * Drives AudibleShareActivity under Robolectric. Each test launches it with a share intent and
 * fires the fake speech engine's init callback by hand, then checks the views, the spoken text,
 * the text selection, the music volume and the menu actions. Every launched controller is recorded
 * in started so that pauseAll can pause it after the test. Because the engine reports ready only
 * when initEngine calls onInit, tests can check state both before and after that point. Reading
 * progress is observed by stepping the main looper.
 */
package com.syrelix.audibleshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AudibleShareActivityTest {

	private final List<ActivityController<AudibleShareActivity>> started = new ArrayList<>();

	@After
	public void pauseAll() {
		// LocalBroadcastManager is a singleton that outlives the test: take our receivers out of it.
		for (ActivityController<AudibleShareActivity> c : started) {
			c.pause();
		}
	}

	/**
	 * A null argument sends a bare ACTION_SEND with no EXTRA_TEXT. setup() runs create, start and
	 * resume, so the activity has built its engine before this returns.
	 */
	private AudibleShareActivity launch(String shared) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (shared != null) {
			intent.putExtra(Intent.EXTRA_TEXT, shared);
		}
		ActivityController<AudibleShareActivity> c = Robolectric.buildActivity(AudibleShareActivity.class, intent).setup();
		started.add(c);
		return c.get();
	}

	private ShadowTextToSpeech initEngine() {
		// Picks the TextToSpeech most recently created, so it must follow the launch whose engine
		// it means to start.
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return engine;
	}

	@Test
	public void welcomeShowsOnFirstLaunchOnly() {
		launch(null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(first.isShowing());
		assertTrue(shadowOf(first).getMessage().toString().contains("read aloud"));
		launch(null);
		// The second launch shows no new dialog, because the preferences written by the first
		// launch persist within the test.
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void playIsEnabledOnlyAfterEngineInit() {
		AudibleShareActivity activity = launch(null);
		assertFalse(activity.findViewById(R.id.play).isEnabled());
		initEngine();
		assertTrue(activity.findViewById(R.id.play).isEnabled());
		// Removed from started so that pauseAll does not pause a controller that is already
		// destroyed.
		ActivityController<AudibleShareActivity> c = started.remove(0);
		c.pause().stop().destroy();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
	}

	@Test
	public void sharedTextFillsBoxAndWaitsForPlay() {
		AudibleShareActivity activity = launch("Shared words.");
		assertEquals("Shared words.", ((EditText) activity.findViewById(R.id.speakText)).getText().toString());
		// Without read_auto, shared text is only placed in the box, and nothing is spoken even
		// once the engine is ready.
		assertTrue(initEngine().getSpokenTextList().isEmpty());
	}

	@Test
	public void playSpeaksAndSelectsOneSentenceAtATime() {
		AudibleShareActivity activity = launch("One. Two. Three");
		ShadowTextToSpeech engine = initEngine();
		EditText text = activity.findViewById(R.id.speakText);
		activity.findViewById(R.id.play).performClick();
		List<String> selections = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Running one task at a time records the selection between steps, which a single idle()
		// would skip. Each spoken chunk keeps its leading space, so "One." is 0-4, " Two." is 4-9
		// and " Three" is 9-15.
		while (!looper.isIdle()) {
			looper.runOneTask();
			selections.add(text.getSelectionStart() + "-" + text.getSelectionEnd());
		}
		assertEquals(Arrays.asList("One.", " Two.", " Three"), engine.getSpokenTextList());
		// containsAll rather than equals, because tasks that leave the selection unchanged add
		// repeated entries.
		assertTrue(selections.containsAll(Arrays.asList("0-4", "4-9", "9-15")));
	}

	@Test
	public void playWithEmptyBoxSpeaksNothing() {
		AudibleShareActivity activity = launch(null);
		ShadowTextToSpeech engine = initEngine();
		activity.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(engine.getSpokenTextList().isEmpty());
	}

	@Test
	public void stopStopsTheEngine() {
		AudibleShareActivity activity = launch(null);
		ShadowTextToSpeech engine = initEngine();
		activity.findViewById(R.id.stop).performClick();
		assertTrue(engine.isStopped());
	}

	@Test
	public void volumeBarShowsAndSetsMusicVolume() {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SeekBar bar = launch(null).findViewById(R.id.volumeBar);
		// 46 fits the bar showing volume as a percentage of the maximum in integer math: with a
		// maximum of 15, 7 * 100 / 15 = 46.
		assertEquals(46, bar.getProgress());
		bar.setProgress(100);
		// setProgress alone does not count as a user change, so the listener is called with
		// fromUser true; 100 percent must give the full maximum.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * Builds a fresh menu, checks the item's title and selects it, then returns the activity the
	 * selection started, or null if it started none.
	 */
	private Intent choose(AudibleShareActivity activity, int id, String title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(title, menu.findItem(id).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(id));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void menuClearEmptiesTheBoxAndEndsTheReading() {
		AudibleShareActivity activity = launch("One. Two. Three");
		ShadowTextToSpeech engine = initEngine();
		EditText text = activity.findViewById(R.id.speakText);
		activity.findViewById(R.id.play).performClick();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Steps until the first sentence is selected (end 4), so Clear arrives in the middle of
		// the reading.
		while (text.getSelectionEnd() != 4) {
			looper.runOneTask();
		}
		choose(activity, R.id.clear, "Clear");
		assertEquals("", text.getText().toString());
		// Draining the queue after Clear must speak nothing more, leaving only the first sentence.
		looper.idle();
		assertEquals(Arrays.asList("One."), engine.getSpokenTextList());
	}

	@Test
	public void settingsOpensFromMenuAndStoresReadAuto() {
		Intent intent = choose(launch(null), R.id.settings, "Settings");
		assertEquals("com.syrelix.audibleshare.SettingsActivity", intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Clicks list position 0, which this test expects to be the read_auto checkbox.
		settings.getListView().performItemClick(null, 0, 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("read_auto", false));
	}

	@Test
	public void readAutoSpeaksSharedTextOnEngineInit() {
		// commit() writes synchronously, so the value is stored before the activity reads it at
		// launch.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("read_auto", true).commit();
		launch("First. Second.");
		// Only the first sentence appears because the looper is not drained; the point is that
		// reading starts on engine init without a Play click.
		assertEquals(Arrays.asList("First."), initEngine().getSpokenTextList());
	}

}
