package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.playw.lils.Mid;

public class RoomsTest {

    // room 7 (test data): no character section, a door drawn as an actor at (1,5) that leads back
    // to the hall, and a box turned on its side at (8,12), two cells long
    @Test
    public void aRoomWithoutCharactersAndWithActorsKeepsTheirCellsAfterThePause() throws Exception {
        Phone.startGame("sflags: 000\n");
        Phone.walk('3', () -> Phone.target() == 1);
        // Pointing triggerData[3] at map 7 makes the door near her lead to the test room.
        Mid.screen.game.triggerData[3] = 7;
        Phone.throughDoor(7);
        GameMap game = Mid.screen.game;
        assertEquals(0, game.characterTable.length);
        // Copied, so the comparison after the pause sees the cells from before it.
        byte[] cells = game.occupancy.clone();
        // Rows are 12 cells wide: cell (8,12) is 12*12+8 = 152.
        assertEquals("the box's first cell", 2, cells[12 * 12 + 8]);
        assertEquals("the box's second cell, below it", 2, cells[13 * 12 + 8]);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        // The pause must not rebuild the cells of the actors.
        assertArrayEquals("after the pause", cells, game.occupancy);
        Phone.walk('4', () -> Phone.target() == 1);
        Phone.throughDoor(0);
    }
}
