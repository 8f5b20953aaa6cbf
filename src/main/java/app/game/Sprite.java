package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet (.aej): unsigned short n, n bytes of the sheet's PNG image; ubyte frame count,
 * each frame six shorts (x, y, width, height in the image, offset x, offset y); ubyte animation
 * count, each a ubyte step count and per step two shorts (frame, milliseconds).
 * A frame is drawn with its top left corner at the given point; an animation's frames are drawn
 * at the point moved by the frame's offset, so the point is the animation's anchor.
 */
public final class Sprite {
    private Image image;
    private short[] frames;
    private short[][] animations;

    // shared: no caller sets it
    public Sprite(byte[] data, int offset, boolean shared) throws IOException {
        DataInputStream is = new DataInputStream(
                new ByteArrayInputStream(data, offset, data.length - offset));
        int length = is.readUnsignedShort();
        image = Image.createImage(data, offset + 2, length);
        is.skip(length);
        frames = new short[is.readUnsignedByte() * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = is.readShort();
        }
        animations = new short[is.readUnsignedByte()][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new short[is.readUnsignedByte() * 2];
            for (int k = 0; k < animations[i].length; k++) {
                animations[i][k] = is.readShort();
            }
        }
    }

    // the sheet's image
    public static Image loadData(byte[] data) {
        return Image.createImage(data, 2, (data[0] & 255) << 8 | data[1] & 255);
    }

    public int frameWidth(int frame) {
        return frames[frame * 6 + 2];
    }

    public int frameHeight(int frame) {
        return frames[frame * 6 + 3];
    }

    public int frameOffsetX(int frame) {
        return frames[frame * 6 + 4];
    }

    public int frameOffsetY(int frame) {
        return frames[frame * 6 + 5];
    }

    public void drawFrame(Graphics g, int frame, int x, int y, byte flip) {
        drawFrame(g, frame, x, y, flip, Graphics.TOP | Graphics.LEFT);
    }

    // flip 1 mirrors the frame
    public void drawFrame(Graphics g, int frame, int x, int y, byte flip, int anchor) {
        int f = frame * 6;
        g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3],
                     flip == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                               : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, anchor);
    }

    // draws the step that is showing at time; without loop the last step stays
    public void drawAnimation(Graphics g, int anim, long time, int x, int y, byte flip,
                              boolean loop) {
        short[] steps = animations[anim];
        int total = 0;
        for (int k = 1; k < steps.length; k += 2) {
            total += steps[k];
        }
        long t = loop ? time % total : Math.min(time, total - 1);
        int k = 0;
        while (t >= steps[k + 1]) {
            t -= steps[k + 1];
            k += 2;
        }
        drawFrame(g, steps[k], x + frameOffsetX(steps[k]), y + frameOffsetY(steps[k]), flip);
    }
}
