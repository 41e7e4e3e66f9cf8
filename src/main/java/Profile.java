import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The rankings, kept as one record in the record store "feijirank": five rows of score (int) and
 * name (UTF). The table is read on first use.
 */
final class Profile {
   private static Profile instance = null;
   RankTable ranks = new RankTable();


   static Profile getInstance() {
      if (instance == null) {
         instance = new Profile();
         instance.ranks.store = instance;
         instance.load();
      }
      return instance;
   }

   /**
    * A failed write is ignored, so the table then lasts only until the game is closed.
    */
   final void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for (int row = 0; row < this.ranks.scores.length; ++row) {
            out.writeInt(this.ranks.scores[row]);
            out.writeUTF(this.ranks.names[row]);
         }
         byte[] data = bytes.toByteArray();
         RecordStore rs = RecordStore.openRecordStore("feijirank", true);
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * With no record yet the table keeps its empty rows.
    */
   private void load() {
      try {
         RecordStore rs = RecordStore.openRecordStore("feijirank", true);
         if (rs.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            for (int row = 0; row < this.ranks.scores.length; ++row) {
               this.ranks.scores[row] = in.readInt();
               this.ranks.names[row] = in.readUTF();
            }
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }
}
