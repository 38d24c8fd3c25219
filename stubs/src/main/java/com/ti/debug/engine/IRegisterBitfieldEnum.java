// Stand-in for the debugger's named value of a register bit field.
package com.ti.debug.engine;

public interface IRegisterBitfieldEnum {
	String getName();

	String getDescription();

	int getValue();
}
