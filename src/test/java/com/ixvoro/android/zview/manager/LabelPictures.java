/*
 * Draws parcel-label pictures with java.awt for scan tests. randomMobile makes an 11-digit number,
 * label draws a white 640x360 label whose Tel line shows a number split 3-4-4, and write saves an
 * image as a temporary PNG file.
 */
package com.ixvoro.android.zview.manager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/** Parcel-label pictures drawn with java.awt for the scan tests. */
final class LabelPictures {
    /**
     * Unseeded, so the numbers differ from one run to the next.
     */
    private static final Random RANDOM = new Random();

    private LabelPictures() {
    }

    /** A random mobile number the decoders accept (1, then 3/5/7/8/9 and 9 digits; not 154...). */
    static String randomMobile() {
        String[] prefixes = {"13", "15", "17", "18", "19"};
        StringBuilder sb = new StringBuilder(prefixes[RANDOM.nextInt(prefixes.length)]);
        // After the prefix 15, the third digit comes from a list without 4, so no number starts
        // with 154. Other prefixes take any digit.
        sb.append(sb.charAt(1) == '5' ? "0123567889".charAt(RANDOM.nextInt(10)) : (char) ('0' + RANDOM.nextInt(10)));
        for (int i = 0; i < 8; i++) sb.append((char) ('0' + RANDOM.nextInt(10)));
        return sb.toString();
    }

    /** A label with a name, an address and, if phone is not null, "Tel: 138-1234-5678". */
    static BufferedImage label(String phone) {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.drawRect(10, 10, image.getWidth() - 21, image.getHeight() - 21);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        g.drawString("EXPRESS  PARCEL", 40, 60);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString("Name: Zhang San", 40, 130);
        if (phone != null) {
            // Expects an 11-character phone split at 3 and 7, so 13812345678 prints as Tel:
            // 138-1234-5678.
            g.drawString("Tel: " + phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7), 40, 190);
        }
        g.drawString("Addr: Room 1203, No. 88 Park Road", 40, 250);
        g.dispose();
        return image;
    }

    static File write(BufferedImage image) throws IOException {
        File file = File.createTempFile("label", ".png");
        // The file is deleted when the JVM exits.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }
}
