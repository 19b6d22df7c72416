package com.pelvevan.cache.rails;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One rail fare of the calendar: its sector (source-destination), journey date and price.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RailFareCalendarParams {

  private String sector;
  private Date journeyDate;
  private double price;
}
