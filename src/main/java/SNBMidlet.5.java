import java.io.IOException;

/**
 * Player movement, input and asset loading for the game. All state is static. Positions,
 * velocities, fuel and dragY amounts are 16.16 fixed point, so 5242880 is 80.0 and 3276800 is
 * 50.0.
 */
public final class SNBMidlet extends GameCanvas {
    public static long lastScrollTime;
    public static int nextScreen = -1;
    public static int frameCounter;
    public static int[] soundIds;
    public static boolean soundOn;
    public static final byte[] areaTypes = {4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4};
    public static int bounceOffset;
    public static int[] bonusValues;
    public static byte[] spriteTypes;
    public static byte[] groupCounts;
    public static int areaIndex;
    public static int maxScroll;
    public static int counter;
    public static int nextStage;
    public static int difficulty3 = 1;
    public static int camX;
    public static int lives;
    public static int cameraX;
    public static int cameraY3;
    public static int clipRight;
    public static int cursorX;
    public static int cursorY;
    public static int hitDistance;
    private static Layer resourceBank;
    private static Animation[] animations;
    public static boolean gameOver;
    private static int delayTicks;
    public static int currentState;
    public static int elapsedMs;
    private static int modeFlag;
    public static int facing;
    public static int cooldown;
    public static int touchX;
    public static int cameraY2;
    public static int fixedX;
    public static int fixedY;
    public static int velocityX;
    public static int cursorY2;
    private static int accelX;
    private static int accelY;
    private static int animIndex3;
    private static int animTimer;
    private static int phase;
    private static int effectSlot;
    private static int effectKind;
    private static int effectVariant;
    public static int lastItem;
    private static boolean effectSpawned;
    private static int anchorX2;
    private static int anchorY2;
    private static int anchorTarget;
    public static int comboCount;
    public static int dragY;
    public static int fuel;
    public static int bonusB;
    public static int bonusBits;
    public static int hitLeft2;
    public static int hitRight2;
    public static int hitTop2;
    public static int hitBottom2;
    private static final int[] spriteIndexTable = {49, 47, 48, 63, 62, 37, 36, 34, 35, 53, 50, 51, 52, 31, 29, 30, 33, 32, 39, 38, 42, 40, 41, 66, 64, 65};
    private static final int[] spriteFlags = {1, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1, 0};
    private static final int[] spriteIds = {123, 127, 119, 124, 117, 118, 120, 121, 128};
    public static int[] buffer;
    private static Animation[] images;
    private static Layer[] spriteCache;
    public static int labelY2;
    public static int labelX;
    public static int labelY;
    public static int labelWidth;
    public static int labelHeight;
    public static int labelOffset;
    public static int labelTimer;
    public static int hitCount;
    public static int[] hitboxes;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    public static int dayProgress;
    public static int inputMask;
    public static int inputMask2;

