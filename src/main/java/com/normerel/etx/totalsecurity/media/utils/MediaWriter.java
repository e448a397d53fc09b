/*
 * Writes frame bytes through a buffer onto the stream given to the constructor. write may be
 * called any number of times, and close must come last so that buffered bytes reach that stream.
 */
package com.normerel.etx.totalsecurity.media.utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MediaWriter {

    private BufferedOutputStream outputStream;

    public MediaWriter(OutputStream outputStream) {
        this.outputStream = new BufferedOutputStream(outputStream);
    }

    /**
     * An IOException is rethrown unchecked, so callers learn a frame was lost.
     */
    public void write(byte[] frameData) {
        if(this.outputStream != null){
            try {
                outputStream.write(frameData);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void close() {
        if(this.outputStream != null){
            try {
                // Buffered bytes are pushed out before closing, and a failure here is rethrown
                // unchecked as in write.
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
