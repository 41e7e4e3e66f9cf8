import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Score cost of each upgrade-shop option, indexed by menuIndex in subState 37 and read before
     * the option's own checks. Option 2 costs 20000, so a purchase needs score >= 20000 and leaves
     * score reduced by exactly that amount.
     */
    private static int[] exchangePrices = new int[] { 10000, 10000, 20000, 20000, 50000, 20000, 1 };
    static GameCanvas instance = null;
    /**
     * state picks the top-level branch in keyPressed, and subState picks the screen within it.
     */
    private byte state = -1;
    private byte subState = -1;
    private byte pendingState = -1;
    private byte nextState2 = -1;
    private boolean running = true;
    public static boolean paused = false;
    public static byte level = (byte)0;
    MenuScene menuScene = null;
    short blinkTick = 0;
    static byte menuIndex2 = (byte)0;
    private static int maxMenuIndex = 2;
    Level player2 = null;
    private LevelData config = new LevelData();
    private Image[] images = new Image[100];
    int score = 0;
    private byte lives = (byte)3;
    private byte difficulty = (byte)1;
    static Random random = new Random();
    static int[] counters = new int[4];
    private short cooldown = (short)0;
    private byte menuIndex = (byte)0;
    private byte direction = (byte)0;
    private byte menuCursor = (byte)0;
    private boolean launched = false;
    private String message;
    private boolean busy = false;
    private static boolean soundOn;
    private short helpPage = (short)0;
    private boolean firstRun = true;
    public static boolean dialogOpen;
    private static int dialogIndex;
    private static int sceneTick;
    private int buttonHold;
    private static int charOffset;
    private static byte charIndex;
    private static byte pageIndex;
    /**
     * Dialog text as pages of strings. pageIndex is the current page and charIndex the number of
     * its entries already revealed.
     */
    private static String[][] pageCache;
    private boolean autoAdvance;
    private boolean confirmed;
    private boolean hasSave;
    private int cursorX;
    private int cursorY;
    private int frameCounter;
    private int bonusCount;
    private int shieldCount;
    private boolean canDraw;
    private boolean canInput;
    private static boolean hasMusicOption;
    private boolean soundPending;

    /**
     * Dispatch is first on state (-112 sound prompt, 2 menus, 3 play) and then on subState. Each
     * arrow code is paired with its keypad alias (KEY_NUM2/4/6/8 = 50/52/56/54), and 53 (KEY_NUM5)
     * acts like select. In state 3 the subState tests are separate ifs, so a subState set by one
     * block can be acted on by a later block in the same press.
     */
    protected final void keyPressed(int key) {
        GameCanvas canvas = this;
        switch(this.state) {
        case -112:
            switch(this.state) {
            case -112:
                // canInput lets only the first soft-key answer count; both branches clear it and
                // set canDraw so the prompt is left.
                if (canvas.canInput) {
                    switch(key) {
                    case -7:
                        hasMusicOption = false;
                        canvas.soundPending = false;
                        canvas.canDraw = true;
                        canvas.canInput = false;
                        return;
                    case -6:
                        hasMusicOption = true;
                        canvas.soundPending = true;
                        canvas.canDraw = true;
                        canvas.canInput = false;
                        canvas.playMusic("sound1", false, 1);
                        return;
                    }
                }
                break;
            }

            return;
        case 2:
            switch(this.subState) {
            case 21:
                if (key == -7) {
                    canvas.subState = 23;
                } else if (key != -4 && key != 54) {
                    if (key == -3 || key == 52) {
                        canvas.helpPage = (short)(canvas.helpPage - 1);
                        // Paging steps by one and passes the bounds 0 and 1 to clampShort.
                        canvas.helpPage = clampShort((short)0, canvas.helpPage, (short)1);
                    }
                } else {
                    canvas.helpPage = (short)(canvas.helpPage + 1);
                    canvas.helpPage = clampShort((short)0, canvas.helpPage, (short)1);
                }
                break;
            case 23:
                switch(key) {
                case -6:
                case -5:
                case 53:
                    // A new game over an existing record first asks for confirmation (31). With no
                    // record it goes straight to slot selection (24) with confirmed cleared.
                    if(canvas.menuIndex == 0) {
                        if (canvas.loadRecord()) {
                            canvas.subState = 31;
                        } else {
                            canvas.confirmed = false;
                            canvas.subState = 24;
                        }
                    } else if(canvas.menuIndex == 1) {
                        // confirmed is cleared first so a failed load leaves it false; it becomes
                        // true only after loadRecord succeeds.
                        canvas.confirmed = false;
                        if (canvas.loadRecord()) {
                            canvas.confirmed = true;
                            canvas.loadSaveData();
                            // Play starts only while menuIndex2 is in 0..2; any other value leaves
                            // the menu as it is.
                            if(menuIndex2 >= 0 && menuIndex2 <= 2) {
                                canvas.pushState(3, 30, true);
                            }
                        } else {
                            canvas.subState = 24;
                        }
                    } else if(canvas.menuIndex == 7) {
                        canvas.subState = 121;
                    } else if(canvas.menuIndex == 2) {
                        // The assignment toggles soundOn and tests the new value, so music starts
                        // on enabling and stops on disabling.
                        if (soundOn = !soundOn) {
                            canvas.playMusic("0", true, 1);
                        } else {
                            stopMusic();
                        }
                    } else if(canvas.menuIndex == 3) {
                        canvas.beginEntry((byte)-1, 2, 23);
                        canvas.subState = 27;
                    } else if(canvas.menuIndex == 4) {
                        canvas.subState = 21;
                    } else if(canvas.menuIndex == 5) {
                        canvas.subState = 25;
                    } else if(canvas.menuIndex == 6) {
                        // With hasSave set, quitting goes through a confirmation screen (30);
                        // otherwise the loop stops at once.
                        if(canvas.hasSave) {
                            canvas.subState = 30;
                        } else {
                            canvas.running = false;
                        }
                    }
                    break;
                case -4:
                case 54:
                    canvas.direction = (byte)1;
                    System.out.println("\u65b9\u5411\u952e \u53f3 \u6309\u4e0b");
                    break;
                case -3:
                case 52:
                    canvas.direction = (byte)-1;
                    System.out.println("\u65b9\u5411\u952e \u5de6 \u6309\u4e0b");
                    break;
                default:
                    break;
                }

                break;
            case 24:
                switch(key) {
                case -7:
                    canvas.subState = 23;
                    break;
                case -6:
                case -5:
                case 53:
                    if(menuIndex2 >= 0 && menuIndex2 <= 2) {
                        canvas.firstRun = true;
                        canvas.subState = 29;
                    }
                    break;
                case -4:
                case 54:
                    menuIndex2++;
                    // The wrap bound is maxMenuIndex - 1, so with maxMenuIndex 2 the slot cycles
                    // 0, 1, 0. loadSaveData runs after every move so the shown data matches the
                    // slot.
                    menuIndex2 = wrapByte((byte)0, menuIndex2, (byte)(maxMenuIndex - 1));
                    canvas.loadSaveData();
                    break;
                case -3:
                case 52:
                    menuIndex2--;
                    menuIndex2 = wrapByte((byte)0, menuIndex2, (byte)(maxMenuIndex - 1));
                    canvas.loadSaveData();
                    break;
                default:
                    break;
                }

                break;
            case 25:
                if (key == -7) {
                    canvas.subState = 23;
                }
                break;
            case 26:
                if (key == -7) {
                    soundOn = false;
                    canvas.pushState(2, 32, true);
                } else if(key == -6) {
                    soundOn = true;
                    if(true != false) {
                        canvas.playMusic("1", true, 1);
                    }

                    canvas.pushState(2, 32, true);
                }

                break;
            case 27:
                canvas.handleKey(key);
                break;
            case 28:
                switch(key) {
                case -6:
                    canvas.pushState(2, 32, true);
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
                    canvas.pushState(3, 100, true);
                    canvas.loadAboutImage(level);
                }

                break;
            case 30:
                if (key == -6) {
                    canvas.subState = 122;
                } else if (key == -7) {
                    canvas.subState = 23;
                }
                break;
            case 31:
                switch(key) {
                case -7:
                    canvas.subState = 23;
                    canvas.menuIndex = (byte)0;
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
                    canvas.score = 0;
                    canvas.confirmed = false;
                    canvas.subState = 24;
                    break;
                default:
                    break;
                }
                break;
            case 32:
                switch(key) {
                case -2:
                case 56:
                    // Holding down only sets buttonHold while bonusCount is below 9.
                    if(canvas.bonusCount < 9) {
                        canvas.buttonHold = 6;
                    }
                    break;
                case 48:
                    canvas.bonusCount = 99;
                    break;
                default:
                    break;
                }
                break;
            case 50:
                switch(key) {
                case -7:
                    // cursorX and cursorY hold the state and subState to return to, and they are
                    // passed to pushState in that order.
                    int cx = canvas.cursorX;
                    int cy = canvas.cursorY;
                    canvas.pushState(cx, cy, false);
                    if(soundOn) {
                        canvas.playMusic("0", true, 1);
                    }
                    break;
                default:
                    break;
                }

                break;
            case 120:
                switch(key) {
                case -7:
                    canvas.subState = 23;
                    canvas.menuIndex = (byte)1;
                    break;
                case -6:
                case -5:
                case 53:
                    if(canvas.menuIndex >= 0 && canvas.menuIndex <= 4) {
                        // menuIndex was just checked to be 0..4, so the wrap keeps the value
                        // unchanged here.
                        level = wrapByte((byte)0, canvas.menuIndex, (byte)4);
                        canvas.subState = 24;
                    }

                    break;
                case -4:
                case 54:
                    canvas.menuIndex++;
                    canvas.menuIndex = wrapByte((byte)0, canvas.menuIndex, (byte)4);
                    break;
                case -3:
                case 52:
                    canvas.menuIndex--;
                    canvas.menuIndex = wrapByte((byte)0, canvas.menuIndex, (byte)4);
                    break;
                default:
                    break;
                }
                break;
            case 121:
                if(key == -6) {
                    canvas.running = false;
                    FlyMeMidlet.exitApp();
                } else if(key == -7) {
                    canvas.subState = 23;
                }

                break;
            case 122:
                if(key == -6) {
                    canvas.running = false;
                    FlyMeMidlet.exitApp();
                } else if(key == -7) {
                    // In this screen -7 stops the loop without calling exitApp, unlike -6.
                    canvas.running = false;
                }

                return;
            case 127:
                return;
            }

            return;
        case 3:
            // On leaving the level intro, level 0 goes to subState 30 instead of updateLineCount.
            if(this.subState == 100 && key == -6) {
                clearPageCache(false);
                if(level != 0) {
                    canvas.updateLineCount();
                } else {
                    canvas.subState = 30;
                }
            }

            Profile profile;
            int slot;
            if(canvas.subState == 32) {
                if (key == -6) {
                    level = (byte)0;
                    canvas.firstRun = false;
                    canvas.pushState(3, 30, true);
                    // Image 18 belongs to this screen and is released on either exit.
                    canvas.images[18] = null;
                } else if(key == -7) {
                    // Either branch opens name entry under state 2, subState 27. beginEntry gets
                    // the rank slot, or -1 when the score does not place.
                    canvas.busy = true;
                    // a free high-score slot for this score, or -1
                    if((slot = (profile = Profile.getInstance()).rankings.findRank(canvas.score)) != -1) {
                        canvas.beginEntry((byte)slot, 2, 23);
                        int arg1 = 27;
                        int arg2 = 2;
                        canvas.pushState(arg2, arg1, false);
                    } else {
                        canvas.beginEntry((byte)-1, 2, 23);
                        int arg1 = 27;
                        int arg2 = 2;
                        canvas.pushState(arg2, arg1, false);
                    }

                    canvas.images[18] = null;
                }
            }

            if(canvas.subState == 39) {
                if (key == -7) {
                    // The key is zeroed because the blocks below run in the same call and now
                    // match the restored subState (33 or 35). Left at -7, the pause block further
                    // down would take the same press as "back" and unpause.
                    key = 0;
                    // frameCounter holds the subState saved when help was opened from the pause
                    // menu, so this returns to the screen help was entered from.
                    canvas.subState = (byte)canvas.frameCounter;
                } else if (key != -4 && key != 54) {
                    if (key == -3 || key == 52) {
                        canvas.helpPage = (short)(canvas.helpPage - 1);
                        canvas.helpPage = clampShort((short)0, canvas.helpPage, (short)1);
                    }
                } else {
                    canvas.helpPage = (short)(canvas.helpPage + 1);
                    canvas.helpPage = clampShort((short)0, canvas.helpPage, (short)1);
                }
            }

            if(canvas.subState == 40) {
                // Select confirms the return to the main menu after releasing resources; -7 goes
                // back to play at subState 33.
                if(key == -5 || key == -6 || key == 53) {
                    canvas.busy = true;
                    canvas.releaseAll();
                    int arg1 = 23;
                    int arg2 = 2;
                    canvas.pushState(arg2, arg1, false);
                }

                if(key == -7) {
                    canvas.subState = 33;
                }
            } else if(canvas.subState == 36) {
                canvas.busy = true;
                if(key == -7) {
                    int arg1 = 23;
                    int arg2 = 2;
                    canvas.pushState(arg2, arg1, false);
                    // Image 6 is released whichever way this screen is left.
                    if(canvas.images[6] != null) {
                        canvas.images[6] = null;
                    }
                } else if(key == -6) {
                    canvas.firstRun = true;
                    canvas.pushState(3, 30, true);
                    if(canvas.images[6] != null) {
                        canvas.images[6] = null;
                    }
                }
            } else if(canvas.subState == 38) {
                canvas.handleKey(key);
            } else if(canvas.subState == 41) {
                if(key == -7) {
                    level = (byte)(level + 1);
                    canvas.subState = 100;
                    canvas.loadAboutImage(level);
                }
            } else if(canvas.subState == 34) {
                if (key == -6) {
                    int arg1 = 41;
                    int arg2 = 3;
                    canvas.pushState(arg2, arg1, false);
                    // Lives and upgrades[2] are copied from the player before saveRecord so the
                    // stored record holds the end-of-level values.
                    canvas.lives = canvas.player2.lives;
                    canvas.difficulty = canvas.player2.upgrades[2];
                    canvas.saveRecord();
                }

                if(key == -7) {
                    level = (byte)(level + 1);
                    canvas.subState = 100;
                    canvas.loadAboutImage(level);
                }
            } else if(canvas.subState == 33 || canvas.subState == 35) {
                if(!paused && !dialogOpen) {
                    // in play: soft key opens the pause menu, the rest steer the player
                    switch(key) {
                    // -6 opens the pause menu with the cursor on its first entry (resume).
                    case -6:
                        paused = true;
                        canvas.menuCursor = (byte)0;
                        break;
                    case -4:
                    case 54:
                        // Key index 0 is up, 1 down, 2 left, 3 right. Each press only sets the
                        // flag true.
                        canvas.player2.keys[3] = true;
                        break;
                    case -3:
                    case 52:
                        canvas.player2.keys[2] = true;
                        break;
                    case -2:
                    case 56:
                        canvas.player2.keys[1] = true;
                        break;
                    case -1:
                    case 50:
                        canvas.player2.keys[0] = true;
                        break;
                    case 48:
                        canvas.player2.fireSpecial = true;
                        break;
                    default:
                        break;
                    }
                } else if(dialogOpen) {
                    // Nothing happens while the current page is null. Once every entry of the page
                    // is revealed (charIndex >= length), a press moves on; before that,
                    // completePage reveals the rest.
                    if((key == -5 || key == -6 || key == 53) && pageCache[pageIndex] != null) {
                        if(charIndex >= pageCache[pageIndex].length) {
                            sceneTick++;
                            int arg1;
                            // arg1 is 1 when another page follows (counters reset to its start)
                            // and 0 when this was the last page.
                            if(pageIndex < pageCache.length - 1) {
                                pageIndex = (byte)(pageIndex + 1);
                                charOffset = 0;
                                charIndex = (byte)0;
                                arg1 = 1;
                            } else {
                                arg1 = 0;
                            }

                            // last page done: close the dialog
                            if(arg1 == 0) {
                                dialogOpen = false;
                                clearPageCache(false);
                                if(canvas.autoAdvance) {
                                    // dialogIndex is pre-incremented, so with autoAdvance the next
                                    // scene follows directly after the dialog closes.
                                    startScene(++dialogIndex);
                                }
                            }
                        } else {
                            completePage();
                        }
                    }
                } else {
                    // Pause cursor wraps over 0..3: resume, quit confirmation (40), help (39),
                    // sound toggle.
                    if (key != -1 && key != 50) {
                        if (key == -2 || key == 56) {
                            canvas.menuCursor = (byte)(canvas.menuCursor + 1);
                            canvas.menuCursor = wrapByte((byte) 0, canvas.menuCursor, (byte) 3);
                        }
                    } else {
                        canvas.menuCursor = (byte)(canvas.menuCursor - 1);
                        canvas.menuCursor = wrapByte((byte) 0, canvas.menuCursor, (byte) 3);
                    }

                    if(key == -5 || key == -6 || key == 53) {
                        if(canvas.menuCursor == 0) {
                            paused = false;
                        } else if(canvas.menuCursor == 1) {
                            canvas.busy = true;
                            canvas.subState = 40;
                        } else if(canvas.menuCursor == 2) {
                            // Stores the current play subState (33 or 35) so the help screen (39)
                            // can return to it; frameCounter is reused as that slot.
                            canvas.frameCounter = canvas.subState;
                            canvas.subState = 39;
                            canvas.helpPage = (short)0;
                        } else if(canvas.menuCursor == 3) {
                            if(soundOn = !soundOn) {
                                canvas.playMusic("0", true, 1);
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
            if(canvas.subState == 37 && canvas.cooldown <= 0) {
                if(key == -5 || key == -6 || key == 53) {
                    canvas.cooldown = 20;
                    // The price is read before the switch, so menuIndex must stay within 0..6 to
                    // index exchangePrices.
                    int arg1 = exchangePrices[canvas.menuIndex];
                    switch(canvas.menuIndex) {
                    case 0:
                        // A purchase needs both room under the cap of 7 and enough score. On
                        // failure the cap message takes precedence over the score message.
                        if(canvas.player2.getInitialHealth() < 7 && canvas.score >= arg1) {
                            canvas.player2.setSlot(canvas.player2.getInitialHealth() + 1);
                            canvas.message = "\u5151\u6362\u6210\u529f\uff01";
                            canvas.score -= arg1;
                        } else if(canvas.player2.getInitialHealth() >= 7) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c";
                        } else if(canvas.score < arg1) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 1:
                        int limit;
                        if ((limit = canvas.player2.getAmmoLimit()) < 9 && canvas.score >= arg1) {
                            canvas.message = "\u5151\u6362\u6210\u529f\uff01";
                            canvas.score -= arg1;
                            byte slotIndex = canvas.player2.upgrades[4];
                            // The counter at config.header[37 + upgrades[4]] is raised;
                            // getAmmoLimit is checked against 9 before each purchase.
                            canvas.config.header[slotIndex + 37]++;
                        } else if(limit >= 9) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c";
                        } else if(canvas.score < arg1) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 2:
                        // The test is on lives + 1, so buying stops at 6. With 5 lives one more is
                        // sold; with 6 it is refused.
                        if(canvas.player2.lives + 1 < 7 && canvas.score >= arg1) {
                            canvas.player2.lives++;
                            canvas.message = "\u5151\u6362\u6210\u529f\uff01";
                            canvas.score -= arg1;
                        } else if(canvas.player2.lives + 1 >= 7) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c\u3002";
                        } else if(canvas.score < arg1) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 3:
                        // upgrades[2] is capped at 2, and each purchase also sets upgrades[3] to
                        // 1.
                        if(canvas.player2.upgrades[2] < 2 && canvas.score >= arg1) {
                            canvas.player2.upgrades[2]++;
                            canvas.player2.upgrades[3] = 1;
                            canvas.message = "\u5151\u6362\u6210\u529f\uff01";
                            canvas.score -= arg1;
                        } else if(canvas.player2.upgrades[2] >= 2) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c";
                        } else if(canvas.score < arg1) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 4:
                        // launched is bought once; later attempts report it as already active.
                        if(!canvas.launched && canvas.score >= arg1) {
                            canvas.launched = true;
                            canvas.message = "\u5151\u6362\u6210\u529f\uff01";
                            canvas.score -= arg1;
                        } else if(canvas.launched) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u7ecf\u542f\u52a8\u4e86\u3002";
                        } else if(canvas.score < arg1) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 5:
                        if(canvas.player2.getInitialHealth() < 7 && canvas.score >= arg1) {
                            canvas.player2.setSlot(canvas.player2.getInitialHealth() + 1);
                            canvas.message = "\u5151\u6362\u6210\u529f\uff01";
                            canvas.score -= arg1;
                        } else if(canvas.player2.getInitialHealth() >= 7) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c\u3002";
                        } else if(canvas.score < arg1) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    case 6:
                        // shieldCount is capped at 3 purchases.
                        if (canvas.shieldCount < 3 && canvas.score >= arg1) {
                            ++canvas.shieldCount;
                            canvas.message = "\u5151\u6362\u6210\u529f\uff01";
                            canvas.score -= arg1;
                        } else if(canvas.shieldCount >= 3) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u5df2\u5230\u6700\u5927\u503c\u3002";
                        } else if(canvas.score < arg1) {
                            canvas.message = "\u65e0\u6cd5\u5151\u6362\uff0c\u79ef\u5206\u4e0d\u8db3\u3002";
                        }
                        break;
                    default:
                        break;
                    }
                } else if (key == -7) {
                    // -7 leaves the shop and advances to the next level.
                    level = (byte)(level + 1);
                    canvas.updateLineCount();
                } else {
                    if (key != -1 && key != 50) {
                        if (key == -2 || key == 56) {
                            canvas.menuIndex = (byte)(canvas.menuIndex + 1);
                            // Moving the cursor wraps it over 0..3, and buildUpgradeMenu rebuilds
                            // the shown menu after each move.
                            canvas.menuIndex = wrapByte((byte) 0, canvas.menuIndex, (byte) 3);
                            canvas.buildUpgradeMenu();
                        }
                    } else {
                        canvas.menuIndex = (byte)(canvas.menuIndex - 1);
                        canvas.menuIndex = wrapByte((byte) 0, canvas.menuIndex, (byte) 3);
                        canvas.buildUpgradeMenu();
                    }
                }
            }
            break;
        default:
            break;
        }
    }
}
