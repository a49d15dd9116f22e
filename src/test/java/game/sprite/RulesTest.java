/*
 * Checks single rules of the game by setting engine fields directly and pressing keys, instead of
 * playing a level through. attack and untilInFront pin an enemy in front of the hero every 20 ms,
 * since the game moves it between ticks. The tests run in name order on the shared engine, and
 * only a_ enters battle; the others start from the battle it left. a_ and f_ put back the fields
 * they change.
 */
package game.sprite;

import static game.sprite.Phone.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on: combos, damage and death, pickups, level up, shots, the skeleton, the script engine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    /** Holds 5 with an idle enemy in front of the hero and returns the hero's phases. */
    static Set<Integer> attack(LevelScreen e, int ticks) throws Exception {
        PlayerSprite hero = e.heroes[0];
        PlayerSprite enemy = e.enemies[0];
        Set<Integer> phases = new HashSet<Integer>();
        call("keyPressed", FIRE);
        for (int i = 0; i < ticks * 3; i++) {
            enemy.x = hero.x + 16;
            enemy.y = hero.y;
            enemy.hp = 100000;
            enemy.aiMode = 5;
            enemy.thinkTimer = 1000;
            phases.add(hero.phase);
            Thread.sleep(20);
        }
        call("keyReleased", FIRE);
        ticks(10);
        return phases;
    }

    /**
     * The condition always returns false, so this repins enemy 0 every 20 ms for the full second
     * and acts as a timed loop.
     */
    static void untilInFront(final LevelScreen e) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                e.enemies[0].x = e.heroes[0].x + 16;
                e.enemies[0].y = e.heroes[0].y;
                e.enemies[0].aiMode = 5;
                e.enemies[0].thinkTimer = 1000;
                return false;
            }
        }, 1);
    }

    @Test
    public void a_comboChainGrowsWithHeroLevel() throws Exception {
        LevelScreen e = start();
        play(0, 0);
        // One step right makes the hero face the spot at +16 where attack places the enemy.
        hold(RIGHT, 1);
        // With the default comboLevel of 2 only phase 2 appears. At 4, phases 3 and 4 appear and 5
        // does not, so in both runs the highest phase reached equals comboLevel.
        Set<Integer> phases = attack(e, 40);
        assertTrue(phases.contains(2));
        assertFalse("level 2 knows one blow", phases.contains(3));
        e.comboLevel = 4;
        phases = attack(e, 60);
        assertTrue("the combo goes on while blows land", phases.contains(3) && phases.contains(4));
        assertFalse(phases.contains(5));
        // Puts comboLevel back to 2 for the tests that follow.
        e.comboLevel = 2;
    }

    @Test
    public void b_hitsCostDefenceAndDeathScoresOnceAndDrops() throws Exception {
        final LevelScreen e = start();
        final PlayerSprite enemy = e.enemies[0];
        untilInFront(e);
        enemy.hp = 100;
        hold(FIRE, 4);
        // One blow on 100 hp leaves 56. The message's (20 + 1)^2 / 10 is 441 / 10, which is 44 in
        // integer division, and 100 - 44 = 56.
        assertEquals("(20 + 1)^2 / 10", 56, enemy.hp);
        e.heroes[0].hp = 1000;
        final int score = e.heroes[0].score;
        untilInFront(e);
        enemy.hp = 1;
        hold(FIRE, 4);
        assertTrue(enemy.hp <= 0);
        assertTrue("falls and leaves", waitFor(new Condition() {
            public boolean holds() {
                return !enemy.active && e.heroes[0].score > score;
            }
        }, 5));
        ticks(20);
        // After the kill, the score rises by exactly 100 and stays there for 20 more ticks.
        // vars[6] advances to 1, and the hero's hp goes from 1000 to 1500 through the dropped
        // pickup.
        assertEquals(score + 100, e.heroes[0].score);
        assertEquals("the cleared part moves the level on", 1, e.vars[6]);
        assertEquals("its HP pickup was taken", 1500, e.heroes[0].hp);
        // A kind 2 pickup placed 25 below the hero lands in slot 0 and must return to kind 0
        // within 10 s if not taken.
        invoke(e, "spawnPickup", 2, e.heroes[0].x, e.heroes[0].y + 25, 100);
        assertEquals(2, e.pickups[0].kind);
        assertTrue("a pickup left lying expires", waitFor(new Condition() {
            public boolean holds() {
                return e.pickups[0].kind == 0;
            }
        }, 10));
    }

    @Test
    public void c_levelUpRaisesStatsAndGivesAPoint() throws Exception {
        final LevelScreen e = start();
        settle();
        // Score 1000 gives level 2. The level up must leave three kind 12 bullets, maxHp and hp
        // both at 2050, and vars[57] at 1.
        e.heroes[0].score = 1000;
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return e.heroes[0].level == 2;
            }
        }, 3));
        ticks(2);
        int sparkles = 0;
        for (Actor bullet : e.bullets) {
            sparkles += bullet.kind == 12 ? 1 : 0;
        }
        assertEquals(3, sparkles);
        assertEquals(2050, e.heroes[0].maxHp);
        assertEquals(2050, e.heroes[0].hp);
        assertEquals(1, e.vars[57]);
        // Score 28000 then carries the hero to level 9. vars[68] must equal 9 + 60 + (comboLevel -
        // 2) * 2, which is 69 with comboLevel 2 and 71 with 3.
        e.heroes[0].score = 28000;
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return e.heroes[0].level == 9 && e.vars[30] == 0;
            }
        }, 5));
        assertEquals("level nine's attack between eight's and ten's", 9 + 60 + (e.comboLevel - 2) * 2, e.vars[68]);
    }

    @Test
    public void d_summonedSkeletonFightsThenLeavesWithoutEndingTheGame() throws Exception {
        final LevelScreen e = start();
        ticks(30);
        // Opens the skill panel, moves four rows down and learns the skill there, which sets
        // skillSlots[3][2]. SHIFT then selects it, setting vars[47] to 3.
        press(SOFT_RIGHT);
        press(FIRE);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(1, e.skillSlots[3][2]);
        press(SHIFT);
        assertEquals(3, e.vars[47]);
        e.heroes[0].energy = 100;
        ticks(2);
        // Casting it with full energy brings heroes[1] to life in state 8, the summoned skeleton's
        // row in Tables.
        press(MAGIC);
        final PlayerSprite skeleton = e.heroes[1];
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return skeleton.active && skeleton.state == 8;
            }
        }, 3));
        // After twenty ticks of walking left, the skeleton must be within 120 of the hero.
        hold(LEFT, 20);
        assertTrue("it follows the hero", Math.abs(skeleton.x - e.heroes[0].x) < 120);
        // With timeLeft at 1, the skeleton runs out of time at once and must turn invisible with a
        // negative timer. The game must stay in scene 7 with heroes[0] active, so losing heroes[1]
        // is not a game over.
        skeleton.timeLeft = 1;
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return !skeleton.visible && skeleton.timer < 0;
            }
        }, 10));
        assertEquals(7, e.sceneState);
        assertTrue(e.heroes[0].active);
    }

    @Test
    public void e_archersShootArrowsThatHurt() throws Exception {
        final LevelScreen e = start();
        // Goes back to the main menu to set vars[58] to 1 and write it into the save, so that
        // play(1, 1) continues into chapter two.
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        scene(4, 2);
        e.vars[58] = 1;
        e.writeSaveRecord();
        play(1, 1);
        final PlayerSprite archer = e.enemies[1];
        // Enemy 1 is in state 4, whose phase-2 attack table in Tables is 2, the shot. Its phase-2
        // range is 110 by 8, so holding it 80 to the side on the hero's row keeps it in range.
        assertEquals(4, archer.state);
        // Parks enemy 0 at y 20000, out of the fight.
        e.enemies[0].y = 20000;
        final int hp = e.heroes[0].hp;
        // A one-element array is used because the anonymous Condition can only read final locals.
        // It keeps the sighting of a kind 7 bullet owned by 4 across polls, and the wait ends once
        // the hero has also lost hp.
        final boolean[] arrow = new boolean[1];
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                archer.x = e.heroes[0].x + 80;
                archer.y = e.heroes[0].y;
                for (Actor bullet : e.bullets) {
                    arrow[0] |= bullet.kind == 7 && bullet.owner == 4;
                }
                return arrow[0] && e.heroes[0].hp < hp;
            }
        }, 15));
    }

    @Test
    public void f_scriptConditionsCompareAndActionsSet() throws Exception {
        LevelScreen e = start();
        // hideNotify puts the game in scene 9, as in BattleTest, before the script tables are
        // swapped; finally puts the originals back.
        invoke(canvas, "hideNotify");
        int[][] conditions = e.scriptConditions;
        int[][] actions = e.scriptActions;
        try {
            e.vars[2] = 5;
            // With vars[2] at 5, rows of the form {0, 3, 2, 0, op, value} test vars[2]. Op 10 with
            // 5 holds, 20 with 5 fails, 30 with 6 holds, 40 with 5 fails and 50 with 4 holds. Row
            // 6 compares the hero's x less camera.minX with its current value and holds.
            e.scriptConditions = new int[][]{{}, {0, 3, 2, 0, 10, 5}, {0, 3, 2, 0, 20, 5}, {0, 3, 2, 0, 30, 6},
                    {0, 3, 2, 0, 40, 5}, {0, 3, 2, 0, 50, 4}, {0, 1, 0, 3, 10, e.heroes[0].x - e.camera.minX}};
            boolean[] expected = {true, false, true, true, false, true};
            for (int id = 1; id <= 6; id++) {
                assertEquals("condition " + id, expected[id - 1], invoke(e, "checkCondition", id));
            }
            int bumps = e.vars[1];
            // Action 1 sets vars[22], which must also raise vars[1] by one. Action 2 puts the hero
            // 30 right of camera.minX. Action 3 sets enemy 0's state and kind to 4.
            e.scriptActions = new int[][]{{}, {0, 3, 22, 0, 1}, {0, 1, 0, 3, 30}, {0, 2, 0, 2, 4}};
            invoke(e, "runAction", 1);
            assertEquals("showing a dialogue starts the cut-scene timer", bumps + 1, e.vars[1]);
            invoke(e, "runAction", 2);
            assertEquals(30 + e.camera.minX, e.heroes[0].x);
            invoke(e, "runAction", 3);
            assertEquals(4, e.enemies[0].state);
            assertEquals(4, e.enemies[0].kind);
        } finally {
            // Clears vars[22] again so the dialogue action leaves no dialogue open for later
            // tests.
            e.vars[22] = 0;
            e.scriptConditions = conditions;
            e.scriptActions = actions;
        }
    }
}
