// Stand-in for the DVT IDE adapter's symbol file (program) loaded on a CPU.
package com.ti.dvt.ideadapter;

public class IDESymbolFile {
	private final String fileName;

	public IDESymbolFile(String fileName) {
		this.fileName = fileName;
	}

	/** Absolute path of the program's symbol file. */
	public String getFileName() {
		return fileName;
	}
}
