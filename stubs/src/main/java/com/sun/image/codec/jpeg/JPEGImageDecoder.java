package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Stand-in for the old JDK's JPEG decoder type (see ImageFormatException): reads one JPEG image.
 */
public interface JPEGImageDecoder {

    BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException;
}
