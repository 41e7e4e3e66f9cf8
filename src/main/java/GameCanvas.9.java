import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    static GameCanvas instance = null;
    private byte firstIndex = -1;
    private byte secondIndex = -1;
    private byte thirdIndex = -1;
    private byte fourthIndex = -1;
    private byte fifthIndex = -1;
    public static byte difficulty = 0;
    ResourceArchive gameState = null;
    static byte menuSelection = 0;
    Level playerControl = null;
    int scoreAccumulator = 0;
    private byte lifeCount = 3;
    private byte stage = 1;
    static Random random = new Random();
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size.
     */
    private static Font font = Font.getFont(0, 0, 8);
    // Touch areas (x, y, width, height) of the left and right soft keys.
    static int[] leftSoftKeyArea = new int[4];
    private static int[] rightSoftKeyArea = new int[4];
    private short helpPage = 0;
    private byte mode = 2;
    private boolean soundEnabled;
    private Player logoPlayer;
    private Image gameLogo;
    private Image flashCounter2;
    private Image backgroundSprite2;
    private Image[] sprites;
    private static int screenWidth;
    private static int screenHeight;
    private int[] touchX;
    private int[] keyFrames;
    private int logoTop;
    private int[][] logoFrames;
    private static int logoFrameIndex;
    private Image spriteCollection2;
    private Image mountain3;
    private boolean smallScreen;
    private static int canvasWidth;
    private static int canvasHeight;
    private static Player bgm;
    private static String[] mediaTypes;
    private static String currentMusic;
    private static Image backgroundImage;
    private static Image moreImage;
    private static int fadeStage;
    private static int fadeLevel;
    private static boolean fadeDone;
    private static int waitTicks;

    private void drawHelpPage(Graphics graphics, int page) {
        int height = font.getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(font);
        graphics.setColor(16777215);
        // Anchor 17 is HCENTER|TOP, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which puts the
        // soft-key labels in the bottom corners.
        switch (page) {
            case 0:
                graphics.drawString("操作提示", 120, 2, 17);
                graphics.drawString("跳过", 2, 318, 36);
                break;
            case 1:
                graphics.drawString("游戏帮助", 120, 2, 17);
                graphics.drawString("返回", 238, 318, 40);
                break;
            default:
                break;
        }
        // Page 0 shows only the controls; any other page picks the intro or the controls from
        // helpPage.
        if (page == 0) {
            // Line n sits at y = 3 + n * font height, anchored top-left (20).
            graphics.drawString("1.方向键/2/4/6/8控制", 2, height + 3, 20);
            graphics.drawString("主角移动", 2, 3 + (height << 1), 20);
            graphics.drawString("2.0键施放绝招，可消除", 2, 3 + height * 3, 20);
            graphics.drawString("全屏幕敌人和子弹", 2, 3 + (height << 2), 20);
            graphics.drawString("3.左键系统选单", 2, 3 + height * 5, 20);
            graphics.drawString("4.屏幕下方显示血量，", 2, 3 + height * 6, 20);
            graphics.drawString("生命数，火力值和绝招", 2, 3 + height * 7, 20);
            graphics.drawString("剩余次数", 2, 3 + (height << 3), 20);
            return;
        }
        if (helpPage == 0) {
            graphics.drawString("游戏简介：讲述维", 2, height + 3, 20);
            graphics.drawString("京小队与恶势力间", 2, 3 + (height << 1), 20);
            graphics.drawString("战斗的故事。", 2, 3 + height * 3, 20);
            graphics.drawString("游戏规则：控制主", 2, 3 + (height << 2), 20);
            graphics.drawString("角的飞机击败敌机", 2, 3 + height * 5, 20);
        } else {
            graphics.drawString("1.方向键/2/4/6/8控制", 2, height + 3, 20);
            graphics.drawString("主角移动", 2, 3 + (height << 1), 20);
            graphics.drawString("2.0键施放绝招，可消除", 2, 3 + height * 3, 20);
            graphics.drawString("全屏幕敌人和子弹", 2, 3 + (height << 2), 20);
            graphics.drawString("3.左键系统选单", 2, 3 + height * 5, 20);
            graphics.drawString("4.屏幕下方显示血量，", 2, 3 + height * 6, 20);
            graphics.drawString("生命数，火力值和绝招", 2, 3 + height * 7, 20);
            graphics.drawString("剩余次数", 2, 3 + (height << 3), 20);
        }
        // For example, helpPage 0 gives "  1/2>>" and helpPage 1 gives "<<2/2  ", centred on the
        // bottom edge (33).
        graphics.drawString(new StringBuffer(helpPage == 1 ? "<<" : "  ").append(helpPage + 1).append("/").append(2).append(
                  helpPage == 0 ? ">>" : "  ").toString(), 120, 318, 33);
    }

    /**
     * Drops references to the logo assets so they can be reclaimed; gameLogo and flashCounter2 are
     * kept.
     */
    private void releaseLogoImages() {
        this.backgroundSprite2 = null;
        this.sprites = null;
        this.spriteCollection2 = null;
        this.mountain3 = null;
        this.logoPlayer = null;
    }

    protected final void pointerReleased(int x, int y) {
        // The soft-key areas are set on every touch: 48x32 boxes in the bottom corners of the
        // 240x320 screen.
        leftSoftKeyArea[0] = 0;
        leftSoftKeyArea[1] = 288;
        leftSoftKeyArea[2] = 48;
        leftSoftKeyArea[3] = 32;
        rightSoftKeyArea[0] = 192;
        rightSoftKeyArea[1] = 288;
        rightSoftKeyArea[2] = 48;
        rightSoftKeyArea[3] = 32;
        // Touches become soft-key codes -6 (left) and -7 (right), so the key handlers serve touch
        // and keys alike. The left box is tested first.
        if (hitTest(x, y, leftSoftKeyArea)) {
            keyReleased(-6);
        } else if (hitTest(x, y, rightSoftKeyArea)) {
            keyReleased(-7);
        }
    }

    private static boolean hitTest(int x, int y, int[] area) {
        // Bounds are inclusive, so a 48-wide box spans 49 pixels; both x = 0 and x = 48 hit the
        // left key.
        return area[0] <= x && x <= area[0] + area[2] && area[1] <= y && y <= area[1] + area[3];
    }

    protected final void pointerPressed(int x, int y) {
        leftSoftKeyArea[0] = 0;
        leftSoftKeyArea[1] = 288;
        leftSoftKeyArea[2] = 48;
        leftSoftKeyArea[3] = 32;
        rightSoftKeyArea[0] = 192;
        rightSoftKeyArea[1] = 288;
        rightSoftKeyArea[2] = 48;
        rightSoftKeyArea[3] = 32;
        if (hitTest(x, y, leftSoftKeyArea)) {
            keyPressed(-6);
        } else if (hitTest(x, y, rightSoftKeyArea)) {
            keyPressed(-7);
        }
    }

    private void saveRecord() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bas);
            // The record is 8 bytes: menuSelection, score as an int, lifeCount, difficulty + 1,
            // then stage. loadRecord reads the same order and must stay in step with it.
            out.writeByte(menuSelection);
            out.writeInt(this.scoreAccumulator);
            out.writeByte(this.lifeCount);
            out.writeByte(difficulty + 1);
            out.writeByte(this.stage);
            // If writing fails, data stays null and the store write below fails into its empty
            // catch, so nothing is saved.
            data = bas.toByteArray();
            bas.close();
            out.close();
        } catch (Exception e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("feiji", true);
            // The game keeps one record, and id 1 is overwritten once it exists.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    private boolean loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("feiji", true);
            // Returns false for an empty store or any read error. Fields read before a failure
            // keep their new values.
            if (rs.getNumRecords() <= 0) {
                return false;
            }
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(inputStream);
            menuSelection = input.readByte();
            this.scoreAccumulator = input.readInt();
            this.lifeCount = input.readByte();
            difficulty = input.readByte();
            this.stage = input.readByte();
            input.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void drawGame(Graphics graphics) {
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.drawImage(this.backgroundSprite2, screenWidth / 2, screenHeight / 2, 3);
        // Each logoFrames row holds three (image, value) pairs, one per column. An image of -1
        // leaves that column empty.
        for (int i = 0; i < 3; i++) {
            if (this.logoFrames[logoFrameIndex][i << 1] != -1) {
                int x = this.touchX[i];
                // Images 3 and 4 are drawn at the left and right column positions.
                if (this.logoFrames[logoFrameIndex][i << 1] == 3) {
                    x = this.touchX[0];
                } else if (this.logoFrames[logoFrameIndex][i << 1] == 4) {
                    x = this.touchX[2];
                }
                // For image 5, the value picks one of three images by matching keyFrames. Columns
                // 1 and 2 are shifted 1 px left.
                if (this.logoFrames[logoFrameIndex][i << 1] == 5) {
                    int[] offX = new int[3];
                    offX[1] = -1;
                    offX[2] = -1;
                    if (this.logoFrames[logoFrameIndex][(i << 1) + 1] == this.keyFrames[0]) {
                        graphics.drawImage(this.spriteCollection2, x + offX[i], this.logoTop + 55, 17);
                    } else if (this.logoFrames[logoFrameIndex][(i << 1) + 1] == this.keyFrames[1]) {
                        graphics.drawImage(this.sprites[this.logoFrames[logoFrameIndex][i << 1]], x, this.logoTop + 28 + 55, 3);
                    } else if (this.logoFrames[logoFrameIndex][(i << 1) + 1] == this.keyFrames[2]) {
                        graphics.drawImage(this.mountain3, x + offX[i], this.logoTop + 55, 17);
                    }
                } else {
                    // Otherwise the value is a vertical offset below logoTop + 83, anchored at the
                    // centre (3).
                    graphics.drawImage(this.sprites[this.logoFrames[logoFrameIndex][i << 1]], x, this.logoFrames[logoFrameIndex][(i << 1) + 1] + this.logoTop + 28 + 55, 3);
                }
            }
        }
    }

    private void loadImages() {
        // The size is fixed at 240x320, which selects the d_ images below.
        screenWidth = 240;
        canvasWidth = 240;
        screenHeight = 320;
        canvasHeight = 320;
        if (screenWidth == 128) {
            this.smallScreen = true;
            try {
                this.sprites = new Image[6];
                this.gameLogo = Image.createImage("/logo/gameLogo.png");
                this.sprites[2] = Image.createImage("/logo/logo2.png");
                this.sprites[4] = Image.createImage("/logo/logo4.png");
                return;
            } catch (Exception e) {
                return;
            }
        }
        try {
            this.gameLogo = Image.createImage("/logo/gameLogo.png");
            if (screenWidth == 240) {
                this.backgroundSprite2 = Image.createImage("/logo/d_bg.png");
                this.flashCounter2 = Image.createImage("/logo/d_soundAsk.png");
            } else {
                this.backgroundSprite2 = Image.createImage("/logo/z_bg.png");
                this.flashCounter2 = Image.createImage("/logo/z_soundAsk.png");
            }
            this.sprites = new Image[6];
            for (int i = 0; i < 6; i++) {
                this.sprites[i] = Image.createImage(new StringBuffer("/logo/logo").append(i).append(".png").toString());
            }
            this.spriteCollection2 = Image.createImage("/logo/logo51.png");
            this.mountain3 = Image.createImage("/logo/logo52.png");
        } catch (Exception e) {
            // Images not yet loaded stay null, but the positions below are still set.
            System.out.println("there is a error when init");
        }
        // With width 240, touchX becomes 48, 120, 190 and logoTop becomes 80. touchX must already
        // hold at least three entries.
        int temp = screenWidth == 240 ? 70 : 53;
        this.touchX[0] = screenWidth / 2 - (temp + 2);
        this.touchX[1] = screenWidth / 2;
        this.touchX[2] = screenWidth / 2 + temp;
        this.logoTop = screenHeight / 2 - 80;
    }

    private void playMusic(String musicName, boolean loop, int midi) {
        // currentMusic must be non-null here. It is set only after start succeeds, so a failed
        // start is retried on the next call with the same name.
        if (!currentMusic.equals(musicName)) {
            stopMusic();
            // Always loads with the second media type.
            loadMidi(musicName, loop, 1);
            try {
                if (bgm != null) {
                    bgm.realize();
                    bgm.prefetch();
                    bgm.start();
                    currentMusic = musicName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadMidi(String name, boolean loop, int midi) {
        try {
            // If the "/" + name + ".mid" resource is absent, bgm stays null and nothing plays.
            InputStream in = getClass().getResourceAsStream(new StringBuffer("/").append(name).append(".mid").toString());
            if (in != null) {
                bgm = Manager.createPlayer(in, mediaTypes[midi]);
                bgm.realize();
                if (loop) {
                    // -1 repeats indefinitely.
                    bgm.setLoopCount(-1);
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopMusic() {
        try {
            if (bgm != null) {
                bgm.stop();
                bgm.deallocate();
                bgm.close();
                bgm = null;
                // This is cleared only when a player existed, so playing the same name again
                // reloads it.
                currentMusic = "";
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    private static void drawExitConfirm(Graphics graphics) {
        try {
            // Images load on first use and are cached in static fields. A failed load leaves them
            // null.
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/logo/last.png");
            }
            if (moreImage == null) {
                moreImage = Image.createImage("/logo/more.png");
            }
        } catch (Exception e) {
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(backgroundImage, canvasWidth / 2, canvasHeight / 2, 3);
        graphics.setColor(16777215);
        graphics.drawString("是否离开游戏？", canvasWidth / 2, canvasHeight / 2 - 25, 33);
        graphics.drawString("离开", 5, canvasHeight - 5, 36);
        graphics.drawString("返回", canvasWidth - 5, canvasHeight - 5, 40);
    }

    private static void drawQuitScreen(Graphics graphics) {
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/logo/last.png");
            }
            if (moreImage == null) {
                moreImage = Image.createImage("/logo/more.png");
            }
        } catch (Exception e) {
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(backgroundImage, canvasWidth / 2, canvasHeight / 2, 3);
        // Each clip window shows one region of more.png; here the 80x48 region at (54, 36) goes to
        // the screen centre.
        graphics.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 48);
        graphics.drawImage(moreImage, canvasWidth / 2 - 40 - 54, canvasHeight / 2 - 36, 0);
        // Region (0, 90) to (24, 102) of more.png goes in the bottom-left corner.
        graphics.setClip(0, canvasHeight - 14, 24, 12);
        graphics.drawImage(moreImage, 0, canvasHeight - 14 - 90, 0);
        // Region (48, 90) to (72, 102) goes in the bottom-right corner.
        graphics.setClip(canvasWidth - 24, canvasHeight - 14, 24, 12);
        graphics.drawImage(moreImage, canvasWidth - 24 - 48, canvasHeight - 14 - 90, 0);
    }

    private static void drawQuitScreenAlt(Graphics graphics) {
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("logo/last.png");
            }
            if (moreImage == null) {
                moreImage = Image.createImage("logo/more.png");
            }
        } catch (Exception e) {
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(backgroundImage, canvasWidth / 2, canvasHeight / 2, 3);
        // Region (0, 0) to (120, 12) goes at the centre. The next window shows (120, 0) to (240,
        // 12) 20 px lower.
        graphics.setClip(canvasWidth / 2 - 60, canvasHeight / 2, 120, 12);
        graphics.drawImage(moreImage, canvasWidth / 2 - 60, canvasHeight / 2, 0);
        graphics.setClip(canvasWidth / 2 - 40, canvasHeight / 2 + 20, 120, 12);
        graphics.drawImage(moreImage, canvasWidth / 2 - 40 - 120, canvasHeight / 2 + 20, 0);
        graphics.setClip(0, canvasHeight - 14, 24, 12);
        graphics.drawImage(moreImage, 0, canvasHeight - 14 - 90, 0);
        // Region (24, 90) to (48, 102) goes in the bottom-right corner.
        graphics.setClip(canvasWidth - 24, canvasHeight - 14, 24, 12);
        graphics.drawImage(moreImage, canvasWidth - 24 - 24, canvasHeight - 14 - 90, 0);
    }

    // Steps a fade-in / wait / fade-out sequence; returns true when the sequence is finished.
    private static boolean drawFadeTransition(Graphics graphics, boolean fadeBackIn, int stageOffset) {
        // Fade state lives in static fields, so only one fade can run at a time. stageOffset skips
        // ahead; for example, 4 runs only the single guarded fade.
        switch (fadeStage + stageOffset) {
            case 0:
                // The alpha nibble fills the whole top byte over black. fadeLevel 0 gives
                // 0xFF000000 (opaque) and 15 gives 0 (nothing drawn), so this stage uncovers the
                // screen over 16 calls.
                fillTranslucent(graphics, 0, 0, 240, 320, (15 - fadeLevel << 28) | ((15 - fadeLevel)<<24));
                if (fadeLevel >= 15) {
                    fadeLevel = 0;
                    fadeStage++;
                } else {
                    fadeLevel++;
                }
                break;
            case 1: {
                boolean elapsed;
                // Waits 6 calls, about 0.3 s at 50 ms each.
                if (++waitTicks >= 6) {
                    waitTicks = 0;
                    elapsed = true;
                } else {
                    elapsed = false;
                }
                if (elapsed) {
                    if (!fadeBackIn) {
                        fadeStage = 0;
                        return true;
                    }
                    fadeStage++;
                }
                break;
            }
            case 2:
                // This ramp runs the other way: fadeLevel 0 draws nothing and 15 draws opaque
                // black, covering the screen over 16 calls.
                fillTranslucent(graphics, 0, 0, 240, 320, (fadeLevel << 28) | ((fadeLevel)<< 24));
                if (fadeLevel >= 15) {
                    fadeLevel = 0;
                    fadeStage++;
                } else {
                    fadeLevel++;
                }
                break;
            case 3:
                fillTranslucent(graphics, 0, 0, 240, 320, (15 - fadeLevel << 28) | ((15 - fadeLevel)<<24));
                // fadeLevel is 0 here after stage 2, so this paints opaque black and restarts the
                // sequence at stage 0.
                fadeStage = 0;
                return true;
            case 4:
                // While fadeDone is true this case draws nothing. Once fadeStage moves past 4, the
                // switch value matches no case and each call only sleeps and returns false.
                if (!fadeDone) {
                    fillTranslucent(graphics, 0, 0, 240, 320, (15 - fadeLevel << 28) | ((15 - fadeLevel)<<24));
                    if (fadeLevel >= 15) {
                        fadeLevel = 0;
                        fadeStage++;
                        fadeDone = true;
                    } else {
                        fadeLevel++;
                    }
                    break;
                }
                break;
        }
        // Every call that does not finish sleeps 50 ms, so a 16-step fade takes about 0.8 s.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void fillTranslucent(Graphics graphics, int x, int y, int width, int height, int rgb) {
        // The top byte is alpha. Fully opaque colours use a plain fillRect, zero alpha draws
        // nothing, and anything in between needs drawRGB with alpha processing.
        if ((rgb & -16777216) == -16777216) {
            graphics.setColor(rgb);
            graphics.fillRect(0, 0, 240, 320);
        } else if ((rgb & -16777216) != 0) {
            // One int per pixel of the 240x320 screen gives 76800 entries.
            int[] pixels = new int[76800];
            pixels[0] = rgb;
            int i = 1;
            // Fill the buffer by doubling the copied block each step.
            while (i < pixels.length) {
                System.arraycopy(pixels, 0, pixels, i, i + i > pixels.length ? pixels.length - i : i);
                // Copy lengths run 1, 2, 4 ... 65536, then the last step is clipped to 76800 -
                // 65536 = 11264 entries.
                i += i;
            }
            graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);
        }
    }

    static byte getMode(GameCanvas gameCanvas) {
        return gameCanvas.mode;
    }

    static void updateScreen(GameCanvas gameCanvas) {
        gameCanvas.resetHero();
    }
}
