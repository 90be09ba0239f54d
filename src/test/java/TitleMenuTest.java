/*
 * Checks the title flow before any game starts: the state right after launch, the loaded images
 * and music, and the main menu's wrapping selection. It also covers the help and about panel,
 * exit, and the registration form shown when starting unregistered. The tests mix arrow keys with
 * digit keys, since both move or confirm the selection.
 */
import org.junit.Test;

import javax.microedition.lcdui.Form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

//开始、主菜单、帮助/关于、退出、注册表单
public class TitleMenuTest extends GameHarness {

    @Test
    public void startShowsLogoThenAnimatedTitleWithMusic() throws Exception {
        // 100 is the state just after launch. The wait on animFrame then shows that the title
        // screen is animating.
        assertEquals(100, firstState);
        assertNotNull(FoxBattleCanvas.titleImage);
        assertNotNull(FoxBattleCanvas.adImage);
        // Nine border tiles must be loaded.
        assertEquals(9, FoxBattleCanvas.borderTiles.length);
        assertNotNull(FoxBattleCanvas.musicPlayer);
        int frame = canvas.animFrame;
        waitFor("ad arrow moves", () -> canvas.animFrame != frame);
    }

    @Test
    public void anyKeyOpensMenuWhereUpDownMoveTheSelection() throws Exception {
        // Any key, here '7', opens the menu in state 104 with index 0 selected.
        press(55); // '7'
        assertEquals(104, FoxBattleCanvas.gameState);
        assertEquals(0, canvas.mainMenuPanel.getSelected());
        press(DOWN);
        // DOWN then '8' reaches index 2. UP then '2' goes back to 0, and UP from 0 wraps to 3, so
        // the menu has four items.
        press(56); // '8'
        assertEquals(2, canvas.mainMenuPanel.getSelected());
        press(UP);
        press(50); // '2'
        press(UP); //首项向上回到末项
        assertEquals(3, canvas.mainMenuPanel.getSelected());
    }

    @Test
    public void helpAndAboutShowScrollableTextAndReturn() throws Exception {
        press(SELECT);
        press(DOWN);
        // Index 1 opens the help text in state 102, where DOWN and UP step through its entries.
        press(SELECT);
        assertEquals(102, FoxBattleCanvas.gameState);
        assertTrue(canvas.helpPanel.getSelected() == 0);
        press(DOWN);
        press(DOWN);
        assertEquals(2, canvas.helpPanel.getSelected());
        press(UP);
        assertEquals(1, canvas.helpPanel.getSelected());
        // SELECT leaves help and returns to the menu in state 104.
        press(SELECT);
        assertEquals(104, FoxBattleCanvas.gameState);

        press(DOWN);
        // The selection is still on help, so DOWN and '5' open about.
        press(53); // '5' 关于游戏
        assertEquals(102, FoxBattleCanvas.gameState);
        // SOFT_RIGHT also returns to the menu and drops helpPanel.
        press(SOFT_RIGHT);
        assertEquals(104, FoxBattleCanvas.gameState);
        assertNull(canvas.helpPanel);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        press(SELECT);
        // UP from index 0 wraps to the last item, exit.
        press(UP);
        press(SELECT);
        waitFor("MIDlet ended", this::midletEnded);
    }

    @Test
    public void unregisteredStartShowsRegisterFormAndRefusedSendEndsTheMidlet() throws Exception {
        press(SELECT);
        // Two SELECTs start a game from index 0, but while unregistered they show the 请注册 form
        // instead.
        press(SELECT);
        waitFor("register form", () -> current() == canvas.registerForm);
        assertEquals("请注册", ((Form) current()).getTitle());
        // Refused, 确定 ends the MIDlet, leaves registrationFlag at "0" and never enters play.
        command("确定");
        waitFor("MIDlet ended", this::midletEnded);
        assertEquals("0", canvas.registrationFlag);
        assertNotEquals(11, FoxBattleCanvas.gameState);
    }

    @Test
    public void registerFormExitEndsTheMidlet() throws Exception {
        press(SELECT);
        press(SELECT);
        command("退出");
        waitFor("MIDlet ended", this::midletEnded);
    }
}
