/* Stand-in for BlackBerry's net.rim.device.api.compress.GZIPInputStream: hands on to java.util.zip. */
package net.rim.device.api.compress;

import java.io.IOException;
import java.io.InputStream;

public class GZIPInputStream extends java.util.zip.GZIPInputStream {
    public GZIPInputStream(InputStream in) throws IOException {
        super(in);
    }

    public GZIPInputStream(InputStream in, int size) throws IOException {
        super(in, size);
    }
}
