package com.miretra.mea2.activities;

import com.miretra.mea2.TestProcess;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miretra.mea2.AppState;
import com.miretra.standin.StandInServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Page and delegate screens against the stand-in server of stubs/server (mea.server). */
abstract class StandInScreenTest {
	StandInServer server;

	@Before
	public void startServer() throws Exception {
		TestProcess.reset();
		server = StandInServer.start(0, new File("stubs/server/data"));
		System.setProperty("mea.server", "http://127.0.0.1:" + server.port());
		useApp(1747);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("mea.server");
	}

	/** The app chosen on the splash screen. */
	static void useApp(long appId) {
		new AppState(RuntimeEnvironment.getApplication()).setAppId(appId);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** The screen last asked for (Robolectric hands the newest first), or null. */
	static Intent lastStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Idles the main looper until it stays empty a while (network replies come from other threads). */
	static void settle() throws InterruptedException {
		for (int quiet = 0; quiet < 6;) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet++;
				Thread.sleep(50);
			} else {
				quiet = 0;
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/** Settles until the condition holds, for at most ten seconds. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			settle();
		}
	}

	/** The shown view whose text is this, or null. */
	static View findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void click(View root, String text) throws Exception {
		View view = findText(root, text);
		if (view == null)
			throw new AssertionError("Nothing shows " + text);
		view.performClick();
		settle();
	}
}
