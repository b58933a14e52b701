/*
 * Shows one saved e-ticket file in a full-screen WebView with zoom controls, taking the file path
 * from the "ERS_file" extra. A missing file only triggers a toast, and the page load is still
 * attempted.
 */
package com.drametia.PNR_status;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

public class ERS_webv extends Activity{

	private WebView webView;
	private Object tracker;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which loadPage calls, or the window rejects the feature
		// request.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		
		final Intent intent = getIntent();
		String filePath = intent.getStringExtra("ERS_file");
		File file = new File(filePath);
		if (!file.exists())
			PnrHelper.showToast(this, "e-ticket file doesn't exist. Please start over and try again.", false, null);
		loadPage(Uri.fromFile(file).toString());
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
		PnrHelper.trackEvent(tracker, 3, this, null);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		PnrHelper.trackEvent(tracker, 2, this, null);
	}
	
	/**
	 * Builds a new WebView, starts loading the file URL, attaches chrome and page clients built
	 * around this activity, and makes the WebView the whole content view.
	 */
	final private void loadPage(String url){
		webView = new WebView(this);
		webView.loadUrl(url);
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);

		webView.setWebChromeClient(new ErsWebChromeClient(this));
		webView.setWebViewClient(new ErsWebViewClient(this));
		setContentView(webView);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
}
