/*
 * Starts the MIDlet again before each test, so each test begins on the title screen with a fresh
 * game, and drives it with press(), since these screens read keys as they come. The tests follow
 * screenState, titleCursor, pauseCursor and helpScroll through the title menu, the story pages,
 * help, the pause menu and the two ways out of the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 5 and 11: start, title menu, story, continue, help, exit and the pause menu. */
public class TitleTest extends GameTest {

    @Before
    public void start() {
        boot("memory");
    }

    @Test
    public void startShowsTheTitleWithItsTablesLoaded() {
        assertTrue(game.tablesLoaded);
        assertEquals(119, game.itemTable.length);
        assertEquals(0, game.titleCursor);
    }

    @Test
    public void newGameTellsTheStoryThenStartsInTheTown() {
        newGame();
        assertTrue(at(3, 4, 4));
        assertEquals(71, game.playerStats[40]);
        assertEquals(31, game.playerStats[41]);
        assertEquals(2, game.playerStats[42]);
        // Slots 9 and 10 hold bag rows: row 3 holds item 2 and row 2 holds item 31.
        assertEquals(3, game.playerStats[9]);   // knife equipped
        assertEquals(2, game.playerStats[10]);  // vest equipped
        assertEquals(60, game.playerStats[15]);
        assertEquals(28, game.playerStats[2]);
        assertEquals(2, game.playerStats[4]);
        assertEquals(1, game.playerStats[0]);
        // the start town's return slot is filled from its zone
        assertEquals(5 << 16 | 6 << 8, game.playerStats[520]);
    }

    @Test
    public void storyPagesGoBothWays() {
        // Fire on entry 0 opens the first story page, screenState 9; DOWN turns to 10, and UP
        // turns back.
        press(FIRE);
        press(DOWN);
        assertEquals(10, game.screenState);
        press(UP);
        assertEquals(9, game.screenState);
    }

    @Test
    public void continueWithNoSaveStartsANewGame() {
        // With the record store in memory there is no save, so 继续游戏 leads through the same story
        // into a new game.
        press(DOWN);
        assertEquals(1, game.titleCursor);
        story();
        assertTrue(at(3, 4, 4));
        assertEquals(60, game.playerStats[15]);
    }

    @Test
    public void titleCursorWrapsAtBothEnds() {
        // Four entries, 0 to 3: UP from 0 gives 3, and DOWN from 3 gives 0.
        press(UP);
        assertEquals(3, game.titleCursor);
        press(DOWN);
        assertEquals(0, game.titleCursor);
    }

    @Test
    public void helpScrollsItsFiftyPositionsAndTheRightSoftKeyLeavesIt() {
        // Two UPs from 0 wrap to 3 and then 2, the help entry.
        press(UP);
        press(UP);
        press(FIRE);
        waitUntil("help", 2000, new Until() {
            public boolean ok() { return game.screenState == 1; }
        });
        press(UP);
        assertEquals(0, game.helpScroll);
        // Fifty-two short presses, more than the 49 steps from the top, show that scrolling stops
        // at 49.
        for (int i = 0; i < 52; i++) {
            hold(DOWN, 20);
            sleep(20);
        }
        assertEquals(49, game.helpScroll);
        press(SOFT2);
        assertEquals(4, game.screenState);
        assertEquals(0, game.state[5]);
    }

    @Test
    public void exitFromTheTitleDestroysTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // UP from 0 wraps to the last entry, which exits.
        press(UP);
        press(FIRE);
        sleep(500);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseMenuResumesOpensHelpAndReturnsToTheTitle() {
        newGame();
        press(SOFT1);
        assertEquals(3, game.screenState);
        // Unlike the title cursor, the pause cursor doesn't wrap.
        press(UP);
        assertEquals(0, game.pauseCursor);   // stops at the top
        press(FIRE);                        // 继续游戏
        onMap();
        press(SOFT1);
        press(DOWN);
        press(FIRE);                        // 游戏帮助
        assertEquals(1, game.screenState);
        press(SOFT2);                       // leaves help, and the same press the pause menu
        onMap();
        press(SOFT1);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(3, game.pauseCursor);   // stops at the bottom
        press(UP);
        press(FIRE);                        // 返回主菜单
        waitUntil("the title", 2000, new Until() {
            public boolean ok() { return game.screenState == 4 && game.state[5] == 0 && !game.mapLoaded; }
        });
    }

    @Test
    public void exitFromThePauseMenuDestroysTheMidlet() {
        newGame();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        press(SOFT1);
        // UP at the top stays at 0, and three DOWNs reach entry 3, which exits here.
        press(UP);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        sleep(500);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
