/**
 * The boss fight of a MenuScene. The boss comes down to its stop line, moves from side to side,
 * fires volleys of the level's shots at the player and from time to time attacks with its weapon
 * (state 123). mode is 0 while it comes in, 1 while it fights, with the health bar shown, and 2
 * while it explodes; finished is set when the explosions are over and the bonus is paid.
 */
final class BattleScene {
   MenuScene boss;
   int mode;
   int state;
   boolean finished;
   /**
    * The boss in the last actor slot, kept on the boss's position so that homing shots find it.
    */
   Bullet actor;
   Velocity position = new Velocity();
   private Velocity aim = new Velocity();
   private int strength;
   private int ticks;
   private short step;


   final void init(MenuScene scene, byte startMode) {
      this.boss = scene;
      this.mode = startMode;
      this.state = 0;
      this.finished = false;
      this.strength = scene.strength;
      this.ticks = 0;
      this.step = scene.speed;
      this.position.set((short)120, (short)-60);
      scene.sprite.setFrame((byte)0);
      // The body is tested for crashes from now on, so it starts where the boss does.
      scene.sprite.posX = 120;
      scene.sprite.posY = -60;
   }

   final void update() {
      ++this.ticks;
      switch (this.mode) {
         case 0:
            this.position.y.move((short)2);
            if (this.position.y.get() >= this.boss.stopY) {
               this.mode = 1;
               this.ticks = 0;
            }
            break;
         case 1:
            // Turns at the screen edges, so the whole body stays on the screen.
            this.position.x.move(this.step);
            int half = this.boss.sprite.frames[0][2] / 2;
            if (this.position.x.get() <= half || this.position.x.get() >= 240 - half) {
               this.step = (short)-this.step;
            }
            if (this.ticks % this.boss.shotInterval == 0) {
               this.fire();
            }
            if (this.state != 123 && this.ticks % this.boss.weaponInterval == 0) {
               this.state = 123;
               this.boss.weapon.setFrame((byte)0);
            }
            if (this.state == 123) {
               this.boss.weapon.update();
               if (this.boss.weapon.done) {
                  this.state = 0;
               }
            }
            break;
         case 2:
            // Explodes for 30 updates, then the fight is over.
            if (this.ticks % 3 == 0) {
               this.addExplosions(this.boss.explosionFrame, (byte)1);
            }
            if (this.ticks >= 30) {
               this.finished = true;
               if (this.actor != null) {
                  this.actor.active = false;
               }
               GameCanvas.instance.payBossBonus();
            }
            break;
      }

      SpriteSet body = this.boss.sprite;
      body.posX = (short)this.position.x.get();
      body.posY = (short)this.position.y.get();
      body.update();
      if (body.done) {
         body.setFrame((byte)0);
      }
      this.boss.weapon.posX = body.posX;
      this.boss.weapon.posY = body.posY;
      // The bar sits at the top of the screen and shows one step per share of the strength left.
      SpriteSet bar = this.boss.healthBar;
      bar.posX = 120;
      bar.posY = 20;
      bar.setFrame((byte)(this.strength * (bar.frames.length - 1) / this.boss.strength));
      if (this.actor != null) {
         this.actor.position.copyFrom(this.position);
      }
   }

   /**
    * Every shot of a volley is aimed at the player's row, each 24 pixels to the side of the last.
    */
   private void fire() {
      Level target = GameCanvas.instance.hero;
      SpriteDef shot = GameCanvas.instance.levelData.sprites[this.boss.shot];
      int x = this.position.x.get();
      int y = this.position.y.get();

      for (int i = 0; i < this.boss.shotCount; ++i) {
         this.aim.set((short)(target.getX() - x + (i - this.boss.shotCount / 2) * 24), (short)(target.getY() - y));
         this.aim.setSpeed(this.boss.shotSpeed);
         GameCanvas.instance.spawnEnemyShot(shot, (short)x, (short)y, this.boss.shotDamage, this.aim.x, this.aim.y);
      }
   }

   /**
    * Damage counts only while the boss fights; at zero strength it starts to explode.
    */
   final void addHit(short damage) {
      if (this.mode == 1) {
         this.strength -= damage;
         if (this.strength <= 0) {
            this.strength = 0;
            this.mode = 2;
            this.state = 0;
            this.ticks = 0;
         }
      }
   }

   /**
    * Spawns count explosions of the given Frame index around the boss.
    */
   final void addExplosions(int frame, byte count) {
      for (int i = 0; i < count; ++i) {
         GameCanvas.instance.spawnExplosion((byte)frame, (short)(this.position.x.get() + GameCanvas.random.nextInt() % 24), (short)(this.position.y.get() + GameCanvas.random.nextInt() % 24));
      }
   }
}
