package com.drametia.PNR_status;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ErsWebChromeClient extends WebChromeClient {

	final ERS_webv activity;

	ErsWebChromeClient(ERS_webv activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The scale of 100 turns the page load percentage from 0 to 100 into the activity
		// progress range from 0 to 10000.
		this.activity.setProgress(newProgress * 100);
	}

}
