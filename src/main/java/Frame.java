/*
 * Holds one record's 35 data bytes, its label and the icon image loaded by that label.
 */
import javax.microedition.lcdui.Image;

final class Frame {
   byte[] data = new byte[35];
   String label;
   Image icon = null;
}
