// Stand-in for the debugger's register description.
package com.ti.debug.engine;

import java.util.List;

public interface IRegister {
	String getName();

	int getAddress();

	String getAlias();

	String getDescription();

	int getBitLength();

	int getPage();

	List<IRegisterBitfield> getBitfields();
}
