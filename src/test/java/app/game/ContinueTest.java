/*
 * Takes the box, goes to map 2, saves and quits, then continues and checks that room, tile,
 * penalty, story state and the taken box all come back.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueBringsBackRoomPositionScoreTakenThingsAndStates() throws Exception {
        Phone.startGame("sflags: 000\n");
        Phone.takeTheBox();
        Phone.walk('3', () -> Phone.target() == 1);
        Phone.throughDoor(2);
        Phone.walk('8', () -> GameMap.tileX >= 4);
        // Captured before quitting, to compare after Continue.
        int x = GameMap.tileX, y = GameMap.tileY, score = GameMap.penalty;
        Phone.saveAndQuit();
        assertEquals(0, MainCanvas.menuState);

        Phone.press(Phone.FIRE);
        assertEquals(1, MainCanvas.menuState);
        // With a save, the menu that Play opens starts on item 16.
        assertEquals(16, Phone.selectedItem());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the room", () -> MainCanvas.screenState == 2 && GameMap.running);
        assertEquals(2, GameMap.currentMap);
        assertEquals(0, GameMap.chapter);
        assertEquals(x, GameMap.tileX);
        assertEquals(y, GameMap.tileY);
        assertEquals(score, GameMap.penalty);
        // 3 is the state takeTheBox waits for, so the story state of taking the box survived the
        // save.
        assertEquals(3, Phone.state(-1));
        Phone.walk(Phone.UP, () -> Phone.target() == 1);
        Phone.throughDoor(0);
        // Back in map 0 the box's frame data stays 0, not reset to 1.
        assertEquals("the pearl box stays taken", 0, game.playw.lils.Mid.screen.game.frameData[1][1][6]);
    }
}