    /**
     * Most cases act only in particular states and do nothing otherwise, so callers can fire
     * events without checking the state first.
     */
    private static void applyEvent(int event, int direction) {
        // events whose bit is set in the mask are disabled
        if ((comboCount & 1 << event) != 0) {
            return;
        }
        switch (event) {
            case 0:
                if (currentState == 0) {
                    // A run starts only on a second press in the same direction; the first press
                    // only turns the player around.
                    if (facing == direction) {
                        setMode(1);
                        velocityX = direction * 5242880;
                    } else {
                        facing = direction;
                    }
                } else if (currentState == 1) {
                    facing = direction;
                    velocityX = direction * 5242880;
                }
                break;
            case 6:
                if (currentState == 4) {
                    setMode(2);
                    if (direction == 0) {
                        velocityX = 0;
                    } else {
                        facing = direction;
                        velocityX = direction;
                        velocityX *= 3984576;
                    }
                }
                break;
            case 3:
                if (currentState == 1 || currentState == 0) {
                    setMode(2);
                }
                break;
            case 11:
                if (currentState != 5 && currentState != 7 && currentState != 9 && currentState != 10) {
                    setMode(5);
                }
                // The upward push of -1024.0 is set only while cursorY2 is at or above -192.0,
                // which caps the climb. stepPhysics resets accelY each step, so this must run
                // after that reset.
                if (currentState == 5 && cursorY2 >= -12582912) {
                    accelY = -67108864;
                }
                break;
            case 8:
                if (currentState != 0 && currentState != 2 && currentState != 3 && currentState != 4 && currentState != 5 && currentState != 11) {
                    break;
                }
                if (lastItem < 0) {
                    break;
                }
                // Item 4 always costs 50.0 fuel; other items cost 40.0, 50.0 or 60.0 for level 0,
                // level 1 and higher levels.
                int turnBits = getTurnBits();
                int slot = 0;
                int cost = lastItem == 4 ? 3276800 : (turnBits == 0 ? 2621440 : (turnBits == 1 ? 3276800 : 3932160));
                // Fuel is spent only if a free spawn slot exists; with no slot, the state stays
                // unchanged.
                if (fuel >= cost && (slot = findFreeSpawn()) >= 0) {
                    setMode(7);
                    effectSpawned = false;
                    effectSlot = slot;
                    effectKind = lastItem;
                    effectVariant = turnBits;
                    fuel -= cost;
                    setPendingPosition(soundIds[5], 1);
                }
                break;
            case 9:
                if (currentState == 6) {
                    if (phase == 1) {
                        // A wall hit mid-dash rebounds once at 0.7 of the speed, reversed. Phase 2
                        // makes later hits just stop.
                        velocityX = (int) (velocityX * -45875L >> 16);
                        phase = 2;
                    } else {
                        velocityX = 0;
                    }
                    break;
                }
                if (currentState == 4) {
                    // In state 4, a wall hit faster than 73.6 drops to state 2; slower hits only
                    // stop.
                    if (velocityX < -4823424 || velocityX > 4823424) {
                        setMode(2);
                    }
                    velocityX = 0;
                    break;
                }
                if (currentState == 1) {
                    setMode(0);
                    velocityX = 0;
                    break;
                }
                velocityX = 0;
                break;
            case 1:
                if (currentState == 3 || currentState == 2 || currentState == 4 || currentState == 5) {
                    if (direction > 0 && velocityX < 4823424) {
                        accelX = 15728640;
                        facing = 1;
                    } else if (direction < 0 && velocityX > -4823424) {
                        accelX = -15728640;
                        facing = -1;
                    }
                }
                break;
            case 5:
                if (currentState == 2) {
                    setMode(4);
                    if (direction == 0) {
                        velocityX = 0;
                    } else {
                        facing = direction;
                        velocityX = direction;
                        velocityX *= 4508864;
                    }
                }
                break;
            case 4:
                if (currentState == 0 || currentState == 1) {
                    setMode(3);
                    // When direction is 0, facing keeps its value. The velocity set here is
                    // replaced by the next two lines.
                    velocityX = direction == 0 ? 0 : (facing = direction);
                    velocityX = direction;
                    velocityX *= 5452576;
                    cursorY2 = -15099488;
                }
                break;
            case 14:
                if (currentState != 10) {
                    setMode(10);
                    delayTicks = 0;
                }

                // The sound and setPendingIndex fire even when the player is already in state 10.
                setPendingPosition(soundIds[4], 1);
                setPendingIndex(300);
                break;
            case 10:
                if (currentState != 9) {
                    setMode(9);
                    // This costs 50.0 of dragY, clamped at 0, without going through takeDamage, so
                    // the cooldown does not block it.
                    dragY -= 3276800;
                    if (dragY < 0) {
                        dragY = 0;
                    }

                    cursorY2 = -6291456;
                }

                setPendingPosition(soundIds[4], 1);
                break;
            case 13:
                if (phase < 2) {
                    // Rebounds at 1.2 times the speed, reversed. Setting phase 2 stops it from
                    // firing twice.
                    velocityX = (int) (velocityX * -78643L >> 16);
                    phase = 2;
                    addEffect(2, facing > 0 ? hitRight2 : hitLeft2, cameraY2 - 32 + 14, 0);
                }
                break;
            case 7:
                if (currentState == 0) {
                    setMode(6);
                    facing = direction;
                    velocityX = direction;
                    velocityX *= 1258272;
                    cursorY2 = -5452576;
                    phase = 0;
                }
                break;
            case 2:
                // The landing point and facing are recorded on every landing event, even in states
                // this case leaves unchanged.
                anchorX2 = touchX;
                anchorY2 = cameraY2;
                anchorTarget = facing;
                if (currentState == 2 || currentState == 4) {
                    setMode(0);
                    velocityX = 0;
                    startMessage(touchX, cameraY2);
                } else if (currentState == 7) {
                    velocityX = 0;
                }
                break;
            case 12:
                if (currentState == 4) {
                    setMode(2);
                }
        }

    }

