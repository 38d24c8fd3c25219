// Stand-in for the debugger's debug properties manager.
package com.ti.debug.properties;

import java.util.Map;

public interface IDebugPropertiesManager {
	/** The properties of the target ("connection/core") of the given type and attributes. */
	IDebugProperties getDebugPropertiesWithAttribute(String target, String type, Map<String, String> attributes);
}
