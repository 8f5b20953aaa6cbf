/*
 * Checks that, with sflags 010 and gateway properties in the JAD, choosing More games and
 * answering yes hands the phone a gateway URL and ends the MIDlet.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

import game.playw.lils.Mid;

public class MoreGamesTest {

    @Test
    public void yesHandsTheGatewayUrlToThePhoneAndEnds() throws Exception {
        Vector messages = new Vector();
        // Collects the text of each emulator message, where the test expects the handed-over URL
        // to show.
        Message.addListener((level, title, text, error) -> messages.addElement(text));
        // pg_server gives the host of the expected URL; zedid and pw_cu feed the dat bytes.
        Phone.startToMenu("sflags: 010\nzedid: 7\npg_server: localhost:8080\npw_cu: 001A1B2\n");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(11, Phone.selectedItem());
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.strings[38], Phone.dialogText());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> Mid.instance == null);
        // The dat value is rebuilt with Mid's own encryptBytes and toHex, so the test compares the
        // whole URL without depending on how the bytes are encrypted.
        String url = "http://localhost:8080/pg/gw?dat="
                + Mid.toHex(Mid.encryptBytes(new byte[] {0, 1, (byte) 0xA1, (byte) 0xB2, 119, 1, 0, 0, 3, (byte) 0xE9}), false);
        assertTrue(messages.toString(), messages.toString().contains(url));
    }
}
