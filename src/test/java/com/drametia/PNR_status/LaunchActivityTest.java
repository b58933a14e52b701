package com.drametia.PNR_status;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchActivityTest extends AppTestBase {

	@Test
	public void launcherShowsItsButtons() {
		launch_activity activity = Robolectric.buildActivity(launch_activity.class).setup().get();
		List<String> shown = texts(activity);
		assertTrue(shown.toString(), shown.contains("PNR status"));
		assertTrue(shown.toString(), shown.contains("Cancelled trains"));
	}
}
