// Stand-in for the JDK 6 interface com.sun.image.codec.jpeg.JPEGImageDecoder, which later JDKs
// dropped: only the member that L2Image calls.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder {
    BufferedImage decodeAsBufferedImage() throws IOException;
}
