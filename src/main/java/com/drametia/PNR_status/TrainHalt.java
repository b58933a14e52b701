/*
 * Holds one stop on a train's route. It keeps scheduled and estimated times, late-by and
 * difference values, day, distance, remarks and display flags, with most times both as display
 * strings and as Date values. Each halt points back to its TrainInfo through train.
 * TrainInfo.saveToDb and readHaltRow copy most fields to and from train_route rows; isNew,
 * isSelected, isHidden and towards are not among them. toString reads train.number and train.name,
 * so train must be set before it is called.
 */
package com.drametia.PNR_status;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class TrainHalt
{
	TrainInfo train;
	int number;
	int route;
	StationInfo code;
	StationInfo alternateCode;
	String arrival;
	Date arrivalTime;
	String arrivalLateBy;
	String estimatedArrival;
	Date estimatedArrivalTime;
	String departure;
	Date departureTime;
	String departureLateBy;
	String estimatedDeparture;
	Date estimatedDepartureTime;
	boolean isArrivalEstimated;
	boolean isDepartureEstimated;
	Date arrivalDifference;
	Date departureDifference;
	String difference;
	String haltTime;
	int day;
	int distance;
	String remarksIR;
	String remarksIrctc;
	String comments;
	Date routeDate;
	String routeString;
	boolean stop;
	boolean lastLocation;
	boolean isNew;
	boolean isSelected;
	boolean isHidden;
	String towards;
	
	/**
	 * Shared formatters that give hour and minute, then day, month and four-digit year; the first
	 * uses an English month abbreviation and the second a numeric day/month. Locale.ENGLISH keeps
	 * the output the same whatever the device locale is.
	 */
	static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm, dd MMM yyyy", Locale.ENGLISH);
	static final SimpleDateFormat numericDateTimeFormat = new SimpleDateFormat("HH:mm, dd/MM/yyyy", Locale.ENGLISH);

	@Override
	public String toString() {
		return "train_halt [train=" + this.train.number + this.train.name + ", number=" + this.number
				+ ", route=" + this.route + ", code=" + this.code
				+ ", alternate_code=" + this.alternateCode + ", arrival=" + this.arrival
				+ ", arrival_time=" + this.arrivalTime + ", departure=" + this.departure
				+ ", departure_time=" + this.departureTime + ", estimated_arrival="
				+ this.estimatedArrival + ", estimated_arrival_time="
				+ this.estimatedArrivalTime + ", arrival_late_by=" + this.arrivalLateBy
				+ ", estimated_departure=" + this.estimatedDeparture
				+ ", estimated_departure_time=" + this.estimatedDepartureTime
				+ ", departure_late_by=" + this.departureLateBy + ", is_arrival_estimated="
				+ this.isArrivalEstimated + ", is_departure_estimated=" + this.isDepartureEstimated
				+ ", arrival_difference=" + this.arrivalDifference
				+ ", departure_difference=" + this.departureDifference
				+ ", difference=" + this.difference + ", halt_time=" + this.haltTime
				+ ", day=" + this.day + ", distance=" + this.distance + ", towards=" + this.towards
				+ ", remarks_IR=" + this.remarksIR 
				+ ", remarks_IRCTC=" + this.remarksIrctc 
				+ ", comments=" + this.comments 
				+ ", route_date=" + this.routeDate + ", route_string="
				+ this.routeString + ", stop=" + this.stop + ", last_location="+ this.lastLocation + "]";
	}
}
