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

    public static Mid instance;

    public static String version;

    public static Display display;

    public static Thread thread;

    public static MainCanvas screen;

    public static String zedId = "";

    public static String accountName = "";

    public static String authToken = "";

    public static long lastSavedTime = 0L;

    public static String pwCu;

    public static Vector localScores;

    public static String server;

    public static String gatewayUrl;

    public static boolean online = false;

    public static boolean ready = false;

    public static boolean allowAll = false;

    public static boolean extraFlag = false;

    public static boolean paused;

    public static short[] indices = { 0, 1, 2, 3, 4 };

    public static final String[] languageLabels = { "Language", "Langue", "Sprache", "Lingua", "Idioma" };

    public static final String[] languageNames = { "English", "Français", "Deutsch", "Italiano", "Español" };

    public static int languageIndex;

    // TEA key used to encrypt the stored records
    public static int[] teaKey;

    static {
        String[] languageCodes = { "en", "fr", "de", "it", "es" };
        languageIndex = -1;
        teaKey = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
    }

    public void startApp() {
        if (this.instance == null) {
            this.instance = this;
            this.display = Display.getDisplay(this);
            this.thread = new Thread(this);
            this.thread.start();
        }
        if (this.screen != null) {
            this.display.setCurrent(this.screen);
        }
    }

    public void destroyApp(boolean paramBoolean) throws MIDletStateChangeException {
        MainCanvas.releaseFont();
        if (this.screen != null) {
            this.screen.releaseGameAssets(true);
            this.screen.releaseMenu(true);
        }
        this.screen = null;
        AppController.getInstance().release();
    }

    public final void quit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException localMIDletStateChangeException) {
            localMIDletStateChangeException.printStackTrace();
        }
        this.instance = null;
    }

    public void pauseApp() {
        if (this.screen != null) {
            this.screen.hideNotify();
        }
    }

    public void run() {
        initialize();
        if (this.screen == null) {
            this.screen = new MainCanvas();
            this.display.setCurrent(this.screen);
        }
        this.screen.runLoop();
        quit();
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream localDataOutputStream;
            (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).write(toLengthPrefixed(zedId));
            localDataOutputStream.write(toLengthPrefixed(accountName));
            localDataOutputStream.write(toLengthPrefixed(authToken));
            localDataOutputStream.writeLong(lastSavedTime);
            localDataOutputStream.writeInt(languageIndex);
            writeRecord("ud", localByteArrayOutputStream);
            localDataOutputStream.close();
            localByteArrayOutputStream.close();
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
            return;
        }
    }

    public static void loadSettings() {
        try {
            DataInputStream localDataInputStream;
            zedId = readString(localDataInputStream = openRecord("ud"));
            accountName = readString(localDataInputStream);
            authToken = readString(localDataInputStream);
            lastSavedTime = localDataInputStream.readLong();
            languageIndex = localDataInputStream.readInt();
            return;
        } catch (Exception localException) {
            zedId = "";
            accountName = "";
            authToken = "";
            lastSavedTime = System.currentTimeMillis();
            languageIndex = -1;
            saveSettings();
        }
    }

    public static void saveLocalScores() {
        try {
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
            localDataOutputStream.writeInt(localScores.size());
            for (int i = 0; i < localScores.size(); i++) {
                if (i < localScores.size()) {
                    localDataOutputStream.writeInt(((Integer) localScores.elementAt(i)).intValue());
                }
            }
            writeRecord("localRecords", localByteArrayOutputStream);
            localDataOutputStream.close();
            localByteArrayOutputStream.close();
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    public static void loadLocalScores() {
        try {
            DataInputStream localDataInputStream = openRecord("localRecords");
            localScores = new Vector();
            for (int i = localDataInputStream.readInt(); i > 0; i--) {
                int j = localDataInputStream.readInt();
                localScores.addElement(new Integer(j));
            }
            if (localScores.size() >= 4) {
                MainCanvas.scoreListHeight = 44 + (localScores.size() - 1) * 10;
            } else if (localScores.size() > 0) {
                MainCanvas.scoreListHeight = localScores.size() * 11 + (localScores.size() - 1) * 10;
            }
            return;
        } catch (Exception localException) {
            localScores = new Vector();
            saveLocalScores();
        }
    }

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
        String str = instance.getAppProperty("sflags");
        if (zedId != null && server != null) {
            online = true;
            ready = true;
        }
        if ((str != null) && (str.length() >= 3)) {
            if (online) {
                online = str.charAt(0) == '1';
            }
            allowAll = str.charAt(1) == '1';
            extraFlag = str.charAt(2) == '1';
        }
        filterShortTable();
        buildUrl(0);
        gatewayUrl = buildUrl(1);
    }

    // Drops menu entry 11 from the first menu table unless allowAll is set
    public static void filterShortTable() {
        int i = MainCanvas.menuTable[0].length;
        if (!allowAll) {
            i--;
        }
        short[] arrayOfShort = new short[i];
        int j = 0;
        for (int k = 0; k < MainCanvas.menuTable[0].length; k++) {
            if ((allowAll) || (MainCanvas.menuTable[0][k] != 11)) {
                arrayOfShort[j] = MainCanvas.menuTable[0][k];
                j++;
            }
        }
        MainCanvas.menuTable[0] = arrayOfShort;
    }

    public static String buildUrl(int paramInt) {
        StringBuffer localStringBuffer;
        (localStringBuffer = new StringBuffer("http://")).append(server);
        localStringBuffer.append("/pg/");
        switch (paramInt) {
            case 0:
                localStringBuffer.append("miext");
                break;
            case 1:
                localStringBuffer.append("gw");
                break;
            default:
                break;
        }
        return localStringBuffer.toString();
    }

    public static void writeRecord(String paramString, ByteArrayOutputStream paramByteArrayOutputStream) {
        storeRecord(paramString, paramByteArrayOutputStream.toByteArray());
        try {
            paramByteArrayOutputStream.close();
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        }
    }

    // Replaces all records of the store with the encrypted data
    public static void storeRecord(String paramString, byte[] paramArrayOfByte) {
        RecordStore localRecordStore = null;
        try {
            RecordEnumeration localRecordEnumeration = (localRecordStore = RecordStore.openRecordStore(paramString, true)).enumerateRecords(null, null, false);
            while (localRecordEnumeration.hasNextElement()) {
                localRecordStore.deleteRecord(localRecordEnumeration.nextRecordId());
            }
            byte[] arrayOfByte = encryptBytes(paramArrayOfByte);
            localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
            localRecordStore.closeRecordStore();
        } catch (Exception localException) {
            localException.printStackTrace();
            closeStore(localRecordStore);
        }
    }

    public static DataInputStream openRecord(String paramString) {
        RecordStore localRecordStore = null;
        try {
            RecordEnumeration localRecordEnumeration = (localRecordStore = RecordStore.openRecordStore(paramString, false)).enumerateRecords(null, null, false);
            ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(decryptBytes(localRecordEnumeration.nextRecord()));
            DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
            localRecordStore.closeRecordStore();
            return localDataInputStream;
        } catch (Exception localException) {
            closeStore(localRecordStore);
        }
        return null;
    }

    private static void closeStore(RecordStore paramRecordStore) {
        try {
            if (paramRecordStore != null) {
                paramRecordStore.closeRecordStore();
            }
        } catch (Exception localException) {
        }
    }

    public static String readString(DataInputStream paramDataInputStream) {
        try {
            int b;
            if ((b = paramDataInputStream.readUnsignedByte()) <= 0) {
                return "";
            }
            byte[] arrayOfByte = new byte[b];
            for (int i = 0; i < b; i++) {
                arrayOfByte[i] = paramDataInputStream.readByte();
            }
            try {
                return new String(arrayOfByte, "UTF-8");
            } catch (Exception localEncodingException) {
                return new String(arrayOfByte);
            }
        } catch (Exception localException) {
        }
        return "";
    }

    public static byte[] toLengthPrefixed(String paramString) {
        if (paramString == null) {
            paramString = "";
        }
        byte[] arrayOfByte = null;
        try {
            arrayOfByte = paramString.getBytes("UTF-8");
        } catch (Exception localException) {
            arrayOfByte = paramString.getBytes();
        }
        byte[] arrayOfByte1 = new byte[arrayOfByte.length + 1];
        arrayOfByte1[0] = ((byte) arrayOfByte.length);
        for (int i = 0; i < arrayOfByte.length; i++) {
            arrayOfByte1[(i + 1)] = arrayOfByte[i];
        }
        return arrayOfByte1;
    }

    public static final byte[] encryptBytes(byte[] paramArrayOfByte) {
        int k = paramArrayOfByte.length / 8;
        if (paramArrayOfByte.length % 8 > 0) {
            k++;
        }
        byte[] arrayOfByte1 = new byte[k * 8];
        byte[] arrayOfByte2 = new byte[arrayOfByte1.length];
        System.arraycopy(paramArrayOfByte, 0, arrayOfByte1, 0, paramArrayOfByte.length);
        for (int j = 0; j < k; j++) {
            byte[] arrayOfByte3 = teaBlock(arrayOfByte1, j * 8, false);
            System.arraycopy(arrayOfByte3, 0, arrayOfByte2, j * 8, arrayOfByte3.length);
        }
        return arrayOfByte2;
    }

    // Encrypts (or, with paramBoolean set, decrypts) one 8-byte block with TEA
    public static final byte[] teaBlock(byte[] paramArrayOfByte, int paramInt, boolean paramBoolean) {
        int i = (paramArrayOfByte[(paramInt++)] & 0xFF | (paramArrayOfByte[(paramInt++)] & 0xFF) << 8 | (paramArrayOfByte[(paramInt++)] & 0xFF) << 16 | paramArrayOfByte[(paramInt++)] << 24);
        int j = (paramArrayOfByte[(paramInt++)] & 0xFF | (paramArrayOfByte[(paramInt++)] & 0xFF) << 8 | (paramArrayOfByte[(paramInt++)] & 0xFF) << 16 | paramArrayOfByte[paramInt] << 24);
        int k = 32;
        int m;
        if (!paramBoolean) {
            for (m = 0; k-- > 0;) {
                i += (j << 4 ^ j >> 5) + j ^ m + teaKey[(m & 0x3)];
                m -= 1640531527;
                j += (i << 4 ^ i >> 5) + i ^ m + teaKey[(m >> 11 & 0x3)];
            }
        } else {
            for (m = -957401312; k-- > 0;) {
                j -= (i << 4 ^ i >> 5) + i ^ m + teaKey[(m >> 11 & 0x3)];
                m += 1640531527;
                i -= (j << 4 ^ j >> 5) + j ^ m + teaKey[(m & 0x3)];
            }
        }
        byte[] arrayOfByte;
        (arrayOfByte = new byte[8])[0] = ((byte) i);
        arrayOfByte[1] = ((byte) (i >>> 8));
        arrayOfByte[2] = ((byte) (i >>> 16));
        arrayOfByte[3] = ((byte) (i >>> 24));
        arrayOfByte[4] = ((byte) j);
        arrayOfByte[5] = ((byte) (j >>> 8));
        arrayOfByte[6] = ((byte) (j >>> 16));
        arrayOfByte[7] = ((byte) (j >>> 24));
        return arrayOfByte;
    }

    public static byte[] decryptBytes(byte[] paramArrayOfByte) {
        byte[] arrayOfByte = new byte[paramArrayOfByte.length];
        int j = paramArrayOfByte.length / 8;
        for (int i = 0; i < j; i++) {
            byte[] arrayOfByte1 = teaBlock(paramArrayOfByte, i * 8, true);
            System.arraycopy(arrayOfByte1, 0, arrayOfByte, i * 8, arrayOfByte1.length);
        }
        return arrayOfByte;
    }

    public static final String toHex(byte[] paramArrayOfByte, boolean paramBoolean) {
        StringBuffer localStringBuffer = new StringBuffer(paramArrayOfByte.length * 2);
        for (int i = 0; i < paramArrayOfByte.length; i++) {
            int j;
            if ((j = paramArrayOfByte[i] & 0xFF) < 16) {
                localStringBuffer.append('0');
            }
            localStringBuffer.append(Integer.toHexString(j));
            if (paramBoolean) {
                localStringBuffer.append(' ');
            }
        }
        return localStringBuffer.toString().toUpperCase();
    }

    // Maps a device key code to the game's action code
    public static char keyCodeToAction(int paramInt) {
        switch (paramInt) {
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
