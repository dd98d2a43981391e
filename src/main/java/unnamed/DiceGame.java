/*
 * Runs a two-choice dice bet. begin arms it with a sprite strip, input records the pick,
 * advanceRoll is called repeatedly to roll and finally settle, and draw paints the current face
 * plus, while waiting, the prompt. State runs from 1 (waiting) to 2 (rolling) to 3 (settled). The
 * outcome goes to a banner and to GameData.battleResult.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class DiceGame {
    private Image image;
    private int state = 0;
    private int faceValue;
    private int choice;
    private int timer;
    private boolean playerWon = false;

    /**
     * A null image is ignored and the earlier state is kept.
     */
    public final void begin(final Image image) {
        if (image == null) {
            return;
        }
        this.image = image;
        this.state = 0x1;
        this.timer = 0x0;
        this.choice = 0x0;
        this.faceValue = 0x5;
        this.playerWon = false;
    }

    /**
     * Only choices 1 and 2 are accepted, and only while waiting in state 1. Setting timer to 1
     * lets advanceRoll start counting.
     */
    public final void input(final int choice) {
        switch (choice) {
            case 0x1: {
                if (this.state != 0x1) {
                    break;
                }
                this.state = 0x2;
                this.timer = 0x1;
                this.choice = 0x1;
                break;
            }
            case 0x2: {
                if (this.state != 0x1) {
                    break;
                }
                this.state = 0x2;
                this.timer = 0x1;
                this.choice = 0x2;
                break;
            }
        }
    }

    /**
     * Returns 0 on every call except the one that settles the bet. timer starts at 1 and rises by
     * one per call, so the 100th call after input reaches 101, passes the > 100 test and settles.
     * timer is then 0, so later calls return 0 as well. Pick 1 wins on faceValue 3 or more, and
     * pick 2 wins below 3. battleResult becomes 2 on a win and 3 on a loss.
     */
    public final int advanceRoll() {
        if (this.state == 0x1) {
            return 0;
        }
        if (this.timer == 0x0) {
            return 0;
        }
        ++this.timer;
        this.faceValue = UiRenderer.randomBelow(0x6);
        if (this.timer > 100) {
            this.timer = 0;
            this.state = 0x3;
            if (this.choice == 0x1) {
                if (this.faceValue < 3) {
                    this.playerWon = false;
                } else {
                    this.playerWon = true;
                }
            }
            if (this.choice == 0x2) {
                if (this.faceValue < 3) {
                    this.playerWon = true;
                } else {
                    this.playerWon = false;
                }
            }
            if (this.playerWon) {
                UiRenderer.setBanner("\u4f60\u8d62\u4e86\uff01\uff01\uff01");
            } else {
                UiRenderer.setBanner("\u4f60\u8f93\u4e86\uff01\uff01\uff01");
            }
            if (this.playerWon) {
                GameData.battleResult = 0x2;
            } else {
                GameData.battleResult = 0x3;
            }
            return this.faceValue + 1;
        }
        return 0;
    }

    public final void draw() {
        final int diceSize = 65;
        final int x = (GameData.screenWidth - diceSize) / 0x2;
        final int y = 120;
        UiRenderer.clearScreen(-16777216);
        // faceValue picks a 65-pixel cell along the strip; face 4, for example, starts at x = 260.
        UiRenderer.drawImageRegion(this.image, this.faceValue * diceSize, 0, diceSize, diceSize, x, y);
        if (this.state == 0x1) {
            UiRenderer.drawScrollText("\u9009\u62e9 [\u62bc\u5927] \u6216\u8005 [\u62bc\u5c0f] \u5c31\u5f00\u59cb\u4e22\u9ab0\u5b50", 20, 10, GameData.screenWidth - 40, 100, 0x0, -16410903, 1);
            UiRenderer.drawTextWithShadow("\u62bc\u5927", 0x2, GameData.screenHeight - UiRenderer.fontHeight, -1, 1);
            // The right label is placed as if it were two characters wide, leaving a 2-pixel
            // margin like the left label.
            UiRenderer.drawTextWithShadow("\u62bc\u5c0f", GameData.screenWidth - (UiRenderer.charWidth << 0x1) - 0x2, GameData.screenHeight - UiRenderer.fontHeight, -1, 1);
        }
    }
}
