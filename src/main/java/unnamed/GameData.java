/*
 * Keeps the game's settings, Chinese interface texts, images, sprite tables, battle counters and
 * ranking data as static fields. Class initialization runs the static block once; it fills the
 * menu, shop, purchase, achievement and tutorial text tables and sets starting values such as the
 * tile size, the stock capacity, the starting stat ranges and the chest and AI tables. Fields the
 * block does not touch keep Java defaults: 0 for numbers and null for strings, arrays and images,
 * so each must be assigned before it is dereferenced. Several tables are read in parallel by
 * index, such as achievementNames with achievementDescriptions and shopItemNames with
 * shopItemDescs, so their order and length must change together.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Process-wide static state for menus, maps, battle and text. Every field is static and non-final
 * except chestItemIds and aiRanges, so every screen reads and writes one shared copy, and
 * values persist until something resets them.
 */
public final class GameData {
    public static int screenTicks = 0;//帧计数
    public static int topMargin = 50;//顶部判定区域
    /**
     * Start at 240 by 320, a portrait layout; they are plain mutable fields, so code that learns
     * the real canvas size can overwrite them, and layout values such as topMargin (50) and
     * itemHeight (20) do not rescale on their own.
     */
    public static int screenWidth = 240;//屏幕宽
    public static int screenHeight = 320;//屏幕高
    /**
     * Both offsets start at 0, the map origin, and the static block does not reset them, so a
     * value left over from one map persists until code sets it again.
     */
    public static int mapScrollX = 0;//地图滚动X
    public static int mapScrollY = 0;//地图滚动Y
    /**
     * The soft keys use negative codes, while MIDP's Canvas reports digit keys with positive
     * character codes (KEY_NUM0 is 48, KEY_POUND 35), so a comparison against these two can never
     * match a digit key.
     */
    public static int softKeyLeft = -21;//确认键
    public static int softKeyRight = -22;//取消键
    /**
     * Each held flag is an int starting at 0; rightHeld and guardHeld follow the same pattern as
     * the commented fields around them.
     */
    public static int fireHeld = 0;//按住攻击键 (fire held)
    public static int upHeld = 0;//按住上 (up held)
    public static int downHeld = 0;//按住下 (down held)
    public static int leftHeld = 0;//按住左 (left held)
    public static int rightHeld = 0;
    public static int guardHeld = 0;
    /**
     * The tap counters start at 0 and are judged against doubleTapThreshold (30) when a direction
     * is pressed a second time.
     */
    public static int upTaps = 0;//上键连按计数 (double tap up)
    public static int hitCount = 0;//当前战斗攻击回合数
    public static int leftTaps = 0;//左键连按计数 (double tap left)
    public static int rightTaps = 0;//右键连按计数 (double tap right)
    /** The tap count above which a second press of a direction counts as a double tap. */
    public static int doubleTapThreshold = 30;
    public static int itemHeight = 20;
    /** Extension of the encoded images; UiRenderer.loadImage decodes names that end in "flt". */
    public static String imageExtension = ".flt";
    
    /**
     * These have no initializer and the static block does not assign them, so both stay null until
     * set; string concatenation with a null field yields the text "null" rather than failing.
     */
    public static String saveDirectory;
    public static String saveFileSuffix;
    
