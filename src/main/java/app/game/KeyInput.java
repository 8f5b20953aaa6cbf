package app.game;

import game.playw.lils.Mid;

/**
 * Queues the phone's key presses and releases as the game's key chars (Mid.keyCodeToAction;
 * digits, '*' and '#' stay as they are) for the game loop to read.
 */
public final class KeyInput {
    public volatile boolean hasPending = false;
    // 0 press, 1 release: the kind of the event that nextChar() returned last
    public int kind = -100;
    public boolean enabled = true;
    private final int[] events = new int[32];
    private int first = 0, count = 0;

    // keyMap: the letters of each key for text entry, which the game never asks for
    public KeyInput(String keyMap) {}

    public void press(int keyCode) {
        add(keyCode, 0);
    }

    public void release(int keyCode) {
        add(keyCode, 1);
    }

    private synchronized void add(int keyCode, int eventKind) {
        if (!enabled || count == events.length) {
            return;
        }
        char key = Mid.keyCodeToAction(keyCode);
        if (key == '\b') {
            key = (char) keyCode;
        }
        events[(first + count) % events.length] = eventKind << 16 | key;
        count++;
        hasPending = true;
    }

    public synchronized void clear() {
        count = 0;
        hasPending = false;
    }

    public synchronized char nextChar() {
        int event = events[first];
        first = (first + 1) % events.length;
        count--;
        hasPending = count > 0;
        kind = event >> 16;
        return (char) (event & 0xffff);
    }
}
