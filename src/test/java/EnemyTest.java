/*
 * Each test starts stage 1 and places one sprite with the place command, whose fields are type,
 * direction letter, column and row on 16 px tiles. It then polls that sprite's fields until the
 * expected behaviour appears.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

//按类型的精灵行为：巡逻、追击与下落、俯冲的鸟、宝石
public class EnemyTest extends GameHarness {

    Sprite placed() {
        // spawnSerial is the id given to the most recently placed sprite.
        return canvas.getSpriteById(canvas.spawnSerial);
    }

    @Test
    public void patrolTurnsEveryThirtyTwoSteps() throws Exception {
        startPlaying();
        script("< 8,l,9,10");
        Sprite boar = placed();
        waitFor("turn", () -> boar.facing == 4);
        // Spawned at column 9 (x 144). The turn is expected 64 px to the left, with 4 px allowed
        // for polling lag.
        assertTrue("turned at " + boar.x, Math.abs(boar.x - (144 - 64)) <= 4);
        waitFor("turn back", () -> boar.facing == 2);
        assertTrue("turned back at " + boar.x, Math.abs(boar.x - 144) <= 4);
    }

    @Test
    public void chaserDropsWhereNothingIsBelowThenChasesAtThePlayersHeight() throws Exception {
        startPlaying();
        script("< 9,l,5,4");
        Sprite bear = placed();
        // Placed at row 4 (y 64), it must fall to y 160 before it starts chasing.
        waitFor("landed", () -> bear.y == 160);
        waitFor("chasing", () -> bear.activated);
        assertEquals(3, bear.chaseDirection);
        int x = bear.x;
        waitFor("closing in", () -> bear.x < x - 8);
    }

    @Test
    public void divingBirdDivesAtThePlayer() throws Exception {
        startPlaying();
        script("< 10,l,8,2");
        Sprite hawk = placed();
        waitFor("dive", () -> hawk.activated);
        waitFor("diving", () -> hawk.y > 64);
        // Placed at column 8 (x 128), so x < 128 means it moved left.
        assertTrue(hawk.x < 128);
    }

    @Test
    public void gemPickupCountsItAndRunsItsScript() throws Exception {
        startPlaying();
        script("< 4,l,3,10");
        int gem = canvas.spawnSerial;
        keyDown(RIGHT);
        waitFor("gem dialog", () -> FoxBattleCanvas.gameState == 14);
        keyUp(RIGHT);
        assertEquals(null, canvas.getSpriteById(gem));
        assertEquals(1, canvas.collectedCount);
        assertEquals(13, canvas.getVariableValue("gems"));
        assertEquals("剩余宝石数:13", FoxBattleCanvas.dialogLines[0]);
        press(SELECT);
        assertEquals(11, FoxBattleCanvas.gameState);
    }
}
