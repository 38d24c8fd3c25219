// Stand-in for the DVT data model's CPU description (com.ti.dvt.datamodel.metadata.target.CpuInfo).
package com.ti.dvt.datamodel.metadata.target;

/** A CPU of the target: its endpoint index, name and family (nothing here reads them back). */
public class CpuInfo {
	public CpuInfo(int index) {
	}

	public void setName(String name) {
	}

	public void setCpuFamily(String cpuFamily) {
	}

	public void setCpuSubFamily(String cpuSubFamily) {
	}
}
