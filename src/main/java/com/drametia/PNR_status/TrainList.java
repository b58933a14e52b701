/*
 * Holds a query's station codes and names, dates, status and list of trains, on top of the server
 * and error fields inherited from ReservationInfo. toString renders the fields that are set as a
 * bracketed key=value dump for logging.
 */
package com.drametia.PNR_status;

import java.util.ArrayList;
import java.util.Date;

class TrainList extends ReservationInfo {
	String fromInputCode, fromInputName;
	String fromCode, fromName;
	String toInputCode, toInputName;
	String toCode, toName;
	String comment;
	boolean hasError;
	Date timeOfUserRequest;
	int statusCode;
	String fromDate, toDate;
	String requestTime;
	Date requestDate;
	Date journeyDate;
	String trainNumber;
	ArrayList trains;

	TrainList() {
		// Stamps the creation time and starts with an empty list, so a new instance has a non-null
		// trains list.
		timeOfUserRequest = new Date();
		trains = new ArrayList(0);
	}

	@Override
	public String toString() {
		// Each non-null field adds "key=value, " under a snake_case key, and trains comes last
		// with no separator. hasError, statusCode, the date fields, requestTime and trainNumber
		// are not part of the dump. Because the constructor sets timeOfUserRequest, a fresh
		// instance always shows that entry and "trains=[]".
		StringBuilder dump = new StringBuilder();
		dump.append("trains_list [");
		if (fromInputCode != null)
			dump.append("from_input_code=").append(fromInputCode).append(", ");
		if (fromInputName != null)
			dump.append("from_input_name=").append(fromInputName).append(", ");
		if (fromCode != null)
			dump.append("from_code=").append(fromCode).append(", ");
		if (fromName != null)
			dump.append("from_name=").append(fromName).append(", ");
		if (toInputCode != null)
			dump.append("to_input_code=").append(toInputCode).append(", ");
		if (toInputName != null)
			dump.append("to_input_name=").append(toInputName).append(", ");
		if (toCode != null)
			dump.append("to_code=").append(toCode).append(", ");
		if (toName != null)
			dump.append("to_name=").append(toName).append(", ");
		if (comment != null)
			dump.append("comment=").append(comment).append(", ");
		// server, serverQueries, serverDated, error and errorDetails are declared in
		// ReservationInfo.
		if (server != null)
			dump.append("server=").append(server).append(", ");
		if (serverQueries != null)
			dump.append("server_queries=").append(serverQueries).append(", ");
		if (serverDated != null)
			dump.append("server_dated=").append(serverDated).append(", ");
		if (timeOfUserRequest != null)
			dump.append("time_of_user_request=").append(timeOfUserRequest).append(", ");
		if (error != null)
			dump.append("error=").append(error).append(", ");
		if (errorDetails != null)
			dump.append("error_details=").append(errorDetails).append(", ");
		if (trains != null)
			dump.append("trains=").append(trains);
		dump.append("]");
		return dump.toString();
	}

}
