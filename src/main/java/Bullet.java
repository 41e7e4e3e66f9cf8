import javax.microedition.lcdui.Graphics;

/**
 * An enemy aircraft of the actor pool. A spawn record starts it from an ArchiveEntry; it flies at
 * the speed of its variant, fires at the player and is destroyed when its strength runs out. The
 * last actor slot holds the boss of the battle instead, which BattleScene moves.
 */
final class Bullet {

   /**
    * Counts down once per game update and is shared by every actor: an actor fires on the updates
    * where it is a multiple of its shot interval.
    */
   static int tickCounter;
   Velocity position = new Velocity();
   private Velocity speed = new Velocity();
   private Velocity aim = new Velocity();
   ArchiveEntry def;
   boolean active;
   /**
    * Set when the actor leaves a pickup on its death.
    */
   boolean drops;
   /**
    * The single actor of a record of type 0 with a count of 1; it always leaves a pickup.
    */
   boolean solo;
   private int strength;


   /**
    * A negative variant, as for the boss, leaves the actor standing where it is put.
    */
   final void spawn(ArchiveEntry def, short variant) {
      this.def = def;
      this.active = true;
      this.strength = def.values[0];
      if (variant >= 0) {
         this.speed.set(def.values[6 + 2 * variant], def.values[7 + 2 * variant]);
      } else {
         this.speed.set((short)0, (short)0);
      }
      this.drops = (GameCanvas.random.nextInt() & 255) < (def.values[22] & 255);
   }

   final void update() {
      this.position.add(this.speed);
      int x = this.position.x.get();
      int y = this.position.y.get();
      // Spawns may start off the screen, so an actor is dropped only well outside it.
      if (x < -64 || x > 304 || y < -96 || y > 384) {
         this.active = false;
         return;
      }

      byte shot = this.def.values[1];
      if (shot >= 0 && this.def.values[3] > 0 && tickCounter % this.def.values[3] == 0 && y > 0 && y < 320) {
         Level target = GameCanvas.instance.hero;
         this.aim.set((short)(target.getX() - x), (short)(target.getY() - y));
         this.aim.setSpeed(this.def.values[4]);
         GameCanvas.instance.spawnEnemyShot(GameCanvas.instance.levelData.sprites[shot], (short)x, (short)(y + this.def.image.getHeight() / 2), this.def.values[5], this.aim.x, this.aim.y);
      }
   }

   /**
    * {x, y, width, height} of the image centred on the position.
    */
   final void getBounds(int[] rect) {
      rect[2] = this.def.image.getWidth();
      rect[3] = this.def.image.getHeight();
      rect[0] = this.position.x.get() - rect[2] / 2;
      rect[1] = this.position.y.get() - rect[3] / 2;
   }

   final void hit(short damage) {
      if (this.active) {
         this.strength -= damage;
         if (this.strength <= 0) {
            this.active = false;
            this.drops |= this.solo;
            GameCanvas.instance.onActorDestroyed(this);
         }
      }
   }

   final void paint(Graphics g) {
      g.drawImage(this.def.image, this.position.x.get(), this.position.y.get(), Graphics.HCENTER | Graphics.VCENTER);
   }
}
