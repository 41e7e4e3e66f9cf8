import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The intro video: a SpriteSet file played once over the given sheet, one frame step per
 * advance.
 */
final class VideoSprite {
   private SpriteSet frames = new SpriteSet();


   VideoSprite(String path, Image sheet) throws IOException {
      this.frames.load(this.getClass().getResourceAsStream(path));
      this.frames.image = sheet;
   }

   final boolean isFinished() {
      return this.frames.done;
   }

   final void advance() {
      this.frames.update();
   }

   final void draw(Graphics g, int x, int y) {
      this.frames.posX = (short)x;
      this.frames.posY = (short)y;
      this.frames.draw(g);
   }
}
