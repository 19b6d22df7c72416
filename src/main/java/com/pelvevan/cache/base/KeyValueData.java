package com.pelvevan.cache.base;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A raw value to store under a key.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeyValueData {

  private String key;
  private byte[] value;
  /**
   * The record's time to live in seconds.
   */
  private int ttl;
}
