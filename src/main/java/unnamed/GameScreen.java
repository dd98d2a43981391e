package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The platform's page: a title and, below it, the rows a reply shows, one a line (text, links,
 * ranking rows, images) and the screen's own notices, scrolled by scrollOffset pixels. Up and
 * down move between the links (or scroll), fire follows the selected one.
 */
class GameScreen extends Canvas {
    /**
     * The rows on the page, in order; notices are rows of type ActionTypes.names[6].
     */
    Vector pageRows;
    int scrollOffset;
    int scrollLimit;
    /**
     * The page request in flight (a link followed, a redirect).
     */
    Request pendingRequest;
    int width;
    int height;
    int lineHeight;
    int top;
    String caption;
    String title;
    int selected;
    private Image lastImage;

    GameScreen(int width, int height, int visibleRows, String caption) {
        setFullScreenMode(true);
        this.pageRows = new Vector();
        this.width = width;
        this.height = height;
        this.caption = caption;
        // The title band at the top and the soft-key band at the bottom are each this high; rows
        // use the rest.
        this.top = Font.getDefaultFont().getHeight() + 4;
        // visibleRows must be above 0. Example: height 320 and a 16 px font give top 20 and (320 -
        // 40) / 10 = 28 px a row.
        this.lineHeight = (height - 2 * top) / visibleRows;
        // -1 means no link is selected, and fire does nothing.
        this.selected = -1;
    }

    /**
     * A new reply replaces the page.
     */
    final void refresh() {
        clear();
        title = null;
        pendingRequest = null;
    }

    final void clear() {
        pageRows.removeAllElements();
        scrollOffset = 0;
        selected = -1;
        repaint();
    }

    final void addText(Hashtable row) {
        add(row);
    }

    final void addLink(Hashtable row) {
        add(row);
        // The first link on a page becomes selected; later links are reached with up and down.
        if (selected < 0) {
            selected = pageRows.size() - 1;
        }
    }

    final void showTitle(Hashtable row) {
        title = ResponseHandler.getString(row, "text");
        repaint();
    }

    /**
     * An image row: its picture is the one the handler has just added to GameState.images, if
     * its value could be read.
     */
    final void addImage(Hashtable row) {
        Image image = GameState.images.size() == 0 ? null : (Image) GameState.images.lastElement();
        // With no new picture since the last image row, the last one would repeat; comparing with
        // lastImage leaves the row without a picture.
        if (image != null && image != lastImage) {
            row.put("image", image);
        }
        lastImage = image;
        add(row);
    }

    final void showRanking(Hashtable row) {
        add(row);
    }

    /**
     * Sizes the coming page: scrolling past the height of its rows clears it.
     */
    final void measurePage(Hashtable[] rows) {
        scrollLimit = 0;
        for (int i = 0; i < rows.length; i++) {
            int kind = kindOf(rows[i]);
            // Only kinds 0, 1, 5 and 8 count, each as one line, even when a tall picture makes the
            // row higher.
            if (kind == 0 || kind == 1 || kind == 5 || kind == 8) {
                scrollLimit += lineHeight;
            }
        }
    }

    /**
     * "a=1&b=2" gives the pairs a link or redirect adds to its request.
     */
    final RequestParam[] parseParams(String fields) {
        Vector pairs = new Vector();
        int from = 0;
        while (from < fields.length()) {
            int to = fields.indexOf('&', from);
            if (to < 0) {
                to = fields.length();
            }
            int eq = fields.indexOf('=', from);
            // eq > from rejects an empty name, and eq < to ignores an '=' that belongs to a later
            // pair. "x&a=b=c" gives only (a, "b=c").
            if (eq > from && eq < to) {
                pairs.addElement(new RequestParam(fields.substring(from, eq), fields.substring(eq + 1, to)));
            }
            from = to + 1;
        }
        RequestParam[] params = new RequestParam[pairs.size()];
        pairs.copyInto(params);
        return params;
    }

    final void showMessage(String text) {
        // Only one notice is on the page at a time.
        hideMessage();
        Hashtable notice = new Hashtable();
        notice.put("type", ActionTypes.names[6]);
        notice.put("text", text);
        add(notice);
    }

