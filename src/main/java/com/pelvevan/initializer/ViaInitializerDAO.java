/*
 * Contract for storing a MapCacheData under a key in a named set and reading it back if present.
 */
package com.pelvevan.initializer;

import com.pelvevan.cache.viainit.MapCacheData;

import java.util.Optional;

public interface ViaInitializerDAO {
    boolean store(final MapCacheData cacheData, final String key, final String setName);

    Optional<MapCacheData> getCacheResult(final String key, final String setName);
}
