package com.drametia.PNR_status;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ErsWebChromeClient extends WebChromeClient {

	final ERS_webv webView;

	ErsWebChromeClient(ERS_webv webView) {
		super();
		this.webView = webView;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The scale of 100 turns the page load percentage from 0 to 100 into the activity
		// progress range from 0 to 10000.
		this.webView.setProgress(newProgress * 100);
	}

}
