import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas drawing battle, menu and stage screens. directGraphics must be set before
 * anything facing direction 1 is drawn.
 */
public class BattleCanvas extends FullCanvas implements Runnable{

    private DirectGraphics directGraphics = null;
    
    private int frame;
    private int progress;

    private byte[][] blockGrid = new byte[6][11];
    private static final byte[] shockY = {100, -1, 2, -1, 1, -2, 4, -5, 7, -6, 1};// 屏幕震动时的偏移数据
    private static final byte[] combosX = {3, 4, 5, 1, 2};
    
    private Image spriteSheet;
    private Image[] frameImages = new Image[13];
    private Image[] buttonImages = new Image[3];					// 背景图块图像
    private Image[] characterImages = new Image[5];
    private Image[] enemyImages = new Image[5];
    private Image[] archerImages = new Image[5];

    private int scrollX = 0;
    private int scrollY = 0;
    private int maxY = 0;
    private int groundY = 0;
    private int counter = 0;
    private byte bounceTimerX = 0;
    private byte bounceTimerY = 0;

    private int stage = 0;	
    
    private int animTick = 0;
    private byte introTextIndex = 0;
    private byte dialogHeight = 0;
    private byte animFrame = 0;

    private int[] attemptCounts = new int[2];
    private int[] timeStats = new int[10];
    private int[] attackPoints = new int[13];
    private int[] damageTable = new int[11];
    /**
     * Holds the x of each background column, one per progress step.
     */
    private int[] enemyStats = new int[6];
    private int[] enemyHp = new int[6];
    private int[] formation = new int[12];
    /**
     * Parallel per-actor arrays that share one index. The camera follows actor 0.
     */
    private int[] actorTypes = new int[40];   
    private int[] unitX = new int[40];
    private int[] actorWidth = new int[40];     
    private int[] actorState = new int[40];       
    private int[] actorTimer = new int[40];     
    private int[] actorHits = new int[40];     
    private int[] actorStun = new int[40];    

    private String messageText = "";				
    private String titleText = "";						
    private String currentText = "";  

    private byte EVENT_CONFIRM = 1;
    private int backgroundId;
    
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

