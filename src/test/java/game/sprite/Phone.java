/*
 * Gives the tests one running game and a way to play it. start boots MicroEmulator's headless
 * device in its own thread, reaches through reflection for the GameMIDlet's canvas and its
 * LevelScreen engine, and keeps both in static fields for the rest of the JVM. Keys are fed by
 * calling the canvas's keyPressed and keyReleased, and time passes by sleeping, so every helper
 * counts in ticks or seconds of wall time. waitFor polls a Condition until it holds or a deadline
 * passes. scene, settle, play, fight and playUntil are all built on waitFor and hold.
 */
package game.sprite;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/** Starts the real GameMIDlet in MicroEmulator's headless mode, once per test JVM, and plays it by keys. */
public class Phone {
    /**
     * Arrow and soft keys use negative codes. FIRE, MAGIC and SHIFT are the character codes of the
     * digits 5, 3 and 9, which MIDP uses as the key codes of those number keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, MAGIC = 51, SHIFT = 57;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Both are set once by start and then read by every helper, so engine is the same object
     * across all test classes.
     */
    static Object canvas;
    static LevelScreen engine;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * synchronized so two callers cannot boot two devices. Headless.main gets a 176 by 208 screen,
     * the MIDlet's class name and the option to load it on the system class loader, so the
     * GameMIDlet and LevelScreen seen here are the classes the game runs. If no engine appears
     * within 30 s this returns null.
     */
    public static synchronized LevelScreen start() throws Exception {
        if (engine == null) {
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "176", "208", "GameMIDlet"});
                }
            }).start();
            // Each poll rereads the MIDlet's instance, then its canvas, then the canvas's engine,
            // since any of them may still be null while the MIDlet starts.
            waitFor(new Condition() {
                public boolean holds() throws Exception {
                    Object midlet = midlet();
                    canvas = midlet == null ? null : field(midlet, "canvas");
                    if (canvas != null) {
                        engine = (LevelScreen) field(canvas, "engine");
                    }
                    return engine != null;
                }
            }, 30);
        }
        return engine;
    }

    /**
     * Reads the static field instance of GameMIDlet, which MenuTest expects to be null again after
     * the game exits.
     */
    static Object midlet() throws Exception {
        Field instance = Class.forName("GameMIDlet").getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null);
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass is not found and NoSuchFieldException is thrown.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * getMethod also finds public methods the canvas inherits, such as keyPressed(int).
     */
    static void call(String name, int code) throws Exception {
        Method m = canvas.getClass().getMethod(name, int.class);
        m.invoke(canvas, code);
    }

    /** Calls one of the game's own methods that takes no argument or ints. */
    static Object invoke(Object owner, String name, Object... args) throws Exception {
        // Takes the first method declared in the owner's own class that has the right name and
        // argument count, without checking types. Boxed Integer and Boolean arguments are unboxed
        // by Method.invoke for int and boolean parameters.
        for (Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Holds a key down for the given number of game ticks (60 ms each). */
    public static void hold(int code, int ticks) throws Exception {
        // The extra tick after release lets the game see the key go up before the next press, so
        // two presses of the same key count twice.
        call("keyPressed", code);
        ticks(ticks);
        call("keyReleased", code);
        ticks(1);
    }

    public static void press(int code) throws Exception {
        hold(code, 2);
    }

    public static void ticks(int n) throws Exception {
        // Sleeps 70 ms per tick, a little more than the 60 ms game tick, so at least n ticks have
        // passed when it returns.
        Thread.sleep(70L * n);
    }

    public static boolean waitFor(Condition c, int seconds) throws Exception {
        // Polls every 20 ms. A condition may have side effects, as in settle, and those then
        // repeat on every poll. After the deadline the condition is checked once more, and false
        // is returned instead of an assertion failing, so callers that ignore the result carry on.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return c.holds();
    }

    public static boolean scene(final int scene, int seconds) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() {
                return engine.sceneState == scene;
            }
        }, seconds);
    }

    /** From the main menu: new game (cursor 0, over any save) or continue (1), on to loading. */
    public static void startGame(int cursor) throws Exception {
        // Moves DOWN at most six times, one pass through the six rows, until menuCursor is the
        // requested row. When a save exists, new game asks in menuMode 4 whether to overwrite it,
        // and the second FIRE accepts.
        scene(4, 20);
        for (int i = 0; i < 6 && engine.menuCursor != cursor; i++) {
            press(DOWN);
        }
        press(FIRE);
        if (engine.menuMode == 4) {
            press(FIRE);
        }
    }

    /** From the main menu: new game (or continue), loading, chapter select of the given chapter, into battle. */
    public static void play(int cursor, int chapter) throws Exception {
        startGame(cursor);
        scene(3, 20);
        // Steps RIGHT until vars[0] is the chapter, up to eight times, waiting after each step for
        // vars[1] to return to 0. A locked chapter is never reached and the loop simply ends.
        for (int i = 0; i < 8 && engine.vars[0] != chapter; i++) {
            press(RIGHT);
            waitFor(new Condition() {
                public boolean holds() {
                    return engine.vars[1] == 0;
                }
            }, 5);
        }
        press(FIRE);
        // The opening story, scene 5, does not appear on every start. When it shows within a
        // second, FIRE skips it.
        if (scene(5, 1)) {
            press(FIRE);
        }
        scene(7, 5);
        settle();
    }

    /** Walks to the enemy and attacks it until it falls. */
    public static void fight(LevelScreen e, PlayerSprite enemy, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        PlayerSprite hero = e.heroes[0];
        // Moves in a fixed order. First the hero lines up within 4 vertically, then comes within
        // 30 horizontally and turns to face the enemy (facing 20 taken as right), then strikes
        // with FIRE held for 3 ticks. For example, with dx = -50 the hero walks LEFT; with dx = 20
        // while facing 20 it attacks.
        while (enemy.hp > 0 && System.currentTimeMillis() < end) {
            int dx = enemy.x - hero.x;
            if (Math.abs(hero.y - enemy.y) > 4) {
                hold(hero.y < enemy.y ? DOWN : UP, 1);
            } else if (Math.abs(dx) > 30 || (dx > 0) != (hero.facing == 20)) {
                hold(dx > 0 ? RIGHT : LEFT, 1);
            } else {
                hold(FIRE, 3);
            }
        }
    }

    /** Lets the chapter title and any dialogue run, advancing the lines with 5. */
    public static void settle() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // While a dialogue is shown (vars[3] and vars[22] both 1), FIRE advances its
                // lines. While the camera is busy, the hero walks right after it. Settling is done
                // once vars[8] is above 3, vars[16] is 0 or less, no dialogue is up and the camera
                // is still. The 30 s result is not checked.
                if (engine.vars[3] == 1 && engine.vars[22] == 1) {
                    press(FIRE);
                } else if (engine.cameraBusy) {
                    hold(RIGHT, 3);
                }
                return engine.vars[8] > 3 && engine.vars[16] <= 0 && engine.vars[3] == 0 && !engine.cameraBusy;
            }
        }, 30);
    }

    /** Plays on until the condition holds: defeats the enemies on screen, walks the camera on, reads dialogue. */
    public static boolean playUntil(Condition done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Loops on wall time; in any scene other than 7 it only waits a tick.
        while (System.currentTimeMillis() < end && !done.holds()) {
            LevelScreen e = engine;
            if (e.sceneState != 7) {
                ticks(1);
                continue;
            }
            // Refills the hero every pass so the run cannot end in game over.
            e.heroes[0].hp = e.heroes[0].maxHp;
            if (e.vars[3] == 1 && e.vars[22] == 1) {
                press(FIRE);
            } else if (e.cameraBusy) {
                hold(RIGHT, 3);
            } else {
                // Caps the vars[41] countdown at 20 while vars[40] is set. It then marks every
                // active enemy with y under 10000 as dead. Enemies parked further down, as
                // RulesTest does at 20000, are left alone, and none are touched while a dialogue
                // is up.
                if (e.vars[40] > 0 && e.vars[41] > 20) {
                    e.vars[41] = 20;
                }
                for (PlayerSprite enemy : e.enemies) {
                    if (enemy.active && enemy.y < 10000 && enemy.hp > 0 && e.vars[3] == 0) {
                        enemy.hp = -1;
                    }
                }
                ticks(2);
            }
        }
        return done.holds();
    }
}
