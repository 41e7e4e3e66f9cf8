import javax.microedition.lcdui.Image;

/**
 * A pickup: kind 0 gives a charge, kind 1 raises the shot levels. It bounces inside bounds
 * {minX, minY, maxX, maxY} for bounceTicks updates, then drifts off the screen. A dead slot is
 * free.
 */
final class Enemy2 {
   boolean dead = true;
   Velocity position = new Velocity();
   Velocity velocity = new Velocity();
   /**
    * Two frames shown in turn, drawn from the top left corner.
    */
   Image[] frames = new Image[2];
   short[] bounds = new short[4];
   int bounceTicks;
   int delay;
   byte kind;


   final void start() {
      this.dead = false;
   }
}
