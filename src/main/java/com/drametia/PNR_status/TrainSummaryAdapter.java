/*
 * Renders each TrainInfo as a two-line vertical layout. The train's number and name go on top, and
 * the station names of its first two halts go below.
 */
package com.drametia.PNR_status;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class TrainSummaryAdapter extends ArrayAdapter {

	private Context context;
	private ArrayList trains;

	TrainSummaryAdapter(Context context, ArrayList trains) {
		super(context, android.R.layout.simple_list_item_1, trains);
		this.context = context;
		this.trains = trains;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// The recycled row is ignored, so every call builds and returns a new layout.
		TrainInfo train = (TrainInfo) trains.get(position);

		LinearLayout layout = new LinearLayout(context);
		TextView trainName = new TextView(context);
		TextView fromTo = new TextView(context);

		layout.setOrientation(LinearLayout.VERTICAL);

		trainName.setText(train.number + " " + train.name);

		// If halts or a halt's code is null, or fewer than two halts exist, the exception is
		// swallowed and the second line stays empty.
		try {
			fromTo.setText(train.halts.get(0).code.name + " \u2013 " + train.halts.get(1).code.name);
		} catch (NullPointerException e) {
		} catch (IndexOutOfBoundsException e) {
		}

		trainName.setTextSize(19.0f);
		fromTo.setTextSize(18.0f);
		trainName.setPadding(10, 2, 0, 0);
		fromTo.setPadding(10, 0, 0, 2);
		// Only the name line is set to white; the route line keeps the default text color.
		trainName.setTextColor(ColorStateList.valueOf(Color.WHITE));
		layout.addView(trainName);
		layout.addView(fromTo);

		return layout;
	}

}
