/*
 * Runs one tile-map scene at a time while keeping every actor of every scene in a single actors
 * array. The constructor loads each scene's actor records, and loadScene reads the current scene's
 * four map layers and event table, then rebuilds tileMap, the grid that holds the actor index
 * standing on each tile (0 = empty). Each frame update moves the camera, the hero (from held keys)
 * and NPCs (random, chasing or scripted), runs any queued event, and can start battles; draw then
 * paints layers, actors and the HUD. Static helpers handle stats, HP, money, exp, skills, quests
 * and crafting, shared through GameData.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * 地图场景：瓦片地图、主角/NPC/怪物移动、事件触发、对话菜单
 */
final class MapScene {

    /**
     * Rows are picked by an actor's motion state stats[14] and columns by its facing stats[10] (0
     * up, 1 down, 2 left, 3 right). Row 0 gives idle animations 0-3, row 1 walking animations 4-7,
     * and row 2 always animation 8. For example, walking left gives moveFrames[1][2] = 6.
     */
    public int[][] moveFrames;
    /**
     * Slot 0 is never filled, because actorCount starts at 1 when loading, so a tileMap value of 0
     * can mean an empty tile. The array has a fixed capacity of 999 and is never grown.
     */
    public Combatant[] actors;
    public Combatant hero;
    /**
     * Packed list of party members: slot 0 is the hero, and partySize counts the used slots.
     * addPartyMember and removePartyMember keep the used slots contiguous.
     */
    public Combatant[] party;
    public int partySize;
    /**
     * Next free slot in actors. Loops over actors run from 1 up to actorCount - 1.
     */
    public int actorCount;

    private GameCanvas game;
    private UiRenderer screen;
    /**
     * Set by startBattle or by dialog action 3, and set back to null by endBattle once its sprites
     * are released.
     */
    public BattleField battle;

    /**
     * Tiles are 24 by 24 pixels. The offsets of 12 put an actor's pixel position at the centre of
     * its tile, so tile (3, 5) becomes pixel (84, 132).
     */
    public int tileWidth;
    public int tileOffsetX;
    public int tileHeight;
    public int tileOffsetY;

    /**
     * Indexed [layer][row][col]. Layer 0 is ground drawn under everything, layers 1 and 2 are
     * overlays, and layer 3 holds a cell code: 1 means walkable, and a value above 1 selects an
     * eventMap row.
     */
    private byte[][][] mapLayers;
    /**
     * Holds for each tile the index (stats[8]) of the actor standing there, or 0. It is
     * reallocated by loadScene and kept in step by every move, death and revival.
     */
    public short[][] tileMap;

    /**
     * Rows are picked by a layer-3 cell code. Columns 3 to 6 of a row are passed to startEvent as
     * the event kind and its three parameters.
     */
    private int[][] eventMap;
    private int mapColumns;
    private int mapRows;
    /**
     * Map size in pixels, columns times tileWidth, so a 40-column map is 960 pixels wide.
     */
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Maps a 1-based tile number to the source x and y of that tile in backgroundImage. Entry 0
     * stays unused, so layer value 0 can mean "draw nothing".
     */
    private int[][] tileCoords;
    public int sceneId;

    /**
     * One shared Actor per actor type, holding that type's images and animation data. Every
     * SpriteAnimator of that type is built on it.
     */
    private Actor[] animCache;

    private Image backgroundImage;

    /**
     * Position the camera aims at. draw eases GameData.viewX and viewY toward it rather than
     * jumping there.
     */
    private int cameraX;
    private int cameraY;
    /**
     * x, y, width and height of the view in screen pixels. The constructor replaces the starting
     * 240 by 320 with the real screen size.
     */
    public int[] viewport;
    /**
     * Visible tile range computed each draw: first column, first row, end column and end row, with
     * the ends exclusive.
     */
    private int[] cameraTiles;
    /**
     * Frames left to show the scene name box. loadScene sets it to 30.
     */
    private int sceneNameTimer;

    // 单次事件状态：[0]=激活, [1]=类型, [2]=参数1, [3]=参数2, [4]=参数3
    private int[] eventState;

    /**
     * Actor index and type of the last actor the hero interacted with. Dialog action 2 fights the
     * actor at targetIndex.
     */
    public int targetIndex;
    public int targetType;
    public int attackerIndex;

    public DialogManager dialog;
    public QuestLog questLog;
    /**
     * The three trade stocks are cleared and refilled on each loadScene, so any purchases are
     * reset when the scene changes.
     */
    public ItemBag shopStockOne;
    public ItemBag shopStockTwo;
    public ItemBag craftStock;
    public ItemTrade trade;

    // 已接任务列表
    public static int[] acceptedQuests = new int[20];
    private static int maxAcceptedQuests = 20;
    public static int acceptedQuestCount = 0;
    /**
     * Frames left to show the quest-complete image. interact sets it to 30 when a finished quest
     * is handed in.
     */
    public static int questDoneTimer;

    /**
     * Random idle lines an NPC says about itself in dialogs 1 and 15.
     */
    private static String[] chatLines = {"我随便走走，没什么事。",
            "我肚子饿，在找吃的",
            "我在寻找武学的真谛",
            "我在想念一个人，一个多年前离开我的人",
            "我为什么要告诉你？",
            "我在思考人生--应该怎么度过",
            "我在顿悟，我每天要顿悟三四次。",
            "我在努力成为剑术高手中的高手---就是剑人",
            "我在以四十五度角仰望天空",
            "我在吟诗。这时代，没点文化可不行",
            "我在回忆我的似水年华青葱岁月",
            "我在练内功，马上就要打通任督二脉了",
            "我在寻找武功秘籍，我要成为武林盟主",
            "我在寻找一把传说中的武器，你听说过屠龙刀吗？",
            "我在发青春呆，不要打扰我！"};
    private static String[] replyLines = {"既然你有这雅兴，我就陪你练练",
            "那就请你手下留情，请！",
            "好啊，来吧！",
            "在下武功平平，还请小兄弟多多承让，",
            "我正有此意，来吧！",
            "你想挑战我？不自量力！",
            "既然你想打，那就恭敬不如从命"};
    private static String[] fightLines = {"好狂妄的小子，来吧！",
            "怕是你的死期到了！",
            "明年的今天，就是你的祭日！",
            "又来个不怕死的！", "希望你死而无怨！",
            "明年我一定给你烧香！兄台请", "杀！"};

    /**
     * Row d gives the order of directions to try when the preferred facing is d: the preferred
     * direction first, then the two perpendicular ones, then the opposite. Row 0 (up) tries up,
     * left, right, down.
     */
    private int[][] directionTable;

    /**
     * Builds the movement tables and, when loadNpcs is positive, loads the actor file of every
     * scene flagged in sceneDefs. It then seats the hero in party slot 0, creates the dialog,
     * quest log and shop bags, resets the static quest list, and prints type counts and all actors
     * of type 42 to standard output. With loadNpcs of 0 or less, actorCount stays 0 and hero stays
     * null.
     */
    MapScene(GameCanvas game, UiRenderer screen, int loadNpcs) {
        this.moveFrames = new int[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 8, 8, 8}};
        this.tileWidth = 24;
        this.tileOffsetX = 12;
        this.tileHeight = 24;
        this.tileOffsetY = 12;

        this.mapColumns = 0;
        this.mapRows = 0;
        this.pixelWidth = 0;
        this.pixelHeight = 0;

        this.cameraX = 0;
        this.cameraY = 0;
        this.viewport = new int[]{0, 0, 240, 320};
        this.cameraTiles = new int[]{0, 0, 0, 0};
        this.sceneNameTimer = 0;
        this.eventState = new int[]{0, 0, 0, 0, 0, 0};
        this.directionTable = new int[][]{{0, 2, 3, 1}, {1, 3, 2, 0}, {2, 0, 1, 3}, {3, 1, 0, 2}};
        this.game = game;
        this.screen = screen;
        this.actors = new Combatant[999];
        this.actorCount = 0;
        this.hero = null;
        this.party = null;
        // animCache is indexed by actor type, so it has one slot per row of npcDefs.
        this.animCache = new Actor[GameData.npcDefs.length];
        this.sceneId = 0;
        this.viewport[0] = 0;
        this.viewport[1] = 0;
        this.viewport[2] = GameData.screenWidth;
        this.viewport[3] = GameData.screenHeight;
        if (loadNpcs > 0) {
            // Index 0 is kept free so that tileMap can use 0 for "no actor".
            this.actorCount = 1;
            // Scene 0 is skipped, and loading stops at the end of sceneDefs.
            for (int sceneIndex = 1; sceneIndex < GameData.sceneDefs.length; ++sceneIndex) {
                // Only scenes whose sceneDefs column 1 is 1 have an actor file to load.
                if (GameData.sceneDefs[sceneIndex][1] == 1) {
                    this.loadActorFile(sceneIndex, "/sence/DNpc." + String.valueOf(sceneIndex));
                }
            }
        }

        this.party = new Combatant[8];
        // hero was set by createActor during loading. Without NPC loading, party slot 0 stays
        // null until the hero is assigned elsewhere.
        this.party[0] = this.hero;
        this.partySize = 1;
        this.dialog = new DialogManager();
        this.dialog.bind(this.screen);
        this.questLog = new QuestLog();
        this.questLog.init();
        // The quest list is static, so a new scene object clears any quests left from an earlier
        // one.
        acceptedQuests = new int[20];
        acceptedQuestCount = 0;
        questDoneTimer = 0;
        this.shopStockOne = new ItemBag();
        this.shopStockOne.allocate(GameData.stockCapacity);
        this.shopStockTwo = new ItemBag();
        this.shopStockTwo.allocate(GameData.stockCapacity);
        this.craftStock = new ItemBag();
        this.craftStock.allocate(GameData.stockCapacity);
        this.trade = new ItemTrade();
        // Adds to the per-type counts already stored in GameData.npcTypeCounts, so building a
        // second MapScene counts the actors again.
        this.countNpcTypes();

        // Debug output only: one "type=count" line per actor type.
        for (int npcType = 1; npcType < GameData.npcTypeCounts.length; ++npcType) {
            System.out.print(npcType);
            System.out.print("=");
            System.out.print(GameData.npcTypeCounts[npcType]);
            System.out.print("\n");
        }

        System.out.print("NpcCount,Max: ");
        System.out.print(this.actorCount);
        System.out.print(", ");
        System.out.print(this.actors.length);
        System.out.print("\n");
        System.out.print("NPC 42:\n=============================");

