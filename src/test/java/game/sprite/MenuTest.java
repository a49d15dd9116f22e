/*
 * Drives the title, main menu, loading, chapter select and opening story by keys, checking the
 * engine's fields after each step. The tests share one running game through Phone.start and run in
 * name order, so each picks up from the scene the previous one left. For example, job3 ends in
 * chapter select, which job4 waits for. zz_ sorts last because it asks the MIDlet to exit.
 */
package game.sprite;

import static game.sprite.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.data.StoryData;

/** Jobs 1-4: start, main menu, loading and chapter select, opening story; and leaving the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void job1_titleAnimationThenMainMenuWithFire() throws Exception {
        // The title runs in scene 0 until its titleFrame passes 10. The game must then reach the
        // main menu, scene 4, within 10 s.
        final LevelScreen e = start();
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return e.sceneState == 0 && (Integer) field(canvas, "titleFrame") > 10;
            }
        }, 10));
        assertTrue(scene(4, 10));
        assertEquals(0, e.menuMode);
        // The 51 menu images are filled after the menu appears, so the last one being set is the
        // sign to check the rest.
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return e.menuImages != null && e.menuImages[50] != null;
            }
        }, 10));
        ticks(3);
        assertEquals(51, e.menuImages.length);
        for (int i = 0; i < e.menuImages.length; i++) {
            assertNotNull("menu image " + i, e.menuImages[i]);
        }
        // Counts nonzero pixels in the first fire effect's buffer; a single lit pixel is enough to
        // pass.
        Object[] fire = (Object[]) field(canvas, "fireEffects");
        int lit = 0;
        for (int pixel : (int[]) field(fire[0], "pixels")) {
            lit += pixel != 0 ? 1 : 0;
        }
        assertTrue("the fire effect burns", lit > 0);
    }

    @Test
    public void job2_mainMenuSettingsHelpAndAbout() throws Exception {
        LevelScreen e = start();
        scene(4, 20);
        assertEquals(0, e.menuCursor);
        // The main menu has rows 0 to 5. UP from 0 wraps to 5, and three DOWNs from there give 0,
        // 1, 2, the settings row.
        press(UP);
        assertEquals("the cursor wraps to exit", 5, e.menuCursor);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("settings", 1, e.menuMode);
        // Six presses each way check both clamps: volumeLevel must stop at 5 going up and at 0
        // going down.
        for (int i = 0; i < 6; i++) {
            press(UP);
        }
        assertEquals(5, e.volumeLevel);
        assertNotNull(e.volumeControl);
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        assertEquals(0, e.volumeLevel);
        press(FIRE);
        assertEquals(0, e.menuMode);
        assertEquals(0, e.menuCursor);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("help", 2, e.menuMode);
        // Two DOWNs followed by one UP return to page 0, so the last help page, controls.length /
        // 8, is at most 1.
        press(DOWN);
        press(DOWN);
        assertEquals("help pages stop at the last", StoryData.controls.length / 8, e.pageIndex);
        press(UP);
        assertEquals(0, e.pageIndex);
        press(SOFT_RIGHT);
        assertEquals(0, e.menuMode);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("about", 3, e.menuMode);
        press(SOFT_RIGHT);
        assertEquals(0, e.menuMode);
    }

    @Test
    public void job3_loadingTipThenOnlyUnlockedChapters() throws Exception {
        LevelScreen e = start();
        scene(4, 20);
        // Climbs back to row 0 (new game) from wherever job2 left the cursor, with at most six
        // presses.
        for (int i = 0; i < 6 && e.menuCursor != 0; i++) {
            press(UP);
        }
        press(FIRE);
        // New game passes through loading, scene 2, where vars[62] must be one of 0 to 3, before
        // chapter select, scene 3.
        assertTrue(scene(2, 2));
        assertTrue(e.vars[62] >= 0 && e.vars[62] < 4);
        assertTrue(scene(3, 10));
        assertNotNull(e.stageImages[0]);
        assertNotNull(e.stageImages[9]);
        // With vars[58] at 0 only chapter one is open, so RIGHT must leave vars[0] unchanged; at 1
        // it moves to chapter two. The ten-tick waits let each move finish before the next key.
        assertEquals(0, e.vars[58]);
        press(RIGHT);
        assertEquals("chapter two is locked", 0, e.vars[0]);
        e.vars[58] = 1;
        press(RIGHT);
        assertEquals(1, e.vars[0]);
        ticks(10);
        press(LEFT);
        ticks(10);
        assertEquals(0, e.vars[0]);
        // Puts the lock back for job4 and the later tests, which share this engine.
        e.vars[58] = 0;
    }

    @Test
    public void job4_openingStoryScrollsAndIsSkippedWith5() throws Exception {
        LevelScreen e = start();
        scene(3, 20);
        // FIRE on chapter select starts the opening story, scene 5, with introKind 0. introOffset
        // falling over five ticks shows the story scrolling up, and holding DOWN must raise it
        // again.
        press(FIRE);
        assertTrue(scene(5, 2));
        assertEquals(0, e.introKind);
        int before = e.introOffset;
        ticks(5);
        assertTrue("the story scrolls up", e.introOffset < before);
        before = e.introOffset;
        hold(DOWN, 10);
        assertTrue("8 scrolls back", e.introOffset > before);
        // FIRE skips the rest of the story and enters battle in chapter index 0.
        press(FIRE);
        assertTrue(scene(7, 2));
        assertEquals(0, e.vars[4]);
    }

    @Test
    public void zz_job2_exitLeavesTheGame() throws Exception {
        LevelScreen e = start();
        // Needs a battle; after job4 the game is already in scene 7.
        scene(7, 20);
        settle();
        // Left soft key, UP, FIRE goes from the in-game menu back to the main menu. There, UP from
        // row 0 reaches exit, row 5.
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        assertTrue(scene(4, 2));
        press(UP);
        assertEquals(5, e.menuCursor);
        press(FIRE);
        // exitRequested is checked at once, and the MIDlet's static instance must then be cleared
        // within 5 s.
        assertTrue(e.exitRequested);
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return midlet() == null;
            }
        }, 5));
    }
}
