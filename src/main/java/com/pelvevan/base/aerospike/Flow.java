/*
 * Flow names; each is the prefix of the host, port and namespace keys read from
 * aerospike.properties.
 */
package com.pelvevan.base.aerospike;

public enum Flow {
	RAIL, FLIGHT, VIA_INIT, VIA_BUS, SEARCH_LOG;
}
