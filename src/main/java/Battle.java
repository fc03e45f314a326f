/*
 * Runs the field of one city: the constructor loads shared tables, the town people and the hero,
 * then reads the save, and start enters the saved city. Each frame, handleInput reads keys, update
 * moves the hero, spawns monsters on a timer and runs each monster, and paint draws everything and
 * also drives the intro. update and handleInput stop early while a dialog, talk menu, intro or
 * popup is active. Static fields hold the hero and the tables that other classes share, and the
 * static current points at the live instance so that the static changeHp can queue floating
 * numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play field: one city at a time, the hero walking and fighting its monsters, town people,
 * the main and side quests, travel to the neighbour cities, death and saving.
 */
public final class Battle {
    /**
     * Created in the constructor and shared through the static field with other classes.
     */
    public static Unit hero;
    /** 16: a save was asked for from the system menu. */
    public static int saveRequest;
    /** 4: the hero was just revived. */
    public static int battleState;
    /**
     * Experience needed for the next level; set by afterLoad from battleValues[0] at the hero's
     * level.
     */
    public static int levelExp;
    /**
     * useSkill reads entry which and then entry 4 + which.
     */
    public static boolean[] skillEnabled = new boolean[8];
    /**
     * Template ids per city that spawn picks from; an empty row means the city never spawns
     * monsters.
     */
    public static byte[][] monsterGroups;
    /**
     * Per city: [0] the most monsters alive at once, [1] the updates between spawn attempts.
     */
    public static byte[][] spawnRules;
    public static int[][] battleValues;
    public static byte[] townFlags;
    public static byte[] monsterLevels;
    public static byte[] playerBaseStats;
    public static byte[][] monsterStats;
    public static byte[][][] monsterFrames;
    public static byte[][] monsterAttributes;
    /**
     * Cleared by release, after which changeHp stops queuing numbers.
     */
    private static Battle current;

    /** The ground band the units walk on. */
    private static final int TOP = 150;
    private static final int BOTTOM = 290;
    /**
     * Pressing either key bit counts as the attack key; the same press talks to a nearby person
     * instead.
     */
    private static final int ATTACK_KEYS = 131072 | 32;

    public GameScene scene;
    public byte cityId;
    public boolean menuAllowed = true;
    public byte reviveFlag;
    public Image soulIcon;
    public GameContext spriteContext;
    /** [0][weapon] the combo of the attack key, [1][weapon][move] the action of each move. */
    public byte[][][] weaponAnims = new byte[2][7][];
    /**
     * Eight slots; null marks a free slot.
     */
    private Unit[] monsters = new Unit[8];
    /**
     * One row per person: [0] city, [1] and [2] position read unsigned, [3] portrait, [4] role,
     * and from [5] on the values that role uses.
     */
    private byte[][] people;
    private String[] peopleNames;
    /**
     * Kill counts per side quest, in sideQuests order; record 3 stores them.
     */
    private short[] objectives;
    private RewardToast[] toasts = new RewardToast[3];
    /** Numbers rising over units: x, y, amount, frames left. */
    private int[][] numbers = new int[6][];
    private boolean newGame;
    /**
     * Index into weaponAnims[0][weapon]; it is advanced before each plain attack and reset by
     * refreshEquipment.
     */
    private byte combo;
    /**
     * A skill index for skills, negative for plain attacks; strike picks its damage formula by the
     * sign.
     */
    private byte attackId;
    /**
     * Lets strike run only once per swing.
     */
    private boolean struck;
    private int spawnTicks;
    /**
     * Updates counted by die; 0 means the death has not started yet.
     */
    private int deathTicks;
    /**
     * Index of the person whose trade menu is open, or -1.
     */
    private byte talking = -1;
    /**
     * Kills in the main quest's target city; five complete the quest.
     */
    private byte questKills;

