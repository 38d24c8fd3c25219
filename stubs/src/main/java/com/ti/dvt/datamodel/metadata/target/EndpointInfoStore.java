// Stand-in for the DVT data model's endpoint store (com.ti.dvt.datamodel.metadata.target.EndpointInfoStore).
package com.ti.dvt.datamodel.metadata.target;

/** The CPUs (endpoints) of the target that is connected; nothing here reads them back. */
public class EndpointInfoStore {
	public void add(CpuInfo cpu) {
	}

	public void clear() {
	}
}
