/*
 * Checks that '#', with the third sflags flag set and 01980 typed, sends her back to the chapter's
 * start and puts the taken pearl box back.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.playw.lils.Mid;

public class CheckpointTest {

    @Test
    public void anUnusedKeyBringsBackTheChaptersStart() throws Exception {
        Phone.startGame("sflags: 001\n", "01980");
        Phone.takeTheBox();
        // frameData[1][1][6] is 0 while the box is taken.
        assertEquals(0, Mid.screen.game.frameData[1][1][6]);
        Phone.press('#');
        Phone.waitFor("the checkpoint", () -> GameMap.running && Phone.state(-1) == 0);
        assertEquals(6, GameMap.tileX);
        assertEquals(21, GameMap.tileY);
        assertEquals("the pearl box is back", 1, Mid.screen.game.frameData[1][1][6]);
        assertEquals(1, GameMap.mode);
    }
}
