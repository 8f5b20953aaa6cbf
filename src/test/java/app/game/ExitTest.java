/*
 * Checks that the right soft key asks whether to exit, a second right soft key closes the
 * question, and the left soft key ends the MIDlet.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import game.playw.lils.Mid;

public class ExitTest {

    @Test
    public void rightSoftKeyAsksNoReturnsYesEnds() throws Exception {
        Phone.startToMenu("sflags: 000\n");
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MainCanvas.strings[40], Phone.dialogText());
        Phone.press(Phone.SOFT_RIGHT);
        // The right soft key answers no, back to the main menu.
        assertNull(Phone.dialogText());
        assertEquals(0, MainCanvas.menuState);
        Phone.press(Phone.SOFT_RIGHT);
        // The left soft key answers yes; the MIDlet ends and clears its instance and screen.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to end", () -> Mid.instance == null && Mid.screen == null);
    }
}