    /**
     * Damage is ignored while cooldown is positive or in state 10. A hit that leaves dragY at
     * exactly 0 is survived with knockback; only going below 0 clamps it and fires event 14.
     */
    private static void takeDamage(int amount, int direction) {
        if (cooldown <= 0 && currentState != 10) {
            dragY -= amount;
            if (dragY < 0) {
                dragY = 0;
                applyEvent(14, 0);
            } else {
                setPendingPosition(soundIds[6], 1);
                setPendingIndex(300);
                // Normalized so knockback is 48.0 in the hit's direction, or none when direction
                // is 0.
                direction = direction < 0 ? -1 : (direction > 0 ? 1 : 0);
                if (getLevelKind() == 2) {
                    setMode(12);
                    cooldown = 2000;
                } else {
                    velocityX = direction;
                    velocityX *= 3145728;
                    cursorY2 = -7340032;
                    cooldown = 2000;
                }
            }
        }
    }

    /**
     * The order matters. Accelerations are reset to gravity (320.0) first, then input, state and
     * hitbox events may replace them, then integration uses the result.
     */
    private static void stepPhysics() {
        if (getLevelKind() == 2) {
            stepGliding();
            return;
        } else {
            elapsedMs += deltaTime;
            accelX = 0;
            accelY = 20971520;
            animTimer = animations[animIndex3].update(animTimer, deltaTime);
            if (currentState == 10) {
                updateState();
            } else {
                if (cooldown > 0) {
                    cooldown -= deltaTime;
                }

                if (difficulty3 == 1) {
                    // Fuel regrows at 15.0 times lastScrollTime and is capped at bonusB.
                    fuel += (int) (983040L * lastScrollTime >> 16);
                    if (fuel > bonusB) {
                        fuel = bonusB;
                    }
                }

                handleInput();
                updateState();
                if (hitCount > 0) {
                    // Runs after the acceleration reset, so event 11's upward push survives into
                    // integration.
                    checkHitboxes();
                }

                int oldX = touchX;
                int oldY = cameraY2;
                int oldFixedY = fixedY;
                // Vertical drag opposes cursorY2. It is -0.1 of it normally, and -7.0 in state 4
                // or in state 7 while modeFlag is 4.
                long drag = -6553L;
                if (currentState == 4 || currentState == 7 && modeFlag == 4) {
                    drag = -458752L;
                }

                // 16.16 fixed-point integration
                accelY += (int) (drag * cursorY2 >> 16);
                velocityX += (int) (accelX * lastScrollTime >> 16);
                cursorY2 += (int) (accelY * lastScrollTime >> 16);
                fixedX += (int) (lastScrollTime * velocityX >> 16);
                fixedY += (int) (lastScrollTime * cursorY2 >> 16);
                // Downward movement is capped at 31.0 per step before collision runs; upward
                // movement has no cap.
                if (fixedY - oldFixedY >= 2031616) {
                    fixedY = oldFixedY + 2031616;
                }

                // Adding 32768 rounds to the nearest whole unit, so fixedX 0x18000 (1.5) becomes
                // 2.
                touchX = fixedX + 32768 >> 16;
                cameraY2 = fixedY + 32768 >> 16;
                if (currentState != 9) {
                    moveHorizontally(oldX, oldY);
                }

            }
        }
    }

