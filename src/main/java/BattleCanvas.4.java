import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This full-screen canvas draws the menu, help, options and status screens over a common
 * background. Layouts centre vertically above a 16 px band kept free at the bottom.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    // Audio resources
    private Sound[] sounds = new Sound[4];

    private static final int[] palette = {4496631, 155065, 198849};

    private Image spriteSheet;   // primary sprite atlas
    private Image gameImageB;

    private int state;
    private int lastScreen;

    private int baseY;
    private int frame;

    private int hpValue = 0;
    private int maxY = 0;
    private int counter = 0;

    private int animTick = 0;

    private byte mainMenuIndex = 0;
    private byte mapY = 0;
    private byte activeSlot = 0;
    private byte armorType = 0;
    private byte optionCursor = 0;
    private byte dayCounter = 0;
    private byte colorMenuIndex = 0;

    private byte cursorDirection = 0;

    private int[] optionValues = new int[3];
    private int[] itemCounts = new int[4];
    private int[] comboStats = new int[5];
    private int[] attackPoints = new int[13];
    private int[] formation = new int[12];

    private int[] actorCooldown = new int[40];
    private int[] actorHealth = new int[40];

    private int backgroundId;


    /* Scene backgrounds */
    private void drawBackground(Graphics graphics, int colorIndex) {
        int[] colors = {0, 2302229, 5722420, 9537109, 12957811,
                3024491, 3616624, 4868218, 7236486, 11970688, 9962496, 9904414, 11022364, 12611140, 14134636};
        // Each background uses five consecutive colours: a full-screen fill, then four 1 px bands
        // from height - 14 down to height - 11. The table has 15 entries, so colorIndex must be 0,
        // 1 or 2.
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
        // The fixed colours from here on paint the ground strip in the bottom 10 px, the same for
        // every colorIndex.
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
        // This 44x18 sprite is centred horizontally and sits on the ground strip.
        drawSprite(graphics, gameImageB, getWidth() / 2 - 22, getHeight() - 19, 0, 8, 44, 18);
    }

    /* Menu screens */
    private void drawMenu(Graphics graphics) {
        // state picks the menu (4, 11, 12, 14 or 100) and which byte field is its cursor. Any
        // other state leaves rows at 0, so only the background is drawn.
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
                selected = armorType;
                rows = 6;
                labels = "\u6d51\u5143\u4e00\u51fb&\u731b\u864e\u51fa\u95f8&\u6012\u9876\u4e5d\u5929&\u751f\u547d+&\u7cbe\u795e+&\u9000\u51fa&";
                bannerText = "";
                titleText = "\u6d51\u5143\u4e00\u51fb";
                break;
            case 12:
                selected = mapY;
                rows = 2;
                labels = "\u6218\u5f79\u6a21\u5f0f&\u8bad\u7ec3\u6a21\u5f0f&";
                bannerText = "\u5f00\u59cb";
                titleText = "\u6218\u5f79\u6a21\u5f0f";
                break;
            case 14:
                selected = activeSlot;
                rows = 5;
                labels = "\u9752\u9f99\u72c2\u5578&\u6d51\u5143\u4e00\u51fb&\u731b\u864e\u51fa\u95f8&\u6012\u9876\u4e5d\u5929&\u9000\u51fa&";
                bannerText = "";
                titleText = "\u6d51\u5143\u4e00\u51fb";
                break;
            case 100:
                selected = colorMenuIndex;
                rows = 6;
                labels = "\u7ee7\u7eed&\u8bf4\u660e&\u72b6\u6001&\u9009\u9879&\u5173\u4e8e&\u9000\u51fa&";
                bannerText = "";
                titleText = "\u8bf4\u660e";
                break;
        }
        int labelIndex = -1;
        drawBackground(graphics, backgroundId);
        if (!bannerText.equals("")) {

            // The layout is 30 px of banner plus 18 px per row, centred above the bottom 16 px.
            // For example, height 208 and 2 rows give (208 - 16 - 66) / 2 + 30 = 93, with the
            // banner at 63. A negative result pins the banner to the top and starts a scrolling
            // list at y 4.
            baseY = (getHeight() - 16 - (30 + 18 * rows)) / 2 + 30;
            if (baseY >= 0) {
                drawBanner(graphics, bannerText, baseY - 30);
            } else {
                drawBanner(graphics, bannerText, 0);
                scrolling = 1;
                baseY = 4;
            }

        } else {
            // Without a banner, one more row shows before scrolling starts (7 instead of 6).
            scrollThreshold++;
            // Rows take 16 px here; height 208 and 6 rows give (208 - 16 - 96) / 2 + 2 = 50.
            baseY = (getHeight() - 16 - 16 * rows) / 2 + 2;
            if (baseY < 0) {
                scrolling = 1;
                baseY = 4;
            }
        }
        int xShift = 0;
        byte row = 0;
        int itemHeight = 16;
        int panelWidth = Font.getFont(0, 0, 8).stringWidth(titleText) + 34;
        // frame is a field every screen overwrites with its own row pitch. Here it is 18: a 16 px
        // panel plus a 2 px gap.
        frame = itemHeight + 2;
        if (selected >= scrollThreshold) {

            // scrollOffset is a byte and holds at most 127, which is seven rows at the 18 px
            // pitch. For example, selected 7 with threshold 6 gives 18 * 2 = 36, lifting the list
            // two rows so the selection stays in view.
            scrollOffset = (byte) (frame * (selected - scrollThreshold + 1));
        }
        byte index = 0;
        // While scrolling, rows whose top lies below frame * scrollThreshold are not drawn, which
        // caps the visible window. Rows scrolled above the top are still drawn.
        for (; index < rows && (scrolling == 0 || baseY - scrollOffset + frame * row <= frame * scrollThreshold); row++, index++) {
            drawFramedPanel(graphics, (getWidth() - panelWidth) / 2 - xShift, baseY - 6 - scrollOffset + frame * row, panelWidth, itemHeight);
            graphics.setColor(16767744);
            graphics.setFont(Font.getFont(0, 0, 8));
            // labelIndex starts at -1, so this lands on 0 first and later steps past the previous
            // '&'.
            labelIndex++;
            // labels are '&'-terminated
            graphics.drawString(labels.substring(labelIndex, labelIndex = labels.indexOf(38, labelIndex)), getWidth() / 2, baseY - 6 - scrollOffset + frame * row + 2, 17);
            int blink = 0;
            // The cursor blinks on two of every three ticks by shifting the 6x6 source rectangle 6
            // px right.
            if (animTick % 3 > 0 && selected == index) {
                blink = 6;
            }
            drawSprite(graphics, spriteSheet, (getWidth() - panelWidth - xShift) / 2 + 5, baseY - 6 - scrollOffset + itemHeight / 2 - 3 + frame * row, 33 + blink, 35, 6, 6);
            drawSprite(graphics, spriteSheet, (getWidth() - panelWidth - xShift) / 2 + panelWidth - 11, baseY - 6 - scrollOffset + itemHeight / 2 - 3 + frame * row, 33 + blink, 35, 6, 6);
            if (selected == index) {
                drawSprite(graphics, gameImageB, (getWidth() - panelWidth) / 2 - xShift - 26, baseY - 6 - scrollOffset + itemHeight / 2 - 4 + frame * row, 0, 0, 25, 8);
                drawSprite(graphics, gameImageB, (getWidth() - panelWidth) / 2 - xShift + panelWidth + 1, baseY - 6 - scrollOffset + itemHeight / 2 - 4 + frame * row, 25, 0, 25, 8);
            }
            // Scroll arrows show on three of every six ticks.
            if (scrolling != 0 && animTick % 6 > 2) {// scroll arrows
                drawSprite(graphics, spriteSheet, getWidth() - 7, baseY + 5, 33, 28, 11, 7);
                drawSprite(graphics, spriteSheet, getWidth() - 7, baseY + frame * scrollThreshold - 10, 44, 28, 11, 7);
            }
        }
    }

    /* Help screen */
    private void drawHelp(Graphics graphics) {
        final int textX = 14;
        drawBackground(graphics, backgroundId);
        drawBanner(graphics, "\u8bf4\u660e", 2);
        graphics.setColor(16767744);
        graphics.setFont(Font.getFont(0, 0, 8));
        // dayCounter selects help pages 0 to 3. Any other value draws only the banner and the page
        // arrows.
        switch (dayCounter) {
            case 0:
                graphics.drawString("移动：方向键", textX, 25, 20);
                graphics.drawString("/2；4；6；8", textX, 39, 20);
                graphics.drawString("攻击/吃：5", textX, 53, 20);
                graphics.drawString("青龙狂啸：1，3", textX, 67, 20);
                graphics.drawString("状态：*", textX, 81, 20);
                graphics.drawString("技能：#", textX, 95, 20);
                break;
            case 1:
                graphics.drawString("呼叫菜单：左软键", textX, 25, 20);
                graphics.drawString("战役模式：必须完", textX, 39, 20);
                graphics.drawString("成每一个章节的任", textX, 53, 20);
                graphics.drawString("务，您可以通过经", textX, 67, 20);
                graphics.drawString("验值来提升关羽的", textX, 81, 20);
                graphics.drawString("等级。", textX, 95, 20);
                break;
            case 2:
                graphics.drawString("技巧：在关羽使用", textX, 25, 20);
                graphics.drawString("青龙狂啸（数字键", textX, 39, 20);
                graphics.drawString("1，3）时气力条会", textX, 53, 20);
                graphics.drawString("减少，您可以利用", textX, 67, 20);
                graphics.drawString("连续快速的攻击将", textX, 81, 20);
                graphics.drawString("其重新填满。", textX, 95, 20);
                break;
            case 3:
                graphics.drawString("恢复：您可以利用", textX, 25, 20);
                graphics.drawString("技能点数来增加生", textX, 39, 20);
                graphics.drawString("命和气力的最大值。", textX, 53, 20);
                break;
        }
        // The left arrow appears only when a previous page exists, and the right arrow only before
        // the last page, 3.
        if (dayCounter > 0) {
            drawSprite(graphics, spriteSheet, 2, getHeight() - 16 - 7, 44, 8, 10, 5);
        }
        if (dayCounter < 3) {
            drawSprite(graphics, spriteSheet, getWidth() - 2 - 10, getHeight() - 16 - 7, 44, 14, 10, 5);
        }
    }

    /* Options screen with slider and toggles */
    private void drawOptions(Graphics graphics) {
        String onOffLabel = "开/关";
        drawBackground(graphics, backgroundId);
        // The options block is 101 px tall, centred above the bottom 16 px, then moved 25 px down
        // for the banner drawn at baseY - 25.
        baseY = (getHeight() - 16 - 101) / 2 + 25;
        int titleWidth = Font.getFont(0, 0, 8).stringWidth("选项") + 40;
        drawBanner(graphics, "\u9009\u9879", baseY - 25);
        int rightEdge = getWidth() - 8;
        int rowHeight = 16;
        // The row pitch is 19: 16 px panels with a 3 px gap. The labels below are placed using
        // this value.
        frame = rowHeight + 3;
        for (byte row = 0; row < 4; row++) {
            drawFramedPanel(graphics, (getWidth() - 120) / 2, baseY + frame * row, rightEdge, rowHeight);
            int blink = 0;
            if (animTick % 3 > 0 && optionCursor == row) {
                blink = 6;
            }
            drawSprite(graphics, spriteSheet, (getWidth() - rightEdge) / 2 + 5, baseY + rowHeight / 2 - 3 + frame * row, 33 + blink, 35, 6, 6);
            drawSprite(graphics, spriteSheet, (getWidth() - rightEdge) / 2 + rightEdge - 11, baseY + rowHeight / 2 - 3 + frame * row, 33 + blink, 35, 6, 6);
        }
        graphics.setColor(16767744);
        graphics.drawString("速度", 22, baseY + 2, 20);
        graphics.drawString("声音", 22, baseY + frame + 2, 20);
        graphics.drawString("振动", 22, baseY + (frame << 1) + 2, 20);
        graphics.drawString("重置数据", getWidth() / 2, baseY + frame * 3 + 2, 17);
        // This dim green is used for the unselected on/off labels and the five empty slider bars.
        graphics.setColor(0x24, 0x49, 0);
        graphics.drawString(onOffLabel, getWidth() - 22, baseY + frame + 2, 24);
        graphics.drawString(onOffLabel, getWidth() - 22, baseY + (frame << 1) + 2, 24);
        for (byte bar = 0; bar < 5; bar++) {
            graphics.setColor(0x24, 0x49, 0);
            graphics.fillRect(getWidth() - 48 + (bar << 2), baseY + 5, 3, 7);
        }
        // optionValues[0] lights bars 1..n, so 0 to 5 is the range shown. Bar k sits at width - 48
        // + 4 * (k - 1) and is 3 px wide.
        for (byte level = 1; level <= optionValues[0]; level = (byte) (level + 1)) {
            graphics.setColor(0, 255, 0);
            graphics.fillRect(getWidth() - 48 + (level - 1 << 2), baseY + 5, 3, 7);
        }
        graphics.setColor(16777215);
        // These lines draw a minus sign left of the slider and a plus sign, a horizontal and a
        // vertical stroke, to its right.
        graphics.drawLine(getWidth() - 55, baseY + 8, getWidth() - 55 + 4, baseY + 8);
        graphics.drawLine(getWidth() - 27, baseY + 8, getWidth() - 27 + 4, baseY + 8);
        graphics.drawLine(getWidth() - 25, baseY + 6, getWidth() - 25, baseY + 6 + 4);

        // Zero means off. The chosen word is redrawn in white over the dim label: off is
        // right-anchored (24 = RIGHT|TOP), and on is left-aligned at the label's start (20 =
        // LEFT|TOP).
        if (optionValues[1] == 0) {
            graphics.drawString("关", getWidth() - 22, baseY + frame + 2, 24);
        } else {
            graphics.drawString("开", getWidth() - 22 - Font.getFont(0, 0, 8).stringWidth(onOffLabel), baseY + frame + 2, 20);
        }
        if (optionValues[2] == 0) {
            graphics.drawString("关", getWidth() - 22, baseY + (frame << 1) + 2, 24);
        } else {
            graphics.drawString("开", getWidth() - 22 - Font.getFont(0, 0, 8).stringWidth(onOffLabel), baseY + (frame << 1) + 2, 20);
        }
        drawSprite(graphics, spriteSheet, 10, getHeight() - 16 - 7, 44, 8, 10, 5);
        drawSprite(graphics, spriteSheet, getWidth() - 10 - 10, getHeight() - 16 - 7, 44, 14, 10, 5);
    }

    /* Status screen */
    private void drawStatus(Graphics graphics) {
        final int xOffset = 0;
        drawBackground(graphics, backgroundId);
        // The status block is 113 px tall, centred above the bottom 16 px and lowered 20 px for
        // the banner.
        baseY = (getHeight() - 16 - 113) / 2 + 20;
        int titleWidth;
        if (lastScreen != 23) {
            titleWidth = Font.getFont(0, 0, 8).stringWidth("\u72b6\u6001") + 40;
            drawBanner(graphics, "\u72b6\u6001", baseY - 18);
        } else {
            titleWidth = Font.getFont(0, 0, 8).stringWidth("\u72b6\u6001") + 40;
            drawBanner(graphics, "\u72b6\u6001", baseY - 18);
        }
        // Content is laid out for a 120 px wide panel centred on screen. translate is cumulative,
        // so the matching negative translate at the end must stay paired to restore the origin.
        graphics.translate((getWidth() - 120) / 2, 0);
        int rightEdge = getWidth() - 12;
        int rowHeight = 15;
        frame = rowHeight + 1;
        drawFramedPanel(graphics, (-xOffset) / 2 + 1, baseY, 40 + xOffset, rowHeight);
        drawFramedPanel(graphics, 40 + xOffset / 2, baseY, 81, rowHeight);
        drawFramedPanel(graphics, (-xOffset) / 2 + 1, baseY + frame, 120 + xOffset, rowHeight);

        drawFramedPanel(graphics, (-xOffset) / 2 + 1, baseY + (frame << 1), 120 + xOffset, rowHeight);
        drawFramedPanel(graphics, (-xOffset) / 2 + 1, baseY + frame * 3, 120 + xOffset, 20);

        drawFramedPanel(graphics, (-xOffset) / 2 + 1, baseY + frame * 3 + 21, 120 + xOffset, 20);
        graphics.setColor(16767744);
        graphics.drawString("等级", 10 - xOffset / 2 - 6, baseY + 2, 20);
        graphics.drawString("经验", 44 + xOffset / 2, baseY + 2, 20);
        graphics.drawString("最大连击", 10 - xOffset / 2, baseY + frame + 2, 20);
        graphics.drawString("歼灭", 10 - xOffset / 2, baseY + (frame << 1) + 2, 20);
        graphics.drawString("生命", 10 - xOffset / 2, baseY + frame * 3 + 2 + 2, 20);
        graphics.drawString("精神", 10 - xOffset / 2, baseY + frame * 3 + 21 + 2 + 2, 20);
        // attackPoints[9..12] serve as a scratch digit buffer here. itemCounts[0] is shown as two
        // digits, so 0..99 display as intended.
        attackPoints[9] = itemCounts[0] / 10;
        attackPoints[10] = itemCounts[0] % 10;
        for (int digit = 0; digit < 2; digit++) {
            drawDigit(graphics, 26 + digit * 5 + xOffset / 2, baseY + 4, (int) attackPoints[9 + digit]);
        }
        // This is a four-digit split: 1234 gives 1, 2, 3, 4. The thousands place is not reduced
        // mod 10, so values are expected below 10000.
        attackPoints[9] = itemCounts[1] / 1000;
        attackPoints[10] = itemCounts[1] / 100 % 10;
        attackPoints[11] = itemCounts[1] / 10 % 10;
        attackPoints[12] = itemCounts[1] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 66 + digit * 5 + xOffset / 2 + 2, baseY + 4, (int) attackPoints[9 + digit]);
        }
        attackPoints[9] = itemCounts[2] / 1000;
        attackPoints[10] = itemCounts[2] / 100 % 10;
        attackPoints[11] = itemCounts[2] / 10 % 10;
        attackPoints[12] = itemCounts[2] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 92 + digit * 5 + xOffset / 2 + 2, baseY + 4, (int) attackPoints[9 + digit]);
        }
        // This 5x5 glyph separates the two four-digit numbers in the top row.
        drawSprite(graphics, spriteSheet, 87 + xOffset / 2 + 2, baseY + 5, 55, 8, 5, 5);

        // cursorDirection is a byte, so three digits cover its non-negative range of 0..127.
        attackPoints[9] = cursorDirection / 100;
        attackPoints[10] = cursorDirection / 10 % 10;
        attackPoints[11] = cursorDirection % 10;
        for (int digit = 0; digit < 3; digit++) {
            drawDigit(graphics, 90 + digit * 7 + xOffset / 2, baseY + frame + 5, (int) attackPoints[9 + digit]);
        }
        // formation[4..11] are drawn as eight single digits, 7 px apart and starting at x 55. Each
        // entry is expected to be 0..9.
        for (int digit = 4; digit < 12; digit++) {
            drawDigit(graphics, 27 + digit * 7 + xOffset / 2, baseY + (frame << 1) + 5, (int) formation[digit]);
        }
        attackPoints[9] = actorHealth[0] / 1000;
        attackPoints[10] = actorHealth[0] / 100 % 10;
        attackPoints[11] = actorHealth[0] / 10 % 10;
        attackPoints[12] = actorHealth[0] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 31 + digit * 5 + xOffset / 2 + 20, baseY + frame * 3 + 2, (int) attackPoints[9 + digit]);
        }
        attackPoints[9] = comboStats[0] / 1000;
        attackPoints[10] = comboStats[0] / 100 % 10;
        attackPoints[11] = comboStats[0] / 10 % 10;
        attackPoints[12] = comboStats[0] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 61 + digit * 5 + xOffset / 2 + 20, baseY + frame * 3 + 2, (int) attackPoints[9 + digit]);
        }
        drawSprite(graphics, spriteSheet, 55 + xOffset / 2 + 20, baseY + frame * 3 + 3, 55, 8, 5, 5);

        // Bars scale at one pixel per 150 points (value * 2 / 300). For example, comboStats[0] of
        // 1500 gives an outer bar of 10 + 2 = 12 px, and actorHealth[0] of 750 gives a 5 px inner
        // bar. The extra 2 px, with the inner bar starting 1 px right and 2 px lower, leaves a
        // border around it.
        int healthBar = actorHealth[0] << 1;
        attackPoints[9] = healthBar / 300;
        attackPoints[10] = (comboStats[0] << 1) / 300 + 2;
        graphics.setColor(146, 0, 0);
        graphics.fillRect(getWidth() / 2 - 39 + 5 + xOffset / 2 + 20 + 10, baseY + frame * 3 + 10, (int) attackPoints[10], 8);
        // The inner bar is skipped when it rounds down to 0 px.
        if (attackPoints[9] > 0) {
            graphics.setColor(255, 36, 85);
            graphics.fillRect(getWidth() / 2 - 38 + 5 + xOffset / 2 + 20 + 10, baseY + frame * 3 + 12, (int) attackPoints[9], 4);
        }
        attackPoints[9] = comboStats[1] / 1000;
        attackPoints[10] = comboStats[1] / 100 % 10;
        attackPoints[11] = comboStats[1] / 10 % 10;
        attackPoints[12] = comboStats[1] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 31 + digit * 5 + xOffset / 2 + 20, baseY + frame * 3 + 22 + 2, (int) attackPoints[9 + digit]);
        }
        attackPoints[9] = comboStats[2] / 1000;
        attackPoints[10] = comboStats[2] / 100 % 10;
        attackPoints[11] = comboStats[2] / 10 % 10;
        attackPoints[12] = comboStats[2] % 10;
        for (int digit = 0; digit < 4; digit++) {
            drawDigit(graphics, 61 + digit * 5 + xOffset / 2 + 20, baseY + frame * 3 + 21 + 2, (int) attackPoints[9 + digit]);
        }
        drawSprite(graphics, spriteSheet, 55 + xOffset / 2 + 20, baseY + frame * 3 + 21 + 3, 55, 8, 5, 5);

        // The second bar uses the same scaling, with comboStats[1] inside comboStats[2].
        healthBar = comboStats[1] << 1;
        attackPoints[9] = healthBar / 300;
        attackPoints[10] = (comboStats[2] << 1) / 300 + 2;
        graphics.setColor(146, 0, 0);
        graphics.fillRect(getWidth() / 2 - 39 + 5 + xOffset / 2 + 20 + 10, baseY + frame * 3 + 21 + 10, (int) attackPoints[10], 8);
        if (attackPoints[9] > 0) {
            graphics.setColor(255, 36, 85);
            graphics.fillRect(getWidth() / 2 - 38 + 5 + xOffset / 2 + 20 + 10, baseY + frame * 3 + 21 + 12, (int) attackPoints[9], 4);
        }
        graphics.translate(0 - (getWidth() - 120) / 2, 0);
    }


}
