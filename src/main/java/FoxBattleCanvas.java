/*
 * Runs a tile-based side-scrolling game on a full-screen canvas. A game thread started by the
 * constructor loops in run: each frame it executes one script line, does the work for the state
 * held in the static gameState code (splash, title, menus, play, dialogs, transitions) and
 * repaints, and paint draws whatever that state selects. keyPressed and keyReleased set input
 * flags, and updatePlayerState turns them into steps through movePlayer and canMove. A line-based
 * script interpreter (loadScript, stepScript, executeScriptLine) loads maps with loadStage, places
 * sprites and shows dialogs, and map cells carry event scripts that run when the player walks onto
 * them. Record stores keep the unlocked stage count and a registration flag, and LCDUI forms
 * handled in commandAction put continuing, buying stages, extra lives and ranking behind sendSms.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Two threads share the fields below: the game thread inside run, and the UI thread through
 * keyPressed, keyReleased, hideNotify, commandAction and paint. Only updatePlayerState, stepScript
 * and loadScript are synchronized, so other shared state such as gameState, dialogPanel and the
 * sprite list is read and written from both threads without locking.
 */
public final class FoxBattleCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Index 0 is shown for the help item and index 1 for the about item. keyPressed picks
     * helpTexts[menuSelection - 1], so this order must match menuItems entries 1 and 2. Leading
     * newlines become blank lines after wrapText.
     */
    static final String[] helpTexts = {
        "\n\n     狐狸的智慧与活力尽在这里展现！来吧，您会爱上它的！\n\n     - 按键说明 -\n \n5键和右软键:拾物品，攻击，冲刺\n数字键4,6和左右键:行走\n数字键2和向上键:跳跃\n数字1和3键:斜跳\n主角持有物品时，数字键8和向下键:躲藏\n左软键:系统菜单\n",
        "\n\n游戏名称:\n火狐冒险\n版本号:1.0\n\n示例游戏公司\nwww.studio.example\n\n"
    };
    /**
     * keyPressed in state 104 switches on the selected index: 0 starts a game or asks for
     * registration, 1 and 2 open text panels, and 3 exits. Reordering these labels changes which
     * action each one triggers.
     */
    static final String[] menuItems = {
        "开始游戏", "游戏帮助", "关于游戏", "退出游戏"
    };
    /**
     * Filled in the static block. showExitMenu copies it into the in-game menu, and onMenuSelect
     * acts on the chosen index: 0 opens the rank form, 1 resumes play and 2 opens the extra-lives
     * list.
     */
    static final String[] exitMenuItems;
    /**
     * Codes used in this class: 100 splash, 101 title, 104 main menu, 102 help text, 13 transition
     * or toast, 11 play, 14 timed dialog, 18 in-game menu, 16 and 105 one-shot form prompts, 12,
     * 17 and 38 key-driven panels, and 99, set right after a new game starts. run and paint both
     * switch on it, and the key handlers and commandAction change it from the UI thread.
     */
    static byte gameState; //游戏状态

    /**
     * showDialog stores the state it interrupts here. closeDialog returns to that state, or to
     * play when it equals the current state.
     */
    byte savedState; //打开对话框前的游戏状态
    //按键状态标志
    boolean jumpPressed;
    /**
     * keyPressed sets these movement flags during play and updatePlayerState reads them.
     * keyReleased, hideNotify, damage and respawn all clear every flag together, so releasing any
     * key stops every held action.
     */
    boolean hidePressed;
    boolean leftPressed;
    boolean rightPressed;

    /**
     * Set by showToast and cleared only by onScriptEnd. While it is set, keyPressed ignores every
     * key, so a script that shows a toast must reach its end command to give control back.
     */
    boolean messageShowing;
    boolean rushPressed;
    /**
     * The diagonal jump keys only raise these flags. On each play frame, run replays them through
     * keyPressed as a press of the jump code plus the left or right code.
     */
    boolean jumpLeftPressed;
    boolean jumpRightPressed;
    //字体
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * wrapText measures every wrapped line with smallFont, and the clock is drawn in it. largeFont
     * is set at the start of every paint.
     */
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * Same value as the horizontal-flip case in drawRotatedImage. Player frames are drawn as
     * stored when facing left (facingDirection 3) and mirrored with this hint when facing right.
     */
    static int flipHorizontal = 8192; //水平翻转后绘制

    /**
     * Created once in the constructor. Its body is run, which loops while running is true.
     */
    private Thread gameThread;
    /**
     * Milliseconds per game frame. run waits until this much time has passed since the frame
     * began, and the dialog timer adds it each frame. The play clock ticks once every 1000 /
     * frameDelay frames: with 80 that is 12 frames, so a clock second lasts 960 ms.
     */
    public static int frameDelay;

    /**
     * Replaced by loadTitleScreen and loadLevel, and nulled by releaseResources. loadScript reads
     * from extraResources instead when a script name is not in this pack.
     */
    static PakFile resources; //资源包
    /**
     * Loaded on the second splash frame and kept for the whole run. Tile images and the start
     * script are always read from here.
     */
    static PakFile extraResources; //公共资源包

    /**
     * Both sizes are fixed in the constructor rather than read from the canvas. All layout,
     * scrolling and visibility checks use them.
     */
    public static int screenWidth; //屏幕宽
    public static int screenHeight; //屏幕高

    /**
     * Used only by spawnSprites, to pick cells and starting directions.
     */
    Random random = new Random(); //随机数

    static Image logoImage;
    static Image titleImage;
    static Image adImage;
    /**
     * Cut into 8-pixel tiles in loadTitleScreen. drawPanel uses indices 0 to 3 and 5 to 8 as the
     * corners and edges of a 3 by 3 layout.
     */
    static Image[] borderTiles;

    int menuSelection; //菜单项索引
    /**
     * paint adds one per title frame and wraps after 3, so the drawn values cycle 1, 2, 3, 0 and
     * the ad image bobs by up to 3 pixels.
     */
    int animFrame; //标题画面动画帧
    Menu helpPanel; //帮助菜单
    Menu mainMenuPanel; //主菜单
    /**
     * Destination passed to sendSms by every paid form in commandAction.
     */
    String smsNumber = "000000";//发送号码
    Command okCommand = new Command("确定", Command.OK, 0);
    /**
     * commandAction compares commands by reference. showShopList replaces backCommand with a new
     * object, and every form built afterwards adds that new object, so the comparison still
     * matches.
     */
    Command backCommand = new Command("返回", Command.BACK, 0);
    Command submitCommand;
    /**
     * Built by showShopList. commandAction treats any command from it as leaving the list.
     */
    List shopList;

    /**
     * Map layout as parsed by loadStage: four header bytes (columns, rows, tile width, tile
     * height), then two bytes per cell for the two layers in row-major order, then the event table
     * and the empty tile id. The absolute value of a cell byte is the tile image number plus one,
     * where 0 means no tile, and a negative value marks the cell solid.
     */
    byte[] mapData;
    public static byte[] spriteData;
    public static byte spriteRecordSize = 44;

    /**
     * Indexed by tile number minus one, so a map byte of 1 draws tileImages[0].
     */
    Image[] tileImages;
    /**
     * Built with type 0 and id 0 and inserted by loadStage as element 0 of sprites. Loops that
     * update or hit-test enemies start at index 1 to skip it, and canMove treats type 0 as the
     * player.
     */
    static Sprite player;
    /**
     * Holds every live sprite in insertion order; paint draws them in its own depth order.
     */
    static Vector sprites = new Vector();

    /**
     * Number of layers per map cell. It is both the stride of cell data in mapData and the number
     * of layers isTilePassable checks.
     */
    byte solidLayerCount = 2; //碰撞层数

    /**
     * Camera offsets are zero or negative. A screen position is the world position plus the
     * offset, and visibility tests use the absolute value as the view's left and top edge.
     */
    int scrollX; //地图X轴显示偏移
    int scrollY; //地图Y轴显示偏移

    /**
     * Copied from currentFile when a stage loads, so it names the script that issued the load.
     * onScriptEnd compares it with savedScript and enterSavedScene saves it.
     */
    String currentScript;
    /**
     * Parallel to eventIds: entry k names the script that runs when the player's hitbox centre
     * enters the cell whose index is eventIds[k].
     */
    String[] eventTexts; //事件脚本名
    int[] eventIds; //事件ID
    int mapColumns; //地图列数
    int mapRows; //地图行数
    int tileWidth; //地图图块宽度
    int tileHeight; //地图图块高度
    /**
     * Counts whole tiles that fit on screen: with 176 pixels and 16-pixel tiles that is 11.
     * getDrawColumnCount adds one for a partly visible column.
     */
    int visibleColumns; //水平可见列数
    int visibleRows; //垂直可见行数

    /**
     * Next free slot in the frame cache. loadSpriteFrames appends at this index and only
     * clearSpriteCache resets it, so at most maxCachedSprites distinct paths can be cached between
     * clears.
     */
    static byte cachedSpriteCount; //缓存的精灵帧数

    static byte maxCachedSprites = 10; //缓存精灵帧最大值
    static String[] cachedSpritePaths = new String[maxCachedSprites]; //精灵帧缓存路径
    static Image[][] cachedSpriteFrames = new Image[maxCachedSprites][1]; //缓存精灵帧数据
    /**
     * Read cursor for readByte. loadStage resets it to 0 before parsing a map.
     */
    int mapReadPos; //地图文件读取位置索引
    /**
     * Incremented once per run loop. showToast resets it, and the toast is drawn while it is below
     * 20. The splash state loads the common pack when it reaches 2 and leaves on the next frame.
     */
    int frameCounter; //帧计数器
    int idleCounter; //空闲时间帧计数器
    /**
     * Name most recently passed to loadLevel, kept even when that pack was already loaded.
     * runScriptFile copies it to previousLevel.
     */
    String pendingLevel = null;
    /**
     * movePlayer runs a cell's event script only when the cell differs from this one, so standing
     * on an event cell does not restart its script every frame.
     */
    int lastTileKey; //上次位置的图块索引
    String tileImageFile; //图块图片文件名称
    String previousLevel;
    /**
     * A single space that matches no level file, so the next loadLevel always loads.
     * releaseResources puts it back.
     */
    String currentLevel = " "; //当前资源文件名称
    boolean forceReload; //是否强制重新载入

    /**
     * loadStage resets this to 0 and createSprite increments it before use. Script-made sprites
     * therefore get ids 1, 2, 3 and so on per stage and never clash with the player's id 0.
     */
    int spawnSerial; //生成精灵唯一标识

    /**
     * Set by onMenuSelect from the save-slot record store check. onScriptEnd uses it once to
     * restore the saved camera and player position, then clears it.
     */
    boolean hasSave; //是否存在保存数据
    /**
     * onScriptEnd copies these back into the camera and the player while hasSave is set.
     */
    int savedScrollX;
    int savedScrollY;
    int savedX;
    int savedY;
    int savedDrawX;
    int savedDrawY;
    byte savedDirection;

    int spawnSlots = 5; //精灵生成槽总数
    /**
     * spawnSprites records each call's type and count here only while spawnCount + 1 is below
     * spawnSlots, so at most four calls are recorded.
     */
    int[] spawnTypes = new int[spawnSlots]; //精灵生成类型
    int[] spawnCounts = new int[spawnSlots]; //精灵生成数量
    int spawnCount;
    /**
     * Last byte of the map. spawnSprites only places sprites on cells whose background tile equals
     * it.
     */
    int emptyTileId; //空图块索引标识
    int selectedSlot; //当前选择槽索引值
    TextField nameField; //角色名称
    String savedLevel = " ";
    /**
     * savedLevel and savedScript hold a single space until enterSavedScene records the level and
     * script to return to.
     */
    String savedScript = " ";
    int scriptTargetX;
    int scriptTargetY;
    /**
     * Drives the save-and-return flow shared by the g script command, enterSavedScene and
     * onScriptEnd. The values are -1 idle, 0 after a scene is saved, 1 while the start script
     * runs, 2 after it ends, and 3 after a saved scene is reloaded. In state 3, onScriptEnd walks
     * the player back to scriptTargetX and scriptTargetY and returns the state to -1.
     */
    int scriptState = -1;
    /**
     * Guards movePlayer against nesting: a call made while another is in progress returns without
     * moving.
     */
    boolean moving; //移动锁定
    /**
     * computeMoveSpeed scales the previous value for levels above 2, so this carries state from
     * one level-up to the next.
     */
    int moveSpeed;

    /**
     * A panel is shown while its field is non-null, and leaving a panel sets the field back to
     * null. paint draws the overlay, menu and inventory panels over the level.
     */
    Menu overlayPanel;
    Menu itemPanel;
    Menu slotPanel;
    Menu menuPanel;
    Menu inventoryPanel;
    Menu dialogPanel; //对话框菜单
    Menu newGamePanel;

    /**
     * Both values are in milliseconds. run adds frameDelay to dialogElapsed each dialog frame and
     * closes the dialog once it reaches dialogDuration.
     */
    int dialogDuration; //对话框持续时间
    int dialogElapsed; //对话框已显示时间

    /**
     * Static so the wrapped lines outlive showDialog; the dialog panel is built from this array.
     */
    static String[] dialogLines; //对话文本行

    String toastMessage; //提示信息
    //脚本相关变量
    private static int scriptLineIndex; //当前执行命令位置索引
    /**
     * Lines of the current script with blank lines removed. scriptLineIndex points at the next
     * line stepScript will execute, and loadScript replaces both.
     */
    private static Vector scriptLines; //脚本文件每行命令
    /**
     * Created by runScripts and filled by command 7. Lookups match names ignoring case, and an
     * unknown name reads as 0.
     */
    public static Vector scriptVariables; //脚本变量
    /**
     * stepScript executes lines only in state 3. Callers set 4 around work that must not
     * interleave with script lines and restore 3 afterwards. 5 means the script has ended, which
     * also lets movePlayer start cell event scripts.
     */
    public static int loadState; //3：执行脚本  4：暂停执行脚本  5：结束执行脚本

    /**
     * Name of the last script passed to loadScript.
     */
    String currentFile; //当前执行脚本文件
    public Image guardImage = null;
    public Image cloudImage1 = null;
    public Image cloudImage2 = null;
    /**
     * Each thrown-item hit on a type-11 sprite subtracts one. run ends the game with the new-game
     * form once the value drops below zero, so starting from 3 the boss takes four hits: 3, 2, 1,
     * 0, then -1.
     */
    public int bossLives = 3;//BOSS血量
    public boolean bossHit = false;//BOSS被击中
    /**
     * After this time paint blinks the boss for 3000 ms, then clears bossHit.
     */
    public long bossHitTime = 0L;//BOSS被击中的时间
    public int blinkCounter = 0;

    /**
     * Frames of the single enemy projectile. Only one can be in flight, because updateSprite
     * starts a shot only while npcAttacking is false.
     */
    public Image[] npcImages = null;
    public int npcFrame = 0;
    public int npcX = 0;
    public int npcY = 0;
    /**
     * birdStepX and birdStepY are the per-paint velocity of the enemy projectile, computed in
     * updateSprite; birdStepX is also the sideways dive speed of type-10 sprites. birdSlope is the
     * integer ratio of horizontal to vertical distance used to decide whether to fire.
     */
    public int birdSlope = 0;
    public int birdStepX = 0;
    public int birdStepY = 0;
    /**
     * Time the enemy projectile first left the view or hit the player. paint retires the shot 2000
     * ms later.
     */
    public long npcHitTime = 0L;
    public boolean npcAttacking = false;
    public boolean roleHit = false;
    /**
     * Index 0 is drawn for held item type 3, index 1 for type 1 and index 2 for type 2. Index 3 is
     * the life icon.
     */
    public Image[] weaponImages = null;
    /**
     * keyReleased sets this when the action key comes up while the player is carrying an item or
     * rushing. tryThrowItem fires only when it is set, so a throw needs a release and then a fresh
     * press after the pickup.
     */
    public boolean throwReleased = false;
    public boolean projectileActive = false;
    public int projectileX = 0;
    /**
     * projectileX and projectileY are the world coordinates of the thrown item. paint moves the
     * item 10 pixels each time it draws, and clears it on a hit or when it leaves the view.
     */
    public int projectileY = 0;

    //主角属性参数
    public int lives = 3;
    /**
     * Counts frames of the hurt state. updatePlayerState plays a three-frame knockback and then
     * resets it.
     */
    public int hurtFrames = 0;
    /**
     * Advanced on every play paint. While the player is invulnerable only even ticks draw the
     * player, which makes it blink.
     */
    public int frameTick = 0;
    /**
     * Set when the hurt state ends. Once 3000 ms have passed, run makes the player vulnerable
     * again and zeroes this.
     */
    public long lastHitTime = 0L;
    /**
     * False during the invulnerable period after a hit. Damage is ignored then, and canMove lets
     * the player pass through enemies.
     */
    public boolean playerActive = true;
    public boolean holdingItem = false;
    /**
     * Copied in canMove from the type of the picked-up sprite (1 to 3). It selects the carried,
     * thrown and hiding images.
     */
    public int heldItemType = 0;
    /**
     * Set after a throw and cleared when the action key is released. While it is set, pressing the
     * action key with empty hands does not start a rush.
     */
    public boolean throwCooldown = false;

    /**
     * Player y saved before a vertical move; comparing it afterwards tells whether the move was
     * blocked.
     */
    public int prevPlayerY = 0;
    public int respawnX = 0;
    /**
     * Last place the player stood on solid ground, updated by canMove. paint puts the player and
     * camera back here after the player falls out of view.
     */
    public int respawnY = 0;
    public int respawnScrollX = 0;
    public int respawnScrollY = 0;
    /**
     * 0 standing, 1 walking, 2 jumping, 3 rushing, 4 rush-jumping, 5 hiding, 6 hurt.
     * updatePlayerState moves between these states and paint picks frames from it.
     */
    public int playerState = 0;
    public Image[] walkFrames = null;
    /**
     * Empty-handed walk frames are 0 to 2, with 3 for standing. Carrying an item uses 4 to 6, with
     * 7 for standing.
     */
    public int walkFrame = 0;
    public Image[] jumpFrames = null;
    public int jumpFrame = 0;
    public Image[] rushFrames = null;
    public int rushFrame = 0;
    public Image[] actionFrames = null;
    /**
     * facingDirection and moveDirection use 3 for left and 4 for right. updatePlayerState copies
     * the key-chosen moveDirection into facingDirection on each call.
     */
    public int facingDirection = 4;
    public int moveDirection = 4;
    /**
     * Nonzero while the player is rising. updatePlayerState skips gravity while it is nonzero,
     * counts it up each jump frame, and zeroes it at actionLimit or when the player is blocked.
     * actionLimit is 15 for a normal jump and 32 for a rush-jump.
     */
    public int actionTimer = 0;
    public int actionLimit = 15;
    /**
     * actionCounter counts rush frames, and the rush ends when it reaches actionDuration, so a
     * rush lasts 10 frames.
     */
    public int actionCounter = 0;
    public int actionDuration = 10;
    public boolean running = true;
    /**
     * Row of the transition stripe that paint draws next; -1 once the effect has finished.
     */
    public int splashRow = 0;

    /**
     * Set by loadStage from the map name: 1 to 7 for the numbered maps, 8 for the end map, 0
     * before the first stage. It selects the background, the guard image position, the score
     * allowance and the purchase check.
     */
    public int stage = 0;

    /**
     * While true, every key press is ignored. loadTitleScreen clears it.
     */
    public boolean transitioning = false;
    public boolean inFrameUpdate = false;
    /**
     * inFrameUpdate and inStateUpdate are set around the gravity block and the jump step of
     * updatePlayerState. A call that finds one of them already set returns early.
     */
    public boolean inStateUpdate = false;
    public int seconds = 0;
    public int minutes = 0;
    /**
     * The play clock shown at the top right. Hours stop at 24, and updateScore uses all three
     * fields.
     */
    public int hours = 0;
    public int score; //分数
    /**
     * Number of gems picked up, capped at 14 and shown as a count out of 14 on stage 3.
     */
    public int collectedCount = 0;

    /**
     * Makes the state-16 and state-105 prompts fire only once. run sets it to 1 when it shows the
     * form, and commandAction resets it to 0.
     */
    public int pendingAction = 0;

    public static MusicPlayer musicPlayer = null;
    public Form rankForm;//排名表单
    public Form continueForm;//游戏继续
    public Form buyStageForm;//玩家购买关卡表单
    public Form gameOverForm;//游戏结束
    public Form newGameForm;
    public Form registerForm;
    Command primaryCommand;//表单第一命令
    /**
     * Shared by the game-over, new-game and registration forms. Each show method replaces both
     * commands, and commandAction compares against whichever pair was created last.
     */
    Command secondaryCommand;//表单第二命令
    /**
     * Loaded from the registration record store in the constructor. When its first character is
     * '0', choosing start in the main menu shows the registration form instead of starting.
     */
    String registrationFlag = "0";// 注册标志：0=未注册, 1=已注册

    /**
     * Entry 1 of the db store holds, as decimal text, the highest stage the player may enter.
     * loadStage compares the loaded stage against it, and a successful purchase adds one.
     */
    public RecordDb database = null;
    /**
     * Seed value written to entry 1 of the db store on first run.
     */
    public int startStage = 1;
    Image gameOverImage; //游戏结束图片

    static {
        String[] restartItems = {"重新开始", "退出游戏"};
        String[] profileTabs = {"人物", "装备", "技能", "任务"};
        String[] attributeNames = {"力量", "敏捷", "活力", "内力"};
        String[] statusNames = {"等级", "经验", "下级", "生命", "真气", "体力", "伤害", "防御", "命中率", "剩余点数"};
        exitMenuItems = new String[]{"退出游戏", "返回游戏", "短信买命"};
        String[] useItems = {"使用", "丢弃"};
        String[] equipItems = {"卸下", "丢弃"};
        String[] buyItems = {"买进", "取消"};
        String[] sellItems = {"卖出", "取消"};
        String[] upgradeStates = {"可以升级", "最高级别", "暂时不能升级"};
        String[] upgradeEffects = {"等级要求", "增加生命", "增加真气", "增加攻击", "增加防御", "增加命中率", "增加耐力"};
        String[] skillLabels = {"要求等级", "技能等级", "最高", "消耗真气", "攻击伤害", "回复生命", "回复真气", "回复体力", "回复所有"};
    }

    /**
     * Sets up the persistent records and the first pack, then starts the game thread in splash
     * state 100. From there run loads the common pack and the title screen.
     */
    public FoxBattleCanvas() {
        setFullScreenMode(true);
        //rms读写stage
        database = new RecordDb();
        // On first run, entry 1 is seeded with startStage, so stage 1 is always open.
        database.open("db");
        if (database.count() <= 0) {
            database.append(String.valueOf(startStage));
            System.out.println("dsf: " + database.read(1));
        }
        database.close();
        screenWidth = 176;
        screenHeight = 208;
        PakFile.init();
        try {
            // Opening with create set to true makes sure the ST store exists; a new store gets one
            // two-byte record.
            RecordStore store = RecordStore.openRecordStore("ST", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(1);
            } else {
                byte[] initialData = new byte[2];
                initialData[1] = 1;
                initialData[0] = 1;
                store.addRecord(initialData, 0, initialData.length);
            }
            store.closeRecordStore();
            // The music player is static and created once. Any failure here, including in the
            // record store work above, is swallowed and leaves musicPlayer null.
            if (musicPlayer == null) {
                musicPlayer = new MusicPlayer("/bg.mid", "audio/midi");
            }
        } catch (Exception e) {
        }
        // Set before any Menu is built, so panels can reach this canvas through Menu's static
        // field.
        Menu.owner = this;
        resources = new PakFile("/ma.pak", true);
        try {
            gameOverImage = Image.createImage("/gameover.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //显示LOGO
        logoImage = loadImage("/HKN.png");
        // Splash state: run loads the common pack at frame 2 and calls loadTitleScreen from frame
        // 3.
        gameState = 100; //闪屏
        frameDelay = 80; //帧间隔(ms)
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start(); //逻辑线程
        }
        //检测是否注册过
        RecordDb recordDb = new RecordDb();
        recordDb.open("FoxBattle_V300_DB_002");
        // A new registration store starts unregistered, with entry 1 set to 0.
        if (recordDb.count() <= 0) {
            recordDb.append("0");
        }
        registrationFlag = recordDb.read(1);
        System.out.println("FoxBattle_V300_DB_002:__________" + registrationFlag);
        recordDb.close();
    }

    /**
     * Handles commands from every form and list this canvas shows, chosen by which displayable
     * sent the command. Paid actions take effect only when sendSms reports success. Unless a
     * branch returns early, the method ends by setting running, clearing pendingAction so one-shot
     * prompts can fire again, and repainting.
     */
    public final void commandAction(Command c, Displayable d) {
        /*成功发送SMS后，继续游戏*/
        if (d == continueForm) {
            // On the continue form, a successful send refills lives and resumes play; the return
            // also skips the resets at the end of the method. Back moves to state 16, where run
            // opens the rank form.
            if (c.equals(okCommand)) {
                if (sendSms(smsNumber, "00001 D8801 复活 已经得到复活，补满生命，继续游戏！")) {
                    lives = 3;
                    menuPanel = null;
                    gameState = 11;
                    MainMidlet.display.setCurrent(this);
                    return;
                }
            } else if (c == backCommand) {
                gameState = 16;
                MainMidlet.display.setCurrent(this);
            }
            continueForm = null;
        } else if (d == rankForm) {
            // Both commands end on the title screen through releaseResources. OK does so only
            // after a successful send.
            if (c == okCommand) {
                if (sendSms(smsNumber, "00010 D8801 火狐冒险:" + String.valueOf(score))) {
                    MainMidlet.display.setCurrent(this);
                    serviceRepaints();
                    releaseResources();
                }
            } else if (c == backCommand) {
                MainMidlet.display.setCurrent(this);
                serviceRepaints();
                releaseResources();
            }
        } /*玩家购买关卡*/ else if (d == buyStageForm) {
            // A successful purchase raises the unlocked stage count in entry 1 by one and shows
            // the canvas again. Back abandons the game for the title screen.
            if (c == okCommand) {
                if (sendSms(smsNumber, "00001 D8801 购买关卡 第" + stage + "关购买成功！")) {
                    // 已购关卡数加一
                    database.open("db");
                    int stageNumber = Integer.parseInt(database.read(1));
                    stageNumber++;
                    database.write(1, String.valueOf(stageNumber));
                    System.out.println("db+: " + database.read(1));
                    database.close();
                    buyStageForm = null;
                    MainMidlet.display.setCurrent(this);
                    repaint();
                }
            } else if (c == backCommand) {
                MainMidlet.display.setCurrent(this);
                serviceRepaints();
                releaseResources();
            }
        }
        if (d == gameOverForm) {
            // On the game-over form, ranking sends the score regardless of the result and then
            // returns to the title. Reviving refills lives only if the send succeeds; otherwise it
            // also returns to the title.
            if (primaryCommand == c) {
                sendSms(smsNumber, "00010 D8801 火狐冒险:" + String.valueOf(score) + " Moto V300");
                releaseResources();
                MainMidlet.display.setCurrent(this);
            } else if (secondaryCommand == c) {
                if (sendSms(smsNumber, "00001 D8801 复活 已经得到复活，补满生命，继续游戏！")) {
                    lives = 3;
                    menuPanel = null;
                    gameState = 11;
                    MainMidlet.display.setCurrent(this);
                } else {
                    releaseResources();
                    MainMidlet.display.setCurrent(this);
                }
            }
            gameOverForm = null;
        }
        if (d == newGameForm) {
            // Every path out of this form calls MainMidlet.exitGame, whether or not the send
            // succeeds.
            if (c == primaryCommand) {
                if (sendSms(smsNumber, "00010 D8801 火狐冒险:" + String.valueOf(score))) {
                    MainMidlet.exitGame();
                    MainMidlet.display.setCurrent(this);
                } else {
                    MainMidlet.exitGame();
                    MainMidlet.display.setCurrent(this);
                }
            } else if (c == secondaryCommand) {
                MainMidlet.exitGame();
                MainMidlet.display.setCurrent(this);
            }
        }
        // 处理注册表单事件
        if (d == registerForm) {
            if (c == primaryCommand) {
                // On success the flag is written to entry 1 of the registration store and a new
                // game starts. A failed send or the exit command leaves the game.
                if (sendSms(smsNumber, "00010 D8801 注册 短信注册成功！")) {
                    // 写入注册标志到RMS
                    RecordDb recordDb = new RecordDb();
                    recordDb.open("FoxBattle_V300_DB_002");
                    registrationFlag = "1";
                    recordDb.write(1, registrationFlag);
                    recordDb.close();
                    startNewGame(hasSave);
                    gameState = 99;
                    MainMidlet.display.setCurrent(this);
                } else {
                    MainMidlet.exitGame();
                    MainMidlet.display.setCurrent(this);
                }
            } else if (c == secondaryCommand) {
                MainMidlet.exitGame();
                MainMidlet.display.setCurrent(this);
            }
        }
        if ((d == shopList) && (c == submitCommand)) {//玩家买命
            // The list has one entry, index 0, which adds three lives on a successful send.
            int choiceIndex = shopList.getSelectedIndex();
            System.out.println("Item " + choiceIndex + " selected.");
            switch (choiceIndex) {
                case 0:
                    if (sendSms(smsNumber, "00001 D8801 短信买命 购买3条命成功，继续游戏！")) {
                        lives += 3;
                    }
                    break;
                default:
                    break;
            }
        }
        if (d == shopList) {
            // Any command from the list restarts the music that showShopList stopped and shows the
            // canvas again.
            musicPlayer.start();
            MainMidlet.display.setCurrent(this);
        }
        running = true;
        pendingAction = 0;
        repaint();
    }

    /**
     * Frees the logo, loads the title image from the JAR, then switches resources to the oe pack,
     * from which startNewGame later reads sprite data and frames. Border tiles for drawPanel are
     * cut here, and the state ends at 101, the title.
     */
    public final void loadTitleScreen() {
        logoImage = null;
        System.gc(); //清除内存
        resources = new PakFile("/ma.pak", true); //加载资源
        titleImage = loadImage("/m.png");
        resources = new PakFile("/oe.pak", true); //加载资源
        adImage = resources.getImage("/ad.i");
        try {
            borderTiles = splitImageFrames(resources.getImage("/r.i"), 8, 8, -1);
        } catch (Exception e) {
            System.out.println("error here");
        }
        menuSelection = 0;
        gameState = 101;
        transitioning = false;
    }

    /**
     * Each frame of the game loop ends the invulnerable period after 3000 ms, executes one script
     * line, does the work for the current state and repaints. Because stepScript runs before the
     * state switch, a script advances one line per frame in every state while loadState is 3,
     * including menus.
     */
    public final void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            /*受伤无敌时间结束*/
            if ((startTime - lastHitTime) > 3000L && (lastHitTime != 0L)) {
                playerActive = true;
                lastHitTime = 0L;
            }
            stepScript();
            frameCounter++;
            idleCounter++;
            switch (gameState) {
                case 11: {
                    //时间
                    if (frameCounter % (1000 / frameDelay) == 0) {
                        // Counts whole frames: with frameDelay 80, 1000 / 80 is 12, so a second
                        // passes every 12 frames.
                        seconds++;
                    }
                    if (seconds == 60) {
                        seconds = 0;
                        minutes++;
                        if (minutes == 60) {
                            minutes = 0;
                            hours++;
                            if (hours >= 24) {
                                hours = 24;
                            }
                        }
                    }
                    //斜跳按键
                    if (jumpLeftPressed) {
                        // Codes 1, 2 and 5 are the ones keyPressed maps to jump, left and right,
                        // so a diagonal jump becomes a jump plus a sideways move on every frame
                        // the key is held.
                        keyPressed(1);
                        keyPressed(2);
                    } else if (jumpRightPressed) {
                        keyPressed(1);
                        keyPressed(5);
                    }
                    updateScore();
                    updatePlayerState();
                    // Enemies outside the view are frozen, except on stage 8, where every sprite
                    // is updated.
                    for (int idx = 1; idx < sprites.size(); idx++) { //除了主角的所有精灵
                        if (isOnScreen((Sprite) sprites.elementAt(idx))) {
                            updateSprite((Sprite) sprites.elementAt(idx));
                        } else if (stage == 8) {
                            updateSprite((Sprite) sprites.elementAt(idx));
                        }
                    }
                    // Play continues while lives remain and the boss has not dropped below zero.
                    // With no lives left the game-over form is shown; with the boss defeated and
                    // lives left, the new-game form is shown. run calls these on every play frame
                    // while the condition holds.
                    if (lives > 0 && bossLives >= 0) {
                        break;
                    }
                    if (lives <= 0) {
                        showGameOverMenu();
                        break;
                    }
                    showNewGameMenu();
                    break;
                }
                case 14:
                    //对话框计时
                    dialogElapsed += frameDelay;
                    // The duration is in milliseconds: a 1000 ms dialog at 80 ms per frame closes
                    // on the 13th frame, when dialogElapsed first reaches 1040.
                    Menu dialog = dialogPanel; //按键可能已在界面线程关闭对话框
                    if (dialog != null) {
                        dialog.tick();
                    }
                    if (dialogElapsed >= dialogDuration) {
                        closeDialog();
                    }
                    break;
                case 16:
                    // Opens the rank form once; pendingAction stays 1 until commandAction clears
                    // it.
                    if (pendingAction == 0) {
                        pendingAction = 1; // 标记已触发
                        showRankForm();
                    }
                    break;
                case 100:
                    // The common pack loads on frame 2, so frame 1 can paint the logo first. From
                    // frame 3, loadTitleScreen switches to state 101, so it runs only once.
                    if (frameCounter == 2) {
                        extraResources = new PakFile("/co.pak", true);
                    }
                    if (frameCounter > 2) {
                        loadTitleScreen();
                    }
                    repaint();
                    break;
                case 101:
                case 104:
                    // The title and main menu repaint and wait for the paint to finish on every
                    // frame.
                    repaint();
                    serviceRepaints();
                    break;
                case 102:
                    helpPanel.tick();
                    repaint();
                    break;
                case 105://游戏结束
                    if (pendingAction == 0) { // 只执行一次
                        pendingAction = 1;
                        // On stage 1 the game goes straight back to the title; later stages offer
                        // the paid continue form first.
                        if (stage != 1) {
                            showContinueForm();
                            break;
                        }
                        releaseResources();
                    }
                    break;
                default:
                    break;
            }
            // Every state repaints here, so play frames are painted after their updates.
            refreshScreen();
            // Busy-waits with yields for the rest of the frame. A frame that already took longer
            // than frameDelay starts the next one at once, so a slow frame delays the game rather
            // than skipping.
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * When another screen covers the canvas, all movement flags are cleared so no key stays stuck.
     * An active game also opens the in-game menu (state 18), which stops the play updates in run.
     */
    protected final void hideNotify() {
        rushPressed = false;
        rightPressed = false;
        leftPressed = false;
        hidePressed = false;
        jumpPressed = false;
        if (gameState == 11) {
            showExitMenu();
        }
    }

    /**
     * Adds up the width of each character in the given font; used to right-align the toast.
     */
    public static final int measureText(String text, Font font) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Draws with the top-left corner at x, y and does nothing for null, so missing optional images
     * such as clouds or the guard are simply skipped.
     */
    public static final void drawImageIfPresent(Graphics canvas, Image imageToDraw, int x, int y) {
        if (imageToDraw != null) {
            canvas.drawImage(imageToDraw, x, y, (Graphics.TOP | Graphics.LEFT));
        }
    }

    //旋转或翻转后绘制
    public static final void drawRotatedImage(Graphics canvas, Image sourceImage, int x, int y, int hint) {
        // Builds a transformed copy pixel by pixel and draws it top-left at x, y. Any other hint
        // value, such as the 3 that paint passes for the game-over image, draws the image
        // unchanged. Each call allocates two width-by-height int arrays and a new image, and paint
        // calls it every frame for a right-facing player.
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        int[] scanRow = new int[width];
        int[] pixelBuffer = new int[width * height]; //原图像数据
        int[] rotatedBuffer = new int[width * height]; //旋转后数据

        switch (hint) {
            // The result is height pixels wide and width pixels tall. Result row r, column c takes
            // source row c, column width-1-r, so the top row of the result is the source's
            // rightmost column read from top to bottom.
            case 90: //顺时针
                sourceImage.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        scanRow[col] = pixelBuffer[row * width + col];
                    }
                    for (int col = 0; col < width; col++) {
                        rotatedBuffer[height * col + row] = scanRow[width - col - 1];
                    }
                }
                sourceImage = Image.createRGBImage(rotatedBuffer, height, width, true);
                break;

            // Reversing the flat pixel array turns the image 180 degrees: the last source pixel
            // becomes the first.
            case 180: //旋转180度
                sourceImage.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
                for (int i = 0; i < width * height; i++) {
                    rotatedBuffer[width * height - i - 1] = pixelBuffer[i];
                }
                sourceImage = Image.createRGBImage(rotatedBuffer, width, height, true);
                break;

            // Result row r, column c takes source row height-1-c, column r, so the top row of the
            // result is the source's leftmost column read from bottom to top.
            case 270: //逆时针
                sourceImage.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        scanRow[col] = pixelBuffer[row * width + col];
                    }
                    for (int col = 0; col < width; col++) {
                        rotatedBuffer[height * col + height - row - 1] = scanRow[col];
                    }
                }
                sourceImage = Image.createRGBImage(rotatedBuffer, height, width, true);
                break;

            case 8192: //水平翻转
                // Mirrors each row in place in pixelBuffer. The copy in scanRow keeps the original
                // order while the row is overwritten.
                sourceImage.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        scanRow[col] = pixelBuffer[row * width + col];
                    }
                    for (int col = 0; col < width; col++) {
                        pixelBuffer[row * width + col] = scanRow[width - col - 1];
                    }
                }
                sourceImage = Image.createRGBImage(pixelBuffer, width, height, true);
                break;

            case 16384: //垂直翻转
                // Writes rows in reverse order, so source row 0 becomes the bottom row.
                sourceImage.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        scanRow[col] = pixelBuffer[row * width + col];
                    }
                    for (int col = 0; col < width; col++) {
                        rotatedBuffer[(height - row - 1) * width + col] = scanRow[col];
                    }
                }
                sourceImage = Image.createRGBImage(rotatedBuffer, width, height, true);
                break;
            default:
                break;
        }

        canvas.drawImage(sourceImage, x, y, (Graphics.TOP | Graphics.LEFT));
    }

    /**
     * Draws the text four times, offset by one pixel left, right, up and down, in the outline
     * colour, then once on top in the fill colour.
     */
    public static final void drawOutlinedString(Graphics canvas, String text, int x, int y, int outlineColor, int fillColor) {
        canvas.setColor(outlineColor);
        canvas.drawString(text, x - 1, y, (Graphics.TOP | Graphics.LEFT));
        canvas.drawString(text, x + 1, y, (Graphics.TOP | Graphics.LEFT));
        canvas.drawString(text, x, y - 1, (Graphics.TOP | Graphics.LEFT));
        canvas.drawString(text, x, y + 1, (Graphics.TOP | Graphics.LEFT));
        canvas.setColor(fillColor);
        canvas.drawString(text, x, y, (Graphics.TOP | Graphics.LEFT));
    }

    /**
     * Cuts the image into tileWidth-by-tileHeight tiles in row-major order, makes pixels of the
     * key colour tested below fully transparent, and returns all the tiles. When targetFrame is 0
     * or more, only that tile is returned, in a one-element array. Pixels beyond the last whole
     * tile on either axis are ignored.
     */
    public static final Image[] splitImageFrames(Image sourceImage, int tileWidth, int tileHeight, int targetFrame) {
        int sourceOffset = 0;
        int tilesPerRow = sourceImage.getWidth() / tileWidth;
        int tilesPerColumn = sourceImage.getHeight() / tileHeight;
        Image[] resultFrames = new Image[tilesPerRow * tilesPerColumn];

        for (int idx = 0; idx < tilesPerRow * tilesPerColumn; idx++) {
            resultFrames[idx] = Image.createImage(tileWidth, tileHeight);

            // sourceOffset drops by tileWidth per tile, and Java's remainder and division keep its
            // sign, so drawing the source at (drawX, drawY) shifts tile idx to the origin. For a
            // 64-pixel-wide source with 16-pixel tiles, tile 1 gives offset -16, drawX -16 and
            // drawY 0. Tile 4 gives offset -64, drawX 0 and drawY -tileHeight, the start of the
            // second row.
            int drawX = sourceOffset % sourceImage.getWidth();
            int drawY = (sourceOffset / sourceImage.getWidth()) * tileHeight;

            // A requested frame is returned as soon as its index is reached; the tiles before it
            // are cut but discarded.
            if (targetFrame >= 0 && targetFrame == idx) {
                Image[] singleFrame = new Image[1];
                singleFrame[0] = Image.createImage(tileWidth, tileHeight);
                singleFrame[0].getGraphics().drawImage(sourceImage, drawX, drawY, (Graphics.TOP | Graphics.LEFT));

                //处理透明色
                int[] pixelBuffer = new int[tileWidth * tileHeight];
                // The mutable tile is read back as ARGB and rebuilt with createRGBImage, because a
                // mutable MIDP image is opaque and only an RGB image with alpha can hold
                // transparent pixels.
                singleFrame[0].getRGB(pixelBuffer, 0, tileWidth, 0, 0, tileWidth, tileHeight);
                for (int i = 0; i < pixelBuffer.length; i++) {
                    if (pixelBuffer[i] == 0xFFF8F8F8) {
                        pixelBuffer[i] = 0; //替换为完全透明
                    }
                }
                singleFrame[0] = Image.createRGBImage(pixelBuffer, tileWidth, tileHeight, true);

                return singleFrame;
            }

            resultFrames[idx].getGraphics().drawImage(sourceImage, drawX, drawY, (Graphics.TOP | Graphics.LEFT));

            //处理透明色
            int[] pixelBuffer = new int[tileWidth * tileHeight];
            resultFrames[idx].getRGB(pixelBuffer, 0, tileWidth, 0, 0, tileWidth, tileHeight);
            for (int i = 0; i < pixelBuffer.length; i++) {
                if (pixelBuffer[i] == 0xFFF8F8F8) {
                    pixelBuffer[i] = 0; // 替换为完全透明
                }
            }
            resultFrames[idx] = Image.createRGBImage(pixelBuffer, tileWidth, tileHeight, true);
            sourceOffset -= tileWidth;
        }
        System.gc();
        return resultFrames;
    }

    /**
     * Splits text into lines no wider than maxWidth pixels, measured with smallFont, and also
     * breaks at each newline. The newline itself is dropped, so two newlines in a row give an
     * empty line.
     */
    public static final String[] wrapText(String text, int maxWidth) {
        int segmentStart = 0;// 当前行起始位置
        int lineWidth = 0;// 当前行像素宽度
        Vector lines = new Vector();// 存储分割后的行

        // The added newline makes the loop flush the last partial line.
        text = text + '\n';

        for (int j = 0; j < text.length(); j++) {
            // 累加字符宽度
            lineWidth += smallFont.charWidth(text.charAt(j));
            // 是否超出宽度或遇到换行符？
            if (lineWidth >= maxWidth || text.charAt(j) == '\n') {
                // A width break falls before character j, which then starts the next line; a
                // newline break skips the newline. With maxWidth 20 and 7-pixel characters, abc
                // breaks at c (7+7+7 = 21), giving the lines ab and c.
                String str = new String(text.substring(segmentStart, j));
                lines.addElement(str); // 添加行
                segmentStart = j;
                if (text.charAt(j) == '\n') {
                    segmentStart++;
                }
                lineWidth = 0; // 重置宽度
            }
        }

        // 转换为字符串数组
        String[] result = new String[lines.size()];
        for (int k = 0; k < lines.size(); k++) {
            result[k] = (String) lines.elementAt(k);
        }
        return result;
    }

    /**
     * Loads the player's images from the current pack, puts every game field back to its starting
     * value and shows the transition. It then runs the variable script to completion before
     * queuing the start script for the game thread. The toast call sets state 13 and blocks keys
     * until the start script's end command calls onScriptEnd.
     */
    public final void startNewGame(boolean hasSave) {
        showToast("");
        spriteData = resources.getBytes("/x.spr");
        try {
            guardImage = resources.getImage("/guard.i");
            cloudImage1 = resources.getImage("/yun1.i");
            cloudImage2 = resources.getImage("/yun2.i");
            resources.getImage("/shan.i");
            resources.getImage("/over.i");
            resources.getImage("/bird.i");
        } catch (Exception e) {
            System.out.print("null yunImage1\n");
        }
        try {
            //加载人物帧动画
            walkFrames = loadSpriteFrames(resources, "/walk.i", 32, 28);
            // Frames are loaded through the sprite cache. These fields keep their own references,
            // so the frames survive the cache clear that loadStage performs.
            rushFrames = loadSpriteFrames(resources, "/rush.i", 34, 28);
            jumpFrames = loadSpriteFrames(resources, "/jump.i", 32, 32);
            weaponImages = loadSpriteFrames(resources, "/wp.i", 16, 16);
            actionFrames = loadSpriteFrames(resources, "/action.i", 34, 28);
            npcImages = loadSpriteFrames(resources, "/npcBa.i", 16, 16);
        } catch (Exception e) {
            System.out.print("loadSpriteTile error \n");
        }

        // The player is re-created on each new game; loadStage later inserts it as element 0 of
        // sprites.
        player = new Sprite(0, 0);
        player.side = 1;
        running = true;
        splashRow = 0;
        playerActive = true;
        hurtFrames = 0;
        lives = 3;
        holdingItem = false;
        throwCooldown = false;
        throwReleased = false;
        projectileActive = false;
        npcAttacking = false;
        stage = 0;
        playerState = 0;
        facingDirection = 4;
        actionTimer = 0;
        collectedCount = 0;
        transitioning = false;
        bossLives = 3;
        bossHit = false;
        scrollY = 0;
        scrollX = 0;
        scriptState = -1;
        scriptTargetY = -1;
        scriptTargetX = -1;
        // State 13 shows the stripe transition until the scripts move play on.
        gameState = 13;
        refreshScreen();

        try {
            // runScripts executes var.s synchronously on this thread to declare the variables, so
            // the start script can use them. The start script itself is then stepped one line per
            // frame by run.
            runScripts();
            loadScript(extraResources, "/start.s"); //加载脚本
            loadState = 3; //脚本执行中
        } catch (Exception e) {
            System.out.print("load script error \n");
        }
    }

    /**
     * Empties the sprite list, including the player, and replaces the cache arrays with fresh
     * empty ones. Images already handed out stay usable through their holders' references.
     */
    public static final void clearSpriteCache() {
        sprites.removeAllElements();
        cachedSpritePaths = null;
        cachedSpriteFrames = null;
        System.gc(); //清除内存
        cachedSpritePaths = new String[maxCachedSprites];
        cachedSpriteFrames = new Image[maxCachedSprites][1];
        cachedSpriteCount = 0;
    }

    //读取精灵帧（带缓存）
    public static final Image[] loadSpriteFrames(PakFile srcFile, String imagePath, int tileWidth, int tileHeight) {
        // Looks the path up among the cached entries; on a miss it splits the image and stores the
        // frames in the next slot. The path alone is the key, so a second request for the same
        // path with different tile sizes gets the first cut. Nothing is evicted: only
        // clearSpriteCache frees slots, and the arrays hold maxCachedSprites entries.
        int cacheIndex = -1;
        //检查缓存中是否已有该精灵帧
        for (int i = 0; i < cachedSpriteCount; i++) {
            if (imagePath.compareTo(cachedSpritePaths[i]) == 0) {
                cacheIndex = i;
                break;
            }
        }
        if (cacheIndex == -1) {
            cachedSpritePaths[cachedSpriteCount] = imagePath;
            cachedSpriteFrames[cachedSpriteCount] = splitImageFrames(srcFile.getImage(imagePath), tileWidth, tileHeight, -1);
            cachedSpriteCount++;
            return cachedSpriteFrames[cachedSpriteCount - 1];
        }
        //已有缓存帧
        return cachedSpriteFrames[cacheIndex];
    }

    //检测RMS
    private boolean hasRecordStore(String storeId) {
        // Opening with create set to true means the check also creates an empty store under that
        // name. The result is true only when the store holds at least one record, and any record
        // store error reads as false.
        try {
            RecordStore test = RecordStore.openRecordStore(storeId, true);
            if (test.getNumRecords() <= 0) {
                test.closeRecordStore();
                return false;
            }
            test.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Levels 0 to 2 return fixed values. From level 3 on, the previous moveSpeed is scaled by a
     * factor that shrinks as the level rises, so each call builds on the last. At level 3 the
     * factor is 200/105, so 1000 becomes 1904; at level 7 it is 162/105; from level 30 on it is
     * 102/100.
     */
    public final int computeMoveSpeed() {
        if (player.level == 0) {
            return 100;
        } else if (player.level == 1) {
            return 400;
        } else if (player.level == 2) {
            return 1000;
        } else if (player.level > 2 && player.level < 7) {
            return moveSpeed * (200 - (player.level - 3) * 10) / 105;
        } else if (player.level >= 7 && player.level <= 10) {
            return moveSpeed * (170 - (player.level - 6) * 8) / 105;
        } else if (player.level >= 11 && player.level < 20) {
            return moveSpeed * (150 - (player.level - 10) * 5) / 102;
        } else if (player.level >= 20 && player.level < 30) {
            return moveSpeed * (130 - (player.level - 19) * 2) / 105;
        } else {
            return moveSpeed * 102 / 100;
        }
    }

    /**
     * Recomputes moveSpeed from the level before it is raised, then grows the caps and refills the
     * matching stats. Integer arithmetic means small values stop growing: a maxHp of 19 gives
     * 19*105/100 = 19, and a maxMana of 33 stays 33 at 3 percent.
     */
    public final void levelUp() {
        moveSpeed = computeMoveSpeed();

        //每次升级增加幅度
        player.maxHp = player.maxHp * 105 / 100; //气血上限+5%
        player.hp = player.maxHp;
        player.maxMana = player.maxMana * 103 / 100; //内力上限+3%
        player.mana = player.maxMana;
        player.maxStamina = player.maxStamina * 105 / 100; //体力上限+5%
        player.stamina = player.maxStamina;
        player.points += 5; //潜力点
        player.ups++;
        player.level++; //等级++
        player.energy++;

        if (player.energy > 100) {
            player.energy = 100;
        }
    }

    /**
     * Always enters state 13 and records the name, but replaces the pack only when the name
     * differs from the loaded one. Tiles and cached frames are dropped first so the old pack's
     * images can be freed before the new pack is read.
     */
    public final void loadLevel(String levelFile) {
        gameState = 13;
        pendingLevel = levelFile;
        if ((currentLevel.compareTo(levelFile) == 0) && !forceReload) { //已加载该文件
            return;
        }
        unloadTiles(); //清除已加载图块数据
        clearSpriteCache(); //清除精灵缓存
        resources = null;
        System.gc();
        currentLevel = levelFile;
        resources = new PakFile(levelFile, true); //加载新资源文件
    }

    /**
     * scrollX is zero or negative, so its absolute value divided by the tile width is the first
     * column in view: scrollX -40 with 16-pixel tiles gives column 2. The guard covers the time
     * before a map has set the tile size.
     */
    public final int getScrollColumn() {
        if (tileWidth <= 0) {
            return 0;
        }
        return Math.abs(scrollX) / tileWidth;
    }

    public final int getScrollRow() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(scrollY) / tileHeight;
    }

    /**
     * One extra column is drawn, because a partly visible column shows on the right, unless the
     * map's right edge sits exactly at the screen's right edge. paint drops any column past the
     * map.
     */
    public final int getDrawColumnCount() {
        //判断是否需要多绘制一列
        if (mapColumns * tileWidth + scrollX == screenWidth) {
            return visibleColumns;
        }
        return visibleColumns + 1;
    }

    public final int getDrawRowCount() { //判断是否需要多绘制一行
        if (mapRows * tileHeight + scrollY == screenHeight) {
            return visibleRows;
        }
        return visibleRows + 1;
    }

    /**
     * Cells are row-major, so column 3 of row 2 in a 40-column map is cell 83.
     */
    public final byte getTileAt(int column, int row, int layer) {
        return getRawTile(mapColumns * row + column, layer);
    }

    /**
     * Each cell has two bytes after the four header bytes. The absolute value removes the solidity
     * sign, leaving the tile image number plus one.
     */
    public final byte getRawTile(int tileId, int layer) {
        return (byte) Math.abs(mapData[tileId * 2 + layer + 4]);
    }

    /**
     * Returns a signed byte, so header fields read this way range from -128 to 127.
     */
    public final byte readByte() {
        byte b = mapData[mapReadPos];
        mapReadPos++;
        return b;
    }

    /**
     * Sets stage from the map name, checks the purchase record, resets the camera and the sprite
     * list with the player at index 0, and parses the map header and event table. The cell data
     * stays in mapData and is read later through getRawTile. Script stepping is paused while this
     * runs.
     */
    public final boolean loadStage(String mapFile, String tileFile) {
        loadState = 4;
        //根据地图文件名确定关卡
        if (mapFile.compareTo("/1.m") == 0) {
            stage = 1;
        } else if (mapFile.compareTo("/2.m") == 0) {
            stage = 2;
        } else if (mapFile.compareTo("/3.m") == 0) {
            stage = 3;
        } else if (mapFile.compareTo("/4.m") == 0) {
            stage = 4;
        } else if (mapFile.compareTo("/5.m") == 0) {
            stage = 5;
        } else if (mapFile.compareTo("/6.m") == 0) {
            stage = 6;
        } else if (mapFile.compareTo("/7.m") == 0) {
            stage = 7;
        } else if (mapFile.compareTo("/end.m") == 0) {
            stage = 8;
        }

        System.out.println("game stage is:" + stage);
        //与rms中已购关卡数比较，判断是否需要购买
        database.open("db");
        // When the stage is beyond the unlocked count, the purchase form replaces the canvas, but
        // loading continues below either way; commandAction decides what happens next.
        if (stage > Integer.parseInt(database.read(1))) {
            buyStageForm = new Form("购买关卡");
            buyStageForm.append("想知道下一关卡是什么吗？请发送信息满足您的好奇心；不然，游戏会结束哦。该信息收取1元");
            buyStageForm.addCommand(okCommand);
            buyStageForm.addCommand(backCommand);
            buyStageForm.setCommandListener(this);
            MainMidlet.display.setCurrent(buyStageForm);
        }
        database.close();
        scrollY = 0;
        scrollX = 0;
        // currentFile is the script that issued the load command, so currentScript names the
        // stage's script.
        currentScript = currentFile;
        eventTexts = null;
        clearSpriteCache();
        spawnSerial = 0;
        sprites.addElement(player);
        player.reset();
        //加载地图数据
        mapReadPos = 0;
        mapData = resources.getBytes(mapFile);
        mapColumns = readByte();
        mapRows = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // Cell data is skipped here: a 40 by 30 map has 2400 bytes after the 4-byte header.
        mapReadPos += mapColumns * mapRows * solidLayerCount; //跳过图块数据

        byte eventCount = readByte(); //事件总数
        eventTexts = new String[eventCount];
        eventIds = new int[eventCount];
        for (int k = 0; k < eventCount; k++) { //读取关卡事件
            // Event ids are two bytes, high byte first. & binds tighter than |, so this is (high
            // << 8) | (low & 0xff), and bytes 0x01 and 0x2C give 300. Java evaluates the left
            // readByte first.
            int eventId = readByte() << 8 | readByte() & 0xff;
            byte textLength = readByte(); //文本长度
            eventIds[k] = eventId;
            // The name bytes are turned into a String with the platform's default encoding.
            String scriptName = new String(mapData, mapReadPos, textLength);
            mapReadPos += textLength;
            eventTexts[k] = scriptName;
        }
        // spawnSprites compares background tiles with this id.
        emptyTileId = readByte(); //空图块索引

        loadTileImages(tileFile); //读取图块图片
        tileImageFile = tileFile;
        // Computed after the tile size is known; getDrawColumnCount and getDrawRowCount add the
        // partial tile.
        visibleColumns = screenWidth / tileWidth;
        visibleRows = screenHeight / tileHeight;
        loadState = 3; //脚本执行中
        System.out.println("load() finish!!!!");
        return true;
    }

    public final void unloadTiles() {
        tileImages = null;
        System.gc();
    }

    /**
     * Always cut from the common pack using the loaded map's tile size, so loadStage must have
     * read the header first.
     */
    public final void loadTileImages(String imageFile) {
        System.gc();
        unloadTiles();
        tileImages = splitImageFrames(extraResources.getImage(imageFile), tileWidth, tileHeight, -1);
        System.gc();
    }

    /**
     * Linear search for the event whose id equals the cell index. Entries without a script name
     * are skipped, and -1 means none.
     */
    public final int findEventIndex(int tileIndex) {
        for (int i = 0; i < eventIds.length; i++) {
            if (tileIndex == eventIds[i] && eventTexts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches the absolute key code against 21, 20 and the 5 key; the help screen uses it to
     * return to the main menu.
     */
    public static final boolean isConfirmKey(int keyCode) {
        keyCode = Math.abs(keyCode);
        return (keyCode == 21 || keyCode == KEY_NUM5 || keyCode == 20);
    }

    /**
     * Uses the absolute value of the raw key code, so in play the small codes 1, 2, 5 and 6 act as
     * jump, left, right and hide, 20 and 22 as action, and 21 opens the menu, alongside the number
     * keys. Keys are ignored during transitions and while a toast is up; otherwise the current
     * state decides what a key does.
     */
    public final void keyPressed(int keyCode) {
        int actionId = Math.abs(keyCode);
        System.out.println(actionId);
        if (transitioning) {
            return;
        }
        if (messageShowing) {
            return;
        }
        switch (gameState) {
            case 11: // 主游戏状态
                switch (actionId) {
                    case 1:
                    case KEY_NUM2:
                        jumpPressed = true;
                        break;
                    case 2:
                    case KEY_NUM4:
                        leftPressed = true;
                        moveDirection = 3;
                        break;
                    case 5:
                    case KEY_NUM6:
                        rightPressed = true;
                        moveDirection = 4;
                        break;
                    case 6:
                    case KEY_NUM8:
                        hidePressed = true;
                        break;
                    case 20:
                    case 22:
                    case KEY_NUM5:
                        rushPressed = true;
                        break;
                    case 21:
                        showExitMenu();
                        break;
                    case KEY_STAR:
                        idleCounter = 0;
                        break;
                    case KEY_NUM1:
                        jumpLeftPressed = true;
                        break;
                    case KEY_NUM3:
                        jumpRightPressed = true;
                        break;
                    default:
                        break;
                }
                // Applied at once on the UI thread as well as by run on the next frame, so a press
                // can produce an extra step.
                updatePlayerState();
                return;
            case 12:
                // State 12 waits for any key, then resumes the script and play.
                loadState = 3;
                gameState = 11;
                return;
            case 14:
                // Any key closes a dialog here, whatever its closeOnKey setting.
                closeDialog();
                return;
            case 16:
                // Key 22 closes the panel and resumes play.
                inventoryPanel.keyPressed(actionId);
                if (actionId == 22) {
                    inventoryPanel = null;
                    gameState = 11;
                    return;
                }
                break;
            case 17: { // 潜力点菜单
                // In item state 3, keys 1 and 6 move the selection in slotPanel, and 5 or the 5
                // key spends a point on the selected attribute through onMenuSelect.
                if (itemPanel.state == 3) {
                    if ((actionId == 1) || (actionId == 6)) {
                        slotPanel.keyPressed(actionId);
                    }
                    if ((actionId == 5) || (actionId == KEY_NUM5)) {
                        onMenuSelect(slotPanel, 0, slotPanel.getSelected());
                    }
                }
                // Keys 20, 21 and the 5 key toggle itemPanel between states 7 and 3. Key 22 closes
                // both panels and reloads the map tiles before play resumes; other keys do nothing
                // more.
                if (actionId != 21 && actionId != 20 && actionId != KEY_NUM5) {
                    if (actionId == 22) {
                        itemPanel = null;
                        slotPanel = null;
                        loadTileImages(tileImageFile);
                        gameState = 11;
                        return;
                    }
                    break;
                }
                if (itemPanel.state == 7) {
                    itemPanel.state = 3;
                    itemPanel.focus = 7;
                    slotPanel.refresh();
                    return;
                }
                itemPanel.state = 7;
                itemPanel.focus = 0;
                itemPanel.refresh();
                return;
            }
            case 18: // 系统菜单
                menuPanel.keyPressed(actionId);
                if (actionId == 22) {
                    menuPanel = null;
                    gameState = 11;
                    return;
                }
                break;
            case 38:
                newGamePanel.keyPressed(actionId);
                if (actionId == 22) {
                    newGamePanel = null;
                    gameState = 104;
                    return;
                }
                break;
            case 101: // 标题画面，创建主菜单
                // Any key on the title screen builds the main menu and moves to state 104.
                mainMenuPanel = new Menu(null, menuItems, 23, 22, menuItems.length, 1, 64);
                mainMenuPanel.x = 22;
                mainMenuPanel.y = 82;
                mainMenuPanel.columns = 1;
                mainMenuPanel.init();
                gameState = 104;
                repaint();
                return;
            case 102: // 帮助界面
                helpPanel.keyPressed(actionId);
                // Confirm keys and key 22 both return to the main menu; 22 also drops the help
                // panel.
                if (isConfirmKey(actionId)) {
                    mainMenuPanel.refresh();
                    gameState = 104; // 返回主菜单
                }
                if (actionId == 22) {
                    helpPanel = null;
                    gameState = 104;
                }
                repaint(); // 刷新界面
                break;
            case 104: // 主菜单交互
                mainMenuPanel.keyPressed(actionId);
                // The selection is read after the panel has handled the key, so a confirm key acts
                // on the item the selection is on.
                menuSelection = mainMenuPanel.getSelected(); // 获取当前选中项
                switch (actionId) {
                    case 20:
                    case 21:
                    case KEY_NUM5:
                        switch (menuSelection) {
                            case 0: // 开始游戏
                                // Unregistered players get the registration form; commandAction
                                // starts the game after a successful send.
                                if (registrationFlag.charAt(0) == '0') {
                                    // 未注册，显示注册表单
                                    showRegisterForm();
                                    break;
                                }
                                titleImage = null;
                                mainMenuPanel = null;
                                System.gc();
                                startNewGame(hasSave);
                                gameState = 99;
                                break;
                            case 1:
                            case 2: {
                                // 显示帮助/关于游戏
                                String[] helpContent = wrapText(helpTexts[menuSelection - 1], screenWidth - 60);
                                // The text for item 1 or 2 is wrapped 60 pixels narrower than the
                                // screen and shown in white without a frame.
                                helpPanel = new Menu(null, helpContent, -2, 5, 7, 1, screenWidth);
                                helpPanel.x = 22;
                                helpPanel.framed = false;
                                helpPanel.textColor = 0xFFFFFF;
                                helpPanel.scrollBar = false;
                                helpPanel.closeOnKey = true;
                                gameState = 102;
                                break;
                            }
                            case 3:
                                MainMidlet.exitGame();
                                break;
                            default:
                                break;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    case 22:
                        // Key 22 goes back to the title state.
                        gameState = 101;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Any release clears every movement flag, whichever key went up. Releasing the action key (5,
     * 20 or 22) while rushing or carrying arms the throw and ends the throw cooldown.
     */
    protected final void keyReleased(int keyCode) {
        keyCode = Math.abs(keyCode);
        rushPressed = false;
        hidePressed = false;
        rightPressed = false;
        leftPressed = false;
        jumpPressed = false;
        jumpRightPressed = false;
        jumpLeftPressed = false;
        if (playerState == 1) {
            playerState = 0;
        }
        if ((playerState == 3 || holdingItem) && (keyCode == KEY_NUM5 || keyCode == 22 || keyCode == 20)) {
            System.out.print("realase\n");
            throwReleased = true;
        }
        if (throwCooldown && (keyCode == KEY_NUM5 || keyCode == 22 || keyCode == 20)) {
            throwCooldown = false;
        }
    }

    /**
     * Called with the panel that made a choice. Each panel field is compared in turn, and only the
     * first match is handled.
     */
    public final void onMenuSelect(Object source, int a, int choice) {
        if (source == overlayPanel) {
            // showOverlay passes its new panel here at once, so the overlay is built and discarded
            // in the same call.
            overlayPanel.listener = null;
            overlayPanel = null;
            System.gc();
            return;
        }
        if (source == menuPanel) { //系统菜单
            // Choice indices follow exitMenuItems.
            switch (choice) {
                case 0:
                    showRankForm();
                    break;
                case 1:
                    menuPanel = null;
                    gameState = 11;
                    break;
                case 2:
                    showShopList();
                    break;
                default:
                    break;
            }
            return;
        }
        if (source == inventoryPanel) {
            switch (choice) {
                // Choice 1 abandons the game for the title screen.
                case 1:
                    refreshScreen();
                    releaseResources();
                    break;
                default:
                    break;
            }
            return;
        }
        // Each choice costs one point and raises one attribute by 3 or 4 percent with integer
        // rounding. With no points left the call does nothing.
        if (source == slotPanel && player.points > 0) {//潜力点分配
            switch (slotPanel.getSelected()) {
                case 0:
                    player.attack = player.attack * 103 / 100;
                    player.attackCount++;
                    break;
                case 1:
                    player.magic = player.magic * 104 / 100;
                    if (player.energy < 100) {
                        player.energy++;
                    }
                    player.magicCount++;
                    break;
                case 2:
                    player.maxStamina = player.maxStamina * 103 / 100;
                    player.maxHp = player.maxHp * 103 / 100;
                    player.staminaCount++;
                    break;
                case 3:
                    player.maxMana = player.maxMana * 104 / 100;
                    player.manaCount++;
                    break;
                default:
                    break;
            }
            player.points--;
            return;
        }
        if (source == newGamePanel) {
            if (newGamePanel.getSelected() == 0) {
                // 输入名字
                Form nameForm = new Form("新建角色");
                // Slot 0 asks for a name in a new form whose commands go to commandAction.
                nameField = new TextField("输入玩家名字:", "", 10, TextField.ANY);
                nameForm.append(nameField);
                nameForm.addCommand(okCommand);
                nameForm.addCommand(backCommand);
                nameForm.setCommandListener(this);
                MainMidlet.display.setCurrent(nameForm);
                return;
            }
            // Other slots select a save slot; a non-empty store named S plus the slot number sets
            // hasSave.
            selectedSlot = newGamePanel.getSelected();
            // 检查存档
            hasSave = hasRecordStore("S" + selectedSlot);
            newGamePanel = null;
        }
    }

    /**
     * Adds the amount and clamps at the maximum; the V script command passes the maximum to refill
     * completely, as it does for stamina and mana below.
     */
    public final void restoreHealth(int amount) { //加HP
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    public final void restoreStamina(int amount) { //加体力
        player.stamina += amount;
        if (player.stamina > player.maxStamina) {
            player.stamina = player.maxStamina;
        }
    }

    public final void restoreMana(int amount) { //加内力
        player.mana += amount;
        if (player.mana > player.maxMana) {
            player.mana = player.maxMana;
        }
    }

    /**
     * Requests a repaint and waits for it, so paint has run before the caller continues.
     */
    public final void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * Advances the player one step of its state machine. When not rising, gravity tries three
     * downward moves and lands a jump if none of them succeeded; then the current state applies
     * the held keys. Called by run on every play frame and by keyPressed on each press, it ends by
     * advancing the player's animation.
     */
    public final synchronized void updatePlayerState() {
        facingDirection = moveDirection;
        if (actionTimer == 0) {
            if (inFrameUpdate) {
                return;
            }
            inFrameUpdate = true;
            //下落
            prevPlayerY = player.y;
            // Direction 3 is down for movePlayer, and each call moves at most one player step.
            movePlayer(3);
            movePlayer(3);
            movePlayer(3);
            // No downward progress means the player is on the ground; only the jump states end
            // here.
            if (prevPlayerY == player.y && (playerState == 2 || playerState == 4)) {
                jumpFrame = 0;
                actionLimit = 15;
                playerState = 0;
            }
            inFrameUpdate = false;
        }
        switch (playerState) {
            case 0: //站立状态
                if (!holdingItem) {
                    walkFrame = 3;
                } else {
                    walkFrame = 7;
                }
                if (!rightPressed && !leftPressed) {
                    // Jumping and rushing start only from standing with no sideways key held.
                    if (jumpPressed) {
                        // actionTimer 1 starts the ascent that case 2 counts.
                        actionTimer++;
                        playerState = 2;
                        break;
                    }
                    if (rushPressed) {
                        if (!holdingItem) {
                            if (!throwCooldown) {
                                playerState = 3;
                            }
                            break;
                        }
                        // While carrying an item, the action key throws instead of rushing, once
                        // throwReleased is set.
                        tryThrowItem();
                        break;
                    }
                    // Hiding needs a carried item. paint turns state 5 back to 0 after drawing it
                    // once, so hiding is re-entered every frame while the key is held.
                    if (hidePressed && holdingItem) {
                        playerState = 5;
                    }
                    break;
                }
                playerState = 1;
                break;
            case 1: //行走状态
                if (!rightPressed && !leftPressed) {
                    break;
                }
                // Walk frames cycle 0 to 2 with empty hands and 4 to 6 while carrying.
                walkFrame++;
                if (!holdingItem) {
                    if (walkFrame >= 3) {
                        walkFrame = 0;
                    }
                } else if (walkFrame >= 7) {
                    walkFrame = 4;
                }
                // movePlayer takes 4 for left and 2 for right.
                if (leftPressed) {
                    movePlayer(4);
                    break;
                }
                movePlayer(2);
                break;
            case 2: //跳跃状态
                if (inStateUpdate) {
                    return;
                }
                inStateUpdate = true;
                // In the air the player moves two steps sideways per frame.
                if (leftPressed) {
                    movePlayer(4);
                    movePlayer(4);
                } else if (rightPressed) {
                    movePlayer(2);
                    movePlayer(2);
                }
                jumpFrame++;
                if (jumpFrame == 2) {
                    jumpFrame = 0;
                }
                // While rising, the player makes two upward moves per frame until blocked or until
                // actionTimer reaches actionLimit. Starting from 1, the timer reaches 15 on the
                // 14th jump frame, and then gravity takes over.
                if (actionTimer != 0) {
                    actionTimer++;
                    prevPlayerY = player.y;
                    movePlayer(1);
                    movePlayer(1);
                    if (prevPlayerY == player.y) {
                        actionTimer = 0; //碰撞了停止上升
                    }
                    if (actionTimer == actionLimit) {
                        actionTimer = 0;
                    }
                }
                inStateUpdate = false;
                break;
            case 3: //冲刺状态
                // A rush carries the player for 10 frames in the facing direction. Jumping
                // mid-rush switches to the rush-jump, with a 32-frame limit and jump frames 2 and
                // 3.
                if (!holdingItem) {
                    if (!jumpPressed) {
                        rushFrame++;
                        if (rushFrame == 2) {
                            rushFrame = 0;
                        }
                        actionCounter++;
                        if (facingDirection == 4) {
                            movePlayer(2);
                        } else if (facingDirection == 3) {
                            movePlayer(4);
                        }
                        if (actionCounter == actionDuration) {
                            actionCounter = 0;
                            playerState = 0;
                        }
                        break;
                    }
                    rushFrame = 0;
                    actionCounter = 0;
                    actionTimer++;
                    jumpFrame = 2;
                    actionLimit = 32;
                    playerState = 4;
                }
                break;
            case 4: //冲刺跳跃状态
                jumpFrame++;
                if (jumpFrame == 4) {
                    jumpFrame = 2;
                }
                // Each rising frame moves one step sideways and one step up. Rising stops when the
                // player is blocked or actionTimer reaches actionLimit.
                if (actionTimer != 0) {
                    actionTimer++;
                    if (facingDirection == 4) {
                        movePlayer(2);
                    } else if (facingDirection == 3) {
                        movePlayer(4);
                    }
                    prevPlayerY = player.y;
                    movePlayer(1);
                    if (prevPlayerY != player.y && actionTimer != actionLimit) {
                        break;
                    }
                    actionTimer = 0;
                }
                break;
            case 6: // 受伤状态
                // Knockback sets the step to 16 and pushes the player left each frame, also down
                // on the first frame and up on the second. The third frame ends it: the step goes
                // back to 4 and the invulnerable period starts.
                hurtFrames++;
                player.step = 16;
                movePlayer(4);
                if (hurtFrames == 1) {
                    movePlayer(3);
                    break;
                }
                if (hurtFrames == 2) {
                    movePlayer(1);
                    break;
                }
                hurtFrames = 0;
                actionTimer = 0;
                player.step = 4;
                facingDirection = 4;
                playerState = 0;
                lastHitTime = System.currentTimeMillis(); // 记录受伤时间
                playerActive = false;
                break;
            default:
                System.out.print("valid state\n");
                break;
        }
        player.updateAnimation();
    }

    /**
     * Moves the player one step in direction 1 up, 2 right, 3 down or 4 left, first starting the
     * event script of the cell under the hitbox centre as it stood before the move. canMove uses
     * the other code set (1 down, 2 left, 3 up, 4 right), and intendedDirection holds the same
     * direction in that set. If the move is refused, facing is set to that code.
     */
    public final void movePlayer(int direction) {
        if (moving) {
            return;
        }
        moving = true;
        player.face(direction);
        int tile = tileIndexAt(player.x + player.hitOffsetX + player.hitWidth / 2,
                player.y + player.hitOffsetY + player.hitHeight / 2);
        int event = findEventIndex(tile);
        // Event scripts start only after the previous script has finished (loadState 5) and the
        // centre has entered a new cell.
        if (event != -1 && lastTileKey != tile && loadState == 5) {
            loadScript(resources, "/" + eventTexts[event]);
            loadState = 3;
        }
        lastTileKey = tile;
        if (direction == 2) {
            player.intendedDirection = 4;
        }
        if (direction == 4) {
            player.intendedDirection = 2;
        }
        if (direction == 3) {
            player.intendedDirection = 1;
        }
        if (direction == 1) {
            player.intendedDirection = 3;
        }
        if (canMove(player)) {
            movePlayerDirection(direction);
        } else {
            player.facing = (byte) player.intendedDirection;
        }
        moving = false; // 重置移动锁定
    }

    /**
     * Runs one frame of a non-player sprite's behaviour by type. Enemy types 5 to 11 hurt the
     * player on contact, 5 and 8 patrol, 6 and 9 fall and chase, 7 and 11 fire the shared
     * projectile, and 10 dives. Returns true when the type has a behaviour here and false
     * otherwise.
     */
    public final boolean updateSprite(Sprite sprite) {
        // 敌人碰到主角
        if ((sprite.type == 5 || sprite.type == 6 || sprite.type == 7 || sprite.type == 8
                || sprite.type == 9 || sprite.type == 10 || sprite.type == 11)
                && (sprite.x - player.x <= player.width && sprite.x - player.x > 0
                && (sprite.y - player.y <= player.height + 2 && sprite.y - player.y > 0
                || player.y - sprite.y < sprite.height && player.y - sprite.y > 0)
                || player.x - sprite.x < sprite.width && player.x - sprite.x > 0
                && (sprite.y - player.y <= player.height + 2 && sprite.y - player.y > 0
                || player.y - sprite.y < sprite.height && player.y - sprite.y > 0))) {
            // Contact uses positions and sizes, not hitboxes. The sprite is touching when it
            // starts up to player.width to the right of the player or up to its own width to the
            // left, and vertically within player.height + 2 below or its own height above. A
            // player at x 100 with width 32 and a sprite at x 120 overlap horizontally (20 <= 32).
            // An offset of exactly 0 does not count.
            takeDamage();
        }
        if (sprite.type == 6 || sprite.type == 9) {
            // Falling is a probe with facing 1, which is down in canMove's codes: if the cell
            // below is free, the sprite drops 16 pixels at once. The original facing is put back
            // afterwards.
            byte savedFacing = sprite.facing;
            sprite.facing = 1;
            if (canMove(sprite)) {
                sprite.y += 16;
                System.out.print("can down !\n");
            }
            sprite.facing = savedFacing;
        }

        if (sprite.type == 5 || sprite.type == 8) {
            // 来回巡逻
            if (sprite.facing == 2) {
                // A patrolling sprite moves 2 pixels per frame and turns around every 32 frames,
                // covering 64 pixels each way.
                sprite.x -= 2;
            } else if (sprite.facing == 4) {
                sprite.x += 2;
            } else {
                System.out.print("dir error \n");
            }
            sprite.animCounter++;
            if (sprite.animCounter == 32) {
                sprite.animCounter = 0;
                if (sprite.facing == 2) {
                    sprite.facing = 4;
                } else if (sprite.facing == 4) {
                    sprite.facing = 2;
                } else {
                    System.out.print("dir error2 \n");
                }
            }
            return true;
        }
        if (sprite.type == 6 || sprite.type == 9) {
            // 与主角同一高度时开始追击
            if (!sprite.activated && Math.abs(sprite.y + sprite.height - (player.y + player.height)) < 4) {
                // The sprite activates when its bottom edge is within 4 pixels of the player's.
                // From then on the chase direction resets facing every frame, so the sprite moves
                // 3 plus 2 = 5 pixels per frame toward the side the player was on, and the
                // 16-frame reversal below is undone on the next frame.
                sprite.activated = true;
                if (player.x > sprite.x) {
                    sprite.chaseDirection = 4;
                } else {
                    sprite.chaseDirection = 3;
                }
            }
            if (sprite.activated) {
                if (sprite.chaseDirection == 4) {
                    sprite.facing = 4;
                    sprite.x += 3;
                } else {
                    sprite.facing = 2;
                    sprite.x -= 3;
                }
            }
            if (sprite.facing == 2) {
                sprite.x -= 2;
            } else if (sprite.facing == 4) {
                sprite.x += 2;
            } else {
                System.out.print("dir error \n");
            }
            sprite.animCounter++;
            if (sprite.animCounter == 16) {
                sprite.animCounter = 0;
                if (sprite.facing == 2) {
                    sprite.facing = 4;
                } else if (sprite.facing == 4) {
                    sprite.facing = 2;
                } else {
                    System.out.print("dir error2 \n");
                }
            }
            return true;
        }
        if (sprite.type == 7 || sprite.type == 11) {
            System.out.println("Y: " + sprite.y + "  " + player.y);
            if (!npcAttacking) {
                // A shot starts only while no enemy projectile is in flight. When the vertical gap
                // is over 12 pixels, the integer ratio of the horizontal gap to the vertical gap
                // must be within plus or minus 1; the vertical step is then 10 and the horizontal
                // step is scaled to match. A sprite at (200,40) and a player at (150,100) give a
                // gap of -60, a ratio of 0 and birdStepX = 10*50/-60 = -8, so the shot moves 8
                // left and 10 down per paint.
                int deltaY = sprite.y - player.y;
                if (Math.abs(deltaY) > 12) { //不在同一水平线，斜向攻击
                    birdSlope = (sprite.x - player.x) / deltaY;
                    if (Math.abs(birdSlope) <= 1) {
                        birdStepY = 10;
                        birdStepX = birdStepY * (sprite.x - player.x) / deltaY;
                        npcAttacking = true;
                        npcX = sprite.x;
                        npcY = sprite.y;
                    }
                }
                // Within 12 pixels vertically, the shot flies level at 10 pixels per paint toward
                // the player's side.
                if (Math.abs(deltaY) <= 12) { //在同一水平线
                    birdStepY = 0;
                    if (sprite.x > player.x) {
                        birdStepX = -10;
                    } else {
                        birdStepX = 10;
                    }
                    npcAttacking = true;
                    npcX = sprite.x;
                    npcY = sprite.y;
                }
            }
            return true;
        }
        if (sprite.type == 10) {
            // A type-10 sprite acts only while it is not left of the player and the player is at
            // least its height lower; otherwise it is removed. It aims once using the same ratio
            // test, then dives 10 pixels down and birdStepX across per frame until it passes the
            // bottom of the map. A sprite at (200,40) and a player at (170,100) give birdStepX =
            // 10*30/-60 = -5.
            if (sprite.x >= player.x && player.y - sprite.y >= sprite.height) {
                if (!sprite.activated) {
                    int dy = sprite.y - player.y;
                    if (dy != 0) {
                        birdSlope = (sprite.x - player.x) / dy;
                        if (Math.abs(birdSlope) <= 1) {
                            sprite.activated = true;
                            birdStepX = 10 * (sprite.x - player.x) / dy;
                        }
                    }
                } else {
                    System.out.println("bird_rushing");
                    sprite.x += birdStepX;
                    sprite.y += 10;
                    if (sprite.y > tileHeight * mapRows) {
                        System.out.println("bird die");
                        removeSpriteById(sprite.id);
                    }
                }
                return true;
            }
            removeSpriteById(sprite.id);
            return true;
        }
        return false;
    }

    /**
     * Ends the dialog and resumes the script. If the dialog opened while already in the dialog
     * state, play resumes instead of returning to that state.
     */
    private void closeDialog() {
        dialogElapsed = 0;
        dialogPanel = null;
        loadState = 3; // 脚本执行中
        if (gameState == savedState) {
            gameState = 11;
        } else {
            gameState = savedState;
        }
        refreshScreen();
    }

    /**
     * Draws the screen for the current state. In play and over-play states it paints, in order,
     * the stage background, two tile layers, sprites sorted by depth, the guard image, the thrown
     * item, the enemy shot, the player, the clock, panels, the toast and lives. It also changes
     * game state: it moves both projectiles, applies their hits, and respawns a player who has
     * left the view.
     */
    protected final void paint(Graphics context) {
        context.setFont(largeFont);
        context.setColor(0xB9590A);
        switch (gameState) {
            case 11:
            case 16:
            case 18:
                try {
                    // Drawing waits until a map has set the tile size. Exceptions anywhere in this
                    // block are swallowed, which skips the rest of the level for that frame while
                    // the panels, toast and lives below are still drawn.
                    if (tileWidth != 0 && tileHeight != 0 && gameState != 13) {
                        context.setColor(0x000000);
                        context.fillRect(0, 0, screenWidth, screenHeight);//背景默认黑色
                        // Backgrounds for stages 1 and 3 to 8 are drawn at world positions so they
                        // scroll with the map; stage 2's bands are fixed to the screen.
                        switch (stage) {
                            case 1:
                                context.setColor(253, 224, 135);
                                context.fillRect(scrollX, scrollY, tileWidth * mapColumns, tileHeight * mapRows / 2);
                                // Five 23-pixel colour bands start at the map's vertical middle,
                                // each loop step shifting the colour by a fixed amount.
                                for (int i = 0; i < 5; i++) {
                                    context.setColor(251 - 2 * i, 215 - 15 * i, 118 - 21 * i);
                                    context.fillRect(scrollX, scrollY + tileHeight * mapRows / 2 + 23 * i, tileWidth * mapColumns, 23);
                                }
                                context.setColor(255, 242, 0);//太阳
                                context.fillArc(scrollX, scrollY + tileHeight * mapRows / 2, 116, 58, 0, 360);
                                //白云
                                drawImageIfPresent(context, cloudImage1, scrollX, scrollY + tileHeight * mapRows / 2 - 40);
                                drawImageIfPresent(context, cloudImage1, scrollX + 150, scrollY + tileHeight * mapRows / 2 - 80);
                                drawImageIfPresent(context, cloudImage1, scrollX + 200, scrollY + tileHeight * mapRows / 2 - 100);
                                drawImageIfPresent(context, cloudImage1, scrollX + 346, scrollY + tileHeight * mapRows / 2 + 30);
                                drawImageIfPresent(context, cloudImage1, scrollX + 370, scrollY + tileHeight * mapRows / 2);
                                break;
                            case 2:
                                context.setColor(136, 136, 85);
                                context.fillRect(0, 0, screenWidth, screenHeight);
                                for (int i = 0; i < 8; i++) {
                                    context.setColor(153 + 10 * i, 153 + 6 * i, 85 - 2 * i);
                                    context.fillRect(0, screenHeight / 2 + 4 * i, screenWidth, 4);
                                    context.setColor(17 + 6 * i, 102 + 13 * i, 153 + 13 * i);
                                    context.fillRect(0, screenHeight / 2 + 32 + 5 * i, screenWidth, 5);
                                }
                                context.setColor(153, 204, 102);//绿
                                context.fillArc(64, screenHeight - 43, 20, 18, 180, 360);
                                context.setColor(255, 255, 0);//黄
                                context.fillArc(64, screenHeight - 43, 20, 15, 0, 180);
                                break;
                            case 3:
                            case 4:
                            case 7:
                                for (int i = 0; i < 10; i++) {
                                    context.setColor(89 + 9 * i, 2 + 13 * i, 170 + 8 * i);
                                    context.fillRect(scrollX, scrollY + 15 * i, tileWidth * mapColumns, 15);
                                    context.setColor(179 - 10 * i, 127, 252);
                                    context.fillRect(scrollX, scrollY + 150 + 8 * i, tileWidth * mapColumns, 8);
                                }
                                //白云
                                drawImageIfPresent(context, cloudImage1, scrollX, scrollY + tileHeight * mapRows / 2 - 30);
                                drawImageIfPresent(context, cloudImage1, scrollX + 150, scrollY + tileHeight * mapRows / 2 - 80);
                                drawImageIfPresent(context, cloudImage1, scrollX + 200, scrollY + tileHeight * mapRows / 2 - 100);
                                drawImageIfPresent(context, cloudImage1, scrollX + 346, scrollY + tileHeight * mapRows / 2 + 30);
                                drawImageIfPresent(context, cloudImage1, scrollX + 370, scrollY + tileHeight * mapRows / 2);
                                break;
                            case 5:
                            case 6:
                            case 8:
                                context.setColor(0, 123, 254);
                                context.fillRect(scrollX, scrollY, tileWidth * mapColumns, tileHeight * mapRows);
                                for (int i = 0; i < 5; i++) {
                                    context.setColor(33 * i, 136 + 18 * i, 254);
                                    context.fillRect(scrollX, scrollY + tileHeight * mapRows / 2 + 14 * i, tileWidth * mapColumns, 14);
                                    context.setColor(0, 123 - 17 * i, 251 - 17 * i);
                                    context.fillRect(scrollX, scrollY + tileHeight * mapRows / 2 + 70 + 8 * i, tileWidth * mapColumns, 8);
                                }
                                //白云
                                drawImageIfPresent(context, cloudImage2, scrollX, scrollY + tileHeight * mapRows / 2 - 30);
                                drawImageIfPresent(context, cloudImage2, scrollX + 150, scrollY + tileHeight * mapRows / 2 - 80);
                                drawImageIfPresent(context, cloudImage2, scrollX + 200, scrollY + tileHeight * mapRows / 2 - 100);
                                drawImageIfPresent(context, cloudImage2, scrollX + 346, scrollY + tileHeight * mapRows / 2 + 30);
                                drawImageIfPresent(context, cloudImage2, scrollX + 370, scrollY + tileHeight * mapRows / 2);
                                break;
                            default:
                                break;
                        }
                        // 图块
                        for (int row = getScrollRow(); row < getScrollRow() + getDrawRowCount(); row++) {
                            // Only cells in view, plus one partial row and column, are visited,
                            // and the bounds check drops any that fall past the map edge. A cell
                            // value of n draws tileImages[n - 1].
                            for (int col = getScrollColumn(); col < getScrollColumn() + getDrawColumnCount(); col++) {
                                if (row < mapRows && col < mapColumns && row >= 0 && col >= 0) {
                                    if (getTileAt(col, row, 0) != 0) { // 背景层
                                        drawImageIfPresent(context, tileImages[getTileAt(col, row, 0) - 1], col * tileWidth + scrollX, row * tileHeight + scrollY);
                                    }
                                    // Layer 1 is drawn over layer 0 in either branch; the two
                                    // conditions differ only in whether the cell is solid.
                                    if (!isTilePassable(row * mapColumns + col) && getTileAt(col, row, 1) > 0) {
                                        drawImageIfPresent(context, tileImages[getTileAt(col, row, 1) - 1], col * tileWidth + scrollX, row * tileHeight + scrollY);
                                    }
                                    if (getTileAt(col, row, 1) != 0 && isTilePassable(row * mapColumns + col)) {
                                        drawImageIfPresent(context, tileImages[getTileAt(col, row, 1) - 1], col * tileWidth + scrollX, row * tileHeight + scrollY);
                                    }
                                }
                            }
                        }

                        //精灵按深度排序
                        int[] spriteDepths = new int[sprites.size()];
                        // Visible sprites are sorted by the y of their bottom edge, so sprites
                        // lower on screen are drawn later and appear on top.
                        int[] spriteIndices = new int[sprites.size()];
                        int visibleCount = 0; // 可见精灵计数器

                        for (int idx = 0; idx < spriteDepths.length; idx++) {
                            Sprite spr = (Sprite) sprites.elementAt(idx);
                            if (isOnScreen(spr)) {
                                spriteDepths[visibleCount] = spr.y + spr.height; // 深度基于精灵底部Y坐标
                                spriteIndices[visibleCount] = idx;
                                visibleCount++;
                            }
                        }

                        //选择排序，深度小的先绘制
                        for (int i = 0; i < visibleCount - 1; i++) {
                            // Selection sort over the visible entries: each pass swaps the
                            // smallest remaining depth into place and keeps each index paired with
                            // its depth.
                            int smallestDepth = spriteDepths[i];
                            int spriteIndex = spriteIndices[i];
                            int minIndex = i;
                            for (int j = i + 1; j < visibleCount; j++) {
                                if (spriteDepths[j] < smallestDepth) {
                                    smallestDepth = spriteDepths[j];
                                    spriteIndex = spriteIndices[j];
                                    minIndex = j;
                                }
                            }
                            spriteDepths[minIndex] = spriteDepths[i];
                            spriteDepths[i] = smallestDepth;
                            spriteIndices[minIndex] = spriteIndices[i];
                            spriteIndices[i] = spriteIndex;
                        }

                        //按排序顺序绘制精灵
                        for (int idx = 0; idx < visibleCount; idx++) {
                            Sprite spr = (Sprite) sprites.elementAt(spriteIndices[idx]);
                            if (spr.type != 11) {
                                spr.draw(context, scrollX, scrollY);
                            } else if (bossHit) {
                                //BOSS被击中后闪烁
                                blinkCounter++;
                                // For 3000 ms after a hit the boss is drawn only on even blink
                                // counts; after that bossHit clears and the boss is drawn every
                                // frame.
                                if (System.currentTimeMillis() - bossHitTime < 3000L) {
                                    if (blinkCounter % 2 == 0) {
                                        spr.draw(context, scrollX, scrollY);
                                    }
                                } else {
                                    bossHit = false;
                                }
                            } else {
                                blinkCounter = 0;
                                spr.draw(context, scrollX, scrollY);
                            }
                        }
                        // The guard image sits at a fixed tile per stage, in world coordinates.
                        switch (stage) {
                            case 1:
                                drawImageIfPresent(context, guardImage, scrollX + tileWidth * 36, scrollY + tileHeight * 10);
                                break;
                            case 2:
                                drawImageIfPresent(context, guardImage, scrollX + tileWidth * 1, scrollY + tileHeight * 1);
                                break;
                            case 4:
                                drawImageIfPresent(context, guardImage, scrollX + tileWidth * 36, scrollY + tileHeight * 9);
                                break;
                            case 5:
                                drawImageIfPresent(context, guardImage, scrollX + tileWidth * 37, scrollY + tileHeight * 11);
                                break;
                            case 6:
                                drawImageIfPresent(context, guardImage, scrollX + tileWidth * 33, scrollY + tileHeight * 2);
                                break;
                            case 7:
                                drawImageIfPresent(context, guardImage, scrollX + tileWidth * 33, scrollY + tileHeight * 1);
                                break;
                            default:
                                break;
                        }
                        //投掷物品
                        if (projectileActive) {
                            //敌人碰撞侦测
                            for (int idx = 1; idx < sprites.size(); idx++) {
                                // A hit needs the enemy on screen and the item within 16 pixels of
                                // it, using the same offset test as player contact. Ordinary
                                // enemies are removed, while the boss loses one life and starts
                                // blinking; either way the item is used up.
                                Sprite spr = (Sprite) sprites.elementAt(idx);
                                if ((spr.type == 5 || spr.type == 6 || spr.type == 8 || spr.type == 7
                                        || spr.type == 9 || spr.type == 11) && isOnScreen(spr)
                                        && (spr.x - projectileX < 16 && spr.x - projectileX > 0
                                        && (spr.y - projectileY < 16 && spr.y - projectileY > 0 || projectileY - spr.y < spr.height && projectileY - spr.y > 0)
                                        || projectileX - spr.x < spr.width && projectileX - spr.x > 0
                                        && (spr.y - projectileY < 16 && spr.y - projectileY > 0 || projectileY - spr.y < spr.height && projectileY - spr.y > 0))) {
                                    //撞击到敌人，敌人消失，武器消失
                                    if (spr.type != 11) {
                                        System.out.print(projectileX + " " + projectileY + " " + spr.x + " " + spr.y + " collision wupin!\n");
                                        removeSpriteById(spr.id);
                                    } else {
                                        bossLives--;
                                        bossHit = true;
                                        bossHitTime = System.currentTimeMillis();
                                        System.out.println("boss: " + bossLives);
                                    }
                                    projectileActive = false;
                                    projectileX = 0;
                                    projectileY = 0;
                                }
                            }
                            // Item types 1, 2 and 3 draw weaponImages 1, 2 and 0.
                            if (heldItemType == 1) {
                                drawImageIfPresent(context, weaponImages[1], projectileX + scrollX, projectileY + scrollY);
                            } else if (heldItemType == 2) {
                                drawImageIfPresent(context, weaponImages[2], projectileX + scrollX, projectileY + scrollY);
                            } else if (heldItemType == 3) {
                                drawImageIfPresent(context, weaponImages[0], projectileX + scrollX, projectileY + scrollY);
                            } else {
                                System.out.print("draw ithers, error !\n");
                            }

                            // The travel direction is chosen on each paint by which side of the
                            // player the item is on. It moves 10 pixels per paint, so its speed
                            // follows the repaint rate.
                            if (projectileX > player.x) {
                                projectileX += 10;
                            } else {
                                projectileX -= 10;
                            }
                            // Leaving the view in any direction removes the item.
                            if (projectileX + 16 < Math.abs(scrollX) || projectileY + 16 < Math.abs(scrollY)
                                    || projectileX > Math.abs(scrollX) + screenWidth
                                    || projectileY > Math.abs(scrollY) + screenHeight) {
                                System.out.print("out of screen\n");
                                projectileActive = false;
                                projectileX = 0;
                                projectileY = 0;
                            }
                        }
                        //NPC攻击物
                        if (npcAttacking) {
                            // The enemy shot advances by its step inside paint, so, like the
                            // thrown item, it moves once per repaint.
                            npcX += birdStepX;
                            npcY += birdStepY;
                            //检测碰撞
                            if (player.x - npcX < 16 && player.x - npcX > 0
                                    && (player.y - npcY < 16 && player.y - npcY > 0 || npcY - player.y < player.height && npcY - player.y > 0)
                                    || npcX - player.x < player.width && npcX - player.x > 0
                                    && (player.y - npcY < 16 && player.y - npcY > 0 || npcY - player.y < player.height && npcY - player.y > 0)) {
                                // roleHit is set only when the hit can hurt; takeDamage repeats
                                // the same invulnerability checks itself.
                                if (playerState != 6 && playerState != 5 && playerActive) {
                                    System.out.print("hit role\n");
                                    roleHit = true;
                                }
                                takeDamage();
                            }
                            //出屏或击中后延时消失
                            if (npcX + 16 < Math.abs(scrollX) || npcY + 16 < Math.abs(scrollY)
                                    || npcX > Math.abs(scrollX) + screenWidth
                                    || npcY > Math.abs(scrollY) + screenHeight || roleHit) {
                                // The shot is kept for 2000 ms after it first leaves the view or
                                // hits, still moving and being drawn, then cleared so updateSprite
                                // can fire again.
                                if (npcHitTime == 0L) {
                                    npcHitTime = System.currentTimeMillis();
                                } else if (System.currentTimeMillis() - npcHitTime > 2000L) {
                                    npcX = 0;
                                    npcY = 0;
                                    npcHitTime = 0L;
                                    npcAttacking = false;
                                    roleHit = false;
                                }
                            }
                            npcFrame++;
                            if (npcFrame == 2) {
                                npcFrame = 0;
                            }
                            drawImageIfPresent(context, npcImages[npcFrame], npcX + scrollX, npcY + scrollY);
                        }

                        //主角离开屏幕：扣命并回到存档点
                        if (!isOnScreen(player)) {
                            // Leaving the view costs a life. With lives left, the player and
                            // camera go back to the last footing canMove recorded and input is
                            // cleared; with none left, the player stays where it is and run shows
                            // the game-over form.
                            lives--;
                            if (lives > 0) {
                                player.x = respawnX;
                                player.y = respawnY;
                                scrollX = respawnScrollX;
                                scrollY = respawnScrollY;
                                player.drawX = player.x + scrollX;
                                player.drawY = player.y + scrollY;
                                holdingItem = false;
                                playerActive = true;
                                playerState = 0;
                                rushPressed = false;
                                hidePressed = false;
                                rightPressed = false;
                                leftPressed = false;
                                jumpPressed = false;
                                jumpRightPressed = false;
                                jumpLeftPressed = false;
                            }
                        }

                        //主角帧动画：受伤无敌时闪烁
                        frameTick++;
                        // While invulnerable, the player is drawn only on even ticks; otherwise
                        // every frame.
                        if (!playerActive && frameTick % 2 == 0 || playerActive) {
                            switch (playerState) {
                                case 0: //站立状态
                                case 1: //行走状态
                                    if (holdingItem) {
                                        if (heldItemType == 1) {
                                            drawImageIfPresent(context, weaponImages[1], player.drawX + 8, player.drawY - 13);
                                        } else if (heldItemType == 2) {
                                            drawImageIfPresent(context, weaponImages[2], player.drawX + 8, player.drawY - 13);
                                        } else if (heldItemType == 3) {
                                            drawImageIfPresent(context, weaponImages[0], player.drawX + 8, player.drawY - 13);
                                        }
                                    }
                                    // Walk frames face left as stored and are mirrored when the
                                    // player faces right.
                                    if (facingDirection == 3) {
                                        drawImageIfPresent(context, walkFrames[walkFrame], player.drawX, player.drawY);
                                        break;
                                    }
                                    if (facingDirection == 4) {
                                        drawRotatedImage(context, walkFrames[walkFrame], player.drawX, player.drawY, flipHorizontal);
                                        break;
                                    }
                                    System.out.print("paint walk error\n!");
                                    break;
                                case 2: //跳跃状态
                                    drawImageIfPresent(context, jumpFrames[jumpFrame], player.drawX, player.drawY);
                                    break;
                                case 3: //冲刺状态
                                    if (!holdingItem) {
                                        if (facingDirection == 3) {
                                            drawImageIfPresent(context, rushFrames[rushFrame], player.drawX, player.drawY);
                                            break;
                                        }
                                        if (facingDirection == 4) {
                                            drawRotatedImage(context, rushFrames[rushFrame], player.drawX, player.drawY, flipHorizontal);
                                            break;
                                        }
                                        System.out.print("error rush direction\n");
                                        break;
                                    }
                                    System.out.print("paint rush error\n");
                                    break;
                                case 4: //冲刺跳跃状态
                                    // Rush-jump frames are always drawn mirrored.
                                    drawRotatedImage(context, jumpFrames[jumpFrame], player.drawX, player.drawY, flipHorizontal);
                                    break;
                                case 5:
                                    // Hiding frames 4, 5 and 3 go with held items 1, 2 and 3. The
                                    // state is reset to standing after drawing, and
                                    // updatePlayerState sets it again while the hide key is held.
                                    if (heldItemType == 1) {
                                        if (facingDirection == 4) {
                                            drawRotatedImage(context, actionFrames[4], player.drawX, player.drawY, flipHorizontal);
                                        } else {
                                            drawImageIfPresent(context, actionFrames[4], player.drawX, player.drawY);
                                        }
                                    } else if (heldItemType == 2) {
                                        if (facingDirection == 4) {
                                            drawRotatedImage(context, actionFrames[5], player.drawX, player.drawY, flipHorizontal);
                                        } else {
                                            drawImageIfPresent(context, actionFrames[5], player.drawX, player.drawY);
                                        }
                                    } else if (heldItemType == 3) {
                                        if (facingDirection == 4) {
                                            drawRotatedImage(context, actionFrames[3], player.drawX, player.drawY, flipHorizontal);
                                        } else {
                                            drawImageIfPresent(context, actionFrames[3], player.drawX, player.drawY);
                                        }
                                    }
                                    playerState = 0;
                                    break;
                                case 6: // 受伤状态
                                    // The hurt frame is always drawn mirrored.
                                    drawRotatedImage(context, actionFrames[6], player.drawX, player.drawY, flipHorizontal);
                                    break;
                                default:
                                    break;
                            }
                        }

                        for (int idx = 0; idx < sprites.size(); idx++) {
                            ((Sprite) sprites.elementAt(idx)).draw(context);
                        }
                        if (stage == 3) {
                            context.setColor(255, 0, 0);
                            context.drawString(String.valueOf(collectedCount) + "/14", 0, 16, (Graphics.TOP | Graphics.LEFT));
                        }

                        context.setColor(255, 0, 0);
                        context.setFont(smallFont);

                        //时间
                        if (String.valueOf(hours).length() < 2) {
                            // Each clock field is padded to two digits and placed at a fixed
                            // offset from the right edge.
                            context.drawString("0" + String.valueOf(hours), screenWidth - 55, 2, (Graphics.TOP | Graphics.LEFT));
                            context.drawString("'", screenWidth - 40, 2, (Graphics.TOP | Graphics.LEFT));
                        } else {
                            context.drawString(String.valueOf(hours), screenWidth - 55, 2, (Graphics.TOP | Graphics.LEFT));
                            context.drawString("'", screenWidth - 40, 2, (Graphics.TOP | Graphics.LEFT));
                        }
                        if (String.valueOf(minutes).length() < 2) {
                            context.drawString("0" + String.valueOf(minutes), screenWidth - 38, 2, (Graphics.TOP | Graphics.LEFT));
                            context.drawString("'", screenWidth - 23, 2, (Graphics.TOP | Graphics.LEFT));
                        } else {
                            context.drawString(String.valueOf(minutes), screenWidth - 38, 2, (Graphics.TOP | Graphics.LEFT));
                            context.drawString("'", screenWidth - 23, 2, (Graphics.TOP | Graphics.LEFT));
                        }
                        if (String.valueOf(seconds).length() < 2) {
                            context.drawString("0" + String.valueOf(seconds), screenWidth - 19, 2, (Graphics.TOP | Graphics.LEFT));
                            context.drawString("''", screenWidth - 4, 2, (Graphics.TOP | Graphics.LEFT));
                        } else {
                            context.drawString(String.valueOf(seconds), screenWidth - 19, 2, (Graphics.TOP | Graphics.LEFT));
                            context.drawString("''", screenWidth - 4, 2, (Graphics.TOP | Graphics.LEFT));
                        }
                    }
                } catch (Exception e) {
                }
                if (overlayPanel != null) {
                    overlayPanel.draw(context);
                }
                if (menuPanel != null) {
                    menuPanel.draw(context);
                }
                if (inventoryPanel != null) {
                    inventoryPanel.draw(context);
                }
                if (frameCounter < 20 && toastMessage != null) {
                    context.setFont(largeFont);
                    drawOutlinedString(context, toastMessage, screenWidth - measureText(toastMessage, largeFont) - 3, screenHeight - 16, 0xFFFFFF, 0x994400);
                    context.setFont(largeFont);
                }
                // One icon per remaining life, drawn 18 pixels apart from the top-left corner.
                for (int idx = 0; idx < lives; idx++) {
                    drawImageIfPresent(context, weaponImages[3], idx * 18, 0);
                }
                context.setColor(255, 0, 0);
                if (lives > 0 && bossLives >= 0) {
                    break;
                }
                // Reached when no lives remain or the boss is below zero. Hint 3 is not a case in
                // drawRotatedImage, so the image is drawn unrotated at a quarter of the width and
                // half the height.
                drawRotatedImage(context, gameOverImage, screenWidth / 4, screenHeight / 2, 3);
                break;
            case 13: // 过场动画
                context.setColor(0);
                // Each paint adds one stripe pair: a 10-pixel random-colour band growing down from
                // the top and a 6-pixel band growing up from the bottom, each edged with a line.
                // The screen is not cleared, so stripes build up, and after screenHeight / 16 = 13
                // rows splashRow becomes -1 and drawing stops.
                if (splashRow != -1) {
                    // Seeded with the current time, so the colours change on every paint.
                    Random rand = new Random(System.currentTimeMillis());
                    context.setColor(
                            Math.abs(rand.nextInt()) % 256,
                            Math.abs(rand.nextInt()) % 256,
                            Math.abs(rand.nextInt()) % 256);
                    context.fillRect(0, 10 * splashRow, screenWidth, 10);
                    context.setColor(255, 0, 0);
                    context.drawLine(0, 10 * splashRow, screenWidth, 10 * splashRow);
                    context.setColor(
                            Math.abs(rand.nextInt()) % 256,
                            Math.abs(rand.nextInt()) % 256,
                            Math.abs(rand.nextInt()) % 256);
                    context.fillRect(0, screenHeight - 6 * (splashRow + 1), screenWidth, 6);
                    context.setColor(255, 0, 0);
                    context.drawLine(0, screenHeight - 6 * splashRow, screenWidth, screenHeight - 6 * splashRow);
                    splashRow++;
                    if (splashRow == screenHeight / 16) {
                        splashRow = -1;
                    }
                }
                break;
            // 对话框状态
            case 14:
                if (dialogPanel != null) {
                    dialogPanel.draw(context);
                }
                break;
            // 闪屏
            case 100:
                context.setColor(0xFFFFFF); // 白色背景
                context.fillRect(0, 0, screenWidth, screenHeight);
                // The logo is centred. loadImage returns null if it failed to load, and then only
                // the white background shows.
                if (logoImage != null) {
                    context.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,
                            (Graphics.VCENTER | Graphics.HCENTER));
                }
                break;
            // 标题界面
            case 101:
                context.fillRect(0, 0, screenWidth, screenHeight);
                context.drawImage(titleImage, 0, 0, (Graphics.TOP | Graphics.LEFT));
                if (animFrame++ >= 3) {
                    animFrame = 0;
                }
                if (adImage != null) {
                    context.drawImage(adImage, screenWidth - 10, screenHeight - 9 + animFrame,
                            (Graphics.TOP | Graphics.LEFT));
                }
                break;
            case 102: // 帮助界面
                context.setColor(0x000000);
                context.fillRect(0, 0, screenWidth, screenHeight);
                helpPanel.draw(context);
                break;
            case 104: // 主菜单
                context.fillRect(0, 0, screenWidth, screenHeight);
                context.drawImage(titleImage, 0, 0, (Graphics.TOP | Graphics.LEFT));
                mainMenuPanel.draw(context);
                if (newGamePanel != null) {
                    newGamePanel.draw(context);
                }
                // Requests another paint from inside paint, so the main menu keeps redrawing
                // continuously.
                repaint();
                break;
            default:
                break;
        }
    }

    //检测精灵能否向当前方向移动
    public final boolean canMove(Sprite sprite) {
        // Tests whether a sprite may move one step in the direction of its facing (1 down, 2 left,
        // 3 up, 4 right), first against the map and then against nearby sprites. Leaving the map
        // on the left, top or right is refused, while stepping past the bottom is allowed so
        // sprites can fall out. Nine points of the moved hitbox must lie on passable cells, and
        // contact with another sprite's hitbox blocks the move and may pick up an item or gem.
        int hitLeft = sprite.x + sprite.hitOffsetX; //碰撞区域左边
        int hitTop = sprite.y + sprite.hitOffsetY; //碰撞区域上边
        int targetX = sprite.x; //X轴目标位置
        int targetY = sprite.y; //Y轴目标位置
        // 根据移动方向计算目标位置
        switch (sprite.facing) {
            case 1:
                hitTop += sprite.step;
                targetY += sprite.step;
                break;
            case 2:
                hitLeft -= sprite.step;
                targetX -= sprite.step;
                break;
            case 3:
                hitTop -= sprite.step;
                targetY -= sprite.step;
                break;
            case 4:
                hitLeft += sprite.step;
                targetX += sprite.step;
                break;
            default:
                break;
        }
        if (targetX < 0 || targetY < 0 || (targetX + sprite.width) >= (mapColumns * tileWidth)) {
            return false; // 目标位置越界
        }
        if ((targetY + sprite.height) >= (mapRows * tileHeight)) {
            // Past the bottom no cells are checked; a player who falls out loses a life in paint.
            return true; // 超出地图底部
        }
        // The first two probes are the top centre and the bottom centre; a solid cell at the
        // bottom centre also means the sprite is standing on something.
        if (!isTilePassable(tileIndexAt(hitLeft + sprite.hitWidth / 2, hitTop))) {
            return false;
        }
        if (!isTilePassable(tileIndexAt(hitLeft + sprite.hitWidth / 2, hitTop + sprite.hitHeight - 1))) {
            //脚下有图块，记录复活位置
            respawnScrollX = scrollX;
            // Records the player's current position and camera as the respawn point whenever a
            // move is blocked at the feet. It uses the player's fields even when the sprite being
            // tested is an enemy.
            respawnScrollY = scrollY;
            respawnX = player.x;
            respawnY = player.y;
            return false;
        }
        // The remaining probes cover the middles of both sides, the four corners and the centre.
        if (!isTilePassable(tileIndexAt(hitLeft, hitTop + sprite.hitHeight / 2))) {
            return false;
        }
        if (!isTilePassable(tileIndexAt(hitLeft + sprite.hitWidth, hitTop + sprite.hitHeight / 2))) {
            return false;
        }
        if (!isTilePassable(tileIndexAt(hitLeft, hitTop))) {
            return false;
        }
        if (!isTilePassable(tileIndexAt(hitLeft + sprite.hitWidth, hitTop))) {
            return false;
        }
        if (!isTilePassable(tileIndexAt(hitLeft + sprite.hitWidth, hitTop + sprite.hitHeight - 1))) {
            return false;
        }
        if (!isTilePassable(tileIndexAt(hitLeft, hitTop + sprite.hitHeight - 1))) {
            return false;
        }
        if (!isTilePassable(tileIndexAt(hitLeft + sprite.hitWidth / 2, hitTop + sprite.hitHeight / 2))) {
            return false;
        }

        // 精灵碰撞检测
        boolean touching = false;
        // Only sprites less than two tiles away on both axes are tested, against nine points of
        // the moved hitbox. The first contact ends the method with false.
        for (int idx = 0; idx < sprites.size(); idx++) {
            Sprite target = (Sprite) sprites.elementAt(idx);
            // 主角受伤无敌时穿过敌人
            if (!playerActive) {
                // While the player is invulnerable, any non-player sprite moves freely, and the
                // player's move is allowed as soon as an enemy comes up in the list.
                if (sprite.type != 0) {
                    return true;
                }
                if (target.type == 5 || target.type == 6 || target.type == 7 || target.type == 8
                        || target.type == 9 || target.type == 10 || target.type == 11) {
                    return true;
                }
            }

            int mapXDiff = Math.abs(target.x - sprite.x) / tileWidth;
            int mapYDiff = Math.abs(target.y - sprite.y) / tileHeight;

            if (target.id != sprite.id && mapXDiff < 2 && mapYDiff < 2) {
                if (target.hitBoxContains(hitLeft, hitTop)) {
                    touching = true;
                } else if (target.hitBoxContains(hitLeft + sprite.hitWidth, hitTop)) {
                    touching = true;
                } else if (target.hitBoxContains(hitLeft, hitTop + sprite.hitHeight)) {
                    touching = true;
                } else if (target.hitBoxContains(hitLeft + sprite.hitWidth, hitTop + sprite.hitHeight)) {
                    touching = true;
                } else if (target.hitBoxContains(hitLeft + sprite.hitWidth / 2, hitTop + sprite.hitHeight / 2)) {
                    touching = true;
                } else if (target.hitBoxContains(hitLeft + sprite.hitWidth / 2, hitTop)) {
                    touching = true;
                } else if (target.hitBoxContains(hitLeft + sprite.hitWidth / 2, hitTop + sprite.hitHeight)) {
                    touching = true;
                } else if (target.hitBoxContains(hitLeft, hitTop + sprite.hitHeight / 2)) {
                    touching = true;
                } else if (target.hitBoxContains(hitLeft + sprite.hitWidth, hitTop + sprite.hitHeight / 2)) {
                    touching = true;
                }

                if (touching) {
                    //冲刺时捡起物品
                    if ((target.type == 1 || target.type == 2 || target.type == 3) && !holdingItem && playerState == 3) {
                        // An item of type 1 to 3 is picked up when touched during a rush with
                        // empty hands: it is removed, its type is kept in heldItemType, and the
                        // player returns to standing.
                        heldItemType = target.type;
                        switch (heldItemType) {
                            case 1:
                                System.out.print("it's cocacola !\n");
                                break;
                            case 2:
                                System.out.print("it's beiKe !\n");
                                break;
                            case 3:
                                System.out.print("it's banana !\n");
                                break;
                            default:
                                break;
                        }
                        try {
                            System.out.print("pick\n");
                            removeSpriteById(target.id);
                        } catch (Exception e) {
                            System.out.print("delNPC error !\n");
                        }
                        actionCounter = 0;
                        holdingItem = true;
                        playerState = 0;
                    }

                    //得到宝石
                    if (target.type == 4) {
                        // A gem raises the count, up to 14, runs the script named by its framePath
                        // from the current pack and disappears; errors here are ignored.
                        System.out.print("it's bs !\n");
                        if (collectedCount < 14) {
                            collectedCount++;
                        }
                        System.out.print(collectedCount);
                        try {
                            loadScript(resources, target.framePath);
                            removeSpriteById(target.id);
                        } catch (Exception e) {
                        }
                    }
                    // Contact blocks the move, even after a pickup.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A cell is solid when either of its layer bytes is negative. An index outside mapData, or a
     * null map, throws and is caught, so anything off the map counts as solid.
     */
    public final boolean isTilePassable(int tileId) {
        try {
            for (int layer = 0; layer < solidLayerCount; layer++) {
                if (mapData[tileId * 2 + layer + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Converts world pixels to a row-major cell index without a bounds check. With 16-pixel tiles
     * and 40 columns, (35, 50) is row 3, column 2, cell 122; an x past the right edge spills into
     * the next row.
     */
    public final int tileIndexAt(int targetX, int targetY) {
        return targetY / tileHeight * mapColumns + targetX / tileWidth;
    }

    public final boolean isOnScreen(Sprite s) {
        // World-space overlap test between the sprite's box and the view; boxes that only touch at
        // an edge do not count.
        if ((s.x + s.width > Math.abs(scrollX))
                && ((s.y + s.height) > Math.abs(scrollY))
                && (s.x < Math.abs(scrollX) + screenWidth)
                && (s.y < Math.abs(scrollY) + screenHeight)) {
            return true;
        }
        return false;
    }

    /**
     * Tells movePlayerDirection whether the camera should scroll. It returns true when the
     * player's on-screen centre is at or past the screen centre on the side it is moving toward (2
     * right, 4 left, 3 down, 1 up); on a 176-pixel screen the split is at x 88.
     */
    public final boolean isOnScreenSide(int direction) {
        int playerCenterX = player.drawX + player.width / 2;
        int playerCenterY = player.drawY + player.height / 2;

        int screenCenterX = screenWidth / 2;
        int screenCenterY = screenHeight / 2;

        if (direction == 2) {
            if (playerCenterX < screenCenterX) {
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (playerCenterX > screenCenterX) {
                return false;
            }
            return true;
        }
        if (direction == 3) {
            if (playerCenterY < screenCenterY) {
                return false;
            }
            return true;
        }
        if (direction == 1) {
            if (playerCenterY > screenCenterY) {
                return false;
            }
            return true;
        }
        return true;
    }

    //按ID查找精灵
    public final Sprite getSpriteById(int id) {
        // Returns null for an unknown id: index -1 makes elementAt throw, and the exception is
        // caught.
        try {
            int spriteIndex = indexOfSpriteId(id);
            return (Sprite) sprites.elementAt(spriteIndex);
        } catch (Exception e) {
            return null;
        }
    }

    //按ID返回精灵在列表中的索引
    public final int indexOfSpriteId(int spriteId) {
        for (int i = 0; i < sprites.size(); i++) {
            if (((Sprite) sprites.elementAt(i)).id == spriteId) {
                return i;
            }
        }
        return -1;
    }

    //滚动地图，到达边界时返回false
    public final boolean scrollCamera(int direction, int delta) {
        // Shifts the view by delta, using the movement codes 1 up, 2 right, 3 down and 4 left, and
        // returns false when the view already touches that map edge. For right and down the test
        // reduces to scrollX (or scrollY) being above the screen size minus the map size; for left
        // and up, to the offset still being below 0.
        switch (direction) {
            case 1:
                if (scrollY < 0) {
                    scrollY += delta;
                    return true;
                }
                return false;
            case 2:
                if (scrollX - delta > screenWidth - mapColumns * tileWidth - delta) {
                    scrollX -= delta;
                    return true;
                }
                return false;
            case 3:
                if (scrollY - delta > screenHeight - mapRows * tileHeight - delta) {
                    scrollY -= delta;
                    return true;
                }
                return false;
            case 4:
                if (scrollX < 0) {
                    scrollX += delta;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    private void movePlayerDirection(int dir) {
        // Moves the camera and the player together when the player is on the leading half of the
        // screen and the map can scroll; otherwise the player moves within the screen rectangle.
        // No collision is checked here; callers run canMove first where it matters.
        if (isOnScreenSide(dir)) {
            if (scrollCamera(dir, player.step)) {
                player.move(dir);
                return;
            }
            player.moveWithin(dir, 0, 0, screenWidth, screenHeight);
            return;
        }
        player.moveWithin(dir, 0, 0, screenWidth, screenHeight);
    }

    //将地图显示偏移和主角移动到指定图块位置
    public final void walkToStartTile(int startX, int startY) {
        // Puts the player at a tile by replaying moves from the top-left. After a reset with the
        // camera at 0, it steps right one tile width at a time, then down one tile height at a
        // time, through movePlayerDirection so the camera scrolls as it does in play. startX 5
        // with 16-pixel tiles makes five steps (0, 16, 32, 48, 64). No collision is checked, and
        // the player's step is restored afterwards.
        loadState = 4; //暂停执行脚本
        scrollY = 0;
        scrollX = 0;
        player.reset();
        player.intendedDirection = 1;
        int tempStep = player.step;
        player.step = tileWidth;
        for (int i = 0; i < startX * tileWidth; i += player.step) {
            movePlayerDirection(2);
        }
        player.step = tileHeight;
        for (int k = 0; k < startY * tileHeight; k += player.step) {
            movePlayerDirection(3);
        }
        player.step = tempStep;
        loadState = 3; //脚本执行中
    }

    //显示对话框
    public final void showDialog(String dialogText, int duration, boolean closeOnAnyKey) {
        // Wraps the text 40 pixels narrower than the screen, shows at most 4 lines at once, and
        // centres the block by all of its lines at 17 pixels each: 3 lines on a 208-pixel screen
        // start at y 78. It saves the current state for closeDialog, enters state 14 and pauses
        // the script until the dialog closes.
        this.dialogDuration = duration;
        dialogLines = wrapText(dialogText, screenWidth - 40);
        int maxDisplayLines = dialogLines.length;
        if (maxDisplayLines >= 5) {
            maxDisplayLines = 4; //限制最大行数
        }
        dialogPanel = new Menu(null, dialogLines, 8,
                (screenHeight - dialogLines.length * 17) / 2, maxDisplayLines, 1, screenWidth - 26);
        dialogPanel.framed = false;
        dialogPanel.closeOnKey = closeOnAnyKey;
        dialogPanel.setActive(true);
        dialogPanel.init();
        savedState = gameState;
        gameState = 14; //对话框状态
        loadState = 4; //暂停执行脚本
    }

    //清除资源并回到标题画面
    public final void releaseResources() {
        // Drops the level, sprites, player images and packs, stops the music, then rebuilds the
        // title screen. The level name is reset so the next loadLevel reloads.
        currentLevel = " ";
        tileImageFile = null;
        tileImages = null;
        eventTexts = null;
        System.gc(); //清除内存
        clearSpriteCache(); //清除精灵缓存
        mapData = null;
        menuPanel = null;
        inventoryPanel = null;
        cloudImage1 = null;
        cloudImage2 = null;
        walkFrames = null;
        rushFrames = null;
        jumpFrames = null;
        weaponImages = null;
        actionFrames = null;
        npcImages = null;
        resources = null;
        musicPlayer.stop();
        System.gc();
        loadTitleScreen();
    }

    //在随机的空位置生成精灵
    public final void spawnSprites(int spriteType, int count) {
        // Places count sprites of one type on random cells, with x from 0 to mapColumns-1 and y
        // from 1 to mapRows-3, so the cell below also exists. A cell qualifies when it and the
        // cell below have the empty background tile, are passable and hold no sprite. The search
        // repeats until a cell qualifies, so the map must contain at least one; each sprite gets a
        // random direction from 1 to 4.
        if (spawnCount + 1 < spawnSlots) {
            spawnTypes[spawnCount] = spriteType;
            spawnCounts[spawnCount] = count;
            spawnCount++;
        }
        int nextSpawnX = 0;
        int spawnY = 0;
        boolean found = false;
        for (int i = 0; i < count; i++) {
            while (!found) {
                nextSpawnX = Math.abs(random.nextInt() % mapColumns);
                spawnY = Math.abs(random.nextInt() % (mapRows - 3)) + 1;
                found = getTileAt(nextSpawnX, spawnY, 0) == emptyTileId
                        && getTileAt(nextSpawnX, spawnY + 1, 0) == emptyTileId
                        && isTilePassable(spawnY * mapColumns + nextSpawnX)
                        && isTilePassable((spawnY + 1) * mapColumns + nextSpawnX)
                        && !isTileOccupied(nextSpawnX, spawnY);
            }
            createSprite(spriteType, Math.abs(random.nextInt() % 4) + 1, nextSpawnX, spawnY);
            found = false;
        }
    }

    //检测图块占用情况，在图块上不能重复创建
    private boolean isTileOccupied(int x, int y) {
        // A cell counts as taken when any sprite's top-left corner lies in it or in the cell below
        // it.
        for (int i = 0; i < sprites.size(); i++) {
            Sprite spriteAtTile = (Sprite) sprites.elementAt(i);
            if (((spriteAtTile.x / tileWidth) == x) && ((spriteAtTile.y / tileHeight) == y)) {
                return true;
            }
            if (((spriteAtTile.x / tileWidth) == x) && ((spriteAtTile.y / tileHeight) == (y + 1))) {
                return true;
            }
        }
        return false;
    }

    public final Sprite createSprite(int type, int direction, int column, int row) {
        // Assigns the next serial as the id, sets the direction and places the sprite's top-left
        // corner at the tile's corner. Script stepping is paused while the list changes, and
        // errors are printed and give null.
        try {
            spawnSerial++;
            loadState = 4;
            Sprite newSprite = new Sprite(type, spawnSerial);
            newSprite.setDirection(direction);
            newSprite.x = column * tileWidth;
            newSprite.y = row * tileHeight;
            sprites.addElement(newSprite);
            loadState = 3;
            return newSprite;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //按id号删除精灵
    public final void removeSpriteById(int id) {
        // An unknown id gives index -1, which Vector rejects with an exception; the pickup code in
        // canMove catches it.
        sprites.removeElementAt(indexOfSpriteId(id));
    }

    public final void showOverlay() {
        // The kind is set before onMenuSelect receives the panel, and that call clears it again at
        // once.
        overlayPanel = new Menu(null, null, 1, 1, 1, 1, 0);
        overlayPanel.kind = 1;
        onMenuSelect(overlayPanel, 0, 1);
    }

    //显示临时提示
    public final void showToast(String message) {
        // paint draws the message only in play states while frameCounter is below 20, so it
        // appears if play resumes within 20 frames of this call. Until then the transition state
        // shows and keys are blocked; onScriptEnd brings back play and keys.
        toastMessage = message;
        frameCounter = 0;
        gameState = 13;
        messageShowing = true;
    }

    public final void onScriptEnd() {
        if (hasSave) {
            // 恢复保存的位置
            hasSave = false;
            scrollX = savedScrollX;
            scrollY = savedScrollY;
            player.x = savedX;
            player.y = savedY;
            player.drawX = savedDrawX;
            player.drawY = savedDrawY;
            player.facing = savedDirection;
        }
        // A scene saved in state 0 is entered only when the ending script is the one that was
        // saved.
        if (scriptState == 0 && currentScript.compareTo(savedScript) == 0) {
            enterSavedScene();
        }
        if (scriptState == 1) {
            scriptState = 2;
        }
        // After the start script ends, a script named /1.s places a gem at tile 17, 26.
        if (scriptState == 2 && currentScript.compareTo("/1.s") == 0) {
            createSprite(4, 1, 17, 26);
        }
        if (scriptState == 3) {
            // After a saved scene reloads, the player is walked back to the saved tile and the
            // flow ends.
            walkToStartTile(scriptTargetX, scriptTargetY);
            scriptState = -1;
            scriptTargetX = -1;
            scriptTargetY = -1;
        }
        if (player.hp < 0) {
            player.hp = 0;
        }
        gameState = 11;
        messageShowing = false;
        rightPressed = false;
        leftPressed = false;
        jumpPressed = false;
        hidePressed = false;
    }

    /**
     * Creates fresh variable and line lists, then runs var.s to the end on the calling thread. It
     * must run before any other loadScript call, because loadScript clears the line list.
     */
    public final void runScripts() {
        scriptVariables = new Vector();
        scriptLines = new Vector();
        loadScript(resources, "/var.s");
        loadState = 3; //脚本执行中
        while (loadState != 5) {
            stepScript();
        }
    }

    //加载脚本文件并按行拆分
    private synchronized boolean loadScript(PakFile resources, String scriptName) {
        if (scriptName == null) {
            return false;
        }
        if (resources.indexOf(scriptName) < 0) {
            resources = extraResources;
        }
        loadState = 4; //暂停执行脚本
        currentFile = scriptName;
        // The added carriage return flushes the last line.
        String scriptText = resources.getText(scriptName) + '\r';
        int segmentStart = 0;
        scriptLineIndex = 0;
        scriptLines.removeAllElements(); //清空脚本命令
        for (int i = 0; i < scriptText.length(); i++) {
            if (scriptText.charAt(i) == '\r') {
                String instruction = new String(scriptText.substring(segmentStart, i).trim());
                segmentStart = i;
                if (instruction.trim().length() > 0) {
                    scriptLines.addElement(instruction);
                }
            }
        }
        System.gc();
        loadState = 3; //脚本执行中
        return true;
    }

    private void setVariable(String aName, int aValue) {
        // An unknown name gives index -1, and elementAt then throws.
        ScriptVariable scriptvar = (ScriptVariable) scriptVariables.elementAt(indexOfVariable(aName));
        scriptvar.value = aValue;
    }

    //执行脚本文件
    private void runScriptFile(String scriptFile) {
        previousLevel = pendingLevel;
        loadState = 5;
        loadScript(resources, scriptFile);
        scriptLineIndex = -1;
    }

    //执行单条命令
    public final boolean executeScriptLine(String command) {
        //命令是标签
        if (command.charAt(command.length() - 1) == ':') {
            // Lines ending in a colon are labels and do nothing.
            return true;
        }
        ScriptVariable scriptVar = new ScriptVariable();
        // The first character is the opcode, and the rest is a comma-separated argument list read
        // with getScriptArg, getScriptInt and getScriptFlag. Unknown opcodes, including label
        // lines such as a, do nothing, and the method always returns true.
        switch (command.charAt(0)) {
            case '0':
                // Arguments: column, row.
                walkToStartTile(getScriptInt(command, 1), getScriptInt(command, 2));
                break;
            case '2':
                releaseResources();
                break;
            case '3':
                // Arguments: map file and tile image file; the current pack must already hold the
                // map.
                loadStage(getScriptArg(command, 1), getScriptArg(command, 2));
                break;
            case '4': {
                // Arguments: text, duration in ms (0 or less, or an unreadable value, means 1000),
                // and whether any key closes the dialog. A comma inside the text splits it.
                int duration = getScriptInt(command, 2);
                if (duration <= 0) {
                    duration = 1000; // 默认对话框持续时间
                }
                showDialog(getScriptArg(command, 1), duration, getScriptFlag(command, 3));
                break;
            }
            case '6':
                runScriptFile(getScriptArg(command, 1));
                break;
            case '7': { //声明变量
                // Form: 7name,value. A new entry is added even if the name already exists, and
                // lookups then find the first one.
                String varName = getScriptArg(command, 1);
                int varValue = getScriptInt(command, 2);
                scriptVar.name = varName;
                scriptVar.value = varValue;
                scriptVariables.addElement(scriptVar);
                break;
            }
            // Form: 8target=operand, or 8target=a op b with op one of + - * / %, searched for in
            // that order across the whole command text. The target must already be declared, or
            // elementAt throws. Each operand is a variable's value, or is parsed as a number when
            // that value is 0. With hp 3, 8hp=hp+5 sets 8; 8x=-3 finds '-', reads the empty left
            // operand as 0 and sets -3. Division or remainder by 0 stores 0.
            case '8': { //变量赋值与运算
                String[] opCodes = {"+", "-", "*", "/", "%"};
                String strCommand = command.substring(1, command.length());
                ScriptVariable targetVar = (ScriptVariable) scriptVariables.elementAt(indexOfVariable(getDelimitedField(strCommand, 1, "=").trim()));
                int equalsIndex = strCommand.indexOf('=');
                int opIndex = 0;
                int operator = -1;
                for (int i = 0; i < opCodes.length; i++) {
                    if ((opIndex = strCommand.indexOf(opCodes[i])) >= 0) {
                        operator = i;
                        break;
                    }
                }
                if (operator >= 0) {
                    String arg0 = strCommand.substring(equalsIndex + 1, opIndex).trim();
                    String arg1 = strCommand.substring(opIndex + 1, strCommand.length()).trim();
                    int value0 = getVariableValue(arg0);
                    if (value0 == 0) {
                        value0 = parseIntSafe(arg0);
                    }
                    int value1 = getVariableValue(arg1);
                    if (value1 == 0) {
                        value1 = parseIntSafe(arg1);
                    }
                    int result = 0;
                    switch (operator) {
                        case 0:
                            result = value0 + value1;
                            break;
                        case 1:
                            result = value0 - value1;
                            break;
                        case 2:
                            result = value0 * value1;
                            break;
                        case 3:
                            if (value1 != 0) {
                                result = value0 / value1;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                        case 4:
                            if (value1 != 0) {
                                result = value0 % value1;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                        default:
                            break;
                    }
                    setVariable(targetVar.name, result);
                    break;
                }
                // Without an operator, a declared variable is copied; otherwise the text is
                // parsed, and text that is not a number stores 0.
                String arg0 = strCommand.substring(equalsIndex + 1, strCommand.length()).trim();
                if (indexOfVariable(arg0) >= 0) {
                    setVariable(targetVar.name, getVariableValue(arg0));
                    break;
                }
                // 不是变量则作为数字处理
                setVariable(targetVar.name, parseIntSafe(arg0));
                break;
            }
            case '9': // 条件不成立时跳到标签a
                // When the condition is false, lines are skipped up to one that is exactly a, and
                // stepScript's increment then resumes after it. A true condition continues with
                // the next line, and the a line itself runs as a no-op. With no a line, the script
                // runs off the end.
                if (!evaluateCondition(getScriptArg(command, 1))) {
                    for (int line = scriptLineIndex; line < scriptLines.size()
                            && ((String) scriptLines.elementAt(line)).compareTo("a") != 0; line++) {
                        scriptLineIndex++;
                    }
                }
                break;
            case ';': // 脚本结束
                // Ends the script at once; moving the index past the end stops stepScript from
                // running more lines.
                loadState = 5;
                scriptLineIndex = scriptLines.size();
                break;
            case '<':
                // Arguments: type, direction word, column, row.
                createSprite(getScriptInt(command, 1), getDirectionCode(getScriptArg(command, 2).toLowerCase()),
                        getScriptInt(command, 3), getScriptInt(command, 4));
                break;
            case '>': // 设置主角方向
                // Direction words are read by their first letter.
                player.setDirection(getDirectionCode(getScriptArg(command, 1).toLowerCase()));
                break;
            case 'C':
                getSpriteById(getScriptInt(command, 1));
                getScriptFlag(command, 2);
                break;
            case 'G':
                showOverlay();
                break;
            case 'H': // 显示提示信息
                showToast(getScriptArg(command, 1));
                break;
            case 'I':
                onScriptEnd();
                break;
            case 'M':
                loadLevel(getScriptArg(command, 1));
                break;
            case 'V':
                restoreHealth(player.maxHp);
                restoreMana(player.maxMana);
                restoreStamina(player.maxStamina);
                break;
            case ']':
                levelUp();
                break;
            case 'd':
                spawnSprites(getScriptInt(command, 1), getScriptInt(command, 2));
                break;
            case 'g':
                // With a scene saved (scriptState 0) it runs start.s and moves to 1. Otherwise it
                // reloads the saved level and script and sets 3, so onScriptEnd later walks the
                // player back.
                if (scriptState == 0) {
                    runScriptFile("/start.s");
                    scriptState = 1;
                    break;
                }
                loadLevel(savedLevel);
                runScriptFile(savedScript);
                scriptState = 3;
                break;
            case 'h':
                triggerHurt();
                break;
            case 'i': //显示宝石数对话框
                // Shows the gem count for 1000 ms; any key closes it.
                showDialog("剩余宝石数:" + getScriptInt(command, 1), 1000, true);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Records the level and script to come back to and, unless targets are already set, the
     * player's tile column and the row above the player's top. A gem sprite is placed there and
     * scriptState becomes 0.
     */
    private void enterSavedScene() {
        savedLevel = previousLevel;
        savedScript = currentScript;
        if (scriptTargetX == -1) {
            scriptTargetX = player.x / tileWidth;
        }
        if (scriptTargetY == -1) {
            scriptTargetY = player.y / tileHeight - 1;
        }
        scriptState = 0;
        createSprite(4, 1, scriptTargetX, scriptTargetY);
    }

    /**
     * Only the first letter counts: l gives left 2, r right 4, u up 3, and anything else 1, which
     * is down in canMove's codes. An empty string throws.
     */
    public final int getDirectionCode(String dirname) {
        char ch = dirname.charAt(0);
        if (ch == 'l') {
            return 2;
        }
        if (ch == 'r') {
            return 4;
        }
        if (ch == 'u') {
            return 3;
        }
        return 1;
    }

    /**
     * Form: name op number, with op one of < = > ! searched for in that order. The left side is a
     * variable (unknown names read 0 and spaces are not trimmed) and the right side must be a
     * literal. Inequality is written with a single !, as in x!3; because = is found before !, text
     * containing both is read as an equality test. With no operator the result is false; with lv
     * 3, lv>2 is true.
     */
    public final boolean evaluateCondition(String conditionStr) {
        // 比较运算符数组
        String[] comparisonOperators = {"<", "=", ">", "!"};
        int operator = 0;
        int opIndex = 0;

        // 查找条件字符串中的比较运算符
        for (int i = 0; i < comparisonOperators.length; i++) {
            if ((opIndex = conditionStr.indexOf(comparisonOperators[i])) >= 0) {
                operator = i;
                break;
            }
        }

        if (opIndex < 0) {
            return false;
        }

        // 获取比较左侧和右侧的数值
        int value0 = getVariableValue(conditionStr.substring(0, opIndex));
        int value1 = parseIntSafe(conditionStr.substring(opIndex + 1, conditionStr.length()));

        switch (operator) {
            case 0:
                if (value0 < value1) {
                    return true;
                }
                return false;
            case 1:
                if (value0 == value1) {
                    return true;
                }
                return false;
            case 2:
                if (value0 > value1) {
                    return true;
                }
                return false;
            case 3:
                if (value0 != value1) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    //查找脚本变量的索引
    public final int indexOfVariable(String variableName) {
        // Case-insensitive; returns the first match, or -1.
        for (int i = 0; i < scriptVariables.size(); i++) {
            ScriptVariable v = (ScriptVariable) scriptVariables.elementAt(i);
            if (v.name.toLowerCase().compareTo(variableName.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1; // 未找到返回-1
    }

    /**
     * Case-insensitive like indexOfVariable. An unknown name and a variable holding 0 both give 0.
     */
    public final int getVariableValue(String strVariableName) {
        for (int i = 0; i < scriptVariables.size(); i++) {
            ScriptVariable v = (ScriptVariable) scriptVariables.elementAt(i);
            if (v.name.toLowerCase().compareTo(strVariableName.toLowerCase()) == 0) {
                return v.value;
            }
        }
        return 0; // 未找到变量时返回0
    }

    /**
     * Drops the opcode character, trims, and appends a comma so the last field has a terminator;
     * fields are numbered from 1. For 4Hello,2000,true, field 2 is 2000; the field just past the
     * end is empty and later ones are null. The fields themselves are not trimmed.
     */
    public final String getScriptArg(String command, int index) {
        try {
            String s = new String(command.substring(1, command.length()).trim());
            s += ",";
            return getDelimitedField(s, index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the text true, in any case, gives true; a missing or different field gives false.
     */
    public final boolean getScriptFlag(String command, int index) {
        try {
            if (getScriptArg(command, index).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A declared variable name gives its value. Otherwise the untrimmed field is parsed, so a
     * space after the comma makes the value read as 0.
     */
    public final int getScriptInt(String command, int index) {
        try {
            String variableName = getScriptArg(command, index).trim();
            if (indexOfVariable(variableName) >= 0) {
                return getVariableValue(variableName);
            }
            return parseIntSafe(getScriptArg(command, index));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Executes the line at the index and then advances, one line per call. When the index passes
     * the end, the script is marked ended and its lines are cleared. This method and loadScript
     * share this object's lock, so a load from the UI thread waits for a step in progress.
     */
    public final synchronized void stepScript() {
        if (loadState == 3) { //脚本执行中
            if (scriptLineIndex < scriptLines.size()) {
                executeScriptLine((String) scriptLines.elementAt(scriptLineIndex));
                scriptLineIndex++; //移动到下一条指令
                return;
            }
            loadState = 5;
            scriptLines.removeAllElements(); //清空脚本命令
        }
    }

    /**
     * Fills the inside inset by 3 pixels, then tiles the top and bottom edges with border tiles 1
     * and 7 and the sides with 3 and 5, under clips that stop the repeats at the panel. Corner
     * tiles 0, 2, 6 and 8 go on top, and the clip is reset to the full screen. Needs the
     * borderTiles cut by loadTitleScreen.
     */
    public static final void drawPanel(Graphics context, int posX, int posY, int width, int height) {
        //绘制边框
        context.setColor(0x994400);
        context.fillRect(posX + 3, posY + 3, width - 6, height - 6);
        context.setClip(posX - 3, posY, width - 4, height);
        for (int i = 0; i < (width / borderTiles[1].getWidth()) + 1; i++) {
            drawImageIfPresent(context, borderTiles[1], posX + (borderTiles[1].getWidth() * i) + 4, posY);
            drawImageIfPresent(context, borderTiles[7], posX + (borderTiles[1].getWidth() * i) + 4, (posY + height) - borderTiles[7].getHeight());
        }
        context.setClip(posX, posY + 3, width, height - 6);
        for (int k = 0; k < (height / borderTiles[3].getHeight()) + 1; k++) {
            drawImageIfPresent(context, borderTiles[3], posX, posY + (borderTiles[3].getHeight() * k));
            drawImageIfPresent(context, borderTiles[5], (posX + width) - borderTiles[5].getWidth(), posY + (borderTiles[5].getHeight() * k));
        }
        context.setClip(0, 0, screenWidth, screenHeight);
        drawImageIfPresent(context, borderTiles[0], posX, posY);
        drawImageIfPresent(context, borderTiles[2], (posX + width) - borderTiles[2].getWidth(), posY);
        drawImageIfPresent(context, borderTiles[6], posX, (posY + height) - borderTiles[6].getHeight());
        drawImageIfPresent(context, borderTiles[8], (posX + width) - borderTiles[8].getWidth(), (posY + height) - borderTiles[8].getHeight());
    }

    public static final String getDelimitedField(String stringVal, int fieldIndex, String delimiter) {
        // Returns field fieldIndex (counted from 1), or null when there are fewer delimiters than
        // needed. In a,b,c, field 2 starts after the first comma at index 2 and ends at the second
        // comma at index 3, giving b.
        int start = findDelimiterPos(stringVal, fieldIndex, delimiter);
        if (start == -1) {
            return null;
        }
        return new String(stringVal.substring(start, findDelimiterEnd(stringVal, fieldIndex, delimiter)));
    }

    public static final int findDelimiterPos(String stringVal, int count, String delimiter) {
        // Start of field count: skips count-1 delimiters and returns the index just past the last
        // one, or -1 if one is missing.
        if (count == 1) {
            return 0;
        }
        int j = 0;
        int i = 1;
        do {
            int found = stringVal.indexOf(delimiter, j);
            i++;
            if (found == -1) {
                return -1;
            }
            j = found + delimiter.length();
        } while (i != count);
        return j;
    }

    public static final int findDelimiterEnd(String stringVal, int count, String delimiter) {
        // End of field count: the index of its terminating delimiter, or the string length when
        // there is none.
        int i = 0;
        int j = 0;
        i++;
        while ((j = stringVal.indexOf(delimiter, j)) != -1) {
            if (i == count) {
                return j;
            }
            j += delimiter.length();
            i++;
        }
        return stringVal.length();
    }

    //仅限于数字
    public static final int parseIntSafe(String value) {
        // Any parse failure, including null or surrounding spaces, gives 0.
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Script-triggered version of the hit in takeDamage, with the same checks: it has no effect
     * while the player is hiding, already hurt or invulnerable. Otherwise it costs a life, clears
     * input and enters the hurt state, and actionTimer 1 suspends gravity until the knockback
     * ends.
     */
    private void triggerHurt() {
        if ((playerState != 5) && (playerState != 6) && playerActive) { //不能重复伤害
            playerState = 6;
            lives--;
            rushPressed = false;
            hidePressed = false;
            rightPressed = false;
            leftPressed = false;
            jumpPressed = false;
            jumpRightPressed = false;
            jumpLeftPressed = false;
            actionTimer = 1;
        }
    }

    //弹出游戏退出选项
    public final void showExitMenu() {
        // Copies the labels into a new array for the panel and enters state 18. run does no play
        // updates there, so the game pauses while paint still draws the level under the menu.
        String[] newStrings = new String[exitMenuItems.length];
        for (int i = 0; i < exitMenuItems.length; i++) {
            newStrings[i] = exitMenuItems[i];
        }
        menuPanel = new Menu(null, newStrings, 22, 12, exitMenuItems.length, 1, 76);
        menuPanel.x = 22;
        menuPanel.init();
        menuPanel.refresh();
        menuPanel.setActive(true);
        gameState = 18;
    }

    private void tryThrowItem() {
        // Fires only after the action key has been released since the pickup. The item starts at
        // the player's height, 24 pixels right of x or 18 pixels left, and the cooldown stops the
        // next press from starting a rush.
        if (throwReleased) {
            projectileY = player.y;
            if (facingDirection == 4) {
                projectileX = player.x + 24;
            } else if (facingDirection == 3) {
                projectileX = player.x - 18;
            }
            projectileActive = true;
            holdingItem = false;
            throwReleased = false;
            throwCooldown = true;
            walkFrame = 3;
            playerState = 0;
        }
    }

    /**
     * Contact damage used by updateSprite and the enemy shot; follows the same rules as
     * triggerHurt.
     */
    private void takeDamage() {
        if ((playerState != 5) && (playerState != 6) && playerActive) { //无敌状态下不受伤
            playerState = 6;
            lives--;
            rushPressed = false;
            hidePressed = false;
            rightPressed = false;
            leftPressed = false;
            jumpPressed = false;
            jumpRightPressed = false;
            jumpLeftPressed = false;
            actionTimer = 1;
        }
    }

    //发送短信，发送的内容固定为业务代码
    public static final boolean sendSms(String smsNumber, String SMSTEXT) {
        // Opens an SMS connection to the number, sends one text message and closes the connection,
        // blocking the calling thread. It returns true only when both the send and the close
        // succeed; a failure to open the connection gives false.
        MessageConnection messageConnection = null;
        boolean eventSent = true;
        String requestNumber = "SERVICE_ID";
        try {
            String address = "sms://" + smsNumber;
            messageConnection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(address);
            message.setPayloadText(requestNumber);
            messageConnection.send(message);
        } catch (Throwable th) {
            eventSent = false;
        }
        if (messageConnection != null) {
            try {
                messageConnection.close(); // 关闭连接
                return eventSent;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    //游戏继续
    public final void showContinueForm() {
        // The form's OK and back commands are handled in commandAction's continueForm branch.
        continueForm = new Form("继续游戏");
        continueForm.append("真可惜，您挂了，请发送该信息继续游戏，不然游戏将会结束。该信息收取1元。");
        continueForm.addCommand(okCommand);
        continueForm.addCommand(backCommand);
        continueForm.setCommandListener(this);
        MainMidlet.display.setCurrent(continueForm);
    }

    //游戏提交排名
    public final void showRankForm() {
        // OK sends the score; both commands end in releaseResources.
        rankForm = new Form("发送排名");
        TextField smsTextField = new TextField("本信息将发送您的分数到服务器上，该信息收费1元。请输入您的姓名", "", 8, TextField.ANY);
        rankForm.append(smsTextField);
        rankForm.addCommand(okCommand);
        rankForm.addCommand(backCommand);
        rankForm.setCommandListener(this);
        MainMidlet.display.setCurrent(rankForm);
    }

    //玩家买命列表
    public final void showShopList() {
        // Stops the music while the list is shown, and installs a new backCommand object that
        // later forms add.
        musicPlayer.stop();
        submitCommand = new Command("提交", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 1);
        shopList = new List("短信买命！", List.IMPLICIT);
        shopList.append("1元购买3条命", null);
        shopList.addCommand(submitCommand);
        shopList.addCommand(backCommand);
        shopList.setCommandListener(this);
        MainMidlet.display.setCurrent(shopList);
    }

    //游戏结束选择表单
    public final void showGameOverMenu() {
        // Replaces primaryCommand and secondaryCommand, which commandAction compares against.
        gameOverForm = new Form("游戏结束");
        gameOverForm.append("点击排名将获得系统战绩评估并退出，资费1元；点击复活人物将在原地满血复活，资费1元。");
        primaryCommand = new Command("排名", Command.OK, 1);
        secondaryCommand = new Command("复活", Command.BACK, 1);
        gameOverForm.addCommand(primaryCommand);
        gameOverForm.addCommand(secondaryCommand);
        gameOverForm.setCommandListener(this);
        MainMidlet.display.setCurrent(gameOverForm);
    }

    public final void showNewGameMenu() {
        // Reached when the boss is defeated; both commands leave the game.
        newGameForm = new Form("新建角色");
        newGameForm.append("点击排名将获得战绩评估，资费1元；点击退出将退出游戏。");
        primaryCommand = new Command("排名", Command.OK, 1);
        secondaryCommand = new Command("退出", Command.EXIT, 1);
        newGameForm.addCommand(primaryCommand);
        newGameForm.addCommand(secondaryCommand);
        newGameForm.setCommandListener(this);
        MainMidlet.display.setCurrent(newGameForm);
    }

    // 显示注册表单
    public final void showRegisterForm() {
        // Shown instead of starting a game while the registration flag is 0; a successful send
        // writes the flag and starts.
        registerForm = new Form("请注册");
        registerForm.append("点击确定，您只需注册一次即可游戏，短信发送成功收费1元；点击退出将退出游戏。");
        primaryCommand = new Command("确定", Command.OK, 1);
        secondaryCommand = new Command("退出", Command.EXIT, 1);
        registerForm.addCommand(primaryCommand);
        registerForm.addCommand(secondaryCommand);
        registerForm.setCommandListener(this);
        MainMidlet.display.setCurrent(registerForm);
    }

    //根据游戏时间计算分数
    public final void updateScore() {
        // Stage s allows 120·s² seconds. Within that time the score is the full allowance; past
        // it, one point is lost per extra second, down to a floor of 10·s. Stage 2 allows 480 s:
        // at 500 s the score is 460, and from 940 s on it stays at 20. Stage 0 scores 0.
        int totalSeconds = hours * 60 * 60 + minutes * 60 + seconds;
        if (totalSeconds <= 2 * 60 * stage * stage) {
            score = 2 * 60 * stage * stage;
        } else {
            score = 2 * 60 * stage * stage - (totalSeconds - 2 * 60 * stage * stage);
            if (score < 10 * stage) {
                score = 10 * stage;
            }
        }
    }

    public final Image loadImage(String imagePath) {
        // Loads from the JAR and returns null on any failure, so callers must allow for a missing
        // image.
        Image loadedImage = null;
        try {
            loadedImage = Image.createImage(imagePath);
        } catch (Exception e) {
        }
        return loadedImage;
    }
}
