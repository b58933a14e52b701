/*
 * Supplies ListView rows for TrainInfo entries and picks each row's view from the train's query
 * type. It also lets callers insert entries and find where a train's schedule or running-status
 * entry sits in the shared backing list.
 */
package com.drametia.PNR_status;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class TrainAdapter extends ArrayAdapter {

	private Context context;
	private ArrayList trains;

	TrainAdapter(Context context, ArrayList trains) {
		super(context, android.R.layout.simple_list_item_1, trains);
		this.context = context;
		this.trains = trains;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		TrainInfo train = (TrainInfo) trains.get(position);
		View view = null;

		// A train with no query type yet is shown as a loading placeholder.
		if (train.queryType == null) {
			view = train.createLoadingView(context);
		} else {
			switch (train.queryType) {
			case TRAIN_SCHEDULE:
			case TRAIN_RUNNING_STATUS:
				view = train.getDisplayView(context);
				break;
			case CANCELLED_TRAINS:
				view = PnrHelper.buildTrainSummaryView(context, train);
				break;
			}
		}

		return view;
	}

	/**
	 * Adds to the backing list directly, so the ListView shows it only after notifyDataSetChanged.
	 */
	void insert(int position, TrainInfo trainInfo) {
		trains.add(position, trainInfo);
	}

	/**
	 * Linear search for the first entry with the same number and schedule date and the
	 * TRAIN_RUNNING_STATUS type, giving -1 when none matches. Every entry scanned must have a
	 * non-null number and scheduleDate.
	 */
	int indexOfRunningStatus(TrainInfo train) {
		for (int i = 0; i < trains.size(); ++i) {
			TrainInfo ti = (TrainInfo) trains.get(i);
			if (ti.number.equals(train.number) && ti.scheduleDate.equals(train.scheduleDate) && ti.queryType == TrainQueryType.TRAIN_RUNNING_STATUS) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Matches the same way as indexOfRunningStatus, but for TRAIN_SCHEDULE entries.
	 */
	int indexOfSchedule(TrainInfo train) {
		for (int i = 0; i < trains.size(); ++i) {
			TrainInfo ti = (TrainInfo) trains.get(i);
			if (ti.number.equals(train.number) && ti.scheduleDate.equals(train.scheduleDate) && ti.queryType == TrainQueryType.TRAIN_SCHEDULE) {
				return i;
			}
		}
		return -1;
	}

}
