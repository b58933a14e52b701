/*
 * Shows one list screen where the user enters IRCTC credentials, fetches the PNRs tied to that
 * account and follows each PNR's status, with long-press shortcuts to train lookups. Work runs on
 * background RequestThread instances that report back through handler, and handleMessage applies
 * each reply on the UI thread. Code 202 replaces the static account list, 201 supplies the PNR
 * list and builds the adapter, and an account reply fans out into one PNR request per ticket. The
 * form widgets are header views above the adapter's rows, so a row's list position is its adapter
 * position plus nine. requestPending and the two PNR counters are the state shared between the
 * click handlers and the reply path.
 */
package com.drametia.PNR_status;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class PNR_IRCTC extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    /**
     * Last header row; request progress and errors are written here, and handleMessage blanks it
     * on every reply.
     */
    TextView statusText;
    private EditText usernameInput;
    private EditText passwordInput;
    private View adView;
    private Button statusButton;
    private Button saveButton;
    private ItemListAdapter adapter;
    private ListView listView;

    CheckBox detailedInfoBox;
    /**
     * 1 while an account request started by requestStatus is in flight, 0 otherwise; it is set
     * just before that thread starts and cleared only by a reply with code 2.
     */
    private int requestPending = 0;
    /**
     * Static so the ticket screen can reach the record: onContextItemSelected sets it just before
     * starting IRCTC_ticket, whose intent carries only the PNR number.
     */
    static PNRDetails ticketRecord;

    /**
     * Tag of the row last long-pressed, captured in onCreateContextMenu and read back in
     * onContextItemSelected, since the item callback is not given the row.
     */
    private Object selectedItem;
    /**
     * Static, so it outlives a rerun of onCreate; a 202 reply replaces it wholesale and
     * requestStatus appends to it.
     */
    static ArrayList accounts = new ArrayList();
    /**
     * Null until the first 201 reply arrives; handlePnrResult inserts new records at its front.
     */
    private ArrayList pnrList;

    /**
     * Batch counters for the per-PNR fetches an account reply starts: the total goes into the
     * summary toast, and the pending count falls by one per PNR reply. Example: an account with 3
     * PNRs sets both to 3; the third reply takes pending to 0, shows "Retrieved status of 3 PNRs"
     * and resets the total to 0.
     */
    private int totalPnrCount;
    private int pendingPnrCount;

    /**
     * Handle returned by the first trackEvent call in onCreate and passed to every later one.
     */
    private Object tracker;

    /**
     * Worker threads are given this handler, and its messages reach handleMessage through
     * onHandlerMessage.
     */
    final Handler handler = new IrctcResultHandler(this);

    /**
     * Builds the nine fixed rows above the PNR list, so listView must already exist when this
     * runs. The two fields are prefilled from the username1 and password1 preferences that
     * saveCredentials writes. Each row is added as a non-selectable header before any adapter is
     * set, since the adapter is attached only when the 201 reply arrives.
     */
    private void initViews() {
        TextView usernameLabel = new TextView(this);
        TextView passwordLabel = new TextView(this);
        usernameInput = new EditText(this);
        passwordInput = new EditText(this);
        statusButton = new Button(this);
        saveButton = new Button(this);
        detailedInfoBox = new CheckBox(this);
        TextView infoLabel = new TextView(this);
        statusText = new TextView(this);

        usernameLabel.setText("IRCTC username");
        usernameInput.setId(102);
        usernameInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        usernameInput.setText(PnrHelper.getPrefString(this, "username1", ""));
        passwordLabel.setText("Password");
        passwordInput.setId(103);
        passwordInput
                .setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing the keyboard's done action here runs onEditorAction, which starts the same
        // request as the status button.
        passwordInput.setOnEditorActionListener(this);
        passwordInput.setText(PnrHelper.getPrefString(this, "password1", ""));
        statusButton.setText("Get status of tickets");
        statusButton.setOnClickListener(this);

        saveButton.setText("Save username and password");
        saveButton.setOnClickListener(this);

        detailedInfoBox.setText("Detailed info");
        detailedInfoBox.setId(104);
        detailedInfoBox.setOnCheckedChangeListener(this);
        detailedInfoBox.setTextColor(0xffbebebe);

        infoLabel
                .setText("Please note that in case the chart isn't prepared, the current status might upgrade/downgrade at a later stage. Arrival and departure timings are liable to change. If \"station not found\" is shown for a timing, the train might have been diverted. This service will be unavailable from 23:30 to 00:30. Tap and hold a PNR for more options such as save e-ticket. Please do not rely solely on the e-ticket display function.");
        infoLabel.setTextSize(15f);
        statusText.setTextSize(19f);

        // These nine headers, in this order, are why row positions are offset by 9 in the refresh
        // and result code.
        listView.addHeaderView(usernameLabel, null, false);
        listView.addHeaderView(usernameInput, null, false);
        listView.addHeaderView(passwordLabel, null, false);
        listView.addHeaderView(passwordInput, null, false);
        listView.addHeaderView(statusButton, null, false);
        listView.addHeaderView(saveButton, null, false);
        listView.addHeaderView(detailedInfoBox, null, false);
        listView.addHeaderView(infoLabel, null, false);
        listView.addHeaderView(statusText, null, false);
    }

    /**
     * Can run again from the two delete menu items; each run builds a new list, header views,
     * banner and load thread and replaces the content view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before initViews because the header rows are attached to it there.
        listView = new ListView(this);
        listView.setId(100);
        initViews();

        listView.setDividerHeight(2);
        listView.setHeaderDividersEnabled(false);
        listView.setTextFilterEnabled(false);
        listView.setFastScrollEnabled(true);
        registerForContextMenu(listView);
        // When a banner exists, a RelativeLayout pins it to the bottom and places the list above
        // it; the banner needs id 101 so the ABOVE rule can refer to it. With no banner the list
        // alone is the content view.
        adView = PnrHelper.createInMobiBanner(this);
        if (adView != null) {
            adView.setId(101);
            RelativeLayout layout = new RelativeLayout(this);
            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(adView, adParams);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            layoutParams.addRule(RelativeLayout.ABOVE, adView.getId());
            layout.addView(listView, layoutParams);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            setContentView(layout);
        } else {
            setContentView(listView);
        }

        // The disclaimer dialog opens on every creation until the accepted_disclaimer preference
        // is true.
        if (!PnrHelper.getPrefBool(this, "accepted_disclaimer", false)) {
            showDialog(3);
        }
        // These shared helper fields are assigned before the load thread below is started.
        PnrHelper.assetManager = getAssets();
        PnrHelper.appContext = getApplicationContext();
        PnrHelper.loadAd(adView);

        // Starts the initial load; until a 201 reply arrives there is no adapter and pnrList is
        // null.
        new Thread(new RequestThread(handler, -2147483647, this,
                Boolean.TRUE)).start();

        // Keeps the returned tracker; later calls pass it in but do not store their result.
        tracker = PnrHelper.trackEvent(tracker, 1, this, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        PnrHelper.trackEvent(tracker, 3, this, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        PnrHelper.trackEvent(tracker, 2, this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released here with the activity; the delete menu items release it themselves before
        // rerunning onCreate, which builds a new one.
        PnrHelper.destroyAd(adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 2, 0, "FAQ").setIcon(
                android.R.drawable.ic_menu_help);
        menu.add(0, 1, 0, "About").setIcon(
                android.R.drawable.ic_menu_info_details);
        menu.add(0, 3, 0, "Disclaimer").setIcon(
                android.R.drawable.ic_menu_info_details);
        menu.add(0, 4, 0, "Clear saved password").setIcon(
                android.R.drawable.ic_menu_delete);
        // The ad-free purchase entry is offered only when the package name does not contain "pro".
        if (!getPackageName().contains("pro")) {
            menu.add(0, 5, 0, "Buy ad-free version").setIcon(
                    android.R.drawable.ic_menu_info_details);
        }
        menu.add(0, 6, 0, "Delete all PNRs").setIcon(
                android.R.drawable.ic_menu_delete);
        menu.add(0, 7, 0, "Delete PNRs with errors")
                .setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, 8, 0, "List all e-tickets").setIcon(
                android.R.drawable.ic_menu_view);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch sets handled; ids not listed here fall through to the Activity's default
        // handling.
        boolean handled = false;
        if (item.getItemId() == 2) {
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.MENU_CLICK, ActionLabel.FAQ);
            showDialog(2);
            handled = true;
        } else if (item.getItemId() == 1) {
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.MENU_CLICK, ActionLabel.About);
            showDialog(1);
            handled = true;
        } else if (item.getItemId() == 3) {
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.MENU_CLICK, ActionLabel.Disclaimer);
            showDialog(3);
            handled = true;
        } else if (item.getItemId() == 4) {
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.MENU_CLICK, ActionLabel.Clear_password);
            // Clears only the stored preferences; the text still in the two fields stays until the
            // views are rebuilt.
            PnrHelper.setPrefString(this, "username1", "");
            PnrHelper.setPrefString(this, "password1", "");
            Toast.makeText(this, "Username and password cleared.", Toast.LENGTH_SHORT).show();
            handled = true;
        } else if (item.getItemId() == 5) {
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.MENU_CLICK, ActionLabel.Buy);
            PnrHelper.openProVersionMarket(this);
            handled = true;
        } else if (item.getItemId() == 6) {
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.MENU_CLICK, ActionLabel.Delete_all_PNRs);
            // Deletes the stored PNRs; the rebuild below then starts a fresh load thread for the
            // list.
            PnrHelper.deletePnrs(this, true, false);
            Editable username = usernameInput.getText();
            Editable password = passwordInput.getText();
            CharSequence status = statusText.getText();
            // Rebuilds the whole view tree and adapter by running onCreate again. The views are
            // recreated with text from preferences, so the typed username, password and status
            // text are captured first and restored afterwards. This also starts another load
            // thread and another tracking event, and builds a new banner, so the old one is
            // released first.
            PnrHelper.destroyAd(adView);
            onCreate(null);
            usernameInput.setText(username);
            passwordInput.setText(password);
            statusText.setText(status);
            handled = true;
        } else if (item.getItemId() == 7) {
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.MENU_CLICK, ActionLabel.Delete_errord_PNRs);
            // Differs from the delete-all branch only in the last argument passed to deletePnrs;
            // the rebuild that follows is the same.
            PnrHelper.deletePnrs(this, true, true);
            Editable username = usernameInput.getText();
            Editable password = passwordInput.getText();
            CharSequence status = statusText.getText();
            PnrHelper.destroyAd(adView);
            onCreate(null);
            usernameInput.setText(username);
            passwordInput.setText(password);
            statusText.setText(status);
            handled = true;
        } else if (item.getItemId() == 8) {
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.MENU_CLICK, ActionLabel.List_ERS);
            startActivity(new Intent().setClass(this, ERS_list.class));
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only the first time an id is used, so the disclaimer tracking
        // event fires when that dialog is built, not on each showing. Ids other than 1, 2, 3 and
        // 151 return null.
        Dialog dialog = null;
        if (id == 2) {
            dialog = PnrHelper.createFaqDialog(this);
        } else if (id == 1) {
            dialog = PnrHelper.createAboutDialog(this);
        } else if (id == 3) {
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CREATE_DIALOG, ActionLabel.Disclaimer);
            dialog = PnrHelper.createDisclaimerDialog(this);
        } else if (id == 151) {
            dialog = PnrHelper
                    .createUpdateRequiredDialog(this, ActionLabel.PNR_IRCTC);
        }
        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The row's tag decides the menu: a PNRDetails gets the PNR actions, an IrctcAccount only
        // Refresh and Delete, and any other tag gets no items.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selectedItem = info.targetView.getTag();
        if (selectedItem instanceof PNRDetails) {
            PNRDetails record = (PNRDetails) selectedItem;
            menu.setHeaderTitle("PNR " + Long.toString(record.pnr));
            menu.add(0, 21, 0, "Refresh");
            menu.add(0, 24, 0, "Delete");
            // The e-ticket entry appears only when a URL can be built for this record.
            if (PnrHelper.buildEticketUrl(record) != null) {
                menu.add(0, 26, 0, "Get e-ticket/ERS");
            }
            // Every train lookup needs a train number, so a record without one offers none of
            // them.
            if (record.trainNumber != null) {
                menu.add(0, 22, 0, "Train schedule");
                menu.add(0, 23, 0, "Running status");
                menu.add(0, 31, 0, "Map");
                menu.add(0, 25, 0, "Seat availability");
                menu.add(0, 27, 0, "Fare enquiry");
                menu.add(0, 28, 0, "Trains between "
                        + record.boardingPoint + " and " + record.reservedUpto);
                // The label shows the station name when it is known and falls back to the code;
                // the intent built for item 29 always passes the code.
                if (record.boardingPointStation == null) {
                    menu.add(0, 29, 0, "Departures at "
                            + record.boardingPoint);
                } else {
                    menu.add(0, 29, 0, "Departures at "
                            + record.boardingPointStation);
                }
                if (record.reservedUptoStation == null) {
                    menu.add(0, 30, 0, "Arrivals at "
                            + record.reservedUpto);
                } else {
                    menu.add(0, 30, 0, "Arrivals at "
                            + record.reservedUptoStation);
                }
            }
            menu.add(0, 32, 0, "Copy PNR number");
            menu.add(0, 33, 0, "Share PNR status");
        } else if (selectedItem instanceof IrctcAccount) {
            menu.setHeaderTitle(((IrctcAccount) selectedItem).username);
            menu.add(0, 21, 0, "Refresh");
            menu.add(0, 24, 0, "Delete");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The selection is remembered from onCreateContextMenu. Actions other than Refresh and
        // Delete are offered only for a PNRDetails, so record is non-null there.
        PNRDetails record = null;
        IrctcAccount account = null;
        if (selectedItem instanceof PNRDetails) {
            record = (PNRDetails) selectedItem;
        } else if (selectedItem instanceof IrctcAccount) {
            account = (IrctcAccount) selectedItem;
        }
        if (item.getItemId() == 21) {
            if (record != null) {
                // beingUpdated keeps a second concurrent fetch of the same PNR from starting.
                if (record.beingUpdated) {
                    PnrHelper.showToast(this, "PNR " + record.pnr
                            + " is already being refreshed.", false, null);
                } else {
                    if (!PnrHelper.checkAppFlag(this, 1)) {
                        PnrHelper.showToast(this, "Refreshing status of PNR "
                                + record.pnr, false, null);
                        new Thread(new RequestThread(handler,
                                1, this, record)).start();
                        // Redraws the list and scrolls to the refreshed row; the 9 skips the
                        // header views.
                        adapter.notifyDataSetChanged();
                        listView.setSelection(adapter.getPosition(record) + 9);
                    }
                }
                PnrHelper.trackEvent(tracker, 4, this,
                        ActionType.CONTEXT_MENU_CLICK, ActionLabel.Refresh);
                return true;
            } else if (account != null) {
                if (!PnrHelper.checkAppFlag(this, 2)) {
                    PnrHelper.showToast(this, "Retrying status of account "
                            + account.username, false, null);
                    new Thread(new RequestThread(handler,
                            2, this, account)).start();
                    PnrHelper.trackEvent(tracker, 4, this,
                            ActionType.CONTEXT_MENU_CLICK,
                            ActionLabel.IRCTC_refresh);
                }
                return true;
            }
        } else if (item.getItemId() == 22) {
            // Schedule and running status open the same screen and differ only in the task value,
            // 4 or 8.
            Intent intent = new Intent(this, train_schedule.class);
            intent.putExtra("task", 4);
            intent.putExtra("train_number", record.trainNumber);
            if (record.journeyDate != null) {
                // Moves the journey date back by sourceDay - 1 days. Example: sourceDay 3
                // subtracts 2 × 86,400,000 ms, that is two days; sourceDay 1 leaves the date
                // unchanged.
                intent.putExtra("date", record.journeyDate.getTime()
                        - 86400000 * (record.sourceDay - 1));
            }
            startActivity(intent);
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CONTEXT_MENU_CLICK, ActionLabel.train_schedule);
            return true;
        } else if (item.getItemId() == 23) {
            Intent intent = new Intent(this, train_schedule.class);
            intent.putExtra("task", 8);
            intent.putExtra("train_number", record.trainNumber);
            // Same day shift as the schedule item.
            if (record.journeyDate != null) {
                intent.putExtra("date", record.journeyDate.getTime()
                        - 86400000 * (record.sourceDay - 1));
            }
            startActivity(intent);
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CONTEXT_MENU_CLICK, ActionLabel.Running_status);
            return true;
        } else if (item.getItemId() == 31) {
            Intent intent = new Intent(this, train_map.class);
            intent.putExtra("train_number", record.trainNumber);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == 24) {
            if (record != null) {
                PnrHelper.deletePnr(this, record);
                // Removed from storage and from the list the adapter shows, then redrawn.
                pnrList.remove(record);
                adapter.notifyDataSetChanged();
                PnrHelper.trackEvent(tracker, 4, this,
                        ActionType.CONTEXT_MENU_CLICK, ActionLabel.Delete);
                return true;
            } else if (account != null) {
                // An account that still lists PNRs is kept and only its error fields are cleared
                // and saved, so its row stays; an empty account is deleted from storage and from
                // the static list.
                if (account.pnrDetails.size() > 0) {
                    account.error = null;
                    account.errorDetails = null;
                    account.errorMsg = null;
                    PnrHelper.saveIrctcAccount(this, account);
                } else {
                    PnrHelper.deleteIrctcAccount(this, account);
                    accounts.remove(account);
                }
                adapter.notifyDataSetChanged();
                PnrHelper.trackEvent(tracker, 4, this,
                        ActionType.CONTEXT_MENU_CLICK, ActionLabel.IRCTC_delete);
                return true;
            }
        } else if (item.getItemId() == 25) {
            Intent intent = new Intent(this, train_availability.class);
            intent.putExtra("train_number", record.trainNumber);
            intent.putExtra("from", record.source);
            intent.putExtra("to", record.destination);
            intent.putExtra("class", record.travelClass);
            // Availability uses quota 0 and the journey date as is, without the sourceDay shift.
            intent.putExtra("quota", 0);
            if (record.journeyDate != null) {
                intent.putExtra("date", record.journeyDate.getTime());
            }
            startActivity(intent);
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CONTEXT_MENU_CLICK, ActionLabel.avl);
            return true;
        } else if (item.getItemId() == 26) {
            // Checked again here so a toast explains why no ticket screen opens.
            if (PnrHelper.buildEticketUrl(record) == null) {
                PnrHelper.showToast(this,
                        "We are unable to retrieve ERS of fully cancelled "
                                + "tickets and i-tickets.", false, null);
                return true;
            }
            // Set before startActivity so the ticket screen finds the record in the static field.
            ticketRecord = record;
            Intent intent = new Intent(this, IRCTC_ticket.class);
            intent.putExtra("pnr", record.pnr);
            startActivity(intent);
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CONTEXT_MENU_CLICK, ActionLabel.ERS);
            return true;
        } else if (item.getItemId() == 27) {
            Intent intent = new Intent(this, fare_enquiry.class);
            intent.putExtra("train_number", record.trainNumber);
            intent.putExtra("from", record.source);
            // The fare runs from the source to reservedUpto, using the age code at index 1 of
            // ageCodes.
            intent.putExtra("to", record.reservedUpto);
            intent.putExtra("class", record.travelClass);
            intent.putExtra("age", PnrHelper.ageCodes[1]);
            if (record.journeyDate != null) {
                intent.putExtra("date", record.journeyDate.getTime());
            }
            startActivity(intent);
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CONTEXT_MENU_CLICK, ActionLabel.fare);
            return true;
        } else if (item.getItemId() == 28) {
            Intent intent = new Intent(this, trains_between_stations.class);
            intent.putExtra("from", record.boardingPoint);
            intent.putExtra("to", record.reservedUpto);
            startActivity(intent);
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CONTEXT_MENU_CLICK, ActionLabel.tbs);
            return true;
        } else if (item.getItemId() == 29) {
            Intent intent = new Intent(this, arr_dep.class);
            intent.putExtra("action", "departures");
            intent.putExtra("station_code", record.boardingPoint);
            startActivity(intent);
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CONTEXT_MENU_CLICK, ActionLabel.Departures);
            return true;
        } else if (item.getItemId() == 30) {
            Intent intent = new Intent(this, arr_dep.class);
            intent.putExtra("action", "arrivals");
            intent.putExtra("station_code", record.reservedUpto);
            startActivity(intent);
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CONTEXT_MENU_CLICK, ActionLabel.Arrivals);
            return true;
        } else if (item.getItemId() == 32) {
            // The android.text ClipboardManager takes plain text, so only the digits of the PNR
            // are copied.
            ClipboardManager cManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cManager.setText(Long.toString(record.pnr));
            PnrHelper.showToast(this, "Copied to clipboard", false, null);
            return true;
        } else if (item.getItemId() == 33) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT,
                    "Status of PNR " + Long.toString(record.pnr));
            // The shared body is the record's describe() text, offered through a chooser of
            // sending apps.
            i.putExtra(Intent.EXTRA_TEXT, record.describe());
            startActivity(Intent.createChooser(i, "Share PNR status via email/SMS"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == detailedInfoBox) {
            // Clears the view held by each record and redraws, so no row built under the previous
            // detail setting stays attached to a record.
            for (Iterator i = pnrList.iterator(); i.hasNext();) {
                ((PNRDetails) i.next()).view = null;
            }
            adapter.notifyDataSetChanged();
            PnrHelper.trackEvent(tracker, 4, this,
                    isChecked ? ActionType.CHECK : ActionType.UNCHECK, ActionLabel.Verbose_mode);
        }
    }

    /**
     * Handles the two form buttons and the refresh button on each PNR row; the form buttons are
     * matched by identity before the generic Button check.
     */
    public void onClick(View view) {
        if (view == statusButton) {
            requestStatus();
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CLICK, ActionLabel.Get_status);
        } else if (view == saveButton) {
            saveCredentials();
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.CLICK, ActionLabel.Save_password);
        } else if (view instanceof Button) {
            // Other buttons are per-row refresh buttons tagged with their PNRDetails.
            Object tag = view.getTag();
            if (tag instanceof PNRDetails) {
                // When the app flag blocks the fetch nothing starts, but the tracking event below
                // still fires.
                if (!PnrHelper.checkAppFlag(this, 1)) {
                    PNRDetails record = (PNRDetails) tag;
                    if (record.beingUpdated) {
                        PnrHelper.showToast(this, "PNR " + record.pnr
                                + " is already being refreshed.", false, null);
                    } else {
                        new Thread(new RequestThread(handler,
                                1, this, record)).start();
                        PnrHelper.showToast(this,
                                "Retrieving status of PNR " + record.pnr, false,
                                null);
                        adapter.notifyDataSetChanged();
                    }
                }
                PnrHelper.trackEvent(tracker, 4, this,
                        ActionType.KEYBOARD_DONE, ActionLabel.Refresh);
            }
        }
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action from the password field counts, and returning true consumes it; other
        // views return false.
        if (v == passwordInput) {
            requestStatus();
            PnrHelper.trackEvent(tracker, 4, this,
                    ActionType.KEYBOARD_DONE, ActionLabel.Get_status);
            return true;
        }
        return false;
    }

    // Entry point used by the handler to deliver worker results on the UI thread
    static void onHandlerMessage(PNR_IRCTC activity, Message message) {
        activity.handleMessage(message);
    }

    /**
     * Runs on the UI thread for every worker result. The account request's reply (2) clears the
     * single pending-account flag; any reply clears the status line. The message code 202 carries
     * the account list and 201 carries the PNR list. The adapter is built only on 201, so a 202
     * reply affects the list only if it arrives before that.
     */
    private void handleMessage(Message message) {
        if (message.what == 2)
            requestPending = 0;
        statusText.setText("");
        if (message.what == 202) {
            accounts = (ArrayList) message.obj;
        } else if (message.what == 201) {
            pnrList = (ArrayList) message.obj;
            // Built from the new PNR list and whatever accounts holds at this moment, replacing
            // any earlier adapter.
            adapter = new ItemListAdapter(this, pnrList, accounts,
                    new ArrayList());
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        }
        // Checks the payload type independently of message.what, so a single PNRDetails or
        // IrctcAccount result is handled whichever code it was sent with.
        if (message.obj instanceof PNRDetails) {
            handlePnrResult((PNRDetails) message.obj);
        } else if (message.obj instanceof IrctcAccount) {
            adapter.notifyDataSetChanged();
            IrctcAccount account = (IrctcAccount) message.obj;
            // fetch each pnr status
            if (!PnrHelper.checkAppFlag(this, 1)) {
                for (Iterator iterator = account.pnrDetails.iterator(); iterator.hasNext();) {
                    PNRDetails record = (PNRDetails) iterator.next();
                    statusText.setText("Retrieving status of PNR " + record.pnr);
                    new Thread(new RequestThread(handler, 1,
                            this, record)).start();
                    totalPnrCount++;
                    pendingPnrCount++;
                }
            }
        }
    }

    private void handlePnrResult(PNRDetails record) {
        // A record not yet in the list goes to the top. A refresh of an existing record shows a
        // single-PNR toast. Either reduces pendingPnrCount while a batch is pending.
        if (!pnrList.contains(record)) {
            pnrList.add(0, record);
        } else {
            PnrHelper.showToast(this, "Retrieved status of PNR " + record.pnr,
                    false, null);
        }
        // The summary appears when every counted fetch has come back. totalPnrCount is then reset
        // for the next batch.
        if (pendingPnrCount > 0 && --pendingPnrCount == 0) {
            PnrHelper.showToast(this, "Retrieved status of "
                    + totalPnrCount + " PNRs", false, statusText);
            totalPnrCount = 0;
        }
        adapter.notifyDataSetChanged();
        // offset by the nine header views
        listView.setSelection(adapter.getPosition(record) + 9);
    }

    /**
     * Starts the account request that fetches the PNR list; reached from the status button and
     * from the done action on the password field.
     */
    private void requestStatus() {
        // Only one account request at a time: a second tap while requestPending is 1 just shows a
        // message.
        if (requestPending == 1) {
            PnrHelper.showToast(this,
                    "Please wait for the current request to complete", false,
                    statusText);
        } else if (!PnrHelper.checkAppFlag(this, 2)) {
            IrctcAccount account;
            // The IrctcAccount constructor gets the trimmed field text; if it throws, a message is
            // shown and nothing else changes. The keyboard is hidden only after a valid account is
            // built.
            try {
                account = new IrctcAccount(usernameInput.getText().toString()
                        .trim(), passwordInput.getText().toString().trim());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
            } catch (Exception e) {
                PnrHelper
                        .showToast(this,
                                "Error: Invalid username or password entered. "
                                        + "Please enter a valid username and password.",
                                false, statusText);
                return;
            }
            // An equal account already in the shared list is used instead of the new one, so the
            // reply updates the object the list already holds and no duplicate entry is added.
            if (!accounts.contains(account)) {
                accounts.add(account);
            } else {
                account = (IrctcAccount) accounts
                        .get(accounts.indexOf(account));
            }
            PnrHelper.showToast(this,
                    "Retrieving list of PNRs from your account. "
                            + "This may take a long time. Please wait.", false,
                    statusText);
            // Set just before the thread starts; the reply with code 2 clears it in handleMessage.
            requestPending = 1;
            new Thread(new RequestThread(handler, 2, this,
                    account)).start();
        }
    }

    private void saveCredentials() {
        // Stores the field text untrimmed, under the keys initViews reads to prefill the fields.
        PnrHelper.setPrefString(this, "username1", usernameInput.getText()
                .toString());
        PnrHelper.setPrefString(this, "password1", passwordInput.getText()
                .toString());
        PnrHelper.showToast(this, "IRCTC username and password saved successfully.",
                false, null);
    }
}
