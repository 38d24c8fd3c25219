// Stand-in for a numeric debug property.
package com.ti.debug.properties;

public interface INumericProperty {
	void setCurValue(long value);
}
