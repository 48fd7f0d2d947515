/**
 * Game scene update: scrolling, entity movement, item pickups and damage.
 */
public final class GameScene {
  public static int viewHeight = 128;
  /**
   * The field is static, so reading it through a null reference never throws. The result is 128 -
   * 15 = 113.
   */
  public static int barTop = ((GameScene)null).viewHeight - 15;
  public static int noTarget = -1;
  private static boolean isRunning2;
  private static boolean armed;
  private static boolean flipped;
  private static boolean hasLoser;
  private static boolean busy;
  private static boolean hasRetry;
  public static int frameCounter;
  // Damage scale for player 0: damage * baseSpeed / maxSpeed.
  private static int baseSpeed = 1;
  private static int maxSpeed = 2;
  public static int[] outputBuffer = new int[GameData.bufferSize];
  public static final short[] keyCodes = {105,106,107,109,108};
  private static int fadeTimer;
  private static boolean autoPlay;
  // Powerup timers: [side][powerupType].
  private static int[][] effectTimers = new int[2][7];
  public static int gravityPercent = 70;
  private static boolean bombReady = false;
  private static int bossHpMax = 3000;
  private static int healthScale = 25;
  private static int bossHp;
  private static int baseLine;
  private static int centerX;
  private static int[] posX = new int[7];
  private static int[] posY = new int[7];
  private static boolean[] alive = new boolean[7];
  private static boolean[] enemyFlipped = new boolean[7];
  private static boolean[] enemyHit = new boolean[7];
  private static int[] altitude = new int[7];
  private static int[] enemySpeed = new int[7];
  private static int[] delays = new int[7];
  private static int[] boosts = new int[7];
  private static int[] ammo2 = new int[7];
  private static int[] bulletX = new int[7];
  private static int[] angle = new int[7];
  private static boolean[] bulletActive = new boolean[7];
  private static int[] bulletSpeed = new int[7];
  private static int[] bulletOwner = new int[7];
  private static int[] bulletFrame = new int[7];
  private static int[] states = new int[7];
  private static int[] lastX = new int[7];
  private static int cameraX;
  private static int cameraY;
  private static int[] accel = new int[7];
  private static int[] attackTimers = new int[7];
  private static int[] deathTimers = new int[7];
  private static int[] particleColor = new int[7];
  private static int[] coinX = new int[7];
  private static int[] coinY = new int[7];
  private static int[] itemX = new int[7];
  private static int[] cooldown = new int[7];
  private static int[] historyX = new int[boardHeightPx / 100];
  private static int[] historyY = new int[boardHeightPx / 100];
  private static int historyTimer;
  private static int energy;
  private static int counter;
  private static int targetCentreY;
  private static boolean decoy;
  private static boolean boostActive;
  private static int combo;
  private static int bossPhase;
  private static int[] accelBoost = new int[7];
  private static int[] deathTimer = new int[7];
  public static int height;
  public static int lookAhead;
  private static int lockTimer;
  private static int cursorIndex;
  private static int[] nextX;
  private static int[] nextY;
  private static int blinkTimer;
  private static boolean hasSpecialReady;
  private static boolean[] hasTouched;
  private static int idleCounter;
  private static int activeSlot;
  private static int[] slotIds;
  private static int[] slotX;
  private static int[] slotY;
  private static int[] comboTypes;
  private static int bossState;
  private static int bossTimer;
  private static final int[] levelThresholds;
  private static int countdown;
  private static boolean firedOnce;
  private static int bonusPoints;
  private static int extraLives;
  private static int bonusTimerA;
  private static int checkpoint;
  private static int shieldTimer;
  private static int comboTimer;
  private static int centerX2;
  public static byte[] waveTable;
  private static int[] health;
  private static int defaultLife;
  private static int bandOffsetY;
  private static byte currentState;

