/*
 * Lists the PNRs of e-tickets saved in the app's ERS files directory and opens the ticket screen
 * for the one tapped. onCreate empties the shared savedTickets list, has the file filter fill it
 * while the directory is listed, and binds an adapter straight to that list. onItemClick remembers
 * the chosen PNR and its file so that onResume can drop the entry on return if the file is gone.
 */
package com.drametia.PNR_status;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ERS_list extends ListActivity implements AdapterView.OnItemClickListener{

	/**
	 * Static and shared with the file filter; the adapter shows this very list, so every change
	 * must be followed by notifyDataSetChanged.
	 */
	static final ArrayList<String> savedTickets = new ArrayList<String>(0);
	private String selectedPnr;
	private File selectedFile;
	private ArrayAdapter adapter;

	private Object tracker;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		ListView listView = getListView();
		
		// The list outlives each activity instance, so without clearing it each new creation would
		// append the same PNRs again.
		savedTickets.clear();
		// the filter fills savedTickets while scanning the directory
		new File(getFilesDir() + "/ERS", "").listFiles(ticketFilter);
		adapter = new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, savedTickets);
		setListAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);
		
		TextView empty = new TextView(this);
		empty.setText("No e-tickets have been saved. You can save an e-ticket by going to PNR status from your IRCTC account, tap and hold any PNR already retrieved and then tap on Get e-ticket/ERS.");
		// setEmptyView only toggles visibility, so the text view must also be added to the list's
		// parent to be drawn.
		listView.setEmptyView(empty);
		((ViewGroup) listView.getParent()).addView(empty);
		PnrHelper.appContext = getApplicationContext();
		tracker = PnrHelper.trackEvent(tracker, 1, this, null);
	}
	
	private static final FilenameFilter ticketFilter = new ErsFileFilter();
	
	public void onItemClick(AdapterView viewContainer, View view, int position, long id){
		selectedPnr = ((TextView) view).getText().toString();
		// Entries must be all digits; a non-numeric name would make parseLong throw here.
		long pnr = Long.parseLong(selectedPnr);
		selectedFile = PnrHelper.getErsFile(this, new PNRDetails(pnr), false);
		Intent i = new Intent();
		i.setClass(this, IRCTC_ticket.class);
		i.putExtra("pnr", pnr);
		startActivity(i);
		PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.IRCTC_ticket);
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Runs only after a tap; e.g. if the ticket screen deleted the file, that PNR leaves the
		// list on return.
		if(selectedPnr != null)
			if(selectedFile == null || !selectedFile.exists()){
				savedTickets.remove(selectedPnr);
				adapter.notifyDataSetChanged();
			}
		PnrHelper.trackEvent(tracker, 3, this, null);
	}

	@Override
	public void onPause(){
		super.onPause();
		PnrHelper.trackEvent(tracker, 2, this, null);
	}
	
}
