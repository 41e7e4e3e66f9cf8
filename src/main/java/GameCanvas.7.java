import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Only the first four entries appear in the upgrade prompts.
     */
    private static int[] thresholds = {10000, 10000, 20000, 20000, 50000, 20000, 1};
    /**
     * 当前游戏实例
     */
    static GameCanvas instance = null;
    private byte state = -1;
    private byte subState = -1;
    private byte pendingState = -1;
    private byte nextState = -1;
    private byte nextState2 = -1;
    private byte nextSubState = -1;
    public static boolean paused = false;
    public static byte level = 0;
    public static byte difficulty2 = 0;
    MenuScene auxLoader = null;
    BattleScene player = null;
    private Image background = null;
    private int backgroundY = 0;
    short blinkTick = 0;
    /**
     * 关卡资源文件
     */
    ResourceArchive levelData = null;
    private short currentIndex = 0; // 当前关卡文件扫描位置
    private long levelTimer = 0L; // 当前关卡下一次生成的时刻
    static byte menuIndex2 = 0;
    /**
     * 玩家对象
     */
    Level hero = null;
    private LevelData config = new LevelData();
    private Bullet[] actors = null;
    private Enemy[] bullets = null;
    private Enemy[] particles = null;
    private Bullet2[] bullets2 = null;
    private Bullet[] activeBullets = null;
    private short activeCount = 0;
    /**
     * 图片
     */
    private Image[] images = new Image[100];
    private Enemy2[] enemies = new Enemy2[5];

    private TextRenderer smallFont = null;
    private TextRenderer bigFont = null;
    /* 玩家分数 */
    int score = 0;
    static Random random = new Random();
    private static Font font = Font.getFont(0, 0, 8);

    static int[] counters = new int[4];
    // 碰撞计算缓冲区
    private static int[] boxA = new int[4];
    private static int[] boxB = new int[4]; // 碰撞计算的第二个缓冲区
    private short cooldown = 0;
    private byte menuIndex = 0;
    private byte direction = 0;
    private byte menuCursor = 0;
    private int elapsedTicks = 0;
    private boolean busy = false;
    private boolean loading = false;
    private String[] helpLines = null;
    private boolean firstRun = true;
    private byte lifeCount = 2;
    public static boolean dialogOpen;
    private int buttonHold;
    private byte[] keysA;
    private byte[] colLookup;
    private byte keyCursor;
    private boolean hasSave;
    private int bonusCount;
    private boolean fullScreen;
    boolean active;
    private Image aboutImage;
    private boolean ready;

    /**
     * 加载关于界面图片
     */
    private void loadAboutImage(int frame) {
        try {
            // For example, frame 2 loads "/about2.png". If loading fails, the previous image
            // stays.
            aboutImage = Image.createImage(new StringBuffer().append("/about").append(frame).append(".png").toString());
        } catch (Exception e) {
        }
    }

    /**
     * Levels above 4 are rejected with an exception before any transition starts.
     */
    private void beginTransition() {
        if (level > 4) {
            throw new RuntimeException();
        }
        firstRun = false;
        // Moves to state 3 after 30 ticks with the loading flag set.
        pushState(3, 30, true);
    }

    protected final void keyReleased(int keyCode) {
        switch (state) {
            case 2:
                if (hasSave) {
                    Constants.speedFactor = 8;
                } else {
                    Constants.speedFactor = 7;
                }
                switch (subState) {
                    case 23:
                        switch (keyCode) {
                            case -3:
                            case KEY_NUM4:
                                direction = 0;
                                keyCursor--;
                                // wrapByte keeps the cursor within 0 to speedFactor-1 before it
                                // indexes the table. That range is 0 to 7 with a save (keysA) and
                                // 0 to 6 without (colLookup).
                                keyCursor =
                                        GameCanvas.wrapByte((byte) 0, keyCursor, (byte) (Constants.speedFactor - 1));
                                menuIndex = hasSave ? keysA[keyCursor] : colLookup[keyCursor];
                                keyCursor =
                                        GameCanvas.wrapByte((byte) 0, keyCursor, (byte) (Constants.speedFactor - 1));
                                return;
                            case -4:
                            case KEY_NUM6:
                                direction = 0;
                                keyCursor++;
                                keyCursor =
                                        GameCanvas.wrapByte((byte) 0, keyCursor, (byte) (Constants.speedFactor - 1));
                                menuIndex = hasSave ? keysA[keyCursor] : colLookup[keyCursor];
                                keyCursor =
                                        GameCanvas.wrapByte((byte) 0, keyCursor, (byte) (Constants.speedFactor - 1));
                        }
                        break;
                    case 32:
                        switch (keyCode) {
                            case -2:
                                // A hold is only armed while bonusCount is below 9.
                                if (bonusCount < 9) {
                                    buttonHold = 1;
                                }
                                break;
                        }
                }
                break;
            case 3:
                // Releasing a direction clears its held flag. Index 0 is paired with key 2, 1 with
                // key 8, 2 with key 4 and 3 with key 6.
                switch (keyCode) {
                    case -4:
                    case KEY_NUM6:
                        hero.keysHeld[3] = false;
                        break;
                    case -3:
                    case KEY_NUM4:
                        hero.keysHeld[2] = false;
                        break;
                    case -2:
                    case KEY_NUM8:
                        hero.keysHeld[1] = false;
                        break;
                    case -1:
                    case KEY_NUM2:
                        hero.keysHeld[0] = false;
                        break;
                }
                break;
        }
    }

    // 每帧更新：按关卡数据生成敌人，移动所有对象并做碰撞检测
    private void updateGame() {
        Bullet.tickCounter--;
        if (level != 4) {
            if (currentIndex >= 0 && elapsedTicks >= levelTimer) {
                // 每条生成记录占 8 字节：时刻、类型、数量、x 步长、y 步长、变体、x、y
                byte type = levelData.data[currentIndex + 1];
                byte count = levelData.data[currentIndex + 2];
                byte stepX = levelData.data[currentIndex + 3];
                byte stepY = levelData.data[currentIndex + 4];
                byte variant = levelData.data[currentIndex + 5];
                // Stored coordinates are doubled, so a byte of 40 places the first spawn at 80.
                short x = (short) (2 * levelData.data[currentIndex + 6]);
                short y = (short) (2 * levelData.data[currentIndex + 7]);
                // A record of type 0 with a count of 1 marks its single spawn as solo.
                boolean solo = type == 0 && count == 1;
                // If every actor slot is busy, that instance is dropped, but x and y still advance
                // by the step. The later members of the group keep their spacing.
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < actors.length; j++) {
                        // Spawn records are read backwards, eight bytes apiece, from the end of
                        // the payload toward the start. A negative currentIndex means the script
                        // is spent and nothing more spawns. Level 4 never runs the script.
                        Bullet actor = actors[j];
                        if (!actor.active) {
                            actor.spawn(levelData.enemyDefs[type], variant);
                            actor.motion.position.set(x, y);
                            actor.solo = solo;
                            break;
                        }
                    }
                    x += stepX;
                    y += stepY;
                }
                currentIndex -= 8;
                if (currentIndex >= 0) {
                    // The timing byte is signed and is scaled by 20 against elapsedTicks. For
                    // example, 15 gives tick 300.
                    levelTimer = levelData.data[currentIndex] * 20;
                }
            }
        }
        for (int i = 0; i < particles.length; i++) {
            Enemy shot = particles[i];
            if (shot.active) {
                shot.update();
            }
        }
        for (int i = 0; i < bullets.length; i++) {
            Enemy shot = bullets[i];
            if (shot.active) {
                shot.update();
            }
        }
        activeCount = 0;
        for (int i = 0; i < actors.length; i++) {
            Bullet actor = actors[i];
            if (actor.active) {
                activeBullets[activeCount++] = actor;
                // The last actor slot goes into activeBullets but is never updated or hit-tested
                // in this loop.
                if (i != actors.length - 1) {
                    actor.update();
                    actor.getBounds(counters);
                    for (int j = 0; j < particles.length; j++) {
                        Enemy shot = particles[j];
                        if (shot.active && actor.active) {
                            shot.getBounds(boxA);
                            if (intersects(counters, boxA)) {
                                actor.hit(shot.damage);
                                shot.remove();
                                // The & 0xff reads the reward byte as unsigned, so 0 to 255 points
                                // are added per kill.
                                score += shot.def.stats[11] & 0xff;
                                // The effect is drawn 47 pixels above the shot's position.
                                spawnEffect(shot.def.stats[10], (short) shot.position.x.get(),
                                        (short) (shot.position.y.get() - 47));
                            }
                        }
                    }
                    // The bomb box is written into boxA only after the shot loop, because that
                    // loop overwrites boxA for every particle.
                    boolean bombActive = hero.getBombBounds(boxA);
                    if (actor.active && bombActive && intersects(counters, boxA)) {
                        actor.hit(hero.bombDamage);
                    }
                }
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].dead) {
                Enemy2 enemy = enemies[i];
                if (enemy.bounceTicks > 0) {
                    if (enemy.delay > 0) {
                        // While delayed, an enemy that rises above bounds[3] ends its delay at
                        // once and starts bouncing.
                        if (enemy.position.y.get() < enemy.bounds[3]) {
                            enemy.delay = 0;
                        } else {
                            enemy.delay--;
                        }
                    } else {
                        // 在边界内反弹
                        if (enemy.position.x.get() <= enemy.bounds[0]) {
                            enemy.position.x.set(enemy.bounds[0]);
                            enemy.velocity.x.negate();
                        }
                        if (enemy.position.x.get() >= enemy.bounds[2]) {
                            enemy.position.x.set(enemy.bounds[2]);
                            enemy.velocity.x.negate();
                        }
                        if (enemy.position.y.get() <= enemy.bounds[1]) {
                            enemy.position.y.set(enemy.bounds[1]);
                            enemy.velocity.y.negate();
                        }
                        if (enemy.position.y.get() >= enemy.bounds[3]) {
                            enemy.position.y.set(enemy.bounds[3]);
                            enemy.velocity.y.negate();
                        }
                        enemy.bounceTicks--;
                    }
                    enemy.position.add(enemy.velocity);
                } else {
                    enemy.position.add(enemy.velocity);
                    // Non-bouncing enemies die once they are a full frame's width or height
                    // outside the 240x320 area.
                    if (enemy.position.x.get() < -enemy.frames[0].getWidth()
                            || enemy.position.x.get() > 240 + enemy.frames[0].getWidth()
                            || enemy.position.y.get() < -enemy.frames[0].getHeight()
                            || enemy.position.y.get() > 320 + enemy.frames[0].getHeight()) {
                        enemy.dead = true;
                    }
                }
            }
        }
        hero.update();
        hero.getBounds(counters);
        for (int i = 0; i < enemies.length; i++) {
            Enemy2 enemy = enemies[i];
            if (!enemy.dead) {
                boxA[0] = enemy.position.x.get();
                boxA[1] = enemy.position.y.get();
                boxA[2] = enemy.frames[0].getWidth();
                boxA[3] = enemy.frames[0].getHeight();
                if (intersects(counters, boxA)) {
                    hero.hit(enemy.damage);
                    enemy.dead = true;
                }
            }
        }
        // The bomb box goes in boxB because boxA is rewritten for each bullet below.
        boolean bombActive = hero.getBombBounds(boxB);
        for (int i = 0; i < bullets.length; i++) {
            Enemy shot = bullets[i];
            if (shot.active && hero.invincibleTicks <= 0) {
                shot.getBounds(boxA);
                if (hero.isVulnerable() && intersects(counters, boxA)) {
                    hero.hit(shot.damage);
                    shot.remove();
                    // At most one bullet hits the hero per frame. Bullets after it are also not
                    // cleared by the bomb in that frame.
                    break;
                }
                if (bombActive && intersects(boxB, boxA)) {
                    shot.remove();
                }
            }
        }
        if (hero.isVulnerable() && player != null && player.state == 123 && !player.boss.weapon.disabled
                && player.boss.weapon.intersects(counters, boxA)) {
            hero.hit(player.boss.damage);
        }
        if (hero.canCrash() && player != null && player.boss != null && player.boss.hitBox != null
                && !player.defeated && player.boss.hitBox.intersects(counters, boxA)) {
            hero.crash();
        }
        if (hero.canCrash()) {
            for (int i = 0; i < actors.length; i++) {
                Bullet actor = actors[i];
                // Only actors whose stats[25] is zero crash into the hero.
                if (actor.active && actor.def.stats[25] == 0) {
                    actor.getBounds(boxA);
                    if (intersects(counters, boxA)) {
                        hero.crash();
                    }
                }
            }
        }
        for (int i = 0; i < bullets2.length; i++) {
            if (!bullets2[i].finished) {
                bullets2[i].update();
            }
        }
        // 背景卷动
        if (elapsedTicks <= levelData.scrollLimit) {
            backgroundY++;
            // Wraps the scroll offset so it stays within one background height.
            if (backgroundY > background.getHeight()) {
                backgroundY -= background.getHeight();
            }
        }
        checkGameOver();
    }

    // 生命耗尽且等待结束后，根据分数决定是否进入排行榜
    private void checkGameOver() {
        // The post-decrement lets cooldown run down one step per frame once lives are below zero.
        // The rank check only fires after it passes below zero.
        if (hero.lives < 0 && cooldown-- < 0) {
            int rank = ScoreManager.getInstance().table.findRank(score);
            if (rank != -1) {
                insertHighScore((byte) rank, 3, 36);
                subState = 38;
            } else {
                subState = 36;
            }
            busy = true;
        }
    }

    // 加载新关卡
    private byte loadLevel(byte levelId) {
        try {
            if (levelId == 0 && !fullScreen) {
                fullScreen = true;
            }
            // Every load allocates fresh object pools, so nothing from the previous level survives
            // except the hero.
            actors = new Bullet[32];
            bullets = new Enemy[256];
            particles = new Enemy[128];
            bullets2 = new Bullet2[30];
            activeBullets = new Bullet[32];
            activeCount = 0;
            for (int i = 0; i < actors.length; i++) {
                actors[i] = new Bullet();
            }
            for (int i = 0; i < bullets.length; i++) {
                bullets[i] = new Enemy();
                bullets[i].index = (short) i;
            }
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Enemy();
            }
            levelData = new ResourceArchive();
            // Level files are numbered from 1, so levelId 0 reads "/c1.b".
            levelData.load(getClass().getResourceAsStream(new StringBuffer().append("/c").append(levelId + 1).append(".b").toString()));
            background = loadImage(levelData.title);
            backgroundY = 0;
            // The hero is built once and then reset with false on later levels, so it carries over
            // between levels.
            if (hero == null) {
                hero = new Level();
                config.loadImage();
                hero.setData(config);
                hero.reset(true);
            } else {
                hero.reset(false);
            }
            for (int i = 0; i < bullets2.length; i++) {
                bullets2[i] = new Bullet2();
            }
            images[1] = loadImage("/hud_b.png");
            images[2] = loadImage("/num.png");
            images[0] = loadImage("/hud_health.png");
            images[3] = loadImage("/hud_pts.png");
            images[4] = loadImage("/ball_false.png");
            images[5] = loadImage("/ball_true.png");
            images[7] = loadImage("/b1.png");
            images[8] = loadImage("/b1.png");
            images[9] = loadImage("/p1.png");
            images[10] = loadImage("/p1.png");
            images[22] = loadImage("/life.png");
            String[] portraits = {"/loli_1_l.png", "/loli_2_l.png", "/loli_3_l.png"};
            final int playerId = hero.getPlayerId();
            images[21] = loadImage(portraits[playerId]);
            lifeCount = level;
            smallFont = new TextRenderer();
            smallFont.setFont("0123456789=", 8, 8, 1, loadImage("/num.png"));
            bigFont = new TextRenderer();
            bigFont.setFont("0123456789/", 13, 25, -1, loadImage("/num_big.png"));
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = new Enemy2();
            }

            auxLoader = new MenuScene();
            auxLoader.load(getClass().getResourceAsStream(levelData.version));

            player = new BattleScene();
            player.init(auxLoader, (byte) 0);
        } catch (IOException e) {
        }
        System.currentTimeMillis();

        // The script cursor starts at the payload size, the last record, to match the backward
        // walk in updateGame.
        currentIndex = levelData.getPayloadSize();
        levelTimer = levelData.data[currentIndex] * 20;
        subState = 33;
        menuCursor = 0;
        paused = false;
        elapsedTicks = 0;
        // Score is cleared only while firstRun is set. beginTransition clears it, so later loads
        // keep the score.
        if (firstRun) {
            score = 0;
        }
        Bullet.tickCounter = 200;
        busy = false;
        ready = false;
        return 100;
    }

    /**
     * 构建当前升级项的确认文字并换行
     */
    private void buildUpgradeMenu() {
        // menuIndex must be 0 to 3, because it picks one of four prompts. Each prompt quotes the
        // matching cost from thresholds and is wrapped to 196 by 80.
        helpLines = GameCanvas.wrapText(new String[]{
            "\u8840\u91cf\u4e0a\u9650+1,\u6d88\u8017\n" + thresholds[0] + "\u5206,\u786e\u5b9a?",
            "\u70b8\u5f39\u4e0a\u9650+1,\u6d88\u8017\n" + thresholds[1] + "\u5206,\u786e\u5b9a?",
            "\u989d\u5916\u751f\u547d+1,\u6d88\u8017\n" + thresholds[2] + "\u5206,\u786e\u5b9a?",
            "\u653b\u51fb\u706b\u529b+1,\u6d88\u8017\n" + thresholds[3] + "\u5206,\u786e\u5b9a?"
        }[menuIndex], 196, 80, font);
    }

    /**
     * The current state and subState are saved as pending and next, the target and delay are
     * stored, and the canvas enters transition state 4.
     */
    private void pushState(int nextStateValue, int delayTicks, boolean isLoading) {
        loading = isLoading;
        pendingState = state;
        nextState = subState;
        nextState2 = (byte) nextStateValue;
        nextSubState = (byte) delayTicks;
        state = 4;
    }
}
