import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet in MicroEmulator, headless and in this JVM (one MIDlet a JVM, so one
 * test class a fork), and plays it by its keys.
 */
public abstract class GameTest {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public static Common emulator;
    public static GameCanvas game;
    public static Thread gameThread;

    public abstract static class Until {
        public abstract boolean ok();
    }

    /** Starts the MIDlet (once a JVM) with its record store in memory or in files. */
    public static GameCanvas boot(String rms) {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            final DisplayComponent display = new NoUiDisplayComponent();
            EmulatorContext context = new EmulatorContext() {
                InputMethod im = new J2SEInputMethod();
                DeviceDisplay dd = new J2SEDeviceDisplay(this);
                FontManager fm = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return im; }
                public DeviceDisplay getDeviceDisplay() { return dd; }
                public FontManager getDeviceFontManager() { return fm; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            emulator = new Common(context);
            List params = new ArrayList();
            String[] args = {"--rms", rms, "--appclassloader", "system", "--resizableDevice", "176", "208", "--quiet", "midp"};
            for (int i = 0; i < args.length; i++) {
                params.add(args[i]);
            }
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        Thread old = gameThread;
        emulator.initMIDlet(true);
        game = ((midp) MIDletBridge.getCurrentMIDlet()).screen;
        waitUntil("the title", 15000, new Until() {
            public boolean ok() { return game.tablesLoaded && game.screenState == 4 && !game.mapLoaded && game.state[5] == 0; }
        });
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            if (threads[i] != old && in(threads[i], "run")) {
                gameThread = threads[i];
            }
        }
        return game;
    }

    public static void waitUntil(String what, long ms, Until until) {
        long end = System.currentTimeMillis() + ms;
        while (!until.ok()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static boolean in(Thread thread, String method) {
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    static long readingSince;

    /** Whether the game has waited in pollKeys for a new key for 150 ms. */
    static boolean reading() {
        if (game.keyFlags != 0 || !in(gameThread, "pollKeys")) {
            readingSince = 0;
            return false;
        }
        long now = System.currentTimeMillis();
        if (readingSince == 0) {
            readingSince = now;
        }
        return now - readingSince >= 150;
    }

    /** A press for a menu, a message or a battle, once the game reads keys. */
    public static void key(int key) {
        final boolean[] pressed = {false};
        readUntil("the game to read a key", 10000, new Until() {
            public boolean ok() { return pressed[0]; }
        }, key, pressed);
    }

    /** A press for the title, the story, help and the pause menu, read as they come. */
    public static void press(int key) {
        hold(key, 150);
        sleep(150);
    }

    public static void hold(int key, long ms) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** One step on the map: waits for the walk (or the refusal) to be over. */
    public static void walk(int key) {
        hold(key, 50);
        sleep(350);
    }

    /** 新的开始 and the three story pages, then waits for the map. */
    public static void newGame() {
        while (game.titleCursor != 0) {
            press(UP);
        }
        story();
    }

    /** Takes the title's entry, then reads the three story pages through to the map. */
    public static void story() {
        press(FIRE);
        waitUntil("the story", 3000, new Until() {
            public boolean ok() { return game.screenState == 9; }
        });
        press(DOWN);
        press(DOWN);
        press(FIRE);
        onMap();
    }

    public static void onMap() {
        waitUntil("the map", 5000, new Until() {
            public boolean ok() { return game.state[5] == 1 && game.screenState == 4 && !game.inMenu; }
        });
    }

    /** Puts the player at (x, y) on a map, as a warp does. */
    public static void place(int x, int y, int map) {
        game.redraw = false;
        if (game.loadedMap != map) {
            game.loadMap(map);
        }
        game.playerStats[18] = x;
        game.playerStats[19] = y;
        game.playerStats[20] = map;
        game.redraw = true;
        game.flushScreen();
    }

    public static boolean at(int x, int y, int map) {
        return game.playerStats[18] == x && game.playerStats[19] == y && game.playerStats[20] == map;
    }

    /** Presses fire until a message-showing job is over, as a player reads it through. */
    public static void readUntil(String what, long ms, Until until) {
        readUntil(what, ms, until, FIRE);
    }

    /**
     * Opens the game menu on the map and takes entry row * 3 + column. A press that comes while
     * the map is still busy (after a warp) is lost, so fire is pressed until the menu is open.
     */
    public static void menu(int choice) {
        for (int tries = 0; !game.inMenu; tries++) {
            Assert.assertTrue("the game menu did not open", tries < 10);
            press(FIRE);
            for (int i = 0; i < 25 && !game.inMenu; i++) {
                sleep(20);
            }
        }
        for (int i = 0; i < choice % 3; i++) {
            key(RIGHT);
        }
        if (choice >= 3) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Opens the game menu and takes 行动, then reads the event through. */
    public static void act() {
        menu(0);
        readUntil("the event's end", 20000, new Until() {
            public boolean ok() { return !game.inMenu; }
        });
    }

    /** Right soft key until the game menu is closed. */
    public static void closeMenus() {
        readUntil("the map", 5000, new Until() {
            public boolean ok() { return !game.inMenu; }
        }, SOFT2);
    }

    public static void readUntil(String what, long ms, Until until, int key) {
        readUntil(what, ms, until, key, new boolean[1]);
    }

    /** Presses `key` each time the game reads one, until `until` holds. */
    static void readUntil(String what, long ms, Until until, int key, boolean[] pressed) {
        long end = System.currentTimeMillis() + ms;
        readingSince = 0;
        while (!until.ok()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out reading until " + what);
            }
            if (reading()) {
                press(key);
                pressed[0] = true;
                readingSince = 0;
            } else {
                sleep(10);
            }
        }
    }

    public static int count(int itemId) {
        int n = 0;
        for (int i = 40; i < 200; i++) {
            if (game.playerStats[i] == itemId) {
                n++;
            }
        }
        return n;
    }
}
