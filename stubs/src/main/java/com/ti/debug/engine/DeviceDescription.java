// Stand-in for the debugger's device description: the registers (with bit fields and their named
// values) of the connected device, read from a small text file.
package com.ti.debug.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One item a line, blank lines and lines starting with '#' skipped; the description runs to the end
 * of the line:
 * <pre>
 * register NAME BITS DESCRIPTION
 * field NAME ALIAS START_BIT LENGTH DESCRIPTION     (a bit field of the register above)
 * enum VALUE NAME DESCRIPTION                       (a named value of the field above)
 * </pre>
 * A missing file describes a device without registers.
 */
public class DeviceDescription {

	private final Map<String, Register> registers = new LinkedHashMap<>();

	public static DeviceDescription load(File file) throws IOException {
		DeviceDescription dd = new DeviceDescription();
		if (!file.isFile())
			return dd;
		Register reg = null;
		Field field = null;
		for (String line : Files.readAllLines(file.toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] t = line.split("\\s+", 6);
			switch (t[0]) {
			case "register":
				reg = new Register(t[1], Integer.parseInt(t[2]), rest(line, 3));
				dd.registers.put(reg.name, reg);
				break;
			case "field":
				field = new Field(t[1], t[2], Integer.parseInt(t[3]), Integer.parseInt(t[4]), rest(line, 5), reg.fields.size());
				reg.fields.add(field);
				break;
			case "enum":
				field.enums.add(new Enum(Integer.decode(t[1]), t[2], rest(line, 3)));
				break;
			default:
				throw new IOException(file + ": unknown item: " + line);
			}
		}
		return dd;
	}

	/** The text after the first n words of the line. */
	private static String rest(String line, int n) {
		String[] t = line.split("\\s+", n + 1);
		return t.length > n ? t[n] : "";
	}

	public IRegister findRegister(String name) {
		return registers.get(name);
	}

	/** True when the device defines a device-state (JSTATE) register. */
	public boolean hasJState() {
		return registers.keySet().stream().anyMatch(n -> n.startsWith("JSTATE"));
	}

	private record Register(String name, int bits, String desc, List<IRegisterBitfield> fields) implements IRegister {
		Register(String name, int bits, String desc) {
			this(name, bits, desc, new ArrayList<>());
		}

		public String getName() { return name; }
		public int getAddress() { return 0; }
		public String getAlias() { return name; }
		public String getDescription() { return desc; }
		public int getBitLength() { return bits; }
		public int getPage() { return 0; }
		public List<IRegisterBitfield> getBitfields() { return fields; }
	}

	private record Field(String name, String alias, int start, int length, String desc, int index,
			List<IRegisterBitfieldEnum> enums) implements IRegisterBitfield {
		Field(String name, String alias, int start, int length, String desc, int index) {
			this(name, alias, start, length, desc, index, new ArrayList<>());
		}

		public String getName() { return name; }
		public String getAlias() { return alias; }
		public String getDescription() { return desc; }
		public int getStartBit() { return start; }
		public int getEndBit() { return start + length - 1; }
		public int getLength() { return length; }
		public int getIndexInParent() { return index; }
		public List<IRegisterBitfieldEnum> getEnums() { return enums; }
	}

	private record Enum(int getValue, String getName, String getDescription) implements IRegisterBitfieldEnum {
	}
}
