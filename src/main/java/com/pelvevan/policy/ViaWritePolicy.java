package com.pelvevan.policy;

import lombok.Builder;
import lombok.Getter;

/**
 * Write options of one Aerospike call.
 */
@Getter
@Builder
public class ViaWritePolicy {

	/**
	 * The record's time to live in seconds, as Aerospike takes it: 0 for the namespace's default,
	 * -1 for never.
	 */
	private int expiration;
}
