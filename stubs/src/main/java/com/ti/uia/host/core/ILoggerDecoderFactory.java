// Stand-in for the UIA host library's logger decoder factory interface.
package com.ti.uia.host.core;

/** Makes the decoders of one logger's records, one per endpoint. */
public interface ILoggerDecoderFactory extends IFactory {
	ILoggerDecoder createInstance(Endpoint endpoint) throws IFactory.FactoryException;
}
