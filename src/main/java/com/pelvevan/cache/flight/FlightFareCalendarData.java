package com.pelvevan.cache.flight;

import com.pelvevan.constant.TimeOfDay;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Fares to store in the calendar, one for each time of day.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FlightFareCalendarData {

  private String env;
  /**
   * The records' time to live in seconds.
   */
  private int ttl;
  private Map<TimeOfDay, FlightFareCalendarParams> timeWiseFareCalendar;
}
