/*
 * Drives the player's plane from the bytes of a LevelData, so setData must run before anything
 * else, since reset and most methods read data.header, data.image or data.special. Callers set
 * keysHeld and specialRequested, call update once per tick and draw once per frame; update moves
 * the plane and, through updateBattle, spawns primary and secondary shots via GameCanvas.instance.
 * takeDamage and canBeHit handle hits, while applyUpgrade and decayUpgrades change charges and
 * upgrade levels and then rebuild the derived shot fields from header. In state 2, draw also
 * renders a kill effect picked by GameCanvas.planeIndex. That effect's frame counter and slots are
 * static, so all Level objects share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player state for one level: position, health, lives, charges and upgrades. update() advances a
 * state machine once per tick: 0 approach, 1 battle, 2 while data.special plays, 3 retreat.
 */
public final class Level {

   Coord xPos = new Coord((short)0);
   Coord yPos = new Coord((short)0);
   /**
    * Per-key movement step in updateBattle and the source of the start speed for approach and
    * retreat; reset sets its value from header[1], and on plane index 2 updateBattle replaces it
    * with a Coord of 8.
    */
   private Coord offset = new Coord((short)0);
   int health;
   byte charges;
   byte lives;
   /**
    * Slot 2 selects the primary shot pattern, slot 3 the burst limit row and slot 4 the charge cap
    * read through data.getChargeLimit.
    */
   byte[] upgrades = new byte[5];
   /**
    * Hit cooldown: while above 0 the plane blinks in draw and canBeHit is false; update lowers it
    * by one each tick.
    */
   int cooldown = -1;
   /**
    * Changed only by reset, update, updateBattle and startRetreat.
    */
   private int state;
   LevelData data;
   /**
    * Ticks until the next primary volley; reset sets it to 0, so the first battle tick fires at
    * once.
    */
   private short spawnTimer;
   /**
    * Counts one wave of secondary bursts down from header[101].
    */
   private short waveTimer;
   /**
    * Counts down from header[6] between secondary bursts.
    */
   private short burstTimer;
   /**
    * Bursts fired in the current wave, compared with burstLimit.
    */
   private short burstCount;
   private Velocity shots = new Velocity();
   /**
    * Vertical speed used by advanceUntil; it starts at -offset and only decreases during approach
    * and retreat.
    */
   private short velocity;
   /**
    * Set by callers: 0 subtracts offset from y, 1 adds it to y, 2 subtracts it from x and 3 adds
    * it to x.
    */
   boolean[] keysHeld = new boolean[4];
   /**
    * Clamp limits built in reset, in the order min x, min y, max x, max y.
    */
   private Coord[] bounds = new Coord[4];
   private short attackPower = 0;
   private short shotDamage = 0;
   private short shotOffsetBase = 0;
   private short shotCount = 0;
   private short burstLimit = 0;
   private short shotMotionBase = 0;
   private SpriteDef primaryShot = null;
   private SpriteDef secondaryShot = null;
   /**
    * Homing shots of the current wave; a new shot takes the first empty slot, removeTrackedShot
    * frees one, and trackedShotCount rises and falls with them.
    */
   private Enemy[] trackedShots = new Enemy[10];
   private short trackedShotCount = 0;
   short specialDamage = 0;
   /**
    * Ticks advanceUntil waits before moving: 20 after a respawn, 0 otherwise.
    */
   private short pauseTimer = 0;
   /**
    * While above 0, decayUpgrades does nothing; it is set to 50 there and lowered once per
    * updateBattle call.
    */
   private short invulnTimer = 0;
   /**
    * Set by callers; updateBattle consumes it and clears it.
    */
   boolean specialRequested = false;
   private Image[] killImages = new Image[3];
   /**
    * Static, so the kill effect frame and the effect slots are shared by all Level instances.
    */
   private static int killFrame;
   /**
    * Five triples of x, y and tick; a tick of 0 leaves its triple idle.
    */
   private static int[] effectSlots = new int[15];


   public final void resetKeys() {
      keysHeld[0] = false;
      keysHeld[1] = false;
      keysHeld[2] = false;
      keysHeld[3] = false;
   }

