package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * 任务表：/missys/data 每行一个任务，行号即任务号（列的含义见该文件开头）
 */
final class QuestLog {

    // Columns: 1 NPC type that takes the quest back, 2 kind, 3 state (0 locked, 1 open,
    // 2 accepted, 3 done, 4 handed in), 6 target, 7 goal, 8 progress, 9 exp / 10, 10 money / 10,
    // 11 reward item, 12 reward count, 13 quest unlocked when handed in.
    public int[][] data;
    public int questCount;

    /**
     * 读入任务表
     */
    public final void init() {
        // Rows are gathered first because the quest count is only known once the whole table has
        // been read.
        Vector rows = new Vector();
        String[] textRows = null;
        String text = readText("/missys/data");
        if (text != null) {
            textRows = UiRenderer.splitLines(text);
        }

        if (textRows != null) {
            for (int index = 0; index < textRows.length; ++index) {
                String[] fields = words(textRows[index]);
                // Blank lines and lines starting with '#' get no quest number, so a quest number
                // counts the kept rows, not the file's lines.
                if (fields.length > 0 && !fields[0].startsWith("#")) {
                    // Short lines leave the trailing columns 0 and fields past the 14th are
                    // dropped. A non-numeric field throws out of init uncaught.
                    int[] row = new int[14];
                    for (int column = 0; column < fields.length && column < row.length; ++column) {
                        row[column] = Integer.parseInt(fields[column]);
                    }
                    rows.addElement(row);
                }
            }
        }

        // Without a table there is only the unused quest 0.
        if (rows.size() == 0) {
            rows.addElement(new int[14]);
        }

        this.questCount = rows.size();
        this.data = new int[this.questCount][];
        for (int index = 0; index < this.questCount; ++index) {
            this.data[index] = (int[]) rows.elementAt(index);
        }
    }

    public final int getNpc(int quest) {
        return this.data[quest][1];
    }

    public final int getType(int quest) {
        return this.data[quest][2];
    }

    public final boolean isComplete(int quest) {
        // Only state 3 counts as complete: a quest handed in (4) reads false here.
        return this.data[quest][3] == 3;
    }

    public final void markActive(int quest) {
        this.data[quest][3] = 2;
    }

    public final void complete(int quest) {
        this.data[quest][3] = 3;
    }

    public final void finish(int quest) {
        this.data[quest][3] = 4;
    }

    /**
     * 开放一个未开放的任务
     */
    public final void unlockQuest(int quest) {
        // Only a locked quest opens, so unlocking again never sets an accepted, done or handed-in
        // quest back to open.
        if (this.data[quest][3] == 0) {
            this.data[quest][3] = 1;
        }
    }

    /**
     * 任务目标：NPC 类型、物品或场景
     */
    public final int getTarget(int quest) {
        return this.data[quest][6];
    }

    public final void addProgress(int quest, int amount) {
        // Nothing caps progress at the goal in column 7; it can pass it.
        this.data[quest][8] += amount;
    }

    public final void setProgress(int quest, int value) {
        this.data[quest][8] = value;
    }

    public final int progress(int quest) {
        return this.data[quest][8];
    }

    public final int goal(int quest) {
        return this.data[quest][7];
    }

    /**
     * 读入 UTF-8 文本资源，读不到时返回 null
     */
    static String readText(String path) {
        // probe only supplies a Class to hand to openResource.
        String probe = "0";
        try {
            Class anchor = probe.getClass();
            InputStream stream = GameCanvas.openResource(anchor, path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read()) != -1) {
                bytes.write(read);
            }
            stream.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 按空格拆分一行，忽略多余的空格；null 得到空数组
     */
    static String[] words(String row) {
        Vector found = new Vector();
        if (row != null) {
            int start = -1;
            for (int index = 0; index <= row.length(); ++index) {
                // Every character up to ' ' (tab, CR) is a blank, and the end of the row acts as
                // one so the last word is kept: " 3  7\r" gives {"3", "7"}.
                boolean blank = index == row.length() || row.charAt(index) <= ' ';
                if (blank && start >= 0) {
                    found.addElement(row.substring(start, index));
                    start = -1;
                } else if (!blank && start < 0) {
                    start = index;
                }
            }
        }

        String[] result = new String[found.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = (String) found.elementAt(index);
        }
        return result;
    }
}
