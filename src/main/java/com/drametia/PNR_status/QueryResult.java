/*
 * Mutable holder of result fields with no behaviour; every field defaults to zero or null.
 */
package com.drametia.PNR_status;

class QueryResult {
	int code;
	String message;
	String details;
	long timestamp;
	long networkTimestamp;
	int index;
	int total;
	int count;
	int errorCode;
}
