import javax.microedition.lcdui.Graphics;

/**
 * A shot. The heroShots pool holds the player's shots, which are fromHero, drawn and boxed above
 * their position; the bullets pool holds the enemies' shots, drawn and boxed below it. position is
 * where the shot is and motion what is added to it each update.
 */
final class Enemy {
   short index;
   boolean active;
   /**
    * The enemy a homing shot flies at.
    */
   Bullet target;
   short damage;
   SpriteDef source;
   Velocity position = new Velocity();
   Velocity motion = new Velocity();
   boolean collided;
   boolean fromHero;
   int flags;
   /**
    * Updates a homing shot waits before it sets off.
    */
   int homingDelay;


   final void update() {
      // A homing shot of the player waits out homingDelay, then turns to its target every update;
      // with no target left it flies straight up.
      if (this.fromHero && this.source.data[9] == 1) {
         if (this.homingDelay > 0) {
            --this.homingDelay;
         } else {
            if (this.target == null || !this.target.active) {
               this.target = GameCanvas.instance.nextTarget();
            }
            if (this.target != null) {
               this.motion.set((short)(this.target.position.x.get() - this.position.x.get()), (short)(this.target.position.y.get() - this.position.y.get()));
            } else if (this.motion.x.value == 0 && this.motion.y.value == 0) {
               this.motion.reset();
            }
            this.motion.setSpeed(this.source.data[7]);
         }
      }

      this.position.add(this.motion);
      int x = this.position.x.get();
      int y = this.position.y.get();
      if (x < -32 || x > 272 || y < -32 || y > 352) {
         this.remove();
      }
   }

   final void getBounds(int[] rect) {
      rect[2] = this.source.image.getWidth();
      rect[3] = this.source.image.getHeight();
      rect[0] = this.position.x.get() - rect[2] / 2;
      rect[1] = this.fromHero ? this.position.y.get() - rect[3] : this.position.y.get();
   }

   /**
   * Frees the slot; a shot the player tracks is handed back to it too.
   */
   final void remove() {
      this.active = false;
      if (GameCanvas.instance.hero != null) {
         GameCanvas.instance.hero.removeTrackedShot(this);
      }
   }

   final void paint(Graphics g, int anchor) {
      g.drawImage(this.source.image, this.position.x.get(), this.position.y.get(), anchor);
   }
}
