/*
 * Caches bus search results in the VIA_BUS Aerospike flow, using the caller's cache type as the
 * set name and the caller's key prefix as the record key. A record holds three bins: the bus list,
 * the time it was stored and an expiry time. store writes them with the data's TTL, and
 * getCacheResult reads them back into a BusSearchCacheData. removeBusesFromCache drops the whole
 * record once a read finds one.
 */
package com.pelvevan.bus;

import com.pelvevan.base.AerospikeConfigurationParams;
import com.pelvevan.base.BaseImpl;
import com.pelvevan.base.aerospike.AerospikeUtil;
import com.pelvevan.base.aerospike.Flow;
import com.pelvevan.cache.bus.BusSearchCacheData;
import com.pelvevan.cache.bus.SearchQueryData;
import com.pelvevan.common.ViaAerospikeClientConfigParams;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusCacheImpl extends BaseImpl implements BusCacheDAO {

  private static final Logger log = LoggerFactory.getLogger(BusCacheImpl.class);

  /**
   * Bin names shared by store and getCacheResult; renaming one leaves records already written
   * unreadable under the new name.
   */
  private static final String BUS_LIST = "BUS_LIST";
  private static final String STORE_TS = "STORE_TS";
  private static final String EXPIRY_TIME = "EXPIRY_TIME";
  private static final String KEY_DELIM = "_";

  public AerospikeConfigurationParams getConfigurationParams(String set) {
    // Each call gets a fresh copy of the flow's params, so setting the set here leaves the shared
    // configuration untouched.
    return AerospikeUtil.getAerospikeConfiguration(Flow.VIA_BUS.name()).setSet(set);
  }

  @Override
  public boolean store(BusSearchCacheData cacheData, String keyPrefix, String cacheType) {
    boolean isSuccess = false;
    try {
      Map<String, Object> binMap = new HashMap<String, Object>();
      binMap.put(BUS_LIST, cacheData.getBuses());
      binMap.put(STORE_TS, new Date());
      binMap.put(EXPIRY_TIME, cacheData.getExpiryTime());
      ViaAerospikeClientConfigParams clientParams =
          ViaAerospikeClientConfigParams.builder()
              .writePolicy(
                  AerospikeUtil.getWritePolicyWithExpirationTime(cacheData.getTtl()))
              .build();

      // Any exception here is logged without its stack trace and the method returns false.
      isSuccess = AerospikeUtil.putValueInAero(keyPrefix, binMap,
          clientParams, getConfigurationParams(cacheType));
    } catch (Exception e) {
      log.error("Unable to store cache in aerospike for key {}", keyPrefix);
    }
    return isSuccess;
  }

  @SuppressWarnings({"unchecked"})
  @Override
  public Optional<BusSearchCacheData> getCacheResult(SearchQueryData searchQuery, String keyPrefix,
      String cacheType) {

    Map<String, Object> busesListMap = AerospikeUtil.getValuesFromAero(keyPrefix,
        null,
        null, getConfigurationParams(cacheType));
    // A missing or empty record gives an empty Optional rather than null.
    if (MapUtils.isEmpty(busesListMap)) {
      return Optional.ofNullable(null);
    }
    List<byte[]> busesList = (List<byte[]>) busesListMap.get(BUS_LIST);
    Date storeTs = (Date) busesListMap.get(STORE_TS);
    // Absent or zero expiry becomes -1: a stored 0 reads back as -1, a stored 30 as 30.
    int expiryTime = -1;
    if (Objects.nonNull(busesListMap.get(EXPIRY_TIME))
        && ((Integer) busesListMap.get(EXPIRY_TIME)) != 0) {
      expiryTime = ((Integer) busesListMap.get(EXPIRY_TIME)).intValue();
    }
    BusSearchCacheData cacheData = BusSearchCacheData.builder().storeTime(storeTs)
        .buses(busesList).searchQuery(searchQuery).expiryTime(expiryTime).build();
    return Optional.of(cacheData);
  }

  @Override
  public void removeBusesFromCache(SearchQueryData searchQuery, byte[] busesToRemove,
      String keyPrefix,
      String cacheType) {

    BusSearchCacheData busCacheData =
        getCacheResult(searchQuery, keyPrefix, cacheType).orElse(null);
    if (Objects.nonNull(busCacheData)) {
      // The whole record under keyPrefix is deleted, not single buses; if the read finds nothing,
      // nothing is deleted.
      deleteKey(keyPrefix, cacheType);
    }
  }

  private void deleteKey(String key, String set) {
    AerospikeUtil.deleteKey(key, getConfigurationParams(set));
  }

}
