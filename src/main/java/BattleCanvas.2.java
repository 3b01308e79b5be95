import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;

public class BattleCanvas extends FullCanvas implements Runnable {
	private Midlet midlet;
	private int state;
	/**
	 * Ascending values, with each gap as large as or larger than the one before it (100 up to
	 * 450).
	 */
	private static final short[] levelThresholds = {
	    100, 200, 350, 550, 800, 1100, 1450, 1850, 2300
	};
	private int menuMode;
	
    private int previousState;
    private int anchorX;
    private int lastScreen;
    private int elapsed;
    private int delayTicks;
	private int frameDelay = 0;
	private int maxY = 0;
	private int counter = 0;
	private byte bounceTimerX = 0;
	private byte bounceTimerY = 0;
	private int stage = 0;
	private int animTick = 0;
	private byte optionIndex = 0;
	private byte heroType = 0;
	private byte mainMenuIndex = 0;
	
    private byte mapY = 0;         // 选中的按钮索引
    private byte activeSlot = 0;
    private byte armorType = 0;
    private byte optionCursor = 0;
    private byte dayCounter = 0;
    private byte colorMenuIndex = 0; // 菜单的光标位置
    private byte dialogHeight = 0;
    private byte animFrame = 0;
	
	private int defaultCount = 2;
	private int savedGold = 0;
	private int killCount = 0;
	private int[] attemptCounts = new int[2];

	private int[] optionValues = new int[3];
	private int[] eventData = new int[3];
	private int[] itemCounts = new int[4];
	private int[] timeStats = new int[10];
	private int[] attackPoints = new int[13];
	private int[] actorTypes = new int[40];
	private int[] unitX = new int[40];
	private int[] unitY = new int[40];
	private int[] actorState = new int[40];
	private int[] actorTimer = new int[40];
	private int[] actorFrame = new int[40];
	private int[] actorFacing = new int[40];

	private boolean battleWon = false;
	private boolean paused = false;
	private boolean musicOn = true;
	private boolean effectsOn = true;
	private boolean keyEnabled = true; 

	private String messageText = "";
	private String currentText = "";
	private String choiceText = "";
	
    private byte NONE = -1;         // 无按键（替代null）
    private byte EVENT_CANCEL = 0;
    private byte EVENT_CONFIRM = 1;
    private byte EVENT_OPTION = 2;
    private byte EVENT_NEXT = 3;
    private byte EVENT_BACK = 4;
    private byte EVENT_EXIT = 5;
    private byte EVENT_RESET = 6;
    private byte EVENT_ALT = 7;
    private byte EVENT_TALK = 8;
    private byte EVENT_END = 9;
	private byte leftKey=NONE;
	private byte rightKey=NONE;

