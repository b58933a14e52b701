/*
 * Applies fetch results to the PNR_status activity's list and clears its fetchState on every
 * message. A what of 201 carries a whole list that replaces the adapter; any other message
 * carrying one PNRDetails reports success or failure and refreshes the list.
 */
package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class PnrStatusHandler extends Handler
{
	final PNR_status activity;

	PnrStatusHandler(PNR_status activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message)
	{
		activity.fetchState = 0;

		if(message.what == 201)
		{
			activity.pnrs = (ArrayList) message.obj;

			activity.adapter = new ResultListAdapter(activity, activity.pnrs);
			activity.listView.setAdapter(activity.adapter);
		}
		else if(message.obj instanceof PNRDetails)
		{
			PNRDetails pnrDetails = (PNRDetails) message.obj;

			if(pnrDetails.error != null)
				activity.showMessage("Error retrieving status of PNR " + pnrDetails.pnr, false);
			else
				activity.showMessage("Retrieved status of PNR " + pnrDetails.pnr, false);
				
			activity.adapter.notifyDataSetChanged();
			// getPosition finds the entry by PNR through PNRDetails.equals, and the list scrolls
			// to six rows past it; a missing entry gives -1, so the offset lands on row 5.
			activity.listView.setSelection(activity.adapter.getPosition(pnrDetails) + 6);
		}
    }
}
