/*
 * Plays one campaign through the real midlet, from a new game to the ending and back through
 * continue. The tests run in name order, and each starts where the previous one left the game, so
 * a_ to j_ form one chain that also shares the save record "g". The helpers poll screen numbers:
 * atPlay reaches play, close dismisses a screen, record decodes the save, and reenterMap, leave
 * and enterNode move between the map, the pause menu and play.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends MidletHarness {
    @BeforeClass
    public static void boot() {
        MidletHarness.toTitle();
        at(18);
    }

    static boolean atPlay() {
        // Polls every 100 ms for up to 20 s and closes screen 8 with FIRE. It returns true once
        // screen 0 has no pending nextScreen, and false if screen 9 comes first.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; MidletHarness.waitMs(100)) {
            if (SNBMidlet.currentScreen == 8) close(FIRE);
            else if (SNBMidlet.currentScreen == 9) return false;
            else if (SNBMidlet.currentScreen == 0 && SNBMidlet.nextScreen < 0) return true;
        }
        return false;
    }

    static void close(int k) {
        int s = SNBMidlet.currentScreen;
        // Presses up to 30 times, stopping as soon as the screen changes.
        for (int i = 0; i < 30 && SNBMidlet.currentScreen == s; i++) key(k);
    }

    // areaIndex, bonusBits, canContinue, difficulty, unlockedAreas, completedAreas of record "g"
    static int[] record() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Engine.readRecord("g")));
        // Skips the leading short before the six fields.
        in.readShort();
        return new int[] {in.read(), in.readInt(), in.readBoolean() ? 1 : 0, in.readShort(), in.readInt(), in.readInt()};
    }

    // map Back -> 17, then back to a freshly entered map
    static void reenterMap() {
        for (int i = 0; i < 3 && SNBMidlet.currentScreen == 21; i++) key(SOFT_RIGHT);
        at(17);
        key(SOFT_RIGHT);
        at(21);
        MidletHarness.waitMs(300);
    }

    static void leave() {
        // From play: open pause, go to the third item down, confirm on screen 6, and return to the
        // map.
        key(SOFT_LEFT);
        at(2);
        for (int i = 0; i < 3; i++) key(DOWN);
        key(FIRE);
        at(6);
        key(FIRE);
        at(21);
    }

    static void enterNode() {
        // Presses FIRE twice, 1.5 s apart.
        key(FIRE);
        MidletHarness.waitMs(1500);
        key(FIRE);
    }

    @Test
    public void a_playMenuNewGameStartsFirstArea() {
        key(FIRE);
        key(FIRE);
        at(15);
        assertEquals("no save: only new game", 1, SNBMidlet.modeChoice);
        key(FIRE);
        at(29);
        assertEquals(1, SNBMidlet.difficulty);
        key('1'); // any key
        at(7);
        at(26);
        at(7);
        // Screen 8 is also accepted, since a message may open as play starts.
        assertTrue(MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 0 || SNBMidlet.currentScreen == 8, 15000));
        assertEquals(0, SNBMidlet.areaIndex);
        noFault();
        assertTrue("player has health", SNBMidlet.health > 0);
        assertTrue("tutorial gates jump", (SNBMidlet.disabledEvents & 0x30) != 0);
    }

    @Test
    public void b_pauseMenu() {
        assertTrue(atPlay());
        // SOFT_LEFT opens pause screen 2 and FIRE resumes. The loop then opens items 1, 2 and 3,
        // counting DOWN from the top each time, and checks for screens 4, 5 and 6.
        key(SOFT_LEFT);
        at(2);
        key(FIRE);
        at(0);
        key(SOFT_LEFT);
        at(2);
        for (int[] it : new int[][] {{1, 4}, {2, 5}, {3, 6}}) {
            for (int i = 0; i < it[0]; i++) key(DOWN);
            key(FIRE);
            at(it[1]);
            if (it[1] == 4) {
                key(DOWN);
                assertEquals("options panel keeps the layout it was sized for", SNBMidlet.hasSavedGame, SNBMidlet.panelFramed);
            }
            key(SOFT_RIGHT);
            at(2);
        }
        key(SOFT_RIGHT);
        at(0);
        noFault();
    }

    @Test
    public void c_playMessagesMoveJump() {
        int x = SNBMidlet.playerX, shown = 0;
        // Walks right 500 ms at a time and closes messages alternately with FIRE and SOFT_LEFT,
        // for at most 30 rounds or 5 messages.
        for (int i = 0; i < 30 && shown < 5; i++) {
            if (SNBMidlet.currentScreen == 8) {
                shown++;
                assertNotNull(SNBMidlet.messageText);
                if (!SNBMidlet.lookDownDisabled) assertEquals("drop taught after jump and glide", 0, SNBMidlet.disabledEvents & 0x30);
                int k = shown % 2 == 0 ? FIRE : SOFT_LEFT;
                close(k);
                at(0);
            } else MidletHarness.hold(RIGHT, 500);
        }
        assertTrue("messages shown", shown >= 4);
        assertTrue("moved right", SNBMidlet.playerX > x);
        boolean jumped = false;
        for (int i = 0; i < 3 && !jumped; i++) { // a message may stop play before the jump
            for (int j = 0; j < 3 && SNBMidlet.currentScreen == 8; j++) close(FIRE);
            MidletHarness.hold(MidletHarness.LEFT, 600); // away from the enemy, whose attack would stop the jump
            MidletHarness.waitMs(500);
            int y = SNBMidlet.playerY;
            key(UP);
            // Screen y shrinks upward, so a drop of more than 10 within 1 s counts as a jump.
            jumped = MidletHarness.waitUntil(() -> SNBMidlet.playerY < y - 10, 1000);
        }
        assertTrue("jumped", jumped);
        noFault();
    }

    @Test
    public void d_levelEndUnlocksSavesAndShowsStory() throws Exception {
        // Sets countdown to 1 while playing, then expects screen 9 or 30.
        if (SNBMidlet.currentScreen == 0) SNBMidlet.countdown = 1;
        assertTrue(MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 9 || SNBMidlet.currentScreen == 30, 15000));
        int[] g = record();
        // Expects bits 0 and 1 of unlockedAreas, bit 0 of completedAreas, and canContinue to be
        // set.
        assertEquals("area 1 unlocked", 3, g[4] & 3);
        assertEquals("area 0 completed", 1, g[5] & 1);
        assertEquals(1, g[2]);
        if (SNBMidlet.currentScreen == 9) close(FIRE);
        at(30);
        for (int i = 0; i < 30 && SNBMidlet.currentScreen == 30; i++) key(FIRE);
        at(21);
        noFault();
    }

    @Test
    public void e_mapCursorHintBackAndSelect() {
        MidletHarness.waitMs(2000);
        key(SOFT_RIGHT);
        at(17);
        key(SOFT_RIGHT);
        at(21);
        MidletHarness.waitMs(300);
        enterNode();
        MidletHarness.waitMs(1000);
        assertEquals("node 0 refuses", 21, SNBMidlet.currentScreen);
        // This SOFT_RIGHT is expected to keep screen 21, unlike the one above that left it.
        key(SOFT_RIGHT);
        MidletHarness.waitMs(600);
        assertEquals(21, SNBMidlet.currentScreen);
        // RIGHT moves the cursor to area 1.
        key(RIGHT);
        enterNode();
        at(7);
        assertEquals(1, SNBMidlet.areaIndex);
        at(26);
        assertTrue(atPlay());
        noFault();
    }

    @Test
    public void f_gameOverRetryAndLeave() {
        for (int choice = 0; choice < 2; choice++) {
            assertTrue(atPlay());
            assertTrue("full health", SNBMidlet.health > 0);
            SNBMidlet.levelStartFlags = 260; // as left by a checkpoint respawn
            // fixedX is 16.16 fixed point, so this puts the player 10 pixels left of the camera.
            // The test then expects screen 7 with transitionTarget 1, followed by game-over menu
            // 1.
            SNBMidlet.fixedX = (SNBMidlet.cameraX - 10) << 16;
            at(7);
            assertEquals(1, SNBMidlet.transitionTarget);
            at(1);
            // Choice 0 retries into loading screen 26; choice 1 leaves to map screen 21.
            if (choice == 1) key(DOWN);
            key(FIRE);
            at(choice == 0 ? 26 : 21);
        }
        noFault();
    }

    @Test
    public void g_flyingLevelEndsPastRightEdge() throws Exception {
        enterNode();
        assertTrue(atPlay());
        // The player is placed 40 pixels short of clipRight and held right until screen 9. The
        // save must then have areas 0 to 2 unlocked.
        SNBMidlet.fixedX = (SNBMidlet.clipRight - 40) << 16;
        MidletHarness.hold(RIGHT, 2000);
        at(9);
        assertEquals(7, record()[4] & 7);
        close(FIRE);
        at(21);
        noFault();
    }

    @Test
    public void h_mapEntersBossUntilCompleted() {
        // Opens areas 0 to 3 and puts the cursor on 3; reenterMap makes the map start afresh with
        // these values.
        SNBMidlet.unlockedAreas = 0xf;
        SNBMidlet.areaIndex = 3;
        reenterMap();
        enterNode();
        at(7);
        assertTrue(atPlay());
        leave();
        // Marking area 3 as completed must make the same node refuse entry.
        SNBMidlet.completedAreas |= 8;
        reenterMap();
        enterNode();
        MidletHarness.waitMs(1000);
        assertEquals("completed boss refuses", 21, SNBMidlet.currentScreen);
        noFault();
    }

    @Test
    public void i_eachBossDies() throws Exception {
        // Failures are collected so that every boss is tried; the final compare lists them all.
        List<String> bad = new ArrayList<>();
        for (int area : new int[] {3, 6, 9, 12, 13}) {
            at(21);
            SNBMidlet.areaIndex = area;
            // Unlocks bits 0 to 13 except the boss's own area, with no area completed.
            SNBMidlet.unlockedAreas = 0x3fff & ~(1 << area);
            SNBMidlet.completedAreas = 0;
            reenterMap();
            enterNode();
            assertTrue(atPlay());
            if (area == 9) SNBMidlet.enemyKinds[0] = 0; // a crystal, as after the golem's first hit
            for (int i = 0; i < 6; i++) key(FIRE);
            for (int i = 0; i < 2 && SNBMidlet.currentScreen != 9; i++) {
                // Sets bossHealth to -1 up to twice, waiting 9 s each time for screen 9.
                SNBMidlet.bossHealth = -1;
                MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 9, 9000);
            }
            if (SNBMidlet.currentScreen == 9) {
                // The boss's area must be saved as completed.
                if ((record()[5] & 1 << area) == 0) bad.add(area + " not saved");
                close(FIRE);
                assertTrue(MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 30 || SNBMidlet.currentScreen == 21, 5000));
                for (int i = 0; i < 40 && SNBMidlet.currentScreen == 30; i++) key(FIRE);
                if (area == 13) at(14);
            } else {
                bad.add("boss in area " + area + " did not die");
                // Leaves through pause so that the next boss starts from the map.
                leave();
            }
            noFault();
        }
        assertEquals("[]", bad.toString());
    }

    @Test
    public void j_continueRestoresRecord() throws Exception {
        key(SOFT_RIGHT);
        at(18);
        int[] g = record();
        SNBMidlet.areaIndex = 0;
        SNBMidlet.unlockedAreas = 1;
        SNBMidlet.completedAreas = 0;
        SNBMidlet.bonusBits = 0;
        // loadProgress is private, so reflection calls it after the fields are cleared, and the
        // fields must then match the record again.
        Method load = SNBMidlet.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(null);
        assertArrayEquals(g, new int[] {SNBMidlet.areaIndex, SNBMidlet.bonusBits, SNBMidlet.canContinue ? 1 : 0,
                SNBMidlet.difficulty, SNBMidlet.unlockedAreas, SNBMidlet.completedAreas});
        key(FIRE);
        at(15);
        assertEquals("continue offered", 0, SNBMidlet.modeChoice);
        // Choosing new game leads to difficulty selection, where hard sits at index 4 after the
        // ending. Picking it sets difficulty 2 and shows screen 17, and SOFT_RIGHT returns to
        // screen 15 with continue selected again.
        key(DOWN);
        key(FIRE);
        assertEquals(1, SNBMidlet.modeChoice);
        key(DOWN);
        assertEquals("hard open after the ending", 4, SNBMidlet.selectedIndex);
        key(FIRE);
        at(17);
        assertEquals(2, SNBMidlet.difficulty);
        key(SOFT_RIGHT);
        at(15);
        assertEquals(0, SNBMidlet.modeChoice);
        key(FIRE);
        at(21);
        assertEquals(g[0], SNBMidlet.areaIndex);
        noFault();
    }
}
