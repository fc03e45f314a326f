/*
 * Runs the main game scene on a 240×320 canvas. updateScreen, paintScreen and updateMain each
 * switch on the shared static screenState to advance logic, draw, and read keys for the battle
 * view, world map, quest list, inventory, trade, equipment, moves, skill tree, upgrade and socket
 * screens. Static tables such as statBonuses, skillLevels, baseStats and soulPoints are shared
 * with Battle and ItemInventory. updateBattleStats runs computeStats, then applySkillBonuses, then
 * refreshStats, so the hero's stats and skill switches stay in step. loadGame rebuilds every table
 * from data files and save records before Battle starts, and saveGame writes the same records
 * back. A tutorial script, stepped by runScript on each update, can inject keys and popups while
 * normal key input is off.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主场景：按画面状态分发更新、绘制与输入处理。
 */
public final class GameScene extends DialogRenderer {
    /**
     * Owning canvas; loading drives its state, progress and frameDelay fields, and leaving to the
     * battle view sets its state to 30.
     */
    public GameCanvas canvas;
    /**
     * Built by loadAllData. It handles screen 120 and is also opened by showNotEnoughMoney and
     * showNoSoulPoints, so it must exist before any trade or skill screen is used.
     */
    public static ShopMenu menuScreen;

    /**
     * Created in loadGame after the data tables and save records load, and dropped by
     * releasePlayer. Most screens read cityId, spriteContext, soulIcon or weaponAnims from it, so
     * it must be non-null whenever screenState dispatches to those screens.
     */
    public Battle player;

    /** 当前画面状态 */
    public static byte screenState = 1;

    /**
     * Step of save screen 100: 0 shows the wait notice for one frame, 1 performs the save, and 2
     * waits for confirm.
     */
    public byte subState = 0;

    /** 退出当前画面后要恢复到的父画面 */
    public byte returnState;
    public byte pauseTicks = 0;
    /**
     * Static, so every instance shares it: 0 means idle, 1 means waiting. setBusy sets it, and
     * resetBusy clears it, which loadGame also does.
     */
    public static byte busyFlag;

    /**
     * Set to 1 by openEquipment and back to 0 by openMainMenu.
     */
    public byte selectFlag;

    /** 玩家金币数 */
    public int gold = 0;
    /** 灵魂点数 */
    public static int soulPoints = 0;

    /** 当前菜单项字符串列表 */
    public String[] menuItems;
    /**
     * Highlighted row in menuItems; -1 highlights nothing. moveMenuCursor wraps it at both ends
     * and drawNameList draws that row in the highlight colour.
     */
    public byte menuCursor = -1;

    /**
     * Together with isWaiting, this refuses saving from the system menu.
     */
    public static boolean firstRun = true;

    /**
     * Completion percentage drawn at the top right of the quest list, kept between 0 and 100 by
     * setMenuTab.
     */
    private byte progressPercent;
    /**
     * Skill last lit by learnSkill. While it is not -1, back in the skill tree returns to the
     * battle view through openMainMenu instead of to the system menu.
     */
    public static byte selectedSkill = -1;

    /**
     * Second skill queued by learnSkills; learned when the first animation finishes and
     * animRepeats is still above zero.
     */
    public static byte pendingSkill = -1;
    /**
     * How many light-up animations remain; paintSkills decrements it each time animTicks runs out.
     */
    public byte animRepeats = 0;
    /**
     * Frames left in the current light-up animation; counted down by paintSkills, not by
     * updateScreen.
     */
    public byte animTicks;

    /**
     * Character preview built lazily by drawPanel from the player's spriteContext. It is nulled in
     * loadGame and when leaving equipment, so it gets rebuilt for the current player.
     */
    public AnimatedSprite spriteAnim;

    /**
     * Maps ItemInventory.buttonFocus to the item group listed on the equipment screen; focus 2 and
     * 3 share group 2.
     */
    public final byte[] tierIndex = {0, 1, 2, 2};

    /** 当前装备下的属性值 */
    private static short[] baseStats;

    /** 预览更换装备后的属性值 */
    private static short[] previewStats;
    /**
     * Inventory index whose preview is in previewStats. -1 means none, so drawStatComparison shows
     * baseStats only.
     */
    private int lastHoverItem = -1;
    /**
     * Three colours per drawBar colour index, one for each pixel row of the bar.
     */
    public final int[][] panelColors = {{14489344, 16338748, 14489344}, {174016, 250591, 174016}, {11878911, 11878911, 11878911}};

    /** 当前显示的说明文本 */
    public String messageText;
    /**
     * Item key of the last item granted by rewardText, or -1 when the reward was gold or nothing
     * could be added.
     */
    public static int lastReward;
    /**
     * Loaded on first use by drawHead and then reused.
     */
    private Image headImage;
    /**
     * Loaded on first use by drawAim and then reused.
     */
    private Image aimImage;
    /**
     * Position reached by nextText; shared across all sections it is called with.
     */
    public byte textIndex = 0;
    /** 城市名横幅动画帧 */
    public byte mapFrame;
    /**
     * City names indexed by city id, as player.cityId and mapRegions entries are.
     */
    public String[] cityNames;
    /**
     * Text table from the "text" section; entries 0–6 become the first menu's items.
     */
    private String[] texts;
    public static String[] monsterNames;
    /**
     * Per city: x and y in map cells, then at indices 2–5 the neighbour city for each of the four
     * bindings in updateMapInput, -1 meaning none. A city with an empty row is not drawn.
     */
    public byte[][] mapCoords;
    /**
     * Per region, the city ids that belong to it; enterMap searches these for the player's city.
     */
    public byte[][] mapRegions;
    /** 当前显示的地区索引，-1 表示无 */
    public byte currentRegion = -1;
    /**
     * City under the map cursor; starts at the player's city and follows the neighbour links.
     */
    public byte currentCity;
    /**
     * Scroll offset that paintMap eases toward its target each frame.
     */
    public short mapOffsetX;
    public short mapOffsetY;
    /**
     * Height used to centre the current city vertically on the map.
     */
    public short mapHeight = 230;
    /**
     * City of the current main quest found during the last map draw, or -1; drawMapNode sets it.
     */
    public byte highlightCity;

    /**
     * Shared sprite sheet that initSprites loads from /data/ui/. The static sprite fields below
     * are sets 0, 1, 3, 4 and 7 of it, so every instance draws through the same objects.
     */
    public static GameContext spriteSheet;
    public static AnimatedSprite uiSprites;

    public static AnimatedSprite iconSprites;

    public static AnimatedSprite cursorSprite;

    public static AnimatedSprite effectSprite;

    public static AnimatedSprite bannerSprite;

    /**
     * Two intro layers: 0 is the scrolling background and 1 the foreground animation; null once
     * the intro ends.
     */
    public static AnimatedSprite[] introSprites;

    /**
     * Intro phase 0–3 while playing; -1 means no intro.
     */
    public byte introPhase = -1;

    /**
     * Frames since the intro began; drives background scroll and the white flashes.
     */
    public short introTicks = 0;

    /**
     * Last scroll direction (-1 up, 1 down, 0 none) set by updateKeys and cleared by drawArrows.
     */
    public byte scrollDir;

    public byte flags = 63;
    /** 当前显示的NPC头像索引，-1表示无 */
    public byte portraitId = -1;
    /**
     * Speaker name shown in a box above the dialog; null hides the box.
     */
    public String portraitText;
    /**
     * Cache of portrait images, so portraitId must be 0–5.
     */
    public Image[] thumbnails = new Image[6];

    /**
     * Equipment and skill bonus table of 18 entries. computeStats replaces it with a fresh array,
     * applySkillBonuses adds skill values into it, and refreshStats writes the weapon category
     * into 15 and slot index into 14.
     */
    public static short[] statBonuses = new short[18];

    /**
     * One level per skill, 0 meaning not learned and 3 the cap. It is replaced by the record array
     * in loadSkillsFile.
     */
    public static byte[] skillLevels = new byte[12];

    /**
     * Counts tickPeriodic calls up to 70.
     */
    public byte tickCounter;
    /**
     * 0 is item selection; a non-zero value selects the detail step of the upgrade or socket
     * screen.
     */
    private byte upgradeState = 0;
    /**
     * Selects which pairGroupIndices and altGroupIndices list the upgrade and socket screens use.
     */
    private byte upgradeSlot = 0;
    /**
     * Inventory index of the item chosen for upgrade or socketing.
     */
    private byte upgradeItem = 0;
    private byte upgradeItemKey = 0;
    /**
     * Cached upgrade preview rebuilt by paintUpgrade when null; updateUpgrade reads its material
     * counts.
     */
    private int[] equipPreview;

    /**
     * Result item key for each recipe, indexed by item key minus 18; -1 means the item cannot be
     * upgraded further.
     */
    public final byte[] upgradeResults = {20, 21, 22, 23, -1, -1, -1};
    /**
     * Tutorial script being run, or -1 when none; static-free but read by runScript each update.
     */
    public byte scriptIndex = -1;
    public byte scriptPos;
    /**
     * Frame counter for the script's wait step, or 1 once its popup is shown.
     */
    public short scriptWait;

    // 根据字符宽度计算每行字数、行宽与左边距
    private void layoutText() {
        // Whole characters that fit in 240 px, minus one for margin. For example, charWidth 16
        // gives 240 / 16 − 1 = 14 characters and a line width of 224.
        this.charsPerLine = (short) (240 / this.charWidth - 1);
        this.lineWidth = (short) (this.charsPerLine * this.charWidth);
        // The shift binds after the subtraction, so this centres the line. For example, (240 −
        // 224) >> 1 = 8.
        this.textLeft = (byte) (240 - this.lineWidth >> 1);
    }

    public GameScene(GameCanvas canvas) {
        this.canvas = canvas;
        // The text table loads before layoutText computes line metrics from charWidth.
        initFont();
        loadTexts();
        layoutText();
    }

    public final void loadTexts() {
        // loadAllData calls this again, so the value initMenus puts into texts[2] lasts only until
        // the game loads.
        this.texts = loadStrings("text");
    }

