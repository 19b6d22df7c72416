package com.pelvevan.cache.flight;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A flight search. Its JSON without the misc search data is the cache key, so two different searches give two keys.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchQueryData {

  private String source;
  private String destination;
  private Date journeyDate;
  private MiscSearchData miscSearchData;
}
