/*
 * Starts a new game and checks that her arrival line opens with nothing selected and that each
 * fire scrolls it three lines until the last fire closes it.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinesTest {

    @Test
    public void onArrivalSheSpeaksAndALongLineScrollsWithFire() throws Exception {
        Phone.startToMenu("sflags: 000\n");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("her line", () -> MainCanvas.screenState == 2 && GameMap.running && GameMap.mode == 1);
        // The field is read as an Integer and narrowed to a byte, so it is compared with -1 as a
        // byte.
        assertEquals(Byte.valueOf((byte) -1), Byte.valueOf((byte) (int) (Integer) Phone.peek("selectedIndex")));
        String line = (String) Phone.peek("currentText");
        assertEquals(GameMap.dialogLines[0], line);
        // Wraps the line at 232 pixels less the width of tile frame 0, the width the test expects
        // the dialog to wrap at.
        int lines = MainCanvas.font.wrapLines(line.toCharArray(), 232 - MainCanvas.tileSheet.frameWidth(0)).length;
        assertEquals(true, lines > 6);
        // For an 8-line text the fires land scrollLine on 3 and 6; the next fire, past the loop,
        // closes it.
        for (int first = 3; first < lines; first += 3) {
            Phone.press(Phone.FIRE);
            assertEquals(first, Phone.peek("scrollLine"));
            assertEquals(1, GameMap.mode);
        }
        Phone.press(Phone.FIRE);
        assertEquals(0, GameMap.mode);
        assertEquals(1, Phone.state(-1));
    }
}
