/*
 * Checks that, with sflags 010 and no gateway properties, the More games item shows the
 * not-available text, closed by the right soft key.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MoreGamesOfflineTest {

    @Test
    public void withoutServerItSaysNotAvailable() throws Exception {
        Phone.startToMenu("sflags: 010\n");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // strings[39] is the not-available text; the server case in the other test shows
        // strings[38] instead.
        assertEquals(MainCanvas.strings[39], Phone.dialogText());
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(Phone.dialogText());
        assertEquals(0, MainCanvas.menuState);
    }
}
