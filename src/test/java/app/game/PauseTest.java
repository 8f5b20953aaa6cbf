/*
 * Checks that the right soft key pauses and fire resumes, that hideNotify also pauses, that sound
 * can be turned on from the pause menu, and that Save and quit stores a save.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import game.playw.lils.Mid;

public class PauseTest {

    @Test
    public void pauseResumeSoundHideNotifyAndSaveAndQuit() throws Exception {
        Phone.startGame("sflags: 000\n");
        Phone.walk(Phone.RIGHT, () -> GameMap.tileX >= 8);
        // Her cursor position must be the same after resume.
        int x = GameMap.cursorX, y = GameMap.cursorY;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, MainCanvas.screenState);
        assertEquals(7, MainCanvas.menuState);
        Phone.press(Phone.FIRE);
        assertEquals("resumed", 2, MainCanvas.screenState);
        assertEquals(x, GameMap.cursorX);
        assertEquals(y, GameMap.cursorY);

        // Called directly, as when the phone hides the canvas.
        Mid.screen.hideNotify();
        assertEquals(4, MainCanvas.screenState);
        assertEquals(7, MainCanvas.menuState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("the sound question", 4, MainCanvas.menuState);
        // Fire answers yes, sound on, and returns to the pause menu rather than the main menu.
        Phone.press(Phone.FIRE);
        assertEquals(true, Mid.soundOn);
        assertEquals("back in the pause menu", 7, MainCanvas.menuState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, MainCanvas.screenState);
        assertEquals(0, MainCanvas.menuState);
        // Opening with createIfNecessary false throws when the store is absent, so this proves the
        // sg save was written.
        assertNotNull(RecordStore.openRecordStore("sg", false));
    }
}
