/*
 * Holds one calendar fare in a form Java serialization can write whole, so a fare can be stored as
 * a record bin value and read back as this same type.
 */
package com.pelvevan.cache.flight;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One fare of the calendar, stored whole under its journey date.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FlightFareCalendarParams implements Serializable {

  /**
   * Fixed at 1; changing it makes fares already stored fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  private String env;
  private String keyPrefix;
  private String source;
  private String destination;
  private Date journeyDate;
  private Double price;
  private int fareSourceId;
  private Boolean isHandBaggageFare;
}
