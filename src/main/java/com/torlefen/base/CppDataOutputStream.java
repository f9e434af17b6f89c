/*
 * Writes the little-endian layout that CppDataInputStream reads: ints low byte first, and strings
 * as a code-unit count plus their bytes.
 */
package com.torlefen.base;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CppDataOutputStream extends DataOutputStream {
    public CppDataOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    /**
     * Each write keeps only the low eight bits, so 258 goes out as 02 01 00 00.
     */
    public void writeCppInt(int v) throws IOException {
        write((byte)(v&0xff));
        write((byte)((v&0xff00)>>8));
        write((byte)((v&0xff0000)>>16));
        write((byte)((v&0xff000000)>>24));
    }

    public void writeCppString(String s) throws IOException {
        // little-endian UTF-16 without a BOM, as CppDataInputStream reads it
        byte[] bytes = s.getBytes("UTF-16LE");
        // An empty string writes only the count 0, which the reader returns as null rather than an
        // empty string.
        int n = bytes.length/2;
        writeCppInt(n);
        if( n > 0) {
            write(bytes, 0, n*2);
        }
    }

}
