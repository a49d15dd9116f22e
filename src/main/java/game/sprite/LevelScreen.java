/*
 * Runs one game screen as a scene state machine: onKeyPressed and onKeyReleased record the current
 * key, tick calls handleInput while a press is pending and then updateGame, and stepState picks
 * the canvas drawing call for the current sceneState. Almost all game state lives in the shared
 * int array vars, which updateGame hands to the canvas after every update, next to pools of
 * heroes, enemies, bullets and pickups. In the battle scene every update runs a fixed pipeline of
 * level setup, hero input and AI, skills, movement, camera, clamping, shots, collisions, deaths,
 * draw-list sorting, frame counters and the level script. Loading is spread over several frames
 * through initStage, and images, level tables, maps and scripts are read from packed class-path
 * resources whose byte layouts are fixed by tables here. Progress is kept in a record store that
 * runScriptEvents writes whenever vars[7] reaches zero.
 */
package game.sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import game.data.StoryData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Only vars, cooldowns, random and the config exist after construction; camera, heroes, bullets,
 * pickups, skillSlots and every image group stay null until initStage has run its steps during
 * SCENE_LOADING, so battle or drawing code must not run before loading finishes.
 */
public class LevelScreen {
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	//场景常量
	public int sceneState; //场景状态
	public static final int MENU_0 = 0;
	public static final int MENU_1 = 1;
	public static final int MENU_2 = 2;
	public static final int MENU_3 = 3;
	public static final int MENU_4 = 4;
	public static final int MENU_5 = 5;
	public static final int MENU_6 = 6;
	public static final int MENU_7 = 7;
	public static final int MENU_8 = 8;
	public static final int MENU_9 = 9;
	/**
	 * Sub-page shown inside SCENE_MENU or SCENE_SKILL_PANEL: 0 is the main list, 1 the volume
	 * page, 2 the pager over StoryData.controls, 3, 8 and 9 simple pages left with key 6 or 7, 4
	 * the confirmation before the save is reset, and 5 to 7 the skill panel pages.
	 */
	int menuMode; //菜单模式

	/**
	 * Values for sceneState. stepState and handleInput also switch on -1, 16 and 17, which have no
	 * named constant, while SCENE_10 to SCENE_12 have no case in stepState, handleInput or
	 * updateGame.
	 */
	public static final int SCENE_TITLE = 0;
	public static final int SCENE_IDLE = 1;
	public static final int SCENE_LOADING = 2;
	public static final int SCENE_CHAPTER_SELECT = 3;
	public static final int SCENE_MENU = 4;
	public static final int SCENE_STORY = 5;
	public static final int SCENE_BATTLE = 7;
	public static final int SCENE_GAME_MENU = 8;
	public static final int SCENE_PAUSED = 9;
	public static final int SCENE_10 = 10;
	public static final int SCENE_11 = 11;
	public static final int SCENE_12 = 12;
	public static final int SCENE_SKILL_PANEL = 13;
	public static final int SCENE_ENDING = 14;

	private final int idleState = 1;
	public final int noneState = -1;
	public final int zeroState = 0;
	public final int oneState = 1;
	public final int twoState = 2;
	public final int threeState = 3;
	public final int fourState = 4;
	public final int fiveState = 5;
	public final int sixState = 6;
	public final int sevenState = 7;
	public final int eightState = 8;
	public final int nineState = 9;
	public final int tenState = 10;
	public final int elevenState = 11;
	public final int twelveState = 12;
	public final int thirteenState = 13;

	public final byte key0 = 0;
	public final byte key1 = 1;
	public final byte key2 = 2;
	public final byte key3 = 3;
	public final byte key4 = 4;
	public final byte key5 = 5;
	public final byte key6 = 6;
	public final byte key7 = 7;
	public final byte key8 = 8;
	public final byte key9 = 9;
	public final byte key10 = 10;
	public final byte key11 = 11;
	public final byte key12 = 12;
	public final byte key13 = 13;
	public final byte key14 = 14;
	public final byte key15 = 15;
	public final byte key16 = 16;
	public final byte key17 = 17;
	public final byte keyNone = -1;

	// indices into vars
	public static final byte VAR_0 = 0;
	public static final byte VAR_1 = 1;
	public static final byte VAR_2 = 2;
	public static final byte VAR_3 = 3;
	public static final byte VAR_4 = 4;
	public static final byte VAR_5 = 5;
	public static final byte VAR_6 = 6;
	public static final byte VAR_7 = 7;
	public static final byte VAR_8 = 8;
	public static final byte VAR_9 = 9;
	public static final byte VAR_10 = 10;
	public static final byte VAR_11 = 11;
	public static final byte VAR_12 = 12;
	public static final byte VAR_13 = 13;
	public static final byte VAR_14 = 14;
	public static final byte VAR_15 = 15;
	public static final byte VAR_16 = 16;
	public static final byte VAR_17 = 17;
	public static final byte VAR_18 = 18;
	public static final byte VAR_19 = 19;
	public static final byte VAR_20 = 20;
	public static final byte VAR_21 = 21;
	public static final byte VAR_22 = 22;
	public static final byte VAR_23 = 23;
	public static final byte VAR_24 = 24;
	public static final byte VAR_25 = 25;
	public static final byte VAR_26 = 26;
	public static final byte VAR_27 = 27;
	public static final byte VAR_28 = 28;
	public static final byte VAR_29 = 29;
	public static final byte VAR_30 = 30;
	public static final byte VAR_31 = 31;
	public static final byte VAR_32 = 32;
	public static final byte VAR_33 = 33;
	public static final byte VAR_34 = 34;
	public static final byte VAR_35 = 35;
	public static final byte VAR_36 = 36;
	public static final byte VAR_37 = 37;
	public static final byte VAR_38 = 38;
	public static final byte VAR_39 = 39;
	public static final byte VAR_40 = 40;
	public static final byte VAR_41 = 41;
	public static final byte VAR_42 = 42;
	public static final byte VAR_43 = 43;
	public static final byte VAR_44 = 44;
	public static final byte VAR_45 = 45;
	public static final byte VAR_46 = 46;
	public static final byte VAR_47 = 47;
	public static final byte VAR_48 = 48;
	public static final byte VAR_49 = 49;
	public static final byte VAR_50 = 50;
	public static final byte VAR_51 = 51;
	public static final byte VAR_52 = 52;
	public static final byte VAR_53 = 53;
	public static final byte VAR_54 = 54;
	public static final byte VAR_55 = 55;
	public static final byte VAR_56 = 56;
	public static final byte VAR_57 = 57;
	public static final byte VAR_58 = 58;
	public static final byte VAR_59 = 59;
	public static final byte VAR_60 = 60;
	public static final byte VAR_61 = 61;
	public static final byte VAR_62 = 62;
	public static final byte VAR_63 = 63;
	public static final byte VAR_64 = 64;
	public static final byte VAR_65 = 65;
	public static final byte VAR_66 = 66;
	public static final byte VAR_67 = 67;
	public static final byte VAR_68 = 68;
	public static final byte VAR_69 = 69;

	public static final byte INDEX_0 = 0;
	public static final byte INDEX_1 = 1;
	public static final byte INDEX_2 = 2;
	public static final byte INDEX_3 = 3;
	public static final byte INDEX_4 = 4;
	public static final byte INDEX_5 = 5;
	public static final byte INDEX_6 = 6;
	public static final byte INDEX_7 = 7;
	public static final byte INDEX_8 = 8;
	public static final byte INDEX_9 = 9;
	public static final byte INDEX_10 = 10;
	public static final byte INDEX_11 = 11;
	public static final byte INDEX_12 = 12;
	public static final byte INDEX_13 = 13;
	public static final byte INDEX_14 = 14;
	public static final byte INDEX_15 = 15;
	public static final byte INDEX_16 = 16;
	public static final byte INDEX_17 = 17;
	public static final byte INDEX_18 = 18;
	public static final byte INDEX_19 = 19;
	public static final byte INDEX_20 = 20;

	/**
	 * Seventy shared ints passed to canvas.setState at the end of each updateGame. In the code
	 * shown vars[0] is the per-scene frame counter, vars[4], vars[5] and vars[6] select the level,
	 * area and frame section inside Tables.levelData, vars[26] to vars[29] mirror hero hp, energy
	 * and their maxima, vars[43] to vars[46] hold skill readiness, and vars[52] to vars[58],
	 * vars[65] and vars[66] are the values stored in the save record.
	 */
	public int[] vars; //场景变量数组
	/**
	 * Only index 4 is used: a signed hold counter for key 4, counting up to 20 while the key is
	 * held and down to -20 once it is not; updateHero keeps the attack chain alive while it stays
	 * above -4.
	 */
	public int[] cooldowns;
	/**
	 * Loaded on first use by showTitle from resource 0 and reused by the ending screen.
	 */
	public Image[] titleImages;
	/**
	 * Loaded on first use by showMenu; handleInput sets it to null when going back to the main
	 * menu so the next showMenu reloads it.
	 */
	Image[] menuImages;
	Image[] extraImages;
	/**
	 * Image groups by slot: 0 holds resource 2, 1 holds the frame images of resource 3,
	 * chapterBase + background holds a background set, chapterBase + 6 the pre-rendered map, and
	 * spriteOffset + person a character sheet. With chapterBase 2 and spriteOffset 9, backgrounds
	 * 0 to 5 use slots 2 to 7, the map slot 8 and person 0 slot 9.
	 */
	Image[][] stageImages;
	/**
	 * One row of 21 ints per sprite to draw: column 0 is the y used for sorting, 1 a shadow type,
	 * 3 the x, 6 and 7 the image group and image, 8 to 10 the body position and facing, 11 to 15
	 * an optional second part and 16 to 20 a third; -99 in columns 1, 11 or 16 means none.
	 * loadLevelActors resizes it to fit every pool.
	 */
	int[][] drawList;
	int drawCount;
	/**
	 * Nine ints handed to canvas.drawScene: 0 to 2 the level, area and frame, 3 the background id,
	 * 4 the horizontal scroll, 5 the ground y, 6 and 7 the layout's left and top origin, 8 the
	 * map's vertical scroll.
	 */
	int[] view;
	/**
	 * Index 0 is the player's hero and index 1 the helper summoned by skill 3; several loops
	 * hard-code these two slots.
	 */
	public PlayerSprite[] heroes;  //角色组
	/**
	 * Rebuilt by loadLevelActors for each frame section; an enemy with y above 10000 is parked off
	 * the map and counts as free for respawning.
	 */
	PlayerSprite[] enemies; //怪物组
	/**
	 * Fixed pool of 20 created in initSprites; a slot with kind 0 or below is free and is reused
	 * by spawnActor and findFreeBulletSlot.
	 */
	Actor[] bullets;  //子弹组
	/**
	 * Fixed pool of 10; a slot with kind 0 or below is free, kind 1 restores hp and kind 2 energy
	 * when collected.
	 */
	Countdown[] pickups; //奖励组
	/**
	 * Raw key id of the current press, -1 once it has been consumed. updateHero maps 0 to 3 onto
	 * the SpriteBase UP, DOWN, LEFT and RIGHT moves, 4 onto the attack chain and 11 onto casting
	 * the selected skill, while handleInput treats 4 or 5 as confirm and 6 or 7 as back in most
	 * menus.
	 */
	public int keyCode = 0; //当前按键代码
	/**
	 * Key handshake: onKeyPressed sets tickPending and inputPending and clears ignoreKeys and
	 * keyWaiting; most handleInput branches clear inputPending so a menu key acts once per press;
	 * updateHero sets ignoreKeys after reading the key, and once the key is both released and
	 * ignored, onKeyReleased or updateGame clear the pending flags and set keyCode to -1. Battle
	 * movement therefore repeats every frame while a key is held.
	 */
	boolean tickPending = false;
	boolean inputPending = true;
	boolean ignoreKeys = true;
	boolean keyWaiting = true;
	/**
	 * Shared by several pages with disjoint ranges: 0 to 5 on the main menu, 7 to 10 on the
	 * in-game menu and 11 to 14 on the skill panel.
	 */
	int menuCursor = 0;
	int pagerCursor = 0;
	/**
	 * Remembers which screen opened the volume page: 0 returns to the main menu, 1 reloads the
	 * level music and returns to the in-game menu; pagerCursor plays the same role for the pager
	 * page.
	 */
	int volumeCursor = 0;

