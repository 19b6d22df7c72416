package com.pelvevan.cache.bus;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Bus search results as the bus cache stores them: one serialized bus a list entry.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusSearchCacheData {

  private SearchQueryData searchQuery;
  private List<byte[]> buses;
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
