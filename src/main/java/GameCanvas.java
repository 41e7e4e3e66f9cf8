import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A Canvas that drives its own loop. state selects the phase, subState the step inside it, and
 * state 4 performs queued transitions.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Score cost of each upgrade-shop option, indexed by menuIndex in subState 37 and read before
	 * the option's own checks. Option 2 costs 20000, so a purchase needs score >= 20000 and leaves
	 * score reduced by exactly that amount. Only the first four entries appear in the upgrade
	 * prompts.
	 */
	private static int[] exchangePrices = { 10000, 10000, 20000, 20000, 50000, 20000, 1 };

	/**
	 * 当前游戏实例
	 */
	static GameCanvas instance = null;

	private boolean started = false;
	private byte mode = 0;
	/**
	 * state picks the top-level branch in keyPressed, and subState picks the screen within it.
	 */
	private byte state = -1;
	private byte subState = -1;
	private byte previousState = -1;
	private byte previousSubState = -1;
	private byte targetState = -1;
	private byte targetSubState = -1;
	private boolean running = true;
	public static boolean paused = false;
	public static byte level = 0;
	public static byte difficulty2 = 0;

	MenuScene boss = null;
	BattleScene battle = null;

	private Image background = null;

	private int backgroundY = 0;

	short blinkTick = 0;

	/**
	 * 关卡资源文件
	 */
	ResourceArchive levelData = null;

	private short spawnIndex = 0; // 当前关卡文件扫描位置

	private long nextSpawnTick = 0; // 当前关卡下一次生成的时刻

	static byte planeIndex = 0;
	private static int planeCount = 2;

	/**
	 * 玩家对象
	 */
	Level hero = null;

	private LevelData planeData = new LevelData();
	private Bullet[] actors;
	private Enemy[] bullets;
	private Enemy[] heroShots;
	private Bullet2[] explosions;
	private Bullet[] activeActors;
	private short activeCount;

	/**
	 * 图片
	 */
	private Image[] images = new Image[100];
	private Image[] cachedImages = new Image[100];
	private String[] imagePaths = new String[100];
	private byte imageCount = 0;

	private Enemy2[] pickups = new Enemy2[5];
	private TextRenderer smallFont = null;
	private TextRenderer bigFont = null;

	/* 玩家分数 */
	int score = 0;

	private byte lives = 3;

	private byte firepower = 1;

	static Random random = new Random();
	/**
	 * Small plain system font, shared by every text screen and used for fontHeight.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// Boxes (x, y, width, height): the hero's box in play, and with boxA the soft keys' touch areas.
	static int[] heroBox = new int[4];
	// 碰撞计算缓冲区
	private static int[] boxA = new int[4];
	private static int[] boxB = new int[4]; // 碰撞计算的第二个缓冲区
	private short cooldown = 0;

	private VideoSprite introVideo = null;

	private byte menuIndex = 0;
	private byte direction = 0;

	private long frameDelay;

	private byte pauseCursor = 0;

	private int elapsedTicks = 0;

	private boolean launched = false;

	private String message;
	private boolean releaseHero = false;

	private static boolean soundOn; //设置声音开闭

	private Player[] sounds = new Player[7];
	private boolean loading = false;

	private String[] introLines = null;
	private String[] endingLines = null;

	private String[] shopLines = null;
	private String[] creditLines = null;
	private short helpPage = 0;
	private boolean firstRun = true;
	private byte bossIndex = 2;
	public static boolean dialogOpen = false;
	private static Image dialogImage;
	private static int dialogIndex;
	private static int sceneTick;
	private static String[] characterNames = { "\u827e\u745e\u5c14", "\u6770\u897f\u5361", "\u7279\u96f7\u897f" };
	private static int[] storyIds = { 0, 3, 7, 12, 16 };
	public static int[] checkpoints = { 2, 5, 11, 15, 16 };
	private String[] dialogLines = { "\u0001维京小队，你们人族对我们步步紧逼，今天我要你们有来无回！", 
                                        "\u0002不好，没想到一次侦查行动却碰到了飞虫族首领，新的机体还有待完善，我要速战速决。 ", 
                                        "\u0001没想到！区区维京小队，竟然打败了我！我们飞虫族是不会放过你们的！ ", 
                                        "\u0002塔萨达是不会得逞的，快让开航路让我过去！", 
                                        "\u0003可恶的人类，你们以为自己有多大的力量用来对抗我们伟大的塔萨达军团，好吧！就让你们见识见识我们的力量吧！ ",
                                        "\u0003可恶的人类，居然来破坏我们的好事！下一次没这么容易放过你们！", 
                                        "\u0002手下败将还这么多话，哼！ ", 
                                        "\u0004可恶的维京小队！！！你们为什么要帮助我的敌人！！！", 
                                        "\u0002你的敌人是正义的，我们帮助的是正义！", 
                                        "\u0004好吧！就让你们看看我神之塔萨达的恐怖！", 
                                        "\u0002来吧！受死吧！！！ ", 
                                        "\u0004愚蠢的维京小队，不要高兴的太早！你们的首领已经和我们达成一致，我虽然被打败了，他们还是会帮我完成伟大的事业，幽能星是我塔萨达的！！！ ", 
                                        "\u0005特雷西的维京战队？！原来是你们？！", 
                                        "\u0002是的蒙斯克，你亲近邪恶，所有有良知的人类都不会放过你！", 
                                        "\u0005哈哈哈！维京战队，你们太不自量力了，好吧！就让你们看看我的终极武器：泰伦金刚！！！ ", 
                                        "\u0005塔萨达！还等什么！一起消灭纊脚石，干掉维京战队和吉姆雷诺！ ", 
                                        "\u0002塔萨达和蒙斯克，你们的末日到了，为了人类和幽能界的同盟，你们去死吧！！ " };

	private int screenWidth = 240;

	private int screenHeight = 320;
	/**
	 * Taken from the shared small font, which all text layout here uses.
	 */
	private int fontHeight = font.getHeight();

	private int textColor = -1;

	private int scrollSpeed = 1;
	private int scrollOffset = 0;

	private static int charOffset;
	private static byte lineIndex;
	private static byte pageIndex;
	private static boolean dirty;
	/**
	 * Dialog text as pages of strings, indexed as [page][line]. pageIndex is the current page and
	 * lineIndex the number of its entries already revealed; charOffset counts the characters of the
	 * line being typed.
	 */
	private static String[][] pageCache;
	private int speakerCode;
	private boolean autoAdvance;
	private SpriteSet menuSprite = null;

	private SpriteSet previousPage = null;
	private SpriteSet selectSprite = null;
	private Image menuImage;
	private boolean restoreSave;
	private byte[] fullMenuOrder = new byte[]{0, 1, 7, 2, 3, 4, 5, 6};

	private byte[] shortMenuOrder = new byte[]{0, 1, 2, 3, 4, 5, 6};
	private byte menuPosition = 0;
	private boolean hasSave = true;

	private String[] stageTitles =
            {"第一关：维京升空", "第二关：虚空之遗", "第三关：塔萨达末日", "第四关：神界的统一", "终关：最后的战斗"};
	private int pausedState;
	private int pausedSubState;

	private byte selectedRow = -1;

	private byte letterIndex = -1;
	private boolean editing = false;
	private char[] charBuffer = new char[3];
	private boolean entryFinished = true;

	private int returnSubState = 0;
	private boolean loadFlag = false;

	private Image[] digitImages = new Image[5];
	private Image selectBackground;
	private Image planeIntroImage;

	private Image hideImage;
	private Image barImage;

	private Image[] characterImages = new Image[6];
	private int[] planeStats =
            {10, 5, 3, 7, 5, 9, 10, 10, 10};
	private int introScene = -1;

	private String[] storyLines =
            {

                    "在时间开始之前，幽能源就已经存在了。它把生命之火引入了各个世界，我们也曾经一度和睦相处。但是，一切强大的力量必然会引起争端。有些人想凭借它行善，有些人则想利用它作恶......于是，大战开始了......",
                    "飞虫族，一个飞速繁衍的种族，对幽能源的渴望促使它们大片的迁徙，所过之处一片狼藉。飞虫女王以获全宇宙的幽能源为目的，曾经大范围的残杀人类，以满足她的一己私欲......",
                    "幽能一族，守卫着幽能源泉的伟大生物。强大的力量源泉让他们分为两派，一派以镇守幽能涌源为终生的任务，而另一派则为了得到永恒的力量终日伺机抢夺......",
                    "人类，自认为是全宇宙最最高贵的生物，在宇宙的每一个角落都搭建起 坚固的堡垒，曾与幽能一族和平共处，直到一个野心家的出现。",
                    "维京小队，为了保卫家园而组建的战斗小队.",
                    "他们的每一位成员都有着过人的能力.",
                    "维京战队的每一代队员都会将维京的灵魂传承下去.",
                    "　　那就是\n——永不言败！",};
	private Image[] introImages = new Image[8];

	private int introTicks = 0;
	private short scrollY = 320;
	private boolean fullScreen = true;

	boolean active = true;
	private Image levelCard;

	private boolean shown = false;

	private boolean ready = false;

	private String endingNote = "";

    /**
     * The nesting is scene, then dialog box, then line. Each box holds at most three lines.
     */
    private String[][][] dialogues = {

            {
                    {"总部：呼叫呼叫。"}, {"我方：请说！"},

                    {"总部：这是被", "寄生的地球方", "面移动要塞，"},

                    {"攻击力强大，", "外壳脱落之后",
                            "才是真正强大"},

                    {"的敌人！"},
            },

            {
                    {"总部：请进行", "机体记录。"},

                    {"我方：准备完",
                            "毕。"},

                    {"总部：原为赤", "道环自动防御",
                            "主系统攻击形"},

                    {"态，由于感染", "病毒，因此也",
                            "将对你进行攻"},

                    {"击！"},
            },

            {
                    {"总部：这是前", "哨战重火力战",
                            "舰，被侵占后"},

                    {"机械和生物相", "融合，破坏力",
                            "无法估计！"},

                    {"我方：誓死完",
                            "成任务！"},
            },

            {{"总部：这是相", "当于游离星的",
                    "母系女王蜂，"},

                    {"消灭它，成为",
                            "全人类的英雄",
                            "吧！"},

                    {"我方：是！"},
            },

            {{"遭遇战开始！"}},
    };

	private int shieldCount = 0;

	static int bossPhase = 0;

	private long startTime = 0;
	private long lastStartMs = 0;

	private long elapsedTime = 0;
	static boolean muted = false;

	private Player musicPlayer = null;
	private boolean canDraw = true;
	private boolean canUpdate = true;
	private boolean canInput = true;

	private int frameCount = 0;

	private Image logo;
	private Image logoCaption;

	private Image splashBackground = null;
	private Image[] splashImages;

	private static int logicalWidth;

	private static int logicalHeight;
	private static boolean musicChosen = false;

	private boolean soundPending = false;

	private int[] columnX = {48, 120, 190};
	private int[] offsets =
            {16, 14, 5, 1, -3, -2, 2};

	private int[] speedTable = {18, 15, -2, 0};
	private int logoTop = 72;
	private static int defaultDuration = 40;


    /**
     * Field initializers run in textual order, so this table must stay below offsets and
     * speedTable. Their values, and defaultDuration's value at construction, are copied into the
     * rows. Later changes to them do not alter the table.
     */
    private int[][] logoFrames = {
            {2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
            {2, offsets[2], 0, offsets[2], 1, offsets[2], defaultDuration},
            {2, offsets[1], 0, offsets[1], 1, offsets[1], defaultDuration},
            {2, offsets[0], 0, offsets[0], 1, offsets[0], defaultDuration, 2},
            {-1, speedTable[0], -1, speedTable[0], -1, speedTable[0], defaultDuration},
            {-1, speedTable[0], 5, speedTable[0], -1, speedTable[0], defaultDuration},
            {-1, speedTable[0], 5, speedTable[1], -1, speedTable[0], defaultDuration},
            {-1, speedTable[0], 5, speedTable[2], -1, speedTable[0], defaultDuration},
            {-1, speedTable[0], 5, speedTable[3], -1, speedTable[0], defaultDuration},
            {-1, speedTable[0], 5, speedTable[0], -1, speedTable[0], defaultDuration},
            {-1, speedTable[0], 5, speedTable[1], 5, speedTable[0], defaultDuration, 1},
            {-1, speedTable[0], 5, speedTable[2], 5, speedTable[1], defaultDuration},

            {5, speedTable[0], 5, speedTable[3], 5, speedTable[2], defaultDuration},
            {5, speedTable[1], 5, speedTable[0], 5, speedTable[3], defaultDuration},
            {5, speedTable[2], 5, speedTable[1], 5, speedTable[0], defaultDuration},
            {5, speedTable[3], 5, speedTable[2], 5, speedTable[1], defaultDuration},
            {5, speedTable[0], 5, speedTable[3], 5, speedTable[2], defaultDuration},
            {5, speedTable[1], 5, speedTable[0], 5, speedTable[3], defaultDuration},
            {5, speedTable[2], 2, offsets[0], 5, speedTable[0], defaultDuration},
            {5, speedTable[3], 2, offsets[1], 5, speedTable[1], defaultDuration},
            {5, speedTable[0], 2, offsets[2], 5, speedTable[2], defaultDuration},
            {5, speedTable[1], 2, offsets[3], 5, speedTable[3], defaultDuration},
            {5, speedTable[2], 2, offsets[4], 5, speedTable[0], defaultDuration},
            {5, speedTable[3], 2, offsets[5], 5, speedTable[1], defaultDuration},
            {3, offsets[0], 2, offsets[6], 5, speedTable[2], defaultDuration},
            {3, offsets[1], 2, offsets[6], 5, speedTable[3], defaultDuration},
            {3, offsets[2], 2, offsets[6], 5, speedTable[0], defaultDuration},
            {3, offsets[3], 2, offsets[6], 5, speedTable[1], defaultDuration},
            {3, offsets[4], 2, offsets[6], 5, speedTable[2], defaultDuration},
            {3, offsets[5], 2, offsets[6], 5, speedTable[3], defaultDuration},

            {4, offsets[0], 2, offsets[6], 3, offsets[6], defaultDuration},
            {4, offsets[1], 2, offsets[6], 3, offsets[6], defaultDuration},
            {4, offsets[2], 2, offsets[6], 3, offsets[6], defaultDuration},

            {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000},
    };
	private long lastFrameTime = 0;

	private static int animIndex = 0;

	private Image logo51 = null;

	private Image logo52 = null;
	private boolean smallScreen;

	private static int canvasWidth = 240;
	private static int canvasHeight = 320;

	private static Player bgm;
	private static String[] mediaTypes = { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };
	private static String currentMusic = "";

	private static Image backgroundImage;
	private static Image moreImage;
	private static int fadeStage = 0;
	private static int fadeLevel = 0;
	private static boolean fadeDone = false;

	private static int waitTicks = 0;

	private void clearImageCache() {
		for (int index = 0; index < imageCount; index++) {
			cachedImages[index] = null;
		}
		imageCount = 0;
		System.gc();
	}

	/**
	 * 加载图像（带缓存，同一路径只加载一次）
	 * 
	 * 在已加载的路径中查找，找不到时创建图像并加入缓存；加载失败返回 null。
	 */
	public final Image loadImage(final String path) {
		try {
			int i;
			for (i = 0; i < imageCount && !imagePaths[i].equals(path); i++)
				;
			if (i >= imageCount) {
				i = imageCount;
				cachedImages[imageCount] = Image.createImage(path);
				imagePaths[imageCount] = path;
				imageCount++;
			}
			return this.cachedImages[i];
		} catch (IOException ex) {
			return null;
		}
	}

    public GameCanvas() {
        state = -111;
        subState = -1;
        if (this.hasSave == false) {
            pushState(2, 26, false);
        }
        setFullScreenMode(true);

        // Saved progress is loaded before any audio setup, so a failure creating the player cannot
        // skip it.
        loadProgress();
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
            musicPlayer.setLoopCount(1);
            musicPlayer.realize();
            VolumeControl control;
            if ((control = (VolumeControl) musicPlayer.getControl("VolumeControl")) != null) {
                // The level is on VolumeControl's 0–100 scale.
                control.setLevel(60);
            }
        } catch (Exception e) {
        }
        // instance is published last, after setup has run.
        instance = this;
    }

    // Scrolls the text upwards inside the clip; once it has left the area, the next text follows.
    private void drawScrollingText(Graphics graphics, String text, int x, int y, int extra, int height) {
        // The clip is fixed at x=20 and 200 wide regardless of x, and it is left set on graphics
        // after return.
        graphics.setClip(20, y, 200, height);

        // scrollSpeed is the number of pixels the text rises per call, so a larger value scrolls
        // faster.
        this.scrollOffset -= this.scrollSpeed;
        drawText(graphics, text, this.textColor, 20, y + height + this.scrollOffset, 200, 200);
        // fontHeight * lineIndex is taken as the text's height. With y=100, height=80,
        // fontHeight=16 and lineIndex=5, the text leaves the clip once scrollOffset drops below
        // -160.
        if (y + height + this.scrollOffset + this.fontHeight * lineIndex < y) {
            // The cache is dropped and the offset reset so the next text is laid out again from
            // the bottom of the clip. introScene moves on to it.
            clearPageCache(false);
            this.scrollOffset = 0;
            this.introScene += 1;
        }
    }

    private static void clearPageCache(boolean flag) {
        pageCache = null;
        // Clearing dirty along with the cache makes the next draw rebuild its pages.
        dirty = false;
    }

    public static void startScene(int index) {
        // Calls are ignored while a dialog is already open, so an open scene is never restarted or
        // replaced.
        if (dialogOpen == false) {
            GameCanvas.sceneTick = 0;
            dialogIndex = index;
            dialogOpen = true;
            clearPageCache(false);
        }
    }

    // Splits lines into pages of at most perPage lines; "下一页" forces a page break.
    private static String[][] splitPages(String[] strings, int perPage) {
        int index = 0;
        int pageCount = 0;

        // The first pass only counts pages so the array can be sized. The second pass must apply
        // exactly the same break rules, or pages[k] runs past the end or leaves null slots. For
        // example, {"a","b","c","下一页","d"} with perPage 2 gives [a,b], [c], [d].
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals("下一页")) {
                // A "下一页" marker on an empty page is skipped, so leading or repeated markers never
                // create empty pages.
                if (pageCount == 0) continue;
            } else {
                pageCount++;
                // A page closes when it reaches perPage lines or at the last line, so no trailing
                // lines are dropped. perPage must be positive, since zero throws
                // ArithmeticException here.
                if (pageCount % perPage != 0 && i != strings.length - 1) continue;
            }
            index++;
            pageCount = 0;
        }

        // Empty input, or input made only of markers, still yields one page, and that page stays
        // null.
        if (index == 0) index = 1;

        Vector vector = new Vector();
        String[][] pages = new String[index][];
        int k = 0;
        pageCount = 0;

        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals("下一页")) {
                if (pageCount == 0) continue;
            } else {
                pageCount++;
                vector.addElement(strings[i]);
                if (pageCount % perPage != 0 && i != strings.length - 1) continue;
            }
            // Each page is a fresh array sized to its own line count, so the last page may be
            // shorter than perPage.
            pages[k] = new String[vector.size()];
            vector.copyInto(pages[k]);
            vector.removeAllElements();
            k++;
            pageCount = 0;
        }

        System.gc();
        return pages;
    }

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
                            
                            // speakerCode keeps only the last control code met in the text. Codes
                            // 0x01 to 0x07 map to themselves, 0x0b to 13, 0x0e to 16, 0x0f to 17
                            // and 0x11 to 21. The code itself is taken out of the line.
                            str = str.substring(0, pos) + str.substring(pos + 1);

                            if (ch == 0x01) {
                                speakerCode = 1;
                            }
                            if (ch == 0x02) {
                                speakerCode = 2;
                            }
                            if (ch == 0x03) {
                                speakerCode = 3;
                            }
                            if (ch == 0x04) {
                                speakerCode = 4;
                            }
                            if (ch == 0x05) {
                                speakerCode = 5;
                            }
                            if (ch == 0x06) {
                                speakerCode = 6;
                            }
                            if (ch == 0x07) {
                                speakerCode = 7;
                            }
                            if (ch == 0x0b) {
                                speakerCode = 13;
                            }
                            if (ch == 0x0f) {
                                speakerCode = 17;
                            }
                            if (ch == 0x11) {
                                speakerCode = 21;
                            }
                            if (ch == 0x0e) {
                                speakerCode = 16;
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
        lineIndex = 0;
        charOffset = 0;

        // When dirty is set, the first page is marked fully revealed instead of typed out, and the
        // flag lasts for one layout only.
        if (dirty) {
            revealPage();
        }

        dirty = false;
    }

    /**
     * Requires pageCache to be laid out and pageIndex to be a valid page.
     */
    private static void revealPage() {
        lineIndex = (byte) pageCache[pageIndex].length;
    }

    private void drawText(Graphics g, String text, int color, int x, int y, int width, int height) {
        // Layout happens only while pageCache is null, so a different text is only laid out after
        // pageCache is cleared. The height argument is not used; layout always uses 200.
        if (pageCache == null) {
            layoutText(text, width, 200); // fixed layout height
        }

        int lineSpacing = font.getHeight() + 2;

        // Forcing lineIndex to the page length draws the whole page at once and also ends any
        // typed reveal.
        lineIndex = (byte) pageCache[pageIndex].length;
        g.setFont(font);
        g.setColor(color);

        for (int i = 0; i < pageCache[pageIndex].length; i++) {
            if (i < lineIndex) {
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
            if (i < lineIndex) {
                g.drawString(pageCache[pageIndex][i], x, y + lineSpacing * i, 0x14);
            }
        }

        // Once lineIndex reaches the page length, further calls only redraw the full page.
        if (lineIndex < pageCache[pageIndex].length) {
            // draw current partial line
            if (stepY > 0) {
            g.drawSubstring(pageCache[pageIndex][lineIndex], 0, stepY, x, y + (lineSpacing * lineIndex), 0x14);

            }
            if (stepY < pageCache[pageIndex][lineIndex].length()) {
                charOffset++;
            } else {
                charOffset = 0;
                lineIndex++;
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
                if (smallScreen) {
                    frameCount++;
                    g.setClip(0, 0, logicalWidth, logicalHeight);
                    System.out.println("sound_index= " + frameCount);
                    if (frameCount > 70) {
                        logo = null;
                        splashImages[4] = null;
                        splashImages[2] = null;
                        canInput = false;
                        releaseLogoImages();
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
                    // bottom-left while canInput holds, the introImages sequence, then a closing
                    // hold.
                    if (canUpdate) {
                        g.setColor(0);
                        g.fillRect(0, 0, logicalWidth, logicalHeight);
                        g.drawImage(logo, logicalWidth / 2, logicalHeight / 2 - 20, 3);
                        frameCount++;
                        if (frameCount > 20) {
                            canUpdate = false;
                            frameCount = 0;
                        }
                    } else if (canInput) {
                        g.setColor(0);
                        g.fillRect(0, 0, logicalWidth, logicalHeight);
                        g.drawImage(logo, logicalWidth / 2, logicalHeight / 2 - 20, 3);
                        frameCount++;
                        g.setColor(16711680);
                        g.drawImage(logoCaption, 0, logicalHeight, 36);
                    } else if (canDraw) {
                        if (++animIndex >= logoFrames.length - 1) {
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
                            if (soundPending) {
                                // wait until the music has stopped, but no longer than 40 frames
                                if (bgm.getState() == Player.PREFETCHED || frameCount > 40) {
                                    stopMusic();
                                    canInput = false;
                                    releaseLogoImages();
                                    pushState(2, 32, true);
                                    logo = null;
                                    logoCaption = null;
                                    splashBackground = null;
                                    splashImages = null;
                                    logo51 = null;
                                    logo52 = null;
                                    animIndex = 0;
                                    // After waiting for the music, soundOn is always turned on.
                                    // The other path copies it from musicChosen.
                                    soundOn = true;
                                    if (musicChosen) {
                                        playMusic("0", true, 1);
                                    }
                                }
                            } else {
                                stopMusic();
                                canInput = false;
                                releaseLogoImages();
                                pushState(2, 32, true);
                                logo = null;
                                logoCaption = null;
                                splashBackground = null;
                                splashImages = null;
                                logo51 = null;
                                logo52 = null;
                                animIndex = 0;
                                if (musicChosen) {
                                    soundOn = true;
                                } else {
                                    soundOn = false;
                                }
                            }
                        }
                    }
                }
                return;
            case -111:
                // Splash loading runs inside the first paint, and the state change makes it happen
                // once.
                loadSplashImages();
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
                        introVideo.draw(g, 144, 191);
                        break;
                    case 21:
                        drawHelpPage(g, 1);
                        break;
                    case 23:
                        g.drawImage(images[4], 0, 0, 20);
                        drawClipped(g, menuImage, -1, 248, 115, 38, 0, 0);
                        if (menuIndex == 2) {
                            // The music row draws a 50-pixel label plus a 28-pixel on or off
                            // piece, taken from source x 55 or 87. Rows are 22 pixels apart from
                            // source y 38, so menuIndex 2 reads row y 82.
                            drawClipped(g, menuImage, 120 - menuImage.getWidth() / 2 + 16, 259, 50, 21, 0,
                                    38 + menuIndex * 22);
                            if (soundOn) {
                                drawClipped(g, menuImage, 120 - menuImage.getWidth() / 2 + 16 + 55, 259, 28, 21, 55,
                                        38 + menuIndex * 22);
                            } else {
                                drawClipped(g, menuImage, 120 - menuImage.getWidth() / 2 + 16 + 55, 259, 28, 21, 87,
                                        38 + menuIndex * 22);
                            }
                        } else {
                            drawClipped(g, menuImage, -1, 259, 115, 21, 0, 38 + menuIndex * 22);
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
                        selectSprite.posX = 120;
                        selectSprite.posY = 160;
                        selectSprite.update();
                        // The animation is rewound when it ends, so it loops for as long as this
                        // screen is shown.
                        if (selectSprite.done) {
                            selectSprite.setFrame((byte) 0);
                            selectSprite.done = false;
                        }
                        drawSelectMenu(g);
                        break;
                    case 25:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        paintCredits(g);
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
                        drawStoryScroll(g);
                        break;
                    case 29:
                        drawHelpPage(g, 0);
                        break;
                    case 30:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        drawQuitScreenAlt(g);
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
                        drawIntro(g);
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
                        menuSprite.posX = 120;
                        menuSprite.posY = 160;
                        menuSprite.draw(g, menuIndex);
                        if (menuIndex != 0 && menuIndex != 1) {
                            if (menuIndex >= 2 && menuIndex <= 4) {
                                g.drawImage(digitImages[menuIndex - 2], getWidth() >> 1, 84, 17);
                            }
                        }
                        break;
                    case 121:
                        drawQuitScreen(g);
                        break;
                    case 122:
                        drawExitConfirm(g);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                paintScreen(g);
                return;
            case 4:
                if (loading) {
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

    final void spawnExplosion(byte frameIndex, short x, short y) {
        Frame frame = levelData.frames[frameIndex];

        // The first free Bullet2 slot is used; when none is free the sprite is silently not shown.
        for (int i = 0; i < explosions.length; i++) {
            Bullet2 explosion = explosions[i];
            if (explosion.done) {
                explosion.setFrame(frame);
                explosion.x = x;
                explosion.y = y;
                return;
            }
        }
    }

    final void payBossBonus() {
        // Restarts the 60-tick cooldown and adds the beaten boss's bonus to the score.
        cooldown = 60;
        score += battle.boss.bonus;
    }

    final void onActorDestroyed(Bullet actor) {
        spawnExplosion(actor.def.values[2], (short) actor.position.x.get(), (short) actor.position.y.get());
        score = score + actor.def.values[23];
        if (actor.drops) {
            // nextInt() & 0xFF gives 0..255, so drop kind 0 comes up for 85 of 256 values (about
            // 33%) and kind 1 otherwise.
            byte kind = (byte) ((random.nextInt() & 0xFF) < 85 ? 0 : 1);
            spawnPickup((short) actor.position.x.get(), (short) actor.position.y.get(), kind);
        }
    }

    final void startGameOverDelay() {
        cooldown = 60;
    }

    final void explodeHero() {
        cooldown = 60;
        spawnExplosion((byte) 2, (short) (hero.xPos.get() - 10), (short) (hero.yPos.get() - 10));
        spawnExplosion((byte) 2, (short) (hero.xPos.get() + 10), (short) (hero.yPos.get() - 10));
        spawnExplosion((byte) 2, (short) (hero.xPos.get() - 10), (short) (hero.yPos.get() + 10));
        spawnExplosion((byte) 2, (short) (hero.xPos.get() + 10), (short) (hero.yPos.get() + 10));
        Enemy2 item;
        // The item is spawned at 0,0 and then centered on hero. Example: center (120,160) with
        // a 20x20 image puts it at (110,150). It returns null when all five pickup slots are busy.
        if ((item = spawnPickup((short) 0, (short) 0, (short) 1)) != null) {
            item.position.x.set((short) (hero.getX() - item.frames[0].getWidth() / 2));
            item.position.y.set((short) (hero.getY() - item.frames[0].getHeight() / 2));
            item.start();
        }

    }

    final Enemy spawnHeroShot(SpriteDef source, short x, short y, short power, Coord motionX, Coord motionY) {
        // Hero shots take the first inactive slot and return null when every slot is active; they
        // are marked fromHero and start uncollided.
        for (int i = 0; i < heroShots.length; i++) {
            Enemy shot = heroShots[i];
            if (!shot.active) {
                shot.active = true;

                shot.target = null;
                shot.damage = power;
                shot.position.set(x, y);
                shot.motion.init(motionX, motionY);
                shot.source = source;
                shot.flags = source.data[8];
                shot.collided = false;
                shot.fromHero = true;
                return shot;
            }
        }

        return null;
    }

    final void spawnEnemyShot(SpriteDef source, short x, short y, short power, Coord motionX, Coord motionY) {
        // Projectiles take the first inactive slot and are dropped without notice when the pool is
        // full.
        for (int i = 0; i < bullets.length; i++) {
            Enemy shot = bullets[i];
            if (!shot.active) {
                shot.active = true;

                shot.target = null;
                shot.damage = power;
                shot.position.set(x, y);
                shot.motion.init(motionX, motionY);
                shot.source = source;
                shot.fromHero = false;
                if (shot.source.data[9] == 1) {
                    shot.fromHero = false;
                    shot.collided = false;
                    return;
                }
                return;
            }
        }
    }

    private Enemy2 spawnPickup(short x, short y, short kind) {
        Enemy2 enemy = null;

        for (int i = 0; i < pickups.length; i++) {
            Enemy2 enemy2 = pickups[i];
            if (enemy2.dead) {
                enemy2 = pickups[i];
                // Kind 0 uses images 7 and 8; every other kind uses images 9 and 10.
                Image img1 = kind == 0 ? images[7] : images[9], img2 = kind == 0 ? images[8] : images[10];
                Image image1 = img1, image2 = img2;
                byte kind2 = (byte) kind;
                short x2 = x, y2 = y;
                enemy2.position.set(x2, y2);
                enemy2.velocity.set((short) 0, (short) 1);
                // Java's remainder keeps the sign, so the heading is rotated by -44..44 from
                // straight down.
                enemy2.velocity.rotate((short) (random.nextInt() % 45));
                enemy2.velocity.setSpeed((short) 3);
                enemy2.dead = false;
                enemy2.bounceTicks = 240;
                enemy2.delay = 240;
                enemy2.kind = kind2;
                enemy2.frames[0] = image1;
                enemy2.frames[1] = image2;
                enemy2.bounds[0] = 0;
                enemy2.bounds[1] = 0;
                // Bounds keep the whole image inside a 240x266 area, e.g. a 20-pixel image can
                // reach x 220 and y 246 at most.
                enemy2.bounds[2] = (short) (240 - image1.getWidth());
                enemy2.bounds[3] = (short) (266 - image1.getHeight());
                enemy = pickups[i];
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


    private void placeBossActor() {
        // The last actor slot is reserved for the boss.
        Bullet bossActor = actors[actors.length - 1];
        bossActor.spawn(levelData.entries[0], (short) -2);
        bossActor.position.copyFrom(this.battle.position);
        // Clearing drops keeps onActorDestroyed from spawning a pickup for the boss.
        bossActor.drops = false;
        this.battle.actor = bossActor;
    }

    final Bullet nextTarget() {
        if (this.activeCount > 0) {
            int n = 0;
            Bullet target = this.activeActors[0];
            // Scans from slot 0 while the bullet sits lower than 20 px above the player's y. It
            // stops at the first one at or above that line, or when n reaches activeCount. It
            // returns the last bullet read: with activeCount 3 and none above the line, that is
            // slot 2.
            while (target.position.y.get() > this.hero.yPos.get() - 20 && n < this.activeCount) {
                target = this.activeActors[n++];
            }
            return target;
        }
        // Null only when there are no active bullets.
        return null;
    }

    /**
     * Nulls every image slot so the images can be collected.
     */
    private void clearImageSlots() {
        int n = 0;
        while (n < this.images.length) {
            this.images[n] = null;
            ++n;
        }
    }

    /**
     * Drops references so System.gc() can reclaim them. The Level object survives unless
     * releaseHero is set, which lets loadFinalLevel reuse it.
     */
    private void releaseAll() {
        this.battle = null;
        this.boss = null;
        this.background = null;
        if (this.releaseHero) {
            this.hero = null;
        }
        this.bullets = null;
        this.actors = null;
        this.heroShots = null;
        this.levelData = null;
        this.explosions = null;
        this.activeActors = null;
        this.clearImageCache();
        this.shopLines = null;
        System.gc();
    }

    /**
     * Frees the image cache without touching stage objects or the Level.
     */
    private void unloadStage() {
        this.clearImageSlots();
        this.clearImageCache();
        System.gc();
    }

    private int loadFinalLevel() {
        try {
            this.actors = new Bullet[1];
            this.bullets = new Enemy[256];
            this.heroShots = new Enemy[128];
            this.explosions = new Bullet2[30];
            this.activeActors = new Bullet[1];
            this.activeCount = 0;
            for (int i = 0; i < this.actors.length; ++i) {
                this.actors[i] = new Bullet();
            }
            for (int i = 0; i < this.bullets.length; ++i) {
                this.bullets[i] = new Enemy();
                this.bullets[i].index = (short)i;
            }
            for (int i = 0; i < this.heroShots.length; ++i) {
                this.heroShots[i] = new Enemy();
            }
            this.levelData = new ResourceArchive();
            this.levelData.load(this.getClass().getResourceAsStream("/c4.b"));
            this.levelData.duration = 5L;
            this.background = this.loadImage(this.levelData.backgroundName);
            this.backgroundY = 0;
            // A Level that is still present (releaseAll keeps it unless releaseHero) is restarted
            // with reset(false). A new one gets freshly reset LevelData.
            if (this.hero == null) {
                this.hero = new Level();
                this.planeData.loadImage();
                this.hero.setData(this.planeData);
                this.hero.reset(true);
            } else {
                this.hero.reset(false);
            }
            for (int i = 0; i < this.explosions.length; ++i) {
                this.explosions[i] = new Bullet2();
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
            String[] portraits = {"/loli_1_l.png", "/loli_2_l.png", "/loli_3_l.png"};
            // getPlayerId must return 0 to 2 to index the three portraits.
            this.images[21] = this.loadImage(portraits[this.hero.getPlayerId()]);
            this.smallFont = new TextRenderer();
            this.smallFont.setFont("0123456789=", 8, 8, -1, this.loadImage("/num.png"));
            this.bigFont = new TextRenderer();
            this.bigFont.setFont("0123456789/", 16, 25, -1, this.loadImage("/num_big.png"));
            for (int i = 0; i < this.pickups.length; ++i) {
                this.pickups[i] = new Enemy2();
            }
            this.boss = new MenuScene();
            // The name has no leading slash, so Class.getResourceAsStream resolves it against this
            // class's package. With bossIndex 2 it reads "b3.b".
            this.boss.load(this.getClass().getResourceAsStream(new StringBuffer().append("b").append(this.bossIndex + 1).append(".b").toString()));
            this.battle = new BattleScene();
            this.battle.init(this.boss, (byte)0);
        }
        catch (IOException e) {
        }
        this.spawnIndex = this.levelData.getPayloadSize();
        // The archive duration is scaled by 20 to give the level timer.
        this.nextSpawnTick = this.levelData.data[this.spawnIndex] * 20;
        this.subState = 33;
        this.pauseCursor = 0;
        paused = false;
        this.elapsedTicks = 0;
        // The score is zeroed only on a first run, so it carries over between stages otherwise.
        if (this.firstRun) {
            this.score = 0;
        }
        Bullet.tickCounter = 200;
        this.releaseHero = false;
        this.ready = true;
        // Always returns 100.
        return 100;
    }

    private void loadPlaneData() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/g.b");
            this.planeData.load(inputStream, planeIndex);
            this.selectSprite.setFrame(planeIndex);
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
    private static void drawShadowedText(Graphics graphics, String text, int x, int y, int color, int ignored, int anchor) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private void paintGame(Graphics graphics) {
        graphics.drawImage(this.background, 0, this.backgroundY, 20);
        // A second copy is drawn one image height above the first, so the area above backgroundY
        // is still covered while the background scrolls down.
        graphics.drawImage(this.background, 0, this.backgroundY - this.background.getHeight(), 20);
        // Fills the screen white on one tick in four ((blinkTick & 3) == 0) while header flag 109
        // is set and the special has not finished. Nothing flashes while paused or while a dialog
        // is open.
        if (this.hero.data.header[109] == 1 && !this.hero.data.special.done && (this.blinkTick & 3) == 0 && !paused && !dialogOpen) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
        }
        int i = 0;
        // The last slot of actors is left out of this pass.
        while (i < this.actors.length - 1) {
            if (this.actors[i].active) {
                this.actors[i].paint(graphics);
            }
            ++i;
        }
        if (this.subState == 35 && this.battle != null && !this.battle.finished) {
            switch (battle.mode) {
                case 0: 
                case 2: {
                    if (battle.boss == null || battle.boss.sprite == null) break;
                    battle.boss.sprite.draw(graphics);
                    break;
                }
                case 1: {
                    if (battle.boss == null || battle.boss.sprite == null) break;
                    battle.boss.sprite.draw(graphics);
                    if (battle.state == 123) battle.boss.weapon.draw(graphics);
                    if (battle.boss.healthBar.done) break;
                    battle.boss.healthBar.draw(graphics);
                    break;
                }
            }
        }
        i = 0;
        while (i < this.pickups.length) {
            if (!this.pickups[i].dead) {
                Enemy2 pickup = this.pickups[i];
                // Switches sprite frame every two ticks: ticks 0-1 use frame 0, ticks 2-3 use
                // frame 1.
                int frame = this.blinkTick % 4 < 2 ? 0 : 1;
                graphics.drawImage(pickup.frames[frame], pickup.position.x.get(), pickup.position.y.get(), 20);
            }
            ++i;
        }
        i = 0;
        while (i < this.explosions.length) {
            if (!this.explosions[i].done) {
                this.explosions[i].paint(graphics);
            }
            ++i;
        }
        Enemy shot = null;
        int j = 0;
        while (j < this.bullets.length) {
            if ((shot = this.bullets[j]).active) {
                shot.paint(graphics, 17);
            }
            ++j;
        }
        j = 0;
        while (j < this.heroShots.length) {
            if ((shot = this.heroShots[j]).active) {
                shot.paint(graphics, 33);
            }
            ++j;
        }
        if (this.hero.lives >= 0) {
            this.hero.draw(graphics);
        }
        graphics.drawImage(this.images[1], 188, 293, 20);
        // Shared static target used by the TextRenderer draws that follow.
        TextRenderer.graphics = graphics;
        graphics.drawImage(this.images[21], 5, 281, 20);
        if (this.hero.upgrades[2] <= 1) {
            this.smallFont.drawString(new StringBuffer().append("=").append(this.hero.upgrades[2] + 1).toString(), 202, 296);
        } else {
            // At higher levels the number is replaced by a 32x8 window onto the digit strip.
            // Drawing the strip at x 122 puts the window 80 px into it, which is the eleventh 8 px
            // cell onward.
            graphics.setClip(202, 296, 32, 8);
            graphics.drawImage(this.smallFont.fontImage, 122, 296, 20);
            // The clip is reset, or every later HUD draw would be cut to the 32x8 window.
            graphics.setClip(0, 0, 240, 320);
        }
        if (this.hero.charges != this.hero.getChargeLimit()) {
            this.smallFont.drawString(new StringBuffer().append("=").append(this.hero.charges).toString(), 202, 309);
        } else {
            // Same strip window as above, shown when charges equal the maximum.
            graphics.setClip(202, 309, 32, 8);
            graphics.drawImage(this.smallFont.fontImage, 122, 309, 20);
            graphics.setClip(0, 0, 240, 320);
        }
        graphics.drawImage(this.images[0], 0, 277, 20);
        int maxHealth = this.hero.getMaxHealth();
        int pip = 0;
        while (pip < maxHealth) {
            int image = pip < this.hero.health ? 5 : 4;
            // Filled pip (image 5) for each point of health held, empty pip (image 4) for the
            // rest. Pip i is at x 60 + 16 * i, so pip 2 is at 92.
            graphics.drawImage(this.images[image], 65 + (pip << 4) - 5, 310, 20);
            ++pip;
        }
        // Lives can go negative, and the player is only painted at 0 or more. Clamping keeps the
        // icon loop from running a negative count.
        int lifeIcons = Math.max(this.hero.lives, 0);
        int icon = 0;
        while (icon < lifeIcons) {
            graphics.drawImage(this.images[22], 47 + icon * 10, 291, 20);
            ++icon;
        }
        graphics.drawImage(this.images[3], 171, 0, 20);
        this.smallFont.drawChars(String.valueOf(this.score).toCharArray(), 187, 10, false);
        // The stage title shows for the first 60 ticks. stageTitles needs an entry for the current
        // level.
        if (this.elapsedTicks < 60) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xFFDC1C);
            graphics.drawString(this.stageTitles[level], 120, 160, 17);
        }
        if (dialogOpen) {
            int color = 0xD9BB7A;
            try {
                if (dialogImage == null) {
                    dialogImage = Image.createImage("/duihuakuang.png");
                }
            }
            catch (Exception exception) {
            }
            String speaker = "";
            // speakerCode picks the speaker; code 2 takes the name from characterNames by
            // planeIndex.
            switch (this.speakerCode) {
                case 1: {
                    speaker = "\u866b\u65cf\u9996\u9886";
                    break;
                }
                case 2: {
                    speaker = characterNames[planeIndex];
                    break;
                }
                case 3: {
                    speaker = "\u5e7d\u80fd\u53cd\u6d3e";
                    break;
                }
                case 4: {
                    speaker = "\u5854\u8428\u8fbe";
                    break;
                }
                case 5: {
                    speaker = "\u8499\u65af\u514b";
                }
            }
            if (this.speakerCode == 2) {
                System.out.println(new StringBuffer().append("tellname = ").append(speaker).toString());
            }
            graphics.setFont(font);
            drawClipped(graphics, dialogImage, 0, this.screenHeight - dialogImage.getHeight(), -1, dialogImage.getHeight(), 0, 0);
            // The text box is ten widths of the given character wide, centred by halving the
            // leftover width, and two font lines tall. With fontHeight 16 and screenHeight
            // 320, top = (42 - 32) / 2 + 270 = 275.
            this.drawTypedText(graphics, this.dialogLines[dialogIndex], color, this.screenWidth - font.charWidth('\u54c8') * 10 >> 1, (42 - (this.fontHeight << 1) >> 1) + this.screenHeight - 50, font.charWidth('\u54c8') * 10, this.fontHeight << 1);
            graphics.setColor(-1);
            // The speaker name uses the same offset but 25 px higher: 250 in the example
            // above.
            graphics.drawString(speaker, 15, (42 - (this.fontHeight << 1) >> 1) + this.screenHeight - 75, 0);
        }
        if (paused) {
            this.drawPauseMenu(graphics);
        }
        // Fires once at tick 2120 on levels below 4. Stepping elapsedTicks first means the
        // equality no longer holds on the next paint. storyIds is indexed by level, so it needs an
        // entry for every level up to 4.
        if (this.elapsedTicks == 2120 && level < 4) {
            ++this.elapsedTicks;
            this.startScene(storyIds[level]);
            return;
        }
        // Level 4 starts its story dialog on the very first tick instead.
        if (level == 4 && this.elapsedTicks == 0) {
            ++this.elapsedTicks;
            this.startScene(storyIds[level]);
            return;
        }
    }

    private void paintScreen(Graphics graphics) {
        int lineHeight;
        switch (this.subState) {
            case 100: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                this.drawClipped(graphics, this.levelCard, -1, -1, -1, -1, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString("\u8fdb\u5165", 2, 318, 36);
                return;
            }
            case 35: {
                this.paintGame(graphics);
                return;
            }
            case 39: {
                this.drawHelpPage(graphics, 1);
                return;
            }
            case 38: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("\u8fd4\u56de", 235, 315, 40);
                this.drawRankings(graphics);
                return;
            }
            case 33: {
                this.paintGame(graphics);
                return;
            }
            case 32: {
                String closing = " -= \u5168\u5267\u7ec8 =-";
                if (this.endingLines == null) {
                    this.endingLines = this.wrapText("\u7279\u96f7\u897f\u7684\u7ef4\u4eac\u6218\u961f\u6d88\u706d\u4e86\u90aa\u6076\u7684\u5854\u8428\u8fbe\u548c\u88ab\u86ca\u60d1\u7684\u8499\u65af\u514b\uff0c\u4eba\u7c7b\u548c\u5e7d\u80fd\u754c\u7684\u540c\u76df\u6700\u7ec8\u5f97\u4ee5\u5b9e\u73b0\uff0c\u5e7d\u80fd\u65cf\u7528\u4ed6\u4eec\u5f3a\u5927\u7684\u79d1\u6280\u5e2e\u52a9\u4eba\u7c7b\u53d1\u5c55\u58ee\u5927\uff0c\u5728\u6d69\u701a\u7684\u661f\u7a7a\u4e2d\uff0c\u4e24\u5927\u79cd\u65cf\u5171\u540c\u8d70\u5411\u66f4\u8f89\u714c\u7684\u9636\u68af\u2026\u2026", 196, 0, font);
                }
                // The ending reuses scrollY as a scroll offset. It moves up 2 px on every
                // paint until it reaches the floor below.
                this.scrollY = (short)(this.scrollY - 2);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setFont(font);
                lineHeight = font.getHeight() + 2;
                // The floor is minus the total text height. With 10 lines and a 14 px font it is
                // -(16 * 10) = -160.
                short floor = (short)(-(font.getHeight() + 2) * this.endingLines.length);
                if (this.scrollY < floor) {
                    this.scrollY = floor;
                }
                // The clip stops one line height above the bottom, so the scrolling text never
                // covers the soft key labels drawn after the clip is reset.
                graphics.setClip(0, 0, 240, 320 - font.getHeight() - 2);
                graphics.setColor(0xFFFFFF);
                // Every line is left-aligned at the x that centres the first line.
                int left = (240 - font.stringWidth(this.endingLines[0])) / 2;
                int row = 0;
                while (row < this.endingLines.length) {
                    drawShadowedText(graphics, this.endingLines[row], left, this.scrollY + lineHeight * row, 0xFFFFFF, 0, 20);
                    ++row;
                }
                drawShadowedText(graphics, closing, 120, this.scrollY + lineHeight * (row + 6), 0xFFFFFF, 0, 17);
                // The closing text appears only once the scroll has stopped at the floor.
                if (this.scrollY == floor) {
                    graphics.drawString(this.endingNote, 120, this.scrollY + lineHeight * (row + 6) + 30, 17);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 2, 318, 36);
                graphics.drawString("\u8fdb\u5165\u6392\u884c", 238, 318, 40);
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
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.images[0], 0, 0, 20);
                graphics.setFont(font);
                this.drawMenu(graphics, new String[]{"\u8840\u91cf\u4e0a\u9650", "\u70b8\u5f39\u4e0a\u9650", "\u751f\u547d\u4e0a\u9650", "\u706b\u529b\u5347\u7ea7"}, this.menuIndex);
                graphics.setColor(0xFFFFFF);
                switch (this.menuIndex) {
                    case 0: {
                        graphics.drawString("\u76ee\u524d\u8840\u91cf\u4e0a\u9650", 77, 39, 20);
                        graphics.drawString(String.valueOf(this.hero.getMaxHealth() - 1), 77, 56, 20);
                        break;
                    }
                    case 1: {
                        graphics.drawString("\u76ee\u524d\u70b8\u5f39\u4e0a\u9650", 77, 39, 20);
                        graphics.drawString(String.valueOf(this.hero.getChargeLimit()), 77, 56, 20);
                        break;
                    }
                    case 2: {
                        graphics.drawString("\u76ee\u524d\u751f\u547d\u4e0a\u9650", 77, 39, 20);
                        graphics.drawString(String.valueOf(this.hero.lives + 1), 77, 56, 20);
                        break;
                    }
                    case 3: {
                        graphics.drawString("\u76ee\u524d\u706b\u529b\u7b49\u7ea7", 77, 39, 20);
                        graphics.drawString(String.valueOf(this.hero.upgrades[2] + 1), 77, 56, 20);
                        break;
                    }
                    case 4: {
                        graphics.drawString(this.launched ? "\u5956\u52b1\u5173\u5df2\u542f\u52a8" : "\u5956\u52b1\u5173\u672a\u542f\u52a8", 72, 34, 20);
                        break;
                    }
                    case 5: {
                        graphics.drawString("\u542f\u52a8\u8d85\u7ea7\u53d8\u8eab", 72, 34, 20);
                        graphics.drawString("\u672a\u77e5\u79d2\u540e\u5173\u95ed", 72, 54, 20);
                        break;
                    }
                    case 6: {
                        graphics.drawString("\u76ee\u524d\u62a4\u7f69\u6570\u91cf", 72, 34, 20);
                        graphics.drawString(new StringBuffer().append(this.shieldCount).toString(), 72, 54, 20);
                    }
                }
                graphics.setColor(0xFFFFFF);
                graphics.drawString(new StringBuffer().append("\u79ef\u5206\uff1a").append(String.valueOf(this.score)).toString(), 80, 113, 20);
                if (this.shopLines == null) {
                    this.buildUpgradeMenu();
                }
                lineHeight = this.font.getHeight();
                graphics.setColor(0xFFFFFF);
                int line = 0;
                while (line < this.shopLines.length) {
                    if (this.shopLines[line] != null) {
                        graphics.drawString(this.shopLines[line], 12, 140 + lineHeight * line, 20);
                    }
                    ++line;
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
        if (this.hero != null) {
            this.hero.resetKeys();
        }
        GameCanvas.stopMusic();
        // Only the in-game substates 33 and 35 set the pause flag when the canvas is hidden.
        if (this.state == 3 && (this.subState == 35 || this.subState == 33)) {
            paused = true;
        }
        // In state 2 the state pair being left is recorded in pausedState and pausedSubState, then
        // the screen switches to substate 50. Substates 50, 121 and 122 are left alone, so a second
        // hide does not overwrite the recorded pair.
        if (this.state == 2 && this.subState != 50 && this.subState != 121 && this.subState != 122) {
            this.pausedState = this.state;
            this.pausedSubState = this.subState;
            this.pushState(2, 50, false);
            System.out.println("\u4e3b\u83dc\u5355\u6682\u505c");
        }
    }

    final void stop() {
        // Clears the flag that keeps the game thread running.
        this.running = false;
    }

    /**
     * A row of -1 only shows the table with no row to edit. Otherwise that row is entered
     * starting from "AAA..." at letter 0. returnTo becomes the subState restored when key -7 is
     * pressed.
     */
    private void beginEntry(byte row, int ignored, int returnTo) {
    returnSubState = returnTo;

    if (row != (byte) -1) {
      selectedRow = row;
      letterIndex = (byte) 0;
      editing = true;

      for (int i2 = 0; i2 < charBuffer.length; i2++) {
        charBuffer[i2] = 'A';
      }

      entryFinished = false;
    } else {
      selectedRow = (byte) -1;
      letterIndex = (byte) -1;
      editing = false;
      entryFinished = true;
    }
  }
  /*
   * 字母循环递增、递减，由A到Z，由Z到A 
   */
  private static char wrapLetter(char value) {
    if (value < 'A') {
      value = 'Z';
    } else if (value > 'Z') {
      value = 'A';
    }

    return value;
  }

  private void handleRankingKey(int keyCode) {
    if (editing && !entryFinished) {
      switch (keyCode) {
        case -5:
        case KEY_NUM5:
        {
          entryFinished = true;
          Profile profile = Profile.getInstance();
          RankTable ranks = profile.ranks;
          String name = String.valueOf(charBuffer);
          int newScore = score;
          int pos;
          // findRank returns -1 when the score does not qualify; the table is then left unchanged,
          // but the profile is still saved.
          if ((pos = ranks.findRank(newScore)) != -1) {
            //下移名次以腾出位置
            for (int row = 3; row >= pos; row--) {
              ranks.scores[row + 1] = ranks.scores[row];
              ranks.names[row + 1] = ranks.names[row];
            }
            ranks.scores[pos] = newScore;
            ranks.names[pos] = name;
            ranks.store.save();
          }
          profile.save();
          break;
        }
        case -4:
        case KEY_NUM6:
          ++letterIndex;
          // The letter cursor stays within 0..2, so charBuffer needs at least three slots.
          letterIndex = clampByte((byte) 0, letterIndex, (byte) 2);
          return;
        case -3:
        case KEY_NUM4:
          --letterIndex;
          letterIndex = clampByte((byte) 0, letterIndex, (byte) 2);
          return;
        case -2:
        case KEY_NUM8:
          // Stepping past 'Z' wraps to 'A' through wrapLetter; for example 'Z' + 1 = 91 becomes
          // 65.
          charBuffer[letterIndex] = wrapLetter((char) (charBuffer[letterIndex] + 1));
          return;
        case -1:
        case KEY_NUM2:
          charBuffer[letterIndex] = wrapLetter((char) (charBuffer[letterIndex] - 1));
          return;
        default:
          break;
      }
      return;
    }

    // Leaves the table by returning to the state saved in beginEntry.
    if (keyCode == -7) {
      subState = (byte) returnSubState;
    }

  }

  private void drawRankings(Graphics g) {
    g.setFont(font);
    drawShadowedText(g, "排行榜", 120, 20, 16770580, 0, 17);
    g.setColor(16777215);
    Profile profile = Profile.getInstance();
    // Once a name is confirmed, its row blinks red instead of showing the cursor.
    boolean readMode = editing && entryFinished;

    for (int row = 0; row < profile.ranks.names.length; ++row) {
      String name = profile.ranks.names[row];
      int scoreValue = profile.ranks.scores[row];
      if (row == selectedRow) {
        name = new String(charBuffer);
        scoreValue = score;
      }

      int color = 
          readMode && row == selectedRow && (blinkTick & 7) < 3 ? 16711680 : 16777215;
      g.setColor(color);
      g.drawString(String.valueOf(row+1), 26, 38 + row * 20, 20);
      g.drawString(name, 66, 38 + row * 20, 20);
      if (row == selectedRow && editing && !entryFinished && (blinkTick & 7) < 3) {
        // The underscore sits after the width of the letters before the cursor.
        String typed = String.valueOf(charBuffer, 0, letterIndex);
        g.drawString("_", 66 + font.stringWidth(typed), 40 + row * 20, 20);
      }

      // Anchor 24 is TOP|RIGHT, so scores are right-aligned at x 214.
      g.drawString(String.valueOf(scoreValue), 214, 38 + row * 20, 24);
    }

    if (editing) {
      g.setColor(16777215);
      g.drawString("按中键结束输入。", 23, 288, 36);
    }

  }

  /*
   * 画选择界面
   */
  private void drawSelectMenu(Graphics g) {
    // Images are loaded once and kept in their fields; later frames reuse them.
    try {
      if (selectBackground == null) selectBackground = Image.createImage("/psel.png");//选择界面背景
      if (barImage == null) barImage = Image.createImage("/tiao.png");
      if (planeIntroImage == null) planeIntroImage = Image.createImage("/jieshao.png");
      if (hideImage == null) hideImage = Image.createImage("/yincang.png");
     // Slots 0..2 take "/1pt.png".."/3pt.png" and slots 3..5 take "/1p.png".."/3p.png"; for
     // example slot 4 loads "/2p.png".
     for (int index2 = 0; index2 < 6; ++index2) 
      {
        if (index2 < 3) 
        {
          if (characterImages[index2] == null) 
          {
            characterImages[index2] = Image.createImage(
                new StringBuffer()
                    .append("/")
                    .append(index2 + 1)
                    .append("pt.png").toString());
          }
        } 
        else if (characterImages[index2] == null)
        {
          characterImages[index2] = Image.createImage(
              new StringBuffer()
                  .append("/")
                  .append(index2 - 2)
                  .append("p.png").toString());
        }
      }
    } catch (Exception ex) {
    }
    g.setClip(0, 0, 240, 320);
    g.drawImage(selectBackground, 0, 0, 0);
    // planeIndex must be 0..2; each value draws the portrait in its own column at x 10, 83 or 158.
    if (planeIndex==0)
    g.drawImage(characterImages[planeIndex], 10, 35, 0);
    else if (planeIndex==1)
    	 g.drawImage(characterImages[planeIndex], 83, 35, 0);
    else if (planeIndex ==2)
    	 g.drawImage(characterImages[planeIndex], 158, 35, 0);
    //按数值裁剪画三条进度条
    drawClipped(g, characterImages[planeIndex + 3], 30, 162, -1, -1, 0, 0);
    // planeStats holds three values per character. A value of 10 fills all 83 px of the bar,
    // and 6 gives 6*83/10 = 49 px.
    g.setClip(126, 162, planeStats[planeIndex * 3] * 83 / 10, 18);
    g.drawImage(barImage, 126, 162, 0);

    g.setClip(126, 181, planeStats[planeIndex * 3 + 1] * 83 / 10, 18);
    g.drawImage(barImage, 126, 181, 0);

    g.setClip(126, 201, planeStats[planeIndex * 3 + 2] * 83 / 10, 18);
    g.drawImage(barImage, 126, 201, 0);
    
    //画介绍
    drawClipped(g, planeIntroImage, 36, 228, 170, 52, planeIndex * 170, 0);
    // With planeCount at 2, the overlay covers the third column at x 158.
    if (planeCount == 2) {
      drawClipped(g, hideImage, 158, 35, -1, -1, 0, 0);
    }

  }

  /**
   * Clips to a w×h window at (dstX, dstY) and draws the image shifted so that its (srcX, srcY)
   * lands there. A -1 position centres on the 240×320 screen, so a 100-px-wide image gets x 70. A
   * -1 size uses the whole image. The clip is left set for the caller.
   */
  private static void drawClipped(Graphics g, Image src, int dstX, int dstY, int w,
      int h, int srcX, int srcY) {
    if (dstX == -1) {
      dstX = 120 - src.getWidth() / 2;
    }

    if (dstY == -1) {
      dstY = 160 - src.getHeight() / 2;
    }

    if (w == -1) {
      w = src.getWidth();
    }

    if (h == -1) {
      h = src.getHeight();
    }

    g.setClip(dstX, dstY, w, h);
    g.drawImage(src, dstX - srcX, dstY - srcY, 0);
  }

  /**
   * introScene steps through the intro scenes. -1 loads the frames and 99 releases them, then sets
   * it to 100 so the release runs once. introTicks counts frames and is reset when a timed scene
   * advances.
   */
  private void drawIntro(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    System.out.println(new StringBuffer().append("drawKaichang_index= ").append(introScene).toString());
    switch (introScene) {
      case -1:
        try {
          for (int i = 0; i < introImages.length; i++) {
            if (introImages[i] == null) {
            	introImages[i] = Image.createImage(new StringBuffer()
                  .append("/kaichang")
                  .append(i).append(".png").toString());
            }
          }
        } catch (Exception ex) {
        }

        introScene = 0;
        break;
      case 0:
        drawScrollingText(g, storyLines[0], 20, 60, 200, 200);
        drawBlinkHint(g);
        break;
      case 1:
        // introImages[0] is read as 160-px bands; scenes 1-3, 4-6 and 7-9 use bands at y 0, 160 and
        // 320.
        drawClipped(g, introImages[0], -1, 10, -1, 160, 0, 0);
        if (drawFadeTransition(g, false, 0)) introScene+=1;
        break;
      case 2:
        drawClipped(g, introImages[0], -1, 10, -1, 160, 0, 0);
        drawScrollingText(g, storyLines[1], 20, 20 + introImages[0].getHeight()/3 , 200, 250 - introImages[0].getHeight()/3 );
        drawBlinkHint(g);
        break;
      case 3:
        drawClipped(g, introImages[0], -1, 10, -1, 160, 0, 0);
        if (drawFadeTransition(g, true, 2)) introScene+=1;
        break;
      case 4:
        drawClipped(g, introImages[0], -1, 10, -1, 160, 0, 160);
        if (drawFadeTransition(g, false, 0)) introScene+=1;
        break;
      case 5:
        drawClipped(g, introImages[0], -1, 10, -1, 160, 0, 160);
        drawScrollingText(g, storyLines[2], 20, 20 + introImages[0].getHeight()/3 , 200, 250 - introImages[0].getHeight()/3 );
        drawBlinkHint(g);
        break;
      case 6:
        drawClipped(g, introImages[0], -1, 10, -1, 160, 0, 160);
        if (drawFadeTransition(g, true, 2)) introScene+=1;
        break;
      case 7:
        drawClipped(g, introImages[0], -1, 10, -1, 160, 0, 320);
        if (drawFadeTransition(g, false, 0)) introScene+=1;
        break;
      case 8:
        drawClipped(g, introImages[0], -1, 10, -1, 160, 0, 320);
        drawScrollingText(g, storyLines[3], 20, 20 + introImages[0].getHeight()/3 , 200, 250 - introImages[0].getHeight()/3 );
        drawBlinkHint(g);
        break;
      case 9:
        drawClipped(g, introImages[0], -1, 10, -1, 160, 0, 320);
        if (drawFadeTransition(g, true, 2)) { introScene+=1; introTicks=0; clearPageCache(false); }
        break;
      case 10:
        drawText(g, storyLines[4], textColor, 30, 50+scrollOffset, 180, 200); 
        if (introTicks>40) { introScene+=1; introTicks = 0; clearPageCache(false); }
        break;
      case 11:
        // Two copies spaced one image-width apart scroll left 4 px per tick, so the band repeats
        // without a gap.
        drawClipped(g, introImages[1], 0-(introTicks<<2)%introImages[1].getWidth(), 23, -1, -1, 0, 0); 
        drawClipped(g, introImages[1], introImages[1].getWidth()-(introTicks<<2)%introImages[1].getWidth(), 23, -1, -1, 0, 0); 
        // Slides in from the right 10 px per tick, capped so it stops centred. From tick 30 it
        // leaves to the left, and after tick 45 the scene advances.
        if (introTicks<30) drawClipped(g, introImages[2], 240-(introTicks*10<=120+introImages[2].getWidth()/2?introTicks*10:120+introImages[2].getWidth()/2), 28, -1, -1, 0, 0); 
        else {
        	drawClipped(g, introImages[2], 120-introImages[2].getWidth()/2-introTicks%30*10, 28, -1, -1, 0, 0); 
        	if (introTicks>45) { introScene+=1; introTicks = 0; }
        }
        break;
      case 12:
        drawText(g, storyLines[5], textColor, 30, 50+scrollOffset, 180, 200); 
        if (introTicks>40) { introScene+=1; introTicks = 0; clearPageCache(false); }
        break;
      case 13:
        drawClipped(g, introImages[1], 0-(introTicks<<2)%introImages[1].getWidth(), 23, -1, -1, 0, 0); 
        drawClipped(g, introImages[1], introImages[1].getWidth()-(introTicks<<2)%introImages[1].getWidth(), 23, -1, -1, 0, 0); 
        if (introTicks<30) drawClipped(g, introImages[3], -introImages[3].getWidth()+(introTicks*10-introImages[3].getWidth()<=120-introImages[3].getWidth()/2?introTicks*10:120-introImages[3].getWidth()/2+introImages[3].getWidth()), 28, -1, -1, 0, 0); 
        else {
        	drawClipped(g, introImages[3], 120-introImages[3].getWidth()/2+introTicks%30*10, 28, -1, -1, 0, 0); 
        	if (introTicks>45) { introScene+=1; introTicks = 0; }
        }
        break;
      case 14:
        drawText(g, storyLines[6], textColor, 30, 50+scrollOffset, 180, 200); 
        if (introTicks>40) { introScene+=1; introTicks = 0; clearPageCache(false); }
        break;
      case 15:
        drawClipped(g, introImages[1], 0-(introTicks<<2)%introImages[1].getWidth(), 23, -1, -1, 0, 0); 
        drawClipped(g, introImages[1], introImages[1].getWidth()-(introTicks<<2)%introImages[1].getWidth(), 23, -1, -1, 0, 0); 
        if (introTicks<30) drawClipped(g, introImages[4], 240-(introTicks*10<=120+introImages[4].getWidth()/2?introTicks*10:120+introImages[4].getWidth()/2), 28, -1, -1, 0, 0); 
        else {
        	drawClipped(g, introImages[4], 120-introImages[4].getWidth()/2-introTicks%30*10, 28, -1, -1, 0, 0); 
        	if (introTicks>45) { introScene+=1; introTicks = 0; }
        }
        break;
      case 16:
        // After tick 50 the text darkens by 0x111111 per tick. At tick 53 it is 0xFFFFFF -
        // 3*0x111111 = 0xCCCCCC, and the scene ends after tick 60.
        drawText(g, storyLines[7], 0xffffff-(introTicks>50?(introTicks%50*0x111111):0), 80, 50+scrollOffset, 180, 200);
        if (introTicks>60) { introScene+=1; introTicks = 0; clearPageCache(false); }
        break;
      case 17:
        // After tick 90 everything in this scene rises 4 px per tick while the transition plays.
        int jump = introTicks>90?(introTicks-90)<<2:0;
        if (introTicks>90) {
          g.setClip(0, 0, 240, 320);
          drawClipped(g, introImages[7], -1, -1, -1, -1, 0, 0);
          if (drawFadeTransition(g, false, 0)) introScene = 99;
        }
        if (introTicks>50)
        	drawClipped(g, introImages[2], 10 - introImages[2].getWidth() + 1 + ((introTicks-50)*10>80+introImages[2].getWidth()/2+introImages[2].getWidth()?80+introImages[2].getWidth()/2+introImages[2].getWidth():(introTicks-50)*10), 160-introImages[2].getHeight()/2-jump+10, -1, -1, 0, 0); 
        if (introTicks>50)
        	drawClipped(g, introImages[3], 255-((introTicks-50)*10>120+introImages[3].getWidth()?120+introImages[3].getWidth():(introTicks-50)*10), 160-introImages[3].getHeight()/2-jump+10, -1, -1, 0, 0); 
        if (introTicks>45)
        	drawClipped(g, introImages[4], 120-introImages[4].getWidth()/2+8+6, 320-((introTicks-45)*10>190?190:(introTicks-45)*10)-jump, -1, -1, 0, 0); 
        // These four windows show bands of introImages[5] in the order y 95, 50, 0, 139 across
        // ticks 81-82, 83-84, 85-86, then 87 on.
        if (introTicks>84&&introTicks<87)
        	drawClipped(g, introImages[5], -1, 221-jump, -1, 43, 0, 0); 
        if (introTicks>82&&introTicks<85)
        	drawClipped(g, introImages[5], -1, 221-jump, -1, 42, 0, 50); 
        if (introTicks>80&&introTicks<83)
        	drawClipped(g, introImages[5], -1, 223-jump, -1, 39, 0, 95); 
        if (introTicks>86)
        	drawClipped(g, introImages[5], -1, 203-jump, -1, 78, 0, 139); 
        // introImages[6] is a grid of 45×45 cells that appear one by one as introTicks passes each
        // threshold.
        drawClipped(g, introImages[6], 58, 200-jump, 45, 45, 0, 0);
        if (introTicks>10) drawClipped(g, introImages[6], 98, 200-jump, 45, 45, 45, 0);
        if (introTicks>20) drawClipped(g, introImages[6], 138, 200-jump, 45, 45, 90, 0);
        if (introTicks>25) drawClipped(g, introImages[6], 40, 240-jump, 45, 45, 0, 45);
        if (introTicks>30) drawClipped(g, introImages[6], 80, 240-jump, 45, 45, 45, 45);
        if (introTicks>35) drawClipped(g, introImages[6], 120, 240-jump, 45, 45, 90, 45);
        if (introTicks>40) drawClipped(g, introImages[6], 160, 240-jump, 45, 45, 135, 45);
        break;
      case 90: 
        drawClipped(g, images[4], -1, -1, -1, -1, 0, 0);
        if (drawFadeTransition(g, false, 0)) introScene = 99;
        break;
      case 99:
        drawClipped(g, images[4], -1, -1, -1, -1, 0, 0);
        for (int i = 0; i < introImages.length; i++) introImages[i] = null;
        if (soundOn) playMusic("0", true, 1);
        subState = (byte) 23;
        introScene = 100;
        }
    // Counts every call, including the frames spent in transitions.
    introTicks++;
  }  

  private void drawBlinkHint(Graphics g) {
    g.setClip(0,0,240,320);
    g.setColor(0xffffff);
    // The hint shows for 4 of every 7 ticks. With anchor 33 (HCENTER|BOTTOM) the two lines sit one
    // font height apart above y 316.
    if (introTicks%7<4) {
      g.drawString("按下方向键加速", 120, 316-fontHeight,33);
      g.drawString("按数字0键跳过", 120, 316,33);
    }
  }                   

  private void drawPauseMenu(Graphics g) {
    String[] options = { "继续游戏", "返回菜单", "游戏帮助", "声音："};
    g.setFont(font);
    g.setColor(0);
    g.fillRoundRect(0, 0, 240, 320, 0, 0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(16777215);
    g.drawString("确定", 5, 315, 36);
    g.drawString("返回", 235, 315, 40);

    for (int index = 0; index < options.length; ++index) {
    	String optionText=options[index];
    	if (index==3) 
    		optionText=optionText+(soundOn?"  开":"  关");
    	else if(index==4)
    		optionText=optionText+(soundOn?"  开":"  关");    	
      drawShadowedText(
          g,
          optionText,
          120,
          122 + index * 20,
          index == pauseCursor ? 14800188 : 16777215,
          0,
          17);
    }

  }

  private void drawStoryScroll(Graphics g) {
    if (introLines == null) {
      introLines = wrapText(
          "许多年了，自由战士特雷西和他的部下艾瑞尔、杰西卡一直纠结在对飞虫族的复仇和幽能叛军们对他的打击。但当可怕的飞虫族再次出现并且入侵人类家园时，特雷西和他的维京部队必须做出一个重大的决定来选择击败他憎恨的敌人并保护人类的未来……",
          196, 0, font);
    }

    // scrollY is used as the text's y offset and moves up 2 px per frame; once it passes -320
    // the state changes.
    scrollY -= 2;
    g.setColor(0);
    g.setFont(font);
    g.fillRect(0, 0, 240, 320);
    // The clip stops above the bottom label row so the scrolling text never covers "跳过".
    g.setClip(0, 0, 240, 320 - font.getHeight() - 2);
    g.setColor(16777215);
    int lineHeight = font.getHeight() + 2;
    // All lines share the first line's centred x.
    int startX = 
        (240 - font.stringWidth(introLines[0])) / 2;

    for (int row = 0; row < introLines.length; ++row) {
      g.drawString(
          introLines[row],
          startX,
          scrollY + lineHeight * row,
          20);
    }

    g.setClip(0, 0, 240, 320);
    g.drawString("跳过", 2, 318, 36);
    if (scrollY < -320) {
      pushState(2, 32, true);
    }

  }

 /**
  * Breaks str greedily using textFont. The first line is shortened by firstIndent. A newline ends
  * a line and is kept as a space. More than 128 lines overflows buff, and an empty string gives an
  * empty array.
  */
 private static String[] wrapText(String str, int width, int firstIndent, Font textFont)
{
	        String[] buff = new String[128];
	        int buffPtr = 0;
	        int index = 0;
	        while(index < str.length()) {
	         StringBuffer line = new StringBuffer();        
	         int lineWidth = 196-(index==0?firstIndent:0);
	         char ch = str.charAt(index);
	         do {
	          ch = str.charAt(index);
	          line.append(str.charAt(index++));
	         }
	         while (textFont.stringWidth(line.toString())<lineWidth && index < str.length() && ch != '\n');
	         String lineStr = line.toString();
	         buff[buffPtr++] = lineStr.replace('\n', ' ');
	        }
	        String[] ret = new String[buffPtr];
	        System.arraycopy(buff,0,ret,0,buffPtr);
	        return ret;
}

    /**
     * Dispatch is first on state (-112 sound prompt, 2 menus, 3 play) and then on subState. Each
     * arrow code is paired with its keypad alias (KEY_NUM2/4/6/8), and KEY_NUM5 acts like select.
     * In state 3 the subState tests are separate ifs, so a subState set by one block can be acted
     * on by a later block in the same press.
     */
    protected final void keyPressed(int key) {
        switch(this.state) {
        case -112:
            // canInput lets only the first soft-key answer count; both branches clear it and
            // set canDraw so the prompt is left.
            if (canInput) {
                switch(key) {
                case -7:
                    musicChosen = false;
                    soundPending = false;
                    canDraw = true;
                    canInput = false;
                    return;
                case -6:
                    musicChosen = true;
                    soundPending = true;
                    canDraw = true;
                    canInput = false;
                    playMusic("sound1", false, 1);
                    return;
                }
            }
            return;
        case 2:
            switch(this.subState) {
            case 21:
                if (key == -7) {
                    subState = 23;
                } else if (key != -4 && key != KEY_NUM6) {
                    if (key == -3 || key == KEY_NUM4) {
                        helpPage = (short)(helpPage - 1);
                        // Paging steps by one and passes the bounds 0 and 1 to clampShort.
                        helpPage = clampShort((short)0, helpPage, (short)1);
                    }
                } else {
                    helpPage = (short)(helpPage + 1);
                    helpPage = clampShort((short)0, helpPage, (short)1);
                }
                break;
            case 23:
                switch(key) {
                case -6:
                case -5:
                case KEY_NUM5:
                    // A new game over an existing record first asks for confirmation (31). With no
                    // record it goes straight to slot selection (24) with restoreSave cleared.
                    if(menuIndex == 0) {
                        if (loadRecord()) {
                            subState = 31;
                        } else {
                            restoreSave = false;
                            subState = 24;
                        }
                    } else if(menuIndex == 1) {
                        // restoreSave is cleared first so a failed load leaves it false; it becomes
                        // true only after loadRecord succeeds.
                        restoreSave = false;
                        if (loadRecord()) {
                            restoreSave = true;
                            loadPlaneData();
                            // Play starts only while planeIndex is in 0..2; any other value leaves
                            // the menu as it is.
                            if(planeIndex >= 0 && planeIndex <= 2) {
                                pushState(3, 30, true);
                            }
                        } else {
                            subState = 24;
                        }
                    } else if(menuIndex == 7) {
                        subState = 121;
                    } else if(menuIndex == 2) {
                        // The assignment toggles soundOn and tests the new value, so music starts
                        // on enabling and stops on disabling.
                        if (soundOn = !soundOn) {
                            playMusic("0", true, 1);
                        } else {
                            stopMusic();
                        }
                    } else if(menuIndex == 3) {
                        beginEntry((byte)-1, 2, 23);
                        subState = 27;
                    } else if(menuIndex == 4) {
                        subState = 21;
                    } else if(menuIndex == 5) {
                        subState = 25;
                    } else if(menuIndex == 6) {
                        // With hasSave set, quitting goes through a confirmation screen (30);
                        // otherwise the loop stops at once.
                        if(hasSave) {
                            subState = 30;
                        } else {
                            running = false;
                        }
                    }
                    break;
                case -4:
                case KEY_NUM6:
                    direction = (byte)1;
                    System.out.println("\u65b9\u5411\u952e \u53f3 \u6309\u4e0b");
                    break;
                case -3:
                case KEY_NUM4:
                    direction = (byte)-1;
                    System.out.println("\u65b9\u5411\u952e \u5de6 \u6309\u4e0b");
                    break;
                default:
                    break;
                }

                break;
            case 24:
                switch(key) {
                case -7:
                    subState = 23;
                    break;
                case -6:
                case -5:
                case KEY_NUM5:
                    if(planeIndex >= 0 && planeIndex <= 2) {
                        firstRun = true;
                        subState = 29;
                    }
                    break;
                case -4:
                case KEY_NUM6:
                    planeIndex++;
                    // The wrap bound is planeCount - 1, so with planeCount 2 the slot cycles
                    // 0, 1, 0. loadPlaneData runs after every move so the shown data matches the
                    // slot.
                    planeIndex = wrapByte((byte)0, planeIndex, (byte)(planeCount - 1));
                    loadPlaneData();
                    break;
                case -3:
                case KEY_NUM4:
                    planeIndex--;
                    planeIndex = wrapByte((byte)0, planeIndex, (byte)(planeCount - 1));
                    loadPlaneData();
                    break;
                default:
                    break;
                }

                break;
            case 25:
                if (key == -7) {
                    subState = 23;
                }
                break;
            case 26:
                if (key == -7) {
                    soundOn = false;
                    pushState(2, 32, true);
                } else if(key == -6) {
                    soundOn = true;
                    playMusic("1", true, 1);

                    pushState(2, 32, true);
                }

                break;
            case 27:
                handleRankingKey(key);
                break;
            case 28:
                switch(key) {
                case -6:
                    pushState(2, 32, true);
                    break;
                default:
                    break;
                }
                break;
            case 29:
                if(key == -6) {
                    // Dialog pages are dropped before play starts so no earlier text is shown in
                    // the new level.
                    clearPageCache(false);
                    pushState(3, 100, true);
                    loadLevelCard(level);
                }

                break;
            case 30:
                if (key == -6) {
                    subState = 122;
                } else if (key == -7) {
                    subState = 23;
                }
                break;
            case 31:
                switch(key) {
                case -7:
                    subState = 23;
                    menuIndex = (byte)0;
                    break;
                case -6:
                    try {
                        // A missing store or a failed delete is ignored; level and score are reset
                        // either way and slot selection follows.
                        RecordStore.deleteRecordStore("feiji");
                    } catch (RecordStoreNotFoundException e) {
                    } catch (RecordStoreException e) {
                    }

                    level = (byte)0;
                    score = 0;
                    restoreSave = false;
                    loadPlaneData();
                    subState = 24;
                    break;
                default:
                    break;
                }
                break;
            case 32:
                switch(key) {
                case -2:
                case KEY_NUM8:
                    // Holding down only sets scrollSpeed while introScene is below 9.
                    if(introScene < 9) {
                        scrollSpeed = 6;
                    }
                    break;
                case KEY_NUM0:
                    introScene = 99;
                    break;
                default:
                    break;
                }
                break;
            case 50:
                switch(key) {
                case -7:
                    // pausedState and pausedSubState hold the state and subState to return to, and
                    // they are passed to pushState in that order.
                    pushState(pausedState, pausedSubState, false);
                    if(soundOn) {
                        playMusic("0", true, 1);
                    }
                    break;
                default:
                    break;
                }

                break;
            case 120:
                switch(key) {
                case -7:
                    subState = 23;
                    menuIndex = (byte)1;
                    break;
                case -6:
                case -5:
                case KEY_NUM5:
                    if(menuIndex >= 0 && menuIndex <= 4) {
                        // menuIndex was just checked to be 0..4, so the wrap keeps the value
                        // unchanged here.
                        level = wrapByte((byte)0, menuIndex, (byte)4);
                        subState = 24;
                    }

                    break;
                case -4:
                case KEY_NUM6:
                    menuIndex++;
                    menuIndex = wrapByte((byte)0, menuIndex, (byte)4);
                    break;
                case -3:
                case KEY_NUM4:
                    menuIndex--;
                    menuIndex = wrapByte((byte)0, menuIndex, (byte)4);
                    break;
                default:
                    break;
                }
                break;
            case 121:
                if(key == -6) {
                    running = false;
                    FlyMeMidlet.exitApp();
                } else if(key == -7) {
                    subState = 23;
                }

                break;
            case 122:
                if(key == -6) {
                    running = false;
                    FlyMeMidlet.exitApp();
                } else if(key == -7) {
                    subState = 23;
                }

                return;
            case 127:
                return;
            }

            return;
        case 3:
            // On leaving the level intro, level 0 goes to subState 30 instead of beginTransition.
            if(this.subState == 100 && key == -6) {
                clearPageCache(false);
                if(level != 0) {
                    beginTransition();
                } else {
                    subState = 30;
                }
            }

            int slot;
            if(subState == 32) {
                if (key == -6) {
                    level = (byte)0;
                    firstRun = false;
                    pushState(3, 30, true);
                    // Image 18 belongs to this screen and is released on either exit.
                    images[18] = null;
                } else if(key == -7) {
                    // Either branch opens name entry under state 2, subState 27. beginEntry gets
                    // the rank slot, or -1 when the score does not place.
                    releaseHero = true;
                    // a free high-score slot for this score, or -1
                    if((slot = Profile.getInstance().ranks.findRank(score)) != -1) {
                        beginEntry((byte)slot, 2, 23);
                        pushState(2, 27, false);
                    } else {
                        beginEntry((byte)-1, 2, 23);
                        pushState(2, 27, false);
                    }

                    images[18] = null;
                }
            }

            if(subState == 39) {
                if (key == -7) {
                    // The key is zeroed because the blocks below run in the same call and now
                    // match the restored subState (33 or 35). Left at -7, the pause block further
                    // down would take the same press as "back" and unpause.
                    key = 0;
                    // returnSubState holds the subState saved when help was opened from the pause
                    // menu, so this returns to the screen help was entered from.
                    subState = (byte)returnSubState;
                } else if (key != -4 && key != KEY_NUM6) {
                    if (key == -3 || key == KEY_NUM4) {
                        helpPage = (short)(helpPage - 1);
                        helpPage = clampShort((short)0, helpPage, (short)1);
                    }
                } else {
                    helpPage = (short)(helpPage + 1);
                    helpPage = clampShort((short)0, helpPage, (short)1);
                }
            }

            if(subState == 40) {
                // Select confirms the return to the main menu after releasing resources; -7 goes
                // back to play at subState 33.
                if(key == -5 || key == -6 || key == KEY_NUM5) {
                    releaseHero = true;
                    releaseAll();
                    pushState(2, 23, false);
                }

                if(key == -7) {
                    subState = 33;
                }
            } else if(subState == 36) {
                releaseHero = true;
                if(key == -7) {
                    pushState(2, 23, false);
                    // Image 6 is released whichever way this screen is left.
                    if(images[6] != null) {
                        images[6] = null;
                    }
                } else if(key == -6) {
                    firstRun = true;
                    pushState(3, 30, true);
                    if(images[6] != null) {
                        images[6] = null;
                    }
                }
            } else if(subState == 38) {
                handleRankingKey(key);
            } else if(subState == 41) {
                if(key == -7) {
                    // After a save the upgrade shop opens (31 becomes 37); its exit loads the next
                    // level.
                    subState = 31;
                }
            } else if(subState == 34) {
                if (key == -6) {
                    pushState(3, 41, false);
                    // Lives and upgrades[2] are copied from the player before saveRecord so the
                    // stored record holds the end-of-level values.
                    lives = hero.lives;
                    firepower = hero.upgrades[2];
                    saveRecord();
                }

                if(key == -7) {
                    level = (byte)(level + 1);
                    subState = 100;
                    loadLevelCard(level);
                }
            } else if(subState == 33 || subState == 35) {
                if(!paused && !dialogOpen) {
                    // in play: soft key opens the pause menu, the rest steer the player
                    switch(key) {
                    // -6 opens the pause menu with the cursor on its first entry (resume).
                    case -6:
                        paused = true;
                        pauseCursor = (byte)0;
                        break;
                    case -4:
                    case KEY_NUM6:
                        // Key index 0 is up, 1 down, 2 left, 3 right. Each press only sets the
                        // flag true.
                        hero.keysHeld[3] = true;
                        break;
                    case -3:
                    case KEY_NUM4:
                        hero.keysHeld[2] = true;
                        break;
                    case -2:
                    case KEY_NUM8:
                        hero.keysHeld[1] = true;
                        break;
                    case -1:
                    case KEY_NUM2:
                        hero.keysHeld[0] = true;
                        break;
                    case KEY_NUM0:
                        hero.specialRequested = true;
                        break;
                    default:
                        break;
                    }
                } else if(dialogOpen) {
                    // Nothing happens while no page is laid out or the current page is null. Once
                    // every entry of the page is revealed (lineIndex >= length), a press moves on;
                    // before that, revealPage reveals the rest.
                    if((key == -5 || key == -6 || key == KEY_NUM5) && pageCache != null && pageCache[pageIndex] != null) {
                        if(lineIndex >= pageCache[pageIndex].length) {
                            sceneTick++;
                            int morePages;
                            // morePages is 1 when another page follows (counters reset to its
                            // start) and 0 when this was the last page.
                            if(pageIndex < pageCache.length - 1) {
                                pageIndex = (byte)(pageIndex + 1);
                                charOffset = 0;
                                lineIndex = (byte)0;
                                morePages = 1;
                            } else {
                                morePages = 0;
                            }

                            // last page done: close the dialog
                            if(morePages == 0) {
                                dialogOpen = false;
                                clearPageCache(false);
                                if(autoAdvance) {
                                    // dialogIndex is pre-incremented, so with autoAdvance the next
                                    // scene follows directly after the dialog closes.
                                    startScene(++dialogIndex);
                                }
                            }
                        } else {
                            revealPage();
                        }
                    }
                } else {
                    // Pause cursor wraps over 0..3: resume, quit confirmation (40), help (39),
                    // sound toggle.
                    if (key != -1 && key != KEY_NUM2) {
                        if (key == -2 || key == KEY_NUM8) {
                            pauseCursor = (byte)(pauseCursor + 1);
                            pauseCursor = wrapByte((byte) 0, pauseCursor, (byte) 3);
                        }
                    } else {
                        pauseCursor = (byte)(pauseCursor - 1);
                        pauseCursor = wrapByte((byte) 0, pauseCursor, (byte) 3);
                    }

                    if(key == -5 || key == -6 || key == KEY_NUM5) {
                        if(pauseCursor == 0) {
                            paused = false;
                        } else if(pauseCursor == 1) {
                            releaseHero = true;
                            subState = 40;
                        } else if(pauseCursor == 2) {
                            // Stores the current play subState (33 or 35) so the help screen (39)
                            // can return to it; returnSubState is reused as that slot.
                            returnSubState = subState;
                            subState = 39;
                            helpPage = (short)0;
                        } else if(pauseCursor == 3) {
                            if(soundOn = !soundOn) {
                                playMusic("0", true, 1);
                            } else {
                                stopMusic();
                            }
                        }
                    }

                    if(key == -7) {
                        paused = false;
                    }
                }
            }

            // cooldown is set to 20 on each confirm, and this block ignores keys until it is back
            // to 0 or below. This stops a held key from buying repeatedly.
            if(subState == 37 && cooldown <= 0) {
                if(key == -5 || key == -6 || key == KEY_NUM5) {
                    cooldown = 20;
                    // The price is read before the switch, so menuIndex must stay within 0..6 to
                    // index exchangePrices.
                    int price = exchangePrices[menuIndex];
                    switch(menuIndex) {
                    case 0:
                        // A purchase needs both room under the cap of 7 and enough score. On
                        // failure the cap message takes precedence over the score message.
                        if(hero.getInitialHealth() < 7 && score >= price) {
                            hero.setMaxHealth(hero.getInitialHealth() + 1);
                            message = "\u5151\u6362\u6210\u529f\uff01";
                            score -= price;
                        } else if(hero.getInitialHealth() >= 7) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c";
                        } else if(score < price) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 1:
                        int limit;
                        if ((limit = hero.getChargeLimit()) < 9 && score >= price) {
                            message = "\u5151\u6362\u6210\u529f\uff01";
                            score -= price;
                            byte slotIndex = hero.upgrades[4];
                            // The counter at planeData.header[37 + upgrades[4]] is raised;
                            // getChargeLimit is checked against 9 before each purchase.
                            planeData.header[slotIndex + 37]++;
                        } else if(limit >= 9) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c";
                        } else if(score < price) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 2:
                        // The test is on lives + 1, so buying stops at 6. With 5 lives one more is
                        // sold; with 6 it is refused.
                        if(hero.lives + 1 < 7 && score >= price) {
                            hero.lives++;
                            message = "\u5151\u6362\u6210\u529f\uff01";
                            score -= price;
                        } else if(hero.lives + 1 >= 7) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c\u3002";
                        } else if(score < price) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 3:
                        // upgrades[2] is capped at 2, and each purchase also sets upgrades[3] to
                        // 1.
                        if(hero.upgrades[2] < 2 && score >= price) {
                            hero.upgrades[2]++;
                            hero.upgrades[3] = 1;
                            message = "\u5151\u6362\u6210\u529f\uff01";
                            score -= price;
                        } else if(hero.upgrades[2] >= 2) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c";
                        } else if(score < price) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 4:
                        // launched is bought once; later attempts report it as already active.
                        if(!launched && score >= price) {
                            launched = true;
                            message = "\u5151\u6362\u6210\u529f\uff01";
                            score -= price;
                        } else if(launched) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u7ecf\u542f\u52a8\u4e86\u3002";
                        } else if(score < price) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 5:
                        if(hero.getInitialHealth() < 7 && score >= price) {
                            hero.setMaxHealth(hero.getInitialHealth() + 1);
                            message = "\u5151\u6362\u6210\u529f\uff01";
                            score -= price;
                        } else if(hero.getInitialHealth() >= 7) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c\u3002";
                        } else if(score < price) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 6:
                        // shieldCount is capped at 3 purchases.
                        if (shieldCount < 3 && score >= price) {
                            ++shieldCount;
                            message = "\u5151\u6362\u6210\u529f\uff01";
                            score -= price;
                        } else if(shieldCount >= 3) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c\u3002";
                        } else if(score < price) {
                            message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    default:
                        break;
                    }
                } else if (key == -7) {
                    // -7 leaves the shop and advances to the next level.
                    level = (byte)(level + 1);
                    beginTransition();
                } else {
                    if (key != -1 && key != KEY_NUM2) {
                        if (key == -2 || key == KEY_NUM8) {
                            menuIndex = (byte)(menuIndex + 1);
                            // Moving the cursor wraps it over 0..3, and buildUpgradeMenu rebuilds
                            // the shown menu after each move.
                            menuIndex = wrapByte((byte) 0, menuIndex, (byte) 3);
                            buildUpgradeMenu();
                        }
                    } else {
                        menuIndex = (byte)(menuIndex - 1);
                        menuIndex = wrapByte((byte) 0, menuIndex, (byte) 3);
                        buildUpgradeMenu();
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * 加载关于界面图片
     */
    private void loadLevelCard(int frame) {
        try {
            // For example, frame 2 loads "/about2.png". If loading fails, the previous image
            // stays.
            levelCard = Image.createImage(new StringBuffer().append("/about").append(frame).append(".png").toString());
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
        // Moves to state 3, subState 30, with the loading flag set.
        pushState(3, 30, true);
    }

    protected final void keyReleased(int keyCode) {
        switch (state) {
            case 2:
                if (hasSave) {
                    Constants.menuItemCount = 8;
                } else {
                    Constants.menuItemCount = 7;
                }
                switch (subState) {
                    case 23:
                        switch (keyCode) {
                            case -3:
                            case KEY_NUM4:
                                direction = 0;
                                menuPosition--;
                                // wrapByte keeps the cursor within 0 to menuItemCount-1 before it
                                // indexes the table. That range is 0 to 7 with a save
                                // (fullMenuOrder) and 0 to 6 without (shortMenuOrder).
                                menuPosition =
                                        GameCanvas.wrapByte((byte) 0, menuPosition, (byte) (Constants.menuItemCount - 1));
                                menuIndex = hasSave ? fullMenuOrder[menuPosition] : shortMenuOrder[menuPosition];
                                menuPosition =
                                        GameCanvas.wrapByte((byte) 0, menuPosition, (byte) (Constants.menuItemCount - 1));
                                return;
                            case -4:
                            case KEY_NUM6:
                                direction = 0;
                                menuPosition++;
                                menuPosition =
                                        GameCanvas.wrapByte((byte) 0, menuPosition, (byte) (Constants.menuItemCount - 1));
                                menuIndex = hasSave ? fullMenuOrder[menuPosition] : shortMenuOrder[menuPosition];
                                menuPosition =
                                        GameCanvas.wrapByte((byte) 0, menuPosition, (byte) (Constants.menuItemCount - 1));
                        }
                        break;
                    case 32:
                        switch (keyCode) {
                            case -2:
                                // A hold is only armed while introScene is below 9.
                                if (introScene < 9) {
                                    scrollSpeed = 1;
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
            if (spawnIndex >= 0 && elapsedTicks >= nextSpawnTick) {
                // 每条生成记录占 8 字节：时刻、类型、数量、x 步长、y 步长、变体、x、y
                byte type = levelData.data[spawnIndex + 1];
                byte count = levelData.data[spawnIndex + 2];
                byte stepX = levelData.data[spawnIndex + 3];
                byte stepY = levelData.data[spawnIndex + 4];
                byte variant = levelData.data[spawnIndex + 5];
                // Stored coordinates are doubled, so a byte of 40 places the first spawn at 80.
                short x = (short) (2 * levelData.data[spawnIndex + 6]);
                short y = (short) (2 * levelData.data[spawnIndex + 7]);
                // A record of type 0 with a count of 1 marks its single spawn as solo.
                boolean solo = type == 0 && count == 1;
                // If every actor slot but the boss's last one is busy, that instance is dropped,
                // but x and y still advance by the step. The later members of the group keep
                // their spacing.
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < actors.length - 1; j++) {
                        // Spawn records are read backwards, eight bytes apiece, from the end of
                        // the payload toward the start. A negative spawnIndex means the script
                        // is spent and nothing more spawns. Level 4 never runs the script.
                        Bullet actor = actors[j];
                        if (!actor.active) {
                            actor.spawn(levelData.entries[type], variant);
                            actor.position.set(x, y);
                            actor.solo = solo;
                            break;
                        }
                    }
                    x += stepX;
                    y += stepY;
                }
                spawnIndex -= 8;
                if (spawnIndex >= 0) {
                    // The timing byte is signed and is scaled by 20 against elapsedTicks. For
                    // example, 15 gives tick 300.
                    nextSpawnTick = levelData.data[spawnIndex] * 20;
                }
            }
        }
        for (int i = 0; i < heroShots.length; i++) {
            Enemy shot = heroShots[i];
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
                activeActors[activeCount++] = actor;
                // The last actor slot goes into activeActors but is never updated or hit-tested
                // in this loop.
                if (i != actors.length - 1) {
                    actor.update();
                    actor.getBounds(heroBox);
                    for (int j = 0; j < heroShots.length; j++) {
                        Enemy shot = heroShots[j];
                        if (shot.active && actor.active) {
                            shot.getBounds(boxA);
                            if (intersects(heroBox, boxA)) {
                                actor.hit(shot.damage);
                                shot.remove();
                                // The & 0xff reads the reward byte as unsigned, so 0 to 255 points
                                // are added per kill.
                                score += shot.source.data[11] & 0xff;
                                // The effect is drawn 47 pixels above the shot's position.
                                spawnExplosion(shot.source.data[10], (short) shot.position.x.get(),
                                        (short) (shot.position.y.get() - 47));
                            }
                        }
                    }
                    // The bomb box is written into boxA only after the shot loop, because that
                    // loop overwrites boxA for every hero shot.
                    boolean bombActive = hero.getSpecialBounds(boxA);
                    if (actor.active && bombActive && intersects(heroBox, boxA)) {
                        actor.hit(hero.specialDamage);
                    }
                }
            }
        }
        for (int i = 0; i < pickups.length; i++) {
            if (!pickups[i].dead) {
                Enemy2 pickup = pickups[i];
                if (pickup.bounceTicks > 0) {
                    if (pickup.delay > 0) {
                        // While delayed, a pickup that rises above bounds[3] ends its delay at
                        // once and starts bouncing.
                        if (pickup.position.y.get() < pickup.bounds[3]) {
                            pickup.delay = 0;
                        } else {
                            pickup.delay--;
                        }
                    } else {
                        // 在边界内反弹
                        if (pickup.position.x.get() <= pickup.bounds[0]) {
                            pickup.position.x.set(pickup.bounds[0]);
                            pickup.velocity.x.negate();
                        }
                        if (pickup.position.x.get() >= pickup.bounds[2]) {
                            pickup.position.x.set(pickup.bounds[2]);
                            pickup.velocity.x.negate();
                        }
                        if (pickup.position.y.get() <= pickup.bounds[1]) {
                            pickup.position.y.set(pickup.bounds[1]);
                            pickup.velocity.y.negate();
                        }
                        if (pickup.position.y.get() >= pickup.bounds[3]) {
                            pickup.position.y.set(pickup.bounds[3]);
                            pickup.velocity.y.negate();
                        }
                        pickup.bounceTicks--;
                    }
                    pickup.position.add(pickup.velocity);
                } else {
                    pickup.position.add(pickup.velocity);
                    // Non-bouncing pickups die once they are a full frame's width or height
                    // outside the 240x320 area.
                    if (pickup.position.x.get() < -pickup.frames[0].getWidth()
                            || pickup.position.x.get() > 240 + pickup.frames[0].getWidth()
                            || pickup.position.y.get() < -pickup.frames[0].getHeight()
                            || pickup.position.y.get() > 320 + pickup.frames[0].getHeight()) {
                        pickup.dead = true;
                    }
                }
            }
        }
        hero.update();
        hero.getBounds(heroBox);
        for (int i = 0; i < pickups.length; i++) {
            Enemy2 pickup = pickups[i];
            if (!pickup.dead) {
                boxA[0] = pickup.position.x.get();
                boxA[1] = pickup.position.y.get();
                boxA[2] = pickup.frames[0].getWidth();
                boxA[3] = pickup.frames[0].getHeight();
                if (intersects(heroBox, boxA)) {
                    hero.applyUpgrade(pickup.kind);
                    pickup.dead = true;
                }
            }
        }
        // The bomb box goes in boxB because boxA is rewritten for each bullet below.
        boolean bombActive = hero.getSpecialBounds(boxB);
        for (int i = 0; i < bullets.length; i++) {
            Enemy shot = bullets[i];
            if (shot.active && hero.cooldown <= 0) {
                shot.getBounds(boxA);
                if (hero.canBeHit() && intersects(heroBox, boxA)) {
                    hero.takeDamage(shot.damage);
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
        if (hero.canBeHit() && battle != null && battle.state == 123 && !battle.boss.weapon.done
                && battle.boss.weapon.intersects(heroBox, boxA)) {
            hero.takeDamage(battle.boss.damage);
        }
        if (hero.isAlive() && battle != null && battle.boss != null && battle.boss.sprite != null
                && !battle.finished && battle.boss.sprite.intersects(heroBox, boxA)) {
            hero.decayUpgrades();
        }
        if (hero.isAlive()) {
            for (int i = 0; i < actors.length; i++) {
                Bullet actor = actors[i];
                // Only actors whose values[25] is zero crash into the hero.
                if (actor.active && actor.def.values[25] == 0) {
                    actor.getBounds(boxA);
                    if (intersects(heroBox, boxA)) {
                        hero.decayUpgrades();
                    }
                }
            }
        }
        for (int i = 0; i < explosions.length; i++) {
            if (!explosions[i].done) {
                explosions[i].update();
            }
        }
        // 背景卷动
        if (elapsedTicks <= levelData.duration) {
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
            int rank = Profile.getInstance().ranks.findRank(score);
            if (rank != -1) {
                beginEntry((byte) rank, 3, 36);
                subState = 38;
            } else {
                subState = 36;
            }
            releaseHero = true;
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
            heroShots = new Enemy[128];
            explosions = new Bullet2[30];
            activeActors = new Bullet[32];
            activeCount = 0;
            for (int i = 0; i < actors.length; i++) {
                actors[i] = new Bullet();
            }
            for (int i = 0; i < bullets.length; i++) {
                bullets[i] = new Enemy();
                bullets[i].index = (short) i;
            }
            for (int i = 0; i < heroShots.length; i++) {
                heroShots[i] = new Enemy();
            }
            levelData = new ResourceArchive();
            // Level files are numbered from 1, so levelId 0 reads "/c1.b".
            levelData.load(getClass().getResourceAsStream(new StringBuffer().append("/c").append(levelId + 1).append(".b").toString()));
            background = loadImage(levelData.backgroundName);
            backgroundY = 0;
            // The hero is built once and then reset with false on later levels, so it carries over
            // between levels.
            if (hero == null) {
                hero = new Level();
                planeData.loadImage();
                hero.setData(planeData);
                hero.reset(true);
            } else {
                hero.reset(false);
            }
            for (int i = 0; i < explosions.length; i++) {
                explosions[i] = new Bullet2();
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
            bossIndex = level;
            smallFont = new TextRenderer();
            smallFont.setFont("0123456789=", 8, 8, 1, loadImage("/num.png"));
            bigFont = new TextRenderer();
            bigFont.setFont("0123456789/", 13, 25, -1, loadImage("/num_big.png"));
            for (int i = 0; i < pickups.length; i++) {
                pickups[i] = new Enemy2();
            }

            boss = new MenuScene();
            boss.load(getClass().getResourceAsStream(levelData.bossFile));

            battle = new BattleScene();
            battle.init(boss, (byte) 0);
        } catch (IOException e) {
        }

        // The script cursor starts at the payload size, the last record, to match the backward
        // walk in updateGame.
        spawnIndex = levelData.getPayloadSize();
        nextSpawnTick = levelData.data[spawnIndex] * 20;
        subState = 33;
        pauseCursor = 0;
        paused = false;
        elapsedTicks = 0;
        // Score is cleared only while firstRun is set. beginTransition clears it, so later loads
        // keep the score.
        if (firstRun) {
            score = 0;
        }
        Bullet.tickCounter = 200;
        releaseHero = false;
        ready = false;
        return 100;
    }

    /**
     * 构建当前升级项的确认文字并换行
     */
    private void buildUpgradeMenu() {
        // menuIndex must be 0 to 3, because it picks one of four prompts. Each prompt quotes the
        // matching cost from exchangePrices and is wrapped to 196 by 80.
        shopLines = GameCanvas.wrapText(new String[]{
            "\u8840\u91cf\u4e0a\u9650+1,\u6d88\u8017\n" + exchangePrices[0] + "\u5206,\u786e\u5b9a?",
            "\u70b8\u5f39\u4e0a\u9650+1,\u6d88\u8017\n" + exchangePrices[1] + "\u5206,\u786e\u5b9a?",
            "\u989d\u5916\u751f\u547d+1,\u6d88\u8017\n" + exchangePrices[2] + "\u5206,\u786e\u5b9a?",
            "\u653b\u51fb\u706b\u529b+1,\u6d88\u8017\n" + exchangePrices[3] + "\u5206,\u786e\u5b9a?"
        }[menuIndex], 196, 80, font);
    }

    /**
     * The current state and subState are saved as the previous pair, the target pair is stored,
     * and the canvas enters transition state 4.
     */
    private void pushState(int newState, int newSubState, boolean isLoading) {
        loading = isLoading;
        previousState = state;
        previousSubState = subState;
        targetState = (byte) newState;
        targetSubState = (byte) newSubState;
        state = 4;
    }

    public final void run() {
        try {
            random.setSeed(0L);
            frameDelay = 142L;
            while (running) {
                // shown only mirrors isShown(). While the canvas is hidden, the loop just
                // yields, so no ticks, timers or states advance.
                if (this.isShown() != shown) {
                    shown = this.isShown();
                }

                if (!shown) {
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
                        switch (subState) {
                            case 10:
                                // blinkTick is not reset in this block, so the wait is measured
                                // against the running counter. Substate 10 jumps straight to 12,
                                // skipping 11.
                                if (blinkTick > 14) {
                                    subState = 12;
                                }
                                break;
                            case 11:

                                if (blinkTick > 28) {
                                    subState++;
                                    images[0] = loadImage("/logo3.png");
                                }
                                break;
                            case 12:
                                state = 5;
                                break;
                        }

                        break;
                    case 2:
                        switch (subState) {
                            case 20:
                                if (introVideo.isFinished()) {
                                    // The post-decrement means cooldown 2 passes the checks at 2,
                                    // 1 and 0 and fires at -1. The state push therefore happens on
                                    // the fourth frame after the video finishes.
                                    if (cooldown-- < 0) {
                                        pushState(state, 23, false);
                                    }
                                } else {
                                    introVideo.advance();
                                }
                                break;
                        }

                        break;
                    case 3:
                        // Level time counts only while neither paused nor in a dialog. Either
                        // condition resets the timers every frame.
                        if (!paused) {
                            if (!dialogOpen) {
                                elapsedTicks++;
                            }
                        }

                        if (dialogOpen) {
                            resetTimers();
                        }

                        if (paused) {
                            resetTimers();
                            // While paused with sound on, every non-null player is stopped on each
                            // frame, not only once.
                            if (soundOn) {
                                try {
                                    int index = 0;
                                    while (index < sounds.length) {
                                        if (sounds[index] != null) {
                                            sounds[index].stop();
                                        }
                                        index++;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        try {
                            switch (subState) {
                                case 30:
                                    // Levels 0 to 3 load through loadLevel. Level 4 and above
                                    // reset bossIndex to 2 and use loadFinalLevel.
                                    if (level < 4) {
                                        loadLevel(level);
                                    } else {
                                        bossIndex = 2;
                                        loadFinalLevel();
                                    }

                                    // restoreSave carries saved lives and firepower into the new
                                    // player once, then is cleared. Since firepower starts at 1,
                                    // the upgrade slot starts at 0.
                                    if (restoreSave) {
                                        loadRecord();
                                        hero.lives = lives;
                                        hero.upgrades[2] = (byte) (firepower - 1);
                                        hero.applyUpgrade((byte) 1);
                                        restoreSave = false;
                                    }
                                    break;
                                case 31:
                                    cooldown = -1;
                                    subState = 37;
                                    break;
                                case 33:
                                    if (!paused) {
                                        if (!dialogOpen) {
                                            updateGame();
                                            // The stage ends when elapsedTicks reaches the level's
                                            // duration. It then enters the battle substate 35 with
                                            // the hero reset.
                                            if (elapsedTicks >= levelData.duration) {
                                                subState = 35;
                                                placeBossActor();
                                            }
                                        }
                                    }
                                    break;
                                case 34:
                                    if (!paused) {
                                        if (!dialogOpen) {
                                            updateGame();
                                            cooldown--;
                                        }
                                    }
                                    break;
                                case 35:
                                    if (!paused) {
                                        if (!dialogOpen) {
                                            if (active) {
                                                if (!battle.finished) {
                                                    battle.update();
                                                    // boxB is filled here and reused below, but it is
                                                    // only tested against the player when this call
                                                    // returned true.
                                                    boolean specialActive = hero.getSpecialBounds(boxB);
                                                    int index = 0;
                                                    while (index < heroShots.length) {
                                                        Enemy shot;
                                                        if ((shot = heroShots[index]).active) {
                                                            shot.getBounds(boxA);
                                                            if (boss.sprite.intersects(boxA, heroBox)) {
                                                                battle.addHit(shot.damage);
                                                                shot.remove();
                                                                // The stat is masked as an unsigned byte, so each
                                                                // kill adds 0 to 255 points, never a negative
                                                                // amount.
                                                                score += shot.source.data[11] & 0xff;
                                                                // The hit effect is drawn 47 pixels above the shot unless
                                                                // flag bit 4 is set.
                                                                if ((shot.flags & 4) == 0) {
                                                                    spawnExplosion(shot.source.data[10], (short) shot.position.x.get(),
                                                                            (short) (shot.position.y.get() - 47));
                                                                }
                                                            }
                                                        }
                                                        index++;
                                                    }
                                                    if (specialActive) {
                                                        if (boss.sprite.intersects(boxB, heroBox)) {
                                                            System.out.println("大招打到BOSS了");
                                                            // specialDamage is the damage passed to
                                                            // addHit: 5 normally, or 60 when planeIndex is 2.
                                                            hero.specialDamage = 5;
                                                            if (planeIndex == 2) {
                                                                hero.specialDamage = 60;
                                                            }
                                                            battle.addHit(hero.specialDamage);
                                                            // Boss damage is applied on every overlapping frame.
                                                            // The effect and the score gain happen only when
                                                            // blinkTick is a multiple of 5, so at most once
                                                            // every five frames.
                                                            if (blinkTick % 5 == 0) {
                                                                battle.addExplosions(battle.boss.explosionFrame, (byte) 1);
                                                                score += hero.data.header[110] & 0xff;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    cooldown--;
                                                    if (cooldown < 0) {
                                                        // After a finished battle on levels other than 4,
                                                        // negative lives lead to the countdown. Otherwise
                                                        // the player retreats for 60 frames, about 8.5 s at
                                                        // 142 ms each, in substate 34.
                                                        if (level != 4) {
                                                            if (hero.lives < 0) {
                                                                checkGameOver();
                                                            } else {
                                                                hero.startRetreat();
                                                                subState = 34;
                                                                cooldown = 60;
                                                            }
                                                        } else {
                                                            // bossIndex is reset to 2 when this level loads. The
                                                            // first finished battle makes it 3 and reloads
                                                            // through SplashThread, and the second makes it 4
                                                            // and takes the ending path.
                                                            bossIndex++;
                                                            if (bossIndex != 4) {
                                                                // The scenes are cleared before System.gc() so they
                                                                // can be collected while SplashThread loads.
                                                                // Clearing active keeps the battle branch above from
                                                                // touching them meanwhile.
                                                                boss = null;
                                                                battle = null;
                                                                System.gc();
                                                                active = false;
                                                                new SplashThread(this).start();
                                                            } else {
                                                                if (fullScreen) {
                                                                    release();
                                                                    scrollY = 320;
                                                                    subState = 32;
                                                                    // planeCount moves from 2 to 3 and is saved, so
                                                                    // this message appears only the first time this
                                                                    // ending is reached. Later runs get an empty text.
                                                                    if (planeCount == 2) {
                                                                        endingNote = "已开启隐藏战机！";
                                                                    } else {
                                                                        endingNote = "";
                                                                    }
                                                                    planeCount = 3;
                                                                    saveProgress();
                                                                    // This break leaves the subState switch, so
                                                                    // updateGame below is skipped on this frame.
                                                                    break;
                                                                } else {
                                                                    if (ready) {
                                                                        release();
                                                                        subState = 36;
                                                                        releaseHero = true;
                                                                    } else {
                                                                        if (hero.lives < 0) {
                                                                            release();
                                                                        } else {
                                                                            hero.startRetreat();
                                                                            if (level == 4) {
                                                                                subState = 32;
                                                                            } else {
                                                                                subState = 34;
                                                                            }
                                                                            cooldown = 60;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            updateGame();
                                        }
                                    }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        // If neither a target state nor a target substate is pending, nothing is
                        // unloaded or loaded. The state stays 4 until pushState fills them in.
                        if (targetState == -1) {
                            if (targetSubState == -1) {
                                break;
                            }
                        }

                        // The loading screen is painted before the slow teardown and load below,
                        // so it is visible while they run.
                        if (loading) {
                            repaint();
                            serviceRepaints();
                        }

                        // previousState picks how much to tear down. 1 unloads the stage, 2 also
                        // drops the menu, video and digit assets, and 3 releases everything.
                        switch (previousState) {
                            case 1:
                                unloadStage();
                                break;
                            case 2:
                                unloadStage();
                                images[4] = null;
                                introVideo = null;
                                introLines = null;
                                creditLines = null;
                                menuSprite = null;
                                previousPage = null;
                                selectSprite = null;
                                if (digitImages != null) {
                                    int index = 0;
                                    while (index < digitImages.length) {
                                        digitImages[index] = null;
                                        index++;
                                    }
                                    digitImages = null;
                                }
                                clearImageSlots();
                                clearImageCache();
                                break;
                            case 3:
                                releaseAll();
                                break;
                        }

                        // Collecting before the next state's images load keeps the old and new
                        // assets from being held at the same time.
                        System.gc();
                        switch (targetState) {
                            case 1:
                                images[0] = loadImage("/logo/gameLogo.png");
                                soundOn = false;
                                System.out.println("这个位置声音为什么为false");
                                break;
                            case 2:
                                level = 0;
                                switch (targetSubState) {
                                    case 20:
                                        introVideo = new VideoSprite("/video.sprite", loadImage("/video.png"));
                                        cooldown = 2;
                                        // The video runs at 284 ms per frame, twice the default
                                        // delay. The main menu below switches to 50 ms, about 20
                                        // frames per second.
                                        frameDelay = 284L;
                                        break;
                                    default:
                                        try {
                                            loadFlag = false;
                                            menuSprite = new SpriteSet();
                                            menuSprite.load(getClass().getResourceAsStream("/mainmenu.b"));
                                            menuSprite.image = loadImage("/mainmenu.png");
                                            menuImage = Image.createImage("/mainmenu.png");
                                            selectSprite = new SpriteSet();
                                            selectSprite.load(getClass().getResourceAsStream("/p_sel.b"));
                                            selectSprite.image = loadImage("/psel.png");
                                            planeIndex = 0;
                                            planeData.load(getClass().getResourceAsStream("/g.b"), planeIndex);
                                            System.gc();
                                            images[7] = loadImage("/m_lr.png");
                                            images[4] = loadImage("/m.png");
                                            images[15] = loadImage("/gd.png");
                                        } catch (IOException error) {

                                        }
                                        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                                        frameDelay = 50L;
                                        break;
                                }

                                menuIndex = 0;
                                break;
                        }

                        // The transition is committed, then all pending fields go back to -1. A
                        // later frame in state 4 then returns early until a new transition is
                        // requested.
                        state = targetState;
                        subState = targetSubState;
                        previousState = -1;
                        previousSubState = -1;
                        targetState = -1;
                        targetSubState = -1;
                        break;
                    case 5:
                        // Music is started or closed only on the first animation row. When input
                        // is disabled, the player is closed and cleared instead of started.
                        if (animIndex == 0) {
                            try {

                                if (canInput) {
                                    musicPlayer.start();

                                } else {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                }
                            } catch (Exception e) {

                            }
                        }
                        this.repaint();
                        this.serviceRepaints();
                        // Each animation row carries its own sleep time in column 6. The wait
                        // after it also pads the gap since the previous frame up to
                        // defaultDuration.
                        Thread.sleep(logoFrames[animIndex][6]);
                        animIndex++;

                        long elapsed;
                        if (lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - lastFrameTime) < (long) defaultDuration) {
                            Thread.sleep((long) defaultDuration - elapsed);
                        }

                        lastFrameTime = System.currentTimeMillis();
                        // After the last row, the state moves to 2 with substate 28. animIndex is
                        // static and is not reset here.
                        if (animIndex >= logoFrames.length) {
                            canInput = false;
                            releaseLogoImages();
                            pushState(2, 28, false);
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
            FlyMeMidlet.instance.notifyDestroyed();
        } catch (Exception error) {
            // An error ends the loop, so the game reports it and closes instead of standing still.
            error.printStackTrace();
            FlyMeMidlet.instance.notifyDestroyed();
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
        clearImageCache();
        this.background = null;
        System.gc();
        this.battle = null;
        this.boss = null;
        this.levelData = null;
        this.activeActors = null;
        this.explosions = null;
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
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(planeCount);
            payload = stream.toByteArray();
            stream.close();
            out.close();
        } catch (Exception error) {

        }
        try {
            RecordStore store;
            // Passing true creates the store on first use, so this call does not fail just because
            // nothing was saved yet.
            if ((store = RecordStore.openRecordStore("feijipeople", true)).getNumRecords() > 0) {
                store.setRecord(1, payload, 0, payload.length);
                store.closeRecordStore();
                return;
            }
            store.addRecord(payload, 0, payload.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {

        }
    }

    /**
     * This returns false when the store is empty or reading fails, and planeCount then keeps its
     * current value.
     */
    private static boolean loadProgress() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("feijipeople", true)).getNumRecords() <= 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(stream);
            planeCount = in.readInt();
            in.close();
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
     * Drops references to the logo assets so they can be reclaimed; logo and logoCaption are
     * kept.
     */
    private void releaseLogoImages() {
        this.splashBackground = null;
        this.splashImages = null;
        this.logo51 = null;
        this.logo52 = null;
        this.musicPlayer = null;
    }

    protected final void pointerReleased(int x, int y) {
        // The soft-key areas are set on every touch: 48x32 boxes in the bottom corners of the
        // 240x320 screen.
        heroBox[0] = 0;
        heroBox[1] = 288;
        heroBox[2] = 48;
        heroBox[3] = 32;
        boxA[0] = 192;
        boxA[1] = 288;
        boxA[2] = 48;
        boxA[3] = 32;
        // Touches become soft-key codes -6 (left) and -7 (right), so the key handlers serve touch
        // and keys alike. The left box is tested first.
        if (hitTest(x, y, heroBox)) {
            keyReleased(-6);
        } else if (hitTest(x, y, boxA)) {
            keyReleased(-7);
        }
    }

    private static boolean hitTest(int x, int y, int[] area) {
        // Bounds are inclusive, so a 48-wide box spans 49 pixels; both x = 0 and x = 48 hit the
        // left key.
        return area[0] <= x && x <= area[0] + area[2] && area[1] <= y && y <= area[1] + area[3];
    }

    protected final void pointerPressed(int x, int y) {
        heroBox[0] = 0;
        heroBox[1] = 288;
        heroBox[2] = 48;
        heroBox[3] = 32;
        boxA[0] = 192;
        boxA[1] = 288;
        boxA[2] = 48;
        boxA[3] = 32;
        if (hitTest(x, y, heroBox)) {
            keyPressed(-6);
        } else if (hitTest(x, y, boxA)) {
            keyPressed(-7);
        }
    }

    private void saveRecord() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bas);
            // The record is 8 bytes: planeIndex, score as an int, lives, level + 1,
            // then firepower. loadRecord reads the same order and must stay in step with it.
            out.writeByte(planeIndex);
            out.writeInt(this.score);
            out.writeByte(this.lives);
            out.writeByte(level + 1);
            out.writeByte(this.firepower);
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
            // Closed again, so that a new game can delete the store.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private boolean loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("feiji", true);
            // Returns false for an empty store or any read error. Fields read before a failure
            // keep their new values.
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                return false;
            }
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(inputStream);
            planeIndex = input.readByte();
            this.score = input.readInt();
            this.lives = input.readByte();
            level = input.readByte();
            this.firepower = input.readByte();
            input.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void drawAnimation(Graphics graphics) {
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.drawImage(this.splashBackground, logicalWidth / 2, logicalHeight / 2, 3);
        // Each logoFrames row holds three (image, value) pairs, one per column. An image of -1
        // leaves that column empty.
        for (int i = 0; i < 3; i++) {
            if (this.logoFrames[animIndex][i << 1] != -1) {
                int x = this.columnX[i];
                // Images 3 and 4 are drawn at the left and right column positions.
                if (this.logoFrames[animIndex][i << 1] == 3) {
                    x = this.columnX[0];
                } else if (this.logoFrames[animIndex][i << 1] == 4) {
                    x = this.columnX[2];
                }
                // For image 5, the value picks one of three images by matching speedTable. Columns
                // 1 and 2 are shifted 1 px left.
                if (this.logoFrames[animIndex][i << 1] == 5) {
                    int[] offX = new int[3];
                    offX[1] = -1;
                    offX[2] = -1;
                    if (this.logoFrames[animIndex][(i << 1) + 1] == this.speedTable[0]) {
                        graphics.drawImage(this.logo51, x + offX[i], this.logoTop + 55, 17);
                    } else if (this.logoFrames[animIndex][(i << 1) + 1] == this.speedTable[1]) {
                        graphics.drawImage(this.splashImages[this.logoFrames[animIndex][i << 1]], x, this.logoTop + 28 + 55, 3);
                    } else if (this.logoFrames[animIndex][(i << 1) + 1] == this.speedTable[2]) {
                        graphics.drawImage(this.logo52, x + offX[i], this.logoTop + 55, 17);
                    }
                } else {
                    // Otherwise the value is a vertical offset below logoTop + 83, anchored at the
                    // centre (3).
                    graphics.drawImage(this.splashImages[this.logoFrames[animIndex][i << 1]], x, this.logoFrames[animIndex][(i << 1) + 1] + this.logoTop + 28 + 55, 3);
                }
            }
        }
    }

    private void loadSplashImages() {
        // The size is fixed at 240x320, which selects the d_ images below.
        logicalWidth = 240;
        canvasWidth = 240;
        logicalHeight = 320;
        canvasHeight = 320;
        if (logicalWidth == 128) {
            this.smallScreen = true;
            try {
                this.splashImages = new Image[6];
                this.logo = Image.createImage("/logo/gameLogo.png");
                this.splashImages[2] = Image.createImage("/logo/logo2.png");
                this.splashImages[4] = Image.createImage("/logo/logo4.png");
                return;
            } catch (Exception e) {
                return;
            }
        }
        try {
            this.logo = Image.createImage("/logo/gameLogo.png");
            if (logicalWidth == 240) {
                this.splashBackground = Image.createImage("/logo/d_bg.png");
                this.logoCaption = Image.createImage("/logo/d_soundAsk.png");
            } else {
                this.splashBackground = Image.createImage("/logo/z_bg.png");
                this.logoCaption = Image.createImage("/logo/z_soundAsk.png");
            }
            this.splashImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                this.splashImages[i] = Image.createImage(new StringBuffer("/logo/logo").append(i).append(".png").toString());
            }
            this.logo51 = Image.createImage("/logo/logo51.png");
            this.logo52 = Image.createImage("/logo/logo52.png");
        } catch (Exception e) {
            // Images not yet loaded stay null, but the positions below are still set.
            System.out.println("there is a error when init");
        }
        // With width 240, columnX becomes 48, 120, 190 and logoTop becomes 80. columnX must already
        // hold at least three entries.
        int temp = logicalWidth == 240 ? 70 : 53;
        this.columnX[0] = logicalWidth / 2 - (temp + 2);
        this.columnX[1] = logicalWidth / 2;
        this.columnX[2] = logicalWidth / 2 + temp;
        this.logoTop = logicalHeight / 2 - 80;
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

    static byte getBossIndex(GameCanvas gameCanvas) {
        return gameCanvas.bossIndex;
    }

    static void placeBossActor(GameCanvas gameCanvas) {
        gameCanvas.placeBossActor();
    }
}
