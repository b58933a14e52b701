/*
 * Plain data holder for one query's type, date, flags, error texts and server fields.
 */
package com.drametia.PNR_status;

import java.util.Date;

class ReservationInfo {
	TrainQueryType queryType;
	Date date;
	boolean saved;
	boolean beingUpdated;
	String error;
	String errorMsg;
	String errorDetails;
	String server;
	String serverQueries;
	String serverDated;
}
