/*
 * Plays frame animations stored in an Actor's tables: pointPairs gives each animation's frame
 * range, tileQuads each frame's tile and hold ticks, tileRanges each tile's span in commands, and
 * commands four shorts per part (region, dx, dy, flags). setAnimation must run first; playOnce or
 * playLooped then steps one tick per call and paint draws the current tile. The marker queries
 * read parts whose flags equal 15, which paint skips since bit 0 is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteAnimator {

  private Actor actor;

  public int offsetX;
  public int offsetY;

  public boolean playing = false;
  /**
   * 0 draws as stored, 1 mirrors horizontally, 2 vertically; it applies to drawn parts and markers
   * alike.
   */
  public byte flipMode = 0;

  private int animIndex;
  private int frame;
  private int frameCount;
  private int loopEnd;
  private int tick;
  private int tileRef;

  private int[] regionBuf = new int[4];

  SpriteAnimator(Actor actor) {
    this.actor = actor;
  }

  public final void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  public final void setAnimation(int anim) {
    animIndex = anim;
    // pointPairs holds a pair per animation, first and last frame index, so 3 to 7 gives five
    // frames.
    int rangeIdx = animIndex << 1;
    frameCount = actor.pointPairs[rangeIdx + 1] - actor.pointPairs[rangeIdx] + 1;
    seekFrame(0);
    playing = true;
  }

  public final int getAnimIndex() {
    return animIndex;
  }

  private void seekFrame(int f) {
    frame = f;
    tick = 0;
    int rangeIdx = actor.pointPairs[(animIndex << 1)] + f;
    // tileQuads has four ints per frame: slot 0 is the tile reference, slot 1 the tick count it is
    // held.
    tileRef = actor.tileQuads[rangeIdx << 2];
  }

  public final int countMarkers() {
    int count = 0;
    int pos = actor.tileRanges[tileRef << 1];
    // Each part is four shorts; only the flags short counts here.
    short end = actor.tileRanges[(tileRef << 1) + 1];
    while (pos < end) {
      pos++;
      pos++;
      pos++;
      byte flags = (byte) actor.commands[pos++];
      if (flags == 15) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the shared regionBuf, which the next call overwrites. It returns null when the tile
   * has markerIndex or fewer markers, so the getters below need markerIndex below countMarkers().
   */
  private int[] findFrameRegion(int markerIndex) {
    int found = -1;
    int pos = actor.tileRanges[tileRef << 1];
    short end = actor.tileRanges[(tileRef << 1) + 1];
    while (pos < end) {
      short regionIdx = actor.commands[pos++];
      int dx = actor.commands[pos++];
      int dy = actor.commands[pos++];
      byte flags = (byte) actor.commands[pos++];
      if (flags == 15) {
        found++;
        if (found == markerIndex) {
          // Marker size comes from linkData, not from the vertexData used for drawn parts.
          regionBuf[2] = actor.linkData[regionIdx << 1];
          regionBuf[3] = actor.linkData[(regionIdx << 1) + 1];
          if (flipMode == 1) {
            dx = (-dx - regionBuf[2]);
          } else if (flipMode == 2) {
            dy = (-dy - regionBuf[3]);
          }
          regionBuf[0] = dx;
          regionBuf[1] = dy;
          return regionBuf;
        }
      }
    }
    return null;
  }

  public final int getFrameX(int markerIndex) {
    return (findFrameRegion(markerIndex))[0];
  }

  public final int getFrameY(int markerIndex) {
    return (findFrameRegion(markerIndex))[1];
  }

  public final int getFrameWidth(int markerIndex) {
    return (findFrameRegion(markerIndex))[2];
  }

  public final int getFrameHeight(int markerIndex) {
    return (findFrameRegion(markerIndex))[3];
  }

  public final void playOnce() {
    loopEnd = -1;
    advance();
  }

  public final void playLooped() {
    loopEnd = 0;
    advance();
  }

  private void advance() {
    int rangeIdx = actor.pointPairs[(animIndex << 1)] + frame;
    // seekFrame resets tick to 0 and this method then adds 1, so the first frame is held one call
    // longer than later frames.
    if (tick < actor.tileQuads[(rangeIdx << 2) + 1]) {
      tick++;
      return;
    }
    // At the last frame a one-shot play stops there with playing false. Looped play has loopEnd 0,
    // so frame becomes -1 and seekFrame restarts at frame 0.
    if (frame >= frameCount - 1) {
      if (loopEnd < 0) {
        playing = false;
        return;
      }
      frame = loopEnd - 1;
    }
    seekFrame(frame + 1);
    tick++;
  }

  public final void paint(Graphics g, int x, int y) {
    int pos = actor.tileRanges[tileRef << 1];
    short end = actor.tileRanges[(tileRef << 1) + 1];
    while (pos < end) {
      short regionIdx = actor.commands[pos++];
      int dx = actor.commands[pos++];
      int dy = actor.commands[pos++];
      byte flags = (byte) actor.commands[pos++];
      // bit 0 set marks a non-drawn entry
      if ((flags & 1) == 0) {
        byte sheetIdx = (byte) ((flags & 248) >> 3);
        byte transform = (byte) (flags & 7);
        byte flip = (byte) (transform >> 1);
        int rot;
        // Combines the part's own flip with flipMode: equal flips cancel, two different flips give
        // 3 (both axes), otherwise the nonzero one wins; part flip 1 with flipMode 2 gives 3.
        if (flip == flipMode) {
          rot = 0;
        } else if (flip != 0 && flipMode != 0) {
          rot = 3;
        } else {
          rot = flip + flipMode;
        }
        short srcX = actor.vertexData[regionIdx << 2];
        short srcY = actor.vertexData[(regionIdx << 2) + 1];
        short srcW = actor.vertexData[(regionIdx << 2) + 2];
        short srcH = actor.vertexData[(regionIdx << 2) + 3];
        if (flipMode == 1) {
          // Mirrors about the anchor: a part at dx 4 with width 10 moves to -14, putting its right
          // edge at -4.
          dx = -dx - srcW;
        } else if (flipMode == 2) {
          dy = -dy - srcH;
        }
        Image sheet = actor.images[sheetIdx];
        int displayTransform = 0;
        // Maps to Sprite transform constants: 1 to TRANS_MIRROR, 2 to TRANS_MIRROR_ROT180 (a
        // vertical flip), 3 to TRANS_ROT180.
        if (rot == 1) {
          displayTransform = 2;
        } else if (rot == 2) {
          displayTransform = 1;
        } else if (rot == 3) {
          displayTransform = 3;
        }
        // Anchor 20 is TOP | LEFT; x and y are subtracted, so they act as the view origin.
        g.drawRegion(sheet, srcX, srcY, srcW, srcH, displayTransform, dx + offsetX - x, dy + offsetY - y, 20);
      }
    }
  }
}
