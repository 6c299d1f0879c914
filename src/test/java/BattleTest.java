/*
 * Drives battles through the running game and also calls its battle rules directly, checking
 * experience, gold, levels, damage, resistances, turn order, enemy choices, enemy spells and
 * defeat. One game is booted for the whole class. Its starting player stats, first enemy template
 * and first encounter row are kept. Before each test the stats are copied back and the flags
 * cleared, and after each test the template and row are put back, so tests may overwrite them
 * freely. The foe and encounter helpers build a custom enemy and force a random encounter of a
 * chosen size, and fightToTheEnd waits for the battle to close.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: battles, and the rules they rest on. */
public class BattleTest extends GameTest {

    /**
     * Snapshot of playerStats taken once after the new game; reset copies it back into the game's
     * own array rather than swapping the array.
     */
    static int[] fresh;
    /**
     * Original slot 0 of enemyTemplates, which encounter overwrites; restore puts it back after
     * every test.
     */
    static int[] template0;
    static byte[] area0;

    @BeforeClass
    public static void start() {
        boot("memory");
        newGame();
        // The clone matters: reset later writes into game.playerStats itself, so an uncloned
        // reference would change along with the stats it is meant to restore.
        fresh = (int[]) game.playerStats.clone();
        template0 = game.enemyTemplates[0];
        area0 = game.encounterTable[0];
    }

    @Before
    public void reset() {
        System.arraycopy(fresh, 0, game.playerStats, 0, fresh.length);
        // Tests that set these to let messages pass without a key would otherwise leave them set
        // for the next test.
        game.cancelPressed = false;
        game.confirmed = false;
        place(3, 4, 4);
    }

    @After
    public void restore() {
        game.enemyTemplates[0] = template0;
        game.encounterTable[0] = area0;
    }

    /** A foe: sprite 0, its life, attack and speed, 5 exp and 7 gold, no magic. */
    static int[] foe(int life, int attack, int speed) {
        // Index 1 and index 2 both start at the given life; tests lower index 2 alone (to 1 to end
        // a fight, or to 5 of 50 for a weak foe), so index 2 is the life that changes.
        int[] f = new int[28];
        f[1] = f[2] = life;
        f[6] = attack;
        f[8] = speed;
        f[9] = 5;
        f[10] = 7;
        return f;
    }

    /** A random encounter of `count` copies of `foe` on the world map's open ground. */
    static void encounter(int[] foe, int count) {
        // The walk left from (10, 10) on map 0 is what triggers the encounter; aBattleIsWon checks
        // the hero ends one step left, at (9, 10).
        place(10, 10, 0);
        game.enemyTemplates[0] = foe;
        game.encounterTable[0] = new byte[] {0, 0, 8, 19, 15, 1, 0};
        long seed = 0;
        // Searches for a seed whose first value, made non-negative and taken mod 3, equals count -
        // 1; e.g. count 2 needs remainder 1. Only counts 1 to 3 can end this loop.
        while (((new Random(seed).nextInt() & 0x7fffffff) % 3) != count - 1) {
            seed++;
        }
        // A fresh Random with the same seed replays that first value for the game's own draw.
        game.random = new Random(seed);
        game.state[17] = 1;
        game.state[18] = 1;
        walk(LEFT);
        // statusHidden turning true is the sign the battle screen is up; the wait gives up after 3
        // seconds.
        waitUntil("the battle", 3000, new Until() {
            public boolean ok() { return game.statusHidden; }
        });
    }

    static void fightToTheEnd() {
        // The status bar coming back marks the end of the battle; up to 60 seconds are allowed for
        // the whole fight.
        readUntil("the battle's end", 60000, new Until() {
            public boolean ok() { return !game.statusHidden; }
        });
        sleep(300);
        // A menu still open after the pause is closed, so the next step starts on the map.
        if (game.inMenu) {
            closeMenus();
        }
    }

