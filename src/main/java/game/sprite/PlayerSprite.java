/*
 * Runs a table-driven fighter whose stats, animation rows and hit frames come from Tables entries
 * picked by state, with state 0 also scaled by level through StoryData.levelStats. setState loads
 * a state's stats and resets its counters. Each handleCommand call decides by priority whether the
 * requested phase replaces the running one, then calls tick. tick runs applyFrame, picks the image
 * and runs updateMotion on a frame's first tick, then rebuilds the attack and hurt boxes in
 * updateHit. phase, seqIndex, frameTick and phaseTicks carry progress between calls.
 */
package game.sprite;

import game.data.StoryData;

public class PlayerSprite extends SpriteBase {
    /**
     * Phase numbers index priority, repeatFlags, the columns of hitTableIds and the second level
     * of Tables.animations.
     */
    public static final byte PHASE_0 = 0;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;
    public static final byte PHASE_3 = 3;
    public static final byte PHASE_4 = 4;
    public static final byte PHASE_5 = 5;
    public static final byte PHASE_6 = 6;
    public static final byte PHASE_7 = 7;
    public static final byte PHASE_8 = 8;
    public static final byte PHASE_9 = 9;
    public static final byte PHASE_10 = 10;
    public static final byte PHASE_11 = 11;
    public static final byte PHASE_12 = 12;
    public static final byte PHASE_13 = 13;

    byte frameSet;
    int velocityX, spareA, velocityY, maxSpeedX, spareB, maxSpeedY, spareC;
    int spareD, phase, imageId, frameIndex, phaseTicks, ticksPerFrame;
    int seqIndex, frameTick, phaseTotal, queued, cooldown, maxHp;
    int hp, defense, magicDefense, spareE, spareF, maxEnergy, attackPower;
    int spareG, spareH, hurtTimer, score, spareI, level, shadowType;

    /**
     * Counts down by one per tick in applyFrame and stops at 0.
     */
    int delay = 0;
    /**
     * Horizontal attack span, where -1000 on both sides means no attack this tick.
     */
    int hitLeft, hitRight, hitTop, hitBottom;
    int weight;
    int[][] aimRanges;

    int hitKind, hitCell, hitX, hitY, hitFacing;
    int hurtKind, hurtCell, hurtX, hurtY, hurtFacing;

    boolean turnPending, turnRequested, flagC;

    int maxPhaseTicks, delayMax, lastAttack, spareJ, attackId;

    int[] extras;
    int spareK, spawnGroup = -1, spareL = 0, pendingAction;

    byte moveX, moveY;
    int target, targetPreference;
    int aiMode, thinkTimer, nextAction, reserve, command, attackMode, dropKind, eggTimer, energy, edgeX, timeLeft, bossFlag, lastHitBy;

