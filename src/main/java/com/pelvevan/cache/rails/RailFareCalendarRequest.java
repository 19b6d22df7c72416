package com.pelvevan.cache.rails;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A rail fare calendar read: one sector and time of day.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RailFareCalendarRequest {

  private String source;
  private String destination;
  /**
   * The id of a TimeOfDay.
   */
  private int timeOfDay;
}
