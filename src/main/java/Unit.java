/*
 * Holds one combatant, either the player or a monster, on top of AnimatedSprite. A 20-slot stats
 * array holds level (slot 1), growth values (2 to 4), current and maximum MP (13, 14) and HP (15,
 * 16), and derived attack (17) and defense (18). Player and monster stats come from the two init
 * methods, each with its own formula. Monster sprite sets 10 to 30 also copy size, speed and hit
 * values from a template row. A three-slot status effect slows or damages the unit over timed
 * ticks, and its sprite is drawn over the body.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends AnimatedSprite {
    public byte[] knockbackOffsets = new byte[] {-7, -9, 14, 9};
    public byte moveSpeed = 7;
    public byte spawnDelay;
    public byte classId;
    public byte reach = 7;
    public byte state;
    public byte frameIndex = 0;
    public short[] stats = new short[20];
    public byte rank = 0;
    public byte mode;
    public byte attackStruck;
    public short maxGuard = 400;
    public byte spriteId;
    public byte width;
    public byte height;
    public byte hitRange;
    public byte hitHeight;
    public byte type;
    public byte tier;
    public byte yOffset;
    public byte[] animationFrames;
    public boolean flipped;
    public byte[][] frameTable;
    public byte[] frameBuffer;
    public boolean copied = false;
    public byte speed;
    public byte weight;
    public byte maxTurns;
    public byte cooldown;
    public byte shape = 4;
    public int[] statusEffect;
    public AnimatedSprite statusSprite;
    
    public Unit(GameContext canvas, int sprite) {
        super(canvas, sprite);
    	this.spriteId = (byte)GameScene.random(2);
    	this.width = 20;
    	this.height = 20;
    	this.hitRange = 40;
    	this.hitHeight = 20;
    }
    
    public Unit(GameContext canvas) {
        super(canvas);
    	this.spriteId = (byte)GameScene.random(2);
    	this.width = 20;
    	this.height = 20;
    	this.hitRange = 40;
    	this.hitHeight = 20;
    }

    public final short getMaxHp() {
        // Example: level 1 with stats[2] of 50 gives 220 + 2*50 = 320. The sum is cast to short,
        // so values above 32767 wrap.
        return (short)(220 + (this.stats[1] + 1) * this.stats[2]);
    }

    public final short getMaxMp() {
        // The division applies to the product only: level 1 with stats[2] of 50 gives 220 + 100/2
        // = 270.
        return (short)(220 + (this.stats[1] + 1) * this.stats[2] / 2);
    }

    public final short getAttack() {
        // Level 1 always gives the base 50. Level 3 with stats[3] of 10 gives 50 + 2*10*6/10 = 62.
        return (short)(50 + (this.stats[1] - 1) * this.stats[3] * 6 / 10);
    }

    public final short getDefense() {
        return (short)(10 + (this.stats[1] - 1) * this.stats[4] * 6 / 10);
    }

    public final void initPlayerStats() {
        this.mode = 1;
        this.yOffset = -30;
        // Level 0 is treated as 1 so the level-based formulas do not go below their base values.
        if (this.stats[1] == 0) {
           this.stats[1] = 1;
        }

        this.stats[2] = (short)(Battle.playerBaseStats[0] * 10);
        this.stats[3] = Battle.playerBaseStats[1];
        this.stats[4] = Battle.playerBaseStats[2];
        this.stats[17] = this.getAttack();
        // Current HP and MP are filled to the new maximums, so calling this heals the unit fully.
        this.stats[16] = this.stats[15] = this.getMaxHp();
        this.stats[14] = this.stats[13] = this.getMaxMp();
        this.stats[18] = this.getDefense();
        this.stats[9] = 0;
        this.stats[7] = 0;
        this.stats[10] = 0;
        this.stats[8] = 0;
        new StringBuffer().append("M[M_P_ATK] = ").append(this.stats[3]).toString();
        new StringBuffer().append("M[M_P_HP] = ").append(this.stats[2]).toString();
        new StringBuffer().append("M[M_P_DEF] = ").append(this.stats[4]).toString();
        new StringBuffer().append("M[M_ATK]").append(this.stats[17]).toString();
        new StringBuffer().append("M[M_DEF]").append(this.stats[18]).toString();
    }

    public final void initMonsterStats(int monsterIndex, int level) {
        this.mode = 0;
        this.stats[1] = (short)level;
        this.stats[2] = (short) (Battle.monsterStats[monsterIndex][0] * 10);
        this.stats[3] = Battle.monsterStats[monsterIndex][1];
        this.stats[4] = Battle.monsterStats[monsterIndex][2];
        this.stats[9] = Battle.monsterStats[monsterIndex][3];
        this.stats[10] = Battle.monsterStats[monsterIndex][5];
        this.stats[7] = Battle.monsterStats[monsterIndex][4];
        this.stats[8] = Battle.monsterStats[monsterIndex][6];
        this.stats[5] = Battle.monsterStats[monsterIndex][8];
        // Monsters use simpler formulas than the player and get no MP: level 2 with a template HP
        // value of 8 gives stats[2] = 80 and HP 100 + 3*80 = 340.
        this.stats[17] = (short)(35 + (this.stats[1] - 1) * this.stats[3]);
        this.stats[16] = this.stats[15] = (short)(100 + (this.stats[1] + 1) * this.stats[2]);
        this.stats[18] = (short)(5 + (this.stats[1] - 1) * this.stats[4]);
        new StringBuffer().append("M[M_STR]").append(this.stats[12]).toString();
        new StringBuffer().append("M[M_ATK]").append(this.stats[17]).toString();
        new StringBuffer().append("M[M_DEF]").append(this.stats[18]).toString();
        new StringBuffer().append("M[M_LV]").append(this.stats[1]).toString();
    }

    public final void paintBody(Graphics graphics, int x, int y) {
        if (this.shape == 4) {
            // Only shape 4 passes 1 as the last draw argument when facing is 2; every other shape
            // always passes 0.
            super.draw(graphics, x, y, this.facing == 2 ? 1 : 0);
        } else {
            super.draw(graphics, x, y, 0);
        }
    }
    
    public final void initFromTemplate(int spriteIndex, int spawnX, int level, int spawnY, int spawnFacing) {
    	// Frame data is loaded before placing, and only sprite sets 10 to 30 read a template row.
    	// Set 12, for example, uses row 2, and any other set keeps its current attributes and
    	// stats.
    	FrameData.load(spriteIndex);
    	this.spriteSet = (byte)spriteIndex;
        super.place(spawnX, spawnY, spawnFacing, 0);
        int templateIndex;
        if (spriteIndex >= 10 && spriteIndex <= 30) {
            templateIndex = spriteIndex - 10;
            this.frameTable = Battle.monsterFrames[templateIndex];
            this.frameBuffer = new byte[this.frameTable.length];
            this.moveSpeed = Battle.monsterAttributes[templateIndex][0];
            this.maxGuard = Battle.monsterAttributes[templateIndex][1];
            this.width = Battle.monsterAttributes[templateIndex][2];
            this.height = Battle.monsterAttributes[templateIndex][3];
            this.hitRange = Battle.monsterAttributes[templateIndex][4];
            this.hitHeight = Battle.monsterAttributes[templateIndex][5];
            this.type = Battle.monsterAttributes[templateIndex][6];
            this.tier = Battle.monsterAttributes[templateIndex][7];
            this.yOffset = Battle.monsterAttributes[templateIndex][8];
            this.initMonsterStats(spriteIndex - 10, level);
        }
    }

    public final void initFromCopy(int spriteIndex, int spawnX, int spawnY, int spawnFacing, Unit source) {
    	FrameData.load(spriteIndex);
        this.spriteSet = (byte)spriteIndex;
        super.place(spawnX, spawnY, spawnFacing, 0);
        // Only rank, attack (stats[17]) and stats[5] come from the source. HP, moveSpeed and template
        // sizes keep this unit's current values.
        this.copied = true;
        this.rank = source.rank;
        this.stats[17] = source.stats[17];
        this.stats[5] = source.stats[5];
    }

    public final void paintWithStatus(Graphics graphics, int x, int y) {
        super.draw(graphics, x, y, this.facing == 2 ? 1 : 0);
        this.drawStatusEffect(graphics, x, y);
    }

    public final short[] getHitboxFrame() {
        // Column 0 of the current animation entry picks which hitbox of the sprite set to return,
        // and getSpriteFrame uses the same index into the frame table.
        return FrameData.hitboxes[this.spriteSet][FrameData.animations[this.spriteSet][this.action][this.frame][0]];
    }

    public final short[] getSpriteFrame() {
        return FrameData.frames[this.spriteSet][FrameData.animations[this.spriteSet][this.action][this.frame][0]];
    }

    public final byte getBaseRange() {
        return this.frameTable[0][2];
    }

    public final byte getBaseDelay() {
        return this.frameTable[0][3];
    }

    public final boolean addHp(int amount) {
        // A heal on a unit already at full HP returns false and changes nothing, while damage
        // always applies. Example: HP 90 of 100 plus 30 becomes 120, is clamped to 100 and returns
        // true.
        if (amount > 0 && this.stats[15] == this.stats[16]) {
           return false;
        } else {
           this.stats[15] += amount;
           if (this.stats[15] > this.stats[16]) {
              this.stats[15] = this.stats[16];
           } else if (this.stats[15] < 0) {
              this.stats[15] = 0;
           }

           return true;
        }
    }

    public final boolean addMp(int amount) {
        // Same rule as addHp for current MP in slot 13, clamped between 0 and the maximum in slot
        // 14.
        if (amount > 0 && this.stats[13] == this.stats[14]) {
           return false;
        } else {
           this.stats[13] += amount;
           if (this.stats[13] > this.stats[14]) {
              this.stats[13] = this.stats[14];
           } else if (this.stats[13] < 0) {
              this.stats[13] = 0;
           }

           return true;
        }
    }

    public final void restoreFull() {
        this.stats[13] = this.stats[14];
        this.stats[15] = this.stats[16];
    }

    public final void reduceMoveSpeed(int amount) {
        // Floors at 0, so a slow larger than the current speed leaves the unit stopped instead of
        // negative.
        this.moveSpeed = (byte)(this.moveSpeed - amount);
        if (this.moveSpeed < 0) {
           this.moveSpeed = 0;
        }

    }

    public final void applyStatusEffect(int effectType) {
        // Units of type 1 ignore every status effect.
        if (this.type == 1) {
           return;
        }

        this.statusSprite = new AnimatedSprite(GameScene.spriteSheet, 10);
        if (this.statusEffect == null) {
           this.statusEffect = new int[]{-1, 0, 0};
        } else if (this.statusEffect[0] != -1) {
           this.clearStatusEffect();
        }

        // [0] effect type, [1] remaining ticks, [2] moveSpeed value to restore
        this.statusEffect[0] = effectType;
        switch(this.statusEffect[0]) {
        case 0:
           this.statusEffect[2] = this.moveSpeed;
           this.statusEffect[1] = 84;
           // Speed loses two thirds, rounded down: moveSpeed 9 loses 6 and keeps 3.
           this.reduceMoveSpeed(this.moveSpeed * 2 / 3);
           return;
        case 1:
           this.statusEffect[2] = this.moveSpeed;
           this.statusEffect[1] = 56;
           // Effect 1 stops the unit completely for 56 ticks; effect 4 removes 3 speed for 84
           // ticks.
           this.moveSpeed = 0;
           return;
        case 2:
           // Effects 2 and 3 leave moveSpeed untouched, so clearStatusEffect restores nothing for
           // them.
           this.statusEffect[1] = 84;
           return;
        case 3:
           this.statusEffect[1] = 140;
           return;
        case 4:
           this.statusEffect[2] = this.moveSpeed;
           this.statusEffect[1] = 84;
           this.reduceMoveSpeed(3);
           break;
        default:
           break;
        }
    }

    public final void tickStatusEffect() {
        // State 8 pauses both the countdown and the periodic damage.
        if (this.state == 8) {
           return;
        }

        if (this.statusEffect == null || this.statusEffect[0] == -1) {
           return;
        }

        this.statusEffect[1]--;
        switch(this.statusEffect[0]) {
        case 2:
           // Damage lands when the remaining count modulo 14 is 1. An 84-tick effect hits at 71,
           // 57, 43, 29, 15 and 1, six times, so effect 2 costs 18 HP. The 140-tick effect 3 hits
           // ten times for 20 MP.
           if (this.statusEffect[1] % 14 == 1) {
              Battle.changeHp(this, -3, true);
           }
           break;
        case 3:
           if (this.statusEffect[1] % 14 == 1) {
              Battle.changeMp(this, -2, true);
           }
           break;
        case 4:
           if (this.statusEffect[1] % 14 == 1) {
              Battle.changeHp(this, -2, true);
           }
        }

        // The effect ends once the counter reaches 0, which also restores speed for the effects
        // that lowered it.
        if (this.statusEffect[1] <= 0) {
           this.clearStatusEffect();
        }

    }

    public final void clearStatusEffect() {
        if (this.statusEffect == null) {
           return;
        }

        // Only effects 0, 1 and 4 changed moveSpeed, so only they restore it. Calling this with no
        // active effect just keeps [0] at -1.
        switch(this.statusEffect[0]) {
        case 0:
           this.moveSpeed = (byte)this.statusEffect[2];
           break;
        case 1:
           this.moveSpeed = (byte)this.statusEffect[2];
           break;
        case 4:
           this.moveSpeed = (byte)this.statusEffect[2];
        }

        this.statusEffect[0] = -1;
    }

    private void drawStatusEffect(Graphics graphics, int screenX, int screenY) {
        if (this.state == 8) {
           return;
        }

        if (this.statusEffect != null && this.statusEffect[0] != -1) {
           // The effect number is used directly as the overlay sprite's action, and the action is
           // only reset when it changes so the animation keeps running.
           if (this.statusSprite.action != this.statusEffect[0]) {
              this.statusSprite.setAction(this.statusEffect[0]);
           }

           this.statusSprite.update();
           // Effect 1 is drawn at the unit's anchor; the others are raised by yOffset plus 20
           // pixels.
           if (this.statusEffect[0] == 1) {
              this.statusSprite.draw(graphics, this.posX + screenX, this.posY + screenY, 0);
           } else {
              this.statusSprite.draw(graphics, this.posX + screenX, this.posY + screenY + this.yOffset - 20, 0);
           }

        }
    }
}
