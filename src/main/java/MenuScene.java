import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A boss file. It holds the sheet image name (UTF); strength, weapon damage (shorts); bonus score
 * (int); the Frame index of its explosions (byte); the y where it stops coming in (short); its
 * sideways speed (byte); its shot: SpriteDef index in the level archive, updates between volleys,
 * shots per volley, speed and damage (bytes); the updates between weapon attacks (short); then
 * three SpriteSets over the sheet: the body, whose box takes the player's shots and crashes, the
 * weapon, whose box hurts while it plays, and the health bar, one frame per step from empty to
 * full.
 */
final class MenuScene {
   SpriteSet sprite = new SpriteSet();
   SpriteSet weapon = new SpriteSet();
   SpriteSet healthBar = new SpriteSet();
   short strength;
   short damage;
   int bonus;
   int explosionFrame;
   short stopY;
   byte speed;
   byte shot;
   byte shotInterval;
   byte shotCount;
   byte shotSpeed;
   byte shotDamage;
   short weaponInterval;


   final void load(InputStream stream) throws IOException {
      DataInputStream dis = new DataInputStream(stream);
      Image sheet = GameCanvas.instance.loadImage(dis.readUTF());
      this.strength = dis.readShort();
      this.damage = dis.readShort();
      this.bonus = dis.readInt();
      this.explosionFrame = dis.readByte();
      this.stopY = dis.readShort();
      this.speed = dis.readByte();
      this.shot = dis.readByte();
      this.shotInterval = dis.readByte();
      this.shotCount = dis.readByte();
      this.shotSpeed = dis.readByte();
      this.shotDamage = dis.readByte();
      this.weaponInterval = dis.readShort();
      this.sprite.load(dis);
      this.weapon.load(dis);
      this.healthBar.load(dis);
      this.sprite.image = sheet;
      this.weapon.image = sheet;
      this.healthBar.image = sheet;
   }
}
