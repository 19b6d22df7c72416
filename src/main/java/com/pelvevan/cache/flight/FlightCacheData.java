package com.pelvevan.cache.flight;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Flight search results as the flight cache stores them: one serialized flight a list entry.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FlightCacheData {

  private SearchQueryData searchQuery;
  private List<byte[]> flights;
  private Date storeTime;
  /**
   * The caller's expiry time, kept in the record; read back as -1 when missing or zero.
   */
  private int expiryTime;
  /**
   * The record's time to live in seconds, the write policy's expiration.
   */
  private int ttl;
}
