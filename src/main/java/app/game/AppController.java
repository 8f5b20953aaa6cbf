package app.game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music: MIDI tunes from the jar, played in a loop through the phone's MMAPI.
 */
public final class AppController {
    private static AppController controller;
    private static int current = -1;
    private static Player player;
    private Vector names = new Vector(), tunes = new Vector();

    public static AppController getInstance() {
        if (controller == null) {
            controller = new AppController();
        }
        return controller;
    }

    // the id of the tune, read from the jar the first time
    public int loadMidi(String name) {
        if (!names.contains(name)) {
            names.addElement(name);
            tunes.addElement(ResourceLoader.instance().readBytes(name));
        }
        return names.indexOf(name);
    }

    public void play(byte id) {
        try {
            player = Manager.createPlayer(
                    new ByteArrayInputStream((byte[]) tunes.elementAt(id)), "audio/midi");
            player.setLoopCount(-1);
            player.start();
            current = id;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMusic() {
        if (player != null) {
            player.close();
            player = null;
        }
        current = -1;
    }

    // the id of the tune that plays, -1 when none does
    public static int currentMusic() {
        if (player == null || player.getState() != Player.STARTED) {
            return -1;
        }
        return current;
    }

    public void release() {
        stopMusic();
        names.removeAllElements();
        tunes.removeAllElements();
    }
}
