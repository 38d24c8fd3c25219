// Stand-in for the DVT data model's CPU description (com.ti.dvt.datamodel.metadata.target.CpuInfo).
package com.ti.dvt.datamodel.metadata.target;

/** A CPU of the target: its endpoint index, name and family. */
public class CpuInfo {
	final int index;
	String name;
	String cpuFamily;
	String cpuSubFamily;

	public CpuInfo(int index) {
		this.index = index;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public void setCpuFamily(String cpuFamily) {
		this.cpuFamily = cpuFamily;
	}


	public void setCpuSubFamily(String cpuSubFamily) {
		this.cpuSubFamily = cpuSubFamily;
	}
}
