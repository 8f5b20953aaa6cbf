/*
 * Checks the local score list: with no scores, the menu entry reached by two DOWN presses and FIRE
 * shows an empty list and SOFT_RIGHT returns to the main menu; a list saved through
 * Mid.saveLocalScores must then come back unchanged in a restarted game.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import game.playw.lils.Mid;

public class ScoresTest {

    @Test
    public void noScoreThenStoredScoresAfterARestart() throws Exception {
        Phone.startToMenu("sflags: 000\n");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, MainCanvas.screenState);
        assertEquals(10, MainCanvas.menuState);
        assertEquals("no score yet (string 25)", 0, Mid.localScores.size());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, MainCanvas.screenState);
        assertEquals(0, MainCanvas.menuState);

        // The list holds a duplicate and is not sorted, so the reload must keep both order and
        // repeats.
        Mid.localScores = new Vector(Arrays.asList(40, 30, 20, 30));
        Mid.saveLocalScores();
        ClassLoader next = Phone.restart();
        // The new run's static values are read through the class loader Phone.restart returns.
        assertEquals(Arrays.asList(40, 30, 20, 30), Phone.get(next, "game.playw.lils.Mid", "localScores"));
        assertEquals(74, Phone.get(next, "app.game.MainCanvas", "scoreListHeight"));
    }
}
