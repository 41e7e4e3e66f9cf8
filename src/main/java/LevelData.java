import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Per-plane data: 112 header bytes, 48 points, the plane image and the SpriteSet of its special.
 */
public final class LevelData {

	private String imageName;
	private String dataPath;
	private String imageResource;
	Image image;
	byte[] header = new byte[112];
	Coord[] points = new Coord[48];

	SpriteSet special = new SpriteSet();


	public final void loadImage() throws IOException {
		image = Image.createImage(imageName);
		InputStream stream = this.getClass().getResourceAsStream(dataPath);
		this.special.load(stream);
		this.special.image = GameCanvas.instance.loadImage(imageResource);
	}


	//LOAD RESOURCES FOR PLANE
	//Reads records up to index; the last one read stays in the fields
	public final void load(InputStream is, short index) throws IOException {
		int j;
        // Each record: four skipped bytes, ten UTF strings, 112 header bytes, then 48 ints.
        for (int i = 0; i <= index; i++) {
            is.skip(4L);
            DataInputStream dis = new DataInputStream(is);
            this.imageName = dis.readUTF();
            dis.readUTF(); //N/A
            this.dataPath = dis.readUTF();
            this.imageResource = dis.readUTF();
            dis.readUTF(); //N/A
            dis.readUTF(); //N/A
            dis.readUTF(); //N/A
            dis.readUTF(); //N/A
            dis.readUTF(); //N/A
            dis.readUTF(); //N/A
            dis.readFully(this.header);
            for (j = 0; j < 48/* # POINTS */; j++) {
                points[j] = new Coord();
                points[j].value = dis.readInt();
            }
        }
    }

   final byte getChargeLimit(byte index) {
      // The table starts at header[37]: index 2 reads header[39].
      return this.header[index+37];
   }

   final int getMaxHealth() {
      // Signed byte, so stored values above 127 come back negative.
      return this.header[0];
   }
}
