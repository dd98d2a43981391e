/*
 * Places 24 item tiles around the border of a 7 by 7 grid, moves a highlight around that ring and
 * draws it with a text block beneath. init takes each cell's item kind from one of two tables and
 * works out its pixel offset by walking stepDeltas. The first start call sets the highlight
 * moving; once it has moved 30 times, a later call picks a random number of further steps. advance
 * is called once per tick: it moves the highlight, slows it down, and returns 1 on the tick the
 * step count hits its target, after which currentItem reads the kind under the highlight.
 */
package unnamed;

final class TipPanel
{
    /**
     * layoutIndex picks the row (0 to 9) and the cell picks the column; 0 marks an empty cell,
     * which draw neither fills nor gives an icon.
     */
    private static int[][] tileKindsPrimary = new int[][]
    {
        {11, 12, 0, 0, 13, 12, 0, 11, 12, 0, 13, 11, 13, 0, 0, 11, 0, 11, 0, 12, 13, 0, 11, 12},
        {11, 12, 0, 0, 13, 12, 0, 11, 12, 14, 13, 11, 13, 0, 0, 11, 0, 11, 0, 12, 13, 0, 11, 12},
        {11, 12, 0, 14, 13, 12, 0, 11, 12, 14, 13, 11, 13, 0, 0, 11, 0, 11, 0, 12, 13, 0, 11, 12},
        {11, 12, 0, 14, 13, 12, 0, 11, 12, 14, 13, 11, 13, 0, 14, 11, 0, 11, 0, 12, 13, 0, 11, 12},
        {11, 12, 0, 14, 13, 12, 0, 11, 12, 14, 13, 11, 13, 0, 14, 11, 0, 11, 15, 12, 13, 0, 11, 12},
        {11, 12, 15, 14, 13, 12, 0, 11, 12, 14, 13, 11, 13, 0, 14, 11, 0, 11, 15, 12, 13, 0, 11, 12},
        {11, 12, 15, 14, 13, 12, 0, 11, 12, 14, 13, 11, 13, 0, 14, 11, 0, 11, 15, 12, 13, 16, 11, 12},
        {11, 12, 15, 14, 13, 12, 0, 11, 12, 14, 13, 11, 13, 16, 14, 11, 0, 11, 15, 12, 13, 16, 11, 12},
        {11, 12, 15, 14, 13, 12, 0, 11, 12, 14, 13, 11, 13, 16, 14, 11, 17, 11, 15, 12, 13, 16, 11, 12},
        {11, 12, 15, 14, 13, 12, 17, 11, 12, 14, 13, 11, 13, 16, 14, 11, 17, 11, 15, 12, 13, 16, 11, 12}
    };

    /**
     * Same shape as tileKindsPrimary; used when mode is not 1.
     */
    private static int[][] tileKindsSecondary = new int[][]
    {
        {4, 0, 5, 0, 0, 4, 0, 5, 6, 0, 5, 0, 4, 5, 6, 0, 4, 0, 6, 4, 5, 0, 4, 5},
        {4, 6, 5, 0, 0, 4, 0, 5, 6, 0, 5, 0, 4, 5, 6, 0, 4, 0, 6, 4, 5, 0, 4, 5},
        {4, 6, 5, 0, 0, 4, 6, 5, 6, 0, 5, 0, 4, 5, 6, 0, 4, 0, 6, 4, 5, 0, 4, 5},
        {4, 6, 5, 0, 0, 4, 6, 5, 6, 7, 5, 0, 4, 5, 6, 0, 4, 0, 6, 4, 5, 0, 4, 5},
        {4, 6, 5, 0, 0, 4, 6, 5, 6, 7, 5, 0, 4, 5, 6, 7, 4, 0, 6, 4, 5, 0, 4, 5},
        {4, 6, 5, 7, 0, 4, 6, 5, 6, 7, 5, 0, 4, 5, 6, 7, 4, 0, 6, 4, 5, 0, 4, 5},
        {4, 6, 5, 7, 0, 4, 6, 5, 6, 7, 5, 0, 4, 5, 6, 7, 4, 8, 6, 4, 5, 0, 4, 5},
        {4, 6, 5, 7, 8, 4, 6, 5, 6, 7, 5, 0, 4, 5, 6, 7, 4, 8, 6, 4, 5, 0, 4, 5},
        {4, 6, 5, 7, 8, 4, 6, 5, 6, 7, 5, 0, 4, 5, 6, 7, 4, 8, 6, 4, 5, 9, 4, 5},
        {4, 6, 5, 7, 8, 4, 6, 5, 6, 7, 5, 9, 4, 5, 6, 7, 4, 8, 6, 4, 5, 9, 4, 5}
    };

