package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the root of its jar.
 */
public final class ResourceLoader {
    private static ResourceLoader loader;

    public static ResourceLoader instance() {
        if (loader == null) {
            loader = new ResourceLoader();
        }
        return loader;
    }

    // the bytes of a jar resource, or null when it is missing
    public byte[] readBytes(String name) {
        InputStream is = getClass().getResourceAsStream("/" + name);
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // the image of a jar resource, or null when it is missing
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            return null;
        }
    }
}
