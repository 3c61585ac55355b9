package it.mobileapps.util.swiftvoicetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final int BLUE = 0xFF0000FF, RED = 0xFFFF0000;

	private MainActivity launch(String savedLang) {
		if (savedLang != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
					.putString("curLang", savedLang).commit();
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The polling thread first translates the empty start-up text; a person taps later than that.
		try {
			if (activity.cycleThread) translation(activity, "");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return activity;
	}

	/** Answers the TTS data check as the engine would, and returns the engine the app made. */
	private TextToSpeech ttsReady(MainActivity activity) {
		IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		activity.onInit(TextToSpeech.SUCCESS);
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	/** Taps a speak button and answers the recognizer with what was heard, or cancels when heard is null. */
	private Intent speak(MainActivity activity, int button, String heard) {
		activity.findViewById(button).performClick();
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		Intent result = new Intent();
		result.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard)));
		long start = System.nanoTime();
		shadowOf(activity).receiveResult(asked.intent, heard == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				heard == null ? null : result);
		assertTrue("the screen froze", System.nanoTime() - start < 2_000_000_000L);
		shadowOf(Looper.getMainLooper()).idle();
		return asked.intent;
	}

	/** Waits for the polling thread to handle what was heard, then runs the update it posted to the screen. */
	private String translation(MainActivity activity, String heard) throws InterruptedException {
		for (int i = 0; i < 30 && !activity.taskTrasl.currS.equals(heard); i++) Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		return text(activity, R.id.txtTextTr).getText().toString();
	}

	private TextView text(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	@Test
	public void launchShowsLanguagesRequestsAdAndChecksTts() {
		MainActivity activity = launch(null);
		assertEquals("English\n  \nEnglish", text(activity, R.id.btnSpeak).getText().toString());
		assertEquals("English\n \nEnglish", text(activity, R.id.btnSpeakInv).getText().toString());
		assertEquals(BLUE, text(activity, R.id.txtTextEt).getCurrentTextColor());
		assertEquals(RED, text(activity, R.id.txtTextTrEt).getCurrentTextColor());
		assertEquals("Ad", text(activity, R.id.adView).getText().toString());
		IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		assertEquals(0, check.requestCode);
	}

	@Test
	public void offlineLaunchAlertsAndOkFinishes() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = launch(null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ooops!", shadowOf(alert).getTitle().toString());
		assertEquals("Please, check your data connection!", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ttsCheckPassMakesEngineElseOpensInstaller() {
		MainActivity activity = launch("it");
		TextToSpeech tts = ttsReady(activity);
		assertEquals("it", shadowOf(tts).getCurrentLanguage().getLanguage());

		MainActivity other = launch(null);
		IntentForResult check = shadowOf(other).getNextStartedActivityForResult();
		shadowOf(other).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(other).getNextStartedActivity().getAction());
	}

	@Test
	public void languageGridChoosesSavesAndCloses() {
		MainActivity activity = launch(null);
		activity.findViewById(R.id.btnFlag).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.gridview);
		int italian = Arrays.asList(((ImageAdapter) grid.getAdapter()).categoryContent).indexOf("Italian");
		grid.performItemClick(null, italian, italian);
		assertEquals("English\n  \nItalian", text(activity, R.id.btnSpeak).getText().toString());
		assertEquals("Italian\n \nEnglish", text(activity, R.id.btnSpeakInv).getText().toString());
		assertEquals("   ITALIAN", text(activity, R.id.txtTextTrEt).getText().toString());
		assertFalse(dialog.isShowing());
		assertEquals("English\n  \nItalian", text(launch(null), R.id.btnSpeak).getText().toString());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.close).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sendSharesTheTranslation() throws Exception {
		MainActivity activity = launch("es");
		speak(activity, R.id.btnSpeak, "good morning");
		translation(activity, "good morning");
		activity.findViewById(R.id.txtSend).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("bueno mañana", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void secondClickShowsInterstitialThirdRequestsOne() throws Exception {
		MainActivity.iIntersBunnerCounter = 0;
		MainActivity activity = launch(null);
		Field field = MainActivity.class.getDeclaredField("interstitial");
		field.setAccessible(true);
		InterstitialAd interstitial = (InterstitialAd) field.get(activity);
		activity.findViewById(R.id.btnSpeak).performClick();
		assertTrue(interstitial.isLoaded());
		activity.findViewById(R.id.btnSpeak).performClick();
		assertFalse(interstitial.isLoaded());
		activity.findViewById(R.id.btnSpeak).performClick();
		assertTrue(interstitial.isLoaded());
	}

	@Test
	public void backKeyStopsThreadAndTtsAndFinishes() {
		MainActivity activity = launch(null);
		TextToSpeech tts = ttsReady(activity);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.cycleThread);
		assertTrue(shadowOf(tts).isShutdown());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void speakTranslatesDeviceLanguageToChosen() throws Exception {
		MainActivity activity = launch("es");
		TextToSpeech tts = ttsReady(activity);
		Intent asked = speak(activity, R.id.btnSpeak, "hello world");
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		assertEquals("en", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals("hello world", text(activity, R.id.txtText).getText().toString());
		assertEquals(BLUE, text(activity, R.id.txtText).getCurrentTextColor());
		assertEquals("hola mundo", translation(activity, "hello world"));
		assertEquals(RED, text(activity, R.id.txtTextTr).getCurrentTextColor());
		assertEquals("hola mundo", shadowOf(tts).getLastSpokenText());
		assertEquals("es", shadowOf(tts).getCurrentLanguage().getLanguage());
	}

	@Test
	public void speakInvTranslatesChosenToDeviceLanguageAndPlayRepeats() throws Exception {
		MainActivity activity = launch("it");
		TextToSpeech tts = ttsReady(activity);
		Intent asked = speak(activity, R.id.btnSpeakInv, "ciao mondo");
		assertEquals("it", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(RED, text(activity, R.id.txtText).getCurrentTextColor());
		assertEquals("hello world", translation(activity, "ciao mondo"));
		assertEquals(BLUE, text(activity, R.id.txtTextTr).getCurrentTextColor());
		assertEquals("hello world", shadowOf(tts).getLastSpokenText());
		assertEquals(Locale.getDefault(), shadowOf(tts).getCurrentLanguage());

		shadowOf(tts).clearLastSpokenText();
		activity.findViewById(R.id.txtPlay).performClick();
		assertEquals("hello world", shadowOf(tts).getLastSpokenText());
		assertEquals(Locale.getDefault(), shadowOf(tts).getCurrentLanguage());
	}

	@Test
	public void failuresShowTheirMessages() throws Exception {
		MainActivity activity = launch("es");
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "" + closed);
		System.setProperty("https.proxyPort", "" + closed);
		try {
			speak(activity, R.id.btnSpeak, "hello");
			assertEquals("Sorry, the service is temporarily unavailable. please try again later!",
					translation(activity, "hello"));
		} finally {
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyPort", port);
		}
		assertEquals("Opps! Please check your internet connection", ShadowToast.getTextOfLatestToast());

		speak(activity, R.id.btnSpeak, null);
		assertEquals("", text(activity, R.id.txtText).getText().toString());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.btnSpeak).performClick();
		assertEquals("Opps! Your device doesn't support Speech to Text", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speechDuringASlowTranslationIsTranslatedAfterIt() throws Exception {
		MainActivity activity = launch("es");
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket slow = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + slow.getLocalPort());
			speak(activity, R.id.btnSpeak, "good morning");
			Socket call = slow.accept();
			speak(activity, R.id.btnSpeak, "hello world");
			System.setProperty("http.proxyPort", port);
			slow.close();
			call.close();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("hola mundo", translation(activity, "hello world"));
	}
}
