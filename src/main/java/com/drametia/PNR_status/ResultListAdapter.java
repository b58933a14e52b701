package com.drametia.PNR_status;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class ResultListAdapter extends ArrayAdapter {
	public ResultListAdapter(Context context, ArrayList results) {
		super(context,android.R.layout.simple_list_item_1, results);
		this.results=results;
		this.context=context;
	}
	ArrayList results;
	Context context;
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		// Every item must be a PNRDetails; convertView is ignored, so a new view is built for each
		// row.
		return ((PNRDetails) results.get(position)).getView(context);
	}
}
