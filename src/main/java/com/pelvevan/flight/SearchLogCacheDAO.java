/*
 * Declares storing a search log entry and reading the list of entries for a key, both able to
 * throw any checked exception.
 */
package com.pelvevan.flight;

import com.pelvevan.cache.flight.SearchLogCacheData;
import com.pelvevan.cache.flight.SearchLogKeyData;

import java.util.List;

public interface SearchLogCacheDAO {

  boolean store(SearchLogCacheData cacheData) throws Exception;


  List<SearchLogCacheData> getResultsFromCache(SearchLogKeyData key) throws Exception;

}