  /**
   * Main game loop update for one frame.
   */
  public static final int step(int frames) {
    if (currentState == 1) {
      return 0;
    }
    if(firedOnce==false){return 0;}
    // The argument is replaced by MainCanvas.frameTime, so what callers pass has no effect.
    frames = MainCanvas.frameTime;
    if (shieldTimer > 0) shieldTimer -= frames;
    // Clamps the step to 1..150 so a stall cannot move entities in one huge jump, and a zero step
    // still advances.
    if (frames <= 0) frames = 1;
    if (frames > 150) frames = 150;
    if (hasSpecialReady) hasSpecialReady = false;
    if (boostActive) boostActive = false;
    enemySpeed[0]=altitude[0];
    enemySpeed[1]=altitude[1];
    fadeTimer -= frames;
    if (fadeTimer < 0) fadeTimer = 0;
    blinkTimer -= frames;
    if (blinkTimer < 0) blinkTimer = 0;
    final int dt = frames;
    int stepAmount=dt;
    frameCounter += dt;
    // While counting down, only the timers above run and nothing moves.
    if (countdown > 0) {
      countdown -= dt;
      if (countdown < 0) countdown = 0;
      return 0;
    }
    if (extraLives > 0) {
      extraLives -= dt;
      if (extraLives < 0) extraLives =0;
    }
    bossHp += dt;
    if (bossHp > bossHpMax) bossHp = bossHpMax;
    if (bonusTimerA > 0) bonusTimerA -= dt;
    coinY[0]=0;
    itemX[0]=0;
    coinY[1]=0;
    itemX[1]=0;
    int oldX0=posX[0];
    int oldY0=posY[0];
    int oldX1=posX[1];
    int oldY1=posY[1];
    // Keeps the slot entities' positions from before movement, because handleAttacks needs them as
    // the start of each sweep.
    for(int idx=0;idx<5;idx++){
      nextX[idx]=posX[idx+2];nextY[idx]=posY[idx+2];
    }
    tickQueue(dt);
    updateSpawns(dt);
    int dx;

    if(idleCounter>0){updateEntity(stepAmount,0);}else{updateEntity(dt,0);}
    updateEntity(dt,1);
    for(int idx=0;idx<slotIds.length;idx++){if(slotIds[idx]!=-1){updateEntity(dt,idx+2);}}
    tickState(dt);

    // A comboTimer of -1 means off. It stops after 2048 for powerup 3, otherwise after
    // levelThresholds[bonusPoints].
    if (comboTimer > -1) {comboTimer += dt;if(comboTimer>=(bonusPoints==3?2048:levelThresholds[bonusPoints])){comboTimer=-1;}}
    dx = posX[0]-centerX2;
    if(lockTimer==-1){cameraY=centerX2+(((dx*2)/5));}
    // Moves centerX toward cameraY by at most 32 per unit of dt (640 at dt = 20), clamped so it
    // never overshoots.
    if(cameraY>centerX){cameraX=(dt*32);if(cameraX+centerX>cameraY){cameraX=cameraY-centerX;}}else
    if(cameraY<centerX){cameraX=(-dt*32);if(cameraX+centerX<cameraY){cameraX=cameraY-centerX;}}else
    {cameraX=(0);}
    // Screen shake. checkpoint must be nonzero whenever bonusTimerA is positive, or the remainder
    // throws ArithmeticException.
    if(bonusTimerA>0){cameraX+=((nextRandom()%checkpoint)*12)/30;}
    centerX+=cameraX;
    historyTimer -= dt;
    // Every 100 time units, records player 0's position, with index 0 holding the newest sample.
    if (historyTimer <= 0) {
      historyTimer = 100;
      for (int i = historyX.length - 1; i >= 1; i--) {
        historyX[i] = historyX[i - 1];
        historyY[i] = historyY[i - 1];
      }
      historyX[0] = posX[0];
      historyY[0] = posY[0];
    }
    // Scroll grows with bossHp, which fills with elapsed time up to bossHpMax. At full, with dt =
    // 30, this is -(3000*25*30)/3000 = -750.
    int mult=(-(bossHp*healthScale*dt)/bossHpMax);

    // Integer division runs left to right, so reordering these factors changes the result.
    cursorIndex=waveTable[63]*mult/22*12/15*gravityPercent/100;
    int yDelta=cursorIndex;
    if(bonusTimerA>0){yDelta+=((nextRandom()%checkpoint)*12)/30;}
    if(lockTimer>-1){yDelta=0;}
    baseLine+=yDelta;
    // A state 3 entity with alive set rises by 70*dt*12/30 instead of scrolling, which is 840 at
    // dt = 30.
    if(states[0]!=3){posY[0]+=cursorIndex;}else{if(alive[0]){posY[0]-=(70*dt*12)/30;}}
    if(states[1]!=3){posY[1]+=cursorIndex;}else{if(alive[1]){posY[1]-=(70*dt*12)/30;}}
    // Slot entities scroll only while within lookAhead of baseLine or while locked. Their new
    // positions are copied back to slotX/slotY by slot id.
    for(int idx=0;idx<slotIds.length;idx++){if(slotIds[idx]!=-1){if(!enemyFlipped[idx+2]){if(states[idx+2]!=3&&(posY[idx+2]>=baseLine-lookAhead||lockTimer>-1)){posY[idx+2]+=cursorIndex;}else{if(alive[idx+2]){posY[idx+2]-=(70*dt*12)/30;}}}slotX[slotIds[idx]]=posX[idx+2];slotY[slotIds[idx]]=posY[idx+2];}}
    bossTimer+=yDelta;

    targetCentreY+=cursorIndex;
    handleAttacks(0,oldX0,oldY0);handleAttacks(1,oldX1,oldY1);
    for(int idx=0;idx<slotIds.length;idx++){if(slotIds[idx]!=-1){
      handleAttacks(idx+2,nextX[idx],nextY[idx]);
    }}

    // Impact speeds come only from pushes made during this frame, because the vectors are cleared
    // earlier in step.
    int ap1=isqrt((coinY[0]*coinY[0])+(itemX[0]*itemX[0]));
    int ap2=isqrt((coinY[1]*coinY[1])+(itemX[1]*itemX[1]));
    // Only the faster of the two players takes impact damage, and on a tie neither does.
    if (ap1 > ap2 && (states[0]==0) && lockTimer==-1) {
      applyImpact(0, ap1);
    } else if (ap2 > ap1 && (states[1]==0) && lockTimer==-1) {
      applyImpact(1, ap2);
    }
    // History shifts with the scroll like the live positions, so old samples stay aligned with
    // them.
    for (int idx = 0; idx < historyX.length; idx++) {
      historyY[idx] += cursorIndex;
    }

    // A hit entity is given a new x once it is back within 768 below the ground line.
    if(posY[1]<=(baseLine+ height+768)){if(enemyHit[1]==true){enemyHit[1]=false;posX[1]=findSpawnX(0);}}
    if(posY[0]<=(baseLine+ height+768)){if(enemyHit[0]==true){enemyHit[0]=false;posX[0]=findSpawnX(1);}}
    // Landing on the ground line.
    if(posY[1]>(baseLine+ height)){if(states[1]!=2){

      posY[1]=(baseLine+ height);
      if(states[1]==0){if(bulletX[1]!=0){addScore(1000,5,false);}else{addScore(500,4,false);}resetSlotPartial(1);}idleCounter=0;}}

    if(posY[0]>(baseLine+ height)){if(states[0]!=2){

      posY[0]=(baseLine+ height);
      if((states[0]==0)){resetSlotPartial(0);autoPlay=false;}idleCounter=0;}}

    // bandOffsetY is 8.8 fixed point. Once its whole part reaches 40 it drops by 40 units (10240),
    // so 10300 becomes 60.
    bandOffsetY -= yDelta;if ((bandOffsetY >>8) >= 20 * 2) bandOffsetY -= 20 * 256 * 2;

    copyOffsets();

    steer(dt);
    if(isRunning2){isRunning2=false;processPendingAction();}
    return 0;
  }

