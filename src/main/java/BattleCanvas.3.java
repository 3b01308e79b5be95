import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen canvas that drives its own loop in run(). state chooses both the update
 * step in run() and the drawing in paint(). Actor slot 0 is the hero, slot 39 is driven by the
 * hero's moves, and slots 1..36 are searched for a target.
 */
public class BattleCanvas extends FullCanvas implements Runnable
{
	private Sound[]					sounds				= new Sound[4];
	private byte[][]				gridData			= new byte[6][11];
	private static final short[]	levelThresholds		= { 100, 200, 350, 550, 800, 1100, 1450, 1850, 2300 };
	// skill slots raised by the items of the item menu
	private static final byte[]		comboOrder			= { 3, 4, 5, 1, 2 };
	private static final int[]		palette				= { 4496631, 155065, 198849 };
	private DirectGraphics			directGraphics		= null;
	private Image					cachedImage;
	private Image					backImage;
	private int						state;
	private int						gameMode;
	private int						previousState;
	private int						resumeState;
	private int						counter;
	private int						frameDelay			= 0;
	private int						scrollX				= 0;
	private int						mapWidth			= 0;
	private int						minX				= 0;
	private int						frame				= 0;
	private int						subFrame			= 0;
	private int						stage				= 0;
	private int						battleResult		= 0;
	private int						animTick			= 0;
	/**
	 * -1 means no slot is held.
	 */
	private int						selectedSlot		= -1;
	private boolean					bossDefeated		= false;
	private boolean					hasKey				= false;
	private boolean					hasTorch			= false;
	private boolean					choiceMade			= false;
	private boolean					targetFound			= false;
	private byte					optionIndex			= 0;
	private byte					selectedMode		= 0;
	private byte					armorType			= 0;
	private byte					messageRows			= 0;
	private byte					animFrame			= 0;
	private byte					textRows			= 0;
	private byte					soundCooldown		= 0;
	/**
	 * -1 means no sound is active.
	 */
	private byte					activeSound			= -1;
	private int						savedDirection		= 2;
	private int						savedX				= 0;
	private int						savedY				= 0;
	private byte					targetIndex			= 0;
	private byte[]					mapData				= null;
	private int[]					heroLevels			= new int[2];
	private int[]					itemCounts			= new int[4];
	private int[]					timeStats			= new int[10];
	private int[]					comboStats			= new int[5];
	private int[]					hitInfo				= new int[10];
	private int[]					attackPoints		= new int[13];
	private int[]					skillLevels			= new int[8];
	private int[]					cooldowns			= new int[8];
	private int						enemyCount;
	private int[]					actorTypes			= new int[40];
	private int[]					unitX				= new int[40];
	private int[]					unitY				= new int[40];
	private int[]					actorState			= new int[40];
	private int[]					actorTimer			= new int[40];
	private int[]					actorFrame			= new int[40];
	private int[]					actorDirection		= new int[40];
	private int[]					actorFacing			= new int[40];
	private int[]					actorHits			= new int[40];
	private int[]					actorCooldown		= new int[40];
	private int[]					actorStun			= new int[40];
	private int[]					actorHealth			= new int[40];
	private int[]					respawns			= new int[40];
	private boolean					paused				= false;
	private boolean					effectsOn			= true;
	private boolean					keyEnabled			= true;
	private String					messageText			= "";
	private String					dialogText			= "";
	private String					titleText			= "";
	private String					currentText			= "";
	private String					choiceText			= "";
	private boolean					gameOver			= false;
	private byte					leftMenuKey			= -1;
	private byte					confirmCommand		= 1;
	private byte					exitCommand			= 5;
	private byte					resetCommand		= 6;
	private int						backgroundId;