    private void drawCredits(Graphics g) {
		int lineEnd = -1;
    	drawBackground(g, this.backgroundId);
        
		// attackPoints[2] is the loop counter and attackPoints[3] ends as the y of the last line,
		// which the end check below relies on.
		for (attackPoints[2] = 0; attackPoints[2] < this.introTextIndex; ++attackPoints[2]) {
			attackPoints[3] = attackPoints[1] + attackPoints[2] * 15;
			if (attackPoints[3] > -15) {
				g.setColor(0xFFDB00);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, 
						Font.STYLE_PLAIN, Font.SIZE_SMALL));
				final String text;
				// Every line in titleText must end with "&". Otherwise indexOf returns -1 and
				// substring throws.
				final String line = (text = this.titleText).substring(lineEnd + 1, 
						lineEnd = text.indexOf("&", lineEnd + 1));
				g.drawString(line, 12, attackPoints[3] + 2, 20);
				
			} else {
				// Lines above the top still move lineEnd forward, so the next visible line starts
				// at the right place.
				lineEnd = this.titleText.indexOf("&", lineEnd + 1);
			}
        }
		attackPoints[1] -= 2;
		// Runs once the last line has scrolled past -15. If introTextIndex is 0, the loop never
		// runs and the stale attackPoints[3] decides this.
		if (attackPoints[3] < -15) {
			attackPoints[4] = 26;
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
    	// 999 is the ending screen. Any other stage gets a chapter banner, and stages outside 0..5
    	// get the default title.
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
    		// attackPoints[4] is cleared and the closing line appears.
    		attackPoints[6] -= 4;
    		if (attackPoints[6] < getHeight() / 2 - 233) {
    			attackPoints[6] = getHeight() / 2 - 233;
    			attackPoints[4] = 0;
    				g.setColor(0xFFFFFF);
    				g.drawString("-故事结束-", getWidth() / 2, 
    						getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    		}
    		g.setColor(0xFFFFFF);
    		for (int lineIndex = 0; lineIndex < this.dialogHeight; ++lineIndex) {
    			attackPoints[3] = attackPoints[6] - 10 + lineIndex * 15 + previousY;
    			// Rows are drawn only below height/2 - 30, so text vanishes as it scrolls past
    			// that line; lines that are not drawn still advance lineEnd.
    			if (attackPoints[3] > getHeight() / 2 - 30 + previousY) {
    				final String text = this.currentText;
    				final String line = text.substring(lineEnd + 1, 
    						lineEnd = this.currentText.indexOf("&", lineEnd + 1));
    				g.drawString(line, getWidth() / 2, 
    						attackPoints[3] + 2, 
    						Graphics.HCENTER | Graphics.TOP);
    			} else {
    				lineEnd = this.currentText.indexOf("&", lineEnd + 1);
    			}
    		}
    		
    		// Each stat row sits a multiple of 15 pixels below the last text line and follows the
    		// same visibility rule.
    		if (attackPoints[3] + 2 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.drawString("等级", getWidth() / 2 - 52, 
    					attackPoints[3] + 2 * 15, 
    					Graphics.LEFT | Graphics.TOP);
    			for (int digit = 0; digit < 2; ++digit) {
    				this.drawDigit(g, getWidth() / 2 + 3 + digit * 7, 
    						attackPoints[3] + 2 * 15 + 3, attackPoints[9 + digit]);
    			}
    		}
    		if (attackPoints[3] + 3 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.drawString("闯关次数", getWidth() / 2 - 52, 
    					attackPoints[3] + 3 * 15, 
    					Graphics.LEFT | Graphics.TOP);
    			// Shown as four digits, for example 1234 gives 1, 2, 3, 4.
    			final int count = this.attemptCounts[1];
    			this.drawDigit(g, getWidth() - 11 - 30, 
    					attackPoints[3] + 3 * 15 + 3, count / 1000);
    			this.drawDigit(g, getWidth() - 11 - 23, 
    					attackPoints[3] + 3 * 15 + 3, count / 100 % 10);
    			this.drawDigit(g, getWidth() - 11 - 16, 
    					attackPoints[3] + 3 * 15 + 3, count % 100 / 10);
    			this.drawDigit(g, getWidth() - 11 - 9, 
    					attackPoints[3] + 3 * 15 + 3, count % 10);
    		}
    		if (attackPoints[3] + 4 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.drawString("歼灭", getWidth() / 2 - 52, 
    					attackPoints[3] + 4 * 15, 
    					Graphics.LEFT | Graphics.TOP);
    			// formation[3..11] give nine kill-count digits spaced 7 pixels apart.
    			for (int k = 3; k < 12; ++k) {
    				this.drawDigit(g, getWidth() - 11 - 86 + offsetX + k * 7, 
    						attackPoints[3] + 4 * 15 + 3, 
    						this.formation[k]);
    			}
    		}
    		if (attackPoints[3] + 5 * 15 > getHeight() / 2 - 30 + previousY) {
    			final int timeY = attackPoints[3] + 5 * 15 + 3;
    			final int timeOffset = 4;
    			g.drawString("时间", getWidth() / 2 - 52, timeY - 3, 
    					Graphics.LEFT | Graphics.TOP);
    			// Three digit pairs in the order timeStats[3..4], [5..6], [1..2], with a separator
    			// sprite between each pair.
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
    		if (attackPoints[3] + 6 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.drawString("排行", getWidth() / 2 - 52, 
    					attackPoints[3] + 6 * 15, 
    					Graphics.LEFT | Graphics.TOP);
    			for (int star = 0; star < 5; ++star) {
    				// timeStats[9] is the number of filled stars out of five.
    				if (timeStats[9] > star) {
    					this.drawSprite(g, this.spriteSheet,
    							getWidth() - 30 - 30 + star * 9, 
    							attackPoints[3] + 6 * 15, 
    							45, 35, 7, 7);
    				} else {
    					this.drawSprite(g, this.spriteSheet,
    							getWidth() - 30 - 30 + star * 9, 
    							attackPoints[3] + 6 * 15, 
    							52, 35, 7, 7);
    				}
    			}
    		}
    		if (attackPoints[3] + 7 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.drawString("技能点数", getWidth() / 2 - 52, 
    					attackPoints[3] + 7 * 15, 
    					Graphics.LEFT | Graphics.TOP);
    			this.drawDigit(g, getWidth() - 11 - 16, 
    					attackPoints[3] + 7 * 15 + 3, 0);
    			this.drawDigit(g, getWidth() - 11 - 9, 
    					attackPoints[3] + 7 * 15 + 3, timeStats[9] % 10);
    		}
    		if (attackPoints[3] + 8 * 15 > getHeight() / 2 - 30 + previousY) {
    			g.setColor(0xFFDB00);
    			g.drawString("示例工作室", getWidth() / 2, 
    					attackPoints[3] + 8 * 15 + 10, 
    					Graphics.HCENTER | Graphics.TOP);
    		}
    	}
    }
    
    
    private void drawLoadingBar(Graphics g) {
    	// Example: with a width of 128, animFrame 5 gives 46 and animFrame 11 fills the whole 103.
    	// Larger frames are clamped.
    	int barWidth = (getWidth() - 25) * this.animFrame / 11;
		if (barWidth > getWidth() - 25) {
			barWidth = getWidth() - 25;
		}
		// Drawn first so the bar and label appear on top of the stage screen.
		drawStageInfo(g);//调用共用部分的stage标题图片
		g.setColor(0x980400);
		g.fillRect(11, getHeight() - 16 - 13 + 2, getWidth() - 24, 7);
		g.setColor(0x000000);
		g.drawRect(11, getHeight() - 16 - 13 + 2, getWidth() - 24, 7);
		g.setColor(0xFF9900);
		// Starts one pixel inside the frame and is one pixel shorter, so the border stays visible.
		g.fillRect(12, getHeight() - 16 - 12 + 2, barWidth, 6);
		g.setColor(0xFFDB00);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, 
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("载入中...", getWidth() / 2, 
				getHeight() - 16 - 30 + 2,
				Graphics.HCENTER | Graphics.TOP);
    }
	

	private void drawStatusPanel(final Graphics g) {
		drawHud(g);
		drawFramedPanel(g, 1, getHeight() - 40 - 1 - 15, 126, 40);
		g.setColor(0x344F);
		g.fillRoundRect(2, getHeight() - 40 - 1 - 15, 22, 20, 22, 20);		
		g.setColor(0x999900);
		g.drawRoundRect(2, getHeight() - 40 - 1 - 15, 22, 20, 22, 20);
		this.drawSprite(g, this.spriteSheet, 6, getHeight() - 36 - 1 - 15, 0, 28, 13, 13);

		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, 
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		this.drawWrappedText(g, this.currentText, this.dialogHeight, 26, 
				getHeight() - 36 - 15, 14, 20);

		this.drawSprite(g, this.spriteSheet, getWidth() / 2 - 6, 
				getHeight() - 5 - 15, 44, 28, 11, 7);
	}
	
	private void drawCastle(Graphics g) {
		this.clearScreen(g, 0);
		g.setColor(16711680);
		g.fillRoundRect(getWidth() / 2 - 16, getHeight() / 2, 
				32, 10, 20, 20);
		this.drawSoldier(g, getWidth() / 2, getHeight() / 2 + 5, 10, 0);
		// Stage picks the enemy set: 0 and 2, 1 and 3, or 4 and 5. The right-hand figures are
		// mirrored.
		if (this.enemyImages != null
				&& (this.stage == 0 || this.stage == 2)) {
			
			this.drawInfantry(g, getWidth() / 2 - 40, getHeight() / 2, 0, 0);
			this.drawInfantry(g, getWidth() / 2 + 40, getHeight() / 2, 0, 1);
			this.drawInfantry(g, getWidth() / 2 - 20, getHeight() / 2 + 40, 0, 0);
			this.drawInfantry(g, getWidth() / 2 + 20, getHeight() / 2 + 40, 0, 1);
		} else if (this.archerImages != null
				&& (this.stage == 1 || this.stage == 3)) {
			
			this.drawWSprite(g, getWidth() / 2 - 40, getHeight() / 2, 0, 0);
			this.drawWSprite(g, getWidth() / 2 + 40, getHeight() / 2, 0, 1);
			this.drawWSprite(g, getWidth() / 2 - 20, getHeight() / 2 + 40, 0, 0);
			this.drawWSprite(g, getWidth() / 2 + 20, getHeight() / 2 + 40, 0, 1);
		} else if (this.characterImages != null
				&& (this.stage == 4 || this.stage == 5)) {
			
			this.drawBSprite(g, getWidth() / 2 - 40, getHeight() / 2, 0, 0);
			this.drawBSprite(g, getWidth() / 2 + 40, getHeight() / 2, 0, 1);
			this.drawBSprite(g, getWidth() / 2 - 20, getHeight() / 2 + 40, 0, 0);
			this.drawBSprite(g, getWidth() / 2 + 20, getHeight() / 2 + 40, 0, 1);
		}
	}	
	
	private void drawFrame(final Graphics g) {
		drawScene(g);
		// The scene comes first so the battle layer covers it.
		paintBattle(g);
	}

	
	private void drawScene(Graphics g) {
    	if (this.bounceTimerX > 0) {
    		// The shake timer is read only while positive, so it must stay within 1..10 to index
    		// shockY; index 0 is never read.
    		this.scrollX += BattleCanvas.shockY[this.bounceTimerX]; 
    		this.clampCamera();
    		// A shake started at 10 reaches 9 on its second frame, which is when the vertical
    		// shake starts and on-screen actors 1..36 take the hit once.
    		if (this.bounceTimerX == 9) {
    			this.bounceTimerY = 10;
    			for (int i = 1; i < 37; ++i) {
    				// Actors already in state 47 are skipped, so one shake never hits them twice.
    				if (this.unitX[i] >= this.scrollX - this.actorWidth[i]
    						&& this.unitX[i] <= this.scrollX + getWidth() + this.actorWidth[i]
    						&& this.actorState[i] != 47) {
    					// Types 50..69 go to state 47 with fixed timers; all others go to state 71
    					// with a random timer and stun that adds up.
    					if (this.actorTypes[i] < 50 || this.actorTypes[i] >= 70) {
    						this.actorState[i] = 71;
    						this.actorTimer[i] = 7 + this.randomRange(0, 4);
    						this.actorStun[i] += 15;
    						this.damageActor(i, this.damageTable[10]);
    					} else {
    						this.actorState[i] = 47;
    						this.actorTimer[i] = 10;
    						this.actorStun[i] = 10;
    						this.actorHits[i] = 1;
    						this.damageActor(i, this.damageTable[10]);
    					}
    				}
    			}
    		}
    		--this.bounceTimerX;
    	}
    	if (this.bounceTimerY > 0) {
    		this.scrollY += BattleCanvas.shockY[this.bounceTimerY];
    		--this.bounceTimerY;
    	}
    	// Example: with a height of 208, (208 - 106) / 2 = 51, so groundY is scrollY + 97 and
    	// counter is scrollY + 81.
    	this.groundY = this.scrollY + 46 + (getHeight() - 106) / 2;
    	this.counter = this.groundY - 16;
    	// Keeps actor 0 between 24 and width - 20 pixels from the left edge; clampCamera then has
    	// the final say.
    	if (this.unitX[0] - this.scrollX > getWidth() - 20) {
    		this.scrollX = this.unitX[0] - (getWidth() - 20);
    	} else if (this.unitX[0] - this.scrollX < 24) {
    		this.scrollX = this.unitX[0] - 24;
    	}
    	this.clampCamera();
    	g.setColor(16777215);
		g.fillRect(0, 0, getWidth(), getHeight());
    	
    	// progress must be non-zero here, and at most 6 because enemyStats and enemyHp hold six
    	// entries.
    	final int offset = this.scrollX % (32 * this.progress);
    	for (int j = 0; j < this.progress; ++j) {
    		this.enemyStats[j] = -offset + j * 32;
    		// Wraps each column into -32..32*(progress-1). Example: progress 5, scrollX 70 gives
    		// offset 70 and columns at 90, 122, -6, 26, 58.
    		if (this.enemyStats[j] > 32 * (this.progress - 1)) {
    			this.enemyStats[j] -= 32 * this.progress;
    		} else if (this.enemyStats[j] < -32) {
    			this.enemyStats[j] += 32 * this.progress;
    		}
    		// Stages 0..3 use tile row (stage/2)*16 and stages 4..5 use (stage-4)*16. Other stages
    		// get only the white fill.
    		if (stage < 4) {
    			for(int i = 0; i < 3; i++)
    			{
    				drawSprite(g, buttonImages[0], (this.enemyStats[j] + 32*j) - (32*enemyHp[j]), i*16, 0, (stage/2) * 16, 32, 16);
    			}
    				
	    		for (int i = 0; i < 5; ++i) {
	    				drawSprite(g, buttonImages[0], (this.enemyStats[j] + 32*j) - (32*enemyHp[j]), this.counter + 16 * i + 2, 0, 32, 32, 16);
	    		}
	    		g.drawImage(buttonImages[2], (this.enemyStats[j] + 32*j) - (32*enemyHp[j]), getHeight() - 12, g.LEFT|g.TOP);
	    		g.drawImage(buttonImages[1], (this.enemyStats[j] + 32) - (32*enemyHp[j]), this.counter - 10, g.LEFT|g.TOP);
    		} else if (stage < 6){
    			for(int i = 0; i < 8; i++)
    			{
    				drawSprite(g, buttonImages[0], (this.enemyStats[j] + 32*j) - (32*enemyHp[j]), i*16, 0, (stage - 4) * 16, 32, 16);
    			}
    			g.drawImage(buttonImages[1], (this.enemyStats[j] + 32*(progress - 1)) - (32*enemyHp[j]), this.counter - buttonImages[1].getHeight(), g.LEFT|g.TOP);
	    		g.drawImage(buttonImages[2], (this.enemyStats[j] + 32*j) - (32*enemyHp[j]), this.counter - 10, g.LEFT|g.TOP);
	    		g.drawImage(buttonImages[2], (this.enemyStats[j] + 32*j) - (32*enemyHp[j]), getHeight() - 13, g.LEFT|g.TOP);
    		}
		}
    }
	
	private void drawSoldier(Graphics g,int x, int y, int pose, int dir) {
	    // Pose 5 has no image. Poses above 5 shift down one, so frameImages holds 13 frames for
	    // poses 0..4 and 6..13.
	    if (pose == 5) {
	    	return;
	    }
	    int index = pose;
	    if (index > 5) {
	    	index--;
	    }
	    // Poses above 13 all show frame 12.
	    index = ((index > 12) ? 12 : index);
	    int tick = animTick;
	    // Capped at 9 because rows tick + 10 must stay within the 20 partOffsets rows.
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
	    byte anchorX = anchors[index][0];
	    final byte anchorY = anchors[index][1];
	    if (dir == 1 && index < 13) {
	        // Mirroring measures the anchor from the right edge so the same point stays on (x, y).
	        anchorX = (byte)(this.frameImages[index].getWidth() - anchors[index][0]);
	    }
	    final int left = x - anchorX;
	    final int top = y - anchorY;
	    if (index < 13) {
	        if (dir == 0) {
	            if (index >= 12) {
	            	// Frame 12 is drawn twice, once at row tick and once at row tick + 10. The
	            	// mirrored branch adds the offsets and shifts 10 further.
	            	drawOutlinedText(g, left + 20 - partOffsets[tick][0], top + 20, 0);
	            	g.drawImage(this.frameImages[12], left - partOffsets[tick + 10][0], 
	            			top + partOffsets[tick + 10][1], Graphics.LEFT|Graphics.TOP);
	            	g.drawImage(this.frameImages[12], left - partOffsets[tick][0], 
	            			top + partOffsets[tick][1], Graphics.LEFT|Graphics.TOP);
	            } else {
	            	g.drawImage(this.frameImages[index], left, top, Graphics.LEFT | Graphics.TOP);
	            }
	        } else if (dir == 1) {
	            if (index >= 12) {
	            	drawOutlinedText(g, left + 40 + partOffsets[tick][0], top + 20, 0);
	            	directGraphics.drawImage(this.frameImages[12], left + partOffsets[tick + 10][0] + 10, 
	            			top + partOffsets[tick + 10][1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	            	directGraphics.drawImage(this.frameImages[12], left + partOffsets[tick][0] + 10, 
	            			top + partOffsets[tick][1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	            } else {
	                directGraphics.drawImage(this.frameImages[index], left, top, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	            }
	        }
	    } else if (dir == 0) {
	    	drawOutlinedText(g, left + 20 - 37, top + 20, 0);
	        g.drawImage(this.frameImages[12], left - 37, top, Graphics.LEFT | Graphics.TOP);
	    } else if (dir == 1) {
	    	drawOutlinedText(g, left + 40 + 37, top + 20, 0);
	        directGraphics.drawImage(this.frameImages[12], left + 37 + 10, top, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	    }
	}
				
	private void drawInfantry(Graphics g,int x, int y, int pose, int dir) {
	    final byte[][] anchors = { { 14, 38 }, { 14, 39 }, { 17, 26 }, { 14, 38 }, { 28, 15 } };
	    // Only poses 0..4 have images; a negative pose would index out of range.
	    if (pose > 4) {
	    	return;
	    }
	    byte anchorX = anchors[pose][0];
	    final byte anchorY = anchors[pose][1];
	    // The anchor is mirrored so flipped sprites stay on the same foot point.
	    if (dir == 1) {
	        anchorX = (byte)(this.enemyImages[pose].getWidth() - anchors[pose][0]);
	    }
	    final int left = x - anchorX;
	    final int top = y - anchorY;
	    // 超出屏幕范围时不绘制
	    if (left > getWidth() || left < -33) {
	    	return;
	    }
	    if (dir == 0) {
	    	g.drawImage(this.enemyImages[pose], left, top, Graphics.LEFT | Graphics.TOP);
	    } else if (dir == 1) {
	    	directGraphics.drawImage(this.enemyImages[pose], left, top, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	    }
	}
}
