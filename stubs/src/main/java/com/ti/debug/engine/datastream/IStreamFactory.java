// Stand-in for the debugger's data stream factory (the probe's streams).
package com.ti.debug.engine.datastream;

import java.io.IOException;
import java.io.InputStream;

public interface IStreamFactory {
	/** Opens the probe's data stream with the given binary configuration. */
	InputStream getGTIInputStream(byte[] config) throws IOException;
}
