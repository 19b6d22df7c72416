/*
 * Keeps low-fare calendars in the FLIGHT flow's FLIGHT_FARE_CALENDAR_V1 set, one record per
 * environment, key prefix, sector, month and time of day, with one bin per journey date.
 * storeFareCalendarInformation writes each time-of-day entry after asking isLowFareAlreadyExists,
 * which reads that date back through getFareCalendarInformation. That read walks month by month
 * over the requested range and merges all the bins it finds. Bin names come from sdf and the month
 * part of keys from sdfMonthYear, so writes and lookups must format dates the same way.
 */
package com.pelvevan.flight;

import com.eos.b2c.util.DateUtility;
import com.pelvevan.base.AerospikeConfigurationParams;
import com.pelvevan.base.BaseImpl;
import com.pelvevan.base.aerospike.AerospikeUtil;
import com.pelvevan.base.aerospike.Flow;
import com.pelvevan.cache.flight.FlightFareCalendarData;
import com.pelvevan.cache.flight.FlightFareCalendarParams;
import com.pelvevan.cache.flight.FlightFareCalendarRequest;
import com.pelvevan.common.ViaAerospikeClientConfigParams;
import com.pelvevan.constant.TimeOfDay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlightFareCalendarImpl extends BaseImpl implements FlightFareCalendarDAO {

  private static final Logger log = LoggerFactory.getLogger(FlightFareCalendarImpl.class);

  public static final String FLIGHT_FARE_CALENDAR = "FLIGHT_FARE_CALENDAR_V1";
  /**
   * Bin names for journey dates use this format; key month segments use sdfMonthYear. One
   * formatter per thread, since a SimpleDateFormat can't be shared between threads.
   */
  private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM/dd/yyyy"));
  private static ThreadLocal<SimpleDateFormat> sdfMonthYear = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM_yyyy"));

  public AerospikeConfigurationParams getConfigurationParams() {
    return AerospikeUtil.getAerospikeConfiguration(Flow.FLIGHT.name()).setSet(FLIGHT_FARE_CALENDAR);
  }

  @Override
  public boolean storeFareCalendarInformation(FlightFareCalendarData fareCalendardata,
      String keyPrefix) {

    // Each time-of-day entry is checked and written on its own, with one single-bin write each.
    for (Map.Entry<TimeOfDay, FlightFareCalendarParams> entry : fareCalendardata
        .getTimeWiseFareCalendar().entrySet()) {
      Map<String, FlightFareCalendarParams> binMap =
          new HashMap<String, FlightFareCalendarParams>();
      FlightFareCalendarParams fareCalParams = entry.getValue();
      // Env and prefix must be set on the params before the existence check, which builds its
      // request from them.
      fareCalParams.setEnv(fareCalendardata.getEnv());
      fareCalParams.setKeyPrefix(keyPrefix);
      String key =
          getKey(fareCalendardata.getEnv(),
              keyPrefix,
              FLIGHT_FARE_CALENDAR, getFlightSectorFromSourceDest(fareCalParams.getSource(),
                  fareCalParams.getDestination()),
              fareCalParams.getJourneyDate(), entry.getKey().name());

      // A write is skipped only when a cheaper fare from a different source or baggage type is
      // already stored for that date.
      if (!isLowFareAlreadyExists(fareCalParams, key, entry.getKey())) {
        log.debug(
            "Storing low fare calendar for source {}, destination {} , date {} , fareSourceId {} and price is {}",
            fareCalParams.getSource(), fareCalParams.getDestination(),
            sdf.get().format(fareCalParams.getJourneyDate()),
            fareCalParams.getFareSourceId(), fareCalParams.getPrice());
        binMap.put(sdf.get().format(fareCalParams.getJourneyDate()), fareCalParams);
        ViaAerospikeClientConfigParams clientParams =
            ViaAerospikeClientConfigParams.builder()
                .writePolicy(
                    AerospikeUtil.getWritePolicyWithExpirationTime(fareCalendardata.getTtl()))
                .build();
        // A failed write stops the loop and reports false.
        if (!AerospikeUtil.putValueInAero(key, binMap, clientParams, getConfigurationParams())) {
          return false;
        }
      }
    }
    // Also true when every entry was skipped or the calendar map is empty.
    return true;
  }

  private boolean isLowFareAlreadyExists(FlightFareCalendarParams fareCalParams, String key,
      TimeOfDay timeOfDay) {
    // Start and end are both the journey date, so exactly one month record is read.
    FlightFareCalendarRequest fareCalendarRequest =
        FlightFareCalendarRequest.builder().env(fareCalParams.getEnv())
            .source(fareCalParams.getSource())
            .destination(fareCalParams.getDestination())
            .timeOfDay(timeOfDay.getId()).keyPrefix(fareCalParams.getKeyPrefix())
            .startDate(fareCalParams.getJourneyDate()).endDate(fareCalParams.getJourneyDate())
            .build();
    Map<String, FlightFareCalendarParams> existingFareCalendar =
        getFareCalendarInformation(fareCalendarRequest);
    // Bins are looked up by the MM/dd/yyyy date string, the same form that store writes.
    if (MapUtils.isNotEmpty(existingFareCalendar) && existingFareCalendar
        .get(sdf.get().format(fareCalParams.getJourneyDate())) != null) {

      Double existingPrice =
          existingFareCalendar.get(sdf.get().format(fareCalParams.getJourneyDate())).getPrice();
      int existingFareSourceId = existingFareCalendar.get(sdf.get().format(fareCalParams.getJourneyDate()))
          .getFareSourceId();
      Boolean isHandbaggageFare = existingFareCalendar.get(sdf.get().format(fareCalParams.getJourneyDate()))
          .getIsHandBaggageFare();
      // Example: a stored 100 from source 1 and a new 120 from source 2 give true, so the write is
      // skipped. A new 120 from source 1 with the same baggage flag gives false, and 120
      // overwrites 100. A null stored baggage flag leaves only the source ID to compare.
      if (existingPrice != null && existingPrice < fareCalParams.getPrice()
          && (existingFareSourceId != fareCalParams.getFareSourceId() || (isHandbaggageFare != null
              && !isHandbaggageFare.equals(fareCalParams.getIsHandBaggageFare())))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Map<String, FlightFareCalendarParams> getFareCalendarInformation(
      FlightFareCalendarRequest request) {
    Map<String, FlightFareCalendarParams> fareCalender =
        new HashMap<String, FlightFareCalendarParams>();

    // Steps one month per record from the first day of the start month, so every month up to the
    // end date's is read. Date bins from every month are merged into one map.
    for (Date currentDate = DateUtils.truncate(request.getStartDate(), Calendar.MONTH); !(currentDate.after(request.getEndDate()));) {
      String key = getKey(request.getEnv(), request.getKeyPrefix(),
          FLIGHT_FARE_CALENDAR,
          getFlightSectorFromSourceDest(request.getSource(), request.getDestination()), currentDate,
          TimeOfDay.getTimeOfDayById(request.getTimeOfDay()).name());
      Map<String, FlightFareCalendarParams> curMonthFareCalender = AerospikeUtil.getValuesFromAero(key, null, null, getConfigurationParams());
      // Missing month records are skipped; every bin of a found record is merged, including dates
      // outside the range.
      if (Objects.nonNull(curMonthFareCalender)) {
        fareCalender.putAll(curMonthFareCalender);
      }
      // Example: a start on the 15th of one month and an end on the 10th two months later read
      // three records, stopping once the first of the fourth month is after the end.
      currentDate = DateUtility.addMonthsToDate(currentDate, 1);
    }
    return fareCalender;
  }

  /**
   * Example: source X and dest Y give X_Y; a null part becomes the text null.
   */
  public static String getFlightSectorFromSourceDest(String source, String dest) {
    return new StringBuilder().append(source)
        .append("_").append(dest).toString();
  }

  /**
   * Joins its parts with underscores, with the date cut to month and year, giving
   * env_prefix_FLIGHT_FARE_CALENDAR_V1_source_dest_MM_yyyy_timeOfDay.
   */
  private static String getKey(String envKey, String prefix, String keyType, String sector,
      Date journeyDate, String timeOfDay) {
    StringJoiner key = new StringJoiner("_");
    key.add(envKey);
    key.add(prefix);
    key.add(keyType);
    key.add(sector);
    key.add(sdfMonthYear.get().format(journeyDate));
    key.add(timeOfDay);
    return key.toString();
  }

  public void deleteAllKeysInSet() {
    AerospikeUtil.deleteAllKeysInSet(getConfigurationParams());
  }

}