	public void handleEvent(int keyCode, Displayable screen) {
		// Only states 3 and above take events. The keyCode tests are separate ifs, but the event
		// codes are distinct, so at most one block runs per call.
		if (state >= 3) {
			if (keyCode == EVENT_CANCEL) {
				if (state == 3) {
					this.changeState(-1, 4);
				} else if (actorState[0] != 82) {
					this.changeState(-1, 100);
				}
			}	

			if (keyCode == EVENT_CONFIRM) {
				switch (state) {
				case 4:
					switch (mainMenuIndex) {
					case 0:
						// anchorX records the state to return to when Back is pressed in state 12.
						this.anchorX = state;
						this.changeState(-1, 12);
						break;
					case 1:
						this.changeState(-1, 5);
						break;
					case 2:
						this.changeState(-1, 6);
						break;
					case 3:
						// lastScreen is where states 5 to 8 return on exit.
						this.lastScreen = state;
						this.changeState(-1, 7);
						break;
					case 4:
						this.changeState(-1, 8);
						break;
					case 5:
						this.saveProgress();
						this.midlet.destroyApp(false);
						this.midlet.notifyDestroyed();
					}
					break;
				case 10:
					this.applyItem(8);
					break;
				case 11:
					if (armorType == 5) {
						if (effectsOn) {
							this.paused = true;
							this.setSoftKeys(NONE, EVENT_EXIT);
						} else {
							this.cancelSelection();
							this.changeState(-1, this.previousState);
						}
					} else {
						this.changeState(-1, 10);
					}
					break;
				case 12:
					switch (mapY) {
					case 0:
						this.delayTicks = 10;
						// With no recorded attempt, state 19 starts with attackPoints[1] 16 pixels
						// above the bottom, and each key in state 19 moves it up by 20.
						if (attemptCounts[0] == 0) {
							this.timeStats[7] = 0;
							this.timeStats[8] = 0;
							this.attackPoints[1] = getHeight() - 16;
							this.changeState(-1, 19);
						} else {
							this.attackPoints[4] = 26;
							this.changeState(1, 20);
						}
						break;
					case 1:
						this.activeSlot = 0;
						this.changeState(-1, 14);
					}
					break;
				case 14:
					if (activeSlot == 4) {
						if (keyEnabled) {
							this.paused = true;
							this.setSoftKeys(NONE, EVENT_EXIT);
						} else {
							this.changeState(-1, 12);
						}
					} else {
						this.actorFacing[0] = 2;
						this.actorTypes[39] = 31;
						this.actorFrame[39] = 1;
						this.actorState[39] = 12;
						this.previousState = state;
						this.changeState(-1, 13);
					}
					break;
				case 20:
					this.animFrame = 0;
					this.changeState(-1, 21);
					break;	
				case 100:
					switch (colorMenuIndex) {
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
						this.changeState(0, 3);
					}
				}
			}

			if (keyCode == EVENT_OPTION) {
				this.anchorX = state;
				this.changeState(-1, 12);
			}

			if (keyCode == EVENT_BACK) {
				switch (state) {
				case 4:
					this.changeState(-1, 3);
					break;
				case 11:
					if (effectsOn) {
						this.paused = true;
						this.setSoftKeys(NONE, EVENT_EXIT);
					} else {
						this.cancelSelection();
						this.changeState(-1, this.previousState);
					}
					break;
				case 12:
					this.changeState(-1, anchorX);
					break;
				case 14:	
					if (keyEnabled) {
						this.paused = true;
						this.setSoftKeys(NONE, EVENT_EXIT);
					} else {
						this.changeState(-1, 12);
					}
					break;
				case 100:
					this.changeState(-1, 23);
				}
			}

			if (keyCode == EVENT_EXIT) {
				if (stage == 999) {
				    this.returnToMenu(false);
				} else {
					// State 13 is left paused here so that its own case below can tell a second
					// press from a first.
					if (paused) {
						this.choiceText = "";
						if (state != 13) {
							this.paused = false;
						}
					}

					switch (state) {
					case 5:
					case 6:
					case 7:
					case 8:
						if (state == 7) {
							// optionValues[0] is kept in 0..5, so frameDelay runs from 170 (value
							// 0) down to 20 (value 5).
							this.frameDelay = (5 - optionValues[0]) * 30 + 20;
							this.saveProgress();
						}

						// musicOn is cleared as the prompt opens, so this prompt is shown at most
						// once.
						if (state==6&&musicOn) {
							this.paused = true;
							this.musicOn = false;
							this.setSoftKeys(NONE, EVENT_EXIT);
						} else {
							this.changeState(-1, lastScreen);
						}
						break;
					case 10:
						this.optionIndex = 0;
						this.saveProgress();
						this.changeState(-1, 11);
						break;
					case 11:
						// This puts the confirm and back soft keys back after the state 11 prompt
						// is dismissed.
						this.setSoftKeys(EVENT_CONFIRM,EVENT_BACK);
						break;
					// Coming from anywhere but 14, the first press only raises the prompt if
					// keyEnabled or effectsOn is set, and the second press clears paused and falls
					// through. Slot 0 is then restored from savedGold, killCount and defaultCount,
					// and entity 39, set up on the state 14 confirm, is cleared.
					case 13:
						if (previousState != 14) {
							if (paused) {
								this.paused = false;
							} else if (keyEnabled || effectsOn) {
								this.paused = true;
								this.setSoftKeys(NONE, EVENT_EXIT);
								break;
							}
						}
						if (menuMode != 1) {
							this.bounceTimerX = 0;
							this.bounceTimerY = 0;
						}

						this.cancelSelection();
            			this.unitX[0] = this.savedGold;
            			this.unitY[0] = this.killCount;
            			this.actorFacing[0] = this.defaultCount;
            			this.actorState[0] = 10;
            			this.actorFrame[0] = 0;
            			this.actorTimer[0] = 0;
            			this.clearEntity(39);

						// Leaving to the state 10 item screen happens only with itemCounts[3]
						// above zero and not when entered from 14. Otherwise progress is saved
						// first.
						if (itemCounts[3]>0&&previousState != 14) {
							this.changeState(-1, 10);
						} else {
							this.saveProgress();
							this.changeState(-1, previousState);
						}
						break;
					case 14:	
						// Clearing keyEnabled makes the state 14 prompt appear only once. Later
						// Back presses go straight to 12.
						this.keyEnabled = false;
						this.saveProgress();
						this.changeState(-1, 12);
					}
				}
			}

			if (keyCode == EVENT_RESET) {
				switch (state) {
				case 9:
					this.eventData[0] = 0;
					this.resetProgress();
					this.resetStage();
					this.changeState(0, 3);
					break;
				case 29:
					this.attackPoints[4] = 26;
					this.changeState(-1, 20);
				}
			}

			if (keyCode==EVENT_ALT) {
				switch (state) {
				case 9://返回
					this.changeState(-1, elapsed);
					break;
				case 29:
					this.changeState(0, 3);
				}
			}

			if (keyCode==EVENT_TALK) {
				this.heroType++;
				if (stage == 0) {
					if (heroType == 1)
						dialogHeight = this.wrapTextLines("到了什么地方。 嗯？好香的酒啊。 &",false, getWidth() - 4);
					else if (heroType == 2)
						dialogHeight = this.wrapTextLines("哈哈，果然是上 好的女儿红，身 &",false, getWidth() - 4);
					else if (heroType == 3)
						dialogHeight = this.wrapTextLines("子暖和多了。前 面是哪里来的蟊 &",false, getWidth() - 4);
					else {
						dialogHeight = this.wrapTextLines("贼，尝尝你关爷 爷的厉害。 &",false, getWidth() - 4);
						this.setSoftKeys(NONE, EVENT_END);
					}
				} else if (stage == 1) {
					if (heroType == 1)
						dialogHeight = this.wrapTextLines("帮蟊贼扰了我的 雅兴。沿着这条  &",false, getWidth() - 4);
					else if (heroType == 2)
						dialogHeight = this.wrapTextLines("路一直走应该就 能看到敌营。 &",false, getWidth() - 4);
					else if (heroType == 3)
						dialogHeight = this.wrapTextLines("肚子饿了，先看 看前面有没有什  &",false, getWidth() - 4);
					else if (heroType == 4)
						dialogHeight = this.wrapTextLines("么东西可以打点 一下。嗯？小贼！ &",false, getWidth() - 4);
					else {
						dialogHeight = this.wrapTextLines("还敢前来送死， 吃我一拳！ &",false, getWidth() - 4);
						this.setSoftKeys(NONE, EVENT_END);
					}
				} else if (stage == 2) {
					if (heroType == 1)
						dialogHeight = this.wrapTextLines("之处也藏有如此 身手之人。看来 &",false, getWidth() - 4);
					else if (heroType == 2)
						dialogHeight = this.wrapTextLines("往下可不能大意 了。 &",false, getWidth() - 4);
					else {
						dialogHeight = this.wrapTextLines("啊! 敌兵追来了！ &",false, getWidth() - 4);
						this.setSoftKeys(NONE, EVENT_END);
					}
				} else if (stage == 3) {
					if (heroType == 1)
						dialogHeight = this.wrapTextLines("看来这里应该就 是城下了。这个 &",false, getWidth() - 4);
					else if (heroType == 2)
						dialogHeight = this.wrapTextLines("地方屯兵众多， 看来无法智取就 &",false, getWidth() - 4);
					else {
						dialogHeight = this.wrapTextLines("只有强攻了！ &",false, getWidth() - 4);
						this.setSoftKeys(NONE, EVENT_END);
					}
				} else if (stage == 4) {
					if (heroType == 1)
						dialogHeight = this.wrapTextLines("无一人胆敢要伏 击我！ &",false, getWidth() - 4 - 20);
					else if (heroType == 2)
						dialogHeight = this.wrapTextLines("哈哈哈哈！今天 关爷爷我就要灭 &",false, getWidth() - 4);
					else {
						dialogHeight = this.wrapTextLines("光你们。 &",false, getWidth() - 4);
						this.setSoftKeys(NONE, EVENT_END);
					}
				} else if (stage == 5) {
					if (heroType == 1)
						dialogHeight = this.wrapTextLines("怎么样还是要先 灭光这群小贼， &",false, getWidth() - 4);
					else {
						dialogHeight = this.wrapTextLines("好向我家主公复 命。 &",false, getWidth() - 4);
						this.setSoftKeys(NONE, EVENT_END);
					}
				}
				this.currentText = this.messageText;
			}

			if (keyCode == EVENT_END) {
				if (stage == 0 && heroType==4){
					heroType = 4;
				} else if (stage == 1&&heroType==5){
					heroType = 5;
				} else if (stage >= 2 && stage <= 4&&heroType==3) {
					heroType = 3;
				} else if (stage == 6&&heroType==2){
					heroType = 2;
				}
				this.returnToMenu(true);
			}

			if (keyCode==EVENT_NEXT) {
				if (state == 28) {
					this.changeState(-1, 29);
				} else if (state == 27&&attackPoints[0] > 5) {
					// After stage 5, stage becomes 999. EVENT_EXIT then calls returnToMenu(false)
					// instead of running the per-state handling.
					if (stage < 5) {
						stage++;
					} else {
						stage = 999;
						this.battleWon = false;
					}
					this.attackPoints[4] = 26;
					if (stage == 999) {
						attackPoints[6] -= 10;
					}
					this.changeState(-1, 20);
				}
			}
		}
	}

