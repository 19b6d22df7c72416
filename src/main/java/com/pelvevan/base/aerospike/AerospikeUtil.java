/*
 * Static helpers between the cache DAOs and AerospikeManager. Each data call builds a new manager
 * from the given connection params, hands one put, get or delete to it and keeps nothing. The
 * config lookup turns any exception into a logged error and a null result. Write policies are
 * built carrying only an expiration.
 */
package com.pelvevan.base.aerospike;

import com.pelvevan.base.AerospikeConfigurationParams;
import com.pelvevan.common.ViaAerospikeClientConfigParams;
import com.pelvevan.policy.ViaWritePolicy;
import com.pelvevan.utils.AerospikeManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AerospikeUtil {

	private static final Logger log = LoggerFactory.getLogger(AerospikeUtil.class);

	public static ViaWritePolicy getWritePolicyWithExpirationTime(int ttl) {
		return ViaWritePolicy.builder().expiration(ttl).build();
	}

	public static AerospikeConfigurationParams getAerospikeConfiguration(final String flowName) {
		// A null here means either an unknown flow or a failed lookup; callers can't tell the two
		// apart.
		try {
			return AerospikeConfiguration.getAerospikeConfiguration(flowName);
		} catch (Exception e) {
			log.error("Exception while getting Configuration", e);
		}
		return null;
	}

	public static <T> boolean putValueInAero(String key, Map<String, T> binMap, ViaAerospikeClientConfigParams clientParam, AerospikeConfigurationParams params) {
		// No manager is cached, so every call sets up its own from params.
		AerospikeManager aerospikeManager = new AerospikeManager(params);
		log.debug("Going to put value in Aero with Manager {}", aerospikeManager);
		return aerospikeManager.putValueInAero(key, binMap, clientParam);
	}

	public static <T> Map<String, String> getValuesFromAero(final String key, final ViaAerospikeClientConfigParams clientParam, AerospikeConfigurationParams params) {
		// Delegates with null bin names and types the result as a map of strings.
		return getValuesFromAero(key, null, clientParam, params);
	}

	public static <T> Map<String, T> getValuesFromAero(final String key, final List<String> binNames, final ViaAerospikeClientConfigParams clientParam, AerospikeConfigurationParams params) {
		AerospikeManager aerospikeManager = new AerospikeManager(params);
		// The result's value type is inferred from the caller's assignment, so a wrong type only
		// fails when a value is used.
		return aerospikeManager.getValuesFromAero(key, clientParam);
	}

	public static void deleteAllKeysInSet(AerospikeConfigurationParams params) {
		AerospikeManager aerospikeManager = new AerospikeManager(params);
		aerospikeManager.deleteAllKeysInSet();
	}

	public static void deleteKey(String key, AerospikeConfigurationParams params) {
		AerospikeManager aerospikeManager = new AerospikeManager(params);
		aerospikeManager.deleteKey(key);
	}
}
