/*
 * Each test starts stage 1, sets up one danger with a script line, and checks the lives, which
 * start at 3. It also checks the player's respawn or invulnerability.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

//伤害：敌人接触、鸟的攻击、掉出屏幕；投掷物品消灭敌人
public class HazardTest extends GameHarness {

    @Test
    public void enemyContactCostsALifeThenThreeSecondsOfBlinking() throws Exception {
        startPlaying();
        script("< 5,l,3,10");
        waitFor("hit", () -> canvas.lives == 2);
        waitFor("invulnerable", () -> !canvas.playerActive);
        long hurt = System.currentTimeMillis();
        int frame = canvas.frameTick;
        // Waits more than four frames, still within the invulnerable time, to show that contact
        // costs nothing further.
        waitFor("blinking", () -> canvas.frameTick > frame + 4);
        assertEquals(2, canvas.lives); //无敌时间内不再受伤
        waitFor("vulnerable again", () -> canvas.playerActive);
        long blinked = System.currentTimeMillis() - hurt;
        // Timed from the poll that saw playerActive go false, so the window around 3 s allows for
        // polling lag.
        assertTrue("blinked " + blinked + " ms", blinked > 2800 && blinked < 3600);
    }

    @Test
    public void birdShotCostsALife() throws Exception {
        startPlaying();
        script("< 7,l,8,9");
        waitFor("shot", () -> canvas.npcAttacking);
        // The bird was placed at column 8 (x 128); its shot is expected to start to the left of
        // that.
        assertTrue(canvas.npcX < 128);
        waitFor("hit", () -> canvas.lives == 2);
    }

    @Test
    public void fallingOffTheScreenCostsALifeAndRespawnsOnTheLastGround() throws Exception {
        startPlaying();
        int groundX = player().x;
        int groundY = player().y;
        script("0 14,9"); //坑的上方
        waitFor("fell", () -> canvas.lives == 2);
        // Respawn returns the player to the ground position recorded before the move over the pit.
        assertEquals(groundX, player().x);
        assertEquals(groundY, player().y);
        assertTrue(canvas.isOnScreen(player()));
    }

    @Test
    public void thrownItemRemovesAnEnemy() throws Exception {
        startPlaying();
        pickUpTheCola();
        script("< 8,r,9,10");
        // Id of the boar just placed, checked for removal after SELECT throws the held cola.
        int boar = canvas.spawnSerial;
        press(SELECT);
        waitFor("boar removed", () -> canvas.getSpriteById(boar) == null);
        assertFalse(canvas.projectileActive); //物品击中后消失
    }
}
