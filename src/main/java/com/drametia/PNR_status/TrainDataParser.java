/*
 * Reads train query result pages with SAX, writing values into the objects that match
 * result.queryType. startElement first lets handleStartTag read title and value attributes on
 * trains-between-stations pages, then bumps the counters for tables, rows, cells, th cells and
 * headings. endElement resets the row, cell and th counts at each table or row end. characters
 * runs error and server-line detection first and then, unless an error is stored in result, hands
 * the text to the handler for the query type. That handler picks fields by table ordinal, row and
 * cell. The caller must set result with its queryType, plus the target object for that type,
 * before parsing.
 */
package com.drametia.PNR_status;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that parses the result pages of the train queries,
 * tracking table, row and cell positions to locate the values.
 */
class TrainDataParser extends DefaultHandler {

    /**
     * Its queryType value selects which text handler runs, so it must be set before parsing starts;
     * a null result fails on the first element.
     */
    ReservationInfo result;

    /**
     * Targets the text handlers write into. Only currentTrain is created here, and only on
     * trains-between-stations pages, so the others must be assigned before parsing for their query
     * type.
     */
    TrainInfo currentTrain;
    TrainList currentTrainList;
    Availability currentAvailability;
    FareDetails currentFare;

    /**
     * Counts every table start, so it is the ordinal of the most recent table in the page. All
     * position checks below depend on the page layout staying the same.
     */
    int 	tableCount;

    /**
     * Local name of the most recently started element; endElement does not clear it, so text after
     * a closing tag still sees the last opened tag.
     */
    private String 	currentTag;

    /**
     * rowCount and cellCount give the 1-based row in the current table and cell in the current
     * row, and endElement resets them. headerCount numbers th cells across one table.
     * handleHeaderText clears the heading counters after certain matches; the remaining counters
     * grow over the whole page.
     */
    private int 	paragraphCount,
    	 			fontCount,
    	 			rowCount,
    				cellCount,
    				headerCount,
    				heading1Count,
    				heading3Count;

    /**
     * Date from cell 2 of the current availability row; cells 3 and 4 of that row are stored under
     * it.
     */
    private Date 	currentDate;
    /**
     * Class slots from PnrHelper.indexOfClass for the two availability columns, one field for each
     * column. They stay 0 until a header sets them, and a negative value makes the matching column
     * be skipped.
     */
    private int 	firstClassIndex;
    private int 	secondClassIndex;
    /**
     * Fare row kind set from the label in cell 1, 1 to 10, and read when cell 2 of the same row
     * arrives; its initial 0 matches no case.
     */
    private int 	fareCategory;

    /**
     * Search result row being built by handleTrainNameText; it joins currentTrain.matches only
     * when its cell 6 text arrives.
     */
    private TrainInfo currentMatch;
    /**
     * Stop being filled. handleStartTag or the schedule and name-search handlers create it, and
     * later cells of the same row complete it.
     */
    private TrainHalt currentStop;

