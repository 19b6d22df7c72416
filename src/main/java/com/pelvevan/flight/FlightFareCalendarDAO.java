/*
 * Declares writing one fare calendar under a key prefix, and reading the fares for a date range as
 * a map keyed by date string.
 */
package com.pelvevan.flight;

import com.pelvevan.cache.flight.FlightFareCalendarData;
import com.pelvevan.cache.flight.FlightFareCalendarParams;
import com.pelvevan.cache.flight.FlightFareCalendarRequest;

import java.util.Map;

public interface FlightFareCalendarDAO {

  boolean storeFareCalendarInformation(FlightFareCalendarData fareCalendarData, String prefix);

  Map<String, FlightFareCalendarParams> getFareCalendarInformation(
      FlightFareCalendarRequest request);
}
