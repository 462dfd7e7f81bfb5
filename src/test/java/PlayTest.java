/*
 * Plays area 0 and then area 2 as one run, in name order, with each test starting where the
 * previous one left the player. The player is moved by writing SNBMidlet's 16.16 fixed-point
 * coordinates and by holding keys, and results are read from the game's record arrays for enemies,
 * pickups, switches and updrafts. Helpers come from MidletHarness through extension.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// play rules in area 0 (kind 7) and area 2 (glvf.area, kind 0); columns from mkareas.py
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends MidletHarness {
    @BeforeClass
    public static void boot() {
        MidletHarness.toTitle();
        at(18);
        // From the title: for 15, FIRE twice; then FIRE to 29 and FIRE to 7.
        for (int s : new int[] {15, 29, 7}) {
            key(FIRE);
            if (s == 15) key(FIRE);
            at(s);
        }
        play();
    }

    // in play with no message open
    static void play() {
        // Until screen 0 with nothing pending, presses FIRE whenever screen 8 shows; fails after
        // 20 s.
        for (long end = System.currentTimeMillis() + 20000; SNBMidlet.currentScreen != 0 || SNBMidlet.nextScreen >= 0;) {
            if (SNBMidlet.currentScreen == 8) key(FIRE);
            MidletHarness.waitMs(100);
            assertTrue(System.currentTimeMillis() < end);
        }
        at(0);
    }

    static void put(int x) {
        // Integer units are shifted into 16.16 fixed point, e.g. put(440) stores 440 × 65536 =
        // 28835840; y is always set to 255.
        SNBMidlet.fixedX = x << 16;
        SNBMidlet.fixedY = 255 << 16;
        MidletHarness.waitMs(300);
    }

    static boolean holdUntil(java.util.function.BooleanSupplier c) {
        // RIGHT is released whether or not the condition came true in 5 s.
        MidletHarness.display().keyPressed(RIGHT);
        boolean ok = MidletHarness.waitUntil(c, 5000);
        MidletHarness.display().keyReleased(RIGHT);
        return ok;
    }

    static void walk(int ms) {
        MidletHarness.hold(RIGHT, ms);
        play();
    }

    // puts the player 30 left of enemy e and attacks right until it is dead (state 4)
    static boolean kill(int e) {
        // Per enemy, element e holds the state and element e+5 the fixed-point x; at most eight
        // tries of move, '9' and wait.
        for (int i = 0; i < 8 && SNBMidlet.objectRecords[e] != 4; i++) {
            put((SNBMidlet.objectRecords[e + 5] >> 16) - 30);
            key('9');
            MidletHarness.waitMs(900);
            play();
        }
        return SNBMidlet.objectRecords[e] == 4;
    }

    @Test
    public void a_firstAreaDefeatedEnemyEndsLevel() {
        put(440);
        play();
        assertEquals("message 210 allows the attack", 0, SNBMidlet.disabledEvents & 0x80);
        // Read right after the attack, since the countdown may run out before later checks.
        boolean dead = kill(0), counts = SNBMidlet.countdown > 0 || SNBMidlet.currentScreen == 9;
        // If the enemy survived, a countdown of 1 still ends the level so later tests reach area
        // 2; the dead flag is asserted at the end.
        if (!dead) SNBMidlet.countdown = 1;
        at(9);
        // The low two bits must both be set.
        assertEquals("area 1 unlocked", 3, SNBMidlet.unlockedAreas & 3);
        for (int i = 0; i < 40 && SNBMidlet.currentScreen != 21; i++) key(FIRE);
        at(21);
        MidletHarness.waitMs(1500);
        // Opens areas 0 to 2 and selects area 2 before leaving and re-entering the area menu.
        SNBMidlet.unlockedAreas = 7;
        SNBMidlet.areaIndex = 2;
        key(SOFT_RIGHT);
        at(17);
        key(SOFT_RIGHT);
        at(21);
        MidletHarness.waitMs(300);
        key(FIRE);
        MidletHarness.waitMs(1500);
        key(FIRE);
        at(7);
        play();
        assertEquals(2, SNBMidlet.areaIndex);
        assertTrue("enemy dead", dead);
        assertTrue("countdown started", counts);
    }

    @Test
    public void b_pickupCollectedAndCheckpointReached() {
        // Health 1.0 in fixed point, so that a pickup's gain is exact.
        SNBMidlet.health = 1 << 16;
        for (int i = 0; i < 20 && SNBMidlet.playerX < 260; i++) walk(300);
        // 1 + 75 = 76 in fixed point.
        assertEquals("pickup 1 (health +75) taken", 76 << 16, SNBMidlet.health);
        assertNotEquals("pickup gone", 1, SNBMidlet.pickupRecords[0]);
        assertNotEquals("checkpoint open", 0, SNBMidlet.checkpointRecords[0]);
        assertTrue(SNBMidlet.hasPendingEvent);
    }

    @Test
    public void c_switchOpensGateAndWakesUpdraft() {
        walk(1500);
        // Walking alone stops short of the gate.
        assertTrue("gate at x 384 blocks: " + SNBMidlet.playerX, SNBMidlet.playerX < 384);
        assertEquals(0, SNBMidlet.updraftRecords[0]);
        put(372);
        key('7');
        assertTrue("switch hit", MidletHarness.waitUntil(() -> SNBMidlet.switchRecords[0] == 2, 3000));
        assertEquals("updraft awake", 1, SNBMidlet.updraftRecords[0]);
        play();
        // Holding RIGHT must bring x past 420 with y under 220.
        assertTrue("through the gate, lifted", holdUntil(() -> SNBMidlet.playerX > 420 && SNBMidlet.playerY < 220));
    }

    @Test
    public void d_enemyWalksItsPathAndDiesWhenHit() {
        put(530);
        play();
        int x = SNBMidlet.objectRecords[5];
        // The enemy's x must change by more than 10 units within 3 s.
        assertTrue("walks", MidletHarness.waitUntil(() -> Math.abs(SNBMidlet.objectRecords[5] - x) > 10 << 16, 3000));
        assertTrue("enemy dead", kill(0));
        assertEquals("no countdown in kind 0", 0, SNBMidlet.countdown);
    }

    @Test
    public void e_hazardHurtsPitRespawnsOrKills() {
        put(640);
        int h = SNBMidlet.health = 200 << 16;
        // From 200, the hazard takes exactly 50.
        assertTrue("hazard column 21", holdUntil(() -> SNBMidlet.health == h - (50 << 16)));
        put(720);
        assertTrue(MidletHarness.waitUntil(() -> SNBMidlet.playerState == 0, 3000));
        put(752);
        assertEquals("pit column 23", 9, SNBMidlet.playerState);
        // The pit costs another 50, 100 in all.
        assertEquals(h - (100 << 16), SNBMidlet.health);
        assertTrue(MidletHarness.waitUntil(() -> SNBMidlet.playerState == 0, 3000));
        assertEquals("respawn at the last ground", 720, SNBMidlet.playerX);
        // With health 10 the pit ends play, leading to game over (1), then to screen 26 on FIRE.
        SNBMidlet.health = 10 << 16;
        put(752);
        at(7);
        at(1);
        key(FIRE);
        at(26);
        play();
        assertEquals("retry at the checkpoint touched", 240, SNBMidlet.playerX);
    }

    static void shoot(int x) {
        put(x);
        SNBMidlet.facing = 1;
        // Fuel is topped up so the shot can always be fired.
        SNBMidlet.fuel = 300 << 16;
        key(FIRE);
        MidletHarness.waitMs(1500);
        assertEquals("the shot is removed once", 0, SNBMidlet.bulletCount);
    }

    @Test
    public void ea_shotStopsAtTheFirstOfTwoTargets() {
        SNBMidlet.selectedItem = 0;
        int[] r = SNBMidlet.switchRecords; // the switch twice over
        // Two copies of the switch's five-int record, each with fields 0 and 2 cleared.
        SNBMidlet.switchRecords = new int[] {0, r[1], 0, r[3], r[4], 0, r[1], 0, r[3], r[4]};
        shoot(296);
        int[] b = SNBMidlet.objectRecords; // the walker takes the path and place of the enemy of column 27
        // Enemy records are 18 ints; the second record's last six are copied into the first's.
        System.arraycopy(b, 18 + 12, b, 12, 6);
        // Repeats the copy of x and y up to ten times, since the game may move the enemy between
        // writes.
        for (int i = 0; i < 10 && (b[5] != b[18 + 5] || b[6] != b[18 + 6]); i++) {
            b[5] = b[18 + 5];
            b[6] = b[18 + 6];
            MidletHarness.waitMs(100);
        }
        put((b[5] >> 16) - 40);
        // Both records must leave state 0 before the shot.
        assertTrue("both awake", MidletHarness.waitUntil(() -> b[0] != 0 && b[18] != 0, 3000));
        shoot((b[5] >> 16) - 40);
    }

    @Test
    public void f_endPickupEndsLevel() {
        put(930);
        holdUntil(() -> SNBMidlet.currentScreen == 9);
        at(9);
        // The low four bits must all be set.
        assertEquals("area 3 unlocked", 15, SNBMidlet.unlockedAreas & 15);
        assertEquals(4, SNBMidlet.completedAreas & 4);
        // Bit 0x40000 of bonusBits must stay clear.
        assertEquals("a plain end: the powers can still be picked", 0, SNBMidlet.bonusBits & 0x40000);
    }
}
