import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] scores = {10000, 10000, 20000, 20000, 50000, 20000, 1};
    static GameCanvas instance = null;
    private byte state = -1;
    private byte subState = -1;

    private byte nextState = -1;
    private byte nextState2 = -1;

    public static byte level = 0;
    public static byte difficulty2 = 0;

    World world = null;
    Hero player = null;
    short counter = 0;
    LevelData levelData = null;
    static byte savedLevel = 0;
    Fighter player2 = null;
    private Bullet[] actors = null;
    private Enemy[] bullets = null;
    private Enemy[] particles = null;
    private Bullet2[] bullets2 = null;
    private Image[] images = new Image[100];
    private Enemy2[] enemies = new Enemy2[5];

    int score = 0;
    static Random random = new Random();
    /**
     * Small plain system font, shared by every text screen and used for fontHeight.
     */
    private static Font font = Font.getFont(0, 0, 8);

    static int[] scrollRect = new int[4];

    private short cooldown = 0;

    private VideoSprite menuScreen = null;
    private byte menuIndex = 0;
    private byte direction = 0;

    private static boolean musicOn;
    private boolean showLoading = false;

    private int fontHeight = (short) font.getHeight();

    private static int charOffset;
    private static byte charIndex;
    private static byte pageIndex;
    private static boolean dirty;
    /**
     * Indexed as [page][line]. pageIndex, charIndex and charOffset point into it.
     */
    private static String[][] pageCache;

    private int colorCode;
    private boolean autoAdvance;
    private Animator animator;
    private Image menuImage;
    private Image[] titleImages;

    private boolean canDraw;
    private boolean canUpdate;
    private boolean canInput;
    private int frameCount;

    private Image logo;
    private Image logoCaption;
    private Image splashExtra;
    private Image[] splashImages;

    private static int logicalWidth;
    private static int logicalHeight;

    private static boolean soundPending;
    private boolean waitForMusic;
    private int[][] animFrames;

    private static int animIndex;
    private Image splashBack;
    private Image splashFront;
    private boolean soundSequence;
    private static Player bgm;

    // Wraps the text into lines of at most the given width; control characters set the color code,
    // break lines or insert a page marker.
    private void layoutText(String text, int width, int height) {
        Font f = font;
        int maxWidth = width;
        String str = text;
        String[] lines = null;

        if (str != null) {
            int pos = 0;
            int lineWidth = 0;
            Vector buffer = new Vector();

            // The width is raised to at least one wide reference character, so any character no
            // wider than that fits on an empty line. Without this, the break branch would add
            // empty lines forever without moving forward.
            if (maxWidth < f.charWidth('哈')) {
                maxWidth = f.charWidth('哈');
            }

            // pos indexes into the unconsumed rest of str, and finished lines are cut off the
            // front. When the text runs out, the remainder becomes the last line, so text ending
            // in '\n' yields a trailing empty line.
            while (true) {
                if (str.length() <= pos) {
                    buffer.addElement(str);
                    lines = new String[buffer.size()];
                    buffer.copyInto(lines);
                    break;
                } else {
                    char ch = str.charAt(pos);
                    if (ch == ' ') {
                        this.autoAdvance = false;
                    }

                    switch (ch) {
                        // Dropped characters are removed without advancing pos, so the character
                        // that follows is examined at the same index.
                        case '\r':
                            StringBuffer sb3 = new StringBuffer(str);
                            sb3.deleteCharAt(pos);
                            str = sb3.toString();
                            break;
                        // The page marker is added to the buffer before the partial line at pos is
                        // flushed, so it lands ahead of that line's text.
                        case '\f':
                            StringBuffer sb2 = new StringBuffer(str);
                            sb2.deleteCharAt(pos);
                            str = sb2.toString();
                            buffer.addElement("下一页");
                            break;
                        case '\n':
                            buffer.addElement(str.substring(0, pos));
                            str = str.substring(pos + 1);
                            pos = 0;
                            lineWidth = 0;
                            break;
                        // A tab becomes two full-width spaces, which the loop then measures like
                        // ordinary characters.
                        case '\t':
                            StringBuffer sb = new StringBuffer(str);
                            sb.deleteCharAt(pos);
                            sb.insert(pos, "　　");
                            str = sb.toString();
                            break;
                        case '\b':
                            StringBuffer sb4 = new StringBuffer(str);
                            sb4.deleteCharAt(pos);
                            str = sb4.toString();
                            break;
                        case 0x01:
                        case 0x02:
                        case 0x03:
                        case 0x04:
                        case 0x05:
                        case 0x06:
                        case 0x07:
                        case 0x0b:
                        case 0x0f:
                        case 0x11:
                        case 0x0e:
                            
                            // colorCode keeps only the last control code met in the text. Codes
                            // 0x01 to 0x07 map to themselves, 0x0b to 13, 0x0e to 16, 0x0f to 17
                            // and 0x11 to 21.
                            str = str.substring(pos + 1);

                            if (ch == 0x01) {
                                colorCode = 1;
                            }
                            if (ch == 0x02) {
                                colorCode = 2;
                            }
                            if (ch == 0x03) {
                                colorCode = 3;
                            }
                            if (ch == 0x04) {
                                colorCode = 4;
                            }
                            if (ch == 0x05) {
                                colorCode = 5;
                            }
                            if (ch == 0x06) {
                                colorCode = 6;
                            }
                            if (ch == 0x07) {
                                colorCode = 7;
                            }
                            if (ch == 0x0b) {
                                colorCode = 13;
                            }
                            if (ch == 0x0f) {
                                colorCode = 17;
                            }
                            if (ch == 0x11) {
                                colorCode = 21;
                            }
                            if (ch == 0x0e) {
                                colorCode = 16;
                            }

                            if (lineWidth + f.charWidth(ch) > maxWidth) {
                                buffer.addElement(str.substring(0, pos));
                                str = str.substring(pos);
                                pos = 0;
                                lineWidth = 0;
                            } else {
                                lineWidth += f.charWidth(ch);
                                pos++;
                            }

                            // autoAdvance is set after a control code and cleared again by any
                            // later space.
                            this.autoAdvance = true;
                            break;
                        default:
                            // A character that would overflow flushes the current line and is
                            // measured again at pos 0 of a new line. Example: maxWidth 100 with
                            // 12-pixel glyphs puts 8 characters (96) on a line, because a 9th
                            // would make 108.
                            if (lineWidth + f.charWidth(ch) > maxWidth) {
                                buffer.addElement(str.substring(0, pos));
                                str = str.substring(pos);
                                pos = 0;
                                lineWidth = 0;
                            } else {
                                lineWidth += f.charWidth(ch);
                                pos++;
                            }
                            break;
                    }
                }
            }
        }

        // height / fontHeight is the number of whole rows that fit, e.g. 200 / 16 gives 12.
        pageCache = splitPages(lines, height / fontHeight);
        // The reveal restarts at the first line of the first page after every layout.
        pageIndex = 0;
        charIndex = 0;
        charOffset = 0;

        // When dirty is set, the first page is marked fully revealed instead of typed out, and the
        // flag lasts for one layout only.
        if (dirty) {
            updateLineCount();
        }

        dirty = false;
    }

    /**
     * Requires pageCache to be laid out and pageIndex to be a valid page.
     */
    private static void updateLineCount() {
        charIndex = (byte) pageCache[pageIndex].length;
    }

    private void drawText(Graphics g, String text, int color, int x, int y, int width, int height) {
        // Layout happens only while pageCache is null, so a different text is only laid out after
        // pageCache is cleared. The height argument is not used; layout always uses 200.
        if (pageCache == null) {
            layoutText(text, width, 200); // fixed layout height
        }

        int lineSpacing = font.getHeight() + 2;

        // Forcing charIndex to the page length draws the whole page at once and also ends any
        // typed reveal.
        charIndex = (byte) pageCache[pageIndex].length;
        g.setFont(font);
        g.setColor(color);

        for (int i = 0; i < pageCache[pageIndex].length; i++) {
            if (i < charIndex) {
                g.drawString(pageCache[pageIndex][i], x, y + lineSpacing * i, 0x14);
            }
        }
    }

    // Reveals the current page one character per call.
    private void drawTypedText(Graphics g, String text, int color, int x, int y, int width, int height) {
        if (pageCache == null) {
            layoutText(text, width, height);
        }

        // charOffset counts the characters shown on the current line and grows by one per call. A
        // 3-character line takes 4 calls: 0, 1, 2, then 3 characters, and the call that shows all
        // 3 moves to the next line.
        int stepY = charOffset;
        int lineSpacing = font.getHeight() + 2;

        g.setFont(font);
        g.setColor(color);

        // draw full lines already revealed
        for (int i = 0; i < pageCache[pageIndex].length; i++) {
            if (i < charIndex) {
                g.drawString(pageCache[pageIndex][i], x, y + lineSpacing * i, 0x14);
            }
        }

        // Once charIndex reaches the page length, further calls only redraw the full page.
        if (charIndex < pageCache[pageIndex].length) {
            // draw current partial line
            if (stepY > 0) {
            g.drawSubstring(pageCache[pageIndex][charIndex], 0, stepY, x, y + (lineSpacing * charIndex), 0x14);

            }
            if (stepY < pageCache[pageIndex][charIndex].length()) {
                charOffset++;
            } else {
                charOffset = 0;
                charIndex++;
            }
        }
    }

    protected final void paint(Graphics g) {
        // Printed on every repaint.
        System.out.println("mState===========" + state + "," + level);
        switch (state) {
            case -112:
                // Sequence timing by frameCount: 1-20 shows the logo on black, 21-40
                // splashImages[2] on white, 41-70 splashImages[4], and past 70 the splash is
                // released and the story screen opens. At 0 nothing is drawn.
                if (soundSequence) {
                    frameCount++;
                    g.setClip(0, 0, logicalWidth, logicalHeight);
                    System.out.println("sound_index= " + frameCount);
                    if (frameCount > 70) {
                        logo = null;
                        splashImages[4] = null;
                        splashImages[2] = null;
                        canInput = false;
                        releaseResources();
                        pushState(2, 28, false);
                        animIndex = 0;
                    } else if (frameCount > 40) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, logicalWidth, logicalHeight);
                        g.drawImage(splashImages[4], logicalWidth / 2, logicalHeight / 2 - 10, 3);
                    } else if (frameCount > 20) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, logicalWidth, logicalHeight);
                        g.drawImage(splashImages[2], logicalWidth / 2, logicalHeight / 2 - 10, 3);
                    } else if (frameCount > 0) {
                        g.setColor(0);
                        g.fillRect(0, 0, logicalWidth, logicalHeight);
                        g.drawImage(logo, logicalWidth / 2, logicalHeight / 2 - 20, 3);
                    }
                } else {
                    g.setClip(0, 0, logicalWidth, logicalHeight);
                    // Splash phases run in order: 21 frames of logo, logo with a caption anchored
                    // bottom-left while canInput holds, the animFrames sequence, then a closing
                    // hold.
                    if (canUpdate) {
                        g.setColor(0);
                        g.fillRect(0, 0, logicalWidth, logicalHeight);
                        g.drawImage(logo, logicalWidth / 2, logicalHeight / 2 - 20, 3);
                        if (canUpdate) {
                            frameCount++;
                            if (frameCount > 20) {
                                canUpdate = false;
                                frameCount = 0;
                            }
                        }
                    } else if (canInput) {
                        g.setColor(0);
                        g.fillRect(0, 0, logicalWidth, logicalHeight);
                        g.drawImage(logo, logicalWidth / 2, logicalHeight / 2 - 20, 3);
                        frameCount++;
                        g.setColor(16711680);
                        g.drawImage(logoCaption, 0, logicalHeight, 36);
                    } else if (canDraw) {
                        if (++animIndex >= animFrames.length - 1) {
                            canDraw = false;
                            frameCount = 0;
                        }
                        drawAnimation(g);
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                        drawAnimation(g);
                        frameCount++;
                        if (frameCount > 20) {
                            if (waitForMusic) {
                                // wait until the music has stopped, but no longer than 40 frames
                                if (bgm.getState() == 300 || frameCount > 40) {
                                    stopMusic();
                                    canInput = false;
                                    releaseResources();
                                    pushState(2, 32, true);
                                    logo = null;
                                    logoCaption = null;
                                    splashExtra = null;
                                    splashImages = null;
                                    splashBack = null;
                                    splashFront = null;
                                    animIndex = 0;
                                    // After waiting for the music, musicOn is always turned on.
                                    // The other path copies it from soundPending.
                                    musicOn = true;
                                    if (soundPending) {
                                        saveData("0", true, 1);
                                    }
                                }
                            } else {
                                stopMusic();
                                canInput = false;
                                releaseResources();
                                pushState(2, 32, true);
                                logo = null;
                                logoCaption = null;
                                splashExtra = null;
                                splashImages = null;
                                splashBack = null;
                                splashFront = null;
                                animIndex = 0;
                                if (soundPending) {
                                    musicOn = true;
                                } else {
                                    musicOn = false;
                                }
                            }
                        }
                    }
                }
                return;
            case -111:
                // Splash loading runs inside the first paint, and the state change makes it happen
                // once.
                loadSplash();
                state = -112;
                return;
            case 1:
                g.setColor(16777215);
                // Menu and game screens assume a fixed 240x320 layout; only the splash uses
                // logicalWidth and logicalHeight.
                g.fillRect(0, 0, 240, 320);
                g.drawImage(images[0], 120, 160, 3);
                return;
            case 2:
                switch (subState) {
                    case 20:
                        menuScreen.draw(g, 144, 191);
                        break;
                    case 21:
                        drawHelpPage(g, 1);
                        break;
                    case 23:
                        g.drawImage(images[4], 0, 0, 20);
                        drawRegion(g, menuImage, -1, 248, 115, 38, 0, 0);
                        if (menuIndex == 2) {
                            // The music row draws a 50-pixel label plus a 28-pixel on or off
                            // piece, taken from source x 55 or 87. Rows are 22 pixels apart from
                            // source y 38, so menuIndex 2 reads row y 82.
                            drawRegion(g, menuImage, 120 - menuImage.getWidth() / 2 + 16, 259, 50, 21, 0,
                                    38 + menuIndex * 22);
                            if (musicOn) {
                                drawRegion(g, menuImage, 120 - menuImage.getWidth() / 2 + 16 + 55, 259, 28, 21, 55,
                                        38 + menuIndex * 22);
                            } else {
                                drawRegion(g, menuImage, 120 - menuImage.getWidth() / 2 + 16 + 55, 259, 28, 21, 87,
                                        38 + menuIndex * 22);
                            }
                        } else {
                            drawRegion(g, menuImage, -1, 259, 115, 21, 0, 38 + menuIndex * 22);
                        }
                        // left and right arrows, highlighted in the pressed direction
                        g.setClip(31, 259, 16, 22);
                        g.drawImage(images[7], 31 - (direction == -1 ? 16 : 0), 259, 20);
                        g.setClip(193, 259, 16, 22);
                        g.drawImage(images[7], 161 - (direction == 1 ? 16 : 0), 259, 20);
                        // The clip is restored to the full 240x320 screen, because every later
                        // draw assumes it.
                        g.setClip(0, 0, 240, 320);
                        break;
                    case 24:
                        g.setColor(5530388);
                        g.fillRect(0, 0, 240, 320);
                        animator.x = 120;
                        animator.y = 160;
                        animator.update();
                        // The animation is rewound when it ends, so it loops for as long as this
                        // screen is shown.
                        if (animator.finished) {
                            animator.reset();
                            animator.finished = false;
                        }
                        drawSplashText(g);
                        break;
                    case 25:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        drawAbout(g);
                        break;
                    case 26:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setFont(font);
                        g.setColor(16777215);
                        g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 120, 80, 17);
                        g.drawString("  \u662f  ", 0, 300, 20);
                        g.drawString("  \u5426  ", 240 - font.stringWidth("  \u5426  "), 300, 20);
                        break;
                    case 27:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(16777215);
                        g.drawString("\u8fd4\u56de", 235, 315, 40);
                        drawRankings(g);
                        break;
                    case 28:
                        drawStory(g);
                        break;
                    case 29:
                        drawHelpPage(g, 0);
                        break;
                    case 30:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        drawConfirm(g);
                        break;
                    case 31:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(16777215);
                        g.setFont(font);
                        g.drawString("\u5f00\u59cb\u65b0\u7684\u6e38\u620f\u5c06\u4f1a\u6e05\u7a7a", 120, 2, 17);
                        g.drawString("\u4ee5\u524d\u7684\u6e38\u620f\u8bb0\u5f55\uff0c\u5305\u62ec", 120, 22, 17);
                        g.drawString("\u5173\u5361\u548c\u5206\u6570\u3002\u662f\u5426\u5f00\u59cb", 120, 42, 17);
                        g.drawString("\u65b0\u7684\u6e38\u620f\uff1f", 120, 62, 17);
                        g.drawString("\u662f", 0, 318, 36);
                        g.drawString("\u5426", 238, 318, 40);
                        break;
                    case 32:
                        drawMainMenu(g);
                        break;
                    case 50:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(16777215);
                        g.setFont(font);
                        g.drawString("\u6682\u505c", 120, 22, 17);
                        g.drawString("\u8fd4\u56de", 238, 318, 40);
                        break;
                    case 120:
                        ((Animator) null).x = 120;
                        ((Animator) null).y = 160;
                        ((Animator) null).draw(g, menuIndex);
                        if (menuIndex != 0 && menuIndex != 1) {
                            if (menuIndex >= 2 && menuIndex <= 4) {
                                g.drawImage(titleImages[menuIndex - 2], getWidth() >> 1, 84, 17);
                            }
                        }
                        break;
                    case 121:
                        drawCredits(g);
                        break;
                    case 122:
                        drawExitConfirm(g);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                drawGame(g);
                return;
            case 4:
                if (showLoading) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.drawString("\u6e38\u620f\u8f7d\u5165\u4e2d ...", 120, 160, 17);
                }
                return;
            case 5:
                drawAnimation(g);
                break;
            default:
                break;
        }
    }

    final void spawnSprite(byte frameIndex, short x, short y) {
        Frame sprite = levelData.frames[frameIndex];

        // The first free Bullet2 slot is used; when none is free the sprite is silently not shown.
        for (int i = 0; i < bullets2.length; i++) {
            Bullet2 b = bullets2[i];
            if (b.free) {
                b.setFrame(sprite);
                b.x = x;
                b.y = y;
                return;
            }
        }
    }

    final void tickTimer() {
        // Restarts the 60-tick cooldown and adds the hero's bonus to the score.
        cooldown = 60;
        score += player.stats.bonus;
    }

    final void onHitResult(Bullet hit) {
        spawnSprite(hit.type.values[2], (short) hit.body.motion.x.get(), (short) hit.body.motion.y.get());
        score = score + hit.type.values[23];
        if (hit.drops) {
            // nextInt() & 0xFF gives 0..255, so drop kind 0 comes up for 85 of 256 values (about
            // 33%) and kind 1 otherwise.
            byte enemyType = (byte) ((random.nextInt() & 0xFF) < 85 ? 0 : 1);
            spawnEnemy((short) hit.body.motion.x.get(), (short) hit.body.motion.y.get(), enemyType);
        }
    }

    final void resetTimer() {
        cooldown = 60;
    }

    final void spawnBullets() {
        cooldown = 60;
        spawnSprite((byte) 2, (short) (player2.x.get() - 10), (short) (player2.y.get() - 10));
        spawnSprite((byte) 2, (short) (player2.x.get() + 10), (short) (player2.y.get() - 10));
        spawnSprite((byte) 2, (short) (player2.x.get() - 10), (short) (player2.y.get() + 10));
        spawnSprite((byte) 2, (short) (player2.x.get() + 10), (short) (player2.y.get() + 10));
        Enemy2 item;
        // The item is spawned at 0,0 and then centered on player2. Example: center (120,160) with
        // a 20x20 image puts it at (110,150). It returns null when all five enemy slots are busy.
        if ((item = spawnEnemy((short) 0, (short) 0, (short) 1)) != null) {
            short centerX = player2.centerX();
            short centerY = player2.centerY();
            short left = centerX;
            item.pos.x.set((short) (left - item.images[0].getWidth() / 2));
            item.pos.y.set((short) (centerY - item.images[0].getHeight() / 2));
            item.start();
        }

    }

    final Enemy spawnEffect(Velocity source, short x, short y, short power, Coord pos, Coord vel) {
        // Effects take the first inactive particle and return null when every slot is active;
        // effects are visual and start uncollided.
        for (int i = 0; i < particles.length; i++) {
            Enemy effect = particles[i];
            if (!effect.active) {
                effect.active = true;

                effect.target = null;
                effect.power = power;
                effect.pos.set(x, y);
                effect.motion.init(pos, vel);
                effect.source = source;
                effect.collided = false;
                effect.visual = true;
                return effect;
            }
        }

        return null;
    }

    final void spawnProjectile(Velocity source, short x, short y, short power, Coord pos, Coord vel) {
        // Projectiles take the first inactive slot and are dropped without notice when the pool is
        // full.
        for (int i = 0; i < bullets.length; i++) {
            Enemy bullet = bullets[i];
            if (!bullet.active) {
                bullet.active = true;

                bullet.target = null;
                bullet.power = power;
                bullet.pos.set(x, y);
                bullet.motion.init(pos, vel);
                bullet.source = source;
                bullet.visual = false;
                if (bullet.source.props[9] == 1) {
                    bullet.visual = false;
                    bullet.collided = false;
                    return;
                }
                return;
            }
        }
    }

    private Enemy2 spawnEnemy(short x, short y, short kind) {
        Enemy2 enemy = null;

        for (int i = 0; i < enemies.length; i++) {
            Enemy2 enemy2 = enemies[i];
            if (enemy2.idle) {
                enemy2 = enemies[i];
                // Kind 0 uses images 7 and 8; every other kind uses images 9 and 10.
                Image img1 = kind == 0 ? images[7] : images[9], img2 = kind == 0 ? images[8] : images[10];
                Image image1 = img1, image2 = img2;
                byte kind2 = (byte) kind;
                short x2 = x, y2 = y;
                enemy2.pos.set(x2, y2);
                enemy2.velocity.set((short) 0, (short) 1);
                // Java's remainder keeps the sign, so the heading is rotated by -44..44 from
                // straight down.
                enemy2.velocity.rotate((short) (random.nextInt() % 45));
                enemy2.velocity.setSpeed((short) 3);
                enemy2.idle = false;
                enemy2.life = 240;
                enemy2.maxLife = 240;
                enemy2.kind = kind2;
                enemy2.images[0] = image1;
                enemy2.images[1] = image2;
                enemy2.bounds[0] = 0;
                enemy2.bounds[1] = 0;
                // Bounds keep the whole image inside a 240x266 area, e.g. a 20-pixel image can
                // reach x 220 and y 246 at most.
                enemy2.bounds[2] = (short) (240 - image1.getWidth());
                enemy2.bounds[3] = (short) (266 - image1.getHeight());
                enemy = enemies[i];
                enemy.start();
                break;
            }
        }

        return enemy;
    }

    // Rectangles given as {x, y, width, height}.
    static boolean intersects(int[] rect, int[] other) {
        return rect[0] < other[0] + other[2] && rect[0] + rect[2] > other[0] && rect[1] < other[1] + other[3] && rect[1] + rect[3] > other[1];
    }


    private void resetHero() {
        // The last actor slot is reserved for the hero. The local player shadows the field, so
        // this.player refers to the Hero.
        Bullet player = actors[actors.length - 1];
        player.init(levelData.actorDefs[0], (short) -2);
        player.body.motion.setVelocity(this.player.body.motion);
        // Clearing drops keeps onHitResult from spawning a pickup for the hero.
        player.drops = false;
        this.player.actor = player;
    }

}
