/*
 * A digit-recognition game: once speech is ready it announces the level, picks a random digit from
 * 1 to 9, shows one of five pictures for it, and arms ten buttons so the matching one praises and
 * starts a new round while any other says no and repeats the digit. Speech goes through
 * TextToSpeech when onInit found a usable language; otherwise raw clips run on a one-thread
 * scheduler, so they play one after another in the order submitted. The round started from onInit
 * uses the buttons, clip table and scheduler that onCreate sets up.
 */
package com.norraro.numbers2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Numbers2 extends Activity implements TextToSpeech.OnInitListener {
	Dialog about_dialog;
	ImageView iv = null;
	/**
	 * Rows are indexed by digit, with five pictures each; row 0 is never shown because
	 * chooseLetters never picks 0.
	 */
	private Integer[][] mImageIds = {

			{ R.drawable.i1_1, R.drawable.i2_1, R.drawable.i3_1,
					R.drawable.i4_1, R.drawable.i5_1 },
			{ R.drawable.i1_1, R.drawable.i2_1, R.drawable.i3_1,
					R.drawable.i4_1, R.drawable.i5_1 },
			{ R.drawable.i1_2, R.drawable.i2_2, R.drawable.i3_2,
					R.drawable.i4_2, R.drawable.i5_2 },
			{ R.drawable.i1_3, R.drawable.i2_3, R.drawable.i3_3,
					R.drawable.i4_3, R.drawable.i5_3 },
			{ R.drawable.i1_4, R.drawable.i2_4, R.drawable.i3_4,
					R.drawable.i4_4, R.drawable.i5_4 },
			{ R.drawable.i1_5, R.drawable.i2_5, R.drawable.i3_5,
					R.drawable.i4_5, R.drawable.i5_5 },
			{ R.drawable.i1_6, R.drawable.i2_6, R.drawable.i3_6,
					R.drawable.i4_6, R.drawable.i5_6 },
			{ R.drawable.i1_7, R.drawable.i2_7, R.drawable.i3_7,
					R.drawable.i4_7, R.drawable.i5_7 },
			{ R.drawable.i1_8, R.drawable.i2_8, R.drawable.i3_8,
					R.drawable.i4_8, R.drawable.i5_8 },
			{ R.drawable.i1_9, R.drawable.i2_9, R.drawable.i3_9,
					R.drawable.i4_9, R.drawable.i5_9 },

	};

	/**
	 * Set only in onInit, so it stays false until speech initialisation reports back.
	 */
	boolean useTTS = false;
	/**
	 * The current target digit, used as the index into a09, audioFile, mImageIds and letterButton.
	 */
	int letter;
	ImageButton[] letterButton = null; // images
	ImageButton[] wordButton = null; // images
	/**
	 * The clip that intro plays; playLetter assigns it on the clip thread just before intro runs.
	 */
	MediaPlayer mp = null;
	private TextToSpeech mTts;
	/**
	 * How long intro lets the clip play before stopping it; playLetter sets 1000 ms.
	 */
	int playTime = 0;
	Integer[] letter_i, letter_code;
	int letters_found = 0;
	int letters_in_word = 0;
	int word = 0;
	ScheduledExecutorService scheduler;
	Integer[] audioFile;
	/**
	 * The text spoken for each digit when TextToSpeech is in use.
	 */
	String[] a09 = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	// Start the music
	final Runnable intro = new Runnable() {
		// Blocks the clip thread for playTime ms, so any clip queued after it waits until this one
		// is stopped and released.
		public void run() {
			if (mp != null) { // player was created
				mp.start();
				try {
					Thread.sleep(playTime);
				} catch (InterruptedException e) {
				}
				mp.stop();
				mp.release();
			}
		}
	};

	public void onStart() {
		super.onStart();

	}

	// on create
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Initialisation is asynchronous; onInit receives the result and starts the first round.
		mTts = new TextToSpeech(this, this);

		letter = 0;

		// Each button's index is the digit it stands for, which chooseLetters compares with
		// letter.
		letterButton = new ImageButton[10];
		letterButton[0] = findViewById(R.id.ImageButton0);
		letterButton[1] = findViewById(R.id.ImageButton1);
		letterButton[2] = findViewById(R.id.ImageButton2);
		letterButton[3] = findViewById(R.id.ImageButton3);
		letterButton[4] = findViewById(R.id.ImageButton4);
		letterButton[5] = findViewById(R.id.ImageButton5);
		letterButton[6] = findViewById(R.id.ImageButton6);
		letterButton[7] = findViewById(R.id.ImageButton7);
		letterButton[8] = findViewById(R.id.ImageButton8);
		letterButton[9] = findViewById(R.id.ImageButton9);

		letter_code = new Integer[10];

		for (int i = 0; i < 10; i++)
			letter_code[i] = i;
		// Clip for each digit, indexed like letterButton.
		audioFile = new Integer[10];

		audioFile[0] = R.raw.a0;
		audioFile[1] = R.raw.a1;
		audioFile[2] = R.raw.a2;
		audioFile[3] = R.raw.a3;
		audioFile[4] = R.raw.a4;
		audioFile[5] = R.raw.a5;
		audioFile[6] = R.raw.a6;
		audioFile[7] = R.raw.a7;
		audioFile[8] = R.raw.a8;
		audioFile[9] = R.raw.a9;

		// A single thread, so clips handed to it never overlap.
		scheduler = Executors.newScheduledThreadPool(1);

		HorizontalScrollView sv = findViewById(R.id.HorizontalScrollView01);
		sv.fullScroll(View.FOCUS_LEFT);

		iv = findViewById(R.id.ImageView);

	} // end create

	// destroy

	@Override
	public void onDestroy() {
		// Don't forget to shutdown!
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		// Lets queued clips finish, then ends the clip thread created in onCreate.
		scheduler.shutdown();

		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		// Example: a French locale with missing data starts the install activity and retries
		// setLanguage at once; if that still fails, useTTS stays false. A missing language outside
		// the five listed also leaves useTTS false.
		if (status == TextToSpeech.SUCCESS) {
			int result = mTts.setLanguage(Locale.getDefault());
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// If data is missing or not supported, try installing
				// automatically.
				String lang = Locale.getDefault().getLanguage();
				if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")
						|| lang.equalsIgnoreCase("es")
						|| lang.equalsIgnoreCase("fr")
						|| lang.equalsIgnoreCase("it")) {
					Log.e("Robin",
							"Language data is missing or the language is not supported. Trying to Install...");
					Intent installIntent = new Intent();
					installIntent
							.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
					startActivity(installIntent);
					result = mTts.setLanguage(Locale.getDefault());
					if (result == TextToSpeech.LANG_MISSING_DATA
							|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
						Log.e("Robin",
								"Language data is missing or the language is not supported.");
						useTTS = false;
					} else {
						useTTS = true;
					}
				}
			} else {
				Log.e("Robin", "TextToSpeech IS OK.");
				useTTS = true;
			}
		} else {
			Log.e("Robin", "Could not initialize TextToSpeech.");
			useTTS = false;
		}
		playTime = 6000; // ms
		// With TextToSpeech, QUEUE_ADD keeps the level text ahead of any later speech; without it,
		// the level clip holds the clip thread first.
		playChooseLettersIntro();
		chooseLetters();

	}

	// Menu ----------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		String p = null;
		try {
			p = " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Item id 1 is the one onMenuItemSelected maps to the about dialog.
		menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.about) + p);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = false;
		// Only id 1 is handled here; every other item goes to the superclass.
		switch (item.getItemId()) {

		case 1: // about

			about_dialog();
			ret = true;
			break;

		default:
			ret = super.onMenuItemSelected(featureId, item);
			break;
		}

		return ret;

	}

	public void playChooseLettersIntro() {
		// Without TTS the level2 clip plays for 5 s on the clip thread, ahead of any later clip.
		if (useTTS) {
			mTts.speak(getResources().getString(R.string.level2),
					TextToSpeech.QUEUE_ADD, null);
		} else {
			playTime = 5000;
			MediaPlayer mp = MediaPlayer.create(getBaseContext(),
					R.raw.level2);
			if (mp != null) {
				playClip(mp, 5000);
			}
		}
	}

	/** Plays a clip for ms on the clip thread, after the clips queued before it, then releases it. */
	void playClip(final MediaPlayer mp, final int ms) {
		// Runs after any clip already queued on the one scheduler thread.
		scheduler.execute(new Runnable() {
			public void run() {
				mp.start();
				try {
					// An interrupt ends the wait early, and the clip is still stopped and
					// released.
					Thread.sleep(ms);
				} catch (InterruptedException e) {
				}
				mp.stop();
				mp.release();
			}
		});
	}

	public void playLetter() {
		if (useTTS) {
			// QUEUE_ADD places the digit after any praise or "no" already queued.
			mTts.speak(a09[letter], TextToSpeech.QUEUE_ADD, null);
		} else {
			playTime = 1000; // ms
			// If create fails, clip is null, and intro then skips playback because it checks mp.
			final MediaPlayer clip = MediaPlayer.create(getBaseContext(), audioFile[letter]);
			// intro reads mp when it runs, so mp is set on the clip thread: a later call cannot
			// replace it while this clip waits behind others.
			scheduler.schedule(new Runnable() {
				public void run() {
					mp = clip;
					intro.run();
				}
			}, 0, TimeUnit.SECONDS);
		}
	}

	public void chooseLetters() {
		Random r = new Random();

		// pick any digit except 0
		do {
			// nextInt(10) yields 0 to 9 and 0 is redrawn, so letter ends in 1 to 9; for example,
			// draws of 0, 0, 7 give 7.
			letter = r.nextInt(letterButton.length);
		} while (letter == 0);
		// Picks one of the five pictures in the digit's row, index 0 to 4.
		int pic = r.nextInt(mImageIds[letter].length);
		if (iv != null) {
			iv.setImageResource(mImageIds[letter][pic]);
		}

		// Each round sets a new listener on all ten buttons, so the previous round's target no
		// longer answers.
		for (int j = 0; j < letterButton.length; j++) {

			if (j == letter) {
				letterButton[j].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Stays 0 if the praise clip cannot be created, so the next round starts
						// at once.
						long pause = 0; // ms
						if (useTTS) {
							mTts.speak(getResources().getString(R.string.yes),
									TextToSpeech.QUEUE_ADD, null);
							// Two seconds for the spoken praise, against three for the clip.
							pause = 2000;
						} else {
							MediaPlayer mp = MediaPlayer.create(
									getBaseContext(), R.raw.yes);
							if (mp != null) {
								playClip(mp, 3000);
								pause = 3000;
							}
						}
						// A correct answer starts a new round after the pause, which lets the praise
						// play first; the screen stays free meanwhile.
						v.postDelayed(new Runnable() {
							public void run() {
								chooseLetters();
							}
						}, pause);
					}
				});

			} else {
				letterButton[j].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// try again

						if (useTTS) {
							mTts.speak(getResources().getString(R.string.no),
									TextToSpeech.QUEUE_ADD, null);

						} else {
							MediaPlayer mp = MediaPlayer.create(
									getBaseContext(), R.raw.no);
							if (mp != null) {
								// On the clip thread, so the digit that playLetter queues follows it.
								playClip(mp, 3000);
							}
						}
						// Repeats the target digit after the "no", both through speech and on the
						// clip thread.
						playLetter();
					}
				});
			}
		}
	}

	void about_dialog() {

		// A fresh dialog and layout each time, so the version is appended to the layout's original
		// text only once.
		about_dialog = new Dialog(this);

		about_dialog.setTitle(R.string.about);
		about_dialog.setContentView(R.layout.about);

		String v, p, s;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// Adds the version name to the text already in the Version view.
			s = ((TextView) about_dialog.findViewById(R.id.Version)).getText()
					.toString();
			((TextView) about_dialog.findViewById(R.id.Version)).setText(s + v);
			p = " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
			about_dialog.setTitle(getResources().getString(R.string.about) + p);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Shown even if the package lookup fails, with the title from setTitle above and the
		// layout's own version text.
		about_dialog.show();

	}

}
