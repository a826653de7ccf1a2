/*
 * Robolectric tests that drive the Numbers2 activity through launch, the speech engine's start-up,
 * digit taps, the options menu and destroy. launch resolves the launcher activity, hooks every
 * MediaPlayer the app creates into players, and keeps the TextToSpeech created during setup; start
 * must follow it, because it fires that engine's onInit with a chosen status. Helpers read back
 * the spoken text, the raw ids of the created clips and the shown picture's resource name. tap and
 * start also check that the main thread came back within a second. Results are checked against the
 * activity's letter and scheduler fields.
 */
package com.norraro.numbers2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Plays the app under Robolectric, started from its launcher intent as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class Numbers2Test {
	/**
	 * Expected both as the menu item's title and as the dialog's title.
	 */
	private static final String ABOUT = "About com.norraro.numbers2";

	private ActivityController<? extends Activity> controller;
	private Numbers2 app;
	private TextToSpeech tts;
	/**
	 * Filled in creation order by the create listener; it is cleared on every launch so that
	 * indexes count only this run's players.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	/** Starts the activity that the package manager resolves for the launcher. */
	private void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		players.clear();
		// Registered before setup so that a player created while the activity starts, such as the
		// intro clip, is caught too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		controller = Robolectric.buildActivity(activity, intent).setup();
		app = (Numbers2) controller.get();
		// Read right after setup, so that start can reach the engine the activity made as it
		// started.
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	/** Launches, then does the device's part: the speech engine reports its status. */
	private void start(int status) throws Exception {
		launch();
		// Timing starts just before onInit, so only the callback's own work is measured.
		long begin = System.nanoTime();
		shadowOf(tts).getOnInitListener().onInit(status);
		assertScreenFree(begin);
	}

	/** The main thread came back at once: no clip or pause held the screen. */
	private void assertScreenFree(long begin) {
		// One second as nanoseconds; any clip or pause that blocks for longer fails here.
		assertTrue(System.nanoTime() - begin < 1_000_000_000L);
	}

	/** Starts with the device locale's voice there. */
	private void startSpeaking() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		start(TextToSpeech.SUCCESS);
	}

	private List<String> spoken() {
		return shadowOf(tts).getSpokenTextList();
	}

	private List<Integer> clips() {
		List<Integer> ids = new ArrayList<>();
		for (ShadowMediaPlayer player : players)
			ids.add(player.getSourceResId());
		return ids;
	}

	private int raw(String name) {
		return app.getResources().getIdentifier(name, "raw", app.getPackageName());
	}

	private void addClip(int resId) {
		// Tells the shadow player how long the resource's clip is (100) and how long it takes to
		// prepare (0), keyed by the app's android.resource URI for that id.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + resId),
				new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	private String picture() {
		ImageView picture = app.findViewById(R.id.ImageView);
		// The drawable's source id turned back into its entry name, such as i3_7.
		return app.getResources().getResourceEntryName(shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	/** The round's digit is 1..9 and the picture is one of its five. */
	private void assertRound() {
		assertTrue(String.valueOf(app.letter), app.letter >= 1 && app.letter <= 9);
		// For letter 7, any of i1_7 to i5_7 passes.
		assertTrue(picture(), picture().matches("i[1-5]_" + app.letter));
	}

	private void assertClipsUsed() {
		assertTrue(spoken().isEmpty());
		// The first player created plays level2, so the intro went to a clip rather than the
		// engine.
		assertEquals(R.raw.level2, (int) clips().get(0));
	}

	private View button(int digit) {
		return app.findViewById(app.getResources().getIdentifier("ImageButton" + digit, "id", app.getPackageName()));
	}

	private void tap(int digit) {
		long begin = System.nanoTime();
		button(digit).performClick();
		assertScreenFree(begin);
	}

	@Test
	public void launch_speaksIntroAndShowsPictureOfTheDigit() throws Exception {
		startSpeaking();

		assertEquals(app.getString(R.string.level2), spoken().get(0));
		assertRound();
	}

	@Test
	public void rightAnswer_praisesAndStartsNewRound() throws Exception {
		startSpeaking();
		// Kept so the test can show that a new round replaces the buttons' listeners.
		View.OnClickListener before = shadowOf(button(0)).getOnClickListener();

		tap(app.letter);
		// Runs the main looper's delayed tasks for two seconds, so the round after the praise is
		// set up.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		assertEquals(app.getString(R.string.yes), spoken().get(spoken().size() - 1));
		assertNotSame(before, shadowOf(button(0)).getOnClickListener());
		assertRound();
	}

	@Test
	public void wrongAnswer_saysNoThenRepeatsTheDigit() throws Exception {
		startSpeaking();
		int digit = app.letter;
		String picture = picture();

		// Always a wrong digit; 9 wraps to 0.
		tap((digit + 1) % 10);

		int n = spoken().size();
		// The last two utterances are no and then the digit as text.
		assertEquals(List.of(app.getString(R.string.no), String.valueOf(digit)), spoken().subList(n - 2, n));
		assertEquals(digit, app.letter);
		assertEquals(picture, picture());
	}

	@Test
	public void englishVoiceMissing_asksForInstallAndPlaysClips() throws Exception {
		// No language is made available, so the device locale has no voice.
		start(TextToSpeech.SUCCESS);

		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA",
				shadowOf(app).getNextStartedActivity().getAction());
		assertClipsUsed();

		// The digit's own clip, named a plus the digit, such as a4.
		int digit = raw("a" + app.letter);
		addClip(R.raw.no);
		addClip(digit);
		addClip(R.raw.yes);
		// Drops the intro's player, so index 0 is the first reply.
		players.clear();
		tap((app.letter + 1) % 10);
		assertEquals(List.of(R.raw.no, digit), clips());
		tap((app.letter + 1) % 10); // again, before the first reply has played

		tap(app.letter);
		// Two wrong taps made four players (no and the digit each), so yes is the fifth.
		assertEquals(R.raw.yes, (int) clips().get(4));
		assertTrue(spoken().isEmpty());

		// The clips play in turn, each repeat of the digit too, and each is released.
		controller.destroy();
		// Destroy, then wait up to 20 seconds for every queued clip to finish.
		assertTrue(app.scheduler.awaitTermination(20, TimeUnit.SECONDS));
		for (ShadowMediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	@Config(qualifiers = "ja")
	public void otherLanguageMissingOrEngineError_playClipsWithoutInstall() throws Exception {
		// Under the ja qualifier the level2 clip is registered before launch and no install is
		// asked for.
		addClip(R.raw.level2);
		start(TextToSpeech.SUCCESS);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertClipsUsed();
		controller.destroy();

		// Second run: the voice is there, but the engine reports ERROR, so clips are still used.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		start(TextToSpeech.ERROR);
		assertClipsUsed();
	}

	@Test
	public void about_menuItemOpensDialogWithVersion() throws Exception {
		launch();

		assertEquals(ABOUT, shadowOf(app).getOptionsMenu().findItem(1).getTitle().toString());
		assertTrue(shadowOf(app).clickMenuItem(1));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(ABOUT, shadowOf(about).getTitle().toString());
		assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.Version)).getText().toString());
	}

	@Test
	public void close_stopsAndShutsDownSpeech() throws Exception {
		// Destroyed at once, before the intro could finish.
		startSpeaking(); // the intro is still being spoken

		controller.destroy();

		assertTrue(shadowOf(tts).isStopped());
		assertTrue(shadowOf(tts).isShutdown());
	}
}
