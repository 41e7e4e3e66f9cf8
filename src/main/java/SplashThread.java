import java.io.IOException;

/**
 * Loads the next boss of the final level while play goes on: "b" + (bossIndex + 1) + ".b", a
 * MenuScene, and a BattleScene for it. It then hands both to the canvas, gives the boss its actor
 * slot and sets active again, so the battle resumes.
 */
final class SplashThread extends Thread {
   private GameCanvas canvas;


   SplashThread(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      try {
         MenuScene scene = new MenuScene();
         scene.load(this.getClass().getResourceAsStream(new StringBuffer().append("b").append(GameCanvas.getBossIndex(this.canvas) + 1).append(".b").toString()));
         BattleScene battle = new BattleScene();
         battle.init(scene, (byte)0);
         this.canvas.boss = scene;
         this.canvas.battle = battle;
         GameCanvas.placeBossActor(this.canvas);
         this.canvas.active = true;
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
