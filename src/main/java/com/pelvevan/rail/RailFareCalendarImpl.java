/*
 * Caches rail fare calendars in the Aerospike set "rail" under the RAIL flow. Each record is keyed
 * by sector and time of day and holds one bin per journey date, with the price stored as text.
 * storeCalendarInformation writes one record per time-of-day entry. getCalendarInformation
 * rebuilds the key from the request's source, destination and time-of-day ID, reads that record
 * and turns its bins into a date-to-fare map. Both sides share getKey and the yyyy-MM-dd format,
 * so reads find data only while these stay in step.
 */
package com.pelvevan.rail;

import com.pelvevan.base.AerospikeConfigurationParams;
import com.pelvevan.base.BaseImpl;
import com.pelvevan.base.aerospike.AerospikeUtil;
import com.pelvevan.base.aerospike.Flow;
import com.pelvevan.base.util.ViaCacheUtils;
import com.pelvevan.cache.rails.RailFareCalendarParams;
import com.pelvevan.cache.rails.RailFareCalendarRequest;
import com.pelvevan.common.ViaAerospikeClientConfigParams;
import com.pelvevan.constant.TimeOfDay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RailFareCalendarImpl extends BaseImpl implements RailFareCalendarDAO{
	
	private static final Logger log = LoggerFactory.getLogger(RailFareCalendarImpl.class);
	/**
	 * Journey dates are used as bin names in yyyy-MM-dd form, both on write and on read. One
	 * formatter per thread, since a SimpleDateFormat can't be shared between threads.
	 */
	private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	public static final String RAIL_FARE_CALENDAR = "RAIL_FARE_CALENDAR";
	private static String SET = "rail";
	
	
	@Override
	public boolean storeCalendarInformation(Map<TimeOfDay,RailFareCalendarParams> timeWisePrice) {

		try {
			for(Map.Entry<TimeOfDay, RailFareCalendarParams> entry : timeWisePrice.entrySet()) {
				Map<String, String> binMap = new HashMap<>();
				RailFareCalendarParams fareCalParams = entry.getValue();
				// Each write carries a single bin named by the journey date in yyyy-MM-dd form,
				// with the price in String.valueOf form.
				binMap.put(getJourneyDateStringFormat(fareCalParams.getJourneyDate()), String.valueOf(fareCalParams.getPrice()));
				ViaAerospikeClientConfigParams clientParams =
						ViaAerospikeClientConfigParams
								.builder()
								.writePolicy(AerospikeUtil.getWritePolicyWithExpirationTime(ViaCacheUtils.ONE_HOUR_SECOND))
								.build();
				// The key is "RAIL_FARE_CALENDAR_", then the sector, then "_" and the TimeOfDay
				// name.
				if (!AerospikeUtil.putValueInAero(getKey(RAIL_FARE_CALENDAR, fareCalParams.getSector(), entry.getKey().name()), binMap, clientParams, getConfigurationParams())) {
					return false;
				}
			}
			
			// Returns true only if every entry was written. On a failed write or an exception the
			// loop stops, and entries already written stay.
			return true;
		}
		catch (Exception e) {
			log.error("Exception Storing Data in New Aerospike", e);
		}
		return false;
	}
	
	private static AerospikeConfigurationParams getConfigurationParams() {
		return AerospikeUtil.getAerospikeConfiguration(Flow.RAIL.name()).setSet(SET);
	}
	 
	@Override
	public Map<Date, Integer> getCalendarInformation(RailFareCalendarRequest request) {
		// The sector here is always "source-dest", so fares are found only if stored sectors were
		// built the same way; source "A" and destination "B" give "A-B".
		String key = getKey(RAIL_FARE_CALENDAR, getTrainSectorFromSourceDest(request.getSource(), request.getDestination()),
				TimeOfDay.getTimeOfDayById(request.getTimeOfDay()).name());
		ViaAerospikeClientConfigParams clientParams =
				ViaAerospikeClientConfigParams
						.builder()
						.writePolicy(AerospikeUtil.getWritePolicyWithExpirationTime(ViaCacheUtils.ONE_HOUR_SECOND))
						.build();

		return getDateWiseFareCalendar(AerospikeUtil.getValuesFromAero(key, clientParams, getConfigurationParams()));

	}
	
	/**
	 * Returns an empty map, not null, when the record is missing or has no bins.
	 */
	private static Map<Date, Integer> getDateWiseFareCalendar(Map<String, String> railFareCalendarData) {
		Map<Date, Integer> railFareCalendarMap = new HashMap<>();
		if (MapUtils.isEmpty(railFareCalendarData))
			return railFareCalendarMap;

		railFareCalendarData.entrySet().forEach(entry ->
				populateDateWiseFareCalendar(railFareCalendarMap, entry)
		);
		return railFareCalendarMap;
	}
	
	private static void populateDateWiseFareCalendar(Map<Date, Integer> railFareCalendarMap, Map.Entry<String, String> entry) {

		try {
			// Prices are parsed as doubles and truncated to int, so "1250.75" becomes 1250; a bin
			// whose value fails to parse is logged and left out.
			railFareCalendarMap.put(
					getJourneyDateStringFormat(entry.getKey()), (int)Double.parseDouble(entry.getValue()));
		}
		catch (Exception e) {
			log.error("Parsing Exception for Date {}", entry.getKey());
		}
	}
	
	/**
	 * Joins the parts with underscores; a null part appears as "null".
	 */
	private static String getKey(String keyType, String sector, String timeOfDay) {
		StringJoiner key =  new StringJoiner("_");
		key.add(keyType);
		key.add(sector);
		key.add(timeOfDay);
		return key.toString();
	}
	
	/**
	 * Returns null after logging when the text is not in yyyy-MM-dd form.
	 */
	private static Date getJourneyDateStringFormat(String date) {
		try {
			return sdf.get().parse(date);
		} catch (ParseException e) {
			log.error("Exception while parsing Date {} ", e);
		}
		return null;
	}
	private static String getJourneyDateStringFormat(Date date) {
		return sdf.get().format(date);
	}


	public static String getTrainSectorFromSourceDest(String source, String dest) {
		return source+"-"+dest;
	}

}
