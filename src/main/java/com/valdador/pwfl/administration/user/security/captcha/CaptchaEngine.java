/*
 * Configures a JCaptcha image engine with a single Gimpy factory, which draws random words from a
 * restricted alphabet onto a plain image using random fonts.
 */
package com.valdador.pwfl.administration.user.security.captcha;

import com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator;
import com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import com.octo.captcha.component.image.textpaster.RandomTextPaster;
import com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import com.octo.captcha.component.word.wordgenerator.RandomWordGenerator;
import com.octo.captcha.engine.image.ListImageCaptchaEngine;
import com.octo.captcha.image.gimpy.GimpyFactory;

import java.awt.Color;

/**
 * Draws the login captchas: five or six letters and digits, that cannot be mistaken for one another,
 * on a white image.
 */
public class CaptchaEngine extends ListImageCaptchaEngine {

    /**
     * The letters i, l and o and the digits 0 and 1 are left out; any character added here can
     * appear in a captcha word.
     */
    private static final String CHARACTERS = "abcdefghjkmnpqrstuvwxyz23456789";

    @Override
    protected void buildInitialFactories() {
        // Font sizes range from 30 to 36, the image is 200 by 60 on white, and each word is 5 or 6
        // black characters long.
        ComposedWordToImage wordToImage = new ComposedWordToImage(new RandomFontGenerator(30, 36),
                new UniColorBackgroundGenerator(200, 60, Color.WHITE), new RandomTextPaster(5, 6, Color.BLACK));
        // This is the engine's only factory, so every captcha it produces comes from this word
        // generator and image style.
        addFactory(new GimpyFactory(new RandomWordGenerator(CHARACTERS), wordToImage));
    }
}
