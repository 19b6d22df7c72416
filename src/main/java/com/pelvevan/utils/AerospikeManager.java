/*
 * Gives DAOs one namespace and set on an Aerospike server, taken from the configuration params: a
 * write turns each map entry into a bin holding the Java-serialized value, and a read turns each
 * bin back into a map entry. Deletes remove one key or truncate the whole set. Managers for the
 * same host and port share one client from a static map. Writes report failure as false, while
 * reads and deletes let client errors propagate.
 */
package com.pelvevan.utils;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.Bin;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.aerospike.client.policy.WritePolicy;
import com.pelvevan.base.AerospikeConfigurationParams;
import com.pelvevan.common.ViaAerospikeClientConfigParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the records of one namespace and set. Each bin value is Java-serialized into a
 * blob bin, so it reads back as the type that was written. One client serves each host and port.
 */
public class AerospikeManager {

	private static final Logger log = LoggerFactory.getLogger(AerospikeManager.class);
	/**
	 * computeIfAbsent builds at most one client per "host:port" key, even when managers are
	 * created on several threads at once.
	 */
	private static final Map<String, AerospikeClient> CLIENTS = new ConcurrentHashMap<>();

	private final AerospikeConfigurationParams params;
	private final AerospikeClient client;

	public AerospikeManager(AerospikeConfigurationParams params) {
		this.params = params;
		this.client = CLIENTS.computeIfAbsent(params.getHost() + ":" + params.getPort(),
				hostAndPort -> new AerospikeClient(params.getHost(), params.getPort()));
	}

	/**
	 * False when the write fails; the failure is logged.
	 */
	public <T> boolean putValueInAero(String key, Map<String, T> binMap, ViaAerospikeClientConfigParams clientParams) {
		// With no write policy given, expiration stays at the WritePolicy default of 0, the
		// namespace's default time to live.
		WritePolicy policy = new WritePolicy();
		if (clientParams != null && clientParams.getWritePolicy() != null) {
			policy.expiration = clientParams.getWritePolicy().getExpiration();
		}
		try {
			// Serialization runs inside the try, so a value that cannot be serialized surfaces as
			// UncheckedIOException and becomes a false return, like a failed put.
			Bin[] bins = binMap.entrySet().stream()
					.map(bin -> new Bin(bin.getKey(), serialize(bin.getValue())))
					.toArray(Bin[]::new);
			client.put(policy, toKey(key), bins);
			return true;
		} catch (RuntimeException e) {
			log.error("Unable to write key {} in {}.{}", key, params.getNamespace(), params.getSet(), e);
			return false;
		}
	}

	/**
	 * All bins of the record, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> getValuesFromAero(String key, ViaAerospikeClientConfigParams clientParams) {
		Record record = client.get(null, toKey(key));
		if (record == null || record.bins == null) {
			return null;
		}
		Map<String, T> values = new HashMap<>();
		// Each bin is cast to byte[], so a bin holding anything other than a blob throws
		// ClassCastException here.
		record.bins.forEach((name, value) -> values.put(name, (T) deserialize((byte[]) value)));
		return values;
	}

	public void deleteKey(String key) {
		client.delete(null, toKey(key));
	}

	public void deleteAllKeysInSet() {
		// Drops every record in the set on the server, not only the keys this manager wrote.
		client.truncate(null, params.getNamespace(), params.getSet(), null);
	}

	private Key toKey(String key) {
		return new Key(params.getNamespace(), params.getSet(), key);
	}

	private static byte[] serialize(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	private static Object deserialize(byte[] bytes) {
		// The stored value's class must be on the classpath; otherwise ClassNotFoundException
		// comes out of getValuesFromAero as IllegalStateException.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Unable to read a bin value", e);
		}
	}

	@Override
	public String toString() {
		return "AerospikeManager(" + params + ")";
	}
}
