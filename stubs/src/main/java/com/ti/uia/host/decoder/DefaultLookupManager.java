// Stand-in for the UIA host library's symbol lookup manager.
package com.ti.uia.host.decoder;

import com.ti.dvt.uia.dp.SymbolTable;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;

/**
 * Looks up the loaded program's symbols. They come from the symbol listing named by the system
 * property energytrace.stub.program (default stubs/data/program.sym), read on first use; a
 * missing listing gives an empty table.
 */
public class DefaultLookupManager {

	public static final String PROGRAM_PROPERTY = "energytrace.stub.program";

	private SymbolTable symTable;

	public synchronized SymbolTable getSymTable() {
		if (symTable == null) {
			File file = new File(System.getProperty(PROGRAM_PROPERTY, "stubs/data/program.sym"));
			try {
				symTable = file.isFile() ? SymbolTable.load(file) : new SymbolTable();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return symTable;
	}

	/** Name of the function containing addr, or null. */
	public String lookupFunctionName(BigInteger addr) {
		return getSymTable().lookupFunctionName(addr);
	}
}
