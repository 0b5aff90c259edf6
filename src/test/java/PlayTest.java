/*
 * Drives play from a new game in each test and checks the canvas's fields after keys and frames.
 * Tests set up a situation by writing into the canvas directly (foes through placeFoe, hp, mp,
 * defense, the random source) and then let the game's own thread run frames, so every assertion
 * follows at least one pass of the loop. The game is shared by all tests, but newGame returns to
 * the main menu first and resets the stats, so the tests don't rely on their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 and 7 to 12: a new game, walking, fighting, levelling up, herbs and magic. */
public class PlayTest {
    private static GameDriver game;
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        game = GameDriver.start();
        canvas = game.canvas;
    }

    @Test
    public void newGameSkipsOpeningTextAndStartsStageZero() {
        game.toMenu();
        // Leftover values from an earlier game, so the assertions below show a new game resets
        // them rather than keeping them.
        canvas.stage = 7;
        canvas.hp = 3;
        canvas.killCount = 40;
        canvas.menuCursor = 0;
        game.tap(GameDriver.KEY_5);
        game.frames(2);
        assertEquals(5, canvas.screenState);
        assertEquals(0, canvas.subState);
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitForPlay();
        assertEquals(0, canvas.stage);
        assertEquals(30, canvas.mapWidth);
        assertEquals(100, canvas.hp);
        assertEquals(100, canvas.maxHp);
        assertEquals(50, canvas.mp);
        assertEquals(50, canvas.energy);
        assertEquals(10, canvas.skillPoints);
        assertEquals(1, canvas.playerLevel);
        assertEquals(0, canvas.killCount);
        assertEquals(5, canvas.attackPower);
        assertEquals(1, canvas.defense);
        assertEquals(0, canvas.healPotions);
        assertEquals(120, canvas.heroX);
        assertEquals(32, canvas.heroY);
    }

    @Test
    public void walkingMovesStopsAtWallsAndFoesAndScrolls() {
        game.newGame();
        game.clearFoes();
        game.press(GameDriver.LEFT);
        game.frames(40);
        // Forty frames of walking left reach the wall; three more frames with no change show the
        // hero is stopped, not still moving.
        int stuck = canvas.heroX;
        game.frames(3);
        game.release(GameDriver.LEFT);
        assertEquals(stuck, canvas.heroX);
        assertTrue("the wall stops the hero before the screen edge", stuck >= 12);

        // A type 21 foe 10 pixels to the right at the hero's height; five frames of walking right
        // leave heroX unchanged, so the foe blocks the way.
        game.placeFoe(0, 21, canvas.heroX + 10, canvas.heroY, 25);
        game.press(GameDriver.RIGHT);
        game.frames(5);
        game.release(GameDriver.RIGHT);
        assertEquals(stuck, canvas.heroX);

        game.clearFoes();
        // Walking right long enough moves cameraX off 0, and walking down moves cameraY, so the
        // view follows the hero.
        game.hold(GameDriver.RIGHT, "the camera scrolling right", () -> canvas.cameraX > 0);
        game.hold(GameDriver.DOWN, "the camera scrolling down", () -> canvas.cameraY > 0);
    }

    @Test
    public void doubleTapRunsDrainingEnergyThatComesBackWithSkillZero() {
        game.newGame();
        game.clearFoes();
        game.run(GameDriver.RIGHT);
        // Energy starts at 50 in a new game, so falling below 45 shows running spends it.
        GameDriver.waitFor("energy drained by running", () -> canvas.energy < 45);
        assertTrue(canvas.heroRunning);
        assertEquals(6, canvas.moveStep);
        game.release(GameDriver.RIGHT);
        assertFalse(canvas.heroRunning);

        // With the first equipped skill set to 1, two frames to settle, then five frames with
        // energy unchanged; set back to 0, energy refills to its start value of 50.
        canvas.equippedSkills[0] = 1;
        game.frames(2);
        short energy = canvas.energy;
        game.frames(5);
        assertEquals(energy, canvas.energy);
        canvas.equippedSkills[0] = 0;
        GameDriver.waitFor("energy back to 50", () -> canvas.energy == 50);
    }

    @Test
    public void attackHitTakesAttackPowerGivesMpAndKills() {
        game.newGame();
        game.clearFoes();
        // A villager's slot before the foe's, even a freed one, leaves the foe open to hits.
        canvas.enemyData[0][1] = 30;
        // Foe at (100, 150) with 25 hp; attackFrom stands the hero at (105, 135) facing down.
        game.placeFoe(1, 21, 100, 150, 25);
        canvas.mp = 10;
        game.attackFrom(1);
        // Each hit adds one mp, so the gain counts the hits: one hit makes mp 11, hits 1, and the
        // foe's hp 25 - 1 * 5 = 20.
        int hits = canvas.mp - 10;
        assertTrue(hits > 0);
        assertEquals(25 - hits * canvas.attackPower, canvas.enemyData[1][4]);

        // At level 1 maxMp is 50, so a hit at 50 mp gains nothing, and a foe on 1 hp dies: its
        // slot goes inactive and killCount goes to 1.
        canvas.mp = 50;
        canvas.enemyData[1][4] = 1;
        game.attackFrom(1);
        assertEquals(50, canvas.mp);
        assertEquals(0, canvas.enemyData[1][0]);
        assertEquals(1, canvas.killCount);
    }

    @Test
    public void attackChainsAndDashes() {
        game.newGame();
        game.clearFoes();
        game.press(GameDriver.KEY_5);
        // The first press of key 5 starts an attack with skillId 1; pressing again during it
        // chains to skillId 2.
        GameDriver.waitFor("the first attack", () -> canvas.heroState == 2 && canvas.skillId == 1);
        game.release(GameDriver.KEY_5);
        game.hold(GameDriver.KEY_5, "the chained attack", () -> canvas.skillId == 2);

        game.run(GameDriver.DOWN);
        GameDriver.waitFor("running", () -> canvas.heroRunning && canvas.heroState == 1);
        // Key 5 while running starts the dash attack, skillId 4; DOWN is then let go because run
        // left it held.
        game.hold(GameDriver.KEY_5, "the dash attack", () -> canvas.skillId == 4);
        game.release(GameDriver.DOWN);
    }

    @Test
    public void foesWanderTurnAtWallsAndHurtLessDefenseUntilDefeat() {
        game.newGame();
        game.clearFoes();
        // A foe's map cell spawns it on that cell, whatever row of the tile art the cell shows.
        canvas.tileData[5][8] = 32;
        canvas.eventData[5][8] = 21;
        GameDriver.waitFor("the foe from the map", () -> game.findFoe(21) >= 0);
        // The second index is the row: the spawned foe stands within 16 pixels of row 8's top, 8 *
        // 16 = 128, less the camera offset.
        assertTrue(Math.abs(canvas.enemyData[game.findFoe(21)][3] - (8 * 16 - canvas.cameraY)) < 16);
        game.clearFoes();
        // A foe walking left into the left wall turns round.
        game.placeFoe(1, 21, 4, 200, 25);
        // Direction 2 is set by hand; the wait expects the foe at x 4 to turn to direction 3.
        canvas.enemyData[1][7] = 2;
        GameDriver.waitFor("the foe turning at the wall", () -> canvas.enemyData[1][7] == 3);

        // At defense 2 twenty frames of contact leave hp at 100, while at defense 1 the same
        // contact hurts.
        canvas.defense = 2;
        game.placeFoe(0, 21, canvas.heroX, canvas.heroY, 25);
        game.frames(20);
        assertEquals(100, canvas.hp);
        canvas.defense = 1;
        GameDriver.waitFor("contact damage", () -> canvas.hp < 100);
        // With 1 hp the next contact ends the game: screenState 4 shows the defeat text and the
        // right soft key leads back to the menu.
        canvas.hp = 1;
        GameDriver.waitFor("the defeat text", () -> canvas.screenState == 4);
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitForMenu();
    }

    @Test
    public void killsLevelUpOrDropHerbs() {
        game.newGame();
        game.clearFoes();
        // One more kill makes 20, which raises the level to 2 with the boosted stats below and a
        // talk screen, subState 3, for speaker 6.
        canvas.killCount = 19;
        game.placeFoe(0, 21, 100, 150, 1);
        game.attackFrom(0);
        assertEquals(2, canvas.playerLevel);
        assertEquals(110, canvas.maxHp);
        assertEquals(55, canvas.maxMp);
        assertEquals(55, canvas.maxEnergy);
        assertEquals(7, canvas.attackPower);
        assertEquals(2, canvas.defense);
        assertEquals(11, canvas.skillPoints);
        assertEquals(3, canvas.subState);
        assertEquals(6, canvas.speakerIndex);
        assertTrue("the ring effect runs", canvas.flameTimer > 0);
        game.tap(GameDriver.SELECT);
        game.waitForPlay();

        // A random draw of 1 drops a herb; a full pouch of 9 takes no more.
        canvas.random = new Random() {
            public int nextInt() {
                return 1;
            }
        };
        // Runs with held = 0, where the draw adds a herb and opens the talk for speaker 7, and
        // held = 9, where the pouch stays at 9 and no talk opens.
        for (int held = 0; held <= 9; held += 9) {
            canvas.healPotions = (short) held;
            game.placeFoe(0, 21, 100, 150, 1);
            game.attackFrom(0);
            assertEquals(held == 0 ? 1 : 9, canvas.healPotions);
            assertEquals(held == 0 ? 3 : 0, canvas.subState);
            if (held == 0) {
                assertEquals(7, canvas.speakerIndex);
                game.tap(GameDriver.SELECT);
                game.waitForPlay();
            }
        }
    }

    @Test
    public void herbHealsThirtyUpToHundred() {
        game.newGame();
        game.clearFoes();
        canvas.healPotions = 2;
        // Two herbs: 90 + 30 is capped at 100, then 50 + 30 gives 80, and a third press with none
        // left changes nothing.
        canvas.hp = 90;
        game.tap(GameDriver.KEY_3);
        assertEquals(100, canvas.hp);
        canvas.hp = 50;
        game.tap(GameDriver.KEY_3);
        assertEquals(80, canvas.hp);
        assertEquals(0, canvas.healPotions);
        game.tap(GameDriver.KEY_3);
        assertEquals(80, canvas.hp);
    }

    @Test
    public void magicCastsTheSecondSlotForItsMp() {
        game.newGame();
        game.clearFoes();
        // Slot 0 costs 15 mp and casts skillId 6, slot 1 costs 20 and casts skillId 5; ten frames
        // let each cast end before the next.
        int[] cost = {15, 20};
        int[] skill = {6, 5};
        for (int slot = 0; slot < 2; slot++) {
            canvas.equippedSkills[1] = (short) slot;
            canvas.mp = 50;
            game.tap(GameDriver.KEY_9);
            assertEquals(50 - cost[slot], canvas.mp);
            assertEquals(skill[slot], canvas.skillId);
            game.frames(10);
        }
        // With no mp key 9 casts nothing and mp stays 0.
        canvas.mp = 0;
        game.tap(GameDriver.KEY_9);
        assertEquals(0, canvas.mp);

        // 地狱血祭: the red flash, then 10 damage to every foe.
        game.placeFoe(0, 21, 30, 250, 25);
        // Slot 2 costs 40 mp, so 50 falls to 10; the foe's 25 hp falls to 15 once play resumes
        // after the flash.
        canvas.equippedSkills[1] = 2;
        canvas.mp = 50;
        game.press(GameDriver.KEY_9);
        GameDriver.waitFor("the flash", () -> canvas.subState == 5);
        game.release(GameDriver.KEY_9);
        assertEquals(10, canvas.mp);
        game.waitForPlay();
        assertEquals(15, canvas.enemyData[0][4]);
    }
}
