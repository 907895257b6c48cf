/*
 * Adapts an OutputStream so that each write becomes one complete PNG IDAT chunk on the target
 * stream through LongNotePng. LongNotePng.write uses it as the sink of its DeflaterOutputStream,
 * so compressed data leaves in chunks no larger than that stream's 64 KiB buffer.
 */
package com.jalrano.mobile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import runtime.KotlinIntrinsics;

public final class LongNotePng$write$1$compressed$1 extends OutputStream {

    public final DataOutputStream target;

    public LongNotePng$write$1$compressed$1(DataOutputStream dataOutputStream) {
        this.target = dataOutputStream;
    }

    @Override
    public final void write(int b) throws IOException {
        byte[] bArr = {(byte) b};
        // A single-byte write still produces a full chunk, with length 1, type, that byte and a
        // CRC.
        LongNotePng.writeChunk(this.target, "IDAT", bArr);
    }

    @Override
    public final void write(byte[] bytes, int off, int len) throws IOException {
        KotlinIntrinsics.checkNotNullParameter("bytes", bytes);
        // Zero-length writes are skipped, so no empty IDAT chunk is emitted.
        if (len > 0) {
            LongNotePng.writeChunkRange(this.target, "IDAT", bytes, off, len);
        }
    }
}
