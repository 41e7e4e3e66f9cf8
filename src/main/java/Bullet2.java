import javax.microedition.lcdui.Graphics;

/**
 * One explosion slot of the pool. It plays a Frame: the icon is a row of cells, and the Frame's
 * data gives [0] the number of cells, [1] and [2] the cell width and height and [3] the updates
 * each cell stays. The cell is centred on x, y. done marks a free slot.
 */
final class Bullet2 {
   boolean done = true;
   short x;
   short y;
   private Frame frame;
   private int cell;
   private int ticks;


   final void setFrame(Frame frame) {
      this.frame = frame;
      this.cell = 0;
      this.ticks = 0;
      this.done = false;
   }

   final void update() {
      if (++this.ticks >= this.frame.data[3]) {
         this.ticks = 0;
         if (++this.cell >= this.frame.data[0]) {
            this.done = true;
         }
      }
   }

   final void paint(Graphics g) {
      int width = this.frame.data[1] & 255;
      int height = this.frame.data[2] & 255;
      g.setClip(this.x - width / 2, this.y - height / 2, width, height);
      g.drawImage(this.frame.icon, this.x - width / 2 - this.cell * width, this.y - height / 2, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 240, 320);
   }
}