	/**
	 * Per background id (view[3]), how each of the 8 map layers follows the scroll: 0 stays fixed,
	 * 2 moves at half speed, 4 moves with the scroll; updateCameraScroll applies this.
	 */
	int[][] layerMode = { { 0, 2, 4, 4, 4, 4, 4, 4 }, { 0, 2, 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4, 4, 4 },
					{ 4, 4, 4, 4, 4, 4, 4, 4 }, { 0, 2, 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4, 4, 4 } };
	/**
	 * Per background id and tile image id: a rule {0} marks a static tile that loadMapLayout draws
	 * once into the map image; otherwise {divisor, cycle, phase, swap} animates it, and while
	 * vars[0] / divisor % cycle equals phase the tile shows image swap, or is hidden when swap is
	 * negative. With {4, 4, 0, 8} the swap shows on frames 0 to 3, 16 to 19, and so on.
	 */
	int[][][] frameRules = {
					{ { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 4, 4, 0, 8 }, { 4, 4, 1, 9 }, { 4, 4, 3, 7 },
									{ 0 } },
					{ { 0 }, { 0 }, { 0 }, { 2, 2, 0, 4 }, { 2, 2, 1, 3 }, { 0 }, { 0 }, { 0 }, { 0 } },
					{ { 0 }, { 0 }, { 0 }, { 0 }, { 4, 2, 0, -1 }, { 4, 1, 0, -1 }, { 0 }, { 0 } },
					{ { 4, 2, 0, 1 }, { 4, 2, 1, 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
									{ 0 }, { 0 } },
					{ { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } },
					{ { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2, 3, 0, 11 },
									{ 2, 3, 1, 12 }, { 2, 3, 2, 10 }, { 2, 2, 0, 14 }, { 2, 2, 1, 13 } } };
	public Random random;
	ScreenLayout camera;
	/**
	 * Only one player exists at a time; loadMidi closes the previous one before creating the next.
	 */
	Player midiPlayer;
	VolumeControl volumeControl;
	/**
	 * Ranges 0 to 5 and is sent to VolumeControl as level * 20, so 0 to 100; at 0 no music is
	 * started.
	 */
	public int volumeLevel = 0; //音量
	// byte sizes of the images packed in each resource file
	int[][] resourceSizes = { { 1006, 360, 394 },
					{ 15803, 2232, 2073, 257, 244, 247, 211, 228, 201, 148, 136, 128, 161, 161, 165, 164, 430, 160, 160,
									398, 165, 163, 186, 242, 239, 212, 254, 346, 112, 299, 169, 188, 195, 254, 212, 200,
									208, 206, 238, 224, 237, 244, 245, 245, 245, 256, 254, 252, 259, 251, 247 },
					{ 397, 216, 224, 233, 240, 238, 787, 251, 131, 134, 134, 135, 134, 190, 527, 197, 224, 233, 240, 238,
									304, 304, 481, 550, 506, 359, 483, 554, 181, 181, 191, 204, 195, 204, 240, 236, 199,
									192, 116, 114, 116, 115, 117, 118, 118, 118, 116, 116, 115, 198, 147, 212, 197, 183,
									194, 163, 182, 193, 185, 199, 164 },
					{ 291, 286, 669, 683, 606, 417, 227, 357, 324, 305, 172, 121, 173, 624, 719, 312, 432, 544, 605, 281,
									158, 179, 226, 240, 242, 198, 322, 321, 208, 222, 239, 208, 419, 250, 511, 295, 198 },
					{ 552, 498, 615, 611, 637, 1085, 705, 459, 474, 435, 787 },
					{ 1129, 988, 445, 380, 377, 352, 266, 1674, 1043 }, { 1103, 643, 219, 168, 236, 286, 3832, 3662 },
					{ 456, 464, 708, 893, 362, 359, 268, 1313, 974, 649, 2397, 185, 523 },
					{ 1317, 614, 431, 256, 482, 398, 200 },
					{ 448, 1467, 480, 1783, 360, 624, 638, 1587, 697, 396, 195, 196, 202, 208, 207 }, new int[0],
					{ 671, 724, 584, 678, 753, 799, 671, 616, 552, 659, 688, 651, 733, 619, 693, 625, 693, 696, 657, 628,
									707, 632, 492, 224, 127, 288, 159, 307, 146, 398, 141, 187, 509, 543, 289, 304, 379,
									386, 320, 164, 219, 678, 670 },
					{ 666, 622, 709, 686, 551, 496, 682, 621, 514, 299, 248, 249, 249 },
					{ 650, 651, 728, 559, 620, 738, 308 }, { 454, 662, 623, 662, 670, 702 },
					{ 688, 665, 713, 725, 646, 491 }, { 360, 398, 617, 571, 360, 260, 263, 273, 223, 168, 225 },
					{ 650, 640, 641, 516, 585, 898, 967, 661, 716, 564, 492, 300 },
					{ 849, 864, 657, 736, 870, 961, 751, 833, 849, 761, 828, 509, 631, 215, 331, 365, 303, 216, 217, 222,
									170 },
					{ 493, 329, 430, 491, 512, 469, 485, 452, 503, 491, 273, 169 },
					{ 962, 970, 973, 921, 1016, 962, 1039, 1121, 1071, 1153, 536, 274 },
					{ 672, 614, 664, 677, 713, 515, 239 }, { 482, 302, 277, 291 }, { 447, 609, 570, 609, 617, 649 },
					{ 703, 618, 619, 558, 586, 860, 915, 683, 725, 580, 507, 342 } };
	/**
	 * Packed resource files, one per row of resourceSizes: each holds images stored back to back,
	 * so loadResourceBytes finds one image by adding the sizes before it. The empty name pairs
	 * with the empty row 10.
	 */
	String[] resourceNames = { "/logo.png", "/a.h", "/a1.h", "/a11.h", "/back_zuzhou.doc", "/back_junying.doc",
					"/back_senlin.doc", "/back_chengbao.doc", "/back_chengqiang.doc", "/back_shenmiao.doc", "",
					"/c_me.png", "/c_jianshi.png", "/c_airen.png", "/c_deluyi.png", "/c_gongjianshou.png",
					"/c_huoniao.png", "/c_fashi.png", "/c_shengqi.png", "/c_kulou.png", "/c_shijiu.png", "/c_jumo.png",
					"/c_huoyanshi.png", "/c_deluyi_change.png", "/c_fashi_change.png" };
	/**
	 * One file per level index, read by loadLevelData as big-endian ints in the shape given by
	 * Tables.levelSizes.
	 */
	String[] intFiles = { "/_Int1.cpp", "/_Int2.cpp", "/_Int3.cpp", "/_Int4.cpp", "/_Int5.cpp", "/_Int6.cpp",
					"/_Int7.cpp", "/_Int8.cpp" };
	/**
	 * Indexed by the map index stored in a level area header; loadMapLayout reads the format.
	 */
	String[] mapFiles = { "/001.map2", "/002.map2", "/003.map2", "/011.map2", "/012.map2", "/013.map2",
					"/014.map2", "/021.map2", "/022.map2", "/031.map2", "/032.map2", "/033.map2", "/061.map2",
					"/062.map2", "/063.map2" };
	public String caption = "";

	public int configVersion;
	/**
	 * loadConfig fixes the screen at 176 by 208 whatever the config file holds, and derives
	 * halfWidth and halfHeight from it.
	 */
	public int screenWidth;
	public int screenHeight;
	public int halfWidth;
	public int halfHeight;
	public int configFlags;
	private RecordStore recordStore;
	/**
	 * Four skills by row: column 2 is the skill level, 0 meaning not learnt, and updateSkillLevel
	 * derives column 3 (damage passed to spawned actors), column 4 (energy cost) and column 5
	 * (duration in frames) from Tables.stepTable.
	 */
	int[][] skillSlots;
	public int pageIndex = 0;
	/**
	 * Vertical offset of the scrolling story text; it starts at 120 and the story ends once
	 * introOffset plus 20 per line reaches 0.
	 */
	public int introOffset = 0;
	public int introKind = 0;
	public int scrollSpeed = 1;
	public boolean exitRequested = false;
	public final byte frameOffsetA = 0;
	public final byte frameOffsetB = 1;
	/**
	 * Position in the melee chain: -1 when idle, 0 while the first swing (command 2) plays, then
	 * each later step plays command attackPhase + 2.
	 */
	private int attackPhase = -1;
	/**
	 * Melee hits landed since the chain began; the chain only moves past its first swing when this
	 * is above zero.
	 */
	private int hitCount;
	/**
	 * Highest attack command the chain reaches, 2 to 6. With comboLevel 4 the hero cycles commands
	 * 2, 3, 4 and then restarts at 2. The skill panel raises it, and readSaveRecord rebuilds it as
	 * vars[52] + 1.
	 */
	int comboLevel = 2;
	/**
	 * Hero position captured when the death animation starts, alongside vars[64] being set to 10.
	 */
	int deathX;
	int deathY;
	// attack patterns per enemy kind, picked at random
	private byte[][] enemyAttackTable = { { 1, 1, 5, 2, 2, 4, 4, 5, 5, 4 }, { 1, 1, 5, 2, 2, 4, 1, 2, 5, 4 },
					{ 1, 1, 1, 2, 2, 5, 2, 10, 1, 2 }, { 1, 1, 1, 1, 2, 2, 2, 2, 4, 4 },
					{ 1, 1, 1, 4, 2, 2, 2, 4, 4, 4 }, { 1, 1, 10, 1, 2, 2, 2, 5, 10, 4 },
					{ 1, 1, 1, 4, 4, 2, 2, 2, 4, 4 }, { 1, 1, 2, 2, 2, 2, 2, 2, 2, 2 },
					{ 1, 1, 1, 1, 4, 2, 2, 4, 4, 4 }, { 1, 1, 1, 2, 2, 2, 4, 4, 4, 4 },
					{ 1, 1, 1, 2, 2, 2, 4, 4, 4, 4 }, { 1, 1, 1, 2, 2, 2, 4, 4, 4, 4 },
					{ 1, 1, 1, 2, 2, 2, 4, 4, 4, 4 }, { 1, 1, 1, 1, 4, 2, 2, 4, 4, 4 } };
	/**
	 * Default length in frames of an AI mode before runAiMode returns the actor to mode 0 for a
	 * new choice.
	 */
	private byte thinkTicks = 6;
	/**
	 * Mode 4 chooses a wander direction only on the frame where thinkTimer still equals this
	 * value.
	 */
	private byte thinkTicksStart = 6;
	/**
	 * For each hero and enemy, the attackId of the last enemy swing applied, so one swing damages
	 * a hero only once.
	 */
	private int[][] lastHits;
	/**
	 * Cleared by hits, level-up and death; updateHero reads it first and sets it back at its end,
	 * so each clear blocks hero control for that frame.
	 */
	private boolean canAct = true;
	/**
	 * Current step of the level script; runScriptEvents runs at most one step per frame and then
	 * moves on.
	 */
	private int scriptIndex;
	private boolean scriptPass;
	/**
	 * Frame counter of the running skill 0 or 1, started at 0 when the skill is cast.
	 */
	private int skillFrame = -1;
	/**
	 * Skill selected for casting, cycled with key 13 through learnt skills; mirrored to vars[47].
	 */
	private int skillIndex;
	/**
	 * Skill being run by updateSkills, -1 when none; a cast is refused while it is 0 or above.
	 */
	private int skillAction;
	/**
	 * Added to the group ids of frame images, bullets and pickups; with 0 those draw from image
	 * slot 1 and resource 3.
	 */
	public byte chapterIndex = 0;
	public byte chapterBase = 2;
	public byte spriteOffset = 9;
	public boolean hasSave = false;
	public ImageLoader canvas;
	/**
	 * Set when a frame section starts with vars[6] above zero; while set, updateCameraScroll moves
	 * the bounds step by step, enemies do not act, pickups are not clamped and the script is
	 * paused.
	 */
	boolean cameraBusy = false;
	public long frameCount;
	public int startScore;
	/**
	 * Holds the hero's score across a script-driven setState so a state change does not clear it.
	 */
	int savedScore = 0;
	/**
	 * Non-boss enemy whose hp is shown in vars[35] and vars[36]; -1 when none.
	 */
	int trackedEnemy;
	/**
	 * Temporary buffer that exists only while loadImageRange decodes a range; released right
	 * after.
	 */
	byte[] resourceBytes;
	/**
	 * Per map layer, one row per tile of {image id, x, y, unused}, as read from the map file.
	 */
	int[][][] mapTiles;
	/**
	 * Recomputed every frame for animated tiles only: {shown image, screen x, screen y, draw
	 * flag}.
	 */
	int[][][] tileStates;
	/**
	 * Tile count of each map layer, read before the tile data so the tile section's byte length
	 * can be computed.
	 */
	int[] layerCounts;
	/**
	 * Header fields read by loadMapLayout: pixel size of the pre-rendered map image, the vertical
	 * scroll added to tile y, and the layer count (the file holds one more layer than this).
	 */
	int mapWidth = 0;
	int mapHeight = 0;
	int mapScroll = 0;
	int mapLayers = 0;
	/**
	 * The open map file and the in-memory section currently being parsed; readMapBuffer replaces
	 * the section and closeMapBuffer drops it.
	 */
	InputStream mapStream = null;
	ByteArrayInputStream mapBuffer = null;
	DataInputStream mapData = null;
	/**
	 * Per script file: step count, condition count, condition width, action count and action
	 * width, used by loadScriptData to size its buffer and arrays.
	 */
	int[][] scriptSizes = { { 14, 15, 6, 34, 5 }, { 20, 21, 6, 50, 5 }, { 11, 12, 6, 27, 5 }, { 6, 7, 6, 15, 5 },
					{ 12, 13, 6, 35, 5 }, { 10, 11, 6, 24, 5 }, { 13, 14, 6, 31, 5 }, { 15, 16, 6, 38, 5 },
					{ 11, 12, 6, 25, 5 }, { 13, 14, 6, 32, 5 }, { 3, 4, 6, 9, 5 }, { 19, 20, 6, 48, 5 },
					{ 8, 9, 6, 18, 5 }, { 3, 4, 6, 9, 5 }, { 9, 10, 6, 20, 5 }, { 10, 11, 6, 27, 5 },
					{ 5, 6, 6, 12, 5 }, { 8, 9, 6, 18, 5 }, { 7, 8, 6, 17, 5 }, { 4, 5, 6, 10, 5 },
					{ 25, 26, 6, 62, 5 }, { 15, 16, 6, 38, 5 }, { 3, 4, 6, 9, 5 }, { 13, 14, 6, 25, 5 } };
	/**
	 * Indexed by the script index in a level area header.
	 */
	String[] scriptFiles = { "/s01.asp", "/s02.asp", "/s03.asp", "/s11.asp", "/s12.asp", "/s13.asp", "/s14.asp",
					"/s21.asp", "/s22.asp", "/s31.asp", "/s32.asp", "/s33.asp", "/s41.asp", "/s42.asp", "/s43.asp",
					"/s51.asp", "/s52.asp", "/s61.asp", "/s62.asp", "/s63.asp", "/s64.asp", "/s71.asp", "/s72.asp",
					"/s73.asp" };
	/**
	 * Per step, row 0 lists up to four condition ids and row 1 up to four action ids; ids of 0 or
	 * below are skipped.
	 */
	private byte[][][] scriptBytes;
	/**
	 * One row per condition, read by checkCondition: column 1 subject, 2 index, 3 field, 4
	 * comparison, 5 expected value.
	 */
	int[][] scriptConditions;
	/**
	 * One row per action, read by runAction: column 1 subject, 2 index, 3 field, 4 value.
	 */
	int[][] scriptActions;

	public boolean reservedFlag1 = false;
	public boolean reservedFlag2 = false;
	public boolean reservedFlag3 = false;
	public boolean reservedFlag4 = false;
	public boolean reservedFlag5 = false;
	public boolean reservedFlag6 = false;
	public byte reservedByte;
	public int reservedInt1;
	public int reservedInt2;
	public int reservedInt3;
	public boolean reservedFlag7;
	public boolean reservedFlag8;
	private int reservedInt4;
	int reservedInt5 = 0;
	int reservedInt6 = 0;

	/**
	 * Only sets up vars, cooldowns, random and the canvas reference and reads the config; the rest
	 * is built later by initStage.
	 */
	public LevelScreen(ImageLoader canvas) {
		this.vars = new int[70];
		this.cooldowns = new int[10];
		random = new Random();

		this.canvas = canvas;
		loadConfig();
	}

	/**
	 * Places the camera for the frame and computes the screen positions of animated tiles.
	 * Normally the scroll follows the hero and stays inside the bounds; with cameraBusy, vars[25]
	 * selects a transition that walks one bound toward its base value and then ends.
	 */
	private void updateCameraScroll() {
		int newMaxX = 0;
		int layerX = 0;
		int newMinX = 0;
		if (cameraBusy) {
			// Mode 20: the right bound is at its base and minX only ever grows toward baseMinX,
			// following -scrollX, so ground the view has passed is closed off behind the hero.
			if (vars[25] == 20) {
				this.camera.maxX = this.camera.baseMaxX;
				// While the hero stands in the dead zone from halfWidth - 5 to halfWidth + 3 on
				// screen, the scroll keeps the hero at screen x edgeX.
				if (this.heroes[0].x + this.camera.scrollX >= halfWidth - 5 && this.camera.scrollX + this.heroes[0].x < halfWidth + 4
								&& this.heroes[0].x - this.camera.minX >= halfWidth - 5) {
					this.camera.scrollX = this.heroes[0].edgeX - this.heroes[0].x;
					newMinX = -this.camera.scrollX;
					if (newMinX > this.camera.minX) {
						this.camera.minX = newMinX;
					}
				} else if (this.heroes[0].x - this.camera.minX < halfWidth - 5) {
					this.camera.scrollX = -this.camera.minX;
					this.heroes[0].edgeX = this.heroes[0].x + this.camera.scrollX;
				} else if (this.camera.scrollX + this.heroes[0].x >= halfWidth + 4) {
					this.camera.scrollX -= 8;
					newMinX = -this.camera.scrollX;
					if (newMinX > this.camera.minX) {
						this.camera.minX = newMinX;
					}
					this.heroes[0].edgeX = this.heroes[0].x + this.camera.scrollX;
				}
				// The transition ends once both bounds have reached their base values, and the
				// normal follow takes over on the next frame.
				if (this.camera.minX >= this.camera.baseMinX && this.camera.maxX <= this.camera.baseMaxX) {
					vars[25] = 0;
					cameraBusy = false;
				}
			} else if (vars[25] == 10) {
				this.camera.minX = this.camera.baseMinX;
				if (this.heroes[0].x + this.camera.scrollX >= halfWidth - 5 && this.camera.scrollX + this.heroes[0].x < halfWidth + 4
								&& this.camera.maxX - this.heroes[0].x >= halfWidth - 5) {
					this.camera.scrollX = this.heroes[0].edgeX - this.heroes[0].x;
					newMaxX = -this.camera.scrollX + screenWidth;
					if (newMaxX < this.camera.maxX) {
						this.camera.maxX = newMaxX;
					}
				} else if (this.camera.scrollX + this.heroes[0].x >= halfWidth + 4) {
					this.camera.scrollX = -this.camera.maxX + screenWidth;
					this.heroes[0].edgeX = this.heroes[0].x + this.camera.scrollX;
				} else if (this.camera.scrollX + this.heroes[0].x <= halfWidth - 5) {
					this.camera.scrollX += 8;
					newMaxX = -this.camera.scrollX + screenWidth;
					if (newMaxX < this.camera.maxX) {
						this.camera.maxX = newMaxX;
					}
					this.heroes[0].edgeX = this.heroes[0].x + this.camera.scrollX;
				}
				if (this.camera.minX >= this.camera.baseMinX && this.camera.maxX <= this.camera.baseMaxX) {
					vars[25] = 0;
					cameraBusy = false;
				}
			} else {
				cameraBusy = false;
			}
		} else {
			// Normal follow: the bounds return to their base values each frame, so a finished
			// transition leaves no trace.
			this.camera.minX = this.camera.baseMinX;
			this.camera.maxX = this.camera.baseMaxX;
			// Within half a screen of a bound the view pins to that bound; otherwise the hero
			// stays at screen x edgeX, with scrollX clamped between screenWidth - maxX and 0. For
			// screenWidth 176 and maxX 500 that range is -324 to 0.
			if (this.heroes[0].x - this.camera.minX < this.camera.halfWidth) {
				this.camera.scrollX = -this.camera.minX;
				this.heroes[0].edgeX = this.heroes[0].x + this.camera.scrollX;
			} else if (this.camera.maxX - this.heroes[0].x < this.camera.halfWidth) {
				this.camera.scrollX = this.camera.screenWidth - this.camera.maxX;
				this.heroes[0].edgeX = this.heroes[0].x + this.camera.scrollX;
			} else {
				this.camera.scrollX = this.heroes[0].edgeX - this.heroes[0].x;
				if (this.camera.scrollX > 0) {
					this.camera.scrollX = 0;
				}
				if (this.camera.scrollX < this.camera.screenWidth - this.camera.maxX) {
					this.camera.scrollX = this.camera.screenWidth - this.camera.maxX;
				}
			}
		}
		// The scroll and ground offset are copied into view so the canvas draws with the same
		// values used below.
		view[4] = this.camera.scrollX;
		view[5] = this.camera.groundY;
		// Per layer offset by layerMode: mode 2 shifts by half the scroll using an arithmetic
		// shift, so scrollX -100 gives -50 and -101 gives -51.
		for (int layer = 0; layer < 8; layer++) {
			switch (layerMode[view[3]][layer]) {
			case 0:
				layerX = 0;
				break;
			case 2:
				layerX = view[4] >> 1;
				break;
			case 4:
				layerX = view[4];
				break;
			}
			// Only tiles with a frame rule are touched; static ones are already in the
			// pre-rendered map image and keep draw flag 0.
			for (int tile = 0; tile < mapTiles[layer].length; tile++) {
				tileStates[layer][tile][3] = 0;
				if (frameRules[view[3]][mapTiles[layer][tile][0]][0] > 0) {
					int modulus = frameRules[view[3]][mapTiles[layer][tile][0]][0];
					int cycle = frameRules[view[3]][mapTiles[layer][tile][0]][1];
					int phaseValue = frameRules[view[3]][mapTiles[layer][tile][0]][2];
					int swapFrame = frameRules[view[3]][mapTiles[layer][tile][0]][3];
					tileStates[layer][tile][0] = mapTiles[layer][tile][0];
					tileStates[layer][tile][3] = 1;
					// vars[0] drives the animation, so every animated tile on a layer changes on
					// the same frames.
					if (this.vars[0] / modulus % cycle == phaseValue) {
						if (swapFrame >= 0) {
							tileStates[layer][tile][0] = swapFrame;
						} else {
							tileStates[layer][tile][3] = 0;
						}
					}
					// Screen position is map position plus the layer offset and the layout origin
					// in view[6] and view[7]; y also adds the ground offset.
					tileStates[layer][tile][1] = mapTiles[layer][tile][1] + layerX + view[6];
					tileStates[layer][tile][2] = mapTiles[layer][tile][2] + view[5] + view[7];

				}
			}
		}
	}
	/**
	 * Keeps actors inside the camera box. Heroes beyond y 10000 are switched off and the rest are
	 * clamped on both axes; enemies use the same 10000 marker to park or wake, and one found past
	 * a side bound is turned back by the AI instead of being clamped horizontally.
	 */
	private void clampActors() {
		for (int index = 0; index < this.heroes.length; index++) {
			if (this.heroes[index].active) {
				// y above 10000 is the off-map marker used throughout for parked actors.
				if (this.heroes[index].y > 10000) {
					this.heroes[index].active = false;
					this.heroes[index].visible = false;
				} else {
					if (this.heroes[index].x > camera.maxX) {
						this.heroes[index].x = camera.maxX;
					}
					if (this.heroes[index].x < camera.minX) {
						this.heroes[index].x = camera.minX;
					}
					if (this.heroes[index].y > camera.maxY) {
						this.heroes[index].y = camera.maxY;
					}
					if (this.heroes[index].y < camera.minY) {
						this.heroes[index].y = camera.minY;
					}
				}
			}
		}
		for (int index = 0; index < this.enemies.length; index++) {
			// A parked enemy wakes only once it is back below the marker and its timer has reached
			// delayMax, meaning it is not in its death countdown.
			if (this.enemies[index].y < 10000 && enemies[index].timer >= enemies[index].delayMax) {
				this.enemies[index].active = true;
				this.enemies[index].visible = true;
			} else if (this.enemies[index].y >= 10000) {
				this.enemies[index].active = false;
				this.enemies[index].visible = false;
			}
			if (this.enemies[index].active) {
				if (this.enemies[index].left >= camera.maxX) {
					this.enemies[index].turnPending = true;
				}
				if (this.enemies[index].right <= camera.minX) {
					this.enemies[index].turnRequested = true;
				}

				// An enemy wholly left of minX walks right (mode 11), one wholly right of maxX
				// walks left (mode 12), both for twice thinkTicks frames after a random 10 pixel
				// vertical nudge; eggs in mode 13 are left alone.
				if (this.enemies[index].turnRequested) {
					if (this.enemies[index].aiMode != 13) {
						int direction = Math.abs(this.random.nextInt()) % 2 == 0 ? 1 : -1;
						this.enemies[index].y += direction * 10;
						this.enemies[index].aiMode = 11;
						this.enemies[index].thinkTimer = thinkTicks * 2;
						this.enemies[index].turnRequested = false;
					}
				} else if (this.enemies[index].turnPending) {
					if (this.enemies[index].aiMode != 13) {
						int direction = Math.abs(this.random.nextInt()) % 2 == 0 ? 1 : -1;
						this.enemies[index].y += direction * 10;
						this.enemies[index].aiMode = 12;
						this.enemies[index].thinkTimer = thinkTicks * 2;
						this.enemies[index].turnPending = false;
					}
				}
				// Enemies are clamped only vertically; the horizontal return is left to modes 11
				// and 12.
				if (this.enemies[index].y > camera.maxY) {
					this.enemies[index].y = camera.maxY;
				}
				if (this.enemies[index].y < camera.minY) {
					this.enemies[index].y = camera.minY;
				}
			}
		}
	}

	// fills drawList with one row per visible enemy, hero, bullet and pickup
	private void buildDrawList() {
		int index = 0;
		this.drawCount = 0;
		for (index = 0; index < this.enemies.length; index++) {
			if (this.enemies[index].visible) {
				// Rows are reused between frames, so the "none" markers in columns 1, 11 and 16
				// are reset before each sprite is written.
				drawList[drawCount][1] = -99;
				drawList[drawCount][11] = -99;
				drawList[drawCount][16] = -99;
				drawList[drawCount][0] = enemies[index].y;
				drawList[drawCount][1] = enemies[index].shadowType;
				drawList[drawCount][3] = enemies[index].x;
				drawList[drawCount][4] = 0;
				drawList[drawCount][5] = enemies[index].facing;
				// The image group of a character is kind + spriteOffset, the slot loadPersonImage
				// fills for that person.
				drawList[drawCount][6] = enemies[index].kind + spriteOffset;
				drawList[drawCount][7] = enemies[index].imageId;
				// The body is drawn from its left edge when facing RIGHT and from its right edge
				// otherwise.
				drawList[drawCount][8] = enemies[index].facing == SpriteBase.RIGHT ? enemies[index].left
								: enemies[index].right;
				drawList[drawCount][9] = enemies[index].offsetY;
				drawList[drawCount][10] = enemies[index].facing;
				if (enemies[index].hitKind != -99) {
					drawList[drawCount][11] = enemies[index].hitKind + spriteOffset;
				} else {
					drawList[drawCount][11] = -99;
				}
				drawList[drawCount][12] = enemies[index].hitCell;
				drawList[drawCount][13] = enemies[index].hitX;
				drawList[drawCount][14] = enemies[index].hitY;
				drawList[drawCount][15] = enemies[index].hitFacing;
				// A part kind of -2 draws from group chapterIndex + 1, the frame images in slot 1
				// when chapterIndex is 0.
				if (enemies[index].hurtKind != -99) {
					if (enemies[index].hurtKind == -2) {
						drawList[drawCount][16] = chapterIndex + 1;
					} else {
						drawList[drawCount][16] = enemies[index].hurtKind + spriteOffset;
					}
				} else {
					drawList[drawCount][16] = -99;
				}
				drawList[drawCount][17] = enemies[index].hurtCell;
				drawList[drawCount][18] = enemies[index].hurtX;
				drawList[drawCount][19] = enemies[index].hurtY;
				drawList[drawCount][20] = enemies[index].hurtFacing;
				this.drawCount++;
			}
		}
		// Always the two hero slots, drawn after the enemies; the stable sort keeps that order
		// among equal y values.
		for (index = 0; index < 2; index++) {
			if (this.heroes[index].visible) {
				drawList[drawCount][1] = -99;
				drawList[drawCount][11] = -99;
				drawList[drawCount][16] = -99;
				drawList[drawCount][0] = heroes[index].y;
				drawList[drawCount][1] = heroes[index].shadowType;
				// While the skill 2 timer vars[49] runs, hero 0 gets shadow type 2 with value 36;
				// in its last 20 frames the shadow turns off on alternate pairs of frames, so it
				// blinks.
				if (vars[49] > 0 && index == 0) {
					drawList[drawCount][1] = 2;
					drawList[drawCount][2] = 36;
					if (vars[49] < 20 && vars[49] / 2 % 2 == 0) {
						drawList[drawCount][1] = 0;
					}
				}
				drawList[drawCount][3] = heroes[index].x;
				drawList[drawCount][4] = 0;
				drawList[drawCount][5] = heroes[index].facing;

				drawList[drawCount][6] = heroes[index].kind + spriteOffset;
				drawList[drawCount][7] = heroes[index].imageId;
				drawList[drawCount][8] = heroes[index].facing == SpriteBase.RIGHT ? heroes[index].left
								: heroes[index].right;
				drawList[drawCount][9] = heroes[index].offsetY;
				drawList[drawCount][10] = heroes[index].facing;
				if (heroes[index].hitKind != -99) {
					drawList[drawCount][11] = heroes[index].hitKind + spriteOffset;
				}
				drawList[drawCount][12] = heroes[index].hitCell;
				drawList[drawCount][13] = heroes[index].hitX;
				drawList[drawCount][14] = heroes[index].hitY;
				drawList[drawCount][15] = heroes[index].hitFacing;
				if (heroes[index].hurtKind != -99) {
					if (heroes[index].hurtKind == -2) {
						drawList[drawCount][16] = chapterIndex + 1;
					} else {
						drawList[drawCount][16] = heroes[index].hurtKind + spriteOffset;
					}
				}
				drawList[drawCount][17] = heroes[index].hurtCell;
				drawList[drawCount][18] = heroes[index].hurtX;
				drawList[drawCount][19] = heroes[index].hurtY;
				drawList[drawCount][20] = heroes[index].hurtFacing;
				this.drawCount++;
			}
		}
		// Bullets with kind 0 or below are free slots and are not drawn.
		for (index = 0; index < this.bullets.length; index++) {
			if (this.bullets[index].kind <= 0)
				continue;
			if (this.bullets[index].visible) {
				drawList[drawCount][11] = -99;
				drawList[drawCount][16] = -99;
				drawList[drawCount][1] = -99;
				drawList[drawCount][0] = bullets[index].y;
				// Only kind 2 writes shadow type 1 and the x columns here.
				if (bullets[index].kind == 2) {
					drawList[drawCount][1] = 1;
					drawList[drawCount][3] = bullets[index].partX;
					drawList[drawCount][4] = 0;
				}
				// Bullet parts draw from group animStep + chapterIndex rather than through
				// spriteOffset.
				drawList[drawCount][6] = bullets[index].animStep + chapterIndex;
				drawList[drawCount][7] = bullets[index].frameSprite;
				drawList[drawCount][8] = bullets[index].partX;
				drawList[drawCount][9] = bullets[index].partY;
				drawList[drawCount][10] = bullets[index].inputA;
				if (bullets[index].hasPart2 != -99) {
					drawList[drawCount][11] = bullets[index].hasPart2 + chapterIndex;
					drawList[drawCount][12] = bullets[index].part2Cell;
					drawList[drawCount][13] = bullets[index].part2X;
					drawList[drawCount][14] = bullets[index].part2Y;
					drawList[drawCount][15] = bullets[index].inputB;
				}
				if (bullets[index].hasPart3 != -99) {
					drawList[drawCount][16] = bullets[index].hasPart3 + chapterIndex;
					drawList[drawCount][17] = bullets[index].part3Cell;
					drawList[drawCount][18] = bullets[index].part3X;
					drawList[drawCount][19] = bullets[index].part3Y;
					drawList[drawCount][20] = bullets[index].inputC;
				}
				this.drawCount++;
			}
		}
		// Every pickup in use is drawn from the frame image group with image kind + 25, 4 pixels
		// left of its x.
		for (index = 0; index < this.pickups.length; index++) {
			if (this.pickups[index].kind <= 0)
				continue;
			drawList[drawCount][11] = -99;
			drawList[drawCount][16] = -99;
			drawList[drawCount][1] = -99;
			drawList[drawCount][6] = chapterIndex + 1;
			drawList[drawCount][7] = pickups[index].kind + 25;
			drawList[drawCount][0] = pickups[index].y;
			drawList[drawCount][8] = pickups[index].x - 4;
			drawList[drawCount][9] = 0;
			drawList[drawCount][10] = 20;
			this.drawCount++;
		}
	}
	// sorts drawList by y so nearer sprites are drawn last
	private void sortDrawList() {
		// Bubble sort of the first drawCount rows by y, swapping row references; only strictly
		// greater values swap, so equal y keeps build order and sprites lower on screen are drawn
		// later, over the others.
		buildDrawList();
		for (int pass = 0; pass < drawCount; pass++) {
			for (int index = 0; index < drawCount - pass - 1; index++) {
				if (drawList[index][0] > drawList[index + 1][0]) {
					int[] temp = drawList[index];
					drawList[index] = drawList[index + 1];
					drawList[index + 1] = temp;
				}
			}
		}
	}
	/**
	 * Linear growth per level: value = base + step * (level - 1) for damage, cost and duration
	 * from Tables.stepTable[id]; base 10 and step 5 give 20 at level 3. At level 0 the old values
	 * remain, and updateSkills then forces the cost to 9999.
	 */
	private void updateSkillLevel(int id) {
		if (skillSlots[id][2] > 0) {
			skillSlots[id][3] = Tables.stepTable[id][0][0] + Tables.stepTable[id][0][1] * (skillSlots[id][2] - 1);
			skillSlots[id][4] = Tables.stepTable[id][1][0] + Tables.stepTable[id][1][1] * (skillSlots[id][2] - 1);
			skillSlots[id][5] = Tables.stepTable[id][2][0] + Tables.stepTable[id][2][1] * (skillSlots[id][2] - 1);
		}
	}
	// level-up check and refresh of the hero's stats
	private void updateHeroStats() {
		// Level-up when the score reaches column 5 of levelStats for the current level: one skill
		// point is added to vars[57], the level rises up to 20, hp and energy are refilled, and
		// vars[30] = 20 freezes the hero for 20 frames.
		if (heroes[0].score >= StoryData.levelStats[heroes[0].level - 1][5]) {
			vars[30] = 20;
			vars[57] = vars[57] + 1;
			if (heroes[0].level < 20) {
				heroes[0].level++;
			}
			heroes[0].active = false;
			heroes[0].command = 0;
			this.canAct = false;

			heroes[0].maxHp = StoryData.levelStats[heroes[0].level - 1][0];
			heroes[0].maxEnergy = StoryData.levelStats[heroes[0].level - 1][1];
			heroes[0].hp = heroes[0].maxHp;
			heroes[0].energy = heroes[0].maxEnergy;
			vars[37] = 1;
		}
		// vars[30] is exactly 20 only on the frame of the level-up, because it is decremented
		// below in the same call, so the three effects spawn once.
		if (vars[30] == 20) {
			spawnActor(12, 0, heroes[0].x, heroes[0].y + 5, 0, 60, 0, 20, 2, true);
			spawnActor(12, 0, heroes[0].x, heroes[0].y + 5, 60, 60, 0, 20, 2, true);
			spawnActor(12, 0, heroes[0].x, heroes[0].y + 5, 120, 60, 0, 20, 2, true);
		}
		// Maxima are reread every frame so a level change from any path takes effect, and hp and
		// energy are capped to them.
		heroes[0].maxHp = StoryData.levelStats[heroes[0].level - 1][0];
		heroes[0].maxEnergy = StoryData.levelStats[heroes[0].level - 1][1];
		if (heroes[0].hp >= heroes[0].maxHp) {
			heroes[0].hp = heroes[0].maxHp;
		}
		if (heroes[0].energy >= heroes[0].maxEnergy) {
			heroes[0].energy = heroes[0].maxEnergy;
		}
		heroes[0].defense = StoryData.levelStats[heroes[0].level - 1][2];
		heroes[0].magicDefense = StoryData.levelStats[heroes[0].level - 1][3];
		vars[65] = heroes[0].level;
		vars[28] = heroes[0].maxHp;
		vars[29] = heroes[0].maxEnergy;
		vars[26] = heroes[0].hp;
		vars[27] = heroes[0].energy;
		vars[69] = heroes[0].defense;
		// vars[68] is column 4 of levelStats plus 60 plus 2 per combo step above 2; comboLevel 4
		// adds 4.
		vars[68] = StoryData.levelStats[heroes[0].level - 1][4] + 60 + (comboLevel - 2) * 2;
		vars[66] = heroes[0].score;
		vars[67] = StoryData.levelStats[heroes[0].level - 1][5];
		// During the freeze the hero is inactive but visible; vars[37] stays set until the
		// countdown finishes.
		if (vars[30] > 0) {
			heroes[0].active = false;
			heroes[0].visible = true;
			this.canAct = false;
			vars[30] = vars[30] - 1;
			if (vars[30] == 0) {
				heroes[0].active = true;
				heroes[0].visible = true;
				this.canAct = true;
			}
		} else {
			vars[37] = 0;
		}
	}

	/**
	 * Respawns enemy index at a random side: setState resets it from its own state value while
	 * dropKind is carried across, and it is placed just outside minX or maxX by its body offsets,
	 * facing inward with the flag that makes clampActors walk it in. camera.maxY must be greater
	 * than camera.minY, or the modulo throws.
	 */
	private void applyRandomSpawn(int index) {
		int side = Math.abs(random.nextInt()) % 2;
		// The new y ranges from 0 to maxY - minY - 1; clampActors pulls it into the vertical
		// bounds on the same frame.
		int offset = Math.abs(this.random.nextInt()) % (camera.maxY - camera.minY);
		byte kind = this.enemies[index].state;
		int mode = this.enemies[index].dropKind;
		this.enemies[index].setState(kind);
		this.enemies[index].y = offset;
		this.enemies[index].dropKind = mode;
		if (side == 0) {
			this.enemies[index].turnRequested = true;
			this.enemies[index].x = camera.minX
							- Tables.bodyOffsets[this.enemies[index].kind][this.enemies[index].imageId][2]
							+ Tables.bodyOffsets[this.enemies[index].kind][this.enemies[index].imageId][4];
			this.enemies[index].facing = SpriteBase.RIGHT;
		} else if (side == 1) {
			this.enemies[index].turnPending = true;
			this.enemies[index].x = camera.maxX
							+ Tables.bodyOffsets[this.enemies[index].kind][this.enemies[index].imageId][2]
							- Tables.bodyOffsets[this.enemies[index].kind][this.enemies[index].imageId][4];
			this.enemies[index].facing = SpriteBase.LEFT;
		}
		this.enemies[index].visible = true;
		this.enemies[index].active = true;
	}
	/**
	 * vars[39], which a script action can set, selects the spawn rule applied every frame from
	 * advanceFrame; vars[42] counts enemies added and is lowered in updateDeaths when one is
	 * scored.
	 */
	private void runSpawnPattern() {
		int pick = 0;
		switch (vars[39]) {
		// Rule 1: whenever an enemy's death timer has fallen exactly 10 below delayMax, the first
		// parked enemy is respawned, so each kill brings in a replacement.
		case 1:
			for (int index = 0; index < this.enemies.length; index++) {
				if (enemies[index].timer != enemies[index].delayMax - 10)
					continue;
				for (int free = 0; free < this.enemies.length; free++) {
					if (enemies[free].y > 10000) {
						applyRandomSpawn(free);
						break;
					}
				}
			}
			break;
		// Rule 2: the first enemy with timer -1 that is not visible respawns with a random drop
		// kind 0 to 2; at most one per frame.
		case 2:
			for (int index = 0; index < this.enemies.length; index++) {
				if (enemies[index].timer != -1 || enemies[index].visible)
					continue;
				applyRandomSpawn(index);
				pick = Math.abs(this.random.nextInt()) % 3;
				enemies[index].dropKind = pick;
				break;
			}
			break;
		// Rule 3: every enemy after the first with spawnGroup -1 joins group 1 and spawns once;
		// slot 0 is left alone.
		case 3:
			for (int index = 1; index < this.enemies.length; index++) {
				if (enemies[index].spawnGroup != -1)
					continue;
				enemies[index].spawnGroup = 1;
				applyRandomSpawn(index);
				vars[42] = vars[42] + 1;
			}
			break;
		// Rule 4: every 25 frames while vars[41] is above zero, the first inactive enemy becomes
		// an egg (state 5, 100 hp, eggTimer 60, aiMode 13) at one of four spots measured from the
		// camera's top-left corner.
		case 4:
			int[][] eggSpots = { { 50, 25 }, { 90, 5 }, { 110, 45 }, { 150, 30 } };
			if (vars[0] % 25 != 0 || vars[41] <= 0)
				break;
			pick = Math.abs(this.random.nextInt()) % 4;
			for (int index = 0; index < this.enemies.length; index++) {
				if (enemies[index].active)
					continue;
				enemies[index].setState((byte) 5);
				enemies[index].maxHp = 100;
				enemies[index].hp = 100;
				enemies[index].active = true;
				enemies[index].command = 13;
				enemies[index].eggTimer = 60;
				enemies[index].aiMode = 13;
				enemies[index].thinkTimer = enemies[index].eggTimer;
				enemies[index].x = eggSpots[pick][0] + camera.minX;
				enemies[index].y = eggSpots[pick][1] + camera.minY;
				System.out.println("CreateEgg");
				break;
			}
			break;
		// Rule 5 parks every enemy except slot 0.
		case 5:
			for (int index = 1; index < this.enemies.length; index++) {
				enemies[index].y = 13000;
			}
			break;
		// Rule 6 keeps enemy 0 supplied with adds: while it lives, parked or finished adds respawn
		// and keep a drop only one time in three; once it dies every add gets hp -1 and the count
		// resets.
		case 6:
			for (int index = 1; index < this.enemies.length; index++) {
				if (enemies[0].hp <= 0) {
					enemies[index].hp = -1;
					vars[42] = 0;
				} else {
					if (enemies[index].y > 10000 || enemies[index].timer <= 0) {
						applyRandomSpawn(index);
						if (enemies[index].dropKind > 0 && Math.abs(random.nextInt()) % 3 != 0) {
							enemies[index].dropKind = 0;
						}
						vars[42] = vars[42] + 1;
					}
				}
			}
			break;
		}
	}

	/**
	 * Per-frame counters: vars[41] counts down to -1, vars[64] down to 0.
	 */
	private void updateTimers() {
		if (vars[41] >= 0) {
			vars[41] = vars[41] - 1;
		}
		if (vars[64] > 0) {
			vars[64] = vars[64] - 1;
		}
		// Every 10 frames energy rises by 1; while vars[4] is 4 hp also falls by 4.
		if (vars[0] % 10 == 0) {
			heroes[0].energy = heroes[0].energy + 1;
			if (vars[4] == 4) {
				heroes[0].hp -= 4;
			}
		}
		// Energy is capped by vars[29], the maximum mirrored in updateHeroStats, and state 11
		// keeps it at 0.
		if (heroes[0].energy >= vars[29]) {
			heroes[0].energy = vars[29];
		}
		if (heroes[0].state == 11) {
			heroes[0].energy = 0;
		}
		vars[26] = heroes[0].hp;
		vars[27] = heroes[0].energy;
		// vars[17] is counted down in advanceFrame; value 19 with no boss marked sets vars[64] to
		// 10.
		if (vars[17] == 19 && enemies[0].bossFlag == 0) {
			vars[64] = 10;
		}
	}

	// skill availability and the running skill effect
	private void updateSkills() {
		// vars[43 + skill] is 1 when the energy covers the cost, 0 when learnt but unaffordable,
		// -1 when not learnt; cost 9999 keeps an unlearnt skill from ever being affordable.
		for (int skill = 0; skill < 4; skill++) {
			if (skillSlots[skill][2] == 0) {
				skillSlots[skill][4] = 9999;
			}
			if (skillSlots[skill][4] <= heroes[0].energy) {
				vars[skill + 43] = 1;
			} else {
				if (skillSlots[skill][2] == 0) {
					vars[skill + 43] = -1;
				} else {
					vars[skill + 43] = 0;
				}
			}
		}
		// vars[50] is the refusal message timer set by updateHero; it jumps to 0 on reaching 25 or
		// 5, so both the 40 and the 20 message run about 15 frames.
		if (vars[50] > 0) {
			vars[50]--;
			if (vars[50] == 25 || vars[50] == 5) {
				vars[50] = 0;
			}
		}
		vars[47] = this.skillIndex;
		switch (skillAction) {
		// Skill 0 lasts level * 8 - 1 frames and bursts every 8 frames: six effects at the offsets
		// in row skillFrame / 8 of StoryData.skillOffsets and one targeted bullet carrying the
		// damage. At level 3 it lasts 23 frames with bursts at 0, 8 and 16; no bullet is made when
		// the pool is full.
		case 0: {
			int step = 8;
			int end = skillSlots[0][2] * step - 1;
			int row = skillFrame / step;
			if (skillFrame % step == 0) {
				for (int part = 0; part < 6; part++) {
					spawnActor(1, 0, StoryData.skillOffsets[row][part + 1][0] + heroes[0].x,
									StoryData.skillOffsets[row][part + 1][1] + heroes[0].y, 0, 60, 0, step, 2, true);
				}
				int slot = findFreeBulletSlot();
				if (slot >= 0)
					bullets[slot].initTargeted(1, skillSlots[0][3], 0, 60, heroes[0].x, 0, heroes[0].y,
								StoryData.skillOffsets[row][0][0], StoryData.skillOffsets[row][0][1], step, 2, false);
			}
			// Nudges view[4] and view[5] on even frames after updateCameraScroll has set them,
			// giving a shake.
			shakeScreen(skillFrame);
			skillFrame++;
			if (skillFrame >= end) {
				skillAction = -1;
			}
			break;
		}
		// Skill 1 spawns a start effect on frame 0, then on frame 4 a body and three pieces 20, 80
		// and 140 pixels ahead in the facing direction, each living duration - 3 frames.
		case 1: {
			byte facing = heroes[0].facing;
			int startX = 0;
			int sign = 1;
			if (heroes[0].facing == SpriteBase.RIGHT) {
				startX = heroes[0].right;
				sign = 1;
			} else if (heroes[0].facing == SpriteBase.LEFT) {
				startX = heroes[0].left;
				sign = -1;
			}
			if (skillFrame == 0) {
				spawnActor(4, skillSlots[1][3], startX, heroes[0].y, 40, facing, 0, 4, 2, true);
			} else if (skillFrame == 4) {
				spawnActor(5, skillSlots[1][3], startX, heroes[0].y, 40, facing, 0, skillSlots[1][5] - 3, 2, true);
				spawnActor(6, skillSlots[1][3], startX + 20 * sign, heroes[0].y, 40, facing, 0, skillSlots[1][5] - 3, 2,
								true);
				spawnActor(6, skillSlots[1][3], startX + 80 * sign, heroes[0].y, 40, facing, 0, skillSlots[1][5] - 3, 2,
								true);
				spawnActor(6, skillSlots[1][3], startX + 140 * sign, heroes[0].y, 40, facing, 0, skillSlots[1][5] - 3,
								2, true);
			}
			// freezes every enemy on screen
			for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
				if (enemies[enemyIndex].active && enemies[enemyIndex].visible && enemies[enemyIndex].aiMode != 13
								&& enemies[enemyIndex].aiMode != 8 && enemies[enemyIndex].command != 10
								&& enemies[enemyIndex].command != 12) {
					// Enemies on screen are held in mode 6 with no command every frame of the
					// skill, except eggs, mode 8 and those in commands 10 or 12.
					enemies[enemyIndex].command = 0;
					enemies[enemyIndex].aiMode = 6;
				}
			}
			skillFrame++;
			if (skillFrame >= skillSlots[1][5]) {
				skillAction = -1;
			}
			break;
		}
		// Skill 2 only starts the vars[49] timer; applyHeroHit ignores enemy melee while it runs,
		// bullets still land.
		case 2:
			skillAction = -1;
			vars[49] = skillSlots[2][5];
			break;
		case 3: {
			// summons the helper next to the hero
			heroes[1].setState((byte) 8);
			heroes[1].active = true;
			heroes[1].visible = true;
			heroes[1].y = heroes[0].y;
			heroes[1].offsetY = 20;
			int side = heroes[0].facing == SpriteBase.RIGHT ? 1 : -1;
			heroes[1].x = heroes[0].x + side * 30;
			// chooseHeroActions counts timeLeft down each frame and sets the helper's hp to -1
			// once it falls below 0.
			heroes[1].timeLeft = skillSlots[3][5];
			heroes[1].command = 3;
			heroes[1].aiMode = 6;
			skillAction = -1;
			break;
		}
		default:
			break;
		}
		// vars[49] is decremented after the switch, so a fresh skill 2 is already one frame
		// shorter when it is first drawn.
		if (vars[49] > 0) {
			vars[49]--;
		}
	}
	// tutorial steps advance when the expected key is pressed
	private void updateTutorial() {
		if (vars[38] > 0) {
			// vars[38] is the tutorial step; steps 1 to 8 advance on keys 3, 2, 0, 1, 4, 11, 13
			// and 6 in turn, and passing step 8 sets -1. At 0 or below nothing happens.
			if (vars[38] == 1 && keyCode == 3 || vars[38] == 2 && keyCode == 2 || vars[38] == 3 && keyCode == 0
							|| vars[38] == 4 && keyCode == 1 || vars[38] == 5 && keyCode == 4
							|| vars[38] == 6 && keyCode == 11 || vars[38] == 7 && keyCode == 13
							|| vars[38] == 8 && keyCode == 6) {
				vars[38] = vars[38] + 1;
			}
			if (vars[38] > 8) {
				vars[38] = -1;
			}
		}
	}

