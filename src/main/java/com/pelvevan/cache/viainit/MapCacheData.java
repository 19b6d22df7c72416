package com.pelvevan.cache.viainit;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Initializer data as the initializer cache stores it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MapCacheData {

  private byte[] data;
  private Date storeTime;
  /**
   * The caller's expiry time, kept in the record; read back as -1 when missing or zero.
   */
  private int expiryTime;
  /**
   * The record's time to live in seconds.
   */
  private int ttl;
}
