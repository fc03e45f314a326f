/*
 * Runs a full-screen game canvas on a 240x320 display with one worker thread that loops once per
 * frame. Each frame latches the keys gathered by the key callbacks, lets handleInput react to the
 * numeric state (and to subState on the cover screens), advances that state's logic, then forces a
 * synchronous repaint whose paint dispatches on the same state. State moves from the logo intro
 * (0) through the sound prompt (9), loading (10), cover and menu screens (60), the tips screen
 * shown while a LoadingScreen works (21) and gameplay (30), with 98 as pause and 9999 as the error
 * screen. The drawing helpers use the static graphics field that paint refreshes, so they are
 * meant to run inside paint. Images come from resources holding a big-endian length before each
 * image's bytes.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

   /**
    * Set on every paint and read by the drawing helpers and by GameScene, so it is only valid for
    * the paint in progress.
    */
   public static Graphics graphics;
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public Image logoImage;
   public GameMIDlet midlet;
   public GameScene gameEngine;
   /**
    * Main screen state that both handleInput and drawState switch on; the values used here are 0,
    * 9, 10, 20, 21, 30, 60, 61, 98 and 9999.
    */
   public int state;
   /**
    * Sub-screen of state 60: 0 is the cover, 3 the help pages, 4 the about pages and 7 the
    * promotion carousel.
    */
   private int subState;
   /**
    * Ends the run loop after the current frame, after which run calls destroyApp.
    */
   public boolean exitRequested = false;
   // sound
   public boolean soundEnabled = false;
   public SoundManager soundManager;
   //播放logo 用到逐渐显示图片
   public int logoFrame = 0;
   /**
    * Zero-based page shown by drawPagedList; handlePageInput wraps it between 0 and pageCount - 1.
    */
   public byte pageIndex = 0;
   public byte pageCount = 0;
   /**
    * Set to 1 once a paged list has been drawn so later paints skip it; page turns, opening a
    * list, showNotify and resetToPromo set it back to 0 to force one redraw.
    */
   public static byte drawLock;
   // 是否没有保存数据
   public boolean noSaveData;
   public Image coverImage = null;
   //线程暂停
   public static int pauseMs;
   public long frameStart = 0L;
   public long frameTime = 0L;
   /**
    * Countdown of frames after which frameDelay returns to 70 ms.
    */
   public int pauseFrames = 0;
   /**
    * Reentry guard for requestRepaint.
    */
   private boolean repainting;
   /**
    * Loading percentage on the loading screens, but drawCoverScreen increments it on every paint
    * and uses it as a blink counter.
    */
   public short progress = 9;
   public String message = "";
   public GameContext coverLoader;
   public AnimatedSprite[] coverSprites;
   /**
    * Becomes true at the first confirm press after the prompt has appeared; from then on the cover
    * shows the menu instead of the prompt.
    */
   public boolean readyToContinue;
   /**
    * True once the press-5 prompt has been drawn at least once; cover input is ignored until then.
    */
   public boolean promptShown = false;
   /**
    * State to return to when the pause screen (98) is left.
    */
   public byte savedState = 0;
   /**
    * Target frame length in ms; the loop sleeps for whatever is left of it.
    */
   public int frameDelay = 70;
   public StringBuffer[] tipLines;
   /**
    * Frame counter of the logo intro in drawLogo, also reused as the timer of the promotion
    * carousel.
    */
   public int introFrame = 0;
   public Image sloganImage;
   public Image[] logoFrames;

   //输入相关

   // 是否允许响应输入
   public static boolean keysEnabled = true;
   // 各种状态的按键
   public static int keysDown = 0;
   /**
    * The Acc fields collect key events from the callbacks between frames; the Snap fields are
    * copies latched at the start of each frame, and isPressed, isReleased and isHeld read only
    * those.
    */
   private static int keysPressedAcc = 0,
           keysReleasedAcc = 0, keysDownSnap = 0,
           keysPressedSnap = 0, keysReleasedSnap = 0;
   //按键持续时间
   public static int repeatCount = 0;
   //推荐界面
   public Image[] promoImages;
   /**
    * One array of caption lines per promoted item, indexed by promoIndex.
    */
   private String[][] promoTexts;
   public int promoIndex = 0;
   // 推荐信息开始处X坐标
   public int scrollX = 0;
   /**
    * Offset cycling from -3 to 3 that drawPromo uses to jiggle the two arrow images in opposite
    * directions.
    */
   private byte bounce = 0;//抖动升降
   // 推广服务代码
   public String[] serviceCodes = {"SERVICE_ID_1",
      "SERVICE_ID_2",
      "SERVICE_ID_3"
   };
   //品牌
   public String brand = "Nokia";
   /**
    * Value of the Term application property, appended to the promotion URL.
    */
   public String term;

   /**
    * Builds the scene and its sprites at once and preloads the cover title image; menu resources
    * are loaded later by initialize.
    */
   public GameCanvas(GameMIDlet midlet) {
      //game midlet
      this.midlet = midlet;
      gameEngine = new GameScene(this);
      gameEngine.initSprites();
      coverImage = loadImage("/data/ui/cwa.png");
   }

   /**
    * Runs inside initialize between progress steps. The record read decides noSaveData, and the
    * cover sprites are built so the cover screen can draw.
    */
   private void loadResources() {
      //load game assets
      gameEngine.loadAllData();
      setProgress(20);
      // 是否有保存数据
      noSaveData = gameEngine.accessRecord(2, null, 1)[0] == -1;
      setProgress(60);
      System.gc();
      initCovers();
      GameScene.graphics = graphics;
   }

   private final void initAudio() {

      soundManager = new SoundManager();
   }

   /**
    * The thread runs run until exitRequested is set or an exception escapes.
    */
   public final void startThread() {
      new Thread(this).start();
   }

   /**
    * Writes through accessRecord(0, null, 4) only when a record store is open, then stops any
    * sound.
    */
   public final void pauseGame() {
      if (gameEngine != null && gameEngine.saveStore != null) {
         gameEngine.accessRecord(0, null, 4);
      }
      if (null != soundManager) {
         stopSound();
      }
   }

   public static final void setPauseMs(int ms) {
      pauseMs = ms;
   }

   /**
    * The frame order is fixed: latch keys, handle them, advance state logic, repaint
    * synchronously, sleep. Example: a frame that took 30 ms with frameDelay 70 sleeps 40 ms, but
    * if paint set pauseMs to 110 it sleeps 110 ms instead.
    */
   public final void run() {
      try {
         while (!exitRequested) {

            frameStart = System.currentTimeMillis();
            // Latching before handleInput gives every check in this frame the same key snapshot;
            // presses that arrive mid-frame wait for the next frame.
            latchInput();
            handleInput();
            switch (state) {
               case 21:
                  // The tips screen stays up until the loading work reports stage 3. Then gameplay
                  // starts with music and the tips are dropped.
                  if (gameEngine.loadStage == 3) {
                     //显示游戏界面
                     state = 30;
                     GameScene.screenState = -10;
                     gameEngine.player.playMusic();
                     //清除小贴士
                     tipLines = null;

                     gameEngine.updateScreen();

                  }
                  break;
               case 30:

                  gameEngine.updateScreen();

                  break;
               case 61:
                  loadStages();
                  break;
               case 98:
                  // While paused, playback is paused again on any frame it is found playing.
                  if (soundEnabled && soundManager != null && soundManager.isPlaying()) {
                     soundManager.pause();
                  }
                  break;
               default:
                  break;
            }

            requestRepaint();

            // Measured after requestRepaint, which waits for paint, so drawing time counts toward
            // the frame.
            frameTime = System.currentTimeMillis() - frameStart;
            if (pauseFrames > 0) {
               pauseFrames--;
               if (pauseFrames == 0) {
                  frameDelay = 70;
               }
            }
            if (pauseMs > 0) {
               Thread.sleep(pauseMs);
               pauseMs = 0;
               // continue skips the frameDelay top-up, so only pauseMs is slept this frame.
               continue;
            }
            if (frameTime < frameDelay) {
               Thread.sleep(frameDelay - frameTime);
            }
         }
      } catch (Exception e) {
         // Any exception ends the loop and switches to the error screen, which paints message in
         // white on black.
         state = 9999;
         StringBuffer stringBuffer = new StringBuffer().append("r");
         stringBuffer.append(e.toString());
         message = stringBuffer.toString();
         requestRepaint();
      }
      if (exitRequested) {
         midlet.destroyApp(true);
      }
   }

   //调用 GameScene对象的loadAllData() 加载游戏资源
   public final void initialize() {
      // Progress goes 0, 20, 60, 90, 100 across loading; setProgress never lowers it.
      setProgress(0);
      logoImage = null;
      loadResources();
      setProgress(90);
      initAudio();
      setProgress(100);
      //init menu data
      gameEngine.initMenus();
   }

   /**
    * Rebuilds the cover sprites and menus while the state-61 screen shows progress against a
    * maximum of 20. The runs of setProgress calls only step the bar, each forcing a repaint.
    */
   private void loadStages() {
      // Reset first because setProgress only raises the value.
      progress = 0;
      for (byte i = 0; i <= 4; i++) {
         setProgress(i);
      }
      //close player
      gameEngine.releasePlayer();
      System.gc();
      setProgress(5);
      initCovers();
      for (byte i = 6; i <= 9; i++) {
         setProgress(i);
      }
      System.gc();
      for (byte i = 10; i <= 13; i++) {
         setProgress(i);
      }
      gameEngine.initMenus();
      for (byte i = 14; i < 20; i++) {
         setProgress(i);
      }
   }

   /**
    * Returns to the cover screen (state 60, subState 0) and loads the one corner image the cover
    * draws from promoImages[0]. drawCoverScreen also needs coverSprites, so initCovers must have
    * run since the last clearCovers.
    */
   public final void resetToPromo() {
      state = 60;
      subState = 0;
      drawLock = 0;
      progress = 0;
      promoImages = new Image[1];
      promoImages[0] = loadImage("/tuijian/3.png");
   }

   /**
    * Only ever raises progress: with progress at 60, setProgress(20) keeps 60 but still repaints.
    */
   public final void setProgress(int value) {
      if (progress < value) {
         progress = (short) value;
      }
      requestRepaint();
   }

   /**
    * repaint followed by serviceRepaints paints before returning. The flag stops a call made
    * during that paint from nesting another repaint, and it is cleared afterwards in every case.
    */
   public final void requestRepaint() {
      if (!repainting) {
         repainting = true;
         repaint();
         serviceRepaints();
      }
      repainting = false;
   }

   public final void fillScreen(int c) {
      graphics.setColor(c);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Stores g in the static field for all helpers, resets the clip to the full 240x320 screen and
    * dispatches on state.
    */
   public final void paint(Graphics g) {

      graphics = g;
      DirectUtils.getDirectGraphics(g);
      g.setClip(0, 0, 240, 320);
      g.setFont(font);

      drawState();
   }

   private void drawState() {
      switch (state) {
         case 0:
            drawLogo();
            break;
         // No break here, so state 9 clears to black and then draws the same dialog as state 20,
         // which shows only while menuCursor is 0 or more.
         case 9:
            fillScreen(0x000000);
         case 20:
            if (gameEngine.menuCursor >= 0) {
               DialogRenderer.graphics = graphics;
               //容纳提示对话框
               gameEngine.drawDialog(message);
               gameEngine.paintBottomBar();
               gameEngine.paintTopBar();
               break;
            }
            break;
         case 10:
            fillScreen(0xcce0d8);
            gameEngine.drawProgress(progress, 100);
            // The bar advances 3 per paint with a 110 ms pause, reaching 100 after 34 paints from
            // 0.
            progress = (short) Math.min(progress + 3, 100);
            setPauseMs(110);
            break;
         case 21:
            fillScreen(0xcce0d8);
            gameEngine.drawBox(10, 30, 220, 100);
            graphics.setColor(0xfff000);
            graphics.drawString("Mẹo:", 19, 35, Graphics.LEFT | Graphics.TOP);
            drawTips();
            gameEngine.drawProgress(progress, 100);
            // The bar advances 1 per paint with 90 ms pauses; the state changes when loading
            // finishes, not when the bar fills.
            progress = (short) Math.min(progress + 1, 100);
            setPauseMs(90);
            break;
         case 30:

            gameEngine.paintScreen(graphics);

            break;
         case 60:
            switch (subState) {
               case 0:
                  drawCoverScreen(graphics);
                  break;
               case 3:
                  // Drawn once per change, as controlled by drawLock.
                  if (drawLock == 0) {
                     drawLock = 1;
                     drawPagedList(graphics);
                  }
                  break;
               case 4:
                  if (drawLock == 0) {
                     drawLock = 1;
                     drawPagedList(graphics);
                     if (null == coverImage) {
                        coverImage = loadImage("/data/ui/cwa.png");
                     }
                     graphics.drawImage(coverImage, 120, 4, Graphics.TOP | Graphics.HCENTER);
                  }
                  break;
               case 7:
                  drawPromo();
                  break;
            }
            break;
         case 61:
            fillScreen(0xcce0d8);
            // Drawn against a maximum of 20, which matches the steps loadStages makes.
            gameEngine.drawProgress(progress, 20);
            break;
         case 98:
            GameScene.graphics = graphics;
            gameEngine.paintBackground(graphics);
            graphics.setColor(0x000000);
            graphics.drawString("Tạm dừng trò chơi!", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString("Bấm phím 0 để trở lại game", 120, 160 + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 9999:
            fillScreen(0x000000);
            graphics.setColor(0xffffff);
            graphics.drawString(message, 0, 0, Graphics.LEFT | Graphics.TOP);
            break;
      }
   }

   // draw tips
   public final void drawTips() {
      // Lines sit 20 px apart from y 54, inside the box drawn at y 30.
      if (tipLines != null) {
         for (int i = 0; i < tipLines.length; i++) {
            GameScene.drawText(1, tipLines[i].toString(), 16, 54 + (i * 20), Graphics.LEFT | Graphics.TOP);
         }
      }
   }

   // 显示封面
   public final void initCovers() {
      // Sprite 0 plays the cover intro and sprite 1 the animation shown after it; both share one
      // GameContext loaded from /data/cover/.
      coverLoader = new GameContext(this.gameEngine, "/data/cover/", 2);
      this.coverSprites = new AnimatedSprite[2];
      this.coverSprites[0] = new AnimatedSprite(coverLoader, 0);
      coverSprites[0].setAnimation(0, 120, 160, 0);
      coverSprites[0].setLoop(-1);

      this.coverSprites[1] = new AnimatedSprite(coverLoader, 0);
      coverSprites[1].setAnimation(1, 120, 160, 0);
   }

   /**
    * Drops the cover sprites so they can be collected; initCovers must run again before the cover
    * screen draws.
    */
   private void clearCovers() {
      coverSprites = null;
      coverLoader = null;
   }

   private void drawCoverScreen(Graphics g) {

      GameScene.graphics = g;
      // Sprite 0 advances on every paint; sprite 1 and the menu text appear only once sprite 0
      // reports it is done.
      coverSprites[0].update();
      coverSprites[0].draw(g, 0, 0, 0);
      if (coverSprites[0].isDone()) {

         coverSprites[1].update();
         if (coverSprites[1].isDone()) {

            // When sprite 1 finishes, it restarts at a frame picked by GameScene.random(1, 3), so
            // the idle animation varies.
            coverSprites[1].setFrame(GameScene.random(1, 3));
         }

         coverSprites[1].draw(g, 0, 0, 0);

         if (readyToContinue) {

            // Frame 65 or 66 alternates every 5 paints, because progress is bumped on every paint
            // of this screen.
            coverSprites[0].drawFrame(g, 65 + (progress % 10 < 5 ? 0 : 1), 120, 300, 0);
            // Entry 3 gets the current sound label appended, and entry 0 is drawn in style 6 when
            // no save exists.
            if (gameEngine.cursorX == 3) {
               GameScene.drawText(4, gameEngine.menuItems[gameEngine.cursorX] + soundManager.stateLabel(soundEnabled), 120, 307, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (gameEngine.cursorX == 0 && noSaveData) {
               GameScene.drawText(6, gameEngine.menuItems[gameEngine.cursorX], 120, 307, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
               GameScene.drawText(4, gameEngine.menuItems[gameEngine.cursorX], 120, 307, Graphics.BOTTOM | Graphics.HCENTER);
            }
            g.drawImage(promoImages[0], 239, 319, Graphics.RIGHT | Graphics.BOTTOM);
         } else {
            //第一次显示
            g.setColor(0xeeeeee);
            // The prompt shows for 6 of every 10 paints, and showing it once is what enables input
            // in handleIntroInput.
            if (progress % 10 < 6) {
               g.drawString("Bấm phím 5 để tiếp tục", 120, 307, Graphics.BOTTOM | Graphics.HCENTER);
               promptShown = true;
            }
         }
      }

      progress++;

   }

   //封面画面相关 按键5显示菜单
   private void handleIntroInput() {
      // The confirm mask 393248 combines the flags of codes -6 and -5 and key 5 (262144 + 131072 +
      // 32). The first confirm after the prompt appeared only reveals the menu and returns, so the
      // same press cannot also pick an entry.
      if (!readyToContinue && isPressed(393248)) {
         if (promptShown) {
            readyToContinue = true;
            return;
         }
      }

      if (!promptShown) {
         return;
      }

      // cursorX picks the entry: 0 loads with stage 2; 1 does too when there is no save, or
      // otherwise asks to overwrite; 2 opens the GameCenterUrl property and quits; 3 toggles
      // sound; 4 opens help; 5 opens about; 6 exits.
      if (isPressed(393248)) {
         switch (gameEngine.cursorX) {
            case 0:
               this.showTips(2);
               break;
            case 1:
               this.stopSound();
               if (this.noSaveData) {
                  this.showTips(2);
               } else {
                  requestRepaint();
                  //确认是否覆盖以前的数据
                  state = 20;
                  String[] choices = new String[2];
                  choices[0] = "Có";
                  choices[1] = "Không";
                  // 提示：
                  message = "Lưu trữ sẽ bị xóa, OK?";
                  gameEngine.menuItems = choices;
                  gameEngine.menuCursor = 0;
                  requestRepaint();
               }
               break;
            case 2:
               this.midlet.wap(this.midlet.getAppProperty("GameCenterUrl"));
               this.midlet.destroyApp(true);
               break;
            case 3:
               this.toggleSound();
               break;
            case 4:
               showMainMenu();
               // returnState 0 makes Back from help return to the cover instead of resuming play,
               // which happens for returnState 99.
               gameEngine.returnState = 0;
               break;
            case 5:
               this.showPagedList();
               break;
            case 6:
               exitRequested = true;
               break;
         }

         return;
      }

      //右软键显示推广画面
      if (isPressed(524288)) {
         loadPromoData();
         return;
      }

      if (true) {
         // Any other key goes to the scene's menu navigation over the current menu items.
         gameEngine.handleMenuNav(gameEngine.menuItems.length, 0, 16, 1, 0, 10);
      }

   }

   public final void showMainMenu() {
      // Help and about both use drawPagedList; subState 3 or 4 decides what Back does and whether
      // the title image is drawn over the list.
      subState = 3;
      gameEngine.showHelp();
      pageIndex = 0;
      logoFrame = 0;
      drawLock = 0;
   }

   public final void showPagedList() {
      drawLock = 0;
      logoFrame = 0;
      pageIndex = 0;
      subState = 4;
      gameEngine.showAbout();
   }

   private void drawPagedList(Graphics g) {
      gameEngine.paintBackground(g);

      // Eleven lines per page, rounded up: 23 lines give 23 / 11 + 1 = 3 pages, and 22 lines give
      // exactly 2.
      int len = gameEngine.textBox.lines.length;
      //总页数
      pageCount = (byte) (len % 11 == 0 ? len / 11
              : len / 11 + 1);
      // The page number, arrow and label appear only with more than one page; on the last page the
      // label changes, since another forward turn wraps to page 0.
      if (len > 11) {
         GameScene.drawText(1, (pageIndex + 1) + "/" + pageCount,
                 120, 318,
                 Graphics.BOTTOM | Graphics.HCENTER);
         // 显示箭头
         GameScene.uiSprites.drawFrame(g, 12, 120, 310, 0);

         if (pageIndex + 1 < pageCount) {
            GameScene.drawText(1, "Tiếp", 4, 318,
                    Graphics.BOTTOM | Graphics.LEFT);
         } else {
            GameScene.drawText(1, "Trang chủ", 4, 318,
                    Graphics.BOTTOM | Graphics.LEFT);
         }

      }
      gameEngine.textBox.firstLine = (short) (byte) (pageIndex * 11);
      gameEngine.textBox.draw(g, gameEngine.textLeft, 50, 11);
      gameEngine.paintTopBar();
   }

   public final void hideNotify() {
      // Drops held and pending keys so none carry over. The canvas then switches to the pause
      // screen, remembering the current state, unless it is already paused or
      // GameScene.screenState is 120.
      clearInput();
      if (state != 98 && GameScene.screenState != 120) {
         savedState = (byte) this.state;
         this.state = 98;
      }
   }

   public final void showNotify() {
      // Clearing drawLock makes a paged list redraw once when the canvas is shown again.
      drawLock = 0;
   }

   public final void updateSoundLabel() {
      // Rewrites the first entry of GameData.menuItems[3] that starts with Âm thanh so it shows
      // the new sound state.
      for (int i = 0; i < GameData.menuItems[3].length; i++) {
         if (GameData.menuItems[3][i].startsWith("Âm thanh")) {
            GameData.menuItems[3][i] = "Âm thanh:" + soundManager.stateLabel(soundEnabled);
            return;
         }
      }
   }

   public final void toggleSound() {
      // toggle returns the new setting. Turning sound on plays effect 0 outside gameplay or
      // restarts the music during gameplay.
      soundEnabled = soundManager.toggle(soundEnabled);
      if (!soundEnabled) {
         if (soundManager != null) {
            soundManager.stop();
         }
      } else if (state != 30) {
         playSoundEffect(0);
      } else {
         gameEngine.player.playMusic();
      }
      updateSoundLabel();
   }

   private void startLoading() {
      // Starts the state-10 loading screen after the sound choice has been stored.
      state = 10;
      new LoadingScreen(gameEngine, 3);
   }

   private final void handleInput() {
      switch (state) {
         case 9:
            // State 9 asks whether to enable sound: the confirm keys turn it on, -7 turns it off,
            // and either one begins loading.
            if (isPressed(393248)) {
               soundEnabled = true;
               startLoading();
               return;
            }
            if (isPressed(524288)) {
               soundEnabled = false;
               startLoading();
               return;
            }
            return;
         case 20:
            if (isPressed(393248)) {
               showTips(1);
               return;
            }
            if (isPressed(524288)) {
               gameEngine.initMenus();
               return;
            }
            break;
         case 30:
            // Gameplay input is handled entirely by the scene.
            gameEngine.updateMain();
            return;
         case 60:
            switch (subState) {
               case 0:
                  handleIntroInput();
                  break;
               case 3:
                  if (isPressed(524288)) {
                     // returnState 99 means help was opened from the game, so Back resumes state
                     // 30 and resets the text box.
                     if (gameEngine.returnState == 99) {
                        state = 30;
                        gameEngine.textBox.firstLine = -1;
                        break;
                     }
                     resetToPromo();
                     //清除小贴士
                     tipLines = null;
                     break;
                  }
                  handlePageInput();
                  break;
               case 4:
                  if (isPressed(524288)) {
                     resetToPromo();
                     break;
                  }
                  handlePageInput();
                  break;
               case 7:
                  handlePromoInput();

                  break;
            }
            break;
         case 98:
            // Flag 1 is key 0, matching the on-screen hint. clearInput runs before savedState is
            // restored, so the restored screen starts with no key recorded.
            if (isPressed(1)) {
               clearInput();
               state = savedState;
               // 恢复声音
               if (soundEnabled && soundManager != null) {
                  soundManager.resume();
               }
            }
            break;
      }
   }

   private void handlePageInput() {
      // 40980 = 32768 + 8192 + 16 + 4, the flags of codes -3/2 and -1/1 and keys 4 and 2. It steps
      // back a page and wraps from page 0 to the last page.
      if (isPressed(40980)) {
         //左翻页
         pageIndex--;
         if (pageIndex < 0) {
            pageIndex = (byte) (pageCount - 1);
         }

         drawLock = 0;
         // 直接退出
         return;

      }

      // 475488 sums the flags of codes -6, -5, -4/5 and -2/6 and keys 5, 6 and 8. It steps forward
      // and wraps from the last page to page 0.
      if (isPressed(475488)) {
         //右翻页
         pageIndex++;
         if (pageIndex >= pageCount) {
            pageIndex = 0;
         }

         drawLock = 0;

      }

   }

   public final void showTips(int stage) {

      // Frees cover, logo, player and promo assets, picks a random tip wrapped to 208 px, shows
      // the tips screen (state 21), then starts a LoadingScreen with the given stage. run moves to
      // gameplay once loadStage becomes 3.
      stopSound();

      noSaveData = false;
      clearCovers();

      logoImage = null;
      gameEngine.player = null;
      String[] tips = gameEngine.loadStrings("tips");
      byte tipIndex = (byte) GameScene.random(tips.length);
      String tip = tips[tipIndex];
      tipLines = wrapText(tip, 208);

      gameEngine.menuCursor = -1;
      progress = 0;
      state = 21;
      // The repaint happens before loadStage is set and the loader starts, so the tips screen is
      // on display while loading runs.
      requestRepaint();
      gameEngine.loadStage = 2;
      coverImage = null;
      promoImages = null;

      new LoadingScreen(gameEngine, stage);
   }

   /**
    * Turns a signed 16-bit value into 0..65535: -1 gives 65535, -32768 gives 32768, and 1200 stays
    * 1200.
    */
   public final static int toUnsigned(int n) {
      if (n < 0) {
         return 0x10000 + n;
      } else {
         return n;
      }
   }

   /**
    * 根据路径加载图片
    */
   public final static Image loadImage(String path) {
      // Reads a 2-byte big-endian length and then that many bytes of image data. Any failure,
      // including a missing resource, returns null.
      Image img;
      try {
         InputStream is = new Object().getClass().getResourceAsStream(path);
         DataInputStream dis = new DataInputStream(is);
         byte[] img_bytes = new byte[toUnsigned(dis.readShort())];
         dis.read(img_bytes);
         dis.close();
         img = Image.createImage(img_bytes, 0, img_bytes.length);
      } // end try
      catch (Exception e) {
         img = null;
      }
      return img;
   }

   public final Image[] loadImageArray(String fileName) {
      return readImageArray(fileName);
   }

   public final Image[] readImageArray(String fileName) {
      // The file '/' + fileName + '.dat' holds a count byte, then a 2-byte length and the bytes of
      // each image. On an IOException the result is null if the count was not read, or else the
      // partly filled array.
      Image[] imgarr = null;
      try {
         DataInputStream dis;
         byte len;
         InputStream is = this.getClass().getResourceAsStream("/" + fileName + ".dat");
         dis = new DataInputStream(is);
         len = dis.readByte();
         imgarr = new Image[len];
         Image img = null;
         for (byte ix = 0; ix < len; ix++) {
            byte[] img_bytes = new byte[toUnsigned(dis.readShort())];
            dis.read(img_bytes);
            img = Image.createImage(img_bytes, 0, img_bytes.length);
            imgarr[ix] = img;
         }
         dis.close();
         img = null;
      } catch (IOException ioe) {
      }
      return imgarr;
   }

   public final void drawLogo() {

      // A negative introFrame plays the slogan reveal. Frame 0 loads the images, frames 1-11 widen
      // the clip by 10 px each (frame 5 shows 50 px), frames 12-19 show logo and slogan, and frame
      // 20 hands over to introFrame 0.
      if (introFrame < 0) {
         graphics.setColor(0xffffff);
         graphics.fillRect(0, 0, 240, 320);
         if (logoFrame == 0) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            logoImage = loadImage("/logo/monternet.png");
            sloganImage = loadImage("/logo/slogan.png");

         } else if (logoFrame >= 20) {
            introFrame = 0;
            logoImage = null;
            sloganImage = null;
            logoFrame = 0;
         } //Monternet 字样
         else if (logoFrame >= 12) {
            graphics.drawImage(logoImage, 120, 158, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(sloganImage, 120, 161, Graphics.TOP | Graphics.HCENTER);
         } //播放过程
         else {
            graphics.setClip((240 - sloganImage.getWidth()) >> 1, 161, logoFrame * 10, 20);

            graphics.drawImage(sloganImage, (240 - sloganImage.getWidth()) >> 1, 161, Graphics.LEFT | Graphics.TOP);

         }
         logoFrame++;
         //重新设置剪切域
         graphics.setClip(0, 0, 240, 320);

      } else {
         // Frames 0-24 show logo.png on orange and 25-41 the logo animation. Frame 42 releases the
         // images and moves to the sound prompt (state 9) with menuCursor 0, so its dialog draws.
         if (introFrame >= 0 && introFrame < 25) {

            fillScreen(0xff9000);
            if (introFrame == 0) {
               logoImage = loadImage("/logo/logo.png");
            }
            graphics.drawImage(logoImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);

         } //加载logo 动画
         else if (introFrame >= 25 && introFrame < 42) {
            if (introFrame == 25) {
               logoImage = null;
            }
            drawLogoFrames(20);
         } else if (introFrame == 42) {

            GameScene.graphics = graphics;
            logoFrames = null;
            logoImage = null;
            gameEngine.menuCursor = 0;
            state = 9;
            message = "Mở âm thanh?";

         }

         introFrame++;
      }

      graphics.setClip(0, 0, 240, 320);
   }

   //加载logo 动画
   public final void drawLogoFrames(int delay) {
      // Loaded on the first call and kept until drawLogo clears it at frame 42; only frame 0 is
      // drawn.
      if (null == logoFrames) {
         logoFrames = loadImageArray("logo/logo");
      }
      fillScreen(0xffffff);
      graphics.drawImage(logoFrames[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
   }

   public final void playSoundEffect(int sound) {
      // -1 plays nothing, and nothing plays while sound is off.
      if (soundEnabled && soundManager != null) {
         if (sound != -1) {
            soundManager.play(sound);
         }
      }
   }

   public final void stopSound() {
      if (soundEnabled && soundManager != null) {
         soundManager.stop();
      }
   }

   public final StringBuffer[] wrapText(String text, int limit) {
      // Greedy wrap by pixel width: characters move from rest into line while trial still fits
      // within limit. On overflow the line is stored and trial is emptied. Empty text gives an
      // empty array, and the scratch array has room for 50 lines.
      StringBuffer[] lines = new StringBuffer[50];
      int length;
      int num;
      boolean flag;
      StringBuffer trial = new StringBuffer();
      StringBuffer line;
      StringBuffer rest;
      line = new StringBuffer();
      rest = new StringBuffer(text);
      length = text.length();
      flag = false;
      num = -1;
      for (int ix = 0; ix < length; ix++) {
         trial.append(rest.charAt(0));
         if (font.stringWidth(trial.toString()) <= limit) {
            line.append(rest.charAt(0));
            rest.deleteCharAt(0);
         } else {
            // Retrying this index measures the overflowing character again, now at the start of
            // the next line.
            ix--;
            trial = new StringBuffer();
            flag = true;
            num++;
         }

         // Flushes the final partial line; with a limit that fits 5 characters, 12 characters give
         // lines of 5, 5 and 2.
         if (ix == length - 1 && flag == false) {
            flag = true;
            num++;
         }

         if (flag) {
            flag = false;
            lines[num] = line;
            line = new StringBuffer();
         }
      }

      StringBuffer[] result = new StringBuffer[num + 1];
      System.arraycopy(lines, 0, result, 0, num + 1);
      return result;
   }

   /**
    * Called when a key is pressed.
    */
   public final void keyPressed(int keyCode) {
      // Under the class lock shared with latchInput, a press sets both the pressed accumulator and
      // the held set, so a press and release within one frame still shows in isPressed.
      if (!keysEnabled) {
         return;
      }
      int mask = keyToMask(keyCode);
      synchronized (GameCanvas.class) {
         keysPressedAcc |= mask;
         keysDown |= mask;
      }
   }

   public final void addKeys(int flags) {

      // Adds flags to the pressed accumulator so the next frame sees them as presses, without
      // marking them as held.
      keysPressedAcc |= flags;
   }

   /**
    * Called when a key is released.
    */
   public final void keyReleased(int keyCode) {
      if (keysEnabled) {
         int mask = keyToMask(keyCode);
         synchronized (GameCanvas.class) {
            keysReleasedAcc |= mask;
            keysDown &= (~mask);
         }
      }
      // Any release restarts the repeat count, which all keys share.
      repeatCount = 0;
   }

   /**
    * Clears all key buffers.
    */
   public static final void clearInput() {
      // Clearing the accumulators and latching at once also empties the snapshots, so checks later
      // in the same frame see no key.
      keysDown = keysPressedAcc = keysReleasedAcc = 0;
      latchInput();
   }

   /**
    * Called by the game loop before handling input. Copies the accumulated key data into the snapshot fields and resets the accumulators.
    */
   private static final synchronized void latchInput() {
      // Pressed and released events are used up here, while held keys stay in keysDown until
      // released.
      keysPressedSnap = keysPressedAcc;
      keysDownSnap = keysDown;
      keysReleasedSnap = keysReleasedAcc;
      keysPressedAcc = keysReleasedAcc = 0;
   }

   /**
    * Converts a key code to a bit flag, or 0 if no match is found.
    */
   private static final int keyToMask(int keyCode) {
      // Codes -7, -6 and -5 get their own flags. Codes -4, -3, -2 and -1 share a flag with 5, 2, 6
      // and 1 respectively. Number keys take bits 1 to 512, pound 1024 and star 4096. Unknown
      // codes give 0 and never match a check.
      switch (keyCode) {
         case -7:
            return 524288;
         case -6:
            return 262144;
         case -5:
            return 131072;
         case -4:
         case 5:
            return 65536;
         case -3:
         case 2:
            return 32768;
         case -2:
         case 6:
            return 16384;
         case -1:
         case 1:
            return 8192;
         case KEY_POUND:
            return 1024;
         case KEY_STAR:
            return 4096;
         case KEY_NUM0:
            return 1;
         case KEY_NUM1:
            return 2;
         case KEY_NUM2:
            return 4;
         case KEY_NUM3:
            return 8;
         case KEY_NUM4:
            return 16;
         case KEY_NUM5:
            return 32;
         case KEY_NUM6:
            return 64;
         case KEY_NUM7:
            return 128;
         case KEY_NUM8:
            return 256;
         case KEY_NUM9:
            return 512;
         default:
            return 0;
      }

   }

   public final static boolean isPressed(int keyFlag) {
      // Any overlap counts, so a mask of several flags is true if any of them was pressed.
      if ((keysPressedSnap & keyFlag) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final static boolean isReleased(int keyFlag) {
      if ((keysReleasedSnap & keyFlag) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final static boolean isHeld(int keyFlag) {
      if ((keysDownSnap & keyFlag) != 0) {
         return true;
      } else {
         return false;
      }
   }

   // 按住时第1次、第10次及之后每3次触发
   public final static boolean isRepeatPressed(int keyFlag) {
      // Counts frames while the key is held and fires on counts 1, 10, 12, 15, 18 and so on.
      if (!keysEnabled) {
         return isPressed(keyFlag);
      }
      if (isHeld(keyFlag)) {
         repeatCount++;
         if (repeatCount == 1 || repeatCount == 10 || (repeatCount > 10 && repeatCount % 3 == 0)) {
            return true;
         }
      }
      return false;
   }

   //加载推广信息
   private void loadPromoData() {
      // introFrame serves as the carousel timer from here on and starts at 0.
      introFrame = 0;
      // drawPromo draws images 0-2 as the item pictures, 4-6 and 7-9 in the row at y 223, 10 and
      // 11 as the two jiggling images, and 12 near the bottom.
      promoImages = new Image[13];
      for (int i = 0; i < promoImages.length; i++) {
         promoImages[i] = loadImage("/tuijian/" + i + ".png");
      }
      final String[][] texts = {{"Vương quốc vật nuôi 5 - Rainbow",
         "Hoàng đế Oni thức giấc, thế giới đại loạn !",
         "Cuộc khủng hoảng đã đến, con người sẽ cứu thế giới!",
         "Cuộc phiêu lưu thú vị cả bạn !",
         "Triệu tập các liên minh bắt đầu ngay lập tức!"},
         {"Tuyệt-huyết của chúa",
         "Kẻ thù của bạn là vũ khí của bạn!",
         "Con trai của Satan bạo quyền!",
         "Ma là một đám mây của Chúa ... ...!",
         "Tuyệt-huyết không phải 1 đám mây ！！"},
         {
         "3D mobile games",
         "Chưa từng đạt kinh  nghiệm chống địch",
         "Xác chết ẩn hiện xung quanh",
         "Hơn mười loại vũ khí mạnh mẽ bất kỳ mà bạn nâng cấp",
         "Nhanh đến để chơi!"}};
      this.term = midlet.getAppProperty("Term");
      promoTexts = texts;
      promoIndex = 0;
      subState = 7;
   }

   private void drawPromo() {
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 240, 320);
      // The item picture sits at the top, with its captions below it at 18 px spacing.
      graphics.drawImage(promoImages[promoIndex], 120, 10, Graphics.TOP | Graphics.HCENTER);
      int logoHeight = promoImages[promoIndex].getHeight();

      graphics.setColor(0xffffff);
      for (int i = 0; i < promoTexts[promoIndex].length; i++) {
         GameScene.drawText(graphics, promoTexts[promoIndex][i], 120, 10 + (logoHeight) + i * 18, Graphics.TOP | Graphics.HCENTER);
      }

      graphics.setColor(0xffffff);
      String caption = "Miễn phí tải về";
      graphics.drawString(caption, 120 - scrollX, 10 + (logoHeight) + promoTexts[promoIndex].length * 18, Graphics.TOP | Graphics.LEFT);

      // The caption scrolls left 2 px per paint and restarts once scrollX exceeds the caption
      // length times the width of Khu vực.
      scrollX += 2;
      if (scrollX > caption.length() * font.stringWidth("Khu vực")) {
         scrollX = 0;
      }
      bounce++;//抖动升降
      if (bounce > 3) {
         bounce = -3;
      }
      // bounce runs 1, 2, 3, -3, -2 and so on; the two images move in opposite directions.
      graphics.drawImage(promoImages[10], 15 - bounce, 225, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(promoImages[11], 225 + bounce, 225, Graphics.TOP | Graphics.RIGHT);
      for (int i = 4; i < 7; i++) {
         graphics.drawImage(promoImages[i], 58 + (i - 4) * 48, 223, Graphics.TOP | Graphics.LEFT);
      }
      // Overlays slot promoIndex of the row drawn from images 4-6 at x 58, 106 and 154, marking
      // the current item.
      graphics.drawImage(promoImages[7 + promoIndex], 58 + promoIndex * 48, 223, Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(promoImages[12], 120, 265, Graphics.TOP | Graphics.HCENTER);

      graphics.setColor(0xdf0024);
      // introFrame grows 3 per paint. After it passes 105 (36 paints) the next item shows, and the
      // red bar at x 68 restarts from zero width.
      introFrame+=3;
      if (introFrame > 105) {
         introFrame = 0;
         promoIndex++;
         if (promoIndex > 2) {
            promoIndex = 0;
         }
      }
      graphics.fillRect(68, 268, introFrame, 3);
      graphics.setColor(0xffffff);
      graphics.drawString("Miễn phí tải về", 2, 320 - 2, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawString("Trở lại", 240 - 2, 320 - 2, Graphics.BOTTOM | Graphics.RIGHT);

   }

   private void handlePromoInput() {
      // 32784 is the flags of codes -3/2 plus key 4, and 65600 those of -4/5 plus key 6. Both wrap
      // promoIndex over 0-2 and restart the timer.
      if (isPressed(32784)) {
         promoIndex--;
         introFrame = 0;
         if (promoIndex < 0) {
            promoIndex = 2;
            return;
         }
      } else if (isPressed(65600)) {
         promoIndex++;
         introFrame = 0;
         if (promoIndex > 2) {
            promoIndex = 0;
            return;
         }
      } else {
         if (isPressed(393248)) {
            // The URL carries the current item's service code, the brand and the Term property;
            // after opening it the game exits.
            String url = "http://promo.example" + serviceCodes[promoIndex] + "&chargeMethod=S&feeType=F&brand="
                    + this.brand + "&series=" + this.term;

            midlet.wap(url);

            exitRequested = true;
            midlet.destroyApp(true);
            return;
         }
         if (isPressed(524288)) {
            // Back drops the carousel assets and returns to the cover screen.
            this.promoImages = null;
            this.promoTexts = null;

            resetToPromo();
            promoImages = new Image[1];
            promoImages[0] = loadImage("/tuijian/3.png");
         }
      }

   }
}
