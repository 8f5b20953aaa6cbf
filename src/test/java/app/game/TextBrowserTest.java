/*
 * Starts a game after typing 01980, presses 0 to enter a text mode where FIRE steps through every
 * line of girl.dat, 01.dat and 02.dat in turn, checks that the browser returns to girl.dat
 * afterwards, and leaves the mode with a second 0.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextBrowserTest {

    @Test
    public void zeroTurnsItOnAndFireShowsTheDialogFilesLineByLine() throws Exception {
        Phone.startGame("sflags: 001\n", "01980");
        String[] girl = MainCanvas.loadStringTable("girl.dat");
        String[] bruno = MainCanvas.loadStringTable("01.dat");
        String[] carla = MainCanvas.loadStringTable("02.dat");
        Phone.press('0');
        String[][] files = {girl, bruno, carla, girl};
        // Expected selectedIndex for each file: -1 for the girl's own lines, 1 and 2 for the two
        // characters.
        int[] speakers = {-1, 1, 2, -1};
        for (int file = 0; file < files.length; file++) {
            for (int line = 0; line < files[file].length && (file < 3 || line == 0); line++) {
                Phone.press(Phone.FIRE);
                // Until the expected line shows, each extra FIRE press must find the text still
                // scrolling, so no line can be skipped.
                while (!Phone.peek("currentText").equals(files[file][line])) {
                    Phone.press(Phone.FIRE);
                    assertEquals("scrolling the line before", true, Phone.peek("textScrolling"));
                }
                assertEquals(1, GameMap.mode);
                assertEquals(speakers[file], Phone.peek("selectedIndex"));
            }
        }
        Phone.press('0');
        assertEquals(false, Phone.peek("textMode"));
    }
}
