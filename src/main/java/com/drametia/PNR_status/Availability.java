/*
 * Holds the result of a seat-availability lookup for one train, alongside the error fields it
 * inherits from ReservationInfo. The constructor creates one empty LinkedHashMap for each entry of
 * PnrHelper.CLASS_CODES_NO_ALL, so callers can fill classAvailability without null checks.
 * toString prints each field that is not null and skips the others; trainNumber, classCode,
 * className and both dates are never printed.
 */
package com.drametia.PNR_status;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

class Availability extends ReservationInfo {
	/**
	 * Train availability related fields
	 */
	TrainInfo train;
	Date travelDate;
	String trainNumber, source, destination, quota;
	String sourceName, destinationName, quotaName, className;
	String classCode;
	/**
	 * Index j here lines up with entry j of PnrHelper.CLASS_CODES_NO_ALL, because the array takes
	 * that length and the constructor fills it in that order.
	 */
	LinkedHashMap[] classAvailability = new LinkedHashMap[PnrHelper.CLASS_CODES_NO_ALL.length];
	Date arrivalDate;

	public Availability() {
		for (int j = 0; j < PnrHelper.CLASS_CODES_NO_ALL.length; j++)
			classAvailability[j] = new LinkedHashMap();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("availability [");
		if (train != null) {
			builder.append("t=");
			builder.append(train);
			builder.append(", ");
		}
		if (source != null) {
			builder.append("source=");
			builder.append(source);
			builder.append(", ");
		}
		if (sourceName != null) {
			builder.append("source_name=");
			builder.append(sourceName);
			builder.append(", ");
		}
		if (destination != null) {
			builder.append("destination=");
			builder.append(destination);
			builder.append(", ");
		}
		if (destinationName != null) {
			builder.append("destination_name=");
			builder.append(destinationName);
			builder.append(", ");
		}
		if (quota != null) {
			builder.append("quota=");
			builder.append(quota);
			builder.append(", ");
		}
		if (quotaName != null) {
			builder.append("quota_name=");
			builder.append(quotaName);
			builder.append(", ");
		}
		if (classAvailability != null) {
			builder.append("class1=");
			// Arrays.toString prints each map through its own toString, so an unfilled object
			// shows as a bracketed list of empty braces.
			builder.append(Arrays.toString(classAvailability));
			builder.append(", ");
		}
		if (error != null) {
			builder.append("error=");
			builder.append(error);
			builder.append(", ");
		}
		if (errorDetails != null) {
			builder.append("error_details=");
			builder.append(errorDetails);
		}
		builder.append("]");
		return builder.toString();
	}
}
