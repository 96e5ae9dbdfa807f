package com.talrarex.applets;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.SpringContext;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The README's example of 010_com's applets, which have no browser host here: it puts the applet
 * named by the first argument in a frame as a browser would (its page's parameters are the system
 * properties, e.g. -DuserName=...; init, then start) and draws the applet into the PNG file named by
 * the second argument. Run it under a display (Xvfb): see the README.
 */
public class AppletFrame {

    public static void main(String[] args) throws Exception {
        // the applets read their texts through the program's MessageHelper; like a browser, the
        // frame holds no translations, so each text is its key
        new AnnotationConfigApplicationContext(SpringContext.class, MessageHelperBean.class);
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return getCodeBase();
            }

            public URL getCodeBase() {
                try {
                    return new File(".").toURI().toURL();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            public String getParameter(String name) {
                return System.getProperty(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        JFrame frame = new JFrame(args[0]);
        SwingUtilities.invokeAndWait(() -> {
            applet.init();
            frame.add(applet);
            frame.setSize(300, 120);
            frame.setVisible(true);
            applet.start();
        });
        SwingUtilities.invokeAndWait(() -> {
            BufferedImage image = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
            frame.validate();
            applet.printAll(image.getGraphics());
            try {
                ImageIO.write(image, "png", new File(args[1]));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            frame.dispose();
        });
        System.out.println("drawn: " + args[1]);
    }
}
