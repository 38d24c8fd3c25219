// Stand-in for the debugger's properties engine: it gives each target its numeric properties.
package com.ti.debug.engine.cce;

import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IDebugPropertiesManager;
import com.ti.debug.properties.INumericProperty;

import java.util.Map;

public class CCEPropertiesEngine implements IDebugPropertiesManager {

	private static final CCEPropertiesEngine INSTANCE = new CCEPropertiesEngine();

	/** Target voltage in mV, known for every target: takes the value the plug-in sets; the device stand-in does not use it. */
	private static final INumericProperty TARGET_VOLTAGE = value -> {};

	public static IDebugPropertiesManager createInstance() {
		return INSTANCE;
	}

	@Override
	public IDebugProperties getDebugPropertiesWithAttribute(String target, String type, Map<String, String> attributes) {
		return name -> "TargetVoltage".equals(name) ? TARGET_VOLTAGE : null;
	}
}
