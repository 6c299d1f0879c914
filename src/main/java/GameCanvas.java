import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * playerStats is laid out as follows by the methods below: 9..13 hold equipment as 1-based
 * positions into the item list, 21..29 is a row ranked by sortPriority, and 40..199 holds 160 item
 * ids, with 0 meaning empty.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public boolean leftSoftPressed = false;
    public boolean backPressed = false;
    public int menuCursor = 0;
    public boolean helpFromPause = false;
    public boolean cancelPressed = false;
    public boolean confirmed = false;
    public boolean storyShown = false;
    public boolean leftSoftHeld = false;
    public int menuPage = 0;
    public int frame = 0;
    public Image lifeImage = loadImage("/life_mahou.png");
    public Image backgroundImage = null;
    public Image sceneBackground = null; // used by showEnding
    public Image cancelImage = loadImage("/cancel.png");
    public Image titleImage = loadImage("/title.png");
    public boolean onTitle = true;
    public boolean helpOpen = false;
    public boolean showStatus = false;
    public boolean evaluationOpen = false;
    public boolean storyDone = false;
    public boolean debugMode = false;
    public midp midlet;
    public boolean inMenu = false;
    public boolean mapLoaded = true;
    public boolean canEscape = true;
    public boolean bannerShown = false;
    public boolean fadeOut = false;
    public boolean redraw = true;
    public boolean escaped = false;
    public boolean heroSurvived = true;
    public long lastTime = 0;
    public int[] state = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 5, 2, 8, 13, 1
     };

    public int[] playerStats = null;
    public int[] turnRanks = null;
    public int[] turnOrder = new int[4];
    public int[] initiativeRolls = new int[4];
    public int[] spellSlots = new int[10];
    /**
     * Scratch buffer for sortInventory. Its 160 entries match the 160 item slots at
     * playerStats[40..199].
     */
    public int[] sortBuffer = new int[160];
    public int[][] itemTable;
    public int[][] enemyTemplates;
    public int[][] overlays = new int[24][3];
    public int[] colorPalette = {65280, 10510384, 0, 13684944, 255};
    public int[] stepValues = {1, 2, 4, 5, 10, 20};
    public short[][] eventMap = null;
    public byte[] byteData = null;
    public byte[][] imageTable;
    public byte[][] monsterIndex;
    public byte[][] encounterTable;
    public byte[][] warpTable;
    public byte[][] escData;
    public byte[][] magicTable;
    public byte[][][] mapData = null;
    public String saveText = null;
    public String[] dialogText = new String[265];
    public String[] itemNames = new String[119];
    public String[] monsterNames = new String[68];
    public int screenState = 0;
    public boolean tablesLoaded = false;
    public int titleCursor = 0;
    public int helpScroll = 0;
    public int pauseCursor = 0;
    public int statusPage = 0;
    public boolean statusPanelOpen = true;
    public int weaponBonus = 0;
    public int bodyArmorBonus = 0;
    public int guardBonus = 0;
    public int helmetBonus = 0;
    public int bootsBonus = 0;
    public int totalAttack = 0;
    public int totalDefense = 0;
    public int loadedMap = 99;
    public boolean statusHidden = false;
    public String[] helpText = {"\u3010\u6e38\u620f\u4ecb\u7ecd\u3011",
            "\u5f1f\u5f1f\u7a81\u7136\u4e0d\u89c1\u4e86\uff1f\u4e3a",
            "\u4e86\u4eb2\u60c5\uff0c\u4f60\u5fc5\u987b\u8e0f\u4e0a",
            "\u5192\u9669\u4e4b\u65c5\u3002\u9762\u5bf9\u9ad8\u5c71",
            "\uff0c\u77f3\u6d1e\uff0c\u5927\u6d77\u3002\u6253\u8d25",
            "\u5404\u79cd\u5f3a\u5927\u7684\u602a\u517d\u3002",
            "\u53d1\u6325\u51fa\u667a\u6167\u548c\u529b\u91cf\uff0c",
            "\u627e\u56de\u53ef\u7231\u7684\u5f1f\u5f1f\u5427\uff01", "", "\u3010\u64cd\u4f5c\u8bf4\u660e\u3011",
            "\u65b9\u5411\u952e\u62162,4,6,8\u952e", "\u63a7\u5236\u4eba\u7269\u79fb\u52a8",
            "\u5de6\u8f6f\u952e\u547c\u51fa\u7cfb\u7edf\u83dc\u5355",
            "\u786e\u5b9a\u952e\u547c\u51fa\u63a7\u5236\u83dc\u5355", "\u63a7\u5236\u83dc\u5355\u4e2d,",
            "'\u884c\u52a8'\u6307\u4ee4", "\u53ef\u4ee5\u4e0e\u6e38\u620f\u4eba\u7269",
            "\u8fdb\u884c\u5bf9\u8bdd,\u53ef\u4ee5\u4ed8\u94b1\u7ed9",
            "\u65c5\u5e97\u7684\u5927\u5a76\u4f4f\u5e97\u4f11\u606f",
            "\u6216\u8005\u5199\u65e5\u8bb0\u8fdb\u884c\u6e38\u620f",
            "\u5b58\u6863,\u8fd8\u53ef\u4ee5\u4e0e\u9053\u5177\u5e97",
            "\u5546\u4eba\u8fdb\u884c\u9053\u5177\u4e70\u5356,",
            "\u4e5f\u53ef\u4ee5\u6253\u5f00\u5b9d\u7bb1\u6216\u8005",
            "\u6316\u6398\u5730\u4e0b\u9690\u85cf\u7684\u7269\u54c1", "'\u9b54\u6cd5'\u6307\u4ee4",
            "\u53ef\u4ee5\u67e5\u770b\u9b54\u6cd5\u5217\u8868\uff0c",
            "\u5e76\u9009\u62e9\u548c\u4f7f\u7528\u9b54\u6cd5\u3002", "'\u9053\u5177'\u6307\u4ee4",
            "\u53ef\u4ee5\u67e5\u770b\u9053\u5177\u5217\u8868\uff0c",
            "\u5e76\u9009\u62e9\u548c\u4f7f\u7528\u9053\u5177\uff0c", "'\u72b6\u6001'\u6307\u4ee4\uff0c",
            "\u53ef\u4ee5\u67e5\u770b\u81ea\u5df1\u672c\u8eab\u7684",
            "\u72b6\u6001\u5c5e\u6027\u53ca\u88c5\u5907\u60c5\u51b5", "'\u8bc4\u4ef7'\u6307\u4ee4",
            "\u53ef\u4ee5\u67e5\u770b\u81ea\u5df1\u641c\u96c6\u9690",
            "\u85cf\u7269\u54c1\u7684\u6210\u7ee9\uff0c\u8fd8\u53ef",
            "\u4ee5\u770b\u5230\u9b54\u6cd5\u7684\u5347\u7ea7\u60c5",
            "\u51b5\uff08\u5b66\u4f1a\u9b54\u6cd5\u4ee5\u540e\uff0c",
            "\u5c31\u4f1a\u51fa\u73b0\u7ecf\u9a8c\u6761\uff0c\u4e0d",
            "\u540c\u989c\u8272\u7684\u6761\u4ee3\u8868\u4e0d\u540c",
            "\u9b54\u6cd5\u7684\u7ecf\u9a8c\u7684\u591a\u5c11\uff09",
            "\uff08\u56de\u590d_\u7eff\uff0c\u70c8\u706b_\u7ea2", "\uff0c\u7384\u51b0_\u84dd\uff0c\u96f7\u7535_\u9ec4",
            "\uff0c\u5f69\u8679_\u7d2b\uff0c\u5149\u660e_\u767d", "\uff0c\u9ed1\u6697_\u9ed1 \uff09\uff0c\u4f7f\u7528",
            "\u96f7\u8fbe\uff0c\u5bf9\u641c\u96c6\u9690\u85cf\u7269", "\u54c1\u5f88\u6709\u5e2e\u52a9", "",
            "\u3010\u7248\u6743\u8bf4\u660e\u3011", "\u793a\u4f8b\u53d1\u884c\u5546-\u4e2d\u56fd",
            "\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237", "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c",
            "www.publisher.example", "\u5ba2\u670d: 010-55500000", "service@publisher.example", "",
            "\u3010\u5185\u5bb9\u63d0\u4f9b\u3011", "\u5f00\u53d1\u5546: \u793a\u4f8b\u5de5\u4f5c\u5ba4", "www.developer.example"};
    public Random random = new Random();
    public Image[] charImages = new Image[27];
    public Image miniMap = null;
    public Image mapBuffer;
    public Image bannerImage;
    public Image[] monsterImages = new Image[67];
    public Image[] tiles = new Image[40];
    public int sortCount = 0;
    /**
     * Indexed by the low byte of a playerStats[21..29] value, so that byte must be 0..9. Lower
     * entries sort first: low bytes 6 and 7 (priorities 5 and 6) come before 5 (priority 7).
     */
    public byte[] sortPriority = {0, 1, 2, 3, 4, 7, 5, 6, 8, 9};
    /**
     * Indexed by sort mode 1..3. Entry 0 is never read.
     */
    public int[] sortThresholds = {0, 0, 5, 100};
    public int keyFlags = 0;
    public Font font;
    /**
     * Direction offsets share an index with dy: 0 stays put, 1 is y-1, 2 is x-1, 3 is x+1, 4 is
     * y+1.
     */
    public int[] dx = {0, 0, -1, 1, 0};
    public int[] dy = {0, -1, 0, 0, 1};
    public int[][] enemies = null;
    public int[] battleModifiers = new int[15];
    public long[] crcTable = null;
    public int[] spriteTints = {0, 0, 1064976, 0, 0, 4198448, 0, 4198416, 1052736, 0, 0, 0, 0, 0, 0, -263172080, -266330048, 0,
            4198416, 1052736, 4198416, 1052736, 1052736, 1052736, 1052736, 1064976, -263172080, 1064976, 4210752,
            4198448, 4198416, -532660160, 4210720, -264224752, -264224704, -264237008, 269500432, -265277424, 0,
            5247040, 0, 4198416, 1052736, 5263376, 0, 4198416, 1065024, -532660160, 4210720, 541081664, 541081664,
            1065024, 541081664, 3149840, 272646208, 2113552, 5247040, 3162160, 4198416, -532660176, 4198448, 0, 4202512,
            5247040, 2105408, 0, 5247040};

    /**
     * Moves every copy of itemId from the item slots to the end of sortBuffer and empties the
     * source slot. sortCount must stay below 160.
     */
    public void stashItem(int itemId) {
        for (int slot = 0; slot < 160; slot++) {
            if (this.playerStats[40 + slot] == itemId) {
                this.sortBuffer[this.sortCount] = this.playerStats[40 + slot];
                this.sortCount++;
                this.playerStats[40 + slot] = 0;
            }
        }
    }

    /**
     * Builds the new order in two passes: ids whose itemTable[id][0] exceeds limit go first, then
     * the rest. Within each pass ids are taken in ascending order. Id 0 is the empty marker and is
     * skipped.
     */
    public void stashByPriority(int limit) {
        for (int id = 1; id < this.itemTable.length; id++) {
            if (this.itemTable[id][0] > limit) {
                stashItem(id);
            }
        }
        for (int id = 1; id < this.itemTable.length; id++) {
            if (this.itemTable[id][0] <= limit) {
                stashItem(id);
            }
        }
    }

    /**
     * Writes the ordered items back to slots 40 onward. It then re-points equipment at their new
     * positions; items holds ids, not positions.
     */
    public void restoreItems(int[] items) {
        for (int i = 0; i < this.sortCount; i++) {
            this.playerStats[40 + i] = this.sortBuffer[i];
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] > 0) {
                // Element i belongs to equipment slot 9+i, matching getEquippedItems.
                equipSlot(9 + i, items[i]);
            }
        }
    }

    /**
     * Stores a 1-based position so 0 can mean unequipped. Only the first matching item is used,
     * and if none matches the slot keeps its old value.
     */
    public void equipSlot(int slot, int itemId) {
        for (int idx = 0; idx < this.sortCount; idx++) {
            if (this.playerStats[40 + idx] == itemId) {
                this.playerStats[slot] = idx + 1;
                break;
            }
        }
    }

    /**
     * Turns the 1-based positions in slots 9..13 into item ids, with 0 for empty. This must run
     * before items are reordered, because the stored positions go stale afterwards.
     */
    public int[] getEquippedItems() {
        int[] items = new int[5];
        for (int i = 0; i < items.length; i++) {
            if (this.playerStats[9 + i] > 0) {
                items[i] = this.playerStats[40 + this.playerStats[9 + i] - 1];
            }
        }
        return items;
    }

    public void sortInventory(int mode) {
        // Mode 0 does no more than reset the buffer. Any other mode outside 1..4 also leaves
        // playerStats untouched.
        this.sortCount = 0;
        for (int slot = 0; slot < this.sortBuffer.length; slot++) {
            this.sortBuffer[slot] = 0;
        }
        switch (mode) {
            case 1:
            case 2:
            case 3: {
                int[] items = getEquippedItems();
                // Modes 1..3 use thresholds 0, 5 and 100 as the split for stashByPriority.
                stashByPriority(sortThresholds[mode]);
                restoreItems(items);
                break;
            }
            case 4:
                // A single forward pass closes one gap per run of empty slots. For example,
                // [0,0,A] becomes [0,A,0], not [A,0,0].
                for (int slot2 = 21; slot2 < 29; slot2++) {
                    if (this.playerStats[slot2] == 0 && this.playerStats[slot2 + 1] != 0) {
                        this.playerStats[slot2] = this.playerStats[slot2 + 1];
                        this.playerStats[slot2 + 1] = 0;
                    }
                }
                // Exchange sort on priority. Empty slots are never compared, so they stay where
                // they are while the non-empty values are ordered among themselves.
                for (int slot2 = 21; slot2 < 29; slot2++) {
                    for (int slot3 = slot2 + 1; slot3 <= 29; slot3++) {
                        if (this.playerStats[slot2] != 0 && this.playerStats[slot3] != 0 && this.sortPriority[this.playerStats[slot3] & 255] < this.sortPriority[this.playerStats[slot2] & 255]) {
                            int temp = this.playerStats[slot2];
                            this.playerStats[slot2] = this.playerStats[slot3];
                            this.playerStats[slot3] = temp;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Anchor 20 is TOP|LEFT. Rows are 21 px apart from y=33, and the arrow sits 3 px below its
     * row: page 2 gives y=78 for the row at 75.
     */
    public void drawSortMenu(Graphics graphics, int page) {
        // backgroundImage is only loaded while runSortMenu is active; outside it this field is
        // null.
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawString("\u6392\u5E8F\u65B9\u6CD5\u4E00\u89C8", 7, 12, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawString("\u8FD4\u56DE", 16, 33, 20);
        graphics.drawString("\u6B66\u5668,\u9632\u5177,\u9053\u5177,\u7279\u6B8A", 16, 54, 20);
        graphics.drawString("\u9053\u5177,\u6B66\u5668,\u9632\u5177,\u7279\u6B8A", 16, 75, 20);
        graphics.drawString("\u7279\u6B8A,\u6B66\u5668,\u9632\u5177,\u9053\u5177", 16, 96, 20);
        graphics.drawString("\u9B54\u6CD5\u7684\u6574\u5217", 16, 117, 20);
        drawRightArrow(graphics, 6, 34 + (page * 21) + 2);
    }

    /**
     * Returns the highlighted row, 0..4. Key 4096 moves up and 32768 moves down, both wrapping
     * around the five rows, and 65536 confirms.
     */
    public int runSortMenu(Graphics graphics) {
        int selected = 0;
        this.backgroundImage = loadImage("/background.png");
        while (true) {
            drawSortMenu(graphics, selected);
            flushScreen();
            int key = pollKeys();
            if (key == 65536) {
                break;
            }
            switch (key) {
                case 4096:
                    selected--;
                    if (selected < 0) {
                        selected = 4;
                        break;
                    } else {
                        break;
                    }
                case 32768:
                    selected++;
                    if (selected >= 5) {
                        selected = 0;
                        break;
                    } else {
                        break;
                    }
            }
        }
        // Drops the image reference so the background is not kept after the menu closes.
        this.backgroundImage = null;
        return selected;
    }

    public void drawIcon(Graphics graphics, int index, int x, int y) {
        graphics.drawImage(this.charImages[index], x + 1, y - 5, 20);
    }

    public void drawSmallIcon(Graphics graphics, int index, int x, int y) {
        // index 1 maps to charImages[10]. With 27 images, index must be 1..17.
        graphics.drawImage(this.charImages[(index - 1) + 10], x, y, 20);
    }

    public void showEnding(Graphics graphics) {
        // Slot 0 is left null and the page loop starts at 1.
        String[] entries = new String[14];

        // Each entry has exactly nine '#'-separated fields: portrait id, heading, name, title,
        // then five text lines. With fewer separators the trailing fields stay null. With more,
        // the text after the ninth field is dropped.
        entries[1] = new String("2#\u9e23\u8c22#NORI#\u539f\u753b#\u6240\u6709\u7684\u56fe\u7247#\u5168\u90e8\u7528\u70b9\u6765\u8868\u73b0\u7684#\u5f88\u68d2\u7684\u50cf\u7d20\u753b\u5bb6\uff01#\u5c06\u6765\u4f1a\u671d#\u54ea\u4e2a\u65b9\u5411\u6765\u53d1\u5c55\u5462\uff1f");
        entries[2] = new String("12#\u9e23\u8c22#\u661f\u5c18#\u539f\u58f0#\u7a76\u7adf\u662f\u5982\u4f55\u5236\u9020\u51fa#\u8fd9\u4e48\u52a8\u542c\u7684#\u58f0\u97f3\u7684\u5462\uff1f#\u5c06\u6765\u4f1a\u671d\u54ea\u4e2a\u65b9\u5411#\u53d1\u5c55\u5462\uff1f");
        entries[3] = new String("13#\u9e23\u8c22#\u5176\u4ed6#\u5f97\u5230\u4e86\u5404\u65b9\u7684\u5e2e\u52a9#\u4fee\u6b63\u7248\u53d1\u552e\u524d#\u4e5f\u5f97\u5230\u4e86\u5f88\u591a\u5e2e\u52a9#\u975e\u5e38\u611f\u8c22#\u4ee5\u540e\u8bf7\u591a\u5173\u7167#");
        entries[4] = new String("00#\u51fa\u6f14#\u827e\u5229#\u6e38\u620f\u7684\u4e3b\u4eba\u516c#\u901a\u8fc7\u8fd9\u6b21\u5192\u9669#\u77e5\u9053\u4e86\u529b\u91cf\u5e76#\u4e0d\u662f\u6570\u503c\u90a3\u4e48\u7b80\u5355#\u597d\u50cf\u5f1f\u5f1f\u5e73\u5b89\u65e0\u4e8b#\u624d\u662f\u6700\u5f00\u5fc3\u7684\u3002");
        entries[5] = new String("08#\u51fa\u6f14#\u6cf3\u6cf3#\u4e3b\u4eba\u516c\u7684\u5f1f\u5f1f#\u56e0\u59d0\u59d0\u7684\u6210\u4eba\u4eea\u5f0f#\u88ab\u5f3a\u5927\u7684\u610f\u5fd7#\u6240\u64cd\u7eb5\u4e86\u3002#\u5728\u4ed6\u6210\u4eba\u540e#\u4f1a\u53d1\u751f\u4ec0\u4e48\u5462");
        entries[6] = new String("12#\u51fa\u6f14#\u5c0f\u548c#\u672a\u6765\u7684\u5192\u9669\u5bb6\uff1f#\u4ed6\u53c2\u52a0\u6210\u4eba\u4eea\u5f0f\u7684#\u76ee\u7684\u662f\uff0c\u5f97\u5230\u8679\u8272\u4e4b\u5251#\u4f46\u80fd\u987a\u5229\u7684#\u5f97\u5230#\u5417\uff1f");
        entries[7] = new String("13#\u51fa\u6f14#\u963f\u96c5#\u4e3b\u4eba\u516c\u513f\u65f6\u4f19\u4f34#\u975e\u5e38\u53ef\u7231#\u8bf7\u539f\u8c05\u6211\u7684'\u7eaf\u7eaf\u7684\u6697\u604b'#\u5c31\u62dc\u6258\u4e86##");
        entries[8] = new String("11#\u51fa\u6f14#\u65c5\u5e97\u7684\u5927\u5a76#\u5bf9\u5b69\u5b50\u4eec\u975e\u5e38\u4eb2\u5207#\u5c31\u7b97\u94b1\u4e0d\u591f#\u4e5f\u4f1a\u8ba9\u4f60\u4f11\u606f#\u5f88\u548c\u853c\u7684\u5927\u5a76#\u53ef\u771f\u7684\u4e0d\u6536\u94b1#\u5c31\u8ba9\u4f4f\u5417\uff1f(\u6c57");
        entries[9] = new String("03#\u51fa\u6f14#\u9053\u5177\u5e97\u8001\u677f#\u505a\u751f\u610f#\u80fd\u5356\u7684\u5c31\u5356#\u6b64\u4e43\u5546\u4eba\u4e4b\u9b42#\u80fd\u4fbf\u5b9c\u4e70\u7684\u5c3d\u91cf\u4fbf\u5b9c\u4e70#\u4e5f\u662f\u5546\u4eba\u4e4b\u9b42\u5427(\u7b11#");
        entries[10] = new String("10#\u51fa\u6f14#\u6392\u5e8f\u8001\u7237\u7237#\u8fd9\u4e2a\u6392\u5e8f\u7684\u9ad8\u624b#\u5e73\u65f6\u5728\u505a\u4ec0\u4e48\u5462\uff1f#\u662f\u4e0d\u662f\u5728\u7ed9#\u6751\u5b50\u91cc\u7684\u4eba#\u6392\u5e8f\u5462\uff1f#");
        entries[11] = new String("06#\u51fa\u6f14#\u4f17\u7cbe\u7075#\u9b54\u6cd5\u4e13\u5bb6#\u4e3a\u4eea\u5f0f\u51fa\u4e86\u4e0d\u5c11\u529b#\u5e73\u65f6\u662f\u5f88\u4e56\u7684###");
        entries[12] = new String("15#\u51fa\u6f14#\u6bdb\u5c14\u6751\u957f#\u827e\u5c14\u7279\u74e6\u7684\u6751\u957f#\u662f\u827e\u5c14\u7279\u74e6\u5854#\u4e2d\u9b54\u6cd5\u5b66\u6821\u7684#\u8001\u677f\u3002#\u53ef\u4ed6\u4e0d\u4f1a\u4f7f\u7528\u9b54\u6cd5(\u6c57#");
        entries[13] = new String("06#\u5236\u4f5c#\u6797\u6728#\u666e\u901a\u4eba\u7c7b(\u6c57#\u5c11\u5973\u964d\u9b54\u8bb0#\u597d\u73a9\u5417\uff1f#\u4eca\u540e#\u6211\u4eec\u4f1a\u66f4\u52a0#\u52aa\u529b");

        this.sceneBackground = loadImage("/background1.png");
        for (int page = 1; page < entries.length; page++) {
            // Redrawing the background each page wipes the previous page's text.
            graphics.drawImage(sceneBackground, 0, 0, 20);
            flushScreen();
            int pos = 0;
            String[] fields = new String[9];
            // split the entry at '#' into portrait id, heading, name, title and text lines
            for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
                fields[fieldIndex] = "";
                int sep = entries[page].indexOf("#", pos);
                if (sep == -1) {
                    fields[fieldIndex] = entries[page].substring(pos);
                } else {
                    fields[fieldIndex] = entries[page].substring(pos, sep);
                }
                // When no '#' is left, sep is -1, so pos becomes 0 and the split stops after
                // storing the remainder.
                pos = sep + 1;
                if (pos == 0) {
                    break;
                }
            }
            // A "00" id parses as 0 and selects the large icon. Ids 1..15 go to drawSmallIcon, and
            // -1 shows a blank page that still waits out the full delay.
            int portrait = Integer.parseInt(fields[0]);
            int textX = 30;
            if (portrait != -1) {
                // Vertical layout: heading at y=2, name row at 22, title at 48, and text lines
                // from 68 every 20 px, so the fifth line lands at 148.
                int y = 2;
                graphics.setColor(0xffffff);
                graphics.drawString(fields[1], 4 + textX, y, 20);
                flushScreen();
                // Each field appears 250 ms after the last. A full page takes about 8×250 ms to
                // build, then is held for 6800 ms.
                this.midlet.delay(250);
                y += 20;
                if (portrait == 0) {
                    drawIcon(graphics, 6, 3 + textX, y + 5);
                } else {
                    drawSmallIcon(graphics, portrait, 4 + textX, y);
                }
                graphics.drawString(fields[2], 30 + textX, y, 20);
                y += 26;
                graphics.setColor(0xaaaaff);
                graphics.drawString(fields[3], 4 + textX, y, 20);
                flushScreen();
                this.midlet.delay(250);
                graphics.setColor(0xffffff);
                y += 20;
                for (int lineIndex = 4; lineIndex < fields.length; lineIndex++) {
                    graphics.drawString(fields[lineIndex], 0 + textX, y + (lineIndex - 4) * 20, 20);
                    flushScreen();
                    this.midlet.delay(250);
                }
            }
            this.midlet.delay(6800);
        }
        // Releases the background before the closing screen.
        this.sceneBackground = null;
        this.midlet.delay(1000);
        graphics.setColor(0);
        // state[0] and state[1] serve as screen width and height here. The three lines start 50
        // px left of centre.
        graphics.fillRect(0, 0, this.state[0], this.state[1]);
        graphics.setColor(0xffffff);
        graphics.drawString("\u7ED3\u675F", (this.state[0] / 2) - 50, (this.state[1] / 2) - 24, 20);
        graphics.drawString("\u540E\u9762\u5C31\u62DC\u6258\u4E86", (this.state[0] / 2) - 50, (this.state[1] / 2) - 4, 20);
        graphics.drawString("\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", (this.state[0] / 2) - 50, (this.state[1] / 2) + 20, 20);
        flushScreen();
        pollKeys();
    }





   

  
    public void drawMiniMap() {
        Graphics g = miniMap.getGraphics();
        g.setColor(0xffff);
        g.fillRect(0, 0, miniMap.getWidth(), miniMap.getHeight());

        for (int y = 0; y < mapData[0].length; y++) {
            for (int x = 0; x < mapData[0][0].length; x++) {
                // The low 6 bits give the cell type. Type 1 keeps the background fill, and every
                // other cell draws one pixel.
                int ev = mapData[0][y][x] & 0x3f;
                if (ev == 1) {
                    continue;
                }
                switch (ev) {
                    case 8:
                        g.setColor(0xaa7824);
                        break;
                    case 38:
                    case 37:
                        g.setColor(0xa0a0a0);
                        break;
                    default:
                        g.setColor(0x00ff00);
                        break;
                }
                g.drawLine(x, y, x, y);
            }
        }

    }

    /*
     *  画小地图的点
     */
    public void drawMapPixel(int x, int y, int map, int tile) {
        if (map != 0) {
            return;
        }
        Graphics g = miniMap.getGraphics();
        if (tile == 1) {
            return;
        }
        switch (tile) {
            case 1:
                g.setColor(0xffff);
                break;
            case 8:
                g.setColor(0xaa7824);
                break;
            case 38:
            case 37:
                g.setColor(0xa0a0a0);
                break;
            default:
                g.setColor(0x00ff00);
                break;
        }

        g.drawLine(x, y, x, y);
    }

    /*
     *  获取经验和金币
     */
    public void defeatEnemy(Graphics g, int i) {
        showMessage(g, "战斗胜利", new StringBuffer().append("经验值加").append(enemies[i][9]).toString(), new StringBuffer().append("金币加").append(enemies[i][10]).toString());
        playerStats[14] += enemies[i][9];
        playerStats[15] += enemies[i][10];
        if (playerStats[14] > 999999999) {
            playerStats[14] = 999999999;
        }

        if (playerStats[15] > 99999999) {
            playerStats[15] = 99999999;
        }

        int free = findEmptySlot();
        int index = 0;
        // A drop needs a 1 in 3 * state[3] roll, a free slot, and the counter state[22] above 9.
        // After a drop the counter is reset to -2..2, so about 8 to 12 more wins are needed.
        if ((randomInt(3 * state[3]) == 1) && (free != -1) && (state[22] > 9)) {
            //1/9的概率取第2个物品
            if (enemies[i][12] > 0 && randomInt(9) == 3) {
                index++;
            }
            int data = enemies[i][11 + index];
            int cnt = 0;
            for (int x = 0; x < 160; x++) {
                if (playerStats[x + 40] == data) {
                    cnt++;
                }
            }

            // No more than 12 copies of one item id may be held.
            if (cnt < 12 && free != -1) {
                playerStats[40 + free] = enemies[i][11 + index];
                showMessage(g, "艾利", new StringBuffer().append("得到").append(itemNames[enemies[i][11 + index]]).append(" ").toString(), "十分幸运");
                state[22] = randomInt(5) - 2;
            }
        }
        state[22]++;
        //开始升级检查
        boolean flag = true;
        // Loops so one large reward can raise several levels. Level stops at 999.
        while (flag) {
            int n;
            if ((n = (playerStats[0] < 999 && playerStats[14] >= expForLevel(playerStats[0])) ? 1 : 0) != 0) {
                switch (n) {
                    case 1: {
                        midlet.delay(800);
                        playerStats[0]++;
                        playerStats[1] += rollStat(1);
                        playerStats[3] += rollStat(3);
                        playerStats[6] += rollStat(6);
                        playerStats[7] += rollStat(7);
                        playerStats[8] += rollStat(8);
                        playerStats[5] += rollStat(5);
                        // 初始化一些加成
                        weaponBonus = getItemBonus(playerStats[9]);
                        bodyArmorBonus = getItemBonus(playerStats[10]);
                        guardBonus = getItemBonus(playerStats[11]);
                        helmetBonus = getItemBonus(playerStats[12]);
                        bootsBonus = getItemBonus(playerStats[13]);

                        totalAttack = playerStats[6] + weaponBonus;
                        totalDefense = playerStats[7] + bodyArmorBonus + guardBonus + helmetBonus + bootsBonus;
                        showMessage(g, new StringBuffer().append("生命=").append(playerStats[1]).append(", 魔力=").append(playerStats[3]).toString(), new StringBuffer().append("攻击=").append(totalAttack).append(", 防御=").append(totalDefense).toString(), new StringBuffer().append("速度=").append(playerStats[8]).append(", 智力=").append(playerStats[5]).toString());

                        midlet.delay(400);

                        break;
                    }
                    default: {
                        flag = false;
                        break;
                    }
                }
            } else {
                flag = false;
            }

        }
    }

    /*
     * 取得一个随机能力提高值
     */
    public int rollStat(int i) {
        int stat = 0;
        int alv = playerStats[0] > 40 ? 1 : 0;
        switch (i) {
            case 1:
            case 3:
                // HP and MP rise by 1..4, or 2..5 above level 40. Any other i gains 0.
                stat = randomInt(3) + randomInt(2) + 1 + alv;
                break;
            case 6:
            case 7:
            case 8:
            case 5:
                // Attack, defense, speed and intelligence rise by 1..3, or 2..5 above level 40.
                stat = randomInt(2) + randomInt(2 + alv) + 1 + alv;
                break;
        }
        return stat;
    }

    /*
     * 取得升级所需要的经验
     */
    public int expForLevel(int i) {
        // For example, level 10 needs 10 * 107 = 1070. Level 999 needs 997,009,992, which stays
        // under the experience cap and the int range.
        return i * (7 + i * i);
    }

    public int randomInt(int n) {
        // Masking the sign bit keeps the result in 0..n-1. n must be above 0, or the modulo
        // throws.
        n = (random.nextInt() & 0x7FFFFFFF) % n;
        return n;
    }

    //取得当前物品栏物品数量
    public int countInventory() {
        int cnt = 0;
        for (int i = 0; i < 160; i++) {
            if (playerStats[i + 40] != 0) {
                cnt++;
            }
        }
        return cnt;
    }

    //取得下个空栏位子的index
    public int findEmptySlot() {
        int index = -1;
        for (int i = 0; i < 160; i++) {
            if (playerStats[i + 40] == 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    //放入下个空栏位子，返回其index
    public int addItem(int data) {
        int index = findEmptySlot();
        if (index != -1) {
            playerStats[40 + index] = data;
        }
        return index;
    }


    /*
     *返回物品类别
     */
    public int useItem(int i) {
        int k = itemTable[playerStats[40 + i]][0];
        switch (k) {
            case 6://体力
            {
                // Type 6 restores current HP [2] up to the maximum [1]. Type 11 restores MP [4] up
                // to [3].
                playerStats[2] += itemTable[playerStats[40 + i]][2];
                if (playerStats[2] > playerStats[1]) {
                    playerStats[2] = playerStats[1];
                }
                removeItem(i);
                break;
            }
            case 11://魔力
            {
                playerStats[4] += itemTable[playerStats[40 + i]][2];
                if (playerStats[4] > playerStats[3]) {
                    playerStats[4] = playerStats[3];
                }
                removeItem(i);
                break;
            }
            case 25: {
                playerStats[1] += itemTable[playerStats[40 + i]][2];
                removeItem(i);
                break;
            }
            case 26: {
                playerStats[3] += itemTable[playerStats[40 + i]][2];
                removeItem(i);
                break;
            }
            case 21:
            case 22:
            case 23:
            case 24: {
                // Types 21..24 raise playerStats[5..8] in that order.
                playerStats[5 + k - 21] += itemTable[playerStats[40 + i]][2];
                removeItem(i);
                break;
            }
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            {
                int slot = -1;
                for (int m = 21; m <= 29; m++) {
                    if ((playerStats[m] & 0xff) == k - 30) {
                        slot = m - 21;
                        break;
                    }
                }
                if (slot >= 0) {
                    // Adds 64 power, exactly one level, to the slot whose low byte is k - 30. If
                    // no slot holds that skill, the item is kept.
                    int power = 64 + ((playerStats[21 + slot] >> 8) & 0xffffff);
                    playerStats[21 + slot] &= 0xff;
                    playerStats[21 + slot] = playerStats[21 + slot] | (power << 8);
                    removeItem(i);
                }
                break;
            }
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109: {
                // k % 100 gives skill id 1..9. The item is removed even when all nine slots are
                // full and nothing was added.
                learnSpell(k % 100);
                removeItem(i);
                break;
            }
        }
        return k;
    }

    /**
     * Slots 21..29 keep the skill id in the low byte and the power above it. A new entry starts at
     * power 0, and a skill already present is not added twice.
     */
    public void learnSpell(int spell) {
        int slot = -1;
        for (int m = 21; m <= 29; m++) {
            if ((playerStats[m] & 0xff) == spell) {
                slot = m - 21;
                break;
            }
        }
        if (slot == -1) {
            for (int m = 21; m <= 29; m++) {
                if ((playerStats[m]) == 0) {
                    playerStats[m] = spell;
                    return;
                }
            }
        }
    }

    /*
     * 转换物品装备情况
     */
    public int toggleEquip(Graphics g, int index, boolean autoMsg) {
        int result = 0;
        String msg = "";
        // index is 1-based. Item types 1..5 map to equipment refs playerStats[9..13]. Choosing the
        // already equipped item unequips it, and any other type returns -1 with no message.
        int equip = itemTable[playerStats[40 + index - 1]][0] - 1;
        switch (equip) {
            // 装备
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                if (playerStats[9 + equip] != index) {
                    playerStats[9 + equip] = index;
                    msg = "装备";
                } else {
                    playerStats[9 + equip] = 0;
                    msg = "卸下装备";
                }
                break;
            }
            default:
                result = -1;
                break;
        }
        if (g != null && result != -1 && autoMsg) {
            showMessage(g, itemNames[playerStats[40 + index - 1]], msg, "回转结束");
        }

        return result;
    }

    /**
     * Equipment refs in playerStats[9..13] are 1-based inventory positions. A ref to the removed
     * item is cleared, and refs above it drop by one to follow the shift. For example, removing
     * index 2 (ref 3) turns ref 5 into 4.
     */
    public void removeItem(int index) {
        for (int i = 0; i < 5; i++) {
            if (playerStats[9 + i] == index + 1) {
                playerStats[9 + i] = 0;
            }
            if (playerStats[9 + i] > index + 1) {
                playerStats[9 + i]--;
            }
        }

        // Shifting keeps the inventory packed, which is why findEmptySlot can stop at the first
        // zero.
        for (int j = index; j < 159; j++) {
            playerStats[40 + j] = playerStats[40 + j + 1];
        }
        playerStats[199] = 0;
    }

    //返回加成
    public int getItemBonus(int i) {
        // i is a 1-based inventory ref, and 0 means nothing is equipped.
        if (i == 0) {
            return 0;
        }
        return itemTable[playerStats[i + 40 - 1]][2];
    }

    public int countSpells() {
        int count = 0;
        for (int i = 0; i < spellSlots.length; i++) {
            if (spellSlots[i] != 0) {
                count++;
            }
        }
        return count;
    }

    /*
     i代表魔法/武器装备的index
     */
    public int castSpell(int i, boolean spend) {
        int result = -1;
        // Bits 8 and up of a skill slot hold its power, and the level is power / 64 + 1. For
        // example, power 130 gives level 3. spellSlots holds 1-based slot numbers for
        // playerStats[21..29].
        int level = ((playerStats[21 + spellSlots[i] - 1] >> 8) & 0xffffff) / 64 + 1;
        if (magicTable[playerStats[21 + spellSlots[i] - 1] & 0xff][1] == 1) {
            level = 1;
        }
        // The cost per level is magicTable[..][0] and the damage per level is [2]. A skill whose
        // [1] is 1 always counts as level 1. MP is charged only when spend is true, so false just
        // previews the damage.
        int cost = level * magicTable[playerStats[21 + spellSlots[i] - 1] & 0xff][0];
        if (playerStats[4] >= cost) {
            result = magicTable[playerStats[21 + spellSlots[i] - 1] & 0xff][2] * level;
            if (spend) {
                playerStats[4] -= cost;
                int power = 2 + ((playerStats[21 + spellSlots[i] - 1] >> 8) & 0xffffff);
                // Each use adds 2 power. Once the total would reach 15 << 8 (3840), the 2 is taken
                // back, so growth stops there.
                if (power >= (15 << 8)) {
                    power -= 2;
                }
                playerStats[21 + spellSlots[i] - 1] &= 0xff;
                playerStats[21 + spellSlots[i] - 1] = playerStats[21 + spellSlots[i] - 1] | (power << 8);
            }
        }
        return result;
    }

    public int collectSpells(int type) {
        int cnt = 1;
         for (int i = 0; i < spellSlots.length; i++) {
            spellSlots[i] = 0;
        }
        spellSlots[0] = 0;
        // Fills spellSlots[1..9] with 1-based slot numbers whose type matches, or whose type
        // is 3, which matches both. Entry 0 stays 0, and the return value is the match count plus
        // 1.
        for (int i = 0; i < spellSlots.length - 1; i++) {
            if (magicTable[playerStats[21 + i] & 0xff][1] == type || magicTable[playerStats[21 + i] & 0xff][1] == 3) {
                spellSlots[cnt] = i + 1;
                cnt++;
            }
        }

        return cnt;
    }

    /**
     * 取得怪物对主角的攻击力
     */
    public int computeMonsterDamage(int base, int defType) {
        return reduceDamage(base, defType & 0xff, new int[]{battleModifiers[5], battleModifiers[6], battleModifiers[7], battleModifiers[8], battleModifiers[9], battleModifiers[10], 0, 0, battleModifiers[13], battleModifiers[13]});
    }

    public int reduceDamage(int base, int spell, int[] def) {
        int effect = 0;
        //取得对应的保护
        effect = def[spell - 2];
        if (def[8] == 0 && def[9] == 0) {
            if (def[3] > effect) {
                effect = def[3];
            }
        }
        return base - (base * effect / 100);
    }

    /*
     *闪屏后停顿
     */
    public void flashScreen(int begin, int interval) {
        // Runs two dark/light cycles and blocks for 2 * (begin + interval) ms.
        fadeOut = true;
        repaint();
        midlet.delay(interval);
        fadeOut = false;
        repaint();
        midlet.delay(begin);
        fadeOut = true;
        repaint();
        midlet.delay(interval);
        fadeOut = false;
        repaint();
        midlet.delay(begin);
    }

    public void loadMap(int mapId) {
        mapLoaded = true;
        flushScreen();
        // Every map is dropped before loading, so afterwards only mapData[mapId] is held. setTile
        // therefore checks for null before writing to any other map.
        for (int i = 0; i < mapData.length; i++) {
            mapData[i] = null;
        }
        System.gc();
        loadedMap = mapId;

        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(new StringBuffer().append("/MAP").append(mapId).append(".png").toString());
            int tileW = is.read();  //图块宽度
            int tileH = is.read();	// 图块高度
            int cols = is.read();  //横向图块数
            int rows = is.read();	// 纵向图块数
            int cnt = is.read();   //图形数量
            byte[][] sidebar = new byte[cnt][tileH * tileW];
            for (int i = -1; ++i < sidebar.length;) {
                for (int j = -1; ++j < sidebar[i].length;) {
                    sidebar[i][j] = (byte) is.read();
                }
            }

            // Each tile index byte selects a tileW x tileH pattern from the table read above. For
            // example, tileW 4, tileH 4, cols 10 and rows 8 give a 32 x 40 grid indexed [y][x].
            mapData[mapId] = new byte[rows * tileH][cols * tileW];
            for (int i = 0; i < rows; i++) {
                for (int k = 0; k < cols; k++) {
                    int index = is.read() & 0xff;
                    for (int j = 0; j < tileH; j++) {
                        for (int m = 0; m < tileW; m++) {
                            mapData[mapId][i * tileH + j][k * tileW + m] = sidebar[index][j * tileW + m];
                        }
                    }
                }
            }

            is.close();
            is = null;
        } catch (Exception e) {
        }
        System.gc();

        // Replays the recorded tile changes over the freshly built map. This must run after the
        // resource is read, or the file data would overwrite them. Only records for this mapId are
        // applied.
        for (int i = 0; i < 60; i++) {
            int m = (playerStats[i + 460]);
            if (m == 0) {
                continue;
            }
            int map = (m >> 24) & 0xff;
            int y = (m >> 16) & 0xff;
            int x = (m >> 8) & 0xff;
            int n = (m) & 0xff;
            if (map == mapId) {
                mapData[map][y][x] = (byte) n;
            }
        }

        applyTileFlags(mapId);
    }

    /**
     * 记录地图格子的改动（打包为 map|y|x|值）并更新已载入的地图
     *
     * @param map 地图编号
     * @param n 地图中数值
     */
    public void setTile(int x, int y, int map, int n) {
        int flag = 0;
        // Packs one tile change as map|y|x|value, one byte each, so every field must be 0..255.
        // For example, map 2, y 5, x 7, value 9 gives 0x02050709. Matching on the top 24 bits
        // keeps one record per cell. When all 60 slots at playerStats[460..519] are taken, a new
        // cell is not recorded.
        int m = map << 24 | y << 16 | x << 8 | n;
        for (int i = 0; i < 60; i++) {
            if ((playerStats[i + 460] & 0xffffff00) == (m & 0xffffff00)) {
                playerStats[i + 460] = m;
                flag = 1;
                break;
            }
        }
        if (flag == 0) {
            for (int i = 0; i < 60; i++) {
                if (playerStats[i + 460] == 0) {
                    playerStats[i + 460] = m;
                    break;
                }
            }
        }
        if (mapData[map] != null) {
            mapData[map][y][x] = (byte) n;
        }

    }

    private void parseSave(String source) {
        int pos = 0;

        String str = "";
        String fields = "";

        fields = source;
        // Each value must end with a comma, as saveGame writes them. There must also be at least
        // playerStats.length values, or substring throws.
        for (int i = 0; i < playerStats.length; i++) {
            // find the delimiter
            pos = fields.indexOf(",");
            // get the substring
            str = fields.substring(0, pos);
            // post process
            playerStats[i] = Integer.parseInt(str);

            // get shorted "fields" string
            fields = fields.substring(pos + 1);
        }
    }

    /*
     *读存档信息
     */
    private byte[] readRecord(String name, int id) {
        RecordStore rs = null;
        boolean flag = true;
        try {
            rs = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            flag = false;
        }
        byte[] result = null;
        if (flag) {
            try {
                // Returns null when the store cannot be opened or holds no records.
                if (rs.getNumRecords() > 0) {
                    result = rs.getRecord(id);
                } else {
                    result = null;
                }
            } catch (Exception e) {
            }
            try {
                rs.closeRecordStore();
                rs = null;
            } catch (Exception e) {
            }
        } else {
            result = null;
        }
        System.gc();
        return result;
    }

    public boolean loadGame(String name) {
        byte[] data = readRecord("save", 1);
        // With no saved record, level 0 is left as the marker. The method always returns true.
        if (data == null) {
            playerStats[0] = 0;
        } else {
            parseSave(new String(data));
        }
        return true;
    }

    public void loadSaveSlot() {
        loadGame("save");
    }

    private boolean writeRecord(String recordName, int index, byte[] source) {
        RecordStore rs = null;
        boolean result = false;
        try {
            // The store is always "save", whatever recordName is. The first write adds the record,
            // and later writes replace record index.
            rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() < 1) {
                rs.addRecord(source, 0, source.length);
            } else {
                rs.setRecord(index, source, 0, source.length);
            }
            result = true;
        } catch (Exception e) {
            System.out.println(e);
        }

        try {
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            System.out.println(e);
        }
        System.gc();
        return result;
    }

    public void saveGame() {
        // 存储
        saveText = new String("");
        for (int i = 0; i < playerStats.length; i++) {
            saveText = new StringBuffer().append(saveText).append(playerStats[i]).append(",").toString();
        }
        byte[] data = saveText.getBytes();
        writeRecord("save", 1, data);
    }

    public byte[][] readByteTable(String path) {
        byte[][] result = null;
        try {
            InputStream is = getClass().getResourceAsStream(path);
            // Layout: a row count, then for each row its length and its values.
            result = new byte[readShort(is)][];
            for (int i = 0; i < result.length; i++) {
                try {
                    result[i] = new byte[readShort(is)];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = (byte) is.read();
                }
            }

            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public short[][] readShortTable(String path) {
        short[][] result = null;
        try {
            InputStream is = getClass().getResourceAsStream(path);
            result = new short[readShort(is)][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new short[readShort(is)];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = (short) readShort(is);
                }
            }
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
        return result;
    }

    public int[][] readIntTable(String path) {
        int[][] result = null;
        try {
            InputStream is = getClass().getResourceAsStream(path);
            result = new int[readShort(is)][];
            for (int i = 0; i < result.length; i++) {

                result[i] = new int[readShort(is)];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = readInt(is);
                }
            }

            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
        return result;
    }

    public int castEnemySpell(int i, int spell) {

        int result = 0;

        int level = 1 + ((spell >> 8) & 0xffffff) / 64;
        int cost = level * magicTable[spell & 0xff][0];
        // The enemy pays with enemies[i][4] using the same level formula. If it cannot pay, the
        // result is 0. Item id 1 turns the result negative.
        if (enemies[i][4] >= cost) {
            enemies[i][4] -= cost;
            result = level * magicTable[spell & 0xff][2];
        }
        if ((spell & 0xff) == 1) {
            result *= -1;
        }
        return result;

    }

    public int readShort(InputStream is) throws Exception {
        // Big-endian: two bytes give 0..65535, four bytes give an int.
        return (is.read() << 8) | is.read();
    }

    public int readInt(InputStream is) throws Exception {
        return (((((is.read() << 8) | is.read()) << 8) | is.read()) << 8) | is.read();
    }

    public void actOnTile(Graphics g, int dir) {
        // dir / 2 indexes dx/dy, so dir must be 0..9. The player's own tile is checked before the
        // tile ahead, and only one event runs.
        int tx = dx[dir / 2];
        int ty = dy[dir / 2];

        int x = playerStats[18];
        int y = playerStats[19];
        int z = playerStats[20];

        int index = -1;
        if ((resolveTile(x, y, z, 0, 0) & 0x40) != 0) {
            index = findTriggerIndex(x, y, z);
            runEvent(g, index);
        } else if ((resolveTile(x, y, z, tx, ty) & 0x40) != 0) {
            index = findTriggerIndex(x + tx, y + ty, z);
            runEvent(g, index);
        }
    }

    public void storeFlagPairs(int type, int offset) {
        // Reads (flag, value) pairs starting at offset. A -1 flag ends the list.
        for (int i = 0; i < eventMap[type].length - offset; i += 2) {
            if (eventMap[type][i + offset] == -1) {
                break;
            }
            storeFlag(eventMap[type][i + offset], eventMap[type][i + 1 + offset]);
        }
    }

    /**
     * Runs the event in row eventType of eventMap and always returns 0; -1 means no event. Reads
     * past the dialogue loops are not bounds-checked, so each row must carry the terminators and
     * flag slots its kind expects.
     */
    public int runEvent(Graphics graphics, int eventType) {
        int i = 0;
        int answer = 0;
        int freeSlot = -1;

        if (eventType == -1) {
            return 0;
        }

        switch (this.eventMap[eventType][5]) {
            case 0:
                i = 0;

                while (i < this.eventMap[eventType].length - 6
                        && this.eventMap[eventType][6 + i] != 0) {
                    this.showMessage(graphics, this.getMessagePart(this.eventMap[eventType][6 + i], 0),
                            this.getMessagePart(this.eventMap[eventType][6 + i], 1),
                            this.getMessagePart(this.eventMap[eventType][6 + i], 2));
                    i++;
                }
                // Skips the 0 terminator. The next slot holds the flag to store, or -1 for none,
                // and storeFlagPairs receives the slot after it.
                i++;

                if (this.eventMap[eventType][6 + i] != -1) {
                    this.storeFlag(eventType, this.eventMap[eventType][6 + i]);
                    this.storeFlagPairs(eventType, (6 + i) + 1);
                }

                break;

            case 1:

                // Slot 6 is the item id and slot 7 the flag or -1. The find is announced before
                // space is checked.
                this.showMessage(graphics, "发现", this.itemNames[this.eventMap[eventType][6]],
                        "!!!");

                freeSlot = this.findEmptySlot();

                if (freeSlot != -1) {
                    this.addItem(this.eventMap[eventType][6]);

                    if (this.eventMap[eventType][7] != -1) {
                        this.storeFlag(eventType, this.eventMap[eventType][7]);
                        this.storeFlagPairs(eventType, 8);
                    }
                } else {
                    // With no free slot nothing is added and no flag is stored.
                    this.showMessage(graphics, "只是拿的", "东西太多", "放弃了（哭)");
                }
                break;

            case 2:

                this.drawMessageBox(graphics, "这是旅店。", "一晚是" + this.eventMap[eventType][6] + "金币", "您住宿吗?");

                // 0 is the yes answer here and throughout this file.
                answer = this.confirmYesNo(graphics, 0, 44);

                this.repaintBuffer();

                if (answer == 0) {
                    if (this.playerStats[15] < this.eventMap[eventType][6]) {
                        this.showMessage(graphics, "啊!!", "钱不够了?", "那么就欠帐吧");
                    } else {
                        this.showMessage(graphics, "谢谢您", "光临", "");
                    }

                    // Charged even when gold is short, so playerStats[15] can go negative; e.g. 8
                    // gold and a price of 10 leaves -2.
                    this.playerStats[15] = this.playerStats[15] - this.eventMap[eventType][6];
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

                    answer = this.showShopMenu(graphics, 0, 66);

                    if (answer == 2) {
                        this.showMessage(graphics, "欢迎", "惠顾本店。", "");

                        // This return is the only way out of the loop, so case 3 never falls
                        // through into case 5.
                        return 0;
                    }

                    int cursor = 0;
                    int entry = 0;

                    switch (answer) {
                        case 0:
                            this.sceneBackground = this.loadImage("/background1.png");
                            cursor = 0;
                            this.confirmed = true;
                            this.cancelPressed = false;
                            this.backPressed = false;
                            entry = 0;

                            // Counts entries up to the -1 terminator. Cursor 0 is the back entry
                            // and cursor n maps to slot 6 + n - 1.
                            while (this.eventMap[eventType][6 + entry] != -1) {
                                entry++;
                            }

                            while (true) {
                                this.drawShopList(graphics, eventType, cursor);

                                int key = 0;

                                // While backPressed is set no key is read, so key stays 0 and the list just
                                // redraws.
                                if (!this.backPressed) {
                                    System.out.println("srepaint");
                                    this.flushScreen();
                                    key = this.pollKeys();
                                }

                                // Cancel forces the back entry, which ends the list below.
                                if (this.cancelPressed) {
                                    cursor = 0;
                                    this.confirmed = false;
                                } else if (key != 65536) {
                                    // 4096 moves the cursor up, 32768 down, 65536 selects
                                    if (key == 4096) {
                                        // Up wraps from 0 to the last item, and down wraps from
                                        // the last item to 0.
                                        cursor--;
                                        if (cursor < 0) {
                                            cursor = entry;
                                        }
                                        continue;
                                    }
                                    if (key == 32768) {
                                        cursor++;
                                        if (cursor > entry) {
                                            cursor = 0;
                                        }
                                    }
                                    continue;
                                }
                                if (cursor > 0) {
                                    if (this.playerStats[15] >= this.itemTable[this.eventMap[eventType][6 + cursor - 1]][1]) {
                                        freeSlot = this.findEmptySlot();
                                        if (freeSlot != -1) {
                                            this.drawMessageBox(graphics, this.itemNames[this.eventMap[eventType][6 + cursor - 1]],
                                                    "想买什么？", "");

                                            if (this.confirmYesNo(graphics, 0, 44) == 0) {
                                                this.playerStats[15] = this.playerStats[15]
                                                    - this.itemTable[this.eventMap[eventType][6 + cursor - 1]][1];

                                                this.addItem(this.eventMap[eventType][6 + cursor - 1]);
                                            }
                                        } else {
                                            this.showMessage(graphics, "好像", "所拿物品过多。", "");
                                        }
                                    } else {
                                        this.showMessage(graphics, "钱不够。", "", "");
                                    }
                                }

                                if (cursor == 0) {
                                    this.sceneBackground = null;
                                    break;
                                }

                            }

                            break;

                        case 1:
                        this.confirmed = true;
                        this.cancelPressed = false;
                        this.backPressed = false;

                        if (this.countInventory() == 0) {
                            this.showMessage(graphics, "啊！客人", "不是", "什么都没拿吗？");

                            break;
                        }

                        do {
                            // chooseItem returns 0 for back or cancel and n for the n-th carried
                            // item, whose id is at playerStats[40 + n - 1].
                            entry = this.chooseItem(graphics);
                            // Picking the last entry moves the remembered cursor back one, so it
                            // still points at an item if that one is sold; e.g. with 4 items,
                            // choosing 4 leaves the cursor at 3.
                            if (entry == this.countInventory()) {
                                this.menuCursor = entry - 1;
                            } else {
                                this.menuCursor = entry;
                            }

                            if (entry > 0) {
                                // Items priced 0 or less cannot be sold; others fetch half the
                                // price rounded down, e.g. 25 gives 12.
                                if (this.itemTable[this.playerStats[40 + entry - 1]][1] > 0) {
                                    this.drawMessageBox(graphics, this.itemNames[this.playerStats[40 + entry - 1]], "想卖？",
                                            "" + (this.itemTable[this.playerStats[40 + entry - 1]][1] / 2) + "金币");

                                    if (this.confirmYesNo(graphics, 0, 44) == 0) {
                                        this.playerStats[15] = this.playerStats[15]
                                                + (this.itemTable[this.playerStats[40 + entry - 1]][1] / 2);

                                        this.removeItem(entry - 1);
                                    }
                                } else {
                                    this.showMessage(graphics, "不能卖那么", "贵重的物品", "");
                                }
                            }
                        } while (entry != 0);

                        break;

                        default:
                        break;
                    }

                    this.repaintBuffer();
                }

            case 5:
                i = 0;

                // Slot 6 holds the enemy template id, so messages start at slot 7 here.
                while (i < this.eventMap[eventType].length - 7
                        && this.eventMap[eventType][7 + i] != 0) {
                    this.showMessage(graphics, this.getMessagePart(this.eventMap[eventType][7 + i], 0),
                            this.getMessagePart(this.eventMap[eventType][7 + i], 1),
                            this.getMessagePart(this.eventMap[eventType][7 + i], 2));
                    i++;
                }

                // Copies the 28 template values into a fresh row for the battle.
                this.enemies = new int[1][28];
                for (int slot = 0; slot < this.enemies[0].length; slot++) {
                    this.enemies[0][slot] = this.enemyTemplates[this.eventMap[eventType][6]][slot];
                }
                if (this.enemies != null) {
                    this.startBattle(3, false, true);
                    if (this.heroSurvived) {
                        this.bannerShown = true;
                        // Skips the 0 that separates pre-battle messages from post-battle ones.
                        i++;
                        while (i < this.eventMap[eventType].length - 7
                                && this.eventMap[eventType][7 + i] != 0) {
                            this.showMessage(graphics, this.getMessagePart(this.eventMap[eventType][7 + i], 0),
                                    this.getMessagePart(this.eventMap[eventType][7 + i], 1),
                                    this.getMessagePart(this.eventMap[eventType][7 + i], 2));
                            i++;
                        }

                        i++;

                        if (this.eventMap[eventType][7 + i] != -1) {
                            this.storeFlag(eventType, this.eventMap[eventType][7 + i]);
                            this.storeFlagPairs(eventType, (7 + i) + 1);
                        }

                        this.bannerShown = false;
                    }
                    // Cleared whatever the outcome.
                    this.enemies = null;
                }

                break;

            case 6:

                this.showMessage(graphics, "发现" + this.eventMap[eventType][6] + "金币", "!!!", "");

                this.playerStats[15] = this.playerStats[15] + this.eventMap[eventType][6];

                if (this.eventMap[eventType][7] != -1) {
                    // Slot 7 only switches the flag on; the value stored is always 0. A second
                    // event in slot 8, or -1 for none, gets the flag held in slot 9.
                    this.storeFlag(eventType, 0);

                    if (this.eventMap[eventType][8] != -1) {
                        this.storeFlag(this.eventMap[eventType][8], this.eventMap[eventType][9]);
                    }
                }

                break;

            case 7:
            case 8:
                i = 0;

                while (i < this.eventMap[eventType].length - 7
                        && this.eventMap[eventType][7 + i] != 0) {
                    this.showMessage(graphics, this.getMessagePart(this.eventMap[eventType][7 + i], 0),
                            this.getMessagePart(this.eventMap[eventType][7 + i], 1),
                            this.getMessagePart(this.eventMap[eventType][7 + i], 2));
                    i++;
                }

                this.enemies = new int[1][28];

                for (int slot = 0; slot < this.enemies[0].length; slot++) {
                    this.enemies[0][slot] = 0;
                }

                // The opponent mirrors the player's current stats
                this.enemies[0][0] = this.eventMap[eventType][6];
                // Runs before playerStats and battleModifiers are read, so the copy takes whatever
                // values it leaves there.
                this.computeBattleModifiers();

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
                // 21. An entry qualifies when it is nonzero, its spell id (low byte) is below
                // magicTable.length - 1, and column 1 of that row exceeds 1. Rows have 28 slots, so
                // only the first seven are copied.
                for (int slot = 0; slot < 9 && skillCount < 7; slot++) {
                    if (this.playerStats[21 + slot] != 0
                            && (this.playerStats[21 + slot] & 0xff) < this.magicTable.length - 1
                            && this.magicTable[this.playerStats[21 + slot] & 0xff][1] > 1) {
                        this.enemies[0][21 + skillCount] = this.playerStats[21 + slot];
                        skillCount++;
                    }
                }

                this.startBattle(3, false, true);

                if (this.heroSurvived) {
                    this.bannerShown = true;
                    i++;

                    while (i < this.eventMap[eventType].length - 7
                            && this.eventMap[eventType][7 + i] != 0) {
                        this.showMessage(graphics, this.getMessagePart(this.eventMap[eventType][7 + i], 0),
                                this.getMessagePart(this.eventMap[eventType][7 + i], 1),
                                this.getMessagePart(this.eventMap[eventType][7 + i], 2));
                        i++;
                    }

                    i++;

                    if (this.eventMap[eventType][7 + i] != -1) {
                        this.storeFlag(eventType, this.eventMap[eventType][7 + i]);
                        this.storeFlagPairs(eventType, (7 + i) + 1);
                    }

                    // Reached only when heroSurvived is still set after the fight.
                    this.showEnding(graphics);
                    this.bannerShown = false;
                }

                this.enemies = null;
                System.gc();

                break;

            case 9: {

                this.showMessage(graphics, "排列道具", "可以为你", "提供方便");

                int sortSelection = this.runSortMenu(graphics);
                // Starts at 1 so a sort menu result of 0 or less leads to the leaving message.
                int choice = 1;
                if (sortSelection > 0) {
                    choice = this.confirmYesNo(graphics, 0, 44);
                    if (choice == 0) {
                        this.sortInventory(sortSelection);
                        this.showMessage(graphics, "做的工作不错嘛.", "哈哈", "");
                    }
                }

                if (choice == 1) {
                    this.showMessage(graphics, "什么?不干了?", "如果不想做排列", "那就离开吧");
                }

                this.repaintBuffer();

                break;
            }

            case 11: {
                // Runs a scripted command list until -1 or until it is aborted
                // Opcodes: 0 no-op, 1 message, 2 yes/no with skip, 3 give item, 4 set flag, 5
                // change tile, 6 and 7 battle, 8 jump, 9 move to a map. A jump adds the offset
                // stored in a slot to that slot's own index, e.g. offset 4 at slot 20 resumes at
                // 24.
                boolean running = true;
                int pos = 6;

                while (running && this.eventMap[eventType][pos] != -1) {
                    switch (this.eventMap[eventType][pos]) {
                        case 0:
                            pos++;

                            break;

                        case 1:
                            pos++;
                            this.showMessage(graphics, this.getMessagePart(this.eventMap[eventType][pos], 0),
                                    this.getMessagePart(this.eventMap[eventType][pos], 1), this.getMessagePart(this.eventMap[eventType][pos], 2));
                            pos++;

                            break;

                        case 2:
                            pos++;
                            this.drawMessageBox(graphics, this.getMessagePart(this.eventMap[eventType][pos], 0),
                                    this.getMessagePart(this.eventMap[eventType][pos], 1), this.getMessagePart(this.eventMap[eventType][pos], 2));
                            pos++;
                            this.midlet.delay(100);
                            // A non-yes answer jumps by the offset in the slot after the message
                            // id; yes steps past that slot.
                            if (this.confirmYesNo(graphics, 0, 44) != 0) {
                                pos += this.eventMap[eventType][pos];
                                break;
                            }

                            pos++;

                            break;

                        case 3:
                            pos++;

                            freeSlot = this.findEmptySlot();
                            if (freeSlot != -1) {
                                this.addItem(this.eventMap[eventType][pos]);
                                pos++;
                                break;
                            }

                            this.showMessage(graphics, "拿的东西过多！", "处理不需要的道具", "后");
                            // Stops the whole script when no slot is free, so later commands do
                            // not run.
                            running = false;

                            break;

                        case 9:
                            pos++;
                            this.playerStats[18] = this.eventMap[eventType][pos];
                            pos++;
                            this.playerStats[19] = this.eventMap[eventType][pos];
                            pos++;
                            this.playerStats[20] = this.eventMap[eventType][pos];
                            pos++;
                            this.loadMap(this.playerStats[20]);

                            break;

                        case 8:
                            pos++;
                            pos += this.eventMap[eventType][pos];

                            break;

                        case 4:
                            pos++;
                            // A target of -1 means this event itself.
                            if (this.eventMap[eventType][pos] == -1) {
                                this.storeFlag(eventType, this.eventMap[eventType][pos + 1]);
                            } else {
                                this.storeFlag(this.eventMap[eventType][pos], this.eventMap[eventType][pos + 1]);
                            }
                            pos += 2;

                            break;

                        case 6:
                            pos++;
                            this.enemies = new int[1][28];
                            for (i = 0; i < this.enemies[0].length; i++) {
                                this.enemies[0][i] = this.enemyTemplates[this.eventMap[eventType][pos]][i];
                            }
                            pos++;
                            this.startBattle(3, false, true);
                            // Set whatever the outcome and held until the script ends.
                            this.bannerShown = true;

                            // When heroSurvived stays set the offset slot is skipped; otherwise
                            // the script jumps by it.
                            if (this.heroSurvived) {
                                pos++;
                            } else {
                                pos += this.eventMap[eventType][pos];
                            }

                            this.enemies = null;

                            break;

                        case 7:
                            pos++;
                            this.enemies = new int[1][28];
                            for (i = 0; i < this.enemies[0].length; i++) {
                                this.enemies[0][i] = this.enemyTemplates[this.eventMap[eventType][pos]][i];
                            }
                            pos++;
                            this.startBattle(3, false, true);
                            this.bannerShown = true;

                            if (this.heroSurvived) {
                                pos++;
                            } else {
                                pos += this.eventMap[eventType][pos];
                            }

                            this.enemies = null;

                            break;

                        case 5:
                            pos++;
                            short tileX = this.eventMap[eventType][pos];
                            pos++;
                            short tileY = this.eventMap[eventType][pos];
                            pos++;
                            short tileMap = this.eventMap[eventType][pos];
                            pos++;
                            short tileValue = this.eventMap[eventType][pos];
                            pos++;

                            this.setTile(tileX, tileY, tileMap, tileValue);
                            this.applyTileFlags(this.playerStats[20]);
                            this.drawMapPixel(tileX, tileY, tileMap, tileValue);

                            break;

                        default:
                            break;
                    }
                }

                this.bannerShown = false;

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
    public String getMessagePart(int messageId, int part) {
        String result = null;
        String message = this.dialogText[messageId];
        int hash = message.indexOf("#");
        int dollar = message.indexOf("$");

        // Dialogue entries are stored as "first#second$third"
        switch (part) {
            case 0:
                result = message.substring(0, hash);

                break;

            case 1:
                result = message.substring(hash + 1, dollar);

                break;

            case 2:
                result = message.substring(dollar + 1);

                break;

            default:
                break;
        }

        System.gc();

        return result;
    }

    /**
     * Draws the overlay, icon and command menu into bannerImage rather than onto the screen.
     */
    public void repaintBuffer() {
        Graphics graphics = this.bannerImage.getGraphics();
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(this.mapBuffer, 0 - (this.state[0] - this.state[0]) / 2 - 20, 0 - (this.state[0] - this.state[1]) / 2 - 45, 20);
        this.drawIcon(graphics, this.state[20] - 2 + this.state[15] / 2, this.state[0] / 2 - 10, this.state[1] / 2 - 30);
        this.drawMenu(graphics, 0, 0, -1, -1);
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
     * Draws the shop list of event row eventRow. Each entry takes two lines of state[21], and the
     * list shifts up by 2*cursor lines so the selected entry sits on the top line. With state[21]
     * at its initial 13, entry n is drawn at y = 13 + 26*n - 26*cursor.
     */
    public void drawShopList(Graphics graphics, int eventRow, int cursor) {
        graphics.drawImage(this.sceneBackground, 0, 0, 20);
        int count = 0;
        int value = 0;
        String label = "效果不明";
        graphics.setColor(104, 80, 163);
        graphics.fillRect(1, 0, 207, 12);
        graphics.setColor(0, 0, 0);
        // The title scrolls away with the list once cursor is above 0.
        graphics.drawString("商品一览", 1, 0 - 2 * cursor * this.state[21], 20);
        graphics.setColor(0, 0, 0);

        for (int entry = 0; this.eventMap[eventRow][6 + entry] != -1; entry++) {
            count++;
        }

        for (int entry = 0; entry < count + 1; entry++) {
            if (entry == 0) {
                graphics.drawString("返回", 24, this.state[21] + 2 * entry * this.state[21] - 2 * cursor * this.state[21], 20);
            } else if (this.eventMap[eventRow][6 + entry - 1] > 0) {
                graphics.drawString(this.itemNames[this.eventMap[eventRow][6 + entry - 1]], 24,
                        this.state[21] + 2 * entry * this.state[21] - 2 * cursor * this.state[21], 20);
                graphics.drawString("金币" + this.itemTable[this.eventMap[eventRow][6 + entry - 1]][1], 115,
                        this.state[21] + 2 * entry * this.state[21] - 2 * cursor * this.state[21], 20);
                value = this.itemTable[this.eventMap[eventRow][6 + entry - 1]][2];
                int type = this.itemTable[this.eventMap[eventRow][6 + entry - 1]][0];

                switch (type) {
                    case 1:
                        label = new String("攻+");

                        break;

                    case 6:
                        label = new String("生命恢复");

                        break;

                    case 11:
                        label = new String("魔法恢复");

                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        label = new String("防+");

                        break;

                    default:
                        break;
                }

                // Types 1 to 6 and 11 show their label followed by the column 2 amount; other
                // types show the default label alone.
                if (type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 6 || type == 11) {
                    // Anchor 8 | 16 is Graphics.RIGHT | Graphics.TOP, so the effect text ends at x
                    // = 150.
                    graphics.drawString(label + value, 150, this.state[21] + (2 * entry + 1) * this.state[21]
                            - 2 * cursor * this.state[21], 8 | 16);
                } else {
                    graphics.drawString(label, 150, this.state[21] + (2 * entry + 1) * this.state[21]
                            - 2 * cursor * this.state[21], 8 | 16);
                }

                // The arrow has a fixed position: the top line, where the selected entry is drawn.
                this.drawRightArrow(graphics, 16, 20);
            }

            // Resets the label so an entry of another type does not reuse the previous one's.
            label = new String("效果不明");
        }

        // The bands are repainted over the scrolled list, with arrows while more entries lie above
        // or below.
        if (cursor != 0) {
            graphics.setColor(104, 80, 163);
            graphics.fillRect(1, 0, 207, 12);
            this.drawUpArrow(graphics, 80, 4);
        }

        if (cursor != count) {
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
        int selection = this.menuCursor;
        // Index of the last page of five, e.g. 12 items gives 2.
        int lastPage = this.countInventory() / 5;

        this.backgroundImage = this.loadImage("/background.png");

        while (true) {
            System.gc();
            this.drawItemList(graphics, lastPage, selection / 5, selection % 5);
            this.flushScreen();

            int key = 0;

            if (!this.backPressed) {
                System.out.println("srepaint");
                this.flushScreen();
                key = this.pollKeys();
            }

            if (this.cancelPressed) {
                selection = 0;
                this.confirmed = false;
                break;
            }

            // 65536 selects; 4096/32768 step one item, 8192/16384 jump a page of five
            if (key == 65536) {
                break;
            } else if (key == 4096) {
                selection--;
                if (selection < 0) {
                    selection = this.countInventory();
                }
            } else if (key == 8192) {
                if (lastPage > 0) {
                    // Start of the previous page, wrapping from page 0 to the last; e.g.
                    // selection = 7 goes to 0 and selection = 3 goes to lastPage*5.
                    selection = (selection / 5 - 1) * 5;
                    if (selection < 0) {
                        selection = lastPage * 5;
                    }
                }
            } else if (key == 16384) {
                if (lastPage > 0) {
                    // Start of the next page, wrapping to 0 past the last item; with 12 items
                    // selection = 8 goes to 10 and selection = 11 goes to 0.
                    selection = (selection / 5 + 1) * 5;
                    if (selection > this.countInventory()) {
                        selection = 0;
                    }
                }
            } else if (key == 32768) {
                selection++;
                if (selection > this.countInventory()) {
                    selection = 0;
                }
            }

        }

        this.backgroundImage = null;

        return selection;
    }

	// Clears the high flag bits of every tile on the layer, then marks blocking tiles and event tiles
	public void applyTileFlags(int layer)
	{
		for (int i = 0; i < mapData[layer].length; i++)
		{
			for (int j = 0; j < mapData[layer][i].length; j++)
			{
				// Clearing bits 0x40 and 0x80 first means flags from an earlier call never carry
				// over; the compound OR narrows back to byte, so a flagged tile reads as negative.
				mapData[layer][i][j] &= 0x3f;
				switch (mapData[layer][i][j] & 0x3f)
				{
					case 1:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 29:
					case 32:
					case 33:
					case 39:
					case 40:
					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
						mapData[layer][i][j] |= 0x80;
						break;
				}
			}
		}

		for (int i = 0; i < eventMap.length; i++)
		{
			if (eventMap[i][0] == 1)
			{
				if (eventMap[i][3] == layer)
				{
					boolean hasFlag = false;

					if ((eventMap[i][5] == 1) || (eventMap[i][5] == 6))
					{
						hasFlag = true;
					}

					if (hasFlag)
					{
						// Event rows hold x in column 1, y in column 2 and layer in column 3, and
						// the map is indexed layer, y, x. Kinds 1 and 6 get only 0x40; every other
						// kind also gets 0x80.
						mapData[eventMap[i][3]][eventMap[i][2]][eventMap[i][1]] |= 0x40;
					} 
					else
					{
						mapData[eventMap[i][3]][eventMap[i][2]][eventMap[i][1]] |= 0xc0;
					}

				}
			}

		}

	}

	protected void keyPressed(int key)
	{
		// Each press starts from no flags, so only one direction bit is set at a time.
		keyFlags = 0;
		System.out.println("key = " + key);

		try
		{
			switch (key)
			{
				case -7:
					keyFlags |= 0x1000000;
					backPressed = true;
					break;

			}
		}
		catch (Exception e)
		{
		}

		try
		{
			switch (key)
			{
				case -7:
					cancelPressed = true;

					// Changing screenState here before the screenState switch below means this same
					// -7 press is then handled by the screenState 4 branch, not by screenState 3's
					// own -7 case.
					if (screenState == 3)
					{
						screenState = 4;
						state[5] = 1;
						keyFlags = 0;
					}

					if (helpOpen)
					{
						if (!(helpFromPause))
						{
							screenState = 4;
						}
						else
						{ 
							screenState = 3;
						}

						helpOpen = false;
						onTitle = false;
					}

					flushScreen();


					break;

				case -6:
					leftSoftPressed = true;
					leftSoftHeld = true;
					if (showStatus)
					{
						if (inMenu)
						{
							// While inMenu is set, a -6 press skips all state handling.
							return;
						}
						if ((state[5] == 1) & (mapLoaded))
						{
							screenState = 3;
							// Clearing the key stops the screenState 3 menu below from treating this
							// same -6 press as a selection.
							key = 0;
							keyFlags = 0;
						}
						showStatus = false;
					}

					flushScreen();
					break;

				case 53:
				case -5:
					leftSoftHeld = false;
					break;

			}
		}
		catch (Exception e)
		{
		}

		switch (screenState)
		{
			case 9:
				try
				{
					switch (key)
					{
						case 56:
						case -2:
							screenState = 10;
							flushScreen();
							break;
					}
				}
				catch (Exception e)
				{
				}
				break;

			case 10:
				try
				{
					switch (key)
					{
						case 56:
						case -2:
							screenState = 11;
							flushScreen();
							break;


						case 50:
						case -1:
							screenState = 9;
							flushScreen();
							break;

					}
				}
				catch (Exception e)
				{
				}
				break;

			case 11:
				try
				{
					switch (key)
					{
						case 50:
						case -1:
							screenState = 10;
							flushScreen();
							break;
						case 53:
						case -5:
							storyDone = true;
							break;
					}
				}
				catch (Exception e)
				{
				}
				break;
			case 3:
				try
				{
					switch (key)
					{
						case 50:
						case -1:
							if (pauseCursor > 0)
							{
								pauseCursor--;
							}

							flushScreen();
							break;
						case 56:
						case -2:
							// The menu has four entries, 0 to 3.
							if (pauseCursor < 3)
							{
								pauseCursor++;
							}

							flushScreen();
							break;
						case 53:
						case -5:
						case -6:
							leftSoftHeld = false;
							leftSoftPressed = false;

							switch (pauseCursor)
							{
								case 0:
									screenState = 4;
									state[5] = 1;
									keyFlags = 0;
									flushScreen();
									break;

								case 1:
									screenState = 1;
									flushScreen();
									helpFromPause = true;
									break;

								case 2:
									titleImage = loadImage("/title.png");
									screenState = 4;
									state[5] = 0;
									mapLoaded = false;
									keyFlags = 0;
									
									break;

								case 3:
									// MIDP does not call destroyApp on notifyDestroyed, so it is
									// called first.
									midlet.destroyApp(true);
									midlet.notifyDestroyed();
									break;
							}

							break;

						case -7:
							screenState = 4;
							state[5] = 1;
							flushScreen();
							break;
					}
				}
				catch (Exception e)
				{
				}
				break;

			case 1:
				try
				{
					switch (key)
					{
						case 50:
						case -1:
							if (helpScroll > 0)
							{
								helpScroll--;
							}

							flushScreen();
							break;

						case 56:
						case -2:
							// Pages run from 0 to 49.
							if (helpScroll < 49)
							{
								helpScroll++;
							}
							flushScreen();
							break;

					}
				}
				catch (Exception e)
				{
				}
				break;
			case 4:

			case 5:

			case 6:
				try
				{
					// Direction keys only set their flag; the fire key and an allowed soft key also trigger an action
					switch (key)
					{
						case 53:
						case -5:
							break;
						case 50:
						case -1:
							keyFlags |= 0x1000;
							// Up and down both flip this between 0 and 1.
							if (statusPage == 0)
							{
								statusPage = 1;
							}
							else
							{ 
								statusPage = 0;
							}
							return;
						case 52:
						case -3:
							keyFlags |= 0x2000;
							return;
						case 54:
						case -4:
							keyFlags |= 0x4000;
							return;
						case 56:
						case -2:
							keyFlags |= 0x8000;
							if (statusPage == 0)
							{
								statusPage = 1;
							}
							else
							{
								statusPage = 0;
							}
							return;

						case -7:
							// Both flags are cleared below, so a later -7 press is ignored until
							// one is set again.
							if ((!statusPanelOpen) & (!evaluationOpen))
							{
								return;
							}

							break;

						// Keys not listed return here and never set the action flag.
						default:
							return;
					}

					keyFlags |= 0x10000;
					leftSoftHeld = false;
					statusPanelOpen = false;
					evaluationOpen = false;
				}
				catch (Exception e)
				{
				}
				break;
		}
	}

	protected void keyReleased(int key)
	{
		// Releasing any listed key clears every flag, including a direction still held.
		try
		{
			switch (key)
			{
				case 42:
					keyFlags = 0;
					break;

				case 52:
				case -3:
					keyFlags = 0;
					break;

				case 56:
				case -2:
					keyFlags = 0;
					break;

				case 50:
				case -1:
					keyFlags = 0;
					break;

				case 53:
				case -5:
					keyFlags = 0;
					break;

				case 54:
				case -4:
					keyFlags = 0;
					break;

				case -6:
					keyFlags = 0;
					break;

				case -7:
					keyFlags = 0;
					break;
			}
		}
		catch (Exception e)
		{
		}
	}

	public GameCanvas(midp midlet2)
	{
		midlet = midlet2;

		String debug = midlet.getAppProperty("debug");
		if (debug != null && debug.compareTo("aaa") == 0)
		{
			debugMode = true;
		}

		// Slots 0 and 1 hold the screen size.
		state[0] = getWidth();
		state[1] = getHeight();
		mapBuffer = Image.createImage(220, 220);
		bannerImage = Image.createImage(220, 220);
		

	}

	// Returns the tile at the wrapped offset position, or a blocking tile when the step leaves the current zone
	public int resolveTile(int mapX, int mapY, int layerIndex, int dx, int dy)
	{
		int tile = 0;

		// Adding the length before the modulo keeps negative steps in range, e.g. mapY 0, dy -1
		// and 20 rows gives (-1 + 20) % 20 = 19.
		int resolvedMapY = ((mapY + dy) + mapData[layerIndex].length) % mapData[layerIndex].length;
		// The column wraps by the length of the target row, so rows of different lengths each wrap
		// on their own.
		int resolvedMapX = ((mapX + dx) + mapData[layerIndex][resolvedMapY].length) % mapData[layerIndex][resolvedMapY].length;

		for (int i = 0; i < escData.length; i++)
		{
			// Only the first zone holding the current position decides; the target may lie in any
			// zone of the same group in column 8, whatever its layer.
			if ((layerIndex == escData[i][4]) & (mapX >= escData[i][0]) & (mapY >= escData[i][1]) & (mapX <= escData[i][2]) & (mapY <= escData[i][3]))
			{
				boolean found = false;

				for (int j = 0; j < escData.length; j++)
				{
					if ((escData[j][8] == escData[i][8]) & (resolvedMapX >= escData[j][0]) & (resolvedMapY >= escData[j][1]) & (resolvedMapX <= escData[j][2]) & (resolvedMapY <= escData[j][3]))
					{
						found = true;
						break;
					}
				}

				if (found)
				{
					break;
				}

				if (layerIndex == 4)
				{
					tile = 149;
				}
				else
				{ 
					tile = 155;
				}

				return tile;
			}
		}

		tile = mapData[layerIndex][resolvedMapY][resolvedMapX];
		return tile;
	}

	public Image loadImage(String filename)
	{
		try
		{
			return Image.createImage(filename);
		}
		catch (Exception e)
		{
			// A missing or unreadable resource yields null instead of an exception.
			return null;
		}
	}

	public void drawImageFile(Graphics g, String filename, int x, int y)
	{
		Image img = loadImage(filename);
		// Anchor 20 is TOP (16) | LEFT (4).
		g.drawImage(img, x, y, 20);
		img = null;
	}//按键累加值

    public void run()
    {
        screenState = 5;
        flushScreen();
        midlet.delay(1000);
        screenState = 6;
        flushScreen();
        midlet.delay(1000);
        screenState = 7;
        flushScreen();
        midlet.delay(1000);
        screenState = 8;
        flushScreen();

        for (int a = 0; a < charImages.length; a++)
        {
            if(a == 8 | a== 9)
            {
            	charImages[a] =null;
            }
            else
            {
            	this.charImages[a] = loadImage(new StringBuffer().append("/chr")
            			.append(a).append(".png").toString());
            }
        }
        for (int i = 0; i < tiles.length; i++)
        {
            tiles[i] = loadImage(new StringBuffer().append("/").append(i).append(".png").toString());
        }
        imageTable = readByteTable("/img.png");
        monsterIndex = readByteTable("/monidx.png");
        System.gc();

        dialogText[1]=new String(" \u0005-?...#$");
        dialogText[2]=new String("弟弟泳泳突然失踪#了，$原因可能是");
        dialogText[3]=new String("他在睡觉的#时候被强大的$力量控制了");
        dialogText[4]=new String("我是可怜的#被测试用的$小怪物");
        dialogText[5]=new String("终于高兴起来了#谢谢$");
        dialogText[6]=new String("和你青梅竹马的#阿雅$现在还好吗。");
        dialogText[7]=new String("以前的二个人常常#调皮捣蛋$被责骂。");
        dialogText[8]=new String("洞里危险，小心#$");
        dialogText[9]=new String("你的弟弟失踪了#还不敢快去找？$先去村口的洞穴");
        dialogText[10]=new String("锻炼锻炼，然后#去西边的姆阿一$打听，一定要小心。");
        dialogText[11]=new String("终于高兴起来了#谢谢$");
        dialogText[12]=new String("好像有能全体攻击#的武器$");
        dialogText[13]=new String("如果战斗失败，金钱#就会减半。欠债的$话，就会欠2倍的钱");
        dialogText[14]=new String("武器和防具#都有属性，如果装备$魔法防御值会上升。");
        dialogText[15]=new String("弟弟？没见过。南边#的洞穴里有个妖怪$可能抓走了你弟弟");
        dialogText[16]=new String("进入这个街道时#把宝石给丢了。$哎，算了。");
        dialogText[17]=new String("......#$");
        dialogText[18]=new String("啊，姐姐！#我怎么了？$好像做了个梦。");
        dialogText[19]=new String("怎么又想睡觉~~#嘿嘿，要救你的$弟弟，就去南边吧");
        dialogText[20]=new String("艾利吗？有块宝石#掉在了村子里，$谁找到就给谁。");
        dialogText[21]=new String("欢迎来到#当哈西$");
        dialogText[22]=new String("欢迎来到#姆阿一$");
        dialogText[23]=new String("北，艾而西德#南，艾而西普$");
        dialogText[24]=new String("当哈西有人找你。#去了以后，我就让$你过去。");
        dialogText[25]=new String("欢迎来到#艾而西德$");
        dialogText[26]=new String("使用宝石以后#好像可以学会$魔法。");
        dialogText[27]=new String("魔法可是很具有#威力的哦。$");
        dialogText[28]=new String("要去南边？南边#有三个洞穴。$其中只有一个可以");
        dialogText[29]=new String("通往南边的村子#去那里看看吧。$");
        dialogText[30]=new String("不知道孙子小和#现在情况如何$有些担心");
        dialogText[31]=new String("好像说去寻找什么#稀有的武器$就出去旅行了。");
        dialogText[32]=new String("欢迎来到#艾而哈拉$");
        dialogText[33]=new String("我是小和#哎？$爷爷挺担心你");
        dialogText[34]=new String("对了#告诉你些有用的事。$道具分为三种。");
        dialogText[35]=new String("分别是使用后#就会有效果的东西，$能卖很高价的东西，");
        dialogText[36]=new String("#能装备的东西。$");
        dialogText[37]=new String("没事就来找老大？#老大很生气，后$果很严重，不见！");
        dialogText[38]=new String("艾而哈拉的塔楼吗?#那好，但是$不保证生命安全哦。");
        dialogText[39]=new String("在另一个洞穴里的#老大说:'这里$谁都不能通过。'");
        dialogText[40]=new String("如果有老大的许可#就允许通过。$");
        dialogText[41]=new String("塔楼中的火妖精#打算把艾而哈拉变成$一片火海。");
        dialogText[42]=new String("请阻止她，#拜托了...$");
        dialogText[43]=new String("火精灵的房间#$");
        dialogText[44]=new String("你的弟弟在哪？#哈哈！！打败我，$我就告诉你。");
        dialogText[45]=new String("我输了。#你的弟弟在东边$的洞穴里。");
        dialogText[46]=new String("我能给我旁边的精灵#赋予$生命。");
        dialogText[47]=new String("火的精灵？#请自已努力$吧....");
        dialogText[48]=new String("姐姐，我怎么刚才#睡觉了？梦里我$好厉害哦.感觉");
        dialogText[49]=new String("自己成为了强大的#怪兽，具有强大的$力量.姐姐,有个");
        dialogText[50]=new String("声音叫我去达斯内#一斯大陆,我去了$哦,姐姐,再见.");
        dialogText[51]=new String("欢迎光临#艾而西普$");
        dialogText[52]=new String("你正在找你的#弟弟？东边塔楼里$的火精灵");
        dialogText[53]=new String("可能有消息。#$");
        dialogText[54]=new String("还会见面的，#小和。$");
        dialogText[55]=new String("砂和种子都能卖高价#什么元素$可提高相应的力量。");
        dialogText[56]=new String("想要稀有武器的情报#得到的净是$毫不相关的情报。");
        dialogText[57]=new String("岩石背面#好像掉落着什么东西$可是路上有人挡着");
        dialogText[58]=new String("不能去取啊。#$");
        dialogText[59]=new String("东边的洞穴里有精#灵挡着路，在这里$停下来真是麻烦。");
        dialogText[60]=new String("这次#真的是很$对不起。");
        dialogText[61]=new String("啊！难道是艾利？#我是你$儿时的伙伴。");
        dialogText[62]=new String("小的时候和你#一起调皮捣蛋$而被责骂。");
        dialogText[63]=new String("玩寻宝游戏时#在墙上打了个洞，$把不知道");
        dialogText[64]=new String("从哪给拣到的道具#藏进去。$");
        dialogText[65]=new String("北面塔上的#火之妖精似乎$在预谋着什么。");
        dialogText[66]=new String("得到光#拥有黑暗$");
        dialogText[67]=new String("冰之学校#$");
        dialogText[68]=new String("雷之学校#$");
        dialogText[69]=new String("那么开始上课。#艾利$请打开教科书。");
        dialogText[70]=new String("做的真不错。#坛子里准备了$奖品。");
        dialogText[71]=new String("欢迎光临#艾而特瓦$");
        dialogText[72]=new String("又见面了。#小和。$上次路过");
        dialogText[73]=new String("艾而哈拉时，村长#不在吧$好像出去");
        dialogText[74]=new String("了吧？#现在再去一次$看看。");
        dialogText[75]=new String("终于得到稀有武器#的情报了。$哎。想听吗？");
        dialogText[76]=new String("那么能接受#?我的请求$吗？");
        dialogText[77]=new String("希望转告#爷爷$我现在很好。");
        dialogText[78]=new String("好啊。#我想你是知道的。$艾而西德。");
        dialogText[79]=new String("啊，小和#还好吗。$");
        dialogText[80]=new String("麻烦您特意#来这跑一次$真是不好意思。");
        dialogText[81]=new String("听村长说#有一把虹色之剑$好像比");
        dialogText[82]=new String("神魔王的武器#更强。$我现在寻找的");
        dialogText[83]=new String("正是这个。#恩恩。$那么就去找吧。");
        dialogText[84]=new String("没有许可的人#是禁止入内的。$毛尔");
        dialogText[85]=new String("我是村长毛尔#这里$以前是个港口城市。");
        dialogText[86]=new String("但是不知道是#建造者的原因还是$容量的原因");
        dialogText[87]=new String("所以船就没有了。#还好通过$地下通道");
        dialogText[88]=new String("就能到达斯内一斯#大陆，因为会有妖怪$出现非常危险。");
        dialogText[89]=new String("所以必须学习新的#魔法,如果不变$的更强一些,就麻烦");
        dialogText[90]=new String("了。#$");
        dialogText[91]=new String("恩。想进魔法#学校？好吧$去看看。");
        dialogText[92]=new String("想进魔法学校#需要毛尔毛尔$村长的许可。");
        dialogText[93]=new String("哈哈。你拜访这个村#庄的时候，我去旅行$了，不在村子里。");
        dialogText[94]=new String("那真是#不好意思啊。$");
        dialogText[95]=new String("啊。艾利！#我住在这个$村庄里。");
        dialogText[96]=new String("南面的塔楼上#有个魔法学校。$好像很有意思。");
        dialogText[97]=new String("去看看吧。#$");
        dialogText[98]=new String("我要是再#年轻一些$就去魔法学校");
        dialogText[99]=new String("学习魔法。#$");
        dialogText[100]=new String("恩？听说过#虹色的剑？$是吗是吗。那么");
        dialogText[101]=new String("我们先聊聊#?关于虹色之剑吧$在这个世界里");
        dialogText[102]=new String("“虹之色”拥有#很大的$力量。");
        dialogText[103]=new String("虽不太清楚颜色#分界线，但好像$和强大力量");
        dialogText[104]=new String("有关联。#我就不太清楚$更多的事了。");
        dialogText[105]=new String("不光是虹色之剑，#衣服，腕轮，发饰还$有鞋，魔法什么的。");
        dialogText[106]=new String("又见面了。#前面有人挡着$不能通过。");
        dialogText[107]=new String("就算打招乎，#也不回答。$");
        dialogText[108]=new String("这么说来，#要得到虹之装备$的话，如果不掌握");
        dialogText[109]=new String("某种能力。#是不行的。$我为了得到力量，");
        dialogText[110]=new String("需要最强的#武器...$不知道什么原因");
        dialogText[111]=new String("...姐姐...#我...不$想...睡...觉");
        dialogText[112]=new String("我在睡觉的时候#身体好像会$自己动");
        dialogText[113]=new String("所以努力坚持#不要睡着$但没用。");
        dialogText[114]=new String("这次一定努力#不要睡着。$");
        dialogText[115]=new String("如果觉的我很强，#那么我肯定有$你所缺少的东西");
        dialogText[116]=new String("吧#$");
        dialogText[117]=new String("就算有不足，#只要有能弥补的$东西");
        dialogText[118]=new String("就好了。#$");
        dialogText[119]=new String("那么#开始$最终的战斗！");
        dialogText[120]=new String("真的很努力啊#之前所经历的事情$是你的成人仪式");
        dialogText[121]=new String("#是这个世界里$谁都会经历的事情。");
        dialogText[122]=new String("#可是。在梦中$的体验，");
        dialogText[123]=new String("大多数的人#都没有记忆。但是$在记忆深处");
        dialogText[124]=new String("还是有残留的。#你还$记得吗？");
        dialogText[125]=new String("哎！为什么说话#方式$像女人？");
        dialogText[126]=new String("因为我是未来的你。#$");
        dialogText[127]=new String("具体的说#我是你的灵魂。$因为超越时空");
        dialogText[128]=new String("才变成这个样子,#真正的样子完全是$普通的男人。");
        dialogText[129]=new String("#辛苦了$");
        dialogText[130]=new String("哈哈，你也#试着体验一下$那个仪式吧。");
        dialogText[131]=new String("请好好努力。#$");
        dialogText[132]=new String("还想确定自己的#力量吗？$那好，开始了。");
        dialogText[133]=new String("#怎么样？$");
        dialogText[134]=new String("找你的弟弟?哈哈,#他现在在我的主人$天空之龙手里");
        dialogText[135]=new String("我输了.后面有些#东西送给你.主人$在鸣人之塔.");
        dialogText[136]=new String("欢迎光临#家哈马$");
        dialogText[137]=new String("欢迎光临#马乃依科$");
        dialogText[138]=new String("欢迎光临#博克尔$");
        dialogText[139]=new String("我叫林林，#这个村庄的村长。$恩。仪式？");
        dialogText[140]=new String("什么事啊。#感觉好像$忘了什么。");
        dialogText[141]=new String(".....#不好意思$怎么都想不出来。");
        dialogText[142]=new String("不过可以告诉你#一件别的事情。$");
        dialogText[143]=new String("村子附近#建造的那座斯内克塔$非常恐怖。");
        dialogText[144]=new String("好像有非常恐怖的#东西。但不知道那$里面是什么。");
        dialogText[145]=new String("不过要小心#可能有什么超$可怕的妖怪。");
        dialogText[146]=new String("鸣人之塔?#那是个恐怖的地方$,我不知道怎么");
        dialogText[147]=new String("去那里.#马乃依科应该$有人知道的。");
        dialogText[148]=new String("还是算了#并不是什么恶意$而是那样还能成为");
        dialogText[149]=new String("美好的记忆。#努力吧，我会从背后$支持你的。");
        dialogText[150]=new String("哦！又见面了。#$");
        dialogText[151]=new String("最强的装备，防具#的确是虹之装备，$但是考虑到效果");
        dialogText[152]=new String("也有其他很有魅力的#东西。即使没有$魅力的东西，");
        dialogText[153]=new String("让其发挥出惊人的#效果，也是$");
        dialogText[154]=new String("一种学习吧？#$");
        dialogText[155]=new String("我为了寻找#行踪不明的双亲$踏上了旅程。");
        dialogText[156]=new String("是吗。你为了找#你弟弟$而旅行的？");
        dialogText[157]=new String("如果能平安找到#的话就好了$恩，虽已经找到");
        dialogText[158]=new String("就马上不见了？#这下麻烦了！$");
        dialogText[159]=new String("是吗？现在不是以#寻找弟弟为目的，$目的是察清弟弟");
        dialogText[160]=new String("消失的原因.鸣人#之塔,顺着村子$右边的地道走吧。");
        dialogText[161]=new String("让我教给你些有意思#的话吧。以后$一定会有用的。");
        dialogText[162]=new String("“要想骗敌人，#先欺骗自己”$");
        dialogText[163]=new String("虽然毫无道理#不过老爸$和爷爷");
        dialogText[164]=new String("都是自信满满的#这么说。$");
        dialogText[165]=new String("姐姐，#就是说我没有变成$一个坏孩子吧。");
        dialogText[166]=new String("而是为了姐姐的成人#仪式，我才被控制的。$");
        dialogText[167]=new String("龙姐姐是#这么说的。$");
        dialogText[168]=new String("如果道歉的话#就原谅你$恩！");
        dialogText[169]=new String("如果还想试试力量#的话就请打声招呼吧$我在这里等着");
        dialogText[170]=new String("还会见面的！虽然我#装备着只比虹之装备$差一点。");
        dialogText[171]=new String("但还是没#打败他，$还是不太会使用");
        dialogText[172]=new String("弱小一点的装备#$");
        dialogText[173]=new String("这个村子里#净卖些很恐怖的东西$就算有些害怕");
        dialogText[174]=new String("但来到这还是很好#吧$");
        dialogText[175]=new String("这里是边远地区#，虽然很勉强，但是$大家还是来到这里啊.");
        dialogText[176]=new String("真是不错#虹之装备也$放在这里");
        dialogText[177]=new String("前方是新天地#「怪物乐园」$");
        dialogText[178]=new String("如果现在觉的#打不过的话$以后在试试如何");
        dialogText[179]=new String("欢迎光临#怪物乐园$");
        dialogText[180]=new String("欢迎光临#达一那帕克$");
        dialogText[181]=new String("神龙之城#「王者城堡」$");
        dialogText[182]=new String("姐姐#努力吧.$");
        dialogText[183]=new String("这里是#鸣人之塔$");
        dialogText[184]=new String("如果找齐#虹色装备，就会得到$虹色力量。");
        dialogText[185]=new String("如果只能在#水面上走一步。$那虹便是不安定的");
        dialogText[186]=new String("有时力量#很快就会消失。$到那时朝着海");
        dialogText[187]=new String("冲刺#就可以了。$");
        dialogText[188]=new String("试着从#单哈西的东面$来到鸣人岛。");
        dialogText[189]=new String("然后再从鸣人岛的东面#......去了$以后，很有趣的。");
        dialogText[190]=new String("你知道吗？#听说最近利特$的魔法力上升");
        dialogText[191]=new String("了。#选择去过的$街道的村庄。");
        dialogText[192]=new String("能去那里#是最近的事$升了级的人");
        dialogText[193]=new String("再去旅行#一次$不是很好吗。");
        dialogText[194]=new String("知道吗？#好像在当哈西村$有卖能提高魔法值");
        dialogText[195]=new String("的道具#吧。这世界$变的真是了不起。");
        dialogText[196]=new String("西面的桥#坏了，过不去。$龙神和孩子吵架");
        dialogText[197]=new String("时常常会#变成这样。$");
        dialogText[198]=new String("这么说来造桥#的名人是，好像在$博克尔...");
        dialogText[199]=new String("对了对了#龙神好像$在某个地方。");
        dialogText[200]=new String("因拥有极强的力量#常人是$没办法去");
        dialogText[201]=new String("的地方。#$");
        dialogText[202]=new String("哪里好像有#和一般人不一样$能使用魔法的怪物。");
        dialogText[203]=new String("终于找到#虹色之剑了。没想到$在海里。。。");
        dialogText[204]=new String("我的确是#造桥的名人。$有何贵干？");
        dialogText[205]=new String("是想让我修桥#吧，明白了！$在桥那边等等我");
        dialogText[206]=new String("因材料不足#不能修复$原状。请谅解。");
        dialogText[207]=new String("我是神龙公主#如果胜了我，就让你$见我妈妈。");
        dialogText[208]=new String("我输了，就把你带到#妈妈$那里去。");
        dialogText[209]=new String("还想玩玩吗？#$");
        dialogText[210]=new String("遗憾。。。#下次再玩吧$");
        dialogText[211]=new String("真开心#给你一个好东西。$");
        dialogText[212]=new String("我是神龙女王。#你想在挑战之旅中$和最强的人战斗吧");
        dialogText[213]=new String("这个世界上最强的是#神龙王，如果战胜我$就让你见他。");
        dialogText[214]=new String("你好强#欢迎下次再来玩$吧。");
        dialogText[215]=new String("还会再见面#的吧？$");
        dialogText[216]=new String("啊！#有别的事了。以后$再谈吧");
        dialogText[217]=new String("你来玩了几次了，#给你一个$好东西吧。");
        dialogText[218]=new String("这是，是给你#准备的。你会$喜欢吗？");
        dialogText[219]=new String("我的确是#最强的龙神$王，想和我争高低");
        dialogText[220]=new String("吗？#哈哈哈，但$是有一个条件。");
        dialogText[221]=new String("我和儿子吵架#了，希望你能$把我儿子带到这来");
        dialogText[222]=new String("#如果带过$来了，到那时");
        dialogText[223]=new String("我就和你比试。#怎么样？$");
        dialogText[224]=new String("对了。坏了的桥#修好了。$");
        dialogText[225]=new String("恩？把我带回#城里？$我不会轻意回去的！");
        dialogText[226]=new String("恩，如果能#打败城里的六个$魔人的话");
        dialogText[227]=new String("到是可以考虑。#如果作好准备的话$就告诉我。");
        dialogText[228]=new String("连着#打败六个$魔人？");
        dialogText[229]=new String("作好准备了吗？#$");
        dialogText[230]=new String("惨败了。#$");
        dialogText[231]=new String("下一个对手，#比我还强呢。$努力吧。");
        dialogText[232]=new String("听说准备好了？#$");
        dialogText[233]=new String("你胜了啊#$");
        dialogText[234]=new String("下一个对手#很强$努力吧。");
        dialogText[235]=new String("想和我们六个魔人#战斗并胜利$真是厉害。");
        dialogText[236]=new String("啊。打败六个魔人，#厉害厉害。$说好了，");
        dialogText[237]=new String("回到城里，你在#说什么！说如果打败$六个魔人");
        dialogText[238]=new String("就可以考虑考虑#的。没说要$回去啊。");
        dialogText[239]=new String("好痛痛痛（泪#我明白了，回$城了...");
        dialogText[240]=new String("这么说来#你还挺强的。$你叫什么名字？");
        dialogText[241]=new String("是吗?叫艾利#还是回城吧.$");
        dialogText[242]=new String("喂.艾利#和我约会吧！$");
        dialogText[243]=new String("是吗....#我一直$等着你???！");
        dialogText[244]=new String("谢谢你#让我很开心。下次$还能见面吗?");
        dialogText[245]=new String("多亏了你#我可以和儿子说话$并合好了.");
        dialogText[246]=new String("可是,你突然#变的听话了，发生$什么了？");
        dialogText[247]=new String("是啊,#都说好了,$实现你的愿望,");
        dialogText[248]=new String("我们开始比试吧#如果准备好了的话$就给我打声招呼.");
        dialogText[249]=new String("那我们就#开始比试吧$");
        dialogText[250]=new String("是啊,如果状态#很好的话就$请来吧。");
        dialogText[251]=new String("麻烦了!#这个强大力量$超越了人类的极限,");
        dialogText[252]=new String("你前世有可能是#神兽。这就是$儿子就变的很听话");
        dialogText[253]=new String("理由。#儿子。。$哈哈哈哈");
        dialogText[254]=new String("还没有结束#对不起$如果这就是我全部");
        dialogText[255]=new String("的力量#那神兽$也太没面子了。");
        dialogText[256]=new String("让我们再比试#一次吧？$");
        dialogText[257]=new String("恩！？还想向我#挑战？$");
        dialogText[258]=new String("好像又会#输掉....$");
        dialogText[259]=new String("如果想的话#就来吧。$");
        dialogText[260]=new String("啊。总算保住了#面子$。");
        dialogText[261]=new String("但是什么都不管用。#$");
        dialogText[262]=new String("是吧是吧?#$"); 
        dialogText[263]=new String("啊！#能看到我吗？$"); 
        dialogText[264]=new String("");
        itemNames[1] = new String("棒子");
        itemNames[2] = new String("小刀");
        itemNames[3] = new String("棍棒");
        itemNames[4] = new String("铜剑");
        itemNames[5] = new String("鞭子");
        itemNames[6] = new String("长枪");
        itemNames[7] = new String("石弓");
        itemNames[8] = new String("铁剑");
        itemNames[9] = new String("链锁");
        itemNames[10] = new String("斧");
        itemNames[11] = new String("钢剑");
        itemNames[12] = new String("银斧");
        itemNames[13] = new String("金斧");
        itemNames[14] = new String("锁链镰刀");
        itemNames[15] = new String("锁链球");
        itemNames[16] = new String("名剑克洛");
        itemNames[17] = new String("名刀拉克");
        itemNames[18] = new String("妖枪阿特洛");
        itemNames[19] = new String("火炎轮");
        itemNames[20] = new String("仙人棒");
        itemNames[21] = new String("火之剑");
        itemNames[22] = new String("冰之剑");
        itemNames[23] = new String("雷之剑");
        itemNames[24] = new String("光之剑");
        itemNames[25] = new String("暗之剑");
        itemNames[26] = new String("天使之弓");
        itemNames[27] = new String("女神之剑");
        itemNames[28] = new String("魔王之爪");
        itemNames[29] = new String("神之杖");
        itemNames[30] = new String("虹色之剑");
        itemNames[31] = new String("背心");
        itemNames[32] = new String("大衣");
        itemNames[33] = new String("铁甲衣");
        itemNames[34] = new String("铁铠");
        itemNames[35] = new String("守护之铠");
        itemNames[36] = new String("炎之铠");
        itemNames[37] = new String("妖精之衣");
        itemNames[38] = new String("神秘的衣服");
        itemNames[39] = new String("太阳之衣");
        itemNames[40] = new String("虹色之衣");
        itemNames[41] = new String("编织手环");
        itemNames[42] = new String("镯子");
        itemNames[43] = new String("青铜护手");
        itemNames[44] = new String("青铜盾");
        itemNames[45] = new String("银之护手");
        itemNames[46] = new String("金之腕轮");
        itemNames[47] = new String("力量护手");
        itemNames[48] = new String("闪电护手");
        itemNames[49] = new String("未来手镯");
        itemNames[50] = new String("虹色手镯");
        itemNames[51] = new String("皮制帽子");
        itemNames[52] = new String("猫耳帽子");
        itemNames[53] = new String("假发");
        itemNames[54] = new String("铁头盔");
        itemNames[55] = new String("银头盔");
        itemNames[56] = new String("冰之帽子");
        itemNames[57] = new String("妖精的帽子");
        itemNames[58] = new String("天使之轮");
        itemNames[59] = new String("女神之冠");
        itemNames[60] = new String("虹色发饰");
        itemNames[61] = new String("布鞋");
        itemNames[62] = new String("拖鞋");
        itemNames[63] = new String("皮鞋");
        itemNames[64] = new String("厚底靴子");
        itemNames[65] = new String("流行鞋");
        itemNames[66] = new String("回忆之鞋");
        itemNames[67] = new String("流星之鞋");
        itemNames[68] = new String("暗之鞋");
        itemNames[69] = new String("时空之鞋");
        itemNames[70] = new String("虹色之鞋");
        itemNames[71] = new String("药草");
        itemNames[72] = new String("回复药");
        itemNames[73] = new String("超回复药");
        itemNames[74] = new String("妖精之药");
        itemNames[75] = new String("天使之药");
        itemNames[76] = new String("女神之药");
        itemNames[77] = new String("桃色砂");
        itemNames[78] = new String("银色砂");
        itemNames[79] = new String("金色砂");
        itemNames[80] = new String("桃色种子");
        itemNames[81] = new String("银色种子");
        itemNames[82] = new String("生命宝石");
        itemNames[83] = new String("炎之宝石");
        itemNames[84] = new String("冰之宝石");
        itemNames[85] = new String("雷之宝石");
        itemNames[86] = new String("虹之宝石");
        itemNames[87] = new String("光之宝石");
        itemNames[88] = new String("暗之宝石");
        itemNames[89] = new String("记忆宝石");
        itemNames[90] = new String("大地宝石");
        itemNames[91] = new String("金色种子");
        itemNames[92] = new String("银碎片");
        itemNames[93] = new String("金碎片");
        itemNames[94] = new String("银块");
        itemNames[95] = new String("金块");
        itemNames[96] = new String("力元素");
        itemNames[97] = new String("守护元素");
        itemNames[98] = new String("速度元素");
        itemNames[99] = new String("知识元素");
        itemNames[100] = new String("生命元素");
        itemNames[101] = new String("魔力元素");
        itemNames[102] = new String("生命知识");
        itemNames[103] = new String("炎的知识");
        itemNames[104] = new String("冰的知识");
        itemNames[105] = new String("雷的知识");
        itemNames[106] = new String("虹的知识");
        itemNames[107] = new String("光的知识");
        itemNames[108] = new String("暗的知识");
        itemNames[109] = new String("超级回复药");
        itemNames[110] = new String("完全回复药");
        itemNames[111] = new String("女神的秘药");
        itemNames[112] = new String("女神的祝福");
        itemNames[113] = new String("超魔力之元素");
        itemNames[114] = new String("公主裙");
        itemNames[115] = new String("遮阳伞");
        itemNames[116] = new String("科学力量");
        itemNames[117] = new String("科学知识");
        itemNames[118] = new String("科学的步伐");
        monsterNames[1] = new String("史莱姆");
        monsterNames[2] = new String("蝙蝠");
        monsterNames[3] = new String("变异史来姆");
        monsterNames[4] = new String("玫瑰小兵");
        monsterNames[5] = new String("蝎子");
        monsterNames[6] = new String("热史来姆");
        monsterNames[7] = new String("红鬼");
        monsterNames[8] = new String("火热史来姆");
        monsterNames[9] = new String("寒冰史来姆");
        monsterNames[10] = new String("机器人");
        monsterNames[11] = new String("8级炎之战士");
        monsterNames[12] = new String("14级炎之战士");
        monsterNames[13] = new String("18级炎之战士");
        monsterNames[14] = new String("22级炎之战士");
        monsterNames[15] = new String("40级炎之战士");
        monsterNames[16] = new String("菠萝史来姆");
        monsterNames[17] = new String("玫瑰队长");
        monsterNames[18] = new String("独角兽");
        monsterNames[19] = new String("吸血蝙蝠");
        monsterNames[20] = new String("蓝鬼");
        monsterNames[21] = new String("红蝎子");
        monsterNames[22] = new String("冷静的独角兽");
        monsterNames[23] = new String("蓝色蝙蝠");
        monsterNames[24] = new String("蓝色蝎子");
        monsterNames[25] = new String("机器人");
        monsterNames[26] = new String("绿蝙蝠");
        monsterNames[27] = new String("独角兽雷电");
        monsterNames[28] = new String("绿蝎子");
        monsterNames[29] = new String("钛史来姆");
        monsterNames[30] = new String("迷惑的蝎子");
        monsterNames[31] = new String("红色机器");
        monsterNames[32] = new String("银蝎子");
        monsterNames[33] = new String("金独角兽");
        monsterNames[34] = new String("金蝎子");
        monsterNames[35] = new String("银之机器");
        monsterNames[36] = new String("玫瑰统领");
        monsterNames[37] = new String("恶魔");
        monsterNames[38] = new String("黄金机器");
        monsterNames[39] = new String("铠之骑士");
        monsterNames[40] = new String("桃色肩章");
        monsterNames[41] = new String("生命精灵");
        monsterNames[42] = new String("火之精灵");
        monsterNames[43] = new String("冰之精灵");
        monsterNames[44] = new String("雷之精灵");
        monsterNames[45] = new String("天空之龙");
        monsterNames[46] = new String("火之精灵");
        monsterNames[47] = new String("水珠");
        monsterNames[48] = new String("白色蝙蝠");
        monsterNames[49] = new String("玫瑰恶鬼");
        monsterNames[50] = new String("影之双子星");
        monsterNames[51] = new String("暗之巨人");
        monsterNames[52] = new String("冲刺");
        monsterNames[53] = new String("黑色卡片");
        monsterNames[54] = new String("龙之记号");
        monsterNames[55] = new String("独角兽之影");
        monsterNames[56] = new String("生命的开始");
        monsterNames[57] = new String("莉莉安");
        monsterNames[58] = new String("墨菲斯特");
        monsterNames[59] = new String("红之骑士");
        monsterNames[60] = new String("闪电");
        monsterNames[61] = new String("聪明人");
        monsterNames[62] = new String("神龙王");
        monsterNames[63] = new String("神龙女王");
        monsterNames[64] = new String("神龙姬");
        monsterNames[65] = new String("神龙王子");
        monsterNames[66] = new String("猫妖");
        monsterNames[67] = new String("波斯猫");
        System.gc();
		try 
		{
			playerStats = new int[600];
			
			mapData = new byte[5][][];
			
			warpTable = readByteTable("/WARP.png");
			escData = readByteTable("/ESC.png");
			itemTable = readIntTable("/ITEM.png");
			eventMap = readShortTable("/evmap.png");
			magicTable = readByteTable("/magic.png");
			monsterIndex = readByteTable("/monidx.png");
			encounterTable = readByteTable("/monmap.png");
			enemyTemplates = readIntTable("/mondef.png");
		} catch (Exception exception) {
		       exception.printStackTrace();
		}
        System.gc();
        tablesLoaded = true;
        flushScreen();
        long lastTick = 0L;
        while(true)
        {
             long currentTime= System.currentTimeMillis();
           
             if(currentTime - lastTick < 20L)
             {
            	 midlet.delay(10);
             }
             else
             {
                  lastTick = currentTime;
                  int keys = keyFlags;
                  if(tablesLoaded)
                  {
                      switch(state[5])
                      {
                      default:
                          break;

                      case 1:
                          try
                          {
                              handleKeyState(keys);
                          }
                          catch(Exception exception)
                          {
                              exception.printStackTrace();
                          }
                          break;

                      case 0:
                          keyFlags = 0x0000;
                          try
                          {
                         	 {
                                      System.out.println("go = " + leftSoftPressed);
                                      if((keys & 0x1000) != 0)
                                      { //titleCursor左移
                                          titleCursor--;
                                          if(titleCursor < 0)
                                              titleCursor = 3;
                                          flushScreen();
                                      }
                                      if(keys == 0x8000)
                                      { //titleCursor右移
                                          titleCursor++;
                                          if(titleCursor > 3)
                                              titleCursor = 0;
                                          flushScreen();
                                      }
                                      if(keys == 0x10000 || leftSoftPressed)
                                      {
                                              System.out.println("10000");
                                              switch(titleCursor)
                                          {
                                   
                                          case 2:
                                              screenState = 1;
                                              helpScroll = 0;
                                              break;
                                          case 3:
                                              //退出游戏
                                              midlet.destroyApp(true);
                                              midlet.notifyDestroyed();
                                              break;

                                          case 1:
                                               //读档
                                              loadSaveSlot();
                                              if(playerStats[0] == 0) //如果读档为空
                                              {
                                                  int g = 0;
                                                  do
                                                  { //清空人物属性
                                                      if(g >= playerStats.length)
                                                          break;
                                                      playerStats[g] = 0;
                                                      g++;
                                                  } while(true);
                                               
                                                  playerStats[0] = 1;
                                                  playerStats[2] = 28;
                                                  playerStats[1] = 28;
                                                  playerStats[4] = 2;
                                                  playerStats[3] = 2;
                                                  playerStats[5] = 1;
                                                  playerStats[6] = 3;
                                                  playerStats[7] = 3;
                                                  playerStats[8] = 4;
                                                  playerStats[15] = 60;
                                                  playerStats[18] = 3;
                                                  playerStats[19] = 4;
                                                  playerStats[20] = 4;
                                                  playerStats[30] = playerStats[18];
                                                  playerStats[31] = playerStats[19];
                                                  playerStats[32] = playerStats[20];
                                                  addItem(71); //药草
                                                  addItem(31); //背心
                                                  addItem(2);  //小刀
                                                  toggleEquip(null, 2, false);
                                                  toggleEquip(null, 3, false);
                                                  screenState = 9;
                                                  flushScreen();
                                                  //等待storyDone被置为true
                                                  do
                                                      if(storyDone)
                                                          break;
                                                  while(true);
                                              }
                                              titleImage = null;
                                              storyDone = false;
                                              screenState = 4;
                                              redraw = true;
                                              bannerShown = false;
                                              for(int h = 0; h < 260; h++)
                                                  if(playerStats[200 + h] != 0 &&
                                                     eventMap[playerStats[200 + h] & 0xffff][0] != -1)
                                                      eventMap[playerStats[200 + h] & 0xffff][0] = (short)(playerStats[200 + h] >> 16 & 0xffff);

                                              loadMap(0);
                                              miniMap = Image.createImage(mapData[0][0].length, mapData[0].length);
                                              drawMiniMap();
                                              loadMap(playerStats[20]);
                                              for(int h = 0; h < escData.length; h++)
                                                  if(escData[h][8] == 100)
                                                  {
                                                      playerStats[520] = escData[h][5] << 16 | escData[h][6] << 8 | escData[h][7];
                                                      break;
                                                  }

                                              state[5] = 1;
                                              break;
                                          case 0:
                                               //开始游戏
                                              int f = 0;
                                              do
                                              { //清空人物属性
                                                  if(f >= playerStats.length)
                                                      break;
                                                  playerStats[f] = 0;
                                                  f++;
                                              } while(true);
                                   
                                              playerStats[0] = 1;
                                              playerStats[2] = 28;
                                              playerStats[1] = 28;
                                              playerStats[4] = 2;
                                              playerStats[3] = 2;
                                              playerStats[5] = 1;
                                              playerStats[6] = 3;
                                              playerStats[7] = 3;
                                              playerStats[8] = 4;
                                              playerStats[15] = 60;
                                              playerStats[18] = 3;
                                              playerStats[19] = 4;
                                              playerStats[20] = 4;
                                              playerStats[30] = playerStats[18];
                                              playerStats[31] = playerStats[19];
                                              playerStats[32] = playerStats[20];
                                              addItem(71); //药草
                                              addItem(31); //背心
                                              addItem(2);  //小刀
                                              toggleEquip(null, 2, false);
                                              toggleEquip(null, 3, false);
                                              screenState = 9;
                                              flushScreen();
                                              //等待storyDone被置为true
                                              do
                                                  if(storyDone)
                                                      break;
                                              while(true);
                                              titleImage = null;
                                              storyDone = false;
                                              screenState = 4;
                                              redraw = true;
                                              bannerShown = false;
                                              for(f = 0; f < 260; f++)
                                                 if(playerStats[200 + f] != 0 &&
                                                     eventMap[playerStats[200 + f] & 0xffff][0] != -1)
                                                     eventMap[playerStats[200 + f] & 0xffff][0] = (short)(playerStats[200 + f] >> 16 & 0xffff);

                                              loadMap(0);
                                              miniMap = Image.createImage(mapData[0][0].length, mapData[0].length);
                                              drawMiniMap();
                                              loadMap(playerStats[20]);
                                              for(f = 0; f < escData.length; f++)
                                                  if(escData[f][8] == 100)
                                                  {
                                                     playerStats[520] = escData[f][5] << 16 | escData[f][6] << 8 | escData[f][7];
                                                      break;
                                                  }

                                              state[5] = 1;
                                              break;
                                          default:
                                              break;
                                          }
                                          onTitle = false;
                                      }
                                 }
                              }
                  	      catch(Exception ignored)
                          {
                          }
                          flushScreen();
                          cancelPressed = false;
                          state[10] = keys;
                          break;
                      }
                  }
             }
        }
    }

    public void drawHelp(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 255, 255);
        graphics.setColor(255, 255, 255);
        for (int line = helpScroll; line < helpScroll + 10; line++) {
            graphics.drawString(helpText[line], 30, line * 18 - helpScroll * 18 + 13, 20);
        }
        if (helpScroll != 0) {
            drawUpArrow(graphics, 80, 4);
        }
        if (helpScroll != 49) {
            drawDownArrow(graphics, 80, 195);
        }
    }

    public void drawPauseMenu(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 255, 255);
        g.setColor(255, 255, 255);
        g.drawString("\u7ee7\u7eed\u6e38\u620f", 55, 59, 20);
        g.drawString("\u6e38\u620f\u5e2e\u52a9", 55, 81, 20);
        g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 55, 103, 20);
        g.drawString("\u9000\u51fa\u6e38\u620f", 55, 125, 20);
        // The arrow sits 7 px below the top of the entry chosen by pauseCursor 0..3, since entries
        // are 22 px apart starting at 59.
        drawRightArrow(g, 35, 66 + pauseCursor * 22);
    }

    public void paint(Graphics g) {
        if (this.font == null) {
            this.font = Font.getFont(32, 0, 8);
            state[4] = this.font.stringWidth("\u4f60");
            // Plain monospace small font first. If one glyph is 10 px wide or less, the medium
            // size is used instead. Line height is fixed at 18 either way.
            if (state[4] <= 10) {
                this.font = null;
                this.font = Font.getFont(32, 0, 0);
                state[4] = this.font.stringWidth("\u4f60");
            }
            state[21] = 18;
        }
        g.setFont(this.font);
        switch (screenState) {
            case 1:
                helpOpen = true;
                onTitle = false;
                leftSoftPressed = false;
                drawHelp(g);
                break;
            case 3:
                keyFlags = 0;
                drawPauseMenu(g);
                break;
            case 4:
                switch (state[5]) {
                    case 0:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, state[0], state[1]);
                        g.setColor(0xffff00);
                        g.drawString("\u5c11\u5973\u964d\u9b54\u8bb0", state[0] / 2 - 2, 2, 17);
                        if (mapLoaded) {
                            g.setColor(0xff7070);
                            g.drawString("\u8bfb\u5165\u5730\u56fe\u6570\u636e\u4e2d...", state[0] / 2, 39 + state[21], 17);
                        } else {
                            g.drawImage(titleImage, 0, 0, 20);
                            onTitle = true;
                            helpFromPause = false;
                            g.setColor(0xffffff);
                            // With state[21] at 18, the rows fall at y 122, 104, 140 and 158, and
                            // the arrow sits at 107 + 18 * titleCursor. Cursor 0 therefore points
                            // at the row drawn at 104, the topmost.
                            g.drawString("\u7ee7\u7eed\u6e38\u620f", 65, 39 + state[21] + 10 + 20 + 32 + 3, 20);
                            g.drawString("\u65b0\u7684\u5f00\u59cb", 65, 104, 20);
                            g.drawString("\u5e2e\u52a9", 79, 39 + 2 * state[21] + 10 + 20 + 32 + 3, 20);
                            g.drawString("\u9000\u51fa", 79, 39 + 3 * state[21] + 10 + 20 + 32 + 3, 20);
                            drawRightArrow(g, 45, 52 + titleCursor * state[21] - 7 + 10 + 20 + 32);
                        }
                        break;
                    case 1:
                        if (inMenu) {
                            showStatus = false;
                        } else if (!statusHidden) {
                            showStatus = true;
                        }
                        onTitle = false;
                        if (fadeOut) {
                            g.setColor(0);
                            g.fillRect(0, 0, state[0], state[1]);
                        } else {
                            g.setColor(0);
                            g.fillRect(0, 0, state[0], state[1]);
                            if (bannerShown) {
                                g.drawImage(bannerImage, 0, 0, 20);
                            } else {
                                // Animation frame cycles 0, 1, 2, 3. Halved above, it alternates
                                // the walking icon every two paints.
                                state[15] = state[15] == 3 ? 0 : state[15] + 1;
                                if (redraw) {
                                    // redraw the 11x11 cells around the player into the map buffer
                                    state[12] = 0;
                                    int left = 100;
                                    int top = 100;
                                    Graphics g1 = mapBuffer.getGraphics();
                                    for (int row = -5; row <= 5; row++) {
                                        for (int column = -5; column <= 5; column++) {
                                            int tile = resolveTile(playerStats[18], playerStats[19], playerStats[20], column, row);
                                            // The low six bits select the tile image and must stay
                                            // below 40, the size of tiles. Bit 0x40 marks a cell
                                            // that may carry a map object icon.
                                            g1.drawImage(tiles[tile & 0x3f], left + 20 * column, top + 20 * row, 20);
                                            if ((tile & 0x40) != 0) {
                                                addTileOverlay(column, row, left + 20 * column, top + 20 * row);
                                            }
                                        }
                                    }
                                    // Icons are drawn after every tile, so neighbouring tiles
                                    // cannot paint over them.
                                    for (int overlay = 0; overlay < state[12]; overlay++) {
                                        drawSmallIcon(g1, overlays[overlay][0], overlays[overlay][1], overlays[overlay][2]);
                                    }
                                    redraw = false;
                                    g1 = null;
                                    System.gc();
                                }
                                // The horizontal term is always zero, so the buffer sits 20 px
                                // left of the screen. For a 176x208 screen, y is 16 - 45 = -29.
                                g.drawImage(mapBuffer, 0 - (state[0] - state[0]) / 2 - 20, 0 - (state[0] - state[1]) / 2 - 45, 20);
                                drawStatusBar(g);
                                // Facing 2, 4, 6 or 8 minus 2, plus frame 0 or 1, selects one of
                                // two icons per direction, 0..7.
                                drawIcon(g, state[20] - 2 + state[15] / 2, state[0] / 2 - 10, state[1] / 2 - 10 - 20);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                drawImageFile(g, "/sp.png", 0, 10);
                break;
            case 6:
                drawImageFile(g, "/COTA.png", 0, 0);
                break;
            case 7:
                drawImageFile(g, "/cp.png", 0, 0);
                break;
            case 8:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 255, 255);
                g.setColor(0xffffff);
                g.drawString("\u52a0\u8f7d\u4e2d...", 60, 70, 20);
                // Drawn once, then the next paint shows the title menu, because mapLoaded is now
                // false.
                screenState = 4;
                mapLoaded = false;
                break;
            case 9:
                storyShown = true;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 255, 255);
                g.setColor(0xffffff);
                g.drawString("\u827e\u5229\uff1a\u660e\u5929\u6211\u5c31\u957f\u5927", 34, 22, 20);
                g.drawString("\u4e86\u3002\u597d\u671f\u5f85\u54e6\u3002\u4e0d\u77e5", 34, 42, 20);
                g.drawString("\u9053\u6211\u7684\u6210\u4eba\u4eea\u5f0f\u662f\u600e", 34, 62, 20);
                g.drawString("\u4e48\u6837\u7684\u5462\uff1f\u5e0c\u671b\u8fd9\u4e2a", 34, 82, 20);
                g.drawString("\u4eea\u5f0f\u5f88\u6709\u8da3\u3002\u592a\u9633\u90fd", 34, 102, 20);
                g.drawString("\u6652\u5c41\u80a1\u4e86\u3002\u5f1f\u5f1f\u8fd8\u5728", 34, 122, 20);
                g.drawString("\u7761\u89c9,\u771f\u662f\u5934\u5c0f\u732a\u732a", 34, 142, 20);
                g.drawString("^_^", 34, 162, 20);
                drawDownArrow(g, 80, 195);
                break;
            case 10:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 255, 255);
                g.setColor(0xffffff);
                g.drawString("\u5988\u5988\uff1a\u827e\u5229\uff0c\u4e0d\u597d\u4e86\u3002", 34, 22, 20);
                g.drawString("\u4f60\u5f1f\u5f1f\u5931\u8e2a\u4e86\uff0c\u600e\u4e48", 34, 42, 20);
                g.drawString("\u627e\u90fd\u627e\u4e0d\u5230\u3002", 34, 62, 20);
                g.drawString("\u827e\u5229\uff1a\u5988\u5988\u522b\u6025\u3002\u6211", 34, 82, 20);
                g.drawString("\u53bb\u627e\u5f1f\u5f1f\u3002", 34, 102, 20);
                drawDownArrow(g, 80, 195);
                drawUpArrow(g, 80, 4);
                break;
            case 11:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 255, 255);
                g.setColor(0xffffff);
                g.drawString("\u4e8e\u662f\uff0c\u827e\u5229\u8e0f\u4e0a\u4e86", 40, 22, 20);
                g.drawString("\u5bfb\u627e\u5f1f\u5f1f\u7684\u65c5\u7a0b\u3002", 40, 42, 20);
                g.drawString("\u7136\u800c\uff0c\u547d\u8fd0\u4e4b\u795e\u4f1a", 40, 62, 20);
                g.drawString("\u8ba9\u827e\u5229\u7684\u65c5\u7a0b\u53d8\u5f97", 40, 82, 20);
                g.drawString("\u6709\u8da3\u548c\u66f4\u5bcc\u6709\u610f\u4e49", 40, 102, 20);
                g.drawString("\u7684......", 40, 122, 20);
                g.setColor(0xff7070);
                g.drawString("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", 52, 162, 20);
                drawUpArrow(g, 80, 4);
                break;
            default:
                break;
        }
    }

    public void handleKeyState(int keys) {
        state[3] = 10;
        int action = 0;
        // 2 = newly pressed, 1 = still held
        int pressType = 0;
        // Each later check overrides the earlier ones, so with several keys held the priority is
        // 0x4000, then 0x2000, 0x8000, 0x1000. Held keys (pressType 1) also act, so holding a key
        // repeats moves. 0x10000 acts only on a fresh press.
        if ((keys & 0x1000) != 0) {
            action = 1;
            if ((state[11] & 0x1000) == 0) {
                pressType = 2;
            } else {
                pressType = 1;
            }
        }
        if ((keys & 0x8000) != 0) {
            action = 6;
            if ((state[11] & 0x8000) == 0) {
                pressType = 2;
            } else {
                pressType = 1;
            }
        }
        if ((keys & 0x2000) != 0) {
            action = 2;
            if ((state[11] & 0x2000) == 0) {
                pressType = 2;
            } else {
                pressType = 1;
            }
        }
        if ((keys & 0x4000) != 0) {
            action = 5;
            if ((state[11] & 0x4000) == 0) {
                pressType = 2;
            } else {
                pressType = 1;
            }
        }
        if ((keys & 0x10000) != 0 && (state[11] & 0x10000) == 0) {
            action = 8;
            pressType = 2;
        }
        // Stored before acting, so the next call tells new presses from held ones.
        state[11] = keys;
        if (pressType != 0) {
            midlet.delay(100);
            handleAction(action);
        }
    }

    public void addTileOverlay(int dx, int dy, int x, int y) {
        int index = 0;
        while (index < eventMap.length) {
            // eventMap rows are {kind, column, row, map index, icon}. Only kind 1 at the offset
            // cell on the current map matches.
            if (eventMap[index][0] != 1 || wrapColumn(playerStats[18], dx) != eventMap[index][1]
                    || wrapRow(playerStats[19], dy) != eventMap[index][2]
                    || playerStats[20] != eventMap[index][3]) {
                index++;
                continue;
            }
            // Only icon ids 1..17 are recorded. The search still stops at the first matching
            // object even when its id is out of range. overlays holds 24 entries, so state[12]
            // must be below 24 here.
            if (eventMap[index][4] > 0 && eventMap[index][4] < 18) {
                overlays[state[12]][0] = eventMap[index][4];
                overlays[state[12]][1] = x;
                overlays[state[12]][2] = y;
                state[12]++;
            }
            break;
        }
    }

    // Actions 1, 2, 5 and 6 move the player one cell with a scrolling animation; action 8 opens the in-game menu.
    protected void handleAction(int action) {
        int mapIndex = playerStats[20];
        int row = playerStats[19];
        int column = playerStats[18];
        int current = resolveTile(column, row, mapIndex, 0, 0);
        int dirIndex = 0;
        // The fall-through turns actions 1, 2, 5, 6 into dirIndex 1, 2, 3, 4. That gives facing
        // values 2, 4, 6, 8.
        switch (action) {
            case 6:
                dirIndex++;
                // fall through
            case 5:
                dirIndex++;
                // fall through
            case 2:
                dirIndex++;
                // fall through
            case 1:
                {
                    dirIndex++;
                    state[20] = dirIndex * 2;
                    int target = resolveTile(column, row, mapIndex, dx[dirIndex], dy[dirIndex]);
                    boolean unlocked = false;
                    // Bits other than 0x40 must equal 129, so this matches a blocked cell (0x80)
                    // whose tile image is 1, with or without the overlay flag, entered from an
                    // unblocked cell. It opens only when playerStats[40..199] holds exactly five
                    // values from {30, 40, 50, 60, 70} and a one-in-nine roll comes up. Repeats count,
                    // so five 30s also pass.
                    if ((target & 0xbf) == 129 && (current & 0x80) == 0) {
                        int count = 0;
                        for (int n = 0; n < 160; n++) {
                            switch (playerStats[40 + n]) {
                                case 30:
                                case 40:
                                case 50:
                                case 60:
                                case 70:
                                    count++;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (count == 5 && randomInt(9) == 3) {
                            unlocked = true;
                        }
                    }
                    if ((target & 0x80) == 0 || unlocked) {
                        Graphics mapGraphics = this.mapBuffer.getGraphics();
                        Graphics backGraphics = bannerImage.getGraphics();
                        // Offsets run 0, state[3], ... while below 20. With the step of 10 set in
                        // handleKeyState, a move takes two frames. A step of zero or less would
                        // never end this loop.
                        for (int offset = 0; offset < 20; offset += state[3]) {
                            state[12] = 0;
                            // draw the row or column of cells that scrolls into view
                            for (int n = -4; n <= 4; n++) {
                                int tileX;
                                int tileY;
                                if (dy[dirIndex] != 0) {
                                    tileX = n;
                                    tileY = 5 * dy[dirIndex];
                                } else {
                                    tileX = 5 * dx[dirIndex];
                                    tileY = n;
                                }
                                int tile = resolveTile(playerStats[18], playerStats[19], playerStats[20], tileX, tileY);
                                int tileImage = tile & 0x3f;
                                int drawX = 100 + tileX * 20 - offset * dx[dirIndex];
                                int drawY = 100 + tileY * 20 - offset * dy[dirIndex];
                                mapGraphics.drawImage(tiles[tileImage], drawX, drawY, 20);
                                if ((tile & 0x40) != 0) {
                                    addTileOverlay(tileX, tileY, drawX, drawY);
                                }
                            }
                            for (int n = 0; n < state[12]; n++) {
                                drawSmallIcon(mapGraphics, this.overlays[n][0], this.overlays[n][1], this.overlays[n][2]);
                            }
                            // The shift goes through bannerImage, so mapBuffer is never drawn onto
                            // itself. Each frame moves the picture by one step against the
                            // direction of travel.
                            backGraphics.drawImage(this.mapBuffer, 0, 0, 20);
                            mapGraphics.drawImage(bannerImage, -(state[3] * dx[dirIndex]), -(state[3] * dy[dirIndex]), 20);
                            flushScreen();
                        }
                        mapGraphics = null;
                        backGraphics = null;
                        System.gc();
                        playerStats[18] += dx[dirIndex];
                        playerStats[19] += dy[dirIndex];
                        // wrap around the map edges
                        if (playerStats[19] < 0) {
                            // Rows wrap first, so that the column bound below reads a row that
                            // exists. Rows may differ in length, so the column limit comes from
                            // the new row.
                            playerStats[19] = mapData[playerStats[20]].length - 1;
                        }
                        if (playerStats[18] < 0) {
                            playerStats[18] = mapData[playerStats[20]][playerStats[19]].length - 1;
                        }
                        if (playerStats[19] >= mapData[playerStats[20]].length) {
                            playerStats[19] = 0;
                        }
                        if (playerStats[18] >= mapData[playerStats[20]][playerStats[19]].length) {
                            playerStats[18] = 0;
                        }
                        // The raw cell value is passed on, flags included.
                        handleTileEvent(target);
                    }
                    // Runs even when the move is refused, so the new facing still shows.
                    flushScreen();
                    break;
                }
            case 8:
                {
                    // When blocked, the menu key is consumed by reading keys and nothing opens.
                    if (leftSoftHeld) {
                        pollKeys();
                        break;
                    }
                    inMenu = true;
                    // While the menu runs, paint copies bannerImage instead of the map. redraw
                    // makes the map redraw in full once the menu closes.
                    bannerShown = true;
                    redraw = true;
                    int choice = 0;
                    Graphics graphics = bannerImage.getGraphics();
                    while (true) {
                        showStatus = !statusHidden && !inMenu;
                        choice = showMenu(graphics, choice);
                        cancelPressed = false;
                        // Choice 5 leaves, and 0 leaves after acting on the tile. 1 leaves only
                        // when the chosen spell is 8 or 9. Any other choice returns to
                        // the menu.
                        if (choice == 5) {
                            break;
                        }
                        if (choice == 0) {
                            actOnTile(graphics, state[20]);
                            break;
                        }
                        if (choice != 1) {
                            if (choice == 2) {
                                runItemMenu(graphics, false);
                                continue;
                            }
                            if (choice == 3) {
                                evaluationOpen = true;
                                do {
                                    drawEvaluation(graphics);
                                    pollKeys();
                                } while (evaluationOpen);
                                continue;
                            }
                            if (choice == 4) {
                                statusPanelOpen = true;
                                statusPage = 0;
                                do {
                                    // The image is reloaded for each draw and released right
                                    // after, so it is held only while drawing.
                                    backgroundImage = loadImage("/background.png");
                                    drawStatusPanel(graphics);
                                    backgroundImage = null;
                                    pollKeys();
                                } while (statusPanelOpen);
                            }
                            continue;
                        }
                        int spell = runSpellMenu(graphics, 1);
                        if (spell <= 0) {
                            continue;
                        }
                        // spellSlots entries are 1-based indexes into playerStats from 21. The low
                        // byte of that entry is the spell id.
                        int spellId = playerStats[21 + spellSlots[spell] - 1] & 0xff;
                        if (spellId == 8 || spellId == 9) {
                            break;
                        }
                    }
                    bannerShown = false;
                    inMenu = false;
                    flushScreen();
                    break;
                }
            default:
                break;
        }
    }

    public String getSpellName(int i) {
        String s = new String("");
        // Values 1..9 give a name. Any other value returns an empty string.
        switch (i - 1) {
            default:
                break;

            case 0:
                s = "\u56de\u590d";
                break;

            case 1:
                s = "\u70c8\u706b";
                break;

            case 2:
                s = "\u7384\u51b0";
                break;

            case 3:
                s = "\u96f7\u7535";
                break;

            case 4:
                s = "\u5f69\u7ea2";
                break;

            case 5:
                s = "\u5149\u660e";
                break;

            case 6:
                s = "\u9ed1\u6697";
                break;

            case 7:
                s = "\u56de\u4f20";
                break;

            case 8:
                s = "\u9003\u79bb";
                break;
        }
        return s;
    }

    /**
     * Spell menu for the spells in spellSlots[1..], with row 0 as back. It returns 0 when
     * backed out, cancelled or when a spell failed, -1 after a heal, and otherwise the chosen
     * slot.
     */
    public int runSpellMenu(Graphics graphics, int index) {
        confirmed = true;
        cancelPressed = false;
        int selection = 0;
        if (collectSpells(index) != 1) {
            backgroundImage = loadImage("/background.png");
            while (true) {
                System.gc();
                graphics.drawImage(backgroundImage, 0, 0, 20);
                graphics.setColor(0xffffff);
                graphics.drawString("魔法", 9, 2, 20);
                graphics.setColor(0xffffff);
                for (int x = 0; x < spellSlots.length; x++) {
                    if (x == 0) {
                        graphics.drawString("返回", 9, state[21] + x * state[21], 20);
                    } else if (spellSlots[x] > 0) {
                        // A slot entry packs the spell id in the low 8 bits and the experience
                        // above it. Level is experience / 64 + 1, so experience 130 gives level 3.
                        int level = (playerStats[21 + spellSlots[x] - 1] >> 8 & 0xffffff) / 64 + 1;
                        // Spells of level type 1 always cost MP as level 1, while the text below
                        // still shows the experience-based level.
                        if (magicTable[playerStats[21 + spellSlots[x] - 1] & 0xff][1] == 1) {
                            level = 1;
                        }
                        // MP cost scales with level, so a base cost of 3 at level 3 costs 9.
                        int mp = magicTable[playerStats[21 + spellSlots[x] - 1] & 0xff][0] * level;
                        int spellId = playerStats[21 + spellSlots[x] - 1] & 0xff;
                        graphics.drawString(getSpellName(spellId) + " 级别"
                                + ((playerStats[21 + spellSlots[x] - 1] >> 8 & 0xffffff) / 64 + 1) + " ;魔耗" + mp,
                                16, state[21] + x * state[21], 20);
                    }
                }
                drawRightArrow(graphics, 1, 16 + selection * state[21] + 7);
                flushScreen();

                int key = 0;
                if (!cancelPressed) {
                    key = pollKeys();
                }
                // This is checked after polling, so a cancel that arrives while waiting for a key
                // leaves at once, with confirmed cleared.
                if (cancelPressed) {
                    confirmed = false;
                    break;
                }
                if (key != 65536) {
                    switch (key) {
                        case 4096:
                            if (--selection < 0) {
                                // The cursor wraps over 0..countSpells(), and row 0 is the back
                                // entry.
                                selection = countSpells();
                            }
                            continue;
                        case 32768:
                            selection++;
                            if (selection > countSpells()) {
                                selection = 0;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
                // Confirming row 0 leaves the menu with 0, and confirmed stays true.
                if (selection > 0) {
                    // The false call only tests the spell, and -1 is shown as not enough MP. The
                    // true calls below are made when the spell takes effect.
                    if (castSpell(selection, false) == -1) {
                        showMessage(graphics, "魔力不足", "", "");
                    } else {
                        // Only spell ids 1, 8 and 9 act here. Any other id is returned to the
                        // caller as its slot without an effect.
                        switch (playerStats[21 + spellSlots[selection] - 1] & 0xff) {
                            case 1: {
                                // healing spell
                                int healed = castSpell(selection, true);
                                playerStats[2] += healed;
                                if (playerStats[2] > playerStats[1]) {
                                    playerStats[2] = playerStats[1];
                                }
                                showMessage(graphics, "生命值回复。", "" + playerStats[2] + "/" + playerStats[1], "");
                                // -1 tells the caller that the menu was left after a heal.
                                selection = -1;
                                break;
                            }
                            case 8: {
                                // return spell: only usable on the ground maps
                                if (playerStats[20] != 0 && playerStats[20] != 4) {
                                    selection = 0;
                                    showMessage(graphics, "这个魔法只能", "在地面上使用。", "");
                                    break;
                                }
                                int destination = 0;
                                backPressed = false;
                                while (true) {
                                    graphics.drawImage(backgroundImage, 0, 0, 20);
                                    graphics.setColor(0);
                                    graphics.drawRect(0, 0, miniMap.getWidth() + 1, miniMap.getHeight() + 1);
                                    graphics.drawImage(miniMap, 1, 1, 20);
                                    graphics.setColor(0xff0000);
                                    // Destination entries pack x in bits 16..23, y in bits 8..15
                                    // and the map in the low byte. For example, 0x0A1400 is x 10,
                                    // y 20 on map 0. The marker uses x and y as pixel offsets.
                                    graphics.fillRect(playerStats[520 + destination] >> 16 & 0xff,
                                            playerStats[520 + destination] >> 8 & 0xff, 3, 3);

                                    // Destinations above 11 show an empty name.
                                    String placeName = new String("");
                                    switch (destination) {
                                        case 0:
                                            placeName = new String("当哈西");
                                            break;
                                        case 1:
                                            placeName = new String("姆阿一");
                                            break;
                                        case 2:
                                            placeName = new String("艾尔西德");
                                            break;
                                        case 3:
                                            placeName = new String("艾尔西普");
                                            break;
                                        case 4:
                                            placeName = new String("艾尔哈拉");
                                            break;
                                        case 5:
                                            placeName = new String("艾尔特瓦");
                                            break;
                                        case 6:
                                            placeName = new String("家哈马");
                                            break;
                                        case 7:
                                            placeName = new String("马乃依科");
                                            break;
                                        case 8:
                                            placeName = new String("博克尔");
                                            break;
                                        case 9:
                                            placeName = new String("怪物乐园");
                                            break;
                                        case 10:
                                            placeName = new String("达一那帕克");
                                            break;
                                        case 11:
                                            placeName = new String("神龙之城");
                                            break;
                                        default:
                                            break;
                                    }

                                    graphics.setColor(255, 255, 255);
                                    graphics.drawString("目的地：" + placeName, 5, 100, 20);
                                    flushScreen();
                                    // This is checked after the frame is flushed. Leaving this way
                                    // spends no MP and keeps the position, and the method still
                                    // returns the spell's slot.
                                    if (backPressed) {
                                        redraw = true;
                                        flushScreen();
                                        break;
                                    }

                                    int key2 = 0;
                                    if (!backPressed) {
                                        key2 = pollKeys();
                                    }
                                    if (key2 == 65536) {
                                        castSpell(selection, true);
                                        // This uses the same packing as the marker. MP is spent
                                        // and the position is moved only on confirm.
                                        playerStats[18] = playerStats[520 + destination] >> 16 & 0xff;
                                        playerStats[19] = playerStats[520 + destination] >> 8 & 0xff;
                                        playerStats[20] = playerStats[520 + destination] & 0xff;
                                        loadMap(playerStats[20]);
                                        midlet.delay(600);
                                        redraw = true;
                                        flushScreen();
                                        break;
                                    }
                                    switch (key2) {
                                        case 4096:
                                            destination = findNextDestination(destination, -1);
                                            continue;
                                        case 32768:
                                            destination = findNextDestination(destination, 1);
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                break;
                            }
                            case 9: {
                                // escape spell: leaves a dungeon area back to its entrance
                                if (playerStats[20] != 0 && playerStats[20] != 4) {
                                    int escaped = -1;
                                    int x = 0;
                                    while (x < escData.length) {
                                        // A row matches when the position lies inside its box,
                                        // bounds inclusive, on the same map. The first match wins.
                                        if (playerStats[18] < escData[x][0] || playerStats[19] < escData[x][1]
                                                || playerStats[18] > escData[x][2] || playerStats[19] > escData[x][3]
                                                || playerStats[20] != escData[x][4]) {
                                            x++;
                                            continue;
                                        }
                                        // The map is reloaded only when the entrance lies on
                                        // another map, but the position is always moved.
                                        if (playerStats[20] != state[8]) {
                                            loadMap(state[8]);
                                        }
                                        // The exit point comes from state[6..8], not from the
                                        // matched escData row.
                                        playerStats[18] = state[6];
                                        playerStats[19] = state[7];
                                        playerStats[20] = state[8];
                                        midlet.delay(800);
                                        escaped = 0;
                                        break;
                                    }
                                    // MP is spent only when an area matched.
                                    if (escaped == 0) {
                                        castSpell(selection, true);
                                        break;
                                    }
                                    // Failures set selection to 0, so the caller sees the same
                                    // result as backing out.
                                    selection = 0;
                                    showMessage(graphics, "好像使了", "魔法也不能逃", "脱这里。");
                                    break;
                                }
                                selection = 0;
                                showMessage(graphics, "这个魔法在地面", "上无用。", "");
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Any confirmed spell ends the menu after this frame, so only one spell is
                    // cast per opening.
                    flushScreen();
                }
                break;
            }
            // Released so the image does not stay loaded after the menu closes.
            backgroundImage = null;
            return selection;
        }
        // When collectSpells returns 1 the menu is never drawn, selection stays 0 and confirmed
        // stays true.
        showMessage(graphics, "没有", "掌握魔法...", "");
        return selection;
    }

    /**
     * Item menu in which row 0 is back and rows 1..count are items, five rows to a page. It always
     * returns 0, and confirmed tells whether it was left by cancelling.
     */
    public int runItemMenu(Graphics graphics, boolean inBattle) {
        confirmed = true;
        cancelPressed = false;
        int selection = 0;
        // Both are computed again on each pass, as items are used or dropped. For example, 7 items
        // give lastPage 1, with selections 0..4 on page 0 and 5..7 on page 1.
        int lastPage = countInventory() / 5;
        int itemCount = countInventory();
        if (countInventory() != 0) {
            backgroundImage = loadImage("/background.png");
            menuLoop:
            while (true) {
                System.gc();
                itemCount = countInventory();
                lastPage = itemCount / 5;
                drawItemList(graphics, lastPage, selection / 5, selection % 5);
                flushScreen();
                int key = 0;
                if (!cancelPressed) {
                    key = pollKeys();
                }
                if (cancelPressed) {
                    // Cancelling also returns 0, with confirmed cleared.
                    selection = 0;
                    confirmed = false;
                    break;
                }
                if (key != 65536) {
                    switch (key) {
                        case 4096:
                            if (--selection < 0) {
                                selection = countInventory();
                            }
                            continue;
                        case 8192:
                            // Paging only works with five or more items.
                            if (lastPage > 0) {
                                // Page up jumps to the first row of the previous page and wraps to
                                // lastPage * 5, which never exceeds the item count.
                                selection = (selection / 5 - 1) * 5;
                                if (selection < 0) {
                                    selection = lastPage * 5;
                                }
                            }
                            continue;
                        case 16384:
                            if (lastPage > 0) {
                                // Page down wraps to row 0 once the next page start passes the
                                // last item. For example, 7 items on page 1 give 10, which becomes
                                // 0.
                                selection = (selection / 5 + 1) * 5;
                                if (selection > countInventory()) {
                                    selection = 0;
                                }
                            }
                            continue;
                        case 32768:
                            selection++;
                            if (selection > countInventory()) {
                                selection = 0;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
                if (selection > 0) {
                    // actions: 0 use, 1 equip, 2 drop, 3 back
                    int action = 0;
                    int menuX = 60;
                    int menuY = 36;
                    while (true) {
                        drawItemMenu(graphics, lastPage, selection / 5, selection % 5, menuX, menuY, action);
                        flushScreen();
                        int actionKey = pollKeys();
                        if (actionKey == 65536) {
                            switch (action) {
                                case 0:
                                    // The list index is selection - 1 because row 0 is the back
                                    // entry. The result code picks the message: 6 for HP, 11 for
                                    // MP, and 101..109 for a newly learned spell.
                                    switch (useItem(selection - 1)) {
                                        case 6: {
                                            showMessage(graphics, "生命回复。",
                                                    "" + playerStats[2] + "/" + playerStats[1], "");
                                            break;
                                        }
                                        case 11: {
                                            showMessage(graphics, "魔力回复。",
                                                    "" + playerStats[4] + "/" + playerStats[3], "");
                                            break;
                                        }
                                        case 101: {
                                            showMessage(graphics, "恭喜你，领悟", "回复", "魔法");
                                            break;
                                        }
                                        case 102: {
                                            showMessage(graphics, "恭喜你，领悟", "烈火", "魔法");
                                            break;
                                        }
                                        case 103: {
                                            showMessage(graphics, "恭喜你，领悟", "玄冰", "魔法");
                                            break;
                                        }
                                        case 104: {
                                            showMessage(graphics, "恭喜你，领悟", "雷电", "魔法");
                                            break;
                                        }
                                        case 105: {
                                            showMessage(graphics, "恭喜你，领悟", "彩红", "魔法");
                                            break;
                                        }
                                        case 106: {
                                            showMessage(graphics, "恭喜你，领悟", "光明", "魔法");
                                            break;
                                        }
                                        case 107: {
                                            showMessage(graphics, "恭喜你，领悟", "黑暗", "魔法");
                                            break;
                                        }
                                        case 108: {
                                            showMessage(graphics, "恭喜你，领悟", "回传", "魔法");
                                            break;
                                        }
                                        case 109: {
                                            showMessage(graphics, "恭喜你，领悟", "逃离", "魔法");
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    // Every use is counted as using up the entry. When the last
                                    // item was used the cursor moves up one, so with 7 items,
                                    // selection 7 becomes 6. itemCount is taken again on the next
                                    // pass.
                                    if (selection == itemCount) {
                                        selection--;
                                    }
                                    continue menuLoop;
                                case 1: {
                                    toggleEquip(graphics, selection, inBattle);
                                    continue menuLoop;
                                }
                                case 2: {
                                    // The confirmation box sits 56 px below the action menu: 36 +
                                    // 56 = 92.
                                    int confirmY = menuY + 56;
                                    int choice = 0;
                                    while (true) {
                                        // Items whose itemTable column 1 is 0 are refused before
                                        // the confirmation is shown, and the cursor stays on the
                                        // item.
                                        if (itemTable[playerStats[40 + selection - 1]][1] == 0) {
                                            drawItemMenu(graphics, lastPage, selection / 5, selection % 5, menuX,
                                                    menuY, action);
                                            showMessage(graphics, "不要丢掉", "重要的东西！", "");
                                            flushScreen();
                                            continue menuLoop;
                                        }
                                        drawDropConfirm(graphics, lastPage, selection / 5, selection % 5, menuX, menuY,
                                                action, confirmY, choice);
                                        flushScreen();
                                        int confirmKey = pollKeys();
                                        if (confirmKey == 65536) {
                                            if (choice == 1) {
                                                drawDropConfirm(graphics, lastPage, selection / 5, selection % 5, menuX,
                                                        menuY, action, confirmY, choice);
                                                // The name is read before removeItem, so the
                                                // message still names the dropped item.
                                                showMessage(graphics, itemNames[playerStats[40 + selection - 1]], "扔掉。",
                                                        "");
                                                flushScreen();
                                                removeItem(selection - 1);
                                                // As after a use, dropping the last item moves
                                                // the cursor up one.
                                                if (selection == itemCount) {
                                                    selection--;
                                                }
                                                continue menuLoop;
                                            }
                                            // Keeping the item returns to the list with the cursor
                                            // on row 0.
                                            selection = 0;
                                            continue menuLoop;
                                        }
                                        switch (confirmKey) {
                                            case 4096:
                                            case 32768:
                                                // Both directions toggle between keep (0) and drop
                                                // (1).
                                                choice = choice == 0 ? 1 : 0;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                }
                                case 3:
                                    // Back returns to the list with the cursor on row 0, and the
                                    // outer loop keeps running.
                                    selection = 0;
                                    continue menuLoop;
                                default:
                                    continue menuLoop;
                            }
                        }
                        switch (actionKey) {
                            case 4096:
                                // Actions wrap over 0..3.
                                if (--action < 0) {
                                    action = 3;
                                }
                                continue;
                            case 32768:
                                if (++action >= 4) {
                                    action = 0;
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                }
                // Only a confirm on row 0 reaches here, since every action path continues the
                // outer loop.
                if (selection == 0) {
                    break;
                }
            }
            backgroundImage = null;
            return selection;
        }
        showMessage(graphics, "", "一个东西都没了。", "");
        return selection;
    }

    /**
     * Shop main menu.
     *
     * @return 0 buy, 1 sell, 2 exit
     */
    public int showShopMenu(Graphics graphics, int x, int y) {
        int selection = 0;
        while (true) {
            // The panel is state[4] * 7 / 2 + 8 wide and three lines plus 8 px tall.
            drawBox(graphics, x, y, state[4] * 7 / 2 + 8, state[21] * 3 + 8);
            graphics.setColor(0, 0, 0);
            graphics.drawString("买", x + 20, y + 4, 20);
            graphics.drawString("卖", x + 20, y + 4 + state[21], 20);
            graphics.drawString("退出", x + 20, y + 4 + state[21] * 2, 20);
            drawRightArrow(graphics, x + 4, y + 7 + selection * state[21] + 2);
            flushScreen();

            int key = pollKeys();
            // Only confirm leaves the loop, because cancelPressed is not checked here.
            if (key == 65536) {
                return selection;
            }
            switch (key) {
                case 4096:
                    // The cursor wraps over the three entries.
                    selection = selection == 0 ? 2 : selection - 1;
                    continue;
                case 32768:
                    selection = selection == 2 ? 0 : selection + 1;
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Draws a downward 6x5 px triangle in the arrow color, then restores the caller's color.
     */
    public void drawDownArrow(Graphics graphics, int x, int y) {
        int color = graphics.getColor();
        graphics.setColor(0xec008c);
        graphics.fillRect(x, y, 6, 3);
        graphics.fillRect(x + 1, y + 3, 4, 1);
        graphics.fillRect(x + 2, y + 4, 2, 1);
        graphics.setColor(color);
    }

    /**
     * Draws an upward triangle whose tip starts at x, so it spans x - 2 to x + 3.
     */
    public void drawUpArrow(Graphics graphics, int x, int y) {
        int color = graphics.getColor();
        graphics.setColor(0xec008c);
        graphics.fillRect(x, y, 2, 1);
        graphics.fillRect(x - 1, y + 1, 4, 1);
        graphics.fillRect(x - 2, y + 2, 6, 3);
        graphics.setColor(color);
    }

    /**
     * Draws a right-pointing 5x6 px triangle, then restores the caller's color.
     */
    public void drawRightArrow(Graphics graphics, int x, int y) {
        int color = graphics.getColor();
        graphics.setColor(0xec008c);
        graphics.fillRect(x, y, 3, 6);
        graphics.fillRect(x + 3, y + 1, 1, 4);
        graphics.fillRect(x + 4, y + 2, 1, 2);
        graphics.setColor(color);
    }

    /**
     * 评价 screen: spell experience gauges, hidden item counts and the map of hidden items.
     */
    public void drawEvaluation(Graphics graphics) {
        int flagCount = 0;
        for (int x = 0; x < 260; x++) {
            if (playerStats[200 + x] != 0) {
                flagCount++;
            }
        }

        // The background is drawn once and released straight away.
        backgroundImage = loadImage("/background.png");
        graphics.drawImage(backgroundImage, 0, 0, 20);
        backgroundImage = null;

        // spell experience gauges, 64 points per level
        int row = 0;
        // Spell slots 21..29 each get one gauge row, 6 px apart starting at y 70.
        for (int x = 21; x <= 29; x++) {
            int spell = playerStats[x] & 0xff;
            // Only spells whose level type is above 1 get a gauge.
            if (magicTable[spell][1] > 1) {
                int exp = playerStats[x] >> 8;
                graphics.setColor(0, 0, 0);
                graphics.drawString("魔法经验值", 2, 50, 20);
                graphics.setColor(0xffffff);
                graphics.drawRect(16, row * 6 + 70, 100, 4);
                // Each stored component is doubled into its channel, so bytes 64, 32, 127 give RGB
                // 128, 64, 254. Components must stay within 0..127, because a negative byte
                // sign-extends over the higher channels.
                graphics.setColor(magicTable[spell][3] << 17 | magicTable[spell][4] << 9 | magicTable[spell][5] << 1);
                if (exp > 0) {
                    // Width is the progress within the current level on a 100 px bar. Experience
                    // 150 gives 150 % 64 = 22, and 22 * 100 / 64 = 34 px.
                    graphics.fillRect(17, row * 6 + 71, exp % 64 * 100 / 64, 3);
                }
                row++;
            }
        }

        // total hidden items and hidden gold on all maps
        int[] numHiddenItem = new int[2];
        // The totals count live events (state not -1) of type 1 as items and of type 6 as gold,
        // skipping those whose content is -1.
        for (int x = 0; x < eventMap.length; x++) {
            if (eventMap[x][0] != -1) {
                if (eventMap[x][5] == 1 && eventMap[x][7] != -1) {
                    numHiddenItem[0]++;
                } else if (eventMap[x][5] == 6 && eventMap[x][7] != -1) {
                    numHiddenItem[1]++;
                }
            }
        }

        int[] obtainHiddenItemCount = new int[2];
        // Scans playerStats[200..459] for collected events.
        countHiddenItems(obtainHiddenItemCount, 200, 260);

        graphics.setColor(0, 0, 0);
        graphics.drawString("隐藏物品取得(" + obtainHiddenItemCount[0] + "/" + numHiddenItem[0] + ")", 15, 10, 20);
        graphics.drawString("隐藏金币取得(" + obtainHiddenItemCount[1] + "/" + numHiddenItem[1] + ")", 15, 28, 20);

        graphics.setColor(0, 0, 0);
        // Black box behind the marker grid, 100 by 42 px.
        graphics.fillRect(30, 131, 100, 42);

        // one marker per event, 25 per row; markers near the player are drawn larger
        for (int x = 0; x < eventMap.length; x++) {
            int color = -1;
            int near = 0;
            // Only events in state 1 get a marker.
            if (eventMap[x][0] == 1) {
                if (eventMap[x][5] == 1) {
                    // The map number indexes colorPalette, so item events must lie on maps 0..4.
                    color = colorPalette[eventMap[x][3]];
                } else if (eventMap[x][5] == 6) {
                    color = 0xffff00;
                }
                if (color != -1 && eventMap[x][7] != -1) {
                    // Near means on the player's map and within 3 tiles on both axes. Such markers
                    // grow from 3x2 to 4x3 px.
                    if (eventMap[x][3] == playerStats[20] && eventMap[x][1] >= playerStats[18] - 3
                            && eventMap[x][1] <= playerStats[18] + 3
                            && eventMap[x][2] >= playerStats[19] - 3 && eventMap[x][2] <= playerStats[19] + 3) {
                        near = 1;
                    }
                } else {
                    // Events of other types, and item or gold events whose content is -1, are
                    // drawn grey.
                    color = 0x606060;
                }
                graphics.setColor(color);
                // Columns are 4 px apart, 25 to a row, filling the 100 px box. Rows stack upward 3
                // px apart from state[1] - 38, so event 30 lands at x 50, y state[1] - 41.
                graphics.fillRect(x % 25 * 4 + 30, state[1] - (x / 25 * 3 + 3 - 30) - 65, 3 + near, 2 + near);
            }
        }

        flushScreen();
    }

    /**
     * Counts the hidden items ([0]) and hidden gold ([1]) the player has collected.
     */
    public void countHiddenItems(int[] storage, int start, int length) {
        // Counters are only incremented and never reset, so the caller must pass a zeroed array.
        for (int x = 0; x < length; x++) {
            int value = playerStats[x + start];
            // Entries with any bit set above the low 16 are skipped. 0 marks an empty entry, so
            // event 0 can never be counted.
            if (value != 0 && (value & ~0xffff) == 0) {
                int event = value & 0xffff;
                // These are the same rules as the totals in drawEvaluation. A live event of type 1
                // counts as an item and one of type 6 as gold, unless its content is -1.
                if (eventMap[event][0] != -1) {
                    if (eventMap[event][5] == 1 && eventMap[event][7] != -1) {
                        storage[0]++;
                    } else if (eventMap[event][5] == 6 && eventMap[event][7] != -1) {
                        storage[1]++;
                    }
                }
            }
        }
    }

  public void drawStatusPanel(Graphics g) {
    int topY = state[21] + 3;
    g.drawImage(backgroundImage, 0, 0, 20);
    g.setColor(0, 0, 0);
	    if (statusPage == 1) {
	      // health, mana and combat stats page
	  	  drawUpArrow(g, 80, 15);
	      int h = topY + 2;
	      g.setColor(0, 0, 0);
	      g.drawString("生命: "+playerStats[2] + "/" +playerStats[1]     , 21, h-5+2+10, 20);
	      g.drawString("魔力: "+playerStats[4] + "/" +playerStats[3]      , 21, h*2-5+2+10, 20);
	      // These totals read the weapon and armour bonuses that the equipment page stores while
	      // drawing, so they show stale or zero bonuses until page 0 has been drawn at least once.
	      totalAttack = playerStats[6] + weaponBonus;
	      totalDefense = playerStats[7] + bodyArmorBonus + guardBonus + helmetBonus + bootsBonus;
	      g.drawString("攻击:"+totalAttack    , 21, h*3-5+2+10, 20);
	      g.drawString("防御:"+totalDefense    , 21, h*4-5+2+10, 20);
	      g.drawString("速度:"+playerStats[8]                                    , 21, h*5-5+2+10, 20);
	      g.drawString("智力:"+playerStats[5]                                 , 21, h*6-5+2+10, 20);
	      topY = h - 2;
	    }
	    if (statusPage == 0) {
	      // level, experience and equipment page
		  drawDownArrow(g, 80, 185);
	      g.setColor(0, 0, 0);
	      g.drawString("等级:"+playerStats[0] , 21, topY*1-10+4+2+10, 20);
	      g.drawString("经验:"+"("+playerStats[14]+"/"+expForLevel(playerStats[0])+")", 21, topY*2-10+4+2+10, 20);
	      String s = "没有";
          // Slot values are 1-based positions in the inventory at playerStats[40..]. 0 means
          // nothing equipped.
          if (playerStats[9]>0) s = itemNames[playerStats[40 + playerStats[9]-1]];
          weaponBonus = getItemBonus(playerStats[9]);
	      g.drawString("武器:"+s +"(+"+ getItemBonus(playerStats[9]) +")" , 21, topY*3-10+4+2+10, 20);
    	  s = "没有";
	      if (playerStats[10]>0) s = itemNames[playerStats[40+playerStats[10]-1]];
          bodyArmorBonus = getItemBonus(playerStats[10]);
	      g.drawString("铠甲:"+s +"(+"+ getItemBonus(playerStats[10]) +")" , 21, topY*4-10+4+2+10, 20);
	      s = "没有";
	      if (playerStats[11]>0) s = itemNames[playerStats[40+playerStats[11]-1]];
          guardBonus = getItemBonus(playerStats[11]);
	      g.drawString("护具:"+s +"(+"+ getItemBonus(playerStats[11]) +")" , 21, topY*5-10+4+2+10, 20);
	      s = "没有";
	      if (playerStats[12]>0) s = itemNames[playerStats[40+playerStats[12]-1]];
          helmetBonus = getItemBonus(playerStats[12]);
	      g.drawString("头盔:"+s +"(+"+ getItemBonus(playerStats[12]) +")" , 21, topY*6-10+4+2+10, 20);
	      s = "没有";
	      if (playerStats[13]>0) s = itemNames[playerStats[40 + playerStats[13]-1]];
          bootsBonus = getItemBonus(playerStats[13]);
	      g.drawString("足铠:"+s +"(+"+ getItemBonus(playerStats[13]) +")" , 21, topY*7-10+4+2+10, 20);
    }
    flushScreen();
  }

  /**
   * Returns the next key pressed after the current one is released. Returns 0 if cancel and
   * confirm are both set while no key is held.
   */
  public int pollKeys() {
      // wait for the current key to be released, then for the next one
      while (keyFlags != 0 && !(cancelPressed && confirmed)) {
    	  midlet.delay(100);
      }
      int key;
      while ((key = keyFlags) == 0 && !(cancelPressed && confirmed)) {
    	  midlet.delay(100);
      }
      return key;
  }

  /**
   * The first table row whose zone matches and whose inclusive box [1..4] holds (x, y) wins. Each
   * enemy is a copy of a 28-int template row, so battle changes leave templates untouched. Returns
   * null when no row matches.
   */
  public int[][] spawnEncounter(int x, int y, int zone) {
    int n = encounterTable.length;
    int[][] ret = null;

    for (int i=0;i< n;i++) {
    	if (encounterTable[i][0] != zone) continue; // not the zone type, ignore
    	if (x < encounterTable[i][1]) continue;
    	if (y < encounterTable[i][2]) continue;
    	if (encounterTable[i][4] < y) continue;
        if (encounterTable[i][3] < x) continue;
        if (encounterTable[i][5] <= 0 ) continue; // no monster IDs
        // We found the right area & right zone type:
        // pick a random number of monsters, each of a random type of the area

        ret = new int[ randomInt(3)+1][28];
        for (int j=0; j< ret.length; j++) {
        	byte monsterid = encounterTable[i][6+ randomInt(encounterTable[i][5])]; // monster idx
          for (int k = 0; k < ret[j].length; k++) {
            ret[j][k] = enemyTemplates[monsterid][k];
          }
        }
        return ret;
    }
    return ret;
  }

  // returns 0 to flee, 1 to attack, or 2 + the spell slot to cast
  public int chooseEnemyAction(int enemyIndex, int[] enemy) {
    int action = -1;
    int spellCount = 0;
    int specialSlot = -1;

    for (int i = 0; i < 7; i++) {
      // The low byte 1 marks the special ability. If several slots hold 1, the last one is used.
      // Any other nonzero low byte is a spell.
      if ((enemy[21 + i] & 0xff) == 1) {
        specialSlot = i; // special ability slot
      } else if ((enemy[21 + i] & 0xff) != 0 && (enemy[21 + i] & 0xff) != 1) {
        spellCount++;
      }
    }
    int[] spells = new int[spellCount];
    for (int i=0,j=0;i< 7; i++) {
      if ((enemy[21+i] & 0xff) != 0 && (enemy[21+i] & 0xff)!=1) {
    	  spells[j++] = i;
      }
    }

    // Tiers fall through, so a higher tier also gets every lower tier's chance. Each case stops
    // once an action is set. Tiers 2, 4, negatives and values above 9 go straight to default and
    // end up attacking.
    switch(enemy[5] / 100) {
      case 9:
      case 8:
      case 7:
      case 6:
        if (action != -1) break;
         // ... then drop through to the next one
      case 5:
        if (action != -1) break;
        if (specialSlot != -1) {
        	// enemy may try its special ability
            if (enemy[1] / enemy[2] >= 5 && enemy[2] < 10) {
                if (randomInt(4) == 1)
                    action = specialSlot+2;
            }
        } else {
            if (spellCount > 0) { // this monster may cast a random spell
                if (randomInt(3) == 1)
                    action = spells[randomInt(spellCount)]+2;
            }
        }
      case 3:
        if (action != -1) break;
        if (specialSlot != -1) {
        	// enemy may try its special ability
            if (enemy[1] / enemy[2] >= 5 && enemy[2] < 10) {
                if (randomInt(3) == 1)
                    action = specialSlot+2;
            }
        }
      case 1:
        if (action != -1) break;
        // casting a random spell
        if (spellCount > 0) {
            if (randomInt(5) == 1) {
                action = spells[randomInt(spellCount)] + 2;
            }
        }
      case 0:
        if (action == -1) {
	        if (enemy[1] / enemy[2] >= 5 && enemy[2] < 10) {
	            switch (randomInt(4)) {
	              case 2:
	                if (specialSlot >= 0) {
	                  action = specialSlot+2;
	                }
	                break;
	              case 1: // run away
	                action = 0;
	            }
	        }
        }

      default:
    }
    if ((action == 0) && !canEscape) action = 1; // fleeing not allowed: attack instead
    if (action == -1) action = 1; // nothing chosen: attack

    return action;
  }

  public int calcDamage(int attacker, int defender) {
	int r=0;
	if (attacker >= defender) {
		// Attacker at least as strong: 80% of attack plus a small bonus. For attack 50 this is 40
		// + randomInt(5) + randomInt(2).
		r=(attacker*8)/10+randomInt(attacker/16+2)+randomInt(2);
		return (r);
	}
	// Weaker attacker: 80% of attack, scaled by attack/defence. For attack 20 and defence 40 this
	// is 16*(20+r)/40, about 8, plus 0 or 1.
	return attacker*8/10*(attacker+randomInt(attacker/20+2))/defender+randomInt(2);
  }
  public int calcDamage(int attackType, int[] enemy) {
	int ret = 0;
    switch (attackType) {
      case 0: ret=-1; break;
      case 1:
        ret=calcDamage(battleModifiers[2],enemy[7]);
          break;

      default:
		  break;
    }

    return ret;

  }

  /**
   * Coordinates are wrapped before comparing. Returns the first enabled row matching x, y and
   * yvalue, or -1.
   */
  public int findTriggerIndex(int x,int y,int map)
  {
	int idx = -1;
    x = wrapColumn(x, 0);
    y = wrapRow(y, 0);

    for (int i = 0; i < eventMap.length; i++) {
      if (eventMap[i][0] != 1) continue; // disabled event
      if (eventMap[i][1] != x) continue; // not the x
      if (eventMap[i][2] != y) continue; // not the y
      if (eventMap[i][3] != map) continue;
        idx = i;
        break;
    }
    return idx;
  }

  /**
   * The low 6 bits are the event type. Bit 0x40 suppresses the tile entirely.
   */
  public void handleTileEvent(int tile)
  {
    int kind = tile & 63;

	if ((tile & 0x40) != 0) return;
	if (kind == 0x5 || kind == 0x6
	   || kind == 0x9 || kind == 0x1e || kind == 0x1f || kind == 0x22 || kind == 0x23 || kind == 0x24)
	{
      // warp tile: move the player to the linked destination
      if (kind == 0x9 || kind == 0x1f) {
        // For these two tile types, the position before the warp is kept in state[6..8].
        state[6] = playerStats[18];
        state[7] = playerStats[19];
        state[8] = playerStats[20];
      }

      int warp = -1;

      for (int i = 0; i < warpTable.length; i++) {
        if (warpTable[i][0] != playerStats[18]) continue;
        if (warpTable[i][1] != playerStats[19]) continue;
        if (warpTable[i][2] != playerStats[20])  continue;

        warp=i;

        break;
      }

      if (warp != -1) {
        // Pauses three times for 200 ms before the warp; the fourth pass does not sleep.
        for (int i = 0; i < 4; i ++) {
          if (i != 3) {
          	midlet.delay(200);
          }
        }

        // The map is reloaded only when the destination is on another map.
        if (playerStats[20] != warpTable[warp][5])
        loadMap(warpTable[warp][5]);

        if (warpTable[warp][5] == 4) {
	      for (int t=0; t < escData.length; t++) {
          if (escData[t][4] == 4
              && escData[t][8] >= 100
              && warpTable[warp][3] >= escData[t][0]
              && warpTable[warp][4] >= escData[t][1]
              && warpTable[warp][3] <= escData[t][2]
              && warpTable[warp][4] <= escData[t][3] ) {
            // Packs bytes 5, 6 and 7 into one 24-bit value. Bytes 6 and 7 must be 0..127, because
            // a negative byte sign-extends over the higher fields.
            playerStats[ 520+escData[t][8]-100] = (escData[t][5]<<16) | (escData[t][6] << 8) | escData[t][7];
		    break;
          }
		  }
        }

        playerStats[18] = warpTable[warp][3];
        playerStats[19] = warpTable[warp][4];
        playerStats[20] = warpTable[warp][5];

        redraw = true;
        // Resets the step counter so the next step rolls a fresh encounter threshold.
        state[17]=-1;
      }

      flushScreen();
      return;
	}

    flushScreen();
    // count steps towards the next random encounter
    state[17]++;
    if (state[17] == 0) {
      // Rolls the step threshold as the sum of two rolls plus one, with wider rolls on map 0 than
      // on other maps. It is rolled only on the step where the counter passes from -1 to 0.
      state[18] = randomInt((playerStats[20] == 0 ? 6 : 4) + 1) + randomInt((playerStats[20] == 0 ? 6 : 4) + 1) + 1;
    }
    else if (state[17] >= state[18]) {
      // Frees memory before allocating the enemy group.
      System.gc();
      enemies = spawnEncounter(playerStats[18], playerStats[19], playerStats[20]);
      if (enemies != null) {
        // In debug mode the battle is skipped, but the counter and threshold are still reset.
        if (!debugMode) startBattle(3, true, false);
        enemies = null;
      }
      state[18] = 0;
      state[17] = -1;
    }
  }

  public void applyItemEffect(int item) {
    switch (itemTable[item][3]) {
      case 1:
        battleModifiers[0] = 1;
        break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
        // Effect types 2..13 add column 4 to battleModifiers at the same index as the type.
        battleModifiers[2 + itemTable[item][3] - 2] += itemTable[item][4];
        break;
      default:
        break;
    }
  }

  /**
   * Clears all 15 entries first, so effects from the previous equipment do not stack.
   */
  public void computeBattleModifiers() {
    for (int i = 0; i < battleModifiers.length; i++) {
      battleModifiers[i] = 0;
    }
    battleModifiers[1] = playerStats[5];
    battleModifiers[2] = playerStats[6];
    battleModifiers[3] = playerStats[7];
    battleModifiers[4] = playerStats[8];
    // weapon adds to attack
    if (playerStats[9] > 0) {
      int item = playerStats[40 + playerStats[9] - 1];
      battleModifiers[2] += itemTable[item][2];
      applyItemEffect(item);
    }
    // armour pieces add to defence
    for (int k = 0; k < 4; k++) {
      if (playerStats[10 + k] > 0) {
        int item = playerStats[40 + playerStats[10 + k] - 1];
        battleModifiers[3] += itemTable[item][2];
        applyItemEffect(item);
      }
    }
  }

  /**
   * Returns a copy without the row at index, or null when the array is empty.
   */
  public int[][] removeEnemy(int index, int absIndex, int[][] enemies) {
	  int cnt = enemies.length;
	  int[][] ret = null;
	  int found=absIndex;

	  if (found == -1) {
        // turnOrder holds array index + 1 per absolute slot. When absIndex is -1, this finds the
        // slot of the enemy being removed.
        for (int i=0;i< turnOrder.length; i++) if (turnOrder[i] == index + 1) { found = i; break; }
	  }
	  if (cnt > 0) {
		  ret = new int[cnt-1][enemies[0].length];

		  for (int i=0,j=0;i< cnt; i++) {
		     if (i == index) continue; // don't copy the removed enemy
		     for (int k=0;k< enemies[i].length;k++)
		    	ret[j][k] = enemies[i][k];
		     j++;
		  }
	  }
	  // update the absolute enemy indexes
	  for (int i=0;i< turnOrder.length; i++) {
		  if (turnOrder[i] > index ) // shift all indexes down by 1
		    turnOrder[i]--;
	  }
	  turnOrder[found] = -1;
	  return ret;
  }

  /**
   * Returns -1 when the player is defeated, otherwise 0.
   */
  public int enemyTurn(Graphics g, int enemyIndex, int absIndex) {
	int result = 0,damage,spell,dmg;

    if (enemyIndex >= 0 && turnOrder[absIndex] >= 0) { // just check the validity
      int nextMove = chooseEnemyAction(enemyIndex, enemies[enemyIndex]);
      if (nextMove == 0) {
    	  showMessage(g,monsterNames[enemies[enemyIndex][0]+1],"逃走了","");
          enemies = removeEnemy(enemyIndex, absIndex, enemies);
          // state[16] counts the enemies still present.
          state[16]--; // Decrease number of monsters in array
          if (state[16] > 0) drawEnemies(g, enemies, -1, -1);
      }
      else if (nextMove == 1) {
    	damage = calcDamage(enemies[enemyIndex][6], battleModifiers[3]);
    	if (debugMode) damage = 0;
	    if (damage == 0) {
	    	drawMessageBox(g,"","","");
	    	flashScreen(70,30);
	        showMessage(g,monsterNames[enemies[enemyIndex][0]+1],"的攻击!","攻击无效");
	    }
	    else {
	    	drawMessageBox(g,"","","");
	    	flashScreen(70,30); midlet.delay(100);

    		showMessage(g,monsterNames[enemies[enemyIndex][0]+1],"的攻击!","艾利的生命降低"+damage);
          // The product is nonzero only when all four rolls are nonzero, so defence grows rarely.
          playerStats[7]+=(randomInt(2)*randomInt(2)*randomInt(2)*randomInt(2));

          playerStats[2] -= damage;
          if (playerStats[2] <0) playerStats[2]=0;
	    }
      }
      else {
          spell = nextMove - 2;
	      // 0 means not enough magic, a positive value is damage, and a negative value heals the
	      // enemy.
	      int spellResult = castEnemySpell(enemyIndex, enemies[enemyIndex][21 + spell]);
	      if (spellResult == 0) {
	    	  showMessage(g,monsterNames[enemies[enemyIndex][0]+1]+"魔力不足","无法施放魔法","");
	      }
	      else if (spellResult > 0) {
	          dmg = computeMonsterDamage(spellResult, enemies[enemyIndex][21 + spell] & 0xff);
	    	  if (debugMode) dmg = 0;
  	          drawMessageBox(g,"","","");
  	          flashScreen(70,30); midlet.delay(100);
  	          showMessage(g,monsterNames[enemies[enemyIndex][0]+1]+"的","魔法","降低生命"+dmg);
  	          playerStats[5]+=(randomInt(2)*randomInt(2)*randomInt(2)*randomInt(2));
  	          playerStats[2] -= dmg;
  	          if (playerStats[2] <0) playerStats[2]=0;
	      }
	      else if (spellResult < 0) {
	          // healing spell: restore the enemy's HP up to its maximum
	          enemies[enemyIndex][2] -= spellResult;
	          if (enemies[enemyIndex][2] > enemies[enemyIndex][1]) enemies[enemyIndex][2] = enemies[enemyIndex][1];
	          showMessage(g,monsterNames[enemies[enemyIndex][0]+1]+"是","生命值恢复","");
          }
      }
      if (playerStats[2] == 0) {
          heroSurvived=false;
          showMessage(g,"艾利因敌人顽固","的进攻","已经筋疲力尽");
          if (playerStats[15] >= 0) {
            // Non-negative gold is halved. Negative gold is a debt and doubles instead.
            playerStats[15] /= 2;

            showMessage(g,"黄金的一半","已被抢走","....");
          }
          else {
            playerStats[15] *= 2;
            showMessage(g,"欠款增加2倍","已经筋疲力尽","");
          }

          // return to the saved position
          playerStats[18] = playerStats[30];
          playerStats[19] = playerStats[31];
          playerStats[20] = playerStats[32];
          loadMap(playerStats[20]);

          result=-1;
      }
      return result;
    }

    return result;
  }

  /**
   * Each of count passes highlights idx for 100 ms, then redraws the row without it.
   */
  public void flashEnemy(Graphics g, int[][] enemies, int left, int idx, int count) {
	    for (int i=0; i< count; i++) {
	      drawEnemies(g, enemies, left, idx);
	      flushScreen();
	      midlet.delay(100);
	      drawEnemies(g, enemies, left, -1); // turn off flash
	      flushScreen();
	    }
	  }

    // Lets the player pick fight, magic, item or escape until an action ends the turn.
    public void playerTurn(Graphics graphics) {
        int choice = 0;
        while (this.playerStats[2] > 0 && this.state[16] > 0 && !this.escaped) {
            int column = choice % 2;
            int row = choice / 2;
            while (true) {
                System.gc();
                // The command panel's top edge is three text lines plus 10 pixels above the bottom
                // of the screen. The cursor and the labels below are placed relative to it.
                int top = this.state[1] - this.state[21] * 3 - 10;
                drawEnemies(graphics, this.enemies, -1, -1);
                drawBox(graphics, 71, top + 3, 106, this.state[21] * 3 + 7);
                // The cursor's column and row come from choice, so after a submenu is cancelled
                // the command panel reopens on the last command.
                drawRightArrow(graphics, 52 + 45 * column + 11 + 8 + 8, top + 8 + 28 * row + 5 + 3);
                graphics.setColor(0, 0, 0);
                // The font is a small, plain, proportional face. Anchor 20 is TOP | LEFT.
                graphics.setFont(Font.getFont(64, 0, 8));
                graphics.drawString("\u6218\u6597     \u9b54\u6cd5", 88, top + 4 + 2 + 7 - 1, 20);
                graphics.drawString("\u9053\u5177     \u9003\u8d70", 88, top + 4 + this.state[21] - 5 + 5 + 7 + 10 - 2 + 2, 20);
                drawBox(graphics, -1, top + 3, 77, this.state[21] * 3 + 7);
                graphics.setColor(0, 0, 0);
                graphics.drawString("\u751f\u547d" + this.playerStats[2], 5, top + 6 + 3, 20);
                graphics.drawString("\u9b54\u6cd5" + this.playerStats[4], 5, top + 6 + this.state[21] + 3, 20);
                graphics.drawString("\u7b49\u7ea7" + this.playerStats[0], 5, top + 6 + 2 * this.state[21] + 3, 20);
                flushScreen();
                int key = pollKeys();
                // Bit 0x10000 confirms the highlighted command. Bits 0x8000 and 0x1000 toggle the
                // row. Bits 0x4000 and 0x2000 toggle the column.
                if ((key & 0x10000) != 0) {
                    choice = row * 2 + column;
                    // The background is repainted so the command panel does not stay behind the
                    // messages that follow.
                    switch (this.loadedMap) {
                        case 0:
                            drawTiles(graphics, 0);
                            break;
                        case 1:
                            drawTiles(graphics, 28);
                            break;
                        case 2:
                        case 3:
                            drawTiles(graphics, 14);
                            break;
                        case 4:
                            drawBlackBackground(graphics);
                            break;
                        default:
                            break;
                    }
                    if (choice == 0) {
                        // When battleModifiers[0] is positive, the hero hits every enemy and no target
                        // is picked.
                        if (this.battleModifiers[0] > 0) {
                            showMessage(graphics, "\u827e\u5229\u7684", "\u5168\u4f53\u653b\u51fb!", "");
                            // Enemies are visited from the last to the first. Removing a defeated
                            // enemy then never shifts an enemy that has not been hit yet.
                            for (int target = this.enemies.length - 1; target >= 0; target--) {
                                int damage;
                                if (this.debugMode) {
                                    damage = 100 * calcDamage(1, this.enemies[target]);
                                } else {
                                    damage = calcDamage(1, this.enemies[target]);
                                }
                                flashEnemy(graphics, this.enemies, -1, target, 2);
                                showMessage(graphics, "\u5168\u4f53\u653b\u51fb!",
                                        new StringBuffer().append(this.monsterNames[this.enemies[target][0] + 1]).append("").toString(),
                                        new StringBuffer().append("\u751f\u547d\u964d\u4f4e").append(damage).toString());
                                // This stat grows only when all four random(2) rolls are nonzero.
                                this.playerStats[6] += randomInt(2) * randomInt(2) * randomInt(2) * randomInt(2);
                                // Damage is taken off current life, enemies[][2]. Reaching zero or
                                // below removes the enemy and lowers the count in state[16].
                                this.enemies[target][2] -= damage;
                                if (this.enemies[target][2] <= 0) {
                                    defeatEnemy(graphics, target);
                                    this.enemies = removeEnemy(target, -1, this.enemies);
                                    this.state[16]--;
                                    drawEnemies(graphics, this.enemies, -1, -1);
                                    flushScreen();
                                }
                            }
                            return;
                        }
                        int selected = -1;
                        int cursor = 0;
                        // A single enemy is targeted at once, without showing the picker.
                        if (this.enemies.length != 1) {
                            while (true) {
                                drawEnemies(graphics, this.enemies, cursor, -1);
                                graphics.setColor(16777024);
                                graphics.drawImage(this.cancelImage, 5, this.state[1] - this.state[21] * 5, 20);
                                flushScreen();
                                int targetKey = pollKeys();
                                if ((targetKey & 0x10000) != 0) {
                                    selected = cursor;
                                    break;
                                }
                                // Bit 0x8000 cancels targeting. selected stays -1, so control goes
                                // back to the command menu and the turn is not used.
                                if ((targetKey & 0x8000) != 0) {
                                    break;
                                }
                                if ((targetKey & 0x4000) != 0) {
                                    // Bit 0x4000 moves the target forward and 0x2000 moves it
                                    // back. Both wrap at the ends of the enemy list.
                                    cursor = cursor == this.enemies.length - 1 ? 0 : cursor + 1;
                                    continue;
                                }
                                if ((targetKey & 0x2000) != 0) {
                                    cursor = cursor == 0 ? this.enemies.length - 1 : cursor - 1;
                                }
                            }
                        } else {
                            selected = 0;
                        }
                        if (selected != -1) {
                            int damage;
                            if (this.debugMode) {
                                // selected only ever takes the value of cursor, so the cursor
                                // index is the chosen target here.
                                damage = 100 * calcDamage(1, this.enemies[cursor]);
                            } else {
                                damage = calcDamage(1, this.enemies[cursor]);
                            }
                            flashEnemy(graphics, this.enemies, -1, cursor, 2);
                            showMessage(graphics, "\u827e\u5229\u7684\u653b\u51fb!",
                                    new StringBuffer().append(this.monsterNames[this.enemies[cursor][0] + 1]).append("\u7684\u751f\u547d").toString(),
                                    new StringBuffer().append("\u964d\u4f4e").append(damage).toString());
                            this.enemies[cursor][2] -= damage;
                            if (this.enemies[cursor][2] <= 0) {
                                defeatEnemy(graphics, cursor);
                                this.enemies = removeEnemy(cursor, -1, this.enemies);
                                this.state[16]--;
                                drawEnemies(graphics, this.enemies, -1, -1);
                                flushScreen();
                            }
                            return;
                        }
                        break;
                    }
                    if (choice == 1) {
                        int magic = runSpellMenu(graphics, 2);
                        if (magic > 0) {
                            // The call with false only checks for enough magic. The call with true
                            // then yields the spell's power. A result of -1 means there is not
                            // enough magic, and the turn is not used.
                            if (castSpell(magic, false) != -1) {
                                int power = castSpell(magic, true);
                                // Like the all-out attack, this loop runs from the last enemy
                                // backwards because defeated enemies are removed in place.
                                for (int target = this.enemies.length - 1; target >= 0; target--) {
                                    // The spell id is masked to 0..255. The menu slot indexes into
                                    // playerStats, starting at entry 21.
                                    int spellId = this.playerStats[21 + this.spellSlots[magic] - 1] & 0xff;
                                    int damage = reduceDamage(power, spellId,
                                            new int[]{this.enemies[target][14], this.enemies[target][15], this.enemies[target][16],
                                                    this.enemies[target][17], this.enemies[target][18], this.enemies[target][19], 0, 0, 0, 0});
                                    if (this.debugMode) {
                                        damage = 100 * damage;
                                    }
                                    // A result of zero or less is reported as having no effect,
                                    // and the enemy's life is left as it is.
                                    if (damage > 0) {
                                        flashEnemy(graphics, this.enemies, -1, target, 2);
                                        showMessage(graphics,
                                                new StringBuffer().append("\u5bf9").append(this.monsterNames[this.enemies[target][0] + 1]).toString(),
                                                new StringBuffer().append(" \u53d1\u52a8 ").append(getSpellName(spellId)).toString(),
                                                new StringBuffer().append("\u964d\u4f4e\u751f\u547d").append(damage).toString());
                                        this.enemies[target][2] -= damage;
                                        if (this.enemies[target][2] <= 0) {
                                            defeatEnemy(graphics, target);
                                            this.enemies = removeEnemy(target, -1, this.enemies);
                                            this.state[16]--;
                                            drawEnemies(graphics, this.enemies, -1, -1);
                                            flushScreen();
                                        }
                                    } else {
                                        showMessage(graphics, this.monsterNames[this.enemies[target][0] + 1], "\u5bf9\u8fd9\u4e2a\u9b54\u6cd5",
                                                "\u65e0\u6548\u679c\u663e\u8457\uff1f");
                                    }
                                }
                                return;
                            }
                            showMessage(graphics, "\u9b54\u529b\u4e0d\u8db3", "", "");
                            break;
                        }
                        // A result of -1 ends the turn. Any other non-positive result goes back to
                        // the command menu.
                        if (magic == -1) {
                            return;
                        }
                        break;
                    }
                    if (choice == 2) {
                        // A positive result from runItemMenu means an item was used. Buffered key
                        // presses are then dropped so they do not carry into the next actor's
                        // turn.
                        if (runItemMenu(graphics, true) > 0) {
                            computeBattleModifiers();
                            return;
                        }
                        break;
                    }
                    if (choice == 3) {
                        // A battle that forbids escape still uses up the turn when escape is
                        // attempted.
                        if (!this.canEscape) {
                            showMessage(graphics, "\u597d\u50cf\u662f\u65e0\u6cd5", "\u9003\u8131\u7684\u60c5\u51b5\u3002", "");
                            return;
                        }
                        // Escape fails only when the roll is exactly 3. On success, escaped ends
                        // both this loop and the battle loop.
                        if (randomInt(6) != 3) {
                            this.escaped = true;
                            break;
                        }
                        showMessage(graphics, "\u9003\u8d70\u5931\u8d25!", "", "");
                        return;
                    }
                    break;
                }
                // Any key without a confirm, row or column bit just redraws the menu.
                if ((key & 0x8000) == 0 && (key & 0x1000) == 0) {
                    if ((key & 0x4000) == 0 && (key & 0x2000) == 0) {
                        continue;
                    }
                    column = column == 0 ? 1 : 0;
                    continue;
                }
                row = row == 0 ? 1 : 0;
            }
        }
    }

    /**
     * The repaint is forced right away, so the screen matches the off-screen drawing before the
     * next blocking key read.
     */
    public void flushScreen() {
        repaint();
        serviceRepaints();
    }

    // Orders the hero and the enemies by speed plus a random roll; the hero is actor 0.
    public void computeTurnOrder(int[] hero, int[][] foes) {
        this.turnRanks = null;
        System.gc();
        this.turnRanks = new int[1 + foes.length];
        // turnOrder and initiativeRolls hold four entries, so a battle has at most three enemies.
        // Unused slots stay -1.
        for (int i = 0; i < this.turnOrder.length; i++) {
            this.turnOrder[i] = -1;
        }
        this.initiativeRolls[0] = randomInt(this.battleModifiers[4] / 5 + 3);
        for (int i = 0; i < foes.length; i++) {
            this.initiativeRolls[i + 1] = randomInt(foes[i][8] / 5 + 3);
        }
        int faster = 0;
        for (int foe = 0; foe < foes.length; foe++) {
            if (foes[foe][8] + this.initiativeRolls[foe + 1] > this.battleModifiers[4] + this.initiativeRolls[0]) {
                faster++;
            }
        }
        this.turnRanks[0] = faster;
        for (int foe = 0; foe < foes.length; foe++) {
            int rank = 0;
            for (int other = 0; other < foes.length; other++) {
                if (other != foe && foes[other][8] + this.initiativeRolls[other + 1] > foes[foe][8] + this.initiativeRolls[foe + 1]) {
                    rank++;
                }
            }
            if (this.battleModifiers[4] + this.initiativeRolls[0] > foes[foe][8] + this.initiativeRolls[foe + 1]) {
                rank++;
            }
            this.turnRanks[foe + 1] = rank;
        }
        int slot = 0;
        // Ranks never reach the actor count, so every actor gets exactly one slot even when rank
        // values are skipped because of ties.
        for (int rank = 0; rank < this.turnRanks.length; rank++) {
            for (int actor = 0; actor < this.turnRanks.length; actor++) {
                if (this.turnRanks[actor] == rank) {
                    this.turnOrder[slot] = actor;
                    slot++;
                }
            }
        }
    }

    public void startBattle(int battleId, boolean canEscape, boolean skipRefresh) {
        System.gc();
        this.showStatus = false;
        this.statusHidden = true;
        this.canEscape = canEscape;
        this.heroSurvived = true;
        // The living-enemy count starts at the full enemy list. Victory is when it drops to zero.
        this.state[16] = this.enemies.length;
        this.bannerShown = true;
        computeBattleModifiers();
        this.redraw = true;
        Graphics graphics = this.bannerImage.getGraphics();
        this.escaped = false;
        switch (this.loadedMap) {
            case 0:
                drawTiles(graphics, 0);
                break;
            case 1:
                drawTiles(graphics, 28);
                break;
            case 2:
            case 3:
                drawTiles(graphics, 14);
                break;
            case 4:
                drawBlackBackground(graphics);
                break;
            default:
                break;
        }
        drawEnemies(graphics, this.enemies, -1, -1);
        // Only one to three enemies are announced. Any other count shows no message.
        switch (this.state[16]) {
            case 1:
                showMessage(graphics,
                        new StringBuffer().append("\u51fa\u73b0").append(this.monsterNames[this.enemies[0][0] + 1]).append("!").toString(),
                        "", "");
                break;
            case 2:
                showMessage(graphics, new StringBuffer().append("\u51fa\u73b0").append(this.monsterNames[this.enemies[0][0] + 1]).toString(),
                        new StringBuffer().append("\u51fa\u73b0").append(this.monsterNames[this.enemies[1][0] + 1]).toString(), "");
                break;
            case 3:
                showMessage(graphics, new StringBuffer().append("\u51fa\u73b0").append(this.monsterNames[this.enemies[0][0] + 1]).toString(),
                        new StringBuffer().append("\u51fa\u73b0").append(this.monsterNames[this.enemies[1][0] + 1]).toString(),
                        new StringBuffer().append("\u51fa\u73b0").append(this.monsterNames[this.enemies[2][0] + 1]).toString());
                break;
            default:
                break;
        }
        int round = 0;
        while (this.playerStats[2] > 0 && this.state[16] > 0 && !this.escaped) {
            System.gc();
            // Turn order is rolled again every round, so initiative changes from round to round.
            computeTurnOrder(this.battleModifiers, this.enemies);
            // Regeneration starts only from the second round on. Each gain is capped at the
            // matching maximum: life at playerStats[1], magic at playerStats[3], enemy life at
            // enemies[][1].
            if (round > 0) {
                if (this.battleModifiers[11] > 0) {
                    this.playerStats[2] += this.battleModifiers[11];
                    if (this.playerStats[2] > this.playerStats[1]) {
                        this.playerStats[2] = this.playerStats[1];
                    }
                    showMessage(graphics, "\u827e\u5229\u7684", "\u751f\u547d\u503c\u56de\u590d\u3002", "");
                }
                if (this.battleModifiers[12] > 0) {
                    this.playerStats[4] += this.battleModifiers[12];
                    if (this.playerStats[4] > this.playerStats[3]) {
                        this.playerStats[4] = this.playerStats[3];
                    }
                    showMessage(graphics, "\u827e\u5229\u7684", "\u9b54\u529b\u56de\u590d\u3002", "");
                }
                for (int foe = 0; foe < this.state[16]; foe++) {
                    if (this.enemies[foe][20] > 0) {
                        this.enemies[foe][2] += this.enemies[foe][20];
                        if (this.enemies[foe][2] > this.enemies[foe][1]) {
                            this.enemies[foe][2] = this.enemies[foe][1];
                        }
                    }
                }
            }
            round++;
            int actors = this.enemies.length + 1;
            // The end conditions are checked before each actor, so a battle can stop partway
            // through a round.
            for (int turn = 0; turn < actors && this.playerStats[2] > 0 && this.state[16] > 0 && !this.escaped; turn++) {
                // Actor 0 is the hero, and enemy i is actor i+1.
                int foe = this.turnOrder[turn] - 1;
                if (foe == -1) {
                    playerTurn(graphics);
                } else {
                    drawEnemies(graphics, this.enemies, -1, -1);
                    // A return of -1 from enemyTurn, or a cleared heroSurvived, ends the round
                    // early.
                    if (enemyTurn(graphics, foe, turn) == -1 || !this.heroSurvived) {
                        break;
                    }
                }
            }
        }
        // The hero always leaves a battle with at least 1 life, even after losing.
        if (this.playerStats[2] <= 0) {
            this.playerStats[2] = 1;
        }
        this.midlet.delay(100);
        this.bannerShown = false;
        this.statusHidden = false;
        if (!skipRefresh) {
            flushScreen();
        }
        this.state[11] = 65536;
        System.gc();
    }

    public int showMenu(Graphics graphics, int selected) {
        this.confirmed = true;
        this.cancelPressed = false;
        // The menu is a 2-row by 3-column grid. The result row*3+column is in the range 0..5.
        int column = selected % 3;
        int row = selected / 3;
        int key = 0;
        while (true) {
            System.gc();
            graphics.drawImage(this.mapBuffer, 0 - (this.state[0] - this.state[0]) / 2 - 20, 0 - (this.state[0] - this.state[1]) / 2 - 45, 20);
            drawIcon(graphics, this.state[20] - 2 + this.state[15] / 2, this.state[0] / 2 - 10, this.state[1] / 2 - 30);
            drawStatusBar(graphics);
            drawMenu(graphics, 0, 0, column, row);
            flushScreen();
            // When an exit is requested from outside, no key is read and the menu closes with the
            // result 5.
            if (!this.cancelPressed) {
                key = pollKeys();
            }
            if (this.cancelPressed) {
                this.confirmed = false;
                break;
            }
            if ((key & 0x10000) != 0) {
                break;
            }
            if ((key & 0x8000) != 0) {
                row = row == 0 ? 1 : 0;
                continue;
            }
            if ((key & 0x4000) != 0) {
                column = column != 2 ? column + 1 : 0;
                continue;
            }
            if ((key & 0x2000) != 0) {
                column = column != 0 ? column - 1 : 0;
                continue;
            }
            if ((key & 0x1000) != 0) {
                row = row == 0 ? 1 : 0;
            }
        }
        if (this.cancelPressed) {
            System.out.println("ready4");
            return 5;
        }
        return row * 3 + column;
    }

    /**
     * This blocks until a key is pressed and returns that key, so every message waits for the
     * player.
     */
    public int showMessage(Graphics graphics, String line1, String line2, String line3) {
        drawMessageBox(graphics, line1, line2, line3);
        return pollKeys();
    }

    public void drawMessageBox(Graphics graphics, String line1, String line2, String line3) {
        graphics.setFont(this.font);
        int width = this.state[4] * 9;
        int left = (this.state[0] - width - 8) / 2 + (this.state[4] * 10 - this.state[0]) / 2 - 3;
        int bottom = (this.state[1] - this.state[21] * 10) / 2 + this.state[21] * 10 + 22;
        graphics.setColor(0);
        drawBox(graphics, left, bottom - 54 - 8, width + 69, 54);
        graphics.setColor(0, 0, 0);
        graphics.drawString(line1, left + 4, bottom - 4 - this.state[21] * 3, 20);
        // A null second or third line is skipped. The first line is always drawn.
        if (line2 != null) {
            graphics.drawString(line2, left + 4, bottom - 4 - this.state[21] * 2, 20);
        }
        if (line3 != null) {
            graphics.drawString(line3, left + 4, bottom - 4 - this.state[21], 20);
        }
        flushScreen();
    }

    public void drawBlackBackground(Graphics graphics) {
        graphics.setColor(0);
        // Only a 176x135 area is blacked out. Anything outside it is left as it was.
        graphics.fillRect(0, 0, 176, 135);
    }

    public void drawTiles(Graphics graphics, int tile) {
        // A 9x11 grid of 20-pixel tiles covers 180x220 pixels.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 11; y++) {
                graphics.drawImage(this.tiles[tile], x * 20, y * 20, 20);
            }
        }
    }

    // Draws the background and the enemies; highlighted gets a frame, hidden is left out.
    public void drawEnemies(Graphics graphics, int[][] foes, int highlighted, int hidden) {
        switch (this.loadedMap) {
            case 0:
                drawTiles(graphics, 0);
                break;
            case 1:
                drawTiles(graphics, 28);
                break;
            case 2:
            case 3:
                drawTiles(graphics, 14);
                break;
            case 4:
                drawBlackBackground(graphics);
                break;
            default:
                break;
        }
        if (foes != null && foes.length != 0) {
            int[] positions = new int[foes.length];
            int totalWidth = 0;
            for (int foe = 0; foe < foes.length; foe++) {
                // Monster images are loaded the first time they are needed and then kept in
                // monsterImages.
                if (this.monsterImages[foes[foe][0]] == null) {
                    loadSprite(foes[foe][0]);
                }
                totalWidth += this.monsterImages[foes[foe][0]].getWidth();
            }
            // When the enemies fit, they are centered side by side. With a 176-pixel screen and
            // widths 40, 50 and 40, the x positions are 23, 63 and 113.
            if (totalWidth <= this.state[0]) {
                positions[0] = (this.state[0] - totalWidth) / 2;
                for (int foe = 1; foe < foes.length; foe++) {
                    positions[foe] = positions[foe - 1] + this.monsterImages[foes[foe - 1][0]].getWidth();
                }
            } else {
                // When they don't fit, the first enemy is placed at the left edge and the last is
                // right-aligned. With three enemies, the middle one is centered between the
                // centers of the other two. For widths of 70 each, the positions are 0, 53 and
                // 106.
                positions[0] = 0;
                positions[positions.length - 1] = this.state[0] - this.monsterImages[foes[positions.length - 1][0]].getWidth();
                if (positions.length == 3) {
                    positions[1] = (this.monsterImages[foes[0][0]].getWidth() / 2 + this.state[0] - this.monsterImages[foes[2][0]].getWidth() / 2) / 2
                            - this.monsterImages[foes[1][0]].getWidth() / 2;
                }
            }
            // Enemies are drawn from last to first, each raised 4 pixels per index, so lower-index
            // enemies overlap the ones behind them.
            for (int foe = foes.length - 1; foe >= 0; foe--) {
                int y = this.state[1] - this.state[21] * 3 - 8 - this.monsterImages[foes[foe][0]].getHeight();
                if (hidden != foe) {
                    graphics.drawImage(this.monsterImages[foes[foe][0]], positions[foe], y - foe * 4 - 43, 20);
                }
            }
            // The highlighted enemy is drawn again on a dark fill with a light frame, so it
            // appears above any overlapping enemy.
            if (highlighted >= 0) {
                int y = this.state[1] - this.state[21] * 3 - 8 - this.monsterImages[foes[highlighted][0]].getHeight();
                graphics.setColor(2631720);
                graphics.fillRect(positions[highlighted] - 1, y - highlighted * 4 - 44, this.monsterImages[foes[highlighted][0]].getWidth() + 2,
                        this.monsterImages[foes[highlighted][0]].getHeight() + 2);
                graphics.drawImage(this.monsterImages[foes[highlighted][0]], positions[highlighted], y - highlighted * 4 - 43, 20);
                graphics.setColor(16777056);
                graphics.drawRect(positions[highlighted] - 1, y - highlighted * 4 - 44, this.monsterImages[foes[highlighted][0]].getWidth() + 2,
                        this.monsterImages[foes[highlighted][0]].getHeight() + 2);
            }
            System.gc();
            return;
        }
    }

    public void drawStatusBar(Graphics graphics) {
        graphics.drawImage(this.lifeImage, 0, 165, 20);
        graphics.setColor(255, 0, 0);
        graphics.drawString(new StringBuffer().append("").append(this.playerStats[2]).toString(), 36, 172, 20);
        graphics.setColor(0, 0, 255);
        // Anchor 16 | 4 is TOP | LEFT, the same as 20.
        graphics.drawString(new StringBuffer().append("").append(this.playerStats[4]).toString(), 119, 172, 16 | 4);
        graphics.setColor(0, 255, 0);
        graphics.drawString(new StringBuffer().append("").append(this.playerStats[0]).toString(), 36, 190, 20);
    }

    public void drawBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setFont(this.font);
        graphics.setColor(163, 160, 248);
        // The fill is inset, and two white rectangles offset by one pixel form a border with
        // clipped corners.
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(x + 1, y + 2, width - 2, height - 4);
        graphics.drawRect(x + 2, y + 1, width - 4, height - 2);
    }

    public void drawMenu(Graphics graphics, int x, int y, int column, int row) {
        int extra = this.state[4] * 7 / 2 + 6;
        drawBox(graphics, x + 9, y, this.state[4] * 11 / 2 + extra + 3, this.state[21] * 2 + 8);
        drawBox(graphics, x + 9, y + this.state[21] * 2 + 8, this.state[4] * 11 / 2 + extra + 3, this.state[21] + 8);
        if (column != -1 && row != -1) {
            // Each menu column is three character widths apart, and each row is one line height
            // apart.
            drawRightArrow(graphics, x + 10 + this.state[4] * 3 * column + 6, y + 7 + this.state[21] * row);
        }
        graphics.setColor(0, 0, 0);
        graphics.drawString(" \u884c\u52a8   \u9b54\u6cd5   \u9053\u5177", x + 9 + 13, y + 4, 20);
        graphics.drawString(" \u8bc4\u4ef7   \u72b6\u6001   \u8fd4\u56de", x + 9 + 13, y + 4 + this.state[21], 20);
        graphics.drawString(new StringBuffer().append("").append(this.playerStats[15]).append(" \u91d1\u5e01").toString(), x + 14,
                y + this.state[21] * 2 + 13, 20);
    }

    // Wraps a column index around the width of the current map.
    public int wrapColumn(int column, int offset) {
        return (column + offset + this.mapData[this.playerStats[20]][0].length) % this.mapData[this.playerStats[20]][0].length;
    }

    // Wraps a row index around the height of the current map.
    public int wrapRow(int row, int offset) {
        // The map height is added before the modulo, so row 0 with offset -1 wraps to the last
        // row.
        return (row + offset + this.mapData[this.playerStats[20]].length) % this.mapData[this.playerStats[20]].length;
    }
    
    public void drawDropConfirm(Graphics graphics, int lastPage, int page, int row, int x, int y, int action, int confirmY, int choice)
    {
        // The item menu is drawn first so this smaller panel appears on top of it.
        drawItemMenu(graphics, lastPage, page, row, x, y, action); // 重画前一个菜单
        // Panel height is two text rows plus 8 pixels of margin; with state[21] at 13 that is 34.
        drawBox(graphics, x, confirmY, (state[4] * 7) / 2 + 8, state[21] * 2 + 8); // 绘制对话框
        graphics.drawString("返回", x + 10, confirmY + 4, 20);
        graphics.drawString("扔掉", x + 10, confirmY + 4 + state[21], 20);
        drawRightArrow(graphics, x + 3, confirmY + 9 + choice * 18); // 三角箭头
    }
        
    public int confirmYesNo(Graphics graphics, int x, int y)
    {
        byte cur = 0;
        
        y += 24;
        while (true) {
            drawBox(graphics, x, y, (state[4] * 7) / 2 + 8, state[21] * 2 + 8); // 绘制对话框
            graphics.setColor(0, 0, 0);
            graphics.drawString("是的", x + 10, y + 4, 20);
            graphics.drawString("不", x + 10, y + 4 + state[21], 20);
            drawRightArrow(graphics, x + 4, y + 7 + cur * state[21]); // 三角箭头
            flushScreen(); // 刷新画板
            // Redraws and waits until a key arrives; either of the first two codes toggles the
            // cursor, 65536 returns it (0 for "是的", 1 for "不"), and any other key is ignored.
            switch (pollKeys()) // 等待按键输入
            {
                case 4096:
                case 32768:
                    cur = (byte)(cur == 0 ? 1 : 0);
                    break;
                case 65536:
                    return cur;
            }
        }
    }

    public  void drawItemMenu(Graphics graphics, int lastPage, int page, int row, int x, int y, int action)
    {
        drawItemList(graphics, lastPage, page, row); // 绘制一览
        drawBox(graphics, x, y, (state[4] * 7) / 2 + 8, state[21] * 4 + 8); // 绘制对话框
        graphics.drawString("使用", x + 10, y + 4, 20);
        graphics.drawString("装备", x + 10, y + 4 + state[21], 20);
        graphics.drawString("扔掉", x + 10, y + 4 + state[21] * 2, 20);
        graphics.drawString("返回", x + 10, y + 4 + state[21] * 3, 20);
        drawRightArrow(graphics, x + 4, y + 7 + action * state[21]); // 三角箭头
    }
    
    public void drawItemList(Graphics graphics, int lastPage, int page, int row) {
        graphics.drawImage(backgroundImage, 0, 0, 20); // 绘制背景
        graphics.setColor(0, 0, 0);                    // 设置色彩为黑色
        // page and lastPage are zero-based, so one is added for display.
        graphics.drawString("道具一览(" + (page + 1) + "/" + (lastPage + 1) + ")", 37, 7, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawString("(装)为已装备物品", 24, 30, 20);
        graphics.setColor(0, 0, 0);
        String suffix;
        for (int r = 0; r < 5; r++)
        {
            // Five rows per page, and row 0 of page 0 is the "返回" entry, so items are shifted by
            // one: page 1 row 0 is item 4.
            int itemIndex = 5 * page + r - 1;
            if (page == 0 && r == 0) // 首页的头一项为"返回"
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(" 返回", 19, 34 + r * state[21] + 14 + 3, 20);
            } else if (itemIndex < countInventory())
            {
                //2.物品名
                if (playerStats[40+itemIndex] != 0)
                {
                    // 查询有无装备
                    suffix = "";
                    // Equipment slots 9 to 13 hold the item's position plus one, which is why they
                    // are compared with 5 * page + r rather than itemIndex.
                    if (playerStats[9] == 5 * page + r) suffix = "(装)";
                    if (playerStats[10] == 5 * page + r) suffix = "(装)";
                    if (playerStats[11] == 5 * page + r) suffix = "(装)";
                    if (playerStats[12] == 5 * page + r) suffix = "(装)";
                    if (playerStats[13] == 5 * page + r) suffix = "(装)";
                    graphics.drawString(itemNames[playerStats[40+5*page+r-1]] + suffix, 22, (state[21] + 15) + r * (state[21] + 3) + 15 + 3, 20);
                    //3.物品效果
                    int value = itemTable[playerStats[40+5*page+r-1]][2];                 // 要显示的效果数值
                    int type = itemTable[playerStats[40+5*page+r-1]][0];                 // 要显示的当前效果
                    String effect = "效果不明";
                    switch (type)
                    {
                        case 1:
                            effect = new String("攻+");
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            effect = new String("防+");
                            break;
                        case 6:
                            effect = new String("生命恢复");
                            break;
                        case 11:
                            effect = new String("魔法恢复");
                            break;
                    }
                    graphics.setColor(0, 0, 0);
                    // Only these effect codes carry a value; any other code shows its text alone.
                    if (type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 6 || type == 11)
                    {
                        graphics.drawString("" + effect + value, 97, (state[21] + 15) + r * (state[21] + 3) + 15 + 3, 20);
                    } else {
                        graphics.drawString("" + effect, 97, (state[21] + 15) + r * (state[21] + 3) + 15 + 3, 20);
                    }
                }
            }
        }
        drawRightArrow(graphics, 12, 60 - 20 + row * (state[21] + 3) + 14); // 绘制三角箭头
    }
    
    public void loadSprite(int index)
    {
        // Sprites are built once per index and cached; later calls return at once.
        if (monsterImages[index] != null) return;
        byte[] data = monsterIndex[index];
        byte imageRow = data[0];                       // 图像数据编号
        // The image data is copied so tinting never alters the shared entry in imageTable.
        byte[] info = new byte[imageTable[imageRow].length]; // 复制图像数据
        System.arraycopy(imageTable[imageRow], 0, info, 0, info.length);
        // 调色板修正
        if (spriteTints[index] != 0)
        {
            // 事前计算
            int[] totalRGB = new int[16];
            int[] totalColor = new int[16];
            for (int i = 0; i < 16; i++)
            {
                totalRGB[i] = (info[41 + i * 3 + 0] & 0xff); // R
                totalRGB[i] += (info[41 + i * 3 + 1] & 0xff); // G
                totalRGB[i] += (info[41 + i * 3 + 2] & 0xff);// B
            }
            // 调色板映射
            for (int j = 0; j < 16; j++)
            {
                // 色彩写入
                int r = 0, g = 0, b = 0, overR = 0, overG = 0, overB = 0;
                // 读取目标色彩值
                totalColor[j] = (spriteTints[index] >> 16) & 0xff; // R
                totalColor[j] += (spriteTints[index] >> 8) & 0xff; // G
                totalColor[j] += spriteTints[index] & 0xff; // B
                totalColor[j] += (spriteTints[index] >> 24); // A
                // 计算映射的色彩值
                r = totalRGB[j] * ((spriteTints[index] >> 16) & 0xff) / totalColor[j];
                g = totalRGB[j] * ((spriteTints[index] >> 8) & 0xff) / totalColor[j];
                b = totalRGB[j] * (spriteTints[index] & 0xff) / totalColor[j];
                // 检测超出色彩范围（0-255）的值，并溢出到其他通道
                if (r > 255)
                {
                    overR = r - 255;
                    r = 255;
                }
                if (g > 255)
                {
                    overG = g - 255;
                    g = 255;
                }
                if (b > 255)
                {
                    overB = b - 255;
                    b = 255;
                }
                // 溢出的R按比重分配
                if (overR > 0)
                {
                    g += overR * (info[41 + j * 3 + 1] & 0xff) / ((info[41 + j * 3 + 1] & 0xff) + (info[41 + j * 3 + 2] & 0xff));
                    b += overR * (info[41 + j * 3 + 2] & 0xff) / ((info[41 + j * 3 + 1] & 0xff) + (info[41 + j * 3 + 2] & 0xff));
                }
                // 溢出的G按比重分配
                if (overG > 0)
                {
                    r += overG * (info[41 + j * 3 + 0] & 0xff) / ((info[41 + j * 3 + 0] & 0xff) + (info[41 + j * 3 + 2] & 0xff));
                    b += overG * (info[41 + j * 3 + 2] & 0xff) / ((info[41 + j * 3 + 0] & 0xff) + (info[41 + j * 3 + 2] & 0xff));
                }
                // 溢出的B按比重分配
                if (overB > 0)
                {
                    r += overB * (info[41 + j * 3 + 0] & 0xff) / ((info[41 + j * 3 + 0] & 0xff) + (info[41 + j * 3 + 1] & 0xff));
                    g += overB * (info[41 + j * 3 + 1] & 0xff) / ((info[41 + j * 3 + 0] & 0xff) + (info[41 + j * 3 + 1] & 0xff));
                }
                if (r > 255) r = 255;
                if (g > 255) g = 255;
                if (b > 255) b = 255;
                // 写入IMG文件数据
                info[41 + j * 3 + 0] = (byte) r;
                info[41 + j * 3 + 1] = (byte) g;
                info[41 + j * 3 + 2] = (byte) b;
            }
            data = null; System.gc();
            
            // The CRC table is built once, on first tinting, and kept for all later sprites.
            if (crcTable == null)
            {
                crcTable = new long[256]; // CRC缓存表
                for (int i = 0; i < 256; i++)
                {
                    long c = i;
                    for (int k = 0; k < 8; k++)
                    {
                        if ((c & 0x01) != 0) {
                            c = 0xEDB88320L ^ (c >> 1);
                        } else {
                            c = c >> 1;
                        }
                    }
                    crcTable[i] = c;
                }
            }
            long CRC32 = 0xB45776AAL; // 预先计算的初始值
            for (int i = 0; i < 48; i++)
            {
                // Standard reflected CRC-32 step over the 48 palette bytes, continuing from the
                // preset value.
                CRC32 = crcTable[(int) ((CRC32 ^ (info[41 + i] & 0xFF)) & 0xFF)] ^ (CRC32 >> 8);
            }
            CRC32 = CRC32 ^ 0xFFFFFFFFL;
            // 将CRC32写入数据
            for (int j = 0; j < 4; j++)
            {
                // The four bytes right after the palette hold its checksum, high byte first, so
                // the checksum is rewritten after every palette change.
                info[41 + 48 + j] = (byte) (((CRC32 >>> ((4 - 1 - j) * 8)) & 0xFF));
            }
        }
        // 生成图像
        monsterImages[index] = Image.createImage(info, 0, info.length);
        // 释放内存
        info = null;
        System.gc();
    }
    
    public int findNextDestination(int i, int cv)
    {
        // Steps by cv through slots 0 to 19, wrapping past either end, and skips slots whose
        // playerStats[520+i] is 0; from 19 with cv 1 the next slot tried is 0.
        i = i + cv;
        if (i >= 20) i = 0;
        if (i < 0) i = 19;
        if (playerStats[520+i] == 0) i = findNextDestination(i, cv);
        return i;
    }
}
