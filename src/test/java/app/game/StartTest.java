/*
 * Follows the start sequence from the logo through the sound question and the press-a-key screen
 * to the main menu, which appears without further input, then restarts and checks that the saved
 * time carries over unchanged.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import game.playw.lils.Mid;

public class StartTest {

    @Test
    public void logoSoundQuestionPressAKeyMainMenuAndSettingsKeptForTheNextStart() throws Exception {
        Phone.start("sflags: 000\n");
        Phone.waitFor("the logo", () -> MainCanvas.screenState == 0 && MainCanvas.splashPhase == 1
                && MainCanvas.logoImage != null);
        Phone.waitFor("the sound question", () -> MainCanvas.screenState == 1 && MainCanvas.menuState == 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the press a key screen", () -> MainCanvas.menuState == -1);
        assertNotNull(MainCanvas.splashImage);
        long shown = System.currentTimeMillis();
        Phone.waitFor("the main menu by itself", () -> MainCanvas.menuState == 0);
        // The press-a-key screen should give way to the menu after about 15 seconds, with 2
        // seconds of slack either way.
        assertEquals(15000, System.currentTimeMillis() - shown, 2000);
        assertArrayEquals(new short[] {8, 18, 24, 12, 13}, Mid.screen.menuItemTable);

        long firstStart = Mid.lastSavedTime;
        // Sleeping 50 ms moves the clock on, so an equal lastSavedTime after the restart shows the
        // value was loaded and not stamped again.
        Thread.sleep(50);
        ClassLoader next = Phone.restart();
        assertEquals(firstStart, Phone.get(next, "game.playw.lils.Mid", "lastSavedTime"));
    }
}
