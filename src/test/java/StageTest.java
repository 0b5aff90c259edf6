/*
 * Checks talk, stage changes, the pause menu with saving and loading, the sound setting and losing
 * the screen. One game serves every test and each starts from newGame; exitTo jumps between stages
 * by setting stage one lower and standing the hero on the map's exit. Saves go to the host's
 * in-memory record store, so a save made in one test can be read back by continue later in this
 * run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 (with a save) and 14 to 18: talk, stages, pause and save, sound, losing the screen. */
public class StageTest {
    private static GameDriver game;
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        game = GameDriver.start();
        canvas = game.canvas;
    }

    @Test
    public void villagerDialogOpensWithFiveAndClosesPastItsEnd() {
        game.newGame();
        game.exitTo(6);
        // Stage 6 holds a villager, type 30, as the level-clear test also expects.
        final int slot = game.findFoe(30);
        assertTrue(slot >= 0);
        canvas.heroX = canvas.enemyData[slot][2];
        // The hero stands 10 pixels below the villager, and key 5 opens the talk, subState 3 with
        // speaker 0, instead of attacking.
        canvas.heroY = canvas.enemyData[slot][3] + 10;
        game.tap(GameDriver.KEY_5);
        assertEquals(3, canvas.subState);
        assertEquals(0, canvas.speakerIndex);
        game.tap(GameDriver.SELECT);
        game.waitForPlay();
        // SELECT past the last line closes the talk and resets the line index to 0.
        assertEquals(0, canvas.dialogLineIndex);

        // The talkers 34 and 35 have a line too.
        game.clearFoes();
        // A type 34 talker 10 pixels above the hero opens speaker 4's line.
        game.placeFoe(0, 34, canvas.heroX, canvas.heroY - 10, 1);
        game.tap(GameDriver.KEY_5);
        assertEquals(4, canvas.speakerIndex);
        game.tap(GameDriver.SELECT);
        game.waitForPlay();
    }

    @Test
    public void exitLoadsNextStageAndBossDeathShowsLevelClear() {
        game.newGame();
        game.exitTo(1);
        // Entering stage 1 puts the hero at y 32, the same start height as a new game.
        assertEquals(32, canvas.heroY);
        game.exitTo(5);
        int boss = game.findFoe(22);
        assertTrue(boss >= 0);
        // The boss of stage 5, type 22, on 1 hp dies from one attack; screenState 6 shows the
        // level clear, and the left soft key goes on into stage 6.
        canvas.enemyData[boss][4] = 1;
        game.attackFrom(boss);
        assertEquals(6, canvas.screenState);
        game.tap(GameDriver.SOFT_LEFT);
        game.waitForPlay();
        assertEquals(6, canvas.stage);
        assertTrue(game.findFoe(30) >= 0);
    }

    @Test
    public void pauseResumesAndSaveIsReadBackByContinue() {
        game.newGame();
        game.clearFoes();
        game.tap(GameDriver.SOFT_RIGHT);
        assertEquals(1, canvas.subState);
        game.tap(GameDriver.SELECT);
        assertEquals(0, canvas.subState);

        canvas.stage = 3;
        canvas.cameraX = 64;
        canvas.heroX = 100;
        canvas.killCount = 7;
        canvas.hp = 77;
        canvas.equippedSkills[1] = 2;
        canvas.skillTable[6][0] = 3;
        short heroY = (short) canvas.heroY;
        short energy = canvas.energy;
        game.saveAndQuit();

        canvas.stage = 0;
        canvas.heroX = 0;
        canvas.hp = 1;
        canvas.killCount = 0;
        canvas.equippedSkills[1] = 0;
        canvas.skillTable[6][0] = 0;
        game.continueGame();
        assertEquals(3, canvas.stage);
        assertEquals(64, canvas.cameraX);
        assertEquals(100, canvas.heroX);
        assertEquals(heroY, canvas.heroY);
        assertEquals(77, canvas.hp);
        assertEquals(7, canvas.killCount);
        assertEquals(energy, canvas.energy);
        assertEquals(2, canvas.equippedSkills[1]);
        assertEquals(3, canvas.skillTable[6][0]);
    }

    @Test
    public void lastBossShowsClosingTextThenMenu() {
        game.newGame();
        game.clearFoes();
        // Stage 19 is saved and continued, so the stage loads afresh with its last boss, type 26.
        canvas.stage = 19;
        canvas.cameraX = 160;
        game.saveAndQuit();
        game.continueGame();
        GameDriver.waitFor("the last boss", () -> game.findFoe(26) >= 0);
        int boss = game.findFoe(26);
        canvas.enemyData[boss][4] = 1;
        game.attackFrom(boss);
        assertEquals(6, canvas.screenState);
        // On the last level clear the left soft key does nothing; only the right soft key leads to
        // the menu.
        game.tap(GameDriver.SOFT_LEFT);
        assertEquals(6, canvas.screenState);
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitForMenu();
    }

    @Test
    public void soundSettingTogglesIsSavedAndReadAtStart() {
        game.newGame();
        game.tap(GameDriver.SOFT_RIGHT);
        // In the pause menu, UP then SELECT opens the sound page, subState 6.
        game.tap(GameDriver.UP);
        game.tap(GameDriver.SELECT);
        assertEquals(6, canvas.subState);
        boolean before = canvas.soundEnabled;
        game.tap(GameDriver.SOFT_LEFT);
        assertEquals(!before, canvas.soundEnabled);
        // soundOff holds 1 when sound is off and 0 when on.
        assertEquals(before ? 1 : 0, canvas.soundOff);
        // A new canvas reads the stored setting when built, so it already shows the toggled value.
        assertEquals(!before, new GameCanvas().soundEnabled);
        game.tap(GameDriver.SOFT_RIGHT);
        assertEquals(1, canvas.subState);
    }

    @Test
    public void losingTheScreenPausesPlay() {
        game.newGame();
        game.clearFoes();
        game.press(GameDriver.LEFT);
        game.frames(2);
        // Losing the screen clears the held keys at once, and within two frames play is paused in
        // subState 1.
        canvas.hideNotify();
        assertEquals(0, GameCanvas.keyMask);
        game.frames(2);
        assertEquals(1, canvas.subState);
        game.release(GameDriver.LEFT);
    }
}
