/*
 * Lets the user solve a captcha image, then ends with result 2 once a reply no longer requires
 * one. Background RequestThread tasks either fetch an image (8192) or submit the typed text
 * (16384), both carrying captchaResult. handleResult takes each reply message, which holds a
 * RequestContext. Each reply either ends the activity, shows an error dialog with a retry option,
 * or displays the new image and re-enables the buttons. The verifying flag marks a submission in
 * flight, blocks duplicate submissions, and turns the next reply that still asks for a captcha
 * into a failure toast.
 */
package com.drametia.PNR_status;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class captcha_solver extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener, TextView.OnEditorActionListener {

	private ScrollView scrollView;
	private ProgressBar progressBar;
	private ImageView captchaImage;
	private EditText captchaInput;
	private Button verifyButton, refreshButton;
	private AlertDialog alertDialog;

	private final Handler handler = new CaptchaHandler(this);

	/**
	 * Only the error dialog's Retry raises this; the refresh button leaves it alone. Once it
	 * passes 3, the dialog offers only Close.
	 */
	private int retryCount;

	/**
	 * Holds the typed text sent with a verify request, and is replaced by the object each reply
	 * carries.
	 */
	private RequestContext captchaResult;

	private View footerView;

	private Object tracker;

	/**
	 * True from a submission until the next reply that still requires a captcha, or until the
	 * activity ends.
	 */
	private boolean verifying;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		scrollView = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		TextView filler = null;
		// The filler view is added above the progress bar only on screens wider than 300 pixels.
		if (dm.widthPixels > 300) {
			filler = new TextView(this);
		}
		progressBar = new ProgressBar(this);
		captchaImage = new ImageView(this);
		TextView captchaLabel = new TextView(this);
		captchaInput = new EditText(this);
		verifyButton = new Button(this);
		refreshButton = new Button(this);
		captchaResult = new RequestContext();

		ll.setOrientation(LinearLayout.VERTICAL);
		captchaLabel.setText("Please enter the text as it appears above:");
		// The image stays hidden and both buttons stay disabled until the first reply, while the
		// progress bar shows.
		captchaImage.setVisibility(View.GONE);
		captchaImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		captchaImage.setId(102);
		captchaInput.setId(103);
		// NO_SUGGESTIONS stops the keyboard from offering dictionary words, and IME_ACTION_DONE
		// sends the Done key to onEditorAction.
		captchaInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		captchaInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		captchaInput.setOnEditorActionListener(this);
		verifyButton.setText("Verify");
		verifyButton.setOnClickListener(this);
		verifyButton.setEnabled(false);
		refreshButton.setText("Get new image");
		refreshButton.setOnClickListener(this);
		refreshButton.setEnabled(false);

		if (dm.widthPixels > 300)
			ll.addView(filler);
		ll.addView(progressBar);
		ll.addView(captchaImage);
		ll.addView(captchaLabel);
		ll.addView(captchaInput);
		ll.addView(verifyButton);
		ll.addView(refreshButton);
		scrollView.addView(ll);
		setContentView(scrollView);

		PnrHelper.appContext = getApplicationContext();
		PnrHelper.loadAd(footerView);
		tracker = PnrHelper.trackEvent(tracker, 1, this, null);
		// Fetches the first image (task 8192) unless the version check disabled captcha verifying (16384).
		if (!PnrHelper.checkAppFlag(this, 16384)) {
			Thread thread = new Thread(new RequestThread(handler, 8192, this, captchaResult));
			thread.start();
		}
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
		PnrHelper.destroyAd(footerView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "About").setIcon(android.R.drawable.ic_menu_info_details);
		if (!getPackageName().contains("pro")) {
			menu.add(Menu.NONE, 2, Menu.NONE, "Buy ad-free version").setIcon(android.R.drawable.ic_menu_info_details);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		// Handle item selection
		if (aItem.getItemId() == 1) {
			showDialog(1);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.About);
			return true;
		} else if (aItem.getItemId() == 2) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.Buy);
			PnrHelper.openProVersionMarket(this);
			return true;
		} else {
			return super.onOptionsItemSelected(aItem);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		if (id == 1)
			d = PnrHelper.createAboutDialog(this);
		else if (id == 151)
			d = PnrHelper.createUpdateRequiredDialog(this, ActionLabel.arr_dep);
		return d;
	}

	final void handleResult(Message message) {
		// message.obj must be a RequestContext. Replacing the field means a later submission sends
		// the state from the latest reply, with the new typed text added.
		captchaResult = (RequestContext) message.obj;

		// A reply that no longer requires a captcha ends the flow: save the session, hide the
		// keyboard and return result 2.
		if (!captchaResult.captchaRequired) {
			RequestThread.saveSession(this, captchaResult);
			setResult(2);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
			finish();
		} else if (captchaResult.errorMsg != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(true);
			builder.setOnCancelListener(this);
			// After four dialog retries, the dialog offers only Close.
			if (retryCount > 3)
				builder.setMessage("Giving up.").setNegativeButton("Close", this);
			else
				builder.setMessage("Error retrieving captcha image.").setPositiveButton("Retry", this).setNegativeButton("Don't retry", this);
			alertDialog = builder.create();
			// show can throw BadTokenException when the activity's window is gone by the time the
			// reply arrives; the dialog is then dropped.
			try {
				alertDialog.show();
			} catch (WindowManager.BadTokenException e) {
			}
		} else {
			// A reply that still asks for a captcha after a submission means the text was
			// rejected. Clearing the flag allows another attempt.
			if (verifying) {
				PnrHelper.showToast(this, "Verification failed. Please try again.", true, null);
				verifying = false;
			}
			// Without image bytes the progress bar keeps showing, though both buttons are still
			// re-enabled below.
			if (captchaResult.captchaImage != null) {
				Bitmap b = BitmapFactory.decodeByteArray(captchaResult.captchaImage, 0, captchaResult.captchaImage.length);
				captchaImage.setImageBitmap(b);
				captchaImage.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
			verifyButton.setEnabled(true);
			refreshButton.setEnabled(true);
		}
	}

	private void submitCaptcha() {
		// Rejects blank or whitespace-only text and refuses a second submission while one is
		// running. The verify button stays enabled during verification, so these checks are what
		// stop a double send.
		if (captchaResult.captchaText == null || captchaResult.captchaText.trim().length() == 0) {
			PnrHelper.showToast(this, "Please enter the text from the image.", false, null);
		} else if (verifying) {
			PnrHelper.showToast(this, "Verifying...", false, null);
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
			PnrHelper.showToast(this, "Verifying. This may take some time. Please wait.", false, null);
			Thread thread = new Thread(new RequestThread(handler, 16384, this, captchaResult));
			thread.start();

			verifying = true;
			progressBar.setVisibility(View.VISIBLE);
			// The image is hidden and refresh disabled until handleResult re-enables them.
			captchaImage.setVisibility(View.GONE);
			refreshButton.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == verifyButton) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Arrivals);
			// The text is copied into captchaResult first because submitCaptcha reads it from
			// there.
			captchaResult.captchaText = captchaInput.getText().toString();
			submitCaptcha();
		} else if (v == refreshButton) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Clear);
			// Fetching a new image clears the typed text, and refresh stays disabled until the
			// reply re-enables it.
			Thread thread = new Thread(new RequestThread(handler, 8192, this, captchaResult));
			thread.start();
			progressBar.setVisibility(View.VISIBLE);
			captchaImage.setVisibility(View.GONE);
			captchaInput.setText("");
			refreshButton.setEnabled(false);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action from the input, Done included, submits and is consumed; actions from
		// other views are not handled.
		if (v == captchaInput) {
			captchaResult.captchaText = captchaInput.getText().toString();
			submitCaptcha();
			return true;
		}
		return false;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling any dialog ends the activity without setting a result, so the caller gets
		// RESULT_CANCELED.
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == alertDialog) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				// Don't retry and Close both finish. Retry fetches a new image, clears the input
				// and counts the retry.
				finish();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				Thread thread = new Thread(new RequestThread(handler, 8192, this, captchaResult));
				thread.start();
				progressBar.setVisibility(View.VISIBLE);
				captchaImage.setVisibility(View.GONE);
				captchaInput.setText("");
				++retryCount;
				break;
			}
		}
	}

}
