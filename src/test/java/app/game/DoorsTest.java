/*
 * Walks through two doors and checks that each puts her on its target tile.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorsTest {

    @Test
    public void nearADoorItsLabelShowsAndFireTakesHerToItsTargetCell() throws Exception {
        Phone.startGame("sflags: 000\n");
        Phone.walk('3', () -> Phone.target() == 1);
        // Checks the label text itself, not whether it shows on screen.
        assertEquals("the label of map 2's group", "To the garden", MainCanvas.strings[74]);
        Phone.throughDoor(2);
        assertEquals(2, GameMap.tileX);
        assertEquals(7, GameMap.tileY);
        // Map 2's door to map 5 also lands her on tile 2, 7.
        Phone.walk(Phone.RIGHT, () -> Phone.target() == 3);
        Phone.throughDoor(5);
        assertEquals(2, GameMap.tileX);
        assertEquals(7, GameMap.tileY);
    }
}
