/*
 * Holds the outcome of one fare lookup: the train and travel date, source and destination codes
 * with their names, the chosen class and age category, and a breakdown of charges in int fields.
 * It inherits error and errorDetails from ReservationInfo, and toString prints these fields under
 * snake_case labels.
 */
package com.drametia.PNR_status;

import java.util.Date;

class FareDetails extends ReservationInfo {
	/**
	 * Printed through its own toString, so the string shows null when no train is set.
	 */
	TrainInfo train;
	Date travelDate;
	String source;
	String sourceName;
	String destination;
	String destinationName;
	int classIndex;
	String className;
	int ageIndex;
	String concessionCode;
	int distance;
	/**
	 * Every amount is an int that starts at 0 until assigned, so an unset charge reads as zero.
	 */
	int baseFare;
	int additionalCharges;
	int reservationCharges;
	int superfastCharges;
	int otherCharges;
	int total;
	int concession;
	int net;
	int serviceCharges;
	int cateringCharges;
	int totalIncludingTatkal;
	int enhancedReservationFee;
	@Override
	public String toString() {
		// additionalCharges, serviceCharges and cateringCharges are left out of this string.
		return "fare_details [" +
		"t=" + train + ", " +
		"date=" + travelDate + ", " +
		"source=" + source + ", " +
		"source_name=" + sourceName + ", " +
		"destination=" + destination + ", " +
		"destination_name=" + destinationName + ", " +
		"class_index=" + classIndex + ", " +
		"class_name=" + className + ", " +
		"age_index=" + ageIndex + ", " +
		"concession_code=" + concessionCode + ", " +
		"distance=" + distance + ", " +
		"base_fare=" + baseFare + ", " +
		"reservation_charges=" + reservationCharges + ", " +
		"superfast_charges=" + superfastCharges + ", " +
		"other_charges=" + otherCharges + ", " +
		"total=" + total + ", " +
		"concession=" + concession + ", " +
		"net=" + net + ", " +
		"total_including_tatkal=" + totalIncludingTatkal + ", " +
		"enhanced_reservation_fee=" + enhancedReservationFee + ", " +
		"error=" + error + ", " +
		"error_details=" + errorDetails + "]" ; 
		
	}
}