	protected void keyPressed(int keyAction) {	
		// Any key leaves state 1 for state 2 and skips all other handling.
		if (state == 1) {
				this.animFrame = 0;
				this.changeState(0, 2);
				repaint();
				return;
				}

		if (state >= 3) {
			int actionCode = keyAction;
			// Key codes 50, 56, 52, 54 and 53 are the MIDP '2', '8', '4', '6' and '5' keys, and 1,
			// 6, 2, 5 and 8 are the Canvas UP, DOWN, LEFT, RIGHT and FIRE game actions. Other keys
			// keep their raw code, so '*' (42) and '#' (35) still reach the state 5 and state 7
			// handlers. When several tests match, the later one wins.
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
			// Soft keys are checked before the paused test, so while a prompt is up only leftKey
			// and rightKey do anything. A soft key set to NONE (-1) matches no event in
			// handleEvent.
			if (keyAction == -6) {
				this.handleEvent(leftKey, this);
				return;
			} else if (keyAction == -7) {
				this.handleEvent(rightKey, this);
				return;
			} else if (!paused) {
				if (state == 23) {
					this.handleKey(actionCode);
					return;
				}
				switch (state) {
				case 3:
					if (actionCode == 8) {
					this.handleEvent(EVENT_OPTION, this);
					return;
					}
					break;
				case 4:
					if (actionCode == 1) {
						// Adding 5 before the modulo keeps the index non-negative, so UP from 0
						// wraps to 5.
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
						this.handleEvent(EVENT_CONFIRM, this);
						return;
					}
					break;
				case 5:
					switch (actionCode) {
					case 42:
					case 2:
						// dayCounter is clamped to 0..3 and does not wrap.
						if (dayCounter > 0) {
							--dayCounter;
						}
						break;
					case 8:
						this.changeState(-1, lastScreen);
						break;
					case 5:
					case 35:
						if (dayCounter < 3) {
							++dayCounter;
						}
						break;
					}
					return;
				case 6:
					if(actionCode == 8) {
						this.handleEvent(EVENT_EXIT,this);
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
						if (optionCursor == 0) {
							// LEFT and '*' lower the value, while RIGHT, '#' and FIRE raise it. At
							// either bound nothing returns early and the key falls to the break.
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
							// The 1 - x form toggles between 0 and 1, and sound stops when the
							// setting becomes 0.
							optionValues[1] = 1-optionValues[1];
							if (optionValues[1] == 0) {
								this.stopSound();
								return;
							}
						} else if (optionCursor == 2) {
							optionValues[2] = 1 - optionValues[2];
							return;
						} else if (optionCursor == 3) {
							// elapsed is the state EVENT_ALT returns to from state 9.
							this.elapsed = this.state;
							this.changeState(-1, 9);
						}
						break;
					case 1:
						// The same wrap over four entries, so UP from 0 goes to 3.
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
					// The normalized action code goes straight to applyItem. EVENT_CONFIRM in
					// state 10 passes 8, the same as FIRE.
					this.applyItem(actionCode);
					return;
				case 11:
					switch (actionCode) {
					case 1:
						// armorType cycles 0..5. Entry 5 is handled as leaving on confirm.
						if (--armorType < 0) {
							armorType = 5;
						}
						this.playSound(1);
						return;
					case 6:
						if (++armorType > 5) {
							armorType = 0;
						}
						this.playSound(1);
						return;
					case 8:
						this.handleEvent(EVENT_CONFIRM, this);
						break;
					}
					return;
				case 12:
					if (actionCode == 1) {
						mapY = (byte) ((mapY + 2 - 1) % 2);
						this.animTick = 0;
						this.playSound(1);
						return;
					} else if (actionCode == 6) {
						mapY = (byte) ((mapY + 1) % 2);
						this.animTick = 0;
						this.playSound(1);
						return;
					} else if (actionCode == 8) {
						this.handleEvent(EVENT_CONFIRM, this);
						return;
					}
					break;
				case 13:
					this.handleKey(actionCode);
					return;
				case 14:
					switch (actionCode) {
					case 1:

						// activeSlot cycles 0..4. Entry 4 is handled as leaving on confirm.
						if (--this.activeSlot < 0) {
							this.activeSlot = 4;
						}
						this.playSound(1);
						return;
					case 6:
						if (++activeSlot > 4) {
							activeSlot = 0;
						}
						this.playSound(1);
						return;
					case 8:
						this.handleEvent(EVENT_CONFIRM, this);
					}
					break;
				case 19:
					this.attackPoints[1] -= 20;
					return;
				case 20:
					if (actionCode == 8) {
						// Each press lowers attackPoints[6] by 30, clamped at getHeight()/2 - 233.
						// With a height of 208 that limit is -129.
						if (stage == 999) {
							attackPoints[6] -= 30;
							if (attackPoints[6] < getHeight() / 2 - 233) {
								attackPoints[6] = getHeight() / 2 - 233;
								return;
							}
						} else {
							this.handleEvent(EVENT_CONFIRM, this);
							return;
						}
					}
					break;
				case 22:
					if (actionCode==8) {
						if (stage == 0 && heroType < 4) {
							this.handleEvent(EVENT_TALK, this);
							return;
						}
						if (stage == 1 && heroType < 5) {
							this.handleEvent(EVENT_TALK, this);
							return;
						}
						if (stage >= 2 && stage <= 4 && heroType < 3) {
							this.handleEvent(EVENT_TALK, this);
							return;
						}
						if (stage == 5 && heroType < 2) {
							this.handleEvent(EVENT_TALK, this);
							return;
						}
						this.handleEvent(EVENT_END, this);
					}
					return;
				case 27:
					if (actionCode == 8) {
						this.handleEvent(EVENT_NEXT, this);
					}
					break;
				case 28:
					if (actionCode==8) {
						this.handleEvent(EVENT_NEXT, this);
						return;
					}
					break;
				case 29:
					if (actionCode == 8) {
						this.handleEvent(EVENT_RESET, this);
						return;
					}
					break;
				case 100:
					if (actionCode == 1) {
						colorMenuIndex = (byte) ((colorMenuIndex + 6 - 1) % 6);
						this.animTick = 0;
						this.playSound(1);
						return;
					} else if (actionCode == 6) {
						colorMenuIndex = (byte) ((colorMenuIndex + 1) % 6);
						this.animTick = 0;
						this.playSound(1);
						return;
					} else if (actionCode == 8) {
						this.handleEvent(EVENT_CONFIRM, this);
						return;
					}
				}
			}
		}
	}
}
