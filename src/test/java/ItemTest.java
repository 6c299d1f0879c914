/*
 * Boots the MIDlet once for the class with its record store in memory, starts a new game and keeps
 * a copy of the player's stats, which each test copies back before it runs. Tests either fill the
 * bag with bag() and work the 道具 menu by key presses through item(), or call the game's item,
 * equipment and spell methods directly and check the packed values they leave in playerStats. Bag
 * rows sit at playerStats[40..199], and slots 9 and 10 hold the 1-based bag rows of the equipped
 * items.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 18 and the 道具 menu of job 10: items that heal, raise stats, power up or teach spells. */
public class ItemTest extends GameTest {

    /**
     * Copy of playerStats taken right after the new game, so one test's bag, equipment and spells
     * don't carry into the next.
     */
    static int[] fresh;

    @BeforeClass
    public static void start() {
        boot("memory");
        newGame();
        fresh = (int[]) game.playerStats.clone();
    }

    @Before
    public void reset() {
        // Copies into the existing array instead of assigning a new one, so the array the game
        // reads stays the same object; only these stats are put back, not the game's other state.
        System.arraycopy(fresh, 0, game.playerStats, 0, fresh.length);
    }

    /** In 道具: picks bag row `row` (1-based) and action `action` (使用 装备 扔掉 返回). */
    static void item(int row, int action) {
        // Entry 2 is the third column of the menu's first row, so it takes two RIGHT presses and
        // no DOWN. Then item(3, 1), for example, presses DOWN three times, FIRE, DOWN once for 装备
        // and FIRE.
        menu(2);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
        for (int i = 0; i < action; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    static void bag(int[] items) {
        for (int i = 0; i < 160; i++) {
            game.playerStats[40 + i] = i < items.length ? items[i] : 0;
        }
        // The equipment references are bag rows, so they are cleared to keep them from pointing at
        // whatever now fills the rows of the starting bag.
        game.playerStats[9] = game.playerStats[10] = 0;
    }

    @Test
    public void itemsFromTheMenuHealRaiseAndTeach() {
        bag(new int[] {71, 74, 80, 82, 102});
        game.playerStats[2] = 10;
        game.playerStats[4] = 0;
        // A used item leaves the bag and the rest move up, so row 1 holds the next item and
        // further FIRE presses use the items in turn; how many presses each takes depends on
        // whether it shows a message.
        item(1, 0);                                 // 药草, used: row 1 is the next item
        assertEquals(28, game.playerStats[2]);
        key(FIRE);                                  // its message
        key(FIRE);
        key(FIRE);                                  // 妖精之药
        assertEquals(2, game.playerStats[4]);       // magic potions stop at the maximum
        key(FIRE);
        key(FIRE);
        key(FIRE);                                  // 桃色种子, with no message
        assertEquals(33, game.playerStats[1]);
        key(FIRE);
        key(FIRE);                                  // 生命宝石
        assertEquals(1, game.playerStats[21]);      // 回复 learnt
        key(FIRE);
        key(FIRE);
        key(FIRE);                                  // 生命知识
        // The low byte keeps the spell learnt from 生命宝石, and the bits from 8 up hold a count that
        // 生命知识 raised from 0 to 64.
        assertEquals(1 | 64 << 8, game.playerStats[21]);
        closeMenus();
        assertEquals(0, game.countInventory());
    }

    @Test
    public void equipmentIsPutOnAndTakenOffFromTheMenu() {
        bag(new int[] {71, 31, 2});
        item(3, 1);                                 // 小刀
        // Bag row 3 holds item 2, 小刀, so equipping it stores its row, 3, in slot 9.
        assertEquals(3, game.playerStats[9]);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals(0, game.playerStats[9]);       // chosen again, it comes off
        closeMenus();
    }

    @Test
    public void pagingFollowsTheListAsItShrinks() {
        // After one use, four rows remain and fit on one page, so LEFT must leave the cursor on a
        // row that still exists; two more uses then leave three.
        bag(new int[] {71, 71, 71, 71, 71});
        item(1, 0);                                 // four left: one page
        key(FIRE);
        key(LEFT);                                  // so page up stays on the row
        key(FIRE);
        key(FIRE);
        assertEquals(3, count(71));
        key(FIRE);
        closeMenus();
    }

    @Test
    public void droppingAsksFirstAndRefusesAPriceZeroItem() {
        bag(new int[] {112, 71, 2});
        item(1, 2);                                 // 女神的祝福 can't be dropped
        key(FIRE);
        assertEquals(112, game.playerStats[40]);
        key(DOWN);
        key(DOWN);
        key(FIRE);                                  // 小刀
        key(DOWN);
        key(DOWN);
        key(FIRE);                                  // 扔掉
        key(FIRE);                                  // 返回 keeps it
        assertEquals(2, game.playerStats[42]);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);                                  // 扔掉
        key(FIRE);
        assertEquals(0, game.playerStats[42]);
        key(FIRE);                                  // the cursor moved up to 药草
        key(FIRE);
        assertEquals(0, count(71));
        key(FIRE);
        closeMenus();
    }

    @Test
    public void useItemActsByTheItemsType() {
        // Each useItem(0) here works on the first bag slot, and used items leave the bag, so
        // successive calls reach the items of this list in order; the return value differs by item
        // type.
        bag(new int[] {73, 76, 113, 96, 97, 98, 99, 103, 85, 31});
        game.playerStats[2] = 1;
        game.playerStats[4] = 0;
        assertEquals(6, game.useItem(0));
        assertEquals(28, game.playerStats[2]);      // up to the maximum
        assertEquals(11, game.useItem(0));
        assertEquals(2, game.playerStats[4]);
        assertEquals(26, game.useItem(0));
        assertEquals(12, game.playerStats[3]);
        game.useItem(0);
        game.useItem(0);
        game.useItem(0);
        game.useItem(0);
        assertEquals(4, game.playerStats[6]);
        assertEquals(4, game.playerStats[7]);
        assertEquals(5, game.playerStats[8]);
        assertEquals(2, game.playerStats[5]);
        assertEquals(32, game.useItem(0));          // 炎的知识 with no 烈火: kept
        assertEquals(103, game.playerStats[40]);
        game.playerStats[21] = 4;
        // With 烈火, spell 2, now in slot 22 at a count of 10, 炎的知识 is used and adds 64 to that
        // count: 10 + 64 = 74.
        game.playerStats[22] = 2 | 10 << 8;
        game.useItem(0);
        assertEquals(2 | 74 << 8, game.playerStats[22]);
        // Spell 4 is already in slot 21, so nothing is learnt into slot 23, yet the item is still
        // used up and 31 moves to the front.
        assertEquals(104, game.useItem(0));         // 雷之宝石, already known: not twice
        assertEquals(4, game.playerStats[21]);
        assertEquals(0, game.playerStats[23]);
        assertEquals(31, game.playerStats[40]);
        assertEquals(2, game.useItem(0));           // equipment is not used up
        assertEquals(31, game.playerStats[40]);
    }

    @Test
    public void toggleEquipAndRemoveItemKeepTheEquipmentReferences() {
        bag(new int[] {71, 31, 2, 32, 3});
        // toggleEquip takes a 1-based bag row: row 1 holds 药草, which is not equipment, so it
        // returns -1.
        assertEquals(-1, game.toggleEquip(null, 1, false));
        game.toggleEquip(null, 3, false);
        game.toggleEquip(null, 4, false);
        assertEquals(3, game.playerStats[9]);
        assertEquals(4, game.playerStats[10]);
        game.toggleEquip(null, 5, false);           // another weapon takes the slot
        assertEquals(5, game.playerStats[9]);
        // removeItem takes a 0-based index, so 1 removes 31 from the second row; the weapon's row
        // 5 becomes 4 and the armour's row 4 becomes 3.
        game.removeItem(1);                         // below both: they move up
        assertEquals(4, game.playerStats[9]);
        assertEquals(3, game.playerStats[10]);
        assertEquals(3, game.playerStats[43]);
        // Index 2 now holds the armour, 32, so its reference drops to 0, while the weapon's row 4
        // becomes 3 and the last item moves into slot 42.
        game.removeItem(2);                         // the armour itself
        assertEquals(0, game.playerStats[10]);
        assertEquals(3, game.playerStats[9]);
        assertEquals(3, game.playerStats[42]);
        assertEquals(0, game.playerStats[43]);
    }

    @Test
    public void castSpellChargesByLevelAndGrowsUpToItsCap() {
        // A cast with false reports 24 and takes nothing from slot 4; with true it takes 6 and
        // adds 2 to the spell's count. The field spell costs 3, a count of 3838 no longer grows,
        // and with 5 left the cast is refused with -1.
        game.playerStats[21] = 2 | 130 << 8;        // 烈火 at level 3
        game.playerStats[22] = 8 | 300 << 8;        // 回传: a field spell counts as level 1
        game.playerStats[4] = 100;
        game.collectSpells(3);
        game.spellSlots[1] = 1;
        game.spellSlots[2] = 2;
        assertEquals(8 * 3, game.castSpell(1, false));
        assertEquals(100, game.playerStats[4]);
        game.castSpell(1, true);
        assertEquals(94, game.playerStats[4]);
        assertEquals(2 | 132 << 8, game.playerStats[21]);
        game.castSpell(2, true);
        assertEquals(91, game.playerStats[4]);
        game.playerStats[21] = 2 | 3838 << 8;
        game.playerStats[4] = 1000;
        game.castSpell(1, true);
        assertEquals(2 | 3838 << 8, game.playerStats[21]);
        game.playerStats[4] = 5;
        assertEquals(-1, game.castSpell(1, false));
    }
}
