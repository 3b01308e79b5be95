import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the battle scene. Actors live in parallel arrays indexed 0..39, and one index selects
 * type, position, state and timers in every array. Actor 0 and slot 39 have special roles in
 * paintBattle.
 */
public class BattleCanvas extends FullCanvas implements Runnable {

    private DirectGraphics directGraphics = null;
    private Image[] frames = new Image[7];
    private Image[] icons = new Image[2];
    private Image spriteSheet;
    private Image[] frameImages = new Image[13];
    private Image[] arrowImages = new Image[2];
    private Image backgroundImage;
    private Image[] characterImages = new Image[5];
    private Image[] archerImages = new Image[5];
    private int state;
    private int baseY;
    private int scrollX = 0;
    private int scrollY = 0;
    private int maxY = 0;
    private int animTick = 0;
    private byte activeSlot = 0;
    private int[] eventData = new int[3];
    private int[] hitInfo = new int[10];
    private int[] allyStats = new int[2];
    /**
     * Actor ids in drawing order, re-sorted by unitY on each normal paint.
     */
    private int[] drawOrder = new int[40];
    /**
     * Type 0 marks an empty slot, which paintBattle skips.
     */
    private int[] actorTypes = new int[40];
    private int[] unitX = new int[40];
    private int[] unitY = new int[40];
    private int[] actorState = new int[40];
    private int[] actorTimer = new int[40];
    private int[] actorFrame = new int[40];
    private int[] actorFacing = new int[40];
    private int[] actorHits = new int[40];
    private int[] actorCooldown = new int[40];
    private int[] actorStun = new int[40];
    private int[] actorHealth = new int[40];
    private int[] respawns = new int[40];

    private void drawCharacterSprite(Graphics g, int x, int y, int frame, int flip) {
        // Per-frame anchor (x, y) measured from the given point. The table is rebuilt on every
        // call, so the mirrored write below never carries over to the next call.
        byte[][] tmp = {{14, 36}, {11, 36}, {12, 27}, {17, 24}, {16, 13}};
        // Frames above 4 draw nothing, and flip values other than 0 and 1 draw nothing.
        if (frame <= 4) {
            if (flip == 1) {
                // When flipped, the x anchor is measured from the right edge. For example, 14 in
                // an image 30 wide becomes 16.
                tmp[frame][0] = (byte) (characterImages[frame].getWidth() - tmp[frame][0]);
            }

            x = x - tmp[frame][0];
            y = y - tmp[frame][1];
            // The sprite is skipped once its left edge is past the screen width or more than 33 px
            // left of it.
            if (x <= getWidth() && x >= -33) {
                if (flip == 0) {
                    g.drawImage(characterImages[frame], x, y, 20);
                } else if (flip == 1) {
                    directGraphics.drawImage(characterImages[frame], x, y, 20, 8192);
                }
            }
        }
    }

    private void drawArcherSprite(Graphics g, int x, int y, int frame, int flip) {
        // Same anchor and mirroring scheme as drawCharacterSprite, with the archer's anchors.
        byte[][] tmp = {{12, 25}, {9, 25}, {12, 25}, {16, 24}, {17, 10}};
        if (frame <= 4) {
            if (flip == 1) {
                tmp[frame][0] = (byte) (archerImages[frame].getWidth() - tmp[frame][0]);
            }

            x = x - tmp[frame][0];
            y = y - tmp[frame][1];
            if (x <= getWidth() && x >= -33) {
                if (flip == 0) {
                    g.drawImage(archerImages[frame], x, y, 20);
                } else if (flip == 1) {
                    directGraphics.drawImage(archerImages[frame], x, y, 20, 8192);
                }
            }
        }
    }