    public Battle(GameScene scene) {
        this.scene = scene;
        current = this;
        this.spriteContext = new GameContext(scene, "/data/role/", 16);
        FrameData.use(this.spriteContext);
        monsterStats = GameData.monsterStatTable;
        monsterAttributes = GameData.monsterAttributeTable;
        monsterFrames = new byte[GameData.monsterFrameTable.length][][];
        for (int i = 0; i < monsterFrames.length; i++) {
            // Each monster gets a one-row frame table wrapping its template's frame data.
            monsterFrames[i] = new byte[][] {GameData.monsterFrameTable[i]};
        }
        playerBaseStats = GameData.playerBaseStats;
        for (int w = 0; w < 7; w++) {
            byte[] moves = GameData.weaponMoves[w];
            this.weaponAnims[1][w] = new byte[moves.length];
            for (int m = 0; m < moves.length; m++) {
                this.weaponAnims[1][w][m] = (byte) (5 + moves[m] % 11);
            }
            // The attack-key combo cycles through a weapon's first three moves, so every weapon
            // needs at least three moves.
            this.weaponAnims[0][w] = new byte[] {this.weaponAnims[1][w][0], this.weaponAnims[1][w][1], this.weaponAnims[1][w][2]};
        }
        this.soulIcon = GameCanvas.loadImage("/data/ui/soul.png");
        byte[] data = scene.loadNpcData(2);
        // Parsing starts at byte 2 of each NPC record.
        scene.readOffset = 2;
        this.peopleNames = scene.readStrings(data);
        data = scene.loadNpcData(3);
        scene.readOffset = 2;
        this.people = scene.readByteTable(data);
        hero = new Unit(this.spriteContext, 0);
        hero.setLoop(-1);
        hero.initPlayerStats();
        ItemInventory.initSockets();
        this.objectives = new short[GameData.sideQuests.length];
        loadProgress();
    }

    private void loadProgress() {
        // Mode 1 reads the record; a first byte of -1 marks that there is no save.
        byte[] data = this.scene.accessRecord(2, null, 1);
        this.newGame = data[0] == -1;
        if (this.newGame) {
            hero.setAnimation(1, 40, 220, 0);
            // Starting kit: item 19 goes into socket 0, plus three of item 0, two of item 3 and
            // 100 gold.
            ItemInventory.socketItem(ItemInventory.addItem(19, 1), 0);
            ItemInventory.addItem(0, 3);
            ItemInventory.addItem(3, 2);
            this.scene.gold = 100;
            GameScene.soulPoints = 0;
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The fields are read in the order saveProgress writes them: a byte, two shorts and
            // two ints.
            this.cityId = in.readByte();
            hero.posX = in.readShort();
            hero.posY = in.readShort();
            this.scene.gold = in.readInt();
            GameScene.soulPoints = in.readInt();
            in = new DataInputStream(new ByteArrayInputStream(this.scene.accessRecord(3, null, 1)));
            for (int i = 0; i < this.objectives.length; i++) {
                this.objectives[i] = in.readShort();
            }
        } catch (Exception e) {
            // an objective record from an older save reads as zero
        }
    }