	/**
	 * Values 1, 2, 5, 6 and 8 match the Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE; 49 and
	 * 51 are the key codes of '1' and '3'.
	 */
	private void handleKey(int key)
	{
		boolean isMountableJump = false;
		if (selectedMode == 2 || selectedMode == 3)
		{
			isMountableJump = true;
		}

		// While the hero is in state 82, 43 or 70 every key is ignored, so state 70 set below
		// locks input until it ends.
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
					// && binds tighter than ||, so the jump to state 54 below is reached only from
					// state 52 or 53, and only in training (state 13) or once skill slot 5 is
					// above zero.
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
					// A press against the current facing only turns the hero. A press in the
					// facing direction while in state 12 with the same direction switches to state
					// 20 for 10 ticks.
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
					// In training with mode 2 or 3, RIGHT does nothing.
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
					// Mirror of the UP case. From state 52 or 54, in training or with skill slot 3
					// above zero, it goes to state 53.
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
					if (actorFrame[0] != 5)
					{
						if (state == 23)
						{
							// look for an actor standing close enough to the hero
							if (actorState[0] >= 10 && actorState[0] <= 13)
							{
								// A later index in range overwrites an earlier one, so the highest
								// matching index wins. targetFound is not cleared here, so the
								// distance is tested again before use.
								for (int index = 1; index < 37; index++)
								{
									if (unitX[0] >= unitX[index] - 10 && unitX[0] <= unitX[index] + 10 && unitY[0] >= unitY[index] - 6
											&& unitY[0] <= unitY[index] + 6 && respawns[index] == 2)
									{
										targetFound = true;
										targetIndex = (byte) index;
									}
								}
							}

							if (actorState[0] >= 10 && actorState[0] <= 13 && targetIndex > 0 && targetFound && unitX[0] >= unitX[targetIndex] - 10
									&& unitX[0] <= unitX[targetIndex] + 10 && unitY[0] >= unitY[targetIndex] - 6 && unitY[0] <= unitY[targetIndex] + 6)
							{
								actorState[0] = 48;
								actorTimer[0] = 2;
								return;
							}

							performAttack();
							return;
						}

						performAttack();
						// Outside battle this also drives actor 39: state 61 if the hero is in
						// state 21, otherwise 60, with a timer of randRange(7, 12).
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

							actorTimer[39] = randRange(7, 12);
						}
					}
					break;