    /**
     * 注册主游戏所有菜单项，设置默认光标位置。
     */
    public final void initMenus() {
        try {
            // The app property's bytes, taken in the platform default encoding, are decoded again
            // as UTF-8. If that fails, the trace is printed and texts[2] keeps its loaded value.
            this.texts[2] = new String(this.canvas.midlet.getAppProperty("GameCenterName").getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        this.menuItems = new String[]{this.texts[0], this.texts[1], this.texts[2], this.texts[3], this.texts[4], this.texts[5], this.texts[6]};
        // Any Battle left from an earlier game is released before the menu shows.
        releasePlayer();
        this.cursorY = 0;
        // With no save data the cursor starts on the second column instead of the first.
        this.cursorX = (byte) (!this.canvas.noSaveData ? 0 : 1);
        this.canvas.playSoundEffect(0);
        this.canvas.resetToPromo();
    }

    public final void releasePlayer() {
        if (null != this.player) {
            this.player.release();
        }
        this.player = null;
    }

    public final void startGame() {
        accessRecord(0, null, 3);
        // menuScreen is used here before loadGame rebuilds it, so an earlier loadAllData must
        // already have created it.
        menuScreen.resetRecord();
        loadGame();
    }

    public final void loadGame() {
        // Loading redraws between steps; each step sets canvas.state to 21 and raises progress
        // only upward, so a higher value already set is kept.
        this.canvas.frameDelay = 70;
        System.gc();
        // The preview animation belongs to the old player's sprite context, so it is dropped and
        // rebuilt later by drawPanel.
        this.spriteAnim = null;
        this.canvas.state = 21;
        if (this.canvas.progress < 10) {
            this.canvas.progress = 10;
        }
        this.canvas.requestRepaint();
        this.canvas.state = 21;
        if (this.canvas.progress < 20) {
            this.canvas.progress = 20;
        }
        this.canvas.requestRepaint();
        // Order matters. loadAllData builds menuScreen and the tables. reloadState then reads the
        // save records, including socket slots and skill levels. updateBattleStats needs both of
        // those, so it runs only after Battle exists and loadHero has filled the hero.
        loadAllData();
        this.canvas.state = 21;
        if (this.canvas.progress < 30) {
            this.canvas.progress = 30;
        }
        this.canvas.requestRepaint();
        reloadState();
        // Inventory indices are rebuilt after the inventory record is read into ItemInventory.
        ItemInventory.resetIndices();
        System.gc();
        this.canvas.state = 21;
        if (this.canvas.progress < 40) {
            this.canvas.progress = 40;
        }
        this.canvas.requestRepaint();
        // Battle is created only after the tables and save records are in place, because loadHero
        // and updateBattleStats fill Battle.hero.
        this.player = new Battle(this);
        loadHero();
        updateBattleStats();
        this.canvas.state = 21;
        if (this.canvas.progress < 80) {
            this.canvas.progress = 80;
        }
        this.canvas.requestRepaint();
        System.gc();
        // Clears Battle.saveRequest, the cursors and the scroll position left from the menus.
        resetGameMenu();
        resetBusy();
        // Starts the city-name banner played by tickCityBanner.
        this.mapFrame = 1;
        // The battle is started and then resumed only after the final record call, with input
        // cleared so keys pressed while loading are not acted on.
        this.player.start();
        this.canvas.state = 21;
        if (this.canvas.progress < 90) {
            this.canvas.progress = 90;
        }
        this.canvas.requestRepaint();
        accessRecord(0, null, 4);
        GameCanvas.clearInput();
        this.player.resume();
        this.canvas.state = 21;
        if (this.canvas.progress < 100) {
            this.canvas.progress = 100;
        }
        this.canvas.requestRepaint();
    }

    public final void saveGame() {
        // Record numbers written: 9 by saveQuestState, 4 by saveInventoryBlock, 5 by saveHero and 7
        // by saveSkillsFile. reloadState reads 4, 9 and 7, and loadHero reads 5.
        this.player.saveProgress();
        saveQuestState();
        this.player.saveObjects();
        saveInventoryBlock();
        saveHero();
        saveSkillsFile();
        // The same accessRecord(0, null, 4) call also ends loadGame.
        accessRecord(0, null, 4);
    }

    /**
     * 按画面状态更新逻辑，并推进帧计数与脚本。
     */
    public final void updateScreen() {
        switch (screenState) {
            case -10:
                this.player.update();
                break;
            case 100:
                // The first frame only advances the step, so paintScreen shows the wait notice
                // once before the blocking save runs on the next frame.
                if (this.subState == 0) {
                    this.subState = 1;
                    break;
                } else if (this.subState == 1) {
                    saveGame();
                    GameCanvas.clearInput();
                    this.subState = 2;
                    break;
                } else if (isConfirmPressed()) {
                    this.subState = 0;
                    openMainMenu();
                    GameCanvas.clearInput();
                    break;
                }
                break;
            case 120:
                menuScreen.update();
                break;
            default:
                break;
        }
        // frameCount stays bounded by wrapping after 10000; callers only use it for modulo
        // blinking or counting from a reset.
        if (this.frameCount > 10000) {
            this.frameCount = 0;
        } else {
            this.frameCount++;
        }
        // The tutorial script steps on every update, whatever screen is shown.
        runScript();
    }

    /**
     * 按画面状态绘制屏幕。
     */
    public final void paintScreen(Graphics graphics) {
        // Helper draw methods read this field instead of taking a Graphics argument.
        this.graphics = graphics;
        DirectUtils.getDirectGraphics(graphics);
        switch (screenState) {
            case -12:
                paintMap();
                break;
            case -10:
                this.player.paint(graphics);
                this.frameCount++;
                break;
            case 25:
                paintInventory();
                break;
            case 26:
                paintTrade();
                break;
            case 35:
                paintEquipment();
                break;
            case 60:
                paintMoves();
                break;
            case 70:
                paintSkills();
                break;
            case 81:
                paintEnchant();
                break;
            case 82:
                paintReforge();
                break;
            case 99:
                // The system menu is drawn over the live battle scene.
                this.player.paint(graphics);
                paintCityMap();
                break;
            case 100:
                // Steps 0 and 1 show only the wait notice; step 2 shows the battle behind the
                // completion notice.
                if (this.subState <= 1) {
                    drawNotice("Đang lưu, xin vui lòng chờ đợi");
                } else {
                    this.player.paint(graphics);
                    drawNotice("Lưu hoàn tất");
                }
                paintBottomBar();
                break;
            case 101:
                paintQuests();
                break;
            case 120:
                menuScreen.paint();
                break;
            default:
                break;
        }
        // Drawn after every screen so it sits above all of them.
        paintOverlay();
    }

    public final void resetBusy() {
        busyFlag = 0;
    }

    public final boolean isIdle() {
        return busyFlag == 0;
    }

    public static final boolean isWaiting() {
        return busyFlag == 1;
    }

    public final void setBusy() {
        busyFlag = 1;
    }

    public final void openSystemMenu() {
        // Pauses sound and the battle and opens the system menu on its fourth column, where trade,
        // save, sound and delete live.
        this.popupState = 0;
        this.canvas.stopSound();
        this.player.pause();
        ItemInventory.resetCursor();
        ItemInventory.resetIndices();
        screenState = 99;
        this.cursorX = 3;
        this.cursorY = 0;
        resetView();
        this.canvas.updateSoundLabel();
        this.menuCursor = -1;
    }

    public final void returnToMain() {
        this.menuCursor = -1;
        resetView();
        screenState = 99;
        resetMenuState();
        // The filtered side-quest list is dropped here; setMenuTab rebuilds it when the side tab
        // is opened.
        GameData.takenSideQuests = null;
    }

    /**
     * 绘制主菜单：上方为分类图标，下方为当前分类的菜单项。
     */
    private void paintCityMap() {
        // Paints the system menu: a header frame per column, one icon per menu title, and the rows
        // of the selected column.
        drawSpriteAnim();
        uiSprites.drawFrame(this.graphics, 15, 120, 160, 0);
        drawArrowPair(120, 80, 76);
        // Header frame 41 + cursorX belongs to the selected column.
        uiSprites.drawFrame(this.graphics, 41 + this.cursorX, 0, 0, 0);
        drawTitle(41 + this.cursorX);
        for (int i = 0; i < GameData.menuTitles.length; i++) {
            // Column icons sit 34 px apart from x 55. For example, column 2 sits at x 123.
            iconSprites.drawFrame(this.graphics, 78 + i, 55 + (i * 34), 67, 0);
        }
        // The column cursor is visible on 2 of every 4 frames.
        if (this.frameCount % 4 < 2) {
            uiSprites.drawFrame(this.graphics, 13, 55 + (this.cursorX * 34), 67, 0);
        }
        for (int item = 0; item < GameData.menuItems[this.cursorX].length; item++) {
            // Rows stack 30 px apart from y 120; only the row matching cursorY is drawn selected.
            drawMenuItem(item == this.cursorY, this.cursorX, item, 120, 120 + (item * 30));
        }
        paintBottomBar();
        paintTopBar();
    }

    public final void drawMenuItem(boolean bSel, int menuIdx, int itemIdx, int x, int y) {
        if (bSel) {
            // The colour is set before the frame and label, so drawText draws the label in it.
            this.graphics.setColor(64767);
        } else {
            this.graphics.setColor(0);
        }
        uiSprites.drawFrame(this.graphics, 16, x, y, 0);
        drawText(this.graphics, GameData.menuItems[menuIdx][itemIdx], x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * 处理主菜单按键。
     */
    public final void handleMainSelect() {
        if (isConfirmPressed()) {
            // cursorX picks the column and cursorY the row within it.
            switch (this.cursorX) {
                case 0:
                    switch (this.cursorY) {
                        case 0:
                            enterMap(true);
                            break;
                        case 1:
                            openMenu(0);
                            break;
                        case 2:
                            // Opens the canvas's own main menu, with returnState 99 so leaving it
                            // comes back to this system menu.
                            this.canvas.state = 60;
                            this.canvas.showMainMenu();
                            this.returnState = 99;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (this.cursorY) {
                        case 0:
                            openEquipment();
                            break;
                        case 1:
                            openInventory();
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (this.cursorY) {
                        case 0:
                            openMoves();
                            break;
                        case 1:
                            openSkills();
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (this.cursorY) {
                        case 0:
                            resetCursor();
                            // The trade screen opens on tab 15, with returnState recorded by
                            // openTrade as 99.
                            openTrade(15);
                            break;
                        case 1:
                            // Saving is refused while waiting on the first run, when the player
                            // disallows menus, or in city 70.
                            if ((isWaiting() && firstRun) || !this.player.menuAllowed || this.player.cityId == 70) {
                                showPopup("Không có lưu trữ", 0);
                                return;
                            }
                            // The save is requested through Battle.saveRequest and the battle view
                            // takes over; returnState 99 marks the screen to come back to.
                            Battle.saveRequest = 16;
                            screenState = -10;
                            this.returnState = 99;
                            break;
                        case 2:
                            this.canvas.toggleSound();
                            break;
                        case 3:
                            if (askConfirm("Xóa bản lưu trước đó, tiếp tục ?")) {
                                // Only after the player agrees does the canvas switch to state 61.
                                this.canvas.state = 61;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (isBackPressed()) {
            // Back drops the item list and returns to the battle view.
            this.menuItems = null;
            openMainMenu();
        } else {
            // Passes the column count (menu titles) and the row count of the selected column.
            handleMenuNav(GameData.menuTitles.length, GameData.menuItems[this.cursorX].length, 17, 1, 0, 10);
        }
        // Records the scroll direction for the arrow sprites after any navigation.
        updateKeys();
    }

    /**
     * 打开任务列表。
     */
    public final void openMenu(int tab) {
        // Clearing the cached text makes showMessage lay out the first quest description afresh.
        this.messageText = "";
        resetCursor();
        // updateQuests uses this to choose between the battle view and the system menu on back.
        this.returnState = screenState;
        screenState = 101;
        this.frameCount = 0;
        setMenuTab(tab);
    }

    private void setMenuTab(int tab) {
        if (tab == 1) {
            // The side-quest list must be rebuilt first, since the row count and percentage below
            // read takenSideQuestStates.
            buildSideQuestList();
        }
        // cursorX doubles as the tab: 0 for main quests, 1 for side quests.
        this.cursorX = (byte) tab;
        if (this.cursorX == 0) {
            // When mainQuestProgress is 0, cursorY and scrollTop become -1. paintQuests then draws no
            // rows, and showMessage is skipped because bx is 0.
            this.cursorY = (byte) Math.min(GameData.mainQuestProgress - 1, GameData.mainQuests.length - 1);
            // The list is scrolled so the newest main quest is the top row and selected.
            this.scrollTop = this.cursorY;
        } else {
            this.cursorY = 0;
            this.scrollTop = 0;
        }
        if (tab == 0) {
            // The result is a percentage of the table minus one entry. For example, mainQuestProgress 6
            // with 11 entries gives 5 × 100 / 10 = 50. The table needs at least two entries.
            this.progressPercent = (byte) ((Math.max(0, GameData.mainQuestProgress - 1) * 100) / (GameData.mainQuests.length - 1));
        } else {
            this.progressPercent = 0;
            for (int i = 0; i < GameData.takenSideQuestStates.length; i++) {
                // Counts taken side quests in state 2, the ones paintQuests marks as done.
                if (GameData.takenSideQuestStates[i] == 2) {
                    this.progressPercent = (byte) (this.progressPercent + 1);
                }
            }
            // For example, 3 done with 11 side quests gives 3 × 100 / 10 = 30.
            this.progressPercent = (byte) ((this.progressPercent * 100) / (GameData.sideQuests.length - 1));
        }
        if (this.progressPercent > 100) {
            // The cap applies when the count is larger than the table length minus one.
            this.progressPercent = 100;
        }
    }

    private void paintMoves() {
        drawSpriteAnim();
        uiSprites.drawFrame(this.graphics, 3, 120, 160, 0);
        drawTitle(3);
        // statBonuses[15] holds the weapon category and statBonuses[14] the weapon's slot index,
        // both set by refreshStats.
        uiSprites.drawFrame(this.graphics, 22 + statBonuses[15], 120, 160, 0);
        drawPanel(true);
        // Spreads the weapon's moves over 192 px. For example, 4 moves give 48 px, with icons at x
        // 41, 89, 137 and 185.
        int spacing = 192 / GameData.weaponMoves[statBonuses[14]].length;
        for (int i = 0; i < GameData.weaponMoves[statBonuses[14]].length; i++) {
            iconSprites.drawFrame(this.graphics, GameData.moveIconFrames[GameData.weaponMoves[statBonuses[14]][i]], 41 + (i * spacing), 142, 0);
        }
        // The cursor sits 21 px right of the selected icon and 12 px lower.
        uiSprites.drawFrame(this.graphics, 17, 62 + (this.cursorX * spacing), 154, 0);
        // Shows the selected move's description; it is laid out only when the text changes.
        showMessage("#黑" + GameData.skillDescriptions[GameData.weaponMoves[statBonuses[14]][this.cursorX]], 17, 228, 207, 71);
        paintTopBar();
    }

    private void updateMoves() {
        if (isBackPressed()) {
            returnToMain();
        } else {
            // One row, with one column per move of the equipped weapon.
            handleMenuNav(GameData.weaponMoves[statBonuses[14]].length, 1, 17, 1, 1, 10);
        }
    }

    private void openMoves() {
        // Opens the moves screen with the cursor reset to the first move.
        resetCursor();
        screenState = 60;
    }

    /**
     * 学会技能并在技能树中播放点亮动画。
     */
    public final void learnSkill(int skill) {
        // Marks the skill as learned at level 1 and plays the light-up animation on its cell.
        selectedSkill = (byte) skill;
        skillLevels[skill] = 1;
        // Bonuses and skill switches are recomputed so the new level-1 skill takes effect at once.
        applySkillBonuses();
        refreshStats();
        this.cursorX = 2;
        this.cursorY = 1;
        openSkills();
        // Puts the cursor on the learned cell. For example, skill 6 is column 2, row 1.
        this.cursorX = (byte) (selectedSkill % 4);
        this.cursorY = (byte) (selectedSkill / 4);
        // For ten painted frames: frames 10–6 show the locked overlay, and frames 5–1 flash white
        // on even counts.
        this.animTicks = 10;
    }

    public final void learnSkills(int firstSkill, int secondSkill, int cnt) {
        // cnt counts the animations to play. secondSkill is learned when the animation of
        // firstSkill ends. An out-of-range secondSkill means there is none, so one fewer repeat is played.
        this.animRepeats = (byte) cnt;
        // For example, learnSkills(3, 5, 2) lights skill 3 and then skill 5. learnSkills(3, 12, 2)
        // lights only skill 3, because 12 is past the 12-entry table.
        if (secondSkill >= skillLevels.length) {
            pendingSkill = -1;
            this.animRepeats = (byte) (this.animRepeats - 1);
        } else {
            pendingSkill = (byte) secondSkill;
        }
        learnSkill(firstSkill);
    }

    /** 绘制技能树（4列3行）。 */
    private void paintSkills() {
        drawSpriteAnim();
        uiSprites.drawFrame(this.graphics, 1, 120, 160, 0);
        drawTitle(1);
        int skill = 0;
        int col = 0;
        int row = 0;
        // Twelve cells, four per row, 43 px across and 62 px down from (64, 42). For example,
        // skill 5 is column 1, row 1, at (107, 104).
        while (skill < 12) {
            if (col >= 4) {
                col = 0;
                row++;
            }
            iconSprites.drawFrame(this.graphics, 52 + skill, 64 + (col * 43), 42 + (row * 62), 0);
            // Unlearned skills are covered by the lock overlay.
            if (skillLevels[skill] <= 0) {
                cursorSprite.drawFrame(this.graphics, 0, 64 + (col * 43), 42 + (row * 62), 0);
            }
            // Level badge frame 31 + level, drawn at the cell's lower right.
            uiSprites.drawFrame(this.graphics, 31 + skillLevels[skill], 64 + (col * 43) + 20, 42 + (row * 62) + 23, 0);
            uiSprites.drawFrame(this.graphics, 55, 64 + (col * 43) + 23, 42 + (row * 62) + 19, 0);
            skill++;
            col++;
        }
        // The light-up animation advances in paint, so its speed follows the paint rate.
        if (this.animTicks > 0) {
            if (this.animTicks > 5) {
                cursorSprite.drawFrame(this.graphics, 0, 64 + (this.cursorX * 43), 42 + (this.cursorY * 62), 0);
            } else if (this.animTicks % 2 == 0) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(64 + (this.cursorX * 43) + 1, 42 + (this.cursorY * 62) + 1, 25, 25);
            }
            this.animTicks = (byte) (this.animTicks - 1);
            if (this.animTicks == 0) {
                // When a run ends one repeat is used up; if any remain, pendingSkill is learned,
                // which restarts animTicks at 10.
                this.animRepeats = (byte) (this.animRepeats - 1);
                if (this.animRepeats != 0) {
                    learnSkill(pendingSkill);
                }
            }
        }
        uiSprites.drawFrame(this.graphics, 17, 64 + (this.cursorX * 43) + 26, 42 + (this.cursorY * 62) + 13, 0);
        // Selected cell back to a skill index. For example, row 2, column 3 gives 11.
        int index = (this.cursorY * 4) + this.cursorX;
        // skillLevelTexts has one text per level, so each row needs entries for levels 0–3.
        showMessage("#黑" + GameData.skillLevelTexts[index][skillLevels[index]], 16, 219, 209, 70);
        paintSoulPoints();
        paintBottomBar();
        paintTopBar();
    }

    /**
     * 处理技能树按键：确认后消耗灵魂点数升级技能。
     */
    private void updateSkills() {
        if (isBackPressed()) {
            // After a learn animation, back goes to the battle view instead of the system menu.
            if (selectedSkill == -1) {
                returnToMain();
            } else {
                selectedSkill = -1;
                openMainMenu();
            }
        } else if (isConfirmPressed()) {
            byte skill = (byte) ((this.cursorY * 4) + this.cursorX);
            // Level 0 (not learned) ignores confirm. Level 3 is the cap. Levels 1–2 can be raised,
            // costing skillRequiredLevels as the stats[1] threshold and skillSoulCosts as soul points, both
            // at column level - 1.
            if (skillLevels[skill] == 0 || skillLevels[skill] > 2) {
                if (skillLevels[skill] >= 3) {
                    showPopup("Hạng mục đã đầy!", 0);
                }
            } else if (Battle.hero.stats[1] < GameData.skillRequiredLevels[skill][skillLevels[skill] - 1]) {
                showPopup("Không đủ cấp", 0);
            } else if (soulPoints < GameData.skillSoulCosts[skill][skillLevels[skill] - 1]) {
                showNoSoulPoints();
            } else if (askConfirm("Nâng cấp kỹ năng?")) {
                // The cost is taken before the level rises, because its column comes from the old
                // level.
                soulPoints -= GameData.skillSoulCosts[skill][skillLevels[skill] - 1];
                skillLevels[skill] = (byte) (skillLevels[skill] + 1);
                showPopup(GameData.skillNames[skill] + " Quảng bá" + skillLevels[skill] + " Cấp", 0);
                applySkillBonuses();
                refreshStats();
            }
        } else {
            // The skill tree is four columns by three rows.
            handleMenuNav(4, 3, 17, 1, 1, 10);
        }
    }

    private void openSkills() {
        // Opens the skill tree with the cursor reset to the first cell.
        resetCursor();
        screenState = 70;
    }

    /**
     * 绘制角色预览动画。
     */
    private void drawPanel(boolean shop) {
        // Built on first draw from the current player's spriteContext at (120, 80).
        if (this.spriteAnim == null) {
            GameContext context = this.player.spriteContext;
            this.spriteAnim = new AnimatedSprite(context, 0, 3, 120, 80, 0);
        }
        // The action changes only when the current one finishes. In the moves screen the
        // highlighted move's animation plays from weaponAnims[1][weapon slot][cursorX]; elsewhere
        // action 3 plays.
        if (this.spriteAnim.isDone()) {
            byte idx;
            if (shop) {
                idx = this.player.weaponAnims[1][statBonuses[14]][this.cursorX];
            } else {
                idx = 3;
            }
            this.spriteAnim.setAction(idx);
        }
        this.spriteAnim.update();
        this.spriteAnim.draw(this.graphics, 0, 0, 0);
    }

    private void paintEquipment() {
        drawSpriteAnim();
        // Action state 0 shows the socket overview with the focused socket's item text; otherwise
        // the item list for the focused socket's group is shown.
        if (ItemInventory.actionState == 0) {
            uiSprites.drawFrame(this.graphics, 4, 120, 160, 0);
            drawPanel(false);
            ItemInventory.drawSockets(this.graphics);
            showItemText(ItemInventory.socketSlots[ItemInventory.buttonFocus], 12, 200, 212, 92);
        } else {
            uiSprites.drawFrame(this.graphics, 5, 120, 160, 0);
            drawPanel(false);
            ItemInventory.drawSockets(this.graphics);
            ItemInventory.drawList(this.graphics, new byte[]{this.tierIndex[ItemInventory.buttonFocus]}, 3);
            drawScrollBar(223, 209, 3, 78, ItemInventory.selectedRow, ItemInventory.visibleCount);
        }
        drawTitle(4);
        // Six stats in two columns at x 110 and 222, on rows y 136, 159 and 182.
        drawStatComparison(110, 222, 136, 159, 182);
        paintBottomBar();
        paintTopBar();
    }

    private void updateEquipment() {
        if (ItemInventory.actionState == 0) {
            // Leaving the socket overview recomputes stats so the final equipment applies, and
            // drops the preview sprite.
            if (GameCanvas.isPressed(524288)) {
                updateBattleStats();
                this.spriteAnim = null;
                returnToMain();
                return;
            }
            ItemInventory.handleButtonInput();
            return;
        }
        // Before a list confirm reaches handleConfirm, two checks run: the item's required level,
        // and whether slots[...][2] already places it in a socket.
        if (GameCanvas.isPressed(393248) && ItemInventory.visibleCount > 0) {
            if (!ItemInventory.meetsRequiredLevel(Battle.hero.stats[1])) {
                showPopup("Chưa đủ cấp không thể trang bị", 0);
                return;
            }
            if (ItemInventory.slots[ItemInventory.visibleIndices[ItemInventory.selectedRow]][2] != -1) {
                showPopup("Đã trang bị", 0);
                return;
            }
        }
        if (ItemInventory.handleConfirm()) {
            // When handleConfirm reports a change, stats and the player's shown equipment are
            // refreshed.
            updateBattleStats();
            this.player.refreshEquipment();
        }
    }

    private void openEquipment() {
        // Opens the equipment screen on the socket overview, with the cursor reset and no menu row
        // highlighted.
        ItemInventory.resetSelection();
        screenState = 35;
        resetCursor();
        this.selectFlag = 1;
        this.menuCursor = -1;
    }

    /**
     * 绘制属性比较：有预览装备时，用颜色和箭头标出升降。
     */
    private void drawStatComparison(int x1, int x2, int y1, int y2, int y3) {
        if (ItemInventory.actionState == 1) {
            // The preview is recomputed only when the hovered item changes, not on every frame.
            if (ItemInventory.visibleCount > 0 && ItemInventory.visibleIndices[ItemInventory.selectedRow] != this.lastHoverItem) {
                this.lastHoverItem = ItemInventory.visibleIndices[ItemInventory.selectedRow];
                if (this.lastHoverItem != -1) {
                    previewItem(this.lastHoverItem, ItemInventory.buttonFocus);
                }
            }
            if (ItemInventory.visibleCount == 0) {
                this.lastHoverItem = -1;
            }
        }
        // Pairs of (x, y) for six stats: stat 0 at (x1, y1), stat 1 at (x2, y1), stat 2 at (x1,
        // y2), and so on.
        int[] positions = {x1, y1, x2, y1, x1, y2, x2, y2, x1, y3, x2, y3};
        for (int stat = 0; stat < (positions.length >> 1); stat++) {
            int colour = 9;
            if (ItemInventory.actionState == 1 && this.lastHoverItem != -1) {
                // A higher preview shows colour 10 with up-arrow frame 29, a lower one colour 11
                // with frame 30, 7 px right of the number. Equal values keep colour 9.
                if (previewStats[stat] > baseStats[stat]) {
                    colour = 10;
                    uiSprites.drawFrame(this.graphics, 29, positions[stat << 1] + 7, positions[(stat << 1) + 1], 0);
                } else if (previewStats[stat] < baseStats[stat]) {
                    colour = 11;
                    uiSprites.drawFrame(this.graphics, 30, positions[stat << 1] + 7, positions[(stat << 1) + 1], 0);
                }
                drawNumber(String.valueOf(previewStats[stat]), positions[stat << 1], positions[(stat << 1) + 1], 1, colour);
            } else {
                drawNumber(String.valueOf(baseStats[stat]), positions[stat << 1], positions[(stat << 1) + 1], 1, 9);
            }
        }
    }

    public static final void updateBattleStats() {
        // bEffect is true, so the bonus table fills with the equipment's special effects for
        // combat.
        baseStats = computeStats(buildBaseStats(), ItemInventory.socketSlots, true);
        // Stat order in baseStats: max HP, attack, max MP, attack again, a base of 3, defense.
        // They are copied into hero.stats 16, 17, 14, 6, 19 and 18.
        Battle.hero.stats[16] = baseStats[0];
        Battle.hero.stats[17] = baseStats[1];
        Battle.hero.stats[14] = baseStats[2];
        Battle.hero.stats[6] = baseStats[3];
        Battle.hero.stats[19] = baseStats[4];
        Battle.hero.stats[18] = baseStats[5];
        // Skill bonuses go on after the equipment totals, and refreshStats runs last so the skill
        // switches use the new weapon.
        applySkillBonuses();
        refreshStats();
    }

    private void previewItem(int item, int slot) {
        // The copy keeps the real sockets untouched while one slot is swapped for the hovered
        // item.
        int[] slots = copyInts(ItemInventory.socketSlots);
        slots[slot] = item;
        previewStats = computeStats(buildBaseStats(), slots, false);
        // Adds skill 2 to stat 4 as applySkillBonuses does for baseStats, so the compared values
        // match.
        if (skillLevels[2] != 0) {
            previewStats[4] = (short) (previewStats[4] + getSkillBonus(2));
        }
    }

    private static short[] buildBaseStats() {
        // Index 4 starts at a flat 3; indexes 1 and 3 both start from getAttack.
        return new short[]{Battle.hero.getMaxHp(), Battle.hero.getAttack(), Battle.hero.getMaxMp(), Battle.hero.getAttack(), 3, Battle.hero.getDefense()};
    }

    /**
     * 在基础属性上叠加所有装备效果，同时重置并累计技能加成表。
     */
    private static short[] computeStats(short[] base, int[] slots, boolean bEffect) {
        short[] bonus = new short[6];
        // statBonuses is replaced here on every call, previews included, so while previewing it
        // holds the preview's values until updateBattleStats runs again.
        statBonuses = new short[18];
        EquipSet.prepare(slots);
        for (int i = 0; i < slots.length; i++) {
            // -1 marks an empty socket and contributes nothing.
            if (slots[i] != -1) {
                applyEffects(ItemInventory.getEffectList(slots[i]), base, bonus, bEffect);
            }
        }
        short[] result = new short[6];
        for (int i = 0; i < 6; i++) {
            // Totals are cast to short. For example, base 100 with bonus 15 gives 115.
            result[i] = (short) (base[i] + bonus[i]);
        }
        return result;
    }

    // 效果列表按 (类型, 数值) 成对存放
    private static void applyEffects(short[] effects, short[] base, short[] bonus, boolean bApply) {
        // Reads pairs of type then value; an odd trailing entry would index past the end.
        for (int i = 0; i < effects.length; i += 2) {
            short type = effects[i];
            short val = effects[i + 1];
            switch (type) {
                // Types 0–5 add the value flat to the stat with the same index.
                case 0: bonus[0] += val; break;
                case 1: bonus[1] += val; break;
                case 2: bonus[2] += val; break;
                case 3: bonus[3] += val; break;
                case 4: bonus[4] += val; break;
                case 5: bonus[5] += val; break;
                // Types 6 and 7 add percent(base, val) of max HP or max MP.
                case 6: bonus[0] += percent(base[0], val); break;
                case 7: bonus[2] += percent(base[2], val); break;
                // Types 11 and 17 read effects[3], the value of the list's second pair, not this
                // pair's value.
                case 11: bonus[1] += percent(effects[3], 10); break;
                // Types 12, 13, 15 and 18–21 count only for real equipment, when bApply is true.
                // Types 14 and 16 apply in previews as well, and unknown types are ignored.
                case 12: if (bApply) { statBonuses[0] += 20; } break;
                case 13: if (bApply) { statBonuses[2] += 10; } break;
                case 14: bonus[4] += 15; break;
                case 15: if (bApply) { statBonuses[3] += 20; } break;
                case 16: statBonuses[5] += 5; break;
                case 17: bonus[5] += percent(effects[3], 10); break;
                case 18: if (bApply) { statBonuses[6] += 5; } break;
                case 19: if (bApply) { statBonuses[13] += 20; } break;
                case 20: if (bApply) { statBonuses[7] += 5; } break;
                case 21: if (bApply) { statBonuses[10] += 20; } break;
                default: break;
            }
        }
    }

    private void paintInventory() {
        drawSpriteAnim();
        uiSprites.drawFrame(this.graphics, 10, 120, 160, 0);
        drawTitle(10);
        // Tab highlight, 46 px per tab from x 50.
        uiSprites.drawFrame(this.graphics, 12, 50 + (ItemInventory.menuCursor * 46), 52, 0);
        paintBottomBar();
        paintTopBar();
        paintGoldLine();
        ItemInventory.drawSellList(this.graphics, ItemInventory.groupIndices[ItemInventory.menuCursor], 4);
        if (ItemInventory.visibleCount == 0) {
            return;
        }
        // With an empty list nothing below is drawn, so visibleIndices is not read.
        drawScrollBar(228, 91, 3, 101, ItemInventory.selectedRow, ItemInventory.visibleCount);
        showItemText(ItemInventory.visibleIndices[ItemInventory.selectedRow], 16, 225, 205, 72);
        if (ItemInventory.focusIndex == 1) {
            // The use panel shows current and maximum of stats 15/16 and 13/14 while an item
            // awaits confirmation.
            paintStats();
        }
    }

    private void paintStats() {
        uiSprites.drawFrame(this.graphics, 48, 120, 160, 0);
        // For example, 30 of 120 on a 68 px bar fills 17 px.
        drawBar(Battle.hero.stats[15], Battle.hero.stats[16], 86, 151, 68, 3, 0);
        drawBar(Battle.hero.stats[13], Battle.hero.stats[14], 86, 171, 68, 3, 1);
        drawNumber(String.valueOf(Battle.hero.stats[15]), 117, 148, 1, 12);
        drawNumber('/' + String.valueOf(Battle.hero.stats[16]), 117, 148, 0, 12);
        drawNumber(String.valueOf(Battle.hero.stats[13]), 117, 168, 1, 12);
        drawNumber('/' + String.valueOf(Battle.hero.stats[14]), 117, 168, 0, 12);
    }

    /**
     * 处理背包按键：选择物品后确认使用。
     */
    public final void updateInventory() {
        // focusIndex 0 browses the list; 1 waits to confirm using the selected item.
        if (ItemInventory.focusIndex == 0) {
            if (GameCanvas.isPressed(524288)) {
                returnToMain();
            } else if (GameCanvas.isPressed(393248) && ItemInventory.visibleCount != 0) {
                // Only items on the first tab can be used.
                if (ItemInventory.menuCursor != 0) {
                    return;
                }
                ItemInventory.focusIndex = 1;
            } else {
                ItemInventory.moveSelection(4, 4);
            }
        } else if (GameCanvas.isPressed(393248)) {
            // On success one copy is removed, since tradeQuantity = 1 doubles as the count.
            if (ItemInventory.useBuffItem(Battle.hero, ItemInventory.getItemKey(ItemInventory.visibleIndices[ItemInventory.selectedRow]))) {
                ItemInventory.focusIndex = 0;
                ItemInventory.tradeQuantity = 1;
                discardItem(ItemInventory.visibleIndices[ItemInventory.selectedRow], ItemInventory.tradeQuantity);
                return;
            }
            // When the item has no effect, focus stays on the use panel.
            showPopup("Không sử dụng", 0);
        } else if (GameCanvas.isPressed(524288)) {
            ItemInventory.focusIndex = 0;
        }
    }

    public final void openInventory() {
        ItemInventory.resetSelection();
        resetCursor();
        ItemInventory.resetIndices();
        screenState = 25;
        this.menuCursor = -1;
    }

    /** 绘制横向数值条，颜色 0 在低于一半时闪烁白色。 */
    public final void drawBar(int cur, int max, int x, int y, int width, int rows, int colorIdx) {
        // A zero maximum draws nothing, which keeps the division below safe.
        if (max == 0) {
            return;
        }
        int w = cur * width / max;
        // Colour 0 below half its maximum flashes white on 2 of every 6 frames.
        if (colorIdx == 0 && cur < max / 2 && this.frameCount % 6 < 2) {
            for (int r = 0; r < rows; r++) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(x, y + r, w, 1);
            }
            return;
        }
        for (int r = 0; r < rows; r++) {
            this.graphics.setColor(this.panelColors[colorIdx][r]);
            this.graphics.fillRect(x, y + r, w, 1);
        }
    }

    private void paintTrade() {
        drawSpriteAnim();
        uiSprites.drawFrame(this.graphics, 11, 120, 160, 0);
        drawTitle(11);
        // Tab highlight, 90 px per tab from x 72: tab 0 buys and tab 1 sells.
        uiSprites.drawFrame(this.graphics, 12, 72 + (ItemInventory.menuCursor * 90), 61, 0);
        paintGoldLine();
        if (ItemInventory.menuCursor == 0) {
            // Buying lists the current tab's items; selling lists the inventory group at index 4.
            ItemInventory.drawIconList(this.graphics, ItemInventory.getCurrentTabItems(), 4);
            drawScrollBar(228, 91, 3, 101, ItemInventory.selectedRow, ItemInventory.getCurrentTabItems().length);
            showTabItemText(ItemInventory.getSelectedTabItem(), 16, 225, 205, 72);
            if (ItemInventory.focusIndex == 1) {
                drawTradeTotal(ItemInventory.tradeQuantity, ItemInventory.getPrice(ItemInventory.getSelectedTabItem()));
            }
        } else {
            ItemInventory.drawSellList(this.graphics, ItemInventory.groupIndices[4], 4);
            if (ItemInventory.visibleCount == 0) {
                return;
            }
            drawScrollBar(228, 91, 3, 101, ItemInventory.selectedRow, ItemInventory.visibleCount);
            showItemText(ItemInventory.visibleIndices[ItemInventory.selectedRow], 16, 225, 205, 72);
            if (ItemInventory.focusIndex == 1) {
                drawTradeTotal(ItemInventory.tradeQuantity, ItemInventory.getCostOfSlot(ItemInventory.visibleIndices[ItemInventory.selectedRow]));
            }
        }
        paintBottomBar();
        paintTopBar();
    }

    /** 绘制数量与总价。 */
    public final void drawTradeTotal(int quantity, int unitPrice) {
        // The total is computed while painting. For example, quantity 3 at unit price 50 gives
        // 150. updateTrade reads this same tradeTotal, so the amount charged or paid is the one
        // last drawn in the confirm panel.
        ItemInventory.tradeTotal = quantity * unitPrice;
        uiSprites.drawFrame(this.graphics, 14, 120, 160, 0);
        drawNumber(String.valueOf(quantity), 130, 153, 1, 11);
        drawNumber(String.valueOf(ItemInventory.tradeTotal), 132, 180, 1, 11);
    }

    /** 绘制金币数。 */
    public final void paintGoldLine() {
        drawNumber(String.valueOf(this.gold), 155, 30, 0, 11);
    }

    public final void updateTrade() {
        if (ItemInventory.focusIndex == 0) {
            if (GameCanvas.isPressed(524288)) {
                // Opened from the system menu, back returns there; otherwise it goes back to the
                // battle view.
                if (this.returnState == 99) {
                    returnToMain();
                    return;
                }
                backToTitle();
                return;
            }
            if (GameCanvas.isPressed(393248)) {
                // Selling needs a selected item, and items in a socket cannot be sold.
                if (ItemInventory.menuCursor == 1 && ItemInventory.visibleCount == 0) {
                    return;
                }
                if (ItemInventory.menuCursor == 1 && ItemInventory.slots[ItemInventory.visibleIndices[ItemInventory.selectedRow]][2] != -1) {
                    showPopup("Đang trang bị không thể bán", 0);
                    return;
                }
                // Opens the quantity panel at one; drawTradeTotal then computes the total shown.
                ItemInventory.focusIndex = 1;
                ItemInventory.tradeQuantity = 1;
                return;
            }
            // Rows come from the tab's list when buying and from the filtered inventory when
            // selling.
            ItemInventory.navigate(2, ItemInventory.menuCursor == 0 ? ItemInventory.getCurrentTabItems().length : ItemInventory.visibleCount, 4);
            return;
        }
        if (GameCanvas.isPressed(393248)) {
            if (ItemInventory.menuCursor != 0) {
                // Selling credits the total shown in the panel, then removes tradeQuantity copies of
                // the selected item.
                this.gold += ItemInventory.tradeTotal;
                ItemInventory.focusIndex = 0;
                discardItem(ItemInventory.visibleIndices[ItemInventory.selectedRow], ItemInventory.tradeQuantity);
                return;
            }
            // Buying checks gold against the total last drawn in the panel.
            if (this.gold < ItemInventory.tradeTotal) {
                showNotEnoughMoney();
                return;
            }
            ItemInventory.focusIndex = 0;
            if (giveReward(ItemInventory.getSelectedTabItem(), ItemInventory.tradeQuantity)) {
                // Gold is taken only when giveReward manages to add the item, so a full inventory
                // costs nothing.
                this.gold -= ItemInventory.tradeTotal;
            }
        } else {
            if (GameCanvas.isPressed(524288)) {
                ItemInventory.focusIndex = 0;
                return;
            }
            // The quantity is bounded by getStackLimit when buying and by getCount when selling.
            ItemInventory.changeQuantity(ItemInventory.menuCursor == 0 ? ItemInventory.getStackLimit(ItemInventory.getSelectedTabItem()) : ItemInventory.getCount(ItemInventory.visibleIndices[ItemInventory.selectedRow]));
        }
    }

    // 移除物品后修正选中行与滚动位置
    public final void discardItem(int item, int count) {
        ItemInventory.reduceCount(item, count);
        // When the selected row is no longer below visibleCount, as when the last row's item is
        // used up, the row and scroll step back one.
        if (ItemInventory.selectedRow >= ItemInventory.visibleCount) {
            if (ItemInventory.selectedRow > 0) {
                ItemInventory.selectedRow--;
            }
            if (ItemInventory.scrollTop > 0) {
                ItemInventory.scrollTop--;
            }
        }
    }

    public final void openTrade(int tab) {
        // updateTrade uses the recorded screen to decide where back leads.
        this.returnState = screenState;
        ItemInventory.resetIndices();
        screenState = 26;
        this.menuCursor = -1;
        ItemInventory.currentTab = (byte) tab;
        // The tab list is cleared and the cursor reset for the new tab.
        ItemInventory.listItems = null;
        ItemInventory.resetCursor();
    }

    /**
     * 物品改变时重排说明文本，否则绘制已排好的文本。
     */
    private void showItemText(int slot, int x1, int y1, int x2, int y2) {
        // The first frame after a change only lays out the text and draws nothing; later frames
        // paint the laid-out box. -1 shows no text.
        if (ItemInventory.selectedSlot != slot) {
            ItemInventory.selectedSlot = slot;
            if (ItemInventory.selectedSlot != -1) {
                this.textRenderer.setText(ItemInventory.getSlotDescription(slot) + "#黑:" + ItemInventory.buildFullDescription(slot) + " ", x2, 14);
            }
        } else if (ItemInventory.selectedSlot != -1) {
            this.textRenderer.paintBox(this.graphics, x1, y1, y2, true);
        }
    }

    private void showTabItemText(int itemKey, int x1, int y1, int x2, int y2) {
        // Same caching as showItemText, keyed by item key through hoveredSlot.
        if (ItemInventory.hoveredSlot != itemKey) {
            ItemInventory.hoveredSlot = itemKey;
            if (ItemInventory.hoveredSlot != -1) {
                this.textRenderer.setText(ItemInventory.getColoredName(itemKey) + ":#黑" + ItemInventory.buildTooltip(itemKey) + " ", x2, 14);
            }
        } else if (ItemInventory.hoveredSlot != -1) {
            this.textRenderer.paintBox(this.graphics, x1, y1, y2, true);
        }
    }

    private void showMessage(String text, int x1, int y1, int x2, int y2) {
        // Layout is redone only when the text differs from the last one shown, so repeating the
        // same text only repaints.
        if (!text.equals(this.messageText)) {
            this.messageText = text;
            this.textRenderer.setText(text, x2, 11);
        } else {
            this.textRenderer.paintBox(this.graphics, x1, y1, y2, true);
        }
    }

    public final byte addGold(int amount) {
        // A negative amount shows the loss as a positive amount. The result is always 1.
        if (amount >= 0) {
            this.gold += amount;
            showPopup("Nhận tiền #2" + amount, 0);
            return 1;
        }
        this.gold += amount;
        showPopup("Mất tiền #2" + (-amount), 0);
        return 1;
    }

    public final boolean hasGold(int amount) {
        // Equal to the amount counts as enough.
        return this.gold >= amount;
    }

    public final boolean giveReward(int item, int count) {
        // 51 gives gold and 52 gives soul points, each at 10 per unit. For example, count = 3 gives
        // 30. A full inventory returns false.
        if (item == 51) {
            showPopup("Nhận tiền" + (count * 10), 2);
            this.gold += count * 10;
            return true;
        }
        if (item == 52) {
            showPopup("Bằng linh hồn" + (count * 10), 2);
            soulPoints += count * 10;
            return true;
        }
        int itemId = ItemInventory.addItem(item, count);
        if (itemId != -1) {
            showPopup("Nhận" + ItemInventory.getColoredName(item) + "#白×" + count, 2);
            return true;
        }
        showPopup(ItemInventory.getColoredName(item) + "Đã đầy", 2);
        return false;
    }

    public final String rewardText(int groupIdx, int amount) {
        if (groupIdx == 51) {
            // For example, amount 10 gives 20 plus random(0, 3). lastReward -1 means no item icon.
            int gain = (amount * 2) + random(0, 3);
            this.gold += gain;
            lastReward = -1;
            return "Nhận tiền" + gain;
        }
        // Marks the inventory for refresh before the item is added.
        ItemInventory.pendingRefresh = true;
        int itemId = ItemInventory.addItem(groupIdx, 1);
        if (itemId != -1) {
            // lastReward holds the item key so the reward can be shown with its icon.
            lastReward = ItemInventory.getItemKey(itemId);
            return ItemInventory.getName(groupIdx);
        }
        lastReward = -1;
        return ItemInventory.getName(groupIdx) + "Đã đầy";
    }

    public final void moveMenuCursor() {
        // Wraps at both ends. For example, with 7 items, moving past 6 returns to 0.
        if (GameCanvas.isPressed(16640)) {
            this.menuCursor = (byte) (this.menuCursor + 1);
            if (this.menuCursor >= this.menuItems.length) {
                this.menuCursor = 0;
            }
        } else if (GameCanvas.isPressed(8196)) {
            this.menuCursor = (byte) (this.menuCursor - 1);
            if (this.menuCursor < 0) {
                this.menuCursor = (byte) (this.menuItems.length - 1);
            }
        }
    }

    /**
     * 按画面状态分发按键处理；弹窗显示时先处理弹窗。
     */
    public final void updateMain() {
        // A modal popup takes all input: confirm closes it once popupBox is ready, and every key
        // is cleared either way.
        if (this.popupState > 5) {
            if (isConfirmPressed() && this.popupBox.isReady()) {
                confirmPopup();
            }
            GameCanvas.clearInput();
            return;
        }
        // In a popup mode, back cancels the popup without reaching the screen.
        if (this.popupMode != 0 && isBackPressed()) {
            this.popupMode = 0;
            this.popupState = 0;
            return;
        }
        switch (screenState) {
            case -12:
                updateMapInput();
                return;
            case -10:
                this.player.handleInput();
                return;
            case 25:
                updateInventory();
                return;
            case 26:
                updateTrade();
                return;
            case 35:
                updateEquipment();
                return;
            // Screen 46 takes no input here.
            case 46:
                return;
            case 60:
                updateMoves();
                return;
            case 70:
                updateSkills();
                return;
            case 81:
                updateEnchant();
                return;
            case 82:
                updateGemChoice();
                return;
            case 99:
                handleMainSelect();
                return;
            case 101:
                updateQuests();
                return;
            case 120:
                menuScreen.handleInput();
                break;
            default:
                break;
        }
    }

    /** 存档记录4：背包数据 */
    private void saveInventoryBlock() {
        try {
            // A failure while saving prints its trace and leaves the old record as it was.
            accessRecord(4, ItemInventory.saveState(), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 读档记录4：背包数据 */
    private void loadInventoryBlock() {
        // Record 4 must match the layout ItemInventory.saveState writes.
        ItemInventory.loadState(accessRecord(4, null, 1));
    }

    public final void writeUnit(ByteArrayOutputStream dos, Unit u) {
        try {
            // Layout: classId byte, spawnDelay byte, then the stats bytes. write(int) keeps only
            // the low 8 bits.
            dos.write(u.classId);
            dos.write(u.spawnDelay);
            dos.write(toBytes(u.stats));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void readUnit(ByteArrayInputStream dis, Unit u) {
        try {
            // At the end of the stream read() returns -1, which becomes byte -1.
            u.classId = (byte) dis.read();
            u.spawnDelay = (byte) dis.read();
            // Stats are read back as exactly 40 bytes, so toBytes(u.stats) must produce 40 bytes
            // for the record to round-trip.
            byte[] data = new byte[40];
            dis.read(data);
            u.stats = toShorts(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 存档记录5：主角单位数据 */
    public final void saveHero() {
        ByteArrayOutputStream ds = new ByteArrayOutputStream();
        try {
            writeUnit(ds, Battle.hero);
            // A fixed 100-byte record, zero-padded. Unit bytes longer than 100 make arraycopy
            // throw, which is caught and printed, so nothing is saved.
            byte[] record = new byte[100];
            byte[] unitBytes = ds.toByteArray();
            System.arraycopy(unitBytes, 0, record, 0, unitBytes.length);
            accessRecord(5, record, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 读档记录5：主角单位数据，前两字节为 -1 表示无存档。 */
    public final void loadHero() {
        byte[] data = accessRecord(5, null, 1);
        // With no saved hero, Battle.hero keeps its defaults and afterLoad is not called.
        if (data[0] == -1 && data[1] == -1) {
            return;
        }
        readUnit(new ByteArrayInputStream(data), Battle.hero);
        Battle.afterLoad();
    }

    /** 读档记录7：技能等级 */
    public final void loadSkillsFile() {
        byte[] data = accessRecord(7, null, 1);
        // The record array is used as the table directly, so its length sets skillLevels.length;
        // the code indexes skills up to 11.
        if (data[0] != -1) {
            skillLevels = data;
        } else {
            skillLevels = new byte[12];
        }
    }

    /** 存档记录7：技能等级 */
    public final void saveSkillsFile() {
        try {
            // Skill levels are written as raw bytes, one per skill.
            accessRecord(7, skillLevels, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 绘制加载进度画面。 */
    public final void paintLoading(int current, int total) {
        // Clears to black before drawing the bar; frameCount also advances while loading.
        this.canvas.fillScreen(0);
        drawStatusBar(29, 182, total, current);
        this.frameCount++;
    }

    public final void drawProgress(int current, int total) {
        drawStatusBar(29, 182, total, current);
    }

    private void drawStatusBar(int barX, int barW, int maxVal, int curVal) {
        if (maxVal == 0) {
            return;
        }
        // Values past the maximum are clamped so the bar cannot overflow its width.
        if (curVal > maxVal) {
            curVal = maxVal;
        }
        // For example, 50 of 100 on a 182 px bar gives 91.
        int fillW = (barW * curVal) / maxVal;
        // Clipping to the filled width shows only that part of frame 0; the clip is then restored
        // for the full frame 1 and the marker.
        this.graphics.setClip(barX, 0, fillW, 320);
        bannerSprite.drawFrame(this.graphics, 0, 120, 160, 0);
        this.graphics.setClip(0, 0, 240, 320);
        bannerSprite.drawFrame(this.graphics, 1, 120, 160, 0);
        bannerSprite.update();
        // The animated marker rides at the fill's end, 15 px right of it, at y 276.
        bannerSprite.draw(this.graphics, fillW + 15, 276, 0);
    }

    public final void showHelp() {
        // Only the first string of the section is shown, wrapped to lineWidth.
        this.textBox.setText(loadStrings("help")[0], this.lineWidth, 11);
    }

    public final void showAbout() {
        this.textBox.setText(loadStrings("about")[0], this.lineWidth, 11);
    }

    /** 按最长项宽度绘制竖排菜单。 */
    public final void drawNameList(int x, int y, int spacing) {
        int maxLen = 0;
        for (int i = 0; i < this.menuItems.length; i++) {
            maxLen = Math.max(maxLen, this.menuItems[i].length());
        }
        // Half the box width, from the longest item. For example, 6 characters at charWidth 16
        // give 48 + 10 = 58, a 116 px box.
        int halfW = (maxLen * this.charWidth >> 1) + 10;
        for (int m = 0; m < this.menuItems.length; m++) {
            // Each item gets a 26 px box, spacing px below the previous one.
            drawBox(x - halfW, y + (spacing * m), halfW << 1, 26);
            if (m == this.menuCursor) {
                this.graphics.setColor(16777215);
            } else {
                this.graphics.setColor(9744052);
            }
            this.graphics.drawString(this.menuItems[m], x, y + 4 + (spacing * m), Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void reloadState() {
        // Runs in the order loadGame needs: progress, inventory, quests, then skills.
        menuScreen.loadProgress();
        loadInventoryBlock();
        loadQuestState();
        loadSkillsFile();
    }

    /**
     * 循环取出指定文本段的下一条。
     */
    public final String nextText(String section) {
        String[] texts = loadStrings(section);
        // The index advances before reading, so from 0 with three entries the calls return 1, 2,
        // 0. The index is shared across sections.
        this.textIndex = (byte) (this.textIndex + 1);
        this.textIndex = (byte) (this.textIndex % texts.length);
        return texts[this.textIndex];
    }

    public final void backToTitle() {
        resetView();
        // Returns to the battle view without resetting cursors or sound.
        this.canvas.state = 30;
        screenState = -10;
    }

    public final void openMainMenu() {
        resetGameMenu();
        this.selectFlag = 0;
        // Unlike backToTitle, this re-enables sound and replays the current track, and clears the
        // menu state through resetGameMenu.
        this.canvas.soundManager.enabled = true;
        this.canvas.playSoundEffect(this.canvas.soundManager.currentTrack);
        this.canvas.state = 30;
        screenState = -10;
    }

    private void resetGameMenu() {
        // Clears any pending save request along with the cursor and scroll.
        Battle.saveRequest = 0;
        this.cursorY = 0;
        this.cursorX = 0;
        this.scrollTop = 0;
        resetView();
    }

    public final byte[] loadDataFile(int section) {
        // section selects the part of "2.dat" to load.
        return loadResource("2.dat", section);
    }

    public final byte[] loadNpcData(int section) {
        return loadResource("npc", section);
    }

    /** 播放进入城市时的城市名横幅动画。 */
    public final void tickCityBanner() {
        // City 56 shows no banner.
        if (this.player.cityId == 56) {
            return;
        }
        if (this.mapFrame > 0 && screenState == -10 && this.cityNames != null) {
            // mapFrame 1–5 grows the band using growBands[mapFrame]. Frames 6–19 show the full band
            // with the city name. Frames 20–24 shrink it using shrinkBands[mapFrame - 20]. At 25 the
            // counter resets to 0, which means idle. growBands[0] is never used as mapFrame > 0 here.
            int[][] growBands = {new int[0], new int[]{0, 159, 60, 2}, new int[]{0, 159, 60, 2}, new int[]{0, 159, 120, 2}, new int[]{0, 158, 240, 4}, new int[]{0, 152, 240, 15}, new int[]{0, 144, 240, 30}};
            int[][] shrinkBands = {new int[]{0, 144, 240, 30}, new int[]{0, 152, 240, 15}, new int[]{0, 158, 240, 4}, new int[]{120, 159, 120, 2}, new int[]{180, 159, 60, 2}};
            if (this.mapFrame < 6) {
                fillBand(growBands[this.mapFrame][0], growBands[this.mapFrame][1], growBands[this.mapFrame][2], growBands[this.mapFrame][3]);
            } else if (this.mapFrame >= 20) {
                fillBand(shrinkBands[this.mapFrame - 20][0], shrinkBands[this.mapFrame - 20][1], shrinkBands[this.mapFrame - 20][2], shrinkBands[this.mapFrame - 20][3]);
            } else {
                fillBand(growBands[6][0], growBands[6][1], growBands[6][2], growBands[6][3]);
                this.graphics.setColor(4516050);
                // Anchor 17 is TOP | HCENTER, centring the name over the band.
                drawText(this.graphics, this.cityNames[this.player.cityId], 120, 152, 17);
            }
            // The frame advances once per paint while the banner runs.
            this.mapFrame++;
        }
        // Also resets a counter left above 24 even when the banner did not draw.
        if (this.mapFrame >= 25) {
            this.mapFrame = 0;
        }
    }

    /** 读取各数据文件，每个文件从偏移 2 开始解析。 */
    public final void loadAllData() {
        loadTexts();
        byte[] data = loadDataFile(2);
        ItemInventory.initSlots();
        // Each read method advances readOffset, so it is set back to 2 before every file.
        this.readOffset = 2;
        ItemInventory.baseEffects = readShortTable(data);
        // Unkept reads still advance readOffset, skipping that table to reach the ones after it.
        readByteTable(data);
        ItemInventory.names = readStrings(data);
        ItemInventory.descriptions = readStrings(data);
        data = loadDataFile(10);
        this.readOffset = 2;
        ItemInventory.slotTypes = readBytes(data);
        ItemInventory.prices = readBytes(data);
        ItemInventory.stackLimits = readBytes(data);
        ItemInventory.costs = readShorts(data);
        ItemInventory.requiredLevels = readBytes(data);
        ItemInventory.qualityIndices = readBytes(data);
        data = loadDataFile(3);
        this.readOffset = 2;
        GameData.skillRequiredLevels = readByteTable(data);
        GameData.skillSoulCosts = readShortTable(data);
        GameData.upgradeSoulCosts = readShorts(data);
        GameData.skillLevelTexts = readStringTable(data);
        GameData.skillNames = readStrings(data);
        data = loadDataFile(4);
        this.readOffset = 2;
        GameData.fillBytes = readBytes(data);
        data = loadDataFile(9);
        this.readOffset = 2;
        // As above, the first two tables of this file are read only to reach extraGroups.
        readByteTable(data);
        readBytes(data);
        ItemInventory.extraGroups = readByteTable(data);
        data = loadDataFile(5);
        this.readOffset = 2;
        ItemInventory.tabItemLists = readByteTable(data);
        data = loadDataFile(1);
        this.readOffset = 2;
        this.mapRegions = readByteTable(data);
        this.mapCoords = readByteTable(data);
        GameData.regionNames = readStrings(data);
        GameData.promptStrings = readStrings(data);
        data = loadDataFile(7);
        this.readOffset = 2;
        GameData.mainQuests = readStringTable(data);
        GameData.sideQuests = readStringTable(data);
        GameData.mainQuestCities = readBytes(data);
        data = loadDataFile(8);
        this.readOffset = 2;
        Battle.monsterGroups = readByteTable(data);
        Battle.spawnRules = readByteTable(data);
        Battle.battleValues = readIntTable(data);
        Battle.townFlags = readBytes(data);
        Battle.monsterLevels = readBytes(data);
        data = loadDataFile(6);
        this.readOffset = 2;
        GameData.monsterFrameTable = readByteTable(data);
        GameData.monsterAttributeTable = readByteTable(data);
        GameData.monsterStatTable = readByteTable(data);
        GameData.playerBaseStats = readBytes(data);
        GameData.mainQuestRewards = readByteTable(data);
        // ShopMenu is built only after the tables it may read are loaded.
        menuScreen = new ShopMenu(this);
        menuScreen.loadData();
        // City and monster names come from separate string sections after the binary tables.
        this.cityNames = loadStrings("cityname");
        monsterNames = loadStrings("monname");
    }

    public final void paintBottomBar() {
        uiSprites.drawFrame(this.graphics, 46, 13, 315, 0);
    }

    public final void paintTopBar() {
        uiSprites.drawFrame(this.graphics, 47, 227, 315, 0);
    }

    private void drawMapBox(boolean rounded, int x, int y, int w, int h) {
        if (rounded) {
            this.graphics.setColor(6571525);
        } else {
            this.graphics.setColor(1987164);
        }
        // A filled rectangle one pixel larger on each side, then an outline. The flag only selects
        // the colour pair, and drawMapNode passes true for the current city.
        this.graphics.fillRect(x - 1, y - 1, w + 2, h + 2);
        if (rounded) {
            this.graphics.setColor(16768512);
        } else {
            this.graphics.setColor(10158077);
        }
        this.graphics.drawRect(x, y, w, h);
    }

    private void drawHead(int x, int y, int w, int h) {
        if (this.headImage == null) {
            this.headImage = GameCanvas.loadImage("/data/ui/head.png");
        }
        // Anchor 3 centres the image on the point, 5 px left of the box centre.
        this.graphics.drawImage(this.headImage, x + (w >> 1) + -5, y + (h >> 1), 3);
    }

    private void drawAim(int x, int y, int w, int h) {
        if (this.aimImage == null) {
            this.aimImage = GameCanvas.loadImage("/data/ui/aim.png");
        }
        // Centred 5 px right of the box centre, so it sits beside the head icon when both mark one
        // city.
        this.graphics.drawImage(this.aimImage, x + (w >> 1) + 5, y + (h >> 1), 3);
    }

    private void paintMap() {
        drawSpriteAnim();
        uiSprites.drawFrame(this.graphics, 8, 120, 160, 0);
        drawTitle(8);
        paintTopBar();
        this.graphics.setColor(16777157);
        // -1 means enterMap did not find the player's city in any region, so only a notice is
        // shown.
        if (this.currentRegion == -1) {
            this.graphics.drawString("Khu vực không xác định", 120, 150, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (this.currentRegion != -1) {
            this.graphics.setColor(0);
            this.graphics.drawString(GameData.regionNames[this.currentRegion] + " - " + this.cityNames[this.currentCity], 120, 280, Graphics.TOP | Graphics.HCENTER);
        }
        // Only the city boxes are clipped to y 250; the caption above and the hint below lie outside.
        this.graphics.setClip(0, 0, 240, 250);
        // Target offset placing the current city left of centre. For example, map x 10 gives 120 −
        // 60 − 30 = 30.
        short cx = (short) (120 - (this.mapCoords[this.currentCity][0] * 6) - 30);
        // approach moves the offset toward the target with step argument 10 each frame, so the map
        // scrolls instead of jumping.
        this.mapOffsetX = (short) approach(this.mapOffsetX, cx, 10);
        short cy = (short) ((this.mapHeight / 2) - (this.mapCoords[this.currentCity][1] * 6));
        this.mapOffsetY = (short) approach(this.mapOffsetY, cy, 10);
        // Cleared each frame and set again by drawMapNode while the region's cities are drawn.
        this.highlightCity = -1;
        for (byte bx = 0; bx < this.mapRegions[this.currentRegion].length; bx = (byte) (bx + 1)) {
            byte city = this.mapRegions[this.currentRegion][bx];
            // Cities with no coordinates in mapCoords are skipped.
            if (this.mapCoords[city].length > 0) {
                drawMapNode(false, (byte) 6, (byte) 6, (byte) 3, city);
            }
        }
        // The current city is drawn again last, in the current colours, above the others.
        drawMapNode(true, (byte) 6, (byte) 6, (byte) 3, this.currentCity);
        this.graphics.setClip(0, 0, 240, 320);
        drawHeader();
        showHint("2,4,6,8 phím để di chuyển trên bản đồ");
    }

    // 绘制地图上的城市方块，城市名按 nameCharsPerLine 个字一行竖排
    private void drawMapNode(boolean current, byte scaleX, byte scaleY, byte nameCharsPerLine, int city) {
        byte start;
        // At scale 6 a city at (10, 4) gets a 72 × 36 box at (59, 23) plus the offsets.
        drawMapBox(current, (this.mapCoords[city][0] * scaleX) - 1 + this.mapOffsetX, (this.mapCoords[city][1] * scaleY) - 1 + this.mapOffsetY, 12 * scaleX, 6 * scaleY);
        byte nameLen = (byte) this.cityNames[city].length();
        // The name is split into chunks of nameCharsPerLine characters, one line each, 16 px apart.
        // With nameCharsPerLine = 3, the chunk starting at start = 3 goes at +16.
        for (start = 0; start < nameLen; start = (byte) (start + nameCharsPerLine)) {
            this.graphics.drawString(this.cityNames[city].substring(start, Math.min(nameLen, start + nameCharsPerLine)), (this.mapCoords[city][0] * scaleX) + (6 * scaleX) + this.mapOffsetX, (this.mapCoords[city][1] * scaleY) + this.mapOffsetY + ((16 * start) / nameCharsPerLine), Graphics.TOP | Graphics.HCENTER);
        }
        // mainQuestCities[mainQuestProgress - 1] is the city of the current main quest. The bounds check
        // covers mainQuestProgress 0 and values past the table.
        if (GameData.mainQuestProgress - 1 >= 0 && GameData.mainQuestProgress - 1 < GameData.mainQuestCities.length && city == GameData.mainQuestCities[GameData.mainQuestProgress - 1]) {
            this.highlightCity = (byte) city;
        }
        if (current && this.frameCount % 7 < 5) {
            // The head icon always marks the player's city, not this one. drawHead shifts it 5 px left
            // and drawAim 5 px right, so both stay visible on the same box.
            drawHead((this.mapCoords[this.player.cityId][0] * scaleX) - 1 + this.mapOffsetX, (this.mapCoords[this.player.cityId][1] * scaleY) - 1 + this.mapOffsetY, 12 * scaleX, 6 * scaleY);
            // No aim marker is drawn once mainQuestProgress is 29.
            if (this.highlightCity != -1 && GameData.mainQuestProgress != 29) {
                drawAim((this.mapCoords[this.highlightCity][0] * scaleX) - 1 + this.mapOffsetX, (this.mapCoords[this.highlightCity][1] * scaleY) - 1 + this.mapOffsetY, 12 * scaleX, 6 * scaleY);
            }
        }
    }

    public final void updateMapInput() {
        if (isBackPressed()) {
            // Opened from the battle view, back returns there; otherwise it returns to the system
            // menu.
            if (this.returnState == -10) {
                openMainMenu();
                return;
            }
            returnToMain();
            return;
        }
        if (GameCanvas.isPressed(4096)) {
            openMainMenu();
            return;
        }
        // Binding i leads to the neighbour at mapCoords[city][i + 2].
        int[] bindings = {8196, 16640, 32784, 65600};
        byte i = 0;
        while (i < bindings.length) {
            if (!GameCanvas.isPressed(bindings[i])) {
                i++;
                continue;
            }
            // Rows shorter than six entries have no neighbour links.
            if (this.mapCoords[this.currentCity].length >= 6 && this.mapCoords[this.currentCity][i + 2] != -1) {
                this.currentCity = this.mapCoords[this.currentCity][i + 2];
                return;
            }
            // Only the first pressed binding is checked, so one press moves at most one city.
            break;
        }
    }

    public final void enterMap(boolean resetCursor) {
        if (resetCursor) {
            resetCursor();
        }
        this.returnState = screenState;
        screenState = -12;
        this.currentRegion = -1;
        this.currentCity = 0;
        // Finds the region containing the player's city. The break leaves only the inner loop, so
        // if a city is in several regions the last one wins.
        for (byte i = 0; i < this.mapRegions.length; i = (byte) (i + 1)) {
            byte j = 0;
            while (true) {
                if (j < this.mapRegions[i].length) {
                    if (this.player.cityId == this.mapRegions[i][j]) {
                        this.currentRegion = i;
                        this.currentCity = this.player.cityId;
                        this.mapOffsetX = (short) (120 - (this.mapCoords[this.currentCity][0] * 6) - 30);
                        // The start Y differs from paintMap's target, so the map slides in on
                        // entry. For example, y 10 starts at 230 − 60 − 20 = 150 and eases to 115
                        // − 60 = 55.
                        this.mapOffsetY = (short) ((this.mapHeight - (this.mapCoords[this.currentCity][1] * 6)) - 20);
                        break;
                    }
                    j = (byte) (j + 1);
                } else {
                    break;
                }
            }
        }
    }

    public final boolean isConfirmPressed() {
        return GameCanvas.isPressed(393248);
    }

    public final boolean isBackPressed() {
        return GameCanvas.isPressed(524288);
    }

    public final void initIntro() {
        introSprites = new AnimatedSprite[2];
        introSprites[0] = new AnimatedSprite(spriteSheet, 8);
        introSprites[1] = new AnimatedSprite(spriteSheet, 8);
        introSprites[0].setAnimation(0, 120, 160, 0);
        introSprites[1].setAnimation(1, 120, 160, 0);
        // Loop -1 on the foreground layer; the background layer keeps its default.
        introSprites[1].setLoop(-1);
        this.frameCount = 0;
        this.introTicks = 0;
        this.introPhase = 0;
    }

    public final void updateIntro() {
        // Scroll goes from 0 to −319 and repeats. For example, tick 110 gives −330 % 320 = −10.
        // Two copies 320 px apart tile the screen.
        int scrollY = (-this.introTicks) * 3 % 320;
        this.introTicks++;
        switch (this.introPhase) {
            case 0:
            case 1:
            case 2:
                this.canvas.fillScreen(0);
                introSprites[0].update();
                introSprites[0].draw(this.graphics, 0, scrollY, 1);
                introSprites[0].draw(this.graphics, 0, 320 + scrollY, 1);
                // The screen flashes white on ticks 4 and 17 of every 30 while phases 0–2 run.
                if (this.introTicks % 30 == 4 || this.introTicks % 30 == 17) {
                    this.canvas.fillScreen(16777215);
                    break;
                }
                break;
            default:
                break;
        }
        introSprites[1].update();
        introSprites[1].paint(this.graphics);
        switch (this.introPhase) {
            case 0:
                // Each phase waits for the foreground action to finish, and phases 1 and 3 also
                // wait for frameCount to hit exactly 60 or 70 after its reset.
                if (introSprites[1].isDone()) {
                    introSprites[1].setAction(2);
                    introSprites[1].setLoop(0);
                    this.frameCount = 0;
                    this.introPhase = 1;
                    return;
                }
                return;
            case 1:
                if (introSprites[1].isDone() && this.frameCount == 60) {
                    introSprites[1].setAction(3);
                    this.frameCount = 0;
                    this.introPhase = 2;
                    return;
                }
                return;
            case 2:
                if (introSprites[1].isDone()) {
                    introSprites[1].setAction(4);
                    introSprites[1].setLoop(-1);
                    this.frameCount = 0;
                    this.introPhase = 3;
                    return;
                }
                return;
            case 3:
                if (introSprites[1].isDone() && this.frameCount == 70) {
                    // The intro ends by releasing its sprites; introPhase -1 tells callers it is
                    // over.
                    introSprites[1].release();
                    introSprites = null;
                    this.frameCount = 0;
                    this.introPhase = -1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    // ===== 资产初始化 =====
    public final void initSprites() {
        // Twelve sprite sets load from /data/ui/; the static fields below take sets 0, 1, 3, 4 and
        // 7.
        spriteSheet = new GameContext(this, "/data/ui/", 12);
        uiSprites = new AnimatedSprite(spriteSheet, 0);
        iconSprites = new AnimatedSprite(spriteSheet, 1);
        cursorSprite = new AnimatedSprite(spriteSheet, 3);
        effectSprite = new AnimatedSprite(spriteSheet, 4);
        bannerSprite = new AnimatedSprite(spriteSheet, 7);
        // The effect sprite starts on action 7.
        effectSprite.setAction(7);
    }

    public final void updateKeys() {
        // While either of the first two masks is held, scrollDir is left as is. The other two set
        // it to -1 or 1 for drawArrows.
        if (GameCanvas.isRepeatPressed(32784)) {
            return;
        }
        if (GameCanvas.isRepeatPressed(65600)) {
            return;
        }
        if (GameCanvas.isRepeatPressed(8196)) {
            this.scrollDir = -1;
        } else if (GameCanvas.isRepeatPressed(16640)) {
            this.scrollDir = 1;
        }
    }

    /** 绘制任务列表：0 为主线任务，1 为支线任务。 */
    private void paintQuests() {
        drawSpriteAnim();
        uiSprites.drawFrame(this.graphics, this.cursorX == 0 ? 6 : 7, 120, 160, 0);
        drawTitle(this.cursorX == 0 ? 6 : 7);
        drawHeader();
        this.graphics.setColor(0);
        // Percentage computed in setMenuTab, drawn top right.
        this.graphics.drawString(this.progressPercent + "%", 220, 5, Graphics.TOP | Graphics.RIGHT);
        String[][] quests = this.cursorX == 0 ? GameData.mainQuests : GameData.takenSideQuests;
        // Main quests show the first mainQuestProgress entries, capped to the table length. Entries before
        // mainQuestProgress - 1 are marked complete.
        int questCount = this.cursorX == 0 ? GameData.mainQuestProgress : GameData.takenSideQuestStates.length;
        if (this.cursorX == 0 && questCount >= GameData.mainQuests.length) {
            questCount = GameData.mainQuests.length;
            if (this.cursorY >= GameData.mainQuests.length) {
                this.cursorY = (byte) (GameData.mainQuests.length - 1);
            }
        }
        String doneLabel = "[Hoàn thành]";
        this.graphics.setColor(64767);
        int quest = this.scrollTop;
        int i = 0;
        while (true) {
            // Up to four rows from scrollTop, 36 px apart from y 59; a negative scrollTop draws
            // none.
            if (this.scrollTop < 0 || quest >= questCount || quest >= this.scrollTop + 4) {
                break;
            }
            if (quest == this.cursorY) {
                uiSprites.drawFrame(this.graphics, 17, 205, 59 + (36 * i), 0);
            }
            if (this.cursorX == 0) {
                // Main quests before the latest one count as done; side quests count as done in
                // state 2.
                if (quest < GameData.mainQuestProgress - 1) {
                    drawText(this.graphics, doneLabel, 30, 59 + (36 * i), Graphics.VCENTER | Graphics.LEFT);
                }
            } else if (GameData.takenSideQuestStates[quest] == 2) {
                drawText(this.graphics, doneLabel, 30, 59 + (36 * i), Graphics.VCENTER | Graphics.LEFT);
            }
            drawText(this.graphics, quests[quest][0], 125, 59 + (36 * i), Graphics.VCENTER | Graphics.HCENTER);
            quest++;
            i++;
        }
        // Arrows appear only when there are rows above or below the cursor.
        drawArrows(120, 111, 70, this.cursorY > 0, this.cursorY < questCount - 1);
        if (questCount > 0) {
            // Column 1 of the quest row holds its description.
            showMessage(quests[this.cursorY][1], 12, 203, 216, 86);
        }
        paintTopBar();
        showHint("Chọn nhiệm vụ bằng 2,8, phím 4,6 chọn loại nhiệm vụ");
    }

    public final void updateQuests() {
        if (isBackPressed()) {
            if (this.returnState == -10) {
                backToTitle();
            } else {
                returnToMain();
            }
        } else if (GameCanvas.isPressed(98384)) {
            // XOR with 1 switches between tab 0 and tab 1.
            setMenuTab(this.cursorX ^ 1);
        } else if (GameCanvas.isPressed(1024)) {
            // This key returns straight to the battle view.
            backToTitle();
        } else {
            handleMenuNav(1, this.cursorX == 0 ? (int) GameData.mainQuestProgress : GameData.takenSideQuestStates.length, 17, 1, 1, 4);
        }
        updateKeys();
    }

    // 只保留已接取（状态大于 0）的支线任务
    private void buildSideQuestList() {
        // Keeps only side quests with state > 0. takenSideQuests and takenSideQuestStates stay index-aligned.
        // Rows past count stay null and are never read, because list lengths come from takenSideQuestStates.
        String[][] tmpMenu = new String[GameData.sideQuests.length][2];
        byte[] tmpBytes = new byte[GameData.sideQuests.length];
        int count = 0;
        for (int quest = 0; quest < GameData.sideQuests.length; quest++) {
            if (GameData.sideQuestStates[quest] > 0) {
                tmpMenu[count] = GameData.sideQuests[quest];
                tmpBytes[count] = GameData.sideQuestStates[quest];
                count++;
            }
        }
        GameData.takenSideQuests = tmpMenu;
        GameData.takenSideQuestStates = new byte[count];
        System.arraycopy(tmpBytes, 0, GameData.takenSideQuestStates, 0, count);
    }

    /** 读档记录9：首字节为主线进度，其后为各支线状态。 */
    private void loadQuestState() {
        byte[] data = accessRecord(9, null, 1);
        // Record 9 holds byte 0 as main-quest progress and bytes 1..n as side-quest states. With
        // no record, every side quest starts at 0, sized from sideQuests.
        if (data[0] == -1) {
            GameData.sideQuestStates = new byte[GameData.sideQuests.length];
            GameData.mainQuestProgress = 0;
            return;
        }
        // The record's length, less one, sets the number of side-quest states.
        GameData.sideQuestStates = new byte[data.length - 1];
        System.arraycopy(data, 1, GameData.sideQuestStates, 0, data.length - 1);
        GameData.mainQuestProgress = data[0];
    }

    public final void saveQuestState() {
        // Mirrors loadQuestState: progress byte first, then the side-quest states.
        byte[] data = new byte[GameData.sideQuestStates.length + 1];
        // Progress is stored in one byte, so values above 127 read back negative.
        data[0] = (byte) GameData.mainQuestProgress;
        System.arraycopy(GameData.sideQuestStates, 0, data, 1, data.length - 1);
        accessRecord(9, data, 2);
    }

    public final void drawArrows(int x, int y, int offset, boolean showUp, boolean showDown) {
        if (showUp) {
            if (this.scrollDir < 0) {
                uiSprites.drawFrame(this.graphics, 25, x, y - offset, 0);
            } else {
                uiSprites.drawFrame(this.graphics, 25, x, y - offset, 0);
            }
        }
        if (showDown) {
            if (this.scrollDir > 0) {
                uiSprites.drawFrame(this.graphics, 26, x, y + offset, 0);
            } else {
                uiSprites.drawFrame(this.graphics, 26, x, y + offset, 0);
            }
            // scrollDir is cleared only when the down arrow is drawn.
            this.scrollDir = 0;
        }
    }

    private void drawArrowPair(int x, int y, int sp) {
        uiSprites.drawFrame(this.graphics, 53, x - sp, y, 0);
        uiSprites.drawFrame(this.graphics, 54, x + sp, y, 0);
    }

    public final void paintDialog() {
        // A negative firstLine means no dialog text is showing.
        if (this.textBox.firstLine >= 0) {
            if (this.portraitId != -1) {
                if (this.thumbnails[this.portraitId] == null) {
                    // Portraits load on first use from /data/head/ and stay cached in thumbnails.
                    this.thumbnails[this.portraitId] = GameCanvas.loadImage("/data/head/" + this.portraitId + ".png");
                }
                // Anchor 40 is BOTTOM | RIGHT: the portrait's corner sits at (240, 270), just
                // above the text box.
                this.graphics.drawImage(this.thumbnails[this.portraitId], 240, 270, 40);
            }
            if (null != this.portraitText) {
                // Name box, 20 px per character plus 8. For example, 4 characters give 88 px.
                drawBox(0, 242, (20 * this.portraitText.length()) + 8, 28);
            }
            drawBox(0, 270, 240, 50);
            this.textBox.draw(this.graphics, this.textLeft, 275, 2);
            if (null != this.portraitText) {
                this.graphics.setColor(16777157);
                drawText(this.graphics, this.portraitText, (20 * this.portraitText.length()) / 2 + 4, 256, 3);
            }
        }
    }

    public static final int getSkillBonus(int skillIndex) {
        // Column is level − 1, so callers must check that the skill is learned; every caller in
        // this class checks skillLevels first.
        return GameData.skillLevelValues[skillIndex][skillLevels[skillIndex] - 1];
    }

    public final int getSkillLevel(int skillIndex) {
        // Returns -1 for an unlearned skill.
        return skillLevels[skillIndex] - 1;
    }

    /**
     * 按技能等级叠加技能加成。
     */
    public static final void applySkillBonuses() {
        if (skillLevels[2] != 0) {
            // In updateBattleStats this runs right after computeStats has rebuilt baseStats and
            // statBonuses, and adds skill 2 to stat 4 of the hero.
            baseStats[4] = (short) (baseStats[4] + getSkillBonus(2));
            Battle.hero.stats[19] = baseStats[4];
        }
        if (skillLevels[3] != 0) {
            statBonuses[4] = (short) (statBonuses[4] + getSkillBonus(3));
        }
        if (skillLevels[6] != 0) {
            Unit unit = Battle.hero;
            // Skill 6 adds a percentage of attack straight to hero.stats[17].
            unit.stats[17] = (short) (unit.stats[17] + percent(Battle.hero.getAttack(), getSkillBonus(6)));
        }
        if (skillLevels[7] != 0) {
            statBonuses[1] = (short) (statBonuses[1] + getSkillBonus(7));
        }
        if (skillLevels[8] != 0) {
            statBonuses[8] = (short) (statBonuses[8] + getSkillBonus(8));
        }
        if (skillLevels[9] != 0) {
            statBonuses[9] = (short) (statBonuses[9] + getSkillBonus(9));
        }
        if (skillLevels[10] != 0) {
            // Skills 10 and 11 assign their entries instead of adding. Reach is 7 plus the bonus,
            // so a bonus of 2 gives 9.
            statBonuses[11] = (short) getSkillBonus(10);
            Battle.hero.reach = (byte) (7 + statBonuses[11]);
        }
        if (skillLevels[11] != 0) {
            statBonuses[12] = (short) getSkillBonus(11);
        }
    }

    /**
     * 计算受到攻击时的技能额外效果与减免。
     */
    public final int applyDefenseBonus(Unit attacker, Unit target, int dmg, int skillId) {
        // An attacker with stats[5] not -1 may inflict that status. Example: attacker stats[1] 10
        // and hero stats[1] 20 with no bonus give chance(8 + 10 − 10 − 0) = chance(8).
        if (attacker.stats[5] != -1 && chance(8 + attacker.stats[1] - (Battle.hero.stats[1] / 2) - statBonuses[13])) {
            target.applyStatusEffect(attacker.stats[5]);
        }
        if (statBonuses[6] > 0 && chance(statBonuses[6])) {
            // When statBonuses[6] triggers, damage drops to a tenth, by integer division. For
            // example, 57 becomes 5.
            dmg /= 10;
        }
        if (skillId == 8 && statBonuses[10] > 0) {
            // Only skill 8 hits trigger the absorb, for statBonuses[10] percent of the damage
            // after any reduction.
            Battle.absorb(attacker, percent(dmg, statBonuses[10]), false);
        }
        return dmg;
    }

    /**
     * 计算攻击命中后的技能额外效果。
     */
    public final int modifyDamageDealt(Unit player, Unit enemy, int dmg, int skillId) {
        // Non-negative skill ids roll bonuses 0, 2 and 3 for statuses, and heal by statBonuses[5]
        // percent of the damage.
        if (skillId >= 0) {
            if (statBonuses[0] > 0 && chance(statBonuses[0])) {
                enemy.applyStatusEffect(2);
            }
            if (statBonuses[2] > 0 && chance(statBonuses[2])) {
                enemy.applyStatusEffect(4);
            }
            if (statBonuses[3] > 0 && chance(statBonuses[3])) {
                enemy.applyStatusEffect(0);
            }
            if (statBonuses[5] > 0) {
                Battle.healHp(player, percent(dmg, statBonuses[5]), true);
            }
        } else if (skillId == -1 || skillId == -2) {
            if (statBonuses[1] > 0 && chance(statBonuses[1])) {
                enemy.applyStatusEffect(2);
            }
            // When the enemy is type 0 with status 1 active, damage is set to its stats[15], the
            // same field paintStats shows as the hero's current value.
            if (enemy.statusEffect != null && enemy.statusEffect[0] == 1 && enemy.type == 0) {
                dmg = enemy.stats[15];
            }
        } else if (skillId == -7 || skillId == -8) {
            // Skill ids -7 and -8 roll statBonuses[4] to apply status 1.
            if (statBonuses[4] > 0 && chance(statBonuses[4])) {
                enemy.applyStatusEffect(1);
            }
        }
        return dmg;
    }

    /**
     * 每 70 次调用触发一次周期性恢复。
     */
    public final void tickPeriodic() {
        this.tickCounter++;
        if (this.tickCounter >= 70) {
            // Every 70th call restores statBonuses[7] HP and statBonuses[8] MP.
            Battle.healHp(Battle.hero, statBonuses[7], false);
            Battle.healMp(Battle.hero, statBonuses[8], false);
            this.tickCounter = 0;
        }
    }

    public final void paintItemList(byte[] list) {
        drawSpriteAnim();
        uiSprites.drawFrame(this.graphics, 10, 120, 160, 0);
        drawTitle(10);
        uiSprites.drawFrame(this.graphics, 12, 50 + (ItemInventory.menuCursor * 46), 52, 0);
        paintBottomBar();
        paintTopBar();
        paintGoldLine();
        // Same layout as paintInventory but with a caller-given list and no use panel.
        ItemInventory.drawSellList(this.graphics, list, 4);
        if (ItemInventory.visibleCount == 0) {
            return;
        }
        drawScrollBar(228, 91, 3, 101, ItemInventory.selectedRow, ItemInventory.visibleCount);
        showItemText(ItemInventory.visibleIndices[ItemInventory.selectedRow], 16, 225, 205, 72);
    }

    // ===== 道具升级/镶嵌 =====

    public final void selectUpgradeItem() {
        if (GameCanvas.isPressed(524288)) {
            openMainMenu();
            return;
        }
        if (GameCanvas.isPressed(393248) && ItemInventory.visibleCount != 0) {
            // Remembers both the inventory index and its item key for the detail step.
            this.upgradeItem = ItemInventory.visibleIndices[ItemInventory.selectedRow];
            this.upgradeItemKey = (byte) ItemInventory.getItemKey(this.upgradeItem);
            // Screen 81 refuses keys whose upgradeResults entry is -1. Screen 82 needs socket data, which
            // starts at slot index 7.
            if (screenState == 81 && this.upgradeResults[this.upgradeItemKey - 18] == -1) {
                showPopup("Đã đạt cấp cao nhất, không thể nâng cấp", 0);
                return;
            }
            if (screenState == 82 && ItemInventory.slots[this.upgradeItem].length <= 7) {
                showPopup("Hãy chọn lỗ trên thiết bị", 0);
                return;
            }
            // Clearing the cache makes paintUpgrade rebuild the preview for this item.
            this.equipPreview = null;
            this.upgradeState = 1;
            this.cursorY = 0;
            ItemInventory.resetCursor();
            return;
        }
        // One column of rows, four visible.
        ItemInventory.moveSelection(1, 4);
    }

    public final void paintUpgrade() {
        drawSpriteAnim();
        uiSprites.drawFrame(this.graphics, 9, 120, 160, 0);
        drawTitle(9);
        byte itemKey = this.upgradeItemKey;
        // Example: key 20 gives recipe 2, whose result is upgradeResults[2] = 22.
        int recipe = itemKey - 18;
        byte resultKey = this.upgradeResults[recipe];
        paintBottomBar();
        paintTopBar();
        // A maxed item sends the screen back to item selection.
        if (resultKey == -1) {
            this.upgradeState = 0;
            return;
        }
        iconSprites.drawFrame(this.graphics, itemKey, 5, 33, 0);
        iconSprites.drawFrame(this.graphics, resultKey, 124, 33, 0);
        drawItemName(this.graphics, itemKey, 36, 44, Graphics.VCENTER | Graphics.LEFT);
        drawItemName(this.graphics, resultKey, 150, 44, Graphics.VCENTER | Graphics.LEFT);
        this.graphics.setColor(0);
        // Built once per selected item. Layout: current attack, current magic, next attack, next
        // magic, material 1 held/needed, material 2 held/needed. extraGroups[recipe] is
        // {material 1, count, material 2, count}.
        if (this.equipPreview == null) {
            int attack = ItemInventory.findEffectValue(this.upgradeItem, 1);
            int magic = ItemInventory.findEffectValue(this.upgradeItem, 3);
            int nextAttack = ItemInventory.findBaseEffectValue(resultKey, 1);
            int nextMagic = ItemInventory.findBaseEffectValue(resultKey, 3);
            int material1Held = ItemInventory.getCountOfItem(ItemInventory.extraGroups[recipe][0]);
            int material2Held = ItemInventory.getCountOfItem(ItemInventory.extraGroups[recipe][2]);
            byte material1Needed = ItemInventory.extraGroups[recipe][1];
            byte material2Needed = ItemInventory.extraGroups[recipe][3];
            this.equipPreview = new int[]{attack, magic, nextAttack, nextMagic, material1Held, material1Needed, material2Held, material2Needed};
            this.messageText = null;
        }
        int[] preview = this.equipPreview;
        // Anchor 20 is TOP | LEFT.
        this.graphics.drawString("Tấn công vật lý:" + preview[0], 25, 65, 20);
        this.graphics.drawString("Pháp thuật:" + preview[1], 25, 87, 20);
        uiSprites.drawFrame(this.graphics, 29, 110, 78, 0);
        uiSprites.drawFrame(this.graphics, 29, 110, 100, 0);
        this.graphics.drawString(String.valueOf(preview[2]), 120, 65, 20);
        this.graphics.drawString(String.valueOf(preview[3]), 120, 87, 20);
        drawMaterialCount(ItemInventory.extraGroups[recipe][0], preview[4], preview[5], 25, 120);
        drawMaterialCount(ItemInventory.extraGroups[recipe][2], preview[6], preview[7], 25, 153);
        // The soul row passes -1 as the item so drawMaterialCount shows the soul icon.
        drawMaterialCount(-1, soulPoints, GameData.upgradeSoulCosts[recipe], 25, 186);
        showMessage("#黑bằng" + ItemInventory.getColoredName(this.upgradeItemKey) + "#黑 Rèn thành" + ItemInventory.getColoredName(resultKey) + "#黑，Có cấp cao nhất" + ItemInventory.getRequiredLevelById(this.upgradeResults[recipe]) + ", Click OK để bắt đầu rèn", 16, 230, 209, 66);
    }

    /** 绘制一项材料的持有数/需求数，不足时持有数显示为红色；itemId 为 -1 表示灵魂。 */
    public final void drawMaterialCount(int itemId, int cur, int goal, int x, int y) {
        if (itemId == -1) {
            this.graphics.drawImage(this.player.soulIcon, 4 + x, 2 + y, 20);
            this.graphics.setColor(0);
            drawText(this.graphics, "Linh hồn", 40 + x, 13 + y, 6);
        } else {
            iconSprites.drawFrame(this.graphics, itemId, x, y, 0);
            drawItemName(this.graphics, itemId, 40 + x, 13 + y, 6);
        }
        // The held count turns red when short of the goal.
        if (cur < goal) {
            this.graphics.setColor(16711680);
        } else {
            this.graphics.setColor(0);
        }
        // Anchor 10 right-aligns the held count and anchor 6 left-aligns "/goal" at the same x, so
        // they meet at the slash.
        drawText(this.graphics, String.valueOf(cur), 130 + x, 13 + y, 10);
        this.graphics.setColor(0);
        drawText(this.graphics, "/" + goal, 130 + x, 13 + y, 6);
    }

    public final void updateUpgrade() {
        if (GameCanvas.isPressed(524288)) {
            this.upgradeState = 0;
            this.messageText = null;
            return;
        }
        if (GameCanvas.isPressed(393248)) {
            int i = this.upgradeItemKey - 18;
            byte gemTypeId = this.upgradeResults[i];
            if (gemTypeId == -1) {
                return;
            }
            // Checks run in order: soul points, the result's required level, then the material
            // counts cached in equipPreview.
            if (soulPoints < GameData.upgradeSoulCosts[i]) {
                showNoSoulPoints();
                return;
            } else if (ItemInventory.getRequiredLevelById(gemTypeId) > Battle.hero.stats[1]) {
                showPopup("Không đủ cấp !", 0);
                return;
            } else if (this.equipPreview[4] < this.equipPreview[5] || this.equipPreview[6] < this.equipPreview[7]) {
                showPopup("Không đủ nguyên liệu!", 0);
            } else if (askConfirm("Chắc chắn? phần đá gốc sẽ bị mất")) {
                // The item keeps its inventory index while its id changes, so socket references to
                // it stay valid.
                ItemInventory.setItemId(this.upgradeItem, gemTypeId);
                // Stats are recomputed at once in case the upgraded item is equipped.
                updateBattleStats();
                ItemInventory.consumeItem(ItemInventory.extraGroups[i][0], ItemInventory.extraGroups[i][1]);
                ItemInventory.consumeItem(ItemInventory.extraGroups[i][2], ItemInventory.extraGroups[i][3]);
                showPopup("Nâng cấp thành công" + ItemInventory.getColoredName(gemTypeId), 0);
                this.equipPreview = null;
                // The held key becomes the result, so the next confirm checks the following recipe
                // in the chain.
                this.upgradeItemKey = gemTypeId;
                soulPoints -= GameData.upgradeSoulCosts[i];
                ItemInventory.resetIndices();
                this.player.refreshEquipment();
            }
            // In screen 81, state 2 behaves like 1: updateEnchant and paintEnchant treat
            // every non-zero state the same way.
            this.upgradeState = 2;
        }
    }

    public final void paintEnchant() {
        if (this.upgradeState == 0) {
            // Any non-zero upgradeState shows the upgrade detail instead of the list.
            paintItemList(ItemInventory.pairGroupIndices[this.upgradeSlot]);
        } else {
            paintUpgrade();
        }
    }

    public final void paintBackground(Graphics g) {
        drawSpriteAnim();
        uiSprites.drawFrame(g, 15, 120, 160, 0);
    }

    public final void updateEnchant() {
        if (this.upgradeState == 0) {
            selectUpgradeItem();
        } else {
            updateUpgrade();
        }
    }

    public final void openEnchant() {
        screenState = 81;
        this.upgradeSlot = 0;
        this.upgradeState = 0;
        ItemInventory.resetIndices();
        // The enchant list opens on tab 2.
        ItemInventory.menuCursor = 2;
        ItemInventory.resetCursor();
    }

    public static final void refreshStats() {
        ItemInventory.resetIndices();
        // An empty weapon socket counts as category 0, slot 0.
        if (ItemInventory.socketSlots[0] == -1) {
            statBonuses[15] = 0;
            statBonuses[14] = 0;
        } else {
            int itemKey = ItemInventory.getItemKey(ItemInventory.socketSlots[0]);
            // Keys 18, 20 and 22 give category 1; 19, 21 and 23 give 0; any other key gives 2. For
            // example, key 21 gives category 0, slot 3.
            statBonuses[15] = (short) getItemCategory(itemKey);
            statBonuses[14] = (short) getSlotIndex(itemKey);
        }
        // The switches are rebuilt each time. Category 0 enables learned skills 0 and 1, category
        // 1 skills 4 and 5, and category 2 all four.
        Battle.skillEnabled = new boolean[8];
        if (statBonuses[15] == 0 || statBonuses[15] == 2) {
            Battle.skillEnabled[0] = skillLevels[0] > 0;
            Battle.skillEnabled[1] = skillLevels[1] > 0;
        }
        if (statBonuses[15] == 1 || statBonuses[15] == 2) {
            Battle.skillEnabled[4] = skillLevels[4] > 0;
            Battle.skillEnabled[5] = skillLevels[5] > 0;
        }
    }

    /**
     * 将第 0 槽的装备换成背包中同类的下一件。
     */
    public final boolean equipNextWeapon() {
        ItemInventory.resetIndices();
        if (ItemInventory.socketSlots[0] == -1) {
            return false;
        }
        // Lists inventory group 0 and finds the equipped item in it.
        ItemInventory.filterVisible(new byte[]{0});
        for (int i = 0; i < ItemInventory.visibleCount; i++) {
            if (ItemInventory.socketSlots[0] == ItemInventory.visibleIndices[i]) {
                // Equips the next entry, wrapping. For example, with 3 items, the one at index 2
                // is followed by index 0.
                ItemInventory.socketItem(ItemInventory.visibleIndices[(i + 1) % ItemInventory.visibleCount], 0);
                updateBattleStats();
                this.player.refreshEquipment();
                return true;
            }
        }
        // Returns false when the equipped item is not in the filtered list.
        return false;
    }

    public static final int getItemCategory(int itemKey) {
        switch (itemKey) {
            case 18:
            case 20:
            case 22:
                return 1;
            case 19:
            case 21:
            case 23:
                return 0;
            default:
                return 2;
        }
    }

    public static final int getSlotIndex(int itemKey) {
        // For example, key 18 gives slot 0 and key 23 slot 5.
        return itemKey - 18;
    }

    public final void openReforge(int slot) {
        screenState = 82;
        this.upgradeSlot = (byte) slot;
        this.upgradeState = 0;
        ItemInventory.resetIndices();
        ItemInventory.resetCursor();
    }

    public final void paintReforge() {
        if (this.upgradeState == 0) {
            // The selection list uses tab 2 for slot 0 and tab 3 otherwise; the gem list uses tab
            // 1.
            ItemInventory.menuCursor = (byte) (this.upgradeSlot == 0 ? 2 : 3);
            paintItemList(ItemInventory.pairGroupIndices[this.upgradeSlot]);
        } else if (this.upgradeState == 1) {
            paintGemChoice();
        } else if (this.upgradeState == 2) {
            ItemInventory.menuCursor = 1;
            paintItemList(ItemInventory.altGroupIndices[this.upgradeSlot]);
        }
    }

    /**
     * upgradeState 0 picks an item, 1 picks a socket, 2 picks a gem for it.
     */
    public final void updateGemChoice() {
        if (this.upgradeState == 0) {
            selectUpgradeItem();
        } else if (this.upgradeState == 1) {
            updateGemReplace();
        } else if (this.upgradeState == 2) {
            updateGemInsert();
        }
    }

    /** 绘制装备上的镶嵌孔及已镶嵌的宝石。 */
    public final void paintGemChoice() {
        drawSpriteAnim();
        uiSprites.drawFrame(this.graphics, 51, 120, 160, 0);
        drawTitle(51);
        paintBottomBar();
        paintTopBar();
        iconSprites.drawFrame(this.graphics, this.upgradeItemKey, 25, 33, 0);
        drawItemName(this.graphics, this.upgradeItemKey, 60, 44, Graphics.VCENTER | Graphics.LEFT);
        // Sockets are pairs from index 7 of the item's slot data: gem at 7 + 2s (-1 when empty),
        // then a second value at 8 + 2s.
        int socketCount = ItemInventory.getEffectCount(this.upgradeItem);
        for (int socket = 0; socket < socketCount; socket++) {
            short gem = ItemInventory.slots[this.upgradeItem][7 + (socket * 2)];
            if (gem == -1) {
                uiSprites.drawFrame(this.graphics, 56, 25, 113 + (socket * 27), 0);
                this.graphics.setColor(0);
                drawText(this.graphics, "Lỗ trống", 75, 126 + (socket * 27), 6);
            } else {
                // Gems are stored offset by 20, so stored gem 5 draws as item key 25.
                iconSprites.drawFrame(this.graphics, gem + 20, 25, 113 + (socket * 27), 0);
                drawItemName(this.graphics, gem + 20, 75, 126 + (socket * 27), 6);
            }
        }
        if (this.frameCount % 4 < 2) {
            // The socket cursor blinks on 2 of every 4 frames, 27 px per socket.
            uiSprites.drawFrame(this.graphics, 13, 25, 113 + (this.cursorY * 27), 0);
        }
        if (ItemInventory.slots[this.upgradeItem][7 + (this.cursorY * 2)] != -1) {
            showTabItemText(ItemInventory.slots[this.upgradeItem][7 + (this.cursorY * 2)] + 20, 16, 230, 209, 66);
        }
    }

    public final void updateGemReplace() {
        if (GameCanvas.isPressed(524288)) {
            this.upgradeState = 0;
            this.messageText = null;
        } else if (GameCanvas.isPressed(393248)) {
            ItemInventory.resetCursor();
            this.upgradeState = 2;
        } else {
            // One column, with one row per socket on the item.
            handleMenuNav(1, ItemInventory.getEffectCount(this.upgradeItem), 1, 1, 0, 10);
        }
    }

    public final void updateGemInsert() {
        if (GameCanvas.isPressed(524288)) {
            this.upgradeState = 1;
            ItemInventory.resetCursor();
            this.messageText = null;
        } else if (GameCanvas.isPressed(393248) && ItemInventory.visibleCount != 0) {
            // The prompt differs when a gem already fills the socket.
            boolean isEmpty = ItemInventory.slots[this.upgradeItem][7 + (this.cursorY * 2)] == -1;
            if (!askConfirm(isEmpty ? "Xác nhận khảm nạm?" : "Thay thế đá ban đầu, tiếp tục ?")) {
                return;
            }
            int type = ItemInventory.getItemKey(ItemInventory.visibleIndices[ItemInventory.selectedRow]);
            // Stores the key minus 20, the inverse of the +20 used for drawing. For example, key
            // 25 is stored as 5.
            ItemInventory.slots[this.upgradeItem][7 + (this.cursorY * 2)] = (short) (type - 20);
            ItemInventory.slots[this.upgradeItem][7 + (this.cursorY * 2) + 1] = 1;
            // One gem of that type is used up, and any gem that was in the socket is overwritten.
            ItemInventory.consumeItem(type, 1);
            this.upgradeState = 1;
            showPopup("Hoàn thành khảm nạm", 0);
            ItemInventory.resetCursor();
            return;
        } else {
            ItemInventory.moveSelection(1, 4);
        }
    }

    /** 绘制灵魂点数。 */
    public final void paintSoulPoints() {
        this.graphics.drawImage(this.player.soulIcon, 100, 300, 3);
        // Drawn beside the soul icon, 10 px to its right.
        drawNumber(Integer.toString(soulPoints), 110, 305, 0, 12);
    }

    /** 执行教学脚本：指令与参数成对存放。 */
    public final void runScript() {
        if (scriptIndex == -1) {
            return;
        }
        // While a script runs, each update disables keys and clears keysDown, so only injected
        // keys take effect.
        GameCanvas.keysEnabled = false;
        GameCanvas.keysDown = 0;
        switch (GameData.scriptCodeTable[scriptIndex][scriptPos]) {
            case 0://模拟按键
                // Injects the key bit given by the argument. For example, 3 gives 1 << 3 = 8.
                this.canvas.addKeys(1 << GameData.scriptCodeTable[scriptIndex][scriptPos + 1]);
                advanceScript();
                break;
            case 1://显示提示
                // Keys are allowed back while a modal popup is up, so the player can close it.
                if (this.popupState > 5) {
                    GameCanvas.keysEnabled = true;
                }
                // The popup is shown once; the script then waits until popupState returns to 0.
                if (scriptWait == 0) {
                    scriptWait = 1;
                    showPopup(GameData.helpTexts[GameData.scriptCodeTable[scriptIndex][scriptPos + 1]], 0);
                } else if (this.popupState == 0) {
                    advanceScript();
                }
                break;
            case 2://等待
                scriptWait++;
                // Waits the argument times 10 updates. For example, 3 waits 30.
                if (scriptWait >= GameData.scriptCodeTable[scriptIndex][scriptPos + 1] * 10) {
                    advanceScript();
                    break;
                }
                break;
            default:
                break;
        }
    }

    public final void advanceScript() {
        scriptPos += 2;
        scriptWait = 0;
        // At the end of the table the script stops and keys are enabled again.
        if (scriptPos >= GameData.scriptCodeTable[scriptIndex].length) {
            scriptIndex = -1;
            GameCanvas.keysEnabled = true;
        }
    }

    public final void startScript(int index) {
        // Input is cleared before the script starts so stray keys do not act.
        GameCanvas.clearInput();
        scriptIndex = (byte) index;
        scriptPos = 0;
        scriptWait = 0;
        // Scripts 1 and 2 open the enchant and socket screens that they guide.
        switch (index) {
            case 0:
                return;
            case 1:
                openEnchant();
                return;
            case 2:
                openReforge(0);
                return;
            default:
                return;
        }
    }

    private void showNotEnoughMoney() {
        showPopup("Bạn không đủ tiền!", 0);
        // After the popup, the shop menu opens on page 0.
        menuScreen.open(0);
    }

    private void showNoSoulPoints() {
        showPopup("Linh hồn của bạn không đủ!", 0);
        // After the popup, the shop menu opens on page 1.
        menuScreen.open(1);
    }

}
