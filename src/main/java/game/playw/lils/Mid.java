/*
 * Runs the MIDlet lifecycle and keeps player data between sessions. startApp records the singleton
 * and starts a thread whose run method loads settings and local scores, reads the application
 * properties and prunes the main menu. It then hands control to the canvas loop until that returns
 * and quit tears everything down. Settings and scores are serialized with DataOutputStream,
 * encrypted in 8-byte blocks with teaKey and kept as the only record of a named record store.
 * Loading reverses that path, and whenever reading fails it falls back to defaults, which are
 * saved at once; all of this state lives in static fields that MainCanvas also reads and writes.
 */
package game.playw.lils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.game.AppController;
import app.game.MainCanvas;

/**
 * MIDlet entry point; also holds the settings, local scores and encrypted record storage helpers.
 */
public class Mid extends MIDlet implements Runnable {

    /**
     * Set once by startApp and cleared by quit; initialize reads application properties through
     * it, so it must be set before run executes.
     */
    public static Mid instance;

    public static String version;

    public static Display display;

    public static Thread thread;

    public static MainCanvas screen;

    /**
     * Loaded from the settings record, then overwritten in initialize by the zedid property, which
     * may leave it null.
     */
    public static String zedId = "";

    public static String accountName = "";

    public static String authToken = "";

    /**
     * Reset to the current time when no settings record can be read.
     */
    public static long lastSavedTime = 0L;

    public static String pwCu;

    /**
     * Vector of Integer scores; loadLocalScores always leaves it non-null, even when the record is
     * missing.
     */
    public static Vector localScores;

    public static String server;

    public static String gatewayUrl;

    public static boolean online = false;

    /**
     * Set only together with online, when both the zedid and pg_server properties exist; the
     * sflags check later never changes it.
     */
    public static boolean ready = false;

    public static boolean showMoreGames = false;

    public static boolean testCodesEnabled = false;

    public static boolean soundOn;

    /**
     * languageLabels and languageNames are parallel arrays of five entries in the same language
     * order.
     */
    public static short[] languageIndices = { 0, 1, 2, 3, 4 };

    public static final String[] languageLabels = { "Language", "Langue", "Sprache", "Lingua", "Idioma" };

    public static final String[] languageNames = { "English", "Français", "Deutsch", "Italiano", "Español" };

    /**
     * -1 is the value stored when the settings record cannot be read.
     */
    public static int languageIndex;

    // TEA key used to encrypt the stored records
    public static int[] teaKey;

    static {
        languageIndex = -1;
        teaKey = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
    }

    /**
     * The null check means a resume after pauseApp starts no second thread; it only shows the
     * existing canvas again.
     */
    public void startApp() {
        if (instance == null) {
            instance = this;
            display = Display.getDisplay(this);
            thread = new Thread(this);
            thread.start();
        }
        if (screen != null) {
            display.setCurrent(screen);
        }
    }

