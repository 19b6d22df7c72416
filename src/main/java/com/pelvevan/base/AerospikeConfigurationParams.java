package com.pelvevan.base;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Where one flow's records live: server host and port, namespace and set. Setters return this, so
 * a caller can name the set on a looked-up params object in one expression.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class AerospikeConfigurationParams {

	private String host;
	private int port;
	private String namespace;
	private String set;
}
