// Stand-in for the debugger's properties engine: it holds the values set for each target.
package com.ti.debug.engine.cce;

import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IDebugPropertiesManager;
import com.ti.debug.properties.INumericProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CCEPropertiesEngine implements IDebugPropertiesManager {

	private static final CCEPropertiesEngine INSTANCE = new CCEPropertiesEngine();

	/** Numeric properties known for every target, with their defaults (target voltage in mV). */
	private static final Map<String, Long> DEFAULTS = Map.of("TargetVoltage", 3300L);

	private final Map<String, IDebugProperties> targets = new ConcurrentHashMap<>();

	public static IDebugPropertiesManager createInstance() {
		return INSTANCE;
	}

	@Override
	public IDebugProperties getDebugPropertiesWithAttribute(String target, String type, Map<String, String> attributes) {
		return targets.computeIfAbsent(target + "|" + type, key -> {
			Map<String, NumericProperty> props = new ConcurrentHashMap<>();
			DEFAULTS.forEach((name, value) -> props.put(name, new NumericProperty(value)));
			return props::get;
		});
	}

	private static class NumericProperty implements INumericProperty {
		private volatile long value;

		NumericProperty(long value) {
			this.value = value;
		}

		@Override
		public long getCurValue() {
			return value;
		}

		@Override
		public void setCurValue(long value) {
			this.value = value;
		}
	}
}
