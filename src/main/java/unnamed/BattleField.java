/*
 * Runs one battle between team 0 (the hero's side) and team 1 on a map of horizontal lanes.
 * spawnUnits places the units first, loadLevel then builds sprites, map size, camera and counters,
 * and after that update and render run once per frame. Every unit keeps its runtime values in a
 * 35-entry state array whose indices all methods agree on: [2] action, [3] move direction, [4]
 * facing, [7] and [8] pixel position, [9] to [12] HP, max HP, MP and max MP. fireProjectile puts
 * hit areas into the attacker's team in the ProjectilePool, and resolveHit tests each unit's body
 * box against the other team's areas, then applies damage, status effects and kill EXP. Damage
 * numbers go through the EffectPool, which update ages and render draws.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Core combat engine: hit detection, skill use, damage calculation,
 * awarding EXP on kills, death handling.
 * Handles unit spawning, AI behavior, input processing, and level management.
 */
public class BattleField {
	/**
	 * A unit's slot index equals its state[0]; resolveHit reads the owner slot of a hit area from
	 * field [6] and looks the attacker up here.
	 */
	private Combatant[] units;           // all units on the field (array index 0 unused)
	public Combatant hero;               // player character
	/**
	 * spawnUnits copies its stats[0] into GameData.enemyType.
	 */
	public Combatant enemy;              // first unit of the enemy team
	/**
	 * Hit areas stored per team as slots[team][slot][field], and the loops here never use slot 0.
	 * Field [0] is the kind (0 means free), [1] to [4] the rectangle, [5] the remaining frames,
	 * [6] the owner slot, [14] the power, [15] the lane and [16] the age.
	 */
	private ProjectilePool projectiles;
	/**
	 * Floating markers stored as entries[n][field]. Field [0] is the kind (0 means free), [1] and
	 * [2] the position, [3] the number shown, [4] the age, and [5] the age at which update frees
	 * the entry.
	 */
	private EffectPool effects;
	/**
	 * One Actor per stats[0] value, shared by all units of that type; loadLevel fills it and
	 * releaseSprites empties it.
	 */
	private Actor[] spriteSets;
	/**
	 * Counts the unused slot 0 too, so unit loops run from 1 to unitCount - 1.
	 */
	private int unitCount;
	private int levelIndex;
	/**
	 * Frames left during which update skips every AI unit; skill effect 10 sets it, and update
	 * counts it down once per call.
	 */
	private int aiFreezeTimer;
	/**
	 * loadLevel resets it and update advances it until the battle result is decided, including
	 * while a hint is pending; its value modulo 40 paces the end-of-battle check.
	 */
	public int frameCounter;

	/**
	 * resolveHit counts hitsLanded, hitsTaken and killCount only for the hero, and loadLevel
	 * resets them together with attacksMade and reward.
	 */
	public int hitsLanded;
	public int attacksMade;
	public int reward;
	public int starCount;
	public int killCount;
	public int hitsTaken;
	public int expReward;

	/**
	 * Each entry is {column, row}. The list fills the middle row 1 first and then rows 0 and 2,
	 * moving one column per group of three. It holds 16 entries, so a team can have at most 16
	 * units.
	 */
	private int[][] heroSpawnSlots;          // spawn positions of team 0
	private int[][] foeSpawnSlots;           // spawn positions of team 1

	/**
	 * A unit's pixel position is its cell times the cell size plus half a cell, so units stand at
	 * cell centres: 24 by 20 cells give offsets of 12 and 10.
	 */
	private int cellWidth;
	private int offsetX;
	private int cellSize;
	private int offsetY;

	/**
	 * loadLevel sets these from sceneDefs. Until then width and height are 0, so updateUnit
	 * refuses every step because every x is out of bounds.
	 */
	private int mapCols;
	private int mapRows;
	private int mapWidth;
	private int mapHeight;

	/**
	 * render tiles this background horizontally; loadLevel loads it only when the scene names an
	 * image.
	 */
	private Image mapImage;
	/**
	 * One flag per unit slot. render clears and sets them during its depth sort each frame, so
	 * each unit is drawn once.
	 */
	private int[] drawnFlags;

	/**
	 * scrollX and scrollY are the offsets actually used for drawing; render eases them toward
	 * cameraX and cameraY, which clampViewport sets.
	 */
	private int scrollX;
	private int scrollY;
	private int cameraX;
	private int cameraY;
	/**
	 * Viewport as x, y, width and height; the constructor replaces width and height with the real
	 * screen size.
	 */
	private int[] viewport;

	/**
	 * A help line that slides in from the right edge. bannerTimer counts the frames of one cycle,
	 * and bannerIndex picks the text from GameData.helpControlTexts.
	 */
	private int bannerX;
	private int bannerY;
	private int bannerTimer;
	private int bannerIndex;

	/**
	 * Index into GameData.tutorialTexts. While it is above 0, update stops right after advancing
	 * frameCounter, and render draws the tutorial panel.
	 */
	public int pendingHint;
	/**
	 * Added to every y when units, areas and markers are drawn, so the lanes appear 180 px below
	 * the top of the screen.
	 */
	private int drawOffsetY;

	/**
	 * Creates the pools and layout constants for the given level, which indexes
	 * GameData.sceneDefs; no units exist until spawnUnits runs.
	 */
	BattleField(int level) {
		aiFreezeTimer = 0;

		// spawn positions (column, row)
		heroSpawnSlots = new int[][] 
			{ new int[] { 10, 1 }, new int[] { 9, 0 }, new int[] { 9, 2 }, new int[] { 9, 1 }, new int[] { 8, 0 },
			new int[] { 8, 2 }, new int[] { 8, 1 }, new int[] { 7, 0 }, new int[] { 7, 2 }, new int[] { 7, 1 },
			new int[] { 6, 0 }, new int[] { 6, 2 }, new int[] { 6, 1 }, new int[] { 5, 0 }, new int[] { 5, 2 },
			new int[] { 5, 1 } };
		// Mirrors the team-0 list: its columns count up from 0 while team 0 counts down from 10.
		// spawnUnits shifts these columns by half the map's column count.
		foeSpawnSlots = new int[][] 
			{ new int[] { 0, 1 }, new int[] { 1, 0 }, new int[] { 1, 2 }, new int[] { 1, 1 }, new int[] { 2, 0 },
			new int[] { 2, 2 }, new int[] { 2, 1 }, new int[] { 3, 0 }, new int[] { 3, 2 }, new int[] { 3, 1 },
			new int[] { 4, 0 }, new int[] { 4, 2 }, new int[] { 4, 1 }, new int[] { 5, 0 }, new int[] { 5, 2 },
			new int[] { 5, 1 } };
		final int[] screenYOffsets;
		screenYOffsets = new int[] { 0, -60, -36, -21, -13, 13, 21, 36, 60 };
		mapWidth = mapHeight = 0;
		cellWidth = 24;
		offsetX = 12;
		cellSize = 20;
		offsetY = 10;

		scrollY = scrollX = 0;
		cameraX = cameraY = 0;
		// Starts at 240 by 320, but the width and height are replaced by the screen size further
		// down.
		viewport = (new int[] { 0, 0, 240, 320 });
		pendingHint = 0;
		drawOffsetY = 180;

		levelIndex = level;
		projectiles = new ProjectilePool();
		effects = new EffectPool();
		spriteSets = new Actor[GameData.npcDefs.length];

		viewport[2] = GameData.screenWidth;
		viewport[3] = GameData.screenHeight;

		// The first banner starts at x 240 and later ones at the screen width. At 10 px per frame
		// it reaches 0 after 24 frames and stays there for the rest of its 150-frame cycle.
		bannerX = 240;
		bannerY = GameData.screenHeight - 25;
		bannerTimer = 150;
		bannerIndex = 1;
	}

	// spawn hero and enemy team
	public final void spawnUnits(Combatant[] heroes, Combatant[] foes) {
		// Both arrays must hold at least one unit; the first entry of each becomes hero and enemy.
		hero = heroes[0];
		enemy = foes[0];
		GameData.enemyType = enemy.stats[0];
		// One extra slot covers the unused index 0, so 3 heroes and 2 foes give 6 slots.
		unitCount = 1 + heroes.length + foes.length;
		units = new Combatant[unitCount];
		drawnFlags = new int[unitCount];
		// Reused as the next free slot while units are placed; after both loops it is back at the
		// full count.
		unitCount = 1;
		for (int idx = 0; idx < heroes.length; idx++) {
			// Team-0 units take their columns and rows from heroSpawnSlots, in list order.
			initUnit(unitCount, 0, heroSpawnSlots[idx][0], heroSpawnSlots[idx][1], heroes[idx]);
			unitCount++;
		}

		// spawn the enemy team, shifted to the middle of the map
		int idx = GameData.sceneDefs[levelIndex][2] / 2;
		// For example, a scene with 30 columns gives idx 15, so the first foe slot {0, 1} becomes
		// column 15, row 1.
		for (int i = 0; i < foes.length; i++) {
			initUnit(unitCount, 1, foeSpawnSlots[i][0] + idx, foeSpawnSlots[i][1], foes[i]);
			unitCount++;
		}

		// compute foe total health
		expReward = 0;
		for (int i = 0; i < foes.length; i++) {
			// expReward is the sum of attrs[9] over the enemy team.
			expReward += foes[i].attrs[9];
		}

		// All held inputs are cleared, so a key held before the battle does not act on its first
		// frames.
		GameData.guardHeld = 0;
		GameData.rightHeld = 0;
		GameData.leftHeld = 0;
		GameData.downHeld = 0;
		GameData.upHeld = 0;
		GameData.fireHeld = 0;
	}

