/*
 * Checks the version check launch_activity runs at start against the stub's "version" object,
 * which each test edits first. The check counts as done once the "disabled_flags" preference
 * exists. A higher version_code brings dialog 22 showing the stub's url. A bit set in "disabled"
 * makes PnrHelper.checkAppFlag return true for that bit and show dialog 151.
 */
package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VersionCheckTest extends AppTestBase {

	private launch_activity launchAndWaitForTheCheck() {
		launch_activity activity = Robolectric.buildActivity(launch_activity.class).setup().get();
		// The preference is written when the check's reply is stored, so its presence marks the
		// end of the check.
		waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("disabled_flags"));
		return activity;
	}

	@Test
	public void newerVersionBringsTheUpdateDialogWithTheStubsUrl() throws Exception {
		// version_code 2 is taken as newer than the app's own version.
		stub.data.getJSONObject("version").put("version_code", 2).put("url", "market://details?id=newer");
		launch_activity activity = launchAndWaitForTheCheck();
		waitUntil(() -> shadowOf(activity).getLastShownDialogId() == 22);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains("market://details?id=newer"));
	}

	@Test
	public void sameVersionBringsNoDialogAndADisabledBitStopsItsTask() throws Exception {
		stub.data.getJSONObject("version").put("disabled", 512);
		launch_activity activity = launchAndWaitForTheCheck();
		// Sleeping and then idling the main looper lets any dialog the check would post appear
		// before its absence is asserted.
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(Integer.valueOf(22).equals(shadowOf(activity).getLastShownDialogId()));

		// Bit 512 is set in "disabled", so the check returns true and shows dialog 151; bit 1 is
		// not set, so it returns false.
		assertTrue(PnrHelper.checkAppFlag(activity, 512));
		assertEquals(151, (int) shadowOf(activity).getLastShownDialogId());
		assertFalse(PnrHelper.checkAppFlag(activity, 1));
	}
}
