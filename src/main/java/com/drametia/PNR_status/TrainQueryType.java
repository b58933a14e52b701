package com.drametia.PNR_status;

/**
 * Kind of train enquiry a result comes from. The ordinal is stored as page_type in pnrdb, so
 * constants are only ever added at the end.
 */
enum TrainQueryType {
	TRAIN_SCHEDULE, TRAIN_RUNNING_STATUS, TRAIN_NAME_SEARCH, TRAINS_BETWEEN_STATIONS, TRAIN_AVAILABILITY, TRAIN_FARE, CANCELLED_TRAINS
}
