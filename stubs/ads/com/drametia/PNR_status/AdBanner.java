// Stand-in for the ad network's banner (the ad SDK is not rebuilt here): a plain labelled view
// that takes the banner's place at the bottom of the screens. It fetches and shows no ads.
package com.drametia.PNR_status;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

class AdBanner extends TextView {
	boolean loaded;

	AdBanner(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setMinimumHeight(50);
		setMinimumWidth(320);
	}
}
