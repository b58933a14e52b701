/*
 * Shows each load error the web view reports as a short toast on the ERS_webv activity, using the
 * description the web view supplies.
 */
package com.drametia.PNR_status;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class ErsWebViewClient extends WebViewClient {

	final ERS_webv activity;

	ErsWebViewClient(ERS_webv activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Toast.makeText(this.activity, "Error: " + description,
				Toast.LENGTH_SHORT).show();
	}

}