   /**
    * False during approach, the special and retreat, while cooldown runs, and once health is 0 or
    * less.
    */
   final boolean canBeHit() {
      if (this.cooldown <= 0 && this.state == 1 && this.health > 0) {
         return true;
      }
      return false;
   }

   /**
    * Same test as canBeHit, so a plane in cooldown or outside battle reports not alive.
    */
   final boolean isAlive() {
      return this.canBeHit();
   }

   /**
    * rect[0..1] are the current position shifted by header[96] and header[97]; rect[2..3] come
    * straight from header[98] and header[99].
    */
   final void getBounds(int[] rect) {
      rect[0] = xPos.get() + this.data.header[96];
      rect[1] = yPos.get() + this.data.header[97];
      rect[2] = this.data.header[98];
      rect[3] = this.data.header[99];
   }

   /**
    * Fills dest from the special's positions only in state 2; otherwise dest is untouched and
    * false is returned.
    */
   final boolean getSpecialBounds(int[] dest) {
      if (this.state == 2) {
         this.data.special.fillPositions(dest, (byte) 0);
         return true;
      }
      return false;
   }

   /**
    * Maps the attack power to the id of the player character.
    */
   public final int getPlayerId() {
      switch (attackPower) {
         case 6:
            return 1;
         case 7:
            return 2;
         case 8:
            return 0;
         default:
            // reset calls this, so header[2] must be 6, 7 or 8 or loading a plane throws.
            throw new RuntimeException("don't know player id according to attack power:" + attackPower);
      }
   }

   /**
    * Lowers the shot and burst upgrades by one each, at most once per 50 battle ticks because
    * invulnTimer gates it; an upgrade already at 0 stays 0.
    */
   final void decayUpgrades() {
      if (this.invulnTimer <= 0) {
         for (int i = 2; i <= 3; i++) {
            upgrades[i] = (byte) (upgrades[i] - 1);
            if (upgrades[i] < 0) {
               upgrades[i] = 0;
            }
         }
         // These four lines must match the same block in applyUpgrade and reset. Example:
         // upgrades[2] = 2 gives shotOffsetBase 80, shotMotionBase 32 and shotCount from
         // header[17].
         shotOffsetBase = (short) (48 + upgrades[2] * 16);
         shotCount = this.data.header[15 + upgrades[2]];
         shotMotionBase = (short) (upgrades[2] * 16);
         burstLimit = this.data.header[26 + upgrades[3]];
         this.invulnTimer = 50;
      }

   }

   /**
    * Type 0 adds a charge and type 1 raises upgrades[2] and upgrades[3]; any other type does
    * nothing. Going past a cap keeps the value at the cap and, for charges and upgrades[2], adds
    * 1000 to the score.
    */
   final void applyUpgrade(byte type) {
      switch (type) {
         case 0:
            this.charges++;
            if (this.charges > this.data.getChargeLimit(this.upgrades[4])) {
               GameCanvas.instance.score += 1000;
               this.charges = this.data.getChargeLimit(this.upgrades[4]);
            }
            break;
         case 1:
            this.upgrades[2]++;
            // With header[14] = 3, upgrades[2] at 2 rises to 3, reaches the cap, scores 1000 and
            // is set back to 2.
            if (this.upgrades[2] >= this.data.header[14]) {
               GameCanvas.instance.score += 1000;
               this.upgrades[2] = (byte)(this.data.header[14]-1);
            }
            this.upgrades[3]++;
            if (this.upgrades[3] >= this.data.header[25]) {
               this.upgrades[3] = (byte)(this.data.header[25]-1);
            }
            shotOffsetBase = (short) (48 + (this.upgrades[2] * 16));
            shotCount = this.data.header[15 + this.upgrades[2]];
            shotMotionBase = (short) (this.upgrades[2] * 16);
            burstLimit = this.data.header[26 + this.upgrades[3]];
            return;
      }

   }

   /**
    * Matches by identity. A missing object leaves trackedShots and trackedShotCount unchanged, and
    * only the first match is cleared.
    */
   final void removeTrackedShot(Enemy shot) {
      int i;
      for (i = 0; i < this.trackedShots.length && this.trackedShots[i] != shot; ++i) {
      }

      if (i < this.trackedShots.length) {
         this.trackedShots[i] = null;
         --this.trackedShotCount;
      }
   }

