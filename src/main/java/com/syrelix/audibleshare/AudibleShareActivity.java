/*
 * Reads text aloud with the platform TextToSpeech engine and fills the text box from the
 * EXTRA_TEXT of the intent that launched the screen. Playback goes one chunk at a time, each chunk
 * ending at a period: playText resets the chunk bounds, speakNextText queues one chunk, and the
 * utterance listener's onDone calls speakNextText again for the next one. The bounds of each chunk
 * are broadcast locally, and a receiver registered between onResume and onPause highlights them in
 * the box. A seek bar maps 0–100 onto the music stream volume, and a welcome dialog appears until
 * a first_run preference is set.
 */
package com.syrelix.audibleshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class AudibleShareActivity extends Activity {

	private EditText mSpeakText;

	private TextToSpeech tts;

	/**
	 * The broadcast sent in speakNextText and the IntentFilter built in onResume both use this
	 * action, so the two must stay equal for chunk highlighting to work.
	 */
	private final String SELCHANGE = "SelChange";
	/**
	 * Made anew in each onResume and unregistered in onPause, so selection broadcasts reach the
	 * text box only while the screen is in the foreground.
	 */
	private SelReceiver mSelReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_audible_share);

		/*** Show Ads ***/
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		mAdView.loadAd(adRequest);

		/*** Setup Controls ***/
		setupControls();

		/*** Setup Text To Speech ***/
		tts = new TextToSpeech(getApplicationContext(), onTTSInit);

		/*** Get Text To Speak (Shared Intent) ***/
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				/*** Fill Text Box ***/
				String extraString = extras.getString(Intent.EXTRA_TEXT);
				mSpeakText.setText(extraString);

				/*** Auto-Play Settings ***/
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				boolean autoPlay = prefs.getBoolean("read_auto", false);
				if (autoPlay) {

					/*** Make Sure TTS is Initialized ***/
					if (!ttsInited) {
						// The engine reports readiness later through onInit, so auto-play is
						// deferred by this flag and started there.
						ttsPlayWhenInit = true;
					} else {
						playText();
					}
				}

			}
		}

		/*** Maybe Show Info ***/
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		int first_run = prefs.getInt("first_run", 0);
		// Only a stored value of at least 1 skips the dialog, and the value is written right after
		// the dialog is shown, so it appears on one launch only.
		if (first_run < 1) {

			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setCancelable(false);
			String msg = getString(R.string.welcome_msg);
			ad.setMessage(msg);
			ad.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ad.show();

			// mark the first run as done
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("first_run", 1);
			editor.commit();

		}

	}

	@Override
	protected void onDestroy() {
		tts.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSelReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		mSelReceiver = new SelReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mSelReceiver,
		  new IntentFilter(SELCHANGE));
		super.onResume();
	}
	
	/**
	 * Set when auto-play is asked for before the engine is ready, and read once in onInit.
	 */
	private boolean ttsPlayWhenInit = false;

	private boolean ttsInited = false;

	/**
	 * Character bounds of the chunk being spoken, with the end exclusive. An end of 0 means
	 * nothing has been spoken since playText.
	 */
	private int mCurStartPos = 0;
	private int mCurEndPos = 0;
	
	public void setupControls() {

		/*** Play Button ***/
		Button play = (Button) findViewById(R.id.play);
		// Stays disabled until onInit enables it, so playText cannot run from the button before
		// the engine is set up.
		play.setEnabled(false);
		play.setOnClickListener(onButton);

		/*** Stop Button ***/
		Button stop = (Button) findViewById(R.id.stop);
		stop.setOnClickListener(onButton);

		/*** Volume Control ***/
		SeekBar volumeBar = (SeekBar) findViewById(R.id.volumeBar);
		volumeBar.setMax(100);
		volumeBar.setOnSeekBarChangeListener(onVolumeBarChange);

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales the stream volume to the 0–100 bar, e.g. 5 of 15 gives (5/15)*100 = 33.
		volumeBar.setProgress((int) ((curVolume / maxVolume) * 100));

		/*** Speach Text Box ***/
		mSpeakText = (EditText) findViewById(R.id.speakText);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.settings:
			Intent intent = new Intent();
			intent.setClassName(this,
					"com.syrelix.audibleshare.SettingsActivity");
			startActivity(intent);
			break;
		case R.id.clear:
		  mSpeakText.setText("");
		  break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	private UtteranceProgressListener onTTSUterance = new UtteranceProgressListener() {

		@Override
		public void onStart(String utteranceId) {
		  
		}

		@Override
		public void onDone(String utteranceId) {
			// Chains the chunks. Each finished utterance speaks the next chunk, until
			// speakNextText finds an empty one and queues nothing.
			speakNextText(AudibleShareActivity.this);
		}

		@Override
		public void onError(String utteranceId) {

		}

	};

	private TextToSpeech.OnInitListener onTTSInit = new TextToSpeech.OnInitListener() {

		@Override
		public void onInit(int status) {

			// Attached before Play is enabled or auto-play starts, so the first chunk's onDone
			// already continues the chain.
			tts.setOnUtteranceProgressListener(onTTSUterance);

			/*** Enable the Play button ***/
			Button play = (Button) findViewById(R.id.play);
			play.setEnabled(true);

			if (ttsPlayWhenInit) {
				playText();
			}

			ttsInited = true;
		}

	};

	private SeekBar.OnSeekBarChangeListener onVolumeBarChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				float maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				float curProgress = seekBar.getProgress();
				// Maps the bar back to the stream's scale, e.g. 50 with a maximum of 15 gives 7.5,
				// which the cast truncates to 7.
				float volume = (curProgress / 100) * maxVolume;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						(int) volume, 0);

			}
		}

	};

	private View.OnClickListener onButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.stop) {
				// The chunk bounds are kept, but Play still starts from the beginning because
				// playText resets them.
				tts.stop();
			} else if (v.getId() == R.id.play) {
				playText();
			}

		}

	};

	private void speakNextText(Context context) {

		String text = mSpeakText.getText().toString();

		// After the first chunk, the next one starts where the previous one ended, or at the end of
		// a text that was cleared or shortened meanwhile. playText resets both positions to zero,
		// so zero here means nothing has been spoken yet.
		if (mCurEndPos != 0) {
		  mCurEndPos = Math.min(mCurEndPos, text.length());
		  mCurStartPos = mCurEndPos;
		}
		
		// Finds the first period at or after the start. For "Hi. Yo." the chunks are [0,3) "Hi."
		// and then [3,7) " Yo.". The next call has start 7, so the loop does not run and the end
		// stays 7.
		for (int x = mCurStartPos; x < text.length(); x++) {
		  if (text.charAt(x) == '.'){
		    mCurEndPos = x+1;
        break;
		  }
		}
		
		// no further period: speak the rest of the text
		if (mCurEndPos <= mCurStartPos){
		  mCurEndPos = text.length();
		}
		
	  /*** Send intent to Selection receiver ***/
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    Intent i = new Intent(SELCHANGE);
    i.putExtra("start", mCurStartPos);
    i.putExtra("end", mCurEndPos);
    // Sent before speaking, so the receiver selects exactly the range passed to speak below.
    lbm.sendBroadcast(i);
		
		String nextText = text.substring(mCurStartPos, mCurEndPos);
		
		HashMap<String, String> map = new HashMap<String, String>();
		// Every chunk uses the same ID, and onDone ignores it.
		map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ABC");

		// An empty chunk means the text is used up. Queuing nothing here ends the onDone chain.
		if (nextText.length() > 0) {
			tts.speak(nextText, TextToSpeech.QUEUE_ADD, map);
		}

	}

	private void playText() {
	  
	  // Clearing both bounds makes speakNextText skip its carry-over step and scan from index 0.
	  mCurStartPos = 0;
	  mCurEndPos = 0;

		speakNextText(this);

	}
	
  private class SelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      int start = intent.getIntExtra("start", 0);
      int end = intent.getIntExtra("end", 0);
      // The bounds were computed against the text at send time, with the end capped to its length.
      mSpeakText.setSelection(start, end);
    }
  }

}
