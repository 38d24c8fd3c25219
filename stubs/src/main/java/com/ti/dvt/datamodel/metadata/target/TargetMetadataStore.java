// Stand-in for the DVT data model's target metadata (com.ti.dvt.datamodel.metadata.target.TargetMetadataStore).
package com.ti.dvt.datamodel.metadata.target;

/** What is known about the target, such as its endpoints. */
public class TargetMetadataStore {
	final EndpointInfoStore endpoints = new EndpointInfoStore();

	public EndpointInfoStore getEndpointInfoStore() {
		return endpoints;
	}
}
