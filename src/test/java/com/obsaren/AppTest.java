package com.obsaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsaren.stub.MarketServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app on Robolectric as an install would: the manifest's permissions granted, screens
 * opened from the intents the app itself starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	/** The app's backend replacement on the port that R.string.kadeal names. */
	protected MarketServer server;

	@Before
	public void install() throws Exception {
		server = MarketServer.start(8089);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS", "android.permission.CAMERA",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.WAKE_LOCK");
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("belugases", 0);
	}

	/** Lets background tasks and the main looper run until the condition holds (10 s at most). */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Opens the screen that the app started last, checking that it is the expected one. */
	protected <T extends Activity> T opened(Class<T> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (intent != null && !isFor(intent, screen)) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(screen.getName(), intent == null ? null : screen.getName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static boolean isFor(Intent intent, Class<?> screen) {
		return intent.getComponent() != null ? intent.getComponent().getClassName().equals(screen.getName())
				: screen.getName().equals(intent.getAction());
	}

	protected AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The texts the latest dialog shows: title, message, list and buttons. */
	protected String dialogText() {
		return texts(dialog().getWindow().getDecorView());
	}

	/** All texts shown under the view, joined by newlines. */
	protected static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView && view.isShown()) {
			all.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}
}
