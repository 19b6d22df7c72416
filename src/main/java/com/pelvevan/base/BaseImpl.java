package com.pelvevan.base;

/**
 * Common base of the Aerospike DAOs.
 */
public abstract class BaseImpl {
}
