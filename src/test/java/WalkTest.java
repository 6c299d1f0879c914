/*
 * Boots once and starts a new game for the whole class, so all tests share one running game: each
 * test first puts the player somewhere with place(), then walks by real key presses or calls the
 * game's map methods directly. Steps go through quietWalk(), which restarts the step counter so no
 * random battle breaks into the move. Tests that swap the random source, the bag, map tiles or
 * zone data put them back before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6, 7 and 8: walking, warps and random encounters, and the rules under them. */
public class WalkTest extends GameTest {

    @BeforeClass
    public static void start() {
        boot("memory");
        newGame();
    }

    /** A step that can't roll a random battle: the counter starts again from -1. */
    static void quietWalk(int key) {
        // walk() then waits long enough for the move, or its refusal, to finish.
        game.state[17] = -1;
        walk(key);
    }

    /** A step onto a warp, which takes its time. */
    static void warp(int key, final int x, final int y, final int map) {
        quietWalk(key);
        // A warp takes longer than walk()'s pause, so this polls for the destination instead of
        // checking at once.
        waitUntil("the warp", 3000, new Until() {
            public boolean ok() { return at(x, y, map); }
        });
    }

    @Test
    public void walkingMovesOneCellAndShowsTheFacing() {
        place(3, 4, 4);
        // Each step sets state[20] to the facing: 6 right, 8 down, 4 left, 2 up.
        quietWalk(RIGHT);
        assertTrue(at(4, 4, 4));
        assertEquals(6, game.state[20]);
        quietWalk(DOWN);
        assertTrue(at(4, 5, 4));
        assertEquals(8, game.state[20]);
        quietWalk(LEFT);
        assertTrue(at(3, 5, 4));
        assertEquals(4, game.state[20]);
        quietWalk(UP);
        assertTrue(at(3, 4, 4));
        assertEquals(2, game.state[20]);
    }

    @Test
    public void wallsEventsAndZoneBordersRefuseTheStep() {
        place(3, 3, 4);
        quietWalk(UP);                      // the talking NPC at (3,2)
        assertTrue(at(3, 3, 4));
        assertEquals(2, game.state[20]);   // the facing still turns
        place(1, 5, 4);
        quietWalk(LEFT);                    // (0,5) lies outside the town's zone
        assertTrue(at(1, 5, 4));
        place(4, 12, 0);
        quietWalk(LEFT);                    // mountains at (2..3, 12..13)
        assertTrue(at(4, 12, 0));
    }

    @Test
    public void walkingOffAnEdgeComesBackOnTheOtherSide() {
        // The world map wraps: one step left from x 0 lands on 19, and one step up from y 0 lands
        // on 15.
        place(0, 3, 0);
        quietWalk(LEFT);
        assertTrue(at(19, 3, 0));
        quietWalk(RIGHT);
        assertTrue(at(0, 3, 0));
        place(4, 0, 0);
        quietWalk(UP);
        assertTrue(at(4, 15, 0));
    }

    @Test
    public void theTownsEventIconsAreDrawnAroundThePlayer() {
        place(3, 4, 4);
        // Forces a redraw so that overlays is rebuilt for this spot; state[12] counts its entries,
        // and each entry's first value is the icon marked in the array.
        game.redraw = true;
        game.flushScreen();
        boolean[] icons = new boolean[18];
        for (int i = 0; i < game.state[12]; i++) {
            icons[game.overlays[i][0]] = true;
        }
        assertTrue(icons[1] && icons[3] && icons[11] && icons[6] && icons[9] && icons[10]);
        assertFalse(icons[2]);              // event 1 is not switched on yet
    }

    @Test
    public void waterTakesTheFiveRainbowPiecesAndThenOneTryInNine() {
        place(11, 4, 0);
        for (int i = 0; i < 20; i++) {
            quietWalk(RIGHT);
        }
        assertTrue(at(11, 4, 0));
        int[] bag = (int[]) game.playerStats.clone();
        // Bag rows 4 to 8 get items 30 to 70, the five pieces the water asks for.
        game.playerStats[43] = 30;
        game.playerStats[44] = 40;
        game.playerStats[45] = 50;
        game.playerStats[46] = 60;
        game.playerStats[47] = 70;
        final int[] roll = {0};
        // A Random whose nextInt() returns roll[0] decides the one-in-nine try: 0 keeps the player
        // ashore, and 3 lets the step through.
        game.random = new Random() {
            public int nextInt() { return roll[0]; }
        };
        quietWalk(RIGHT);
        quietWalk(RIGHT);
        assertTrue(at(11, 4, 0));           // a roll other than 3 of nine keeps the player ashore
        roll[0] = 3;
        quietWalk(RIGHT);
        assertTrue(at(12, 4, 0));
        // A real Random and the saved bag slots 40 to 199 go back, so later tests see the bag they
        // started with.
        game.random = new Random();
        System.arraycopy(bag, 40, game.playerStats, 40, 160);
    }

