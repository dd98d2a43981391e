/*
 * Runs a fixed pool of falling sprite particles inside the screen rectangle. setMode picks the
 * style and allocates the pool. Each update moves live particles, retires those outside bounds and
 * respawns some dead slots at the top. draw paints each live particle from a frame of the shared
 * sheet. Until setMode chooses mode 1 or 2 the pool is empty and update and draw do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ParticleEmitter {

  /**
   * Each row is four values handed to drawImageRegion for mode 2 particles; slot 6 of a particle
   * picks the row.
   */
  private static int[][] frames2 = {
      {1, 0, 5, 5},
      {7, 0, 8, 8},
      {0, 9, 11, 11}
  };

  /**
   * Mode 2 drift steps as x, y per update; every y is positive, so these particles always move
   * down.
   */
  private static int[][] velocities = {
      {0, 3},
      {1, 2},
      {-1, 2},
      {2, 1},
      {2, 1},
      {0, 4}
  };

  private static int[][] frames1 = {
      {0, 21, 4, 32},
      {4, 21, 4, 32},
      {8, 21, 4, 32}
  };
  private int mode;
  private int burstCount;
  private int[][] particles;
  private int capacity;
  private int[] bounds = {0, 0, 0, 0};
  /**
   * Static, so constructing another emitter replaces the image used by every emitter.
   */
  private static Image sheet;

  ParticleEmitter(String name) {
    bounds[0] = 0;
    bounds[1] = 0;
    bounds[2] = GameData.screenWidth;
    bounds[3] = GameData.screenHeight;
    mode = 0;
    capacity = 0;
    burstCount = 0;
    sheet = UiRenderer.loadImage(name);
  }

  public final void setMode(int mode) {
    this.mode = mode;
    switch (mode) {
      case 1:
        capacity = 200;
        // Slots per particle: 0 alive flag, 1 x, 2 y, 3 x speed, 4 y speed, 5 mode 2 countdown, 6
        // frame row.
        particles = new int[capacity][8];
        burstCount = 15;
        break;
      case 2:
        capacity = 100;
        particles = new int[capacity][8];
        burstCount = 1;
        break;
      default:
        break;
    }
  }

  public final void update() {
    for (int i = 0; i < capacity; i++) {
      if (particles[i][0] != 0) {
        // Bounds are tested before moving, so a particle that steps outside is still drawn once
        // and is retired on the next update.
        if (particles[i][1] < bounds[0] || particles[i][1] > bounds[0] + bounds[2] || particles[i][2] < bounds[1] || particles[i][2] > bounds[1] + bounds[3]) {
          particles[i][0] = 0;
        } else {
          particles[i][1] += particles[i][3];
          particles[i][2] += particles[i][4];
          if (mode == 2) {
            particles[i][5]--;

            if (particles[i][5] == 0) {
              particles[i][5] = 16;
              int velocityIdx = UiRenderer.randomBelow(velocities.length);
              particles[i][3] = velocities[velocityIdx][0];
              particles[i][4] = velocities[velocityIdx][1];
            }
          }
        }
      }
    }
    if (mode == 0) {
      return;
    }
    int i = 0;
    int burst = this.burstCount;
    // burst drops for every slot visited, not for every spawn. Dead slots among the first
    // burstCount+1 are filled, then at most one more beyond them. With burstCount 1 and every slot
    // dead, slots 0 and 1 spawn.
    while (i < capacity) {
      if (particles[i][0] <= 0) {
        particles[i][0] = 1;
        switch (mode) {
          case 1:
            particles[i][1] = UiRenderer.randomRange(bounds[0], bounds[0] + bounds[2]);
            particles[i][2] = 1;
            particles[i][3] = 0;
            particles[i][4] = UiRenderer.randomBelow(10) + 13;
            particles[i][5] = 0;
            particles[i][6] = UiRenderer.randomBelow(3);
            break;
          case 2:
            particles[i][1] = UiRenderer.randomRange(bounds[0], bounds[0] + bounds[2]);
            particles[i][2] = 1;

            int velocityIdx = UiRenderer.randomBelow(velocities.length);
            particles[i][3] = velocities[velocityIdx][0];
            particles[i][4] = velocities[velocityIdx][1];
            particles[i][5] = 16;
            particles[i][6] = UiRenderer.randomBelow(3);
            break;
          default:
            break;
        }
        if (burst <= 0) {
          return;
        }
      }
      i++;
      burst--;
    }
  }

  public final void draw() {
    for (int i = 0; i < capacity; i++) {
      if (particles[i][0] != 0) {
        switch (mode) {
          case 1:
            UiRenderer.drawImageRegion(sheet, frames1[particles[i][6]][0], frames1[particles[i][6]][1], frames1[particles[i][6]][2], frames1[particles[i][6]][3], particles[i][1], particles[i][2]);
            break;
          case 2:
            UiRenderer.drawImageRegion(sheet, frames2[particles[i][6]][0], frames2[particles[i][6]][1], frames2[particles[i][6]][2], frames2[particles[i][6]][3], particles[i][1], particles[i][2]);
            break;
          default:
            break;
        }
      }
    }
  }
}
