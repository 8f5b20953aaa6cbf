/*
 * Starts with sound on and checks that the hall has no tune, map 5 starts the beach bar's tune and
 * the pause menu stops it.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicTest {

    @Test
    public void theBeachBarPlaysItsTuneWhileSoundIsOnAndPauseStopsIt() throws Exception {
        Phone.start("sflags: 000\n");
        Phone.waitFor("the sound question", () -> MainCanvas.menuState == 4);
        // Sound on, past the press-a-key screen, Play, then closing the chapter intro.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the room", () -> MainCanvas.screenState == 2 && GameMap.running);
        Phone.fireUntil(() -> GameMap.mode == 0);
        assertEquals("no music in the hall", -1, AppController.currentMusic());
        Phone.walk('3', () -> Phone.target() == 1);
        Phone.throughDoor(2);
        Phone.walk(Phone.RIGHT, () -> Phone.target() == 3);
        // Waits out the one second after the last door before another door works.
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the beach bar's tune",
                () -> GameMap.currentMap == 5 && AppController.currentMusic() == MainCanvas.chiringuitoMidiId);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> MainCanvas.menuState == 7);
        // Gives the game time to stop the player before currentMusic is read.
        Thread.sleep(300);
        assertEquals(-1, AppController.currentMusic());
    }
}