    @Test
    public void warpsLinkTheWorldTheTownAndTheCave() {
        place(5, 9, 4);
        warp(DOWN, 5, 6, 0);                // the town's way out
        game.playerStats[520] = 0;
        warp(UP, 5, 9, 4);                  // the town's entrance fills return slot 0
        // Slot 520 packs the world-map cell the town's way out leads to: x 5 << 16, y 6 << 8 and
        // map 0 in the low byte.
        assertEquals(5 << 16 | 6 << 8 | 0, game.playerStats[520]);
        place(8, 9, 0);
        warp(DOWN, 2, 1, 1);                // the cave's entrance is kept for the escape spell
        assertEquals(8, game.state[6]);
        assertEquals(10, game.state[7]);
        assertEquals(0, game.state[8]);
        warp(LEFT, 8, 11, 0);               // and its way out
    }

    @Test
    public void stepsOnOpenGroundLeadToARandomBattleButNotInTown() {
        place(3, 4, 4);
        // Thirty steps back and forth in town never bring enemies, because the town has no
        // encounter area.
        game.state[17] = -1;
        for (int i = 0; i < 30; i++) {
            walk(i % 2 == 0 ? DOWN : UP);
            assertNull(game.enemies);
        }
        place(10, 10, 0);
        game.state[17] = -1;
        int steps = 0;
        // On map 0 the steps go on until statusHidden shows a battle; the threshold is at most 13,
        // so 14 steps must be enough.
        while (!game.statusHidden && steps < 30) {
            hold(steps % 2 == 0 ? LEFT : RIGHT, 50);
            sleep(350);
            steps++;
        }
        assertTrue(game.statusHidden);      // in battle
        assertTrue(steps <= 14);            // the threshold on map 0 is at most 13 steps
        // FIRE is pressed whenever the game reads a key until the battle ends; afterwards slot 2
        // is set back from slot 1 for later tests.
        readUntil("the battle's end", 60000, new Until() {
            public boolean ok() { return !game.statusHidden; }
        });
        game.playerStats[2] = game.playerStats[1];
    }

    @Test
    public void resolveTileWrapsAndKeepsThePlayerInsideItsZoneGroup() {
        place(5, 3, 0);
        // resolveTile(x, y, map, dx, dy) gives mapData[map][y][x] of the wrapped cell: from (0, 3)
        // one step left is column 19, and from (4, 0) one step up is row 15.
        assertEquals(game.mapData[0][3][19], game.resolveTile(0, 3, 0, -1, 0));
        assertEquals(game.mapData[0][15][4], game.resolveTile(4, 0, 0, 0, -1));
        place(3, 4, 4);
        assertEquals(149, game.resolveTile(1, 5, 4, -1, 0));
        assertEquals(game.mapData[4][5][2], game.resolveTile(1, 5, 4, 1, 0));
        place(2, 1, 1);
        byte[] zone = game.escData[1];
        // Different zone bytes for map 1 give 155 for the same step; the real bytes are restored
        // in finally, so the last check sees the real zone.
        game.escData[1] = new byte[] {0, 0, 5, 11, 1, 8, 11, 0, 7};
        try {
            assertEquals(155, game.resolveTile(5, 3, 1, 1, 0));
        } finally {
            game.escData[1] = zone;
        }
        assertEquals(game.mapData[1][3][6], game.resolveTile(5, 3, 1, 1, 0));
        place(3, 4, 4);
    }

    @Test
    public void applyTileFlagsMarksBlockedKindsAndEvents() {
        place(2, 1, 1);
        // Tile bytes are signed, so & 0xff reads the flags: 0x80 is set on each blocked cell shown
        // and 0x40 on each event cell, while the low bits keep the tile.
        assertEquals(0x80 | 15, game.mapData[1][0][0] & 0xff);        // wall
        assertEquals(0x40 | 28, game.mapData[1][3][5] & 0xff);        // hidden item: walkable
        assertEquals(0x40 | 28, game.mapData[1][3][7] & 0xff);        // hidden gold: walkable
        assertEquals(0xc0 | 28, game.mapData[1][6][9] & 0xff);        // the boss blocks
        assertEquals(28, game.mapData[1][2][2] & 0xff);
        place(11, 4, 0);
        assertEquals(0x80 | 1, game.mapData[0][4][12] & 0xff);        // water
        place(3, 4, 4);
        assertEquals(0xc0 | 2, game.mapData[4][2][3] & 0xff);         // the talking NPC
        assertEquals(2, game.mapData[4][2][5] & 0xff);                // event 1 is off
    }

