package com.pelvevan.uapi.helper.gson;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Names each JSON field as the Java field is declared.
 */
public class WebFieldNamingStrategy implements FieldNamingStrategy {

	@Override
	public String translateName(Field field) {
		return field.getName();
	}
}
