/*
 * Backs an expandable list in which each group is a TrainList board, matched by its fromInputCode,
 * and each child is one TrainInfo service on that board. A group view always shows the board's
 * heading, then either a progress bar while it is being updated, error rows when it failed, or the
 * request time plus a four-column header when expanded; the first two states report zero children,
 * so no service rows appear under them. The expanded header row is kept in headerRow, and the
 * first child view copies its four cell widths into the static columnWidths so every service row
 * lines up with it. Each mutator calls notifyDataSetChanged so the list redraws.
 */
package com.drametia.PNR_status;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

class PnrGroupAdapter extends BaseExpandableListAdapter {
	/**
	 * Group positions are indices into this list, so its order is the display order.
	 */
	ArrayList groups;
	Context context;
	/**
	 * Replaced every time an expanded board with trains draws its header, but only read while
	 * columnWidths is still null.
	 */
	TableRow headerRow;
	/**
	 * Static, so it is shared by every adapter instance; it is filled once and never reset here,
	 * so the widths measured at that first moment stay for all later rows.
	 */
	static int[] columnWidths;
	final static DateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public PnrGroupAdapter(Context context, ArrayList groups) {
		this.context = context;
		this.groups = groups;
	}

	/**
	 * Later groups shift up by one, so their positions change too.
	 */
	void insertGroup(int index, TrainList trains) {
		groups.add(index, trains);
		notifyDataSetChanged();
	}

	TrainList getBoard(int index) {
		return (TrainList) groups.get(index);
	}

	/**
	 * Only the first board with a matching code is removed, and the break is needed because
	 * removing during the for-each would make the iterator fail on its next step. With no match
	 * the list is unchanged but the view is still notified.
	 */
	void removeGroup(String code) {
		for (TrainList group : (ArrayList<TrainList>) groups) {
			if (group.fromInputCode.equals(code)) {
				groups.remove(group);
				break;
			}
		}
		notifyDataSetChanged();
	}

	void clearGroups() {
		groups.clear();
		notifyDataSetChanged();
	}

	/**
	 * Matches on fromInputCode rather than on the object itself, so a freshly built board for the
	 * same station finds the old one's position; returns -1 when none matches.
	 */
	int indexOfGroup(TrainList requestedGroup) {
		for (int i = 0; i < groups.size(); i++) {
			TrainList group = (TrainList) groups.get(i);
			if (group.fromInputCode.equals(requestedGroup.fromInputCode))
				return groups.indexOf(group);
		}
		return -1;
	}

