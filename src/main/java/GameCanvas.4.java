import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    static GameCanvas instance = null;
    private byte state = -1;
    private byte subState = -1;
    private byte nextState2 = -1;
    private boolean running = true;
    public static boolean paused = false;
    public static byte level = 0;
    public static byte difficulty2 = 0;
    MenuScene auxLoader = null;
    BattleScene player = null;
    private Image background = null;
    private int backgroundY = 0;
    short blinkTick = 0;
    ResourceArchive archive = null;
    private short currentIndex = 0;
    private long levelTimer = 0L;
    static byte menuIndex2 = 0;
    Level player2 = null;
    private LevelData levelData = new LevelData();
    private Bullet[] actors = null;
    private Enemy[] bullets = null;
    private Enemy[] particles = null;
    private Bullet2[] bullets2 = null;
    private Bullet[] activeBullets = null;
    private short activeCount = 0;
    private Image[] images = new Image[100];
    private Enemy2[] enemies = new Enemy2[5];
    private TextRenderer smallFont = null;
    private TextRenderer bigFont = null;
    int score = 0;
    static Random random = new Random();
    /**
     * Face 0 and style 0 are system and plain; size 8 is Font.SIZE_SMALL.
     */
    private static Font font = Font.getFont(0, 0, 8);
    static int[] counters = new int[4];
    private short cooldown = 0;
    private byte menuIndex = 0;
    private byte menuCursor = 0;
    private int elapsedTicks = 0;
    private boolean launched = false;
    private String message;
    private boolean busy = false;
    private String[] endingLines = null;
    private String[] helpLines = null;
    private String[] creditLines = null;
    private boolean firstRun = true;
    private byte lifeCount = 2;
    public static boolean dialogOpen;
    private static Image dialogImage;
    private static int dialogIndex;
    private static String[] characterNames;
    private static int[] storyIds;
    private int screenWidth = 240;
    private int screenHeight = 320;
    /**
     * Taken from the shared small font, which all text layout here uses.
     */
    private int fontHeight = (short)this.font.getHeight();
    private int colorCode;
    private SpriteSet effects;
    private String[] stageTitles;
    private int cursorX;
    private int cursorY;
    private short screenWidth2;
    boolean active;
    private Image aboutImage;
    private boolean ready;
    private String dialogueText;
    private int shieldCount;

    final Bullet nextSpare() {
        if (this.activeCount > 0) {
            int n = 0;
            Bullet bullet = this.activeBullets[0];
            // Scans from slot 0 while the bullet sits lower than 20 px above the player's y. It
            // stops at the first one at or above that line, or when n reaches activeCount. It
            // returns the last bullet read: with activeCount 3 and none above the line, that is
            // slot 2.
            while (bullet.body.position.y.getValue() > this.player2.y.getValue() - 20 && n < this.activeCount) {
                bullet = this.activeBullets[n++];
            }
            return bullet;
        }
        // Null only when there are no active bullets.
        return null;
    }

    /**
     * Nulls every image slot so the images can be collected.
     */
    private void clearImages2() {
        int n = 0;
        while (n < this.images.length) {
            this.images[n] = null;
            ++n;
        }
    }

    /**
     * Drops references so System.gc() can reclaim them. The Level object survives unless busy is
     * set, which lets loadGame reuse it.
     */
    private void releaseAll() {
        this.player = null;
        this.auxLoader = null;
        this.background = null;
        if (this.busy) {
            this.player2 = null;
        }
        this.bullets = null;
        this.actors = null;
        this.particles = null;
        this.archive = null;
        this.bullets2 = null;
        this.activeBullets = null;
        this.clearCache();
        this.helpLines = null;
        System.gc();
    }

    /**
     * Frees the image cache without touching stage objects or the Level.
     */
    private void unloadStage() {
        this.clearImages2();
        this.clearCache();
        System.gc();
    }

    private int loadGame() {
        try {
            this.actors = new Bullet[1];
            this.bullets = new Enemy[256];
            this.particles = new Enemy[128];
            this.bullets2 = new Bullet2[30];
            this.activeBullets = new Bullet[1];
            this.activeCount = 0;
            for (int i = 0; i < this.actors.length; ++i) {
                this.actors[i] = new Bullet();
            }
            for (int i = 0; i < this.bullets.length; ++i) {
                this.bullets[i] = new Enemy();
                this.bullets[i].index = (short)i;
            }
            for (int i = 0; i < this.particles.length; ++i) {
                this.particles[i] = new Enemy();
            }
            this.archive = new ResourceArchive();
            this.archive.load(this.getClass().getResourceAsStream("/c4.b"));
            this.archive.frameDelay = 5L;
            this.background = this.loadImage(this.archive.backgroundPath);
            this.backgroundY = 0;
            // A Level that is still present (releaseAll keeps it unless busy) is restarted with
            // start(false). A new one gets freshly reset LevelData.
            if (this.player2 == null) {
                this.player2 = new Level();
                this.levelData.reset();
                this.player2.setLevelData(this.levelData);
                this.player2.start(true);
            } else {
                this.player2.start(false);
            }
            for (int i = 0; i < this.bullets2.length; ++i) {
                this.bullets2[i] = new Bullet2();
            }
            // The image slots are fixed. paintGame reads 0, 1, 3, 4, 5, 21 and 22 by index, so the
            // indices must stay in step.
            this.images[1] = this.loadImage("/hud_b.png");
            this.images[2] = this.loadImage("/num.png");
            this.images[0] = this.loadImage("/hud_health.png");
            this.images[3] = this.loadImage("/hud_pts.png");
            this.images[4] = this.loadImage("/ball_false.png");
            this.images[5] = this.loadImage("/ball_true.png");
            this.images[7] = this.loadImage("/b1.png");
            this.images[8] = this.loadImage("/b1.png");
            this.images[9] = this.loadImage("/p1.png");
            this.images[10] = this.loadImage("/p1.png");
            this.images[22] = this.loadImage("/life.png");
            String[] nArray = new String[]{"/loli_1_l.png", "/loli_2_l.png", "/loli_3_l.png"};
            // getCharacterIndex must return 0 to 2 to index the three portraits.
            int n = this.player2.getCharacterIndex();
            this.images[21] = this.loadImage(nArray[n]);
            this.smallFont = new TextRenderer();
            this.smallFont.init("0123456789=", 8, 8, -1, this.loadImage("/num.png"));
            this.bigFont = new TextRenderer();
            this.bigFont.init("0123456789/", 16, 25, -1, this.loadImage("/num_big.png"));
            for (int i = 0; i < this.enemies.length; ++i) {
                this.enemies[i] = new Enemy2();
            }
            this.auxLoader = new MenuScene();
            // The name has no leading slash, so Class.getResourceAsStream resolves it against this
            // class's package. With lifeCount 2 it reads "b3.b".
            this.auxLoader.load(this.getClass().getResourceAsStream(new StringBuffer().append("b").append(this.lifeCount + 1).append(".b").toString()));
            this.player = new BattleScene();
            this.player.init(this.auxLoader, (byte)0);
        }
        catch (IOException iOException) {
        }
        System.currentTimeMillis();
        this.currentIndex = this.archive.getStartIndex();
        // The archive duration is scaled by 20 to give the level timer.
        this.levelTimer = this.archive.durations[this.currentIndex] * 20;
        this.subState = 33;
        this.menuCursor = 0;
        paused = false;
        this.elapsedTicks = 0;
        // The score is zeroed only on a first run, so it carries over between stages otherwise.
        if (this.firstRun) {
            this.score = 0;
        }
        Bullet.timer = 200;
        this.busy = false;
        this.ready = true;
        // Always returns 100.
        return 100;
    }

    private void loadSaveData() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/g.b");
            this.levelData.load(inputStream, menuIndex2);
            this.effects.loadLevel(menuIndex2);
            return;
        }
        catch (Exception exception) {
            // Any failure while loading save data is ignored and leaves the level data as it was.
            return;
        }
    }

    private void paintCredits(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        // Wrapped once and cached; later paints reuse the lines.
        if (this.creditLines == null) {
            this.creditLines = this.wrapText("失落的维京战机\n示例工作室\n客服电话 ：\n000-00000000\n客服邮箱：\nservice@studio.example", 196, 0, font);
        }
        int n = 0;
        while (n < this.creditLines.length) {
            // Anchor 20 is TOP | LEFT; the lines are 20 px apart.
            graphics.drawString(this.creditLines[n], 20, 20 + n * 20, 20);
            ++n;
        }
        graphics.drawString("\u8fd4\u56de", 238, 318, 40);
    }

    /**
     * Draws a black copy offset by (1, 1) first, then the coloured text over it, so the shadow
     * stays behind.
     */
    private static void drawOutlinedText(Graphics graphics, String s, int n, int n2, int n3, int n4, int n5) {
        graphics.setColor(0);
        graphics.drawString(s, n + 1, n2 + 1, n5);
        graphics.setColor(n3);
        graphics.drawString(s, n, n2, n5);
    }

    private void paintGame(Graphics graphics) {
        graphics.drawImage(this.background, 0, this.backgroundY, 20);
        // A second copy is drawn one image height above the first, so the area above backgroundY
        // is still covered while the background scrolls down.
        graphics.drawImage(this.background, 0, this.backgroundY - this.background.getHeight(), 20);
        // Fills the screen white on one tick in four ((blinkTick & 3) == 0) while header flag 109
        // is set and the reader has not finished. Nothing flashes while paused or while a dialog
        // is open.
        if (this.player2.data.header[109] == 1 && !this.player2.data.reader.finished && (this.blinkTick & 3) == 0 && !paused && !dialogOpen) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
        }
        Graphics graphics2 = graphics;
        GameCanvas gameCanvas = this;
        int n = 0;
        // The last slot of actors is left out of this pass.
        while (n < gameCanvas.actors.length - 1) {
            if (gameCanvas.actors[n].visible) {
                gameCanvas.actors[n].paint(graphics2);
            }
            ++n;
        }
        if (this.subState == 35 && this.player != null && !this.player.finished) {
            BattleScene battleScene = this.player;
            graphics2 = graphics;
            switch (battleScene.mode) {
                case 0: 
                case 2: {
                    if (battleScene.target == null || battleScene.target.sprite == null) break;
                    battleScene.target.sprite.paint(graphics2);
                    break;
                }
                case 1: {
                    if (battleScene.target == null || battleScene.target.sprite == null) break;
                    battleScene.target.sprite.paint(graphics2);
                    if (battleScene.target.healthBar.hidden) break;
                    battleScene.target.healthBar.paint(graphics2);
                    break;
                }
            }
        }
        graphics2 = graphics;
        gameCanvas = this;
        n = 0;
        while (n < gameCanvas.enemies.length) {
            if (!gameCanvas.enemies[n].hidden) {
                Enemy2 enemy2 = gameCanvas.enemies[n];
                // Switches sprite frame every two ticks: ticks 0-1 use frame 0, ticks 2-3 use
                // frame 1.
                int frame = instance.blinkTick % 4 < 2 ? 0 : 1;
                graphics2.drawImage(enemy2.sprites[frame], enemy2.position.x.getValue(), enemy2.position.y.getValue(), 20);
            }
            ++n;
        }
        graphics2 = graphics;
        gameCanvas = this;
        n = 0;
        while (n < gameCanvas.bullets2.length) {
            if (!gameCanvas.bullets2[n].done) {
                gameCanvas.bullets2[n].paint(graphics2);
            }
            ++n;
        }
        graphics2 = graphics;
        gameCanvas = this;
        Enemy enemy = null;
        n = 0;
        int n2 = 0;
        while (n2 < gameCanvas.bullets.length) {
            if ((enemy = gameCanvas.bullets[n2]).alive) {
                enemy.paint(graphics2, 17);
            }
            ++n2;
        }
        n2 = 0;
        while (n2 < gameCanvas.particles.length) {
            if ((enemy = gameCanvas.particles[n2]).alive) {
                enemy.paint(graphics2, 33);
            }
            ++n2;
        }
        if (this.player2.lives >= 0) {
            this.player2.paint(graphics);
        }
        Graphics graphics3 = graphics;
        GameCanvas gameCanvas2 = this;
        graphics3.drawImage(gameCanvas2.images[1], 188, 293, 20);
        // Shared static target used by the TextRenderer draws that follow.
        TextRenderer.graphics = graphics3;
        graphics3.drawImage(gameCanvas2.images[21], 5, 281, 20);
        if (gameCanvas2.player2.upgrades[2] <= 1) {
            gameCanvas2.smallFont.drawString(new StringBuffer().append("=").append(gameCanvas2.player2.upgrades[2] + 1).toString(), 202, 296);
        } else {
            // At higher levels the number is replaced by a 32x8 window onto the digit strip.
            // Drawing the strip at x 122 puts the window 80 px into it, which is the eleventh 8 px
            // cell onward.
            graphics3.setClip(202, 296, 32, 8);
            graphics3.drawImage(gameCanvas2.smallFont.fontImage, 122, 296, 20);
            // The clip is reset, or every later HUD draw would be cut to the 32x8 window.
            graphics3.setClip(0, 0, 240, 320);
        }
        if (gameCanvas2.player2.charges != gameCanvas2.player2.getMaxCharges()) {
            gameCanvas2.smallFont.drawString(new StringBuffer().append("=").append(gameCanvas2.player2.charges).toString(), 202, 309);
        } else {
            // Same strip window as above, shown when charges equal the maximum.
            graphics3.setClip(202, 309, 32, 8);
            graphics3.drawImage(gameCanvas2.smallFont.fontImage, 122, 309, 20);
            graphics3.setClip(0, 0, 240, 320);
        }
        graphics3.drawImage(gameCanvas2.images[0], 0, 277, 20);
        int n3 = gameCanvas2.player2.health;
        int n4 = gameCanvas2.player2.getMaxHealth();
        int n5 = 0;
        while (n5 < n4) {
            int n6 = n5 < n3 ? 5 : 4;
            // Filled pip (image 5) for each point of health held, empty pip (image 4) for the
            // rest. Pip i is at x 60 + 16 * i, so pip 2 is at 92.
            graphics3.drawImage(gameCanvas2.images[n6], 65 + (n5 << 4) - 5, 310, 20);
            ++n5;
        }
        // Lives can go negative, and the player is only painted at 0 or more. Clamping keeps the
        // icon loop from running a negative count.
        n4 = Math.max(gameCanvas2.player2.lives, 0);
        n5 = 0;
        while (n5 < n4) {
            graphics3.drawImage(gameCanvas2.images[22], 47 + n5 * 10, 291, 20);
            ++n5;
        }
        graphics3.drawImage(gameCanvas2.images[3], 171, 0, 20);
        TextRenderer textRenderer = gameCanvas2.smallFont;
        int n7 = gameCanvas2.score;
        textRenderer.drawChars(String.valueOf(n7).toCharArray(), 187, 10, false);
        // The stage title shows for the first 60 ticks. stageTitles needs an entry for the current
        // level.
        if (this.elapsedTicks < 60) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xFFDC1C);
            graphics.drawString(this.stageTitles[level], 120, 160, 17);
        }
        if (dialogOpen) {
            graphics3 = graphics;
            gameCanvas2 = this;
            if (dialogOpen) {
                n4 = 0xD9BB7A;
                try {
                    if (dialogImage == null) {
                        dialogImage = Image.createImage("/duihuakuang.png");
                    }
                }
                catch (Exception exception) {
                }
                String s = "";
                // colorCode picks the speaker; code 2 takes the name from characterNames by
                // menuIndex2.
                switch (n7 = gameCanvas2.colorCode) {
                    case 1: {
                        s = "\u866b\u65cf\u9996\u9886";
                        break;
                    }
                    case 2: {
                        s = characterNames[menuIndex2];
                        break;
                    }
                    case 3: {
                        s = "\u5e7d\u80fd\u53cd\u6d3e";
                        break;
                    }
                    case 4: {
                        s = "\u5854\u8428\u8fbe";
                        break;
                    }
                    case 5: {
                        s = "\u8499\u65af\u514b";
                    }
                }
                if (n7 == 2) {
                    System.out.println(new StringBuffer().append("tellname = ").append(s).toString());
                }
                graphics3.setFont(font);
                gameCanvas2.drawImageRegion(graphics3, dialogImage, 0, gameCanvas2.screenHeight - dialogImage.getHeight(), -1, dialogImage.getHeight(), 0, 0);
                // The text box is ten widths of the given character wide, centred by halving the
                // leftover width, and two font lines tall. With fontHeight 16 and screenHeight
                // 320, top = (42 - 32) / 2 + 270 = 275.
                gameCanvas2.drawDialogText(graphics3, gameCanvas2.dialogLines[dialogIndex], n4, gameCanvas2.screenWidth - gameCanvas2.font.charWidth('\u54c8') * 10 >> 1, (42 - (gameCanvas2.fontHeight << 1) >> 1) + gameCanvas2.screenHeight - 50, gameCanvas2.font.charWidth('\u54c8') * 10, gameCanvas2.fontHeight << 1);
                graphics3.setColor(-1);
                // The speaker name uses the same offset but 25 px higher: 250 in the example
                // above.
                graphics3.drawString(new StringBuffer().append(s).toString(), 15, (42 - (gameCanvas2.fontHeight << 1) >> 1) + gameCanvas2.screenHeight - 75, 0);
            }
        }
        if (paused) {
            this.paintPause(graphics);
        }
        // Fires once at tick 2120 on levels below 4. Stepping elapsedTicks first means the
        // equality no longer holds on the next paint. storyIds is indexed by level, so it needs an
        // entry for every level up to 4.
        if (this.elapsedTicks == 2120 && level < 4) {
            ++this.elapsedTicks;
            this.startDialog(storyIds[level]);
            return;
        }
        // Level 4 starts its story dialog on the very first tick instead.
        if (level == 4 && this.elapsedTicks == 0) {
            ++this.elapsedTicks;
            this.startDialog(storyIds[level]);
            return;
        }
    }

    private void paintScreen(Graphics graphics) {
        int n;
        Graphics graphics2;
        GameCanvas gameCanvas;
        switch (this.subState) {
            case 100: {
                graphics.setColor(0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                this.drawImageRegion(graphics, this.aboutImage, -1, -1, -1, -1, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString("\u8fdb\u5165", 2, 318, 36);
                return;
            }
            case 35: {
                this.paintGame(graphics);
                return;
            }
            case 39: {
                this.paintList(graphics, 1);
                return;
            }
            case 38: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("\u8fd4\u56de", 235, 315, 40);
                this.paintInfo(graphics);
                return;
            }
            case 33: {
                this.paintGame(graphics);
                return;
            }
            case 32: {
                graphics2 = graphics;
                gameCanvas = this;
                String string2 = " -= \u5168\u5267\u7ec8 =-";
                if (gameCanvas.endingLines == null) {
                    gameCanvas.endingLines = gameCanvas.wrapText("\u7279\u96f7\u897f\u7684\u7ef4\u4eac\u6218\u961f\u6d88\u706d\u4e86\u90aa\u6076\u7684\u5854\u8428\u8fbe\u548c\u88ab\u86ca\u60d1\u7684\u8499\u65af\u514b\uff0c\u4eba\u7c7b\u548c\u5e7d\u80fd\u754c\u7684\u540c\u76df\u6700\u7ec8\u5f97\u4ee5\u5b9e\u73b0\uff0c\u5e7d\u80fd\u65cf\u7528\u4ed6\u4eec\u5f3a\u5927\u7684\u79d1\u6280\u5e2e\u52a9\u4eba\u7c7b\u53d1\u5c55\u58ee\u5927\uff0c\u5728\u6d69\u701a\u7684\u661f\u7a7a\u4e2d\uff0c\u4e24\u5927\u79cd\u65cf\u5171\u540c\u8d70\u5411\u66f4\u8f89\u714c\u7684\u9636\u68af\u2026\u2026", 196, 0, font);
                }
                // The ending reuses screenWidth2 as a scroll offset. It moves up 2 px on every
                // paint until it reaches the floor s below.
                gameCanvas.screenWidth2 = (short)(gameCanvas.screenWidth2 - 2);
                graphics2.setColor(0);
                graphics2.fillRect(0, 0, 240, 320);
                graphics2.setFont(font);
                n = font.getHeight() + 2;
                // The floor is minus the total text height. With 10 lines and a 14 px font it is
                // -(16 * 10) = -160.
                short s = (short)(-(font.getHeight() + 2) * gameCanvas.endingLines.length);
                if (gameCanvas.screenWidth2 < s) {
                    gameCanvas.screenWidth2 = s;
                }
                // The clip stops one line height above the bottom, so the scrolling text never
                // covers the soft key labels drawn after the clip is reset.
                graphics2.setClip(0, 0, 240, 320 - font.getHeight() - 2);
                graphics2.setColor(0xFFFFFF);
                // Every line is left-aligned at the x that centres the first line.
                int n2 = (240 - font.stringWidth(gameCanvas.endingLines[0])) / 2;
                int n3 = 0;
                while (n3 < gameCanvas.endingLines.length) {
                    GameCanvas.drawOutlinedText(graphics2, gameCanvas.endingLines[n3], n2, gameCanvas.screenWidth2 + n * n3, 0xFFFFFF, 0, 20);
                    ++n3;
                }
                GameCanvas.drawOutlinedText(graphics2, string2, 120, gameCanvas.screenWidth2 + n * (n3 + 6), 0xFFFFFF, 0, 17);
                // The closing text appears only once the scroll has stopped at the floor.
                if (gameCanvas.screenWidth2 == s) {
                    graphics2.drawString(gameCanvas.dialogueText, 120, gameCanvas.screenWidth2 + n * (n3 + 6) + 30, 17);
                }
                graphics2.setClip(0, 0, 240, 320);
                graphics2.drawString("\u7ee7\u7eed\u6e38\u620f", 2, 318, 36);
                graphics2.drawString("\u8fdb\u5165\u6392\u884c", 238, 318, 40);
                return;
            }
            case 41: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("\u4fdd\u5b58\u6210\u529f", 120, 170, 33);
                graphics.drawString("\u8fdb\u5165\u4e0b\u4e00\u5173", 238, 318, 40);
                return;
            }
            case 36: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("\u6e38\u620f\u7ed3\u675f\uff01", 120, 40, 17);
                graphics.drawString("\u518d\u6b21\u7ee7\u7eed\u672c\u5173\uff1f", 120, 65, 17);
                graphics.drawString("\u786e\u8ba4", 2, 318, 36);
                graphics.drawString("\u53d6\u6d88", 238, 318, 40);
                return;
            }
            case 40: {
                graphics.setFont(font);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?", 120, 135, 33);
                graphics.drawString("\u786e\u5b9a", 5, 315, 36);
                graphics.drawString("\u8fd4\u56de", 235, 315, 40);
                return;
            }
            case 37: {
                graphics.setFont(font);
                graphics.drawImage(this.images[0], 0, 0, 20);
                graphics.setFont(font);
                this.drawMenu(graphics, new String[]{"\u8840\u91cf\u4e0a\u9650", "\u70b8\u5f39\u4e0a\u9650", "\u751f\u547d\u4e0a\u9650", "\u706b\u529b\u5347\u7ea7"}, this.menuIndex);
                graphics2 = graphics;
                gameCanvas = this;
                graphics2.setColor(0xFFFFFF);
                switch (gameCanvas.menuIndex) {
                    case 0: {
                        graphics2.drawString("\u76ee\u524d\u8840\u91cf\u4e0a\u9650", 77, 39, 20);
                        graphics2.drawString(String.valueOf(gameCanvas.player2.getHealthLimit() - 1), 77, 56, 20);
                        break;
                    }
                    case 1: {
                        graphics2.drawString("\u76ee\u524d\u70b8\u5f39\u4e0a\u9650", 77, 39, 20);
                        graphics2.drawString(String.valueOf(gameCanvas.player2.getMaxCharges()), 77, 56, 20);
                        break;
                    }
                    case 2: {
                        graphics2.drawString("\u76ee\u524d\u751f\u547d\u4e0a\u9650", 77, 39, 20);
                        graphics2.drawString(String.valueOf(gameCanvas.player2.lives + 1), 77, 56, 20);
                        break;
                    }
                    case 3: {
                        graphics2.drawString("\u76ee\u524d\u706b\u529b\u7b49\u7ea7", 77, 39, 20);
                        graphics2.drawString(String.valueOf(gameCanvas.player2.upgrades[2] + 1), 77, 56, 20);
                        break;
                    }
                    case 4: {
                        graphics2.drawString(gameCanvas.launched ? "\u5956\u52b1\u5173\u5df2\u542f\u52a8" : "\u5956\u52b1\u5173\u672a\u542f\u52a8", 72, 34, 20);
                        break;
                    }
                    case 5: {
                        graphics2.drawString("\u542f\u52a8\u8d85\u7ea7\u53d8\u8eab", 72, 34, 20);
                        graphics2.drawString("\u672a\u77e5\u79d2\u540e\u5173\u95ed", 72, 54, 20);
                        break;
                    }
                    case 6: {
                        graphics2.drawString("\u76ee\u524d\u62a4\u7f69\u6570\u91cf", 72, 34, 20);
                        graphics2.drawString(new StringBuffer().append(gameCanvas.shieldCount).toString(), 72, 54, 20);
                    }
                }
                graphics.setColor(0xFFFFFF);
                graphics.drawString(new StringBuffer().append("\u79ef\u5206\uff1a").append(String.valueOf(this.score)).toString(), 80, 113, 20);
                if (this.helpLines == null) {
                    this.buildHelpLines();
                }
                n = this.font.getHeight();
                graphics.setColor(0xFFFFFF);
                int n4 = 0;
                while (n4 < this.helpLines.length) {
                    if (this.helpLines[n4] != null) {
                        graphics.drawString(this.helpLines[n4], 12, 140 + n * n4, 20);
                    }
                    ++n4;
                }
                // Post-decrement: a cooldown of N shows the message on N + 1 paints. The counter
                // keeps falling on every later paint.
                if (this.cooldown-- >= 0) {
                    graphics.drawImage(this.images[4], 120, 120, 3);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(this.message, 120, 111, 17);
                    return;
                }
                return;
            }
            case 34: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(new StringBuffer().append("\u79ef\u5206\uff1a").append(this.score).toString(), 120, 170, 33);
                graphics.drawString("\u4fdd\u5b58\u6e38\u620f", 0, 318, 36);
                graphics.drawString("\u8fdb\u5165\u4e0b\u4e00\u5173", 238, 318, 40);
                return;
            }
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        if (this.player2 != null) {
            this.player2.pause();
        }
        GameCanvas.stopSound();
        // Only the in-game substates 33 and 35 set the pause flag when the canvas is hidden.
        if (this.state == 3 && (this.subState == 35 || this.subState == 33)) {
            paused = true;
        }
        // In state 2 the state pair being left is recorded in cursorX and cursorY, then the screen
        // switches to substate 50. Substates 50, 121 and 122 are left alone, so a second hide does
        // not overwrite the recorded pair.
        if (this.state == 2 && this.subState != 50 && this.subState != 121 && this.subState != 122) {
            this.cursorX = this.state;
            this.cursorY = this.subState;
            int n = 50;
            int n2 = 2;
            GameCanvas gameCanvas = this;
            gameCanvas.changeState(n2, n, false);
            System.out.println("\u4e3b\u83dc\u5355\u6682\u505c");
        }
    }

    final void stop2() {
        // Clears the flag that keeps the game thread running.
        this.running = false;
    }
}