    /**
     * Releases the font, the canvas assets and the controller; screen is nulled so a later run
     * would build a new canvas.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        MainCanvas.releaseFont();
        if (screen != null) {
            screen.releaseGameAssets(true);
            screen.releaseMenu(true);
        }
        screen = null;
        AppController.getInstance().release();
    }

    /**
     * Clears instance after notifyDestroyed, even if destroyApp threw.
     */
    public final void quit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        instance = null;
    }

    public void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    /**
     * Initialization finishes before the canvas is created, so the canvas starts with settings,
     * scores and the filtered menu already set; runLoop blocks, and quit runs once it returns.
     */
    public void run() {
        initialize();
        if (screen == null) {
            screen = new MainCanvas();
            display.setCurrent(screen);
        }
        screen.runLoop();
        quit();
    }

    /**
     * Record layout is three length-prefixed strings, a long and an int; with three empty strings
     * that is 3 + 8 + 4 = 15 bytes, padded to 16 on encryption.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.write(toLengthPrefixed(zedId));
            output.write(toLengthPrefixed(accountName));
            output.write(toLengthPrefixed(authToken));
            output.writeLong(lastSavedTime);
            output.writeInt(languageIndex);
            writeRecord("ud", bytes);
            output.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are read back in the order saveSettings wrote them. On first run openRecord returns
     * null, so readString yields an empty string, readLong throws and the catch writes and saves
     * the defaults.
     */
    public static void loadSettings() {
        try {
            DataInputStream input = openRecord("ud");
            zedId = readString(input);
            accountName = readString(input);
            authToken = readString(input);
            lastSavedTime = input.readLong();
            languageIndex = input.readInt();
        } catch (Exception e) {
            zedId = "";
            accountName = "";
            authToken = "";
            lastSavedTime = System.currentTimeMillis();
            languageIndex = -1;
            saveSettings();
        }
    }

    /**
     * Layout is a count followed by one int per score.
     */
    public static void saveLocalScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(localScores.size());
            for (int i = 0; i < localScores.size(); i++) {
                output.writeInt(((Integer) localScores.elementAt(i)).intValue());
            }
            writeRecord("localRecords", bytes);
            output.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Height rule: with 4 or more scores it is 44 + (n-1)*10, so 5 scores give 84; with 1 to 3 it
     * is n*11 + (n-1)*10, so 3 scores give 53; with none it is left unchanged.
     */
    public static void loadLocalScores() {
        try {
            DataInputStream input = openRecord("localRecords");
            localScores = new Vector();
            for (int i = input.readInt(); i > 0; i--) {
                localScores.addElement(new Integer(input.readInt()));
            }
            if (localScores.size() >= 4) {
                MainCanvas.scoreListHeight = 44 + (localScores.size() - 1) * 10;
            } else if (localScores.size() > 0) {
                MainCanvas.scoreListHeight = localScores.size() * 11 + (localScores.size() - 1) * 10;
            }
        } catch (Exception e) {
            // A missing or unreadable record, including the null stream openRecord returns, ends
            // here and leaves a saved empty list.
            localScores = new Vector();
            saveLocalScores();
        }
    }

    /**
     * Must follow loadSettings, because the zedid property replaces the stored zedId.
     */
    public static void initialize() {
        loadSettings();
        loadLocalScores();
        version = instance.getAppProperty("MIDlet-Version");
        pwCu = instance.getAppProperty("pw_cu");
        if (pwCu == null) {
            pwCu = "NONE";
        }
        zedId = instance.getAppProperty("zedid");
        server = instance.getAppProperty("pg_server");
        instance.getAppProperty("pg2_server");
        instance.getAppProperty("pg2_port");
        String flags = instance.getAppProperty("sflags");
        if (zedId != null && server != null) {
            online = true;
            ready = true;
        }
        // sflags needs at least three characters: the first can only switch online off, and the
        // second and third set showMoreGames and testCodesEnabled.
        if ((flags != null) && (flags.length() >= 3)) {
            if (online) {
                online = flags.charAt(0) == '1';
            }
            showMoreGames = flags.charAt(1) == '1';
            testCodesEnabled = flags.charAt(2) == '1';
        }
        filterMainMenu();
        buildUrl(0);
        gatewayUrl = buildUrl(1);
    }

    // Drops "More games" (item 11) from the main menu unless showMoreGames is set
    public static void filterMainMenu() {
        // The array is one entry shorter when More games is hidden, so menuTable[0] must then hold
        // id 11 exactly once.
        int count = MainCanvas.menuTable[0].length;
        if (!showMoreGames) {
            count--;
        }
        short[] items = new short[count];
        int j = 0;
        for (int k = 0; k < MainCanvas.menuTable[0].length; k++) {
            if ((showMoreGames) || (MainCanvas.menuTable[0][k] != 11)) {
                items[j] = MainCanvas.menuTable[0][k];
                j++;
            }
        }
        MainCanvas.menuTable[0] = items;
    }

    public static String buildUrl(int type) {
        StringBuffer url = new StringBuffer("http://");
        url.append(server);
        url.append("/pg/");
        switch (type) {
            case 0:
                url.append("miext");
                break;
            case 1:
                url.append("gw");
                break;
            default:
                break;
        }
        return url.toString();
    }

    /**
     * Encrypts and stores the buffer under the given store name, then closes the buffer.
     */
    public static void writeRecord(String name, ByteArrayOutputStream bytes) {
        storeRecord(name, bytes.toByteArray());
        try {
            bytes.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Replaces all records of the store with the encrypted data
    public static void storeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            // The store is created if absent; every existing record is deleted first, so the store
            // keeps one record, which openRecord reads back.
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            byte[] encrypted = encryptBytes(data);
            store.addRecord(encrypted, 0, encrypted.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            closeStore(store);
        }
    }

    /**
     * The store is not created here, so a missing store throws and this returns null; callers
     * treat that as a failed read.
     */
    public static DataInputStream openRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Reads only the first enumerated record, which storeRecord keeps as the sole one.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(decryptBytes(records.nextRecord())));
            store.closeRecordStore();
            return input;
        } catch (Exception e) {
            closeStore(store);
        }
        return null;
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads a one-byte unsigned length and then that many bytes, decoded as UTF-8 with the
     * platform charset as fallback; a zero length or any read error yields an empty string.
     */
    public static String readString(DataInputStream input) {
        try {
            int length = input.readUnsignedByte();
            if (length <= 0) {
                return "";
            }
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = input.readByte();
            }
            try {
                return new String(bytes, "UTF-8");
            } catch (Exception e) {
                return new String(bytes);
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Null becomes an empty string; the prefix byte holds the byte count modulo 256, which
     * readString reads back unsigned.
     */
    public static byte[] toLengthPrefixed(String text) {
        if (text == null) {
            text = "";
        }
        byte[] bytes = null;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        byte[] prefixed = new byte[bytes.length + 1];
        prefixed[0] = (byte) bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            prefixed[i + 1] = bytes[i];
        }
        return prefixed;
    }

    /**
     * Zero-pads the input to a multiple of 8 bytes, so 15 bytes become two blocks (16 bytes);
     * decryption keeps that padding, which is harmless because readers stop after their known
     * fields.
     */
    public static final byte[] encryptBytes(byte[] data) {
        int blocks = data.length / 8;
        if (data.length % 8 > 0) {
            blocks++;
        }
        byte[] padded = new byte[blocks * 8];
        byte[] encrypted = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int j = 0; j < blocks; j++) {
            byte[] block = teaBlock(padded, j * 8, false);
            System.arraycopy(block, 0, encrypted, j * 8, block.length);
        }
        return encrypted;
    }

    // Encrypts (or, with decrypt set, decrypts) one 8-byte block with TEA
    public static final byte[] teaBlock(byte[] data, int offset, boolean decrypt) {
        // Bytes are packed little-endian into two 32-bit halves; the top byte needs no mask
        // because shifting by 24 pushes its sign bits out.
        int v0 = (data[offset++] & 0xFF | (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF) << 16 | data[offset++] << 24);
        int v1 = (data[offset++] & 0xFF | (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF) << 16 | data[offset] << 24);
        int rounds = 32;
        int sum;
        if (!decrypt) {
            // Each of the 32 rounds adds to one half a mix of the other half's shifted copies, the
            // running sum and a key word chosen by sum's low two bits or by bits 11 and 12.
            for (sum = 0; rounds-- > 0;) {
                v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[sum & 0x3];
                // Subtracting 1640531527 wraps to adding 0x9E3779B9 to sum.
                sum -= 1640531527;
                v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[sum >> 11 & 0x3];
            }
        } else {
            // Starts from the sum reached after 32 encryption steps (32 × 0x9E3779B9 mod 2^32) and
            // undoes the rounds in reverse order.
            for (sum = -957401312; rounds-- > 0;) {
                v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[sum >> 11 & 0x3];
                sum += 1640531527;
                v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[sum & 0x3];
            }
        }
        // Writes the halves back little-endian, mirroring how they were read.
        byte[] block = new byte[8];
        block[0] = (byte) v0;
        block[1] = (byte) (v0 >>> 8);
        block[2] = (byte) (v0 >>> 16);
        block[3] = (byte) (v0 >>> 24);
        block[4] = (byte) v1;
        block[5] = (byte) (v1 >>> 8);
        block[6] = (byte) (v1 >>> 16);
        block[7] = (byte) (v1 >>> 24);
        return block;
    }

    /**
     * Handles only whole 8-byte blocks; any bytes past the last full block stay zero in the
     * output.
     */
    public static byte[] decryptBytes(byte[] data) {
        byte[] decrypted = new byte[data.length];
        int blocks = data.length / 8;
        for (int i = 0; i < blocks; i++) {
            byte[] block = teaBlock(data, i * 8, true);
            System.arraycopy(block, 0, decrypted, i * 8, block.length);
        }
        return decrypted;
    }

    /**
     * Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} with spaced gives "0A FF " with
     * a trailing space.
     */
    public static final String toHex(byte[] data, boolean spaced) {
        StringBuffer hex = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xFF;
            if (value < 16) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(value));
            if (spaced) {
                hex.append(' ');
            }
        }
        return hex.toString().toUpperCase();
    }

    // Maps a device key code to the game's action code
    public static char keyCodeToAction(int keyCode) {
        // Several key codes can share one action; -7, 58, 63, 111 and 112 all return 1, and any
        // code not listed returns 8.
        switch (keyCode) {
            case -2:
                return '\006';
            case -1:
                return '\005';
            case -3:
                return '\003';
            case -4:
                return '\004';
            case -8:
                return '\t';
            case -5:
                return '\002';
            case -7:
            case 58:
            case 63:
            case 111:
            case 112:
                return '\001';
            case -6:
            case 33:
            case 47:
            case 113:
            case 119:
                return '\000';
        }
        return '\b';
    }
}
