package com.drametia.PNR_status;

/**
 * One passenger row of a PNR page: its label, booking status and current status.
 */
class StationRecord {
	String code;
	String name;
	String detail;
}
