/*
 * Passes every message it receives, without filtering, to captcha_solver.handleResult on the
 * thread whose looper this handler was created on.
 */
package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

class CaptchaHandler extends Handler {
	final captcha_solver captchaSolver;

	CaptchaHandler(final captcha_solver captchaSolver) {
		this.captchaSolver = captchaSolver;
	}

	@Override
	public void handleMessage(final Message message) {
		captchaSolver.handleResult(message);
	}
}
