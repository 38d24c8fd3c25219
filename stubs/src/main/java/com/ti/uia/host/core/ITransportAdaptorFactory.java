// Stand-in for the UIA host library's transport adaptor factory interface.
package com.ti.uia.host.core;

/** Makes the transport adaptors of one transport type. */
public interface ITransportAdaptorFactory extends IFactory {
	ITransportAdaptor createInstance(Session session, Endpoint endpoint, ITransportAdaptor.PortType portType)
			throws IFactory.FactoryException;
}
