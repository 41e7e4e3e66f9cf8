import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas
        implements Runnable {
    static GameCanvas instance = null;
    private boolean started = false;

    private byte state = -1;
    private byte subState = -1;

    static int[] counters = new int[4];

    public static boolean dialogOpen;
    private static int dialogIndex;
    private static int sceneTick;
    private int fontHeight = (short) font.getHeight();
    private int textX = -1;
    private int buttonHold = 1;
    private int scrollOffset = 0;
    private static byte charIndex;
    private static boolean dirty;
    private static String[][] pageCache;
    private SpriteSet currentPage = null;
    private SpriteSet previousPage = null;
    private SpriteSet effects = null;

    private byte[] keysA = new byte[]{0, 1, 7, 2, 3, 4, 5, 6};

    private byte[] colLookup = new byte[]{0, 1, 2, 3, 4, 5, 6};
    private boolean hasSave = true;
    private String[] stageTitles =
            {"第一关：维京升空", "第二关：虚空之遗", "第三关：塔萨达末日", "第四关：神界的统一", "终关：最后的战斗"};
    private byte selectedRow = -1;
    private byte charIndex2 = -1;
    private boolean editing = false;
    private char[] charBuffer = new char[3];
    private boolean entryFinished = true;
    private int frameCounter = 0;
    private boolean loadFlag = false;
    private Image[] digitImages = new Image[5];
    private Image[] characterImages = new Image[6];

    private int[] stageDurations =
            {10, 5, 3, 7, 5, 9, 10, 10, 10};
    private int bonusCount = -1;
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
    private Image[] animFrames = new Image[8];
    private short screenWidth2 = 320;
    private boolean fullScreen = true;
    boolean active = true;
    private boolean gameOver = false;
    private boolean ready = false;

    private String dialogueText = "";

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
    private long startTime = 0;
    private long lastStartMs = 0;
    private long elapsedTime = 0;
    private Player musicPlayer;
    private boolean canDraw = true;
    private boolean canUpdate = true;
    private boolean canInput = true;
    private Image background2 = null;
    private int[] buttonX = {48, 120, 190};
    private int[] offsets =
            {16, 14, 5, 1, -3, -2, 2};
    private int[] speedTable = {18, 15, -2, 0};
    private int baseY = 72;
    private static int defaultDuration;

    /**
     * Field initializers run in textual order, so this table must stay below offsets and
     * speedTable. Their values, and defaultDuration's value at construction, are copied into the
     * rows. Later changes to them do not alter the table.
     */
    private int[][] animationTable = {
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
    private Image bufferImage = null;
    private Image rightWing = null;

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
            musicPlayer.setLoopCount(0);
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

        // buttonHold is the number of pixels the text rises per call, so a larger value scrolls
        // faster.
        this.scrollOffset -= this.buttonHold;
        drawText(graphics, text, this.textX, 20, y + height + this.scrollOffset, 200, 200);
        // fontHeight * charIndex is taken as the text's height. With y=100, height=80,
        // fontHeight=16 and charIndex=5, the text leaves the clip once scrollOffset drops below
        // -160.
        if (y + height + this.scrollOffset + this.fontHeight * charIndex < y) {
            // The cache is dropped and the offset reset so the next text is laid out again from
            // the bottom of the clip. bonusCount moves on to it.
            clearPageCache(false);
            this.scrollOffset = 0;
            this.bonusCount += 1;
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

}
