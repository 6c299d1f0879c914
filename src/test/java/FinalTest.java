import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 19: the final battle against the player's mirror, then the ending credits. */
public class FinalTest extends GameTest {

    @Test
    public void theMirrorIsBeatenAndTheCreditsRoll() {
        boot("memory");
        newGame();
        game.playerStats[21] = 2 | 64 << 8;         // 烈火, a battle spell: the mirror has it
        game.playerStats[22] = 8;                   // 回传, a field spell: it has not
        game.playerStats[43] = 36;                  // 炎之铠
        game.toggleEquip(null, 4, false);
        game.playerStats[8] = 500;
        place(4, 6, 3);
        walk(UP);
        walk(UP);                                   // faces the event at (4,4)
        menu(0);
        readUntil("the battle", 5000, new Until() {
            public boolean ok() { return game.statusHidden; }
        });
        int[] mirror = game.enemies[0];
        assertEquals(49, mirror[0]);
        for (int i = 1; i <= 4; i++) {
            assertEquals(game.playerStats[i], mirror[i]);
        }
        assertEquals(999, mirror[5]);
        assertEquals(game.battleModifiers[2] * 5 / 10, mirror[6]);
        assertEquals(game.battleModifiers[2] * 6, mirror[7]);
        assertEquals(500, mirror[8]);
        assertEquals(50, mirror[14]);
        assertEquals(2 | 64 << 8, mirror[21]);
        assertEquals(0, mirror[22]);
        mirror[2] = 1;
        mirror[6] = 0;
        readUntil("the credits", 60000, new Until() {
            public boolean ok() { return game.sceneBackground != null; }
        });
        assertEquals(0, game.eventMap[10][0]);      // won: the event is gone
        waitUntil("the credits' end", 200000, new Until() {
            public boolean ok() { return game.sceneBackground == null; }
        });
        readUntil("按任意键继续", 5000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
        assertTrue(at(4, 5, 3));
    }
}
