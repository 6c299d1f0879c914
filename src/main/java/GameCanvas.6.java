import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    public boolean menuActive = false;

    public boolean paused = false;

    public boolean inBattle = false;

    public boolean menuDirty = false;

    public boolean storyShown = false;

    public boolean menuBlocked = false;

    public int frameCount = 0;

    public Image lifeImage = loadImage("/life_mahou.png");

    public Image backgroundImage = null;

    public Image titleImage = loadImage("/title.png");

    public boolean onTitle = true;

    public boolean helpShown = false;

    public boolean showStatus = false;

    public boolean subScreenOpen = false;

    public midp midlet;

    public boolean inMenu = false;

    public boolean loading = true;

    public boolean useBackBuffer = false;

    public boolean blackout = false;

    public boolean mapDirty = true;

    // [0] screen width, [1] screen height, [3] scroll step, [4] glyph width, [5] game phase,
    // [11] previous key bits, [12] overlay count, [15] animation frame, [20] facing, [21] line height
    public int[] state = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 5, 2, 8, 13, 1};

    public int[] playerData = null;

    public int[] keyCodes = new int[4];

    public int[] itemSlots = new int[10];

    public int[][] overlays = new int[24][3];

    public short[][] mapObjects = null;

    public byte[][][] mapData = null;

    public String message = null;

    public String[] texts = new String[119];

    public int screen = 0;

    public int titleCursor = 0;

    public int helpScroll = 0;

    public int pauseCursor = 0;

    public int backgroundPage = 0;

    public boolean backgroundOpen = true;

    public boolean statusHidden = false;

    public Random random = new Random();

    public Image spareImage = null;

    public Image mapBuffer;

    public Image backBuffer;

    public Image[] tiles = new Image[40];

    public int pauseTicks = 0;

    public Font font;

    /**
     * Indexed by dirIndex: 1 is up, 2 left, 3 right, 4 down, with y growing downward. Index 0
     * means no movement.
     */
    public int[] dirX = {0, 0, -1, 1, 0};

    public int[] dirY = {0, -1, 0, 0, 1};

    public long[] timings = null;

    public void drawSetMenu(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 255, 255);
        graphics.setColor(255, 255, 255);
        for (int line = helpScroll; line < helpScroll + 10; line++) {
            graphics.drawString(helpLines[line], 30, line * 18 - helpScroll * 18 + 13, 20);
        }
        if (helpScroll != 0) {
            drawUpArrow(graphics, 80, 4);
        }
        if (helpScroll != 49) {
            drawDownArrow(graphics, 80, 195);
        }
    }

    public void drawCreaditsMenu(Graphics g1) {
        g1.setColor(0, 0, 0);
        g1.fillRect(0, 0, 255, 255);
        g1.setColor(255, 255, 255);
        g1.drawString("\u7ee7\u7eed\u6e38\u620f", 55, 59, 20);
        g1.drawString("\u6e38\u620f\u5e2e\u52a9", 55, 81, 20);
        g1.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 55, 103, 20);
        g1.drawString("\u9000\u51fa\u6e38\u620f", 55, 125, 20);
        // The arrow sits 7 px below the top of the entry chosen by pauseCursor 0..3, since entries
        // are 22 px apart starting at 59.
        drawRightArrow(g1, 35, 66 + pauseCursor * 22);
    }

    public void paint(Graphics i) {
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
        i.setFont(this.font);
        switch (screen) {
            case 1:
                helpShown = true;
                onTitle = false;
                menuActive = false;
                drawSetMenu(i);
                break;
            case 3:
                pauseTicks = 0;
                drawCreaditsMenu(i);
                break;
            case 4:
                switch (state[5]) {
                    case 0:
                        i.setColor(0, 0, 0);
                        i.fillRect(0, 0, state[0], state[1]);
                        i.setColor(0xffff00);
                        i.drawString("\u5c11\u5973\u964d\u9b54\u8bb0", state[0] / 2 - 2, 2, 17);
                        if (loading) {
                            i.setColor(0xff7070);
                            i.drawString("\u8bfb\u5165\u5730\u56fe\u6570\u636e\u4e2d...", state[0] / 2, 39 + state[21], 17);
                        } else {
                            i.drawImage(titleImage, 0, 0, 20);
                            onTitle = true;
                            inBattle = false;
                            i.setColor(0xffffff);
                            // With state[21] at 18, the rows fall at y 122, 104, 140 and 158, and
                            // the arrow sits at 107 + 18 * titleCursor. Cursor 0 therefore points
                            // at the row drawn at 104, the topmost.
                            i.drawString("\u7ee7\u7eed\u6e38\u620f", 65, 39 + state[21] + 10 + 20 + 32 + 3, 20);
                            i.drawString("\u65b0\u7684\u5f00\u59cb", 65, 104, 20);
                            i.drawString("\u5e2e\u52a9", 79, 39 + 2 * state[21] + 10 + 20 + 32 + 3, 20);
                            i.drawString("\u9000\u51fa", 79, 39 + 3 * state[21] + 10 + 20 + 32 + 3, 20);
                            drawRightArrow(i, 45, 52 + titleCursor * state[21] - 7 + 10 + 20 + 32);
                        }
                        break;
                    case 1:
                        if (inMenu) {
                            showStatus = false;
                        } else if (!statusHidden) {
                            showStatus = true;
                        }
                        onTitle = false;
                        if (blackout) {
                            i.setColor(0);
                            i.fillRect(0, 0, state[0], state[1]);
                        } else {
                            i.setColor(0);
                            i.fillRect(0, 0, state[0], state[1]);
                            if (useBackBuffer) {
                                i.drawImage(backBuffer, 0, 0, 20);
                            } else {
                                // Animation frame cycles 0, 1, 2, 3. Halved above, it alternates
                                // the walking icon every two paints.
                                state[15] = state[15] == 3 ? 0 : state[15] + 1;
                                if (mapDirty) {
                                    // redraw the 11x11 cells around the player into the map buffer
                                    state[12] = 0;
                                    int k = 100;
                                    int l = 100;
                                    Graphics g1 = mapBuffer.getGraphics();
                                    for (int i1 = -5; i1 <= 5; i1++) {
                                        for (int j1 = -5; j1 <= 5; j1++) {
                                            int k1 = resolveTile(playerData[18], playerData[19], playerData[20], j1, i1);
                                            // The low six bits select the tile image and must stay
                                            // below 40, the size of tiles. Bit 0x40 marks a cell
                                            // that may carry a map object icon.
                                            g1.drawImage(tiles[k1 & 0x3f], k + 20 * j1, l + 20 * i1, 20);
                                            if ((k1 & 0x40) != 0) {
                                                addTileOverlay(j1, i1, k + 20 * j1, l + 20 * i1);
                                            }
                                        }
                                    }
                                    // Icons are drawn after every tile, so neighbouring tiles
                                    // cannot paint over them.
                                    for (int i1 = 0; i1 < state[12]; i1++) {
                                        drawSmallIcon(g1, overlays[i1][0], overlays[i1][1], overlays[i1][2]);
                                    }
                                    mapDirty = false;
                                    g1 = null;
                                    System.gc();
                                }
                                // The horizontal term is always zero, so the buffer sits 20 px
                                // left of the screen. For a 176x208 screen, y is 16 - 45 = -29.
                                i.drawImage(mapBuffer, 0 - (state[0] - state[0]) / 2 - 20, 0 - (state[0] - state[1]) / 2 - 45, 20);
                                drawPlayerStats(i);
                                // Facing 2, 4, 6 or 8 minus 2, plus frame 0 or 1, selects one of
                                // two icons per direction, 0..7.
                                drawIcon(i, state[20] - 2 + state[15] / 2, state[0] / 2 - 10, state[1] / 2 - 10 - 20);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                drawImageFile(i, "/sp.png", 0, 10);
                break;
            case 6:
                drawImageFile(i, "/COTA.png", 0, 0);
                break;
            case 7:
                drawImageFile(i, "/cp.png", 0, 0);
                break;
            case 8:
                i.setColor(0, 0, 0);
                i.fillRect(0, 0, 255, 255);
                i.setColor(0xffffff);
                i.drawString("\u52a0\u8f7d\u4e2d...", 60, 70, 20);
                // Drawn once, then the next paint shows the title menu, because loading is now
                // false.
                screen = 4;
                loading = false;
                break;
            case 9:
                storyShown = true;
                i.setColor(0, 0, 0);
                i.fillRect(0, 0, 255, 255);
                i.setColor(0xffffff);
                i.drawString("\u827e\u5229\uff1a\u660e\u5929\u6211\u5c31\u957f\u5927", 34, 22, 20);
                i.drawString("\u4e86\u3002\u597d\u671f\u5f85\u54e6\u3002\u4e0d\u77e5", 34, 42, 20);
                i.drawString("\u9053\u6211\u7684\u6210\u4eba\u4eea\u5f0f\u662f\u600e", 34, 62, 20);
                i.drawString("\u4e48\u6837\u7684\u5462\uff1f\u5e0c\u671b\u8fd9\u4e2a", 34, 82, 20);
                i.drawString("\u4eea\u5f0f\u5f88\u6709\u8da3\u3002\u592a\u9633\u90fd", 34, 102, 20);
                i.drawString("\u6652\u5c41\u80a1\u4e86\u3002\u5f1f\u5f1f\u8fd8\u5728", 34, 122, 20);
                i.drawString("\u7761\u89c9,\u771f\u662f\u5934\u5c0f\u732a\u732a", 34, 142, 20);
                i.drawString("^_^", 34, 162, 20);
                drawDownArrow(i, 80, 195);
                break;
            case 10:
                i.setColor(0, 0, 0);
                i.fillRect(0, 0, 255, 255);
                i.setColor(0xffffff);
                i.drawString("\u5988\u5988\uff1a\u827e\u5229\uff0c\u4e0d\u597d\u4e86\u3002", 34, 22, 20);
                i.drawString("\u4f60\u5f1f\u5f1f\u5931\u8e2a\u4e86\uff0c\u600e\u4e48", 34, 42, 20);
                i.drawString("\u627e\u90fd\u627e\u4e0d\u5230\u3002", 34, 62, 20);
                i.drawString("\u827e\u5229\uff1a\u5988\u5988\u522b\u6025\u3002\u6211", 34, 82, 20);
                i.drawString("\u53bb\u627e\u5f1f\u5f1f\u3002", 34, 102, 20);
                drawDownArrow(i, 80, 195);
                drawUpArrow(i, 80, 4);
                break;
            case 11:
                i.setColor(0, 0, 0);
                i.fillRect(0, 0, 255, 255);
                i.setColor(0xffffff);
                i.drawString("\u4e8e\u662f\uff0c\u827e\u5229\u8e0f\u4e0a\u4e86", 40, 22, 20);
                i.drawString("\u5bfb\u627e\u5f1f\u5f1f\u7684\u65c5\u7a0b\u3002", 40, 42, 20);
                i.drawString("\u7136\u800c\uff0c\u547d\u8fd0\u4e4b\u795e\u4f1a", 40, 62, 20);
                i.drawString("\u8ba9\u827e\u5229\u7684\u65c5\u7a0b\u53d8\u5f97", 40, 82, 20);
                i.drawString("\u6709\u8da3\u548c\u66f4\u5bcc\u6709\u610f\u4e49", 40, 102, 20);
                i.drawString("\u7684......", 40, 122, 20);
                i.setColor(0xff7070);
                i.drawString("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", 52, 162, 20);
                drawUpArrow(i, 80, 4);
                break;
            default:
                break;
        }
    }

    public void handleKeyState(int i) {
        state[3] = 10;
        int action = 0;
        // 2 = newly pressed, 1 = still held
        int pressType = 0;
        // Each later check overrides the earlier ones, so with several keys held the priority is
        // 0x4000, then 0x2000, 0x8000, 0x1000. Held keys (pressType 1) also act, so holding a key
        // repeats moves. 0x10000 acts only on a fresh press.
        if ((i & 0x1000) != 0) {
            action = 1;
            if ((state[11] & 0x1000) == 0) {
                pressType = 2;
            } else {
                pressType = 1;
            }
        }
        if ((i & 0x8000) != 0) {
            action = 6;
            if ((state[11] & 0x8000) == 0) {
                pressType = 2;
            } else {
                pressType = 1;
            }
        }
        if ((i & 0x2000) != 0) {
            action = 2;
            if ((state[11] & 0x2000) == 0) {
                pressType = 2;
            } else {
                pressType = 1;
            }
        }
        if ((i & 0x4000) != 0) {
            action = 5;
            if ((state[11] & 0x4000) == 0) {
                pressType = 2;
            } else {
                pressType = 1;
            }
        }
        if ((i & 0x10000) != 0 && (state[11] & 0x10000) == 0) {
            action = 8;
            pressType = 2;
        }
        // Stored before acting, so the next call tells new presses from held ones.
        state[11] = i;
        if (pressType != 0) {
            midlet.vibrate(100);
            handleAction(action);
        }
    }

    public void addTileOverlay(int dx, int dy, int x, int y) {
        int index = 0;
        while (index < mapObjects.length) {
            // mapObjects rows are {kind, column, row, map index, icon}. Only kind 1 at the offset
            // cell on the current map matches.
            if (mapObjects[index][0] != 1 || wrapColumn(playerData[18], dx) != mapObjects[index][1]
                    || wrapRow(playerData[19], dy) != mapObjects[index][2]
                    || playerData[20] != mapObjects[index][3]) {
                index++;
                continue;
            }
            // Only icon ids 1..17 are recorded. The search still stops at the first matching
            // object even when its id is out of range. overlays holds 24 entries, so state[12]
            // must be below 24 here.
            if (mapObjects[index][4] > 0 && mapObjects[index][4] < 18) {
                overlays[state[12]][0] = mapObjects[index][4];
                overlays[state[12]][1] = x;
                overlays[state[12]][2] = y;
                state[12]++;
            }
            break;
        }
    }

    // Actions 1, 2, 5 and 6 move the player one cell with a scrolling animation; action 8 opens the in-game menu.
    protected void handleAction(int action) {
        int mapIndex = playerData[20];
        int row = playerData[19];
        int column = playerData[18];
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
                    int target = resolveTile(column, row, mapIndex, dirX[dirIndex], dirY[dirIndex]);
                    boolean unlocked = false;
                    // Bits other than 0x40 must equal 129, so this matches a blocked cell (0x80)
                    // whose tile image is 1, with or without the overlay flag, entered from an
                    // unblocked cell. It opens only when playerData[40..199] holds exactly five
                    // values from {30, 40, 50, 60, 70} and event 9 is in state 3. Repeats count,
                    // so five 30s also pass.
                    if ((target & 0xbf) == 129 && (current & 0x80) == 0) {
                        int count = 0;
                        for (int n = 0; n < 160; n++) {
                            switch (playerData[40 + n]) {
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
                        if (count == 5 && getEventState(9) == 3) {
                            unlocked = true;
                        }
                    }
                    if ((target & 0x80) == 0 || unlocked) {
                        Graphics mapGraphics = this.mapBuffer.getGraphics();
                        Graphics backGraphics = backBuffer.getGraphics();
                        // Offsets run 0, state[3], ... while below 20. With the step of 10 set in
                        // handleKeyState, a move takes two frames. A step of zero or less would
                        // never end this loop.
                        for (int offset = 0; offset < 20; offset += state[3]) {
                            state[12] = 0;
                            // draw the row or column of cells that scrolls into view
                            for (int n = -4; n <= 4; n++) {
                                int tileX;
                                int tileY;
                                if (dirY[dirIndex] != 0) {
                                    tileX = n;
                                    tileY = 5 * dirY[dirIndex];
                                } else {
                                    tileX = 5 * dirX[dirIndex];
                                    tileY = n;
                                }
                                int tile = resolveTile(playerData[18], playerData[19], playerData[20], tileX, tileY);
                                int tileImage = tile & 0x3f;
                                int drawX = 100 + tileX * 20 - offset * dirX[dirIndex];
                                int drawY = 100 + tileY * 20 - offset * dirY[dirIndex];
                                mapGraphics.drawImage(tiles[tileImage], drawX, drawY, 20);
                                if ((tile & 0x40) != 0) {
                                    addTileOverlay(tileX, tileY, drawX, drawY);
                                }
                            }
                            for (int n = 0; n < state[12]; n++) {
                                drawSmallIcon(mapGraphics, this.overlays[n][0], this.overlays[n][1], this.overlays[n][2]);
                            }
                            // The shift goes through backBuffer, so mapBuffer is never drawn onto
                            // itself. Each frame moves the picture by one step against the
                            // direction of travel.
                            backGraphics.drawImage(this.mapBuffer, 0, 0, 20);
                            mapGraphics.drawImage(backBuffer, -(state[3] * dirX[dirIndex]), -(state[3] * dirY[dirIndex]), 20);
                            flushScreen();
                        }
                        mapGraphics = null;
                        backGraphics = null;
                        System.gc();
                        playerData[18] += dirX[dirIndex];
                        playerData[19] += dirY[dirIndex];
                        // wrap around the map edges
                        if (playerData[19] < 0) {
                            // Rows wrap first, so that the column bound below reads a row that
                            // exists. Rows may differ in length, so the column limit comes from
                            // the new row.
                            playerData[19] = mapData[playerData[20]].length - 1;
                        }
                        if (playerData[18] < 0) {
                            playerData[18] = mapData[playerData[20]][playerData[19]].length - 1;
                        }
                        if (playerData[19] >= mapData[playerData[20]].length) {
                            playerData[19] = 0;
                        }
                        if (playerData[18] >= mapData[playerData[20]][playerData[19]].length) {
                            playerData[18] = 0;
                        }
                        // The raw cell value is passed on, flags included.
                        enterTile(target);
                    }
                    // Runs even when the move is refused, so the new facing still shows.
                    flushScreen();
                    break;
                }
            case 8:
                {
                    // When blocked, the menu key is consumed by reading keys and nothing opens.
                    if (menuBlocked) {
                        readKeys();
                        break;
                    }
                    inMenu = true;
                    // While the menu runs, paint copies backBuffer instead of the map. mapDirty
                    // makes the map redraw in full once the menu closes.
                    useBackBuffer = true;
                    mapDirty = true;
                    int choice = 0;
                    Graphics graphics = backBuffer.getGraphics();
                    while (true) {
                        showStatus = !statusHidden && !inMenu;
                        choice = showGameMenu(graphics, choice);
                        menuDirty = false;
                        // Choice 5 leaves, and 0 leaves after the character screen. 1 leaves only
                        // when the chosen item's type byte is 8 or 9. Any other choice returns to
                        // the menu.
                        if (choice == 5) {
                            break;
                        }
                        if (choice == 0) {
                            showCharacterScreen(graphics, state[20]);
                            break;
                        }
                        if (choice != 1) {
                            if (choice == 2) {
                                showEquipment(graphics, false);
                                continue;
                            }
                            if (choice == 3) {
                                subScreenOpen = true;
                                do {
                                    drawSubScreen(graphics);
                                    readKeys();
                                } while (subScreenOpen);
                                continue;
                            }
                            if (choice == 4) {
                                backgroundOpen = true;
                                backgroundPage = 0;
                                do {
                                    // The image is reloaded for each draw and released right
                                    // after, so it is held only while drawing.
                                    backgroundImage = loadImage("/background.png");
                                    drawBackgroundScreen(graphics);
                                    backgroundImage = null;
                                    readKeys();
                                } while (backgroundOpen);
                            }
                            continue;
                        }
                        int item = selectItem(graphics, 1);
                        if (item <= 0) {
                            continue;
                        }
                        // itemSlots entries are 1-based indexes into playerData from 21. The low
                        // byte of that entry is the item type.
                        int itemType = playerData[21 + itemSlots[item] - 1] & 0xff;
                        if (itemType == 8 || itemType == 9) {
                            break;
                        }
                    }
                    useBackBuffer = false;
                    inMenu = false;
                    flushScreen();
                    break;
                }
            default:
                break;
        }
    }

    public String getElementName(int i) {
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

}
