package com.valdador.pwfl.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * Output stream writing each line written to it as an INFO message of the logger, e.g. for the
 * protocol trace of a mail session.
 */
public class LoggerOutputStream extends OutputStream {

    private final Logger logger;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LoggerOutputStream(Logger logger) {
        this.logger = logger;
    }

    @Override
    public synchronized void write(int b) {
        // Bytes are collected until a newline and decoded together, so a UTF-8 character split
        // across writes comes out whole. CR is dropped, so CRLF lines log without it.
        if (b == '\n') {
            flushLine();
        } else if (b != '\r') {
            line.write(b);
        }
    }

    @Override
    public synchronized void flush() {
        flushLine();
    }

    @Override
    public void close() {
        flush();
    }

    /**
     * Empty lines are never logged. Callers hold the lock of write or flush.
     */
    private void flushLine() {
        if (line.size() > 0) {
            logger.info(new String(line.toByteArray(), StandardCharsets.UTF_8));
            line.reset();
        }
    }
}
