import javax.microedition.lcdui.Image;

/**
 * One shot definition of a level archive, filled by ResourceArchive.load. data[7] is the speed
 * of a homing shot, data[8] its flags (bit 4: no hit effect on the boss), data[9] its kind (1:
 * it waits, then homes in on an enemy), data[10] the Frame index of its hit effect and data[11]
 * the score per hit.
 */
final class SpriteDef {
   String imageName;
   Image image;
   String animPath;
   SpriteSet animation;
   byte[] data = new byte[12];
}