  /**
   * Pushes an entity away from a slot it hit: sideways if it is far enough to
   * the left or right of it, else vertically.
   */
  private static void launchProjectile(int speed, int accelVal, int attackerSide, int type) {
    int vx=0,v=0,vy=0,vSpeed=0;
    // type is a slot index. The push goes sideways when the entity is more than 1280 (five whole
    // units) away horizontally, otherwise vertically. A zero speed pushes nothing.
    if(posX[attackerSide]-slotX[type]>1280){
      vx=accelVal;
      v=speed;
    }else
    if(posX[attackerSide]-slotX[type]<-1280){
      vx=-accelVal;
      v=-speed;
    }else{vy=accelVal;
      vSpeed=speed;}

    if(v!=0){
      particleColor[attackerSide] = slotX[type];coinX[attackerSide] = slotY[type]+cursorIndex;
      coinY[attackerSide] = vx;
      cooldown[attackerSide] = 200;
      if(Math.abs(angle[attackerSide])<=8192){accel[attackerSide]=v;}
      attackTimers[attackerSide]=v;
      return;
    }
    if(vSpeed!=0){
      particleColor[attackerSide] = slotX[type];coinX[attackerSide] = slotY[type]+cursorIndex;
      itemX[attackerSide] = vy;
      cooldown[attackerSide] = 200;
      deathTimers[attackerSide]=vSpeed;
    }
  }

