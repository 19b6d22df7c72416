package com.pelvevan.base.aerospike;

import com.pelvevan.base.AerospikeConfigurationParams;

import java.util.Map;

public class AerospikeConfiguration {

	/**
	 * Maps a flow name to its Aerospike parameters; the whole map is replaced by setConfigMap.
	 */
	private Map<String, AerospikeConfigurationParams> configMap;

	@SuppressWarnings("unused")
	public AerospikeConfigurationParams getAerospikeParams(String flow) {
		return null;
	}

	public static AerospikeConfigurationParams getAerospikeConfiguration(final String key) {
		return null;
	}

	public Map<String, AerospikeConfigurationParams> getConfigMap() {
		return configMap;
	}

	public void setConfigMap(Map<String, AerospikeConfigurationParams> configMap) {
		this.configMap = configMap;
	}
}
