import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen battle view. All per-actor arrays share one index: 0 is the player, 1 to 36 are the
 * actors swept by the player's attacks, and 37 and 38 are the shooters used by checkShotHit.
 */
public class BattleCanvas extends FullCanvas implements Runnable {

    /**
     * One row per stage and one entry per section. In moveActor, a section whose entry is 0
     * advances to the next one once the player reaches the right edge.
     */
    private static final byte[][] levelLayout = {{4, 8, 10, 5, 8}, {4, 6, 6, 10, 4}, {5, 10, 8, 5, 5, 12}, {5, 10, 10, 8, 0, 4},
            {6, 7, 8, 0, 12, 3, 0, 15}, {3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6}};
    /**
     * Base hit damage, looked up by actor type in applyHitDamage: types 31-34 use 0-3, 35-37 use
     * 4-6, 40-43 use 7-10, 20-21 use 11-12, and 5-6 use 13-14.
     */
    private static final short[] rewards = {10, 20, 30, 40, 40, 55, 60, 30, 50, 70, 90, 150, 200, 250, 300};
    private static final byte[] sequenceOrder = {3, 4, 5, 1, 2};
    private int state;
    private int frame;
    private int scrollX = 0;
    private int scrollY = 0;
    private int hpValue = 0;        // right edge of the level
    private int minX = 0;           // left edge of the level
    private int maxY = 0;           // max y position of actors
    private int groundY = 0;        // min y position of actors
    private int counter = 0;
    private int stage = 0;          // current stage
    private int battleResult = 0;   // current section within the stage
    private int animTick = 0;
    private int actorIndex = 0;
    private int selectedSlot = -1;  // -1 = none
    private byte cursorDirection = 0; // highest combo reached

    private int[] attemptCounts = new int[2];

    private int[] comboStats = new int[5]; // 1=combo bonus, 2=cap for the combo bonus

    // 1=hits in the current combo, 2=hit pending flag, 3=tens digit of the hit count, 4=units digit of the hit count,
    // 5=combo text x, 6=attack that hit, 7=combo text y, 8=milestone timer, 9=milestone tier
    private int[] hitInfo = new int[10];

    private int[] attackPoints = new int[13];   // 0=x of the far end of the player's attack
    private int[] skillLevels = new int[8];
    private int[] damageTable = new int[11];
    private int[] allyStats = new int[2];

    // per-actor data, index 0 is the player
    private int[] actorTypes = new int[40];
    private int[] unitX = new int[40];
    private int[] unitY = new int[40];
    private int[] actorWidth = new int[40];
    private int[] actorState = new int[40];
    private int[] actorTimer = new int[40];
    private int[] actorFrame = new int[40];
    private int[] actorDirection = new int[40];     // 1=right, 2=left, 3=up, 4=down
    private int[] actorFacing = new int[40];        // 1=right, 2=left
    private int[] actorHits = new int[40];
    private int[] actorCooldown = new int[40];
    private int[] actorStun = new int[40];
    private int[] actorHealth = new int[40];

    private boolean needsRepaint = false;

