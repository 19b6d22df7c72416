package com.pelvevan.uapi.helper.gson;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Builds a Gson that names fields by the given strategy.
 */
public class GsonWrapper {

	private final FieldNamingStrategy fieldNamingStrategy;

	public GsonWrapper(FieldNamingStrategy fieldNamingStrategy) {
		this.fieldNamingStrategy = fieldNamingStrategy;
	}

	public Gson buildGson() {
		return new GsonBuilder().setFieldNamingStrategy(fieldNamingStrategy).create();
	}
}
