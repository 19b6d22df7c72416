/*
 * Holds one hour in seconds and reports caching as enabled while the FLIGHT flow's settings can be
 * looked up.
 */
package com.pelvevan.base.util;

import com.pelvevan.base.aerospike.AerospikeUtil;
import com.pelvevan.base.aerospike.Flow;

public class ViaCacheUtils {

	public static final int ONE_HOUR_SECOND = 60 * 60;

	public static boolean isCachingLayerEnabled() {
		return AerospikeUtil.getAerospikeConfiguration(Flow.FLIGHT.name()) != null;
	}

}
