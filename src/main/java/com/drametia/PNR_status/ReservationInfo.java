package com.drametia.PNR_status;

import java.util.Date;

/**
 * Each ReservationInfo describes one reservation entry with its query details, date and flags.
 */
class ReservationInfo {
	TrainQueryType details;
	Date date;
	boolean saved;
	boolean checked;
	String fieldE;
	String fieldF;
	String fieldG;
	String fieldH;
	String fieldI;
	String fieldJ;
}