	/**
	 * Fills the first free slot only; setting index to the pool length ends the loop. With all 10
	 * slots taken the drop is lost.
	 */
	private void spawnPickup(int kind, int x, int y, int timer) {
		for (int index = 0; index < this.pickups.length; index++) {
			if (this.pickups[index].kind <= 0) {
				this.pickups[index].kind = (byte) kind;
				this.pickups[index].y = y;
				this.pickups[index].x = x;
				this.pickups[index].timer = timer;
				index = this.pickups.length;
			}
		}
	}
	private void updateEgg(int index) {
		if (enemies[index].state == 5) {
			if (this.enemies[index].eggTimer <= 0) {
				this.enemies[index].aiMode = 6;
				this.enemies[index].command = 9;
			} else {
				this.enemies[index].aiMode = 8;
			}
		} else if (this.vars[39] != 5) {
			this.enemies[index].facing = this.enemies[index].x - this.heroes[0].x > 0 ? SpriteBase.LEFT : SpriteBase.RIGHT;
			this.enemies[index].aiMode = 7;
			this.enemies[index].thinkTimer = 8;
		}
	}

	/**
	 * Marks an enemy wholly past a side bound; clampActors turns the marks into walking back.
	 */
	public void clampEnemy(int index) {
		if (this.enemies[index].right < camera.minX) {
			this.enemies[index].turnRequested = true;
		}
		if (this.enemies[index].left > camera.maxX) {
			this.enemies[index].turnPending = true;
		}
	}

	//启动游戏循环
	public void tick() {
		// One game frame: input runs only while a press is pending, the update always runs.
		if (tickPending) {
			handleInput();
		}
		updateGame();
	}

	/**
	 * Drawing dispatch for the current scene; -1 only asks for garbage collection.
	 */
	public void stepState() {
		switch (sceneState) {
		case -1:
			checkMemory();
			break;
		case SCENE_TITLE:
			showTitle();
			break;
		case SCENE_IDLE:
			idleScene();
			break;
		case SCENE_LOADING:
			showLoading();
			break;
		case SCENE_CHAPTER_SELECT:
			showChapterSelect();
			break;
		case SCENE_MENU:
			showMenu();
			break;
		case SCENE_STORY:
			showIntro();
			break;
		case SCENE_BATTLE:
			drawScene();
			break;
		case SCENE_GAME_MENU:
			showGameMenu();
			break;
		case SCENE_PAUSED:
			showPaused();
			break;
		case SCENE_SKILL_PANEL:
			showSkillPanel();
			break;
		case SCENE_ENDING:
			showEnding();
			break;
		case 16:
			showFailed();
			break;
		case 17:
			showFooter();
			break;
		default:
			break;
		}
	}
	/**
	 * Title images 0 to 2 of resource 0 are loaded on the first frame and kept.
	 */
	public void showTitle() {
		if (null == this.titleImages) {
			this.titleImages = new Image[3];
			this.titleImages = loadImageRange(0, 0, 2);
		}
		this.canvas.drawTitle(this.titleImages, 0);
	}

	public void idleScene() {
	}
	/**
	 * Loads every image of resource 1 on first use; most other screens reuse this array.
	 */
	public void showMenu() {
		if (null == this.menuImages) {
			this.menuImages = new Image[resourceSizes[1].length];
			this.menuImages = this.loadImageRange(1, 0, resourceSizes[1].length - 1);
			caption = "MenuImage";
		}
		this.canvas.drawMenu(this.menuImages, this.menuMode, this.menuCursor);
	}
	public void showLoading() {
		this.canvas.drawLoading(this.menuImages);
	}
	public void drawScene() {
		canvas.drawScene(stageImages, menuImages, drawList, drawCount, view, tileStates);
	}
	public void showSkillPanel() {
		this.canvas.drawSkillPanel(this.stageImages[0], this.menuImages, this.menuMode, this.menuCursor);
	}
	public void showFailed() {
		this.canvas.drawFailedScreen(this.menuImages);
	}
	private void showFooter() {
		this.canvas.drawFooter(this.menuImages);
	}
	private void showEnding() {
		this.canvas.drawEnding(this.titleImages);
	}
	public void showChapterSelect() {
		this.canvas.drawChapterSelect(this.menuImages);
	}
	public void showGameMenu() {
		canvas.drawMenuWithSelect(this.menuImages, this.menuCursor);
	}
	public void showPaused() {
		this.canvas.drawPausedText(this.menuImages);
	}
	/**
	 * introKind selects the text block and introOffset its scroll position.
	 */
	public void showIntro() {
		this.canvas.drawTextBlock(this.menuImages, this.stageImages[0], StoryData.intro[this.introKind], this.introOffset);
	}

