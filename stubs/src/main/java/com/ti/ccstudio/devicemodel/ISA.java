// Stand-in for the vendor IDE's device model: the instruction set architectures installed (MSP430).
package com.ti.ccstudio.devicemodel;

import java.util.Set;

public class ISA {
	private static final Set<ISA> INSTANCES = Set.of(new ISA("MSP430", "MSP430"));

	private final String id;
	private final String name;

	private ISA(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static Set<ISA> getInstances() {
		return INSTANCES;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
