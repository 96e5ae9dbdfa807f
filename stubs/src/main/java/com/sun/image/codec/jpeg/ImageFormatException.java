package com.sun.image.codec.jpeg;

/**
 * Stand-in for the exception of the JPEG codec that old JDKs carried (com.sun.image.codec.jpeg,
 * gone since Java 7, served by no registry). jcaptcha 1.0's ImageCaptcha names it in a catch of
 * its serialization, so the class must exist for jcaptcha's captchas to load; JPEGCodec and its
 * encoder and decoder write and read the image with ImageIO.
 */
public class ImageFormatException extends RuntimeException {

    public ImageFormatException(String message) {
        super(message);
    }
}