	// ===== Group ops =====

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		TrainList group = (TrainList) groups.get(groupPosition);
		// Zero children while updating or after an error, so only the status rows built in
		// getGroupView are visible.
		if (group.error != null || group.beingUpdated)
			return 0;
		return group.trains.size();
	}

	/**
	 * No data objects are returned here; each view carries its TrainList or TrainInfo on its tag
	 * instead.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	/**
	 * Ids are plain positions, which shift on insert and remove, hence hasStableIds returns false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TrainList group = (TrainList) groups.get(groupPosition);
		// convertView is ignored and a new table is built on every call.
		TableLayout table = new TableLayout(context);
		table.setTag(group);
		table.setStretchAllColumns(true);
		// With no name and code "ABC" the heading is "(ABC)"; with name "Central" it is "Central
		// (ABC)".
		String heading = group.fromInputName == null ? ("("
				+ group.fromInputCode + ")") : (group.fromInputName + " ("
				+ group.fromInputCode + ")");
		PnrHelper.addHeaderRow(context, table, heading);
		if (group.beingUpdated) {
			if (group.timeOfUserRequest != null)
				PnrHelper.addTextRow(context, table, "as at: "
						+ DateFormat.getDateTimeInstance().format(
								group.timeOfUserRequest));
			PnrHelper.addHeaderRow(context, table, "Retrieving status");
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ProgressBar progress = (ProgressBar) inflater.inflate(
					R.layout.progress_bar, table, false);
			progress.setIndeterminate(true);
			table.addView(progress);
		} else if (group.error != null) {
			PnrHelper.addKeyValueRow(context, table, "Error",
					RequestThread.friendlyErrorMessage(group.error), 1);
			if (group.errorDetails != null) {
				PnrHelper.addKeyValueRow(context, table, "Error details",
						group.errorDetails, 1);
			}
		} else {
			if (group.timeOfUserRequest != null)
				PnrHelper.addTextRow(context, table, "as at: "
						+ DateFormat.getDateTimeInstance().format(
								group.timeOfUserRequest));
			// The column header appears only when expanded with trains, and that is the only place
			// headerRow is set.
			if (isExpanded) {
				if (group.trains.isEmpty())
					PnrHelper.addTextRow(context, table,
							"No trains in the next 8 hours");
				else
					headerRow = PnrHelper.addFourColumnRow(context,
							table, "Sch. arr.", "Sch. dep.", "ETA       ",
							"Late by");
			}
		}
		return table;
	}

	// ===== Train ops =====

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TrainList group = (TrainList) groups.get(groupPosition);
		TrainInfo train = (TrainInfo) (group.trains.get(childPosition));
		View view = null;

		// An excluded service still occupies its child slot as an empty View, so child counts and
		// positions stay the same as the trains list.
		if (arr_dep.excludeLocalCheckBox.isChecked()
				&& (train.number.startsWith("3")
						|| train.number.startsWith("4")
						|| train.number.startsWith("6")
						|| train.number.startsWith("7") || train.number
						.startsWith("9"))) {
			// skip locals
			view = new View(context);
		} else {
			TableLayout table = new TableLayout(context);
			// Depends on getGroupView having already built an expanded header row with four cells.
			if (columnWidths == null) {
				// column widths are taken from the header row of the group view
				columnWidths = new int[4];
				columnWidths[0] = headerRow.getChildAt(0).getWidth();
				columnWidths[1] = headerRow.getChildAt(1).getWidth();
				columnWidths[2] = headerRow.getChildAt(2).getWidth();
				columnWidths[3] = headerRow.getChildAt(3).getWidth();
			}
			table.setTag(train);
			// Expanded services show halt 1 with ETA and delay; collapsed ones show halt 0 with
			// scheduled times only.
			if (train.isExpanded) {
				buildDetailedRow(train, table);
			} else {
				buildSimpleRow(train, table);
			}
			view = table;
		}
		return view;
	}

	/**
	 * A parsed time prints as HH:mm; otherwise the raw text is cut to its first five characters,
	 * so a text starting "10:15" becomes "10:15" plus two spaces, while "Source" stays whole.
	 */
	private TableLayout buildSimpleRow(TrainInfo train, final TableLayout table) {
		PnrHelper.addHeaderRow(context, table, train.number + " "
				+ train.extendedName);
		TrainHalt stop = train.halts.get(0);
		if (stop == null) {
			PnrHelper.addHeaderRow(context, table, "Error");
		} else {
			String sch_arr, sch_dep;
			if (stop.arrivalTime != null) {
				sch_arr = timeFormat.format(stop.arrivalTime);
			} else {
				sch_arr = stop.arrival; // Source
				if (!sch_arr.equals("Source")) {
					sch_arr = sch_arr.substring(0, 5) + "  ";
				}
			}
			if (stop.departureTime != null) {
				sch_dep = timeFormat.format(stop.departureTime);
				// A parsed departure of exactly midnight is shown as the terminus, like the
				// literal "Destination".
				if (sch_dep.equals("00:00"))
					sch_dep = "Dest.";
			} else {
				sch_dep = stop.departure;
				if (!sch_dep.equals("Destination")) {
					sch_dep = sch_dep.substring(0, 5);
				} else {
					sch_dep = "Dest.";
				}
			}
			// The collapsed form leaves the ETA and late-by columns blank.
			String est_arr = "", delayedBy = "";
			PnrHelper.addWidthsRow(context, table, sch_arr, sch_dep, est_arr,
					delayedBy, columnWidths);
		}
		return table;
	}

	/**
	 * Uses halt 1 when the train has at least two halts, the same halt TrainServiceComparator
	 * sorts by, and fills ETA and late-by from it.
	 */
	private TableLayout buildDetailedRow(TrainInfo train, TableLayout table) {
		PnrHelper.addHeaderRow(context, table, train.number + " "
				+ train.name);
		TrainHalt stop;
		// use the second halt when there is one
		if (train.halts.size() > 1)
			stop = train.halts.get(1);
		else
			stop = train.halts.get(0);

		if (stop == null) {
			PnrHelper.addHeaderRow(context, table, "Error");
		} else {
			String sch_arr, sch_dep;
			if (stop.arrivalTime != null) {
				sch_arr = timeFormat.format(stop.arrivalTime);
			} else {
				sch_arr = stop.arrival; // Source
				if (!sch_arr.equals("Source")) {
					sch_arr = sch_arr.substring(0, 5) + "  ";
				}
			}
			if (stop.departureTime != null) {
				sch_dep = timeFormat.format(stop.departureTime);
				if (sch_dep.equals("00:00"))
					sch_dep = "Dest.";
			} else {
				sch_dep = stop.departure;
				if (!sch_dep.equals("Destination")) {
					sch_dep = sch_dep.substring(0, 5);
				} else {
					sch_dep = "Dest.";
				}
			}
			String est_arr = stop.estimatedArrival;
			// A null estimate is passed on unchanged, leaving the ETA cell empty.
			if (est_arr != null) {
				if (!est_arr.equals("Source")) {
					est_arr = est_arr.substring(0, 5) + "  ";
				}
			}
			String delayedBy = stop.arrivalLateBy;

			PnrHelper.addWidthsRow(context, table, sch_arr, sch_dep, est_arr,
					delayedBy, columnWidths);
		}
		return table;
	}

}
