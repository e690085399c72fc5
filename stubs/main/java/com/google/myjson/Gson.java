// Stand-in for com.google.myjson.Gson (a renamed Gson): hands each call on to Gson 2.10.1, written for
// this project from its callers.
package com.google.myjson;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.GsonBuilder;
import com.google.myjson.annotations.SerializedName;

/**
 * JSON through Gson 2.10.1. A field's JSON name is the value of its
 * {@link com.google.myjson.annotations.SerializedName}, else the field's own name.
 */
public class Gson {

	private static final FieldNamingStrategy SERIALIZED_NAMES = new FieldNamingStrategy() {
		@Override
		public String translateName(Field field) {
			SerializedName serializedName = field.getAnnotation(SerializedName.class);
			return serializedName != null ? serializedName.value() : field.getName();
		}
	};

	private final com.google.gson.Gson gson;

	public Gson() {
		gson = new GsonBuilder().setFieldNamingStrategy(SERIALIZED_NAMES).create();
	}

	public String toJson(Object src) {
		return gson.toJson(src);
	}

	public String toJson(Object src, Type typeOfSrc) {
		return gson.toJson(src, typeOfSrc);
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}

	public <T> T fromJson(String json, Type typeOfT) {
		return gson.fromJson(json, typeOfT);
	}
}
