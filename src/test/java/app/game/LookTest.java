/*
 * Takes the box, goes to the garden and checks that fire on the painting gives her comment once,
 * while a second fire leaves her silent.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LookTest {

    @Test
    public void theFirstFireOnThePaintingGivesHerCommentTheSecondNone() throws Exception {
        Phone.startGame("sflags: 000\n");
        Phone.takeTheBox();
        Phone.walk('3', () -> Phone.target() == 1);
        Phone.throughDoor(2);
        Phone.walk('8', () -> Phone.target() == 2);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameMap.mode);
        assertEquals(MainCanvas.loadStringTable("girl.dat")[2], Phone.peek("currentText"));
        Phone.fireUntil(() -> GameMap.mode == 0);
        Phone.press(Phone.FIRE);
        assertEquals("no second comment", 0, GameMap.mode);
        // 5 is the state playChapter0 waits for after the painting.
        assertEquals(5, Phone.state(-1));
    }
}