   final int getMaxHealth() {
      // Same header[0] value as getInitialHealth; setMaxHealth overwrites it.
      return this.data.getMaxHealth();
   }

   final void takeDamage(short damage) {
      // The whole hit is ignored whenever canBeHit is false.
      if (this.canBeHit()) {
         this.health = this.health - damage;
         if (this.health <= 0) {
            // The explosion and the end of the special happen on each lethal hit, before the lives
            // check.
            GameCanvas.instance.explodeHero();
            this.data.special.done = true;
            // Post-decrement: with 2 or 1 lives left the player respawns with one fewer and
            // upgrades cleared. With 0, lives becomes -1 and startGameOverDelay runs instead.
            if (this.lives-- >= 1) {
               this.reset(true);
               return;
            }

            GameCanvas.instance.startGameOverDelay();
            return;
         }

         // A non-lethal hit starts 10 ticks of cooldown, so canBeHit is false and the plane blinks
         // until update counts it back to 0.
         this.cooldown = 10;
      }

   }

   /**
    * Starts with 2 lives and a full reset, which reads header, image and special from data.
    */
   final void setData(LevelData data) {
      this.data = data;
      this.lives = 2;
      this.reset(true);
   }

   /**
    * Speed is rebuilt as -offset, as reset does for the approach; state 3 keeps update out of
    * updateBattle and makes canBeHit false.
    */
   final void startRetreat() {
      this.velocity = (short)(-this.offset.get());
      this.state = 3;
      this.pauseTimer = 0;
      this.data.special.done = true;
   }

   final void setMaxHealth(int maxHealth) {
      // The byte cast keeps the low 8 bits, so 200 is stored as -56 and read back that way by
      // getMaxHealth and getInitialHealth.
      this.data.header[0] = (byte)maxHealth;
   }

   public final void update() {
      // Cooldown runs down in every state, including approach and retreat.
      if (this.cooldown > 0) {
         --this.cooldown;
      }

      switch (this.state) {
         case 0: //APPROACH
            // The approach ends once y is 230 or less, and any special requested during it is
            // dropped.
            if (this.advanceUntil((short)-1, (short)230)) {
               this.state = 1;
               this.specialRequested = false;
            }
            return;
         case 1: //BATTLE
            this.updateBattle();
            return;
         case 2:
            // Battle continues while the special plays; header[106] == 1 makes the special follow
            // the player. When the special reports done, the state returns to battle.
            if (!this.data.special.done) {
               if (this.data.header[106] == 1) {
                  this.data.special.posX = (short)this.xPos.get();
                  this.data.special.posY = (short)this.yPos.get();
               }
               this.data.special.update();
               this.updateBattle();
               return;
            }

            this.state = 1;
            return;
         case 3: //RETREAT
            // The result is ignored, so retreat keeps moving past y -10 and falls through to the
            // empty default.
            this.advanceUntil((short)-1, (short)-10);
         default:
      }
   }

   public final short getX() {
      return (short)this.xPos.get();
   }

   public final short getY() {
      // draw puts the image's top at yPos, so this is its vertical centre: a 32-pixel tall image
      // at y 200 gives 216.
      return (short)(this.yPos.get() + this.data.image.getHeight() / 2);
   }

