/*
 * Plays chapter 0 and the start of chapter 1 to the accusation, then checks that fire ends the
 * game into the scores, stores the score, and clears the saved game.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import game.playw.lils.Mid;

public class EndTest {

    @Test
    public void theAccusationEndsTheGameIntoTheScores() throws Exception {
        Phone.startGame("sflags: 000\n");
        Phone.playChapter0();
        Phone.waitFor("the next chapter's intro", () -> Phone.dialogText() != null);
        Phone.press(Phone.FIRE);
        Phone.waitFor("chapter 1's room", () -> GameMap.currentMap == 1 && GameMap.running && GameMap.mode == 1);
        // Closes chapter 1's arrival line so that she can walk.
        Phone.fireUntil(() -> GameMap.mode == 0);
        Phone.walk(Phone.RIGHT, () -> Phone.target() == 3);
        Phone.fireUntil(() -> Phone.dialogText() != null);
        assertTrue(Phone.dialogText().startsWith(MainCanvas.strings[64] + "\n\n" + MainCanvas.strings[62]));
        assertEquals(302, Phone.state(2));
        int score = GameMap.penalty;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the scores", () -> MainCanvas.screenState == 5 && MainCanvas.menuState == 10);
        // Both local score entries hold this game's penalty.
        assertEquals(Arrays.asList(score, score), Mid.localScores);
        // Dropping the list and loading it again proves the scores come from storage, not memory.
        Mid.localScores = null;
        Mid.loadLocalScores();
        assertEquals("stored", Arrays.asList(score, score), Mid.localScores);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, MainCanvas.screenState);
        assertEquals(0, MainCanvas.menuState);
        Phone.press(Phone.FIRE);
        // Play goes straight to the new game's intro rather than the Continue or New game menu, so
        // no save is left.
        assertEquals("the saved game is cleared: a new game's intro", MainCanvas.strings[55], Phone.dialogText());
    }
}