    final void hideMessage() {
        // The loop walks backwards so a removal does not skip the row after it.
        for (int i = pageRows.size() - 1; i >= 0; i--) {
            if (kindOf((Hashtable) pageRows.elementAt(i)) == 6) {
                pageRows.removeElementAt(i);
            }
        }
        repaint();
    }

    private void add(Hashtable row) {
        pageRows.addElement(row);
        repaint();
    }

    static int kindOf(Hashtable row) {
        String type = ResponseHandler.getString(row, "type");
        for (int k = 0; k < ActionTypes.names.length; k++) {
            if (ActionTypes.names[k].equals(type)) {
                return k;
            }
        }
        // A type that matches none of the names gives -1, and the row is drawn as plain white
        // text.
        return -1;
    }

    private int rowHeight(Hashtable row) {
        Image image = (Image) row.get("image");
        // A picture taller than a line makes the row taller; a row is never shorter than
        // lineHeight.
        return image != null && image.getHeight() > lineHeight ? image.getHeight() : lineHeight;
    }

    /**
     * Selects the next link up (step -1) or down (step 1) and scrolls it into view; with no link
     * that way, scrolls a line.
     */
    final void move(int step) {
        int i = selected + step;
        // Starting from -1, step 1 searches from row 0. Step -1 starts at -2 and scrolls.
        while (i >= 0 && i < pageRows.size() && kindOf((Hashtable) pageRows.elementAt(i)) != 1) {
            i += step;
        }
        if (i < 0 || i >= pageRows.size()) {
            int y = scrollOffset + step * lineHeight;
            int max = 0;
            for (int k = 0; k < pageRows.size(); k++) {
                max += rowHeight((Hashtable) pageRows.elementAt(k));
            }
            // Example: 400 px of rows in a 280 px view scroll at most 120; rows that fit give a
            // negative max, which is clamped to 0.
            max -= height - 2 * top;
            scrollOffset = y > max ? max : y;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else {
            selected = i;
            int y = 0;
            for (int k = 0; k < i; k++) {
                y += rowHeight((Hashtable) pageRows.elementAt(k));
            }
            int h = rowHeight((Hashtable) pageRows.elementAt(i));
            // Scrolls as little as possible: a link above the view goes to its top edge, one below
            // goes to its bottom edge.
            if (y < scrollOffset) {
                scrollOffset = y;
            } else if (y + h > scrollOffset + height - 2 * top) {
                scrollOffset = y + h - (height - 2 * top);
            }
        }
        repaint();
    }

    protected void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0x102040);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(title != null ? title : caption, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        // The clip keeps scrolled rows out of the title band and the soft-key band.
        g.setClip(0, top, width, height - 2 * top);
        int y = top - scrollOffset;
        for (int i = 0; i < pageRows.size(); i++) {
            Hashtable row = (Hashtable) pageRows.elementAt(i);
            int h = rowHeight(row);
            int kind = kindOf(row);
            String text = ResponseHandler.getString(row, "text");
            if (i == selected) {
                g.setColor(0x305080);
                g.fillRect(0, y, width, h);
            }
            if (kind == 1) {
                g.setColor(0x80c0ff);
                g.drawString(text, 4, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawLine(4, y + font.getHeight(), 4 + font.stringWidth(text), y + font.getHeight());
            } else if (kind == 8) {
                g.setColor(0xffe080);
                g.drawString(ResponseHandler.getString(row, "rank"), 4, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(ResponseHandler.getString(row, "score"), width / 4, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(ResponseHandler.getString(row, "nickName"), width / 2, y + 1, Graphics.TOP | Graphics.LEFT);
            } else if (kind == 5) {
                Image image = (Image) row.get("image");
                g.setColor(0xffffff);
                if (image != null) {
                    g.drawImage(image, 4, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(text, 8 + image.getWidth(), y + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(text, 4, y + 1, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.setColor(kind == 6 ? 0xffa040 : 0xffffff);
                g.drawString(text, 4, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            y += h;
        }
        // The clip is reset so the soft-key labels can draw below the list.
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString("\u786e\u5b9a", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u8fd4\u56de", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
