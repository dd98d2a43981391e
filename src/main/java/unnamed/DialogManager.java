package unnamed;

import java.util.Vector;

/**
 * 地图脚本：对话、选项菜单与脚本命令。脚本是 /db/script 中的纯文本，格式见该文件开头
 */
final class DialogManager {

    // Command names; the index is the command number used below.
    private static final String[] commandNames = {"say", "menu", "goto", "ifwin", "pay", "fight", "duel", "dice", "fish",
            "warp", "exit", "shop", "forge", "quest", "money", "item", "exp", "join", "leave", "spawn", "trigger", "move",
            "walk", "wait", "camera", "follow", "hide", "alive", "look", "player", "hurt", "drain", "end"};
    /**
     * These numbers must match the positions in commandNames. An unknown command word parses to
     * -1, which hits the default case and ends the script.
     */
    private static final int SAY = 0, MENU = 1, GOTO = 2, IFWIN = 3, PAY = 4, FIGHT = 5, DUEL = 6, DICE = 7, FISH = 8,
            WARP = 9, EXIT = 10, SHOP = 11, FORGE = 12, QUEST = 13, MONEY = 14, ITEM = 15, EXP = 16, JOIN = 17, LEAVE = 18,
            SPAWN = 19, TRIGGER = 20, MOVE = 21, WALK = 22, WAIT = 23, CAMERA = 24, FOLLOW = 25, HIDE = 26, ALIVE = 27,
            LOOK = 28, PLAYER = 29, HURT = 30, DRAIN = 31, END = 32;
    // Trigger names; the index is the trigger number kept in heads[i][0].
    private static final String[] triggerNames = {"fixed", "talk", "scene", "random", "event", "pending"};
    /**
     * "fixed" (0) has no constant and no find call asks for it. An unknown trigger word parses to
     * -1. Either way the script runs only when opened by id.
     */
    private static final int TALK = 1, SCENE = 2, RANDOM = 3, EVENT = 4, PENDING = 5;

    // Text slots of the open script; MapScene fills some of them after open.
    public String[] lines;
    // NPC type whose name a "say -1" shows, and the NPC type a menu belongs to.
    public int speakerId;
    public int kind;
    // Camera pan: while panning > 0, MapScene moves the camera to targetX/targetY (pixels).
    public int panning;
    public int targetX;
    public int targetY;
    // Actor index the camera follows; 0 is the hero.
    public int followActor;
    // Scripted walks still under way; MapScene lowers it when a walker arrives.
    public int pendingWalks;
    // Commands left in the running script; 0 when no script runs.
    public int pendingCount;
    // [i][0] script id, [i][1] done flag of a run-once script (saves keep it).
    public int[][] slots;

    /**
     * Stays null until bind is called; advance and draw use it.
     */
    private UiRenderer screen;
    // Per script: {trigger, key, once, quest}; quest > 0 needs that quest open, < 0 accepted.
    private int[][] heads;
    /**
     * One copy of the 16 text slots per script. open copies them into lines, so MapScene can
     * overwrite lines without changing the stored text.
     */
    private String[][] texts;
    // Per script, per command: {command, arguments...}; labels are already command indices.
    private int[][][] code;
    /**
     * Index into code of the running script; -1 when no script runs.
     */
    private int current;
    private int pc;
    private int cursor;
    // Set while a battle the script started is under way; select resumes the script.
    private boolean waiting;

    DialogManager() {
        // The length of lines fixes the number of text slots. A "$n" line with n above 15 makes
        // load throw.
        this.lines = new String[16];
        this.current = -1;
        this.load("/db/script");
    }

    public final void bind(UiRenderer screen) {
        this.screen = screen;
    }