    // plan the next move of an enemy ----------------------------------------
    private void planEnemyMove(int index) {
        int totalMoveChance;

        switch (actorTypes[index]) {
            case 31:
            case 32:
            case 33:
            case 34:
                // Types 31 to 34 roll over 70, 80, 90 and 100, so a lower type has less room for
                // the final random branch.
                totalMoveChance = 70 + (actorTypes[index] - 31) * 10;
                break;
            default:
                totalMoveChance = 100;
                break;
        }

        int randomNumber = randomRange(0, totalMoveChance);
        if (attemptCounts[1] < 5) {
            totalMoveChance = totalMoveChance - (5 - attemptCounts[1]) * 5;
        }

        switch (actorTypes[index]) {
            case 0:
                return;
            case 20:
            case 21:
                {
                    // Player x minus actor x. A positive value means the player is to the right.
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
                        // Rolls past the threshold only react within 60 px. Farther away, the
                        // actor walks toward the player instead.
                        if (Math.abs(unitX[0] - unitX[index]) < 60) {
                            if (actorFacing[0] == actorFacing[index]) {
                                startEntityAction(actorTypes[index], unitX[index], unitY[index], actorFacing[index]);
                                actorState[index] = 101;
                                actorTimer[index] = 10;
                            } else {
                                // Zones outside 0-8 leave the state, timer and direction
                                // unchanged.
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
                            // About one step per 10 px of distance, capped at 30. For example, 250
                            // px gives 25. This branch needs at least 60 px, so the timer is at
                            // least 6.
                            actorTimer[index] = Math.min(Math.abs(unitX[index] - unitX[0]) / 10, 30);
                        }
                    }

                    // State 100 is set within 44 px, but a hit needs the tighter box of ±25 px in
                    // x and ±8 px in y.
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
                // The overlap window is uneven. With both widths 20, the half-sum is 20, and a hit
                // needs the actor-minus-player x to lie strictly between -6 and 20.
                if (unitX[index] - unitX[0] < (actorWidth[index] + actorWidth[0]) / 2 && unitX[0] - unitX[index] < (actorWidth[index] + actorWidth[0]) / 2 - 14 && Math.abs(unitY[index] - unitY[0]) < 10 && actorStun[0] < 25) {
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

                    // Types 60 and up are not clamped at the left edge in moveActor, so they can
                    // walk past the camera's left edge and be removed here.
                    if (unitX[index] < scrollX - actorWidth[index]) { // left the screen
                        clearEntity(index);
                        return;
                    }
                }

                return;
        }

        // all other actors
        if (randomNumber < totalMoveChance - 25) {
            switch (getRelativeZone(index)) {
                case 0:
                case 2:
                    actorState[index] = 12;
                    actorTimer[index] = randomRange(2, 4);
                    actorDirection[index] = 4; // down
                    // 3 - f swaps facing 1 and 2.
                    actorFacing[index] = 3 - actorFacing[0]; // opposite of the player's facing
                    break;
                case 1:
                case 7:
                    actorState[index] = 12;
                    // Moves opposite to the actor's own facing. A facing of 0, the array's start
                    // value, gives direction 3.
                    actorDirection[index] = 3 - actorFacing[index];
                    actorTimer[index] = randomRange(4, 8);
                    break;
                case 3:
                case 4:
                case 5:
                    switch (actorTypes[index]) {
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                            // Types 31-37 strike within 36 px and types 40-43 within 32 px. Other
                            // types in these zones keep their previous plan and only get the timer
                            // cut below.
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

                    if (attemptCounts[1] < 5) {
                        // Applies to whatever timer the zone set. For example, 15 drops to 10 with
                        // 0 attempts.
                        actorTimer[index] -= 5 - attemptCounts[1];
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

            // Checks use screen coordinates: within 10 px of the left border, above the top, or
            // within 16 px of the bottom.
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

        // Direction codes 1 and 2 match facing codes, so horizontal moves also turn the actor.
        // Vertical moves keep the old facing.
        if (actorDirection[index] == 2 || actorDirection[index] == 1) {
            actorFacing[index] = actorDirection[index];
        }
    }

    // ACTORS ----------------------------------------------------------------
    private void moveActor() {
        // Type 10 cycles frames 1 to 4. Every other type alternates 0 and 1.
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

        // Moving ends any stun. For the player, this re-enables hits, since applyHitDamage needs
        // stun <= 0.
        actorStun[actorIndex] = 0;

        switch (actorDirection[actorIndex]) {
            case 1:
                // The step shrinks as the timer runs down, because of truncating division. Timer
                // 10 moves 7 px and timer 1 moves 2 px.
                unitX[actorIndex] += (actorTimer[actorIndex] / 2) + 2;
                // player reached the right edge: advance to the next section of the stage
                if (levelLayout[stage][battleResult] == 0 && unitX[0] >= hpValue - 10 - (actorWidth[0]) && battleResult < breakpoints[stage][0]) {
                    battleResult++;
                    spawnStageEvents();
                }
                if (unitX[actorIndex] > (hpValue - 10)) {
                    unitX[actorIndex] = hpValue - 10;
                }
                break;
            case 2:
                unitX[actorIndex] -= (actorTimer[actorIndex] / 2) + 2;
                // Only types below 60 are held at the left edge.
                if (unitX[actorIndex] < minX + 10 && actorTypes[actorIndex] < 60) {
                    unitX[actorIndex] = minX + 10;
                }
                break;
            case 3:
                unitY[actorIndex] -= (actorTimer[actorIndex] / 2) + 2;
                // Both vertical clamps keep y within groundY..maxY.
                if (unitY[actorIndex] < groundY) {
                    unitY[actorIndex] += groundY - unitY[actorIndex];
                }
                break;
            case 4:
                unitY[actorIndex] += (actorTimer[actorIndex] / 2) + 2;
                if (unitY[actorIndex] > maxY) {
                    unitY[actorIndex] -= unitY[actorIndex] - maxY;
                }
                break;
        }

        // Decremented after the move, so the next step is slower.
        actorTimer[actorIndex]--;
    }

    private void lungeActor() {
        actorFrame[actorIndex] = 7;

        switch (actorDirection[actorIndex]) {
            case 1: { // right
                // Hits count in whole pairs. Timer 6 with 2 hits moves (6 + 20) / 2 = 13 px, while
                // 0 or 1 hit adds nothing.
                int v16 = actorTimer[actorIndex] + (actorHits[actorIndex] / 2) * 20;
                unitX[actorIndex] += v16 / 2;
                if (unitX[actorIndex] > hpValue - 10) {
                    unitX[actorIndex] = hpValue - 10;
                }

                // Uses the player's timer whatever actor is lunging. The area attack fires while
                // that timer is between 3 and 5.
                if (actorState[actorIndex] == 21 && skillLevels[4] > 0 && actorTimer[0] > 2 && actorTimer[0] < 6) {
                    areaAttackPlayer();
                }
            }
            break;
            case 2: { // left
                int v17 = actorTimer[actorIndex] + (actorHits[actorIndex] / 2) * 20;
                unitX[actorIndex] -= v17 / 2;
                if (unitX[actorIndex] < minX + 10) {
                    unitX[actorIndex] = minX + 10;
                }

                if (actorState[actorIndex] == 21 && skillLevels[4] > 0 && actorTimer[0] > 2 && actorTimer[0] < 6) {
                    areaAttackPlayer();
                }
            }
            break;
        }

        // A lunge against the actor's facing burns 3 timer ticks per step instead of 1.
        if (actorFacing[actorIndex] != actorDirection[actorIndex]) {
            actorTimer[actorIndex] -= 2;
        }

        actorTimer[actorIndex]--;
    }

    // clamp actor x to the level bounds --------------------------------------
    private void clampX(int index) {
        // Pushes the actor 6 px beyond the edge it crossed: right of hpValue, or left of 0 rather
        // than minX. Positions within 0..hpValue are kept.
        if (unitX[index] > hpValue) {
            unitX[index] = hpValue + 6;
            return;
        }
        if (unitX[index] < 0) {
            unitX[index] = -6;
            return;
        }
    }

    // clamp camera edges ---------------------------------------------------
    private void clampCamera() {
        // Keeps the view within minX..hpValue-width. If the level is narrower than the screen, the
        // left bound only wins when scrollX is below minX.
        if (scrollX < minX) {
            scrollX = minX;
        } else if (scrollX > hpValue - ((Canvas) this).getWidth()) {
            scrollX = hpValue - ((Canvas) this).getWidth();
        }
    }

    // is center strictly within range of value -------------------------------
    private boolean inRange(int value, int center, int range) {
        // Strict on both sides, so a range of 0 or less is always false. Value 10 with range 5
        // accepts centers 6 to 14.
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
        // The first call consumes the pending flag, so one attack adds at most one combo hit
        // however many actors it strikes.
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
                    // total never exceeds comboStats[2].
                    comboStats[1] += hitInfo[1];        // bonus grows with the hits in the current combo
                    if (comboStats[1] > comboStats[2]) {
                        comboStats[1] = comboStats[2];
                    }
                }

                // every ten hits
                if (hitInfo[1] % 10 == 0) {
                    hitInfo[8] = 10;
                    // Hit 10 gives tier 0, hit 20 tier 1, and hits 30, 40 and so on tier 2.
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

            // The count stops at 99, so two digits always suffice. For example, 37 gives 3 and 7.
            hitInfo[3] = hitInfo[1] / 10;    // tens digit of the hit count
            hitInfo[4] = hitInfo[1] % 10;    // units digit of the hit count
            // Midway between target and player. For example, x 100 and 60 give 80.
            hitInfo[5] = (unitX[target] + unitX[0]) / 2;  // combo text position
            hitInfo[6] = playersAttack;
            hitInfo[7] = unitY[0];
            if (cursorDirection < hitInfo[1]) {
                // The count stays at 99 or below, so it fits in a byte.
                cursorDirection = (byte) hitInfo[1];
            }

        }
    }

    // player is hit by an enemy ----------------------------------------------
    private void applyHitDamage(int index) {
        int hitDamage = 0;
        // No damage while the player is in state 82 or 70, still stunned, or when state is not 23.
        if (actorState[0] != 82 && actorState[0] != 70 && actorStun[0] <= 0 && state == 23) {

            // multiplier for hit power
            int stageMultiplier = 100 + (attemptCounts[1] * 10);

            switch (actorTypes[index]) {

                case 5:
                case 6:
                    {
                        int extraHpDamage = 20 * attemptCounts[1];

                        // hard cap
                        if (extraHpDamage > 100) {
                            extraHpDamage = 100;
                        }

                        // Types 5 and 6 read rewards 13 and 14, giving 250 and 300, plus 20 per
                        // attempt up to 100.
                        hitDamage = rewards[13 + actorTypes[index] - 5] + extraHpDamage;
                    }
                    break;

                case 10:
                    if (actorStun[0] == 0) {
                        hitDamage = 10;
                        break;
                    }
                    hitDamage = 0;
                    break;

                case 20:
                case 21:
                    {
                        int extraHpDamage = 4 * attemptCounts[1];

                        // hard cap
                        if (extraHpDamage > 20) {
                            extraHpDamage = 20;
                        }
                        // Types 20 and 21 read rewards 11 and 12, plus 4 per attempt up to 20.
                        hitDamage = rewards[11 + actorTypes[index] - 20] + extraHpDamage;
                    }
                    break;

                case 31:
                case 32:
                case 33:
                case 34:
                    hitDamage = (rewards[actorTypes[index] - 31] * stageMultiplier) / 100;
                    break;

                case 35:
                case 36:
                case 37:
                    hitDamage = (rewards[4 + actorTypes[index] - 35] * stageMultiplier) / 100;
                    break;

                case 40:
                case 41:
                case 42:
                case 43:
                    hitDamage = (rewards[7 + actorTypes[index] - 40] * stageMultiplier) / 100;
                    break;

                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                    hitDamage = (200 * stageMultiplier) / 100;
                    break;
            }

            // Types with no case, such as 0, 50 or 70, deal 0 damage but still push and stun the
            // player.
            actorHealth[0] -= hitDamage; // reduce player hp by the damage

            // push the player away
            if (actorDirection[index] == 2) {
                unitX[0] -= 2;
            } else {
                unitX[0] += 2;
            }

            // The knockback is clamped to minX..hpValue.
            if (unitX[0] < minX) {
                unitX[0] = minX;
            }
            if (unitX[0] > hpValue) {
                unitX[0] = hpValue;
            }

            // A stun of 1 blocks further hits until moveActor clears it.
            actorStun[0] = 1;
            actorHits[0] = 1;
            if (actorHealth[0] <= 0) {
                actorHealth[0] = 0;
                actorState[0] = 82;
                // State 82 blocks later hits through the guard above. Returning here skips the
                // cooldown.
                actorStun[0] = 0;
                actorTimer[0] = 20;
                actorFrame[0] = 13;
                animTick = 0;
                return;
            }

            actorCooldown[0] = 1;
        }
    }

    // reduce an actor's health ------------------------------------------------
    private void damageActor(int index, int damage) {
        // Health of non-player actors is not clamped. The attack loops skip actors at -500 or
        // below.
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

            // Types 20 and 21 enter state 102 with a 30-tick timer and cooldown instead of falling
            // through.
            if (actorTypes[index] >= 20 && actorTypes[index] <= 21) {
                actorStun[index] = 0;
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
        int index = 0;
        if (shotType == 5) {
            index = 37;
        } else if (shotType == 6) {
            index = 38;
        }

        // Only shot types 5 and 6 map to shooters 37 and 38.
        if (inRange(unitY[0], y, range)) {
            int hitX;
            if (actorFacing[index] == 2) {
                hitX = x - (range / 2);
            } else {
                hitX = x + (range / 2);
            }

            // The hit window sits range/2 ahead of the shot and is widened by the player's width
            // minus 4.
            if (inRange(unitX[0], hitX, (range / 2) + (actorWidth[0] - 4)) && actorStun[0] < 20) {
                applyHitDamage(index);

                if (actorFacing[index] == 2) {
                    // Moves by 50 minus the shooter's timer in its facing direction. For example,
                    // timer 20 gives 30.
                    allyStats[index - 37] -= 50 - actorTimer[index];
                } else {
                    allyStats[index - 37] += 50 - actorTimer[index];
                }

                actorState[index] = 111;
                actorTimer[index] = 8;
                actorFrame[index] = 0;
            }
        }

    }

    // does an actor's attack in front of it hit the player --------------------
    private void checkContactHit(int index, int width, int range) {
        // The hit zone is centered width/2 in front of the actor. For example, width 30 facing
        // right at x 100 hits a player strictly between 80 and 150.
        if (inRange(unitY[0], unitY[index], range) && actorStun[0] < 5) {
            int hitX;
            if (actorFacing[index] == 2) {
                hitX = unitX[index] - (width / 2);
            } else {
                hitX = unitX[index] + (width / 2);
            }

            if (inRange(unitX[0], hitX, (width / 2) + 20) && actorStun[0] < 20) {
                applyHitDamage(index);
            }
        }
    }

    // player attack against the actors in front of the player ----------------
    private void sweepAttack(int playerAttack) {

        // The reach is 24 px plus the player's width beyond the player's x.
        int xFront = 0; // x of the far end of the attack, in front of the player
        int damage = 0;

        if (actorFacing[0] == 2) {
            xFront = unitX[0] - 24 - actorWidth[0];
        } else if (actorFacing[0] == 1) {
            xFront = unitX[0] + 24 + actorWidth[0];
        }

        // Recorded before the state-13 exit, so it is set even when nothing is hit.
        attackPoints[0] = xFront;

        if (state == 13) {
            return;
        }
        // Stops at 36, so shooters 37 and 38 are never struck.
        for (int i = 1; i < 37; i++) { // all actors except the player
            // Skips state 81, health at -500 or below, a y gap of 9 or more, and stun of 30 or
            // more.
            if (actorState[i] == 81 || actorHealth[i] <= -500 || !inRange(unitY[i], unitY[0], 9) || actorStun[i] >= 30) {
                continue;
            }
            // only actors between the player and the end of the attack
            if ((unitX[i] >= unitX[0] && unitX[i] < xFront) || (unitX[i] <= unitX[0] && unitX[i] > xFront)) {
                if (actorTypes[i] > 21 && actorTypes[i] < 50) {
                    updateCombo(playerAttack, i);
                    switch (playerAttack) {
                        case 51:
                        case 52:
                            damageActor(i, damageTable[8]);

                            // Only actors not stunned and with health of 0 or more react. A second
                            // hit in state 60 shoves them 20 px away from the player, and clampX
                            // limits the shove.
                            if (actorStun[i] <= 0 && actorHealth[i] >= 0) {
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
                            if (actorStun[i] <= 0) {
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
                        // Stun rises by 40. That exceeds the sweep's limit of 30, so the actor is
                        // ignored by sweeps until its stun drops.
                        case 54:
                            damageActor(i, damageTable[7]);
                            actorState[i] = 72;
                            actorTimer[i] = 3 + randomRange(0, 4);
                            actorStun[i] += 40;
                            actorHits[i] = 1;
                            break;

                    }

                } else if (actorTypes[i] > 10 && actorTypes[i] <= 21) {
                    actorState[i] = 62;
                    actorCooldown[i] = 5;
                    actorTimer[i] = randomRange(2, 6);

                    // An unlisted attack code leaves damage at 0.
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
                    // The hit count copies the random timer, 2 to 5.
                    actorHits[i] = actorTimer[i];
                    damageActor(i, damage);

                } else if (actorTypes[i] >= 50 && actorTypes[i] < 70 && actorState[i] != 47) {
                    damageActor(i, damageTable[8]);
                    actorState[i] = 47;
                    actorTimer[i] = 10;
                    actorStun[i] = 10;
                    actorHits[i] = 1;
                }
            }
        }
    }

    // player attack against the actors around the player ---------------------
    private void areaAttackPlayer() {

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
                    || actorState[i] == 81 || actorStun[i] >= 25 || actorHealth[i] <= -500) {
                continue;
            }

            // Hits an actor whose span x±width overlaps the stretch between the player and
            // comboStats[3], or whose x lies between xFront and comboStats[3].
            if ((Math.min(comboStats[3], unitX[0]) - distanceBetweenAttackers < unitX[i] + actorWidth[i]
                    && Math.max(unitX[0], comboStats[3]) + distanceBetweenAttackers > unitX[i] - actorWidth[i])
                    || ((unitX[i] >= xFront && unitX[i] <= comboStats[3])
                    || (unitX[i] <= xFront && unitX[i] >= comboStats[3]))
                    ) {

                if (actorTypes[i] > 21 && actorTypes[i] < 50) {

                    // The player's state is passed as the attack code.
                    updateCombo(actorState[0], i);
                    actorFacing[i] = 3 - actorFacing[0]; // face the player
                    actorState[i] = 40;
                    actorHits[i] = 1;
                    actorTimer[i] = 13;
                } else if (actorTypes[i] > 10 && actorTypes[i] <= 21) {
                    if (actorStun[i] < 30) {
                        actorState[i] = 62;
                        actorCooldown[i] = 5;
                        actorTimer[i] = 5;
                        actorHits[i] = 5;
                    }
                } else if (actorTypes[i] >= 50 && actorTypes[i] < 70 && actorState[i] != 47) {
                    actorState[i] = 47;
                    actorTimer[i] = 10;
                    actorStun[i] = 10;
                    actorHits[i] = 1;
                }

                // Every actor in range takes this damage, whatever branch ran above.
                damageActor(i, damageTable[6]);
            }
        }
    }

    // a hit actor strikes the actors between it and checkDistanceSpace --------
    private void propagateHit(int index, int checkDistanceSpace) {

        for (int i = 1; i < 37; i++) {
            // Skips the hit actor itself, state 81, a stun not within 14 of the hit actor's, an x
            // not strictly between the hit actor and checkDistanceSpace, and a y gap of 7 or more.
            if (i == index
                    || actorState[i] == 81 || !inRange(actorStun[i], actorStun[index], 14)
                    || (unitX[i] >= checkDistanceSpace || unitX[i] <= unitX[index]) && (unitX[i] <= checkDistanceSpace || unitX[i] >= unitX[index])
                    || !inRange(unitY[i], unitY[index], 7))
            {
                continue;
            }

            updateCombo(actorState[0], i); // register hit combo
            actorFacing[i] = actorFacing[index];
            if (needsRepaint) {
                damageActor(i, damageTable[4]);
            } else {
                damageActor(i, damageTable[9]);
            }

            if (actorTypes[i] >= 50 && actorTypes[i] < 70) {

                // An actor already in state 47 still takes the damage above but keeps its state.
                if (actorState[i] == 47) {
                    continue;
                }
                actorState[i] = 47;
                actorTimer[i] = 10;
                actorStun[i] = 10;
                actorHits[i] = 1;

            } else if (actorTypes[i] > 21 && actorTypes[i] < 50) {
                // stun grows with the distance to the hit actor
                actorState[i] = 72;
                // For example, 45 px away gives a timer of 6, and stun grows by 6.
                actorTimer[i] = 2 + (Math.abs(unitX[index] - unitX[i]) / 10);
                actorStun[i] += 2 + (Math.abs(unitX[index] - unitX[i]) / 10);
                actorHits[i] = 1;
            } else if (actorTypes[i] <= 21 && actorTypes[i] > 10) {
                // Types 11-21 take damageTable[4] on top of the damage above.
                damageActor(i, damageTable[4]);
                actorState[i] = 62;
                actorTimer[i] = 12;
                actorHits[i] = 5;
                actorCooldown[i] = 12;
            }

        }
    }

}