    @Test
    public void setTileRecordsOnePackedChangePerCellAndLoadMapReplaysIt() {
        place(3, 4, 4);
        int[] saved = (int[]) game.playerStats.clone();
        try {
            game.setTile(9, 9, 4, 15);
            // One change per cell: the map in the top byte, then the two coordinates, then the
            // tile. A second change to the same cell rewrites slot 460 and leaves 461 empty, while
            // another cell goes into 461.
            assertEquals(4 << 24 | 9 << 16 | 9 << 8 | 15, game.playerStats[460]);
            assertEquals(15, game.mapData[4][9][9]);
            game.setTile(9, 9, 4, 2);
            assertEquals(4 << 24 | 9 << 16 | 9 << 8 | 2, game.playerStats[460]);
            assertEquals(0, game.playerStats[461]);
            game.setTile(3, 3, 0, 8);                                  // map 0 is not loaded
            assertEquals(0 << 24 | 3 << 16 | 3 << 8 | 8, game.playerStats[461]);
            // loadMap replays the recorded changes: map 0 gets tile 8 at that cell, and map 4 gets
            // 15 back, now with its wall flag 0x80.
            game.loadMap(0);
            assertEquals(8, game.mapData[0][3][3]);
            game.setTile(9, 9, 4, 15);
            game.loadMap(4);
            assertEquals(0x80 | 15, game.mapData[4][9][9] & 0xff);
        } finally {
            System.arraycopy(saved, 0, game.playerStats, 0, saved.length);
            game.loadMap(4);
        }
    }

    @Test
    public void theStepThresholdIsRolledWiderOnTheWorldMap() {
        place(5, 3, 0);
        int most = 0;
        // With the counter at -1, handleTileEvent(0) on map 0 starts it at 0 and rolls a threshold
        // of 1 to 13; over 300 rolls the largest must pass 9, which the town's range of 1 to 9
        // can't.
        for (int i = 0; i < 300; i++) {
            game.state[17] = -1;
            game.handleTileEvent(0);
            assertEquals(0, game.state[17]);
            assertTrue(game.state[18] >= 1 && game.state[18] <= 13);
            most = Math.max(most, game.state[18]);
        }
        assertTrue(most > 9);
        place(3, 4, 4);
        for (int i = 0; i < 300; i++) {
            game.state[17] = -1;
            game.handleTileEvent(2);
            assertTrue(game.state[18] >= 1 && game.state[18] <= 9);
        }
        // Counter 4 and threshold 5: in town the call sets them back to -1 and 0.
        game.state[17] = 4;
        game.state[18] = 5;
        game.handleTileEvent(2);                                       // a town has no area
        assertEquals(-1, game.state[17]);
        assertEquals(0, game.state[18]);
    }

    @Test
    public void spawnEncounterCopiesOneToThreeTemplatesOfTheArea() {
        place(3, 4, 4);
        boolean[] sizes = new boolean[4];
        for (int i = 0; i < 100; i++) {
            // Each call gives one to three enemies, each a new array equal to one of templates 0
            // to 2, so a battle can change its enemies without touching the templates.
            int[][] foes = game.spawnEncounter(10, 10, 0);
            assertNotNull(foes);
            sizes[foes.length] = true;
            for (int j = 0; j < foes.length; j++) {
                int template = -1;
                for (int t = 0; t < 3; t++) {
                    if (foes[j][0] == game.enemyTemplates[t][0]) {
                        template = t;
                    }
                }
                assertTrue(template >= 0);
                assertArrayEquals(game.enemyTemplates[template], foes[j]);
                assertNotSame(game.enemyTemplates[template], foes[j]);
            }
        }
        assertTrue(sizes[1] && sizes[2] && sizes[3]);
        assertNull(game.spawnEncounter(10, 7, 0));                     // north of the area
        assertNull(game.spawnEncounter(3, 4, 4));                      // no area in town
        int sprite = game.spawnEncounter(5, 5, 2)[0][0];                // the lower cave's area
        assertTrue(sprite == game.enemyTemplates[4][0] || sprite == game.enemyTemplates[5][0]
                || sprite == game.enemyTemplates[6][0]);
    }

    @Test
    public void findTriggerIndexFindsTheEnabledEventOnTheWrappedCell() {
        place(3, 4, 4);
        assertEquals(0, game.findTriggerIndex(3, 2, 4));
        // Coordinates wrap, so (15, -10) finds the same event as (3, 2).
        assertEquals(0, game.findTriggerIndex(3 + 12, 2 - 12, 4));
        assertEquals(-1, game.findTriggerIndex(5, 2, 4));              // event 1 is off
        assertEquals(-1, game.findTriggerIndex(3, 2, 0));
        assertEquals(4, game.findTriggerIndex(7, 3, 4));
    }
}
