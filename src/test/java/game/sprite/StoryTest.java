/*
 * Plays the level scripts from chapter one into chapter three, checks the save record and the
 * continue path, and reaches the ending from the last chapter. savedRecord reads the record store
 * straight back, so the tests compare what the game wrote with its fields. selectChapter unlocks
 * every chapter before picking one. The tests share one engine in name order: b_ relies on the
 * save a_ leaves, and c_ and d_ start from the scene the test before them ends in.
 */
package game.sprite;

import static game.sprite.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7, 11 and 12: the level scripts, the save record and continue, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /**
     * Opens the store named Level without creating it, so this throws if the game has not saved
     * yet. It decodes record 1 as nine big-endian ints; the tests compare index 0 with the
     * unlocked chapters and index 1 with the hero's level.
     */
    static int[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Level", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] record = new int[9];
        for (int i = 0; i < record.length; i++) {
            record[i] = in.readInt();
        }
        return record;
    }

    /** From chapter select, with every chapter unlocked, into battle in the given chapter. */
    static void selectChapter(LevelScreen e, int chapter) throws Exception {
        assertTrue(scene(3, 10));
        // vars[58] at 7 opens chapter indexes 0 to 7. The eight-tick pause after each RIGHT lets
        // the move finish.
        e.vars[58] = 7;
        for (int i = 0; i < chapter; i++) {
            press(RIGHT);
            ticks(8);
        }
        press(FIRE);
        assertTrue(scene(7, 2));
        assertEquals(chapter, e.vars[4]);
    }

    @Test
    public void a_job7_scriptsRunChapterOneIntoChapterTwo() throws Exception {
        final LevelScreen e = start();
        scene(4, 20);
        // New game, then FIRE on chapter select and FIRE again to skip the opening story.
        press(FIRE);
        scene(3, 10);
        press(FIRE);
        press(FIRE);
        assertTrue(scene(7, 2));
        assertTrue("chapter title", waitFor(new Condition() {
            public boolean holds() {
                return e.vars[16] > 0;
            }
        }, 2));
        // vars[38] must move from 1 to 2 once the hero first walks right.
        assertEquals("tutorial hints", 1, e.vars[38]);
        settle();
        press(RIGHT);
        assertEquals(2, e.vars[38]);
        // playUntil clears enemies until vars[6] reaches 1, which sets the camera moving. The next
        // wait needs it to have moved at least one 176-pixel screen and stopped.
        assertTrue(playUntil(new Condition() {
            public boolean holds() {
                return e.vars[6] == 1;
            }
        }, 20));
        assertTrue("the camera is pushed on", e.cameraBusy);
        assertTrue(playUntil(new Condition() {
            public boolean holds() {
                return e.camera.minX >= 176 && !e.cameraBusy;
            }
        }, 20));
        // The first dialogue, vars[18] 0, opens once vars[5] reaches 2. Five FIREs read its lines
        // and must bring vars[19] and vars[21] to 1.
        assertTrue(playUntil(new Condition() {
            public boolean holds() {
                return e.vars[5] == 2 && e.vars[22] == 1;
            }
        }, 40));
        assertEquals("the first dialogue", 0, e.vars[18]);
        assertEquals(1, e.vars[3]);
        for (int line = 0; line < 5; line++) {
            press(FIRE);
        }
        assertEquals("5 reads the lines of a speech", 1, e.vars[19]);
        assertEquals("the next speaker answers from below", 1, e.vars[21]);
        // Reaching chapter two, vars[4] 1, must also set vars[58] to 1. The last wait reaches
        // chapter index 2, area 1, where vars[33] must equal the first enemy's maxHp.
        assertTrue(playUntil(new Condition() {
            public boolean holds() {
                return e.vars[4] == 1 && e.vars[8] > 3;
            }
        }, 40));
        assertEquals("chapter two unlocked", 1, e.vars[58]);
        assertTrue(playUntil(new Condition() {
            public boolean holds() {
                return e.vars[4] == 2 && e.vars[5] == 1 && e.vars[3] == 0;
            }
        }, 90));
        ticks(3);
        assertEquals("the boss bar", e.enemies[0].maxHp, e.vars[33]);
    }

    @Test
    public void b_job11_saveRecordKeepsProgressForContinue() throws Exception {
        LevelScreen e = start();
        // Relies on a_, which reached chapter index 2: record[0] must be 2 and record[1] the
        // current level.
        int[] record = savedRecord();
        assertEquals(2, record[0]);
        assertEquals(e.heroes[0].level, record[1]);
        // Leaves battle for the main menu, where the cursor must start on continue, row 1, since
        // hasSave is set. vars[58] is zeroed first, so seeing 2 in chapter select proves continue
        // read it from the save.
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        assertTrue(scene(4, 2));
        assertTrue(e.hasSave);
        assertEquals("continue is offered", 1, e.menuCursor);
        e.vars[58] = 0;
        press(FIRE);
        assertTrue(scene(3, 10));
        assertEquals("unlocked chapters read back", 2, e.vars[58]);
        press(RIGHT);
        assertEquals(1, e.vars[0]);
        // The right soft key leaves chapter select with the cursor on new game. FIRE there asks in
        // menuMode 4 whether to overwrite the save, and SOFT_RIGHT declines.
        press(SOFT_RIGHT);
        assertTrue(scene(4, 2));
        assertEquals(0, e.menuCursor);
        press(FIRE);
        assertEquals("overwrite the save?", 4, e.menuMode);
        press(SOFT_RIGHT);
        assertEquals(0, e.menuMode);
        // This time the new game goes ahead into loading, and the save then holds 0 at index 0.
        press(UP);
        press(FIRE);
        press(FIRE);
        assertTrue(scene(2, 2));
        assertEquals(0, savedRecord()[0]);
    }

    @Test
    public void c_job12_endingAfterTheLastChapter() throws Exception {
        final LevelScreen e = start();
        // From the last chapter, playUntil runs until scene 5, which must show introKind 1. FIRE
        // then leads to scene 14 and on to the main menu.
        selectChapter(e, 7);
        assertTrue(playUntil(new Condition() {
            public boolean holds() {
                return e.sceneState == 5;
            }
        }, 120));
        assertEquals("the closing story", 1, e.introKind);
        press(FIRE);
        assertTrue(scene(14, 2));
        assertTrue(scene(4, 10));
    }

    @Test
    public void d_job7_frenziedEnemiesOfChapterFourAreBeatenByKeys() throws Exception {
        final LevelScreen e = start();
        // startGame(0) accepts the overwrite prompt, since a save exists, before chapter four is
        // chosen.
        startGame(0);
        selectChapter(e, 3);
        settle();
        // vars[40] at 3 with vars[41] counting down is the frenzy. fight is used instead of
        // playUntil here, because playUntil would shorten the countdown and kill the enemies
        // itself.
        assertTrue("the frenzy, on a countdown", waitFor(new Condition() {
            public boolean holds() {
                return e.vars[40] == 3 && e.vars[41] > 0;
            }
        }, 2));
        // Enemy 0 must be beaten by real keys while vars[40] is still 3. Enemy 1 is fought next,
        // after which vars[6] must reach 1 while the game stays in scene 7.
        fight(e, e.enemies[0], 15);
        assertTrue("a frenzied enemy is beaten by keys", e.enemies[0].hp <= 0 && e.vars[40] == 3);
        fight(e, e.enemies[1], 30);
        assertTrue("the area is cleared and the camera moves on", waitFor(new Condition() {
            public boolean holds() {
                return e.vars[6] == 1 && e.sceneState == 7;
            }
        }, 30));
    }
}
