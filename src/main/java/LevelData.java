import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Per-level data: 112 header bytes, 48 points, the level image and the SpriteSet reader.
 */
public final class LevelData {

	private String imageName;
	private String dataPath;
	private String imageResource;
	Image image;
	byte[] header = new byte[112];
	Coord[] points = new Coord[48];

	SpriteSet reader = new SpriteSet();


	public final void loadImage() throws IOException {
		image = Image.createImage(imageName);
		InputStream stream = this.getClass().getResourceAsStream(dataPath);
		this.reader.load(stream);
		Image fgImage = GameCanvas.instance.loadImage(imageResource);
		this.reader.image = fgImage;
	}


	//LOAD RESOURCES FOR LEVEL
	//Reads records up to levelH; the last one read stays in the fields
	public final void load(InputStream is, short levelH) throws IOException {
		int j;
        // Each record: four skipped bytes, ten UTF strings, 112 header bytes, then 48 ints.
        for (int i = 0; i <= levelH; i++) {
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

   final byte getValue(byte index) {
      // The table starts at header[37]: index 2 reads header[39].
      return this.header[index+37];
   }

   final int getLevelId() {
      // Signed byte, so stored values above 127 come back negative.
      return this.header[0];
   }
}
