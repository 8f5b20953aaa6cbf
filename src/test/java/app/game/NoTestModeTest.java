/*
 * Checks that, with sflags 110, the typed codes turn on no overlay, and neither the left soft key
 * nor '1' skips a chapter or opens an accusation.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoTestModeTest {

    @Test
    public void withoutTheThirdFlagTheCodesDoNothing() throws Exception {
        Phone.startGame("sflags: 110\n", "01980#01908");
        for (char key : "01980#01908".toCharArray()) {
            Phone.press(key);
        }
        assertEquals(false, MainCanvas.showFpsOverlay);
        assertEquals(false, MainCanvas.showDebugOverlay);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press('1');
        // screenState stays 2, the room.
        assertEquals("no chapter skip, no accusation", 2, MainCanvas.screenState);
        assertEquals(0, GameMap.chapter);
        assertEquals(null, Phone.dialogText());
    }
}
