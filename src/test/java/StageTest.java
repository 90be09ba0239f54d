/*
 * Drives the game from stage 1 through the boss, checking the stage-purchase form, the
 * bought-stage record and the screen colour of each stage. walkToTheExit runs a script line and
 * keeps RIGHT held until the purchase form is current. The tests then confirm or refuse that form
 * through its commands. Purchases are read back from record 1 of the "db" store, and each new
 * stage is detected by polling canvas state and one sampled pixel.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

//关卡：事件图块串起第1至7关与最终关，购买关卡表单，BOSS
public class StageTest extends GameHarness {
    /**
     * Expected value of the pixel at (2, 40), indexed by stage number. Only indices 1 to 8 are
     * read, so index 0 is never used here.
     */
    static final int[] BACKGROUNDS = {0, 0xFDE087, 0x888855, 0x6B1CBA, 0x6B1CBA, 0x007BFE, 0x007BFE, 0x6B1CBA, 0x007BFE};

    /**
     * The store is opened and closed on every call, so each read sees what the game has written so
     * far. After confirming stage N, record 1 reads as the text "N"; before any purchase it reads
     * "1".
     */
    String stagesBought() {
        RecordDb db = new RecordDb();
        db.open("db");
        String bought = db.read(1);
        db.close();
        return bought;
    }

    //走到出口图块，等待下一关的购买表单
    void walkToTheExit() {
        // The poll below presses RIGHT again whenever the key is not held and the canvas is
        // showing. It stops once the purchase form is current.
        script("0 20,9");
        waitFor("buy stage form from stage " + canvas.stage, () -> {
            if (!canvas.rightPressed && current() == canvas) {
                phone.keyPressed(RIGHT); //受伤会松开按键，再按一次
            }
            return canvas.buyStageForm != null && current() == canvas.buyStageForm;
        });
        // Releasing the key leaves rightPressed false, so the next call can press RIGHT again.
        keyUp(RIGHT);
    }

    @Test
    public void refusedStagePurchaseKeepsTheFormAndBackGoesToTitle() throws Exception {
        startPlaying();
        refuseSms();
        walkToTheExit();
        // Reaching the exit of stage 1 already sets stage to 2 before any purchase.
        assertEquals(2, canvas.stage);
        // With SMS refused, confirming leaves the form current and record 1 still at "1".
        command("确定");
        assertSame(canvas.buyStageForm, current());
        assertEquals("1", stagesBought());
        waitFor("stage script done", () -> FoxBattleCanvas.loadState == 5);
        command("返回");
        waitFor("title", () -> current() == canvas && FoxBattleCanvas.gameState == 101);
    }

    @Test
    public void playerGoesThroughEveryStageAndBeatsTheBoss() throws Exception {
        startPlaying();
        assertEquals(BACKGROUNDS[1], pixel(2, 40));
        // Each pass buys the stage it names, then waits for state 11 in that stage. After the last
        // pass the player is in stage 8, where the boss fight follows.
        for (int stage = 2; stage <= 8; stage++) {
            final int next = stage;
            walkToTheExit();
            command("确定");
            assertEquals(String.valueOf(stage), stagesBought());
            waitFor("stage " + next, () -> current() == canvas && canvas.stage == next && FoxBattleCanvas.gameState == 11);
            waitFor("stage " + next + " background", () -> pixel(2, 40) == BACKGROUNDS[next]); //新关卡的画面可能晚几帧才画出
            if (stage == 3) {
                assertTrue("gem count drawn", hasRed(screen()));
            }
        }

        // Extra lives keep the game going while hits are taken during the four throws.
        canvas.lives = 9;
        press(RIGHT); //松开按键回到站立状态
        for (int hit = 1; hit <= 4; hit++) {
            // The boss's lives count down 2, 1, 0, -1 over the hits; after hit 4 (-1) the new-game
            // form is awaited.
            final int bossLives = 3 - hit;
            press(SELECT); //冲刺拾起下一根香蕉
            waitFor("picked up", () -> canvas.holdingItem);
            assertEquals(3, canvas.heldItemType);
            press(SELECT); //扔向BOSS
            waitFor("boss hit", () -> canvas.bossLives == bossLives);
            if (hit < 4) {
                assertTrue(canvas.bossHit); //被击中后闪烁
            }
        }
        waitFor("new game form", () -> current() == canvas.newGameForm);
    }

    boolean hasRed(Image screen) {
        int[] rgb = new int[40 * 18];
        // Reads a 40x18 block starting at (0, 16) with scan length 40. A pixel matches only if its
        // low 24 bits, with alpha masked off, equal 0xFF0000 exactly.
        screen.getRGB(rgb, 0, 40, 0, 16, 40, 18);
        for (int each : rgb) {
            if ((each & 0xFFFFFF) == 0xFF0000) {
                return true;
            }
        }
        return false;
    }
}
