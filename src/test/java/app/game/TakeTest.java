/*
 * Walks right until target 2 is in reach, takes it with FIRE and reads the girl's comment, then
 * goes through a door and back to check that the thing stays hidden and that no target shows up
 * nearby.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TakeTest {

    @Test
    public void fireTakesTheThingItStaysGoneAndSheComments() throws Exception {
        Phone.startGame("sflags: 000\n");
        Phone.walk(Phone.RIGHT, () -> Phone.target() == 2);
        Phone.press(Phone.FIRE);
        // The test reads a 0 at this frameData entry as the thing being hidden.
        assertEquals("hidden", 0, Mid_game().frameData[1][1][6]);
        assertEquals(1, GameMap.mode);
        assertEquals(MainCanvas.loadStringTable("girl.dat")[1], Phone.peek("currentText"));
        // FIRE is pressed until the dialog mode ends; with the thing gone, nothing is left in
        // reach.
        Phone.fireUntil(() -> GameMap.mode == 0);
        assertEquals(-1, Phone.target());

        Phone.walk('3', () -> Phone.target() == 1);
        Phone.throughDoor(2);
        Phone.walk('4', () -> Phone.target() == 1);
        Phone.throughDoor(0);
        assertEquals("still gone", 0, Mid_game().frameData[1][1][6]);
        // After moving down and right, there is still nothing to pick.
        Phone.walk(Phone.DOWN, () -> GameMap.tileY >= 20);
        Phone.walk(Phone.RIGHT, () -> GameMap.tileX >= 9);
        assertEquals(-1, Phone.target());
    }

    private static GameMap Mid_game() {
        return game.playw.lils.Mid.screen.game;
    }
}
