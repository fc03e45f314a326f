/*
 * Runs a four-entry shop dialog whose labels, required counts and ownership caps come from data
 * file 11. Per-entry progress is kept in a 27-byte inventory that is saved to a record store.
 * handleInput drives a phase value: confirming an entry sets phase 4 when the purchase call
 * succeeds (3 when it fails), and update() then runs purchase(). purchase() advances that entry's
 * counter and, once the required count is reached, grants the reward and shows the success notice
 * for a few frames. The store is opened lazily and closed again after every load or save.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class ShopMenu extends DialogRenderer {
    public GameScene game;
    private byte pendingItem = -1;
    private byte cursor;
    /**
     * Phase 1 is browsing, 2 shows the success notice, 3 the failure notice, and 4 is waiting for
     * update() to call purchase().
     */
    private byte phase;
    private byte purchaseType = 0;
    /**
     * Screen state to go back to on exit; -1 means none, and reset() restores that.
     */
    private byte returnScene = -1;
    private String[][] itemLabels;
    private byte[] requiredCount;
    private byte[] maxOwned;
    /**
     * Holds one pair per entry: byte 2i is how many times entry i was granted and byte 2i+1 is its
     * progress toward requiredCount. Byte 26 is a separate counter that purchase() raises by 2
     * while it is below 10.
     */
    public byte[] inventory = new byte[27];
    /**
     * Byte of record 1 that accessRecord mode 0 sets back to zero.
     */
    private byte recordIndex = 25;
    private byte redrawNeeded = 0;
    public byte page = 1;
    public byte pageCount = 1;
    public byte itemsPerPage = 7;
    public int panelY = 155;
    public int listY;
    public RecordStore recordStore;

    public ShopMenu(GameScene game) {
       // With 7 items per page this gives 7*22-10 = 144, so a page step scrolls the text box by
       // 144+10 = 154 pixels.
       this.listY = this.itemsPerPage * 22 - 10;
       this.game = game;
    }

    public final boolean isOwned(int index) {
       if (this.inventory[index << 1] > 0) {
          return true;
       } else {
          return false;
       }
    }

    public final void paint() {
       this.game.paintBackground(this.graphics);
       GameScene.uiSprites.drawFrame(this.graphics, 2, 120, 140, 0);
       int col = 0;
       int row = 0;
       // pendingItem of -1 shows the full four-entry list with the cursor highlight; otherwise
       // only the entry passed to open() is shown.
       if (this.pendingItem == -1) {
          for(int index = 0; index < 4; ++index) {
             if (this.cursor == index) {
                GameScene.uiSprites.drawFrame(this.graphics, 17, 200, index * 20 + 37, 0);
             }

             this.drawText(this.cursor == index ? 2 : 1, this.itemLabels[index][0], 120, 27 + index * 20, Graphics.TOP | Graphics.HCENTER);
          }

          // The description (column 1 of the label row) is only re-wrapped after input or a reward
          // sets redrawNeeded, and resetPages then recomputes the page count from the new lines.
          if (this.redrawNeeded == 1) {
             this.game.textBox.setText(this.itemLabels[this.cursor][1], 200, 12);
             this.resetPages();
             this.redrawNeeded = 0;
          }
       } else {
          this.drawText(1, this.itemLabels[this.pendingItem][0], 120, 55, Graphics.TOP | Graphics.HCENTER);
          if (this.redrawNeeded == 1) {
             this.game.textBox.setText(this.itemLabels[this.pendingItem][1], 200, 12);
             this.resetPages();
             this.redrawNeeded = 0;
          }
       }

       this.game.textBox.paintBox(this.graphics, 20, this.panelY, this.listY, false);
       this.graphics.setColor(16777215);
       if (this.pageCount > 1) {
          this.graphics.drawString(this.page + "/" + this.pageCount, 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
          GameScene.uiSprites.drawFrame(this.graphics, 12, 120, 310, 0);
       }

       // The notices depend on phase; a successful purchase of entry 5 shows no success notice,
       // and cursor 3 selects a different success wording.
       if (this.phase != 1) {
          if (this.phase == 2) {
             if (this.purchaseType != 5) {
                if (this.cursor == 3) {
                   this.game.drawNotice("Nh\u1eadn th\u00e0nh c\u00f4ng! T\u1ef1 \u0111\u1ed9ng l\u01b0u game");
                } else {
                   this.game.drawNotice("Mua th\u00e0nh c\u00f4ng! T\u1ef1 \u0111\u1ed9ng l\u01b0u game");
                }
             }
          } else if (this.phase == 3) {
             this.game.drawNotice("Mua th\u1ea5t b\u1ea1i !");
          } else if (this.phase == 4) {
             this.game.drawNotice("Xin vui l\u00f2ng ch\u1edd...");
          }
       }

       if (this.pageCount > this.page) {
          this.drawText(1, "Ti\u1ebfp", 1, 318, Graphics.BOTTOM | Graphics.LEFT);
       } else {
          this.drawText(1, "OK", 1, 318, Graphics.BOTTOM | Graphics.LEFT);
       }

       this.drawText(1, "Tr\u1edf l\u1ea1i", 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
       if (this.cursor == 3 || this.purchaseType == 3) {
          // Once byte 26 reaches 10 the free-item line is shown; below that the current counter
          // value is shown instead.
          String itemText = this.inventory[26] >= 10 ? "Mua v\u1eadt ph\u1ea9m mi\u1ec5n ph\u00ed" : "\u0110\u00e3 chi tr\u1ea3" + this.inventory[26] + "Nguy\u00ean t\u1ed1";
          this.drawText(1, itemText, 120, 300, Graphics.TOP | Graphics.HCENTER);
       }

    }

    public final void resetPages() {
       this.page = 1;
       // Rounds up: 15 wrapped lines at 7 per page gives 15/7 = 2 plus 1 for the remainder, so 3
       // pages.
       this.pageCount = (byte)(this.game.textBox.lines.length / this.itemsPerPage + (this.game.textBox.lines.length % this.itemsPerPage != 0 ? 1 : 0));
    }

    public final void handleInput() {
       if (this.game.isBackPressed()) {
          this.redrawNeeded = 1;
          // Back first steps back a page. On the first page, the exit depends on purchaseType:
          // some types return to the saved scene, a single pending entry falls back to the list,
          // and otherwise the game returns to the title.
          switch(this.phase) {
          case 1:
             if (this.page > 1) {
                --this.page;
                return;
             }
             if (this.purchaseType == 4) {
                this.game.canvas.showTips(2);
             } else if (this.purchaseType == 5) {
                this.game.backToTitle();
                this.game.canvas.soundManager.enabled = true;
                this.game.canvas.playSoundEffect(this.game.canvas.soundManager.currentTrack);
             } else if ((this.purchaseType == 0 || this.purchaseType == 1 || this.purchaseType == 3) && this.returnScene != -1) {
                GameScene.screenState = this.returnScene;
                if (this.returnScene == 26) {
                   ItemInventory.hoveredSlot = -1;
                }
             } else if (this.pendingItem != -1) {
                this.cursor = this.pendingItem;
                this.pendingItem = -1;
             } else {
                this.game.backToTitle();
                this.game.canvas.soundManager.enabled = true;
                this.game.canvas.playSoundEffect(this.game.canvas.soundManager.currentTrack);
             }
             break;
          case 2:
          case 3:
             this.phase = 1;
          }

          this.game.messageText = null;
       } else if (GameCanvas.isPressed(262144)) {
          if (this.pageCount > this.page) {
             ++this.page;
             // Paging forward is checked before confirming, so the confirm key only buys once the
             // last page of the description is shown.
             this.game.textBox.scrollY -= this.listY + 10;
          } else if (this.phase == 1) {
             if (this.pendingItem == -1) {
                this.purchaseType = this.cursor;
             } else {
                this.purchaseType = this.pendingItem;
             }

             // Entry 2 is refused once the hero's stats[1] is 50 or more.
             if (this.purchaseType == 2 && Battle.hero.stats[1] >= 50) {
                GameScene.showPopup("Trang b\u1ecb \u0111\u1ea7y \u0111\u1ee7", 0);
                return;
             }

             // A maxOwned of 0 means no cap; otherwise the popup text is column 2 of that entry's
             // label row.
             if (this.maxOwned[this.purchaseType] != 0 && this.inventory[this.purchaseType << 1] >= this.maxOwned[this.purchaseType]) {
                GameScene.showPopup(this.itemLabels[this.purchaseType][2], 0);
                return;
             }

             // Entry 3 skips the external buy call and calls purchase() directly. It only does so
             // when byte 26 is at least 10 and the owned count is below its cap, so a cap of 0
             // never lets it through.
             if (this.purchaseType == 3) {
                if (this.inventory[26] < 10) {
                   GameScene.showPopup("Ti\u00eau hao \u00edt h\u01a1n 0 VND, kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng", 0);
                   return;
                }

                if (this.inventory[26] >= 10 && this.inventory[this.purchaseType << 1] < this.maxOwned[this.purchaseType]) {
                   this.purchase();
                }
                return;
             }

			// Setting phase 4 before the repaint shows the waiting notice while buy() runs.
			this.phase = 4;
			this.game.canvas.requestRepaint();
			// On success phase stays 4, so the next update() call runs purchase(); on failure
			// phase 3 shows the failure notice.
			this.phase = (byte)(ItemManager.getInstance(this.game.canvas.midlet).buy(this.purchaseType) ? 4 : 3);
          } else {
             if (this.phase == 2 || this.phase == 3) {
                this.phase = 1;
                return;
             }

             if (this.phase == 1) {
                return;
             }
          }
       } else if (this.phase == 1) {
          // The cursor wraps within four entries in the list view, or stays at 0 when a single
          // pending entry is shown.
          int count = this.pendingItem == -1 ? 4 : 1;
          if (GameCanvas.isPressed(16640)) {
             this.redrawNeeded = 1;
             ++this.cursor;
             if (this.cursor >= count) {
                this.cursor = 0;
             }
          } else if (GameCanvas.isPressed(8196)) {
             this.redrawNeeded = 1;
             --this.cursor;
             if (this.cursor < 0) {
                this.cursor = (byte)(count - 1);
             }
          } else if (GameCanvas.isPressed(32784)) {
             this.redrawNeeded = 1;
             if (this.page > 1) {
                --this.page;
             }
          } else if (GameCanvas.isPressed(65600) && this.pageCount > this.page) {
             ++this.page;
             this.game.textBox.scrollY -= this.listY + 10;
          }

       }
    }

    public final void update() {
       if (this.phase == 4) {
          this.purchase();
       } else if (this.phase == 2 && this.game.frameCount > 8) {
          this.phase = 1;
       }

    }

    private void purchase() {
       // Example: with requiredCount 3, the first two calls only raise the progress byte to 1 and
       // then 2. The third call reaches 3, clears the progress byte, adds one to the owned count
       // and applies the reward.
       ++this.inventory[this.purchaseType * 2 + 1];
       if (this.inventory[26] < 10) {
          this.inventory[26] = (byte)(this.inventory[26] + 2);
       }

       if (this.inventory[this.purchaseType * 2 + 1] >= this.requiredCount[this.purchaseType]) {
          this.game.frameCount = 0;
          this.phase = 2;
          this.inventory[this.purchaseType * 2 + 1] = 0;
          ++this.inventory[this.purchaseType * 2 + 0];
          this.game.canvas.requestRepaint();
          this.applyReward(this.purchaseType);
       } else {
          this.phase = 1;
       }

       // The inventory is saved after every call, whether or not a reward was granted.
       this.saveProgress();
    }

    private void applyReward(int rewardIndex) {
       this.redrawNeeded = 1;
       switch(rewardIndex) {
       case 0:
          // Each case grants its reward and saves the game. Case 4 restores and revives the hero
          // and sets battle state 4 without calling saveGame. Case 5 saves the shop record and
          // shows a popup.
          this.game.gold += 30000;
          this.game.saveGame();
          break;
       case 1:
          GameScene.soulPoints += 3000;
          this.game.saveGame();
          break;
       case 2:
          for(int i = 0; i < 10; ++i) {
             Battle.hero.stats[11] += Battle.levelExp;
             Battle.checkLevelUp();
          }

          this.game.saveGame();
          break;
       case 3:
          this.game.player.addItem(4);
          this.game.saveGame();
          break;
       case 4:
          Battle.hero.restoreFull();
          this.game.player.revive();

          for(int i = 0; i < 5; ++i) {
             Battle.hero.stats[11] += Battle.levelExp;
             Battle.checkLevelUp();
          }

          this.game.player.reviveFlag = 1;
          Battle.battleState = 4;
          break;
       case 5:
          this.saveProgress();
          GameScene.showPopup("K\u00edch ho\u1ea1t th\u00e0nh c\u00f4ng. Ch\u00fac c\u00e1c b\u1ea1n ch\u01a1i game vui v\u1ebb! ", 0);
       }

       // When the shop was opened from another scene, any reward sends the player straight back
       // there with sound re-enabled.
       if (this.returnScene != -1) {
          GameScene.screenState = this.returnScene;
          this.game.canvas.soundManager.enabled = true;
          this.game.canvas.playSoundEffect(this.game.canvas.soundManager.currentTrack);
          this.game.messageText = null;
       }

    }

    public final void loadData() {
       byte[] rawData = this.game.loadDataFile(11);
       // The reads depend on each other's position: two bytes are skipped, then the string table,
       // required counts and caps are read in that order.
       this.game.readOffset = 2;
       this.itemLabels = this.game.readStringTable(rawData);
       this.requiredCount = this.game.readBytes(rawData);
       this.maxOwned = this.game.readBytes(rawData);
    }

    public final void open(int itemIndex) {
       // Any specific entry other than 5 is ignored until entry 5 has been granted at least once.
       if (itemIndex != -1 && !this.isOwned(5) && itemIndex != 5) {
          return;
       }

       // The current scene must be captured before resetSelection switches the screen state to
       // 120.
       this.returnScene = GameScene.screenState;
       this.resetSelection();
       this.pendingItem = (byte)itemIndex;
       this.cursor = 0;
       if (this.pendingItem == -1) {
          this.purchaseType = this.cursor;
       } else {
          this.purchaseType = this.pendingItem;
       }

    }

    public final void resetSelection() {
       GameCanvas.clearInput();
       GameCanvas.drawLock = 0;
       this.redrawNeeded = 1;
       GameScene.screenState = 120;
       this.game.canvas.stopSound();
       this.game.canvas.updateSoundLabel();
       this.pendingItem = -1;
       this.cursor = 0;
       this.phase = 1;
       this.purchaseType = 0;
    }

    public final void reset() {
       this.resetSelection();
       this.returnScene = -1;
    }

    public final void resetRecord() {
       this.accessRecord((byte[])null, 0);
       this.accessRecord((byte[])null, 4);
    }

    public final void loadProgress() {
       // Reading and then closing means the store is never left open; if the read fails,
       // accessRecord returns null and that becomes the inventory.
       this.inventory = this.accessRecord(this.inventory, 1);
       this.accessRecord(this.inventory, 4);
    }

    private void saveProgress() {
       this.accessRecord(this.inventory, 2);
       this.accessRecord(this.inventory, 4);
    }

    // Mode 0 clears the flag byte, 1 reads the record, 2 writes it, 4 closes the store.
    public final byte[] accessRecord(byte[] data, int mode) {
       try {
          if (mode == 4) {
             if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
             }

             return null;
          }

          if (this.recordStore == null) {
             // The second argument creates the store when it does not exist yet.
             this.recordStore = RecordStore.openRecordStore("arpgSms", true);
          }

          // A new store gets a zero-filled 27-byte record, so record 1 exists for every later read
          // or write.
          if (this.recordStore.getNumRecords() == 0) {
             byte[] emptyRecord = new byte[27];
             this.recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
          }

          byte[] record;
          if (mode == 0) {
             (record = this.recordStore.getRecord(1))[this.recordIndex] = 0;
             this.recordStore.setRecord(1, record, 0, record.length);
          } else if (mode == 1) {
             record = this.recordStore.getRecord(1);
             return record;
          } else if (mode == 2) {
             this.recordStore.setRecord(1, data, 0, data.length);
          }

          return null;
       } catch (Exception e) {
          return null;
       }
    }
}
