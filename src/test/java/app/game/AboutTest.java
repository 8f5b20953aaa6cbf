/*
 * Checks that the main menu's seventh item, reached with six presses of down, shows the about text
 * with the version between two string-table entries, and that the right soft key closes it back to
 * the main menu.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AboutTest {

    @Test
    public void showsTheAboutTextAndTheVersion() throws Exception {
        Phone.startToMenu("sflags: 000\n");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // V.1.0.0 matches the MIDlet-Version that Phone.start writes into the JAD.
        assertEquals(MainCanvas.strings[30] + "\nV.1.0.0" + MainCanvas.strings[31], Phone.dialogText());
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(Phone.dialogText());
        assertEquals(0, MainCanvas.menuState);
    }
}
