/*
 * Stores a bag of item rows on top of RowTable. Each row is a copy of a definition row from the
 * shared itemDefs matrix, with column 0 holding the definition id and column 6 the count.
 * Definitions whose category code in column 1 falls in certain ranges stack into one row whose
 * count rises and falls; all others take one row per piece. fillShop builds stock by gathering
 * matching definitions into the shared tempRows buffer, picking from it at random, and for some
 * types changing columns 5, 6 and 15 before adding. A bag must be constructed before any static
 * method is used, since the constructor loads itemDefs.
 */
package unnamed;

final class ItemBag extends RowTable {

    /** 物品定义表 (2D: [物品ID][属性]) */
    public static int[][] itemDefs;
    /**
     * Scratch buffer shared by every bag and 50 rows deep. fillShop copies matching definitions
     * here, so any one category filter must match at most 50 definitions.
     */
    private static int[][] tempRows;
    /** 临时物品行 */
    private static int[] tempRow;

    /**
     * Loads itemDefs and the scratch buffers only on first construction, and every later bag
     * reuses them. Row 0 of itemDefs sets the column width.
     */
    ItemBag() {
        if (ItemBag.itemDefs == null) {
            ItemBag.itemDefs = BattleField.readMatrix("/db/ItemDef.dat");
        }
        if (ItemBag.tempRows == null) {
            ItemBag.tempRows = new int[50][ItemBag.itemDefs[0].length];
        }
        if (ItemBag.tempRow == null) {
            ItemBag.tempRow = new int[ItemBag.itemDefs[0].length];
        }
    }

    /**
     * 初始化物品袋容量
     * @param maxSlots 最大槽位
     */
    public final void allocate(int maxSlots) {
        // If either size is zero or less, the call does nothing and leaves any earlier slots and
        // counts in place.
        final int col = ItemBag.itemDefs[0].length;
        if (maxSlots > 0 && col > 0) {
            this.slots = new int[maxSlots][col];
            this.capacity = maxSlots;
            this.columnCount = col;
            this.rowCount = 0;
        }
    }

    /**
     * 判断物品是否为可堆叠类型
     * @param defId 物品定义ID
     */
    public static boolean isStackable(final int defId) {
        // Dividing by 10 keeps the tens digit of the category code. Example: code 23 gives 2 and
        // stacks. Code 46 has tens digit 4 but matches 0x2e exactly, so it stacks. Code 45 does
        // not stack.
        final int categoryType = ItemBag.itemDefs[defId][0x1] / 10;
        if (categoryType == 0x1 || categoryType == 0x2 || categoryType == 0x9 || ItemBag.itemDefs[defId][0x1] == 0x2e || ItemBag.itemDefs[defId][0x1] == 0x33) {
            return true;
        }
        return false;
    }

    /**
     * 获取指定槽位的物品ID
     * @param slot 槽位索引
     */
    public final int itemIdAt(final int slot) {
        return this.slots[slot][0x0];
    }

    /**
     * 获取指定槽位的物品总价值 (第5列 * 第16列)
     * @param slot 槽位索引
     */
    public final int getValue(final int slot) {
        return this.slots[slot][0x5] * this.slots[slot][0x10];
    }

    /**
     * 获取指定槽位的第14列属性
     * @param slot 槽位索引
     */
    public final int getStatType(final int slot) {
        return this.slots[slot][0xe];
    }

    /**
     * 获取指定槽位的总属性 (第15列 + 第7列)
     * @param slot 槽位索引
     */
    public final int getTotalStat(final int slot) {
        return this.slots[slot][0xf] + this.slots[slot][0x7];
    }

    /**
     * 检查物品袋是否已满
     */
    public final boolean isFull() {
        return this.rowCount >= this.capacity;
    }

    /**
     * 增加指定槽位的使用次数
     * @param slot 槽位索引
     */
    public final void incrementUses(final int slot) {
        // Column 3 counts uses up to the cap in column 4. Each counted use adds a tenth of column
        // 15 to column 7, which is the second term of getTotalStat. Example: with column 15 at 35,
        // each use adds 3, so five uses raise the total by 15.
        if (this.slots[slot][3] < this.slots[slot][4]) {
            final int[] sa = this.slots[slot];
            final int n = 3;
            ++sa[n];
            final int[] sa2 = this.slots[slot];
            final int n2 = 7;
            sa2[n2] += this.slots[slot][15] / 10;
        }
    }

