import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    // --- 核心实体 ---
    public midp midlet;

    // --- 状态标志 ---
    public boolean busy = false;
    public boolean busy2 = false;
    public boolean continueEnabled = true;
    public boolean dirty = false;
    public boolean fadeOut = false;
    public boolean redraw = true;
    public boolean dataLoaded = false;
    public boolean animating = false;
    public boolean battleActive = false;

     public int menuCursor = 0;

    public long lastTime = 0l;

    public int[] layout = {0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        -1, 5, 2, 8, 13, 1};

    /**
     * Layout: [0] level, [1]/[2] max and current HP, [3]/[4] max and current MP, [5..8] stats,
     * [9..13] equipment refs, [14] experience, [15] gold, [18..20] position, [21..29] skill slots,
     * [40..199] inventory, [460..519] tile changes.
     */
    public int[] playerStats = null;
    public int[] equippedIndices = new int[10];
    public int[] inventory = new int[160];

    public int[][] itemTable;
    public int[][] enemyTemplates;
    public short[][] eventMap = null;
    public byte[] mapData = null;
    public byte[][] dialogLines;
    public byte[][] itemFlags;
    public byte[][][] worldMap = null;
    public String currentPath = null;
    public String[] itemNames = new String[119];
    public int magicLevel = 0;
    public int itemCount = 0;
    public int armorBonus = 0;
    public int armorDef = 0;
    public int accessoryDef = 0;
    public int totalAttack = 0; // 攻击力
    public int totalDefense = 0; // 防御力
    public int backgroundType = 99;
    public int frame = 0;

    public Random random = new Random();
    public Image backBuffer = null;
  
    public Image[] spriteImages = new Image[67];

    /**
     * Index 0 is no move, then up, left, right, down, with y growing downward.
     */
    public int dx[] = {0, 0, -1, 1, 0};
    public int dy[] = {0, -1, 0, 0, 1};

    public int enemies[][] = null;
    public int[] battleModifiers = new int[15];

    public Image lifeImage = loadImage("/life_mahou.png");
    public Image backgroundImage = null;
    public Image cancelImage = loadImage("/cancel.png");
    public Image titleImage = loadImage("/title.png");


   

  
    public void drawMiniMap() {
        Graphics g = backBuffer.getGraphics();
        g.setColor(0xffff);
        g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

        for (int y = 0; y < worldMap[0].length; y++) {
            for (int x = 0; x < worldMap[0][0].length; x++) {
                // The low 6 bits give the cell type. Type 1 keeps the background fill, and every
                // other cell draws one pixel.
                int ev = worldMap[0][y][x] & 0x3f;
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
    public void drawMapPixel(int x, int y, int t, int color) {
        if (t != 0) {
            return;
        }
        Graphics g = backBuffer.getGraphics();
        if (color == 1) {
            return;
        }
        switch (color) {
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
    public void showBattleReward(Graphics g, int i) {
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
        // A drop needs a 1 in 3 * layout[3] roll, a free slot, and the counter layout[22] above 9.
        // After a drop the counter is reset to -2..2, so about 8 to 12 more wins are needed.
        if ((randomInt(3 * layout[3]) == 1) && (free != -1) && (layout[22] > 9)) {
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
                layout[22] = randomInt(5) - 2;
            }
        }
        layout[22]++;
        //开始升级检查
        boolean flag = true;
        // Loops so one large reward can raise several levels. Level stops at 999.
        while (flag) {
            int n;
            if ((n = (playerStats[0] < 999 && playerStats[14] >= expForLevel(playerStats[0])) ? 1 : 0) != 0) {
                switch (n) {
                    case 1: {
                        midlet.pause(800);
                        playerStats[0]++;
                        playerStats[1] += rollStat(1);
                        playerStats[3] += rollStat(3);
                        playerStats[6] += rollStat(6);
                        playerStats[7] += rollStat(7);
                        playerStats[8] += rollStat(8);
                        playerStats[5] += rollStat(5);
                        // 初始化一些加成
                        magicLevel = getItemBonus(playerStats[9]);
                        itemCount = getItemBonus(playerStats[10]);
                        armorBonus = getItemBonus(playerStats[11]);
                        armorDef = getItemBonus(playerStats[12]);
                        accessoryDef = getItemBonus(playerStats[13]);

                        totalAttack = playerStats[6] + magicLevel;
                        totalDefense = playerStats[7] + itemCount + armorBonus + armorDef + accessoryDef;
                        showMessage(g, new StringBuffer().append("生命=").append(playerStats[1]).append(", 魔力=").append(playerStats[3]).toString(), new StringBuffer().append("攻击=").append(totalAttack).append(", 防御=").append(totalDefense).toString(), new StringBuffer().append("速度=").append(playerStats[8]).append(", 智力=").append(playerStats[5]).toString());

                        midlet.pause(400);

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
                addToEquipSlot(k % 100);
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
    public void addToEquipSlot(int equip) {
        int slot = -1;
        for (int m = 21; m <= 29; m++) {
            if ((playerStats[m] & 0xff) == equip) {
                slot = m - 21;
                break;
            }
        }
        if (slot == -1) {
            for (int m = 21; m <= 29; m++) {
                if ((playerStats[m]) == 0) {
                    playerStats[m] = equip;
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

    public int countEquipped() {
        int count = 0;
        for (int i = 0; i < equippedIndices.length; i++) {
            if (equippedIndices[i] != 0) {
                count++;
            }
        }
        return count;
    }

    /*
     i代表魔法/武器装备的index
     */
    public int performAttack(int i, boolean flag) {
        int result = -1;
        // Bits 8 and up of a skill slot hold its power, and the level is power / 64 + 1. For
        // example, power 130 gives level 3. equippedIndices holds 1-based slot numbers for
        // playerStats[21..29].
        int level = ((playerStats[21 + equippedIndices[i] - 1] >> 8) & 0xffffff) / 64 + 1;
        if (itemFlags[playerStats[21 + equippedIndices[i] - 1] & 0xff][1] == 1) {
            level = 1;
        }
        // The cost per level is itemFlags[..][0] and the damage per level is [2]. A skill whose
        // [1] is 1 always counts as level 1. MP is charged only when flag is true, so false just
        // previews the damage.
        int cost = level * itemFlags[playerStats[21 + equippedIndices[i] - 1] & 0xff][0];
        if (playerStats[4] >= cost) {
            result = itemFlags[playerStats[21 + equippedIndices[i] - 1] & 0xff][2] * (level + 1);
            if (flag) {
                playerStats[4] -= cost;
                int power = 2 + ((playerStats[21 + equippedIndices[i] - 1] >> 8) & 0xffffff);
                // Each use adds 2 power. Once the total would reach 15 << 8 (3840), the 2 is taken
                // back, so growth stops there.
                if (power >= (15 << 8)) {
                    power -= 2;
                }
                playerStats[21 + equippedIndices[i] - 1] &= 0xff;
                playerStats[21 + equippedIndices[i] - 1] = playerStats[21 + equippedIndices[i] - 1] | (power << 8);
            }
        }
        return result;
    }

    public int collectEquipable(int type) {
        int cnt = 1;
         for (int i = 0; i < equippedIndices.length; i++) {
            equippedIndices[i] = 0;
        }
        equippedIndices[0] = 0;
        // Fills equippedIndices[1..9] with 1-based slot numbers whose type matches, or whose type
        // is 3, which matches both. Entry 0 stays 0, and the return value is the match count plus
        // 1.
        for (int i = 0; i < equippedIndices.length - 1; i++) {
            if (itemFlags[playerStats[21 + i] & 0xff][1] == type || itemFlags[playerStats[21 + i] & 0xff][1] == 3) {
                equippedIndices[cnt] = i + 1;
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

    public int reduceDamage(int x, int monsterVal, int[] def) {
        int i = monsterVal;
        int base = x;
        int effect = 0;
        //取得对应的保护
        effect = def[i - 2];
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
        midlet.pause(interval);
        fadeOut = false;
        repaint();
        midlet.pause(begin);
        fadeOut = true;
        repaint();
        midlet.pause(interval);
        fadeOut = false;
        repaint();
        midlet.pause(begin);
    }

    public void loadMap(int mapId) {
        continueEnabled = true;
        flushScreen();
        // Every map is dropped before loading, so afterwards only worldMap[mapId] is held. setTile
        // therefore checks for null before writing to any other map.
        for (int i = 0; i < worldMap.length; i++) {
            worldMap[i] = null;
        }
        System.gc();
        backgroundType = mapId;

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
            worldMap[mapId] = new byte[rows * tileH][cols * tileW];
            for (int i = 0; i < rows; i++) {
                for (int k = 0; k < cols; k++) {
                    int index = is.read() & 0xff;
                    for (int j = 0; j < tileH; j++) {
                        for (int m = 0; m < tileW; m++) {
                            worldMap[mapId][i * tileH + j][k * tileW + m] = sidebar[index][j * tileW + m];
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
                worldMap[map][y][x] = (byte) n;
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
        if (worldMap[map] != null) {
            worldMap[map][y][x] = (byte) n;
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
        currentPath = new String("");
        for (int i = 0; i < playerStats.length; i++) {
            currentPath = new StringBuffer().append(currentPath).append(playerStats[i]).append(",").toString();
        }
        byte[] data = currentPath.getBytes();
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
                    result[i][j] = (int) readInt(is);
                }
            }

            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
        return result;
    }

    public int computeItemEffect(int i, int item) {

        int result = 0;

        int level = 1 + ((item >> 8) & 0xffffff) / 64;
        int cost = level * itemFlags[item & 0xff][0];
        // The enemy pays with enemies[i][4] using the same level formula. If it cannot pay, the
        // result is 0. Item id 1 turns the result negative.
        if (enemies[i][4] >= cost) {
            enemies[i][4] -= cost;
            result = level * itemFlags[item & 0xff][2];
        }
        if ((item & 0xff) == 1) {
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

    public void drawPlayerSprite(Graphics g, int dir) {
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
            runScriptEvent(g, index);
        } else if ((resolveTile(x, y, z, tx, ty) & 0x40) != 0) {
            index = findTriggerIndex(x + tx, y + ty, z);
            runScriptEvent(g, index);
        }
    }

    public void drawPath(int type, int offset) {
        // Reads (flag, value) pairs starting at offset. A -1 flag ends the list.
        for (int i = 0; i < eventMap[type].length - offset; i += 2) {
            if (eventMap[type][i + offset] == -1) {
                break;
            }
            storeFlag(eventMap[type][i + offset], eventMap[type][i + 1 + offset]);
        }
    }

}
