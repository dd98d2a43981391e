/*
 * Provides a static drawing and text layer for an MIDP game: it holds the shared Graphics target,
 * font metrics and images, and draws panels, wrapped and scrolling text, typed-out dialog,
 * digit-strip numbers, banners, flashes and screen transitions onto that target. Callers must
 * assign graphics and construct the renderer once before drawing, since the constructor fills the
 * font metrics, decodeTable and the images. drawScrollText caches its wrapped lines, caret and
 * scroll position, and decides when to rewrap by comparing a hash with lastTextHash; drawDialog
 * keys its own state on that same field. The file also holds resource-text loading and splitting
 * helpers, random and sine-table helpers, and a character picker driven by initWordData,
 * loadWordPages and handleKey.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {
    /**
     * Drawing target for every draw method. It must be assigned before any of them runs, because
     * none of them checks it for null.
     */
    public static Graphics graphics;
    /**
     * Text from the last successful readResourceText call, with placeholders expanded.
     * loadWordPages slices it at 100, 200 and 300, so it must hold at least 300 characters by
     * then.
     */
    public static String loadedText;
    public static String[] textLines;
    public static String prefix = "";
    public static String loadingTip = "";
    /**
     * Wrapped lines of the text last laid out by drawScrollText. scrollBy also reads them to clamp
     * the caret column to the target line's length.
     */
    private static Vector wrappedLines;
    private static StringBuffer lineBuffer;
    /**
     * Index of the first visible wrapped line, kept between 0 and maxScroll wherever it is
     * stepped.
     */
    private static int scrollOffset;
    private static int maxScroll;
    private static int lineHeight;
    private static int lineCount;
    /**
     * Inner width and height used by the last wrap. They are updated only when drawScrollText
     * rewraps.
     */
    private static int viewHeight = 100;
    private static int viewWidth = 100;
    /**
     * Clip rectangle captured when drawScrollText rewraps and restored after each of its draws. A
     * later call with unchanged text therefore restores the clip from the time of the wrap, not
     * the current one.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    /**
     * Width of one CJK ideograph in font. The message, banner, label and measuring helpers use it
     * as a fixed per-character advance.
     */
    public static byte charWidth;
    public static byte fontHeight;
    /**
     * Hash of the text last wrapped by drawScrollText or the key last wrapped by drawDialog.
     * Setting it to -1 forces the next call of either to rewrap, and two different strings with
     * equal hashes would not trigger a rewrap.
     */
    private static int lastTextHash = -1;
    /**
     * Caret position inside wrappedLines, stepped by one column whenever the text length changes
     * and moved between lines by scrollBy.
     */
    private static int cursorLine;
    private static int cursorColumn;
    /**
     * Length of the previous text. drawScrollText compares against it to tell deletion from
     * insertion, and scrollBy treats 0 as no text laid out yet.
     */
    private static int lastTextLength;
    private static boolean scrollable;
    public static Font font;
    private static Font savedFont;
    private static String message;
    /**
     * The starting value of -40 keeps drawMessage idle, because it draws only while messageY is at
     * least -30.
     */
    public static int messageY = -40;
    private static int messageX;
    private static String banner;
    private static int bannerY = -40;
    private static int bannerX;
    /**
     * 0 means idle. Values 1 to 60 are the frames of the banner animation, advanced once per
     * drawBanner call.
     */
    private static int bannerPhase;
    /**
     * Per-instance dialog state: the wrapped dialog lines, shown two per page.
     */
    private String[] dialogLines;
    /**
     * Slide-in frame counter from 0 to 5. The panel is fully raised at 5.
     */
    private int dialogStep;
    /**
     * Which line of the current page is typing: 0 for the first, 1 for the second.
     */
    private int dialogSubIndex;
    private int dialogCharIndex;
    /**
     * Index of the first line on the current page. nextDialogPage advances it by 2.
     */
    private int dialogPage;
    /**
     * Set when the last line of a page has been fully typed. nextDialogPage consumes it.
     */
    private boolean dialogDone;
    private static Random random;
    /**
     * Eight outline colours indexed by the animation frame in drawFocusRect, fading from white to
     * a dark gray.
     */
    private static int[] focusColors;
    /**
     * Ten opaque grays stepping from white down to nearly black.
     */
    public static final int[] grayRamp;
    private static Image iconImage;
    private static Image cornerImage;
    public static Image starImage;
    public static Image spImage;
    public static Image devImage;
    public static Image soundImage;
    public static Image titleImage;
    public static Image tabImage;
    public static Image backgroundImage;
    private static Image bg2Image;
    private static Image okImage;
    private static Image returnImage;
    private static Image menuImage;
    private static Image mapImage;
    private static Image noImage;
    private static Image nightImage;
    private static Image hitImage;
    // Byte substitution table used to decode ".flt" images
    private static byte[] decodeTable;
    /**
     * Number of frames the hit flash has left to draw. startHitFlash sets it to 3.
     */
    private static int hitFlashFrames;
    /**
     * startShake arms the effect by writing 10 into the first slot when that slot is 0. The other
     * twelve rows hold pairs of small signed values.
     */
    public static int[][] spriteOffsets;
    /**
     * startFlash arms this by writing 20 into slot 0 when it is 0. The twenty entries after it
     * alternate in pairs between opaque red and opaque black.
     */
    public static int[] flashColors;
    /**
     * Three 100-character pages cut from loadedText by loadWordPages. Each page is read as ten
     * rows of ten characters.
     */
    private static String[] textPages;
    /**
     * Characters picked so far with handleKey. No more are appended once it holds four.
     */
    public static String typedText;
    public static int selectedRow;
    public static int cursorIndex;
    /**
     * Picker row: 0 is the four-entry command row, and 1 to 10 select a row of ten characters on
     * page selectedRow.
     */
    public static int mode;
    public static Image[] pageImages;
    /**
     * Sine of 0 to 90 degrees in 18 equal steps, scaled so that sin 90 equals 256.
     */
    private static final int[] sineTable;
    private static final int sineStep;
    /**
     * Phase counter that drawWaterReflection advances by one each frame to move its ripple.
     */
    private static long animTick;

    /**
     * Sets up font metrics, reads the byte table and loads the shared images. It must run before
     * any .flt image is loaded and before any draw call that uses these images.
     */
    UiRenderer() {
        // Font.getFont(0, 0, 8) is the system face, plain style, small size. Its height becomes
        // both lineHeight and fontHeight.
        lineHeight = fontHeight = (byte) (font = Font.getFont(0, 0, 8)).getHeight();
        charWidth = (byte) font.charWidth('\u4f53');
        wrappedLines = new Vector();
        lineBuffer = new StringBuffer();

        String path = "/sys/sr.dat";
        String zeroStr = "0";
        try {
            Class cls = zeroStr.getClass();
            // The table is read before any image is loaded, because loadEncodedImage maps each
            // byte of a .flt resource through decodeTable. A failure here is swallowed.
            InputStream stream = GameCanvas.openResource(cls, path);
            InputStream stream1 = stream;
            stream.read(decodeTable);
            stream1.close();
        } catch (Exception e) {
        }

        // loadImage returns null for a missing .png instead of throwing, so a missing file only
        // shows up later, when that image is drawn.
        backgroundImage = loadImage("/sys/bg.png");
        iconImage = loadImage("/sys/util.png");
        cornerImage = loadImage("/sys/coner.png");
        starImage = loadImage("/sys/star.png");
        bg2Image = loadImage("/sys/bg2.png");
        okImage = loadImage("/sys/ok.png");
        noImage = loadImage("/sys/no.png");
        returnImage = loadImage("/sys/return.png");
        menuImage = loadImage("/sys/menu.png");
        mapImage = loadImage("/sys/map.png");
        nightImage = loadImage("/sys/night.png");
        hitImage = loadImage("/sys/hit.png");
        // This path ends in ".p", so loadImage skips its 5-byte header before decoding.
        soundImage = loadImage("/sys/1snd.p");
        spImage = loadImage("/sys/sp.png");
        devImage = loadImage("/sys/dev.png");
    }

    /**
     * Reads the whole resource one byte at a time, decodes it as UTF-8 and expands placeholders.
     * It stores the result in loadedText and returns it, or returns null if anything throws,
     * including when the resource is absent.
     */
    public static String readResourceText(String path) {
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int read;
            while ((read = resourceAsStream.read()) != -1) {
                stream.write(read);
            }
            resourceAsStream.close();
            loadedText = null;
            loadedText = expandPlaceholders(loadedText = new String(stream.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
        return loadedText;
    }

    /**
     * Returns the text inside each {...} group. The array has one slot per '}', so a '}' with no
     * open '{' leaves a null slot at the end. For example, "{ab}{}x" gives ["ab", ""].
     */
    public static String[] splitBraced(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '}') {
                count++;
            }
        }
        if (count <= 0) {
            return null;
        }
        String[] result = new String[count];
        int start = 0;
        int end = 0;
        int out = 0;
        for (int i = 0; i < text.length(); i++) {
            char charAt = text.charAt(i);
            // A '{' restarts the group, so with nested braces only the innermost opening counts.
            // start is at least 1 here, which is what the start > 0 test at the closing brace
            // relies on.
            if ('{' == charAt) {
                start = i + 1;
                end = i + 1;
            } else if ('}' == charAt) {
                if (start > 0 && end > 0) {
                    if (start < end) {
                        result[out] = text.substring(start, end);
                    } else {
                        result[out] = "";
                    }
                    out++;
                }
                start = 0;
                end = 0;
            } else {
                end++;
            }
        }
        return result;
    }

    /**
     * Splits on '\n' and returns null when there is none. Each '\r' becomes a space instead of
     * being removed, and a trailing newline leaves the last slot null. For example, "a\r\nb\n"
     * gives ["a ", "b", null].
     */
    public static String[] splitLines(String text) {
        int count = 0;
        String noCr = text.replace('\r', ' ');
        for (int i = 0; i < noCr.length(); i++) {
            if (noCr.charAt(i) == '\n') {
                count++;
            }
        }
        if (count <= 0) {
            return null;
        }
        String[] result = new String[count + 1];
        int start = 0;
        int end = 0;
        int out = 0;
        for (int i = 0; i < noCr.length(); i++) {
            if ('\n' == noCr.charAt(i)) {
                result[out] = noCr.substring(start, end);
                out++;
                start = i + 1;
                end = i + 1;
            } else {
                end++;
            }
        }
        // Adds the text after the last newline only when it is non-empty.
        if (end > start) {
            result[out] = noCr.substring(start, end);
        }
        return result;
    }

    /**
     * Behaves like splitLines with any separator: returns null when the separator is absent. For
     * example, "x,,y" split on ',' gives ["x", "", "y"].
     */
    public static String[] splitByChar(String text, char separator) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                count++;
            }
        }
        if (count <= 0) {
            return null;
        }
        String[] result = new String[count + 1];
        int start = 0;
        int end = 0;
        int out = 0;
        for (int i = 0; i < text.length(); i++) {
            if (separator == text.charAt(i)) {
                result[out] = text.substring(start, end);
                out++;
                start = i + 1;
                end = i + 1;
            } else {
                end++;
            }
        }
        if (end > start) {
            result[out] = text.substring(start, end);
        }
        return result;
    }

    // Replaces each "%a" with the player's name (npcNames[heroType]); stops at the first other "%" sequence
    private static String expandPlaceholders(String text) {
        if (text == null) {
            return text;
        }

        int indexOf;
        int length;
        // 37 is '%'. Each replacement builds a new string, and the search starts again from its
        // beginning, with length taken from the string checked in the body.
        for (; (indexOf = text.indexOf(37)) >= 0; text = new StringBuffer().append(text.substring(0, indexOf)).append(GameData.npcNames[GameData.heroType]).append(text.substring(indexOf + 2, length)).toString()) {
            length = text.length();
            char charAt;
            if ((charAt = text.charAt(indexOf + 1)) != 'a') {
                break;
            }
        }
        return text;
    }

    /**
     * When shadow is positive, an opaque black copy is drawn one pixel down and right first.
     * Anchor 0 is treated as TOP|LEFT by MIDP.
     */
    public static void drawTextWithShadow(String text, int x, int y, int color, int shadow) {
        graphics.setFont(font);
        if (shadow > 0) {
            graphics.setColor(-16777216);
            graphics.drawString(text, x + 1, y + 1, 0);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Assumes every character is charWidth wide. For example, 5 characters at charWidth 12 give
     * 60, even for narrow Latin text.
     */
    public static int measureText(String text) {
        if (text == null) {
            return 0;
        }
        return charWidth * text.length();
    }

    /**
     * Starts the message at mid-screen, centred with the fixed per-character advance.
     */
    public static void setMessage(String text) {
        message = text;
        messageY = GameData.screenHeight / 2;
        messageX = (GameData.screenWidth - text.length() * charWidth) / 2;
    }

    /**
     * The message rises 3 pixels per call until messageY drops below -30. With screenHeight 320 it
     * starts at 160 and is drawn 64 times.
     */
    public static void drawMessage() {
        if (messageY < -30) {
            return;
        }
        graphics.setColor(-16777216);
        graphics.drawString(message, messageX, messageY, 0);
        graphics.setColor(-1);
        graphics.drawString(message, messageX - 1, messageY - 1, 0);
        messageY -= 3;
    }

    /**
     * Starts the banner at phase 1 on the vertical centre line. The text is centred with the fixed
     * per-character advance.
     */
    public static void setBanner(String text) {
        banner = text;
        bannerY = GameData.screenHeight / 2;
        bannerX = (GameData.screenWidth - text.length() * charWidth) / 2;
        bannerPhase = 1;
    }

    public static void drawBanner() {
        if (bannerPhase == 0) {
            return;
        }
        // Phases 1 to 10 grow two white lines one tenth of the screen width per frame, the first
        // from the right edge and the second, one pixel lower, from the left edge.
        if (bannerPhase > 0 && bannerPhase <= 10) {
            int step = GameData.screenWidth / 10;
            graphics.setColor(-1);
            graphics.drawLine(GameData.screenWidth - step * bannerPhase, bannerY, GameData.screenWidth, bannerY);
            graphics.drawLine(0, bannerY + 1, step * bannerPhase, bannerY + 1);
        } else if (bannerPhase > 10 && bannerPhase <= 25) {
            int half = bannerPhase - 10;
            graphics.setColor(0);
            graphics.fillRect(0, bannerY - half, GameData.screenWidth, half + half);
            graphics.setColor(-1);
            graphics.drawLine(0, bannerY - half, GameData.screenWidth, bannerY - half);
            graphics.drawLine(0, bannerY + half, GameData.screenWidth, bannerY + half);
        } else if (bannerPhase > 25 && bannerPhase <= 50) {
            graphics.setColor(0);
            graphics.fillRect(0, bannerY - 15, GameData.screenWidth, 30);
            graphics.setColor(-1);
            graphics.drawLine(0, bannerY - 15, GameData.screenWidth, bannerY - 15);
            graphics.drawLine(0, bannerY + 15, GameData.screenWidth, bannerY + 15);
            graphics.setColor(-1);
            graphics.drawString(banner, bannerX, bannerY - 10, 0);
        }
        if (++bannerPhase > 60) {
            bannerPhase = 0;
        }
    }

    /**
     * Wraps text to the view, keeps the caret and scroll offset in step with edits, draws the
     * visible lines inside a clip, and for styles 1 and 3 draws a scrollbar. Styles 2 and 3 draw a
     * panel behind the text. It returns the unpadded y.
     */
    public static int drawScrollText(String text, int x, int y, int width, int height, int style, int color, int shadow) {
        int origX = x;
        int origY = y;
        int origWidth = width;
        int origHeight = height;
        // Styles 2 and 3 pad the text area 5 pixels inside the panel on every side.
        if (style == 3 || style == 2) {
            x += 5;
            y += 5;
            width -= 10;
            height -= 10;
        }
        // Layout is rebuilt only when the text hash changes. A null text redraws the previous
        // lines.
        if (text != null && text.hashCode() != lastTextHash) {
            lineCount = 0;
            maxScroll = 0;
            scrollOffset = 0;
            scrollable = false;
            wrappedLines.removeAllElements();
            lineBuffer.delete(0, lineBuffer.length());
            cursorLine = 0;
            savedClipX = graphics.getClipX();
            savedClipY = graphics.getClipY();
            savedClipWidth = graphics.getClipWidth();
            savedClipHeight = graphics.getClipHeight();
            savedFont = graphics.getFont();
            viewWidth = width;
            viewHeight = height;
            // '&' and '\n' end a line and '\r' is dropped. A line is also flushed as soon as its
            // width exceeds viewWidth - charWidth, so the character that crossed that limit stays
            // on it. With viewWidth 100 and charWidth 12, the limit is 88 pixels.
            for (int k = 0; k < text.length(); k++) {
                char charAt;
                if ((charAt = text.charAt(k)) != '&' && charAt != '\n') {
                    if (charAt != '\r') {
                        lineBuffer.append(charAt);
                    }
                } else {
                    wrappedLines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                }
                if (font.stringWidth(lineBuffer.toString()) > viewWidth - charWidth) {
                    wrappedLines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                } else if (text.length() - 1 == k) {
                    wrappedLines.addElement(lineBuffer.toString());
                }
            }
            lineCount = wrappedLines.size();
            // A shorter text steps the caret back one column and a longer one steps it forward,
            // crossing to the neighbouring line at a line edge. scrollable still holds false from
            // the reset above at this point.
            if (lastTextLength != text.length()) {
                if (lastTextLength > text.length()) {
                    if (cursorLine > 0) {
                        if (--cursorColumn <= 0) {
                            cursorColumn = wrappedLines.elementAt(cursorLine - 1).toString().length();
                            cursorLine--;
                            if (scrollable) {
                                scrollOffset = --scrollOffset < 0 ? 0 : scrollOffset;
                            }
                        }
                    } else {
                        cursorColumn = --cursorColumn < 0 ? 0 : cursorColumn;
                    }
                } else if (cursorLine < lineCount - 1) {
                    if (++cursorColumn > wrappedLines.elementAt(cursorLine).toString().length()) {
                        cursorColumn = 1;
                        if (wrappedLines.size() > 1) {
                            cursorLine++;
                        }
                        if (scrollable) {
                            scrollOffset = ++scrollOffset > maxScroll ? maxScroll : scrollOffset;
                        }
                    }
                } else {
                    cursorColumn = ++cursorColumn > wrappedLines.elementAt(cursorLine).toString().length() ? wrappedLines.elementAt(cursorLine).toString().length() : cursorColumn;
                }
                lastTextLength = text.length();
            }
            // Scrolling is needed when all lines are taller than the view. maxScroll rounds the
            // overflow up to whole lines: 10 lines of 12 pixels in a 100-pixel view give
            // (120+11-100)/12 = 2.
            if (scrollable = lineCount * lineHeight > viewHeight) {
                maxScroll = (lineCount * lineHeight + lineHeight - 1 - viewHeight) / lineHeight;
            }
            boolean scrollableNow = scrollable;
            lastTextHash = text.hashCode();
            // When the caret line lies past the last line visible at maxScroll, the offset follows
            // it.
            if (scrollable && cursorLine > lineCount - maxScroll - 1) {
                scrollOffset = cursorLine - (lineCount - maxScroll - 1);
            }
        }
        int size = wrappedLines.size();
        if (style == 3) {
            drawBackgroundPanel(origX, origY, origWidth, origHeight);
        } else if (style == 2) {
            drawBackgroundPanel(origX, origY, origWidth, origHeight);
        }
        graphics.setFont(font);
        // The clip stays one pixel outside the text area and 9 pixels wider, so shadows and edge
        // pixels are not cut off.
        graphics.setClip(x - 1, y - 1, viewWidth + 9, viewHeight + 2);
        for (int k = 0; k < wrappedLines.size(); k++) {
            if (shadow != 0) {
                graphics.setColor(-16711423);
                // Each line k sits at y + (k - scrollOffset) * lineHeight. Lines above or below
                // the view fall outside the clip.
                graphics.drawString(wrappedLines.elementAt(k).toString(), x + 1, y + k * lineHeight - scrollOffset * lineHeight + 1, 0);
            }
            graphics.setColor(color);
            graphics.drawString(wrappedLines.elementAt(k).toString(), x, y + k * lineHeight - scrollOffset * lineHeight, 0);
        }
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        if (savedFont != null) {
            graphics.setFont(savedFont);
        }
        // The track is tiled every 2 pixels between 7-pixel end caps at x + width. The thumb moves
        // (height - 14) / (hidden lines) pixels per scroll step. With height 100, 10 lines of 12
        // pixels and 8 visible lines, that is 43 pixels per step.
        if (scrollable && (style == 1 || style == 3)) {
            int scroll = scrollOffset;
            int thumbSteps = size - viewHeight / lineHeight;
            int scrollIndex = scroll;
            int boxHeight = height;
            int boxY = y;
            int boxRight = x + width;
            for (int ty = boxY + 7; ty < boxY + boxHeight - 7; ty += 2) {
                drawImageRegion(iconImage, 25, 12, 9, 2, boxRight, ty);
            }
            drawImageRegion(iconImage, 77, 0, 9, 7, boxRight, boxY);
            drawImageRegion(iconImage, 77, 7, 9, 7, boxRight, boxY + boxHeight - 7);
            int thumbGap = (boxHeight - 14) / thumbSteps;
            drawImageRegion(iconImage, 16, 9, 9, 5, boxRight, boxY + 7 + thumbGap * scrollIndex);
        }
        return origY;
    }

    /**
     * Forces the next drawScrollText or drawDialog call to rebuild its layout, even for the same
     * string.
     */
    public static void resetScroll() {
        lastTextHash = -1;
    }

    /**
     * Moves the caret one line down (delta -2) or up (delta -1), clamping the column to the target
     * line's length. The scroll offset also moves one step within [0, maxScroll]. It returns -100
     * before any text has been laid out, and otherwise returns delta.
     */
    public static int scrollBy(int delta) {
        if (lastTextLength == 0) {
            return -100;
        }
        switch (delta) {
            case -2:
                if (cursorLine < lineCount - 1) {
                    if (cursorColumn > wrappedLines.elementAt(cursorLine + 1).toString().length()) {
                        cursorColumn = wrappedLines.elementAt(cursorLine + 1).toString().length();
                    }
                    cursorLine++;
                }
                if (scrollable) {
                    scrollOffset = ++scrollOffset > maxScroll ? maxScroll : scrollOffset;
                }
                break;
            case -1:
                if (cursorLine > 0) {
                    if (cursorColumn > wrappedLines.elementAt(cursorLine - 1).toString().length()) {
                        cursorColumn = wrappedLines.elementAt(cursorLine - 1).toString().length();
                    }
                    cursorLine--;
                }
                if (scrollable) {
                    scrollOffset = --scrollOffset < 0 ? 0 : scrollOffset;
                }
                break;
            default:
                break;
        }
        return delta;
    }

    /**
     * Draws a one-pixel black shadow and then the coloured text, both anchored TOP|LEFT (20).
     */
    private static void drawLabel(String text, int x, int y, int w, int color, Graphics graphics) {
        graphics.setColor(0);
        graphics.drawString(text, 11, y + 1, 20);
        graphics.setColor(color);
        graphics.drawString(text, 10, y, 20);
    }

    /**
     * Splits on '\n' and '&', and breaks a line once the characters before the current one are
     * wider than maxWidth. A line can therefore end up to one character over the limit. Every line
     * is trimmed, and the method returns null for null, empty or all-blank text, or on any
     * exception.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        try {
            if (text == null || text.equals("")) {
                return null;
            }
            String trimmed = text.trim();
            int lineStart = 0;
            Vector lines = new Vector();
            for (int pos = 0; pos < trimmed.length(); pos++) {
                String ch;
                if (!(ch = trimmed.substring(pos, pos + 1)).equals("\n") && !ch.equals("&")) {
                    if (font.stringWidth(trimmed.substring(lineStart, pos).trim()) > maxWidth) {
                        lines.addElement(trimmed.substring(lineStart, pos).trim());
                        lineStart = pos;
                    }
                } else {
                    lines.addElement(trimmed.substring(lineStart, pos).trim());
                    lineStart = pos + 1;
                }
            }
            if (lineStart != trimmed.length()) {
                lines.addElement(trimmed.substring(lineStart).trim());
            }
            if (lines.isEmpty()) {
                return null;
            }
            String[] result = new String[lines.size()];
            for (int pos = 0; pos < result.length; pos++) {
                result[pos] = (String) lines.elementAt(pos);
            }
            return result;
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Slides a 100-pixel panel up over five calls, then types key one character per call, two
     * wrapped lines per page. text is drawn above it as a label. The page stays until
     * nextDialogPage is called.
     */
    public final void drawDialog(String text, String key, int speed) {
        // This shares lastTextHash with drawScrollText, so calling the two alternately makes each
        // one restart its layout.
        if (key.hashCode() != lastTextHash) {
            dialogStep = 0;
            dialogSubIndex = 0;
            dialogCharIndex = 0;
            dialogPage = 0;
            dialogDone = false;
            dialogLines = wrapText(key, GameData.screenWidth - 25, font);
            lastTextHash = key.hashCode();
        }
        if (dialogStep < 5) {
            dialogStep++;
            // The panel top is screenHeight - 20 * step. It reaches screenHeight - 100 at step 5,
            // and that same call also draws the text.
            drawBackgroundPanel(0, GameData.screenHeight - 20 * dialogStep, GameData.screenWidth, 100);
        }
        if (dialogStep >= 5) {
            drawBackgroundPanel(0, GameData.screenHeight - 100, GameData.screenWidth, 100);
            graphics.setFont(font);
            String shown = text;
            if (text != null) {
                drawLabel(shown, 10, GameData.screenHeight - 92, 20, -1063680, graphics);
            }
            // Sub-index 0 shows a prefix of the first line. Sub-index 1 shows the first line in
            // full and a prefix of the second.
            if (dialogSubIndex == 0) {
                if (dialogLines[dialogPage] != null) {
                    drawLabel(dialogLines[dialogPage].substring(0, dialogCharIndex), 10, GameData.screenHeight - 92 + fontHeight, 20, 16777215, graphics);
                }
            } else {
                if (dialogLines[dialogPage] != null) {
                    drawLabel(dialogLines[dialogPage], 10, GameData.screenHeight - 92 + fontHeight, 20, 16777215, graphics);
                }
                if (dialogLines[dialogPage] != null) {
                    drawLabel(dialogLines[dialogPage + 1].substring(0, dialogCharIndex), 10, GameData.screenHeight - 92 + (fontHeight << 1), 20, 16777215, graphics);
                }
            }
            // Typing continues until the prefix covers the whole line. It then moves to the second
            // line if the page has one, or marks the page done and keeps the sub-index on the last
            // typed line. A single line "abc" takes four calls to show fully, then one more call
            // to become done.
            if (dialogCharIndex <= dialogLines[dialogPage + dialogSubIndex].length() - 1) {
                dialogCharIndex++;
                return;
            }
            dialogSubIndex++;
            if (dialogSubIndex <= 1 && dialogPage + dialogSubIndex <= dialogLines.length - 1) {
                dialogCharIndex = 0;
                return;
            }
            dialogSubIndex--;
            dialogDone = true;
        }
    }

    // Returns 1 once the last page of the dialog has been shown, otherwise 0
    public final int nextDialogPage() {
        // While a page is still typing, nothing changes and 0 is returned, so input during typing
        // is ignored.
        if (dialogDone) {
            dialogDone = false;
            if (dialogPage + dialogSubIndex >= dialogLines.length - 1) {
                dialogSubIndex = 0;
                dialogPage = 0;
                dialogCharIndex = 0;
                // Resetting dialogStep makes the panel slide in again the next time drawDialog
                // runs.
                dialogStep = 0;
                return 1;
            }
            dialogPage += 2;
            dialogSubIndex = 0;
            dialogCharIndex = 0;
        }
        return 0;
    }

    /**
     * Returns 0 for a bound below 2, and otherwise the absolute value of nextInt modulo the bound.
     * For example, bound 6 with nextInt -17 gives 5.
     */
    public static int randomBelow(int bound) {
        if (bound <= 0) {
            return 0;
        }
        if (bound < 2) {
            return 0;
        }
        int r;
        if ((r = random.nextInt()) < 0) {
            r = -r;
        }
        return r % bound;
    }

    /**
     * Returns a value in [min, max), or min when the range is empty. For example, (3, 8) with
     * nextInt 12 gives 3 + 12 % 5 = 5.
     */
    public static int randomRange(int min, int max) {
        if (min >= max) {
            return min;
        }
        int r = random.nextInt();
        int span = max - min;
        if (r < 0) {
            r = -r;
        }
        return min + r % span;
    }

    public static int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Drops the sound, sp and dev images, which only the constructor loads, and loads the title
     * and tab images only if they are absent.
     */
    public static void loadTitleImages() {
        soundImage = null;
        spImage = null;
        devImage = null;
        if (titleImage == null) {
            titleImage = loadImage("/sys/1tit1.png");
        }
        if (tabImage == null) {
            tabImage = loadImage("/sys/tb.png");
        }
    }

    public static void unloadTitleImages() {
        titleImage = null;
        tabImage = null;
    }

    /**
     * Chooses the loader by path suffix: "flt" is byte-mapped, a trailing "p" means a 5-byte
     * header is skipped, and anything else goes through Image.createImage. The result is null when
     * the resource is missing or fails to decode.
     */
    public static Image loadImage(String path) {
        Image image = null;
        String clsStr = "0";
        if (path.endsWith("flt")) {
            return loadEncodedImage(path);
        }
        if (path.endsWith("p")) {
            try {
                InputStream s;
                if ((s = clsStr.getClass().getResourceAsStream(path)) != null) {
                    // ".p" resources carry a 5-byte header before the image data
                    s.skip(5L);
                    image = Image.createImage(s);
                    s.close();
                    return image;
                }
                return null;
            } catch (Exception e) {
                return image;
            }
        }
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
        }
        return image;
    }

    /**
     * Reads available() bytes, replaces each one with decodeTable at its unsigned value, and
     * decodes the result as an image. It returns null when the resource is absent or decoding
     * throws.
     */
    private static Image loadEncodedImage(String path) {
        Image image = null;
        byte[] bs = null;
        String clsStr = "0";
        int length = 0;
        try {
            InputStream s;
            if ((s = clsStr.getClass().getResourceAsStream(path)) == null) {
                return null;
            }
            bs = new byte[length = s.available()];
            s.read(bs);
            s.close();
        } catch (Exception e) {
        }
        for (int i = 0; i < length; i++) {
            bs[i] = decodeTable[bs[i] & 255];
        }
        try {
            image = Image.createImage(bs, 0, length);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Draws the 7x9 cell at the top-left of the util sheet. drawIconRight draws the cell next to
     * it.
     */
    public static void drawIconLeft(int x, int y) {
        drawImageRegion(iconImage, 0, 0, 7, 9, x, y);
    }

    public static void drawIconRight(int x, int y) {
        drawImageRegion(iconImage, 7, 0, 7, 9, x, y);
    }

    public static void drawIconEdge(int x, int y) {
        drawImageRegion(iconImage, 77, 7, 9, 7, 185, y);
    }

    public static void drawOkButton(int x, int y) {
        graphics.drawImage(okImage, 0, y, 0);
    }

    public static void drawReturnButton(int x, int y) {
        graphics.drawImage(returnImage, x, y, 0);
    }

    public static void drawMenuButton(int x, int y) {
        graphics.drawImage(menuImage, 0, y, 0);
    }

    public static void drawMapButton(int x, int y) {
        graphics.drawImage(mapImage, x, y, 0);
    }

    public static void drawNoButton(int x, int y) {
        graphics.drawImage(noImage, x, y, 0);
    }

    /**
     * Draws a 10x14 base icon, then clamps the rating to 0 to 5. A rating of 0 overlays a 12x11
     * cell. Otherwise it draws one 4-pixel mark per point, 5 pixels apart from x+11, so rating 3
     * puts marks at x+11, x+16 and x+21.
     */
    public static void drawRating(int x, int y, int rating) {
        drawImageRegion(iconImage, 51, 0, 10, 14, x, y);
        if (rating < 0) {
            rating = 0;
        }
        if (rating > 5) {
            rating = 5;
        }
        if (rating == 0) {
            drawImageRegion(iconImage, 65, 0, 12, 11, x, y);
            return;
        }
        for (int k = 0; k < rating; k++) {
            drawImageRegion(iconImage, 61, 0, 4, 14, x + 11 + k * 5, y);
        }
    }

    /**
     * Fills the box, draws light-gray edge lines one pixel inside it that stop 8 pixels short of
     * each corner, and stamps the corner sprite four times. Sprite transforms 0, 2, 6 and 3 (none,
     * mirror, rotate 270, rotate 180) orient it for the top-left, top-right, bottom-left and
     * bottom-right corners.
     */
    public static void drawPanel(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(-4473925);
        graphics.drawLine(x + 8, y + 1, x + w - 8, y + 1);
        graphics.drawLine(x + 8, y + h - 2, x + w - 8, y + h - 2);
        graphics.drawLine(x + 1, y + 8, x + 1, y + h - 8);
        graphics.drawLine(x + w - 2, y + 8, x + w - 2, y + h - 8);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 0, x, y, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 2, x + w - 8, y, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 6, x, y + h - 8, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 3, x + w - 8, y + h - 8, 20);
    }

    /**
     * The width is clamped to the background image. The height is covered by stacking that image:
     * h 100 with a 40-pixel tile gives two full tiles and a 20-pixel strip. The frame then uses
     * the clamped width.
     */
    public static void drawBackgroundPanel(int x, int y, int w, int h) {
        if (w > backgroundImage.getWidth()) {
            w = backgroundImage.getWidth();
        }
        int tileHeight = backgroundImage.getHeight();
        if (h <= tileHeight) {
            drawImageRegion(backgroundImage, 0, 0, w, h, x, y);
        } else {
            int full = h / tileHeight;
            int rest = h % tileHeight;
            for (int k = 0; k < full; k++) {
                drawImageRegion(backgroundImage, 0, 0, w, tileHeight, x, y + k * tileHeight);
            }
            if (rest > 0) {
                drawImageRegion(backgroundImage, 0, 0, w, rest, x, y + full * tileHeight);
            }
        }
        graphics.setColor(-4473925);
        graphics.drawLine(x + 8, y + 1, x + w - 8, y + 1);
        graphics.drawLine(x + 8, y + h - 2, x + w - 8, y + h - 2);
        graphics.drawLine(x + 1, y + 8, x + 1, y + h - 8);
        graphics.drawLine(x + w - 2, y + 8, x + w - 2, y + h - 8);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 0, x, y, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 2, x + w - 8, y, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 6, x, y + h - 8, 20);
        graphics.drawRegion(cornerImage, 0, 0, 8, 8, 3, x + w - 8, y + h - 8, 20);
    }

    /**
     * Draws the whole background image but limits the two horizontal rules to the screen width.
     */
    public static void drawTopBar(int x, int y) {
        int width;
        if ((width = backgroundImage.getWidth()) > GameData.screenWidth) {
            width = GameData.screenWidth;
        }
        int height = backgroundImage.getHeight();
        graphics.drawImage(backgroundImage, x, y, 0);
        graphics.setColor(-4473925);
        graphics.drawLine(x, y + 1, x + width, y + 1);
        graphics.drawLine(x, y + height - 2, x + width, y + height - 2);
    }

    /**
     * Places two copies of bg2 side by side and draws a vertical rule one pixel inside each outer
     * edge.
     */
    public static void drawWideBar(int x, int y) {
        int width = bg2Image.getWidth();
        int height = bg2Image.getHeight();
        graphics.drawImage(bg2Image, x, y, 0);
        graphics.drawImage(bg2Image, x + width, y, 0);
        graphics.setColor(-4473925);
        graphics.drawLine(x + 1, y, x + 1, y + height);
        graphics.drawLine(x + width + width - 2, y, x + width + width - 2, y + height);
    }

    public static void drawFocusRect(int x, int y, int w, int h) {
        // screenTicks acts as the animation clock: the colour and inset step through 8 frames. A
        // negative screenTicks gives a negative index.
        int idx = GameData.screenTicks % 8;
        graphics.setColor(focusColors[idx]);
        // The inset grows from 0 to 3 as the colour darkens. The rectangle expands outward by that
        // much on every side, plus one extra pixel in height, so frame 5 grows it by 2.
        int inset = idx >> 1;
        graphics.drawRect(x - inset, y - inset, w + inset + inset, h + inset + inset + 1);
    }

    /**
     * The image is a strip of 13 equal cells: 0 to 9 are digits, cell 10 is a prefix drawn in mode
     * 1 for non-negative values, and cell 11 is drawn before negatives. Glyphs advance digitWidth
     * - 1 so they overlap by a pixel. The return value is the x after the last glyph.
     */
    public static int drawNumber(Image image, int x, int y, long value, int mode) {
        int started = 0;
        int digitWidth = image.getWidth() / 13;
        int height = image.getHeight();
        if (value == 0) {
            if (mode == 1) {
                graphics.drawRegion(image, digitWidth * 10, 0, digitWidth, height, 0, x, y, 20);
                x += digitWidth - 1;
            }
            graphics.drawRegion(image, 0, 0, digitWidth, height, 0, x, y, 20);
            int endX;
            return endX = x + (digitWidth - 1);
        }
        if (value > 0 && mode == 1) {
            graphics.drawRegion(image, digitWidth * 10, 0, digitWidth, height, 0, x, y, 20);
            x += digitWidth - 1;
        }
        if (value < 0) {
            graphics.drawRegion(image, digitWidth * 11, 0, digitWidth, height, 0, x, y, 20);
            x += digitWidth - 1;
            value = -value;
        }
        // Divides from 10^7 down to 1 and suppresses leading zeros until the first non-zero digit,
        // while inner zeros still print. With digitWidth 10, the value 305 draws at x, x+9 and
        // x+18 and returns x+27.
        for (long divisor = 10000000L; divisor > 0; divisor /= 10) {
            if (value / divisor > 0) {
                started = 1;
            }
            int digit = (int) (value / divisor);
            value %= divisor;
            if (started == 1) {
                graphics.drawRegion(image, digit * digitWidth, 0, digitWidth, height, 0, x, y, 20);
                x += digitWidth - 1;
            }
        }
        return x;
    }

    /**
     * Draws the first number, the separator from cell 12 where it ended, then the second number
     * one advance further on. It returns the x after the second number.
     */
    public static int drawNumberPair(Image image, int x, int y, long first, long second) {
        int digitWidth = image.getWidth() / 13;
        int height = image.getHeight();
        int afterFirst = drawNumber(image, x, y, first, 0);
        graphics.drawRegion(image, digitWidth * 12, 0, digitWidth, height, 0, afterFirst, y, 20);
        int endX;
        return endX = drawNumber(image, afterFirst + (digitWidth - 1), y, second, 0);
    }

    /**
     * A 100-pixel panel at the bottom of the screen with unpadded white shadowed text (style 0, no
     * scrollbar) and two ratings along its lower edge.
     */
    public static void drawBottomDialog(String text) {
        int width = GameData.screenWidth;
        int top = GameData.screenHeight - 100;
        drawBackgroundPanel(0, top, width, 100);
        drawScrollText(text, 10, top + 10, width - 20, 60, 0, -1, 1);
        drawRating(10, top + 100 - 25, GameData.primaryRating);
        drawRating(width + 0 - 10 - 40, top + 100 - 25, GameData.secondaryRating);
    }

    /**
     * A 160-pixel panel centred vertically, with text and a single centred rating.
     */
    public static void drawSmallDialog(String text) {
        int width = GameData.screenWidth;
        int top = (GameData.screenHeight - 160) / 2;
        drawBackgroundPanel(0, top, width, 160);
        drawScrollText(text, 10, top + 10, width - 20, 120, 0, -1, 1);
        drawRating(0 + (width - 40) / 2, top + 160 - 25, GameData.primaryRating);
    }

    public static void drawTextBox(String text) {
        int width = GameData.screenWidth;
        int top = (GameData.screenHeight - 140) / 2;
        drawBackgroundPanel(0, top, width, 140);
        drawScrollText(text, 10, top + 10, width - 20, 100, 0, -1, 1);
    }

    /**
     * The box is sized with the fixed per-character advance plus 2 pixels of padding on each side.
     */
    public static void drawLabelBox(int x, int y, String text) {
        int boxWidth = text.length() * charWidth + 4;
        int boxHeight = fontHeight + 4;
        graphics.setFont(font);
        graphics.setColor(-4473925);
        graphics.drawRect(x, y, boxWidth, boxHeight);
        graphics.setColor(-1);
        graphics.drawString(text, x + 2, y + 2, 0);
    }

    /**
     * The number is drawn 2 pixels after the label and 4 pixels lower, using the numFont1 strip.
     */
    public static void drawStat(int x, int y, String text, int value, int color) {
        int textWidth = text.length() * charWidth;
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
        drawNumber(GameData.numFont1, x + textWidth + 2, y + 4, value, 0);
    }

    public static void drawStatPair(int x, int y, String text, int first, int second, int spare) {
        int textWidth = text.length() * charWidth;
        graphics.setColor(-1);
        graphics.drawString(text, x, y, 0);
        drawNumberPair(GameData.numFont1, x + textWidth + 2, y + 4, first, second);
    }

    /**
     * The frame sheet is a grid of square cells, each a tenth of its width wide. Index 23 selects
     * column 3, row 2. Mode 1 first draws cell 0 underneath.
     */
    public static void drawItemIcon(int digit, int x, int y, int mode) {
        int cell = GameData.imgMenuFrame.getWidth() / 10;
        if (mode == 1) {
            drawImageRegion(GameData.imgMenuFrame, 0, 0, cell, cell, x, y);
        }
        drawImageRegion(GameData.imgMenuFrame, digit % 10 * cell, digit / 10 * cell, cell, cell, x, y);
    }

    /**
     * The fill is inset 2 pixels inside the outline and fill - 2 pixels wide.
     */
    public static void drawProgressBar(int x, int y, int width, int height, int fill, int max) {
        graphics.setColor(-16383226);
        graphics.fillRect(10, 290, width, 15);
        graphics.setColor(-3228243);
        graphics.drawRect(10, 290, width, 15);
        graphics.setColor(-1084672);
        graphics.fillRect(12, 292, fill - 2, 12);
    }

    /**
     * Draws the left w/h fraction of the image. For example, w 3 and h 4 on an 80-pixel image show
     * 60 pixels.
     */
    public static void drawBarFill(Image image, int x, int y, int w, int h) {
        int width = image.getWidth();
        int height = image.getHeight();
        drawImageRegion(image, 0, 0, w * width / h, height, x, y);
    }

    public static void drawCentered(Image image) {
        // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
        graphics.drawImage(image, GameData.screenWidth / 2, GameData.screenHeight / 2, 3);
    }

    /**
     * Tiles the night image down the screen at its natural width.
     */
    public static void drawNightBackground() {
        int height = nightImage.getHeight();
        for (int y = 0; y < GameData.screenHeight; y += height) {
            graphics.drawImage(nightImage, 0, y, 0);
        }
    }

    public static void startHitFlash() {
        hitFlashFrames = 3;
    }

    /**
     * Draws the hit image in all four corners while frames remain, using transforms 2, 1 and 3 to
     * flip or rotate it. Anchors 24, 36 and 40 are TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    public static void drawHitFlash() {
        if (hitFlashFrames <= 0) {
            return;
        }
        hitFlashFrames--;
        graphics.drawImage(hitImage, 0, 0, 0);
        graphics.drawRegion(hitImage, 0, 0, hitImage.getWidth(), hitImage.getHeight(), 2, GameData.screenWidth, 0, 24);
        graphics.drawRegion(hitImage, 0, 0, hitImage.getWidth(), hitImage.getHeight(), 1, 0, GameData.screenHeight, 36);
        graphics.drawRegion(hitImage, 0, 0, hitImage.getWidth(), hitImage.getHeight(), 3, GameData.screenWidth, GameData.screenHeight, 40);
    }

    /**
     * Draws an untransformed sub-rectangle anchored TOP|LEFT (20).
     */
    public static void drawImageRegion(Image image, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY) {
        graphics.drawRegion(image, srcX, srcY, srcW, srcH, 0, dstX, dstY, 20);
    }

    /**
     * Arms the effect only when the counter slot is 0, so an effect already running is not
     * restarted.
     */
    public static void startShake() {
        if (spriteOffsets[0][0] == 0) {
            spriteOffsets[0][0] = 10;
        }
    }

    public static void startFlash() {
        if (flashColors[0] == 0) {
            flashColors[0] = 20;
        }
    }

    /**
     * Loads the picker source text into loadedText and allocates the page arrays. It must run
     * before loadWordPages.
     */
    public static void initWordData() {
        readResourceText("/sys/wd.pp");
        textPages = new String[3];
        typedText = "";
        selectedRow = 0;
        cursorIndex = 0;
        mode = 1;
        pageImages = new Image[3];
    }

    /**
     * Resets the picker, cuts the three 100-character pages and loads the three page images.
     */
    public static void loadWordPages() {
        typedText = "";
        selectedRow = 0;
        cursorIndex = 0;
        mode = 1;
        textPages[0] = loadedText.substring(0, 100);
        textPages[1] = loadedText.substring(100, 200);
        textPages[2] = loadedText.substring(200, 300);
        pageImages[0] = loadImage("/sys/wd0.png");
        pageImages[1] = loadImage("/sys/wd1.png");
        pageImages[2] = loadImage("/sys/wd2.png");
    }

    public static void releasePages() {
        textPages[0] = null;
        textPages[1] = null;
        textPages[2] = null;
        pageImages[0] = null;
        pageImages[1] = null;
        pageImages[2] = null;
    }

    /**
     * Runs the character picker and returns 0 unless a terminal action happens. Keys 0 and 1 move
     * mode down or up within 0 to 10, resetting the cursor when crossing the command row. Keys 2
     * and 3 move the cursor, up to index 3 in the command row or 9 in a character row. Key 4
     * activates the current entry.
     */
    public static int handleKey(int key) {
        switch (key) {
            case 0:
                if (mode == 1) {
                    cursorIndex = 0;
                }
                if (mode > 0) {
                    mode--;
                }
                break;
            case 1:
                if (mode == 0) {
                    cursorIndex = 0;
                }
                if (mode < 10) {
                    mode++;
                }
                break;
            case 2:
                if (cursorIndex > 0) {
                    cursorIndex--;
                }
                break;
            case 3:
                if (mode == 0) {
                    if (cursorIndex < 3) {
                        cursorIndex++;
                    }
                    break;
                } else if (cursorIndex < 9) {
                    cursorIndex++;
                }
                break;
            // In the command row, cursor 0 and 1 change the page, 2 deletes the last character,
            // and 3 returns 3 when nothing is typed or 1 otherwise. In a character row it returns
            // 2 once four characters are held, or appends the character at (mode - 1) * 10 +
            // cursor, so mode 3 with cursor 4 picks page index 24.
            case 4:
                if (mode == 0) {
                    if (cursorIndex == 0) {
                        if (selectedRow > 0) {
                            selectedRow--;
                        }
                        break;
                    } else if (cursorIndex == 1) {
                        if (selectedRow < 2) {
                            selectedRow++;
                        }
                        break;
                    } else if (cursorIndex == 2) {
                        if (typedText.length() > 0) {
                            typedText = typedText.substring(0, typedText.length() - 1);
                        }
                        break;
                    } else if (cursorIndex == 3) {
                        if (typedText.length() <= 0) {
                            return 3;
                        }
                        return 1;
                    }
                    break;
                } else if (typedText.length() > 3) {
                    return 2;
                } else {
                    typedText = new StringBuffer().append(typedText).append(textPages[selectedRow].charAt(mode * 10 - 10 + cursorIndex)).toString();
                    break;
                }
            default:
                break;
        }
        return 0;
    }

    /**
     * Rounds to the nearest table entry: with a 5-degree step, 37 gives (37+2)/5 = 7 and returns
     * 147.
     */
    private static int sineLookup(int degrees) {
        return sineTable[(degrees + (sineStep >> 1)) / sineStep];
    }

    /**
     * Returns 256 * sin(degrees). It folds the angle into 0 to 90 by quadrant symmetry, and
     * negative angles use sin(-x) = -sin(x). For example, 200 folds to -sineLookup(20) = -88.
     */
    public static int sinDegrees(int degrees) {
        int normalized;
        if ((normalized = degrees % 360) < 0) {
            return -sinDegrees(-normalized);
        }
        if (normalized <= 90) {
            return sineLookup(normalized);
        }
        if (normalized <= 180) {
            return sineLookup(180 - normalized);
        }
        if (normalized <= 270) {
            return -sineLookup(normalized - 180);
        }
        return -sineLookup(360 - normalized);
    }

    public static int cosDegrees(int degrees) {
        return sinDegrees(degrees + 90);
    }

    /**
     * Needs an image at least 240x270 and throws IllegalArgumentException otherwise. It draws 50
     * one-pixel rows from screen y 270 down, with screen row r showing image row 269 - r - offset,
     * which mirrors the image upward. The offset ripples with animTick, grows with row depth and
     * stays within the strip. The clip is left on the last row.
     */
    public static final void drawWaterReflection(Image image, boolean flip, int startX, int startY, int endX, int endY, int duration, int speed, int frames) {
        if (240 <= image.getWidth() && 270 <= image.getHeight()) {
            animTick++;
            for (int row = 0; row < 50; row++) {
                int offset = (int) (6.0 * (double) (row + 20) * Math.sin(6.0 * (double) (50 - row) / ((double) row + 1.0) + animTick) / 50.0);
                if (row + offset < 0) {
                    offset = -row;
                } else if (row + offset >= 50) {
                    offset = 50 - row - 1;
                }
                graphics.setClip(0, row + 270, 240, 1);
                graphics.drawImage(image, 0, 1 + (row << 1) + offset, 20);
            }
            return;
        }
        throw new IllegalArgumentException();
    }

    public static void clearScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    /**
     * For progress 0 to 9, draws four black arcs on a 400x400 box centred on the screen. Each arc
     * starts at a quarter turn and sweeps (10 - progress) * 9 degrees, so coverage shrinks 9
     * degrees per quadrant each step. Progress 10 or more draws nothing.
     */
    public static void drawRadialWipe(int progress) {
        if (progress < 10) {
            for (int quarter = 0; quarter < 4; quarter++) {
                int left = GameData.screenWidth / 2 - 200;
                int bottom = GameData.screenHeight / 2 + 200;
                Graphics g = graphics;
                int sweep = (10 - progress) * 9;
                int startAngle = quarter * 90;
                int arcWidth = 400;
                int arcHeight = 400;
                int arcBottom = bottom;
                int arcLeft = left;
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                int top = arcBottom - 400;
                g.setColor(0);
                g.fillArc(arcLeft, top, arcWidth, arcHeight, startAngle, sweep);
            }
        }
    }

    static {
        random = new Random();
        focusColors = new int[]{-1, -1, -1118482, -2236963, -4473925, -6710887, -8947849, -11184811};
        grayRamp = new int[]{-1, -3355444, -6710887, -10066330, -13421773, -14540254, -15658735, -16250872, -16382458, -16514044};
        iconImage = null;
        cornerImage = null;
        starImage = null;
        spImage = null;
        devImage = null;
        soundImage = null;
        titleImage = null;
        tabImage = null;
        backgroundImage = null;
        bg2Image = null;
        hitImage = null;
        decodeTable = new byte[256];
        hitFlashFrames = 0;
        spriteOffsets = new int[][]{{0, 0}, {-2, -2}, {0, 4}, {2, -2}, {2, -2}, {0, 4}, {-2, -2}, {-2, -2}, {0, 4}, {2, -2}, {2, -2}, {0, 4}, {-2, -2}};
        flashColors = new int[]{0, -65536, -65536, -16777216, -16777216, -65536, -65536, -16777216, -16777216, -65536, -65536, -16777216, -16777216, -65536, -65536, -16777216, -16777216, -65536, -65536, -16777216, -16777216};
        sineTable = new int[]{0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256};
        // With 19 entries the step is 90 / 18 = 5 degrees per table slot.
        sineStep = 90 / (sineTable.length - 1);
    }
}
