package game.sprite;

// The game's data tables: one row per sprite state (0 hero, 5 egg, 8 summoned skeleton, the rest enemies),
// one animation set, the attack tables, the skills' growth and the layout of the /_IntN.cpp level files.
public class Tables {
    // person (sprite sheet) of each state
    static byte[] kinds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 11};
    /**
     * Every state uses frame set 0, the only set in animations; any other index would be out of
     * bounds there.
     */
    static byte[] frameSets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // hit points, physical and magic defence, weight, shadow, score and HUD portrait of each state
    static int[] hitPoints = {2000, 100, 120, 90, 90, 100, 110, 300, 500, 250, 130, 100, 120, 300, 110};
    static int[] defenses = {10, 10, 12, 8, 8, 10, 8, 14, 12, 14, 12, 10, 10, 12, 10};
    static int[] magicDefenses = {10, 10, 10, 12, 10, 10, 14, 14, 10, 12, 10, 10, 12, 14, 10};
    static int[] weights = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static int[] shadowTypes = {0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    static int[] scores = {0, 100, 120, 120, 120, 50, 150, 300, 150, 300, 150, 120, 150, 400, 120};
    static int[] portraits = {51, 51, 52, 53, 54, 55, 56, 57, 58, 59, 51, 52, 53, 56, 52};
    // ticks per animation frame: state 10 swings slower than the hero gets up from a blow, so that it can be fought
    // when it is frenzied (special 3)
    static int[] ticksPerFrame = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 2, 2, 2, 2};
    // {max x speed, max y speed} while walking
    static int[][] maxSpeeds = {{6, 3}, {4, 2}, {4, 2}, {4, 2}, {4, 2}, {0, 0}, {4, 2}, {4, 2}, {5, 2},
            {6, 2}, {4, 2}, {4, 2}, {4, 2}, {4, 2}, {4, 2}};
    // {dx, dy} within which the AI starts attack phase 2 (row 0) or 3 (row 1)
    static int[][][] aimRanges = {{{30, 8}, {30, 8}}, {{30, 8}, {30, 8}}, {{30, 8}, {30, 8}},
            {{100, 10}, {60, 10}}, {{110, 8}, {30, 8}}, {{30, 8}, {30, 8}}, {{100, 10}, {120, 20}},
            {{30, 8}, {110, 8}}, {{30, 8}, {30, 8}}, {{30, 8}, {40, 8}}, {{30, 8}, {30, 8}}, {{30, 8}, {30, 8}},
            {{100, 8}, {30, 8}}, {{100, 10}, {120, 20}}, {{30, 8}, {30, 8}}};
    // attack table of each state and phase (0 harmless, 1 melee, 2 shot); the AI reads phases 2 and 3
    static int[][] hitTableIds = {
            {0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Null until init, which makes it the same array as hitTableIds, so a change made through
     * either name shows in both.
     */
    static int[][] aiTable;
    // {damage (<0 a shot), hit cell (-1 the body), x, y} of each frame of an attack
    static int[][][] hitFrames = {{},
            {{0, -1, 0, 0}, {20, -1, 0, 0}, {0, -1, 0, 0}, {0, -1, 0, 0}, {20, -1, 0, 0}, {0, -1, 0, 0}},
            {{0, -1, 0, 0}, {-20, -1, 0, 0}, {0, -1, 0, 0}, {0, -1, 0, 0}, {-20, -1, 0, 0}, {0, -1, 0, 0}}};
    // [frame set][phase][frame] = {image, dx, dy}
    static int[][][][] animations = {{
            {{0, 0, 0}},
            {{0, 0, 0}, {1, 0, 0}},
            {{1, 0, 0}, {2, 4, 0}, {0, 0, 0}},
            {{2, 0, 0}, {3, 4, 0}, {0, 0, 0}},
            {{1, 0, 0}, {3, 4, 6}, {0, 0, 0}},
            {{2, 0, 0}, {1, 4, 0}, {0, 0, 0}},
            {{1, 0, 0}, {2, 2, 0}, {3, 2, 0}, {1, 0, 0}, {2, 2, 0}, {0, 0, 0}},
            {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {0, 0, 0}},
            {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {0, 0, 0}},
            {{1, -2, 0}, {1, -2, 0}, {0, 0, 0}},
            {{1, -4, 4}, {1, -4, 8}, {1, -2, 4}, {0, 0, 0}},
            {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}},
            {{1, -2, 6}, {1, -2, 12}, {1, -2, 14}, {1, -2, 12}, {1, -2, 6}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0},
                    {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}},
            {{0, 0, 0}, {1, 0, 0}}}};
    // [person][image] = {width, height, anchor x, y offset, body left, body right}
    static int[][][] frameBounds;
    /**
     * Null until init, which makes it the same array as frameBounds, so an edit through either
     * name shows in both.
     */
    static int[][][] bodyOffsets;
    // {base, per level} of each skill's damage, power cost and duration
    static int[][][] stepTable = {{{30, 10}, {20, 5}, {0, 0}}, {{40, 10}, {30, 5}, {24, 4}},
            {{0, 0}, {40, 5}, {100, 20}}, {{0, 0}, {50, 5}, {300, 60}}};
    // [chapter][area][block][row]: ints of each row of /_IntN.cpp
    static int[][][][] levelSizes = {
            {{{4, 2}, {2, 4}, {2, 4, 4}}, {{4, 2}, {2, 4, 4}, {2, 4, 4, 4}}, {{4, 1}, {2, 4, 4}}},
            {{{4, 2}, {2, 4, 4}}, {{4, 2}, {2, 4, 4, 4, 4}, {2, 4}}, {{4, 2}, {2, 4, 4}}, {{4, 2}, {2, 4, 4}, {2, 4, 4}}},
            {{{4, 2}, {2, 4}, {2, 4, 4, 4}}, {{4, 2}, {2, 4, 4}}},
            {{{4, 2}, {2, 4, 4}, {2, 4, 4}}, {{4, 2}, {2, 4, 4}}, {{4, 2}, {2, 4, 4, 4}}},
            {{{4, 2}, {2, 4, 4}}, {{4, 1}, {2, 4, 4}}, {{4, 2}, {2, 4}, {2, 4, 4, 4}}},
            {{{4, 2}, {2, 4, 4}, {2, 4, 4}}, {{4, 2}, {2, 4, 4}}},
            {{{4, 1}, {2, 4, 4}}, {{4, 2}, {2, 4, 4, 4, 4}}, {{4, 1}, {2, 4, 4}}, {{4, 2}, {2, 4}, {2, 4, 4}, {2, 4, 4, 4}}},
            {{{4, 3}, {2, 4, 4, 4}}, {{4, 2}, {2, 4, 4}}, {{4, 2}, {2, 4, 4}, {2, 4, 4}}}};
    static int[][][][][] levelData;
    static int[][] frameSizes;
    static int[][][] imageSizes;

    /**
     * Must run before frameBounds, bodyOffsets or aiTable is read, since until then they are null.
     */
    static void init() {
        // Image count of each person, indexed like kinds: 14 rows for persons 0 to 13, and 13 is
        // the highest value in kinds.
        int[] images = {43, 13, 7, 6, 6, 11, 12, 21, 12, 12, 7, 4, 6, 12};
        frameBounds = new int[images.length][][];
        for (int person = 0; person < images.length; person++) {
            frameBounds[person] = new int[images[person]][];
            for (int image = 0; image < images[person]; image++) {
                // Each image gets its own array, all with the same values: a 32×48 frame anchored
                // at x 16, its middle, with the body from 8 to 24, the central 16 pixels.
                frameBounds[person][image] = new int[]{32, 48, 16, 0, 8, 24};
            }
        }
        // Both names hold the same outer array, not a copy.
        bodyOffsets = frameBounds;
        aiTable = hitTableIds;
    }
}