    private void drawBadge(Graphics g, int x, int y, int frame, int flip) {
        // The cull test uses x before any piece offset. Frames 0 and 1 share one piece.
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
            // arrow images.
            g.drawImage(arrowImages[index], x - 25, y - 38, 20);
        } else {
            directGraphics.drawImage(arrowImages[index], x - 25, y - 38, 20, 8192);
        }
    }

    // mode 0 draws one puff, mode 1 adds two randomly offset puffs
    private void drawEffect(Graphics g, int x, int y, int frame, int flip, int mode) {
        // Wrapping goes one step only: any negative value becomes 2 and anything above 2 becomes
        // 0. So -1 and 3 wrap as expected, but 5 also maps to 0.
        if (frame < 0) {
            frame = 2;
        }
        if (frame > 2) {
            frame = 0;
        }
        // tmp holds a source x and the two centring offsets, and tmp2 holds the piece size. The
        // source y is always 4.
        byte[][] tmp = {{0, 5, 6}, {12, 8, 8}, {28, 10, 10}};
        byte[][] tmp2 = {{12, 20}, {16, 20}, {20, 20}};
        x = x - tmp[frame][1];
        y = y - tmp[frame][2];
        // Flip 0 shifts the puff 8 px right and any other flip shifts it 8 px left. Modes other
        // than 0 and 1 draw nothing.
        if (mode == 0) {
            if (flip == 0) {
                drawSprite(g, backgroundImage, x + 8, y, 0 + tmp[frame][0], 4, tmp2[frame][0], tmp2[frame][1]);
            } else {
                drawSprite(g, backgroundImage, x - 8, y, 0 + tmp[frame][0], 4, tmp2[frame][0], tmp2[frame][1]);
            }
        } else if (mode == 1) {
            if (flip == 0) {
                drawSprite(g, backgroundImage, x + 8, y, 0 + tmp[frame][0], 4, tmp2[frame][0], tmp2[frame][1]);
                drawSprite(g, backgroundImage, x + 8 + randomRange(4, 8), y - randomRange(4, 8), 0 + tmp[frame][0], 4, tmp2[frame][0], tmp2[frame][1]);
                drawSprite(g, backgroundImage, x + 8 + randomRange(4, 8), y + randomRange(4, 8), 0 + tmp[frame][0], 4, tmp2[frame][0], tmp2[frame][1]);
            } else {
                drawSprite(g, backgroundImage, x - 8, y, 0 + tmp[frame][0], 4, tmp2[frame][0], tmp2[frame][1]);
                drawSprite(g, backgroundImage, x - 8 + randomRange(4, 8), y - randomRange(4, 8), 0 + tmp[frame][0], 4, tmp2[frame][0], tmp2[frame][1]);
                drawSprite(g, backgroundImage, x - 8 + randomRange(4, 8), y + randomRange(4, 8), 0 + tmp[frame][0], 4, tmp2[frame][0], tmp2[frame][1]);
            }
        }
    }

    private void drawBar(Graphics g, int x, int y, int frame, int flip, int kind) {
        // kind must be 0 or 1, since it indexes these two-row tables.
        byte[][] tmp = {{10, 1}, {2, 2}};
        byte[][] tmp2 = {{19, 3}, {4, 4}};
        if (flip == 0) {
            // For flip 0 the x anchor is mirrored against the piece width: kind 0 gives 19-10=9
            // and kind 1 gives 4-2=2.
            tmp[kind][0] = (byte) (tmp2[kind][0] - tmp[kind][0]);
        }
        x = x - tmp[kind][0];
        y = y - tmp[kind][1];
        // Kind 0 has a separate piece for each direction, while kind 1 has one shared piece.
        if (kind == 0) {
            if (flip == 0) {
                drawSprite(g, backgroundImage, x, y, 0, 0, 19, 3);
            } else {
                drawSprite(g, backgroundImage, x, y, 19, 0, 19, 3);
            }
        } else if (kind == 1) {
            drawSprite(g, backgroundImage, x, y, 38, 0, 4, 4);
        }
    }

    private void drawSelectRing(Graphics g, int x, int y, int size) {
        // size must be 0..2. tmp2 holds the running sums of the widths (0, 26, 26+20=46). For
        // example, size 1 is 20x6 and is drawn from x-10, y-4.
        byte[][] tmp = {{26, 8}, {20, 6}, {14, 4}};
        byte[] tmp2 = {0, 26, 46};
        x = x - (int) (tmp[size][0] / 2);
        y = y - (int) (tmp[size][1] / 2);

        drawSprite(g, spriteSheet, x, y - 1, 0 + tmp2[size], 20, tmp[size][0], tmp[size][1]);
    }

    private void drawStatusSprite(Graphics g, int x, int y, int frame, int type, int extra) {
        // Only type 50 draws. Frames 0..2 show the whole figure, and frames 3 and 4 use the same
        // piece layouts as drawBadge.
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
        // Anchor 20 is TOP|LEFT, so subtracting half the width and the full height puts the icon's
        // bottom centre at (x, y).
        g.drawImage(icons[0], x - icons[0].getWidth() / 2, y - icons[0].getHeight(), 20);
    }

    private void paintBattle(Graphics g) {
        int x = 0;
        int y = 0;
        int py = 0;
        int showPraise = 0;

        // State 22 pins the view to scrollX 0 before any position is computed.
        if (state == 22) {
            scrollX = 0;
        }
        // When slot 39 holds an actor (type above 0) or state is 10, only actor 0 is drawn,
        // centred on screen. Otherwise every slot is drawn in drawOrder.
        if (actorTypes[39] <= 0 && state != 10) {
            // sort actors by y so nearer ones are drawn on top
            for (int i = 0; i < 38; i++) {
                // Exchange sort over entries 0..38 only. drawOrder[39] keeps its place and is
                // drawn last. drawOrder has to hold each actor id once for every actor to be drawn
                // exactly once.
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
            // Centre of the screen, with baseY + 47 as the ground line.
            py = y = baseY + 47;
        }
        int end = (state != 10 && actorTypes[39] <= 0) ? 40 : 1;

        for (int i = 0; i < end; i++) {
            int actorId = (state != 10 && actorTypes[39] <= 0) ? drawOrder[i] : 0;
            if (actorTypes[actorId] != 0) {
                // The per-actor position is loaded only when actorTypes[39] is exactly 0.
                // Otherwise the x, y and py set earlier are kept.
                if (actorTypes[39] == 0 && state != 10) {
                    x = unitX[actorId] - scrollX;
                    y = unitY[actorId] + scrollY;
                    // Rings are drawn at y and bodies at py, so a positive actorStun lifts the
                    // body above its ring by that many pixels.
                    py = y - actorStun[actorId];
                }
                if (actorId == 0 && actorHits[actorId] > 0 && actorState[actorId] == 21) {
                    if (actorFacing[actorId] == 2) {
                        // Two copies 10 px apart form a trail. With facing 2 they are drawn
                        // flipped at x+9 and x-1, otherwise at x-40 and x-30.
                        directGraphics.drawImage(frameImages[6], x + 20 + 10 - 21, py - 32, 20,
                                DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        g.drawImage(frameImages[6], x - 20 - 10 - 10, py - 32, 20);
                    }
                    // This is set on every paint while the trail lasts, so actorTimer holds at 6
                    // until actorHits runs out.
                    actorTimer[actorId] = 6;
                    if (actorFacing[actorId] == 2) {
                        directGraphics.drawImage(frameImages[6], x + 20 - 21, py - 32, 20,
                                DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        g.drawImage(frameImages[6], x - 20 - 10, py - 32, 20);
                    }
                    // Actor 0 in state 21 loses a hit here, and if any remain it loses another
                    // after the overlay switch below, so this trail counts down by up to two per
                    // paint.
                    actorHits[actorId]--;
                }
                // Culling uses x with a 30 px margin on each side. The overlays below are drawn
                // even for actors outside this range.
                if (x > -30 && x < getWidth() + 30) {
                    // facing - 1 maps facing 1 and 2 to flip 0 and 1. Facing 0 gives -1, which the
                    // character and archer drawers do not draw.
                    switch (actorTypes[actorId]) {
                        case 5:
                            if (actorState[actorId] == 111) {
                                drawEffect(g, x + allyStats[0], py - 26, actorFrame[actorId],
                                        actorFacing[actorId] - 1, 0);
                                break;
                            }
                            drawBar(g, x + allyStats[0], py - 26, 0, actorFacing[actorId] - 1, 0);
                            break;
                        case 6:
                            if (actorState[actorId] == 111) {
                                drawEffect(g, x + allyStats[1], py - 26, actorFrame[actorId],
                                        actorFacing[actorId] - 1, 1);
                                break;
                            }
                            drawBar(g, x + allyStats[1], py - 26, 0, actorFacing[actorId] - 1, 1);
                            break;
                        case 10:
                            // No ring is drawn from frame 13 on.
                            if (actorFrame[actorId] < 13) {
                                if (actorStun[actorId] > 0) {
                                    drawSelectRing(g, x, y, 1);
                                } else {
                                    drawSelectRing(g, x, y, 0);
                                }
                            }
                            drawSoldier(g, x, py, actorFrame[actorId], actorFacing[actorId] - 1);
                            if (state == 23) {
                                // hitInfo[0] lifts all popup text by that many pixels. x is
                                // shifted by scrollX, and y is used as given.
                                if (hitInfo[0] > 0) {
                                    if (hitInfo[8] > 0) {
                                        // Fresh jitter is added on each paint. A nonzero
                                        // hitInfo[9] moves the text 10 px left and 7 px up per
                                        // step; for example, 2 gives -10 and -14.
                                        int x1 = hitInfo[5] - scrollX + randomRange(-10, 11) - 20;
                                        if (hitInfo[9] > 0) {
                                            x1 = x1 - 10;
                                        }
                                        int y1 = hitInfo[7] - 20 - hitInfo[0] + randomRange(-3, 4) - 7
                                                - 7 * hitInfo[9];
                                        if (hitInfo[9] == 0) {
                                            drawOutlinedText(g, "\u5389\u5bb3\uff01\uff01", x1, y1,
                                                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                                                    0x48D8F8, 20);
                                        }
                                        if (hitInfo[9] == 1) {
                                            drawOutlinedText(g, "\u54c8\u54c8\uff01", x1, y1,
                                                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                                    0xCC33CC, 20);
                                        }
                                        if (hitInfo[9] == 2) {
                                            drawOutlinedText(g, "\u770b\u6211\u7684\u5389\u5bb3", x1, y1,
                                                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                                    0xCC33CC, 20);
                                        }
                                    } else {
                                        // hitInfo[3] is shown only when positive, 15 px left of
                                        // hitInfo[4]. The suffix sits 15 px to the right.
                                        if (hitInfo[3] > 0) {
                                            drawOutlinedText(g, "" + hitInfo[3], hitInfo[5] - scrollX - 15,
                                                    hitInfo[7] - 36 - hitInfo[0],
                                                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                                    0xFFDB00, 20);
                                        }
                                        drawOutlinedText(g, "" + hitInfo[4], hitInfo[5] - scrollX,
                                                hitInfo[7] - 36 - hitInfo[0],
                                                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                                0xFFDB00, 20);
                                        drawOutlinedText(g, "-\u51fb", hitInfo[5] - scrollX + 15,
                                                hitInfo[7] - 36 - hitInfo[0],
                                                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                                0xFFDB00, 20);
                                    }
                                }
                                // eventData[0] counts down once per paint while it is shown.
                                // Because it is subtracted from y, the text sinks one pixel per
                                // paint until the count reaches zero.
                                if (eventData[0] > 0) {
                                    eventData[0]--;
                                    drawOutlinedText(g, "\u5347\u7ea7", x - 22, eventData[2] - 35 - eventData[0],
                                            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                                            0xFFDB00, 20);
                                }
                            }
                            break;
                        case 20:
                            if (state != 28 && state != 29) {
                                // Outside states 28 and 29, actorStun alternates between 0 and 1
                                // with animTick, which bobs the body one pixel above its ground
                                // line.
                                actorStun[actorId] = animTick % 2;
                            }
                            drawSubImage(g, x, py, actorCooldown[actorId] % 2, actorFacing[actorId] - 1, 0);
                            if (actorHealth[actorId] <= 0) {
                                // At zero or less health the unit smokes at a jittered position,
                                // and actorHits % 3 steps the puff frame.
                                drawEffect(g, x + randomRange(-10, 8), py - randomRange(20, 35),
                                        actorHits[actorId] % 3, 0, 1);
                            }
                            break;
                        case 21:
                            if (state != 28 && state != 29) {
                                actorStun[actorId] = animTick % 2;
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
                            // Odd cooldown values hide both the unit and its ring, so a stepping
                            // cooldown makes the unit blink.
                            if (actorCooldown[actorId] % 2 == 0) {
                                // A lifted unit (actorStun above 0) gets the next smaller ring.
                                // Size 2 is the smallest.
                                if (actorStun[actorId] > 0) {
                                    drawSelectRing(g, x, y, 2);
                                } else {
                                    drawSelectRing(g, x, y, 1);
                                }
                                drawInfantry(g, x, py, actorFrame[actorId], actorFacing[actorId] - 1);
                            }
                            break;
                        case 35:
                        case 36:
                        case 37:
                            if (actorCooldown[actorId] % 2 == 0) {
                                if (actorStun[actorId] > 0) {
                                    drawSelectRing(g, x, y, 1);
                                } else {
                                    drawSelectRing(g, x, y, 0);
                                }
                                drawCharacterSprite(g, x, py, actorFrame[actorId], actorFacing[actorId] - 1);
                            }
                            break;
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                            if (actorCooldown[actorId] % 2 == 0) {
                                if (actorStun[actorId] > 0) {
                                    drawSelectRing(g, x, y, 2);
                                } else {
                                    drawSelectRing(g, x, y, 1);
                                }
                                drawArcherSprite(g, x, py, actorFrame[actorId], actorFacing[actorId] - 1);
                            }
                            break;
                        case 50:
                            drawStatusSprite(g, x, py, actorFrame[actorId], actorTypes[actorId],
                                    respawns[actorId]);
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
                                    respawns[actorId]);
                            break;
                        default:
                            break;
                    }
                }
                if (actorHits[actorId] > 0) {
                    switch (actorState[actorId]) {
                        case 40:
                        case 45:
                            if (actorHits[actorId] == 1) {
                                // Facing 1 puts the strip at x-41 with source row 7. Facing 2 puts
                                // it at x-1 with row 13. The direction here comes from actor 0,
                                // not from the actor being drawn.
                                drawSprite(g, spriteSheet, x - 41 + 40 * (actorFacing[0] - 1), py - 20, 0,
                                        7 + (actorFacing[0] - 1) * 6, 42, 6);
                                if (actorFacing[0] == 1) {
                                    g.drawImage(frames[1], x + 1 + 10, py - 30, 20);
                                    // break leaves the switch, so the flipped draw below runs only
                                    // when facing is not 1.
                                    break;
                                }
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
                                g.drawImage(frames[3], x + 27, py - 18, 20);
                                g.drawImage(frames[4], x - 0, py - 20, 20);
                            }
                            break;
                        case 52:
                            if (actorFacing[actorId] > 0) {
                                if (actorFacing[actorId] == 1) {
                                    g.drawImage(frames[2], x + 20, py - 28, 20);
                                    break;
                                }
                                directGraphics.drawImage(frames[2], x - 28, py - 28, 20,
                                        DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 53:
                            if (actorFacing[actorId] > 0) {
                                // The two-piece form depends on actor 0's hit count being exactly
                                // 2.
                                if (actorHits[0] == 2) {
                                    if (actorFacing[actorId] == 1) {
                                        g.drawImage(frames[4], x - 14 + 4, py - 26, 20);
                                        g.drawImage(frames[1], x + 13 + 4, py - 30, 20);
                                        break;
                                    }
                                    directGraphics.drawImage(frames[4], x - 20 - 4, py - 26, 20,
                                            DirectGraphics.FLIP_HORIZONTAL);
                                    directGraphics.drawImage(frames[1], x - 34 - 4, py - 30, 20,
                                            DirectGraphics.FLIP_HORIZONTAL);
                                    break;
                                }
                                if (actorFacing[actorId] == 1) {
                                    g.drawImage(frames[1], x + 9 + 4, py - 25, 20);
                                    break;
                                }
                                directGraphics.drawImage(frames[1], x - 34 - 4, py - 25, 20,
                                        DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 54:
                            if (actorHits[actorId] == 2) {
                                // (facing - 1) > 0 means facing 2, which draws unflipped on the
                                // left side.
                                if ((actorFacing[actorId] - 1) > 0) {
                                    g.drawImage(frames[0], x - 29 - 4, py - 45, 20);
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
                                g.drawImage(frames[1], x - 15, py - 24, 20);
                                break;
                            }
                            g.drawImage(frames[1], x - 15, py - 24, 20);
                            break;
                        }
                        case 62:
                            drawEffect(g, x + randomRange(-10, 8), py - actorHits[actorId] * 5,
                                    actorHits[actorId] % 3, 0, 0);
                            break;
                        case 70: {
                            // Spread grows as actor 0's hits fall. A count of 4 gives 0, 3 gives
                            // 15 and 1 gives 45, so each half moves 15 px outward and 7 px down
                            // per step.
                            int tmp1 = (4 - actorHits[0]) * 15;
                            g.drawImage(frames[5], x + tmp1 + 14, py + tmp1 / 2 - 79, 20);
                            g.drawImage(frames[6], x + tmp1 + 11, py + tmp1 / 2 - 30, 20);
                            directGraphics.drawImage(frames[5], x - tmp1 - 59, py + tmp1 / 2 - 79, 20,
                                    DirectGraphics.FLIP_HORIZONTAL);
                            directGraphics.drawImage(frames[6], x - tmp1 - 44, py + tmp1 / 2 - 30, 20,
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
                    // Each paint that draws an overlay uses up one hit, so actorHits is a
                    // per-paint countdown. Overlays that test actorHits for an exact value show
                    // only on the paint where the count reaches it.
                    actorHits[actorId]--;
                }
            }
        }

        // Each activeSlot from 0 to 3 needs one specific actorState on actor 0 before the praise
        // text shows. Other slots never show it.
        if (actorTypes[39] > 0 || state == 10) {
            switch (activeSlot) {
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
            // In state 13, slots 2 and 3 also draw actor 39 20 px left of centre, unless its frame
            // is negative.
            if (state == 13 && (activeSlot == 2 || activeSlot == 3)
                    && actorFrame[39] >= 0) {
                if (actorStun[39] > 0) {
                    drawSelectRing(g, x - 20, y, 2);
                } else {
                    drawSelectRing(g, x - 20, y, 1);
                }
                switch (actorState[39]) {
                    case 41:
                    case 42:
                        // Above 19 the unit is raised 10 px with frame 3. After that it stands on
                        // the ground with frame 4.
                        if (actorTimer[39] > 19) {
                            drawInfantry(g, x - 20, y - 10, 3, 0);
                        } else {
                            drawInfantry(g, x - 20, y, 4, 0);
                        }
                        break;
                    case 45:
                    case 46:
                        // Above 14 the unit is held 30 px up at centre. At exactly 14 it moves to
                        // x+15 and 10 px up. Below 14 it sits at x-20, 10 px up.
                        if (actorTimer[39] > 14) {
                            drawInfantry(g, x, y - 30, 4, 0);
                        } else if (actorTimer[39] == 14) {
                            drawInfantry(g, x + 15, y - 10, 4, 0);
                        } else {
                            drawInfantry(g, x - 20, y - 10, 3, 0);
                        }
                        break;
                    case 80:
                        drawInfantry(g, x - 20, y, 4, 0);
                        break;
                    default:
                        drawInfantry(g, x - 20, y, actorFrame[39], 0);
                        break;
                }
            }

        }
        // x and y here are the centre values, because showPraise is set only in the branch above.
        if (showPraise != 0) {
            drawOutlinedText(g, "\u5389\u5bb3\uff01\uff01", x + randomRange(-10, 11) - 40,
                    y - 20 + randomRange(-3, 4) - 7,
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x48D8F8, 20);
        }
    }
}