  /**
   * Checks the entity's movement since (oldX, oldY) against every slot item and
   * applies the effect of each one it touches.
   */
  private static void handleAttacks(int beamAttack,int oldX,int oldY) {
    int deltaY = (posX[beamAttack] - oldX);
    int deltaZ = (posY[beamAttack] - oldY);
    int w;
    if(beamAttack<2){w = lookupFrame(GameData.playerFrames, angle[beamAttack]>>8);}
    else
    {w = lookupFrame(GameData.enemyFrames, angle[beamAttack]>>8);}

    // Only entities at altitude up to 28672, not already hit and not in state 2, can touch items.
    if (altitude[beamAttack] <= 28672 && !enemyHit[beamAttack] && states[beamAttack] != 2) {
      int clusterAttack;
      for (int ap = 0; ap < bossState; ap++) {

        clusterAttack = comboTypes[ap];
        if (clusterAttack == 44) continue;
        if (clusterAttack == 45) continue;
        if (clusterAttack == 17) continue;
        if (clusterAttack == 18) continue;
        if (clusterAttack == 20) continue;
        if (clusterAttack == 19) continue;
        if (clusterAttack == 30) continue;

        // Types 38..41 use the sprite and effect of 34..37.
        if (clusterAttack == 38) clusterAttack = 34;
        if (clusterAttack == 39) clusterAttack = 35;
        if (clusterAttack == 40) clusterAttack = 36;
        if (clusterAttack == 41) clusterAttack = 37;
        // Only the two players can pick up powerups 1..6.
        if(beamAttack>1&&clusterAttack<=6){continue;}

        if (checkHit(oldX, oldY, deltaY, deltaZ, angle[beamAttack]>>8, 0, w, slotX[ap], slotY[ap], 0, 0, 0, 0, GameData.itemSprites[clusterAttack], true)) {
          switch (clusterAttack) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
              if (beamAttack == 0 && (clusterAttack == 2 || clusterAttack == 3 || clusterAttack == 4 || clusterAttack == 1 || clusterAttack == 5)) {
                addScore(100, 0, false);
              }
              if (beamAttack == 0) {
                bonusPoints = clusterAttack;
                comboTimer = 0;
                activeSlot = 0;
                enqueueEvent(GameData.itemSoundIds[bonusPoints], 0);
              }
              if (beamAttack == 1) {
                bonusPoints = clusterAttack;
                comboTimer = 0;
                activeSlot = 1;
              }
              effectTimers[beamAttack][clusterAttack] = levelThresholds[clusterAttack];
              if (clusterAttack == 2) {
                bombReady = true;
              }
              if (clusterAttack == 3 && beamAttack < 2) {
                health[beamAttack] = defaultLife;
              }
              // Type 44 marks the item used, so every later check, including those for other
              // entities this frame, skips it.
              comboTypes[ap] = 44;
              break;
            case 7:
            case 14:
            case 21:
            case 22:
            case 23:
            case 25:
            case 28:
            case 29:
            case 31:
            case 34:
            case 35:
            case 36:
            case 37:
              {
                if (beamAttack == 1) {
                  bossPhase = 0;
                  if (states[1] == 0) {
                    addScore(100, 3, false);
                  }
                }
                int yaw = 0;
                int attackSpeed = 0;
                // This is half the sprite size in 1/256 units: size << 7 = size * 256 / 2, so a
                // size of 16 gives 2048.
                int reach = MainCanvas.spriteSize(GameData.itemSprites[clusterAttack], 0) << 7;
                // Type 37 always pushes right and 36 always pushes left, whatever the position.
                // Type 31 never pushes sideways, so any touch with it knocks the entity out.
                if (clusterAttack == 37) {
                  yaw = 3000;
                  attackSpeed = 2000;
                } else if (clusterAttack == 36) {
                  yaw = -3000;
                  attackSpeed = -2000;
                } else if (posX[beamAttack] - slotX[ap] > reach && clusterAttack != 31) {
                  yaw = 3000;
                  attackSpeed = 2000;
                } else if (posX[beamAttack] - slotX[ap] < -reach && clusterAttack != 31) {
                  yaw = -3000;
                  attackSpeed = -2000;
                } else if (states[beamAttack] != 3) {
                  // Head-on collision: the entity is knocked out.
                  if (beamAttack == 1 && states[1] == 0 && clusterAttack == 7) {
                    if (!hasTouched[2]) {
                      hasTouched[2] = true;
                      addScore(4000, 12, false);
                    } else {
                      addScore(3000, 12, false);
                    }
                  } else if (beamAttack == 1 && states[1] == 0 && clusterAttack == 14) {
                    if (!hasTouched[3]) {
                      addScore(4000, 13, false);
                      hasTouched[3] = true;
                    } else {
                      addScore(3000, 13, false);
                    }
                  } else if (beamAttack == 1 && states[1] == 0 && boosts[1] > 0 && !hasTouched[4]) {
                    addScore(4000, 14, false);
                    hasTouched[4] = true;
                  }
                  health[beamAttack] = 0;
                  if (clusterAttack == 7) {
                    // With alive set, a state 3 entity rises instead of scrolling in step.
                    alive[beamAttack] = true;
                  }
                  states[beamAttack] = 3;
                  bulletSpeed[beamAttack] = 0;
                  accelBoost[beamAttack] = 0;
                  deathTimer[beamAttack] = 0;
                  if (beamAttack == 0) {
                    enqueueEvent(112, 1);
                  }
                  resetState(beamAttack);
                }
                if (yaw != 0) {
                  particleColor[beamAttack] = slotX[ap];
                  coinX[beamAttack] = slotY[ap] + cursorIndex;
                  coinY[beamAttack] = yaw;
                  cooldown[beamAttack] = 200;
                  accel[beamAttack] = 0;
                  if (Math.abs(angle[beamAttack]) <= 8192) {
                    accel[beamAttack] = attackSpeed;
                  }
                  if (clusterAttack != 37 && clusterAttack != 36) {
                    attackTimers[beamAttack] = attackSpeed;
                    break;
                  }
                  // Types 36 and 37 add 1000 more to the timer and undo this frame's vertical
                  // movement.
                  if (attackSpeed < 0) {
                    attackTimers[beamAttack] = attackSpeed - 1000;
                  } else {
                    attackTimers[beamAttack] = attackSpeed + 1000;
                  }
                  posY[beamAttack] = oldY;
                }
                break;
              }
            case 9:
              // Applies only on the ground. 1365 is a third of the 4096 cap.
              if (altitude[beamAttack] == 0) {
                delays[beamAttack] = 1200;
                ammo2[beamAttack] = 1200;
                if (beamAttack == 0 && counter >= energy) {
                  counter += 1365;
                  if (counter > 4096) {
                    counter = 4096;
                  }
                }
              }
              break;
            case 10:
            case 32:
            case 33:
              comboTypes[ap] = 44;
              launchProjectile(1300, 0, beamAttack, ap);
              break;
            case 12:
            case 24:
            case 26:
              {
                comboTypes[ap] = 44;
                nextRandom();
                int yaw = 0;
                int attackSpeed = 0;
                break;
              }
            case 13:
              boosts[beamAttack] = 2000;
              break;
            case 16:
              if (beamAttack == 1 && states[1] == 0) {
                addScore(100, 3, false);
              }
              comboTypes[ap] = 44;
              launchProjectile(1300, 5000, beamAttack, ap);
              if (beamAttack == 1 && states[1] == 0 && boosts[1] > 0 && !hasTouched[4]) {
                addScore(4000, 14, false);
                hasTouched[4] = true;
                resetState(beamAttack);
                resetSlot(beamAttack, true);
              }
              break;
            default:
              break;
          }
        } else if (beamAttack == 0 && (clusterAttack == 14 || clusterAttack == 7 || clusterAttack == 35 || clusterAttack == 34 || clusterAttack == 31 || clusterAttack == 22
            || clusterAttack == 23 || clusterAttack == 21 || clusterAttack == 25 || clusterAttack == 29) && combo <= 0) {
          // Near miss: bonus when passing just above an obstacle.
          int offX = (oldX + deltaY >> 8) - (slotX[ap] >> 8);
          int offY = (oldY + deltaZ >> 8) - (slotY[ap] >> 8);
          // The obstacle must lie below the new position (larger y) and within 18 units, since 324
          // is 18 squared. Setting combo to 500 blocks further near-miss bonuses while combo stays
          // above 0.
          if (slotY[ap] > oldY + deltaZ && offX * offX + offY * offY < 324) {
            combo = 500;
            if (states[0] == 0) {
              addScore(50, 6, false);
            }
          }
        }
      }
      return;
    }
  }

  private static void resetState(int side) {
    lastX[side] = 0;
    idleCounter = 0;
  }

  private static void reduceHealth(int side, int damage) {
    // Only sides 0 and 1 get powerup effects; slot entities take damage as given.
    if (side < 2) {
      int other = 0;
      if (side == 0) {
        other = 1;
      }
      // Powerup 5 makes the side immune; powerup 1 on the other side doubles damage.
      if (effectTimers[side][5] > 0) {
        damage = 0;
      } else if (effectTimers[other][1] > 0) {
        damage *= 2;
      }
    }
    health[side] -= damage;
    // Warn once when the player's health drops to a quarter.
    if (side == 0 && health[side] <= defaultLife / 4 && health[side] + damage > defaultLife / 4) {
      enqueueEvent(104, 6);
    }
  }

  private static final void applyImpact(int side, int speed) {
    // Speeds up to 1279 do no damage. A speed of 2000 gives 800/80 = 10, halved to 5 for player 0
    // with the default speeds.
    int excess = speed - 1200;
    int damage = excess / 80;
    if (side == 0) {
      damage = damage * baseSpeed / maxSpeed;
    }
    if (damage > 0) {
      bulletOwner[side] = 1500;
      int frame;
      if (side < 2) {
        frame = lookupFrame(GameData.playerFrames, angle[side] >> 8);
      } else {
        frame = lookupFrame(GameData.enemyFrames, angle[side] >> 8);
      }
      int zone = impactZone(posX[side], posY[side], particleColor[side], coinX[side], angle[side] >> 8, 0, frame);
      reduceHealth(side, damage);
      // Zone 4 hits again for double damage, three times the damage in all. Each call applies the
      // immunity and doubling rules on its own.
      if (zone == 4) {
        reduceHealth(side, damage << 1);
      }
      bulletFrame[side] = zone;
      // Player 1's hits raise counter by 30 per damage point, capped at 4096, but only once
      // counter has reached energy.
      if (side == 1 && counter >= energy) {
        counter += damage * 30;
        if (counter > 4096) {
          counter = 4096;
        }
      }
      if (side == 1 && hasSpecialReady && states[1] == 0) {
        addScore(damage, -1, false);
      }
      // Health at or below zero knocks the side out into state 1. For player 1, a knockout with
      // accel[1] above 2100 in magnitude and no active bullet scores 4000 the first time and 2000
      // after.
      if (health[side] <= 0) {
        decoy = false;
        if (side == 1 && !bulletActive[1] && Math.abs(accel[1]) > 2100) {
          if (!hasTouched[5]) {
            hasTouched[5] = true;
            addScore(4000, 15, false);
            decoy = true;
          } else {
            hasTouched[5] = true;
            addScore(2000, 15, false);
            decoy = true;
          }
        } else if (side == 1) {
          if (boostActive) {
            addScore(3000, 9, false);
          } else {
            addScore(2000, 7, false);
          }
        }
        states[side] = 1;
        health[side] = 0;
        if (side == 0) {
          enqueueEvent(111, 2);
        }
        resetState(side);
      }
    }
  }
}
