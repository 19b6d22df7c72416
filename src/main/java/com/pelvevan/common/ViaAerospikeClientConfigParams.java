package com.pelvevan.common;

import com.pelvevan.policy.ViaWritePolicy;

import lombok.Builder;
import lombok.Getter;

/**
 * Client options of one Aerospike call.
 */
@Getter
@Builder
public class ViaAerospikeClientConfigParams {

	private ViaWritePolicy writePolicy;
}
