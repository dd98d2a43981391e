/*
 * Unlocks rows read from a data file, one at a time: tryUnlock returns the index of the row it
 * unlocks, else 0. Row 0 is skipped.
 */
package unnamed;

final class UnlockTable {
  public int[][] table;
  public int activeIndex;
  private int cooldown;

  public UnlockTable() {
    this.table = BattleField.readMatrix("/db/cj.dat");
    this.activeIndex = 0;
  }

  public final int tryUnlock(int type, int resource) {
    if (this.activeIndex != 0) {
      return 0;
    }
    if (this.cooldown > 0) {
      // The cooldown counts the calls that find it running, one per achievement type checked.
      this.cooldown--;
      return 0;
    }
    for (int i = 1; i < this.table.length; i++) {
      if (this.table[i][2] == type && this.table[i][1] <= 0) {
        // Cost is column 3 times column 4, times 1000 for type 1: 5 and 2 give 10000.
        int cost = this.table[i][3] * this.table[i][4];
        if (type == 1) {
          cost *= 1000;
        }
        if (resource >= cost) {
          this.activeIndex = i;
          this.table[i][1] = 1;
          // Column 6 records the reward, so the 100 bonus is paid once per row.
          if (this.table[i][6] == 0) {
            GameCanvas.saveData.values[8] += 100;
          }
          this.table[i][6] = 1;
          this.cooldown = 40;
          return i;
        }
      }
    }
    return 0;
  }
}