    /**
     * Like the other String[] fields here that the static block leaves alone (the textGroup and
     * hintTexts arrays, optionLabels, missionNames and others), this stays null until assigned, so
     * reading its length first throws NullPointerException.
     */
    public static String[] sceneNames;
    public static String[] textGroupA;
    public static String[] textGroupB;
    public static String[] textGroupC;
    public static String[] textGroupD;
    public static String[] textGroupE;
    public static String[] textGroupF;
    public static String[] textGroupG;
    /**
     * Filled in the static block; mainMenuLast is derived from its length there, so adding or
     * removing an entry keeps the wrap-around limit right with no other edit.
     */
    public static String[] mainMenuItems;
    public static String[] optionLabels;
    public static String[] topMenuItems;
    public static String[] hintTextsA;
    public static String[] hintTextsB;
    public static String[] hintTextsC;
    public static String[] hintTextsD;
    /**
     * Six entries, indices 0 to 5, so any index into it must stay in that range.
     */
    public static String[] martialSkillTypes;
    public static String[] itemCategories;
    public static String[] missionNames;
    public static String[] achievementCategories;
    public static String[] extraMenuItems;
    public static String[] shopPurchaseOptions;
    public static String[] comboMenuItems;
    public static String[] passiveSkillLabels;
    public static String[] trainSettingItems;
    public static String[] trainOnlyItems;
    public static String[] equipActionItems;
    public static String[] useSellItems;//使用出售
    public static String[] sellOnlyItems;//出售
    public static String[] itemActionsExtra;
    public static String lockTitle;
    /**
     * Nineteen entries; index 0 reads "none", so a bonus type of 0 shows as no effect and real
     * bonus labels occupy 1 to 18.
     */
    public static String[] bonusLabels;
    public static String unlockRuleText;
    /**
     * Entries 0 and 1 are the level-up heading and the prompt; entries 2 to 5 are the four growth
     * choices, each worth +10 to a maximum or +2 to attack or defense.
     */
    public static String[] statChoiceLabels;//等级提升
    /**
     * Ten control hints, one per key binding, matching the key layout that tutorialTexts[1] also
     * describes.
     */
    public static String[] helpControlTexts;
    public static String yesLabel;
    public static String noLabel;
    public static String confirmLabel;
    public static String backLabel;
    public static String giveUpLabel;//放弃
    public static String prevPageLabel;
    public static String nextPageLabel;
    public static String backspaceLabel;
    public static String emptyLabel;
    public static String indexHeader;
    public static String levelLabel;
    public static String expHeader;
    public static String countHeader;
    public static String attackLabel;
    public static String defenseLabel;
    public static String hpLabel;
    public static String mpLabel;
    public static String equipLabel;
    public static String dodgeLabel;
    public static String relationLabel;
    public static String pausedText;
    public static String quitConfirmText;
    public static String chooseSaveText;
    public static String gameTipTitle;
    public static String enterNameText;
    public static String timeLabel;
    public static String moneyLabel;
    public static String comboTableLabel;
    public static String hiddenWeaponLabel;//暗器
    public static String airStrikeLabel;
    public static String expPointLabel;//历练值
    public static String martialUpgradeText;//武艺升级
    public static String maxLevelText;//已达顶级！
    public static String equipSuccessText;//装备成功！
    public static String progressLabel;
    public static String noHiddenWeaponText;//没有暗器了
    public static String notEnoughMpText;//内力不足
    public static String powerLabel;
    public static String gatheredOutText;//已经采完了，请过段时间再来
    public static String gainOneText;//得到1个
    public static String holdConfirmRuleText;//按确认键开始&2秒之后再按一次确认键结束
    public static String pressZeroContinueText;
    public static String expGainPrefix;
    public static String moneyGainPrefix;
    public static String itemGainPrefix;
    public static String hitText;//命中
    public static String gotHitText;//被击中
    public static String reviewText;//评价
    public static String killText;//击杀
    public static String shopText;
    public static String bagText;
    public static String settleText;
    public static String bagFullText;
    public static String notEnoughMoneyText;
    public static String tradeDoneText;
    public static String confirmTradeText;
    public static String cancelTradeText;
    public static String noEquipInBagText;
    public static String setInitialValueText;
    public static String resetText;
    public static String startGameText;
    public static String winsLabel;//胜场
    public static String lossesLabel;
    public static String scoreLabel;
    public static String labelTextA;
    public static String labelTextB;
    public static String labelTextC;
    public static String labelTextD;
    public static String labelTextE;
    public static String labelTextF;
    public static String labelTextG;
    public static String labelTextH;
    /**
     * labelTextA to labelTextH and this list are not assigned in the static block, so they stay
     * null until set.
     */
    public static String[] labelTextList;
    public static String materialNeededLabel;
    public static String materialOwnedLabel;
    /**
     * Unlike emptyLabel, which holds "(空)", these three (and emptyLabelD) are not assigned in the
     * static block and stay null, not empty strings.
     */
    public static String emptyLabelA;
    public static String emptyLabelB;
    public static String emptyLabelC;
    public static String enhanceCountLabel;//强化次数
    public static String materialLackText;
    public static String conditionMetText;//条件已满足
    public static String skillLevelLackText;
    public static String enhanceMaxText;
    /**
     * Three titles, one for each of the equipment-making, enhancing and potion-making screens.
     */
    public static String[] forgeScreenTitles;
    public static String recoverHpText;//恢复生命
    public static String emptyLabelD;
    public static String toQQCenterText;//是否转到QQ游戏中心
    public static String emptyText;
    /**
     * Twenty-one names with a blank at index 0, read in parallel with achievementDescriptions
     * below; the pair holds five groups of related titles, each with rising thresholds.
     */
    public static String[] achievementNames;
    public static String[] achievementDescriptions;
    public static String spaceText;//空格
    public static String specialItemDescText;//购买特殊道具复活石
    public static String introStoryText;
    /**
     * Both purchase tables have six entries with a single space at index 0.
     */
    public static String[] purchaseDescTexts;
    public static String[] purchaseResultTexts;
    /**
     * Nine shop entries; shopItemDescs holds the description for the same index, and the prices
     * appear only inside those texts.
     */
    public static String[] shopItemNames;
    public static String[] shopItemDescs;
    /**
     * Four reward tiers; rechargeOptionTexts gives the condition and payout for the same index,
     * rising from 10 to 40 in steps of 10.
     */
    public static String[] rewardTierNames;
    public static String[] rechargeOptionTexts;
    public static String notEnoughCoinsText;
    public static String purchaseDoneText;
    public static String bagFullBuyText;
    public static String alreadyClaimedText;
    public static String claimedText;
    public static String notEnoughSpentText;
    /**
     * Starts and ends with "/", so appending a file name gives a path rooted at the JAR's top
     * level, the form Class.getResourceAsStream treats as absolute.
     */
    public static String missionTextDir;
    /**
     * Every Image field starts null; MIDP's Graphics.drawImage throws NullPointerException for a
     * null image, so each must be loaded before its first draw.
     */
    public static Image imgBackground;
    public static Image imgTitle;
    public static Image imgMenuFrame;
    public static Image imgCursor;
    public static Image imgButton;
    public static Image numFont1;
    public static Image imgEnemyIcon;
    public static Image numFont4;
    public static Image numFont3;
    public static Image numFont6;
    public static Image numFont5;
    public static Image imgNumber;
    public static Image imgHpBar;
    public static Image imgMpBar;
    public static Image unitShadowImage;
    public static Image imgEffectA;
    public static Image imgEffectB;
    public static Image imgEffectC;
    public static Image imgEffectD;
    public static Image imgDialog;
    public static Image imgArrow;
    public static Image imgCoin;
    public static Image imgLogo;
    public static Image imgFrame;
    public static Image imgDoor;
    public static Image dodgeImage;
    public static Image imgPanel;
    public static Image diceImage;
    public static Image imgWeaponGlow;
    public static Image shadowImage;
    /**
     * The Actor, SpriteAnimator and frame arrays start null and are not built in the static block.
     */
    public static Actor[] actorsA;
    public static Actor[] actorsB;
    public static Image[] imgFramesA;
    public static Image[] imgFramesB;
    public static Image[] imgFramesC;
    public static Image[] imgFramesD;
    public static Image[] imgFramesE;
    public static Actor[] actorsC;
    public static SpriteAnimator[] effectSprites;
    public static Actor[] actorsD;
    public static SpriteAnimator[] skillSprites;
    /**
     * The static block sets these three to 0, so music and sound start off and the tutorial counts
     * as not done.
     */
    public static int tutorialDone;//教程结束
    public static int musicOn;//音乐开关
    public static int soundOn;//音效开关
    public static int battleResult;//战斗或掷骰结果: 1 进行中, 2 胜, 3 负; 处理后乘以10
    /**
     * These definition tables start null and are not built in the static block.
     */
    public static int[][] npcDefs;
    public static int[] npcTypeCounts;
    public static int[][] sceneDefs;
    public static int[][] skillDefs;
    public static int[][] powerDefs;
    public static int[] mapDoorList;
    public static int pauseFlag;//暂停
    /**
     * Set to 8 in the static block; mapWidth, mapHeight and cameraLimit start at 0.
     */
    public static int tileSize;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraLimit;
    public static int stockCapacity;
    public static int lastRewardTier;
    public static int shakeFrames;
    public static int wipeStep;
    public static int battleMode;
    public static int levelUpPending;
    public static int[] pageOffsets;
    public static int bossPhase;
    /**
     * Allocated as ten zeros, so any index from 0 to 9 can be read or written without a null
     * check.
     */
    public static int[] slotCounts;
    public static int dialogIndex;//对话
    public static int musicIndex;
    public static int soundVolume;
    public static int eventTimer;
    public static int enemyType;
    /**
     * Before any reroll each row's [2] holds a default inside its range, for example 100 within 90
     * to 125 in the first row and 4 within 2 to 6 in the last.
     */
    public static int[][] startStatRolls;
    public static int[] warpTarget;
    public static int heroType;
    /**
     * Declared final with no initializer, so Java requires the static block to assign each exactly
     * once; only the reference is fixed, and the array elements stay writable.
     */
    public static final int[] chestItemIds;
    public static final int[] aiRanges;
    /**
     * These counters get no value in the static block and start at Java's default of 0.
     */
    public static int roundTimer;
    public static int comboCounter;
    public static int fatigueValue;
    public static int rageValue;
    public static int rewardPoints;
    public static int coinBalance;
    public static int turnCounter;
    public static int bonusCounter;
    public static int maxStamina;
    /**
     * Bytes set explicitly to 0 in the static block.
     */
    public static byte menuFlagA;
    public static byte menuFlagB;
    public static byte menuFlagC;
    public static String[] optionIdsA;
    /**
     * Kept as strings so leading zeros such as the 0 in "06" survive; the static block fills five
     * two-digit entries.
     */
    public static String[] codeList;
    public static String tempTextB;
    public static int tempValue;
    /**
     * The four ItemInfo arrays start null and are not built in the static block.
     */
    public static ItemInfo[] itemsA;
    public static ItemInfo[] itemsB;
    public static ItemInfo[] itemsC;
    public static ItemInfo[] itemsD;
    /**
     * The four cooldowns are zeroed in the static block; timerA to timerD get no value there and
     * start at Java's default of 0.
     */
    public static int cooldownA;
    public static int cooldownB;
    public static int cooldownC;
    public static int cooldownD;
    public static int timerA;//内功倒计时
    public static int timerB;//连招倒计时
    public static int timerC;
    public static int timerD;
    public static String tempTextC;
    public static String tempTextD;
    public static String[] tips;
    public static String[] tipTextsB;
    /**
     * One byte per hint, 0 until marked; the static block allocates six.
     */
    public static byte[] hintShown;
    /**
     * Index 0 is a generic continue prompt; entries 1 to 4 describe movement and attack, the air
     * strike after a jump, skills on keys 7 and 9, and hidden weapons on the # key.
     */
    public static String[] tutorialTexts;
    public static String helpText;
    public static String aboutText;
    /**
     * These name and note tables start null and are not filled in the static block.
     */
    public static String[] itemNames;
    public static String[] itemNotes;
    public static String[] npcNames;
    public static String[] skillNames;
    public static String[] skillNotes;
    public static String[] chatTexts;
    public static String missionText;
    public static String[] missionList;
    public static String[] categoryItems;
    public static String[] subItems;
    public static String[] actionItems;
    public static String[] partyNames;
    public static String[] listNames;
    public static int[] listIds;
    public static Image imgSkillAnim;
    public static Image numFont0;
    public static Image numFont2;
    public static Image numFont11;
    public static Image numFont12;
    public static Image winImage;
    public static Image loseImage;
    public static Image starImage;
    public static Image lockBarImage;
    public static Image lockCursorImage;
    public static Image missionDoneImage;
    public static Image worldMapImage;
    public static Image mapMarkerImage;
    public static int pendingAppAction;
    /**
     * Starts at 0, the first entry; its valid range is 0 to mainMenuLast.
     */
    public static int mainMenuIndex;
    // Index of the last main menu entry; the menu wraps around between 0 and this.
    public static int mainMenuLast;
    /**
     * Both start at 0 and are not set in the static block.
     */
    public static int loadProgress;
    public static int loadTarget;
    public static int nextScreen;
    public static int viewX;
    public static int viewY;
    public static int keyRepeatTimer;
    public static int tradeState;
    public static int tradeShopIndex;
    public static String itemInfoTitle;
    public static String itemInfoText;
    public static String confirmText;
    /**
     * Ten ints allocated eagerly, unlike recipeIds and recipeNames, which stay null, so
     * craftInfo[0] to craftInfo[9] can be written at once.
     */
    public static int[] craftInfo = new int[10];
    public static int craftMode;
    public static int craftTimer;
    public static int forgeState;
    public static int forgeIndex;
    public static int[] recipeIds;
    public static String[] recipeNames;
    public static String requiredText;
    public static String ownedText;
    public static String craftStatusText;
    public static int craftedEquipCount;
    public static int craftedPotionCount;
    public static String timeText;
    public static String hitsText;
    public static String missText;
    public static String killsText;
    public static String rewardText;
    /**
     * The timer and the achievement counters below all start at Java's default of 0.
     */
    public static int achievementCheckTimer;
    public static int groupOneKills;
    public static int groupTwoKills;
    public static int locksOpened;
    public static int firstKindRewards;
    public static int secondKindRewards;
    public static int masteredSkillCount;
    public static int primaryRating;
    public static int secondaryRating;
    // Written to every save slot with writeUTF, so it must never be null.
    public static String profileText = "";
    /**
     * The SMS state and the network fields get no value in the static block, so the ints start at
     * 0 and smsConfig and networkStatusText at null.
     */
    public static int smsState;
    public static int smsResult;
    public static byte smsProduct;
    public static String[] smsConfig;
    public static int networkTicks;
    public static String networkStatusText;
    /**
     * Both start as empty arrays rather than null, so a loop over their length runs zero times
     * with no null check before any scores arrive.
     */
    public static String[] leaderboardScores = new String[0];
    public static String[] leaderboardNames = new String[0];
    /**
     * Three tables of ten slots each; the arrays exist, but every element is null until an entry
     * is stored, so each slot must be checked before use.
     */
    public static RankEntry[] rankEntries = new RankEntry[10];
    public static RankEntry[] righteousRanking = new RankEntry[10];
    public static RankEntry[] evilRanking = new RankEntry[10];
    /**
     * Not allocated, so it stays null until assigned.
     */
    public static RankEntry[] highlightedEntries;
    public static int rankSide;
    public static int rankCount;
    public static int rankIndex;
    public static int rankTicks;
    public static int rankDetailOpen;
    public static int playerLevel;
    public static int opponentLevel;
    public static String opponentName;
    public static String opponentId;
    public static int rewardMultiplier;