    /**
     * 统计指定物品ID的总数量
     * @param itemId 物品ID
     */
    public final int countItem(final int itemId) {
        int count = 0x0;
        // For a stack, the result is the count in column 6 of the first row with that id, not a
        // sum. Other items are counted one per matching row across all slots.length rows.
        if (isStackable(itemId)) {
            for (int i = 0x0; i < this.slots.length; ++i) {
                if (this.slots[i][0x0] == itemId) {
                    count = this.slots[i][0x6];
                    break;
                }
            }
            return count;
        }
        for (int i = 0x0; i < this.slots.length; ++i) {
            if (this.slots[i][0x0] == itemId) {
                ++count;
            }
        }
        return count;
    }

    /**
     * 添加物品 (堆叠类型增加数量，非堆叠类型创建新行)
     * @param defId 物品定义ID
     * @param count 数量
     */
    public final int addItem(final int defId, final int count) {
        int targetRow;
        // defId is checked only against the top of the table, and count must be positive. A return
        // of -1 means nothing was added.
        if (defId >= ItemBag.itemDefs.length || count <= 0) {
            return -0x1;
        }
        if (!isStackable(defId)) {
            // Non-stacking items ignore count and always get a single row.
            return this.addSingle(defId);
        }
        // An existing stack is reused. A new row is made only when none exists and the bag has
        // room.
        if ((targetRow = this.findRow(0x0, defId)) < 0) {
            if (this.rowCount >= this.capacity) {
                return -0x1;
            }
            targetRow = this.addRow(ItemBag.itemDefs[defId]);
        }
        this.addToCell(targetRow, 0x6, count);
        // The stack is capped at 999 after adding, and the excess is dropped: 990 plus 20 stays at
        // 999.
        if (this.slots[targetRow][0x6] > 999) {
            this.slots[targetRow][0x6] = 999;
        }
        return targetRow;
    }

    /**
     * 移除物品 (堆叠类型减少数量，非堆叠类型删除)
     * @param defId 物品定义ID
     * @param count 数量
     */
    public final void removeItem(final int defId, final int count) {
        // A non-stacking item removes only the first row with that id, whatever count is.
        if (!isStackable(defId)) {
            final int targetDefId = defId;
            int targetRow;
            if ((targetRow = this.findRow(0x0, targetDefId)) >= 0x0) {
                this.removeRow(targetRow);
            }
            return;
        }
        int targetRow;
        if ((targetRow = this.findRow(0x0, defId)) < 0x0) {
            return;
        }
        final int[] row = this.getRow(targetRow);
        // A stack larger than count shrinks, and one equal to or smaller than count is removed
        // outright. Example: a stack of 5 less 3 leaves 2, while less 5 or less 8 removes the row.
        if (row[0x6] > count) {
            this.addToCell(targetRow, 0x6, -count);
            return;
        }
        this.removeRow(targetRow);
    }

    /**
     * 按槽位移除物品 (堆叠类型减1，非堆叠类型删除)
     * @param slot 槽位索引
     * @param count 数量 (未使用)
     */
    public final void removeOne(final int slot, final int count) {
        // Non-stacking rows go through removeSlot, which checks slot against the bag bounds.
        if (!isStackable(this.slots[slot][0x0])) {
            this.removeSlot(slot);
            return;
        }
        // A row with an id of 0 or less, or a count of 0 or less, is left untouched.
        if (this.slots[slot][0x0] <= 0x0 || this.slots[slot][0x6] <= 0x0) {
            return;
        }
        // A count above 1 drops by one. A count of exactly 1 removes the row rather than leaving
        // an empty stack.
        if (this.slots[slot][0x6] > 0x1) {
            this.addToCell(slot, 0x6, -0x1);
            return;
        }
        this.removeRow(slot);
    }

    /**
     * 从物品定义添加单个物品 (创建新行)
     * @param defId 物品定义ID
     */
    public final int addSingle(final int defId) {
        // Takes no count: the new row gets 1 added to column 6 and its index is returned, or -1
        // when the bag is full.
        if (this.rowCount >= this.capacity) {
            return -0x1;
        }
        final int newRow = this.addRow(ItemBag.itemDefs[defId]);
        this.addToCell(newRow, 0x6, 0x1);
        return newRow;
    }