   /**
    * Effects 0 and 2 animate the five slot triples: a tick of 1 to 31 picks frame tick/4, so each
    * frame shows for 4 ticks (tick 13 gives frame 3), and a triple whose tick reaches 6 starts the
    * next one at 1. Frame 8 or more restarts the triple at tick 1 in a random spot, so the effect
    * loops for as long as state 2 lasts. Effect 1 is driven by killFrame instead.
    */
   private void drawEffects(Graphics gfx, int effect) {
      switch (effect) {
         case 0:
            if (effectSlots[2] == 6 && effectSlots[5] == 0) {
               effectSlots[5] = 1;
            }

            if (effectSlots[5] == 6 && effectSlots[8] == 0) {
               effectSlots[8] = 1;
            }

            if (effectSlots[8] == 6 && effectSlots[11] == 0) {
               effectSlots[11] = 1;
            }

            if (effectSlots[11] == 6 && effectSlots[14] == 0) {
               effectSlots[14] = 1;
            }

            for (int i = 0; i < effectSlots.length / 3; i++) {
               int frame = effectSlots[i * 3 + 2] / 4;
               if (frame < 8) {
                  int x = effectSlots[i * 3];
                  int y = effectSlots[i * 3 + 1];
                  frame = effectSlots[i * 3 + 2] / 4;
                  switch (frame) {
                     case 0:
                        drawSprite(gfx, this.killImages[0], x+8, y-64,   17,  65,    0,  0);
                        break;
                     case 1:
                        drawSprite(gfx, this.killImages[0], x,   y,      30,  33,   24,  0);
                        break;
                     case 2:
                        drawSprite(gfx, this.killImages[0], x,   y-6,    50,  79,   55,  0);
                        break;
                  case 3:
                        drawSprite(gfx, this.killImages[0], x+2, y-3,    58,  81,  103,  0);
                        break;
                     case 4:
                        drawSprite(gfx, this.killImages[0], x-16, y-32,  54,  78,  164,  0);
                        break;
                     case 5:
                        drawSprite(gfx, this.killImages[0], x-40, y-48,  40,  71,    0, 63);
                        break;
                     case 6:
                        drawSprite(gfx, this.killImages[0], x-38, y-48,  45,  56,   41, 78);
                        break;
                     case 7:
                        drawSprite(gfx, this.killImages[0], x-44, y-48,  44,  52,   94, 83);
                        break;
                     case 8:
                        drawSprite(gfx, this.killImages[0], x-44, y-48,   0,   0,    0,  0);
                        break;
                  }
               } else {
                  effectSlots[i * 3 + 2] = 1;
                  // nextInt % 160 lies in -159..159, so abs plus 40 gives x in 40..199; y on the
                  // next line falls in 40..279.
                  effectSlots[i * 3] = Math.abs(GameCanvas.random.nextInt() % 160) + 40;
                  effectSlots[i * 3 + 1] = Math.abs(GameCanvas.random.nextInt() % 240) + 40;
               }

               // Ticks advance only while the game is neither paused nor showing a dialog, and a
               // triple at tick 0 waits until the chain above starts it.
               if (!GameCanvas.paused && !GameCanvas.dialogOpen && effectSlots[i * 3 + 2] != 0) {
                  effectSlots[i * 3 + 2]++;
               }
            }

            return;

         case 1:
            // The source cell changes on each draw: x alternates between 0 and 112, and y switches
            // between 0 and 45 every two draws, so killFrame 3 uses 112, 45.
            drawSprite(gfx, this.killImages[1], 
                           this.xPos.get()-60,        this.yPos.get(), // (dest)
                           117, 38,                                     // size
                           killFrame%2*112,
                           killFrame/2%2*45);
            // From the third draw on the extra column of pieces is drawn; the first two draws use
            // the single sprite in the else branch.
            if (killFrame >= 2) {
               drawSprite(gfx, this.killImages[1], 
                              this.xPos.get()- 60+23+12,
                              this.yPos.get()-80+30,
                              50, 64,
                              170, 149);
               for (int i = 1; i < 10; ++i) {
                  drawSprite(gfx, this.killImages[1], 
                                 this.xPos.get()-60+23+12,
                                 this.yPos.get()-80+30 -i*24,
                                 50, 30,
                                 170, 149);
               }

               // Drawn only on even killFrame values, so this layer flickers.
               if (killFrame%2 == 0) {
                  for (int i = 0; i < 10; ++i) {
                     drawSprite(gfx, this.killImages[1],
                                    this.xPos.get()-60+23+12,
                                    this.yPos.get()-80+45 -i*24,
                                    49, 33,
                                    170, 222);
                  }

                  drawSprite(gfx, this.killImages[1],
                                 this.xPos.get()-60+23+12,
                                 this.yPos.get()-80+30 +45,
                                 50, 30,
                                 100, 244);
               }
            } else {
               drawSprite(gfx, this.killImages[1],
                              this.xPos.get()-60 + 23, this.yPos.get()-80,
                              79, 98,
                              81, 118);
            }

            // Advances once per draw call, not per tick, and goes back to 0 when a special starts.
            ++killFrame;
            return;
         case 2:
            // Same chain and loop as effect 0, using killImages[2] and its own source cells.
            if (effectSlots[2] == 6 && effectSlots[5] == 0) {
               effectSlots[5] = 1;
            }

            if (effectSlots[5] == 6 && effectSlots[8] == 0) {
               effectSlots[8] = 1;
            }

            if (effectSlots[8] == 6 && effectSlots[11] == 0) {
               effectSlots[11] = 1;
            }

            if (effectSlots[11] == 6 && effectSlots[14] == 0) {
               effectSlots[14] = 1;
            }

            for (int i = 0; i < effectSlots.length / 3; ++i) {
               int frame = effectSlots[i * 3 + 2] / 4;
               if (frame < 8) {
                  int x = effectSlots[i * 3];
                  int y = effectSlots[i * 3 + 1];
                  frame = effectSlots[i * 3 + 2] / 4;
                  switch (frame) {
                     case 0:
                        drawSprite(gfx, this.killImages[2], x+8, y-64,   18,  17,  120,  0);
                        break;
                     case 1:
                        drawSprite(gfx, this.killImages[2], x,   y,      47,  67,  119, 59);
                        break;
                     case 2:
                        drawSprite(gfx, this.killImages[2], x,   y-6,    55,  59,    0, 67);
                        break;
                     case 3:
                        drawSprite(gfx, this.killImages[2], x+2, y-3,    55,  58,   65,  0);
                        break;
                     case 4:
                        drawSprite(gfx, this.killImages[2], x-16, y-32,  65,  65,    0,  0);
                        break;
                     case 5:
                        drawSprite(gfx, this.killImages[2], x-40, y-48,  62,  65,   55, 60);
                        break;
                     case 6:
                        drawSprite(gfx, this.killImages[2], x-38, y-48,  55,  59,    0, 67);
                        break;
                     case 7:
                        drawSprite(gfx, this.killImages[2], x,   y,      47,  67,  119, 59);
                        break;
                     case 8:
                        drawSprite(gfx, this.killImages[2], x+8, y-64,   18,  17,  120,  0);
                  }
               } else {
                  effectSlots[i * 3 + 2] = 1;
                  effectSlots[i * 3] = Math.abs(GameCanvas.random.nextInt() % 160) + 40;
                  effectSlots[i * 3 + 1] = Math.abs(GameCanvas.random.nextInt() % 240) + 40;
               }

               if (!GameCanvas.paused && !GameCanvas.dialogOpen && effectSlots[i * 3 + 2] != 0) {
                  effectSlots[i * 3 + 2]++;
               }
            }
      }

   }

/*
    * Draws a portion of a full image.  source image is a full image.
    */
   private static void drawSprite(Graphics gfx, Image src, int destX, int destY, int width, int height, int imgX, int imgY) {

      // -1 is a sentinel: a position of -1 centres the image on 120, and a size of -1 takes the
      // whole image width or height.
      if (destX == -1) {
         destX = 120 - src.getWidth()/2;
      }

      if (destY == -1) {
         destY = 120 - src.getHeight()/2;
      }

      if (width == -1) {
         width = src.getWidth();
      }

      if (height == -1) {
         height = src.getHeight();
      }

      // Clipping to the destination rectangle and shifting the image by imgX, imgY shows only the
      // source cell at imgX, imgY, placed at destX, destY.
      gfx.setClip(destX, destY, width, height);
      gfx.drawImage(src, destX -imgX, destY -imgY, 0);
   }

