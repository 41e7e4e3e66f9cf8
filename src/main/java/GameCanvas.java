import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[] exchangePrices = { 10000, 10000, 20000, 20000, 50000, 20000, 1 };

	static GameCanvas instance;

	private boolean started = false;
	private byte mode = 0;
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

	MenuScene auxLoader = null;
	BattleScene player = null;

	private Image background = null;

	private int backgroundY = 0;

	short blinkTick = 0;

	ResourceArchive levelData = null;

	private short currentIndex = 0;

	private long levelTimer = 0;

	static byte menuIndex2 = 0;
	private static int maxMenuIndex = 2;

	Level player2 = null;

	private LevelData config = new LevelData();
	private Bullet[] actors;
	private Enemy[] bullets;
	private Enemy[] particles;
	private Bullet2[] bullets2;
	private Bullet[] activeBullets;
	private short activeCount;

	private Image[] images = new Image[100];
	private Image[] images2 = new Image[100];
	private String[] imagePaths = new String[100];
	private byte imageCount = 0;

	private Enemy2[] enemies = new Enemy2[5];
	private TextRenderer smallFont = null;
	private TextRenderer bigFont = null;

	int score = 0;

	private byte lives = 3;

	private byte difficulty = 1;

	static Random random = new Random();
	private static Font font = Font.getFont(0, 0, 8);
	static int[] counters = new int[4];
	private static int[] boxA = new int[4];
	private static int[] boxB = new int[4];
	private short cooldown = 0;

	private VideoSprite menuScreen = null;

	private byte menuIndex = 0;
	private byte direction = 0;

	private long frameDelay;

	private byte menuCursor = 0;

	private int elapsedTicks = 0;

	private boolean launched = false;

	private String message;
	private boolean busy = false;

	private static boolean soundOn;

	private Player[] sounds = new Player[7];
	private boolean loading = false;

	private String[] introLines = null;
	private String[] endingLines = null;

	private String[] helpLines = null;
	private String[] creditLines = null;
	private short helpPage = 0;
	private boolean firstRun = true;
	private byte lifeCount = 2;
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
	private int fontHeight = (short) ((GameCanvas) null).font.getHeight();

	private int textX;

	private int buttonHold;
	private int scrollOffset;

	private static int charDelay;
	private static byte charIndex;
	private static byte pageIndex;
	private static boolean dirty;
	private static String[][] pageCache;
	private int colorCode;
	private boolean autoAdvance;
	private SpriteSet spritesA;

	private SpriteSet spritesB;
	private SpriteSet effects;
	private Image mainMenuImage;
	private boolean confirmed;
	private byte[] keysA;

	private byte[] colLookup;
	private byte keyCursor = 0;
	private boolean hasSave = false;

	private String[] stageTitles;
	private int cursorX;
	private int cursorY;

	private byte selectedRow = 0;

	private byte charIndex2 = 0;
	private boolean editing = false;
	private char[] charBuffer;
	private boolean entryFinished = false;

	private int frameCounter = 0;
	private boolean loadFlag = false;

	private Image[] digitImages;
	private Image selectBackground;
	private Image introImage;

	private Image hideImage;
	private Image barImage;

	private Image[] characterImages;
	private int[] stageDurations;
	private int bonusCount = 0;

	private String[] storyLines;
	private Image[] animFrames;

	private int stageTimer = 0;
	private short screenWidth2;
	private boolean fullScreen;

	boolean active = false;
	private Image aboutImage;

	private boolean gameOver = false;

	private boolean ready;

	private String dialogueText = null;
	private String[][][] dialogues;

	private int shieldCount = 0;

	static int bossPhase = 0;

	private long startTime;
	private long lastStartMs;

	private long elapsedTime;
	static boolean muted = false;

	private Player musicPlayer = null;
	private boolean canDraw;
	private boolean canUpdate;
	private boolean canInput;

	private int frameCount = 0;

	private Image blackImage;
	private Image flashImage;

	private Image background2;
	private Image[] introImages;

	private static int logicalWidth;

	private static int logicalHeight;
	private static boolean unlocked = false;

	private boolean soundPending = false;

	private int[] buttonX;
	private int[] offsets;

	private int[] speedTable;
	private int baseY;
	private static int defaultDuration = 40;

	private int[][] animationTable;
	private long lastFrameTime;

	private static int animIndex = 0;

	private Image bufferImage;

	private Image rightWing;
	private boolean playingIntro;

	private static int canvasWidth = 240;
	private static int canvasHeight = 320;

	private static Player bgm;
	private static String[] mediaTypes = { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };
	private static String currentMusic = "";

	private static Image exitBackground;
	private static Image exitButtons;
	private static int transitionPhase = 0;
	private static int transitionStep = 0;
	private static boolean transitionDone = false;

	private static int fadeCounter = 0;

	static {
		byte[] directions = { -1, 1 };
		(new String[1])[0] = "";
	}

	private void clearImages() {
		for (int index = 0; index < imageCount; index++) {
			images2[index] = null;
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
				images2[imageCount] = Image.createImage(path);
				imagePaths[imageCount] = path;
				imageCount++;
			}
			return this.images2[i];
		} catch (IOException ex) {
			return null;
		}
	}

}
