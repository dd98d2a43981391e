/*
 * Shows a splash image taken from an encrypted bundled resource, then acts as the game's screen
 * controller. The MIDlet constructor decrypts the resource and shows its picture, and a thread
 * counts a fixed number of shown frames before marking the game started and handing over to the
 * MIDlet's game start. From then on the instance is a state machine keyed on screenState:
 * loadResources fills the shared GameData tables and images, onKey turns key codes into actions
 * for the current screen, update advances one tick of it and render draws it, while changeScreen
 * and loadScreen do the per-screen entry work. The pause menu, shop and inventory form one
 * four-column menu whose selection, size and slide positions live in shopMenuState, with shopMode
 * naming the focused column. Game saves and a separate profile record go to RecordStore in fixed
 * field orders that the matching load code reads back, and SMS purchases queued through
 * GameData.smsState are carried out by processSms on the next update.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Created in loadResources; in the code here it is only null-checked there and passed to
     * MapScene when a scene is built.
     */
    private UiRenderer uiRenderer;
    /**
     * Static so that the static pause can stop its music; created and initialised in loadResources
     * and used for volume steps and track switching.
     */
    public static GameEngine engine;
    /**
     * The current map scene, which also owns the hero, party, battle, trade and dialog state.
     * changeScreen(2) sets it to null and startGame replaces it, so code reached from the
     * title-side screens must not use it.
     */
    public MapScene player;
    /**
     * Achievement rows: column 1 is the unlocked flag stored with each save slot, column 2 the
     * group tested by buildAchievementList and column 6 the value stored in the profile record;
     * activeIndex names the achievement offered on screen 39.
     */
    private static UnlockTable achievements;
    /**
     * Lock-picking state for screen 23; its pinState, timer and pick result drive both onKey and
     * update.
     */
    public LockPicker lockPicker;
    /**
     * Panel for screen 24, started by the select key and finished once advance returns 1.
     */
    public TipPanel tipPanel;
    public YuAnimation yuAnimation;
    /**
     * Dice minigame on screen 44, fed input 1 by the left soft key and input 2 by the back key.
     */
    public DiceGame diceGame;
    /**
     * Particle effect updated first in every update, whatever the screen.
     */
    public ParticleEmitter weather;
    /**
     * Current screen number, dispatched on by onKey, update and render. Screens seen here include
     * 2 main menu, 14 battle results, 17 loading, 18 map, 19 battle and 22 the pause menu.
     * changeScreen sets it together with entry work, while the direct assignments elsewhere skip
     * that work.
     */
    public short screenState;
    /**
     * Cursor over the three save slots shown, 0 to 2. Record store names are indexed one higher,
     * because saveSlotNames[0] is the profile record.
     */
    private int saveSlotIndex;
    /**
     * Row picked on the level-up screen 15, 0 to 3; render draws it two rows down, below two
     * header labels.
     */
    private int statChoice;
    /**
     * Trade-grid cursor column, 0 to 9; with gridRow it picks cell gridRow * 10 + gridColumn, so
     * row 2 column 3 is cell 23.
     */
    private int gridColumn;
    /**
     * Trade-grid cursor row, 0 to 5, matching the six rows render draws.
     */
    private int gridRow;
    /**
     * Profile data. In this class values[0] numbers saves, values[1] is the spending total behind
     * rebates, values[2] rises with successful sends of SMS product 1 up to 2, values[3] to
     * values[6] mark claimed rebate tiers, values[7] holds challenge books, values[8] the uploaded
     * score and values[9] coins; slots[i] holds a save's number, filled flag and hero level.
     */
    public static SaveData saveData;
    /**
     * Bag slot chosen for dismantling (screen 26) or selling (screen 27); read again when that
     * screen is confirmed with the left soft key.
     */
    private int pendingItemIndex;
    /**
     * Focused menu column: 0 closed, 2 category column, 3 sub-list, 4 action list. moveSelection
     * uses it directly as the shopMenuState row, and drawMenu draws every column up to it.
     */
    public static int shopMode;
    /**
     * Menu columns by row: 1 top tabs, 2 categories, 3 sub-list, 4 actions. In each row [0] is the
     * selected index, [1] the entry count, [2] and [3] the current x and y, and [4] and [5] the
     * target x and y that animateMenu eases towards.
     */
    public static int[][] shopMenuState;
    /**
     * Ticks spent on the battle-result screen 14, reset when a battle ends. render reveals one
     * result row per 10 ticks from 20, and onKey accepts the continue key from 90.
     */
    private int idleTicks;
    /**
     * Lower trade grid (bags[1]): x, y, focus width, focus height, column step, row step, so cell
     * i sits at x 11 + 22 * (i % 10) and y 173 + 22 * (i / 10).
     */
    private int[] stageRect;
    /**
     * Upper trade grid (bags[0]) with the same layout as stageRect but starting at y 24.
     */
    private int[] pageRect;
    /**
     * RecordStore names: index 0 holds the profile written by saveAchievements, and indices 1 to 3
     * the save slots picked as saveSlotIndex + 1.
     */
    private String[] saveSlotNames;
    /**
     * Twenty entries, filled by loadSplash with the decimal form of the first 20 big-endian ints
     * of the decrypted payload, changed one per splash paint by decodeString, then hashed by the
     * checks at the end of the class.
     */
    private static String[] obfuscatedStrings;
    /**
     * Raw bytes of the bundled resource, read once in the static block; loadSplash swaps in the
     * decrypted payload and then drops the reference.
     */
    private static byte[] resourceData;
    /**
     * How many of the 20 string entries paint has transformed so far.
     */
    private int decodeCount = 0;
    /**
     * Splash frame period in milliseconds.
     */
    private int frameDelay;
    /**
     * Splash length in milliseconds of shown frames: 2048 / 64 gives 32 frames.
     */
    private long frameLimit;
    /**
     * Splash time counted in whole frame periods, so after run's loop it is exactly 2048; the
     * checks at the end of the class subtract it from their hashes.
     */
    private static long elapsedTime;
    /**
     * Owning MIDlet, needed for Display access, for leaving the app when the splash fails and for
     * launchGame.
     */
    private static MIDlet midlet;
    /**
     * Splash picture decoded from the payload after its first 80 bytes.
     */
    private Image splashImage;
    /**
     * Format tag that decrypt requires as the first byte of its input.
     */
    private byte keyMaterialByte = 2;
    /**
     * RC4 permutation; it persists between rc4Crypt calls together with rc4I and rc4J, so one init
     * serves a whole stream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values h0 to h4 (through shaH4), set by shaReset and updated by shaBlock.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    /**
     * Despite its name this counts message bits: shaBlock adds 512 per 64-byte block and shaFinish
     * adds the buffered byte count times 8.
     */
    private long shaByteCount;
    /**
     * Bytes waiting in shaBuffer, 0 to 63 between calls.
     */
    private int shaBufferLen;
    /**
     * Partial block buffer; set to null by shaFinish, so shaReset must run before the next hash.
     */
    private byte[] shaBuffer;
    /**
     * Message schedule of 80 words, reused for each block.
     */
    private int[] shaWords;
    /**
     * 0 during the splash; run raises it to 1 before launching the game. The resource, time and
     * display helpers return null or 0 until then, and paint draws the splash only while it is 0.
     */
    private static int startedFlag;
    /**
     * Expected values for the checks at the end of the class: seedConstN is compared with the hash
     * of string entry N minus elapsedTime, so the int and long fields all meet in long arithmetic.
     */
    private static int seedConst0 = 299177946;
    private static long seedConst1 = 1249314696;
    private static int seedConst2 = -270746416;
    private static long seedConst3 = -1775209824;
    private static int seedConst4 = 899513758;
    private static long seedConst5 = -1881737438;
    private static int seedConst6 = 2080603819;
    private static long seedConst7 = 19547;
    private static int seedConst8 = 2080603819;
    private static long seedConst9 = -1061055256;
    private static int seedConst10 = 466150577;
    private static long seedConst11 = -108681091;
    private static int seedConst12 = -1867857405;
    private static long seedConst13 = 899513758;
    private static int seedConst14 = 19526;
    private static long seedConst15 = -624049017;
    private static int seedConst16 = 899513758;
    private static long seedConst17 = -531976851;
    private static int seedConst18 = 2080603819;
    private static long seedConst19 = -1927998926;

    static {
        // Runs when the class loads, before any constructor, so the MIDlet constructor's
        // loadSplash finds resourceData already filled.
        obfuscatedStrings = new String[20];
        resourceData = new byte[9370];
        startedFlag = 0;
        shopMode = 0;
        Object placeholder = null;
        byte[] buffer = new byte[9370];
        try {
            // Resolves the absolute path from the archive root. If the resource is missing or the
            // read fails, the exception is swallowed and resourceData keeps its initial bytes,
            // which decrypt rejects because the first byte does not match keyMaterialByte, so
            // loadSplash ends the app.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(resourceData);
            in.close();
        } catch (Exception e1) {}
    }

    /**
     * Sets up only the screen and menu fields; the constructor taking the MIDlet is the one that
     * decrypts the splash and shows the canvas.
     */
    GameCanvas() {
        screenState = 0;
        saveSlotIndex = 0;
        statChoice = 0;
        idleTicks = 0;
        stageRect = new int[] { 11, 173, 20, 20, 22, 22 };
        pageRect = new int[] { 11, 24, 20, 20, 22, 22 };
        saveSlotNames = new String[] { "GTSWX_JWJT0", "GTSWX_JWJT1", "GTSWX_JWJT2", "GTSWX_JWJT3", "GTSWX_JWJT4" };
    }

    /**
     * Loads everything the screens need, in dependency order: layout numbers, definition matrices,
     * text tables, images, animation actors and sprites, menu geometry, minigame objects and
     * finally the profile. It ends on screen 1, the logo sequence.
     */
    public final void loadResources() {
        uiRenderer = new UiRenderer();
        (engine = new GameEngine()).init();
        achievements = new UnlockTable();
        if (uiRenderer != null) {
            // def.pp is split on braces and fields 1 to 6 are read as screen width and height, map
            // scroll x and y and the left and right soft-key codes; field 0 is not read. A missing
            // or non-numeric field throws out of this method.
            UiRenderer.readResourceText("/sys/def.pp");
            GameData.screenWidth = Integer.valueOf((UiRenderer.textLines = UiRenderer.splitBraced(UiRenderer.loadedText))[1]);
            GameData.screenHeight = Integer.valueOf(UiRenderer.textLines[2]);
            GameData.mapScrollX = Integer.valueOf(UiRenderer.textLines[3]);
            GameData.mapScrollY = Integer.valueOf(UiRenderer.textLines[4]);
            GameData.softKeyLeft = Integer.valueOf(UiRenderer.textLines[5]);
            GameData.softKeyRight = Integer.valueOf(UiRenderer.textLines[6]);
        }
        // Each matrix is read only while still null, so a second call keeps the tables already
        // loaded, together with any changes made to them at run time, such as powerDefs column 2.
        if (GameData.npcDefs == null) {
            // npcTypeCounts gets one extra entry, so it can be indexed 1..length.
            GameData.npcTypeCounts = new int[(GameData.npcDefs = BattleField.readMatrix("/db/NpcDef.dat")).length + 1];
        }
        if (GameData.sceneDefs == null) {
            GameData.sceneDefs = BattleField.readMatrix("/db/SenceDef.dat");
        }
        if (GameData.skillDefs == null) {
            GameData.skillDefs = BattleField.readMatrix("/db/SkillDef.dat");
        }
        if (GameData.powerDefs == null) {
            GameData.powerDefs = BattleField.readMatrix("/db/PowerDef.dat");
        }
        // readResourceText both returns the text and leaves it in UiRenderer.loadedText, which the
        // following lines split into one entry per line.
        GameData.helpText = UiRenderer.readResourceText("/sys/he.pp");
        GameData.aboutText = UiRenderer.readResourceText("/sys/ab.pp");
        UiRenderer.readResourceText("/db/item");
        GameData.itemNames = UiRenderer.splitLines(UiRenderer.loadedText);
        UiRenderer.readResourceText("/db/itemnote");
        GameData.itemNotes = UiRenderer.splitLines(UiRenderer.loadedText);
        UiRenderer.readResourceText("/db/npc");
        GameData.npcNames = UiRenderer.splitLines(UiRenderer.loadedText);
        UiRenderer.readResourceText("/db/skill");
        GameData.skillNames = UiRenderer.splitLines(UiRenderer.loadedText);
        UiRenderer.readResourceText("/db/skillnote");
        GameData.skillNotes = UiRenderer.splitLines(UiRenderer.loadedText);
        UiRenderer.readResourceText("/db/sence");
        GameData.sceneNames = UiRenderer.splitLines(UiRenderer.loadedText);
        UiRenderer.readResourceText("/db/power");
        UiRenderer.splitLines(UiRenderer.loadedText);
        UiRenderer.readResourceText("/db/chat");
        GameData.chatTexts = UiRenderer.splitLines(UiRenderer.loadedText);
        UiRenderer.readResourceText("/db/tip");
        GameData.tips = UiRenderer.splitLines(UiRenderer.loadedText);
        UiRenderer.readResourceText("/missys/missname");
        GameData.missionNames = UiRenderer.splitLines(UiRenderer.loadedText);
        // Large pictures use GameData.imageExtension while the small ones name .png directly.
        GameData.imgBackground = UiRenderer.loadImage("/pic/gy" + GameData.imageExtension);
        GameData.imgTitle = UiRenderer.loadImage("/pic/gyj" + GameData.imageExtension);
        GameData.imgMenuFrame = UiRenderer.loadImage("/pic/items" + GameData.imageExtension);
        GameData.worldMapImage = UiRenderer.loadImage("/pic/map" + GameData.imageExtension);
        GameData.imgCursor = UiRenderer.loadImage("/pic/itic.png");
        GameData.numFont0 = UiRenderer.loadImage("/pic/num0.png");
        GameData.numFont1 = UiRenderer.loadImage("/pic/num1.png");
        GameData.numFont2 = UiRenderer.loadImage("/pic/num2.png");
        GameData.numFont3 = UiRenderer.loadImage("/pic/num3.png");
        GameData.numFont4 = UiRenderer.loadImage("/pic/num4.png");
        GameData.numFont5 = UiRenderer.loadImage("/pic/num5.png");
        GameData.numFont6 = UiRenderer.loadImage("/pic/num6.png");
        GameData.numFont11 = UiRenderer.loadImage("/pic/num11.png");
        GameData.numFont12 = UiRenderer.loadImage("/pic/num12.png");
        GameData.shadowImage = UiRenderer.loadImage("/pic/shadow.png");
        GameData.unitShadowImage = UiRenderer.loadImage("/pic/shadow2.png");
        UiRenderer.loadImage("/pic/lvup.png");
        GameData.winImage = UiRenderer.loadImage("/pic/fwin.png");
        GameData.loseImage = UiRenderer.loadImage("/pic/flost.png");
        GameData.starImage = UiRenderer.loadImage("/pic/fstar.png");
        GameData.lockBarImage = UiRenderer.loadImage("/pic/lockbar.png");
        GameData.lockCursorImage = UiRenderer.loadImage("/pic/lockcur.png");
        GameData.missionDoneImage = UiRenderer.loadImage("/pic/misscmp.png");
        GameData.imgLogo = UiRenderer.loadImage("/pic/padrole.png");
        GameData.imgFrame = UiRenderer.loadImage("/pic/barlf.png");
        GameData.imgDoor = UiRenderer.loadImage("/pic/barma.png");
        UiRenderer.loadImage("/pic/MissOver.png");
        UiRenderer.loadImage("/pic/MissObj.png");
        GameData.dodgeImage = UiRenderer.loadImage("/pic/shanbi.png");
        GameData.mapMarkerImage = UiRenderer.loadImage("/pic/obj.png");
        GameData.diceImage = UiRenderer.loadImage("/pic/du.png");
        (GameData.actorsA = new Actor[21])[1] = new Actor();
        GameData.actorsA[1].load("/anim/XD1.anu");
        GameData.actorsA[2] = new Actor();
        GameData.actorsA[2].load("/anim/XD2.anu");
        GameData.actorsA[3] = new Actor();
        GameData.actorsA[3].load("/anim/XD3.anu");
        GameData.actorsA[4] = new Actor();
        GameData.actorsA[4].load("/anim/XD4.anu");
        GameData.actorsA[5] = new Actor();
        GameData.actorsA[5].load("/anim/XD5.anu");
        GameData.actorsA[6] = new Actor();
        GameData.actorsA[6].load("/anim/XD6.anu");
        GameData.actorsA[7] = new Actor();
        GameData.actorsA[7].load("/anim/XD7.anu");
        GameData.actorsA[8] = new Actor();
        GameData.actorsA[8].load("/anim/XD8.anu");
        GameData.actorsA[9] = new Actor();
        GameData.actorsA[9].load("/anim/XD9.anu");
        GameData.actorsA[10] = new Actor();
        GameData.actorsA[10].load("/anim/XD10.anu");
        GameData.actorsA[11] = new Actor();
        GameData.actorsA[11].load("/anim/XD11.anu");
        GameData.actorsA[12] = new Actor();
        GameData.actorsA[12].load("/anim/XD12.anu");
        GameData.actorsA[13] = new Actor();
        GameData.actorsA[13].load("/anim/XD13.anu");
        GameData.actorsA[14] = new Actor();
        GameData.actorsA[14].load("/anim/XD14.anu");
        GameData.actorsA[15] = new Actor();
        GameData.actorsA[15].load("/anim/XD15.anu");
        GameData.actorsA[16] = new Actor();
        GameData.actorsA[16].load("/anim/XD16.anu");
        GameData.actorsA[17] = new Actor();
        GameData.actorsA[17].load("/anim/XD17.anu");
        GameData.actorsA[18] = new Actor();
        GameData.actorsA[18].load("/anim/XD18.anu");
        GameData.actorsA[19] = new Actor();
        GameData.actorsA[19].load("/anim/XD19.anu");
        GameData.actorsA[20] = new Actor();
        GameData.actorsA[20].load("/anim/XD20.anu");
        (GameData.actorsB = new Actor[10])[1] = new Actor();
        GameData.actorsB[1].load("/anim/ZD1.anu");
        GameData.actorsB[2] = new Actor();
        GameData.actorsB[2].load("/anim/ZD2.anu");
        GameData.actorsB[3] = new Actor();
        // Entry 3 is filled by copying entry 1 instead of loading a file of its own.
        GameData.actorsB[3].copyFrom(GameData.actorsB[1]);
        GameData.actorsB[4] = new Actor();
        GameData.actorsB[4].load("/anim/ZD4.anu");
        GameData.actorsB[5] = new Actor();
        GameData.actorsB[5].load("/anim/ZD5.anu");
        GameData.actorsB[6] = new Actor();
        GameData.actorsB[6].load("/anim/ZD6.anu");
        GameData.actorsB[7] = new Actor();
        GameData.actorsB[7].load("/anim/ZD7.anu");
        GameData.actorsB[8] = new Actor();
        GameData.actorsB[8].load("/anim/ZD8.anu");
        GameData.actorsB[9] = new Actor();
        GameData.actorsB[9].load("/anim/ZD9.anu");
        // Per-NPC image tables sized to the NPC definition rows, which is why npcDefs must be read
        // above; they start empty and are filled elsewhere.
        GameData.imgFramesC = new Image[GameData.npcDefs.length];
        GameData.imgFramesD = new Image[GameData.npcDefs.length];
        GameData.imgFramesA = new Image[GameData.npcDefs.length];
        GameData.imgFramesB = new Image[GameData.npcDefs.length];
        GameData.imgFramesE = new Image[GameData.npcDefs.length];
        // One effect sheet is loaded and installed as image 0 of each effect actor, so it must
        // exist before the setImage calls below.
        GameData.imgWeaponGlow = UiRenderer.loadImage("/anim/effect" + GameData.imageExtension);
        (GameData.actorsC = new Actor[6])[1] = new Actor();
        GameData.actorsC[1].load("/anim/EYZ.anu");
        GameData.actorsC[1].setImage(0, GameData.imgWeaponGlow);
        GameData.actorsC[2] = new Actor();
        GameData.actorsC[2].load("/anim/EFD.anu");
        GameData.actorsC[2].setImage(0, GameData.imgWeaponGlow);
        GameData.actorsC[3] = new Actor();
        GameData.actorsC[3].load("/anim/EBM.anu");
        GameData.actorsC[3].setImage(0, GameData.imgWeaponGlow);
        GameData.actorsC[4] = new Actor();
        GameData.actorsC[4].load("/anim/EZD.anu");
        GameData.actorsC[4].setImage(0, GameData.imgWeaponGlow);
        GameData.actorsC[5] = new Actor();
        GameData.actorsC[5].load("/anim/EBB.anu");
        GameData.actorsC[5].setImage(0, GameData.imgWeaponGlow);
        (GameData.effectSprites = new SpriteAnimator[6])[1] = new SpriteAnimator(GameData.actorsC[1]);
        GameData.effectSprites[1].setAnimation(0);
        GameData.effectSprites[2] = new SpriteAnimator(GameData.actorsC[2]);
        GameData.effectSprites[2].setAnimation(0);
        GameData.effectSprites[3] = new SpriteAnimator(GameData.actorsC[3]);
        GameData.effectSprites[3].setAnimation(0);
        GameData.effectSprites[4] = new SpriteAnimator(GameData.actorsC[4]);
        GameData.effectSprites[4].setAnimation(0);
        GameData.effectSprites[5] = new SpriteAnimator(GameData.actorsC[5]);
        GameData.effectSprites[5].setAnimation(0);
        GameData.imgSkillAnim = UiRenderer.loadImage("/anim/skillanim" + GameData.imageExtension);
        (GameData.actorsD = new Actor[4])[1] = new Actor();
        GameData.actorsD[1].load("/anim/skillZZ.anu");
        GameData.actorsD[1].setImage(0, GameData.imgSkillAnim);
        GameData.actorsD[2] = new Actor();
        GameData.actorsD[2].load("/anim/skillQH.anu");
        GameData.actorsD[2].setImage(0, GameData.imgSkillAnim);
        GameData.actorsD[3] = new Actor();
        GameData.actorsD[3].load("/anim/skillZY.anu");
        GameData.actorsD[3].setImage(0, GameData.imgSkillAnim);
        (GameData.skillSprites = new SpriteAnimator[4])[1] = new SpriteAnimator(GameData.actorsD[1]);
        GameData.skillSprites[1].setAnimation(0);
        GameData.skillSprites[2] = new SpriteAnimator(GameData.actorsD[2]);
        GameData.skillSprites[2].setAnimation(0);
        GameData.skillSprites[3] = new SpriteAnimator(GameData.actorsD[3]);
        GameData.skillSprites[3].setAnimation(0);
        // Menu closed. Row 1's count is the number of top tabs, and rows 3 and 4 get target x
        // positions 80 and 160, so the sub-list and action columns settle to the right of the
        // category column at x 0.
        shopMode = 0;
        (shopMenuState = new int[5][8])[1][1] = GameData.topMenuItems.length;
        shopMenuState[1][4] = 0;
        shopMenuState[1][5] = 0;
        shopMenuState[2][4] = 0;
        shopMenuState[2][5] = 0;
        shopMenuState[3][4] = 80;
        shopMenuState[3][5] = 0;
        shopMenuState[4][4] = 160;
        shopMenuState[4][5] = 0;
        lockPicker = new LockPicker();
        tipPanel = new TipPanel();
        yuAnimation = new YuAnimation("/anim/yu.anu", "/anim/yu" + GameData.imageExtension);
        diceGame = new DiceGame();
        weather = new ParticleEmitter("/sys/pa.png");
        // changeScreen(1) only resets screenTicks, so it does not need saveData, which is created
        // next.
        changeScreen((short) 1);
        // saveData must exist before loadAchievements copies the profile record into it.
        saveData = new SaveData();
        loadAchievements();
    }

    /**
     * Routes one key code by the current screen. Codes 2 and 14 step back in lists, 8 and 15 step
     * forward, 4 and 12 and 6 and 13 move sideways, 5 and 16 select, 17 and 19 act as the confirm
     * and back soft keys matching the buttons render draws, and 0, 1, 3, 7, 9 and 11 have
     * screen-specific uses. Every path ends the call, either by return or by the labelled break
     * out of the keys switch.
     */
    public final void onKey(int key) {
        keys: switch (key) {
            case 0:
                // On the result screen the continue key waits 90 ticks, the same point at which
                // render shows the prompt, and acts only after a win (2) or a loss (3).
                if (screenState == 14 && idleTicks >= 90 && (GameData.battleResult == 2 || GameData.battleResult == 3)) {
                    // Multiplying by 10 turns 2 into 20 and 3 into 30, so this branch cannot fire
                    // twice and later code can tell the outcome was handled.
                    GameData.battleResult *= 10;
                    player.endBattle();
                    player.refreshScene();
                    // A waiting dialog entry is answered with choice 0 before any after-battle
                    // script opens.
                    if (player.dialog.pendingCount > 0) {
                        player.dialog.select(0);
                    }
                    // The stage's after-battle script is the winner's.
                    if (GameData.battleResult == 20) {
                        player.dialog.open(player, player.dialog.findEventScript(player, GameData.enemyType));
                    }
                    return;
                }
                break;
            case 1:
                // In battle, codes 1 and 3 make the hero jump left or right by 8 and drop the held
                // fire and guard states.
                if (screenState == 19) {
                    player.battle.startJump(player.hero, -8);
                    GameData.fireHeld = 0;
                    GameData.guardHeld = 0;
                    return;
                }
                break;
            case 2:
            case 14:
                switch (screenState) {
                    case 3:
                    case 4:
                    case 7:
                        // Help and about text scroll one step back.
                        UiRenderer.scrollBy(-1);
                        break keys;
                    case 9:
                    case 11:
                        // The slot cursor stops at 0; when it is already there the inner break
                        // falls through to the return below, so the key is still consumed.
                        if (saveSlotIndex > 0) {
                            saveSlotIndex--;
                            break keys;
                        }
                        break;
                    case 15:
                        if (statChoice > 0) {
                            statChoice--;
                            break keys;
                        }
                        break;
                    case 18:
                        if (player.dialog.pendingCount > 0) {
                            player.dialog.advance(key);
                            break keys;
                        }
                        break;
                    case 21:
                        UiRenderer.handleKey(0);
                        break keys;
                    case 22:
                        moveSelection(-1);
                        break keys;
                    case 25:
                        if (GameData.tradeState == 0) {
                            // The row is clamped at 0 and the info line is refreshed for the cell
                            // under the cursor in the upper grid (bags[0]).
                            if (gridRow > 0) {
                                gridRow--;
                            }
                            MapScene.showItemInfo(player.trade.bags[0].itemIdAt(gridRow * 10 + gridColumn));
                            break keys;
                        }
                        break;
                    case 28:
                    case 29:
                    case 30:
                        // The forge cursor only moves while no confirmation is open (forgeState
                        // 0); the recipe details are refreshed either way.
                        if (GameData.forgeState == 0 && GameData.forgeIndex > 0) {
                            GameData.forgeIndex--;
                        }
                        player.refreshRecipeInfo();
                        break keys;
                    case 37:
                        // The rank cursor stops at the first entry.
                        if (GameData.rankIndex > 0) {
                            GameData.rankIndex--;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                if (screenState == 19) {
                    player.battle.startJump(player.hero, 8);
                    GameData.fireHeld = 0;
                    GameData.guardHeld = 0;
                    return;
                }
                break;
            case 4:
            case 12:
                switch (screenState) {
                    case 2:
                        // The main menu index wraps: stepping back from 0 lands on mainMenuLast.
                        if (--GameData.mainMenuIndex < 0) {
                            GameData.mainMenuIndex = GameData.mainMenuLast;
                            break keys;
                        }
                        break;
                    case 5:
                    case 6:
                        // Screens 5 and 6 both show the volume label, stepped down by one here.
                        engine.adjustVolume(-1);
                        break keys;
                    case 18:
                        break keys;
                    case 21:
                        UiRenderer.handleKey(2);
                        break keys;
                    case 22:
                        moveCategory(-1);
                        break keys;
                    case 25:
                        if (GameData.tradeState == 0) {
                            if (gridColumn > 0) {
                                gridColumn--;
                            }
                            MapScene.showItemInfo(player.trade.bags[0].itemIdAt(gridRow * 10 + gridColumn));
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
            case 16:
                // An open SMS prompt, or a finished SMS result dialog, takes the select key first:
                // closing the prompt resumes engine.lastTrack, and closing the dialog returns
                // smsState to 0 so render stops drawing it.
                if (SmsSender.promptState > 0) {
                    SmsSender.promptState = 0;
                    engine.switchTo(engine.lastTrack);
                    return;
                }
                if (GameData.smsState == 2) {
                    GameData.smsState = 0;
                    return;
                }
                select: switch (screenState) {
                    case 2:
                        // Main menu items: 0 new game, 1 load list (9), 2 an SMS prompt, 3 the
                        // network ranking, 4 volume (5), 5 help (3), 6 about (7), 7 screen 36 and
                        // 8 the quit confirmation (16).
                        switch (GameData.mainMenuIndex) {
                            case 0:
                                startGame(0);
                                break;
                            case 1:
                                changeScreen((short) 9);
                                break;
                            case 2:
                                SmsSender.sender.prompt(1, 10);
                                break;
                            case 3:
                                // The score top list comes back as rank rows: screen 38 waits for
                                // them (PlatformListener fills its list and ends the wait).
                                GameData.networkTicks = 1;
                                // Set directly, so the changeScreen entry work is skipped; update
                                // gives up on the wait after 240 ticks.
                                screenState = 38;
                                SmsSender.sender.prompt(1, 12);
                                break;
                            case 4:
                                changeScreen((short) 5);
                                break;
                            case 5:
                                changeScreen((short) 3);
                                break;
                            case 6:
                                changeScreen((short) 7);
                                break;
                            case 7:
                                changeScreen((short) 36);
                                break;
                            case 8:
                                changeScreen((short) 16);
                                break keys;
                            default:
                                break keys;
                        }
                        break;
                    case 9:
                        // A slot whose filled flag (slots[i][1]) is 0 shows the empty-slot notice
                        // on screen 10 instead of loading.
                        if (saveData.slots[saveSlotIndex][1] == 0) {
                            changeScreen((short) 10);
                            break keys;
                        }
                        startGame(1);
                        break keys;
                    case 10:
                        changeScreen((short) 9);
                        break keys;
                    case 11:
                        // Saving to an empty slot writes at once and shows the success screen 13;
                        // a filled slot asks for overwrite on screen 12, whose left soft key
                        // writes the same slot.
                        if (saveData.slots[saveSlotIndex][1] == 0) {
                            saveGame(saveSlotIndex + 1);
                            changeScreen((short) 13);
                            break keys;
                        }
                        changeScreen((short) 12);
                        break keys;
                    case 13:
                        // After a save the score upload offer (screen 40) replaces the success
                        // note.
                        screenState = 40;
                        break keys;
                    case 15:
                        // Choices 0 and 1 add 10 to attrs[3] or attrs[4] and then copy attrs[44]
                        // or attrs[45] into attrs[34] or attrs[35]; the copy comes after
                        // refreshStats, so it takes whatever value that call leaves there. Choices
                        // 2 and 3 add 2 to attrs[5] or attrs[6].
                        if (statChoice == 0) {
                            player.hero.attrs[3] += 10;
                            MapScene.refreshStats(player.hero);
                            player.hero.attrs[34] = player.hero.attrs[44];
                        } else if (statChoice == 1) {
                            player.hero.attrs[4] += 10;
                            MapScene.refreshStats(player.hero);
                            player.hero.attrs[35] = player.hero.attrs[45];
                        } else if (statChoice == 2) {
                            player.hero.attrs[5] += 2;
                            MapScene.refreshStats(player.hero);
                        } else if (statChoice == 3) {
                            player.hero.attrs[6] += 2;
                            MapScene.refreshStats(player.hero);
                        }
                        // Whatever the choice, level skills are checked and play returns to the
                        // map.
                        player.unlockLevelSkill();
                        changeScreen((short) 18);
                        break keys;
                    case 18:
                        if (player.dialog.pendingCount > 0) {
                            player.dialog.advance(key);
                            break keys;
                        }
                        // With no dialog waiting, select makes the hero interact with the scene.
                        player.interact(player.hero);
                        break keys;
                    case 19:
                        // A pending battle hint is only answered once the battle has run more than
                        // 40 frames.
                        if (player.battle.pendingHint > 0 && player.battle.frameCounter > 40) {
                            player.battle.pendingHint = 0;
                            player.battle.chooseHint();
                            break keys;
                        }
                        break;
                    case 21: {
                        int result;
                        // Name entry: handleKey(4) returns 1 when the name is accepted, which
                        // stores it as the hero's NPC name, moves to the stat roll screen 32 and
                        // releases the keyboard pages; results 2 and 3 each show a message and
                        // keep the screen.
                        if ((result = UiRenderer.handleKey(4)) == 1) {
                            GameData.npcNames[GameData.heroType] = UiRenderer.typedText;
                            changeScreen((short) 32);
                            UiRenderer.releasePages();
                            System.gc();
                            break keys;
                        }
                        if (result == 2) {
                            UiRenderer.setMessage("\u4e0d\u80fd\u8f93\u5165\u518d\u591a\u5b57\u4e86");
                            break keys;
                        }
                        if (result == 3) {
                            UiRenderer.setMessage("\u81f3\u5c11\u8981\u8f93\u5165\u4e00\u4e2a\u5b57");
                            break keys;
                        }
                        break;
                    }
                    case 22:
                        // Select in the pause menu acts on the focused column. From the category
                        // column (mode 2) it opens the sub-list (mode 3) and places that column at
                        // x 250, y 30 so animateMenu slides it in: always for tabs 2, 3 and 5, for
                        // tab 4 only with an accepted quest, and for tab 0 only in categories 2
                        // and 3.
                        if (shopMode != 0) {
                            switch (shopMode) {
                                case 2:
                                    if (shopMenuState[1][0] != 2 && shopMenuState[1][0] != 3) {
                                        if (shopMenuState[1][0] == 4) {
                                            if (MapScene.acceptedQuestCount != 0) {
                                                shopMode = 3;
                                                refreshMenu();
                                                shopMenuState[3][2] = 250;
                                                shopMenuState[3][3] = 30;
                                                break select;
                                            }
                                            break;
                                        }
                                        if (shopMenuState[1][0] == 5) {
                                            shopMode = 3;
                                            refreshMenu();
                                            shopMenuState[3][2] = 250;
                                            shopMenuState[3][3] = 30;
                                            break select;
                                        }
                                        if (shopMenuState[1][0] == 6) {
                                            // Tab 6 categories: 0 an SMS prompt, 1 the volume
                                            // screen 6, 2 the help screen 4, 3 the yes/no quit
                                            // list. Screens 4 and 6 return to the menu with the
                                            // back key.
                                            if (shopMenuState[2][0] == 0) {
                                                SmsSender.sender.prompt(1, 10);
                                            } else if (shopMenuState[2][0] == 1) {
                                                changeScreen((short) 6);
                                            } else if (shopMenuState[2][0] == 2) {
                                                changeScreen((short) 4);
                                            } else if (shopMenuState[2][0] == 3) {
                                                shopMode = 3;
                                                refreshMenu();
                                                break select;
                                            }
                                        }
                                        if (shopMenuState[1][0] == 0) {
                                            if (shopMenuState[2][0] == 2) {
                                                shopMode = 3;
                                                refreshMenu();
                                                shopMenuState[3][2] = 250;
                                                shopMenuState[3][3] = 30;
                                                break select;
                                            }
                                            if (shopMenuState[2][0] == 3) {
                                                shopMode = 3;
                                                refreshMenu();
                                                shopMenuState[3][2] = 250;
                                                shopMenuState[3][3] = 30;
                                                break select;
                                            }
                                        }
                                        break;
                                    }
                                    // Tabs 2 and 3 reach here and always open their sub-list.
                                    shopMode = 3;
                                    refreshMenu();
                                    shopMenuState[3][2] = 250;
                                    shopMenuState[3][3] = 30;
                                    break select;
                                case 3:
                                    // A skill list enters the action column only for a real skill;
                                    // the empty entry has id 0.
                                    if (shopMenuState[1][0] == 2 && GameData.listIds[shopMenuState[3][0]] > 0) {
                                        shopMode = 4;
                                        GameData.fireHeld = 0;
                                        refreshMenu();
                                        break select;
                                    }
                                    if (shopMenuState[1][0] == 3) {
                                        // An item list enters the action column for categories 0
                                        // to 2 when the entry is a real bag slot (the empty entry
                                        // is -1) whose kind in column 1 is not 46.
                                        int slot = GameData.listIds[shopMenuState[3][0]];
                                        if (shopMenuState[2][0] < 3 && slot >= 0 && player.hero.bag.slots[slot][1] != 46) {
                                            shopMode = 4;
                                            GameData.fireHeld = 0;
                                            refreshMenu();
                                            break select;
                                        }
                                    }
                                    // In the quit list entry 0 (no) returns to the category column
                                    // and entry 1 (yes) closes the menu and goes to the main menu.
                                    if (shopMenuState[1][0] == 6 && shopMenuState[2][0] == 3) {
                                        if (shopMenuState[3][0] == 0) {
                                            shopMode = 2;
                                            break select;
                                        }
                                        if (shopMenuState[3][0] == 1) {
                                            shopMode = 0;
                                            changeScreen((short) 2);
                                            break select;
                                        }
                                    }
                                    break;
                                case 4:
                                    if (shopMenuState[1][0] == 2) {
                                        int index = shopMenuState[3][0];
                                        int skillId = GameData.listIds[index];
                                        int action;
                                        // Action 0 is not an assignment: holding fire on it trains
                                        // the skill in animateMenu. Actions from 1 pick a slot, so
                                        // category 0 action 2 writes attrs[21]; categories 1, 2
                                        // and 3 write from attrs[25], attrs[27] and attrs[28], the
                                        // fields drawMenu shows in its side panels.
                                        if ((action = shopMenuState[4][0]) == 0) {
                                            break;
                                        }
                                        action--;
                                        switch (shopMenuState[2][0]) {
                                            case 0:
                                                player.hero.attrs[action + 20] = skillId;
                                                shopMode = 3;
                                                break;
                                            case 1:
                                                player.hero.attrs[action + 25] = skillId;
                                                shopMode = 3;
                                                break;
                                            case 2:
                                                player.hero.attrs[action + 27] = skillId;
                                                shopMode = 3;
                                                break;
                                            case 3:
                                                player.hero.attrs[action + 28] = skillId;
                                                shopMode = 3;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (shopMenuState[1][0] == 3) {
                                        int index = shopMenuState[3][0];
                                        int slot = GameData.listIds[index];
                                        int action = shopMenuState[4][0];
                                        switch (shopMenuState[2][0]) {
                                            case 0:
                                                if (action == 0) {
                                                    // Equipment action 0 equips by item kind 32, 34, 41
                                                    // or 35; for other kinds nothing is equipped, yet
                                                    // stats are still refreshed and the success message
                                                    // still shows.
                                                    if (player.hero.bag.slots[slot][1] == 32) {
                                                        player.equipItem(slot, 32);
                                                    } else if (player.hero.bag.slots[slot][1] == 34) {
                                                        player.equipItem(slot, 34);
                                                    } else if (player.hero.bag.slots[slot][1] == 41) {
                                                        player.equipItem(slot, 41);
                                                    } else if (player.hero.bag.slots[slot][1] == 35) {
                                                        player.equipItem(slot, 35);
                                                    }
                                                    MapScene.refreshStats(player.hero);
                                                    shopMode = 3;
                                                    UiRenderer.setMessage(GameData.equipSuccessText);
                                                }
                                                if (action == 1) {
                                                    // Dismantling yields column 11 / 4 of the item in
                                                    // column 10 and column 13 / 4 of the item in column
                                                    // 12, rounded down, so stored amounts 10 and 7 give
                                                    // 2 and 1; the text is built now and the confirm on
                                                    // screen 26 applies it.
                                                    pendingItemIndex = slot;
                                                    changeScreen((short) 26);
                                                    GameData.confirmText = "\u5206\u89e3"
                                                            + GameData.itemNames[player.hero.bag.slots[slot][0]]
                                                            + "\u5c06\u5f97\u5230"
                                                            + String.valueOf(player.hero.bag.slots[slot][11] / 4)
                                                            + "\u4e2a"
                                                            + GameData.itemNames[player.hero.bag.slots[slot][10]]
                                                            + "\u548c"
                                                            + String.valueOf(player.hero.bag.slots[slot][13] / 4)
                                                            + "\u4e2a"
                                                            + GameData.itemNames[player.hero.bag.slots[slot][12]];
                                                }
                                                if (action == 2) {
                                                    // The sale price is a quarter of getValue, rounded
                                                    // down, so 150 gives 37; the confirm on screen 27
                                                    // pays it.
                                                    pendingItemIndex = slot;
                                                    changeScreen((short) 27);
                                                    GameData.confirmText = "\u5356\u51fa"
                                                            + GameData.itemNames[player.hero.bag.slots[slot][0]]
                                                            + "\uff0c\u6536\u8d2d\u4ef7"
                                                            + String.valueOf(player.hero.bag.getValue(slot) / 4);
                                                    break select;
                                                }
                                                break;
                                            case 1:
                                                // Consumables: action 0 uses the item and rebuilds
                                                // the list, action 1 sells.
                                                if (action == 0) {
                                                    MapScene.useItem(player.hero, slot);
                                                    shopMode = 3;
                                                    refreshMenu();
                                                }
                                                if (action == 1) {
                                                    pendingItemIndex = slot;
                                                    changeScreen((short) 27);
                                                    GameData.confirmText = "\u5356\u51fa"
                                                            + GameData.itemNames[player.hero.bag.slots[slot][0]]
                                                            + "\uff0c\u6536\u8d2d\u4ef7"
                                                            + String.valueOf(player.hero.bag.getValue(slot) / 4);
                                                    break select;
                                                }
                                                break;
                                            case 2:
                                                // Category 2 offers selling only.
                                                if (action == 0) {
                                                    pendingItemIndex = slot;
                                                    changeScreen((short) 27);
                                                    GameData.confirmText = "\u5356\u51fa"
                                                            + GameData.itemNames[player.hero.bag.slots[slot][0]]
                                                            + "\uff0c\u6536\u8d2d\u4ef7"
                                                            + String.valueOf(player.hero.bag.getValue(slot) / 4);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break keys;
                    case 23: {
                        LockPicker picker;
                        // Lock picking: the first press on the current lock sets its pin to 1 and
                        // starts a 32-tick timer; a second press while it is 1 sets it to 2.
                        // LockPicker.pick turns these states into a result in update.
                        if ((picker = lockPicker).pinState[picker.lockIndex] == 0) {
                            picker.pinState[picker.lockIndex] = 1;
                            picker.timer = 32;
                            break;
                        }
                        if (picker.pinState[picker.lockIndex] == 1) {
                            picker.pinState[picker.lockIndex] = 2;
                        }
                        break keys;
                    }
                    case 24:
                        // Starts the tip panel; update finishes it once advance returns 1.
                        tipPanel.start();
                        break keys;
                    case 25:
                        // A moveItem result of 1 means the buyer's bag is full, and a message is
                        // shown.
                        if (GameData.tradeState == 0 && player.trade.moveItem(gridColumn + gridRow * 10) == 1) {
                            UiRenderer.setMessage(GameData.bagFullBuyText);
                            break keys;
                        }
                        break;
                    case 28:
                    case 29:
                    case 30:
                        // Select on a recipe opens the forge confirmation (forgeState 1); the left
                        // soft key then forges and the back key cancels.
                        if (GameData.forgeState == 0) {
                            GameData.forgeState = 1;
                            break keys;
                        }
                        break;
                    case 32:
                        // Each start stat is rolled anew between its bounds in columns 0 and 1 and
                        // stored in column 2, which render shows.
                        for (int i = 0; i < GameData.startStatRolls.length; i++) {
                            GameData.startStatRolls[i][2] = UiRenderer.randomRange(GameData.startStatRolls[i][0], GameData.startStatRolls[i][1]);
                        }
                        break;
                    case 37:
                        // Opens the detail box for the highlighted ranking entry; the left soft
                        // key then starts a challenge against it.
                        if (GameData.rankDetailOpen == 0) {
                            GameData.rankDetailOpen = 1;
                        }
                        break;
                    case 38:
                        // Once the list has come, the masters' lists (37) open on the 邪派 list,
                        // as 37's toggle sets it, with the hint shown anew.
                        if (GameData.networkTicks == 0) {
                            GameData.rankSide = 0;
                            GameData.rankCount = 10;
                            GameData.rankIndex = 0;
                            System.arraycopy(GameData.evilRanking, 0, GameData.rankEntries, 0, 10);
                            GameData.rankTicks = 0;
                            screenState = 37;
                        }
                        break;
                    case 43:
                        yuAnimation.input(5);
                        break keys;
                    default:
                        break;
                }
                return;
            case 6:
            case 13:
                switch (screenState) {
                    case 2:
                        // The main menu index wraps from mainMenuLast back to 0.
                        if (++GameData.mainMenuIndex > GameData.mainMenuLast) {
                            GameData.mainMenuIndex = 0;
                            break keys;
                        }
                        break;
                    case 5:
                    case 6:
                        engine.adjustVolume(1);
                        break keys;
                    case 18:
                        break keys;
                    case 21:
                        UiRenderer.handleKey(3);
                        break keys;
                    case 22:
                        moveCategory(1);
                        break keys;
                    case 25:
                        if (GameData.tradeState == 0) {
                            // The column is clamped at 9, the last of ten cells per row.
                            if (gridColumn < 9) {
                                gridColumn++;
                            }
                            MapScene.showItemInfo(player.trade.bags[0].itemIdAt(gridRow * 10 + gridColumn));
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                if (screenState == 19) {
                    // In battle, codes 7 and 9 cast skills 1 and 2, and code 11 throws the hidden
                    // weapon.
                    player.battle.castSkill(player.hero, 1);
                    return;
                }
                break;
            case 8:
            case 15:
                switch (screenState) {
                    case 3:
                    case 4:
                    case 7:
                        UiRenderer.scrollBy(-2);
                        break keys;
                    case 9:
                    case 11:
                        // Three slots are shown, so the cursor stops at 2.
                        if (saveSlotIndex < 2) {
                            saveSlotIndex++;
                            break keys;
                        }
                        break;
                    case 15:
                        // Four stat choices, 0 to 3.
                        if (statChoice < 3) {
                            statChoice++;
                            break keys;
                        }
                        break;
                    case 18:
                        if (player.dialog.pendingCount > 0) {
                            player.dialog.advance(key);
                            break keys;
                        }
                        break;
                    case 21:
                        UiRenderer.handleKey(1);
                        break keys;
                    case 22:
                        moveSelection(1);
                        break keys;
                    case 25:
                        if (GameData.tradeState == 0) {
                            if (gridRow < 5) {
                                gridRow++;
                            }
                            MapScene.showItemInfo(player.trade.bags[0].itemIdAt(gridRow * 10 + gridColumn));
                            break keys;
                        }
                        break;
                    case 28:
                    case 29:
                    case 30:
                        // The forge cursor is clamped to 0..recipeIds.length - 1. The forge
                        // details are refreshed even when the cursor does not move.
                        if (GameData.forgeState == 0 && GameData.forgeIndex < GameData.recipeIds.length - 1) {
                            GameData.forgeIndex++;
                        }
                        player.refreshRecipeInfo();
                        break keys;
                    case 37:
                        // The rank cursor stops at rankCount - 1.
                        if (GameData.rankIndex < GameData.rankCount - 1) {
                            GameData.rankIndex++;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                if (screenState == 19) {
                    player.battle.castSkill(player.hero, 2);
                    return;
                }
                break;
            case 10:
                // Codes 10 and 11 are consumed on the map without acting there.
                if (screenState == 18) {
                    return;
                }
                break;
            case 11:
                if (screenState == 19) {
                    player.battle.throwHiddenWeapon(player.hero);
                }
                if (screenState == 18) {
                    return;
                }
                break;
            case 17:
                // Same SMS prompt and result handling as the select key, checked before any screen
                // logic.
                if (SmsSender.promptState > 0) {
                    SmsSender.promptState = 0;
                    engine.switchTo(engine.lastTrack);
                    return;
                }
                if (GameData.smsState == 2) {
                    GameData.smsState = 0;
                    return;
                }
                switch (screenState) {
                    case 0:
                        // Screen 0 is the sound question: the left soft key raises volume by 5 and
                        // the back key (19) lowers it by 5, and both go on to the main menu.
                        engine.adjustVolume(5);
                        changeScreen((short) 2);
                        break keys;
                    case 12:
                        saveGame(saveSlotIndex + 1);
                        changeScreen((short) 13);
                        break keys;
                    case 16:
                        // Quit confirmed: pendingAppAction is left set for other code to act on.
                        GameData.pendingAppAction = 1;
                        break keys;
                    case 18:
                        // Opening the pause menu from the map: each column is placed off its
                        // target (tabs at y -40, categories at x -100, sub-list at x 250) so
                        // animateMenu slides them in. refreshMenu runs while shopMode still holds
                        // its old value, which after closing the menu is 0, so it rebuilds party
                        // names and the mission list before the category column gets focus.
                        if (player.dialog.pendingCount == 0) {
                            shopMenuState[1][2] = 0;
                            shopMenuState[1][3] = -40;
                            shopMenuState[2][2] = -100;
                            shopMenuState[2][3] = 30;
                            shopMenuState[3][2] = 250;
                            shopMenuState[3][3] = 30;
                            shopMenuState[1][0] = 0;
                            shopMenuState[2][0] = 0;
                            refreshMenu();
                            shopMode = 2;
                            changeScreen((short) 22);
                            break keys;
                        }
                        break;
                    case 22:
                        if (GameData.smsState == 0) {
                            // Purchase tab categories 0 and 1 queue SMS products 2 and 3; update
                            // calls processSms while smsState is 1.
                            if (shopMenuState[1][0] == 0 && shopMode == 2) {
                                switch (shopMenuState[2][0]) {
                                    case 0:
                                        GameData.smsState = 1;
                                        GameData.smsProduct = 2;
                                        break;
                                    case 1:
                                        GameData.smsState = 1;
                                        GameData.smsProduct = 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Coin shop (category 2): each entry checks values[9] first and, where
                            // it gives items, checks that the bag took them before taking coins,
                            // so a full bag costs nothing. Prices by entry are 1000, 1000, 1200,
                            // 1500, 500, 1700, 2200, 1500 and 1300.
                            if (shopMenuState[1][0] == 0 && shopMode == 3) {
                                if (shopMenuState[2][0] == 2) {
                                    switch (shopMenuState[3][0]) {
                                        case 0:
                                            if (saveData.values[9] < 1000) {
                                                UiRenderer.setMessage(GameData.notEnoughCoinsText);
                                                break;
                                            }
                                            saveData.values[9] -= 1000;
                                            // Entry 0 turns 1000 coins into 2000 money, with no
                                            // bag check needed.
                                            MapScene.addMoney(player.hero, 2000);
                                            UiRenderer.setBanner(GameData.purchaseDoneText);
                                            break;
                                        case 1:
                                            if (saveData.values[9] < 1000) {
                                                UiRenderer.setMessage(GameData.notEnoughCoinsText);
                                                break;
                                            }
                                            // addItem returning -1 means the items did not fit,
                                            // and no coins are taken.
                                            if (player.hero.bag.addItem(59, 2) == -1) {
                                                UiRenderer.setMessage(GameData.bagFullText);
                                                break;
                                            }
                                            saveData.values[9] -= 1000;
                                            UiRenderer.setBanner(GameData.purchaseDoneText);
                                            break;
                                        case 2:
                                            if (saveData.values[9] < 1200) {
                                                UiRenderer.setMessage(GameData.notEnoughCoinsText);
                                                break;
                                            }
                                            saveData.values[9] -= 1200;
                                            UiRenderer.setBanner(GameData.purchaseDoneText);
                                            // Entry 2 levels the hero up and closes the menu to
                                            // the map.
                                            MapScene.levelUp(player.hero);
                                            shopMode = 0;
                                            changeScreen((short) 18);
                                            break;
                                        case 3:
                                            if (saveData.values[9] < 1500) {
                                                UiRenderer.setMessage(GameData.notEnoughCoinsText);
                                                break;
                                            }
                                            saveData.values[9] -= 1500;
                                            // Entry 3 clears column 2 of every power row, then
                                            // sets rows 1, 6, 8, 11, 12 and 13 to 2.
                                            for (int i = 0; i < GameData.powerDefs.length; i++) {
                                                GameData.powerDefs[i][2] = 0;
                                            }
                                            GameData.powerDefs[1][2] = 2;
                                            GameData.powerDefs[6][2] = 2;
                                            GameData.powerDefs[8][2] = 2;
                                            GameData.powerDefs[11][2] = 2;
                                            GameData.powerDefs[12][2] = 2;
                                            GameData.powerDefs[13][2] = 2;
                                            UiRenderer.setBanner(GameData.purchaseDoneText);
                                            break;
                                        case 4:
                                            if (saveData.values[9] < 500) {
                                                UiRenderer.setMessage(GameData.notEnoughCoinsText);
                                                break;
                                            }
                                            if (player.hero.bag.addItem(26, 8) == -1) {
                                                UiRenderer.setMessage(GameData.bagFullText);
                                                break;
                                            }
                                            saveData.values[9] -= 500;
                                            UiRenderer.setBanner(GameData.purchaseDoneText);
                                            break;
                                        case 5:
                                            if (saveData.values[9] < 1700) {
                                                UiRenderer.setMessage(GameData.notEnoughCoinsText);
                                                break;
                                            }
                                            // Single items use addSingle, with the same -1 failure
                                            // result.
                                            if (player.hero.bag.addSingle(39) == -1) {
                                                UiRenderer.setMessage(GameData.bagFullText);
                                                break;
                                            }
                                            saveData.values[9] -= 1700;
                                            UiRenderer.setBanner(GameData.purchaseDoneText);
                                            break;
                                        case 6:
                                            if (saveData.values[9] < 2200) {
                                                UiRenderer.setMessage(GameData.notEnoughCoinsText);
                                                break;
                                            }
                                            if (player.hero.bag.addSingle(86) == -1) {
                                                UiRenderer.setMessage(GameData.bagFullText);
                                                break;
                                            }
                                            saveData.values[9] -= 2200;
                                            UiRenderer.setBanner(GameData.purchaseDoneText);
                                            break;
                                        case 7:
                                            if (saveData.values[9] < 1500) {
                                                UiRenderer.setMessage(GameData.notEnoughCoinsText);
                                                break;
                                            }
                                            if (player.hero.bag.addSingle(44) == -1) {
                                                UiRenderer.setMessage(GameData.bagFullText);
                                                break;
                                            }
                                            saveData.values[9] -= 1500;
                                            UiRenderer.setBanner(GameData.purchaseDoneText);
                                            break;
                                        case 8:
                                            if (saveData.values[9] < 1300) {
                                                UiRenderer.setMessage(GameData.notEnoughCoinsText);
                                                break;
                                            }
                                            if (player.hero.bag.addSingle(47) == -1) {
                                                UiRenderer.setMessage(GameData.bagFullText);
                                                break;
                                            }
                                            saveData.values[9] -= 1300;
                                            UiRenderer.setBanner(GameData.purchaseDoneText);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (shopMenuState[2][0] == 3) {
                                    // spending rebates: one claim per tier once enough has been spent
                                    switch (shopMenuState[3][0]) {
                                        case 0:
                                            // Tiers need spending totals of 10, 20, 30 and 40 and
                                            // pay 1000, 2500, 4000 and 6000 coins; values[3] to
                                            // values[6] record each claim, so a second try shows
                                            // the already-claimed message.
                                            if (saveData.values[1] >= 10) {
                                                if (saveData.values[3] > 0) {
                                                    UiRenderer.setMessage(GameData.alreadyClaimedText);
                                                    break;
                                                }
                                                saveData.values[9] += 1000;
                                                saveData.values[3] = 1;
                                                UiRenderer.setBanner(GameData.claimedText);
                                                break;
                                            }
                                            UiRenderer.setMessage(GameData.notEnoughSpentText);
                                            break;
                                        case 1:
                                            if (saveData.values[1] >= 20) {
                                                if (saveData.values[4] > 0) {
                                                    UiRenderer.setMessage(GameData.alreadyClaimedText);
                                                    break;
                                                }
                                                saveData.values[9] += 2500;
                                                saveData.values[4] = 1;
                                                UiRenderer.setBanner(GameData.claimedText);
                                                break;
                                            }
                                            UiRenderer.setMessage(GameData.notEnoughSpentText);
                                            break;
                                        case 2:
                                            if (saveData.values[1] >= 30) {
                                                if (saveData.values[5] > 0) {
                                                    UiRenderer.setMessage(GameData.alreadyClaimedText);
                                                    break;
                                                }
                                                saveData.values[9] += 4000;
                                                saveData.values[5] = 1;
                                                UiRenderer.setBanner(GameData.claimedText);
                                                break;
                                            }
                                            UiRenderer.setMessage(GameData.notEnoughSpentText);
                                            break;
                                        case 3:
                                            if (saveData.values[1] >= 40) {
                                                if (saveData.values[6] > 0) {
                                                    UiRenderer.setMessage(GameData.alreadyClaimedText);
                                                    break;
                                                }
                                                saveData.values[9] += 6000;
                                                saveData.values[6] = 1;
                                                UiRenderer.setBanner(GameData.claimedText);
                                                break;
                                            }
                                            UiRenderer.setMessage(GameData.notEnoughSpentText);
                                            break keys;
                                        default:
                                            break keys;
                                    }
                                }
                            }
                        }
                        break;
                    case 25:
                        // Trade states: 0 browsing, 1 confirming the trade, 2 confirming cancel.
                        // The left soft key moves 0 to 1, closes the trade from 2 and settles from
                        // 1.
                        if (GameData.tradeState == 0) {
                            GameData.tradeState = 1;
                            break keys;
                        }
                        if (GameData.tradeState == 2) {
                            GameData.tradeState = 0;
                            changeScreen((short) 18);
                            break keys;
                        }
                        if (GameData.tradeState == 1) {
                            ItemBag shop = null;
                            // tradeShopIndex picks the stock bag that takes part in settle; other
                            // values pass null.
                            switch (GameData.tradeShopIndex) {
                                case 1:
                                    shop = player.shopStockOne;
                                    break;
                                case 2:
                                    shop = player.shopStockTwo;
                                    break;
                                case 3:
                                    shop = player.craftStock;
                                    break;
                                default:
                                    break;
                            }
                            // A settle result of 2 is a failure and returns to browsing. Otherwise
                            // the money left (limit) is stored in hero stat 39.
                            if (player.trade.settle(shop, player.hero.bag) == 2) {
                                UiRenderer.setMessage(GameData.notEnoughMoneyText);
                                // A failed settle shows a message and returns to browsing.
                                GameData.tradeState = 0;
                                break;
                            }
                            // The banner appears only when the hero's money actually changed.
                            if (player.trade.limit != player.hero.attrs[39]) {
                                UiRenderer.setBanner(GameData.tradeDoneText);
                            }
                            player.hero.attrs[39] = player.trade.limit;
                            changeScreen((short) 18);
                            break keys;
                        }
                        break;
                    case 26:
                        // Both material amounts are read from the slot before removeOne, so the
                        // grant must come first; each is a quarter of the stored amount, rounded
                        // down.
                        player.hero.bag.addItem(player.hero.bag.slots[pendingItemIndex][10], player.hero.bag.slots[pendingItemIndex][11] / 4);
                        player.hero.bag.addItem(player.hero.bag.slots[pendingItemIndex][12], player.hero.bag.slots[pendingItemIndex][13] / 4);
                        // removeOne then takes one item from that slot, and the sub-list is
                        // rebuilt so it matches the bag.
                        player.hero.bag.removeOne(pendingItemIndex, 1);
                        changeScreen((short) 22);
                        shopMode = 3;
                        refreshMenu();
                        break keys;
                    case 27:
                        // The money is computed from the slot before it is removed; the sub-list
                        // is then rebuilt so the sold item leaves it.
                        MapScene.addMoney(player.hero, player.hero.bag.getValue(pendingItemIndex) / 4);
                        player.hero.bag.removeOne(pendingItemIndex, 1);
                        changeScreen((short) 22);
                        shopMode = 3;
                        refreshMenu();
                        break keys;
                    case 28:
                    case 29:
                    case 30:
                        if (GameData.forgeState == 1) {
                            player.forge();
                            break keys;
                        }
                        break;
                    case 31:
                        // Game over: a revive stone (item 59) is spent to refill HP and MP to
                        // their maximums and resume on the map. Without one, values[2] below 2
                        // only shows a message, otherwise screen 33 asks whether to go to the
                        // shop.
                        if (player.hero.bag.countItem(59) > 0) {
                            player.hero.bag.removeItem(59, 1);
                            player.hero.attrs[34] = player.hero.attrs[44];
                            player.hero.attrs[35] = player.hero.attrs[45];
                            changeScreen((short) 18);
                            break keys;
                        }
                        if (saveData.values[2] < 2) {
                            UiRenderer.setMessage("\u4f60\u5df2\u7ecf\u6ca1\u6709\u590d\u6d3b\u77f3\u4e86\uff01");
                            break keys;
                        }
                        changeScreen((short) 33);
                        break keys;
                    case 33:
                        changeScreen((short) 34);
                        break keys;
                    case 34:
                        // Screens 34 and 35 queue SMS products 4 and 1.
                        GameData.smsState = 1;
                        GameData.smsProduct = 4;
                        break keys;
                    case 35:
                        GameData.smsState = 1;
                        GameData.smsProduct = 1;
                        break keys;
                    case 36:
                        // The left soft key on screen 36 sets pendingAppAction 2 for other code
                        // and returns to the main menu.
                        GameData.pendingAppAction = 2;
                        screenState = 2;
                        break keys;
                    case 37:
                        if (GameData.rankDetailOpen == 1) {
                            // values[7] is the count of challenge books, and one is spent
                            // before the battle starts.
                            if (saveData.values[7] <= 0) {
                                UiRenderer.setBanner("\u6ca1\u6709\u6311\u6218\u4e66\uff0c\u8bf7\u7b49\u660e\u5929\u518d\u6765\uff01");
                                break keys;
                            }
                            // The profile is written right away, so the spent book stays spent
                            // even if the battle never finishes.
                            saveData.values[7]--;
                            saveAchievements();
                            Combatant[] heroes = new Combatant[1];
                            Combatant[] opponents = new Combatant[1];
                            // The challenger is the map actor of type 3, whose stats are
                            // overwritten from the '|'-separated entry: parts[1] is the level,
                            // parts[4] and parts[5] set both current and maximum HP and MP, and
                            // parts[6] to parts[25] fill the other stats. A short or non-numeric
                            // entry throws out of onKey.
                            Combatant opponent = player.findActorByType(3);
                            String[] parts = UiRenderer.splitByChar(GameData.rankEntries[GameData.rankIndex].statData, '|');
                            opponent.attrs[34] = opponent.attrs[44] = Integer.parseInt(parts[4]);
                            opponent.attrs[35] = opponent.attrs[45] = Integer.parseInt(parts[5]);
                            opponent.attrs[46] = Integer.parseInt(parts[6]);
                            opponent.attrs[47] = Integer.parseInt(parts[7]);
                            opponent.attrs[48] = Integer.parseInt(parts[8]);
                            opponent.attrs[10] = Integer.parseInt(parts[9]);
                            opponent.attrs[11] = Integer.parseInt(parts[10]);
                            opponent.attrs[14] = Integer.parseInt(parts[11]);
                            opponent.attrs[15] = Integer.parseInt(parts[12]);
                            opponent.attrs[16] = Integer.parseInt(parts[13]);
                            opponent.attrs[18] = Integer.parseInt(parts[14]);
                            opponent.attrs[19] = Integer.parseInt(parts[15]);
                            opponent.attrs[20] = Integer.parseInt(parts[16]);
                            opponent.attrs[21] = Integer.parseInt(parts[17]);
                            opponent.attrs[22] = Integer.parseInt(parts[18]);
                            opponent.attrs[23] = Integer.parseInt(parts[19]);
                            opponent.attrs[24] = Integer.parseInt(parts[20]);
                            opponent.attrs[25] = Integer.parseInt(parts[21]);
                            opponent.attrs[26] = Integer.parseInt(parts[22]);
                            opponent.attrs[27] = Integer.parseInt(parts[23]);
                            opponent.attrs[28] = Integer.parseInt(parts[24]);
                            opponent.attrs[29] = Integer.parseInt(parts[25]);
                            // The hero starts the challenge at full HP and MP.
                            player.hero.attrs[34] = player.hero.attrs[44];
                            player.hero.attrs[35] = player.hero.attrs[45];
                            heroes[0] = player.hero;
                            opponents[0] = opponent;
                            GameData.playerLevel = player.hero.attrs[36];
                            GameData.opponentLevel = Integer.parseInt(parts[1]);
                            GameData.opponentName = GameData.rankEntries[GameData.rankIndex].name;
                            GameData.opponentId = GameData.rankEntries[GameData.rankIndex].id;
                            // Reward multiplier by level: 1 when the hero is higher, 2 when equal
                            // and 4 when the opponent is higher, so hero level 10 against 12 gives
                            // 4.
                            int multiplier = 1;
                            if (GameData.playerLevel == GameData.opponentLevel) {
                                multiplier = 2;
                            }
                            if (GameData.playerLevel < GameData.opponentLevel) {
                                multiplier = 4;
                            }
                            GameData.rewardMultiplier = multiplier;
                            // Battle field 78 is built, filled with the two one-member sides and
                            // loaded before switching to battle mode 3 on screen 19.
                            player.battle = new BattleField(78);
                            player.battle.spawnUnits(heroes, opponents);
                            player.battle.loadLevel();
                            GameData.battleMode = 3;
                            changeScreen((short) 19);
                            // The detail box is closed before the battle screen shows.
                            GameData.rankDetailOpen = 0;
                            break keys;
                        }
                        // Without the detail box, the left soft key toggles between the two
                        // ten-entry lists and puts the cursor back at the top.
                        if (GameData.rankSide == 0) {
                            GameData.rankSide = 1;
                            GameData.rankCount = 10;
                            GameData.rankIndex = 0;
                            for (int i = 0; i < 10; i++) {
                                GameData.rankEntries[i] = GameData.righteousRanking[i];
                            }
                            break;
                        }
                        GameData.rankSide = 0;
                        GameData.rankCount = 10;
                        GameData.rankIndex = 0;
                        for (int i = 0; i < 10; i++) {
                            GameData.rankEntries[i] = GameData.evilRanking[i];
                        }
                        break;
                    case 38:
                        // Once the list is in, the left soft key opens an SMS prompt and returns
                        // to the main menu; while waiting it does nothing.
                        if (GameData.networkTicks == 0) {
                            SmsSender.sender.prompt(1, 10);
                            screenState = 2;
                            break keys;
                        }
                        break;
                    case 39: {
                        String empty = "";
                        // The achievement name is prefixed with 1: and sent with the profile score
                        // values[8]; screen 41 then shows the send status.
                        String message = "1:" + GameData.achievementNames[achievements.activeIndex];
                        // The prompt is answered, so the next achievement may unlock.
                        achievements.activeIndex = 0;
                        SmsSender.sender.upload(saveData.values[8], "", 0, 0, empty, empty, message);
                        GameData.networkStatusText = "\u6570\u636e\u53d1\u9001\u4e2d...";
                        screenState = 41;
                        break keys;
                    }
                    case 40: {
                        String empty = "";
                        // Score upload with an empty message.
                        SmsSender.sender.upload(saveData.values[8], "", 0, 0, empty, empty, "");
                        GameData.networkStatusText = "\u6570\u636e\u53d1\u9001\u4e2d...";
                        screenState = 41;
                        break keys;
                    }
                    case 41:
                        // Leaving the status screen opens an SMS prompt and returns to the map.
                        SmsSender.sender.prompt(1, 10);
                        screenState = 18;
                        break keys;
                    case 42: {
                        String empty = "";
                        // A challenge win is sent with the 255: prefix and the beaten opponent's
                        // name, then the ranking screen comes back.
                        String message = "255:\u6253\u8d25" + GameData.opponentName + "\u6210\u5c31";
                        SmsSender.sender.upload(saveData.values[8], "", 0, 0, empty, empty, message);
                        GameData.networkStatusText = "\u6570\u636e\u53d1\u9001\u4e2d...";
                        screenState = 37;
                        break keys;
                    }
                    case 44:
                        diceGame.input(1);
                        break;
                    default:
                        break;
                }
                return;
            case 19:
                // Back key per screen.
                switch (screenState) {
                    case 0:
                        engine.adjustVolume(-5);
                        changeScreen((short) 2);
                        return;
                    case 3:
                    // Title-side screens return to the main menu, while the in-game help and
                    // volume screens (4 and 6) return to the pause menu.
                    case 5:
                    case 7:
                    case 9:
                        changeScreen((short) 2);
                        return;
                    case 4:
                    case 6:
                        changeScreen((short) 22);
                        return;
                    case 11:
                    case 12:
                        changeScreen((short) 18);
                        return;
                    case 16:
                        // Back on the quit confirmation returns to the main menu without
                        // changeScreen, so the menu index is kept.
                        screenState = 2;
                        return;
                    case 18:
                        // With no dialog waiting, back opens the world map (20); back there
                        // returns to the map.
                        if (player.dialog.pendingCount == 0) {
                            screenState = 20;
                            return;
                        }
                        break;
                    case 20:
                        screenState = 18;
                        return;
                    case 22:
                        // Back steps out one column: 4 to 3, 3 to 2, and 2 closes the menu to the
                        // map. No list is rebuilt, so the previous column shows what it showed
                        // before.
                        if (shopMode > 2) {
                            shopMode--;
                            break;
                        }
                        if (shopMode == 2) {
                            shopMode = 0;
                            changeScreen((short) 18);
                        }
                        return;
                    case 25:
                        // Back from browsing asks to cancel (2); from either confirmation it
                        // returns to browsing.
                        if (GameData.tradeState == 0) {
                            GameData.tradeState = 2;
                            return;
                        }
                        if (GameData.tradeState == 1) {
                            GameData.tradeState = 0;
                            return;
                        }
                        if (GameData.tradeState == 2) {
                            GameData.tradeState = 0;
                            return;
                        }
                        break;
                    case 26:
                    // Back from the dismantle or sell confirmation returns to the sub-list without
                    // changing the bag.
                    case 27:
                        changeScreen((short) 22);
                        shopMode = 3;
                        return;
                    case 28:
                    case 29:
                    case 30:
                        if (GameData.forgeState == 0) {
                            changeScreen((short) 18);
                            return;
                        }
                        if (GameData.forgeState == 1) {
                            GameData.forgeState = 0;
                            return;
                        }
                        break;
                    case 31:
                        changeScreen((short) 2);
                        return;
                    case 32:
                        // Confirming the rolled stats loads scene 75 behind the loading screen;
                        // raising loadTarget from 20 to 50 around the work lets the bar finish and
                        // move on to the map (18).
                        loadScreen((short) 18);
                        GameData.loadTarget = 20;
                        player.loadScene(75);
                        player.setupNewHero();
                        GameData.loadTarget = 50;
                        return;
                    case 33:
                        changeScreen((short) 31);
                        return;
                    case 34:
                        changeScreen((short) 31);
                        return;
                    case 35:
                        screenState = 18;
                        return;
                    case 36:
                        screenState = 2;
                        return;
                    case 37:
                        // Back closes the rank detail box first, then leaves to the main menu.
                        if (GameData.rankDetailOpen == 1) {
                            GameData.rankDetailOpen = 0;
                            return;
                        }
                        screenState = 2;
                        return;
                    case 38:
                        if (GameData.networkTicks == 0) {
                            screenState = 2;
                            return;
                        }
                        break;
                    case 39:
                        // Dismissing the achievement offer clears activeIndex, as uploading does.
                        achievements.activeIndex = 0;
                        screenState = 18;
                        return;
                    case 40:
                        screenState = 18;
                        return;
                    case 41:
                        screenState = 18;
                        return;
                    case 42:
                        screenState = 37;
                        return;
                    case 44:
                        diceGame.input(2);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Carries out the queued SMS product. Each product first needs queryStatus to return 3, then
     * sends a code to smsConfig[1] (built from the product number when Billing.mode() is 0,
     * smsConfig[0] otherwise) and treats a send result of 3 as success. Success grants the
     * product, raises the spending total values[1] and saves the profile. Every path for products
     * 1 to 4 leaves smsState at 2, so render shows the result dialog.
     */
    private void processSms(int product) {
        switch (product) {
            case 1:
                changeScreen((short) 18);
                if (Billing.mode() == 0) {
                    if (3 == SmsSender.queryStatus(1)) {
                        SmsSender.codeValue = SmsSender.buildCode("01");
                        // Product 1 in mode 0 needs two successful sends: the loop starts from the
                        // count already in values[2], so with 1 stored only one more send is made.
                        // Each success is saved at once, so a partial purchase survives a restart.
                        for (int i = saveData.values[2]; i < 2; i++) {
                            if ((GameData.smsResult = SmsSender.sendSms(GameData.smsConfig[1], SmsSender.codeValue)) == 3) {
                                saveData.values[2]++;
                                saveAchievements();
                            }
                        }
                        // With both sends done it grants 2000 money and 4 spending units;
                        // otherwise the result shows as failed.
                        if (saveData.values[2] >= 2) {
                            GameData.smsState = 2;
                            MapScene.addMoney(player.hero, 2000);
                            saveData.values[1] += 4;
                            saveAchievements();
                            return;
                        }
                        GameData.smsState = 2;
                        GameData.smsResult = 2;
                        return;
                    }
                    GameData.smsState = 2;
                    GameData.smsResult = 2;
                    return;
                }
                if (3 == SmsSender.queryStatus(1)) {
                    GameData.smsResult = SmsSender.sendSms(GameData.smsConfig[1], GameData.smsConfig[0]);
                    GameData.smsState = 2;
                    if (GameData.smsResult == 3) {
                        // In the other mode one send counts for both, setting values[2] straight
                        // to 2.
                        saveData.values[2] = 2;
                        MapScene.addMoney(player.hero, 2000);
                        saveData.values[1] += 4;
                        saveAchievements();
                        return;
                    }
                    break;
                }
                GameData.smsState = 2;
                GameData.smsResult = 2;
                return;
            case 2:
                if (3 == SmsSender.queryStatus(2)) {
                    if (Billing.mode() == 0) {
                        SmsSender.codeValue = SmsSender.buildCode("02");
                        GameData.smsResult = SmsSender.sendSms(GameData.smsConfig[1], SmsSender.codeValue);
                    } else {
                        GameData.smsResult = SmsSender.sendSms(GameData.smsConfig[1], GameData.smsConfig[0]);
                    }
                    GameData.smsState = 2;
                    if (GameData.smsResult == 3) {
                        // Product 2 grants 2000 coins.
                        saveData.values[9] += 2000;
                        saveData.values[1] += 2;
                        saveAchievements();
                        return;
                    }
                    break;
                }
                GameData.smsState = 2;
                GameData.smsResult = 2;
                return;
            case 3:
                if (3 == SmsSender.queryStatus(3)) {
                    if (Billing.mode() == 0) {
                        SmsSender.codeValue = SmsSender.buildCode("03");
                        GameData.smsResult = SmsSender.sendSms(GameData.smsConfig[1], SmsSender.codeValue);
                    } else {
                        GameData.smsResult = SmsSender.sendSms(GameData.smsConfig[1], GameData.smsConfig[0]);
                    }
                    GameData.smsState = 2;
                    if (GameData.smsResult == 3) {
                        // Product 3 grants 200 points into attrs[43], the pool that skill training
                        // in animateMenu spends.
                        player.hero.attrs[43] += 200;
                        saveData.values[1] += 2;
                        saveAchievements();
                        return;
                    }
                    break;
                }
                GameData.smsState = 2;
                GameData.smsResult = 2;
                return;
            case 4:
                // Product 4 returns to the game-over screen 31 first and grants 4 revive stones
                // (item 59) on success.
                changeScreen((short) 31);
                if (3 == SmsSender.queryStatus(4)) {
                    if (Billing.mode() == 0) {
                        SmsSender.codeValue = SmsSender.buildCode("04");
                        GameData.smsResult = SmsSender.sendSms(GameData.smsConfig[1], SmsSender.codeValue);
                    } else {
                        GameData.smsResult = SmsSender.sendSms(GameData.smsConfig[1], GameData.smsConfig[0]);
                    }
                    GameData.smsState = 2;
                    if (GameData.smsResult == 3) {
                        player.hero.bag.addItem(59, 4);
                        saveData.values[1] += 2;
                        saveAchievements();
                        return;
                    }
                    break;
                }
                GameData.smsState = 2;
                GameData.smsResult = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Counts a defeated combatant into one of two groups by attrs[2]: kinds 1, 4, 7, 8 and 11, or
     * kinds 2, 3, 5, 6 and 9; other kinds count in neither. update tests the totals against
     * achievements 2 and 14.
     */
    public static void recordDefeat(Combatant combatant) {
        int kind;
        if ((kind = combatant.attrs[2]) == 1 || kind == 4 || kind == 8 || kind == 11 || kind == 7) {
            GameData.groupOneKills++;
        }
        if (kind == 2 || kind == 5 || kind == 6 || kind == 9 || kind == 3) {
            GameData.groupTwoKills++;
        }
    }

    /**
     * Stops music and clears each held-key flag, so no direction, fire or guard input stays set
     * after the app resumes.
     */
    public static void pause() {
        engine.stopMusic();
        GameData.guardHeld = 0;
        GameData.rightHeld = 0;
        GameData.leftHeld = 0;
        GameData.downHeld = 0;
        GameData.upHeld = 0;
        GameData.fireHeld = 0;
    }

    /**
     * Starts a new game (mode 0) or loads the slot under the cursor (mode 1), in both cases behind
     * the loading screen.
     */
    private void startGame(int mode) {
        // Both modes reset text scroll and SMS state.
        UiRenderer.resetScroll();
        SmsSender.reset();
        // New game: hero type 4, keyboard data prepared, then the name entry screen 21 once
        // loading ends.
        if (mode == 0) {
            GameData.screenTicks = 0;
            GameData.heroType = 4;
            UiRenderer.startShake();
            UiRenderer.startFlash();
            UiRenderer.initWordData();
            UiRenderer.loadWordPages();
            loadScreen((short) 21);
            // The old scene reference is dropped before the new one is built, so the two are not
            // held at the same time.
            player = null;
            // The loadTarget steps (20 before, 50 after) drive the loading bar in update; reaching
            // 50 lets it switch to the next screen.
            GameData.loadTarget = 20;
            player = new MapScene(this, uiRenderer, 1);
            GameData.loadTarget = 50;
        }
        if (mode == 1) {
            GameData.screenTicks = 0;
            loadScreen((short) 18);
            player = null;
            GameData.loadTarget = 10;
            player = new MapScene(this, uiRenderer, 0);
            GameData.loadTarget = 20;
            // slot is the record store index, one above the cursor.
            int slot = saveSlotIndex + 1;
            if (slot > 0) {
                byte[] actorBytes = new byte[7];
                try {
                    RecordStore store;
                    // The record is read in the order saveGame writes it. Any read failure is
                    // swallowed, leaving whatever was read so far, and the scene below is still
                    // loaded.
                    if ((store = RecordStore.openRecordStore(saveSlotNames[slot], true)).getNumRecords() > 0) {
                        byte[] record = store.getRecord(1);
                        ByteArrayInputStream stream = new ByteArrayInputStream(record);
                        DataInputStream in = new DataInputStream(stream);
                        player.sceneId = in.readShort();
                        player.actorCount = in.readShort();
                        GameData.heroType = in.readShort();
                        // Actor 0 is not stored. Each stored actor is 7 info bytes, a kind byte,
                        // stats[9] and stats[18].
                        for (int i = 1; i < player.actorCount; i++) {
                            for (int j = 0; j < 7; j++) {
                                actorBytes[j] = in.readByte();
                            }
                            byte kind = in.readByte();
                            player.actors[i] = player.createActor(kind, i, actorBytes);
                            player.actors[i].stats[9] = in.readByte();
                            player.actors[i].stats[18] = in.readShort();
                        }
                        GameData.npcNames[GameData.heroType] = in.readUTF();
                        // The hero is found by type only after the actors are rebuilt, so the hero
                        // type read above must match a rebuilt actor.
                        player.hero = player.findActorByType(GameData.heroType);
                        for (int i = 0; i < player.hero.attrs.length; i++) {
                            player.hero.attrs[i] = in.readInt();
                        }
                        for (int i = 0; i < player.hero.equipSlots.length; i++) {
                            player.hero.equipSlots[i] = in.readShort();
                        }
                        for (int i = 0; i < player.hero.skillPower.length; i++) {
                            player.hero.skillPower[i] = in.readShort();
                        }
                        for (int i = 0; i < player.hero.skillExp.length; i++) {
                            player.hero.skillExp[i] = in.readShort();
                        }
                        for (int i = 0; i < player.hero.extra.length; i++) {
                            player.hero.extra[i] = in.readByte();
                        }
                        // Each party member: type, then level, experience, attrs[3] to attrs[6],
                        // maximum HP and MP, attack and defence, as saveGame writes them.
                        player.partySize = in.readShort();
                        for (int i = 0; i < player.partySize; i++) {
                            player.party[i] = player.findActorByType(in.readShort());
                            player.party[i].attrs[36] = in.readShort();
                            player.party[i].attrs[37] = in.readShort();
                            player.party[i].attrs[3] = in.readShort();
                            player.party[i].attrs[4] = in.readShort();
                            player.party[i].attrs[5] = in.readShort();
                            player.party[i].attrs[6] = in.readShort();
                            player.party[i].attrs[44] = in.readShort();
                            player.party[i].attrs[45] = in.readShort();
                            player.party[i].attrs[46] = in.readShort();
                            player.party[i].attrs[47] = in.readShort();
                        }
                        // Bag rows are read at the full width of slots[0] each.
                        player.hero.bag.rowCount = in.readShort();
                        for (int i = 0; i < player.hero.bag.rowCount; i++) {
                            for (int j = 0; j < player.hero.bag.slots[0].length; j++) {
                                player.hero.bag.slots[i][j] = in.readShort();
                            }
                        }
                        for (int i = 0; i < MapScene.acceptedQuests.length; i++) {
                            MapScene.acceptedQuests[i] = in.readByte();
                        }
                        MapScene.acceptedQuestCount = in.readByte();
                        MapScene.questDoneTimer = in.readByte();
                        for (int i = 0; i < player.questLog.questCount; i++) {
                            player.questLog.data[i][3] = in.readByte();
                            player.questLog.data[i][8] = in.readByte();
                        }
                        for (int i = 0; i < player.dialog.slots.length; i++) {
                            player.dialog.slots[i][1] = in.readByte();
                        }
                        for (int i = 0; i < GameData.powerDefs.length; i++) {
                            GameData.powerDefs[i][2] = in.readByte();
                            GameData.powerDefs[i][3] = in.readByte();
                        }
                        for (int i = 0; i < GameData.sceneDefs.length; i++) {
                            GameData.sceneDefs[i][10] = in.readByte();
                        }
                        for (int i = 0; i < achievements.table.length; i++) {
                            achievements.table[i][1] = in.readByte();
                        }
                        for (int i = 0; i < GameData.hintShown.length; i++) {
                            GameData.hintShown[i] = in.readByte();
                        }
                        GameData.profileText = in.readUTF();
                        stream.close();
                        in.close();
                    }
                    store.closeRecordStore();
                } catch (Exception e1) {}
            }
            GameData.loadTarget = 30;
            // The scene is loaded from the saved id, with loadTarget raised around it.
            player.loadScene(player.sceneId);
            GameData.loadTarget = 50;
        }
    }

    /**
     * Advances one tick: weather first, then the current screen's logic inside a try block that
     * prints and swallows any exception, then a queued SMS purchase.
     */
    public final void update() {
        weather.update();
        try {
            switch (screenState) {
                case 14:
                    idleTicks++;
                    break;
                case 17:
                    // Loading: progress climbs one per tick up to loadTarget, so with a target of
                    // 20 it waits at 20; once both reach 50 the stored next screen is entered
                    // directly, without changeScreen.
                    if (GameData.loadProgress < GameData.loadTarget) {
                        GameData.loadProgress++;
                    }
                    if (GameData.loadProgress >= 50 && GameData.loadTarget >= 50) {
                        screenState = (short) GameData.nextScreen;
                    }
                    break;
                case 18: {
                    // The map scene updates on every map tick before the achievement timer is
                    // advanced.
                    player.update();
                    // check achievement progress every 80 ticks
                    if (++GameData.achievementCheckTimer >= 80) {
                        GameData.achievementCheckTimer = 0;
                        // The first check that returns more than 0 opens the achievement offer
                        // (39) and ends the tick, so at most one unlocks per check.
                        if (achievements.tryUnlock(2, GameData.groupOneKills) > 0) {
                            screenState = 39;
                            break;
                        }
                        if (achievements.tryUnlock(14, GameData.groupTwoKills) > 0) {
                            screenState = 39;
                            break;
                        }
                        if (achievements.tryUnlock(6, GameData.locksOpened) > 0) {
                            screenState = 39;
                            break;
                        }
                        if (achievements.tryUnlock(10, GameData.firstKindRewards) > 0) {
                            screenState = 39;
                            break;
                        }
                        if (achievements.tryUnlock(11, GameData.secondKindRewards) > 0) {
                            screenState = 39;
                            break;
                        }
                        if (achievements.tryUnlock(12, GameData.craftedEquipCount) > 0) {
                            screenState = 39;
                            break;
                        }
                        if (achievements.tryUnlock(13, GameData.craftedPotionCount) > 0) {
                            screenState = 39;
                            break;
                        }
                        // Counts learned skills (extra[i] above 0) whose definition column 2 is 2,
                        // for achievement 9.
                        int mastered = 0;
                        for (int i = 0; i < GameData.skillDefs.length; i++) {
                            if (player.hero.extra[i] > 0 && GameData.skillDefs[i][2] == 2) {
                                mastered++;
                            }
                        }
                        GameData.masteredSkillCount = mastered;
                        if (achievements.tryUnlock(9, GameData.masteredSkillCount) > 0) {
                            screenState = 39;
                        }
                    }
                    break;
                }
                case 19: {
                    player.battle.update();
                    if (GameData.battleResult != 2 && GameData.battleResult != 3) {
                        break;
                    }
                    idleTicks = 0;
                    BattleField battle;
                    // Battle frames become minutes and seconds at 1200 and 20 frames, so 2650
                    // frames give 2 and 12.
                    int minutes = (battle = player.battle).frameCounter / 1200;
                    int seconds = battle.frameCounter % 1200 / 20;
                    GameData.timeText = String.valueOf(minutes) + "\u5206" + String.valueOf(seconds) + "\u79d2";
                    GameData.hitsText = String.valueOf(battle.hitsLanded);
                    GameData.missText = String.valueOf(battle.hitsTaken);
                    GameData.killsText = String.valueOf(battle.killCount);
                    if (GameData.battleResult == 3) {
                        battle.starCount = 0;
                        battle.reward = 0;
                    } else {
                        // A win starts from 5 stars and loses one for any hit taken, one for under
                        // 8 hits landed, one more for under 4 and one for no kills, so 5 hits, 0
                        // taken and 2 kills give 4 stars and a reward of 20. A loss gives 0, and
                        // battle mode 1 pays nothing.
                        battle.starCount = 5;
                        if (battle.hitsTaken > 0) {
                            battle.starCount--;
                        }
                        if (battle.hitsLanded < 8) {
                            battle.starCount--;
                        }
                        if (battle.hitsLanded < 4) {
                            battle.starCount--;
                        }
                        if (battle.killCount == 0) {
                            battle.starCount--;
                        }
                        battle.reward = battle.starCount * 5;
                    }
                    if (GameData.battleMode == 1) {
                        battle.reward = 0;
                    }
                    GameData.rewardText = String.valueOf(battle.reward);
                    // changeScreen(14) comes after idleTicks was reset, so the result rows reveal
                    // from the start.
                    changeScreen((short) 14);
                    break;
                }
                case 22:
                    animateMenu();
                    break;
                case 23: {
                    // pick returns 1 for a failed attempt, 2 for one lock opened and 3 when the
                    // chest opens; the chest reward is added and announced only when rewardItem is
                    // above 0.
                    switch (lockPicker.pick()) {
                        case 1:
                            screenState = 18;
                            UiRenderer.setMessage("\u5f00\u9501\u5931\u8d25\uff01");
                            break;
                        case 2:
                            UiRenderer.setMessage("\u6253\u5f00\u4e00\u628a\u9501");
                            break;
                        case 3:
                            screenState = 18;
                            UiRenderer.setMessage("\u5f00\u9501\u6210\u529f");
                            player.openChest(player.targetIndex);
                            GameData.locksOpened++;
                            if (lockPicker.rewardItem > 0) {
                                player.hero.bag.addItem(lockPicker.rewardItem, lockPicker.rewardCount);
                                UiRenderer.setBanner("\u5f97\u5230" + String.valueOf(lockPicker.rewardCount)
                                        + "\u4e2a" + GameData.itemNames[lockPicker.rewardItem]);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 24: {
                    // When the panel finishes, any item is granted and counted by panel mode, and
                    // the target actor gets stats[3] set to 1 and animation 1 before play returns
                    // to the map.
                    if (tipPanel.advance() == 1) {
                        int item;
                        if ((item = tipPanel.currentItem()) > 0) {
                            player.hero.bag.addItem(item, 1);
                            UiRenderer.setMessage(GameData.gainOneText + GameData.itemNames[item]);
                            if (tipPanel.mode == 1) {
                                GameData.firstKindRewards++;
                            }
                            if (tipPanel.mode == 2) {
                                GameData.secondKindRewards++;
                            }
                        }
                        player.actors[player.targetIndex].stats[3] = 1;
                        player.actors[player.targetIndex].sprite.setAnimation(1);
                        changeScreen((short) 18);
                    }
                    break;
                }
                case 28:
                case 29:
                case 30:
                    player.updateForge();
                    break;
                case 37:
                    GameData.rankTicks++;
                    break;
                case 38:
                    // The ranking wait gives up after 240 ticks, shows a banner and returns to the
                    // main menu.
                    if (GameData.networkTicks > 0 && ++GameData.networkTicks > 240) {
                        UiRenderer.setBanner("\u6ca1\u6709\u8bfb\u53d6\u5230\u6570\u636e!");
                        screenState = 2;
                        GameData.networkTicks = 0;
                    }
                    break;
                case 39:
                    // The achievement upload wait only shows a banner after 240 ticks and stays on
                    // the screen.
                    if (GameData.networkTicks > 0 && ++GameData.networkTicks > 240) {
                        UiRenderer.setBanner("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff01");
                        GameData.networkTicks = 0;
                    }
                    break;
                case 43: {
                    // When YuAnimation finishes, rewards[2] of item 97 and rewards[3] of item 20
                    // are added.
                    if (yuAnimation.update() == 1) {
                        changeScreen((short) 18);
                        if (yuAnimation.rewards[2] > 0) {
                            player.hero.bag.addItem(97, yuAnimation.rewards[2]);
                        }
                        if (yuAnimation.rewards[3] > 0) {
                            player.hero.bag.addItem(20, yuAnimation.rewards[3]);
                        }
                    }
                    break;
                }
                case 44: {
                    // When the dice roll ends, battleResult is multiplied by 10 as after a battle,
                    // and any event waiting for the target type opens.
                    if (diceGame.advanceRoll() > 0) {
                        changeScreen((short) 18);
                        GameData.battleResult *= 10;
                        int event;
                        if ((event = player.dialog.findPendingEvent(player, player.targetType)) > 0) {
                            player.dialog.open(player, event);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Outside the try block, so the purchase runs even when the screen logic failed this tick.
        if (GameData.smsState == 1) {
            processSms((int) GameData.smsProduct);
        }
    }

    /**
     * Enters the loading screen with progress and target at 0 and a random tip; the caller raises
     * loadTarget as its work completes, and update moves to next once both reach 50.
     */
    private void loadScreen(short next) {
        GameData.loadProgress = 0;
        GameData.loadTarget = 0;
        GameData.nextScreen = next;
        engine.stopMusic();
        UiRenderer.loadingTip = GameData.tips[UiRenderer.randomBelow(GameData.tips.length)];
        screenState = 17;
    }

    /**
     * Sets screenState after the entry work for the new screen; direct assignments to screenState
     * elsewhere skip that work.
     */
    public final void changeScreen(short screen) {
        switch (screen) {
            case 0:
            case 1:
                GameData.screenTicks = 0;
                break;
            case 2:
                // The main menu drops the scene and requests garbage collection before loading
                // title images, then restarts music track 0 with the cursor on the first item.
                player = null;
                System.gc();
                UiRenderer.loadTitleImages();
                engine.switchTo(0);
                GameData.screenTicks = 0;
                GameData.mainMenuIndex = 0;
                break;
            case 3:
            case 4:
            case 7:
                UiRenderer.resetScroll();
                break;
            case 25:
                // Trade and forge screens start with their cursors on the first cell or recipe and
                // no confirmation open.
                gridRow = 0;
                gridColumn = 0;
                break;
            case 28:
            case 29:
            case 30:
                GameData.forgeIndex = 0;
                GameData.forgeState = 0;
                break;
            default:
                break;
        }
        this.screenState = screen;
    }

    /**
     * True only for id 13, and only while values[2] is at most 1.
     */
    public static boolean canOpenShop(int id) {
        if (saveData.values[2] > 1) {
            return false;
        }
        if (id != 13) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the entries for the column that shopMode focuses and resets its selection to 0 and
     * its count to the new length. Mode 0 builds the party names and mission list, mode 2 picks
     * the category list for the current tab, mode 3 the sub-list for the tab and category, and
     * mode 4 the action list.
     */
    private void refreshMenu() {
        // Equipment slots are rebuilt first on each refresh.
        player.rebuildEquipSlots();
        if (shopMode == 0) {
            GameData.partyNames = new String[player.partySize];
            for (int i = 0; i < player.partySize; i++) {
                GameData.partyNames[i] = GameData.npcNames[player.party[i].stats[0]];
            }
            // With no accepted quest the mission list holds the empty label, so drawMenu always
            // has an entry 0 to index.
            if (MapScene.acceptedQuestCount == 0) {
                (GameData.missionList = new String[1])[0] = GameData.emptyLabel;
            } else {
                GameData.missionList = new String[MapScene.acceptedQuestCount];
                for (int i = 0; i < MapScene.acceptedQuestCount; i++) {
                    GameData.missionList[i] = GameData.missionNames[MapScene.acceptedQuests[i]];
                }
            }
            // Mode 0 also makes the purchase options the category list, ready for tab 0.
            GameData.categoryItems = GameData.shopPurchaseOptions;
            shopMenuState[2][0] = 0;
            shopMenuState[2][1] = GameData.categoryItems.length;
        }
        if (shopMode == 2) {
            switch (shopMenuState[1][0]) {
                case 0:
                    GameData.categoryItems = GameData.shopPurchaseOptions;
                    break;
                case 1:
                    GameData.categoryItems = GameData.partyNames;
                    break;
                case 2:
                    GameData.categoryItems = GameData.martialSkillTypes;
                    break;
                case 3:
                    GameData.categoryItems = GameData.itemCategories;
                    break;
                case 4:
                    GameData.categoryItems = GameData.missionList;
                    break;
                case 5:
                    GameData.categoryItems = GameData.achievementCategories;
                    break;
                case 6:
                    GameData.categoryItems = GameData.extraMenuItems;
                    break;
                default:
                    break;
            }
            shopMenuState[2][0] = 0;
            shopMenuState[2][1] = GameData.categoryItems.length;
        }
        if (shopMode == 3) {
            if (shopMenuState[1][0] == 2) {
                // Skill kind is category + 1. The first pass counts learned skills of that kind
                // and the second fills names and ids, stopping once count are found; index 0 is
                // skipped because id 0 marks the empty entry.
                int skillKind = shopMenuState[2][0] + 1;
                int count = 0;
                for (int i = 1; i < player.hero.extra.length; i++) {
                    if (player.hero.extra[i] > 0 && GameData.skillDefs[i][2] == skillKind) {
                        count++;
                    }
                }
                if (count != 0) {
                    GameData.listNames = new String[count];
                    GameData.listIds = new int[count];
                    int n = 0;
                    for (int i = 1; i < player.hero.extra.length; i++) {
                        if (player.hero.extra[i] > 0 && GameData.skillDefs[i][2] == skillKind) {
                            GameData.listIds[n] = i;
                            GameData.listNames[n] = GameData.skillNames[i];
                            n++;
                        }
                        if (n == count) {
                            break;
                        }
                    }
                } else {
                    GameData.listNames = new String[1];
                    GameData.listIds = new int[1];
                    GameData.listNames[0] = GameData.emptyLabel;
                    GameData.listIds[0] = 0;
                }
                GameData.subItems = GameData.listNames;
            }
            if (shopMenuState[1][0] == 3) {
                // Item kinds in column 1 are matched with exclusive bounds: category 0 takes 31 to
                // 49, 1 takes 21 to 29, 2 takes 11 to 19 and 3 takes 51 to 59, so a kind of 32
                // lists under category 0.
                int category = shopMenuState[2][0];
                int lower = 0;
                int upper = 0;
                if (category == 0) {
                    lower = 30;
                    upper = 50;
                } else if (category == 1) {
                    lower = 20;
                    upper = 30;
                } else if (category == 2) {
                    lower = 10;
                    upper = 20;
                } else if (category == 3) {
                    lower = 50;
                    upper = 60;
                }
                int count = 0;
                for (int i = 0; i < player.hero.bag.slots.length; i++) {
                    if (player.hero.bag.slots[i][1] > lower && player.hero.bag.slots[i][1] < upper) {
                        count++;
                    }
                }
                if (count != 0) {
                    GameData.listNames = new String[count];
                    GameData.listIds = new int[count];
                    int n = 0;
                    for (int i = 0; i < player.hero.bag.slots.length; i++) {
                        if (player.hero.bag.slots[i][1] > lower && player.hero.bag.slots[i][1] < upper) {
                            GameData.listIds[n] = i;
                            GameData.listNames[n] = GameData.itemNames[player.hero.bag.slots[i][0]];
                            n++;
                        }
                        if (n == count) {
                            break;
                        }
                    }
                } else {
                    GameData.listNames = new String[1];
                    GameData.listIds = new int[1];
                    GameData.listNames[0] = GameData.emptyLabel;
                    // The empty entry uses -1 because 0 is a real bag slot; the checks in onKey
                    // and drawMenu test for 0 or more.
                    GameData.listIds[0] = -1;
                }
                GameData.subItems = GameData.listNames;
            }
            if (shopMenuState[1][0] == 4) {
                // Quest tab: the selected quest's text is loaded by id, and the sub-list is a
                // single empty entry that drawMenu does not draw as a list.
                int missionId = MapScene.acceptedQuests[shopMenuState[2][0]];
                GameData.missionText = UiRenderer.readResourceText(GameData.missionTextDir + String.valueOf(missionId));
                GameData.subItems = new String[1];
            }
            if (shopMenuState[1][0] == 5) {
                buildAchievementList(shopMenuState[2][0]);
                GameData.subItems = GameData.listNames;
            }
            // The quit list is no then yes, matching the indexes onKey tests.
            if (shopMenuState[1][0] == 6 && shopMenuState[2][0] == 3) {
                (GameData.subItems = new String[2])[0] = GameData.noLabel;
                GameData.subItems[1] = GameData.yesLabel;
            }
            if (shopMenuState[1][0] == 0) {
                if (shopMenuState[2][0] == 2) {
                    GameData.subItems = GameData.shopItemNames;
                }
                if (shopMenuState[2][0] == 3) {
                    GameData.subItems = GameData.rewardTierNames;
                }
            }
            shopMenuState[3][0] = 0;
            shopMenuState[3][1] = GameData.subItems.length;
        }
        if (shopMode == 4) {
            if (shopMenuState[1][0] == 2) {
                switch (shopMenuState[2][0]) {
                    case 0: {
                        // The combo action list has entry 0 plus one entry per skill slot, copied
                        // from comboMenuItems.
                        GameData.actionItems = new String[player.skillSlotCount() + 1];
                        for (int i = 0; i < GameData.actionItems.length; i++) {
                            GameData.actionItems[i] = GameData.comboMenuItems[i];
                        }
                        break;
                    }
                    case 1:
                        GameData.actionItems = GameData.passiveSkillLabels;
                        break;
                    case 2:
                    case 3:
                        GameData.actionItems = GameData.trainSettingItems;
                        break;
                    case 4:
                    case 5:
                        GameData.actionItems = GameData.trainOnlyItems;
                        break;
                    default:
                        break;
                }
            }
            if (shopMenuState[1][0] == 3) {
                switch (shopMenuState[2][0]) {
                    case 0:
                        GameData.actionItems = GameData.equipActionItems;
                        break;
                    case 1:
                        GameData.actionItems = GameData.useSellItems;
                        break;
                    case 2:
                        GameData.actionItems = GameData.sellOnlyItems;
                        break;
                    default:
                        break;
                }
            }
            shopMenuState[4][0] = 0;
            shopMenuState[4][1] = GameData.actionItems.length;
        }
    }

    /**
     * Slides each open column towards its target and runs skill training while fire is held.
     */
    private void animateMenu() {
        if (shopMode <= 0) {
            return;
        }
        // ease each menu column halfway towards its target position
        for (int i = 1; i < shopMenuState.length; i++) {
            // Each step adds half the remaining distance, rounded down by the shift, so 250
            // towards 80 goes 165, 122, 101, 90, 85, 82, 81. A gap of +1 would shift to 0 and
            // stall, so a value one off the target is snapped onto it.
            if (shopMenuState[i][2] != shopMenuState[i][4]) {
                shopMenuState[i][2] += shopMenuState[i][4] - shopMenuState[i][2] >> 1;
                if (shopMenuState[i][2] == shopMenuState[i][4] + 1 || shopMenuState[i][2] == shopMenuState[i][4] - 1) {
                    shopMenuState[i][2] = shopMenuState[i][4];
                }
            }
            if (shopMenuState[i][3] != shopMenuState[i][5]) {
                shopMenuState[i][3] += shopMenuState[i][5] - shopMenuState[i][3] >> 1;
                if (shopMenuState[i][3] == shopMenuState[i][5] + 1 || shopMenuState[i][3] == shopMenuState[i][5] - 1) {
                    shopMenuState[i][3] = shopMenuState[i][5];
                }
            }
        }
        // Holding fire on action 0 of a skill trains it: each tick spends one point of attrs[43]
        // through tickSkill. Result 1 shows a banner and stops, result 2 shows the maximum-level
        // message, refunds the point and stops; other results keep going while fire is held.
        if (GameData.fireHeld == 1 && shopMode == 4 && shopMenuState[1][0] == 2 && shopMenuState[4][0] == 0) {
            int index = shopMenuState[3][0];
            int skillId;
            if ((skillId = GameData.listIds[index]) > 0 && player.hero.attrs[43] > 0) {
                int result = MapScene.tickSkill(player.hero, skillId, 1);
                player.hero.attrs[43]--;
                if (result == 1) {
                    UiRenderer.setBanner(GameData.martialUpgradeText);
                    GameData.fireHeld = 0;
                    return;
                }
                if (result == 2) {
                    UiRenderer.setMessage(GameData.maxLevelText);
                    GameData.fireHeld = 0;
                    player.hero.attrs[43]++;
                }
            }
        }
    }

    /**
     * Moves the tab only while the category column has focus (mode 2), clamped to 0..count-1. A
     * real change puts the category and sub columns back at their start positions so they slide in
     * again, selects category 0 and rebuilds the lists.
     */
    private void moveCategory(int delta) {
        if (shopMode == 0) {
            return;
        }
        if (shopMode == 2) {
            int index;
            if ((index = shopMenuState[1][0] + delta) < 0) {
                index = 0;
            }
            if (index > shopMenuState[1][1] - 1) {
                index = shopMenuState[1][1] - 1;
            }
            if (index != shopMenuState[1][0]) {
                shopMenuState[2][2] = -100;
                shopMenuState[2][3] = 30;
                shopMenuState[3][2] = 250;
                shopMenuState[3][3] = 30;
                shopMenuState[1][0] = index;
                shopMenuState[2][0] = 0;
                refreshMenu();
            }
        }
    }

    /**
     * Moves the selection in the focused column, using shopMode as the shopMenuState row and
     * clamping to 0..count-1; in the category column a change also restarts the preview panel's
     * slide from x 250.
     */
    private static void moveSelection(int delta) {
        if (shopMode == 0) {
            return;
        }
        int index;
        if ((index = shopMenuState[shopMode][0] + delta) < 0) {
            index = 0;
        }
        if (index > shopMenuState[shopMode][1] - 1) {
            index = shopMenuState[shopMode][1] - 1;
        }
        if (shopMenuState[shopMode][0] != index) {
            shopMenuState[shopMode][0] = index;
            if (shopMode == 2) {
                shopMenuState[3][2] = 250;
                shopMenuState[3][3] = 30;
            }
        }
    }

    /**
     * Lists unlocked achievements (column 1 above 0) from row 1 by their group in column 2: group
     * 0 takes 9, group 1 takes 2 and 14, group 2 the rest. A count pass sizes the arrays and a
     * fill pass stops at that count; with none found it stores one empty entry with id 0 and
     * returns 1.
     */
    private static int buildAchievementList(int group) {
        int count = 0;
        if (group == 0) {
            count = 0;
            for (int i = 1; i < achievements.table.length; i++) {
                if (achievements.table[i][1] > 0 && achievements.table[i][2] == 9) {
                    count++;
                }
            }
        }
        if (group == 1) {
            count = 0;
            for (int i = 1; i < achievements.table.length; i++) {
                if (achievements.table[i][1] > 0 && (achievements.table[i][2] == 2 || achievements.table[i][2] == 14)) {
                    count++;
                }
            }
        }
        if (group == 2) {
            count = 0;
            for (int i = 1; i < achievements.table.length; i++) {
                if (achievements.table[i][1] > 0 && achievements.table[i][2] != 9 && achievements.table[i][2] != 2 && achievements.table[i][2] != 14) {
                    count++;
                }
            }
        }
        if (count == 0) {
            GameData.listNames = new String[1];
            GameData.listIds = new int[1];
            GameData.listNames[0] = GameData.emptyLabel;
            GameData.listIds[0] = 0;
            return 1;
        }
        GameData.listNames = new String[count];
        GameData.listIds = new int[count];
        if (group == 0) {
            int n = 0;
            for (int i = 1; i < achievements.table.length; i++) {
                if (achievements.table[i][1] > 0 && achievements.table[i][2] == 9) {
                    GameData.listIds[n] = i;
                    GameData.listNames[n] = GameData.achievementNames[i];
                    n++;
                }
                if (n == count) {
                    break;
                }
            }
        }
        if (group == 1) {
            int n = 0;
            for (int i = 1; i < achievements.table.length; i++) {
                if (achievements.table[i][1] > 0 && (achievements.table[i][2] == 2 || achievements.table[i][2] == 14)) {
                    GameData.listIds[n] = i;
                    GameData.listNames[n] = GameData.achievementNames[i];
                    n++;
                }
                if (n == count) {
                    break;
                }
            }
        }
        if (group == 2) {
            int n = 0;
            for (int i = 1; i < achievements.table.length; i++) {
                if (achievements.table[i][1] > 0 && achievements.table[i][2] != 9 && achievements.table[i][2] != 2 && achievements.table[i][2] != 14) {
                    GameData.listIds[n] = i;
                    GameData.listNames[n] = GameData.achievementNames[i];
                    n++;
                }
                if (n == count) {
                    return count;
                }
            }
        }
        return count;
    }

    /**
     * Draws the open menu from the back column forwards, then the tab bar, then detail panels for
     * the selected entry.
     */
    private void drawMenu() {
        if (shopMode == 0) {
            return;
        }
        int x = shopMenuState[2][2];
        int y = shopMenuState[2][3];
        UiRenderer.drawWideBar(x, y);
        int row = 0;
        // A column shows the selected entry and up to three after it going down, then the selected
        // entry and up to three before it going up, each row in a dimmer grayRamp colour; with
        // entry 5 of 10 selected it draws 5 to 8 and 5 down to 2.
        for (int i = shopMenuState[2][0]; i < shopMenuState[2][1]; i++) {
            UiRenderer.drawTextWithShadow(GameData.categoryItems[i], x + 4, y + 120 + row * 30, UiRenderer.grayRamp[row], 1);
            if (++row > 3) {
                break;
            }
        }
        row = 0;
        for (int i = shopMenuState[2][0]; i >= 0; i--) {
            UiRenderer.drawTextWithShadow(GameData.categoryItems[i], x + 4, y + 120 - row * 30, UiRenderer.grayRamp[row], 1);
            if (++row > 3) {
                break;
            }
        }
        // The focus box marks the selected row only in the focused column.
        if (shopMode == 2) {
            UiRenderer.drawFocusRect(x + 4, y + 120 - 5, 72, 30);
        }
        if (shopMode >= 3) {
            // The quest tab draws its text box instead of a sub-list.
            if (shopMenuState[1][0] != 4) {
                int subX = shopMenuState[3][2];
                int subY = shopMenuState[3][3];
                UiRenderer.drawWideBar(subX, subY);
                int subRow = 0;
                for (int i = shopMenuState[3][0]; i < shopMenuState[3][1]; i++) {
                    UiRenderer.drawTextWithShadow(GameData.subItems[i], subX + 4, subY + 120 + subRow * 30, UiRenderer.grayRamp[subRow], 1);
                    if (++subRow > 3) {
                        break;
                    }
                }
                subRow = 0;
                for (int i = shopMenuState[3][0]; i >= 0; i--) {
                    UiRenderer.drawTextWithShadow(GameData.subItems[i], subX + 4, subY + 120 - subRow * 30, UiRenderer.grayRamp[subRow], 1);
                    if (++subRow > 3) {
                        break;
                    }
                }
                if (shopMode == 3) {
                    UiRenderer.drawFocusRect(subX + 4, subY + 120 - 5, 72, 30);
                }
            }
            // Skill sub-list side panels show the current assignment for the category: combo slots
            // from attrs[20], passives in attrs[25] and attrs[26], and attrs[27] and attrs[28] for
            // the last two categories.
            if (shopMenuState[1][0] == 2 && shopMode == 3) {
                switch (shopMenuState[2][0]) {
                    case 0:
                        UiRenderer.drawPanel(160, 30, 80, 210, -15192468);
                        UiRenderer.drawTextWithShadow(GameData.comboTableLabel, 175, 35, -16410903, 1);
                        for (int i = 0; i < player.skillSlotCount(); i++) {
                            int skillId = player.hero.attrs[i + 20];
                            UiRenderer.drawTextWithShadow(GameData.skillNames[skillId], 165, 55 + i * 30, -1, 1);
                        }
                        for (int i = 0; i < player.skillSlotCount() - 1; i++) {
                            UiRenderer.drawIconEdge(185, 75 + i * 30);
                        }
                        break;
                    case 1: {
                        UiRenderer.drawPanel(160, 30, 80, 210, -15192468);
                        UiRenderer.drawTextWithShadow(GameData.passiveSkillLabels[1], 170, 35, -16410903, 1);
                        int first = player.hero.attrs[25];
                        UiRenderer.drawTextWithShadow(GameData.skillNames[first], 165, 55, -1, 1);
                        UiRenderer.drawTextWithShadow(GameData.passiveSkillLabels[2], 170, 95, -16410903, 1);
                        int second = player.hero.attrs[26];
                        UiRenderer.drawTextWithShadow(GameData.skillNames[second], 165, 115, -1, 1);
                        break;
                    }
                    case 2: {
                        UiRenderer.drawPanel(160, 30, 80, 210, -15192468);
                        UiRenderer.drawTextWithShadow(GameData.hiddenWeaponLabel, 170, 35, -16410903, 1);
                        int skillId = player.hero.attrs[27];
                        UiRenderer.drawTextWithShadow(GameData.skillNames[skillId], 165, 55, -1, 1);
                        break;
                    }
                    case 3: {
                        UiRenderer.drawPanel(160, 30, 80, 210, -15192468);
                        UiRenderer.drawTextWithShadow(GameData.airStrikeLabel, 170, 35, -16410903, 1);
                        int skillId = player.hero.attrs[28];
                        UiRenderer.drawTextWithShadow(GameData.skillNames[skillId], 165, 55, -1, 1);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Item sub-list side panels: equipment shows attack attrs[46], defence attrs[47] and
            // the equip bar; consumables show HP and MP as current over maximum.
            if (shopMenuState[1][0] == 3 && shopMode == 3) {
                switch (shopMenuState[2][0]) {
                    case 0:
                        UiRenderer.drawPanel(160, 30, 80, 210, -15192468);
                        UiRenderer.drawTextWithShadow(GameData.attackLabel, 175, 35, -16410903, 1);
                        UiRenderer.drawNumber(GameData.numFont1, 175, 55, player.hero.attrs[46], 0);
                        UiRenderer.drawTextWithShadow(GameData.defenseLabel, 175, 75, -16410903, 1);
                        UiRenderer.drawNumber(GameData.numFont1, 175, 95, player.hero.attrs[47], 0);
                        UiRenderer.drawTextWithShadow(GameData.equipLabel, 170, 130, -16410903, 1);
                        player.drawEquipBar(166, 150);
                        break;
                    case 1:
                        UiRenderer.drawPanel(160, 30, 80, 210, -15192468);
                        UiRenderer.drawTextWithShadow(GameData.hpLabel, 170, 35, -16410903, 1);
                        UiRenderer.drawNumberPair(GameData.numFont1, 175, 55, player.hero.attrs[34], player.hero.attrs[44]);
                        UiRenderer.drawTextWithShadow(GameData.mpLabel, 170, 75, -16410903, 1);
                        UiRenderer.drawNumberPair(GameData.numFont1, 175, 95, player.hero.attrs[35], player.hero.attrs[45]);
                        break;
                    default:
                        break;
                }
            }
            if (shopMenuState[1][0] == 4) {
                int missionId = MapScene.acceptedQuests[shopMenuState[2][0]];
                int boxX = shopMenuState[3][2];
                int boxY = shopMenuState[3][3] + 30;
                UiRenderer.drawBackgroundPanel(boxX, boxY, 160, 290);
                UiRenderer.drawScrollText(GameData.missionText, boxX + 5, boxY + 10, 150, 280, 0, -1, 0);
                // Quest 0 has no progress line.
                if (missionId > 0) {
                    UiRenderer.drawTextWithShadow(GameData.progressLabel, boxX + 5, boxY + 260, -16410903, 0);
                    UiRenderer.drawNumberPair(GameData.numFont1, boxX + 8 + UiRenderer.measureText(GameData.progressLabel), boxY + 263,
                            player.questLog.progress(missionId), player.questLog.goal(missionId));
                }
            }
        }
        if (shopMode >= 4) {
            int actX = shopMenuState[4][2];
            int actY = shopMenuState[4][3];
            UiRenderer.drawWideBar(actX, actY);
            int actRow = 0;
            for (int i = shopMenuState[4][0]; i < shopMenuState[4][1]; i++) {
                UiRenderer.drawTextWithShadow(GameData.actionItems[i], actX + 4, actY + 120 + actRow * 30, UiRenderer.grayRamp[actRow], 1);
                if (++actRow > 3) {
                    break;
                }
            }
            actRow = 0;
            for (int i = shopMenuState[4][0]; i >= 0; i--) {
                UiRenderer.drawTextWithShadow(GameData.actionItems[i], actX + 4, actY + 120 - actRow * 30, UiRenderer.grayRamp[actRow], 1);
                if (++actRow > 3) {
                    break;
                }
            }
            UiRenderer.drawFocusRect(actX + 4, actY + 120 - 5, 72, 30);
        }
        // The tab bar is drawn after the other columns so it lies on top; it shows the selected
        // tab and up to three after it, 72 pixels apart.
        int topX = shopMenuState[1][2];
        int topY = shopMenuState[1][3];
        UiRenderer.drawTopBar(topX, topY);
        int column = 0;
        for (int i = shopMenuState[1][0]; i < shopMenuState[1][1]; i++) {
            UiRenderer.drawTextWithShadow(GameData.topMenuItems[i], topX + 25 + column * 72, topY + 5, UiRenderer.grayRamp[column], 1);
            if (++column > 3) {
                break;
            }
        }
        // In the category column the preview panel follows the sub-list column's position, so it
        // slides in with it.
        if (shopMode == 2) {
            if (shopMenuState[1][0] == 1) {
                // Party tab preview: stats[8] of the party member is its index in actors, and the
                // relation value stats[18] is shown only for companions, not for the hero.
                int actorIndex = player.party[shopMenuState[2][0]].stats[8];
                int boxX = shopMenuState[3][2];
                int boxY = shopMenuState[3][3] + 30;
                UiRenderer.drawBackgroundPanel(boxX, boxY, 160, GameData.screenHeight - 30);
                UiRenderer.drawStat(boxX + 10, boxY + 10, GameData.levelLabel, player.actors[actorIndex].attrs[36], -1);
                UiRenderer.drawStatPair(boxX + 10, boxY + 35, GameData.expHeader, player.actors[actorIndex].attrs[37], MapScene.getLevelExpCap(player.actors[actorIndex]), -1);
                UiRenderer.drawStatPair(boxX + 10, boxY + 60, GameData.hpLabel, player.actors[actorIndex].attrs[34], player.actors[actorIndex].attrs[44], -1);
                UiRenderer.drawStatPair(boxX + 10, boxY + 85, GameData.mpLabel, player.actors[actorIndex].attrs[35], player.actors[actorIndex].attrs[45], -1);
                UiRenderer.drawStat(boxX + 10, boxY + 110, GameData.attackLabel, player.actors[actorIndex].attrs[46], -1);
                UiRenderer.drawStat(boxX + 90, boxY + 110, GameData.defenseLabel, player.actors[actorIndex].attrs[47], -1);
                UiRenderer.drawStat(boxX + 10, boxY + 135, GameData.dodgeLabel, player.actors[actorIndex].attrs[48], -1);
                if (player.actors[actorIndex] != player.hero) {
                    UiRenderer.drawStat(boxX + 90, boxY + 135, GameData.relationLabel, player.actors[actorIndex].stats[18], -1);
                }
                UiRenderer.drawStat(boxX + 10, boxY + 160, GameData.expPointLabel, player.actors[actorIndex].attrs[43], -16410903);
                UiRenderer.drawStat(boxX + 10, boxY + 185, GameData.moneyLabel, player.hero.attrs[39], -1063680);
            }
            if (shopMenuState[1][0] == 0) {
                // Purchase descriptions are offset by 2, so category 0 uses purchaseDescTexts[2].
                int textIndex = shopMenuState[2][0] + 2;
                int boxX = shopMenuState[3][2];
                int boxY = shopMenuState[3][3] + 30;
                UiRenderer.drawBackgroundPanel(boxX, boxY, 160, GameData.screenHeight - 30);
                UiRenderer.drawScrollText(GameData.purchaseDescTexts[textIndex], boxX + 10, boxY + 10, 140, GameData.screenHeight, 0, -1, 1);
                UiRenderer.drawOkButton(0, GameData.screenHeight - 20);
            }
        }
        int skillId;
        // Skill details show only for a real skill (id above 0) once the sub-list is open.
        if (shopMode >= 3 && shopMenuState[1][0] == 2 && (skillId = GameData.listIds[shopMenuState[3][0]]) > 0) {
            // Experience needed grows linearly with level: column 3 plus column 5 times the level,
            // so 100 and 50 at level 2 need 200; power uses columns 11 and 12 the same way.
            int expNeeded = GameData.skillDefs[skillId][3] + GameData.skillDefs[skillId][5] * player.hero.extra[skillId];
            UiRenderer.drawPanel(0, 240, GameData.screenWidth, GameData.screenHeight - 240, -16777216);
            UiRenderer.drawTextWithShadow(GameData.skillNotes[skillId], 10, 245, -14160128, 1);
            UiRenderer.drawTextWithShadow(GameData.levelLabel, 10, 265, -1, 1);
            UiRenderer.drawNumberPair(GameData.numFont1, 14 + UiRenderer.measureText(GameData.levelLabel), 268, player.hero.extra[skillId], GameData.skillDefs[skillId][6]);
            UiRenderer.drawTextWithShadow(GameData.powerLabel, 80, 265, -1, 1);
            UiRenderer.drawNumber(GameData.numFont1, 84 + UiRenderer.measureText(GameData.powerLabel), 268,
                    GameData.skillDefs[skillId][11] + GameData.skillDefs[skillId][12] * player.hero.extra[skillId], 0);
            UiRenderer.drawNumberPair(GameData.numFont1, 170, 268, player.hero.skillExp[skillId], expNeeded);
            UiRenderer.drawProgressBar(10, 290, expNeeded, 15, player.hero.skillExp[skillId], -1084672);
            // In the action column the remaining training points are shown too.
            if (shopMode == 4) {
                UiRenderer.drawPanel(30, 195, 150, 45, 0);
                UiRenderer.drawTextWithShadow(GameData.expPointLabel, 35, 200, -16410903, 1);
                UiRenderer.drawNumber(GameData.numFont1, 35, 220, player.hero.attrs[43], 0);
            }
            // Skills 22 and 23 also show how many of item 5 the bag holds.
            if (skillId == 22) {
                UiRenderer.drawTextWithShadow(GameData.itemNames[5], 170, 200, -14160128, 1);
                UiRenderer.drawNumber(GameData.numFont1, 170, 220, player.hero.bag.countItem(5), 0);
            } else if (skillId == 23) {
                UiRenderer.drawTextWithShadow(GameData.itemNames[5], 170, 200, -14160128, 1);
                UiRenderer.drawNumber(GameData.numFont1, 170, 220, player.hero.bag.countItem(5), 0);
            }
        }
        int slot;
        // Item details show only for a real bag slot, 0 or more.
        if (shopMode >= 3 && shopMenuState[1][0] == 3 && (slot = GameData.listIds[shopMenuState[3][0]]) >= 0) {
            int itemId = player.hero.bag.slots[slot][0];
            UiRenderer.drawPanel(0, 240, GameData.screenWidth, GameData.screenHeight - 240, -16777216);
            UiRenderer.drawItemIcon(itemId, 10, 245, 1);
            UiRenderer.drawTextWithShadow(GameData.itemNotes[itemId], 30, 245, -14160128, 1);
            // Column 8 marks an equipped item, shown with a tag at the right edge.
            if (player.hero.bag.slots[slot][8] > 0) {
                UiRenderer.drawTextWithShadow("\u88c5\u5907\u4e2d", GameData.screenWidth - (UiRenderer.charWidth << 2), 245, -1084672, 1);
            }
            // Stackable items show their count from column 6; others show the enhancement level
            // from column 7 when it is above 0.
            if (ItemBag.isStackable(itemId)) {
                UiRenderer.drawTextWithShadow(GameData.countHeader, 10, 265, -14160128, 1);
                UiRenderer.drawNumber(GameData.numFont1, 14 + UiRenderer.measureText(GameData.countHeader), 268, player.hero.bag.slots[slot][6], 0);
            } else if (player.hero.bag.slots[slot][7] > 0) {
                UiRenderer.drawTextWithShadow("\u5f3a\u5316", 10, 265, -1063680, 1);
                UiRenderer.drawNumber(GameData.numFont1, 14 + 2 * UiRenderer.charWidth, 268, player.hero.bag.slots[slot][7], 1);
            }
            // Column 14 picks the bonus label; equipValueDelta picks the font, numFont11 below 0
            // and numFont12 otherwise.
            if (player.hero.bag.slots[slot][14] > 0) {
                UiRenderer.drawTextWithShadow(GameData.bonusLabels[player.hero.bag.slots[slot][14]], 10, 285, -1, 1);
                int bonus;
                if ((bonus = player.equipValueDelta(slot)) < 0) {
                    UiRenderer.drawNumber(GameData.numFont11, 14 + UiRenderer.measureText(GameData.bonusLabels[player.hero.bag.slots[slot][14]]), 288, bonus, 1);
                } else {
                    UiRenderer.drawNumber(GameData.numFont12, 14 + UiRenderer.measureText(GameData.bonusLabels[player.hero.bag.slots[slot][14]]), 288, bonus, 1);
                }
            }
        }
        // Purchase tab: category 2 shows coins and revive stones with the entry's description, and
        // category 3 shows the spending total with the tier text.
        if (shopMode >= 3 && shopMenuState[1][0] == 0) {
            int category = shopMenuState[2][0];
            int entry = shopMenuState[3][0];
            if (category == 2) {
                UiRenderer.drawPanel(160, 30, 80, 210, -15192468);
                UiRenderer.drawTextWithShadow("\u4e50\u5e01", 175, 35, -16410903, 1);
                UiRenderer.drawNumber(GameData.numFont1, 175, 55, saveData.values[9], 0);
                UiRenderer.drawTextWithShadow("\u590d\u6d3b\u77f3", 175, 75, -16410903, 1);
                UiRenderer.drawNumber(GameData.numFont1, 175, 95, player.hero.bag.countItem(59), 0);
                UiRenderer.drawPanel(0, 240, GameData.screenWidth, GameData.screenHeight - 240, -16777216);
                UiRenderer.drawScrollText(GameData.shopItemDescs[entry], 5, 245, GameData.screenWidth - 10, 200, 0, -1, 1);
            }
            if (category == 3) {
                UiRenderer.drawPanel(160, 30, 80, 210, -15192468);
                UiRenderer.drawTextWithShadow("\u6d88\u8d39\u989d", 175, 35, -16410903, 1);
                UiRenderer.drawNumber(GameData.numFont1, 175, 55, saveData.values[1], 0);
                UiRenderer.drawPanel(0, 240, GameData.screenWidth, GameData.screenHeight - 240, -16777216);
                UiRenderer.drawScrollText(GameData.rechargeOptionTexts[entry], 5, 245, GameData.screenWidth - 10, 200, 0, -1, 1);
            }
            UiRenderer.drawOkButton(0, GameData.screenHeight - 20);
        }
        int achievementId;
        // Achievement descriptions show only for real entries; the empty entry has id 0.
        if (shopMode >= 3 && shopMenuState[1][0] == 5 && (achievementId = GameData.listIds[shopMenuState[3][0]]) > 0) {
            UiRenderer.drawPanel(0, 240, GameData.screenWidth, GameData.screenHeight - 240, -16777216);
            UiRenderer.drawTextWithShadow(GameData.achievementDescriptions[achievementId], 6, 250, -14160128, 1);
        }
    }

    /**
     * Draws the current screen, then the message and banner layers, and the SMS overlay last so it
     * covers the rest. Any exception is printed and the frame is dropped.
     */
    public final void render() {
        // Soft-button anchors: 40 in from the right edge and 20 up from the bottom.
        int rightX = GameData.screenWidth - 40;
        int bottomY = GameData.screenHeight - 20;
        try {
            switch (screenState) {
                case 0:
                    UiRenderer.clearScreen(-12234169);
                    UiRenderer.drawCentered(UiRenderer.soundImage);
                    UiRenderer.drawOkButton(0, bottomY);
                    UiRenderer.drawNoButton(rightX, bottomY);
                    break;
                case 1: {
                    // Logo sequence: the first image up to tick 40, the second up to 80, then the
                    // sound question (0). screenTicks is advanced outside this class's shown code.
                    if (GameData.screenTicks <= 40) {
                        UiRenderer.clearScreen(-27136);
                        UiRenderer.drawCentered(UiRenderer.spImage);
                        break;
                    }
                    if (GameData.screenTicks > 40 && GameData.screenTicks <= 80) {
                        UiRenderer.clearScreen(-1);
                        UiRenderer.drawCentered(UiRenderer.devImage);
                        break;
                    }
                    if (GameData.screenTicks > 80) {
                        changeScreen((short) 0);
                    }
                    break;
                }
                case 2:
                    drawMainMenu();
                    break;
                case 3:
                case 4:
                    UiRenderer.drawPanel(0, 0, GameData.screenWidth, GameData.screenHeight, -12234169);
                    UiRenderer.drawScrollText(GameData.helpText, 10, 10, GameData.screenWidth - 20, GameData.screenHeight - 30, 1, -1, 1);
                    UiRenderer.drawReturnButton(rightX, bottomY);
                    break;
                case 5:
                case 6:
                    UiRenderer.drawPanel(0, 0, GameData.screenWidth, GameData.screenHeight, -12234169);
                    UiRenderer.drawIconLeft(30, 103);
                    UiRenderer.drawLabelBox(60, 100, engine.volumeLabel);
                    UiRenderer.drawIconRight(100, 103);
                    UiRenderer.drawReturnButton(rightX, bottomY);
                    break;
                case 7:
                    UiRenderer.drawPanel(0, 0, GameData.screenWidth, GameData.screenHeight, -12234169);
                    UiRenderer.drawScrollText(GameData.aboutText, 10, 10, GameData.screenWidth - 20, GameData.screenHeight - 30, 1, -1, 1);
                    UiRenderer.drawReturnButton(rightX, bottomY);
                    break;
                case 9:
                case 11:
                    drawSaveSlots();
                    UiRenderer.drawReturnButton(rightX, bottomY);
                    break;
                case 10:
                    drawSaveSlots();
                    UiRenderer.drawSmallDialog("\u7a7a\u5b58\u6863,\u4e0d\u80fd\u8f7d\u5165");
                    break;
                case 12:
                    drawSaveSlots();
                    UiRenderer.drawBottomDialog("\u5df2\u6709\u5b58\u6863,\u662f\u5426\u8986\u76d6?");
                    break;
                case 13:
                    drawSaveSlots();
                    UiRenderer.drawSmallDialog("\u4fdd\u5b58\u6210\u529f!");
                    break;
                case 14: {
                    player.battle.render();
                    UiRenderer.drawBackgroundPanel(10, 40, GameData.screenWidth - 20, GameData.screenHeight - 50);
                    if (GameData.battleResult == 2) {
                        UiRenderer.graphics.drawImage(GameData.winImage, 10, 10, 0);
                    } else {
                        UiRenderer.graphics.drawImage(GameData.loseImage, 10, 10, 0);
                    }
                    // Result rows appear one every 10 ticks from 20, stars after 70 and the
                    // continue hint after 90, the tick onKey waits for.
                    if (idleTicks > 20) {
                        UiRenderer.graphics.setColor(-4473925);
                        UiRenderer.graphics.drawLine(15, 50 + UiRenderer.fontHeight, 210, 50 + UiRenderer.fontHeight);
                        UiRenderer.drawTextWithShadow(GameData.timeLabel, 20, 50, -1, 1);
                        UiRenderer.drawTextWithShadow(GameData.timeText, 110, 50, -1, 1);
                    }
                    if (idleTicks > 30) {
                        UiRenderer.graphics.setColor(-4473925);
                        UiRenderer.graphics.drawLine(15, 80 + UiRenderer.fontHeight, 210, 80 + UiRenderer.fontHeight);
                        UiRenderer.drawTextWithShadow(GameData.hitText, 20, 80, -1, 1);
                        UiRenderer.drawTextWithShadow(GameData.hitsText, 110, 80, -1, 1);
                    }
                    if (idleTicks > 40) {
                        UiRenderer.graphics.setColor(-4473925);
                        UiRenderer.graphics.drawLine(15, 110 + UiRenderer.fontHeight, 210, 110 + UiRenderer.fontHeight);
                        UiRenderer.drawTextWithShadow(GameData.gotHitText, 20, 110, -1, 1);
                        UiRenderer.drawTextWithShadow(GameData.missText, 110, 110, -64765, 1);
                    }
                    if (idleTicks > 50) {
                        UiRenderer.graphics.setColor(-4473925);
                        UiRenderer.graphics.drawLine(15, 140 + UiRenderer.fontHeight, 210, 140 + UiRenderer.fontHeight);
                        UiRenderer.drawTextWithShadow(GameData.killText, 20, 140, -1, 1);
                        UiRenderer.drawTextWithShadow(GameData.killsText, 110, 140, -16410903, 1);
                    }
                    if (idleTicks > 60) {
                        UiRenderer.graphics.setColor(-4473925);
                        UiRenderer.graphics.drawLine(15, 170 + UiRenderer.fontHeight, 210, 170 + UiRenderer.fontHeight);
                        UiRenderer.drawTextWithShadow(GameData.moneyLabel, 20, 170, -1, 1);
                        UiRenderer.drawTextWithShadow(GameData.rewardText, 110, 170, -1063680, 1);
                    }
                    if (idleTicks > 70) {
                        UiRenderer.drawTextWithShadow(GameData.reviewText, 20, 210, -1, 1);
                        for (int i = 0; i < player.battle.starCount; i++) {
                            UiRenderer.graphics.drawImage(GameData.starImage, 20 + i * 40, 230, 0);
                        }
                    }
                    if (idleTicks > 90) {
                        UiRenderer.drawTextWithShadow(GameData.pressZeroContinueText, 60, 280, -1, 1);
                    }
                    break;
                }
                case 15: {
                    player.draw();
                    int left = (GameData.screenWidth - 160) / 2;
                    int top = (GameData.screenHeight - 200) / 2;
                    UiRenderer.drawBackgroundPanel(left, top, 160, 200);
                    // Labels 0 and 1 are headers and the choices are labels 2 to 5, so the focus
                    // box sits at statChoice + 2.
                    for (int i = 0; i < GameData.statChoiceLabels.length; i++) {
                        if (i < 2) {
                            UiRenderer.drawTextWithShadow(GameData.statChoiceLabels[i], left + 15, top + 5 + i * 30, -14160128, 0);
                        } else {
                            UiRenderer.drawTextWithShadow(GameData.statChoiceLabels[i], left + 15, top + 5 + i * 30, -1, 0);
                            if (statChoice + 2 == i) {
                                UiRenderer.drawFocusRect(left, top + i * 30, 160, 30);
                            }
                        }
                    }
                    break;
                }
                case 16:
                    drawMainMenu();
                    UiRenderer.drawBottomDialog(GameData.quitConfirmText);
                    break;
                case 17: {
                    UiRenderer.drawPanel(0, 0, GameData.screenWidth, GameData.screenHeight, -12234169);
                    UiRenderer.drawTextWithShadow(GameData.gameTipTitle, (GameData.screenWidth - (UiRenderer.charWidth << 2)) / 2, 5, -14160128, 1);
                    UiRenderer.drawScrollText(UiRenderer.loadingTip, 10, 70, GameData.screenWidth - 20, GameData.screenHeight, 0, -1, 1);
                    // The bar is 200 pixels, drawn as loadProgress times 4, so 50 fills it, with
                    // the star marker at its end.
                    int barX = (GameData.screenWidth - 200) / 2;
                    int barY = GameData.screenHeight - 50;
                    UiRenderer.graphics.setColor(0);
                    UiRenderer.graphics.drawLine(barX + 1, barY + 1, barX + 200, barY + 1);
                    UiRenderer.graphics.setColor(-8405);
                    UiRenderer.graphics.drawLine(barX + 1, barY + 1, barX + (GameData.loadProgress << 2), barY + 1);
                    UiRenderer.graphics.drawImage(UiRenderer.starImage, barX + (GameData.loadProgress << 2), barY + 1, 3);
                    break;
                }
                case 18:
                    player.draw();
                    if (player.dialog.pendingCount == 0) {
                        UiRenderer.drawMenuButton(0, bottomY);
                        UiRenderer.drawMapButton(rightX, bottomY);
                    }
                    break;
                case 19:
                    player.battle.render();
                    break;
                case 20:
                    player.drawWorldMap();
                    UiRenderer.drawReturnButton(rightX, bottomY);
                    break;
                case 21: {
                    int top = GameData.screenHeight - 300;
                    UiRenderer.graphics.setFont(UiRenderer.font);
                    UiRenderer.drawPanel(0, 0, GameData.screenWidth, GameData.screenHeight, -14079700);
                    UiRenderer.graphics.setColor(-14160128);
                    UiRenderer.graphics.drawString(GameData.enterNameText, (GameData.screenWidth - UiRenderer.charWidth * 7) / 2, 2, 0);
                    // Keyboard page number, shown as selectedRow + 1 of 3.
                    UiRenderer.drawNumberPair(GameData.numFont2, GameData.screenWidth - 50, 2, UiRenderer.selectedRow + 1, 3L);
                    UiRenderer.graphics.setColor(-16777216);
                    UiRenderer.graphics.fillRect(20, top + 10, GameData.screenWidth - 40, UiRenderer.fontHeight + 4);
                    UiRenderer.graphics.setColor(-1084672);
                    UiRenderer.graphics.drawRect(20, top + 10, GameData.screenWidth - 40, UiRenderer.fontHeight + 4);
                    UiRenderer.graphics.setColor(-1063680);
                    UiRenderer.graphics.drawString(UiRenderer.typedText, 30, top + 12, 0);
                    UiRenderer.graphics.setColor(-1);
                    UiRenderer.drawLabelBox(35, top + 40, GameData.prevPageLabel);
                    UiRenderer.drawLabelBox(85, top + 40, GameData.nextPageLabel);
                    UiRenderer.drawLabelBox(135, top + 40, GameData.backspaceLabel);
                    UiRenderer.drawLabelBox(185, top + 40, GameData.confirmLabel);
                    // mode 0 focuses one of the four buttons 50 pixels apart; higher modes focus a
                    // 12-pixel key on keyboard row mode - 1.
                    if (UiRenderer.mode == 0) {
                        UiRenderer.drawFocusRect(35 + UiRenderer.cursorIndex * 50, top + 40, (UiRenderer.charWidth << 1) + 4, UiRenderer.fontHeight + 4);
                    }
                    int keyboardX = (GameData.screenWidth - UiRenderer.pageImages[0].getWidth()) / 2;
                    UiRenderer.graphics.drawImage(UiRenderer.pageImages[UiRenderer.selectedRow], keyboardX, top + 80, 0);
                    if (UiRenderer.mode > 0) {
                        UiRenderer.drawFocusRect(keyboardX + UiRenderer.cursorIndex * 12, top + 80 + UiRenderer.mode * 18 - 18, 12, 12);
                    }
                    break;
                }
                case 22:
                    player.draw();
                    drawMenu();
                    UiRenderer.drawReturnButton(rightX, bottomY);
                    break;
                case 23: {
                    int left = (GameData.screenWidth - 240) / 2;
                    int top = (GameData.screenHeight - 320) / 2;
                    UiRenderer.drawPanel(left, top, 240, 320, -16777216);
                    UiRenderer.drawNumberPair(GameData.numFont2, left + 170, top + 10, lockPicker.lockIndex, lockPicker.lockCount);
                    UiRenderer.drawTextWithShadow(GameData.lockTitle, left + 10, top + 10, -2039584, 1);
                    UiRenderer.drawScrollText(GameData.unlockRuleText, 5, 200, GameData.screenWidth - 10, 120, 0, -1, 0);
                    // Each lock row sits 35 pixels below the last; up to three segments are drawn
                    // from the lock bar image with width end minus start, skipping segments whose
                    // ends are both 0, and the cursor image sits at cursorX.
                    for (int i = 0; i < lockPicker.lockCount; i++) {
                        UiRenderer.graphics.setColor(-16777216);
                        UiRenderer.graphics.fillRect(left + 20, top + 50 + i * 35, lockPicker.barWidth, 20);
                        for (int j = 0; j < 3; j++) {
                            if (lockPicker.segments[i][lockPicker.patternIndex][j][0] != 0 || lockPicker.segments[i][lockPicker.patternIndex][j][1] != 0) {
                                UiRenderer.drawImageRegion(GameData.lockBarImage, 0, 0,
                                        lockPicker.segments[i][lockPicker.patternIndex][j][1] - lockPicker.segments[i][lockPicker.patternIndex][j][0], 20,
                                        left + 20 + lockPicker.segments[i][lockPicker.patternIndex][j][0], top + 50 + i * 35);
                            }
                        }
                        UiRenderer.graphics.setColor(-1);
                        UiRenderer.graphics.drawImage(GameData.lockCursorImage, left + 20 + lockPicker.cursorX[i], top + 50 + i * 35, 17);
                    }
                    UiRenderer.drawFocusRect(left + 20, top + 50 + 35 * lockPicker.lockIndex, 200, 20);
                    break;
                }
                case 24:
                    tipPanel.draw();
                    break;
                case 25: {
                    int dialogTop = 0;
                    UiRenderer.clearScreen(-14079700);
                    UiRenderer.drawTextWithShadow(GameData.bagText, 14, 155, -1084672, 0);
                    UiRenderer.drawTextWithShadow(GameData.shopText, 14, 6, -1084672, 0);
                    // Both 10 by 6 grids get their cell frames first, then the items of each bag
                    // with counts for stacks.
                    for (int row = 0; row < 6; row++) {
                        for (int col = 0; col < 10; col++) {
                            UiRenderer.graphics.drawImage(GameData.imgCursor, stageRect[0] + stageRect[4] * col, stageRect[1] + stageRect[4] * row, 0);
                            UiRenderer.graphics.drawImage(GameData.imgCursor, pageRect[0] + pageRect[4] * col, pageRect[1] + pageRect[4] * row, 0);
                        }
                    }
                    // The value difference is shown negated above and as is below, with the money
                    // limit beside it.
                    UiRenderer.drawNumber(GameData.numFont11, 151, 9, -player.trade.valueDiff, 1);
                    UiRenderer.drawNumber(GameData.numFont12, 151, 157, player.trade.valueDiff, 1);
                    UiRenderer.drawNumber(GameData.numFont1, 56, 157, player.trade.limit, 0);
                    for (int i = 0; i < player.trade.bags[0].rowCount; i++) {
                        int cellX = 0 + pageRect[0] + i % 10 * pageRect[4];
                        int cellY = 0 + pageRect[1] + i / 10 * pageRect[5];
                        int itemId;
                        UiRenderer.drawItemIcon(itemId = player.trade.bags[0].itemIdAt(i), cellX + 2, cellY + 2, 0);
                        if (ItemBag.isStackable(itemId)) {
                            UiRenderer.drawNumber(GameData.numFont0, cellX, cellY + 15, player.trade.bags[0].countItem(itemId), 0);
                        }
                    }
                    for (int i = 0; i < player.trade.bags[1].rowCount; i++) {
                        int cellX = 0 + stageRect[0] + i % 10 * stageRect[4];
                        int cellY = 0 + stageRect[1] + i / 10 * stageRect[5];
                        int itemId;
                        UiRenderer.drawItemIcon(itemId = player.trade.bags[1].itemIdAt(i), cellX + 2, cellY + 2, 0);
                        if (ItemBag.isStackable(itemId)) {
                            UiRenderer.drawNumber(GameData.numFont0, cellX, cellY + 15, player.trade.bags[1].countItem(itemId), 0);
                        }
                    }
                    // The focus box uses the upper grid while the trade is active and the lower
                    // grid otherwise.
                    if (player.trade.active) {
                        UiRenderer.drawFocusRect(0 + pageRect[0] + gridColumn * pageRect[4], 0 + pageRect[1] + gridRow * pageRect[5], pageRect[2], pageRect[3]);
                    } else {
                        UiRenderer.drawFocusRect(0 + stageRect[0] + gridColumn * stageRect[4], 0 + stageRect[1] + gridRow * stageRect[5], stageRect[2], stageRect[3]);
                    }
                    if (GameData.tradeState == 1) {
                        dialogTop = (GameData.screenHeight - 80) / 2;
                        UiRenderer.drawPanel(0, dialogTop, GameData.screenWidth, 80, -16777216);
                        UiRenderer.drawTextWithShadow(GameData.confirmTradeText, 10, dialogTop + 10, -1063680, 0);
                        UiRenderer.drawTextWithShadow(GameData.confirmLabel, 10, dialogTop + 55, -14160128, 0);
                        UiRenderer.drawTextWithShadow(GameData.backLabel, 0 + GameData.screenWidth - 10 - (UiRenderer.charWidth << 1), dialogTop + 55, -14160128, 0);
                    } else if (GameData.tradeState == 2) {
                        dialogTop = (GameData.screenHeight - 60) / 2;
                        UiRenderer.drawPanel(0, dialogTop, GameData.screenWidth, 80, -16777216);
                        UiRenderer.drawTextWithShadow(GameData.cancelTradeText, 10, dialogTop + 10, -1063680, 0);
                        UiRenderer.drawTextWithShadow(GameData.confirmLabel, 10, dialogTop + 55, -14160128, 0);
                        UiRenderer.drawTextWithShadow(GameData.backLabel, 0 + GameData.screenWidth - 10 - (UiRenderer.charWidth << 1), dialogTop + 55, -14160128, 0);
                    }
                    if (GameData.itemInfoTitle != null || GameData.itemInfoText != null) {
                        UiRenderer.graphics.drawImage(UiRenderer.backgroundImage, 0, GameData.screenHeight - 60, 0);
                        UiRenderer.graphics.drawImage(UiRenderer.backgroundImage, 0, GameData.screenHeight - 30, 0);
                    }
                    if (GameData.itemInfoTitle != null) {
                        UiRenderer.drawTextWithShadow(GameData.itemInfoTitle, 10, GameData.screenHeight - 59, -1084672, 0);
                    }
                    if (GameData.itemInfoText != null) {
                        UiRenderer.drawTextWithShadow(GameData.itemInfoText, 10, GameData.screenHeight - 40, -1, 0);
                    }
                    UiRenderer.drawTextWithShadow(GameData.settleText, 10, dialogTop + GameData.screenHeight - UiRenderer.fontHeight - 2, -14160128, 0);
                    UiRenderer.drawTextWithShadow(GameData.giveUpLabel, 0 + GameData.screenWidth - 10 - (UiRenderer.charWidth << 1),
                            dialogTop + GameData.screenHeight - UiRenderer.fontHeight - 2, -14160128, 0);
                    break;
                }
                case 26:
                case 27:
                    player.draw();
                    drawMenu();
                    UiRenderer.drawBottomDialog(GameData.confirmText);
                    break;
                case 28:
                    player.draw();
                    drawForge();
                    break;
                case 29:
                    player.draw();
                    drawForge();
                    break;
                case 30:
                    player.draw();
                    drawForge();
                    break;
                case 31:
                    drawGameOver();
                    UiRenderer.drawOkButton(0, bottomY);
                    UiRenderer.drawReturnButton(rightX, bottomY);
                    break;
                case 32: {
                    int left = (GameData.screenWidth - 240) / 2;
                    int top = (GameData.screenHeight - 320) / 2;
                    UiRenderer.drawPanel(left, top, 240, 320, -14079700);
                    UiRenderer.drawTextWithShadow(GameData.setInitialValueText, left + 10, top + 10, -1084672, 1);
                    UiRenderer.drawTextWithShadow(GameData.hpLabel, left + 80, top + 50, -9787932, 1);
                    UiRenderer.drawNumber(GameData.numFont2, left + 120, top + 53, GameData.startStatRolls[0][2], 0);
                    UiRenderer.drawTextWithShadow(GameData.mpLabel, left + 80, top + 80, -9787932, 1);
                    UiRenderer.drawNumber(GameData.numFont2, left + 120, top + 83, GameData.startStatRolls[1][2], 0);
                    UiRenderer.drawTextWithShadow(GameData.attackLabel, left + 80, top + 110, -9787932, 1);
                    UiRenderer.drawNumber(GameData.numFont2, left + 120, top + 113, GameData.startStatRolls[2][2], 0);
                    UiRenderer.drawTextWithShadow(GameData.defenseLabel, left + 80, top + 140, -9787932, 1);
                    UiRenderer.drawNumber(GameData.numFont2, left + 120, top + 143, GameData.startStatRolls[3][2], 0);
                    UiRenderer.drawTextWithShadow(GameData.dodgeLabel, left + 80, top + 170, -9787932, 1);
                    UiRenderer.drawNumber(GameData.numFont2, left + 120, top + 173, GameData.startStatRolls[4][2], 0);
                    UiRenderer.drawLabelBox(left + 100, top + 240, GameData.resetText);
                    UiRenderer.drawFocusRect(left + 100, top + 240, (UiRenderer.charWidth << 1) + 4, UiRenderer.fontHeight + 4);
                    UiRenderer.drawTextWithShadow(GameData.startGameText, left + 240 - (UiRenderer.charWidth << 2) - 4, top + 320 - UiRenderer.fontHeight - 4, -1, 1);
                    break;
                }
                case 33:
                    drawGameOver();
                    UiRenderer.drawBottomDialog("\u6ca1\u6709\u590d\u6d3b\u77f3\u4e86\uff0c\u662f\u5426\u53bb\u5546\u5e97\u8d2d\u4e70\uff1f");
                    break;
                case 34:
                    UiRenderer.clearScreen(-12234169);
                    UiRenderer.drawTextWithShadow("\u8d2d\u4e70\u9053\u5177\u590d\u6d3b\u77f3", 5, 5, -1, 1);
                    UiRenderer.drawScrollText(GameData.specialItemDescText, 5, 30, GameData.screenWidth - 10, 300, 0, -1, 1);
                    UiRenderer.drawOkButton(0, bottomY);
                    UiRenderer.drawReturnButton(rightX, bottomY);
                    break;
                case 35:
                    UiRenderer.clearScreen(-16777216);
                    // In billing mode 0 the screen shows how many sends (values[2]) have been
                    // made.
                    if (Billing.mode() == 0) {
                        UiRenderer.drawScrollText(GameData.introStoryText, 5, 30, GameData.screenWidth - 10, 300, 0, -1, 1);
                        UiRenderer.drawTextWithShadow("\u5df2\u7ecf\u53d1\u9001\uff1a", 5, GameData.screenHeight - 40, -1, 1);
                        UiRenderer.drawNumber(GameData.numFont1, 85, GameData.screenHeight - 37, saveData.values[2], 0);
                    } else {
                        UiRenderer.drawScrollText(GameData.purchaseDescTexts[1], 5, 30, GameData.screenWidth - 10, 300, 0, -1, 1);
                    }
                    UiRenderer.drawOkButton(0, bottomY);
                    UiRenderer.drawReturnButton(rightX, bottomY);
                    break;
                case 36:
                    UiRenderer.drawBottomDialog(GameData.toQQCenterText);
                    break;
                case 37: {
                    int highlighted = 0;
                    int width = GameData.screenWidth;
                    int height = GameData.screenHeight;
                    int left = (GameData.screenWidth - width) / 2;
                    int top = (GameData.screenHeight - height) / 2;
                    UiRenderer.drawPanel(left, top, width, height, 0);
                    if (GameData.rankSide == 0) {
                        UiRenderer.drawTextWithShadow("\u90aa\u6d3e\u5341\u5927\u9ad8\u624b", left + 10, top + 2, -16410903, 0);
                    } else {
                        UiRenderer.drawTextWithShadow("\u6b63\u6d3e\u5341\u5927\u9ad8\u624b", left + 10, top + 2, -1063680, 0);
                    }
                    UiRenderer.drawTextWithShadow("\u6311\u6218\u4e66", left + width - 90, top + 2, -35981, 0);
                    UiRenderer.drawNumber(GameData.numFont1, left + width - 25, top + 3, saveData.values[7], 0);
                    UiRenderer.drawTextWithShadow(GameData.levelLabel, left + 5, top + 27, -14160128, 0);
                    UiRenderer.drawTextWithShadow(GameData.scoreLabel, left + 60, top + 27, -14160128, 0);
                    UiRenderer.drawTextWithShadow("\u540d\u79f0", left + 120, top + 27, -14160128, 0);
                    UiRenderer.graphics.setColor(-1);
                    UiRenderer.graphics.drawLine(0, top + 51, GameData.screenWidth, top + 51);
                    // Entries below the highlighted count are drawn in the accent colour.
                    if (GameData.highlightedEntries != null) {
                        highlighted = GameData.highlightedEntries.length;
                    }
                    if (GameData.rankEntries != null) {
                        for (int i = 0; i < GameData.rankEntries.length; i++) {
                            UiRenderer.drawNumber(GameData.numFont1, left + 5, top + 55 + i * 24, GameData.rankEntries[i].level, 0);
                            UiRenderer.drawNumber(GameData.numFont12, left + 60, top + 55 + i * 24, GameData.rankEntries[i].score, 0);
                            if (i < highlighted) {
                                UiRenderer.drawTextWithShadow(GameData.rankEntries[i].name, left + 120, top + 55 + i * 24, -1084672, 0);
                            } else {
                                UiRenderer.drawTextWithShadow(GameData.rankEntries[i].name, left + 120, top + 55 + i * 24, -1, 0);
                            }
                        }
                        // Focus follows rankIndex at 24 pixels per row.
                        UiRenderer.drawFocusRect(left + 2, top + 55 + 24 * GameData.rankIndex, width - 4, 22);
                        int softRightX = GameData.screenWidth - 40;
                        int softY = GameData.screenHeight - 20;
                        UiRenderer.drawTextWithShadow("\u5207\u6362\u699c\u5355", 2, softY, -1063680, 1);
                        UiRenderer.drawTextWithShadow("\u79bb\u5f00", softRightX, softY, -1063680, 1);
                        if (GameData.rankDetailOpen == 1) {
                            int boxW = GameData.screenWidth - 40;
                            int boxH = GameData.screenHeight - 40;
                            int boxX = (GameData.screenWidth - boxW) / 2;
                            int boxY = (GameData.screenHeight - boxH) / 2;
                            UiRenderer.drawBackgroundPanel(boxX, boxY, boxW, boxH);
                            UiRenderer.drawTextWithShadow(GameData.rankEntries[GameData.rankIndex].name, boxX + 10, boxY + 5, -14160128, 0);
                            UiRenderer.drawTextWithShadow(GameData.levelLabel, boxX + 5, boxY + 30, -9787932, 0);
                            UiRenderer.drawNumber(GameData.numFont1, boxX + 55, boxY + 30, GameData.rankEntries[GameData.rankIndex].level, 0);
                            UiRenderer.drawTextWithShadow(GameData.winsLabel, boxX + 100, boxY + 30, -9787932, 0);
                            UiRenderer.drawNumber(GameData.numFont1, boxX + 150, boxY + 30, GameData.rankEntries[GameData.rankIndex].wins, 0);
                            UiRenderer.drawTextWithShadow(GameData.scoreLabel, boxX + 5, boxY + 60, -9787932, 0);
                            UiRenderer.drawNumber(GameData.numFont1, boxX + 55, boxY + 60, GameData.rankEntries[GameData.rankIndex].score, 0);
                            UiRenderer.drawTextWithShadow(GameData.lossesLabel, boxX + 100, boxY + 60, -9787932, 0);
                            UiRenderer.drawNumber(GameData.numFont1, boxX + 150, boxY + 60, GameData.rankEntries[GameData.rankIndex].losses, 0);
                            UiRenderer.drawTextWithShadow(GameData.hpLabel, boxX + 5, boxY + 90, -1084672, 0);
                            UiRenderer.drawNumber(GameData.numFont1, boxX + 55, boxY + 90, GameData.rankEntries[GameData.rankIndex].hp, 0);
                            UiRenderer.drawTextWithShadow(GameData.mpLabel, boxX + 100, boxY + 90, -1084672, 0);
                            UiRenderer.drawNumber(GameData.numFont1, boxX + 150, boxY + 90, GameData.rankEntries[GameData.rankIndex].mp, 0);
                            UiRenderer.drawTextWithShadow(GameData.attackLabel, boxX + 5, boxY + 120, -1084672, 0);
                            UiRenderer.drawNumber(GameData.numFont1, boxX + 55, boxY + 120, GameData.rankEntries[GameData.rankIndex].attack, 0);
                            UiRenderer.drawTextWithShadow(GameData.defenseLabel, boxX + 100, boxY + 120, -1084672, 0);
                            UiRenderer.drawNumber(GameData.numFont1, boxX + 150, boxY + 120, GameData.rankEntries[GameData.rankIndex].defense, 0);
                            UiRenderer.drawTextWithShadow("\u6311\u6218", boxX + 2, boxY + boxH - 24, -1063680, 1);
                            UiRenderer.drawTextWithShadow("\u8fd4\u56de", boxX + boxW - 42, boxY + boxH - 24, -1063680, 1);
                        }
                        // For the first 90 ticks on the screen a hint box shows challenge books
                        // over the spending total.
                        if (GameData.rankTicks < 90) {
                            int boxW = GameData.screenWidth - 40;
                            int boxH = GameData.screenHeight - 40;
                            int boxX = (GameData.screenWidth - boxW) / 2;
                            int boxY = (GameData.screenHeight - boxH) / 2;
                            UiRenderer.drawBackgroundPanel(boxX, boxY, boxW, boxH);
                            UiRenderer.drawScrollText("\u6bcf\u5929\u83b7\u5f97\u7684\u6311\u6218\u4e66\u6570\u91cf\uff0c\u7b49\u4e8e\u5df2\u6d88\u8d39\u91d1\u989d",
                                    boxX + 10, boxY + 10, boxW - 20, boxH, 0, -1, 0);
                            UiRenderer.drawTextWithShadow("\u6311\u6218\u4e66", boxX + 10, boxY + 120, -1084672, 0);
                            UiRenderer.drawNumberPair(GameData.numFont1, boxX + 70, boxY + 120, saveData.values[7], saveData.values[1]);
                        }
                    }
                    break;
                }
                case 38: {
                    int width = GameData.screenWidth;
                    int height = GameData.screenHeight;
                    int left = (GameData.screenWidth - width) / 2;
                    int top = (GameData.screenHeight - height) / 2;
                    UiRenderer.drawPanel(left, top, width, height, 0);
                    UiRenderer.drawTextWithShadow("\u79ef\u5206\u699c\u5355", left + 80, top + 2, -16410903, 0);
                    // While waiting only the loading text is drawn.
                    if (GameData.networkTicks > 0) {
                        UiRenderer.drawTextWithShadow("\u6b63\u4ece\u7f51\u7edc\u8bfb\u53d6\u6570\u636e...", left + 10, top + 100, -14160128, 0);
                        break;
                    }
                    UiRenderer.drawTextWithShadow("\u6392\u540d", left + 5, top + 27, -14160128, 0);
                    UiRenderer.drawTextWithShadow("\u5206\u6570", left + 60, top + 27, -14160128, 0);
                    UiRenderer.drawTextWithShadow("QQ\u6635\u79f0", left + 120, top + 27, -14160128, 0);
                    UiRenderer.graphics.setColor(-1);
                    UiRenderer.graphics.drawLine(0, top + 51, GameData.screenWidth, top + 51);
                    for (int i = 0; i < GameData.leaderboardScores.length; i++) {
                        UiRenderer.drawNumber(GameData.numFont1, left + 5, top + 55 + i * 24, i + 1, 0);
                        UiRenderer.drawTextWithShadow(GameData.leaderboardScores[i], left + 60, top + 55 + i * 24, -1084672, 0);
                        UiRenderer.drawTextWithShadow(GameData.leaderboardNames[i], left + 120, top + 55 + i * 24, -1084672, 0);
                    }
                    int softRightX = GameData.screenWidth - 40;
                    int softY = GameData.screenHeight - 20;
                    UiRenderer.drawTextWithShadow("QQ\u793e\u533a", 2, softY, -1063680, 1);
                    UiRenderer.drawTextWithShadow("\u8fd4\u56de", softRightX, softY, -1063680, 1);
                    break;
                }
                case 39:
                    drawUploadPrompt(2);
                    break;
                case 40:
                    drawUploadPrompt(1);
                    break;
                case 41: {
                    int width = GameData.screenWidth;
                    int height = GameData.screenHeight;
                    int left = (GameData.screenWidth - width) / 2;
                    int top = (GameData.screenHeight - height) / 2;
                    UiRenderer.drawPanel(left, top, width, height, 0);
                    UiRenderer.drawScrollText(GameData.networkStatusText, left + 10, top + 30, width - 20, height, 0, -1, 0);
                    UiRenderer.drawTextWithShadow("QQ\u793e\u533a", 2, top + height - 20, -1063680, 0);
                    UiRenderer.drawTextWithShadow("\u8fd4\u56de", left + width - 42, top + height - 20, -1063680, 0);
                    break;
                }
                case 42:
                    drawUploadPrompt(3);
                    break;
                case 43:
                    yuAnimation.draw();
                    break;
                case 44:
                    diceGame.draw();
                    break;
                default:
                    break;
            }
            // Message, banner and the SMS overlay follow each screen; smsState 1 shows the sending
            // box, 2 the result, where smsResult 3 means success.
            UiRenderer.drawMessage();
            UiRenderer.drawBanner();
            if (GameData.smsState == 1) {
                UiRenderer.drawTextBox("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u7a0d\u7b49...");
                return;
            }
            if (GameData.smsState == 2) {
                if (GameData.smsResult == 3) {
                    UiRenderer.drawSmallDialog(GameData.purchaseResultTexts[GameData.smsProduct]);
                    return;
                }
                UiRenderer.drawSmallDialog("\u53d1\u9001\u77ed\u4fe1\u5931\u8d25\uff01");
            }
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Game-over text with the revive stone count (item 59) drawn six characters in.
     */
    private void drawGameOver() {
        UiRenderer.clearScreen(-12234169);
        UiRenderer.drawScrollText("\u6e38\u620f\u7ed3\u675f\uff01&&\u8981\u4f7f\u7528\u590d\u6d3b\u77f3\u5417\uff1f\uff08\u539f\u5730\u6ee1\u8840\u590d\u6d3b\uff09",
                5, 30, GameData.screenWidth - 10, 300, 0, -1, 1);
        UiRenderer.drawTextWithShadow("\u590d\u6d3b\u77f3\u6570\u91cf\uff1a", 5, 120, -1063680, 1);
        UiRenderer.drawNumber(GameData.numFont1, 5 + UiRenderer.charWidth * 6, 120, player.hero.bag.countItem(59), 0);
    }

    /**
     * Title image and its reflection, then the current menu item centred between two arrows; the
     * clip is reset to the full screen after the reflection.
     */
    private static void drawMainMenu() {
        int centerX = (GameData.screenWidth - 80) / 2;
        int labelY = GameData.screenHeight - 60;
        UiRenderer.graphics.drawImage(UiRenderer.titleImage, 0, 0, 20);
        UiRenderer.drawWaterReflection(UiRenderer.titleImage, true, 0, 220, 240, 50, 0, 270, 20);
        UiRenderer.graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        UiRenderer.graphics.drawImage(UiRenderer.tabImage, GameData.screenWidth / 2, labelY - 8, 17);
        UiRenderer.drawIconLeft(centerX - 20, labelY + 5);
        UiRenderer.drawIconRight(centerX + 95, labelY + 5);
        int textX = (GameData.screenWidth - GameData.mainMenuItems[GameData.mainMenuIndex].length() * UiRenderer.charWidth) / 2;
        UiRenderer.drawTextWithShadow(GameData.mainMenuItems[GameData.mainMenuIndex], textX, labelY, -1, 0);
    }

    /**
     * Three slot bars with the selected one highlighted; filled slots show their save number
     * (column 0) and level (column 2).
     */
    private void drawSaveSlots() {
        UiRenderer.drawPanel(0, 0, GameData.screenWidth, GameData.screenHeight, -12234169);
        int titleWidth = UiRenderer.charWidth << 2;
        UiRenderer.drawTextWithShadow(GameData.chooseSaveText, (GameData.screenWidth - titleWidth) / 2, 10, -14160128, 1);
        int left = (GameData.screenWidth - 200) / 2;
        for (int i = 0; i < 3; i++) {
            if (i == saveSlotIndex) {
                UiRenderer.drawPanel(left, 100 + i * 50, 200, 40, -16410903);
            } else {
                UiRenderer.drawPanel(left, 100 + i * 50, 200, 40, -16777216);
            }
            if (saveData.slots[i][1] <= 0) {
                UiRenderer.drawTextWithShadow(GameData.emptyLabel, left + 5, 100 + i * 50 + 10, -986896, 1);
            } else {
                UiRenderer.drawTextWithShadow(GameData.indexHeader, left + 5, 100 + i * 50 + 10, -986896, 1);
                UiRenderer.drawNumber(GameData.numFont2, left + 42, 100 + i * 50 + 12, saveData.slots[i][0], 0);
                UiRenderer.drawTextWithShadow(GameData.levelLabel, left + 80, 100 + i * 50 + 10, -986896, 1);
                UiRenderer.drawNumber(GameData.numFont2, left + 117, 100 + i * 50 + 12, saveData.slots[i][2], 0);
            }
        }
    }

    /**
     * The recipe column works like the menu columns, beside a material panel; in craftMode 2 it
     * adds the count from craftInfo[8] over craftInfo[9] and an equipped tag for slot
     * craftInfo[7].
     */
    private void drawForge() {
        UiRenderer.drawWideBar(0, 0);
        int row = 0;
        for (int i = GameData.forgeIndex; i < GameData.recipeIds.length; i++) {
            UiRenderer.drawTextWithShadow(GameData.recipeNames[i], 8, 120 + row * 30, UiRenderer.grayRamp[row], 1);
            if (++row > 3) {
                break;
            }
        }
        row = 0;
        for (int i = GameData.forgeIndex; i >= 0; i--) {
            UiRenderer.drawTextWithShadow(GameData.recipeNames[i], 8, 120 - row * 30, UiRenderer.grayRamp[row], 1);
            if (++row > 3) {
                break;
            }
        }
        UiRenderer.drawFocusRect(8, 115, 65, 30);
        UiRenderer.drawPanel(80, 30, 160, 290, -12234169);
        UiRenderer.drawTextWithShadow(GameData.materialNeededLabel, 88, 40, -1063680, 1);
        UiRenderer.drawTextWithShadow(GameData.requiredText, 88, 60, -1, 1);
        UiRenderer.drawTextWithShadow(GameData.materialOwnedLabel, 88, 90, -1063680, 1);
        UiRenderer.drawTextWithShadow(GameData.ownedText, 88, 110, -1, 1);
        UiRenderer.drawTextWithShadow(GameData.craftStatusText, 88, 280, -1084672, 1);
        if (GameData.craftMode == 2) {
            UiRenderer.drawTextWithShadow(GameData.enhanceCountLabel, 88, 140, -1063680, 1);
            UiRenderer.drawNumberPair(GameData.numFont1, 180, 144, GameData.craftInfo[8], GameData.craftInfo[9]);
            int slot = GameData.craftInfo[7];
            if (player.hero.bag.slots[slot][8] > 0) {
                UiRenderer.drawTextWithShadow("\u88c5\u5907\u4e2d", 88, 170, -14160128, 1);
            }
        }
        UiRenderer.drawTopBar(0, 0);
        // The title comes from forgeScreenTitles by screen: 28, 29 and 30 use entries 0 to 2.
        if (screenState == 28) {
            UiRenderer.drawTextWithShadow(GameData.forgeScreenTitles[0], 90, 5, -9787932, 1);
        }
        if (screenState == 29) {
            UiRenderer.drawTextWithShadow(GameData.forgeScreenTitles[1], 90, 5, -9787932, 1);
        }
        if (screenState == 30) {
            UiRenderer.drawTextWithShadow(GameData.forgeScreenTitles[2], 90, 5, -9787932, 1);
        }
        // forgeState 1 shows the confirmation, 2 plays the skill sprite for the craft mode.
        switch (GameData.forgeState) {
            case 1:
                UiRenderer.drawBottomDialog(GameData.forgeScreenTitles[GameData.craftMode - 1]);
                return;
            case 2:
                UiRenderer.drawPanel(0, (GameData.screenHeight - 120) / 2, GameData.screenWidth, 120, -16777216);
                GameData.skillSprites[GameData.craftMode].paint(UiRenderer.graphics, 0, -50);
                break;
            default:
                break;
        }
    }

    /**
     * Full-screen upload offer: kind 1 shows the score, 2 the active achievement and 3 the beaten
     * opponent.
     */
    private static void drawUploadPrompt(int kind) {
        int width = GameData.screenWidth;
        int height = GameData.screenHeight;
        int left = (GameData.screenWidth - width) / 2;
        int top = (GameData.screenHeight - height) / 2;
        UiRenderer.drawPanel(left, top, width, height, 0);
        if (kind == 1) {
            UiRenderer.drawTextWithShadow("\u4f60\u83b7\u5f97\u7684\u79ef\u5206\u4e3a\uff1a", left + 10, top + 10, -1, 0);
            UiRenderer.drawNumber(GameData.numFont1, left + 10, top + 30, saveData.values[8], 0);
        }
        if (kind == 2) {
            UiRenderer.drawTextWithShadow("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a", left + 10, top + 10, -1, 0);
            UiRenderer.drawTextWithShadow(GameData.achievementNames[achievements.activeIndex], left + 10, top + 30, -1, 0);
        }
        if (kind == 3) {
            UiRenderer.drawTextWithShadow("\u606d\u559c\u4f60\u6218\u80dc\u4e86\u9ad8\u624b\uff1a", left + 10, top + 10, -1, 0);
            UiRenderer.drawTextWithShadow(GameData.opponentName, left + 10, top + 30, -1, 0);
        }
        UiRenderer.drawScrollText("\u70b9\u51fb\u4e0a\u4f20\u5373\u53ef\u4fdd\u5b58\u81f3\u793e\u533a\u5e76\u4e0e\u5176\u4ed6QQ\u73a9\u5bb6\u5206\u4eab\uff01",
                left + 10, top + 60, width - 20, height, 0, -1, 0);
        UiRenderer.drawTextWithShadow("\u514d\u8d39\u4e0a\u4f20", 2, top + height - 20, -1063680, 0);
        UiRenderer.drawTextWithShadow("\u53d6\u6d88", left + width - 42, top + height - 20, -1063680, 0);
    }

    /**
     * Writes the slot record in the exact order startGame reads it. The narrowing casts keep only
     * the low 16 or 8 bits. A write failure leaves the slot summary and the profile as they were.
     */
    private void saveGame(int slot) {
        // Nothing is written without a scene or for slot 0, which names the profile record.
        if (player != null && slot > 0) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            try {
                // The store is created if missing; an existing first record is overwritten below.
                RecordStore store = RecordStore.openRecordStore(saveSlotNames[slot], true);
                out.writeShort((short) player.sceneId);
                out.writeShort((short) player.actorCount);
                out.writeShort((short) GameData.heroType);
                // For each actor, stats[0..6] are written, then stats[7] as the kind byte that the
                // loader passes to createActor.
                for (int i = 1; i < player.actorCount; i++) {
                    for (int j = 0; j < 7; j++) {
                        out.writeByte((byte) player.actors[i].stats[j]);
                    }
                    out.writeByte((byte) player.actors[i].stats[7]);
                    out.writeByte((byte) player.actors[i].stats[9]);
                    out.writeShort((short) player.actors[i].stats[18]);
                }
                out.writeUTF(GameData.npcNames[GameData.heroType]);
                for (int i = 0; i < player.hero.attrs.length; i++) {
                    out.writeInt(player.hero.attrs[i]);
                }
                for (int i = 0; i < player.hero.equipSlots.length; i++) {
                    out.writeShort((short) player.hero.equipSlots[i]);
                }
                for (int i = 0; i < player.hero.skillPower.length; i++) {
                    out.writeShort((short) player.hero.skillPower[i]);
                }
                for (int i = 0; i < player.hero.skillExp.length; i++) {
                    out.writeShort((short) player.hero.skillExp[i]);
                }
                for (int i = 0; i < player.hero.extra.length; i++) {
                    out.writeByte(player.hero.extra[i]);
                }
                out.writeShort((short) player.partySize);
                for (int i = 0; i < player.partySize; i++) {
                    if (player.party[i] != null) {
                        out.writeShort((short) player.party[i].stats[0]);
                        out.writeShort((short) player.party[i].attrs[36]);
                        out.writeShort((short) player.party[i].attrs[37]);
                        out.writeShort((short) player.party[i].attrs[3]);
                        out.writeShort((short) player.party[i].attrs[4]);
                        out.writeShort((short) player.party[i].attrs[5]);
                        out.writeShort((short) player.party[i].attrs[6]);
                        out.writeShort((short) player.party[i].attrs[44]);
                        out.writeShort((short) player.party[i].attrs[45]);
                        out.writeShort((short) player.party[i].attrs[46]);
                        out.writeShort((short) player.party[i].attrs[47]);
                    } else {
                        out.writeShort(0);
                    }
                }
                out.writeShort((short) player.hero.bag.rowCount);
                int[][] slots = player.hero.bag.slots;
                for (int i = 0; i < player.hero.bag.rowCount; i++) {
                    for (int j = 0; j < slots[0].length; j++) {
                        out.writeShort((short) slots[i][j]);
                    }
                }
                for (int i = 0; i < MapScene.acceptedQuests.length; i++) {
                    out.writeByte((byte) MapScene.acceptedQuests[i]);
                }
                out.writeByte((byte) MapScene.acceptedQuestCount);
                out.writeByte((byte) MapScene.questDoneTimer);
                for (int i = 0; i < player.questLog.questCount; i++) {
                    out.writeByte((byte) player.questLog.data[i][3]);
                    out.writeByte((byte) player.questLog.data[i][8]);
                }
                for (int i = 0; i < player.dialog.slots.length; i++) {
                    out.writeByte((byte) player.dialog.slots[i][1]);
                }
                for (int i = 0; i < GameData.powerDefs.length; i++) {
                    out.writeByte((byte) GameData.powerDefs[i][2]);
                    out.writeByte((byte) GameData.powerDefs[i][3]);
                }
                for (int i = 0; i < GameData.sceneDefs.length; i++) {
                    out.writeByte((byte) GameData.sceneDefs[i][10]);
                }
                for (int i = 0; i < achievements.table.length; i++) {
                    out.writeByte((byte) achievements.table[i][1]);
                }
                for (int i = 0; i < GameData.hintShown.length; i++) {
                    out.writeByte(GameData.hintShown[i]);
                }
                out.writeUTF(GameData.profileText);
                out.flush();
                // Record 1 is reused once it exists, so each slot keeps a single record.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
                } else {
                    store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
                }
                stream.close();
                out.close();
                store.closeRecordStore();
            } catch (Exception e1) {
                return;
            }
            // Saves are numbered by a running counter in values[0]; slot is 1-based here, so its
            // summary goes to slots[slot - 1] with the filled flag and hero level, and the profile
            // is rewritten.
            saveData.values[0]++;
            saveData.slots[slot - 1][0] = saveData.values[0];
            saveData.slots[slot - 1][1] = 1;
            saveData.slots[slot - 1][2] = player.hero.attrs[36];
            saveAchievements();
            return;
        }
    }

    /**
     * Writes the profile record: each value, each slot summary field and column 6 of each
     * achievement row, all as ints, in the order loadAchievements reads. Returns true on success
     * and false on any failure; the record is replaced in one setRecord or addRecord call.
     */
    private boolean saveAchievements() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            RecordStore store = RecordStore.openRecordStore(saveSlotNames[0], true);
            for (int i = 0; i < saveData.values.length; i++) {
                out.writeInt(saveData.values[i]);
            }
            for (int i = 0; i < saveData.slots.length; i++) {
                for (int j = 0; j < saveData.slots[0].length; j++) {
                    out.writeInt(saveData.slots[i][j]);
                }
            }
            for (int i = 0; i < achievements.table.length; i++) {
                out.writeInt(achievements.table[i][6]);
            }
            out.flush();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
            } else {
                store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            }
            stream.close();
            out.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Reads the profile record back in the order saveAchievements writes it. The store is not
     * created here; when it is missing the open throws, the exception is swallowed and saveData
     * keeps its defaults.
     */
    private boolean loadAchievements() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(saveSlotNames[0], false)).getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                for (int i = 0; i < saveData.values.length; i++) {
                    saveData.values[i] = in.readInt();
                }
                for (int i = 0; i < saveData.slots.length; i++) {
                    for (int j = 0; j < saveData.slots[0].length; j++) {
                        saveData.slots[i][j] = in.readInt();
                    }
                }
                for (int i = 0; i < achievements.table.length; i++) {
                    achievements.table[i][6] = in.readInt();
                }
                stream.close();
                in.close();
            }
            store.closeRecordStore();
        } catch (Exception e1) {}
        return false;
    }

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        // Identity permutation first, then one pass of swaps driven by the key.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // j adds the state byte and the key byte for position i, cycling through the key; the
            // bytes are signed, but the & 0xff on the sum gives the same index as unsigned
            // arithmetic would.
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }
        // The output counters start at 0 for rc4Crypt.
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hashes the string's default-encoding bytes from last to first: starting from 147, multiply
     * by 147 and xor in the byte, so "A" alone gives 147 * 147 = 21609, xor 65 = 21544. Bytes are
     * signed, so bytes above 127 xor in as negative values, and overflow wraps.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e1) {
            return hash;
        }
    }

    /**
     * Clock time once the game has started, 0 before.
     */
    public static long currentTimeIfStarted() {
        if (startedFlag >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null until the game has started. With a class the name is resolved by that class;
     * without one a leading slash is added and the name is resolved from the archive root.
     */
    public static InputStream openResource(Class clazz, String name) {
        if (startedFlag >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Each character has 1 subtracted and is then xored with its position, starting at 0; mask
     * counts the positions.
     */
    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int mask = (char) 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ mask++);
        }
        return new String(chars);
    }

    /**
     * Generates one key-stream byte per input byte and xors it in; i and j are stored back, so
     * consecutive calls continue one stream. Source and destination may be different arrays at
     * their own offsets.
     */
    private void rc4Crypt(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
            dst[dstOffset + n] = (byte) (src[srcOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    // SHA-1 state reset
    private final void shaReset() {
        // Standard SHA-1 starting values in signed form; a new buffer and schedule are allocated
        // because shaFinish releases them.
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        shaH3 = 271733878;
        shaH4 = 0;
        shaByteCount = 0L;
        shaBufferLen = 0;
        shaH4 = -1009589776;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    /**
     * Big-endian store of the four bytes of value.
     */
    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    private void shaBlock(byte[] block, int offset) {
        int[] words = shaWords;
        int i = 0;
        // Reads the 16 big-endian words of the block; the first byte needs no mask because
        // shifting left by 24 drops its sign-extended bits.
        while (i < 16) {
            words[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        // Schedule words 16 to 79: the xor of the words 3, 8, 14 and 16 back, rotated left by 1.
        for (int t = 16; t < 80; t++) {
            int x = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = x << 1 | x >>> 31;
        }
        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = shaH3;
        int e = shaH4;
        int t;
        // Four groups of 20 rounds, each with its own mixing function and SHA-1 round constant in
        // signed form; every round rotates a left by 5 and b left by 30.
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        // The block result is added into the chaining values and 512 bits are counted.
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        shaByteCount += 512L;
    }

    /**
     * Pads the buffered tail with a 0x80 byte, zeros to byte 56 and the 64-bit bit length
     * big-endian. When more than 55 bytes were buffered the length no longer fits, so an extra
     * zero-filled block is processed first. For example, 23 buffered bytes and no earlier blocks
     * get 0x80 at 23, zeros to 56 and a length of 184 bits.
     */
    private final void shaFinish(byte[] out, int offset) {
        byte[] buffer = shaBuffer;
        if (buffer != null) {
            int length = shaBufferLen;
            long bitCount = shaByteCount + (length << 3);
            buffer[length++] = (byte) -128;
            if (length > 56) {
                while (length < 64) {
                    buffer[length++] = (byte) 0;
                }
                shaBlock(buffer, 0);
                length = 0;
            }
            while (length < 56) {
                buffer[length++] = (byte) 0;
            }
            putInt(buffer, 56, (int) (bitCount >> 32));
            putInt(buffer, 60, (int) bitCount);
            shaBlock(buffer, 0);
            // Buffer and schedule are released, so a second call skips padding and writes the same
            // hash again.
            shaBuffer = null;
            shaWords = null;
        }
        // The five chaining values, big-endian, form the 20-byte result.
        putInt(out, offset, shaH0);
        putInt(out, offset + 4, shaH1);
        putInt(out, offset + 8, shaH2);
        putInt(out, offset + 12, shaH3);
        putInt(out, offset + 16, shaH4);
    }

    /**
     * Returns a fresh 20-byte SHA-1 of everything passed to shaUpdate since shaReset.
     */
    private final byte[] shaDigest() {
        byte[] digest = new byte[20];
        shaFinish(digest, 0);
        return digest;
    }

    /**
     * A partly filled buffer is topped up and processed first when the input can complete it;
     * whole 64-byte blocks are then hashed straight from data, and the remainder, under 64 bytes,
     * is buffered.
     */
    private final void shaUpdate(byte[] data, int offset, int length) {
        if (shaBufferLen > 0) {
            int free = 64 - shaBufferLen;
            if (length >= free) {
                System.arraycopy(data, offset, shaBuffer, shaBufferLen, free);
                shaBlock(shaBuffer, 0);
                shaBufferLen = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            shaBlock(data, offset);
            offset += 64;
        }
        System.arraycopy(data, offset, shaBuffer, shaBufferLen, length);
        shaBufferLen += length;
    }

    /**
     * Null when nothing is shown or before the game has started; otherwise the Display's current
     * screen.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : startedFlag < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Raised once, at the end of run's splash loop.
     */
    private void markStarted() {
        startedFlag++;
    }

    /**
     * Big-endian read of four bytes, each masked to unsigned.
     */
    private static int getInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    // decrypts the resource: RC4 keyed by SHA-1 of header and key, then verifies the SHA-1 trailer
    private byte[] decrypt(byte[] key, byte[] data) {
        int length = data.length;
        // Input layout: a format byte that must equal keyMaterialByte, seven header bytes, then
        // the encrypted part; 36 bytes is the shortest accepted length (8 header, 8 inner size and
        // marker, 20 digest). Anything else throws IllegalArgumentException.
        if (length >= 36 && data[0] == keyMaterialByte) {
            // The RC4 key is the 20-byte SHA-1 of header bytes 1 to 7 followed by the caller's
            // key.
            shaReset();
            shaUpdate(data, 1, 7);
            shaUpdate(key, 0, key.length);
            rc4Init(shaDigest());
            // Everything after the 8 header bytes is decrypted.
            byte[] plain = new byte[length - 8];
            rc4Crypt(data, 8, plain, 0, length - 8);
            // The last 20 plain bytes must equal the SHA-1 of the 8 header bytes followed by all
            // plain bytes before the digest; any mismatch throws.
            shaReset();
            shaUpdate(data, 0, 8);
            shaUpdate(plain, 0, length - 28);
            byte[] digest = shaDigest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            // Plain bytes 0 to 3 give the result size and bytes 4 to 7 a marker that must be -1;
            // the payload starts at plain byte 8 and is length - 36 bytes long, so 9370 input
            // bytes give 9334.
            int size = getInt(plain, 0);
            int marker = getInt(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds the 16-byte key from two 8-character strings passed through decodeString and decrypts
     * resourceData with it; getBytes uses the default encoding. Any failure, including a rejected
     * resource, returns null.
     */
    private byte[] decryptResource() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("3a1ga61e").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("6egaa7@6").getBytes(), 0, key, 8, 8);
            return decrypt(key, resourceData);
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * The first 80 payload bytes are 20 big-endian ints kept as decimal strings for paint and the
     * checks, and the rest is the splash image. A null payload fails on its first read, and the
     * catch then ends the app.
     */
    private void loadSplash() {
        try {
            resourceData = decryptResource();
            int offset = 0;
            for (int i = 0; i < obfuscatedStrings.length; i++) {
                obfuscatedStrings[i] = "" + ((resourceData[offset] & 0xff) << 24 | (resourceData[offset + 1] & 0xff) << 16
                        | (resourceData[offset + 2] & 0xff) << 8 | resourceData[offset + 3] & 0xff);
                offset += 4;
            }
            // createImage decodes from offset 80 to the end of the payload.
            splashImage = Image.createImage(resourceData, 80, resourceData.length - 80);
            // The payload is released once it has been split.
            resourceData = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e1) {
            resourceData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Black copies one pixel up, left, right and down outline the white text drawn last; anchor 20
     * is top-left.
     */
    private static final void drawOutlinedText(Graphics graphics, String s, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(s, x, y - 1, 20);
        graphics.drawString(s, x - 1, y, 20);
        graphics.drawString(s, x + 1, y, 20);
        graphics.drawString(s, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, x, y, 20);
    }

    /**
     * Hands over to the MIDlet, which must be a GTS: initGame, then showGame.
     */
    public void launchGame() throws Exception {
        ((GTS) midlet).initGame();
        ((GTS) midlet).showGame();
    }

    private void tick() {}

    /**
     * midlet is stored before loadSplash because a failed splash calls notifyDestroyed on it; then
     * the canvas goes full screen and is shown. start runs the splash timer.
     */
    public GameCanvas(MIDlet owner) {
        frameDelay = 64;
        frameLimit = 2048L;
        elapsedTime = 0L;
        midlet = owner;
        loadSplash();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Counts splash time only while the canvas is shown: each shown frame repaints, sleeps out the
     * rest of its 64 ms and adds 64, so 32 shown frames end the loop.
     */
    public void run() {
        while (elapsedTime < frameLimit) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                tick();
                repaint();
                // serviceRepaints makes the pending paint happen within this frame, so paint
                // transforms one string per counted frame.
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - start);
                if (spent < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - spent);
                    } catch (Exception e1) {}
                    elapsedTime += (long) frameDelay;
                    continue;
                }
                elapsedTime += (long) frameDelay;
            }
        }
        // The started flag is raised before launching, so the helpers gated on it work for the
        // game; a launch failure is swallowed.
        markStarted();
        try {
            launchGame();
        } catch (Exception e1) {}
    }

    /**
     * Runs the splash loop on its own thread.
     */
    public void start() {
        new Thread(this).start();
    }

    /**
     * Before the game starts each paint transforms one more of the 20 strings and draws the splash
     * centred on black (anchor 3 centres both ways); the 32 counted frames are enough for all 20.
     * After the start this method draws nothing.
     */
    public void paint(Graphics graphics) {
        if (startedFlag < 1) {
            if (decodeCount < 20) {
                obfuscatedStrings[decodeCount] = decodeString(obfuscatedStrings[decodeCount]);
                decodeCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * True when seedConst13 differs from the hash of entry 13 minus elapsedTime; elapsedTime is
     * 2048 after the splash, so the hash must be exactly 2048 above the stored value.
     */
    public static boolean integrityFailed13() {
        return seedConst13 != hashString(obfuscatedStrings[13]) - elapsedTime;
    }

    /**
     * The same test for entry 6, with the int constant widened to long for the comparison.
     */
    public static boolean integrityFailed6() {
        return seedConst6 != hashString(obfuscatedStrings[6]) - elapsedTime;
    }

    /**
     * The same test for entry 4 against seedConst4.
     */
    public static boolean integrityFailed4() {
        return seedConst4 != hashString(obfuscatedStrings[4]) - elapsedTime;
    }

    /**
     * The same test for entry 0 against seedConst0; true means the values differ.
     */
    public static boolean checkSeed0() {
        return seedConst0 != hashString(obfuscatedStrings[0]) - elapsedTime;
    }

    /**
     * The same test for entry 1 against the long constant seedConst1.
     */
    public static boolean checkSeed1() {
        return seedConst1 != hashString(obfuscatedStrings[1]) - elapsedTime;
    }
}
