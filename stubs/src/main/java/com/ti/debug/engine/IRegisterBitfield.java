// Stand-in for the debugger's register bit field description.
package com.ti.debug.engine;

import java.util.List;

public interface IRegisterBitfield {
	String getName();

	String getAlias();

	String getDescription();

	int getStartBit();

	int getEndBit();

	int getLength();

	int getIndexInParent();

	List<IRegisterBitfieldEnum> getEnums();
}
