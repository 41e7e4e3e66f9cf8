/**
 * A fixed-point number in 8.8: value holds pixels times 256, while the constructor, get, set and
 * move work in whole pixels. Example: new Coord((short)3) holds 768, and adding a Coord of 128
 * twice makes get() return 4.
 */
final class Coord {

   int value;


   Coord() {
   }

   Coord(short pixels) {
      this.value = pixels << 8;
   }

   /**
    * Whole pixels, rounded down: a value of -128 gives -1.
    */
   final int get() {
      return this.value >> 8;
   }

   final void set(short pixels) {
      this.value = pixels << 8;
   }

   final void move(short pixels) {
      this.value += pixels << 8;
   }

   final void add(Coord other) {
      this.value += other.value;
   }

   final void subtract(Coord other) {
      this.value -= other.value;
   }

   final void negate() {
      this.value = -this.value;
   }
}
