/*
 * Skips seven times with the left soft key, from chapter 1 on, and checks each chapter's intro and
 * map, and that map 5 starts its tune.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChapterSkipTest {

    @Test
    public void theLeftSoftKeySkipsRoundTheChaptersAndMap5PlaysItsTune() throws Exception {
        Phone.start("sflags: 001\n");
        // Fire here answers the sound question with sound on, which the tune check at map 5 needs;
        // the second fire passes the press-a-key screen.
        Phone.waitFor("the sound question", () -> MainCanvas.menuState == 4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.startGameFromMenu("01980");
        for (int chapter = 1; chapter <= 7; chapter++) {
            // After 6 the modulo wraps to 0, so the seventh skip lands back on chapter 0.
            int next = chapter % 7;
            Phone.fireUntil(() -> GameMap.mode == 0);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitFor("the intro of chapter " + next, () -> Phone.dialogText() != null);
            // Chapter n's intro is string 55 + n, e.g. chapter 3 shows strings[58].
            assertEquals(MainCanvas.strings[55 + next], Phone.dialogText());
            Phone.press(Phone.FIRE);
            Phone.waitFor("map " + next, () -> GameMap.currentMap == next && GameMap.running
                    && MainCanvas.screenState == 2 && Phone.dialogText() == null);
            if (next == 5) {
                Phone.waitFor("the beach bar's tune", () -> AppController.currentMusic() == MainCanvas.chiringuitoMidiId);
            }
        }
    }
}
