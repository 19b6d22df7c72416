package com.pelvevan.cache.flight;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The part of a flight search kept out of the cache key; its ID names the bin of the results.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MiscSearchData {

  private String miscDataID;
}
