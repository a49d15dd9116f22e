/*
 * Runs the game's frame loop on its own thread and draws every screen of the game onto a Nokia
 * full-screen canvas. The constructor creates the LevelScreen engine with this canvas, copies the
 * screen size from it, sets up one ripple strip along the bottom edge and then starts the loop
 * thread. Each pass of run() ticks the engine, forces a synchronous repaint and sleeps out the
 * rest of a frame budget. paint() caches the Graphics, its DirectGraphics wrapper and a small
 * font, then hands control to engine.stepState(); the draw methods use those cached objects, so
 * they work only during a paint call. Most draw methods read their values from the int array the
 * engine installs with setState, and its indices mean different things on different screens. Key
 * events are turned into small action codes by mapKey and passed to the engine.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.data.StoryData;
import game.sprite.ImageLoader;
import game.sprite.LevelScreen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extending FullCanvas gives the game the whole display with no command area, so soft keys arrive
 * as plain key codes in keyPressed. Implementing ImageLoader supplies loadImage, and Runnable
 * supplies the loop body for the thread that the constructor starts.
 */
public class GameCanvas
        extends FullCanvas
        implements ImageLoader, Runnable {

    // ================================================================
    //  INSTANCE FIELDS
    // ================================================================

    LevelScreen engine;
    /**
     * The owning MIDlet, kept from the constructor; shutdown itself goes through the static
     * GameMIDlet.quit() at the end of run().
     */
    GameMIDlet midlet;

    public String appName;
    public String appVersion;
    public String appVendor;

    /**
     * Target frame length in milliseconds. run() sets it back to 60 at the start of every frame,
     * and drawFlashEffect can raise it to 300 during that frame's paint, which stretches only that
     * one frame's sleep.
     */
    public int frameTime = 60;
    /**
     * Screen size and centre, copied from the engine once in the constructor; the draw methods
     * position everything from these values and nothing here refreshes them afterwards.
     */
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;

    /**
     * Timestamps for frame pacing in run(): the start of the current frame and the time spent
     * ticking and painting it.
     */
    long frameStartTime;
    long frameElapsed;

    /**
     * Raw negative key codes that keyPressed receives for the soft keys, the centre select key and
     * the arrow keys on this platform; mapKey matches against them.
     */
    final int KEY_SOFTKEY1 = -6;
    final int KEY_SOFTKEY2 = -7;
    final int KEY_SEND = -10;
    final int KEY_SOFTKEY3 = -5;
    final int KEY_LEFT_ARROW = -3;
    final int KEY_RIGHT_ARROW = -4;
    final int KEY_DOWN_ARROW = -2;
    final int KEY_UP_ARROW = -1;

    /**
     * Action codes that mapKey produces and the engine receives. mapKey only ever yields UP
     * through SOFT_RIGHT, ACTION_10, MAGIC, ACTION_12 and SHIFT, or -1 for any other key.
     */
    public static final byte ACTION_UP = 0;
    public static final byte ACTION_DOWN = 1;
    public static final byte ACTION_LEFT = 2;
    public static final byte ACTION_RIGHT = 3;
    public static final byte ACTION_FIRE = 4;
    public static final byte ACTION_SOFT_LEFT = 5;
    public static final byte ACTION_SOFT_RIGHT = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_9 = 9;
    public static final byte ACTION_10 = 10;
    public static final byte ACTION_MAGIC = 11;
    public static final byte ACTION_12 = 12;
    public static final byte ACTION_SHIFT = 13;
    public static final byte ACTION_14 = 14;
    public static final byte ACTION_15 = 15;
    public static final byte ACTION_16 = 16;
    public static final byte ACTION_17 = 17;
    public static final byte ACTION_18 = 18;
    public static final byte ACTION_19 = 19;
    public static final byte ACTION_20 = 20;

    /**
     * Ripple strips drawn on the title menu; the constructor fills this with a single effect
     * covering a band fireWidth by fireHeight at the bottom of the screen.
     */
    RippleEffect[] fireEffects = null;
    int fireWidth = 0;
    int fireHeight = 0;

    /**
     * Frame counter of the title animation, advanced once per drawTitleFade call. The animation's
     * final frame sets it to -1, so the closing increment leaves it at 0 for any replay.
     */
    public int titleFrame = 0;
    /**
     * Sprite sheet for the title animation, loaded on the first frame and set back to null on the
     * last, so the image can be reclaimed.
     */
    private Image[] titleImages;
    /**
     * Set when the title animation has played to its end; drawTitle stops calling drawTitleFade
     * once it is true.
     */
    boolean titleDone = false;

    public static final byte SCENE_0 = 0;
    public static final byte SCENE_1 = 1;
    public static final byte SCENE_2 = 2;
    public static final byte SCENE_3 = 3;
    public static final byte SCENE_4 = 4;
    public static final byte SCENE_5 = 5;
    public static final byte SCENE_6 = 6;
    public static final byte SCENE_7 = 7;
    public static final byte SCENE_8 = 8;
    public static final byte SCENE_9 = 9;
    public static final byte SCENE_10 = 10;
    public static final byte SCENE_11 = 11;
    public static final byte SCENE_12 = 12;
    public static final byte SCENE_13 = 13;
    public static final byte SCENE_14 = 14;
    public static final byte SCENE_15 = 15;
    public static final byte SCENE_16 = 16;
    public static final byte SCENE_17 = 17;
    public static final byte SCENE_18 = 18;
    public static final byte SCENE_19 = 19;
    public static final byte SCENE_20 = 20;
    public static final byte SCENE_21 = 21;
    public static final byte SCENE_22 = 22;
    public static final byte SCENE_23 = 23;
    public static final byte SCENE_24 = 24;
    public static final byte SCENE_25 = 25;
    public static final byte SCENE_26 = 26;
    public static final byte SCENE_27 = 27;
    public static final byte SCENE_28 = 28;
    public static final byte SCENE_29 = 29;
    public static final byte SCENE_30 = 30;
    public static final byte SCENE_31 = 31;
    public static final byte SCENE_32 = 32;
    public static final byte SCENE_33 = 33;
    public static final byte SCENE_34 = 34;
    public static final byte SCENE_35 = 35;
    public static final byte SCENE_36 = 36;
    public static final byte SCENE_37 = 37;
    public static final byte SCENE_38 = 38;
    public static final byte SCENE_39 = 39;
    public static final byte SCENE_40 = 40;
    public static final byte SCENE_41 = 41;
    public static final byte SCENE_42 = 42;
    public static final byte SCENE_43 = 43;
    public static final byte SCENE_44 = 44;
    public static final byte SCENE_45 = 45;
    public static final byte SCENE_46 = 46;
    public static final byte SCENE_47 = 47;
    public static final byte SCENE_48 = 48;
    public static final byte SCENE_49 = 49;
    public static final byte SCENE_50 = 50;
    public static final byte SCENE_51 = 51;
    public static final byte SCENE_52 = 52;
    public static final byte SCENE_53 = 53;
    public static final byte SCENE_54 = 54;
    public static final byte SCENE_55 = 55;
    public static final byte SCENE_56 = 56;
    public static final byte SCENE_57 = 57;
    public static final byte SCENE_58 = 58;
    public static final byte SCENE_59 = 59;
    public static final byte SCENE_60 = 60;
    public static final byte SCENE_61 = 61;
    public static final byte SCENE_62 = 62;
    public static final byte SCENE_63 = 63;
    public static final byte SCENE_64 = 64;
    public static final byte SCENE_65 = 65;
    public static final byte SCENE_66 = 66;
    public static final byte SCENE_67 = 67;
    public static final byte SCENE_68 = 68;
    public static final byte SCENE_69 = 69;

    /**
     * Per-layer modes for six map sets, one row per value of view[3], so view[3] must stay within
     * 0 to 5. drawEffects reads column 7 to choose how far layer 7 follows the horizontal view
     * offset view[4]: 0 not at all, 2 at half, 4 fully.
     */
    int[][] layerMode = new int[][]{
            {0, 2, 4, 4, 4, 4, 4, 4},
            {0, 2, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4},
            {0, 2, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4}
    };

    /**
     * Graphics of the paint call in progress, plus its DirectGraphics wrapper and the current
     * font. paint refreshes all three each frame, while drawScroll and drawBottomBar change the
     * font in the middle of a frame.
     */
    Graphics graphics;
    DirectGraphics directGraphics;
    Font font;

    /**
     * Shared screen values. setState replaces this array with the engine's own, so the 70 zero
     * slots here matter only before the first setState. Indices are reused per screen: state[10]
     * is the last chapter index on the chapter screen but a multiplier of the letterbox height
     * during play.
     */
    int[] state = new int[70];
    String loadingText = "Loading\u2026\u2026";
    /**
     * Image indices for the title menu, picked by the selection passed to drawMenu in mode 0, so
     * that selection must be 0 to 5.
     */
    int[] menuItemIcons = new int[]{3, 4, 5, 6, 7, 34};
    /**
     * Only the length of this array is read, by drawMenuWithSelect, to decide how many menu rows
     * to draw; the row labels themselves come from images 23 to 26.
     */
    String[] menuItems = new String[]{
            "Return to game", "Game setting", "Help", "Return to Mainmenu"
    };
    /**
     * Control hints shown by drawHud for state[38]. Index 0 is never shown because drawHud draws a
     * hint only when state[38] is above zero, so the values that show a hint are 1 to 8.
     */
    String[] hintTexts = new String[]{
            "", "6 or right key to move right", "4 or left key to move left",
            " 2 or up key to move upward", "8 or down key to downward",
            "5 for common attack", "3 to make magic", "9 to shift magic",
            "right key  feature menu"
    };
    /**
     * Four tips of five lines each for the loading screen. drawLoading picks one with state[62],
     * which must be 0 to 3, and draws all five lines, so each row needs exactly five entries, with
     * empty strings padding short tips.
     */
    String[][] storyText = new String[][]{
            {"The upper limit of ", "the game level is 20.", "You can practice as", "much as you want when", "you\u2019re in trouble"},
            {"You can reallocate ", "all yourabilities, ", "but you will be ", "downgraded if you do", ""},
            {"The Evil coronal ability", "from will prevent the ", "actor being physically ", "hurt,It can be used ", "frequently."},
            {"You can summon ", "skeletons to help", "fight powerful enemies", "so that the fight will", "be easier for you."}
    };
    /**
     * Title and subtitle of each of the eight chapters, read by drawScroll in mode 1 with chapter
     * indices 0 to 7.
     */
    String[][] chapterNames = new String[][]{
            {"Chapter One", "Fallen"},
            {"Chapter Two", "Cheat"},
            {"Chapter Three", "Obstruct"},
            {"Chapter Four", "Patricide"},
            {"Chapter Five", "Escape"},
            {"Chapter Six ", "Slaughter"},
            {"Chapter Seven", "Temple"},
            {"Chapter Eight", "occupation"}
    };
    int[] keyCodesA = new int[]{35, 36, 37, 38, 39, 40, 41, 42};
    int[] keyCodesB = new int[]{43, 44, 45, 46, 47, 48, 49, 50};
    Image tempImage;
    /**
     * Shared animation counter bumped by the menu, panel and failure screens. It wraps to 100 past
     * 100000, so it never overflows. animCounter / 2 % 4 turns it into a 0 to 3 pixel bob for the
     * selection arrows that changes every second increment.
     */
    int animCounter = 0;
    boolean paused = false;

    // ================================================================
    //  CONSTRUCTOR
    // ================================================================

    public GameCanvas(GameMIDlet midlet) {
        // The engine has to exist before anything below runs, because every size field is copied
        // from it.
        this.midlet = midlet;
        engine = new LevelScreen(this);
        screenWidth = engine.screenWidth;
        screenHeight = engine.screenHeight;
        centerX = engine.halfWidth;
        centerY = engine.halfHeight;
        // Forces one synchronous paint before the loop thread exists, so paint caches the Graphics
        // and engine.stepState() runs once.
        this.repaint();
        this.serviceRepaints();
        // The ripple strip is 32 px wider than the screen and 32 px high, placed at y =
        // screenHeight; on a 176 px wide screen it spans 208 by 32.
        if (fireEffects == null) {
            fireWidth = screenWidth + 32;
            fireHeight = 32;
            fireEffects = new RippleEffect[1];
            fireEffects[0] = new RippleEffect();
            fireEffects[0].setup(0, screenHeight, fireWidth, fireHeight);
        }
        // Started last, because run() calls engine.tick() straight away and needs the engine and
        // the ripple effect already in place.
        startThread();
    }

    // ================================================================
    //  MAIN LOOP
    // ================================================================

    public void run() {
        try {
            // Loops until engine.exitRequested is set, which stop() does; a frame already in
            // progress finishes first.
            while (!engine.exitRequested) {
                // Reset every frame, so a longer frame requested by drawFlashEffect lasts only one
                // frame.
                frameTime = 60;
                frameStartTime = currentTimeMillis();
                engine.tick();
                // repaint followed by serviceRepaints blocks until the pending paint has returned,
                // so the measured frame time below includes the drawing.
                this.repaint();
                this.serviceRepaints();
                // When free heap falls below 200000 bytes, a collection is requested between
                // frames rather than in the middle of drawing.
                if (Runtime.getRuntime().freeMemory() < 200000L) {
                    System.gc();
                }
                // Sleeps only for what is left of the budget. If tick and paint took 25 ms of a 60
                // ms frame it sleeps 35 ms, and a frame that runs over does not sleep at all.
                frameElapsed = currentTimeMillis() - frameStartTime;
                if (frameElapsed < frameTime) {
                    Thread.sleep(frameTime - frameElapsed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the loop ends for any reason; music is closed before the MIDlet is asked to
        // quit.
        engine.closeMidi();
        GameMIDlet.quit();
    }

    // ================================================================
    //  PAINT
    // ================================================================

    public void paint(Graphics gfx) {
        // The cached objects are what every draw method uses, so they are replaced on each paint
        // rather than kept from an earlier one.
        graphics = gfx;
        // The DirectGraphics wrapper is needed for mirrored, flipped and rotated drawing and for
        // the translucent fill in the title animation.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The clip is reset to the full screen each frame, since the title animation and
        // drawTextBlock narrow it while drawing.
        graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
        // The small system font is restored every frame, because drawing a titled chapter scroll
        // switches to the medium font and leaves it set.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        // The engine decides what to draw for its current state, and this call runs with the
        // Graphics cached above.
        engine.stepState();
    }

    // ================================================================
    //  INPUT
    // ================================================================

    public void keyPressed(int code) {
        // Keys that mapKey does not recognise reach the engine as -1.
        engine.onKeyPressed(mapKey(code));
    }

    /**
     * The release reaches the engine only if it maps to the action in engine.keyCode, so letting
     * go of some other key leaves the current action in place.
     */
    public void keyReleased(int code) {
        int k = mapKey(code);
        if (engine.keyCode == k) {
            engine.onKeyReleased(k);
        }
    }

    /**
     * Digit keys arrive as the standard MIDP codes 48 to 57 for 0 to 9. Keys 2, 4, 6 and 8
     * duplicate the arrows, 5 duplicates the centre key as fire, and 1, 3, 7 and 9 map to
     * ACTION_10, MAGIC, ACTION_12 and SHIFT. For example, code 54 (the 6 key) returns
     * ACTION_RIGHT, which is 3, while 0, *, # and any other code return -1.
     */
    private int mapKey(int i) {
        int action = -1;
        switch (i) {
            case KEY_UP_ARROW:
            case 50:
                action = ACTION_UP;
                break;
            case KEY_DOWN_ARROW:
            case 56:
                action = ACTION_DOWN;
                break;
            case KEY_LEFT_ARROW:
            case 52:
                action = ACTION_LEFT;
                break;
            case KEY_RIGHT_ARROW:
            case 54:
                action = ACTION_RIGHT;
                break;
            case KEY_SOFTKEY3:
                action = ACTION_FIRE;
                break;
            case KEY_SOFTKEY1:
                action = ACTION_SOFT_LEFT;
                break;
            case KEY_SOFTKEY2:
                action = ACTION_SOFT_RIGHT;
                break;
            case 49:
                action = ACTION_10;
                break;
            case 51:
                action = ACTION_MAGIC;
                break;
            case 53:
                action = ACTION_FIRE;
                break;
            case 55:
                action = ACTION_12;
                break;
            case 57:
                action = ACTION_SHIFT;
                break;
        }
        return action;
    }

    // ================================================================
    //  TITLE SCREEN ANIMATION
    // ================================================================

    public void drawTitle(Image[] images, int phase) {
        // Returns early until the first paint has cached a Graphics. After that the screen is
        // cleared to black, and the title animation runs only once state[0] exceeds 10 and only
        // until titleDone is set.
        if (null == graphics) return;
        clearScreen();
        if (state[0] > 10) {
            clearScreen();
            if (!titleDone) {
                drawTitleFade(graphics);
            }
        }
    }

    /**
     * Appends ".png" to the given resource path, so "/cwa" loads "/cwa.png". A failed load is
     * printed and returns null, which callers receive in place of an image.
     */
    public Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Plays one frame of the title animation from four rectangles of one sprite sheet, with
     * titleFrame as the timeline. Parts reveal and fade in during the first 15 frames, one part
     * slides across during frames 19 to 32, and another drops into place during 41 to 46. Side
     * wipes close the screen during 61 to 68, and frame 69 ends it. It builds its own
     * DirectGraphics from the passed Graphics for the translucent fill.
     */
    protected void drawTitleFade(Graphics gfx) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);

        // {srcX, srcY, w, h, displayX, displayY}
        int[][] grid = new int[][]{
                {0, 15, 85, 13, 16, 0},
                {92, 0, 16, 14, 16, 0},
                {0, 0, 89, 15, 14, 0},
                {0, 28, 118, 10, 0, 70}
        };

        // Center 118×35 on screen, shifted up 6px
        int ox = (this.screenWidth - 118) / 2;
        // Centres the 118 by 35 title block and lifts it 6 px; on a 176 by 208 screen, ox is 29
        // and oy is 86 - 6 = 80.
        int oy = (this.screenHeight - 35) / 2 - 6;

        // Each frame starts from a black screen, so nothing from an earlier frame shows through.
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);

        // The sheet is loaded only on the first frame of a run and reused until the final frame
        // drops it.
        if (null == titleImages) {
            titleImages = new Image[2];
            titleImages[0] = loadImage("/cwa");
        }

        // Each grid row is {srcX, srcY, w, h, displayX, displayY}, with the display position
        // relative to (ox, oy). The table is rebuilt on every call, so changes to its offsets last
        // for this frame only.
        for (int i = 0; i < grid.length; i++) {
            // Slide offsets per part
            if (i == 1) {
                // Part 1 is visible only in frames 19 to 32, moving right 5 px per frame from its
                // base x of 16, e.g. 26 at frame 20 and 86 at frame 32. In every other frame x is
                // set to -500, which puts it off screen.
                if (titleFrame > 18 && titleFrame < 33)
                    grid[1][4] += (titleFrame - 18) * 5;
                else
                    grid[1][4] = -500;
            } else if (i == 3) {
                // The first test wins, so part 3 rests at y 25 from frame 47 on. In frames 41 to
                // 46 it falls with y = 25 + 3 * (7 - (frame - 40))^2, from 133 at frame 41 to 28
                // at frame 46; before frame 41 it is parked at -500.
                if (titleFrame >= 47)
                    grid[3][5] = 25;
                else if (titleFrame > 40 && titleFrame < 55)
                    grid[3][5] = 25 + (7 - (titleFrame - 40)) * (7 - (titleFrame - 40)) * 3;
                else
                    grid[3][5] = -500;
            }

            // The clip is the part's target rectangle, and the whole sheet is drawn shifted by the
            // part's source corner, so only the source rectangle lands inside it. For part 0 the
            // clip starts at (ox + 16, oy) and the sheet is drawn at (ox + 16, oy - 15), showing
            // sheet rows 15 to 27.
            gfx.setClip(ox + grid[i][4], oy + grid[i][5], grid[i][2], grid[i][3]);
            gfx.drawImage(titleImages[0],
                    ox - grid[i][0] + grid[i][4],
                    oy - grid[i][1] + grid[i][5],
                    Graphics.LEFT | Graphics.TOP);

            // Reveal, fade-in and closing wipe
            if (i == 0) {
                // Part 0 is covered completely for frames 0 to 4. From frame 5 to 12 the cover
                // moves down 1 px and loses 2 px of height per frame, so the part opens from its
                // middle: at frame 8 the cover starts 3 px down and is 7 px high. At frame 12 the
                // height is no longer positive, so nothing is filled.
                if (titleFrame < 5)
                    gfx.fillRect(ox + grid[i][4], oy + grid[i][5], grid[i][2], grid[i][3]);
                else if (titleFrame >= 5 && titleFrame < 13)
                    gfx.fillRect(ox + grid[i][4], oy + grid[i][5] + (titleFrame - 5),
                            grid[i][2], grid[i][3] - (titleFrame - 5) * 2);
            } else if (i == 2) {
                if (titleFrame < 15) {
                    // Black overlay, alpha falls by 0x11 per frame
                    dg.setARGBColor(0 + 285212672 * (15 - titleFrame));
                    gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
            } else if (i == 3) {
                // The clip is widened back to the full screen before the closing wipe, which also
                // leaves the Graphics unclipped for whatever is drawn after this method.
                gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Two bars grow inward from the left and right edges, each screenWidth * (frame -
                // 60) / 6 wide. On a 176 px screen they are 29 px each at frame 61 and meet at the
                // centre by frame 63.
                if (titleFrame > 60 && titleFrame < 69) {
                    gfx.fillRect(0, 0, this.screenWidth * (titleFrame - 60) / 6, this.screenHeight);
                    gfx.fillRect(this.screenWidth - this.screenWidth * (titleFrame - 60) / 6, 0,
                            this.screenWidth * (titleFrame - 60) / 6, this.screenHeight);
                } else if (titleFrame >= 69) {
                    // Final frame: black screen, sheet dropped, and the counter set to -1 so the
                    // increment below makes it 0, with titleDone set.
                    gfx.setColor(0x000000);
                    gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    titleImages = null;
                    titleFrame = -1;
                    titleDone = true;
                }
            }
        }
        // Advanced once per call whichever branch ran, so the animation's speed follows the rate
        // of the paint loop.
        titleFrame++;
    }

    // ================================================================
    //  TIP SCREEN
    // ================================================================

    public void drawLoading(Image[] images) {
        // Builds the background from two half images, images[1] above and images[2] below the
        // centre. Each is drawn left of centre and then mirrored to the right of it, the same four
        // calls used by most screens here.
        clearScreen();
        // Background, left half mirrored to the right
        graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
        drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
        drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);

        // Tip panel + text
        drawPanel(images, 50, 2);
        graphics.setColor(0xFCFF00);
        graphics.drawString(storyText[state[62]][0], this.centerX, 60, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString(storyText[state[62]][1], this.centerX, 80, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString(storyText[state[62]][2], this.centerX, 100, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString(storyText[state[62]][3], this.centerX, 120, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString(storyText[state[62]][4], this.centerX, 140, Graphics.HCENTER | Graphics.BASELINE);

        // Progress bar
        graphics.drawImage(images[22], this.centerX, this.screenHeight - 10, Graphics.RIGHT | Graphics.VCENTER);
        // The bar frame images[22] and its mirror meet at the centre, 10 px above the bottom edge.
        drawImageMirrored(images[22], this.centerX, this.screenHeight - 10, Graphics.LEFT | Graphics.VCENTER, graphics);
        graphics.setColor(0xFF0000);
        // The progress bar starts 57 px left of centre and is up to 114 px wide when state[0]
        // equals state[10]. With state[0] at 5 of state[10] at 20 it is 114 * 5 / 20 = 28 px,
        // rounded down because the product is divided last. state[10] must not be zero.
        graphics.fillRect(this.centerX - 57, this.screenHeight - 10 - 1,
                114 * state[0] / state[10], 2);
    }

    // ================================================================
    //  MAIN MENU
    // ================================================================

    public void drawMenu(Image[] images, int mode, int selection) {
        // Draws one of the front-end screens picked by mode: 0 title menu, 4 new-game warning, 1
        // volume, 2 help controls, 3 credits, and 8 a single full-screen image. Any other mode
        // leaves only the black fill.
        clearScreen();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

        // Advances the shared animation counter once per menu frame, with the same wrap at 100000
        // as elsewhere.
        animCounter++;
        if (animCounter > 100000) animCounter = 100;
        graphics.setColor(0xFFFF00);

        if (mode == 0) {
            // Title screen
            graphics.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
            // The selection indexes menuItemIcons, so it picks one of six caption images, drawn
            // centred at y 169.
            graphics.drawImage(images[menuItemIcons[selection]], this.centerX, 169, Graphics.HCENTER | Graphics.TOP);
            // Ripple strips are drawn over the title art, and null entries are skipped.
            if (fireEffects != null) {
                for (int i = 0; i < fireEffects.length; i++) {
                    if (fireEffects[i] != null) {
                        fireEffects[i].render(graphics);
                    }
                }
            }
            drawFooterButtons(images, true, false);
        } else if (mode == 4) {
            // Confirmation dialog
            graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
            drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
            drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);
            drawPanel(images, 20, 2);
            graphics.setColor(0xFCFF00);
            graphics.drawString("Start new game will lost", this.centerX, 60, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("your save data,continue?", this.centerX, 80, Graphics.HCENTER | Graphics.BASELINE);
            drawFooterButtons(images, true, true);
        } else if (mode == 1) {
            // Volume slider
            graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
            drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
            drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);
            drawPanel(images, 47, 2);
            graphics.drawImage(images[29], this.centerX, 66, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(images[30], 23, 127, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(images[31], 50, 129, Graphics.LEFT | Graphics.TOP);
            // The knob moves 20 px per volume step from x 50, so engine.volumeLevel 3 places it at
            // x 110.
            graphics.drawImage(images[32], 50 + 20 * this.engine.volumeLevel, 126, Graphics.LEFT | Graphics.TOP);
            drawFooterButtons(images, true, false);
        } else if (mode == 2) {
            // Help: controls page
            graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
            drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
            drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);
            drawPanel(images, 30, 3);
            graphics.setColor(0xFCFF00);
            // Help text is paged by engine.pageIndex, eight lines per page.
            drawPagedText(images, StoryData.controls, this.engine.pageIndex);
            drawFooterButtons(images, false, true);
        } else if (mode == 3) {
            // Help: credits page
            graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
            drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
            drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);
            drawPanel(images, 30, 3);
            graphics.setColor(0xFCFF00);
            // Credits are always shown from page 0.
            drawPagedTextRight(images, StoryData.credits, 0);
            drawFooterButtons(images, false, true);
        } else if (mode == 8) {
            // Full-screen image
            graphics.setColor(0x000000);
            // Mode 8 clears to black again and centres images[51], with only the right footer
            // button.
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(images[51], this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
            drawFooterButtons(images, false, true);
        }
    }

    // ================================================================
    //  CHAPTER SCROLLS
    // ================================================================

    public void drawChapterSelect(Image[] images) {
        // Shows the current chapter as a titled scroll on a stack of blank ones, and animates
        // rolling to the previous or next chapter. state[0] is the chapter shown, state[10] the
        // highest chapter index, state[1] the roll step and state[12] the direction.
        clearScreen();
        graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
        drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
        drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);

        // The up arrow appears only when an earlier chapter exists, and the down arrow only when a
        // later one does.
        if (state[0] > 0) {
            graphics.drawImage(images[14], this.centerX, 4, Graphics.HCENTER | Graphics.TOP);
        }
        if (state[0] < state[10]) {
            graphics.drawImage(images[15], this.centerX, this.screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // Stacked scrolls behind the current one
        graphics.setColor(0xFFFFFF);
        // Up to three blank scrolls for the following chapters are drawn farthest first, each 2 px
        // further right, so nearer ones overlap them. The test allows one index past the last
        // chapter, which mode 0 accepts because it never reads chapterNames. With state[0] at 6
        // and state[10] at 7, i = 3 is skipped and i = 2 and 1 are drawn.
        for (int i = 3; i > 0; i--) {
            if (state[0] + i <= state[10] + 1) {
                drawScroll(images, this.centerX - 60 + i * 2 - 2, 20, 0, 0, state[0] + i);
            }
        }

        // While state[1] is above zero a roll is in progress. Direction 1 rolls in the previous
        // chapter and 2 the next, each skipped at the matching end of the list; otherwise the
        // current chapter is drawn flat with its title.
        if (state[1] > 0) {
            if (state[12] == 1 && state[0] != 0) {
                drawScroll(images, this.centerX - 60, 20, 2, state[1], state[0] - 1);
            }
            if (state[12] == 2 && state[0] != state[10]) {
                drawScroll(images, this.centerX - 60, 20, 2, state[1], state[0] + 1);
            }
        } else {
            drawScroll(images, this.centerX - 60, 20, 1, 0, state[0]);
        }
        drawFooterButtons(images, true, true);
    }

    // ================================================================
    //  GAMEPLAY RENDERING
    // ================================================================

    public void drawScene(Image[][] sheets, Image[] icons,
                          int[][] drawList, int drawCount,
                          int[] view, int[][][] tiles) {
        // Draws one gameplay frame: with state[7] at zero only the background halves, with
        // state[8] above 3 the map, entities and overlays, and with state[8] at 3 or less a black
        // screen. Entity and map-background positions are shifted by view[4] + view[6]
        // horizontally and view[5] + view[7] vertically.
        int black = 0;
        clearScreen();

        if (state[7] == 0) {
            graphics.drawImage(icons[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(icons[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
            drawImageMirrored(icons[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
            drawImageMirrored(icons[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);
            graphics.drawImage(icons[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(icons[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
            drawImageMirrored(icons[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
            drawImageMirrored(icons[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);
        } else if (state[8] > 3) {
            // The map is drawn first, so the aim marker and the entities paint over it.
            drawMap(sheets, view, tiles);

            if (state[40] == 2) {
                // state[40] == 2 adds the five-dot marker; the same value shows the
                // lightning-control hint in drawHud.
                drawAimMarker(view);
            }

            // Each drawList row describes one entity and is drawn in list order, so later rows
            // paint over earlier ones. Column 0 is the feet y, 1 the shadow type (negative for
            // none) and 3 the shadow x. Columns 6 to 10, 11 to 15 and 16 to 20 each hold sheet,
            // frame, x, lift and anchor for up to three images, with sheet -99 marking an absent
            // second or third image.
            for (int i = 0; i < drawCount; i++) {
                int feetY = drawList[i][0] + view[5] + view[7];
                // This local, despite its name, is the shadow's screen x from column 3; it hides
                // the field of the same name only inside this loop.
                int fireWidth = drawList[i][3] + view[4] + view[6];
                int imageX = drawList[i][8] + view[4] + view[6];
                int part2X = drawList[i][13] + view[4] + view[6];
                int part3X = drawList[i][18] + view[4] + view[6];

                // The shadow goes first, so every image of the entity covers it.
                if (drawList[i][1] >= 0) {
                    drawShadow(drawList[i][1], fireWidth, feetY, sheets[1]);
                }

                // Up to three layered images per entity
                if (drawList[i][10] == 20) {
                    // Anchor code 20 draws left-aligned from x, and 10 draws mirrored with x as
                    // its right edge, so the flipped sprite extends leftward. Code 60 centres the
                    // image on x, and in each case its bottom sits at feet y minus the lift. Any
                    // other code skips the image, and the second and third images accept only 20
                    // and 10.
                    graphics.drawImage(sheets[drawList[i][6]][drawList[i][7]], imageX, feetY - drawList[i][9], Graphics.LEFT | Graphics.BOTTOM);
                } else if (drawList[i][10] == 10) {
                    drawImageMirrored(sheets[drawList[i][6]][drawList[i][7]], imageX, feetY - drawList[i][9], Graphics.RIGHT | Graphics.BOTTOM, graphics);
                } else if (drawList[i][10] == 60) {
                    graphics.drawImage(sheets[drawList[i][6]][drawList[i][7]], imageX, feetY - drawList[i][9], Graphics.HCENTER | Graphics.BOTTOM);
                }

                if (drawList[i][11] != -99) {
                    if (drawList[i][15] == 20) {
                        graphics.drawImage(sheets[drawList[i][11]][drawList[i][12]], part2X, feetY - drawList[i][14], Graphics.LEFT | Graphics.BOTTOM);
                    } else if (drawList[i][15] == 10) {
                        drawImageMirrored(sheets[drawList[i][11]][drawList[i][12]], part2X, feetY - drawList[i][14], Graphics.RIGHT | Graphics.BOTTOM, graphics);
                    }
                }

                if (drawList[i][16] != -99) {
                    if (drawList[i][20] == 20) {
                        graphics.drawImage(sheets[drawList[i][16]][drawList[i][17]], part3X, feetY - drawList[i][19], Graphics.LEFT | Graphics.BOTTOM);
                    } else if (drawList[i][20] == 10) {
                        drawImageMirrored(sheets[drawList[i][16]][drawList[i][17]], part3X, feetY - drawList[i][19], Graphics.RIGHT | Graphics.BOTTOM, graphics);
                    }
                }
            }

            // Overlays go on after all entities in a fixed order (flash, HUD, dialogue bars,
            // letterbox), so the letterbox and its scroll end up on top.
            drawFlashEffect();
            drawHud(sheets[0], icons);
            drawBottomBar(sheets[0]);
            drawLetterbox(icons);
        } else if (state[8] <= 3) {
            graphics.setColor(black);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    // ================================================================
    //  SKILL PANEL (status, skill list, reset)
    // ================================================================

    public void drawSkillPanel(Image[] portraits, Image[] ui, int mode, int selection) {
        // Draws one of three character screens chosen by mode: the status page, the skill list or
        // the reset confirmation. All three start from the mirrored background halves.
        animCounter++;
        if (animCounter > 100000) animCounter = 100;

        // One row per skill: its name, then two description lines. Row order matches the skill
        // icons portraits[1] to [5] and the cursor index state[51].
        String[][] skillLines = new String[][]{
                {"Chain hit:", "To add time to continue ", "the attack"},
                {"Lightning", "To summon lightning for ", "full-screen attack"},
                {"Death Ray", "To release death light", "for linear attack"},
                {"Evil aura", "To get Immunity from physi", "cal attack for some time"},
                {"Summon", "To summon a death spirit ", "to help attack"}
        };

        graphics.drawImage(ui[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(ui[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
        drawImageMirrored(ui[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
        drawImageMirrored(ui[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);

        switch (mode) {
            case LevelScreen.MENU_5:
                // ── Character status ──
                drawPanel(ui, 20, 2);
                int off, digits;

                graphics.drawImage(portraits[14], 17, 20, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(portraits[28], 66, 38, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(portraits[29], 25, 56, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(portraits[30], 25, 70, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(portraits[31], 25, 84, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(portraits[32], 25, 98, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(portraits[33], 25, 112, Graphics.LEFT | Graphics.TOP);

                drawNumber(portraits, 98, 38, state[65]);

                off = 70;
                // drawNumber returns the index of the highest digit, so (digits + 1) * 6 is the
                // drawn width. The separator portraits[38] goes right after the first number, and
                // the second number goes 6 px after that. For state[26] = 120, digits is 2, the
                // separator lands at x 88 and the second number at 94.
                digits = drawNumber(portraits, off, 56, state[26]);
                graphics.drawImage(portraits[38], off + (digits + 1) * 6, 56, Graphics.LEFT | Graphics.TOP);
                drawNumber(portraits, off + (digits + 1) * 6 + 6, 56, state[28]);

                digits = drawNumber(portraits, off, 70, state[27]);
                graphics.drawImage(portraits[38], off + (digits + 1) * 6, 70, Graphics.LEFT | Graphics.TOP);
                drawNumber(portraits, off + (digits + 1) * 6 + 6, 70, state[29]);

                drawNumber(portraits, off, 84, state[68]);
                drawNumber(portraits, off, 98, state[69]);

                int scoreDigits = drawNumber(portraits, off, 112, state[66]);
                graphics.drawImage(portraits[38], off + (scoreDigits + 1) * 6, 112, Graphics.LEFT | Graphics.TOP);
                // The second value on this row is drawn only while it is below 999999.
                if (state[67] < 999999) {
                    drawNumber(portraits, off + (scoreDigits + 1) * 6 + 6, 112, state[67]);
                }

                // The counter is bumped a second time on this page, so the arrows here bob twice
                // as fast as on screens that bump it once.
                animCounter++;
                if (animCounter > 100000) animCounter = 100;
                int arrowOff = animCounter / 2 % 4;
                graphics.drawImage(ui[16], this.centerX, 154, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(ui[16], this.centerX, 184, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(portraits[34], this.centerX, 154, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(portraits[35], this.centerX, 184, Graphics.HCENTER | Graphics.VCENTER);

                // Selection 11 puts the bobbing arrows around the upper button at y 154; any other
                // value puts them around the lower one at y 184.
                if (selection == 11) {
                    graphics.drawImage(ui[12], this.centerX - 50 - arrowOff, 154, Graphics.RIGHT | Graphics.VCENTER);
                    graphics.drawImage(ui[13], this.centerX + 50 + arrowOff, 154, Graphics.LEFT | Graphics.VCENTER);
                } else {
                    graphics.drawImage(ui[12], this.centerX - 50 - arrowOff, 184, Graphics.RIGHT | Graphics.VCENTER);
                    graphics.drawImage(ui[13], this.centerX + 50 + arrowOff, 184, Graphics.LEFT | Graphics.VCENTER);
                }
                drawFooterButtons(ui, true, true);
                break;

            case LevelScreen.MENU_6:
                // ── Skill list ──
                graphics.drawImage(portraits[7], screenWidth - 6, 0, Graphics.RIGHT | Graphics.TOP);
                // state[57] is printed 36 px left of the right edge, beside portraits[7].
                drawNumber(portraits, screenWidth - 18 - 18, 6, state[57]);
                graphics.setColor(0x000000);
                // Five rows 22 px apart starting at y 20, each with a frame, the skill's icon and
                // its name in black.
                for (int r = 0; r < 5; r++) {
                    graphics.drawImage(portraits[6], 6, 20 + r * 22, Graphics.LEFT | Graphics.TOP);
                    graphics.drawImage(portraits[r + 1], 10, 24 + r * 22, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(skillLines[r][0], 32, 20 + r * 22 + 18, Graphics.LEFT | Graphics.BASELINE);
                }
                // The cursor frame sits over the row selected by state[51].
                graphics.drawImage(portraits[13], 8, 17 + state[51] * 22, Graphics.LEFT | Graphics.TOP);

                // Level indicators
                graphics.setColor(0xFFFFFF);
                // state[52] to state[56] give how many level pips each skill row shows, 15 px
                // apart from x 99; row r's pips sit at y 31 + 22 * r.
                for (int i = 0; i < state[52]; i++) {
                    graphics.drawImage(portraits[8], 99 + i * 15, 31, Graphics.HCENTER | Graphics.VCENTER);
                }
                for (int i = 0; i < state[53]; i++) {
                    graphics.drawImage(portraits[9], 99 + i * 15, 53, Graphics.HCENTER | Graphics.VCENTER);
                }
                for (int i = 0; i < state[54]; i++) {
                    graphics.drawImage(portraits[10], 99 + i * 15, 75, Graphics.HCENTER | Graphics.VCENTER);
                }
                for (int i = 0; i < state[55]; i++) {
                    graphics.drawImage(portraits[11], 99 + i * 15, 97, Graphics.HCENTER | Graphics.VCENTER);
                }
                for (int i = 0; i < state[56]; i++) {
                    graphics.drawImage(portraits[12], 99 + i * 15, 119, Graphics.HCENTER | Graphics.VCENTER);
                }

                drawPanel(ui, 145, 1);
                graphics.setColor(0xFCFF00);
                // The selected skill's description goes in the one-row panel below the list, so
                // state[51] must be 0 to 4.
                graphics.drawString(skillLines[state[51]][1], 78, 155, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(skillLines[state[51]][2], 78, 170, Graphics.HCENTER | Graphics.TOP);
                drawFooterButtons(ui, false, true);
                break;

            case LevelScreen.MENU_7:
                // ── Reset confirmation ──
                drawPanel(ui, 20, 2);
                graphics.setColor(0xFCFF00);
                graphics.drawString("You can reset all your abilities", this.centerX, 60, Graphics.HCENTER | Graphics.BASELINE);
                graphics.drawString("but you will be downgraded", this.centerX, 80, Graphics.HCENTER | Graphics.BASELINE);
                graphics.drawString("if you do.", this.centerX, 100, Graphics.HCENTER | Graphics.BASELINE);

                animCounter++;
                if (animCounter > 100000) animCounter = 100;
                int arrowOfs = animCounter / 2 % 4;
                graphics.drawImage(ui[16], this.centerX, 154, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(ui[16], this.centerX, 184, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(portraits[37], this.centerX, 154, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(portraits[36], this.centerX, 184, Graphics.HCENTER | Graphics.VCENTER);

                // Selection 13 marks the upper button; any other value marks the lower one, as on
                // the status page.
                if (selection == 13) {
                    graphics.drawImage(ui[12], this.centerX - 50 - arrowOfs, 154, Graphics.RIGHT | Graphics.VCENTER);
                    graphics.drawImage(ui[13], this.centerX + 50 + arrowOfs, 154, Graphics.LEFT | Graphics.VCENTER);
                } else {
                    graphics.drawImage(ui[12], this.centerX - 50 - arrowOfs, 184, Graphics.RIGHT | Graphics.VCENTER);
                    graphics.drawImage(ui[13], this.centerX + 50 + arrowOfs, 184, Graphics.LEFT | Graphics.VCENTER);
                }
                drawFooterButtons(ui, true, true);
                break;
        }
    }

    // ================================================================
    //  DEFEAT SCREEN
    // ================================================================

    public void drawFailedScreen(Image[] images) {
        // The failure screen shows a fixed message over the background with only the left footer
        // button, and it also advances the shared counter.
        animCounter++;
        if (animCounter > 100000) animCounter = 100;
        int arrowOff = animCounter / 2 % 4;

        clearScreen();
        graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
        drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
        drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);

        drawPanel(images, 50, 2);
        graphics.setColor(0xFCFF00);
        graphics.drawString("Game failed.", this.centerX, 70, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString("You can choose to practice ", this.centerX, 100, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString("this level or continue to ", this.centerX, 120, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString("challenge this level.", this.centerX, 140, Graphics.HCENTER | Graphics.BASELINE);

        drawFooterButtons(images, true, false);
    }

    // ================================================================
    //  TITLE ANIMATION ENTRY
    // ================================================================

    public void drawEnding(Image[] images) {
        // Replays the title animation without drawTitle's state[0] and titleDone checks. Because
        // the animation resets titleFrame at its end, repeated calls loop it from frame 0.
        clearScreen();
        drawTitleFade(graphics);
    }

    // ================================================================
    //  MENUS AND OVERLAYS
    // ================================================================

    public void drawFooter(Image[] images) {
        drawFooterButtons(images, true, false);
    }

    /**
     * Draws the in-game menu as buttons 36 px apart from y 50, labelled with images[23] onward;
     * the count comes from menuItems.length.
     */
    public void drawMenuWithSelect(Image[] images, int selection) {
        graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
        drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
        drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);

        for (int i = 0; i < menuItems.length; i++) {
            graphics.drawImage(images[16], this.centerX, 50 + 36 * i, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(images[23 + i], this.centerX, 50 + 36 * i, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Selection values start at 7, so 7 to 10 map to rows 0 to 3; selection 9 puts the arrows
        // on row 2 at y 122.
        int idx = selection - 7;
        animCounter++;
        if (animCounter > 100000) animCounter = 100;
        int arrowOff = animCounter / 2 % 4;
        graphics.drawImage(images[12], this.centerX - 50 - arrowOff, 50 + 36 * idx, Graphics.RIGHT | Graphics.VCENTER);
        graphics.drawImage(images[13], this.centerX + 50 + arrowOff, 50 + 36 * idx, Graphics.LEFT | Graphics.VCENTER);

        drawFooterButtons(images, true, false);
    }

    /**
     * The pause overlay is drawn over whatever is already on screen; it does not clear first.
     */
    public void drawPausedText(Image[] images) {
        graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
        drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
        drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);

        drawPanel(images, 70, 1);
        graphics.setColor(0xFFCC66);
        graphics.drawString("pause", this.centerX, 100, Graphics.HCENTER | Graphics.BASELINE);
        drawFooterButtons(images, false, true);
    }

    public void drawTextBlock(Image[] images, Image[] ui, String[] lines, int yStart) {
        graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
        drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
        drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);

        drawPanel(images, 30, 3);
        graphics.setClip(this.centerX - 83, 30, 166, 150);
        graphics.setColor(0xFFCC66);

        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 18, yStart + i * 20, Graphics.LEFT | Graphics.TOP);
        }
        // The clip is restored to the full screen before the bottom indicator image, so that image
        // is not cut off.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(ui[20], this.centerX, this.screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public void loadTiles(Image[] images, int yStart) {
    }

    /**
     * Stores the caller's array itself, so later writes to it by the engine show on the next frame
     * without another call.
     */
    public void setState(int[] state) {
        this.state = state;
    }

    // ================================================================
    //  CHAPTER SCROLL
    // ================================================================

    private void drawScroll(Image[] images, int x, int y, int mode, int roll, int chapter) {
        // Draws one chapter scroll at (x, y) in one of three modes: 0 a blank scroll, 1 a scroll
        // with the chapter's title and subtitle, 2 a scroll rolled up by roll segments. The body
        // is six repeats of images[20] between a top rod images[19] and a vertically flipped copy
        // below.
        int barCount = 6;
        int barW = images[19].getWidth();
        int barH = images[19].getHeight();
        int tickH = images[20].getHeight();
        int tickWidth = 12;

        // Outside mode 2 the roll amount is ignored.
        if (mode != 2) roll = 0;

        graphics.setColor(0xD1BDA4);
        graphics.drawImage(images[19], x, y, Graphics.LEFT | Graphics.TOP);

        if (mode != 2) {
            // The flat bottom rod sits below all six segments, its bottom at y + 6 * tickH + 2 *
            // barH; a rolling scroll gets no bottom rod here.
            drawImageAt(images[19], x, y + tickH * barCount + barH * 2, Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_VERTICAL);
        }

        // In mode 2 the first 6 - roll segments stay in place, and the rest up to index 4 are
        // drawn 12 px to the left, stacked upward from the roll line; index 5 is not drawn. With
        // roll 2, segments 0 to 3 stay, segment 4 moves up to row 3's height 12 px left, and
        // nothing else shows.
        for (int i = 0; i < barCount; i++) {
            if (mode != 2) {
                graphics.drawImage(images[20], x, y + barH + i * tickH, Graphics.LEFT | Graphics.TOP);
            } else if (i < barCount - roll) {
                graphics.drawImage(images[20], x, y + barH + i * tickH, Graphics.LEFT | Graphics.TOP);
            } else if (i < barCount - 1) {
                graphics.drawImage(images[20], x - tickWidth, y + barH + (barCount - roll) * tickH - tickH * (i - barCount + 1 + roll), Graphics.LEFT | Graphics.TOP);
            }
        }

        if (mode == 2) {
            // The rolled-up rod hangs 12 px left, with its bottom roll - 1 segments above the roll
            // line, and images[21] caps the roll line itself. With roll 2 the rod's bottom is at y
            // + barH + 3 * tickH and the cap starts at y + barH + 4 * tickH.
            graphics.drawImage(images[19], x - tickWidth, y + barH + (barCount - roll) * tickH - tickH * (roll - 1), Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawImage(images[21], x - tickWidth, y + barH + (barCount - roll) * tickH, Graphics.LEFT | Graphics.TOP);
        } else if (mode == 1) {
            graphics.setColor(0x330000);
            // The medium font stays set after this method returns, until paint or drawBottomBar
            // sets the small one again.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            graphics.setFont(font);
            // Both lines are centred on the rod's width, with their bottoms at y + 75 and y + 99.
            graphics.drawString(chapterNames[chapter][0], x + (barW >> 1), y + 11 + 64, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString(chapterNames[chapter][1], x + (barW >> 1), y + 11 + 80 + 8, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    // ================================================================
    //  MAP RENDERER
    // ================================================================

    private void drawMap(Image[][] sheets, int[] view, int[][][] tiles) {
        // The background image of the current chapter (sheet chapterBase + 6, frame 0) is drawn at
        // the view offset and raised by view[8].
        graphics.drawImage(sheets[engine.chapterBase + 6][0],
                view[4] + view[6], view[5] + view[7] - view[8],
                Graphics.LEFT | Graphics.TOP);

        // Layers 0-5 of the pose data
        for (int i = 0; i < 6; i++) {
            // Each tile is {frame, x, y, shown}, and only tiles with shown == 1 are drawn, from
            // sheet chapterBase + view[3] at their stored coordinates without the view offset.
            // Layers 0 to 5 are drawn in order, so higher layers cover lower ones.
            for (int j = 0; j < tiles[i].length; j++) {
                if (tiles[i][j][3] == 1) {
                    graphics.drawImage(sheets[engine.chapterBase + view[3]][tiles[i][j][0]],
                            tiles[i][j][1], tiles[i][j][2],
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    // ================================================================
    //  LAYER 7 RENDERER
    // ================================================================

    private void drawEffects(Image[] effectSheet, int[] view, int[][][] tiles) {
        int scroll = 0;
        int mode = layerMode[view[3]][7];
        switch (mode) {
            case 0:
                scroll = 0;
                break;
            case 2:
                scroll = view[4] >> 1;
                break;
            case 4:
                scroll = view[4];
                break;
        }

        // Layer 7 tiles use the same {frame, x, y, shown} layout as the map layers, but are drawn
        // from the separate effect sheet at their stored coordinates.
        for (int i = 0; i < tiles[7].length; i++) {
            if (tiles[7][i][3] == 1) {
                graphics.drawImage(effectSheet[tiles[7][i][0]],
                        tiles[7][i][1], tiles[7][i][2],
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    // ================================================================
    //  SCREEN FLASH EFFECTS
    // ================================================================

    private void drawFlashEffect() {
        // Blacks out the frame when state[2] is 10, state[1] is at most 18 and state[3] is 1.
        if (state[2] == 10 && state[1] <= 18) {
            if (state[3] == 1) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
        }
        if (state[64] > 0) {
            // Any frame with state[64] above zero lasts at least 300 ms instead of 60, because
            // run() sleeps against frameTime after this paint.
            frameTime = 300;
            // The white flash blinks in blocks of three values of state[64]: 1 and 2 flash, 3 to 5
            // do not, and 6 to 8 flash again.
            if (state[64] / 3 % 2 == 0) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
        }
    }

    // ================================================================
    //  FIVE-DOT MARKER
    // ================================================================

    private void drawAimMarker(int[] view) {
        // Places the marker at (state[59], state[60]), shifted by the same view offsets as
        // entities. It then draws five filled 10 by 6 ellipses: at the centre, 20 px left and
        // right, and 10 px up and down.
        int x = state[59] + view[4] + view[6];
        int y = state[60] + view[5] + view[7];
        graphics.setColor(0x000000);
        drawArc(x - 20, y, 5, 3, 0, 360);
        drawArc(x + 20, y, 5, 3, 0, 360);
        drawArc(x, y, 5, 3, 0, 360);
        drawArc(x, y - 10, 5, 3, 0, 360);
        drawArc(x, y + 10, 5, 3, 0, 360);
    }

    // ================================================================
    //  CINEMATIC LETTERBOX
    // ================================================================

    private void drawLetterbox(Image[] images) {
        // Black bars grow from the top and bottom in steps of centerY / state[12], divided first,
        // times state[10]. With centerY 104 and state[12] at 8 the step is 13, so state[10] at 4
        // gives a 53 px top bar and a 56 px bottom bar, and state[10] equal to state[12] closes
        // the screen. state[12] must not be zero.
        graphics.setColor(0x000000);

        // Top bar
        graphics.fillRect(0, 0, this.screenWidth, state[10] * (this.centerY / state[12]) + 1);
        // Bottom bar
        graphics.fillRect(0, this.screenHeight - state[10] * (this.centerY / state[12] + 1),
                this.screenWidth, state[10] * (this.centerY / state[12] + 1));

        // Background halves on the bar edges
        if (state[11] == 2) {
            // With state[11] at 2, the background halves ride on the inner edges of the bars: the
            // upper half's bottom on the top bar's edge and the lower half's top on the bottom
            // bar's edge.
            graphics.drawImage(images[1], this.centerX, state[10] * (this.centerY / state[12]), Graphics.RIGHT | Graphics.BOTTOM);
            drawImageMirrored(images[1], this.centerX, state[10] * (this.centerY / state[12]), Graphics.LEFT | Graphics.BOTTOM, graphics);

            graphics.drawImage(images[2], this.centerX, this.screenHeight - state[10] * (this.centerY / state[12] + 1), Graphics.RIGHT | Graphics.TOP);
            drawImageMirrored(images[2], this.centerX, this.screenHeight - state[10] * (this.centerY / state[12] + 1), Graphics.LEFT | Graphics.TOP, graphics);
        }

        // With state[16] above zero or state[11] at 1, the whole screen is covered by the
        // background and the titled scroll of chapter state[4].
        if (state[16] > 0 || state[11] == 1) {
            graphics.drawImage(images[1], this.centerX, this.centerY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(images[2], this.centerX, this.centerY, Graphics.RIGHT | Graphics.TOP);
            drawImageMirrored(images[1], this.centerX, this.centerY, Graphics.LEFT | Graphics.BOTTOM, graphics);
            drawImageMirrored(images[2], this.centerX, this.centerY, Graphics.LEFT | Graphics.TOP, graphics);
            drawScroll(images, this.centerX - 60, 20, 1, 0, state[4]);
        }
    }

    // ================================================================
    //  BOTTOM BAR (speaker name + dialogue text)
    // ================================================================

    private void drawBottomBar(Image[] images) {
        // Bars slide in and out
        graphics.setColor(0x000000);
        // Dialogue bars slide in by state[13] steps of 30 / state[15] pixels, divided first, so
        // state[15] at 6 gives 5 px steps and a full 30 px bar at state[13] 6. state[15] must not
        // be zero, and above 30 the bars have no height.
        graphics.fillRect(0, 0, this.screenWidth, state[13] * (30 / state[15]));
        graphics.fillRect(0, this.screenHeight - state[13] * (30 / state[15]),
                this.screenWidth, state[13] * (30 / state[15]));

        graphics.setColor(0xFFFFFF);
        // The small font is set again because a titled scroll drawn earlier in the frame may have
        // left the medium one.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);

        // Dialogue shows only while state[22] is 1; the line comes from StoryData.dialogue indexed
        // by state[18], state[19] and state[20].
        if (state[22] == 1) {
            // state[21] at 0 puts the line in the top bar beside a speaker tag. Any other value
            // puts it in the bottom bar, with a mirrored images[14] in the right corner.
            if (state[21] == 0) {
                // Speaker nametag icon
                int nameIconIdx = 0;
                // state[18] picks a speaker tag from images 22 to 26; values not listed fall back
                // to images[0].
                if (state[18] == 0) nameIconIdx = 23;
                else if (state[18] == 1 || state[18] == 2 || state[18] == 7 || state[18] == 15)
                    nameIconIdx = 22;
                else if (state[18] == 4 || state[18] == 5 || state[18] == 6 || state[18] == 16)
                    nameIconIdx = 24;
                else if (state[18] == 11 || state[18] == 12 || state[18] == 13 || state[18] == 14)
                    nameIconIdx = 25;
                else if (state[18] == 8 || state[18] == 9)
                    nameIconIdx = 26;

                graphics.drawString(StoryData.dialogue[state[18]][state[19]][state[20]], 36, 6, Graphics.LEFT | Graphics.TOP);
                // The tag is drawn after the text, in the top-left corner, and the text starts at
                // x 36 to sit to its right.
                graphics.drawImage(images[nameIconIdx], 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawString(StoryData.dialogue[state[18]][state[19]][state[20]], 6, this.screenHeight - 6, Graphics.LEFT | Graphics.BASELINE);
                drawImageMirrored(images[14], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM, graphics);
            }

            // Next-line blinking arrow
            if (state[0] / 4 % 2 == 0) {
                // The next-line arrow blinks four frames on and four off, driven by state[0], and
                // sits higher as state[15] grows.
                graphics.drawImage(images[20], this.centerX, this.screenHeight - state[15] * 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    // ================================================================
    //  HUD
    // ================================================================

    private void drawHud(Image[] combat, Image[] ui) {
        int magicIconX;

        // state[25] at 10 blinks a mirrored icon near the left edge, and at 20 blinks the plain
        // icon against the right edge; other values draw neither.
        if (state[25] == 10) {
            magicIconX = 10;
            if (state[0] / 4 % 2 == 0) drawImageMirrored(combat[21], magicIconX, 30, Graphics.LEFT | Graphics.TOP, graphics);
        } else if (state[25] == 20) {
            magicIconX = this.screenWidth - 10;
            if (state[0] / 4 % 2 == 0)
                graphics.drawImage(combat[21], magicIconX, 30, Graphics.RIGHT | Graphics.TOP);
        }

        graphics.setColor(0xFFFF00);

        // The upper bars are 100 px at full value, with width = 100 * current / max: state[31] of
        // state[33] and state[32] of state[34], so 30 of 120 gives 25 px. Here state[61] and
        // state[62] are image indices for the portraits drawn over combat[60].
        if (state[33] > 0) {
            int barAreaW = 100;
            int barAreaH = 40;
            graphics.setColor(0xFFFF00);
            if (state[33] > 0) {
                graphics.drawImage(combat[49], 24, 8, Graphics.LEFT | Graphics.TOP);
                int hpW = barAreaW * state[31] / state[33];
                graphics.fillRect(30, 9, hpW, 3);
                graphics.drawImage(combat[60], 9, 0, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(combat[state[61]], 9, 0, Graphics.LEFT | Graphics.TOP);
            }
            if (state[34] > 0) {
                graphics.drawImage(combat[49], 24, 23, Graphics.LEFT | Graphics.TOP);
                int mpW = barAreaW * state[32] / state[34];
                graphics.fillRect(30, 24, mpW, 3);
                graphics.drawImage(combat[60], 9, 15, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(combat[state[62]], 9, 15, Graphics.LEFT | Graphics.TOP);
            }
        }

        // A 64 px bar of state[35] over state[36] at y 24, in the same place as the second upper
        // bar, with its portrait taken from state[63].
        if (state[36] > 0) {
            int barAreaW = 64;
            graphics.drawImage(combat[50], 24, 23, Graphics.LEFT | Graphics.TOP);
            int hpW = barAreaW * state[35] / state[36];
            graphics.fillRect(30, 24, hpW, 3);
            graphics.drawImage(combat[60], 9, 15, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(combat[state[63]], 9, 15, Graphics.LEFT | Graphics.TOP);
        }

        // Control hint text
        if (state[38] > 0) {
            // Shows the hint banner for state[38], which indexes hintTexts.
            graphics.setColor(0x5400B2);
            drawDialog(combat, 30, hintTexts[state[38]]);
        }

        // Countdown in tenths of a second
        if (state[41] > 0) {
            // state[41] counts tenths of a second, so 57 shows as 5.7sec.
            int sec = state[41] / 10;
            int hundredth = state[41] % 10;
            graphics.drawString("Time remaining:", 50, 35, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(new StringBuffer().append(sec).append(".").append(hundredth).append("sec").toString(), 50, 45, Graphics.HCENTER | Graphics.TOP);

            // The lightning warning appears only while state[0] is below 100, and state[40] at 1
            // or 2 chooses the text.
            if (state[0] < 100) {
                if (state[40] == 1) {
                    graphics.drawString("Becareful of", this.centerX, 65, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("the lightning", this.centerX, 88, Graphics.HCENTER | Graphics.TOP);
                }
                if (state[40] == 2) {
                    graphics.drawString("Control the lightning", this.centerX, 65, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("with navigation key", this.centerX, 88, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        graphics.setColor(0xFCFF00);

        // Magic usage feedback
        if (state[50] > 0 && state[38] <= 0) {
            // state[50] shows "not learned" for 26 to 40 and "not enough power" for 6 to 20.
            // Values 1 to 5, 21 to 25 and above 40 draw nothing, and a control hint in state[38]
            // suppresses both.
            if (state[50] <= 40 && state[50] > 25) {
                drawDialog(combat, 30, " not learned the magic");
            } else if (state[50] <= 20 && state[50] > 5) {
                drawDialog(combat, 30, "Not enough power");
            }
        }

        // Level up notification
        if (state[30] > 0 && state[37] == 1) {
            // The level-up notice needs both state[30] above zero and state[37] at 1.
            drawPanel(ui, 30, 1);
            graphics.setColor(0xFCFF00);
            graphics.drawString("Improve your level and", 82, 35, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("obtain one technique point", 82, 45, Graphics.HCENTER | Graphics.TOP);
        }

        // Remaining enemy counter
        if (engine.sceneState == LevelScreen.SCENE_BATTLE && state[4] == 5) {
            // The remaining-enemy text appears only in the battle scene, with state[4] at 5,
            // state[3] at 0, state[0] past 5 and a count in state[42] above zero.
            if (state[3] == 0 && state[0] > 5) {
                graphics.setColor(0xFF0000);
                if (state[42] > 0) {
                    graphics.drawString(new StringBuffer().append("surplus enemy").append(state[42]).toString(), 5, 30, 0);
                }
            }
        }

        // The bottom HUD is anchored at y 179, and its black strip spans y 192 to 221 whatever the
        // screen height.
        int hudY = 179;
        int hudX = 0;
        int hudH = 29;

        // HUD background bar
        graphics.setColor(0x000000);
        graphics.fillRect(hudX, hudY + 13, screenWidth, hudH + 1);

        // HP bar
        if (state[48] > 0) {
            // The HP bar turns purple while state[48] is above zero.
            graphics.setColor(0x990099);
        } else {
            graphics.setColor(0xFF0000);
        }
        int barMaxW2 = 66;
        // HP and MP bars are 66 px at full value, so 45 of 90 draws 33 px. state[28] and state[29]
        // must not be zero.
        graphics.fillRect(hudX + 36, hudY + 18, barMaxW2 * state[26] / state[28], 3);

        // MP bar
        graphics.setColor(0x0000FF);
        graphics.fillRect(hudX + 36, hudY + 22, barMaxW2 * state[27] / state[29], 3);

        // Player icon
        graphics.drawImage(combat[0], hudX, hudY, Graphics.LEFT | Graphics.TOP);
        // The player's frame combat[0] and portrait combat[14] share the HUD's top-left corner.
        graphics.drawImage(combat[14], hudX, hudY, Graphics.LEFT | Graphics.TOP);

        // 4 skill slots
        graphics.setColor(0xFFFF00);
        // Four skill slots 18 px apart from x 104, each set by state[43] to state[46]: 0 draws
        // combat[16 + i], -1 draws combat[15] and 1 draws combat[2 + i], while any other value
        // leaves the slot empty. combat[13] then marks slot state[47].
        for (int i = 0; i < 4; i++) {
            if (state[43 + i] == 0) {
                graphics.drawImage(combat[16 + i], hudX + 102 + 2 + i * 18, hudY + 11, Graphics.LEFT | Graphics.TOP);
            } else if (state[43 + i] == -1) {
                graphics.drawImage(combat[15], hudX + 102 + 2 + i * 18, hudY + 11, Graphics.LEFT | Graphics.TOP);
            } else if (state[43 + i] == 1) {
                graphics.drawImage(combat[2 + i], hudX + 102 + 2 + i * 18, hudY + 11, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Currently selected slot highlight
        graphics.drawImage(combat[13], hudX + 102 + state[47] * 18, hudY + 4, Graphics.LEFT | Graphics.TOP);

        // state[57] above zero adds combat[7] near the top-right corner.
        if (state[57] > 0) {
            graphics.drawImage(combat[7], screenWidth - 22, 4, Graphics.LEFT | Graphics.TOP);
        }
    }

    // ================================================================
    //  SHADOW
    // ================================================================

    private void drawShadow(int type, int x, int y, Image[] icons) {
        // Shadow type 0 is a 42 px wide ellipse and type 1 a 36 px one, each built from five
        // stacked black rows around (x, y). Type 2 centres icons[8] there, and other types draw
        // nothing.
        switch (type) {
            case 0:
                graphics.setColor(0x000000);
                graphics.fillRect(x - 21, y - 1, 42, 2);
                graphics.fillRect(x - 19, y - 2, 38, 1);
                graphics.fillRect(x - 14, y - 3, 28, 1);
                graphics.fillRect(x - 19, y + 1, 38, 1);
                graphics.fillRect(x - 14, y + 2, 28, 1);
                break;
            case 1:
                graphics.setColor(0x000000);
                graphics.fillRect(x - 18, y - 1, 36, 2);
                graphics.fillRect(x - 12, y - 2, 24, 1);
                graphics.fillRect(x - 6, y - 3, 12, 1);
                graphics.fillRect(x - 12, y + 1, 24, 1);
                graphics.fillRect(x - 6, y + 2, 12, 1);
                break;
            case 2:
                graphics.drawImage(icons[8], x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
    }

    // ================================================================
    //  NUMBER RENDERER
    // ================================================================

    // Draws up to 6 digits; returns the index of the highest non-zero digit
    private int drawNumber(Image[] font, int x, int y, int value) {
        // Splits value into six decimal digits, lowest first, tracking the highest non-zero
        // position. Glyph i is drawn at x + (digitCount - i) * 6, so the most significant digit
        // sits at x. 4050 gives digits 0, 5, 0, 4 and digitCount 3, drawing 4, 0, 5, 0 from x to x
        // + 18; 0 draws a single 0, and digits above the sixth are dropped. Glyphs come from
        // font[39] to font[48].
        int digitCount = 0;
        int tmp = value;
        int[] digits = new int[6];
        for (int i = 0; i < 6; i++) {
            digits[i] = tmp % 10;
            tmp /= 10;
            if (digits[i] != 0) digitCount = i;
        }
        for (int i = 0; i <= digitCount; i++) {
            graphics.drawImage(font[digits[i] + 39], x + (digitCount - i) * 6, y, Graphics.LEFT | Graphics.TOP);
        }
        return digitCount;
    }

    // ================================================================
    //  ARC DRAWING HELPER
    // ================================================================

    private void drawArc(int cx, int cy, int radiusX, int radiusY, int startAngle, int arcAngle) {
        // Converts the centre and radii into fillArc's bounding box, 2 * radius on each axis.
        // Angles are in degrees, and a start angle above 360 is reduced once by 360.
        if (startAngle > 360) startAngle -= 360;
        graphics.fillArc(cx - radiusX, cy - radiusY, radiusX * 2, radiusY * 2, startAngle, arcAngle);
    }

    // ================================================================
    //  IMAGE TRANSFORM HELPERS
    // ================================================================

    // Draws the image mirrored horizontally
    protected void drawImageMirrored(Image img, int x, int y, int anchor, Graphics g) {
        // Draws through the DirectGraphics cached by paint rather than through the Graphics
        // argument. The anchor applies to the flipped image, so pairing it with an unflipped copy
        // anchored on the opposite side of the same x gives a symmetric whole, as every background
        // here does.
        directGraphics.drawImage(img, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Passes any DirectGraphics manipulation, such as FLIP_VERTICAL or ROTATE_180, straight
     * through to the cached wrapper.
     */
    protected void drawImageAt(Image img, int x, int y, int anchor, int manipulation) {
        directGraphics.drawImage(img, x, y, anchor, manipulation);
    }

    // ================================================================
    //  FOOTER BUTTON BAR (bottom-left + bottom-right)
    // ================================================================

    private void drawFooterButtons(Image[] images, boolean left, boolean right) {
        // images[17] goes in the bottom-left corner and images[18] in the bottom-right, each only
        // when its flag is set.
        if (left) {
            graphics.drawImage(images[17], 0, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right) {
            graphics.drawImage(images[18], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    // ================================================================
    //  UTILITY DRAW HELPERS
    // ================================================================

    private void drawDialog(Image[] images, int y, String label) {
        // Centres images[27] and its mirror on y behind the label, and puts the label's baseline
        // at y + font height + 2 - 12 using whatever font is current; with a 12 px font the
        // baseline is y + 2.
        int halfW = (font.stringWidth(label) >> 1) + 8;
        int h = font.getHeight() + 2;
        graphics.drawImage(images[27], this.centerX, y, Graphics.RIGHT | Graphics.VCENTER);
        drawImageMirrored(images[27], this.centerX, y, Graphics.LEFT | Graphics.VCENTER, graphics);
        graphics.setColor(0xFCFF00);
        graphics.drawString(label, this.centerX, y + h - 12, Graphics.HCENTER | Graphics.BASELINE);
    }

    private void drawPanel(Image[] images, int y, int rows) {
        graphics.setColor(0x000000);
        // Panels are built from rows 50 px tall, 166 px wide and centred, with a black box from y
        // - 5 to y + 50 * rows + 5 behind the frame pieces.
        graphics.fillRect(this.centerX - 83, y - 5, 166, rows * 50 + 10);

        // All four corners come from one image. The top edge uses images[27] and its mirror, with
        // their bottoms at y. The bottom edge at y + 50 * rows uses the rotated copy on the right
        // and the vertically flipped copy on the left, so the corners match.
        graphics.drawImage(images[27], this.centerX, y, Graphics.RIGHT | Graphics.BOTTOM);
        drawImageMirrored(images[27], this.centerX, y, Graphics.LEFT | Graphics.BOTTOM, graphics);
        drawImageAt(images[27], this.centerX, y + 50 * rows, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
        drawImageAt(images[27], this.centerX, y + 50 * rows, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);

        // The side piece images[28] repeats once per row, plain at the left edge and mirrored at
        // the right.
        for (int i = 0; i < rows; i++) {
            graphics.drawImage(images[28], this.centerX - 83, y + i * 50, Graphics.LEFT | Graphics.TOP);
            drawImageMirrored(images[28], this.centerX + 83, y + i * 50, Graphics.RIGHT | Graphics.TOP, graphics);
        }
    }

    private void drawPagedText(Image[] items, String[] lines, int pageOffset) {
        int total = lines.length;
        for (int i = 0; i < 8; i++) {
            if (i + pageOffset * 8 < total) {
                graphics.drawString(lines[i + pageOffset * 8], 20, 30 + 18 * i, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (total > (pageOffset + 1) * 8) {
            graphics.drawImage(items[15], this.centerX, this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (0 < pageOffset * 8) {
            graphics.drawImage(items[14], this.centerX, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Same paging as drawPagedText, shifted to x 30 and y 35.
     */
    private void drawPagedTextRight(Image[] items, String[] lines, int pageOffset) {
        int total = lines.length;
        for (int i = 0; i < 8; i++) {
            if (i + pageOffset * 8 < total) {
                graphics.drawString(lines[i + pageOffset * 8], 30, 35 + 18 * i, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (total > (pageOffset + 1) * 8) {
            graphics.drawImage(items[15], this.centerX, this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (0 < pageOffset * 8) {
            graphics.drawImage(items[14], this.centerX, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // ================================================================
    //  LIFECYCLE
    // ================================================================

    public void clearScreen() {
        // Fills the whole screen with black, within the current clip.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Each call starts another loop thread on this canvas; the constructor makes this call.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Only raises the engine's exit flag. The loop thread sees it at its next check, then closes
     * the music and quits the MIDlet.
     */
    public void stop() {
        engine.exitRequested = true;
    }

    /**
     * Time source for frame pacing, kept in one method that subclasses can override.
     */
    protected long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * When the canvas is hidden, a running battle is switched to the paused scene and the music is
     * stopped; other scenes keep their state.
     */
    protected void hideNotify() {
        if (engine.sceneState == LevelScreen.SCENE_BATTLE) {
            engine.sceneState = LevelScreen.SCENE_PAUSED;
        }
        engine.stopMidi();
    }

    /**
     * Music restarts on return only if the volume is above zero; the scene state is left
     * unchanged, so a battle paused by hideNotify stays paused.
     */
    protected void showNotify() {
        if (engine.volumeLevel > 0) {
            engine.restartMidi();
        }
    }

}
