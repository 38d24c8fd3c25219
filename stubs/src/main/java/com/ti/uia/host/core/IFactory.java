// Stand-in for the UIA host library's factory interface and its exceptions.
package com.ti.uia.host.core;

/** Marker for the factories registered with the SessionManager. */
public interface IFactory {

	/** A factory could not create its instance. */
	class FactoryException extends Exception {
		private static final long serialVersionUID = 1L;

		public FactoryException(String message) {
			super(message);
		}
	}

	/** A factory was asked for a kind of instance it does not make. */
	class UnsupportedTypeException extends FactoryException {
		private static final long serialVersionUID = 1L;

		public UnsupportedTypeException(String message) {
			super(message);
		}
	}
}
