/*
 * Holds one account's login credentials together with the state of its latest request, such as
 * error texts, session data and a login flag. Equality depends on the username alone.
 */
package com.drametia.PNR_status;

import java.util.ArrayList;
import java.util.Date;

/*
 * Stores IRCTC user related data.
 */
class IrctcAccount {

	String username;
	
	String password;
	
	ArrayList pnrDetails;
	
	Date requestTime;
	
	String error;
	
	String errorMsg;
	
	String errorDetails;
	
	String sessionId;
	
	String statusCode;
	
	int loggedIn;
	
	/**
	 * An empty username or password throws IllegalArgumentException after the list is created.
	 * error starts as "network error" rather than null.
	 */
	public IrctcAccount(String username, String password) {
		this.pnrDetails = new ArrayList();
		if (username.equals("") || password.equals("")) {
			throw new IllegalArgumentException();
		}
		this.username = username;
		this.password = password;
		this.error = "network error";
	}
	
	@Override
	public String toString() {
		return "IRCTC_PNR_account [username=" + this.username + ", password="
				+ this.password + ", pnr_details=" + this.pnrDetails
				+ ", time_of_user_request=" + this.requestTime + ", error=" + this.error
				+ ", error_msg=" + this.errorMsg
				+ ", error_details=" + this.errorDetails + "]";
	}
	
	/**
	 * Compares usernames only. Two null usernames count as equal; a null on just one side does
	 * not.
	 */
	@Override
	public boolean equals(Object o) {
		final boolean result;
		if (o instanceof IrctcAccount) {
			final IrctcAccount other = (IrctcAccount) o;
			if (other.username == null && this.username == null) {
				result = true;
			} else {
				result = other.username != null && other.username.equals(this.username);
			}
		} else {
			result = false;
		}
		return result;
	}
	
}
