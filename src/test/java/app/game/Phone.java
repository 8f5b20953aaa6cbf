package app.game;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.playw.lils.Mid;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless 240x320 device, in this JVM, with
 * its record stores in a folder of its own, and presses its keys.
 */
public final class Phone {
    /**
     * Key codes of the emulated device.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;
    private static File jad;

    public interface Condition {
        boolean holds() throws Exception;
    }

    // starts (or, after quit, starts again) the MIDlet with these JAD properties
    public static void start(String properties) throws Exception {
        // Made once per JVM: user.home points at a new folder under target, so no records from
        // earlier runs leak in, while later starts in the run keep theirs.
        if (jad == null) {
            File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
            System.setProperty("user.home", home.getPath());
            jad = new File(home, "test.jad");
        }
        // Rewritten on every start, so each test's properties apply.
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-1: Lils,,game.playw.lils.Mid\nMIDlet-Name: Lils\nMIDlet-Vendor: Playw\n"
                + "MIDlet-Version: 1.0.0\n" + properties);
        writer.close();
        // With the system class loader, the MIDlet's statics are the ones this test code reads
        // directly.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "-d",
                "org/microemu/device/large/device.xml", "--propertiesjad", jad.getPath(),
                "game.playw.lils.Mid"});
        waitFor("the MIDlet's canvas", () -> Mid.screen != null);
    }

    // ends the MIDlet as Exit does and starts it again in a class loader of its own, as a new VM
    // would (with the records of the first run); returns that loader
    public static ClassLoader restart() throws Exception {
        // Clearing running stops the game loop, as Exit does.
        MainCanvas.running = false;
        waitFor("the MIDlet to end", () -> Mid.instance == null);
        // Without the system class loader, the emulator loads the MIDlet from its class path into
        // a new loader, with fresh statics.
        Headless.main(new String[] {"--rms", "file", "-d", "org/microemu/device/large/device.xml",
                "--propertiesjad", jad.getPath(), "--appclasspath",
                new File(Mid.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                "game.playw.lils.Mid"});
        Field current = MIDletBridge.class.getDeclaredField("currentMIDlet");
        current.setAccessible(true);
        // The new MIDlet's class differs from Mid.class, since it comes from the other loader.
        waitFor("the new MIDlet", () -> current.get(null) != null && current.get(null).getClass() != Mid.class);
        ClassLoader loader = current.get(null).getClass().getClassLoader();
        // Its statics are reachable only by reflection; menuState there is a byte.
        waitFor("the sound question", () -> Byte.valueOf((byte) 4).equals(get(loader, "app.game.MainCanvas", "menuState")));
        return loader;
    }

    // a static field of a class of that loader
    public static Object get(ClassLoader loader, String className, String field) throws Exception {
        return loader.loadClass(className).getField(field).get(null);
    }

    // from a new start to the main menu, with sound off
    public static void startToMenu(String properties) throws Exception {
        start(properties);
        waitFor("the sound question", () -> MainCanvas.screenState == 1 && MainCanvas.menuState == 4);
        // DOWN then FIRE answers no to sound, so tests run silent; '5' then leaves the press a key
        // screen.
        press(DOWN);
        press(FIRE);
        waitFor("the press a key screen", () -> MainCanvas.menuState == -1);
        press('5');
        waitFor("the main menu", () -> MainCanvas.menuState == 0);
    }

    // from a new start to the room of a new game, the girl's arrival line closed
    public static void startGame(String properties) throws Exception {
        startGame(properties, "");
    }

    // the same, with keys typed in the main menu before Play
    public static void startGame(String properties, String typed) throws Exception {
        startToMenu(properties);
        startGameFromMenu(typed);
    }

    public static void startGameFromMenu(String typed) throws Exception {
        for (char key : typed.toCharArray()) {
            press(key);
        }
        // Typed keys may move the selection, so go back up to Play (item 8).
        while (selectedItem() != 8) {
            press(UP);
        }
        press(FIRE);
        // The overlay holding the chapter intro.
        waitFor("the chapter intro", () -> Mid.screen.overlay != null);
        press(FIRE);
        waitFor("the room", () -> MainCanvas.screenState == 2 && GameMap.running && GameMap.mode == 1);
        fireUntil(() -> GameMap.mode == 0);
    }

    // plays chapter 0 to its end: Bruno, the pearl box, the garden's painting, back to the hall
    public static void playChapter0() throws Exception {
        walk('3', () -> target() == 4);
        fireUntil(() -> state(1) == 1 && GameMap.mode == 0);
        walk('8', () -> target() == 2);
        fireUntil(() -> state(-1) == 3 && GameMap.mode == 0);
        walk('3', () -> target() == 1);
        throughDoor(2);
        walk('8', () -> target() == 2);
        fireUntil(() -> state(-1) == 5 && GameMap.mode == 0);
        walk('2', () -> target() == 1);
        throughDoor(0);
        waitFor("the fade", () -> MainCanvas.screenState == 3);
    }

    // the pause menu's Save and quit
    public static void saveAndQuit() throws Exception {
        press(SOFT_RIGHT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
    }

    // walks from her start to the pearl box, takes it and hears her comment
    public static void takeTheBox() throws Exception {
        walk(RIGHT, () -> target() == 2);
        fireUntil(() -> state(-1) == 3 && GameMap.mode == 0);
    }

    // fire at the door near her, once the game lets a door work again (1 s after the last)
    public static void throughDoor(int map) throws Exception {
        // The game ignores a door for 1000 ticks after the last trigger.
        waitFor("the door to work", () -> MainCanvas.gameTicks - GameMap.lastTriggerTime >= 1000);
        press(FIRE);
        waitFor("map " + map, () -> GameMap.currentMap == map && GameMap.running);
    }

    // the game's target: a thing, door or character near the girl, or -1
    public static int target() {
        return Mid.screen.game.targetIndex;
    }

    // the story state of a puzzle entry
    public static int state(int entry) {
        for (int i = 0; i < GameMap.puzzleEntries.size(); i++) {
            GameMap.PuzzleEntry e = (GameMap.PuzzleEntry) GameMap.puzzleEntries.elementAt(i);
            if (e.id == entry) {
                return e.state;
            }
        }
        // -100 when no entry has that id.
        return -100;
    }

    // a private static field of GameMap
    public static Object peek(String name) throws Exception {
        Field field = GameMap.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // holds the key one step at a time until the condition holds
    public static void walk(int keyCode, Condition until) throws Exception {
        // At most 40 steps; waitFor then fails with a timeout if the goal never holds.
        for (int i = 0; i < 40 && !until.holds(); i++) {
            step(keyCode);
        }
        waitFor("the walk's goal", until);
    }

    // holds the key for about one game tick
    public static void step(int keyCode) throws Exception {
        Mid.screen.keyPressed(keyCode);
        // Held about one tick, then a pause so each step moves her once.
        Thread.sleep(80);
        Mid.screen.keyReleased(keyCode);
        Thread.sleep(100);
    }

    public static void fireUntil(Condition until) throws Exception {
        // At most 10 presses, then the same timeout as walk.
        for (int i = 0; i < 10 && !until.holds(); i++) {
            press(FIRE);
        }
        waitFor("fire to have its effect", until);
    }

    // presses and releases a key and waits until the game has read both
    public static void press(int keyCode) throws Exception {
        Mid.screen.keyPressed(keyCode);
        Mid.screen.keyReleased(keyCode);
        // hasPending clears once the game has read the key; the 250 ms sleep gives a frame time to
        // act on it.
        waitFor("the key to be read", () -> !MainCanvas.keypad.hasPending);
        Thread.sleep(250);
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // Fails after 30 s; polls every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // the text of the dialog that shows, or null
    public static String dialogText() throws Exception {
        Dialog dialog = Mid.screen.overlay;
        if (dialog == null) {
            return null;
        }
        Field text = Dialog.class.getDeclaredField("text");
        text.setAccessible(true);
        // The dialog keeps its text as a char array.
        return new String((char[]) text.get(dialog));
    }

    // the menu item that is selected
    public static int selectedItem() throws Exception {
        Field row = MainCanvas.class.getDeclaredField("selectedRow");
        row.setAccessible(true);
        // selectedRow indexes menuItemTable; the item id is returned, not the row.
        return Mid.screen.menuItemTable[row.getInt(Mid.screen)];
    }
}
