package com.drametia.PNR_status;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for every test: a stub server on a free loopback port with the data file,
 * the "server" setting pointed at it, stationsdb copied as the launcher does, and a way to wait
 * for a worker thread's reply.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer stub;
	protected Application app;

	@Before
	public void startStub() throws Exception {
		// Port 0 lets the stub take any free port, and origin() reports the one it took.
		stub = StubServer.start(0, new File("stubs/server/data.json"));
		app = RuntimeEnvironment.getApplication();
		// commit writes at once, so the setting is in place before an activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", stub.origin()).commit();
		// The launcher's part at the app's start: the stations database in place.
		PnrHelper.ensureStationsDb(app);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Runs the main looper until the condition holds, as the replies of worker threads arrive. */
	protected static void waitUntil(BooleanSupplier condition) {
		// Tests fail after 20 seconds without the condition.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the messages queued on the main looper, such as replies posted by worker
			// threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Every text the view tree shows, in order. */
	protected static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		collect(view, result);
		return result;
	}

	protected static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The shown view whose text is the given one, null when there is none. */
	protected static View find(View view, String text) {
		// Unlike texts, hidden views match too, and the first match in depth-first order is
		// returned.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void collect(View view, List<String> result) {
		// Buttons are TextViews too, so their labels are listed. Only the view's own visibility is
		// checked, not its parents'.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			result.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), result);
	}
}