    /**
     * Move for each cell in grid units, applied cumulatively: entries 1-6 go right, 7-12 down,
     * 13-18 left and 19-23 up, tracing the ring clockwise from the top-left corner.
     */
    private static int[][] stepDeltas = new int[][]
    {
        {0, 0},
        {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0},
        {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
        {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0},
        {0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1}
    };

    /**
     * For each cell: item kind, then x and y offsets in pixels from the grid's top-left corner.
     */
    private int[][] cells;
    private int cellSize;
    private int currentIndex = 0;
    private int tickCounter;
    private int tickInterval;
    /**
     * 0 means idle; start sets it to 1, and each highlight move adds one.
     */
    private int phase;
    /**
     * Step count at which the highlight stops, compared against stepsTaken; 0 means no stop has
     * been chosen yet.
     */
    private int targetSteps;
    private int stepsTaken;
    public int mode;

    /**
     * Example: cell 12 reaches col 6, row 6, so it sits at (180, 180); cell 23 ends at col 0, row
     * 1, which is (0, 30).
     */
    public final void init( int level, int layoutIndex, int mode )
    {
        this.mode = mode;
        int cellCount = 24;
        this.cells = new int[cellCount][3];
        int col = 0;
        int row = 0;
        for ( int i = 0; i < cellCount; i++ )
        {
            // mode 1 selects the primary table; any other value selects the secondary one.
            if ( mode == 1 )
            {
                this.cells[i][0] = tileKindsPrimary[layoutIndex][i];
            }
            else
            {
                this.cells[i][0] = tileKindsSecondary[layoutIndex][i];
            }
            col += stepDeltas[i][0];
            row += stepDeltas[i][1];
            this.cells[i][1] = col * 30;
            this.cells[i][2] = row * 30;
        }
        this.currentIndex = 0;
        this.targetSteps = 0;
        this.phase = 0;
        this.tickCounter = 0;
        this.tickInterval = 1;
        this.stepsTaken = 0;
        this.cellSize = 30;
    }

    /**
     * Returns 0 on waiting ticks; the highlight moves once every tickInterval calls. After a stop
     * is chosen, the interval becomes 1 + stepsTaken / 4, so steps 1-3 wait 1 tick, steps 4-7 wait
     * 2, and step 20 sets 6.
     */
    public final int advance()
    {
        this.tickCounter++;
        if ( this.tickCounter < this.tickInterval )
        {
            return 0;
        }
        this.tickCounter = 0;
        if ( this.targetSteps > 0 )
        {
            this.stepsTaken++;
            this.tickInterval = 1 + this.stepsTaken / 4;
            // 1 comes back only on the exact step that hits the target, and without a move, so the
            // highlight rests on its cell; further calls pass the target and keep moving.
            if ( this.stepsTaken == this.targetSteps )
            {
                return 1;
            }
        }
        if ( this.phase > 0 )
        {
            this.currentIndex++;
            // Wraps from the last cell back to cell 0, so the ring has no end.
            if ( this.currentIndex > 23 )
            {
                this.currentIndex = 0;
            }
            this.phase++;
        }
        return 0;
    }

    /**
     * The first call starts the spin; later calls do nothing until 30 moves have passed, and then
     * choose the stop count only once.
     */
    public final void start()
    {
        if ( this.phase == 0 )
        {
            this.phase = 1;
        }
        else
        {
            if ( this.phase > 30 )
            {
                if ( this.targetSteps == 0 )
                {
                    this.targetSteps = UiRenderer.randomRange( 20, 45 );
                }
            }
        }
    }

    /**
     * Read after advance returns 1; this is 0 if the highlight stopped on an empty cell.
     */
    public final int currentItem()
    {
        return this.cells[this.currentIndex][0];
    }

    public final void draw()
    {
        int tileSize = this.cellSize;
        // Icon inset of 13 px, halved to 6 when each icon is placed.
        int numSize = tileSize - 17;
        int offsetY = 10;
        // The 7-cell grid is 210 px wide, so on a screen 240 px wide gridLeft is 15.
        int centerOffset = tileSize * 7;
        int gridLeft = (GameData.screenWidth - centerOffset) / 2;
        UiRenderer.clearScreen( 0 );
        for ( int i = 0; i < 24; i++ )
        {
            // The highlighted cell is filled even when empty; other cells are filled only when
            // they hold an item.
            if ( i == this.currentIndex )
            {
                UiRenderer.graphics.setColor( 0xFFEF7300 );
                UiRenderer.graphics.fillRect( gridLeft + this.cells[i][1], offsetY + this.cells[i][2], tileSize, tileSize );
            }
            else if ( this.cells[i][0] > 0 )
            {
                UiRenderer.graphics.setColor( 0xFF455247 );
                UiRenderer.graphics.fillRect( gridLeft + this.cells[i][1], offsetY + this.cells[i][2], tileSize, tileSize );
            }
            UiRenderer.graphics.setColor( 0xFFFFFFFF );
            UiRenderer.graphics.drawRect( gridLeft + this.cells[i][1], offsetY + this.cells[i][2], tileSize, tileSize );
            if ( this.cells[i][0] > 0 )
            {
                UiRenderer.drawItemIcon( this.cells[i][0], gridLeft + this.cells[i][1] + numSize / 2, offsetY + this.cells[i][2] + numSize / 2, 0 );
            }
        }
        // The grid spans y 10 to 220, so the text block at y 240 sits below it and uses the rest
        // of the screen height.
        UiRenderer.drawScrollText( GameData.holdConfirmRuleText, 10, 240, GameData.screenWidth - 20, GameData.screenHeight - 240, 0, 0xFFEFC500, 0 );
    }
}
