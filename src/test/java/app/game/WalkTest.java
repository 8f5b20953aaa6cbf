/*
 * Checks movement from the start position: each of the twelve direction keys must move the cursor
 * with the expected sign on each axis, and repeated UP steps never take tileX below 1. Walking
 * along the pearl box's rows, steps right must never land on its cells, and the camera must have
 * scrolled.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {

    @Test
    public void keysMoveHerWallsAndSolidCellsStopHerTheViewFollows() throws Exception {
        Phone.startGame("sflags: 000\n");
        // Each row holds a key and the expected signs of the x and y change, so the number keys 1,
        // 9, 3 and 7 must move diagonally.
        int[][] moves = {{Phone.UP, 0, -1}, {Phone.DOWN, 0, 1}, {'2', 0, -1}, {'8', 0, 1},
                {Phone.LEFT, -1, 0}, {Phone.RIGHT, 1, 0}, {'4', -1, 0}, {'6', 1, 0},
                {'1', -1, -1}, {'9', 1, 1}, {'3', 1, -1}, {'7', -1, 1}};
        for (int[] move : moves) {
            // The start position is copied into fixed locals so the lambda can compare against it.
            int x = GameMap.cursorX, y = GameMap.cursorY;
            Phone.walk(move[0], () -> GameMap.cursorX != x || GameMap.cursorY != y);
            assertEquals("key " + move[0], move[1], Integer.signum(GameMap.cursorX - x));
            assertEquals("key " + move[0], move[2], Integer.signum(GameMap.cursorY - y));
        }
        for (int i = 0; i < 12; i++) {
            Phone.step(Phone.UP);
            assertTrue("the side wall stops her", GameMap.tileX >= 1);
        }
        assertEquals(1, GameMap.tileX);

        Phone.walk(Phone.DOWN, () -> GameMap.tileY >= 20);
        Phone.walk('6', () -> GameMap.tileX >= 6);
        // cameraX is still 0 here, so the final check shows the view scrolled during the steps
        // right.
        assertEquals(0, GameMap.cameraX);
        for (int i = 0; i < 12; i++) {
            Phone.step(Phone.RIGHT);
            boolean onTheBox = GameMap.tileX >= 9 && GameMap.tileX <= 10 && GameMap.tileY >= 18 && GameMap.tileY <= 19;
            assertFalse("the pearl box's solid cell stops her", onTheBox);
        }
        assertTrue("the view follows her", GameMap.cameraX > 0);
    }
}
