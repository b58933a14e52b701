/*
 * Sorts TrainInfo services for a station board, looking at halt 1 when a service has at least two
 * halts and at halt 0 otherwise, which is the same halt the adapter's detailed rows display. The
 * estimate from that halt is the main key, and the tie-breakers follow only when both halts have
 * the value.
 */
package com.drametia.PNR_status;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

class TrainServiceComparator implements Comparator {
	final static DateFormat displayFormat = new SimpleDateFormat(
			"HH:mm, dd MMM", Locale.ENGLISH);

	/**
	 * Raw Comparator entry point: both arguments are cast to TrainInfo and handed to
	 * compareServices.
	 */
	public int compare(Object train1, Object train2) {
		return compareServices((TrainInfo) train1, (TrainInfo) train2);
	}

	/**
	 * Compares two services at a station by estimated arrival time (or
	 * estimated departure time when there is no arrival time); ties are broken
	 * by estimated departure, scheduled arrival and scheduled departure.
	 */

	public int compareServices(TrainInfo t1, TrainInfo t2) {

		TrainHalt s1;
		if (t1.halts.size() > 1)
			s1 = t1.halts.get(1);
		else
			s1 = t1.halts.get(0);
		Date t1Time = s1.estimatedArrivalTime;
		if (t1Time == null)
			t1Time = s1.estimatedDepartureTime;

		TrainHalt s2;
		if (t2.halts.size() > 1)
			s2 = t2.halts.get(1);
		else
			s2 = t2.halts.get(0);
		Date t2Time = s2.estimatedArrivalTime;
		if (t2Time == null)
			t2Time = s2.estimatedDepartureTime;

		// With both estimates at 10:30 and departures of 10:35 and 10:32, the second service sorts
		// first. If every available key ties or is missing on one side, the result stays 0.
		int result = t1Time.compareTo(t2Time);
		if (result == 0) {
			if (s1.estimatedDepartureTime != null
					&& s2.estimatedDepartureTime != null) {
				result = s1.estimatedDepartureTime
						.compareTo(s2.estimatedDepartureTime);
				if (result != 0)
					return result;
			}
			if (s1.arrivalTime != null && s2.arrivalTime != null) {
				result = s1.arrivalTime.compareTo(s2.arrivalTime);
				if (result != 0)
					return result;
			}
			if (s1.departureTime != null && s2.departureTime != null) {
				result = s1.departureTime.compareTo(s2.departureTime);
				if (result != 0)
					return result;
			}
		}
		return result;
	}
}
