// Stand-in for the DVT UIA symbol table (the loaded program's functions).
package com.ti.dvt.uia.dp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The program's functions: address range, source file and line range. Read from a plain text
 * listing, one function a line: address (hex, optional 0x), size in bytes (decimal or 0x hex),
 * name, file, first line, last line; blank lines and lines starting with '#' are skipped.
 */
public class SymbolTable {

	private record Symbol(long address, long size, String name, String file, long firstLine, long lastLine) {
	}

	private final TreeMap<Long, Symbol> byAddress = new TreeMap<>();
	private final Map<String, Symbol> byName = new HashMap<>();

	/** Reads a symbol listing. */
	public static SymbolTable load(File file) throws IOException {
		SymbolTable table = new SymbolTable();
		try (BufferedReader in = Files.newBufferedReader(file.toPath())) {
			String line;
			int lineNo = 0;
			while ((line = in.readLine()) != null) {
				lineNo++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\s+");
				if (f.length < 6)
					throw new IOException(file + ":" + lineNo + ": 6 fields expected");
				try {
					String addr = f[0].startsWith("0x") || f[0].startsWith("0X") ? f[0].substring(2) : f[0];
					Symbol s = new Symbol(Long.parseLong(addr, 16), Long.decode(f[1]), f[2], f[3],
							Long.parseLong(f[4]), Long.parseLong(f[5]));
					table.byAddress.put(s.address(), s);
					table.byName.put(s.name(), s);
				} catch (NumberFormatException e) {
					throw new IOException(file + ":" + lineNo + ": " + e.getMessage());
				}
			}
		}
		return table;
	}

	/** The function whose range holds addr, or null. */
	private Symbol find(BigInteger addr) {
		if (addr == null)
			return null;
		long a = addr.longValue();
		Map.Entry<Long, Symbol> e = byAddress.floorEntry(a);
		if (e == null || a >= e.getKey() + e.getValue().size())
			return null;
		return e.getValue();
	}

	/** Name of the function containing addr, or null. */
	public String lookupFunctionName(BigInteger addr) {
		Symbol s = find(addr);
		return s == null ? null : s.name();
	}

	/** First source line of the function, or -1. */
	public long getFuncFirstLineNumber(String func) {
		Symbol s = byName.get(func);
		return s == null ? -1 : s.firstLine();
	}

	/** Last source line of the function, or -1. */
	public long getFuncLastLineNumber(String func) {
		Symbol s = byName.get(func);
		return s == null ? -1 : s.lastLine();
	}

	/** Source file of the function, or null. */
	public String getFuncFileName(String func) {
		Symbol s = byName.get(func);
		return s == null ? null : s.file();
	}

	/**
	 * Source line of pc in the function: the function's lines spread evenly over its bytes; -1 when
	 * the function is unknown or pc lies outside it.
	 */
	public long getFuncLineNumber(String func, BigInteger pc) {
		Symbol s = byName.get(func);
		if (s == null || pc == null)
			return -1;
		long offset = pc.longValue() - s.address();
		if (offset < 0 || offset >= s.size())
			return -1;
		return s.firstLine() + offset * (s.lastLine() - s.firstLine() + 1) / s.size();
	}
}
