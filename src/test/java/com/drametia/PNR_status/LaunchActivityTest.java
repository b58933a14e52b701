/*
 * Checks the launch screen: clicking each button by its text must start the matching activity, and
 * the map button must not be shown. The dialog with id 21 must appear on the first start and not
 * on the next one.
 */
package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchActivityTest extends AppTestBase {

	@Test
	public void eachButtonStartsItsScreenAndTheMapButtonStaysHidden() {
		launch_activity activity = Robolectric.buildActivity(launch_activity.class).setup().get();
		// LinkedHashMap keeps the buttons in the listed order, and each label also serves as the
		// failure message.
		Map<String, Class<?>> screens = new LinkedHashMap<String, Class<?>>();
		screens.put("PNR status", PNR_status.class);
		screens.put("PNR status from your IRCTC account", PNR_IRCTC.class);
		screens.put("Trains between stations", trains_between_stations.class);
		screens.put("Train schedule and running status", train_schedule.class);
		screens.put("Arrivals and departures", arr_dep.class);
		screens.put("Seat availablity", train_availability.class);
		screens.put("Fare enquiry", fare_enquiry.class);
		screens.put("Cancelled trains", cancelled_trains.class);
		screens.put("View saved e-tickets", ERS_list.class);
		View root = activity.getWindow().getDecorView();
		for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
			find(root, screen.getKey()).performClick();
			assertEquals(screen.getKey(), screen.getValue().getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// find gives null when no view shows that text.
		assertEquals(null, find(root, "Train status map"));
	}

	@Test
	public void whatsNewShowsOnceForAVersionCode() {
		ActivityController<launch_activity> first = Robolectric.buildActivity(launch_activity.class).setup();
		assertEquals(21, (int) shadowOf(first.get()).getLastShownDialogId());
		first.destroy();
		launch_activity second = Robolectric.buildActivity(launch_activity.class).setup().get();
		// Comparing from Integer.valueOf(21) also passes when no dialog was shown and the id is
		// null.
		assertFalse(Integer.valueOf(21).equals(shadowOf(second).getLastShownDialogId()));
	}
}
