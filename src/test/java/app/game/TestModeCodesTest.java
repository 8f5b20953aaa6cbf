/*
 * Types key codes at the menu and checks that the first code turns on the FPS overlay, the second
 * turns on the debug overlay, and typing both again turns each flag back off.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestModeCodesTest {

    @Test
    public void theCodesToggleTheRedAndGreenBars() throws Exception {
        Phone.startToMenu("sflags: 001\n");
        for (char key : "01980".toCharArray()) {
            Phone.press(key);
        }
        assertEquals(true, MainCanvas.showFpsOverlay);
        for (char key : "#01908".toCharArray()) {
            Phone.press(key);
        }
        assertEquals(true, MainCanvas.showDebugOverlay);
        // Each code toggles its flag, so repeating both sets both back to false.
        for (char key : "01980#01908".toCharArray()) {
            Phone.press(key);
        }
        assertEquals(false, MainCanvas.showFpsOverlay);
        assertEquals(false, MainCanvas.showDebugOverlay);
    }
}