    @Test
    public void aBattleIsWonForExpGoldAndALevel() {
        game.playerStats[6] = 200;
        game.playerStats[8] = 500;
        // Starting exp is set to 7 so the reward can be checked as a sum.
        game.playerStats[14] = 7;
        encounter(foe(10, 0, 0), 2);
        assertEquals(2, game.enemies.length);
        fightToTheEnd();                            // 战斗, and a target picked
        // Two foes at 5 exp each: 7 + 10 = 17.
        assertEquals(7 + 10, game.playerStats[14]);
        // Starting gold 60 plus two foes at 7 gold each gives 74.
        assertEquals(60 + 14, game.playerStats[15]);
        // 17 passes expForLevel(1) = 8 but not the next threshold, 22, so the level is 2.
        assertEquals(2, game.playerStats[0]);
        // Starting maximum life is 28, so any level-up gain shows here.
        assertTrue(game.playerStats[1] > 28);
        assertNull(game.enemies);
        assertTrue(at(9, 10, 0));
    }

    @Test
    public void anAllAttackWeaponHitsEveryEnemyInOneTurn() {
        // Bag entries start at slot 40 and toggleEquip counts from 1, so position 4 is slot 43.
        game.playerStats[43] = 15;                  // 锁链球
        game.toggleEquip(null, 4, false);
        game.playerStats[6] = 200;
        game.playerStats[8] = 500;
        // Three foes with attack 99; life staying at 28 shows none of them acted.
        encounter(foe(10, 99, 0), 3);
        fightToTheEnd();
        assertEquals(28, game.playerStats[2]);      // no enemy lived to strike
        // Fresh exp is 0, and three foes at 5 exp each give 15.
        assertEquals(15, game.playerStats[14]);
    }

    @Test
    public void anEnemyShiftedByAKillStillTakesItsTurn() {
        game.playerStats[6] = 200;
        game.playerStats[8] = 500;
        encounter(foe(10, 0, 0), 2);
        // Speed 1000 beats the hero's 500, so this foe comes first in the turn order.
        game.enemies[0][8] = 1000;                  // acts before the hero, who kills it
        game.enemies[1][6] = 99;                    // acts after the hero, at array index 0 by then
        fightToTheEnd();
        // The first kill brings gold to 60 + 7 = 67; the survivor then wins, and a loss halves the
        // gold: 67 / 2 = 33.
        assertEquals((60 + 7) / 2, game.playerStats[15]);   // its blow lost the battle
    }

    @Test
    public void aBattleSpellCostsMagicAndMeetsResistances() {
        game.playerStats[8] = 500;
        game.playerStats[21] = 2;                   // 烈火, level 1: costs 2, power 8
        // Maximum and current magic are both 20, so the drop to 18 below shows a cost of 2.
        game.playerStats[3] = game.playerStats[4] = 20;
        int[] f = foe(100, 0, 0);
        f[14] = 50;                                 // resists fire by half
        encounter(f, 2);
        key(FIRE);                                // "出现..."
        key(RIGHT);
        key(FIRE);                                // 魔法
        key(DOWN);
        key(FIRE);                                // 烈火
        // Magic is spent once, when the spell is chosen, before any enemy is hit.
        assertEquals(18, game.playerStats[4]);
        key(FIRE);                                // the last enemy is told first
        // Power 8 halved by the 50 resistance is 4: 100 becomes 96.
        assertEquals(96, game.enemies[1][2]);
        key(FIRE);
        assertEquals(96, game.enemies[0][2]);
        // Both foes are left with 1 life so the rest of the fight ends quickly.
        game.enemies[0][2] = 1;
        game.enemies[1][2] = 1;
        fightToTheEnd();
    }

    @Test
    public void tooLittleMagicRefusesTheSpellWithoutUsingTheTurn() {
        game.playerStats[8] = 500;
        game.playerStats[21] = 2;
        // One point of magic, below the spell's cost of 2.
        game.playerStats[4] = 1;
        encounter(foe(100, 0, 0), 1);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        key(DOWN);
        key(FIRE);                                // "魔力不足", twice
        key(FIRE);
        key(FIRE);
        // Neither magic nor the foe's life changed, so the spell did nothing.
        assertEquals(1, game.playerStats[4]);
        assertEquals(100, game.enemies[0][2]);
        key(LEFT);
        key(FIRE);                                // 战斗 is still this turn's
        game.enemies[0][2] = 1;
        fightToTheEnd();
    }

