/*
 * Shows a modal text box: show wraps the text to the box width, puts the dialog in the canvas's
 * overlay slot and polls the shared keypad queue, repainting about every 40 ms, until a soft key
 * gives an answer. paint then draws the current scroll position, and clearing the overlay ends the
 * display.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * A text box over the menu background, with a title and soft keys, that the canvas shows as its
 * overlay until a shown soft key closes it.
 */
public final class Dialog {
    private static final int MARGIN = 12;
    // 3 once closed
    public int state = 0;
    private char[] text, title;
    private Font font;
    private int softKeys;
    private int[] lines;
    private int firstLine = 0;

    // blocks until the left soft key (fire and 5 too; answer 1) or a shown right one (answer 0);
    // type (1 for questions) and style draw no differently here
    public static int show(int type, int style, char[] text, char[] title, Font font,
                           MainCanvas canvas, int softKeys) {
        Dialog dialog = new Dialog();
        dialog.text = text;
        dialog.title = title;
        dialog.font = font;
        dialog.softKeys = softKeys;
        // The wrap width is 240 - 48 = 192, the same width paint draws the text at from x = 24.
        dialog.lines = font.wrapLines(text, 240 - 4 * MARGIN);
        canvas.overlay = dialog;
        int answer = -1;
        while (answer == -1) {
            while (MainCanvas.keypad.hasPending && answer == -1) {
                char key = MainCanvas.keypad.nextChar();
                // Key releases are skipped, so only presses answer or scroll.
                if (MainCanvas.keypad.kind != 0) {
                    continue;
                }
                if ((key == 0 || key == 2 || key == '5') && (softKeys & 1) == 1) {
                    answer = 1;
                } else if (key == 1 && (softKeys & 14) != 0) {
                    answer = 0;
                } else if ((key == 5 || key == '2') && dialog.firstLine > 0) {
                    dialog.firstLine--;
                } else if ((key == 6 || key == '8')
                        && dialog.firstLine + dialog.visibleLines() < dialog.lines.length) {
                    dialog.firstLine++;
                }
            }
            canvas.repaint();
            // serviceRepaints waits for paint to finish before the sleep, so there is at most one
            // frame per loop.
            canvas.serviceRepaints();
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        dialog.state = 3;
        canvas.overlay = null;
        return answer;
    }

    private int visibleLines() {
        // For example, with menuBgY 60 and lineHeight 16, (300 - 60 - 48) / 16 = 12 lines fit.
        return Math.min(lines.length, (300 - MainCanvas.menuBgY - 4 * MARGIN) / font.lineHeight);
    }

    public void paint(Graphics g) {
        MainCanvas.drawMenuBackground(g);
        if (title != null) {
            font.drawText(g, new String(title), 0, 0, 240, MainCanvas.menuBgY, 3);
        }
        int height = visibleLines() * font.lineHeight + 2 * MARGIN;
        // The shift binds looser than the subtraction, so the whole free space is halved and the
        // box is centred.
        int top = MainCanvas.menuBgY + (300 - MainCanvas.menuBgY - height >> 1);
        g.setColor(0xef217b);
        g.fillRoundRect(MARGIN - 2, top - 2, 240 - 2 * MARGIN + 4, height + 4, 10, 10);
        g.setColor(0xffffff);
        g.fillRoundRect(MARGIN, top, 240 - 2 * MARGIN, height, 10, 10);
        font.drawWrapped(g, text, lines, 2 * MARGIN, top + MARGIN, 240 - 4 * MARGIN,
                         font.lineHeight, firstLine, visibleLines());
        MainCanvas.drawSoftKeys(g, softKeys);
    }
}
