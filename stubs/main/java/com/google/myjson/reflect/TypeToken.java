// Stand-in for com.google.myjson.reflect.TypeToken (a renamed Gson's TypeToken): captures a generic type
// through an anonymous subclass, written for this project from its callers.
package com.google.myjson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * {@code new TypeToken<List<X>>(){}.getType()} gives the type {@code List<X>}.
 */
public class TypeToken<T> {

	private final Type type;

	protected TypeToken() {
		Type superclass = getClass().getGenericSuperclass();
		if (!(superclass instanceof ParameterizedType))
			throw new IllegalStateException("TypeToken needs a type argument");
		type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
	}

	public Type getType() {
		return type;
	}
}
