/*
 * Checks menu moves by arrows and by the digits 8 and 2, choosing with 5 or fire, going back with
 * the right soft key, and choosing with the left soft key.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenusTest {

    @Test
    public void upDownMoveFireChoosesRightSoftKeyGoesBack() throws Exception {
        Phone.startToMenu("sflags: 000\n");
        assertEquals(8, Phone.selectedItem());
        Phone.press(Phone.DOWN);
        assertEquals(18, Phone.selectedItem());
        // '8' moves down as DOWN does: from 18 to 24.
        Phone.press('8');
        assertEquals(24, Phone.selectedItem());
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // '2' moves up as UP does, from the item after 24 back to 24.
        Phone.press('2');
        assertEquals(24, Phone.selectedItem());
        Phone.press('2');
        // '2' reaches item 18, the Sound item, and '5' chooses it as fire would.
        Phone.press('5');
        assertEquals("the Sound item opens the sound question", 4, MainCanvas.menuState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MainCanvas.menuState);
        assertEquals("the selection is kept", 18, Phone.selectedItem());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the left soft key chooses too", 4, MainCanvas.menuState);
    }
}