   public final void draw(Graphics gfx) {
      // While cooldown runs the plane is drawn only on even blinkTick values, so it blinks; anchor
      // 17 centres it on xPos with its top at yPos.
      if (this.cooldown <= 0 || (this.cooldown > 0 && GameCanvas.instance.blinkTick % 2 == 0)) {
         gfx.drawImage(this.data.image, xPos.get(), yPos.get(), 17);
      }

      if (state == 2) {
         // planeIndex picks both the kill image and the effect, and must be 0..2 to index
         // killImages.
         byte effect = GameCanvas.planeIndex;

         // Each kill image is loaded once, on first use, and named from effect + 1, so effect 0
         // loads /1kills.png; a failed load is ignored and the slot stays null.
         try { //Load the kill animation image if null
            if (this.killImages[effect] == null) {
               this.killImages[effect] = Image.createImage("/" + (effect + 1) + "kills.png");
            }
         } catch (Exception e_handle) {
         }

         this.drawEffects(gfx, effect);
      }

      // The special is drawn in any state until it reports done.
      if (!data.special.done) {
         data.special.draw(gfx);
      }
   }

   final int getInitialHealth() {
      return this.data.getMaxHealth();
   }

   final int getChargeLimit() {
      return this.data.getChargeLimit(this.upgrades[4]);
   }

