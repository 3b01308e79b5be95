import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas
    implements Runnable
{
    /** 画面图块信息 */
    private byte blockGrid[][] = new byte[6][11];
    /** 各类角色的基础生命值 */
    private static final short basePower[] = {
        150, 200, 250, 300, 350, 450, 550, 300, 400, 500, 
        600, 1500, 2500
    };
    /** 技能菜单项对应的技能等级下标 */
    private static final byte comboOrder[] = {
        3, 4, 5, 1, 2
    };
    private Image icons[] = new Image[2];
    private Image spriteSheet;
    /** 面板基准Y */
    private int baseY;
    private int menuIndex;
    /** 背景图块列数 */
    private int tileCount;
    private int spawnDelay = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int sectionEndX = 0;
    private int scrollStep = 0;
    /** 可行走区域下边界 */
    private int bottomY = 0;
    /** 可行走区域上边界 */
    private int topY = 0;
    private int counter = 0;
    private byte bounceTimerX = 0;
    private byte bounceTimerY = 0;
    private int stage = 0;
    private int section = 0;
    private int shakeTick = 0;
    private int selectedSlot = -1;
    private boolean bossDefeated = false;
    private boolean useKeyPressed = false;
    private boolean showTimer = false;
    private boolean battleWon = false;
    private byte skillType = 0;
    private byte armorType = 0;
    private byte mapData[] = null;
    private byte waveData[] = null;
    private int attemptCounts[] = new int[2];
    private int difficultyLevels[] = new int[3];
    private int itemCounts[] = new int[4];
    private int timeStats[] = new int[10];
    private int comboStats[] = new int[5];
    private int skillLevels[] = new int[8];
    private int cooldowns[] = new int[8];
    private int damageTable[] = new int[11];
    private int allyStats[] = new int[2];
    private int tileX[] = new int[6];
    private int tileFrames[] = new int[6];
    private int enemyCount;
    private int drawOrder[] = new int[40];
    private int actorTypes[] = new int[40];
    private int unitX[] = new int[40];
    private int unitY[] = new int[40];
    private int actorWidth[] = new int[40];
    private int actorState[] = new int[40];
    private int actorTimers[] = new int[40];
    private int actorFrame[] = new int[40];
    private int actorDirection[] = new int[40];
    private int actorFacing[] = new int[40];
    private int actorStun[] = new int[40];
    private int hurtTimers[] = new int[40];
    private int actorHits[] = new int[40];
    private int enemyHp[] = new int[40];
    private int actorParams[] = new int[40];
    private boolean choiceMade = false;
    private String messageText = "";
    private byte eventType = 6;
    private int backgroundColor;

    /**
     * 绘制战斗画面的HUD界面，包括头像、血条、气力条与Boss血条。 
     *
     * @param graphics 绘图上下文对象 
     */
    private void drawHud(Graphics graphics)
    {
        drawScene(graphics);
        drawButton(graphics);
        timeStats[0]++;
        // The frame counter wraps from 3600 back to 1, and timeStats[8] counts the wraps.
        if(timeStats[0] > 3600)
        {
            timeStats[0] = 1;
            timeStats[8]++;
        }
        int shakeOffset = 0;
        // 受伤时头像左右抖动
        if(hurtTimers[0] > 0)
            shakeOffset -= shakeTick % 2;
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
        if(enemyHp[0] > 0)
        {
            // Scales player HP against the maximum in comboStats[0] to 0 to 30 px. The +1 in the
            // fill below keeps at least 1 px visible while HP is above zero. comboStats[0] must
            // not be zero.
            int barWidth = enemyHp[0] * 30 / comboStats[0];
            graphics.setColor(0xd00000);
            graphics.fillRect(shakeOffset + 18, 5, barWidth + 1, 3);
            graphics.setColor(0xf85068);
            graphics.drawLine(shakeOffset + 18, 6, shakeOffset + 18 + barWidth, 6);
        }
        if(comboStats[1] > 0)
        {
            // The same 30 px scaling, applied to comboStats[1] against its maximum comboStats[2].
            int barWidth = comboStats[1] * 30 / comboStats[2];
            graphics.setColor(208);
            graphics.fillRect(shakeOffset + 18, 10, barWidth + 1, 3);
            graphics.setColor(53456);
            graphics.drawLine(shakeOffset + 18, 11, shakeOffset + 18 + barWidth, 11);
        }
        // Blinks on 4 frames of every 6 while the player is still left of the current section's
        // start, which is breakpoints[stage][section + 1] units of 12 px.
        if(unitX[0] < breakpoints[stage][section + 1] * 12 && timeStats[0] % 6 >= 1 && timeStats[0] % 6 <= 4)
            drawSprite(graphics, spriteSheet, getWidth() - 26, 6, 12, 28, 21, 14);
        // Both flags are set only when a boss is placed in slot 35 or 36, so each bar reads its
        // own slot.
        if(useKeyPressed || showTimer)
        {
            drawSprite(graphics, spriteSheet, 10, getHeight() - 24, 36, 42, 8, 7);
            drawSprite(graphics, spriteSheet, 18, getHeight() - 24, 36, 49, 8, 7);
            if(useKeyPressed)
            {
                graphics.setColor(0);
                graphics.fillRect(9, getHeight() - 17, 102, 7);
                if(enemyHp[35] > 0)
                {
                    graphics.setColor(0xff0000);
                    // The divisor repeats the boss HP formula in spawnEntity, so a fresh boss
                    // fills exactly 100 px inside the 102 px box. For example, 750 of 1500 gives
                    // 50. The clamp keeps the fill inside the box.
                    int percent = (enemyHp[35] * 100) / (basePower[11] * (3 + attemptCounts[1]) / 3);
                    if(percent > 100)
                        percent = 100;
                    graphics.fillRect(10, getHeight() - 16, percent, 5);
                }
            }
            if(showTimer)
            {
                graphics.setColor(0);
                graphics.fillRect(9, getHeight() - 9, 102, 7);
                if(enemyHp[36] > 0)
                {
                    graphics.setColor(0xff0000);
                    int percent = (enemyHp[36] * 100) / (basePower[12] * (3 + attemptCounts[1]) / 3);
                    if(percent > 100)
                        percent = 100;
                    graphics.fillRect(10, getHeight() - 8, percent, 5);
                }
            }
        }
        // Records this frame's player position into comboStats[3] and comboStats[4].
        comboStats[3] = unitX[0];
        comboStats[4] = unitY[0];
    }

    /**
     * 绘制技能说明面板的图形界面，显示对应技能名、连招提示等。 
     *
     * @param graphics 绘图上下文对象 
     */
    private void drawSkillPanel(Graphics graphics)
    {
        String skillName = "";
        String inputHint = "";
        // A skillType outside 0 to 3 leaves both strings empty.
        switch(skillType)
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
            // The arrows follow the direction the player faces.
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
        drawBackground(graphics, backgroundColor);
        // Centres a 121 px block, then moves it 20 px down. A height of 208 gives 63.
        baseY = (getHeight() - 16 - 105) / 2 + 20;
        // The panel is laid out in a 120 px column centred on screen. The translation is undone
        // before the strings, which anchor 17 (TOP|HCENTER) centres on the screen middle.
        graphics.translate((getWidth() - 120) / 2, 0);
        drawFramedPanel(graphics, 4, baseY - 18, 112, 16);
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.setColor(36, 73, 85);
        graphics.fillRect(8, baseY + 1, 104, 53);
        graphics.setColor(146, 146, 171);
        graphics.drawRect(7, baseY, 105, 54);
        drawFramedPanel(graphics, 4, baseY + 58, 112, 26);
        graphics.setColor(0xffdb00);
        graphics.translate(0 - (getWidth() - 120) / 2, 0);
        graphics.drawString(inputHint, getWidth() / 2, baseY + 58 + 7 + 2 - 2, 17);
        graphics.setColor(0xffffff);
        graphics.drawString(skillName, getWidth() / 2, baseY - 18 + 2, 17);
        drawButton(graphics);
    }

    /**
     * 绘制技能升级界面，包括技能点数、等级条、消耗与技能名称。 
     *
     * @param graphics 绘图上下文对象 
     */
    private void drawSkillMenu(Graphics graphics)
    {
        drawBackground(graphics, backgroundColor);
        baseY = (getHeight() - 16 - 105) / 2 + 20;
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.translate((getWidth() - 120) / 2, 0);
        drawFramedPanel(graphics, 4, baseY - 18, 112, 16);
        graphics.setColor(36, 73, 85);
        graphics.fillRect(8, baseY + 1, 104, 53);
        graphics.setColor(146, 146, 171);
        graphics.drawRect(7, baseY, 105, 54);
        drawFramedPanel(graphics, 4, baseY + 58, 112, 28);
        graphics.setColor(36, 73, 0);
        for(int i = 0; i < 10; i++)
            graphics.fillRect(28 + i * 5, baseY + 57 + 4 + 15, 2 + 1, 6 + 1);

        graphics.setColor(65280);
        // Lights one of 10 pips per level. The level index goes through comboOrder, so armorType
        // must be 0 to 4.
        for(int j = 0; j < skillLevels[comboOrder[armorType]]; j++)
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
        if(armorType < 3)
        {
            // The cost is shown as two digits with the units dropped, so 350 shows "35". Costs
            // must stay below 1000 to keep each digit in 0 to 9.
            drawDigit(graphics, 81, baseY + 57 + 4 + 15, damageTable[3 + armorType] / 100);
            drawDigit(graphics, 81 + 5, baseY + 57 + 4 + 15, damageTable[3 + armorType] / 10 % 10);
        } else
        {
            // armorType 3 and 4 show skillLevels[1] and skillLevels[2], the same levels comboOrder
            // picks for the bar.
            drawDigit(graphics, 81, baseY + 57 + 4 + 15, skillLevels[armorType - 2] / 10);
            drawDigit(graphics, 81 + 5, baseY + 57 + 4 + 15, skillLevels[armorType - 2] % 10);
        }
        graphics.translate(0 - (getWidth() - 120) / 2, 0);
        graphics.setColor(0xffffff);
        // Points are shown as two digits, so 7 appears as "07".
        graphics.drawString("\u6280\u80FD\u70B9\u6570" + itemCounts[3] / 10 + "" + itemCounts[3] % 10, getWidth() / 2, baseY - 18 + 2, 17);
        drawSprite(graphics, spriteSheet, 12, baseY + 57 + 5 + 2, 39, 35, 6, 6);
        drawSprite(graphics, spriteSheet, getWidth() - 18, baseY + 57 + 5 + 2, 39, 35, 6, 6);
        graphics.setColor(0xffdb00);
        switch(armorType)
        {
        case 0 : // '\0'
            graphics.drawString("\u6D51\u5143\u4E00\u51FB", getWidth() / 2, baseY + 57 + 4 + 2 - 2, 17);
            // Sets the player's preview frame for the chosen skill.
            actorFrame[0] = 8;
            break;

        case 1 : // '\001'
            graphics.drawString("\u731B\u864E\u51FA\u95F8", getWidth() / 2, baseY + 57 + 4 + 2 - 2, 17);
            actorFrame[0] = 7;
            break;

        case 2 : // '\002'
            graphics.drawString("\u6012\u9876\u4E5D\u5929", getWidth() / 2, baseY + 57 + 4 + 2 - 2, 17);
            actorFrame[0] = 12;
            break;

        case 3 : // '\003'
            // A level above 9 has all 10 pips lit, so the maximum label is shown.
            if(skillLevels[comboOrder[armorType]] > 9)
                graphics.drawString("\u751F\u547D\u6700\u5927", getWidth() / 2, baseY + 57 + 4 + 2 - 2, 17);
            else
                graphics.drawString("\u751F\u547D+", getWidth() / 2, baseY + 57 + 4 + 2 - 2, 17);
            actorFrame[0] = 0;
            break;

        case 4 : // '\004'
            if(skillLevels[comboOrder[armorType]] > 9)
                graphics.drawString("\u6C14\u529B\u6700\u5927", getWidth() / 2, baseY + 57 + 4 + 2 - 2, 17);
            else
                graphics.drawString("\u7CBE\u795E+", getWidth() / 2, baseY + 57 + 4 + 2 - 2, 17);
            actorFrame[0] = 0;
            break;

        default:
            break;
        }
        drawButton(graphics);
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
        graphics.setColor(0x330066);
        graphics.fillRoundRect(x, y, w, h, 8, 8);
        graphics.setColor(0xff9900);
        // Two outlines offset 1 px left and right thicken the side borders. The 8 by 8 corner
        // sprites are drawn over them.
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
        graphics.setClip(dstX, dstY, width, height);
        // The whole sheet is drawn shifted by the source offset, and the clip keeps only the width
        // by height window. This puts the region at (srcX, srcY) at (dstX, dstY). 0x14 is
        // TOP|LEFT.
        graphics.drawImage(sprite, dstX - srcX, dstY - srcY, 0x14);
        // The clip is reset to the full canvas afterwards, so any clip the caller set before this
        // call is lost.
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
        // Digits sit 6 px apart along the sheet's top row, so digit must be 0 to 9.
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
        graphics.setFont(font);
        graphics.setColor(0);
        // Four black copies offset by 1 px form the outline under the coloured text.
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
        int pos = -1;
        for(int line = 0; line < count; line++)
        {
            pos++;
            // Each line runs up to the next "&", and pos then steps past that mark. So text needs
            // one "&" closing every line, the last one included. With fewer marks, indexOf returns
            // -1 and substring throws. Java evaluates the begin argument before the assignment, so
            // "ab&cd&" with count 2 draws "ab" and then "cd".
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
        // Restores the full clip so the fill covers the whole screen, then sets the small font.
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(color);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setFont(Font.getFont(0, 0, 8));
    }

    /**
     * 初始化关卡：复制图块表、重置状态并生成第一段的角色。 
     */
    private void initStage()
    {
        // Copies the static table so the stage can change blockGrid without touching tileTypes.
        for(int row = 0; row < 6; row++)
        {
            for(int col = 0; col < 11; col++)
                blockGrid[row][col] = tileTypes[row][col];
        }
        bounceTimerX = 0;
        bounceTimerY = 0;
        scrollStep = 0;
        // One column per 32 px, plus two. A width of 128 gives 5. tileX and tileFrames hold 6
        // entries, so the width must stay at or below 160.
        tileCount = (getWidth() - 1) / 32 + 2;
        useKeyPressed = false;
        showTimer = false;
        bossDefeated = false;
        // A lower difficulty waits longer: level 0 gives 170 and level 4 gives 50.
        spawnDelay = (5 - difficultyLevels[0]) * 30 + 20;
        resetPlayer();
        enemyHp[0] = comboStats[0];
        comboStats[1] = comboStats[2];
        skillLevels[0] = 0;
        selectedSlot = -1;
        for(int i = 0; i < tileCount; i++)
        {
            tileX[i] = i * 32;
            tileFrames[i] = i % 5;
        }
        // stage is kept only when it is 999 and no choice has been made. Otherwise it restarts
        // from attemptCounts[0].
        if(choiceMade || stage != 999)
            stage = attemptCounts[0];
        timeStats[0] = 0;
        for(int i = 0; i < 2; i++)
            allyStats[i] = 0;
        // Stage 999 skips the section setup, leaving actors, scroll and section as they were.
        if(stage != 999)
        {
            scrollX = 0;
            section = 0;
            // Slot 0 is the player and is reset by resetPlayer, so clearing starts at slot 1.
            for(int i = 1; i < 40; i++)
                clearEntity(i);
            mapData = loadLevelData(0);
            loadSectionEntities();
            cooldowns[0] = 4;
            cooldowns[1] = 10;
            cooldowns[2] = 10;
            cooldowns[3] = 10;
            cooldowns[4] = 10;
            cooldowns[5] = 10;
            cooldowns[6] = 10;
            cooldowns[7] = 10;
            startStage();
            return;
        }
    }

    /**
     * 按地图数据生成当前段落的角色。每条记录5字节：段落、X偏移、行、类型、参数。 
     */
    private void loadSectionEntities()
    {
        sectionEndX = breakpoints[stage][section + 2] * 12;
        // topY follows scrollY and bottomY does not. (getHeight() - 106) / 2 centres the play
        // strip vertically.
        topY = scrollY + 46 + (getHeight() - 106) / 2;
        bottomY = 46 + (getHeight() - 106) / 2 + 58;
        enemyCount = 0;
        // Records are 5 bytes, and a trailing partial record is dropped by the integer division. x
        // = (section start + offset) * 12 and y = topY + row * 11. For example, start 10, offset 3
        // and row 2 give x 156 and y topY + 22.
        for(int i = 0; i < mapData.length / 5; i++)
        {
            if(mapData[i * 5] == section)
            {
                switch(mapData[i * 5 + 3])
                {
                case 10:
                    spawnEntity(0, mapData[i * 5 + 3], (breakpoints[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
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
                            useKeyPressed = true;
                        } else
                        {
                            slot = 36;
                            showTimer = true;
                        }
                        spawnEntity(slot, mapData[i * 5 + 3], (breakpoints[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                                mapData[i * 5 + 4]);
                        break;
                    }

                case 31:
                case 32:
                case 33:
                case 34:
                    spawnEntity(findEntitySlot(0), mapData[i * 5 + 3], (breakpoints[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                case 35:
                case 36:
                case 37:
                    spawnEntity(findEntitySlot(0), mapData[i * 5 + 3], (breakpoints[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                case 40:
                case 41:
                case 42:
                case 43:
                    spawnEntity(findEntitySlot(0), mapData[i * 5 + 3], (breakpoints[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                case 50:
                    spawnEntity(findEntitySlot(0), mapData[i * 5 + 3], (breakpoints[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                    spawnEntity(findEntitySlot(0), mapData[i * 5 + 3], (breakpoints[stage][section + 1] + mapData[i * 5 + 1]) * 12, topY + mapData[i * 5 + 2] * 11,
                            mapData[i * 5 + 4]);
                    break;

                default:
                    clearEntity(findEntitySlot(0));
                    break;
                }
            }
        }
        // Draw order restarts as 0 to 39 after every spawn pass.
        for(int i = 0; i < 40; i++)
            drawOrder[i] = i;
    }

    /**
     * 结束战斗。胜利时切换到结局，否则重置进度。 
     *
     * @param won 是否胜利 
     */
    private void finishBattle(boolean won)
    {
        if(won)
        {
            battleWon = true;
            setState(-1, 23);
            return;
        }
        // On a loss, progress returns to stage 0 and HP and energy are refilled. storeProgress
        // saves that state before the switch.
        stage = 0;
        section = 0;
        attemptCounts[0] = 0;
        enemyHp[0] = comboStats[0];
        comboStats[1] = comboStats[2];
        storeProgress();
        setState(0, 3);
    }

    /**
     * 按增援表在画面左右两侧生成敌人。每条记录6字节：关卡、段落、类型、数量、方向、触发值。 
     *
     * @param trigger 触发值 
     */
    private void spawnWave(int trigger)
    {
        for(int wave = 0; wave < waveData.length / 6; wave++)
        {
            // Records are 6 bytes. A record fires on every call whose trigger matches while stage
            // and section match.
            if(stage == waveData[wave * 6 + 0] && section == waveData[wave * 6 + 1] && trigger == waveData[wave * 6 + 5])
            {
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
        actorTypes[slot] = type;
        unitX[slot] = x;
        unitY[slot] = y;
        actorState[slot] = 10;
        actorTimers[slot] = 0;
        actorDirection[slot] = 2;
        actorHits[slot] = 0;
        actorFrame[slot] = 0;
        actorFacing[slot] = 2;
        actorStun[slot] = 0;
        hurtTimers[slot] = 0;
        actorParams[slot] = param;
        // Type 10 and types without a case keep the slot's previous enemyHp. Types without a case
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
            // Boss HP grows by a third of its base for each attemptCounts[1] step. basePower[11] =
            // 1500 gives 1500 at 0 and 2500 at 2. Type 20 reads index 11 and type 21 reads index
            // 12.
            enemyHp[slot] = basePower[11 + actorTypes[slot] - 20] * (3 + attemptCounts[1]) / 3;
            return;

        case 31:
        case 32:
        case 33:
        case 34:
            actorWidth[slot] = 16;
            // Ordinary enemies gain 10% for each attemptCounts[1] step: type 33 at 2 gives 250 *
            // 120 / 100 = 300. Types 31 to 34 map to basePower 0 to 3, types 35 to 37 to 4 to 6,
            // and types 40 to 43 to 7 to 10.
            enemyHp[slot] = basePower[actorTypes[slot] - 31] * (100 + attemptCounts[1] * 10) / 100;
            return;

        case 35:
        case 36:
        case 37:
            actorWidth[slot] = 15;
            enemyHp[slot] = basePower[4 + actorTypes[slot] - 35] * (100 + attemptCounts[1] * 10) / 100;
            return;

        case 40:
        case 41:
        case 42:
        case 43:
            actorWidth[slot] = 14;
            enemyHp[slot] = basePower[7 + actorTypes[slot] - 40] * (100 + attemptCounts[1] * 10) / 100;
            return;

        case 50:
            actorWidth[slot] = 20;
            enemyHp[slot] = 1;
            actorTimers[slot] = -1;
            actorDirection[slot] = -1;
            actorHits[slot] = -1;
            actorFacing[slot] = -1;
            enemyHp[slot] = 1;
            return;

        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
            actorWidth[slot] = 20;
            enemyHp[slot] = 1;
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
        actorTypes[slot] = 0;
        unitX[slot] = -1;
        unitY[slot] = -1;
        actorState[slot] = -1;
        actorTimers[slot] = -1;
        actorDirection[slot] = -1;
        actorHits[slot] = -1;
        actorWidth[slot] = -1;
        actorFrame[slot] = -1;
        actorFacing[slot] = -1;
        actorStun[slot] = -1;
        actorParams[slot] = -1;
        hurtTimers[slot] = 0;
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
        // Mode 0 looks only at slots 1 to 36, leaving out player slot 0 and slots 37 to 39. A
        // cleared slot has x -1, so it wins. With no free slot, the leftmost actor is returned and
        // the caller overwrites it. The strict comparison keeps the lowest index on ties.
        for(int slot = 1; slot < 37; slot++)
        {
            if(mode == 0)
            {
                if(unitX[result] > unitX[slot])
                    result = slot;
            } else if(mode == 1 && actorTypes[slot] >= 31 && actorTypes[slot] <= 43)
            {
                // Only types 31 to 43 are counted, so types 10, 20, 21, 50 and 60 to 64 never add
                // to the total.
                result++;
            }
        }
        return result;
    }
}