    /**
     * Patterns used to parse page dates; the English locale keeps parsing independent of the
     * device locale.
     */
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    final static SimpleDateFormat dashDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);

	@Override
    public void startElement (final String uri, final String localName, final String qName,
                              final Attributes attributes) {
    	// handleStartTag runs before the counters below are bumped, so it sees the counts from
    	// before this element; a td that opens the third cell still sees cellCount 2.
    	switch (result.queryType) {
    	case TRAINS_BETWEEN_STATIONS:
    		handleStartTag(uri, localName, qName, attributes);
    		break;
    	}

        currentTag = localName;

    	// Once bumped, the counters already include the element just opened, so text in the first
    	// td of a row sees cellCount 1.
    	if (localName.equals("p")) {
    		++paragraphCount;
    	} else if (localName.equals("font")) {
    		++fontCount;
    	} else if (localName.equals("table")) {
    		++tableCount;
    	} else if (localName.equals("tr")) {
    		++rowCount;
    	} else if (localName.equals("td")) {
    		++cellCount;
    	} else if (localName.equals("th")) {
    		++headerCount;
    	} else if (localName.equals("h1")) {
    		++heading1Count;
    	} else if (localName.equals("h3")) {
    		++heading3Count;
    	}
    }

	private void handleStartTag(final String uri, final String localName, final String qName,
	        final Attributes attributes) {
		// In the train rows of tables 27 and 28, input elements carry class codes for
		// currentTrain, the train the text handler created last. This branch always returns, so an
		// input never reaches the title parsing below.
		if (tableCount == 27 && rowCount > 2 && localName.equals("input")) {

    		/*
    		 * Class flags from <input> values in the result table
    		 */
    		String value = attributes.getValue("value");
    		if (value == null || value.length() > 2) {
    			return;
    		}
    		// The value has at most two characters here, so contains acts as an exact match; only
    		// the first matching code sets its flag, at index 0 of that array.
    		if (value.contains("FC")) {
    			currentTrain.hasFC[0] = true;
    		} else if (value.contains("1A")) {
    			currentTrain.has1A[0] = true;
    		} else if (value.contains("2A")) {
    			currentTrain.has2A[0] = true;
    		} else if (value.contains("3A")) {
    			currentTrain.has3A[0] = true;
    		} else if (value.contains("CC")) {
	    		currentTrain.hasCC[0] = true;
	    	} else if (value.contains("SL")) {
	    		currentTrain.hasSL[0] = true;
	    	} else if (value.contains("2S")) {
	    		currentTrain.has2S[0] = true;
	    	} else if (value.contains("3E")) {
	    		currentTrain.has3E[0] = true;
	    	}
    		return;
    	}
		// Same reading for table 28, whose rows carry the same input values.
		if (tableCount == 28 && rowCount > 2 && localName.equals("input")) {

    		/*
    		 * Class flags from <input> values in the result table
    		 */
    		String value = attributes.getValue("value");
    		if (value == null || value.length() > 2) {
    			return;
    		}
    		if (value.contains("FC")) {
    			currentTrain.hasFC[0] = true;
    		} else if (value.contains("1A")) {
    			currentTrain.has1A[0] = true;
    		} else if (value.contains("2A")) {
    			currentTrain.has2A[0] = true;
    		} else if (value.contains("3A")) {
    			currentTrain.has3A[0] = true;
    		} else if (value.contains("CC")) {
	    		currentTrain.hasCC[0] = true;
	    	} else if (value.contains("SL")) {
	    		currentTrain.hasSL[0] = true;
	    	} else if (value.contains("2S")) {
	    		currentTrain.has2S[0] = true;
	    	} else if (value.contains("3E")) {
	    		currentTrain.has3E[0] = true;
	    	}
    		return;
    	}

    	// Title parsing starts at row 4 in table 27 and at row 3 in table 28, the same rows the
    	// text handler treats as train rows.
    	if (!((tableCount == 27 && rowCount > 3) || (tableCount == 28 && rowCount > 2))) {
    		return;
    	}

		// Only elements with a title attribute describe a station; the rest are ignored.
		String value = attributes.getValue("title");
    	if (value == null) {
    		return;
    	}

    	// cellCount 2 makes the departure stop, numbered 2 - 1 = 1, and cellCount 4 makes the
    	// arrival stop, numbered 3. Neither is added to halts here; that happens when the text in
    	// cell 4 or cell 6 arrives.
    	if (cellCount == 2) {
			currentStop = new TrainHalt();
			currentStop.train = currentTrain;
			currentStop.number = cellCount - 1;

			// Example: "Station Code ABC" becomes "ABC", which is at most four characters, so it
			// is the code. Longer text starts with the code, whose dots are removed, and is
			// followed by a start-station note or a comment.
			value = value.replace("Station Code", "").trim();
    		if (value.length() > 4) {
    			String[] spaceParts = value.split("\\ ");
    			currentStop.code = new StationInfo(spaceParts[0].replace(".", ""));

    			// Example: "ABC. This train starts from Alpha (XYZ)" splits on "." into " This
    			// train starts from Alpha (XYZ)". Dropping the phrase and splitting on "(" gives
    			// "Alpha " and "XYZ)", so a stop numbered 1 with code XYZ and name Alpha is added
    			// to halts at once.
    			if (value.contains("This train starts from")) {
    				spaceParts = value.split("\\.")[1].replace("This train starts from", "").trim().split("\\(");
    				TrainHalt stop2 = new TrainHalt();
    				stop2.train = currentTrain;
    				stop2.number = 1;	// start station
    				stop2.code = new StationInfo(spaceParts[1].replace(")", "").trim());
    				stop2.code.name = spaceParts[0].trim();
    				currentTrain.halts.add(stop2);
    			} else {
    				// Everything besides the code becomes the train comment; replace removes every
    				// occurrence of the code text, not only the leading one.
    				currentTrain.comment = value.replace(spaceParts[0], "").trim();
    			}
    		} else {
    			currentStop.code = new StationInfo(value);
    		}
    	} else if (cellCount == 4) {
    		currentStop = new TrainHalt();
    		currentStop.train = currentTrain;
    		currentStop.number = cellCount - 1;

    		value = value.replace("Station Code", "").trim();
    		// The arrival title is used whole as the code, with no length check.
    		currentStop.code = new StationInfo(value);
    	}
    }

    /**
     * A SAX parser may deliver one text run in several calls. Each call is matched against the
     * current counters on its own, so a long value can be seen in pieces.
     */
    @Override
    public void characters (char[] chars, int start, int length) {
    	// Error and header detection runs first for every page type so that it can set
    	// errorMsg before the page-specific parsing below.
    	switch (result.queryType) {
    	case TRAIN_SCHEDULE:
    	case TRAIN_NAME_SEARCH:
    	case TRAIN_AVAILABILITY:
    	case TRAIN_FARE:
    	case TRAINS_BETWEEN_STATIONS:
    		handleHeaderText(chars, start, length);
    		break;
    	}

    	// After an error is stored, page-specific parsing stops for the rest of the document,
    	// while handleHeaderText still collects server lines.
    	if (result.errorMsg != null) {
    		return;
    	}

    	switch (result.queryType) {
    	case TRAIN_SCHEDULE:
    		handleScheduleText(chars, start, length);
    		break;
    	case TRAIN_NAME_SEARCH:
    		handleTrainNameText(chars, start, length);
    		// While inputTrainName is null, the page is also read as a schedule. Once
    		// handleTrainNameText sets it from table 24, row 5, cell 3, every later call stops
    		// here, and only the table 26 search rows are read.
    		if (currentTrain.inputTrainName != null) {
        		return;
        	}
    		handleScheduleText(chars, start, length);
    		break;
    	case TRAIN_AVAILABILITY:
    		handleAvailabilityText(chars, start, length);
    		break;
    	case TRAIN_FARE:
    		handleFareText(chars, start, length);
    		break;
    	case TRAINS_BETWEEN_STATIONS:
    		handleTrainsBetweenStationsText(chars, start, length);
    		break;
    	}
    }

	/**
     * Detects irail error messages at known table positions and
     * collects the server header lines.
     */
    private final void handleHeaderText(final char[] chars, final int start,
            final int length) {
        // Error positions are tried only while no error is known, so the first text that qualifies
        // supplies errorDetails and later ones are not read.
        if (result.errorMsg == null) {
            // While no error is known, text whose last opened tag is script is skipped entirely,
            // server lines included.
            if (currentTag.equals("script")) {
                /*
                 * Don't want script
                 */
                return;
            } else if (tableCount == 19 && heading1Count > 0) {
                // Any h1 counted since the page start arms this check while table 19 is the latest
                // table. heading1Count is then cleared, so only the first text call after it is
                // examined; texts of five characters or fewer are not taken.
                String value = String.valueOf(chars, start, length).trim();
                if (value.length() > 5) {
                    result.errorMsg = "irail error in error details";
                    result.errorDetails = value;
                }
                heading1Count = 0;
                return;

            } else if (tableCount == 22 && rowCount == 0 && cellCount == 0) {
                // Text before the first row of table 22, or in its row 2 cell 1 below, counts as
                // an error only when longer than five characters.
                String value = String.valueOf(chars, start, length).trim();
                if (value.length() > 5) {
                    result.errorMsg = "irail error in error details";
                    result.errorDetails = value;
                }
                return;
            } else if (tableCount == 22 && rowCount == 2 && cellCount == 1) {
                String value = String.valueOf(chars, start, length).trim();
                if (value.length() > 5) {
                    result.errorMsg = "irail error in error details";
                    result.errorDetails = value;
                }
                return;
            } else if (tableCount == 23 && rowCount == 0 && cellCount == 0) {
                // Before the first row of table 23, any non-empty text is taken, with no length
                // floor.
                String value = String.valueOf(chars, start, length).trim();
                if (value.length() > 0) {
                    result.errorMsg = "irail error in error details";
                    result.errorDetails = value;
                }
                return;
            } else if (tableCount == 23 && rowCount == 3 && cellCount == 1) {
                String value = String.valueOf(chars, start, length).trim();
                // Text starting with "Following ERROR" is not taken, so a later text at the same
                // position can supply the details.
                if (value.length() > 5 && !value.startsWith("Following ERROR")) {
                    result.errorMsg = "irail error in error details";
                    result.errorDetails = value;
                }
                return;
            } else if (tableCount == 24 && rowCount == 1 && cellCount == 1 && heading3Count > 0) {
                String value = String.valueOf(chars, start, length).trim();
                if (value.length() > 5 && !value.startsWith("Following ERROR")) {
                    result.errorMsg = "irail error in error details";
                    result.errorDetails = value;
                }
                // Clearing heading3Count here means the between-stations checks of heading3Count
                // need a fresh h3 after this point.
                heading3Count = 0;
                return;
            }
        }

        /*
         * Header lines: server, queries and date
         */
        if (tableCount > 20) {
            // Runs for every text past table 20, even after an error; a later text containing the
            // same word replaces the stored line.
            String value = String.valueOf(chars, start, length).trim();
            if (value.contains("Server")) {
                result.server = value;
            } else if (value.contains("Queries")) {
                result.serverQueries = value;
            } else if (value.contains("Dated")) {
                result.serverDated = value;
            }
        }

    }

    private final void handleScheduleText(final char[] chars, final int start,
            final int length) {
        // Table 24 row 2 holds the number, kept only above three characters, then the name, then
        // run-day cells from cell 4 on. A text naming several days sets only the first in the
        // order MON to SUN, and flags are never cleared here.
        if (tableCount == 24 && rowCount == 2) {
              if (cellCount == 1) {
                  String value = String.valueOf(chars, start, length).trim();
                  if (value.length() > 3) {
                      currentTrain.number = value;
                  }
              } else if (cellCount == 2) {
                  currentTrain.name = String.valueOf(chars, start, length).trim();
              } else if (cellCount > 3) {
                  String value = String.valueOf(chars, start, length).trim();
                  if (value.contains("MON")) {
                      currentTrain.monday = true;
                  } else if (value.contains("TUE")) {
                      currentTrain.tuesday = true;
                  } else if (value.contains("WED")) {
                      currentTrain.wednesday = true;
                  } else if (value.contains("THU")) {
                      currentTrain.thursday = true;
                  } else if (value.contains("FRI")) {
                      currentTrain.friday = true;
                  } else if (value.contains("SAT")) {
                      currentTrain.saturday = true;
                  } else if (value.contains("SUN")) {
                      currentTrain.sunday = true;
                  }
              }

         } else if (tableCount == 25 && rowCount > 3) {
              String value = String.valueOf(chars, start, length).trim();
              if (cellCount == 1 && !value.equals("")) {
                  // Cell 1 starts a new stop, so cells 2 to 10 of the same row fill this stop. A
                  // cell 1 that is not a number is kept as routeString; blank text starts none.
                  currentTrain.halts.add(new TrainHalt());
                  currentStop = currentTrain.halts.get(currentTrain.halts.size()-1);
                  currentStop.train = currentTrain;
                  // routeDate is the time of parsing, not a date read from the page.
                  currentStop.routeDate = new Date();
                  try {
                	  currentStop.number = Integer.parseInt(value);
                  } catch (NumberFormatException e) {
                	  currentStop.routeString = value;
                  }
              } else if (cellCount == 2) {
                  // Cell 3 names the StationInfo made from cell 2 of the same row.
                  currentStop.code = new StationInfo(value);
              } else if (cellCount == 3) {
                  currentStop.code.name = value;
              } else if (cellCount == 4) {
                  // A numeric cell that does not parse leaves the stop's field as it was.
                  try {
                	  currentStop.route = Integer.parseInt(value);
                  } catch (NumberFormatException e) {
                  }
              } else if (cellCount == 5) {
                  currentStop.arrival = value;
              } else if (cellCount == 6) {
                  currentStop.departure = value;
              } else if (cellCount == 7) {
                  currentStop.haltTime = value;
              } else if (cellCount == 8) {
                  try {
                	  currentStop.distance = Integer.parseInt(value);
                  } catch (NumberFormatException e) {
                  }
              } else if (cellCount == 9) {
                  try {
                	  currentStop.day = Integer.parseInt(value);
                  } catch (NumberFormatException e) {
                  }
              } else if (cellCount == 10) {
                  currentStop.remarksIR = value;
              }
         }
    }

    private final void handleTrainNameText(final char[] chars, final int start,
            final int length) {
        // The searched name sits in table 24, row 5, cell 3; setting it makes characters stop
        // calling handleScheduleText.
        if (tableCount == 24 && rowCount == 5 && cellCount == 3) {
              currentTrain.inputTrainName = String.valueOf(chars, start,
                       length).trim();
         } else if (tableCount == 26 && rowCount > 3) {
              // search results
              String value = String.valueOf(chars, start, length).trim();
              // Each result row creates a new TrainInfo with two stops (1 = from, 2 = to), copying
              // the schedule date and task from the main train. The result is added to matches
              // only when cell 6 arrives, so a row without it is dropped.
              if (cellCount == 1 && value.length() > 0) {
                  currentMatch = new TrainInfo();
                  currentMatch.number = value;
                  currentMatch.scheduleDate = currentTrain.scheduleDate;
                  currentMatch.task = currentTrain.task;
              } else if (cellCount == 2) {
                  currentMatch.name = value;
              } else if (cellCount == 3) {
                  currentMatch.halts.add(new TrainHalt());
                  currentStop = currentMatch.halts.get(currentMatch.halts.size()-1);
                  currentStop.train = currentMatch;
                  currentStop.number = 1;
                  // Result rows give only station names, so the code is a single space and the
                  // name comes from the cell.
                  currentStop.code = new StationInfo(" ");
                  currentStop.code.name = value;
              } else if (cellCount == 4) {
                  currentStop.departure = value;
              } else if (cellCount == 5) {
                  currentMatch.halts.add(new TrainHalt());
                  currentStop = currentMatch.halts.get(currentMatch.halts.size()-1);
                  currentStop.train = currentMatch;
                  // The to-station is numbered 2; cell 6 completes it with the arrival time and
                  // commits the whole match.
                  currentStop.number = 2;
                  currentStop.code = new StationInfo(" ");
                  currentStop.code.name = value;
              } else if (cellCount == 6) {
                  currentStop.arrival = value;
                  currentTrain.matches.add(currentMatch);
              }
         }

     }

    private void handleTrainsBetweenStationsText(final char[] chars, final int start,
            final int length) {
        /*
         * to parse: trains between stations
         */
        if (tableCount == 25 && rowCount == 4) {
            // Station cells look like "Name - [CODE]"; splitting on "[" gives the name and
            // "CODE]". Text without "[", such as blank text around an inner tag, holds no station.
            String[] nameAndCode = String.valueOf(chars, start, length).trim()
                    .split("\\[");
            // Example: "Alpha - [ABC]" splits into "Alpha - " and "ABC]", giving name "Alpha" and
            // code "ABC"; cell 1 is the origin and cell 2 the destination. Every hyphen in the
            // name is removed, not only the separator.
            if (nameAndCode.length < 2) {
                return;
            } else if (cellCount == 1) {
                currentTrainList.fromName = nameAndCode[0].replace("-",
                        "").trim();
                currentTrainList.fromCode = nameAndCode[1].replace("]",
                        "").trim();
            } else if (cellCount == 2) {
                currentTrainList.toName = nameAndCode[0].replace("-", "")
                        .trim();
                currentTrainList.toCode = nameAndCode[1].replace("]", "")
                        .trim();
            }
        } else if (tableCount == 25 && rowCount == 0 && cellCount == 0
                && heading3Count > 0) {
            // These errors go on currentTrainList, not result, so characters keeps parsing later
            // tables. Each text call is appended after a space, joining details split over several
            // calls or elements.
            currentTrainList.errorMsg = "irail error in error details";
            if (currentTrainList.errorDetails != null) {
                currentTrainList.errorDetails += " "
                        + String.valueOf(chars, start, length).trim();
            } else {
                currentTrainList.errorDetails = String.valueOf(chars, start,
                        length).trim();
            }
        } else if (tableCount == 26 && rowCount == 2 && cellCount == 2) {
            // Any text reaching row 2 cell 2 of table 26 is treated as an error and appended the
            // same way.
            currentTrainList.errorMsg = "irail error in error details";
            if (currentTrainList.errorDetails != null) {
                currentTrainList.errorDetails += " "
                        + String.valueOf(chars, start, length).trim();
            } else {
                currentTrainList.errorDetails = String.valueOf(chars, start,
                        length).trim();
            }
        } else if (tableCount == 28 && rowCount == 0 && cellCount == 0
                && heading3Count > 0) {
            // The first text call here sets the comment and later ones are ignored; the row 1
            // branch at the end can still replace it.
            if (currentTrainList.comment == null) {
                currentTrainList.comment = String.valueOf(chars, start, length)
                        .trim();
            }
        } else if (tableCount == 27 && rowCount > 3) {
            String value = String.valueOf(chars, start, length).trim();
            if (cellCount == 1 && !value.equals("")) {
                // Cell 1 creates a new train, unless its text is blank. Cells 3 to 6 update
                // currentStop, which handleStartTag created from the title attribute of cells 2
                // and 4 in the same row.
                currentTrain = new TrainInfo();
                currentTrainList.trains.add(currentTrain);
                currentTrain.trainList = currentTrainList;
                currentTrain.number = value;
            } else if (cellCount == 2 && !value.equals("")) {
                currentTrain.name = value;
            } else if (cellCount == 3 && !value.equals("")) {
                currentStop.code.name = value;
            } else if (cellCount == 4) {
                currentStop.departure = value;
                // The departure stop joins halts when cell 4 text arrives, after cell 3 named the
                // stop that handleStartTag made at cellCount 2.
                currentTrain.halts.add(currentStop);
            } else if (cellCount == 5) {
                currentStop.code.name = value;
            } else if (cellCount == 6) {
                currentStop.arrival = value;
                // Cell 5 names and cell 6 completes the stop made at cellCount 4, which is then
                // added after the departure stop.
                currentTrain.halts.add(currentStop);
            } else if (cellCount == 7) {
                // Table 27 has a travel-time column in cell 7, so its run days occupy cells 8 to
                // 14; a cell containing "Y" sets that day.
                currentTrain.travelTime = value;
            } else {
                // rundays
                if (cellCount == 8) {
                     // MON
                    if (value.contains("Y")) {
                        currentTrain.monday = true;
                    }
                } else if  (cellCount == 9) {
                     // TUE
                    if (value.contains("Y")) {
                        currentTrain.tuesday = true;
                    }
                } else if  (cellCount == 10) {
                     // WED
                    if (value.contains("Y")) {
                        currentTrain.wednesday = true;
                    }
                } else if  (cellCount == 11) {
                     // THU
                    if (value.contains("Y")) {
                        currentTrain.thursday = true;
                    }
                } else if  (cellCount == 12) {
                     // FRI
                    if (value.contains("Y")) {
                        currentTrain.friday = true;
                    }
                } else if  (cellCount == 13) {
                     // SAT
                    if (value.contains("Y")) {
                        currentTrain.saturday = true;
                    }
                } else if  (cellCount == 14) {
                     // SUN
                    if (value.contains("Y")) {
                        currentTrain.sunday = true;
                    }
                }
            }
        } else if (tableCount == 28 && rowCount > 2) {
            // Table 28 is read like table 27 but has no travel-time column, so its run days sit in
            // cells 7 to 13, and its train rows start at row 3 instead of 4.
            String value = String.valueOf(chars, start, length).trim();
            if (cellCount == 1 && !value.equals("")) {
                currentTrain = new TrainInfo();
                currentTrainList.trains.add(currentTrain);
                currentTrain.trainList = currentTrainList;
                currentTrain.number = value;
            } else if (cellCount == 2 && !value.equals("")) {
                currentTrain.name = value;
            } else if (cellCount == 3 && !value.equals("")) {
                currentStop.code.name = value;
            } else if (cellCount == 4) {
                currentStop.departure = value;
                currentTrain.halts.add(currentStop);
            } else if (cellCount == 5) {
                currentStop.code.name = value;
            } else if (cellCount == 6) {
                currentStop.arrival = value;
                currentTrain.halts.add(currentStop);
            } else {
                // rundays
                if (cellCount == 7) {
                     // MON
                    if (value.contains("Y")) {
                        currentTrain.monday = true;
                    }
                } else if  (cellCount == 8) {
                     // TUE
                    if (value.contains("Y")) {
                        currentTrain.tuesday = true;
                    }
                } else if  (cellCount == 9) {
                     // WED
                    if (value.contains("Y")) {
                        currentTrain.wednesday = true;
                    }
                } else if  (cellCount == 10) {
                     // THU
                    if (value.contains("Y")) {
                        currentTrain.thursday = true;
                    }
                } else if  (cellCount == 11) {
                     // FRI
                    if (value.contains("Y")) {
                        currentTrain.friday = true;
                    }
                } else if  (cellCount == 12) {
                     // SAT
                    if (value.contains("Y")) {
                        currentTrain.saturday = true;
                    }
                } else if  (cellCount == 13) {
                     // SUN
                    if (value.contains("Y")) {
                        currentTrain.sunday = true;
                    }
                }
            }
        } else if ((tableCount == 29 || tableCount == 28) && rowCount == 1) {
            // Row 1 of table 28 or 29 holds a note; text over 16 characters replaces any comment
            // set earlier.
            String value = String.valueOf(chars, start, length).trim();
            if (value.length() > 16) {
                currentTrainList.comment = value;
            }
        }

    }

    private void handleAvailabilityText(final char[] chars, final int start,
            final int length) {
        /*
         * to parse: seat availability per class and date
         */
        if (tableCount == 24 && rowCount == 2 && cellCount == 1) {
            // Only texts longer than 10 characters are tried, since a bare dd-MM-yyyy date is
            // exactly 10.
            String value = String.valueOf(chars, start, length).trim();
            // DD-MM-YYYY HH:MM
            if (value.length() > 10) {
                // The text up to and including the first colon is dropped and the rest parsed as
                // dd-MM-yyyy HH:mm. With no colon, indexOf gives -1, so the whole text is parsed,
                // and a parse failure leaves arrivalDate as it was.
                value = value.substring(value.indexOf(':') + 1);
                try {
                    currentAvailability.arrivalDate = dateTimeFormat
                            .parse(value);
                } catch (ParseException e) {
                    // ignore
                }
            }
        } else if (tableCount == 24 && rowCount == 3) {
            String value = String.valueOf(chars, start, length).trim();
            // Number and name are kept only above four characters; cell 3 is not read.
            if (cellCount == 1) {
                if (value.length() > 4) {
                    currentAvailability.train.number = value;
                }
            } else if (cellCount == 2) {
                if (value.length() > 4) {
                    currentAvailability.train.name = value;
                }
            } else if (cellCount == 4) {
                currentAvailability.sourceName = value;
            } else if (cellCount == 5) {
                currentAvailability.destinationName = value;
            } else if (cellCount == 6) {
                currentAvailability.quotaName = value;
            }
        } else if (tableCount == 25
                && (rowCount == 4 || currentAvailability.arrivalDate != null
                        && rowCount == 5)) {
            // The condition reads rowCount == 4 || (arrivalDate != null && rowCount == 5), since
            // && binds first. With an arrival date, rows 4 and 5 are both header rows and data
            // starts at row 6. The third and fourth th name the two classes; for example "Class -
            // SL" becomes "SL".
            if (headerCount == 3) {
                String value = String.valueOf(chars, start, length).trim();
                firstClassIndex = PnrHelper.indexOfClass(value.replace(
                            "Class -",
                            "").trim(), false);
            } else if (headerCount == 4) {
                String value = String.valueOf(chars, start, length).trim();
                secondClassIndex = PnrHelper.indexOfClass(value.replace(
                            "Class -",
                            "").trim(), false);
            }
        } else if (tableCount == 25 && rowCount > 4) {
            String value = String.valueOf(chars, start, length).trim();
            // Each data row gives a date in cell 2 and the availability text of the two class
            // columns in cells 3 and 4, keyed by that date. An unparsable date sets currentDate to
            // null and prints the stack trace.
            if (cellCount == 2 && !value.equals("")) {
                try {
                    currentDate = dashDateFormat.parse(value);
                } catch (ParseException e) {
                    currentDate = null;
                    e.printStackTrace();
                }
            } else if (cellCount == 3 && firstClassIndex >= 0) {
            	currentAvailability.classAvailability[firstClassIndex]
                        .put(currentDate, value);
            } else if (cellCount == 4 && secondClassIndex >= 0) {
               	currentAvailability.classAvailability[secondClassIndex]
                        .put(currentDate, value);
            }
        }
    }

    private void handleFareText(final char[] chars, final int start,
            final int length) {
        /*
         * Fare header table1 and table2
         */
        if (tableCount == 24 && rowCount == 7) {
             // Row 7 of table 24 holds the train, travel date, route and concession code; an
             // unparsable date leaves travelDate unchanged.
             String value = String.valueOf(chars, start, length).trim();
             if (cellCount == 1) {
             	currentFare.train.number = value;
             } else if (cellCount == 2) {
             	 currentFare.train.name = value;
	         } else if (cellCount == 3) {
	             try {
	           		 currentFare.travelDate = dashDateFormat.parse(value);
	           	 } catch (ParseException e) {
	           	 }
	         } else if (cellCount == 4) {
	            currentFare.sourceName = value;
	         } else if (cellCount == 5) {
	            currentFare.destinationName = value;
	         } else if (cellCount == 6) {
	            currentFare.concessionCode = value;
	         }

        } else if (tableCount == 25 && rowCount == 3) {
            String value = String.valueOf(chars, start, length).trim();
            if (cellCount == 1) {
              	// Row 3 of table 25 gives the train type and the distance; a distance that is not
              	// an integer is ignored.
              	currentFare.train.type = value;
            } else if (cellCount == 2) {
                try {
               		 currentFare.distance = Integer.parseInt(value);
               	 } catch (NumberFormatException e) {
               	 }
            }
        } else if (tableCount == 26 && rowCount == 3 && cellCount == 3) {
            // Tested before the generic cell 1 and cell 2 rules below; the prefix "Class -- " is
            // stripped, so "Class -- SL" becomes "SL".
            String value = String.valueOf(chars, start, length).trim();
            currentFare.className = value.replace("Class -- ", "")
                        .trim();
        } else if (tableCount == 26 && cellCount == 1) {
            String value = String.valueOf(chars, start, length).trim();
            // The first matching word wins, so order matters. A label such as "Total including
            // Tatkal" hits Tatkal before Total, gets category 6 and lands in totalIncludingTatkal.
            if (value.contains("Base")) {
                fareCategory = 1;
            } else if (value.contains("Reservation")) {
                fareCategory = 2;
            } else if (value.contains("Superfast")) {
                fareCategory = 3;
            } else if (value.contains("Other")) {
                fareCategory = 4;
            } else if (value.contains("Tatkal")) {
                fareCategory = 6;
            } else if (value.contains("Total")) {
                fareCategory = 5;
            } else if (value.contains("Concession")) {
                fareCategory = 7;
            } else if (value.contains("Net")) {
                fareCategory = 8;
            } else if (value.contains("Service")) {
                fareCategory = 9;
            } else if (value.contains("Catering")) {
                fareCategory = 10;
            }
        } else if (tableCount == 26 && cellCount == 2) {
            String value = String.valueOf(chars, start, length).trim();
            try {
                // The amount in cell 2 goes to the field for the category set by cell 1 of the
                // same row; text that is not a plain integer, such as a decimal, is skipped.
                switch (fareCategory) {
                case 1:
                	 currentFare.baseFare = Integer.parseInt(value);
                     break;
                case 2:
                    currentFare.reservationCharges = Integer.parseInt(value);
                    break;
                case 3:
                    currentFare.superfastCharges = Integer.parseInt(value);
                    break;
                case 4:
                    currentFare.otherCharges = Integer.parseInt(value);
                    break;
                case 5:
                    currentFare.total = Integer.parseInt(value);
                    break;
                case 6:
                    currentFare.totalIncludingTatkal = Integer.parseInt(value);
                    break;
                case 7:
                    currentFare.concession = Integer.parseInt(value);
                    break;
                case 8:
                    currentFare.net = Integer.parseInt(value);
                    break;
                case 9:
                    currentFare.serviceCharges = Integer.parseInt(value);
                    break;
                case 10:
                    currentFare.cateringCharges = Integer.parseInt(value);
                    break;
                }
            } catch (NumberFormatException e) {
            }
        }
    }

// ---------------------------------------------------------------

    /**
     * Resets the row and cell counters at the end of a table,
     * and the cell counter at the end of a row.
     */
    @Override
    public void endElement(final String uri, final String localName,
            final String qName) {
        // headerCount resets only here, so th cells are numbered across the whole table.
        // tableCount is never reset in this class, so it keeps counting through the document.
        if (localName.equals("table")) {
            rowCount = 0;
            cellCount = 0;
            headerCount = 0;
        } else if (localName.equals("tr")) {
            // A row end restarts cell numbering, so the first td of each row is cell 1.
            cellCount = 0;
        }
    }

    @Override
    public void warning(final SAXParseException exception) {
        // Parser warnings are only logged at verbose level; errors keep DefaultHandler's
        // behaviour, where fatal errors throw.
        Log.v("PNR_status", "warning: " + exception.toString());
    }

}
