/*
 * Checks the skill panel that key 0 opens in play, in one test on a fresh game. The cursor moves
 * to column 1, row 2, where equipping fails, then row 1, where SELECT spends one of the 10 skill
 * points to raise skillTable[5] from 0 to 1 and the left soft key equips it. Key 9 then casts that
 * skill for 20 mp with skillId 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the skill panel that key 0 opens in play. */
public class SkillPanelTest {
    @Test
    public void panelUpgradesEquipsAndKeyNineCastsTheEquippedMagic() {
        GameDriver game = GameDriver.start();
        GameCanvas canvas = game.canvas;
        game.newGame();
        game.clearFoes();
        game.tap(GameDriver.KEY_0);
        assertEquals(2, canvas.subState);
        game.tap(GameDriver.RIGHT);
        assertEquals(1, canvas.selectedColumn);
        game.tap(GameDriver.DOWN);
        game.tap(GameDriver.DOWN);
        assertEquals(2, canvas.selectedRow);

        // 地狱血祭 is not learnt yet, so it cannot be equipped.
        game.tap(GameDriver.SOFT_LEFT);
        assertEquals(0, canvas.equippedSkills[1]);

        game.tap(GameDriver.UP);
        assertEquals(1, canvas.selectedRow);
        game.tap(GameDriver.SELECT);
        assertEquals(1, canvas.skillTable[5][0]);
        assertEquals(9, canvas.skillPoints);
        // Level 5 is the top.
        canvas.skillTable[5][0] = 5;
        game.tap(GameDriver.SELECT);
        assertEquals(5, canvas.skillTable[5][0]);
        assertEquals(9, canvas.skillPoints);

        game.tap(GameDriver.SOFT_LEFT);
        assertEquals(1, canvas.equippedSkills[1]);
        game.tap(GameDriver.SOFT_RIGHT);
        assertEquals(0, canvas.subState);
        canvas.mp = 50;
        game.tap(GameDriver.KEY_9);
        assertEquals(30, canvas.mp);
        assertEquals(5, canvas.skillId);
    }
}
