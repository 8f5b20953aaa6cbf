package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's text font. A .pifont file names the phone's system font that draws it (bytes: face,
 * style, size, as javax.microedition.lcdui.Font takes them) and its colour (bytes: red, green, blue).
 */
public final class Font {
    public int lineHeight, glyphHeight;
    private javax.microedition.lcdui.Font face;
    private int color;

    public static Font load(byte[] data) {
        Font font = new Font();
        font.face = javax.microedition.lcdui.Font.getFont(data[0], data[1], data[2]);
        font.color = (data[3] & 255) << 16 | (data[4] & 255) << 8 | data[5] & 255;
        font.glyphHeight = font.face.getHeight();
        font.lineHeight = font.glyphHeight;
        return font;
    }

    public int textWidth(char[] text) {
        return face.charsWidth(text, 0, text.length);
    }

    // the start of each line of the text wrapped at width; lines break at '\n' and between words
    public int[] wrapLines(char[] text, int width) {
        Vector starts = new Vector();
        int start = 0;
        while (start < text.length) {
            starts.addElement(new Integer(start));
            int end = start, space = -1;
            while (end < text.length && text[end] != '\n') {
                if (text[end] == ' ') {
                    space = end;
                }
                if (end > start && face.charsWidth(text, start, end - start + 1) > width) {
                    if (space > start) {
                        end = space;
                    }
                    break;
                }
                end++;
            }
            start = (end < text.length && (text[end] == '\n' || text[end] == ' ')) ? end + 1 : end;
        }
        int[] lines = new int[starts.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = ((Integer) starts.elementAt(i)).intValue();
        }
        return lines;
    }

    // draws lineCount lines of the wrapped text from firstLine on, lineStep pixels apart
    public void drawWrapped(Graphics g, char[] text, int[] lines, int x, int y, int width,
                            int lineStep, int firstLine, int lineCount) {
        g.setFont(face);
        g.setColor(color);
        for (int i = firstLine; i < lines.length && i < firstLine + lineCount; i++) {
            int end = (i + 1 < lines.length) ? lines[i + 1] : text.length;
            while (end > lines[i] && (text[end - 1] == '\n' || text[end - 1] == ' ')) {
                end--;
            }
            g.drawChars(text, lines[i], end - lines[i], x, y + (i - firstLine) * lineStep,
                        Graphics.TOP | Graphics.LEFT);
        }
    }

    // anchor: Graphics' LEFT, HCENTER, RIGHT and TOP, VCENTER, BOTTOM
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= face.stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= face.stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphHeight;
        }
        g.setFont(face);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // draws the text at the anchor's place in the box
    public void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h;
        }
        drawText(g, text, x, y, anchor);
    }
}
