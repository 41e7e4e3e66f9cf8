import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    static GameCanvas instance = null;
    private boolean started = false;
    private byte subState = -1;
    public static byte level = (byte)0;
    public static byte ai_level =(byte)0;
     MenuScene auxLoader = null;
    BattleScene player = null;
    short blinkTick = (short)0;
    ResourceArchive levelData = null;
    static byte menuIndex2 = (byte)0;
    private static int maxMenuIndex = 2;
    private Image[] images = new Image[100];
    int score = 0;
    private static Font font = Font.getFont(0, 0, 8);
    static int[] counters = new int[4];
    private byte menuCursor = (byte)0;
    private static boolean soundOn; //设置声音开闭
    private String[] introLines = null;

    /**
     * Reading a static field through a null cast is legal and never dereferences the reference, so
     * this does not throw; it reads the shared font's height.
     */
    private int fontHeight = (short)(((GameCanvas)null).font).getHeight();
    private int textX;
    private int scrollOffset;
    private byte selectedRow;
    private byte charIndex2;
    private boolean editing;
    private char[] charBuffer;
    private boolean entryFinished;
    private int frameCounter;
    private Image  selectBackground;
    private Image  introImage;
    private Image  hideImage;
    private Image  barImage;
    private Image[] characterImages;
    private int[] stageDurations;
    private int bonusCount;
    private String[] storyLines;
    private  Image[] animFrames;
    private  int stageTimer;
    private short screenWidth2;


    /**
     * A cur of -1 only shows the table with no row to edit. Otherwise the row at cur is entered
     * starting from "AAA..." at letter 0. The flag becomes the state restored when key -7 is
     * pressed.
     */
    private void beginEntry(byte cur, int ignored, int flag) {
    frameCounter = flag;

    if (cur != (byte) -1) {
      selectedRow = cur;
      charIndex2 = (byte) 0;
      editing = true;

      for (int i2 = 0; i2 < charBuffer.length; i2++) {
        charBuffer[i2] = (char) 65;
      }

      entryFinished = false;
    } else {
      selectedRow = (byte) -1;
      charIndex2 = (byte) -1;
      editing = false;
      entryFinished = true;
    }
  }
  /*
   * 字母循环递增、递减，由A到Z，由Z到A 
   */
  private static char wrapLetter(char value) {
    if (value < (char) 65) {
      value = (char) 90;
    } else if (value > (char) 90) {
      value = (char) 65;
    }

    return value;
  }

  private void handleKey(int keyCode) {
    if (editing && !entryFinished) {
      switch (keyCode) {
        case -5:
        case 53:
        {
          entryFinished = true;
          Profile profile1 = Profile.getInstance();
          RankTable ranks = profile1.ranks;
          String name = String.valueOf(charBuffer);
          int newScore = score;
          int pos;
          // findRank returns -1 when the score does not qualify; the table is then left unchanged,
          // but the profile is still saved.
          if ((pos = ranks.findRank(newScore)) != -1) {
            //下移名次以腾出位置
            for (int row = 3; row >= pos; row--) {
              ranks.ids[row + 1] = ranks.ids[row];
              ranks.names[row + 1] = ranks.names[row];
            }
            ranks.ids[pos] = newScore;
            ranks.names[pos] = name;
            ranks.store.save();
          }
          profile1.save();
          break;
        }
        case -4:
        case 54:
          ++charIndex2;
          // The letter cursor stays within 0..2, so charBuffer needs at least three slots.
          charIndex2 = clampByte((byte) 0, charIndex2, (byte) 2);
          return;
        case -3:
        case 52:
          --charIndex2;
          charIndex2 = clampByte((byte) 0, charIndex2, (byte) 2);
          return;
        case -2:
        case 56:
          // Stepping past 'Z' wraps to 'A' through wrapLetter; for example 'Z' + 1 = 91 becomes
          // 65.
          charBuffer[charIndex2] = wrapLetter((char) (charBuffer[charIndex2] + 1));
          return;
        case -1:
        case 50:
          charBuffer[charIndex2] = wrapLetter((char) (charBuffer[charIndex2] - 1));
          return;
        default:
          break;
      }
      return;
    }

    // Leaves the table by returning to the state saved in beginEntry.
    if (keyCode == -7) {
      subState = (byte) frameCounter;
    }

  }

  private void drawRankings(Graphics g) {
    g.setFont(font);
    drawOutlinedText(g, "排行榜", 120, 20, 16770580, 0, 17);
    g.setColor(16777215);
    Profile profile = Profile.getInstance();
    // Once a name is confirmed, its row blinks red instead of showing the cursor.
    boolean readMode = editing && entryFinished;
    font.stringWidth("_");

    for (int row = 0; row < profile.ranks.names.length; ++row) {
      String name = profile.ranks.names[row];
      int scoreValue = profile.ranks.ids[row];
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
        String typed = String.valueOf(charBuffer, 0, charIndex2);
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
      if (introImage == null) introImage = Image.createImage("/jieshao.png");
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
    // menuIndex2 must be 0..2; each value draws the portrait in its own column at x 10, 83 or 158.
    if (menuIndex2==0)
    g.drawImage(characterImages[menuIndex2], 10, 35, 0);
    else if (menuIndex2==1)
    	 g.drawImage(characterImages[menuIndex2], 83, 35, 0);
    else if (menuIndex2 ==2)
    	 g.drawImage(characterImages[menuIndex2], 158, 35, 0);
    //按数值裁剪画三条进度条
    drawClipped(g, characterImages[menuIndex2 + 3], 30, 162, -1, -1, 0, 0);
    // stageDurations holds three values per character. A value of 10 fills all 83 px of the bar,
    // and 6 gives 6*83/10 = 49 px.
    g.setClip(126, 162, stageDurations[menuIndex2 * 3] * 83 / 10, 18);
    g.drawImage(barImage, 126, 162, 0);

    g.setClip(126, 181, stageDurations[menuIndex2 * 3 + 1] * 83 / 10, 18);
    g.drawImage(barImage, 126, 181, 0);

    g.setClip(126, 201, stageDurations[menuIndex2 * 3 + 2] * 83 / 10, 18);
    g.drawImage(barImage, 126, 201, 0);
    
    //画介绍
    drawClipped(g, introImage, 36, 228, 170, 52, menuIndex2 * 170, 0);
    // With maxMenuIndex at 2, the overlay covers the third column at x 158.
    if (maxMenuIndex == 2) {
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
   * bonusCount steps through the intro scenes. -1 loads the frames and 99 releases them, then sets
   * it to 100 so the release runs once. stageTimer counts frames and is reset when a timed scene
   * advances.
   */
  private void drawIntro(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    System.out.println(new StringBuffer().append("drawKaichang_index= ").append(bonusCount).toString());
    switch (bonusCount) {
      case -1:
        try {
          for (int i = 0; i < animFrames.length; i++) {
            if (animFrames[i] == null) {
            	animFrames[i] = Image.createImage(new StringBuffer()
                  .append("/kaichang")
                  .append(i).append(".png").toString());
            }
          }
        } catch (Exception ex) {
        }

        bonusCount = 0;
        break;
      case 0:
        drawScrollingText(g, storyLines[0], 20, 60, 200, 200);
        drawBlinkHint(g);
        break;
      case 1:
        // animFrames[0] is read as 160-px bands; scenes 1-3, 4-6 and 7-9 use bands at y 0, 160 and
        // 320.
        drawClipped(g, animFrames[0], -1, 10, -1, 160, 0, 0);
        if (runTransition(g, false, 0)) bonusCount+=1;
        break;
      case 2:
        drawClipped(g, animFrames[0], -1, 10, -1, 160, 0, 0);
        drawScrollingText(g, storyLines[1], 20, 20 + animFrames[0].getHeight()/3 , 200, 250 - animFrames[0].getHeight()/3 );
        drawBlinkHint(g);
        break;
      case 3:
        drawClipped(g, animFrames[0], -1, 10, -1, 160, 0, 0);
        if (runTransition(g, true, 2)) bonusCount+=1;
        break;
      case 4:
        drawClipped(g, animFrames[0], -1, 10, -1, 160, 0, 160);
        if (runTransition(g, false, 0)) bonusCount+=1;
        break;
      case 5:
        drawClipped(g, animFrames[0], -1, 10, -1, 160, 0, 160);
        drawScrollingText(g, storyLines[2], 20, 20 + animFrames[0].getHeight()/3 , 200, 250 - animFrames[0].getHeight()/3 );
        drawBlinkHint(g);
        break;
      case 6:
        drawClipped(g, animFrames[0], -1, 10, -1, 160, 0, 160);
        if (runTransition(g, true, 2)) bonusCount+=1;
        break;
      case 7:
        drawClipped(g, animFrames[0], -1, 10, -1, 160, 0, 320);
        if (runTransition(g, false, 0)) bonusCount+=1;
        break;
      case 8:
        drawClipped(g, animFrames[0], -1, 10, -1, 160, 0, 320);
        drawScrollingText(g, storyLines[3], 20, 20 + animFrames[0].getHeight()/3 , 200, 250 - animFrames[0].getHeight()/3 );
        drawBlinkHint(g);
        break;
      case 9:
        drawClipped(g, animFrames[0], -1, 10, -1, 160, 0, 320);
        if (runTransition(g, true, 2)) { bonusCount+=1; stageTimer=0; clearPageCache(false); }
        break;
      case 10:
        drawText(g, storyLines[4], textX, 30, 50+scrollOffset, 180, 200); 
        if (stageTimer>40) { bonusCount+=1; stageTimer = 0; clearPageCache(false); }
        break;
      case 11:
        // Two copies spaced one image-width apart scroll left 4 px per tick, so the band repeats
        // without a gap.
        drawClipped(g, animFrames[1], 0-(stageTimer<<2)%animFrames[1].getWidth(), 23, -1, -1, 0, 0); 
        drawClipped(g, animFrames[1], animFrames[1].getWidth()-(stageTimer<<2)%animFrames[1].getWidth(), 23, -1, -1, 0, 0); 
        // Slides in from the right 10 px per tick, capped so it stops centred. From tick 30 it
        // leaves to the left, and after tick 45 the scene advances.
        if (stageTimer<30) drawClipped(g, animFrames[2], 240-(stageTimer*10<=120+animFrames[2].getWidth()/2?stageTimer*10:120+animFrames[2].getWidth()/2), 28, -1, -1, 0, 0); 
        else {
        	drawClipped(g, animFrames[2], 120-animFrames[2].getWidth()/2-stageTimer%30*10, 28, -1, -1, 0, 0); 
        	if (stageTimer>45) { bonusCount+=1; stageTimer = 0; }
        }
        break;
      case 12:
        drawText(g, storyLines[5], textX, 30, 50+scrollOffset, 180, 200); 
        if (stageTimer>40) { bonusCount+=1; stageTimer = 0; clearPageCache(false); }
        break;
      case 13:
        drawClipped(g, animFrames[1], 0-(stageTimer<<2)%animFrames[1].getWidth(), 23, -1, -1, 0, 0); 
        drawClipped(g, animFrames[1], animFrames[1].getWidth()-(stageTimer<<2)%animFrames[1].getWidth(), 23, -1, -1, 0, 0); 
        if (stageTimer<30) drawClipped(g, animFrames[3], -animFrames[3].getWidth()+(stageTimer*10-animFrames[3].getWidth()<=120-animFrames[3].getWidth()/2?stageTimer*10:120-animFrames[3].getWidth()/2+animFrames[3].getWidth()), 28, -1, -1, 0, 0); 
        else {
        	drawClipped(g, animFrames[3], 120-animFrames[3].getWidth()/2+stageTimer%30*10, 28, -1, -1, 0, 0); 
        	if (stageTimer>45) { bonusCount+=1; stageTimer = 0; }
        }
        break;
      case 14:
        drawText(g, storyLines[6], textX, 30, 50+scrollOffset, 180, 200); 
        if (stageTimer>40) { bonusCount+=1; stageTimer = 0; clearPageCache(false); }
        break;
      case 15:
        drawClipped(g, animFrames[1], 0-(stageTimer<<2)%animFrames[1].getWidth(), 23, -1, -1, 0, 0); 
        drawClipped(g, animFrames[1], animFrames[1].getWidth()-(stageTimer<<2)%animFrames[1].getWidth(), 23, -1, -1, 0, 0); 
        if (stageTimer<30) drawClipped(g, animFrames[4], 240-(stageTimer*10<=120+animFrames[4].getWidth()/2?stageTimer*10:120+animFrames[4].getWidth()/2), 28, -1, -1, 0, 0); 
        else {
        	drawClipped(g, animFrames[4], 120-animFrames[4].getWidth()/2-stageTimer%30*10, 28, -1, -1, 0, 0); 
        	if (stageTimer>45) { bonusCount+=1; stageTimer = 0; }
        }
        break;
      case 16:
        // After tick 50 the text darkens by 0x111111 per tick. At tick 53 it is 0xFFFFFF -
        // 3*0x111111 = 0xCCCCCC, and the scene ends after tick 60.
        drawText(g, storyLines[7], 0xffffff-(stageTimer>50?(stageTimer%50*0x111111):0), 80, 50+scrollOffset, 180, 200);
        if (stageTimer>60) { bonusCount+=1; stageTimer = 0; clearPageCache(false); }
        break;
      case 17:
        // After tick 90 everything in this scene rises 4 px per tick while the transition plays.
        int jump = stageTimer>90?(stageTimer-90)<<2:0;
        if (stageTimer>90) {
          g.setClip(0, 0, 240, 320);
          drawClipped(g, animFrames[7], -1, -1, -1, -1, 0, 0);
          if (runTransition(g, false, 0)) bonusCount = 99;
        }
        if (stageTimer>50)
        	drawClipped(g, animFrames[2], 10 - animFrames[2].getWidth() + 1 + ((stageTimer-50)*10>80+animFrames[2].getWidth()/2+animFrames[2].getWidth()?80+animFrames[2].getWidth()/2+animFrames[2].getWidth():(stageTimer-50)*10), 160-animFrames[2].getHeight()/2-jump+10, -1, -1, 0, 0); 
        if (stageTimer>50)
        	drawClipped(g, animFrames[3], 255-((stageTimer-50)*10>120+animFrames[3].getWidth()?120+animFrames[3].getWidth():(stageTimer-50)*10), 160-animFrames[3].getHeight()/2-jump+10, -1, -1, 0, 0); 
        if (stageTimer>45)
        	drawClipped(g, animFrames[4], 120-animFrames[4].getWidth()/2+8+6, 320-((stageTimer-45)*10>190?190:(stageTimer-45)*10)-jump, -1, -1, 0, 0); 
        // These four windows show bands of animFrames[5] in the order y 95, 50, 0, 139 across
        // ticks 81-82, 83-84, 85-86, then 87 on.
        if (stageTimer>84&&stageTimer<87)
        	drawClipped(g, animFrames[5], -1, 221-jump, -1, 43, 0, 0); 
        if (stageTimer>82&&stageTimer<85)
        	drawClipped(g, animFrames[5], -1, 221-jump, -1, 42, 0, 50); 
        if (stageTimer>80&&stageTimer<83)
        	drawClipped(g, animFrames[5], -1, 223-jump, -1, 39, 0, 95); 
        if (stageTimer>86)
        	drawClipped(g, animFrames[5], -1, 203-jump, -1, 78, 0, 139); 
        // animFrames[6] is a grid of 45×45 cells that appear one by one as stageTimer passes each
        // threshold.
        drawClipped(g, animFrames[6], 58, 200-jump, 45, 45, 0, 0);
        if (stageTimer>10) drawClipped(g, animFrames[6], 98, 200-jump, 45, 45, 45, 0);
        if (stageTimer>20) drawClipped(g, animFrames[6], 138, 200-jump, 45, 45, 90, 0);
        if (stageTimer>25) drawClipped(g, animFrames[6], 40, 240-jump, 45, 45, 0, 45);
        if (stageTimer>30) drawClipped(g, animFrames[6], 80, 240-jump, 45, 45, 45, 45);
        if (stageTimer>35) drawClipped(g, animFrames[6], 120, 240-jump, 45, 45, 90, 45);
        if (stageTimer>40) drawClipped(g, animFrames[6], 160, 240-jump, 45, 45, 135, 45);
        break;
      case 90: 
        drawClipped(g, images[4], -1, -1, -1, -1, 0, 0);
        if (runTransition(g, false, 0)) bonusCount = 99;
        break;
      case 99:
        drawClipped(g, images[4], -1, -1, -1, -1, 0, 0);
        for (int i = 0; i < animFrames.length; i++) animFrames[i] = null;
        if (soundOn) playMusic("0", true, 1);
        subState = (byte) 23;
        bonusCount = 100;
        }
    // Counts every call, including the frames spent in transitions.
    stageTimer++;
  }  

  private void drawBlinkHint(Graphics g) {
    g.setClip(0,0,240,320);
    g.setColor(0xffffff);
    // The hint shows for 4 of every 7 ticks. With anchor 33 (HCENTER|BOTTOM) the two lines sit one
    // font height apart above y 316.
    if (stageTimer%7<4) {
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
      drawOutlinedText(
          g,
          optionText,
          120,
          122 + index * 20,
          index == menuCursor ? 14800188 : 16777215,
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

    // screenWidth2 is used as the text's y offset and moves up 2 px per frame; once it passes -320
    // the state changes.
    screenWidth2 -= 2;
    g.setColor(0);
    g.setFont(font);
    g.fillRect(0, 0, 240, 320);
    font.getHeight();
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
          screenWidth2 + lineHeight * row,
          20);
    }

    g.setClip(0, 0, 240, 320);
    g.drawString("跳过", 2, 318, 36);
    if (screenWidth2 < -320) {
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
	         while (textFont.stringWidth(line.toString())<lineWidth && index < str.length() && ch != 10);
	         String lineStr = line.toString();
	         buff[buffPtr++] = lineStr.replace((char)10,(char)32);
	        }
	        String[] ret = new String[buffPtr];
	        System.arraycopy(buff,0,ret,0,buffPtr);
	        return ret;
}
}
