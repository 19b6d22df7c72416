/*
 * Declares storing key-value data, singly or as a list, and reading a raw value by key.
 */
package com.pelvevan.flight;

import com.pelvevan.cache.base.KeyValueData;

import java.util.List;

public interface FlightGeneralDAO {

  boolean store(List<KeyValueData> keyValueList);

  boolean store(KeyValueData data);

  byte[] getValue(String key);

}
