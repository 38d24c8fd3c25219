// Stand-in for the DVT data model's endpoint store (com.ti.dvt.datamodel.metadata.target.EndpointInfoStore).
package com.ti.dvt.datamodel.metadata.target;

import java.util.ArrayList;
import java.util.List;

/** The CPUs (endpoints) of the target that is connected. */
public class EndpointInfoStore {
	final List<CpuInfo> cpus = new ArrayList<CpuInfo>();

	public synchronized void add(CpuInfo cpu) {
		cpus.add(cpu);
	}

	public synchronized void clear() {
		cpus.clear();
	}

	public synchronized List<CpuInfo> getCpuInfos() {
		return new ArrayList<CpuInfo>(cpus);
	}

	/** @return the CPU with that name, or null. */
	public synchronized CpuInfo find(String name) {
		for (CpuInfo c : cpus)
			if (c.getName() != null && c.getName().equals(name))
				return c;
		return null;
	}
}
