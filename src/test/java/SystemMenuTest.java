/*
 * Covers the in-game system menu, opened from play by SOFT_LEFT, and the screens it leads to.
 * Those are the rank form, the shop list, the game-over form and the new-game form. Each test
 * starts play and may make SMS sending fail with refuseSms. It then drives keys, form commands or
 * the menu callback, and checks the current screen, gameState, lives and the music player's state.
 * Paid paths add or restore lives, while refused paths keep the form or return without changing
 * lives.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

//游戏中的系统菜单与付费表单
public class SystemMenuTest extends GameHarness {

    /**
     * Every menu test relies on SOFT_LEFT landing in state 18 before any further keys are pressed.
     */
    void openSystemMenu() {
        press(SOFT_LEFT);
        assertEquals(18, FoxBattleCanvas.gameState);
    }

    /**
     * Reaches MusicPlayer's private player field by reflection, so tests can compare its state
     * with Player.PREFETCHED or STARTED. getDeclaredField throws NoSuchFieldException if the field
     * is absent.
     */
    int musicState() throws Exception {
        Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return ((Player) player.get(FoxBattleCanvas.musicPlayer)).getState();
    }

    void waitForTitle() {
        waitFor("title", () -> current() == canvas && FoxBattleCanvas.gameState == 101);
    }

    @Test
    public void systemMenuMovesResumesClosesAndOpensWhenHidden() throws Exception {
        startPlaying();
        openSystemMenu();
        assertEquals(0, canvas.menuPanel.getSelected());
        // From index 0, the keys DOWN, DOWN, UP leave index 1 selected. SELECT on index 1 resumes
        // play and clears menuPanel.
        press(DOWN);
        press(DOWN);
        press(UP);
        press(SELECT); //返回游戏
        assertEquals(11, FoxBattleCanvas.gameState);
        assertNull(canvas.menuPanel);

        openSystemMenu();
        // SOFT_RIGHT also closes the menu straight back to state 11.
        press(SOFT_RIGHT);
        assertEquals(11, FoxBattleCanvas.gameState);

        // Showing another Form hides the canvas, and the game is then expected to open its system
        // menu by itself.
        MainMidlet.display.setCurrent(new Form("来电"));
        waitFor("system menu after hiding", () -> FoxBattleCanvas.gameState == 18);
    }

    @Test
    public void quitOpensRankFormWhoseRefusedSendKeepsItAnsweringThenBackGoesToTitle() throws Exception {
        startPlaying();
        refuseSms();
        openSystemMenu();
        // Index 0 quits, which brings up the rank form.
        press(SELECT); //退出游戏
        waitFor("rank form", () -> current() == canvas.rankForm);
        command("确定");
        // With SMS refused, 确定 leaves the rank form on screen.
        assertSame(canvas.rankForm, current());
        command("返回");
        waitForTitle();
    }

    @Test
    public void paidRankReturnsToTitle() throws Exception {
        startPlaying();
        openSystemMenu();
        press(SELECT);
        command("确定");
        waitForTitle();
        // Exactly two sends are expected across this whole test.
        assertEquals(2, smsSent);
    }

    @Test
    public void shopListRefusedKeepsLivesAndBothCommandsHandBackTheGameAndMusic() throws Exception {
        startPlaying();
        refuseSms();
        openSystemMenu();
        press(DOWN);
        press(DOWN);
        press(SELECT); //短信买命
        waitFor("shop list", () -> current() == canvas.shopList);
        // While the shop list is shown the player sits at PREFETCHED, and it returns to STARTED
        // once the game is current again.
        assertEquals(Player.PREFETCHED, musicState());
        command("提交");
        waitFor("game", () -> current() == canvas);
        // A refused 提交 still returns to the game, with lives left at the starting 3.
        assertEquals(3, canvas.lives);
        assertEquals(Player.STARTED, musicState());
        // Calls the menu handler directly with item 2, the shop, instead of reopening the menu
        // with keys.
        canvas.onMenuSelect(canvas.menuPanel, 0, 2);
        waitFor("shop list", () -> current() == canvas.shopList);
        command("返回");
        waitFor("game", () -> current() == canvas);
        assertEquals(Player.STARTED, musicState());
    }

    @Test
    public void paidShopAddsThreeLives() throws Exception {
        startPlaying();
        openSystemMenu();
        canvas.onMenuSelect(canvas.menuPanel, 0, 2);
        command("提交");
        waitFor("game", () -> current() == canvas);
        // A paid purchase adds 3 lives to the starting 3.
        assertEquals(6, canvas.lives);
    }

    void loseLastLife() throws Exception {
        // With only one life left, script line "h" is expected to bring up the game-over form.
        canvas.lives = 1;
        canvas.executeScriptLine("h");
        waitFor("game over form", () -> current() == canvas.gameOverForm);
    }

    @Test
    public void gameOverRankAndRefusedReviveGoToTitle() throws Exception {
        startPlaying();
        refuseSms();
        loseLastLife();
        command("排名");
        waitForTitle();
        // Refused, 排名 goes to the title and lives stay at 0.
        assertEquals(0, canvas.lives);

        press(SELECT);
        press(SELECT); //已注册：直接开始新游戏
        waitFor("stage 1 play", () -> FoxBattleCanvas.gameState == 11 && canvas.stage == 1);
        loseLastLife();
        command("复活");
        waitForTitle();
        assertEquals(0, canvas.lives);
    }

    @Test
    public void paidReviveRestoresThreeLivesAndPlay() throws Exception {
        startPlaying();
        loseLastLife();
        command("复活");
        waitFor("play", () -> current() == canvas && FoxBattleCanvas.gameState == 11);
        assertEquals(3, canvas.lives);
        // Reviving also clears menuPanel.
        assertNull(canvas.menuPanel);
    }

    @Test
    public void newGameFormRankEndsTheMidlet() throws Exception {
        startPlaying();
        // -1 is the value the boss reaches after its fourth hit in StageTest, so setting it
        // directly jumps to the new-game form.
        canvas.bossLives = -1;
        waitFor("new game form", () -> current() == canvas.newGameForm);
        command("排名");
        waitFor("MIDlet ended", this::midletEnded);
    }

    @Test
    public void newGameFormExitEndsTheMidlet() throws Exception {
        startPlaying();
        canvas.bossLives = -1;
        waitFor("new game form", () -> current() == canvas.newGameForm);
        // 退出 ends the MIDlet just as 排名 does.
        command("退出");
        waitFor("MIDlet ended", this::midletEnded);
    }
}
