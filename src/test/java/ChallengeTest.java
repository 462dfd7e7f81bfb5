/*
 * Tests challenge mode through the real midlet. These tests set no method order, so @Before brings
 * the game to challenge menu 19 before each one, starting the midlet on first use, and @After
 * fails any test that left a fault. play pins the random source and starts a run, and over ends it
 * with a chosen day progress. The tests cover scrolling, the camera, the high-score table and its
 * save, and leaving a run.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class ChallengeTest {
    static boolean at(int screen) {
        return MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == screen, 5000);
    }

    // challenge menu 19, unlocked by challengeUnlocked (set when a flying area is finished)
    @Before
    public void toChallengeMenu() {
        if (MidletHarness.midlet() == null) {
            MidletHarness.start();
            MidletHarness.english();
            assertTrue(at(13));
            SNBMidlet.challengeUnlocked = true;
            // With challengeUnlocked set, '0' goes on to title 18, where RIGHT must reach item 1.
            MidletHarness.press('0');
            assertTrue(at(18));
            MidletHarness.press(MidletHarness.FIRE);
            MidletHarness.press(MidletHarness.RIGHT);
            assertEquals("title item 1 selectable", 1, SNBMidlet.selectedIndex);
            MidletHarness.press(MidletHarness.FIRE);
        } else if (!at(19)) {
            SNBMidlet.nextScreen = 19; // a failed test left the game elsewhere
        }
        assertTrue("challenge menu", at(19));
    }

    // randomInRange(lo, hi) gives lo + r: the first day and the next day
    static void play(int r) {
        // Every nextInt() returns r, so each random draw is fixed.
        SNBMidlet.random = new Random() {
            public int nextInt() {
                return r;
            }
        };
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(at(26));
        assertEquals(0, SNBMidlet.gameMode);
        // Challenge runs use gameMode 0 and a tile layer 19200 wide.
        assertTrue(at(0));
        assertEquals(19200, SNBMidlet.tileLayerWidth);
    }

    static void over(int progress) {
        SNBMidlet.dayProgress = progress;
        // dayProgress is set before gameOver, which ends the run into screen 7.
        SNBMidlet.gameOver = true;
        assertTrue(at(7));
    }

    @Test
    public void playScrollsAndWrapsToTheNextDay() throws Exception {
        play(0);
        int x = SNBMidlet.cameraX;
        MidletHarness.waitMs(500);
        assertTrue("scrolls", SNBMidlet.cameraX > x);
        java.lang.reflect.Field fx = SNBMidlet.class.getDeclaredField("fxX");
        fx.setAccessible(true);
        int puff = fx.getInt(null);
        // cameraCenterX is 16.16 fixed point. Moving it to 1600 pixels wraps day 0 to day 2, after
        // which the world, and fxX with it, is shifted by 2240.
        SNBMidlet.cameraCenterX = 1600 << 16;
        assertTrue("day 0 wraps to day 2", MidletHarness.waitUntil(() -> SNBMidlet.cameraX >= 3840, 2000));
        assertEquals("the landing puff moves 2240 with the world", puff + 2240, fx.getInt(null));
        assertEquals("events of day 2 counted", 2, SNBMidlet.pickupsPlaced);
        MidletHarness.waitMs(500);
        assertEquals("play goes on", 0, SNBMidlet.currentScreen);
        over(0);
        assertTrue(at(1));
        // From game-over menu 1, DOWN and FIRE go back to the challenge menu.
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
    }

    @Test
    public void startOnDayOneKeepsTheCameraOnThePlayer() {
        play(1);
        MidletHarness.waitMs(1000);
        assertEquals("still playing", 0, SNBMidlet.currentScreen);
        assertTrue("player in view", SNBMidlet.playerX >= SNBMidlet.cameraX && SNBMidlet.playerX <= SNBMidlet.clipRight);
    }

    @Test
    public void newHighScoreTakesInitialsAndIsSaved() throws Exception {
        play(0);
        // A day progress of 300000 gives at least 3000 points, above every entry that follows it
        // in the table.
        over(300000);
        int score = SNBMidlet.totalScore;
        assertTrue(score >= 3000);
        assertTrue("initials entry", at(3));
        // The presses enter three initials; the new entry's letters then come first in
        // highScoreInitials, ahead of the former leader's.
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.UP);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("table", at(20));
        // The new score leads, and the old entries shift down one place.
        assertArrayEquals(new int[] {score, 1000, 500, 400, 200}, SNBMidlet.highScores);
        assertTrue(SNBMidlet.highScoreInitials.startsWith("C9ATMT"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Engine.readRecord("p")));
        // Skips a short, two booleans and a string to reach the first saved score.
        in.readShort();
        in.readBoolean();
        in.readBoolean();
        in.readUTF();
        assertEquals("saved in p", score, in.readInt());
        MidletHarness.press('0');
    }

    @Test
    public void lowScoreGoesToGameOverMenu() {
        play(0);
        SNBMidlet.health = 1; // one hit left
        SNBMidlet.fuel = 0; // an empty tank drops the player onto the ground, which hurts
        assertTrue("the run ends", at(7));
        assertTrue("game-over menu", at(1));
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("back to the challenge menu", at(19));
    }

    @Test
    public void scoresTableListsFiveAndGoesBack() {
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(at(20));
        for (int i = 0; i < 5; i++)
            assertEquals((i + 1) + ". " + SNBMidlet.highScoreInitials.substring(i * 3, i * 3 + 3) + " " + SNBMidlet.highScores[i], SNBMidlet.menuTexts[i + 1]);
        MidletHarness.press('0');
        assertTrue(at(19));
    }

    @Test
    public void leavingMidRunConfirmsAndReturnsToChallengeMenu() {
        play(0);
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        assertTrue("pause", at(2));
        // The third item down leaves the run and is confirmed on screen 6.
        for (int i = 0; i < 3; i++)
            MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("confirm", at(6));
        MidletHarness.press(MidletHarness.FIRE);
        // Waits for either screen, so a wrong exit to 32 is caught before it quits.
        MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 19 || SNBMidlet.currentScreen == 32, 3000);
        int s = SNBMidlet.currentScreen;
        if (s == 32)
            SNBMidlet.nextScreen = 19; // keep the VM: 32 quits after 2 s
        assertEquals("challenge menu, not the exit screen", 19, s);
    }

    @org.junit.After
    public void noFault() {
        assertNull(MidletHarness.fault);
    }
}