	// initialize a unit: team assignment, grid position, runtime state
	private void initUnit(int slot, int team, int col, int row, Combatant unit) {
		Object obj = null;
		// When GameCanvas.checkSeed1() returns true, the unit is not stored and its slot stays
		// null.
		if (GameCanvas.checkSeed1())
			return;

		// units must already be allocated by spawnUnits.
		if ((units == null) || (unit == null))
			return;

		units[slot] = unit;
		// A fresh array on every call, so placing a unit again resets all its runtime values,
		// including hit counters, timers and the jump counter.
		unit.state = (new int[35]);
		// [0] is the slot, [1] the team and [2] the action and animation id (0 is idle). [3] and
		// [4] are the move direction and facing, coded 0 up, 1 down, 2 left and 3 right.
		unit.state[0] = slot;
		unit.state[1] = team;
		unit.state[2] = 0;
		unit.state[3] = 2; // face left
		unit.state[4] = 2;

		if (team == 0) {
			unit.state[3] = 3; // team 0 faces right
			unit.state[4] = 3;
		}

		unit.state[5] = col;
		unit.state[6] = row;
		// For column 10 and row 1 this gives x = 10 * 24 + 12 = 252 and y = 1 * 20 + 10 = 30.
		unit.state[7] = col * cellWidth + offsetX;
		unit.state[8] = row * cellSize + offsetY;
		// HP and max HP come from attrs[34] and attrs[44], MP and max MP from attrs[35] and
		// attrs[45]. state[13] and state[14] are the attack and defence that resolveHit divides by
		// 4.
		unit.state[9] = unit.attrs[34];
		unit.state[10] = unit.attrs[44];
		unit.state[11] = unit.attrs[35];
		unit.state[12] = unit.attrs[45];
		// The bonus is divided by 4 with integer division, so attrs[5]=40 and bonuses[0]=10 give
		// 42.
		unit.state[13] = unit.attrs[5] + unit.bonuses[0] / 4;
		unit.state[14] = unit.attrs[47];
		unit.state[15] = unit.attrs[48];
		unit.state[16] = unit.attrs[49];
		// Walk speed; startMove and the AI copy it into state[20] when a unit walks.
		unit.state[17] = unit.attrs[11] + unit.bonuses[2];
		// Alive flag. It drops to 0 only when the death animation ends, and the AI loop, target
		// search and end check all read it.
		unit.state[18] = 1;
		// Attack cooldown in frames. It starts full, so a new AI unit waits attrs[10] frames
		// before its first attack.
		unit.state[19] = unit.attrs[10];
		unit.state[20] = 0;
		unit.state[21] = 0;
		unit.state[22] = 0;
		// Launch speed of a jump; updateUnit subtracts the air-frame count from it to get each
		// frame's rise.
		unit.state[23] = 12;
		// The MP regen rate is 5 plus extra[48]; updateUnit adds it to state[32] every frame.
		unit.state[31] = 5 + unit.extra[48];
		unit.state[32] = 0;
		unit.state[33] = 0;
		// Slot 0 holds the combo length taken directly from attrs[19]. The later slots are the
		// combo steps used by advanceCombo, 6 and 7 the two castable skills, 8 the hidden weapon
		// and 9 the air attack. Each holds an action id that becomes state[2].
		unit.skillIds = new int[10];
		unit.skillIds[0] = unit.attrs[19];
		// Skill slots 1 to 9 come from column 7 of skillDefs. A zero stat leaves the slot at
		// 0, which means no skill.
		if (unit.attrs[20] > 0)
			unit.skillIds[1] = GameData.skillDefs[unit.attrs[20]][7];
		if (unit.attrs[21] > 0)
			unit.skillIds[2] = GameData.skillDefs[unit.attrs[21]][7];
		if (unit.attrs[22] > 0)
			unit.skillIds[3] = GameData.skillDefs[unit.attrs[22]][7];
		if (unit.attrs[23] > 0)
			unit.skillIds[4] = GameData.skillDefs[unit.attrs[23]][7];
		if (unit.attrs[24] > 0)
			unit.skillIds[5] = GameData.skillDefs[unit.attrs[24]][7];
		if (unit.attrs[25] > 0)
			unit.skillIds[6] = GameData.skillDefs[unit.attrs[25]][7];
		if (unit.attrs[26] > 0)
			unit.skillIds[7] = GameData.skillDefs[unit.attrs[26]][7];
		if (unit.attrs[27] > 0)
			unit.skillIds[8] = GameData.skillDefs[unit.attrs[27]][7];
		if (unit.attrs[28] > 0)
			unit.skillIds[9] = GameData.skillDefs[unit.attrs[28]][7];
	}

	// choose which tutorial hint to show and mark it as shown
	public final void chooseHint() {
		// Later checks override earlier ones, so the highest-numbered hint that qualifies wins.
		// When none qualifies, choice stays 0 and hintShown[0] is set.
		int choice = 0;
		// For example, with hints 1 and 4 both unshown and a hero with a hidden weapon in
		// skillIds[8], hint 4 is chosen and hint 1 waits for a later level.
		if (GameData.hintShown[1] == 0)
			choice = 1;
		if ((GameData.hintShown[2] == 0) && (hero.skillIds[9] > 0))
			choice = 2;
		if ((GameData.hintShown[3] == 0) && ((hero.skillIds[6] > 0) || (hero.skillIds[7] > 0)))
			choice = 3;
		if ((GameData.hintShown[4] == 0) && (hero.skillIds[8] > 0))
			choice = 4;
		pendingHint = choice;
		GameData.hintShown[choice] = 1;
	}

	// sync sprite mirror flag with facing direction and switch animation
	private static void applyAnimState(Combatant unit) {
		if ((unit.state[3] == 2) || (unit.state[3] == 3)) {
			unit.state[4] = unit.state[3];
		}
		// Facing left (2) sets flip mode 1; any other facing sets 0.
		if (unit.state[4] == 2) {
			unit.sprite.flipMode = 1;
		} else {
			unit.sprite.flipMode = 0;
		}
		// The action id in state[2] doubles as the animation index in the unit's sprite set.
		unit.sprite.setAnimation(unit.state[2]);
	}

	// per-frame unit update: cooldowns, position, hitbox markers, jump/move handling
	private void updateUnit(Combatant unit) {
		Object obj = null;
		if (GameCanvas.checkSeed1())
			return;

		// Attack cooldown; the AI starts attacks only when it is 0.
		if (unit.state[19] > 0)
			unit.state[19]--; // cooldown decay
		// Stun timer, set by hit type 2 and read by resetIdle.
		if (unit.state[25] > 0)
			unit.state[25]--;
		// Burn timer, set to 100 by hit type 3; resolveHit deals a tick whenever it stands at 85,
		// 65, 45, 25 or 5.
		if (unit.state[26] > 0)
			unit.state[26]--;

		// mp regen tick: add the regen rate each frame, +1 mp when it passes 100
		unit.state[32] += unit.state[31];
		// With extra[48] at 0 the rate is 5, so state[32] passes 100 on the 21st frame and the
		// unit gains one MP about every 21 frames.
		if (unit.state[32] > 100) {
			unit.state[32] = 0;
			if (unit.state[11] < unit.state[12]) {
				unit.state[11]++;
			}
		}
		// Advances the sprite; the checks below and resetIdle read sprite.playing to see whether
		// the current animation has ended.
		unit.sprite.playOnce();

		// handle death at end of death animation
		if ((!unit.sprite.playing) && (unit.state[2] == 4)) {
			// Clearing the alive flag state[18] takes the unit out of the AI loop and out of the
			// living-foe count in update.
			unit.state[9] = 0;
			unit.state[18] = 0;
			return;
		}

		// read frame markers, hitbox marker 0 attackBox marker 1
		obj = ((Object) (unit));
		// Both boxes are cleared each frame and rebuilt only from the current frame's markers.
		// Marker 0 gives the body box that can be hit; marker 1 gives the attack box that
		// fireProjectile uses.
		if (((Combatant) (obj)).sprite != null) {
			((Combatant) (obj)).hitBox[0] = 0;
			((Combatant) (obj)).attackBox[0] = 0;
			int i;
			// Marker positions are relative to the unit's position. The jump height state[22] is
			// subtracted so the boxes rise with a jumping unit.
			if ((i = ((Combatant) (obj)).sprite.countMarkers()) != 0) {
				if (i > 0) {
					((Combatant) (obj)).hitBox[0] = 1;
					((Combatant) (obj)).hitBox[1] = ((Combatant) (obj)).sprite.getFrameX(0) + ((Combatant) (obj)).state[7];
					((Combatant) (obj)).hitBox[2] = ((Combatant) (obj)).sprite.getFrameY(0) + ((Combatant) (obj)).state[8] - ((Combatant) (obj)).state[22];
					((Combatant) (obj)).hitBox[3] = ((Combatant) (obj)).sprite.getFrameWidth(0);
					((Combatant) (obj)).hitBox[4] = ((Combatant) (obj)).sprite.getFrameHeight(0);
					// A body box under 8 px in both width and height is discarded, so a 6 by 6
					// marker gives no body box but a 6 by 20 one does.
					if ((((Combatant) (obj)).hitBox[3] < 8) && (((Combatant) (obj)).hitBox[4] < 8)) {
						((Combatant) (obj)).hitBox[0] = 0;
					}
				}
				if (i > 1) {
					((Combatant) (obj)).attackBox[0] = 1;
					((Combatant) (obj)).attackBox[1] = ((Combatant) (obj)).sprite.getFrameX(1) + ((Combatant) (obj)).state[7];
					((Combatant) (obj)).attackBox[2] = ((Combatant) (obj)).sprite.getFrameY(1) + ((Combatant) (obj)).state[8] - ((Combatant) (obj)).state[22];
					((Combatant) (obj)).attackBox[3] = ((Combatant) (obj)).sprite.getFrameWidth(1);
					((Combatant) (obj)).attackBox[4] = ((Combatant) (obj)).sprite.getFrameHeight(1);
				}
			}
		}
		// airborne: height changes by (launch speed - frame) each frame, horizontal step in state[20]
		if (unit.state[21] > 0) {
			// state[21] counts frames in the air. With launch speed 12 the rises are 11, 10 and so
			// on down to 0, then negative, and the height returns to 0 on frame 23.
			int rise = unit.state[23] - 1 * unit.state[21];
			unit.state[22] += rise;
			// Clamping at 0 makes the landing test below exact even when the last step overshoots.
			if (unit.state[22] <= 0) {
				unit.state[22] = 0;
			}

			int newX;
			// Movement follows state[3], so a negative speed moves against it. For example, a
			// knockback with state[3] at 2 and speed -6 gives x minus -6, a step of 6 px to the
			// right.
			if (unit.state[3] == 3) {
				newX = unit.state[7] + unit.state[20];
			} else {
				newX = unit.state[7] - unit.state[20];
			}
			// A step off the map keeps the old x while the height still changes, so the unit falls
			// straight down.
			if ((newX < 0) || (newX >= mapWidth)) {
				newX = unit.state[7];
			}
			unit.sprite.setOffset(newX, unit.state[8] - unit.state[22]);
			unit.state[7] = newX;

			// Landing clears the jump counter state[33], which is what allows startJump to start
			// another jump.
			if (unit.state[22] == 0) {
				unit.state[21] = 0;
				unit.state[33] = 0;
				// Stopping the sprite lets resetIdle return the unit to idle in the same update.
				unit.sprite.playing = false;
			} else {
				unit.state[21]++;
			}
			// The row is not changed while the unit is airborne.
			unit.state[5] = unit.state[7] / cellSize;
			// An airborne unit skips the walking step below.
			return;
		}
		// continuous move (single-axis grid step)
		if (unit.state[20] != 0) {
			int x = unit.state[7];
			int y = unit.state[8];
			switch (unit.state[3]) {
			case 0: // UP
				// Vertical steps use half the speed, so a walk speed of 6 moves 3 px up or down
				// per frame.
				y -= unit.state[20] >> 1;
				break;

			case 1: // DOWN
				y += unit.state[20] >> 1;
				break;

			case 2: // LEFT
				x -= unit.state[20];
				break;

			case 3: // RIGHT
				x += unit.state[20];
				break;
			}
			// A step that would leave the map is dropped entirely; the unit keeps its action and
			// tries again next frame.
			if ((y < 0) || (y >= mapHeight) || (x < 0) || (x >= mapWidth))
				return;
			unit.state[7] = x;
			unit.state[8] = y;
			unit.sprite.setOffset(x, y);
			// The cell is recomputed from the pixel position. The row in state[6] is the lane that
			// hit areas and AI targeting compare.
			unit.state[5] = unit.state[7] / cellSize;
			unit.state[6] = unit.state[8] / cellSize;
		}
	}

