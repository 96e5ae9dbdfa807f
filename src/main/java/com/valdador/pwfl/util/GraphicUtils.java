package com.valdador.pwfl.util;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Operations on pictures given as bytes.
 */
public final class GraphicUtils {

    private GraphicUtils() {
    }

    /**
     * @return the part of the picture inside the rectangle (the whole picture when there is none),
     *         scaled to a square of the given side, as PNG
     */
    public static byte[] cutAndResizeImage(byte[] image, Rectangle rect, int size) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        if (source == null) {
            throw new IOException("The picture is in no readable format");
        }
        if (rect != null) {
            source = source.getSubimage(rect.x, rect.y, rect.width, rect.height);
        }
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, size, size, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return out.toByteArray();
    }
}
