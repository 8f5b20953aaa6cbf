/*
 * Answers yes to the sound question at start and waits for the menu tune, then answers no to the
 * same question from the main menu and checks the music stops and stays stopped.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SoundTest {

    @Test
    public void onPlaysTheMenuTuneAndOffStopsIt() throws Exception {
        Phone.start("sflags: 000\n");
        Phone.waitFor("the sound question", () -> MainCanvas.menuState == 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menu.mid playing", () -> AppController.currentMusic() == MainCanvas.menuMidiId);
        assertNotEquals(-1, MainCanvas.menuMidiId);
        // FIRE leaves the press-a-key screen, then DOWN and FIRE pick the Sound item.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("the main menu's Sound item asks the same question", 4, MainCanvas.menuState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(-1, AppController.currentMusic());
        assertEquals(0, MainCanvas.menuState);
        // The half-second pause gives the running menu time to start the tune again if it were
        // going to.
        Thread.sleep(500);
        assertEquals("the menu does not start it again", -1, AppController.currentMusic());
    }
}
