package com.pelvevan.cache.flight;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The search log lines of one search and journey type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchLogCacheData {

  private SearchLogKeyData keyData;
  private List<String> searchLog;
  /**
   * The record's time to live in seconds.
   */
  private int ttl;
}
