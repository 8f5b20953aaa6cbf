/*
 * Plays chapter 0 to its end, then checks the fade, chapter 1's intro, and that chapter 1's room
 * opens on her start tile with her arrival line.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChaptersTest {

    @Test
    public void whenTheStoryHoldsTheScreenFadesTheIntroShowsAndTheRoomLoads() throws Exception {
        Phone.startGame("sflags: 000\n");
        Phone.playChapter0();
        assertEquals(1, GameMap.chapter);
        assertEquals(201, Phone.state(5));
        Phone.waitFor("the next chapter's intro", () -> Phone.dialogText() != null);
        assertEquals(MainCanvas.strings[56], Phone.dialogText());
        Phone.press(Phone.FIRE);
        Phone.waitFor("chapter 1's room", () -> GameMap.currentMap == 1 && GameMap.running && GameMap.mode == 1);
        assertEquals(6, GameMap.tileX);
        assertEquals(21, GameMap.tileY);
        // Her chapter 1 arrival line is entry 3 of girl.dat's string table.
        assertEquals(MainCanvas.loadStringTable("girl.dat")[3], Phone.peek("currentText"));
    }
}