	// reset animation to idle once the current animation ends
	private void resetIdle(Combatant unit) {
		// Acts only once the current animation has ended. Every branch except the death branch
		// stops horizontal movement by zeroing state[20].
		if (!unit.sprite.playing) {
			if (unit.state[2] == 4) { // dead: stop
				unit.state[9] = 0;
				unit.state[18] = 0;
				return;
			}
			if (unit.state[2] == 8) { // stunned: stay while the stun timer runs
				if (unit.state[25] > 0) {
					// Keeping action 8 replays the stun animation while the stun timer runs.
					unit.state[2] = 8;
				} else {
					unit.state[2] = 0;
				}
				unit.state[20] = 0;
				applyAnimState(unit);
				return;
			}
			if (unit.state[2] == 10) { // knocked back: switch to state 3
				unit.state[2] = 3;
				unit.state[20] = 0;
				applyAnimState(unit);
				return;
			}
			if (unit.state[2] == 7) { // guard: keep while the guard input is held
				// Reads the player's guard input GameData.guardHeld for AI units as well.
				if (GameData.guardHeld == 1) {
					unit.state[2] = 7;
					unit.state[20] = 0;
					applyAnimState(unit);
					return;
				}
				unit.state[2] = 0;
				unit.state[20] = 0;
				applyAnimState(unit);
				return;
			}
			// Any other finished action, such as a walk, roll, flinch or attack, returns to idle
			// 0.
			unit.state[2] = 0;
			unit.state[20] = 0;
			applyAnimState(unit);
		}
	}

	// start a jump: the sign of direction sets facing, its size the horizontal speed
	public final void startJump(Combatant unit, int direction) {
		// Only idle, walking or already jumping units may jump. The jump counter state[33] blocks
		// a second jump until updateUnit lands the unit.
		if ((unit.state[2] != 0) && (unit.state[2] != 1) && (unit.state[2] != 6)) {
			return;
		}

		if (unit.state[33] > 0) {
			return;
		}
		// state[21] at 1 starts the air-frame count that updateUnit advances.
		unit.state[21] = 1;
		unit.state[23] = 12;
		unit.state[2] = 6;
		unit.state[33]++;
		// For example, direction -8 faces left with speed 8, while the hero's direction 0 keeps
		// the facing and jumps straight up with speed 0.
		if (direction < 0)
			unit.state[3] = 2;
		if (direction > 0)
			unit.state[3] = 3;
		if (direction > 0) {
			unit.state[20] = direction;
		} else {
			unit.state[20] = -direction;
		}
		applyAnimState(unit);
	}

	// start a roll in the given direction: speed 30 plus attribute bonus
	private void startRoll(Combatant unit, int direction) {
		// A roll can start only from idle or walking.
		if ((unit.state[2] != 0) && (unit.state[2] != 1))
			return;
		unit.state[2] = 5;
		// The roll speed is 30 plus extra[50].
		int rollSpeed = 30 + unit.extra[50];
		// A roll is not airborne, so updateUnit moves it through the walking step at this speed
		// every frame, until the roll animation ends and resetIdle zeroes the speed.
		unit.state[20] = rollSpeed;
		// direction is a move code, 2 for left or 3 for right, as passed by update and the AI.
		unit.state[3] = direction;
		applyAnimState(unit);
	}

	// start walking in the given direction unless already walking that way
	private void startMove(Combatant unit, int direction) {
		// && binds tighter than ||. The walk is refused when the unit is busy, or when it is
		// already walking the same way with the animation playing.
		if ((unit.state[2] != 0) && (unit.state[2] != 1)
				|| (unit.sprite.playing) && (unit.state[2] == 1) && (unit.state[3] == direction))
			return;
		unit.state[2] = 1;
		unit.state[3] = direction;
		// updateUnit applies this speed every frame until resetIdle or the input handler stops the
		// walk.
		unit.state[20] = unit.state[17];
		applyAnimState(unit);
	}

	// throw hidden weapon: costs mp and, with an inventory, one item of kind 5
	public final void throwHiddenWeapon(Combatant unit) {
		// Needs a hidden-weapon action in skillIds[8]. The cost is column 4 of the skillDefs row
		// attrs[27].
		if (unit.skillIds[8] == 0)
			return;
		// A throw can start only from idle, walking or guarding.
		if ((unit.state[2] == 0) || (unit.state[2] == 1) || (unit.state[2] == 7)) {
			if (unit.state[11] < GameData.skillDefs[unit.attrs[27]][4]) {
				if (unit == hero) {
					UiRenderer.setMessage(GameData.notEnoughMpText);
				}
			} else {
				// A unit without a bag throws without using items. A unit with a bag needs at
				// least one item of kind 5, and the message then appears for any unit.
				if (unit.bag != null) {
					if (unit.bag.countItem(5) <= 0) {
						UiRenderer.setMessage(GameData.noHiddenWeaponText);
						return;
					}
					unit.bag.removeItem(5, 1);
				}
				unit.state[11] -= GameData.skillDefs[unit.attrs[27]][4];
				unit.state[2] = unit.skillIds[8];
				unit.state[20] = 0;
				applyAnimState(unit);
				// state[24] holds the current skill, which fireProjectile reads when the throw
				// animation shows its attack box.
				unit.state[24] = unit.attrs[27];
			}
		}
	}

	// cast skill slot 1 or 2; returns 1 when mp is too low
	public final int castSkill(Combatant unit, int skillIndex) {
		// Also returns 0 when the unit is busy or the slot is empty, so 1 means only that MP was
		// too low; the AI uses this to fall back to the other skill or a combo.
		if ((unit.state[2] == 0) || (unit.state[2] == 1) || (unit.state[2] == 7)) {
			// Slot 1 uses skillIds[6] with the skillDefs row attrs[25]; slot 2 uses skillIds[7]
			// with attrs[26].
			if ((skillIndex == 1) && (unit.skillIds[6] > 0)) {
				int skill = unit.attrs[25];
				int cost = GameData.skillDefs[skill][4];
				if (unit.state[11] < cost) {
					if (unit == hero) {
						UiRenderer.setMessage(GameData.notEnoughMpText);
					}
					return 1;
				}
				unit.state[2] = unit.skillIds[6];
				applyAnimState(unit);
				unit.state[24] = skill;
				int speed;
				// values above 100 mean moving backwards
				if ((speed = GameData.skillDefs[skill][13]) > 100) {
					speed -= 100;
					speed = -speed;
				}
				unit.state[20] = speed;
				// A forward move first turns the move direction to the facing. A backward move
				// keeps state[3], so updateUnit moves the unit against it.
				if (speed > 0) {
					unit.state[3] = unit.state[4];
				}
				// Casting restarts the attack cooldown from attrs[10].
				unit.state[19] = unit.attrs[10];
				unit.state[11] -= cost;
			}
			if ((skillIndex == 2) && (unit.skillIds[7] > 0)) {
				int skill = unit.attrs[26];
				int cost = GameData.skillDefs[skill][4];
				if (unit.state[11] < cost) {
					if (unit == hero) {
						UiRenderer.setMessage(GameData.notEnoughMpText);
					}
					return 1;
				}
				unit.state[2] = unit.skillIds[7];
				applyAnimState(unit);
				unit.state[24] = skill;
				int speed;
				if ((speed = GameData.skillDefs[skill][13]) > 100) {
					speed -= 100;
					speed = -speed;
				}
				unit.state[20] = speed;
				if (speed > 0) {
					unit.state[3] = unit.state[4];
				}
				unit.state[19] = unit.attrs[10];
				unit.state[11] -= cost;
			}
		}
		return 0;
	}

