package com.drametia.PNR_status;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class ErsWebViewClient extends WebViewClient {

	final ERS_webv webView;

	ErsWebViewClient(ERS_webv webView) {
		super();
		this.webView = webView;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Every load error shows a short toast on the hosting activity.
		Toast.makeText(this.webView, "Error: " + description,
				Toast.LENGTH_SHORT).show();
	}

}
