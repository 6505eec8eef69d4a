package com.ibm.apl2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Apl2zip provides methods to compress and decompress zlib data.
 *
 * The methods do not use the APL2 interpreter.
 *
 */
public class Apl2zip {

    /**
     * Compress a byte array using zlib compression.
     *
     */
    public static byte[] Zip( byte[] data ) throws IOException {

        Deflater compresser = new Deflater();
        // Uses zlib format with best compression, trading speed for a smaller size.
        compresser.setLevel( Deflater.BEST_COMPRESSION );
        compresser.setInput( data );
        // Calling finish tells the deflater there is no more input, so the loop ends once all
        // output is written.
        compresser.finish();

        // The output buffer starts at the input length; compressed data is usually smaller, and
        // the stream grows if needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(
                data.length );

        byte[] buf = new byte[1024];
        while ( !compresser.finished() ) {
            int count = compresser.deflate( buf );
            bos.write( buf, 0, count );
            }
        compresser.end();
        bos.close();

        return bos.toByteArray();
        }

    /**
     * Decompress a byte array using zlib decompression.
     */
    public static byte[] Unzip( byte[] data ) throws DataFormatException, IOException {

        Inflater decompresser = new Inflater();
        decompresser.setInput( data );

        // Inflated output is usually larger than the input, so this buffer will grow.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(
                data.length );

        byte[] buf = new byte[1024];
        try {
            while ( !decompresser.finished() ) {
                int count = decompresser.inflate( buf );
                // Data produced before truncation is kept, so incomplete input returns partial output
                // without an exception.
                bos.write( buf, 0, count );
                // Stop on truncated input instead of looping forever
                if ( count == 0 && ( decompresser.needsInput() || decompresser.needsDictionary() ) ) {
                    break;
                    }
                }
            } finally {
            decompresser.end();
            }
        bos.close();
        return bos.toByteArray();
        }
    }
