/*
 * Runs the activity once on shared text and prints what the engine was given, one trimmed sentence
 * per line.
 */
package com.syrelix.audibleshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

// The start: shares -Dtext="..." into the app, lets the speech engine report ready, presses Play
// and prints each sentence the engine was given. Run with: mvn -q test -Dtest=ShareExample -Dtext="..."
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

	@Test
	public void share() {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, System.getProperty("text", "Hello. This is read aloud."));
		AudibleShareActivity activity = Robolectric.buildActivity(AudibleShareActivity.class, intent).setup().get();
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		activity.findViewById(R.id.play).performClick();
		// idle() runs every queued step, so all sentences are spoken before printing.
		shadowOf(Looper.getMainLooper()).idle();
		for (String sentence : engine.getSpokenTextList()) {
			// Trims the leading space that each later sentence keeps.
			System.out.println(sentence.trim());
		}
	}

}
