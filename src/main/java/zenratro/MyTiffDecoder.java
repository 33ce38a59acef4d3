/*
 * Lets ImageJ's TIFF decoder read a TIFF file held in a byte array instead of on disk, wrapping
 * the bytes in a random-access stream for header parsing.
 */
package zenratro;

import ij.io.FileInfo;
import ij.io.RandomAccessStream;
import ij.io.TiffDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class MyTiffDecoder extends TiffDecoder {
    private byte[] input;

    public MyTiffDecoder(byte[] input) throws IOException {
        super("", "");
        this.input = input;
        this.in = new RandomAccessStream(new ByteArrayInputStream(input));
    }

    /**
     * Returns the byte input stream
     * in the first element of the FileInfo array
     */
    @Override
    public FileInfo[] getTiffInfo() throws IOException {
        FileInfo[] info = super.getTiffInfo();
        // Each call attaches a new stream positioned at byte zero, separate from the one the
        // header was parsed from.
        info[0].inputStream = new ByteArrayInputStream(input);
        return info;
    }
}
