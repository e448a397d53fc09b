package com.normerel.etx.totalsecurity.media.utils;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class MediaWriter {

    private BufferedOutputStream outputStream;

    /**
     * Does nothing while no stream is set. An IOException is swallowed, so callers never learn a
     * frame was lost.
     */
    public void write(byte[] frameData) {
        if(this.outputStream != null){
            try {
                outputStream.write(frameData);
            } catch (IOException e) {
            }
        }
    }

    public void close() {
        if(this.outputStream != null){
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
