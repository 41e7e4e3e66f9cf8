/*
 * Parses one archive stream in a fixed order: skipped strings, the background and boss file names,
 * a duration, a 9-byte header and a 16-entry palette, then tile, entry, data, frame and sprite
 * sections, each after 4 skipped bytes and led by its count or length. Frame and sprite images,
 * and sprite animations, are loaded through GameCanvas.instance as they are read.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceArchive {

   String backgroundName;
   String bossFile;
   private byte[] header = new byte[9];
   byte[][] tiles;
   byte[] data;
   ArchiveEntry[] entries;
   Frame[] frames;
   SpriteDef[] sprites;
   long duration;
   private short[] palette = null;


   public final void load(InputStream stream) {
      DataInputStream dis = new DataInputStream(stream);

      // Any IOException stops reading and is dropped; fields not yet reached keep their previous
      // values.
      try {
         dis.skip(4L);
         dis.readUTF();
         this.backgroundName = dis.readUTF();
         this.bossFile = dis.readUTF();
         dis.readUTF();
         dis.readUTF();
         dis.readUTF();
         // Unsigned byte times 20, so a byte of 3 gives 60.
         this.duration = (long)(dis.read() & 255) * 20L;
         dis.read(this.header);

         dis.readByte();
         this.palette = new short[16];

         for (int i = 0; i < 16; ++i) {
            this.palette[i] = dis.readShort();
         }

         dis.skip(4L);
         // Tile and entry counts are one unsigned byte each, 0 to 255, and each tile is 16 bytes.
         int tileCount = dis.read() & 255;
         this.tiles = new byte[tileCount][16];

         for (int i = 0; i < tileCount; ++i) {
            dis.read(this.tiles[i]);
         }

         dis.skip(4L);
         int entryCount = dis.read() & 255;
         this.entries = new ArchiveEntry[entryCount];

         for (int i = 0; i < entryCount; ++i) {
            this.entries[i] = new ArchiveEntry();
            this.entries[i].read(dis);
         }

         dis.skip(4L);
         // The length is a signed short read just before the bytes it covers.
         this.data = new byte[dis.readShort()];
         dis.read(this.data);
         dis.skip(4L);
         short frameCount = (short)dis.read();
         this.frames = new Frame[frameCount];

         for (int i = 0; i < frameCount; ++i) {
            this.frames[i] = new Frame();
            Frame frame = this.frames[i];
            frame.label = dis.readUTF();
            frame.icon = GameCanvas.instance.loadImage(frame.label);
            dis.read(frame.data);
         }

         dis.skip(4L);
         short spriteCount = (short)dis.read();
         this.sprites = new SpriteDef[spriteCount];

         for (int i = 0; i < spriteCount; ++i) {
            this.sprites[i] = new SpriteDef();
            SpriteDef sprite = this.sprites[i];
            sprite.imageName = dis.readUTF();
            sprite.image = GameCanvas.instance.loadImage(sprite.imageName);
            sprite.animPath = dis.readUTF();
            // A path of one character or less means the sprite has no animation
            if (sprite.animPath.length() > 1) {
               sprite.animation = new SpriteSet();
               sprite.animation.load(sprite.getClass().getResourceAsStream(sprite.animPath));
               sprite.animation.image = sprite.image;
            }
            // Each sprite's fixed data bytes follow its two strings.
            dis.read(sprite.data);
         }
      } catch (IOException e) {
      }

   }

   final short getPayloadSize() {
      // data.length less 8, so load must have filled data first.
      return (short)(this.data.length - 8);
   }
}
