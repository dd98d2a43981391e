package unnamed;

/**
 * A table of int rows of equal width, filled from row 0. Rows past rowCount stay zero, so a scan
 * of every allocated row (ItemBag.countItem) only meets id 0 there. ItemBag sizes it in allocate.
 */
class RowTable {
    /** 数据行 [行][列] */
    public int[][] slots;
    /** 可容纳的行数 */
    public int capacity;
    /** 每行的列数 */
    public int columnCount;
    /** 已使用的行数 */
    public int rowCount;

    /**
     * 查找某列等于指定值的第一行
     * @param col 列
     * @param value 值
     * @return 行号，没有则 -1
     */
    public final int findRow(final int col, final int value) {
        // Only used rows are searched, so value 0 never matches a cleared row past rowCount.
        for (int i = 0; i < this.rowCount; ++i) {
            if (this.slots[i][col] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 在末尾加一行，复制 src 的值 (不共享数组)
     * @param src 源行
     * @return 新行的行号
     */
    public final int addRow(final int[] src) {
        final int row = this.rowCount;
        // No capacity check: adding to a full table throws. src needs at least columnCount values.
        System.arraycopy(src, 0, this.slots[row], 0, this.columnCount);
        ++this.rowCount;
        return row;
    }

    /**
     * 给一个单元格加上 delta
     */
    public final void addToCell(final int row, final int col, final int delta) {
        this.slots[row][col] += delta;
    }

    /**
     * 删除一行：后面的行上移一行，空出的最后一行清零
     * @param row 行号
     */
    public final void removeRow(final int row) {
        // Values move, not arrays: after removing row 0 of A, B, C, the array getRow(0) returned
        // now holds B.
        for (int i = row; i < this.rowCount - 1; ++i) {
            System.arraycopy(this.slots[i + 1], 0, this.slots[i], 0, this.columnCount);
        }
        --this.rowCount;
        for (int j = 0; j < this.columnCount; ++j) {
            // Keeps rows past rowCount zero. On an empty table rowCount becomes -1 and this
            // throws.
            this.slots[this.rowCount][j] = 0;
        }
    }

    /**
     * 返回一行 (同一个数组，不是副本)
     */
    public final int[] getRow(final int row) {
        // removeRow shifts values into this array, so a kept reference can change meaning.
        return this.slots[row];
    }

    /**
     * 复制另一张表的内容：行数和每个单元格的值。源表中没有的行和列清零。
     * @param src 源表
     */
    public final void copyFrom(final RowTable src) {
        // Covers every row up to capacity, so rows past the copied ones are zeroed as well.
        for (int i = 0; i < this.capacity; ++i) {
            for (int j = 0; j < this.columnCount; ++j) {
                if (i < src.rowCount && j < src.columnCount) {
                    this.slots[i][j] = src.slots[i][j];
                } else {
                    this.slots[i][j] = 0;
                }
            }
        }
        // A source with more rows than this table holds is cut to this table's capacity.
        this.rowCount = src.rowCount < this.capacity ? src.rowCount : this.capacity;
    }
}
