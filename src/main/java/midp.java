/*
 * MIDlet that, on first start, shows a GameCanvas, runs it on its own thread and logs used heap
 * around each step.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class midp extends MIDlet {

    public GameCanvas screen = null;

    public void startApp() {
        System.out.println("neicun1 = " + (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()));
        // startApp runs again after a pause, so this check stops a second canvas and thread being
        // made.
        if (screen == null) {

            Display.getDisplay(this).setCurrent(screen = new GameCanvas(this));
            System.out.println("neicun2 = " + (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()));
            new Thread(screen).start();
            System.out.println("neicun3 = " + (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()));
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean cond) {
    }

    /**
     * Sleeps i milliseconds and ignores any exception, so an interrupt simply ends the wait early.
     */
    public void delay(int i) {
        try {
            Thread.sleep(i);
        } catch (Exception e) {
        }
    }
}