   /**
    * Starts a fresh life: clears tracked shots, keys and the special request, refills health and
    * charges, rebuilds bounds and shot settings from header, and places the plane at 120, 352 in
    * approach. With clearUpgrades false the upgrades stay, and the derived shot fields below use
    * them.
    */
   final void reset(boolean clearUpgrades) {
      this.data.special.done = true;

      int i;
      for (i = 0; i < this.trackedShots.length; ++i) {
         this.trackedShots[i] = null;
      }

      this.trackedShotCount = 0;
      this.health = this.getInitialHealth();
      this.charges = this.data.header[7];
      this.cooldown = 0;
      this.spawnTimer = 0;
      this.waveTimer = 0;

      for (i = 0; i < this.keysHeld.length; ++i) {
         this.keysHeld[i] = false;
      }

      this.specialRequested = false;
      if (clearUpgrades) {
         for (i = 0; i < this.upgrades.length; ++i) {
            upgrades[i] = 0;
         }
      }

      // The x limits keep the centred image inside a 240-wide area: a 32-wide image gives x
      // 16..224.
      bounds[0] = new Coord((short)(data.image.getWidth() / 2));
      bounds[1] = new Coord((short)0);
      bounds[2] = new Coord((short)(240 - data.image.getWidth() / 2));
      bounds[3] = new Coord((short)230);

      offset.value = 768 + 128 * data.header[1];
      velocity = (short) -offset.get();
      // attackPower must be set before getPlayerId below, which reads it.
      this.attackPower = this.data.header[2];

      i = 0;
      // bounds[3] is moved by 12 for players 1 and 2; player 0 keeps 230.
      if (this.getPlayerId() != 0) {
         i = 12;
      }
      bounds[3].move((short)i);
      this.shotOffsetBase = (short)(48 + this.upgrades[2] * 16);
      this.shotCount = this.data.header[15 + this.upgrades[2]];
      this.shotMotionBase = (short)(this.upgrades[2] * 16);
      this.burstLimit = this.data.header[26 + this.upgrades[3]];
      // header[3] and header[5] index the sprite table of GameCanvas.instance.levelData, which
      // must already be loaded.
      byte shotIndex = this.data.header[3];
      this.primaryShot = GameCanvas.instance.levelData.sprites[shotIndex];
      shotIndex = this.data.header[5];
      this.secondaryShot = GameCanvas.instance.levelData.sprites[shotIndex];
      this.shotDamage = this.data.header[104];

      this.shots.copyFrom(Velocity.DEFAULT);
      this.shots.reset();
      this.shots.setSpeed(this.data.header[47]);

      // Masked to unsigned, so a header byte of -1 gives 255.
      specialDamage = (short)(this.data.header[44] & 255);

      this.xPos.set((short)120);
      this.yPos.set((short)352);
      this.state = 0; //State: APPROACH
      this.cooldown = 80; //duration of invulnerability frames
      // setData sets lives to 2, so the first start moves at once; after a lost life takeDamage
      // has already lowered lives, giving a 20-tick pause.
      if (this.lives == 2) {
         this.pauseTimer = 0;
      } else {
         this.pauseTimer = 20;
      }
   }

