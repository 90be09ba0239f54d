/*
 * Covers the path from a new game to stage 1 play, the movement keys, the held item and the score
 * formula. Results are read from canvas fields and from screen pixels.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

//新游戏、操作与计时得分
public class PlayTest extends GameHarness {

    @Test
    public void newGameRunsTransitionToastAndDialogThenPlaysStageOneWithHud() throws Exception {
        payForSms();
        press(SELECT);
        press(SELECT);
        command("确定");
        // A new game passes through transition state 13 and dialog state 14 before reaching play
        // state 11.
        waitFor("transition", () -> FoxBattleCanvas.gameState == 13);
        waitFor("dialog", () -> FoxBattleCanvas.gameState == 14);
        assertTrue(FoxBattleCanvas.dialogLines[0].startsWith("小狐狸出发了"));
        assertEquals("第一关", canvas.toastMessage);
        waitFor("play", () -> FoxBattleCanvas.gameState == 11);
        assertEquals(1, canvas.stage);
        assertEquals(3, canvas.lives);
        for (int life = 0; life < 3; life++) {
            // Life icons sit 18 px apart starting at x 2; with 3 lives, the fourth slot at x 56
            // must not be red.
            assertEquals("life icon " + life, 0xDC2828, pixel(life * 18 + 2, 2));
        }
        assertNotEquals(0xDC2828, pixel(3 * 18 + 2, 2));
        assertEquals("ground tile", 0x6E461E, pixel(100, 200));
    }

    @Test
    public void walkingScrollsTheCameraAndBothKeySetsWalk() throws Exception {
        startPlaying();
        script("0 7,9");
        int x = player().x;
        int drawX = player().drawX;
        int startScroll = canvas.scrollX;
        keyDown(RIGHT);
        waitFor("walk right", () -> player().x >= x + 24);
        keyUp(RIGHT);
        // Once past the screen centre, the camera scrolls instead of the player: scrollX falls by
        // exactly the distance walked and drawX stays the same.
        assertEquals(startScroll - (player().x - x), canvas.scrollX); //主角过了屏幕中央，镜头随之滚动
        assertEquals(drawX, player().drawX);
        int scroll = canvas.scrollX;
        keyDown(52); // '4'
        waitFor("walk left", () -> canvas.scrollX > scroll);
        keyUp(52);
        int left = player().x;
        keyDown(54); // '6'
        waitFor("walk right with 6", () -> player().x > left);
        keyUp(54);
        keyDown(LEFT);
        waitFor("walk left", () -> player().x < left);
        keyUp(LEFT);
    }

    @Test
    public void jumpsRiseAndLandStraightOrSideways() throws Exception {
        startPlaying();
        int groundY = player().y;
        keyDown(UP);
        waitFor("rise", () -> player().y < groundY - 32);
        keyUp(UP);
        // playerState 0 marks the player standing on the ground after landing.
        waitFor("land", () -> player().y == groundY && canvas.playerState == 0);

        int x = player().x;
        keyDown(51); // '3'
        waitFor("jump right", () -> player().y < groundY && player().x > x);
        keyUp(51);
        waitFor("land", () -> player().y == groundY && canvas.playerState == 0);
        int right = player().x;
        keyDown(49); // '1'
        waitFor("jump left", () -> player().y < groundY && player().x < right);
        keyUp(49);
        keyDown(50); // '2'
        // State 2 is expected while '2' is held.
        waitFor("jump", () -> canvas.playerState == 2);
        keyUp(50);
    }

    @Test
    public void rushPicksUpAnItemThatHidesAndIsThrown() throws Exception {
        startPlaying();
        int sprites = FoxBattleCanvas.sprites.size();
        pickUpTheCola();
        assertEquals(1, canvas.heldItemType);
        // Picking up the cola removes its sprite from the map list.
        assertEquals(sprites - 1, FoxBattleCanvas.sprites.size());

        keyDown(DOWN);
        waitFor("hiding", () -> canvas.playerState == 5);
        // The hurt command is run directly; while hiding (state 5) it leaves the lives at 3.
        canvas.executeScriptLine("h"); //躲藏时不受伤
        assertEquals(3, canvas.lives);
        keyUp(DOWN);

        keyDown(53); // '5'
        waitFor("thrown", () -> canvas.projectileActive);
        keyUp(53);
        assertFalse(canvas.holdingItem);
        // The thrown item starts ahead of the player, to the right.
        assertTrue(canvas.projectileX > player().x);

        keyDown(SOFT_RIGHT); //右软键冲刺
        waitFor("rush", () -> canvas.playerState == 3);
        keyUp(SOFT_RIGHT);
    }

    @Test
    public void scoreFallsWithTimeAfterTheStageAllowanceAndKeepsAFloor() throws Exception {
        startPlaying();
        // Stopping the game thread first keeps it from changing the clock or the score while the
        // test sets the fields.
        canvas.running = false;
        sleep(200);
        canvas.stage = 2;
        canvas.hours = 0;
        canvas.minutes = 8;
        canvas.seconds = 0;
        canvas.updateScore();
        assertEquals(480, canvas.score); //2分钟 x 关卡的平方以内：满分
        canvas.seconds = 20;
        canvas.updateScore();
        // 20 s past the 480 s allowance costs 20 points: 480 - 20 = 460.
        assertEquals(460, canvas.score);
        canvas.hours = 1;
        canvas.updateScore();
        // 4100 s is far past the allowance, and the score is held at 20 instead of going below it.
        assertEquals(20, canvas.score);
    }
}
