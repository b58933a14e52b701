/*
 * Extracts PNR and error details from an HTML page fed through SAX by locating text purely by
 * position. startElement counts tables, rows, cells, headers and h1/h3 elements, and endElement
 * resets the row, cell and header counts at each table end and the cell count at each row end, so
 * the triple (tableCount, rowCount, cellCount) pins down where a text chunk sits. characters first
 * looks for server error text at several fixed positions, and once an error is found it is copied
 * to pnr and all later text is ignored. Otherwise, and only when pnr has been assigned, it fills
 * the ticket, journey, chart and passenger fields. computeDelays is a separate static step that
 * works out per-halt lateness on a TrainInfo's halts.
 */
package com.drametia.PNR_status;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class PnrHtmlHandler extends DefaultHandler {
	/**
	 * Never reset, so it numbers tables across the whole document in order of their start tags.
	 */
	int tableCount;
	/**
	 * Reset at each table end, so it counts rows within the current table from 1.
	 */
	private int rowCount;
	private int headerCount;
	private int h1Count;
	private int h3Count;
	/**
	 * Reset at each row end, so cell 1 is the first td of the current row.
	 */
	private int cellCount;

	/**
	 * Holds the detected error even when a PNR is being parsed, and its contentType decides
	 * whether error positions are checked.
	 */
	TrainInfo status = new TrainInfo();
	PNRDetails pnr;
	/**
	 * Not cleared at end tags, so text after a closing tag is credited to the last element opened.
	 */
	private String currentElement;

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		currentElement = localName;
		if (localName.equals("table")) {
			tableCount++;
		} else if (localName.equals("tr")) {
			rowCount++;
		} else if (localName.equals("td")) {
			cellCount++;
		} else if (localName.equals("th")) {
			headerCount++;
		} else if (localName.equals("h1")) {
			h1Count++;
		} else if (localName.equals("h3")) {
			h3Count++;
		}
	}

	public void characters(char[] ch, int start, int length) {
		// The error is sticky: every later chunk just re-copies it into pnr and stops.
		if (status.errorMsg != null) {
			if (pnr != null) {
				pnr.errorMsg = status.errorMsg;
				pnr.errorDetails = status.errorDetails;
			}
			return;
		}
		// Error positions are skipped entirely when contentType is 8 or 0x70.
		if (status.contentType != 8 && status.contentType != 0x70) {
			if (currentElement.equals("script"))
				return;
			int errorTableBase = 19;
			// The length test drops whitespace and short labels, e.g. a trimmed chunk "N/A" of
			// three characters is not taken as an error.
			if (tableCount == errorTableBase && h1Count > 0) {
				// error message from server
				String message = String.valueOf(ch, start, length).trim();
				if (message.length() > 5) {
					status.errorMsg = "irail error in error details";
					status.errorDetails = message;
				}
				// Cleared so that later text in the same table is only examined after another h1
				// opens.
				h1Count = 0;
				return;
			}
			if (tableCount == errorTableBase + 3 && rowCount == 0
					&& cellCount == 0) {
				String message = String.valueOf(ch, start, length).trim();
				if (message.length() > 5) {
					status.errorMsg = "irail error in error details";
					status.errorDetails = message;
				}
				return;
			}
			if (tableCount == errorTableBase + 3 && rowCount == 2
					&& cellCount == 1) {
				String message = String.valueOf(ch, start, length).trim();
				if (message.length() > 5) {
					status.errorMsg = "irail error in error details";
					status.errorDetails = message;
				}
				return;
			}
			// At this position any non-empty text counts as an error, not just text longer than
			// five characters.
			if (tableCount == errorTableBase + 4 && rowCount == 0
					&& cellCount == 0) {
				String message = String.valueOf(ch, start, length).trim();
				if (!message.equals("")) {
					status.errorMsg = "irail error in error details";
					status.errorDetails = message;
				}
				return;
			}
			if (tableCount == errorTableBase + 4 && rowCount == 3
					&& cellCount == 1) {

				String message = String.valueOf(ch, start, length).trim();
				// Text starting "Following ERROR" is passed over so that a later chunk can supply
				// the message itself.
				if (message.length() > 5
						&& !message.startsWith("Following ERROR")) {
					status.errorMsg = "irail error in error details";
					status.errorDetails = message;
				}

				return;
			}
			if (tableCount == errorTableBase + 5 && rowCount == 1
					&& cellCount == 1 && h3Count > 0) {
				// error message from server
				String message = String.valueOf(ch, start, length).trim();
				if (message.length() > 5
						&& !message.startsWith("Following ERROR")) {
					status.errorMsg = "irail error in error details";
					status.errorDetails = message;
				}
				h3Count = 0;
				return;
			}
		}

		if (pnr != null) {
			// The whole text of this cell is stored, and the ticket type depends only on whether
			// it contains "E - TICKET".
			if (tableCount == 23 && rowCount == 4 && cellCount == 1) {
				pnr.pnrText = String.valueOf(ch, start, length).trim();
				if (pnr.pnrText.contains("E - TICKET"))
					pnr.ticketType = "eticket";
				else
					pnr.ticketType = "Paper ticket";
				return;
			} else if (tableCount == 24 && rowCount == 3) {
				String detail = String.valueOf(ch, start, length).trim();
				if (cellCount == 1) {
					// Train no may have * appended
					pnr.trainNumber = detail.replace("*", "");
					if (pnr.entries != null)
						pnr.entries.clear();
				} else if (cellCount == 2) {
					pnr.trainName = detail;
				} else if (cellCount == 3) {
					pnr.bookingDate = detail;
					// The journey date is parsed from the same dd-MM-yyyy cell text; on a parse
					// failure journeyDate keeps whatever it held before.
					try {
						SimpleDateFormat formatter = new SimpleDateFormat(
								"dd-MM-yyyy");
						pnr.journeyDate = formatter.parse(pnr.bookingDate);
					} catch (ParseException ex) {
					}
				} else if (cellCount == 4) {
					pnr.source = detail;
				} else if (cellCount == 5) {
					pnr.destination = detail;
				} else if (cellCount == 6) {
					pnr.reservedUpto = detail;
				} else if (cellCount == 7) {
					pnr.boardingPoint = detail;
				} else if (cellCount == 8) {
					pnr.travelClass = detail;
				}
				return;
			} else if (tableCount == 26 && rowCount == 1 && cellCount == 1) {
				String detail = String.valueOf(ch, start, length).trim();
				// Text starting with 'S' is the "Status as on" label rather than the time; blank text
				// between tags is no time either.
				if (detail.length() > 0 && detail.charAt(0) != 'S') // "Status as on..."
					pnr.statusUpdatedTime = detail;
				return;
			} else if ((tableCount == 26 || tableCount == 27)
					&& rowCount >= 2) {
				// A passenger record starts at a cell 1 containing "Passenger", takes its name
				// from cell 2 and its detail from cell 3, then is closed, so cells 2 and 3 with no
				// open record are ignored.
				String detail = String.valueOf(ch, start, length).trim();
				if (cellCount == 1 && detail.contains("Passenger")) {
					pnr.passengerDetails = new StationRecord();
					// The passenger joins the record's entries, which start as an empty list.
					pnr.entries.add(pnr.passengerDetails);
					pnr.passengerDetails.code = detail;
				} else if (cellCount == 2) {
					// current, final status
					if (detail.contains("CHART")) {
						// chart prepared?
						if (detail.contains("NOT"))
							pnr.chartStatus = 2;
						else
							pnr.chartStatus = 1;
						// When the chart row arrives, the collected records are copied into one
						// [code, name, detail] array per passenger, e.g. two records give a 2 x 3
						// array.
						pnr.passengers = new String[pnr.entries
								.size()][];
						for (int i = 0; i < pnr.entries.size(); i++) {
							StationRecord pd = (StationRecord) (pnr.entries
									.get(i));
							pnr.passengers[i] = new String[3];
							pnr.passengers[i][0] = pd.code;
							pnr.passengers[i][1] = pd.name;
							pnr.passengers[i][2] = pd.detail;
						}
					} else {
						// normal operation
						if (pnr.passengerDetails != null) {
							pnr.passengerDetails.name = detail;
						}
					}
				} else if (cellCount == 3) {
					if (pnr.passengerDetails != null) {
						pnr.passengerDetails.detail = detail;
						pnr.passengerDetails = null;
					}
				}
			}
		}
	}

	/**
	 * Row, cell and header counts restart at each table end, while tableCount keeps climbing.
	 */
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("table")) {
			rowCount = 0;
			cellCount = 0;
			headerCount = 0;
		} else if (localName.equals("tr")) {
			cellCount = 0;
		}
	}

	public void warning(SAXParseException e) {
		Log.v("PNR_status", "warning: " + e.toString());
	}

	/**
	 * For each halt the scheduled text is parsed with dateTimeFormat and the estimate with
	 * numericDateTimeFormat, and the gap is stored as a positive Date with a separate early flag:
	 * scheduled 10:00 against estimated 10:25 gives 25 minutes, not early, while estimated 09:50
	 * gives 10 minutes, early. Both parses share one try, so when either fails that side's
	 * difference is left unset. The train's delay is set once, by the first halt whose estimate is
	 * marked ETA or ETD.
	 */
	static void computeDelays(TrainInfo ti) {
		boolean previousDepartureEarly = false, departureEarly = false, arrivalEarly = false;
		Date previousDepartureDifference = null;

		// Halts are taken in route order, each one's departure gap carried forward to the next.
		for (TrainHalt stopInfo : ti.halts) {

			try {
				stopInfo.arrivalTime = TrainHalt.dateTimeFormat
						.parse(stopInfo.arrival);
				stopInfo.estimatedArrivalTime = TrainHalt.numericDateTimeFormat
						.parse(stopInfo.estimatedArrival);
				if (stopInfo.estimatedArrivalTime
						.compareTo(stopInfo.arrivalTime) >= 0) {
					stopInfo.arrivalDifference = new Date(
							stopInfo.estimatedArrivalTime.getTime()
									- stopInfo.arrivalTime.getTime());
					arrivalEarly = false;
				} else {
					stopInfo.arrivalDifference = new Date(
							stopInfo.arrivalTime.getTime()
									- stopInfo.estimatedArrivalTime.getTime());
					arrivalEarly = true;
				}
			} catch (ParseException e) {
			}
			// parsing fails e.g. when the arrival is "Source"

			try {
				stopInfo.departureTime = TrainHalt.dateTimeFormat
						.parse(stopInfo.departure);
				stopInfo.estimatedDepartureTime = TrainHalt.numericDateTimeFormat
						.parse(stopInfo.estimatedDeparture);
				if (stopInfo.estimatedDepartureTime
						.compareTo(stopInfo.departureTime) >= 0) {
					stopInfo.departureDifference = new Date(
							stopInfo.estimatedDepartureTime.getTime()
									- stopInfo.departureTime.getTime());
					departureEarly = false;
				} else {
					stopInfo.departureDifference = new Date(
							stopInfo.departureTime.getTime()
									- stopInfo.estimatedDepartureTime.getTime());
					departureEarly = true;
				}
			} catch (ParseException e) {
			}

			if (stopInfo.estimatedArrival != null
					&& stopInfo.estimatedArrival.contains("ETA")) {
				stopInfo.isArrivalEstimated = true;
				// At the first halt with an estimated arrival, the train's delay is the previous
				// halt's departure gap.
				if (ti.delayedBy == null) {
					ti.delayedBy = previousDepartureDifference;
					ti.beforeTimeFlag = previousDepartureEarly;
				}
			}

			if (stopInfo.estimatedDeparture != null
					&& stopInfo.estimatedDeparture.contains("ETD")) {
				stopInfo.isDepartureEstimated = true;
				// Checked after ETA, so on a halt with both marks the ETA rule above has already
				// set the delay.
				if (ti.delayedBy == null) {
					ti.delayedBy = stopInfo.arrivalDifference;
					ti.beforeTimeFlag = arrivalEarly;
				}
			}
			// Carries this halt's departure gap to the next halt; for the first halt it is still
			// null.
			previousDepartureDifference = stopInfo.departureDifference;
			previousDepartureEarly = departureEarly;

		}

	}
}
