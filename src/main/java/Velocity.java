/**
 * Two Coords, x and y, used both for a position and for the motion added to it each update.
 */
final class Velocity {

   /**
    * The resting velocity: both parts zero.
    */
   static Velocity DEFAULT = new Velocity();
   Coord x = new Coord();
   Coord y = new Coord();


   final void set(short px, short py) {
      this.x.set(px);
      this.y.set(py);
   }

   final void copyFrom(Velocity other) {
      this.x.value = other.x.value;
      this.y.value = other.y.value;
   }

   final void init(Coord vx, Coord vy) {
      this.x.value = vx.value;
      this.y.value = vy.value;
   }

   final void add(Velocity other) {
      this.x.add(other.x);
      this.y.add(other.y);
   }

   /**
    * Points straight up with a length of one pixel.
    */
   final void reset() {
      this.x.value = 0;
      this.y.value = -256;
   }

   /**
    * Turns the vector by angle degrees, clockwise on the screen. Example: (0, 1) turned by 90
    * becomes (-1, 0).
    */
   final void rotate(short angle) {
      double radians = Math.toRadians(angle);
      double cos = Math.cos(radians);
      double sin = Math.sin(radians);
      int turnedX = (int)(this.x.value * cos - this.y.value * sin);
      int turnedY = (int)(this.x.value * sin + this.y.value * cos);
      this.x.value = turnedX;
      this.y.value = turnedY;
   }

   /**
    * Keeps the heading and sets the length to speed pixels. A zero vector has no heading and stays
    * zero.
    */
   final void setSpeed(short speed) {
      int length = (int)Math.sqrt((double)this.x.value * this.x.value + (double)this.y.value * this.y.value);
      if (length != 0) {
         this.x.value = (int)((long)this.x.value * (speed << 8) / length);
         this.y.value = (int)((long)this.y.value * (speed << 8) / length);
      }
   }
}
