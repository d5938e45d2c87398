package com.selrirex.browserdownloader.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;

/**
 * A WritableByteChannel over an OutputStream, for mp4parser's output: writes are gathered in a
 * buffer and passed on in large pieces. close passes on what is left; the stream stays open for
 * its owner.
 */
public class BufferedWritableFileByteChannel implements WritableByteChannel {
    /**
     * 1 MiB, allocated once per channel.
     */
    private static final int BUFFER_CAPACITY = 1024 * 1024;

    private final OutputStream outputStream;
    private final byte[] buffer = new byte[BUFFER_CAPACITY];
    private int used = 0;
    private boolean open = true;

    public BufferedWritableFileByteChannel(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        if (!open) throw new ClosedChannelException();
        // Always reports the whole remaining count, because the loop drains src before returning.
        int written = src.remaining();
        while (src.hasRemaining()) {
            // Flushes only when full: a 2.5 MiB write into an empty buffer sends two 1 MiB pieces
            // and keeps 0.5 MiB buffered.
            if (used == BUFFER_CAPACITY) flushBuffer();
            int n = Math.min(src.remaining(), BUFFER_CAPACITY - used);
            src.get(buffer, used, n);
            used += n;
        }
        return written;
    }

    private void flushBuffer() throws IOException {
        outputStream.write(buffer, 0, used);
        used = 0;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing.
        if (!open) return;
        flushBuffer();
        // Flushed but not closed; the stream stays with its owner.
        outputStream.flush();
        // Marked closed only after the flush succeeds, so a failed close leaves the channel open.
        open = false;
    }
}
