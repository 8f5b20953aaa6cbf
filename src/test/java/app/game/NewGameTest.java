/*
 * Starts a new game twice, once from the menu and once over a save, and checks the intro, loading
 * bar, her start tile and a fully reset state.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.playw.lils.Mid;

public class NewGameTest {

    @Test
    public void introLoadingThenTheRoomWithTheGirlAtHerStartAlsoOverASave() throws Exception {
        Phone.startToMenu("sflags: 000\n");
        Phone.press(Phone.FIRE);
        assertEquals("the intro shows over the menu", MainCanvas.strings[55], Phone.dialogText());
        assertEquals(1, MainCanvas.screenState);
        // The intro shows only the fire soft key, so the right soft key leaves it open.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("only its shown soft key closes it", MainCanvas.strings[55], Phone.dialogText());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the room", () -> MainCanvas.screenState == 2 && GameMap.running);
        assertNull(Phone.dialogText());
        // loadProgress reaches loadProgressMax before the room runs.
        assertTrue("the loading bar filled", MainCanvas.loadProgress >= MainCanvas.loadProgressMax);
        assertEquals(0, GameMap.currentMap);
        assertEquals(6, GameMap.tileX);
        assertEquals(21, GameMap.tileY);

        Phone.fireUntil(() -> GameMap.mode == 0);
        // Walks with '2' until tileX is 4, so the save differs from the start tile.
        Phone.walk('2', () -> GameMap.tileX == 4);
        Phone.saveAndQuit();
        assertEquals(0, MainCanvas.menuState);
        Phone.press(Phone.FIRE);
        assertEquals("a saved game: Continue or New game", 1, MainCanvas.menuState);
        // Down picks New game over Continue.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.strings[55], Phone.dialogText());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the room", () -> MainCanvas.screenState == 2 && GameMap.running);
        assertEquals(6, GameMap.tileX);
        assertEquals(21, GameMap.tileY);
        // Penalty, story state and target all start fresh: the save's position and state are not
        // used.
        assertEquals(0, GameMap.penalty);
        assertEquals(0, Phone.state(-1));
        assertEquals(-1, Mid.screen.game.targetIndex);
    }
}
