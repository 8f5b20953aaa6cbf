/*
 * Checks that, with the third sflags flag set and 01908 typed in the main menu, the digit 3 in the
 * room opens the accusation dialog, and fire then goes to the scores.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccuseTest {

    @Test
    public void withTheGreenBarADigitAccusesThatSuspect() throws Exception {
        Phone.startGame("sflags: 001\n", "01908");
        Phone.press('3');
        assertTrue(Phone.dialogText().startsWith(MainCanvas.strings[65] + "\n\n" + MainCanvas.strings[62]));
        // Puzzle entry -1 holds 303 once the accusation dialog is open.
        assertEquals(303, Phone.state(-1));
        Phone.press(Phone.FIRE);
        assertEquals(5, MainCanvas.screenState);
        assertEquals(10, MainCanvas.menuState);
    }
}
