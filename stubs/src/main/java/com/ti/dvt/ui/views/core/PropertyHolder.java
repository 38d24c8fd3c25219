// Stand-in helper for the DVT renderer's property sources: holds the values set on it.
package com.ti.dvt.ui.views.core;

import java.util.HashMap;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * A property source that only holds what is set; it describes no properties.
 */
public class PropertyHolder implements IPropertySource {
	HashMap<Object, Object> values = new HashMap<Object, Object>();

	@Override
	public Object getEditableValue() {
		return this;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return new IPropertyDescriptor[0];
	}

	@Override
	public Object getPropertyValue(Object id) {
		return values.get(id);
	}

	@Override
	public boolean isPropertySet(Object id) {
		return values.containsKey(id);
	}

	@Override
	public void resetPropertyValue(Object id) {
		values.remove(id);
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		values.put(id, value);
	}
}
