/*
 * Reads aerospike.properties once, on first use of the class, into a map from each Flow constant's
 * name to its host, port and namespace, with no set name. Callers go through the static lookup to
 * the single loaded instance, which hands back a copy each time. A missing resource, or a flow
 * whose port key is absent or not a number, makes class initialisation fail, so no lookup can
 * succeed afterwards.
 */
package com.pelvevan.base.aerospike;

import com.pelvevan.base.AerospikeConfigurationParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AerospikeConfiguration {

	/**
	 * Built eagerly during static initialisation; every lookup shares this one instance.
	 */
	private static final AerospikeConfiguration CONFIGURATION = load();

	private Map<String, AerospikeConfigurationParams> configMap;

	/**
	 * A new params object on each call, since callers set their set name on it. The setting
	 * aerospike.port, when given, replaces the configured port.
	 */
	public AerospikeConfigurationParams getAerospikeParams(String flow) {
		// Keys are the exact enum names, such as FLIGHT; any other string gives null.
		AerospikeConfigurationParams params = configMap.get(flow);
		if (params == null) {
			return null;
		}
		return new AerospikeConfigurationParams(params.getHost(), Integer.getInteger("aerospike.port", params.getPort()),
				params.getNamespace(), params.getSet());
	}

	/**
	 * Looks the flow up in the settings file aerospike.properties.
	 */
	public static AerospikeConfigurationParams getAerospikeConfiguration(final String key) {
		return CONFIGURATION.getAerospikeParams(key);
	}

	private static AerospikeConfiguration load() {
		Properties properties = new Properties();
		try (InputStream in = AerospikeConfiguration.class.getResourceAsStream("/aerospike.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<String, AerospikeConfigurationParams> configMap = new HashMap<>();
		for (Flow flow : Flow.values()) {
			configMap.put(flow.name(), new AerospikeConfigurationParams(properties.getProperty(flow.name() + ".host"),
					Integer.parseInt(properties.getProperty(flow.name() + ".port")),
					properties.getProperty(flow.name() + ".namespace"), null));
		}
		AerospikeConfiguration configuration = new AerospikeConfiguration();
		configuration.setConfigMap(configMap);
		return configuration;
	}

	/**
	 * Returns the live map, so changes to it show in every later lookup.
	 */
	public Map<String, AerospikeConfigurationParams> getConfigMap() {
		return configMap;
	}

	public void setConfigMap(Map<String, AerospikeConfigurationParams> configMap) {
		this.configMap = configMap;
	}
}
