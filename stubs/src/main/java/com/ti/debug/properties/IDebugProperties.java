// Stand-in for a set of debug properties of a target.
package com.ti.debug.properties;

public interface IDebugProperties {
	/** @return the property, or null when there is none of that name */
	Object getProperty(String name);
}