    /**
     * Flying-level step, used when getLevelKind() is 2. The base horizontal speed is 105.6, and
     * vertical input sets cursorY2 directly instead of accelerating.
     */
    private static void stepGliding() {
        elapsedMs += deltaTime;
        // In state 11 the animation freezes once fuel is empty.
        if (currentState != 11 || fuel != 0) {
            animTimer = animations[animIndex3].update(animTimer, deltaTime);
        }

        if (currentState == 10) {
            updateState();
        } else {
            cursorY = 6920576;
            if (cooldown > 0) {
                cooldown -= deltaTime;
            }

            updateState();
            velocityX = 6920576;
            int held = inputMask2;
            int pressed = inputMask;
            // If any of bits 13 to 16 are held, all other held bits are dropped, so those inputs
            // take priority.
            if ((held & 0x1e000) != 0) {
                held &= 0x1e000;
            }

            int boost;
            if (fuel > 0 && (currentState == 11 || currentState == 7)) {
                cursorY2 = 0;
                if ((held & 32796) != 0) {
                    cursorY2 = -6291456;
                }

                // This is checked after the up mask, so holding both moves down.
                if ((held & 67328) != 0) {
                    cursorY2 = 6291456;
                }

                // Near the left edge, left input only slows the player to 64.0 forward instead of
                // moving backward.
                if ((held & 8484) != 0) {
                    if (touchX - 7 >= cameraX) {
                        velocityX = -2097152;
                    } else {
                        velocityX = 4194304;
                        cursorY = 4194304;
                    }
                }

                // Right input is ignored within 5 units of clipRight.
                if ((held & 17552) != 0) {
                    if (touchX + 5 <= clipRight) {
                        velocityX = 10485760;
                    }
                }

                if ((pressed & 131136) != 0) {
                    applyEvent(8, 0);
                }

                if ((pressed & 2048) != 0) {
                    turnBy(1);
                } else if ((pressed & 4096) != 0) {
                    turnBy(-1);
                }
            }

            // With no fuel there is no control, and gravity of 320.0 times lastScrollTime is added
            // directly.
            if (fuel <= 0) {
                cursorY2 += (int) (20971520L * lastScrollTime >> 16);
            }

            if (difficulty3 == 0) {
                // Dividing first makes the boost rise in steps every 10000 of dayProgress. For
                // example, 25000 gives 2 × 3.2 = 6.4. The cap is 137.6.
                boost = dayProgress / 10000 * 209696;
                if (boost > 9017728) {
                    boost = 9017728;
                }

                cursorY += boost;
                velocityX += boost;
            }

            fixedX += (int) (velocityX * lastScrollTime >> 16);
            fixedY += (int) (cursorY2 * lastScrollTime >> 16);
            int oldX = touchX;
            int oldY = cameraY2;
            touchX = fixedX + 32768 >> 16;
            cameraY2 = fixedY + 32768 >> 16;
            moveFreely(oldX, oldY);
            // Falling behind the left edge costs 1400.0. Clearing the cooldown first keeps the hit
            // from being ignored.
            if (touchX + 5 < cameraX) {
                cooldown = 0;
                takeDamage(91750400, 0);
            }

            // Passing 28 units beyond clipRight starts the next level.
            if (touchX - 28 > clipRight) {
                beginLevel();
            }

        }
    }

