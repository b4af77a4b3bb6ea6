/*
 * Streams the bytes of an elementary file on the card one at a time, fetching them in chunks of up
 * to 256 bytes. Before each chunk the stream selects the file again and reads from filePos, which
 * then advances by the number of bytes returned.
 */
package com.c10n.scalibur;

import com.c10n.scalibur.profile.EfFile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class SmartCardEFInputStream extends InputStream {
    private Commands cmds;
    private EfFile efFile;
    private int pos;

    /**
     * Offset in the card file of the next chunk to fetch; pos is the index of the next byte in
     * buffer.
     */
    private int filePos;
    private int available;
    private byte[] buffer = null;

    public SmartCardEFInputStream(Commands commands, EfFile efFile) {
        this.efFile = efFile;
        this.cmds = commands;
        pos = 0;
        filePos = 0;
        available = 0;
    }

    @Override
    public int available() {
        return available;
    }

    @Override
    public int read() throws IOException {
        if (0 == available()) {
            try {
                readChunk();
            } catch (ChannelException e) {
                throw new InterruptedIOException("unable to read next chunk from card");
            }
        }

        if (0 == available()) {
            throw new EOFException("no more data available.");
        }

        available--;
        return 0xff & buffer[pos++];
    }

    // select the file and read the next chunk of data from the card
    private void readChunk() throws ChannelException {
        efFile.select();
        buffer = cmds.readBinary(filePos, 256);
        available = buffer.length;
        filePos += available;
        pos = 0;
    }
}
