package com.pelvevan.cache.bus;

/**
 * The bus search that a cached result answers. The cache layer only hands it back with the result.
 */
public class SearchQueryData {
}
