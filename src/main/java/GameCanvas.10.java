import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{

    public boolean busy = false;
    public int frame = 0;
    public Image lifeImage = loadImage("/life_mahou.png");
    public Image backgroundImage = null; // 背景图
    public boolean busy2 = false;
    public boolean dirty = false;
    public boolean fadeOut = false;
    public boolean redraw = true;
    public int[] layout = new int[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, -1, 5, 2,
        8, 13, 1
    };
    public int[] playerStats = null;
    public int[][] itemTable;
    public byte[][] eventTable;
    public byte[][] dialogLines;
    public byte[][] escData;
    public String[] itemNames = new String[119];
    public String[] monsterNames = new String[68];
    public Image overlayImage;
    public Image[] spriteImages = new Image[67];
    public long[] crcTable = null;
    
    public void drawItemActionMenu(Graphics graphics, int slots, int sel, int targetLv, int x, int p, int q, int y, int r)
    {
        // The item menu is drawn first so this smaller panel appears on top of it.
        drawItemMenu(graphics, slots, sel, targetLv, x, p, q); // 重画前一个菜单
        // Panel height is two text rows plus 8 pixels of margin; with layout[21] at 13 that is 34.
        drawPanel(graphics, x, y, (layout[4] * 7) / 2 + 8, layout[21] * 2 + 8); // 绘制对话框
        graphics.drawString("返回", x + 10, y + 4, 20);
        graphics.drawString("扔掉", x + 10, y + 4 + layout[21], 20);
        drawRightArrow(graphics, x + 3, y + 9 + r * 18); // 三角箭头
    }
        
    public int confirmYesNo(Graphics graphics, int x, int y)
    {
        byte cur = 0;
        
        y += 24;
        while (true) {
            drawPanel(graphics, x, y, (layout[4] * 7) / 2 + 8, layout[21] * 2 + 8); // 绘制对话框
            graphics.setColor(0, 0, 0);
            graphics.drawString("是的", x + 10, y + 4, 20);
            graphics.drawString("不", x + 10, y + 4 + layout[21], 20);
            drawRightArrow(graphics, x + 4, y + 7 + cur * layout[21]); // 三角箭头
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

    public  void drawItemMenu(Graphics graphics, int slots, int sel, int targetLv, int x, int y, int dir)
    {
        drawItemPreview(graphics, slots, sel, targetLv); // 绘制一览
        drawPanel(graphics, x, y, (layout[4] * 7) / 2 + 8, layout[21] * 4 + 8); // 绘制对话框
        graphics.drawString("使用", x + 10, y + 4, 20);
        graphics.drawString("装备", x + 10, y + 4 + layout[21], 20);
        graphics.drawString("扔掉", x + 10, y + 4 + layout[21] * 2, 20);
        graphics.drawString("返回", x + 10, y + 4 + layout[21] * 3, 20);
        drawRightArrow(graphics, x + 4, y + 7 + dir * layout[21]); // 三角箭头
    }
    
    public void drawItemPreview(Graphics graphics, int totalRows, int currentRow, int selected) {
        graphics.drawImage(backgroundImage, 0, 0, 20); // 绘制背景
        graphics.setColor(0, 0, 0);                    // 设置色彩为黑色
        // currentRow and totalRows are zero-based, so one is added for display.
        graphics.drawString("道具一览(" + (currentRow + 1) + "/" + (totalRows + 1) + ")", 37, 7, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawString("(装)为已装备物品", 24, 30, 20);
        graphics.setColor(0, 0, 0);
        String suffix;
        for (int r = 0; r < 5; r++)
        {
            // Five rows per page, and row 0 of page 0 is the "返回" entry, so items are shifted by
            // one: page 1 row 0 is item 4.
            int dayIndex = 5 * currentRow + r - 1;
            if (currentRow == 0 && r == 0) // 首页的头一项为"返回"
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(" 返回", 19, 34 + r * layout[21] + 14 + 3, 20);
            } else if (dayIndex < countInventory())
            {
                //2.物品名
                if (playerStats[40+dayIndex] != 0)
                {
                    // 查询有无装备
                    suffix = "";
                    // Equipment slots 9 to 13 hold the item's position plus one, which is why they
                    // are compared with 5 * currentRow + r rather than dayIndex.
                    if (playerStats[9] == 5 * currentRow + r) suffix = "(装)";
                    if (playerStats[10] == 5 * currentRow + r) suffix = "(装)";
                    if (playerStats[11] == 5 * currentRow + r) suffix = "(装)";
                    if (playerStats[12] == 5 * currentRow + r) suffix = "(装)";
                    if (playerStats[13] == 5 * currentRow + r) suffix = "(装)";
                    graphics.drawString(itemNames[playerStats[40+5*currentRow+r-1]] + suffix, 22, (layout[21] + 15) + r * (layout[21] + 3) + 15 + 3, 20);
                    //3.物品效果
                    int num = itemTable[playerStats[40+5*currentRow+r-1]][2];                 // 要显示的效果数值
                    int cur = itemTable[playerStats[40+5*currentRow+r-1]][0];                 // 要显示的当前效果
                    String effect = "效果不明";
                    switch (cur)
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
                    if (cur == 1 || cur == 2 || cur == 3 || cur == 4 || cur == 5 || cur == 6 || cur == 11)
                    {
                        graphics.drawString("" + effect + num, 97, (layout[21] + 15) + r * (layout[21] + 3) + 15 + 3, 20);
                    } else {
                        graphics.drawString("" + effect, 97, (layout[21] + 15) + r * (layout[21] + 3) + 15 + 3, 20);
                    }
                }
            }
        }
        drawRightArrow(graphics, 12, 60 - 20 + selected * (layout[21] + 3) + 14); // 绘制三角箭头
    }
    
    public void loadSprite(int index)
    {
        // Sprites are built once per index and cached; later calls return at once.
        if (spriteImages[index] != null) return;
        byte ani = (byte)0;
        byte[] data = dialogLines[index];
        byte palette = data[ani];                       // 图像数据编号
        // The image data is copied so tinting never alters the shared entry in eventTable.
        byte[] info = new byte[eventTable[palette].length]; // 复制图像数据
        System.arraycopy(eventTable[palette], 0, info, 0, info.length);
        // 调色板修正
        if (tileFlags[index] != 0)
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
                totalColor[j] = (tileFlags[index] >> 16) & 0xff; // R
                totalColor[j] += (tileFlags[index] >> 8) & 0xff; // G
                totalColor[j] += tileFlags[index] & 0xff; // B
                totalColor[j] += (tileFlags[index] >> 24); // A
                // 计算映射的色彩值
                r = totalRGB[j] * ((tileFlags[index] >> 16) & 0xff) / totalColor[j];
                g = totalRGB[j] * ((tileFlags[index] >> 8) & 0xff) / totalColor[j];
                b = totalRGB[j] * (tileFlags[index] & 0xff) / totalColor[j];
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
                    long c = (long) i;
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
        spriteImages[index] = Image.createImage(info, 0, info.length);
        // 释放内存
        info = null;
        System.gc();
    }
    
    public int findNextValid(int i, int cv)
    {
        // Steps by cv through slots 0 to 19, wrapping past either end, and skips slots whose
        // playerStats[520+i] is 0; from 19 with cv 1 the next slot tried is 0.
        i = i + cv;
        if (i >= 20) i = 0;
        if (i < 0) i = 19;
        if (playerStats[520+i] == 0) i = findNextValid(i, cv);
        return i;
    }
}
