/*
 * Callback that takes over reading a connected input stream.
 */
package com.dalvefen.sg.common.CommServices;

import java.io.IOException;
import java.io.InputStream;

public interface DataReader {
	public void read(InputStream is) throws IOException;
}