    private static void drawPlayer() {
        boolean visible = true;
        if (cooldown > 0) {
            // The player blinks while cooldown is positive, flipping every 200. For example, 1950
            // gives 9 (odd, hidden) and 1750 gives 8 (shown).
            visible = cooldown / 200 % 2 == 0;
        } else if (currentState == 10 && delayTicks >= 2) {
            visible = false;
        }

        if (visible) {
            drawShadows(touchX, cameraY2);
            animations[animIndex3].draw(animTimer, resourceBank, touchX - cameraX, cameraY2 - cameraY3, facing < 0 ? 4 : 0);
        }

    }

    /**
     * States 6, 7, 8 and 12 leave when the low two bits of animTimer are 0. The bits from 16 up
     * are compared as elapsed time.
     */
    private static void updateState() {
        switch (currentState) {
            case 0:
            case 1:
            case 2:
            default:
                break;
            case 3:
                if (cursorY2 >= 0) {
                    setMode(2);
                }

                return;
            case 4:
                // State 4 burns 75.0 fuel times lastScrollTime. Running dry fires event 12, which
                // returns to state 2.
                fuel -= (int) (4915200L * lastScrollTime >> 16);
                if (fuel < 0) {
                    fuel = 0;
                    applyEvent(12, 0);
                }

                if (animIndex3 == 4 && (animTimer & 3) == 0) {
                    animIndex3 = 5;
                    animTimer = 1;
                }

                return;
            case 5:
                if (cursorY2 >= 0) {
                    setMode(2);
                }

                return;
            case 6:
                if ((animTimer & 3) == 0) {
                    setMode(0);
                    velocityX = 0;
                } else if (phase == 0) {
                    if ((animTimer & ~0xffff) >>> 16 >= 400) {
                        velocityX = 8808032;
                        velocityX *= facing;
                        cursorY2 = 2097152;
                        phase = 1;
                    }
                }

                return;
            case 7:
                if (modeFlag == 4) {
                    fuel -= (int) (4915200L * lastScrollTime >> 16);
                    if (fuel < 0) {
                        fuel = 0;
                        applyEvent(12, 0);
                    }
                }

                if ((animTimer & 3) == 0) {
                    setMode(modeFlag);
                } else if (!effectSpawned && (animTimer & ~0xffff) >>> 16 >= 200) {
                    // The spawn id is effectKind * 3 + effectVariant, so kind 2 with variant 1
                    // gives 7. effectSpawned limits it to once per use.
                    addSpawn(effectSlot, effectKind * 3 + effectVariant, fixedX, fixedY, facing);
                    effectSpawned = true;
                }

                return;
            case 8:
                if ((animTimer & 3) == 0) {
                    setMode(3);
                }

                return;
            case 9:
                // After 1500 elapsed, the player respawns with a 2000 cooldown if dragY remains;
                // otherwise the game ends.
                if (elapsedMs >= 1500) {
                    if (dragY > 0) {
                        SNBMidlet.camX = 260;
                        initLevelState();
                        cooldown = 2000;
                    } else {
                        gameOver = true;
                    }
                }

                return;
            case 10:
                // Death runs in three steps: the effect and shake happen once, then it waits for
                // the animation, then the game ends after 1000 elapsed.
                switch (delayTicks) {
                    case 0:
                        addEffect(0, touchX, cameraY2 - 18, 0);
                        startShake(400);
                        delayTicks = 1;
                        return;
                    case 1:
                        if ((animTimer & 3) == 0) {
                            delayTicks = 2;
                            return;
                        }
                        break;
                    case 2:
                        if (elapsedMs > 1000) {
                            gameOver = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                // Animation 11 is for level flight, 13 for moving down and 12 for moving up. An
                // empty tank forces 13.
                animIndex3 = cursorY2 == 0 ? 11 : (cursorY2 > 0 ? 13 : 12);
                fuel -= (int) (655360L * lastScrollTime >> 16);
                if (fuel < 0) {
                    fuel = 0;
                    animIndex3 = 13;
                }

                return;
            case 12:
                if ((animTimer & 3) == 0) {
                    setMode(11);
                }

                return;
        }

    }

    /**
     * In each group the first matching branch wins, so left beats right and at most one direction
     * fires per step. Masks like 40960 need both of their bits.
     */
    private static void handleInput() {
        int held = inputMask2;
        int pressed = inputMask;
        if ((held & 8224) != 0) {
            applyEvent(0, -1);
            applyEvent(1, -1);
        } else if ((held & 16512) != 0) {
            applyEvent(0, 1);
            applyEvent(1, 1);
        } else if ((held & 4) != 0 || (held & 40960) == 40960) {
            applyEvent(1, -1);
        } else if ((held & 16) != 0 || (held & 49152) == 49152) {
            applyEvent(1, 1);
        }

        // Releasing every run input ends running at once.
        if (currentState == 1 && (held & 24736) == 0) {
            setMode(0);
            velocityX = 0;
        }

        // Single bits count only while none of bits 13 to 16 are held; those bits act through the
        // combined masks instead.
        if ((pressed & 4) != 0 && (held & 122880) == 0 || (pressed & 40960) == 40960) {
            applyEvent(4, -1);
            applyEvent(5, -1);
        } else if ((pressed & 16) != 0 && (held & 122880) == 0 || (pressed & 49152) == 49152) {
            applyEvent(4, 1);
            applyEvent(5, 1);
        } else if ((pressed & 8) != 0 && (held & 122880) == 0 || (pressed & 32768) != 0) {
            applyEvent(4, 0);
            applyEvent(5, 0);
        }

        if ((pressed & 256) != 0 || (pressed & 73728) == 73728) {
            applyEvent(6, -1);
            applyEvent(7, -1);
        } else if ((pressed & 1024) != 0 || (pressed & 81920) == 81920) {
            applyEvent(6, 1);
            applyEvent(7, 1);
        } else if ((pressed & 66048) != 0) {
            applyEvent(6, 0);
        }

        if ((pressed & 131136) != 0) {
            applyEvent(8, 0);
        }

        if ((pressed & 2048) != 0) {
            turnBy(1);
        } else if ((pressed & 4096) != 0) {
            turnBy(-1);
        }

    }

    /**
     * Resolves one axis at a time: horizontal from the old row, then vertical at the new column.
     * Hit bit 1 blocks, bit 4 hurts, and bit 8 fires event 10 while falling.
     */
    private static void moveHorizontally(int oldX, int oldY) {
        int deltaX;
        if ((deltaX = touchX - oldX) != 0) {
            isPointerInside(0, touchX, oldY);
            int hits = scanRowHorizontalSimple(deltaX > 0 ? hitRight2 : hitLeft2, hitTop2, hitBottom2, deltaX, 5);
            if ((hits & 4) != 0) {
                takeDamage(3276800, 0);
            }

            if ((hits & 1) != 0) {
                touchX += hitDistance;
                fixedX = touchX << 16;
                applyEvent(9, facing);
            }
        }

        int deltaY = cameraY2 - oldY;
        // When standing still, the probe sits one unit lower so the ground underfoot is still
        // found.
        isPointerInside(0, touchX, deltaY == 0 ? cameraY2 + 1 : cameraY2);
        boolean landed = false;
        int hits = scanColumnVertical(deltaY >= 0 ? hitBottom2 : hitTop2, hitLeft2, hitRight2, deltaY, 15);
        if ((hits & 3) != 0) {
            // No correction is applied when there was no vertical motion.
            int push = deltaY == 0 ? 0 : hitDistance;
            boolean blocked = true;
            // A bit-2 hit blocks only when moving down and a depth-2 scan from the pre-move row
            // found nothing, that is, when the player started this step above it.
            if ((hits & 2) != 0) {
                blocked = false;
                if (deltaY >= 0) {
                    isPointerInside(0, touchX, oldY);
                    if (scanColumnVertical(hitBottom2, hitLeft2, hitRight2, deltaY, 2) == 0) {
                        blocked = true;
                    }
                }
            }

            if (blocked) {
                cameraY2 += push;
                fixedY = cameraY2 << 16;
                // State 5 keeps its vertical speed on contact so an active upward push is not
                // cancelled.
                if (currentState != 5) {
                    cursorY2 = 0;
                }

                if (deltaY >= 0) {
                    landed = true;
                }
            }
        }

        if ((hits & 4) != 0) {
            takeDamage(3276800, 0);
        }

        if (deltaY >= 0 && (hits & 3) == 0 && (hits & 8) != 0) {
            applyEvent(10, 0);
        }

        // Every step ends with exactly one of event 2 (landed) or event 3 (airborne).
        applyEvent(landed ? 2 : 3, 0);
    }

    /**
     * Each axis is checked only if it moved. Blocking hits stop motion but send no landing events.
     */
    private static void moveFreely(int oldX, int oldY) {
        int delta;
        int hits;
        if ((delta = touchX - oldX) != 0) {
            isPointerInside(3, touchX, oldY);
            hits = scanRowHorizontalSimple(delta > 0 ? hitRight2 : hitLeft2, hitTop2, hitBottom2, delta, 5);
            if ((hits & 4) != 0) {
                takeDamage(3276800, 0);
            }

            if ((hits & 1) != 0) {
                touchX += hitDistance;
                fixedX = touchX << 16;
            }
        }

        if ((delta = cameraY2 - oldY) != 0) {
            isPointerInside(3, touchX, cameraY2);
            hits = scanColumnVertical(delta > 0 ? hitBottom2 : hitTop2, hitLeft2, hitRight2, delta, 5);
            if ((hits & 4) != 0) {
                takeDamage(3276800, 0);
            }

            if ((hits & 1) != 0) {
                cameraY2 += hitDistance;
                fixedY = cameraY2 << 16;
                cursorY2 = 0;
            }
        }

    }

    /**
     * Any active entry whose region bits overlap the player's and whose bounds intersect fires
     * event 11. The walk starts from the end; if the length is not a multiple of 7, the first
     * length % 7 ints never start an entry.
     */
    private static void checkHitboxes() {
        isPointerInside(2, touchX, cameraY2);
        int regionMask = buildRegionMask(hitLeft2, hitRight2, hitTop2, hitBottom2);
        int index = hitboxes.length;

        // entries are 7 ints wide
        while (true) {
            index -= 7;
            if (index < 0) {
                return;
            }

            if (hitboxes[index] != 0 && (regionMask & hitboxes[index + 5]) != 0) {
                setPortalBounds(index, 1);
                if (hitLeft <= hitRight2 && hitRight >= hitLeft2 && hitTop <= hitBottom2 && hitBottom >= hitTop2) {
                    applyEvent(11, 0);
                }
            }
        }
    }

    /**
     * With none of bit 18 or bits 20, 22, 24 and 26 set, there is no item (-1). Bit 18 forces item
     * 4. Otherwise lastItem steps through 0 to 3, wrapping, until the two-bit field at bit 20 + 2
     * × item is non-zero. After four misses it ends where it began if that was within 0 to 3.
     */
    private static void turnBy(int step) {
        if ((bonusBits & 0x5540000) == 0) {
            lastItem = -1;
        } else if ((bonusBits & 0x40000) != 0) {
            lastItem = 4;
        } else {
            for (int tries = 0; tries < 4; ++tries) {
                lastItem += step;
                if (lastItem > 3) {
                    lastItem = 0;
                } else if (lastItem < 0) {
                    lastItem = 3;
                }

                // Shifting by lastItem twice shifts by 2 × lastItem, so item 2 reads bits 24 and
                // 25.
                if ((bonusBits >>> 20 >>> lastItem >>> lastItem & 3) != 0) {
                    return;
                }
            }

        }
    }

    /**
     * Two-bit level of the current item, read from bits 10 + 2 × item. Item 4 or no item gives 0.
     */
    private static int getTurnBits() {
        int bits = 0;
        if (lastItem >= 0 && lastItem < 4) {
            bits = bonusBits >>> 10 >>> lastItem >>> lastItem & 3;
        }

        return bits;
    }

    /**
     * Both caches are rebuilt, so area-dependent entries reflect areaIndex at this call. buffer
     * gets 18 ints per groupCounts entry in 0 to 10, duplicates included.
     */
    private static void initTables() throws IOException {
        images = new Animation[26];
        spriteCache = new Layer[9];
        int count = 0;

        for (int index = 0; index < groupCounts.length; ++index) {
            int type;
            if ((type = groupCounts[index] - 0) >= 0 && type < 11) {
                ++count;
                int lastImage;
                switch (type) {
                    case 0:
                        loadSprite(0);
                        loadImage(1);
                        loadImage(2);
                        lastImage = 0;
                        break;
                    case 1:
                        loadSprite(1);
                        loadImage(4);
                        lastImage = 3;
                        break;
                    case 2:
                        loadSprite(2);
                        loadImage(7);
                        loadImage(8);
                        lastImage = 5;
                        break;
                    case 3:
                        loadSprite(2);
                        loadImage(7);
                        loadImage(8);
                        lastImage = 6;
                        break;
                    case 4:
                        loadSprite(3);
                        loadImage(10);
                        loadImage(11);
                        loadImage(9);
                        lastImage = 12;
                        break;
                    case 5:
                        loadSprite(4);
                        loadImage(14);
                        loadImage(15);
                        lastImage = 13;
                        break;
                    case 6:
                        loadSprite(5);
                        loadImage(17);
                        lastImage = 16;
                        break;
                    case 7:
                    case 8:
                        loadSprite(6);
                        loadImage(19);
                        lastImage = 18;
                        break;
                    case 9:
                        loadSprite(7);
                        loadImage(21);
                        loadImage(22);
                        lastImage = 20;
                        break;
                    case 10:
                        loadSprite(8);
                        loadImage(24);
                        loadImage(25);
                        lastImage = 23;
                        break;
                    default:
                        continue;
                }
                // Each type's last image is loaded here; loadImage skips slots already filled.
                loadImage(lastImage);
            }
        }

        buffer = new int[18 * count];
    }

    private static void loadSprite(int spriteIndex) throws IOException {
        if (spriteCache[spriteIndex] != null) {
            return;
        }
        int[] areaSpriteIds = {119, 126, 122, 116, 125};
        int[] table;
        int tableIndex;
        // sprite 2 depends on the current area's type
        if (spriteIndex == 2) {
            table = areaSpriteIds;
            tableIndex = areaTypes[areaIndex];
        } else {
            table = spriteIds;
            tableIndex = spriteIndex;
        }

        int resourceId = table[tableIndex];
        // Only sprite 5 passes false as the last argument.
        spriteCache[spriteIndex] = loadLayer(resourceId, null, null, false, spriteIndex != 5);
    }

    private static void loadImage(int imageIndex) throws IOException {
        if (images[imageIndex] != null) {
            return;
        }
        int[] areaIds7 = {34, 58, 43, 25, 54};
        int[] areaIds6 = {36, 60, 45, 27, 56};
        int[] areaIds5 = {37, 61, 46, 28, 57};
        int[] areaIds8 = {35, 59, 44, 26, 55};
        byte areaType = areaTypes[areaIndex];
        int[] table;
        int tableIndex;
        // images 5 to 8 depend on the current area's type
        switch (imageIndex) {
            case 5:
                table = areaIds5;
                tableIndex = areaType;
                break;
            case 6:
                table = areaIds6;
                tableIndex = areaType;
                break;
            case 7:
                table = areaIds7;
                tableIndex = areaType;
                break;
            case 8:
                table = areaIds8;
                tableIndex = areaType;
                break;
            default:
                table = spriteIndexTable;
                tableIndex = imageIndex;
                break;
        }

        int resourceId = table[tableIndex];
        images[imageIndex] = Animation.load(resourceId, spriteFlags[imageIndex]);
    }
}
