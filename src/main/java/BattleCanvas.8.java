import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
    /**
     * Rows are stages and columns are sections, indexed as [stage][battleResult]. Row lengths
     * differ (5 to 11), so battleResult must stay below its row's length. A zero entry turns on
     * the timed column spawn at the end of update.
     */
    private static final byte[][] levelLayout = {
            {4, 8, 10, 5, 8},
            {4, 6, 6, 10, 4},
            {5, 10, 8, 5, 5, 12},
            {5, 10, 10, 8, 0, 4},
            {6, 7, 8, 0, 12, 3, 0, 15},
            {3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6}
        };

    /**
     * Same 6-by-11 shape as levelLayout's longest row. Each cell is an enemy-count threshold
     * checked when an actor finishes dying, and it is rewritten to 8, 10 or 0 as it triggers.
     */
    private byte[][] blockGrid = new byte[6][11];

    private static final byte[] comboOrder = {3, 4, 5, 1, 2};

    private Image[] icons = new Image[2];

    private int state;
    private int prevState;

    private int delayTicks;

    private int frame;

    /**
     * Camera left edge in world x. Screen x is unitX minus scrollX.
     */
    private int scrollX = 0;
    /**
     * Right movement limit: clamped x stays at or below hpValue - 10.
     */
    private int hpValue = 0;
    /**
     * Left limit for slot 0: x stays at or above minX + 10.
     */
    private int minX = 0;
    private int maxY = 0;

    /**
     * Top y limit for slot 0's vertical knockback, with maxY as the bottom. It is also the base
     * for spawn heights.
     */
    private int groundY = 0;
    private int counter = 0;

    private byte bounceTimerX = 0;

    private int stage = 0;

    private int battleResult = 0;

    private int animTick = 0;
    private int actorIndex = 0;
    private int selectedSlot = -1;

    private boolean bossDefeated = false;
    private boolean hasKey = false;
    private boolean hasTorch = false;
    private boolean choiceMade = false;
    private boolean bonusPending = false;

    private byte mapState = 0;

    private int[] heroLevels = new int[2];
    private int[] comboStats = new int[5];
    private int[] damageTable = new int[11];
    private int[] allyStats = new int[2];

    private int enemyCount;

    /**
     * These are parallel per-actor arrays over 40 slots. Slot 0 runs its own state machine in
     * update, slots 37 and 38 index allyStats, and slot 39 is the only slot updated in state 13.
     */
    private int[] actorTypes = new int[40];
    private int[] unitX = new int[40];
    private int[] unitY = new int[40];
    private int[] actorWidth = new int[40];
    private int[] actorState = new int[40];
    private int[] actorTimer = new int[40];
    private int[] actorFrame = new int[40];
    private int[] actorDirection = new int[40];
    private int[] actorFacing = new int[40];
    private int[] actorHits = new int[40];
    private int[] actorCooldown = new int[40];
    private int[] actorStun = new int[40];
    private int[] actorHealth = new int[40];
    private int[] respawns = new int[40];

    private String titleText = "";

    private byte NONE = -1;

    private byte EVENT_NEXT = 3;

    private boolean needsRepaint = false;

    private void update() {
        // Cleared at the start of every tick, so the selectedSlot checks below only see a slot
        // picked earlier in this same call.
        selectedSlot = -1;

        int j;
        for (j = 0; j < 40; j++) {
            if (actorState[j] == 10) {
                actorFrame[j] = 0;
            }
            // Cooldowns of slots 37 to 39 are not counted down here.
            if (j < 37 && actorCooldown[j] > 0) {
                actorCooldown[j]--;
            }
        }
        actorIndex = 0;
        // actor in slot 0
        firstActor: {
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
                    actorFrame[0]++;
                    if (actorFrame[0] > 6) {
                        actorFrame[0] = 5;
                    }
                    switch (actorDirection[0]) {
                    case 1:
                        // Knockback slows as the timer falls: 6 px at timer 8, 2 px at timer 1.
                        unitX[0] += actorTimer[0] / 2 + 2;
                        if (unitX[0] > hpValue - 10) {
                            unitX[0] = hpValue - 10;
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
                        if (unitY[0] < groundY) {
                            // Same as setting unitY to groundY, so the actor never rises above
                            // groundY.
                            unitY[0] += groundY - unitY[0];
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
                    switch (actorTimer[0]) {
                    case 1:
                        // The timer set here is counted down at the end of this case, so state 44
                        // starts its first tick at 3.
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
                    if (actorTimer[0] < 5) {
                        actorFrame[0] = 7;
                        // Starting from 3, the actor slides 3, then 2, then 1 px, 6 px in all.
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
                        // The 200-point heal is capped at comboStats[0]. mapState is used as a
                        // slot number; that entity is cleared and mapState is reset to 0.
                        if (actorHealth[0] > comboStats[0]) {
                            actorHealth[0] = comboStats[0];
                        }
                        bonusPending = false;
                        clearEntity(mapState);
                        mapState = 0;
                    }
                    actorTimer[0]--;
                    break firstActor;

                case 51:
                    // This state does nothing of its own. All of its frames and its timer step
                    // come from the shared switch below.
                    break;

                case 52:
                    switch (actorTimer[0]) {
                    case 3:
                        // Falls through on purpose, so timer 3 also sets frame 6.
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
                            // Pushed four times the timer: 16 px at timer 4, 4 px at timer 1.
                            unitX[0] += actorTimer[0] << 2;
                            if (unitX[0] > hpValue - 10) {
                                unitX[0] = hpValue - 10;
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
                    if (actorTimer[0] == 3) {
                        areaAttackPlayer();
                        // prevState is recorded before every switch into state 24 or 25.
                        prevState = state;
                        state = 24;
                        actorHits[0] = 2;
                    }
                    // A plain break, so the shared timing switch below also runs for this state.
                    // It calls sweepAttack at timer 4 and counts the timer down, which this case
                    // does not do.
                    break;

                case 54:
                    switch (actorFacing[0]) {
                    case 1:
                        unitX[0] += actorTimer[0] + 1;
                        if (unitX[0] > hpValue - 10) {
                            unitX[0] = hpValue - 10;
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
                        prevState = state;
                        state = 25;
                        break;

                    default:
                        break;
                    }
                    actorTimer[0]--;
                    break firstActor;

                case 70:
                    // Works as a countdown from 20. At 20 it enters state 25. From 17 to 15 stun
                    // rises by 60 each tick, at 11 it is set to 60, at 10 come the vibration and
                    // bounce, and at 9 the hit flag is set to 4.
                    switch (actorTimer[0]) {
                    case 9:
                        actorStun[0] = 0;
                        actorHits[0] = 4;
                        break;

                    case 10:
                        actorStun[0] = -2;
                        actorFrame[0] = 10;
                        bounceTimerX = 10;
                        vibrate(1, 500L);
                        break;

                    case 11:
                        actorStun[0] = 60;
                        actorFrame[0] = 10;
                        break;

                    case 15:
                    case 16:
                    case 17:
                        actorStun[0] += 60;
                        actorFrame[0] = 9;
                        break;

                    case 20:
                        actorFrame[0] = 7;
                        actorStun[0] = -1;
                        repaint();
                        prevState = state;
                        state = 25;
                        break;

                    default:
                        break;
                    }
                    actorTimer[0]--;
                    break firstActor;

                case 82:
                    if (actorTimer[0] == 20) {
                        if (selectedSlot > -1) {
                            actorState[selectedSlot] = 42;
                            actorTimer[selectedSlot] = 15;
                            selectedSlot = -1;
                        }
                    } else if (actorTimer[0] > 12) {
                        // While the timer is above 12 the cooldown cycles 0, 1, 2 with animTick.
                        actorCooldown[0] = animTick % 3;
                    } else {
                        actorFrame[0] = 13;
                    }
                    // At timer 1 the timer is no longer counted down, so it stays at 1.
                    if (actorTimer[0] <= 1) {
                        choiceMade = false;
                        state = 28;
                        setSoftKeys(NONE, EVENT_NEXT);
                        playSound(2);
                    } else {
                        actorTimer[0]--;
                    }
                    // Adds a 100 ms pause to each tick while animTick is below 9.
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
                // Timer over: go to state 11 for 15 ticks if a slot was selected this tick,
                // otherwise idle in state 10.
                if (selectedSlot > -1) {
                    actorState[0] = 11;
                    actorTimer[0] = 15;
                } else {
                    actorState[0] = 10;
                }
                actorStun[0] = 0;
            }
        }
        for (int k = 1; k < 40; k++) {

            // A selected slot whose timer has run out is left untouched, so planEnemyMove is not
            // called for it.
            if (selectedSlot == k && actorTimer[k] <= 0) {
                continue;
            }
            // In state 13 the loop jumps straight to slot 39, so only that slot is updated. The
            // selectedSlot check above still uses k before the jump.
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
                    choiceMade = false;
                    // Below 14 the actor moves four times the timer per tick: 52 px at 13, 4 px at
                    // 1. Within 5 px of the screen's left edge it is pinned there, switched to
                    // state 42 for 30 ticks and damaged.
                    if (actorTimer[actorIndex] < 14) {
                        if (actorTimer[actorIndex] == 13) {
                            actorHits[actorIndex] = 1;
                        }
                        if (actorFacing[actorIndex] == 1) {
                            // Types below 50 slide. Types 50 to 69 switch once to state 47 and
                            // take damage. Types 70 and above are not moved.
                            if (actorTypes[actorIndex] < 50) {
                                if (unitX[actorIndex] - scrollX < 5) {
                                    unitX[actorIndex] = scrollX + 5;
                                    actorState[actorIndex] = 42;
                                    actorTimer[actorIndex] = 30;
                                    damageActor(actorIndex, damageTable[4]);
                                } else {
                                    unitX[actorIndex] -= actorTimer[actorIndex] << 2;
                                    clampX(actorIndex);
                                    // When heroLevels[0] is 1, the camera follows once by the
                                    // timer's value, and then the flag is cleared.
                                    if (heroLevels[0] == 1) {
                                        scrollX -= actorTimer[actorIndex];
                                        clampCamera();
                                        heroLevels[0] = 0;
                                    }
                                }
                            } else if (actorTypes[actorIndex] < 70 && actorState[actorIndex] != 47) {
                                unitX[actorIndex] -= actorTimer[actorIndex] << 1;
                                actorState[actorIndex] = 47;
                                actorTimer[actorIndex] = 10;
                                actorStun[actorIndex] = 10;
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
                                if (heroLevels[0] == 1) {
                                    scrollX += actorTimer[actorIndex];
                                    clampCamera();
                                    heroLevels[0] = 0;
                                }
                            }
                        } else if (actorTypes[actorIndex] < 70 && actorState[k] != 47) {
                            unitX[actorIndex] += actorTimer[actorIndex] << 1;
                            actorState[actorIndex] = 47;
                            actorTimer[actorIndex] = 10;
                            actorStun[actorIndex] = 10;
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
                    switch (actorTimer[actorIndex]) {
                    case 16:
                        actorStun[actorIndex] = 2;
                        break;

                    case 17:
                        actorStun[actorIndex] = 3;
                        break;

                    case 18:
                        actorStun[actorIndex] = -5;
                        bounceTimerX = 5;
                        damageActor(actorIndex, damageTable[5]);
                        if (actorIndex < 37) {
                            // Every other slot from 1 to 36 with a type above 21 is thrown into
                            // state 60 and damaged. Any such slot left at zero health or less goes
                            // to state 42 for 19 ticks, and that includes this actor when its type
                            // is above 21.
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
                        actorStun[actorIndex] = 0;
                        actorFrame[actorIndex] = 4;
                        break;

                    case 20:
                        actorStun[actorIndex] = actorStun[actorIndex] / 2;
                        actorFrame[actorIndex] = 3;
                        break;

                    default:
                        actorStun[actorIndex] = 0;
                        break;
                    }
                    if (actorTimer[actorIndex] > 15) {
                        if (actorFacing[actorIndex] == 2) {
                            // While the timer is above 15, knockback is half the timer: 10 px at
                            // 20. The left limit here is 10, not minX + 10.
                            unitX[actorIndex] += actorTimer[actorIndex] / 2;
                            if (unitX[actorIndex] > hpValue - 10) {
                                unitX[actorIndex] = hpValue - 10;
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
                    // Recoil of 2, 3 and 1 px over timers 30 to 28 nets zero. Below 20, stun drops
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
                        actorStun[actorIndex] -= 23 - actorTimer[actorIndex];
                        if (actorStun[actorIndex] < 0) {
                            actorStun[actorIndex] = -2;
                            choiceMade = true;
                            actorFrame[actorIndex] = 4;
                            actorState[actorIndex] = 80;
                            actorTimer[actorIndex] = 10;
                        }
                        needsRepaint = false;
                    }
                    clampX(actorIndex);
                    actorTimer[actorIndex]--;
                    break;

                case 45:
                case 46: {
                    int startX = unitX[actorIndex];
                    // state 46 deals double damage on hitting the screen edge
                    boolean heavyHit = actorState[actorIndex] == 46;
                    choiceMade = false;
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
                                if (heroLevels[0] == 1) {
                                    scrollX -= actorTimer[actorIndex];
                                    clampCamera();
                                    heroLevels[0] = 0;
                                }
                                if (actorState[actorIndex] == 46) {
                                    // State 46 also builds stun by 7 per moving tick.
                                    actorStun[actorIndex] += 7;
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
                            if (heroLevels[0] == 1) {
                                scrollX += actorTimer[actorIndex];
                                clampCamera();
                                heroLevels[0] = 0;
                            }
                            if (actorState[actorIndex] == 46) {
                                actorStun[actorIndex] += 7;
                            }
                        }
                        actorFrame[actorIndex] = 3;
                        if (state != 13) {
                            // startX is the position before this tick's move. propagateHit is not
                            // called in state 13.
                            propagateHit(actorIndex, startX);
                        }
                    }
                    actorTimer[actorIndex]--;
                    break;
                }

                case 47:
                    if (actorTimer[actorIndex] >= 8) {
                        // The push direction follows slot 0's facing, not this actor's own.
                        if (actorFacing[0] == 1) {
                            unitX[actorIndex] += 2;
                        } else {
                            unitX[actorIndex] -= 2;
                        }
                        actorFrame[actorIndex] = 3;
                    } else if (actorTimer[actorIndex] < 8 && actorTimer[actorIndex] >= 2) {
                        // Stun drops by 10 minus the timer: 3 at timer 7, 8 at timer 2.
                        actorStun[actorIndex] -= 10 - actorTimer[actorIndex];
                        if (actorStun[actorIndex] < 0) {
                            actorStun[actorIndex] = -2;
                        }
                        actorFrame[actorIndex] = 4;
                    } else if (actorTimer[actorIndex] < 2) {
                        // With respawns at 1, the actor is revived once as type 70 in state 42, 2
                        // px higher. Setting respawns to 2 stops a second revival, and its later
                        // death ends at the return in state 81.
                        if (respawns[actorIndex] != 1) {
                            clearEntity(actorIndex);
                        } else {
                            actorTypes[actorIndex] = 70;
                            unitX[actorIndex] = unitX[actorIndex];
                            unitY[actorIndex] = unitY[actorIndex] - 2;
                            actorState[actorIndex] = 42;
                            actorTimer[actorIndex] = 15;
                            actorDirection[actorIndex] = 0;
                            actorStun[actorIndex] = 10;
                            actorWidth[actorIndex] = 1;
                            actorFrame[actorIndex] = 0;
                            actorFacing[actorIndex] = 0;
                            actorHits[actorIndex] = 1;
                            actorCooldown[actorIndex] = 0;
                            actorHealth[actorIndex] = 0;
                            respawns[actorIndex] = 2;
                        }
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 60:
                case 61:
                case 62: {
                    actorFrame[actorIndex] = 3;
                    int offset;
                    // Offsets for timers 4 down to 1 are -3, 4, -2 and 1, netting zero. Above 4
                    // they alternate between +4 and -4.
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
                        if (unitX[actorIndex] > hpValue - 10) {
                            unitX[actorIndex] = hpValue - 10;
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
                    if (actorTimer[actorIndex] == 1) {
                        actorState[actorIndex] = 42;
                        // Entering state 42 at 27 (26 after this tick's count) skips its recoil
                        // steps at 30 to 28.
                        actorTimer[actorIndex] = 27;
                    } else {
                        actorFrame[actorIndex] = 3;
                        actorStun[actorIndex] += actorTimer[actorIndex] / 3;
                        if (actorFacing[actorIndex] == 2) {
                            unitX[actorIndex] += actorTimer[actorIndex] / 4;
                        } else {
                            unitX[actorIndex] -= actorTimer[actorIndex];
                        }
                        clampX(actorIndex);
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 72:
                    if (actorTimer[actorIndex] == 1) {
                        actorState[actorIndex] = 42;
                        actorTimer[actorIndex] = 24;
                    } else {
                        actorFrame[actorIndex] = 3;
                        actorStun[actorIndex] += actorTimer[actorIndex];
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 80:
                    switch (actorTimer[actorIndex]) {
                    case 8:
                        actorStun[actorIndex] = 0;
                        // In state 13 this turns slot 39 into type 31 in state 12 instead of
                        // costing health. Otherwise one health is lost per pass, and at zero or
                        // less the actor starts dying in state 81 for 20 ticks.
                        if (state == 13) {
                            actorTypes[39] = 31;
                            actorFrame[39] = 1;
                            actorState[39] = 12;
                        } else {
                            actorHealth[actorIndex]--;
                            if (actorState[actorIndex] != 81 && actorHealth[actorIndex] <= 0) {
                                actorStun[actorIndex] = 0;
                                actorState[actorIndex] = 81;
                                actorTimer[actorIndex] = 20;
                                actorCooldown[actorIndex] = 20;
                                actorFrame[actorIndex] = 4;
                            }
                        }
                        break;

                    case 9:
                    case 10:
                        actorStun[actorIndex] = 3;
                        break;

                    default:
                        break;
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 81:
                    actorTimer[actorIndex]--;
                    if (actorTimer[actorIndex] <= 0) {
                        if (respawns[actorIndex] != 2) {
                            updateEntity(actorIndex);
                            // A zero threshold never triggers. Stage 2 section 5 triggers twice,
                            // at 4 and then at 8, and stage 4 section 7 at 5 and then at 10,
                            // before each drops to 0. Every other section triggers once.
                            if (enemyCount >= blockGrid[stage][battleResult] && blockGrid[stage][battleResult] != 0) {
                                if (stage == 2 && battleResult == 5) {
                                    if (blockGrid[stage][battleResult] == 4) {
                                        drawTriggerSprites(0);
                                        blockGrid[stage][battleResult] = 8;
                                    } else if (blockGrid[stage][battleResult] == 8) {
                                        drawTriggerSprites(1);
                                        blockGrid[stage][battleResult] = 0;
                                    }
                                } else if (stage == 4 && battleResult == 7) {
                                    if (blockGrid[stage][battleResult] == 5) {
                                        drawTriggerSprites(0);
                                        blockGrid[stage][battleResult] = 10;
                                    } else if (blockGrid[stage][battleResult] == 10) {
                                        drawTriggerSprites(1);
                                        blockGrid[stage][battleResult] = 0;
                                    }
                                } else {
                                    drawTriggerSprites(0);
                                    blockGrid[stage][battleResult] = 0;
                                }
                            }
                            // A replacement of the same type spawns only while a key or torch is
                            // held and findEntitySlot(1) is below the section's levelLayout limit.
                            // It appears 12 px beyond the left or right screen edge.
                            if ((hasKey || hasTorch) && findEntitySlot(1) < levelLayout[stage][battleResult]) {
                                int slot = findEntitySlot(0);
                                if (randomRange(0, 2) == 1) {
                                    spawnEntity(slot, actorTypes[actorIndex], scrollX - 12, groundY + 33, 0);
                                } else {
                                    spawnEntity(slot, actorTypes[actorIndex], scrollX + getWidth() + 12, groundY + 33, 0);
                                }
                            }
                            clearEntity(actorIndex);
                            break;
                        }
                        // Reached only when the death timer has run out and respawns is 2. This
                        // returns from update, so later slots and the timed spawn at the end are
                        // skipped for this tick, and this slot is not cleared.
                        return;
                    }
                    break;

                case 90:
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
                    // Contact hits are checked only during the last three ticks.
                    if (actorTimer[actorIndex] <= 3) {
                        checkContactHit(actorIndex, 32, 10);
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 100:
                    lungeActor();
                    break;

                case 101:
                    actorTimer[actorIndex]--;
                    break;

                case 102:
                    // Nothing happens until delayTicks equals 10, while the timer keeps dropping.
                    if (actorTimer[actorIndex] <= 1 && delayTicks == 10) {
                        // Outside stage 5 sections 2 and 5, this marks the boss defeated. In those
                        // two sections, the section advances while below breakpoints[stage][0] and
                        // its events are spawned.
                        if (stage != 5 || battleResult != 2 && battleResult != 5) {
                            bossDefeated = true;
                        } else if (battleResult < breakpoints[stage][0]) {
                            battleResult++;
                            spawnStageEvents();
                        }
                        if (actorTypes[actorIndex] == 20) {
                            hasKey = false;
                        } else {
                            hasTorch = false;
                        }
                        actorFrame[actorIndex] = 4;
                        clearEntity(actorIndex);
                    }
                    actorTimer[actorIndex]--;
                    break;

                case 110:
                    if (actorFacing[actorIndex] == 2) {
                        // allyStats has two entries, so states 110 and 111 are valid only in slots
                        // 37 and 38. The entry holds the shot's horizontal offset from unitX. The
                        // step is 50 minus the timer: 40 px at timer 10, 47 px at timer 3.
                        allyStats[actorIndex - 37] -= 50 - actorTimer[actorIndex];
                    } else {
                        allyStats[actorIndex - 37] += 50 - actorTimer[actorIndex];
                    }
                    checkShotHit(actorTypes[actorIndex], unitX[actorIndex] + allyStats[actorIndex - 37], unitY[actorIndex], 8);
                    // At timer 2 or below the shot ends by setting its type to 0, without counting
                    // the timer down.
                    if (actorTimer[actorIndex] > 2) {
                        actorTimer[actorIndex]--;
                        break;
                    }
                    actorTypes[actorIndex] = 0;
                    break;

                case 111:
                    actorFrame[actorIndex]++;
                    if (actorFrame[actorIndex] > 2) {
                        actorFrame[actorIndex] = 0;
                    }
                    if (actorFacing[actorIndex] == 2) {
                        // The step is 8 minus the timer: 2 px at timer 6. A timer above 8 moves
                        // the shot the other way.
                        allyStats[actorIndex - 37] -= 8 - actorTimer[actorIndex];
                    } else {
                        allyStats[actorIndex - 37] += 8 - actorTimer[actorIndex];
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
                // Actors whose timer has run out pick their next move here.
                planEnemyMove(actorIndex);
            }
        }

        // every 20 ticks, where the section has no layout limit, spawn a column of five actors
        if (levelLayout[stage][battleResult] == 0 && animTick != 0 && animTick % 20 == 0) {
            for (int l = 0; l < 5; l++) {
                spawnEntity(findEntitySlot(0), 60 + l, scrollX + getWidth() + 12, groundY + (l + 1) * 11, 0);
            }
        }
    }


}
