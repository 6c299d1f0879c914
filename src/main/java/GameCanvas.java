import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * playerStats is laid out as follows by the methods below: 9..13 hold equipment as 1-based
 * positions into the item list, 21..29 is a row ranked by sortPriority, and 40..199 holds 160 item
 * ids, with 0 meaning empty.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public boolean key2Pressed = false;
    public boolean busy = false;
    public int menuCursor = 0;
    public boolean canResume = false;
    public boolean cancelPressed = false;
    public boolean confirmed = false;
    public boolean busy3 = false;
    public boolean key2Held = false;
    public int menuPage = 0;
    public int frame = 0;
    public Image lifeImage = loadImage("/life_mahou.png");
    public Image backgroundImage = null;
    public Image sceneBackground = null; // used by showEnding
    public Image cancelImage = loadImage("/cancel.png");
    public Image titleImage = loadImage("/title.png");
    public boolean firstRun = true;
    public boolean optionFlag = false;
    public boolean modeFlag = false;
    public boolean toggleFlag = false;
    public boolean stateFlag = false;
    public boolean pendingFlag = false;
    public midp midlet;
    public boolean busy2 = false;
    public boolean continueEnabled = true;
    public boolean canEscape = true;
    public boolean dirty = false;
    public boolean fadeOut = false;
    public boolean redraw = true;
    public boolean dataLoaded = false;
    public boolean battleActive3 = true;
    public long lastTime = 0;
    public int[] layout = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 5, 2, 8, 13, 1
     };

    public int[] playerStats = null;
    public int[] initiativeRank = null;
    public int[] initiativeValues = new int[4];
    public int[] counters = new int[4];
    public int[] slotValues = new int[10];
    /**
     * Scratch buffer for sortInventory. Its 160 entries match the 160 item slots at
     * playerStats[40..199].
     */
    public int[] inventory = new int[160];
    public int[][] itemTable;
    public int[][] dataTable;
    public int[][] tripleTable = new int[24][3];
    public int[] colorTable = {65280, 10510384, 0, 13684944, 255};
    public int[] stepValues = {1, 2, 4, 5, 10, 20};
    public short[][] shortTable = null;
    public byte[] byteData = null;
    public byte[][] byteTable;
    public byte[][] byteGrid;
    public byte[][] byteMatrix;
    public byte[][] byteBlocks;
    public byte[][] byteRecords;
    public byte[][] byteLayers;
    public byte[][][] byteSets = null;
    public String message = null;
    public String[] textTable = new String[265];
    public String[] textList = new String[119];
    public String[] textSet = new String[68];
    public int counter = 0;
    public boolean dataFileLoaded = false;
    public int offset = 0;
    public int phase = 0;
    public int amount = 0;
    public int index = 0;
    public boolean enabled = true;
    public int mode = 0;
    public int timer = 0;
    public int stage = 0;
    public int step = 0;
    public int total = 0;
    public int tally = 0;
    public int level = 0;
    public int maxValue = 99;
    public boolean battleActive2 = false;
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
    public Image backBuffer = null;
    public Image overlayImage;
    public Image bannerImage;
    public Image[] spriteImages = new Image[67];
    public Image[] iconImages = new Image[40];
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
    public int cursorIndex = 0;
    public Font font;
    /**
     * Direction offsets share an index with dy: 0 stays put, 1 is y-1, 2 is x-1, 3 is x+1, 4 is
     * y+1.
     */
    public int[] dx = {0, 0, -1, 1, 0};
    public int[] dy = {0, -1, 0, 0, 1};
    public int[][] gridValues = null;
    public int[] workValues = new int[15];
    public long[] crcTable = null;
    public int[] bitPatterns = {0, 0, 1064976, 0, 0, 4198448, 0, 4198416, 1052736, 0, 0, 0, 0, 0, 0, -263172080, -266330048, 0,
            4198416, 1052736, 4198416, 1052736, 1052736, 1052736, 1052736, 1064976, -263172080, 1064976, 4210752,
            4198448, 4198416, -532660160, 4210720, -264224752, -264224704, -264237008, 269500432, -265277424, 0,
            5247040, 0, 4198416, 1052736, 5263376, 0, 4198416, 1065024, -532660160, 4210720, 541081664, 541081664,
            1065024, 541081664, 3149840, 272646208, 2113552, 5247040, 3162160, 4198416, -532660176, 4198448, 0, 4202512,
            5247040, 2105408, 0, 5247040};

    /**
     * Moves every copy of itemId from the item slots to the end of inventory and empties the
     * source slot. sortCount must stay below 160.
     */
    public void stashItem(int itemId) {
        for (int slot = 0; slot < 160; slot++) {
            if (this.playerStats[40 + slot] == itemId) {
                this.inventory[this.sortCount] = this.playerStats[40 + slot];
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
            this.playerStats[40 + i] = this.inventory[i];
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
        Object placeholder = null;
        // Mode 0 does no more than reset the buffer. Any other mode outside 1..4 also leaves
        // playerStats untouched.
        this.sortCount = 0;
        for (int slot = 0; slot < this.inventory.length; slot++) {
            this.inventory[slot] = 0;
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
        // layout[0] and layout[1] serve as screen width and height here. The three lines start 50
        // px left of centre.
        graphics.fillRect(0, 0, this.layout[0], this.layout[1]);
        graphics.setColor(0xffffff);
        graphics.drawString("\u7ED3\u675F", (this.layout[0] / 2) - 50, (this.layout[1] / 2) - 24, 20);
        graphics.drawString("\u540E\u9762\u5C31\u62DC\u6258\u4E86", (this.layout[0] / 2) - 50, (this.layout[1] / 2) - 4, 20);
        graphics.drawString("\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", (this.layout[0] / 2) - 50, (this.layout[1] / 2) + 20, 20);
        flushScreen();
        pollKeys();
    }


}
