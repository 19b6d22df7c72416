package com.pelvevan.cache.flight;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A fare calendar read: one sector and time of day, every month from startDate to endDate.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FlightFareCalendarRequest {

  private String env;
  private String keyPrefix;
  private String source;
  private String destination;
  /**
   * The id of a TimeOfDay.
   */
  private int timeOfDay;
  private Date startDate;
  private Date endDate;
}
