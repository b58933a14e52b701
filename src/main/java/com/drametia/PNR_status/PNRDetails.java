/*
 * Holds the status of one PNR: train, journey stations with their times, passengers, chart state
 * and the error fields from ReservationInfo. The constructor rejects a number whose decimal form
 * is not ten characters long and starts the record with error set to "unknown". toJsonString and
 * toString both dump every field, JSON first with the plain text as a fallback. describe builds
 * the multi-line summary, and getView caches the view from PnrHelper.buildPnrView, keyed on
 * timeOfUserRequest. Equality compares the pnr number alone.
 */
package com.drametia.PNR_status;

import android.content.Context;
import android.view.View;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PNRDetails extends ReservationInfo
{
    /**
     * Kept as a number; the constructor checks its digit count, so a nine-digit value such as
     * 123456789 throws while 1234567890 is accepted.
     */
    long pnr;
    String pnrText;
    String transactionId;
    String ticketType;
    Date timeOfUserRequest;
    String bookingDate;
    StationRecord passengerDetails;
    IrctcAccount irctcAccount;
    /**
     * One row per passenger, read as index 0 name, 1 booking status, 2 current status by
     * toJsonString and describe.
     */
    String[][] passengers;
    /**
     * Millisecond value of timeOfUserRequest when the cached view was built; getView compares
     * against it to decide whether to rebuild.
     */
    long viewTime;
    String trainNumber;
    String trainName;
    int sourceDay;
    /**
     * describe reads 1 as chart prepared, 2 as chart not prepared and any other value as unknown.
     */
    int chartStatus;
    String statusUpdatedTime;
    String source;
    String boardingPoint;
    String sourceStation;
    String boardingPointStation;
    String reservedUpto;
    String reservedUptoStation;
    String travelClass;
    String quota;
    Date journeyDate;
    String sourceArrival;
    String sourceDeparture;
    String boardingPointArrival;
    String boardingPointDeparture;
    String reservedUptoArrival;
    String reservedUptoDeparture;
    String destinationArrival;
    String destinationDeparture;

    public PNRDetails(long pnr)
    {
        super();

        // Counts characters of Long.toString, so the check runs on the decimal text rather than on
        // a numeric range.
        if(Long.toString(pnr).length() != 10)
            throw new IllegalArgumentException("");

        this.pnr = pnr;
        // describe prints only the error and returns early while error is non-null, so a record
        // shows its journey details only once error has been set to null.
        error = "unknown";
    }

    /**
     * Serialises the fields into one JSON object with passenger rows as an array of
     * name/booking_status/current_status objects. Null fields drop out, because JSONObject.put
     * with a null value removes the key instead of storing JSON null; the account entry uses
     * JSONObject.NULL so that key is always present.
     */
    String toJsonString()
    {
        String result;
        JSONObject top, jsonPassenger;

        try
        {
            top = new JSONObject();

            top.put("pnr", pnr);
            top.put("pnr_text", pnrText);
            top.put("transaction_id", transactionId);
            top.put("ticket_type", ticketType);
            top.put("time_of_user_request", timeOfUserRequest);
            top.put("journeydate", journeyDate);
            top.put("date", bookingDate);
            top.put("train_number", trainNumber);
            top.put("train_name", trainName);
            top.put("source", source);
            top.put("source_station", sourceStation);
            top.put("source_arrival",sourceArrival);
            top.put("source_departure",sourceDeparture);
            top.put("source_day", sourceDay);
            top.put("destination", destination);
            top.put("destination_station", destinationStation);
            top.put("destination_arrival",destinationArrival);
            top.put("destination_departure",destinationDeparture);
            top.put("boarding_point", boardingPoint);
            top.put("boarding_point_station", boardingPointStation);
            top.put("boarding_point_arrival", boardingPointArrival);
            top.put("boarding_point_departure", boardingPointDeparture);
            top.put("reserved_upto", reservedUpto);
            top.put("reserved_upto_station", reservedUptoStation);
            top.put("reserved_upto_arrival", reservedUptoArrival);
            top.put("reserved_upto_departure", reservedUptoDeparture);
            top.put("class", travelClass);
            top.put("status_updated_time", statusUpdatedTime);
            top.put("quota", quota);
            top.put("chart_status", chartStatus);

            if(irctcAccount != null)
                top.put("IRCTC_account", irctcAccount.username);
            else
                top.put("IRCTC_account", JSONObject.NULL);

            top.put("error", this.error);
            top.put("error_msg", this.errorMsg);
            top.put("error_details", this.errorDetails);

            // Embeds the toString text too, which carries values with no JSON key of their own,
            // such as pd and list.
            top.put("toString", toString());

            JSONArray array = new JSONArray();

            // A null passengers array still produces passenger_details, as an empty array.
            if(passengers != null)
            {
                for(int i = 0; i < passengers.length; i++)
                {
                    jsonPassenger = new JSONObject();
                    jsonPassenger.put("name", passengers[i][0]);
                    jsonPassenger.put("booking_status", passengers[i][1]);
                    jsonPassenger.put("current_status", passengers[i][2]);
                    array.put(jsonPassenger);
                }
            }

            top.put("passenger_details", array);
            result = top.toString();
        }
        catch(JSONException e)
        {
            // If any put fails, the caller gets the toString text instead, so the result is a
            // string but not always valid JSON.
            result = toString();
        }

        return result;
    }

    /**
     * Lists the fields as key=value pairs under the JSON key names, except travelClass, which
     * appears as class1; null fields print as null, and the account prints its username or null.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("PNRDetails [pnr=");
        builder.append(pnr);
        builder.append(", pnr_text=");
        builder.append(pnrText);
        builder.append(", transaction_id=");
        builder.append(transactionId);
        builder.append(", ticket_type=");
        builder.append(ticketType);
        builder.append(", time_of_user_request=");
        builder.append(timeOfUserRequest);
        builder.append(", journeydate=");
        builder.append(journeyDate);
        builder.append(", date=");
        builder.append(bookingDate);
        builder.append(", train_number=");
        builder.append(trainNumber);
        builder.append(", train_name=");
        builder.append(trainName);
        builder.append(", source=");
        builder.append(source);
        builder.append(", source_station=");
        builder.append(sourceStation);
        builder.append(", destination=");
        builder.append(destination);
        builder.append(", destination_station=");
        builder.append(destinationStation);
        builder.append(", boarding_point=");
        builder.append(boardingPoint);
        builder.append(", boarding_point_station=");
        builder.append(boardingPointStation);
        builder.append(", reserved_upto=");
        builder.append(reservedUpto);
        builder.append(", reserved_upto_station=");
        builder.append(reservedUptoStation);
        builder.append(", class1=");
        builder.append(travelClass);
        builder.append(", quota=");
        builder.append(quota);
        builder.append(", source_arrival=");
        builder.append(sourceArrival);
        builder.append(", source_departure=");
        builder.append(sourceDeparture);
        builder.append(", source_day=");
        builder.append(sourceDay);
        builder.append(", boarding_point_arrival=");
        builder.append(boardingPointArrival);
        builder.append(", boarding_point_departure=");
        builder.append(boardingPointDeparture);
        builder.append(", reserved_upto_arrival=");
        builder.append(reservedUptoArrival);
        builder.append(", reserved_upto_departure=");
        builder.append(reservedUptoDeparture);
        builder.append(", destination_arrival=");
        builder.append(destinationArrival);
        builder.append(", destination_departure=");
        builder.append(destinationDeparture);
        builder.append(", chart_status=");
        builder.append(chartStatus);
        builder.append(", passenger_details=");
        // deepToString prints the rows nested, for example [[A, CNF, CNF]], and null for a null
        // array.
        builder.append(Arrays.deepToString(passengers));

        builder.append(", IRCTC_account=");
        if(irctcAccount != null)
            builder.append(irctcAccount.username);
        else
            builder.append("null");

        builder.append(", error=");
        builder.append(error);

        builder.append(", error_msg=");
        builder.append(errorMsg);

        builder.append(", error_details=");
        builder.append(errorDetails);

        builder.append(", pd=");
        builder.append(passengerDetails);

        builder.append(", list=");
        builder.append(entries);

        builder.append("]");

        return builder.toString();
    }

    /**
     * Every field but pnr is ignored, so a list lookup such as ArrayAdapter.getPosition finds a
     * record by its PNR even when another instance holds newer status.
     */
    @Override
    public boolean equals(Object that)
    {
        if(!(that instanceof PNRDetails))
            return false;

        return ((PNRDetails) that).pnr == this.pnr;
    }

    String destination;
    String destinationStation;

    /**
     * Appended to toString as list=; no other member of this class reads it.
     */
    ArrayList entries = new ArrayList();
    /**
     * View returned by getView, kept across calls until the status time changes.
     */
    View view;

    /**
     * A null timeOfUserRequest rebuilds on every call. Example: a view built when
     * timeOfUserRequest is 5000 sets viewTime to 5000 and is reused while it stays 5000; a refresh
     * that sets it to 9000 makes the next call build a new view.
     */
    View getView(Context context)
    {
        /* Reuse the cached view unless the status time has changed. */
        if((timeOfUserRequest == null) || (timeOfUserRequest.getTime() != viewTime) || (view == null))
        {
            view = PnrHelper.buildPnrView(context, this);

            // viewTime is not updated while beingUpdated is set, so the next call builds the view
            // again.
            if(timeOfUserRequest != null && !beingUpdated)
                viewTime = timeOfUserRequest.getTime();
        }

        return view;
    }

    /**
     * Builds a multi-line text summary. timeOfUserRequest must be non-null, since DateFormat.format
     * throws on null. A PNR whose status was not retrieved has its error in place of the rest.
     */
    String describe()
    {
        StringBuilder result, places;

        result = new StringBuilder();
        result.append("PNR: ");
        places = new StringBuilder();
        result.append(pnr);

        if(irctcAccount != null && irctcAccount.username != null)
        {
            result.append("\nIRCTC Username: ");
            result.append(irctcAccount.username);
        }

        if(ticketType != null)
        {
            result.append("\nTicket type: ");

            // The stored value eticket is shown as e-ticket; any other type is shown as stored.
            if(ticketType.equals("eticket"))
                result.append("e-ticket");
            else
                result.append(ticketType);
        }

        if(transactionId != null)
        {
            result.append("\nTransaction ID: ");
            result.append(transactionId);
        }

        result.append("\nPNR status as at: ");
        result.append(DateFormat.getDateTimeInstance().format(timeOfUserRequest));

        // Only the header lines, the friendly text from RequestThread.friendlyErrorMessage and any
        // errorDetails are written here; errorMsg is not shown and no journey field is read.
        if(error != null)
        {
            result.append("\nError: " + RequestThread.friendlyErrorMessage(error));
            if(errorDetails != null)
                result.append("\nError details: " + errorDetails);
            return result.append("\n").toString();
        }

        if(journeyDate != null)
        {
            result.append("\nBoarding date: ");
            result.append(DateFormat.getDateInstance().format(this.journeyDate));
        }

        result.append("\nTrain: ");
        result.append(trainNumber);
        result.append("  ");
        result.append(trainName);

        // A station shows as "name (code)" when its name is known, else as the bare code; source
        // ALP with sourceStation Alpha gives "Alpha (ALP)".
        if(sourceStation == null)
            places.append(source);
        else
            places.append(sourceStation + " (" + source + ")");

        places.append(" - ");

        if(destinationStation == null)
            places.append(destination);
        else
            places.append(destinationStation + " (" + destination + ")");

        result.append("\nJourney: ");
        result.append(places);

        if(boardingPoint != null)
        {
            if(boardingPointStation != null)
                result.append("\nBoarding point: " + boardingPointStation + " (" + boardingPoint + ")");
            else
                result.append("\nBoarding point: " + boardingPoint);
        }

        if(reservedUpto != null)
        {
            if(reservedUptoStation != null)
                result.append("\nReserved upto: " + reservedUptoStation + " (" + reservedUpto + ")");
            else
                result.append("\nReserved upto: " + reservedUpto);
        }

        result.append("\nClass: ");
        result.append(travelClass);

        if(quota != null)
        {
            result.append("\nQuota: ");
            result.append(quota);
        }

        result.append("\nName, booking status, current status");

        // A null passengers array or a row shorter than three entries ends the loop without an
        // error; rows already written stay in the text.
        try
        {
            for(int j = 0; j < passengers.length; j++)
            {
                result.append("\n");
                result.append(passengers[j][0]);
                result.append(", ");
                result.append(passengers[j][1]);
                result.append(", ");
                result.append(passengers[j][2]);
            }
        }
        catch(NullPointerException e)
        {
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
        }

        if(chartStatus == 1)
            result.append("\nChart prepared");
        else if(chartStatus == 2)
            result.append("\nChart not prepared");
        else
            result.append("\nCharting status unknown");

        // Source times are shown only when at least one is known and the boarding point is set and
        // differs from the source; when they are the same station the boarding line below already
        // covers it.
        if((sourceArrival != null || sourceDeparture != null) && boardingPoint != null
                && boardingPoint.equals(source) == false)
        {
            result.append("\n");
            result.append(sourceStation);
            result.append(" arrival: " + sourceArrival);
            result.append(" departure: " + sourceDeparture);
        }

        // The boarding line is always written; with nothing known it reads "null arrival: null
        // departure: null".
        result.append("\n");
        result.append(boardingPointStation);
        result.append(" arrival: " + boardingPointArrival);
        result.append(" departure: " + boardingPointDeparture);

        if(reservedUptoArrival != null || reservedUptoDeparture != null)
        {
            result.append("\n");
            result.append(reservedUptoStation);
            result.append(" arrival: " + reservedUptoArrival);
            result.append(" departure: " + reservedUptoDeparture);
        }

        // Destination times are skipped when reservedUpto is null or equals the destination, so
        // the reserved-upto line above is not repeated.
        if((destinationArrival != null || destinationDeparture != null) && reservedUpto != null
                && reservedUpto.equals(destination) == false)
        {
            result.append("\n");
            result.append(destinationStation);
            result.append(" arrival: " + destinationArrival);
            result.append(" departure: " + destinationDeparture);
        }

        result.append("\n");

        return result.toString();
    }
}
