import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: spell menu, item menu, shop menu and status screen.
 *
 * <p>Key codes returned by {@code pollKeys()}: 4096 previous, 32768 next,
 * 8192 previous row, 16384 next row, 65536 confirm.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /** Aborts the destination selection of the return spell when set. */
    public boolean busy = false;
    /** Set to leave the current menu. */
    public boolean cancelClicked = false;
    /** Cleared when a menu was left by cancelling. */
    public boolean confirmed = false;
    /** Life / magic image. */
    public Image lifeImage = loadImage("/life_mahou.png");
    /** Menu background image, loaded only while a menu is open. */
    public Image backgroundImage = null;
    /** Title image. */
    public Image titleImage = loadImage("/title.png");
    /** Owning MIDlet. */
    public midp midlet;
    public boolean menuActive = false;
    public boolean eventActive = false;
    public boolean mapActive = false;
    /** Requests a full redraw of the screen. */
    public boolean fullRedraw = true;
    /** Screen layout values; [21] is the line height. */
    public int[] layout = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 5, 2, 8, 13, 1};
    /** Player data: [1] max HP, [2] HP, [3] max MP, [4] MP, [18..20] x, y, map, [21..] spells, [40..] items. */
    public int[] playerStats = null;
    /** Slots of the spells shown in the spell menu. */
    public int[] equipmentData = new int[10];
    public int[] storageA = new int[160];
    /** Item table; column 1 is 0 for items that cannot be dropped. */
    public int[][] itemTable;
    public int[][] rowData = new int[24][3];
    /** Marker colors per map on the status screen. */
    public int[] colorPalette = {65280, 10510384, 0, 13684944, 255};
    /** Map events: [0] state, [1] x, [2] y, [3] map, [5] type, [7] content. */
    public short[][] eventMap = null;
    public byte[][] eventTable;
    /** Areas the escape spell works in: x1, y1, x2, y2, map. */
    public byte[][] escData;
    /** Spell table: [0] MP cost, [1] level type, [3..5] gauge color. */
    public byte[][] itemFlags;
    public String currentPath = null;
    public String[] itemNames = new String[119];
    public String[] monsterNames = new String[68];
    /** World map image shown when choosing a return destination. */
    public Image mapImage = null;
    public Image overlayImage;

    /**
     * Spell menu for the spells in equipmentData[1..], with row 0 as back. It returns 0 when
     * backed out, cancelled or when a spell failed, -1 after a heal, and otherwise the chosen
     * slot.
     */
    public int runSpellMenu(Graphics graphics, int index) {
        confirmed = true;
        cancelClicked = false;
        int selection = 0;
        if (collectEquipable(index) != 1) {
            backgroundImage = loadImage("/background.png");
            while (true) {
                System.gc();
                graphics.drawImage(backgroundImage, 0, 0, 20);
                graphics.setColor(0xffffff);
                graphics.drawString("魔法", 9, 2, 20);
                graphics.setColor(0xffffff);
                for (int x = 0; x < equipmentData.length; x++) {
                    if (x == 0) {
                        graphics.drawString("返回", 9, layout[21] + x * layout[21], 20);
                    } else if (equipmentData[x] > 0) {
                        // A slot entry packs the spell id in the low 8 bits and the experience
                        // above it. Level is experience / 64 + 1, so experience 130 gives level 3.
                        int level = (playerStats[21 + equipmentData[x] - 1] >> 8 & 0xffffff) / 64 + 1;
                        // Spells of level type 1 always cost MP as level 1, while the text below
                        // still shows the experience-based level.
                        if (itemFlags[playerStats[21 + equipmentData[x] - 1] & 0xff][1] == 1) {
                            level = 1;
                        }
                        // MP cost scales with level, so a base cost of 3 at level 3 costs 9.
                        int mp = itemFlags[playerStats[21 + equipmentData[x] - 1] & 0xff][0] * level;
                        int spellId = playerStats[21 + equipmentData[x] - 1] & 0xff;
                        graphics.drawString(getElementName(spellId) + " 级别"
                                + ((playerStats[21 + equipmentData[x] - 1] >> 8 & 0xffffff) / 64 + 1) + " ;魔耗" + mp,
                                16, layout[21] + x * layout[21], 20);
                    }
                }
                drawRightArrow(graphics, 1, 16 + selection * layout[21] + 7);
                flushScreen();

                int key = 0;
                if (!cancelClicked) {
                    key = pollKeys();
                }
                // This is checked after polling, so a cancel that arrives while waiting for a key
                // leaves at once, with confirmed cleared.
                if (cancelClicked) {
                    confirmed = false;
                    break;
                }
                if (key != 65536) {
                    switch (key) {
                        case 4096:
                            if (--selection < 0) {
                                // The cursor wraps over 0..countEquipped(), and row 0 is the back
                                // entry.
                                selection = countEquipped();
                            }
                            continue;
                        case 32768:
                            selection++;
                            if (selection > countEquipped()) {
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
                    if (performAttack(selection, false) == -1) {
                        showMessage(graphics, "魔力不足", "", "");
                    } else {
                        // Only spell ids 1, 8 and 9 act here. Any other id is returned to the
                        // caller as its slot without an effect.
                        switch (playerStats[21 + equipmentData[selection] - 1] & 0xff) {
                            case 1: {
                                // healing spell
                                int healed = performAttack(selection, true);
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
                                busy = false;
                                while (true) {
                                    graphics.drawImage(backgroundImage, 0, 0, 20);
                                    graphics.setColor(0);
                                    graphics.drawRect(0, 0, mapImage.getWidth() + 1, mapImage.getHeight() + 1);
                                    graphics.drawImage(mapImage, 1, 1, 20);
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
                                    if (busy) {
                                        fullRedraw = true;
                                        flushScreen();
                                        break;
                                    }

                                    int key2 = 0;
                                    if (!busy) {
                                        key2 = pollKeys();
                                    }
                                    if (key2 == 65536) {
                                        performAttack(selection, true);
                                        // This uses the same packing as the marker. MP is spent
                                        // and the position is moved only on confirm.
                                        playerStats[18] = playerStats[520 + destination] >> 16 & 0xff;
                                        playerStats[19] = playerStats[520 + destination] >> 8 & 0xff;
                                        playerStats[20] = playerStats[520 + destination] & 0xff;
                                        loadMap(playerStats[20]);
                                        midlet.delay(600);
                                        fullRedraw = true;
                                        flushScreen();
                                        break;
                                    }
                                    switch (key2) {
                                        case 4096:
                                            destination = findNextValid(destination, -1);
                                            continue;
                                        case 32768:
                                            destination = findNextValid(destination, 1);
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
                                        if (playerStats[20] != layout[8]) {
                                            loadMap(layout[8]);
                                        }
                                        // The exit point comes from layout[6..8], not from the
                                        // matched escData row.
                                        playerStats[18] = layout[6];
                                        playerStats[19] = layout[7];
                                        playerStats[20] = layout[8];
                                        midlet.delay(800);
                                        escaped = 0;
                                        break;
                                    }
                                    // MP is spent only when an area matched.
                                    if (escaped == 0) {
                                        performAttack(selection, true);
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
        // When collectEquipable returns 1 the menu is never drawn, selection stays 0 and confirmed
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
        cancelClicked = false;
        int selection = 0;
        // This is computed once on entry. For example, 7 items give lastPage 1, with selections
        // 0..4 on page 0 and 5..7 on page 1.
        int lastPage = countInventory() / 5;
        int itemCount = countInventory();
        if (countInventory() != 0) {
            backgroundImage = loadImage("/background.png");
            menuLoop:
            while (true) {
                System.gc();
                drawItemMenu(graphics, lastPage, selection / 5, selection % 5);
                flushScreen();
                int key = 0;
                if (!cancelClicked) {
                    key = pollKeys();
                }
                if (cancelClicked) {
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
                        drawItemActionMenu(graphics, lastPage, selection / 5, selection % 5, menuX, menuY, action);
                        flushScreen();
                        int actionKey = pollKeys();
                        if (actionKey == 65536) {
                            int result = 0;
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
                                    // selection 7 becomes 6.
                                    if (selection == itemCount) {
                                        selection--;
                                    }
                                    itemCount--;
                                    continue menuLoop;
                                case 1: {
                                    equipItem(graphics, selection, inBattle);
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
                                            drawItemActionMenu(graphics, lastPage, selection / 5, selection % 5, menuX,
                                                    menuY, action);
                                            showMessage(graphics, "不要丢掉", "重要的东西！", "");
                                            flushScreen();
                                            continue menuLoop;
                                        }
                                        drawDiscardMenu(graphics, lastPage, selection / 5, selection % 5, menuX, menuY,
                                                action, confirmY, choice);
                                        flushScreen();
                                        int confirmKey = pollKeys();
                                        if (confirmKey == 65536) {
                                            if (choice == 1) {
                                                drawDiscardMenu(graphics, lastPage, selection / 5, selection % 5, menuX,
                                                        menuY, action, confirmY, choice);
                                                // The name is read before discardItem, so the
                                                // message still names the dropped item.
                                                showMessage(graphics, itemNames[playerStats[40 + selection - 1]], "扔掉。",
                                                        "");
                                                flushScreen();
                                                discardItem(selection - 1);
                                                continue menuLoop;
                                            }
                                            int keptChoice = 0;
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
        int top = y + 0;
        int selection = 0;
        while (true) {
            // The panel is layout[4] * 7 / 2 + 8 wide and three lines plus 8 px tall.
            drawPanel(graphics, x, top, layout[4] * 7 / 2 + 8, layout[21] * 3 + 8);
            graphics.setColor(0, 0, 0);
            graphics.drawString("买", x + 20, top + 4, 20);
            graphics.drawString("卖", x + 20, top + 4 + layout[21], 20);
            graphics.drawString("退出", x + 20, top + 4 + layout[21] * 2, 20);
            drawRightArrow(graphics, x + 4, top + 7 + selection * layout[21] + 2);
            flushScreen();

            int key = pollKeys();
            // Only confirm leaves the loop, because cancelClicked is not checked here.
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
     * Status screen: spell experience gauges, hidden item counts and the map of hidden items.
     */
    public void drawStatus(Graphics graphics) {
        int flagCount = 0;
        int spareX = 0;
        int spareY = 0;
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
            if (itemFlags[spell][1] > 1) {
                int exp = playerStats[x] >> 8;
                graphics.setColor(0, 0, 0);
                graphics.drawString("魔法经验值", 2, 50, 20);
                graphics.setColor(0xffffff);
                graphics.drawRect(16, row * 6 + 70, 100, 4);
                // Each stored component is doubled into its channel, so bytes 64, 32, 127 give RGB
                // 128, 64, 254. Components must stay within 0..127, because a negative byte
                // sign-extends over the higher channels.
                graphics.setColor(itemFlags[spell][3] << 17 | itemFlags[spell][4] << 9 | itemFlags[spell][5] << 1);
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
                // px apart from layout[1] - 38, so event 30 lands at x 50, y layout[1] - 41.
                graphics.fillRect(x % 25 * 4 + 30, layout[1] - (x / 25 * 3 + 3 - 30) - 65, 3 + near, 2 + near);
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
                // These are the same rules as the totals in drawStatus. A live event of type 1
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
}
