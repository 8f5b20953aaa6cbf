/*
 * Loads one isometric room from packed resource files, pre-renders its floor, walls, objects and
 * NPC frames into an off-screen image, and moves the player across a half-tile grid over that
 * image. It also runs the story as a table of puzzle entries: each entry has choices, each choice
 * has conditions, and actions in the room mark conditions done and move entries to new states.
 * startMap is the entry point for a room: it releases the old data, then loadMap parses the room
 * and fills the object, NPC, trigger and character tables plus the tileGrid and occupancy grids,
 * then rebuildBuffer paints the background. After that, update moves the cursor and picks a
 * target, and the key handlers feed handleAction, resolveConditions and resolveEvents, which can
 * show dialog, toggle objects, end a chapter or change the room. The choice lists, puzzle entries,
 * mode, camera and fade cells are static, so they outlive any one room and are read by the static
 * fade and state helpers.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.lils.Mid;

public final class GameMap {
    /**
     * While false, paint only clears the screen to black; startMap clears it for the whole reload
     * and sets it again at the end.
     */
    public static boolean running = false;
    /**
     * Top-left of the 240x320 view inside mapBuffer, in buffer pixels; clampCamera derives it from
     * the cursor, and every live overlay subtracts it.
     */
    public static int cameraX = 0, cameraY = 0;
    /**
     * cursorX/cursorY are the player's pixel position in buffer space; tileX/tileY are the
     * half-tile cell that toIsoX/toIsoY derive from it, used for blocking, targeting and depth
     * sorting.
     */
    public static int cursorX = 6, cursorY = 21, tileX = 6, tileY = 21;
    /**
     * Draw-order list for characters: -2 is an empty slot, -1 is the player, and a value of 0 or
     * more indexes characterTable; sortCharacters reorders it so that further-back actors are
     * drawn first.
     */
    public byte[] actorSlots = new byte[5];
    /**
     * Set and cleared by onKeyPressed/onKeyReleased and read once per tick by update; up and down
     * are passed as the minusX/plusX arguments of moveCursor and left and right as minusY/plusY.
     */
    public boolean moveLeft, moveRight, moveUp, moveDown;
    /**
     * drawPlayerAt draws the player sprite only while this is 0.
     */
    public int stage = 0;
    /**
     * Player direction code 0 to 5, set by moveCursor and mapped to an animation in
     * drawPlayerFrame.
     */
    public static int facing = 3;
    /**
     * Buffer x of the point where the map's tile projection starts, computed in loadMap so that
     * the diamond is centred across visibleCols.
     */
    private int originX;
    public Image floorImage, backWallImage, sideWallImage, mapBuffer;
    /**
     * Index 0 holds the shared sheet from o0.aej and index 1 the per-level sheet; both are indexed
     * by the same layer value that selects the first index of frameData.
     */
    public Sprite[] sprites = new Sprite[2];
    public Sprite playerSprite;
    /**
     * mapCols and mapRows are room sizes in whole tiles; every grid here uses half tiles, so it
     * has (mapCols*2) columns and (mapRows*2) rows. visibleRows/visibleCols size the floor that
     * gets drawn.
     */
    public int mapRows = 0, mapCols = 0, visibleRows = 0, visibleCols = 0;
    /**
     * frameData[layer][frame] holds 9 shorts: 0 is the sprite frame, 1 and 2 are the draw offsets
     * x and y, 3 and 4 are the marker offsets used by drawLabel, 5 is the switchable flag and 6 is
     * the active (drawn) flag.
     */
    public short[][][] frameData;
    /**
     * Per frame, lists of (dx, dy) byte pairs relative to an actor's anchor cell; collisionA cells
     * are marked solid or passable by the actor's solid flag, and collisionB cells are always
     * solid and also become interaction cells.
     */
    public byte[][][] collisionA, collisionB;
    /**
     * One row per NPC: 0 frame, 1 layer, 2 and 3 anchor cell x and y, 4 flip flag, 5 animation id
     * (0 means a still frame), 6 the flags' low nibble, 7 solid flag.
     */
    public short[][] npcTable;
    /**
     * Ids share one space: objects are 1..objectTable.length, NPC row n is n + objectBase, and
     * character i is i + npcBase + objectBase; both bases are the table length plus one.
     */
    public int objectBase = 0, npcBase = 0;
    /**
     * One row per object, laid out like npcTable's first seven columns; objects never get the
     * solid column.
     */
    public short[][] objectTable;
    /**
     * Each short packs two byte slots, low then high. In each byte the top two bits give the kind
     * (1 passable part, 2 solid part, 3 anchor) and the low six bits give the NPC row; 0 means
     * empty.
     */
    public short[] tileGrid;
    /**
     * One row per character: x cell, y cell, the group id parsed from the first two characters of
     * its sprite file name, and a column that is always 0.
     */
    public int[][] characterTable;
    public static Sprite[] characterSprites;
    public static Sprite hudSprite;
    /**
     * Per-cell interaction id in the combined id space (object id or NPC row + objectBase), 0 for
     * none; findObjectNear reads it.
     */
    public byte[] occupancy;
    /**
     * Groups of 4 bytes: zero-based object index, then x, y and target map, passed to startMap as
     * (map, x, y).
     */
    public byte[] triggerData;
    /**
     * Level number (file byte + 1) that names the per-level def file and object sprite sheet.
     */
    public byte mapLevel;
    public static int currentMap = 0, chapter = 0;
    /**
     * Stays -1 until an entry reaches a state of 300 or more, when it becomes state - 300 and
     * picks the ending text.
     */
    public static byte speaker = -1;
    /**
     * penalty grows by penaltyStep each time a completed choice moves its entry to a different
     * state.
     */
    public static int penalty = 0, penaltyStep = 10;
    /**
     * Appended (id, state) pairs from syncEntries(false); the list is never cleared, so a restore
     * replays every snapshot in order and the last one for an id wins.
     */
    private Vector entryStateBackup;
    /**
     * Deep copies of choices/puzzleChoices taken by syncChoices for the restart-from-snapshot key.
     */
    private static Vector backupChoices, backupPuzzleChoices;
    /**
     * Map and position recorded by startMap with newGame, replayed by the default branch of
     * onKeyPressed.
     */
    private static int savedMap, savedX, savedY;
    /**
     * Cursor for browsing text tables in textMode: line index within the table and group number
     * (-1 is girl.dat, 0 is skipped).
     */
    private static int textIndex = 0, textGroup = -1;
    private static boolean textMode = false;
    /**
     * Index i asks for mode i + 1 in resolveEvents; updatePending sets only indices 0 (dialog), 1
     * (toggle), 4 and 5 (use).
     */
    private static boolean[] pendingActions = new boolean[6];
    /**
     * savedStates holds (id, state) pairs applied by loadPuzzleData; puzzleEntries is the live
     * list of PuzzleEntry objects.
     */
    public static Vector savedStates, puzzleEntries;
    /**
     * Group id whose table is currently in dialogLines, so the same file is not read twice; -2
     * means nothing loaded.
     */
    public static int loadedGroup = -2;
    public static String[] dialogLines;
    /**
     * MainCanvas.gameTicks at the last room change; resolveEvents ignores a trigger until 1000
     * ticks have passed since then.
     */
    public static long lastTriggerTime = 0L;
    /**
     * choices and puzzleChoices hold int[2] records {map, zero-based object id}: choices for
     * mode-6 uses and puzzleChoices for mode-2 toggles; the saved lists are what restoreChoices
     * starts from.
     */
    public static Vector savedChoices, choices, puzzleChoices, savedPuzzleChoices;
    /**
     * endDialog is set when resolution decides the dialog should close; conditionPending means a
     * dialog line is on screen whose condition is marked done only when the player confirms it.
     */
    private static boolean endDialog = false, conditionPending = false;
    /**
     * Positions (entry, choice, condition) of the condition behind the line on screen, used by
     * onKeyAction to find it again.
     */
    private static int pendingEntry, pendingChoice, pendingCondition;
    private static boolean textScrolling = false;
    /**
     * scrollLine is the first wrapped line shown and moves in steps of 3; selectedIndex is the
     * speaker icon (-1 for the default label, -2 for none found); textLineIndex is the line shown.
     */
    private static int scrollLine = 0, selectedIndex = -1, textLineIndex = -1;
    private static String currentText;
    public PuzzleEntry currentEntry = null;
    public Graphics mapGraphics = null;
    /**
     * rebuildBuffer sets the width and height to the full buffer size, so both offsets come out 0.
     */
    public int bufferOffsetX = 0, bufferOffsetY = 0, bufferWidth = 0,
            bufferHeight = 0;
    /**
     * When true, isBlocked lets the player walk anywhere.
     */
    public boolean blocked = false;
    /**
     * 0 is walking, 1 is the dialog HUD, and 2, 5 and 6 are the action modes handled by
     * handleAction/resolveConditions; paint draws the world for every mode except 1.
     */
    public static int mode = 0;
    /**
     * Selected id in the combined id space, or -1; targetX/targetY hold the anchor pixel of a
     * selected object or NPC for the marker.
     */
    public int targetIndex = -1, targetX = 0, targetY = 0;

    /**
     * Each row lists target map numbers that share one destination label, strings[71 + row], shown
     * by drawLabel for trigger objects.
     */
    private static final int[][] triggerGroups = {{0}, {1, 14, 20, 21, 29},
            {11, 16, 17, 19}, {2, 3, 4, 12}, {18, 30}, {12, 13, 24, 28},
            {5, 15, 23}, {27}, {22, 32}, {25, 26}, {6}, {31}};

    /**
     * Ids of NPCs already redrawn over the player this frame, at most 6; drawActorsOverPlayer
     * resets seenCount when it finishes.
     */
    public int seenCount = 0;
    public int[] seenList = new int[6];
    /**
     * Height of the back-wall image; the floor and everything projected on it are shifted down by
     * this amount.
     */
    public int topPadding = 0;

    /**
     * startMap holds this true while it rebuilds, and onKeyPressed ignores keys in that time.
     */
    public static boolean loading = false;
    /**
     * Set to 7 and 2 by a chapter transition, after screen state 3 is requested.
     */
    public static byte nextPendingState, nextScreenState;
    /**
     * A 14-row by 10-column grid of 24-pixel cells (covering 240x336) plus one trailing status
     * byte that drawFade sets to 1 when the fade is complete.
     */
    public static byte[] fadeCells;

    /**
     * A story node: id matches a character's group id, or -1 for the entry whose text is girl.dat;
     * state holds the id of the choice that is currently active.
     */
    static final class PuzzleEntry {
        public int id;
        public Vector choices = new Vector();
        public int state;
    }

    /**
     * A choice is active while its id equals the entry's state; once all its conditions are done,
     * the entry moves to nextState.
     */
    static final class Choice {
        public int id;
        public Vector conditions = new Vector();
        public int nextState;
    }

    /**
     * type 0 shows dialog line object with speaker icon target; types 1, 4 and 5 need object
     * (zero-based id) toggled or used; type 2 needs entry target to be in state object; map limits
     * each condition to one room.
     */
    static final class Condition {
        public byte type, map;
        public int object;
        public byte target;
        public boolean done;
    }

    /**
     * Does no setup; callers must run loadSprites, loadPuzzleData and startMap before update or
     * paint.
     */
    public GameMap(Mid midlet, MainCanvas canvas) {}

    /**
     * Pads id to two digits (3 gives "o03.aej") and loads it as the layer-1 sheet in sprites[1],
     * feeding the same bytes to Sprite.loadData.
     */
    private void loadObjectSprite(int id) {
        String number = id < 10 ? "0" + id : String.valueOf(id);
        String resource = "o" + number + ".aej";
        sprites[1] = MainCanvas.loadSpriteSheet(resource);
        Sprite.loadData(ResourceLoader.instance().readBytes(resource));
    }

    /**
     * Loads the shared layer-0 sheet and the player sprite; drawing code needs these before the
     * first paint.
     */
    public final void loadSprites() {
        String resource = "o0.aej";
        sprites[0] = MainCanvas.loadSpriteSheet(resource);
        Sprite.loadData(ResourceLoader.instance().readBytes(resource));
        playerSprite = MainCanvas.loadSpriteSheet("girl.aej");
    }

    private void clearMapArrays() {
        frameData = null;
        collisionB = null;
        collisionA = null;
    }

    /**
     * Fills layer 0 from def0.def and layer 1 from the padded per-level file. Each file is a short
     * count, then per frame five bytes, a collisionA pair count with its pairs and a collisionB
     * pair count with its pairs, then a second block of two booleans per frame; a read error
     * prints and leaves the arrays partly filled.
     */
    private void loadFrameData(int id) {
        try {
            frameData = new short[2][][];
            collisionB = new byte[2][][];
            collisionA = new byte[2][][];
            for (int z = 0; z < frameData.length; z++) {
                ResourceLoader loader;
                String resource;
                if (z == 0) {
                    loader = ResourceLoader.instance();
                    resource = "def0.def";
                } else {
                    String number = id < 10 ? "0" + id : String.valueOf(id);
                    loader = ResourceLoader.instance();
                    resource = "def" + number + ".def";
                }
                byte[] frameBytes = loader.readBytes(resource);

                ByteArrayInputStream bais = new ByteArrayInputStream(frameBytes);
                DataInputStream is = new DataInputStream(bais);

                short p = is.readShort();
                frameData[z] = new short[p][9];
                collisionB[z] = new byte[frameData[z].length][];
                collisionA[z] = new byte[frameData[z].length][];
                for (int i = 0; i < frameData[z].length; i++) {
                    frameData[z][i][0] = (short) is.readByte();
                    frameData[z][i][1] = (short) is.readByte();
                    frameData[z][i][2] = (short) is.readByte();
                    frameData[z][i][3] = (short) is.readByte();
                    frameData[z][i][4] = (short) is.readByte();
                    // The byte counts pairs, so the array holds 2*count bytes that alternate dx
                    // and dy.
                    collisionA[z][i] = new byte[is.readByte() * 2];
                    for (int k = 0; k < collisionA[z][i].length; k++) {
                        collisionA[z][i][k] = is.readByte();
                    }
                    collisionB[z][i] = new byte[is.readByte() * 2];
                    for (int k = 0; k < collisionB[z][i].length; k++) {
                        collisionB[z][i][k] = is.readByte();
                    }
                }

                // The two flags come after all frame records, so they need a second pass over the
                // same frames.
                for (int i = 0; i < frameData[z].length; i++) {
                    frameData[z][i][5] = (short) (is.readBoolean() ? 1 : 0);
                    frameData[z][i][6] = (short) (is.readBoolean() ? 1 : 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // restore == false copies the live choice lists into the backups, true copies them back
    private static void syncChoices(boolean restore, boolean puzzle) {
        // Each record is copied into a new int[2] so that later edits to one list never show in
        // the other; saving with a null live list keeps the old backup, and restoring with a null
        // backup sets the live list to null.
        if (!restore) {
            if (puzzle) {
                if (puzzleChoices != null) {
                    backupPuzzleChoices = new Vector();
                    for (int xx = 0; xx < puzzleChoices.size(); xx++) {
                        int[] r = new int[2];
                        System.arraycopy(puzzleChoices.elementAt(xx), 0, r, 0,
                                         2);
                        backupPuzzleChoices.addElement(r);
                    }
                }
            } else {
                if (choices != null) {
                    backupChoices = new Vector();
                    for (int xx = 0; xx < choices.size(); xx++) {
                        int[] r = new int[2];
                        System.arraycopy(choices.elementAt(xx), 0, r, 0, 2);
                        backupChoices.addElement(r);
                    }
                }
            }
        } else {
            if (puzzle) {
                if (backupPuzzleChoices != null) {
                    puzzleChoices = new Vector();
                    for (int xx = 0; xx < backupPuzzleChoices.size(); xx++) {
                        int[] r = new int[2];
                        System.arraycopy(backupPuzzleChoices.elementAt(xx), 0, r,
                                         0, 2);
                        puzzleChoices.addElement(r);
                    }
                } else {
                    puzzleChoices = null;
                }
            } else {
                if (backupChoices != null) {
                    choices = new Vector();
                    for (int xx = 0; xx < backupChoices.size(); xx++) {
                        int[] r = new int[2];
                        System.arraycopy(backupChoices.elementAt(xx), 0, r, 0, 2);
                        choices.addElement(r);
                    }
                } else {
                    choices = null;
                }
            }
        }
    }

    /**
     * Saving appends (id, state) for every entry; restoring applies the pairs in order by id, so
     * entries with no pair keep their state and a later pair for the same id overrides an earlier
     * one.
     */
    private void syncEntries(boolean restore) {
        if (puzzleEntries != null) {
            if (!restore) {
                if (entryStateBackup == null) {
                    entryStateBackup = new Vector();
                }
                for (int xx = 0; xx < puzzleEntries.size(); xx++) {
                    int[] pair = new int[2];
                    pair[0] = ((PuzzleEntry) puzzleEntries.elementAt(xx)).id;
                    pair[1] = ((PuzzleEntry) puzzleEntries.elementAt(xx)).state;
                    entryStateBackup.addElement(pair);
                }
            } else {
                if (entryStateBackup == null) {
                    return;
                }
                for (int xx = 0; xx < entryStateBackup.size(); xx++) {
                    boolean found = false;
                    int[] pair = (int[]) entryStateBackup.elementAt(xx);
                    for (int x = 0; x < puzzleEntries.size() && !found; x++) {
                        PuzzleEntry etr = (PuzzleEntry) puzzleEntries.elementAt(x);
                        if (etr.id == pair[0]) {
                            etr.state = pair[1];
                            found = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the old room's tables and images and asks for a collection before the next room is
     * allocated; mapBuffer is kept here and replaced by rebuildBuffer.
     */
    private void releaseMapData() {
        try {
            tileGrid = null;
            occupancy = null;
            triggerData = null;
            objectTable = null;
            npcTable = null;
            backWallImage = null;
            sideWallImage = null;
            floorImage = null;
            characterTable = null;
            characterSprites = null;
            clearMapArrays();
            fadeCells = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads mapNN.map in this order: size byte, floor id, wall id, level, two skipped bytes,
     * triggers, objects, NPCs, then an optional character section. After that it loads images,
     * frame data and the level sheet, then marks the grids, repainting the loading screen between
     * steps; any failure prints the exception and leaves loading unfinished.
     */
    private void loadMap(int id) {
        try {
            // Progress is reset only when no load is already in progress, so a caller that started
            // the loading screen keeps its own count.
            if (!MainCanvas.loading) {
                MainCanvas.loadProgressMax = 7;
                MainCanvas.loadProgress = 0;
                MainCanvas.loading = true;
            }
            Mid.screen.repaintIfLoading();
            currentMap = id;
            String mapId = String.valueOf(id);
            // Only 1 to 9 get a leading zero: 7 reads "map07.map", 12 reads "map12.map" and 0
            // reads "map0.map".
            if (id < 10 && id > 0) {
                mapId = "0" + id;
            }
            byte[] mapBytes = ResourceLoader.instance().readBytes("map" + mapId + ".map");
            ByteArrayInputStream bais = new ByteArrayInputStream(mapBytes);
            DataInputStream is = new DataInputStream(bais);
            // High nibble is columns and low nibble is rows: 0x58 gives 5 columns and 8 rows, so
            // both grids get 10*16 = 160 cells.
            int size = is.readUnsignedByte();
            mapCols = (size & 240) >> 4;
            mapRows = size & 15;
            tileGrid = new short[(mapCols * 2) * (mapRows * 2)];
            occupancy = new byte[(mapCols * 2) * (mapRows * 2)];
            // File byte plus one names the floor image, so a byte of 2 loads "03.png".
            int floorId = is.readByte() + 1;
            byte wallId = is.readByte();
            mapLevel = (byte) (is.readByte() + 1);
            is.readByte();
            is.readByte();
            // One count byte, then 4 bytes per trigger.
            triggerData = new byte[is.readByte() * 4];
            for (int i = 0; i < triggerData.length; i++) {
                triggerData[i] = is.readByte();
            }
            objectTable = new short[is.readByte()][7];
            // Setting objectBase here makes NPC ids start right after the last object id.
            objectBase = objectTable.length + 1;
            for (int i = 0; i < objectTable.length; i++) {
                // Value is layer*100 + frame, so 123 gives frame 23 on layer 1.
                short id2 = is.readShort();
                objectTable[i][0] = (short) (id2 % 100);
                objectTable[i][1] = (short) (id2 / 100);
                objectTable[i][2] = (short) is.readByte();
                objectTable[i][3] = (short) is.readByte();
                // High nibble is the flip flag in column 4 and low nibble goes to column 6.
                byte flags = is.readByte();
                objectTable[i][4] = (short) ((flags & 240) >> 4);
                objectTable[i][6] = (short) (flags & 15);
                objectTable[i][5] = (short) is.readByte();
            }
            npcTable = new short[is.readByte()][8];
            npcBase = npcTable.length + 1;
            for (int i = 0; i < npcTable.length; i++) {
                short id2 = is.readShort();
                npcTable[i][0] = (short) (id2 % 100);
                npcTable[i][1] = (short) (id2 / 100);
                npcTable[i][2] = (short) is.readByte();
                npcTable[i][3] = (short) is.readByte();
                // NPC records carry an extra solid boolean before the flags byte, stored in column
                // 7.
                npcTable[i][7] = (short) (is.readBoolean() ? 1 : 0);
                byte flags = is.readByte();
                npcTable[i][4] = (short) ((flags & 240) >> 4);
                npcTable[i][6] = (short) (flags & 15);
                npcTable[i][5] = (short) is.readByte();
            }
            // Closing a ByteArrayInputStream has no effect, so the character section below still
            // reads from the same stream.
            is.close();
            bais.close();
            Mid.screen.repaintIfLoading();
            backWallImage = null;
            sideWallImage = null;
            floorImage = null;
            String name = floorId < 10 ? "0" + floorId : String.valueOf(floorId);
            floorImage = MainCanvas.loadImage(name + ".png");
            // Wall id plus one, padded to two digits, names the back wall "pNN.png" and the side
            // wall "pNNd.png".
            String bit = (wallId + 1 < 10) ? "0" + (wallId + 1) : String.valueOf(wallId + 1);
            backWallImage = MainCanvas.loadImage("p" + bit + ".png");
            sideWallImage = MainCanvas.loadImage("p" + bit + "d.png");
            Mid.screen.repaintIfLoading();
            // Everything drawn on the floor is shifted down by this height, so the wall image sits
            // above row 0.
            topPadding = backWallImage.getHeight();
            // For 5 columns and 8 rows: diff = 3>>1 = 1 and maxDim = 8, so visibleRows = 8,
            // visibleCols = 7 and originX = 7*32 - (5*32)/2 = 224 - 80 = 144.
            int diff = Math.abs(mapRows - mapCols) >> 1;
            int maxDim = (mapCols > mapRows) ? mapCols : mapRows;
            visibleRows = (maxDim - diff + 1);
            visibleCols = (maxDim - diff);
            originX = (visibleCols << 5) - ((mapCols << 5) >> 1);
            // the character section is optional; reading past the end leaves the table empty
            try {
                // The tables and slots are reset before reading, so a room whose file ends here
                // has no characters and every slot stays empty (-2).
                characterTable = new int[0][4];
                characterSprites = new Sprite[0];
                for (int j = 0; j < actorSlots.length; j++) {
                    actorSlots[j] = -2;
                }
                byte n = is.readByte();
                characterTable = new int[n][4];
                characterSprites = new Sprite[n];
                for (int j = 0; j < characterTable.length; j++) {
                    String b = is.readUTF();
                    characterSprites[j] = MainCanvas.loadSpriteSheet(b);
                    byte cX = is.readByte();
                    byte cY = is.readByte();
                    characterTable[j][0] = cX;
                    characterTable[j][1] = cY;
                    // The group id is parsed from the file name's first two characters, so a name
                    // starting "12" links the character to puzzle entry 12.
                    characterTable[j][2] = Integer.valueOf(b.substring(0, 2)).intValue();
                    characterTable[j][3] = 0;
                    // Slot j first holds character j; sortCharacters reorders the slots later.
                    actorSlots[j] = (byte) j;
                }
            } catch (Exception e) {}
            Mid.screen.repaintIfLoading();
            // Frame data must be loaded before markObjectTiles and placeNpcTiles, because both
            // read active flags and collision lists from it.
            loadFrameData(mapLevel);
            Mid.screen.repaintIfLoading();
            loadObjectSprite(mapLevel);
            Mid.screen.repaintIfLoading();
            markObjectTiles();
            Mid.screen.repaintIfLoading();
            placeNpcTiles();
            MainCanvas.loadProgress = MainCanvas.loadProgressMax;
            Mid.screen.repaintIfLoading();
            MainCanvas.loading = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a save exists (saveStatus is not -1), the live lists get the saved records; they share
     * the same int[] arrays, not copies. Otherwise both live lists start empty and the saved lists
     * are reset to empty.
     */
    public static void restoreChoices() {
        choices = new Vector();
        if (savedChoices != null && MainCanvas.saveStatus != -1) {
            for (int xx = 0; xx < savedChoices.size(); xx++) {
                choices.addElement(savedChoices.elementAt(xx));
            }
        } else {
            savedChoices = new Vector();
        }
        puzzleChoices = new Vector();
        if (savedPuzzleChoices != null && MainCanvas.saveStatus != -1) {
            for (int xx = 0; xx < savedPuzzleChoices.size(); xx++) {
                puzzleChoices.addElement(savedPuzzleChoices.elementAt(xx));
            }
        } else {
            savedPuzzleChoices = new Vector();
        }
    }

    /**
     * puzzlepersm.dat holds an entry count byte; each entry has an id byte and an int choice
     * count; each choice has an id int, a nextState int and a condition count byte; each condition
     * has type, target and map bytes and an object int. Entries start at state 0 unless a valid
     * save has a pair with the same id; a read error keeps the entries parsed so far.
     */
    public final void loadPuzzleData() {
        try {
            byte[] mapBytes = ResourceLoader.instance().readBytes("puzzlepersm.dat");
            ByteArrayInputStream bais = new ByteArrayInputStream(mapBytes);
            DataInputStream is = new DataInputStream(bais);
            puzzleEntries = new Vector();
            byte n = is.readByte();
            for (int x = 0; x < n; x++) {
                PuzzleEntry entry = new PuzzleEntry();
                entry.id = is.readByte();
                int m = is.readInt();
                for (int y = 0; y < m; y++) {
                    Choice choice = new Choice();
                    choice.id = is.readInt();
                    choice.nextState = is.readInt();
                    byte l = is.readByte();
                    for (int k = 0; k < l; k++) {
                        Condition condition = new Condition();
                        condition.type = is.readByte();
                        condition.target = is.readByte();
                        condition.map = is.readByte();
                        condition.object = is.readInt();
                        choice.conditions.addElement(condition);
                    }
                    entry.choices.addElement(choice);
                }
                if (savedStates != null && MainCanvas.saveStatus != -1) {
                    boolean f = false;
                    for (int xx = 0; xx < savedStates.size() && !f; xx++) {
                        int[] c = (int[]) savedStates.elementAt(xx);
                        if (c[0] == entry.id) {
                            entry.state = c[1];
                            f = true;
                        }
                    }
                }
                puzzleEntries.addElement(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each interactive object's one-based id into its anchor cell only; NPC interaction
     * cells are added later by placeActor.
     */
    private void markObjectTiles() {
        for (int i = 0; i < objectTable.length; i++) {
            if (isInteractive((i + 1), objectTable[i][1], objectTable[i][0])) {
                occupancy[
                objectTable[i][3] * (mapCols * 2) + objectTable[i][2]] = (byte) (i + 1);
            }
        }
    }

    /**
     * index is a one-based id; a thing counts as interactive when a trigger names it or its frame
     * is switchable.
     */
    private boolean isInteractive(int index, int layer, int frame) {
        if (hasTrigger(index) || isSwitchable(layer, frame)) {
            return true;
        }
        return false;
    }

    /**
     * Triggers store zero-based object indices, so id 3 matches a trigger whose first byte is 2;
     * any id can be tested, including NPC and character ids.
     */
    private boolean hasTrigger(int index) {
        for (int i = 0; i < triggerData.length; i += 4) {
            if (triggerData[i] == index - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frames have only layers 0 and 1, so l2 always equals l: the test is just that flags 6 and 5
     * of this frame are both 1.
     */
    private boolean isSwitchable(int l, int f) {
        int l2 = 0;
        if (l != 0) {
            l2 = 1;
        }
        if (frameData[l][f][6] == 1) {
            if (frameData[l2][f][5] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the tick before changing rooms so that resolveEvents can ignore the trigger until
     * 1000 ticks have passed.
     */
    private void triggerEvent(int id) {
        for (int i = 0; i < triggerData.length; i += 4) {
            if (triggerData[i] == id - 1) {
                lastTriggerTime = MainCanvas.gameTicks;
                startMap(triggerData[i + 3], triggerData[i + 1], triggerData[i + 2], false);
                return;
            }
        }
    }

    private void clearTileGrid() {
        for (int i = 0; i < tileGrid.length; i++) {
            tileGrid[i] = 0;
        }
    }

    /**
     * Clears the grid, then adds each interactive NPC's collisionB cells, where the first id to
     * claim a cell keeps it and out-of-bounds cells (probeTile -2) are skipped. Object anchors are
     * written last, so they replace any NPC id in their own cell.
     */
    void rebuildOccupancy() {
        for (int i = 0; i < occupancy.length; i++) {
            occupancy[i] = 0;
        }
        for (int i = 0; i < npcTable.length; i++) {
            int y = npcTable[i][1], x = npcTable[i][0];
            if (isInteractive((i + objectBase), y, x)) {
                for (int k = 0; k < collisionB[y][x].length; k += 2) {
                    int dK = collisionB[y][x][k];
                    int jK = collisionB[y][x][k + 1];
                    // A flipped actor has its offsets mirrored by swapping dx and dy, as in
                    // placeActor.
                    if (npcTable[i][4] == 1) {
                        int t = dK;
                        dK = jK;
                        jK = t;
                    }
                    dK = npcTable[i][2] + dK;
                    jK = npcTable[i][3] + jK;
                    int typeF = probeTile(dK, jK, i);
                    if (typeF != -2) {
                        if (occupancy[jK * (mapCols * 2) + dK] == 0) {
                            occupancy[jK * (mapCols * 2) + dK] = (byte) (i + objectBase);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < objectTable.length; i++) {
            if (isInteractive((i + 1), objectTable[i][1], objectTable[i][0])) {
                int l = (i + 1);
                occupancy[
                objectTable[i][3] * (mapCols * 2) + objectTable[i][2]] = (byte) l;
            }
        }
    }

    /**
     * After the active flag changes, the background is redrawn and the tile grid is rebuilt from
     * scratch, because placeActor only adds marks. Occupancy is then rebuilt, since placeActor's
     * occupancy writes do not clear old ones.
     */
    private void toggleFrame(int l, int f) {
        frameData[l][f][6] = (short) ((frameData[l][f][6] + 1) % 1);
        rebuildBuffer();
        clearTileGrid();
        placeNpcTiles();
        rebuildOccupancy();
    }

    /**
     * Records {currentMap, targetIndex - 1} once per object per map in the list for this mode;
     * hasChoice keeps a second use from adding a duplicate.
     */
    private void advanceChoice(boolean puzzle) {
        int[] choice = null;
        if (puzzle) {
            if (puzzleChoices == null) {
                puzzleChoices = new Vector();
            }
            if (!hasChoice((targetIndex - 1), currentMap, puzzle)) {
                choice = new int[2];
                choice[0] = currentMap;
                choice[1] = (targetIndex - 1);
                puzzleChoices.addElement(choice);
            }
        } else {
            if (choices == null) {
                choices = new Vector();
            }
            if (!hasChoice((targetIndex - 1), currentMap, puzzle)) {
                choice = new int[2];
                choice[0] = currentMap;
                choice[1] = (targetIndex - 1);
                choices.addElement(choice);
            }
        }
    }

    /**
     * Linear search of the list for {map, object}; a list that was never created counts as empty.
     */
    private static boolean hasChoice(int object, int map, boolean puzzle) {
        int[] choice = null;
        if (puzzle) {
            if (puzzleChoices == null) {
                return false;
            }
            for (int i = 0; i < puzzleChoices.size(); i++) {
                choice = (int[]) puzzleChoices.elementAt(i);
                if (choice[0] == map) {
                    if (choice[1] == object) {
                        return true;
                    }
                }
            }
        } else {
            if (choices == null) {
                return false;
            }
            for (int i = 0; i < choices.size(); i++) {
                choice = (int[]) choices.elementAt(i);
                if (choice[0] == map) {
                    if (choice[1] == object) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * i is the target's character index (targetIndex - npcBase - objectBase); a negative value
     * selects the entry with id -1. Mode 1 shows the first undone type-0 condition on this map
     * from the entry's current choice. Modes 2 and 6 resolve conditions and record the use; mode 2
     * also toggles the target's frame. Any other mode returns at once.
     */
    private void handleAction(int i) {
        if (mode == 1) {
            if (i < 0) {
                for (int xx = 0; xx < puzzleEntries.size(); xx++) {
                    currentEntry = (PuzzleEntry) puzzleEntries.elementAt(xx);
                    if (currentEntry.id == -1) {
                        i = xx;
                        break;
                    }
                }
            } else {
                for (int xx = 0; xx < puzzleEntries.size(); xx++) {
                    currentEntry = (PuzzleEntry) puzzleEntries.elementAt(xx);
                    if (currentEntry.id == characterTable[i][2]) {
                        i = xx;
                        break;
                    }
                }
            }
            if (currentEntry == null) {
                return;
            }
            // Ids 1 to 9 read "0N.dat", -1 reads "girl.dat" and others read "N.dat" (12 gives
            // "12.dat"); loadedGroup caches the table currently loaded.
            if (currentEntry.id != loadedGroup) {
                String textFile = "";
                if (currentEntry.id < 10 && currentEntry.id > 0) {
                    textFile = "0" + currentEntry.id + ".dat";
                } else if (currentEntry.id == -1) {
                    textFile = "girl.dat";
                } else {
                    textFile = currentEntry.id + ".dat";
                }
                dialogLines = MainCanvas.loadStringTable(textFile);
                loadedGroup = currentEntry.id;
            }
            int found = -1;
            boolean done = false;
            for (int x = 0; x < currentEntry.choices.size() && !done; x++) {
                if (((Choice) currentEntry.choices.elementAt(x)).id == currentEntry.state) {
                    found = x;
                }
                if (found > -1) {
                    selectedIndex = -2;
                    Choice choice = (Choice) currentEntry.choices.elementAt(found);
                    if (choice.conditions.size() > 0) {
                        for (int y = 0; y < choice.conditions.size() && !done; y++) {
                            Condition condition = (Condition) choice.conditions.elementAt(y);
                            if (!condition.done && condition.type == 0
                                    && condition.map == currentMap) {
                                selectedIndex = condition.target;
                                textLineIndex = condition.object;
                                currentText = dialogLines[textLineIndex];
                                // Text wraps to 232 pixels minus the width of tile frame 0 (the
                                // icon column); more than three wrapped lines turns on scrolling.
                                if (MainCanvas.font.wrapLines(currentText.toCharArray(),
                                        232 - MainCanvas.tileSheet.frameWidth(0)).length > 3) {
                                    textScrolling = true;
                                }
                                // The shown condition is not marked done yet; these indices let
                                // onKeyAction mark it when the player confirms.
                                conditionPending = true;
                                pendingEntry = i;
                                pendingChoice = found;
                                pendingCondition = y;
                                scrollLine = 0;
                                done = true;
                                mode = 1;
                            }
                        }
                    } else {
                        endDialog = true;
                        mode = 0;
                    }
                    // mode is now 1 or 0, which both map to condition type -1 in
                    // resolveConditions, so only type-2 links and choices already complete can
                    // advance here.
                    resolveConditions();
                    if (selectedIndex == -2) {
                        endDialog = true;
                        mode = 0;
                    }
                }
                found = -1;
            }
            // When no line was shown, or the choice had no conditions, the dialog closes and
            // walking resumes.
            if (selectedIndex == -2 || !done) {
                endDialog = true;
                mode = 0;
            }
            return;
        }
        if (mode == 2) {
            resolveConditions();
            advanceChoice(true);
            int l = 0, f = 0;
            // Ids below objectBase are objects at row id - 1; the rest are NPC rows. With 4
            // objects, objectBase is 5, so id 3 is object row 2 and id 6 is NPC row 1.
            if ((targetIndex - objectBase) < 0) {
                l = objectTable[(targetIndex - 1)][1];
                f = objectTable[(targetIndex - 1)][0];
            } else {
                l = npcTable[(targetIndex - objectBase)][1];
                f = npcTable[(targetIndex - objectBase)][0];
            }
            toggleFrame(l, f);
        } else if (mode == 6) {
            resolveConditions();
            advanceChoice(false);
        } else {
            return;
        }
        resolveEvents();
    }

    // marks satisfied conditions and advances every entry whose current choice is complete
    private void resolveConditions() {
        // The action mode selects the condition type it satisfies: 2 gives 1, 6 gives 5 and 5
        // gives 4; modes 0 and 1 leave -1, which matches no stored type.
        int type = -1;
        if (mode == 2) {
            type = 1;
        } else if (mode == 6) {
            type = 5;
        } else if (mode == 5) {
            type = 4;
        }
        boolean changed = true;
        // Passes repeat until nothing changes, because advancing one entry can satisfy another
        // entry's type-2 condition in a later pass; a choice with no conditions completes on the
        // first pass.
        while (changed) {
            changed = false;
            for (int xx = 0; xx < puzzleEntries.size(); xx++) {
                PuzzleEntry etr = (PuzzleEntry) puzzleEntries.elementAt(xx);
                for (int x = 0; x < etr.choices.size(); x++) {
                    Choice choice = (Choice) etr.choices.elementAt(x);
                    if (choice.id == etr.state) {
                        boolean finished = true;
                        for (int y = 0; y < choice.conditions.size(); y++) {
                            Condition condition = (Condition) choice.conditions.elementAt(y);
                            if (!condition.done) {
                                if (condition.type == type && condition.map == currentMap
                                        && condition.object == (targetIndex - 1)) {
                                    condition.done = true;
                                    changed = true;
                                } else if (condition.type == 2) {
                                    for (int k = 0; k < puzzleEntries.size();
                                                k++) {
                                        PuzzleEntry etr2 = (PuzzleEntry) puzzleEntries.
                                                elementAt(k);
                                        // Type 2 is met only while the named entry is in the
                                        // required state and the condition's map is the current
                                        // room.
                                        if (etr2.id == condition.target && condition.map == currentMap) {
                                            if (etr2.state == condition.object) {
                                                condition.done = true;
                                                changed = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!condition.done) {
                                finished = false;
                            }
                        }
                        if (finished) {
                            // A choice that leads back to its own state closes the dialog; one
                            // that moves the entry elsewhere adds penaltyStep and keeps the dialog
                            // open.
                            if (etr.state == choice.nextState) {
                                endDialog = true;
                            } else {
                                penalty += penaltyStep;
                                endDialog = false;
                            }
                            // Conditions are reset so that the choice starts fresh if the entry
                            // returns to this state.
                            for (int y = 0; y < choice.conditions.size();
                                        y++) {
                                Condition condition = (Condition) choice.conditions.
                                        elementAt(y);
                                condition.done = false;
                            }
                            etr.state = choice.nextState;
                            changed = true;
                            // States 200 to 299 end a chapter: 203 sets chapter 3, requests screen
                            // state 3, starts a fade out and queues the next states.
                            if (etr.state >= 200 && etr.state < 300) {
                                chapter = etr.state - 200;
                                Mid.screen.setScreenState((byte) 3);
                                toggleFadeCells(true);
                                nextScreenState = 2;
                                nextPendingState = 7;
                            } else if (etr.state >= 300) {
                                speaker = (byte) (etr.state - 300);
                                String strMid = "\n\n";
                                for (int k = 0; k < 4; k++) {
                                    if (k != etr.state - 300 - 1) {
                                        strMid += MainCanvas.strings[67 + k];
                                        if (k < 3) {
                                            strMid += "\n\n";
                                        }
                                    }
                                }
                                String name = MainCanvas.strings[63 + (speaker - 1)] + "\n\n"
                                        + MainCanvas.strings[62] + strMid;
                                Dialog.show(0, speaker, name.toCharArray(), null,
                                         MainCanvas.font, Mid.screen, 1);
                                Mid.screen.endGame();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets an entry's state directly, without conditions or penalty, and runs the same chapter or
     * ending effects; state 200 resets the entry to 0 but still starts the fade. The chapter field
     * is not changed here, and speaker is set even when no entry has this id.
     */
    private static void applyEntryState(int id, int state) {
        if (state >= 300) {
            speaker = (byte) (state - 300);
        }
        for (int i = 0; i < puzzleEntries.size(); i++) {
            PuzzleEntry etr = (PuzzleEntry) puzzleEntries.elementAt(i);
            if (etr.id == id) {
                if (state >= 200 && state < 300) {
                    if (state == 200) {
                        state = 0;
                        etr.state = 0;
                    } else {
                        etr.state = state;
                    }
                    Mid.screen.setScreenState((byte) 3);
                    toggleFadeCells(true);
                    nextScreenState = 2;
                    nextPendingState = 7;
                } else if (state >= 300) {
                    etr.state = state;
                    String strMid = "\n\n";
                    for (int k = 0; k < 4; k++) {
                        if (k != state - 300 - 1) {
                            strMid += MainCanvas.strings[67 + k];
                            if (k < 3) {
                                strMid += "\n\n";
                            }
                        }
                    }
                    String name = MainCanvas.strings[63 + (speaker - 1)] + "\n\n"
                            + MainCanvas.strings[62] + strMid;
                    Dialog.show(0, speaker, name.toCharArray(), null,
                             MainCanvas.font, Mid.screen, 1);
                    Mid.screen.endGame();
                }
            }
        }
    }

    /**
     * A target named by a trigger changes rooms, at most once per 1000 ticks. Otherwise the
     * pending flags are recomputed, and each set flag runs handleAction in mode 1 + index for the
     * current target.
     */
    private void resolveEvents() {
        if (hasTrigger(targetIndex)) {
            if ((MainCanvas.gameTicks - lastTriggerTime) >= 1000L) {
                triggerEvent(targetIndex);
            }
        } else {
            updatePending();
            for (int i = 0; i < pendingActions.length; i++) {
                if (pendingActions[i]) {
                    mode = 1 + i;
                    handleAction(targetIndex - npcBase - objectBase);
                }
            }
        }
    }

    /**
     * Clears all flags, then finds the entry for the target: the entry with id -1 when the id is
     * not a character, otherwise the character's group. Each undone condition of its current
     * choice on this map sets a flag. An exception, such as a character index past the table, ends
     * the scan and keeps the flags set so far.
     */
    private void updatePending() {
        try {
            for (int i = 0; i < 6; i++) {
                pendingActions[i] = false;
            }
            PuzzleEntry etr = null;
            int index = targetIndex - npcBase - objectBase;
            for (int x = 0; x < puzzleEntries.size(); x++) {
                if (index < 0) {
                    if (-1 == ((PuzzleEntry) puzzleEntries.elementAt(x)).id) {
                        etr = (PuzzleEntry) puzzleEntries.elementAt(x);
                        break;
                    }
                } else {
                    if (characterTable[index][2] == ((PuzzleEntry) puzzleEntries.
                            elementAt(x)).id) {
                        etr = (PuzzleEntry) puzzleEntries.elementAt(x);
                        break;
                    }
                }
            }
            if (etr == null) {
                return;
            }
            for (int x = 0; x < etr.choices.size(); x++) {
                Choice choice = (Choice) etr.choices.elementAt(x);
                if (choice.id == etr.state) {
                    for (int k = 0; k < choice.conditions.size(); k++) {
                        Condition condition = (Condition) choice.conditions.elementAt(k);
                        if (!condition.done) {
                            if (condition.map == currentMap) {
                                if (condition.type == 0) {
                                    // Dialog is offered when the target is a character, or when
                                    // the entry is the -1 entry (the target may be an object, an
                                    // NPC or nothing).
                                    if (targetIndex >= (npcBase + objectBase)) {
                                        pendingActions[0] = true;
                                    } else {
                                        if (etr.id == -1) {
                                            pendingActions[0] = true;
                                        }
                                    }
                                } else {
                                    if (condition.map != currentMap) {
                                        continue;
                                    }
                                    if (condition.object !=
                                        (targetIndex - 1)) {
                                        continue;
                                    }
                                    if (condition.type == 1) {
                                        pendingActions[1] = true;
                                    } else if (condition.type == 4) {
                                        pendingActions[4] = true;
                                    } else if (condition.type == 5) {
                                        // A type-5 use is offered only until the object is in
                                        // choices for this map.
                                        if (!hasChoice(condition.object,
                                                condition.map, false)) {
                                            pendingActions[5] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Stamps every NPC into the tile grid, and into occupancy when it is interactive; callers
     * clear tileGrid first when rebuilding.
     */
    private void placeNpcTiles() {
        for (int n = 0; n < npcTable.length; n++) {
            placeActor(npcTable[n][2], npcTable[n][3], npcTable[n][1],
                       npcTable[n][0], npcTable[n][7] == 1,
                       npcTable[n][4] == 1, (short) n);
        }
    }

    /**
     * i and j are the anchor cell, l and f the layer and frame, and r the NPC row, which is stored
     * in the low six bits of each mark. Inactive frames are skipped, and a switchable frame
     * already in puzzleChoices is switched off so that a toggled object stays off when the room is
     * revisited.
     */
    private void placeActor(int i, int j, int l, int f,
                            boolean solid, boolean flip, short r) {
        int typeK = 0, jK = 0, dK = 0;
        if (frameData[l][f][6] == 0) {
            return;
        }
        if (isSwitchable(l, f)) {
            // (r + objectBase) - 1 is the zero-based id advanceChoice records for this NPC, so it
            // matches the stored puzzle choices.
            if (hasChoice(((r + objectBase) - 1), currentMap, true)) {
                frameData[l][f][6] = 0;
                return;
            }
        }
        for (int obA = 0; obA < collisionA[l][f].length; obA += 2) {
            dK = collisionA[l][f][obA];
            jK = collisionA[l][f][obA + 1];
            if (flip) {
                int t = dK;
                dK = jK;
                jK = t;
            }
            dK = i + dK;
            jK = j + jK;
            typeK = probeTile(dK, jK, r);
            // Slot 0 writes the low byte and slot 1 ORs into the high byte; -1 (both slots used by
            // other rows) and -2 (off the grid) leave the cell alone. For row 5 a solid mark is
            // 0x85, or 0x8500 in the high slot.
            if (typeK == 0) {
                if (solid) {
                    tileGrid[jK * (mapCols * 2) + dK] = (short) (128 | r);
                } else {
                    tileGrid[jK * (mapCols * 2) + dK] = (short) (64 | r);
                }
            } else if (typeK == 1) {
                if (solid) {
                    tileGrid[jK * (mapCols * 2) + dK] |= (short) ((128 | r)
                            << 8);
                } else {
                    tileGrid[jK * (mapCols * 2) + dK] |= (short) ((64 | r) <<
                            8);
                }
            }
        }
        for (int obB = 0; obB < collisionB[l][f].length; obB += 2) {
            dK = collisionB[l][f][obB];
            jK = collisionB[l][f][obB + 1];
            if (flip) {
                int t = dK;
                dK = jK;
                jK = t;
            }
            dK = i + dK;
            jK = j + jK;
            typeK = probeTile(dK, jK, r);
            // collisionB cells are marked solid whatever the NPC's solid flag says.
            if (typeK == 0) {
                tileGrid[jK * (mapCols * 2) + dK] = (short) (128 | r);
            } else if (typeK == 1) {
                tileGrid[jK * (mapCols * 2) + dK] |= (short) ((128 | r) << 8);
            }
        }
        int g = r + objectBase;
        if (isInteractive(g, l, f)) {
            for (int obB = 0; obB < collisionB[l][f].length; obB += 2) {
                dK = collisionB[l][f][obB];
                jK = collisionB[l][f][obB + 1];
                if (flip) {
                    int t = dK;
                    dK = jK;
                    jK = t;
                }
                dK = i + dK;
                jK = j + jK;
                typeK = probeTile(dK, jK, r);
                if (typeK != -2) {
                    if (occupancy[jK * (mapCols * 2) + dK] == 0) {
                        occupancy[jK * (mapCols * 2) + dK] = (byte) (r + objectBase);
                    }
                }
            }
        }
        // The anchor gets kind 3 (192 | r, 0xC5 for row 5), which drawActorAnimations uses to find
        // each NPC once.
        typeK = probeTile(i, j, r);
        if (typeK == 0) {
            tileGrid[j * (mapCols * 2) + i] = (short) (192 | r);
        } else if (typeK == 1) {
            tileGrid[j * (mapCols * 2) + i] |= (short) ((192 | r) << 8);
        }
    }

    /**
     * Returns 0 to use the low byte (it is empty or already holds id), 1 for the high byte, -1
     * when both bytes hold other ids and -2 off the grid. A cell of 0x4583 holds row 3 solid low
     * and row 5 passable high, so id 3 gives 0, id 5 gives 1 and id 7 gives -1.
     */
    private int probeTile(int x, int y, int id) {
        if (y >= (mapRows * 2) || x >= (mapCols * 2) || y < 0 || x < 0) {
            return -2;
        }
        short first = (short) (255 & tileGrid[y * (mapCols * 2) + x]);
        short last = (short) ((65280 & tileGrid[y * (mapCols * 2) + x]) >> 8);
        if (first >> 6 > 0 && last >> 6 > 0) {
            if ((63 & first) == id) {
                return 0;
            } else if ((63 & last) == id) {
                return 1;
            } else {
                return -1;
            }
        } else if (first >> 6 > 0) {
            if ((63 & first) == id) {
                return 0;
            }
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Needs loadMap's images and tables. Draws floor, walls, objects and still NPC frames into a
     * new buffer (maxDim - diff) * 32 wide and (maxDim - diff + 1) * 16 + topPadding high; with
     * diff 1 and maxDim 8 that is 224 by 144 + topPadding. The camera is zeroed for the baked
     * drawing, then recentred.
     */
    public final void rebuildBuffer() {
        if (mapBuffer != null) {
            mapBuffer = null;
        }
        int diff = Math.abs(mapRows - mapCols) >> 1;
        int maxDim = (mapCols > mapRows) ? mapCols : mapRows;
        bufferWidth = 0;
        bufferHeight = 0;
        // Always true here, since the buffer was dropped above, so a new image is created on every
        // rebuild.
        if (mapBuffer == null) {
            mapBuffer = Image.createImage((maxDim - diff) << 5,
                                          ((maxDim - diff + 1) << 4) +
                                          topPadding);
            bufferWidth = ((maxDim - diff) << 5);
            bufferHeight = ((maxDim - diff + 1) << 4) + topPadding;
        }
        // bufferWidth and bufferHeight equal the full size just computed, so both offsets are 0.
        bufferOffsetX = (((maxDim - diff) << 5) - bufferWidth) >> 1;
        bufferOffsetY = ((((maxDim - diff + 1) << 4) + topPadding) -
                         bufferHeight) >> 1;
        mapGraphics = mapBuffer.getGraphics();
        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        drawFloorTiles(mapGraphics);
        drawWalls(mapGraphics);
        cameraX = 0;
        cameraY = 0;
        mapGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        drawObjects(mapGraphics);
        drawActors(mapGraphics);
        clampCamera();
    }

    /**
     * Projects each active object into the buffer: px = (x - y) * 8 + originX and py = (x + y) *
     * 4, so cell (6, 2) lands at originX + 32, 32. A flipped object is drawn mirrored and shifted
     * left by the frame width plus twice its x offset, so it lines up with the unflipped anchor.
     */
    private void drawObjects(Graphics g) {
        for (int i = 0; i < objectTable.length; i++) {
            int u = objectTable[i][0], v = objectTable[i][1];
            int px = ((objectTable[i][2] - objectTable[i][3]) << 4) >> 1;
            int py = ((objectTable[i][2] + objectTable[i][3]) << 3) >> 1;
            px += originX;
            px -= 8;
            if (frameData[v][u][6] == 1) {
                if (objectTable[i][4] == 0) {
                    g.setClip(0, 0, this.mapBuffer.getWidth(),
                              this.mapBuffer.getHeight());
                    sprites[v].drawFrame(g, frameData[v][u][0],
                                 (px - this.bufferOffsetX +
                                  frameData[v][u][1] + 8),
                                 (((py - this.bufferOffsetY) +
                                   this.topPadding - 4) + frameData[v][u][2]),
                                 (byte) 0);
                    g.setClip(0, 0, this.mapBuffer.getWidth(),
                              this.mapBuffer.getHeight());
                } else {
                    g.setClip(0, 0, this.mapBuffer.getWidth(),
                              this.mapBuffer.getHeight());
                    int sW = sprites[v].frameWidth(frameData[v][u][0]);
                    sW = sW + (2 * frameData[v][u][1]);
                    sprites[v].drawFrame(g, frameData[v][u][0],
                                 px - this.bufferOffsetX + 8 +
                                 frameData[v][u][1] - sW,
                                 (py - this.bufferOffsetY - 4 +
                                  frameData[v][u][2] + this.topPadding),
                                 (byte) 1);
                }
            }
        }
    }

    /**
     * Objects with an animation id are drawn live on the screen, relative to the camera, on top of
     * the baked buffer; one that starts past the right or bottom edge of the screen is skipped.
     */
    private void drawEffects(Graphics g) {
        for (int i = 0; i < objectTable.length; i++) {
            if (objectTable[i][5] > 0) {
                int u = objectTable[i][0], v = objectTable[i][1];
                int px = ((objectTable[i][2] - objectTable[i][3]) << 4) >> 1;
                int py = ((objectTable[i][2] + objectTable[i][3]) << 3) >> 1;
                px += originX;
                if (objectTable[i][4] == 0) {
                    int rX = (px - this.cameraX) - this.bufferOffsetX +
                        frameData[v][u][1];
                    int rY = ((py - this.cameraY) - this.bufferOffsetY +
                              this.topPadding - 4) + frameData[v][u][2];
                    if (rX < 240 && rY < 320) {
                        g.setClip(0, 0, 240, 320);
                        sprites[v].drawAnimation(g, objectTable[i][5],
                                     System.currentTimeMillis(), rX, rY,
                                     (byte) 0, true);
                    }
                    g.setClip(0, 0, this.mapBuffer.getWidth(),
                              this.mapBuffer.getHeight());
                } else {
                    int sW = sprites[v].frameWidth(frameData[v][u][0]);
                    sW = sW + (2 * frameData[v][u][1]);
                    int rX = ((px - this.bufferOffsetX) - this.cameraX + 8 +
                              frameData[v][u][1]) - sW;
                    int rY = ((py - this.cameraY - this.bufferOffsetY - 4) +
                              frameData[v][u][2]) + this.topPadding;
                    if (rX < 240 && rY < 320) {
                        g.setClip(0, 0, 240, 320);
                        sprites[v].drawAnimation(g, objectTable[i][5],
                                     System.currentTimeMillis(), rX, rY,
                                     (byte) 1, true);
                    }
                }
            }
        }
    }

    /**
     * Bakes each active NPC's still frame into the buffer (camera is 0 during rebuildBuffer), then
     * redraws the passable neighbours on its cells through drawActorItems so they overlap
     * correctly.
     */
    private void drawActors(Graphics g) {
        for (int i = 0; i < npcTable.length; i++) {
            int u = npcTable[i][0], v = npcTable[i][1];
            int px = ((npcTable[i][2] - npcTable[i][3]) << 4) >> 1;
            int py = ((npcTable[i][2] + npcTable[i][3]) << 3) >> 1;
            px += originX;
            if (frameData[v][u][6] == 1) {
                if (npcTable[i][4] == 0) {
                    sprites[v].drawFrame(g, frameData[v][u][0],
                                 (((px - this.cameraX) - this.bufferOffsetX) +
                                  frameData[v][u][1]),
                                 ((((py - this.cameraY) - this.bufferOffsetY) +
                                   this.topPadding + frameData[v][u][2]) - 4),
                                 (byte) 0);
                    g.setClip(0, 0, this.mapBuffer.getWidth(),
                              this.mapBuffer.getHeight());
                } else {
                    int sW = sprites[v].frameWidth(frameData[v][u][0]);
                    sW = sW + (2 * frameData[v][u][1]);
                    sprites[v].drawFrame(g, frameData[v][u][0],
                                 (((px - this.cameraX) - this.bufferOffsetX) +
                                  frameData[v][u][1] - sW), ((py -
                        this.cameraY) - this.bufferOffsetY - 4 +
                        frameData[v][u][2] + this.topPadding), (byte) 1);
                }
            }
            g.setClip(((px - -this.bufferOffsetX) + frameData[v][u][1]),
                      ((py - this.bufferOffsetY) + this.topPadding +
                       frameData[v][u][2]) - 4,
                      sprites[v].frameWidth(frameData[v][u][0]),
                      sprites[v].frameHeight(frameData[v][u][0]));
            drawActorItems(g, (short) i);
            g.setClip(0, 0, this.mapBuffer.getWidth(), this.mapBuffer.getHeight());
        }
    }

    /**
     * Scans the grid for anchor marks (kind 3 in either slot), so each NPC with an animation id is
     * found once and drawn live relative to the camera; (x + y) << 2 gives the same py as the
     * other projections.
     */
    private void drawActorAnimations(Graphics g) {
        for (int x = 0; x < (mapCols * 2); x++) {
            for (int y = 0; y < (mapRows * 2); y++) {
                if (tileGrid[y * (mapCols * 2) + x] == 0) {
                    continue;
                }
                short tileId = tileGrid[y * (mapCols * 2) + x];
                short id0 = (short) (tileId & 255);
                short id1 = (short) ((tileId & 65280) >> 8);
                if ((id0 >> 6 == 3) || (id1 >> 6 == 3)) {
                    short id = (short) (((id0 >> 6 == 3) ? 63 & id0 : 63 & id1));
                    if (npcTable[id][5] > 0) {
                        int px = ((npcTable[id][2] - npcTable[id][3]) << 4) >>
                            1;
                        int py = ((npcTable[id][2] + npcTable[id][3]) << 2);
                        px += originX;
                        int v = npcTable[id][1], u = npcTable[id][0];
                        if (npcTable[id][4] == 0) {
                            int rX = (px - this.bufferOffsetX) - this.cameraX +
                                frameData[v][u][1];
                            int rY = ((py - this.bufferOffsetY -
                                       this.cameraY + this.topPadding +
                                       frameData[v][u][2]) - 4);
                            if (rX < 240 && rY < 320) {
                                g.setClip(0, 0, 240, 320);
                                sprites[v].drawAnimation(g, npcTable[id][5],
                                             System.currentTimeMillis(), rX,
                                             rY, (byte) 0, true);
                            }
                            g.setClip(0, 0, this.mapBuffer.getWidth(),
                                      this.mapBuffer.getHeight());

                        } else {
                            int sW = sprites[v].frameWidth(frameData[v][u][0]);
                            sW = sW + (2 * frameData[v][u][1]);
                            int rX = ((px - this.bufferOffsetX) - this.cameraX +
                                      frameData[v][u][1]) - sW;
                            int rY =
                                (((py - this.bufferOffsetY) - this.cameraY - 4) +
                                 frameData[v][u][2]) +
                                this.topPadding;
                            if (rX < 240 && rY < 320) {
                                g.setClip(0, 0, 240, 320);
                                sprites[v].drawAnimation(g, npcTable[id][5],
                                             System.currentTimeMillis(), rX,
                                             rY, (byte) 1, true);
                            }
                        }
                        g.setClip(((px - -this.bufferOffsetX) +
                                   frameData[v][u][1]),
                                  ((py - this.bufferOffsetY) + this.topPadding +
                                   frameData[v][u][2]) - 4,
                                  sprites[v].frameWidth(frameData[v][u][0]),
                                  sprites[v].frameHeight(frameData[v][u][0]));

                        g.setClip(0, 0, this.mapBuffer.getWidth(),
                                  this.mapBuffer.getHeight());
                    }
                }
            }
        }
    }

    /**
     * Draws NPC row i relative to the camera, animated when column 5 is set and still otherwise,
     * mirrored as in drawObjects; inactive frames draw nothing.
     */
    private void drawActor(Graphics g, short i) {
        int u = 0, v = 0;
        int px = ((npcTable[i][2] - npcTable[i][3]) << 4) >> 1;
        int py = ((npcTable[i][2] + npcTable[i][3]) << 3) >> 1;
        px += originX;
        v = npcTable[i][1];
        u = npcTable[i][0];
        if (frameData[v][u][6] == 1) {
            if (npcTable[i][5] > 0) {
                if (npcTable[i][4] == 0) {
                    sprites[v].drawAnimation(g, npcTable[i][5],
                                 System.currentTimeMillis(),
                                 (((px - this.cameraX) - this.bufferOffsetX) +
                                  frameData[v][u][1]),
                                 ((((py - this.cameraY) - this.bufferOffsetY) +
                                   this.topPadding + frameData[v][u][2]) - 4),
                                 (byte) 0, true);
                } else {
                    int sW = sprites[v].frameWidth(frameData[v][u][0]);
                    sW = sW + (2 * frameData[v][u][1]);
                    sprites[v].drawAnimation(g, npcTable[i][5], System.currentTimeMillis(),
                                 (((px - this.cameraX) - this.bufferOffsetX) +
                                  frameData[v][u][1] - sW), (((py -
                        this.cameraY) - this.bufferOffsetY) + -4 +
                        frameData[v][u][2] + this.topPadding), (byte) 1, true);
                }
            } else {
                if (npcTable[i][4] == 0) {
                    sprites[v].drawFrame(g, frameData[v][u][0],
                                 (((px - this.cameraX) - this.bufferOffsetX) +
                                  frameData[v][u][1]),
                                 ((((py - this.cameraY) - this.bufferOffsetY) +
                                   this.topPadding + frameData[v][u][2]) - 4),
                                 (byte) 0);
                } else {
                    int sW = sprites[v].frameWidth(frameData[v][u][0]);
                    sW = sW + (2 * frameData[v][u][1]);
                    sprites[v].drawFrame(g, frameData[v][u][0],
                                 (((px - this.cameraX) - this.bufferOffsetX) +
                                  frameData[v][u][1] - sW), (((py -
                        this.cameraY) - this.bufferOffsetY) + -4 +
                        frameData[v][u][2] + this.topPadding), (byte) 1);
                }
            }
        }
    }

    /**
     * For every cell in NPC i's two collision lists, any passable (kind 1) mark in either slot
     * redraws that NPC through drawActor; one NPC can be drawn several times if it covers several
     * such cells.
     */
    private void drawActorItems(Graphics g, short i) {
        int jK = 0, dK = 0;
        short other = 0;
        int u = npcTable[i][0], v = npcTable[i][1];
        for (int obA = 0; obA < collisionA[v][u].length; obA += 2) {
            dK = npcTable[i][2] + collisionA[v][u][obA];
            jK = npcTable[i][3] + collisionA[v][u][obA + 1];
            if (jK >= (mapRows * 2) || dK >= (mapCols * 2) || jK < 0 ||
                dK < 0) {
                continue;
            }
            short tileId = tileGrid[jK * (mapCols * 2) + dK];
            short id0 = (short) (tileId & 255);
            short id1 = (short) ((tileId & 65280) >> 8);
            if (id0 >> 6 == 1) {
                other = (short) (63 & id0);
                drawActor(g, other);
            }
            if (id1 >> 6 == 1) {
                other = (short) (63 & id1);
                drawActor(g, other);
            }
        }
        for (int obB = 0; obB < collisionB[v][u].length; obB += 2) {
            dK = npcTable[i][2] + collisionB[v][u][obB];
            jK = npcTable[i][3] + collisionB[v][u][obB + 1];
            if (jK >= (mapRows * 2) || dK >= (mapCols * 2) || jK < 0 ||
                dK < 0) {
                continue;
            }
            short tileId = tileGrid[jK * (mapCols * 2) + dK];
            short id0 = (short) (tileId & 255);
            short id1 = (short) ((tileId & 65280) >> 8);
            if (id0 >> 6 == 1) {
                other = (short) (63 & id0);
                drawActor(g, other);
            }
            if (id1 >> 6 == 1) {
                other = (short) (63 & id1);
                drawActor(g, other);
            }
        }
    }

    /**
     * 48 to 57 are the character codes of digits 0 to 9, so 49, 51, 55 and 57 move diagonally;
     * codes 3 to 6 share branches with digits 4, 6, 2 and 8. Codes 0, 2 and 53 confirm, 1 opens
     * screen state 4, and 48 toggles text browsing; every key is ignored while loading.
     */
    public final void onKeyPressed(int key) {
        if (loading) {
            return;
        }
        switch (key) {
        case 0:
            moveLeft = false;
            moveRight = false;
            moveUp = false;
            moveDown = false;
            // With MainCanvas.showFpsOverlay set, confirm skips the chapter and forces entry 5 to
            // 200 + (currentMap + 1) % 7, so currentMap 2 triggers state 203.
            if (MainCanvas.showFpsOverlay) {
                chapter = (chapter + 1) % 7;
                applyEntryState(5, 200 + (currentMap + 1) % 7);
                return;
            }
            if (MainCanvas.showFpsOverlay && textMode) {
                mode = 1;
                if (textScrolling) {
                    scrollLine += 3;
                    if (MainCanvas.font.wrapLines(currentText.toCharArray(),
                            232 - MainCanvas.tileSheet.frameWidth(0)).length > 3) {
                        textScrolling = true;
                        return;
                    }
                    break;
                }
                selectedIndex = textGroup;
                textLineIndex = textIndex;
                currentText = dialogLines[textIndex];
                textIndex++;
                if (dialogLines.length <= textIndex) {
                    textIndex = 0;
                    textGroup++;
                    if (textGroup > 15) {
                        textGroup = -1;
                    }
                    if (textGroup == 0) {
                        textGroup++;
                    }
                    if (loadedGroup != textGroup) {
                        String textFile = "";
                        if (textGroup < 10 && textGroup > 0) {
                            textFile = "0" + textGroup + ".dat";
                        } else if (textGroup == -1) {
                            textFile = "girl.dat";
                        } else {
                            textFile = textGroup + ".dat";
                        }
                        dialogLines = MainCanvas.loadStringTable(textFile);
                        loadedGroup = textGroup;
                        return;
                    }
                }
                break;
            }
            if (textScrolling) {
                scrollLine += 3;
                if (MainCanvas.font.wrapLines(currentText.toCharArray(),
                        232 - MainCanvas.tileSheet.frameWidth(0)).length <= scrollLine + 3) {
                    textScrolling = false;
                    return;
                }
                break;
            }
            // A selected target is acted on directly; without one, the player's own pending
            // conditions (the -1 entry) are resolved when any flag is set.
            if (targetIndex > -1) {
                resolveEvents();
                return;
            }
            {
                boolean event = false;
                for (int i = 0; i < pendingActions.length && !event; i++) {
                    if (pendingActions[i]) {
                        event = true;
                    }
                }
                if (event) {
                    resolveEvents();
                }
            }
            return;
        case 1:
            // The keypad is disabled around the screen switch and enabled again after.
            MainCanvas.keypad.enabled = false;
            Mid.screen.setScreenState((byte) 4);
            MainCanvas.keypad.enabled = true;
            return;
        case 2:
        case 53:
            moveLeft = false;
            moveRight = false;
            moveUp = false;
            moveDown = false;
            if (MainCanvas.showFpsOverlay && textMode) {
                mode = 1;
                if (textScrolling) {
                    scrollLine += 3;
                    if (MainCanvas.font.wrapLines(currentText.toCharArray(),
                            232 - MainCanvas.tileSheet.frameWidth(0)).length > 3) {
                        textScrolling = true;
                        return;
                    }
                    break;
                }
                selectedIndex = textGroup;
                textLineIndex = textIndex;
                currentText = dialogLines[textIndex];
                textIndex++;
                if (dialogLines.length <= textIndex) {
                    textIndex = 0;
                    textGroup++;
                    if (textGroup > 15) {
                        textGroup = -1;
                    }
                    if (textGroup == 0) {
                        textGroup++;
                    }
                    if (loadedGroup != textGroup) {
                        String textFile = "";
                        if (textGroup < 10 && textGroup > 0) {
                            textFile = "0" + textGroup + ".dat";
                        } else if (textGroup == -1) {
                            textFile = "girl.dat";
                        } else {
                            textFile = textGroup + ".dat";
                        }
                        dialogLines = MainCanvas.loadStringTable(textFile);
                        loadedGroup = textGroup;
                        return;
                    }
                }
                break;
            }
            if (textScrolling) {
                scrollLine += 3;
                if (MainCanvas.font.wrapLines(currentText.toCharArray(),
                        232 - MainCanvas.tileSheet.frameWidth(0)).length <= scrollLine + 3) {
                    textScrolling = false;
                    return;
                }
                break;
            }
            if (targetIndex > -1) {
                resolveEvents();
                return;
            }
            {
                boolean event = false;
                for (int i = 0; i < pendingActions.length && !event; i++) {
                    if (pendingActions[i]) {
                        event = true;
                    }
                }
                if (event) {
                    resolveEvents();
                }
            }
            return;
        case 3:
        case 52:
            // With MainCanvas.showDebugOverlay set, these digits jump the -1 entry straight to
            // ending states 301 to 304.
            if (MainCanvas.showDebugOverlay) {
                applyEntryState(-1, 304);
                return;
            }
            moveLeft = true;
            return;
        case 4:
        case 54:
            moveRight = true;
            return;
        case 5:
        case 50:
            if (MainCanvas.showDebugOverlay) {
                applyEntryState(-1, 302);
                return;
            }
            moveUp = true;
            return;
        case 6:
        case 56:
            moveDown = true;
            return;
        case 48:
            if (MainCanvas.showFpsOverlay) {
                textMode = !textMode;
                if (textMode) {
                    if (loadedGroup != textGroup) {
                        String textFile = "";
                        if (textGroup < 10 && textGroup > 0) {
                            textFile = "0" + textGroup + ".dat";
                        } else if (textGroup == -1) {
                            textFile = "girl.dat";
                        } else {
                            textFile = textGroup + ".dat";
                        }
                        dialogLines = MainCanvas.loadStringTable(textFile);
                        loadedGroup = textGroup;
                        return;
                    }
                    break;
                }
                textScrolling = false;
                mode = 0;
                return;
            }
            break;
        case 49:
            if (MainCanvas.showDebugOverlay) {
                applyEntryState(-1, 301);
                return;
            }
            moveLeft = true;
            moveUp = true;
            return;
        case 51:
            if (MainCanvas.showDebugOverlay) {
                applyEntryState(-1, 303);
                return;
            }
            moveRight = true;
            moveUp = true;
            return;
        case 55:
            moveLeft = true;
            moveDown = true;
            return;
        case 57:
            moveRight = true;
            moveDown = true;
            return;
        default:
            // With MainCanvas.showFpsOverlay set, any other key restores the snapshot taken by
            // startMap with newGame and restarts that room at the saved position.
            if (MainCanvas.showFpsOverlay) {
                syncChoices(true, false);
                syncChoices(true, true);
                syncEntries(true);
                startMap(savedMap, savedX, savedY, false);
            }
            break;
        }
    }

    /**
     * Handles confirm: in text-browsing mode it steps through lines and groups; otherwise it
     * scrolls long text, marks a confirmed dialog condition done, and then asks handleAction for
     * the next line or action.
     */
    public final void onKeyAction(int key) {
        switch (key) {
        case 0:
        case 2:
        case 53:
            if (MainCanvas.showFpsOverlay && textMode) {
                mode = 1;
                if (textScrolling) {
                    scrollLine += 3;
                    if (MainCanvas.font.wrapLines(currentText.toCharArray(),
                            232 - MainCanvas.tileSheet.frameWidth(0)).length <= scrollLine + 3) {
                        textScrolling = false;
                        return;
                    }
                    break;
                }
                // A new line always starts from its first wrapped line.
                scrollLine = 0;
                selectedIndex = textGroup;
                textLineIndex = textIndex;
                currentText = dialogLines[textIndex];
                textIndex++;
                if (dialogLines.length <= textIndex) {
                    textIndex = 0;
                    int tmpG = textGroup;
                    // advance to the next text group whose file exists
                    search: while (true) {
                        // Groups above 15 wrap to -1 (girl.dat) and 0 is skipped, so after 15 the
                        // order is -1, 1, 2 and so on; a group whose table loads as null is
                        // skipped and the search moves to the next one.
                        textGroup = tmpG + 1;
                        while (true) {
                            if (dialogLines != null && loadedGroup == textGroup) {
                                break search;
                            }
                            if (textGroup > 15) {
                                textGroup = -1;
                            }
                            if (textGroup == 0) {
                                textGroup++;
                            }
                            String textFile = "";
                            if (textGroup < 10 && textGroup > 0) {
                                textFile = "0" + textGroup + ".dat";
                            } else if (textGroup == -1) {
                                textFile = "girl.dat";
                            } else {
                                textFile = textGroup + ".dat";
                            }
                            dialogLines = MainCanvas.loadStringTable(textFile);
                            if (dialogLines == null) {
                                tmpG = textGroup;
                                break;
                            }
                            loadedGroup = textGroup;
                        }
                    }
                }
                if (MainCanvas.font.wrapLines(currentText.toCharArray(),
                        232 - MainCanvas.tileSheet.frameWidth(0)).length > 3) {
                    textScrolling = true;
                    return;
                }
                textScrolling = false;
                scrollLine = 0;
                return;
            }
            if (textScrolling) {
                scrollLine += 3;
                if (MainCanvas.font.wrapLines(currentText.toCharArray(),
                        232 - MainCanvas.tileSheet.frameWidth(0)).length <= scrollLine + 3) {
                    textScrolling = false;
                    return;
                }
                break;
            }
            // Marks the condition behind the line just read as done, and resolves it before
            // handleAction looks for the next undone dialog condition in the same choice.
            if (conditionPending) {
                Condition condition = (Condition) ((Choice) ((PuzzleEntry)
                        puzzleEntries.elementAt(pendingEntry))
                        .choices
                        .elementAt(pendingChoice))
                        .conditions
                        .elementAt(pendingCondition);
                condition.done = true;
                resolveConditions();
                conditionPending = false;
                if (endDialog) {
                    mode = 0;
                }
            }
            handleAction(targetIndex - npcBase - objectBase);
            return;
        case 5:
        case 50:
            return;
        case 6:
        case 56:
            return;
        case 48:
            if (MainCanvas.showFpsOverlay) {
                textMode = !textMode;
                if (loadedGroup != textGroup) {
                    String textFile = "";
                    if (textGroup < 10 && textGroup > 0) {
                        textFile = "0" + textGroup + ".dat";
                    } else if (textGroup == -1) {
                        textFile = "girl.dat";
                    } else {
                        textFile = textGroup + ".dat";
                    }
                    dialogLines = MainCanvas.loadStringTable(textFile);
                    loadedGroup = textGroup;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Clears the same direction flags that onKeyPressed set for each key, so a released diagonal
     * stops both of its axes.
     */
    public final void onKeyReleased(int key) {
        switch (key) {
        case 3:
        case 52:
            moveLeft = false;
            break;
        case 4:
        case 54:
            moveRight = false;
            break;
        case 5:
        case 50:
            moveUp = false;
            break;
        case 6:
        case 56:
            moveDown = false;
            break;
        case 49:
            moveLeft = false;
            moveUp = false;
            break;
        case 51:
            moveRight = false;
            moveUp = false;
            break;
        case 55:
            moveLeft = false;
            moveDown = false;
            break;
        case 57:
            moveRight = false;
            moveDown = false;
            break;
        default:
            break;
        }
    }

    /**
     * Buffer x of an object (object true) or NPC anchor, plus the frame's x offset; i is the
     * zero-based row.
     */
    private int screenX(int i, boolean object) {
        int u = 0, v = 0, px = 0;
        if (object) {
            px = (((objectTable[i][2] - objectTable[i][3]) << 4) >> 1);
            px += originX;
            u = objectTable[i][1];
            v = objectTable[i][0];
        } else {
            px = (((npcTable[i][2] - npcTable[i][3]) << 4) >> 1);
            px += originX;
            u = npcTable[i][1];
            v = npcTable[i][0];
        }
        return px + frameData[u][v][1];
    }

    /**
     * Buffer y of the anchor, including topPadding, the frame's y offset and the same -4 lift used
     * when drawing.
     */
    private int screenY(int i, boolean object) {
        int u = 0, v = 0, py = 0;
        if (object) {
            py = ((objectTable[i][2] + objectTable[i][3]) << 3) >> 1;
            u = objectTable[i][1];
            v = objectTable[i][0];
        } else {
            py = ((npcTable[i][2] + npcTable[i][3]) << 3) >> 1;
            u = npcTable[i][1];
            v = npcTable[i][0];
        }
        return py + this.topPadding + frameData[u][v][2] - 4;
    }

    /**
     * Only walking mode moves; each tick moves the cursor, re-sorts draw order, and with no target
     * checks the -1 entry's pending conditions, so dialog with that entry can start without a key
     * press.
     */
    public final void update() {
        switch (mode) {
        case 0:
            moveCursor(cursorX, cursorY, moveUp, moveDown, moveLeft,
                       moveRight);
            updateDrawOrder();
            boolean event = false;
            if (targetIndex == -1) {
                updatePending();
                for (int i = 0; i < pendingActions.length && !event; i++) {
                    if (pendingActions[i]) {
                        event = true;
                    }
                }
                if (event) {
                    resolveEvents();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Projects cell (x, y) to pixels: cursorX = (x - y) * 8 + originX and cursorY = (x + y) * 4 +
     * topPadding. (-1, -1) means the default cell (6, 21). If that cell is blocked, one up-left
     * step is tried.
     */
    private void centerOn(int x, int y) {
        if (x == -1 && y == -1) {
            x = 6;
            y = 21;
        }
        cursorX = (((x - y) << 4) >> 1);
        cursorY = ((x + y) << 2);
        cursorX += originX;
        cursorY += topPadding;
        int ox = cursorX - originX;
        int oy = cursorY;
        tileX = toIsoX(ox, oy);
        tileY = toIsoY(ox, oy);
        if (isBlocked(tileX, tileY)) {
            moveCursor(cursorX, cursorY, true, false, true, false);
        }
        clampCamera();
    }

    private void updateDrawOrder() {
        sortCharacters();
    }

    /**
     * Inverse of the projection: with ox = (x - y) * 8 and oy - topPadding = (x + y) * 4, (64(x -
     * y) + 64(x + y)) / 128 gives x; division truncates toward zero.
     */
    private int toIsoX(int ox, int oy) {
        return (8 * ox + 16 * oy - topPadding * 16) / 128;
    }

    /**
     * Same inverse for y: -(64(x - y) - 64(x + y)) / 128 gives y, so cell (6, 21) round-trips
     * exactly.
     */
    private int toIsoY(int ox, int oy) {
        return -(8 * ox - 16 * oy + topPadding * 16) / 128;
    }

    /**
     * Commits a move, then selects the nearest target from the new cell and recentres the camera.
     */
    private void setCursor(int x, int y, int otx, int oty, int t) {
        cursorX = x;
        cursorY = y;
        tileX = otx;
        tileY = oty;
        facing = t;
        selectAt(tileX, tileY);
        clampCamera();
    }

    /**
     * Moves 8 pixels per axis in screen space (minusX/plusX change y, minusY/plusY change x) and
     * picks facing: left 5, right 4, up 1 or 0 and down 3 or 2, with the odd choice kept when the
     * previous facing was odd. When blocked, it tries a sliding step of 1 pixel in y and 2 in x
     * toward a free diagonal cell; if that is blocked too, nothing changes, facing included.
     */
    private void moveCursor(int x, int y, boolean minusX, boolean plusX,
                            boolean minusY, boolean plusY) {
        int xx = x;
        int yy = y;
        int t = 0;
        int z = facing;
        if (minusY && minusX) {
            z = 5;
            yy -= 8;
            xx -= 8;
        } else if (minusY && plusX) {
            z = 5;
            yy += 8;
            xx -= 8;
        } else if (plusY && minusX) {
            z = 4;
            yy -= 8;
            xx += 8;
        } else if (plusY && plusX) {
            z = 4;
            yy += 8;
            xx += 8;
        } else if (minusY) {
            z = 5;
            xx -= 8;
        } else if (plusY) {
            z = 4;
            xx += 8;
        } else if (minusX) {
            if (z == 5 || z == 3 || z == 1) {
                t = 1;
            }
            z = t;
            yy -= 8;
        } else if (plusX) {
            if (z == 5 || z == 3 || z == 1) {
                t = 3;
            } else {
                t = 2;
            }
            z = t;
            yy += 8;
        }
        int ox = xx - originX;
        int oy = yy;
        int tox = toIsoX(ox, oy);
        int toy = toIsoY(ox, oy);
        if (isBlocked(tox, toy)) {
            xx = x;
            yy = y;
            if (minusY) {
                if (!isSolid(tox - 1, toy - 1)) {
                    yy--;
                    xx -= 2;
                } else if (!isSolid(tox + 1, toy + 1)) {
                    yy++;
                    xx -= 2;
                }
            } else if (plusY) {
                if (!isSolid(tox - 1, toy - 1)) {
                    yy--;
                    xx += 2;
                } else if (!isSolid(tox + 1, toy + 1)) {
                    yy++;
                    xx += 2;
                }
            } else if (minusX) {
                if (!isSolid(tox - 1, toy + 1)) {
                    yy--;
                    xx -= 2;
                } else if (!isSolid(tox + 1, toy - 1)) {
                    yy--;
                    xx += 2;
                }
            } else if (plusX) {
                if (!isSolid(tox - 1, toy + 1)) {
                    yy++;
                    xx -= 2;
                } else if (!isSolid(tox + 1, toy - 1)) {
                    yy++;
                    xx += 2;
                }
            }
            ox = xx - originX;
            oy = yy;
            tox = toIsoX(ox, oy);
            toy = toIsoY(ox, oy);
            if (isBlocked(tox, toy)) {
                return;
            }
        }
        setCursor(xx, yy, tox, toy, z);
    }

    /**
     * Characters within 2 cells win and get shifted into the character id range; otherwise the
     * occupancy scan gives an object or NPC, and its anchor pixel is stored for the marker. A
     * non-trigger target is dropped when it has no pending action.
     */
    private void selectAt(int x, int y) {
        boolean event = false;
        targetIndex = findCharacterNear(x, y);
        if (targetIndex <= -1) {
            targetIndex = findObjectNear(x, y);
            if (targetIndex > -1) {
                if (targetIndex >= objectBase) {
                    targetX = screenX(targetIndex - objectBase, false);
                    targetY = screenY(targetIndex - objectBase, false);
                } else {
                    targetX = screenX(targetIndex - 1, true);
                    targetY = screenY(targetIndex - 1, true);
                }
            }
        } else if (targetIndex > -1) {
            targetIndex += npcBase + objectBase;
        }
        if (!hasTrigger((targetIndex))) {
            if (targetIndex != -1) {
                updatePending();
                for (int i = 0; i < pendingActions.length && !event; i++) {
                    if (pendingActions[i]) {
                        event = true;
                    }
                }
                if (!event) {
                    targetIndex = -1;
                }
            }
        }
    }

    /**
     * Tests the 2x2 block of cells from (tx - 1, ty - 1) to (tx, ty): any solid or anchor mark
     * (kind above 1) in either slot blocks, and cells off the grid or in row or column 0 block
     * too.
     */
    private boolean isBlocked(int tx, int ty) {
        if (this.blocked) {
            return false;
        }
        int x = 0;
        int y = 0;
        if (tx < 1 || ty < 1) {
            return true;
        }
        if (tx >= (mapCols * 2) || ty >= (mapRows * 2)) {
            return true;
        }
        for (int xx = -1; xx < 1; xx++) {
            for (int yy = -1; yy < 1; yy++) {
                if (tx + xx < 1 || ty + yy < 1) {
                    continue;
                }
                if (tx + xx >= (mapCols * 2) || ty + yy >= (mapRows * 2)) {
                    continue;
                }
                x = tx + xx;
                y = ty + yy;
                short tileId = tileGrid[(y) * (mapCols * 2) + (x)];
                short first = (short) ((tileId & 255));
                short last = (short) (((tileId & 65280) >> 8));
                if ((first >> 6) > 1 || (last >> 6) > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Single-cell version of the kind test in isBlocked, used by moveCursor to find a free
     * diagonal to slide toward.
     */
    private boolean isSolid(int tx, int ty) {
        int x = 0;
        int y = 0;
        if (tx < 1 || ty < 1) {
            return true;
        }
        if (tx >= (mapCols * 2) || ty >= (mapRows * 2)) {
            return true;
        }
        x = tx;
        y = ty;
        short tileId = tileGrid[y * (mapCols * 2) + x];
        short first = (short) ((tileId & 255));
        short last = (short) (((tileId & 65280) >> 8));
        if ((first >> 6) > 1 || (last >> 6) > 1) {
            return true;
        }
        return false;
    }

    /**
     * Scans a 5x5 window row by row and returns the first non-zero id, so scan order decides
     * between candidates, not distance.
     */
    private int findObjectNear(int tx, int ty) {
        byte id;
        for (int yy = -2; yy < 3; yy++) {
            for (int xx = -2; xx < 3; xx++) {
                if (tx + xx < 0 || ty + yy < 0 || tx + xx >= (mapCols * 2) ||
                    ty + yy >= (mapRows * 2)) {
                    continue;
                }
                id = occupancy[(ty + yy) * (mapCols * 2) + (tx + xx)];
                if (id > 0) {
                    return id;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first character, in table order, within 2 cells on both axes.
     */
    private int findCharacterNear(int tx, int ty) {
        for (int i = 0; i < characterTable.length; i++) {
            if (Math.abs(tx - characterTable[i][0]) <= 2) {
                if (Math.abs(ty - characterTable[i][1]) <= 2) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Centres the 240x320 view on the cursor, then clamps it to the buffer; a buffer narrower than
     * the screen ends with a negative value (a 224-wide buffer gives cameraX -16), which draws the
     * image 16 pixels in from the left.
     */
    private void clampCamera() {
        cameraX = cursorX - (240 >> 1);
        cameraY = cursorY - (320 >> 1);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if ((cameraX + 240) >= bufferWidth) {
            cameraX = bufferWidth - 240;
        }
        if ((cameraY + 320) >= mapBuffer.getHeight()) {
            cameraY = mapBuffer.getHeight() - 320;
        }
    }

    /**
     * Clears to black first, so a stopped map shows a blank screen; mode 1 draws the dialog HUD
     * over the world and the other listed modes draw the world plus tile frame 4, inset 3 pixels
     * from the bottom-right corner.
     */
    public final void paint(Graphics g) {
        try {
            g.setColor(0xff000000);
            g.fillRect(0, 0, 240, 320);
            if (!running) {
                return;
            }
            switch (mode) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                drawWorld(g);
                MainCanvas.tileSheet.drawFrame(g, 4,
                                    237 - MainCanvas.tileSheet.frameWidth(4),
                                    317 - MainCanvas.tileSheet.frameHeight(4),
                                    (byte) 0);
                break;
            case 1:
                drawHud(g);
                return;
            default:
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the world, then a bordered box over the bottom 60 pixels with a name tab above it.
     * selectedIndex -1 uses strings[44] and HUD frame 3; other values use strings[41 + index - 1]
     * and frame index - 1. The current text is drawn from wrapped line scrollLine.
     */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawWorld(g);
        MainCanvas.tileSheet.drawAnimation(g, 7, MainCanvas.gameTicks,
                               240 - MainCanvas.tileSheet.frameWidth(11) - 3,
                               260 - MainCanvas.tileSheet.frameHeight(11), (byte) 0, true);
        MainCanvas.paintHorizontalHatch(g, 0, 260, 60, 0);
        g.setClip(0, 0, 240, 320);
        int padY = MainCanvas.tileSheet.frameWidth(0);
        g.setColor(0xffef217b);
        g.fillRect(padY, 260, 240 - padY, 60);
        g.setColor(0xffffffff);
        g.fillRect(padY + 2, 262, 236 - padY, 56);
        int w, x, iconY;
        int h = MainCanvas.font.lineHeight + 8;
        int y = 260 - h;
        if (selectedIndex == -1) {
            w = MainCanvas.font.textWidth(MainCanvas.strings[44].toCharArray()) + 8;
            x = hudSprite.frameOffsetX(3);
            iconY = 260 - hudSprite.frameOffsetY(3);
            g.setColor(0xffef217b);
            g.fillRect(x, y, w, h);
            g.setColor(0xffffffff);
            g.fillRect(x + 2, y + 2, w - 4, h - 4);
            MainCanvas.font.drawText(g, MainCanvas.strings[44], x, y, w, h, 3);
            hudSprite.drawFrame(g, 3, 0, iconY, (byte) 0);
        } else {
            w = MainCanvas.font.textWidth(
                    MainCanvas.strings[41 + (selectedIndex - 1)].toCharArray()) + 8;
            x = hudSprite.frameOffsetX(selectedIndex - 1);
            iconY = 260 - hudSprite.frameOffsetY(selectedIndex - 1);
            g.setColor(0xffef217b);
            g.fillRect(x, y, w, h);
            g.setColor(0xffffffff);
            g.fillRect(x + 2, y + 2, w - 4, h - 4);
            MainCanvas.font.drawText(g, MainCanvas.strings[41 + (selectedIndex - 1)], x, y, w, h, 3);
            hudSprite.drawFrame(g, selectedIndex - 1, 0, iconY, (byte) 0);
        }
        MainCanvas.font.drawWrapped(g, currentText.toCharArray(),
                          MainCanvas.font.wrapLines(currentText.toCharArray(),
                                            232 - padY),
                          padY + 4, 264, 232 - padY,
                          20, scrollLine, 3);
    }

    /**
     * Layering order: baked buffer, live object animations, live NPC animations, characters and
     * player in sorted order, then the target marker and label.
     */
    private void drawWorld(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(mapBuffer, -cameraX, -cameraY, 20);
        drawEffects(g);
        drawActorAnimations(g);
        drawPlayer(g, true);
        if (targetIndex > -1) {
            drawLabel(g);
        }
    }

    /**
     * A character target gets strings[41 + group - 1] and a marker 44 pixels above its cell. An
     * object or NPC target gets its frame's marker offsets from columns 3 and 4, and a trigger
     * object is labelled with the triggerGroups row of its target map (map 14 is in row 1, giving
     * strings[72]).
     */
    private void drawLabel(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int px = 0, py = 0;
        String str = "";
        if (targetIndex >= (npcBase + objectBase)) {
            for (int i = 0; i < characterTable.length; i++) {
                if (i == (targetIndex - npcBase - objectBase)) {
                    px = (((characterTable[i][0] - characterTable[i][1]) << 4) >>
                          1);
                    py = ((characterTable[i][0] + characterTable[i][1]) << 3) >> 1;
                    px += originX;
                    px -= 7;
                    py += topPadding;
                    py -= 4;
                    py -= 44;
                    str = MainCanvas.strings[41 + characterTable[i][2] - 1];
                    break;
                }
            }
        } else {
            int xx = 0, yy = 0, state = 0, type = 0;
            if (targetIndex >= objectBase) {
                yy = npcTable[targetIndex - objectBase][1];
                xx = npcTable[targetIndex - objectBase][0];
                state = npcTable[targetIndex - objectBase][4];
                state = ((state == 1) ? 1 : 0);
            } else {
                yy = objectTable[targetIndex - 1][1];
                xx = objectTable[targetIndex - 1][0];
                state = objectTable[targetIndex - 1][4];
                state = ((state == 1) ? 1 : 0);
            }
            type = ((yy == 0) ? 0 : 1);
            int left = 0, top = 0;
            if (state == 0) {
                left = this.targetX + frameData[type][xx][3];
            } else {
                int sWT = sprites[type].frameWidth(frameData[type][xx][0]);
                sWT += (2 * frameData[type][xx][1]);
                left = ((targetX - (2 * frameData[type][xx][3])) +
                        frameData[type][xx][3] - sWT);
            }
            top = this.targetY + frameData[type][xx][4];
            px = left;
            py = top;
            if (hasTrigger(targetIndex)) {
                for (int z = 0; z < triggerData.length; z += 4) {
                    if (triggerData[z] == (targetIndex - 1)) {
                        byte tI = triggerData[z + 3];
                        for (int x = 0; x < triggerGroups.length; x++) {
                            for (int y = 0; y < triggerGroups[x].length; y++) {
                                if (tI == triggerGroups[x][y]) {
                                    str = MainCanvas.strings[71 + x];
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Any label is drawn as a white box with a coloured border, centred at x 120 near the
        // bottom; an empty label draws only the marker.
        if (!str.equals("")) {
            g.setColor(0xffffffff);
            g.fillRect(
                    120 - ((MainCanvas.font.textWidth(str.toCharArray()) + 8) >> 1),
            310 - MainCanvas.font.lineHeight,
            (MainCanvas.font.textWidth(str.toCharArray()) + 8),
            (MainCanvas.font.lineHeight + 10));
            g.setColor(0xffef217b);
            g.drawRect(
                    120 - ((MainCanvas.font.textWidth(str.toCharArray()) + 8) >> 1) - 1,
            310 - MainCanvas.font.lineHeight - 1,
            ((MainCanvas.font.textWidth(str.toCharArray()) + 8) + 1),
            ((MainCanvas.font.lineHeight + 10) + 1));
            MainCanvas.font.drawText(g, str, 120,
                        320 - MainCanvas.font.lineHeight - 5, 17);
        }
        px -= this.cameraX;
        py -= this.cameraY;
        px -= this.bufferOffsetX;
        py -= this.bufferOffsetY;
        MainCanvas.tileSheet.drawAnimation(g, 5, System.currentTimeMillis(), px,
                               py - MainCanvas.tileSheet.frameOffsetY(13), (byte) 0, true);
    }

    /**
     * Walks the sorted slots, so actors further back are drawn first; empty slots (-2) are
     * skipped.
     */
    private void drawPlayer(Graphics g, boolean drawPlayer) {
        for (int ctr = 0; ctr < actorSlots.length; ctr++) {
            if (actorSlots[ctr] == -1 && drawPlayer) {
                drawPlayerAt(g);
            } else if (actorSlots[ctr] >= 0) {
                drawCharacter(g, actorSlots[ctr]);
            }
        }
    }

    /**
     * Draws character i's first animation relative to the camera at (x - y) * 8 + originX and (x +
     * y) * 4 + topPadding + 4, skipping it when it starts past the right or bottom edge of the
     * screen.
     */
    private void drawCharacter(Graphics g, int i) {
        if (characterTable == null) {
            return;
        }
        if (characterTable.length <= i) {
            return;
        }
        int px = (((characterTable[i][0] - characterTable[i][1]) << 4) >> 1);
        int py = ((characterTable[i][0] + characterTable[i][1]) << 2);
        px += originX;
        py += topPadding + 4;
        if ((px - this.cameraX) - this.bufferOffsetX < 240 &&
            (py - this.cameraY) - this.bufferOffsetY < 320) {
            characterSprites[i].drawAnimation(g, 0, System.currentTimeMillis(),
                                  (px - this.cameraX) - this.bufferOffsetX,
                                  (py - this.cameraY) - this.bufferOffsetY, (byte) 0,
                                  true);
        }
    }

    /**
     * After the player is drawn, the clip is narrowed to a 23x52 box above the player's feet so
     * that NPC parts redrawn on top only cover the player's own area.
     */
    private void drawPlayerAt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        switch (stage) {
        case 0:
            drawPlayerFrame(g, cursorX - cameraX - bufferOffsetX,
                            (cursorY - cameraY - bufferOffsetY), facing,
                            (this.moveDown || this.moveUp ||
                             this.moveLeft || this.moveRight));
            break;
        default:
            break;
        }
        g.setClip(cursorX - cameraX - bufferOffsetX - 11,
                  (cursorY - cameraY - bufferOffsetY - 52) + 1, 23, 52);
        drawActorsOverPlayer(g, tileX, tileY);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Facing picks the walking or idle animation: 1 uses 2 or 6, 0 uses 3 or 7, 3 and 5 use 0 or
     * 4, and 2 and 4 use 1 or 5.
     */
    private void drawPlayerFrame(Graphics g, int x, int y, int t,
                                 boolean walking) {
        if (t == 1) {
            if (walking) {
                playerSprite.drawAnimation(g, 2, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            } else {
                playerSprite.drawAnimation(g, 6, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            }
        } else if (t == 0) {
            if (walking) {
                playerSprite.drawAnimation(g, 3, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            } else {
                playerSprite.drawAnimation(g, 7, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            }
        } else if (t == 3) {
            if (walking) {
                playerSprite.drawAnimation(g, 0, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            } else {
                playerSprite.drawAnimation(g, 4, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            }
        } else if (t == 2) {
            if (walking) {
                playerSprite.drawAnimation(g, 1, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            } else {
                playerSprite.drawAnimation(g, 5, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            }
        } else if (t == 5) {
            if (walking) {
                playerSprite.drawAnimation(g, 0, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            } else {
                playerSprite.drawAnimation(g, 4, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            }
        } else if (t == 4) {
            if (walking) {
                playerSprite.drawAnimation(g, 1, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            } else {
                playerSprite.drawAnimation(g, 5, System.currentTimeMillis(), x, y,
                               (byte) 0, true);
            }
        }
    }

    // redraws actors overlapping the player so they stay in front of her
    private void drawActorsOverPlayer(Graphics g, int x, int y) {
        // Checks the player's cell and the cells to its right, below and diagonally below-right;
        // each passable NPC mark is redrawn once per frame, and after each redraw the characters
        // lower on screen than the player are drawn again so they stay in front.
        int tX = 0, tY = 0;
        for (int typeC = 0; typeC < 2; typeC++) {
            for (int typeR = 0; typeR < 2; typeR++) {
                if (x + typeR <= 1 || y + typeC <= 1) {
                    continue;
                }
                if (x + typeR >= (mapCols * 2) || y + typeC >= (mapRows * 2)) {
                    continue;
                }
                short tileId = tileGrid[(y + typeC) * (mapCols * 2) +
                        (x + typeR)];
                short first = (short) ((tileId & 255));
                short last = (short) (((tileId & 65280) >> 8));
                if ((first >> 6) == 1) {
                    tX = (first & 63);
                    if (!hasSeen((short) tX)) {
                        drawActor(g, (short) tX);
                        recordSeen((short) tX);
                        drawCharactersInFront(g);
                    }
                }
                if ((last >> 6) == 1) {
                    tY = (last & 63);
                    if (!hasSeen((short) tY)) {
                        drawActor(g, (short) tY);
                        recordSeen((short) tY);
                        drawCharactersInFront(g);
                    }
                }
            }
        }
        seenCount = 0;
    }

    /**
     * Only characters with a y cell greater than the player's are redrawn, using the same
     * projection as drawCharacter.
     */
    private void drawCharactersInFront(Graphics g) {
        for (int ctr = 0; ctr < actorSlots.length; ctr++) {
            if (actorSlots[ctr] >= 0) {
                if (characterTable[actorSlots[ctr]][1] > tileY) {
                    byte i = actorSlots[ctr];
                    int px = (((characterTable[i][0] - characterTable[i][1]) <<
                               4) >> 1);
                    int py = ((characterTable[i][0] + characterTable[i][1]) <<
                              2);
                    px += originX;
                    py += topPadding + 4;
                    characterSprites[i].drawAnimation(g, 0, System.currentTimeMillis(),
                                          (px - this.cameraX) -
                                          this.bufferOffsetX,
                                          (py - this.cameraY) -
                                          this.bufferOffsetY, (byte) 0, true);
                }
            }
        }
    }

    /**
     * Ids past the sixth are not recorded, so the NPC behind them can be drawn more than once that
     * frame.
     */
    private void recordSeen(short i) {
        if (seenCount < seenList.length) {
            seenList[seenCount] = i;
            seenCount++;
        }
    }

    private boolean hasSeen(short i) {
        for (int ctr = 0; ctr < seenCount; ctr++) {
            if (seenList[ctr] == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tiles side-wall images leftward and back-wall images rightward from originX, each step
     * moving one wall width across and half a width down, with black filled above each tile. Two
     * borders 2 pixels wide are then traced along the floor's lower edges, climbing 1 pixel per 2
     * across. th scales 26/54 of the wall width, so a 54-pixel-wide wall gives 26.
     */
    private void drawWalls(Graphics g) {
        int xx = 0, diff = 0, px = 0, py = 0;
        int th = 26 * backWallImage.getWidth() / 54;

        int vW = backWallImage.getWidth();
        int sW = backWallImage.getWidth() >> 1;
        int vH = backWallImage.getHeight();
        int mX = this.originX;
        int mY = 0;
        int mixX = backWallImage.getWidth();
        while ((mX - xx - vW) > -vW) {
            px = mX - xx;
            py = mY;
            g.setColor(0);
            g.fillRect(px - this.bufferOffsetX - vW,
                       0 - this.bufferOffsetY,
                       mixX, py - vH + 8 + th +
                       this.topPadding);
            g.drawImage(sideWallImage, px - vW, py - vH + th + this.topPadding, 20);
            mY += sW;
            xx += vW;
        }
        mY = 0;
        while ((mX + diff) < (this.visibleCols << 5)) {
            px = mX + diff;
            py = mY;
            g.setColor(0);
            g.fillRect(px - this.bufferOffsetX, 0, mixX, py -
                       this.bufferOffsetY - vH + th + 7 + topPadding);
            g.drawImage(backWallImage, px, py - vH + th + this.topPadding, 20);
            mY += sW;
            diff += vW;
        }
        int tX = 0;
        mX = (mapCols << 5) >> 1;
        mY = (this.visibleRows - 1) << 4;
        while ((mX - tX) - 2 >= 0) {
            int pY = mY - this.bufferOffsetY + this.topPadding;
            g.setColor(0);
            g.fillRect((mX - tX) - 2 - this.bufferOffsetX, pY,
                       2, mapBuffer.getHeight() - (mY + this.topPadding) +
                       this.bufferOffsetY);
            g.setColor(0x523000);
            g.fillRect(((mX - tX) - this.bufferOffsetX) - 2, pY,
                       2, 9);
            g.setColor(0xdfc787);
            g.fillRect(((mX - tX) - this.bufferOffsetX) - 2, pY,
                       2, 5);
            g.setColor(0x8e6f24);
            g.fillRect(((mX - tX) - this.bufferOffsetX) - 2, pY,
                       2, 1);
            mY--;
            tX += 2;
        }
        tX = 0;
        mY = (this.visibleRows - 1) << 4;
        while ((mX + tX) < (this.visibleCols << 5)) {
            int pY = mY - this.bufferOffsetY + this.topPadding;
            g.setColor(0);
            g.fillRect((mX + tX) - this.bufferOffsetX, pY,
                       2, mapBuffer.getHeight() - (mY + this.topPadding) +
                       this.bufferOffsetY);
            g.setColor(0x9c5510);
            g.fillRect((mX - this.bufferOffsetX) + tX, pY,
                       2, 9);
            g.setColor(0xdfc787);
            g.fillRect((mX - this.bufferOffsetX) + tX, pY,
                       2, 5);
            g.setColor(0x8e6f24);
            g.fillRect((mX - this.bufferOffsetX) + tX, pY,
                       2, 1);
            mY--;
            tX += 2;
        }
    }

    /**
     * Fills visibleRows by visibleCols copies of the floor image on a 32x16 grid starting
     * topPadding down.
     */
    private void drawFloorTiles(Graphics g) {
        int yy = 0;
        for (int y = 0; y < this.visibleRows; y++) {
            int xx = 0;
            if (y >= 0 && y < this.visibleRows) {
                for (int x = 0; x < this.visibleCols; x++) {
                    if (x >= 0 && x < this.visibleCols) {
                        g.drawImage(floorImage, (xx << 5),
                                    (yy << 4) + this.topPadding, 20);
                    }
                    xx++;
                }
            }
            yy++;
        }
    }

    /**
     * Bubble-sorts the slots by x + y depth so that smaller sums draw first; the player uses its
     * tile and empty slots count as 0. A pass with no swap ends the sort early, and rooms without
     * characters are not sorted.
     */
    private void sortCharacters() {
        byte tmp = 0x00;
        if (characterTable.length < 1) {
            return;
        }
        int vA = 0, vB = 0, vC = 0, vD = 0;
        for (int outer = actorSlots.length - 1; outer >= 0; outer--) {
            boolean swapped = false;
            for (int inner = 0; inner < outer; inner++) {
                vA = vB = vC = vD = 0;
                if (actorSlots[inner] == -1) {
                    vA = tileY;
                    vC = tileX;
                } else if (actorSlots[inner] >= 0) {
                    vA = characterTable[actorSlots[inner]][1];
                    vC = characterTable[actorSlots[inner]][0];
                }
                if (actorSlots[inner + 1] == -1) {
                    vB = tileY;
                    vD = tileX;
                } else if (actorSlots[inner + 1] >= 0) {
                    vB = characterTable[actorSlots[inner + 1]][1];
                    vD = characterTable[actorSlots[inner + 1]][0];
                }
                if ((vA + vC) > (vB + vD)) {
                    tmp = actorSlots[inner];
                    actorSlots[inner] = actorSlots[inner + 1];
                    actorSlots[inner + 1] = tmp;
                    swapped = true;
                }
            }
            if (!swapped) {
                return;
            }
        }
    }

    /**
     * Runs the room change in a fixed order: release old data, load, paint the buffer, place the
     * cursor, put the player in slot 4, then resolve conditions so that type-2 links and choices
     * without conditions apply on entry. With MainCanvas.showFpsOverlay and newGame, the current
     * state is also snapshotted for the restart key.
     */
    public final void startMap(int map, int x, int y, boolean newGame) {
        running = false;
        loading = true;
        System.gc();
        releaseMapData();
        loadMap(map);
        rebuildBuffer();
        centerOn(x, y);
        actorSlots[4] = -1;
        mode = 0;
        resolveConditions();
        if (MainCanvas.showFpsOverlay) {
            if (newGame) {
                syncChoices(false, false);
                syncChoices(false, true);
                syncEntries(false);
                savedX = x;
                savedY = y;
                savedMap = map;
            }
        }
        loading = false;
        running = true;
    }

    /**
     * Seeds a diagonal wave from the four corners: each cell gets -wave as a start delay, with the
     * wave rising from 0 for a fade out and falling from 11 for a fade in. For a fade out, wave 0
     * seeds cells (0,0), (13,0), (0,9) and (13,9) with 0. The status byte is reset to 0.
     */
    public static void toggleFadeCells(boolean out) {
        int fadeEntries = 0;
        fadeCells = new byte[14 * 10 + 1];
        fadeCells[fadeCells.length - 1] = (byte) fadeEntries;
        byte diff = (byte) (out ? 0 : 11);
        int index = 0;
        for (int row = 0; row < 11; row++, diff += (out ? 1 : -1)) {
            // The first 7 waves start at column 0; later ones start further in. Columns stop at 4
            // because each cell is mirrored into the other half.
            int col = (row < 7) ? 0 : ((row - 7) + 1);
            while ((row - col) >= 0 && col < 5) {
                index = (13 - (row - col)) * 10 + col;
                fadeCells[index] = (byte) (-1 * diff);
                index = (row - col) * 10 + col;
                fadeCells[index] = (byte) (-1 * diff);
                index = (13 - (row - col)) * 10 + 9 - col;
                fadeCells[index] = (byte) (-1 * diff);
                index = (row - col) * 10 + 9 - col;
                fadeCells[index] = (byte) (-1 * diff);
                col++;
            }
        }
    }

    /**
     * Cells at 0 or below count up their delay, and positive cells grow by 1 each call up to 24 (a
     * full 24-pixel cell). The result is true only after drawFade has seen every cell finish.
     */
    public static boolean updateFade() {
        for (int index = 0; index < fadeCells.length - 1; index++) {
            if (fadeCells[index] > 0) {
                if (fadeCells[index] < 24) {
                    fadeCells[index]++;
                    if (fadeCells[index] > 24) {
                        fadeCells[index] = 24;
                    }
                }
            } else {
                fadeCells[index]++;
            }
        }
        if (fadeCells[fadeCells.length - 1] == 1) {
            return true;
        }
        return false;
    }

    /**
     * A fade out draws a black square of the cell's size centred in each 24-pixel cell; a fade in
     * draws a square of 24 minus that size, and cells not yet started stay fully black. The fade
     * counts as finished when no cell is still waiting and, when fading out, every cell has
     * reached 24.
     */
    public static void drawFade(Graphics g, boolean out) {
        g.setClip(0, 0, 240, 320);
        int x = 0, y = 0;
        g.setColor(0);
        boolean finished = true;
        for (int row = 0; row < fadeCells.length - 1; row += 10) {
            x = 0;
            for (int col = 0; col < 10; col++, x += 24) {
                if (fadeCells[row + col] > 0) {
                    if (out) {
                        int ox = (24 - fadeCells[row + col]) >> 1;
                        g.fillRect(x + ox, y + ox, fadeCells[row + col],
                                   fadeCells[row + col]);
                        if (fadeCells[row + col] < 24) {
                            finished = false;
                        }
                    } else {
                        g.fillRect(x + (fadeCells[row + col] >> 1),
                                   y + (fadeCells[row + col] >> 1),
                                   24 - fadeCells[row + col],
                                   24 - fadeCells[row + col]);
                    }
                } else {
                    finished = false;
                    if (!out) {
                        g.fillRect(x, y, 24, 24);
                    }
                }
            }
            y += 24;
        }
        if (finished) {
            fadeCells[fadeCells.length - 1] = 1;
        }
    }
}
