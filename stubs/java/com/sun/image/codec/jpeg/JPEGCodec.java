// Stand-in for the JDK 6 class com.sun.image.codec.jpeg.JPEGCodec, which later JDKs dropped: it
// hands the decoding on to the JDK's own JPEG reader in javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JPEGCodec {
    private JPEGCodec() {
    }

    /**
     * The decoder reads the stream as JPEG only, and throws on data that is not a JPEG.
     */
    public static JPEGImageDecoder createJPEGDecoder(final InputStream src) {
        return new JPEGImageDecoder() {
            public BufferedImage decodeAsBufferedImage() throws IOException {
                Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
                if (!readers.hasNext()) {
                    throw new IOException("no JPEG reader");
                }
                ImageReader reader = readers.next();
                ImageInputStream in = ImageIO.createImageInputStream(src);
                try {
                    reader.setInput(in, true, true);
                    return reader.read(0);
                } finally {
                    reader.dispose();
                    in.close();
                }
            }
        };
    }
}
