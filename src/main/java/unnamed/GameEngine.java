package unnamed;

/**
 * Music and volume manager. One looping SoundPlayer plays the current track: 0 the main menu, 1
 * the map, 2 scene 1 and 3 battle (setMode 0..2 picks 1..3). The volume has the levels 0..5; 0 is
 * silent and plays nothing. A track whose player the machine cannot create leaves the music off
 * and the game running.
 */
final class GameEngine {
    private static final String[] TRACKS = { "/snd/m0.mid", "/snd/m1.mid", "/snd/m2.mid", "/snd/m3.mid" };
    private static final int MAX_LEVEL = 5;
    // The label the settings screen draws between its two arrows.
    public String volumeLabel;
    // The track last asked for; switchTo(lastTrack) plays it again after the music was stopped.
    public int lastTrack;
    private int level;
    private int playing;
    private SoundPlayer sound;

    public final void init() {
        level = 0;
        lastTrack = 0;
        playing = -1;
        sound = null;
        // The label ends with the level digit, 0..5.
        volumeLabel = "\u97f3\u91cf" + level;
    }

    /**
     * Steps the volume by delta (the settings arrows give 1, the sound prompt 5) within 0..5. At 0
     * the music stops; from 0 up, the last track starts again.
     */
    public final void adjustVolume(int delta) {
        level += delta;
        if (level < 0) {
            level = 0;
        }
        if (level > MAX_LEVEL) {
            level = MAX_LEVEL;
        }
        volumeLabel = "\u97f3\u91cf" + level;
        if (level == 0) {
            stopMusic();
            return;
        }
        // No player exists after a stop at level 0 or a failed create; raising the volume retries
        // the last track.
        if (sound == null) {
            switchTo(lastTrack);
            return;
        }
        applyVolume();
    }

    /**
     * Plays track, looping. The track already playing goes on without a restart.
     */
    public final void switchTo(int track) {
        lastTrack = track;
        // A track that failed to start leaves playing at -1, so asking for it again retries it.
        if (track == playing) {
            return;
        }
        stopMusic();
        // At level 0 the track is still recorded in lastTrack, so adjustVolume can start it later.
        if (level == 0) {
            return;
        }
        sound = new SoundPlayer(TRACKS[track], true);
        if (sound.player == null) {
            // No player could be created.
            sound = null;
            return;
        }
        applyVolume();
        try {
            sound.player.start();
            playing = track;
        } catch (Exception e) {
            // A player that will not start is released, and playing stays -1.
            stopMusic();
        }
    }

    /**
     * 0 the map, 1 scene 1, 2 battle.
     */
    public final void setMode(int mode) {
        // Mode 0 plays track 1 and mode 2 plays track 3.
        switchTo(mode + 1);
    }

    public final void stopMusic() {
        if (sound != null) {
            sound.release();
            sound = null;
        }
        playing = -1;
    }

    private void applyVolume() {
        try {
            // The level maps onto 0..100: level 3 gives 60, level 5 gives 100.
            sound.setVolume(level * 100 / MAX_LEVEL);
        } catch (RuntimeException e) {
            // The player has no VolumeControl: it plays at its own volume.
        }
    }
}
