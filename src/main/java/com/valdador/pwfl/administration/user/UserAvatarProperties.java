/*
 * Draws the default avatar once, when the class initializes: it fills an RGB image and encodes it
 * with ImageIO, and the constant keeps the resulting bytes for every caller.
 */
package com.valdador.pwfl.administration.user;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * The avatar shown for a user who has none: a plain grey square of the full avatar's size, as PNG.
 */
public final class UserAvatarProperties {

    /**
     * Side of the full avatar in pixels; the default picture is a square of this side.
     */
    public static final int AVATAR_SIZE = 150;

    /**
     * Computed by plainAvatar during class initialization. An IOException there leaves the class
     * unusable, because initialization fails.
     */
    public static final byte[] DEFAULT_AVATAR = plainAvatar();

    private UserAvatarProperties() {
    }

    private static byte[] plainAvatar() {
        BufferedImage image = new BufferedImage(AVATAR_SIZE, AVATAR_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.LIGHT_GRAY);
        graphics.fillRect(0, 0, AVATAR_SIZE, AVATAR_SIZE);
        // The graphics context is released once the fill is done; the pixels stay in the image.
        graphics.dispose();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            // The checked exception from ImageIO.write or the stream is rethrown unchecked,
            // because a static initializer cannot declare it.
            throw new UncheckedIOException(e);
        }
    }
}