	public void collectGarbage() {
		System.gc();
	}

	/**
	 * Requests garbage collection once vars[0] has reached the limit in vars[10].
	 */
	public void checkMemory() {
		if (vars[0] >= vars[10]) {
			collectGarbage();
		}
	}

	/**
	 * Scene-specific reaction to the pending key. Most branches clear inputPending first so a
	 * press acts once; SCENE_STORY clears it only on key 4, so keys 0 and 1 keep moving the text
	 * by 2 on every tick while pending.
	 */
	public void handleInput() {
		if (!inputPending) {
			return;
		}
		switch (sceneState) {
		case SCENE_IDLE:
			inputPending = false;
			sceneState = SCENE_LOADING;
			break;
		case SCENE_LOADING:
			inputPending = false;
			break;
		case SCENE_CHAPTER_SELECT:
			inputPending = false;

			// In chapter select vars[0] is the chosen entry and vars[1] a slide counter that
			// updateGame steps; keys are ignored until the slide returns to 0. Moving up starts a
			// slide of direction 2 from vars[11], moving down one of direction 1, and the choice
			// stays between 0 and vars[58].
			if (keyCode == 2 || keyCode == 0) {
				if (vars[1] == 0) {
					if (vars[0] == 0) {
						vars[0] = 0;
					} else {
						vars[0] = vars[0] - 1;
						vars[1] = vars[11];
						vars[12] = 2;
					}
				}
			} else if (keyCode == 3 || keyCode == 1) {
				if (vars[1] == 0) {
					if (vars[0] == vars[58]) {
						vars[0] = vars[58];
					} else {
						vars[0] = vars[0] + 1;
						vars[1] = 1;
						vars[12] = 1;
					}
				}
			} else if (keyCode == 5 || keyCode == 4) {
				// The choice is read before clearTransientVars zeroes vars[0]. Entry 0 first plays
				// the story text and then the battle; other entries start the battle at level
				// vars[4] = choice. Dropping extraImages and the HUD reset happen in both cases.
				if (vars[1] == 0) {
					int skip = vars[0];
					clearTransientVars();
					sceneState = SCENE_BATTLE;
					closeMidi();
					if (skip == 0) {
						vars[4] = 0;
						sceneState = SCENE_STORY;
						introKind = 0;
						introOffset = 120;
					} else {
						vars[4] = skip;
					}
					resetHud();
					extraImages = null;
				}

			} else if (this.keyCode == 6) {
				sceneState = SCENE_MENU;
				menuMode = 0;
				this.menuCursor = 0;
				menuImages = null;
				extraImages = null;
				stageImages = null;
			}
			break;
		case SCENE_MENU:
			inputPending = false;
			switch (menuMode) {
			// The main menu cursor wraps between 0 and 5 in both directions.
			case 0:
				if (keyCode == 2 || keyCode == 0) {
					if (menuCursor == 0) {
						menuCursor = 5;
					} else {
						menuCursor--;
					}
				} else if (keyCode == 3 || keyCode == 1) {
					if (menuCursor == 5) {
						menuCursor = 0;
					} else {
						menuCursor++;
					}
				} else if (keyCode == 5 || keyCode == 4) {
					// With an existing save the first item asks for confirmation (mode 4) before
					// the save is reset; without one it starts loading directly. vars[62] gets a
					// random value 0 to 3 before loading.
					if (this.menuCursor == 0) {
						if (this.hasSave) {
							this.menuMode = 4;
						} else {
							this.sceneState = SCENE_LOADING;
							vars[62] = Math.abs(this.random.nextInt()) % 4;
							vars[0] = 0;
						}
					} else if (this.menuCursor == 1) {
						this.sceneState = SCENE_LOADING;
						vars[62] = Math.abs(this.random.nextInt()) % 4;
						vars[0] = 0;
					} else if (this.menuCursor == 2) {
						this.menuMode = 1;
						this.volumeCursor = 0;
					} else if (this.menuCursor == 3) {
						this.menuMode = 2;
						this.pageIndex = 0;
						this.pagerCursor = 0;
					} else if (this.menuCursor == 4) {
						this.menuMode = 3;
					} else if (menuCursor == 5) {
						exitRequested = true;
					}
					this.checkMemory();
				}
				break;
			// Keys 2 or 1 lower and 0 or 3 raise the volume within 0 to 5; the player is stopped
			// and restarted only above 0, so level 0 leaves the music silent. volumeControl must
			// have been set by an earlier loadMidi.
			case 1:
				if (keyCode == 2 || keyCode == 1) {
					if (this.volumeLevel > 0) {
						volumeLevel = volumeLevel - 1;
					}
					this.stopMidi();
					volumeControl.setLevel(volumeLevel * 20);
					if (this.volumeLevel > 0) {
						playMidi();
					}
				} else if (keyCode == 0 || keyCode == 3) {
					if (volumeLevel < 5) {
						volumeLevel = volumeLevel + 1;
					}
					this.stopMidi();
					volumeControl.setLevel(volumeLevel * 20);
					if (this.volumeLevel > 0) {
						playMidi();
					}
				} else if (keyCode == 5 || keyCode == 4) {
					// volumeCursor tells where the page was opened from: 0 goes back to the main
					// menu and its music, 1 reloads the level music (track 1 for level 0) and
					// returns to the in-game menu.
					if (volumeCursor == 0) {
						this.menuMode = 0;
						if (this.hasSave) {
							this.menuCursor = 1;
						} else {
							this.menuCursor = 0;
						}
						this.loadMidi(0);
						if (this.volumeLevel > 0) {
							this.playMidi();
						}
					} else {
						int track = 0;
						this.closeMidi();
						if (vars[4] == 0) {
							track = 1;
						} else {
							track = vars[4];
						}
						this.loadMidi(track);
						if (this.volumeLevel > 0) {
							this.playMidi();
						}
						this.returnToGameMenu();
					}
				}
				break;
			// pageIndex runs from 0 to StoryData.controls.length / 8; with 20 entries that is
			// pages 0 to 2.
			case 2:
				if (keyCode == 0) {
					if (pageIndex < 1) {
						pageIndex = 0;
					} else {
						pageIndex--;
					}
				} else if (keyCode == 1) {
					if (pageIndex >= StoryData.controls.length / 8) {
						pageIndex = StoryData.controls.length / 8;
					} else {
						pageIndex++;
					}
				}
				if (keyCode == 6 || keyCode == 7) {
					if (pagerCursor == 0) {
						menuMode = 0;
						if (hasSave) {
							menuCursor = 1;
						} else {
							menuCursor = 0;
						}
					} else {
						returnToGameMenu();
					}
				}
				break;
			case 3:
				if (keyCode == 6 || keyCode == 7) {
					menuMode = 0;
					if (hasSave) {
						menuCursor = 1;
					} else {
						menuCursor = 0;
					}
				}
				break;
			// Confirming overwrites the save with defaults and starts loading as a new game.
			case 4:
				if (keyCode == 4 || keyCode == 5) {
					resetSaveRecord();
					sceneState = SCENE_LOADING;
					vars[62] = Math.abs(this.random.nextInt()) % 4;
					vars[0] = 0;
				} else if (keyCode == 6 || keyCode == 7) {
					menuMode = 0;
					if (this.hasSave) {
						this.menuCursor = 1;
					} else {
						this.menuCursor = 0;
					}
				}
				break;
			// Pages 8 and 9 swap with any arrow key and both leave with key 6 or 7.
			case 8:
				if (keyCode == 6 || keyCode == 7) {
					this.menuMode = 0;
					if (this.hasSave) {
						this.menuCursor = 1;
					} else {
						this.menuCursor = 0;
					}
				} else if (keyCode == 3 || keyCode == 1 || keyCode == 2 || keyCode == 0) {
					this.menuMode = 9;
				}
				break;
			case 9:
				if (keyCode == 6 || keyCode == 7) {
					this.menuMode = 0;
					if (this.hasSave) {
						this.menuCursor = 1;
					} else {
						this.menuCursor = 0;
					}
				} else if (keyCode == 3 || keyCode == 1 || keyCode == 2 || keyCode == 0) {
					this.menuMode = 8;
				}
				break;
			}
			break;
		// Key 4 skips the story: introKind 0 goes into the battle, any other kind to the ending
		// with its counter reset.
		case SCENE_STORY:
			if (keyCode == 4) {
				this.inputPending = false;
				if (this.introKind == 0) {
					this.sceneState = SCENE_BATTLE;
				} else {
					this.sceneState = SCENE_ENDING;
					this.vars[0] = 0;
				}
			} else if (keyCode == 0) {
				this.introOffset -= 2;
			} else if (keyCode == 1) {
				this.introOffset += 2;
			}
			break;
		case SCENE_BATTLE:
			inputPending = false;
			// The in-game menu opens only when both the vars[16] and vars[17] countdowns have
			// finished.
			if (keyCode == 5) {
				if (vars[16] <= 0) {
					if (vars[17] == 0) {
						sceneState = SCENE_GAME_MENU;
						menuCursor = 7;
					}
				}
			} else if (keyCode == 4) {
				// Dialogue advance while vars[3] is 1 and vars[22] is 1: vars[18] selects the
				// dialogue, vars[19] the line and vars[20] the position in it. Finishing a line
				// moves to the next and toggles vars[21]; finishing the last line clears vars[22]
				// and sets vars[18] to -1.
				if (vars[3] == 1 && vars[22] == 1) {
					if (vars[18] >= 0 && vars[19] < StoryData.dialogue[vars[18]].length) {
						vars[20] = vars[20] + 1;
						if (vars[20] == StoryData.dialogue[vars[18]][vars[19]].length) {
							vars[19] = vars[19] + 1;
							vars[20] = 0;
							vars[21] = (vars[21] + 1) % 2;
							if (vars[19] == StoryData.dialogue[vars[18]].length) {
								vars[22] = 0;
								vars[18] = -1;
								vars[19] = 0;
								vars[20] = 0;
							}
						}
					}
				}
			} else if (this.keyCode == 6) {
				// Key 6 also ends the tutorial at its last step, and opens the skill panel only
				// outside dialogue.
				if (vars[38] == 8) {
					vars[38] = -1;
				}
				if (vars[3] == 0) {
					sceneState = SCENE_SKILL_PANEL;
					menuMode = 5;
					menuCursor = 11;
				}
			} else if (keyCode == 13) {
				do {
					skillIndex++;
					if (skillIndex == 4) {
						skillIndex = 0;
					}
				} while (skillSlots[skillIndex][2] <= 0);
			}
			break;
		case SCENE_GAME_MENU:
			// The in-game menu cursor wraps between 7 and 10; 8 and 9 open the volume and pager
			// pages with their cursors set to return here.
			inputPending = false;
			if (keyCode == 2 || keyCode == 0) {
				if (menuCursor == 7) {
					menuCursor = 10;
				} else {
					menuCursor--;
				}
			} else if (keyCode == 3 || keyCode == 1) {
				if (menuCursor == 10) {
					menuCursor = 7;
				} else {
					menuCursor++;
				}
			} else if (keyCode == 5 || keyCode == 4) {
				if (menuCursor == 7) {
					sceneState = SCENE_BATTLE;
				} else if (menuCursor == 8) {
					sceneState = SCENE_MENU;
					menuMode = 1;
					volumeCursor = 1;
				} else if (menuCursor == 9) {
					sceneState = SCENE_MENU;
					menuMode = 2;
					pagerCursor = 1;
				} else if (menuCursor == 10) {
					returnToMenu();
				}
			}
			break;
		case SCENE_PAUSED:
			inputPending = false;
			sceneState = SCENE_BATTLE;
			break;
		case SCENE_SKILL_PANEL:
			inputPending = false;
			switch (menuMode) {
			// Skill panel page 5: cursor 11 leads to point allocation (page 6), 12 to the refund
			// question (page 7); key 6 resumes the battle.
			case 5:
				if (keyCode == 0 || keyCode == 1) {
					if (menuCursor == 11) {
						menuCursor = 12;
					} else {
						menuCursor = 11;
					}
				} else if (keyCode == 4 || keyCode == 5) {
					if (menuCursor == 11) {
						menuMode = 6;
					} else {
						menuMode = 7;
						menuCursor = 13;
					}
				} else if (keyCode == 6) {
					sceneState = SCENE_BATTLE;
				}
				break;
			// vars[51] selects 0 for the combo or 1 to 4 for a skill. Spending a point from
			// vars[57] raises comboLevel up to 6 or that skill's level up to 5, and vars[52] to
			// vars[56] follow so writeSaveRecord keeps them; without points nothing happens.
			case 6:
				if (keyCode == 6) {
					menuMode = 5;
					menuCursor = 11;
				} else if (keyCode == 1) {
					if (vars[51] < 4) {
						vars[51]++;
					}
				} else if (keyCode == 0) {
					if (vars[51] > 0) {
						vars[51]--;
					}
				} else if (keyCode == 4 || keyCode == 5) {
					if (vars[57] <= 0) {
						break;
					}
					// A point is spent only when the chosen target is below its cap; otherwise
					// vars[57] is left as it was.
					if (vars[51] == 0 && this.comboLevel < 6) {
						comboLevel++;
						vars[52]++;
						vars[57]--;
					} else if (vars[51] > 0 && skillSlots[vars[51] - 1][2] < 5) {
						if (vars[51] == 1) {
							vars[53]++;
						}
						if (vars[51] == 2) {
							vars[54]++;
						}
						if (vars[51] == 3) {
							vars[55]++;
						}
						if (vars[51] == 4) {
							vars[56]++;
						}
						skillSlots[vars[51] - 1][2]++;
						vars[57]--;
						updateSkillLevel(vars[51] - 1);
					}
				}
				break;
			case 7:
				if (keyCode == 0 || keyCode == 1) {
					if (menuCursor == 13) {
						menuCursor = 14;
					} else {
						menuCursor = 13;
					}
				} else if (keyCode == 4 || keyCode == 5) {
					if (menuCursor == 14) {
						menuMode = 5;
						menuCursor = 11;
						break;
					}
					// drops one level and refunds all points
					if (this.heroes[0].level > 1) {
						heroes[0].level--;
					}
					vars[65] = heroes[0].level;
					// The refund gives level - 1 points, one per level-up, and the score drops to
					// the threshold of the level below, so the level must be earned again. From
					// level 5: level 4, 3 points, score = levelStats[2][5].
					vars[57] = heroes[0].level - 1;
					vars[52] = 1;
					vars[53] = 1;
					vars[54] = 0;
					vars[55] = 0;
					vars[56] = 0;
					this.comboLevel = 2;
					this.skillSlots[0][2] = 1;
					this.skillSlots[1][2] = 0;
					this.skillSlots[2][2] = 0;
					this.skillSlots[3][2] = 0;
					updateSkillLevel(0);
					updateSkillLevel(1);
					updateSkillLevel(2);
					updateSkillLevel(3);
					vars[67] = StoryData.levelStats[this.heroes[0].level - 1][5];
					if (this.heroes[0].level == 1) {
						vars[66] = 0;
					} else {
						// Level 1 has no level below, so its score becomes 0.
						vars[66] = StoryData.levelStats[this.heroes[0].level - 2][5];
					}
					heroes[0].score = vars[66];
					this.heroes[0].maxHp = StoryData.levelStats[this.heroes[0].level - 1][0];
					this.heroes[0].maxEnergy = StoryData.levelStats[this.heroes[0].level - 1][1];
					this.heroes[0].defense = StoryData.levelStats[this.heroes[0].level - 1][2];
					this.heroes[0].magicDefense = StoryData.levelStats[this.heroes[0].level - 1][3];
					if (this.heroes[0].hp >= this.heroes[0].maxHp) {
						heroes[0].hp = heroes[0].maxHp;
					}
					if (heroes[0].energy >= heroes[0].maxEnergy) {
						heroes[0].energy = heroes[0].maxEnergy;
					}
					vars[28] = heroes[0].maxHp;
					vars[29] = heroes[0].maxEnergy;
					vars[26] = heroes[0].hp;
					vars[27] = heroes[0].energy;
					vars[69] = heroes[0].defense;
					vars[68] = StoryData.levelStats[this.heroes[0].level - 1][4] + 60 + (comboLevel - 2) * 2;
					menuMode = 5;
					menuCursor = 11;
				}
				break;
			}
			break;
		// Screen 16 is the one updateDeaths switches to when hero 0's death timer runs out; key 5
		// returns to the main menu.
		case 16:
			inputPending = false;
			if (keyCode == 5) {
				returnToMenu();
			}
			break;
		case 17:
			inputPending = false;
			break;
		default:
			break;
		}
	}

	public void returnToGameMenu() {
		this.sceneState = SCENE_GAME_MENU;
		this.menuCursor = 7;
		this.volumeCursor = 0;
		this.pagerCursor = 0;
	}

	/**
	 * Back to the main menu with its cursor on the second item when a save exists; music track 6
	 * is loaded.
	 */
	public void returnToMenu() {
		System.gc();
		sceneState = SCENE_MENU;
		menuMode = 0;
		if (this.hasSave) {
			this.menuCursor = 1;
		} else {
			this.menuCursor = 0;
		}
		this.loadMidi(6);
		if (this.volumeLevel > 0) {
			this.playMidi();
		}
	}

	/**
	 * A new press replaces any key that has not been consumed yet.
	 */
	public void onKeyPressed(int keyCode) {
		this.keyCode = keyCode;
		this.tickPending = true;
		this.inputPending = true;
		this.ignoreKeys = false;
		this.keyWaiting = false;
	}

	/**
	 * Clears the key at once only if it was already handled; otherwise updateGame clears it after
	 * the press has been processed.
	 */
	public void onKeyReleased(int code) {
		this.keyWaiting = true;
		if (this.ignoreKeys || !this.inputPending) {
			this.tickPending = false;
			this.inputPending = false;
			this.keyCode = -1;
		}
	}

	/**
	 * Per-scene logic step; vars[0] is the frame counter of whichever scene is running, and every
	 * branch that changes scene resets it.
	 */
	public void updateGame() {
		this.caption = "null";
		switch (this.sceneState) {
		// The title lasts 60 frames; then the save record is created if missing, which sets
		// hasSave, and the menu music starts.
		case SCENE_TITLE:
			vars[0] = vars[0] + 1;
			vars[10] = 60;
			if (vars[0] >= vars[10]) {
				vars[0] = 0;
				this.sceneState = SCENE_MENU;
				createSaveRecord();
				if (this.hasSave) {
					this.menuCursor = 1;
				} else {
					this.menuCursor = 0;
				}
				this.loadMidi(0);
				if (this.volumeLevel > 0) {
					this.playMidi();
				}
			}
			break;
		// Loading runs one initStage step per frame as vars[0] goes 1, 2, ..., so steps 1 to 10
		// each run once; at 20 chapter select starts with a slide length of 6 in vars[11].
		case SCENE_LOADING:
			vars[0] = vars[0] + 1;
			initStage(vars[0]);
			vars[10] = 20;
			if (vars[0] >= vars[10]) {
				vars[0] = 0;
				this.sceneState = SCENE_CHAPTER_SELECT;
				vars[11] = 6;
				vars[10] = 7;
			}
			break;
		// Slide of direction 1 runs vars[1] up to vars[11] and wraps to 0; direction 2 runs it
		// down to 0. From 1 with vars[11] 6 direction 1 takes 6 frames.
		case SCENE_CHAPTER_SELECT:
			vars[3] = vars[3] + 1;
			if (vars[1] > 0) {
				if (vars[12] == 1) {
					vars[1] = vars[1] + 1;
					if (vars[1] > vars[11]) {
						vars[1] = 0;
					}
				} else if (vars[12] == 2) {
					vars[1] = vars[1] - 1;
				}
			}
			break;
		case SCENE_STORY:
			introOffset -= scrollSpeed;
			if (introOffset + StoryData.intro[this.introKind].length * 20 <= 0) {
				if (introKind == 0) {
					this.sceneState = SCENE_BATTLE;
				} else if (introKind == 1) {
					this.sceneState = SCENE_ENDING;
					this.vars[0] = 0;
				}
			}
			break;
		// Order matters: the three setup calls act only while their guards vars[7], vars[8] and
		// vars[9] are 0; input and AI run only while vars[3] is 0; bounds are applied after
		// movement and before collisions; the draw list is rebuilt after deaths; and the script
		// runs last and may write any of vars, guards included.
		case SCENE_BATTLE:
			startLevelIntro();
			setupLevel();
			loadLevelActors();
			if (vars[3] == 0) {
				updateHero();
				updateAi();
			}
			updateSkills();
			updateActors();
			updateCameraScroll();
			clampActors();
			fireEnemyShots();
			checkCollisions();
			updateDeaths();
			sortDrawList();
			advanceFrame();
			runScriptEvents();
			break;
		// The ending lasts 48 frames; returnToMenu loads track 6 and the call after it replaces
		// that with track 0.
		case SCENE_ENDING:
			vars[0] = vars[0] + 1;
			vars[10] = 48;
			if (vars[0] >= vars[10]) {
				vars[0] = 0;
				returnToMenu();
				loadMidi(0);
				if (volumeLevel > 0) {
					playMidi();
				}
			}
			break;
		default:
			break;
		}
		// A released key that updateHero has already read is cleared here, so battle movement
		// stops the frame after release.
		if (this.ignoreKeys && this.keyWaiting) {
			this.inputPending = false;
			this.tickPending = false;
			this.keyCode = -1;
		}
		// The canvas receives the same vars array every frame, after all updates.
		this.canvas.setState(vars);
	}

	public void onShow() {
	}
	public void onHide() {
	}

	/**
	 * Zeroes every var except 52 to 58, 65 and 66, which are exactly the values kept in the save
	 * record.
	 */
	public void clearTransientVars() {
		for (int index = 0; index < vars.length; index++) {
			if (index != 65 && index != 57 && index != 66 && index != 58 && index != 52 && index != 53 && index != 54
							&& index != 55 && index != 56) {
				vars[index] = 0;
			}
		}
	}

