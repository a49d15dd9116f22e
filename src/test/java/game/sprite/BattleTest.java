/*
 * Plays chapter one by key presses and checks battle, magic, the skill panel, pause, game over and
 * the in-game menu against the engine's fields. Every test calls Phone.start, which returns the
 * one engine shared by the whole JVM, so each test begins wherever the previous one left the game.
 * NAME_ASCENDING fixes that chain: a_ enters battle through play, and the later tests mostly just
 * wait with settle. The scene numbers asserted are the values sceneState takes after each key.
 */
package game.sprite;

import static game.sprite.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6, 8, 9 and 10 in chapter one: battle, magic, in-game menu, skill panel, pause and game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Raises the hero by exactly one level. Score is set to 1000 times the current level (level 1
     * gives 1000, level 3 gives 3000). It then waits up to 5 s for level + 1 and for vars[30] to
     * return to 0 before going on.
     */
    static void learnLevel(final LevelScreen e) throws Exception {
        final int level = e.heroes[0].level;
        e.heroes[0].score = 1000 * level;
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return e.heroes[0].level == level + 1 && e.vars[30] == 0;
            }
        }, 5));
    }

    @Test
    public void a_job5_heroWalksFightsAndDefeatsAnEnemy() throws Exception {
        LevelScreen e = start();
        play(0, 0);
        PlayerSprite hero = e.heroes[0];
        int x = hero.x;
        int y = hero.y;
        // After walking right the test expects facing 20, and after walking left facing 10.
        // Phone.fight reads facing 20 the same way to decide whether the hero faces the enemy.
        hold(RIGHT, 8);
        assertTrue(hero.x > x);
        assertEquals(20, hero.facing);
        hold(DOWN, 4);
        assertTrue(hero.y > y);
        // Six ticks up after four down must bring the hero back to within 4 of the starting row,
        // so vertical movement works both ways.
        hold(UP, 6);
        assertTrue(hero.y < y + 4);
        hold(LEFT, 2);
        assertEquals(10, hero.facing);
        PlayerSprite enemy = e.enemies[0];
        // fight walks to enemies[0] and strikes it by real keys for up to 40 s, stopping once its
        // hp is zero or below.
        fight(e, enemy, 40);
        assertTrue("the enemy is defeated", enemy.hp <= 0);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return e.heroes[0].score == 100;
            }
        }, 5));
        // Waiting five more ticks after the score first reaches 100 checks that a dying enemy adds
        // its score a single time, not once per frame of its fall.
        ticks(5);
        assertEquals("the score is given once", 100, hero.score);
        assertFalse(enemy.active);
    }

    @Test
    public void b_job9_skillPanelSpendsPointsAndResets() throws Exception {
        LevelScreen e = start();
        // Follows a_ on the same engine, so settle only waits for the battle to be idle instead of
        // starting a game.
        settle();
        learnLevel(e);
        assertEquals(1, e.vars[57]);
        // The right soft key opens sceneState 13 in menuMode 5. FIRE steps into mode 6, where each
        // further FIRE spends one point from vars[57] and raises comboLevel from 2 to 3.
        press(SOFT_RIGHT);
        assertEquals(13, e.sceneState);
        assertEquals(5, e.menuMode);
        press(FIRE);
        assertEquals(6, e.menuMode);
        press(FIRE);
        assertEquals("a point buys a longer combo", 3, e.comboLevel);
        assertEquals(0, e.vars[57]);
        press(FIRE);
        assertEquals("no point left", 3, e.comboLevel);
        // SOFT_RIGHT, DOWN, FIRE reaches mode 7. Its FIRE takes back the level just learned,
        // returns comboLevel to 2, clears score and points, and shows mode 5 again.
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals(7, e.menuMode);
        press(FIRE);
        assertEquals("reset costs a level", 1, e.heroes[0].level);
        assertEquals(2, e.comboLevel);
        assertEquals(0, e.vars[57]);
        assertEquals(0, e.heroes[0].score);
        assertEquals(5, e.menuMode);
        press(SOFT_RIGHT);
        assertEquals(7, e.sceneState);
    }

    @Test
    public void c_job6_magicCostsPowerAndNeedsLearning() throws Exception {
        LevelScreen e = start();
        settle();
        // With energy at 0 a cast must fail and set vars[50] into the range 6 to 20, which the
        // test reads as the power notice being shown.
        e.heroes[0].energy = 0;
        ticks(2);
        press(MAGIC);
        assertTrue("Not enough power", e.vars[50] > 5 && e.vars[50] <= 20);
        e.heroes[0].energy = 100;
        ticks(2);
        // a press the game misses (the hero struck, a late frame) is made again
        for (int i = 0; i < 3 && e.heroes[0].energy >= 85; i++) {
            press(MAGIC);
        }
        // A successful chain lightning lowers energy below 85 from 100 and leaves at least six
        // bullets of kind 1 in the pool.
        assertTrue("chain lightning costs power", e.heroes[0].energy < 85);
        int bolts = 0;
        for (Actor bullet : e.bullets) {
            bolts += bullet.kind == 1 ? 1 : 0;
        }
        assertTrue(bolts >= 6);
        ticks(30);
        // Fills every bullet slot with a kind 12 actor and every pickup slot with a kind 2 pickup
        // 20000 below the hero, then casts again. The cast must still cost energy and frameCount
        // must still advance, so a full pool neither blocks the spell nor stops drawing.
        for (int i = 0; i < e.bullets.length; i++) {
            invoke(e, "spawnActor", 12, 0, e.heroes[0].x, e.heroes[0].y, 0, 60, 0, 30, 2, true);
        }
        for (int i = 0; i < e.pickups.length; i++) {
            invoke(e, "spawnPickup", 2, e.heroes[0].x, e.heroes[0].y + 20000, 30);
        }
        e.heroes[0].energy = 100;
        ticks(2);
        for (int i = 0; i < 3 && e.heroes[0].energy >= 85; i++) {
            press(MAGIC);
        }
        long frame = e.frameCount;
        ticks(5);
        assertTrue("every shot and pickup slot taken: still drawn, still cast", e.heroes[0].energy < 85 && e.frameCount > frame);
        ticks(30);
        // The new level gives a point. SOFT_RIGHT, FIRE and three DOWNs move to the row whose FIRE
        // sets skillSlots[2][2] to 1.
        learnLevel(e);
        press(SOFT_RIGHT);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("evil aura learned", 1, e.skillSlots[2][2]);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // SHIFT is key 9 and selects the next skill. vars[47] lands on 2 because skills not
        // learned are passed over.
        press(SHIFT);
        assertEquals("9 skips the skills not learned", 2, e.vars[47]);
        e.heroes[0].energy = 100;
        ticks(2);
        press(MAGIC);
        // vars[49] above 0 is taken as the aura running.
        assertTrue("the aura is on", e.vars[49] > 0);
        // DOWN, FIRE, FIRE runs the panel's reset, which unlearns the aura again. Casting
        // afterwards must then fail with vars[50] above 25, outside the 6 to 20 range of the power
        // notice.
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(SOFT_RIGHT);
        e.heroes[0].energy = 100;
        ticks(2);
        press(MAGIC);
        assertTrue("not learned", e.vars[50] > 25);
    }

    @Test
    public void d_job10_pauseWhenHiddenAndGameFailed() throws Exception {
        LevelScreen e = start();
        settle();
        // hideNotify, called as the phone would when the game is hidden, must switch sceneState to
        // 9. FIRE then returns to battle, scene 7.
        invoke(canvas, "hideNotify");
        assertEquals(9, e.sceneState);
        ticks(5);
        press(FIRE);
        assertEquals(7, e.sceneState);
        // Setting hp to 0 must lead to scene 16 within 10 s, and the left soft key must lead from
        // there back to the main menu, scene 4.
        e.heroes[0].hp = 0;
        assertTrue(scene(16, 10));
        press(SOFT_LEFT);
        assertTrue(scene(4, 2));
    }

    @Test
    public void e_job8_inGameMenu() throws Exception {
        LevelScreen e = start();
        play(1, 0);
        // The left soft key opens scene 8 with the cursor on row 7, and FIRE on that row resumes
        // battle.
        press(SOFT_LEFT);
        assertEquals(8, e.sceneState);
        assertEquals(7, e.menuCursor);
        press(FIRE);
        assertEquals("return to the game", 7, e.sceneState);
        // The in-game menu reuses the main menu's settings screen (scene 4, mode 1), and FIRE
        // there returns to scene 8 rather than to the main menu.
        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);
        assertEquals(4, e.sceneState);
        assertEquals("settings", 1, e.menuMode);
        press(UP);
        assertEquals(1, e.volumeLevel);
        press(FIRE);
        assertEquals(8, e.sceneState);
        // Two rows further down is help, mode 2, which SOFT_RIGHT leaves back to scene 8. One row
        // up from there leads to the main menu with menuMode 0.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("help", 2, e.menuMode);
        press(SOFT_RIGHT);
        assertEquals(8, e.sceneState);
        press(UP);
        press(FIRE);
        assertEquals("back to the main menu", 4, e.sceneState);
        assertEquals(0, e.menuMode);
    }
}
