/* Stand-in for the outside application kit: loads an image resource from the jar. */
package appkit.j2me.base.util;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }
}
