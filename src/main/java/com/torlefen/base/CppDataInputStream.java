/*
 * Reads little-endian data: 32-bit ints low byte first, and strings as a UTF-16 code-unit count
 * followed by little-endian bytes.
 */
package com.torlefen.base;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class CppDataInputStream extends DataInputStream
{
    public CppDataInputStream(InputStream inputStream)
    {
        super(inputStream);
    }
    /**
     * Bytes 01 00 00 00 give 1, where DataInputStream.readInt would give 16777216.
     */
    public int readCppInt() throws IOException {
        int r0 = in.read();
        int r1 = in.read();
        int r2 = in.read();
        int r3 = in.read();
        if(r0 < 0 || r1 < 0 || r2 < 0 || r3 < 0) throw new EOFException();
        return (r3<<24) + (r2<<16) + (r1<<8) + r0;
    }

    public String readCppString() throws IOException {
        String nval = null;
        int n = readCppInt();
        // A count of zero or below gives null; slots 0 and 1 take the FF FE mark so the decoder
        // reads the rest as little-endian.
        if (n*2>0) {
            byte[] bytes = new byte[2+2*n];
            bytes[0] = -1;
            bytes[1] = -2;
            readFully(bytes, 2, bytes.length-2);
            nval = new String(bytes, "UNICODE");
        }
        return nval;
    }
}
