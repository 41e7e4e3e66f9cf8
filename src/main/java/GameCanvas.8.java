import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A Canvas that drives its own loop. state selects the phase, subState the step inside it, and
 * state 4 performs queued transitions.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] rewardValues = {10000, 10000, 20000, 20000, 50000, 20000, 1};
    static GameCanvas instance = null;
    private boolean started = false;
    private byte state = -1;
    private byte subState = -1;
    private byte pendingState = -1;
    private byte nextState = -1;
    private byte nextState2 = -1;
    private byte nextSubState = -1;
    private boolean running = true;
    public static boolean paused = false;
    public static byte level = 0;
    public static byte difficulty2 = 0;
    MenuScene menuScene = null;
    BattleScene battleScene = null;
    private Image background = null;
    short blinkTick = 0;
    ResourceArchive levelData = null;
    static byte menuIndex2 = 0;
    private static int hiddenUnlock = 2;
    Level player2 = null;
    private LevelData dataLoader = new LevelData();
    private Enemy[] enemies = null;
    private Bullet2[] bullets2 = null;
    private Bullet[] activeBullets = null;
    private Image[] images = new Image[100];
    int score = 0;
    private byte lives = 3;
    private byte difficulty = 1;
    static Random random = new Random();
    static int[] counters = new int[4];
    private static int[] boxA = new int[4];
    private static int[] boxB = new int[4];
    private short cooldown = 0;
    private VideoSprite menuScreen = null;
    private byte menuIndex = 0;
    private long frameDelay;
    private int elapsedTicks = 0;
    private boolean busy = false;
    private static boolean soundOn;
    private Player[] sounds = new Player[7];
    private boolean loading = false;
    private String[] introLines = null;
    private String[] creditLines = null;
    private byte lifeCount = 2;
    public static boolean dialogOpen;
    private SpriteSet currentPage;
    private SpriteSet previousPage;
    private SpriteSet effects;
    private Image mainMenuImage;
    private boolean confirmed;
    private boolean loadFlag;
    private Image[] digitImages;
    private short screenWidth2;
    private boolean fullScreen;
    boolean active;
    private boolean gameOver;
    private boolean ready;
    private String dialogueText;
    private long lastStartMs;
    private long elapsedTime;
    static boolean musicOn;
    private Player musicPlayer;
    private boolean canInput;
    private static int defaultDuration;
    private int[][] animationTable;
    private long lastFrameTime;
    private static int animIndex;

    public final void run() {
        try {
            random.setSeed(0L);
            frameDelay = 142L;
            while (running) {
                // gameOver only mirrors isShown(). While the canvas is hidden, the loop just
                // yields, so no ticks, timers or states advance.
                if (this.isShown() != gameOver) {
                    gameOver = this.isShown();
                }

                if (!gameOver) {
                    Thread.yield();
                    continue;
                }

                long currentTimeMillis = System.currentTimeMillis();
                blinkTick++;
                // Masking to 15 bits keeps the counter non-negative after it wraps, so checks like
                // "> 14" and "% 5 == 0" stay valid. For example, 32767 + 1 wraps the short to
                // -32768, and the mask turns that into 0.
                blinkTick = (short) (blinkTick & 0x7fff);
                switch (state) {
                    case 1:
                        GameCanvas game = this;
                        switch (subState) {
                            case 10:
                                // blinkTick is not reset in this block, so the wait is measured
                                // against the running counter. Substate 10 jumps straight to 12,
                                // skipping 11.
                                if (game.blinkTick > 14) {
                                    game.subState = 12;
                                }
                                break;
                            case 11:

                                if (game.blinkTick > 28) {
                                    game.subState++;
                                    game.images[0] = game.loadImage("/logo3.png");
                                }
                                break;
                            case 12:
                                game.state = 5;
                                break;
                        }

                        break;
                    case 2:
                        game = this;
                        switch (subState) {
                            case 20:
                                if (game.menuScreen.isFinished() != false) {
                                    // The post-decrement means cooldown 2 passes the checks at 2,
                                    // 1 and 0 and fires at -1. The state push therefore happens on
                                    // the fourth frame after the video finishes.
                                    if (game.cooldown-- < 0) {
                                        byte current = state;
                                        int code = 23;
                                        byte arg = current;
                                        game = this;
                                        game.pushState(arg, code, false);
                                    }
                                } else {
                                    game.menuScreen.advance();
                                }
                                break;
                        }

                        break;
                    case 3:
                        game = this;
                        // Level time counts only while neither paused nor in a dialog. Either
                        // condition resets the timers every frame.
                        if (paused == false) {
                            if (dialogOpen == false) {
                                game.elapsedTicks++;
                            }
                        }

                        if (dialogOpen != false) {
                            game.resetTimers();
                        }

                        if (paused != false) {
                            game.resetTimers();
                            game = this;
                            // While paused with sound on, every non-null player is stopped on each
                            // frame, not only once.
                            if (soundOn != false) {
                                try {
                                    int index = 0;
                                    while (index < game.sounds.length) {
                                        if (game.sounds[index] != null) {
                                            game.sounds[index].stop();
                                        }
                                        index++;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        try {
                            switch (game.subState) {
                                case 30:
                                    // Levels 0 to 3 load through loadLevel. Level 4 and above
                                    // reset lifeCount to 2 and use loadGame.
                                    if (level < 4) {
                                        game.loadLevel(level);
                                    } else {
                                        game.lifeCount = 2;
                                        game.loadGame();
                                    }

                                    // confirmed carries saved lives and difficulty into the new
                                    // player once, then is cleared. Since difficulty starts at 1,
                                    // the upgrade slot starts at 0.
                                    if (game.confirmed != false) {
                                        game.loadRecord();
                                        game.player2.lives = game.lives;
                                        game.player2.upgrades[2] = (byte) (game.difficulty - 1);
                                        game.player2.applyUpgrade((byte) 1);
                                        game.confirmed = false;
                                    }
                                    break;
                                case 31:
                                    game.cooldown = -1;
                                    game.subState = 37;
                                    break;
                                case 33:
                                    if (paused == false) {
                                        if (dialogOpen == false) {
                                            game.updateFrame();
                                            // The stage ends when elapsedTicks reaches the level's
                                            // duration. It then enters the battle substate 35 with
                                            // the hero reset.
                                            if (game.elapsedTicks >= game.levelData.duration) {
                                                game.subState = 35;
                                                game.resetHero();
                                            }
                                        }
                                    }
                                    break;
                                case 34:
                                    if (paused == false) {
                                        if (dialogOpen == false) {
                                            game.updateFrame();
                                            game.cooldown--;
                                        }
                                    }
                                    break;
                                case 35:
                                    if (paused == false) {
                                        if (dialogOpen == false) {
                                            if (game.active != false) {
                                                if (game.battleScene.finished == false) {
                                                    game.battleScene.update();
                                                    game = this;
                                                    // boxB is filled here and reused below, but it is
                                                    // only tested against the player when this call
                                                    // returned true.
                                                    boolean hitBoss = game.player2.trySendPositions(boxB);
                                                    int index = 0;
                                                    while (index < game.enemies.length) {
                                                        Enemy enemy;
                                                        if ((enemy = game.enemies[index]).alive != false) {
                                                            enemy.getBounds(boxA);
                                                            if (game.menuScene.player.intersects(boxA, counters) != false) {
                                                                game.battleScene.addHit(enemy.hitValue);
                                                                enemy.destroy();
                                                                // The stat is masked as an unsigned byte, so each
                                                                // kill adds 0 to 255 points, never a negative
                                                                // amount.
                                                                game.score += enemy.info.stats[11] & 0xff;
                                                                // A drop is spawned 47 pixels above the enemy unless
                                                                // flag bit 4 is set.
                                                                if ((enemy.flags & 4) == 0) {
                                                                    game.spawnSprite(enemy.info.stats[10], (short) enemy.position.x.get(),
                                                                            (short) (enemy.position.y.get() - 47));
                                                                }
                                                            }
                                                        }
                                                        index++;
                                                    }
                                                    if (hitBoss != false) {
                                                        if (game.menuScene.player.intersects(boxB, counters) != false) {
                                                            System.out.println("大招打到BOSS了");
                                                            // The ammo value doubles as the damage passed to
                                                            // addHit: 5 normally, or 60 when menuIndex2 is 2.
                                                            game.player2.ammo = 5;
                                                            if (menuIndex2 == 2) {
                                                                game.player2.ammo = 60;
                                                            }
                                                            game.battleScene.addHit(game.player2.ammo);
                                                            // Boss damage is applied on every overlapping frame.
                                                            // The effect and the score gain happen only when
                                                            // blinkTick is a multiple of 5, so at most once
                                                            // every five frames.
                                                            if (game.blinkTick % 5 == 0) {
                                                                game.battleScene.addEffect(game.battleScene.boss.slot, (byte) 1);
                                                                game.score += game.player2.data.values[110] & 0xff;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    game.cooldown--;
                                                    if (game.cooldown < 0) {
                                                        // After a finished battle on levels other than 4,
                                                        // negative lives lead to the countdown. Otherwise
                                                        // the player retreats for 60 frames, about 8.5 s at
                                                        // 142 ms each, in substate 34.
                                                        if (level != 4) {
                                                            if (game.player2.lives < 0) {
                                                                game.updateCountdown();
                                                            } else {
                                                                game.player2.startRetreat();
                                                                game.subState = 34;
                                                                game.cooldown = 60;
                                                            }
                                                        } else {
                                                            // lifeCount is reset to 2 when this level loads. The
                                                            // first finished battle makes it 3 and reloads
                                                            // through SplashThread, and the second makes it 4
                                                            // and takes the ending path.
                                                            game.lifeCount++;
                                                            if (game.lifeCount != 4) {
                                                                // The scenes are cleared before System.gc() so they
                                                                // can be collected while SplashThread loads.
                                                                // Clearing active keeps the battle branch above from
                                                                // touching them meanwhile.
                                                                game.menuScene = null;
                                                                game.battleScene = null;
                                                                System.gc();
                                                                game.active = false;
                                                                new SplashThread(game).start();
                                                            } else {
                                                                if (game.fullScreen != false) {
                                                                    game = this;
                                                                    game.release();
                                                                    game.screenWidth2 = 320;
                                                                    game.subState = 32;
                                                                    // hiddenUnlock moves from 2 to 3 and is saved, so
                                                                    // this message appears only the first time this
                                                                    // ending is reached. Later runs get an empty text.
                                                                    if (hiddenUnlock == 2) {
                                                                        game.dialogueText = "已开启隐藏战机！";
                                                                    } else {
                                                                        game.dialogueText = "";
                                                                    }
                                                                    hiddenUnlock = 3;
                                                                    saveProgress();
                                                                    // This break leaves the subState switch, so
                                                                    // updateFrame below is skipped on this frame.
                                                                    break;
                                                                } else {
                                                                    if (game.ready != false) {
                                                                        game = this;
                                                                        game.release();
                                                                        game.subState = 36;
                                                                        game.busy = true;
                                                                    } else {
                                                                        game = this;
                                                                        if (game.player2.lives < 0) {
                                                                            game = this;
                                                                            game.release();
                                                                        } else {
                                                                            game.player2.startRetreat();
                                                                            if (level == 4) {
                                                                                game.subState = 32;
                                                                            } else {
                                                                                game.subState = 34;
                                                                            }
                                                                            game.cooldown = 60;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            game.updateFrame();
                                        }
                                    }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        game = this;
                        // If neither a target state nor a target substate is pending, nothing is
                        // unloaded or loaded. The state stays 4 until pushState fills them in.
                        if (game.nextState2 == -1) {
                            if (game.nextSubState == -1) {
                                break;
                            }
                        }

                        // The loading screen is painted before the slow teardown and load below,
                        // so it is visible while they run.
                        if (game.loading != false) {
                            game.repaint();
                            game.serviceRepaints();
                        }

                        // pendingState picks how much to tear down. 1 unloads the stage, 2 also
                        // drops the menu, video and digit assets, and 3 releases everything.
                        switch (game.pendingState) {
                            case 1:
                                game.unloadStage();
                                break;
                            case 2:
                                game.unloadStage();
                                game = this;
                                game.images[4] = null;
                                game.menuScreen = null;
                                game.introLines = null;
                                game.creditLines = null;
                                game.currentPage = null;
                                game.previousPage = null;
                                game.effects = null;
                                game = this;
                                if (game.digitImages != null) {
                                    int index = 0;
                                    while (index < game.digitImages.length) {
                                        game.digitImages[index] = null;
                                        index++;
                                    }
                                    game.digitImages = null;
                                }
                                game.clearImages2();
                                game.clearImages();
                                break;
                            case 3:
                                game.releaseAll();
                                break;
                        }

                        // Collecting before the next state's images load keeps the old and new
                        // assets from being held at the same time.
                        System.gc();
                        switch (game.nextState2) {
                            case 1:
                                game.images[0] = game.loadImage("/logo/gameLogo.png");
                                soundOn = false;
                                System.out.println("这个位置声音为什么为false");
                                break;
                            case 2:
                                byte sub = game.nextSubState;
                                game = this;
                                level = 0;
                                switch (sub) {
                                    case 20:
                                        game.menuScreen = new VideoSprite("/video.sprite", game.loadImage("/video.png"));
                                        game.cooldown = 2;
                                        // The video runs at 284 ms per frame, twice the default
                                        // delay. The main menu below switches to 50 ms, about 20
                                        // frames per second.
                                        game.frameDelay = 284L;
                                        break;
                                    default:
                                        try {
                                            game.loadFlag = false;
                                            game.currentPage = new SpriteSet();
                                            game.currentPage.load(game.getClass().getResourceAsStream("/mainmenu.b"));
                                            SpriteSet layer = game.currentPage;
                                            Image image = game.loadImage("/mainmenu.png");
                                            layer.image = image;
                                            game.mainMenuImage = Image.createImage("/mainmenu.png");
                                            game.effects = new SpriteSet();
                                            game.effects.load(game.getClass().getResourceAsStream("/p_sel.b"));
                                            SpriteSet effectLayer = game.effects;
                                            Image selImage = game.loadImage("/psel.png");
                                            effectLayer.image = selImage;
                                            InputStream resourceAsStream = game.getClass().getResourceAsStream("/g.b");
                                            menuIndex2 = 0;
                                            game.dataLoader.load(resourceAsStream, menuIndex2);
                                            System.gc();
                                            game.images[7] = game.loadImage("/m_lr.png");
                                            game.images[4] = game.loadImage("/m.png");
                                            game.images[15] = game.loadImage("/gd.png");
                                        } catch (IOException error) {

                                        }
                                        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                                        game.frameDelay = 50L;
                                        break;
                                }

                                game.menuIndex = 0;
                                break;
                        }

                        // The transition is committed, then all pending fields go back to -1. A
                        // later frame in state 4 then returns early until a new transition is
                        // requested.
                        game.state = game.nextState2;
                        game.subState = game.nextSubState;
                        game.pendingState = -1;
                        game.nextState = -1;
                        game.nextState2 = -1;
                        game.nextSubState = -1;
                        break;
                    case 5:
                        // Music is started or closed only on the first animation row. When input
                        // is disabled, the player is closed and cleared instead of started.
                        if (animIndex == 0) {
                            game = this;
                            try {

                                if (game.canInput != false) {
                                    game.musicPlayer.start();

                                } else {
                                    game.musicPlayer.close();
                                    game.musicPlayer = null;
                                }
                            } catch (Exception e) {

                            }
                        }
                        this.repaint();
                        this.serviceRepaints();
                        // Each animation row carries its own sleep time in column 6. The wait
                        // after it also pads the gap since the previous frame up to
                        // defaultDuration.
                        Thread.sleep(animationTable[animIndex][6]);
                        animIndex++;

                        long elapsed;
                        if (lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - lastFrameTime) < (long) defaultDuration) {
                            Thread.sleep((long) defaultDuration - elapsed);
                        }

                        lastFrameTime = System.currentTimeMillis();
                        // After the last row, the state moves to 2 with substate 28. animIndex is
                        // static and is not reset here.
                        if (animIndex >= animationTable.length) {
                            canInput = false;
                            releaseImages();
                            int sub = 28;
                            int newState = 2;
                            game = this;
                            game.pushState(newState, sub, false);
                            System.out.println("这里是进入什么状态");
                        }
                        break;
                }
                this.repaint();
                this.serviceRepaints();
                long frameMs = System.currentTimeMillis() - currentTimeMillis;
                // Ten milliseconds are held back from the wait. When a frame's work takes longer
                // than frameDelay - 10, waitMs goes negative and the wait loop exits at once. For
                // example, with a 142 ms delay and 40 ms of work, the loop spins for about 92 ms.
                long waitMs = frameDelay - frameMs - 10L;
                long waitStart = System.currentTimeMillis();

                // Busy-wait for the rest of the frame time
                while (System.currentTimeMillis() - waitStart <= waitMs) {
                    Thread.yield();
                }

            }
            ((MIDlet) FlyMeMidlet.instance).notifyDestroyed();
        } catch (Exception error) {

        }

    }

    /**
     * The clamp happens in place on value. lo is checked first, so when lo exceeds hi the result
     * is lo.
     */
    static void clampRange(Coord lo, Coord value, Coord hi) {
        if (value.value < lo.value) {
            value.value = lo.value;
            return;
        }
        if (value.value > hi.value) {
            value.value = hi.value;
        }
    }

    public static short clampShort(short low, short value, short high) {
        if (value < low) {
            value = low;
        } else if (value > high) {
            value = high;
        }
        return value;
    }

    /**
     * Values past either end wrap around. For example, -1 becomes high and high + 1 becomes 0.
     */
    public static short wrapShort(short low, short value, short high) {
        if (value < 0) {
            value = high;
        } else if (value > high) {
            value = 0;
        }
        return value;
    }

    private static byte clampByte(byte low, byte value, byte high) {
        if (value < 0) {
            value = 0;
        } else if (value > 2) {
            value = 2;
        }
        return value;
    }

    /**
     * Same wrap as wrapShort for bytes: below zero becomes high, above high becomes 0.
     */
    private static byte wrapByte(byte low, byte value, byte high) {
        if (value < 0) {
            value = high;
        } else if (value > high) {
            value = 0;
        }
        return value;
    }

    // Maps a velocity to one of 16 direction indices by quadrant and slope (y/x scaled by 256)
    static short directionIndex(Velocity velocity) {
        int absX = Math.abs(velocity.x.value);
        int absY = Math.abs(velocity.y.value);
        int ratio = 10000;
        if (absX != 0) {
            ratio = (absY << 8) / absX;
        }

        int index = 0;
        // Zero components count as non-negative here, so vectors on an axis land in the branch
        // listed for that sign pattern.
        if (velocity.x.value < 0 || velocity.y.value < 0) {
            if (velocity.x.value > 0 || velocity.y.value < 0) {
                if (velocity.x.value > 0 || velocity.y.value > 0) {
                    if (ratio <= 53) {
                        index = 0;
                    } else if (ratio <= 171) {
                        index = 15;
                    } else if (ratio <= 378) {
                        index = 14;
                    } else if (ratio <= 1203) {
                        index = 13;
                    } else {
                        index = 12;
                    }
                } else {
                    if (ratio <= 53) {
                        index = 8;
                    } else if (ratio <= 171) {
                        index = 9;
                    } else if (ratio <= 378) {
                        index = 10;
                    } else if (ratio <= 1203) {
                        index = 11;
                    } else {
                        index = 12;
                    }
                }
            } else {
                if (ratio <= 53) {
                    index = 8;
                } else if (ratio <= 171) {
                    index = 7;
                } else if (ratio <= 378) {
                    index = 6;
                } else if (ratio <= 1203) {
                    index = 5;
                } else {
                    index = 4;
                }
            }
        } else {
            if (ratio <= 53) {
                index = 0;
            } else if (ratio <= 171) {
                index = 1;
            } else if (ratio <= 378) {
                index = 2;
            } else if (ratio <= 1203) {
                index = 3;
            } else {
                index = 4;
            }
        }
        return (short) index;
    }

    /**
     * References are dropped in groups with a collection between them, which releases the images
     * before the scene objects.
     */
    private void release() {
        System.gc();
        clearImages();
        this.background = null;
        System.gc();
        this.battleScene = null;
        this.menuScene = null;
        this.levelData = null;
        this.activeBullets = null;
        this.bullets2 = null;
        System.gc();
    }

    /**
     * Progress is a single int record. Record 1 is overwritten when the store already holds
     * records; otherwise the first record is added.
     */
    private static void saveProgress() {
        byte[] payload = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).writeInt(hiddenUnlock);
            payload = stream.toByteArray();
            stream.close();
            stream1.close();
        } catch (Exception error) {

        }
        try {
            RecordStore store;
            // Passing true creates the store on first use, so this call does not fail just because
            // nothing was saved yet.
            if ((store = RecordStore.openRecordStore("feijipeople", true)).getNumRecords() > 0) {
                store.setRecord(1, payload, 0, payload.length);
                return;
            }
            store.addRecord(payload, 0, payload.length);
            return;
        } catch (Exception e) {

        }
    }

    /**
     * This returns false when the store is empty or reading fails, and hiddenUnlock then keeps its
     * current value.
     */
    private static boolean loadProgress() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("feijipeople", true)).getNumRecords() <= 0) {
                return false;
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream stream1;
            hiddenUnlock = (stream1 = new DataInputStream(stream)).readInt();
            stream1.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The selected row is drawn red and the others white. Rows are 19 pixels apart from y = 40,
     * and anchor 17 is TOP | HCENTER, so x = 42 is each string's center.
     */
    private synchronized void drawMenu(Graphics graphics, String[] items, int selected) {
        int count = items.length;
        for (int index = 0; index < count; index++) {
            if (index == selected) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(items[index], 42, 40 + index * 19, 17);
        }
    }

    private void resetTimers() {
        this.lastStartMs = 0L;
        this.elapsedTime = 0L;
    }
}