	// advance the attack combo; while jumping, use the air attack instead
	private void advanceCombo(Combatant unit) {
		// A jumping unit uses its air attack instead, if it has one; without enough MP nothing
		// happens.
		if (unit.state[2] == 6) {
			if (unit.skillIds[9] > 0) {
				int skill = unit.attrs[28];
				int cost = GameData.skillDefs[skill][4];
				if (unit.state[11] < cost) {
					if (unit == hero)
						UiRenderer.setMessage(GameData.notEnoughMpText);
					return;
				}
				unit.state[2] = unit.skillIds[9];
				applyAnimState(unit);
				unit.state[24] = skill;
				unit.state[19] = unit.attrs[10];
				unit.state[11] -= cost;
			}
			return;
		}
		// While an attack plays this does nothing. Holding fire therefore calls it every frame
		// without effect until the current step's animation ends.
		if ((unit.state[2] != 0) && (unit.state[2] != 1) && (unit.state[2] != 7)) {
			if ((unit.state[28] > 0) && (!unit.sprite.playing)) {
				// skillIds[0] holds the combo length and state[28] the current step. Step n uses
				// skillIds[n] and attrs[19+n].
				if (unit.state[28] < unit.skillIds[0]) {
					// For example, with a combo length of 3 the first call sets step 1, and calls
					// after each finished animation set steps 2 and 3. The call after step 3
					// returns the unit to idle.
					unit.state[28]++;
					unit.state[2] = unit.skillIds[unit.state[28]];
					int skill = unit.attrs[19 + unit.state[28]];
					unit.state[24] = skill;
					int speed;
					if ((speed = GameData.skillDefs[skill][13]) > 100) {
						speed -= 100;
						speed = -speed;
					}
					unit.state[20] = speed;
				} else {
					unit.state[2] = 0;
					unit.state[20] = 0;
					unit.state[28] = 0;
					// Ending the hero's own combo also clears the player's pending attack input.
					if (unit == hero)
						GameData.fireHeld = 0;
				}
				applyAnimState(unit);
				// The cooldown restarts only when the whole combo ends.
				if (unit.state[2] == 0) {
					unit.state[19] = unit.attrs[10];
				}
			}
			return;
		}
		// Starting a combo: the move direction takes the facing, and step 1 uses skillIds[1] with
		// the skillDefs row attrs[20].
		unit.state[3] = unit.state[4];
		unit.state[2] = unit.skillIds[1];
		unit.state[20] = 0;
		applyAnimState(unit);
		int skill = unit.attrs[20];
		unit.state[24] = skill;
		unit.state[28] = 1;
		int speed;
		if ((speed = GameData.skillDefs[skill][13]) > 100) {
			speed -= 100;
			speed = -speed;
		}
		unit.state[20] = speed;
	}

	// spawn a hit area (melee or projectile) while the attack box is active
	private void fireProjectile(Combatant unit) {
		if (unit.state[2] == 4)
			return;
		// Runs on every frame whose animation shows an attack box, so one attack can spawn an area
		// on each such frame.
		if (unit.attackBox[0] == 0)
			return;
		// Reads the skill stored in state[24] by whichever action started the attack.
		int skill = unit.state[24];
		// Column 8 is the effect id, which picks the area kind and the value passed to setAttr
		// below.
		int effect = GameData.skillDefs[skill][8];
		int slot;
		// Column 1 equal to 3 makes a flying projectile of kind 4, which update moves along x by
		// its velocity. It travels 15 px per frame toward the facing, with sprite 1, 2 or 5 chosen
		// by the skill.
		if (GameData.skillDefs[skill][1] == 3) {
			int spriteId;
			if (skill == 39) {
				spriteId = 1;
			} else if (skill == 32) {
				spriteId = 2;
			} else {
				spriteId = 5;
			}
			slot = projectiles.spawnProjectile(unit.state[1], 4, unit.attackBox[1], unit.attackBox[2], unit.attackBox[3], unit.attackBox[4], unit.state[0], 20, 0, skill);
			if (unit.state[4] == 3) {
				projectiles.setVelocity(unit.state[1], slot, 15, 0);
				projectiles.setSprite(unit.state[1], slot, spriteId, 3);
			} else {
				projectiles.setVelocity(unit.state[1], slot, -15, 0);
				projectiles.setSprite(unit.state[1], slot, spriteId, 2);
			}
			// The lane is the unit's row. resolveHit skips areas of any kind other than 1 whose
			// lane differs from the victim's row.
			projectiles.setLane(unit.state[1], slot, unit.state[6]);
		} else if (effect == 11) {
			// Effect 11 spawns kind 1 with no lane, so it can hit units in every row.
			slot = projectiles.spawnProjectile(unit.state[1], 1, unit.attackBox[1], unit.attackBox[2], unit.attackBox[3], unit.attackBox[4], unit.state[0], 2, 0, skill);
		} else {
			slot = projectiles.spawnProjectile(unit.state[1], 2, unit.attackBox[1], unit.attackBox[2], unit.attackBox[3], unit.attackBox[4], unit.state[0], 2, 0, skill);
			projectiles.setLane(unit.state[1], slot, unit.state[6]);
		}
		// Effects 1, 8 and 9 pass the attacker's x. Hit types 1, 8 and 9 in resolveHit compare it
		// with the victim's x to push the victim away from the attacker.
		if ((effect == 1) || (effect == 8) || (effect == 9)) {
			projectiles.setAttr(unit.state[1], slot, effect, unit.state[7]);
		} else if (effect == 10) {
			// Effect 10 spawns nothing extra; it sets the shared aiFreezeTimer that freezes every AI
			// unit. Its value is base + per-level * extra[skill].
			aiFreezeTimer = GameData.skillDefs[skill][9] + GameData.skillDefs[skill][10] * unit.extra[skill];
		} else {
			projectiles.setAttr(unit.state[1], slot, effect, GameData.skillDefs[skill][9] + GameData.skillDefs[skill][10] * unit.extra[skill]);
		}
		ProjectilePool pool = projectiles;
		int team = unit.state[1];
		// Power is base + per-level * extra[skill]; for example 10 + 3*4 = 22.
		int power = GameData.skillDefs[skill][11] + GameData.skillDefs[skill][12] * unit.extra[skill];
		// Stored in field [14], which resolveHit adds to the attacker's attack.
		pool.slots[team][slot][14] = power;
	}

