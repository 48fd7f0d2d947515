public final class GameScene {

    // Current state of the scene (1 while a dialogue is shown, 0 while playing).
    private static byte currentState;

    public static int originY = 0;
    public static int viewHeight = 128;
    private static boolean isRunning2;
    private static boolean armed;
    private static boolean hasLoser;
    private static boolean busy;
    private static boolean hasRetry;
    private static boolean compactLayout;
    private static int maxSpeed2 = 500;
    private static int comboTimer2;
    private static boolean autoPlay;
    /**
     * Two rows of seven timers, one row per slot 0 and 1. Index 6 swaps the key sets in
     * updatePlayer.
     */
    private static int[][] effectTimers = new int[2][7];
    private static boolean bombReady = false;
    private static int baseLine;
    /**
     * Seven slots per array. Index 0 is updated by updatePlayer and index 1 by updateBoss. Slots
     * from 2 map to slotIds[slot - 2].
     */
    private static int[] posX = new int[7];
    private static int[] posY = new int[7];
    private static boolean[] alive = new boolean[7];
    private static boolean[] enemyVisible = new boolean[7];
    private static boolean[] enemyHit = new boolean[7];
    private static int[] altitude = new int[7];
    private static int[] delays = new int[7];
    private static int[] boosts = new int[7];
    private static int[] ammo2 = new int[7];
    private static int[] enemyAnimStep = new int[7];
    private static int[] enemyState = new int[7];
    private static int[] bulletX = new int[7];
    private static int[] angle = new int[7];
    private static boolean[] bulletActive = new boolean[7];
    private static boolean[] bulletHit = new boolean[7];
    private static int[] bulletSpeed = new int[7];
    private static int[] bulletOwner = new int[7];
    private static int[] states = new int[7];
    private static int[] lastX = new int[7];
    private static int[] accel = new int[7];
    private static int[] attackTimers = new int[7];
    private static int[] deathTimers = new int[7];
    private static int[] itemKind = new int[7];
    private static int energy;
    private static int counter;
    private static int bonusTimer;
    private static int targetCentre;
    private static int targetCentreY;
    private static boolean idleDone;
    private static int combo;
    private static int menuTop;
    private static int bossPhase;
    private static int keyRepeat;
    private static int[] accelBoost = new int[7];
    private static int[] deathTimer = new int[7];
    public static int height;
    public static int bottomLimit;
    public static int lookAhead;
    private static int lockTimer;
    private static boolean directTarget;

    public static final void handleCommand(int command){
        switch(command){
            case 7:
            case 15:
                System.out.println("Fire 11111111111 ");
                if (currentState == 1) {
                    if (GameConstants.hudState == 0 && GameConstants.introEnabled) {
                        buildDialog(110, -1, -1);
                        GameConstants.hudState = 1;
                    } else if (hasLoser) {
                        currentState = 0;
                        hasLoser = false;
                        showMessage();
                        // This return skips the lock and bomb handling below; the other dialogue
                        // branches fall through to it.
                        return;
                    } else if (busy || hasRetry) {
                        currentState = 0;
                        busy = false;
                        hasRetry = false;
                        showMessage();
                    } else {
                        currentState = 0;
                    }
                } else if (!firedOnce) {
                    firedOnce = true;
                }
                // -1 means unlocked, and most controls require it. Any other value is reset to
                // 20000 on every fire press.
                if (lockTimer > -1) {
                    lockTimer = 20000;
                    if (armed) {
                        isRunning2 = true;
                        currentState = 0;
                    }
                }
                // A bomb needs counter to be at least energy. It takes 1024 from counter, floored
                // at 0. updatePlayer then drains energy toward the new counter.
                if (states[0] == 0 && counter >= energy && lockTimer == -1) {
                    counter -= 1024;
                    if (counter < 0)
                        counter = 0;
                    if (energy > 0)
                        bombReady = true;
                }
                break;
            case 2:{
                // The toggle returns early, so comboTimer2 is not refreshed by this press.
                if (armed && !busy && !hasRetry && !(hasLoser && currentState == 1)) {
                    compactLayout = !compactLayout;
                    return;
                } else if (comboTimer2 > 0 && energy >= 1365 && lockTimer == -1 && currentState != 1) {
                    autoPlay = true;
                    energy -= 1365;
                    counter = energy;
                    dirty = true;
                }
                comboTimer2 = 200;
                break;
            }
            case 1:{
                if (armed && !busy && !hasRetry && !(hasLoser && currentState == 1))
                    compactLayout = !compactLayout;
                break;
            }
            case 21:
                // Cycles through 0..2 in either direction.
                tickScale++;
                if (tickScale > 2)
                    tickScale = 0;
                break;
            case 20:
                tickScale--;
                if (tickScale < 0)
                    tickScale = 2;
                break;
        }
    }
    private static final void fill(int arr[], int val) {
        for (int i = 0; i < arr.length; ++i)
            arr[i] = val;
    }

    /**
     * energy moves toward counter by dt per call and is clamped, so it never overshoots.
     */
    private static final void updatePlayer(int dt) {
        if (energy < counter) {
            dirty = true;
            energy += dt;
            if (energy > counter) {
                energy = counter;
            }
        } else if (energy > counter) {
            dirty = true;
            energy -= dt;
            if (energy < counter) {
                energy = counter;
            }
        }
        if (dirty) {
            flashTimer -= dt;
        }
        // For dt = 20 this is 30, or 6 while boosted, since integer /5 applies. baseSpeed keeps
        // the unboosted value.
        int speed1 = 3 * dt;
        speed1 >>= 1;
        int baseSpeed = speed1;
        if (boosts[0] > 0) {
            speed1 /= 5;
        }

        int speed2 = dt;
        if (boosts[0] > 0) {
            speed2 /= 5;
        }

        boolean flag = false;
        // Below baseLine + height, forward is forced and steering is disabled.
        if (posY[0] > baseLine + height) {
            flag = true;
        }

        boolean charging = false;

        if (states[0] == 0) {
            if (itemKind[0] > 0) {
                bulletSpeed[0] -= baseSpeed;
                if (bulletSpeed[0] < -500) {
                    bulletSpeed[0] = -500;
                }
            } else if (angle[0] >= -8192 && angle[0] <= 8192) {
                if (autoPlay && lockTimer == -1) {
                    // autoPlay accelerates twice as fast and allows a cap of 1500 instead of 500.
                    bulletSpeed[0] += speed1 * 2;
                    if (bulletSpeed[0] > 1500) {
                        bulletSpeed[0] = 1500;
                    }
                } else {
                    boolean forward, backward;
                    // While this effect timer runs, the forward and backward key sets are swapped;
                    // the steering keys below are swapped the same way.
                    if (effectTimers[0][6] > 0) {
                        forward = GameCanvas.isKeyDown(1)
                                || GameCanvas.isKeyDown(11)
                                || GameCanvas.isKeyDown(13);
                    } else {
                        forward = GameCanvas.isKeyDown(2)
                                || GameCanvas.isKeyDown(17)
                                || GameCanvas.isKeyDown(19);
                    }
                    if (effectTimers[0][6] > 0) {
                        backward = GameCanvas.isKeyDown(2)
                                || GameCanvas.isKeyDown(17)
                                || GameCanvas.isKeyDown(19);
                    } else {
                        backward = GameCanvas.isKeyDown(1)
                                || GameCanvas.isKeyDown(11)
                                || GameCanvas.isKeyDown(13);
                    }
                    // bonusTimer accumulates only while forward is held at or past bottomLimit. It
                    // is cleared after the speed update unless the unit is charging or below the
                    // line.
                    if (forward && posY[0] >= baseLine + bottomLimit) {
                        bonusTimer += dt;
                        charging = true;
                    }
                    if (flag) {
                        forward = true;
                        backward = false;
                    }
                    if (forward && lockTimer == -1) {
                        bulletSpeed[0] += speed1;
                        if (bulletSpeed[0] > 500) {
                            bulletSpeed[0] = 500;
                            deathTimer[0] += speed2 * 1;
                        }
                    } else if (backward && lockTimer == -1) {
                        bulletSpeed[0] -= speed1;
                        if (bulletSpeed[0] < -500) {
                            bulletSpeed[0] = -500;
                            deathTimer[0] -= speed2 * 1;
                        }
                    } else if (bulletSpeed[0] > 0) {
                        bulletSpeed[0] -= speed1;
                        if (bulletSpeed[0] < 0) {
                            bulletSpeed[0] = 0;
                        }
                    } else if (bulletSpeed[0] < 0) {
                        bulletSpeed[0] += speed1;
                        if (bulletSpeed[0] > 0) {
                            bulletSpeed[0] = 0;
                        }
                    }
                }
            } else {
                bulletHit[0] = true;
                bulletSpeed[0] += speed2 * 2 / 3;
                if (bulletSpeed[0] > maxSpeed2 * 4) {
                    bulletSpeed[0] = maxSpeed2 * 4;
                }
            }
        }

        if (states[0] == 1) {
            if (angle[0] < -8192 || angle[0] > 8192) {
                bulletHit[0] = true;
                bulletSpeed[0] += speed2 * 2 / 3;
                if (bulletSpeed[0] > maxSpeed2 * 4) {
                    bulletSpeed[0] = maxSpeed2 * 4;
                }
            } else {
                bulletSpeed[0] += speed2;
                if (bulletSpeed[0] > maxSpeed2) {
                    bulletSpeed[0] = maxSpeed2;
                }
            }
        }

        if (states[0] == 2) {
            bulletSpeed[0] = -250;
        }

        if (!charging && !flag) {
            bonusTimer = 0;
        }

        // Angular speed control

        int speed3 = dt * 34;
        if (boosts[0] > 0) {
            speed3 /= 5;
        }
        // Past ±8192 steering stops, and the speed3 > 0 guards also skip the clamps.
        if (Math.abs(angle[0]) > 8192) {
            speed3 = 0;
        }

        if ((states[0] == 0 || !enemyHit[0]) && bulletX[0] == 0) {
            boolean key1, key2;
            if (effectTimers[0][6] > 0) {
                key1 = GameCanvas.isKeyDown(4)
                        || GameCanvas.isKeyDown(13)
                        || GameCanvas.isKeyDown(19);
            } else {
                key1 = GameCanvas.isKeyDown(3)
                        || GameCanvas.isKeyDown(11)
                        || GameCanvas.isKeyDown(17);
            }
            if (effectTimers[0][6] > 0) {
                key2 = GameCanvas.isKeyDown(3)
                        || GameCanvas.isKeyDown(11)
                        || GameCanvas.isKeyDown(17);
            } else {
                key2 = GameCanvas.isKeyDown(4)
                        || GameCanvas.isKeyDown(13)
                        || GameCanvas.isKeyDown(19);
            }
            if (flag) {
                key1 = key2 = false;
            }
            if (key1 && lockTimer == -1) {
                angle[0] -= speed3;
                if (speed3 > 0) {
                    if (angle[0] < -8192) {
                        angle[0] = -8192;
                        accelBoost[0] -= speed2 * 1;
                        return;
                    }
                }
            } else if (key2 && lockTimer == -1) {
                angle[0] += speed3;
                if (speed3 > 0) {
                    if (angle[0] > 8192) {
                        angle[0] = 8192;
                        accelBoost[0] += speed2 * 1;
                        return;
                    }
                }
            } else if (angle[0] < 0) {
                angle[0] += speed3;
                if (speed3 > 0) {
                    if (angle[0] > 0) {
                        angle[0] = 0;
                        return;
                    }
                }
            } else if (angle[0] > 0) {
                angle[0] -= speed3;
                if (speed3 > 0) {
                    if (angle[0] < 0) {
                        angle[0] = 0;
                    }
                }
            }
        }
    }
    private static final void updateUnit(int slot, int dt) {
        int temp = dt;
        if (boosts[slot] > 0) {
            temp /= 5;
        }

        if (states[slot] == 0) {
            if (angle[slot] < -8192 || angle[slot] > 8192) {
                bulletHit[slot] = true;
                bulletSpeed[slot] += temp / 3;
                if (bulletSpeed[slot] > maxSpeed2 * 4) {
                    bulletSpeed[slot] = maxSpeed2 * 4;
                }
            } else {
                // A unit more than 1.5×lookAhead above baseLine stands still. With lookAhead = 100
                // that is anything above baseLine - 150.
                if (posY[slot] < (baseLine - lookAhead - (lookAhead >> 1))) {
                    bulletSpeed[slot] = 0;
                } else {
                    if (enemyVisible[slot]) {
                        bulletSpeed[slot] = maxSpeed2;
                    } else {
                        bulletSpeed[slot] = maxSpeed2 * 2;
                    }
                }
            }
        } else if (states[slot] == 1) {
            if (angle[slot] < -8192 || angle[slot] > 8192) {
                bulletHit[slot] = true;
                bulletSpeed[slot] += temp / 3;
                if (bulletSpeed[slot] > maxSpeed2 * 4) {
                    bulletSpeed[slot] = maxSpeed2 * 4;
                }
            } else {
                bulletSpeed[slot] += temp;
                if (bulletSpeed[slot] > maxSpeed2 * 3) {
                    bulletSpeed[slot] = maxSpeed2 * 3;
                }
            }
        }

        // Angular speed control

        int speed3 = dt * 16;
        if (boosts[slot] > 0) {
            speed3 /= 5;
        }
        if (Math.abs(angle[slot]) > 8192) {
            speed3 = 0;
        }

        // Steering back to zero happens only in state 0 with bulletX idle.
        if ((states[slot] != 0 || bulletX[slot] != 0)) {
            return;
        }

        if (angle[slot] < 0) {
            angle[slot] += speed3;
            if (speed3 > 0) {
                if (angle[slot] > 0) {
                    angle[slot] = 0;
                    return;
                }
            }
        } else if (angle[slot] > 0) {
            angle[slot] -= speed3;
            if (speed3 > 0) {
                if (angle[slot] < 0) {
                    angle[slot] = 0;
                }
            }
        }
    }
    private static final void updateBoss(int dt) {

        if (bossPhase > 0) {
            menuTop -= dt;
            if (menuTop <= 0) {
                // The remainder keeps the jitter within 161 of 650. Each expiry flips keyRepeat,
                // so the swing direction below alternates.
                menuTop = 650 + (nextRandom() % (162));
                --bossPhase;
                if (keyRepeat == 0) {
                    keyRepeat = 1;
                } else {
                    keyRepeat = 0;
                }
            }
        }

        int dy = 0;
        int dx = 0;

        dx = targetCentre - posX[1];
        dy = targetCentreY - posY[1];

        Math.abs(dx);
        Math.abs(dy);

        // These use last frame's speed and angle, before this method changes them. The clamp keeps
        // the thresholds below from shrinking to zero; a zero value becomes +10 or +100.
        int v1 = bulletSpeed[1];
        if (Math.abs(v1) < 10) {
            if (v1 < 0) {
                v1 = -10;
            } else {
                v1 = 10;
            }
        }
        int v2 = angle[1];
        if (Math.abs(v2) < 100) {
            if (v2 < 0) {
                v2 = -100;
            } else {
                v2 = 100;
            }
        }

        int temp = dt;
        if (boosts[1] > 0) {
            temp /= 5;
        }

        if (states[1] == 0) {
            if (itemKind[1] > 0) {
                // Reversing uses the unboosted dt and is capped at maxSpeed2 in size.
                bulletSpeed[1] -= dt;
                if (bulletSpeed[1] < -maxSpeed2) {
                    bulletSpeed[1] = -maxSpeed2;
                }
            } else if (angle[1] < -8192 || angle[1] > 8192) {
                bulletHit[1] = true;
                bulletSpeed[1] += temp * 2 / 3;
                if (bulletSpeed[1] > maxSpeed2 * 4) {
                    bulletSpeed[1] = maxSpeed2 * 4;
                }
            } else if ((((dy < 0) && (dy < ((17 * v1 * 12) / 30)))
                    || ((dy > 0) && (dy > ((17 * v1 * 12) / 30)))
                    || directTarget) && lockTimer == -1 && bossPhase == 0) {
                if (posY[1] < targetCentreY) {
                    bulletSpeed[1] += temp;
                    if (bulletSpeed[1] > maxSpeed2) {
                        bulletSpeed[1] = maxSpeed2;
                    }
                } else if (posY[1] > targetCentreY) {
                    bulletSpeed[1] -= temp;
                    if (bulletSpeed[1] < -maxSpeed2) {
                        bulletSpeed[1] = -maxSpeed2;
                    }
                }
            } else if (bulletSpeed[1] < 0) {
                bulletSpeed[1] += temp;
                if (bulletSpeed[1] > 0) {
                    bulletSpeed[1] = 0;
                }
            } else if (bulletSpeed[1] > 0) {
                bulletSpeed[1] -= temp;
                if (bulletSpeed[1] < 0) {
                    bulletSpeed[1] = 0;
                }
            }
        } else if (states[1] == 1) {
            if (angle[1] < -8192 || angle[1] > 8192) {
                bulletHit[1] = true;
                bulletSpeed[1] += temp * 2 / 3;
                if (bulletSpeed[1] > maxSpeed2 * 4) {
                    bulletSpeed[1] = maxSpeed2 * 4;
                }
            } else {
                bulletSpeed[1] += temp;
                if (bulletSpeed[1] > maxSpeed2) {
                    bulletSpeed[1] = maxSpeed2;
                }
            }
        } else if (states[1] == 2) {
            bulletSpeed[1] = -250;
        }

        temp = dt * 16;
        if (boosts[1] > 0) {
            temp /= 5;
        }
        if (Math.abs(angle[1]) > 8192) {
            temp = 0;
        }

        if (states[1] != 0 || bulletX[1] != 0 || enemyHit[1]) {
            return;
        }

        // While bossPhase counts down, the boss swings at twice the steering rate instead of
        // tracking the target.
        if (bossPhase > 0) {

            if (keyRepeat == 0) {
                angle[1] += temp * 2;
                if (temp > 0) {
                    if (angle[1] > 8192) {
                        angle[1] = 8192;
                        return;
                    }
                }
            } else {
                angle[1] -= temp * 2;
                if (temp > 0) {
                    if (angle[1] < -8192) {
                        angle[1] = -8192;
                        return;
                    }
                }
            }
        } else if (((dx < 0 && dx < ((6 * v2 / 5 * 12) / 30))
                || (dx > 0 && dx > ((6 * v2 / 5 * 12) / 30)) || directTarget) && lockTimer == -1) {
            if (posX[1] < targetCentre) {
                angle[1] += temp;
                if (temp > 0) {
                    if (angle[1] > 8192) {
                        angle[1] = 8192;
                        return;
                    }
                }
            } else if (posX[1] > targetCentre) {
                angle[1] -= temp;
                if (temp > 0) {
                    if (angle[1] < -8192) {
                        angle[1] = -8192;
                        return;
                    }
                }
            }
        } else if (angle[1] < 0) {
            angle[1] += temp;
            if (temp > 0) {
                if (angle[1] > 0) {
                    angle[1] = 0;
                    return;
                }
            }
        } else if (angle[1] > 0) {
            angle[1] -= temp;
            if (temp > 0) {
                if (angle[1] < 0) {
                    angle[1] = 0;
                }
            }
        }
    }
    private static final void updateSlot(int dt, int slot) {
        if (slot == 0) {
            combo -= dt;
            if (combo < 0) {
                combo = 0;
            }
        }
        // effectTimers has only two rows, so only slots 0 and 1 have effect timers.
        if (slot < 2) {
            for (int i = 0; i < effectTimers[slot].length; ++i) {
                effectTimers[slot][i] -= dt;
                if (effectTimers[slot][i] < 0) {
                    effectTimers[slot][i] = 0;
                }
            }
        }

        // This is dt × 50/16, truncated. For dt = 16 it gives 50, and for dt = 20 it gives 62.
        int temp = (dt * 50) >> 4;

        // These move toward zero by dt/2 per call, so a dt of 1 leaves them unchanged.
        if (accelBoost[slot] < 0) {
            accelBoost[slot] += (dt / 2);
            if (accelBoost[slot] > 0) {
                accelBoost[slot] = 0;
            }
        }
        if (accelBoost[slot] > 0) {
            accelBoost[slot] -= (dt / 2);
            if (accelBoost[slot] < 0) {
                accelBoost[slot] = 0;
            }
        }
        if (deathTimer[slot] < 0) {
            deathTimer[slot] += (dt / 2);
            if (deathTimer[slot] > 0) {
                deathTimer[slot] = 0;
            }
        }
        if (deathTimer[slot] > 0) {
            deathTimer[slot] -= (dt / 2);
            if (deathTimer[slot] < 0) {
                deathTimer[slot] = 0;
            }
        }

        if (bulletX[slot] > 0) {
            bulletX[slot] += dt * enemyState[slot];
        } else if ((((angle[slot] < -8192) && (angle[slot] >= -8192 - 2048 - 8704)) || ((angle[slot] > 8192) && (angle[slot] <= 8192 + 2048 + 8704)))
                && (ammo[slot] > 0 || slot != 1 || !idleDone)) {
            enemyAnimStep[slot] += dt;
            if (slot == 1 && ammo[1] == 0 && !idleDone) {
                if (!hasTouched[6]) {
                    hasTouched[6] = true;
                    addScore(4000, 16, false);
                } else {
                    addScore(2000, 16, false);
                }
            }
            // After 300 ticks in the band, bulletX starts counting from 1, and enemyAnimStep is
            // reused to record the side: 1 for positive, 0 for negative.
            if (enemyAnimStep[slot] >= 300) {
                enemyAnimStep[slot] = 0;

                bulletX[slot] = 1;

                if (angle[slot] > 8192 && angle[slot] <= 8192 + 2048 + 8704) {
                    enemyAnimStep[slot] = 1;
                }

                delays[slot] = 600;
                ammo2[slot] = 600;
                // The remainder lies in -5..5, so after abs and +4 the rate is 4..9.
                enemyState[slot] = (Math.abs(nextRandom() % 6) + 4);
            }
        } else {
            enemyAnimStep[slot] = 0;
        }

        // altitude rises by delays and delays falls each tick, 2.5×dt normally or 2.25×dt when
        // ammo2 is 1200. Either way the value comes back down to zero.
        if ((delays[slot] != 0) || (altitude[slot] != 0)) {

            altitude[slot] += (delays[slot] * dt >> 2);

            if (ammo2[slot] == 1200) {
                delays[slot] -= (9 * dt >> 2);
            } else {
                delays[slot] -= (10 * dt >> 2);
            }

            // On landing the next hop starts at two thirds of the last one (one third when it was
            // 1200). From 600 the hops go 600, 400, 266. Because 266 is under 400, ammo2 then
            // drops to 0 and the bouncing stops.
            if (altitude[slot] <= 0) {
                altitude[slot] = 0;
                delays[slot] = 0;

                // While bulletX is counting, every landing relaunches a full 600 hop with a new
                // rate.
                if (bulletX[slot] != 0) {
                    delays[slot] = 600;
                    ammo2[slot] = 600;
                    enemyState[slot] = (Math.abs(nextRandom() % 6) + 4);
                } else if (ammo2[slot] >= 400) {
                    if (ammo2[slot] == 1200) {
                        delays[slot] = (ammo2[slot] / 3);
                    } else {
                        delays[slot] = (ammo2[slot] * 2 / 3);
                    }

                    ammo2[slot] = delays[slot];
                } else {
                    ammo2[slot] = 0;
                }
            }
        }

        if (lockTimer == -1) {
            if (states[slot] == 1 || states[slot] == 3) {
                lastX[slot] += dt;

                // Slots above 1 expire after 800. Slots 0 and 1 expire after 1500 or when they are
                // at or below baseLine + height. Only the 1500 timeout passes true to resetSlot.
                if ((lastX[slot] >= 1500) || (posY[slot] >= baseLine + height) || ((lastX[slot] >= 800) && (slot > 1))) {
                    boolean flag = ((states[slot] == 1) || (states[slot] == 3)) && (lastX[slot] >= 1500);

                    if (slot < 2) {
                        resetSlot(slot, flag);
                    } else {
                        // Slots from 2 map to entries of slotIds offset by 2, and -1 marks the
                        // entry as freed.
                        comboTypes[slotIds[slot - 2]] = 44;
                        slotIds[slot - 2] = -1;
                    }
                }
            }

            if ((states[slot] == 2) && !enemyHit[slot]) {
                lastX[slot] += dt;

                // State 2 ends once the unit has risen 4864 above the baseLine + height line.
                if (posY[slot] <= (baseLine + height - 4864)) {
                    states[slot] = 0;
                    lastX[slot] = 0;
                }
            }
        }

        bulletOwner[slot] -= dt;
        if (bulletOwner[slot] < 0) {
            bulletOwner[slot] = 0;
        }

        boosts[slot] -= dt;
        if (boosts[slot] < 0) {
            boosts[slot] = 0;
        }

        if (accel[slot] != 0) {

            // Slot 1 earns dt/5 score per call while |accel| is above 1000 in state 0.
            if (Math.abs(accel[slot]) > 1000 && slot == 1 && states[1] == 0 && bulletActive[1]) {
                addScore(dt / 5, 1, false);
            }

            // Accel decays at the full rate while bulletActive is set and at a quarter rate
            // otherwise. Overshooting zero re-enables bulletActive only when the angle is within
            // ±8192.
            if (accel[slot] > 0) {
                if (bulletActive[slot]) {
                    accel[slot] -= temp;
                } else {
                    accel[slot] -= (temp >> 2);
                }

                if (accel[slot] < 0) {
                    accel[slot] = 0;
                    if (angle[slot] >= -8192 && angle[slot] <= 8192) {
                        bulletActive[slot] = true;
                    }
                }

            } else {
                if (bulletActive[slot]) {
                    accel[slot] += temp;
                } else {
                    accel[slot] += (temp >> 2);
                }
                if (accel[slot] > 0) {
                    accel[slot] = 0;
                    if (angle[slot] >= -8192 && angle[slot] <= 8192) {
                        bulletActive[slot] = true;
                    }
                }
            }
        }

        if (attackTimers[slot] > 0) {
            attackTimers[slot] -= temp;
            if (attackTimers[slot] < 0) {
                attackTimers[slot] = 0;
            }
        } else if (attackTimers[slot] < 0) {
            attackTimers[slot] += temp;
            if (attackTimers[slot] > 0) {
                attackTimers[slot] = 0;
            }
        }

        if (deathTimers[slot] == 0) {
            return;
        } else if (deathTimers[slot] > 0) {
            deathTimers[slot] -= temp;
            if (deathTimers[slot] < 0) {
                deathTimers[slot] = 0;
            }
        } else {
            deathTimers[slot] += temp;
            if (deathTimers[slot] > 0) {
                deathTimers[slot] = 0;
            }
        }
    }

    private static int[] comboTypes;

    private static boolean hasTouched[];

    private static int[] slotIds;

    private static short flashTimer;

    private static int[] ammo;
    private static boolean firedOnce;
    public static boolean dirty;

    private static int tickScale;
}
