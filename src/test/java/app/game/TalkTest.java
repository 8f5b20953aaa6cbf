/*
 * Walks until a character is in reach and talks to him with FIRE, checking each line and the
 * speaker index: 1 while he speaks and -1 once the line is hers; after the talk, state 1 is 1 and
 * nothing more can be picked.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TalkTest {

    @Test
    public void nearACharacterHisMarkerShowsAndFireOpensHisLine() throws Exception {
        Phone.startGame("sflags: 000\n");
        Phone.walk('2', () -> Phone.target() != -1);
        assertEquals("Bruno, the map's first character", 4, Phone.target());
        Phone.press(Phone.FIRE);
        assertEquals(1, GameMap.mode);
        assertEquals(1, Phone.peek("selectedIndex"));
        assertEquals("Hello, Lils. I was mending my boat all night, I know nothing.", Phone.peek("currentText"));
        Phone.fireUntil(() -> Phone.peek("currentText").equals("Your hands are black with oil, Bruno."));
        assertEquals(-1, Phone.peek("selectedIndex"));
        Phone.fireUntil(() -> GameMap.mode == 0);
        assertEquals(1, Phone.state(1));
        // One more step confirms the finished talk leaves no target.
        Phone.step('2');
        assertEquals("nothing more to say here", -1, Phone.target());
    }
}