	// resolve hitbox overlaps against the opposing team's hit areas, apply damage and hit effects
	private void resolveHit(Combatant unit) {
		Object obj;
		obj = ((Object) (unit));
		// burning: periodic damage
		if ((((Combatant) (obj)).state[26] > 0) && (((Combatant) (obj)).state[9] > 0) && (((Combatant) (obj)).state[26] % 20 == 5)) {
			((Combatant) (obj)).effect = new SpriteAnimator(GameData.actorsC[4]);
			((Combatant) (obj)).effect.setAnimation(0);
			((Combatant) (obj)).effect.setOffset(((Combatant) (obj)).state[7], ((Combatant) (obj)).state[8]);
			// The burn tick shows state[30] as a damage number 40 px above the unit and then
			// subtracts it; a unit that survives flinches with action 2.
			effects.spawnEffect(1, ((Combatant) (obj)).state[7], ((Combatant) (obj)).state[8] - 40, ((Combatant) (obj)).state[30], ((Combatant) (obj)).state[1]);
			((Combatant) (obj)).state[9] -= ((Combatant) (obj)).state[30];
			// As with a hit, a burn that leaves 0 HP or less kills.
			if (((Combatant) (obj)).state[9] <= 0) {
				((Combatant) (obj)).state[9] = 0;
				((Combatant) (obj)).state[2] = 4;
				((Combatant) (obj)).state[20] = 0;
				applyAnimState(((Combatant) (obj)));
			} else {
				((Combatant) (obj)).state[2] = 2;
				((Combatant) (obj)).state[20] = 0;
				applyAnimState(((Combatant) (obj)));
			}
		}
		// A unit with no body box this frame cannot be hit.
		if (((Combatant) (obj)).hitBox[0] == 0)
			return;
		int otherTeam;
		if (((Combatant) (obj)).state[1] == 0) {
			otherTeam = 1;
		} else {
			otherTeam = 0;
		}
		int hitSlot;
		// The first active area of the other team, in slot order, that overlaps the body box wins,
		// so a unit takes at most one hit per frame.
		search: {
			ProjectilePool pool = projectiles;
			int x = ((Combatant) (obj)).hitBox[1];
			int y = ((Combatant) (obj)).hitBox[2];
			int width = ((Combatant) (obj)).hitBox[3];
			int height = ((Combatant) (obj)).hitBox[4];
			int lane = ((Combatant) (obj)).state[6];
			for (hitSlot = 1; hitSlot < pool.slots[0].length; hitSlot++) {
				if (pool.slots[otherTeam][hitSlot][0] == 0)
					continue;
				if (pool.slots[otherTeam][hitSlot][0] != 1
						&& pool.slots[otherTeam][hitSlot][15] != lane)
					continue;
				// The test passes when the box's top-left corner lies strictly inside the area, or
				// when the two rectangles overlap or touch at their edges.
				if ((x > pool.slots[otherTeam][hitSlot][1]
						&& x < pool.slots[otherTeam][hitSlot][1] + pool.slots[otherTeam][hitSlot][3]
						&& y > pool.slots[otherTeam][hitSlot][2] && y < pool.slots[otherTeam][hitSlot][2]
						+ pool.slots[otherTeam][hitSlot][4])
						|| (y + height >= pool.slots[otherTeam][hitSlot][2]
						&& y <= pool.slots[otherTeam][hitSlot][2] + pool.slots[otherTeam][hitSlot][4]
						&& x + width >= pool.slots[otherTeam][hitSlot][1] && x <= pool.slots[otherTeam][hitSlot][1]
						+ pool.slots[otherTeam][hitSlot][3])) {
					break search;
				}
			}

			// 0 means no overlapping area was found.
			hitSlot = 0;
		}
		if (hitSlot <= 0) {
			return;
		}
		Combatant victim = unit;
		BattleField game = this;
		int attacker = game.projectiles.slots[otherTeam][hitSlot][6];
		int victimIndex = victim.state[0];
		// Example: attack 42 / 4 = 10 plus power 22 gives 32. Defence 40 / 4 = 10 leaves 32 * 90 /
		// 100 = 28. With no hero involved that halves to 14, and a guarding victim halves it again
		// to 7.
		int attack = game.units[attacker].state[13] >> 2;
		int defence = game.units[victimIndex].state[14] >> 2;
		int damage = attack + game.projectiles.slots[otherTeam][hitSlot][14];
		// Defence acts as a percentage capped at 95, so a hit keeps at least 5 percent before the
		// minimum applies.
		if (defence > 95) {
			defence = 95;
		}
		// The minimum of 2 is applied before halving and guarding, which can drop the damage to
		// 1; it never drops below 1.
		if ((damage = damage * (100 - defence) / 100) < 2) {
			damage = 2;
		}
		int hitType = game.projectiles.slots[otherTeam][hitSlot][7];
		int hitValue = game.projectiles.slots[otherTeam][hitSlot][8];
		// hitsLanded counts hits the hero lands, and hitsTaken counts hits the hero receives.
		if (game.units[attacker] == game.hero) {
			game.hitsLanded++;
		}
		if (victim == game.hero) {
			game.hitsTaken++;
		}
		// Clearing field [12] stops render drawing the area's animation after its first hit.
		game.projectiles.slots[otherTeam][hitSlot][12] = 0;
		// fights not involving the hero deal half damage
		if ((victim != game.hero) && (game.units[attacker] != game.hero)) {
			damage >>= 1;
		}
		// A guarding victim takes half damage. The hit flash shows only when the hero hits a
		// victim that is not guarding.
		if (victim.state[2] == 7) {
			damage = (damage * 50) / 100;
		} else if (game.units[attacker] == game.hero) {
			UiRenderer.startHitFlash();
		}
		if (damage < 1)
			damage = 1;
		// attrs[48] is a percent chance to nullify the hit; a zero result spawns effect 4 instead
		// of a damage number.
		if ((UiRenderer.randomBelow(100)) < victim.attrs[48]) {
			damage = 0;
		}
		if (damage > 0) {
			victim.state[9] -= damage;
			game.effects.spawnEffect(1, victim.state[7], victim.state[8] - 40, damage, victim.state[1]);
			// A kill sets the death action and gives the attacker the victim's attrs[9] as EXP
			// through MapScene.addExp. It counts toward killCount only when the hero made it.
			if (victim.state[9] <= 0) {
				victim.state[9] = 0;
				victim.state[2] = 4;
				victim.state[20] = 0;
				applyAnimState(victim);
				MapScene.addExp(game.units[attacker], victim.attrs[9]);
				if (game.units[attacker] == game.hero) {
					game.killCount++;
				}
			} else {
				// Hit types not listed only deal damage. Guarding or stunned victims ignore the
				// push of types 0, 1, 8 and 9 but still lose HP.
				switch (hitType) {
				default:
					break;

				case 0:
					if ((victim.state[2] == 7) || (victim.state[2] == 8)) {
						break;
					}
					// state[29] counts hits taken. Once it exceeds 5, a type-0 hit knocks the
					// victim into the air with launch speed 6 and resets the count.
					if (victim.state[29] > 5) {
						victim.state[2] = 10;
						victim.state[20] = -5;
						victim.state[21] = 1;
						victim.state[29] = 0;
						victim.state[23] = 6;
					} else {
						victim.state[2] = 2;
						if (victim.state[21] == 0) {
							victim.state[20] = 0;
						}
					}
					applyAnimState(victim);
					break;

				case 1:
					if ((victim.state[2] == 7) || (victim.state[2] == 8)) {
						break;
					}
					victim.state[2] = 10;
					victim.state[20] = -6;
					victim.state[21] = 1;
					victim.state[23] = 12;
					// The victim moves away from the attacker: a victim right of the given x gets
					// state[3] at 2 (left), and the negative speed then carries it right.
					if (victim.state[7] > hitValue) {
						victim.state[3] = 2;
					} else {
						victim.state[3] = 3;
					}
					applyAnimState(victim);
					break;

				case 2:
					// Stun lasts hitValue frames through state[25]; resetIdle keeps action 8 until
					// the timer runs out.
					victim.state[2] = 8;
					victim.state[20] = 0;
					victim.state[25] = hitValue;
					applyAnimState(victim);
					break;

				case 3:
					victim.state[2] = 2;
					victim.state[20] = 0;
					// Burn lasts 100 frames and deals hitValue per tick, five ticks in all.
					victim.state[26] = 100;
					victim.state[30] = hitValue;
					applyAnimState(victim);
					break;

				case 4:
					victim.state[2] = 2;
					victim.state[20] = 0;
					// Drains all of the victim's MP.
					victim.state[11] = 0;
					applyAnimState(victim);
					break;

				case 5:
					victim.state[2] = 2;
					victim.state[20] = 0;
					victim.state[25] = 10;
					// The stolen MP is capped by the victim's MP and the attacker's max; a value
					// of 10 against a victim with 3 MP moves 3.
					if (hitValue > victim.state[11]) {
						hitValue = victim.state[11];
					}
					victim.state[11] -= hitValue;
					game.units[attacker].state[11] += hitValue;
					if (game.units[attacker].state[11] > game.units[attacker].state[12]) {
						game.units[attacker].state[11] = game.units[attacker].state[12];
					}
					applyAnimState(victim);
					break;

				case 7:
					victim.state[2] = 2;
					victim.state[20] = 0;
					victim.state[25] = 10;
					// Same transfer as type 5 but for HP, capped by the victim's HP and the
					// attacker's max HP.
					if (hitValue > victim.state[9]) {
						hitValue = victim.state[9];
					}
					victim.state[9] -= hitValue;
					game.units[attacker].state[9] += hitValue;
					if (game.units[attacker].state[9] > game.units[attacker].state[10]) {
						game.units[attacker].state[9] = game.units[attacker].state[10];
					}
					applyAnimState(victim);
					break;

				case 8:
					if ((victim.state[2] == 7) || (victim.state[2] == 8)) {
						break;
					}
					// Same as type 1 with a weaker push of 1 px per frame.
					victim.state[2] = 10;
					victim.state[20] = -1;
					victim.state[21] = 1;
					victim.state[23] = 12;
					if (victim.state[7] > hitValue) {
						victim.state[3] = 2;
					} else {
						victim.state[3] = 3;
					}
					applyAnimState(victim);
					break;

				case 9:
					if ((victim.state[2] == 7) || (victim.state[2] == 8)) {
						break;
					}
					// Same as type 1 with speed 2 and a launch speed of 6, so the victim lands
					// after 11 frames.
					victim.state[2] = 10;
					victim.state[20] = -2;
					victim.state[21] = 1;
					victim.state[23] = 6;
					if (victim.state[7] > hitValue) {
						victim.state[3] = 2;
					} else {
						victim.state[3] = 3;
					}
					applyAnimState(victim);
					break;

				case 12:
					victim.state[2] = 2;
					if (victim.state[21] == 0) {
						victim.state[20] = 0;
					}
					// burst: a larger hit area around the one that hit
					int burst = game.projectiles.spawnProjectile(otherTeam, 1, game.projectiles.slots[otherTeam][hitSlot][1] - 20, game.projectiles.slots[otherTeam][hitSlot][2] - 20, game.projectiles.slots[otherTeam][hitSlot][3] + 40, game.projectiles.slots[otherTeam][hitSlot][4] + 40, game.projectiles.slots[otherTeam][hitSlot][6], 2, 1, game.projectiles.slots[otherTeam][hitSlot][17]);
					game.projectiles.setAttr(otherTeam, burst, 9, 8);
					// The victim's effect sprite is centred on the burst area.
					victim.effect = new SpriteAnimator(GameData.actorsC[3]);
					victim.effect.setAnimation(0);
					victim.effect.setOffset(game.projectiles.slots[otherTeam][burst][1] + game.projectiles.slots[otherTeam][burst][3] / 2, game.projectiles.slots[otherTeam][burst][2] + game.projectiles.slots[otherTeam][burst][4] / 2);
					break;

				case 13:
					// heal the first wounded, living unit not on team 1
					for (int n = 0; n < game.units.length; n++) {
						// Slot 0 is null and skipped. The heal adds 35 HP, capped at the unit's
						// max HP.
						if ((game.units[n] == null)||(game.units[n].state[1] == 1)||(game.units[n].state[9] <= 0)||(game.units[n].state[9] >= game.units[n].state[10]))
							continue;
						game.units[n].state[9] += 35;
						if (game.units[n].state[9] > game.units[n].state[10]) {
							game.units[n].state[9] = game.units[n].state[10];
						}
						break;
					}

					break;
				}
			}
		} else {

			// A nullified hit shows effect 4, which render draws as GameData.dodgeImage.
			game.effects.spawnEffect(4, victim.state[7], victim.state[8] - 40, damage, victim.state[1]);
		}
		ProjectilePool pool = projectiles;
		// An area whose field [11] is 0 vanishes after its first hit; other areas stay and can hit
		// again.
		if (pool.slots[otherTeam][hitSlot][11] == 0) {
			pool.slots[otherTeam][hitSlot][0] = 0;
		}
		// Counts every hit, nullified ones too, toward the type-0 knockdown.
		unit.state[29]++;
	}

