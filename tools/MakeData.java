import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources into src/main/resources in their plainest working form:
 * the tables, the five maps and flat one-colour placeholder pictures.
 * Run from the project's root: java tools/MakeData.java
 */
public class MakeData {

    static String dir = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        items();
        monsters();
        world();
        pictures();
    }

    // Row count, then each row's length and values, big-endian, bytes of `size` each.
    static void table(String name, int[][] rows, int size) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + name));
        out.writeShort(rows.length);
        for (int i = 0; i < rows.length; i++) {
            out.writeShort(rows[i].length);
            for (int j = 0; j < rows[i].length; j++) {
                if (size == 1) {
                    out.writeByte(rows[i][j]);
                } else if (size == 2) {
                    out.writeShort(rows[i][j]);
                } else {
                    out.writeInt(rows[i][j]);
                }
            }
        }
        out.close();
    }

    // /ITEM.png: type, price, value, effect type, effect value.
    static void items() throws IOException {
        int[][] t = new int[119][];
        t[0] = new int[] {0, 0, 0, 0, 0};
        for (int i = 1; i <= 30; i++) {
            t[i] = new int[] {1, 10 * i, 1 + 2 * i, 0, 0};             // weapons
        }
        for (int i = 31; i <= 70; i++) {
            int k = (i - 31) % 10;
            t[i] = new int[] {2 + (i - 31) / 10, 15 * (k + 1), 1 + k, 0, 0}; // clothes, bracelets, hats, shoes
        }
        t[15][3] = 1;                                                   // 锁链球 hits all
        t[36][3] = 5;  t[36][4] = 50;                                   // 炎之铠 fire
        t[56][3] = 6;  t[56][4] = 50;                                   // 冰之帽子 ice
        t[48][3] = 7;  t[48][4] = 50;                                   // 闪电护手 thunder
        t[40][3] = 8;  t[40][4] = 30;                                   // 虹色之衣 rainbow
        t[70][3] = 9;  t[70][4] = 30;                                   // 虹色之鞋 light
        t[60][3] = 10; t[60][4] = 30;                                   // 虹色发饰 dark
        t[39][3] = 11; t[39][4] = 3;                                    // 太阳之衣 life regeneration
        t[57][3] = 12; t[57][4] = 2;                                    // 妖精的帽子 magic regeneration
        t[67][3] = 4;  t[67][4] = 5;                                    // 流星之鞋 speed
        for (int i = 30; i <= 70; i += 10) {
            t[i][1] = 999;                                              // the rainbow pieces
        }
        int[][] rest = {
            {71, 6, 8, 20}, {72, 6, 30, 50}, {73, 6, 80, 120},          // life potions
            {74, 11, 40, 10}, {75, 11, 120, 30}, {76, 11, 300, 99},     // magic potions
            {77, 50, 200, 0}, {78, 50, 400, 0}, {79, 50, 800, 0},       // sands: treasures
            {80, 25, 300, 5}, {81, 26, 300, 3},                         // seeds: max life, max magic
            {82, 101, 500, 0}, {83, 102, 500, 0}, {84, 103, 500, 0}, {85, 104, 500, 0},
            {86, 105, 500, 0}, {87, 106, 500, 0}, {88, 107, 500, 0}, {89, 108, 500, 0},
            {90, 109, 500, 0},                                          // gems teach spells 1..9
            {91, 22, 500, 2},                                           // seed: attack
            {92, 50, 100, 0}, {93, 50, 300, 0}, {94, 50, 600, 0}, {95, 50, 1200, 0},
            {96, 22, 200, 1}, {97, 23, 200, 1}, {98, 24, 200, 1}, {99, 21, 200, 1},
            {100, 25, 200, 5}, {101, 26, 200, 3},                       // elements
            {102, 31, 400, 0}, {103, 32, 400, 0}, {104, 33, 400, 0}, {105, 34, 400, 0},
            {106, 35, 400, 0}, {107, 36, 400, 0}, {108, 37, 400, 0},    // knowledge of spells 1..7
            {109, 6, 200, 300}, {110, 6, 500, 999}, {111, 11, 500, 999},
            {112, 50, 0, 0},                                            // 女神的祝福: kept for good
            {113, 26, 1000, 10}, {114, 2, 2000, 20}, {115, 1, 1500, 25},
            {116, 22, 0, 5}, {117, 21, 0, 5}, {118, 5, 0, 10},
        };
        for (int i = 0; i < rest.length; i++) {
            t[rest[i][0]] = new int[] {rest[i][1], rest[i][2], rest[i][3], 0, 0};
        }
        table("ITEM.png", t, 4);

        // /magic.png: cost per level, use (1 field, 2 battle, 3 both), power, gauge colour.
        table("magic.png", new int[][] {
            {0, 0, 0, 0, 0, 0},
            {2, 3, 10, 0, 127, 0},      // 回复 heal
            {2, 2, 8, 127, 0, 0},       // 烈火
            {3, 2, 10, 0, 0, 127},      // 玄冰
            {4, 2, 12, 127, 127, 0},    // 雷电
            {5, 2, 15, 127, 0, 127},    // 彩红
            {6, 2, 18, 127, 127, 127},  // 光明
            {7, 2, 20, 16, 16, 16},     // 黑暗
            {3, 1, 0, 0, 127, 127},     // 回传 return
            {2, 1, 0, 64, 64, 64},      // 逃离 escape
        }, 1);
    }

    static int[] monster(int sprite, int life, int magic, int tier, int attack, int defence, int speed,
            int exp, int gold, int drop, int drop2, int[] resist, int regen, int[] spells) {
        int[] m = new int[28];
        m[0] = sprite;
        m[1] = m[2] = life;
        m[3] = m[4] = magic;
        m[5] = tier * 100;
        m[6] = attack;
        m[7] = defence;
        m[8] = speed;
        m[9] = exp;
        m[10] = gold;
        m[11] = drop;
        m[12] = drop2;
        System.arraycopy(resist, 0, m, 14, resist.length);
        m[20] = regen;
        System.arraycopy(spells, 0, m, 21, spells.length);
        return m;
    }

    static void monsters() throws IOException {
        int[] none = {};
        table("mondef.png", new int[][] {
            monster(0, 8, 0, 0, 6, 2, 2, 3, 5, 71, 0, none, 0, none),                    // 史莱姆
            monster(2, 10, 0, 0, 6, 2, 3, 4, 5, 71, 74, none, 0, none),                  // 变异史来姆
            monster(1, 12, 6, 1, 7, 3, 8, 5, 6, 71, 74, none, 0, new int[] {2}),         // 蝙蝠
            monster(3, 18, 12, 3, 9, 5, 4, 8, 10, 72, 80, none, 0, new int[] {1, 2}),    // 玫瑰小兵 heals itself
            monster(4, 24, 15, 5, 11, 7, 6, 12, 14, 72, 0, new int[] {50}, 0, new int[] {3}), // 蝎子
            monster(5, 30, 20, 5, 13, 9, 5, 16, 18, 73, 0, new int[] {100}, 0, new int[] {2, 1}), // 热史来姆
            monster(6, 40, 20, 3, 15, 11, 7, 22, 25, 73, 81, none, 2, new int[] {4}),    // 红鬼
            monster(41, 60, 40, 5, 16, 9, 8, 60, 100, 83, 0, new int[] {50}, 2, new int[] {1, 2}), // 火之精灵, boss
        }, 4);
        int[][] index = new int[67][];
        for (int i = 0; i < 67; i++) {
            index[i] = new int[] {i >= 40 ? 1 : 0};
        }
        table("monidx.png", index, 1);
        table("img.png", new int[][] {sprite(40, 40), sprite(64, 64)}, 1);
        // encounter areas: map, x1, y1, x2, y2, count, template ids
        table("monmap.png", new int[][] {
            {0, 0, 8, 19, 15, 3, 0, 1, 2},
            {1, 0, 0, 11, 11, 3, 2, 3, 4},
            {2, 0, 0, 9, 7, 3, 4, 5, 6},
        }, 1);
    }

    // A monster picture: 4-bit indexed with 16 non-zero greys, all pixels one of them.
    static int[] sprite(int w, int h) throws IOException {
        int[] palette = new int[16];
        for (int i = 0; i < 16; i++) {
            int g = 0x40 + i * 8;
            palette[i] = g << 16 | g << 8 | g;
        }
        byte[] png = png(w, h, palette, 8);
        int[] row = new int[png.length];
        for (int i = 0; i < png.length; i++) {
            row[i] = png[i];
        }
        return row;
    }

    static final int W = 0, WATER = 1, FLOOR = 2, WALL = 15;

    static void world() throws IOException {
        // map 0, the world: grass, a lake, mountains, the town's and the cave's entrances
        int[][] m0 = fill(20, 16, W);
        box(m0, 12, 2, 17, 6, WATER);
        box(m0, 2, 12, 3, 13, WALL);
        box(m0, 6, 6, 6, 9, 8);
        m0[5][5] = 5;
        m0[10][8] = 9;
        map(0, m0);
        // map 1, the cave: its way out, a wall the boss guards and the stairs down
        int[][] m1 = walled(12, 12, 28);
        box(m1, 1, 6, 10, 6, WALL);
        m1[6][9] = 28;
        m1[1][1] = 30;
        m1[10][10] = 34;
        map(1, m1);
        int[][] m2 = walled(10, 8, 14);
        m2[1][1] = 35;
        m2[6][8] = 34;
        map(2, m2);
        int[][] m3 = walled(8, 8, 14);
        m3[1][1] = 35;
        map(3, m3);
        // map 4, the towns: the start town's zone is (1,1)-(10,10), left by (5,10)
        int[][] m4 = fill(12, 12, WALL);
        box(m4, 1, 1, 10, 10, FLOOR);
        box(m4, 9, 8, 10, 8, WALL);
        m4[10][5] = 6;
        map(4, m4);

        // x, y, map, destination x, y, map
        table("WARP.png", new int[][] {
            {5, 5, 0, 5, 9, 4}, {5, 10, 4, 5, 6, 0},
            {8, 10, 0, 2, 1, 1}, {1, 1, 1, 8, 11, 0},
            {10, 10, 1, 2, 1, 2}, {1, 1, 2, 10, 9, 1},
            {8, 6, 2, 2, 1, 3}, {1, 1, 3, 8, 5, 2},
        }, 1);
        // zone x1, y1, x2, y2, map, return-spell destination x, y, map, group
        table("ESC.png", new int[][] {
            {1, 1, 10, 10, 4, 5, 6, 0, 100},
            {0, 0, 11, 11, 1, 8, 11, 0, 1},
            {0, 0, 9, 7, 2, 8, 11, 0, 1},
            {0, 0, 7, 7, 3, 8, 11, 0, 1},
        }, 1);
        // state, x, y, map, icon, kind, payload
        table("evmap.png", new int[][] {
            {1, 3, 2, 4, 1, 0, 9, 10, 0, 1, 1, 1, -1},                  // 0 talk: switches event 1 on
            {0, 5, 2, 4, 2, 0, 11, 0, -1},                              // 1 talk, off at first
            {1, 1, 4, 4, 3, 0, 184, 185, 186, 187, 0, -1},              // 2 talk: the rainbow step
            {1, 2, 7, 4, 11, 2, 10},                                    // 3 inn
            {1, 7, 3, 4, 9, 3, 71, 72, 74, 80, 2, 15, 36, 82, 102, 30, 40, 50, 60, 70, -1}, // 4 shop
            {1, 8, 6, 4, 10, 9},                                        // 5 sorter
            {1, 5, 7, 4, 6, 11,                                         // 6 script, every opcode
                0, 1, 69, 2, 76, 28, 3, 112, 4, 1, 1, 5, 9, 9, 4, WALL,
                6, 1, 15, 7, 1, 12, 8, 3, 1, 17, 9, 3, 5, 4, 1, 70, -1,
                1, 60, -1},
            {1, 5, 3, 1, 0, 1, 83, 0, -1},                              // 7 hidden item
            {1, 7, 3, 1, 0, 6, 100, 0, -1, 0},                          // 8 hidden gold
            {1, 9, 6, 1, 4, 5, 7, 44, 0, 45, 0, 0, -1},                 // 9 boss
            {1, 4, 4, 3, 5, 7, 49, 119, 0, 120, 121, 0, 0, -1},         // 10 final battle
        }, 2);
    }

    static int[][] fill(int w, int h, int kind) {
        int[][] m = new int[h][w];
        box(m, 0, 0, w - 1, h - 1, kind);
        return m;
    }

    static int[][] walled(int w, int h, int floor) {
        int[][] m = fill(w, h, WALL);
        box(m, 1, 1, w - 2, h - 2, floor);
        return m;
    }

    static void box(int[][] m, int x1, int y1, int x2, int y2, int kind) {
        for (int y = y1; y <= y2; y++) {
            for (int x = x1; x <= x2; x++) {
                m[y][x] = kind;
            }
        }
    }

    // One-cell patterns: pattern k is tile kind k.
    static void map(int id, int[][] m) throws IOException {
        FileOutputStream out = new FileOutputStream(dir + "MAP" + id + ".png");
        out.write(new byte[] {1, 1, (byte) m[0].length, (byte) m.length, 40});
        for (int k = 0; k < 40; k++) {
            out.write(k);
        }
        for (int y = 0; y < m.length; y++) {
            for (int x = 0; x < m[y].length; x++) {
                out.write(m[y][x]);
            }
        }
        out.close();
    }

    static void pictures() throws IOException {
        String[] screens = {"title", "background", "background1", "sp", "COTA", "cp"};
        int[] colours = {0x303070, 0xc8c8f0, 0x7080b0, 0x204020, 0x402020, 0x202040};
        for (int i = 0; i < screens.length; i++) {
            flat(screens[i], 176, 208, colours[i]);
        }
        flat("life_mahou", 176, 43, 0x202020);
        flat("cancel", 20, 20, 0xc00000);
        for (int i = 0; i < 8; i++) {
            flat("chr" + i, 20, 20, 0xff60a0);
        }
        for (int i = 10; i <= 26; i++) {
            flat("chr" + i, 20, 20, 0x808000 + i * 0x0a0008);
        }
        for (int k = 0; k < 40; k++) {
            int c = 0x60b060;                                           // open ground
            switch (k) {
                case 1: c = 0x3050d0; break;                            // water
                case 2: c = 0xd8c8a0; break;                            // town floor
                case 5: case 6: case 9: case 30: case 31: case 34: case 35: case 36:
                    c = 0xa04020; break;                                // warps
                case 8: c = 0xaa7824; break;
                case 14: case 28: c = 0x707070; break;                  // cave floors
                case 15: case 16: case 17: case 18: case 19: case 22: case 23: case 24:
                case 25: case 26: case 29: case 32: case 33: case 39:
                    c = 0x383838; break;                                // walls
                case 21: case 27: c = 0x000000; break;                  // zone borders
                case 37: case 38: c = 0xa0a0a0; break;
            }
            flat(String.valueOf(k), 20, 20, c);
        }
    }

    static void flat(String name, int w, int h, int rgb) throws IOException {
        FileOutputStream out = new FileOutputStream(dir + name + ".png");
        out.write(png(w, h, new int[] {rgb}, 0));
        out.close();
    }

    // A 4-bit indexed PNG: IHDR, PLTE right after it, one IDAT, IEND. Every pixel is `pixel`.
    static byte[] png(int w, int h, int[] palette, int pixel) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[] {4, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        int stride = (w + 1) / 2;
        byte[] raw = new byte[h * (stride + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < stride; x++) {
                raw[y * (stride + 1) + 1 + x] = (byte) (pixel << 4 | pixel);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = new byte[deflater.deflate(buf)];
        System.arraycopy(buf, 0, idat, 0, idat.length);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("ISO-8859-1");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
