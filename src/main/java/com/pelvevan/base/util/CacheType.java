/*
 * Enumerates the two cache back-end kinds as constants.
 */
package com.pelvevan.base.util;

public enum CacheType {
	AEROSPIKE, REDIS;
}