	// main per-frame update: battle end check, player input, AI decisions, hit areas, effects, banner scroll
	public final void update() {
		Object obj = null;
		if (GameCanvas.checkSeed1())
			return;
		// The camera target follows the hero every frame; render eases the drawn scroll toward it.
		clampViewport();
		// The end check runs when frameCounter % 40 == 1, about every 40 frames. The counter stops
		// advancing once battleResult exceeds 1.
		if (frameCounter % 40 == 1) {
			// battleResult 1 means fighting. It becomes 2 when no team-1 unit keeps its alive
			// flag, or else 3 when the hero has no HP and its death animation has ended, so a win
			// is checked first.
			if (GameData.battleResult == 1) {
				int j = 0;
				int k = 1;
				for (; k < unitCount; k++) {
					if ((units[k] != null) && (units[k].state[1] == 1) && (units[k].state[18] > 0)) {
						j++;
					}
				}

				if (j == 0) {
					GameData.battleResult = 2;
					UiRenderer.startShake();
				} else if ((hero.state[9] <= 0) && (hero.state[18] == 0)) {
					GameData.battleResult = 3;
					UiRenderer.startShake();
				}
			}
		}
		if (GameData.battleResult > 1)
			return;
		// The counter advances while a hint is shown too, since the hint check comes after it.
		frameCounter++;
		// Nothing else updates while a hint panel is open.
		if (pendingHint > 0)
			return;

		// Player hero - input-driven actions
		if (hero.state[2] == 5) {
			GameData.hitCount = 0;
		} else {
			GameData.hitCount = 20;
		}
		// Hero input order is attack, guard, double taps on up, left and right, held directions,
		// and finally stopping a walk when nothing is held. Only the first match acts each frame.
		updateUnit(hero);
		if (hero.state[2] != 4) {
			if (GameData.fireHeld == 1) {
				advanceCombo(hero);
			} else if (GameData.guardHeld == 1) {
				GameData.fireHeld = 0;
				if ((hero.state[2] == 0) || (hero.state[2] == 1)) {
					hero.state[2] = 7;
					hero.state[20] = 0;
					applyAnimState(hero);
				}
			} else if (GameData.upTaps > GameData.doubleTapThreshold) {
				GameData.fireHeld = 0;
				GameData.guardHeld = 0;
				GameData.upTaps = 0;
				startJump(hero, 0);
			} else if (GameData.leftTaps > GameData.doubleTapThreshold) {
				GameData.fireHeld = 0;
				GameData.guardHeld = 0;
				GameData.leftTaps = 0;
				startRoll(hero, 2);
			} else if (GameData.rightTaps > GameData.doubleTapThreshold) {
				GameData.fireHeld = 0;
				GameData.guardHeld = 0;
				GameData.rightTaps = 0;
				startRoll(hero, 3);
			} else if (GameData.upHeld == 1) {
				GameData.fireHeld = 0;
				startMove(hero, 0);
			} else if (GameData.downHeld == 1) {
				GameData.fireHeld = 0;
				startMove(hero, 1);
			} else if (GameData.leftHeld == 1) {
				GameData.fireHeld = 0;
				startMove(hero, 2);
			} else if (GameData.rightHeld == 1) {
				GameData.fireHeld = 0;
				startMove(hero, 3);
			} else {
				// With no input a walk stops at once; other actions end through resetIdle.
				if (hero.state[2] == 1) {
					hero.state[2] = 0;
					hero.state[20] = 0;
					applyAnimState(hero);
				}
			}
		}
		// These run for the hero even during its death action; fireProjectile returns early in
		// that case.
		fireProjectile(hero);
		resolveHit(hero);
		resetIdle(hero);

		// AI auto-battle for other units
		if (aiFreezeTimer > 0)
			aiFreezeTimer--;
		// While aiFreezeTimer is above 0, every AI unit freezes; the hero and the hit areas keep
		// updating.
		if (aiFreezeTimer == 0) {
			BattleField game = this;
			for (int i = 1; i < game.unitCount; i++) {
				// Units whose alive flag is 0 are skipped, and so is the hero.
				if ((game.units[i].state[18] == 0)||(game.units[i] == game.hero)) {
					continue;
				}
				// attrs[1] chooses the handling: 2, 3, 4, 5 and 16 fight, 11 and 12 are skipped
				// entirely, and any other value only loops its animation. Both continue paths also
				// skip the hit test.
				switch (game.units[i].attrs[1]) {
				default:

					game.units[i].sprite.playLooped();
					continue;

				case 2:
				case 3:
				case 4:
				case 5:
				case 16:
					game.updateUnit(game.units[i]);
					// New decisions wait until the current animation ends and the unit is not
					// dying, stunned or knocked back. Such units still fire, take hits and reset
					// below.
					if ((game.units[i].sprite.playing)||(game.units[i].state[2] == 4)||(game.units[i].state[2] == 8)||(game.units[i].state[2] == 10)) {
						break;
					}
					Combatant self = game.units[i];
					// nearest living opponent, first in the same row, else anywhere
					int target = 0;
					int nearest = 9000;
					int distance;
					for (int n = 1; n < game.units.length; n++) {
						if ((game.units[n] != null)&&(game.units[n].state[1] != self.state[1])&&(game.units[n].state[2] != 4)&&(game.units[n].state[9] > 0)&&(game.units[n].state[18] != 0)&&(game.units[n].state[6] == self.state[6])&&((distance = UiRenderer.absValue(game.units[n].state[7] - self.state[7])) < nearest)) {
							target = n;
							nearest = distance;
						}
					}

					// Falls back to the nearest opponent in any row.
					if (target == 0) {
						nearest = 9000;
						for (int n = 1; n < game.units.length; n++) {
							if ((game.units[n] != null)&&(game.units[n].state[1] != self.state[1])&&(game.units[n].state[2] != 4)&&(game.units[n].state[9] > 0)&&(game.units[n].state[18] != 0)&&((distance = UiRenderer.absValue(game.units[n].state[7] - self.state[7])) < nearest)) {
								target = n;
								nearest = distance;
							}
						}
					}
					// With no living opponent left, the unit goes idle.
					if (target == 0) {
						self.state[2] = 0;
						self.state[20] = 0;
						applyAnimState(self);
						break;
					}
					Combatant enemy = game.units[target];
					// attrs[29] picks both the range in GameData.aiRanges and the behaviour below.
					int aiType = self.attrs[29];
					int range = GameData.aiRanges[aiType];
					int dist = UiRenderer.absValue(self.state[7] - enemy.state[7]);
					int enemyRow = enemy.state[6];
					int selfRow = self.state[6];
					// The unit always turns toward its target horizontally first.
					if (enemy.state[7] < self.state[7]) {
						self.state[3] = 2;
					} else {
						self.state[3] = 3;
					}
					// In another row the unit walks: vertically toward the target's row once
					// within range, otherwise horizontally toward the target. Action 1 with the
					// walk speed lets updateUnit move it.
					if (enemyRow != selfRow) {
						if (dist < range) {
							if (enemyRow < selfRow) {
								self.state[3] = 0;
							} else {
								self.state[3] = 1;
							}
						}
						self.state[2] = 1;
						self.state[20] = self.state[17];
						applyAnimState(self);
						break;
					}
					// Types 0, 1 and unknown types leave the block with break decide. Types 2 and
					// 3 use a plain break, which leaves only the switch and runs the shared
					// distance logic after it.
					decide: {
						switch (aiType) {
						default:
							break decide;

						case 0:
							// Type 0 walks until within range. Then, when the cooldown is 0, it
							// draws 0 to 9: 2 casts skill 1, 4 casts skill 2, and the other eight
							// values continue the combo.
							if (dist > range) {
								self.state[2] = 1;
								self.state[20] = self.state[17];
								applyAnimState(self);
							} else {
								if (self.state[19] == 0) {
									int roll;
									if ((roll = UiRenderer.randomBelow(10)) == 2) {
										game.castSkill(self, 1);
									} else if (roll == 4) {
										game.castSkill(self, 2);
									} else {
										game.advanceCombo(self);
									}
								}
							}
							break decide;

						case 1:
							// Type 1 out of range jumps toward the target with speed 8 on draws 0
							// to 2 (30 percent) and walks otherwise. In range it draws 1 for the
							// hidden weapon, 2 and 4 for the skills, and anything else for the
							// combo.
							if ((dist > range) && (self.state[2] != 6)) {
								if (UiRenderer.randomBelow(10) < 3) {
									if (enemy.state[7] < self.state[7]) {
										game.startJump(self, -8);
									} else {
										game.startJump(self, 8);
									}
								} else {
									self.state[2] = 1;
									self.state[20] = self.state[17];
									applyAnimState(self);
								}
							} else {
								if (self.state[19] == 0) {
									int roll;
									if ((roll = UiRenderer.randomBelow(10)) == 1) {
										game.throwHiddenWeapon(self);
									} else if (roll == 2) {
										game.castSkill(self, 1);
									} else if (roll == 4) {
										game.castSkill(self, 2);
									} else {
										game.advanceCombo(self);
									}
								}
							}
							break decide;

						case 2:
							if ((dist > range) && (self.state[2] != 6)) {
								if (enemy.state[7] < self.state[7]) {
									game.startJump(self, -8);
								} else {
									game.startJump(self, 8);
								}
								break decide;
							}
							// Guards while the target is in a combo. The guard may be replaced by
							// an attack below, since castSkill and advanceCombo accept a guarding
							// unit.
							if (enemy.state[28] > 0) {
								self.state[2] = 7;
								self.state[20] = 0;
								applyAnimState(self);
							}
							if (self.state[19] == 0) {
								// target is reused for castSkill's result, where 1 means too
								// little MP for skill 1, so skill 2 is tried next.
								boolean hasSkill = false;
								if (self.skillIds[6] > 0) {
									target = game.castSkill(self, 1);
									hasSkill = true;
								}
								if (self.skillIds[7] > 0) {
									if (target == 1) {
										target = game.castSkill(self, 2);
									}
									hasSkill = true;
								}
								// When a skill was tried and the last cast did not fail for MP,
								// the combo is skipped.
								if (hasSkill && target != 1) {
									break;
								}
								game.advanceCombo(self);
							}
							break;

						case 3:
							break;
						}
						// keep distance, close in by jumping, or attack
						if ((dist < range) && (dist > range / 2)) {
							if (enemy.state[7] < self.state[7]) {
								game.startRoll(self, 2);
							} else {
								game.startRoll(self, 3);
							}
						} else if ((dist > range)&&(self.state[2] != 6)) {
							if (enemy.state[7] < self.state[7]) {
								game.startJump(self, -8);
							} else {
								game.startJump(self, 8);
							}
						} else if ((self.state[2] == 6) && (self.state[21] > 10) && (self.skillIds[9] > 0)) {
							self.state[2] = self.skillIds[9];
							applyAnimState(self);
							self.state[24] = self.attrs[28];
						} else {
							if (enemy.state[28] > 0) {
								self.state[2] = 7;
								self.state[20] = 0;
								applyAnimState(self);
							}
							if (self.state[19] == 0) {
								boolean hasSkill = false;
								if (self.skillIds[6] > 0) {
									target = game.castSkill(self, 1);
									hasSkill = true;
								}
								if (self.skillIds[7] > 0) {
									if (target == 1) {
										target = game.castSkill(self, 2);
									}
									hasSkill = true;
								}
								// Unlike the branch above, the combo runs whenever no skill exists
								// or the last cast failed for MP.
								if (!hasSkill || target == 1) {
									game.advanceCombo(self);
								}
							}
						}
					}
					break;

				case 11:
				case 12:
					continue;
				}
				// Runs for every fighting AI unit, including those that made no new decision this
				// frame.
				game.fireProjectile(game.units[i]);
				game.resolveHit(game.units[i]);
				game.resetIdle(game.units[i]);
			}

		}
		// advance hit areas: lifetime, movement
		ProjectilePool pool = projectiles;
		// Hit areas age every frame. Kinds 1 to 3 only count down their frames in [5], kind 4 also
		// moves x by its velocity [9], and kind 5 also moves y by [10] minus its age, so its
		// vertical step shrinks by 1 each frame.
		for (int team = 0; team < 2; team++) {
			for (int slot = 1; slot < pool.slots[0].length; slot++) {
				if (pool.slots[team][slot][0] == 0) {
					continue;
				}
				pool.slots[team][slot][16]++;
				switch (pool.slots[team][slot][0]) {
				default:
					break;

				case 1:
				case 2:
				case 3:
					pool.slots[team][slot][5]--;
					if (pool.slots[team][slot][5] > 0) {
						continue;
					}
					pool.slots[team][slot][0] = 0;
					break;

				case 4:
					pool.slots[team][slot][5]--;
					if (pool.slots[team][slot][5] <= 0) {
						pool.slots[team][slot][0] = 0;
					} else {
						pool.slots[team][slot][1] += pool.slots[team][slot][9];
					}
					continue;

				case 5:
					pool.slots[team][slot][5]--;
					if (pool.slots[team][slot][5] <= 0) {
						pool.slots[team][slot][0] = 0;
					} else {
						pool.slots[team][slot][1] += pool.slots[team][slot][9];
						// For example, [10] of 3 gives steps of 2, 1, 0 and -1 as the age goes 1,
						// 2, 3, 4.
						pool.slots[team][slot][2] += pool.slots[team][slot][10] - 1 * pool.slots[team][slot][16];
					}
					break;
				}
			}

		}
		EffectPool effectPool = effects;
		// Every effect kind ages the same way and is freed once [4] reaches [5].
		for (int n = 1; n < effectPool.entries.length; n++) {
			if (effectPool.entries[n][0] == 0)
				continue;
			switch (effectPool.entries[n][0]) {
			default:
				break;

			case 2:
				effectPool.entries[n][4]++;
				if (effectPool.entries[n][4] >= effectPool.entries[n][5]) {
					effectPool.entries[n][0] = 0;
				}
				break;

			case 3:
				effectPool.entries[n][4]++;
				if (effectPool.entries[n][4] >= effectPool.entries[n][5]) {
					effectPool.entries[n][0] = 0;
				}
				break;

			case 1:
				effectPool.entries[n][4]++;
				if (effectPool.entries[n][4] >= effectPool.entries[n][5]) {
					effectPool.entries[n][0] = 0;
				}
				break;

			case 4:
				effectPool.entries[n][4]++;
				if (effectPool.entries[n][4] >= effectPool.entries[n][5]) {
					effectPool.entries[n][0] = 0;
				}
				break;
			}
		}

		// The banner slides 10 px left per frame for 150 frames; then a random help text restarts
		// from the right edge.
		if (bannerTimer > 0) {
			bannerTimer--;
			if (bannerX > 0) {
				bannerX -= 10;
			}
			return;
		} else {
			bannerTimer = 150;
			bannerX = GameData.screenWidth;
			bannerIndex = UiRenderer.randomBelow(GameData.helpControlTexts.length);
			return;
		}
	}

