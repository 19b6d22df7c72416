/*
 * Contract for caching rail fares per journey date, by sector and time of day, and reading them
 * back as date-to-fare maps.
 */
package com.pelvevan.rail;

import com.pelvevan.cache.rails.RailFareCalendarParams;
import com.pelvevan.cache.rails.RailFareCalendarRequest;
import com.pelvevan.constant.TimeOfDay;

import java.util.Date;
import java.util.Map;

public interface RailFareCalendarDAO {
	boolean storeCalendarInformation(Map<TimeOfDay,RailFareCalendarParams> timeWisePrice);
	Map<Date,Integer> getCalendarInformation(RailFareCalendarRequest request);
}
