/*
 * Exercises the script interpreter in two ways. runScript fills the private line queue, so the
 * game thread runs the lines like a loaded script. With the thread stopped, executeScriptLine
 * checks each command's effect at once. Commands start with one character, such as 7 declare, 8
 * assign, 9 condition, a label, 0 place the player and < place a sprite.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

//脚本引擎：executeScriptLine 的各条命令、变量、运算与条件
public class ScriptTest extends GameHarness {

    //把脚本行交给游戏线程逐行执行（如同 loadScript 载入的脚本）
    @SuppressWarnings("unchecked")
    void runScript(String... lines) throws Exception {
        Field linesField = FoxBattleCanvas.class.getDeclaredField("scriptLines");
        Field indexField = FoxBattleCanvas.class.getDeclaredField("scriptLineIndex");
        linesField.setAccessible(true);
        indexField.setAccessible(true);
        // loadState 5 means the queue is idle; filling it while another script runs would mix the
        // two.
        waitFor("no script running", () -> FoxBattleCanvas.loadState == 5);
        Vector<String> scriptLines = (Vector<String>) linesField.get(null);
        scriptLines.removeAllElements();
        for (String line : lines) {
            scriptLines.addElement(line);
        }
        indexField.setInt(null, 0);
        // Set last, after the lines and the index are in place, because 3 is what makes the game
        // thread start reading them.
        FoxBattleCanvas.loadState = 3;
    }

    int variable(String name) {
        return canvas.getVariableValue(name);
    }

    @Test
    public void variablesArithmeticAndConditionsJumpToLabelA() throws Exception {
        startPlaying();
        // Trace: n goes 10 + 3 = 13, then 12, 36, 12, and 12 % 5 = 2; z / 0 is expected to leave z
        // at 0. n=2 holds, so m becomes 4. n>2 and n!2 fail, so their assignments are skipped up
        // to the next a. n<3 holds, so n = m = 4. ';' ends the script before n=99 can run.
        runScript("7 n,10", "7 m,3", "7 z,5",
                "8 n=n+m", "8 n=n-1", "8 n=n*m", "8 n=n/m", "8 n=n%5", "8 z=z/0",
                "9 n=2", "8 m=m+1", "a",
                "9 n>2", "8 m=0", "a",
                "9 n!2", "8 m=0", "a",
                "9 n<3", "8 n=m", "a",
                ";", "8 n=99");
        waitFor("script ran", () -> FoxBattleCanvas.loadState == 5);
        assertEquals(4, variable("m"));
        assertEquals(4, variable("n"));
        assertEquals(0, variable("z"));
        assertTrue(canvas.evaluateCondition("n<5"));
        assertFalse(canvas.evaluateCondition("n>5"));
    }

    @Test
    public void scriptFileCommandRunsAnotherScriptInPlaceOfTheCurrentOne() throws Exception {
        startPlaying();
        // The gem script takes gems from 1 to 0 and, with none left, shows no dialog; the line
        // after it never runs, since gems stays 0.
        runScript("8 gems=1", "6 /bs", "8 gems=50");
        waitFor("script ran", () -> FoxBattleCanvas.loadState == 5);
        assertEquals(0, variable("gems")); //宝石脚本：没有剩余宝石时跳过对话框
        assertEquals(11, FoxBattleCanvas.gameState);

        runScript("8 gems=3", "6 /bs");
        waitFor("gem dialog", () -> FoxBattleCanvas.gameState == 14);
        // With 3 gems, the script leaves 2 and shows the count dialog.
        assertEquals("剩余宝石数:2", FoxBattleCanvas.dialogLines[0]);
    }

    @Test
    public void restartCommandRunsTheStartScriptAgain() throws Exception {
        startPlaying();
        script("0 9,9");
        // scriptState is cleared so the test can see the start script set it to 2 again.
        canvas.scriptState = 0;
        runScript("g");
        waitFor("start script dialog", () -> FoxBattleCanvas.gameState == 14);
        waitFor("play", () -> FoxBattleCanvas.gameState == 11 && FoxBattleCanvas.loadState == 5);
        assertEquals(2, canvas.scriptState);
        // The start script puts the player back at x 16, undoing the move to column 9.
        assertEquals(16, FoxBattleCanvas.player.x);
    }

    @Test
    public void worldCommandsPlaceLoadShowAndChangeThePlayer() throws Exception {
        startPlaying();
        canvas.running = false; //停下游戏线程，逐条检查
        sleep(300);
        Sprite player = FoxBattleCanvas.player;

        canvas.executeScriptLine("0 5,8");
        // Tiles are 16 px, so column 5, row 8 gives 80, 128.
        assertEquals(80, player.x);
        assertEquals(128, player.y);
        canvas.executeScriptLine("< 5,u,3,4");
        Sprite hog = canvas.getSpriteById(canvas.spawnSerial);
        assertEquals(48, hog.x);
        assertEquals(64, hog.y);
        // Direction letter u gives facing 3.
        assertEquals(3, hog.facing);
        canvas.executeScriptLine("> r");
        assertEquals(4, player.facing);
        int count = FoxBattleCanvas.sprites.size();
        canvas.executeScriptLine("d 4,2");
        assertEquals(count + 2, FoxBattleCanvas.sprites.size());
        Sprite gem = (Sprite) FoxBattleCanvas.sprites.lastElement();
        assertEquals(4, gem.type);
        // The tile under the new gem in layer 0 is expected to be 0.
        assertEquals(0, canvas.getTileAt(gem.x / 16, gem.y / 16, 0));

        canvas.executeScriptLine("h");
        assertEquals(2, canvas.lives);
        assertEquals(6, canvas.playerState);
        player.maxHp = 100;
        player.maxMana = 8;
        player.hp = 1;
        // V refills hp and mana to their maxima.
        canvas.executeScriptLine("V");
        assertEquals(100, player.hp);
        assertEquals(8, player.mana);
        canvas.executeScriptLine("]");
        assertEquals(1, player.level);
        assertEquals(5, player.points);
        assertEquals(105, player.hp); //升级：生命上限+5%并补满

        canvas.executeScriptLine("H 你好");
        assertEquals("你好", canvas.toastMessage);
        assertEquals(13, FoxBattleCanvas.gameState);
        canvas.executeScriptLine("I");
        assertEquals(11, FoxBattleCanvas.gameState);
        assertFalse(canvas.messageShowing);
        canvas.executeScriptLine("4 小心前面,500,true");
        assertEquals(14, FoxBattleCanvas.gameState);
        assertEquals("小心前面", FoxBattleCanvas.dialogLines[0]);
        // The fields after the text are the duration, 500 here, and a flag.
        assertEquals(500, canvas.dialogDuration);
        canvas.executeScriptLine("i 7");
        assertEquals("剩余宝石数:7", FoxBattleCanvas.dialogLines[0]);

        canvas.executeScriptLine("M /b.pak");
        // M loads another pack as the resources that the map command below reads from.
        assertTrue(FoxBattleCanvas.resources.indexOf("/5.m") >= 0);
        canvas.executeScriptLine("3 /5.m,/t.i");
        assertEquals(5, canvas.stage);
        // Loading /5.m sets stage 5 and the map's 24 columns.
        assertEquals(24, canvas.mapColumns);
        canvas.executeScriptLine("2");
        // Command 2 returns to the title state 101.
        assertEquals(101, FoxBattleCanvas.gameState);
    }
}
