/*
 * Runs a full side-scrolling fighting game on one full-screen canvas. start() shows the canvas and
 * launches run() on its own thread. Each run() tick sleeps frameDelay + 10 ms, advances the logic
 * the current state needs (mostly update() during battle) and calls repaint(), and paint() then
 * draws that same state. keyPressed() turns device keys into action codes and sends soft keys and
 * menu picks through handleEvent(), while every screen change goes through changeState(), which
 * holds changingState so that run() and paint() skip their work in the meantime. Actors live in
 * parallel 40-slot arrays shared by update(), the hit helpers and paintBattle(), and progress is
 * kept in one 128-byte record written by saveProgress() and read back by loadProgress().
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This is a full-screen canvas that drives its own loop in run(). state chooses both the update
 * step in run() and the drawing in paint(). Actor slot 0 is the hero, slot 39 is driven by the
 * hero's moves, and slots 1..36 are searched for a target.
 *
 * This full-screen canvas draws the menu, help, options and status screens over a common
 * background. Layouts centre vertically above a 16 px band kept free at the bottom.
 *
 * Full-screen canvas drawing battle, menu and stage screens. directGraphics must be set before
 * anything facing direction 1 is drawn.
 *
 * Draws the battle scene. Actors live in parallel arrays indexed 0..39, and one index selects
 * type, position, state and timers in every array. Actor 0 and slot 39 have special roles in
 * paintBattle.
 *
 * Full-screen battle view. All per-actor arrays share one index: 0 is the player, 1 to 36 are the
 * actors swept by the player's attacks, and 37 and 38 are the shooters used by checkShotHit.
 *
 * BattleCanvas - Main game canvas
 */
public class BattleCanvas extends FullCanvas implements Runnable {
  /**
   * Four slots, matching the four entries in soundSizes.
   */
  // Audio resources
  // Sound resources
  private Sound[] sounds = new Sound[4];
  /**
   * Exact byte count of each tune resource, /0.ott to /3.ott. loadAssets reads exactly this many
   * bytes for tune i into a buffer of that size, so a resource of a different length is either cut
   * short or leaves zeros at the end of the buffer.
   */
  private static final byte[] soundSizes = {75, 18, 50, 90};
  // Each row: count of entries followed by the offsets themselves
  private static final short[][] sectionStarts = {{4, 0, 17, 38, 70, 91, 107}, {4, 0, 17, 34, 54, 81, 107},
      {5, 0, 21, 42, 66, 83, 105, 126}, {5, 0, 25, 48, 72, 94, 120, 142},
      {7, 0, 23, 42, 66, 91, 114, 128, 154, 167}, {10, 0, 20, 43, 65, 85, 105, 128, 147, 164, 181, 202, 225}};
  /**
   * Rows are stages and columns are sections, indexed as [stage][section]. Row lengths
   * differ (5 to 11), so section must stay below its row's length. A zero entry turns on
   * the timed column spawn at the end of update.
   */
  /** Kill targets per stage and section */
  private static final byte[][] killTargets = {{4, 8, 10, 5, 8}, {4, 6, 6, 10, 4}, {5, 10, 8, 5, 5, 12},
      {5, 10, 10, 8, 0, 4}, {6, 7, 8, 0, 12, 3, 0, 15}, {3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6}};
  /**
   * Six rows, one per stage index 0 to 5, each holding 11 flags in the same layout as
   * initialWaveThresholds.
   */
  /** 画面图块信息 */
  /**
   * Same 6-by-11 shape as killTargets's longest row. Each cell is an enemy-count threshold
   * checked when an actor finishes dying, and it is rewritten to 8, 10 or 0 as it triggers.
   */
  private byte[][] waveThresholds = new byte[6][11];
  /**
   * Template that resetStage copies into waveThresholds at every stage start, so update's state 81
   * can rewrite the live copy while this table keeps the starting values. A cell is the
   * sectionKills count at which spawnWave fires in that stage and section, and a zero cell never
   * fires. The cells for stage 2 section 5 (4) and stage 4 section 7 (5) are the two that fire
   * twice.
   */
  private static final byte[][] initialWaveThresholds = {{2, 3, 4, 1, 4, 0, 0, 0, 0, 0, 0}, {0, 2, 3, 7, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 4, 0, 0, 4, 0, 0, 0, 0, 0}, {3, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0}, {0, 3, 4, 0, 6, 0, 0, 5, 0, 0, 0},
      {0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 6}};
  /**
   * baseHealth and expRewards both have 13 entries, one per enemy kind, so one index serves
   * both.
   */
  /** 各类角色的基础生命值 */
  private static final short[] baseHealth = {150, 200, 250, 300, 350, 450, 550, 300, 400, 500, 600, 1500, 2500};
  /**
   * Fifteen damage values read by applyHitDamage. Types 31 to 34 use entries 0 to 3, types 35 to
   * 37 use entries 4 to 6 and types 40 to 43 use entries 7 to 10, each scaled by 100 + 10 ×
   * campaignProgress[1] percent. Bosses 20 and 21 use entries 11 and 12, and shot types 5 and 6
   * use entries 13 and 14, each with a capped flat bonus per loop added.
   */
  private static final short[] baseDamage = {10, 20, 30, 40, 40, 55, 60, 30, 50, 70, 90, 150, 200, 250, 300};
  /** Experience gained per enemy type */
  private static final byte[] expRewards = {3, 5, 10, 15, 15, 20, 25, 15, 20, 25, 30, 50, 100};
  /** Experience needed for each level */
  private static final short[] levelExps = {100, 200, 350, 550, 800, 1100, 1450, 1850, 2300};
  // 屏幕震动时的偏移数据
  private static final byte[] shakeOffsets = {100, -1, 2, -1, 1, -2, 4, -5, 7, -6, 1};
  // skill slots raised by the items of the item menu
  /** 技能菜单项对应的技能等级下标 */
  private static final byte[] skillOrder = {3, 4, 5, 1, 2};
  /**
   * Colour pair for createRecoloredImage when loadImages builds the recoloured boss. A palette
   * entry equal to bossPalette[j] is replaced by bossPaletteB[j], so both arrays must keep the
   * same length and order.
   */
  private static final int[] bossPalette = {16763955, 4987648, 9786368, 12288000};
  private static final int[] bossPaletteB = {11599871, 0, 21612, 41635};
  /**
   * Source palette for recoloured pikemen. pikemanColors0 (variant 0) or pikemanColors2 (variant
   * 2) supplies the replacement for the entry at the same index.
   */
  private static final int[] pikemanPalette = {4496631, 155065, 198849};
  private static final int[] pikemanColors0 = {15883520, 11348225, 8598016};
  private static final int[] pikemanColors2 = {15128942, 12559902, 7102722};
  /**
   * Hammerman source palette for variant 1, replaced entry for entry by hammermanColors1.
   */
  private static final int[] hammermanPalette = {7566294, 5395092};
  private static final int[] hammermanColors1 = {5749859, 2318350};
  /**
   * Knifeman source palette shared by variants 1 to 3, which swap in knifemanColors1,
   * knifemanColors2 or knifemanColors3, in that order.
   */
  private static final int[] knifemanPalette = {16609808, 12333312, 5177344};
  private static final int[] knifemanColors1 = {5084156, 1529805, 10063};
  private static final int[] knifemanColors2 = {15128942, 12559902, 7102722};
  private static final int[] knifemanColors3 = {13990881, 9976984, 4991052};
  /**
   * Set by start(). It is used to make this canvas current and, from the main menu's last entry,
   * to destroy the application after progress is saved.
   */
  private Midlet midlet;
  /**
   * start() checks this so that a second call does not create a second game-loop thread.
   */
  private Thread thread = null;
  // Random number generator
  private Random random = new Random(System.currentTimeMillis());
  /**
   * paint() fetches this lazily from the first Graphics it receives and then reuses it for every
   * horizontally flipped draw.
   */
  private DirectGraphics directGraphics = null;
  /**
   * Loaded at the top of run() for the logo screen. It is released when state 3 is entered
   * straight from state 2.
   */
  private Image splashImage;
  // Images
  private Image titleImage;
  /**
   * Records 0 to 6 of /image_game.dat. paintBattle draws them as overlays for actor states such as
   * 21, 44, 52, 53, 54 and 70.
   */
  private Image[] frames = new Image[7];
  /**
   * Records 7 and 8 of /image_game.dat. drawBaseIcon draws icons[0] whole, and drawBadge and
   * drawStatusSprite cut icons[1] into pieces.
   */
  private Image[] icons = new Image[2];
  // primary sprite atlas
  private Image spriteSheet;
  /**
   * Record 10 of /image_game.dat. It supplies the cursor pieces beside the selected menu row and
   * the strip that drawBackground places at the bottom centre.
   */
  private Image menuImage;
  /**
   * Thirteen frames from /image_warrior.dat. drawHero maps poses onto them after leaving out pose
   * 5.
   */
  private Image[] heroImages = new Image[13];
  // 背景图块图像
  private Image[] tileImages = new Image[3];
  /**
   * Boss frames stored at the index given as the last argument of loadImages. drawSubImage draws
   * index 0 for type 20 and index 1 for type 21.
   */
  private Image[] bossImages = new Image[2];
  /**
   * Second record of /image_boss.dat, a sheet from which drawBar cuts the shot pieces and
   * drawEffect cuts its three puff frames.
   */
  private Image bossShotImage;
  /**
   * Five pose frames per enemy kind, loaded per stage by loadImages and dropped by releaseImages
   * before every load. drawHammerman, drawPikeman and drawKnifeman index them by pose.
   */
  private Image[] hammermanImages = new Image[5];
  private Image[] pikemanImages = new Image[5];
  private Image[] knifemanImages = new Image[5];
  /** State, previous state */
  private int state;
  /**
   * Argument passed to changeState; -1 leaves the old value in place. In training (state 13), a
   * value of 1 makes entry reload the training images and keeps keys 1 and 3 from starting
   * specials. Any other value lets those keys start specials without spending heroStats[1].
   */
  private int stateArg;
  /**
   * Screen to go back to from the skill menu (11), the status screen and training (13). It is set
   * just before each of those screens is entered.
   */
  private int previousState;
  /**
   * Where Back leads from the start menu. It is set to whichever screen opened that menu.
   */
  private int startMenuReturnState;
  /**
   * State restored when a pause ends. run turns 25 into 24 and 24 into resumeState, and it does
   * not call update on those ticks. Each direct switch into 24 or 25 records the current state
   * here first.
   */
  private int resumeState;
  /**
   * Screen that help, status, options and about go back to when they are closed.
   */
  private int lastScreen;
  /**
   * Screen that a No on the reset prompt (state 9) returns to. The options screen sets it before
   * asking.
   */
  private int resetReturnState;
  /**
   * Mode flag. The value 10 is set on entering state 3 and when a campaign starts, and it enables
   * the per-stage dialog, section advance in countKill, and the section or mission handling at the
   * end of a boss's death state 102.
   */
  private int campaignMode;
  /** 面板基准Y */
  private int baseY;
  private int rowPitch;
  /** 背景图块列数 */
  private int columnCount;
  /**
   * Base sleep per run tick in milliseconds, to which run adds 10. start sets 70. Leaving options
   * and resetStage both set (5 - speed) × 30 + 20, so speed 5 gives 20 ms and speed 0 gives 170
   * ms. Training adds 30 for as long as it lasts.
   */
  private int frameDelay = 0;
  /**
   * World x at the left edge of the screen. paintBattle draws each actor at unitX - scrollX, and
   * run, drawScene and knocked-back actors move it.
   */
  private int scrollX = 0;
  /**
   * Vertical view offset added to actor y when drawing and to topY. Only the vertical shake in
   * drawScene changes it.
   */
  private int scrollY = 0;
  /**
   * Right movement limit: clamped x stays at or below sectionEndX - 10.
   */
  // right edge of the section
  private int sectionEndX = 0;
  /**
   * Left limit for slot 0: x stays at or above minX + 10.
   */
  // left edge of the section
  private int minX = 0;
  /** 可行走区域下边界 */
  // max y position of actors
  private int maxY = 0;
  /** 可行走区域上边界 */
  /**
   * Top y limit for slot 0's vertical knockback, with maxY as the bottom. It is also the base
   * for spawn heights.
   */
  // min y position of actors
  private int topY = 0;
  /**
   * drawScene recomputes this every frame as topY - 16. The ground tile rows and the tile overlays
   * are placed from it.
   */
  private int tileRowY = 0;
  /**
   * Horizontal shake countdown for drawScene, which adds shakeOffsets[bounceTimerX] to scrollX and
   * decrements the timer each frame. The special in state 70 sets it to 10, and the landing in
   * state 41 sets it to 5.
   */
  private byte bounceTimerX = 0;
  /**
   * Vertical counterpart, applied to scrollY. drawScene starts it at 10 when the horizontal shake
   * reaches 9.
   */
  private byte bounceTimerY = 0;
  // current stage
  private int stage = 0;
  // current section within the stage
  private int section = 0;
  /**
   * Tick counter. run increments it and wraps it after 1000, and changeState resets it. It drives
   * blinking, bobbing, the column spawn every 20 ticks and the slowed first ticks after the hero
   * dies.
   */
  private int animTick = 0;
  /**
   * Slot that moveActor and lungeActor act on. update stores the slot it is stepping here before
   * calling them.
   */
  private int actorIndex = 0;
  /**
   * -1 means no slot is held.
   */
  // -1 = none
  private int selectedSlot = -1;
  /** Is Mission Completed flag */
  private boolean missionCompleted = false;
  /**
   * True while the type 20 boss that the stage data puts into slot 35 is alive, and cleared when
   * its death state 102 ends. While either boss flag is set, killed ordinary enemies can be
   * replaced.
   */
  private boolean bossAAlive = false;
  /**
   * Same flag for the type 21 boss in slot 36.
   */
  private boolean bossBAlive = false;
  /**
   * Lets run scroll the view 2 px per tick to keep the hero near the middle. Knockback states 40,
   * 45 and 46, the hero's death and stage info turn it off. An actor landing from a fall and the
   * start of battle turn it on.
   */
  private boolean cameraFollows = false;
  /**
   * Set by the fire key when a slot with actorParams 2 is within reach. It is cleared once that
   * pickup is eaten in state 48.
   */
  private boolean pickupInReach = false;
  /**
   * Set by applyItem: the slot of a skill bought for the first time (3, 4 or 5), 37 or 38 after a
   * refill, and 0 otherwise. paint's state 10 case starts training when it is non-zero and then
   * clears it.
   */
  private byte learnedSkill = 0;
  /**
   * Page of the current stage dialog. Continue advances it, and each stage has a fixed last page.
   */
  private byte dialogPage = 0;
  /**
   * Selected row of the six-row main menu (state 4), stepped with modulo 6.
   */
  private byte mainMenuIndex = 0;
  // 选中的按钮索引
  private byte startMenuIndex = 0;
  /**
   * Move being practised in training, 0 to 3, with 4 as the menu's exit row. drawTraining shows
   * its name and input hint, and paintBattle shows praise when the hero's state matches it.
   */
  private byte trainingMove = 0;
  /**
   * Selected row of the skill menu (state 11), 0 to 5. Rows 0 to 4 map through skillOrder to a
   * skill slot.
   */
  private byte skillMenuIndex = 0;
  /**
   * Selected row of the options screen: 0 is speed, 1 sound, 2 vibration and 3 the reset row.
   */
  private byte optionCursor = 0;
  /**
   * Page of the help screen; keyPressed keeps it within 0 to 3.
   */
  private byte helpPage = 0;
  // 菜单的光标位置
  private byte gameMenuIndex = 0;
  /**
   * Line counts returned by wrapTextLines, used to draw introText, currentText, dialogText and
   * hintText respectively.
   */
  private byte introLines = 0;
  private byte dialogLines = 0;
  private byte confirmLines = 0;
  /**
   * Progress counter for both loading bars. Every loaded record adds one, and the bars scale it
   * against 29 at startup or 11 at stage load.
   */
  private byte loadingStep = 0;
  private byte hintLines = 0;
  // highest combo reached
  private byte bestCombo = 0;
  /** Play sound timer */
  private byte soundCooldown = 0;
  /** Cur playing sound channel */
  private byte curPlayingSoundChannel = -1;
  /**
   * Hero facing, x and y saved when paint starts training from the item screen, and written back
   * to slot 0 when training is closed.
   */
  private int savedFacing = 2;
  private int savedX = 0;
  private int savedY = 0;
  /**
   * Frame delay parked on entering training. Entering battle (state 23) restores it and resets it
   * to 0.
   */
  private int savedFrameDelay = 0;
  /**
   * Slot of the pickup found by the fire key. State 48 clears that slot and resets this to 0.
   */
  private byte pickupSlot = 0;
  /**
   * Layout bytes of the current stage from /StageDataN.dat, five per record. spawnStageEvents
   * spawns the records of the current section.
   */
  private byte[] mapData = null;
  /**
   * Reinforcement records from /StageAddData.dat, six bytes each, read by spawnWave.
   */
  private byte[] waveData = null;
  /**
   * Camera-drag tokens. run sets entry 0 to 1 before each battle update, and the first
   * knocked-back actor to move that tick drags scrollX by its timer and clears the token, so the
   * view follows at most one such actor per tick.
   */
  private int[] followOnce = new int[2];
  /**
   * Entry 0 is the stage to resume. Entry 1 counts completed loops through all six stages, capped
   * at 9999, and raises enemy health, enemy damage and the shake hit.
   */
  private int[] campaignProgress = new int[2];
  /**
   * Options: entry 0 is speed from 0 to 5, entry 1 is sound on (1) or off (0), and entry 2 is
   * vibration on or off.
   */
  private int[] optionValues = new int[3];
  /**
   * Level-up text: entry 0 counts down the frames left to show it, entry 1 stores the hero's x and
   * entry 2 the hero's y at level-up.
   */
  private int[] levelUpPopup = new int[3];
  /** Level, experience, experience needed, points */
  private int[] playerStats = new int[4];
  /**
   * Time and result data. Entry 0 counts battle frames and is folded into entry 7, which rolls
   * over into entry 8 past 3600. Entries 1 to 6 are display digits, and entry 9 is the ending
   * rank.
   */
  private int[] timeStats = new int[10];
  // 1=combo bonus, 2=cap for the combo bonus
  private int[] heroStats = new int[5];
  // 1=hits in the current combo, 2=hit pending flag, 3=tens digit of the hit count, 4=units digit of the hit count,
  // 5=combo text x, 6=attack that hit, 7=combo text y, 8=milestone timer, 9=milestone tier
  private int[] hitInfo = new int[10];
  // 0=x of the far end of the player's attack
  private int[] displayValues = new int[13];
  /**
   * Skill levels live in slots 1 to 5, and slot 0 is reset per stage. Slot 6 is rebuilt as the sum
   * of slots 1 to 5, with slot 7 used as that loop's counter.
   */
  private int[] skillLevels = new int[8];
  /**
   * Cap that applyItem respects when raising a level. resetStage sets 4 for slot 0 and 10 for
   * every other slot.
   */
  private int[] maxSkillLevels = new int[8];
  /**
   * Move damage filled by recalcStats. Entries 3 to 10 are written there, and entries 0 to 2 keep
   * their initial 0.
   */
  private int[] damageTable = new int[11];
  /**
   * Horizontal offset of each boss shot from its slot's x: entry 0 for slot 37 and entry 1 for
   * slot 38.
   */
  private int[] shotOffsets = new int[2];
  /**
   * Holds the x of each background column, one per column of columnCount.
   */
  private int[] columnX = new int[6];
  /**
   * Tile shift per column, set by resetStage to the column index modulo 5. drawScene moves each
   * column's drawing left by 32 × this value.
   */
  private int[] columnTiles = new int[6];
  /** Kills in the current section */
  private int sectionKills;
  /** Score counters and their split digits */
  private int[] killCounts = new int[12];
  /** Buffer */
  private int[] saveBuffer = new int[32];
  /**
   * Order in which paintBattle draws slots. It bubble-sorts the first 39 entries by y each frame,
   * and spawnStageEvents resets the array to 0..39.
   */
  private int[] drawOrder = new int[40];
  /**
   * These are parallel per-actor arrays over 40 slots. Slot 0 runs its own state machine in
   * update, slots 37 and 38 index shotOffsets, and slot 39 is the only slot updated in state 13.
   */
  // per-actor data, index 0 is the player
  // Actor slots
  private int[] actorTypes = new int[40];
  /**
   * World x of each actor. The value -1 marks a cleared slot, which findEntitySlot(0) picks ahead
   * of any live one.
   */
  private int[] unitX = new int[40];
  /**
   * World y, the actor's ground line. Walking keeps it within topY..maxY, and drawing adds
   * scrollY.
   */
  private int[] unitY = new int[40];
  /**
   * Width set by spawnEntity per type (18 for type 10, 23 for the bosses, 14 to 20 for others).
   * The hit, sweep and overlap tests use it.
   */
  private int[] actorWidth = new int[40];
  /**
   * Current action code of each actor. update steps that action while actorTimer is positive, and
   * planEnemyMove picks a new one once the timer has run out.
   */
  private int[] actorState = new int[40];
  /**
   * Ticks left in the current action. update decrements it in most states.
   */
  private int[] actorTimer = new int[40];
  /**
   * Pose index passed to the drawing method for the actor's type.
   */
  private int[] actorFrame = new int[40];
  // 1=right, 2=left, 3=up, 4=down
  private int[] actorDirection = new int[40];
  // 1=right, 2=left
  private int[] actorFacing = new int[40];
  /**
   * Effect counter. While it is positive, paintBattle draws the effect for the actor's state and
   * uses up one count per paint. The hero's dash and rising attack also load it with a hit count.
   */
  private int[] actorHits = new int[40];
  /**
   * Flicker ticks. update lowers the value for slots 0 to 36, and odd values hide enemy bodies in
   * paintBattle.
   */
  private int[] actorCooldown = new int[40];
  /**
   * Height above the ground line. Bodies are drawn that many pixels above their ring, and most hit
   * tests reject high targets.
   */
  private int[] actorHeight = new int[40];
  /**
   * Health. It can drop far below zero, and the sweeps ignore actors at -500 or less.
   */
  private int[] actorHealth = new int[40];
  /**
   * Per-actor value from the stage data, 0 for waves. The value 2 marks a pickup the fire key can
   * eat. The value 1 lets a falling object come back once as type 70, after which the value is set
   * to 2.
   */
  private int[] actorParams = new int[40];
  /**
   * Lookup table that every computeCrc32 call rebuilds.
   */
  private long[] crcTable = new long[256];
  private boolean helpShown = false;
  /**
   * Set when the ending summary is built, after which resetStage replaces stage 999 with
   * campaignProgress[0]. Confirming after stage 5 clears it before the ending starts.
   */
  private boolean endingReached = false;
  /**
   * While true, paint draws a hint page instead of the state's screen, and keyPressed acts only on
   * the two soft keys. Close clears it in every state except training, whose own Close handling
   * clears it.
   */
  private boolean hintShown = false;
  /** Hints still to be shown once: status, skill menu, training */
  private boolean statusHintDue = true;
  /**
   * Saved in the progress record. Each flag is cleared once its hint has been shown.
   */
  private boolean skillHintDue = true;
  private boolean trainingHintDue = true;
  /**
   * Output of wrapTextLines: the wrapped text with every line ended by '&'. Callers copy it into
   * their own field at once, since the next call overwrites it.
   */
  private String messageText = "";
  private String introText = "";
  private String currentText = "";
  private String dialogText = "";
  private String hintText = "";
  // Volatile: keys and paint run changeState on other threads, and the loop must see each change.
  private volatile boolean changingState = false;
  // Soft key label ids
  // 无按键（替代null）
  private byte softKeyNone = -1;
  /**
   * handleEvent compares keyCode against these ids, and they match the case numbers in
   * paintSoftKeys. leftKey and rightKey hold the id currently shown on each side.
   */
  private byte softKeyMenu = 0;
  private byte softKeySelect = 1;
  private byte softKeyStart = 2;
  private byte softKeyConfirm = 3;
  private byte softKeyBack = 4;
  private byte softKeyClose = 5;
  private byte softKeyYes = 6;
  private byte softKeyNo = 7;
  private byte softKeyContinue = 8;
  private byte softKeyStartAlt = 9;
  private byte leftKey = softKeyNone;
  private byte rightKey = softKeyNone;
  /**
   * Picked at random from 0 to 2 on entering state 3. It selects the colour group that
   * drawBackground uses.
   */
  private int backgroundId;
  /**
   * When true, propagateHit deals the full damageTable[4] instead of half of it. The fall state 42
   * sets it to false.
   */
  private boolean thrownDamageFlag = false;
  /** Milli time */
  protected long startTime = 0L;

  /**
   * Called by the midlet. It sets state -1 so that neither run nor paint does anything until run
   * enters state 1, makes this canvas current, and starts the loop thread once with a 70 ms frame
   * delay. Any exception ends the call quietly.
   */
  public void start( Midlet midlet )
  {
    this.midlet = midlet;
    state = -1;
    Display.getDisplay( midlet )
    .setCurrent( this );
    try {
      if ( thread == null ) {
        frameDelay = 70;

        thread = new Thread( this );

        thread.start();
      }
      return;
    }
    catch ( Exception e ) {
      return;
    }
  }

  /**
   * Runs when the canvas comes back on screen. Sound is stopped, the title screen (3) moves on to
   * the main menu, and battle states 23 to 25 open the in-game menu (100), so play never resumes
   * without a key press.
   */
  protected void showNotify( ) {
    stopSound();
    if(state == 3)
      changeState( -1, 4 );
    else if(state >= 23 && state < 26)
      changeState( -1, 100 );
    repaint();
  }

  /**
   * Switches screens. changingState stays set for the whole call so that run and paint skip work
   * while fields are half-updated. All screen texts and soft keys are cleared first, and each case
   * then sets its own keys and data. A parameter other than -1 becomes stateArg and resets
   * animTick, and newState -1 keeps the current state.
   */
  private void changeState(int parameter, int newState) {
    introText = "";
    currentText = "";
    dialogText = "";
    changingState = true;
    if (parameter != -1) {
      animTick = 0;
      this.stateArg = parameter;
    }
    setSoftKeys(softKeyNone, softKeyNone);
    if (newState != -1) {
      switch (newState) {
        case 3:
          // Entering the title from loading drops the splash image and runs the collector before
          // the title image is loaded.
          if (this.state == 2 && this.splashImage != null) {
            this.splashImage = null;
            System.gc();
            sleep(50);
          }
          if (this.titleImage == null) {
            loadStageResources(0);
          }
          // randomRange's upper bound is exclusive, so this gives background 0, 1 or 2.
          this.backgroundId = randomRange(0, 3);
          this.campaignMode = 10;
          // Stage 999 is kept as it is. Any other value resumes from the stage stored in
          // campaignProgress[0].
          if (stage != 999) {
            stage = this.campaignProgress[0];
          }
          resetStage();
          setSoftKeys(softKeyMenu, softKeyStart);
          playSound(0);
          break;
        // Case 11 resets the hero to standing, then falls through into case 14's image load and on
        // to the Select/Back keys set for cases 4 and 12.
        case 11:
          actorState[0] = 10;
          actorFrame[0] = 0;
          actorTimer[0] = 0;
        case 14:
          // When coming back from training (state 13), the images training loaded are kept instead
          // of being released and loaded again.
          if (this.state != 13) {
            loadStageResources(1);
          }
        case 4:
        case 12:
          setSoftKeys(softKeySelect, softKeyBack);
          break;
        case 5:
          lastScreen = this.state;
          helpPage = 0;
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 6:
          lastScreen = this.state;
          splitScoreDigits();
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 7:
          optionCursor = 0;
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 8:
          lastScreen = this.state;
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 9:
          helpShown = false;
          // The prompt is wrapped with a two-space lead-in (true) to the screen width minus 4. The
          // wrapped result lands in messageText and is copied out right away.
          confirmLines = wrapTextLines("\u60a8\u5e0c\u671b\u91cd\u7f6e\u6570\u636e \u4e48\uff1f\u4ee5\u524d\u7684\u5b58\u6863\u4f1a \u88ab\u5168\u90e8\u88ab\u6e05\u9664\u3002 &",
              true, getWidth() - 4);
          dialogText = messageText;
          setSoftKeys(softKeyYes, softKeyNo);
          break;
        case 10:
          gameMenuIndex = 0;
          setSoftKeys(softKeySelect, softKeyClose);
          break;
        case 13:
          // The current frameDelay is parked in savedFrameDelay and the loop is slowed by 30 while in
          // this state. Entering state 23 puts it back, so 70 becomes 100 here and returns to 70
          // there. A savedFrameDelay of 0 means nothing is parked.
          savedFrameDelay = frameDelay;
          frameDelay += 30;
          // A stateArg of 1 makes training load the pikeman frames it draws.
          if (stateArg == 1) {
            loadStageResources(1);
          }
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 19:
          introLines = wrapTextLines("\u516c\u5143\u4e00\u516b\u56db\u5e74\uff0c \u4ea6\u5c5e\u4e1c\u6c49\u672b\u5e74\uff0c\u671d \u5ef7\u8150\u8d25\uff0c\u5929\u707e\u4eba\u7978 \u4e0d\u65ad\u53d1\u751f\u3002\u5f20\u89d2\u805a \u9886\u9ec4\u5dfe\u8d3c\u4f17\u4e3e\u5175\u9020 \u53cd\u3002\u82cd\u5929\u5df2\u6b7b\uff0c\u9ec4 \u5929\u5f53\u7acb\uff0c\u5c81\u5728\u7532\u5b50\uff0c \u5929\u4e0b\u5927\u5409\u3002\u5f20\u89d2\u7387 \u9886\u592a\u5e73\u9053\uff0c\u5174\u5175\u66b4 \u52a8\u3002\u4f17\u4eba\u5934\u5e26\u9ec4\u5dfe\uff0c \u6740\u5b98\u6270\u6c11\uff0c\u63a0\u593a\u57ce \u4e61\uff0c\u5373\u79f0\u9ec4\u5dfe\u4e4b\u4e71\u3002 \u82f1\u96c4\u9020\u65f6\u52bf\uff0c\u65f6\u52bf \u9020\u82f1\u96c4\u3002\u5218\u5907\u3001\u5173 \u7fbd\u3001\u5f20\u98de\u4e09\u4eba\u6843\u56ed \u7ed3\u4e49\uff0c\u4e3a\u8ba8\u4f10\u9ec4\u5dfe \u8d3c\u6398\u8d77\u4e8e\u4e16\u2026 &",
              true, getWidth() - 4);
          introText = messageText;
          break;
        // For a normal stage, the stage is rebuilt and saved, and Select then continues to
        // loading. Stage 999 builds the ending summary instead.
        case 20:
          cameraFollows = false;
          if (stage != 999) {
            resetStage();
            saveProgress();
            setSoftKeys(softKeySelect, softKeyNone);
            break;
          }
          dialogPage = 0;
          dialogLines = wrapTextLines(
            "\u7ecf\u5386\u4e86\u4e00\u7cfb\u5217\u6fc0 \u70c8\u7684\u6218\u6597\u540e\u5173\u7fbd \u7ec8\u4e8e\u5728\u57ce\u4e2d\u4e0e\u5218 \u5907\u5f20\u98de\u4e8c\u4eba\u4f1a\u5408\uff0c \u8ba8\u4f10\u9ec4\u5dfe\u8d3c\u7684\u6218 \u6597\u4e5f\u624d\u521a\u521a\u5f00\u59cb\u3002 &",
            false, getWidth() - 4 );
          currentText = messageText;
          // displayValues[6] is the y of the ending text. It starts at the bottom of the screen,
          // and drawStageInfo moves it up.
          displayValues[6] = getHeight();
          displayValues[5] = 0;
          if (stage == 999) {
            endingReached = true;
            // Tens and units digits of playerStats[0], so 47 becomes 4 and 7. This is only a
            // two-digit split.
            displayValues[9] = playerStats[0] / 10;
            displayValues[10] = playerStats[0] % 10;
            // Hours in timeStats[8] and the minutes and seconds of timeStats[7] become digit pairs
            // in entries 3-4, 5-6 and 1-2. For example, 725 seconds gives minutes 1 and 2 and
            // seconds 0 and 5.
            timeStats[3] = timeStats[8] / 10;
            timeStats[4] = timeStats[8] % 10;
            timeStats[5] = timeStats[7] / 60 / 10;
            timeStats[6] = timeStats[7] / 60 % 10;
            timeStats[1] = timeStats[7] % 60 / 10;
            timeStats[2] = timeStats[7] % 60 % 10;
            splitScoreDigits();
            timeStats[9] = randomRange(0, 6);
            // Total play time in seconds, with timeStats[8] as whole hours and timeStats[7] as the
            // seconds beyond them. The rank drops by one for each 1000 seconds, from 5 below 4000
            // down to 0 at 8000 or more. For example, 4500 gives rank 4, and rank + 1 (here 5) is
            // added to playerStats[3].
            int time = timeStats[8] * 3600 + timeStats[7];
            if (time < 4000) {
              timeStats[9] = 5;
            } else if (time < 5000) {
              timeStats[9] = 4;
            } else if (time < 6000) {
              timeStats[9] = 3;
            } else if (time < 7000) {
              timeStats[9] = 2;
            } else if (time < 8000) {
              timeStats[9] = 1;
            } else {
              timeStats[9] = 0;
            }
            playerStats[3] += timeStats[9] + 1;
            if (playerStats[3] > 99) {
              playerStats[3] = 99;
            }
          }
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 23:
          // Restores the frame delay parked on entering training. With nothing parked, frameDelay
          // is left as it is.
          if (savedFrameDelay > 0) {
            frameDelay = savedFrameDelay;
            savedFrameDelay = 0;
          }
          // After the skill menu or training, the stage images have been released, so they are
          // loaded again. loadStageResources(2) ends with a nested changeState to 22, and the keys
          // and state it sets are overwritten when this case finishes.
          if (this.state == 11 || this.state == 13) {
            loadStageResources(2);
          }
          setSoftKeys(softKeyMenu, softKeyNone);
          playSound(3);
          break;
        case 27:
          // Stages 0 to 4 advance to the next one. Finishing stage 5 wraps back to 0 and counts
          // one more full loop in campaignProgress[1], capped at 9999.
          if (stage < 5) {
            campaignProgress[0] = stage + 1;
          } else {
            campaignProgress[0] = 0;
            campaignProgress[1]++;
            if (campaignProgress[1] > 9999) {
              campaignProgress[1] = 9999;
            }
          }
          // Adds 400 to heroStats[1] but never lets it exceed heroStats[2].
          heroStats[1] += 400;
          if (heroStats[1] > heroStats[2]) {
            heroStats[1] = heroStats[2];
          }
          saveProgress();
          displayValues[0] = 0;
          setSoftKeys(softKeyNone, softKeyConfirm);
          playSound(2);
          break;
        case 29:
          // Adds the battle frame count to the running seconds total before asking whether to
          // continue, rolling an hour over past 3600.
          timeStats[7] += timeStats[0];
          if (timeStats[7] > 3600) {
            timeStats[8]++;
            timeStats[7] -= 3600;
          }
          timeStats[0] = 0;
          setSoftKeys(softKeyYes, softKeyNo);
          break;
        case 100:
          gameMenuIndex = 0;
          setSoftKeys(softKeySelect, softKeyBack);
          break;
        default:
          break;
      }
      animTick = 0;
      this.state = newState;
      // Handled after the new state is stored. campaignMode is 10 only after case 3 has run, which
      // gives one dialog per stage index from 0 to 5. Any other stage leaves whatever text
      // messageText already holds.
      if (this.state == 22) {
        if (campaignMode == 10) {
          setSoftKeys(softKeyNone, softKeyContinue);
          dialogPage = 0;
          switch (stage) {
            case 0:
              this.dialogLines = wrapTextLines("\u5929\u6c14\u597d\u51b7\u554a\uff0c\u4e0d \u77e5\u9053\u73b0\u5728\u5df2\u7ecf\u8d70 &", false, this.getWidth() - 4);
              break;
            case 1:
              this.dialogLines = wrapTextLines("\u8fd9\u91cc\u7684\u666f\u8272\u5f88\u4e0d \u9519\u554a\uff0c\u90fd\u662f\u8ba9\u8fd9 &", false, this.getWidth() - 4);
              break;
            case 2:
              this.dialogLines = wrapTextLines("\u521a\u624d\u597d\u9669\u554a\uff0c\u6ca1 \u60f3\u5230\u8fd9\u8352\u5c71\u91ce\u5cad &", false, this.getWidth() - 4);
              break;
            case 3:
              this.dialogLines = wrapTextLines("\u547c\u3001\u547c\u597d\u7d2f\u554a\uff0c \u654c\u5175\u8ffd\u5f97\u771f\u7d27\uff0c &", false, this.getWidth() - 4);
              break;
            case 4:
              this.dialogLines = wrapTextLines("\u8fd9\u91cc\u5c31\u662f\u57ce\u5185\u4e86\uff0c \u600e\u4e48\u8fd9\u4e48\u5b89\u9759\u7a7a &", false, this.getWidth() - 4);
              break;
            case 5:
              this.dialogLines = wrapTextLines("\u547c\u3001\u547c\u2026\u5165\u57ce\u7684 \u8def\u597d\u957f\u554a\uff0c\u4e0d\u7ba1 &", false, this.getWidth() - 4);
              break;
            default:
              break;
          }
          currentText = messageText;
        } else {
          setSoftKeys(softKeyNone, softKeyStartAlt);
        }
      }
    }
    changingState = false;
  }

