/*
 * Mutable holder of one item's texts, icon path, price, level, count, size, position and speed.
 */
package unnamed;

final class ItemInfo {
  public String name;
  public String label;
  public String iconPath;
  public int cost;
  public int level;
  public int count;
  public int width;
  public int height;
  public int posX;
  public int posY;
  public int speed;
}