    /** Record 2: city, position, gold and souls. */
    public final void saveProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A failing write is swallowed, and whatever bytes were written before it are still
        // stored.
        try {
            out.writeByte(this.cityId);
            out.writeShort(hero.posX);
            out.writeShort(hero.posY);
            out.writeInt(this.scene.gold);
            out.writeInt(GameScene.soulPoints);
        } catch (Exception e) {
        }
        this.scene.accessRecord(2, bytes.toByteArray(), 2);
    }

    /** Record 3: the side quests' kill counts. */
    public final void saveObjects() {
        // Written in objectives order, which is the order loadProgress reads the shorts back.
        this.scene.accessRecord(3, GameScene.toBytes(this.objectives), 2);
    }

    public final void start() {
        hero.facing = 0;
        // Entering the city clears the monster slots and the spawn timer.
        enterCity(this.cityId, hero.posX, hero.posY);
        if (this.newGame) {
            // New game: full HP and MP, main quest 1, and the intro; the menu stays blocked until
            // the dialog is paged through.
            hero.restoreFull();
            GameData.mainQuestProgress = 1;
            this.scene.initIntro();
            this.scene.setBusy();
            this.menuAllowed = false;
        }
    }

    /** The hero stops where it is while a menu covers the field. */
    public final void pause() {
        refreshEquipment();
    }

    /** Play goes on: no monster appears at once. */
    public final void resume() {
        // Resetting the timer makes a full spawn interval pass before the next monster appears.
        this.spawnTicks = 0;
    }

    public final void release() {
        this.monsters = null;
        this.spriteContext = null;
        current = null;
    }

    public final void playMusic() {
        this.scene.canvas.playSoundEffect(isTown() ? 1 : 2);
    }

    private boolean isTown() {
        return townFlags[this.cityId] == 1;
    }

    private void enterCity(int city, int x, int y) {
        this.cityId = (byte) city;
        hero.place(x, y, hero.facing, 0);
        for (int i = 0; i < this.monsters.length; i++) {
            this.monsters[i] = null;
        }
        this.spawnTicks = 0;
        // Closes any dialog and portrait left over from the previous city.
        this.scene.mapFrame = 1;
        this.scene.portraitId = -1;
        this.scene.textBox.firstLine = -1;
    }

    private boolean isQuestTarget() {
        // mainQuestProgress is 1-based; 0 or a value past the last city means no target.
        return GameData.mainQuestProgress > 0 && GameData.mainQuestProgress <= GameData.mainQuestCities.length
                && GameData.mainQuestCities[GameData.mainQuestProgress - 1] == this.cityId;
    }

    /**
     * Walking off a side enters the neighbour on that side (mapCoords 2 up, 3 down, 4 left, 5
     * right); -1 blocks. Cities past the first region need the full game (ShopMenu item 5).
     */
    private void travel(int side, int x, int y) {
        int next = this.scene.mapCoords[this.cityId][side];
        if (next == -1) {
            return;
        }
        // Region 0 is not checked, so its cities are always reachable; clamping x to 12..228 keeps
        // the hero from stepping past the edge again while the locked city's screen is open.
        for (int i = 1; i < this.scene.mapRegions.length; i++) {
            for (int j = 0; j < this.scene.mapRegions[i].length; j++) {
                if (this.scene.mapRegions[i][j] == next && !GameScene.menuScreen.isOwned(5)) {
                    hero.posX = Math.max(12, Math.min(228, hero.posX));
                    GameScene.menuScreen.open(5);
                    return;
                }
            }
        }
        // The city is entered before playMusic so that isTown reads the new city.
        enterCity(next, x, y);
        playMusic();
    }

    // ===== every frame =====

    public final void update() {
        // A save request uses up the whole frame and hands the screen to state 100.
        if (saveRequest == 16) {
            saveRequest = 0;
            this.scene.subState = 0;
            GameScene.screenState = 100;
            return;
        }
        // The revive flag is taken only once; deathTicks is reset so the next death starts its
        // animation fresh.
        if (battleState == 4) {
            battleState = 0;
            this.deathTicks = 0;
            GameScene.showPopup("Hồi sinh thành công", 0);
        }
        if (this.scene.introPhase != -1 || this.scene.textBox.firstLine >= 0 || this.talking >= 0
                || GameScene.popupState > 0) {
            return;
        }
        // stats[15] is HP here and everywhere else; die runs every frame while HP stays at or
        // below 0.
        if (hero.stats[15] <= 0) {
            die();
            return;
        }
        // spawn runs before the monster loop, so a new monster takes its first step in the same
        // frame.
        this.scene.tickPeriodic();
        hero.tickStatusEffect();
        updateHero();
        spawn();
        for (int i = 0; i < this.monsters.length; i++) {
            if (this.monsters[i] != null) {
                updateMonster(i);
            }
        }
    }

    private void updateHero() {
        hero.update();
        if (hero.state == 1) {
            // A hitbox frame of eight or more shorts carries the attack box at offsets 4..7, which
            // strike reads.
            if (!this.struck && hero.getHitboxFrame().length >= 8) {
                this.struck = true;
                strike();
            }
            // State 1 returns before any movement, so a swing can't be steered and lasts until its
            // animation ends.
            if (hero.isDone()) {
                hero.state = 0;
                hero.setAction(0);
            }
            return;
        }
        int speed = hero.moveSpeed;
        // Each direction accepts two key bits, and left wins over right; vertical speed is halved,
        // so speed 5 gives dy of ±2.
        int dx = GameCanvas.isHeld(32784) ? -speed : GameCanvas.isHeld(65600) ? speed : 0;
        int dy = GameCanvas.isHeld(8196) ? -speed / 2 : GameCanvas.isHeld(16640) ? speed / 2 : 0;
        if (dx != 0) {
            // Facing 0 is right and 2 is left; moving only vertically keeps the old facing.
            hero.facing = (byte) (dx < 0 ? 2 : 0);
        }
        if (dx != 0 || dy != 0) {
            // The action is set only when it changes, so the walk cycle isn't restarted every
            // frame.
            if (hero.action != 1) {
                hero.setAction(1);
            }
            hero.posX += dx;
            hero.posY += dy;
        } else if (hero.action != 0) {
            hero.setAction(0);
        }
        // Only one edge is handled per frame, horizontal first: leaving left enters at x 228,
        // right at 12, the top at y 286, the bottom at y 154.
        if (hero.posX < 0) {
            travel(4, 228, hero.posY);
        } else if (hero.posX > 240) {
            travel(5, 12, hero.posY);
        } else if (hero.posY < TOP) {
            travel(2, hero.posX, BOTTOM - 4);
        } else if (hero.posY > BOTTOM) {
            travel(3, hero.posX, TOP + 4);
        }
        // When travel is blocked, the hero stays one pixel past the edge (x -1 or 241, y 149 or
        // 291) and travel is tried again next frame.
        hero.posX = Math.max(-1, Math.min(241, hero.posX));
        hero.posY = Math.max(TOP - 1, Math.min(BOTTOM + 1, hero.posY));
    }

    /** Starts an attack: move is the action, id the skill id the damage rules know it by. */
    private void attack(int action, int id) {
        hero.state = 1;
        hero.setAction(action);
        this.attackId = (byte) id;
        this.struck = false;
    }

    private static boolean overlaps(Unit a, short[] boxA, int at, Unit b) {
        short[] boxB = b.getHitboxFrame();
        // For facing 2 the box is mirrored around posX: posX 100, box x 10 and width 20 span
        // 70..90. b's box is used unmirrored, and vertically only posY within 24 counts.
        int ax = a.facing == 2 ? a.posX - boxA[at] - boxA[at + 2] : a.posX + boxA[at];
        return ax < b.posX + boxB[0] + boxB[2] && b.posX + boxB[0] < ax + boxA[at + 2]
                && Math.abs(a.posY - b.posY) < 24;
    }

    private static int damage(Unit attacker, Unit target, int attack, int power) {
        // Whatever percent(attack, power) yields, less half the target's stats[18], is at least 1,
        // plus random(dmg / 10 + 1). stats[19] is a chance that doubles the damage.
        int dmg = Math.max(1, GameScene.percent(attack, power) - target.stats[18] / 2);
        dmg += GameScene.random(dmg / 10 + 1);
        if (attacker.stats[19] > 0 && GameScene.chance(attacker.stats[19])) {
            dmg *= 2;
        }
        return dmg;
    }

    private void strike() {
        short[] box = hero.getHitboxFrame();
        for (int i = 0; i < this.monsters.length; i++) {
            Unit m = this.monsters[i];
            // Dying monsters (state 8) are skipped; one swing hits every overlapping monster.
            if (m != null && m.state != 8 && overlaps(hero, box, 4, m)) {
                int dmg;
                if (this.attackId >= 0) {
                    // Skills scale stats[6] by 100 plus the damage table entry for the skill's
                    // level and column attackId % 7; plain attacks use stats[17] at power 100.
                    dmg = damage(hero, m, hero.stats[6], 100 + GameData.skillDamageTable[this.scene.getSkillLevel(this.attackId)][this.attackId % 7]);
                } else {
                    dmg = damage(hero, m, hero.stats[17], 100);
                }
                changeHp(m, -this.scene.modifyDamageDealt(hero, m, dmg, this.attackId), true);
                m.setAction(3);
                // Knockback pushes the monster away in the hero's facing direction.
                m.posX += hero.facing == 2 ? -m.knockbackOffsets[0] : m.knockbackOffsets[0];
                if (m.stats[15] <= 0) {
                    kill(m);
                }
            }
        }
    }

    private void kill(Unit m) {
        m.state = 8;
        m.setAction(4);
        // Monster sprite sets start at 10, so the set index minus 10 is the template.
        int template = m.spriteSet - 10;
        // Experience is the template's stats[7] times the monster's level: 3 × level 4 gives 12.
        hero.stats[11] += monsterStats[template][7] * m.stats[1];
        GameScene.soulPoints += m.stats[1];
        int roll = GameScene.random(10);
        // A roll below 6 gives reward 51 in the amount battleValues[1] lists for the monster's
        // level; 6 or 7 gives one of ids 6 + random(12); higher rolls give one of random(6).
        String text = roll < 6 ? this.scene.rewardText(51, battleValues[1][m.stats[1]])
                : this.scene.rewardText(roll < 8 ? 6 + GameScene.random(12) : GameScene.random(6), 1);
        toast(text, GameScene.lastReward == -1 ? -1 : ItemInventory.getQualityColor(GameScene.lastReward));
        checkLevelUp();
        // Every active side quest (state 1) counts every kill, whatever the monster.
        for (int q = 0; q < this.objectives.length; q++) {
            if (GameData.sideQuestStates[q] == 1) {
                this.objectives[q]++;
            }
        }
        // The && order means questKills counts only in the target city.
        if (isQuestTarget() && ++this.questKills >= 5) {
            completeQuest();
        }
    }

    private void toast(String text, int color) {
        // Takes the first free or finished slot; with all three busy the toast is dropped.
        for (int i = 0; i < this.toasts.length; i++) {
            if (this.toasts[i] == null || this.toasts[i].phase == 3) {
                this.toasts[i] = new RewardToast(text, color);
                return;
            }
        }
    }

    private void spawn() {
        byte[] group = monsterGroups[this.cityId];
        // The timer counts only in cities that have monster groups.
        if (group.length == 0 || ++this.spawnTicks < spawnRules[this.cityId][1]) {
            return;
        }
        this.spawnTicks = 0;
        int alive = 0;
        int free = -1;
        // free ends as the last null slot.
        for (int i = 0; i < this.monsters.length; i++) {
            if (this.monsters[i] == null) {
                free = i;
            } else {
                alive++;
            }
        }
        if (free == -1 || alive >= spawnRules[this.cityId][0]) {
            return;
        }
        Unit m = new Unit(this.spriteContext);
        int side = GameScene.random(2);
        // Side 0 enters at the left edge facing right, side 1 at the right edge facing left, at a
        // random y inside the band.
        m.initFromTemplate(group[GameScene.random(group.length)], side == 0 ? 10 : 230, monsterLevels[this.cityId],
                GameScene.random(TOP + 10, BOTTOM - 10), side == 0 ? 0 : 2);
        m.setLoop(-1);
        this.monsters[free] = m;
    }

    private void updateMonster(int i) {
        Unit m = this.monsters[i];
        m.update();
        m.tickStatusEffect();
        // A dying monster's slot is freed once its death animation has played through.
        if (m.state == 8) {
            if (m.isDone()) {
                this.monsters[i] = null;
            }
            return;
        }
        // The hit reaction (action 3) plays out before the monster acts again.
        if (m.action == 3 && !m.isDone()) {
            return;
        }
        int dx = hero.posX - m.posX;
        int dy = hero.posY - m.posY;
        m.facing = (byte) (dx < 0 ? 2 : 0);
        if (m.action == 2) {
            // Damage lands once per swing, on the first frame with an attack box; the reach check
            // is wider than the start check (range plus width, full hitHeight), so stepping back
            // slightly doesn't dodge.
            if (m.getHitboxFrame().length >= 8 && m.attackStruck == 0 && hero.state != 8) {
                m.attackStruck = 1;
                if (Math.abs(dx) <= m.getBaseRange() + m.width && Math.abs(dy) < m.hitHeight) {
                    int dmg = damage(m, hero, m.stats[17], m.frameTable[0][1]);
                    changeHp(hero, -this.scene.applyDefenseBonus(m, hero, dmg, m.frameTable[0][0]), true);
                    hero.setAction(2);
                    // Being hit cancels the hero's own attack.
                    hero.state = 0;
                }
            }
            if (m.isDone()) {
                // The cooldown counts down only while the hero stays in start range.
                m.cooldown = m.getBaseDelay();
                m.setAction(0);
            }
        } else if (Math.abs(dx) <= m.getBaseRange() && Math.abs(dy) < m.hitHeight / 2) {
            if (m.cooldown > 0) {
                m.cooldown--;
            } else {
                m.attackStruck = 0;
                m.setAction(2);
            }
        } else if (m.moveSpeed > 0) {
            // A chasing monster moves at most 3 px across and 1 px vertically per frame, never
            // past the hero: dx 2 at speed 5 moves 2.
            int step = Math.min(m.moveSpeed, 3);
            m.posX += dx > 0 ? Math.min(step, dx) : Math.max(-step, dx);
            m.posY += dy > 0 ? Math.min(1, dy) : Math.max(-1, dy);
            if (m.action != 1) {
                m.setAction(1);
            }
        }
    }

    /**
     * At no HP the paid revive is offered; where it can't open, the last save is loaded again.
     */
    private void die() {
        // The first call starts the death animation, the next 18 calls play it, and then the
        // revive menu opens. Resetting to 1 rather than 0 keeps the animation from restarting, so
        // while HP stays at zero the menu is asked for again every 19 frames.
        if (this.deathTicks++ == 0) {
            hero.state = 8;
            hero.setAction(4);
            return;
        }
        if (this.deathTicks < 20) {
            hero.update();
            return;
        }
        this.deathTicks = 1;
        GameScene.menuScreen.open(4);
        // When opening the menu leaves screenState other than 120, tips screen 2 is shown instead.
        if (GameScene.screenState != 120) {
            this.scene.canvas.showTips(2);
        }
    }

    public final void revive() {
        // HP is not restored here; all monsters are removed so no one attacks the hero at once.
        hero.state = 0;
        hero.clearStatusEffect();
        hero.setAction(0);
        for (int i = 0; i < this.monsters.length; i++) {
            this.monsters[i] = null;
        }
    }

    // ===== quests and town people =====

    /** The current main quest is done: its rewards (mainQuestRewards), then the next one. */
    private void completeQuest() {
        // The reward row is read before the increment. [0] and [1] are skills, [2] a script, [3]
        // and [4] an item and its count, [5] gold in tens (7 gives 70).
        byte[] reward = GameData.mainQuestRewards[GameData.mainQuestProgress - 1];
        GameData.mainQuestProgress++;
        this.questKills = 0;
        if (reward[3] != -1) {
            this.scene.giveReward(reward[3], reward[4]);
        }
        if (reward[5] > 0) {
            this.scene.addGold(reward[5] * 10);
        }
        // A skill reward takes priority over a script, and the next quest's text is shown only
        // when the row has neither.
        if (reward[0] != -1) {
            if (reward[1] != -1) {
                this.scene.learnSkills(reward[0], reward[1], 2);
            } else {
                this.scene.learnSkill(reward[0]);
            }
        } else if (reward[2] != -1) {
            this.scene.startScript(reward[2]);
        } else {
            showQuest();
        }
    }

    private void showQuest() {
        if (GameData.mainQuestProgress <= GameData.mainQuests.length) {
            // Column 1 of the quest row is its text, spoken as person 0.
            say(0, GameData.mainQuests[GameData.mainQuestProgress - 1][1]);
        }
    }

    /** Opens the dialog box with a person's portrait and name. */
    private void say(int person, String text) {
        this.scene.portraitId = this.people[person][3];
        this.scene.portraitText = this.peopleNames[person];
        this.scene.textBox.setText(text, this.scene.lineWidth, 8);
        // The field stays busy and the menu blocked until handleInput pages past the last line.
        this.scene.setBusy();
        this.menuAllowed = false;
    }

    /** In the main quest's target town, speaking to anyone there completes it. */
    private void talk(int person) {
        byte[] personInfo = this.people[person];
        if (isQuestTarget()) {
            completeQuest();
            return;
        }
        // Role 1 opens the trade menu with [5] as the shop; role 2 gives side quest [5], which
        // needs [6] kills and pays reward [7] in amount [8].
        switch (personInfo[4]) {
            case 1:
                this.talking = (byte) person;
                this.scene.menuItems = new String[] {"Cửa hàng", "Lò rèn", "Khảm vũ khí", "Khảm giáp", "Rời đi"};
                this.scene.menuCursor = 0;
                break;
            case 2:
                int quest = personInfo[5];
                // Side quest states as used here: 0 not offered, 1 active, 2 done; accepting a
                // quest resets its counter.
                if (GameData.sideQuestStates[quest] == 0) {
                    GameData.sideQuestStates[quest] = 1;
                    this.objectives[quest] = 0;
                    say(person, GameData.sideQuests[quest][1]);
                } else if (GameData.sideQuestStates[quest] == 1 && this.objectives[quest] >= personInfo[6]) {
                    GameData.sideQuestStates[quest] = 2;
                    this.scene.giveReward(personInfo[7], personInfo[8]);
                } else {
                    say(person, this.scene.nextText("npc"));
                }
                break;
            default:
                say(person, this.scene.nextText("npc"));
                break;
        }
    }

    private void handleChoice() {
        // Back closes the menu; anything other than confirm only moves the cursor.
        if (this.scene.isBackPressed()) {
            this.talking = -1;
            return;
        }
        if (!this.scene.isConfirmPressed()) {
            this.scene.moveMenuCursor();
            return;
        }
        byte[] personInfo = this.people[this.talking];
        this.talking = -1;
        // Cursor 4 and any other value just close the menu.
        switch (this.scene.menuCursor) {
            case 0:
                this.scene.openTrade(personInfo[5]);
                break;
            case 1:
                this.scene.openEnchant();
                break;
            case 2:
            case 3:
                this.scene.openReforge(this.scene.menuCursor - 2);
                break;
        }
        this.scene.menuCursor = -1;
    }

    // ===== keys =====

    public final void handleInput() {
        if (this.scene.introPhase != -1 || hero.state == 8) {
            return;
        }
        if (this.talking >= 0) {
            handleChoice();
            return;
        }
        if (this.scene.textBox.firstLine >= 0) {
            if (this.scene.isConfirmPressed()) {
                // Each confirm shows the next two lines; paging past the last line closes the
                // dialog and frees the menu.
                this.scene.textBox.firstLine += 2;
                if (this.scene.textBox.firstLine >= this.scene.textBox.lines.length) {
                    this.scene.textBox.firstLine = -1;
                    this.scene.resetBusy();
                    GameScene.firstRun = false;
                    this.menuAllowed = true;
                }
            }
            return;
        }
        // Only the first matching key in this chain is handled each frame.
        if (GameCanvas.isPressed(262144)) {
            this.scene.openSystemMenu();
        } else if (GameCanvas.isPressed(524288)) {
            GameScene.menuScreen.reset();
        } else if (GameCanvas.isPressed(4096)) {
            this.scene.enterMap(false);
        } else if (GameCanvas.isPressed(1024)) {
            this.scene.openMenu(0);
        } else if (GameCanvas.isPressed(2)) {
            quickUse(ItemInventory.useHpPotion(hero), "Không có thuốc máu");
        } else if (GameCanvas.isPressed(8)) {
            quickUse(ItemInventory.useMpPotion(hero), "Không có thuốc mana");
        } else if (GameCanvas.isPressed(1)) {
            this.scene.equipNextWeapon();
        } else if (hero.state == 0 && GameCanvas.isPressed(128 | 512)) {
            // Key bit 128 picks skill slot 0 and 512 slot 1; skills start only when the hero is
            // idle.
            useSkill(GameCanvas.isPressed(128) ? 0 : 1);
        } else if (hero.state == 0 && GameCanvas.isPressed(ATTACK_KEYS)) {
            // A person within 30 px on both axes turns the attack key into talking.
            int person = personNear();
            if (person != -1) {
                talk(person);
                return;
            }
            int w = GameScene.statBonuses[14];
            // The combo advances before it is used: with three entries, the first press after a
            // reset plays entry 1, then 2, then 0.
            this.combo = (byte) ((this.combo + 1) % this.weaponAnims[0][w].length);
            // Plain attacks use -1 or -2 by combo parity, or -7 and -8 when statBonuses[15] is 1;
            // all are negative, so strike uses the plain formula.
            attack(this.weaponAnims[0][w][this.combo], (GameScene.statBonuses[15] == 1 ? -7 : -1) - this.combo % 2);
        }
    }

    private void quickUse(int item, String none) {
        if (item == -1) {
            GameScene.showPopup(none, 0);
        }
    }

    /** Key 7 casts the first learned skill of the weapon's element, key 9 the second. */
    private void useSkill(int which) {
        // Slot which is used first, then 4 + which; with neither learned nothing happens.
        int skill = skillEnabled[which] ? which : skillEnabled[4 + which] ? 4 + which : -1;
        if (skill == -1) {
            return;
        }
        // The table cost is divided by 10: 125 costs 12 mana.
        int cost = GameData.skillCostTable[this.scene.getSkillLevel(skill)][skill] / 10;
        if (hero.stats[13] < cost) {
            GameScene.showPopup("Không đủ mana", 0);
            return;
        }
        changeMp(hero, -cost, false);
        // Skills play move 3 of the current weapon, wrapping: a weapon with three moves plays move
        // 0.
        attack(this.weaponAnims[1][GameScene.statBonuses[14]][3 % this.weaponAnims[1][GameScene.statBonuses[14]].length], skill);
    }

    private int personNear() {
        for (int i = 0; i < this.people.length; i++) {
            // Positions are stored as bytes and read unsigned, 0..255; the first match wins.
            if (this.people[i][0] == this.cityId && Math.abs((this.people[i][1] & 0xff) - hero.posX) < 30
                    && Math.abs((this.people[i][2] & 0xff) - hero.posY) < 30) {
                return i;
            }
        }
        return -1;
    }

    // ===== painting =====

    public final void paint(Graphics g) {
        // While the intro runs, paint drives it, and the first quest text appears the frame it
        // ends.
        if (this.scene.introPhase != -1) {
            this.scene.updateIntro();
            if (this.scene.introPhase == -1) {
                showQuest();
            }
            return;
        }
        g.setColor(isTown() ? 0xd8c090 : 0x70a050);
        g.fillRect(0, 0, 240, 320);
        g.setColor(isTown() ? 0xa08050 : 0x507838);
        g.fillRect(0, TOP - 20, 240, BOTTOM - TOP + 40);
        for (int i = 0; i < this.people.length; i++) {
            if (this.people[i][0] == this.cityId) {
                g.setColor(0x8040a0);
                g.fillRect((this.people[i][1] & 0xff) - 8, (this.people[i][2] & 0xff) - 32, 16, 32);
                g.setColor(0);
                GameScene.drawText(g, this.peopleNames[i], this.people[i][1] & 0xff, (this.people[i][2] & 0xff) - 34, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // Drawing row by row from y 149 to 291 puts lower units over higher ones; a unit whose y
        // is outside that range is not drawn.
        for (int y = TOP - 1; y <= BOTTOM + 1; y++) {
            if (hero.posY == y) {
                hero.paintWithStatus(g, 0, 0);
            }
            for (int i = 0; i < this.monsters.length; i++) {
                if (this.monsters[i] != null && this.monsters[i].posY == y) {
                    this.monsters[i].paintWithStatus(g, 0, 0);
                    this.scene.drawBar(this.monsters[i].stats[15], this.monsters[i].stats[16], this.monsters[i].posX - 12, y + 2, 24, 2, 1);
                }
            }
        }
        paintStatus(g);
        for (int i = 0; i < this.toasts.length; i++) {
            if (this.toasts[i] != null) {
                this.toasts[i].drawToast(g, 80 + i * 22);
            }
        }
        for (int i = 0; i < this.numbers.length; i++) {
            int[] number = this.numbers[i];
            if (number != null) {
                // A number rises 2 px per frame over 12 painted frames; losses use style 11 and
                // gains style 10.
                GameScene.drawNumber(String.valueOf(Math.abs(number[2])), number[0], number[1] - (12 - number[3]) * 2, 0, number[2] < 0 ? 11 : 10);
                this.numbers[i] = --number[3] == 0 ? null : number;
            }
        }
        this.scene.tickCityBanner();
        this.scene.paintDialog();
        if (this.talking >= 0) {
            this.scene.drawNameList(120, 110, 30);
        }
    }

    private void paintStatus(Graphics g) {
        GameScene.drawBox(0, 0, 240, 34);
        this.scene.drawBar(hero.stats[15], hero.stats[16], 40, 6, 90, 3, 0);
        this.scene.drawBar(hero.stats[13], hero.stats[14], 40, 16, 90, 3, 1);
        GameScene.drawNumber("Lv" + hero.stats[1], 4, 11, 0, 12);
        GameScene.drawNumber(hero.stats[15] + "/" + hero.stats[16], 236, 9, 1, 12);
        GameScene.drawNumber(hero.stats[13] + "/" + hero.stats[14], 236, 24, 1, 12);
        GameScene.drawNumber(String.valueOf(this.scene.gold), 134, 24, 0, 12);
        g.setColor(0xffffff);
        GameScene.drawText(g, this.scene.cityNames[this.cityId], 4, 28, Graphics.LEFT | Graphics.VCENTER);
    }

    // ===== rules every unit goes through =====

    /** Adds amount HP (negative hurts); show puts the number over the unit. */
    public static void changeHp(Unit u, int amount, boolean show) {
        // The HP change always applies; the number appears only with show on, a live instance and
        // a nonzero amount, and is dropped when all six slots are busy.
        u.addHp(amount);
        if (show && current != null && amount != 0) {
            for (int i = 0; i < current.numbers.length; i++) {
                if (current.numbers[i] == null) {
                    current.numbers[i] = new int[] {u.posX, u.posY - 44, amount, 12};
                    return;
                }
            }
        }
    }

    public static void changeMp(Unit u, int amount, boolean show) {
        // show has no effect for MP.
        u.addMp(amount);
    }

    public static void healHp(Unit u, int amount, boolean show) {
        if (amount > 0) {
            changeHp(u, amount, show);
        }
    }

    public static void healMp(Unit u, int amount, boolean show) {
        if (amount > 0) {
            changeMp(u, amount, show);
        }
    }

    /** Restores percent of the unit's maximum HP; false when it is full already. */
    public static boolean restoreHp(Unit u, int percent, boolean show) {
        // The percentage is of stats[16], the maximum HP; show is not used.
        return u.addHp(GameScene.percent(u.stats[16], percent));
    }

    public static boolean restoreMp(Unit u, int percent, boolean show) {
        return u.addMp(GameScene.percent(u.stats[14], percent));
    }

    /** The unit takes amount HP back from the damage it dealt. */
    public static void absorb(Unit u, int amount, boolean show) {
        healHp(u, amount, show);
    }

    /** Experience past levelExp raises the level, the stats with it, and fills HP and MP. */
    public static void checkLevelUp() {
        // One gain can raise several levels: 150 experience against levelExp 100 gains a level,
        // keeps 50, and then tests against the new level's levelExp.
        while (hero.stats[11] >= levelExp) {
            hero.stats[11] -= levelExp;
            hero.stats[1]++;
            afterLoad();
            GameScene.updateBattleStats();
            hero.restoreFull();
            GameScene.showPopup("Lên cấp " + hero.stats[1] + "!", 0);
        }
    }

    /** After the hero's stats were read back or its level changed. */
    public static void afterLoad() {
        hero.mode = 1;
        hero.yOffset = -30;
        // Levels past the end of the table reuse its last value.
        levelExp = battleValues[0][Math.min(hero.stats[1], battleValues[0].length - 1)];
    }

    public static void onInventoryChanged() {
        ItemInventory.initSockets();
    }

    public final void refreshEquipment() {
        this.combo = 0;
        // A dead hero keeps its death action.
        if (hero.state != 8) {
            hero.state = 0;
            hero.setAction(0);
        }
    }

    /** ShopMenu's item reward. */
    public final void addItem(int key) {
        this.scene.giveReward(key, 1);
    }
}