    /**
     * Indexed by phase number, and a command with higher priority than the running phase cuts into
     * it.
     */
    byte[] priority = {15, 10, 20, 20, 20, 20, 20, 43, 43, 40, 42, 35, 45, 20};
    /**
     * Only phase 9 restarts when reissued while running, and setState clears that flag for state 0
     * on this object only.
     */
    byte[] repeatFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};

    public void setState(byte state) {
        this.state = state;
        frameIndex = 0;
        this.kind = Tables.kinds[state];
        this.frameSet = Tables.frameSets[state];
        spareC = 0;
        this.phase = 0;
        queued = 0;

        maxHp = Tables.hitPoints[state];
        this.hp = maxHp;
        defense = Tables.defenses[state];
        magicDefense = Tables.magicDefenses[state];
        shadowType = Tables.shadowTypes[state];
        this.weight = Tables.weights[state];

        aimRanges = Tables.aimRanges[state];

        maxSpeedX = Tables.maxSpeeds[state][0];
        maxSpeedY = Tables.maxSpeeds[state][1];

        ticksPerFrame = Tables.ticksPerFrame[state];
        seqIndex = 0;

        // levelStats is read at level-1, so a level of 0 is raised to 1 first.
        if (state == 0) {
            if (level == 0) {
                level = 1;
            }
            maxEnergy = StoryData.levelStats[level - 1][1];
            delayMax = 50;
            repeatFlags[9] = 0;
        } else {
            delayMax = 16;
        }

        timer = delayMax;

        if (state != 0) {
            score = Tables.scores[state];
        }
        facing = LEFT;
        cooldown = 0;
        pendingAction = 0;
        active = true;
        visible = true;
        target = -1;
        targetPreference = -1;
        // -5 is the floor that updateHit counts hurtTimer down to, so the phase 9/10 hurt marker
        // starts off.
        hurtTimer = -5;
        lastAttack = 0;
    }

    public void handleCommand(int command) {
        // A finished phase, with phaseTicks at or below 0, yields to any command. Otherwise a
        // higher priority interrupts: command 2 (20) cuts into phase 1 (10), but 9 (40) cannot cut
        // into 7 (43). Command 1 ranks below phase 0, so the last branch lets it replace phase 0
        // explicitly.
        if (phaseTicks <= 0) {
            startPhase(command);
        } else if (priority[command] > priority[this.phase]) {
            startPhase(command);
        } else {
            if (command == this.phase) {
                if (repeatFlags[command] > 0) {
                    startPhase(command);
                }
            } else if (command == 1 && this.phase == 0) {
                startPhase(command);
            }
        }
        tick();
    }

    public void startPhase(int phase) {
        this.phase = phase;
        frameIndex = 0;
        seqIndex = 0;
        frameTick = 0;
        // Phase 12 lasts one tick per frame because applyFrame resets frameTick every tick, while
        // other phases last ticksPerFrame ticks per frame, for example 3 ticks × 4 frames = 12
        // ticks.
        if (this.phase == 12) {
            this.phaseTicks = Tables.animations[frameSet][12].length;
        } else {
            this.phaseTicks = ticksPerFrame * Tables.animations[frameSet][phase].length;
        }
        phaseTotal = this.phaseTicks;
        // Phases 2 through 8 each start with a new attackId.
        if (this.phase >= 2 && this.phase <= 8) {
            attackId++;
        }
    }

    public void tick() {
        this.applyFrame();
        // The image and motion change only on a frame's first tick.
        if (frameTick == 0) {
            imageId = Tables.animations[frameSet][this.phase][seqIndex][0];
            frameIndex = seqIndex;
            updateMotion();
        }
        updateHit();
        // seqIndex moves on right after the first tick, so the remaining ticks of that frame read
        // the next row in applyFrame and updateHit. It wraps to 0, so sequences loop.
        if (frameTick == 0)
        {
            seqIndex++;
            if (seqIndex >= Tables.animations[frameSet][this.phase].length) {
                seqIndex = 0;
            }
        }
        frameTick++;
        if (frameTick >= ticksPerFrame) {
            frameTick = 0;
        }
        // phaseTicks keeps falling below 0 while the animation loops, and handleCommand treats
        // that as finished.
        this.phaseTicks--;
    }

    private void updateMotion() {
        switch (this.phase) {
            // Walking speeds up by 2 per frame to maxSpeedX and first drops to 0 when reversing.
            // With maxSpeedX 5 going left, the velocity runs -2, -4, then -5.
            case PHASE_1:
                switch (this.input) {
                    case SpriteBase.LEFT:
                        this.facing = SpriteBase.LEFT;
                        if (velocityX > 0) {
                            velocityX = 0;
                        }
                        if (velocityX >= -maxSpeedX + 2) {
                            velocityX -= 2;
                        } else {
                            velocityX = -maxSpeedX;
                        }
                        x += velocityX;
                        break;
                    case SpriteBase.RIGHT:
                        this.facing = SpriteBase.RIGHT;
                        if (velocityX < 0) {
                            velocityX = 0;
                        }
                        if (velocityX <= maxSpeedX - 2) {
                            velocityX += 2;
                        } else {
                            velocityX = maxSpeedX;
                        }
                        x += velocityX;
                        break;
                    // Vertical speed grows by 1 per frame and holds at maxSpeedY, so maxSpeedY 3
                    // gives -1, -2, -3, -3.
                    case SpriteBase.UP:
                        if (velocityY > 0) {
                            velocityY = 0;
                        }
                        if (velocityY >= -maxSpeedY + 1) {
                            velocityY--;
                        }
                        y += velocityY;
                        break;
                    case SpriteBase.DOWN:
                        if (velocityY < 0) {
                            velocityY = 0;
                        }
                        if (velocityY <= maxSpeedY - 1) {
                            velocityY++;
                        }
                        y += velocityY;
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_6:
                // Every third frame after the first (3, 6, ...) gets a new attackId.
                if (seqIndex > 0) {
                    if ((seqIndex % 3) == 0) {
                        attackId++;
                    }
                }
                break;
            case PHASE_13:
                // State 5 at half hp or less shows image 1 in place of image 0.
                if (this.state == 5 && this.hp <= (maxHp >> 1)) {
                    if (imageId == 0) {
                        imageId = 1;
                    }
                }
                break;
            default:
                break;
        }
        // Column 1 of the frame row moves x forward along input, or along facing when the input is
        // idle.
        if (this.input == SpriteBase.RIGHT || ((this.facing == SpriteBase.RIGHT) && (this.input == SpriteBase.IDLE))) {
            x += Tables.animations[frameSet][this.phase][seqIndex][1];
        } else {
            if ((this.input == SpriteBase.LEFT) || ((this.facing == SpriteBase.LEFT) && (this.input == SpriteBase.IDLE))) {
                x -= Tables.animations[frameSet][this.phase][seqIndex][1];
            }
        }
        // horizontal extents of the current image, mirrored by facing
        if (this.facing == SpriteBase.RIGHT) {
            // frameBounds columns are 0 width, 2 anchor distance from x, and 4 and 5 an inner
            // span. Example: x 100, width 40, anchor 15 and inner 10..30 give left 85, right 125,
            // top 95 and bottom 115 when facing right. Facing left gives 75, 115, 85 and 105, the
            // mirror about x.
            left = x - Tables.frameBounds[this.kind][imageId][2];
            right = left + Tables.frameBounds[this.kind][imageId][0];
            top = left + Tables.frameBounds[this.kind][imageId][4];
            bottom = left + Tables.frameBounds[this.kind][imageId][5];
        } else if (this.facing == SpriteBase.LEFT) {
            right = x + Tables.frameBounds[this.kind][imageId][2];
            left = right - Tables.frameBounds[this.kind][imageId][0];
            top = right - Tables.frameBounds[this.kind][imageId][5];
            bottom = right - Tables.frameBounds[this.kind][imageId][4];
        }
        // boxTop..boxBottom is a fixed 10-unit band around y.
        boxTop = y - 5;
        boxBottom = y + 5;
    }

    private void applyFrame() {
        if (delay > 0) {
            delay--;
        }

        // Only phases 1, 9, 10 and 12 keep the input direction across ticks, and every other phase
        // acts on IDLE.
        if ((this.phase != 1) && (this.phase != 12) && (this.phase != 9) && (this.phase != 10)) {
            this.input = SpriteBase.IDLE;
        }
        // offsetY is rebuilt from the frame row on every tick rather than accumulated.
        offsetY = 0;
        offsetY += Tables.animations[frameSet][this.phase][seqIndex][2];
        if (this.state == 8) {
            shadowType = 1;
        }
        if (this.state == 5) {
            shadowType = 1;
        }
        switch (this.phase) {
            case PHASE_3:
                if (this.state == 8) {
                    if ((seqIndex % 2) == 0) {
                        shadowType = 2;
                    }
                }
                break;
            case PHASE_4:
                if (this.state == 7) {
                    // For state 7, this adds 20 hp on every tick of phase 4.
                    this.hp += 20;
                }
                break;
            case PHASE_12:
                // Setting input opposite to facing makes updateMotion push x backwards while
                // facing stays the same. Zeroing frameTick makes every tick a frame start.
                this.input = facing == SpriteBase.LEFT ? SpriteBase.RIGHT : SpriteBase.LEFT;
                frameTick = 0;
                break;
            case PHASE_13:
                if (this.state == 5) {
                    shadowType = -1;
                }
                break;
            default:
                break;
        }
    }

    // computes the attack box and the secondary (hurt) box of the current frame
    private void updateHit() {
        // hitFrames row layout: 0 power, 1 attack cell or -1, 2 x offset, 3 y offset, and
        // optionally 4 hurt cell with 5 and 6 its offsets. The x offsets count from left when
        // facing right and from right when facing left. A kind of -99 and edges of -1000 mean
        // nothing is active.
        offsetY -= Tables.frameBounds[this.kind][imageId][3];
        attackPower = 0;
        hitKind = -99;
        hurtKind = -99;
        hitLeft = -1000;
        hitRight = -1000;
        // An id at or below 0 means this state has no hit table for the phase.
        if (Tables.hitTableIds[this.state][this.phase] > 0) {
            attackPower = Tables.hitFrames[Tables.hitTableIds[this.state][this.phase]][seqIndex][0];
            // For state 0, a positive power gains the level bonus, and level is at least 1 after
            // setState.
            if ((this.state == 0) && (attackPower > 0))
            {
                attackPower += StoryData.levelStats[level - 1][4];
            }
            hitCell = Tables.hitFrames[Tables.hitTableIds[this.state][this.phase]][seqIndex][1];
            if (hitCell != -1) {
                hitKind = this.kind;
                hitFacing = this.facing;
                if (hitFacing == SpriteBase.RIGHT) {
                    // The box runs from the back edge to the far end of the attack cell. left 85,
                    // offset 20 and cell width 30 give 85..135, and facing left with right 115
                    // gives 65..115.
                    hitX = left + Tables.hitFrames[Tables.hitTableIds[this.state][this.phase]][seqIndex][2];
                    hitRight = hitX + Tables.frameBounds[this.kind][hitCell][0];
                    hitLeft = left;
                } else if (hitFacing == SpriteBase.LEFT) {
                    hitX = right - Tables.hitFrames[Tables.hitTableIds[this.state][this.phase]][seqIndex][2];
                    hitLeft = hitX - Tables.frameBounds[this.kind][hitCell][0];
                    hitRight = right;
                }
            } else {
                // Without a cell, the body's inner span becomes the attack span: with the bounds
                // example above, that is 95..125 facing right and 75..105 facing left.
                hitFacing = this.facing;
                if (hitFacing == SpriteBase.RIGHT) {
                    hitLeft = top;
                    hitRight = right;
                } else if (hitFacing == SpriteBase.LEFT) {
                    hitRight = bottom;
                    hitLeft = left;
                }
            }
            hitTop = y - 5;
            hitBottom = y + 5;
            hitY = offsetY + Tables.hitFrames[Tables.hitTableIds[this.state][this.phase]][seqIndex][3];
            // Hurt data is optional. hurtKind stays -99 when its cell is -1, although the position
            // and facing are still set.
            if (Tables.hitFrames[Tables.hitTableIds[this.state][this.phase]][seqIndex].length > 4) {
                hurtCell = Tables.hitFrames[Tables.hitTableIds[this.state][this.phase]][seqIndex][4];
                if (hurtCell != -1) {
                    hurtKind = this.kind;
                }
                hurtFacing = this.facing;
                if (hurtFacing == SpriteBase.RIGHT) {
                    hurtX = left + Tables.hitFrames[Tables.hitTableIds[this.state][this.phase]][seqIndex][5];
                } else if (hurtFacing == SpriteBase.LEFT) {
                    hurtX = right - Tables.hitFrames[Tables.hitTableIds[this.state][this.phase]][seqIndex][5];
                }
                hurtY = offsetY + Tables.hitFrames[Tables.hitTableIds[this.state][this.phase]][seqIndex][6];
            }
        }
        // In phases 9 and 10, a positive hurtTimer overrides the hurt box with kind -2 and cell
        // hurtTimer-1 at a fixed height of 25, facing against input. With hurtTimer 3, the cells
        // run 2, 1, 0 over three ticks, and the last is shifted 8 behind facing. The timer then
        // falls to -5 and stays there.
        if ((this.phase == 9) || (this.phase == 10)) {
            if (hurtTimer > 0) {
                hurtKind = -2;
                hurtCell = hurtTimer - 1;
            }
            hurtX = x;
            hurtY = 25;
            hurtFacing = this.input == SpriteBase.RIGHT ? SpriteBase.LEFT : SpriteBase.RIGHT;
            if (hurtTimer == 1) {
                hurtX = this.facing == SpriteBase.RIGHT ? hurtX - 8 : hurtX + 8;
            }
            if (hurtTimer > -5) {
                hurtTimer--;
            }
        }
    }
}