    @Test
    public void anItemIsUsedInBattle() {
        game.playerStats[8] = 500;
        // Life at 10; after the herb it is back at 28, the starting maximum.
        game.playerStats[2] = 10;
        encounter(foe(100, 0, 0), 1);
        key(FIRE);
        key(DOWN);
        key(FIRE);                                // 道具
        key(DOWN);
        key(FIRE);                                // 药草
        key(FIRE);                                // 使用
        assertEquals(28, game.playerStats[2]);
        // The new game's only herb is gone.
        assertEquals(0, count(71));
        key(FIRE);
        key(SOFT2);                               // leaves the list: the turn is not used
        key(UP);
        game.enemies[0][2] = 1;
        fightToTheEnd();
    }

    @Test
    public void escapeEndsARandomBattle() {
        game.playerStats[8] = 500;
        encounter(foe(100, 0, 0), 2);
        // Seeds start from 1, because of ++seed. A seed is rejected while its fourth value, made
        // non-negative and taken mod 6, is 3.
        long seed = 0;                              // three initiative rolls, then escape's
        Random r;
        do {
            r = new Random(++seed);
            r.nextInt();
            r.nextInt();
            r.nextInt();
        } while ((r.nextInt() & 0x7fffffff) % 6 == 3);
        // This replaces game.random after the encounter has already used its own seed, so every
        // roll from here on comes from the chosen seed.
        game.random = new Random(seed);
        key(FIRE);
        key(DOWN);
        key(RIGHT);
        fightToTheEnd();                            // 逃走, once more where it fails
        assertTrue(game.escaped);
        // An escape earns no exp: it stays at the fresh 0.
        assertEquals(0, game.playerStats[14]);
    }

    @Test
    public void calcDamageTakesEightTenthsAndScalesAWeakerAttack() {
        // calcDamage has a random part, so the bounds are checked over 200 calls.
        for (int i = 0; i < 200; i++) {
            int strong = game.calcDamage(50, 10);
            // Eight tenths of 50 is 40; the range lets the random part add up to 5.
            assertTrue(strong >= 40 && strong <= 45);
            int weak = game.calcDamage(20, 40);
            // With attack 20 under defence 40, the expected 8 to 9 lies well below eight tenths of
            // 20, which is 16.
            assertTrue(weak >= 8 && weak <= 9);
        }
    }

