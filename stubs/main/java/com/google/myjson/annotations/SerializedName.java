// Stand-in for com.google.myjson.annotations.SerializedName (a renamed Gson's annotation): the JSON name
// of a field, written for this project from its callers.
package com.google.myjson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON name of the annotated field; com.google.myjson.Gson reads it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedName {

	String value();
}
