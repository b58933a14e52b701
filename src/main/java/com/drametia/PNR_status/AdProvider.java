/*
 * Lists the two advertising networks the app can be set to use.
 */
package com.drametia.PNR_status;

enum AdProvider {
	ADMOB, ADWHIRL,
}
