import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
  /**
   * Four slots, matching the four entries in soundSizes.
   */
  private Sound[] sounds = new Sound[4];
  private static final byte[] soundSizes = {75, 18, 50, 90};
  // Each row: count of entries followed by the offsets themselves
  private static final short[][] stageSegmentOffsets = {{4, 0, 17, 38, 70, 91, 107}, {4, 0, 17, 34, 54, 81, 107},
      {5, 0, 21, 42, 66, 83, 105, 126}, {5, 0, 25, 48, 72, 94, 120, 142},
      {7, 0, 23, 42, 66, 91, 114, 128, 154, 167}, {10, 0, 20, 43, 65, 85, 105, 128, 147, 164, 181, 202, 225}};
  private static final byte[][] stageSegmentLengths = {{4, 8, 10, 5, 8}, {4, 6, 6, 10, 4}, {5, 10, 8, 5, 5, 12},
      {5, 10, 10, 8, 0, 4}, {6, 7, 8, 0, 12, 3, 0, 15}, {3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6}};
  /**
   * Six rows, one per stage index 0 to 5, each holding 11 flags in the same layout as
   * initialStageFlags.
   */
  private byte[][] stageFlags = new byte[6][11];
  private static final byte[][] initialStageFlags = {{2, 3, 4, 1, 4, 0, 0, 0, 0, 0, 0}, {0, 2, 3, 7, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 4, 0, 0, 4, 0, 0, 0, 0, 0}, {3, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0}, {0, 3, 4, 0, 6, 0, 0, 5, 0, 0, 0},
      {0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 6}};
  /**
   * enemyScores and enemyDamage both have 13 entries, the same as enemyImages, so one index serves
   * all three.
   */
  private static final short[] enemyScores = {150, 200, 250, 300, 350, 450, 550, 300, 400, 500, 600, 1500, 2500};
  private static final short[] itemPrices = {10, 20, 30, 40, 40, 55, 60, 30, 50, 70, 90, 150, 200, 250, 300};
  private static final byte[] enemyDamage = {3, 5, 10, 15, 15, 20, 25, 15, 20, 25, 30, 50, 100};
  private static final short[] levelThresholds = {100, 200, 350, 550, 800, 1100, 1450, 1850, 2300};
  private static final byte[] shakeOffsets = {100, -1, 2, -1, 1, -2, 4, -5, 7, -6, 1};
  private static final byte[] itemOrder = {3, 4, 5, 1, 2};
  /**
   * Colors are packed as 0xRRGGBB integers.
   */
  private static final int[] goldColors = {16763955, 4987648, 9786368, 12288000};
  private static final int[] cyanColors = {11599871, 0, 21612, 41635};
  private static final int[] blueColors = {4496631, 155065, 198849};
  private static final int[] orangeColors = {15883520, 11348225, 8598016};
  private static final int[] sandColors = {15128942, 12559902, 7102722};
  private static final int[] purpleColors = {7566294, 5395092};
  private static final int[] greenColors = {5749859, 2318350};
  private static final int[] redColors = {16609808, 12333312, 5177344};
  private static final int[] navyColors = {5084156, 1529805, 10063};
  private static final int[] creamColors = {15128942, 12559902, 7102722};
  private static final int[] violetColors = {13990881, 9976984, 4991052};
  private Midlet midlet;
  private Thread thread = null;
  private Random random = new Random(System.currentTimeMillis());
  private DirectGraphics directGraphics = null;
  private Image splashImage;
  private Image backImage;
  private Image[] sceneryImages = new Image[7];
  private Image[] arrowImages = new Image[2];
  private Image playerImage;
  private Image panelImage;
  private Image[] enemyImages = new Image[13];
  private Image[] effectImages = new Image[3];
  private Image[] itemImages = new Image[2];
  private Image hudImage;
  private Image[] hitImages = new Image[5];
  private Image[] runImages = new Image[5];
  private Image[] attackImages = new Image[5];
  private int state;
  private int stateArg;
  private int menuIndex;
  private int cameraX;
  private int cameraY;
  private int previousState;
  private int score;
  private int delayTicks;
  private int level;
  private int frameCount;
  private int tickCount;
  private int frameDelay = 0;
  private int scrollX = 0;
  private int scrollY = 0;
  private int hpValue = 0;
  private int minX = 0;
  private int maxY = 0;
  private int groundY = 0;
  private int counter = 0;
  private byte bounceTimerX = 0;
  private byte bounceTimerY = 0;
  private int stage = 0;
  private int battleResult = 0;
  private int animTick = 0;
  private int actorIndex = 0;
  private int selectedSlot = -1;
  private boolean bossDefeated = false;
  private boolean hasKey = false;
  private boolean hasTorch = false;
  private boolean choiceChosen = false;
  private boolean bonusPending = false;
  private byte optionIndex = 0;
  private byte heroType = 0;
  private byte mainMenuIndex = 0;
  private byte mapY = 0;
  private byte activeSlot = 0;
  private byte armorType = 0;
  private byte optionCursor = 0;
  private byte dayCounter = 0;
  private byte colorMenuIndex = 0;
  private byte introTextIndex = 0;
  private byte dialogHeight = 0;
  private byte confirmLines = 0;
  private byte animFrame = 0;
  private byte cursorStep = 0;
  private byte cursorDirection = 0;
  private byte soundCooldown = 0;
  private byte activeSound = -1;
  private int defaultCount = 2;
  private int savedGold = 0;
  private int killCount = 0;
  private int savedFunds = 0;
  private byte mapState = 0;
  private byte[] saveData = null;
  private byte[] mapData = null;
  private int[] playerPos = new int[2];
  private int[] attemptCounts = new int[2];
  private int[] stageProgress = new int[3];
  private int[] bestScores = new int[3];
  private int[] itemCounts = new int[4];
  private int[] timeStats = new int[10];
  private int[] comboStats = new int[5];
  private int[] scoreDigits = new int[10];
  private int[] displayValues = new int[13];
  private int[] particleX = new int[8];
  private int[] particleY = new int[8];
  private int[] menuOffsets = new int[11];
  private int[] cursorPos = new int[2];
  private int[] bulletX = new int[6];
  private int[] bulletY = new int[6];
  private int bulletCount;
  private int[] effectTimers = new int[12];
  private int[] keyStates = new int[32];
  private int[] entityType = new int[40];
  private int[] entityX = new int[40];
  private int[] entityY = new int[40];
  private int[] entitySpeedX = new int[40];
  private int[] entitySpeedY = new int[40];
  private int[] entityHp = new int[40];
  private int[] entityFrame = new int[40];
  private int[] entityState = new int[40];
  private int[] entityTimer = new int[40];
  private int[] entityWidth = new int[40];
  private int[] entityHeight = new int[40];
  private int[] entityDirection = new int[40];
  private int[] entityTarget = new int[40];
  private int[] entityDelay = new int[40];
  private int[] entityFlags = new int[40];
  private long[] eventTimes = new long[256];
  private boolean helpShown = false;
  private boolean battleWon = false;
  private boolean paused = false;
  private boolean soundOn = true;
  private boolean vibrationOn = true;
  private boolean firstRun = true;
  private String messageText = "";
  private String introText = "";
  private String currentText = "";
  private String dialogText = "";
  private String statusText = "";
  private boolean gameReloadable = false;
  // Soft key label ids
  private byte softKeyNone = -1;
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
  private int backgroundId;
  private boolean keyLocked = false;
  protected long lastTickTime = 0L;

  /**
   * The thread is created only once; a second call just makes this canvas current again.
   * frameDelay is set before the thread starts so the first loop sees it.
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
   * When the canvas becomes visible again, any sound is stopped. State 3 drops to 4 and states 23
   * to 25 drop to 100, so play does not resume on its own.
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
   * A parameter of -1 keeps the current stateArg. A newState of -1 only clears the texts and soft
   * keys and stays in the same state. Soft keys are cleared first, so states without a case of
   * their own show none.
   */
  private void changeState(int parameter, int newState) {
    introText = "";
    currentText = "";
    dialogText = "";
    // Stays true only while the transition runs and is reset at the end of this method.
    gameReloadable = true;
    if (parameter != -1) {
      animTick = 0;
      this.stateArg = parameter;
    }
    setSoftKeys(softKeyNone, softKeyNone);
    if (newState != -1) {
      switch (newState) {
        case 3:
          // The splash image is released and the collector given a moment before
          // loadStageResources allocates the stage images.
          if (this.state == 2 && this.splashImage != null) {
            this.splashImage = null;
            System.gc();
            sleep(50);
          }
          if (this.backImage == null) {
            loadStageResources(0);
          }
          this.backgroundId = randomRange(0, 3);
          this.delayTicks = 10;
          // Stage 999 is kept as it is. Any other value resumes from the stage stored in
          // attemptCounts[0].
          if (stage != 999) {
            stage = this.attemptCounts[0];
          }
          resetStage();
          setSoftKeys(softKeyMenu, softKeyStart);
          playSound(0);
          break;
        // Deliberate fall-through. Case 11 also reloads resource set 1 as case 14 does, and both
        // end with the soft keys of cases 4 and 12.
        case 11:
          entityHp[0] = 10;
          entityState[0] = 0;
          entityFrame[0] = 0;
        case 14:
          // Coming from state 13 skips the reload, because entering 13 with stateArg 1 has already
          // loaded set 1.
          if (this.state != 13) {
            loadStageResources(1);
          }
        case 4:
        case 12:
          setSoftKeys(softKeySelect, softKeyBack);
          break;
        case 5:
          // Records the state being left before the overlay opens.
          previousState = this.state;
          dayCounter = 0;
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 6:
          previousState = this.state;
          splitScoreDigits();
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 7:
          optionCursor = 0;
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 8:
          previousState = this.state;
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 9:
          helpShown = false;
          // The line count is returned, and the wrapped text is read from messageText right after
          // the call.
          confirmLines = wrapTextLines("\u60a8\u5e0c\u671b\u91cd\u7f6e\u6570\u636e \u4e48\uff1f\u4ee5\u524d\u7684\u5b58\u6863\u4f1a \u88ab\u5168\u90e8\u88ab\u6e05\u9664\u3002 &",
              true, getWidth() - 4);
          dialogText = messageText;
          setSoftKeys(softKeyYes, softKeyNo);
          break;
        case 10:
          colorMenuIndex = 0;
          setSoftKeys(softKeySelect, softKeyClose);
          break;
        case 13:
          // The current frameDelay is parked in savedFunds and the loop is slowed by 30 while in
          // this state. Entering state 23 puts it back, so 70 becomes 100 here and returns to 70
          // there. A savedFunds of 0 means nothing is parked.
          savedFunds = frameDelay;
          frameDelay += 30;
          if (stateArg == 1) {
            loadStageResources(1);
          }
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 19:
          introTextIndex = wrapTextLines("\u516c\u5143\u4e00\u516b\u56db\u5e74\uff0c \u4ea6\u5c5e\u4e1c\u6c49\u672b\u5e74\uff0c\u671d \u5ef7\u8150\u8d25\uff0c\u5929\u707e\u4eba\u7978 \u4e0d\u65ad\u53d1\u751f\u3002\u5f20\u89d2\u805a \u9886\u9ec4\u5dfe\u8d3c\u4f17\u4e3e\u5175\u9020 \u53cd\u3002\u82cd\u5929\u5df2\u6b7b\uff0c\u9ec4 \u5929\u5f53\u7acb\uff0c\u5c81\u5728\u7532\u5b50\uff0c \u5929\u4e0b\u5927\u5409\u3002\u5f20\u89d2\u7387 \u9886\u592a\u5e73\u9053\uff0c\u5174\u5175\u66b4 \u52a8\u3002\u4f17\u4eba\u5934\u5e26\u9ec4\u5dfe\uff0c \u6740\u5b98\u6270\u6c11\uff0c\u63a0\u593a\u57ce \u4e61\uff0c\u5373\u79f0\u9ec4\u5dfe\u4e4b\u4e71\u3002 \u82f1\u96c4\u9020\u65f6\u52bf\uff0c\u65f6\u52bf \u9020\u82f1\u96c4\u3002\u5218\u5907\u3001\u5173 \u7fbd\u3001\u5f20\u98de\u4e09\u4eba\u6843\u56ed \u7ed3\u4e49\uff0c\u4e3a\u8ba8\u4f10\u9ec4\u5dfe \u8d3c\u6398\u8d77\u4e8e\u4e16\u2026 &",
              true, getWidth() - 4);
          introText = messageText;
          break;
        case 20:
          choiceChosen = false;
          // Outside stage 999 this only resets and saves. The ending text and statistics below are
          // built only for 999.
          if (stage != 999) {
            resetStage();
            saveProgress();
            setSoftKeys(softKeySelect, softKeyNone);
            break;
          }
          heroType = 0;
          dialogHeight = wrapTextLines(
            "\u7ecf\u5386\u4e86\u4e00\u7cfb\u5217\u6fc0 \u70c8\u7684\u6218\u6597\u540e\u5173\u7fbd \u7ec8\u4e8e\u5728\u57ce\u4e2d\u4e0e\u5218 \u5907\u5f20\u98de\u4e8c\u4eba\u4f1a\u5408\uff0c \u8ba8\u4f10\u9ec4\u5dfe\u8d3c\u7684\u6218 \u6597\u4e5f\u624d\u521a\u521a\u5f00\u59cb\u3002 &",
            false, getWidth() - 4 );
          currentText = messageText;
          displayValues[6] = getHeight();
          displayValues[5] = 0;
          if (stage == 999) {
            battleWon = true;
            // Tens and units digits of itemCounts[0], so 47 becomes 4 and 7. This is only a
            // two-digit split.
            displayValues[9] = itemCounts[0] / 10;
            displayValues[10] = itemCounts[0] % 10;
            // Splits the time into display digits. With timeStats[7] = 754, minutes are 12 (giving
            // 1 and 2) and seconds are 34 (giving 3 and 4). Each pair holds two digits only.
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
            // added to itemCounts[3].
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
            itemCounts[3] += timeStats[9] + 1;
            // The cap keeps the count within two display digits.
            if (itemCounts[3] > 99) {
              itemCounts[3] = 99;
            }
          }
          setSoftKeys(softKeyNone, softKeyClose);
          break;
        case 23:
          if (savedFunds > 0) {
            frameDelay = savedFunds;
            savedFunds = 0;
          }
          if (this.state == 11 || this.state == 13) {
            loadStageResources(2);
          }
          setSoftKeys(softKeyMenu, softKeyNone);
          playSound(3);
          break;
        case 27:
          // Stages 0 to 4 advance to the next one. Finishing stage 5 wraps back to 0 and counts
          // one more full loop in attemptCounts[1], capped at 9999.
          if (stage < 5) {
            attemptCounts[0] = stage + 1;
          } else {
            attemptCounts[0] = 0;
            attemptCounts[1]++;
            if (attemptCounts[1] > 9999) {
              attemptCounts[1] = 9999;
            }
          }
          // Adds 400 to comboStats[1] but never lets it exceed comboStats[2].
          comboStats[1] += 400;
          if (comboStats[1] > comboStats[2]) {
            comboStats[1] = comboStats[2];
          }
          saveProgress();
          displayValues[0] = 0;
          setSoftKeys(softKeyNone, softKeyConfirm);
          playSound(2);
          break;
        case 29:
          // Folds this round's seconds into the running total. The carry into hours happens only
          // above 3600, so timeStats[7] can hold exactly 3600.
          timeStats[7] += timeStats[0];
          if (timeStats[7] > 3600) {
            timeStats[8]++;
            timeStats[7] -= 3600;
          }
          timeStats[0] = 0;
          setSoftKeys(softKeyYes, softKeyNo);
          break;
        case 100:
          colorMenuIndex = 0;
          setSoftKeys(softKeySelect, softKeyBack);
          break;
        default:
          break;
      }
      animTick = 0;
      this.state = newState;
      // Handled after the new state is stored. delayTicks is 10 only after case 3 has run, which
      // gives one dialog per stage index from 0 to 5. Any other stage leaves whatever text
      // messageText already holds.
      if (this.state == 22) {
        if (delayTicks == 10) {
          setSoftKeys(softKeyNone, softKeyContinue);
          heroType = 0;
          switch (stage) {
            case 0:
              this.dialogHeight = wrapTextLines("\u5929\u6c14\u597d\u51b7\u554a\uff0c\u4e0d \u77e5\u9053\u73b0\u5728\u5df2\u7ecf\u8d70 &", false, this.getWidth() - 4);
              break;
            case 1:
              this.dialogHeight = wrapTextLines("\u8fd9\u91cc\u7684\u666f\u8272\u5f88\u4e0d \u9519\u554a\uff0c\u90fd\u662f\u8ba9\u8fd9 &", false, this.getWidth() - 4);
              break;
            case 2:
              this.dialogHeight = wrapTextLines("\u521a\u624d\u597d\u9669\u554a\uff0c\u6ca1 \u60f3\u5230\u8fd9\u8352\u5c71\u91ce\u5cad &", false, this.getWidth() - 4);
              break;
            case 3:
              this.dialogHeight = wrapTextLines("\u547c\u3001\u547c\u597d\u7d2f\u554a\uff0c \u654c\u5175\u8ffd\u5f97\u771f\u7d27\uff0c &", false, this.getWidth() - 4);
              break;
            case 4:
              this.dialogHeight = wrapTextLines("\u8fd9\u91cc\u5c31\u662f\u57ce\u5185\u4e86\uff0c \u600e\u4e48\u8fd9\u4e48\u5b89\u9759\u7a7a &", false, this.getWidth() - 4);
              break;
            case 5:
              this.dialogHeight = wrapTextLines("\u547c\u3001\u547c\u2026\u5165\u57ce\u7684 \u8def\u597d\u957f\u554a\uff0c\u4e0d\u7ba1 &", false, this.getWidth() - 4);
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
    gameReloadable = false;
  }

  /**
   * Passing softKeyNone for a side clears that side.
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
   * Drawing is clipped to the bottom strip of keyHeight + 1 pixels and then restored to the full
   * screen. The left side draws labels only for ids 0, 1 and 6. The right side draws labels for 0,
   * 2 to 5, and 7 to 9, and ids 2 and 9 share the same text.
   */
  private void paintSoftKeys(Graphics graphics) {
    int textOffset = 1;
    int keyWidth = 31;
    int keyHeight = 16;
    int padding = 5;
    // 16 + 1 matches keyHeight + 1 below. Change both together.
    graphics.setClip(0, getHeight() - (16 + 1), getWidth(), 16 + 1);
    if (leftKey != softKeyNone) {
      drawFramedPanel(graphics, 1, getHeight() - (keyHeight + 1), keyWidth, keyHeight);
      // 16777215 is 0xFFFFFF, which is white.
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
          // One-character labels are pushed 6 pixels inward from the usual padding.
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
}
