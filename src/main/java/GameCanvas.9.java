import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public boolean running = false;
    public boolean menuExitRequested = false;
    public boolean inMenu = false;
    public int tick = 0;
    public Image lifeMagicImage = loadImage("/life_mahou.png");
    public Image spareImage = null;
    public Image cancelImage = loadImage("/cancel.png");
    public Image titleImage = loadImage("/title.png");
    public boolean battleEventFlag = false;
    public boolean powerMode = false;
    public midp midlet;
    public boolean paused = false;
    public boolean canEscape = true;
    public boolean inBattle = false;
    public boolean needsRedraw = true;
    public boolean escaped = false;
    public boolean battleContinues = true;
    // [0] screen width, [1] screen height, [4] character width, [16] enemies left, [21] line height
    public int[] state = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 5, 2, 8, 13, 1};
    // [0] level, [1] max life, [2] life, [3] max magic, [4] magic, [15] gold, [20] current map
    public int[] playerStats = null;
    public int[] turnRanks = null;
    public int[] turnOrder = new int[4];
    public int[] initiativeRolls = new int[4];
    public int[] magicSlots = new int[10];
    public int[][] slotTable = new int[24][3];
    public byte[][][] maps = null;
    public String[] names = new String[68];
    public int backgroundType = 99;
    public boolean battleActive = false;
    public Image backImage = null;
    public Image menuBackground;
    public Image offscreen;
    public Image[] monsterImages = new Image[67];
    public Image[] tileImages = new Image[40];
    public Font font;
    public int[][] enemies = null;
    // [0] attacks all enemies, [4] speed, [11] life regeneration, [12] magic regeneration
    public int[] heroStats = new int[15];
    public long[] timers = null;

    // Lets the player pick fight, magic, item or escape until an action ends the turn.
    public void playerTurn(Graphics graphics) {
        int choice = 0;
        while (this.playerStats[2] > 0 && this.state[16] > 0 && !this.escaped) {
            int column = choice % 2;
            int row = choice / 2;
            int pending = 0;
            while (true) {
                System.gc();
                // The command panel's top edge is three text lines plus 10 pixels above the bottom
                // of the screen. The cursor and the labels below are placed relative to it.
                int top = this.state[1] - this.state[21] * 3 - 10;
                drawEnemies(graphics, this.enemies, -1, -1);
                drawBox(graphics, 71, top + 3, 106, this.state[21] * 3 + 7);
                // The cursor's column and row come from choice, so after a submenu is cancelled
                // the command panel reopens on the last command.
                drawCursor(graphics, 52 + 45 * column + 11 + 8 + 8, top + 8 + 28 * row + 5 + 3);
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
                refresh();
                int key = readKey();
                // Bit 0x10000 confirms the highlighted command. Bits 0x8000 and 0x1000 toggle the
                // row. Bits 0x4000 and 0x2000 toggle the column.
                if ((key & 0x10000) != 0) {
                    choice = row * 2 + column;
                    // The background is repainted so the command panel does not stay behind the
                    // messages that follow.
                    switch (this.backgroundType) {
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
                        // When heroStats[0] is positive, the hero hits every enemy and no target
                        // is picked.
                        if (this.heroStats[0] > 0) {
                            int actors = this.enemies.length + 1;
                            showMessage(graphics, "\u827e\u5229\u7684", "\u5168\u4f53\u653b\u51fb!", "");
                            // Enemies are visited from the last to the first. Removing a defeated
                            // enemy then never shifts an enemy that has not been hit yet.
                            for (int index = this.enemies.length - 1; index >= 0; index--) {
                                int target = index;
                                int hits = 0;
                                int damage;
                                if (this.powerMode) {
                                    damage = 100 * calcDamage(1, this.enemies[target]);
                                } else {
                                    damage = calcDamage(1, this.enemies[target]);
                                }
                                flashEnemy(graphics, this.enemies, -1, target, 2);
                                showMessage(graphics, "\u5168\u4f53\u653b\u51fb!",
                                        new StringBuffer().append(this.names[this.enemies[target][0] + 1]).append("").toString(),
                                        new StringBuffer().append("\u751f\u547d\u964d\u4f4e").append(damage).toString());
                                // This stat grows only when all four random(2) rolls are nonzero.
                                this.playerStats[6] += random(2) * random(2) * random(2) * random(2);
                                // Damage is taken off current life, enemies[][2]. Reaching zero or
                                // below removes the enemy and lowers the count in state[16].
                                this.enemies[target][2] -= damage;
                                if (this.enemies[target][2] <= 0) {
                                    defeatEnemy(graphics, target);
                                    this.enemies = removeEnemy(target, -1, this.enemies);
                                    this.state[16]--;
                                    drawEnemies(graphics, this.enemies, -1, -1);
                                    refresh();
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
                                refresh();
                                int targetKey = readKey();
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
                            int hits = 0;
                            int damage;
                            if (this.powerMode) {
                                // selected only ever takes the value of cursor, so the cursor
                                // index is the chosen target here.
                                damage = 100 * calcDamage(1, this.enemies[cursor]);
                            } else {
                                damage = calcDamage(1, this.enemies[cursor]);
                            }
                            flashEnemy(graphics, this.enemies, -1, cursor, 2);
                            showMessage(graphics, "\u827e\u5229\u7684\u653b\u51fb!",
                                    new StringBuffer().append(this.names[this.enemies[cursor][0] + 1]).append("\u7684\u751f\u547d").toString(),
                                    new StringBuffer().append("\u964d\u4f4e").append(damage).toString());
                            this.enemies[cursor][2] -= damage;
                            if (this.enemies[cursor][2] <= 0) {
                                defeatEnemy(graphics, cursor);
                                this.enemies = removeEnemy(cursor, -1, this.enemies);
                                this.state[16]--;
                                drawEnemies(graphics, this.enemies, -1, -1);
                                refresh();
                            }
                            return;
                        }
                        break;
                    }
                    if (choice == 1) {
                        int magic = selectMagic(graphics, 2);
                        if (magic > 0) {
                            // The call with false only checks for enough magic. The call with true
                            // then yields the spell's power. A result of -1 means there is not
                            // enough magic, and the turn is not used.
                            if (spendMana(magic, false) != -1) {
                                int power = spendMana(magic, true);
                                // Like the all-out attack, this loop runs from the last enemy
                                // backwards because defeated enemies are removed in place.
                                for (int index = this.enemies.length - 1; index >= 0; index--) {
                                    int target = index;
                                    // The spell id is masked to 0..255. The menu slot indexes into
                                    // playerStats, starting at entry 21.
                                    int spellId = this.playerStats[21 + this.magicSlots[magic] - 1] & 0xff;
                                    int damage = calcMagicDamage(power, spellId,
                                            new int[]{this.enemies[target][14], this.enemies[target][15], this.enemies[target][16],
                                                    this.enemies[target][17], this.enemies[target][18], this.enemies[target][19], 0, 0, 0, 0});
                                    if (this.powerMode) {
                                        damage = 100 * damage;
                                    }
                                    // A result of zero or less is reported as having no effect,
                                    // and the enemy's life is left as it is.
                                    if (damage > 0) {
                                        flashEnemy(graphics, this.enemies, -1, target, 2);
                                        showMessage(graphics,
                                                new StringBuffer().append("\u5bf9").append(this.names[this.enemies[target][0] + 1]).toString(),
                                                new StringBuffer().append(" \u53d1\u52a8 ").append(magicName(spellId)).toString(),
                                                new StringBuffer().append("\u964d\u4f4e\u751f\u547d").append(damage).toString());
                                        this.enemies[target][2] -= damage;
                                        if (this.enemies[target][2] <= 0) {
                                            defeatEnemy(graphics, target);
                                            this.enemies = removeEnemy(target, -1, this.enemies);
                                            this.state[16]--;
                                            drawEnemies(graphics, this.enemies, -1, -1);
                                            refresh();
                                        }
                                    } else {
                                        showMessage(graphics, this.names[this.enemies[target][0] + 1], "\u5bf9\u8fd9\u4e2a\u9b54\u6cd5",
                                                "\u65e0\u6548\u679c\u663e\u8457\uff1f");
                                    }
                                }
                                return;
                            }
                            int cost = 0;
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
                        // A positive result from selectItem means an item was used. Buffered key
                        // presses are then dropped so they do not carry into the next actor's
                        // turn.
                        if (selectItem(graphics, true) > 0) {
                            clearKeys();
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
                        if (random(6) != 3) {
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
    public void refresh() {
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
        this.initiativeRolls[0] = random(this.heroStats[4] / 5 + 3);
        for (int i = 0; i < foes.length; i++) {
            this.initiativeRolls[i + 1] = random(foes[i][8] / 5 + 3);
        }
        int faster = 0;
        for (int foe = 0; foe < foes.length; foe++) {
            if (foes[foe][8] + this.initiativeRolls[foe + 1] > this.heroStats[4] + this.initiativeRolls[0]) {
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
            if (this.heroStats[4] + this.initiativeRolls[0] > foes[foe][8] + this.initiativeRolls[foe + 1]) {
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
        this.battleEventFlag = false;
        this.battleActive = true;
        this.battleEventFlag = false;
        this.canEscape = canEscape;
        this.battleContinues = true;
        // The living-enemy count starts at the full enemy list. Victory is when it drops to zero.
        this.state[16] = this.enemies.length;
        this.inBattle = true;
        clearKeys();
        this.needsRedraw = true;
        Graphics graphics = this.offscreen.getGraphics();
        this.escaped = false;
        switch (this.backgroundType) {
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
                        new StringBuffer().append("\u51fa\u73b0").append(this.names[this.enemies[0][0] + 1]).append("!").toString(),
                        "", "");
                break;
            case 2:
                showMessage(graphics, new StringBuffer().append("\u51fa\u73b0").append(this.names[this.enemies[0][0] + 1]).toString(),
                        new StringBuffer().append("\u51fa\u73b0").append(this.names[this.enemies[1][0] + 1]).toString(), "");
                break;
            case 3:
                showMessage(graphics, new StringBuffer().append("\u51fa\u73b0").append(this.names[this.enemies[0][0] + 1]).toString(),
                        new StringBuffer().append("\u51fa\u73b0").append(this.names[this.enemies[1][0] + 1]).toString(),
                        new StringBuffer().append("\u51fa\u73b0").append(this.names[this.enemies[2][0] + 1]).toString());
                break;
            default:
                break;
        }
        int round = 0;
        while (this.playerStats[2] > 0 && this.state[16] > 0 && !this.escaped) {
            System.gc();
            // Turn order is rolled again every round, so initiative changes from round to round.
            computeTurnOrder(this.heroStats, this.enemies);
            // Regeneration starts only from the second round on. Each gain is capped at the
            // matching maximum: life at playerStats[1], magic at playerStats[3], enemy life at
            // enemies[][1].
            if (round > 0) {
                if (this.heroStats[11] > 0) {
                    this.playerStats[2] += this.heroStats[11];
                    if (this.playerStats[2] > this.playerStats[1]) {
                        this.playerStats[2] = this.playerStats[1];
                    }
                    showMessage(graphics, "\u827e\u5229\u7684", "\u751f\u547d\u503c\u56de\u590d\u3002", "");
                }
                if (this.heroStats[12] > 0) {
                    this.playerStats[4] += this.heroStats[12];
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
                    // A return of -1 from enemyTurn, or a cleared battleContinues, ends the round
                    // early.
                    if (enemyTurn(graphics, foe, turn) == -1 || !this.battleContinues) {
                        break;
                    }
                }
            }
        }
        // The hero always leaves a battle with at least 1 life, even after losing.
        if (this.playerStats[2] <= 0) {
            this.playerStats[2] = 1;
        }
        this.midlet.handleEvent(100);
        this.inBattle = false;
        this.battleActive = false;
        if (!skipRefresh) {
            refresh();
        }
        this.state[11] = 65536;
        System.gc();
    }

    public int showMenu(Graphics graphics, int selected) {
        this.inMenu = true;
        this.menuExitRequested = false;
        // The menu is a 2-row by 3-column grid. The result row*3+column is in the range 0..5.
        int column = selected % 3;
        int row = selected / 3;
        int key = 0;
        while (true) {
            System.gc();
            graphics.drawImage(this.menuBackground, 0 - (this.state[0] - this.state[0]) / 2 - 20, 0 - (this.state[0] - this.state[1]) / 2 - 45, 20);
            drawHero(graphics, this.state[20] - 2 + this.state[15] / 2, this.state[0] / 2 - 10, this.state[1] / 2 - 30);
            drawStatusBar(graphics);
            drawMenu(graphics, 0, 0, column, row);
            refresh();
            // When an exit is requested from outside, no key is read and the menu closes with the
            // result 5.
            if (!this.menuExitRequested) {
                key = readKey();
            }
            if (this.menuExitRequested) {
                this.inMenu = false;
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
        if (this.menuExitRequested) {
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
        drawMessage(graphics, line1, line2, line3);
        return readKey();
    }

    public void drawMessage(Graphics graphics, String line1, String line2, String line3) {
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
        refresh();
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
                graphics.drawImage(this.tileImages[tile], x * 20, y * 20, 20);
            }
        }
    }

    // Draws the background and the enemies; highlighted gets a frame, hidden is left out.
    public void drawEnemies(Graphics graphics, int[][] foes, int highlighted, int hidden) {
        switch (this.backgroundType) {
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
                    loadMonsterImage(foes[foe][0]);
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
            Object released = null;
            System.gc();
            return;
        }
    }

    public void drawStatusBar(Graphics graphics) {
        graphics.drawImage(this.lifeMagicImage, 0, 165, 20);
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
            drawCursor(graphics, x + 10 + this.state[4] * 3 * column + 6, y + 7 + this.state[21] * row);
        }
        graphics.setColor(0, 0, 0);
        graphics.drawString(" \u884c\u52a8   \u9b54\u6cd5   \u9053\u5177", x + 9 + 13, y + 4, 20);
        graphics.drawString(" \u8bc4\u4ef7   \u72b6\u6001   \u8fd4\u56de", x + 9 + 13, y + 4 + this.state[21], 20);
        graphics.drawString(new StringBuffer().append("").append(this.playerStats[15]).append(" \u91d1\u5e01").toString(), x + 14,
                y + this.state[21] * 2 + 13, 20);
    }

    // Wraps a column index around the width of the current map.
    public int wrapColumn(int column, int offset) {
        return (column + offset + this.maps[this.playerStats[20]][0].length) % this.maps[this.playerStats[20]][0].length;
    }

    // Wraps a row index around the height of the current map.
    public int wrapRow(int row, int offset) {
        // The map height is added before the modulo, so row 0 with offset -1 wraps to the last
        // row.
        return (row + offset + this.maps[this.playerStats[20]].length) % this.maps[this.playerStats[20]].length;
    }
}
