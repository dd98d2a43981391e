/*
 * Runs a swap between two working copies of item bags. open clears them and copies in both sides,
 * and moveItem shifts items from the first copy to the second while lowering valueDiff. settle
 * checks valueDiff against offerTotal and limit, then copies both working bags back out. open must
 * come first, since it resets the totals.
 */
package unnamed;

final class ItemTrade {
    /** 两个交易物品袋 */
    public ItemBag[] bags = new ItemBag[2];
    /** 当前报价总和 */
    private int offerTotal;
    /** 可用限额 */
    public int limit;
    /** 本次交易的价值差 */
    public int valueDiff;
    /** 交易是否激活 */
    public boolean active;

    ItemTrade() {
        this.bags[0] = new ItemBag();
        this.bags[0].allocate(GameData.stockCapacity);
        this.bags[1] = new ItemBag();
        this.bags[1].allocate(GameData.stockCapacity);
    }

    /**
     * 开始交易
     * @param myBag 复制到第一个袋的物品袋
     * @param partnerBag 复制到第二个袋的物品袋
     * @param floorSeed 未使用
     * @param limitVal 交易限额
     * @param mode 未使用
     */
    public final void open(ItemBag myBag, ItemBag partnerBag, int floorSeed, int limitVal, int mode) {
        if (myBag == null || partnerBag == null) return;
        this.active = true;
        this.bags[0].clear();
        this.bags[1].clear();
        this.bags[0].copyFrom(myBag);
        this.bags[1].copyFrom(partnerBag);
        this.offerTotal = 0;
        this.limit = limitVal;
        this.valueDiff = 0;
        // Column 5 of each copied row is reset from its definition, which undoes price changes
        // such as the multiply by 14 in fillShop.
        for (int i = 0; i < this.bags[0].rowCount; i++) {
            int defIdx = this.bags[0].itemIdAt(i);
            this.bags[0].slots[i][5] = ItemBag.itemDefs[defIdx][5];
        }
        for (int i = 0; i < this.bags[1].rowCount; i++) {
            int defIdx = this.bags[1].itemIdAt(i);
            this.bags[1].slots[i][5] = ItemBag.itemDefs[defIdx][5];
        }
    }

    /**
     * 把第一个袋中的一件物品移到第二个袋
     * @param slotIndex 第一个袋的物品槽
     * @return 0=成功 1=第二个袋已满 2=无物品
     */
    public final int moveItem(int slotIndex) {
        int itemId;
        if ((itemId = this.bags[0].itemIdAt(slotIndex)) == 0) return 2;
        if (this.bags[1].isFull()) return 1;
        boolean stackable = ItemBag.isStackable(itemId);
        // The value is read before removal, since removal may delete the row. A stackable item
        // moves one unit but subtracts the whole slot's getValue.
        int itemValue = this.bags[0].getValue(slotIndex);
        if (stackable) {
            this.bags[1].addItem(itemId, 1);
            this.bags[0].removeOne(slotIndex, 1);
        } else {
            int[] row = this.bags[0].getRow(slotIndex);
            this.bags[1].addRaw(row);
            this.bags[0].removeSlot(slotIndex);
        }
        this.valueDiff -= itemValue;
        return 0;
    }

    /**
     * 结算交易
     * @param targetBag 接收第一个袋内容的袋
     * @param sourceBag 接收第二个袋内容的袋
     * @return 0=成功 1=价值差超过报价总和 2=负价值差超过限额
     */
    public final int settle(ItemBag targetBag, ItemBag sourceBag) {
        if (this.valueDiff > 0 && this.valueDiff > this.offerTotal) return 1;
        // Example: with limit 500 and valueDiff -120, settle succeeds and leaves limit at 380 and
        // offerTotal at 120. With valueDiff -600 it returns 2 and copies nothing.
        if (this.valueDiff < 0 && -this.valueDiff > this.limit) return 2;
        this.offerTotal -= this.valueDiff;
        this.limit += this.valueDiff;
        this.valueDiff = 0;
        targetBag.copyFrom(this.bags[0]);
        sourceBag.copyFrom(this.bags[1]);
        return 0;
    }
}
