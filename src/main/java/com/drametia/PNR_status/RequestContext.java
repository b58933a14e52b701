/*
 * Carries per-request session data, such as captcha details and up to two cookies, and builds
 * Cookie header values from it. buildCookieHeader joins whichever cookies are set with "; " and
 * returns null when neither is set. captchaCookieHeader puts captchaId=<id> in front when an id
 * exists.
 */
package com.drametia.PNR_status;

class RequestContext extends ReservationInfo {
	byte[] captchaImage;
	String captchaId, captchaUrl, captchaText, cookieOne, cookieTwo, extraParam;
	boolean captchaRequired;

	String buildQueryTail() {
		return ((extraParam == null) || (extraParam.length() == 0)) ? "" : "&" + extraParam;
	}

	String buildCookieHeader() {
		return ((cookieOne != null) && (cookieTwo != null)) ? cookieOne + "; " + cookieTwo : cookieOne != null ? cookieOne : cookieTwo != null ? cookieTwo
				: null;
	}

	String cookieHeader() {
		return buildCookieHeader();
	}

	String captchaCookieHeader() {
		String cookies = buildCookieHeader();
		// For example, with cookieOne "a=1", no cookieTwo and captchaId "X", this returns
		// "captchaId=X; a=1".
		return (captchaId == null) ? cookies : cookies == null ? "captchaId=" + captchaId : "captchaId=" + captchaId + "; " + cookies;
	}
}
