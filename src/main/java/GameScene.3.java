public final class GameScene {

	private static final int MODE_KILL = 0;
	private static final int MODE_COLLECT = 1;
	private static final int MODE_SURVIVE = 2;
	private static final int MODE_WALLS = 3;
	private static final int MODE_AVOID = 4;

	public static int state = 0;
	public static int scale = 128;
	public static boolean isRunning;
	private static boolean busy;
	private static int dirtyCount;
	private static int difficulty = 1;
	private static int gravity = 1;

	public static final short[] keyCodes = {105, 106, 107, 109, 108};

	private static boolean autoPlay;
	private static int[][] effectTimers = new int[2][7];
	private static boolean bombReady = false;
	private static int dragDivisor = 3000;
	private static int dragCoeff = 25;
	private static int bossHp;
	private static int baseLine;
	private static int[] posX = new int[7];
	private static int[] posY = new int[7];
	private static boolean[] alive = new boolean[7];
	private static boolean[] enemyFlipped = new boolean[7];
	private static boolean[] enemyHit = new boolean[7];
	private static int[] altitude = new int[7];
	private static int[] ammo2 = new int[7];
	private static int[] bulletX = new int[7];
	private static int[] angle = new int[7];
	private static boolean[] bulletActive = new boolean[7];
	private static boolean[] bulletHit = new boolean[7];
	private static int[] bulletSpeed = new int[7];
	private static int[] states = new int[7];
	private static int[] lastX = new int[7];
	private static int[] accel = new int[7];
	private static int[] attackTimers = new int[7];
	private static int[] deathTimers = new int[7];
	private static int[] particleColor = new int[7];
	private static int[] coinX = new int[7];
	private static int[] coinY = new int[7];
	private static int[] itemX = new int[7];
	private static int[] cooldown = new int[7];
	private static int[][] animFrames = new int[7][5];
	private static int[] itemKind = new int[7];
	private static int energy;
	private static int counter;
	private static int bonusTimer;
	private static boolean boostActive;
	private static int menuTop;
	private static int bossPhase;
	private static int bossFacing;
	private static int[] accelX = new int[7];
	private static int[] accelY = new int[7];
	private static int[] accelBoost = new int[7];
	private static int[] deathTimer = new int[7];
	public static int mode;
	public static int bottomLimit;
	public static int lookAhead;
	private static int lockTimer;
	private static int cursorIndex;
	private static boolean hasSpecialReady;
	private static boolean[] hasTouched;
	private static int[] slotIds;
	private static int[] slotX;
	private static int[] slotY;
	private static int[] comboTypes;
	private static int bossState;
	private static int[] ammoCapacity;
	private static int[] bounceParams;
	private static int baseY;
	private static int mapWidth;
	private static int centerX2;
	public static byte[] waveTable;
	private static int[] ammo;

	/**
	 * Advances one slot by dt. Slot 0 is the player, slot 1 the boss, and slots 2 to 6 are units
	 * whose entry in slotIds[slot - 2] is -1 while the slot is empty. Velocity is built up in
	 * deltaVx/deltaVy, checked for collision or placement, and only applied to posX/posY when
	 * neither happens.
	 */
	private static final void updateEntity(int dt, int s) {
		int deltaVx = 0;
		int deltaVy = 0;
		int savedAngle = angle[s];
		bulletHit[s] = false;
		accelX[s] = 0;
		accelY[s] = 0;
		int touchResult = 0;
		if (s == 0) {
			touchResult = 1;
		}

		updateSlot(dt, s);
		if (s == 1) {
			updateBoss(dt);
		} else if (s == 0) {
			if (bombReady) {
				bombReady = false;
				deathTimers[s] -= 2500;
			}
			updatePlayer(dt);
		} else {
			updateUnit(s, dt);
		}

		deltaVx += (attackTimers[s] * dt >> 6);
		deltaVy += (deathTimers[s] * dt >> 6);

		boolean multiFire = false;
		if ((s == 0 && counter < energy) || (s == 0 && effectTimers[0][2] > 0)) {
			multiFire = true;
			spawnShot(posX[0], posY[0],
					angle[0],
					tableLookup(GameTables.terrainA, angle[0] >> 8),
					false);
		}

		if (cooldown[s] == 0 && (s <= 1 || !enemyFlipped[s])) {
			int jumpBonus = 0;
			if (multiFire)
				deltaVy += (bulletSpeed[s] * dt * 3 >> 5) / 1;
			else
				deltaVy += (bulletSpeed[s] * dt >> 4) / 1;
			deltaVy += (deathTimer[s] * dt >> 4) / 1;
		}

		if (bulletX[s] == 0) {
			int spin = accel[s] * dt >> 5;
			angle[s] += spin;
			if (bulletActive[s]) {
				// A slot with bulletActive set is held to ±8192 instead of wrapping. The same
				// ±8192 band gates the surface drag and the collision spin further down.
				if (angle[s] < -8192)
					angle[s] = -8192;
				if (angle[s] > 8192)
					angle[s] = 8192;
			} else {
				if (s == 1 && states[1] == 0)
					addScore(Math.abs(spin >> 8) * 6, 2, false);
				// Without the clamp, the angle wraps by one full turn of 65536 so it stays within
				// about ±32768. The table index above depends on this range.
				if (angle[s] < -32768)
					angle[s] += 65536;
				if (angle[s] > 32768)
					angle[s] -= 65536;
			}
		}

		// The high byte of the angle, masked to 0..255, indexes the 256-entry waveTable. Negative
		// angles wrap this way: -512 >> 8 is -2, and & 0xFF gives 254.
		byte wave = waveTable[(angle[s] >> 8) & 0xFF];
		int drag = -(bossHp * dragCoeff * dt) / dragDivisor;
		if (Math.abs(angle[s]) <= 8192 && cooldown[s] == 0 && (s <= 1 || !enemyFlipped[s])) {
			int surfaceDrag = 0;
			if (s == 0) {
				if (multiFire)
					deltaVx += ((-(wave * drag * 3)) >> 6) * 1 / 1 / 1;
				else
					deltaVx += ((-(wave * drag)) >> 5) * 1 / 1 / 1;
			} else if (s == 1 && bossPhase > 0)
				deltaVx += ((-(wave * drag)) >> 5) * difficulty / gravity * 1 / 2 / 1;
			else
				deltaVx += ((-(wave * drag)) >> 5) * difficulty / gravity / 1;
			deltaVx += (accelBoost[s] * dt >> 4) / 1;
		}

		cooldown[s] -= dt;
		if (cooldown[s] < 0)
			cooldown[s] = 0;

		itemKind[s] -= dt;
		if (itemKind[s] < 0)
			itemKind[s] = 0;

		int sizeSelf;
		if (s < 2)
			sizeSelf = tableLookup(GameTables.terrainA, angle[s] >> 8);
		else
			sizeSelf = tableLookup(GameTables.terrainB, angle[s] >> 8);

		int collideSide = 0;
		int collideFlip = 0;
		int lastFlip = 0;
		int collideObj = -1;
		// Scales both components to 12/30 before any clamping or collision test. For example, 100
		// becomes 40.
		deltaVx = deltaVx * 12 / 30;
		deltaVy = deltaVy * 12 / 30;

		// Floor clamp at baseLine + bottomLimit. The player's bulletSpeed and deathTimer are
		// zeroed as well, so the next frame does not push into the floor again.
		if (s == 0 && (posY[0] + deltaVy) > (baseLine + bottomLimit) && states[0] == 0 && !bulletHit[0]
				&& !autoPlay && bonusTimer < 99999999) {
			deltaVy = (baseLine + bottomLimit) - posY[0];
			bulletSpeed[0] = 0;
			deathTimer[0] = 0;
		}
		if (s == 1 && (posY[1] + deltaVy) > (baseLine + bottomLimit) && states[1] == 0 && !bulletHit[1]
				&& bonusTimer < 99999999) {
			deltaVy = (baseLine + bottomLimit) - posY[1];
		}
		// The ceiling clamp applies only while the round is running (lockTimer == -1).
		if (lockTimer == -1) {
			if (s == 1 && (posY[1] + deltaVy) < (baseLine - lookAhead)) {
				deltaVy = (baseLine - lookAhead) - posY[1];
			}
			if (s == 0 && (posY[0] + deltaVy) < (baseLine - lookAhead)) {
				deltaVy = (baseLine - lookAhead) - posY[0];
				bulletSpeed[0] = 0;
				deathTimer[0] = 0;
			}
		}

		// Only the first colliding slot is handled, because of the break. Empty unit slots are
		// skipped.
		for (int other = 0; other < 7; other++) {
			if (other == s)
				continue;
			if (other > 1 && slotIds[other - 2] == -1)
				continue;
			int sizeOther;
			if (other < 2)
				sizeOther = tableLookup(GameTables.terrainA, angle[other] >> 8);
			else
				sizeOther = tableLookup(GameTables.terrainB, angle[other] >> 8);

			int canHit = 0;
			int altDiff;
			// Two slots can touch only when their altitudes differ by at most 28672 either way,
			// and neither has enemyHit set.
			if ((altDiff = altitude[s] - altitude[other]) >= 0 && altDiff <= 28672)
				canHit = 1;
			else if (altDiff <= 0 && altDiff >= -28672)
				canHit = 1;
			if (enemyHit[s] || enemyHit[other])
				canHit = 0;

			if (canHit != 0 && collides(posX[s], posY[s], deltaVx, deltaVy,
					angle[s] >> 8, 0, sizeSelf,
					posX[other], posY[other],
					0, 0, angle[other] >> 8, 0,
					sizeOther, false)) {
				collideObj = other;
				touchResult = other;
				break;
			}
		}

		if (collideObj != -1) {
			int playerHit = 0;
			// playerHit means a unit ran into the player or boss. opponentHit means the player or
			// boss ran into a unit.
			if (s > 1 && touchResult < 2)
				playerHit = 1;
			int opponentHit = 0;
			if (s < 2 && touchResult > 1)
				opponentHit = 1;

			// Mode 3 is MODE_WALLS. Hits score only while the round is running.
			if (mode == 3 && (playerHit != 0 || opponentHit != 0)
					&& lockTimer == -1) {
				if (playerHit != 0 && states[s] == 0) {
					ammoCapacity[touchResult]++;
					if (touchResult == 0)
						addScore(2000, -1, true);
					else
						addScore(-1000, -1, true);
				}
				if ((opponentHit != 0) && states[touchResult] == 0) {
					ammoCapacity[s]++;
					if (s == 0)
						addScore(2000, -1, true);
					else
						addScore(-1000, -1, true);
				}
			}

			int partner = touchResult;
			if (deltaVx != 0 || deltaVy != 0) {
				particleColor[touchResult] = bounceParams[2];
				coinX[touchResult] = bounceParams[3] + cursorIndex;
				// Divides by dt, so dt must be non-zero. For example, 40 * 50 / 50 gives 40.
				coinY[touchResult] = bounceParams[4] * 50 / dt;
				itemX[touchResult] = bounceParams[5] * 50 / dt;

				if (playerHit != 0) {
					deathTimers[s] = -itemX[touchResult];
					int jitter = Math.abs(nextRandom() % 500);
					int spread = nextRandom() % 2200;
					if (posX[s] < posX[touchResult])
						attackTimers[s] = -2300 - jitter;
					else
						attackTimers[s] = 2300 + jitter;
					accel[s] = ((attackTimers[s] + spread) * 3) >> 1;
					bulletActive[s] = false;
					itemX[touchResult] = itemX[touchResult] / 2;
					if (states[s] == 0) {
						states[s] = 1;
						ammo[s] = 0;
						lastX[s] = 0;
					}
				}

				int limit = 4000 * difficulty / gravity;
				if (s == 0) {
					limit = 4000;
					if (autoPlay) {
						limit = 15000;
						boostActive = true;
					} else if (multiFire)
						limit = 6000;
				}
				// Out-of-range values snap to ±100, not to the limit. For example, with a limit of
				// 4000, a value of 4500 becomes 100.
				if (coinY[touchResult] > limit)
					coinY[touchResult] = 100;
				if (coinY[touchResult] < -limit)
					coinY[touchResult] = -100;
				if (itemX[touchResult] > limit)
					itemX[touchResult] = 100;
				if (itemX[touchResult] < -limit)
					itemX[touchResult] = -100;
				cooldown[touchResult] = 200;
				if (opponentHit != 0 && states[touchResult] == 0) {
					states[touchResult] = 1;
					ammo[touchResult] = 0;
					lastX[touchResult] = 0;
				}
				accel[touchResult] = 0;
				if (Math.abs(angle[touchResult]) <= 8192) {
					int duckDir = 1;
					int delta = (coinX[touchResult] - cursorIndex);
					if ((posY[touchResult] - delta) < 0)
						duckDir = -1;
					accel[touchResult] += (coinY[touchResult] * duckDir * 4 / 5);

					boolean sideA = (posY[partner] - delta) >= 1824;
					boolean sideB = (delta - posY[partner]) >= 1824;
					boolean sideC = sideA || sideB;
					if (sideC) {
						int absVx = 0;
						// Past 2500 the spin is rescaled by band. Below 2650 it becomes ×2/3,
						// above 2800 it becomes ×3/2, and in between it is unchanged.
						if ((absVx = Math.abs(coinY[touchResult])) > 2500) {
							bulletActive[touchResult] = false;
							int speedBoost = 1;
							int divisor = 1;
							if (absVx < 2650) {
								speedBoost = 2;
								divisor = 3;
							} else if (absVx > 2800) {
								speedBoost = 3;
								divisor = 2;
							}
							accel[touchResult] *= speedBoost;
							accel[touchResult] /= divisor;
						} else if ((absVx > 1800) && touchResult == 1) {
							if (sideA) {
								menuTop = 14000;
								bossPhase = 1;
								if (posX[0] > posX[1])
									bossFacing = 1;
								else
									bossFacing = 0;
							} else if (sideB) {
								// menuTop falls in 650..730 and bossPhase is 3 or 4, because abs()
								// of each remainder is taken before the offset.
								menuTop = 650 + Math.abs(nextRandom() % 81);
								bossPhase = Math.abs(nextRandom() % 2) + 3;
								if (posX[0] > posX[1])
									bossFacing = 0;
								else
									bossFacing = 1;
							}
						}
					}
				}

				if (playerHit == 0 && coinY[s] == 0 && itemX[s] == 0) {
					attackTimers[s] = -(coinY[touchResult] * 5) / 6;
					deathTimers[s] = -(itemX[touchResult] * 5) / 6;
				}
				if (touchResult == 1)
					hasSpecialReady = true;

				if (bulletHit[s]) {
					int lift = (deltaVy * 12 / 30);
					posY[s] += lift;
					accelY[s] = lift;
					posY[partner] += lift;
					accelY[partner] = lift;
				}

				if (touchResult == 1) {
					attackTimers[touchResult] = coinY[touchResult];
					deathTimers[touchResult] = itemX[touchResult];
				} else {
					attackTimers[touchResult] = coinY[touchResult];
					deathTimers[touchResult] = itemX[touchResult];
				}
				if (s < 2) {
					if (effectTimers[s][4] > 0) {
						attackTimers[touchResult] *= 2;
						deathTimers[touchResult] *= 2;
					}
				}

				// Removal needs one side below altitude 28672 and ammo2[s] of at least 600. The
				// player and boss are reset. A unit is marked with type 44 and its slot is freed.
				if ((altitude[s] < 28672 || altitude[partner] < 28672) && ammo2[s] >= 600) {
					if (partner < 2) {
						if (partner == 1 && (s == 0) && bulletX[0] == 0 && states[1] == 0 && !hasTouched[1]) {
							resetState(partner);
							resetSlot(partner, true);
							addScore(6000, 11, false);
							hasTouched[1] = true;
						} else if (partner != 0 || bulletX[s] == 0) {
							resetState(partner);
							resetSlot(partner, true);
							if (partner == 1) {
								if (bulletX[0] == 0 && s == 0)
									addScore(2000, 11, false);
								else
									addScore(2000, 7, false);
							}
						}
					} else {
						comboTypes[slotIds[partner - 2]] = 44;
						slotIds[partner - 2] = -1;
					}
				}
			}
			if (s < 2 && touchResult < 2)
				autoPlay = false;
			collideSide = 1;
			// The angle is restored after a collision, so spin from this frame does not stick.
			angle[s] = savedAngle;
		} else {
			// baseY is tried first and mapWidth second. placed records which one matched, and that
			// choice decides the value copied into particleColor.
			int placed = -1;
			if ((!enemyHit[s]) && canPlace(posX[s], posY[s],
					deltaVx, deltaVy, angle[s] >> 8, 0, sizeSelf, baseY,
					0)) {
				placed = 0;
				collideFlip = 1;
			} else if ((!enemyHit[s]) && canPlace(posX[s], posY[s],
					deltaVx, deltaVy, angle[s] >> 8, 0, sizeSelf, mapWidth,
					1)) {
				placed = 1;
				lastFlip = 1;
			}

			if (placed >= 0) {
				if (s == 1)
					bossPhase = 0;
				collideSide = 1;
				angle[s] = savedAngle;
				if (coinY[s] == 0 && itemX[s] == 0) {
					if (placed == 0)
						particleColor[s] = baseY;
					else
						particleColor[s] = mapWidth;
					coinX[s] = (posY[s] - (SpriteMetrics.sizeOf(sizeSelf, 1) << 7))
							+ cursorIndex;
					// For example, with deltaVx 100 and dt 50: 100 * 8 / 5 = 160, times 50 is
					// 8000, divided by 50 is 160, giving -160.
					coinY[s] = -((deltaVx * 8 / 5) * 50) / dt;
					itemX[s] = 0;
					int capX = 6000 * difficulty / gravity;
					if (s == 0) {
						capX = 6000;
						if (multiFire)
							capX = 6000 + 3000;
					}
					if (coinY[s] > capX)
						coinY[s] = 100;
					if (coinY[s] < -capX)
						coinY[s] = -100;
					cooldown[s] = 200;
					accel[s] = 0;
					if (Math.abs(angle[s]) <= 8192)
						accel[s] = coinY[s] >> 1;
					attackTimers[s] = coinY[s] >> 1;
					// This bonus is given at most once, because hasTouched[0] is set.
					if (s == 1 && states[1] == 0
							&& Math.abs(coinY[s]) > 4000
							&& !hasTouched[0] && mode != MODE_AVOID) {
						hasTouched[0] = true;
						resetState(s);
						resetSlot(s, true);
						addScore(4000, 10, false);
					}
				}
				if (mode == MODE_AVOID && s < 2) {
					resetState(s);
					resetSlot(s, true);
					if (s == 1) {
						addScore(0, 20, true);
						ammoCapacity[0]++;
						addScore(1000, -1, false);
					} else if (s == 0) {
						ammoCapacity[1]++;
					}
				}
			} else {
				posX[s] += deltaVx;
				posY[s] += deltaVy;
				accelX[s] = deltaVx;
				accelY[s] = deltaVy;
			}
		}

		// animFrames[s][0..3] count consecutive blocked frames per direction, and [4] counts
		// frames without movement. After 20 still frames the player or boss is reset. After 5
		// blocked frames in one direction a 2000 push is applied and a 1-tick cooldown is set.
		if (collideSide != 0) {
			if (deltaVx <= 0 && lastFlip == 0)
				animFrames[s][1] = 0;
			else
				animFrames[s][1]++;
			if (deltaVx >= 0 && collideFlip == 0)
				animFrames[s][0] = 0;
			else
				animFrames[s][0]++;
			if (deltaVy > 0)
				animFrames[s][3]++;
			else
				animFrames[s][3] = 0;
			if (deltaVy < 0)
				animFrames[s][2]++;
			else
				animFrames[s][2] = 0;
			if (accelX[s] == 0 && accelY[s] == 0)
				animFrames[s][4]++;
			else
				animFrames[s][4] = 0;
			if (animFrames[s][4] >= 20 && s < 2) {
				fill(animFrames[s], 0);
				resetState(s);
				resetSlot(s, true);
			}
			for (int axis = 0; axis < 4; axis++) {
				if (animFrames[s][axis] >= 5) {
					switch (axis) {
						case 0:
							attackTimers[s] = 2000;
							break;
						case 1:
							attackTimers[s] = -2000;
							break;
						case 2:
							deathTimers[s] = 2000;
							break;
						case 3:
							deathTimers[s] = -2000;
							break;
					}
					animFrames[s][axis] = 0;
					cooldown[s] = 1;
				}
			}
		} else
			animFrames[s][4] = 0;
	}

	/**
	 * lockTimer == -1 means the round is live. Setting it to 0 before updateLevelProgress()
	 * ensures that call runs once, and the timer then counts elapsed time.
	 */
	private static final void tickState(int dt) {
		switch (mode) {
			// The player gains dt while alone near the target. The boss alone subtracts dt / 2.
			// Both or neither changes nothing.
			case MODE_KILL: {
				dirtyCount -= dt;
				boolean p1Near = false;
				boolean p2Near = false;
				for (int s = 0; s < 2; s++) {
					if (isNearTarget(posX[s], posY[s])
							&& states[s] == 0) {
						if (s == 0)
							p1Near = true;
						else
							p2Near = true;
					}
				}
				if (lockTimer == -1) {
					if (p1Near && !p2Near)
						addScore(dt, -1, true);
					if (p2Near && !p1Near)
						addScore(-(dt >> 1), -1, true);
				}
				if (dirtyCount <= 0) {
					dirtyCount = 0;
					if (lockTimer == -1) {
						lockTimer = 0;
						updateLevelProgress();
					}
				}
				break;
			}
			case MODE_COLLECT: {
				dirtyCount -= dt;
				if (dirtyCount <= 0) {
					dirtyCount = 0;
					if (lockTimer == -1) {
						lockTimer = 0;
						updateLevelProgress();
					}
				}
				break;
			}
			// SURVIVE and AVOID count dirtyCount upward. They end on ammoCapacity reaching 1 for
			// slot 1 and 10 for slot 0, respectively.
			case MODE_SURVIVE: {
				if (lockTimer == -1) {
					dirtyCount += dt;
					addScore(dt, -1, true);
				}
				if (ammoCapacity[1] >= 1 && lockTimer == -1) {
					lockTimer = 0;
					updateLevelProgress();
				}
				break;
			}
			case MODE_WALLS: {
				dirtyCount -= dt;
				if (dirtyCount <= 0) {
					dirtyCount = 0;
					if (lockTimer == -1) {
						lockTimer = 0;
						updateLevelProgress();
					}
				}
				break;
			}
			case MODE_AVOID: {
				if (lockTimer == -1) {
					dirtyCount += dt;
					addScore(dt, -1, true);
				}
				if (ammoCapacity[0] >= 10 && lockTimer == -1) {
					lockTimer = 0;
					updateLevelProgress();
				}
				break;
			}
		}
		if (lockTimer >= 0) {
			lockTimer += dt;
		}
	}

	/**
	 * True when strictly within 9216 units of (centerX2, baseLine). The squared sum fits in an int
	 * only while both offsets stay below 46341 in magnitude.
	 */
	private static boolean isNearTarget(int px, int py) {
		int dxC = px - centerX2;
		int dyC = py - baseLine;
		if (dxC * dxC + dyC * dyC < 9216 * 9216)
			return true;
		return false;
	}

	/**
	 * Checks only the first bossState slots, skipping index skip. With useKey it tests the
	 * vertical range only and returns that slot's slotX. Otherwise it returns the slot index. Both
	 * return -1 when nothing matches.
	 */
	private static int findHitSlot(int px, int py, int size, int skip, int offset, boolean useKey) {
		for (int i = 0; i < bossState; i++) {
			if (i == skip)
				continue;
			if (useKey ? GameTables.menuKeys[comboTypes[i]] != 0
					: GameTables.menuKeys[comboTypes[i]] != 2)
				continue;
			int left = slotX[i] - 3686;
			// The top edge is raised by (2560 + offset * 256) * 12 / 30. For offset 0 this is
			// 1024.
			int top = slotY[i] - (2560 + (offset << 8)) * 12 / 30;
			int right = slotX[i] + 3686;
			int bottom = slotY[i] + size * 2560;

			if (useKey) {
				if (py >= top && py <= bottom)
					return slotX[i];
			} else {
				if (px >= left && px <= right && py >= top
						&& py <= bottom)
					return i;
			}
		}
		return -1;
	}
}
