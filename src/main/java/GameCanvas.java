/*
 * Runs a top-down action game on a MIDP Canvas. A background thread asks for a repaint about every
 * 80 ms and waits for it, and each paint call both advances and draws the screen that screenState
 * selects, with subState choosing the mode inside that screen. Key events only record input: bit
 * masks in keyMask, keyMaskSecondary and keyMaskTertiary, plus the last code in lastKeyCode, which
 * the screens read and reset to 8888 once handled. During play, the fixed arrays enemyData,
 * bulletData, effectData and mapObjectData act as slot pools whose element 0 marks a slot live,
 * and drawPlayScreen steps them in a set order each frame. Levels come from run-length encoded map
 * resources that loadLevel unpacks into grids, and progress is one RecordStore record written by
 * saveGame and read back field by field by loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in public fields of this one canvas. The static fields (screen size, key
 * masks, running and the guard seeds) are written by key events and read by the paint path.
 */
public class GameCanvas extends Canvas implements Runnable {
    //Random 随机类
    public Random random = new Random();
    /**
     * Fixed at 240×320 by the constructor. tilesAcross and tilesDown are derived from these in
     * 16-pixel tiles, giving 15 and 20.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int tilesAcross;
    public static int tilesDown;
    /**
     * Characters per line that drawDialog uses, both to find where a page starts and to wrap the
     * page it draws.
     */
    public static int wrapChars = 11;
    private Vector pendingEvents = new Vector();
    public int[] keyHistory = new int[5];
    public int actionCounter = 0;
    public static Image fontImage;
    /**
     * Digit strip loaded from /num.png. drawBitmapText font type 1 slices it into 6-pixel cells
     * that start at '0'.
     */
    public static Image numberFontImage;
    public Font uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Cleared by the main menu's exit entry. run() then leaves its loop and destroys the
     * application through HellAres.instance.
     */
    public static boolean running;
    /**
     * Loop counters kept as fields and reused by saveGame, loadGame, loadLevel and
     * drawPauseScreen. They carry no meaning between calls.
     */
    public int rowIndex;
    public int colIndex;
    /**
     * Current level number, which is also the map file number. The constructor sets it to 9 before
     * loadGame may replace it, and leaveStage steps it up or down.
     */
    public short stage;
    /**
     * Pixel offset of the view into the map. Enemies, bullets, effects and map objects keep
     * screen-space positions, so moveCamera shifts them whenever these offsets change.
     */
    public short cameraX = 0;
    public short cameraY = 0;
    /**
     * Map size in tiles. loadLevel reads each as an unsigned byte, so each is at most 255.
     */
    public short mapWidth = 0;
    public short mapHeight = 0;
    /**
     * Per-cell grids indexed [column][row]. tileData picks the tileset cell, and collisionData is
     * 0 for walkable ground. eventData holds spawn codes, which drawMapTiles replaces with -1 once
     * they have fired.
     */
    public byte[][] tileData = null;
    public byte[][] collisionData = null;
    public byte[][] eventData = null;
    /**
     * 100 bullet slots: [0] live flag, [1] owner (0 hero, 1 enemy), [2] type, [3] and [4] screen
     * position, [5] and [6] velocity per frame, [7] frames lived.
     */
    public short[][] bulletData = new short[100][8];
    /**
     * Stats per bullet type. Of these, checkBulletHit reads only column 3: the hp an enemy bullet
     * of that type takes from the hero (type 0 takes 5).
     */
    public static final byte[][] bulletStats = {
        {0, 7, 6, 5, 0},
        {0, 7, 3, 5, 10},
        {0, 20, 10, 20, 2},
        {0, 5, 10, 5, 5},
        {0, 6, 10, 5, 5},
        {0, 7, 10, 5, 5},
        {0, 6, 10, 5, 5},
        {0, 5, 10, 5, 5},
        {0, 7, 10, 10, 10},
        {0, 5, 0, 20, 10},
        {0, 7, 10, 20, 10}
    };
    /**
     * 10 enemy slots: [0] live, [1] type (21–27 fighters, 30–35 talkers), [2] and [3] screen
     * position, [4] hp, [6] index into animOffsets, [7] facing and sprite row (0 down, 1 up, 2
     * left, 3 right), [8] wander counter, [9] step and attack ticker, [10] mode (0 wander, 1
     * attack).
     */
    public short[][] enemyData = new short[10][11];
    /**
     * 50 effect slots: [0] live, [1] type selecting an effectFrameTable row, [2] and [3] screen
     * position, [4] index into explosionImages (the number shown, for type 10), [5] current frame.
     */
    public short[][] effectData = new short[50][6];
    /**
     * 50 map object slots: [0] live, [1] type (the eventData code, 40 and up), [2] and [3] screen
     * position, [4] state, [5] and [6] the camera shift that moveCamera stores for drawMapObjects
     * to apply after drawing.
     */
    public short[][] mapObjectData = new short[50][7];
    /**
     * Scratch image slot. It holds the splash logos in turn, then the skill-panel backdrop that is
     * loaded when key 0 is pressed in play.
     */
    public Image splashImage;
    public Image titleImage;
    public Image spareImage;
    public Image mapImage;
    public Image heroImage;
    public Image bloodBarImage;
    public Image armImage;
    public Image tempImage;
    public Image[] enemyImages = new Image[8];
    public Image[] menuIconImages = new Image[3];
    public Image[] bulletImages = new Image[4];
    public Image[] explosionImages = new Image[5];
    public Image[] backgroundImages = new Image[2];
    public Image extraImage;
    public Image nameImage;
    public long splashStartTime;
    /**
     * screenState picks the drawScreen branch: 0 splash, 1 main menu, 2 play, 4 defeat text, 5
     * opening, 6 level clear. subState is a mode inside that screen, and its meaning differs per
     * screen, so every change of screenState here also sets subState.
     */
    public int screenState = 0;
    public int subState = 0;
    /**
     * Last key of interest. It holds a raw key code, a soft-key code (-5, -6 or -7) from
     * mapKeyCode, a direction bit (4, 8, 16 or 32) from setKeyState, or 8888 when nothing is
     * pending. Screens act on it once and reset it to 8888, so one press is not handled on two
     * frames.
     */
    public int lastKeyCode = 0;
    public boolean spareFlag = false;
    public byte moveStep = 0;
    public byte spareByte = 0;
    public String rankingText = "\n                排行榜";
    public String introText = "[游戏简介]\n为了拯救被敌人血腥笼罩下的整个王国，你需要寻找并带领其他士兵，并运用所得到的道具和魔法打败控制这混乱的敌人们，在每一个关卡会有一个BOSS，打败他进入下一关。操作方法：右软键 系统菜单，方向键/数字键2468 控制主角移动，双击为跑，数字键5 攻击/确定/对话，连点数位键5 连环攻击，数字键9 释放魔法，数字键3 使用血瓶";
    public String aboutText = "[关于]\n示例游戏工作室\n客服方式：000-00000000\n客服邮箱：service@support.example";
    public String openingText = "\n为了与不断侵犯的邪恶力量作战。万神殿选中了他们最强大的战士来结束这场残酷的战乱！";
    // 失败
    public String defeatText = "因为你的失败导致整个国家将被敌人长期占领，人民生活陷入困境";
    public String[] mainMenuItems = {"新的游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
    public String[] endingTexts = {"你已经创过一关了\n请继续加油！\n消灭邪恶敌人！ ", "你已经创过一关了\n请继续加油！\n消灭邪恶敌人！", "你已经消灭了所有\n邪恶力量！\n战争结束了！"};
    public long unusedLong = 0L;
    public int unusedCounter = 0;
    public int unusedCounter2 = 0;
    /**
     * Time just after the previous sleep. run() subtracts it from the current time to keep frame
     * starts about 80 ms apart.
     */
    public long lastFrameTime;
    public long frameSleepMs = 0L;
    /**
     * Held-key bit sets kept by setKeyState. keyMask holds directions (4 left, 8 right, 16 up, 32
     * down), keyMaskSecondary holds keys 5 (64) and 9 (128), and keyMaskTertiary holds keys 0
     * (256) and 3 (1024). Several consumers set them to 0 so that one press acts once.
     */
    protected static int keyMask;
    protected static int keyMaskSecondary;
    protected static int keyMaskTertiary;
    /**
     * Page shown by drawTextPage, ten lines per page. It is reset to 0 whenever a text or dialog
     * opens.
     */
    public int textPageIndex = 0;
    /**
     * Cell width of the bitmap font. drawBitmapText sets it to 6 or 8 on every call.
     */
    public int charWidth = 8;
    public int charSpacing = 0;
    /**
     * Saved form of the sound setting, where 1 means off. The constructor derives soundEnabled
     * from it after loadGame.
     */
    public int soundOff = 0;
    public boolean soundEnabled = true;
    public Player bgmPlayer;
    public Image cursorImage;
    public Image titleHeadingImage;
    public Image hudIconImage;
    public Image[] heroFaceImages = new Image[2];
    /**
     * Cycle counter for the HUD portrait and the taunt line shown beside it.
     */
    public int animTick;
    /**
     * Selected main-menu row, 0 to 4.
     */
    public byte menuCursor = 0;
    public byte unusedByte2 = 0;
    public byte pauseCursor = 0;
    /**
     * saveGame sets this to 1 and writes it into the record. After loadGame, a value of 0
     * therefore means no save has been read.
     */
    public int saveStatus;
    public String[] pauseMenuItems = {"恢复游戏", "保存退出", "游戏设置"};
    /**
     * drawIntroScreen's -7 handler goes ahead only while this is 0.
     */
    public byte introSkipped = 0;
    public short panelY = 170;
    /**
     * Row of dialogLines for the open dialog: 0–5 for talkers (enemy type minus 30), 6 for the
     * level-up line, 7 for the potion line.
     */
    public short speakerIndex = 0;
    /**
     * Line index into dialogLines for each speaker. It is saved and loaded with the game, one byte
     * per entry.
     */
    public short[] dialogProgress = new short[10];
    public String[][] dialogLines = {
        {"加油，万神殿的战士！"},
        {"加油，万神殿的战士！"},
        {"加油，万神殿的战士！"},
        {"加油，万神殿的战士！"},
        {"加油，万神殿的战士！"},
        {"加油，万神殿的战士！"},
        {"英雄升级", "", "", ""},
        {"获得草药+1", "", "", ""}
    };
    public int goldCoins = 0;
    /**
     * Current two-line page of the open dialog. drawDialog resets it to 0 when paging runs past
     * the text.
     */
    public int dialogLineIndex;
    /**
     * drawHud sets this to 10 on key 9 when it is at or below zero.
     */
    public byte reloadTimer = 0;
    public byte unusedByte3 = 0;
    /**
     * Must be 1 for key 9 to cast the equipped spell in updatePlayer.
     */
    public byte fireEnabled = 1;
    /**
     * Equipped row for each skill column. [0] picks the passive: row 0 regenerates energy and row
     * 3 turns mp into hp. [1] picks the spell cast with key 9: row 0 costs 15 mp, row 1 costs 20,
     * row 2 costs 40 and floods the screen. Only [0] and [1] are saved.
     */
    public short[] equippedSkills = new short[3];
    /**
     * Skill-panel selection. Column c and row r map to skill c*4 + r in skillDescriptions and
     * skillTable, so column 0 holds skills 0–3 and column 1 holds skills 4–6.
     */
    public short selectedColumn = 0;
    public short selectedRow = 0;
    public short[][] spareGrid = new short[5][5];
    // 技能描述
    public String[][] skillDescriptions = {
        {"圣杯之水", "恢复体力", "开启有效"},
        {"众神之怒", "攻击+1", "消耗魔法"},
        {"守卫护甲", "防御+1", "被击打消耗魔法:1"},
        {"嗜血术", "恢复生命力", "消耗魔法:1"},
        {"地狱炎弹", "攻击值:2", "消耗魔法:15"},
        {"地狱爆炎", "攻击值:3", "消耗魔法:20"},
        {"地狱血祭", "攻击值:5", "消耗魔法:40"}
    };
    // 技能表
    public short[][] skillTable = new short[12][4];
    /**
     * Top-left of the skill-panel highlight box. x moves in 73-pixel steps between 18 and 91.
     */
    public int cursorX = 18;
    public int cursorY = 110;
    /**
     * Last decoded (tile, collision, event) triple in loadLevel. It persists from cell to cell so
     * that a -2 run can repeat it.
     */
    public byte[] tileCell = new byte[3];
    /**
     * Column and row of the current tile in the map sheet, recomputed for each cell by
     * drawMapTiles.
     */
    public int tileFrame;
    public int tileIndex;
    /**
     * First visible tile column and row, computed as cameraX / 16 and cameraY / 16.
     */
    public int startCol;
    public int startRow;
    /**
     * One row per attack id: [0] frames the attack lasts, [1] pixels the hero lunges each frame,
     * [2] pose index into skillFrames, [3] the attack a repeat press of key 5 chains to (0 ends
     * the chain). Example: row 1 {6, 0, 1, 2, 0} lasts six frames with no lunge, shows pose 1 and
     * chains to attack 2.
     */
    public static final byte[][] skillTiming = {
        {6, 2, 4, 0, 0},
        {6, 0, 1, 2, 0},
        {6, 1, 2, 4, 3},
        {6, 1, 3, 4, 5},
        {8, 2, 4, 0, 5},
        {8, 2, 4, 0, 5},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}
    };
    /**
     * Standing frames as (source x, width) pairs, two frames per facing. Facing f, frame n is read
     * at index f*4 + n*2, so facing 1, frame 1 gives source x 22 and width 22.
     */
    public final short[] heroAnimFrames = {0, 16, 16, 16, 0, 22, 22, 22, 0, 19, 19, 19, 0, 19, 19, 19};
    /**
     * Walking frames as (source x, width) pairs, four frames per facing, read at index facing*8 +
     * frame*2. Facing 2, frame 1 reads index 18, giving source x 38 and width 13.
     */
    public final short[] walkFrames = {50, 18, 32, 18, 68, 18, 32, 18, 61, 17, 44, 17, 78, 17, 44, 17, 51, 15, 38, 13, 67, 15, 38, 13, 51, 15, 38, 13, 66, 16, 38, 13};
    /**
     * Running frames in the same (source x, width) layout as walkFrames, four frames per
     * direction.
     */
    public final short[] runFrames = {104, 18, 86, 18, 126, 18, 86, 18, 112, 17, 95, 17, 132, 17, 95, 17, 100, 21, 82, 18, 121, 20, 82, 18, 100, 20, 82, 18, 120, 21, 82, 18};
    //攻击帧数信息
    public final short[] skillFrames = {0, 16, 144, 31, 175, 21, 16, 16, 196, 16, 0, 22, 149, 27, 176, 24, 22, 22, 199, 12, 0, 19, 141, 15, 156, 16, 19, 19, 172, 33, 0, 19, 141, 15, 156, 16, 19, 19, 172, 33};
    public int effectOffsetX = 0;
    /**
     * Hero's top-left corner in screen pixels. Its position on the map is (heroX + cameraX, heroY
     * + cameraY).
     */
    public int heroX = 0;
    public int heroY = 0;
    public int heroRight = heroX + 15;
    public int heroFootY = heroY + 2;
    /**
     * Level and kill total feed checkLevelUp's threshold of 10 × (level + 1) × level kills.
     */
    public int playerLevel = 1;
    public int killCount = 0;
    public int attackPower = 0;
    public int defense = 0;
    public short maxHp = 0;
    public short maxMp = 0;
    public short maxEnergy = 0;
    /**
     * hp is also the pixel width of the HUD health bar, and energy and mp likewise set the widths
     * of their bars.
     */
    public short hp = 0;
    public short mp = 0;
    public short energy = 0;
    public short skillPoints = 0;
    public short spareCount = 0;
    public short spareValue = 0;
    public short bulletWait = 0;
    public short spareTimer = 0;
    public short moveSpeed = 2;
    /**
     * Potions held, at most 9 from enemy drops. Key 3 uses one for 30 hp.
     */
    public short healPotions = 0;
    /**
     * Frame counter for the full-screen spell flash in play subState 5.
     */
    public short flashTimer = 0;
    public byte spareState = 0;
    /**
     * 0 standing, 1 walking or running, 2 attacking.
     */
    public byte heroState = 0;
    public byte flipFlag = 0;
    public byte spareMode = 0;
    public byte spareIndex = 0;
    /**
     * 0 down, 1 up, 2 right, 3 left. It selects the sprite row in updatePlayer, the bullet
     * direction in spawnBullet and the hero bullet frame row in updateBullets.
     */
    public byte facingDir = 0;
    /**
     * One frame counter shared by menu border blinking, the name-screen timer and hero animation.
     * When a screen starts, it holds whatever value the previous user left.
     */
    public int frameTicker = 0;
    /**
     * Frames left in the current attack. updatePlayer counts it down.
     */
    public short skillTicks = 0;
    public short spareStep = 0;
    public byte animFrame = 0;
    public boolean heroRunning = false;
    /**
     * Each direction press raises this by 5, and each play frame lowers it by 1. A press that
     * lifts it above 5 starts running.
     */
    public short doubleTapTimer = 0;
    /**
     * Attack in progress (a row of skillTiming) and the offset into that row. useSkill sets
     * skillStep to 0.
     */
    public byte skillId;
    public short skillStep;
    /**
     * Frame lists per effect type, four values (source x, source y, width, height) per frame. Row
     * 0 has three frames and row 1 has seven.
     */
    public static final short[][] effectFrameTable = {
        {0, 0, 21, 38, 21, 0, 27, 38, 48, 0, 16, 38},
        {0, 0, 26, 39, 0, 0, 26, 39, 26, 0, 29, 39, 26, 0, 29, 39, 55, 0, 30, 39, 55, 0, 30, 39, 55, 0, 30, 39},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0}
    };
    // 子弹帧数
    public static final short[][] bulletFrameTable = {
        {56, 0, 12, 20, 41, 0, 15, 26, 27, 8, 14, 8},
        {57, 26, 7, 13, 32, 26, 25, 17, 79, 33, 15, 7},
        {31, 43, 18, 6, 27, 49, 22, 17, 31, 66, 14, 5},
        {94, 27, 18, 6, 94, 33, 22, 17, 98, 50, 14, 5},
        {0, 0, 12, 20, 12, 0, 15, 26, 27, 0, 14, 8},
        {0, 26, 7, 13, 7, 26, 25, 17, 64, 33, 15, 7},
        {31, 43, 18, 6, 27, 49, 22, 17, 31, 66, 14, 5},
        {94, 27, 18, 6, 94, 33, 22, 17, 98, 50, 14, 5},
        {8, 2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {68, 0, 11, 18, 80, 0, 14, 32, 70, 19, 8, 13},
        {67, 43, 27, 12, 0, 50, 27, 21, 0, 43, 20, 7},
        {75, 60, 15, 9, 49, 44, 18, 22, 67, 57, 8, 12},
        {95, 1, 15, 9, 110, 0, 18, 22, 102, 14, 8, 12},
        {0, 0, 10, 6, 0, 6, 10, 10, 10, 0, 16, 13, 25, 0, 16, 16, 41, 0, 16, 16, 57, 0, 16, 16, 73, 0, 16, 16, 89, 0, 16, 16},
        {0, 0, 10, 6, 0, 6, 10, 10, 10, 0, 16, 13, 25, 0, 16, 16, 41, 0, 16, 16, 57, 0, 16, 16, 73, 0, 16, 16, 89, 0, 16, 16},
        {0, 0, 10, 6, 0, 6, 10, 10, 10, 0, 16, 13, 25, 0, 16, 16, 41, 0, 16, 16, 57, 0, 16, 16, 73, 0, 16, 16, 89, 0, 16, 16},
        {0, 0, 10, 6, 0, 6, 10, 10, 10, 0, 16, 13, 25, 0, 16, 16, 41, 0, 16, 16, 57, 0, 16, 16, 73, 0, 16, 16, 89, 0, 16, 16},
        {0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6},
        {0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6},
        {0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6},
        {0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6}
    };
    /**
     * True while the hero overlaps a talker in the current frame. updateEnemies clears and sets it
     * before updatePlayer runs, and while it holds, useSkill turns an attack press into dialog.
     */
    public boolean heroBlocked = false;
    /**
     * Indexed by object type minus 40: [0] backgroundImages index, [1] and [2] source x and y, [3]
     * and [4] width and height, [5] how far the bottom-left anchor sits left of the object, [6]
     * how far it sits below it.
     */
    public static final short[][] mapObjectFrames = {
        {0, 0, 0, 48, 32, 16, 16},
        {1, 0, 0, 48, 17, 16, 16},
        {2, 0, 0, 66, 32, 25, 16},
        {3, 0, 0, 96, 61, 39, 32},
        {0, 0, 0, 0, 0},
        {4, 0, 0, 57, 24, 29, 16},
        {5, 0, 0, 32, 16, 16, 16},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}
    };
    /**
     * Sprite column cycle for wandering enemies: columns 0, 1, 0, 2.
     */
    public final short[] animOffsets = {0, 1, 0, 2};
    // 各敌人的攻击伤害
    public static final short[][] enemyStats = {{2}, {6}, {4}, {4}, {5}, {7}, {8}};
    /**
     * Countdown for the level-up ring effect. checkLevelUp sets it to 7 and drawFlameEffect lowers
     * it by one each frame.
     */
    public short flameTimer = 0;
    /**
     * Each method begins by comparing one of these with the matching GuardTable.values entry. When
     * they differ it returns straight away, giving 0, false or nothing, so every seed must equal
     * its entry for that method to act.
     */
    public static int guardSeed0 = 58513;
    public static int guardSeed1 = 27017;
    public static int guardSeed2 = 22618;
    public static int guardSeed3 = 43938;
    public static int guardSeed4 = 50436;
    public static int guardSeed5 = 18349;
    public static int guardSeed6 = 22618;
    public static int guardSeed7 = 28100;

    /**
     * Sets up the fixed 240×320 layout, restores saved state and the sound setting, prepares the
     * music, then starts the frame thread. Splash timing is set 1.5 s ahead, so drawSplash keeps
     * its two logos up until about 2.5 s and 3.5 s after construction.
     */
    public GameCanvas() {
        stage = 9;
        running = true;
        lastKeyCode = 8888;
        splashStartTime = System.currentTimeMillis() + 1500L;
        screenWidth = 240;
        screenHeight = 320;
        tilesDown = screenHeight / 16;
        tilesAcross = screenWidth / 16;
        // loadGame runs before soundEnabled is computed, so the saved soundOff decides it. With no
        // record, every field keeps its default.
        loadGame();
        initMusic();
        if (soundOff == 0) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
        }
        // The thread begins painting at once, and run() resets screenState and subState to the
        // splash.
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
     * All per-frame game logic runs inside this call as well as drawing, because each screen
     * method reads input and updates state while it draws.
     */
    protected void paint(Graphics g) {
        if (guardSeed7 != GuardTable.values[7]) {
            return;
        }

        setGameFont(g);
        drawScreen(g);
    }

    /**
     * Frame loop: request a repaint that completes before returning, then sleep so that frames
     * start about 80 ms apart.
     */
    public void run() {
        if (guardSeed1 != GuardTable.values[1]) {
            return;
        }

        // Starts at the splash screen (0) with sub-state 0.
        screenState = 0;
        subState = 0;
        while (running) {
            try {
                requestRedraw();
                // Example: if 30 ms passed since the last wake-up, sleep 50 ms. If 95 ms passed,
                // the result is negative and the loop sleeps 15 ms. On the first pass
                // lastFrameTime is 0, so it also sleeps 15 ms.
                frameSleepMs = 80L - (System.currentTimeMillis() - lastFrameTime);
                if (frameSleepMs <= 0L) {
                    frameSleepMs = 15L;
                }
                Thread.sleep(frameSleepMs);
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached once running is cleared. It ends the application through the MIDlet's instance.
        if (HellAres.instance != null) {
            HellAres.instance.destroyApp(true);
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so each loop pass finishes one whole
     * update and draw before it sleeps.
     */
    private void requestRedraw() {
        if (guardSeed5 != GuardTable.values[5]) {
            return;
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Dispatches on screenState. Value 3 and any unlisted value draw nothing.
     */
    private void drawScreen(Graphics g) {
        if (guardSeed4 != GuardTable.values[4]) {
            return;
        }

        switch (screenState) {
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawMainScreen(g);
                break;
            case 2:
                drawPlayScreen(g);
                break;
            case 4:
                drawStoryScreen(g);
                break;
            case 5:
                drawIntroScreen(g);
                break;
            case 6:
                drawLevelClearScreen(g);
                break;
            default:
                break;
        }
    }

    public void showNotify() {
        if (guardSeed5 != GuardTable.values[5]) {
            return;
        }
    }

    /**
     * Called when the canvas leaves the screen. Music stops, held directions are cleared so the
     * hero does not keep walking, and a game in progress drops to the pause menu.
     */
    public void hideNotify() {
        if (guardSeed2 != GuardTable.values[2]) {
            return;
        }

        stopMusic();
        keyMask = 0;
        if (screenState == 2) {
            subState = 1;
        }
    }

    /**
     * Presses are ignored while subState is 5, so input during the full-screen spell flash is
     * dropped.
     */
    protected void keyPressed(int keyCode) {
        if (guardSeed6 != GuardTable.values[6]) {
            return;
        }

        if (subState != 5) {
            setKeyState(mapKeyCode(keyCode), true);
        }
    }

    /**
     * Releases of -6 and -7 are skipped because setKeyState's release path would reset lastKeyCode
     * to 8888. Skipping them keeps those soft-key presses pending until a screen consumes them.
     */
    protected void keyReleased(int keyCode) {
        if (guardSeed6 != GuardTable.values[6]) {
            return;
        }

        if (keyCode != -6 && keyCode != -7) {
            setKeyState(mapKeyCode(keyCode), false);
        }
    }

    /**
     * Maps a key code to the bit that setKeyState tracks, or 0 when the key has none. Game actions
     * for the four directions are tried first, then number keys map directly. Codes ±20, ±21 and
     * ±22 are rewritten in lastKeyCode to -5, -6 and -7, so screens test one set of soft-key
     * values.
     */
    private int mapKeyCode(int keyCode) {
        if (guardSeed2 != GuardTable.values[2]) {
            return 0;
        }

        // Recorded before the switch so menus that read raw codes (such as KEY_NUM5) still see
        // them when no bit is returned.
        lastKeyCode = keyCode;
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 16;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.DOWN:
                return 32;
            default:
                switch (keyCode) {
                    case -22:
                    case 22:
                        lastKeyCode = -7;
                        break;
                    case -21:
                    case 21:
                        lastKeyCode = -6;
                        break;
                    case -20:
                    case 20:
                        lastKeyCode = -5;
                        break;
                    case Canvas.KEY_STAR:
                        return 512;
                    case Canvas.KEY_NUM0:
                        return 256;
                    case Canvas.KEY_NUM2:
                        return 16;
                    case Canvas.KEY_NUM3:
                        return 1024;
                    case Canvas.KEY_NUM4:
                        return 4;
                    case Canvas.KEY_NUM5:
                        return 64;
                    case Canvas.KEY_NUM6:
                        return 8;
                    case Canvas.KEY_NUM8:
                        return 32;
                    case Canvas.KEY_NUM9:
                        return 128;
                    default:
                        break;
                }
                return 0;
        }
    }

    /**
     * A press sets, and a release clears, the key's bit in the mask for its group. Only direction
     * presses overwrite lastKeyCode, with the bit value, which is why menus test 16 and 32 for up
     * and down. Any release sets lastKeyCode to 8888.
     */
    private void setKeyState(int keyCode, boolean pressed) {
        if (guardSeed0 != GuardTable.values[0]) {
            return;
        }

        if (pressed) {
            if (keyCode == 16 || keyCode == 32 || keyCode == 4 || keyCode == 8) {
                keyMask |= keyCode;
                lastKeyCode = keyCode;
                // 双击方向键进入奔跑
                doubleTapTimer += 5;
                if (doubleTapTimer > 5) {
                    heroRunning = true;
                    doubleTapTimer = 0;
                }
            }
            if (keyCode == 64 || keyCode == 128) {
                keyMaskSecondary |= keyCode;
            }
            if (keyCode == 256 || keyCode == 1024) {
                keyMaskTertiary |= keyCode;
            }
        } else {
            if (keyCode == 16 || keyCode == 32 || keyCode == 4 || keyCode == 8) {
                keyMask &= ~keyCode;
                // Releasing any direction ends running, so a run lasts only while the second press
                // is held.
                heroRunning = false;
            }
            if (keyCode == 64 || keyCode == 128) {
                keyMaskSecondary &= ~keyCode;
            }
            if (keyCode == 256 || keyCode == 1024) {
                keyMaskTertiary &= ~keyCode;
            }
            lastKeyCode = 8888;
        }
    }

    /**
     * Draws one page of a long text and handles its paging keys. It returns 1 once -7 is pressed,
     * after resetting the page to 0, and returns 0 otherwise. Pages hold ten lines of up to ten
     * characters, the rule drawWrappedText also uses when drawing them.
     */
    private byte drawTextPage(Graphics g, String text) {
        if (guardSeed5 != GuardTable.values[5]) {
            return 0;
        }

        try {
            // Loaded lazily because a caller may have released them. A failed load leaves null,
            // and the empty catch lets drawing continue.
            if (titleHeadingImage == null) {
                titleHeadingImage = Image.createImage("/titleheading.png");
            }
            if (titleImage == null) {
                titleImage = Image.createImage("/title.png");
            }
        } catch (Exception ex) {
        }
        int yBase = 120;
        g.setColor(0x000000);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Reference comparison on purpose: the opening and defeat texts are drawn without the
        // title art, and they are identified by being these exact field objects.
        if (text != openingText && text != defeatText) {
            g.drawImage(titleHeadingImage, screenWidth >> 1, 50, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(titleImage, 30, yBase + 90, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x37A5);
        g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
        // Every sixth frame the inner border takes the lighter colour for that one frame, which
        // makes it blink.
        if (frameTicker++ % 6 == 1) {
            frameTicker = 0;
            g.setColor(0x6BF0);
        }
        g.drawRect(3, 3, screenWidth - 6, screenHeight - 6);
        int lineLimit = 10;
        int textY = 66;
        int textX = 7;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        int lineCount = 0;
        int charsOnLine = 0;
        int pos = 0;
        // 跳过前面各页的文字
        while (pos < text.length() && lineCount / lineLimit < textPageIndex) {
            // '&' restarts the character count without ending the line, and is itself counted as
            // the first character.
            if (text.charAt(pos) == '&') {
                charsOnLine = 0;
            }
            charsOnLine++;
            if (charsOnLine >= 10 || text.charAt(pos) == '\n') {
                lineCount++;
                charsOnLine = 0;
            }
            pos++;
        }
        if (pos < text.length()) {
            drawWrappedText(g, text, textX, textY, pos, lineLimit, 10);
        } else {
            textPageIndex--;
        }
        if (text != openingText && text != defeatText) {
            if (text == aboutText) {
                g.drawString("返回", screenWidth - 3, screenHeight - 8, Graphics.BASELINE | Graphics.RIGHT);
            } else {
                g.drawString("返回", screenWidth - 3, screenHeight - 8, Graphics.BASELINE | Graphics.RIGHT);
                g.drawString("下页(左软键)", screenWidth >> 1, screenHeight - 8, Graphics.BASELINE | Graphics.HCENTER);
            }
        } else {
            g.drawString("确定", screenWidth - 3, screenHeight - 8, Graphics.BASELINE | Graphics.RIGHT);
        }
        // -7 closes the text. -6, down (32) or key 5 turns forward only while text remains, and up
        // (16) goes back. The key is consumed afterwards in every case.
        switch (lastKeyCode) {
            case -7:
                textPageIndex = 0;
                lastKeyCode = 8888;
                return 1;
            case -6:
            case 32:
            case Canvas.KEY_NUM5:
                if (pos < text.length()) {
                    textPageIndex++;
                }
                break;
            case 16:
                if (textPageIndex > 0) {
                    textPageIndex--;
                }
                break;
            default:
                break;
        }
        lastKeyCode = 8888;
        return 0;
    }

    private void setGameFont(Graphics g) {
        if (guardSeed4 != GuardTable.values[4]) {
            return;
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * Draws text from a horizontal glyph strip. Each character is clipped to its own cell, and the
     * strip is shifted so that the cell for that character shows through. The strip starts at '0',
     * since code c shifts it by (c - 48) cells.
     */
    private void drawBitmapText(Graphics g, int fontType, String text, int startX, int startY) {
        if (guardSeed0 != GuardTable.values[0]) {
            return;
        }

        if (fontType == 1) {
            charWidth = 6;
        } else {
            charWidth = 8;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int k = 0; k < text.length(); k++) {
            int c = text.charAt(k);
            int x = k * (charWidth + charSpacing) + startX;
            int y = startY;
            // Example for font type 1 (6 px cells): '2' gives idx 18, so the strip moves left by
            // (18 - 16) × 6 = 12 px and glyph cell 2 lands in the clip.
            int idx = c - 32;
            if (fontType == 0) {
                g.setClip(x, y, charWidth, fontImage.getHeight());
                g.drawImage(fontImage, x - (idx - 16) * charWidth, y, Graphics.TOP | Graphics.LEFT);
            }
            if (fontType == 1) {
                g.setClip(x, y, charWidth, numberFontImage.getHeight());
                g.drawImage(numberFontImage, x - (idx - 16) * charWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the caller's clip, which the loop changed for each character.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawWrappedText(Graphics g, String text, int x, int startY, int startIndex, int maxLines, int maxChars) {
        if (guardSeed2 != GuardTable.values[2]) {
            return;
        }

        String currentLine = "";
        int lineCount = 0;
        int charsOnLine = 0;
        for (int i = startIndex; i < text.length() && lineCount < maxLines; i++) {
            if (text.charAt(i) != '\n') {
                currentLine += text.charAt(i);
            }
            charsOnLine++;
            if (charsOnLine >= maxChars || text.charAt(i) == '\n' || i >= text.length() - 1) {
                g.drawString(currentLine, screenWidth >> 1, startY + lineCount * 22, Graphics.TOP | Graphics.HCENTER);
                lineCount++;
                charsOnLine = 0;
                currentLine = "";
            }
        }
    }

    /**
     * Draws the width x height region at (srcX, srcY) of img so that its anchor point falls on (x,
     * y). The anchor pairs one vertical and one horizontal Graphics flag. Other values draw
     * nothing. The caller's clip is restored afterwards.
     */
    private void drawImageAligned(Graphics g, int x, int y, Image img, int srcX, int srcY, int width, int height, int anchor) {
        if (guardSeed7 != GuardTable.values[7]) {
            return;
        }

        int[] savedClip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};

        switch (anchor) {
            case Graphics.HCENTER | Graphics.VCENTER:
                g.setClip(x - width / 2, y - height / 2, width, height);
                g.drawImage(img, x - srcX - width / 2, y - srcY - height / 2, Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.LEFT | Graphics.VCENTER:
                g.setClip(x, y - height / 2, width, height);
                g.drawImage(img, x - srcX, y - srcY - height / 2, Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.RIGHT | Graphics.VCENTER:
                g.setClip(x - width, y - height / 2, width, height);
                g.drawImage(img, x - srcX - width, y - srcY - height / 2, Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.TOP | Graphics.HCENTER:
                g.setClip(x - width / 2, y, width, height);
                g.drawImage(img, x - srcX - width / 2, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            // Example: TOP|LEFT at (50, 60) with source (16, 0) and size 20×32 sets the clip to
            // (50, 60, 20, 32) and draws the whole image at (34, 60), so source pixel (16, 0)
            // lands on (50, 60).
            case Graphics.TOP | Graphics.LEFT:
                g.setClip(x, y, width, height);
                g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.TOP | Graphics.RIGHT:
                g.setClip(x - width, y, width, height);
                g.drawImage(img, x - srcX - width, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                g.setClip(x - width / 2, y - height, width, height);
                g.drawImage(img, x - srcX - width / 2, y - srcY - height, Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                g.setClip(x, y - height, width, height);
                g.drawImage(img, x - srcX, y - srcY - height, Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                g.setClip(x - width, y - height, width, height);
                g.drawImage(img, x - srcX - width, y - srcY - height, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }

        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /**
     * Resets the clip first, so the fill covers the whole screen whatever clip an earlier draw
     * left.
     */
    private void fillScreen(Graphics g, int color) {
        if (guardSeed5 != GuardTable.values[5]) {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Writes the save record as 22 big-endian shorts, then 10 dialog-progress bytes, then 12x4
     * skill-table bytes, 102 bytes in all. loadGame must read the fields in exactly this order.
     */
    public void saveGame() {
        if (guardSeed4 != GuardTable.values[4]) {
            return;
        }

        // Set before writing, so the stored record carries saveStatus 1 and a later loadGame can
        // tell the continue entry that a save exists.
        saveStatus = 1;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeShort(killCount);
            dataStream.writeShort(maxHp);
            dataStream.writeShort(maxMp);
            dataStream.writeShort(maxEnergy);
            dataStream.writeShort(hp);
            dataStream.writeShort(mp);
            dataStream.writeShort(energy);
            dataStream.writeShort(skillPoints);
            dataStream.writeShort(playerLevel);
            dataStream.writeShort(attackPower);
            dataStream.writeShort(defense);
            // 存档药水
            dataStream.writeShort(healPotions);
            dataStream.writeShort(goldCoins);
            dataStream.writeShort(stage);
            dataStream.writeShort(cameraX);
            dataStream.writeShort(cameraY);
            dataStream.writeShort(heroX);
            dataStream.writeShort(heroY);
            dataStream.writeShort(equippedSkills[0]);
            dataStream.writeShort(equippedSkills[1]);
            dataStream.writeShort(saveStatus);
            dataStream.writeShort(soundOff);

            // writeByte keeps only the low 8 bits, so dialog progress and skill levels must stay
            // within -128..127 to survive a save.
            for (rowIndex = 0; rowIndex <= 9; rowIndex++) {
                dataStream.writeByte(dialogProgress[rowIndex]);
            }
            for (int i = 0; i < 12; i++) {
                for (int j = 0; j < 4; j++) {
                    dataStream.writeByte(skillTable[i][j]);
                }
            }
            byte[] saveData = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
            // Opens the store named "ha", creating it if needed. The first save adds the record,
            // which gets id 1 in a new store, and later saves overwrite id 1.
            RecordStore recordStore = RecordStore.openRecordStore("ha", true);
            if (recordStore.getNumRecords() <= 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
            recordStore.closeRecordStore();
            dataStream = null;
            byteStream = null;
            recordStore = null;
            saveData = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the record written by saveGame back into the fields in the same order. It returns 1
     * after reading and 0 when the store holds no records, in which case the fields keep their
     * values. It also returns 1 when reading throws, and fields read before the failure keep their
     * new values.
     */
    public byte loadGame() {
        if (guardSeed7 != GuardTable.values[7]) {
            return 0;
        }

        try {
            // The store is created empty when missing, so a first run reaches the no-record branch
            // rather than an exception.
            RecordStore recordStore = RecordStore.openRecordStore("ha", true);
            if (recordStore.getNumRecords() > 0) {
                // Record id 1 is the record saveGame writes.
                byte[] saveData = recordStore.getRecord(1);
                recordStore.closeRecordStore();
                ByteArrayInputStream byteStream = new ByteArrayInputStream(saveData);
                DataInputStream dataStream = new DataInputStream(byteStream);
                killCount = dataStream.readShort();
                maxHp = dataStream.readShort();
                maxMp = dataStream.readShort();
                maxEnergy = dataStream.readShort();
                hp = dataStream.readShort();
                mp = dataStream.readShort();
                energy = dataStream.readShort();
                skillPoints = dataStream.readShort();
                playerLevel = dataStream.readShort();
                attackPower = dataStream.readShort();
                defense = dataStream.readShort();
                healPotions = dataStream.readShort();
                goldCoins = dataStream.readShort();
                stage = dataStream.readShort();
                cameraX = dataStream.readShort();
                cameraY = dataStream.readShort();
                heroX = dataStream.readShort();
                heroY = dataStream.readShort();
                equippedSkills[0] = dataStream.readShort();
                equippedSkills[1] = dataStream.readShort();
                saveStatus = dataStream.readShort();
                soundOff = dataStream.readShort();

                for (rowIndex = 0; rowIndex <= 9; rowIndex++) {
                    dialogProgress[rowIndex] = dataStream.readByte();
                }
                for (int i = 0; i < 12; i++) {
                    for (int j = 0; j < 4; j++) {
                        skillTable[i][j] = dataStream.readByte();
                    }
                }
                soundOff = dataStream.readByte();
                dataStream.close();
                byteStream.close();
                saveData = null;
                recordStore = null;
                dataStream = null;
                byteStream = null;
                System.gc();
                return 1;
            }
            recordStore.closeRecordStore();
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Strict overlap test of two boxes, each given as x, y, width, height. Boxes that only share
     * an edge do not overlap, e.g. (0, 0, 10, 10) and (10, 0, 5, 5). With zero width and height,
     * the first box is a point that must lie strictly inside the second.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (guardSeed6 != GuardTable.values[6]) {
            return false;
        }

        if ((x1 + w1 > x2) && (x1 < x2 + w2) && (y1 < y2 + h2) && (y1 + h1 > y2)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the looping MIDI player once. realize and prefetch load it up front, so playMusic's
     * start() does not have to, and a loop count of -1 repeats without end. On failure bgmPlayer
     * stays null, and playMusic and stopMusic swallow the resulting exception.
     */
    public void initMusic() {
        if (guardSeed2 != GuardTable.values[2]) {
            return;
        }

        try {
            bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/1136174440.mid"), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            bgmPlayer.setLoopCount(-1);
        } catch (Exception exception) {
        }
    }

    /**
     * Called on every play frame. start() on a player that is already playing has no further
     * effect, so this restarts music after a pause or menu and otherwise does nothing.
     */
    public void playMusic() {
        if (guardSeed6 != GuardTable.values[6]) {
            return;
        }

        if (soundEnabled) {
            try {
                bgmPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    public void stopMusic() {
        if (guardSeed3 != GuardTable.values[3]) {
            return;
        }

        try {
            bgmPlayer.stop();
        } catch (Exception exception) {
        }
    }

    /**
     * Shows two centred logos in turn on white, each loaded on first use and dropped when its time
     * ends. It then hands over to the main menu's name screen (subState -1). The first logo lasts
     * until splashStartTime + 1 s, the second until + 2 s.
     */
    private void drawSplash(Graphics g) {
        if (guardSeed5 != GuardTable.values[5]) {
            return;
        }

        switch (subState) {
            case 0:
                if (System.currentTimeMillis() < splashStartTime + 1000L) {
                    if (splashImage == null) {
                        try {
                            System.gc();
                            splashImage = Image.createImage("/logo1.png");
                        } catch (Exception e) {
                        }
                    }
                    try {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // Centers the logo.
                        g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1, (screenHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                    }
                } else {
                    // Clearing splashImage lets case 1 load the second logo into the same field.
                    splashImage = null;
                    System.gc();
                    subState++;
                }
                break;
            case 1:
                if (System.currentTimeMillis() < splashStartTime + 2000L) {
                    if (splashImage == null) {
                        try {
                            System.gc();
                            splashImage = Image.createImage("/logo2.png");
                        } catch (Exception e) {
                        }
                    }
                    try {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1, (screenHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                    }
                } else {
                    splashImage = null;
                    System.gc();
                    subState++;
                }
                break;
            case 2:
                try {
                    splashImage = null;
                    System.gc();
                    screenState = 1;
                    subState = -1;
                    menuCursor = 0;
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the play-screen images in one try block. If one file fails, the loads after it do not
     * run and the exception is only printed.
     */
    private void loadImages() {
        if (guardSeed2 != GuardTable.values[2]) {
            return;
        }

        try {
            numberFontImage = Image.createImage("/num.png");
            heroImage = Image.createImage("/hero.png");
            bloodBarImage = Image.createImage("/bloodbar.png");
            hudIconImage = Image.createImage("/105.png");
            heroFaceImages[0] = Image.createImage("/p1.png");
            heroFaceImages[1] = Image.createImage("/p2.png");
            armImage = Image.createImage("/arm.png");
            bulletImages[0] = Image.createImage("/bullet0.png");
            bulletImages[1] = Image.createImage("/bullet1.png");
            explosionImages[0] = Image.createImage("/explode0.png");
            explosionImages[1] = Image.createImage("/explode1.png");
            explosionImages[2] = Image.createImage("/death.png");
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Main menu flow. subState -1 shows the name image briefly, 0 is the menu, and choosing row n
     * sets subState n + 1: 1 new game, 2 continue, 3 help text, 4 about text, 5 exit. subState 6
     * is a sound toggle. Each case runs every frame until it changes subState or screenState.
     */
    private void drawMainScreen(Graphics g) {
        if (guardSeed3 != GuardTable.values[3]) {
            return;
        }

        int itemCount = mainMenuItems.length;
        switch (subState) {
            case -1:
                if (nameImage == null) {
                    try {
                        nameImage = Image.createImage("/name.png");
                    } catch (Exception e) {
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(nameImage, 0, 0, 0);
                // frameTicker is shared, so the wait ends when it passes 20 from wherever it
                // stood. Starting from 0, that takes 22 frames, under two seconds.
                if (frameTicker++ > 20) {
                    frameTicker = 0;
                    subState = 0;
                    lastKeyCode = 8888;
                }
                break;
            case 0: {
                try {
                    if (titleHeadingImage == null) {
                        titleHeadingImage = Image.createImage("/titleheading.png");
                    }
                    if (titleImage == null) {
                        titleImage = Image.createImage("/title.png");
                    }
                    if (cursorImage == null) {
                        cursorImage = Image.createImage("/111.png");
                    }
                } catch (Exception ex) {
                }
                g.setColor(0x000000);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(titleHeadingImage, screenWidth >> 1, 50, Graphics.HCENTER | Graphics.VCENTER);
                int yBase = 120;
                int cursorXPos = 60;
                g.setColor(0xffffff);
                g.drawImage(titleImage, 30, yBase + 90, Graphics.TOP | Graphics.LEFT);
                g.drawString("主菜单", screenWidth >> 1, yBase, Graphics.TOP | Graphics.HCENTER);
                g.drawString("确定", 3, screenHeight - 8, Graphics.BASELINE | Graphics.LEFT);
                // Rows are 20 px apart from y 150. The selected row is white with the cursor icon
                // at x 60, and the others are grey.
                for (int i = 0; i < mainMenuItems.length; i++) {
                    if (i == menuCursor) {
                        g.setColor(0xffffff);
                        g.drawImage(cursorImage, cursorXPos, yBase + 30 + 20 * i, 0);
                    } else {
                        g.setColor(0x7A7979);
                    }
                    g.drawString(mainMenuItems[i], screenWidth >> 1, yBase + 20 * i + 30, Graphics.TOP | Graphics.HCENTER);
                }
                g.setColor(0x37A5);
                g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
                if (frameTicker++ % 6 == 1) {
                    g.setColor(0x6BF0);
                    frameTicker = 0;
                }
                g.drawRect(3, 3, screenWidth - 6, screenHeight - 6);
                switch (lastKeyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Row n becomes subState n + 1, so row 1 (continue) gives 2.
                        subState = menuCursor + 1;
                        lastKeyCode = 8888;
                        break;
                    case 16:
                        // Selection wraps: up from row 0 gives (-1 + 5) % 5 = 4, and down from row
                        // 4 gives 5 % 5 = 0.
                        menuCursor = (byte) ((--menuCursor + itemCount) % itemCount);
                        lastKeyCode = 8888;
                        break;
                    case 32:
                        menuCursor = (byte) (++menuCursor % itemCount);
                        lastKeyCode = 8888;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1:
                // New game frees the menu images and loads the play images, then shows the opening
                // text (screenState 5). drawIntroScreen then sets the starting stats.
                releaseImages();
                stopMusic();
                titleImage = null;
                splashImage = null;
                System.gc();
                loadImages();
                screenState = 5;
                subState = 0;
                lastKeyCode = 8888;
                break;
            case 2: {
                // loadGame fills saveStatus, and 0 means no record was read. The no-save notice is
                // then drawn every frame until -7 returns to the menu.
                loadGame();
                if (saveStatus == 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0x37A5);
                    g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
                    if (frameTicker++ % 6 == 1) {
                        frameTicker = 0;
                        g.setColor(0x6BF0);
                    }
                    g.drawRect(3, 3, screenWidth - 6, screenHeight - 6);
                    g.setColor(0xff, 0xff, 0xff);
                    g.drawString("没有存档", screenWidth / 3, screenHeight / 3, 0);
                    g.drawString("返回", screenWidth - 3, screenHeight - 8, Graphics.BASELINE | Graphics.RIGHT);
                    if (lastKeyCode == -7) {
                        screenState = 1;
                        subState = 0;
                        lastKeyCode = 8888;
                    }
                    break;
                }
                stopMusic();
                titleImage = null;
                splashImage = null;
                System.gc();
                try {
                    mapImage = Image.createImage("/map0.png");
                    backgroundImages[0] = Image.createImage("/back00.png");
                    backgroundImages[1] = Image.createImage("/back01.png");
                    if (numberFontImage == null) {
                        numberFontImage = Image.createImage("/num.png");
                    }
                    if (heroImage == null) {
                        heroImage = Image.createImage("/hero.png");
                    }
                    if (bloodBarImage == null) {
                        bloodBarImage = Image.createImage("/bloodbar.png");
                    }
                    if (hudIconImage == null) {
                        hudIconImage = Image.createImage("/105.png");
                    }
                    if (heroFaceImages[0] == null) {
                        heroFaceImages[0] = Image.createImage("/p1.png");
                    }
                    if (heroFaceImages[1] == null) {
                        heroFaceImages[1] = Image.createImage("/p2.png");
                    }
                    if (armImage == null) {
                        armImage = Image.createImage("/arm.png");
                    }
                    for (int i = 0; i < 3; i++) {
                        if (bulletImages[i] == null) {
                            bulletImages[0] = Image.createImage("/bullet0.png");
                            bulletImages[1] = Image.createImage("/bullet1.png");
                        }
                        if (explosionImages[i] == null) {
                            explosionImages[0] = Image.createImage("/explode0.png");
                            explosionImages[1] = Image.createImage("/explode1.png");
                            explosionImages[2] = Image.createImage("/death.png");
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                }
                // Defaults are set first and the skill table cleared, then loadLevel uses the
                // stage read from the save. The final loadGame replaces these defaults with the
                // saved values.
                actionCounter = 0;
                startCol = 0;
                cameraX = 0;
                moveSpeed = 1;
                playerLevel = 1;
                killCount = 0;
                hp = 100;
                mp = 50;
                energy = 100;
                maxHp = 95;
                maxMp = 50;
                maxEnergy = 50;
                attackPower = 5;
                defense = 1;
                goldCoins = 0;
                actionCounter = 0;
                moveSpeed = 1;
                for (int i = 0; i <= 9; i++) {
                    dialogProgress[i] = 0;
                }
                for (int i = 0; i < 12; i++) {
                    for (int j = 0; j < 4; j++) {
                        skillTable[i][j] = 0;
                    }
                }
                //默认技能
                skillTable[0][0] = 1;
                skillTable[4][0] = 1;
                skillTable[8][0] = 1;
                mapImage = null;
                loadLevel(stage);
                heroX = 120;
                heroY = 160;
                resetLevelState();
                screenState = 2;
                subState = 0;
                // Must come after resetLevelState, which moves heroY and cameraY. Reading the save
                // last puts the hero and camera back where they were saved.
                loadGame();
                break;
            }
            case 3:
                if (drawTextPage(g, introText) != 0) {
                    subState = 0;
                }
                break;
            case 4:
                if (drawTextPage(g, aboutText) != 0) {
                    subState = 0;
                }
                break;
            case 5:
                // Exit: clearing running makes run() leave its loop and destroy the application.
                stopMusic();
                running = false;
                break;
            // Sound screen for the main menu. It shows the state and toggles soundEnabled with -7
            // returning to the menu and -6 toggling; this version does not change soundOff or
            // save.
            case 6:
                //声音
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                setGameFont(g);
                g.setColor(0xffffff);
                g.drawString("更改", 2, screenHeight - 8, Graphics.BASELINE | Graphics.LEFT);
                g.drawString("返回", screenWidth - 2, screenHeight - 8, Graphics.BASELINE | Graphics.RIGHT);
                g.drawString("声音：", 96, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                if (soundEnabled) {
                    g.drawString("开 ", 144, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    // stopMusic runs every frame while sound is off, so the player stays stopped.
                    stopMusic();
                    g.drawString("关 ", 144, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
                switch (lastKeyCode) {
                    case -7:
                        screenState = 1;
                        subState = 0;
                        lastKeyCode = 8888;
                        break;
                    case -6:
                        soundEnabled = !soundEnabled;
                        lastKeyCode = 8888;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pause menu: resume, save and return to the main menu, or sound settings.
     */
    private void drawPauseScreen(Graphics g) {
        if (guardSeed7 != GuardTable.values[7]) {
            return;
        }

        int itemCount = pauseMenuItems.length;
        fillScreen(g, 0x000000);
        g.setColor(0x37A5);
        g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
        if (frameTicker++ % 6 == 1) {
            g.setColor(0x6BF0);
            frameTicker = 0;
        }
        g.drawRect(3, 3, screenWidth - 6, screenHeight - 6);
        g.setColor(0x7A7979);
        g.drawString("游戏暂停", screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("确定", 3, screenHeight - 8, Graphics.BASELINE | Graphics.LEFT);
        for (rowIndex = 0; rowIndex < itemCount; rowIndex++) {
            g.setColor(0x7A7979);
            if (rowIndex == pauseCursor) {
                g.setColor(0xffffff);
            }
            g.drawString(pauseMenuItems[rowIndex], screenWidth >> 1, 98 + rowIndex * 22, Graphics.TOP | Graphics.HCENTER);
        }
        // -7 resumes. -6, -5 or key 5 act on the selected row: 0 resume, 1 save and go to the main
        // menu, 2 open the in-game sound screen (subState 6). The selection branches consume the
        // key and return early.
        switch (lastKeyCode) {
            case -7:
                subState = 0;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (pauseCursor) {
                    case 0:
                        subState = 0;
                        lastKeyCode = 8888;
                        return;
                    case 1:
                        menuIconImages[0] = null;
                        menuIconImages[1] = null;
                        menuIconImages[2] = null;
                        System.gc();
                        // The menu icons are released before saving. saveGame writes the whole
                        // current state, including level, stats and hero position.
                        saveGame();
                        screenState = 1;
                        subState = 0;
                        lastKeyCode = 8888;
                        return;
                    case 2:
                        subState = 6;
                        lastKeyCode = 8888;
                        return;
                    default:
                        lastKeyCode = 8888;
                        return;
                }
            case 16:
                pauseCursor = (byte) ((--pauseCursor + itemCount) % itemCount);
                break;
            case 32:
                pauseCursor = (byte) (++pauseCursor % itemCount);
                break;
            default:
                break;
        }
        lastKeyCode = 8888;
    }

    /**
     * Prepares a freshly loaded level. It clears the live flag of every enemy, bullet, effect and
     * object slot; the other slot values are overwritten on spawn. A hero above y 96 is placed
     * near the bottom (heroY 272, cameraY 32), otherwise near the top (heroY 32, cameraY 0). heroX
     * and cameraX are left to the caller.
     */
    private void resetLevelState() {
        if (guardSeed4 != GuardTable.values[4]) {
            return;
        }

        tileFrame = 0;
        tileIndex = 0;
        startRow = 0;
        cameraY = 0;
        effectOffsetX = 0;
        bulletWait = 0;
        spareTimer = 0;
        heroState = 0;
        if (heroY < 96) {
            heroY = 272;
            cameraY = 32;
        } else {
            heroY = 32;
            cameraY = 0;
        }
        for (int i = 0; i < 10; i++) {
            enemyData[i][0] = 0;
        }
        for (int i = 0; i < 100; i++) {
            bulletData[i][0] = 0;
        }
        for (int i = 0; i < 50; i++) {
            effectData[i][0] = 0;
            mapObjectData[i][0] = 0;
        }
    }

    /**
     * Shows the defeat text, reached through leaveStage(2) when hp runs out, and returns to the
     * main menu once drawTextPage reports -7.
     */
    private void drawStoryScreen(Graphics g) {
        if (guardSeed7 != GuardTable.values[7]) {
            return;
        }

        if (drawTextPage(g, defeatText) != 0) {
            screenState = 1;
            subState = 0;
            menuCursor = 0;
            lastKeyCode = 8888;
        }
    }

    /**
     * Shown after a boss dies. Below stage 19 it shows a continue message and -6 advances through
     * leaveStage(0). From stage 19 it shows the final message and -7 returns to the main menu.
     */
    private void drawLevelClearScreen(Graphics g) {
        if (guardSeed1 != GuardTable.values[1]) {
            return;
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (stage < 19) {
            g.setColor(0xff, 0xff, 0xff);
            if (stage < 6) {
                drawWrappedText(g, endingTexts[0], 3, 25, 0, 27, 1000);
            } else if (stage >= 6) {
                drawWrappedText(g, endingTexts[1], 3, 25, 0, 27, 1000);
            }
            g.drawString("继续", 2, screenHeight - 8, Graphics.BASELINE | Graphics.LEFT);

            if (lastKeyCode == -6) {
                leaveStage(0);
            }
            // These resets run on every frame the screen is drawn, including the frame that
            // handles -6. heroY 100 is not below 96, so resetLevelState places the hero at heroY
            // 32 with cameraY 0.
            cameraX = 0;
            heroX = 120;
            heroY = 100;
            resetLevelState();
            lastKeyCode = 8888;
        } else {
            g.setColor(0xff, 0xff, 0xff);
            drawWrappedText(g, endingTexts[2], 3, 25, 0, 27, 1000);
            g.drawString("退出", screenWidth, screenHeight - 8, Graphics.BASELINE | Graphics.RIGHT);

            if (lastKeyCode == -7) {
                screenState = 1;
                lastKeyCode = 8888;
            }
        }
    }

    private void drawIntroScreen(Graphics g) {
        if (guardSeed3 != GuardTable.values[3]) {
            return;
        }

        switch (subState) {
            case 0: {
                g.setColor(0x000000);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // drawTextPage returns 1 on -7. The opening screen's images are then dropped and
                // the game starts on the next frame.
                if (drawTextPage(g, openingText) != 0) {
                    titleImage = null;
                    titleHeadingImage = null;
                    cursorImage = null;
                    System.gc();
                    subState = 1;
                }
                switch (lastKeyCode) {
                    case -7:
                        if (introSkipped == 0) {
                            panelY = 176;
                            titleImage = null;
                            System.gc();
                            subState = 1;
                        }
                        lastKeyCode = 8888;
                        return;
                    default:
                        return;
                }
            }
            case 1:
                try {
                    backgroundImages[0] = Image.createImage("/back00.png");
                    backgroundImages[1] = Image.createImage("/back01.png");
                } catch (Exception ex) {
                    System.out.println(ex);
                }
                // New-game defaults: level 1, 100 hp, 50 mp, 50 energy and 10 skill points. Skills
                // 0 and 4, row 0 of each column, start at level 1, matching the rows
                // equippedSkills is set to.
                equippedSkills[0] = 0;
                equippedSkills[1] = 0;
                actionCounter = 0;
                startCol = 0;
                cameraX = 0;
                healPotions = 0;
                moveSpeed = 1;
                playerLevel = 1;
                killCount = 0;
                hp = 100;
                mp = 50;
                energy = 50;
                skillPoints = 10;
                maxHp = 100;
                maxMp = 50;
                maxEnergy = 50;
                attackPower = 5;
                defense = 1;
                heroX = 120;
                heroY = 160;
                goldCoins = 0;
                actionCounter = 0;
                moveSpeed = 1;
                stage = 0;
                for (int i = 0; i <= 9; i++) {
                    dialogProgress[i] = 0;
                }
                for (int i = 0; i < 12; i++) {
                    for (int j = 0; j < 4; j++) {
                        skillTable[i][j] = 0;
                    }
                }
                //默认技能
                skillTable[0][0] = 1;
                skillTable[4][0] = 1;
                skillTable[8][0] = 1;
                loadLevel(stage);
                resetLevelState();
                screenState = 2;
                subState = 0;
                break;
            case 2:
                actionCounter = 0;
                startCol = 0;
                cameraX = 0;
                moveSpeed = 1;
                hp = maxHp;
                mp = maxMp;
                energy = maxEnergy;
                heroX = 120;
                heroY = 160;
                goldCoins = 0;
                actionCounter = 0;
                moveSpeed = 1;
                // Section starts: stages up to 5 restart at 0, stages 6 to 12 at 6, and stages
                // above 13 at 12. Stage 13 matches no branch and is kept.
                if (stage <= 5) {
                    stage = 0;
                } else if (stage > 5 && stage < 13) {
                    stage = 6;
                } else if (stage > 13) {
                    stage = 12;
                }
                loadLevel(stage);
                resetLevelState();
                screenState = 2;
                subState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Action 0 advances one stage, or goes to the level-clear screen once stage reaches 20. Action
     * 1 goes back one stage, and action 2 ends the game with the defeat text. Advancing and going
     * back reload the map through loadLevel and reset the level before switching to play.
     */
    private void leaveStage(int actionType) {
        if (guardSeed3 != GuardTable.values[3]) {
            return;
        }

        switch (actionType) {
            case 0:
                if (stage < 20) {
                    stage++;
                    loadLevel(stage);
                    resetLevelState();
                    // Stage 15 starts with the view already scrolled 165 px down.
                    if (stage == 15) {
                        cameraY = 165;
                    }
                    screenState = 2;
                    subState = 0;
                    break;
                }
                menuIconImages[0] = null;
                menuIconImages[1] = null;
                menuIconImages[2] = null;
                System.gc();
                screenState = 6;
                subState = 0;
                break;

            case 1:
                stage--;
                loadLevel(stage);
                resetLevelState();
                screenState = 2;
                subState = 0;
                break;

            case 2:
                stopMusic();
                screenState = 4;
                subState = 0;
                break;

            default:
                break;
        }
    }

    /**
     * subState 0 is normal play, 1 the pause menu, 2 the skill panel, 3 dialog, 4 help text, 5 the
     * full-screen spell flash and 6 the sound setting.
     */
    private void drawPlayScreen(Graphics g) {
        if (guardSeed5 != GuardTable.values[5]) {
            return;
        }

        switch (subState) {
            case 0:
                if (doubleTapTimer > 0) {
                    doubleTapTimer--;
                }
                // Order matters here. Tiles draw and fire spawn events first. updateEnemies clears
                // and sets heroBlocked before updatePlayer reads it through useSkill. updatePlayer
                // may move the camera before drawMapObjects applies the shift it stored. drawHud
                // runs after updatePlayer, so the attack code sees key 9 before drawHud consumes
                // it. Later calls draw over earlier ones.
                playMusic();
                drawMapBackground(g);
                updateEnemies(g);
                updatePlayer(g);
                drawMapObjects(g);
                updateBullets(g);
                drawExplosions(g);
                drawHud(g);
                drawFlameEffect(g);

                switch (lastKeyCode) {
                    case -7:
                        pauseCursor = 0;
                        subState = 1;
                        lastKeyCode = 8888;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                stopMusic();
                drawPauseScreen(g);
                break;
            case 2:
                drawSkillPanel(g);
                break;
            case 3:
                if (stage < 5) {
                    // Every stage range draws the speaker's line at index
                    // dialogProgress[speakerIndex].
                    drawDialog(g, dialogLines[speakerIndex][dialogProgress[speakerIndex]]);
                    break;
                }
                if (5 <= stage && stage < 10) {
                    drawDialog(g, dialogLines[speakerIndex][dialogProgress[speakerIndex]]);
                    break;
                }
                if (10 <= stage && stage < 15) {
                    drawDialog(g, dialogLines[speakerIndex][dialogProgress[speakerIndex]]);
                    break;
                }
                if (15 <= stage && stage < 20) {
                    drawDialog(g, dialogLines[speakerIndex][dialogProgress[speakerIndex]]);
                }
                break;
            case 4:
                // Help text opened from play. -7 returns to the pause menu, and the screen is
                // cleared behind it.
                if (drawTextPage(g, introText) != 0) {
                    subState = 1;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;
            case 5: {
                // 全屏魔法：闪红并对所有敌人造成伤害
                int flashColor = 0x000000;
                // Timeline: the colour test sees flashTimer at 1 through 9 and then 0. Frames at
                // 2, 4, 6, 8 and the final 0 are red, the rest black, so ten frames end on red.
                // When the counter passes 8, every live enemy slot loses 10 hp once and play
                // resumes.
                if (flashTimer++ > 8) {
                    subState = 0;
                    flashTimer = 0;
                    for (int i = 0; i < 10; i++) {
                        if (enemyData[i][0] == 1) {
                            enemyData[i][4] -= 10;
                        }
                    }
                }
                if (flashTimer == 0 || flashTimer == 2 || flashTimer == 4 || flashTimer == 6 || flashTimer == 8) {
                    flashColor = 0xff0000;
                }
                fillScreen(g, flashColor);
                updateEnemies(g);
                updatePlayer(g);
                break;
            }
            case 6:
                //声音
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                setGameFont(g);
                g.setColor(0xffffff);
                g.drawString("更改", 2, screenHeight - 8, Graphics.BASELINE | Graphics.LEFT);
                g.drawString("返回", screenWidth - 2, screenHeight - 8, Graphics.BASELINE | Graphics.RIGHT);
                g.drawString("声音：", 96, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                if (soundEnabled) {
                    g.drawString("开 ", 144, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    stopMusic();
                    g.drawString("关 ", 144, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
                switch (lastKeyCode) {
                    case -7:
                        subState = 1;
                        lastKeyCode = 8888;
                        break;
                    // The in-game toggle also writes soundOff and calls saveGame, which stores the
                    // whole game state at this point along with the setting.
                    case -6:
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            soundOff = 1;
                        } else {
                            soundOff = 0;
                        }
                        saveGame();
                        lastKeyCode = 8888;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void updateDialogChoice() {
        if (guardSeed0 != GuardTable.values[0]) {
            return;
        }

        if (speakerIndex == 0) {
        }
        if (speakerIndex == 1) {
        }
    }

    /**
     * Draws a box across the screen at y = screenHeight - 160 and shows two lines of up to
     * wrapChars characters per page. Paging forward past the text closes the dialog. Example: a
     * four-character line fits on page 0. One press of key 5 sets the page to 1, the next frame's
     * skip loop reaches the end without completing two lines, and the dialog closes.
     */
    private void drawDialog(Graphics g, String text) {
        if (guardSeed1 != GuardTable.values[1]) {
            return;
        }

        int linesPerPage = 2;
        int boxY = screenHeight - 160;
        int boxHeight = 60;
        int boxWidth = screenWidth;
        int textX = 4;
        g.setClip(0, 0, screenWidth, screenHeight);
        setGameFont(g);
        g.setColor(0x000000);
        g.fillRect(0, boxY, boxWidth, boxHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(0, boxY, boxWidth - 1, boxHeight - 1);
        g.setClip(0, 0, screenWidth, screenHeight);
        int lineCount = 0;
        int charsOnLine = 0;
        int pos = 0;
        while (pos < text.length() && lineCount / linesPerPage < dialogLineIndex) {
            charsOnLine++;
            if (charsOnLine >= wrapChars || text.charAt(pos) == '\n') {
                lineCount++;
                charsOnLine = 0;
            }
            pos++;
        }
        g.setColor(0xFFFFFF);
        if (pos < text.length()) {
            drawWrappedText(g, text, textX, boxY + 5, pos, linesPerPage, wrapChars);
        } else {
            dialogLineIndex = 0;
            subState = 0;
            updateDialogChoice();
        }
        switch (lastKeyCode) {
            case -5:
            case 32:
                dialogLineIndex++;
                break;
            case 16:
                if (dialogLineIndex > 0) {
                    dialogLineIndex--;
                }
                break;
            default:
                break;
        }

        // Key 5 also advances. Clearing keyMaskSecondary here keeps that press from starting an
        // attack when play resumes.
        if (keyMaskSecondary == 64) {
            dialogLineIndex++;
        }
        keyMaskSecondary = 0;
        lastKeyCode = 8888;
    }

    private void drawMapBackground(Graphics g) {
        if (guardSeed2 != GuardTable.values[2]) {
            return;
        }

        drawMapTiles(g);
    }

    // 人物血量
    private void drawHud(Graphics g) {
        if (guardSeed0 != GuardTable.values[0]) {
            return;
        }

        // Besides drawing, this handles keys 9, 0 and 3 and the passive skill every frame. Each
        // bar is filled to the stat's value in pixels over a dark track: 100 px for hp, 41 px for
        // energy and mp.
        g.setColor(0xffffff);
        g.drawString("5键战斗", 0, screenHeight - 40, 0);
        g.drawImage(bloodBarImage, 0, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        g.drawImage(hudIconImage, 1, screenHeight - 18, 0);
        g.setColor(2105344);
        g.fillRect(14, screenHeight - 17, 100, 2);
        g.fillRect(14, screenHeight - 11, 41, 2);
        g.fillRect(14, screenHeight - 5, 41, 2);
        g.setColor(0xFF4E00);
        // Example: hp 60 fills 60 px of the 100-px track.
        g.fillRect(14, screenHeight - 17, hp, 2);
        g.setColor(0xffff00);
        g.fillRect(14, screenHeight - 11, energy, 2);
        g.setColor(1895168);
        g.fillRect(14, screenHeight - 5, mp, 2);

        //人物出图动画范围
        if (animTick++ % 200 < 50) {
            g.setClip(0, 0, screenWidth, 32);
            g.drawImage(heroFaceImages[0], 0, 0, 0);
            g.setColor(0xffffff);
            g.drawString("我要消灭你们", 34, 5, 0);
        } else if (animTick++ % 200 >= 100) {
            if (animTick++ % 200 < 150) {
                g.setClip(0, 0, screenWidth, 32);
                g.drawImage(heroFaceImages[1], 0, 0, 0);
                g.setColor(0xffffff);
                g.drawString("妖怪们准备！", 34, 5, 0);
            } else if (animTick++ % 200 == 199) {
                animTick = 0;
            }
        }
        //主角被动恢复技能
        if (equippedSkills[0] == 0 && !heroRunning && energy < 50) {
            energy++;
        }

        if (equippedSkills[0] == 3 && hp < 100 && mp > 0) {
            hp++;
            mp--;
        }
        // Key 9 is consumed here, after updatePlayer has had its chance to cast with it.
        if (keyMaskSecondary == 128) {
            if (reloadTimer <= 0 && subState != 2) {
                reloadTimer = 10;
            } else {
                flipFlag = (byte) (1 - flipFlag);
            }
            keyMaskSecondary = 0;
        }
        // Key 0 opens the skill and status panel over its own backdrop.
        if (keyMaskTertiary == 256) {
            // The panel backdrop reuses splashImage, and drawSkillPanel draws it across the whole
            // screen.
            try {
                splashImage = Image.createImage("/skillpanel.png");
            } catch (Exception ex) {
            }
            subState = 2;
            keyMaskTertiary = 0;
        }
        //使用血瓶
        if (keyMaskTertiary == 1024) {
            // Example: hp 85 + 30 = 115 is capped to 100 and one potion is used. With no potions
            // the key is only consumed.
            if (healPotions > 0) {
                hp += 30;
                if (hp >= 100) {
                    hp = 100;
                }
                healPotions--;
            }
            keyMaskTertiary = 0;
        }
    }

    /**
     * Skill and status panel, shown as play subState 2. It draws the stats as digit text and the
     * selected skill's name, level and description. It handles -7 to close, -6 to equip, -5 to
     * upgrade, and the direction keys to move.
     */
    private void drawSkillPanel(Graphics g) {
        if (guardSeed0 != GuardTable.values[0]) {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 176);
        g.drawRect(cursorX, cursorY, 60, 25);
        // armImage holds 12×12 icons side by side, icon k at x = 12k. The selected skill (column
        // c, row r) uses k = c*4 + r, so column 1 row 2 starts at x 72. The first icon marks the
        // current column's equipped row at y = 144 + 20 × row.
        drawImageAligned(g, 3, 144 + equippedSkills[selectedColumn] * 20, armImage, 12 * (selectedColumn * 4 + equippedSkills[selectedColumn]), 0, 12, 12, Graphics.TOP | Graphics.LEFT);
        drawImageAligned(g, 45, 170, armImage, 12 * (selectedColumn * 4 + selectedRow), 0, 12, 12, Graphics.TOP | Graphics.LEFT);
        setGameFont(g);
        g.setColor(255, 255, 0);
        drawBitmapText(g, 1, "" + hp, 74, 30);
        drawBitmapText(g, 1, "" + maxHp, 105, 30);
        drawBitmapText(g, 1, "" + killCount, 176, 30);
        drawBitmapText(g, 1, "" + energy, 67, 51);
        drawBitmapText(g, 1, "" + maxEnergy, 98, 51);
        drawBitmapText(g, 1, "" + mp, 160, 51);
        drawBitmapText(g, 1, "" + maxMp, 193, 51);
        drawBitmapText(g, 1, "" + playerLevel, 55, 72);
        drawBitmapText(g, 1, "" + attackPower, 103, 72);
        drawBitmapText(g, 1, "" + defense, 150, 72);
        drawBitmapText(g, 1, "" + skillPoints, 198, 72);
        g.drawString(skillDescriptions[selectedColumn * 4 + selectedRow][0], 60, 165, 0);
        g.drawString(("等级：" + skillTable[selectedColumn * 4 + selectedRow][0]), 60, 188, 0);
        g.drawString(skillDescriptions[selectedColumn * 4 + selectedRow][1], 10, 220, 0);
        g.drawString(skillDescriptions[selectedColumn * 4 + selectedRow][2], 10, 240, 0);
        switch (lastKeyCode) {
            case -7:
                subState = 0;
                lastKeyCode = 8888;
                break;
            case -6:
                // 如果已学习，设置装备
                if (skillTable[selectedColumn * 4 + selectedRow][0] > 0) {
                    equippedSkills[selectedColumn] = selectedRow;
                    lastKeyCode = 8888;
                }
                break;
            case -5:
                // Each upgrade costs one skill point. The check is "level <= 4", so the highest
                // level reachable is 5.
                if (skillPoints > 0 && skillTable[selectedColumn * 4 + selectedRow][0] <= 4) {
                    skillPoints--;
                    skillTable[selectedColumn * 4 + selectedRow][0]++;
                    lastKeyCode = 8888;
                }
                break;
            default:
                break;
        }
        // Column 0 has rows 0–3 and column 1 has rows 0–2, matching skills 0–3 and 4–6.
        int maxRow = 3;
        if (selectedColumn == 1) {
            maxRow = 2;
        }
        // Moves read keyMask and then set it to 0, so one press moves one step even while the key
        // is held.
        switch (keyMask) {
            case 4:
                if (selectedColumn > 0) {
                    selectedColumn--;
                } else {
                    selectedColumn = 1;
                }
                if (selectedColumn == 1 && selectedRow > 2) {
                    selectedRow = 2;
                }
                // The highlight steps 73 px and wraps between x 18 and 91. Left from 18 gives -55,
                // which is below 18, so 91; right from 91 gives 164, which is above 124, so 18.
                cursorX -= 73;
                if (cursorX < 18) {
                    cursorX = 91;
                }
                keyMask = 0;
                break;
            case 8:
                if (selectedColumn < 1) {
                    selectedColumn++;
                } else {
                    selectedColumn = 0;
                }
                if (selectedColumn == 1 && selectedRow > 2) {
                    selectedRow = 2;
                }
                cursorX += 73;
                cursorY = 110;
                if (cursorX > 124) {
                    cursorX = 18;
                }
                keyMask = 0;
                break;
            case 16:
                if (selectedRow > 0) {
                    selectedRow--;
                } else {
                    selectedRow = (short) maxRow;
                }
                keyMask = 0;
                break;
            case 32:
                if (selectedRow < maxRow) {
                    selectedRow++;
                } else {
                    selectedRow = 0;
                }
                keyMask = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Loads level images and the map grids. Images are replaced only when mapImage is null, so
     * callers null it to force a new set. The set is chosen by the field stage, while the map file
     * comes from levelNum; every caller here passes stage. File names pad numbers below 10, so
     * level 7 reads map07.dat and level 12 reads map12.dat.
     */
    private void loadLevel(int levelNum) {
        if (guardSeed1 != GuardTable.values[1]) {
            return;
        }

        if (mapImage == null) {
            for (int i = 1; i < 2; i++) {
                backgroundImages[i] = null;
            }
            for (int i = 0; i < 8; i++) {
                enemyImages[i] = null;
            }
            System.gc();
            try {
                if (stage < 6) {
                    enemyImages[0] = Image.createImage("/enemy0.png");
                    mapImage = Image.createImage("/map0.png");
                    backgroundImages[0] = Image.createImage("/back00.png");
                    backgroundImages[1] = Image.createImage("/back01.png");
                    enemyImages[1] = Image.createImage("/enemy1.png");
                    enemyImages[2] = Image.createImage("/enemy2.png");
                } else if (stage == 6) {
                    enemyImages[0] = Image.createImage("/enemy0.png");
                    mapImage = Image.createImage("/map0.png");
                    backgroundImages[0] = Image.createImage("/back00.png");
                    backgroundImages[1] = Image.createImage("/back01.png");
                    heroX = 50;
                    heroY = 50;
                } else if (stage > 6 && stage < 11) {
                    mapImage = Image.createImage("/map1.png");
                    backgroundImages[0] = Image.createImage("/back00.png");
                    enemyImages[3] = Image.createImage("/enemy3.png");
                    enemyImages[5] = Image.createImage("/enemy-fire1.png");
                } else if (stage == 11) {
                    //boss1
                    backgroundImages[0] = Image.createImage("/back00.png");
                    mapImage = Image.createImage("/map1.png");
                    enemyImages[7] = Image.createImage("/boss1.png");
                    System.out.println("2222");
                } else if (stage == 12) {
                    enemyImages[0] = Image.createImage("/enemy0.png");
                    mapImage = Image.createImage("/map0.png");
                    backgroundImages[0] = Image.createImage("/back00.png");
                    backgroundImages[1] = Image.createImage("/back01.png");
                    heroX = 50;
                    heroY = 50;
                } else if (stage > 12 && stage < 19) {
                    mapImage = Image.createImage("/map2.png");
                    backgroundImages[0] = Image.createImage("/back00.png");
                    backgroundImages[1] = Image.createImage("/back01.png");
                    enemyImages[3] = Image.createImage("/enemy3.png");
                    enemyImages[4] = Image.createImage("/enemy4.png");
                    enemyImages[6] = Image.createImage("/boss0.png");
                } else if (stage == 19) {
                    //boss0
                    mapImage = Image.createImage("/map2.png");
                    backgroundImages[0] = Image.createImage("/back00.png");
                    backgroundImages[1] = Image.createImage("/back01.png");
                    enemyImages[6] = Image.createImage("/boss0.png");
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
        try {
            String mapFilePath;
            if (levelNum < 10) {
                mapFilePath = "map0" + levelNum + ".dat";
            } else {
                mapFilePath = "map" + levelNum + ".dat";
            }
            // The name has no leading slash, so Class.getResourceAsStream looks it up relative to
            // the package of HellAres.
            InputStream inputStream = HellAres.instance.getClass().getResourceAsStream(mapFilePath);
            DataInputStream dataStream = new DataInputStream(inputStream);
            // Width and height are single bytes read as signed, so negative values are shifted
            // back by 256. A byte of -56 means 200 tiles.
            mapWidth = dataStream.readByte();
            if (mapWidth < 0) {
                mapWidth = (short) (256 + mapWidth);
            }
            mapHeight = dataStream.readByte();
            if (mapHeight < 0) {
                mapHeight = (short) (256 + mapHeight);
            }
            tileData = new byte[mapWidth][mapHeight];
            collisionData = new byte[mapWidth][mapHeight];
            eventData = new byte[mapWidth][mapHeight];
            // 每格三个字节；-2 之后的短整数表示上一格重复的次数
            short runLength = 0;
            for (rowIndex = 0; rowIndex < mapWidth; rowIndex++) {
                for (colIndex = 0; colIndex < mapHeight; colIndex++) {
                    // Run decoding: a -2 marker followed by a short n yields n cells that repeat
                    // the last triple. Example: the stream A, -2, 3, B decodes to A, A, A, A, B.
                    // The marker's own cell takes A, and runLength 2 covers the next two cells.
                    if (runLength > 0) {
                        runLength--;
                    } else {
                        byte firstByte = dataStream.readByte();
                        if (firstByte == -2) {
                            runLength = (short) (dataStream.readShort() - 1);
                        } else {
                            tileCell[0] = firstByte;
                            tileCell[1] = dataStream.readByte();
                            tileCell[2] = dataStream.readByte();
                        }
                    }
                    tileData[rowIndex][colIndex] = tileCell[0];
                    collisionData[rowIndex][colIndex] = tileCell[1];
                    eventData[rowIndex][colIndex] = tileCell[2];
                }
            }
            dataStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Draws 16 × 20 tiles starting at the camera's top-left tile and fires spawn events. A tile
     * byte v selects sheet row v >> 3 and column v - row × 8, each 16 px. Example: v = 19 is row
     * 2, column 3, source (48, 32).
     */
    private void drawMapTiles(Graphics g) {
        if (guardSeed6 != GuardTable.values[6]) {
            return;
        }

        startCol = cameraX / 16;
        startRow = cameraY / 16;
        for (int i = startCol; i < startCol + 16; i++) {
            for (int j = startRow; j < startRow + 20; j++) {
                tileIndex = tileData[i][j] >> 3;
                tileFrame = tileData[i][j] - (tileIndex << 3);
                g.setClip(i * 16 - cameraX, j * 16 - cameraY, 16, 16);
                g.drawImage(mapImage, i * 16 - (tileFrame << 4) - cameraX, j * 16 - (tileIndex << 4) - cameraY, Graphics.TOP | Graphics.LEFT);
                // Event codes 20–39 spawn an enemy of that type, and codes 40 and up spawn a map
                // object, at the cell's screen position. Writing -1 makes each event fire once per
                // load.
                if (eventData[i][j] >= 20 && eventData[i][j] < 40) {
                    spawnEnemy(eventData[i][j], i * 16 - cameraX, j * 16 - cameraY);
                    eventData[i][j] = -1;
                }
                if (eventData[i][j] >= 40) {
                    spawnMapObject(eventData[i][j], i * 16 - cameraX, j * 16 - cameraY);
                    eventData[i][j] = -1;
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Looks up the collision cell under a screen point, shifted 14 px right and converted to map
     * coordinates with the camera. Example: x 100, y 200 with camera (32, 32) checks cell (9, 14).
     * Cells beyond column 53 in rows beyond 12, and any index outside the grid, count as blocked.
     */
    private boolean isWalkable(int x, int y) {
        if (guardSeed7 != GuardTable.values[7]) {
            return false;
        }

        int tileX = (x + 14 + cameraX) / 16;
        int tileY = (y + cameraY) / 16;
        if (tileX > 53 && tileY > 12) {
            return false;
        }
        try {
            return collisionData[tileX][tileY] == 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns 0 when the hero, moving in the given direction (0 down, 1 up, 2 right, 3 left) from
     * (x, y), would run into a live enemy, and -1 when the way is clear. Callers move only when
     * the result is not 0. Each enemy contributes a zero-width or zero-height edge sized by its
     * type, and the test checks whether the hero's box reaches across that edge.
     */
    private int hitTestEnemies(int direction, int x, int y) {
        if (guardSeed1 != GuardTable.values[1]) {
            return 0;
        }

        int hitW = 0, hitH = 0, hitOffset = 0;
        for (int i = 0; i < 10; i++) {
            if (enemyData[i][0] == 1) {
                // 根据敌人类型调整碰撞盒大小
                if (enemyData[i][1] == 30) {
                    hitW = 10;
                    hitH = 17;
                    hitOffset = 10;
                }
                if (enemyData[i][1] == 31 || enemyData[i][1] == 32 || enemyData[i][1] == 33 || enemyData[i][1] == 34) {
                    hitW = 10;
                    hitH = 17;
                    hitOffset = 10;
                }
                if (enemyData[i][1] == 21) {
                    hitW = 19;
                    hitH = 15;
                }
                if (enemyData[i][1] == 22) {
                    hitW = 10;
                    hitH = 17;
                }
                if (enemyData[i][1] == 38) {
                    hitW = 18;
                    hitH = 18;
                }
                // 根据方向检测碰撞
                if (direction == 1 && rectsOverlap(x, y, 20, 25, enemyData[i][2], enemyData[i][3] + hitH, hitW, 0)) {
                    return 0;
                }
                if (direction == 2 && rectsOverlap(x, y, 17, 16, enemyData[i][2], enemyData[i][3] - hitOffset, 0, hitH - 5)) {
                    return 0;
                }
                if (direction == 3 && rectsOverlap(x, y, 17, 16, enemyData[i][2] + hitW, enemyData[i][3] - hitOffset, 0, hitH - 5)) {
                    return 0;
                }
                if (direction == 0 && rectsOverlap(x, y, 17, 20, enemyData[i][2], enemyData[i][3] - hitH, hitW, 0)) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Per-frame hero step. It picks the sprite row from the facing, advances the state machine (0
     * stand, 1 walk or run, 2 attack), moves the hero or the camera, and draws the chosen frame at
     * (heroX, heroY).
     */
    private void updatePlayer(Graphics g) {
        if (guardSeed0 != GuardTable.values[0]) {
            return;
        }

        // Zero hp switches to the defeat screen, but the rest of this frame still runs and draws.
        if (hp <= 0) {
            leaveStage(2);
        }
        short srcX = 0;
        int srcY = 0;
        short frameW = 20;
        int frameH = 32;
        // Sprite sheet rows by facing: 0 at y 0 (32 high), 1 at y 34 (39 high), 2 at y 74 (30
        // high), 3 at y 103 (32 high).
        if (facingDir == 0) {
            srcY = 0;
            frameH = 32;
        }
        if (facingDir == 1) {
            srcY = 34;
            frameH = 39;
        }
        if (facingDir == 2) {
            srcY = 74;
            frameH = 30;
        }
        if (facingDir == 3) {
            srcY = 103;
            frameH = 32;
        }
        switch (heroState) {
            case 0: {
                // 站立
                short frameCount = (short) (heroAnimFrames.length >> 3);
                // Standing frames advance every fourth frame, and heroAnimFrames.length >> 3 gives
                // 2 frames.
                if (frameTicker++ > 2) {
                    frameTicker = 0;
                    animFrame++;
                }
                if (animFrame > frameCount - 1) {
                    animFrame = 0;
                }
                srcX = heroAnimFrames[facingDir * 4 + animFrame * 2];
                frameW = heroAnimFrames[facingDir * 4 + animFrame * 2 + 1];
                if (keyMask != 0) {
                    heroState = 1;
                }
                if (keyMaskSecondary == 64) {
                    useSkill((byte) 1);
                }
                // Key 9 casts the column-1 spell when mp is above zero. Row 0 fires attack 6 for
                // 15 mp, row 1 fires attack 5 for 20 mp, and row 2 starts the full-screen flash
                // (subState 5) for 40 mp.
                if (keyMaskSecondary == 128 && fireEnabled == 1) {
                    if (equippedSkills[1] == 0 && mp > 0) {
                        mp -= 15;
                        useSkill((byte) 6);
                    }
                    if (equippedSkills[1] == 1 && mp > 0) {
                        mp -= 20;
                        useSkill((byte) 5);
                    }
                    if (equippedSkills[1] == 2 && mp > 0) {
                        mp -= 40;
                        subState = 5;
                    }
                    System.out.println(equippedSkills[1]);
                }
                break;
            }
            case 1:
                // 行走或奔跑
                if (!heroRunning) {
                    // Walking moves 4 px per step and changes frame every third frame. Running
                    // moves 6 px per step and spends one frame and 1 energy each frame, falling
                    // back to walking when energy reaches 0.
                    moveStep = 4;
                    short frameCount = (short) (walkFrames.length >> 3);
                    if (frameTicker++ > 1) {
                        frameTicker = 0;
                        animFrame++;
                    }
                    if (animFrame > frameCount - 1) {
                        animFrame = 0;
                    }
                    srcX = walkFrames[facingDir * 8 + animFrame * 2];
                    frameW = walkFrames[facingDir * 8 + animFrame * 2 + 1];
                } else {
                    moveStep = 6;
                    short frameCount = (short) (runFrames.length >> 3);
                    if (frameTicker++ >= 0) {
                        frameTicker = 0;
                        animFrame++;
                        if (energy > 0) {
                            energy--;
                        } else {
                            heroRunning = false;
                        }
                    }
                    if (animFrame > frameCount - 1) {
                        animFrame = 0;
                    }
                    srcX = runFrames[facingDir * 8 + animFrame * 2];
                    frameW = runFrames[facingDir * 8 + animFrame * 2 + 1];
                }
                // Only a single held direction moves. Two held directions give a keyMask that
                // matches no case.
                switch (keyMask) {
                    case 0:
                        heroState = 0;
                        break;
                    case 4:
                        facingDir = 3;
                        // Left scrolls the camera instead of the hero while the hero is left of x
                        // 152 and the camera is more than 4 px from the map's left edge. Otherwise
                        // the hero moves within the screen.
                        if (isWalkable(heroX - 16, heroY + 25) && hitTestEnemies(facingDir, heroX, heroY) != 0) {
                            if (heroX < 152 && cameraX > 4) {
                                moveCamera(1);
                                break;
                            }
                            if (heroX > 0) {
                                heroX -= moveStep;
                            }
                        }
                        break;
                    case 8:
                        facingDir = 2;
                        if (isWalkable(heroX, heroY + 25) && hitTestEnemies(facingDir, heroX, heroY) != 0) {
                            // Right scrolls while the hero is past x 152 and at least a screen
                            // width of map remains. A 30-tile map gives 464 - cameraX >= 240, so
                            // scrolling stops once cameraX exceeds 224.
                            if (heroX > 152 && (mapWidth - 1) * 16 - cameraX >= screenWidth) {
                                moveCamera(0);
                                break;
                            }
                            if (heroX < 219) {
                                heroX += moveStep;
                            }
                        }
                        break;
                    case 16:
                        facingDir = 1;
                        if (isWalkable(heroX - 5, heroY + 10) && hitTestEnemies(facingDir, heroX, heroY) != 0) {
                            // Up scrolls while the hero is above y 188 and cameraY is over 4.
                            if (heroY < 188 && cameraY > 4) {
                                moveCamera(2);
                                break;
                            }
                            if (heroY > 0) {
                                heroY -= moveStep;
                            }
                        }
                        break;
                    case 32:
                        facingDir = 0;
                        if (isWalkable(heroX - 5, heroY + 34 + moveStep) && hitTestEnemies(facingDir, heroX, heroY) != 0) {
                            // Down scrolls while the hero is below y 188 and a full screen height
                            // of map remains below the camera.
                            if (heroY > 188 && mapHeight * 16 - cameraY >= screenHeight) {
                                moveCamera(3);
                                break;
                            }
                            if (heroY < 255) {
                                heroY += moveStep;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Key 5 while walking starts attack 1, and while running starts attack 4, which
                // lasts 8 frames with a 2-px lunge.
                if (keyMaskSecondary == 64) {
                    if (!heroRunning) {
                        useSkill((byte) 1);
                        break;
                    }
                    useSkill((byte) 4);
                }
                break;
            case 2:
                // 攻击动作
                if (skillTicks >= 2) {
                    if (facingDir == 1 && isWalkable(heroX - 5, heroY + 10) && hitTestEnemies(facingDir, heroX, heroY) != 0 && heroY > 0) {
                        heroY -= skillTiming[skillId][skillStep + 1];
                    }
                    if (facingDir == 0 && isWalkable(heroX - 5, heroY + 38) && hitTestEnemies(facingDir, heroX, heroY) != 0 && heroY < 155) {
                        heroY += skillTiming[skillId][skillStep + 1];
                    }
                    if (facingDir == 2 && isWalkable(heroX, heroY + 34) && hitTestEnemies(facingDir, heroX, heroY) != 0 && heroX < 155) {
                        heroX += skillTiming[skillId][skillStep + 1];
                    }
                    if (facingDir == 3 && isWalkable(heroX - 16, heroY + 34) && hitTestEnemies(facingDir, heroX, heroY) != 0 && heroX > 0) {
                        heroX -= skillTiming[skillId][skillStep + 1];
                    }
                }
                // Pose from the row's [2] value. skillFrames holds five (source x, width) pairs
                // per facing at index facing*10 + pose*2, so attack 1 facing down uses pose 1:
                // source x 144, width 31.
                srcX = skillFrames[facingDir * 10 + skillTiming[skillId][skillStep + 2] * 2];
                frameW = skillFrames[facingDir * 10 + skillTiming[skillId][skillStep + 2] * 2 + 1];
                // Attacks without a chain ([3] = 0) run until skillTicks drops below zero. The
                // hero then stands and any run ends.
                if (skillTiming[skillId][skillStep + 3] == 0) {
                    if (skillTicks-- <= 0) {
                        heroState = 0;
                        heroRunning = false;
                    }
                    break;
                }
                if (skillTicks-- > 0) {
                    // 连击
                    if (keyMaskSecondary == 64 && skillTicks < skillTiming[skillId][skillStep + 3]) {
                        srcX = skillFrames[facingDir * 10];
                        frameW = skillFrames[facingDir * 10 + 1];
                        useSkill(skillTiming[skillId][skillStep + 3]);
                    }
                    break;
                }
                heroState = 0;
                break;
            default:
                break;
        }
        drawImageAligned(g, heroX, heroY, heroImage, srcX, srcY, frameW, frameH, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Starts attack skillId. It loads the attack's duration from skillTiming, enters heroState 2,
     * consumes keys 5 and 9, and fires a hero bullet of type skillId - 1 from the hero's position.
     * Next to a talker (heroBlocked) it opens that talker's dialog instead.
     */
    private void useSkill(byte skillId) {
        if (guardSeed7 != GuardTable.values[7]) {
            return;
        }

        if (heroBlocked) {
            // 靠近人物时改为对话
            keyMaskSecondary = 0;
            textPageIndex = 0;
            subState = 3;
        } else {
            this.skillId = skillId;
            skillStep = 0;
            skillTicks = skillTiming[this.skillId][skillStep];
            keyMaskSecondary = 0;
            heroState = 2;
            spawnBullet((short) 0, facingDir, (short) (skillId - 1), heroX, heroY);
        }
    }

    /**
     * Takes the first free one of the 50 effect slots, and drops the effect when all are in use.
     * The stored position is offset by (+10, -10) from the given point.
     */
    private void spawnParticle(short particleType, short imageIndex, short x, short y) {
        if (guardSeed4 != GuardTable.values[4]) {
            return;
        }

        int frame = 0;
        int i = 0;
        while (i < 50) {
            if (effectData[i][0] != 0) {
                i++;
                continue;
            }
            effectData[i][0] = 1;
            effectData[i][1] = particleType;
            effectData[i][2] = (short) (x + 10);
            effectData[i][3] = (short) (y - 10);
            effectData[i][4] = imageIndex;
            effectData[i][5] = (short) frame;
            break;
        }
    }

    /**
     * Steps and draws effects. Types up to 10 play their effectFrameTable frames and free the slot
     * after the last one. Type 10 is a rising damage number: it climbs 2 px a frame and lasts 5
     * frames.
     */
    private void drawExplosions(Graphics g) {
        if (guardSeed1 != GuardTable.values[1]) {
            return;
        }

        short srcX = 0;
        short srcY = 0;
        short width = 0;
        short height = 0;
        for (int i = 0; i < 50; i++) {
            if (effectData[i][0] == 1) {
                if (effectData[i][1] <= 10) {
                    // frameCount is the row length divided by 4. Row 0 (12 values) plays frames 0,
                    // 1 and 2, and the slot is freed on the frame that draws frame 2.
                    short frameCount = (short) (effectFrameTable[effectData[i][1]].length >> 2);
                    srcX = effectFrameTable[effectData[i][1]][effectData[i][5] * 4];
                    srcY = effectFrameTable[effectData[i][1]][effectData[i][5] * 4 + 1];
                    width = effectFrameTable[effectData[i][1]][effectData[i][5] * 4 + 2];
                    height = effectFrameTable[effectData[i][1]][effectData[i][5] * 4 + 3];
                    if (effectData[i][5] == frameCount - 1) {
                        effectData[i][0] = 0;
                    }
                    effectData[i][5]++;
                }
                if (effectData[i][1] == 10) {
                    // 飘出的伤害数字
                    if (effectData[i][5]++ > 3) {
                        effectData[i][0] = 0;
                    }
                    effectData[i][3] -= 2;
                    drawBitmapText(g, 0, "" + effectData[i][4], effectData[i][2], effectData[i][3]);
                }
                if (effectData[i][1] != 10) {
                    drawImageAligned(g, effectData[i][2], effectData[i][3], explosionImages[effectData[i][4]], srcX, srcY, width, height, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Sets a bullet's velocity from owner, facing and type, and stores it in the first free one of
     * 100 slots, dropping it if none is free. Hero shots of type below 4 fired sideways also fall
     * at the same speed, so a type 0 shot to the right moves (5, 5) per frame. Enemy bullets use
     * directions 0 up, 1 right, 2 left, 3 down and 4–7 diagonal, at speed 6 for type 0 and 4 for
     * type 1.
     */
    private void spawnBullet(short owner, short direction, short bulletType, int x, int y) {
        if (guardSeed1 != GuardTable.values[1]) {
            return;
        }

        short dx = 0;
        short dy = 0;
        int speed = 0;
        if (owner == 0) {
            speed = 5;
            if (bulletType == 4) {
                speed = 7;
            }
            switch (bulletType) {
                case 0:
                    speed = 5;
                    break;
                default:
                    break;
            }
            switch (direction) {
                case 0:
                    // Downward shots move 4 px faster than the base speed, e.g. 9 px for type 0.
                    dy = (short) (speed + 4);
                    x += 2;
                    break;
                case 1:
                    dy = (short) -speed;
                    x -= 4;
                    break;
                case 2:
                    x += 5;
                    dx = (short) speed;
                    if (bulletType < 4) {
                        dy = (short) speed;
                    }
                    break;
                case 3:
                    dx = (short) -speed;
                    if (bulletType < 4) {
                        dy = (short) speed;
                    }
                    break;
                default:
                    break;
            }
        }
        if (owner == 1) {
            switch (bulletType) {
                case 0:
                    speed = 6;
                    break;
                case 1:
                    speed = 4;
                    break;
                default:
                    break;
            }
            switch (direction) {
                case 0:
                    dy = (short) -speed;
                    break;
                case 1:
                    dx = (short) speed;
                    break;
                case 2:
                    dx = (short) -speed;
                    break;
                case 3:
                    dy = (short) speed;
                    break;
                case 4:
                    dy = (short) -speed;
                    dx = (short) speed;
                    break;
                case 5:
                    dy = (short) -speed;
                    dx = (short) -speed;
                    break;
                case 6:
                    dy = (short) speed;
                    dx = (short) speed;
                    break;
                case 7:
                    dy = (short) speed;
                    dx = (short) -speed;
                    break;
                default:
                    break;
            }
        }
        int i = 0;
        while (i < 100) {
            if (bulletData[i][0] != 0) {
                i++;
                continue;
            }
            bulletData[i][0] = 1;
            bulletData[i][1] = owner;
            bulletData[i][2] = bulletType;
            bulletData[i][3] = (short) x;
            bulletData[i][4] = (short) y;
            bulletData[i][5] = dx;
            bulletData[i][6] = dy;
            bulletData[i][7] = 0;
            break;
        }
    }

    /**
     * Moves each live bullet by its velocity, draws it, then tests for hits. Hero bullets animate
     * through the frame list for their type and the hero's current facing (row type*4 +
     * facingDir), so turning mid-flight changes the row drawn. Enemy bullets are fixed 6×6 or 8×8
     * sprites.
     */
    private void updateBullets(Graphics g) {
        if (guardSeed0 != GuardTable.values[0]) {
            return;
        }

        for (int i = 0; i < 100; i++) {
            if (bulletData[i][0] == 1) {
                bulletData[i][3] = (short) (bulletData[i][3] + bulletData[i][5]);
                bulletData[i][4] = (short) (bulletData[i][4] + bulletData[i][6]);
                if (bulletData[i][1] == 0) {
                    // Hero bullets expire after their last frame. Type 0 has three frames, so it
                    // is freed on its third update, after moving 15 px, and takes no part in hit
                    // tests from then on.
                    if (bulletData[i][7] >= bulletFrameTable[bulletData[i][2] * 4].length / 4 - 1) {
                        bulletData[i][0] = 0;
                    }
                    short srcX = bulletFrameTable[bulletData[i][2] * 4 + facingDir][bulletData[i][7] * 4 + 0];
                    short srcY = bulletFrameTable[bulletData[i][2] * 4 + facingDir][bulletData[i][7] * 4 + 1];
                    short width = bulletFrameTable[bulletData[i][2] * 4 + facingDir][bulletData[i][7] * 4 + 2];
                    short height = bulletFrameTable[bulletData[i][2] * 4 + facingDir][bulletData[i][7] * 4 + 3];
                    if (bulletData[i][2] < 4) {
                        drawImageAligned(g, bulletData[i][3], bulletData[i][4], bulletImages[0], srcX, srcY, width, height, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawImageAligned(g, bulletData[i][3], bulletData[i][4], bulletImages[1], srcX, srcY, width, height, Graphics.TOP | Graphics.LEFT);
                    }
                    bulletData[i][7]++;
                }
                if (bulletData[i][1] == 1) {
                    // Enemy bullets are freed on their tenth update.
                    bulletData[i][7]++;
                    if (bulletData[i][7] > 9) {
                        bulletData[i][0] = 0;
                    }
                    int width = 6;
                    int height = 6;
                    int srcX = 32;
                    int srcY = 80;
                    if (bulletData[i][2] == 1) {
                        width = 8;
                        height = 8;
                        srcX = 32;
                        srcY = 70;
                    }
                    drawImageAligned(g, bulletData[i][3], bulletData[i][4], bulletImages[1], srcX, srcY, width, height, Graphics.TOP | Graphics.LEFT);
                }
                checkBulletHit(i);
            }
        }
    }

    /**
     * A bullet ends when it leaves walkable ground. A hero bullet damages the first overlapping
     * live enemy by attackPower, and each hit gives 1 mp up to 50. An enemy bullet costs the hero
     * the bulletStats damage for its type.
     */
    private void checkBulletHit(int i) {
        if (guardSeed4 != GuardTable.values[4]) {
            return;
        }

        int hitW = 0;
        int hitH = 0;
        int bulletW = 0;
        int bulletH = 0;
        // Walkability is checked at the bullet's own point, so a shot into a wall ends before any
        // hit test.
        if (!isWalkable(bulletData[i][3], bulletData[i][4]) && bulletData[i][0] == 1) {
            bulletData[i][0] = 0;
        }
        if (bulletData[i][1] == 0 && bulletData[i][0] == 1) {
            for (int k = 0; k < 10; k++) {
                // The hit box comes from the enemy type. Talking characters (30, 31) take no
                // damage from hero bullets.
                boolean talker = false;
                if (enemyData[k][1] == 30) {
                    hitW = 48;
                    hitH = 40;
                    talker = true;
                }
                if (enemyData[k][1] == 31) {
                    hitW = 40;
                    hitH = 40;
                    talker = true;
                }
                if (enemyData[k][1] == 21) {
                    hitW = 30;
                    hitH = 33;
                }
                if (enemyData[k][1] == 22) {
                    hitW = 40;
                    hitH = 40;
                }
                if (enemyData[k][1] == 23) {
                    hitW = 40;
                    hitH = 40;
                }
                if (enemyData[k][1] == 24) {
                    hitW = 40;
                    hitH = 40;
                }
                if (enemyData[k][1] == 25) {
                    hitW = 20;
                    hitH = 30;
                }
                if (enemyData[k][1] == 26) {
                    hitW = 40;
                    hitH = 55;
                }
                if (enemyData[k][1] == 27) {
                    hitW = 35;
                    hitH = 35;
                }
                // bulletW and bulletH stay 0, so rectsOverlap checks whether the point (bullet x +
                // 8, bullet y + 10) lies strictly inside the enemy's box. A hit also needs enemy
                // hp of 0 or more and the hero not standing at a talker.
                if (enemyData[k][0] == 1 && bulletData[i][0] == 1 && enemyData[k][4] >= 0
                        && rectsOverlap(bulletData[i][3] + 8, bulletData[i][4] + 10, bulletW, bulletH, enemyData[k][2], enemyData[k][3], hitW, hitH)
                        && !heroBlocked && !talker) {
                    if (mp < 50) {
                        mp++;
                    }
                    // Example: attackPower 5 takes a 25-hp type-21 enemy down to 20. updateEnemies
                    // removes an enemy once its hp is below zero.
                    enemyData[k][4] = (short) (enemyData[k][4] - attackPower);
                    // 击败首领后过关
                    if ((enemyData[k][1] == 22 || enemyData[k][1] == 26 || enemyData[k][1] == 27) && enemyData[k][4] <= 0) {
                        mapImage = null;
                        screenState = 6;
                        subState = 0;
                    }
                    spawnParticle((short) 0, (short) 0, enemyData[k][2], enemyData[k][3]);
                }
            }
        }
        // An enemy bullet hits when its point lies strictly inside the 20×20 box at (heroX + 5,
        // heroY), and it is removed on the hit.
        if (bulletData[i][1] == 1 && bulletData[i][0] == 1 && rectsOverlap(bulletData[i][3], bulletData[i][4], bulletW, bulletH, heroX + 5, heroY, 20, 20)) {
            bulletData[i][0] = 0;
            hp -= bulletStats[bulletData[i][2]][3];
        }
    }

    /**
     * Stores an object created from an event code in the first free one of 50 slots, dropping it
     * when none is free. State and pending shifts start at 0.
     */
    private void spawnMapObject(short objectType, int x, int y) {
        if (guardSeed6 != GuardTable.values[6]) {
            return;
        }

        int state = 0;
        int i = 0;
        while (i < 50) {
            if (mapObjectData[i][0] != 0) {
                i++;
                continue;
            }
            mapObjectData[i][0] = 1;
            mapObjectData[i][1] = objectType;
            mapObjectData[i][2] = (short) x;
            mapObjectData[i][3] = (short) y;
            mapObjectData[i][4] = (short) state;
            mapObjectData[i][5] = 0;
            mapObjectData[i][6] = 0;
            break;
        }
    }

    /**
     * Draws objects and handles touching them. Types 15, 16 and 17 jump to a section by setting
     * stage so that leaveStage(0)'s increment lands on stage 0, stage 11, or the next stage.
     * Types 60, 62 and 63 advance one stage.
     */
    private void drawMapObjects(Graphics g) {
        if (guardSeed2 != GuardTable.values[2]) {
            return;
        }

        for (int i = 0; i < 50; i++) {
            if (mapObjectData[i][0] == 1) {
                // Types 40–59 are drawn from mapObjectFrames row type - 40 with a bottom-left
                // anchor. Example: type 40 at (100, 50) draws the 48×32 region at (0, 0) of
                // backgroundImages[0] with its bottom-left corner at (84, 66).
                if (mapObjectData[i][2] >= -40 && mapObjectData[i][2] <= 278 && mapObjectData[i][3] > -16 && mapObjectData[i][2] <= 278 && mapObjectData[i][1] < 60) {
                    drawImageAligned(g, mapObjectData[i][2] - mapObjectFrames[mapObjectData[i][1] - 40][5], mapObjectData[i][3] + mapObjectFrames[mapObjectData[i][1] - 40][6],
                            backgroundImages[mapObjectFrames[mapObjectData[i][1] - 40][0]], mapObjectFrames[mapObjectData[i][1] - 40][1], mapObjectFrames[mapObjectData[i][1] - 40][2],
                            mapObjectFrames[mapObjectData[i][1] - 40][3], mapObjectFrames[mapObjectData[i][1] - 40][4], Graphics.BOTTOM | Graphics.LEFT);
                }
                if (mapObjectData[i][1] == 15 && rectsOverlap(mapObjectData[i][2], mapObjectData[i][3], 16, 16, heroX, heroY, 18, 30)) {
                    try {
                        mapImage = null;
                        System.gc();
                        mapImage = Image.createImage("/map0.png");
                    } catch (Exception ex1) {
                        System.out.println(ex1);
                    }
                    stage = -1;
                    leaveStage(0);
                }
                if (mapObjectData[i][1] == 16 && rectsOverlap(mapObjectData[i][2], mapObjectData[i][3], 16, 16, heroX, heroY, 18, 30)) {
                    try {
                        mapImage = null;
                        System.gc();
                        mapImage = Image.createImage("/map1.png");
                    } catch (Exception ex1) {
                        System.out.println(ex1);
                    }
                    stage = 10;
                    leaveStage(0);
                }
                if (mapObjectData[i][1] == 17 && rectsOverlap(mapObjectData[i][2], mapObjectData[i][3], 16, 16, heroX, heroY, 18, 30)) {
                    try {
                        mapImage = null;
                        System.gc();
                        mapImage = Image.createImage("/map2.png");
                    } catch (Exception ex1) {
                        System.out.println(ex1);
                    }
                    leaveStage(0);
                }
                // Types 60, 62 and 63 are exits drawn from backgroundImages[0] one tile above
                // their cell, and touching one advances a stage. Types 62 and 63 also null
                // mapImage, so loadLevel reloads the level images.
                if (mapObjectData[i][1] == 60) {
                    g.drawImage(backgroundImages[0], mapObjectData[i][2], mapObjectData[i][3] - 16, Graphics.TOP | Graphics.LEFT);
                    if (rectsOverlap(mapObjectData[i][2], mapObjectData[i][3], 16, 16, heroX, heroY, 18, 30)) {
                        leaveStage(0);
                    }
                }
                if (mapObjectData[i][1] == 62) {
                    g.drawImage(backgroundImages[0], mapObjectData[i][2], mapObjectData[i][3] - 16, Graphics.TOP | Graphics.LEFT);
                    if (rectsOverlap(mapObjectData[i][2], mapObjectData[i][3], 16, 16, heroX, heroY, 18, 30)) {
                        mapImage = null;
                        leaveStage(0);
                    }
                }
                if (mapObjectData[i][1] == 63) {
                    g.drawImage(backgroundImages[0], mapObjectData[i][2], mapObjectData[i][3] - 16, Graphics.TOP | Graphics.LEFT);
                    if (rectsOverlap(mapObjectData[i][2], mapObjectData[i][3], 16, 16, heroX, heroY, 18, 30)) {
                        mapImage = null;
                        leaveStage(0);
                    }
                }
                // 应用本帧卷屏产生的位移
                mapObjectData[i][2] = (short) (mapObjectData[i][2] + mapObjectData[i][5]);
                mapObjectData[i][3] = (short) (mapObjectData[i][3] + mapObjectData[i][6]);
                mapObjectData[i][5] = 0;
                mapObjectData[i][6] = 0;
            }
        }
    }

    /**
     * Creates an enemy in the first free one of 10 slots, with hp by type: 21 gets 25, 22 gets
     * 200, 23 gets 55, 24 gets 70, 25 gets 100, 26 gets 500, 27 gets 600, and others (talkers
     * included) get 0. It starts facing up in wander mode and is dropped when all slots are full.
     */
    private void spawnEnemy(short enemyType, int x, int y) {
        if (guardSeed0 != GuardTable.values[0]) {
            return;
        }

        int enemyHp = 0;
        int animIndex = 0;
        int wanderTicks = 0;
        int stepTicks = 30;
        if (enemyType == 21) {
            enemyHp = 25;
        }
        if (enemyType == 22) {
            enemyHp = 200;
        }
        if (enemyType == 23) {
            enemyHp = 55;
        }
        if (enemyType == 24) {
            enemyHp = 70;
        }
        if (enemyType == 25) {
            enemyHp = 100;
        }
        if (enemyType == 26) {
            enemyHp = 500;
        }
        if (enemyType == 27) {
            enemyHp = 600;
        }
        int i = 0;
        while (i < 10) {
            if (enemyData[i][0] != 0) {
                i++;
                continue;
            }
            enemyData[i][0] = 1;
            enemyData[i][1] = enemyType;
            enemyData[i][2] = (short) x;
            enemyData[i][3] = (short) y;
            enemyData[i][4] = (short) enemyHp;
            enemyData[i][5] = 5;
            enemyData[i][6] = (short) animIndex;
            enemyData[i][7] = 1;
            enemyData[i][8] = (short) wanderTicks;
            enemyData[i][9] = (short) stepTicks;
            enemyData[i][10] = 0;
            break;
        }
    }

    /**
     * Runs and draws each live enemy by type. Talkers (30–35) stand still and set heroBlocked
     * while the hero overlaps them. Fighters (21–27) share one pattern: wander in a random
     * direction, switch to attack mode when the hero comes close, face the hero and hurt it on
     * contact, and go back to wandering once the hero has left.
     */
    private void updateEnemies(Graphics g) {
        if (guardSeed0 != GuardTable.values[0]) {
            return;
        }

        heroBlocked = false;
        for (int i = 0; i < 10; i++) {
            if (enemyData[i][0] == 1) {
                // 30~35 为可对话的人物
                if (enemyData[i][1] >= 30 && enemyData[i][1] <= 35) {
                    // Talkers are drawn only near the screen, from 16 × 33 cells of
                    // enemyImages[0], one column per type.
                    if (enemyData[i][2] >= -16 && enemyData[i][2] <= 278 && enemyData[i][3] > -16 && enemyData[i][3] <= 278) {
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[0], (enemyData[i][1] - 30) * 16, 0, 16, 33, Graphics.TOP | Graphics.LEFT);
                    }
                    if (rectsOverlap(enemyData[i][2], enemyData[i][3], 20, 20, heroX, heroY, 20, 20)) {
                        heroBlocked = true;
                        speakerIndex = (short) (enemyData[i][1] - 30);
                    }
                }
                if (enemyData[i][1] == 21) {
                    g.setColor(0xff0000);
                    // Type 21's health bar is its hp in pixels. The other types divide hp by 5, so
                    // 500 hp draws a 100-px bar.
                    g.fillRect(enemyData[i][2], enemyData[i][3] - 3, enemyData[i][4], 2);
                    // Death is hp below zero, so 0 hp still lives. The slot is freed, the kill
                    // counted, a level-up or potion drop checked, and a death effect spawned.
                    if (enemyData[i][4] < 0) {
                        enemyData[i][0] = 0;
                        killCount++;
                        checkLevelUp();
                        spawnParticle((short) 1, (short) 2, (short) (enemyData[i][2] - 4), enemyData[i][3]);
                    }

                    // Wander mode: [8] counts up to 25, then a new random facing is picked. Every
                    // third frame the enemy steps 3 px that way and advances its animation,
                    // turning back when the next spot is not walkable.
                    if (enemyData[i][10] == 0) {
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[1], 29 * animOffsets[enemyData[i][6]], enemyData[i][7] * 33, 29, 33, Graphics.TOP | Graphics.LEFT);
                        if (enemyData[i][8] < 25) {
                            enemyData[i][8]++;
                        } else {
                            enemyData[i][8] = 0;
                            // Math.abs(nextInt()) % 4 gives a facing from 0 to 3.
                            enemyData[i][7] = (short) (Math.abs(random.nextInt()) % 4);
                        }
                        //移动方向
                        if (enemyData[i][8] != 0) {
                            if (enemyData[i][9] < 2) {
                                enemyData[i][9]++;
                            } else {
                                enemyData[i][9] = 0;
                                if (enemyData[i][6]++ >= animOffsets.length - 1) {
                                    enemyData[i][6] = 0;
                                }
                                if (enemyData[i][7] == 3) {
                                    if (isWalkable(enemyData[i][2] + 3, enemyData[i][3])) {
                                        enemyData[i][2] += 3;
                                    } else {
                                        enemyData[i][7] = 2;
                                    }
                                }
                                if (enemyData[i][7] == 2) {
                                    if (isWalkable(enemyData[i][2] - 3, enemyData[i][3])) {
                                        enemyData[i][2] -= 3;
                                    } else {
                                        enemyData[i][7] = 3;
                                    }
                                }
                                if (enemyData[i][7] == 0) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] + 30)) {
                                        enemyData[i][3] += 3;
                                    } else {
                                        enemyData[i][7] = 1;
                                    }
                                }
                                if (enemyData[i][7] == 1) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] - 3)) {
                                        enemyData[i][3] -= 3;
                                    } else {
                                        enemyData[i][7] = 0;
                                    }
                                }
                            }
                        }
                        // Close contact switches to attack mode: the 30×30 box starting 5 px above
                        // the enemy overlaps the hero's 10×20 box.
                        if (rectsOverlap(enemyData[i][2], enemyData[i][3] - 5, 30, 30, heroX, heroY, 10, 20)) {
                            enemyData[i][10] = 1;
                        }
                    }
                    // Attack mode cycles [9] through 13 frames. After 5, the enemy turns toward
                    // the hero; the vertical test runs last, so it wins unless the y values are
                    // equal. It hurts the hero on each frame they overlap, so about 7 of every 13
                    // frames can hit. At the end of a cycle it goes back to wandering if the hero
                    // is out of reach.
                    if (enemyData[i][10] == 1) {
                        if (enemyData[i][9] > 12) {
                            enemyData[i][6] = 0;
                            enemyData[i][9] = 0;
                            if (!rectsOverlap(enemyData[i][2], enemyData[i][3], 30, 28, heroX, heroY, 10, 20)) {
                                enemyData[i][10] = 0;
                            }
                            drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[1], 0, enemyData[i][7] * 33, 29, 33, Graphics.TOP | Graphics.LEFT);
                        }
                        if (enemyData[i][9] > 5) {
                            if (enemyData[i][2] > heroX) {
                                enemyData[i][7] = 2;
                            }
                            if (enemyData[i][2] < heroX) {
                                enemyData[i][7] = 3;
                            }
                            if (enemyData[i][3] > heroY) {
                                enemyData[i][7] = 1;
                            }
                            if (enemyData[i][3] < heroY) {
                                enemyData[i][7] = 0;
                            }
                            if (rectsOverlap(enemyData[i][2], enemyData[i][3], 20, 25, heroX, heroY, 10, 20)) {
                                spawnParticle((short) 0, (short) 0, enemyData[i][2], enemyData[i][3]);
                                // Example: type 21 deals enemyStats[0] = 2, so with defense 1 the
                                // hero loses 1 hp per hit frame, and defense 2 or more blocks it.
                                if (enemyStats[enemyData[i][1] - 21][0] - defense > 0) {
                                    hp -= enemyStats[enemyData[i][1] - 21][0] - defense;
                                }
                            }
                            drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[1], 87, enemyData[i][7] * 33, 44, 33, Graphics.TOP | Graphics.LEFT);
                        }
                        if (enemyData[i][9] <= 5) {
                            drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[1], 0, enemyData[i][7] * 33, 29, 33, Graphics.TOP | Graphics.LEFT);
                        }
                        enemyData[i][9]++;
                    }
                }
                // Type 22 follows type 21's pattern but steps every second frame and counts 2
                // kills. Its attack sprite switches from x 114 to x 175 late in the cycle. It is
                // also one of the bosses whose death clears the level in checkBulletHit.
                if (enemyData[i][1] == 22) {
                    g.setColor(0xff0000);
                    g.fillRect(enemyData[i][2], enemyData[i][3] - 3, enemyData[i][4] / 5, 2);
                    if (enemyData[i][4] < 0) {
                        enemyData[i][0] = 0;
                        killCount += 2;
                        checkLevelUp();
                        spawnParticle((short) 1, (short) 2, (short) (enemyData[i][2] - 4), enemyData[i][3]);
                    }
                    if (enemyData[i][10] == 0) {
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[2], 38 * animOffsets[enemyData[i][6]], enemyData[i][7] * 41, 38, 41, Graphics.TOP | Graphics.LEFT);
                        if (enemyData[i][8] < 25) {
                            enemyData[i][8]++;
                        } else {
                            enemyData[i][8] = 0;
                            enemyData[i][7] = (short) (Math.abs(random.nextInt()) % 4);
                        }
                        if (enemyData[i][8] != 0) {
                            if (enemyData[i][9] < 1) {
                                enemyData[i][9]++;
                            } else {
                                enemyData[i][9] = 0;
                                if (enemyData[i][6]++ >= animOffsets.length - 1) {
                                    enemyData[i][6] = 0;
                                }
                                if (enemyData[i][7] == 3) {
                                    if (isWalkable(enemyData[i][2] + 3, enemyData[i][3])) {
                                        enemyData[i][2] += 3;
                                    } else {
                                        enemyData[i][7] = 2;
                                    }
                                }
                                if (enemyData[i][7] == 2) {
                                    if (isWalkable(enemyData[i][2] - 3, enemyData[i][3])) {
                                        enemyData[i][2] -= 3;
                                    } else {
                                        enemyData[i][7] = 3;
                                    }
                                }
                                if (enemyData[i][7] == 0) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] + 30)) {
                                        enemyData[i][3] += 3;
                                    } else {
                                        enemyData[i][7] = 1;
                                    }
                                }
                                if (enemyData[i][7] == 1) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] - 3)) {
                                        enemyData[i][3] -= 3;
                                    } else {
                                        enemyData[i][7] = 0;
                                    }
                                }
                            }
                        }
                        if (rectsOverlap(enemyData[i][2], enemyData[i][3] - 5, 30, 30, heroX, heroY, 10, 20)) {
                            enemyData[i][10] = 1;
                        }
                    }
                    if (enemyData[i][10] == 1) {
                        int frameX = 114;
                        if (enemyData[i][9] > 12) {
                            enemyData[i][6] = 0;
                            enemyData[i][9] = 0;
                            if (!rectsOverlap(enemyData[i][2], enemyData[i][3], 30, 28, heroX, heroY, 10, 20)) {
                                enemyData[i][10] = 0;
                            }
                        }
                        if (enemyData[i][9] > 5) {
                            frameX = 114;
                            if (enemyData[i][9] > 8) {
                                frameX = 175;
                            }
                            if (enemyData[i][2] > heroX) {
                                enemyData[i][7] = 2;
                            }
                            if (enemyData[i][2] < heroX) {
                                enemyData[i][7] = 3;
                            }
                            if (enemyData[i][3] > heroY) {
                                enemyData[i][7] = 1;
                            }
                            if (enemyData[i][3] < heroY) {
                                enemyData[i][7] = 0;
                            }
                            if (rectsOverlap(enemyData[i][2] + 4, enemyData[i][3], 20, 25, heroX, heroY, 10, 20)) {
                                spawnParticle((short) 0, (short) 0, enemyData[i][2], enemyData[i][3]);
                                if (enemyStats[enemyData[i][1] - 21][0] - defense > 0) {
                                    hp -= enemyStats[enemyData[i][1] - 21][0] - defense;
                                }
                            }
                        }
                        enemyData[i][9]++;
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[2], frameX, enemyData[i][7] * 41, 61, 41, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Type 23 follows type 21's pattern with enemyImages[3] in 40×45 cells and a
                // 45-wide attack frame at x 120.
                if (enemyData[i][1] == 23) {
                    g.setColor(0xff0000);
                    g.fillRect(enemyData[i][2], enemyData[i][3] - 3, enemyData[i][4] / 5, 2);
                    if (enemyData[i][4] < 0) {
                        enemyData[i][0] = 0;
                        killCount++;
                        checkLevelUp();
                        spawnParticle((short) 1, (short) 2, (short) (enemyData[i][2] - 4), enemyData[i][3]);
                    }
                    if (enemyData[i][10] == 0) {
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[3], 40 * animOffsets[enemyData[i][6]], enemyData[i][7] * 45, 40, 45, Graphics.TOP | Graphics.LEFT);
                        if (enemyData[i][8] < 25) {
                            enemyData[i][8]++;
                        } else {
                            enemyData[i][8] = 0;
                            enemyData[i][7] = (short) (Math.abs(random.nextInt()) % 4);
                        }
                        if (enemyData[i][8] != 0) {
                            if (enemyData[i][9] < 2) {
                                enemyData[i][9]++;
                            } else {
                                enemyData[i][9] = 0;
                                if (enemyData[i][6]++ >= animOffsets.length - 1) {
                                    enemyData[i][6] = 0;
                                }
                                if (enemyData[i][7] == 3) {
                                    if (isWalkable(enemyData[i][2] + 3, enemyData[i][3])) {
                                        enemyData[i][2] += 3;
                                    } else {
                                        enemyData[i][7] = 2;
                                    }
                                }
                                if (enemyData[i][7] == 2) {
                                    if (isWalkable(enemyData[i][2] - 3, enemyData[i][3])) {
                                        enemyData[i][2] -= 3;
                                    } else {
                                        enemyData[i][7] = 3;
                                    }
                                }
                                if (enemyData[i][7] == 0) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] + 30)) {
                                        enemyData[i][3] += 3;
                                    } else {
                                        enemyData[i][7] = 1;
                                    }
                                }
                                if (enemyData[i][7] == 1) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] - 3)) {
                                        enemyData[i][3] -= 3;
                                    } else {
                                        enemyData[i][7] = 0;
                                    }
                                }
                            }
                        }
                        if (rectsOverlap(enemyData[i][2], enemyData[i][3] - 5, 30, 30, heroX, heroY, 10, 20)) {
                            enemyData[i][10] = 1;
                        }
                    }
                    if (enemyData[i][10] == 1) {
                        if (enemyData[i][9] > 12) {
                            enemyData[i][6] = 0;
                            enemyData[i][9] = 0;
                            if (!rectsOverlap(enemyData[i][2], enemyData[i][3], 30, 28, heroX, heroY, 10, 20)) {
                                enemyData[i][10] = 0;
                            }
                        }
                        if (enemyData[i][9] > 5) {
                            if (enemyData[i][2] > heroX) {
                                enemyData[i][7] = 2;
                            }
                            if (enemyData[i][2] < heroX) {
                                enemyData[i][7] = 3;
                            }
                            if (enemyData[i][3] > heroY) {
                                enemyData[i][7] = 1;
                            }
                            if (enemyData[i][3] < heroY) {
                                enemyData[i][7] = 0;
                            }
                            if (rectsOverlap(enemyData[i][2], enemyData[i][3], 20, 25, heroX, heroY, 10, 20)) {
                                spawnParticle((short) 0, (short) 0, enemyData[i][2], enemyData[i][3]);
                                if (enemyStats[enemyData[i][1] - 21][0] - defense > 0) {
                                    hp -= enemyStats[enemyData[i][1] - 21][0] - defense;
                                }
                            }
                        }
                        enemyData[i][9]++;
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[3], 120, enemyData[i][7] * 45, 45, 45, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Type 24 follows the same pattern with enemyImages[4] in 40×40 cells.
                if (enemyData[i][1] == 24) {
                    g.setColor(0xff0000);
                    g.fillRect(enemyData[i][2], enemyData[i][3] - 3, enemyData[i][4] / 5, 2);
                    if (enemyData[i][4] < 0) {
                        enemyData[i][0] = 0;
                        killCount++;
                        checkLevelUp();
                        spawnParticle((short) 1, (short) 2, (short) (enemyData[i][2] - 4), enemyData[i][3]);
                    }
                    if (enemyData[i][10] == 0) {
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[4], 40 * animOffsets[enemyData[i][6]], enemyData[i][7] * 40, 40, 40, Graphics.TOP | Graphics.LEFT);
                        if (enemyData[i][8] < 25) {
                            enemyData[i][8]++;
                        } else {
                            enemyData[i][8] = 0;
                            enemyData[i][7] = (short) (Math.abs(random.nextInt()) % 4);
                        }
                        if (enemyData[i][8] != 0) {
                            if (enemyData[i][9] < 2) {
                                enemyData[i][9]++;
                            } else {
                                enemyData[i][9] = 0;
                                if (enemyData[i][6]++ >= animOffsets.length - 1) {
                                    enemyData[i][6] = 0;
                                }
                                if (enemyData[i][7] == 3) {
                                    if (isWalkable(enemyData[i][2] + 3, enemyData[i][3])) {
                                        enemyData[i][2] += 3;
                                    } else {
                                        enemyData[i][7] = 2;
                                    }
                                }
                                if (enemyData[i][7] == 2) {
                                    if (isWalkable(enemyData[i][2] - 3, enemyData[i][3])) {
                                        enemyData[i][2] -= 3;
                                    } else {
                                        enemyData[i][7] = 3;
                                    }
                                }
                                if (enemyData[i][7] == 0) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] + 30)) {
                                        enemyData[i][3] += 3;
                                    } else {
                                        enemyData[i][7] = 1;
                                    }
                                }
                                if (enemyData[i][7] == 1) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] - 3)) {
                                        enemyData[i][3] -= 3;
                                    } else {
                                        enemyData[i][7] = 0;
                                    }
                                }
                            }
                        }
                        if (rectsOverlap(enemyData[i][2], enemyData[i][3] - 5, 30, 30, heroX, heroY, 10, 20)) {
                            enemyData[i][10] = 1;
                        }
                    }
                    if (enemyData[i][10] == 1) {
                        if (enemyData[i][9] > 12) {
                            enemyData[i][6] = 0;
                            enemyData[i][9] = 0;
                            if (!rectsOverlap(enemyData[i][2], enemyData[i][3], 30, 28, heroX, heroY, 10, 20)) {
                                enemyData[i][10] = 0;
                            }
                        }
                        if (enemyData[i][9] > 5) {
                            if (enemyData[i][2] > heroX) {
                                enemyData[i][7] = 2;
                            }
                            if (enemyData[i][2] < heroX) {
                                enemyData[i][7] = 3;
                            }
                            if (enemyData[i][3] > heroY) {
                                enemyData[i][7] = 1;
                            }
                            if (enemyData[i][3] < heroY) {
                                enemyData[i][7] = 0;
                            }
                            if (rectsOverlap(enemyData[i][2], enemyData[i][3], 20, 25, heroX, heroY, 10, 20)) {
                                spawnParticle((short) 0, (short) 0, enemyData[i][2], enemyData[i][3]);
                                if (enemyStats[enemyData[i][1] - 21][0] - defense > 0) {
                                    hp -= enemyStats[enemyData[i][1] - 21][0] - defense;
                                }
                            }
                        }
                        enemyData[i][9]++;
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[4], 120, enemyData[i][7] * 40, 40, 40, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Type 25 follows the same pattern with enemyImages[5] in 20×30 cells and a
                // 30-wide attack frame at x 60.
                if (enemyData[i][1] == 25) {
                    g.setColor(0xff0000);
                    g.fillRect(enemyData[i][2], enemyData[i][3] - 3, enemyData[i][4] / 5, 2);
                    if (enemyData[i][4] < 0) {
                        enemyData[i][0] = 0;
                        killCount++;
                        checkLevelUp();
                        spawnParticle((short) 1, (short) 2, (short) (enemyData[i][2] - 4), enemyData[i][3]);
                    }
                    if (enemyData[i][10] == 0) {
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[5], 20 * animOffsets[enemyData[i][6]], enemyData[i][7] * 30, 20, 30, Graphics.TOP | Graphics.LEFT);
                        if (enemyData[i][8] < 25) {
                            enemyData[i][8]++;
                        } else {
                            enemyData[i][8] = 0;
                            enemyData[i][7] = (short) (Math.abs(random.nextInt()) % 4);
                        }
                        if (enemyData[i][8] != 0) {
                            if (enemyData[i][9] < 2) {
                                enemyData[i][9]++;
                            } else {
                                enemyData[i][9] = 0;
                                if (enemyData[i][6]++ >= animOffsets.length - 1) {
                                    enemyData[i][6] = 0;
                                }
                                if (enemyData[i][7] == 3) {
                                    if (isWalkable(enemyData[i][2] + 3, enemyData[i][3])) {
                                        enemyData[i][2] += 3;
                                    } else {
                                        enemyData[i][7] = 2;
                                    }
                                }
                                if (enemyData[i][7] == 2) {
                                    if (isWalkable(enemyData[i][2] - 3, enemyData[i][3])) {
                                        enemyData[i][2] -= 3;
                                    } else {
                                        enemyData[i][7] = 3;
                                    }
                                }
                                if (enemyData[i][7] == 0) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] + 30)) {
                                        enemyData[i][3] += 3;
                                    } else {
                                        enemyData[i][7] = 1;
                                    }
                                }
                                if (enemyData[i][7] == 1) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] - 3)) {
                                        enemyData[i][3] -= 3;
                                    } else {
                                        enemyData[i][7] = 0;
                                    }
                                }
                            }
                        }
                        if (rectsOverlap(enemyData[i][2], enemyData[i][3] - 5, 30, 30, heroX, heroY, 10, 20)) {
                            enemyData[i][10] = 1;
                        }
                    }
                    if (enemyData[i][10] == 1) {
                        if (enemyData[i][9] > 12) {
                            enemyData[i][6] = 0;
                            enemyData[i][9] = 0;
                            if (!rectsOverlap(enemyData[i][2], enemyData[i][3], 30, 28, heroX, heroY, 10, 20)) {
                                enemyData[i][10] = 0;
                            }
                        }
                        if (enemyData[i][9] > 5) {
                            if (enemyData[i][2] > heroX) {
                                enemyData[i][7] = 2;
                            }
                            if (enemyData[i][2] < heroX) {
                                enemyData[i][7] = 3;
                            }
                            if (enemyData[i][3] > heroY) {
                                enemyData[i][7] = 1;
                            }
                            if (enemyData[i][3] < heroY) {
                                enemyData[i][7] = 0;
                            }
                            if (rectsOverlap(enemyData[i][2], enemyData[i][3], 20, 25, heroX, heroY, 10, 20)) {
                                spawnParticle((short) 0, (short) 0, enemyData[i][2], enemyData[i][3]);
                                if (enemyStats[enemyData[i][1] - 21][0] - defense > 0) {
                                    hp -= enemyStats[enemyData[i][1] - 21][0] - defense;
                                }
                            }
                        }
                        enemyData[i][9]++;
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[5], 60, enemyData[i][7] * 30, 30, 30, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Boss type 26 steps every second frame, counts 2 kills and uses 45×65 cells of
                // enemyImages[6]. Its death also clears the level through checkBulletHit.
                if (enemyData[i][1] == 26) {
                    g.setColor(0xff0000);
                    g.fillRect(enemyData[i][2], enemyData[i][3] - 3, enemyData[i][4] / 5, 2);
                    if (enemyData[i][4] < 0) {
                        enemyData[i][0] = 0;
                        killCount += 2;
                        checkLevelUp();
                        spawnParticle((short) 1, (short) 2, (short) (enemyData[i][2] - 4), enemyData[i][3]);
                    }
                    if (enemyData[i][10] == 0) {
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[6], 45 * animOffsets[enemyData[i][6]], enemyData[i][7] * 65, 45, 65, Graphics.TOP | Graphics.LEFT);
                        if (enemyData[i][8] < 25) {
                            enemyData[i][8]++;
                        } else {
                            enemyData[i][8] = 0;
                            enemyData[i][7] = (short) (Math.abs(random.nextInt()) % 4);
                        }
                        if (enemyData[i][8] != 0) {
                            if (enemyData[i][9] < 1) {
                                enemyData[i][9]++;
                            } else {
                                enemyData[i][9] = 0;
                                if (enemyData[i][6]++ >= animOffsets.length - 1) {
                                    enemyData[i][6] = 0;
                                }
                                if (enemyData[i][7] == 3) {
                                    if (isWalkable(enemyData[i][2] + 3, enemyData[i][3])) {
                                        enemyData[i][2] += 3;
                                    } else {
                                        enemyData[i][7] = 2;
                                    }
                                }
                                if (enemyData[i][7] == 2) {
                                    if (isWalkable(enemyData[i][2] - 3, enemyData[i][3])) {
                                        enemyData[i][2] -= 3;
                                    } else {
                                        enemyData[i][7] = 3;
                                    }
                                }
                                if (enemyData[i][7] == 0) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] + 30)) {
                                        enemyData[i][3] += 3;
                                    } else {
                                        enemyData[i][7] = 1;
                                    }
                                }
                                if (enemyData[i][7] == 1) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] - 3)) {
                                        enemyData[i][3] -= 3;
                                    } else {
                                        enemyData[i][7] = 0;
                                    }
                                }
                            }
                        }
                        if (rectsOverlap(enemyData[i][2], enemyData[i][3] - 5, 30, 30, heroX, heroY, 10, 20)) {
                            enemyData[i][10] = 1;
                        }
                    }
                    if (enemyData[i][10] == 1) {
                        if (enemyData[i][9] > 12) {
                            enemyData[i][6] = 0;
                            enemyData[i][9] = 0;
                            if (!rectsOverlap(enemyData[i][2], enemyData[i][3], 30, 28, heroX, heroY, 10, 20)) {
                                enemyData[i][10] = 0;
                            }
                        }
                        if (enemyData[i][9] > 5) {
                            if (enemyData[i][2] > heroX) {
                                enemyData[i][7] = 2;
                            }
                            if (enemyData[i][2] < heroX) {
                                enemyData[i][7] = 3;
                            }
                            if (enemyData[i][3] > heroY) {
                                enemyData[i][7] = 1;
                            }
                            if (enemyData[i][3] < heroY) {
                                enemyData[i][7] = 0;
                            }
                            if (rectsOverlap(enemyData[i][2] + 4, enemyData[i][3], 20, 25, heroX, heroY, 10, 20)) {
                                spawnParticle((short) 0, (short) 0, enemyData[i][2], enemyData[i][3]);
                                if (enemyStats[enemyData[i][1] - 21][0] - defense > 0) {
                                    hp -= enemyStats[enemyData[i][1] - 21][0] - defense;
                                }
                            }
                        }
                        enemyData[i][9]++;
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[6], 140, enemyData[i][7] * 60, 60, 65, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Boss type 27 uses 35×35 cells of enemyImages[7]. Its downward wander probes 3 px
                // below its top where the other types probe 30 px.
                if (enemyData[i][1] == 27) {
                    g.setColor(0xff0000);
                    g.fillRect(enemyData[i][2], enemyData[i][3] - 3, enemyData[i][4] / 5, 2);
                    if (enemyData[i][4] < 0) {
                        enemyData[i][0] = 0;
                        killCount += 2;
                        checkLevelUp();
                        spawnParticle((short) 1, (short) 2, (short) (enemyData[i][2] - 4), enemyData[i][3]);
                    }
                    if (enemyData[i][10] == 0) {
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[7], 35 * animOffsets[enemyData[i][6]], enemyData[i][7] * 35, 35, 35, Graphics.TOP | Graphics.LEFT);
                        if (enemyData[i][8] < 25) {
                            enemyData[i][8]++;
                        } else {
                            enemyData[i][8] = 0;
                            enemyData[i][7] = (short) (Math.abs(random.nextInt()) % 4);
                        }
                        if (enemyData[i][8] != 0) {
                            if (enemyData[i][9] < 1) {
                                enemyData[i][9]++;
                            } else {
                                enemyData[i][9] = 0;
                                if (enemyData[i][6]++ >= animOffsets.length - 1) {
                                    enemyData[i][6] = 0;
                                }
                                if (enemyData[i][7] == 3) {
                                    if (isWalkable(enemyData[i][2] + 3, enemyData[i][3])) {
                                        enemyData[i][2] += 3;
                                    } else {
                                        enemyData[i][7] = 2;
                                    }
                                }
                                if (enemyData[i][7] == 2) {
                                    if (isWalkable(enemyData[i][2] - 3, enemyData[i][3])) {
                                        enemyData[i][2] -= 3;
                                    } else {
                                        enemyData[i][7] = 3;
                                    }
                                }
                                if (enemyData[i][7] == 0) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] + 3)) {
                                        enemyData[i][3] += 3;
                                    } else {
                                        enemyData[i][7] = 1;
                                    }
                                }
                                if (enemyData[i][7] == 1) {
                                    if (isWalkable(enemyData[i][2], enemyData[i][3] - 3)) {
                                        enemyData[i][3] -= 3;
                                    } else {
                                        enemyData[i][7] = 0;
                                    }
                                }
                            }
                        }
                        if (rectsOverlap(enemyData[i][2], enemyData[i][3] - 5, 30, 30, heroX, heroY, 10, 20)) {
                            enemyData[i][10] = 1;
                        }
                    }
                    if (enemyData[i][10] == 1) {
                        if (enemyData[i][9] > 12) {
                            enemyData[i][6] = 0;
                            enemyData[i][9] = 0;
                            if (!rectsOverlap(enemyData[i][2], enemyData[i][3], 30, 28, heroX, heroY, 10, 20)) {
                                enemyData[i][10] = 0;
                            }
                        }
                        if (enemyData[i][9] > 5) {
                            if (enemyData[i][2] > heroX) {
                                enemyData[i][7] = 2;
                            }
                            if (enemyData[i][2] < heroX) {
                                enemyData[i][7] = 3;
                            }
                            if (enemyData[i][3] > heroY) {
                                enemyData[i][7] = 1;
                            }
                            if (enemyData[i][3] < heroY) {
                                enemyData[i][7] = 0;
                            }
                            if (rectsOverlap(enemyData[i][2] + 4, enemyData[i][3], 20, 25, heroX, heroY, 10, 20)) {
                                spawnParticle((short) 0, (short) 0, enemyData[i][2], enemyData[i][3]);
                                if (enemyStats[enemyData[i][1] - 21][0] - defense > 0) {
                                    hp -= enemyStats[enemyData[i][1] - 21][0] - defense;
                                }
                            }
                        }
                        enemyData[i][9]++;
                        drawImageAligned(g, enemyData[i][2], enemyData[i][3], enemyImages[7], 105, enemyData[i][7] * 35, 35, 35, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Called once per kill. It levels up when killCount reaches 10 × (level + 1) × level: 20 kills
     * for level 1, 60 for level 2, 120 for level 3. Otherwise it may award a potion.
     */
    private void checkLevelUp() {
        if (guardSeed0 != GuardTable.values[0]) {
            return;
        }

        if (killCount >= 10 * (playerLevel + 1) * playerLevel) {
            if (maxHp < 900) {
                // Maxima grow by a tenth, with integer division, while maxHp is below 900: 100
                // becomes 110, then 121.
                maxHp += maxHp / 10;
                maxMp += maxMp / 10;
                maxEnergy += maxEnergy / 10;
            }
            playerLevel++;
            attackPower += 2;
            defense++;
            skillPoints++;
            // Opens the level-up dialog line and starts the 7-frame ring effect that
            // drawFlameEffect draws.
            speakerIndex = 6;
            textPageIndex = 0;
            subState = 3;
            flameTimer = 7;
            return;
        }
        // 偶尔敌人会掉落血瓶
        if (healPotions < 9 && Math.abs(random.nextInt()) % 6 == 1) {
            healPotions++;
            speakerIndex = 7;
            textPageIndex = 0;
            subState = 3;
        }
    }

    /**
     * Draws one of five ellipse rings relative to (x, y). Ring 1 is the smallest and highest, 39
     * px up; ring 5 is the widest and lowest, 8 px up. Rings 2–5 are partial arcs that start at
     * 120 degrees.
     */
    private void drawRingEffect(Graphics g, int effectType, int x, int y) {
        if (guardSeed4 != GuardTable.values[4]) {
            return;
        }

        switch (effectType) {
            case 1:
                g.setColor(216, 255, 0);
                g.drawArc(x + 10, y - 39, 10, 3, 0, 360);
                g.drawArc(x + 11, y - 39, 9, 2, 0, 360);
                break;
            case 2:
                g.setColor(132, 255, 0);
                g.drawArc(x + 5, y - 34, 20, 7, 120, 300);
                g.drawArc(x + 6, y - 34, 18, 6, 120, 300);
                g.drawArc(x + 7, y - 34, 16, 5, 120, 300);
                break;
            case 3:
                g.setColor(2, 240, 2);
                g.drawArc(x + 3, y - 26, 24, 7, 120, 300);
                g.drawArc(x + 4, y - 26, 22, 6, 120, 300);
                g.drawArc(x + 5, y - 26, 20, 5, 120, 300);
                break;
            case 4:
                g.setColor(2, 240, 2);
                g.drawArc(x + 1, y - 17, 29, 8, 120, 300);
                g.drawArc(x + 2, y - 17, 27, 7, 120, 300);
                g.drawArc(x + 3, y - 17, 25, 6, 120, 300);
                break;
            case 5:
                g.setColor(29, 152, 0);
                g.drawArc(x, y - 8, 31, 8, 120, 300);
                g.drawArc(x + 1, y - 8, 29, 7, 120, 300);
                g.drawArc(x + 2, y - 7, 27, 5, 120, 300);
                break;
            default:
                break;
        }
    }

    /**
     * Plays the level-up rings while flameTimer counts down from 7. Timer 6 shows ring 1, then the
     * rings move down the body: timer 4 shows rings 3, 2 and 1, timer 2 shows 5, 4 and 3, and
     * timer 0 shows ring 5 alone. The origin is (heroX - 8, heroY + 32).
     */
    private void drawFlameEffect(Graphics g) {
        if (guardSeed1 != GuardTable.values[1]) {
            return;
        }

        int flameDx = -8;
        int flameDy = 32;
        if (flameTimer > 0) {
            flameTimer--;
            switch (flameTimer) {
                case 0:
                    drawRingEffect(g, 5, heroX + flameDx, heroY + flameDy);
                    break;
                case 1:
                    drawRingEffect(g, 5, heroX + flameDx, heroY + flameDy);
                    drawRingEffect(g, 4, heroX + flameDx, heroY + flameDy);
                    break;
                case 2:
                    drawRingEffect(g, 5, heroX + flameDx, heroY + flameDy);
                    drawRingEffect(g, 4, heroX + flameDx, heroY + flameDy);
                    drawRingEffect(g, 3, heroX + flameDx, heroY + flameDy);
                    break;
                case 3:
                    drawRingEffect(g, 4, heroX + flameDx, heroY + flameDy);
                    drawRingEffect(g, 3, heroX + flameDx, heroY + flameDy);
                    drawRingEffect(g, 2, heroX + flameDx, heroY + flameDy);
                    break;
                case 4:
                    drawRingEffect(g, 3, heroX + flameDx, heroY + flameDy);
                    drawRingEffect(g, 2, heroX + flameDx, heroY + flameDy);
                    drawRingEffect(g, 1, heroX + flameDx, heroY + flameDy);
                    break;
                case 5:
                    drawRingEffect(g, 2, heroX + flameDx, heroY + flameDy);
                    drawRingEffect(g, 1, heroX + flameDx, heroY + flameDy);
                    break;
                case 6:
                    drawRingEffect(g, 1, heroX + flameDx, heroY + flameDy);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scrolls the view by moveStep (0 right, 1 left, 2 up, 3 down) and shifts screen-space
     * entities the opposite way, so they stay fixed on the map. Enemies, bullets and effects move
     * at once; map objects move through their pending shift. Example: moving right with moveStep 4
     * raises cameraX by 4 and moves an enemy at x 100 to x 96.
     */
    private void moveCamera(int direction) {
        if (guardSeed6 != GuardTable.values[6]) {
            return;
        }

        int dx = 0, dy = 0;
        if (direction == 0) {
            dx = moveStep;
        }
        if (direction == 1) {
            dx = -moveStep;
        }
        if (direction == 2) {
            dy = -moveStep;
        }
        if (direction == 3) {
            dy = moveStep;
        }
        cameraX += dx;
        cameraY += dy;
        for (int i = 0; i < 10; i++) {
            if (enemyData[i][0] == 1) {
                enemyData[i][2] = (short) (enemyData[i][2] - dx);
                enemyData[i][3] = (short) (enemyData[i][3] - dy);
            }
        }
        for (int i = 0; i < 100; i++) {
            if (bulletData[i][0] == 1) {
                bulletData[i][3] = (short) (bulletData[i][3] - dx);
                bulletData[i][4] = (short) (bulletData[i][4] - dy);
            }
        }
        for (int i = 0; i < 50; i++) {
            if (effectData[i][0] == 1) {
                effectData[i][2] = (short) (effectData[i][2] - dx);
                effectData[i][3] = (short) (effectData[i][3] - dy);
            }
            if (mapObjectData[i][0] == 1) {
                mapObjectData[i][5] = (short) -dx;
                mapObjectData[i][6] = (short) -dy;
            }
        }
    }

    /**
     * Drops references to play and menu images so the garbage collector can reclaim them before
     * the next set loads. drawMainScreen calls it when a new game starts.
     */
    private void releaseImages() {
        if (guardSeed5 != GuardTable.values[5]) {
            return;
        }

        try {
            numberFontImage = null;
            heroImage = null;
            bloodBarImage = null;
            splashImage = null;
            backgroundImages[0] = null;
            hudIconImage = null;
            heroFaceImages[0] = null;
            heroFaceImages[1] = null;
            bulletImages[0] = null;
            bulletImages[1] = null;
            explosionImages[0] = null;
            explosionImages[1] = null;
            explosionImages[2] = null;
            splashImage = null;
            titleImage = null;
            spareImage = null;
            mapImage = null;
            heroImage = null;
            bloodBarImage = null;
            armImage = null;
            tempImage = null;
            enemyImages[7] = null;
            menuIconImages[2] = null;
            bulletImages[3] = null;
            explosionImages[4] = null;
            backgroundImages[1] = null;
            extraImage = null;
            nameImage = null;
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
}
