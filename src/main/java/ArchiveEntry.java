import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One enemy type of a level archive: its image name (UTF), then 26 value bytes. values[0] is the
 * strength, [1] the SpriteDef index of its shot (negative: it never fires), [2] the Frame index of
 * its explosion, [3] the updates between shots, [4] the shot speed and [5] the shot damage.
 * [6 + 2v] and [7 + 2v] are the x and y pixels it moves per update in variant v (0 to 7), [22] is
 * the chance out of 256 that it leaves a pickup, [23] the score, and [25] is 0 when it crashes
 * into the player.
 */
final class ArchiveEntry {
   Image image;
   byte[] values = new byte[26];


   final void read(DataInputStream dis) throws IOException {
      this.image = GameCanvas.instance.loadImage(dis.readUTF());
      dis.readFully(this.values);
   }
}