    /**
     * 从原始行数据添加物品
     * @param row 原始物品数据行
     */
    public final int addRaw(final int[] row) {
        // Returns 0 without adding when GameCanvas.checkSeed1() is true or when the row width
        // differs from this bag's rows. Otherwise the row is added through addRow and gets 1 added
        // to column 6.
        if (GameCanvas.checkSeed1()) {
            return 0x0;
        }
        if (row.length != this.slots[0x0].length) {
            return 0x0;
        }
        final int newRow = this.addRow(row);
        this.addToCell(newRow, 0x6, 0x1);
        return newRow;
    }

    /**
     * 按槽位移除物品行
     * @param slot 槽位索引
     */
    public final void removeSlot(final int slot) {
        // Slots outside 0..rowCount-1 are ignored, as are calls on an empty bag or on a bag with
        // no capacity.
        if (slot < 0 || slot >= this.rowCount || this.rowCount <= 0 || this.capacity <= 0) {
            return;
        }
        this.removeRow(slot);
    }

    /**
     * 清空物品袋
     */
    public final void clear() {
        final RowTable table = this;
        final int n = 0;
        // Zeroes every cell of every row up to capacity, not just the used rows. A bag with
        // rowCount 0 is left as is.
        if (table.rowCount > 0 && table.columnCount > 0) {
            for (int i = 0x0; i < table.capacity; ++i) {
                for (int j = 0x0; j < table.columnCount; ++j) {
                    table.slots[i][j] = n;
                }
            }
            table.rowCount = n;
        }
    }

