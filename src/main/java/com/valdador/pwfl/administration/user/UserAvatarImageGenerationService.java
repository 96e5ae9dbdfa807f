package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.ui.DivanteColor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class UserAvatarImageGenerationService {

    private static final Logger log = LoggerFactory.getLogger(UserAvatarImageGenerationService.class);
    private final Font defaultFont;
    private final MessageHelperBean messageHelperBean;

    public UserAvatarImageGenerationService(MessageHelperBean messageHelperBean) {
        this.messageHelperBean = messageHelperBean;
        // Loaded once per instance. messageHelperBean must be assigned first because getFont uses
        // it for its messages.
        this.defaultFont = getFont();
    }

    /**
     * Creates a full-size avatar image from the given initials and divanteColor
     * <p>
     * The generated image is 150x150 pixels and contains the given initials in a 60-pixel bold font.
     * The font is Titillium Web Bold, loaded from the resources folder.
     * If the font cannot be loaded, a fallback SansSerif font is used.
     *
     * @param initials  the initials to include in the image
     * @param divanteColor the color to use for the background of the image
     * @return the generated image
     */
    public BufferedImage generateFullAvatarInitialsImage(String initials, DivanteColor divanteColor) {
        Font avatarFont = createFontForAvatar(defaultFont, 60);
        return generateAvatarInitialsImage(initials, divanteColor, 150, avatarFont);
    }

    /**
     * Creates a small-size avatar image from the given initials and divanteColor
     * <p>
     * The generated image is 30x30 pixels and contains the given initials in a 13-pixel bold font.
     * The font is Titillium Web Bold, loaded from the resources folder.
     * If the font cannot be loaded, a fallback SansSerif font is used.
     *
     * @param initials  the initials to include in the image
     * @param divanteColor the color to use for the background of the image
     * @return the generated image
     */
    public BufferedImage generateMiniAvatarInitialsImage(String initials, DivanteColor divanteColor) {
        Font miniAvatarFont = createFontForAvatar(defaultFont, 13);
        return generateAvatarInitialsImage(initials, divanteColor, 30, miniAvatarFont);
    }

    private BufferedImage generateAvatarInitialsImage(String initials, DivanteColor divanteColor, int size, Font font) {
        // TYPE_INT_RGB has no alpha, so the whole square is painted with the background colour.
        BufferedImage bufferedImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = bufferedImage.createGraphics();

        try {
            graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

            Rectangle rectangle = new Rectangle(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

            // Color.decode expects a hex string such as #RRGGBB. A malformed value throws
            // NumberFormatException.
            graphics.setColor(Color.decode(divanteColor.getHex()));
            graphics.fill(rectangle);

            graphics.setColor(Color.WHITE);
            drawCenteredString(graphics, initials, rectangle, font);

            return bufferedImage;

        } finally {
            // Released in finally even when drawing throws. The returned image stays usable after
            // dispose.
            graphics.dispose();
        }
    }

    private void drawCenteredString(Graphics g, String text, Rectangle rect, Font font) {
        FontMetrics metrics = g.getFontMetrics(font);
        // Centres horizontally. Width 150 and text width 70 give x = 40.
        int x = rect.x + (rect.width - metrics.stringWidth(text)) / 2;
        // drawString takes the baseline, so the ascent is added to the top of the centred line
        // box. Height 150, line height 80 and ascent 60 give y = 35 + 60 = 95.
        int y = rect.y + (rect.height - metrics.getHeight()) / 2 + metrics.getAscent();
        g.setFont(font);
        g.drawString(text, x, y);
    }

    public byte[] convertToByteArray(BufferedImage bufferedImage) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(bufferedImage, "png", baos);
            return baos.toByteArray();
        }
    }

    private Font getFont() {
        try (InputStream inputStream = UserAvatarImageGenerationService.class.getResourceAsStream("titillium_web_bold.ttf")) {
            // A missing resource becomes an IllegalArgumentException, caught below like any other
            // load failure.
            Assert.notNull(inputStream, messageHelperBean.getMessage("Nie_znaleziono_pliku_z_czcionka"));
            return Font.createFont(Font.TRUETYPE_FONT, inputStream);
        } catch (Exception e) {
            log.error(messageHelperBean.getMessage("Blad_podczas_wczytywania_czcionki"), e);
            // Fallback keeps the service usable. Size and weight are still applied later by
            // createFontForAvatar.
            return new Font("SansSerif", Font.BOLD, 12);
        }
    }

    private Font createFontForAvatar(Font font, int size) {
        Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
        attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        // Size is set as an attribute, so the base font's own size does not matter: 1 point from
        // createFont, or 12 for the fallback.
        attributes.put(TextAttribute.SIZE, size);
        return font.deriveFont(attributes);
    }

}