    @Test
    public void calcDamageOnASkillAndReduceDamageByResistance() {
        // The target overload of calcDamage is called after battleModifiers are computed from the
        // current stats.
        game.computeBattleModifiers();
        int[] target = foe(10, 0, 0);
        target[7] = 1000;
        assertEquals(-1, game.calcDamage(0, target));
        assertTrue(game.calcDamage(1, target) <= 1);    // the weaker branch against defence 1000
        assertEquals(0, game.calcDamage(2, target));
        // A 50 in the first slot halves damage of kind 2 but leaves kind 3 at the full 100.
        assertEquals(50, game.reduceDamage(100, 2, new int[] {50, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        assertEquals(100, game.reduceDamage(100, 3, new int[] {50, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        // rainbow resistance covers every element while slots 8 and 9 are empty
        assertEquals(70, game.reduceDamage(100, 3, new int[] {0, 10, 0, 30, 0, 0, 0, 0, 0, 0}));
        // Once slots 8 and 9 are non-zero, the result 90 matches slot 1's 10, not slot 3's 30.
        assertEquals(90, game.reduceDamage(100, 3, new int[] {0, 10, 0, 30, 0, 0, 0, 0, 1, 1}));
    }

    @Test
    public void computeBattleModifiersAddsEquipmentAndItsEffects() {
        game.playerStats[43] = 15;                  // 锁链球: all-attack
        game.playerStats[44] = 36;                  // 炎之铠: fire resistance
        game.playerStats[45] = 39;                  // 太阳之衣: life regeneration
        game.toggleEquip(null, 4, false);
        game.toggleEquip(null, 5, false);
        game.computeBattleModifiers();
        assertEquals(1, game.battleModifiers[0]);
        // Both sums start from 3 before the equipped item's table value is added.
        assertEquals(3 + game.itemTable[15][2], game.battleModifiers[2]);
        assertEquals(3 + game.itemTable[36][2], game.battleModifiers[3]);
        assertEquals(50, game.battleModifiers[5]);
        game.computeBattleModifiers();
        // A second call gives the same 50, so each call rebuilds the modifiers instead of adding
        // to them.
        assertEquals(50, game.battleModifiers[5]);  // not stacked
        game.toggleEquip(null, 6, false);           // the other armour takes the slot
        game.computeBattleModifiers();
        assertEquals(0, game.battleModifiers[5]);
        assertEquals(3, game.battleModifiers[11]);
        // battleModifiers[4] is copied from playerStats[8].
        assertEquals(game.playerStats[8], game.battleModifiers[4]);
    }

    @Test
    public void computeTurnOrderGivesEveryActorOneSlotFastestFirst() {
        game.computeBattleModifiers();
        int[][] foes = {foe(1, 0, 1000), foe(1, 0, 0), foe(1, 0, 0)};
        // With three foes there are four actors, each expected exactly once in turnOrder[0..3].
        game.computeTurnOrder(game.battleModifiers, foes);
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 4; i++) {
            seen[game.turnOrder[i]] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
        // The foe at index 0, with speed 1000, goes first as id 1; ids are enemy index + 1, and
        // the hero is id 0, as the next check shows.
        assertEquals(1, game.turnOrder[0]);
        game.battleModifiers[4] = 5000;
        game.computeTurnOrder(game.battleModifiers, foes);
        assertEquals(0, game.turnOrder[0]);
        game.computeTurnOrder(game.battleModifiers, new int[][] {foe(1, 0, 0)});
        // With a single foe there are two actors, and the entry at index 2 is -1.
        assertEquals(-1, game.turnOrder[2]);
    }

    @Test
    public void chooseEnemyActionFleesOnlyWhereEscapeIsAllowed() {
        int[] weak = foe(50, 0, 0);
        weak[2] = 5;                                // a fifth of its life: it may run
        int flights = 0;
        game.canEscape = true;
        for (int i = 0; i < 400; i++) {
            // Action 0 is counted as a flight; 400 draws make at least one likely.
            if (game.chooseEnemyAction(0, weak) == 0) {
                flights++;
            }
        }
        assertTrue(flights > 0);
        game.canEscape = false;
        for (int i = 0; i < 400; i++) {
            // With escape off, a weak foe attacks (action 1) every time.
            assertEquals(1, game.chooseEnemyAction(0, weak));
        }
        int[] healer = foe(50, 0, 0);
        healer[2] = 5;
        healer[5] = 300;
        healer[22] = 1;                             // self-heal in spell slot 1
        boolean healed = false;
        for (int i = 0; i < 400; i++) {
            // Action 3 is counted as the heal from spell slot 1.
            healed |= game.chooseEnemyAction(0, healer) == 3;
        }
        assertTrue(healed);
        int[] caster = foe(50, 0, 0);
        caster[5] = 100;
        caster[23] = 2;                             // fire in spell slot 2
        boolean cast = false;
        for (int i = 0; i < 400; i++) {
            int action = game.chooseEnemyAction(0, caster);
            // At full life this caster only attacks (1) or casts (4).
            assertTrue(action == 1 || action == 4);
            cast |= action == 4;
        }
        assertTrue(cast);
        // game is shared across tests, so escape is switched back on.
        game.canEscape = true;
    }

    @Test
    public void anEnemySpellCostsItsMagicAndSpellOneHealsIt() {
        game.enemies = new int[][] {foe(10, 0, 0)};
        game.enemies[0][4] = 5;
        // Magic 5 drops to 1, so this cast cost 4 and returned 16 damage.
        assertEquals(16, game.castEnemySpell(0, 2 | 64 << 8));   // 烈火 at level 2
        assertEquals(1, game.enemies[0][4]);
        assertEquals(0, game.castEnemySpell(0, 2));              // too little magic left
        game.enemies[0][4] = 2;
        // Spell 1 returns a negative value, -10, for its healing.
        assertEquals(-10, game.castEnemySpell(0, 1));
        // Cleared so later tests start without enemies.
        game.enemies = null;
    }

    @Test
    public void removeEnemyKeepsTheTurnOrderOfTheOthers() {
        int[][] foes = {foe(1, 0, 0), foe(2, 0, 0), foe(3, 0, 0)};
        game.turnOrder[0] = 2;
        game.turnOrder[1] = 0;
        game.turnOrder[2] = 3;
        game.turnOrder[3] = 1;
        // Removing enemy 0, id 1, from the order [2, 0, 3, 1] leaves [2, 0, 3]; ids above 1 drop
        // by one, giving [1, 0, 2], and the freed last entry becomes -1.
        int[][] left = game.removeEnemy(0, -1, foes);
        assertEquals(2, left.length);
        assertEquals(2, left[0][1]);
        assertEquals(3, left[1][1]);
        assertEquals(1, game.turnOrder[0]);
        assertEquals(0, game.turnOrder[1]);
        assertEquals(2, game.turnOrder[2]);
        assertEquals(-1, game.turnOrder[3]);
    }

    static int defeat(int gold) {
        game.playerStats[15] = gold;
        game.playerStats[2] = 1;
        // Slots 30 to 32 hold 2, 6 and 4, the place the test checks the hero is sent to after the
        // loss.
        game.playerStats[30] = 2;
        game.playerStats[31] = 6;
        game.playerStats[32] = 4;
        place(10, 10, 0);
        game.enemies = new int[][] {foe(10, 99, 0)};
        // Enemy id 1, the only foe, acts first.
        game.turnOrder[0] = 1;
        game.computeBattleModifiers();
        game.cancelPressed = game.confirmed = true; // messages pass without a key
        // enemyTurn draws its messages onto this Graphics.
        Graphics g = game.bannerImage.getGraphics();
        int result = game.enemyTurn(g, 0, 0);
        game.cancelPressed = game.confirmed = false;
        game.enemies = null;
        return result;
    }

    @Test
    public void aLostBattleTakesHalfTheGoldOrDoublesTheDebtAndReturnsToTheDiary() {
        assertEquals(-1, defeat(61));
        // Half of 61, rounded down, is 30.
        assertEquals(30, game.playerStats[15]);
        assertTrue(at(2, 6, 4));
        assertEquals(0, game.playerStats[2]);
        assertFalse(game.heroSurvived);
        defeat(-10);
        // Gold of -10 is doubled to -20 rather than halved.
        assertEquals(-20, game.playerStats[15]);
        // Put back so later tests see a surviving hero.
        game.heroSurvived = true;
    }

    @Test
    public void defeatEnemyCapsExpAndGoldAndRaisesSeveralLevels() {
        game.cancelPressed = game.confirmed = true;
        Graphics g = game.bannerImage.getGraphics();
        game.enemies = new int[][] {foe(1, 0, 0)};
        game.enemies[0][9] = 100;
        game.defeatEnemy(g, 0);
        assertEquals(5, game.playerStats[0]);       // 8, 22, 48 and 92 passed; 180 not
        // Values just under the caps: 5 exp and 7 gold would pass 999999999 and 99999999.
        game.playerStats[14] = 999999990;
        game.playerStats[15] = 99999995;
        game.playerStats[0] = 999;
        game.defeatEnemy(g, 0);
        assertEquals(999999999, game.playerStats[14]);
        assertEquals(99999999, game.playerStats[15]);
        // Level 999 gains nothing further.
        assertEquals(999, game.playerStats[0]);
        game.cancelPressed = game.confirmed = false;
        game.enemies = null;
    }

    @Test
    public void defeatEnemyDropsItsItemButNeverAThirteenthCopy() {
        game.cancelPressed = game.confirmed = true;
        Graphics g = game.bannerImage.getGraphics();
        game.enemies = new int[][] {foe(1, 0, 0)};
        game.enemies[0][9] = 0;
        game.enemies[0][11] = 72;
        // Eleven copies fill slots 43 to 53, so one dropped copy brings the count to 12.
        for (int i = 0; i < 11; i++) {
            game.playerStats[43 + i] = 72;
        }
        game.state[3] = 10;
        // The drop is random, so up to 3000 kills are tried until the twelfth copy arrives.
        for (int i = 0; i < 3000 && count(72) < 12; i++) {
            game.defeatEnemy(g, 0);
        }
        assertEquals(12, count(72));
        // A thousand more kills never make a thirteenth copy.
        for (int i = 0; i < 1000; i++) {
            game.state[22] = 10;
            game.defeatEnemy(g, 0);
        }
        assertEquals(12, count(72));
        game.cancelPressed = game.confirmed = false;
        game.enemies = null;
    }

    @Test
    public void expForLevelIsTheLevelTimesSevenPlusItsSquare() {
        // The values fit level cubed plus seven times level: 1 + 7 = 8, 1000 + 70 = 1070, and
        // 997002999 + 6993 = 997009992, still within int range.
        assertEquals(8, game.expForLevel(1));
        assertEquals(1070, game.expForLevel(10));
        assertEquals(997009992, game.expForLevel(999));
    }
}