    /**
     * 按类型随机生成物品
     * @param shopType 道具类型
     * @param subType 子类型 (0=该类型全部)
     * @param count 数量
     * @param level 等级
     */
    public final void fillShop(final int shopType, final int subType, final int count, int level) {
        // m counts the candidates gathered into tempRows during this call. Rows past m hold
        // leftovers from earlier calls and are never picked.
        int k = 0x0, m = 0x0;
        // A level of 0 or less is treated as 1.
        if (level <= 0x0) {
            level = 0x1;
        }
        switch (shopType) {
            case 0x3: {
                // Subtype 0 takes every definition whose category has tens digit 3 and whose
                // column 2 is 0. Any other subtype takes only code subType + 30. Row 0 of itemDefs
                // is skipped.
                if (subType == 0x0) {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] / 10 == 0x3 && ItemBag.itemDefs[k][0x2] == 0x0) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                } else {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] == subType + 30 && ItemBag.itemDefs[k][0x2] == 0x0) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                }
                k = 0x0;
                while (k < count) {
                    final int org = UiRenderer.randomBelow(m);
                    for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                        ItemBag.tempRow[i] = ItemBag.tempRows[org][i];
                    }
                    final int[] tempRow = ItemBag.tempRow;
                    final int n = 0x5;
                    // Each pick is copied into tempRow so the candidate buffer stays unchanged.
                    // Column 5 is multiplied by 14 and column 6 is set to 100 before the tier
                    // roll.
                    tempRow[n] *= 0xe;
                    ItemBag.tempRow[0x6] = 100;
                    // The tier in column 9 comes from randomBelow(level / 2), or from
                    // randomBelow(1) below level 2. For example, level 10 gives randomBelow(5).
                    if (level < 0x2) {
                        ItemBag.tempRow[0x9] = UiRenderer.randomBelow(0x1);
                    } else {
                        ItemBag.tempRow[0x9] = UiRenderer.randomBelow(level / 0x2);
                    }
                    // The tier scales columns 5 and 15: below 2 to 80%, at 2 to 90%, at 3
                    // unchanged, at 4 to 130% and 110%, and above 4 to 170% and 120%. Integer
                    // division rounds down. Example: column 5 of 10 becomes 140, then 182 at tier
                    // 4.
                    if (ItemBag.tempRow[0x9] < 0x2) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 80 / 100;
                        final int[] tempRow2 = ItemBag.tempRow;
                        final int n2 = 0xf;
                        tempRow2[n2] = tempRow2[n2] * 80 / 100;
                    } else if (ItemBag.tempRow[0x9] == 0x2) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 90 / 100;
                        final int[] tempRow3 = ItemBag.tempRow;
                        final int n3 = 0xf;
                        tempRow3[n3] = tempRow3[n3] * 90 / 100;
                    } else if (ItemBag.tempRow[0x9] == 0x4) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 130 / 100;
                        final int[] tempRow4 = ItemBag.tempRow;
                        final int n4 = 0xf;
                        tempRow4[n4] = tempRow4[n4] * 110 / 100;
                    } else if (ItemBag.tempRow[0x9] > 0x4) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 170 / 100;
                        final int[] tempRow5 = ItemBag.tempRow;
                        final int n5 = 0xf;
                        tempRow5[n5] = tempRow5[n5] * 120 / 100;
                    }
                    // The changed copy is added as a new row even for stacking categories, because
                    // addRaw does not check stacking.
                    this.addRaw(ItemBag.tempRow);
                    ++k;
                }
                break;
            }
            // Same as type 3, but with tens digit 4 or code subType + 40.
            case 0x4: {
                if (subType == 0x0) {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] / 10 == 0x4 && ItemBag.itemDefs[k][0x2] == 0x0) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                } else {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] == subType + 40 && ItemBag.itemDefs[k][0x2] == 0x0) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                }
                k = 0x0;
                while (k < count) {
                    final int org = UiRenderer.randomBelow(m);
                    for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                        ItemBag.tempRow[i] = ItemBag.tempRows[org][i];
                    }
                    final int[] tempRow = ItemBag.tempRow;
                    final int n = 0x5;
                    tempRow[n] *= 14;
                    ItemBag.tempRow[0x6] = 100;
                    if (level < 0x2) {
                        ItemBag.tempRow[0x9] = UiRenderer.randomBelow(0x1);
                    } else {
                        ItemBag.tempRow[0x9] = UiRenderer.randomBelow(level / 0x2);
                    }
                    if (ItemBag.tempRow[0x9] < 0x2) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 80/100;
                        final int[] tempRow2 = ItemBag.tempRow;
                        final int n2 = 0xf;
                        tempRow2[n2] = tempRow2[n2] * 80/100;
                    } else if (ItemBag.tempRow[0x9] == 0x2) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 90/100;
                        final int[] tempRow3 = ItemBag.tempRow;
                        final int n3 = 0xf;
                        tempRow3[n3] = tempRow3[n3] * 90/100;
                    } else if (ItemBag.tempRow[0x9] == 0x4) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 130/100;
                        final int[] tempRow4 = ItemBag.tempRow;
                        final int n4 = 0xf;
                        tempRow4[n4] = tempRow4[n4] * 110/100;
                    } else if (ItemBag.tempRow[0x9] > 0x4) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 170/100;
                        final int[] tempRow5 = ItemBag.tempRow;
                        final int n5 = 0xf;
                        tempRow5[n5] = tempRow5[n5] * 120/100;
                    }
                    this.addRaw(ItemBag.tempRow);
                    ++k;
                }
                break;
            }
            // Type 6 gathers tens digit 6 or code subType + 60. Its tier scales column 5 as above,
            // but instead of scaling column 15 it sets column 6 to 80, 90, 110 or 120; tier 3
            // keeps 100.
            case 0x6: {
                if (subType == 0x0) {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] / 10 == 0x6 && ItemBag.itemDefs[k][0x2] == 0x0) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                } else {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] == subType + 60 && ItemBag.itemDefs[k][0x2] == 0x0) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                }
                k = 0x0;
                while (k < count) {
                    final int org = UiRenderer.randomBelow(m);
                    for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                        ItemBag.tempRow[i] = ItemBag.tempRows[org][i];
                    }
                    final int[] tempRow = ItemBag.tempRow;
                    final int n = 0x5;
                    tempRow[n] *= 14;
                    ItemBag.tempRow[0x6] = 100;
                    if (level < 0x2) {
                        ItemBag.tempRow[0x9] = UiRenderer.randomBelow(0x1);
                    } else {
                        ItemBag.tempRow[0x9] = UiRenderer.randomBelow(level / 0x2);
                    }
                    if (ItemBag.tempRow[0x9] < 0x2) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 80 / 100;
                        ItemBag.tempRow[0x6] = 80;
                    } else if (ItemBag.tempRow[0x9] == 0x2) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 90 / 100;
                        ItemBag.tempRow[0x6] = 90;
                    } else if (ItemBag.tempRow[0x9] == 0x4) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 130 / 100;
                        ItemBag.tempRow[0x6] = 110;
                    } else if (ItemBag.tempRow[0x9] > 0x4) {
                        ItemBag.tempRow[0x5] = ItemBag.tempRow[0x5] * 170 / 100;
                        ItemBag.tempRow[0x6] = 120;
                    }
                    this.addRaw(ItemBag.tempRow);
                    ++k;
                }
                break;
            }
            // Type 9 ignores column 2. Each pick is added by id through addItem with quantity
            // level*20 plus randomBelow(7), so level 3 gives 60 plus the roll.
            case 0x9: {
                if (subType == 0x0) {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] / 10 == 0x9) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                } else {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] == subType + 90) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                }
                k = 0x0;
                while (k < count) {
                    final int org = UiRenderer.randomBelow(m);
                    // Column 0 of the pick is the definition id, so the stacking rules and the 999
                    // cap of addItem apply.
                    this.addItem(ItemBag.tempRows[org][0x0], level * 20 + UiRenderer.randomBelow(0x7));
                    ++k;
                }
                break;
            }
            // Type 2 takes codes 21 to 29 (20 itself is excluded) or code subType + 20. Each pick
            // adds level*8 through addItem.
            case 0x2: {
                if (subType == 0x0) {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] > 20 && ItemBag.itemDefs[k][0x1] < 30) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                } else {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] == subType + 20) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                }
                for (k = 0x0; k < count; ++k) {
                    final int org = UiRenderer.randomBelow(m);
                    this.addItem(ItemBag.tempRows[org][0x0], level << 3);
                }
                // After the picks, definition 10 is always added with quantity 50, even when count
                // is 0.
                this.addItem(0xa, 50);
                break;
            }
            // Type 1 mirrors type 2 with codes 11 to 19 or subType + 10, and adds no extra item.
            case 0x1: {
                if (subType == 0x0) {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] > 10 && ItemBag.itemDefs[k][0x1] < 20) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                } else {
                    k = 0x1;
                    while (k < ItemBag.itemDefs.length) {
                        if (ItemBag.itemDefs[k][0x1] == subType + 10) {
                            for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                                ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                            }
                            ++m;
                        }
                        ++k;
                    }
                }
                k = 0x0;
                while (k < count) {
                    int checkSlot = UiRenderer.randomBelow(m);
                    this.addItem(ItemBag.tempRows[checkSlot][0x0], level << 3);
                    ++k;
                }
                break;
            }
            // Type 7 ignores subType and gathers definitions whose column 2 is 1.
            case 0x7: {
                for (k = 0x1; k < ItemBag.itemDefs.length; ++k) {
                    if (ItemBag.itemDefs[k][0x2] == 0x1) {
                        for (int i = 0x0; i < ItemBag.itemDefs[0x0].length; ++i) {
                            ItemBag.tempRows[m][i] = ItemBag.itemDefs[k][i];
                        }
                        ++m;
                    }
                }
                k = 0x0;
                // Candidates are walked in order, and each is taken only when randomBelow(4)
                // returns 2. The walk ends once count rows are added or the list ends, so fewer
                // than count may appear. Taken rows get column 5 multiplied by 23 and column 6 set
                // to 100, with no tier.
                for (int i = 0x0; i < m && k < count; ++i) {
                    if (UiRenderer.randomBelow(0x4) == 0x2) {
                        for (int j = 0x0; j < ItemBag.itemDefs[0x0].length; ++j) {
                            ItemBag.tempRow[j] = ItemBag.tempRows[i][j];
                        }
                        final int[] tempRow6 = ItemBag.tempRow;
                        final int n6 = 0x5;
                        tempRow6[n6] *= 23;
                        ItemBag.tempRow[0x6] = 100;
                        this.addRaw(ItemBag.tempRow);
                        ++k;
                    }
                }
                break;
            }
            // Type 8, and any type not listed, adds nothing.
            case 0x8: {
                break;
            }
        }
    }
}
