/*
 * Hosts the game. The first startApp stores the instance and Display and creates the one
 * FoxBattleCanvas, and later calls only show it again. destroyApp stops the canvas's thread by
 * clearing running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static Display display;
    private static MainMidlet instance;
    private FoxBattleCanvas canvas;

    protected final void startApp() {
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new FoxBattleCanvas();
        }
        display.setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        canvas.running = false; //停止游戏线程
    }

    //退出游戏
    public static final void exitGame() {
        // Needs startApp to have run once, because instance is only set there.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
