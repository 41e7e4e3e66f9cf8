/*
 * Draws text from a font strip: each character's index in charset picks a charWidth-wide cell,
 * which is clipped and drawn on the static graphics that callers must set first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
   Image fontImage;
   static Graphics graphics;
   private String charset;
   private int charWidth;
   private int charHeight;
   private int charSpacing;


   public final void setFont(String charset, int charWidth, int charHeight, int charSpacing, Image fontImg) {
      this.charset = charset;
      this.charWidth = charWidth;
      this.charHeight = charHeight;
      this.charSpacing = charSpacing;
      fontImage = fontImg;
   }

   public final void drawChars(char[] chars, int x, int y, boolean flag) {
      if (graphics != null) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();

         for (int i = 0; i < chars.length; ++i) {
            graphics.setClip(x, y, charWidth, charHeight);
            // A character missing from charset has index -1, which places the strip one cell to
            // the right, so the clip shows nothing and the character is blank.
            graphics.drawImage(fontImage, x - charset.indexOf(chars[i]) * charWidth, y, 20);
            x += charWidth + charSpacing;
         }

         // Restores the caller's clip saved above.
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }else{
      	System.out.println("graphics is null.");
      }
   }

   public final void drawString(String str, int x, int y) {
      this.drawChars(str.toCharArray(), x, y, false);
   }
}
