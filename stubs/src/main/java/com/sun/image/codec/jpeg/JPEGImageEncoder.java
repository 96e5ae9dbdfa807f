package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Stand-in for the old JDK's JPEG encoder type (see ImageFormatException): writes one JPEG image.
 */
public interface JPEGImageEncoder {

    void encode(BufferedImage image) throws IOException, ImageFormatException;
}