	/**
	 * Drops the shared sprite sets and every unit's animator so loadLevel can rebuild them. Slot 0
	 * of units is skipped, and every other slot must hold a unit.
	 */
	public final void releaseSprites() {
		for (int i = 0; i < spriteSets.length; i++) {
			spriteSets[i] = null;
		}
		for (int j = 1; j < units.length; j++) {
			units[j].sprite = null;
		}
	}

	/**
	 * Loads the head layer image for index j on first use and caches it in GameData.imgFramesC, so
	 * later calls and other units share one Image.
	 */
	private static Image loadHeadImage(int j) {
		if (GameData.imgFramesC[j] == null) {
			final StringBuffer stringbuffer = (new StringBuffer()).append("/anim/Ahd").append(String.valueOf(j)).append(GameData.imageExtension);
			GameData.imgFramesC[j] = UiRenderer.loadImage(stringbuffer.toString());
		}
		return GameData.imgFramesC[j];
	}

	/**
	 * Same cache for body layer images, kept in GameData.imgFramesD.
	 */
	private static Image loadBodyImage(int i) {
		if (GameData.imgFramesD[i] == null) {
			final StringBuffer stringbuffer = (new StringBuffer()).append("/anim/Abd").append(String.valueOf(i)).append(GameData.imageExtension);
			GameData.imgFramesD[i] = UiRenderer.loadImage(stringbuffer.toString());
		}
		return GameData.imgFramesD[i];
	}

	// load level resources: background, unit sprites, map size; reset battle stats
	public final void loadLevel() {
		// Everything is released first, so a reload builds every sprite again.
		mapImage = null;
		releaseSprites();
		MapScene.releaseImageCache();
		if (units != null) {
			for (int j = 1; j < unitCount; j++) {
				// Units that MapScene.hasSprite rejects get no animator.
				if ((units[j] != null) && MapScene.hasSprite(units[j])) {
					Combatant unit = units[j];
					BattleField game = this;
					if ((unit != null) && (unit.sprite == null) && MapScene.hasSprite(unit)) {
						final int i = unit.stats[0];
						// Sprite sets are shared by every unit with the same stats[0]; each unit
						// only gets its own animator.
						if (game.spriteSets[i] == null) {
							game.spriteSets[i] = new Actor();
							game.spriteSets[i].copyFrom(GameData.actorsB[unit.attrs[18]]);
							// attrs[18] selects the layer layout. Type 1 uses head, body,
							// background and title images. Types 2 and 4 use body, head, a weapon
							// image cached in imgFramesE by attrs[16], background and title. Any
							// other type uses body and background.
							switch (unit.attrs[18]) {
							case 1:
								game.spriteSets[i].setImage(0, loadHeadImage(unit.attrs[14]));
								game.spriteSets[i].setImage(1, loadBodyImage(unit.attrs[15]));
								game.spriteSets[i].setImage(2, GameData.imgBackground);
								game.spriteSets[i].setImage(3, GameData.imgTitle);
								break;

							case 2:
							case 4:
								game.spriteSets[i].setImage(0, loadBodyImage(unit.attrs[15]));
								game.spriteSets[i].setImage(1, loadHeadImage(unit.attrs[14]));
								Actor actor = game.spriteSets[i];
								int weapon = unit.attrs[16];
								if (GameData.imgFramesE[weapon] == null) {
									GameData.imgFramesE[weapon] = UiRenderer.loadImage((new StringBuffer()).append("/anim/Awp").append(String.valueOf(weapon)).append(GameData.imageExtension).toString());
								}
								actor.setImage(2, GameData.imgFramesE[weapon]);
								game.spriteSets[i].setImage(3, GameData.imgBackground);
								game.spriteSets[i].setImage(4, GameData.imgTitle);
								break;

							default:
								game.spriteSets[i].setImage(0, loadBodyImage(unit.attrs[15]));
								game.spriteSets[i].setImage(1, GameData.imgBackground);
								break;
							}
						}
						// Each unit gets its own animator at its pixel position, starting on
						// animation 0.
						unit.sprite = (new SpriteAnimator(game.spriteSets[i]));
						unit.sprite.setOffset(unit.state[7], unit.state[8]);
						unit.sprite.setAnimation(0);
					}
					// Applies the unit's current action and facing to the new animator.
					applyAnimState(units[j]);
				}
			}

		}
		// Column 6 of the scene names the background image; a value of 0 leaves mapImage null.
		if (GameData.sceneDefs[levelIndex][6] > 0) {
			mapImage = UiRenderer.loadImage((new StringBuffer()).append("/sence/img").append(String.valueOf(GameData.sceneDefs[levelIndex][6])).append(GameData.imageExtension).toString());
		}
		// Columns 2 and 3 give the map size in cells; for example, 20 by 3 cells make 480 by 60
		// px.
		mapCols = GameData.sceneDefs[levelIndex][2];
		mapRows = GameData.sceneDefs[levelIndex][3];
		mapWidth = mapCols * cellWidth;
		mapHeight = mapRows * cellSize;
		frameCounter = 0;
		hitsLanded = 0;
		attacksMade = 0;
		reward = 0;
		killCount = 0;
		hitsTaken = 0;
		// Marks the battle as in progress for update's end check.
		GameData.battleResult = 1;
		for (int i = 0; i < 10; i++) {
			clampViewport();
		}
		// Clears hit areas left from an earlier battle.
		projectiles.clear();
		UiRenderer.messageY = -40;
		// A hint may be chosen on every level load.
		chooseHint();
	}

	// keep the hero in the viewport, clamp camera to the map boundaries
	private void clampViewport() {
		// Centres on the hero, then clamps. With a 480 px map and a 240 px screen, hero x 30 gives
		// -90, raised to 0, and hero x 470 gives 350, lowered to 240.
		cameraX = hero.state[7] - (viewport[2] >> 1);
		cameraY = hero.state[8] - (viewport[3] >> 1);
		if (cameraX < viewport[0]) {
			cameraX = viewport[0];
		}
		// The right and bottom clamps run last, so on a map smaller than the screen the camera
		// goes negative.
		if (cameraX + viewport[2] > mapWidth) {
			cameraX = mapWidth - viewport[2];
		}
		if (cameraY < viewport[1]) {
			cameraY = viewport[1];
		}
		if (cameraY + viewport[3] > mapHeight) {
			cameraY = mapHeight - viewport[3];
		}
	}

