package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the old JDK's JPEG codec (see ImageFormatException), on the JDK's own ImageIO: the
 * two members that jcaptcha 1.0's ImageCaptcha calls when a captcha is serialized.
 */
public final class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return image -> {
            if (!ImageIO.write(image, "jpeg", out)) {
                throw new ImageFormatException("No JPEG writer for this image");
            }
        };
    }

    public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
        return () -> {
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new ImageFormatException("Not a JPEG image");
            }
            return image;
        };
    }
}
