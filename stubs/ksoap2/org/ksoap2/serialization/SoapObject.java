/*
 * Stand-in for ksoap2-android's SoapObject, which no registry here serves: written from this
 * app's calls, with only what they use.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP element with named properties in order: a request's parameters, or an answer's nested
 * elements (SoapObjects) and leaves (their text).
 */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName(name);
        propertyInfo.setValue(value);
        return addProperty(propertyInfo);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    /** The first property of that name; a missing one throws, as a caller's presence check expects. */
    public Object getProperty(String name) {
        for (PropertyInfo propertyInfo : properties) {
            if (propertyInfo.getName().equals(name))
                return propertyInfo.getValue();
        }
        throw new RuntimeException("illegal property: " + name);
    }

    /** name{key=value; key=value; }, nested objects written the same way. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (PropertyInfo propertyInfo : properties)
            text.append(propertyInfo.getName()).append('=').append(propertyInfo.getValue()).append("; ");
        return text.append('}').toString();
    }
}