	// final render: map, unit sprites sorted by Y, skill animations, damage numbers, HUD
	public final void render() {
		// Moves half the remaining gap each frame, since the shift binds looser than the minus. A
		// gap of 10 shrinks to 5, 3, 2 and 1, and the snap below closes a gap of 1, which the
		// shift would round to 0.
		if ((scrollX != cameraX) || (scrollY != cameraY)) {
			scrollX += cameraX - scrollX >> 1;
			scrollY += cameraY - scrollY >> 1;
			if ((cameraX == scrollX + 1) || (cameraX == scrollX - 1)) {
				scrollX = cameraX;
			}
			if ((cameraY == scrollY + 1) || (cameraY == scrollY - 1)) {
				scrollY = cameraY;
			}
		}
		// spriteOffsets[0][0] counts down the shake steps. The row with the current count adds its
		// offsets to the scroll, and the easing pulls the scroll back on later frames.
		if (UiRenderer.spriteOffsets[0][0] > 0) {
			int i = UiRenderer.spriteOffsets[0][0];
			scrollX += UiRenderer.spriteOffsets[i][0];
			scrollY += UiRenderer.spriteOffsets[i][1];
			UiRenderer.spriteOffsets[0][0]--;
		}
		// While flashColors[0] is above 0, a full-viewport fill in flashColors[count] replaces the
		// background, and the count drops by one per frame.
		if (UiRenderer.flashColors[0] <= 0) {
			// tile the background horizontally across the screen
			int width = mapImage.getWidth();
			// Copies start at -scrollX and step by the image width; only copies overlapping 0 to
			// the screen width are drawn.
			int x = -scrollX;
			while (true) {
				if (x + width >= 0) {
					if (x > GameData.screenWidth) {
						break;
					}
					UiRenderer.graphics.drawImage(mapImage, x, 0, 0);
				}
				x += width;
			}
		} else {
			int flash = UiRenderer.flashColors[0];
			UiRenderer.graphics.setColor(UiRenderer.flashColors[flash]);
			UiRenderer.graphics.fillRect(viewport[0], viewport[1], viewport[2], viewport[3]);
			UiRenderer.flashColors[0]--;
		}
		for (int i = 0; i < drawnFlags.length; i++) {
			drawnFlags[i] = 0;
		}
		// A selection sort each frame: each pass picks the undrawn unit with the smallest y, the
		// lower slot first on ties, so units further down the screen are drawn over those above.
		do {
			int minY = 65000;
			int next = 0;
			for (int n = 1; n < unitCount; n++) {
				if ((drawnFlags[n] != 1) && (units[n].state[8] < minY)) {
					next = n;
					minY = units[n].state[8];
				}
			}

			if (next == 0)
				break;
			// Anchor 3 is HCENTER | VCENTER in the MIDP Graphics API, so the shadow is centred on
			// the unit's position.
			UiRenderer.graphics.drawImage(GameData.unitShadowImage, units[next].state[7] - scrollX, units[next].state[8] + drawOffsetY, 3);
			units[next].sprite.paint(UiRenderer.graphics, scrollX, -drawOffsetY);
			if (units[next].effect != null) {
				units[next].effect.paint(UiRenderer.graphics, scrollX, -drawOffsetY);
				// A unit's effect animation advances only while it is drawn and is dropped when it
				// ends.
				units[next].effect.playOnce();
				if (!units[next].effect.playing) {
					units[next].effect = null;
				}
			}
			drawnFlags[next] = 1;
		} while (true);
		BattleField game = this;
		// The three shared projectile animations advance once per frame and are then drawn at the
		// centre of each area that uses them.
		GameData.effectSprites[1].playLooped();
		GameData.effectSprites[2].playLooped();
		GameData.effectSprites[5].playLooped();
		for (int team = 0; team < 2; team++) {
			for (int slot = 1; slot < game.projectiles.slots[0].length; slot++)
			{
				if ((game.projectiles.slots[team][slot][0] == 0)||(game.projectiles.slots[team][slot][12] == 0))
					continue;
				int anim;
				switch (anim = game.projectiles.slots[team][slot][12]) {
				case 1:
				case 2:
				case 5:
					GameData.effectSprites[anim].setOffset(game.projectiles.slots[team][slot][1] + game.projectiles.slots[team][slot][3] / 2, game.projectiles.slots[team][slot][2] + game.projectiles.slots[team][slot][4] / 2);
					// Field [13] equal to 3 (right) draws the sprite unflipped; any other value
					// draws it flipped.
					if (game.projectiles.slots[team][slot][13] == 3) {
						GameData.effectSprites[anim].flipMode = 0;
					} else {
						GameData.effectSprites[anim].flipMode = 1;
					}
					GameData.effectSprites[anim].paint(UiRenderer.graphics, game.scrollX, -game.drawOffsetY);
					break;
				}
			}

		}

		EffectPool effectPool = effects;
		int offsetY = drawOffsetY;
		int offsetX = scrollX;
		for (int n = 1; n < effectPool.entries.length; n++) {
			if (effectPool.entries[n][0] == 0)
				continue;
			if (effectPool.entries[n][0] == 1) {
				if (effectPool.entries[n][6] == 1) {
					// Numbers rise 2 px per frame of age. Field [6] equal to 1 selects numFont3
					// and numFont4; any other value selects numFont5 and numFont6.
					if (effectPool.entries[n][4] < 4) {
						UiRenderer.drawNumber(GameData.numFont3, effectPool.entries[n][1] - offsetX, effectPool.entries[n][2] + offsetY - (effectPool.entries[n][4] << 1), effectPool.entries[n][3], 0);
					}
					if ((effectPool.entries[n][4] >= 4) && (effectPool.entries[n][4] < 7)) {
						UiRenderer.drawNumber(GameData.numFont4, effectPool.entries[n][1] - offsetX, effectPool.entries[n][2] + offsetY - (effectPool.entries[n][4] << 1), effectPool.entries[n][3], 0);
					} else {
						UiRenderer.drawNumber(GameData.numFont4, effectPool.entries[n][1] - offsetX, effectPool.entries[n][2] + offsetY - (effectPool.entries[n][4] << 1), effectPool.entries[n][3], 0);
					}
				} else {
					if (effectPool.entries[n][4] < 4) {
						UiRenderer.drawNumber(GameData.numFont5, effectPool.entries[n][1] - offsetX, effectPool.entries[n][2] + offsetY - (effectPool.entries[n][4] << 1), effectPool.entries[n][3], 0);
					}
					if ((effectPool.entries[n][4] >= 4) && (effectPool.entries[n][4] < 7)) {
						UiRenderer.drawNumber(GameData.numFont6, effectPool.entries[n][1] - offsetX, effectPool.entries[n][2] + offsetY - (effectPool.entries[n][4] << 1), effectPool.entries[n][3], 0);
					} else {
						UiRenderer.drawNumber(GameData.numFont6, effectPool.entries[n][1] - offsetX, effectPool.entries[n][2] + offsetY - (effectPool.entries[n][4] << 1), effectPool.entries[n][3], 0);
					}
				}
			}
			if (effectPool.entries[n][0] == 4) {
				UiRenderer.graphics.drawImage(GameData.dodgeImage, effectPool.entries[n][1] - offsetX, effectPool.entries[n][2] + offsetY - (effectPool.entries[n][4] << 1), 3);
			}
		}


		// HUD: mini unit bars, team 0 on the left, team 1 on the right
		int rightX = GameData.screenWidth - 120;
		int leftY = 0;
		int rightY = 0;
		// Each unit gets a panel. Team 0 stacks down the left, team 1 down a column 120 px from
		// the right edge, one imgLogo height apart, with HP at y + 4, MP at y + 12 and the name at
		// x + 55.
		for (int n = 1; n < game.units.length; n++) {
			int barX;
			int barY;
			if (game.units[n].state[1] == 0) {
				barX = 0;
				barY = leftY;
				leftY += GameData.imgLogo.getHeight();
			} else {
				barX = rightX;
				barY = rightY;
				rightY += GameData.imgLogo.getHeight();
			}
			UiRenderer.graphics.drawImage(GameData.imgLogo, barX, barY, 0);
			UiRenderer.drawBarFill(GameData.imgFrame, barX + 2, barY + 4, game.units[n].state[9], game.units[n].state[10]);
			UiRenderer.drawBarFill(GameData.imgDoor, barX + 2, barY + 12, game.units[n].state[11], game.units[n].state[12]);
			UiRenderer.drawTextWithShadow(GameData.npcNames[game.units[n].stats[0]], barX + 55, barY, -1, 1);
		}

		UiRenderer.drawTextWithShadow(GameData.helpControlTexts[bannerIndex], bannerX, bannerY, -1, 1);
		if (pendingHint > 0) {
			int panelWidth = GameData.screenWidth;
			// The hint panel spans the screen width and is 160 px tall, centred vertically, with
			// tutorialTexts[0] as its bottom line.
			UiRenderer.drawBackgroundPanel((GameData.screenWidth - panelWidth) / 2, (GameData.screenHeight - 160) / 2, panelWidth, 160);
			UiRenderer.drawScrollText(GameData.tutorialTexts[pendingHint], (GameData.screenWidth - panelWidth) / 2 + 5, (GameData.screenHeight - 160) / 2 + 5, panelWidth - 10, 160, 0, 0xff6aa5e4, 1);
			UiRenderer.drawTextWithShadow(GameData.tutorialTexts[0], (GameData.screenWidth - panelWidth) / 2 + 5, ((GameData.screenHeight - 160) / 2 + 160) - UiRenderer.fontHeight - 5, -1, 1);
		}
		UiRenderer.drawHitFlash();
	}

	/**
	 * Leaves every field unset; spawnUnits and the other methods need the level constructor.
	 */
	public BattleField() {
	}

	// read a 2D byte matrix from a resource file: row count, column count, then the rows
	public static int[][] readMatrix(String s) {
		// The header holds two unsigned bytes, rows then columns, so each is at most 255; a header
		// of 3, 4 is followed by 12 bytes read row by row.
		byte header[] = new byte[2];
		// getResourceAsStream is called on String's class, so a path without a leading slash is
		// looked up relative to the java/lang package.
		String anchor = "0";
		int matrix[][] = null;
		// Any exception ends reading: the result is null if it happens before allocation,
		// otherwise the matrix with the rows read so far.
		try {
			DataInputStream in;
			(in = new DataInputStream(anchor.getClass().getResourceAsStream(s))).read(header);
			int rows = header[0] & 0xff;
			int cols = header[1] & 0xff;
			byte row[] = new byte[cols];
			matrix = new int[rows][cols];
			for (int i = 0; i < rows; i++) {
				in.readFully(row);
				for (int j = 0; j < cols; j++) {
					// Masking with 0xff reads each value as unsigned, 0 to 255.
					matrix[i][j] = row[j] & 0xff;
				}

			}

			in.close();
		} catch (Exception exception) { }
		return matrix;
	}

}