   /** 初始化所有文本和默认数据 */
   static {
      String[] requirementTexts = new String[]{"", "需要强壮", "需要敏捷", "需要智力", "需要魅力", "需要马术"};
      mainMenuItems = new String[]{"开始游戏", "继续游戏", "ＱＱ社区", "积分排行", "设置", "帮助", "关于", "ＱＱ游戏中心", "退出"};
      // Worked example: the nine entries above give mainMenuLast = 9 - 1 = 8, the index of the
      // exit entry.
      mainMenuLast = mainMenuItems.length - 1;
      // Seven tabs, indices 0 to 6, ending with the system tab.
      topMenuItems = new String[]{"商店", "人物", "武艺", "物品", "任务", "成就", "系统"};
      martialSkillTypes = new String[]{"招式", "绝招", "暗器", "空击", "内功", "技能"};
      itemCategories = new String[]{"武器装备", "药品食物", "素材药材", "任务物品"};
      achievementCategories = new String[]{"武学成就", "侠客成就", "技能成就"};
      extraMenuItems = new String[]{"QQ社区", "设置", "帮助", "退出"};
      shopPurchaseOptions = new String[]{"购买乐币", "购买历练", "乐币商场", "领取奖励"};
      comboMenuItems = new String[]{"修炼", "连招一", "连招二", "连招三", "连招四", "连招五"};
      passiveSkillLabels = new String[]{"修炼", "绝招一", "绝招二"};
      trainSettingItems = new String[]{"修炼", "设置"};
      trainOnlyItems = new String[]{"修炼"};
      equipActionItems = new String[]{"装备", "拆解", "出售"};
      useSellItems = new String[]{"使用", "出售"};
      sellOnlyItems = new String[]{"出售"};
      bonusLabels = new String[]{"无", "生命", "生命上限", "内力", "内力上限", "攻击", "防御", "速度", "回避率", "命中率", "强壮", "敏捷", "智力", "魅力", "历练", "属性点", "下毒", "解毒", "复活"};
      lockTitle = "开锁";
      // The "&" characters here, and in holdConfirmRuleText and the purchase texts, are stored as
      // part of each string between its sections.
      unlockRuleText = "开锁规则：&按下确认键后白色光标开始移动，再次按下确认键光标会逐渐停下来，若光标最终停在红色区域则锁被打开。";
      statChoiceLabels = new String[]{"恭喜你升级！", "选择成长方向", "生命上限+10", "内力上限+10", "攻击+2", "防御+2"};
      helpControlTexts = new String[]{"用2,8,4,6键行走", "用5键攻击,按住是连击", "用7键发出绝招一", "用9键发出绝招二", "1键向左跳,3键向右跳", "双击2键向上跳", "按住0键来防御", "按#键发射暗器", "双击4键向左闪避", "双击6键向右闪避"};
      yesLabel = "是";
      noLabel = "否";
      confirmLabel = "确定";
      backLabel = "返回";
      giveUpLabel = "放弃";
      prevPageLabel = "上页";
      nextPageLabel = "下页";
      backspaceLabel = "退格";
      emptyLabel = "(空)";
      indexHeader = "序号";
      levelLabel = "等级";
      expHeader = "经验";
      countHeader = "数量";
      attackLabel = "攻击";
      defenseLabel = "防御";
      hpLabel = "生命";
      mpLabel = "内力";
      equipLabel = "装备";
      dodgeLabel = "闪避";
      relationLabel = "关系";
      pausedText = "游戏暂停";
      quitConfirmText = "是否退出游戏?";
      chooseSaveText = "选择存档";
      gameTipTitle = "游戏提示";
      enterNameText = "请输入你的姓名";
      timeLabel = "时间";
      moneyLabel = "金钱";
      comboTableLabel = "连招表";
      hiddenWeaponLabel = "暗器";
      airStrikeLabel = "空击技";
      expPointLabel = "历练值";
      martialUpgradeText = "武艺升级！";
      maxLevelText = "已达顶级！";
      equipSuccessText = "装备成功！";
      progressLabel = "完成度";
      noHiddenWeaponText = "没有暗器了！";
      notEnoughMpText = "内力不足！";
      powerLabel = "威力";
      gatheredOutText = "已经采完了，请过段时间再来!";
      gainOneText = "得到1个";
      holdConfirmRuleText = "按确认键开始&2秒之后再按一次确认键结束";
      pressZeroContinueText = "请按0键继续...";
      expGainPrefix = "经验值+";
      moneyGainPrefix = "金钱+";
      itemGainPrefix = "得到物品:";
      hitText = "命中";
      gotHitText = "被击中";
      reviewText = "评价";
      killText = "击杀";
      shopText = "商店";
      bagText = "背包";
      settleText = "结算";
      bagFullText = "背包已满";
      notEnoughMoneyText = "您的钱不够！";
      tradeDoneText = "交易完成";
      confirmTradeText = "完成交易吗？";
      cancelTradeText = "你要放弃交易吗？";
      noEquipInBagText = "背包里没有装备和武器";
      setInitialValueText = "请设定您的初始值";
      resetText = "重设";
      startGameText = "开始游戏";
      winsLabel = "胜场";
      lossesLabel = "负场";
      scoreLabel = "积分";
      materialNeededLabel = "需要素材：";
      materialOwnedLabel = "现有素材：";
      enhanceCountLabel = "强化次数:";
      materialLackText = "所需素材不足!";
      conditionMetText = "条件已满足!";
      skillLevelLackText = "相关技能等级不足！";
      enhanceMaxText = "装备已达最高强化上限";
      forgeScreenTitles = new String[]{"装备制造", "强化装备", "制作药品"};
      recoverHpText = "恢复生命";
      toQQCenterText = "是否转到QQ游戏中心？";
      emptyText = "";
      // Both tables have 21 entries with index 0 blank, so achievement index i reads its name and
      // its condition from the same position.
      achievementNames = new String[]{"", "剑客", "剑侠", "大剑师", "剑神", "正义之士", "侠客", "大侠", "恶徒", "恶贯满盈", "邪神转世", "小神偷", "盗圣", "小药师", "药神", "小矿工", "金属大师", "锻造师", "大铸剑师", "小医师", "大神医"};
      achievementDescriptions = new String[]{"", "学会5种绝招", "学会10种绝招", "学会15种绝招", "学会20种绝招", "击杀20个恶人", "击杀100个恶人", "击杀200个恶人", "杀害10个正派人士", "杀害50个正派人士", "杀害100个正派人士", "打开宝箱20个", "打开宝箱90个", "采药成功15次", "采药成功100次", "采矿成功15次", "采矿成功100次", "制作武器装备10次", "制作武器装备50次", "制作药物10次", "制作药物50次"};
      spaceText = " ";
      // The prices and message counts in these texts are plain display strings; no value in this
      // block is computed from them.
      specialItemDescText = "购买特殊道具复活石，立即获得4个复活石，战斗不慎死亡可立即满血原地复活！&需信息费2元，需发送1条短信，2元/条(不含通信费)&是否发送？";
      introStoryText = "飘香苑中会发生什么事情？这个美丽的女人以后命运如何？&正版验证,只需开通一次就可激活所有游戏内容。验证后即送金币2000！需信息费4元，需发送2条短信，2元/条（不含通信费）&是否发送？";
      // Index 4 and index 5 are short prompts for entering the shop and the reward screen rather
      // than purchase offers.
      purchaseDescTexts = new String[]{" ", "飘香苑中会发生什么事情？这个美丽的女人以后命运如何？&正版验证,只需开通一次就可激活所有游戏内容。验证后即送金币2000！需信息费4元，需发送1条短信，4元/条（不含通信费）&是否发送？", "购买乐币, 立即获得2000乐币,可在游戏中购买武器装备、物品道具和珍贵药品。&需信息费2元，需发送1条短信，2元/条（不含通信费）&是否发送？", "购买历练,立即获得200点历练值，助你更快修炼和提升！&需信息费2元，需发送1条短信，2元/条（不含通信费）&是否发送？", "确认键进入商店", "确认键进入奖励领取"};
      purchaseResultTexts = new String[]{" ", "购买成功！消费记录已保存！重新开始游戏，此功能不再要求付费,主角已获得2000金币，请及时存盘！", "购买成功！主角已收到2000乐币，请及时存盘！", "购买成功！主角已增加200点历练，请及时存盘！", "购买成功！主角已获得4个复活石，请及时存盘！", ""};
      shopItemNames = new String[]{"兑换金钱", "复活石", "升级书", "仇恨消除", "疗伤宝箱", "青龙圣袍", "白虎魔剑", "朱雀宝靴", "玄武神戒"};
      shopItemDescs = new String[]{"可使用1000乐币兑换2000游戏金钱", "可使用1000乐币购买2个复活石", "可使用1200乐币购买1个升级书，立即使人物等级提升1级", "可使用1500乐币消除游戏中由玩家制造的仇恨（初始就有仇恨的npc除外）", "可使用500乐币购买8个大还丹", "青龙圣袍，防御+180,价格1700乐币", "白虎魔剑，攻击+130，价格2200乐币", "朱雀宝靴，防御+160，价格1500乐币", "玄武神戒，生命上限+50，价格1300乐币"};
      rewardTierNames = new String[]{"一次领奖", "二次领奖", "三次领奖", "四次领奖"};
      rechargeOptionTexts = new String[]{"消费满10元，可立即获得1000乐币", "消费满20元，可立即获得2500乐币", "消费满30元，可立即获得4000乐币", "消费满40元，可立即获得6000乐币"};
      notEnoughCoinsText = "抱歉！您的乐币不够！";
      purchaseDoneText = "购买成功，请及时存盘";
      bagFullBuyText = "背包已满！无法购买！";
      alreadyClaimedText = "此奖励您已领过！";
      claimedText = "领奖成功，请及时存盘";
      notEnoughSpentText = "领奖条件还未达到";
      missionTextDir = "/missys/";
      // These explicit zeros match Java's defaults; since the block runs only once per class
      // initialization, the fields do not return to 0 on a new game unless some code resets them.
      tutorialDone = 0;
      musicOn = 0;
      soundOn = 0;
      battleResult = 0;
      pauseFlag = 0;
      tileSize = 8;
      // Slot count of the shop, craft and trade bags (ItemBag.allocate).
      stockCapacity = 60;
      lastRewardTier = 0;
      shakeFrames = 0;
      wipeStep = 0;
      battleMode = 0;
      levelUpPending = 0;
      bossPhase = 0;
      // Allocated here, unlike pageOffsets, which stays null.
      slotCounts = new int[10];
      dialogIndex = 0;
      musicIndex = 0;
      soundVolume = 0;
      eventTimer = 0;
      // Five stat rows of {min, max, rolled}: the new-game stat screen rolls [2] between the
      // other two, and the new hero's base attrs take it.
      startStatRolls = new int[][]{{90, 125, 100}, {80, 115, 90}, {8, 14, 11}, {12, 20, 15}, {2, 6, 4}};
      // [1..3] hold the scene, x and y of a script's warp; [0] is unused.
      warpTarget = new int[]{0, 0, 0, 0};
      // The player's NPC type: the row of npcNames that holds the player's name. A new game uses 4.
      heroType = 4;
      // The item ids a rerolling chest picks its content from.
      chestItemIds = new int[]{1, 2, 3, 18, 19, 6, 7, 11, 12, 13, 21};
      // The distance within which a foe's AI engages, by its AI type (attrs[29]).
      aiRanges = new int[]{100, 150, 200, 270};
      // The three byte flags, tempValue and the four cooldowns are zeroed explicitly, the same as
      // their defaults.
      menuFlagA = 0;
      menuFlagB = 0;
      menuFlagC = 0;
      // Five two-digit code strings; their order is their index.
      codeList = new String[]{"00", "01", "06", "15", "03"};
      tempValue = 0;
      cooldownA = 0;
      cooldownB = 0;
      cooldownC = 0;
      cooldownD = 0;
      // Whether each battle hint of tutorialTexts has been shown.
      hintShown = new byte[]{0, 0, 0, 0, 0, 0};
      // Five entries; the last statement of the static block, so every text table is filled by the
      // time class initialization ends.
      tutorialTexts = new String[]{"确认键继续...", "使用方向键或2,8,4,6键移动，确认键或5键普通攻击，1键向左跳，3键向右跳，双击2键向上跳，0键防御", "跳起之后按确认键，可以发出空击技", "使用7键和9键来发绝招", "使用#号键来发暗器"};
   }
}
