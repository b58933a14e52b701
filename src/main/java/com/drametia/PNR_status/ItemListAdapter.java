/*
 * Adapts a mix of IrctcAccount and PNRDetails objects for an Android list view: getView renders a
 * PNRDetails through its own getView, and anything else as an account view built by PnrHelper.
 * displayList is the same list handed to ArrayAdapter, so notifyDataSetChanged rebuilds it in
 * place before the base class refreshes.
 */
package com.drametia.PNR_status;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class ItemListAdapter extends ArrayAdapter {
	public ItemListAdapter(Context context, ArrayList extraItems, ArrayList sourceItems, ArrayList displayItems) {
		super(context,android.R.layout.simple_list_item_1, displayItems);
		this.displayList=displayItems;
		this.extraItems=extraItems;
		this.sourceItems=sourceItems;
		this.context=context;
	}
	ArrayList displayList;
	ArrayList extraItems;
	ArrayList sourceItems;
	Context context;
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		Object item = displayList.get(position);
		// Any item that is not a PNRDetails is cast to IrctcAccount, so any other type here throws
		// ClassCastException.
		if (item instanceof PNRDetails) {
			return ((PNRDetails) displayList.get(position)).getView(context);
		}
		else {
			return PnrHelper.buildIrctcAccountView(context,(IrctcAccount) displayList.get(position));
		}

	}
	/**
	 * The rebuild puts first the sourceItems whose error is set and then every extra item. Each
	 * sourceItems entry is cast to IrctcAccount, so that list may hold only accounts.
	 */
	@Override public void notifyDataSetChanged() {
		this.displayList.clear();
		for (Object item : sourceItems) {
			if (((IrctcAccount) item).error != null) {
				displayList.add(item);
			}
		}
		displayList.addAll(extraItems);
		super.notifyDataSetChanged();
	}
}