        // Debug listing of every actor of type 42 with its scene and tile x and y.
        for (int index = 1; index < this.actors.length; ++index) {
            if (this.actors[index] != null && this.actors[index].stats[0] == 42) {
                System.out.print("Sence:");
                System.out.print(this.actors[index].stats[7]);
                System.out.print("  NM:");
                System.out.print(this.actors[index].stats[1]);
                System.out.print(" , ");
                System.out.print(this.actors[index].stats[2]);
                System.out.print("\n");
            }
        }

    }

    /**
     * 设置主角初始属性和装备
     */
    public final void setupNewHero() {
        // Starts from the first actor of type 4 in the actors array, found by findActorByType.
        // Setting extra entries 53 to 58 to 1 gives level 1 in the trades read elsewhere in this
        // class: 53 by listPotionRecipes, 54 by the lock picker, 55 by listEquipRecipes, 56 by the
        // enhancement check in forge, and 57 and 58 by the gathering panels.
        Combatant hero;
        (hero = this.findActorByType(4)).extra[53] = 1;
        hero.extra[54] = 1;
        hero.extra[55] = 1;
        hero.extra[56] = 1;
        hero.extra[57] = 1;
        hero.extra[58] = 1;
        // Item 10 is the key that chest events (event 11) count and consume, so the hero starts
        // with 15 of them.
        hero.bag.addItem(59, 6);
        hero.bag.addItem(10, 15);
        // The single item added is marked as worn in slot type 41 and recorded in equip slot 3,
        // the same way equipItem(slot, slotType) would do it.
        int slot = hero.bag.addSingle(31);
        hero.bag.slots[slot][8] = 41;
        hero.equipSlots[3] = slot;
        // Base stats are taken from column 2 of rows 0 to 4 of startStatRolls.
        hero.attrs[3] = GameData.startStatRolls[0][2];
        hero.attrs[4] = GameData.startStatRolls[1][2];
        hero.attrs[5] = GameData.startStatRolls[2][2];
        hero.attrs[6] = GameData.startStatRolls[3][2];
        hero.attrs[7] = GameData.startStatRolls[4][2];
        // refreshStats first derives the maxima, so the next two lines can fill current HP
        // (attrs[34]) and energy (attrs[35]) to them.
        refreshStats(hero);
        hero.attrs[34] = hero.attrs[44];
        hero.attrs[35] = hero.attrs[45];
    }

    /**
     * 统计各类型 NPC 数量
     */
    private void countNpcTypes() {
        // Each live slot adds one to the counter for its type (stats[0]), which serves as the
        // index into npcTypeCounts.
        for (int index = 1; index < this.actorCount; ++index) {
            if (this.actors[index] != null) {
                ++GameData.npcTypeCounts[this.actors[index].stats[0]];
            }
        }

    }

    /**
     * 从资源文件加载角色数据
     */
    private void loadActorFile(int sceneId, String path) {
        // Nothing is loaded when GameCanvas.checkSeed1() returns true.
        if (GameCanvas.checkSeed1()) {
            return;
        }
        // Header byte 0 is the record count and byte 1 the length of each record, both read
        // unsigned, so each is at most 255.
        byte[] header = new byte[2];
        String probe = "0";

        try {
            // The class object only serves as the anchor that GameCanvas.openResource needs to
            // open the resource path.
            Class anchor = probe.getClass();
            DataInputStream stream = new DataInputStream(GameCanvas.openResource(anchor, path));
            stream.read(header);
            int recordCount = header[0] & 255;
            byte[] record = new byte[header[1] & 255];
            // Record 0 is always skipped, so a file with fewer than 2 records yields no actors.
            if (recordCount < 2) {
                stream.close();
                return;
            }

            // Records are read back to back. For a header of (5, 7), five 7-byte records follow,
            // and records 1 to 4 become four new actors in consecutive slots starting at
            // actorCount.
            for (int recordIndex = 0; recordIndex < recordCount; ++recordIndex) {
                stream.readFully(record);
                if (recordIndex != 0) {
                    this.actors[this.actorCount] = this.createActor(sceneId, this.actorCount, record);
                    ++this.actorCount;
                }
            }

            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * 创建 Combatant 实例
     */
    public final Combatant createActor(int sceneId, int index, byte[] data) {
        // Record layout: byte 0 is the actor type and bytes 1 and 2 are its tile x and y; bytes 0
        // to 6 are copied unsigned into stats[0..6]. stats[7] holds the scene, stats[8] the
        // actor's own index (the value written into tileMap), and stats[9] = 1 marks it alive.
        Combatant unit;
        (unit = new Combatant()).stats = new int[20];
        unit.stats[0] = 255 & data[0];
        unit.stats[1] = 255 & data[1];
        unit.stats[2] = 255 & data[2];
        unit.stats[3] = 255 & data[3];
        unit.stats[4] = 255 & data[4];
        unit.stats[5] = 255 & data[5];
        unit.stats[6] = 255 & data[6];
        unit.stats[7] = sceneId;
        unit.stats[8] = index;
        unit.stats[9] = 1;
        unit.stats[10] = 0;
        // Pixel centre of the tile, built from the record bytes. Tile x 3 gives 3 * 24 + 12 = 84.
        unit.stats[11] = data[1] * this.tileWidth + this.tileOffsetX;
        unit.stats[12] = data[2] * this.tileHeight + this.tileOffsetY;
        int kind;
        // stats[13] is 1 only for npcDefs kinds 2, 3, 4, 5, 13 and 16. Only those actors get the
        // combat arrays set up below.
        unit.stats[13] = (kind = GameData.npcDefs[data[0]][1]) != 2 && kind != 3 && kind != 4 && kind != 5 && kind != 13 && kind != 16 ? 0 : 1;
        unit.stats[14] = 0;
        unit.stats[15] = 0;
        unit.stats[16] = GameData.npcDefs[data[0]][1];
        int visibleKind;
        // Kinds 11 and 12 get stats[17] = 0. The NPC loop in update skips such actors, and draw
        // does not paint them.
        unit.stats[17] = (visibleKind = GameData.npcDefs[data[0]][1]) != 11 && visibleKind != 12 ? 1 : 0;
        unit.stats[18] = 0;
        unit.stats[19] = 0;
        // Kind 16 is given movement pattern 1, so in update it only wanders left and right.
        if (unit.stats[16] == 16) {
            unit.stats[4] = 1;
        }

        // Type 11 gets stats[6] = 2. interact passes stats[6] as the third chest-event parameter,
        // which the lock picker uses as its lock count.
        if (unit.stats[0] == 11) {
            unit.stats[6] = 2;
        }

        // Actors that are not combat-capable keep attrs and the other arrays unset. For combat
        // actors, stats[10] (facing) comes from record byte 3.
        if (unit.stats[13] == 1) {
            unit.stats[10] = data[3];
            unit.attrs = new int[50];

            // The type's full npcDefs row is copied into attrs. This relies on that row being
            // no longer than 50.
            for (int column = 0; column < GameData.npcDefs[0].length; ++column) {
                unit.attrs[column] = GameData.npcDefs[data[0]][column];
            }

            // attrs[1] is the kind copied from npcDefs, so kind 2 actors always face down (1) and
            // get stats[3] = 1.
            if (unit.attrs[1] == 2) {
                unit.stats[10] = 1;
                unit.stats[3] = 1;
            }

            // attrs[30..33] start at 1 and attrs[36] (level) at 1. Current HP and energy start at
            // the base values attrs[3] and attrs[4], and refreshStats then clamps them to the
            // derived maxima.
            unit.attrs[30] = 1;
            unit.attrs[31] = 1;
            unit.attrs[32] = 1;
            unit.attrs[33] = 1;
            unit.attrs[34] = unit.attrs[3];
            unit.attrs[35] = unit.attrs[4];
            unit.attrs[36] = 1;
            unit.attrs[42] = 0;
            unit.moveTarget = new int[]{0, 0, 0, 0};
            unit.cooldowns = new int[]{0, 0, 0, 0, 0};
            unit.buffs = new int[]{0, 0, 0, 0, 0};
            unit.bonuses = new int[15];
            // Per-skill levels, one byte per skillDefs row. Column values 20 to 28 of the type's
            // row mark the skills the actor starts with.
            unit.extra = new byte[GameData.skillDefs.length];
            // Types 20, 4 and 5 are player bodies. The last of them loaded becomes the hero, and
            // only that actor gets a bag, skill exp and power, and equip slots.
            if (data[0] == 20 || data[0] == 4 || data[0] == 5) {
                this.hero = unit;
                this.hero.bag = new ItemBag();
                this.hero.bag.allocate(60);
                this.hero.skillExp = new int[GameData.skillDefs.length];
                this.hero.skillPower = new int[this.hero.skillExp.length];
                this.hero.equipSlots = new int[8];

                // -1 marks an empty equip slot, which refreshStats and equipValueDelta skip.
                for (int slot = 0; slot < this.hero.equipSlots.length; ++slot) {
                    this.hero.equipSlots[slot] = -1;
                }

                this.hero.stats[14] = 0;
                this.hero.stats[10] = 1;
                this.hero.stats[15] = 0;
            }

            // For a non-hero, equipSlots is unset, so only base stats and skill levels feed the
            // derived maxima.
            refreshStats(unit);

            // npcDefs columns 20 to 28 hold skill IDs. Each named skill gets level 1 in extra.
            for (int column = 20; column < 29; ++column) {
                unit.extra[unit.attrs[column]] = 1;
            }

            // Clears entry 0 again, so a column holding 0 (no skill) does not count as a learned
            // skill.
            unit.extra[0] = 0;
        }

        return unit;
    }

    /**
     * 在地图指定位置创建 NPC
     */
    public final void spawnActor(int kind, int tileX, int tileY, int param) {
        // Builds the same 7-byte record that loadActorFile reads, for the current scene. Bytes 5
        // and 6 stay 0. The actor is stored before indexTile and createSprite, because both look
        // it up by index.
        byte[] record;
        (record = new byte[7])[0] = (byte) kind;
        record[1] = (byte) tileX;
        record[2] = (byte) tileY;
        record[3] = (byte) param;
        record[4] = 0;
        this.actors[this.actorCount] = this.createActor(this.sceneId, this.actorCount, record);
        this.indexTile(this.actorCount);
        this.createSprite(this.actorCount);
        ++this.actorCount;
    }

    /**
     * 在地图指定位置创建固定 NPC
     */
    public final void spawnFixed(int scene, int tileX, int tileY, int param) {
        // Creates a type 1 actor with stats[3] = 2 and the parameter in stats[4], in any scene.
        // indexTile only marks the tile when that scene is the current one, and no sprite is built
        // here.
        byte[] record;
        (record = new byte[7])[0] = 1;
        record[1] = (byte) tileX;
        record[2] = (byte) tileY;
        record[3] = 2;
        record[4] = (byte) param;
        this.actors[this.actorCount] = this.createActor(scene, this.actorCount, record);
        this.indexTile(this.actorCount);
        ++this.actorCount;
    }

    /**
     * 将指定类型的 NPC 加入当前队伍
     */
    public final void addPartyMember(int typeId) {
        // findActorIndex returns 0 when no live actor of this type exists, so dead or unknown
        // types are not added.
        int index;
        if ((index = this.findActorIndex(typeId)) == 0) {
            return;
        }

        // A type already in the party is not added a second time.
        for (int member = 0; member < this.partySize; ++member) {
            if (this.party[member].stats[0] == typeId) {
                return;
            }
        }

        // No check against the array length is made here.
        this.party[this.partySize] = this.actors[index];
        ++this.partySize;
    }

    /**
     * 将指定类型的 NPC 从当前队伍移除
     */
    public final void removePartyMember(int typeId) {
        // When several members share the type, the loop leaves found at the last of them.
        int found = -1;

        int member;
        for (member = 0; member < this.partySize; ++member) {
            if (this.party[member].stats[0] == typeId) {
                found = member;
            }
        }

        if (found == -1) {
            return;
        }

        // Removing a middle member shifts later ones left. For party [A, B, C], removing B gives
        // [A, C, C] with partySize 2; the third slot is beyond partySize and no longer read.
        if (found == this.partySize - 1) {
            this.party[found] = null;
            --this.partySize;
        } else {
            --this.partySize;

            for (member = found; member < this.partySize; ++member) {
                this.party[member] = this.party[member + 1];
            }

        }
    }

    /**
     * 玩家交互：检测相邻格的 NPC 并触发对话/事件
     */
    public final void interact(Combatant unit) {
        // Returns at once when GameCanvas.checkSeed1() returns true. Otherwise scans the eight
        // neighbouring tiles, diagonals included, row by row from the top-left. The first tile
        // holding a live actor decides the outcome, and the method returns after it.
        if (GameCanvas.checkSeed1()) {
            return;
        }
        for (int dy = -1; dy <= 1; ++dy) {
            for (int dx = -1; dx <= 1; ++dx) {
                if (dy != 0 || dx != 0) {
                    int nx = unit.stats[1] + dx;
                    int ny = unit.stats[2] + dy;
                    short target;
                    if (nx >= 0 && nx < this.mapColumns && ny >= 0 && ny < this.mapRows
                            && (target = this.tileMap[ny][nx]) > 0 && this.actors[target].stats[9] > 0) {
                        int kind = this.actors[target].stats[16];
                        int typeId = this.actors[target].stats[0];
                        this.targetIndex = target;
                        this.targetType = typeId;
                        switch (kind) {
                            // Kind 6 switches to screen 11.
                            case 6:
                                this.game.changeScreen((short) 11);
                                return;
                            // Kind 10 is a chest. A full bag refuses it before anything is rolled.
                            case 10:
                                if (unit.bag.isFull()) {
                                    UiRenderer.setMessage(GameData.bagFullText);
                                    return;
                                }

                                if (typeId == 11) {
                                    // The content is a random entry of chestItemIds, and the amount
                                    // is 1 to 4.
                                    this.actors[target].stats[4] = GameData.chestItemIds[UiRenderer.randomBelow(GameData.chestItemIds.length)];
                                    this.actors[target].stats[5] = UiRenderer.randomBelow(4) + 1;
                                }

                                // The chest does not open here: event 11 is queued with item,
                                // count and lock count, and update runs it later in the frame.
                                this.startEvent(11, this.actors[target].stats[4], this.actors[target].stats[5], this.actors[target].stats[6]);
                                return;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                // Kinds 2 to 5 only talk when their faction value in powerDefs
                                // column 2 is 0 or less and the type is not 21.
                                if (GameData.powerDefs[this.actors[target].attrs[2]][2] > 0 || this.actors[target].stats[0] == 21) {
                                    return;
                                }

                                // Linear search for an accepted quest whose NPC is this type.
                                // found stays -1 when none matches.
                                int slot = 0;

                                int found;
                                while (true) {
                                    if (slot >= acceptedQuestCount) {
                                        found = -1;
                                        break;
                                    }

                                    if (this.questLog.getNpc(acceptedQuests[slot]) == typeId) {
                                        found = slot;
                                        break;
                                    }

                                    ++slot;
                                }

                                // A completed quest is handed in: reward, removal from the
                                // accepted list, marking as finished, and 30 frames of the
                                // quest-complete image.
                                if (found >= 0) {
                                    int questId = acceptedQuests[found];
                                    if (this.questLog.isComplete(questId)) {
                                        questDoneTimer = 30;
                                        this.applyQuestReward(questId, this.hero);
                                        dropQuest(questId);
                                        this.questLog.finish(questId);
                                        return;
                                    }

                                    // A quest still open for this NPC gets dialog 5 with two fixed
                                    // waiting lines.
                                    this.dialog.open(this, 5);
                                    this.dialog.speakerId = typeId;
                                    this.dialog.lines[1] = "事情办完了吗？";
                                    this.dialog.lines[2] = "不着急!我在这里等你。";
                                    return;
                                }

                                int result;
                                // A prompt script found for this NPC opens first, and it also
                                // counts as talking to the NPC for type 2 quests.
                                if ((result = this.dialog.findPrompt(this.game.player, typeId)) > 0) {
                                    this.dialog.open(this, result);
                                    this.updateQuests(2, typeId);
                                    // Both sides are set to idle and the hero's speed to 0, so
                                    // nobody walks away during the dialog.
                                    this.actors[target].stats[14] = 0;
                                    this.hero.stats[14] = 0;
                                    this.hero.stats[15] = 0;
                                    return;
                                }

                                // Types 14, 15 and 3 have fixed dialogs. Other kind 5 NPCs get
                                // dialog 15, and everyone else dialog 1 with random chat, reply
                                // and taunt lines. dialog.kind = typeId lets the dialog's later
                                // fight action know the opponent.
                                if (typeId == 14) {
                                    this.dialog.open(this.game.player, 2);
                                } else if (typeId == 15) {
                                    this.dialog.open(this.game.player, 3);
                                } else if (typeId == 3) {
                                    this.dialog.open(this.game.player, 4);
                                    this.dialog.lines[6] = GameData.chatTexts[UiRenderer.randomBelow(GameData.chatTexts.length)];
                                } else if (kind == 5) {
                                    this.dialog.open(this.game.player, 15);
                                    this.dialog.lines[1] = "你有事吗?";
                                    this.dialog.lines[6] = "我是" + GameData.npcNames[this.actors[target].stats[0]];
                                    this.dialog.lines[7] = chatLines[UiRenderer.randomBelow(chatLines.length)];
                                    this.dialog.kind = typeId;
                                    this.dialog.speakerId = typeId;
                                } else {
                                    this.dialog.open(this.game.player, 1);
                                    this.dialog.lines[1] = "你有事吗?";
                                    this.dialog.lines[8] = "我是" + GameData.npcNames[this.actors[target].stats[0]];
                                    this.dialog.lines[9] = chatLines[UiRenderer.randomBelow(chatLines.length)];
                                    this.dialog.lines[10] = replyLines[UiRenderer.randomBelow(replyLines.length)];
                                    this.dialog.lines[11] = fightLines[UiRenderer.randomBelow(fightLines.length)];
                                    this.dialog.kind = typeId;
                                    this.dialog.speakerId = typeId;
                                }

                                this.actors[target].stats[14] = 0;
                                this.hero.stats[14] = 0;
                                this.hero.stats[15] = 0;
                                return;
                            case 11:
                                return;
                            // Kind 14 is a gathering point. stats[3] = 1 means used up, until
                            // update's regrowth counter in stats[4] reaches 6000 frames.
                            case 14:
                                if (this.actors[target].stats[3] == 1) {
                                    UiRenderer.setMessage(GameData.gatheredOutText);
                                    return;
                                }

                                // Types 6 and 8 open the gathering panel with the hero's level in
                                // extra[57] or extra[58]. Type 12 needs one item 96 per use.
                                if (this.actors[target].stats[0] == 6) {
                                    this.game.tipPanel.init(30, unit.extra[57], 1);
                                    this.game.changeScreen((short) 24);
                                } else if (this.actors[target].stats[0] == 8) {
                                    this.game.tipPanel.init(30, unit.extra[58], 2);
                                    this.game.changeScreen((short) 24);
                                } else if (this.actors[target].stats[0] == 12) {
                                    if (this.hero.bag.countItem(96) > 0) {
                                        this.hero.bag.removeItem(96, 1);
                                        this.game.yuAnimation.play();
                                        this.game.changeScreen((short) 43);
                                    } else {
                                        UiRenderer.setMessage("没有鱼饵了");
                                    }
                                }

                                this.targetIndex = target;
                                this.targetType = typeId;
                                return;
                            case 15:
                                this.startEvent(2, this.actors[target].stats[4], this.actors[target].stats[5], this.actors[target].stats[6]);
                                // Kind 15 only queues the event here, and it runs later in
                                // update.
                                break;
                            default:
                                break;
                        }

                        // Any other kind found on a live neighbour also ends the scan, so at most
                        // one neighbour is handled per call.
                        return;
                    }
                }
            }
        }

    }

    /**
     * 让 Combatant 朝指定方向行走
     */
    private void walkToward(Combatant unit, int direction) {
        // Only idle (0) or walking (1) units can start walking. A unit already walking the same
        // way with its animation playing is left alone, so a held key does not restart the
        // animation every frame.
        if ((unit.stats[14] == 0 || unit.stats[14] == 1)
                && (!unit.sprite.playing || unit.stats[14] != 1 || unit.stats[10] != direction)) {
            unit.stats[14] = 1;
            unit.stats[10] = direction;
            // Speed comes from base speed attrs[11], which the movement code in update reads
            // through stats[15].
            unit.stats[15] = unit.attrs[11];
            this.applyFrame(unit);
        }
    }

    /**
     * 判断 Combatant 是否占用瓦片（类型 12 不占用）
     */
    private static boolean occupiesTile(Combatant unit) {
        // Kind 12 actors are never written into tileMap, so they block nothing, cannot be
        // interacted with, and are not drawn.
        return unit.stats[16] != 12;
    }

    /**
     * 判断 Combatant 是否需要精灵动画（类型 11、12 不需要）
     */
    public static boolean hasSprite(Combatant unit) {
        return unit.stats[16] != 11 && unit.stats[16] != 12;
    }

    /**
     * 根据朝向和移动状态设置对应动画帧
     */
    private void applyFrame(Combatant unit) {
        // Clears any flip before choosing the frame, for example idle facing down gives
        // moveFrames[0][1] = 1.
        SpriteAnimator anim = unit.sprite;
        anim.flipMode = (byte) 0;
        unit.sprite.setAnimation(this.moveFrames[unit.stats[14]][unit.stats[10]]);
    }

    /**
     * 根据装备重算所有属性加成（bonuses 数组）
     */
    public static void refreshStats(Combatant unit) {
        // Bonuses are rebuilt from zero each call, so unequipping an item drops its bonus on the
        // next refresh.
        int index;
        for (index = 0; index < unit.bonuses.length; ++index) {
            unit.bonuses[index] = 0;
        }

        if (unit.equipSlots != null) {
            for (index = 0; index < unit.equipSlots.length; ++index) {
                int slot;
                // -1 marks an empty equip slot. Column 14 of the worn bag row selects which bonus
                // gets the item's value: 2 and 4 raise the HP and energy maxima, 7 raises speed,
                // and 5, 6, 8 and 9 go to the other bonuses.
                if ((slot = unit.equipSlots[index]) >= 0) {
                    if (unit.bag.slots[slot][14] == 2) {
                        unit.bonuses[5] += unit.bag.getValue(slot);
                    } else if (unit.bag.slots[slot][14] == 4) {
                        unit.bonuses[6] += unit.bag.getValue(slot);
                    } else if (unit.bag.slots[slot][14] == 5) {
                        unit.bonuses[0] += unit.bag.getValue(slot);
                    } else if (unit.bag.slots[slot][14] == 6) {
                        unit.bonuses[1] += unit.bag.getValue(slot);
                    } else if (unit.bag.slots[slot][14] == 7) {
                        unit.bonuses[2] += unit.bag.getValue(slot);
                    } else if (unit.bag.slots[slot][14] == 8) {
                        unit.bonuses[3] += unit.bag.getValue(slot);
                    } else if (unit.bag.slots[slot][14] == 9) {
                        unit.bonuses[4] += unit.bag.getValue(slot);
                    }
                }
            }
        }

        // Example: base HP 100, armour worth 20, and skill 49 at level 2 give max HP 100 + 20 + 20
        // = 140.
        unit.attrs[44] = unit.attrs[3] + unit.bonuses[5] + unit.extra[49] * 10;
        unit.attrs[45] = unit.attrs[4] + unit.bonuses[6] + unit.extra[51] * 10;
        unit.attrs[46] = unit.attrs[5] + unit.bonuses[0];
        unit.attrs[47] = unit.attrs[6] + unit.bonuses[1];
        unit.attrs[48] = unit.attrs[7] + unit.bonuses[3] + unit.extra[50];
        unit.attrs[49] = unit.bonuses[4];
        // Current speed is written as base plus the speed bonus. loadScene sets the hero's speed
        // back to 0 after loading.
        unit.stats[15] = unit.attrs[11] + unit.bonuses[2];
        // Current HP and energy are clamped to the new maxima, so losing an item can lower them.
        if (unit.attrs[34] > unit.attrs[44]) {
            unit.attrs[34] = unit.attrs[44];
        }

        if (unit.attrs[35] > unit.attrs[45]) {
            unit.attrs[35] = unit.attrs[45];
        }

    }

    /**
     * 重算玩家属性（包装 refreshStats 快捷方法）
     */
    public final void refreshPlayerStats() {
        refreshStats(this.hero);
    }

    /**
     * 使用物品并根据 slotStat 类型应用效果
     */
    public static void useItem(Combatant unit, int slot) {
        // The item's stat type picks the attribute. Types 1 and 3 restore HP or energy only when
        // below the maximum; otherwise a message is shown and the method returns before the item
        // is consumed. The other listed types raise a stat permanently.
        int amount = unit.bag.getValue(slot);
        int kind;
        switch (kind = unit.bag.getStatType(slot)) {
            case 1:
                if (unit.attrs[34] < unit.attrs[44]) {
                    healActor(unit, amount);
                    break;
                } else {
                    UiRenderer.setMessage("血满，无需用药！");
                    return;
                }
            case 2:
                unit.attrs[3] += amount;
                break;
            case 3:
                if (unit.attrs[35] < unit.attrs[45]) {
                    addEnergy(unit, amount);
                    break;
                } else {
                    UiRenderer.setMessage("内力已满，无需用药！");
                    return;
                }
            case 4:
                unit.attrs[4] += amount;
                break;
            case 5:
                unit.attrs[5] += amount;
                break;
            case 6:
                unit.attrs[6] += amount;
                break;
            case 7:
                unit.attrs[11] += amount;
                break;
            case 8:
                unit.attrs[7] += amount;
                break;
            case 10:
                unit.attrs[30] += amount;
                break;
            case 11:
                unit.attrs[31] += amount;
                break;
            case 12:
                unit.attrs[32] += amount;
                break;
            case 13:
                unit.attrs[33] += amount;
                break;
            case 14:
                unit.attrs[43] += amount;
                break;
            case 15:
                unit.attrs[42] += amount;
        }

        // One unit is used up for every type that reaches here, including types with no case.
        unit.bag.removeOne(slot, 1);
    }

    /**
     * 按类型查找存活 NPC，返回索引或 0
     */
    public final int findActorIndex(int typeId) {
        // Type 0 never matches. Dead actors (stats[9] == 0) are skipped, and the lowest matching
        // index wins.
        if (typeId == 0) {
            return 0;
        }

        for (int index = 1; index < this.actorCount; ++index) {
            if (this.actors[index].stats[9] != 0 && this.actors[index].stats[0] == typeId) {
                return index;
            }
        }

        return 0;
    }

    /**
     * 按场景+类型查找，返回索引或 0
     */
    public final int findActorOnScene(int scene, int typeId) {
        // Same search as findActorIndex, limited to actors whose stats[7] is the given scene.
        if (typeId == 0) {
            return 0;
        }

        for (int index = 1; index < this.actorCount; ++index) {
            if (this.actors[index].stats[7] == scene && this.actors[index].stats[9] != 0 && this.actors[index].stats[0] == typeId) {
                return index;
            }
        }

        return 0;
    }

    /**
     * 按类型查找任意 NPC，返回 Combatant 引用或 null
     */
    public final Combatant findActorByType(int typeId) {
        // Unlike findActorIndex, dead actors are also returned. null means no actor of the type
        // exists.
        if (typeId == 0) {
            return null;
        }

        for (int index = 1; index < this.actorCount; ++index) {
            if (this.actors[index].stats[0] == typeId) {
                return this.actors[index];
            }
        }

        return null;
    }

    /**
     * 遍历所有 actors 将 NPC ID 写入瓦片地图索引
     */
    private void indexTiles() {
        // Marks every live, tile-occupying actor of the current scene. If two share a tile, the
        // one with the higher index wins.
        for (int index = 1; index < this.actorCount; ++index) {
            if (this.actors[index] != null && this.actors[index].stats[7] == this.sceneId && occupiesTile(this.actors[index]) && this.actors[index].stats[9] > 0) {
                this.tileMap[this.actors[index].stats[2]][this.actors[index].stats[1]] = (short) index;
            }
        }

    }

    /**
     * 将单个 actor 写入当前场景瓦片地图
     */
    private void indexTile(int index) {
        if (this.actors[index].stats[7] == this.sceneId && occupiesTile(this.actors[index]) && this.actors[index].stats[9] > 0) {
            this.tileMap[this.actors[index].stats[2]][this.actors[index].stats[1]] = (short) index;
        }

    }

    /**
     * 将 NPC 移动到新场景或新格子位置
     */
    public final void moveActor(Combatant unit, int scene, int tileX, int tileY) {
        // The old tile is cleared only if it still holds this actor, so someone standing there is
        // not erased. Pixel position is reset to the new tile's centre. tileMap and the sprite are
        // updated only when the destination is the current scene; other scenes get indexed when
        // loadScene runs.
        if (unit == null) {
            return;
        }

        if (unit.stats[7] == this.sceneId && this.tileMap[unit.stats[2]][unit.stats[1]] == unit.stats[8]) {
            this.tileMap[unit.stats[2]][unit.stats[1]] = 0;
        }

        unit.stats[7] = scene;
        unit.stats[1] = tileX;
        unit.stats[2] = tileY;
        unit.stats[11] = tileX * this.tileWidth + this.tileOffsetX;
        unit.stats[12] = tileY * this.tileHeight + this.tileOffsetY;
        if (scene == this.sceneId) {
            this.tileMap[unit.stats[2]][unit.stats[1]] = (short) unit.stats[8];
            this.createSprite(unit.stats[8]);
        }

    }

    /**
     * 批量清空 animCache，用于场景切换前
     */
    private void clearAnimations() {
        // Drops the shared per-type animations, so createSprite builds them again from the image
        // caches.
        for (int index = 0; index < this.animCache.length; ++index) {
            this.animCache[index] = null;
        }

    }

    /**
     * 释放全部缓存图片数组（null 引用，等待 GC）
     */
    public static void releaseImageCache() {
        // Clearing all five frame caches forces createSprite to reload body and head images from
        // resources on next use.
        for (int index = 0; index < GameData.imgFramesA.length; ++index) {
            GameData.imgFramesA[index] = null;
        }

        for (int index = 0; index < GameData.imgFramesB.length; ++index) {
            GameData.imgFramesB[index] = null;
        }

        for (int index = 0; index < GameData.imgFramesC.length; ++index) {
            GameData.imgFramesC[index] = null;
        }

        for (int index = 0; index < GameData.imgFramesD.length; ++index) {
            GameData.imgFramesD[index] = null;
        }

        for (int index = 0; index < GameData.imgFramesE.length; ++index) {
            GameData.imgFramesE[index] = null;
        }

    }

    /**
     * 为指定场景中所有 NPC 重建精灵
     */
    private void rebuildSceneActors(int scene) {
        // Builds a fresh sprite for every actor of the scene that has one, dead actors included.
        if (this.actors == null) {
            return;
        }

        for (int index = 1; index < this.actorCount; ++index) {
            if (this.actors[index] != null && hasSprite(this.actors[index]) && this.actors[index].stats[7] == scene) {
                this.createSprite(index);
            }
        }

    }

    /**
     * 为指定 Combatant 创建/复用 Actor 实例，加载 sprite sheet
     */
    private void createSprite(int index) {
        // The shared per-type Actor is built once: body image bd<id> from npcDefs column 13, an
        // optional head image hd<id> when column 12 is positive, then animation data copied from
        // actorsA at column 17. Images already in the caches are reused.
        if (this.actors != null && this.actors[index] != null) {
            if (!hasSprite(this.actors[index])) {
                return;
            }

            int typeId = this.actors[index].stats[0];
            if (this.animCache[typeId] == null) {
                this.animCache[typeId] = new Actor();
                Actor bodyAnim = this.animCache[typeId];
                int bodyId = GameData.npcDefs[typeId][13];
                if (GameData.imgFramesB[bodyId] == null) {
                    GameData.imgFramesB[bodyId] = UiRenderer.loadImage("/anim/bd" + String.valueOf(bodyId) + GameData.imageExtension);
                }

                bodyAnim.setImage(0, GameData.imgFramesB[bodyId]);
                if (GameData.npcDefs[typeId][12] > 0) {
                    Actor headAnim = this.animCache[typeId];
                    int headId = GameData.npcDefs[typeId][12];
                    if (GameData.imgFramesA[headId] == null) {
                        GameData.imgFramesA[headId] = UiRenderer.loadImage("/anim/hd" + String.valueOf(headId) + GameData.imageExtension);
                    }

                    headAnim.setImage(1, GameData.imgFramesA[headId]);
                }

                this.animCache[typeId].copyFrom(GameData.actorsA[GameData.npcDefs[typeId][17]]);
            }

            // Each actor gets its own SpriteAnimator over the shared Actor, placed at the actor's
            // pixel centre.
            this.actors[index].sprite = new SpriteAnimator(this.animCache[typeId]);
            this.actors[index].sprite.setOffset(this.actors[index].stats[11], this.actors[index].stats[12]);
            // Kinds 3, 4 and 5 start on the frame for their motion state and facing. All other
            // kinds start on animation 0.
            if (this.actors[index].stats[16] != 3 && this.actors[index].stats[16] != 4 && this.actors[index].stats[16] != 5) {
                this.actors[index].sprite.setAnimation(0);
                return;
            }

            this.actors[index].sprite.setAnimation(this.moveFrames[this.actors[index].stats[14]][this.actors[index].stats[10]]);
        }
    }

    /**
     * 给 Combatant 增加金钱
     */
    public static void addMoney(Combatant unit, int amount) {
        // Money in attrs[39] is capped at 9999999.
        unit.attrs[39] += amount;
        if (unit.attrs[39] > 9999999) {
            unit.attrs[39] = 9999999;
        }

    }

    /**
     * 尝试扣除金钱，不足返回 0
     */
    public static int spendMoney(Combatant unit, int amount) {
        // Returns 1 and deducts on success. Returns 0 and leaves money unchanged when it is short.
        if (unit.attrs[39] < amount) {
            return 0;
        }

        unit.attrs[39] -= amount;
        return 1;
    }

    /**
     * 治疗 Combatant
     */
    public static void healActor(Combatant unit, int amount) {
        // The amount shown is the real gain: at 90 of 100 HP, healing 30 reaches 120, is clamped
        // to 100, and shows 10. At full HP no message appears.
        unit.attrs[34] += amount;
        if (unit.attrs[34] > unit.attrs[44]) {
            amount -= unit.attrs[34] - unit.attrs[44];
            unit.attrs[34] = unit.attrs[44];
        }

        if (amount > 0) {
            UiRenderer.setMessage(GameData.recoverHpText + String.valueOf(amount));
        }

    }

    /**
     * 造成伤害，返回是否死亡（1=死亡）
     */
    public static int takeDamage(Combatant unit, int amount) {
        // Returns 1 once HP reaches 0 or below, with HP clamped to 0, and 0 otherwise.
        unit.attrs[34] -= amount;
        if (unit.attrs[34] <= 0) {
            unit.attrs[34] = 0;
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 恢复内力
     */
    public static void addEnergy(Combatant unit, int amount) {
        unit.attrs[35] += amount;
        if (unit.attrs[35] > unit.attrs[45]) {
            unit.attrs[35] = unit.attrs[45];
        }

    }

    /**
     * 消耗内力
     */
    public static void drainEnergy(Combatant unit, int amount) {
        unit.attrs[35] -= amount;
        if (unit.attrs[35] < 0) {
            unit.attrs[35] = 0;
        }

    }

    /**
     * 升到下一级所需经验
     */
    public static int getLevelExpCap(Combatant unit) {
        // Level 3 needs 300 exp to reach level 4.
        return unit.attrs[36] * 100;
    }

    /**
     * 增加经验，升级时返回 1
     */
    public static int addExp(Combatant unit, int amount) {
        // At most one level is gained per call. At level 2 with 150 exp, gaining 300 gives 450,
        // which reaches the cap of 200, so the level becomes 3 with 250 exp left; that is below
        // the next cap of 300.
        unit.attrs[37] += amount;
        int cap = getLevelExpCap(unit);
        if (unit.attrs[37] >= cap) {
            ++unit.attrs[36];
            unit.attrs[37] -= cap;
            // GameData.levelUpPending is the hero's level-up flag that update consumes; only the
            // hero has a bag.
            if (unit.bag != null) {
                GameData.levelUpPending = 1;
            }
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 直接提升等级
     */
    public static void levelUp(Combatant unit) {
        ++unit.attrs[36];
        GameData.levelUpPending = 1;
    }

    /**
     * 推进武学升级进度：已满级返回 2，升级返回 1，否则 0
     */
    public static int tickSkill(Combatant unit, int skillId, int extraArg) {
        // Only the hero has skillExp, so every other unit returns 0.
        if (unit.skillExp == null) {
            return 0;
        }

        // skillDefs column 6 is the maximum level.
        if (unit.extra[skillId] >= GameData.skillDefs[skillId][6]) {
            return 2;
        }

        // Ticks needed for the next level are column 3 plus column 5 times the current level. With
        // 10 and 5 at level 2, that is 20 calls, each adding one tick.
        int needed = GameData.skillDefs[skillId][3] + GameData.skillDefs[skillId][5] * unit.extra[skillId];
        ++unit.skillExp[skillId];
        if (unit.skillExp[skillId] >= needed) {
            unit.skillExp[skillId] = 0;
            ++unit.extra[skillId];
            applySkillBonus(unit, skillId);
            return 1;
        }

        return 0;
    }

    /**
     * 应用武学升级的属性加成
     */
    public static void applySkillBonus(Combatant unit, int skillId) {
        // Skill 56 adds 10 base HP, 58 adds 10 to attrs[6], 61 adds 10 base energy, and 64 adds 1
        // to attrs[19]. Case 56 continues into the shared break below it. Other skills change
        // nothing here, but the stats are still refreshed.
        switch (skillId) {
            case 56:
                unit.attrs[3] += 10;
            case 57:
            case 59:
            case 60:
            case 62:
            case 63:
            default:
                break;
            case 58:
                unit.attrs[6] += 10;
                break;
            case 61:
                unit.attrs[4] += 10;
                break;
            case 64:
                ++unit.attrs[19];
        }

        refreshStats(unit);
    }

    /**
     * 检查并解锁新武学技能
     */
    public final void unlockLevelSkill() {
        // At most one skill is unlocked per call, the lowest ID first. skillDefs column 15 is the
        // level required, and 0 means the skill is never unlocked by level.
        int level = this.hero.attrs[36];

        for (int skillId = 1; skillId < GameData.skillDefs.length; ++skillId) {
            int requiredLevel;
            if (this.hero.extra[skillId] <= 0 && (requiredLevel = GameData.skillDefs[skillId][15]) != 0 && level >= requiredLevel) {
                this.hero.extra[skillId] = 1;
                UiRenderer.setBanner("领悟武功：" + GameData.skillNames[skillId]);
                return;
            }
        }

    }

    /**
     * 计算物品数值与同部位已装备物品数值之差
     */
    public final int equipValueDelta(int slot) {
        // Bag column 1 is the item's category: 32, 34, 41 and 35 compare against equip slots 1, 2,
        // 3 and 4. A new item worth 12 against a worn one worth 8 returns 4. With nothing worn, or
        // another category, the full value is returned.
        int equipped = -1;
        int stat = this.hero.bag.getStatType(slot);
        int value = this.hero.bag.getValue(slot);
        if (stat == 0) {
            return 0;
        } else {
            switch (this.hero.bag.slots[slot][1]) {
                case 32:
                    equipped = this.hero.equipSlots[1];
                    break;
                case 34:
                    equipped = this.hero.equipSlots[2];
                    break;
                case 35:
                    equipped = this.hero.equipSlots[4];
                    break;
                case 41:
                    equipped = this.hero.equipSlots[3];
            }

            if (equipped < 0) {
                return value;
            } else {
                return value - this.hero.bag.getValue(equipped);
            }
        }
    }

    /**
     * 加载场景：地图层、事件表、背景图、NPC 精灵与商店货物
     */
    public final void loadScene(int scene) {
        // The order matters: tileCoords needs the background image, indexTiles needs the new
        // tileMap, and sprites are rebuilt only after the caches are cleared. The scene script,
        // camera, engine mode, shop refills and weather come after that.
        this.backgroundImage = null;
        this.sceneId = scene;
        byte[] header = new byte[2];
        String probe = "0";

        try {
            Class anchor = probe.getClass();
            String path = "/sence/DMap." + String.valueOf(scene);
            DataInputStream stream = new DataInputStream(GameCanvas.openResource(anchor, path));
            // Column and row counts are unsigned bytes, so a map is at most 255 by 255 tiles.
            stream.read(header);
            this.mapColumns = header[0] & 255;
            this.mapRows = header[1] & 255;
            byte[] row = new byte[this.mapColumns];
            this.mapLayers = null;
            this.tileMap = null;
            this.mapLayers = new byte[4][this.mapRows][this.mapColumns];
            this.tileMap = new short[this.mapRows][this.mapColumns];
            this.pixelWidth = this.mapColumns * this.tileWidth;
            this.pixelHeight = this.mapRows * this.tileHeight;

            // The file stores the four layers one after another, each row-major with one byte per
            // tile. A 40 by 30 map is 2 header bytes plus 4 * 1200 layer bytes.
            for (int layer = 0; layer < 4; ++layer) {
                for (int y = 0; y < this.mapRows; ++y) {
                    stream.readFully(row);

                    for (int x = 0; x < this.mapColumns; ++x) {
                        this.mapLayers[layer][y][x] = row[x];
                    }
                }
            }

            stream.close();
        } catch (Exception ex) {
        }

        String eventPath = "/sence/DEvt." + String.valueOf(scene);
        this.eventMap = null;
        this.eventMap = BattleField.readMatrix(eventPath);
        if (GameData.sceneDefs[scene][6] > 0) {
            this.backgroundImage = UiRenderer.loadImage("/sence/img" + String.valueOf(GameData.sceneDefs[scene][6]) + GameData.imageExtension);
        }

        this.buildTileCoords();
        this.indexTiles();
        // The hero's speed is zeroed so he does not keep walking on arrival in the new map.
        if (this.hero != null) {
            this.hero.stats[15] = 0;
        }

        this.clearAnimations();
        releaseImageCache();
        System.gc();
        this.rebuildSceneActors(this.sceneId);
        int scriptId;
        // A scene script found for this scene opens as soon as it loads.
        if ((scriptId = this.dialog.findSceneScript(this)) > 0) {
            this.dialog.open(this, scriptId);
        }

        for (int step = 0; step < 10; ++step) {
            this.centerCamera();
        }

        // Scene 1 runs the engine in mode 1 and every other scene in mode 0. endBattle restores
        // the same choice.
        if (scene == 1) {
            GameCanvas.engine.setMode(1);
        } else {
            GameCanvas.engine.setMode(0);
        }

        UiRenderer.messageY = -40;
        this.sceneNameTimer = 30;
        // Each shop stock is rebuilt from the same fixed fillShop calls, plus 3 keys (item 10) and
        // 3 bait (item 96) in the craft stock.
        this.shopStockOne.clear();
        this.shopStockOne.fillShop(3, 0, 8, 2);
        this.shopStockOne.fillShop(4, 0, 1, 2);
        this.shopStockTwo.clear();
        this.shopStockTwo.fillShop(2, 3, 10, 2);
        this.craftStock.clear();
        this.craftStock.fillShop(2, 1, 3, 8);
        this.craftStock.fillShop(2, 2, 3, 8);
        this.craftStock.addItem(10, 3);
        this.craftStock.addItem(96, 3);
        this.game.weather.setMode(GameData.sceneDefs[this.sceneId][10]);
    }

    /**
     * 从瓦片地图下移除 NPC（不销毁对象）
     */
    public final void openChest(int index) {
        // Marks the actor dead and frees its tile if the tile still holds it. Index 0 is ignored.
        // The respawn counter in update may later revive kinds 2, 3 and 5.
        if (index == 0) {
            return;
        }
        if (this.actors[index].stats[9] > 0) {
            this.actors[index].stats[9] = 0;
            if (this.actors[index].stats[7] == this.sceneId && this.tileMap[this.actors[index].stats[2]][this.actors[index].stats[1]] == this.actors[index].stats[8]) {
                this.tileMap[this.actors[index].stats[2]][this.actors[index].stats[1]] = 0;
            }

        }
    }

    /**
     * 按场景和位置隐藏 NPC
     */
    public final void hideActorAt(int scene, int tileX, int tileY) {

        // Only the first live actor found on that scene and tile is hidden.
        for (int index = 1; index < this.actorCount; ++index) {
            if (this.actors[index] != null && this.actors[index].stats[9] != 0 && this.actors[index].stats[7] == scene && this.actors[index].stats[1] == tileX && this.actors[index].stats[2] == tileY) {
                this.actors[index].stats[9] = 0;
                if (scene == this.sceneId && this.tileMap[tileY][tileX] == this.actors[index].stats[8]) {
                    this.tileMap[tileY][tileX] = 0;
                }

                return;
            }
        }

    }

    /**
     * 在 NPC 列表中查找玩家角色，设置 player 引用
     */
    public final void findPlayer() {
        // Points hero at the first actor whose type equals GameData.heroType.
        for (int index = 1; index < this.actors.length; ++index) {
            if (this.actors[index].stats[0] == GameData.heroType) {
                this.hero = this.actors[index];
                return;
            }
        }

    }

    /**
     * 更换玩家外观
     */
    public final void changePlayerLook(int index, int typeId, int mode) {
        // Mode 0 copies the name at index into the new type's name slot, changes the hero's type,
        // drops animCache[5] and rebuilds the hero's sprite. Mode 1 only changes
        // GameData.heroType.
        if (mode == 0) {
            // GameData.heroType holds the player's type. findPlayer and the NPC update loop
            // read it.
            GameData.heroType = typeId;
            GameData.npcNames[typeId] = GameData.npcNames[index];
            this.hero.stats[0] = typeId;
            this.hero.attrs[0] = typeId;
            this.animCache[5] = null;
            this.createSprite(this.hero.stats[8]);
        }

        if (mode == 1) {
            GameData.heroType = typeId;
        }

    }

    /**
     * 将 NPC 从隐藏恢复为存活/可见状态
     */
    public final void setActorAlive(int scene, int typeId) {
        // Scene 0 means any scene. Every dead actor of the type is revived with full HP and
        // energy, and is put back into tileMap when it stands in the current scene.
        if (scene == 0) {
            for (int index = 1; index < this.actorCount; ++index) {
                if (this.actors[index].stats[0] == typeId && this.actors[index].stats[9] == 0) {
                    this.actors[index].stats[9] = 1;
                    this.actors[index].attrs[34] = this.actors[index].attrs[44];
                    this.actors[index].attrs[35] = this.actors[index].attrs[45];
                    if (this.actors[index].stats[7] == this.sceneId) {
                        this.tileMap[this.actors[index].stats[2]][this.actors[index].stats[1]] = (short) index;
                    }
                }
            }

        } else {
            for (int index = 1; index < this.actorCount; ++index) {
                if (this.actors[index].stats[7] == scene && this.actors[index].stats[0] == typeId && this.actors[index].stats[9] == 0) {
                    this.actors[index].stats[9] = 1;
                    this.actors[index].attrs[34] = this.actors[index].attrs[44];
                    this.actors[index].attrs[35] = this.actors[index].attrs[45];
                    if (this.actors[index].stats[7] == this.sceneId) {
                        this.tileMap[this.actors[index].stats[2]][this.actors[index].stats[1]] = (short) index;
                    }
                }
            }

        }
    }

    /**
     * 计算瓦片坐标
     */
    private void buildTileCoords() {
        // Tiles are numbered from 1 in row-major order. A 240 by 96 image gives 10 columns and 4
        // rows, 40 tiles, and tile 11 sits at (0, 24).
        if (this.backgroundImage == null) {
            return;
        }
        int columns = this.backgroundImage.getWidth() / this.tileWidth;
        int rows = this.backgroundImage.getHeight() / this.tileHeight;
        this.tileCoords = null;
        this.tileCoords = new int[columns * rows + 1][2];
        int tileIndex = 0;

        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < columns; ++x) {
                ++tileIndex;
                this.tileCoords[tileIndex][0] = x * this.tileWidth;
                this.tileCoords[tileIndex][1] = y * this.tileHeight;
            }
        }

    }

    /**
     * 脚本寻路：走向 moveTarget 指定的格子，到达后停下
     */
    private void chaseTarget(Combatant unit) {
        // moveTarget[0] == 8 marks a scripted walk to tile (moveTarget[2], moveTarget[3]). The
        // walk continues while the pixel distance to that tile's centre exceeds 10, and a new
        // direction is chosen only once the previous step animation has stopped.
        if (unit.moveTarget[0] == 8) {
            int tx = unit.moveTarget[2] * this.tileWidth + this.tileOffsetX;
            int ty = unit.moveTarget[3] * this.tileHeight + this.tileOffsetY;
            int dist;
            if ((dist = UiRenderer.absValue(unit.stats[11] - tx) + UiRenderer.absValue(unit.stats[12] - ty)) > 10) {
                if (!unit.sprite.playing) {
                    unit.stats[14] = 1;
                    unit.stats[15] = unit.attrs[11];
                    faceTarget(unit, unit.moveTarget[2], unit.moveTarget[3]);
                    int facing = unit.stats[10];

                    // 按优先顺序尝试四个方向，选第一个空闲的格子
                    for (int i = 0; i < 4; ++i) {
                        unit.stats[10] = this.directionTable[facing][i];
                        int nextX = 0;
                        int nextY = 0;
                        switch (unit.stats[10]) {
                            case 0:
                                nextX = unit.stats[1];
                                nextY = unit.stats[2] - 1;
                                break;
                            case 1:
                                nextX = unit.stats[1];
                                nextY = unit.stats[2] + 1;
                                break;
                            case 2:
                                nextX = unit.stats[1] - 1;
                                nextY = unit.stats[2];
                                break;
                            case 3:
                                nextX = unit.stats[1] + 1;
                                nextY = unit.stats[2];
                                break;
                            default:
                                break;
                        }

                        // A direction is taken when the next tile is inside the map with no actor
                        // on it; layer-3 passability is not checked here. If all four are blocked,
                        // the last one tried (the opposite direction) stays in stats[10].
                        if ((nextX >= 0 && nextX < this.mapColumns && nextY >= 0 && nextY < this.mapRows
                                ? this.tileMap[nextY][nextX] > 0 ? 0 : 1 : 0) == 1) {
                            break;
                        }
                    }

                    this.applyFrame(unit);
                    return;
                }
            } else {
                // On arrival the unit stops, the scripted walk ends, and dialog.pendingWalks is
                // decremented once.
                unit.stats[14] = 0;
                unit.stats[15] = 0;
                unit.moveTarget[0] = 0;
                this.applyFrame(unit);
                this.dialog.pendingWalks--;
            }
        }

    }

    /**
     * 面向目标
     */
    private static void faceTarget(Combatant unit, int tx, int ty) {
        // The axis with the larger tile distance wins, and ties go horizontal. From (2, 2) to (3,
        // 6) the unit faces down. If the unit already stands on the target tile, its facing is
        // unchanged.
        if (UiRenderer.absValue(unit.stats[1] - tx) < UiRenderer.absValue(unit.stats[2] - ty)) {
            if (unit.stats[2] > ty) {
                unit.stats[10] = 0;
                return;
            }

            if (unit.stats[2] < ty) {
                unit.stats[10] = 1;
            }
        } else {
            if (unit.stats[1] > tx) {
                unit.stats[10] = 2;
                return;
            }

            if (unit.stats[1] < tx) {
                unit.stats[10] = 3;
            }
        }

    }

    /**
     * 清空事件状态（类型=0，停用）
     */
    private void clearEventState() {
        // Skipped when GameCanvas.checkSeed1() returns true.
        if (GameCanvas.checkSeed1()) {
            return;
        }

        this.eventState[0] = 0;
        this.eventState[1] = 0;
        this.eventState[2] = 0;
        this.eventState[3] = 0;
        this.eventState[4] = 0;
    }

    /**
     * 激活事件状态
     */
    private void startEvent(int kind, int first, int second, int third) {
        // Only one event can be queued: a new call overwrites any event that has not run yet.
        this.eventState[0] = 1;
        this.eventState[1] = kind;
        this.eventState[2] = first;
        this.eventState[3] = second;
        this.eventState[4] = third;
    }

    /**
     * 接受任务，列表已满返回 1
     */
    public static int acceptQuest(int questId) {
        // Returns 1 when 20 quests are already accepted, and 0 after adding. The same ID can be
        // added twice.
        if (acceptedQuestCount >= maxAcceptedQuests) {
            return 1;
        }

        acceptedQuests[acceptedQuestCount] = questId;
        ++acceptedQuestCount;
        return 0;
    }

    /**
     * 移除任务
     */
    public static void dropQuest(int questId) {
        // Removes the last matching entry and shifts later entries left, the same way as
        // removePartyMember.
        int found = -1;

        int slot;
        for (slot = 0; slot < acceptedQuestCount; ++slot) {
            if (acceptedQuests[slot] == questId) {
                found = slot;
            }
        }

        if (found == -1) {
            return;
        }

        if (found == acceptedQuestCount - 1) {
            acceptedQuests[found] = 0;
            --acceptedQuestCount;
        } else {
            --acceptedQuestCount;

            for (slot = found; slot < acceptedQuestCount; ++slot) {
                acceptedQuests[slot] = acceptedQuests[slot + 1];
            }

        }
    }

    /**
     * 按事件类型推进已接任务的进度
     */
    private void updateQuests(int type, int target) {
        // Returns at once when GameCanvas.checkSeed0() returns true. data[q][8] is progress and
        // data[q][7] the goal. Type 0 counts kills of the target type. Type 1 sets progress to the
        // bag count every call, so it can fall back to active when items leave the bag. Types 2
        // (talk), 4 (duel won) and 5 (scene entered) complete as soon as the target matches.
        if (GameCanvas.checkSeed0()) {
            return;
        }

        for (int slot = 0; slot < acceptedQuestCount; ++slot) {
            int questId = acceptedQuests[slot];
            if (this.questLog.getType(questId) == type) {
                switch (type) {
                    case 0:
                        if (this.questLog.getTarget(questId) == target) {
                            this.questLog.addProgress(questId, 1);
                        }

                        if (this.questLog.data[questId][8] >= this.questLog.data[questId][7]) {
                            this.questLog.complete(questId);
                        }
                        break;
                    case 1: {
                        int itemId = this.questLog.getTarget(questId);
                        int owned = this.hero.bag.countItem(itemId);
                        this.questLog.setProgress(questId, owned);
                        if (this.questLog.data[questId][8] >= this.questLog.data[questId][7]) {
                            this.questLog.complete(questId);
                            break;
                        }

                        this.questLog.markActive(questId);
                        break;
                    }
                    case 2: {
                        int goal;
                        if ((goal = this.questLog.getTarget(questId)) == target) {
                            this.questLog.setProgress(questId, 1);
                            this.questLog.complete(questId);
                        }
                        break;
                    }
                    case 4: {
                        int goal;
                        if ((goal = this.questLog.getTarget(questId)) == target) {
                            this.questLog.setProgress(questId, 1);
                            this.questLog.complete(questId);
                        }
                        break;
                    }
                    case 5: {
                        int goal;
                        if ((goal = this.questLog.getTarget(questId)) == target) {
                            this.questLog.setProgress(questId, 1);
                            this.questLog.complete(questId);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

    }

    /**
     * 应用任务奖励
     */
    public final void applyQuestReward(int slot, Combatant unit) {
        // Invalid indices are ignored. The reward arguments are quest IDs, as interact
        // passes them.
        if (slot > this.questLog.questCount || slot < 0) {
            return;
        }

        // Column 9 is the exp reward in tens and column 10 the money reward in tens, so 5 gives
        // 50. Column 11 is a reward item with count in column 12, and column 13 a quest to unlock.
        if (this.questLog.data[slot][9] > 0) {
            addExp(unit, this.questLog.data[slot][9] * 10);
            UiRenderer.setMessage(GameData.expGainPrefix + String.valueOf(this.questLog.data[slot][9] * 10));
        }

        if (this.questLog.data[slot][10] > 0) {
            addMoney(unit, this.questLog.data[slot][10] * 10);
            UiRenderer.setMessage(GameData.moneyGainPrefix + String.valueOf(this.questLog.data[slot][10] * 10));
        }

        if (this.questLog.data[slot][11] > 0) {
            unit.bag.addItem(this.questLog.data[slot][11], this.questLog.data[slot][12]);
            UiRenderer.setMessage(GameData.itemGainPrefix + GameData.itemNames[this.questLog.data[slot][11]]);
        }

        if (this.questLog.data[slot][13] > 0) {
            this.questLog.unlockQuest(this.questLog.data[slot][13]);
        }

        // Collection quests (type 1) take the collected items, item column 6 and count column 7,
        // out of the bag.
        if (this.questLog.getType(slot) == 1) {
            unit.bag.removeItem(this.questLog.data[slot][6], this.questLog.data[slot][7]);
        }

        // Every reward adds 10 to save counter 8.
        GameCanvas.saveData.values[8] += 10;
    }

    /**
     * 每帧更新：镜头、对话动作、主角与 NPC 移动、事件处理
     */
    public final void update() {
        // While the dialog pans, the camera moves 4 pixels per axis per frame and snaps when
        // within 4. From 100 toward 110 it goes 104, 108, then 110, and panning ends when both
        // axes match.
        if (this.dialog.panning > 0) {
            if (this.dialog.targetX > this.cameraX) {
                this.cameraX += 4;
            } else if (this.dialog.targetX < this.cameraX) {
                this.cameraX -= 4;
            }

            if (this.dialog.targetY > this.cameraY) {
                this.cameraY += 4;
            } else if (this.dialog.targetY < this.cameraY) {
                this.cameraY -= 4;
            }

            if (UiRenderer.absValue(this.dialog.targetX - this.cameraX) < 4) {
                this.cameraX = this.dialog.targetX;
            }

            if (UiRenderer.absValue(this.dialog.targetY - this.cameraY) < 4) {
                this.cameraY = this.dialog.targetY;
            }

            if (this.cameraX == this.dialog.targetX && this.cameraY == this.dialog.targetY) {
                this.dialog.panning = 0;
            }
        } else if (this.dialog.followActor > 0) {
            int followed = this.dialog.followActor;
            this.setCamera(this.actors[followed].stats[11], this.actors[followed].stats[12]);
        } else {
            this.centerCamera();
        }

        // Actions 1, 2, 3, 81, 85 and 90 end the frame here. Any other value runs the normal map
        // logic below.
        switch (this.dialog.nextAction(this)) {
            case 1:
                this.game.changeScreen((short) 2);
                return;
            case 2:
                // Fights the actor at targetIndex, set by interact, using the battleMode already
                // in GameData.
                this.startBattle(this.actors[this.targetIndex]);
                this.game.changeScreen((short) 19);
                return;
            // Fights between any two actors, attackerIndex against targetIndex, not necessarily
            // the hero. The battle level comes from sceneDefs column 8.
            case 3: {
                Combatant attacker = this.actors[this.attackerIndex];
                Combatant defender = this.actors[this.targetIndex];
                Combatant[] heroes = new Combatant[1];
                Combatant[] foes = new Combatant[1];
                heroes[0] = attacker;
                foes[0] = defender;
                int levelId = GameData.sceneDefs[this.sceneId][8];
                this.battle = new BattleField(levelId);
                this.battle.spawnUnits(heroes, foes);
                this.battle.loadLevel();
                GameCanvas.engine.setMode(2);
                GameData.enemyType = defender.stats[0];
                this.game.changeScreen((short) 19);
                return;
            }
            case 81:
                this.game.diceGame.begin(GameData.diceImage);
                this.game.changeScreen((short) 44);
                return;
            case 85:
                if (this.hero.bag.countItem(96) > 0) {
                    this.hero.bag.removeItem(96, 1);
                    this.game.yuAnimation.play();
                    this.game.changeScreen((short) 43);
                    return;
                }

                UiRenderer.setMessage("没有鱼饵了");
                return;
            case 90:
                // Action 90 warps the player to the scene and tile held in
                // GameData.warpTarget[1..3] and restores normal speed.
                this.moveActor(this.hero, GameData.warpTarget[1], GameData.warpTarget[2], GameData.warpTarget[3]);
                this.hero.stats[15] = this.hero.attrs[11];
                GameData.wipeStep = 1;
                this.loadScene(GameData.warpTarget[1]);
                return;
            default: {
                // Hero logic runs only while the hero is in the scene shown.
                if (this.hero.stats[7] == this.sceneId) {
                    Combatant hero;
                    (hero = this.hero).sprite.playOnce();
                    // Motion state 4 ends in death once its animation stops: alive flag 0, HP 0
                    // and the tile freed.
                    if (!hero.sprite.playing && hero.stats[14] == 4) {
                        hero.stats[9] = 0;
                        hero.attrs[34] = 0;
                        this.tileMap[hero.stats[2]][hero.stats[1]] = 0;
                    } else if (hero.stats[15] != 0 && (this.dialog.pendingCount <= 0 || hero.moveTarget[0] == 8)) {
                        int newX = hero.stats[11];
                        int newY = hero.stats[12];
                        int probeX = newX;
                        int probeY = newY;
                        switch (hero.stats[10]) {
                            case 0:
                                probeY = (newY -= hero.stats[15]) - 1;
                                break;
                            case 1:
                                probeY = (newY += hero.stats[15]) + 1;
                                break;
                            case 2:
                                probeX = (newX -= hero.stats[15]) - 1;
                                break;
                            case 3:
                                probeX = (newX += hero.stats[15]) + 1;
                                break;
                            default:
                                break;
                        }

                        // The limits are strict and apply to the probe point, so the hero cannot
                        // leave the map on any side.
                        if (probeY > 0 && probeY < this.pixelHeight && probeX > 0 && probeX < this.pixelWidth) {
                            int col = probeX / this.tileWidth;
                            int row;
                            // Example: at (84, 132) facing right with speed 3, the new x is 87 and
                            // the probe 88, still column 3, so he just moves. From x 93, the new x
                            // is 96 and the probe 97 falls in column 4.
                            if ((row = probeY / this.tileHeight) == hero.stats[2] && col == hero.stats[1]) {
                                hero.stats[11] = newX;
                                hero.stats[12] = newY;
                                hero.sprite.setOffset(newX, newY);
                            } else {
                                short occupant = this.tileMap[row][col];
                                int cell;
                                // The new tile is entered only if its layer-3 code is 1 and no
                                // actor stands on it. The old tile is freed and the new one
                                // records the hero's index.
                                if ((cell = this.mapLayers[3][row][col] & 255) == 1 && occupant == 0) {
                                    this.tileMap[hero.stats[2]][hero.stats[1]] = 0;
                                    this.tileMap[row][col] = (short) hero.stats[8];
                                    hero.stats[1] = col;
                                    hero.stats[2] = row;
                                    hero.stats[11] = newX;
                                    hero.stats[12] = newY;
                                    hero.sprite.setOffset(newX, newY);
                                } else if (occupant > 0 && this.actors[occupant].stats[9] == 1) {
                                    if (this.actors[occupant].stats[16] == 11) {
                                        hero.stats[15] = 0;
                                        this.startEvent(2, this.actors[occupant].stats[4], this.actors[occupant].stats[5], this.actors[occupant].stats[6]);
                                    }
                                } else if (cell > 1) {
                                    hero.stats[15] = 0;
                                    this.startEvent(this.eventMap[cell][3], this.eventMap[cell][4], this.eventMap[cell][5], this.eventMap[cell][6]);
                                }
                            }
                        }
                    }

                    this.chaseTarget(this.hero);
                    if (this.dialog.pendingCount <= 0) {
                        if (this.hero.stats[14] != 4 && this.hero.stats[14] != 5) {
                            // Only one key counts per frame, in the order up, down, left, right.
                            // Releasing all keys while walking returns the hero to idle.
                            if (GameData.upHeld == 1) {
                                GameData.keyRepeatTimer = 0;
                                this.walkToward(this.hero, 0);
                            } else if (GameData.downHeld == 1) {
                                GameData.keyRepeatTimer = 0;
                                this.walkToward(this.hero, 1);
                            } else if (GameData.leftHeld == 1) {
                                GameData.keyRepeatTimer = 0;
                                this.walkToward(this.hero, 2);
                            } else if (GameData.rightHeld == 1) {
                                GameData.keyRepeatTimer = 0;
                                this.walkToward(this.hero, 3);
                            } else {
                                Combatant idle = this.hero;
                                if (idle.stats[14] == 1) {
                                    idle.stats[14] = 0;
                                    idle.stats[15] = 0;
                                    this.applyFrame(idle);
                                }
                            }
                        }

                        // When the walk animation finishes, the hero stops. A held key then
                        // restarts the walk through walkToward on the next frame.
                        Combatant current = this.hero;
                        if (!current.sprite.playing) {
                            if (current.stats[14] == 4) {
                                current.stats[9] = 0;
                                current.attrs[34] = 0;
                                this.tileMap[current.stats[2]][current.stats[1]] = 0;
                            } else {
                                current.stats[14] = 0;
                                current.stats[15] = 0;
                                this.applyFrame(current);
                            }
                        }
                    }
                }

                for (int index = 1; index < this.actorCount; ++index) {
                    if (this.actors[index].stats[9] == 0) {
                        // 被击败的 NPC 过一段时间在其他场景复活
                        Combatant actor = this.actors[index];
                        // Dead kind 2 and kind 5 actors revive after 2400 frames and kind 3 after
                        // 6000, counted in stats[19]. They revive only while not in the scene
                        // shown, so nobody reappears on screen. A revived kind 3 takes its own
                        // type as follower type and gains one follower, up to 6; startBattle turns
                        // these into extra foes.
                        int limit = 2400;
                        if (actor.stats[9] == 0 && (actor.stats[16] == 2 || actor.stats[16] == 3 || actor.stats[16] == 5)) {
                            if (actor.stats[16] == 3) {
                                limit = 6000;
                            }

                            ++actor.stats[19];
                            if (actor.stats[19] > limit && actor.stats[7] != this.sceneId) {
                                actor.stats[9] = 1;
                                actor.stats[19] = 0;
                                actor.attrs[34] = actor.attrs[44];
                                actor.attrs[35] = actor.attrs[45];
                                if (actor.stats[16] == 3) {
                                    actor.stats[5] = actor.stats[0];
                                    ++actor.stats[6];
                                    if (actor.stats[6] > 6) {
                                        actor.stats[6] = 6;
                                    }
                                }
                            }
                        }
                    } else if (this.actors[index].stats[17] != 0 && this.actors[index].stats[0] != GameData.heroType) {
                        // A used-up gathering point counts frames in stats[4] and becomes
                        // available again after 6000 frames.
                        if (this.actors[index].stats[16] == 14 && this.actors[index].stats[3] == 1) {
                            if (this.actors[index].stats[4] < 6000) {
                                ++this.actors[index].stats[4];
                            } else {
                                this.actors[index].stats[3] = 0;
                                this.actors[index].stats[4] = 0;
                                this.actors[index].sprite.setAnimation(0);
                            }
                        }

                        if (this.actors[index].stats[7] == this.sceneId) {
                            switch (this.actors[index].stats[16]) {
                                case 3:
                                case 4:
                                case 5:
                                case 16: {
                                    Combatant unit = this.actors[index];
                                    // NPC steps use base speed attrs[11] directly, whatever their
                                    // stats[15] holds.
                                    int speed = unit.attrs[11];
                                    int mapW = this.pixelWidth;
                                    int mapH = this.pixelHeight;
                                    int nx = unit.stats[11];
                                    int ny = unit.stats[12];
                                    unit.sprite.playOnce();
                                    if (unit.stats[14] == 1) {
                                        // Non-scripted NPCs freeze while a dialog holds pendingCount.
                                        // Actors on a scripted walk keep moving.
                                        if (this.dialog.pendingCount > 0 && unit.moveTarget[0] != 8) {
                                            break;
                                        }

                                        switch (unit.stats[10]) {
                                            case 0:
                                                nx = unit.stats[11];
                                                ny = unit.stats[12] - speed;
                                                break;
                                            case 1:
                                                nx = unit.stats[11];
                                                ny = unit.stats[12] + speed;
                                                break;
                                            case 2:
                                                nx = unit.stats[11] - speed;
                                                ny = unit.stats[12];
                                                break;
                                            case 3:
                                                nx = unit.stats[11] + speed;
                                                ny = unit.stats[12];
                                                break;
                                            default:
                                                break;
                                        }

                                        // An NPC stops its animation instead of moving when the
                                        // new point is off the map, the tile holds another actor,
                                        // or the layer-3 code is not 1. Stopping the animation
                                        // makes the idle branch below pick a new behaviour.
                                        if (nx >= 0 && nx < mapW && ny >= 0 && ny < mapH) {
                                            int tx = nx / this.tileWidth;
                                            int ty = ny / this.tileHeight;
                                            if (this.tileMap[ty][tx] != 0 && this.tileMap[ty][tx] != unit.stats[8]
                                                    || this.mapLayers[3][ty][tx] != 1) {
                                                // Walking into the hero while its faction value is
                                                // positive starts a group battle (battleMode 2)
                                                // against this NPC.
                                                if (this.tileMap[ty][tx] == this.hero.stats[8] && GameData.powerDefs[unit.attrs[2]][2] > 0) {
                                                    GameData.battleMode = 2;
                                                    this.startBattle(unit);
                                                    this.game.changeScreen((short) 19);
                                                } else {
                                                    unit.sprite.playing = false;
                                                }
                                            } else {
                                                // The move is accepted: the old tile is freed and
                                                // the new tile records this actor.
                                                unit.stats[11] = nx;
                                                unit.stats[12] = ny;
                                                unit.sprite.setOffset(nx, ny);
                                                this.tileMap[unit.stats[2]][unit.stats[1]] = 0;
                                                this.tileMap[ty][tx] = (short) unit.stats[8];
                                                unit.stats[1] = tx;
                                                unit.stats[2] = ty;
                                                unit.stats[11] = nx;
                                                unit.stats[12] = ny;
                                            }
                                        } else {
                                            unit.sprite.playing = false;
                                        }
                                    }

                                    if (unit.moveTarget[0] > 0) {
                                        this.chaseTarget(unit);
                                    }

                                    // stats[4] picks the wander pattern. 1: a roll of 0-1 walks
                                    // left, 3-4 right, and 2 stands. 2: the same on the vertical
                                    // axis. 3: always stands. Otherwise a roll of 0-3 walks in
                                    // that direction and 4-7 stands.
                                    if (this.dialog.pendingCount <= 0 && !unit.sprite.playing) {
                                        int dirSpeed;
                                        switch (unit.stats[4]) {
                                            case 1: {
                                                int roll = UiRenderer.randomBelow(5);
                                                dirSpeed = 0;
                                                if (roll == 2) {
                                                    unit.stats[14] = 0;
                                                } else if (roll < 2) {
                                                    unit.stats[14] = 1;
                                                    unit.stats[10] = 2;
                                                } else if (roll > 2) {
                                                    unit.stats[14] = 1;
                                                    unit.stats[10] = 3;
                                                }

                                                unit.sprite.setAnimation(this.moveFrames[unit.stats[14]][unit.stats[10]]);
                                                break;
                                            }
                                            case 2: {
                                                int roll = UiRenderer.randomBelow(5);
                                                dirSpeed = 0;
                                                if (roll == 2) {
                                                    unit.stats[14] = 0;
                                                } else if (roll < 2) {
                                                    unit.stats[14] = 1;
                                                    unit.stats[10] = 0;
                                                } else if (roll > 2) {
                                                    unit.stats[14] = 1;
                                                    unit.stats[10] = 1;
                                                }

                                                unit.sprite.setAnimation(this.moveFrames[unit.stats[14]][unit.stats[10]]);
                                                break;
                                            }
                                            case 3:
                                                unit.stats[14] = 0;
                                                unit.stats[15] = 0;
                                                dirSpeed = 0;
                                                unit.sprite.setAnimation(this.moveFrames[unit.stats[14]][unit.stats[10]]);
                                                break;
                                            default: {
                                                int roll = UiRenderer.randomBelow(8);
                                                // The chase radius grows with the faction value: 4
                                                // pixels per point.
                                                dirSpeed = GameData.powerDefs[unit.attrs[2]][2] << 2;
                                                if (roll > 3) {
                                                    unit.stats[14] = 0;
                                                } else {
                                                    unit.stats[14] = 1;
                                                    unit.stats[10] = roll;
                                                }

                                                unit.sprite.setAnimation(this.moveFrames[unit.stats[14]][unit.stats[10]]);
                                                // Types whose npcDefs kind is 5 are always put back
                                                // to standing, facing down.
                                                if (GameData.npcDefs[unit.stats[0]][1] == 5) {
                                                    unit.stats[14] = 0;
                                                    unit.stats[10] = 1;
                                                    unit.sprite.setAnimation(this.moveFrames[unit.stats[14]][unit.stats[10]]);
                                                }
                                                break;
                                            }
                                        }

                                        // 敌对 NPC 靠近主角时追击
                                        if (GameData.powerDefs[unit.attrs[2]][2] > 0) {
                                            Combatant mover = this.hero;
                                            // Manhattan pixel distance to the hero against
                                            // dirSpeed + 50. A faction value of 3 under the
                                            // default pattern gives a radius of 62, and patterns 1
                                            // to 3 use 50.
                                            if (UiRenderer.absValue(unit.stats[11] - mover.stats[11]) + UiRenderer.absValue(unit.stats[12] - mover.stats[12])
                                                    < dirSpeed + 50) {
                                                faceTarget(unit, this.hero.stats[1], this.hero.stats[2]);
                                                unit.stats[14] = 1;
                                                unit.sprite.setAnimation(this.moveFrames[unit.stats[14]][unit.stats[10]]);
                                                unit.stats[15] = unit.attrs[11];
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 11:
                                case 12:
                                    break;
                                case 14:
                                    // For gathering points stats[3] doubles as the animation
                                    // index, so a used-up point shows animation 1 until it
                                    // regrows.
                                    if (this.actors[index].stats[3] != this.actors[index].sprite.getAnimIndex()) {
                                        this.actors[index].sprite.setAnimation(this.actors[index].stats[3]);
                                    }

                                    this.actors[index].sprite.playLooped();
                                    break;
                                default:
                                    this.actors[index].sprite.playLooped();
                                    break;
                            }
                        }
                    }
                }

                if (this.eventState[0] != 0) {
                    // Event 1 is a warp to scene eventState[2], tile (eventState[3],
                    // eventState[4]), unless GameCanvas.canOpenShop accepts eventState[2], which
                    // opens screen 35 instead. After a warp, type 5 quests for the entered scene
                    // are checked.
                    switch (this.eventState[1]) {
                        case 1:
                            if (GameCanvas.canOpenShop(this.eventState[2])) {
                                this.eventState[0] = 0;
                                // The hero stops here, as loadScene stops him on a warp: the key
                                // may have set him walking again this frame, and back on the map
                                // he would walk into the gate again unasked.
                                this.hero.stats[15] = 0;
                                this.game.changeScreen((short) 35);
                                break;
                            }

                            GameData.wipeStep = 1;
                            this.moveActor(this.hero, this.eventState[2], this.eventState[3], this.eventState[4]);
                            this.loadScene(this.eventState[2]);
                            this.eventState[0] = 0;
                            this.updateQuests(5, this.eventState[2]);
                            break;
                        case 2:
                            // A script event opens only when findEventScript finds a script for
                            // its first parameter. The event is cleared either way.
                            if (this.dialog.findEventScript(this, this.eventState[2]) > 0) {
                                this.dialog.open(this, this.eventState[2]);
                            }

                            this.clearEventState();
                            break;
                        case 11:
                            // Event 11 opens a chest: without a key (item 10) only a message is
                            // shown. Otherwise the lock picker is set up with the reward, at most
                            // 4 locks and a pattern from lock skill extra[54], capped at 5; its
                            // pins and cursors are reset, and one key is used.
                            if (this.hero.bag.countItem(10) <= 0) {
                                UiRenderer.setMessage("没有钥匙了！");
                            } else {
                                LockPicker picker = this.game.lockPicker;
                                picker.rewardItem = this.eventState[2];
                                picker.rewardCount = this.eventState[3];
                                picker.lockCount = this.eventState[4];
                                if (picker.lockCount > 4) {
                                    picker.lockCount = 4;
                                }

                                picker.patternIndex = this.hero.extra[54];
                                if (picker.patternIndex > 5) {
                                    picker.patternIndex = 5;
                                }

                                picker.pinState[0] = 0;
                                picker.pinState[1] = 0;
                                picker.pinState[2] = 0;
                                picker.pinState[3] = 0;
                                picker.pinState[4] = 0;
                                picker.cursorX[0] = 0;
                                picker.cursorX[1] = 0;
                                picker.cursorX[2] = 0;
                                picker.cursorX[3] = 0;
                                picker.cursorX[4] = 0;
                                picker.lockIndex = 0;
                                this.game.changeScreen((short) 23);
                                this.hero.bag.removeItem(10, 1);
                            }

                            this.clearEventState();
                            break;
                        default:
                            break;
                    }
                }

                // While a dialog holds pendingCount, random events, the level-up screen and the
                // collection-quest check wait.
                if (this.dialog.pendingCount > 0) {
                    return;
                }

                // GameData.eventTimer is used here as a frame counter: every 100 frames without a
                // busy dialog, a random scripted event is tried.
                if (++GameData.eventTimer >= 100) {
                    int scriptId;
                    if ((scriptId = this.dialog.findRandomEvent(this)) > 0) {
                        this.hero.stats[14] = 0;
                        this.hero.stats[15] = 0;
                        this.dialog.open(this, scriptId);
                    }

                    GameData.eventTimer = 0;
                }

                // Level-ups elsewhere set GameData.levelUpPending to 1. This code consumes that flag
                // to open screen 15 once.
                if (GameData.levelUpPending == 1) {
                    GameData.levelUpPending = 0;
                    this.game.changeScreen((short) 15);
                }

                // Collection quests are evaluated every frame from the bag contents.
                this.updateQuests(1, 0);
                return;
            }
        }
    }

    /**
     * 打开商店界面
     */
    public final void openShop(int shopId) {
        // Shops 1 to 3 trade the hero's bag against shopStockOne, shopStockTwo and craftStock,
        // passing the hero's money. Any shopId still ends by showing the first item of
        // trade.bags[0].
        GameData.tradeShopIndex = shopId;
        GameData.tradeState = 0;
        switch (shopId) {
            case 1:
                this.trade.open(this.shopStockOne, this.hero.bag, 0, this.hero.attrs[39], 0);
                this.game.changeScreen((short) 25);
                break;
            case 2:
                this.trade.open(this.shopStockTwo, this.hero.bag, 0, this.hero.attrs[39], 0);
                this.game.changeScreen((short) 25);
                break;
            case 3:
                this.trade.open(this.craftStock, this.hero.bag, 0, this.hero.attrs[39], 0);
                this.game.changeScreen((short) 25);
                break;
            default:
                break;
        }

        showItemInfo(this.trade.bags[0].itemIdAt(0));
    }

    /**
     * 按锻造等级列出可制造的装备
     */
    public final void listEquipRecipes() {
        // Forging level extra[55] from 1 to 5 picks a recipe list, and each list includes the
        // previous one. Other levels keep whatever recipeIds held before.
        switch (this.hero.extra[55]) {
            case 1:
                GameData.recipeIds = new int[]{30, 35, 40};
                break;
            case 2:
                GameData.recipeIds = new int[]{30, 35, 40, 31, 36, 41};
                break;
            case 3:
                GameData.recipeIds = new int[]{30, 35, 40, 31, 36, 41, 32, 37, 42, 45};
                break;
            case 4:
                GameData.recipeIds = new int[]{30, 35, 40, 31, 36, 41, 32, 37, 42, 45, 33, 43, 46};
                break;
            case 5:
                GameData.recipeIds = new int[]{30, 35, 40, 31, 36, 41, 32, 37, 42, 45, 33, 38, 43, 46, 47};
                break;
            default:
                break;
        }

        GameData.recipeNames = new String[GameData.recipeIds.length];
        for (int index = 0; index < GameData.recipeIds.length; ++index) {
            GameData.recipeNames[index] = GameData.itemNames[GameData.recipeIds[index]];
        }

        // The screen changes before refreshRecipeInfo, because that method reads screenState to
        // decide between item IDs and bag slots.
        this.game.changeScreen((short) 28);
        this.refreshRecipeInfo();
        GameData.craftMode = 1;
    }

    /**
     * 列出背包中可强化的装备，返回数量
     */
    public final int listUpgradeable() {
        int total = 0;
        for (int slot = 0; slot < this.hero.bag.slots.length; ++slot) {
            // Bag categories 31 to 45 count as upgradeable. A first pass counts them so the arrays
            // can be sized, and a second fills them with bag slot numbers rather than item IDs.
            if (this.hero.bag.slots[slot][1] > 30 && this.hero.bag.slots[slot][1] < 46) {
                ++total;
            }
        }

        // With nothing upgradeable, 0 is returned and the screen does not change.
        if (total == 0) {
            return 0;
        }

        GameData.recipeNames = new String[total];
        GameData.recipeIds = new int[total];
        int filled = 0;
        for (int slot = 0; slot < this.hero.bag.slots.length; ++slot) {
            if (this.hero.bag.slots[slot][1] > 30 && this.hero.bag.slots[slot][1] < 46) {
                GameData.recipeIds[filled] = slot;
                GameData.recipeNames[filled] = GameData.itemNames[this.hero.bag.slots[slot][0]];
                ++filled;
            }

            if (filled == total) {
                break;
            }
        }

        this.game.changeScreen((short) 29);
        this.refreshRecipeInfo();
        GameData.craftMode = 2;
        return total;
    }

    /**
     * 按炼药等级列出可制造的药品
     */
    public final void listPotionRecipes() {
        // Potion-making level extra[53] from 1 to 3 picks the list. Other levels keep the previous
        // recipeIds.
        switch (this.hero.extra[53]) {
            case 1:
                GameData.recipeIds = new int[]{24, 25};
                break;
            case 2:
                GameData.recipeIds = new int[]{24, 25, 26, 27};
                break;
            case 3:
                GameData.recipeIds = new int[]{24, 25, 26, 27, 28, 29};
                break;
            default:
                break;
        }

        GameData.recipeNames = new String[GameData.recipeIds.length];
        for (int index = 0; index < GameData.recipeIds.length; ++index) {
            GameData.recipeNames[index] = GameData.itemNames[GameData.recipeIds[index]];
        }

        this.game.changeScreen((short) 30);
        this.refreshRecipeInfo();
        GameData.craftMode = 3;
    }

    /**
     * 刷新当前选中配方的材料需求与持有数量
     */
    public final void refreshRecipeInfo() {
        // On the upgrade screen (29) the selection is a bag slot whose item is looked up.
        // Otherwise it is the item ID itself.
        int selected = GameData.recipeIds[GameData.forgeIndex];
        int itemId;
        if (this.game.screenState == 29) {
            itemId = this.hero.bag.slots[selected][0];
        } else {
            itemId = selected;
        }

        // itemDefs columns 10 and 12 hold the two materials, and 11 and 13 how many of each are
        // needed.
        int material1 = ItemBag.itemDefs[itemId][10];
        int need1 = ItemBag.itemDefs[itemId][11];
        int material2 = ItemBag.itemDefs[itemId][12];
        int need2 = ItemBag.itemDefs[itemId][13];
        // 强化只需一半材料
        if (this.game.screenState == 29) {
            // Integer halving: a need of 5 becomes 2.
            need1 /= 2;
            need2 /= 2;
        }

        int have1 = this.hero.bag.countItem(material1);
        int have2 = this.hero.bag.countItem(material2);
        GameData.requiredText = String.valueOf(need1) + GameData.itemNames[material1] + "和"
                + String.valueOf(need2) + GameData.itemNames[material2];
        GameData.ownedText = String.valueOf(have1) + GameData.itemNames[material1] + "和"
                + String.valueOf(have2) + GameData.itemNames[material2];
        if (have1 >= need1 && have2 >= need2) {
            GameData.craftStatusText = GameData.conditionMetText;
        } else {
            GameData.craftStatusText = GameData.materialLackText;
        }

        // craftInfo layout: material, need and owned count for each of the two materials, then the
        // product item, the selection, and bag columns 3 and 4 of row selected. forge compares
        // those two bag columns only in upgrade mode.
        GameData.craftInfo[0] = material1;
        GameData.craftInfo[1] = need1;
        GameData.craftInfo[2] = have1;
        GameData.craftInfo[3] = material2;
        GameData.craftInfo[4] = need2;
        GameData.craftInfo[5] = have2;
        GameData.craftInfo[6] = itemId;
        GameData.craftInfo[7] = selected;
        GameData.craftInfo[8] = this.hero.bag.slots[selected][3];
        GameData.craftInfo[9] = this.hero.bag.slots[selected][4];
    }

    /**
     * 校验材料与条件后开始制造动画
     */
    public final void forge() {
        // forgeState 1 is a request. After the checks it becomes 2, and the crafting animation
        // runs in updateForge.
        if (GameData.forgeState == 1) {
            if (GameData.craftInfo[1] > GameData.craftInfo[2] || GameData.craftInfo[4] > GameData.craftInfo[5]) {
                UiRenderer.setMessage(GameData.materialLackText);
                GameData.forgeState = 0;
                return;
            }

            if (GameData.craftMode == 2) {
                // Upgrading needs enhancement skill extra[56] of at least the item's current value
                // craftInfo[8], and craftInfo[8] must be below the item's cap craftInfo[9].
                if (this.hero.extra[56] < GameData.craftInfo[8]) {
                    UiRenderer.setMessage(GameData.skillLevelLackText);
                    GameData.forgeState = 0;
                    return;
                }

                if (GameData.craftInfo[8] >= GameData.craftInfo[9]) {
                    UiRenderer.setMessage(GameData.maxLevelText);
                    GameData.forgeState = 0;
                    return;
                }
            }

            GameData.craftTimer = 0;
            GameData.skillSprites[GameData.craftMode].setAnimation(0);
            GameData.skillSprites[GameData.craftMode].setOffset(GameData.screenWidth / 2, GameData.screenHeight / 2);
            GameData.forgeState = 2;
        }
    }

    /**
     * 播放制造动画，结束后扣除材料并发放成品
     */
    public final void updateForge() {
        // The animation plays for 40 frames. State 3 then applies the result in the same call and
        // switches to screen 18.
        if (GameData.forgeState == 2) {
            ++GameData.craftTimer;
            GameData.skillSprites[GameData.craftMode].playLooped();
            if (GameData.craftTimer == 40) {
                GameData.forgeState = 3;
            }
        }

        if (GameData.forgeState == 3) {
            switch (GameData.craftMode) {
                case 1:
                    this.hero.bag.removeItem(GameData.craftInfo[0], GameData.craftInfo[1]);
                    this.hero.bag.removeItem(GameData.craftInfo[3], GameData.craftInfo[4]);
                    this.hero.bag.addSingle(GameData.craftInfo[6]);
                    UiRenderer.setBanner("装备制造成功！已放入背包");
                    ++GameData.craftedEquipCount;
                    break;
                case 2:
                    // The item (bag slot craftInfo[7]) is enhanced before the materials go: a
                    // material row used up is removed, and the rows after it move up one.
                    this.hero.bag.incrementUses(GameData.craftInfo[7]);
                    this.hero.bag.removeItem(GameData.craftInfo[0], GameData.craftInfo[1]);
                    this.hero.bag.removeItem(GameData.craftInfo[3], GameData.craftInfo[4]);
                    UiRenderer.setBanner("强化装备成功！");
                    break;
                case 3:
                    this.hero.bag.removeItem(GameData.craftInfo[0], GameData.craftInfo[1]);
                    this.hero.bag.removeItem(GameData.craftInfo[3], GameData.craftInfo[4]);
                    this.hero.bag.addItem(GameData.craftInfo[6], 1);
                    UiRenderer.setBanner("药品制造成功！已放入背包");
                    ++GameData.craftedPotionCount;
                    break;
                default:
                    break;
            }

            GameData.craftTimer = 0;
            this.game.changeScreen((short) 18);
        }
    }

    /**
     * 设置商店中物品的名称、价格与说明文字
     */
    public static void showItemInfo(int itemId) {
        // Item 0 clears the info text. Otherwise the price shown is itemDefs column 5 times column
        // 16, so 20 and 3 give 60.
        if (itemId == 0) {
            GameData.itemInfoTitle = null;
            GameData.itemInfoText = null;
            return;
        }

        GameData.itemInfoTitle = GameData.itemNames[itemId] + ",价格"
                + String.valueOf(ItemBag.itemDefs[itemId][5] * ItemBag.itemDefs[itemId][16]);
        GameData.itemInfoText = GameData.itemNotes[itemId];
    }

    /**
     * 将背包物品装备到指定部位
     */
    public final void equipItem(int slot, int slotType) {
        // Clearing the mark on every other row of the same slot type keeps at most one item worn
        // per type. Stats are not recomputed here.
        ItemBag bag = this.hero.bag;
        for (int index = 0; index < bag.slots.length; ++index) {
            if (bag.slots[index][8] == slotType) {
                bag.slots[index][8] = 0;
            }
        }

        bag.slots[slot][8] = slotType;
        // Types 32, 34, 41 and 35 fill equip slots 1, 2, 3 and 4. Any other type is only marked in
        // the bag.
        if (slotType == 32) {
            this.hero.equipSlots[1] = slot;
            return;
        }

        if (slotType == 34) {
            this.hero.equipSlots[2] = slot;
            return;
        }

        if (slotType == 41) {
            this.hero.equipSlots[3] = slot;
            return;
        }

        if (slotType == 35) {
            this.hero.equipSlots[4] = slot;
        }
    }

    /**
     * 根据背包中的装备标记重建装备槽
     */
    public final void rebuildEquipSlots() {
        // Rebuilds the slots from the worn marks in bag column 8. If two rows carry the same type,
        // the later row wins.
        for (int index = 0; index < this.hero.equipSlots.length; ++index) {
            this.hero.equipSlots[index] = -1;
        }

        ItemBag bag = this.hero.bag;
        for (int slot = 0; slot < bag.rowCount; ++slot) {
            int slotType;
            if ((slotType = bag.slots[slot][8]) == 32) {
                this.hero.equipSlots[1] = slot;
            } else if (slotType == 34) {
                this.hero.equipSlots[2] = slot;
            } else if (slotType == 41) {
                this.hero.equipSlots[3] = slot;
            } else if (slotType == 35) {
                this.hero.equipSlots[4] = slot;
            }
        }

        refreshStats(this.hero);
    }

    /**
     * 与指定 NPC 开战
     */
    private void startBattle(Combatant enemy) {
        Combatant[] heroes = null;
        Combatant[] foes = null;
        // battleMode 1 is a one-on-one duel, and 2 is a group fight with every party member whose
        // attrs[8] is 1.
        if (GameData.battleMode == 1) {
            heroes = new Combatant[1];
            foes = new Combatant[1];
            heroes[0] = this.hero;
            foes[0] = enemy;
        }

        if (GameData.battleMode == 2) {
            int foeCount;
            // stats[5] is a follower type and stats[6] a follower count. With 7 and 2, the battle
            // has 3 foes: the enemy and two type-7 followers.
            if (enemy.stats[5] > 0) {
                foeCount = enemy.stats[6] + 1;
            } else {
                foeCount = 1;
            }

            int fighters = 0;
            // Only party members with attrs[8] == 1 join a group fight. A first pass counts them
            // to size the array.
            for (int member = 0; member < this.partySize; ++member) {
                if (this.party[member].attrs[8] == 1) {
                    ++fighters;
                }
            }

            heroes = new Combatant[fighters];
            foes = new Combatant[foeCount];
            int next = 0;
            for (int member = 0; member < this.partySize; ++member) {
                if (this.party[member].attrs[8] == 1) {
                    heroes[next] = this.party[member];
                    ++next;
                }
            }

            foes[0] = enemy;
            // 附带的随从敌人
            if (foeCount > 1) {
                // The followers are built from one reused record, placed in scene 0 at tile
                // (follower, 10), and never stored in actors.
                byte[] record = new byte[7];
                for (int follower = 1; follower < foeCount; ++follower) {
                    record[0] = (byte) enemy.stats[5];
                    record[1] = (byte) follower;
                    record[2] = 10;
                    foes[follower] = this.createActor(0, follower, record);
                }
            }
        }

        int levelId = GameData.sceneDefs[this.sceneId][8];
        GameData.enemyType = enemy.stats[0];
        this.battle = new BattleField(levelId);
        this.battle.spawnUnits(heroes, foes);
        this.battle.loadLevel();
        GameCanvas.engine.setMode(2);
    }

    /**
     * 结算战斗结果并返回地图
     */
    public final void endBattle() {
        // Result 20 brings the battle's HP and energy back to the battle hero. The hero and every
        // other party member each get half of expReward; it is not divided among them. A member
        // who levels up also gains 5 HP, 5 energy and 1 to each of attrs[5] and attrs[6], base and
        // derived alike.
        if (GameData.battleResult == 20) {
            this.battle.hero.attrs[34] = this.battle.hero.state[9];
            this.battle.hero.attrs[35] = this.battle.hero.state[11];
            addExp(this.hero, this.battle.expReward / 2);
            int share = this.battle.expReward / 2;
            for (int member = 1; member < this.partySize; ++member) {
                if (addExp(this.party[member], share) > 0) {
                    this.party[member].attrs[3] += 5;
                    this.party[member].attrs[44] += 5;
                    this.party[member].attrs[4] += 5;
                    this.party[member].attrs[45] += 5;
                    ++this.party[member].attrs[5];
                    ++this.party[member].attrs[46];
                    ++this.party[member].attrs[6];
                    ++this.party[member].attrs[47];
                }
            }

            if (GameData.battleMode == 1) {
                this.updateQuests(4, this.battle.enemy.stats[0]);
                this.game.changeScreen((short) 18);
            }

            // Group fights also add one win to each member's stats[18] and pay the money reward.
            // The beaten enemy is removed from the map, its faction value rises by one up to 100,
            // and the kill counts for type 0 quests.
            if (GameData.battleMode == 2) {
                for (int member = 0; member < this.partySize; ++member) {
                    ++this.party[member].stats[18];
                }

                addMoney(this.hero, this.battle.reward);
                this.hero.attrs[43] += this.battle.expReward / 2;
                this.tileMap[this.battle.enemy.stats[2]][this.battle.enemy.stats[1]] = 0;
                this.battle.enemy.stats[9] = 0;
                int faction = this.battle.enemy.attrs[2];
                if (faction > 0 && GameData.powerDefs[faction][2] < 100) {
                    ++GameData.powerDefs[faction][2];
                }

                this.updateQuests(0, this.battle.enemy.stats[0]);
                GameCanvas.recordDefeat(this.battle.enemy);
                ++GameCanvas.saveData.values[8];
                this.game.changeScreen((short) 18);
            }

            if (GameData.battleMode == 3) {
                ArenaMatch.finish(1);
                // A won challenge first offers to upload the beaten master (42), which then
                // shows the lists (37).
                this.game.changeScreen((short) 42);
            }
        } else if (GameData.battleResult == 30) {
            // Result 30: losing a duel against enemy type 97 leaves the hero with 1 HP and returns
            // to the map. Other losses go to screen 31, and arena losses go back to screen 37.
            if (GameData.battleMode == 1) {
                if (GameData.enemyType == 97) {
                    this.battle.hero.attrs[34] = 1;
                    this.battle.hero.attrs[35] = this.battle.hero.state[11];
                    this.game.changeScreen((short) 18);
                } else {
                    this.game.changeScreen((short) 31);
                }
            }

            if (GameData.battleMode == 2) {
                this.game.changeScreen((short) 31);
            }

            if (GameData.battleMode == 3) {
                ArenaMatch.finish(0);
                this.game.changeScreen((short) 37);
            }
        }

        // Whatever the result, the battle's sprites are released and the engine mode of the scene
        // is restored.
        this.battle.releaseSprites();
        this.battle = null;
        System.gc();
        if (this.sceneId == 1) {
            GameCanvas.engine.setMode(1);
            return;
        }

        GameCanvas.engine.setMode(0);
    }

    /**
     * 战斗后重建地图精灵（战斗已释放参战者的精灵与图片缓存）
     */
    public final void refreshScene() {
        // The same cache reset and sprite rebuild that loadScene performs, without reloading the
        // map.
        this.clearAnimations();
        releaseImageCache();
        System.gc();
        this.rebuildSceneActors(this.sceneId);
    }

    /**
     * 连招槽数（最多 5）
     */
    public final int skillSlotCount() {
        int limit;
        // 3 combo slots plus one per level of skill entry 52, at most 5.
        if ((limit = 3 + this.hero.extra[52]) > 5) {
            limit = 5;
        }

        return limit;
    }

    /**
     * 将镜头对准指定像素位置并限制在地图范围内
     */
    private void setCamera(int x, int y) {
        // Centres the view on the point, then clamps it inside the map. On a map narrower than the
        // view, such as 200 pixels against 240, cameraX ends at -40, and halving it to -20 centres
        // the map with 20 pixels each side.
        this.cameraX = x - (this.viewport[2] >> 1);
        this.cameraY = y - (this.viewport[3] >> 1);
        if (this.cameraX < this.viewport[0]) {
            this.cameraX = this.viewport[0];
        }

        if (this.cameraX + this.viewport[2] > this.pixelWidth) {
            this.cameraX = this.pixelWidth - this.viewport[2];
        }

        if (this.cameraY < this.viewport[1]) {
            this.cameraY = this.viewport[1];
        }

        if (this.cameraY + this.viewport[3] > this.pixelHeight) {
            this.cameraY = this.pixelHeight - this.viewport[3];
        }

        if (this.cameraX < 0) {
            this.cameraX /= 2;
        }
    }

    /**
     * 镜头跟随主角
     */
    private void centerCamera() {
        // Does nothing when GameCanvas.checkSeed0() returns true.
        if (GameCanvas.checkSeed0()) {
            return;
        }

        this.setCamera(this.hero.stats[11], this.hero.stats[12]);
    }

    /**
     * 绘制地图、NPC、界面与各种特效
     */
    public final void draw() {
        try {
            // The drawn view moves half the remaining distance each frame: from 0 toward 100 it
            // goes 50, 75, 87 and so on.
            if (GameData.viewX != this.cameraX || GameData.viewY != this.cameraY) {
                GameData.viewX += this.cameraX - GameData.viewX >> 1;
                GameData.viewY += this.cameraY - GameData.viewY >> 1;
            }

            // Visible tile range with exclusive, rounded-up ends, clamped to the map. viewX 30
            // with width 240 gives first column 1, and 270 / 24 = 11 with a remainder, so the end
            // is 12.
            this.cameraTiles[0] = GameData.viewX / this.tileWidth;
            if (this.cameraTiles[0] < 0) {
                this.cameraTiles[0] = 0;
            }

            this.cameraTiles[1] = GameData.viewY / this.tileHeight;
            if (this.cameraTiles[1] < 0) {
                this.cameraTiles[1] = 0;
            }

            this.cameraTiles[2] = (GameData.viewX + this.viewport[2]) / this.tileWidth;
            if ((GameData.viewX + this.viewport[2]) % this.tileWidth != 0) {
                ++this.cameraTiles[2];
            }

            if (this.cameraTiles[2] > this.mapColumns) {
                this.cameraTiles[2] = this.mapColumns;
            }

            this.cameraTiles[3] = (GameData.viewY + this.viewport[3]) / this.tileHeight;
            if ((GameData.viewY + this.viewport[3]) % this.tileHeight != 0) {
                ++this.cameraTiles[3];
            }

            if (this.cameraTiles[3] > this.mapRows) {
                this.cameraTiles[3] = this.mapRows;
            }

            // sceneDefs column 7 picks a fill colour for the view before tiles are drawn. 0 leaves
            // it unfilled.
            if (GameData.sceneDefs[this.sceneId][7] == 1) {
                UiRenderer.graphics.setColor(-16777216);
                UiRenderer.graphics.fillRect(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
            } else if (GameData.sceneDefs[this.sceneId][7] == 2) {
                UiRenderer.graphics.setColor(-9787932);
                UiRenderer.graphics.fillRect(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
            } else if (GameData.sceneDefs[this.sceneId][7] == 3) {
                UiRenderer.graphics.setColor(-35981);
                UiRenderer.graphics.fillRect(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
            }

            // 屏幕震动
            if (UiRenderer.spriteOffsets[0][0] > 0) {
                int step = UiRenderer.spriteOffsets[0][0];
                GameData.viewX += UiRenderer.spriteOffsets[step][0];
                GameData.viewY += UiRenderer.spriteOffsets[step][1];
                --UiRenderer.spriteOffsets[0][0];
            }

            // flashColors[0] counts the flash frames left. While it runs, the whole view is filled
            // with the step's colour and no map tiles are drawn.
            if (UiRenderer.flashColors[0] > 0) {
                int step = UiRenderer.flashColors[0];
                UiRenderer.graphics.setColor(UiRenderer.flashColors[step]);
                UiRenderer.graphics.fillRect(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
                --UiRenderer.flashColors[0];
            } else {
                // Ground is drawn on every tile. Layers 1 and 2 go under the actors only on tiles
                // whose layer-3 code is not 1.
                for (int row = this.cameraTiles[1]; row < this.cameraTiles[3]; ++row) {
                    int drawY = row * this.tileHeight - GameData.viewY;
                    for (int col = this.cameraTiles[0]; col < this.cameraTiles[2]; ++col) {
                        int drawX = col * this.tileWidth - GameData.viewX;
                        int ground;
                        if ((ground = this.mapLayers[0][row][col] & 255) > 0) {
                            UiRenderer.graphics.drawRegion(this.backgroundImage, this.tileCoords[ground][0], this.tileCoords[ground][1], this.tileWidth, this.tileHeight, 0, drawX, drawY, 20);
                        }

                        int passable;
                        if ((passable = this.mapLayers[3][row][col] & 255) != 1) {
                            int middle;
                            if ((middle = this.mapLayers[1][row][col] & 255) > 0) {
                                UiRenderer.graphics.drawRegion(this.backgroundImage, this.tileCoords[middle][0], this.tileCoords[middle][1], this.tileWidth, this.tileHeight, 0, drawX, drawY, 20);
                            }

                            int top;
                            if ((top = this.mapLayers[2][row][col] & 255) > 0) {
                                UiRenderer.graphics.drawRegion(this.backgroundImage, this.tileCoords[top][0], this.tileCoords[top][1], this.tileWidth, this.tileHeight, 0, drawX, drawY, 20);
                            }
                        }
                    }
                }
            }

            // Actors are found through tileMap, row by row, so lower rows paint over higher ones,
            // and actors outside tileMap are never drawn. Kinds 2, 3, 4, 5, 13 and 16 get a
            // shadow, and kinds 2, 3 and 5 get a name 60 pixels above their centre.
            for (int row = this.cameraTiles[1]; row < this.cameraTiles[3]; ++row) {
                for (int col = this.cameraTiles[0]; col < this.cameraTiles[2]; ++col) {
                    short occupant;
                    if ((occupant = this.tileMap[row][col]) > 0 && this.actors[occupant].stats[9] != 0 && this.actors[occupant].stats[17] != 0) {
                        Combatant actor;
                        if (((actor = this.actors[occupant]).stats[16] != 2 && actor.stats[16] != 3 && actor.stats[16] != 4 && actor.stats[16] != 5
                                && actor.stats[16] != 13 && actor.stats[16] != 16 ? 0 : 1) != 0) {
                            UiRenderer.graphics.drawImage(GameData.shadowImage, this.actors[occupant].sprite.offsetX - GameData.viewX, this.actors[occupant].sprite.offsetY - GameData.viewY, 3);
                        }

                        this.actors[occupant].sprite.paint(UiRenderer.graphics, GameData.viewX, GameData.viewY);
                        int kind;
                        if ((kind = this.actors[occupant].stats[16]) == 5 || kind == 2 || kind == 3) {
                            int color;
                            // Name colour: the player has one fixed colour, and other actors are
                            // coloured by their faction's value in powerDefs column 2. Above 5,
                            // between 1 and 5, and 0 each get their own colour.
                            if (occupant == this.hero.stats[8]) {
                                color = -16410903;
                            } else if (GameData.powerDefs[this.actors[occupant].attrs[2]][2] > 5) {
                                color = -64765;
                            } else if (GameData.powerDefs[this.actors[occupant].attrs[2]][2] > 0) {
                                color = -35981;
                            } else {
                                color = -1;
                            }

                            UiRenderer.drawTextWithShadow(GameData.npcNames[this.actors[occupant].stats[0]], this.actors[occupant].stats[11] - UiRenderer.charWidth - GameData.viewX,
                                    this.actors[occupant].stats[12] - 60 - GameData.viewY, color, 1);
                        }
                    }
                }
            }

            // 可通行格上的前景层盖在角色之上
            for (int row = this.cameraTiles[1]; row < this.cameraTiles[3]; ++row) {
                int drawY = row * this.tileHeight - GameData.viewY;
                for (int col = this.cameraTiles[0]; col < this.cameraTiles[2]; ++col) {
                    int drawX = col * this.tileWidth - GameData.viewX;
                    int passable;
                    if ((passable = this.mapLayers[3][row][col] & 255) == 1) {
                        int middle;
                        if ((middle = this.mapLayers[1][row][col] & 255) > 0) {
                            UiRenderer.graphics.drawRegion(this.backgroundImage, this.tileCoords[middle][0], this.tileCoords[middle][1], this.tileWidth, this.tileHeight, 0, drawX, drawY, 20);
                        }

                        int top;
                        if ((top = this.mapLayers[2][row][col] & 255) > 0) {
                            UiRenderer.graphics.drawRegion(this.backgroundImage, this.tileCoords[top][0], this.tileCoords[top][1], this.tileWidth, this.tileHeight, 0, drawX, drawY, 20);
                        }
                    }
                }
            }

            // The HUD strip, profile text, logo and HP and energy bars are hidden while a dialog
            // holds pendingCount.
            if (this.dialog.pendingCount == 0) {
                UiRenderer.drawImageRegion(UiRenderer.backgroundImage, 0, 0, GameData.screenWidth, UiRenderer.fontHeight, 0, 0);
                UiRenderer.drawTextWithShadow(GameData.profileText, 0, 0, -1, 1);
                int barTop = 0 + UiRenderer.fontHeight;
                UiRenderer.graphics.drawImage(GameData.imgLogo, 0, barTop, 0);
                UiRenderer.drawBarFill(GameData.imgFrame, 2, barTop + 4, this.hero.attrs[34], this.hero.attrs[44]);
                UiRenderer.drawBarFill(GameData.imgDoor, 2, barTop + 12, this.hero.attrs[35], this.hero.attrs[45]);
            }

            // The scene name box shows for the frames left in sceneNameTimer, with the name
            // centred.
            if (this.sceneNameTimer > 0) {
                --this.sceneNameTimer;
                UiRenderer.drawBackgroundPanel((GameData.screenWidth - 100) / 2, 10, 100, 30);
                int textX = (GameData.screenWidth - UiRenderer.measureText(GameData.sceneNames[this.sceneId])) / 2;
                UiRenderer.drawTextWithShadow(GameData.sceneNames[this.sceneId], textX, 15, -14160128, 1);
            }

            if (questDoneTimer > 0) {
                // The quest-complete image starts 120 pixels lower at questDoneTimer 30 and rises 4
                // pixels per frame until it sits 120 above the centre.
                UiRenderer.graphics.drawImage(GameData.missionDoneImage, GameData.screenWidth / 2, GameData.screenHeight / 2 - 120 + (questDoneTimer << 2), 3);
                --questDoneTimer;
            }

            this.game.weather.draw();
            // sceneDefs column 9 equal to 1 darkens the scene with the night overlay.
            if (GameData.sceneDefs[this.sceneId][9] == 1) {
                UiRenderer.drawNightBackground();
            }

            this.dialog.draw();
            // The radial wipe started by warps advances one step per frame and ends after step 20.
            if (GameData.wipeStep > 0) {
                UiRenderer.drawRadialWipe(GameData.wipeStep);
                if (++GameData.wipeStep > 20) {
                    GameData.wipeStep = 0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 绘制已装备物品图标
     */
    public final void drawEquipBar(int x, int y) {
        // Does nothing when GameCanvas.checkSeed0() returns true. Otherwise draws equip slots 1 to
        // 4 as icons 18 pixels apart; an empty slot draws item 0.
        if (GameCanvas.checkSeed0()) {
            return;
        }

        for (int index = 0; index < 4; ++index) {
            int slot;
            int itemId;
            if ((slot = this.hero.equipSlots[index + 1]) < 0) {
                itemId = 0;
            } else {
                itemId = this.hero.bag.slots[slot][0];
            }

            UiRenderer.drawItemIcon(itemId, x + index * 18, y, 1);
        }
    }

    /**
     * 绘制世界地图与当前位置标记
     */
    public final void drawWorldMap() {
        // The world map image is centred on a cleared screen.
        int left = (GameData.screenWidth - GameData.worldMapImage.getWidth()) / 2;
        int top = (GameData.screenHeight - GameData.worldMapImage.getHeight()) / 2;
        UiRenderer.clearScreen(0);
        UiRenderer.graphics.drawImage(GameData.worldMapImage, left, top, 0);
        if (this.sceneId == 1) {
            // The world map uses 2 pixels per tile, and 4 centres the marker. On scene 1 the
            // player's tile is marked. Other scenes use their fixed position from sceneDefs
            // columns 4 and 5.
            UiRenderer.graphics.drawImage(GameData.mapMarkerImage, left + (this.hero.stats[1] << 1) - 4, top + (this.hero.stats[2] << 1) - 4, 0);
            return;
        }

        UiRenderer.graphics.drawImage(GameData.mapMarkerImage, left + (GameData.sceneDefs[this.sceneId][4] << 1) - 4, top + (GameData.sceneDefs[this.sceneId][5] << 1) - 4, 0);
    }

}
