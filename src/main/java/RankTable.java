/**
 * Five ranking rows, best first: scores holds the scores and names the three-letter names. store is
 * the Profile that saves the table.
 */
final class RankTable {
   int[] scores = new int[5];
   String[] names = { "---", "---", "---", "---", "---" };
   Profile store;


   /**
    * The row a score would take, or -1 when it beats none. A score equal to a row's goes below it.
    */
   final int findRank(int score) {
      for (int row = 0; row < this.scores.length; ++row) {
         if (score > this.scores[row]) {
            return row;
         }
      }
      return -1;
   }
}
