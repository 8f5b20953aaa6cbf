/*
 * Opens the help list from the main menu's fourth item and checks that its first two topics show
 * strings 28 and 29, that the right soft key closes each, and that it leaves the list too.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HelpTest {

    @Test
    public void eachTopicOpensItsTextAndBackClosesIt() throws Exception {
        Phone.startToMenu("sflags: 000\n");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(12, Phone.selectedItem());
        Phone.press(Phone.FIRE);
        // menuState 5 is the topic list; fire on its first topic opens strings[28].
        assertEquals(5, MainCanvas.menuState);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.strings[28], Phone.dialogText());
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(Phone.dialogText());
        // Down moves to the next topic, whose text is strings[29].
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.strings[29], Phone.dialogText());
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(Phone.dialogText());
        assertEquals(5, MainCanvas.menuState);
        // With no text open, the right soft key goes back from the list to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MainCanvas.menuState);
    }
}
