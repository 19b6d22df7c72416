/*
 * Declares storage, lookup and removal of cached bus search results, each addressed by a key
 * prefix and a cache-type string that BusCacheImpl uses as the set name.
 */
package com.pelvevan.bus;

import com.pelvevan.cache.bus.BusSearchCacheData;
import com.pelvevan.cache.bus.SearchQueryData;

import java.util.Optional;

public interface BusCacheDAO {

  boolean store(BusSearchCacheData cacheData, String keyPrefix, String cacheType);

  Optional<BusSearchCacheData> getCacheResult(SearchQueryData searchQuery, String keyPrefix,
      String cacheType);

  void removeBusesFromCache(SearchQueryData searchQueryData, byte[] busToRemove, String keyPrefix,
      String cacheType);

}