  /**
   * Both keys are cleared first, so passing softKeyNone for a side leaves that side empty.
   */
  private void setSoftKeys(byte left, byte right) {
    this.leftKey = softKeyNone;
    this.rightKey = softKeyNone;
    if (left != softKeyNone) {
      this.leftKey = left;
    }
    if (right != softKeyNone) {
      this.rightKey = right;
    }
  }

  /**
   * Draws the current left and right labels in 31 × 16 panels along the bottom 17 px. The clip is
   * narrowed to that strip while drawing and restored to the full screen at the end. An id with no
   * case on that side gets an empty panel.
   */
  private void paintSoftKeys(Graphics graphics) {
    int textOffset = 1;
    int keyWidth = 31;
    int keyHeight = 16;
    int padding = 5;
    graphics.setClip(0, getHeight() - (keyHeight + 1), getWidth(), keyHeight + 1);
    if (leftKey != softKeyNone) {
      drawFramedPanel(graphics, 1, getHeight() - (keyHeight + 1), keyWidth, keyHeight);
      graphics.setColor(16777215);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      switch (leftKey) {
        case 0:
          graphics.drawString("\u83dc\u5355", padding, getHeight() - keyHeight + textOffset, Graphics.TOP | Graphics.LEFT);
          break;
        case 1:
          graphics.drawString("\u9009\u62e9", padding, getHeight() - keyHeight + textOffset, Graphics.TOP | Graphics.LEFT);
          break;
        case 6:
          graphics.drawString("\u662f", padding + 6, getHeight() - keyHeight + textOffset, Graphics.TOP | Graphics.LEFT);
          break;
        default:
          break;
      }
    }
    if (rightKey != softKeyNone) {
      drawFramedPanel(graphics, getWidth() - (keyWidth + 1), getHeight() - (keyHeight + 1), keyWidth, keyHeight);
      graphics.setColor(16777215);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      switch (rightKey) {
        case 0:
          graphics.drawString("\u83dc\u5355", getWidth() - padding, getHeight() - keyHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
          break;
        case 2:
        case 9:
          graphics.drawString("\u5f00\u59cb", getWidth() - padding, getHeight() - keyHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
          break;
        case 3:
          graphics.drawString("\u786e\u8ba4", getWidth() - padding, getHeight() - keyHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
          break;
        case 4:
          graphics.drawString("\u8fd4\u56de", getWidth() - padding, getHeight() - keyHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
          break;
        case 5:
          graphics.drawString("\u5173\u95ed", getWidth() - padding, getHeight() - keyHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
          break;
        case 7:
          graphics.drawString("\u5426", getWidth() - padding - 6, getHeight() - keyHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
          break;
        case 8:
          graphics.drawString("\u7ee7\u7eed", getWidth() - padding, getHeight() - keyHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
          break;
        default:
          break;
      }
    }
    graphics.setClip(0, 0, getWidth(), getHeight());
  }

	/**
	 * Acts on a soft-key id, whether it came from a real soft key or from keyPressed mapping the
	 * fire key onto one. Each id is tested in its own block, and the ids are distinct, so one call
	 * acts at most once. Nothing happens before state 3.
	 */
	public void handleEvent(int keyCode, Displayable screen) {
		if (state >= 3) {
			if (keyCode == softKeyMenu) {
				if (state == 3) {
					// On the title screen, Menu opens the main menu. In play it opens the game
					// menu unless the hero is in the death state 82.
					this.changeState(-1, 4);
				} else if (actorState[0] != 82) {
					this.changeState(-1, 100);
				}
			}	

			if (keyCode == softKeySelect) {
				switch (state) {
				case 4:
					switch (mainMenuIndex) {
					case 0:
						// startMenuReturnState records the state to return to when Back is pressed in state 12.
						this.startMenuReturnState = state;
						this.changeState(-1, 12);
						break;
					case 1:
						this.changeState(-1, 5);
						break;
					case 2:
						this.changeState(-1, 6);
						break;
					case 3:
						this.lastScreen = state;
						this.changeState(-1, 7);
						break;
					case 4:
						this.changeState(-1, 8);
						break;
					// Progress is saved before the midlet is destroyed, so the last values are
					// kept.
					case 5:
						this.saveProgress();
						this.midlet.destroyApp(false);
						this.midlet.notifyDestroyed();
					}
					break;
				case 10:
					// Select on the item screen acts like the fire key by passing 8 to applyItem.
					this.applyItem(8);
					break;
				case 11:
					// Row 5 is the exit row. The first time, it shows the skill hint, which paint
					// stops from appearing again. After that, it releases any held slot and
					// returns to the screen that opened the menu.
					if (skillMenuIndex == 5) {
						if (skillHintDue) {
							this.hintShown = true;
							this.setSoftKeys(softKeyNone, softKeyClose);
						} else {
							this.cancelSelection();
							this.changeState(-1, this.previousState);
						}
					} else {
						// Rows 0 to 4 open the item screen, where the highlighted skill is bought.
						this.changeState(-1, 10);
					}
					break;
				case 12:
					switch (startMenuIndex) {
					case 0:
						this.campaignMode = 10;
						// With no stage reached yet, state 19 starts with displayValues[1] 16 pixels
						// above the bottom, and each key in state 19 moves it up by 20.
						if (campaignProgress[0] == 0) {
							this.timeStats[7] = 0;
							this.timeStats[8] = 0;
							this.displayValues[1] = getHeight() - 16;
							this.changeState(-1, 19);
						} else {
							this.displayValues[4] = 26;
							// A campaign already under way skips the intro and goes straight to
							// stage info with stateArg 1.
							this.changeState(1, 20);
						}
						break;
					case 1:
						this.trainingMove = 0;
						this.changeState(-1, 14);
					}
					break;
				case 14:
					if (trainingMove == 4) {
						if (trainingHintDue) {
							this.hintShown = true;
							this.setSoftKeys(softKeyNone, softKeyClose);
						} else {
							this.changeState(-1, 12);
						}
					} else {
						// Training setup: the hero faces left and slot 39 becomes a type 31 actor
						// in state 12 that training works against.
						this.actorFacing[0] = 2;
						this.actorTypes[39] = 31;
						this.actorFrame[39] = 1;
						this.actorState[39] = 12;
						this.previousState = state;
						this.changeState(-1, 13);
					}
					break;
				case 20:
					// loadingStep restarts so that the stage loading bar begins empty.
					this.loadingStep = 0;
					this.changeState(-1, 21);
					break;	
				case 100:
					switch (gameMenuIndex) {
					case 0:
						this.changeState(-1, 23);
						break;
					case 1:
						this.changeState(-1, 5);
						break;
					case 2:
						this.changeState(-1, 6);
						break;
					case 3:
						this.lastScreen = state;
						this.changeState(-1, 7);
						break;
					case 4:
						this.changeState(-1, 8);
						break;
					case 5:
						// Going back to the title passes parameter 0, which resets animTick and
						// stateArg.
						this.changeState(0, 3);
					}
				}
			}

			if (keyCode == softKeyStart) {
				// Start opens the start menu and remembers the screen to return to.
				this.startMenuReturnState = state;
				this.changeState(-1, 12);
			}

			if (keyCode == softKeyBack) {
				switch (state) {
				case 4:
					this.changeState(-1, 3);
					break;
				case 11:
					if (skillHintDue) {
						this.hintShown = true;
						this.setSoftKeys(softKeyNone, softKeyClose);
					} else {
						this.cancelSelection();
						this.changeState(-1, this.previousState);
					}
					break;
				case 12:
					this.changeState(-1, startMenuReturnState);
					break;
				case 14:	
					if (trainingHintDue) {
						this.hintShown = true;
						this.setSoftKeys(softKeyNone, softKeyClose);
					} else {
						this.changeState(-1, 12);
					}
					break;
				case 100:
					this.changeState(-1, 23);
				}
			}

			if (keyCode == softKeyClose) {
				// On the ending screen, Close goes straight to returnToMenu(false). That call
				// resets the campaign to stage 0, saves, and shows the title.
				if (stage == 999) {
				    this.returnToMenu(false);
				} else {
					// State 13 keeps hintShown here so that its own case below can tell a second
					// press from a first.
					if (hintShown) {
						this.hintText = "";
						if (state != 13) {
							this.hintShown = false;
						}
					}

					switch (state) {
					case 5:
					case 6:
					case 7:
					case 8:
						if (state == 7) {
							// Leaving options applies the speed at once and saves the options.
							this.frameDelay = (5 - optionValues[0]) * 30 + 20;
							this.saveProgress();
						}

						// statusHintDue is cleared as the prompt opens, so this prompt is shown at most
						// once.
						if (state==6&&statusHintDue) {
							this.hintShown = true;
							this.statusHintDue = false;
							this.setSoftKeys(softKeyNone, softKeyClose);
						} else {
							this.changeState(-1, lastScreen);
						}
						break;
					case 10:
						// Closing the item screen drops any pending skill training, saves, and
						// returns to the skill menu.
						this.learnedSkill = 0;
						this.saveProgress();
						this.changeState(-1, 11);
						break;
					case 11:
						// Closing the skill hint only restores the menu's Select and Back labels,
						// since the hint text was already cleared above.
						this.setSoftKeys(softKeySelect,softKeyBack);
						break;
					// Coming from anywhere but 14, the first press only raises the prompt if
					// trainingHintDue or skillHintDue is set, and the second press clears hintShown and falls
					// through. Slot 0 is then restored from savedX, savedY and savedFacing,
					// and entity 39, set up on the state 14 confirm, is cleared.
					case 13:
						if (previousState != 14) {
							if (hintShown) {
								this.hintShown = false;
							} else if (trainingHintDue || skillHintDue) {
								this.hintShown = true;
								this.setSoftKeys(softKeyNone, softKeyClose);
								break;
							}
						}
						// The shake timers are cleared unless stateArg is 1.
						if (stateArg != 1) {
							this.bounceTimerX = 0;
							this.bounceTimerY = 0;
						}

						this.cancelSelection();
            			this.unitX[0] = this.savedX;
            			this.unitY[0] = this.savedY;
            			this.actorFacing[0] = this.savedFacing;
            			this.actorState[0] = 10;
            			this.actorFrame[0] = 0;
            			this.actorTimer[0] = 0;
            			this.clearEntity(39);

						// Leaving to the state 10 item screen happens only with playerStats[3]
						// above zero and not when entered from 14. Otherwise progress is saved
						// first.
						if (playerStats[3]>0&&previousState != 14) {
							this.changeState(-1, 10);
						} else {
							this.saveProgress();
							this.changeState(-1, previousState);
						}
						break;
					case 14:	
						// Clearing trainingHintDue makes the state 14 prompt appear only once. Later
						// Back presses go straight to 12.
						this.trainingHintDue = false;
						this.saveProgress();
						this.changeState(-1, 12);
					}
				}
			}

			if (keyCode == softKeyYes) {
				switch (state) {
				case 9:
					// Confirming a data reset also ends any level-up popup. resetProgress restores
					// and saves the defaults, the stage is rebuilt from them, and the title is
					// shown.
					this.levelUpPopup[0] = 0;
					this.resetProgress();
					this.resetStage();
					this.changeState(0, 3);
					break;
				case 29:
					// Choosing to continue after a death goes back to stage info for the same
					// stage.
					this.displayValues[4] = 26;
					this.changeState(-1, 20);
				}
			}

			if (keyCode==softKeyNo) {
				switch (state) {
				case 9://返回
					this.changeState(-1, resetReturnState);
					break;
				case 29:
					// Declining to continue returns to the title with animTick reset.
					this.changeState(0, 3);
				}
			}

			if (keyCode==softKeyContinue) {
				// Each Continue press shows the next page of the current stage's dialog. On each
				// stage's last page, the right key switches to the start label.
				this.dialogPage++;
				if (stage == 0) {
					if (dialogPage == 1)
						dialogLines = this.wrapTextLines("到了什么地方。 嗯？好香的酒啊。 &",false, getWidth() - 4);
					else if (dialogPage == 2)
						dialogLines = this.wrapTextLines("哈哈，果然是上 好的女儿红，身 &",false, getWidth() - 4);
					else if (dialogPage == 3)
						dialogLines = this.wrapTextLines("子暖和多了。前 面是哪里来的蟊 &",false, getWidth() - 4);
					else {
						dialogLines = this.wrapTextLines("贼，尝尝你关爷 爷的厉害。 &",false, getWidth() - 4);
						this.setSoftKeys(softKeyNone, softKeyStartAlt);
					}
				} else if (stage == 1) {
					if (dialogPage == 1)
						dialogLines = this.wrapTextLines("帮蟊贼扰了我的 雅兴。沿着这条  &",false, getWidth() - 4);
					else if (dialogPage == 2)
						dialogLines = this.wrapTextLines("路一直走应该就 能看到敌营。 &",false, getWidth() - 4);
					else if (dialogPage == 3)
						dialogLines = this.wrapTextLines("肚子饿了，先看 看前面有没有什  &",false, getWidth() - 4);
					else if (dialogPage == 4)
						dialogLines = this.wrapTextLines("么东西可以打点 一下。嗯？小贼！ &",false, getWidth() - 4);
					else {
						dialogLines = this.wrapTextLines("还敢前来送死， 吃我一拳！ &",false, getWidth() - 4);
						this.setSoftKeys(softKeyNone, softKeyStartAlt);
					}
				} else if (stage == 2) {
					if (dialogPage == 1)
						dialogLines = this.wrapTextLines("之处也藏有如此 身手之人。看来 &",false, getWidth() - 4);
					else if (dialogPage == 2)
						dialogLines = this.wrapTextLines("往下可不能大意 了。 &",false, getWidth() - 4);
					else {
						dialogLines = this.wrapTextLines("啊! 敌兵追来了！ &",false, getWidth() - 4);
						this.setSoftKeys(softKeyNone, softKeyStartAlt);
					}
				} else if (stage == 3) {
					if (dialogPage == 1)
						dialogLines = this.wrapTextLines("看来这里应该就 是城下了。这个 &",false, getWidth() - 4);
					else if (dialogPage == 2)
						dialogLines = this.wrapTextLines("地方屯兵众多， 看来无法智取就 &",false, getWidth() - 4);
					else {
						dialogLines = this.wrapTextLines("只有强攻了！ &",false, getWidth() - 4);
						this.setSoftKeys(softKeyNone, softKeyStartAlt);
					}
				} else if (stage == 4) {
					// Page 1 of stage 4 wraps 20 px narrower than the other pages.
					if (dialogPage == 1)
						dialogLines = this.wrapTextLines("无一人胆敢要伏 击我！ &",false, getWidth() - 4 - 20);
					else if (dialogPage == 2)
						dialogLines = this.wrapTextLines("哈哈哈哈！今天 关爷爷我就要灭 &",false, getWidth() - 4);
					else {
						dialogLines = this.wrapTextLines("光你们。 &",false, getWidth() - 4);
						this.setSoftKeys(softKeyNone, softKeyStartAlt);
					}
				} else if (stage == 5) {
					if (dialogPage == 1)
						dialogLines = this.wrapTextLines("怎么样还是要先 灭光这群小贼， &",false, getWidth() - 4);
					else {
						dialogLines = this.wrapTextLines("好向我家主公复 命。 &",false, getWidth() - 4);
						this.setSoftKeys(softKeyNone, softKeyStartAlt);
					}
				}
				this.currentText = this.messageText;
			}

			if (keyCode == softKeyStartAlt) {
				if (stage == 0 && dialogPage==4){
					dialogPage = 4;
				} else if (stage == 1&&dialogPage==5){
					dialogPage = 5;
				} else if (stage >= 2 && stage <= 4&&dialogPage==3) {
					dialogPage = 3;
				} else if (stage == 6&&dialogPage==2){
					dialogPage = 2;
				}
				// Start ends the dialog and begins the battle. returnToMenu(true) turns on camera
				// follow and enters state 23.
				this.returnToMenu(true);
			}

			if (keyCode==softKeyConfirm) {
				// After a death, Confirm asks whether to continue.
				if (state == 28) {
					this.changeState(-1, 29);
				} else if (state == 27&&displayValues[0] > 5) {
					// After stage 5, stage becomes 999. softKeyClose then calls returnToMenu(false)
					// instead of running the per-state handling.
					if (stage < 5) {
						stage++;
					} else {
						stage = 999;
						this.endingReached = false;
					}
					this.displayValues[4] = 26;
					if (stage == 999) {
						displayValues[6] -= 10;
					}
					this.changeState(-1, 20);
				}
			}
		}
	}

	/**
	 * Turns a key into an action code. Digit keys 2, 8, 4, 6 and 5 (codes 50, 56, 52, 54, 53) and
	 * the matching game actions become UP 1, DOWN 6, LEFT 2, RIGHT 5 and FIRE 8. Other keys, such
	 * as '*' (42), '#' (35), '1' (49) and '3' (51), keep their raw code.
	 */
	protected void keyPressed(int keyAction) {	
		// Any key on the logo screen skips straight to loading.
		if (state == 1) {
				this.loadingStep = 0;
				this.changeState(0, 2);
				repaint();
				return;
				}

		if (state >= 3) {
			int actionCode = keyAction;
			if(keyAction == 50 || getGameAction(keyAction) == 1) {
				actionCode = 1;
			}
			if(keyAction == 56 || getGameAction(keyAction) == 6) {
				actionCode = 6;
			}
			if(keyAction == 52 || getGameAction(keyAction) == 2) {
				actionCode = 2;
			}
			if(keyAction == 54 || getGameAction(keyAction) == 5) {
				actionCode = 5;
			}
			if(keyAction==53 || getGameAction(keyAction)==8) {
				actionCode = 8;
			}
			// Soft keys are checked before the hintShown test, so while a prompt is up only leftKey
			// and rightKey do anything. A soft key set to softKeyNone (-1) matches no event in
			// handleEvent.
			if (keyAction == -6) {
				// -6 and -7 forward the id currently shown on the left or right soft key, so the
				// same physical key does something different on each screen.
				this.handleEvent(leftKey, this);
				return;
			} else if (keyAction == -7) {
				this.handleEvent(rightKey, this);
				return;
			} else if (!hintShown) {
				// In battle every action code goes to handleKey before the per-screen switch is
				// reached.
				if (state == 23) {
					this.handleKey(actionCode);
					return;
				}
				switch (state) {
				case 3:
					if (actionCode == 8) {
					this.handleEvent(softKeyStart, this);
					return;
					}
					break;
				case 4:
					if (actionCode == 1) {
						// Adding 6 - 1 before the modulo steps up with wrap-around without going
						// negative. For example, row 0 becomes (0 + 5) % 6 = 5.
						this.mainMenuIndex = (byte) ((mainMenuIndex + 6 - 1) % 6);
						this.animTick = 0;
						this.playSound(1);
						return;
					} else if (actionCode == 6) {
						this.mainMenuIndex = (byte) ((mainMenuIndex + 1) % 6);
						this.animTick = 0;
						this.playSound(1);
						return;
					} else if (actionCode == 8) {
						this.handleEvent(softKeySelect, this);
						return;
					}
					break;
				case 5:
					switch (actionCode) {
					// '*' and LEFT turn back a page, '#' and RIGHT turn forward, and FIRE closes
					// help.
					case 42:
					case 2:
						// helpPage is clamped to 0..3 and does not wrap.
						if (helpPage > 0) {
							--helpPage;
						}
						break;
					case 8:
						this.changeState(-1, lastScreen);
						break;
					case 5:
					case 35:
						if (helpPage < 3) {
							++helpPage;
						}
						break;
					}
					return;
				case 6:
					if(actionCode == 8) {
						this.handleEvent(softKeyClose,this);
						return;
					}
					break;
				case 7:
					switch (actionCode) {
					case 2:
					case 42:
					case 35:
					case 5:
					case 8:	
						// On row 0, LEFT or '*' lowers the speed and any other of these keys
						// raises it, within 0 to 5. Rows 1 and 2 toggle on any of them, and row 3
						// opens the reset prompt.
						if (optionCursor == 0) {
							if (actionCode != 2&&actionCode != 42) {
								if (optionValues[0] < 5) {
									optionValues[0]++;
									return;
									}
							} else if (optionValues[0] > 0) {
								optionValues[0]--;
								return;
							}
						} else if (optionCursor == 1) {
							// 1 - value flips between 0 and 1. Turning sound off also stops the
							// tune that is playing.
							optionValues[1] = 1-optionValues[1];
							if (optionValues[1] == 0) {
								this.stopSound();
								return;
							}
						} else if (optionCursor == 2) {
							optionValues[2] = 1 - optionValues[2];
							return;
						} else if (optionCursor == 3) {
							// resetReturnState is the state softKeyNo returns to from state 9.
							this.resetReturnState = this.state;
							this.changeState(-1, 9);
						}
						break;
					case 1:
						this.optionCursor = (byte) ((optionCursor + 4 - 1) % 4);
						this.playSound(1);
						return;
					case 6:
						this.optionCursor = (byte) ((optionCursor +1) % 4);
						this.playSound(1);
						return;
					}
					return;
				case 8:
					if (actionCode == 8) {
						this.changeState(-1, lastScreen);
						return;
					}
					break;
				case 10:
					// The normalized action code goes straight to applyItem. softKeySelect in
					// state 10 passes 8, the same as FIRE.
					this.applyItem(actionCode);
					return;
				case 11:
					switch (actionCode) {
					case 1:
						// skillMenuIndex cycles 0..5. Entry 5 is handled as leaving on confirm.
						if (--skillMenuIndex < 0) {
							skillMenuIndex = 5;
						}
						this.playSound(1);
						return;
					case 6:
						if (++skillMenuIndex > 5) {
							skillMenuIndex = 0;
						}
						this.playSound(1);
						return;
					case 8:
						this.handleEvent(softKeySelect, this);
						break;
					}
					return;
				case 12:
					if (actionCode == 1) {
						// With two rows, stepping up or down both land on the other row.
						startMenuIndex = (byte) ((startMenuIndex + 2 - 1) % 2);
						this.animTick = 0;
						this.playSound(1);
						return;
					} else if (actionCode == 6) {
						startMenuIndex = (byte) ((startMenuIndex + 1) % 2);
						this.animTick = 0;
						this.playSound(1);
						return;
					} else if (actionCode == 8) {
						this.handleEvent(softKeySelect, this);
						return;
					}
					break;
				case 13:
					this.handleKey(actionCode);
					return;
				case 14:
					switch (actionCode) {
					case 1:

						// trainingMove cycles 0..4. Entry 4 is handled as leaving on confirm.
						if (--this.trainingMove < 0) {
							this.trainingMove = 4;
						}
						this.playSound(1);
						return;
					case 6:
						if (++trainingMove > 4) {
							trainingMove = 0;
						}
						this.playSound(1);
						return;
					case 8:
						this.handleEvent(softKeySelect, this);
					}
					break;
				case 19:
					// Any key moves the intro text 20 px further up. drawStory moves on once its
					// last line has passed the top.
					this.displayValues[1] -= 20;
					return;
				case 20:
					if (actionCode == 8) {
						// Each press lowers displayValues[6] by 30, clamped at getHeight()/2 - 233.
						// With a height of 208 that limit is -129.
						if (stage == 999) {
							displayValues[6] -= 30;
							if (displayValues[6] < getHeight() / 2 - 233) {
								displayValues[6] = getHeight() / 2 - 233;
								return;
							}
						} else {
							this.handleEvent(softKeySelect, this);
							return;
						}
					}
					break;
				case 22:
					if (actionCode==8) {
						// FIRE turns pages until the stage's last page (4 for stage 0, 5 for stage
						// 1, 3 for stages 2 to 4, 2 for stage 5) and then starts the battle.
						if (stage == 0 && dialogPage < 4) {
							this.handleEvent(softKeyContinue, this);
							return;
						}
						if (stage == 1 && dialogPage < 5) {
							this.handleEvent(softKeyContinue, this);
							return;
						}
						if (stage >= 2 && stage <= 4 && dialogPage < 3) {
							this.handleEvent(softKeyContinue, this);
							return;
						}
						if (stage == 5 && dialogPage < 2) {
							this.handleEvent(softKeyContinue, this);
							return;
						}
						this.handleEvent(softKeyStartAlt, this);
					}
					return;
				case 27:
					if (actionCode == 8) {
						this.handleEvent(softKeyConfirm, this);
					}
					break;
				case 28:
					if (actionCode==8) {
						this.handleEvent(softKeyConfirm, this);
						return;
					}
					break;
				case 29:
					if (actionCode == 8) {
						this.handleEvent(softKeyYes, this);
						return;
					}
					break;
				case 100:
					if (actionCode == 1) {
						gameMenuIndex = (byte) ((gameMenuIndex + 6 - 1) % 6);
						this.animTick = 0;
						this.playSound(1);
						return;
					} else if (actionCode == 6) {
						gameMenuIndex = (byte) ((gameMenuIndex + 1) % 6);
						this.animTick = 0;
						this.playSound(1);
						return;
					} else if (actionCode == 8) {
						this.handleEvent(softKeySelect, this);
						return;
					}
				}
			}
		}
	}

	/**
	 * Turns an action code into a hero move in battle (23) or training (13). Nothing happens while
	 * the hero is in state 82, 43 or 70. LEFT or RIGHT against the current facing only turns the
	 * hero. A press toward the facing while already walking that way dashes (state 20), and any
	 * other press starts a walk.
	 */
	private void handleKey(int key)
	{
		boolean isMountableJump = false;
		// Moves 2 and 3 in training use slot 39 as the partner. For them RIGHT is ignored, and
		// FIRE also drives slot 39.
		if (trainingMove == 2 || trainingMove == 3)
		{
			isMountableJump = true;
		}

		if (actorState[0] != 82 && actorState[0] != 43 && actorState[0] != 70)
		{
			if (state == 23)
			{
				// '#' opens the skill menu, '*' the status menu
				if (key == 35)
				{
					previousState = state;
					changeState(-1, 11);
				}

				if (key == 42)
				{
					previousState = state;
					changeState(-1, 6);
				}
			}

			switch (key)
			{
				case 1:
					// After state 52 or 53, UP starts the rising attack 54 with 4 hits, provided
					// skill 5 is learned or the player is training. The same happens from the dash
					// state 21. Otherwise UP walks up.
					if (actorState[0] != 52 && actorState[0] != 53 || state != 13 && skillLevels[5] <= 0)
					{
						if (actorState[0] == 21 && (state == 13 || skillLevels[5] > 0))
						{
							actorState[0] = 54;
							actorTimer[0] = 5;
							actorFrame[0] = 1;
							actorHits[0] = 4;
							return;
						}

						// A held slot picks state 13 instead of 12 for the walk.
						if (selectedSlot < 0)
						{
							actorState[0] = 12;
						}
						else
						{
							actorState[0] = 13;
						}

						actorTimer[0] = 4;
						actorDirection[0] = 3;
						return;
					}

					actorState[0] = 54;
					actorTimer[0] = 5;
					actorFrame[0] = 1;
					actorHits[0] = 4;
					return;

				case 2:
					if (actorFacing[0] == 1)
					{
						actorFacing[0] = 2;
						return;
					}

					if (actorState[0] == 12 && actorDirection[0] == 2)
					{
						actorState[0] = 20;
						actorTimer[0] = 10;
						return;
					}

					chooseStartState();
					actorFacing[0] = 2;
					actorDirection[0] = 2;
					return;

				case 5:
					if (state == 13 && isMountableJump)
					{
						break;
					}

					if (actorFacing[0] == 2)
					{
						actorFacing[0] = 1;
						return;
					}

					if (actorState[0] == 12 && actorDirection[0] == 1)
					{
						actorState[0] = 20;
						actorTimer[0] = 10;
						return;
					}

					chooseStartState();
					actorFacing[0] = 1;
					actorDirection[0] = 1;
					return;

				case 6:
					// DOWN mirrors UP. After 52 or 54, or from the dash, it starts the ground
					// attack 53 when skill 3 is learned or the player is training, and otherwise
					// it walks down.
					if (actorState[0] != 52 && actorState[0] != 54 || state != 13 && skillLevels[3] <= 0)
					{
						if (actorState[0] == 21 && (state == 13 || skillLevels[3] > 0))
						{
							actorState[0] = 53;
							actorTimer[0] = 5;
							actorFrame[0] = 6;
							return;
						}

						if (selectedSlot < 0)
						{
							actorState[0] = 12;
						}
						else
						{
							actorState[0] = 13;
						}

						actorTimer[0] = 4;
						actorDirection[0] = 4;
						return;
					}

					actorState[0] = 53;
					actorTimer[0] = 5;
					actorFrame[0] = 6;
					return;

				case 8:
					// No attack starts while the hero shows frame 5.
					if (actorFrame[0] != 5)
					{
						if (state == 23)
						{
							// look for an actor standing close enough to the hero
							if (actorState[0] >= 10 && actorState[0] <= 13)
							{
								// A later index in range overwrites an earlier one, so the highest
								// matching index wins. pickupInReach is not cleared here, so the
								// distance is tested again before use.
								for (int index = 1; index < 37; index++)
								{
									if (unitX[0] >= unitX[index] - 10 && unitX[0] <= unitX[index] + 10 && unitY[0] >= unitY[index] - 6
											&& unitY[0] <= unitY[index] + 6 && actorParams[index] == 2)
									{
										pickupInReach = true;
										pickupSlot = (byte) index;
									}
								}
							}

							// The pickup is eaten (state 48, 2 ticks) only if the remembered slot
							// is still within 10 px across and 6 px deep. Otherwise FIRE attacks.
							if (actorState[0] >= 10 && actorState[0] <= 13 && pickupSlot > 0 && pickupInReach && unitX[0] >= unitX[pickupSlot] - 10
									&& unitX[0] <= unitX[pickupSlot] + 10 && unitY[0] >= unitY[pickupSlot] - 6 && unitY[0] <= unitY[pickupSlot] + 6)
							{
								actorState[0] = 48;
								actorTimer[0] = 2;
								return;
							}

							performAttack();
							return;
						}

						// Outside battle FIRE always attacks, with no pickup check.
						performAttack();
						// Outside battle this also drives actor 39: state 61 if the hero is in
						// state 21, otherwise 60, with a timer of randomRange(7, 12).
						if (isMountableJump && actorFacing[0] == 2 && actorState[39] != 60)
						{
							if (actorState[0] == 21)
							{
								actorState[39] = 61;
							}
							else
							{
								actorState[39] = 60;
							}

							actorTimer[39] = randomRange(7, 12);
						}
					}
					break;

				case 49:
				case 51:
					if (actorFrame[0] != 5)
					{
						// With a slot held, battle charges 100 from heroStats[1]. Training with
						// stateArg other than 1 charges nothing.
						if ((stateArg != 1 && state == 13 || state == 23 && heroStats[1] >= 100) && selectedSlot > -1)
						{
							if (state == 23)
							{
								heroStats[1] -= 100;
								return;
							}
							break;
						}

						// Needs 400 in battle and the hero on the ground.
						if ((stateArg != 1 && state == 13 || state == 23 && heroStats[1] >= 400) && actorHeight[0] <= 0)
						{
							if (state == 23)
							{
								heroStats[1] -= 400;
							}

							actorState[0] = 70;
							actorTimer[0] = 20;
							actorHits[0] = 0;
							return;
						}
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Spends one skill point on the row under skillMenuIndex. Rows 0 to 4 raise the skill slot
	 * that skillOrder maps them to, but only while it is below 10 and below maxSkillLevels. With
	 * no points left, the hint is shown instead. setupLevel runs at the end in every case and
	 * recomputes maximums and damage from the levels.
	 */
	private void applyItem(int itemCode)
	{
		switch (itemCode)
		{
			case 8:
				if (playerStats[3] > 0)
				{
					// skillOrder maps rows 0 to 4 to slots 3, 4, 5, 1 and 2, so row 3 raises slot
					// 1, which sets the maximum health, and row 4 raises slot 2, which sets
					// heroStats[2].
					if (skillMenuIndex < 5 && skillLevels[skillOrder[skillMenuIndex]] < 10)
					{
						playerStats[3]--;
						learnedSkill = skillOrder[skillMenuIndex];
						// This is checked before the level rises, so learnedSkill stays non-zero
						// only when slot 3, 4 or 5 is learned for the first time. Paint state 10
						// reads that to start training.
						if (learnedSkill < 3 || learnedSkill > 7 || skillLevels[skillOrder[skillMenuIndex]] > 0)
						{
							learnedSkill = 0;
						}

						if (skillLevels[skillOrder[skillMenuIndex]] < maxSkillLevels[skillOrder[skillMenuIndex]])
						{
							skillLevels[skillOrder[skillMenuIndex]]++;
						}

						// Slot 1 restores 100 health and slot 2 adds 100 to heroStats[1], capped
						// at heroStats[0] and heroStats[2] respectively.
						if (skillOrder[skillMenuIndex] == 1)
						{
							actorHealth[0] += 100;
							if (actorHealth[0] > heroStats[0])
							{
								actorHealth[0] = heroStats[0];
							}
						}
						else if (skillOrder[skillMenuIndex] == 2)
						{
							heroStats[1] += 100;
							if (heroStats[1] > heroStats[2])
							{
								heroStats[1] = heroStats[2];
							}
						}

						recalcStats();
					}
					else if (skillMenuIndex == 5)
					{
						// A refill row spends a point only when the value is below its maximum,
						// and learnedSkill records which refill happened.
						if (actorHealth[0] < heroStats[0])
						{
							playerStats[3]--;
							actorHealth[0] = heroStats[0];
							learnedSkill = 37;
						}
					}
					else if (skillMenuIndex == 6 && heroStats[1] < heroStats[2])
					{
						playerStats[3]--;
						heroStats[1] = heroStats[2];
						learnedSkill = 38;
					}
				}
				else if (!hintShown)
				{
					hintShown = true;
					setSoftKeys(softKeyNone, softKeyClose);
				}

				setupLevel();
				break;

			default:
				break;
		}
	}

	/**
	 * Loads the splash image, enters state 1 and loops forever. A pass is skipped while
	 * changingState is set. Otherwise it sleeps frameDelay + 10 ms, steps the logic for the
	 * current state, counts down the combo timers, moves the camera and repaints. Any exception
	 * ends the loop, and with it all game logic.
	 */
	public void run()
	{
		try
		{
			splashImage = Image.createImage("/raymobile.png");
			changeState(-1, 1);
			markStartTime();
			while (true)
			{
				if (!changingState)
				{
					if (++animTick > 1000)
					{
						animTick = 0;
					}

					// The sleep comes before the state step, so every state, menus included, ticks
					// at the chosen speed.
					Thread.sleep(frameDelay + 10);

					if (soundCooldown > 0)
					{
						soundCooldown--;
					}

					switch (state)
					{
						case 1:
							// The logo shows for 4 s from markStartTime unless a key skips it.
							if (getElapsedTime() > 4000L)
							{
								loadingStep = 0;
								changeState(0, 2);
							}
							break;

						case 2:
							// sum of all skill levels into slot 6, slot 7 used as loop index
							skillLevels[7] = 1;
							skillLevels[6] = 0;
							skillLevels[7] = 1;
							while (skillLevels[7] < 6)
							{
								skillLevels[6] += skillLevels[skillLevels[7]];
								skillLevels[7]++;
							}
							// Progress is loaded before the assets, and loadAssets ends by
							// entering the title (state 3).
							loadProgress();
							loadAssets();
							break;

						case 13:
							// Training ticks sleep another 10 ms on top of the 30 added on entry.
							Thread.sleep(10L);
							update();
							break;

						case 20:
							if (stage == 999)
							{
								// While the ending text still fills the lower screen, each tick
								// waits 100 ms. Once the last line's y (displayValues[3]) plus 300
								// clears the bottom band, the loop pauses 1 s and pins the scroll
								// at its end.
								if (displayValues[3] + 300 <= getHeight() - 16 - 30)
								{
									Thread.sleep(1000L);
									displayValues[6] = getHeight() / 2 - 233;
									displayValues[4] = 0;
									break;
								}
								Thread.sleep(100L);
							}
							break;

						case 21:
							// Stage loading runs on the loop thread, so the loop is blocked until
							// the images are in and state 22 has been entered.
							loadStageResources(2);
							break;

						case 23:
							// Plays the current tune again whenever Sound.getState() returns
							// anything but 0, which keeps the battle tune going.
							if (curPlayingSoundChannel >= 0 && sounds[curPlayingSoundChannel].getState() != 0)
							{
								playSound(curPlayingSoundChannel);
							}

							followOnce[0] = 1;
							followOnce[1] = 1;
							update();

							// Grouped as (missionCompleted && stage < 5) || (stage 5 with section
							// 10 and neither key nor torch held). Either way the hero is put into
							// state 54 and the stage ends through state 26.
							if (missionCompleted && stage < 5 || stage == 5 && section == 10 && !bossAAlive && !bossBAlive)
							{
								actorState[0] = 54;
								actorTimer[0] = 5;
								actorFrame[0] = 1;
								actorHits[0] = 4;
								changeState(-1, 26);
							}
							break;

						// States 25 and 24 form a pause: 25 turns into 24 and 24 returns to
						// resumeState, and update is not called on either tick.
						case 24:
							state = resumeState;
							break;

						case 25:
							state = 24;
							break;

						case 26:
							// State 26 keeps updating until the hero's timer runs down, then adds
							// the battle frames to the time total and shows the stage result.
							if (actorTimer[0] <= 1)
							{
								timeStats[7] += timeStats[0];
								if (timeStats[7] > 3600)
								{
									timeStats[8]++;
									timeStats[7] -= 3600;
								}

								timeStats[0] = 0;
								actorCooldown[0] = 0;
								changeState(-1, 27);
								break;
							}
							update();
							break;

						default:
							break;
					}

					// hitInfo[8] is the milestone-text timer.
					if (hitInfo[8] > 0)
					{
						hitInfo[8]--;
					}

					// hitInfo[0] counts down the combo window that updateCombo sets (10 ticks, or
					// 25 after the rising attack). Below 1, the hit count and the milestone are
					// cleared.
					if (--hitInfo[0] < 1)
					{
						hitInfo[1] = 0;
						hitInfo[8] = 0;
					}

					// Re-arms updateCombo so that at most one hit per tick is added to the combo.
					hitInfo[2] = 1;

					if (state >= 23 && state < 26)
					{
						// Once the view has scrolled to the current section's start, that start
						// becomes the left limit, so neither the hero nor the view can go back
						// past it.
						if (scrollX >= sectionStarts[stage][section + 1] * 12)
						{
							minX = sectionStarts[stage][section + 1] * 12;
						}

						// keep the hero inside the middle third of the screen
						if (cameraFollows)
						{
							// Width 176 gives a left edge of 74 px and a right edge of 101 px from
							// scrollX. The view moves 2 px a frame, and not past minX or the level's end.
							if (unitX[0] - scrollX < getWidth() / 3 + 16 && scrollX > minX)
							{
								scrollX -= 2;
							}
							else if (unitX[0] - scrollX > (getWidth() << 1) / 3 - 16 && scrollX < sectionEndX - getWidth())
							{
								scrollX += 2;
							}
						}
					}

					repaint();
				}
			}
		}
		catch (Exception exception)
		{
			return;
		}
	}

	/**
	 * Does nothing while changingState is set. A pending hint replaces the whole screen. Otherwise
	 * the state's draw method runs, and soft keys are drawn on top except in states 23 to 25.
	 * Exceptions end the paint quietly, so one bad frame does not stop the canvas.
	 */
	protected void paint(Graphics graphics)
	{
		if (!changingState)
		{
			int lineCount = 0;

			if (directGraphics == null)
			{
				directGraphics = DirectUtils.getDirectGraphics(graphics);
			}

			try
			{
				if (hintShown)
				{
					// The hint text is built once and reused until hintText is emptied again.
					if (hintText.equals(""))
					{
						switch (state)
						{
							case 10:
								// lineCount selects which '&'-separated hint is shown: 2 on the
								// item screen, 1 for the skill menu and 3 for training.
								lineCount = 2;
								break;

							case 11:
								// States 11 and 13 clear skillHintDue, so a second pause in state 13
								// shows hint 3 and disables keys.
								skillHintDue = false;
								lineCount = 1;
								break;

							case 13:
								if (skillHintDue)
								{
									skillHintDue = false;
									lineCount = 1;
									break;
								}
								trainingHintDue = false;
								lineCount = 3;
								break;

							case 14:
								lineCount = 3;
								break;

							default:
								break;
						}

						// skip to the hint with index lineCount in the '&' separated list
						int pos = -1;
						for (int lineIndex = 0; lineIndex < lineCount; lineIndex++)
						{
							pos++;
							pos = "\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u72b6\u6001\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb*\u952e &\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u6280\u80fd\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb#\u952e &\u6280\u80fd\u70b9\u6570\u4e0d\u591f\uff0c\u8bf7 \u7ee7\u7eed\u52aa\u529b\u5347\u7ea7\uff0c\u4ee5 \u83b7\u5f97\u66f4\u591a\u7684\u6280\u80fd\u70b9 \u6570 &\u60a8\u5b8c\u6210\u8bad\u7ec3\u6a21\u5f0f\u4e86 \u4e48\uff1f\u5982\u679c\u60a8\u9700\u8981\u8fdb \u884c\u66f4\u591a\u7684\u8bad\u7ec3\uff0c\u8bf7 \u6309\u7167\u987a\u5e8f\u4ece\u4e3b\u83dc\u5355 \u4e2d\u9009\u62e9\u201c\u5f00\u59cb\u201d\uff0d \u201c\u8bad\u7ec3\u6a21\u5f0f\u201d &"
									.indexOf("&", pos);
						}

						// pos steps past the '&' found, the hint up to the next '&' is cut out,
						// and a closing '&' is appended so that wrapTextLines ends its paragraph
						// there.
						StringBuffer buffer = new StringBuffer();
						pos++;
						hintLines = wrapTextLines(buffer.append("\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u72b6\u6001\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb*\u952e &\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u6280\u80fd\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb#\u952e &\u6280\u80fd\u70b9\u6570\u4e0d\u591f\uff0c\u8bf7 \u7ee7\u7eed\u52aa\u529b\u5347\u7ea7\uff0c\u4ee5 \u83b7\u5f97\u66f4\u591a\u7684\u6280\u80fd\u70b9 \u6570 &\u60a8\u5b8c\u6210\u8bad\u7ec3\u6a21\u5f0f\u4e86 \u4e48\uff1f\u5982\u679c\u60a8\u9700\u8981\u8fdb \u884c\u66f4\u591a\u7684\u8bad\u7ec3\uff0c\u8bf7 \u6309\u7167\u987a\u5e8f\u4ece\u4e3b\u83dc\u5355 \u4e2d\u9009\u62e9\u201c\u5f00\u59cb\u201d\uff0d \u201c\u8bad\u7ec3\u6a21\u5f0f\u201d &"
								.substring(pos,
								"\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u72b6\u6001\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb*\u952e &\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u6280\u80fd\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb#\u952e &\u6280\u80fd\u70b9\u6570\u4e0d\u591f\uff0c\u8bf7 \u7ee7\u7eed\u52aa\u529b\u5347\u7ea7\uff0c\u4ee5 \u83b7\u5f97\u66f4\u591a\u7684\u6280\u80fd\u70b9 \u6570 &\u60a8\u5b8c\u6210\u8bad\u7ec3\u6a21\u5f0f\u4e86 \u4e48\uff1f\u5982\u679c\u60a8\u9700\u8981\u8fdb \u884c\u66f4\u591a\u7684\u8bad\u7ec3\uff0c\u8bf7 \u6309\u7167\u987a\u5e8f\u4ece\u4e3b\u83dc\u5355 \u4e2d\u9009\u62e9\u201c\u5f00\u59cb\u201d\uff0d \u201c\u8bad\u7ec3\u6a21\u5f0f\u201d &"
								.indexOf("&", pos))).append("&").toString(), true, getWidth() - 4);
						hintText = messageText;
					}

					// The hint page uses the same background and banner as the reset prompt in
					// state 9.
					drawBackground(graphics, backgroundId);
					drawBanner(graphics, "\u63d0\u793a", 2);
					drawWrappedText(graphics, hintText, hintLines, 4, 30, 14, Graphics.LEFT | Graphics.TOP);
					paintSoftKeys(graphics);
					return;
				}

				switch (state)
				{
					case 1:
						drawLogo(graphics);
						break;

					case 2:
						drawLoadingBar(graphics);
						break;

					case 3:
						drawPicture(graphics);
						break;

					case 4:
					case 11:
					case 12:
					case 14:
					case 100:
						drawMenu(graphics);
						break;

					case 5:
						drawHelp(graphics);
						break;

					case 6:
						drawStatus(graphics);
						break;

					case 7:
						drawOptions(graphics);
						break;

					case 8:
						drawAbout(graphics);
						break;

					case 9:
						drawBackground(graphics, backgroundId);
						drawBanner(graphics, "\u63d0\u793a", 2);
						drawWrappedText(graphics, dialogText, confirmLines, 4, 30, 14, Graphics.LEFT | Graphics.TOP);
						break;

					case 10:
						drawSkillMenu(graphics);
						// This side effect runs in paint, so training starts on the next repaint
						// after applyItem sets learnedSkill. Any held slot is dropped first.
						if (learnedSkill > 0 && skillMenuIndex < 5)
						{
							// learnedSkill is non-zero here only for rows 0 to 2, so trainingMove
							// becomes 1 to 3, the three trainable specials.
							trainingMove = (byte) (skillMenuIndex + 1);
							if (selectedSlot > -1)
							{
								actorState[selectedSlot] = 42;
								actorTimer[selectedSlot] = 15;
								selectedSlot = -1;
							}

							savedX = unitX[0];
							savedY = unitY[0];
							savedFacing = actorFacing[0];
							actorState[0] = 10;
							actorFrame[0] = 0;
							actorTimer[0] = 0;
							actorFacing[0] = 2;
							actorTypes[39] = 31;
							actorFrame[39] = 1;
							actorState[39] = 12;
							changeState(-1, 13);
							learnedSkill = 0;
						}
						break;

					case 13:
						drawTraining(graphics);
						break;

					case 19:
						drawStory(graphics);
						break;

					case 20:
						drawStageInfo(graphics);
						break;

					case 21:
						drawStageLoading(graphics);
						break;

					case 22:
						drawTransition(graphics);
						break;

					case 23:
						drawBattle(graphics);
						break;

					case 26:
						drawStageResult(graphics);
						break;

					case 27:
						drawStageResult(graphics);
						// displayValues[0] counts result frames, and handleEvent accepts Confirm
						// only once it passes 5.
						displayValues[0]++;
						// The text position is reset each frame with randomRange(-3, 4), which makes
						// the text shake.
						displayValues[8] = getHeight() / 2 + randomRange(-3, 4);
						drawOutlinedText(graphics, "\u606d\u559c\u8fc7\u5173", getWidth() / 2, displayValues[8] - 7 + 2,
								Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 16767744, Graphics.HCENTER | Graphics.TOP);
						break;

					case 28:
						displayValues[8] = getHeight() / 2 + randomRange(-3, 4);
						drawBattle(graphics);
						drawOutlinedText(graphics, "\u6218\u6b7b\u6c99\u573a", getWidth() / 2, displayValues[8] - 20 + 2,
								Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 16767744, Graphics.HCENTER | Graphics.TOP);
						break;

					case 29:
						drawContinuePrompt(graphics);
						drawOutlinedText(graphics, "\u7ee7 \u7eed\uff1f", getWidth() / 2,
								getHeight() / 2 - 40 + 2, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 16767744, Graphics.HCENTER | Graphics.TOP);
						break;

					default:
						break;
				}

				// States 23 to 25 draw no soft keys.
				if (state >= 3 && state != 23 && state != 24 && state != 25)
				{
					paintSoftKeys(graphics);
				}
				return;
			}
			catch (Exception exception)
			{
				return;
			}
		}
	}

	private void drawLogo(Graphics graphics)
	{
		clearScreen(graphics, 16777215);
		graphics.drawImage(splashImage, getWidth() / 2 - 61, getHeight() / 2 - 46, Graphics.LEFT | Graphics.TOP);
	}

	private void drawLoadingBar(Graphics graphics)
	{
		drawLogo(graphics);
		// The bar stays hidden until the first six records, the tunes plus two hero frames, are
		// loaded.
		if (loadingStep >= 6)
		{
			int barWidth;
			// The bar is hidden below loadingStep 6 and is full at 29. For width 176 and loadingStep
			// 15: 151 × 15 / 29 = 78 px.
			if ((barWidth = (getWidth() - 25) * loadingStep / 29) > getWidth() - 25)
			{
				barWidth = getWidth() - 25;
			}

			graphics.setColor(9962496);
			graphics.fillRect(11, getHeight() - 17, getWidth() - 24, 7);
			graphics.setColor(0);
			graphics.drawRect(11, getHeight() - 17, getWidth() - 24, 7);
			graphics.setColor(16750848);
			graphics.fillRect(12, getHeight() - 16, barWidth, 6);
		}
	}

	private void drawPicture(Graphics graphics)
	{
		drawBackground(graphics, backgroundId);
		// The title image is centred 4 px above the middle of the screen.
		graphics.drawImage(titleImage, getWidth() / 2, getHeight() / 2 - 4, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawBanner(Graphics graphics, String text, int y)
	{
		// The panel is 80 px wide and centred, with the text 2 px below the given top y.
		drawFramedPanel(graphics, (getWidth() - 80) / 2, y, 80, 16);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(16777215);
		graphics.drawString(text, getWidth() / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
	}

    /* Scene backgrounds */
    private void drawBackground(Graphics graphics, int colorIndex) {
        // Three groups of five colours, one per backgroundId. The first colour fills the screen,
        // and the other four paint single-pixel stripes 14 to 11 px above the bottom.
        int[] colors = {0, 2302229, 5722420, 9537109, 12957811,
                3024491, 3616624, 4868218, 7236486, 11970688, 9962496, 9904414, 11022364, 12611140, 14134636};
        graphics.setColor(colors[colorIndex * 5 + 0]);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(colors[colorIndex * 5 + 4]);
        graphics.fillRect(0, getHeight() - 11, getWidth(), 1);
        graphics.setColor(colors[colorIndex * 5 + 3]);
        graphics.fillRect(0, getHeight() - 12, getWidth(), 1);
        graphics.setColor(colors[colorIndex * 5 + 2]);
        graphics.fillRect(0, getHeight() - 13, getWidth(), 1);
        graphics.setColor(colors[colorIndex * 5 + 1]);
        graphics.fillRect(0, getHeight() - 14, getWidth(), 1);
        // The fixed colours below paint the floor band in the bottom 10 px, and the strip from
        // menuImage is then drawn over it at the centre.
        graphics.setColor(13146176);
        graphics.fillRect(0, getHeight(), getWidth(), 1);
        graphics.setColor(11044928);
        graphics.fillRect(0, getHeight() - 1, getWidth(), 1);
        graphics.fillRect(0, getHeight() - 4, getWidth(), 1);
        graphics.fillRect(0, getHeight() - 6, getWidth(), 1);
        graphics.setColor(9986112);
        graphics.fillRect(0, getHeight() - 3, getWidth(), 2);
        graphics.setColor(8937536);
        graphics.fillRect(0, getHeight() - 5, getWidth(), 1);
        graphics.setColor(14202976);
        graphics.fillRect(0, getHeight() - 7, getWidth(), 1);
        graphics.setColor(15190131);
        graphics.fillRect(0, getHeight() - 9, getWidth(), 2);
        graphics.setColor(15259784);
        graphics.fillRect(0, getHeight() - 10, getWidth(), 1);
        drawSprite(graphics, menuImage, getWidth() / 2 - 22, getHeight() - 19, 0, 8, 44, 18);
    }

    /* Menu screens */
    private void drawMenu(Graphics graphics) {
        // Shared by the main, skill, start, training and game menus. state picks the selected
        // index, the row count, the '&'-terminated labels and an optional banner.
        int scrolling = 0;
        int rows = 0;
        byte selected = 0;
        byte scrollThreshold = 6;
        byte scrollOffset = 0;
        String labels = "";
        String bannerText = "";
        String titleText = "";
        switch (state) {
            case 4:
                selected = mainMenuIndex;
                rows = 6;
                labels = "\u5f00\u59cb&\u8bf4\u660e&\u72b6\u6001&\u9009\u9879&\u5173\u4e8e&\u9000\u51fa&";
                bannerText = "";
                titleText = "\u8bf4\u660e";
                break;
            case 11:
                selected = skillMenuIndex;
                rows = 6;
                labels = "\u6d51\u5143\u4e00\u51fb&\u731b\u864e\u51fa\u95f8&\u6012\u9876\u4e5d\u5929&\u751f\u547d+&\u7cbe\u795e+&\u9000\u51fa&";
                bannerText = "";
                titleText = "\u6d51\u5143\u4e00\u51fb";
                break;
            case 12:
                selected = startMenuIndex;
                rows = 2;
                labels = "\u6218\u5f79\u6a21\u5f0f&\u8bad\u7ec3\u6a21\u5f0f&";
                bannerText = "\u5f00\u59cb";
                titleText = "\u6218\u5f79\u6a21\u5f0f";
                break;
            case 14:
                selected = trainingMove;
                rows = 5;
                labels = "\u9752\u9f99\u72c2\u5578&\u6d51\u5143\u4e00\u51fb&\u731b\u864e\u51fa\u95f8&\u6012\u9876\u4e5d\u5929&\u9000\u51fa&";
                bannerText = "";
                titleText = "\u6d51\u5143\u4e00\u51fb";
                break;
            case 100:
                selected = gameMenuIndex;
                rows = 6;
                labels = "\u7ee7\u7eed&\u8bf4\u660e&\u72b6\u6001&\u9009\u9879&\u5173\u4e8e&\u9000\u51fa&";
                bannerText = "";
                titleText = "\u8bf4\u660e";
                break;
        }
        int labelIndex = -1;
        drawBackground(graphics, backgroundId);
        if (!bannerText.equals("")) {

            // With a banner, the block is 30 px of banner plus 18 px per row, centred above the 16
            // px band. For the two-row start menu on a 208 px screen, (192 - 66) / 2 + 30 = 93,
            // and the banner sits at 63.
            baseY = (getHeight() - 16 - (30 + 18 * rows)) / 2 + 30;
            if (baseY >= 0) {
                drawBanner(graphics, bannerText, baseY - 30);
            } else {
                drawBanner(graphics, bannerText, 0);
                scrolling = 1;
                baseY = 4;
            }

        } else {
            // Without a banner one more row fits before scrolling starts. Six rows on 208 px give
            // (192 - 96) / 2 + 2 = 50.
            scrollThreshold++;
            baseY = (getHeight() - 16 - 16 * rows) / 2 + 2;
            if (baseY < 0) {
                scrolling = 1;
                baseY = 4;
            }
        }
        int xShift = 0;
        byte row = 0;
        int itemHeight = 16;
        // Panels are 34 px wider than titleText, so every row of a menu gets the same width.
        int panelWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(titleText) + 34;
        // rowPitch is a field every screen overwrites with its own row pitch. Here it is 18: a 16 px
        // panel plus a 2 px gap.
        rowPitch = itemHeight + 2;
        if (selected >= scrollThreshold) {

            // Scrolls one row pitch for each row the selection sits past the threshold: offset =
            // rowPitch × (selected - scrollThreshold + 1).
            scrollOffset = (byte) (rowPitch * (selected - scrollThreshold + 1));
        }
        byte index = 0;
        // While scrolling, rows whose top lies below rowPitch * scrollThreshold are not drawn, which
        // caps the visible window. Rows scrolled above the top are still drawn.
        for (; index < rows && (scrolling == 0 || baseY - scrollOffset + rowPitch * row <= rowPitch * scrollThreshold); row++, index++) {
            drawFramedPanel(graphics, (getWidth() - panelWidth) / 2 - xShift, baseY - 6 - scrollOffset + rowPitch * row, panelWidth, itemHeight);
            graphics.setColor(16767744);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // labels.indexOf(38) finds the next '&'. labelIndex is left on it, and this increment
            // skips it for the next row.
            labelIndex++;
            // labels are '&'-terminated
            graphics.drawString(labels.substring(labelIndex, labelIndex = labels.indexOf(38, labelIndex)), getWidth() / 2, baseY - 6 - scrollOffset + rowPitch * row + 2, Graphics.HCENTER | Graphics.TOP);
            int blink = 0;
            // The corner sprites of the selected row switch to the source 6 px to the right on two
            // ticks out of three, which makes them blink.
            if (animTick % 3 > 0 && selected == index) {
                blink = 6;
            }
            drawSprite(graphics, spriteSheet, (getWidth() - panelWidth - xShift) / 2 + 5, baseY - 6 - scrollOffset + itemHeight / 2 - 3 + rowPitch * row, 33 + blink, 35, 6, 6);
            drawSprite(graphics, spriteSheet, (getWidth() - panelWidth - xShift) / 2 + panelWidth - 11, baseY - 6 - scrollOffset + itemHeight / 2 - 3 + rowPitch * row, 33 + blink, 35, 6, 6);
            if (selected == index) {
                drawSprite(graphics, menuImage, (getWidth() - panelWidth) / 2 - xShift - 26, baseY - 6 - scrollOffset + itemHeight / 2 - 4 + rowPitch * row, 0, 0, 25, 8);
                drawSprite(graphics, menuImage, (getWidth() - panelWidth) / 2 - xShift + panelWidth + 1, baseY - 6 - scrollOffset + itemHeight / 2 - 4 + rowPitch * row, 25, 0, 25, 8);
            }
            // The scroll arrows are shown on three ticks out of six while the list is scrolling.
            if (scrolling != 0 && animTick % 6 > 2) {// scroll arrows
                drawSprite(graphics, spriteSheet, getWidth() - 7, baseY + 5, 33, 28, 11, 7);
                drawSprite(graphics, spriteSheet, getWidth() - 7, baseY + rowPitch * scrollThreshold - 10, 44, 28, 11, 7);
            }
        }
    }

    /* Help screen */
    private void drawHelp(Graphics graphics) {
        final int textX = 14;
        drawBackground(graphics, backgroundId);
        drawBanner(graphics, "\u8bf4\u660e", 2);
        graphics.setColor(16767744);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // helpPage selects help pages 0 to 3. Any other value draws only the banner and the page
        // arrows.
        switch (helpPage) {
            case 0:
                graphics.drawString("移动：方向键", textX, 25, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("/2；4；6；8", textX, 39, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("攻击/吃：5", textX, 53, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("青龙狂啸：1，3", textX, 67, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("状态：*", textX, 81, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("技能：#", textX, 95, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                graphics.drawString("呼叫菜单：左软键", textX, 25, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("战役模式：必须完", textX, 39, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("成每一个章节的任", textX, 53, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("务，您可以通过经", textX, 67, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("验值来提升关羽的", textX, 81, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("等级。", textX, 95, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                graphics.drawString("技巧：在关羽使用", textX, 25, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("青龙狂啸（数字键", textX, 39, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("1，3）时气力条会", textX, 53, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("减少，您可以利用", textX, 67, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("连续快速的攻击将", textX, 81, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("其重新填满。", textX, 95, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                graphics.drawString("恢复：您可以利用", textX, 25, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("技能点数来增加生", textX, 39, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("命和气力的最大值。", textX, 53, Graphics.LEFT | Graphics.TOP);
                break;
        }
        // Page arrows appear only where another page exists.
        if (helpPage > 0) {
            drawSprite(graphics, spriteSheet, 2, getHeight() - 16 - 7, 44, 8, 10, 5);
        }
        if (helpPage < 3) {
            drawSprite(graphics, spriteSheet, getWidth() - 2 - 10, getHeight() - 16 - 7, 44, 14, 10, 5);
        }
    }

    /* Options screen with slider and toggles */
    private void drawOptions(Graphics graphics) {
        String onOffLabel = "开/关";
        drawBackground(graphics, backgroundId);
        // Four rows 19 px apart below a banner, with the whole block centred above the 16 px band:
        // speed bar, sound toggle, vibration toggle and the reset row.
        baseY = (getHeight() - 16 - 101) / 2 + 25;
        int titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("选项") + 40;
        drawBanner(graphics, "\u9009\u9879", baseY - 25);
        int rightEdge = getWidth() - 8;
        int rowHeight = 16;
        rowPitch = rowHeight + 3;
        for (byte row = 0; row < 4; row++) {
            drawFramedPanel(graphics, (getWidth() - rightEdge) / 2, baseY + rowPitch * row, rightEdge, rowHeight);
            int blink = 0;
            if (animTick % 3 > 0 && optionCursor == row) {
                blink = 6;
            }
            drawSprite(graphics, spriteSheet, (getWidth() - rightEdge) / 2 + 5, baseY + rowHeight / 2 - 3 + rowPitch * row, 33 + blink, 35, 6, 6);
            drawSprite(graphics, spriteSheet, (getWidth() - rightEdge) / 2 + rightEdge - 11, baseY + rowHeight / 2 - 3 + rowPitch * row, 33 + blink, 35, 6, 6);
        }
        graphics.setColor(16767744);
        graphics.drawString("速度", 22, baseY + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("声音", 22, baseY + rowPitch + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("振动", 22, baseY + (rowPitch << 1) + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("重置数据", getWidth() / 2, baseY + rowPitch * 3 + 2, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0x24, 0x49, 0);
        graphics.drawString(onOffLabel, getWidth() - 22, baseY + rowPitch + 2, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(onOffLabel, getWidth() - 22, baseY + (rowPitch << 1) + 2, Graphics.TOP | Graphics.RIGHT);
        // Five dark slots 4 px apart, after which the first optionValues[0] of them are lit, so
        // speed 3 lights slots 0 to 2.
        for (byte bar = 0; bar < 5; bar++) {
            graphics.setColor(0x24, 0x49, 0);
            graphics.fillRect(getWidth() - 48 + (bar << 2), baseY + 5, 3, 7);
        }
        for (byte level = 1; level <= optionValues[0]; level = (byte) (level + 1)) {
            graphics.setColor(0, 255, 0);
            graphics.fillRect(getWidth() - 48 + (level - 1 << 2), baseY + 5, 3, 7);
        }
        graphics.setColor(16777215);
        // White minus and plus marks flank the speed bar.
        graphics.drawLine(getWidth() - 55, baseY + 8, getWidth() - 55 + 4, baseY + 8);
        graphics.drawLine(getWidth() - 27, baseY + 8, getWidth() - 27 + 4, baseY + 8);
        graphics.drawLine(getWidth() - 25, baseY + 6, getWidth() - 25, baseY + 6 + 4);

        // The combined on/off label is drawn first. The active word is then drawn over the
        // matching end in white: off at the right edge, on at the left end of the label.
        if (optionValues[1] == 0) {
            graphics.drawString("关", getWidth() - 22, baseY + rowPitch + 2, Graphics.TOP | Graphics.RIGHT);
        } else {
            graphics.drawString("开", getWidth() - 22 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(onOffLabel), baseY + rowPitch + 2, Graphics.LEFT | Graphics.TOP);
        }
        if (optionValues[2] == 0) {
            graphics.drawString("关", getWidth() - 22, baseY + (rowPitch << 1) + 2, Graphics.TOP | Graphics.RIGHT);
        } else {
            graphics.drawString("开", getWidth() - 22 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(onOffLabel), baseY + (rowPitch << 1) + 2, Graphics.LEFT | Graphics.TOP);
        }
        drawSprite(graphics, spriteSheet, 10, getHeight() - 16 - 7, 44, 8, 10, 5);
        drawSprite(graphics, spriteSheet, getWidth() - 10 - 10, getHeight() - 16 - 7, 44, 14, 10, 5);
    }

    /* Status screen */
    private void drawStatus(Graphics graphics) {
        final int xOffset = 0;
        drawBackground(graphics, backgroundId);
        // The block is 113 px tall and centred above the band, so a 208 px screen gives (192 -
        // 113) / 2 + 20 = 59.
        baseY = (getHeight() - 16 - 113) / 2 + 20;
        int titleWidth;
        if (lastScreen != 23) {
            titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("\u72b6\u6001") + 40;
            drawBanner(graphics, "\u72b6\u6001", baseY - 18);
        } else {
            titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("\u72b6\u6001") + 40;
            drawBanner(graphics, "\u72b6\u6001", baseY - 18);
        }
        // Everything below is drawn in a 120 px column moved to the screen centre. The last line
        // undoes the translation so later drawing is not shifted.
        graphics.translate((getWidth() - 120) / 2, 0);
        int rightEdge = getWidth() - 12;
        int rowHeight = 15;
        rowPitch = rowHeight + 1;
        drawFramedPanel(graphics, (-xOffset) / 2 + 1, baseY, 40 + xOffset, rowHeight);
        drawFramedPanel(graphics, 40 + xOffset / 2, baseY, 81, rowHeight);
        drawFramedPanel(graphics, (-xOffset) / 2 + 1, baseY + rowPitch, 120 + xOffset, rowHeight);

        drawFramedPanel(graphics, (-xOffset) / 2 + 1, baseY + (rowPitch << 1), 120 + xOffset, rowHeight);
        drawFramedPanel(graphics, (-xOffset) / 2 + 1, baseY + rowPitch * 3, 120 + xOffset, 20);

        drawFramedPanel(graphics, (-xOffset) / 2 + 1, baseY + rowPitch * 3 + 21, 120 + xOffset, 20);
        graphics.setColor(16767744);
        graphics.drawString("等级", 10 - xOffset / 2 - 6, baseY + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("经验", 44 + xOffset / 2, baseY + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("最大连击", 10 - xOffset / 2, baseY + rowPitch + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("歼灭", 10 - xOffset / 2, baseY + (rowPitch << 1) + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("生命", 10 - xOffset / 2, baseY + rowPitch * 3 + 2 + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("精神", 10 - xOffset / 2, baseY + rowPitch * 3 + 21 + 2 + 2, Graphics.LEFT | Graphics.TOP);
        // displayValues[9..12] serve as a scratch digit buffer here. playerStats[0] is shown as two
        // digits, so 0..99 display as intended.
        displayValues[9] = playerStats[0] / 10;
        displayValues[10] = playerStats[0] % 10;
        for (int digit = 0; digit < 2; digit++) {
            drawDigit(graphics, 26 + digit * 5 + xOffset / 2, baseY + 4, displayValues[9 + digit]);
        }
        // Experience and the target for the level appear as four digits each, with a separator
        // sprite between them.
        displayValues[9] = playerStats[1] / 1000;
        displayValues[10] = playerStats[1] / 100 % 10;
        displayValues[11] = playerStats[1] / 10 % 10;
        displayValues[12] = playerStats[1] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 66 + digit * 5 + xOffset / 2 + 2, baseY + 4, displayValues[9 + digit]);
        }
        displayValues[9] = playerStats[2] / 1000;
        displayValues[10] = playerStats[2] / 100 % 10;
        displayValues[11] = playerStats[2] / 10 % 10;
        displayValues[12] = playerStats[2] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 92 + digit * 5 + xOffset / 2 + 2, baseY + 4, displayValues[9 + digit]);
        }
        drawSprite(graphics, spriteSheet, 87 + xOffset / 2 + 2, baseY + 5, 55, 8, 5, 5);

        // bestCombo is a byte, so three digits cover its non-negative range of 0..127.
        displayValues[9] = bestCombo / 100;
        displayValues[10] = bestCombo / 10 % 10;
        displayValues[11] = bestCombo % 10;
        for (int digit = 0; digit < 3; digit++) {
            drawDigit(graphics, 90 + digit * 7 + xOffset / 2, baseY + rowPitch + 5, displayValues[9 + digit]);
        }
        // killCounts[4..11] are drawn as eight single digits, 7 px apart and starting at x 55. Each
        // entry is expected to be 0..9.
        for (int digit = 4; digit < 12; digit++) {
            drawDigit(graphics, 27 + digit * 7 + xOffset / 2, baseY + (rowPitch << 1) + 5, killCounts[digit]);
        }
        displayValues[9] = actorHealth[0] / 1000;
        displayValues[10] = actorHealth[0] / 100 % 10;
        displayValues[11] = actorHealth[0] / 10 % 10;
        displayValues[12] = actorHealth[0] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 31 + digit * 5 + xOffset / 2 + 20, baseY + rowPitch * 3 + 2, displayValues[9 + digit]);
        }
        displayValues[9] = heroStats[0] / 1000;
        displayValues[10] = heroStats[0] / 100 % 10;
        displayValues[11] = heroStats[0] / 10 % 10;
        displayValues[12] = heroStats[0] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 61 + digit * 5 + xOffset / 2 + 20, baseY + rowPitch * 3 + 2, displayValues[9 + digit]);
        }
        drawSprite(graphics, spriteSheet, 55 + xOffset / 2 + 20, baseY + rowPitch * 3 + 3, 55, 8, 5, 5);

        // Bars scale at one pixel per 150 points (value * 2 / 300). For example, heroStats[0] of
        // 1500 gives an outer bar of 10 + 2 = 12 px, and actorHealth[0] of 750 gives a 5 px inner
        // bar. The extra 2 px, with the inner bar starting 1 px right and 2 px lower, leaves a
        // border around it.
        int healthBar = actorHealth[0] << 1;
        displayValues[9] = healthBar / 300;
        displayValues[10] = (heroStats[0] << 1) / 300 + 2;
        graphics.setColor(146, 0, 0);
        graphics.fillRect(getWidth() / 2 - 39 + 5 + xOffset / 2 + 20 + 10, baseY + rowPitch * 3 + 10, displayValues[10], 8);
        if (displayValues[9] > 0) {
            graphics.setColor(255, 36, 85);
            graphics.fillRect(getWidth() / 2 - 38 + 5 + xOffset / 2 + 20 + 10, baseY + rowPitch * 3 + 12, displayValues[9], 4);
        }
        displayValues[9] = heroStats[1] / 1000;
        displayValues[10] = heroStats[1] / 100 % 10;
        displayValues[11] = heroStats[1] / 10 % 10;
        displayValues[12] = heroStats[1] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 31 + digit * 5 + xOffset / 2 + 20, baseY + rowPitch * 3 + 21 + 2, displayValues[9 + digit]);
        }
        displayValues[9] = heroStats[2] / 1000;
        displayValues[10] = heroStats[2] / 100 % 10;
        displayValues[11] = heroStats[2] / 10 % 10;
        displayValues[12] = heroStats[2] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 61 + digit * 5 + xOffset / 2 + 20, baseY + rowPitch * 3 + 21 + 2, displayValues[9 + digit]);
        }
        drawSprite(graphics, spriteSheet, 55 + xOffset / 2 + 20, baseY + rowPitch * 3 + 21 + 3, 55, 8, 5, 5);

        // The second bar uses the same scaling, with heroStats[1] inside heroStats[2].
        healthBar = heroStats[1] << 1;
        displayValues[9] = healthBar / 300;
        displayValues[10] = (heroStats[2] << 1) / 300 + 2;
        graphics.setColor(146, 0, 0);
        graphics.fillRect(getWidth() / 2 - 39 + 5 + xOffset / 2 + 20 + 10, baseY + rowPitch * 3 + 21 + 10, displayValues[10], 8);
        if (displayValues[9] > 0) {
            graphics.setColor(255, 36, 85);
            graphics.fillRect(getWidth() / 2 - 38 + 5 + xOffset / 2 + 20 + 10, baseY + rowPitch * 3 + 21 + 12, displayValues[9], 4);
        }
        // Undoes the translate above, because Graphics keeps the origin shift for later calls.
        graphics.translate(0 - (getWidth() - 120) / 2, 0);
    }

	private void drawAbout(Graphics g) {
		drawBackground(g, this.backgroundId); 
		drawBanner(g, "关于", 2);
		
		g.setColor(0xFFDB00);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString("客服电话", getWidth() / 2 , 19, 
						Graphics.HCENTER | Graphics.TOP);
				g.drawString("010-55501234", getWidth() / 2 , 32, 
						Graphics.HCENTER | Graphics.TOP);				
				g.drawString("电子邮件", getWidth() / 2 , 45, 
						Graphics.HCENTER | Graphics.TOP);
				g.drawString("support@studio.example", getWidth() / 2 , 58, 
						Graphics.HCENTER | Graphics.TOP);
				g.drawString("公司主页", getWidth() / 2 , 71, 
						Graphics.HCENTER | Graphics.TOP);
				g.drawString("www.studio.example",getWidth() / 2 , 84,
						Graphics.HCENTER | Graphics.TOP);
				g.drawString("示例工作室", getWidth() / 2 , 97, 
						Graphics.HCENTER | Graphics.TOP);
    }

    private void drawStory(Graphics g) {
		int lineEnd = -1;
    	drawBackground(g, this.backgroundId);
        
		// displayValues[2] is the loop counter and displayValues[3] ends as the y of the last line,
		// which the end check below relies on.
		for (displayValues[2] = 0; displayValues[2] < this.introLines; ++displayValues[2]) {
			// Lines are 15 px apart, starting at displayValues[1]. A line above -15 is not drawn,
			// but its '&' is still consumed so that later lines stay in step.
			displayValues[3] = displayValues[1] + displayValues[2] * 15;
			if (displayValues[3] > -15) {
				g.setColor(0xFFDB00);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, 
						Font.STYLE_PLAIN, Font.SIZE_SMALL));
				final String text;
				final String line = (text = this.introText).substring(lineEnd + 1, 
						lineEnd = text.indexOf("&", lineEnd + 1));
				g.drawString(line, 12, displayValues[3] + 2, Graphics.LEFT | Graphics.TOP);
				
			} else {
				lineEnd = this.introText.indexOf("&", lineEnd + 1);
			}
        }
		// The text moves up 2 px per frame, in addition to any key presses.
		displayValues[1] -= 2;
		// Runs once the last line has scrolled past -15. If introLines is 0, the loop never
		// runs and the stale displayValues[3] decides this.
		if (displayValues[3] < -15) {
			displayValues[4] = 26;
			changeState(1, 20);
        }
    }
    
    
    private void drawStageInfo(Graphics g) {
    	int offsetX = 0;
		int lineEnd = -1;
    	drawBackground(g, this.backgroundId);
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 
				Font.SIZE_SMALL));
		String title;
		// Titles are chosen per stage, and any other stage, 999 included, uses the closing title.
		switch (stage) {
			case 0: {
				title = "敌营突围1";
				break;
			}
			case 2: {
				title = "强攻城下1";
				break;
			}
			case 1: {
				title = "敌营突围2";
				break;
			}
			case 3: {
				title = "强攻城下2";
				break;
			}
			case 4:{
				title = "机关重重";
				break;
			}
			case 5:{
				title = "最后一站";
				break;
			}
			default: {
				title = "尾声";
				break;
			}
		}
    	// For a normal stage this draws the chapter banner (numbered from 1) and the stage title
    	// panel in the middle. For stage 999 it draws the ending: story lines followed by level,
    	// loop count, kills, time, rank and skill points, all placed below the last story line.
    	if(stage != 999) {
			drawBanner(g, "第" + (stage + 1) + "章", 16);
			final int panelWidth = 34 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 
					Font.SIZE_SMALL).stringWidth(title);
			this.drawFramedPanel(g, (getWidth() - panelWidth) / 2, 
					(getHeight() - 16) / 2, panelWidth, 16);
			g.setColor(0xFFDB00);
			g.drawString(title, getWidth() / 2,
					(getHeight() - 16) / 2 + 2, 
					Graphics.HCENTER | Graphics.TOP);
		} else {
			drawBanner(g, title, 8);
			int previousY = 0;
			g.setColor(0xFFDB00);
    		// The ending scrolls up 4 pixels per frame and stops at height/2 - 233, where
    		// displayValues[4] is cleared and the closing line appears.
    		displayValues[6] -= 4;
    		if (displayValues[6] < getHeight() / 2 - 233) {
    			displayValues[6] = getHeight() / 2 - 233;
    			displayValues[4] = 0;
    				g.setColor(0xFFFFFF);
    				g.drawString("-故事结束-", getWidth() / 2, 
    						getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    		}
    		g.setColor(0xFFFFFF);
    		for (int lineIndex = 0; lineIndex < this.dialogLines; ++lineIndex) {
    			displayValues[3] = displayValues[6] - 10 + lineIndex * 15 + previousY;
    			// Only lines below the middle minus 30 are drawn, so text disappears as it scrolls
    			// past that line. Skipped lines still move lineEnd to their '&'.
    			if (displayValues[3] > getHeight() / 2 - 30 + previousY) {
    				final String text = this.currentText;
    				final String line = text.substring(lineEnd + 1, 
    						lineEnd = this.currentText.indexOf("&", lineEnd + 1));
    				g.drawString(line, getWidth() / 2, 
    						displayValues[3] + 2, 
    						Graphics.HCENTER | Graphics.TOP);
    			} else {
    				lineEnd = this.currentText.indexOf("&", lineEnd + 1);
    			}
    		}
    		
    		// Each result row sits a further 15 px below the last story line and appears once it
    		// passes the same cut-off.
    		if (displayValues[3] + 2 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.drawString("等级", getWidth() / 2 - 52, 
    					displayValues[3] + 2 * 15, 
    					Graphics.LEFT | Graphics.TOP);
    			for (int digit = 0; digit < 2; ++digit) {
    				this.drawDigit(g, getWidth() / 2 + 3 + digit * 7, 
    						displayValues[3] + 2 * 15 + 3, displayValues[9 + digit]);
    			}
    		}
    		if (displayValues[3] + 3 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.drawString("闯关次数", getWidth() / 2 - 52, 
    					displayValues[3] + 3 * 15, 
    					Graphics.LEFT | Graphics.TOP);
    			final int count = this.campaignProgress[1];
    			// campaignProgress[1] is capped at 9999, so four digits always hold it.
    			this.drawDigit(g, getWidth() - 11 - 30, 
    					displayValues[3] + 3 * 15 + 3, count / 1000);
    			this.drawDigit(g, getWidth() - 11 - 23, 
    					displayValues[3] + 3 * 15 + 3, count / 100 % 10);
    			this.drawDigit(g, getWidth() - 11 - 16, 
    					displayValues[3] + 3 * 15 + 3, count % 100 / 10);
    			this.drawDigit(g, getWidth() - 11 - 9, 
    					displayValues[3] + 3 * 15 + 3, count % 10);
    		}
    		if (displayValues[3] + 4 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.drawString("歼灭", getWidth() / 2 - 52, 
    					displayValues[3] + 4 * 15, 
    					Graphics.LEFT | Graphics.TOP);
    			// killCounts[3..11] give nine kill-count digits spaced 7 pixels apart.
    			for (int k = 3; k < 12; ++k) {
    				this.drawDigit(g, getWidth() - 11 - 86 + offsetX + k * 7, 
    						displayValues[3] + 4 * 15 + 3, 
    						this.killCounts[k]);
    			}
    		}
    		if (displayValues[3] + 5 * 15 > getHeight() / 2 - 30 + previousY) {
    			final int timeY = displayValues[3] + 5 * 15 + 3;
    			final int timeOffset = 4;
    			g.drawString("时间", getWidth() / 2 - 52, timeY - 3, 
    					Graphics.LEFT | Graphics.TOP);
    			// Hours, minutes and seconds appear as digit pairs, with 1 px separator sprites
    			// between the pairs.
    			this.drawDigit(g, getWidth() / 2 - 7 + timeOffset, timeY, timeStats[3]);
    			this.drawDigit(g, getWidth() / 2 + timeOffset, timeY, timeStats[4]);
    			this.drawDigit(g, getWidth() / 2 + 9 + timeOffset, timeY, timeStats[5]);
    			this.drawDigit(g, getWidth() / 2 + 16 + timeOffset, timeY, timeStats[6]);
    			this.drawDigit(g, getWidth() / 2 + 25 + timeOffset, timeY, timeStats[1]);
    			this.drawDigit(g, getWidth() / 2 + 32 + timeOffset, timeY, timeStats[2]);
    			this.drawSprite(g, this.spriteSheet, getWidth() / 2 + 7 + timeOffset, timeY, 
    					56, 53, 1, 5);
    			this.drawSprite(g, this.spriteSheet, getWidth() / 2 + 23 + timeOffset, timeY, 
    					56, 53, 1, 5);
    		}
    		if (displayValues[3] + 6 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.drawString("排行", getWidth() / 2 - 52, 
    					displayValues[3] + 6 * 15, 
    					Graphics.LEFT | Graphics.TOP);
    			// timeStats[9] of the five stars are drawn filled and the rest empty.
    			for (int star = 0; star < 5; ++star) {
    				if (timeStats[9] > star) {
    					this.drawSprite(g, this.spriteSheet,
    							getWidth() - 30 - 30 + star * 9, 
    							displayValues[3] + 6 * 15, 
    							45, 35, 7, 7);
    				} else {
    					this.drawSprite(g, this.spriteSheet,
    							getWidth() - 30 - 30 + star * 9, 
    							displayValues[3] + 6 * 15, 
    							52, 35, 7, 7);
    				}
    			}
    		}
    		if (displayValues[3] + 7 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.drawString("技能点数", getWidth() / 2 - 52, 
    					displayValues[3] + 7 * 15, 
    					Graphics.LEFT | Graphics.TOP);
    			// The skill-point row shows a 0 followed by the last digit of timeStats[9].
    			this.drawDigit(g, getWidth() - 11 - 16, 
    					displayValues[3] + 7 * 15 + 3, 0);
    			this.drawDigit(g, getWidth() - 11 - 9, 
    					displayValues[3] + 7 * 15 + 3, timeStats[9] % 10);
    		}
    		if (displayValues[3] + 8 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.setColor(0xFFDB00);
    			g.drawString("示例工作室", getWidth() / 2, 
    					displayValues[3] + 8 * 15 + 10, 
    					Graphics.HCENTER | Graphics.TOP);
    		}
    	}
    }
    
    
    private void drawStageLoading(Graphics g) {
    	// Example: with a width of 128, loadingStep 5 gives 46 and loadingStep 11 fills the whole 103.
    	// Larger frames are clamped.
    	int barWidth = (getWidth() - 25) * this.loadingStep / 11;
		if (barWidth > getWidth() - 25) {
			barWidth = getWidth() - 25;
		}
		// The bar is drawn over the stage info screen, so the chapter title stays visible while
		// loading.
		drawStageInfo(g);//调用共用部分的stage标题图片
		g.setColor(0x980400);
		g.fillRect(11, getHeight() - 16 - 13 + 2, getWidth() - 24, 7);
		g.setColor(0x000000);
		g.drawRect(11, getHeight() - 16 - 13 + 2, getWidth() - 24, 7);
		g.setColor(0xFF9900);
		g.fillRect(12, getHeight() - 16 - 12 + 2, barWidth, 6);
		g.setColor(0xFFDB00);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, 
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("载入中...", getWidth() / 2, 
				getHeight() - 16 - 30 + 2,
				Graphics.HCENTER | Graphics.TOP);
    }
	

	private void drawTransition(final Graphics g) {
		drawBattle(g);
		// Dialog box over the battle scene: a 126 px panel 15 px above the bottom holding a round
		// portrait, dialogLines lines of currentText, and an arrow sprite under the text.
		drawFramedPanel(g, 1, getHeight() - 40 - 1 - 15, 126, 40);
		g.setColor(0x344F);
		g.fillRoundRect(2, getHeight() - 40 - 1 - 15, 22, 20, 22, 20);		
		g.setColor(0x999900);
		g.drawRoundRect(2, getHeight() - 40 - 1 - 15, 22, 20, 22, 20);
		this.drawSprite(g, this.spriteSheet, 6, getHeight() - 36 - 1 - 15, 0, 28, 13, 13);

		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, 
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		this.drawWrappedText(g, this.currentText, this.dialogLines, 26, 
				getHeight() - 36 - 15, 14, Graphics.LEFT | Graphics.TOP);

		this.drawSprite(g, this.spriteSheet, getWidth() / 2 - 6, 
				getHeight() - 5 - 15, 44, 28, 11, 7);
	}
	
	private void drawContinuePrompt(Graphics g) {
		// Black screen with the hero in pose 10 on a red base, surrounded by four enemies chosen
		// by stage, the left pair facing one way and the right pair the other.
		this.clearScreen(g, 0);
		g.setColor(16711680);
		g.fillRoundRect(getWidth() / 2 - 16, getHeight() / 2, 
				32, 10, 20, 20);
		this.drawHero(g, getWidth() / 2, getHeight() / 2 + 5, 10, 0);
		if (this.pikemanImages != null
				&& (this.stage == 0 || this.stage == 2)) {
			
			this.drawPikeman(g, getWidth() / 2 - 40, getHeight() / 2, 0, 0);
			this.drawPikeman(g, getWidth() / 2 + 40, getHeight() / 2, 0, 1);
			this.drawPikeman(g, getWidth() / 2 - 20, getHeight() / 2 + 40, 0, 0);
			this.drawPikeman(g, getWidth() / 2 + 20, getHeight() / 2 + 40, 0, 1);
		} else if (this.knifemanImages != null
				&& (this.stage == 1 || this.stage == 3)) {
			
			this.drawHammerman(g, getWidth() / 2 - 40, getHeight() / 2, 0, 0);
			this.drawHammerman(g, getWidth() / 2 + 40, getHeight() / 2, 0, 1);
			this.drawHammerman(g, getWidth() / 2 - 20, getHeight() / 2 + 40, 0, 0);
			this.drawHammerman(g, getWidth() / 2 + 20, getHeight() / 2 + 40, 0, 1);
		} else if (this.hammermanImages != null
				&& (this.stage == 4 || this.stage == 5)) {
			
			this.drawKnifeman(g, getWidth() / 2 - 40, getHeight() / 2, 0, 0);
			this.drawKnifeman(g, getWidth() / 2 + 40, getHeight() / 2, 0, 1);
			this.drawKnifeman(g, getWidth() / 2 - 20, getHeight() / 2 + 40, 0, 0);
			this.drawKnifeman(g, getWidth() / 2 + 20, getHeight() / 2 + 40, 0, 1);
		}
	}	
	
	private void drawStageResult(final Graphics g) {
		// The result screen is the battle scene with no HUD over it.
		drawScene(g);
		paintBattle(g);
	}

	
	private void drawScene(Graphics g) {
    	if (this.bounceTimerX > 0) {
    		// The shake timer is read only while positive, so it must stay within 1..10 to index
    		// shakeOffsets; index 0 is never read.
    		this.scrollX += BattleCanvas.shakeOffsets[this.bounceTimerX]; 
    		// Offsets 1 to 10 add up to zero, so a full 10-frame shake returns scrollX to where it
    		// began unless clampCamera cut a step short.
    		this.clampCamera();
    		if (this.bounceTimerX == 9) {
    			this.bounceTimerY = 10;
    			for (int i = 1; i < 37; ++i) {
    				if (this.unitX[i] >= this.scrollX - this.actorWidth[i]
    						&& this.unitX[i] <= this.scrollX + getWidth() + this.actorWidth[i]
    						&& this.actorState[i] != 47) {
    					// Types 50..69 go to state 47 with fixed timers; all others go to state 71
    					// with a random timer and a height that adds up.
    					if (this.actorTypes[i] < 50 || this.actorTypes[i] >= 70) {
    						this.actorState[i] = 71;
    						this.actorTimer[i] = 7 + this.randomRange(0, 4);
    						this.actorHeight[i] += 15;
    						this.damageActor(i, this.damageTable[10]);
    					} else {
    						this.actorState[i] = 47;
    						this.actorTimer[i] = 10;
    						this.actorHeight[i] = 10;
    						this.actorHits[i] = 1;
    						this.damageActor(i, this.damageTable[10]);
    					}
    				}
    			}
    		}
    		--this.bounceTimerX;
    	}
    	if (this.bounceTimerY > 0) {
    		// The vertical shake uses the same offsets and also nets zero over ten frames.
    		this.scrollY += BattleCanvas.shakeOffsets[this.bounceTimerY];
    		--this.bounceTimerY;
    	}
    	// Example: with a height of 208, (208 - 106) / 2 = 51, so topY is scrollY + 97 and
    	// tileRowY is scrollY + 81.
    	this.topY = this.scrollY + 46 + (getHeight() - 106) / 2;
    	this.tileRowY = this.topY - 16;
    	// Keeps the hero at least 24 px from the left edge and 20 px from the right edge before
    	// clampCamera limits the view to the section.
    	if (this.unitX[0] - this.scrollX > getWidth() - 20) {
    		this.scrollX = this.unitX[0] - (getWidth() - 20);
    	} else if (this.unitX[0] - this.scrollX < 24) {
    		this.scrollX = this.unitX[0] - 24;
    	}
    	this.clampCamera();
    	g.setColor(16777215);
		g.fillRect(0, 0, getWidth(), getHeight());
    	
    	// columnCount must be non-zero here, and at most 6 because columnX and columnTiles hold six
    	// entries.
    	final int offset = this.scrollX % (32 * this.columnCount);
    	// Each column is 32 px wide. This loop both places the column and paints its tiles, so
    	// columnX is refreshed every frame.
    	for (int j = 0; j < this.columnCount; ++j) {
    		this.columnX[j] = -offset + j * 32;
    		// Wraps each column into -32..32*(columnCount-1). Example: columnCount 5, scrollX 70 gives
    		// offset 70 and columns at 90, 122, -6, 26, 58.
    		if (this.columnX[j] > 32 * (this.columnCount - 1)) {
    			this.columnX[j] -= 32 * this.columnCount;
    		} else if (this.columnX[j] < -32) {
    			this.columnX[j] += 32 * this.columnCount;
    		}
    		// Stages 0 to 3 take the top tiles from row (stage / 2) × 16 and the ground rows from
    		// y 32. Stages 4 and 5 fill eight rows from row (stage - 4) × 16.
    		if (stage < 4) {
    			for(int i = 0; i < 3; i++)
    			{
    				drawSprite(g, tileImages[0], (this.columnX[j] + 32*j) - (32*columnTiles[j]), i*16, 0, (stage/2) * 16, 32, 16);
    			}
    				
	    		for (int i = 0; i < 5; ++i) {
	    				drawSprite(g, tileImages[0], (this.columnX[j] + 32*j) - (32*columnTiles[j]), this.tileRowY + 16 * i + 2, 0, 32, 32, 16);
	    		}
	    		g.drawImage(tileImages[2], (this.columnX[j] + 32*j) - (32*columnTiles[j]), getHeight() - 12, Graphics.LEFT | Graphics.TOP);
	    		g.drawImage(tileImages[1], (this.columnX[j] + 32) - (32*columnTiles[j]), this.tileRowY - 10, Graphics.LEFT | Graphics.TOP);
    		} else if (stage < 6){
    			for(int i = 0; i < 8; i++)
    			{
    				drawSprite(g, tileImages[0], (this.columnX[j] + 32*j) - (32*columnTiles[j]), i*16, 0, (stage - 4) * 16, 32, 16);
    			}
    			g.drawImage(tileImages[1], (this.columnX[j] + 32*(columnCount - 1)) - (32*columnTiles[j]), this.tileRowY - tileImages[1].getHeight(), Graphics.LEFT | Graphics.TOP);
	    		g.drawImage(tileImages[2], (this.columnX[j] + 32*j) - (32*columnTiles[j]), this.tileRowY - 10, Graphics.LEFT | Graphics.TOP);
	    		g.drawImage(tileImages[2], (this.columnX[j] + 32*j) - (32*columnTiles[j]), getHeight() - 13, Graphics.LEFT | Graphics.TOP);
    		}
		}
    }
	
	private void drawHero(Graphics g,int x, int y, int pose, int dir) {
	    // Pose 5 has no image. Poses above 5 shift down one, so heroImages holds 13 frames for
	    // poses 0..4 and 6..13.
	    if (pose == 5) {
	    	return;
	    }
	    // pose is actorFrame and dir is actorFacing - 1. Direction 0 draws the image as stored,
	    // and direction 1 mirrors it through directGraphics with the anchor measured from the
	    // other side.
	    int index = pose;
	    if (index > 5) {
	    	index--;
	    }
	    index = ((index > 12) ? 12 : index);
	    // animTick is capped at 9 so that partOffsets[tick + 10] stays within the 20 rows.
	    int tick = animTick;
	    if (tick > 9) {
	    	tick = 9;
	    }
	    final byte[][] anchors = {
	    		{ 12, 33 }, 
	    		{ 17, 31 }, 
	    		{ 11, 32 },
	    		{ 15, 31 }, 
	    		{ 11, 32 }, 
	    		{ 12, 32 }, 
	    		{ 15, 32 }, 
	    		{ 16, 32 },
	    		{ 23, 43 }, 
	    		{ 17, 19 }, 
	    		{ 15, 31 }, 
	    		{ 13, 43 }, 
	    		{ 19, 13 }};
	    final byte[][] partOffsets = {
	    		{ 8, 1 }, 
	    		{ 14, -21 }, 
	    		{ 21, -15 }, 
	    		{ 25, -9 }, 
	    		{ 29, -3 }, 
	    		{ 31, 2 }, 
	    		{ 34, 9 }, 
	    		{ 37, 2 }, 
	    		{ 37, 2 }, 
	    		{ 37, 2 }, 
	    		{ 2, 6 }, 
	    		{ 8, -19 }, {	8, -21 }, 
	    		{ 14, -21 }, 
	    		{ 21, -15 }, 
	    		{ 25, -9 }, 
	    		{ 29, -3 }, 
	    		{ 31, -1 }, 
	    		{ 34, -1 }, 
	    		{ 37, 2 } };
	    // For example, pose 8 becomes index 7 with anchor (16, 32), so the image's top-left is x -
	    // 16, y - 32. Mirrored, anchorX becomes the image width minus 16.
	    byte anchorX = anchors[index][0];
	    final byte anchorY = anchors[index][1];
	    if (dir == 1 && index < 13) {
	        anchorX = (byte)(this.heroImages[index].getWidth() - anchors[index][0]);
	    }
	    final int left = x - anchorX;
	    final int top = y - anchorY;
	    if (index < 13) {
	        if (dir == 0) {
	            // Index 12 is drawn twice, once at partOffsets[tick + 10] and once at
	            // partOffsets[tick], with a ring beneath.
	            if (index >= 12) {
	            	drawSelectRing(g, left + 20 - partOffsets[tick][0], top + 20, 0);
	            	g.drawImage(this.heroImages[12], left - partOffsets[tick + 10][0], 
	            			top + partOffsets[tick + 10][1], Graphics.LEFT|Graphics.TOP);
	            	g.drawImage(this.heroImages[12], left - partOffsets[tick][0], 
	            			top + partOffsets[tick][1], Graphics.LEFT|Graphics.TOP);
	            } else {
	            	g.drawImage(this.heroImages[index], left, top, Graphics.LEFT | Graphics.TOP);
	            }
	        } else if (dir == 1) {
	            if (index >= 12) {
	            	drawSelectRing(g, left + 40 + partOffsets[tick][0], top + 20, 0);
	            	directGraphics.drawImage(this.heroImages[12], left + partOffsets[tick + 10][0] + 10, 
	            			top + partOffsets[tick + 10][1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	            	directGraphics.drawImage(this.heroImages[12], left + partOffsets[tick][0] + 10, 
	            			top + partOffsets[tick][1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	            } else {
	                directGraphics.drawImage(this.heroImages[index], left, top, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	            }
	        }
	    } else if (dir == 0) {
	    	drawSelectRing(g, left + 20 - 37, top + 20, 0);
	        g.drawImage(this.heroImages[12], left - 37, top, Graphics.LEFT | Graphics.TOP);
	    } else if (dir == 1) {
	    	drawSelectRing(g, left + 40 + 37, top + 20, 0);
	        directGraphics.drawImage(this.heroImages[12], left + 37 + 10, top, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	    }
	}
				
	private void drawPikeman(Graphics g,int x, int y, int pose, int dir) {
	    final byte[][] anchors = { { 14, 38 }, { 14, 39 }, { 17, 26 }, { 14, 38 }, { 28, 15 } };
	    // Poses above 4 draw nothing. Any other pose is skipped when its left edge is right of the
	    // screen or more than 33 px left of it.
	    if (pose > 4) {
	    	return;
	    }
	    byte anchorX = anchors[pose][0];
	    final byte anchorY = anchors[pose][1];
	    if (dir == 1) {
	        anchorX = (byte)(this.pikemanImages[pose].getWidth() - anchors[pose][0]);
	    }
	    final int left = x - anchorX;
	    final int top = y - anchorY;
	    // 超出屏幕范围时不绘制
	    if (left > getWidth() || left < -33) {
	    	return;
	    }
	    if (dir == 0) {
	    	g.drawImage(this.pikemanImages[pose], left, top, Graphics.LEFT | Graphics.TOP);
	    } else if (dir == 1) {
	    	directGraphics.drawImage(this.pikemanImages[pose], left, top, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	    }
	}

    private void drawHammerman(Graphics g, int x, int y, int frame, int flip) {
        // anchors is built fresh on each call, so mirroring can overwrite the entry in place
        // without affecting later calls.
        byte[][] anchors = {{14, 36}, {11, 36}, {12, 27}, {17, 24}, {16, 13}};
        if (frame <= 4) {
            if (flip == 1) {
                anchors[frame][0] = (byte) (hammermanImages[frame].getWidth() - anchors[frame][0]);
            }

            x = x - anchors[frame][0];
            y = y - anchors[frame][1];
            if (x <= getWidth() && x >= -33) {
                if (flip == 0) {
                    g.drawImage(hammermanImages[frame], x, y, Graphics.LEFT | Graphics.TOP);
                } else if (flip == 1) {
                    directGraphics.drawImage(hammermanImages[frame], x, y, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
    }

    private void drawKnifeman(Graphics g, int x, int y, int frame, int flip) {
        // Same anchor and mirroring scheme as drawHammerman, with the archer's anchors.
        byte[][] anchors = {{12, 25}, {9, 25}, {12, 25}, {16, 24}, {17, 10}};
        if (frame <= 4) {
            if (flip == 1) {
                anchors[frame][0] = (byte) (knifemanImages[frame].getWidth() - anchors[frame][0]);
            }

            x = x - anchors[frame][0];
            y = y - anchors[frame][1];
            if (x <= getWidth() && x >= -33) {
                if (flip == 0) {
                    g.drawImage(knifemanImages[frame], x, y, Graphics.LEFT | Graphics.TOP);
                } else if (flip == 1) {
                    directGraphics.drawImage(knifemanImages[frame], x, y, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
    }

    private void drawBadge(Graphics g, int x, int y, int frame, int flip) {
        // Types 60 to 64 all use the icons[1] sheet. Frames 0 to 2 are a single 32 × 27 piece, and
        // frames 3 and 4 are put together from several pieces.
        if (frame <= 4 && x <= getWidth() && x >= -33) {
            if (frame == 0 || frame == 1) {
                drawSprite(g, icons[1], x - 16, y - 33, 0, 33, 32, 27);
            } else if (frame == 2) {
                drawSprite(g, icons[1], x - 16, y - 33, 32, 33, 32, 27);
            } else if (frame == 3) {
                drawSprite(g, icons[1], x - 28, y - 16, 58, 14, 6, 8);
                drawSprite(g, icons[1], x - 10, y - 36, 28, 0, 30, 24);
                drawSprite(g, icons[1], x - 4, y - 9, 28, 24, 16, 9);
                drawSprite(g, icons[1], x + 3, y - 18, 44, 24, 17, 8);
            } else if (frame == 4) {
                drawSprite(g, icons[1], x - 28, y - 18, 58, 0, 10, 14);
                drawSprite(g, icons[1], x + 12, y - 11, 64, 14, 4, 8);
                drawSprite(g, icons[1], x + 20, y - 22, 61, 22, 7, 8);
            }
        }
    }

    private void drawSubImage(Graphics g, int x, int y, int frame, int flip, int index) {
        if (flip == 0) {
            // The 25, 38 offset is the same for both directions, and index picks one of the two
            // boss images.
            g.drawImage(bossImages[index], x - 25, y - 38, Graphics.LEFT | Graphics.TOP);
        } else {
            directGraphics.drawImage(bossImages[index], x - 25, y - 38, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    // mode 0 draws one puff, mode 1 adds two randomly offset puffs
    private void drawEffect(Graphics g, int x, int y, int frame, int flip, int mode) {
        // Out-of-range frames wrap, -1 to 2 and 3 to 0, so callers can step one past either end.
        if (frame < 0) {
            frame = 2;
        }
        if (frame > 2) {
            frame = 0;
        }
        // parts holds a source x and the two centring offsets, and sizes holds the piece size. The
        // source y is always 4.
        byte[][] parts = {{0, 5, 6}, {12, 8, 8}, {28, 10, 10}};
        byte[][] sizes = {{12, 20}, {16, 20}, {20, 20}};
        // parts holds the source x and the two centring offsets of each frame. For example, frame
        // 1 is a 16 × 20 piece from x 12, centred 8 px left and up.
        x = x - parts[frame][1];
        y = y - parts[frame][2];
        if (mode == 0) {
            if (flip == 0) {
                drawSprite(g, bossShotImage, x + 8, y, parts[frame][0], 4, sizes[frame][0], sizes[frame][1]);
            } else {
                drawSprite(g, bossShotImage, x - 8, y, parts[frame][0], 4, sizes[frame][0], sizes[frame][1]);
            }
        } else if (mode == 1) {
            if (flip == 0) {
                drawSprite(g, bossShotImage, x + 8, y, parts[frame][0], 4, sizes[frame][0], sizes[frame][1]);
                drawSprite(g, bossShotImage, x + 8 + randomRange(4, 8), y - randomRange(4, 8), parts[frame][0], 4, sizes[frame][0], sizes[frame][1]);
                drawSprite(g, bossShotImage, x + 8 + randomRange(4, 8), y + randomRange(4, 8), parts[frame][0], 4, sizes[frame][0], sizes[frame][1]);
            } else {
                drawSprite(g, bossShotImage, x - 8, y, parts[frame][0], 4, sizes[frame][0], sizes[frame][1]);
                drawSprite(g, bossShotImage, x - 8 + randomRange(4, 8), y - randomRange(4, 8), parts[frame][0], 4, sizes[frame][0], sizes[frame][1]);
                drawSprite(g, bossShotImage, x - 8 + randomRange(4, 8), y + randomRange(4, 8), parts[frame][0], 4, sizes[frame][0], sizes[frame][1]);
            }
        }
    }

    private void drawBar(Graphics g, int x, int y, int frame, int flip, int kind) {
        // kind 0 is the 19 × 3 bar, with separate art for each direction. kind 1 is a 4 × 4 piece.
        // For flip 0 the anchor is mirrored within the piece's width.
        byte[][] anchors = {{10, 1}, {2, 2}};
        byte[][] sizes = {{19, 3}, {4, 4}};
        if (flip == 0) {
            anchors[kind][0] = (byte) (sizes[kind][0] - anchors[kind][0]);
        }
        x = x - anchors[kind][0];
        y = y - anchors[kind][1];
        if (kind == 0) {
            if (flip == 0) {
                drawSprite(g, bossShotImage, x, y, 0, 0, 19, 3);
            } else {
                drawSprite(g, bossShotImage, x, y, 19, 0, 19, 3);
            }
        } else if (kind == 1) {
            drawSprite(g, bossShotImage, x, y, 38, 0, 4, 4);
        }
    }

    private void drawSelectRing(Graphics g, int x, int y, int size) {
        // size must be 0..2. srcX holds the running sums of the widths (0, 26, 26+20=46). For
        // example, size 1 is 20x6 and is drawn from x-10, y-4.
        byte[][] sizes = {{26, 8}, {20, 6}, {14, 4}};
        byte[] srcX = {0, 26, 46};
        x = x - sizes[size][0] / 2;
        y = y - sizes[size][1] / 2;

        drawSprite(g, spriteSheet, x, y - 1, srcX[size], 20, sizes[size][0], sizes[size][1]);
    }

    private void drawStatusSprite(Graphics g, int x, int y, int frame, int type, int extra) {
        // Only type 50 draws anything. Frames 0 to 2 show the whole 28 × 33 piece, and frames 3
        // and 4 use the same piece sets as drawBadge.
        if (type == 50) {
            if (frame < 3) {
                drawSprite(g, icons[1], x - 14, y - 33, 0, 0, 28, 33);
            } else if (frame == 3) {
                drawSprite(g, icons[1], x - 28, y - 16, 58, 14, 6, 8);
                drawSprite(g, icons[1], x - 10, y - 36, 28, 0, 30, 24);
                drawSprite(g, icons[1], x - 4, y - 9, 28, 24, 16, 9);
                drawSprite(g, icons[1], x + 3, y - 18, 44, 24, 17, 8);
            } else if (frame == 4) {
                drawSprite(g, icons[1], x - 28, y - 18, 58, 0, 10, 14);
                drawSprite(g, icons[1], x + 12, y - 11, 64, 14, 4, 8);
                drawSprite(g, icons[1], x + 20, y - 22, 61, 22, 7, 8);
            }
        }

    }

    private void drawBaseIcon(Graphics g, int x, int y, int frame, int type, int extra) {
        // The whole image is centred on x with its bottom edge at y.
        g.drawImage(icons[0], x - icons[0].getWidth() / 2, y - icons[0].getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the actors and their effects. In battle it draws all 40 slots in drawOrder at scrolled
     * positions. On the item screen (state 10), or while slot 39 is in use, only slot 0 is drawn,
     * at a fixed point below baseY.
     */
    private void paintBattle(Graphics g) {
        int x = 0;
        int y = 0;
        int py = 0;
        int showPraise = 0;

        // The stage dialog always shows the stage from its left end.
        if (state == 22) {
            scrollX = 0;
        }
        if (actorTypes[39] <= 0 && state != 10) {
            // sort actors by y so nearer ones are drawn on top
            for (int i = 0; i < 38; i++) {
                for (int j = i + 1; j < 39; j++) {
                    if (unitY[drawOrder[i]] > unitY[drawOrder[j]]) {
                        int tmp = drawOrder[i];
                        drawOrder[i] = drawOrder[j];
                        drawOrder[j] = tmp;
                    }
                }
            }
        } else {
            x = getWidth() / 2;
            py = y = baseY + 47;
        }
        // Either way, x and y below are the screen point for the current slot. In the fixed-point
        // mode they keep the value set above.
        int end = (state != 10 && actorTypes[39] <= 0) ? 40 : 1;

        for (int i = 0; i < end; i++) {
            int actorId = (state != 10 && actorTypes[39] <= 0) ? drawOrder[i] : 0;
            if (actorTypes[actorId] != 0) {
                if (actorTypes[39] == 0 && state != 10) {
                    x = unitX[actorId] - scrollX;
                    y = unitY[actorId] + scrollY;
                    // Rings are drawn at y and bodies at py, so a positive actorHeight lifts the
                    // body above its ring by that many pixels.
                    py = y - actorHeight[actorId];
                }
                // During the dash (21), while hits remain, two copies of heroImages[6] are drawn
                // behind the hero and its timer is reset to 6 on every such paint. That keeps the
                // dash going until actorHits is used up, here and again at the end of the slot.
                if (actorId == 0 && actorHits[actorId] > 0 && actorState[actorId] == 21) {
                    if (actorFacing[actorId] == 2) {
                        directGraphics.drawImage(heroImages[6], x + 20 + 10 - 21, py - 32, 20,
                                DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        g.drawImage(heroImages[6], x - 20 - 10 - 10, py - 32, Graphics.LEFT | Graphics.TOP);
                    }
                    actorTimer[actorId] = 6;
                    if (actorFacing[actorId] == 2) {
                        directGraphics.drawImage(heroImages[6], x + 20 - 21, py - 32, 20,
                                DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        g.drawImage(heroImages[6], x - 20 - 10, py - 32, Graphics.LEFT | Graphics.TOP);
                    }
                    actorHits[actorId]--;
                }
                // Bodies are drawn only within 30 px of the screen, while the state effects below
                // are drawn regardless.
                if (x > -30 && x < getWidth() + 30) {
                    switch (actorTypes[actorId]) {
                        case 5:
                            // Shot slots: state 111 draws the drawEffect frames, and any other
                            // state draws the travelling bar, each shifted by the slot's
                            // shotOffsets entry.
                            if (actorState[actorId] == 111) {
                                drawEffect(g, x + shotOffsets[0], py - 26, actorFrame[actorId],
                                        actorFacing[actorId] - 1, 0);
                                break;
                            }
                            drawBar(g, x + shotOffsets[0], py - 26, 0, actorFacing[actorId] - 1, 0);
                            break;
                        case 6:
                            if (actorState[actorId] == 111) {
                                drawEffect(g, x + shotOffsets[1], py - 26, actorFrame[actorId],
                                        actorFacing[actorId] - 1, 1);
                                break;
                            }
                            drawBar(g, x + shotOffsets[1], py - 26, 0, actorFacing[actorId] - 1, 1);
                            break;
                        case 10:
                            if (actorFrame[actorId] < 13) {
                                if (actorHeight[actorId] > 0) {
                                    drawSelectRing(g, x, y, 1);
                                } else {
                                    drawSelectRing(g, x, y, 0);
                                }
                            }
                            drawHero(g, x, py, actorFrame[actorId], actorFacing[actorId] - 1);
                            if (state == 23) {
                                if (hitInfo[0] > 0) {
                                    if (hitInfo[8] > 0) {
                                        // The milestone text jitters around the combo point.
                                        // hitInfo[9] chooses one of three texts and raises it 7 px
                                        // per tier.
                                        int x1 = hitInfo[5] - scrollX + randomRange(-10, 11) - 20;
                                        if (hitInfo[9] > 0) {
                                            x1 = x1 - 10;
                                        }
                                        int y1 = hitInfo[7] - 20 - hitInfo[0] + randomRange(-3, 4) - 7
                                                - 7 * hitInfo[9];
                                        if (hitInfo[9] == 0) {
                                            drawOutlinedText(g, "\u5389\u5bb3\uff01\uff01", x1, y1,
                                                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                                                    0x48D8F8, Graphics.LEFT | Graphics.TOP);
                                        }
                                        if (hitInfo[9] == 1) {
                                            drawOutlinedText(g, "\u54c8\u54c8\uff01", x1, y1,
                                                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                                    0xCC33CC, Graphics.LEFT | Graphics.TOP);
                                        }
                                        if (hitInfo[9] == 2) {
                                            drawOutlinedText(g, "\u770b\u6211\u7684\u5389\u5bb3", x1, y1,
                                                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                                    0xCC33CC, Graphics.LEFT | Graphics.TOP);
                                        }
                                    } else {
                                        // Otherwise the hit count rises one pixel per tick as
                                        // hitInfo[0] counts down, and its tens digit appears only
                                        // from 10 hits.
                                        if (hitInfo[3] > 0) {
                                            drawOutlinedText(g, "" + hitInfo[3], hitInfo[5] - scrollX - 15,
                                                    hitInfo[7] - 36 - hitInfo[0],
                                                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                                    0xFFDB00, Graphics.LEFT | Graphics.TOP);
                                        }
                                        drawOutlinedText(g, "" + hitInfo[4], hitInfo[5] - scrollX,
                                                hitInfo[7] - 36 - hitInfo[0],
                                                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                                0xFFDB00, Graphics.LEFT | Graphics.TOP);
                                        drawOutlinedText(g, "-\u51fb", hitInfo[5] - scrollX + 15,
                                                hitInfo[7] - 36 - hitInfo[0],
                                                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                                0xFFDB00, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                                // levelUpPopup[0] counts down once per paint while it is shown.
                                // Because it is subtracted from y, the text sinks one pixel per
                                // paint until the count reaches zero.
                                if (levelUpPopup[0] > 0) {
                                    levelUpPopup[0]--;
                                    drawOutlinedText(g, "\u5347\u7ea7", x - 22, levelUpPopup[2] - 35 - levelUpPopup[0],
                                            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                            0xFFDB00, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                            break;
                        case 20:
                            if (state != 28 && state != 29) {
                                // Outside states 28 and 29, actorHeight alternates between 0 and 1
                                // with animTick, which bobs the body one pixel above its ground
                                // line.
                                actorHeight[actorId] = animTick % 2;
                            }
                            drawSubImage(g, x, py, actorCooldown[actorId] % 2, actorFacing[actorId] - 1, 0);
                            if (actorHealth[actorId] <= 0) {
                                drawEffect(g, x + randomRange(-10, 8), py - randomRange(20, 35),
                                        actorHits[actorId] % 3, 0, 1);
                            }
                            break;
                        case 21:
                            if (state != 28 && state != 29) {
                                actorHeight[actorId] = animTick % 2;
                            }
                            drawSubImage(g, x, py, actorCooldown[actorId] % 2, actorFacing[actorId] - 1, 1);
                            if (actorHealth[actorId] <= 0) {
                                drawEffect(g, x + randomRange(-10, 8), py - randomRange(20, 35),
                                        actorHits[actorId] % 3, 0, 1);
                            }
                            break;
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                            // Odd cooldown values skip both ring and body, so an actor with
                            // cooldown flickers.
                            if (actorCooldown[actorId] % 2 == 0) {
                                // A lifted unit (actorHeight above 0) gets the next smaller ring.
                                // Size 2 is the smallest.
                                if (actorHeight[actorId] > 0) {
                                    drawSelectRing(g, x, y, 2);
                                } else {
                                    drawSelectRing(g, x, y, 1);
                                }
                                drawPikeman(g, x, py, actorFrame[actorId], actorFacing[actorId] - 1);
                            }
                            break;
                        case 35:
                        case 36:
                        case 37:
                            if (actorCooldown[actorId] % 2 == 0) {
                                if (actorHeight[actorId] > 0) {
                                    drawSelectRing(g, x, y, 1);
                                } else {
                                    drawSelectRing(g, x, y, 0);
                                }
                                drawHammerman(g, x, py, actorFrame[actorId], actorFacing[actorId] - 1);
                            }
                            break;
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                            if (actorCooldown[actorId] % 2 == 0) {
                                if (actorHeight[actorId] > 0) {
                                    drawSelectRing(g, x, y, 2);
                                } else {
                                    drawSelectRing(g, x, y, 1);
                                }
                                drawKnifeman(g, x, py, actorFrame[actorId], actorFacing[actorId] - 1);
                            }
                            break;
                        case 50:
                            drawStatusSprite(g, x, py, actorFrame[actorId], actorTypes[actorId],
                                    actorParams[actorId]);
                            break;
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                        case 64:
                            drawBadge(g, x, py, actorFrame[actorId], actorFacing[actorId] - 1);
                            break;
                        case 70:
                            drawBaseIcon(g, x, py, actorFrame[actorId], actorTypes[actorId],
                                    actorParams[actorId]);
                            break;
                        default:
                            break;
                    }
                }
                // The effect for the actor's state plays while actorHits is positive, and the
                // decrement at the end uses up one count per paint.
                if (actorHits[actorId] > 0) {
                    switch (actorState[actorId]) {
                        case 40:
                        case 45:
                            if (actorHits[actorId] == 1) {
                                drawSprite(g, spriteSheet, x - 41 + 40 * (actorFacing[0] - 1), py - 20, 0,
                                        7 + (actorFacing[0] - 1) * 6, 42, 6);
                                if (actorFacing[0] == 1) {
                                    g.drawImage(frames[1], x + 1 + 10, py - 30, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                directGraphics.drawImage(frames[1], x + 1 - 8, py - 30, 20,
                                        DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 44:
                        case 51:
                            if (actorFacing[actorId] > 0) {
                                if (actorFacing[actorId] == 2) {
                                    directGraphics.drawImage(frames[3], x - 34, py - 18, 20,
                                            DirectGraphics.FLIP_HORIZONTAL);
                                    directGraphics.drawImage(frames[4], x - 25, py - 20, 20,
                                            DirectGraphics.FLIP_HORIZONTAL);
                                    break;
                                }
                                g.drawImage(frames[3], x + 27, py - 18, Graphics.LEFT | Graphics.TOP);
                                g.drawImage(frames[4], x - 0, py - 20, Graphics.LEFT | Graphics.TOP);
                            }
                            break;
                        case 52:
                            if (actorFacing[actorId] > 0) {
                                if (actorFacing[actorId] == 1) {
                                    g.drawImage(frames[2], x + 20, py - 28, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                directGraphics.drawImage(frames[2], x - 28, py - 28, 20,
                                        DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 53:
                            if (actorFacing[actorId] > 0) {
                                if (actorHits[0] == 2) {
                                    if (actorFacing[actorId] == 1) {
                                        g.drawImage(frames[4], x - 14 + 4, py - 26, Graphics.LEFT | Graphics.TOP);
                                        g.drawImage(frames[1], x + 13 + 4, py - 30, Graphics.LEFT | Graphics.TOP);
                                        break;
                                    }
                                    directGraphics.drawImage(frames[4], x - 20 - 4, py - 26, 20,
                                            DirectGraphics.FLIP_HORIZONTAL);
                                    directGraphics.drawImage(frames[1], x - 34 - 4, py - 30, 20,
                                            DirectGraphics.FLIP_HORIZONTAL);
                                    break;
                                }
                                if (actorFacing[actorId] == 1) {
                                    g.drawImage(frames[1], x + 9 + 4, py - 25, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                directGraphics.drawImage(frames[1], x - 34 - 4, py - 25, 20,
                                        DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 54:
                            if (actorHits[actorId] == 2) {
                                if ((actorFacing[actorId] - 1) > 0) {
                                    g.drawImage(frames[0], x - 29 - 4, py - 45, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                directGraphics.drawImage(frames[0], x + 7 + 4, py - 45, 20,
                                        DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 60:
                        case 61:
                        case 72: {
                            int h = randomRange(0, 2);
                            if (actorFacing[0] == 2) {
                                if (h == 0) {
                                    directGraphics.drawImage(frames[1], x - 10, py - 24, 20,
                                            DirectGraphics.FLIP_HORIZONTAL);
                                    break;
                                }
                                directGraphics.drawImage(frames[1], x - 10, py - 24, 20,
                                        DirectGraphics.FLIP_HORIZONTAL);
                                break;
                            }
                            if (h == 0) {
                                g.drawImage(frames[1], x - 15, py - 24, Graphics.LEFT | Graphics.TOP);
                                break;
                            }
                            g.drawImage(frames[1], x - 15, py - 24, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                        case 62:
                            drawEffect(g, x + randomRange(-10, 8), py - actorHits[actorId] * 5,
                                    actorHits[actorId] % 3, 0, 0);
                            break;
                        case 70: {
                            // spread grows as the hero's hits fall from 4: 0, 15, 30, 45 and then
                            // 60 px, so the two mirrored halves move apart and down.
                            int spread = (4 - actorHits[0]) * 15;
                            g.drawImage(frames[5], x + spread + 14, py + spread / 2 - 79, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(frames[6], x + spread + 11, py + spread / 2 - 30, Graphics.LEFT | Graphics.TOP);
                            directGraphics.drawImage(frames[5], x - spread - 59, py + spread / 2 - 79, Graphics.LEFT | Graphics.TOP,
                                    DirectGraphics.FLIP_HORIZONTAL);
                            directGraphics.drawImage(frames[6], x - spread - 44, py + spread / 2 - 30, Graphics.LEFT | Graphics.TOP,
                                    DirectGraphics.FLIP_HORIZONTAL);
                            break;
                        }
                        case 102:
                            drawEffect(g, x + randomRange(-10, 8), py - randomRange(20, 35),
                                    actorHits[actorId] % 3, 0, 0);
                            break;
                        default:
                            break;
                    }
                    actorHits[actorId]--;
                }
            }
        }

        // Each trainingMove from 0 to 3 needs one specific actorState on actor 0 before the praise
        // text shows. Other slots never show it.
        if (actorTypes[39] > 0 || state == 10) {
            switch (trainingMove) {
                case 0:
                    if (actorState[0] == 70) {
                        showPraise = 1;
                    }
                    break;
                case 1:
                    if (actorState[0] == 53) {
                        showPraise = 1;
                    }
                    break;
                case 2:
                    if (actorState[0] == 21) {
                        showPraise = 1;
                    }
                    break;
                case 3:
                    if (actorState[0] == 54) {
                        showPraise = 1;
                    }
                    break;
                default:
                    break;
            }
            // In training moves 2 and 3, slot 39 is drawn 20 px left of the hero's fixed point,
            // with its pose chosen by its state and timer.
            if (state == 13 && (trainingMove == 2 || trainingMove == 3)
                    && actorFrame[39] >= 0) {
                if (actorHeight[39] > 0) {
                    drawSelectRing(g, x - 20, y, 2);
                } else {
                    drawSelectRing(g, x - 20, y, 1);
                }
                switch (actorState[39]) {
                    case 41:
                    case 42:
                        if (actorTimer[39] > 19) {
                            drawPikeman(g, x - 20, y - 10, 3, 0);
                        } else {
                            drawPikeman(g, x - 20, y, 4, 0);
                        }
                        break;
                    case 45:
                    case 46:
                        if (actorTimer[39] > 14) {
                            drawPikeman(g, x, y - 30, 4, 0);
                        } else if (actorTimer[39] == 14) {
                            drawPikeman(g, x + 15, y - 10, 4, 0);
                        } else {
                            drawPikeman(g, x - 20, y - 10, 3, 0);
                        }
                        break;
                    case 80:
                        drawPikeman(g, x - 20, y, 4, 0);
                        break;
                    default:
                        drawPikeman(g, x - 20, y, actorFrame[39], 0);
                        break;
                }
            }

        }
        if (showPraise != 0) {
            drawOutlinedText(g, "\u5389\u5bb3\uff01\uff01", x + randomRange(-10, 11) - 40,
                    y - 20 + randomRange(-3, 4) - 7,
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x48D8F8, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 绘制战斗画面的HUD界面，包括头像、血条、气力条与Boss血条。 
     *
     * @param graphics 绘图上下文对象 
     */
    private void drawBattle(Graphics graphics)
    {
        // Counts one frame into timeStats[0] per paint. Past 3600 the count restarts at 1 and an
        // hour is added.
        drawScene(graphics);
        paintBattle(graphics);
        timeStats[0]++;
        if(timeStats[0] > 3600)
        {
            timeStats[0] = 1;
            timeStats[8]++;
        }
        int shakeOffset = 0;
        // 受伤时头像左右抖动
        if(actorCooldown[0] > 0)
            shakeOffset -= animTick % 2;
        // HUD: a portrait frame, then two 30 px gauges, health on top and heroStats[1] below.
        graphics.setColor(16345609);
        graphics.drawRoundRect(shakeOffset + 3, 3, 14, 14, 2, 2);
        graphics.setColor(0);
        graphics.drawRoundRect(shakeOffset + 3, 3, 14, 14, 2, 2);
        drawSprite(graphics, spriteSheet, shakeOffset + 4, 4, 0, 28, 13, 13);
        graphics.setColor(255, 255, 6);
        graphics.fillRoundRect(shakeOffset + 17, 4, 32, 4, 2, 2);
        graphics.fillRoundRect(shakeOffset + 17, 9, 32, 4, 2, 2);
        graphics.setColor(0);
        graphics.drawRoundRect(shakeOffset + 17, 4, 32, 4, 2, 2);
        graphics.drawRoundRect(shakeOffset + 17, 9, 32, 4, 2, 2);
        if(actorHealth[0] > 0)
        {
            // Scales player HP against the maximum in heroStats[0] to 0 to 30 px. The +1 in the
            // fill below keeps at least 1 px visible while HP is above zero. heroStats[0] must
            // not be zero.
            int barWidth = actorHealth[0] * 30 / heroStats[0];
            graphics.setColor(0xd00000);
            graphics.fillRect(shakeOffset + 18, 5, barWidth + 1, 3);
            graphics.setColor(0xf85068);
            graphics.drawLine(shakeOffset + 18, 6, shakeOffset + 18 + barWidth, 6);
        }
        if(heroStats[1] > 0)
        {
            // The same 30 px scaling, applied to heroStats[1] against its maximum heroStats[2].
            int barWidth = heroStats[1] * 30 / heroStats[2];
            graphics.setColor(208);
            graphics.fillRect(shakeOffset + 18, 10, barWidth + 1, 3);
            graphics.setColor(53456);
            graphics.drawLine(shakeOffset + 18, 11, shakeOffset + 18 + barWidth, 11);
        }
        // Blinks on 4 frames of every 6 while the player is still left of the current section's
        // start, which is sectionStarts[stage][section + 1] units of 12 px.
        if(unitX[0] < sectionStarts[stage][section + 1] * 12 && timeStats[0] % 6 >= 1 && timeStats[0] % 6 <= 4)
            drawSprite(graphics, spriteSheet, getWidth() - 26, 6, 12, 28, 21, 14);
        // Boss bars appear only while a boss is alive, one row per boss.
        if(bossAAlive || bossBAlive)
        {
            drawSprite(graphics, spriteSheet, 10, getHeight() - 24, 36, 42, 8, 7);
            drawSprite(graphics, spriteSheet, 18, getHeight() - 24, 36, 49, 8, 7);
            if(bossAAlive)
            {
                graphics.setColor(0);
                graphics.fillRect(9, getHeight() - 17, 102, 7);
                if(actorHealth[35] > 0)
                {
                    graphics.setColor(0xff0000);
                    // The fill is a percentage of the boss's spawn health. For example, 750 of
                    // 1500 fills 50 px of the 100 px bar.
                    int percent = (actorHealth[35] * 100) / (baseHealth[11] * (3 + campaignProgress[1]) / 3);
                    if(percent > 100)
                        percent = 100;
                    graphics.fillRect(10, getHeight() - 16, percent, 5);
                }
            }
            if(bossBAlive)
            {
                graphics.setColor(0);
                graphics.fillRect(9, getHeight() - 9, 102, 7);
                if(actorHealth[36] > 0)
                {
                    graphics.setColor(0xff0000);
                    int percent = (actorHealth[36] * 100) / (baseHealth[12] * (3 + campaignProgress[1]) / 3);
                    if(percent > 100)
                        percent = 100;
                    graphics.fillRect(10, getHeight() - 8, percent, 5);
                }
            }
        }
        // Records this frame's player position into heroStats[3] and heroStats[4].
        heroStats[3] = unitX[0];
        heroStats[4] = unitY[0];
    }

    /**
     * 绘制技能说明面板的图形界面，显示对应技能名、连招提示等。 
     *
     * @param graphics 绘图上下文对象 
     */
    private void drawTraining(Graphics graphics)
    {
        // Training screen: a panel with the skill name, a dark 104 × 53 area where paintBattle
        // draws the hero at a fixed point, and a panel with the key sequence.
        String skillName = "";
        String inputHint = "";
        // A trainingMove outside 0 to 3 leaves both strings empty.
        switch(trainingMove)
        {
        case 0 : // '\0'
            skillName = "\u9752\u9F99\u72C2\u5578";
            inputHint = "1\t\u6216 3";
            break;

        case 1 : // '\001'
            skillName = "\u6D51\u5143\u4E00\u51FB";
            inputHint = "\u51FB\u6253+\u51FB\u6253+\u4E0B";
            break;

        case 2 : // '\002'
            skillName = "\u731B\u864E\u51FA\u95F8";
            if(actorFacing[0] == 1)
                inputHint = "->(6)+->(6)+\u51FB\u6253";
            else
                inputHint = "<-(4)+<-(4)+\u51FB\u6253";
            break;

        case 3 : // '\003'
            skillName = "\u6012\u9876\u4E5D\u5929";
            inputHint = "\u51FB\u6253+\u51FB\u6253+\u4E0A";
            break;

        default:
            break;
        }
        drawBackground(graphics, backgroundId);
        // The block is 105 px tall and centred above the band, so a 208 px screen gives (192 -
        // 105) / 2 + 20 = 63.
        baseY = (getHeight() - 16 - 105) / 2 + 20;
        graphics.translate((getWidth() - 120) / 2, 0);
        drawFramedPanel(graphics, 4, baseY - 18, 112, 16);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(36, 73, 85);
        graphics.fillRect(8, baseY + 1, 104, 53);
        graphics.setColor(146, 146, 171);
        graphics.drawRect(7, baseY, 105, 54);
        drawFramedPanel(graphics, 4, baseY + 58, 112, 26);
        graphics.setColor(0xffdb00);
        graphics.translate(0 - (getWidth() - 120) / 2, 0);
        graphics.drawString(inputHint, getWidth() / 2, baseY + 58 + 7 + 2 - 2, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xffffff);
        graphics.drawString(skillName, getWidth() / 2, baseY - 18 + 2, Graphics.HCENTER | Graphics.TOP);
        paintBattle(graphics);
    }

    /**
     * 绘制技能升级界面，包括技能点数、等级条、消耗与技能名称。 
     *
     * @param graphics 绘图上下文对象 
     */
    private void drawSkillMenu(Graphics graphics)
    {
        // Item screen: points left, a ten-pip level bar for the selected skill, two digits, the
        // skill name, and the hero posed with that move's frame.
        drawBackground(graphics, backgroundId);
        baseY = (getHeight() - 16 - 105) / 2 + 20;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.translate((getWidth() - 120) / 2, 0);
        drawFramedPanel(graphics, 4, baseY - 18, 112, 16);
        graphics.setColor(36, 73, 85);
        graphics.fillRect(8, baseY + 1, 104, 53);
        graphics.setColor(146, 146, 171);
        graphics.drawRect(7, baseY, 105, 54);
        drawFramedPanel(graphics, 4, baseY + 58, 112, 28);
        graphics.setColor(36, 73, 0);
        // Ten dark pips 5 px apart are drawn first, and the lit ones go over them.
        for(int i = 0; i < 10; i++)
            graphics.fillRect(28 + i * 5, baseY + 57 + 4 + 15, 2 + 1, 6 + 1);

        graphics.setColor(65280);
        // Lights one of 10 pips per level. The level index goes through skillOrder, so skillMenuIndex
        // must be 0 to 4.
        for(int j = 0; j < skillLevels[skillOrder[skillMenuIndex]]; j++)
            graphics.fillRect(28 + j * 5, baseY + 57 + 4 + 15, 2 + 1, 6 + 1);

        graphics.setColor(146, 0, 0);
        graphics.fillRect(78, baseY + 57 + 4 + 15, 13 + 1, 6 + 1);
        graphics.drawLine(78, baseY + 57 + 4 + 14, 78 + 12 + 1, baseY + 57 + 4 + 14);
        graphics.drawLine(78, baseY + 57 + 4 + 14 + 6 + 2, 78 + 12 + 1, baseY + 57 + 4 + 14 + 6 + 2);
        graphics.drawLine(77, baseY + 57 + 4 + 15, 77, baseY + 57 + 4 + 15 + 6);
        graphics.drawLine(91 + 1, baseY + 57 + 4 + 15, 91 + 1, baseY + 57 + 4 + 15 + 6);
        graphics.setColor(0xffdb00);
        graphics.drawLine(78, baseY + 57 + 4 + 18, 80, baseY + 57 + 4 + 18);
        graphics.drawLine(79, baseY + 57 + 4 + 17, 79, baseY + 57 + 4 + 17 + 2);
        // Rows 0 to 2 show damageTable[3..5] as hundreds and tens, so 130 shows 1 and 3.
        if(skillMenuIndex < 3)
        {
            drawDigit(graphics, 81, baseY + 57 + 4 + 15, damageTable[3 + skillMenuIndex] / 100);
            drawDigit(graphics, 81 + 5, baseY + 57 + 4 + 15, damageTable[3 + skillMenuIndex] / 10 % 10);
        } else
        {
            // skillMenuIndex 3 and 4 show skillLevels[1] and skillLevels[2], the same levels skillOrder
            // picks for the bar.
            drawDigit(graphics, 81, baseY + 57 + 4 + 15, skillLevels[skillMenuIndex - 2] / 10);
            drawDigit(graphics, 81 + 5, baseY + 57 + 4 + 15, skillLevels[skillMenuIndex - 2] % 10);
        }
        graphics.translate(0 - (getWidth() - 120) / 2, 0);
        graphics.setColor(0xffffff);
        graphics.drawString("\u6280\u80FD\u70B9\u6570" + playerStats[3] / 10 + "" + playerStats[3] % 10, getWidth() / 2, baseY - 18 + 2, Graphics.HCENTER | Graphics.TOP);
        drawSprite(graphics, spriteSheet, 12, baseY + 57 + 5 + 2, 39, 35, 6, 6);
        drawSprite(graphics, spriteSheet, getWidth() - 18, baseY + 57 + 5 + 2, 39, 35, 6, 6);
        graphics.setColor(0xffdb00);
        switch(skillMenuIndex)
        {
        case 0 : // '\0'
            graphics.drawString("\u6D51\u5143\u4E00\u51FB", getWidth() / 2, baseY + 57 + 4 + 2 - 2, Graphics.HCENTER | Graphics.TOP);
            // Drawing sets the hero frame that paintBattle shows below, so the preview follows the
            // selection.
            actorFrame[0] = 8;
            break;

        case 1 : // '\001'
            graphics.drawString("\u731B\u864E\u51FA\u95F8", getWidth() / 2, baseY + 57 + 4 + 2 - 2, Graphics.HCENTER | Graphics.TOP);
            actorFrame[0] = 7;
            break;

        case 2 : // '\002'
            graphics.drawString("\u6012\u9876\u4E5D\u5929", getWidth() / 2, baseY + 57 + 4 + 2 - 2, Graphics.HCENTER | Graphics.TOP);
            actorFrame[0] = 12;
            break;

        case 3 : // '\003'
            if(skillLevels[skillOrder[skillMenuIndex]] > 9)
                graphics.drawString("\u751F\u547D\u6700\u5927", getWidth() / 2, baseY + 57 + 4 + 2 - 2, Graphics.HCENTER | Graphics.TOP);
            else
                graphics.drawString("\u751F\u547D+", getWidth() / 2, baseY + 57 + 4 + 2 - 2, Graphics.HCENTER | Graphics.TOP);
            actorFrame[0] = 0;
            break;

        case 4 : // '\004'
            if(skillLevels[skillOrder[skillMenuIndex]] > 9)
                graphics.drawString("\u6C14\u529B\u6700\u5927", getWidth() / 2, baseY + 57 + 4 + 2 - 2, Graphics.HCENTER | Graphics.TOP);
            else
                graphics.drawString("\u7CBE\u795E+", getWidth() / 2, baseY + 57 + 4 + 2 - 2, Graphics.HCENTER | Graphics.TOP);
            actorFrame[0] = 0;
            break;

        default:
            break;
        }
        paintBattle(graphics);
    }

    /**
     * 绘制带边框的面板。通过多重绘制实现边框效果。 
     *
     * @param graphics 绘图上下文对象 
     * @param x 左上角X坐标 
     * @param y 左上角Y坐标 
     * @param w 宽度 
     * @param h 高度 
     */
    private void drawFramedPanel(Graphics graphics, int x, int y, int w, int h)
    {
        // A filled rounded box with two outlines 1 px to either side, then 8 × 8 corner sprites
        // from spriteSheet at the four corners.
        graphics.setColor(0x330066);
        graphics.fillRoundRect(x, y, w, h, 8, 8);
        graphics.setColor(0xff9900);
        graphics.drawRoundRect(x - 1, y, w - 1, h - 1, 8, 8);
        graphics.drawRoundRect(x + 1, y, w - 1, h - 1, 8, 8);
        drawSprite(graphics, spriteSheet, x - 1, y - 1, 44, 42, 8, 8);
        drawSprite(graphics, spriteSheet, x - 1, (y + h - 6) - 1, 44, 50, 8, 8);
        drawSprite(graphics, spriteSheet, (x + w - 6) - 1, y - 1, 52, 42, 8, 8);
        drawSprite(graphics, spriteSheet, (x + w - 6) - 1, (y + h - 6) - 1, 52, 50, 8, 8);
    }

    /**
     * 绘制子图像（sprite sheet中的图块）。 
     *
     * @param graphics 绘图上下文对象 
     * @param sprite   sprite图像 
     * @param dstX     目标X坐标 
     * @param dstY     目标Y坐标 
     * @param srcX     源图像X坐标 
     * @param srcY     源图像Y坐标 
     * @param width    绘制宽度 
     * @param height   绘制高度 
     */
    private void drawSprite(Graphics graphics, Image sprite, int dstX, int dstY, int srcX, int srcY, int width, int height)
    {
        // Cuts a width × height piece at srcX, srcY out of a sheet by clipping to the destination
        // and drawing the whole image shifted by the source offset. 0x14 is TOP | LEFT. The clip
        // is then reset to the full screen, which also drops any clip the caller had set.
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(sprite, dstX - srcX, dstY - srcY, 0x14);
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * 绘制单个数字。 
     *
     * @param graphics 绘图上下文对象 
     * @param x        X坐标 
     * @param y        Y坐标 
     * @param digit    数字值（0-9） 
     */
    private void drawDigit(Graphics graphics, int x, int y, int digit)
    {
        // Digits are 6 × 7 cells along the top of the sheet, so digit 7 is read from x 42.
        drawSprite(graphics, spriteSheet, x, y, digit * 6, 0, 6, 7);
    }

    /**
     * 绘制带黑色描边的文字。 
     *
     * @param graphics 绘图上下文对象 
     * @param text   文字内容 
     * @param x      X坐标 
     * @param y      Y坐标 
     * @param font   字体 
     * @param color  文字颜色 
     * @param align  锚点位置(TOP/LEFT等) 
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y, Font font, int color, int align)
    {
        // Draws the text in black at four 1 px offsets and then in colour on top, giving a 1 px
        // outline.
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y, align);
        graphics.drawString(text, x + 1, y, align);
        graphics.drawString(text, x, y - 1, align);
        graphics.drawString(text, x, y + 1, align);
        graphics.setColor(color);
        graphics.drawString(text, x, y, align);
    }

    /**
     * 绘制多行折行文本。按"&"符号分割文本。 
     *
     * @param graphics   绘图上下文对象 
     * @param text       文字内容 
     * @param count      折行行数 
     * @param x          X坐标 
     * @param y          Y坐标 
     * @param lineHeight 行高 
     * @param align      锚点位置 
     */
    private void drawWrappedText(Graphics graphics, String text, int count, int x, int y, int lineHeight, int align)
    {
        // Draws count lines from text, each ending at the next '&'. text must hold at least count
        // separators, as wrapTextLines output does.
        int pos = -1;
        for(int line = 0; line < count; line++)
        {
            pos++;
            graphics.drawString(text.substring(pos, pos = text.indexOf("&", pos)), x, y + line * lineHeight, align);
        }

    }

    /**
     * 清屏。填充指定颜色的矩形。 
     *
     * @param graphics 绘图上下文对象 
     * @param color    填充颜色 
     */
    private void clearScreen(Graphics graphics, int color)
    {
        // Also resets the clip to the full screen and selects the small font for later text.
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(color);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * 初始化关卡：复制图块表、重置状态并生成第一段的角色。 
     */
    private void resetStage()
    {
        // Copies the static table so the stage can change waveThresholds without touching initialWaveThresholds.
        for(int row = 0; row < 6; row++)
        {
            for(int col = 0; col < 11; col++)
                waveThresholds[row][col] = initialWaveThresholds[row][col];
        }
        // Starts a stage over: shake timers, the left limit and boss flags are cleared, then
        // maximums, health and energy are reset. For a playable stage the actors and section 0 are
        // also rebuilt.
        bounceTimerX = 0;
        bounceTimerY = 0;
        minX = 0;
        // One column per 32 px, plus two. A width of 128 gives 5. columnX and columnTiles hold 6
        // entries, so the width must stay at or below 160.
        columnCount = (getWidth() - 1) / 32 + 2;
        bossAAlive = false;
        bossBAlive = false;
        missionCompleted = false;
        frameDelay = (5 - optionValues[0]) * 30 + 20;
        setupLevel();
        // Health and the second gauge refill on every stage start, after setupLevel has set their
        // maximums.
        actorHealth[0] = heroStats[0];
        heroStats[1] = heroStats[2];
        skillLevels[0] = 0;
        selectedSlot = -1;
        // Columns start 32 px apart, with tile shifts 0 to 4 repeating.
        for(int i = 0; i < columnCount; i++)
        {
            columnX[i] = i * 32;
            columnTiles[i] = i % 5;
        }
        // stage is kept only when it is 999 and no choice has been made. Otherwise it restarts
        // from campaignProgress[0].
        if(endingReached || stage != 999)
            stage = campaignProgress[0];
        timeStats[0] = 0;
        for(int i = 0; i < 2; i++)
            shotOffsets[i] = 0;
        // For the ending stage 999 only the hero's values are reset, and the actors and section
        // stay as they were.
        if(stage != 999)
        {
            scrollX = 0;
            section = 0;
            // Slot 0 is the player and is reset by setupLevel, so clearing starts at slot 1.
            for(int i = 1; i < 40; i++)
                clearEntity(i);
            // The layout is read from /StageData(stage + 1).dat, and section 0's records are
            // spawned.
            mapData = loadStageData(0);
            spawnStageEvents();
            maxSkillLevels[0] = 4;
            maxSkillLevels[1] = 10;
            maxSkillLevels[2] = 10;
            maxSkillLevels[3] = 10;
            maxSkillLevels[4] = 10;
            maxSkillLevels[5] = 10;
            maxSkillLevels[6] = 10;
            maxSkillLevels[7] = 10;
            chooseStartState();
            return;
        }
    }

    /**
     * 按地图数据生成当前段落的角色。每条记录5字节：段落、X偏移、行、类型、参数。 
     */
    private void spawnStageEvents()
    {
        // sectionEndX comes from the next offset in the stage's row, so section 0 of stage 0 ends
        // at 17 × 12 = 204.
        sectionEndX = sectionStarts[stage][section + 2] * 12;
        // topY follows scrollY and maxY does not. (getHeight() - 106) / 2 centres the play
        // strip vertically.
        topY = scrollY + 46 + (getHeight() - 106) / 2;
        maxY = 46 + (getHeight() - 106) / 2 + 58;
        sectionKills = 0;
        // Each five-byte record whose first byte equals section is spawned at x (section start +
        // byte 1) × 12 and y topY + byte 2 × 11, with byte 3 as the type and byte 4 as
        // actorParams. For example, bytes 5 and 2 in stage 0 section 0 give x 60 and y topY + 22.
        for(int i = 0; i < mapData.length / 5; i++)
        {
            if(mapData[i * 5] == section)
            {
                switch(mapData[i * 5 + 3])
                {
                case 10:
                    // Type 10 always goes to slot 0, placing the hero at the section's entry
                    // point.
                    spawnEntity(0, mapData[i * 5 + 3], (sectionStarts[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                case 20:
                case 21:
                    {
                        int slot;
                        // Boss 固定占用35/36号槽位
                        if(mapData[i * 5 + 3] == 20)
                        {
                            slot = 35;
                            bossAAlive = true;
                        } else
                        {
                            slot = 36;
                            bossBAlive = true;
                        }
                        spawnEntity(slot, mapData[i * 5 + 3], (sectionStarts[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                                mapData[i * 5 + 4]);
                        break;
                    }

                case 31:
                case 32:
                case 33:
                case 34:
                    // Other types take the slot findEntitySlot(0) picks, the one with the smallest
                    // x. Cleared slots hold x -1, so they are used first.
                    spawnEntity(findEntitySlot(0), mapData[i * 5 + 3], (sectionStarts[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                case 35:
                case 36:
                case 37:
                    spawnEntity(findEntitySlot(0), mapData[i * 5 + 3], (sectionStarts[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                case 40:
                case 41:
                case 42:
                case 43:
                    spawnEntity(findEntitySlot(0), mapData[i * 5 + 3], (sectionStarts[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                case 50:
                    spawnEntity(findEntitySlot(0), mapData[i * 5 + 3], (sectionStarts[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                    spawnEntity(findEntitySlot(0), mapData[i * 5 + 3], (sectionStarts[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                default:
                    // A type without a case clears the slot findEntitySlot would pick.
                    clearEntity(findEntitySlot(0));
                    break;
                }
            }
        }
        // drawOrder restarts as 0..39 after every section spawn.
        for(int i = 0; i < 40; i++)
            drawOrder[i] = i;
    }

    /**
     * 结束战斗。胜利时切换到结局，否则重置进度。 
     *
     * @param won 是否胜利 
     */
    private void returnToMenu(boolean won)
    {
        // true resumes play in state 23 with the camera following. false ends the campaign, as
        // described below.
        if(won)
        {
            cameraFollows = true;
            changeState(-1, 23);
            return;
        }
        // On a loss, progress returns to stage 0 and HP and energy are refilled. saveProgress
        // saves that state before the switch.
        stage = 0;
        section = 0;
        campaignProgress[0] = 0;
        actorHealth[0] = heroStats[0];
        heroStats[1] = heroStats[2];
        saveProgress();
        changeState(0, 3);
    }

    /**
     * 按增援表在画面左右两侧生成敌人。每条记录6字节：关卡、段落、类型、数量、方向、触发值。 
     *
     * @param trigger 触发值 
     */
    private void spawnWave(int trigger)
    {
        // Records match on stage, section and trigger byte. Byte 3 is how many to spawn and byte 4
        // the side: 0 enters 12 px past the right edge, 1 enters 12 px past the left edge.
        for(int wave = 0; wave < waveData.length / 6; wave++)
        {
            if(stage == waveData[wave * 6 + 0] && section == waveData[wave * 6 + 1] && trigger == waveData[wave * 6 + 5])
            {
                // Two actors go on each row, so n = 0 to 3 gives rows 1, 1, 2 and 2, at topY + 11
                // and topY + 22.
                for(int n = 0; n < waveData[wave * 6 + 3]; n++)
                {
                    int slot = findEntitySlot(0);
                    if(waveData[wave * 6 + 4] == 0)
                        spawnEntity(slot, waveData[wave * 6 + 2], scrollX + getWidth() + 12, topY + (1 + n / 2) * 11, 0);
                    else if(waveData[wave * 6 + 4] == 1)
                        spawnEntity(slot, waveData[wave * 6 + 2], scrollX - 12, topY + (1 + n / 2) * 11, 0);
                }
            }
        }
    }

    /**
     * 在指定槽位生成角色并按类型设置尺寸与生命值。 
     *
     * @param slot  槽位 
     * @param type  角色类型 
     * @param x     X坐标 
     * @param y     Y坐标 
     * @param param 附加参数 
     */
    private void spawnEntity(int slot, int type, int x, int y, int param)
    {
        // Resets every per-actor field to standing and facing left, then sets width and health by
        // type.
        actorTypes[slot] = type;
        unitX[slot] = x;
        unitY[slot] = y;
        actorState[slot] = 10;
        actorTimer[slot] = 0;
        actorDirection[slot] = 2;
        actorHeight[slot] = 0;
        actorFrame[slot] = 0;
        actorFacing[slot] = 2;
        actorHits[slot] = 0;
        actorCooldown[slot] = 0;
        actorParams[slot] = param;
        // Type 10 and types without a case keep the slot's previous actorHealth. Types without a case
        // also keep the old actorWidth.
        switch(actorTypes[slot])
        {
        case 10:
            actorWidth[slot] = 18;
            actorDirection[slot] = 1;
            actorFacing[slot] = 1;
            return;

        case 20:
        case 21:
            actorWidth[slot] = 23;
            // Boss HP grows by a third of its base for each campaignProgress[1] step. baseHealth[11] =
            // 1500 gives 1500 at 0 and 2500 at 2. Type 20 reads index 11 and type 21 reads index
            // 12.
            actorHealth[slot] = baseHealth[11 + actorTypes[slot] - 20] * (3 + campaignProgress[1]) / 3;
            return;

        case 31:
        case 32:
        case 33:
        case 34:
            actorWidth[slot] = 16;
            // Ordinary enemies gain 10% for each campaignProgress[1] step: type 33 at 2 gives 250 *
            // 120 / 100 = 300. Types 31 to 34 map to baseHealth 0 to 3, types 35 to 37 to 4 to 6,
            // and types 40 to 43 to 7 to 10.
            actorHealth[slot] = baseHealth[actorTypes[slot] - 31] * (100 + campaignProgress[1] * 10) / 100;
            return;

        case 35:
        case 36:
        case 37:
            actorWidth[slot] = 15;
            actorHealth[slot] = baseHealth[4 + actorTypes[slot] - 35] * (100 + campaignProgress[1] * 10) / 100;
            return;

        case 40:
        case 41:
        case 42:
        case 43:
            actorWidth[slot] = 14;
            actorHealth[slot] = baseHealth[7 + actorTypes[slot] - 40] * (100 + campaignProgress[1] * 10) / 100;
            return;

        // Type 50 sets its timer, direction, height and facing to -1, and planEnemyMove returns at
        // once for it, so it never acts.
        case 50:
            actorWidth[slot] = 20;
            actorHealth[slot] = 1;
            actorTimer[slot] = -1;
            actorDirection[slot] = -1;
            actorHeight[slot] = -1;
            actorFacing[slot] = -1;
            actorHealth[slot] = 1;
            return;

        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
            actorWidth[slot] = 20;
            // Types 60 to 64 get width 20 and 1 health and keep the standing, left-facing values
            // set above.
            actorHealth[slot] = 1;
            break;

        default:
            break;
        }
    }

    /**
     * 清空指定槽位的角色。 
     *
     * @param slot 槽位 
     */
    private void clearEntity(int slot)
    {
        // x -1 marks the slot free for findEntitySlot(0), which picks the smallest x. Cooldown
        // alone is set to 0 rather than -1.
        actorTypes[slot] = 0;
        unitX[slot] = -1;
        unitY[slot] = -1;
        actorState[slot] = -1;
        actorTimer[slot] = -1;
        actorDirection[slot] = -1;
        actorHeight[slot] = -1;
        actorWidth[slot] = -1;
        actorFrame[slot] = -1;
        actorFacing[slot] = -1;
        actorHits[slot] = -1;
        actorParams[slot] = -1;
        actorCooldown[slot] = 0;
    }

    /**
     * 模式0：返回X坐标最小的槽位（空槽位X为-1）；模式1：统计普通敌人数量。 
     *
     * @param mode 查找模式 
     * @return 槽位或数量 
     */
    private int findEntitySlot(int mode)
    {
        int result;
        if(mode == 0)
            result = 1;
        else
            result = 0;
        // Scans slots 1 to 36 only. In mode 0 a tie keeps the lower slot. With every slot in use,
        // the actor furthest left is returned, and the caller overwrites it.
        for(int slot = 1; slot < 37; slot++)
        {
            if(mode == 0)
            {
                if(unitX[result] > unitX[slot])
                    result = slot;
            } else if(mode == 1 && actorTypes[slot] >= 31 && actorTypes[slot] <= 43)
            {
                result++;
            }
        }
        return result;
    }

    /**
     * One battle tick. It resets selectedSlot and lowers cooldowns for slots 0 to 36, steps the
     * hero's state machine in slot 0, then steps each other slot's state or asks it to plan, and
     * finally runs the timed column spawn.
     */
    private void update() {
        selectedSlot = -1;

        int j;
        // Standing actors (state 10) go back to frame 0 every tick.
        for (j = 0; j < 40; j++) {
            if (actorState[j] == 10) {
                actorFrame[j] = 0;
            }
            if (j < 37 && actorCooldown[j] > 0) {
                actorCooldown[j]--;
            }
        }
        actorIndex = 0;
        // actor in slot 0
        firstActor: {
            // A positive timer runs the hero's current action. At zero the hero returns to
            // standing (10), or to 11 with a held slot, on the ground.
            if (actorTimer[0] > 0) {

                switch (actorState[0]) {
                case 11:
                    actorFrame[0] = 1;
                    actorTimer[0]--;
                    break firstActor;

                case 12:
                    moveActor();
                    break firstActor;

                case 13:
                    // State 13 walks using frames 5 and 6, at the same speed and within the same
                    // limits as moveActor.
                    actorFrame[0]++;
                    if (actorFrame[0] > 6) {
                        actorFrame[0] = 5;
                    }
                    switch (actorDirection[0]) {
                    case 1:
                        unitX[0] += actorTimer[0] / 2 + 2;
                        if (unitX[0] > sectionEndX - 10) {
                            unitX[0] = sectionEndX - 10;
                        }
                        break;

                    case 2:
                        unitX[0] -= actorTimer[0] / 2 + 2;
                        if (unitX[0] < minX + 10) {
                            unitX[0] = minX + 10;
                        }
                        break;

                    case 3:
                        unitY[0] -= actorTimer[0] / 2 + 2;
                        if (unitY[0] < topY) {
                            // Same as setting unitY to topY, so the actor never rises above
                            // topY.
                            unitY[0] += topY - unitY[0];
                        }
                        break;

                    case 4:
                        unitY[0] += actorTimer[0] / 2 + 2;
                        if (unitY[0] > maxY) {
                            unitY[0] -= unitY[0] - maxY;
                        }
                        break;

                    default:
                        break;
                    }
                    actorTimer[0]--;
                    break firstActor;

                case 20:
                case 21:
                    lungeActor();
                    break firstActor;

                case 43:
                    // State 43 shows frame 6 at timers 3 and 2, and at 1 it moves into 44 with 4
                    // ticks and one hit.
                    switch (actorTimer[0]) {
                    case 1:
                        actorState[0] = 44;
                        actorTimer[0] = 4;
                        actorHits[0] = 1;
                        break;

                    case 2:
                    case 3:
                        actorFrame[0] = 6;
                        break;

                    default:
                        break;
                    }
                    actorTimer[0]--;
                    break firstActor;

                case 44:
                    // State 44 pushes the hero left by the remaining timer on each of its last 4
                    // ticks, then clampX applies.
                    if (actorTimer[0] < 5) {
                        actorFrame[0] = 7;
                        unitX[0] -= actorTimer[0];
                        clampX(0);
                        actorTimer[0]--;
                        break firstActor;
                    }
                    actorTimer[0]--;
                    break firstActor;

                case 48:
                    if (actorTimer[0] == 1) {
                        actorFrame[0] = 10;
                        actorHealth[0] += 200;
                        // The 200-point heal is capped at heroStats[0]. pickupSlot is used as a
                        // slot number; that entity is cleared and pickupSlot is reset to 0.
                        if (actorHealth[0] > heroStats[0]) {
                            actorHealth[0] = heroStats[0];
                        }
                        pickupInReach = false;
                        clearEntity(pickupSlot);
                        pickupSlot = 0;
                    }
                    actorTimer[0]--;
                    break firstActor;

                case 51:
                    // States 51 and 53 leave this switch and share the timing table below, where
                    // timer 4 sweeps. State 53 also lunges 4 px per timer step over its last 4
                    // ticks and strikes around the hero at timer 3.
                    break;

                case 52:
                    switch (actorTimer[0]) {
                    case 3:
                        // Timer 3 sweeps and then falls through to set frame 6, the same as timers
                        // 1 and 2.
                        sweepAttack(actorState[0]);

                    case 1:
                    case 2:
                        actorFrame[0] = 6;
                        break;

                    case 4:
                        actorFrame[0] = 11;
                        actorHits[0] = 1;
                        break;

                    default:
                        break;
                    }
                    actorTimer[0]--;
                    break firstActor;

                case 53:
                    if (actorTimer[0] < 5) {
                        switch (actorFacing[0]) {
                        case 1:
                            unitX[0] += actorTimer[0] << 2;
                            if (unitX[0] > sectionEndX - 10) {
                                unitX[0] = sectionEndX - 10;
                            }
                            break;

                        case 2:
                            unitX[0] -= actorTimer[0] << 2;
                            if (unitX[0] < minX + 10) {
                                unitX[0] = minX + 10;
                            }
                            break;

                        default:
                            break;
                        }
                    }
                    // The timer 3 strike is followed by a one-tick pause through state 24, with
                    // actorHits[0] set to 2 for the effect drawn in paintBattle.
                    if (actorTimer[0] == 3) {
                        areaAttackPlayer();
                        // resumeState is recorded before every switch into state 24 or 25.
                        resumeState = state;
                        state = 24;
                        actorHits[0] = 2;
                    }
                    break;

                case 54:
                    // State 54 moves the hero forward by timer + 1 each tick (6, 5, 4, 3, 2 px
                    // from timer 5). It pauses two ticks at 5 and sweeps at 4.
                    switch (actorFacing[0]) {
                    case 1:
                        unitX[0] += actorTimer[0] + 1;
                        if (unitX[0] > sectionEndX - 10) {
                            unitX[0] = sectionEndX - 10;
                        }
                        break;

                    case 2:
                        unitX[0] -= actorTimer[0] + 1;
                        if (unitX[0] < minX + 10) {
                            unitX[0] = minX + 10;
                        }
                        break;

                    default:
                        break;
                    }
                    switch (actorTimer[0]) {
                    case 1:
                    case 2:
                    case 3:
                        actorFrame[0] = 12;
                        break;

                    case 4:
                        actorFrame[0] = 12;
                        sweepAttack(actorState[0]);
                        break;

                    case 5:
                        actorFrame[0] = 1;
                        repaint();
                        resumeState = state;
                        state = 25;
                        break;

                    default:
                        break;
                    }
                    actorTimer[0]--;
                    break firstActor;

                case 70:
                    // Works as a countdown from 20. At 20 it enters state 25. From 17 to 15 the
                    // height rises by 60 each tick, at 11 it is set to 60, at 10 come the vibration and
                    // bounce, and at 9 the hit flag is set to 4.
                    switch (actorTimer[0]) {
                    case 9:
                        actorHeight[0] = 0;
                        actorHits[0] = 4;
                        break;

                    case 10:
                        actorHeight[0] = -2;
                        actorFrame[0] = 10;
                        bounceTimerX = 10;
                        vibrate(1, 500L);
                        break;

                    case 11:
                        actorHeight[0] = 60;
                        actorFrame[0] = 10;
                        break;

                    case 15:
                    case 16:
                    case 17:
                        actorHeight[0] += 60;
                        actorFrame[0] = 9;
                        break;

                    case 20:
                        actorFrame[0] = 7;
                        actorHeight[0] = -1;
                        repaint();
                        resumeState = state;
                        state = 25;
                        break;

                    default:
                        break;
                    }
                    actorTimer[0]--;
                    break firstActor;

                case 82:
                    // Death over 20 ticks: a held slot is dropped first, the hero then flickers
                    // through actorCooldown, shows frame 13 from timer 12, and at timer 1 the
                    // game-over state 28 starts with Confirm on the right key.
                    if (actorTimer[0] == 20) {
                        if (selectedSlot > -1) {
                            actorState[selectedSlot] = 42;
                            actorTimer[selectedSlot] = 15;
                            selectedSlot = -1;
                        }
                    } else if (actorTimer[0] > 12) {
                        actorCooldown[0] = animTick % 3;
                    } else {
                        actorFrame[0] = 13;
                    }
                    if (actorTimer[0] <= 1) {
                        cameraFollows = false;
                        state = 28;
                        setSoftKeys(softKeyNone, softKeyConfirm);
                        playSound(2);
                    } else {
                        actorTimer[0]--;
                    }
                    // applyHitDamage and damageActor reset animTick, so the first ticks after
                    // death are slowed by 100 ms each.
                    if (animTick < 9) {
                        sleep(100);
                    }
                    break firstActor;

                default:
                    break firstActor;
                }
                // common attack timing for states 51 and 53
                switch (actorTimer[0]) {
                case 1:
                case 2:
                    actorFrame[0] = 0;
                    break;

                case 3:
                    actorFrame[0] = 7;
                    break;

                case 4:
                    actorFrame[0] = 8;
                    sweepAttack(actorState[0]);
                    break;

                case 5:
                    actorFrame[0] = 6;
                    break;

                default:
                    break;
                }
                actorTimer[0]--;
            } else {
                if (selectedSlot > -1) {
                    actorState[0] = 11;
                    actorTimer[0] = 15;
                } else {
                    actorState[0] = 10;
                }
                actorHeight[0] = 0;
            }
        }
        // Slots 1 to 39 are stepped in order. A slot with a timer runs its state, and one without
        // asks planEnemyMove for a new action.
        for (int k = 1; k < 40; k++) {

            if (selectedSlot == k && actorTimer[k] <= 0) {
                continue;
            }
            if (state == 13) {
                k = 39;
            }
            actorIndex = k;
            if (actorTimer[actorIndex] > 0) {
                switch (actorState[actorIndex]) {
                case 10:
                    actorTimer[actorIndex]--;
                    break;

                case 12:
                    moveActor();
                    break;

                case 20:
                    lungeActor();
                    break;

                case 40:
                    // Knockback (40) turns off camera follow. From timer 13 down, the actor slides
                    // 4 px per timer step away from the hero. Reaching 5 px from the screen edge
                    // turns it into the fall state 42 with damageTable[4] damage.
                    cameraFollows = false;
                    if (actorTimer[actorIndex] < 14) {
                        if (actorTimer[actorIndex] == 13) {
                            actorHits[actorIndex] = 1;
                        }
                        if (actorFacing[actorIndex] == 1) {
                            if (actorTypes[actorIndex] < 50) {
                                if (unitX[actorIndex] - scrollX < 5) {
                                    unitX[actorIndex] = scrollX + 5;
                                    actorState[actorIndex] = 42;
                                    actorTimer[actorIndex] = 30;
                                    damageActor(actorIndex, damageTable[4]);
                                } else {
                                    unitX[actorIndex] -= actorTimer[actorIndex] << 2;
                                    clampX(actorIndex);
                                    // When followOnce[0] is 1, the camera follows once by the
                                    // timer's value, and then the flag is cleared.
                                    if (followOnce[0] == 1) {
                                        scrollX -= actorTimer[actorIndex];
                                        clampCamera();
                                        followOnce[0] = 0;
                                    }
                                }
                            } else if (actorTypes[actorIndex] < 70 && actorState[actorIndex] != 47) {
                                unitX[actorIndex] -= actorTimer[actorIndex] << 1;
                                actorState[actorIndex] = 47;
                                actorTimer[actorIndex] = 10;
                                actorHeight[actorIndex] = 10;
                                damageActor(actorIndex, damageTable[4]);
                            }
                        } else if (actorTypes[actorIndex] < 50) {
                            if (unitX[actorIndex] - scrollX > getWidth() - 5) {
                                unitX[actorIndex] = getWidth() + scrollX - 5;
                                actorState[actorIndex] = 42;
                                actorTimer[actorIndex] = 30;
                                damageActor(actorIndex, damageTable[4]);
                            } else {
                                unitX[actorIndex] += actorTimer[actorIndex] << 2;
                                clampX(actorIndex);
                                if (followOnce[0] == 1) {
                                    scrollX += actorTimer[actorIndex];
                                    clampCamera();
                                    followOnce[0] = 0;
                                }
                            }
                        } else if (actorTypes[actorIndex] < 70 && actorState[k] != 47) {
                            unitX[actorIndex] += actorTimer[actorIndex] << 1;
                            actorState[actorIndex] = 47;
                            actorTimer[actorIndex] = 10;
                            actorHeight[actorIndex] = 10;
                            damageActor(actorIndex, damageTable[4]);
                        }
                        switch (actorTypes[actorIndex]) {
                        case 10:
                            actorFrame[actorIndex]++;
                            if (actorFrame[actorIndex] > 4) {
                                actorFrame[actorIndex] = 1;
                            }
                            break;

                        default:
                            actorFrame[actorIndex] = 3;
                            break;
                        }
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 41:
                    // State 41: while the timer is above 15, the actor slides by half its timer.
                    // At 18 it lands, shakes the screen and puts every other actor of type above
                    // 21 in slots 1 to 36 into the hit shake 60 with damage. Any of those at zero
                    // health falls (42).
                    switch (actorTimer[actorIndex]) {
                    case 16:
                        actorHeight[actorIndex] = 2;
                        break;

                    case 17:
                        actorHeight[actorIndex] = 3;
                        break;

                    case 18:
                        actorHeight[actorIndex] = -5;
                        bounceTimerX = 5;
                        damageActor(actorIndex, damageTable[5]);
                        if (actorIndex < 37) {
                            for (int i1 = 1; i1 < 37; i1++) {
                                if (actorTypes[i1] <= 21) {
                                    continue;
                                }
                                if (i1 != actorIndex) {
                                    actorState[i1] = 60;
                                    actorTimer[i1] = randomRange(6, 18);
                                    actorHits[i1] = 1;
                                    damageActor(i1, damageTable[8]);
                                }
                                if (actorHealth[i1] <= 0) {
                                    actorState[i1] = 42;
                                    actorTimer[i1] = 19;
                                }
                            }

                        }
                        break;

                    case 19:
                        actorHeight[actorIndex] = 0;
                        actorFrame[actorIndex] = 4;
                        break;

                    case 20:
                        actorHeight[actorIndex] = actorHeight[actorIndex] / 2;
                        actorFrame[actorIndex] = 3;
                        break;

                    default:
                        actorHeight[actorIndex] = 0;
                        break;
                    }
                    if (actorTimer[actorIndex] > 15) {
                        if (actorFacing[actorIndex] == 2) {
                            unitX[actorIndex] += actorTimer[actorIndex] / 2;
                            if (unitX[actorIndex] > sectionEndX - 10) {
                                unitX[actorIndex] = sectionEndX - 10;
                            }
                        } else {
                            unitX[actorIndex] -= actorTimer[actorIndex] / 2;
                            if (unitX[actorIndex] < 10) {
                                unitX[actorIndex] = 10;
                            }
                        }
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 42:
                    // The fall state uses frames 1 to 4 for type 10 and frame 3 for everyone else.
                    switch (actorTypes[actorIndex]) {
                    case 10:
                        actorFrame[actorIndex]++;
                        if (actorFrame[actorIndex] > 4) {
                            actorFrame[actorIndex] = 1;
                        }
                        break;

                    default:
                        actorFrame[actorIndex] = 3;
                        break;
                    }
                    // Recoil of 2, 3 and 1 px over timers 30 to 28 nets zero. Below 20, the height drops
                    // by 23 minus the timer (4 at 19, 5 at 18) until it goes negative and the
                    // actor moves to state 80.
                    if (actorTimer[actorIndex] == 30) {
                        if (actorFacing[actorIndex] == 1) {
                            unitX[actorIndex] -= 2;
                        } else {
                            unitX[actorIndex] += 2;
                        }
                    } else if (actorTimer[actorIndex] == 29) {
                        if (actorFacing[actorIndex] == 1) {
                            unitX[actorIndex] += 3;
                        } else {
                            unitX[actorIndex] -= 3;
                        }
                    } else if (actorTimer[actorIndex] == 28) {
                        if (actorFacing[actorIndex] == 1) {
                            unitX[actorIndex]--;
                        } else {
                            unitX[actorIndex]++;
                        }
                    } else if (actorTimer[actorIndex] < 20) {
                        actorHeight[actorIndex] -= 23 - actorTimer[actorIndex];
                        if (actorHeight[actorIndex] < 0) {
                            actorHeight[actorIndex] = -2;
                            cameraFollows = true;
                            actorFrame[actorIndex] = 4;
                            actorState[actorIndex] = 80;
                            actorTimer[actorIndex] = 10;
                        }
                        thrownDamageFlag = false;
                    }
                    clampX(actorIndex);
                    actorTimer[actorIndex]--;
                    break;

                case 45:
                case 46: {
                    // startX is the x at the start of this tick. propagateHit strikes the actors
                    // passed over between it and the new x.
                    int startX = unitX[actorIndex];
                    // state 46 deals double damage on hitting the screen edge
                    boolean heavyHit = actorState[actorIndex] == 46;
                    cameraFollows = false;
                    if (actorTimer[actorIndex] < 14) {
                        if (actorTimer[actorIndex] == 13) {
                            actorHits[actorIndex] = 1;
                        }
                        if (actorFacing[actorIndex] == 1) {
                            if (unitX[actorIndex] - scrollX < 5) {
                                unitX[actorIndex] = scrollX + 5;
                                actorState[actorIndex] = 42;
                                actorTimer[actorIndex] = 30;
                                if (heavyHit) {
                                    damageActor(actorIndex, damageTable[4] << 1);
                                } else {
                                    damageActor(actorIndex, damageTable[4]);
                                }
                            } else {
                                unitX[actorIndex] -= actorTimer[actorIndex] << 2;
                                clampX(actorIndex);
                                if (followOnce[0] == 1) {
                                    scrollX -= actorTimer[actorIndex];
                                    clampCamera();
                                    followOnce[0] = 0;
                                }
                                if (actorState[actorIndex] == 46) {
                                    // State 46 also lifts the height by 7 per moving tick.
                                    actorHeight[actorIndex] += 7;
                                }
                            }
                        } else if (unitX[actorIndex] - scrollX > getWidth() - 5) {
                            unitX[actorIndex] = getWidth() + scrollX - 5;
                            actorState[actorIndex] = 42;
                            actorTimer[actorIndex] = 30;
                            if (heavyHit) {
                                damageActor(actorIndex, damageTable[4] << 1);
                            } else {
                                damageActor(actorIndex, damageTable[4]);
                            }
                        } else {
                            unitX[actorIndex] += actorTimer[actorIndex] << 2;
                            clampX(actorIndex);
                            if (followOnce[0] == 1) {
                                scrollX += actorTimer[actorIndex];
                                clampCamera();
                                followOnce[0] = 0;
                            }
                            if (actorState[actorIndex] == 46) {
                                actorHeight[actorIndex] += 7;
                            }
                        }
                        actorFrame[actorIndex] = 3;
                        if (state != 13) {
                            propagateHit(actorIndex, startX);
                        }
                    }
                    actorTimer[actorIndex]--;
                    break;
                }

                case 47:
                    // State 47 drifts 2 px per tick in the hero's facing for the first ticks, then
                    // drops, then clears the slot or revives it as described below.
                    if (actorTimer[actorIndex] >= 8) {
                        if (actorFacing[0] == 1) {
                            unitX[actorIndex] += 2;
                        } else {
                            unitX[actorIndex] -= 2;
                        }
                        actorFrame[actorIndex] = 3;
                    } else if (actorTimer[actorIndex] < 8 && actorTimer[actorIndex] >= 2) {
                        // The height drops by 10 minus the timer: 3 at timer 7, 8 at timer 2.
                        actorHeight[actorIndex] -= 10 - actorTimer[actorIndex];
                        if (actorHeight[actorIndex] < 0) {
                            actorHeight[actorIndex] = -2;
                        }
                        actorFrame[actorIndex] = 4;
                    } else if (actorTimer[actorIndex] < 2) {
                        // With actorParams at 1, the actor is revived once as type 70 in state 42, 2
                        // px higher. Setting actorParams to 2 stops a second revival, and its later
                        // death ends at the return in state 81.
                        if (actorParams[actorIndex] != 1) {
                            clearEntity(actorIndex);
                        } else {
                            actorTypes[actorIndex] = 70;
                            unitX[actorIndex] = unitX[actorIndex];
                            unitY[actorIndex] = unitY[actorIndex] - 2;
                            actorState[actorIndex] = 42;
                            actorTimer[actorIndex] = 15;
                            actorDirection[actorIndex] = 0;
                            actorHeight[actorIndex] = 10;
                            actorWidth[actorIndex] = 1;
                            actorFrame[actorIndex] = 0;
                            actorFacing[actorIndex] = 0;
                            actorHits[actorIndex] = 1;
                            actorCooldown[actorIndex] = 0;
                            actorHealth[actorIndex] = 0;
                            actorParams[actorIndex] = 2;
                        }
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 60:
                case 61:
                case 62: {
                    actorFrame[actorIndex] = 3;
                    int offset;
                    // Hit shake: the actor jitters ±4 px by the timer's parity and settles with
                    // -3, 4, -2, 1 and 0 as the timer runs from 4 to 0, a net shift of 0.
                    switch (actorTimer[actorIndex]) {
                    case 0:
                        offset = 0;
                        break;

                    case 1:
                        offset = 1;
                        break;

                    case 2:
                        offset = -2;
                        break;

                    case 3:
                        offset = 4;
                        break;

                    case 4:
                        offset = -3;
                        break;

                    default:
                        if (actorTimer[actorIndex] % 2 > 0) {
                            offset = 4;
                        } else {
                            offset = -4;
                        }
                        break;
                    }
                    if (actorFacing[actorIndex] == 1) {
                        unitX[actorIndex] += offset;
                        if (unitX[actorIndex] > sectionEndX - 10) {
                            unitX[actorIndex] = sectionEndX - 10;
                        }
                    } else {
                        unitX[actorIndex] -= offset;
                        if (unitX[actorIndex] < 10) {
                            unitX[actorIndex] = 10;
                        }
                    }
                    actorTimer[actorIndex]--;
                    break;
                }

                case 71:
                    // State 71 rises by timer / 3 each tick and at timer 1 becomes the fall 42
                    // with 27 ticks, which brings it back down.
                    if (actorTimer[actorIndex] == 1) {
                        actorState[actorIndex] = 42;
                        actorTimer[actorIndex] = 27;
                    } else {
                        actorFrame[actorIndex] = 3;
                        actorHeight[actorIndex] += actorTimer[actorIndex] / 3;
                        if (actorFacing[actorIndex] == 2) {
                            unitX[actorIndex] += actorTimer[actorIndex] / 4;
                        } else {
                            unitX[actorIndex] -= actorTimer[actorIndex];
                        }
                        clampX(actorIndex);
                    }
                    actorTimer[actorIndex]--;
                    break;

                // State 72 rises by the whole timer each tick, then falls through 42 with 24
                // ticks.
                case 72:
                    if (actorTimer[actorIndex] == 1) {
                        actorState[actorIndex] = 42;
                        actorTimer[actorIndex] = 24;
                    } else {
                        actorFrame[actorIndex] = 3;
                        actorHeight[actorIndex] += actorTimer[actorIndex];
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 80:
                    // Timer 8 is the landing. In training, slot 39 is reset to a fresh type 31
                    // actor. In battle the actor loses one point and goes into the death state 81
                    // once its health is 0 or less.
                    switch (actorTimer[actorIndex]) {
                    case 8:
                        actorHeight[actorIndex] = 0;
                        if (state == 13) {
                            actorTypes[39] = 31;
                            actorFrame[39] = 1;
                            actorState[39] = 12;
                        } else {
                            actorHealth[actorIndex]--;
                            if (actorState[actorIndex] != 81 && actorHealth[actorIndex] <= 0) {
                                actorHeight[actorIndex] = 0;
                                actorState[actorIndex] = 81;
                                actorTimer[actorIndex] = 20;
                                actorCooldown[actorIndex] = 20;
                                actorFrame[actorIndex] = 4;
                            }
                        }
                        break;

                    case 9:
                    case 10:
                        actorHeight[actorIndex] = 3;
                        break;

                    default:
                        break;
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 81:
                    // The death timer runs down first. At zero a counted kill may fire a wave or a
                    // replacement, and the slot is then cleared.
                    actorTimer[actorIndex]--;
                    if (actorTimer[actorIndex] <= 0) {
                        if (actorParams[actorIndex] != 2) {
                            countKill(actorIndex);
                            // Stage 2 section 5 and stage 4 section 7 have two waves: the first
                            // threshold spawns trigger 0 and raises the threshold, and the second
                            // spawns trigger 1 and sets it to 0. Elsewhere one wave fires and the
                            // cell is zeroed, so it cannot fire again.
                            if (sectionKills >= waveThresholds[stage][section] && waveThresholds[stage][section] != 0) {
                                if (stage == 2 && section == 5) {
                                    if (waveThresholds[stage][section] == 4) {
                                        spawnWave(0);
                                        waveThresholds[stage][section] = 8;
                                    } else if (waveThresholds[stage][section] == 8) {
                                        spawnWave(1);
                                        waveThresholds[stage][section] = 0;
                                    }
                                } else if (stage == 4 && section == 7) {
                                    if (waveThresholds[stage][section] == 5) {
                                        spawnWave(0);
                                        waveThresholds[stage][section] = 10;
                                    } else if (waveThresholds[stage][section] == 10) {
                                        spawnWave(1);
                                        waveThresholds[stage][section] = 0;
                                    }
                                } else {
                                    spawnWave(0);
                                    waveThresholds[stage][section] = 0;
                                }
                            }
                            // A replacement of the same type spawns only while a key or torch is
                            // held and findEntitySlot(1) is below the section's killTargets limit.
                            // It appears 12 px beyond the left or right screen edge.
                            if ((bossAAlive || bossBAlive) && findEntitySlot(1) < killTargets[stage][section]) {
                                int slot = findEntitySlot(0);
                                if (randomRange(0, 2) == 1) {
                                    spawnEntity(slot, actorTypes[actorIndex], scrollX - 12, topY + 33, 0);
                                } else {
                                    spawnEntity(slot, actorTypes[actorIndex], scrollX + getWidth() + 12, topY + 33, 0);
                                }
                            }
                            clearEntity(actorIndex);
                            break;
                        }
                        // Reached only when the death timer has run out and actorParams is 2. This
                        // returns from update, so later slots and the timed spawn at the end are
                        // skipped for this tick, and this slot is not cleared.
                        return;
                    }
                    break;

                case 90:
                    // Melee swing: frame 1 at timers 5 and 4, frame 2 from 3 down, with the effect
                    // flag set at 3.
                    switch (actorTimer[actorIndex]) {
                    case 3:
                        actorHits[actorIndex] = 1;

                    case 1:
                    case 2:
                        actorFrame[actorIndex] = 2;
                        break;

                    case 4:
                    case 5:
                        actorFrame[actorIndex] = 1;
                        break;

                    default:
                        break;
                    }
                    // The swing lands while the timer is 3 or lower, checking a 32 px reach and 10
                    // px depth against the hero on each of those ticks.
                    if (actorTimer[actorIndex] <= 3) {
                        checkContactHit(actorIndex, 32, 10);
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 100:
                    // State 100 is the boss charge, moved by lungeActor with the boss's own
                    // direction and hits.
                    lungeActor();
                    break;

                case 101:
                    actorTimer[actorIndex]--;
                    break;

                case 102:
                    // Nothing happens until campaignMode equals 10, while the timer keeps dropping.
                    if (actorTimer[actorIndex] <= 1 && campaignMode == 10) {
                        // Outside stage 5 sections 2 and 5, this marks the boss defeated. In those
                        // two sections, the section advances while below sectionStarts[stage][0] and
                        // its events are spawned.
                        if (stage != 5 || section != 2 && section != 5) {
                            missionCompleted = true;
                        } else if (section < sectionStarts[stage][0]) {
                            section++;
                            spawnStageEvents();
                        }
                        if (actorTypes[actorIndex] == 20) {
                            bossAAlive = false;
                        } else {
                            bossBAlive = false;
                        }
                        actorFrame[actorIndex] = 4;
                        clearEntity(actorIndex);
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 110:
                    if (actorFacing[actorIndex] == 2) {
                        // shotOffsets has two entries, so states 110 and 111 are valid only in slots
                        // 37 and 38. The entry holds the shot's horizontal offset from unitX. The
                        // step is 50 minus the timer: 40 px at timer 10, 47 px at timer 3.
                        shotOffsets[actorIndex - 37] -= 50 - actorTimer[actorIndex];
                    } else {
                        shotOffsets[actorIndex - 37] += 50 - actorTimer[actorIndex];
                    }
                    checkShotHit(actorTypes[actorIndex], unitX[actorIndex] + shotOffsets[actorIndex - 37], unitY[actorIndex], 8);
                    if (actorTimer[actorIndex] > 2) {
                        actorTimer[actorIndex]--;
                        break;
                    }
                    actorTypes[actorIndex] = 0;
                    break;

                case 111:
                    // State 111 cycles frames 0 to 2 and moves by 8 minus the timer, 6 px at timer
                    // 2, then frees the shot slot.
                    actorFrame[actorIndex]++;
                    if (actorFrame[actorIndex] > 2) {
                        actorFrame[actorIndex] = 0;
                    }
                    if (actorFacing[actorIndex] == 2) {
                        shotOffsets[actorIndex - 37] -= 8 - actorTimer[actorIndex];
                    } else {
                        shotOffsets[actorIndex - 37] += 8 - actorTimer[actorIndex];
                    }
                    if (actorTimer[actorIndex] > 2) {
                        actorTimer[actorIndex]--;
                        break;
                    }
                    actorTypes[actorIndex] = 0;
                    break;

                default:
                    break;
                }
            } else {
                // Actors whose timer has run out choose their next action.
                planEnemyMove(actorIndex);
            }
        }

        // every 20 ticks, where the section has no layout limit, spawn a column of five actors
        if (killTargets[stage][section] == 0 && animTick != 0 && animTick % 20 == 0) {
            for (int l = 0; l < 5; l++) {
                spawnEntity(findEntitySlot(0), 60 + l, scrollX + getWidth() + 12, topY + (l + 1) * 11, 0);
            }
        }
    }

    // plan the next move of an enemy ----------------------------------------
    private void planEnemyMove(int index) {
        // Picks the next action for an actor whose timer has run out. randomNumber is drawn from 0
        // up to totalMoveChance before the chance is lowered by 5 per loop below 5, so on early
        // loops fewer rolls land in the first, approaching band.
        int totalMoveChance;

        switch (actorTypes[index]) {
            case 31:
            case 32:
            case 33:
            case 34:
                // Types 31 to 34 roll over 70, 80, 90 and 100, and every other type over 100.
                totalMoveChance = 70 + (actorTypes[index] - 31) * 10;
                break;
            default:
                totalMoveChance = 100;
                break;
        }

        int randomNumber = randomRange(0, totalMoveChance);
        if (campaignProgress[1] < 5) {
            totalMoveChance = totalMoveChance - (5 - campaignProgress[1]) * 5;
        }

        switch (actorTypes[index]) {
            case 0:
                return;
            case 20:
            case 21:
                {
                    // The variable holds the hero's x minus the boss's x.
                    int distanceBetweenYValues = unitX[0] - unitX[index];
                    if (randomNumber < totalMoveChance - 30) {
                        // face player based on relative x position
                        if (distanceBetweenYValues > 0) { // if player is to the right
                            actorFacing[index] = 1;
                        } else {
                            actorFacing[index] = 2;
                        }

                        actorDirection[index] = actorFacing[index];

                        // if player and actor are on the same y plane
                        if (Math.abs(unitY[0] - unitY[index]) < 8) {
                            // Level with the hero, a boss within 44 px charges (state 100).
                            // Further away it fires a shot through startEntityAction and waits 10
                            // ticks (state 101).
                            if (Math.abs(distanceBetweenYValues) < 44) {
                                actorState[index] = 100;
                                actorTimer[index] = 10;
                            } else {
                                startEntityAction(actorTypes[index], unitX[index], unitY[index], actorFacing[index]);
                                actorState[index] = 101;
                                actorTimer[index] = 10;
                            }
                        } else if (unitY[index] > unitY[0]) {
                            actorState[index] = 12;
                            actorTimer[index] = randomRange(1, 3);
                            actorDirection[index] = 3;
                        } else {
                            actorState[index] = 12;
                            actorTimer[index] = randomRange(1, 3);
                            actorDirection[index] = 4;
                        }
                    } else {
                        // On the other rolls, a boss within 60 px fires if it faces the same way
                        // as the hero, and otherwise repositions by zone. Further away it walks
                        // toward the hero for up to 30 ticks, one per 10 px of distance.
                        if (Math.abs(unitX[0] - unitX[index]) < 60) {
                            if (actorFacing[0] == actorFacing[index]) {
                                startEntityAction(actorTypes[index], unitX[index], unitY[index], actorFacing[index]);
                                actorState[index] = 101;
                                actorTimer[index] = 10;
                            } else {
                                switch (getRelativeZone(index)) {
                                    case 0:
                                    case 3:
                                    case 6:
                                        actorFacing[index] = 1;
                                        actorDirection[index] = 2;
                                        actorState[index] = 12;
                                        actorTimer[index] = randomRange(5, 8);
                                        break;

                                    case 1:
                                        actorState[index] = 12;
                                        actorTimer[index] = randomRange(1, 3);
                                        actorDirection[index] = 4;
                                        break;
                                    case 2:
                                    case 5:
                                    case 8:
                                        actorFacing[index] = 2;
                                        actorDirection[index] = 1;
                                        actorState[index] = 12;
                                        actorTimer[index] = randomRange(5, 8);
                                        break;
                                    case 4:
                                        actorFacing[index] = 2;
                                        actorDirection[index] = 1;
                                        actorState[index] = 100;
                                        actorTimer[index] = 10;
                                        break;
                                    case 7:
                                        actorState[index] = 12;
                                        actorTimer[index] = randomRange(1, 3);
                                        actorDirection[index] = 3;
                                        break;
                                }
                            }
                        } else {
                            if (unitX[index] > unitX[0]) {
                                actorFacing[index] = 2;
                            } else {
                                actorFacing[index] = 1;

                            }

                            actorDirection[index] = actorFacing[index];
                            actorState[index] = 12;
                            actorTimer[index] = Math.min(Math.abs(unitX[index] - unitX[0]) / 10, 30);
                        }
                    }

                    // A charge that starts with the hero within 8 px in y and 25 px in x hits at
                    // once.
                    if (actorState[index] == 100 && unitY[index] - 8 < unitY[0] && unitY[index] + 8 > unitY[0] && unitX[index] - 25 < unitX[0] && unitX[index] + 25 > unitX[0]) {
                        applyHitDamage(index);
                    }

                    return;
                }
            case 70:
            case 50:
                return;
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
                // Types 60 to 64 hit the hero on overlap, within 10 px in y and with the hero
                // below height 25, and then fall away in state 47. Otherwise, while less than half
                // a screen ahead of the hero, they walk left and are removed once fully left of
                // the view.
                if (unitX[index] - unitX[0] < (actorWidth[index] + actorWidth[0]) / 2 && unitX[0] - unitX[index] < (actorWidth[index] + actorWidth[0]) / 2 - 14 && Math.abs(unitY[index] - unitY[0]) < 10 && actorHeight[0] < 25) {
                    actorState[index] = 47;
                    actorTimer[index] = 10;
                    actorFacing[index] = 2;
                    actorDirection[index] = 2;
                    applyHitDamage(index);
                    return;
                } else if (unitX[index] - unitX[0] < ((Canvas) this).getWidth() / 2) {

                    // move left
                    actorState[index] = 12;
                    actorTimer[index] = randomRange(5, 8);
                    actorDirection[index] = 2;
                    actorFacing[index] = 2;

                    if (unitX[index] < scrollX - actorWidth[index]) { // left the screen
                        clearEntity(index);
                        return;
                    }
                }

                return;
        }

        // all other actors
        if (randomNumber < totalMoveChance - 25) {
            // Zones come from getRelativeZone: 0 to 2 above the hero (left, level, right), 3 to 5
            // on its row, 6 to 8 below.
            switch (getRelativeZone(index)) {
                case 0:
                case 2:
                    actorState[index] = 12;
                    actorTimer[index] = randomRange(2, 4);
                    actorDirection[index] = 4; // down
                    actorFacing[index] = 3 - actorFacing[0]; // opposite of the player's facing
                    break;
                case 1:
                case 7:
                    actorState[index] = 12;
                    // 3 - facing turns 1 into 2 and 2 into 1, so the actor walks against its own
                    // facing.
                    actorDirection[index] = 3 - actorFacing[index];
                    actorTimer[index] = randomRange(4, 8);
                    break;
                case 3:
                case 4:
                case 5:
                    // On the hero's row, types 31 to 37 swing when within 36 px and types 40 to 43
                    // when within 32 px. Otherwise they walk toward the hero for 10 ticks.
                    switch (actorTypes[index]) {
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                            if (Math.abs(unitX[index] - unitX[0]) < 36) {
                                actorState[index] = 90;
                                actorTimer[index] = 15;
                                if (unitX[index] > unitX[0]) {
                                    actorFacing[index] = 2;
                                    actorDirection[index] = 2;
                                } else {
                                    actorFacing[index] = 1;
                                    actorDirection[index] = 1;
                                }
                            } else {
                                faceTarget(index);
                            }
                            break;
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                            if (Math.abs(unitX[index] - unitX[0]) < 32) {
                                actorState[index] = 90;
                                actorTimer[index] = 15;
                                if (unitX[index] > unitX[0]) {
                                    actorFacing[index] = 2;
                                    actorDirection[index] = 2;
                                } else {
                                    actorFacing[index] = 1;
                                    actorDirection[index] = 1;
                                }
                            } else {
                                faceTarget(index);
                            }
                            break;
                    }

                    if (campaignProgress[1] < 5) {
                        // Applies to whatever timer the zone set. For example, 15 drops to 10 with
                        // 0 loops.
                        actorTimer[index] -= 5 - campaignProgress[1];
                    }
                    break;
                case 6:
                case 8:
                    actorState[index] = 12;
                    actorTimer[index] = randomRange(2, 4);
                    actorDirection[index] = 3; // up
                    actorFacing[index] = 3 - actorFacing[0]; // opposite of the player's facing
                    break;
            }
        } else if (randomNumber < totalMoveChance - 15) {
            // The middle bands either idle for 3 to 9 ticks or walk 6 to 9 ticks toward the hero's
            // row.
            actorState[index] = 10;
            actorTimer[index] = randomRange(3, 10);
        } else if (randomNumber < totalMoveChance - 5) {
            actorState[index] = 12;
            actorTimer[index] = randomRange(6, 10);

            if (unitY[0] > unitY[index]) { // if player is below the enemy
                actorDirection[index] = 3; // move up
            } else {
                actorDirection[index] = 4; // move down
            }
        } else {
            actorState[index] = 12;
            actorTimer[index] = randomRange(2, 4);

            if (unitX[index] - scrollX < 10) {
                // go to the right
                actorDirection[index] = 1;
            } else if (unitY[index] + scrollY < 0) {
                // go down
                actorDirection[index] = 4;
            } else if (unitY[index] + scrollY > ((Canvas) this).getHeight() - 16) {
                // go up
                actorDirection[index] = 3;
            } else {
                // random direction
                actorDirection[index] = 1 + randomRange(0, 4);
            }
        }

        // Horizontal moves also set the facing, and vertical moves keep it.
        if (actorDirection[index] == 2 || actorDirection[index] == 1) {
            actorFacing[index] = actorDirection[index];
        }
    }

    // ACTORS ----------------------------------------------------------------
    private void moveActor() {
        // Moves actorIndex one tick in actorDirection by timer / 2 + 2 px, so a four-tick walk
        // covers 4 + 3 + 3 + 2 = 12 px. The type-10 hero cycles frames 1 to 4, and others
        // alternate frames 0 and 1.
        switch (actorTypes[actorIndex]) {
            case 10:
                actorFrame[actorIndex]++;
                if (actorFrame[actorIndex] > 4) {
                    actorFrame[actorIndex] = 1;
                }
                break;
            default:
                actorFrame[actorIndex]++; // toggle between 0 and 1
                if (actorFrame[actorIndex] > 1) {
                    actorFrame[actorIndex] = 0;
                }
                break;
        }

        // Moving puts the actor on the ground. For the player, this re-enables hits, since applyHitDamage needs
        // a height <= 0.
        actorHeight[actorIndex] = 0;

        // The section test below reads the hero's x whatever actor is moving, so any rightward
        // step can advance a section without a kill target once the hero is at its right edge.
        switch (actorDirection[actorIndex]) {
            case 1:
                unitX[actorIndex] += (actorTimer[actorIndex] / 2) + 2;
                // player reached the right edge: advance to the next section of the stage
                if (killTargets[stage][section] == 0 && unitX[0] >= sectionEndX - 10 - (actorWidth[0]) && section < sectionStarts[stage][0]) {
                    section++;
                    spawnStageEvents();
                }
                if (unitX[actorIndex] > (sectionEndX - 10)) {
                    unitX[actorIndex] = sectionEndX - 10;
                }
                break;
            case 2:
                unitX[actorIndex] -= (actorTimer[actorIndex] / 2) + 2;
                // Types 60 and above are not held by the left limit, so they can walk off screen
                // and be removed by planEnemyMove.
                if (unitX[actorIndex] < minX + 10 && actorTypes[actorIndex] < 60) {
                    unitX[actorIndex] = minX + 10;
                }
                break;
            case 3:
                unitY[actorIndex] -= (actorTimer[actorIndex] / 2) + 2;
                // Both vertical clamps keep y within topY..maxY.
                if (unitY[actorIndex] < topY) {
                    unitY[actorIndex] += topY - unitY[actorIndex];
                }
                break;
            case 4:
                unitY[actorIndex] += (actorTimer[actorIndex] / 2) + 2;
                if (unitY[actorIndex] > maxY) {
                    unitY[actorIndex] -= unitY[actorIndex] - maxY;
                }
                break;
        }

        actorTimer[actorIndex]--;
    }

    /**
     * Dash step: push is the timer plus 20 for every two hits left, and half of it is moved each
     * tick, so timer 10 with no hits moves 5 px. Dashing against the facing burns the timer 3 per
     * tick instead of 1.
     */
    private void lungeActor() {
        actorFrame[actorIndex] = 7;

        switch (actorDirection[actorIndex]) {
            case 1: { // right
                int push = actorTimer[actorIndex] + (actorHits[actorIndex] / 2) * 20;
                unitX[actorIndex] += push / 2;
                if (unitX[actorIndex] > sectionEndX - 10) {
                    unitX[actorIndex] = sectionEndX - 10;
                }

                // During the hero's dash strike (21) with skill 4 learned, ticks where
                // actorTimer[0] is 3 to 5 also strike around the hero.
                if (actorState[actorIndex] == 21 && skillLevels[4] > 0 && actorTimer[0] > 2 && actorTimer[0] < 6) {
                    areaAttackPlayer();
                }
            }
            break;
            case 2: { // left
                int push = actorTimer[actorIndex] + (actorHits[actorIndex] / 2) * 20;
                unitX[actorIndex] -= push / 2;
                if (unitX[actorIndex] < minX + 10) {
                    unitX[actorIndex] = minX + 10;
                }

                if (actorState[actorIndex] == 21 && skillLevels[4] > 0 && actorTimer[0] > 2 && actorTimer[0] < 6) {
                    areaAttackPlayer();
                }
            }
            break;
        }

        if (actorFacing[actorIndex] != actorDirection[actorIndex]) {
            actorTimer[actorIndex] -= 2;
        }

        actorTimer[actorIndex]--;
    }

    // clamp actor x to the level bounds --------------------------------------
    private void clampX(int index) {
        // Pushes the actor 6 px beyond the edge it crossed: right of sectionEndX, or left of 0 rather
        // than minX. Positions within 0..sectionEndX are kept.
        if (unitX[index] > sectionEndX) {
            unitX[index] = sectionEndX + 6;
            return;
        }
        if (unitX[index] < 0) {
            unitX[index] = -6;
            return;
        }
    }

    // clamp camera edges ---------------------------------------------------
    private void clampCamera() {
        // Keeps the view within minX..sectionEndX-width. If the level is narrower than the screen, the
        // left bound only wins when scrollX is below minX.
        if (scrollX < minX) {
            scrollX = minX;
        } else if (scrollX > sectionEndX - ((Canvas) this).getWidth()) {
            scrollX = sectionEndX - ((Canvas) this).getWidth();
        }
    }

    // is center strictly within range of value -------------------------------
    private boolean inRange(int value, int center, int range) {
        // For example, inRange(10, 15, 6) is true, while a gap equal to range is not inside.
        if (value - range < center && center < value + range) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registers a pending hit in the running combo.
     */
    private void updateCombo(int playersAttack, int target) {
        // Only the first hit per run tick counts, since run sets hitInfo[2] back to 1 each tick.
        // The combo window is set to 10 ticks, or 25 for the rising attack 54.
        if (hitInfo[2] == 1) {
            hitInfo[2] = 0;
            if (playersAttack != 54) {
                hitInfo[0] = 10;
            } else {
                hitInfo[0] = 25;
            }

            if (hitInfo[0] > 0) {

                // add combo points
                if (hitInfo[1] < 99) {              // hit count is capped at 99
                    hitInfo[1]++;
                    // Adds the running count, so hits 1, 2 and 3 add 1, 2 and 3, giving 6. The
                    // total never exceeds heroStats[2].
                    heroStats[1] += hitInfo[1];        // bonus grows with the hits in the current combo
                    if (heroStats[1] > heroStats[2]) {
                        heroStats[1] = heroStats[2];
                    }
                }

                // every ten hits
                if (hitInfo[1] % 10 == 0) {
                    // Milestone tier: 10 hits give 0, 20 give 1, and 30 or more give 2. hitInfo[8]
                    // shows the text for 10 ticks.
                    hitInfo[8] = 10;
                    if (hitInfo[1] <= 10) {
                        hitInfo[9] = 0;
                    } else if (hitInfo[1] <= 20) {
                        hitInfo[9] = 1;
                    } else {
                        hitInfo[9] = 2;
                    }
                }
            } else {
                hitInfo[1] = 1;
            }

            hitInfo[3] = hitInfo[1] / 10;    // tens digit of the hit count
            hitInfo[4] = hitInfo[1] % 10;    // units digit of the hit count
            hitInfo[5] = (unitX[target] + unitX[0]) / 2;  // combo text position
            hitInfo[6] = playersAttack;
            hitInfo[7] = unitY[0];
            if (bestCombo < hitInfo[1]) {
                bestCombo = (byte) hitInfo[1];
            }

        }
    }

    // player is hit by an enemy ----------------------------------------------
    private void applyHitDamage(int index) {
        int hitDamage = 0;
        // No damage while the player is in state 82 or 70, off the ground, or when state is not 23.
        if (actorState[0] != 82 && actorState[0] != 70 && actorHeight[0] <= 0 && state == 23) {

            // multiplier for hit power
            int stageMultiplier = 100 + (campaignProgress[1] * 10);

            // For example, type 33 on loop 2 deals 30 × 120 / 100 = 36.
            switch (actorTypes[index]) {

                case 5:
                case 6:
                    {
                        // Shots add 20 per loop, so on loop 3 type 5 deals 250 + 60 = 310.
                        int extraHpDamage = 20 * campaignProgress[1];

                        // hard cap
                        if (extraHpDamage > 100) {
                            extraHpDamage = 100;
                        }

                        // Types 5 and 6 read baseDamage 13 and 14, giving 250 and 300, plus 20 per
                        // loop up to 100.
                        hitDamage = baseDamage[13 + actorTypes[index] - 5] + extraHpDamage;
                    }
                    break;

                case 10:
                    if (actorHeight[0] == 0) {
                        hitDamage = 10;
                        break;
                    }
                    hitDamage = 0;
                    break;

                case 20:
                case 21:
                    {
                        int extraHpDamage = 4 * campaignProgress[1];

                        // hard cap
                        if (extraHpDamage > 20) {
                            extraHpDamage = 20;
                        }
                        // Types 20 and 21 read baseDamage 11 and 12, plus 4 per loop up to 20.
                        hitDamage = baseDamage[11 + actorTypes[index] - 20] + extraHpDamage;
                    }
                    break;

                case 31:
                case 32:
                case 33:
                case 34:
                    hitDamage = (baseDamage[actorTypes[index] - 31] * stageMultiplier) / 100;
                    break;

                case 35:
                case 36:
                case 37:
                    hitDamage = (baseDamage[4 + actorTypes[index] - 35] * stageMultiplier) / 100;
                    break;

                case 40:
                case 41:
                case 42:
                case 43:
                    hitDamage = (baseDamage[7 + actorTypes[index] - 40] * stageMultiplier) / 100;
                    break;

                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                    // Types 60 to 64 deal 200 scaled by loop, which is 200 on the first loop.
                    hitDamage = (200 * stageMultiplier) / 100;
                    break;
            }

            actorHealth[0] -= hitDamage; // reduce player hp by the damage

            // push the player away
            if (actorDirection[index] == 2) {
                // The knockback direction follows the attacker's movement direction, not its
                // facing.
                unitX[0] -= 2;
            } else {
                unitX[0] += 2;
            }

            // The knockback is clamped to minX..sectionEndX.
            if (unitX[0] < minX) {
                unitX[0] = minX;
            }
            if (unitX[0] > sectionEndX) {
                unitX[0] = sectionEndX;
            }

            // A height of 1 blocks further hits until moveActor clears it.
            actorHeight[0] = 1;
            actorHits[0] = 1;
            // At zero health the hero enters the death state 82 for 20 ticks and animTick
            // restarts, which slows those ticks in update.
            if (actorHealth[0] <= 0) {
                actorHealth[0] = 0;
                actorState[0] = 82;
                actorHeight[0] = 0;
                actorTimer[0] = 20;
                actorFrame[0] = 13;
                animTick = 0;
                return;
            }

            // Cooldown 1 shakes the portrait in drawBattle until update lowers it again.
            actorCooldown[0] = 1;
        }
    }

    // reduce an actor's health ------------------------------------------------
    private void damageActor(int index, int damage) {
        // Health can go far below zero, and the sweeps skip actors at -500 or less. At zero, the
        // hero starts dying, and bosses (types 20 and 21) start their 30-tick death 102 on the
        // ground. Other actors keep their state and only lose a held selection.
        actorHealth[index] -= damage;

        if (actorHealth[index] <= 0) {

            // player died
            if (index == 0) {
                actorHealth[0] = 0;
                actorState[0] = 82;
                actorTimer[0] = 20;
                actorFrame[0] = 13;
                animTick = 0;
                return;
            }

            if (actorTypes[index] >= 20 && actorTypes[index] <= 21) {
                actorHeight[index] = 0;
                actorState[index] = 102;
                actorCooldown[index] = 30;
                actorTimer[index] = 30;
                return;
            }

            // if already selected
            if (selectedSlot == index) {
                selectedSlot = -1;
            }
        }
    }

    // does a shot hit the player ---------------------------------------------
    private void checkShotHit(int shotType, int x, int y, int range) {
        // Shot types 5 and 6 belong to slots 37 and 38. A hit needs the hero within range in y,
        // within range / 2 + width - 4 of the shot's front in x, and below height 20. The shot
        // then takes one more step and switches to state 111 for 8 ticks.
        int index = 0;
        if (shotType == 5) {
            index = 37;
        } else if (shotType == 6) {
            index = 38;
        }

        if (inRange(unitY[0], y, range)) {
            int hitX;
            if (actorFacing[index] == 2) {
                hitX = x - (range / 2);
            } else {
                hitX = x + (range / 2);
            }

            if (inRange(unitX[0], hitX, (range / 2) + (actorWidth[0] - 4)) && actorHeight[0] < 20) {
                applyHitDamage(index);

                if (actorFacing[index] == 2) {
                    shotOffsets[index - 37] -= 50 - actorTimer[index];
                } else {
                    shotOffsets[index - 37] += 50 - actorTimer[index];
                }

                actorState[index] = 111;
                actorTimer[index] = 8;
                actorFrame[index] = 0;
            }
        }

    }

    // does an actor's attack in front of it hit the player --------------------
    private void checkContactHit(int index, int width, int range) {
        // Melee reach: a box width wide in front of the actor, tested with 20 px slack in x and
        // range in y, while the hero is below height 5.
        if (inRange(unitY[0], unitY[index], range) && actorHeight[0] < 5) {
            int hitX;
            if (actorFacing[index] == 2) {
                hitX = unitX[index] - (width / 2);
            } else {
                hitX = unitX[index] + (width / 2);
            }

            if (inRange(unitX[0], hitX, (width / 2) + 20) && actorHeight[0] < 20) {
                applyHitDamage(index);
            }
        }
    }

    // player attack against the actors in front of the player ----------------
    private void sweepAttack(int playerAttack) {

        // Reach is 24 px plus the hero's width, so a hero of width 18 at x 100 facing right
        // strikes x 100 to 141.
        int xFront = 0; // x of the far end of the attack, in front of the player
        int damage = 0;

        if (actorFacing[0] == 2) {
            xFront = unitX[0] - 24 - actorWidth[0];
        } else if (actorFacing[0] == 1) {
            xFront = unitX[0] + 24 + actorWidth[0];
        }

        displayValues[0] = xFront;

        // Training computes the reach but hits nothing.
        if (state == 13) {
            return;
        }
        for (int i = 1; i < 37; i++) { // all actors except the player
            // Skips state 81, health at -500 or below, a y gap of 9 or more, and a height of 30 or
            // more.
            if (actorState[i] == 81 || actorHealth[i] <= -500 || !inRange(unitY[i], unitY[0], 9) || actorHeight[i] >= 30) {
                continue;
            }
            // only actors between the player and the end of the attack
            if ((unitX[i] >= unitX[0] && unitX[i] < xFront) || (unitX[i] <= unitX[0] && unitX[i] > xFront)) {
                // Types 22 to 49 are knocked around by the move used. Types 11 to 21 go into state
                // 62 with a cooldown, and types 50 to 69 into state 47.
                if (actorTypes[i] > 21 && actorTypes[i] < 50) {
                    updateCombo(playerAttack, i);
                    switch (playerAttack) {
                        case 51:
                        case 52:
                            damageActor(i, damageTable[8]);

                            // Only actors on the ground and with health of 0 or more react. A second
                            // hit in state 60 shoves them 20 px away from the player, and clampX
                            // limits the shove.
                            if (actorHeight[i] <= 0 && actorHealth[i] >= 0) {
                                actorFacing[i] = 3 - actorFacing[0]; // face the player

                                if (actorState[i] == 60) {
                                    actorState[i] = 61;
                                    actorTimer[i] = 2;
                                    if (actorFacing[i] == 2) {
                                        unitX[i] += 20;
                                    } else {
                                        unitX[i] -= 20;
                                    }
                                    clampX(i);
                                } else {
                                    actorState[i] = 60;
                                    actorTimer[i] = randomRange(7, 12);
                                }

                                actorHits[i] = 1;
                                break;
                            }
                            actorFacing[i] = 3 - actorFacing[0];
                            actorState[i] = 40;
                            actorTimer[i] = 13;
                            actorHits[i] = 1;
                            break;
                        case 53:
                            damageActor(i, damageTable[3]);
                            actorFacing[i] = 3 - actorFacing[0];
                            if (actorHeight[i] <= 0) {
                                actorState[i] = 40;
                                actorHits[i] = 1;
                                actorTimer[i] = 13;
                                break;
                            } else {
                                actorFacing[i] = 3 - actorFacing[0];
                                actorState[i] = 40;
                                actorTimer[i] = 13;
                                actorHits[i] = 2;
                                break;
                            }
                        // The height rises by 40. That exceeds the sweep's limit of 30, so the actor is
                        // ignored by sweeps until it drops again.
                        case 54:
                            damageActor(i, damageTable[7]);
                            actorState[i] = 72;
                            actorTimer[i] = 3 + randomRange(0, 4);
                            actorHeight[i] += 40;
                            actorHits[i] = 1;
                            break;

                    }

                } else if (actorTypes[i] > 10 && actorTypes[i] <= 21) {
                    // Types 11 to 21 shake in state 62 for 2 to 5 ticks, and actorHits repeats the
                    // effect for as long.
                    actorState[i] = 62;
                    actorCooldown[i] = 5;
                    actorTimer[i] = randomRange(2, 6);

                    switch (playerAttack) {
                        case 51:
                        case 52:
                            damage = damageTable[8];
                            break;
                        case 53:
                            damage = damageTable[3];
                            actorCooldown[i] = 6;
                            break;
                        case 54:
                            damage = damageTable[7];
                            actorCooldown[i] = 10;
                            break;
                    }
                    actorHits[i] = actorTimer[i];
                    damageActor(i, damage);

                } else if (actorTypes[i] >= 50 && actorTypes[i] < 70 && actorState[i] != 47) {
                    // Types 50 to 69 already in state 47 are skipped, so each takes only one hit.
                    damageActor(i, damageTable[8]);
                    actorState[i] = 47;
                    actorTimer[i] = 10;
                    actorHeight[i] = 10;
                    actorHits[i] = 1;
                }
            }
        }
    }

    // player attack against the actors around the player ---------------------
    private void areaAttackPlayer() {

        // Hits actors in slots 1 to 36 within 9 px in y, below height 25, not dying and above -500
        // health, whose span overlaps the path from the hero's previous x in heroStats[3], which
        // drawBattle writes, to the current x. A dash therefore strikes what it passed.
        int xFront;
        int distanceBetweenAttackers = 0;

        if (actorFacing[0] == 2) {
            xFront = unitX[0] - actorWidth[0];
        } else {
            xFront = unitX[0] + actorWidth[0];
        }

        if (state == 13) {
            return;
        }

        for (int i = 1; i < 37; i++) {

            // only actors on the same plane
            if (!inRange(unitY[i], unitY[0], 9)
                    || actorState[i] == 81 || actorHeight[i] >= 25 || actorHealth[i] <= -500) {
                continue;
            }

            // Hits an actor whose span x±width overlaps the stretch between the player and
            // heroStats[3], or whose x lies between xFront and heroStats[3].
            if ((Math.min(heroStats[3], unitX[0]) - distanceBetweenAttackers < unitX[i] + actorWidth[i]
                    && Math.max(unitX[0], heroStats[3]) + distanceBetweenAttackers > unitX[i] - actorWidth[i])
                    || ((unitX[i] >= xFront && unitX[i] <= heroStats[3])
                    || (unitX[i] <= xFront && unitX[i] >= heroStats[3]))
                    ) {

                if (actorTypes[i] > 21 && actorTypes[i] < 50) {

                    updateCombo(actorState[0], i);
                    actorFacing[i] = 3 - actorFacing[0]; // face the player
                    actorState[i] = 40;
                    actorHits[i] = 1;
                    actorTimer[i] = 13;
                } else if (actorTypes[i] > 10 && actorTypes[i] <= 21) {
                    if (actorHeight[i] < 30) {
                        actorState[i] = 62;
                        actorCooldown[i] = 5;
                        actorTimer[i] = 5;
                        actorHits[i] = 5;
                    }
                } else if (actorTypes[i] >= 50 && actorTypes[i] < 70 && actorState[i] != 47) {
                    actorState[i] = 47;
                    actorTimer[i] = 10;
                    actorHeight[i] = 10;
                    actorHits[i] = 1;
                }

                // Every struck actor, whatever its kind, takes damageTable[6], which is (skill 4
                // level × 15 + 30) / 2.
                damageActor(i, damageTable[6]);
            }
        }
    }

    // a hit actor strikes the actors between it and checkDistanceSpace --------
    private void propagateHit(int index, int checkDistanceSpace) {

        for (int i = 1; i < 37; i++) {
            // Skips the hit actor itself, state 81, a height not within 14 of the hit actor's, an x
            // not strictly between the hit actor and checkDistanceSpace, and a y gap of 7 or more.
            if (i == index
                    || actorState[i] == 81 || !inRange(actorHeight[i], actorHeight[index], 14)
                    || (unitX[i] >= checkDistanceSpace || unitX[i] <= unitX[index]) && (unitX[i] <= checkDistanceSpace || unitX[i] >= unitX[index])
                    || !inRange(unitY[i], unitY[index], 7))
            {
                continue;
            }

            updateCombo(actorState[0], i); // register hit combo
            actorFacing[i] = actorFacing[index];
            // The full damageTable[4] applies when thrownDamageFlag is set, and otherwise half of
            // it through damageTable[9].
            if (thrownDamageFlag) {
                damageActor(i, damageTable[4]);
            } else {
                damageActor(i, damageTable[9]);
            }

            // Types 50 to 69 already falling are skipped after the damage. The rest start falling,
            // and types 22 to 49 are lifted by distance below.
            if (actorTypes[i] >= 50 && actorTypes[i] < 70) {

                if (actorState[i] == 47) {
                    continue;
                }
                actorState[i] = 47;
                actorTimer[i] = 10;
                actorHeight[i] = 10;
                actorHits[i] = 1;

            } else if (actorTypes[i] > 21 && actorTypes[i] < 50) {
                // the height grows with the distance to the hit actor
                actorState[i] = 72;
                // For example, 45 px away gives a timer of 6, and the height grows by 6.
                actorTimer[i] = 2 + (Math.abs(unitX[index] - unitX[i]) / 10);
                actorHeight[i] += 2 + (Math.abs(unitX[index] - unitX[i]) / 10);
                actorHits[i] = 1;
            } else if (actorTypes[i] <= 21 && actorTypes[i] > 10) {
                damageActor(i, damageTable[4]);
                actorState[i] = 62;
                actorTimer[i] = 12;
                actorHits[i] = 5;
                actorCooldown[i] = 12;
            }

        }
    }

    // Count a defeated enemy and award experience
    private void countKill( int index )
    {

        // Counts only while the hero is alive. Kills of types 31 to 43 add to sectionKills and to
        // killCounts[0..2], whose parts roll over past 999.
        if ( actorState[ 0 ] != 82 )
        {
            if ( ( actorTypes[ index ] >= 31 ) && ( actorTypes[ index ] <= 43 ) )
            {
                sectionKills++;
                killCounts[2]++;
                if ( killCounts[2] > 999 )
                {
                    killCounts[2] = 0;
                    killCounts[1]++;
                    if ( killCounts[1] > 999 )
                    {
                        killCounts[1] = 0;
                        killCounts[0]++;
                    }
                }

            }

            // killTargets is indexed by stage and section, so section must stay within that
            // stage's row.
            if ( sectionKills == killTargets[ this.stage ][ section ] )
            {
                if ( campaignMode == 10 )
                {

                    // On reaching the section target, an even stage's last section ends the
                    // mission, stage 5 sections 2 and 5 wait for their boss, and any other section
                    // moves to the next.
                    if (stage%2==0 && section == sectionStarts[stage][0] )
                        missionCompleted=true;
                    else
                    if (stage==5 && (section==2 || section==5) ) {}
                    else
                    if ( section < sectionStarts[ stage ][0] )
                    {
                        section++;
                        spawnStageEvents();
                    }
                }
                else
                    missionCompleted=true;
            }

            byte i=0;
            if (campaignMode == 10 )
            {
                switch (stage)
                {
                    case 0:
                        i=0;
                        break;
                    case 1:
                        i=1;
                        break;
                    case 2:
                        i=2;
                        break;
                    case 3:
                        i=3;
                        break;
                    case 4:
                        i=4;
                        break;
                    case 5:
                        i=5;
                        break;

                }
            }

            byte gain = 0;
            // Types 20 and 21 map to expRewards[11..12], 31 to 34 to expRewards[0..3], 35 to 37 to
            // expRewards[4..6], and 40 to 43 to expRewards[7..10]. Types 38 and 39 count as kills but give
            // no experience.
            switch ( actorTypes[ index ] )
            {
                case 20:
                case 21:
                    gain = expRewards[ 11 + actorTypes[ index ] - 20 ];
                    break;

                case 31:
                case 32:
                case 33:
                case 34:
                    gain = expRewards[ actorTypes[ index ] - 31 ];
                    break;

                case 35:
                case 36:
                case 37:
                    gain = expRewards[ 4 + actorTypes[ index ] - 35 ];
                    break;

                case 40:
                case 41:
                case 42:
                case 43:
                    gain = expRewards[ 7 + actorTypes[ index ] - 40 ];
                    break;

                default:
                    gain = 0;
                    break;
            }
            // Experience is added after the section check, so a kill can both move the section on
            // and level the hero up.
            playerStats[ 1 ] += gain;

            // Level-up when experience reaches the target: the excess carries over, health and the
            // second gauge refill, and the popup starts.
            if ( playerStats[ 2 ] <= playerStats[ 1 ] )
            {
                soundCooldown=5;

                // Level up: refill health and the second gauge
                actorHealth[0] = heroStats[0];
                heroStats[1] = heroStats[2];
                playerStats[ 1 ] = playerStats[ 1 ] - playerStats[ 2 ];

                // Set level up event
                levelUpPopup[0] = 20;
                levelUpPopup[1] = unitX[ 0 ];
                levelUpPopup[2] = unitY[ 0 ];

                // Sum skill points
                skillLevels[7] = 1;
                skillLevels[6] = 0;
                for ( skillLevels[7] = 1; skillLevels[7] < 6; skillLevels[7]++ )
                    skillLevels[6] += skillLevels[ skillLevels[7] ];

                // At level 9 the level stays and the leftover experience is dropped.
                if ( playerStats[0] < 9)
                {
                    playerStats[0]++;
                    setupLevel();
                } else playerStats[ 1 ] = 0;

                // Skill points grow by the new level, and by 5 from level 5 on, so reaching level
                // 3 gives 3. Nothing is added at 99 or more.
                if ( playerStats[ 3 ] < 99 )
                {
                    if ( playerStats[ 0 ] < 5 )
                        playerStats[ 3 ] +=  playerStats[0];
                    else
                        playerStats[ 3 ] += 5;
                }

                if ( playerStats[ 1 ] < 0 )
                    playerStats[ 1 ] = 0;

                System.gc(); // Garbage collection
                return;
            }
        }
    }

    // Start state
    private void chooseStartState()
    {
        // selectedSlot is cleared first, so this sets the plain walk: state 12 for 4 ticks.
        selectedSlot = -1 ;

        if ( selectedSlot > -1 )
        {
            actorState[ 0 ] = 13;
            actorTimer[ 0 ] = 4;
            return;
        }
        actorState[ 0 ] = 12;
        actorTimer[ 0 ] = 4;
    }

    // Check team action
    private void performAttack()
    {
        // FIRE during a dash (20) with skill 4 learned, or in training, becomes the dash strike 21
        // with 4 hits, strikes around the hero and pauses one tick. Late in a first hit (51), it
        // chains into the second hit (52). Otherwise, once the timer is below 3, it starts a new
        // first hit.
        if ( ( actorState[ 0 ] == 20 ) && ( ( state == 13 ) || ( skillLevels[ 4 ] > 0 ) ) )
        {
            actorState[ 0 ] = 21;
            actorHits[ 0 ] = 4;

            areaAttackPlayer();

            resumeState = state;
            state = 24;
            return;
        }
        if ( ( actorState[ 0 ] == 51 ) && ( actorTimer[ 0 ] < 3 ) )
        {
            actorTimer[ 0 ] = 4;
            actorFrame[ 0 ] = 11;
            actorState[ 0 ] = 52;
            return;
        }
        if ( actorTimer[ 0 ] < 3 )
        {
            actorTimer[ 0 ] = 4;
            actorFrame[ 0 ] = 8;
            actorHits[0]=1;
            actorState[ 0 ] = 51;
        }
    }

    // Start event action
    private void startEntityAction( int actionCode, int x, int y, int direction )
    {
        // Boss type 20 fires from slot 37 as shot type 5, and type 21 from slot 38 as type 6. A
        // new shot starts only when that slot does not already hold its shot, beginning 30 px in
        // front with timer 50 in state 110.
        int i = 0;
        int j = 0;
        if ( actionCode == 20 )
        {
            i = 37;
            j = 5;
        } else if ( actionCode == 21 )
        {
            i = 38;
            j = 6;
        }

        if ( actorTypes[i ] != j)
        {
            actorTypes[i] = j;
            actorState[ i ] = 110;
            actorTimer[ i ] = 50;
            unitX[ i ] = x;
            unitY[ i ] = y;
            actorDirection[ i ] = direction;
            actorHeight[ i ] = 0;
            actorFacing[ i ] = direction;
            actorHits[ i ] = 0;
            actorHealth[i]=0;
            // Slots 37 and 38 map to shotOffsets[0] and shotOffsets[1]. The sign follows the
            // direction, -30 for direction 2.
            if (actorFacing[i]== 2)
                shotOffsets[i-37]=-30;
            else shotOffsets[i-37]=30;

        }
    }

    private void faceTarget( int index )
    {

        // Walks toward the hero for 10 ticks, facing it.
        actorState[ index ] = 12;
        if ( ( unitX[ index ] - unitX[ 0 ] ) > 0 )
        {
            actorFacing[ index ] = 2;
            actorDirection [ index ] = 2;

        }
        else
        {
            actorFacing[ index ] = 1;
            actorDirection [ index ] = 1;

        }
        actorTimer[ index ] = 10;
    }

    // Get team 0 positional relationship
    private int getRelativeZone( int index )
    {
        // Column 0, 1 or 2 for more than 30 px left of, within 30 px of, or more than 30 px right
        // of the hero. Row 0, 1 or 2 for more than 8 px above, level with, or more than 8 px below
        // it. An actor 40 px right and level gives 2 + 3 × 1 = 5.
        int i=0,j=0;

        if ( unitX[ index ] < ( unitX[ 0 ] - 30 ) ) i = 0;
        else
            if ( unitX[ index ] > ( unitX[ 0 ] + 30 ) ) i = 2;
            else i = 1;

        if ( unitY[ index ] < ( unitY[ 0 ] - 8 ) ) j = 0;
        else
            if ( unitY[ index ] > ( unitY[ 0 ] + 8 ) ) j = 2;
            else j = 1;
        return i + ( j * 3 );
    }

    // Split score numbers
    private void splitScoreDigits()
    {
        for ( byte i=0;i<3 ; i++)
        {
            // Each counter, at most 999, is split into hundreds, tens and units. For example,
            // killCounts[1] = 472 gives killCounts[6..8] = 4, 7, 2.
            killCounts[ ( i * 3 ) + 5 ] = killCounts[i] % 10;
            killCounts[ ( i * 3 ) + 4 ] = ( killCounts[i] / 10 ) % 10;
            killCounts[ ( i * 3 ) + 3 ] = killCounts[i] / 100;
        }
    }

    // Recalc individual states
    private void recalcStats()
    {
        // Derives move damage from levels. Entries 3 and 4 are 50 per level plus 80, entry 5 is 50
        // per level plus 50, 6 is the area hit, 7 the rising attack, 8 the basic hit, 9 half of
        // entry 4, and 10 the shake hit in drawScene.
        damageTable[ 10 ] = 0;

        damageTable[ 3 ] = skillLevels[ 3 ] * 50 + 80;
        damageTable[ 4 ] = skillLevels[ 4 ] * 50 + 80;
        damageTable[ 5 ] = skillLevels[ 5 ] * 50 + 50;
        damageTable[ 6 ] = ( ( skillLevels[ 4 ] * 15 ) + 30 ) / 2;
        damageTable[ 7 ] = skillLevels[ 5 ] * 25 + 35;

        // The basic hit grows 2 per hero level, so level 1 gives 12.
        damageTable[ 8 ] = ( playerStats[0] << 1 ) + 10;
        damageTable[ 9 ] = damageTable[4] / 2;

        // With all skills at 0, level 1 and no loops: items 3, 4 and 5 are 80, 80 and 50, item
        // 8 is 12, and the total is 200 + 42 + 12 = 254.
        damageTable[ 10 ] = 200 + ( ( damageTable[3] + damageTable[4]
            + damageTable[5] ) / 5 ) + damageTable[8] + campaignProgress[1] * 100;

        // Sum skill points
        skillLevels[ 7 ] = 1;
        skillLevels[ 6 ] = 0;
        for ( skillLevels[ 7 ] = 1; skillLevels[ 7 ] < 6; skillLevels[7]++ )
            skillLevels[ 6 ] += skillLevels[ skillLevels[ 7 ] ];
    }

    // Init level
    private void setupLevel()
    {
        // The target for the current level comes from levelExps, so level 1 needs 100, and level 9
        // or above uses 9999. playerStats[0] must be at least 1.
        if ( playerStats[ 0 ] < 9 )
            playerStats[ 2 ] = levelExps[ playerStats[0] - 1 ] ;
        else
            playerStats[ 2 ] = 9999;

        // Maximum health and the second gauge's maximum grow by 200 per level of skill slots 1 and
        // 2.
        heroStats[0] = 1000 + ( skillLevels[ 1 ] * 200 );

        heroStats[2] = 1000 + ( skillLevels[ 2 ] * 200 );
        recalcStats();
    }

    // Cancel selection
    private void cancelSelection()
    {
        // The released slot stands on the ground with no timer, so planEnemyMove gives it a new
        // action on the next tick.
        if ( selectedSlot > -1 )
        {
            actorState[ selectedSlot] = 0x0A;
            actorTimer[ selectedSlot] = 0;
            actorHeight[ selectedSlot] = 0;
            selectedSlot = -1;
        }
    }

    // Retrieve saved data
    private void loadProgress() {
        int i;
        RecordStore rs=null;
        byte rec[]=new byte[ 128 ];
        boolean storeFound = false;

        try {
            // When the store is missing, it is created with one zero-filled record, and
            // resetProgress then writes the defaults into it. storeFound stays false, so the restore
            // below is skipped.
            rs = RecordStore.openRecordStore( "dynastywarrior", false );
            storeFound = true;
        } catch ( RecordStoreNotFoundException ex ) {
            try {
                rs = RecordStore.openRecordStore( "dynastywarrior", true );
                for ( i = 0; i < 32; i++ )
                    writeInt( i * 4,rec, 0 );
                rs.addRecord( rec, 0, rec.length );

                rs.closeRecordStore();
            } catch ( RecordStoreException ex1 ) {}

            resetProgress();
        } catch ( RecordStoreException ex ) {}

        if ( storeFound ) {
            try {
                // If getRecord fails, rec stays the zero-filled 128-byte buffer.
                rec = rs.getRecord( 1 );
            } catch ( Exception ex1 ) {}

            // Slots are big-endian ints, four bytes each, with slot i at byte i × 4.
            for ( i = 0; i < 32; i++ )
                saveBuffer[ i ] = readInt( i << 2, rec );

            // Restore data
            heroStats[ 1 ] = saveBuffer[ 1 ];

            // Slot map: 0 health, 1 second gauge, 2 level, 3 stage to resume, 4 to 6 kill totals,
            // 7 skill points, 9 and 10 speed and sound, 11 to 17 skill levels, 20 frame count, 21
            // experience, 22 sectionKills, 24 and 25 seconds and hours, 26 loops, 27 to 29 hint
            // flags, 30 best combo, 31 vibration.
            playerStats[ 0 ] = saveBuffer[ 2 ];
            playerStats[ 3 ] = saveBuffer[ 7 ];
            campaignProgress[ 0 ] = saveBuffer[ 3 ];

            killCounts[0] = saveBuffer[ 4 ];
            killCounts[1] = saveBuffer[ 5 ];
            killCounts[2] = saveBuffer[ 6 ];

            for ( i = 11; i < 18; i++ )
                skillLevels[ i - 11 ] = saveBuffer[ i ];

            timeStats[0] = saveBuffer[ 20 ];
            playerStats[ 1 ] = saveBuffer[ 21 ];

            sectionKills = saveBuffer[ 22 ];


            optionValues[0] = saveBuffer[ 9 ];
            optionValues[1] = saveBuffer[ 10 ];
            optionValues[2] = saveBuffer[ 31 ];


            actorHealth[0] = saveBuffer[ 0 ];

            timeStats[ 7 ] = saveBuffer[ 24 ];
            timeStats[ 8 ] = saveBuffer[ 25 ];
            i = saveBuffer[ 26 ];
            campaignProgress[1]=i;
            // A stored 1 means the hint is still due, and any other value means it has been shown.
            statusHintDue = false; if ( saveBuffer[ 27 ] == 1 ) statusHintDue = true;
            skillHintDue    = false; if ( saveBuffer[ 28 ] == 1 ) skillHintDue    = true;
            trainingHintDue     = false; if ( saveBuffer[ 29 ] == 1 ) trainingHintDue     = true;
            bestCombo  = ( byte )saveBuffer[ 30 ];

            try {rs.closeRecordStore();
            } catch (Exception ex1) {}


        }

    }

    // Reset data
    private void resetProgress() {
        // Restores the values of a new game and saves them. Options return to speed 5 with sound
        // and vibration on.
        actorHealth[0] = 1000;
        heroStats[0]=1000;

        heroStats[ 1 ] = 1000;
        heroStats[ 2 ] = 1000;

        playerStats[ 0 ] =1;
        campaignProgress[0] = 0;
        campaignProgress[1] = 0;
        stage = 0;
        section= 0;
        killCounts[0] = 0;
        killCounts[1] = 0;
        killCounts[2] = 0;
        for ( int i = 11; i < 18; i++ )
            skillLevels[ i - 11 ] = 0;
        timeStats[0] = 0;
        playerStats[ 1 ] = 0;
        playerStats[ 3] = 0;

        // The kill target is the stage's first-section target plus twice campaignProgress[1], capped
        // at a bonus of 10. For example, 3 gives +6 and 7 gives +10.
        sectionKills =  killTargets[stage][section]+ ((campaignProgress[1]<<1)>10? 10:campaignProgress[1]<<1);

        // Init default values
        optionValues[0] = 5;
        optionValues[1] = 1;
        optionValues[2] = 1;
        timeStats[ 7 ] = 0;
        timeStats[ 8 ] = 0;
        skillMenuIndex = 0;
        mainMenuIndex = 0;
        bestCombo = 0;
        statusHintDue = true;
        skillHintDue = true;
        trainingHintDue = true;

        saveProgress();
    }

    // Save data
    private void saveProgress() {
        // Packs 32 ints big-endian into a 128-byte record and overwrites record 1. When the store
        // does not exist, opening it without create throws, and nothing is written.
        byte[] rec=new byte[ 128 ];
        saveBuffer[ 0 ] = actorHealth[ 0 ];
        saveBuffer[ 1 ] = heroStats[ 1 ];

        saveBuffer[ 2 ] = playerStats[ 0 ];
        saveBuffer[ 3 ] = campaignProgress[ 0 ];
        saveBuffer[ 4 ] = killCounts[0];
        saveBuffer[ 5 ] = killCounts[1];
        saveBuffer[ 6 ] = killCounts[2];

        saveBuffer[ 7 ] = playerStats[ 3 ];

        saveBuffer[ 9 ] = optionValues[ 0];
        saveBuffer[ 10 ] = optionValues[ 1];

        for ( int i = 11; i < 18; i++ )
            saveBuffer[ i ] = skillLevels[ i - 11 ];
        saveBuffer[ 20 ] = timeStats[0];
        saveBuffer[ 21 ] = playerStats[ 1 ];
        // A negative kill count is stored as 0.
        if (sectionKills<0) sectionKills=0;
        saveBuffer[ 22 ]=sectionKills ;
        saveBuffer[ 24 ] = timeStats[ 7 ];
        saveBuffer[ 25 ] = timeStats[ 8 ];
        saveBuffer[26] = campaignProgress[1];
        saveBuffer[27] = 0; if ( statusHintDue) saveBuffer[ 27 ] = 1;
        saveBuffer[28] = 0; if ( skillHintDue) saveBuffer[ 28 ] = 1;
        saveBuffer[29] = 0; if (trainingHintDue) saveBuffer[ 29 ] = 1;
        saveBuffer[30] = bestCombo;
        saveBuffer[ 31 ] = optionValues[ 2 ];

        RecordStore rs= null;
        // Slots not set above, namely 8, 18, 19 and 23, are written with whatever saveBuffer last held.
        for ( int i = 0; i < 32; i++ )
                writeInt( i<<2 ,rec, saveBuffer[ i ] );
        try
        {

            rs = RecordStore.openRecordStore( "dynastywarrior", false );
            rs.setRecord( 1, rec, 0, rec.length );
            rs.closeRecordStore();
        } catch ( Exception ex ) { }
    }

    // Stop sound
    private void stopSound() {
        try {
            // Stops the channel that is playing, if any, and marks none as playing even if stop()
            // failed.
            if ( curPlayingSoundChannel != -1 )
                if ( sounds[ curPlayingSoundChannel ] != null )
                {
                    sounds[ curPlayingSoundChannel ].stop();

                }
        } catch ( Exception ex ) {}

        curPlayingSoundChannel = -1;
    }

    // Play sound
    private void playSound( int playChannel ) {
        // Drops the request when sound is off, when the channel is negative or not loaded, or
        // while soundCooldown runs. Otherwise it stops the current tune and plays the new one:
        // channel 3 with a loop count of 200 and the others once.
        if ( optionValues[1] == 0 )
            return;

        if ( playChannel<0)
            return;

        // While soundCooldown is above 0, every sound request is dropped.
        if ( soundCooldown > 0 )
            return;

        if (sounds[ playChannel] == null ) return;

        stopSound();
        curPlayingSoundChannel = (byte)playChannel;
        try {
            if( playChannel == 3 )
                sounds[ playChannel ].play( 200 );
            else
                sounds[ playChannel ].play( 1);
        } catch ( Exception ex ) {}
    }

    // Vibrate
    private void vibrate( int duration,long vibraPower )
    {
        // Does nothing while the vibration option is off, and exceptions from DeviceControl are
        // ignored.
        if ( optionValues[2] == 0 )
            return;

        try {
            DeviceControl.startVibra( duration, vibraPower );
        } catch ( Exception ex ) {}
    }

    // Wrap line
    private byte wrapTextLines( String s, boolean isNewLine,int maxw )
    {
        // Splits s at spaces into lines no wider than maxw in the small font and writes them to
        // messageText, each ending in '&'. A lone '&' word ends the text, after which blank lines
        // pad the page: 7 lines, or 5 in the dialog state 22. Returns the number of non-empty
        // lines. s must contain a space-separated '&'.
        byte row=0,maxLine=7,usedLine=0;
        boolean rowEndFlag = false, wordEndFlag = false;
        String srcStr = "", targetStr = "", word = "";
        int num=-1, wordsEnd = -1;
        if ( state==22 )
            maxLine=5;

        // isNewLine indents the first line with two spaces, and a trailing space is always added
        // so that the final word is found.
        if ( isNewLine )
            srcStr = new StringBuffer().append( "  " ).append( s ).append( " " ).toString();
        else
            srcStr = new StringBuffer().append( s ).append( " " ).toString() ;


        messageText = "";
        do
        {
            // Circle line
            for ( row=0;row<maxLine;row++)
            {

                rowEndFlag = false;
                targetStr = "";
                // Extract words until the line is full or the paragraph ends
                do
                {
                    // wordsEnd remembers the position before the word, so a word that does not fit
                    // is read again as the first word of the next line.
                    wordsEnd = num;
                    num++;
                    wordEndFlag = false;
                    word = srcStr.substring( num, num = srcStr.indexOf( 32, num ) );
                    if (  word.equals("&") )
                    {
                        rowEndFlag = true;
                        wordEndFlag = true;
                    }
                    else
                        if ( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ).stringWidth(new StringBuffer().append( targetStr ).append( word ).toString() ) > maxw )
                        {
                            wordEndFlag = true;
                            num = wordsEnd;
                        }
                        else
                            targetStr = new StringBuffer().append( targetStr ).append( word ).append( " " ).toString();
                } while ( !wordEndFlag );

                if ( targetStr.equals( "" ) == false )
                    usedLine++;

                // For example, 3 used lines with a 7-line page end the text with 4 blank " &"
                // lines.
                messageText = new StringBuffer().append( messageText ).append( targetStr ).append( "&" ).toString();
                if ( rowEndFlag )
                    // Pad the text to fill the last page
                    for ( byte b = 0;
                        b < ( maxLine - ( usedLine % maxLine ) ); b++ )
                        messageText = new StringBuffer().append( messageText ).append( " &" ).toString();

                if ( rowEndFlag )
                    break;
            }

        }
        while ( !rowEndFlag );

        return usedLine;
    }

    //Randomize
    private int randomRange(int lowerbound,int upperbound)
    {
        // The result lies in lowerbound to upperbound - 1, so randomRange(0, 3) gives 0, 1 or 2.
        // upperbound must exceed lowerbound.
        return Math.abs( random.nextInt() ) % (upperbound-lowerbound)+lowerbound;
    }
    // Read
    private int readInt( int offset,byte data[] )
    {
        // Big-endian, so the bytes 0, 0, 1, 2 give 258.
        return ( data[ offset + 0 ] & 0xFF ) << 24 | ( data[ offset + 1 ] & 0xFF ) << 16 | ( data[offset + 2] & 0xFF) << 8 | ( data[offset + 3] & 0xFF) << 0;
    }

    // Write
    private void writeInt( int offset,byte data[], int v )
    {
        // Writes v as four big-endian bytes at offset, the inverse of readInt.
        data[ offset + 0 ] = ( byte )( (v >> 24) & 0xFF );
        data[ offset + 1 ] = ( byte )( (v >> 16) & 0xFF );
        data[ offset + 2 ] = ( byte )( (v >> 8 ) & 0xFF );
        data[ offset + 3 ] = ( byte )( (v >> 0 ) & 0xFF );
    }

    // Colors
    private byte getColorComponent( int col, int index )
    {
        // Returns the red (0), green (1) or blue (2) byte of a 0xRRGGBB colour as a signed byte,
        // so it compares directly with PNG palette bytes.
        switch ( index )
        {
            case 0:
                return ( byte )( ( col & 0xFF0000 ) >> 16 );

            case 1:
                return ( byte )( ( col & 0xFF00 ) >> 8 );

            case 2:
                return ( byte )( col & 0xFF );

            default:
                return 0;
        }
    }

    // Replace colors in the PLTE chunk of an indexed PNG and fix its CRC
    private Image createRecoloredImage( byte[] data, int len, int[] origCol, int[] newCol )
    {
        // Works on a PNG in memory. Byte 25 is the IHDR colour type, and anything other than 3
        // (palette) returns null. It finds PLTE, replaces each palette entry equal to an origCol
        // colour with the newCol colour at the same index, rewrites the chunk CRC, and decodes the
        // changed bytes. data is modified in place.
        if ( data[ 25 ] != 3 ) return null;

        int palSect = 0;
        // Searches from byte 25 for the chunk type bytes P, L, T, E, which are 80, 76, 84 and 69
        // in ASCII.
        for ( int j = 25; j < data.length; j++ )
            if ( ( data[ j ] == 80 ) && ( data[ j + 1 ] == 76 )
                && ( data[ j + 2 ] == 84 ) && ( data[ j + 3 ] == 69 ) )
            {
                palSect = j;
                break;
            }

        // The chunk length is read from the last byte of its length field. Adding 4 covers the
        // type bytes, so palBuff holds type plus data, the span the PNG CRC covers.
        int size = data[ palSect - 1 ] + 4;
        byte[] palBuff = new byte[ size ];
        for ( int j = 0; j < palBuff.length; j++ )
            palBuff[ j ] = data[ palSect + j ];

        for ( int i = palSect + 4; i < palSect + size; i += 3 )
            for ( int j = 0; j < origCol.length; j++ )
                if ( ( data[ i ] == getColorComponent( origCol[j], 0 ) )
                    && ( data[ i + 1 ] == getColorComponent( origCol[j], 1 ) )
                    && ( data[ i + 2 ] == getColorComponent( origCol[j], 2 ) ) )
                {
                    palBuff[ i - palSect + 0 ] = getColorComponent( newCol[j], 0 );
                    palBuff[ i - palSect + 1 ] = getColorComponent( newCol[j], 1 );
                    palBuff[ i - palSect + 2 ] = getColorComponent( newCol[j], 2 );

                    data[ palSect + ( i - palSect + 0 ) ] = getColorComponent( newCol[j], 0 );
                    data[ palSect + ( i - palSect + 1 ) ] = getColorComponent( newCol[j], 1 );
                    data[ palSect + ( i - palSect + 2 ) ] = getColorComponent( newCol[j], 2 );

                    // Setting j past the end stops the search after the first matching colour for
                    // this entry.
                    j = origCol.length + 1;
                }

        // Checksum
        int crcOffset = palSect + size;
        // The CRC is written big-endian right after the chunk data.
        long crc = computeCrc32( palBuff, palBuff.length );

        data[ crcOffset + 0 ] = ( byte )( ( crc & 0xFF000000 ) >> 24 );
        data[ crcOffset + 1 ] = ( byte )( ( crc & 0x00FF0000 ) >> 16 );
        data[ crcOffset + 2 ] = ( byte )( ( crc & 0x0000FF00 ) >> 8 );
        data[ crcOffset + 3 ] = ( byte )( ( crc & 0x000000FF ) );

        // A short pause before decoding, which also gives the repaint thread a chance to run.
        sleep(50);

        return Image.createImage( data, 0,len );
    }

    private long computeCrc32( byte[] b, int len )
    {
        // Standard CRC-32 as PNG uses it, with reflected polynomial 0xEDB88320 and initial and
        // final 0xFFFFFFFF. The 256-entry table is built again on every call.
        long crc = 0L;

        for ( int i = 0; i < 256; i++ )
        {

            crc = i;
            for ( int j = 0; j < 8; j++ )
                if ( ( crc & 1L ) != 0 ) crc = 0xedb88320L ^ (crc >> 1);
                else crc >>= 1;

            crcTable[i] = crc;
        }

        crc = 0xffffffffL;
        for ( int i = 0; i < len; i++ )
            crc = crcTable[ (int)( crc ^ b[i] ) & 0xff ] ^ (crc >> 8);

        return crc ^ 0xffffffffL;
    }

    // Count
    protected void markStartTime() {
        // Records the start of the logo screen, and getElapsedTime measures from here.
        startTime = System.currentTimeMillis();
    }

    protected long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

     // Sleep
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);

        } catch ( Exception ex ) {}
    }

    // Release
    private void releaseImages()
    {
        // Drops the title and every stage image, then runs the collector and waits 100 ms. Hero
        // frames, the sprite sheet, icons and menu image stay loaded.
        titleImage = null;

        for ( byte i=0;i<3;i++)
        tileImages[i]=null;
             for ( byte i=0;i<5;i++)
             {
        hammermanImages[i] = null;
        knifemanImages[i] = null;
        pikemanImages[i] = null;
             }
             for ( byte i=0;i<2;i++)
                 bossImages[i]=null;


        bossShotImage = null;

        System.gc(); // Garbage collection
        sleep(100);
    }

    // Load resources
    private void loadStageResources( int id )
    {
        // id 0 loads the title, and id 1 loads the pikeman frames for training. id 2 loads the
        // tiles and the current stage's enemies and then enters the dialog state 22. Every call
        // first releases the previous images, and any exception is ignored.
        releaseImages();

        try {
            switch ( id )
            {
                case 0:
                    titleImage = Image.createImage( "/title.png" );
                    return;

                case 1:
                    loadImages( 0, 0, 0 );
                    return;

                case 2:
                    loadImages( 4, 0, 0 );

                    // Each stage loads its own enemy sets and palette variants, and stages 3 and 5
                    // also load the boss into slot 1.
                    switch ( stage )
                    {
                        case 0:
                            loadImages( 0, 0, 0 );
                            loadImages( 2, 0, 0 );
                            break;

                        case 1:
                            loadImages( 1, 0, 0 );
                            loadImages( 3, 0, 0 );
                            break;

                        case 2:
                            loadImages( 0, 1, 0 );
                            loadImages( 2, 0, 0 );
                            break;

                        case 3:
                            loadImages( 1, 1, 0 );
                            loadImages( 2, 1, 0 );
                            loadImages( 3, 1, 1 );
                            break;

                        case 4:
                            loadImages( 0, 2, 0 );
                            loadImages( 2, 2, 0 );
                            break;

                        case 5:
                            loadImages( 2, 3, 0 );
                            loadImages( 3, 0, 0 );
                            loadImages( 3, 1, 1 );
                            break;

                        default:
                            break;
                    }
                    // Clear memory
                    System.gc();
                    sleep(100);

                    changeState( -1, 22 );
                    break;

                default:
                    break;
            }
        } catch ( Exception ex ) {}
    }

    private void loadImages(int imageSet, int variant, int index) {
        // imageSet picks the file and target array, variant the palette swap, and index the boss
        // slot. Each record is a 5-character decimal length followed by that many PNG bytes, so
        // "01234" means 1234 bytes.
        InputStream inStream = null;
         byte[] header = new byte[5];
        try {
            switch(imageSet){
              case 0:
                 inStream = this.getClass().getResourceAsStream("/image_pikeman.dat");
                 for(int i = 0;i < 5; i++){
                     inStream.read(header);
                     byte[] buffer = new byte[Integer.parseInt(new String(header))];
                     inStream.read(buffer);
                     if(variant == 0){
                         pikemanImages[i] = createRecoloredImage(buffer, buffer.length, pikemanPalette, pikemanColors0);
                     }else if (variant == 1){
                         pikemanImages[i] = Image.createImage(buffer, 0, buffer.length);
                     }else if (variant == 2){
                         pikemanImages[i] = createRecoloredImage(buffer, buffer.length, pikemanPalette, pikemanColors2);
                     }
                     // Every loaded item bumps loadingStep and repaints, so the loading display
                     // advances once per record. The 50 ms sleep gives the paint a chance to run
                     // between records.
                     loadingStep++;
                     Thread.sleep(50);
                     repaint();

                 }
                 break;
              case 1:
                 inStream = this.getClass().getResourceAsStream("/image_hammerman.dat");
                 for(int i = 0;i < 5; i++){
                     inStream.read(header);
                     byte[] buffer = new byte[Integer.parseInt(new String(header))];
                     inStream.read(buffer);
                     if (variant == 0){
                         hammermanImages[i] = Image.createImage(buffer,0,buffer.length);
                     }else if(variant == 1){
                         hammermanImages[i] = createRecoloredImage(buffer,buffer.length, hammermanPalette, hammermanColors1);
                     }
                     loadingStep++;
                     Thread.sleep(50);
                     repaint();
                 }
                 break;
              case 2:
                 inStream = this.getClass().getResourceAsStream("/image_knifeman.dat");
                 for(int i = 0; i < 5; i++){
                     inStream.read(header);
                     byte[] buffer = new byte[Integer.parseInt(new String(header))];
                     inStream.read(buffer);
                     if(variant == 0){
                         knifemanImages[i] = Image.createImage(buffer, 0, buffer.length);
                     }else if(variant == 1){
                         knifemanImages[i] = createRecoloredImage(buffer, buffer.length, knifemanPalette, knifemanColors1);
                     }else if(variant == 2){
                         knifemanImages[i] = createRecoloredImage(buffer, buffer.length, knifemanPalette, knifemanColors2);
                     }else if (variant == 3){
                         knifemanImages[i] = createRecoloredImage(buffer, buffer.length, knifemanPalette, knifemanColors3);
                     }

                     loadingStep++;
                     Thread.sleep(50);
                     repaint();
                 }
                 break;
              case 3:
                 inStream = this.getClass().getResourceAsStream("/image_boss.dat");
                 // The boss file holds two records. The first goes to bossImages[index], so index
                 // must be 0 or 1. The second is the background.
                 for(int i = 0; i < 2; i++){
                     inStream.read(header);
                     byte[] buffer = new byte[Integer.parseInt(new String(header))];
                     inStream.read(buffer);
                     if(i < 1){
                         if(variant==0){
                             bossImages[index] = Image.createImage(buffer, 0, buffer.length);
                         }else if(variant == 1){
                             bossImages[index] = createRecoloredImage(buffer, buffer.length, bossPalette, bossPaletteB);
                         }
                     }else if(i < 2){
                         bossShotImage = Image.createImage(buffer, 0, buffer.length);
                     }
                     loadingStep++;
                     Thread.sleep(50);
                     repaint();
                 }
                 break;
               case 4:
                 if(stage < 4){
                     inStream = this.getClass().getResourceAsStream("/image_stage1_4.dat");
                 }else{
                     inStream = this.getClass().getResourceAsStream("/image_stage5_6.dat");
                 }
                 for(int i = 0; i < 3; i++){
                     inStream.read(header);
                     byte[] buffer = new byte[Integer.parseInt(new String(header))];
                     inStream.read(buffer);

                     tileImages[i] = Image.createImage(buffer, 0, buffer.length);
                     loadingStep++;
                     Thread.sleep(50);
                     repaint();
                 }
                 break;
            }

            // One close covers whichever stream the chosen set opened.
            inStream.close();
            System.gc();
        } catch (Exception e) {}

    }

    /**
     * Loads the four tunes, the 13 warrior frames and the game images in that order, counting each
     * into loadingStep.
     */
    private void loadAssets()    {
        // Loads the four tunes, the hero frames and the shared game images, adding each record to
        // loadingStep for the startup bar.
        byte[] header = new byte[5];
        try{
            // Tunes have no length header; their sizes come from soundSizes.
            for(int i = 0;i < 4; i++){
               InputStream inStream = this.getClass().getResourceAsStream("/" + i + ".ott");
                byte[] buffer = new byte[soundSizes[i]];
                inStream.read(buffer, 0, soundSizes[i]);
                inStream.close();
                sounds[i] = new Sound(buffer, 1/*Sound.FORMAT_TONE*/);
                loadingStep++;
                Thread.sleep(50);
                repaint();
            }

            System.gc();
            Thread.sleep(50);
            // The hero file uses the same records of a 5-character length plus PNG bytes.
            InputStream inStream = this.getClass().getResourceAsStream("/image_warrior.dat");

            for(int i = 0; i < 13; i++){
                inStream.read(header);
                byte[] buffer = new byte[Integer.parseInt(new String(header))];
                inStream.read(buffer);
                heroImages[i] = Image.createImage(buffer,0,buffer.length);
                loadingStep++;
                Thread.sleep(50);
                repaint();
            }
            inStream.close();
            System.gc();

            Thread.sleep(50);
            inStream = this.getClass().getResourceAsStream("/image_game.dat");

            // Records 0-6 go to frames, 7-8 to icons, 9 to spriteSheet and 10 to menuImage.
            for(int i = 0; i < 12; i++){
                inStream.read(header);
                byte[] buffer = new byte[Integer.parseInt(new String(header))];
                inStream.read(buffer);
                if(i < 7){
                    frames[i] = Image.createImage(buffer,0, buffer.length);
                }else if(i < 9){
                    icons[i - 7] = Image.createImage(buffer,0, buffer.length);
                }else if(i < 10){
                     spriteSheet = Image.createImage(buffer,0, buffer.length);
                }else if(i < 11){
                     menuImage = Image.createImage(buffer,0, buffer.length);
                }

                loadingStep++;
                Thread.sleep(50);
                repaint();
            }
            inStream.close();

            System.gc();
            Thread.sleep(50);
        } catch (Exception e) {}

        // Reinforcement data is loaded and the title entered even when an exception cut the image
        // loading short.
        waveData = loadStageData(1);
        changeState(-1, 3);
    }

    private byte[] loadStageData(int stageData) {
         // Fixed buffer sizes for the six stage files and the reinforcement file (entry 6). A file
         // shorter than its size leaves zeros at the end.
         short[] mapDataLengths = new short[]{190,180, 230, 215, 235, 550, 60 + 78};
         byte[] mapData;
         InputStream inStream;
        if (stageData == 0) {
            mapData = new byte[mapDataLengths[stage]];
            inStream = this.getClass().getResourceAsStream("/StageData" + (stage + 1) + ".dat");
        } else {
            mapData = new byte[mapDataLengths[6]];
            inStream = this.getClass().getResourceAsStream("/StageAddData.dat");
        }

        try {
            // A single read call fills the buffer, and any exception leaves the rest of it zero.
            inStream.read(mapData);
            inStream.close();
        } catch (Exception ex) {

        }
        return mapData;
    }
}
