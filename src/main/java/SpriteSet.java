import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays frames cut from one sheet image, each drawn centred on posX, posY. A file holds the frame
 * count (byte), then per frame the source rectangle in the sheet (x, y, width, height as shorts),
 * the updates the frame stays (byte) and its box (x, y, width, height as shorts, x and y relative
 * to posX, posY), which fillPositions and intersects use. done is set once the last frame has run.
 */
final class SpriteSet {
   Image image;
   short posX;
   short posY;
   boolean done;
   /**
    * Per frame: source x, y, width, height, updates, then box x, y, width, height.
    */
   short[][] frames;
   private byte frame;
   private int ticks;


   final void load(InputStream stream) throws IOException {
      DataInputStream dis = new DataInputStream(stream);
      this.frames = new short[dis.readUnsignedByte()][9];

      for (int i = 0; i < this.frames.length; ++i) {
         for (int j = 0; j < 9; ++j) {
            this.frames[i][j] = j == 4 ? dis.readByte() : dis.readShort();
         }
      }
   }

   /**
    * Restarts the animation at the given frame.
    */
   final void setFrame(byte index) {
      this.frame = index;
      this.ticks = 0;
      this.done = false;
   }

   final void update() {
      if (!this.done && ++this.ticks >= this.frames[this.frame][4]) {
         this.ticks = 0;
         if (this.frame + 1 >= this.frames.length) {
            this.done = true;
         } else {
            ++this.frame;
         }
      }
   }

   final void draw(Graphics g) {
      short[] cell = this.frames[this.frame];
      g.setClip(this.posX - cell[2] / 2, this.posY - cell[3] / 2, cell[2], cell[3]);
      g.drawImage(this.image, this.posX - cell[2] / 2 - cell[0], this.posY - cell[3] / 2 - cell[1], Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 240, 320);
   }

   final void draw(Graphics g, byte index) {
      this.setFrame(index);
      this.draw(g);
   }

   /**
    * {x, y, width, height} of the box of the given frame at the current position.
    */
   final void fillPositions(int[] dest, byte index) {
      short[] cell = this.frames[index];
      dest[0] = this.posX + cell[5];
      dest[1] = this.posY + cell[6];
      dest[2] = cell[7];
      dest[3] = cell[8];
   }

   /**
    * Whether rect meets the box of the current frame; scratch receives that box.
    */
   final boolean intersects(int[] rect, int[] scratch) {
      this.fillPositions(scratch, this.frame);
      return GameCanvas.intersects(rect, scratch);
   }
}