				case 49:
				case 51:
					if (actorFrame[0] != 5)
					{
						// With a slot held, battle charges 100 from comboStats[1]. Training with
						// gameMode other than 1 charges nothing.
						if ((gameMode != 1 && state == 13 || state == 23 && comboStats[1] >= 100) && selectedSlot > -1)
						{
							if (state == 23)
							{
								comboStats[1] -= 100;
								return;
							}
							break;
						}

						// Needs 400 in battle and no stun on the hero.
						if ((gameMode != 1 && state == 13 || state == 23 && comboStats[1] >= 400) && actorStun[0] <= 0)
						{
							if (state == 23)
							{
								comboStats[1] -= 400;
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

	private void applyItem(int itemCode)
	{
		switch (itemCode)
		{
			case 8:
				if (itemCounts[3] > 0)
				{
					if (armorType < 5 && skillLevels[comboOrder[armorType]] < 10)
					{
						itemCounts[3]--;
						optionIndex = comboOrder[armorType];
						// This is checked before the level rises, so optionIndex stays non-zero
						// only when slot 3, 4 or 5 is learned for the first time. Paint state 10
						// reads that to start training.
						if (optionIndex < 3 || optionIndex > 7 || skillLevels[comboOrder[armorType]] > 0)
						{
							optionIndex = 0;
						}

						if (skillLevels[comboOrder[armorType]] < cooldowns[comboOrder[armorType]])
						{
							skillLevels[comboOrder[armorType]]++;
						}

						// Slot 1 restores 100 health and slot 2 adds 100 to comboStats[1], capped
						// at comboStats[0] and comboStats[2] respectively.
						if (comboOrder[armorType] == 1)
						{
							actorHealth[0] += 100;
							if (actorHealth[0] > comboStats[0])
							{
								actorHealth[0] = comboStats[0];
							}
						}
						else if (comboOrder[armorType] == 2)
						{
							comboStats[1] += 100;
							if (comboStats[1] > comboStats[2])
							{
								comboStats[1] = comboStats[2];
							}
						}

						recalcStats();
					}
					else if (armorType == 5)
					{
						if (actorHealth[0] < comboStats[0])
						{
							itemCounts[3]--;
							actorHealth[0] = comboStats[0];
							optionIndex = 37;
						}
					}
					else if (armorType == 6 && comboStats[1] < comboStats[2])
					{
						itemCounts[3]--;
						comboStats[1] = comboStats[2];
						optionIndex = 38;
					}
				}
				else if (!paused)
				{
					paused = true;
					setSoftKeys(leftMenuKey, exitCommand);
				}

				setupLevel();
				break;

			default:
				break;
		}
	}

	public void run()
	{
		try
		{
			cachedImage = Image.createImage("/raymobile.png");
			changeState(-1, 1);
			markStartTime();
			while (true)
			{
				if (!gameOver)
				{
					// animTick cycles 1..1000 then 0.
					if (++animTick > 1000)
					{
						animTick = 0;
					}

					Thread.sleep(frameDelay + 10);

					if (soundCooldown > 0)
					{
						soundCooldown--;
					}

					switch (state)
					{
						case 1:
							if (getElapsedTime() > 4000L)
							{
								animFrame = 0;
								changeState(0, 2);
							}
							break;

						case 2:
							// sum of all skill levels into slot 6, slot 7 used as loop index
							skillLevels[7] = 1;
							skillLevels[6] = 0;
							skillLevels[7] = 1;
							while (skillLevels[7] < 8)
							{
								skillLevels[6] += skillLevels[skillLevels[7]];
								skillLevels[7]++;
							}
							loadProgress();
							loadAssets();
							break;

						case 13:
							Thread.sleep(10L);
							update();
							break;

						case 20:
							if (stage == 999)
							{
								if (attackPoints[3] + 300 <= getHeight() - 16 - 30)
								{
									Thread.sleep(1000L);
									attackPoints[6] = getHeight() / 2 - 233;
									attackPoints[4] = 0;
									break;
								}
								Thread.sleep(100L);
							}
							break;

						case 21:
							loadStageResources(2);
							break;

						case 23:
							// Nokia Sound state 0 is SOUND_PLAYING, so the active sound is
							// restarted whenever it has stopped.
							if (activeSound >= 0 && sounds[activeSound].getState() != 0)
							{
								playSound(activeSound);
							}

							heroLevels[0] = 1;
							heroLevels[1] = 1;
							update();

							// Grouped as (bossDefeated && stage < 5) || (stage 5 with battleResult
							// 10 and neither key nor torch held). Either way the hero is put into
							// state 54 and the stage ends through state 26.
							if (bossDefeated && stage < 5 || stage == 5 && battleResult == 10 && !hasKey && !hasTorch)
							{
								actorState[0] = 54;
								actorTimer[0] = 5;
								actorFrame[0] = 1;
								actorHits[0] = 4;
								changeState(-1, 26);
							}
							break;

						case 24:
							state = resumeState;
							break;

						case 25:
							// State 25 passes through 24 to resumeState, one loop pass each.
							state = 24;
							break;

						case 26:
							if (actorTimer[0] <= 1)
							{
								timeStats[7] += timeStats[0];
								// The check is strict and only one hour is carried. For example,
								// 3500 + 200 gives timeStats[8] + 1 and timeStats[7] = 100, while
								// exactly 3600 stays unrolled.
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

					if (hitInfo[8] > 0)
					{
						hitInfo[8]--;
					}

					// hitInfo[0] keeps falling each frame. Once it is below 1, slots 1 and 8 are
					// cleared every frame.
					if (--hitInfo[0] < 1)
					{
						hitInfo[1] = 0;
						hitInfo[8] = 0;
					}

					hitInfo[2] = 1;

					if (state >= 23 && state < 26)
					{
						// minX only ratchets up to the breakpoint × 12 once it is passed, so the
						// view cannot scroll back before it.
						if (scrollX >= breakpoints[stage][battleResult + 1] * 12)
						{
							minX = breakpoints[stage][battleResult + 1] * 12;
						}

						// keep the hero inside the middle third of the screen
						if (scrollX > minX && scrollX < mapWidth - getWidth() && choiceMade)
						{
							// Width 176 gives a left edge of 74 px and a right edge of 101 px from
							// scrollX. The view moves 2 px a frame.
							if (unitX[0] - scrollX < getWidth() / 3 + 16)
							{
								scrollX -= 2;
							}
							else if (unitX[0] - scrollX > (getWidth() << 1) / 3 - 16)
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
			// Any exception, including an interrupted sleep, ends the game thread.
			return;
		}
	}

	protected void paint(Graphics graphics)
	{
		if (!gameOver)
		{
			int lineCount = 0;

			if (directGraphics == null)
			{
				directGraphics = DirectUtils.getDirectGraphics(graphics);
			}

			try
			{
				if (paused)
				{
					// The hint text is built once and reused until choiceText is emptied again.
					if (choiceText.equals(""))
					{
						switch (state)
						{
							case 10:
								lineCount = 2;
								break;

							case 11:
								// States 11 and 13 clear effectsOn, so a second pause in state 13
								// shows hint 3 and disables keys.
								effectsOn = false;
								lineCount = 1;
								break;

							case 13:
								if (effectsOn)
								{
									effectsOn = false;
									lineCount = 1;
									break;
								}
								keyEnabled = false;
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
						// For lineCount 2, pos lands on the second '&'. The text runs from just
						// after it to the next '&', and a '&' is appended again.
						for (int lineIndex = 0; lineIndex < lineCount; lineIndex++)
						{
							pos++;
							pos = "\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u72b6\u6001\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb*\u952e &\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u6280\u80fd\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb#\u952e &\u6280\u80fd\u70b9\u6570\u4e0d\u591f\uff0c\u8bf7 \u7ee7\u7eed\u52aa\u529b\u5347\u7ea7\uff0c\u4ee5 \u83b7\u5f97\u66f4\u591a\u7684\u6280\u80fd\u70b9 \u6570 &\u60a8\u5b8c\u6210\u8bad\u7ec3\u6a21\u5f0f\u4e86 \u4e48\uff1f\u5982\u679c\u60a8\u9700\u8981\u8fdb \u884c\u66f4\u591a\u7684\u8bad\u7ec3\uff0c\u8bf7 \u6309\u7167\u987a\u5e8f\u4ece\u4e3b\u83dc\u5355 \u4e2d\u9009\u62e9\u201c\u5f00\u59cb\u201d\uff0d \u201c\u8bad\u7ec3\u6a21\u5f0f\u201d &"
									.indexOf("&", pos);
						}

						StringBuffer buffer = new StringBuffer();
						pos++;
						textRows = wrapTextLines(buffer.append("\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u72b6\u6001\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb*\u952e &\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u6280\u80fd\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb#\u952e &\u6280\u80fd\u70b9\u6570\u4e0d\u591f\uff0c\u8bf7 \u7ee7\u7eed\u52aa\u529b\u5347\u7ea7\uff0c\u4ee5 \u83b7\u5f97\u66f4\u591a\u7684\u6280\u80fd\u70b9 \u6570 &\u60a8\u5b8c\u6210\u8bad\u7ec3\u6a21\u5f0f\u4e86 \u4e48\uff1f\u5982\u679c\u60a8\u9700\u8981\u8fdb \u884c\u66f4\u591a\u7684\u8bad\u7ec3\uff0c\u8bf7 \u6309\u7167\u987a\u5e8f\u4ece\u4e3b\u83dc\u5355 \u4e2d\u9009\u62e9\u201c\u5f00\u59cb\u201d\uff0d \u201c\u8bad\u7ec3\u6a21\u5f0f\u201d &"
								.substring(pos,
								"\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u72b6\u6001\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb*\u952e &\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165 \u5173\u7fbd\u6280\u80fd\u83dc\u5355\uff0c\u8bf7 \u70b9\u51fb#\u952e &\u6280\u80fd\u70b9\u6570\u4e0d\u591f\uff0c\u8bf7 \u7ee7\u7eed\u52aa\u529b\u5347\u7ea7\uff0c\u4ee5 \u83b7\u5f97\u66f4\u591a\u7684\u6280\u80fd\u70b9 \u6570 &\u60a8\u5b8c\u6210\u8bad\u7ec3\u6a21\u5f0f\u4e86 \u4e48\uff1f\u5982\u679c\u60a8\u9700\u8981\u8fdb \u884c\u66f4\u591a\u7684\u8bad\u7ec3\uff0c\u8bf7 \u6309\u7167\u987a\u5e8f\u4ece\u4e3b\u83dc\u5355 \u4e2d\u9009\u62e9\u201c\u5f00\u59cb\u201d\uff0d \u201c\u8bad\u7ec3\u6a21\u5f0f\u201d &"
								.indexOf("&", pos))).append("&").toString(), true, getWidth() - 4);
						choiceText = messageText;
					}

					drawBackground(graphics, backgroundId);
					drawBanner(graphics, "\u63d0\u793a", 2);
					drawWrappedText(graphics, choiceText, textRows, 4, 30, 14, 20);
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
						drawInfoPage(graphics);
						break;

					case 6:
						drawStatusMenu(graphics);
						break;

					case 7:
						drawDetailPage(graphics);
						break;

					case 8:
						drawRecordPage(graphics);
						break;

					case 9:
						drawBackground(graphics, backgroundId);
						drawBanner(graphics, "\u63d0\u793a", 2);
						drawWrappedText(graphics, currentText, messageRows, 4, 30, 14, 20);
						break;

					case 10:
						drawItemMenu(graphics);
						// This side effect runs in paint, so training starts on the next repaint
						// after applyItem sets optionIndex. Any held slot is dropped first.
						if (optionIndex > 0 && armorType < 5)
						{
							selectedMode = (byte) (armorType + 1);
							if (selectedSlot > -1)
							{
								actorState[selectedSlot] = 42;
								actorTimer[selectedSlot] = 15;
								selectedSlot = -1;
							}

							savedX = unitX[0];
							savedY = unitY[0];
							savedDirection = actorFacing[0];
							actorState[0] = 10;
							actorFrame[0] = 0;
							actorTimer[0] = 0;
							actorFacing[0] = 2;
							actorTypes[39] = 31;
							actorFrame[39] = 1;
							actorState[39] = 12;
							changeState(-1, 13);
							optionIndex = 0;
						}
						break;

					case 13:
						drawTraining(graphics);
						break;

					case 19:
						drawStory(graphics);
						break;

					case 20:
						drawStageIntro(graphics);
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
						attackPoints[0]++;
						// The text position is reset each frame with randRange(-3, 4), which makes
						// the text shake.
						attackPoints[8] = getHeight() / 2 + randRange(-3, 4);
						drawText(graphics, "\u606d\u559c\u8fc7\u5173", getWidth() / 2, attackPoints[8] - 7 + 2,
								Font.getFont(0, 0, 0), 16767744, 17);
						break;

					case 28:
						attackPoints[8] = getHeight() / 2 + randRange(-3, 4);
						drawBattle(graphics);
						drawText(graphics, "\u6218\u6b7b\u6c99\u573a", getWidth() / 2, attackPoints[8] - 20 + 2,
								Font.getFont(0, 0, 0), 16767744, 17);
						break;

					case 29:
						drawContinuePrompt(graphics);
						drawText(graphics, "\u7ee7 \u7eed\uff1f", getWidth() / 2,
								getHeight() / 2 - 40 + 2, Font.getFont(0, 0, 0), 16767744, 17);
						break;

					default:
						break;
				}

				// Battle states 23 to 25 draw no soft keys.
				if (state >= 3 && state != 23 && state != 24 && state != 25)
				{
					paintSoftKeys(graphics);
				}
				return;
			}
			catch (Exception exception)
			{
				// A failure leaves the frame partly drawn and the next repaint tries again.
				return;
			}
		}
	}

	private void drawLogo(Graphics graphics)
	{
		clearScreen(graphics, 16777215);
		// Anchor 20 is TOP|LEFT, so the offsets 61 and 46 centre the logo only at 122 by 92
		// pixels.
		graphics.drawImage(cachedImage, getWidth() / 2 - 61, getHeight() / 2 - 46, 20);
	}

	private void drawLoadingBar(Graphics graphics)
	{
		drawLogo(graphics);
		if (animFrame >= 6)
		{
			int barWidth;
			// The bar is hidden below animFrame 6 and is full at 29. For width 176 and animFrame
			// 15: 151 × 15 / 29 = 78 px.
			if ((barWidth = (getWidth() - 25) * animFrame / 29) > getWidth() - 25)
			{
				barWidth = getWidth() - 25;
			}

			graphics.setColor(9962496);
			// The outline starts at x 11 and is 1 px wider than the fill's maximum, so the fill
			// from x 12 stays inside it.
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
		// Anchor 3 is HCENTER|VCENTER.
		graphics.drawImage(backImage, getWidth() / 2, getHeight() / 2 - 4, 3);
	}

	private void drawBanner(Graphics graphics, String text, int y)
	{
		drawFrame(graphics, (getWidth() - 80) / 2, y, 80, 16);
		// Font size 8 is SIZE_SMALL, and anchor 17 is TOP|HCENTER, so the text centres in the
		// 80-px frame.
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.setColor(16777215);
		graphics.drawString(text, getWidth() / 2, y + 2, 17);
	}
}
