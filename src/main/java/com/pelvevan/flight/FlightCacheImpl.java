/*
 * Caches flight search results in the FLIGHT flow's FLIGHT_CACHE set. The record key is the search
 * query serialised to JSON after its misc search data is cleared. Within that record, each misc
 * data ID gets its own bin holding the flight list, next to store time and expiry bins. getKey
 * clears the misc data on the caller's object, so every method reads the misc data ID before
 * building the key. A query that has been through getKey throws NullPointerException if stored or
 * looked up again, unless its misc data is set anew.
 */
package com.pelvevan.flight;

import com.pelvevan.base.AerospikeConfigurationParams;
import com.pelvevan.base.BaseImpl;
import com.pelvevan.base.aerospike.AerospikeUtil;
import com.pelvevan.base.aerospike.Flow;
import com.pelvevan.cache.flight.FlightCacheData;
import com.pelvevan.cache.flight.SearchQueryData;
import com.pelvevan.common.ViaAerospikeClientConfigParams;
import com.pelvevan.uapi.helper.gson.GsonWrapper;
import com.pelvevan.uapi.helper.gson.WebFieldNamingStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlightCacheImpl extends BaseImpl implements FlightCacheDAO {

  private static final Logger log = LoggerFactory.getLogger(FlightCacheImpl.class);

  private static final String FLIGHT_LIST = "FLIGHT_LIST";
  private static final String STORE_TS = "STORE_TS";
  private static final String FLIGHT_CACHE = "FLIGHT_CACHE";
  private static final String EXPIRY_TIME = "EXPIRY_TIME";

  public AerospikeConfigurationParams getConfigurationParams() {
    return AerospikeUtil.getAerospikeConfiguration(Flow.FLIGHT.name()).setSet(FLIGHT_CACHE);
  }

  @Override
  public boolean store(FlightCacheData cacheData) {
    // Must run before getKey, which nulls the misc data this reads; it sits outside the try, so
    // its failure propagates to the caller.
    String miscKey = getMiscDataId(cacheData.getSearchQuery());
    String key = getKey(cacheData.getSearchQuery());
    // A blank misc data ID means there is no bin name, so nothing is written and false is
    // returned.
    if (StringUtils.isBlank(miscKey)) {
      return false;
    }
    boolean isSuccess = false;
    try {
      ViaAerospikeClientConfigParams clientParams =
          ViaAerospikeClientConfigParams.builder()
              .writePolicy(
                  AerospikeUtil.getWritePolicyWithExpirationTime(cacheData.getTtl()))
              .build();
      Map<String, Object> binMap = new HashMap<String, Object>();
      // The bin is named by the misc data ID, so queries that differ only in that ID share one
      // record key but use separate bins.
      binMap.put(miscKey, cacheData.getFlights());
      binMap.put(STORE_TS, new Date());
      binMap.put(EXPIRY_TIME, cacheData.getExpiryTime());
      isSuccess = AerospikeUtil.putValueInAero(key, binMap, clientParams, getConfigurationParams());
    } catch (Exception e) {
      // Any exception is logged without its stack trace and reported as false.
      log.error("Unable to store cache in aerospike for key {}", key);
    }
    return isSuccess;
  }

  private String getMiscDataId(SearchQueryData searchQuery) {
    return searchQuery.getMiscSearchData().getMiscDataID();
  }

  @SuppressWarnings({"unchecked"})
  @Override
  public Optional<FlightCacheData> getCacheResult(SearchQueryData searchQuery) {
    List<String> binNameList =
        new ArrayList<>(Arrays.asList(EXPIRY_TIME, STORE_TS, getMiscDataId(searchQuery)));
    // Read here because the getKey call on the next line clears the misc data.
    String miscKey = getMiscDataId(searchQuery);
    // After getKey, searchQuery has no misc data, and that cleared query is what the returned
    // cache data carries.
    Map<String, Object> flightListMap = AerospikeUtil.getValuesFromAero(getKey(searchQuery), binNameList, null, getConfigurationParams());
    // A record stored under another misc data ID holds no bin for this one: nothing is cached.
    if (MapUtils.isEmpty(flightListMap) || !flightListMap.containsKey(miscKey)) {
      return Optional.ofNullable(null);
    }
    @SuppressWarnings("unchecked")
    List<byte[]> flightList = (List<byte[]>) flightListMap.get(miscKey);
    Date storeTs = (Date) flightListMap.get(STORE_TS);
    // Absent or zero expiry becomes -1; a stored 45 stays 45.
    int expiryTime = -1;
    if (Objects.nonNull(flightListMap.get(EXPIRY_TIME))
        && ((Integer) flightListMap.get(EXPIRY_TIME)) != 0) {
      expiryTime = ((Integer) flightListMap.get(EXPIRY_TIME)).intValue();
    }
    FlightCacheData cacheData =
        FlightCacheData.builder().storeTime(storeTs).flights(flightList).searchQuery(searchQuery)
            .expiryTime(expiryTime).build();
    return Optional.of(cacheData);
  }

  private String getKey(SearchQueryData searchQuery) {
    // Mutates the caller's query; the JSON uses the field names that WebFieldNamingStrategy gives.
    searchQuery.setMiscSearchData(null);
    return new GsonWrapper(new WebFieldNamingStrategy()).buildGson().toJson(searchQuery);
  }

  @Override
  public void removeFlightFromCache(SearchQueryData searchQuery, byte[] flightToRemove) {

    FlightCacheData flightCacheData = getCacheResult(searchQuery).orElse(null);
    if (Objects.nonNull(flightCacheData)) {
      String key = getKey(searchQuery);
      // Deletes the whole record, so the cached lists for every misc data ID of this query go
      // together.
      deleteKey(key);
    }
  }

  public void deleteAllKeysInSet() {
    // Removes every record in FLIGHT_CACHE, not just one query's.
    AerospikeUtil.deleteAllKeysInSet(getConfigurationParams());
  }

  public void deleteKey(String key) {
    AerospikeUtil.deleteKey(key, getConfigurationParams());
  }

  public void deleteCacheKey(SearchQueryData searchQuery) {
    deleteKey(getKey(searchQuery));
  }
}
