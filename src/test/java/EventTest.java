/*
 * Exercises the field menu and the map's events through the running game, and also calls the event
 * helpers directly. The events covered are talks, hidden finds, the inn, the shop, a boss and a
 * scripted sequence, plus the bag sorter and field spells. The helpers called are flag storage,
 * message splitting, inventory sorting and destination search. One game is booted for the class,
 * and its starting stats and a separate copy of every eventMap row are kept. Before each test both
 * are copied back in place, and loadedMap is set to -1 so the map is rebuilt from the restored
 * events. face leaves the hero turned toward an event, and shop, boss and spell wrap key sequences
 * that several tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10, 12 to 17: the game menu and the map's events, and the rules under them. */
public class EventTest extends GameTest {

    /**
     * Starting player stats, copied back before each test.
     */
    static int[] fresh;
    /**
     * Row-by-row copies of eventMap taken once at start.
     */
    static short[][] events;

    @BeforeClass
    public static void start() {
        boot("memory");
        newGame();
        fresh = (int[]) game.playerStats.clone();
        // Each row is cloned on its own; cloning only the outer array would share the rows the
        // tests change.
        events = new short[game.eventMap.length][];
        for (int i = 0; i < events.length; i++) {
            events[i] = (short[]) game.eventMap[i].clone();
        }
    }

    @Before
    public void reset() {
        System.arraycopy(fresh, 0, game.playerStats, 0, fresh.length);
        for (int i = 0; i < events.length; i++) {
            // Copied into the game's existing rows, element by element.
            System.arraycopy(events[i], 0, game.eventMap[i], 0, events[i].length);
        }
        game.loadedMap = -1;                   // loads the map afresh
        place(3, 4, 4);
    }

    /** Stands at (x, y) and turns toward `dir` (refused by the event there). */
    static void face(int x, int y, int map, int dir) {
        place(x, y, map);
        game.state[17] = -1;
        walk(dir);
        // The hero must still stand at (x, y), so the step only turned him.
        assertTrue(at(x, y, map));
    }

