/*
 * Stores and reads lists of search log strings in the Aerospike set SEARCH_LOG_CACHE, one record
 * per search ID, searcher ID and journey type, with the list held in one bin. store writes a
 * single record under the key from getKey. getResultsFromCache reads one record when a journey
 * type is given, and otherwise reads both the ONWARD and RETURN records, returning onward first.
 * Failures in either method are logged and rethrown.
 */
package com.pelvevan.flight;

import com.pelvevan.base.AerospikeConfigurationParams;
import com.pelvevan.base.aerospike.AerospikeUtil;
import com.pelvevan.base.aerospike.Flow;
import com.pelvevan.cache.flight.SearchLogCacheData;
import com.pelvevan.cache.flight.SearchLogKeyData;
import com.pelvevan.common.ViaAerospikeClientConfigParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchLogCacheImpl implements SearchLogCacheDAO {
	
	private static final Logger log = LoggerFactory.getLogger(SearchLogCacheImpl.class);

	private static final String SEARCH_LOG_CACHE = "SEARCH_LOG_CACHE";
	private static final String BINMAP_KEY = "SEARCH_LOGS"; 
	
	public AerospikeConfigurationParams getConfigurationParams() {
		return AerospikeUtil.getAerospikeConfiguration(Flow.SEARCH_LOG.name()).
				setSet(SEARCH_LOG_CACHE);
	}

	@Override
	public boolean store(SearchLogCacheData cacheData) throws Exception {
		
		// A stored key needs a non-zero search ID, a positive searcher ID and a non-empty journey
		// type, so every key written here ends in a journey type.
		if(Objects.isNull(cacheData) || isKeyEmpty(cacheData.getKeyData())) {
			throw new Exception("Got invalid params to store search log data into aerospike");
		}
		String key = getKey(cacheData.getKeyData());
		try {
			ViaAerospikeClientConfigParams clientParams = ViaAerospikeClientConfigParams
					.builder()
					.writePolicy(AerospikeUtil
							.getWritePolicyWithExpirationTime(cacheData.getTtl()))
					.build();

			Map<String, Object> binMap = new HashMap<>();
			binMap.put(BINMAP_KEY, cacheData.getSearchLog());
			return AerospikeUtil.putValueInAero(key, binMap, clientParams, getConfigurationParams());
		}catch (Exception e) {
		    log.error("Exception in storing Search logs in Aerospike for searchID {} ",
						cacheData.getKeyData().getSearchId(), e);
			throw e;
		}
	}

	@Override
	public List<SearchLogCacheData> getResultsFromCache(SearchLogKeyData keyData) throws Exception {
		// Unlike store, journey type is optional here, but both IDs must be non-zero.
		if(Objects.isNull(keyData) || keyData.getSearchId() == 0 || keyData.getSearcherId() == 0) {
			throw new Exception("Got Null search log keydata params");
		}

		List<SearchLogCacheData> searchLogCacheDataList = null;

		Map<String, Object> searchLogMapReturn = null;
		// Search 12 and searcher 34 give "1234", or "1234RETURN" when the journey type is
		// "RETURN".
		String keyOnward = getKey(keyData);
		String keyReturn = getKey(keyData);

		//check for default append as onward if journey type is not specified
		if(StringUtils.isEmpty(keyData.getJourneyType())) {
		 	// Records are found this way only if they were stored with journey type exactly
		 	// "ONWARD" or "RETURN", as in "1234ONWARD".
		 	keyOnward = StringUtils.join(new String[]{keyOnward, "ONWARD"});
			keyReturn = StringUtils.join(new String[]{keyReturn, "RETURN"});

			searchLogMapReturn = AerospikeUtil.getValuesFromAero(keyReturn, null,
					null, getConfigurationParams());
		}

		//fetch the onward search logs, or the logs of the given journey type
		Map<String, Object> searchLogMapOnward = AerospikeUtil.getValuesFromAero(keyOnward, null,
				null, getConfigurationParams());

		// A missing onward record gives null even when a return record exists.
		if(MapUtils.isEmpty(searchLogMapOnward)) {
			return null;
		}

		try {

			if(searchLogMapOnward.containsKey(BINMAP_KEY)) {
				searchLogCacheDataList =  new ArrayList<>();
				// Each entry carries the request's keyData unchanged, so onward and return entries
				// differ only in their logs.
				searchLogCacheDataList.add(
						SearchLogCacheData.builder()
								.keyData(keyData)
								.searchLog((List<String>)searchLogMapOnward.get(BINMAP_KEY))
								.build());
			}
			if(StringUtils.isEmpty(keyData.getJourneyType()) &&
				MapUtils.isNotEmpty(searchLogMapReturn) &&
				searchLogMapReturn.containsKey(BINMAP_KEY)) {

				// The list is still null if the onward record lacked the SEARCH_LOGS bin, so the
				// method returns null only when neither record has that bin.
				if(Objects.isNull(searchLogCacheDataList)) {
					searchLogCacheDataList =  new ArrayList<>();
				}
				searchLogCacheDataList.add(
						SearchLogCacheData.builder()
								.keyData(keyData)
								.searchLog((List<String>)searchLogMapReturn.get(BINMAP_KEY))
								.build());
			}
		}catch (Exception e) {
			log.error("Exception in retriving Search logs from Aerospike for searchID {}",
					keyData.getSearchId(), e);
			throw e;
		}
		return searchLogCacheDataList;
	}

	/**
	 * IDs and journey type are joined with no separator. Zero IDs leave just the journey type,
	 * since StringUtils.join treats a null element as empty, and the key is null if there is no
	 * journey type either.
	 */
	private String getKey(SearchLogKeyData keyData) {
		String key = null;
		if(keyData.getSearchId() != 0 && keyData.getSearcherId() != 0) {
			key = StringUtils.join(new Number[]{keyData.getSearchId(), keyData.getSearcherId()});
		}
		if(StringUtils.isNotEmpty(keyData.getJourneyType())) {
			key = StringUtils.join(new String[]{key, keyData.getJourneyType()});
		}
		return key;
	}

	private boolean isKeyEmpty(SearchLogKeyData keyData) {
		return Objects.isNull(keyData) || keyData.getSearchId() == 0 ||
				keyData.getSearcherId() <= 0 || StringUtils.isEmpty(keyData.getJourneyType());
	}
}
