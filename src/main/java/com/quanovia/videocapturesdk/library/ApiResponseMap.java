/*
 * Wraps a response map as a read-only view, so holders can read its entries but cannot add, remove
 * or replace them.
 */
package com.quanovia.videocapturesdk.library;

import java.util.Collections;
import java.util.Map;

public final class ApiResponseMap {

  private final Map<String, Object> responseMap;

  public ApiResponseMap(Map<String, Object> responseMap) {
    this.responseMap = Collections.unmodifiableMap(responseMap);
  }

  public Map<String, Object> getMap() {
    return responseMap;
  }

  @Override public String toString() {
    return responseMap.toString();
  }
}
