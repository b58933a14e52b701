/*
 * Screen for the e-ticket of one PNR. onCreate resolves the ticket record from the "pnr" extra,
 * looks for its saved file and either enables the actions or starts a RequestThread to download
 * it. The handler passes that result back through handleRetrieval, which reports an error or opens
 * the viewer. The buttons show the file, fetch a fresh copy, delete it, copy it to external
 * storage, or copy it and hand it to a send chooser. All of them depend on savedFile, which is set
 * once in onCreate and rechecked in onResume.
 */
package com.drametia.PNR_status;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class IRCTC_ticket extends Activity implements View.OnClickListener{

	private PNRDetails ticket;
	private TextView statusText;
	private Button freshButton;
	private Button deleteButton;
	private Button shareButton;
	private Button showButton;
	private Button exportButton;
	private File savedFile;
	/**
	 * Built around this activity and handed to each RequestThread; handleRetrieval reads the
	 * fetched PNRDetails from a Message's obj.
	 */
	private final Handler handler = new TicketHandler(this);

	private Object tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		statusText = new TextView(this);
		showButton = new Button(this);
		freshButton = new Button(this);
		deleteButton = new Button(this);
		shareButton = new Button(this);
		exportButton = new Button(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		statusText.setTextSize(20f);
		showButton.setText("Show saved e-ticket");
		showButton.setOnClickListener(this);
		// All five buttons start disabled and are enabled only once a saved file is found, either
		// here or in onResume.
		showButton.setEnabled(false);
		freshButton.setText("Get fresh e-ticket from IRCTC");
		freshButton.setOnClickListener(this);
		freshButton.setEnabled(false);
		deleteButton.setText("Delete saved e-ticket");
		deleteButton.setOnClickListener(this);
		deleteButton.setEnabled(false);
		shareButton.setText("Send e-ticket via email or Bluetooth");
		shareButton.setOnClickListener(this);
		shareButton.setEnabled(false);
		exportButton.setText("Copy e-ticket to the SD card");
		exportButton.setOnClickListener(this);
		exportButton.setEnabled(false);
		layout.addView(statusText);
		layout.addView(showButton);
		layout.addView(freshButton);
		layout.addView(deleteButton);
		layout.addView(exportButton);
		layout.addView(shareButton);
		// Must come before the setContentView call below, or the window rejects the feature
		// request.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(layout);
		// 0 is the default when the extra is absent, so a PNR of 0 counts as missing.
		long pnr = getIntent().getLongExtra("pnr", 0);
		if(pnr == 0)
			throw new RuntimeException("Started activity without appropriate Intent extras. Crashing.");
		// Search order: the record the PNR screen handed over, then every loaded account's PNR
		// list; with several matches the last wins.
		if(PNR_IRCTC.ticketRecord != null && PNR_IRCTC.ticketRecord.pnr == pnr)
			// the record whose e-ticket was asked for on the PNR screen
			ticket = PNR_IRCTC.ticketRecord;
		else
			// look up list of tickets from in-memory data structure
			for(Object account : PNR_IRCTC.accounts)
				for(PNRDetails record : (ArrayList<PNRDetails>) ((IrctcAccount) account).pnrDetails)
					if(record.pnr == pnr)
						ticket = record;
		// A bare record built from the PNR has no account, so the fresh-fetch button stays
		// disabled for it.
		if(ticket == null)
			// call was from ERS_list
			ticket = new PNRDetails(pnr);

		// With false this is the internal copy that all other steps check; share and export ask
		// with true and use that result as the copy target. Null means the data directory could
		// not be used.
		savedFile = PnrHelper.getErsFile(this, ticket, false);
		if(savedFile == null)
			statusText.setText("I could not write to my data directory. Please free up some space in internal storage and try again.");
		else if(savedFile.exists()){
			statusText.setText("PNR: " + ticket.pnr);
			showButton.setEnabled(true);
			// Fetching needs an account, so a file found without one can only be shown, deleted,
			// exported or sent.
			if(ticket.irctcAccount != null)
				freshButton.setEnabled(true);
			deleteButton.setEnabled(true);
			shareButton.setEnabled(true);
			exportButton.setEnabled(true);
		}else if(PnrHelper.buildEticketUrl(ticket) == null){
			// train is cancelled, no ERS is available
			PnrHelper.showToast(this, "Unable to retrieve your e-ticket.", false, null);
			statusText.setText("I am unable to retrieve e-ticket of cancelled tickets.");
		}else if(ticket.irctcAccount == null)
			throw new RuntimeException("I am lost in IRCTC_ticket.");
		else{
			// The download starts only when checkAppFlag returns false for this flag; the fresh
			// button uses the same gate.
			if(!PnrHelper.checkAppFlag(this, 64)){
				// Cleared first so that handleRetrieval sees only errors raised by this request.
				ticket.irctcAccount.error = null;
				new Thread(new RequestThread(handler, 64, this, ticket)).start();
				statusText.setText("Retrieving e-ticket of PNR " + ticket.pnr + "...\nIf there is an error in the next page, please go back and try again.");
			}
		}
		PnrHelper.appContext = getApplicationContext();
		tracker = PnrHelper.trackEvent(tracker, 1, this, null);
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
		// Repeats the enabling done in onCreate, covering a file written by the background fetch
		// or the viewer after this screen first appeared.
		if(savedFile != null && savedFile.exists()){
			statusText.setText("PNR: " + ticket.pnr);
			showButton.setEnabled(true);
			if(ticket.irctcAccount != null)
				freshButton.setEnabled(true);
			deleteButton.setEnabled(true);
			shareButton.setEnabled(true);
			exportButton.setEnabled(true);
		}
		PnrHelper.trackEvent(tracker, 3, this, null);
	}

	@Override
	public void onPause(){
		super.onPause();
		PnrHelper.trackEvent(tracker, 2, this, null);
	}

	@Override
	protected Dialog onCreateDialog(int id){
		// Only id 151 yields a dialog, the update-required one; any other id returns null.
		switch (id){
		case 151:
			return PnrHelper.createUpdateRequiredDialog(this, ActionLabel.IRCTC_ticket);
		}
		return null;
	}

	public void onClick(View view){
		// Buttons are matched by identity against the fields created in onCreate.
		if(view == freshButton){
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Get_new);
			if(ticket.irctcAccount == null)
				throw new RuntimeException("How the hell was get_fresh_ticket enabled while IRCTC_account was null?");
			if(PnrHelper.buildEticketUrl(ticket) == null){
				// train is cancelled, no ERS is available
				PnrHelper.showToast(this, "Unable to retrieve your ticket.", false, null);
				statusText.setText("I am unable to retrieve e-ticket of cancelled tickets.");
			}else if(!PnrHelper.checkAppFlag(this, 64)){
				ticket.irctcAccount.error = null;
				new Thread(new RequestThread(handler, 64, this, ticket)).start();
				statusText.setText("Retrieving e-ticket of PNR " + ticket.pnr + "...\nIf there is an error in the next page, please go back and try again.");
			}
		}else if(view == showButton){
			showSavedTicket(ticket);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Get_saved);
		}else if(view == deleteButton){
			// On success the four file actions are disabled but the fresh button is left as it
			// was, so a new copy can still be fetched; savedFile keeps its path, so onResume
			// re-enables them if that copy appears.
			if(savedFile.delete()){
				showButton.setEnabled(false);
				deleteButton.setEnabled(false);
				shareButton.setEnabled(false);
				exportButton.setEnabled(false);
				statusText.setText("Saved e-ticket deleted.");
			}else
				statusText.setText("Unable to delete e-ticket.");
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Delete);
		}else if(view == shareButton){
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Share);
			// Sharing always goes through an external copy: copyToSdCard returns null on any
			// failure, and the attachment points at the copy, never the internal file.
			File file = PnrHelper.getErsFile(this, ticket, true);
			if(file == null)
				statusText.setText("I could not write to my data directory. Please free up some space in internal storage and try again.");
			else if((file = copyToSdCard(savedFile, file)) == null)
				PnrHelper.showToast(this, "The e-ticket needs to be exported to the SD card before it can be sent as an email attachment.", true, null);
			else
				sendTicket(ticket, buildShareText(ticket), file);
		}else if(view == exportButton){
			File file = PnrHelper.getErsFile(this, ticket, true);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Export);
			if(file == null)
				statusText.setText("I could not write to my data directory. Please free up some space in internal storage and try again.");
			else
				copyToSdCard(savedFile, file);
		}
	}

	/**
	 * Always opens the viewer on savedFile, whatever record is passed in.
	 */
	private void showSavedTicket(PNRDetails ticket){
		Intent intent = new Intent(this, ERS_webv.class);
		intent.putExtra("ERS_file", savedFile.getAbsolutePath());
		startActivity(intent);
	}

	/**
	 * Checks in order: no URL, the literal marker below as the URL, an error recorded on the
	 * account, then a missing file. Only when all four pass is the ticket shown, leaving the
	 * status text untouched; e.g. a non-null URL, null error and an existing file open the viewer
	 * at once.
	 */
	void handleRetrieval(Message msg){
		PNRDetails t = (PNRDetails) msg.obj;
		IrctcAccount account = t.irctcAccount;
		String url = PnrHelper.buildEticketUrl(t);
		String status = null;
		if(url == null)
			status = "Unexpected error. Please try retrieving the ticket again.\nError: " + RequestThread.friendlyErrorMessage(account.error) + "\nError details: "
					+ account.errorDetails;
		else if(url.equals("whoa"))
			status = "There was an error in logging in. Please try retrieving the ticket again.\nError: " + RequestThread.friendlyErrorMessage(account.error) + "\nError details: "
					+ account.errorDetails;
		else if(account.error != null)
			status = "There was an error in retrieving the ERS. Please try retrieving the ticket again.\nError: " + RequestThread.friendlyErrorMessage(account.error) + "\nError details: "
					+ account.errorDetails;
		else if(!savedFile.exists())
			status = "There was a weird error in retrieving the ERS. Please try retrieving the ticket again.\nError: " + RequestThread.friendlyErrorMessage(account.error)
					+ "\nError details: " + account.errorDetails;
		else
			showSavedTicket(t);
		if(status != null)
			statusText.setText(status);
	}

	/**
	 * Returns out when the copy succeeds and null otherwise. Writing is attempted only in the
	 * MEDIA_MOUNTED state; read-only, checking, shared and any other state each get their own
	 * toast and a null result.
	 */
	private File copyToSdCard(File in, File out){
		File target = out;
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if(!mounted)
			if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
				target = null;
				PnrHelper.showToast(this, "Unable to write to SD card: it is mounted read only", true, null);
			}else if(Environment.MEDIA_CHECKING.equals(state)){
				target = null;
				PnrHelper.showToast(this, "SD card is being checked for errors. Please try again after the check is complete.", true, null);
			}else if(Environment.MEDIA_SHARED.equals(state)){
				target = null;
				PnrHelper.showToast(this, "SD card is being shared via USB. Please try again after turning off sharing.", true, null);
			}else{
				target = null;
				PnrHelper.showToast(this, "Unable to write to SD card: " + state, true, null);
			}
		else
			try(InputStream input = new BufferedInputStream(new FileInputStream(in))){
				// The input stream is closed by the try-with-resources; the full canonical path of
				// the copy is shown on success.
				PnrHelper.copyStream(input, new BufferedOutputStream(new FileOutputStream(target)));
				PnrHelper.showToast(this, "Copied e-ticket to " + target.getCanonicalPath(), true, null);
			}catch(IOException e){
				target = null;
				PnrHelper.showToast(this, "Unable to copy e-ticket to SD card: " + e.getLocalizedMessage(), true, null);
			}
		return target;
	}

	private void sendTicket(PNRDetails ticket, String text, File eticket){
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// A text type with a file stream attached lets the chooser offer mail and file-sending
		// apps alike.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "E-ticket of PNR " + ticket.pnr + " is attached.");
		if(text != null)
			intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(eticket));
		try{
			// The chooser is wrapped so that, when no app can take the intent, the user gets a
			// toast instead of a crash.
			startActivity(Intent.createChooser(intent, "Send e-ticket via email"));
		}catch(ActivityNotFoundException e){
			// There are no email clients installed.
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
		}
	}

	private String buildShareText(PNRDetails ticket){
		// The full description is used only when a train number is known; e.g. a null or empty
		// trainNumber with PNR 1234567890 gives "E-ticket of PNR 1234567890 is attached."
		String text = ticket.trainNumber;
		if(text != null && text.length() != 0)
			text = ticket.describe();
		else
			text = "E-ticket of PNR " + ticket.pnr + " is attached.";
		return text;
	}

}
