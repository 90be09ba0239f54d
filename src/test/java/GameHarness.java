/*
 * Base class for the game tests. Each test boots the real MIDlet headless, waits for the title
 * state, and drives the game through the emulator's key and command entry points. Input and script
 * lines are handled on the event thread, so every helper follows its action with sync. sync queues
 * a callSerially marker and waits for it to run. Tests then poll game fields through waitFor, and
 * an optional proxy SMS connection makes sending succeed.
 */
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import static org.junit.Assert.assertTrue;

//启动真实的 MainMidlet（Headless），以 Motorola 键码驱动画布
public abstract class GameHarness {
    /**
     * Motorola key codes as passed to phone.keyPressed; digit keys are sent as their character
     * codes instead.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    FoxBattleCanvas canvas;
    int firstState;
    DisplayAccess phone;
    int smsSent;
    private Object paidSms;

    @Before
    public void startMidlet() {
        // Static state survives between tests in one JVM, so it is reset before the MIDlet starts.
        FoxBattleCanvas.loadState = 0; //如同新装载的类：没有上一局未执行完的脚本
        // The tests read FoxBattleCanvas statics directly. The MIDlet is therefore loaded with the
        // system class loader so both sides share those classes.
        Headless.main(new String[]{"--appclassloader", "system", "MainMidlet"});
        waitFor("canvas", () -> MainMidlet.display != null && MainMidlet.display.getCurrent() instanceof FoxBattleCanvas);
        canvas = (FoxBattleCanvas) MainMidlet.display.getCurrent();
        // The state at the moment the canvas first becomes current, before the title is reached.
        firstState = FoxBattleCanvas.gameState;
        phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor("title", () -> FoxBattleCanvas.gameState == 101);
    }

    @After
    public void stopMidlet() throws Exception {
        canvas.running = false;
        if (paidSms != null) {
            ImplFactory.unregistedGCF("sms", paidSms);
        }
        // Gives the game thread time to see running == false and exit before the next test starts.
        Thread.sleep(300);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) {
        // Polls every 20 ms for up to 20 s. On timeout, the failure message reports the current
        // game state and the displayable being shown.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what + " (state " + FoxBattleCanvas.gameState + ", showing " + MainMidlet.display.getCurrent() + ")", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    //等待事件线程处理完已发送的按键和命令
    void sync() {
        CountDownLatch done = new CountDownLatch(1);
        MainMidlet.display.callSerially(done::countDown);
        try {
            // The await result is ignored, so sync returns after 2 s even if the marker never ran.
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    //在事件线程上逐行执行脚本命令
    void script(String... lines) {
        MainMidlet.display.callSerially(() -> {
            for (String line : lines) {
                // Runs the lines directly, one at a time, bypassing the game thread's own script
                // queue.
                canvas.executeScriptLine(line);
            }
        });
        sync();
    }

    //在事件线程上把当前画面绘制到图片
    Image screen() {
        Image screen = Image.createImage(FoxBattleCanvas.screenWidth, FoxBattleCanvas.screenHeight);
        // Painted on the event thread after any pending input; sync then waits for the paint to
        // finish.
        MainMidlet.display.callSerially(() -> canvas.paint(screen.getGraphics()));
        sync();
        return screen;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    void keyDown(int keyCode) {
        phone.keyPressed(keyCode);
        sync();
    }

    void keyUp(int keyCode) {
        phone.keyReleased(keyCode);
        sync();
    }

    //按下并按住两帧左右再松开，如同手指按键
    void press(int keyCode) {
        keyDown(keyCode);
        // Holding the key for two frame delays lets the game loop see it pressed at least once.
        sleep(2 * FoxBattleCanvas.frameDelay);
        keyUp(keyCode);
    }

    Sprite player() {
        return FoxBattleCanvas.player;
    }

    //第一关：走到可乐前被挡住，冲刺拾起
    void pickUpTheCola() {
        keyDown(RIGHT);
        // x 68 is where the cola blocks the walk in stage 1; SELECT then rushes into it.
        waitFor("blocked by the cola", () -> player().x == 68);
        keyUp(RIGHT);
        press(SELECT);
        waitFor("picked up", () -> canvas.holdingItem);
    }

    Displayable current() {
        return MainMidlet.display.getCurrent();
    }

    boolean midletEnded() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    }

    //选择当前表单上名为label的命令
    void command(String label) throws Exception {
        waitFor("a form", () -> current() instanceof Screen);
        Screen screen = (Screen) current();
        // getCommands is not public on Displayable, so it is called by reflection to find the
        // command by its label.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object c : (Vector<?>) getCommands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                phone.commandAction((Command) c, screen);
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    //测试自己的短信连接：发送成功（付费）
    void payForSms() {
        paidSms = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ConnectorDelegate.class, MessageConnection.class, TextMessage.class}, (proxy, m, args) -> {
                    // Returning the proxy itself lets one object act as both the connection and
                    // the message.
                    if (m.getName().equals("open") || m.getName().equals("newMessage")) {
                        return proxy;
                    }
                    if (m.getName().equals("send")) {
                        smsSent++;
                    }
                    return null;
                });
        // Registered for the sms scheme, so the game's SMS sends reach this proxy and are counted
        // in smsSent.
        ImplFactory.registerGCF("sms", paidSms);
    }

    //回到主机的短信连接：每次发送都被拒绝
    void refuseSms() {
        ImplFactory.unregistedGCF("sms", paidSms);
        paidSms = null;
    }

    //已注册玩家开始新游戏，直到第一关可玩
    void startPlaying() throws Exception {
        payForSms();
        press(SELECT); //标题 -> 主菜单
        press(SELECT); //开始游戏 -> 注册表单
        // Confirms the registration form with the SMS proxy already in place, so the send
        // succeeds.
        command("确定");
        waitFor("stage 1 play", () -> FoxBattleCanvas.gameState == 11 && canvas.stage == 1);
    }
}
