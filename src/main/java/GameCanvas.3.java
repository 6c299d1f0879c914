import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    public boolean busy = false;
    public int menuCursor = 0;
    public boolean cancelPressed = false;
    public boolean confirmed = false;
    public Image lifeImage = this.loadImage("/life_mahou.png");
    public Image backgroundImage = null;
    public Image sceneBackground = null;
    public Image cancelImage = this.loadImage("/cancel.png");
    public Image titleImage = this.loadImage("/title.png");
    public midp midlet;
    public boolean busy2 = false;
    public boolean dirty = false;
    public boolean fadeOut = false;
    public boolean redraw = true;
    public boolean battleActive3 = true;
    /**
     * Slot 21 is the line height used by drawItemList.
     */
    public int[] layout = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 5, 2, 8, 13, 1 };
    /**
     * Indexes used here: 1 to 4 copied to mirror opponents, 15 gold, 18 to 20 with 20 passed to
     * loadMap, 30 to 32 the diary copy of 18 to 20, 40 onward carried item ids, 200 to 459 packed
     * event flags.
     */
    public int[] playerStats = null;
    public int[] inventory = new int[160];
    public int[][] itemTable;
    public int[][] enemyTemplates;
    /**
     * Each row is one event: slot 0 its flag, slot 5 its kind, slot 6 onward a payload laid out by
     * kind.
     */
    public short[][] eventMap = null;
    public byte[][] eventTable;
    public byte[][] escData;
    public byte[][] itemFlags;
    public byte[][][] mapData2 = null;
    public String currentPath = null;
    public String[] dialogText = new String[265];
    public String[] itemNames = new String[119];
    public Image overlayImage;
    public Image bannerImage;
    public int[][] enemies = null;
    public int[] battleModifiers = new int[15];

    /**
     * Runs the event in row eventType of eventMap and always returns 0; -1 means no event. Reads
     * past the dialogue loops are not bounds-checked, so each row must carry the terminators and
     * flag slots its kind expects.
     */
    public int runScriptEvent(Graphics graphics, int eventType) {
        int i = 0;
        int j = 0;
        int kind = 0;
        int k = -1;

        if (eventType == -1) {
            return 0;
        }

        switch (this.eventMap[eventType][5]) {
            case 0:
                i = 0;
                j = eventType;

                while (i < this.eventMap[eventType].length - 6
                        && this.eventMap[eventType][6 + i] != 0) {
                    this.showMessage(graphics, this.getScriptField(this.eventMap[j][6 + i], 0),
                            this.getScriptField(this.eventMap[j][6 + i], 1),
                            this.getScriptField(this.eventMap[j][6 + i], 2));
                    i++;
                }
                // Skips the 0 terminator. The next slot holds the flag to store, or -1 for none,
                // and drawPath receives the slot after it.
                i++;

                if (this.eventMap[j][6 + i] != -1) {
                    this.storeFlag(eventType, this.eventMap[j][6 + i]);
                    this.drawPath(eventType, (6 + i) + 1);
                }

                break;

            case 1:
                j = eventType;

                // Slot 6 is the item id and slot 7 the flag or -1. The find is announced before
                // space is checked.
                this.showMessage(graphics, "发现", this.itemNames[this.eventMap[j][6]],
                        "!!!");

                k = this.findEmptySlot();

                if (k != -1) {
                    this.addItem(this.eventMap[j][6]);

                    if (this.eventMap[j][7] != -1) {
                        this.storeFlag(eventType, this.eventMap[j][7]);
                        this.drawPath(eventType, 8);
                    }
                } else {
                    // With no free slot nothing is added and no flag is stored.
                    this.showMessage(graphics, "只是拿的", "东西太多", "放弃了（哭)");
                }
                break;

            case 2:
                j = eventType;

                this.drawMessageBox(graphics, "这是旅店。", "一晚是" + this.eventMap[j][6] + "金币", "您住宿吗?");

                // 0 is the yes answer here and throughout this file.
                kind = this.confirmYesNo(graphics, 0, 44);

                this.repaintBuffer();

                if (kind == 0) {
                    if (this.playerStats[15] < this.eventMap[j][6]) {
                        this.showMessage(graphics, "啊!!", "钱不够了?", "那么就欠帐吧");
                    } else {
                        this.showMessage(graphics, "谢谢您", "光临", "");
                    }

                    // Charged even when gold is short, so playerStats[15] can go negative; e.g. 8
                    // gold and a price of 10 leaves -2.
                    this.playerStats[15] = this.playerStats[15] - this.eventMap[j][6];
                    this.playerStats[2] = this.playerStats[1];
                    this.playerStats[4] = this.playerStats[3];
                }

                this.drawMessageBox(graphics, "要写日记吗?", "", "");

                if (this.confirmYesNo(graphics, 0, 44) == 0) {
                    // The diary copies the current 18 to 20 into 30 to 32 before calling saveGame.
                    this.playerStats[30] = this.playerStats[18];
                    this.playerStats[31] = this.playerStats[19];
                    this.playerStats[32] = this.playerStats[20];
                    this.saveGame();
                }

                this.repaintBuffer();

                this.showMessage(graphics, "谢谢惠顾", "", "");
                break;

            case 3:
                this.showMessage(graphics, "这里是道具店", "", "");

                // The shop only closes when the leave option (2) is chosen
                while (true) {
                    this.drawMessageBox(graphics, "有什么事", "吗？", "");

                    kind = this.showShopMenu(graphics, 0, 66);

                    if (kind == 2) {
                        this.showMessage(graphics, "欢迎", "惠顾本店。", "");

                        // This return is the only way out of the loop, so case 3 never falls
                        // through into case 5.
                        return 0;
                    }

                    int i2 = 0;
                    int j2 = 0;

                    switch (kind) {
                        case 0:
                            this.sceneBackground = this.loadImage("/background1.png");
                            i2 = 0;
                            this.confirmed = true;
                            this.cancelPressed = false;
                            this.busy = false;
                            j2 = 0;

                            i = eventType;
                            // Counts entries up to the -1 terminator. Cursor 0 is the back entry
                            // and cursor n maps to slot 6 + n - 1.
                            while (this.eventMap[i][6 + j2] != -1) {
                                j2++;
                            }

                            while (true) {
                                this.drawItemList(graphics, i, i2);

                                int key = 0;

                                // While busy no key is read, so key stays 0 and the list just
                                // redraws.
                                if (!this.busy) {
                                    System.out.println("srepaint");
                                    this.flushScreen();
                                    key = this.pollKeys();
                                }

                                // Cancel forces the back entry, which ends the list below.
                                if (this.cancelPressed) {
                                    i2 = 0;
                                    this.confirmed = false;
                                } else if (key != 65536) {
                                    // 4096 moves the cursor up, 32768 down, 65536 selects
                                    if (key == 4096) {
                                        // Up wraps from 0 to the last item, and down wraps from
                                        // the last item to 0.
                                        i2--;
                                        if (i2 < 0) {
                                            i2 = j2;
                                        }
                                        continue;
                                    }
                                    if (key == 32768) {
                                        i2++;
                                        if (i2 > j2) {
                                            i2 = 0;
                                        }
                                    }
                                    continue;
                                }
                                if (i2 > 0) {
                                    if (this.playerStats[15] >= this.itemTable[this.eventMap[i][6 + i2 - 1]][1]) {
                                        k = this.findEmptySlot();
                                        if (k != -1) {
                                            this.drawMessageBox(graphics, this.itemNames[this.eventMap[i][6 + i2 - 1]],
                                                    "想买什么？", "");

                                            if (this.confirmYesNo(graphics, 0, 44) == 0) {
                                                this.playerStats[15] = this.playerStats[15]
                                                    - this.itemTable[this.eventMap[i][6 + i2 - 1]][1];

                                                this.addItem(this.eventMap[i][6 + i2 - 1]);
                                            }
                                        } else {
                                            this.showMessage(graphics, "好像", "所拿物品过多。", "");
                                        }
                                    } else {
                                        this.showMessage(graphics, "钱不够。", "", "");
                                    }
                                }

                                if (i2 == 0) {
                                    this.sceneBackground = null;
                                    break;
                                }

                            }

                            break;

                        case 1:
                        this.confirmed = true;
                        this.cancelPressed = false;
                        this.busy = false;

                        if (this.countInventory() == 0) {
                            this.showMessage(graphics, "啊！客人", "不是", "什么都没拿吗？");

                            break;
                        }

                        do {
                            // chooseItem returns 0 for back or cancel and n for the n-th carried
                            // item, whose id is at playerStats[40 + n - 1].
                            j2 = this.chooseItem(graphics);
                            // Picking the last entry moves the remembered cursor back one, so it
                            // still points at an item if that one is sold; e.g. with 4 items,
                            // choosing 4 leaves the cursor at 3.
                            if (j2 == this.countInventory()) {
                                this.menuCursor = j2 - 1;
                            } else {
                                this.menuCursor = j2;
                            }

                            if (j2 > 0) {
                                // Items priced 0 or less cannot be sold; others fetch half the
                                // price rounded down, e.g. 25 gives 12.
                                if (this.itemTable[this.playerStats[40 + j2 - 1]][1] > 0) {
                                    this.drawMessageBox(graphics, this.itemNames[this.playerStats[40 + j2 - 1]], "想卖？",
                                            "" + (this.itemTable[this.playerStats[40 + j2 - 1]][1] / 2) + "金币");

                                    if (this.confirmYesNo(graphics, 0, 44) == 0) {
                                        this.playerStats[15] = this.playerStats[15]
                                                + (this.itemTable[this.playerStats[40 + j2 - 1]][1] / 2);

                                        this.removeItem(j2 - 1);
                                    }
                                } else {
                                    this.showMessage(graphics, "不能卖那么", "贵重的物品", "");
                                }
                            }
                        } while (j2 != 0);

                        break;

                        default:
                        break;
                    }

                    this.repaintBuffer();
                }

            case 5:
                j = eventType;
                i = 0;

                // Slot 6 holds the enemy template id, so messages start at slot 7 here.
                while (i < this.eventMap[j].length - 7
                        && this.eventMap[j][7 + i] != 0) {
                    this.showMessage(graphics, this.getScriptField(this.eventMap[j][7 + i], 0),
                            this.getScriptField(this.eventMap[j][7 + i], 1),
                            this.getScriptField(this.eventMap[j][7 + i], 2));
                    i++;
                }

                // Copies the 28 template values into a fresh row for the battle.
                this.enemies = new int[1][28];
                for (int slot = 0; slot < this.enemies[0].length; slot++) {
                    this.enemies[0][slot] = this.enemyTemplates[this.eventMap[j][6]][slot];
                }
                if (this.enemies != null) {
                    this.startBattle(3, false, true);
                    if (this.battleActive3) {
                        this.dirty = true;
                        // Skips the 0 that separates pre-battle messages from post-battle ones.
                        i++;
                        while (i < this.eventMap[j].length - 7
                                && this.eventMap[j][7 + i] != 0) {
                            this.showMessage(graphics, this.getScriptField(this.eventMap[j][7 + i], 0),
                                    this.getScriptField(this.eventMap[j][7 + i], 1),
                                    this.getScriptField(this.eventMap[j][7 + i], 2));
                            i++;
                        }

                        i++;

                        if (this.eventMap[j][7 + i] != -1) {
                            this.storeFlag(eventType, this.eventMap[j][7 + i]);
                            this.drawPath(eventType, (7 + i) + 1);
                        }

                        this.dirty = false;
                    }
                    // Cleared whatever the outcome.
                    this.enemies = null;
                }

                break;

            case 6:
                j = eventType;

                this.showMessage(graphics, "发现" + this.eventMap[j][6] + "金币", "!!!", "");

                this.playerStats[15] = this.playerStats[15] + this.eventMap[j][6];

                if (this.eventMap[j][7] != -1) {
                    // Slot 7 only switches the flag on; the value stored is always 0. A second
                    // event in slot 8, or -1 for none, gets the flag held in slot 9.
                    this.storeFlag(eventType, 0);

                    if (this.eventMap[j][8] != -1) {
                        this.storeFlag(this.eventMap[j][8], this.eventMap[j][9]);
                    }
                }

                break;

            case 7:
            case 8:
                j = eventType;
                i = 0;

                while (i < this.eventMap[j].length - 7
                        && this.eventMap[j][7 + i] != 0) {
                    this.showMessage(graphics, this.getScriptField(this.eventMap[j][7 + i], 0),
                            this.getScriptField(this.eventMap[j][7 + i], 1),
                            this.getScriptField(this.eventMap[j][7 + i], 2));
                    i++;
                }

                this.enemies = new int[1][28];

                for (int slot = 0; slot < this.enemies[0].length; slot++) {
                    this.enemies[0][slot] = 0;
                }

                // The opponent mirrors the player's current stats
                this.enemies[0][0] = this.eventMap[j][6];
                // Runs before playerStats and battleModifiers are read, so the copy takes whatever
                // values it leaves there.
                this.recalcStats();

                for (int slot = 1; slot <= 4; slot++) {
                    this.enemies[0][slot] = this.playerStats[slot];
                }

                this.enemies[0][5] = 999;
                // Half of modifier 2, rounded toward zero, e.g. 17 gives 8; slot 7 below is six
                // times it, e.g. 102.
                this.enemies[0][6] = this.battleModifiers[2] * 5 / 10;
                this.enemies[0][7] = this.battleModifiers[2] * 6;

                // Negative results become 1; zero is kept.
                if (this.enemies[0][7] < 0) {
                this.enemies[0][7] = 1;
                }

                this.enemies[0][8] = this.battleModifiers[4];

                if (this.enemies[0][8] < 0) {
                this.enemies[0][8] = 1;
                }

                this.enemies[0][14] = this.battleModifiers[5];
                this.enemies[0][15] = this.battleModifiers[6];
                this.enemies[0][16] = this.battleModifiers[7];
                this.enemies[0][17] = this.battleModifiers[8];
                this.enemies[0][18] = this.battleModifiers[9];
                this.enemies[0][19] = this.battleModifiers[10];
                this.enemies[0][9] = 1;
                this.enemies[0][10] = 1;
                this.enemies[0][11] = 0;
                this.enemies[0][12] = 0;
                this.enemies[0][13] = 0;
                this.enemies[0][20] = this.battleModifiers[12];
                int skillCount = 0;

                // Player entries 21 to 29 are copied in order and packed without gaps from slot
                // 21. An entry qualifies when it is nonzero, its value modulo 255 is below
                // itemFlags.length - 1, and column 1 of that row exceeds 1. Rows have 28 slots, so
                // only seven fit.
                for (int j2 = 0; j2 < 9; j2++) {
                    if (this.playerStats[21 + j2] != 0
                            && this.playerStats[21 + j2] % 255 < this.itemFlags.length - 1
                            && this.itemFlags[this.playerStats[21 + j2] % 255][1] > 1) {
                        this.enemies[0][21 + skillCount] = this.playerStats[21 + j2];
                        skillCount++;
                    }
                }

                this.startBattle(3, false, true);

                if (this.battleActive3) {
                    this.dirty = true;
                    i++;

                    while (i < this.eventMap[j].length - 7
                            && this.eventMap[j][7 + i] != 0) {
                        this.showMessage(graphics, this.getScriptField(this.eventMap[j][7 + i], 0),
                                this.getScriptField(this.eventMap[j][7 + i], 1),
                                this.getScriptField(this.eventMap[j][7 + i], 2));
                        i++;
                    }

                    i++;

                    if (this.eventMap[j][7 + i] != -1) {
                        this.storeFlag(eventType, this.eventMap[j][7 + i]);
                        this.drawPath(eventType, (7 + i) + 1);
                    }

                    // Reached only when battleActive3 is still set after the fight.
                    this.showEnding(graphics);
                    this.dirty = false;
                }

                this.enemies = null;
                System.gc();

                break;

            case 9: {
                j = eventType;

                this.showMessage(graphics, "排列道具", "可以为你", "提供方便");

                int sortSelection = this.runSortMenu(graphics);
                // Starts at 1 so a sort menu result of 0 or less leads to the leaving message.
                int j2 = 1;
                if (sortSelection > 0) {
                    j2 = this.confirmYesNo(graphics, 0, 44);
                    if (j2 == 0) {
                        this.sortInventory(sortSelection);
                        this.showMessage(graphics, "做的工作不错嘛.", "哈哈", "");
                    }
                }

                if (j2 == 1) {
                    this.showMessage(graphics, "什么?不干了?", "如果不想做排列", "那就离开吧");
                }

                this.repaintBuffer();

                break;
            }

            case 11: {
                // Runs a scripted command list until -1 or until it is aborted
                j = eventType;
                // Opcodes: 0 no-op, 1 message, 2 yes/no with skip, 3 give item, 4 set flag, 5
                // change tile, 6 and 7 battle, 8 jump, 9 move to a map. A jump adds the offset
                // stored in a slot to that slot's own index, e.g. offset 4 at slot 20 resumes at
                // 24.
                boolean running = true;
                int j2 = 6;

                while (running && this.eventMap[j][j2] != -1) {
                    switch (this.eventMap[j][j2]) {
                        case 0:
                            j2++;

                            break;

                        case 1:
                            j2++;
                            this.showMessage(graphics, this.getScriptField(this.eventMap[j][j2], 0),
                                    this.getScriptField(this.eventMap[j][j2], 1), this.getScriptField(this.eventMap[j][j2], 2));
                            j2++;

                            break;

                        case 2:
                            j2++;
                            this.drawMessageBox(graphics, this.getScriptField(this.eventMap[j][j2], 0),
                                    this.getScriptField(this.eventMap[j][j2], 1), this.getScriptField(this.eventMap[j][j2], 2));
                            j2++;
                            this.midlet.pause(100);
                            // A non-yes answer jumps by the offset in the slot after the message
                            // id; yes steps past that slot.
                            if (this.confirmYesNo(graphics, 0, 44) != 0) {
                                j2 += this.eventMap[j][j2];
                                break;
                            }

                            j2++;

                            break;

                        case 3:
                            j2++;

                            k = this.findEmptySlot();
                            if (k != -1) {
                                this.addItem(this.eventMap[j][j2]);
                                j2++;
                                break;
                            }

                            this.showMessage(graphics, "拿的东西过多！", "处理不需要的道具", "后");
                            // Stops the whole script when no slot is free, so later commands do
                            // not run.
                            running = false;

                            break;

                        case 9:
                            j2++;
                            this.playerStats[18] = this.eventMap[j][j2];
                            j2++;
                            this.playerStats[19] = this.eventMap[j][j2];
                            j2++;
                            this.playerStats[20] = this.eventMap[j][j2];
                            j2++;
                            this.loadMap(this.playerStats[20]);

                            break;

                        case 8:
                            j2++;
                            j2 += this.eventMap[j][j2];

                            break;

                        case 4:
                            j2++;
                            // A target of -1 means this event itself.
                            if (this.eventMap[j][j2] == -1) {
                                this.storeFlag(eventType, this.eventMap[j][j2 + 1]);
                            } else {
                                this.storeFlag(this.eventMap[j][j2], this.eventMap[j][j2 + 1]);
                            }
                            j2 += 2;

                            break;

                        case 6:
                            j2++;
                            this.enemies = new int[1][28];
                            for (i = 0; i < this.enemies[0].length; i++) {
                                this.enemies[0][i] = this.enemyTemplates[this.eventMap[j][j2]][i];
                            }
                            j2++;
                            this.startBattle(3, false, true);
                            // Set whatever the outcome and held until the script ends.
                            this.dirty = true;

                            // When battleActive3 stays set the offset slot is skipped; otherwise
                            // the script jumps by it.
                            if (this.battleActive3) {
                                j2++;
                            } else {
                                j2 += this.eventMap[j][j2];
                            }

                            this.enemies = null;

                            break;

                        case 7:
                            j2++;
                            this.enemies = new int[1][28];
                            for (i = 0; i < this.enemies[0].length; i++) {
                                this.enemies[0][i] = this.enemyTemplates[this.eventMap[j][j2]][i];
                            }
                            j2++;
                            this.startBattle(3, false, true);
                            this.dirty = true;

                            if (this.battleActive3) {
                                j2++;
                            } else {
                                j2 += this.eventMap[j][j2];
                            }

                            this.enemies = null;

                            break;

                        case 5:
                            j2++;
                            short i3 = this.eventMap[j][j2];
                            j2++;
                            short j3 = this.eventMap[j][j2];
                            j2++;
                            short k3 = this.eventMap[j][j2];
                            j2++;
                            short l3 = this.eventMap[j][j2];
                            j2++;

                            this.setTile(i3, j3, k3, l3);
                            this.applyTileFlags(this.playerStats[20]);
                            this.drawMapPixel(i3, j3, k3, l3);

                            break;

                        default:
                            break;
                    }
                }

                this.dirty = false;

                break;
            }

            default:
                break;
        }

        return 0;
    }

    /**
     * Returns part 0, 1 or 2 of dialogText[eventMapIndex]; any other field number gives null. Both
     * markers must be present with '#' before '$', or substring throws
     * StringIndexOutOfBoundsException. E.g. "Hi#there$!" gives "Hi", "there" and "!".
     */
    public String getScriptField(int eventMapIndex, int fieldNumber2) {
        String str = null;
        String s = this.dialogText[eventMapIndex];
        int i = s.indexOf("#");
        int j = s.indexOf("$");

        // Dialogue entries are stored as "first#second$third"
        switch (fieldNumber2) {
            case 0:
                str = s.substring(0, i);

                break;

            case 1:
                str = s.substring(i + 1, j);

                break;

            case 2:
                str = s.substring(j + 1);

                break;

            default:
                break;
        }

        Object obj = null;
        System.gc();

        return str;
    }

    /**
     * Draws the overlay, icon and command menu into bannerImage rather than onto the screen.
     */
    public void repaintBuffer() {
        Graphics graphics = this.bannerImage.getGraphics();
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(this.overlayImage, 0 - (this.layout[0] - this.layout[0]) / 2 - 20, 0 - (this.layout[0] - this.layout[1]) / 2 - 45, 20);
        this.drawIcon(graphics, this.layout[20] - 2 + this.layout[15] / 2, this.layout[0] / 2 - 10, this.layout[1] / 2 - 30);
        this.drawCommandMenu(graphics, 0, 0, -1, -1);
    }

    /**
     * Records flagValue for an event in the save table at playerStats[200..459] and mirrors it
     * into slot 0 of its eventMap row. Events whose slot 0 is -1 are never recorded. An existing
     * entry for the index is overwritten, otherwise the first zero entry is used. If all 260
     * entries are taken, nothing is stored and slot 0 keeps its value, but applyTileFlags still
     * runs.
     */
    public void storeFlag(int eventMapIndex, int flagValue) {
        if (this.eventMap[eventMapIndex][0] == -1) {
            return;
        }

        int i = -1;

        // Each saved entry holds the flag in the high 16 bits and the event index in the low 16 bits
        for (int j = 0; j < 260; j++) {
            if ((this.playerStats[200 + j] & 65535) == eventMapIndex) {
                i = j;
                // E.g. flag 3 for event 42 packs to (3 << 16) | 42 = 196650. Only the low 16 bits
                // identify the event, so event indexes must stay below 65536. Slot 0 of eventMap
                // is a short, so it keeps only the low 16 bits of flagValue.
                this.playerStats[200 + j] = (flagValue << 16) | eventMapIndex;
                this.eventMap[eventMapIndex][0] = (short) flagValue;

                break;
            }
        }

        if (i == -1) {
            for (int j = 0; j < 260; j++) {
                if (this.playerStats[200 + j] == 0) {
                    this.playerStats[200 + j] = (flagValue << 16) | eventMapIndex;
                    this.eventMap[eventMapIndex][0] = (short) flagValue;

                    break;
                }
            }
        }

        this.applyTileFlags(this.playerStats[20]);
    }

    /**
     * Draws the shop list for event row i with cursor k. Each entry takes two lines of layout[21],
     * and the list shifts up by 2*k lines so the selected entry sits on the top line. With
     * layout[21] at its initial 13, entry j1 is drawn at y = 13 + 26*j1 - 26*k.
     */
    public void drawItemList(Graphics graphics, int i, int k) {
        graphics.drawImage(this.sceneBackground, 0, 0, 20);
        int l = 0;
        int i1 = 0;
        String str = "效果不明";
        graphics.setColor(104, 80, 163);
        graphics.fillRect(1, 0, 207, 12);
        graphics.setColor(0, 0, 0);
        // The title scrolls away with the list once k is above 0.
        graphics.drawString("商品一览", 1, 0 - 2 * k * this.layout[21], 20);
        graphics.setColor(0, 0, 0);

        for (int j1 = 0; this.eventMap[i][6 + j1] != -1; j1++) {
            l++;
        }

        for (int j1 = 0; j1 < l + 1; j1++) {
            if (j1 == 0) {
                graphics.drawString("返回", 24, this.layout[21] + 2 * j1 * this.layout[21] - 2 * k * this.layout[21], 20);
            } else if (this.eventMap[i][6 + j1 - 1] > 0) {
                graphics.drawString(this.itemNames[this.eventMap[i][6 + j1 - 1]], 24,
                        this.layout[21] + 2 * j1 * this.layout[21] - 2 * k * this.layout[21], 20);
                graphics.drawString("金币" + this.itemTable[this.eventMap[i][6 + j1 - 1]][1], 115,
                        this.layout[21] + 2 * j1 * this.layout[21] - 2 * k * this.layout[21], 20);
                i1 = this.itemTable[this.eventMap[i][6 + j1 - 1]][2];
                int l2 = this.itemTable[this.eventMap[i][6 + j1 - 1]][0];

                switch (l2) {
                    case 1:
                        str = new String("攻+");

                        break;

                    case 6:
                        str = new String("生命恢复");

                        break;

                    case 11:
                        str = new String("魔法恢复");

                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        str = new String("防+");

                        break;

                    default:
                        break;
                }

                // Types 1 to 6 and 11 show their label followed by the column 2 amount; other
                // types show the default label alone.
                if (l2 == 1 || l2 == 2 || l2 == 3 || l2 == 4 || l2 == 5 || l2 == 6 || l2 == 11) {
                    // Anchor 8 | 16 is Graphics.RIGHT | Graphics.TOP, so the effect text ends at x
                    // = 150.
                    graphics.drawString(str + i1, 150, this.layout[21] + (2 * j1 + 1) * this.layout[21]
                            - 2 * k * this.layout[21], 8 | 16);
                } else {
                    graphics.drawString(str, 150, this.layout[21] + (2 * j1 + 1) * this.layout[21]
                            - 2 * k * this.layout[21], 8 | 16);
                }

                // The arrow has a fixed position: the top line, where the selected entry is drawn.
                this.drawRightArrow(graphics, 16, 20);
            }

            // Resets the label so an entry of another type does not reuse the previous one's.
            str = new String("效果不明");
        }

        // The bands are repainted over the scrolled list, with arrows while more entries lie above
        // or below.
        if (k != 0) {
            graphics.setColor(104, 80, 163);
            graphics.fillRect(1, 0, 207, 12);
            this.drawUpArrow(graphics, 80, 4);
        }

        if (k != l) {
            graphics.setColor(104, 80, 163);
            graphics.fillRect(1, 198, 207, 28);
            this.drawDownArrow(graphics, 80, 200);
        }
    }

    /**
     * Lets the player pick from the carried items, starting at menuCursor. Returns 0 for back or
     * cancel, otherwise 1 to countInventory; the cursor wraps over that whole range.
     * background.png is held only while the menu is open.
     */
    public int chooseItem(Graphics graphics) {
        int k = this.menuCursor;
        // Index of the last page of five, e.g. 12 items gives 2.
        int l = this.countInventory() / 5;

        this.backgroundImage = this.loadImage("/background.png");

        while (true) {
            System.gc();
            this.drawItemPreview(graphics, l, k / 5, k % 5);
            this.flushScreen();

            int key = 0;

            if (!this.busy) {
                System.out.println("srepaint");
                this.flushScreen();
                key = this.pollKeys();
            }

            if (this.cancelPressed) {
                k = 0;
                this.confirmed = false;
                break;
            }

            // 65536 selects; 4096/32768 step one item, 8192/16384 jump a page of five
            if (key == 65536) {
                break;
            } else if (key == 4096) {
                k--;
                if (k < 0) {
                    k = this.countInventory();
                }
            } else if (key == 8192) {
                if (l > 0) {
                    // Start of the previous page, wrapping from page 0 to the last; e.g. k = 7
                    // goes to 0 and k = 3 goes to l*5.
                    k = (k / 5 - 1) * 5;
                    if (k < 0) {
                        k = l * 5;
                    }
                }
            } else if (key == 16384) {
                if (l > 0) {
                    // Start of the next page, wrapping to 0 past the last item; with 12 items k =
                    // 8 goes to 10 and k = 11 goes to 0.
                    k = (k / 5 + 1) * 5;
                    if (k > this.countInventory()) {
                        k = 0;
                    }
                }
            } else if (key == 32768) {
                k++;
                if (k > this.countInventory()) {
                    k = 0;
                }
            }

        }

        this.backgroundImage = null;

        return k;
    }

}
