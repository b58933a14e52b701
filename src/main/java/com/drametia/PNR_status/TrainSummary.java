/*
 * A reservation record that adds only a train number and name.
 */
package com.drametia.PNR_status;

class TrainSummary extends ReservationInfo{
	String number;
	String name;
}
