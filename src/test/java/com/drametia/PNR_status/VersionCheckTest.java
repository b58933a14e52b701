package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VersionCheckTest extends AppTestBase {

	@Test
	public void newerVersionBringsTheUpdateDialogWithTheStubsUrl() throws Exception {
		stub.data.getJSONObject("version").put("version_code", 2).put("url", "market://details?id=newer");
		launch_activity activity = Robolectric.buildActivity(launch_activity.class).setup().get();
		waitUntil(() -> shadowOf(activity).getLastShownDialogId() == 22);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains("market://details?id=newer"));
	}
}
