import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 20: a diary written at the inn survives a restart, record store in files. */
public class SaveTest extends GameTest {

    @BeforeClass
    public static void home() throws Exception {
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    @Test
    public void diaryAtTheInnSurvivesARestart() {
        boot("file");
        newGame();
        walk(UP);
        act();                                  // the talk switches event 1 on
        assertEquals(1, game.eventMap[1][0]);
        walk(DOWN);
        walk(DOWN);
        walk(DOWN);
        walk(LEFT);
        walk(DOWN);                             // faces the inn
        assertTrue(at(2, 6, 4));
        act();                                  // rest, then write the diary
        assertEquals(50, game.playerStats[15]);
        int[] saved = (int[]) game.playerStats.clone();

        boot("file");                           // the program again, from its start
        assertEquals(0, game.eventMap[1][0]);
        press(DOWN);
        press(FIRE);                            // 继续游戏
        onMap();
        assertArrayEquals(saved, game.playerStats);
        assertEquals(1, game.eventMap[1][0]);   // restored from playerStats[200..459]
    }
}