    /**
     * 读入全部脚本：每个脚本从 "@" 行开始，到下一个 "@" 行为止
     */
    private void load(String path) {
        String[] rows = null;
        // If the file cannot be read, rows stays null and the manager has no scripts; every find
        // returns 0.
        String text = QuestLog.readText(path);
        if (text != null) {
            rows = UiRenderer.splitLines(text);
        }

        Vector starts = new Vector();
        for (int row = 0; rows != null && row < rows.length; ++row) {
            if (rows[row] != null && rows[row].startsWith("@")) {
                starts.addElement(new Integer(row));
            }
        }

        int count = starts.size();
        this.slots = new int[count][2];
        this.heads = new int[count][4];
        this.texts = new String[count][this.lines.length];
        this.code = new int[count][][];
        for (int script = 0; script < count; ++script) {
            int start = ((Integer) starts.elementAt(script)).intValue();
            // A script ends at the next "@" row or at the end of the file. Rows before the first
            // "@" are ignored.
            int end = script + 1 < count ? ((Integer) starts.elementAt(script + 1)).intValue() : rows.length;
            this.parse(script, rows, start, end);
        }
    }

    private void parse(int script, String[] rows, int start, int end) {
        String[] head = QuestLog.words(rows[start].substring(1));
        // The head row is "@id trigger key once quest". Missing fields stay 0, and fields beyond
        // the fifth are ignored. For example, "@12 talk 5 1 -3" is script 12: it runs once when
        // NPC type 5 is talked to, after quest 3 is accepted.
        this.slots[script][0] = Integer.parseInt(head[0]);
        this.heads[script][0] = indexOf(triggerNames, head[1]);
        for (int field = 2; field < head.length && field < 5; ++field) {
            this.heads[script][field - 1] = Integer.parseInt(head[field]);
        }

        // First pass: text slots, label positions and the command count.
        Vector labels = new Vector();
        Vector positions = new Vector();
        int commands = 0;
        // Labels are collected in this first pass so that a jump to a label defined further down
        // still resolves.
        for (int row = start + 1; row < end; ++row) {
            String line = rows[row] == null ? "" : rows[row].trim();
            if (line.startsWith("$")) {
                int space = line.indexOf(' ');
                // "$3 Hello" puts "Hello" in slot 3. A line with no space makes substring throw.
                this.texts[script][Integer.parseInt(line.substring(1, space))] = line.substring(space + 1).trim();
            } else if (line.startsWith(":")) {
                labels.addElement(line.substring(1));
                // A label records the number of commands before it, so it points at the next
                // command.
                positions.addElement(new Integer(commands));
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // These skip rules must match the second pass; otherwise commands would overrun
                // the array sized here.
                ++commands;
            }
        }

        // Second pass: commands. A "n:label" argument gives two numbers, a bare label its position.
        this.code[script] = new int[commands][];
        commands = 0;
        for (int row = start + 1; row < end; ++row) {
            String line = rows[row] == null ? "" : rows[row].trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith("$") || line.startsWith(":")) {
                continue;
            }

            String[] words = QuestLog.words(line);
            Vector values = new Vector();
            values.addElement(new Integer(indexOf(commandNames, words[0])));
            for (int word = 1; word < words.length; ++word) {
                String arg = words[word];
                int colon = arg.indexOf(':');
                // For "menu 1:yes 2:no" the row becomes {MENU, 1, pos(yes), 2, pos(no)}. Option i
                // has its text slot at 1 + 2i and its target at 2 + 2i.
                if (colon > 0) {
                    values.addElement(new Integer(Integer.parseInt(arg.substring(0, colon))));
                    arg = arg.substring(colon + 1);
                }

                char first = arg.charAt(0);
                if (first == '-' || (first >= '0' && first <= '9')) {
                    values.addElement(new Integer(Integer.parseInt(arg)));
                } else {
                    // An undefined label gives indexOf -1, and elementAt(-1) throws, so loading
                    // fails.
                    values.addElement(positions.elementAt(labels.indexOf(arg)));
                }
            }

            int[] command = new int[values.size()];
            for (int value = 0; value < command.length; ++value) {
                command[value] = ((Integer) values.elementAt(value)).intValue();
            }
            this.code[script][commands++] = command;
        }
    }

    private static int indexOf(String[] names, String name) {
        for (int index = 0; index < names.length; ++index) {
            if (names[index].equals(name)) {
                return index;
            }
        }
        return -1;
    }

    private int scriptIndex(int id) {
        for (int script = 0; script < this.slots.length; ++script) {
            // The first script with the id wins, so a later duplicate id can never be opened.
            if (this.slots[script][0] == id) {
                return script;
            }
        }
        return -1;
    }

    /**
     * 脚本能否运行：只运行一次的还没运行过，任务条件满足
     */
    private boolean canRun(MapScene scene, int script) {
        // The done flag is set in open, not at the end, so a script that was cut short still
        // counts as run.
        if (this.heads[script][2] == 1 && this.slots[script][1] == 1) {
            return false;
        }

        int quest = this.heads[script][3];
        // quest 0 means no condition.
        if (quest > 0) {
            return scene.questLog.data[quest][3] == 1;
        }
        if (quest < 0) {
            return scene.questLog.data[-quest][3] == 2;
        }
        return true;
    }

    /**
     * 第一个符合触发方式与键、且能运行的脚本编号，没有时为 0
     */
    private int find(MapScene scene, int trigger, int key) {
        for (int script = 0; script < this.slots.length; ++script) {
            if (this.heads[script][0] == trigger && this.heads[script][1] == key && this.canRun(scene, script)) {
                // This returns the script id, not the index. The result 0 means none, so a script
                // with id 0 cannot be told apart from no match.
                return this.slots[script][0];
            }
        }
        return 0;
    }

    public final int findPrompt(MapScene scene, int npcType) {
        return this.find(scene, TALK, npcType);
    }

    public final int findSceneScript(MapScene scene) {
        return this.find(scene, SCENE, scene.sceneId);
    }

    /**
     * 随机事件：每次检查有四分之一的机会
     */
    public final int findRandomEvent(MapScene scene) {
        // Three checks in four return 0 without searching.
        if (UiRenderer.randomBelow(4) != 0) {
            return 0;
        }
        return this.find(scene, RANDOM, scene.sceneId);
    }

    /**
     * 地图事件或战斗之后的脚本：编号即事件参数（战斗后为敌人类型），能运行时返回它
     */
    public final int findEventScript(MapScene scene, int id) {
        int script = this.scriptIndex(id);
        if (script >= 0 && this.heads[script][0] == EVENT && this.canRun(scene, script)) {
            return id;
        }
        return 0;
    }

    /**
     * 骰子之后与该 NPC 接着的脚本
     */
    public final int findPendingEvent(MapScene scene, int npcType) {
        return this.find(scene, PENDING, npcType);
    }

    /**
     * 打开脚本，下一帧起由 nextAction 运行
     */
    public final void open(MapScene scene, int id) {
        int script = this.scriptIndex(id);
        if (script < 0) {
            return;
        }

        this.current = script;
        this.pc = 0;
        this.cursor = 0;
        this.waiting = false;
        this.pendingWalks = 0;
        for (int slot = 0; slot < this.lines.length; ++slot) {
            this.lines[slot] = this.texts[script][slot];
        }

        // Talk and after-dice scripts speak for the NPC their key names.
        if (this.heads[script][0] == TALK || this.heads[script][0] == PENDING) {
            // Other triggers leave speakerId and kind as the previous script set them.
            this.speakerId = this.heads[script][1];
            this.kind = this.heads[script][1];
        }

        if (this.heads[script][2] == 1) {
            this.slots[script][1] = 1;
        }
        // The script does not run until the next nextAction call.
        this.pendingCount = this.code[script].length;
    }

    private void close() {
        this.current = -1;
        this.pendingCount = 0;
        this.waiting = false;
        this.followActor = 0;
        this.panning = 0;
    }

    private static Combatant actorOf(MapScene scene, int type) {
        if (type == 0) {
            return scene.hero;
        }
        int index = scene.findActorIndex(type);
        // Index 0 is the hero, so a result of 0 or less gives null. MOVE passes that null on, and
        // WALK skips it.
        return index > 0 ? scene.actors[index] : null;
    }

    /**
     * 每帧运行脚本，直到要等按键、等走路或返回动作：1 主菜单，2 与 targetIndex 开战，
     * 3 attackerIndex 与 targetIndex 对战，81 骰子，85 钓鱼，90 传送到 warpTarget[1..3]
     */
    public final int nextAction(MapScene scene) {
        if (this.current < 0) {
            this.pendingCount = 0;
            return 0;
        }
        if (this.waiting) {
            return 0;
        }

        int[][] body = this.code[this.current];
        // A goto loop without a waiting command runs at most this many commands a frame.
        for (int guard = 0; guard < 64; ++guard) {
            if (this.pc >= body.length) {
                this.close();
                return 0;
            }

            this.pendingCount = body.length - this.pc;
            int[] command = body[this.pc];
            int next = this.pc + 1;
            switch (command[0]) {
                case SAY:
                    // Waits for advance; an empty text slot is skipped.
                    if (this.lines[command[2]] != null) {
                        return 0;
                    }
                    break;
                case MENU:
                    // Waits for select, which jumps to the chosen option's target.
                    return 0;
                case GOTO:
                    next = command[1];
                    break;
                case IFWIN:
                    // The dice (and a battle) leave 20 when won, after GameCanvas multiplies by 10.
                    if (GameData.battleResult == 20) {
                        next = command[1];
                    }
                    break;
                case PAY:
                    // Jumps to command[2] only when spendMoney returns 0.
                    if (MapScene.spendMoney(scene.hero, command[1]) == 0) {
                        next = command[2];
                    }
                    break;
                case FIGHT:
                    // A type of 0 keeps the targetIndex that MapScene already set.
                    if (command[2] > 0) {
                        scene.targetIndex = scene.findActorIndex(command[2]);
                    }
                    if (scene.targetIndex > 0) {
                        GameData.battleMode = command[1];
                        // pc stays on FIGHT; select, called when the battle ends, clears waiting
                        // and its ++pc moves past.
                        this.waiting = true;
                        return 2;
                    }
                    break;
                case DUEL:
                    // Attacker type 0 means the hero, found through its actor index in stats[8].
                    scene.attackerIndex = command[1] == 0 ? scene.hero.stats[8] : scene.findActorIndex(command[1]);
                    scene.targetIndex = scene.findActorIndex(command[2]);
                    if (scene.attackerIndex > 0 && scene.targetIndex > 0) {
                        GameData.battleMode = 1;
                        this.waiting = true;
                        return 3;
                    }
                    break;
                case DICE:
                    // pc is moved past the command before returning and no wait is set, so the
                    // script resumes after the dice on the next frame.
                    this.pc = next;
                    return 81;
                case FISH:
                    this.pc = next;
                    return 85;
                case WARP:
                    GameData.warpTarget[1] = command[1];
                    GameData.warpTarget[2] = command[2];
                    GameData.warpTarget[3] = command[3];
                    this.pc = next;
                    return 90;
                case EXIT:
                    this.close();
                    return 1;
                case SHOP:
                    scene.openShop(command[1]);
                    break;
                case FORGE:
                    if (command[1] == 1) {
                        scene.listEquipRecipes();
                    } else if (command[1] == 3) {
                        scene.listPotionRecipes();
                    } else if (scene.listUpgradeable() == 0 && command.length > 2) {
                        next = command[2];
                    }
                    break;
                case QUEST:
                    if (MapScene.acceptQuest(command[1]) == 0) {
                        scene.questLog.markActive(command[1]);
                        UiRenderer.setBanner("接受任务：" + GameData.missionNames[command[1]]);
                    } else {
                        UiRenderer.setMessage("任务已满");
                    }
                    break;
                case MONEY:
                    MapScene.addMoney(scene.hero, command[1]);
                    UiRenderer.setMessage("得到" + String.valueOf(command[1]) + "两银子");
                    break;
                case ITEM:
                    if (scene.hero.bag.addItem(command[1], command[2]) < 0) {
                        UiRenderer.setMessage(GameData.bagFullText);
                    } else {
                        UiRenderer.setMessage("得到" + String.valueOf(command[2]) + "个" + GameData.itemNames[command[1]]);
                    }
                    break;
                case EXP:
                    MapScene.addExp(scene.hero, command[1]);
                    break;
                case JOIN:
                    // -1 means the NPC type of the current talk or after-dice script.
                    scene.addPartyMember(command[1] < 0 ? this.kind : command[1]);
                    break;
                case LEAVE:
                    scene.removePartyMember(command[1] < 0 ? this.kind : command[1]);
                    break;
                case SPAWN:
                    scene.spawnActor(command[1], command[2], command[3], command[4]);
                    break;
                case TRIGGER:
                    scene.spawnFixed(command[1], command[2], command[3], command[4]);
                    break;
                case MOVE:
                    scene.moveActor(actorOf(scene, command[1]), command[2], command[3], command[4]);
                    break;
                case WALK: {
                    Combatant walker = actorOf(scene, command[1]);
                    if (walker != null) {
                        walker.moveTarget[0] = 8;
                        walker.moveTarget[2] = command[2];
                        walker.moveTarget[3] = command[3];
                        // Only walkers that were found are counted, so WAIT never waits on an
                        // actor that does not exist.
                        ++this.pendingWalks;
                    }
                    break;
                }
                case WAIT:
                    if (this.pendingWalks > 0 || this.panning > 0) {
                        return 0;
                    }
                    break;
                case CAMERA:
                    // The same centring and clamping, in the same order, as MapScene.setCamera,
                    // for tile x, y.
                    this.targetX = command[1] * scene.tileWidth + scene.tileOffsetX - (scene.viewport[2] >> 1);
                    this.targetY = command[2] * scene.tileHeight + scene.tileOffsetY - (scene.viewport[3] >> 1);
                    if (this.targetX < scene.viewport[0]) {
                        this.targetX = scene.viewport[0];
                    }
                    if (this.targetX + scene.viewport[2] > scene.pixelWidth) {
                        this.targetX = scene.pixelWidth - scene.viewport[2];
                    }
                    if (this.targetY < scene.viewport[1]) {
                        this.targetY = scene.viewport[1];
                    }
                    if (this.targetY + scene.viewport[3] > scene.pixelHeight) {
                        this.targetY = scene.pixelHeight - scene.viewport[3];
                    }
                    // On a map 200 px wide with a 240 px viewport, the clamp gives −40 and halving
                    // gives −20, which centres the map. y has no such step.
                    if (this.targetX < 0) {
                        this.targetX /= 2;
                    }
                    // MapScene pans toward the target and clears this; WAIT holds until it does.
                    this.panning = 1;
                    break;
                case FOLLOW:
                    this.followActor = command[1] == 0 ? 0 : scene.findActorIndex(command[1]);
                    break;
                case HIDE:
                    scene.hideActorAt(command[1], command[2], command[3]);
                    break;
                case ALIVE:
                    scene.setActorAlive(command[1], command[2]);
                    break;
                case LOOK:
                    scene.changePlayerLook(command[1], command[2], command[3]);
                    break;
                case PLAYER:
                    scene.findPlayer();
                    break;
                case HURT:
                    MapScene.takeDamage(scene.hero, command[1]);
                    break;
                case DRAIN:
                    MapScene.drainEnergy(scene.hero, command[1]);
                    break;
                default:
                    // Reached for END, for an unknown command (-1), and for any other number.
                    this.close();
                    return 0;
            }
            this.pc = next;
        }
        // The guard ran out; the script continues from pc on the next frame.
        return 0;
    }

    /**
     * 按键：上下移动菜单光标，确认键选中选项或翻过对话
     */
    public final void advance(int key) {
        if (this.current < 0 || this.waiting || this.pc >= this.code[this.current].length) {
            return;
        }

        int[] command = this.code[this.current][this.pc];
        boolean fire = key == 5 || key == 16;
        if (command[0] == MENU) {
            // A menu needs at least one text/target pair. With none, options is 0 and the % below
            // throws.
            int options = (command.length - 1) / 2;
            if (key == 2 || key == 14) {
                // Moving up wraps around: with 3 options, cursor 0 becomes (0 + 3 − 1) % 3 = 2.
                this.cursor = (this.cursor + options - 1) % options;
            } else if (key == 8 || key == 15) {
                this.cursor = (this.cursor + 1) % options;
            } else if (fire) {
                this.select(this.cursor);
            }
        } else if (command[0] == SAY && fire && this.screen.nextDialogPage() == 1) {
            ++this.pc;
            this.pendingCount = this.code[this.current].length - this.pc;
        }
    }

    /**
     * 选中菜单的第 choice 项；不在菜单上时（如脚本开的战斗结束后）越过当前命令继续
     */
    public final void select(int choice) {
        if (this.current < 0) {
            return;
        }

        int[][] body = this.code[this.current];
        if (!this.waiting && this.pc < body.length && body[this.pc][0] == MENU) {
            // A choice with no pair leaves pc on the menu, so it stays open.
            if (2 * choice + 2 < body[this.pc].length) {
                this.pc = body[this.pc][2 * choice + 2];
            }
        } else {
            // Used after a script battle: it steps past the FIGHT or DUEL that set waiting.
            ++this.pc;
        }
        this.cursor = 0;
        this.waiting = false;
        this.pendingCount = body.length - this.pc;
    }

    private String nameOf(int speaker) {
        // -1 is the current speaker and 0 is the hero; any other value is an NPC type.
        if (speaker < 0) {
            speaker = this.speakerId;
        } else if (speaker == 0) {
            speaker = GameData.heroType;
        }
        return GameData.npcNames[speaker];
    }

    /**
     * 画当前的对话框或选项菜单
     */
    public final void draw() {
        if (this.current < 0 || this.waiting || this.pc >= this.code[this.current].length) {
            return;
        }

        int[] command = this.code[this.current][this.pc];
        if (command[0] == SAY && this.lines[command[2]] != null) {
            this.screen.drawDialog(this.nameOf(command[1]), this.lines[command[2]], 1);
        } else if (command[0] == MENU) {
            int options = (command.length - 1) / 2;
            int rowHeight = UiRenderer.fontHeight + 8;
            int width = 0;
            for (int option = 0; option < options; ++option) {
                String label = this.lines[command[1 + 2 * option]];
                if (label != null && UiRenderer.font.stringWidth(label) > width) {
                    width = UiRenderer.font.stringWidth(label);
                }
            }

            // Adds 15 px of padding on each side; the labels are drawn at x + 15.
            width += 30;
            // The menu sits 10 px from the right edge, with its bottom 20 px above the screen
            // bottom.
            int x = GameData.screenWidth - width - 10;
            int y = GameData.screenHeight - options * rowHeight - 30;
            UiRenderer.drawBackgroundPanel(x, y, width, options * rowHeight + 10);
            for (int option = 0; option < options; ++option) {
                String label = this.lines[command[1 + 2 * option]];
                if (label != null) {
                    UiRenderer.drawTextWithShadow(label, x + 15, y + 9 + option * rowHeight, option == this.cursor ? -1063680 : -1, 1);
                }
            }
            UiRenderer.drawFocusRect(x + 5, y + 5 + this.cursor * rowHeight, width - 10, rowHeight);
        }
    }
}
