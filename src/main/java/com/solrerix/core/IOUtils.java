package com.solrerix.core;

import com.google.inject.Inject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copy helper with a fixed 2 KB buffer.
 */
public class IOUtils {

    /**
     * The buffer size ({@value}) used by
     * {@link #copy(InputStream, OutputStream)}
     */
    private static final int BUFFER_SIZE = 1024 * 2;

    /**
     * Static field set only through Guice static injection and null until then. It is used only to
     * log failures while closing.
     */
    @Inject
    static ILoggingService _logger;

    /**
     * Copy bytes from an <code>InputStream</code> to an
     * <code>OutputStream</code>.
     * <p/>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input
     *            the <code>InputStream</code> to read from
     * @param output
     *            the <code>OutputStream</code> to write to
     * @return the number of bytes copied
     * @throws NullPointerException
     *             if the input or output is null
     * @throws IOException
     *             if an I/O error occurs
     *
     */
    public static int copy(InputStream input, OutputStream output) throws Exception, IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        OutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                _logger.Log(e.getMessage(), "Failed to copy file", e);
            }
            try {
                in.close();
            } catch (IOException ioe) {
                _logger.Log(ioe.getMessage(), "Failed to copy file", ioe);
            }
        }
        return count;
    }
}
