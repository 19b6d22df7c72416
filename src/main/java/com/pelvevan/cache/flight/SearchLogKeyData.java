package com.pelvevan.cache.flight;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names a search log: the search, the searcher and the journey type (ONWARD or RETURN).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchLogKeyData {

  private long searchId;
  private long searcherId;
  private String journeyType;
}