    @Test
    public void theGameMenusScreensOpenAndTheRightSoftKeyLeavesThem() {
        menu(3);                                    // 评价
        assertTrue(game.evaluationOpen);
        press(SOFT2);
        assertFalse(game.evaluationOpen);
        key(RIGHT);
        key(FIRE);                                  // 状态, page 0: equipment
        assertTrue(game.statusPanelOpen);
        waitUntil("the equipment page", 2000, new Until() {
            // The bonus is waited for rather than read at once, since it may not be set as soon as
            // the panel opens; item 31 is the starting armour.
            public boolean ok() { return game.bodyArmorBonus == game.itemTable[31][2]; }
        });
        // The starting weapon is item 2.
        assertEquals(game.itemTable[2][2], game.weaponBonus);
        press(DOWN);
        assertEquals(1, game.statusPage);                 // page 1: life, magic and the rest
        press(UP);
        assertEquals(0, game.statusPage);
        press(SOFT2);
        assertFalse(game.statusPanelOpen);
        key(RIGHT);
        key(FIRE);                                  // 返回
        waitUntil("the map", 2000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
        menu(0);                                    // 行动 with nothing there
        waitUntil("the map", 2000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
    }

    @Test
    public void aTalkSwitchesAnotherEventOn() {
        face(3, 3, 4, UP);
        act();
        // The talk sets event 1 to state 1, recorded in slot 200 as state << 16 | event: event 0
        // in state 1, then event 1 in state 1 in slot 201.
        assertEquals(1, game.eventMap[1][0]);
        assertEquals(1 << 16 | 0, game.playerStats[200]);
        assertEquals(1 << 16 | 1, game.playerStats[201]);
        // The tile just above (5, 3) changes, which is where the next face and act look.
        assertEquals(0xc0 | 2, game.mapData[4][2][5] & 0xff);   // it now stands there
        face(5, 3, 4, UP);
        act();                                      // and talks
    }

    @Test
    public void hiddenItemAndGoldAreFoundUnderfootAndCounted() {
        place(5, 3, 1);
        act();
        // Item 83 lies at (5, 3) on map 1, and its event is set to 0.
        assertEquals(1, count(83));
        assertEquals(0, game.eventMap[7][0]);
        place(7, 3, 1);
        act();
        // Starting gold 60 plus the 100 found at (7, 3) gives 160.
        assertEquals(160, game.playerStats[15]);
        assertEquals(0, game.eventMap[8][0]);
        int[] found = new int[2];
        // Counts over slots 200 to 260 find one of each kind.
        game.countHiddenItems(found, 200, 260);
        assertEquals(1, found[0]);
        assertEquals(1, found[1]);
        act();                                      // nothing is found twice
        assertEquals(160, game.playerStats[15]);
        menu(3);                                    // 评价 shows them
        press(SOFT2);
        closeMenus();
    }

    @Test
    public void theInnLetsThePlayerRestInDebtThenWriteTheDiary() {
        game.playerStats[15] = 4;
        game.playerStats[2] = 3;
        face(2, 6, 4, DOWN);
        act();                                      // yes to the night, yes to the diary
        // 4 gold minus the night's 10 leaves a debt of -6.
        assertEquals(-6, game.playerStats[15]);
        assertEquals(28, game.playerStats[2]);
        // The diary slots now hold 2 and 6, the inn's place.
        assertEquals(6, game.playerStats[31]);
        assertEquals(2, game.playerStats[30]);
    }

    static void shop() {
        face(7, 4, 4, UP);
        menu(0);
        key(FIRE);                                  // "这里是道具店"
    }

    @Test
    public void theShopSellsForGoldAndSpaceAndBuysAtHalfPrice() {
        shop();
        key(FIRE);                                  // 买
        key(DOWN);
        key(FIRE);                                  // 药草, 8 gold
        key(FIRE);                                  // yes
        // 60 gold minus the herb's 8.
        assertEquals(52, game.playerStats[15]);
        // The new game already held one herb.
        assertEquals(2, count(71));
        for (int i = 0; i < 9; i++) {
            key(DOWN);
        }
        // Nine steps down reach item 30, whose 999 gold is far above the 52 left.
        key(FIRE);                                  // 虹色之剑: 999 gold
        key(FIRE);                                  // "钱不够。"
        assertEquals(0, count(30));
        game.playerStats[15] = 5000;
        // Slots 43 to 199 are filled with item 92, so the bag has no room for a purchase.
        for (int i = 43; i < 200; i++) {
            game.playerStats[i] = 92;
        }
        key(FIRE);                                  // the bag is full
        key(FIRE);
        assertEquals(5000, game.playerStats[15]);
        for (int i = 44; i < 200; i++) {
            game.playerStats[i] = 0;
        }
        // Everything past slot 43 is emptied, and slot 43 gets item 112 for the sale check below.
        game.playerStats[43] = 112;
        press(SOFT2);                               // out of the list
        key(DOWN);
        key(FIRE);                                  // 卖
        key(DOWN);
        key(FIRE);                                  // 药草
        key(FIRE);                                  // yes: half of 8
        // Half of the herb's 8 gold is 4.
        assertEquals(5004, game.playerStats[15]);
        // Selling shifts the later entries down one slot: 112 moves from slot 43 to slot 42.
        assertEquals(31, game.playerStats[40]);
        key(DOWN);
        key(DOWN);
        key(FIRE);                                  // 女神的祝福 is not for sale
        key(FIRE);
        assertEquals(112, game.playerStats[42]);
        press(SOFT2);
        key(DOWN);
        key(DOWN);
        key(FIRE);                                  // 退出
        readUntil("the map", 5000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
    }

    static void boss(int attack) {
        // Life is refilled to its maximum before the fight.
        game.playerStats[2] = game.playerStats[1];
        game.playerStats[8] = 500;
        game.playerStats[6] = attack;
        face(9, 5, 1, DOWN);
        menu(0);
        readUntil("the boss", 5000, new Until() {
            public boolean ok() { return game.statusHidden; }
        });
        // The boss battle turns escape off.
        assertFalse(game.canEscape);
        key(FIRE);                                  // "出现..."
        key(DOWN);
        key(RIGHT);
        key(FIRE);                                  // 逃走 is refused here
        key(FIRE);
        // The battle is still on after the refused escape.
        assertTrue(game.statusHidden);
    }

    @Test
    public void aBossWonIsGoneAndABossLostStays() {
        boss(3);
        // With 1 life and a boss at attack 99, this fight is lost.
        game.playerStats[2] = 1;
        game.enemies[0][6] = 99;
        readUntil("the map", 30000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
        // A lost fight leaves the boss event at state 1.
        assertEquals(1, game.eventMap[9][0]);
        // The hero is back at (3, 4, 4), the place reset sets.
        assertTrue(at(3, 4, 4));
        boss(999);
        readUntil("the map", 30000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
        // A won fight sets the event to 0.
        assertEquals(0, game.eventMap[9][0]);
        assertEquals(28, game.mapData[1][6][9] & 0xff);         // the way is open
    }

    @Test
    public void theScriptedEventRunsEveryOpcode() {
        game.playerStats[6] = 999;
        game.playerStats[8] = 500;
        face(5, 6, 4, DOWN);
        act();                                      // yes at the question, both battles won
        assertEquals(1, count(112));                // the gift
        assertEquals(1, game.eventMap[1][0]);       // the state change
        assertEquals(0x80 | 15, game.mapData[4][9][9] & 0xff); // the tile change
        // The tile change is recorded in slot 460, packed as map << 24 | 9 << 16 | 9 << 8 | tile.
        assertEquals(4 << 24 | 9 << 16 | 9 << 8 | 15, game.playerStats[460]);
        // Each battle gives 4 exp, so two give 8.
        assertEquals(2 * 4, game.playerStats[14]);  // two battles
        assertTrue(at(3, 5, 4));                    // the move
    }

    @Test
    public void theScriptsNoBranchSkipsToItsEnd() {
        face(5, 6, 4, DOWN);
        menu(0);
        key(FIRE);                                  // message 69
        key(DOWN);
        key(FIRE);                                  // no
        readUntil("the map", 5000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
        // The no branch skips the gift, the state change and the move.
        assertEquals(0, count(112));
        assertEquals(0, game.eventMap[1][0]);
        assertTrue(at(5, 6, 4));
    }

    @Test
    public void theScriptsLostBattleSkipsToItsEnd() {
        // Template 1 is cloned before being made strong, and the finally block puts the original
        // back even if act fails.
        int[] slime = game.enemyTemplates[1];
        game.enemyTemplates[1] = (int[]) slime.clone();
        game.enemyTemplates[1][6] = 999;
        game.enemyTemplates[1][8] = 500;
        try {
            face(5, 6, 4, DOWN);
            act();                                  // yes, then the first battle is lost
        } finally {
            game.enemyTemplates[1] = slime;
        }
        assertEquals(1, count(112));                // what came before the battle stays
        // The lost battle gave no exp.
        assertEquals(0, game.playerStats[14]);
        assertTrue(at(3, 4, 4));                    // at the diary, not moved by the script
    }

    @Test
    public void theSorterOrdersTheBagAndKeepsTheEquipmentOnTheSameItems() {
        int[] bag = {2, 71, 82, 31, 92};
        for (int i = 0; i < bag.length; i++) {
            game.playerStats[40 + i] = bag[i];
        }
        // Equipment positions count from 1 at slot 40: 1 points at item 2 and 4 at item 31.
        game.playerStats[9] = 1;
        game.playerStats[10] = 4;
        face(7, 6, 4, RIGHT);
        menu(0);
        key(FIRE);                                  // "排列道具"
        key(DOWN);
        key(DOWN);
        key(FIRE);                                  // 道具,武器,防具,特殊
        key(FIRE);                                  // yes
        key(FIRE);
        readUntil("the map", 5000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
        int[] sorted = {71, 82, 92, 2, 31};
        for (int i = 0; i < sorted.length; i++) {
            assertEquals(sorted[i], game.playerStats[40 + i]);
        }
        // After sorting, the equipment positions point to wherever items 2 and 31 moved.
        assertEquals(2, game.playerStats[40 + game.playerStats[9] - 1]);
        assertEquals(31, game.playerStats[40 + game.playerStats[10] - 1]);
    }

    @Test
    public void sortInventoryModes() {
        int[] bag = {92, 31, 82, 2, 71, 2};
        for (int i = 0; i < bag.length; i++) {
            game.playerStats[40 + i] = bag[i];
        }
        // Position 4 points at the second copy of item 2.
        game.playerStats[9] = 4;
        game.sortInventory(1);                      // by id
        int[] byId = {2, 2, 31, 71, 82, 92};
        for (int i = 0; i < byId.length; i++) {
            assertEquals(byId[i], game.playerStats[40 + i]);
        }
        // After the sort by id, it points to the first of the two copies at slot 40.
        assertEquals(1, game.playerStats[9]);       // the first of its copies
        game.sortInventory(3);                      // gems first
        // Mode 3 puts item 82 first, ahead of item 2.
        assertEquals(82, game.playerStats[40]);
        assertEquals(2, game.playerStats[41]);
        game.playerStats[21] = 0;
        game.playerStats[22] = 7;
        game.playerStats[23] = 0;
        game.playerStats[24] = 2 | 64 << 8;
        game.playerStats[25] = 5;
        // Mode 4 sorts spell slots 21 to 25.
        game.sortInventory(4);                      // one gap closed a run, then 2, 7, 5
        assertEquals(2 | 64 << 8, game.playerStats[21]);
        assertEquals(0, game.playerStats[22]);
        assertEquals(7, game.playerStats[23]);
        assertEquals(5, game.playerStats[24]);
        game.playerStats[21] = 5;
        game.playerStats[22] = 7;
        game.playerStats[23] = 2;
        game.playerStats[24] = 0;
        game.sortInventory(4);
        // The same order comes out from a different start.
        assertEquals(2, game.playerStats[21]);
        assertEquals(7, game.playerStats[22]);
        assertEquals(5, game.playerStats[23]);
    }

    @Test
    public void storeFlagPacksReusesAndSkipsUnrecordedEvents() {
        game.storeFlag(3, 2);
        // State 2 for event 3 is packed as 2 << 16 | 3 in the first record slot and also written
        // to eventMap.
        assertEquals(2 << 16 | 3, game.playerStats[200]);
        assertEquals(2, game.eventMap[3][0]);
        game.storeFlag(5, 1);
        game.storeFlag(3, 1);                       // the same entry again
        // Storing event 3 again overwrites its existing record in slot 200 instead of adding a new
        // one.
        assertEquals(1 << 16 | 3, game.playerStats[200]);
        assertEquals(1 << 16 | 5, game.playerStats[201]);
        assertEquals(0, game.playerStats[202]);
        game.eventMap[4][0] = -1;
        game.storeFlag(4, 1);
        // An event whose eventMap entry is -1 gets no record and keeps its -1.
        assertEquals(0, game.playerStats[202]);
        assertEquals(-1, game.eventMap[4][0]);
        game.storeFlag(3, 0);                       // gone from the map
        // Setting state 0 removes the event from the map, leaving tile 2 at row 7, column 2 of map
        // 4.
        assertEquals(2, game.mapData[4][7][2] & 0xff);
    }

    @Test
    public void storeFlagPairsStoresEachEventStatePairUpToMinusOne() {
        game.storeFlagPairs(0, 10);                       // (1, 1), -1
        assertEquals(1, game.eventMap[1][0]);
        assertEquals(1 << 16 | 1, game.playerStats[200]);
        // Only one pair is stored before the list ends.
        assertEquals(0, game.playerStats[201]);
    }

    @Test
    public void getMessagePartSplitsAtHashAndDollar() {
        // Message 9 splits into three parts, indexed 0 to 2.
        assertEquals("你的弟弟失踪了", game.getMessagePart(9, 0));
        assertEquals("还不敢快去找？", game.getMessagePart(9, 1));
        assertEquals("先去村口的洞穴", game.getMessagePart(9, 2));
        // Message 90 has no part 2, so the result is the empty string.
        assertEquals("", game.getMessagePart(90, 2));
    }

    static void spell(int slot) {
        // Slot n takes n steps down the spell list, so slot 1 is the spell in playerStats[21].
        menu(1);
        for (int i = 0; i < slot; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void fieldSpellsHealReturnAndEscapeOnTheirOwnGround() {
        game.playerStats[21] = 1;                   // 回复
        game.playerStats[22] = 8;                   // 回传
        game.playerStats[23] = 9;                   // 逃离
        game.playerStats[3] = game.playerStats[4] = 20;
        game.playerStats[2] = 5;
        spell(1);
        key(FIRE);
        // Life 5 plus power 10 gives 15, and magic 20 drops to 18, a cost of 2.
        assertEquals(15, game.playerStats[2]);      // 回复 at level 1: power 10
        assertEquals(18, game.playerStats[4]);
        press(SOFT2);
        place(2, 1, 1);                             // in the cave
        // The cave entrance is stored in state[6] to state[8]; 逃离 later lands at (8, 10, 0).
        game.state[6] = 8;
        game.state[7] = 10;
        game.state[8] = 0;
        spell(2);                                   // 回传 is for the ground
        key(FIRE);
        // 回传 is refused inside the cave, and the hero does not move.
        assertTrue(at(2, 1, 1));
        press(SOFT2);
        spell(3);                                   // 逃离 leads out to the entrance
        waitUntil("the way out", 3000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
        assertTrue(at(8, 10, 0));
        // 逃离 costs 2: magic drops from 18 to 16.
        assertEquals(16, game.playerStats[4]);
        spell(3);                                   // but is no use on the ground
        key(FIRE);
        assertEquals(16, game.playerStats[4]);
        press(SOFT2);
        spell(2);                                   // 回传 to the start town
        key(FIRE);
        waitUntil("the town", 3000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
        assertTrue(at(5, 6, 0));
        // 回传 costs 3: magic drops from 16 to 13.
        assertEquals(13, game.playerStats[4]);
        game.playerStats[4] = 1;
        spell(1);
        key(FIRE);                                  // "魔力不足"
        // With only 1 magic, 回复 is refused and nothing is spent.
        assertEquals(1, game.playerStats[4]);
        closeMenus();
    }

    @Test
    public void findNextDestinationSkipsEmptySlotsAndWraps() {
        // Slots 520 to 539 give 20 destination flags; flags are set at 0, 3 and 19.
        game.playerStats[520] = 1;
        game.playerStats[523] = 1;
        game.playerStats[539] = 1;
        assertEquals(3, game.findNextDestination(0, 1));
        assertEquals(19, game.findNextDestination(3, 1));
        // Searching forward from the last flagged slot, 19, wraps around to 0.
        assertEquals(0, game.findNextDestination(19, 1));
        assertEquals(19, game.findNextDestination(0, -1));
        // Searching backward from 0 wraps to 19, and from 3 it finds 0.
        assertEquals(0, game.findNextDestination(3, -1));
    }
}
