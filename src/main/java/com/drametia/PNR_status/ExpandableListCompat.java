/*
 * Calls setIndicatorBoundsRelative, which exists only from API level 18. TargetApi only silences
 * lint, so callers must check the platform version first.
 */
package com.drametia.PNR_status;

import android.annotation.TargetApi;
import android.widget.ExpandableListView;

public class ExpandableListCompat {
	@TargetApi(18)
	public static void setIndicatorBounds(ExpandableListView expandableListView, int left, int right) {
		expandableListView.setIndicatorBoundsRelative(left, right);
	}
}
