/*
 * Caches MapCacheData records in Aerospike under the VIA_INIT flow, in a set the caller names or
 * VIA_INIT_CACHE by default. store writes the data together with a store timestamp, an expiry
 * value and the key, and getCacheResult rebuilds a MapCacheData from the first three. Aerospike
 * errors are caught in both methods: a failed store returns false and a failed read counts as a
 * miss. The delete methods map set names the same way.
 */
package com.pelvevan.initializer;

import com.eos.b2c.util.StringUtility;
import com.pelvevan.base.AerospikeConfigurationParams;
import com.pelvevan.base.BaseImpl;
import com.pelvevan.base.aerospike.AerospikeUtil;
import com.pelvevan.base.aerospike.Flow;
import com.pelvevan.cache.viainit.MapCacheData;
import com.pelvevan.common.ViaAerospikeClientConfigParams;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViaInitializerImpl extends BaseImpl implements ViaInitializerDAO {
    private static final Logger log = LoggerFactory.getLogger(ViaInitializerImpl.class);
    private static final String VIA_CACHE = "VIA_INIT_CACHE";
    private static final String STORE_TS = "STORE_TS";
    private static final String EXPIRY_TIME = "EXPIRY_TIME";

    public AerospikeConfigurationParams getConfigurationParams(final String setName) {
        return AerospikeUtil.getAerospikeConfiguration(Flow.VIA_INIT.name()).
                setSet(getSetName(setName));
    }

    /**
     * Names are uppercased, so "flights" and "FLIGHTS" address the same set; a null or empty name
     * falls back to VIA_INIT_CACHE.
     */
    private String getSetName(final String setName) {
        return StringUtility.isNullOrEmpty(setName) ? VIA_CACHE : setName.toUpperCase();
    }

    @Override
    public boolean store(final MapCacheData cacheData, final String key, final String setName) {
        // Stays false if anything in the try throws, including a null cacheData.
        boolean isSuccess = false;
        try {
            ViaAerospikeClientConfigParams clientParams =
                    ViaAerospikeClientConfigParams
                            .builder()
                            .writePolicy(AerospikeUtil.getWritePolicyWithExpirationTime(cacheData.getTtl()))
                            .build();

            Map<String, Object> binMap = new HashMap<>();
            binMap.put(VIA_CACHE, cacheData.getData());
            // The write time, which getCacheResult returns as the store time.
            binMap.put(STORE_TS, new Date());
            binMap.put(EXPIRY_TIME, cacheData.getExpiryTime());
            binMap.put("key", key);

            isSuccess = AerospikeUtil.putValueInAero(key, binMap, clientParams, getConfigurationParams(setName));
        } catch (Exception e) {
            // Errors are logged and not thrown to the caller, who gets false.
            log.error("Unable to store cache in aerospike for key {}", key, e);
        }
        return isSuccess;
    }

    @Override
    public Optional<MapCacheData> getCacheResult(final String key, final String setName) {
        Map<String, Object> cachedData = null;
        try {
            cachedData =
                    AerospikeUtil.getValuesFromAero(key, null, null, getConfigurationParams(setName));
        } catch (Exception e) {
            log.error("Unable to get vaule from aerospike for key {} with set-name : {}", key, setName, e);
        }
        if (MapUtils.isEmpty(cachedData)) {
            return Optional.ofNullable(null);
        }
        // The record's TTL and its "key" bin are not copied into the result.
        byte[] data = (byte[]) cachedData.get(VIA_CACHE);
        Date storeTs = (Date) cachedData.get(STORE_TS);
        // An absent or zero expiry is reported as -1; any other stored value must come back as an
        // Integer for the int cast to work.
        int expiryTime = -1;
        if (Objects.nonNull(cachedData.get(EXPIRY_TIME)) && (int) cachedData.get(EXPIRY_TIME) != 0)
            expiryTime = (int) cachedData.get(EXPIRY_TIME);
        MapCacheData cacheData = MapCacheData.builder()
                .storeTime(storeTs)
                .data(data)
                .expiryTime(expiryTime)
                .build();
        return Optional.of(cacheData);
    }

    /**
     * Clears every record in the mapped set, so a null setName clears VIA_INIT_CACHE.
     */
    public void deleteAllKeysInSet(final String setName) {
        AerospikeUtil.deleteAllKeysInSet(getConfigurationParams(setName));
    }

    public void deleteKey(final String key, final String setName) {
        AerospikeUtil.deleteKey(key, getConfigurationParams(setName));
    }
}
