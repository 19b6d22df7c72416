/*
 * Keeps raw byte values under caller-given keys in the FLIGHT_GENERAL set of the FLIGHT
 * configuration, each value in one bin that is also named FLIGHT_GENERAL. The list store hands its
 * writes to a cached thread pool and returns at once. The single store writes on the calling
 * thread and returns that write's result. Each value's own ttl becomes its expiration, and
 * getValue gives null for a missing record or on any error.
 */
package com.pelvevan.flight;

import com.pelvevan.base.AerospikeConfigurationParams;
import com.pelvevan.base.BaseImpl;
import com.pelvevan.base.aerospike.AerospikeUtil;
import com.pelvevan.base.aerospike.Flow;
import com.pelvevan.base.util.ViaCacheUtils;
import com.pelvevan.cache.base.KeyValueData;
import com.pelvevan.common.ViaAerospikeClientConfigParams;
import com.pelvevan.util.thread.ViaExecutors;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raw byte values in the FLIGHT_GENERAL set of the FLIGHT configuration.
 */
public class FlightGeneralDAOImpl extends BaseImpl implements FlightGeneralDAO {

  private static final Logger log = LoggerFactory.getLogger(FlightGeneralDAOImpl.class);

  public static final String FLIGHT_GENERAL = "FLIGHT_GENERAL";
  public static final String DELIM = "@@";
  public static final String UNDERSCORE_DELIM = "_";

  public AerospikeConfigurationParams getConfigurationParams() {
    // The lookup runs again on each call, and a null lookup result makes the chained setSet throw.
    return AerospikeUtil.getAerospikeConfiguration(Flow.FLIGHT.name()).setSet(FLIGHT_GENERAL);
  }

  @Override
  public boolean store(List<KeyValueData> keyValueList) {
    try {
      // A null or empty list counts as stored.
      if (CollectionUtils.isEmpty(keyValueList)) {
        // Nothing is submitted to the pool in this case.
        return true;
      }
      // Writes run on a pool thread, so true returns before they finish. Errors inside the task
      // are not caught by this try.
      ViaExecutors.getCachedThreadPool().submit(() -> {
        keyValueList.forEach(keyValue -> {
          String key = keyValue.getKey();
          // The ttl is taken per entry, so values stored in one list can expire at different
          // times.
          ViaAerospikeClientConfigParams clientParams =
              ViaAerospikeClientConfigParams.builder()
                  .writePolicy(
                      AerospikeUtil.getWritePolicyWithExpirationTime(keyValue.getTtl()))
                  .build();
          Map<String, byte[]> binMap = new HashMap<String, byte[]>();
          // getValue reads this bin name.
          binMap.put(FLIGHT_GENERAL, keyValue.getValue());
          log.debug("Storing data into aerospike for key {} , value {} ", key, keyValue.getValue());
          // The boolean result is not used, so the caller's true says nothing about individual
          // writes.
          AerospikeUtil.putValueInAero(key, binMap, clientParams, getConfigurationParams());
        });
      });
    } catch (Exception e) {
      log.error("Unable to store data in AeroSpike ", e);
    }
    // This is reached both after a normal submit and after a logged exception.
    return true;
  }

  @Override
  public boolean store(KeyValueData data) {
    ViaAerospikeClientConfigParams clientParams =
        ViaAerospikeClientConfigParams.builder()
            .writePolicy(
                AerospikeUtil.getWritePolicyWithExpirationTime(data.getTtl()))
            .build();
    Map<String, byte[]> binMap = new HashMap<String, byte[]>();
    binMap.put(FLIGHT_GENERAL, data.getValue());
    // Nothing in this method catches exceptions, so they reach the caller.
    return AerospikeUtil.putValueInAero(data.getKey(), binMap, clientParams, getConfigurationParams());
  }

  @SuppressWarnings("unused")
  @Override
  public byte[] getValue(String key) {
    byte[] value = null;
    try {
      log.debug("Retreiving value for key {} ", key);
      // Returns before touching the set when no FLIGHT configuration resolves.
      if (!ViaCacheUtils.isCachingLayerEnabled()) {
        return null;
      }

      List<String> binNames = Arrays.asList(FLIGHT_GENERAL);
      Map<String, byte[]> binMap = AerospikeUtil.getValuesFromAero(key, binNames, null, getConfigurationParams());
      if (MapUtils.isNotEmpty(binMap)) {
        // A record without this bin leaves value null.
        value = binMap.get(FLIGHT_GENERAL);
        log.debug("Value retrieved for key {} is {} ", key, value);
      }

    } catch (Exception e) {
      // Any exception, including a failed configuration lookup, ends in a null return, the same as
      // a cache miss.
      log.error("Unable to get fare rules value for key {}", key, e);
    }
    return value;
  }

}
