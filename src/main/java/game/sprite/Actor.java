/*
 * Moves a timed sprite using the rows of StoryData.animationFrames for its state. Row 0 holds
 * speed, jump step, knock, depth and hit half-size, and each later row holds up to three drawable
 * parts as (cell, dx, dy) triples. init or initTargeted arms the sprite. Each update call then
 * moves it along its input, recomputes its horizontal span (top..bottom) and depth band
 * (boxTop..boxBottom), and mirrors the part positions by direction. It also steps the frame and
 * counts timer down until state falls back to 0.
 */
package game.sprite;

import game.data.StoryData;

public class Actor extends SpriteBase {
    public int damage, baseSpeed, jumpCount, knock, depth, spareC, hitHalf, owner, animStep, frameSprite, partX, partY, inputA;
    public int hasPart2, part2Cell, part2X, part2Y, inputB, hasPart3, part3Cell, part3X, part3Y, inputC, animIndex, hitType;
    boolean animate;

    public void init(int state, int damage, int owner, int facing, int x, int offsetY, int y, int life, int hitType, boolean animate) {
        this.kind = this.state = (byte) state;
        this.damage = damage;
        this.owner = owner;

        this.input = (byte) facing;
        this.timer = life;
        this.x = x;
        this.offsetY = offsetY;
        this.y = y;
        this.hitType = hitType;

        // Row 0 of the state's table is a header rather than a frame, which is why animIndex
        // starts at 1.
        this.baseSpeed = StoryData.animationFrames[state][0][0];
        this.jumpCount = StoryData.animationFrames[state][0][1];
        this.knock = StoryData.animationFrames[state][0][2];
        this.depth = StoryData.animationFrames[state][0][3];
        this.hitHalf = StoryData.animationFrames[state][0][4];

        this.animate = animate;

        this.animIndex = 1;
    }

    /**
     * Takes depth and hitHalf directly and leaves baseSpeed, jumpCount and knock with whatever
     * this object held before, which is zero if they were never set.
     */
    public void initTargeted(int state, int damage, int owner, int facing, int x, int offsetY, int y, int depth, int hitHalf, int life, int hitType, boolean animate) {
        this.kind = this.state = (byte) state;
        this.damage = damage;
        this.owner = owner;

        this.input = (byte) facing;
        this.timer = life;
        this.x = x;
        this.offsetY = offsetY;
        this.y = y;
        this.hitType = hitType;
        this.animate = animate;
        this.depth = depth;
        this.hitHalf = hitHalf;

        this.animIndex = 1;
    }

    public void update() {
        // -99 marks a part as absent, and it is replaced by 1 below only when the frame row is
        // long enough.
        this.hasPart2 = -99;
        this.hasPart3 = -99;
        this.animStep = 1;
        this.inputA = this.input;
        this.inputB = this.input;
        this.inputC = this.input;

        visible = animate;

        if (visible) {
            frameSprite = StoryData.animationFrames[state][animIndex][0];
            // Six entries hold two (cell, dx, dy) triples and nine entries hold three.
            if (StoryData.animationFrames[state][animIndex].length >= 6) {
                this.hasPart2 = 1;
                this.part2Cell = StoryData.animationFrames[state][animIndex][3];
            }
            if (StoryData.animationFrames[state][animIndex].length == 9) {
                this.hasPart3 = 1;
                this.part3Cell = StoryData.animationFrames[state][animIndex][6];
            }
        }

        switch (this.input) {
            // While moving, the span trails behind x by depth, and a zero speed puts it ahead of x
            // instead. Example: x 100, depth 30 and speed 4 give x 96 and span 96..126, while
            // speed 0 gives 70..100.
            case LEFT:
                x -= baseSpeed;
                top = x;
                bottom = x + depth;
                if (baseSpeed == 0) {
                    bottom = x;
                    top = x - depth;
                }
                if (visible) {
                    partX = x - StoryData.animationFrames[state][animIndex][1];
                    partY = offsetY + StoryData.animationFrames[state][animIndex][2];
                    if (hasPart2 == 1) {
                        part2X = x - StoryData.animationFrames[state][animIndex][4];
                        part2Y = offsetY + StoryData.animationFrames[state][animIndex][5];
                    }
                    if (hasPart3 == 1) {
                        part3X = x - StoryData.animationFrames[state][animIndex][7];
                        part3Y = offsetY + StoryData.animationFrames[state][animIndex][8];
                    }
                }
                break;
            case RIGHT:
                x += baseSpeed;
                bottom = x;
                top = x - depth;
                if (baseSpeed == 0) {
                    top = x;
                    bottom = x + depth;
                }
                if (visible) {
                    partX = x + StoryData.animationFrames[state][animIndex][1];
                    partY = offsetY + StoryData.animationFrames[state][animIndex][2];
                    if (hasPart2 == 1) {
                        part2X = x + StoryData.animationFrames[state][animIndex][4];
                        part2Y = offsetY + StoryData.animationFrames[state][animIndex][5];
                    }
                    if (hasPart3 == 1) {
                        part3X = x + StoryData.animationFrames[state][animIndex][7];
                        part3Y = offsetY + StoryData.animationFrames[state][animIndex][8];
                    }
                }
                break;
            case JUMP:
                // A positive jumpCount lowers offsetY and grows by 2 on each call once offsetY is
                // under 180. From 182 with step 4, offsetY goes to 178 and the step becomes 6.
                offsetY -= jumpCount;
                if (jumpCount > 0) {
                    if (offsetY < 180) {
                        jumpCount += 2;
                    }
                }
                bottom = x + depth;
                top = x - depth;

                partX = x;
                // On landing, state 2 becomes state 3 for 5 ticks, and the increment below turns
                // animIndex 0 into 1, the first real frame.
                if (offsetY <= 0) {
                    offsetY = 0;
                    if (this.state == 2) {
                        this.state = 3;
                        this.timer = 5;
                        this.animIndex = 0;
                    }
                }
                partY = offsetY;
                if (visible) {
                    if (hasPart2 == 1) {
                        part2X = x;
                        part2Y = offsetY;
                    }
                }
                break;
            default:
                break;
        }
        this.boxTop = y - this.hitHalf;
        this.boxBottom = y + this.hitHalf;

        this.animIndex++;
        // animIndex wraps to 1, never 0, so the header row is never used as a frame.
        if (this.animIndex == StoryData.animationFrames[state].length) {
            this.animIndex = 1;
        }

        this.timer--;
        if (this.timer <= 0) {
            this.state = 0;
            visible = false;
        }
        // Copying state into kind last makes an expired sprite report kind 0.
        kind = state;
    }

}
