// Stand-in for the debugger's properties engine: it gives each target its numeric properties.
package com.ti.debug.engine.cce;

import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IDebugPropertiesManager;
import com.ti.debug.properties.INumericProperty;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CCEPropertiesEngine implements IDebugPropertiesManager {

	private static final CCEPropertiesEngine INSTANCE = new CCEPropertiesEngine();

	/** Numeric properties known for every target (target voltage in mV). */
	private static final Set<String> NAMES = Set.of("TargetVoltage");

	private final Map<String, IDebugProperties> targets = new ConcurrentHashMap<>();

	public static IDebugPropertiesManager createInstance() {
		return INSTANCE;
	}

	@Override
	public IDebugProperties getDebugPropertiesWithAttribute(String target, String type, Map<String, String> attributes) {
		return targets.computeIfAbsent(target + "|" + type, key -> {
			Map<String, NumericProperty> props = new ConcurrentHashMap<>();
			NAMES.forEach(name -> props.put(name, new NumericProperty()));
			return props::get;
		});
	}

	/** Takes the value the plug-in sets; the device stand-in does not use it. */
	private static class NumericProperty implements INumericProperty {
		@Override
		public void setCurValue(long value) {
		}
	}
}