	/**
	 * Returns null when the image cannot be created.
	 */
	public Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println(path + "  装载错误！");
			return null;
		}
	}

	// loading is split over several frames
	public void initStage(int stage) {
		// Each step relies on earlier ones: initSprites reads the camera made in step 1,
		// initBackground fills the image array made in step 3, and steps 6 to 8 need the heroes
		// and skillSlots from step 2.
		switch (stage) {
		case 1:
			this.initCore();
			break;
		case 2:
			this.initSprites();
			break;
		case 3:
			this.initMapData();
			break;
		case 4:
			this.initBackground();
			break;
		case 5:
			this.initLevelArrays();
			break;
		case 6:
			this.loadHero();
			break;
		case 7:
			this.loadSkeleton();
			break;
		case 8:
			this.loadSave();
			break;
		case 9:
			this.initSound();
			break;
		case 10:
			this.initExtra();
			break;
		default:
			break;
		}
	}

	/**
	 * Creates the camera layout and initialises the shared Tables before anything reads them.
	 */
	private void initCore() {
		this.camera = new ScreenLayout();
		Tables.init();
	}

	/**
	 * Hero 0 starts in state 0 and the helper in state 8. The 30-row draw list is temporary;
	 * loadLevelActors replaces it with one sized for the level.
	 */
	private void initSprites() {
		this.heroes = new PlayerSprite[2];
		this.heroes[0] = new PlayerSprite();
		this.heroes[0].setState((byte) 0);
		this.heroes[1] = new PlayerSprite();
		this.heroes[1].setState((byte) 8);
		// The layout origin is copied into view here because view is first created in this step.
		this.drawList = new int[30][21];
		this.bullets = new Actor[20];

		for (int index = 0; index < this.bullets.length; ++index) {
			this.bullets[index] = new Actor();
		}

		this.pickups = new Countdown[10];

		for (int index = 0; index < this.pickups.length; ++index) {
			this.pickups[index] = new Countdown();
		}

		this.skillSlots = new int[4][8];
		this.view = new int[9];
		this.view[6] = this.camera.leftX;
		this.view[7] = this.camera.topY;
	}

	/**
	 * Loads the frame images into slot 1 and records each one's width and height in
	 * Tables.frameSizes; with chapterIndex 0 both the images and the sizes come from resource 3.
	 */
	private void initMapData() {
		this.vars[4] = 0;
		this.vars[5] = 0;
		this.vars[1] = 0;
		if (null == this.stageImages) {
			this.stageImages = new Image[this.resourceSizes.length][];
			this.stageImages[1] = new Image[this.resourceSizes[2 + this.chapterIndex + 1].length];
			this.stageImages[1] = this.loadImageRange(3, 0, this.resourceSizes[2 + this.chapterIndex + 1].length - 1);
		}

		Tables.frameSizes = new int[this.resourceSizes[2 + this.chapterIndex + 1].length][2];

		for (int index = 0; index < this.resourceSizes[2 + this.chapterIndex + 1].length; ++index) {
			Tables.frameSizes[index][0] = this.stageImages[1][index].getWidth();
			Tables.frameSizes[index][1] = this.stageImages[1][index].getHeight();
		}

	}

	/**
	 * Loads resource 2 into slot 0 on first use.
	 */
	private void initBackground() {
		if (null == this.stageImages[0]) {
			this.stageImages[0] = new Image[2 + this.resourceSizes[this.chapterIndex].length];
			this.stageImages[0] = this.loadImageRange(2, 0, this.resourceSizes[2 + this.chapterIndex].length - 1);
		}
		releaseResourceBytes();
	}

	/**
	 * Level data has room for 8 levels and image sizes for 6 backgrounds, matching intFiles and
	 * the rows of layerMode.
	 */
	private void initLevelArrays() {
		this.updateSkillLevel(0);
		this.skillIndex = 0;
		this.skillAction = -1;
		Tables.levelData = new int[8][][][][];
		Tables.imageSizes = new int[6][][];
	}

	private void loadHero() {
		this.loadPersonImage(0);
	}

	/**
	 * Loads person images 8 ahead of time.
	 */
	private void loadSkeleton() {
		this.loadPersonImage(8);
	}

	private void loadSave() {
		this.readSaveRecord();
	}

	private void initSound() {
	}

	private void initExtra() {
	}

	/**
	 * vars[12] = 20 and vars[15] = 10 are the upper limits advanceFrame counts vars[10] and
	 * vars[13] toward.
	 */
	private void resetHud() {
		vars[7] = 0;
		vars[8] = 0;
		vars[9] = 0;
		vars[12] = 20;
		vars[15] = 10;
		vars[22] = 0;
	}
	/**
	 * Applied after updateCameraScroll, so the nudge lasts only this frame's drawing.
	 */
	private void shakeScreen(int frame) {
		if (frame % 2 == 0) {
			++this.view[4];
			++this.view[5];
		}
	}

	/**
	 * Runs once per level while vars[7] is 0: resets the camera, counters and hero position, hides
	 * the helper, and reads the level data the first time that level is played.
	 */
	private void startLevelIntro() {
		if (vars[7] == 0) {
			vars[7] = 1;
			this.camera.initLayout();
			vars[13] = 0;
			heroes[0].command = 0;
			vars[5] = 0;
			vars[8] = 0;
			frameCount = 0L;
			startScore = heroes[0].score;
			heroes[0].x = 20;
			heroes[0].y = 20;
			heroes[1].active = false;
			heroes[1].visible = false;
			if (Tables.levelData[vars[4]] == null) {
				loadLevelData(vars[4]);
			}
		}
	}

	/**
	 * Runs once per area while vars[8] is 0. Row [0][0] of the area holds {background, script,
	 * map, music} and row [0][1] the persons whose images are needed.
	 */
	private void setupLevel() {
		if (vars[8] == 0) {
			vars[8] = 1;
			vars[6] = 0;
			vars[9] = 0;
			vars[25] = 0;
			vars[3] = 0;
			vars[13] = 0;
			this.closeMidi();
			// The music is started before the images are loaded, since the area's music does not
			// depend on them.
			int music = Tables.levelData[vars[4]][vars[5]][0][0][3];
			int background = Tables.levelData[vars[4]][vars[5]][0][0][0];
			int scriptIndex = Tables.levelData[vars[4]][vars[5]][0][0][1];
			int mapIndex = Tables.levelData[vars[4]][vars[5]][0][0][2];
			int[] persons = Tables.levelData[vars[4]][vars[5]][0][1];
			this.loadMidi(music);
			if (this.volumeLevel > 0) {
				this.playMidi();
			}
			loadBackgroundImages(background);
			loadMapLayout(mapIndex, background);
			loadScriptData(scriptIndex);
			this.camera.setGroundY(this.mapScroll);
			// A map layer 8 with exactly two tiles carries the vertical walking bounds in the x
			// and y columns of its first tile.
			if (this.mapTiles[8].length == 2) {
				this.camera.minY = this.mapTiles[8][0][1];
				this.camera.maxY = this.mapTiles[8][0][2];
			}

			for (int index = 0; index < persons.length; index++) {
				loadPersonImage(persons[index]);
			}
			for (int index = 0; index < this.pickups.length; index++) {
				this.pickups[index].kind = 0;
			}
			this.view[3] = background;
		}

		// vars[8] then climbs to 4 within three frames and stays there until something resets it.
		if (vars[8] <= 3) {
			vars[8] = vars[8] + 1;
		}
	}
	/**
	 * Runs once per frame section while vars[9] is 0. Rows 1 onward of
	 * levelData[level][area][section + 1] give {state, x, y, dropKind} for each enemy; row 0 is
	 * not used here.
	 */
	private void loadLevelActors() {
		if (vars[9] == 0) {
			vars[9] = 1;
			enemies = null;
			vars[0] = 0;
			vars[42] = 0;
			vars[39] = 0;
			vars[40] = 0;
			vars[3] = 0;
			vars[1] = 0;
			vars[64] = -1;
			this.cameraBusy = false;
			if (vars[6] > 0) {
				cameraBusy = true;
			}
			this.trackedEnemy = -1;
			this.camera.loadFrame(vars[4], vars[5], vars[6]);
			// The enemy count is the row count minus that first row, and the draw list and
			// lastHits are resized so every actor fits.
			int length = Tables.levelData[vars[4]][vars[5]][vars[6] + 1].length - 1;
			enemies = new PlayerSprite[length];
			this.drawList = new int[length + this.heroes.length + this.bullets.length + this.pickups.length][21];
			this.lastHits = new int[2][length];
			for (int enemyIndex = 0; enemyIndex < length; enemyIndex++) {
				enemies[enemyIndex] = new PlayerSprite();
				this.enemies[enemyIndex].setState((byte) Tables.levelData[vars[4]][vars[5]][vars[6] + 1][enemyIndex + 1][0]);
				this.enemies[enemyIndex].x = Tables.levelData[vars[4]][vars[5]][vars[6] + 1][enemyIndex + 1][1];
				this.enemies[enemyIndex].y = Tables.levelData[vars[4]][vars[5]][vars[6] + 1][enemyIndex + 1][2];
				this.enemies[enemyIndex].dropKind = Tables.levelData[vars[4]][vars[5]][vars[6] + 1][enemyIndex + 1][3];
				this.enemies[enemyIndex].command = 0;
				if (enemies[enemyIndex].y > 10000) {
					this.enemies[enemyIndex].active = false;
					this.enemies[enemyIndex].visible = false;
				}
				vars[42] = vars[42] + 1;
			}
			// Level 7 area 2 overrides enemy 0's hp to 8000 after setState.
			if (vars[4] == 7 && vars[5] == 2) {
				enemies[0].maxHp = 8000;
				enemies[0].hp = 8000;
			}
			this.view[0] = vars[4];
			this.view[1] = vars[5];
			this.view[2] = vars[6];
		}
	}
	private void updateActors() {
		int index = 0;
		// While vars[10] is above zero every actor is given command 0 for the frame.
		if (vars[10] > 0) {
			this.heroes[0].command = 0;
			this.heroes[1].command = 0;
			for (index = 0; index < this.enemies.length; index++) {
				if (enemies[index].active) {
					this.enemies[index].command = 0;
				}
			}
		}
		if (heroes[0].active) {
			this.heroes[0].handleCommand(this.heroes[0].command);
		}
		if (heroes[1].active) {
			this.heroes[1].handleCommand(this.heroes[1].command);
		}
		for (index = 0; index < this.enemies.length; index++) {
			// Enemies do not act during a camera transition.
			if (enemies[index].active && !cameraBusy) {
				this.enemies[index].handleCommand(this.enemies[index].command);
				clampEnemy(index);
			}
		}
		for (index = 0; index < this.bullets.length; index++) {
			if (this.bullets[index].kind > 0) {
				this.bullets[index].update();
			}
		}
		for (index = 0; index < this.pickups.length; index++) {
			if (this.pickups[index].kind > 0) {
				this.pickups[index].tick();
			}
		}
	}
	/**
	 * Turns the key into hero commands: movement, attack chain and skill casting. While vars[40]
	 * is 2 the keys instead move the aim point vars[59], vars[60] that runSpecialPattern fires at.
	 */
	private void updateHero() {
		updateTutorial();
		// The hold counter is reset on the first held or released frame, so its sign shows the key
		// state and its size how long.
		if (keyCode == 4) {
			if (cooldowns[4] < 0) {
				cooldowns[4] = 0;
			}
			if (cooldowns[4] < 20) {
				cooldowns[4]++;
			}
		} else {
			if (cooldowns[4] >= 0) {
				cooldowns[4] = -1;
			}
			if (cooldowns[4] > -20) {
				cooldowns[4]--;
			}
		}
		// No hero control while inactive, while canAct is cleared by a hit or level-up, or during
		// the aiming pattern.
		if (heroes[0].active && this.canAct && vars[40] != 2) {
			switch (this.keyCode) {
			case -1:
				this.heroes[0].command = 0;
				break;
			case 0:
				this.heroes[0].command = 1;
				this.heroes[0].input = SpriteBase.UP;
				break;
			case 1:
				this.heroes[0].command = 1;
				this.heroes[0].input = SpriteBase.DOWN;
				break;
			case 2:
				this.heroes[0].command = 1;
				this.heroes[0].input = SpriteBase.LEFT;
				// Facing turns only in phase 0, so an attack in progress keeps its direction.
				if (this.heroes[0].phase == 0) {
					this.heroes[0].facing = SpriteBase.LEFT;
				}
				break;
			case 3:
				this.heroes[0].command = 1;
				this.heroes[0].input = SpriteBase.RIGHT;
				if (this.heroes[0].phase == 0) {
					this.heroes[0].facing = SpriteBase.RIGHT;
				}
				break;
			case 4:
				if (this.attackPhase == -1) {
					this.attackPhase = 0;
				}
				break;
			case 11:
				vars[50] = 0;
				if (skillAction >= 0) {
					return;
				}
				// Refusal messages: cost above 1000 means the skill is not learnt (vars[50] = 40),
				// a smaller cost above the energy means too little energy (20).
				if (vars[43 + skillIndex] <= 0) {
					if (skillSlots[skillIndex][4] > 1000) {
						vars[50] = 40;
					} else if (skillSlots[skillIndex][4] > this.heroes[0].energy
									&& skillSlots[skillIndex][4] < 1000) {
						vars[50] = 20;
					}
				} else if (vars[43 + skillIndex] > 0) {
					// Energy is paid at the cast; skills 0 and 1 restart skillFrame, skills 2 and
					// 3 set a hero command, and updateSkills runs the effect the same frame.
					if (skillAction == -1) {
						skillAction = skillIndex;
						heroes[0].energy -= skillSlots[skillAction][4];
						if (skillAction == 0 || skillAction == 1)
							this.skillFrame = 0;
						else if (skillAction == 2)
							this.heroes[0].command = 8;
						else if (skillAction == 3)
							this.heroes[0].command = 7;
					}
				}

				// Consuming the key here makes one press cast once.
				keyCode = -1;
				break;
			default:
				break;
			}

			// While skill 0 or 1 runs the hero holds command 7 whatever was pressed.
			if (this.skillAction == 0 || this.skillAction == 1) {
				this.heroes[0].command = 7;
			}
			// combo chain while the attack key stays down
			if (cooldowns[4] > -4) {
				if (this.attackPhase >= 0) {
					// The first swing plays command 2 and moves to command 3 only when it ends
					// (phase 2, phaseTicks 0), comboLevel is above 2 and at least one hit landed.
					if (this.attackPhase == 0) {
						this.heroes[0].command = 2;
						if (this.heroes[0].phaseTicks == 0 && this.heroes[0].phase == 2 && this.comboLevel > 2
										&& this.hitCount > 0) {
							this.attackPhase++;
							this.heroes[0].command = 3;
						}
					} else {
						// At the end of each later swing the chain steps on, wrapping to command 2
						// after command comboLevel; if the hero left the chain's phases it
						// restarts.
						if (this.heroes[0].phaseTicks == 0) {
							this.attackPhase++;
							if (this.attackPhase + 2 > this.comboLevel) {
								this.heroes[0].command = 2;
								this.attackPhase = 0;
								this.hitCount = 0;
							} else {
								this.heroes[0].command = this.attackPhase + 2;
							}
						} else if (this.heroes[0].phase >= 2 && this.heroes[0].phase <= this.comboLevel) {
							this.heroes[0].command = this.heroes[0].phase;
						} else {
							this.heroes[0].command = 2;
							this.attackPhase = 0;
							this.hitCount = 0;
						}
					}
				}
			} else {
				// The counter reaches -4 on the third frame after release, which drops the chain.
				this.attackPhase = -1;
				this.hitCount = 0;
			}
		} else {
			// In the aiming pattern the point moves 3 pixels per frame vertically and 6
			// horizontally, clamped to the camera box.
			if (vars[40] == 2) {
				switch (this.keyCode) {
				case 0:
					vars[60] = vars[60] - 3;
					if (vars[60] <= camera.minY) {
						vars[60] = camera.minY;
					}
					break;
				case 1:
					vars[60] = vars[60] + 3;
					if (vars[60] >= camera.maxY) {
						vars[60] = camera.maxY;
					}
					break;
				case 2:
					vars[59] = vars[59] - 6;
					if (vars[59] <= camera.minX) {
						vars[59] = camera.minX;
					}
					break;
				case 3:
					vars[59] = vars[59] + 6;
					if (vars[59] >= camera.maxX) {
						vars[59] = camera.maxX;
					}
					break;
				}

			}
		}
		// Restores control after a one-frame block.
		if (!this.canAct) {
			this.canAct = true;
		}
		// Marks the key as read, which lets a release clear it.
		this.ignoreKeys = true;
	}

	private void updateAi() {
		chooseEnemyActions();
		chooseHeroActions();
	}

	/**
	 * For every active enemy: picks a target, finds which attacks are in range to set nextAction,
	 * records the direction still needed in moveX and moveY, then runs the current AI mode or
	 * picks a new one.
	 */
	private void chooseEnemyActions() {
		int bestUtility = 0;
		int bestAction = 0;
		int number = 0;
		int actionType = 0;
		int dx = 0;
		int dy = 0;

		for (int enemyIndex = 0; enemyIndex < this.enemies.length; enemyIndex++) {
			if (enemies[enemyIndex].active) {
				// Without the helper every enemy targets hero 0; otherwise the hero that last hit
				// it, or a random one.
				if (!heroes[1].active) {
					enemies[enemyIndex].target = 0;
				} else if (enemies[enemyIndex].targetPreference == -1) {
					enemies[enemyIndex].target = Math.abs(this.random.nextInt()) % 2;
				} else {
					enemies[enemyIndex].target = enemies[enemyIndex].targetPreference;
				}
				if (enemies[enemyIndex].state == 7 && enemies[enemyIndex].nextAction == 3) {
					enemies[enemyIndex].nextAction = 3;
				} else {
					enemies[enemyIndex].nextAction = 0;
				}
				enemies[enemyIndex].moveX = 0;
				enemies[enemyIndex].moveY = 0;
				// Action slots 2 and 3 of the enemy's Tables.aiTable row are tried in order and a
				// 0 ends the list; an action is a candidate when the target lies within that
				// action's aimRanges on both axes.
				for (int actionIndex = 2; actionIndex < 4; actionIndex++) {
					if (Tables.aiTable[enemies[enemyIndex].state][actionIndex] == 0) {
						break;
					}
					// Level 7 area 1 allows only the first action slot.
					if (vars[4] == 7 && vars[5] == 1 && actionIndex > 2) {
						break;
					}
					actionType = actionIndex - 2;
					dx = heroes[enemies[enemyIndex].target].x - enemies[enemyIndex].x;
					dy = heroes[enemies[enemyIndex].target].y - enemies[enemyIndex].y;
					if (dx > enemies[enemyIndex].aimRanges[actionType][0]) {
						enemies[enemyIndex].moveX = SpriteBase.RIGHT;
					} else if (dx < -enemies[enemyIndex].aimRanges[actionType][0]) {
						enemies[enemyIndex].moveX = SpriteBase.LEFT;
					} else {
						enemies[enemyIndex].moveX = 0;
					}
					if (dy > enemies[enemyIndex].aimRanges[actionType][1]) {
						enemies[enemyIndex].moveY = SpriteBase.DOWN;
					} else if (dy < -enemies[enemyIndex].aimRanges[actionType][1]) {
						enemies[enemyIndex].moveY = SpriteBase.UP;
					} else {
						enemies[enemyIndex].moveY = 0;
					}
					if (enemies[enemyIndex].moveX != 0 || enemies[enemyIndex].moveY != 0) {
						continue;
					} else {
						if (enemies[enemyIndex].nextAction == 0) {
							enemies[enemyIndex].nextAction = actionIndex;
						} else if (actionIndex == 4 && enemies[enemyIndex].state == 7
										&& enemies[enemyIndex].hp >= enemies[enemyIndex].maxHp >> 1) {
							break;
						} else {
							if (Math.abs(random.nextInt()) % 2 == 0) {
								enemies[enemyIndex].nextAction = actionIndex;
							}
						}
					}
				}
				if (enemies[enemyIndex].aiMode != 0) {
					runAiMode(this.enemies[enemyIndex], this.heroes[enemies[enemyIndex].target]);
				} else {
					// After an attack reserve is above zero; number is 0 to 2, so with reserve 1
					// two draws in three wander (mode 4) and the rest approach (mode 1).
					if (enemies[enemyIndex].reserve > 0) {
						number = Math.abs(this.random.nextInt() % 3);
						if (enemies[enemyIndex].reserve >= number) {
							enemies[enemyIndex].aiMode = 4;
							enemies[enemyIndex].thinkTimer = thinkTicks;
							enemies[enemyIndex].reserve = 0;
							continue;
						} else {
							enemies[enemyIndex].aiMode = 1;
							enemies[enemyIndex].thinkTimer = thinkTicks;
							continue;
						}
					}
					number = Math.abs(this.random.nextInt() % 10);
					// Otherwise the next mode comes from the enemy's row of enemyAttackTable, so
					// the state must lie between 1 and 14.
					enemies[enemyIndex].aiMode = this.enemyAttackTable[enemies[enemyIndex].state - 1][number];
					enemies[enemyIndex].thinkTimer = thinkTicks;
					enemies[enemyIndex].reserve = 0;
				}
			}
		}
	}
	// the summoned helper follows the hero and fights nearby enemies
	private void chooseHeroActions() {
		if (heroes[1].active) {
			// The helper walks back when 120 or more pixels away horizontally (mode 8, until
			// within 40) or 60 vertically (mode 9).
			if (this.absDiff(this.heroes[0].x, this.heroes[1].x) >= 120) {
				this.heroes[1].aiMode = 8;
				runAiMode(this.heroes[1], this.heroes[0]);
			} else if (this.absDiff(this.heroes[0].y, this.heroes[1].y) >= 60) {
				this.heroes[1].aiMode = 9;
				runAiMode(this.heroes[1], this.heroes[0]);
			} else {
				if (this.heroes[1].aiMode == 8 || this.heroes[1].aiMode == 9) {
					runAiMode(this.heroes[1], this.heroes[0]);
				} else if (this.heroes[1].target == -1) {
					// Without a target it takes the first active enemy within 80 by 40 pixels of
					// hero 0 and idles this frame.
					for (int index = 0; index < this.enemies.length; index++) {
						if (absDiff(enemies[index].x, heroes[0].x) < 80 && absDiff(enemies[index].y, heroes[0].y) < 40
										&& enemies[index].active) {
							this.heroes[1].target = index;
							break;
						}
					}
					this.heroes[1].aiMode = 5;
					runAiMode(heroes[1], heroes[0]);
				} else if (absDiff(enemies[heroes[1].target].x, heroes[0].x) < 80
								&& absDiff(enemies[heroes[1].target].y, heroes[0].y) < 40
								&& enemies[heroes[1].target].active) {
					this.heroes[1].nextAction = 0;
					this.heroes[1].moveX = 0;
					this.heroes[1].moveY = 0;
					int adx = enemies[this.heroes[1].target].x - this.heroes[1].x;
					int ady = enemies[this.heroes[1].target].y - this.heroes[1].y;
					if (adx > this.heroes[1].aimRanges[0][0]) {
						this.heroes[1].moveX = SpriteBase.RIGHT;
					} else if (adx < -this.heroes[1].aimRanges[0][0]) {
						this.heroes[1].moveX = SpriteBase.LEFT;
					}
					if (ady > this.heroes[1].aimRanges[0][1]) {
						this.heroes[1].moveY = SpriteBase.DOWN;
					} else if (ady < -this.heroes[1].aimRanges[0][1]) {
						this.heroes[1].moveY = SpriteBase.UP;
					}
					if (this.heroes[1].moveX == 0 && this.heroes[1].moveY == 0) {
						this.heroes[1].nextAction = 2;
					}
					// An idle helper starts in mode 0 or 1 at random.
					if (this.heroes[1].aiMode == 0) {
						this.heroes[1].aiMode = Math.abs(random.nextInt()) % 2;
						this.heroes[1].thinkTimer = this.thinkTicks;
					}
					runAiMode(heroes[1], enemies[heroes[1].target]);
				} else {
					this.heroes[1].target = -1;
					this.heroes[1].aiMode = 5;
					runAiMode(heroes[1], heroes[0]);
				}
			}
			// The helper's lifetime from skill 3; at -1 it gets hp -1 and updateDeaths removes it.
			this.heroes[1].timeLeft--;
			if (this.heroes[1].timeLeft < 0) {
				this.heroes[1].hp = -1;
			}
		}
	}

	/**
	 * Turns an actor's aiMode into this frame's command. Most modes count thinkTimer down and
	 * return to mode 0, letting chooseEnemyActions or chooseHeroActions pick again.
	 */
	private void runAiMode(PlayerSprite actor, PlayerSprite target) {
		switch (actor.aiMode) {
		// Mode 1 closes the vertical gap before the horizontal one, mode 2 the other way round;
		// once neither is needed the actor attacks in mode 3.
		case 1:
			if (actor.moveY > 0) {
				actor.command = 1;
				actor.input = actor.moveY;
			} else if (actor.moveX > 0) {
				actor.command = 1;
				actor.input = actor.moveX;
			} else {
				actor.aiMode = 3;
				actor.thinkTimer = this.thinkTicks;
			}
			break;
		case 2:
			if (actor.moveX > 0) {
				actor.command = 1;
				actor.input = actor.moveX;
			} else if (actor.moveY > 0) {
				actor.command = 1;
				actor.input = actor.moveY;
			} else {
				actor.aiMode = 3;
				actor.thinkTimer = this.thinkTicks;
			}
			break;
		// Mode 3 plays nextAction, turning toward the target until the phase starts, and ends once
		// phaseTotal frames have passed; with thinkTicks 6 and phaseTotal 10 that is when
		// thinkTimer reaches -4. Each finished attack raises reserve.
		case 3:
			actor.command = actor.nextAction;
			if (actor.phase != actor.nextAction) {
				actor.facing = actor.x > target.x ? SpriteBase.LEFT : SpriteBase.RIGHT;
			}
			actor.thinkTimer--;
			// Requires the phase to have really started, so an attack that never begins keeps
			// waiting.
			if (actor.phase == actor.command && actor.thinkTimer <= this.thinkTicks - actor.phaseTotal) {
				actor.nextAction = 0;
				actor.aiMode = 0;
				actor.thinkTimer = this.thinkTicks;
				actor.reserve++;
			}
			break;
		case 4:
			// Direction is picked once per wander: 35% left, 35% right, 10% up, 10% down and 10%
			// keeps the previous input.
			if (actor.thinkTimer == this.thinkTicksStart) {
				int odds = Math.abs(this.random.nextInt() % 100);
				if (odds < 35) {
					actor.input = SpriteBase.LEFT;
				} else if (odds < 70 && odds >= 35) {
					actor.input = SpriteBase.RIGHT;
				} else if (odds < 80 && odds >= 70) {
					actor.input = SpriteBase.UP;
				} else if (odds < 90 && odds >= 80) {
					actor.input = SpriteBase.DOWN;
				}
			}
			actor.command = 1;
			actor.thinkTimer--;
			if (actor.thinkTimer <= 0) {
				actor.thinkTimer = this.thinkTicks;
				actor.aiMode = 0;
			}
			break;
		// Mode 5 idles, mode 6 only resets the timer so a new choice is made next frame.
		case 5:
			actor.command = 0;
			actor.thinkTimer--;
			if (actor.thinkTimer <= 0) {
				actor.thinkTimer = this.thinkTicks;
				actor.aiMode = 0;
			}
			break;
		// Mode 6 is what hit reactions set, handing control back to the AI one frame later.
		case 6:
			actor.thinkTimer = this.thinkTicks;
			actor.aiMode = 0;
			break;
		// Mode 7 holds command 12 for the timer; collision code treats mode 7 enemies as not
		// hittable.
		case 7:
			actor.command = 12;
			actor.thinkTimer--;
			if (actor.thinkTimer <= 0) {
				actor.thinkTimer = this.thinkTicks;
				actor.aiMode = 0;
			}
			break;
		// Modes 8 and 9 follow the target on one axis until within 40 horizontally or 60
		// vertically.
		case 8:
			actor.command = 1;
			if (actor.x < target.x) {
				actor.input = SpriteBase.RIGHT;
			} else {
				actor.input = SpriteBase.LEFT;
			}
			if (absDiff(actor.x, target.x) <= 40) {
				actor.thinkTimer = this.thinkTicks;
				actor.aiMode = 0;
			}
			break;
		case 9:
			actor.command = 1;
			if (actor.y < target.y) {
				actor.input = SpriteBase.DOWN;
			} else {
				actor.input = SpriteBase.UP;
			}
			if (absDiff(actor.y, target.y) <= 60) {
				actor.thinkTimer = thinkTicks;
				actor.aiMode = 0;
			}
			break;
		// Mode 10 moves away from the target along a random axis, chosen on the first frame only.
		case 10:
			if (actor.thinkTimer == this.thinkTicks) {
				int type = Math.abs(this.random.nextInt()) % 2;
				if (type == 0) {
					if (actor.x <= target.x) {
						actor.input = SpriteBase.LEFT;
					} else {
						actor.input = SpriteBase.RIGHT;
					}
				} else if (type == 1) {
					if (actor.y <= target.y) {
						actor.input = SpriteBase.UP;
					} else {
						actor.input = SpriteBase.DOWN;
					}
				}
			}
			actor.command = 1;
			actor.thinkTimer--;
			if (actor.thinkTimer <= 0) {
				actor.thinkTimer = this.thinkTicks;
				actor.aiMode = 0;
			}
			break;
		// Modes 11 and 12 walk right or left for the timer; state 9 uses command 3 and faces the
		// way it goes.
		case 11:
			actor.command = 1;
			if (actor.state == 9) {
				actor.command = 3;
				actor.facing = SpriteBase.RIGHT;
			}
			actor.input = SpriteBase.RIGHT;
			actor.thinkTimer--;
			if (actor.thinkTimer <= 0) {
				actor.thinkTimer = thinkTicks;
				actor.aiMode = 0;
			}
			break;
		case 12:
			actor.command = 1;
			if (actor.state == 9) {
				actor.command = 3;
				actor.facing = SpriteBase.LEFT;
			}
			actor.input = SpriteBase.LEFT;
			actor.thinkTimer--;
			if (actor.thinkTimer <= 0) {
				actor.thinkTimer = this.thinkTicks;
				actor.aiMode = 0;
			}
			break;
		// Mode 13 keeps an egg on command 13 for the timer.
		case 13:
			actor.command = 13;
			actor.thinkTimer--;
			if (actor.thinkTimer <= 0) {
				actor.thinkTimer = this.thinkTicks;
				actor.aiMode = 0;
			}
			break;
		// Mode 14 moves opposite to the way the target faces; mode 20 starts an attack at once.
		case 14:
			actor.command = 1;
			actor.input = target.facing == SpriteBase.LEFT ? SpriteBase.RIGHT : SpriteBase.LEFT;
			actor.thinkTimer--;
			if (actor.thinkTimer <= 0) {
				actor.thinkTimer = thinkTicks;
				actor.aiMode = 0;
			}
			break;
		case 20:
			actor.aiMode = 3;
			actor.thinkTimer = this.thinkTicks;
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps pickups inside the side bounds and applies any the hero touches.
	 */
	private void updatePickups() {
		for (int pickIndex = 0; pickIndex < this.pickups.length; pickIndex++) {
			if (this.pickups[pickIndex].kind > 0) {
				// Outside camera transitions a pickup at or past a side bound is moved 5 pixels
				// inside it.
				if (!cameraBusy) {
					if (pickups[pickIndex].x <= camera.minX) {
						pickups[pickIndex].x = camera.minX + 5;
					} else if (pickups[pickIndex].x >= camera.maxX) {
						pickups[pickIndex].x = camera.maxX - 5;
					}
				}
				// Collected within 5 pixels vertically and 20 horizontally of hero 0; kind 1 adds
				// 500 hp and ends the vars[48] drain, kind 2 adds 60 energy, both capped.
				if (absDiff(this.heroes[0].y, this.pickups[pickIndex].y) <= 5
								&& absDiff(this.heroes[0].x, this.pickups[pickIndex].x) <= 20) {
					switch (this.pickups[pickIndex].kind) {
					case 1:
						this.heroes[0].hp += 500;
						if (this.heroes[0].hp >= this.heroes[0].maxHp) {
							this.heroes[0].hp = this.heroes[0].maxHp;
						}
						if (vars[48] > 0) {
							vars[48] = 0;
						}
						break;
					case 2:
						this.heroes[0].energy += 60;
						if (this.heroes[0].energy >= vars[29]) {
							this.heroes[0].energy = vars[29];
						}
						break;
					}

					this.pickups[pickIndex].kind = 0;
				}
			}
		}
	}

	// runs the level script: when all conditions of the current step hold, its actions fire
	private void runScriptEvents() {
		// At most one step runs per frame, and only while the camera is idle; past the last step
		// nothing more happens.
		if (scriptIndex < scriptBytes.length && !cameraBusy) {
			int step = scriptIndex;
			scriptPass = true;
			// Conditions of a step are combined with AND and stop at the first failure; a step
			// whose ids are all 0 passes at once.
			for (int index = 0; index < scriptBytes[0][0].length; index++) {
				if (scriptBytes[step][0][index] > 0) {
					scriptPass = scriptPass && checkCondition(scriptBytes[step][0][index]);
					if (!scriptPass) {
						break;
					}
				}
			}
			// All actions of the step run in listed order before moving on.
			if (scriptPass) {
				System.out.println("Check true:" + scriptIndex);
				for (int index = 0; index < scriptBytes[0][0].length; index++) {
					if (scriptBytes[step][1][index] > 0) {
						runAction(scriptBytes[step][1][index]);
					}
				}
				scriptIndex++;
			}
		}
		// startLevelIntro set vars[7] to 1 earlier this frame, so a zero here means a script
		// action cleared it; the unlock limit vars[58] then rises by one up to 7 and the save
		// record is written.
		if (vars[7] == 0) {
			vars[58]++;
			if (vars[58] >= 7) {
				vars[58] = 7;
			}
			writeSaveRecord();
		}
		// Reaching level 8 starts the closing story text.
		if (vars[4] == 8) {
			sceneState = SCENE_STORY;
			introKind = 1;
			introOffset = 120;
		}
	}

	/**
	 * Fills the first free bullet slot and is silently skipped when all 20 are in use. Its
	 * parameter order differs from Actor.init, which takes owner and facing before x, offsetY
	 * before y.
	 */
	private void spawnActor(int kind, int damage, int x, int y, int offsetY, int facing, int owner, int life, int hitType, boolean animate) {
		for (int index = 0; index < this.bullets.length; index++) {
			if (this.bullets[index].kind <= 0) {
				this.bullets[index].init(kind, damage, owner, facing, x, offsetY, y, life, hitType, animate);
				index = this.bullets.length;
			}
		}
	}

	/**
	 * Returns -1 when the pool is full.
	 */
	private int findFreeBulletSlot() {
		for (int index = 0; index < bullets.length; index++) {
			if (bullets[index].kind <= 0) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Enemies with negative attackPower fire projectiles carrying -attackPower as damage.
	 */
	private void fireEnemyShots() {
		for (int index = 0; index < enemies.length; index++) {
			// delay gates firing; it is reset to ticksPerFrame afterwards, so one volley is made
			// per animation frame.
			if (enemies[index].active && enemies[index].attackPower < 0 && enemies[index].delay == 0) {
				int damage = -enemies[index].attackPower;
				int startX = enemies[index].facing == SpriteBase.LEFT ? enemies[index].left : enemies[index].right;
				PlayerSprite shooter = enemies[index];
				// Each state has its own pattern keyed on phase; states 6 and 13 drop four
				// projectiles around the target hero at preset spots, the others fire from the
				// body edge they face.
				switch (shooter.state) {
				case 3:
					if (shooter.phase == 2) {
						spawnActor(8, damage, startX, shooter.y, 65, shooter.facing, 3, 4, 2, true);
						break;
					}
					if (shooter.phase == 3) {
						spawnActor(1, damage, shooter.x + 25, shooter.y + 5, 0, shooter.facing, 3, 6, 2, true);
						spawnActor(1, damage, shooter.x + 20, shooter.y - 5, 0, shooter.facing, 3, 6, 2, true);
						spawnActor(1, damage, shooter.x - 20, shooter.y + 5, 0, shooter.facing, 3, 6, 2, true);
						spawnActor(1, damage, shooter.x - 25, shooter.y - 5, 0, shooter.facing, 3, 6, 2, true);
					}
					break;
				case 4:
					spawnActor(7, damage, startX, shooter.y, 45, shooter.facing, 4, 6, 1, true);
					break;
				case 6:
					if (shooter.phase == 2) {
						if (shooter.frameIndex == 1) {
							spawnActor(9, damage, startX, shooter.y, 40, shooter.facing, 5, 6, 2, true);
							break;
						}
						spawnActor(10, damage, startX, shooter.y, 40, shooter.facing, 12, 6, 2, true);
						break;
					}
					// target must be 0 or above before it is used to index heroes.
					if (shooter.phase == 3 && shooter.target >= 0) {
						PlayerSprite aim = heroes[shooter.target];
						spawnActor(2, damage, aim.x, aim.y + 30, 240, 60, 6, 60, 2, true);
						spawnActor(2, damage, aim.x + 15, aim.y - 20, 180, 60, 6, 60, 2, true);
						spawnActor(2, damage, aim.x - 20, aim.y, 200, 60, 6, 60, 2, true);
						spawnActor(2, damage, aim.x + 40, aim.y + 10, 220, 60, 6, 60, 2, true);
					}
					break;
				case 7:
					if (shooter.phase == 3 && shooter.target >= 0) {
						spawnActor(11, damage, startX, shooter.y, 0, shooter.facing, 7, 10, 2, true);
					}
					break;
				case 12:
					if (shooter.phase == 2) {
						spawnActor(8, damage, startX, shooter.y, 65, shooter.facing, 12, 6, 2, true);
					}
					break;
				case 13:
					if (shooter.phase == 2) {
						if (shooter.frameIndex == 1) {
							spawnActor(9, damage, startX, shooter.y, 45, shooter.facing, 5, 6, 2, true);
							break;
						}
						spawnActor(10, damage, startX, shooter.y, 45, shooter.facing, 12, 6, 2, true);
						break;
					}
					if (shooter.phase == 3 && shooter.target >= 0) {
						PlayerSprite aim = heroes[shooter.target];
						spawnActor(2, damage, aim.x, aim.y + 30, 260, 60, 6, 60, 2, true);
						spawnActor(2, damage, aim.x + 15, aim.y - 20, 120, 60, 6, 60, 2, true);
						spawnActor(2, damage, aim.x - 20, aim.y, 160, 60, 6, 60, 2, true);
						spawnActor(2, damage, aim.x + 40, aim.y + 10, 200, 60, 6, 60, 2, true);
					}
					break;
				default:
					break;
				}
				// Set after every volley, even for states without a pattern.
				shooter.delay = shooter.ticksPerFrame;
			}
		}
	}

	private void checkCollisions() {
		checkMeleeHits();
		checkBulletHits();
	}

	/**
	 * Melee in both directions for every enemy and hero pair. Here top and bottom serve as the
	 * horizontal edges and boxTop and boxBottom as the vertical ones, the same order used with
	 * boxesOverlap.
	 */
	private void checkMeleeHits() {
		for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
			for (int heroIndex = 0; heroIndex < heroes.length; heroIndex++) {
				PlayerSprite enemy = enemies[enemyIndex];
				PlayerSprite hero = heroes[heroIndex];
				if (enemy.active && hero.active) {
					// lastHitBy stops one hero swing from hurting the same enemy twice; dying
					// enemies (mode 7) are skipped.
					if (hero.attackPower > 0 && enemy.top <= hero.hitRight && enemy.bottom >= hero.hitLeft
									&& enemy.boxTop <= hero.hitBottom && enemy.boxBottom >= hero.hitTop
									&& enemy.lastHitBy != hero.attackId && enemy.aiMode != 7) {
						applyEnemyHit(enemyIndex, heroIndex, hero.attackPower);
					}
					// lastHits does the same for enemy swings; a hero in phase 11 is not hit.
					if (enemy.attackPower > 0 && hero.top <= enemy.hitRight && hero.bottom >= enemy.hitLeft
									&& hero.boxTop <= enemy.hitBottom && hero.boxBottom >= enemy.hitTop
									&& lastHits[heroIndex][enemyIndex] != enemy.attackId && hero.phase != 11) {
						applyHeroHit(heroIndex, enemyIndex, enemy.attackPower);
					}
				}
			}
		}
	}

	/**
	 * Projectile hits. Owner 0 or below hurts enemies and any nonzero owner hurts heroes, so owner
	 * -1 hurts both, 0 only enemies and positive owners only heroes.
	 */
	private void checkBulletHits() {
		for (int index = 0; index < bullets.length; index++) {
			Actor bullet = bullets[index];
			if (bullet.kind > 0 && bullet.damage > 0) {
				// Enemies in their death countdown, in phases 11 or 12 or in mode 7 are skipped.
				if (bullet.owner <= 0) {
					for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
						PlayerSprite enemy = enemies[enemyIndex];
						if (enemy.active && enemy.timer >= enemy.delayMax && enemy.phase != 11
										&& enemy.phase != 12 && enemy.aiMode != 7
										&& boxesOverlap(enemy.top, enemy.boxTop, enemy.bottom, enemy.boxBottom,
														bullet.top, bullet.boxTop, bullet.bottom, bullet.boxBottom)) {
							applyHit(enemyIndex, bullet.damage, bullet.hitType, bullet.knock);
						}
					}
				}
				// Heroes are hit only by projectiles moving LEFT or RIGHT, or by JUMP projectiles
				// once offsetY is 0.
				if (bullet.owner > 0 || bullet.owner < 0) {
					for (int heroIndex = 0; heroIndex < heroes.length; heroIndex++) {
						PlayerSprite hero = heroes[heroIndex];
						if (hero.active && hero.timer >= hero.delayMax && hero.phase != 11 && hero.phase != 12
										&& boxesOverlap(hero.top, hero.boxTop, hero.bottom, hero.boxBottom,
														bullet.top, bullet.boxTop, bullet.bottom, bullet.boxBottom)
										&& (bullet.input == SpriteBase.LEFT || bullet.input == SpriteBase.RIGHT
														|| bullet.input == SpriteBase.JUMP && bullet.offsetY == 0)) {
							applyBulletHit(bullet.kind, heroIndex, index, bullet.damage, bullet.hitType);
						}
					}
				}
			}
		}
	}

	/**
	 * Per-frame counters and the systems that depend on them; called late in the battle pipeline
	 * after the draw list is built.
	 */
	private void advanceFrame() {
		updateHeroStats();
		frameCount += 1L;
		vars[0]++;
		// The frame counter wraps back to 1000 instead of 0, so the first-frame checks on vars[0]
		// do not fire again.
		if (vars[0] > 100000) {
			vars[0] = 1000;
		}
		// vars[1] counts up during dialogue only once vars[13] has reached vars[15], no dialogue
		// text is open and vars[10] is 0; outside dialogue it stays 0.
		if (vars[3] == 1 && vars[13] >= vars[15] && vars[22] == 0 && vars[10] <= 0) {
			vars[1]++;
		} else if (vars[3] == 0) {
			vars[1] = 0;
		}
		// vars[11] set to 1 counts vars[10] down to 0, set to 2 counts it up to vars[12]; 0 stops
		// it. vars[14] drives vars[13] the same way toward below 0 or vars[15].
		if (vars[11] == 1) {
			vars[10]--;
			if (vars[10] <= 0) {
				vars[11] = 0;
			}
		} else if (vars[11] == 2) {
			vars[10]++;
			if (vars[10] >= vars[12]) {
				vars[11] = 0;
			}
		}
		if (vars[14] == 1) {
			vars[13]--;
			if (vars[13] < 0) {
				vars[14] = 0;
			}
		} else if (vars[14] == 2) {
			vars[13]++;
			if (vars[13] >= vars[15]) {
				vars[14] = 0;
			}
		}
		if (vars[16] > 0) {
			vars[16]--;
		}
		if (vars[17] > 0) {
			vars[17]--;
		}
		// Timers run before spawning so the spawn rules see this frame's vars[41].
		updateTimers();
		runSpawnPattern();
		runSpecialPattern();
		updatePickups();
	}

	//m
	protected long timeMillis(int arg) {
		return System.currentTimeMillis();
	}

	protected long nowMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Reads images first to last of one packed resource. The bytes are decoded and each image is
	 * cut at a running offset; for resource 0, images 0 to 2 start at 0, 1006 and 1366 in a
	 * 1760-byte buffer. If creation fails, later entries stay null.
	 */
	public Image[] loadImageRange(int resourceIndex, int first, int last) {
		Image[] images = new Image[last + 1 - first];
		int offset = 0;
		this.loadResourceBytes(resourceIndex, first, last);
		// Mode 1 undoes the shift of every stored byte before images are created.
		this.decodeResource(1);

		try {
			for (int index = 0; index < last + 1 - first; ++index) {
				// The size table gives each image's length, so it must match the file exactly.
				images[index] = Image.createImage(this.resourceBytes, offset,
								this.resourceSizes[resourceIndex][first + index]);
				offset += this.resourceSizes[resourceIndex][first + index];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.releaseResourceBytes();
		return images;
	}
	public void loadSpriteSheet(int frameCount, int spriteResourceIndex) {
		int total = 0;

		for (int index = 0; index < this.resourceSizes[spriteResourceIndex].length; ++index) {
			total += this.resourceSizes[spriteResourceIndex][index];
		}

		try {
			System.out.println("11");
			byte[] buffer = new byte[total];
			InputStream stream = this.getClass().getResourceAsStream(this.resourceNames[spriteResourceIndex]);
			System.out.println("12");
			stream.read(buffer);
			stream.close();
			System.out.println("13");
			int target = 0;
			int source = 0;

			for (int frame = 0; frame < this.resourceSizes[frameCount].length; ++frame) {
				target += 41;
				source += 4;

				for (int index = 0; index < this.resourceSizes[spriteResourceIndex][frame] - 4; ++index) {
					this.resourceBytes[target] = (byte) (buffer[source] - 1);
					System.out.println(this.resourceBytes[target]);
					++target;
					++source;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	// resource bytes are stored shifted by one
	public void decodeResource(int mode) {
		if (mode == 1) {
			for (int index = 0; index < this.resourceBytes.length; ++index) {
				this.resourceBytes[index] = (byte) (this.resourceBytes[index] - 1);
			}
		}

	}

	/**
	 * Reads the bytes of images first to last: sizes before first are skipped, the rest summed.
	 * For resource 0 with first 1 and last 2 it skips 1006 bytes and reads 754.
	 */
	public void loadResourceBytes(int resourceIndex, int first, int last) {
		int skip = 0;
		int length = 0;

		// Only entries up to last are summed, so later images in the file are never read.
		for (int index = 0; index <= last; ++index) {
			if (index < first) {
				skip += this.resourceSizes[resourceIndex][index];
			} else {
				length += this.resourceSizes[resourceIndex][index];
			}
		}

		this.resourceBytes = new byte[length];
		String name = this.resourceNames[resourceIndex];

		try {
			InputStream stream = this.getClass().getResourceAsStream(name);
			stream.skip(skip);
			stream.read(this.resourceBytes);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public void releaseResourceBytes() {
		this.resourceBytes = null;
	}

	/**
	 * Distance between two ints without calling Math.abs.
	 */
	public int absDiff(int first, int second) {
		return first >= second ? first - second : second - first;
	}

	/**
	 * Builds Tables.levelData[level] with the nested shape of Tables.levelSizes[level], reading
	 * one big-endian int per cell; any exception is ignored, leaving unread cells at 0 or null.
	 */
	public void loadLevelData(int level) {
		int total = 0;
		for (int area = 0; area < Tables.levelSizes[level].length; ++area) {
			for (int part = 0; part < Tables.levelSizes[level][area].length; ++part) {
				for (int row = 0; row < Tables.levelSizes[level][area][part].length; ++row) {
					total += Tables.levelSizes[level][area][part][row];
				}
			}
		}

		// Four bytes per int.
		byte[] buffer = new byte[total * 4];

		try {
			InputStream stream = this.getClass().getResourceAsStream(this.intFiles[level]);
			stream.read(buffer);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
			DataInputStream dataStream = new DataInputStream(byteStream);
			Tables.levelData[level] = new int[Tables.levelSizes[level].length][][][];

			for (int area = 0; area < Tables.levelSizes[level].length; ++area) {
				Tables.levelData[level][area] = new int[Tables.levelSizes[level][area].length][][];

				for (int part = 0; part < Tables.levelSizes[level][area].length; ++part) {
					Tables.levelData[level][area][part] = new int[Tables.levelSizes[level][area][part].length][];

					for (int row = 0; row < Tables.levelSizes[level][area][part].length; ++row) {
						Tables.levelData[level][area][part][row] = new int[Tables.levelSizes[level][area][part][row]];

						for (int column = 0; column < Tables.levelSizes[level][area][part][row]; ++column) {
							Tables.levelData[level][area][part][row][column] = dataStream.readInt();
						}
					}
				}
			}

			dataStream.close();
			byteStream.close();
			stream.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Reads a map in three sections: a 16-byte header of width, height, scroll and layer count;
	 * one tile count per layer for layer count + 1 layers; then 12 bytes per tile giving image, x
	 * and y. The static tiles are then drawn into one image. Returns 0, or 2 after any exception.
	 */
	public int loadMapLayout(int mapIndex, int background) {
		try {
			this.mapStream = this.getClass().getResourceAsStream(this.mapFiles[mapIndex]);
			// Each readMapBuffer reads the next section from the same open stream, so the order of
			// calls follows the file layout.
			this.readMapBuffer(16);
			this.mapWidth = this.mapData.readInt();
			this.mapHeight = this.mapData.readInt();
			this.mapScroll = this.mapData.readInt();
			this.mapLayers = this.mapData.readInt();
			this.closeMapBuffer();
			this.layerCounts = new int[this.mapLayers + 1];
			this.mapTiles = new int[this.mapLayers + 1][][];
			this.tileStates = new int[this.mapLayers + 1][][];
			// With 3 layers the header promises 4 counts, read as 16 bytes.
			this.readMapBuffer(4 * (this.mapLayers + 1));
			int tileCount = 0;

			int layer;
			for (layer = 0; layer < this.mapLayers + 1; ++layer) {
				this.layerCounts[layer] = this.mapData.readInt();
				tileCount += this.layerCounts[layer];
			}

			this.closeMapBuffer();
			// The counts give the tile section's length; 30 tiles make 360 bytes.
			this.readMapBuffer(12 * tileCount);

			for (layer = 0; layer < this.mapLayers + 1; ++layer) {
				this.mapTiles[layer] = new int[this.layerCounts[layer]][4];
				this.tileStates[layer] = new int[this.layerCounts[layer]][4];

				for (int tile = 0; tile < this.layerCounts[layer]; ++tile) {
					this.mapTiles[layer][tile][0] = this.mapData.readInt();
					this.mapTiles[layer][tile][1] = this.mapData.readInt();
					this.mapTiles[layer][tile][2] = this.mapData.readInt();
				}
			}

			this.mapStream.close();
			// static tiles are pre-rendered into one image
			this.stageImages[this.chapterBase + 6] = new Image[1];
			this.stageImages[this.chapterBase + 6][0] = Image.createImage(this.mapWidth, this.mapHeight);
			Graphics mapGraphics = this.stageImages[this.chapterBase + 6][0].getGraphics();
			mapGraphics.setColor(0);
			mapGraphics.fillRect(0, 0, this.mapWidth, this.mapHeight);

			// Layers 0 to mapLayers - 2 are drawn into the map image, skipping tiles that have a
			// frame rule; those are placed each frame by updateCameraScroll.
			for (layer = 0; layer < this.mapLayers - 1; ++layer) {
				for (int tile = 0; tile < this.layerCounts[layer]; ++tile) {
					if (this.frameRules[background][this.mapTiles[layer][tile][0]][0] == 0) {
						mapGraphics.drawImage(
										this.stageImages[this.chapterBase + background][this.mapTiles[layer][tile][0]],
										this.mapTiles[layer][tile][1],
										this.mapTiles[layer][tile][2] + this.mapScroll,
										Graphics.LEFT | Graphics.TOP);
					}
				}
			}

			// The canvas gets the map's vertical scroll through view[8].
			this.view[8] = this.mapScroll;
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}
	}

	/**
	 * Reads the next length bytes of the map stream and wraps them for int reads.
	 */
	public void readMapBuffer(int length) {
		byte[] buffer = new byte[length];

		try {
			this.mapStream.read(buffer);
			this.mapBuffer = new ByteArrayInputStream(buffer);
			this.mapData = new DataInputStream(this.mapBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drops the finished section before the next one is read.
	 */
	public void closeMapBuffer() {
		try {
			this.mapBuffer.close();
			this.mapData.close();
			this.mapBuffer = null;
			this.mapData = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads two ints from the start of /Config.c into configVersion and configFlags; the screen
	 * size is fixed here regardless.
	 */
	private void loadConfig() {
		byte[] buffer = new byte[16];

		try {
			InputStream configStream = this.getClass().getResourceAsStream("/Config.c");
			configStream.read(buffer);
			configStream.close();
			ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
			DataInputStream dataStream = new DataInputStream(byteStream);
			this.configVersion = dataStream.readInt();
			// Half sizes are derived from these fixed values just below.
			this.screenWidth = 176;
			this.screenHeight = 208;
			this.configFlags = dataStream.readInt();
			this.halfWidth = this.screenWidth >> 1;
			this.halfHeight = this.screenHeight >> 1;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears the previous script and reads the next: 8 bytes per step (4 condition ids, 4 action
	 * ids), then the condition and action tables as ints. For the first file, 14 * 8 + 15 * 6 * 4
	 * + 34 * 5 * 4 = 112 + 360 + 680 = 1152 bytes.
	 */
	private void loadScriptData(int id) {
		this.scriptBytes = (byte[][][]) null;
		this.scriptConditions = (int[][]) null;
		this.scriptActions = (int[][]) null;
		this.scriptIndex = 0;
		// The buffer size must match the file, since the read is sized by scriptSizes and not by
		// the stream.
		byte[] buffer = new byte[this.scriptSizes[id][0] * 8 + this.scriptSizes[id][1] * this.scriptSizes[id][2]
						* 4 + this.scriptSizes[id][3] * this.scriptSizes[id][4] * 4];

		try {
			InputStream stream = this.getClass().getResourceAsStream(this.scriptFiles[id]);
			stream.read(buffer);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
			DataInputStream dataStream = new DataInputStream(byteStream);
			this.scriptBytes = new byte[this.scriptSizes[id][0]][2][4];
			this.scriptConditions = new int[this.scriptSizes[id][1]][this.scriptSizes[id][2]];
			this.scriptActions = new int[this.scriptSizes[id][3]][this.scriptSizes[id][4]];

			// Steps come first in the file, then conditions, then actions.
			for (int step = 0; step < this.scriptSizes[id][0]; ++step) {
				dataStream.read(this.scriptBytes[step][0]);
				dataStream.read(this.scriptBytes[step][1]);
			}

			for (int row = 0; row < this.scriptSizes[id][1]; ++row) {
				for (int column = 0; column < this.scriptSizes[id][2]; ++column) {
					this.scriptConditions[row][column] = dataStream.readInt();
				}
			}

			for (int row = 0; row < this.scriptSizes[id][3]; ++row) {
				for (int column = 0; column < this.scriptSizes[id][4]; ++column) {
					this.scriptActions[row][column] = dataStream.readInt();
				}
			}

			stream.close();
			dataStream.close();
			byteStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Evaluates one condition row: subject 1 reads a hero field, 2 an enemy field, 3 a var; field
	 * 3 gives x relative to camera.minX. The comparison is 10 equal, 20 greater, 30 less, 40 at
	 * least, 50 at most; any other code fails. {_, 3, 22, _, 10, 0} passes when vars[22] is 0.
	 */
	private boolean checkCondition(int id) {
		boolean passed = false;
		int value = 0;
		int expected = scriptConditions[id][5];
		int compare = scriptConditions[id][4];
		// An unknown subject or field leaves value at 0 and still compares it.
		switch (scriptConditions[id][1]) {
		case 1:
			if (scriptConditions[id][3] == 1) {
				value = heroes[scriptConditions[id][2]].command;
			} else if (scriptConditions[id][3] == 2) {
				value = heroes[scriptConditions[id][2]].state;
			} else if (scriptConditions[id][3] == 3) {
				value = heroes[scriptConditions[id][2]].x - camera.minX;
			} else if (scriptConditions[id][3] == 4) {
				value = heroes[scriptConditions[id][2]].y;
			} else if (scriptConditions[id][3] == 5) {
				value = heroes[scriptConditions[id][2]].offsetY;
			} else if (scriptConditions[id][3] == 6) {
				value = heroes[scriptConditions[id][2]].facing;
			} else if (scriptConditions[id][3] == 7) {
				value = heroes[scriptConditions[id][2]].input;
			}
			break;
		case 2:
			if (scriptConditions[id][3] == 1) {
				value = enemies[scriptConditions[id][2]].command;
			} else if (scriptConditions[id][3] == 2) {
				value = enemies[scriptConditions[id][2]].state;
			} else if (scriptConditions[id][3] == 3) {
				value = enemies[scriptConditions[id][2]].x - camera.minX;
			} else if (scriptConditions[id][3] == 4) {
				value = enemies[scriptConditions[id][2]].y;
			} else if (scriptConditions[id][3] == 5) {
				value = enemies[scriptConditions[id][2]].offsetY;
			} else if (scriptConditions[id][3] == 6) {
				value = enemies[scriptConditions[id][2]].facing;
			} else if (scriptConditions[id][3] == 7) {
				value = enemies[scriptConditions[id][2]].input;
			} else if (scriptConditions[id][3] == 8) {
				value = enemies[scriptConditions[id][2]].timer;
			}
			break;
		case 3:
			value = vars[scriptConditions[id][2]];
			break;
		default:
			break;
		}
		// The value is compared against expected, on the left side.
		switch (compare) {
		case 10:
			passed = value == expected;
			break;
		case 20:
			passed = value > expected;
			break;
		case 30:
			passed = value < expected;
			break;
		case 40:
			passed = value >= expected;
			break;
		case 50:
			passed = value <= expected;
			break;
		default:
			break;
		}
		return passed;
	}

	/**
	 * Applies one action row: subject 1 sets a hero field, 2 an enemy field, 3 a var, 4 a
	 * screen-position capture. x is written relative to camera.minX, like the conditions read it.
	 */
	private void runAction(int id) {
		switch (scriptActions[id][1]) {
		case 1:
			switch (scriptActions[id][3]) {
			case 1:
				heroes[scriptActions[id][2]].command = scriptActions[id][4];
				break;
			case 2:
				// keeps the hero's score across the reset
				if (scriptActions[id][2] == 0) {
					savedScore = heroes[0].score;
				}
				heroes[scriptActions[id][2]].setState((byte) scriptActions[id][4]);
				if (scriptActions[id][2] == 0) {
					heroes[0].score = savedScore;
				}
				break;
			case 3:
				heroes[scriptActions[id][2]].x = scriptActions[id][4] + camera.minX;
				break;
			case 4:
				heroes[scriptActions[id][2]].y = scriptActions[id][4];
				break;
			case 5:
				heroes[scriptActions[id][2]].offsetY = scriptActions[id][4];
				break;
			case 6:
				heroes[scriptActions[id][2]].facing = (byte) scriptActions[id][4];
				break;
			case 7:
				heroes[scriptActions[id][2]].input = (byte) scriptActions[id][4];
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (scriptActions[id][3]) {
			case 1:
				enemies[scriptActions[id][2]].command = scriptActions[id][4];
				break;
			case 2:
				enemies[scriptActions[id][2]].setState((byte) scriptActions[id][4]);
				break;
			case 3:
				enemies[scriptActions[id][2]].x = scriptActions[id][4] + camera.minX;
				break;
			case 4:
				enemies[scriptActions[id][2]].y = scriptActions[id][4];
				break;
			case 5:
				enemies[scriptActions[id][2]].offsetY = scriptActions[id][4];
				break;
			case 6:
				enemies[scriptActions[id][2]].facing = (byte) scriptActions[id][4];
				break;
			case 7:
				enemies[scriptActions[id][2]].input = (byte) scriptActions[id][4];
				break;
			default:
				break;
			}
			break;
		case 3:
			vars[scriptActions[id][2]] = scriptActions[id][4];
			// Setting vars[22] to 1 also bumps vars[1] once.
			if (scriptActions[id][2] == 22 && scriptActions[id][4] == 1) {
				vars[1]++;
			}
			break;
		case 4:
			// Stores hero 0's screen position, 25 pixels above its feet, in vars[23] and vars[24].
			if (scriptActions[id][3] == 1) {
				vars[23] = heroes[0].x + camera.scrollX + camera.leftX;
				vars[24] = heroes[0].y + camera.groundY + camera.topY - 25;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loads a background set into slot chapterBase + background from resource 4 + background on
	 * first use, then caches each image's size in Tables.imageSizes.
	 */
	private void loadBackgroundImages(int background) {
		if (null == this.stageImages[this.chapterBase + background]) {
			// With chapterBase 2 the size row 2 + chapterBase + background is the same resource 4
			// + background that is loaded.
			int length = this.resourceSizes[2 + this.chapterBase + background].length;
			System.out.println("num1:" + (this.chapterBase + background));
			this.stageImages[this.chapterBase + background] = new Image[length];
			this.stageImages[this.chapterBase + background] = this.loadImageRange(4 + background, 0,
							this.resourceSizes[4 + background].length - 1);
			System.out.println("createBackImage:" + background);
		}

		// Sizes are cached once per background and kept across areas.
		if (null == Tables.imageSizes[background]) {
			Tables.imageSizes[background] = new int[this.stageImages[this.chapterBase + background].length][2];

			for (int index = 0; index < this.stageImages[this.chapterBase + background].length; ++index) {
				Tables.imageSizes[background][index][0] = this.stageImages[this.chapterBase + background][index].getWidth();
				Tables.imageSizes[background][index][1] = this.stageImages[this.chapterBase + background][index].getHeight();
			}
		}

	}

	/**
	 * Loads a character sheet from resource 11 + person into slot spriteOffset + person on first
	 * use and keeps it, so buildDrawList's kind + spriteOffset finds it.
	 */
	private void loadPersonImage(int person) {
		if (null == this.stageImages[this.spriteOffset + person]) {
			int length = Tables.bodyOffsets[person].length;
			this.stageImages[this.spriteOffset + person] = new Image[length];
			this.stageImages[this.spriteOffset + person] = this.loadImageRange(11 + person, 0,
							this.resourceSizes[11 + person].length - 1);
			System.out.println("createPersonImage:" + person);
		}

	}

	/**
	 * Strict overlap: boxes that only touch do not count, so right1 equal to left2 returns false.
	 */
	public static boolean boxesOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2,
					int right2, int bottom2) {
		if (left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Same test with positions and sizes; box a at 0 width 10 and box b at 10 do not overlap.
	 */
	public static boolean boxesOverlapStatic(int ax, int ay, int aw, int ah, int bx, int by,
					int bw, int bh) {
		if (ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by) {
			return true;
		} else {
			return false;
		}
	}

	// deaths, boss bars and score for killed enemies
	private void updateDeaths() {
		// vars[48] drains 2 hp per frame; kind-8 projectiles set it to 50, 100 hp in all, and an
		// hp pickup ends it.
		if (this.vars[48] > 0) {
			--this.vars[48];
			this.heroes[0].hp -= 2;
		}

		int index;
		for (index = 0; index < this.heroes.length; ++index) {
			if (this.heroes[index].hp <= 0) {
				// Hero 0 plays command 12. At frame 1 of phase 12 vars[64] is set and the position
				// recorded; past frame 14, or in state 11, the death timer starts from delayMax -
				// 1.
				if (index == 0) {
					this.heroes[0].command = 12;
					if (this.heroes[0].phase == 12 && this.heroes[0].frameIndex == 1 && this.heroes[0].active) {
						this.vars[64] = 10;
						this.deathX = this.heroes[0].x;
						this.deathY = this.heroes[0].y;
					}

					this.canAct = false;
					// The timer is started only while the hero is active, which the countdown
					// below clears, so it starts once.
					if (this.heroes[0].phase == 12 && (this.heroes[0].frameIndex > 14 || this.heroes[0].state == 11)
									&& this.heroes[0].active) {
						this.heroes[index].timer = this.heroes[index].delayMax - 1;
					}
				} else if (index == 1) {
					if (this.heroes[1].timer == this.heroes[index].delayMax) {
						this.heroes[1].timer = this.heroes[index].delayMax - 1;
					}

					this.heroes[1].command = 11;
				}

				// A running timer counts down and keeps the hero inactive; hero 0's timer at 0 or
				// below switches to screen 16.
				if (this.heroes[index].timer >= 0 && this.heroes[index].timer < this.heroes[index].delayMax) {
					--this.heroes[index].timer;
					this.heroes[index].active = false;
				}

				if (this.heroes[0].timer <= 0) {
					this.sceneState = 16;
				}
			}

			// Inactive heroes blink in 4-frame steps of the timer.
			if (this.heroes[index].timer / 4 % 2 == 0 && !this.heroes[index].active) {
				this.heroes[index].visible = false;
			} else if (this.heroes[index].timer >= 0 && this.heroes[index].timer / 4 % 2 == 1
							&& !this.heroes[index].active) {
				this.heroes[index].visible = true;
			}
		}

		// Boss bars are rebuilt each frame: vars[31] and vars[33] for enemy 0, vars[32] and
		// vars[34] for the second boss of level 7 area 2, with portraits in vars[61] and vars[62].
		this.vars[31] = 0;
		this.vars[32] = 0;
		this.vars[33] = 0;
		this.vars[34] = 0;
		if (this.enemies.length > 0) {
			if (this.vars[4] == 2 && this.vars[5] == 1 || this.vars[4] == 3 && this.vars[5] == 2
							|| this.vars[4] == 4 && this.vars[5] == 2 && this.vars[6] == 1
							|| this.vars[4] == 6 && this.vars[5] == 3 && this.vars[6] == 2
							|| this.vars[4] == 7 && this.vars[5] == 2 && this.vars[3] == 0) {
				this.enemies[0].bossFlag = 1;
				this.vars[31] = this.enemies[0].hp;
				this.vars[33] = this.enemies[0].maxHp;
				this.vars[61] = Tables.portraits[this.enemies[0].state];
			}

			if (this.vars[4] == 7 && this.vars[5] == 2) {
				this.enemies[1].bossFlag = 1;
				this.vars[32] = this.enemies[1].hp;
				this.vars[34] = this.enemies[1].maxHp;
				this.vars[62] = Tables.portraits[this.enemies[1].state];
			}
		}

		// vars[64] = 10 is set once when the boss, or both bosses, are dead; loadLevelActors
		// starts it at -1.
		if (this.vars[34] == 0 && this.vars[33] > 0 && this.enemies[0].hp < 0 && this.vars[64] == -1) {
			this.vars[64] = 10;
		} else if (this.vars[34] > 0 && this.enemies[0].hp < 0 && this.enemies[1].hp < 0 && this.vars[64] == -1) {
			this.vars[64] = 10;
		}

		this.vars[35] = 0;
		this.vars[36] = 0;

		// Per enemy: eggs count down, dead enemies play their death and drop, and the timer then
		// blinks them and pays out the score.
		for (index = 0; index < this.enemies.length; ++index) {
			if (this.enemies[index].state == 5) {
				this.updateEggTimer(index);
			}

			// A dead egg steps through phases 13, 12 and 11 before its countdown; other enemies
			// switch to mode 7 for 8 frames.
			if (this.enemies[index].hp <= 0) {
				if (this.enemies[index].state == 5) {
					if (this.enemies[index].eggTimer > 0) {
						if (this.enemies[index].phase == 13) {
							this.enemies[index].command = 12;
							this.enemies[index].aiMode = 6;
						} else if (this.enemies[index].phase == 12) {
							this.enemies[index].command = 11;
							this.enemies[index].aiMode = 6;
						} else if (this.enemies[index].phase == 11) {
							this.enemies[index].aiMode = 6;
							if (this.enemies[index].timer >= 0) {
								--this.enemies[index].timer;
							}

							this.enemies[index].active = false;
							if (this.enemies[index].timer == 1 && this.enemies[index].dropKind > 0) {
								this.spawnPickup(this.enemies[index].dropKind, this.enemies[index].x,
												this.enemies[index].y, 100);
							}
						}
					}
				} else {
					if (this.enemies[index].aiMode != 7) {
						this.enemies[index].aiMode = 7;
						this.enemies[index].thinkTimer = 8;
					}

					// The drop appears on frame 1 of the death phase; the countdown starts after
					// frame 13.
					if (this.enemies[index].phase == 12 && this.enemies[index].frameIndex == 1
									&& this.enemies[index].dropKind > 0) {
						this.spawnPickup(this.enemies[index].dropKind, this.enemies[index].x, this.enemies[index].y, 100);
					}

					if (this.enemies[index].phase == 12 && this.enemies[index].frameIndex >= 13
									|| !this.enemies[index].active) {
						if (this.enemies[index].timer >= 0) {
							--this.enemies[index].timer;
						}

						this.enemies[index].active = false;
					}
				}
			}

			// While below delayMax the timer blinks the enemy every 2 frames.
			if (this.enemies[index].timer < this.enemies[index].delayMax) {
				if (this.enemies[index].timer / 2 % 2 == 0) {
					this.enemies[index].visible = false;
				} else if (this.enemies[index].timer >= 0 && this.enemies[index].timer / 2 % 2 == 1) {
					this.enemies[index].visible = true;
				}

				// Timer value 1 is reached once per death: the score goes to hero 0 and the enemy
				// count drops.
				if (this.enemies[index].timer == 1) {
					this.heroes[0].score += this.enemies[index].score;
					--this.vars[42];
				}
			}

			// A non-boss enemy hit this frame takes over the hp bar unless the shown one was also
			// just hit.
			if (this.enemies[index].hurtTimer == 2 && this.enemies[index].bossFlag == 0 && this.enemies[index].active
							&& (this.trackedEnemy <= 0 || this.enemies[this.trackedEnemy].hurtTimer != 2)) {
				this.trackedEnemy = index;
			}
		}

		// The bar is dropped once its enemy has finished dying or become inactive.
		if (this.trackedEnemy >= 0) {
			this.vars[35] = this.enemies[this.trackedEnemy].hp;
			this.vars[36] = this.enemies[this.trackedEnemy].maxHp;
			this.vars[63] = Tables.portraits[this.enemies[this.trackedEnemy].state];
			if (this.enemies[this.trackedEnemy].timer <= 0 || !this.enemies[this.trackedEnemy].active) {
				this.trackedEnemy = -1;
			}
		}

		if (this.trackedEnemy < 0) {
			this.vars[36] = 0;
		}

	}
	/**
	 * vars[40] selects a special pattern applied every frame.
	 */
	private void runSpecialPattern() {
		switch (this.vars[40]) {
		case 1:
			if (this.vars[0] % 30 == 0) {
				// Pattern 1 drops a column of six projectiles every 30 frames at 1/4, 2/4 or 3/4
				// of the width in turn. With minX 0 and maxX 400: frame 30 gives 200, 60 gives
				// 300, 90 gives 100. Owner -1 hurts both sides.
				int column = (this.vars[0] / 30 % 3 + 1) * (this.camera.maxX - this.camera.minX) / 4 + this.camera.minX;
				this.spawnActor(1, 20, column - 10, 5, 0, 60, -1, 8, 2, true);
				this.spawnActor(1, 20, column, 20, 0, 60, -1, 8, 2, true);
				this.spawnActor(1, 20, column + 10, 35, 0, 60, -1, 8, 2, true);
				this.spawnActor(1, 20, column + 15, 50, 0, 60, -1, 8, 2, true);
				this.spawnActor(1, 20, column + 20, 65, 0, 60, -1, 8, 2, true);
				this.spawnActor(1, 20, column + 25, 80, 0, 60, -1, 8, 2, true);
			}
			break;
		// Pattern 2 fires a cross of five projectiles with damage 400 at the player-moved aim
		// point every 20 frames; owner 0 hurts only enemies, and dead adds respawn.
		case 2:
			// On the frame vars[41] reads 899 the aim point is centred in the box and enemies 0 to
			// 2 are moved to y 40, so at least three enemies must exist.
			if (this.vars[41] == 899) {
				this.vars[59] = (this.camera.maxX - this.camera.minX) / 2 + this.camera.minX;
				this.vars[60] = (this.camera.maxY - this.camera.minY) / 2 + this.camera.minY;
				this.enemies[0].y = 40;
				this.enemies[1].y = 40;
				this.enemies[2].y = 40;
			}

			int aimX = this.vars[59];
			int aimY = this.vars[60];
			if (this.vars[0] % 20 == 0) {
				this.spawnActor(1, 400, aimX - 20, aimY, 0, 60, 0, 6, 2, true);
				this.spawnActor(1, 400, aimX + 20, aimY, 0, 60, 0, 6, 2, true);
				this.spawnActor(1, 400, aimX, aimY, 0, 60, 0, 6, 2, true);
				this.spawnActor(1, 400, aimX, aimY - 10, 0, 60, 0, 6, 2, true);
				this.spawnActor(1, 400, aimX, aimY + 10, 0, 60, 0, 6, 2, true);
			}

			for (int index = 1; index < this.enemies.length; ++index) {
				if (this.enemies[index].timer <= 0) {
					this.applyRandomSpawn(index);
					++this.vars[42];
				}
			}
			break;
		// Pattern 3 keeps enemies wandering and makes them attack as soon as no move is needed.
		case 3:
			for (int index = 0; index < this.enemies.length; ++index) {
				if (this.enemies[index].aiMode != 3 && this.enemies[index].aiMode != 4 && this.enemies[index].aiMode != 6
								&& this.enemies[index].aiMode != 7) {
					this.enemies[index].aiMode = 4;
					this.enemies[index].thinkTimer = this.thinkTicks;
				}

				if (this.enemies[index].moveX == 0 && this.enemies[index].moveY == 0) {
					this.enemies[index].aiMode = 3;
					this.enemies[index].thinkTimer = this.thinkTicks;
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * A live egg counts eggTimer down and stays on command 13. A dead, hatched egg outside pattern
	 * 4 goes through command 8 and becomes an egg again with eggTimer 100; in pattern 4 it counts
	 * down to removal and may drop.
	 */
	private void updateEggTimer(int index) {
		if (this.enemies[index].eggTimer > 0) {
			if (this.enemies[index].hp > 0) {
				--this.enemies[index].eggTimer;
				this.enemies[index].active = true;
				this.enemies[index].command = 13;
			}
		} else if (this.enemies[index].hp <= 0 && this.enemies[index].eggTimer <= 0) {
			// The change starts only while the death timer has not begun.
			if (this.vars[39] != 4 && this.enemies[index].timer == this.enemies[index].delayMax) {
				if (this.enemies[index].phase != 8) {
					this.enemies[index].command = 8;
					this.enemies[index].aiMode = 6;
				} else {
					this.enemies[index].command = 13;
					if (this.enemies[index].phase != 13) {
						this.enemies[index].setState((byte) 5);
						this.enemies[index].eggTimer = 100;
						this.enemies[index].aiMode = 13;
						this.enemies[index].thinkTimer = this.enemies[index].eggTimer;
					}
				}
			} else if (this.vars[39] == 4) {
				this.enemies[index].command = 0;
				--this.enemies[index].timer;
				this.enemies[index].active = false;
				if (this.enemies[index].timer == 1 && this.enemies[index].dropKind > 0) {
					this.spawnPickup(this.enemies[index].dropKind, this.enemies[index].x, this.enemies[index].y, 100);
				}
			}
		}

	}

	// an enemy struck by a hero's bullet
	private void applyHit(int index, int damage, int hitType, int knock) {
		// Damage is damage squared over the defense used: hit type 1 uses defense, type 2
		// magicDefense. 20 damage against 8 defense costs 50 hp; both defenses must be nonzero.
		int loss = 0;
		if (hitType == 1) {
			// Hit type 1 staggers with command 9.
			loss = damage * damage / this.enemies[index].defense;
			this.enemies[index].command = 9;
		} else if (hitType == 2) {
			loss = damage * damage / this.enemies[index].magicDefense;
			this.enemies[index].input = this.heroes[0].facing;
			// Type 2 knocks down with knock 1 (not eggs), otherwise uses command 10; an egg in
			// phase 13 is pushed 4 pixels instead.
			if (this.enemies[index].phase != 13) {
				if (knock == 1) {
					this.enemies[index].facing = this.enemies[index].x <= this.heroes[0].x ? SpriteBase.RIGHT : SpriteBase.LEFT;
					if (this.enemies[index].state != 5) {
						this.enemies[index].command = 12;
					}
				} else {
					this.enemies[index].command = 10;
				}
			} else {
				int push = this.heroes[0].facing == SpriteBase.LEFT ? -4 : 4;
				this.enemies[index].x += push;
				this.enemies[index].command = 13;
			}
		}

		this.enemies[index].hp -= loss;
		if (this.enemies[index].aiMode != 13) {
			this.enemies[index].aiMode = 6;
		}

	}

	// a hero struck by an enemy bullet
	private void applyBulletHit(int bulletKind, int heroIndex, int bulletIndex, int damage, int hitType) {
		// Command 9 is set before the type test, so every hit staggers.
		int loss = 0;
		this.heroes[heroIndex].command = 9;
		if (hitType == 1) {
			loss = damage * damage / this.heroes[heroIndex].defense;
			this.heroes[heroIndex].command = 9;
			this.heroes[heroIndex].input = this.bullets[bulletIndex].input;
			this.heroes[heroIndex].attackMode = 1;
			if (this.heroes[heroIndex].hurtTimer <= 0) {
				this.heroes[heroIndex].hurtTimer = 2;
			}
		} else if (hitType == 2) {
			loss = damage * damage / this.heroes[heroIndex].magicDefense;
			// Kind-8 projectiles on hero 0 start the 50-frame drain.
			if (bulletKind == 8 && heroIndex == 0) {
				this.vars[48] = 50;
			}
		}

		this.heroes[heroIndex].hp -= loss;
		if (heroIndex == 0) {
			this.canAct = false;
		}

	}

	// an enemy struck by a hero's melee attack
	private void applyEnemyHit(int index, int heroIndex, int damage) {
		// Counted for the attack chain, which advances only after a hit.
		this.hitCount++;
		if (this.enemies[index].state == 5) {
			if (this.enemies[index].eggTimer <= 0) {
				this.enemies[index].aiMode = 6;
				this.enemies[index].attackMode = this.heroes[heroIndex].facing == SpriteBase.LEFT ? 1 : 2;
				this.enemies[index].command = 9;
				this.enemies[index].input = this.heroes[heroIndex].facing;
			} else {
				int push = this.heroes[heroIndex].facing == SpriteBase.LEFT ? -2 : 2;
				this.enemies[index].x += push;
			}
		} else if (heroIndex == 0 && this.heroes[heroIndex].phase == this.comboLevel && this.comboLevel > 2) {
			if (this.comboLevel == 6 && this.heroes[0].frameIndex < 10) {
				this.enemies[index].command = 10;
				this.enemies[index].input = this.heroes[heroIndex].facing;
				if (this.enemies[index].state != 9 || this.enemies[index].phase != 3) {
					this.enemies[index].aiMode = 6;
				}
			} else {
				this.enemies[index].command = 12;
				this.enemies[index].input = this.heroes[heroIndex].facing;
				this.enemies[index].facing = this.heroes[heroIndex].facing == SpriteBase.LEFT ? SpriteBase.RIGHT : SpriteBase.LEFT;
				if (this.enemies[index].state != 9 || this.enemies[index].phase != 3) {
					this.enemies[index].aiMode = 6;
				}
			}

			this.enemies[index].attackMode = this.heroes[heroIndex].facing == SpriteBase.LEFT ? 1 : 2;
		} else {
			this.enemies[index].attackMode = this.heroes[heroIndex].facing == SpriteBase.LEFT ? 1 : 2;
			if (this.enemies[index].state != 9 || this.enemies[index].phase != 3) {
				this.enemies[index].aiMode = 6;
			}

			this.enemies[index].command = 9;
			this.enemies[index].input = this.heroes[heroIndex].facing;
			// A plain hit pushes the enemy 10 pixels the way the hero faces.
			int push = this.enemies[index].attackMode == 1 ? -10 : 10;
			this.enemies[index].x += push;
		}

		// Same squared formula against physical defense; the enemy then remembers the swing and
		// the attacker.
		int loss = damage * damage / this.enemies[index].defense;
		this.enemies[index].hp -= loss;
		this.enemies[index].lastHitBy = this.heroes[heroIndex].attackId;
		this.enemies[index].hurtTimer = 2;
		this.enemies[index].targetPreference = heroIndex;
	}

	// a hero struck by an enemy's melee attack
	private void applyHeroHit(int heroIndex, int enemyIndex, int damage) {
		// Ignored while the skill 2 timer runs.
		if (this.vars[49] <= 0) {
			int loss = damage * damage / this.heroes[heroIndex].defense;
			// In the aiming pattern the hero takes damage without staggering.
			if (this.vars[40] != 2) {
				this.heroes[heroIndex].command = 9;
				if (this.enemies[enemyIndex].state == 9 && this.enemies[enemyIndex].phase == 3 && heroIndex == 0) {
					this.heroes[heroIndex].command = 12;
				}

				this.lastHits[heroIndex][enemyIndex] = this.enemies[enemyIndex].attackId;
				this.heroes[heroIndex].input = this.enemies[enemyIndex].facing;
				this.heroes[heroIndex].attackMode = 1;
				this.heroes[heroIndex].hurtTimer = 2;
			}

			this.heroes[heroIndex].hp -= loss;
			if (heroIndex == 0) {
				this.canAct = false;
			}
		}

	}

	/**
	 * Loads /0.mid to /6.mid by track; tracks must be 0 to 6. The previous player is closed first.
	 */
	void loadMidi(int track) {
		String[] files = new String[] { "/0.mid", "/1.mid", "/2.mid", "/3.mid", "/4.mid", "/5.mid", "/6.mid" };

		try {
			InputStream stream = this.getClass().getResourceAsStream(files[track]);
			if (this.midiPlayer != null) {
				this.midiPlayer.close();
				this.midiPlayer = null;
			}

			this.midiPlayer = Manager.createPlayer(stream, "audio/midi");
			if (this.midiPlayer != null) {
				// 0 is Player.CLOSED, so any other state is realized and prefetched.
				if (this.midiPlayer.getState() != 0) {
					this.midiPlayer.realize();
					this.midiPlayer.prefetch();
				}
			}

			// The control is looked up each time because every load creates a new player.
			this.volumeControl = (VolumeControl) ((Controllable) this.midiPlayer).getControl("VolumeControl");
			this.volumeControl.setLevel(this.volumeLevel * 20);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Starts only from Player.PREFETCHED (300), looping without end; errors are ignored.
	 */
	public void playMidi() {
		try {
			if (this.midiPlayer != null) {
				if (this.midiPlayer.getState() == 300) {
					this.midiPlayer.setLoopCount(-1);
					this.midiPlayer.start();
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Stops only a STARTED (400) player.
	 */
	public void stopMidi() {
		try {
			if (this.midiPlayer != null) {
				if (this.midiPlayer.getState() == 400) {
					this.midiPlayer.stop();
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Same behaviour as playMidi.
	 */
	public void restartMidi() {
		try {
			if (this.midiPlayer != null) {
				if (this.midiPlayer.getState() == 300) {
					this.midiPlayer.setLoopCount(-1);
					this.midiPlayer.start();
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Closes the player without clearing the field.
	 */
	public void closeMidi() {
		if (this.midiPlayer != null) {
			this.midiPlayer.close();
		}

	}
	/**
	 * Record 1 holds nine ints in this order: vars[58], 65, 66, 57, 52, 53, 54, 55, 56. They are
	 * copied to the hero, skillSlots and comboLevel. Returns the record's first byte, or 0 on
	 * error.
	 */
	public int readSaveRecord() {
		try {
			this.recordStore = RecordStore.openRecordStore("Level", true);
			byte[] buffer = new byte[this.recordStore.getRecordSize(1)];
			byte[] record = this.recordStore.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			DataInputStream dataStream = new DataInputStream(byteStream);
			// Order must match createSaveRecord, resetSaveRecord and writeSaveRecord.
			this.vars[58] = dataStream.readInt();
			System.out.println("lock:" + this.vars[58]);
			this.vars[65] = dataStream.readInt();
			this.vars[66] = dataStream.readInt();
			this.vars[57] = dataStream.readInt();
			this.vars[52] = dataStream.readInt();
			this.vars[53] = dataStream.readInt();
			this.vars[54] = dataStream.readInt();
			this.vars[55] = dataStream.readInt();
			this.vars[56] = dataStream.readInt();
			this.heroes[0].level = this.vars[65];
			this.heroes[0].score = this.vars[66];
			this.skillSlots[0][2] = this.vars[53];
			this.skillSlots[1][2] = this.vars[54];
			this.skillSlots[2][2] = this.vars[55];
			this.skillSlots[3][2] = this.vars[56];
			updateSkillLevel(0);
			updateSkillLevel(1);
			updateSkillLevel(2);
			updateSkillLevel(3);
			// vars[52] starts at 1, which gives the base comboLevel 2.
			this.comboLevel = this.vars[52] - 1 + 2;
			return record[0];
		} catch (Exception e) {
			System.out.println("rms_read_Value have error." + e.toString());
			return 0;
		} finally {
			try {
				this.recordStore.closeRecordStore();
			} catch (Exception e) {
			}

		}
	}
	/**
	 * Adds the default record when the store is empty, making record 1 exist for later setRecord
	 * calls; hasSave is true only when a record was already there.
	 */
	public void createSaveRecord() {
		try {
			this.recordStore = RecordStore.openRecordStore("Level", true);
			// Defaults: level 1, skill 0 at level 1, no points, nothing unlocked.
			if (this.recordStore.getNumRecords() <= 0) {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteStream);
				this.vars[58] = 0;
				this.vars[65] = 1;
				this.vars[66] = 0;
				this.vars[57] = 0;
				this.vars[52] = 1;
				this.vars[53] = 1;
				this.vars[54] = 0;
				this.vars[55] = 0;
				this.vars[56] = 0;
				dataStream.writeInt(this.vars[58]);
				dataStream.writeInt(this.vars[65]);
				dataStream.writeInt(this.vars[66]);
				dataStream.writeInt(this.vars[57]);
				dataStream.writeInt(this.vars[52]);
				dataStream.writeInt(this.vars[53]);
				dataStream.writeInt(this.vars[54]);
				dataStream.writeInt(this.vars[55]);
				dataStream.writeInt(this.vars[56]);
				byte[] bytes = byteStream.toByteArray();
				this.recordStore.addRecord(bytes, 0, bytes.length);
				this.hasSave = false;
			} else {
				this.hasSave = true;
			}

			System.out.println("haveRecord:" + this.hasSave);
			this.recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("rms_Init_Record have error." + e.toString());
		} finally {
			try {
				this.recordStore.closeRecordStore();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Overwrites record 1 with defaults and marks a save as present.
	 */
	public void resetSaveRecord() {
		try {
			this.recordStore = RecordStore.openRecordStore("Level", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			this.vars[58] = 0;
			this.vars[65] = 1;
			this.vars[66] = 0;
			this.vars[57] = 0;
			this.vars[52] = 1;
			this.vars[53] = 1;
			this.vars[54] = 0;
			this.vars[55] = 0;
			this.vars[56] = 0;
			dataStream.writeInt(this.vars[58]);
			dataStream.writeInt(this.vars[65]);
			dataStream.writeInt(this.vars[66]);
			dataStream.writeInt(this.vars[57]);
			dataStream.writeInt(this.vars[52]);
			dataStream.writeInt(this.vars[53]);
			dataStream.writeInt(this.vars[54]);
			dataStream.writeInt(this.vars[55]);
			dataStream.writeInt(this.vars[56]);
			byte[] bytes = byteStream.toByteArray();
			this.recordStore.setRecord(1, bytes, 0, bytes.length);
			this.recordStore.closeRecordStore();
			this.hasSave = true;
		} catch (Exception e) {
			System.out.println("rms_Init_Record have error." + e.toString());
		} finally {
			try {
				this.recordStore.closeRecordStore();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Writes the current saved fields over record 1 in the shared order.
	 */
	public void writeSaveRecord() {
		try {
			this.recordStore = RecordStore.openRecordStore("Level", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeInt(this.vars[58]);
			dataStream.writeInt(this.vars[65]);
			dataStream.writeInt(this.vars[66]);
			dataStream.writeInt(this.vars[57]);
			dataStream.writeInt(this.vars[52]);
			dataStream.writeInt(this.vars[53]);
			dataStream.writeInt(this.vars[54]);
			dataStream.writeInt(this.vars[55]);
			dataStream.writeInt(this.vars[56]);
			byte[] bytes = byteStream.toByteArray();
			this.recordStore.setRecord(1, bytes, 0, bytes.length);
			this.hasSave = true;
		} catch (Exception e) {
			System.out.println("rms_Wirte_RMS have error." + e.toString());
		} finally {
			try {
				this.recordStore.closeRecordStore();
			} catch (Exception e) {
			}

		}

	}
}
