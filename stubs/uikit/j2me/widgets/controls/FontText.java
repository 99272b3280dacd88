/* Stand-in for the outside UI toolkit: text drawn in a chosen font, word-wrapped (MicroEmulator's
   StringItem ignores setFont). */
package uikit.j2me.widgets.controls;

import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FontText extends CustomItem {
    private static final int WIDTH = 170;
    private final Font font;
    private String text;

    FontText(String label, String text, Font font) {
        super(label);
        this.text = text;
        this.font = font;
    }

    void setText(String text) {
        this.text = text;
        invalidate();
    }

    protected int getMinContentWidth() {
        return 40;
    }

    protected int getMinContentHeight() {
        return font.getHeight();
    }

    protected int getPrefContentWidth(int height) {
        return WIDTH;
    }

    protected int getPrefContentHeight(int width) {
        return lines(width > 0 ? width : WIDTH).size() * font.getHeight();
    }

    protected void paint(Graphics g, int width, int height) {
        g.setFont(font);
        g.setColor(0);
        Vector lines = lines(width);
        for (int i = 0; i < lines.size(); i++)
            g.drawString((String) lines.elementAt(i), 0, i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /** The text's lines: its own line breaks, and wrapped between words to the width */
    private Vector lines(int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            String paragraph = text.substring(start, end == -1 ? text.length() : end);
            String line = "";
            int from = 0;
            while (from < paragraph.length()) {
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, space == -1 ? paragraph.length() : space + 1);
                if (line.length() > 0 && font.stringWidth(line + word) > width) {
                    lines.addElement(line);
                    line = "";
                }
                line += word;
                from += word.length();
            }
            lines.addElement(line);
            if (end == -1)
                break;
            start = end + 1;
        }
        return lines;
    }
}
