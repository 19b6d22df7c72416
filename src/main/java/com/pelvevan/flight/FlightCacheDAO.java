/*
 * Declares store, lookup and removal of cached flight search results, each addressed by the search
 * query alone.
 */
package com.pelvevan.flight;

import com.pelvevan.cache.flight.FlightCacheData;
import com.pelvevan.cache.flight.SearchQueryData;

import java.util.Optional;

public interface FlightCacheDAO {

  boolean store(FlightCacheData cacheData);

  Optional<FlightCacheData> getCacheResult(SearchQueryData searchQuery);

  void removeFlightFromCache(SearchQueryData searchQuery, byte[] flightToRemove);

}
