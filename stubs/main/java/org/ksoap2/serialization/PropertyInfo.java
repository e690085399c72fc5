// Stand-in for ksoap2-android's org.ksoap2.serialization.PropertyInfo: one named parameter of a SOAP
// request, written for this project from its callers.
package org.ksoap2.serialization;

/**
 * One request parameter: its element name, its declared type and its value.
 */
public class PropertyInfo {

	public static final Class<?> STRING_CLASS = String.class;

	public String name;
	public Object type;
	private Object value;

	public void setValue(Object value) {
		this.value = value;
	}

	Object getValue() {
		return value;
	}
}
