/*
 * Stand-in for ksoap2-android's PropertyInfo, which no registry here serves: written from this
 * app's calls, with only what they use.
 */
package org.ksoap2.serialization;

/** One named parameter of a SOAP request. */
public class PropertyInfo {
    public static final Class<?> STRING_CLASS = String.class;

    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Every value is sent as its text, so the type is not kept. */
    public void setType(Object type) {
    }
}