   /**
    * Runs one battle tick: movement and clamping, then starting a requested special, primary
    * volleys and secondary bursts, all skipped once health is 0 or less; invulnTimer counts down
    * either way.
    */
   private void updateBattle() {
      if (health > 0) {
         if (GameCanvas.planeIndex == 2) {
            this.offset = new Coord((short)8);
         }
         if (keysHeld[0]) {
            this.yPos.subtract(offset);
         }

         if (keysHeld[1]) {
            this.yPos.add(offset);
         }

         if (keysHeld[2]) {
            this.xPos.subtract(offset);
         }

         if (keysHeld[3]) {
            this.xPos.add(offset);
         }

         // The clamp comes after all four keys, so opposite keys cancel before it.
         GameCanvas.clampRange(bounds[0], this.xPos, bounds[2]);
         GameCanvas.clampRange(bounds[1], this.yPos, bounds[3]);
         // A request is used only in battle with a charge left, no special running and health above
         // zero; otherwise it is dropped below.
         if (this.specialRequested) {
            if (state == 1 && this.charges > 0 && this.data.special.done && this.health > 0) {
               // Effects 0 and 2 rewind killFrame and reseed the slots; effect 1 only needs
               // killFrame rewound.
               switch (GameCanvas.planeIndex) {
                  case 0:
                  		killFrame = 0;
                       // All five triples get a new position and an idle tick. Slot 0 then starts
                       // the chain that drawEffects runs.
                       for (int i = 0; i < effectSlots.length / 3; i++) {
                           effectSlots[i * 3] = Math.abs(GameCanvas.random.nextInt() % 160) + 40;
                           effectSlots[i * 3 + 1] = Math.abs(GameCanvas.random.nextInt() % 240) + 40;
                           effectSlots[i * 3 + 2] = 0;
                       }
		               effectSlots[2] = 1;
                     break;
                  case 1:
                  		killFrame = 0;
                     break;
                  case 2:
                  		killFrame = 0;
                       for (int i = 0; i < effectSlots.length / 3; i++) {
                           effectSlots[i * 3] = Math.abs(GameCanvas.random.nextInt() % 160) + 40;
                           effectSlots[i * 3 + 1] = Math.abs(GameCanvas.random.nextInt() % 240) + 40;
                           effectSlots[i * 3 + 2] = 0;
                       }
		               effectSlots[2] = 1;
               }

               data.special.setFrame((byte) 0);
               // header[106] == 1 starts the special on the plane, matching the follow rule in
               // update; otherwise it starts at x 120.
               if (data.header[106] == 1) {
                  data.special.posX = (short) xPos.get();
                  data.special.posY = (short) yPos.get();
               } else {
                  data.special.posX = (short) 120;
                  // Unsigned byte doubled: header[108] = 100 puts the special at y 200.
                  data.special.posY = (short) ((data.header[108] & 255) << 1);
               }

               // The charge is spent, and state 2 makes canBeHit false until the special ends.
               charges--;
               state = 2;
            }

            if (this.charges < 0) {
               this.charges = 0;
            }

            // Cleared whether or not the special started, so a rejected press is not retried.
            this.specialRequested = false;
         }
         // Reads as state == 1 || (state == 2 && header[107] == 1): the plane fires in battle, and
         // during the special only when header[107] is 1.
         if (this.state == 1 || this.state == 2 && this.data.header[107] == 1) {
            if (--this.spawnTimer <= 0) {
               // Shot i takes its motion from points[shotMotionBase + 2i] and the next entry, and
               // its offset from header[shotOffsetBase + 2i] and the next byte. Example:
               // upgrades[2] = 1 and i = 1 read points 18 and 19 and header 66 and 67.
               for (int i = 0; i < this.shotCount; ++i) {
                  Coord motionX = this.data.points[this.shotMotionBase + (i << 1)];
                  Coord motionY = this.data.points[this.shotMotionBase + (i << 1) + 1];
                  byte offsetX = this.data.header[this.shotOffsetBase + (i << 1)];
                  byte offsetY = this.data.header[this.shotOffsetBase + (i << 1) + 1];
                  GameCanvas.instance.spawnHeroShot(this.primaryShot, (short)(this.xPos.get() + offsetX), (short)(this.yPos.get() + offsetY), this.attackPower, motionX, motionY);
               }

               // Reload for the next volley: header[4] = 5 fires once every 5 ticks, since the
               // pre-decrement reaches 0 on the fifth.
               this.spawnTimer = this.data.header[4];
            }

            // Post-decrement compare: with header[101] = 40 the timer runs from 40 down to 0 and
            // wraps to 40 at -1, and each time it is seen at 40 a new wave starts, once every 41
            // ticks, with the burst count reset.
            if (this.waveTimer-- == (short)(this.data.header[101] & 255)) {
               this.burstTimer = this.data.header[6];
               this.burstCount = 0;
            } else {
               if (this.waveTimer < 0) {
                  this.waveTimer = (short)(this.data.header[101] & 255);
               }

               // burstTimer counts down from header[6] and is reloaded below once it drops under
               // 0, so a burst fires each time it is seen back at header[6]; header[6] = 2 fires
               // every 3 ticks until burstCount reaches burstLimit.
               if (this.burstTimer-- == this.data.header[6] && this.burstCount < this.burstLimit) {
                  if (this.secondaryShot.data[9] == 0) {
                     // Non-homing pair, mirrored at x minus and plus header[102].
                     GameCanvas.instance.spawnHeroShot(this.secondaryShot, (short)(this.xPos.get() - this.data.header[102]), (short)(this.yPos.get() + this.data.header[103]), this.shotDamage, this.shots.x, this.shots.y);
                     GameCanvas.instance.spawnHeroShot(this.secondaryShot, (short)(this.xPos.get() + this.data.header[102]), (short)(this.yPos.get() + this.data.header[103]), this.shotDamage, this.shots.x, this.shots.y);
                     ++this.burstCount;
                  } else {
                     // Homing mode only fills the places up to burstLimit that the still-tracked
                     // shots leave free.
                     short slot = this.trackedShotCount;
                     if (this.trackedShotCount < this.burstLimit) {
                        short half = (short)(this.burstLimit >> 1);
                        Bullet target;

                        // Fill the burst with spread-out shots while targets are ready
                        for (; slot < this.burstLimit && (target = GameCanvas.instance.nextTarget()) != null && target.active; ++slot) {
                           // Spreads shots by header[105] around x + header[102]: with burstLimit
                           // 4, half is 2 and slots 0..3 get multipliers -2, -1, 0, 1.
                           Enemy shot = GameCanvas.instance.spawnHeroShot(this.secondaryShot, (short)(this.xPos.get() + this.data.header[102] + (slot - half) * this.data.header[105]), (short)(this.yPos.get() + this.data.header[103]), this.shotDamage, this.shots.x, this.shots.y);
                           // Overrides the fields spawnHeroShot set, for shots tracked in
                           // trackedShots.
                           shot.active = true;
                           shot.motion.set((short)0, (short)0);
                           shot.damage = 12;
                           shot.homingDelay = 20;

                           for (int i = 0; i < this.trackedShots.length; ++i) {
                              if (this.trackedShots[i] == null) {
                                 this.trackedShots[i] = shot;
                                 break;
                              }
                           }

                           ++this.trackedShotCount;
                        }

                        // Adding the whole limit leaves burstCount at or above burstLimit, so the
                        // homing burst runs once per wave whether or not a target was found.
                        this.burstCount = (short)(this.burstCount + this.burstLimit);
                     }
                  }
               } else if (this.burstTimer < 0) {
                  this.burstTimer = this.data.header[6];
               }
            }
         }

      }

      // Counts down on each battle tick, even at health 0, which ends the 50-tick guard in
      // decayUpgrades.
      if (this.invulnTimer > 0) {
         --this.invulnTimer;
      }

   }

   
   /**
    * start is unused. The speed drops by 1 on calls where blinkTick is a multiple of 5, and while
    * pauseTimer is above 0 the plane holds still as the timer runs down. Returns true once y is at
    * or below target, even during the pause.
    */
   private boolean advanceUntil(short start, short target) { //Move vertically until the y position reaches target
      if (pauseTimer <= 0) {
         if (GameCanvas.instance.blinkTick % 5 == 0) {
            this.velocity--;
         }

         this.yPos.move(this.velocity);
      } else {
         this.pauseTimer--;
      }

      if (this.yPos.get() <= target) {
         return true;
      }
      return false;
   }
}
