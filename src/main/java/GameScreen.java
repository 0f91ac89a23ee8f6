/*
 * Runs the game's map, battle and menu screens on a single MIDP Canvas, including message boxes,
 * saving and background music. The constructor starts a thread that runs initGame. initGame loads
 * sheet data and then executes mainScript every 50 ms, while paint and the key callbacks are
 * passed to canvasScript. All drawing goes to an offscreen image that presentFrame copies to the
 * display. Every animation loop draws a frame, calls renderAndWait, then reads the static key
 * flags that processKeys sets. Map, unit, battle and player state live in static arrays shared by
 * all methods, and saveGame and loadGame copy a fixed part of that state to and from a record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Paint and key callbacks arrive on the platform's event thread, while the game logic runs on the
 * thread started in the constructor. The two sides share the static key flags and the
 * screenGraphics reference.
 */
public class GameScreen extends Canvas implements Runnable {
    private BJGame game;
    /**
     * Assigned in the constructor just before it starts; run executes on this thread.
     */
    private volatile Thread thread;
    /**
     * False until resume runs, and false again after pause. sleepWhileRunning polls it on the game
     * thread, so every frame loop stalls while the application is paused. It is volatile so the
     * write from the event thread is seen there.
     */
    private volatile boolean running;

    /**
     * Shared by randomByte and seeded from the clock in the constructor, so a GameScreen must
     * exist before any roll.
     */
    private static Random random;

    /**
     * Milliseconds each ordinary animation frame waits in renderAndWait after the repaint, so
     * loops run at about 25 frames a second plus drawing time.
     */
    private static int frameDelay = 40;
    /**
     * The offscreen image and fadeBuffer are sized from these in the constructor; changing them
     * afterwards leaves those buffers at the old size.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 182;
    /**
     * The view shows 11 columns of 16-pixel tiles, exactly 176 pixels, and 12 rows, 192 pixels.
     * The last row is therefore cut off at the 182-pixel screen height.
     */
    public static int viewWidth = 11;
    public static int viewHeight = 12;
    /**
     * Columns and rows the player keeps from the view's left and top edges before moveUnit scrolls
     * the view. With 11 columns, a margin of 5 holds the player in the middle column.
     */
    public static int horizontalMargin = 5;
    public static int verticalMargin = 6;
    /**
     * Rewritten by showMainMenu for each row: 16711680 (red) for the cursor row, 0 (black)
     * otherwise.
     */
    public static int textColor = 0;
    /**
     * 0xFFFFFF, plain white in the 24-bit RGB form that Graphics.setColor takes.
     */
    public static int white = 16777215;

    // 输入状态
    public static boolean upPressed;
    /**
     * processKeys clears all seven flags and sets at most one per key press. Menu loops clear a
     * flag when they act on it. runMap and showHelp leave the direction flags set and gate them
     * with inputState instead.
     */
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean firePressed;
    public static boolean selectPressed;
    public static boolean backPressed;

    public StringBuffer mapLabel = new StringBuffer("map:");

    /**
     * Filled with the first 19 bytes of sheet 0 in initGame. decryptResource copies its first
     * headerSize bytes over a buffer instead of XOR-ing those bytes, so headerSize may be at most
     * 19.
     */
    private static byte[] header = new byte[19];
    public static String[] helpLines = new String[10];
    /**
     * Script results indexed 0 to 255. checkDefeat, runTurn and runTitleMenu write codes here and
     * compareResult tests them. saveGame stores each entry as 16 bits. results[100] supplies the
     * key in computeKey, and runTitleMenu reads results[101].
     */
    public static int[] results = new int[256];

    // 游戏数据
    public static byte stage = 0;

    // 界面绘制状态
    private short fadeColor = 0;
    /**
     * Nonzero only while fadeIn or fadeOut runs; fadeRegion draws nothing at any other time.
     */
    private byte fading = 0;

    // 离屏缓冲与画笔
    private Image offscreenImage;
    /**
     * Every drawing method paints into offscreenImage through this context. Nothing reaches the
     * display until presentFrame copies the image.
     */
    private Graphics offGraphics;
    /**
     * Replaced on each paint with that call's Graphics. presentFrame and fadeRegion draw to the
     * display through it, and renderIfReady checks it for null, which it is before the first
     * paint.
     */
    public Graphics screenGraphics = null;

    /**
     * Raw code of the most recent press, stored by keyPressed; processKeys and updateGameAction
     * read it from here.
     */
    public int keyCode;
    /**
     * Game action for keyCode, filled by updateGameAction and read by readKeyAction.
     */
    public int gameAction;

    // 输入状态机
    private int inputState = -1;

    // 动画状态组
    private int actionState = 0;

    private int pendingState = 0;

    /**
     * 0 or 1. Saved as the first byte of a save and used as the index into showMainMenu's two
     * music labels.
     */
    public static byte musicOn;
    /**
     * The whole MIDI resource, read once in loadImages. Each startMusic wraps it in a new stream,
     * so playback always starts from the beginning.
     */
    public static byte[] midiData = null;
    public static ByteArrayInputStream midiStream;
    /**
     * Non-null from a successful startMusic until stopMusic, which lets startMusic skip a second
     * start.
     */
    public static Player player;

    // 资源异或密钥
    private static byte xorKey = 0;

    /**
     * Five sheets by index. Sheet 0 holds the launch script and the header bytes; 1 the unit frame
     * images; 2 the fighter images; 3 the interface images and the two script blobs; 4 the stage
     * maps and stage scripts.
     */
    public static SpriteSheet[] sheets = new SpriteSheet[5];

    /**
     * Runs the launch script and, after loadStage, the current stage's script. runMap passes it
     * trigger ids and faced-unit ids and reacts to the status it returns.
     */
    public static EventQueue mapBuffer;
    /**
     * initGame executes entry 0 every 50 ms until it returns nonzero.
     */
    public static EventQueue mainScript;
    /**
     * Executed with entry 0 on paint, 1 on key press and 2 on key release.
     */
    public static EventQueue canvasScript;

    // 图片资源
    private static Image backgroundImage;
    /**
     * Two 64-pixel columns: column 0 is the title panel, column 1 the highlighted version of each
     * 16-pixel row.
     */
    private static Image panelImage;
    /**
     * A strip of 16 by 12 cells. Columns 0 to 9 are drawn as digits, and drawNumber also draws
     * column 10 before each value.
     */
    private static Image digitImage;
    /**
     * Read one pixel row at a time by drawBox, which repeats the chosen row down the box.
     */
    private static Image barImage;
    /**
     * Atlas of 16-pixel tiles, addressed by packed bytes as up to 8 columns and 16 rows.
     */
    private static Image tileImage;
    /**
     * Sixteen entries indexed by unitSpriteIndex. loadImages fills 0 to 11, and setUnitSprite
     * loads any missing entry when a unit needs it.
     */
    private static Image[] frameImages;
    private static Image iconImage;
    private static Image battleBackground;
    /**
     * Ten entries indexed by fighterImageId, each drawn in 48 by 48 cells. Column 0 is used while
     * idle or moving; column 1 is used in states 3, 6, 7, 8, 11 and 12 of the battle animations.
     */
    private static Image[] fighterImages;
    /**
     * Drawn centred above the message box by showEnding.
     */
    private static Image titleImage;

    // 地图状态
    private boolean moved = false;
    /**
     * Top-left tile of the view in map coordinates. moveUnit and scrollTo only move it while it
     * stays inside the map; setView and loadStage pull it back from the right and bottom edges.
     */
    public static byte viewX = 0;
    public static byte viewY = 0;
    /**
     * Map size in tiles, read from stage data. It must not exceed 24, the size of the map arrays
     * below.
     */
    public static short mapWidth;
    public static short mapHeight;
    /**
     * One packed byte per map cell for the base layer: bits 0-2 give the tileImage column and bits
     * 3-6 the row.
     */
    public static byte[][] tileIds = new byte[24][24];
    /**
     * Same packing as tileIds. The collision byte of the cell decides whether this tile is drawn
     * under or above the units.
     */
    public static byte[][] overlayTiles = new byte[24][24];
    /**
     * Per-cell flags. Bit 7 blocks movement, bits 5-6 select the overlay layer, and bit 4 marks a
     * trigger whose id is bits 0-3. For example, 19 (16 + 3) is walkable and runs trigger 3 when
     * the player moves onto it. setTile overwrites the whole byte.
     */
    public static byte[][] collisionMap = new byte[24][24];
    /**
     * Set by drawUnits to the highest slot marked active. updateUnits and findUnitAt scan slots 1
     * to this value, so a slot activated since the last redraw is skipped until the next one.
     */
    private static int unitCount = 0;

    // 单位属性
    private static byte[] unitOrder = new byte[8];
    /**
     * Scratch copy of each unit's y, used only by the sort in drawUnits.
     */
    private static byte[] unitSortY = new byte[8];
    /**
     * 1 when the slot is on the map. drawUnits only draws slots equal to 1, while canMove,
     * findUnitAt and updateUnits accept any nonzero value.
     */
    private static byte[] unitActive = new byte[8];
    /**
     * Tile coordinates, one byte each; slot 0 is the player.
     */
    private static byte[] unitX = new byte[8];
    private static byte[] unitY = new byte[8];
    /**
     * Sprite size in pixels. Width divided by 16 gives the number of tiles a unit covers for
     * collisions; height above 16 is drawn upward from the tile.
     */
    private static byte[] unitWidth = new byte[8];
    private static byte[] unitHeight = new byte[8];
    /**
     * For slot 0, the facing direction 1 to 4 set by moveUnit. For other slots, the current
     * animation frame, counted from 1.
     */
    private static byte[] unitFrame = new byte[8];
    /**
     * Frames per animation. Slot 0 cycles unitFrameTick below this count; other slots cycle
     * unitFrame up to it.
     */
    private static byte[] unitFrameCount = new byte[8];
    /**
     * Walk tick of slot 0, stepping from 0 to unitFrameCount - 1 on each moveUnit call, whether
     * the step succeeds or not.
     */
    private static byte[] unitFrameTick = new byte[8];
    /**
     * Counts updates for slots 1 to 7, which act on every third one. moveUnit zeroes slot 0's
     * timer.
     */
    private static byte[] unitTimer = new byte[8];
    /**
     * Index into frameImages, or -1 for no sprite; drawUnits skips negative values.
     */
    private static byte[] unitSpriteIndex = new byte[8];
    /**
     * Behaviour of slots 1 to 7 in updateUnits: 1 may step sideways, 2 plays its frames, other
     * values do nothing.
     */
    private static byte[] unitState = new byte[8];
    /**
     * Id that findUnitAt returns when the player faces this unit; reset to -1 when the slot is
     * cleared.
     */
    private static byte[] unitTarget = new byte[8];

    // 事件状态
    private static int introDone = 0;
    /**
     * 1 until the first-attack demonstration in battle 0 runs. playAttack reads fire presses only
     * once this is 0. Saved and restored with the game.
     */
    private static byte tutorialStage = 1;
    // 战斗ID
    private static int battleId = -1;

    // 战斗状态
    private static byte[] fighterActive = new byte[4];
    /**
     * Per-slot state of the current battle animation, set and read only inside playBlow,
     * playAttack, playDefend and playCombinedAttack.
     */
    private static byte[] fighterAction = new byte[4];
    /**
     * Frame counter for animation states that time themselves rather than using the shared loop
     * count.
     */
    private static byte[] fighterCounter = new byte[4];
    /**
     * Index into fighterImages, set by addFighter.
     */
    private static byte[] fighterImageId = new byte[4];

    /**
     * Only element 2 is read: the player's chosen command (0 attack, 1 defend, 2 combined attack,
     * 3 item, 4 flee). clearFighters zeroes all four.
     */
    private static byte[] commandChoice = new byte[4];
    /**
     * Hit points of each slot. Blows lower them at the end of the animation, and runTurn flashes
     * and removes slots 0, 1 and 3 once they reach 0. The player's own damage is tracked in health
     * instead.
     */
    private static byte[] fighterHp = new byte[4];
    /**
     * Damage each slot deals, set per battle by startBattle or initBattle.
     */
    private static byte[] fighterAtk = new byte[4];
    private static byte[] fighterSpeed = new byte[4];
    private static byte[][] fighterSkills = new byte[4][10];

    private static byte[] fighterVisible = new byte[4];

    /**
     * Top-left corner of each 48-pixel fighter. Slots 0 and 1 stand higher and further left than
     * slot 2 (the player) and slot 3 (the ally).
     */
    private static final byte[][] fighterHomePos =
            new byte[][]{{56, 46}, {24, 62}, {116, 78}, {88, 94}};
    /**
     * Per-frame vertical step when the row's slot moves toward the column's slot; 0 between slots
     * on the same side.
     */
    private static final byte[][] fighterDy =
            new byte[][]{{0, 0, 4, 5}, {0, 0, 2, 4}, {-5, -2, 0, 0}, {-5, -3, 0, 0}};
    /**
     * Per-frame horizontal step, indexed the same way. For example, the player in slot 2 charging
     * slot 0 moves by (-6, -5) each frame.
     */
    private static final byte[][] fighterDx =
            new byte[][]{{0, 0, 7, 2}, {0, 0, 10, 6}, {-6, -10, 0, 0}, {-2, -6, 0, 0}};
    /**
     * Per-frame horizontal push on the slot that is hit: slots 0 and 1 go left, slots 2 and 3 go
     * right.
     */
    private static final int[] fighterKnockback = {-2, -2, 2, 2};
    private static final byte[] attackCosts = {10, 5, 15};
    /**
     * Energy that consumeEnergy takes for commands 0 to 4: attack 10, defend 0, combined attack
     * 20, item 0, flee 0.
     */
    private static final byte[] energyCosts = {10, 0, 20, 0, 0};

    private static final byte[][] stageLayout = new byte[][]{
            {-1, 3, 8, -1},
            {7, 7, 8, 2},
            {3, 3, 8, 1},
            {-1, 4, 8, 1},
            {-1, 6, 8, -1},
            {-1, 6, 8, -1},
            {6, 6, 8, -1},
            {-1, 5, 8, 1},
            {3, 3, 8, 1},
            {-1, 5, 8, 1},
            {7, 7, 8, 2},
            {-1, 5, 8, -1}
    };


    /**
     * The player's hit points. Enemy attacks lower this value, not fighterHp[2]. It is a byte;
     * useItem caps it at 120 and checkDefeat floors it at 0.
     */
    private static byte health = 10;
    /**
     * Capped at 100 by playDefend and useItem, and floored at 0 by consumeEnergy.
     */
    private static byte energy = 100;
    /**
     * Count held of each of five item types; useItem spends one of the chosen type.
     */
    private static byte[] items = new byte[5];
    /**
     * Skill in the high nibble and level in the low nibble; a negative value means no skill, and
     * fixed fallback values apply. For example, 17 is skill 1, level 1.
     */
    private static byte levelCode;
    /**
     * Running total of successful attacks, compared with each level's threshold in skillStats.
     */
    private static byte fightCount;
    /**
     * Attacks still needed for the next level, recomputed from skillStats whenever fightCount or
     * the level changes, and shown by showStatus.
     */
    private static byte toNextLevel;


    public int selectedIndex;
    public int lastIndex;
    public int lastKey;
    public String message;
    public String[] menuItems;
    public int messageTimer;
    public String title;


    /**
     * One packed 16-bit overlay value per screen column: alpha in the top nibble, then 4-bit red,
     * green and blue.
     */
    private static short[] fadeBuffer = null;

    public static int frameCount = 0;

    public static String[] names = new String[10];

    /**
     * Sets up the offscreen buffer, the script queues and the sprite sheets, then starts the game
     * thread. Everything run needs must exist before thread.start().
     */
    public GameScreen(BJGame game) {
        selectedIndex = 0;
        lastIndex = 0;
        lastKey = -1;
        message = null;
        menuItems = null;
        messageTimer = 0;
        title = null;

        thread = null;
        this.game = game;
        // Stored in EventQueue's static field before any queue is created or run.
        EventQueue.screen = this;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        // All drawing goes to this screen-sized image, and presentFrame copies it to the display.
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        offGraphics = offscreenImage.getGraphics();
        offGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // One entry per screen column, matching fadeRegion's index of regionX plus the column
        // within the region.
        fadeBuffer = new short[screenWidth];
        fading = 0;
        player = null;
        musicOn = 0;
        mapBuffer = new EventQueue(2, 6144);
        mainScript = new EventQueue(2, 300);
        canvasScript = new EventQueue(2, 64);

        for (int i = 0; i < 5; i++) {
            sheets[i] = new SpriteSheet(i);
        }
        running = false;
        // Started last, so run finds the queues, sheets and buffers in place. running is still
        // false, so the thread's first frame wait blocks until resume.
        thread = new Thread(this);
        thread.start();

    }

    /**
     * initGame returns only when mainScript reports it is done; endGame then asks the game object
     * to exit.
     */
    public final void run() {
        initGame();
        endGame();
    }

    /**
     * The canvasScript does the painting. screenGraphics is kept so presentFrame can copy the
     * offscreen image while it runs.
     */
    protected void paint(Graphics graphics) {
        this.screenGraphics = graphics;
        canvasScript.execute(0);
    }

    public void keyPressed(int keyCode) {
        // The code is stored before canvasScript entry 1 runs; processKeys and updateGameAction
        // read it from the field.
        this.keyCode = keyCode;
        canvasScript.execute(1);
    }

    /**
     * @see Canvas#keyReleased
     */
    public void keyReleased(int key) {
        // The released key's code is not stored, so entry 2 runs with keyCode still holding the
        // last press.
        canvasScript.execute(2);
    }

    /**
     * Lets every frame loop continue. Music restarts only when musicOn is 1, because startMusic(0)
     * does nothing otherwise.
     */
    public synchronized void resume() {
        running = true;
        startMusic(0);
    }

    public synchronized void pause() {
        // Frame loops stall in sleepWhileRunning at their next wait. The player is closed, so a
        // later start plays from a fresh stream.
        running = false;
        stopMusic();
    }

    public void updateGameAction() {
        gameAction = getGameAction(keyCode);
    }

    /**
     * Returns 0 to limit - 1. The shifts clear the sign bit so the remainder is never negative:
     * nextInt() = -7 becomes 2147483641, and % 3 gives 1. limit must be positive, and at most 128
     * for the byte cast to keep the value.
     */
    public static byte randomByte(int limit) {
        return (byte) ((random.nextInt() << 1 >>> 1) % limit);
    }

    /**
     * Puts the press handshake in its idle state. With inputState 0, runMap and showHelp ignore
     * the direction flags until the next processKeys.
     */
    public void resetInput() {
        inputState = 0;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        backPressed = false;
        selectPressed = false;
    }

    /**
     * Called by a loop each time it acts on a direction. If the key is still down (actionState 1),
     * the state becomes 2 and the press keeps repeating until endAction sees the release. If the
     * release came first (3), inputState drops to 0, so a quick tap gives exactly one step.
     */
    public void advanceState() {
        if (actionState == 1) {
            actionState = 2;
        } else if (actionState == 3) {
            inputState = 0;
        }
    }

    /**
     * Sets the flag for one of the five handled game actions and starts the handshake at
     * actionState 1. Any other action, such as GAME_A to GAME_D, sets nothing.
     */
    public void readKeyAction() {
        switch (gameAction) {
            case Canvas.UP:
                upPressed = true;
                actionState = 1;
                break;
            case Canvas.LEFT:
                leftPressed = true;
                actionState = 1;
                break;
            case Canvas.RIGHT:
                rightPressed = true;
                actionState = 1;
                break;
            case Canvas.DOWN:
                downPressed = true;
                actionState = 1;
                break;
            case Canvas.FIRE:
                firePressed = true;
                actionState = 1;
                break;
        }
    }


    /**
     * Copies the whole offscreen frame to the display through the Graphics of the latest paint.
     */
    public void presentFrame() {
        screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The canvas becoming visible restarts the game through its game object; hideNotify pauses it
     * the same way.
     */
    protected void showNotify() {
        game.startApp();
    }

    protected void hideNotify() {
        game.pauseApp();
    }

    /**
     * Fills every column with the same value: alpha in bits 12-15 and the low 12 bits of rgb as
     * 4-bit red, green and blue. For example, rgb 4095 with alpha 15 gives 0xFFFF, which the short
     * stores as -1.
     */
    public void setFadeColor(int rgb, int alpha) {
        for (int i = 0; i < screenWidth; i++) {
            fadeBuffer[i] = (short) ((alpha << 12) + (rgb & 4095));
        }
    }


    /**
     * While fading, lays the fadeBuffer row over the region of the frame on screen, each 4-bit
     * channel widened to 8 bits; the offscreen image stays as it is.
     */
    public void fadeRegion(int regionX, int regionY, int regionWidth, int regionHeight) {
        // fadeIn and fadeOut set fading around their frames, so no overlay is drawn outside a
        // fade.
        if (fading == 0) {
            return;
        }
        // A new ARGB array and image are built on every call, one int per pixel of the region.
        int[] argb = new int[regionWidth * regionHeight];
        for (int i = 0; i < argb.length; i++) {
            int v = fadeBuffer[regionX + i % regionWidth];
            // Each pixel takes its column's value. The shifts and masks still read the right 4-bit
            // fields when the short is negative, because the sign bits land above each mask.
            // Multiplying a nibble by 0x11 repeats it in both halves of a byte: 0xF becomes 0xFF
            // and 0x8 becomes 0x88.
            argb[i] = (v >> 12 & 15) * 0x11000000 | (v >> 8 & 15) * 0x110000 | (v >> 4 & 15) * 0x1100 | (v & 15) * 0x11;
        }
        screenGraphics.drawImage(Image.createRGBImage(argb, regionWidth, regionHeight, true), regionX, regionY, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws text in color, anchored at its top-left corner, on the offscreen buffer.
     */
    public void drawText(String text, int x, int y, int color, int background) {
        offGraphics.setColor(color);
        offGraphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads a resource relative to this class into a byte array one byte at a time. Returns null
     * if reading throws IOException.
     */
    public byte[] loadResource(String relativePath) {
        try {
            int n = 0;
            InputStream is = getClass().getResourceAsStream(relativePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((n = is.read()) != -1) {
                baos.write(n);
            }
            byte[] b = baos.toByteArray();
            is.close();
            baos.close();
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The frame step every animation loop uses: repaint and serviceRepaints make the platform
     * paint now, then the thread waits time ms, or longer while paused.
     */
    public void renderAndWait(int time) {
        repaint();
        serviceRepaints();
        sleepWhileRunning(time);
    }

    /**
     * Copies the frame only once a paint has supplied screenGraphics.
     */
    public void renderIfReady() {
        if (screenGraphics != null) {
            presentFrame();
        }
    }

    /**
     * The release half of the handshake (see advanceState). If the press was already acted on (2),
     * inputState drops to 0 and repetition stops. If it was not (1), actionState becomes 3, so the
     * first use still happens and then ends the press.
     */
    public void endAction() {
        if (actionState == 2) {
            inputState = 0;
        } else if (actionState == 1) {
            actionState = 3;
        }
    }

    /**
     * Start of the press half of the handshake. Every flag is cleared, inputState becomes 1, and
     * at most one flag is set for this key.
     */
    public void processKeys() {
        inputState = 1;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        backPressed = false;
        selectPressed = false;
        // These raw codes, negative or positive, count as select and back; every other key goes
        // through getGameAction.
        if (keyCode == -21 || keyCode == 21) {
            selectPressed = true;
            actionState = 1;
        } else if (keyCode == -22 || keyCode == 22) {
            backPressed = true;
            actionState = 1;
        } else {
            updateGameAction();
            readKeyAction();
        }
    }

    /**
     * Draws message in boxes of two 10-character lines along the bottom of the screen. It blocks
     * until each box is dismissed with fire, back or down.
     */
    public void showMessage(int font, String message) {
        int length = message.length();
        // Every boundary starts at the text length, so boundaries past the last real line equal
        // length. For example, 25 characters give {0, 10, 20, 25, ...} and lineCount = 3. The
        // first box shows characters 0-9 and 10-19; the second shows 20-24 and no second line.
        int[] lineStarts = {0, length, length, length, length, length, length, length, length, length, length, length, length, length, length, length, length};
        int lineWidth = 10;
        if (length == 0) {
            return;
        }
        // 16 lines of 10 characters cap a message at 159 characters; the 17th boundary ends the
        // 16th line.
        if (length >= lineWidth * (lineStarts.length - 1)) {
            return;
        }
        // 每行 10 个字符，记录每行起点
        int lineCount = 1;
        // Every tenth index starts a new line, so lineCount ends as length divided by 10, rounded
        // up.
        for (int i = 0; i < length; i++) {
            if (i >= lineCount * lineWidth) {
                lineStarts[lineCount] = i;
                lineCount++;
            }
        }
        // line steps by two because each box holds two lines.
        for (int line = 0; line < lineCount; line += 2) {
            // Clears the keys before each box, so a press carried over from the previous box or
            // screen does not close this one at once.
            resetInput();
            int boxHeight = 40;
            int bob = 0;
            int done = 0;
            while (done == 0) {
                // The panel is redrawn each frame, which erases the cursor's previous position
                // before the text goes on top.
                drawPanel(0, screenHeight - boxHeight, screenWidth, boxHeight);
                offGraphics.setColor(102, 51, 0);
                offGraphics.drawSubstring(message, lineStarts[line], lineStarts[line + 1] - lineStarts[line], 4, screenHeight - boxHeight + 2, Graphics.TOP | Graphics.LEFT);
                // A second line is drawn only when its start lies before the end of the text.
                if (lineStarts[line + 1] < length) {
                    offGraphics.drawSubstring(message, lineStarts[line + 1], lineStarts[line + 2] - lineStarts[line + 1], 4, screenHeight - boxHeight + 4 + 16, Graphics.TOP | Graphics.LEFT);
                }
                // The cursor bobs by 2 pixels as bob alternates between 0 and 2.
                drawCursor(76, screenHeight - boxHeight + 30 + bob, 1);
                bob += 2;
                if (bob >= 4) {
                    bob = 0;
                }
                renderAndWait(frameDelay);
                // Only these three keys close the box. Each is cleared so it does not also close
                // the next box or act in the caller.
                if (firePressed || backPressed || downPressed) {
                    downPressed = false;
                    backPressed = false;
                    firePressed = false;
                    done = 1;
                }
            }
        }
    }

    /**
     * Fills the whole offscreen buffer with black for 0 and white for any other value.
     */
    public void clearScreen(int colorBright) {
        if (colorBright == 0) {
            offGraphics.setColor(0);
        } else {
            offGraphics.setColor(white);
        }
        offGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Lays the current fade overlay over the whole display; draws nothing unless a fade is
     * running.
     */
    public void fillScreen() {
        fadeRegion(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fetches the icon from sheet 3 on every call and draws it only when the sheet returns one; id
     * 12 shows image 14.
     */
    public void drawIcon(int iconId, int x, int y) {
        // Sets the next fade colour to 4095, which is all three 4-bit channels at 15.
        fadeColor = 4095;
        if (iconId == 12) {
            iconId = 14;
        }
        Image icon = sheets[3].loadImage(iconId);
        if (icon != null) {
            offGraphics.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a 6 by 8 pixel arrow in the given colour: direction 0 points up, 1 down, 2 left, 3
     * right. Other values draw nothing.
     */
    public void drawArrow(int x, int y, int direction, int color) {
        int rows = 6;
        offGraphics.setColor(color);
        if (direction == 0) {
            // A length is the number of pixels past the row's start, so a length of 7 spans 8
            // pixels. The up arrow widens from 2 pixels at its tip to 8 at its base.
            int[] start = {3, 3, 2, 1, 1, 0};
            int[] length = {1, 1, 3, 5, 5, 7};
            for (int i = rows - 1; i >= 0; i--) {
                offGraphics.drawLine(x + start[i], y + i, x + start[i] + length[i], y + i);
            }
            return;
        }
        if (direction == 1) {
            int[] start = {0, 1, 1, 2, 3, 3};
            int[] length = {7, 5, 5, 3, 1, 1};
            for (int i = rows - 1; i >= 0; i--) {
                offGraphics.drawLine(x + start[i], y + i, x + start[i] + length[i], y + i);
            }
            return;
        }
        if (direction == 2) {
            int[] start = {3, 3, 2, 1, 1, 0};
            int[] length = {1, 1, 3, 5, 5, 7};
            for (int i = 0; i < rows; i++) {
                offGraphics.drawLine(x + i, y + start[i], x + i, y + start[i] + length[i]);
            }
            return;
        }
        if (direction == 3) {
            int[] start = {0, 1, 1, 2, 3, 3};
            int[] length = {7, 5, 5, 3, 1, 1};
            for (int i = 0; i < rows; i++) {
                offGraphics.drawLine(x + i, y + start[i], x + i, y + start[i] + length[i]);
            }
            return;
        }
    }

    /**
     * A 5 by 9 pixel arrow with shading lines: direction 0 points up, 1 down, 2 left, 3 right.
     */
    public void drawCursor(int x, int y, int direction) {
        if (direction == 0) {
            offGraphics.setColor(255, 51, 0);
            int[] start = {4, 3, 2, 1, 0};
            int[] length = {0, 2, 4, 6, 8};
            for (int i = 0; i < 5; i++) {
                offGraphics.drawLine(x + start[i], y + i, x + start[i] + length[i], y + i);
            }
            // Three single strokes in lighter and darker reds are drawn over the filled shape as
            // edge shading.
            offGraphics.setColor(255, 153, 153);
            offGraphics.drawLine(x, y + 4, x + 4, y);
            offGraphics.setColor(255, 204, 255);
            offGraphics.drawLine(x + 2, y + 3, x + 4, y + 1);
            offGraphics.setColor(153, 0, 0);
            offGraphics.drawLine(x + 5, y + 1, x + 9, y + 4);
            return;
        }
        if (direction == 1) {
            offGraphics.setColor(255, 51, 0);
            int[] start = {0, 1, 2, 3, 4};
            int[] length = {8, 6, 4, 2, 0};
            for (int i = 0; i < 5; i++) {
                offGraphics.drawLine(x + start[i], y + i, x + start[i] + length[i], y + i);
            }
            offGraphics.setColor(255, 153, 153);
            offGraphics.drawLine(x, y, x + 4, y + 4);
            offGraphics.setColor(255, 204, 255);
            offGraphics.drawLine(x + 2, y + 1, x + 4, y + 3);
            offGraphics.setColor(153, 0, 0);
            offGraphics.drawLine(x + 8, y, x + 5, y + 3);
            return;
        }
        if (direction == 2) {
            offGraphics.setColor(255, 51, 0);
            int[] start = {4, 3, 2, 1, 0};
            int[] length = {0, 2, 4, 6, 8};
            for (int i = 0; i < 5; i++) {
                offGraphics.drawLine(x + i, y + start[i], x + i, y + start[i] + length[i]);
            }
            offGraphics.setColor(255, 153, 153);
            offGraphics.drawLine(x, y + 4, x + 4, y);
            offGraphics.setColor(255, 204, 255);
            offGraphics.drawLine(x + 1, y + 4, x + 3, y + 2);
            offGraphics.setColor(153, 0, 0);
            offGraphics.drawLine(x + 1, y + 5, x + 4, y + 8);
            return;
        }
        if (direction == 3) {
            offGraphics.setColor(255, 51, 0);
            int[] start = {0, 1, 2, 3, 4};
            int[] length = {8, 6, 4, 2, 0};
            for (int i = 0; i < 5; i++) {
                offGraphics.drawLine(x + i, y + start[i], x + i, y + start[i] + length[i]);
            }
            offGraphics.setColor(255, 153, 153);
            offGraphics.drawLine(x, y, x + 4, y + 4);
            offGraphics.setColor(255, 204, 255);
            offGraphics.drawLine(x + 1, y + 2, x + 3, y + 4);
            offGraphics.setColor(153, 0, 0);
            offGraphics.drawLine(x, y + 8, x + 3, y + 5);
            return;
        }
    }

    /**
     * Draws the background, then the panel from column 0 of panelImage. The 16-pixel row of the
     * selected entry is drawn over it from column 1 as its highlight.
     */
    public void drawPanelFrame(int x, int y, int width, int height, int blink, int selected) {
        offGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawImageClipped(panelImage, 80, 118, 64, 64, 0, 0);
        drawImageClipped(panelImage, 80, 118 + selected * 16, 64, 16, 1, selected);
    }



    /**
     * Loads every shared image while a progress bar fills at the bottom of the screen; after each
     * step the red fill widens and a frame is shown. Sheets are opened one at a time and closed
     * after use, except sheet 4, which stays open because loadStage reads its data later.
     */
    public void loadImages() {
        offGraphics.setColor(255, 255, 255);
        // Bar frame, 101 pixels wide; the fills inside it grow from 6 to 100 pixels.
        offGraphics.drawRect(37, 169, 101, 9);
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 6, 8);
        renderAndWait(frameDelay);


        sheets[3].open();
        tileImage = sheets[3].readImage(8, 19);
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 10, 8);
        renderAndWait(frameDelay);

        panelImage = sheets[3].readImage(12, 19);
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 20, 8);
        renderAndWait(frameDelay);

        barImage = sheets[3].readImage(1, 19);
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 30, 8);
        renderAndWait(frameDelay);

        battleBackground = sheets[3].readImage(3, 19);
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 40, 8);
        renderAndWait(frameDelay);

        iconImage = sheets[3].readImage(9, 19);
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 45, 8);
        renderAndWait(frameDelay);

        digitImage = sheets[3].readImage(13, 19);
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 50, 8);
        renderAndWait(frameDelay);

        titleImage = sheets[3].readImage(10, 19);
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 60, 8);
        renderAndWait(frameDelay);

        sheets[3].close();
        sheets[2].open();


        fighterImages = new Image[10];
        for (int i = 0; i < 10; i++) {
            fighterImages[i] = sheets[2].readImage(i, 19);
        }
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 80, 8);
        renderAndWait(frameDelay);
        sheets[2].close();
        sheets[1].open();

        frameImages = new Image[16];
        // Only the first 12 of the 16 entries are read here; setUnitSprite loads the others when a
        // unit asks for them.
        for (int i = 0; i < 12; i++) {
            frameImages[i] = sheets[1].readImage(i, 19);
        }
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 90, 8);
        renderAndWait(frameDelay);
        sheets[1].close();
        try {
            // The background tune is read from resource /5 into a fixed 2263-byte array with a
            // single read call; exceptions are ignored.
            InputStream is = getClass().getResourceAsStream("/5");
            midiData = new byte[2263];
            is.read(midiData);
            is.close();
        } catch (Exception e) {
        }
        sheets[4].open();
        // Stage data is XOR-ed in place with the current xorKey from offset 0, so the key has to
        // be set through computeKey before this point.
        decryptResource(sheets[4].data, 0);
        offGraphics.setColor(255, 0, 0);
        offGraphics.fillRect(38, 170, 100, 8);
        renderAndWait(frameDelay);
    }

    /**
     * Shows the title panel and lets the player pick one of four entries, storing the choice in
     * results[id]. The first call also loads the title background and then all images.
     */
    public void runTitleMenu(int id) {
        int blink = 0;
        int selected = 0;
        int panelX = 28;
        int panelY = 111;
        int panelWidth = 98;
        int panelHeight = 111;
        fadeColor = 0;
        fadeIn(0);
        // On the first run only the title background has been loaded, so it is drawn directly;
        // later runs draw the full panel.
        if (introDone == 0) {
            backgroundImage = sheets[3].loadImage(5);
            offGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawPanelFrame(panelX, panelY, panelWidth, panelHeight, blink, selected);
        }
        fadeOut(0);
        // introDone is a static latch, so images load once per run of the application.
        if (introDone == 0) {
            introDone = 1;
            loadImages();
            resetInput();
        }
        int done = 0;
        while (done == 0) {
            drawPanelFrame(panelX, panelY, panelWidth, panelHeight, blink, selected);
            renderAndWait(frameDelay);
            blink += 2;
            if (blink >= 4) {
                blink = 0;
            }
            // Up or left moves the cursor back and right or down moves it forward, both wrapping
            // over the four entries.
            if (leftPressed || upPressed) {
                upPressed = false;
                leftPressed = false;
                selected--;
                if (selected < 0) {
                    selected = 3;
                }
            } else if (rightPressed || downPressed) {
                downPressed = false;
                rightPressed = false;
                selected++;
                if (selected >= 4) {
                    selected = 0;
                }
            } else if (firePressed || backPressed) {
                backPressed = false;
                firePressed = false;
                // Entry 2 shows help and then returns to this menu; the other three entries end
                // the menu.
                if (selected == 2) {
                    showHelp();
                } else if (selected == 0 || selected == 1 || selected == 3) {
                    results[id] = selected;
                    done = 1;
                }
            } else {
                continue;
            }
        }
        fadeColor = 0;
        // Entry 3 fades out to white (4095); the others fade to black.
        if (selected == 3) {
            fadeColor = 4095;
        }
        fadeIn(0);

        // When results[101] is negative, results[id] is forced to 3 whatever was picked.
        if (results[101] <= -1) {
            results[id] = 3;
        }
    }

    /**
     * Nine lines are visible at a time. top is the first one, limited to helpText.length - 9, so
     * helpText needs at least nine lines. An arrow turns red when scrolling that way is possible.
     * Only select leaves, and holding up or down keeps scrolling through the key-repeat handshake.
     */
    public void showHelp() {
        int x = 8;
        int y = 0;
        int top = 0;
        int done = 0;
        while (done == 0) {
            offGraphics.setColor(0);
            offGraphics.fillRect(0, 0, screenWidth, screenHeight);
            offGraphics.setColor(14680064);
            offGraphics.drawString("游戏帮助", x + 60, y + 2, Graphics.TOP | Graphics.LEFT);
            offGraphics.drawString("返回", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            for (int row = 0; row < 9; row++) {
                int line = row + top;
                // 标题行用另一种颜色
                if (line == 0 || line == 10 || line == 23 || line == 34 || line == 35) {
                    offGraphics.setColor(14737408);
                } else {
                    offGraphics.setColor(12632256);
                }
                offGraphics.drawString(GameData.helpText[row + top], x + 4, y + row * 16 + 18, Graphics.TOP | Graphics.LEFT);
            }
            int color = 12632256;
            if (top > 0) {
                color = 16711680;
            }
            drawArrow(x + 71, y + screenHeight - 12, 0, color);
            color = 12632256;
            if (top < GameData.helpText.length - 9) {
                color = 16711680;
            }
            drawArrow(x + 88, y + screenHeight - 12, 1, color);
            renderAndWait(frameDelay);
            if (selectPressed) {
                selectPressed = false;
                done = 1;
            }
            // One tap scrolls one line; holding the key keeps scrolling until endAction sees the
            // release.
            if (upPressed && inputState == 1) {
                advanceState();
                if (top > 0) {
                    top--;
                }
            } else if (downPressed && inputState == 1) {
                advanceState();
                if (top < GameData.helpText.length - 9) {
                    top++;
                }
            }
        }
    }

    /**
     * Clears all eight unit slots, including the player's, and the battle progress, then restores
     * the starting player stats. showMainMenu calls it before loading a save.
     */
    public void resetBattleState() {
        collectGarbage();
        for (int slot = 0; slot < 8; slot++) {
            unitActive[slot] = 0;
            unitTarget[slot] = -1;
            unitSpriteIndex[slot] = -1;
            unitTimer[slot] = 0;
            unitFrameTick[slot] = 0;
        }
        unitCount = 0;
        tutorialStage = 1;
        battleId = -1;
        resetPlayer();
    }

    /**
     * Starting values: 80 health, full energy, three each of items 0 and 1, and levelCode 17
     * (skill 1, level 1) with 2 successful attacks already counted. toNextLevel is set to 8
     * directly, not read from skillStats.
     */
    public void resetPlayer() {
        health = 80;
        energy = 100;
        for (int item = 0; item < 5; item++) {
            items[item] = 0;
        }
        levelCode = 17;
        fightCount = 2;
        toNextLevel = 8;
        items[0] = 3;
        items[1] = 3;
    }

    /**
     * Clears every script result, then runs runLaunchScript(1); on status 5 its script is stepped
     * once more.
     */
    public void resetResults() {
        // The music setting is applied before all 256 results are wiped.
        if (musicOn == 1) {
            startMusic(1);
        } else {
            this.stopMusic();
        }
        for (int t = 0; t < 256; t++) {
            results[t] = 0;
        }
        if (runLaunchScript(1) == 5) {
            mapBuffer.step();
        }
    }

    /**
     * Steps slot 0, whatever the argument, one tile in the given direction (4 up, 1 down, 2 left, 3
     * right). Returns 1, or 0 when canMove refuses. Facing and the walk tick are updated even when
     * blocked, so pushing into a wall still turns and animates the sprite.
     */
    public int moveUnit(int direction) {
        unitFrame[0] = (byte) direction;
        unitTimer[0] = 0;
        unitFrameTick[0]++;
        if (unitFrameTick[0] >= unitFrameCount[0]) {
            unitFrameTick[0] = 0;
        }
        if (!canMove(0, direction)) {
            return 0;
        }
        // Moving up: while the player is more than verticalMargin rows below the view top, only
        // the player moves. At the margin, the view scrolls with the player unless it is already
        // at row 0. For example, with viewY 3 and unitY 9, 9 - 3 = 6 is not above 6, so they
        // become 2 and 8.
        if (direction == 4) {
            if (unitY[0] - viewY > verticalMargin) {
                unitY[0]--;
            } else {
                if (viewY > 0) {
                    viewY--;
                }
                unitY[0]--;
            }
        } else if (direction == 1) {
            // Moving down reverses the test. Inside the margin only the player moves; at or past
            // it, the view follows until it reaches mapHeight - viewHeight.
            if (unitY[0] - viewY < verticalMargin) {
                unitY[0]++;
            } else {
                if (viewY < mapHeight - viewHeight) {
                    viewY++;
                }
                unitY[0]++;
            }
        } else if (direction == 2) {
            if (unitX[0] - viewX > horizontalMargin) {
                unitX[0]--;
            } else {
                if (viewX > 0) {
                    viewX--;
                }
                unitX[0]--;
            }
        } else if (direction == 3) {
            if (unitX[0] - viewX < horizontalMargin) {
                unitX[0]++;
            } else {
                if (viewX < mapWidth - viewWidth) {
                    viewX++;
                }
                unitX[0]++;
            }
        }
        return 1;
    }

    /**
     * Returns the unitTarget of the unit on the tile the player faces, or -1 when there is none.
     * The facing comes from unitFrame[0], so it is the direction of the last moveUnit call.
     */
    public int findUnitAt() {
        int direction = unitFrame[0];
        byte targetX = unitX[0];
        byte targetY = unitY[0];
        int offsetX = 0;
        int offsetY = 0;
        if (direction == 4) {
            offsetY = -1;
        } else if (direction == 1) {
            offsetY = 1;
        } else if (direction == 2) {
            offsetX = -1;
        } else if (direction == 3) {
            offsetX = 1;
        }
        for (int slot = 1; slot <= unitCount; slot++) {
            if (unitActive[slot] != 0) {
                byte unitX = this.unitX[slot];
                byte unitY = this.unitY[slot];
                if (unitX == targetX + offsetX && unitY == targetY + offsetY) {
                    return unitTarget[slot];
                }
                // A unit two or more tiles wide is also found by its rightmost tile.
                int lastColumn = unitWidth[slot] / 16;
                if (--lastColumn > 0 && unitX + lastColumn == targetX + offsetX && unitY == targetY + offsetY) {
                    return unitTarget[slot];
                }
            }
        }
        return -1;
    }

    /**
     * Tests whether the unit may step one tile in a direction. It checks the map edge, the
     * blocking bit of the destination, the destination of the rightmost column for units wider
     * than a tile, and every other unit's leftmost and rightmost tiles.
     */
    public boolean canMove(int unitIndex, int direction) {
        byte targetX = unitX[unitIndex];
        byte targetY = unitY[unitIndex];
        int offsetX = 0;
        int offsetY = 0;
        if (direction == 4) {
            if (targetY <= 0) {
                return false;
            }
            offsetY = -1;
        } else if (direction == 1) {
            if (targetY >= mapHeight - 1) {
                return false;
            }
            offsetY = 1;
        } else if (direction == 2) {
            if (targetX <= 0) {
                return false;
            }
            offsetX = -1;
        } else if (direction == 3) {
            if (targetX >= mapWidth - 1) {
                return false;
            }
            offsetX = 1;
        }
        // Bit 7 of the collision byte blocks the tile.
        if ((collisionMap[targetY + offsetY][targetX + offsetX] & 128) != 0) {
            return false;
        }
        // unitWidth is in pixels, so dividing by 16 gives the width in tiles, and the decremented
        // value is the offset of the rightmost column. For example, 32 pixels means 2 tiles, so
        // the tile at x + 1 is tested too. Only the first and last columns are tested.
        int lastColumn = unitWidth[unitIndex] / 16;
        if (--lastColumn > 0 && (collisionMap[targetY + offsetY][targetX + lastColumn + offsetX] & 128) != 0) {
            return false;
        }
        // All eight slots are checked here, unlike findUnitAt, which stops at unitCount.
        for (int other = 0; other < 8; other++) {
            if (other != unitIndex && unitActive[other] != 0) {
                byte otherX = unitX[other];
                byte otherY = unitY[other];
                if (otherX == targetX + offsetX && otherY == targetY + offsetY) {
                    return false;
                }
                int otherLastColumn = unitWidth[other] / 16;
                if (--otherLastColumn > 0 && otherX + otherLastColumn == targetX + offsetX && otherY == targetY + offsetY) {
                    return false;
                }
                // Covers this unit's rightmost column landing on another unit's leftmost tile.
                if (lastColumn > 0 && otherX == targetX + lastColumn + offsetX && otherY == targetY + offsetY) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws active units back to front by tile y, so units lower on the screen overlap those above
     * them. The player in slot 0 picks its frame from facing and walk tick; other units use
     * unitFrame.
     */
    public void drawUnits() {
        for (byte sortIndex = 0; sortIndex < 8; sortIndex++) {
            unitOrder[sortIndex] = -1;
            // Only slots marked exactly 1 take part, and unitCount ends as the highest such slot.
            if (unitActive[sortIndex] == 1) {
                unitOrder[sortIndex] = sortIndex;
                unitSortY[sortIndex] = unitY[sortIndex];
                unitCount = sortIndex;
            }
        }
        // 按纵坐标排序，保证前后遮挡正确
        for (byte pass = 0; pass < unitCount; pass++) {
            // Bubble sort over positions 0 to unitCount that moves larger y toward the end, which
            // is drawn last.
            for (byte unit = 0; unit < unitCount - pass; unit++) {
                if (unitSortY[unit] > unitSortY[unit + 1]) {
                    byte tempOrder = unitOrder[unit];
                    byte tempY = unitSortY[unit];
                    unitOrder[unit] = unitOrder[unit + 1];
                    unitSortY[unit] = unitSortY[unit + 1];
                    unitOrder[unit + 1] = tempOrder;
                    unitSortY[unit + 1] = tempY;
                }
            }
        }
        for (byte sortIndex = 0; sortIndex <= unitCount; sortIndex++) {
            byte slot = unitOrder[sortIndex];
            if (slot != -1) {
                int tileX = unitX[slot] - viewX;
                int tileY = unitY[slot] - viewY;
                // One column left of the view and one row below it are allowed, so units partly
                // inside the view are still drawn.
                if (tileX >= -1 && tileX < viewWidth && tileY >= 0 && tileY < viewHeight + 1) {
                    byte imageIndex = unitSpriteIndex[slot];
                    if (imageIndex >= 0) {
                        int screenX = tileX << 4;
                        int screenY = tileY << 4;
                        byte frameWidth = unitWidth[slot];
                        byte frameHeight = unitHeight[slot];
                        // Sprites taller than a tile are raised so their bottom edge sits on the
                        // tile; a 24-pixel sprite starts 8 pixels higher.
                        int raise = frameHeight - 16;
                        if (frameImages[imageIndex] != null) {
                            // Slot 0's sheet holds two columns per direction: column = tick +
                            // (direction - 1) * 2. Facing right (3) on tick 1 uses column 5.
                            if (slot == 0) {
                                drawImageClipped(frameImages[imageIndex], screenX, screenY - raise, frameWidth, frameHeight, unitFrameTick[slot] + (unitFrame[slot] - 1) * 2, 0);
                            } else {
                                drawImageClipped(frameImages[imageIndex], screenX, screenY - raise, frameWidth, frameHeight, unitFrame[slot] - 1, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one 16-pixel tile from tileImage into screen cell (cellX, cellY) by clipping to the
     * cell and shifting the whole atlas. For example, source tile (3, 3) into cell (2, 1) draws
     * the atlas at (32 - 48, 16 - 48) = (-16, -32).
     */
    public void drawTileCell(int cellX, int cellY, int tileX, int tileY) {
        int screenX = cellX << 4;
        int screenY = cellY << 4;
        int srcX = tileX << 4;
        int srcY = tileY << 4;
        offGraphics.setClip(screenX, screenY, 16, 16);
        offGraphics.drawImage(tileImage, screenX - srcX, screenY - srcY, Graphics.TOP | Graphics.LEFT);
        // Restores the full-screen clip that other drawing expects.
        offGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * A packed tile byte holds the tileImage column in bits 0-2 (0 to 7) and the row in bits 3-6
     * (0 to 15); bit 7 is ignored. For example, 27 gives column 3, row 3. The byte is read at map
     * cell (mapX, mapY) and drawn at screen cell (cellX, cellY).
     */
    public void drawOverlayTile(int cellX, int cellY, int mapX, int mapY) {
        byte packed = overlayTiles[mapY][mapX];
        int srcX = packed & 7;
        int srcY = (packed & 120) >> 3;
        drawTileCell(cellX, cellY, srcX, srcY);
    }

    /**
     * Layer 0 draws every base tile in the view plus the overlays that go under the units. Any
     * other value draws only the overlays that go above them.
     */
    public void drawLayer(int layer) {
        int cellY;
        int cellX = 0;
        if (layer == 0) {
            cellY = 0;
            // Reads view rows viewY to viewY + viewHeight - 1, so the view must lie within the
            // 24-row arrays.
            for (int mapY = viewY; mapY < viewY + viewHeight; mapY++) {
                cellX = 0;
                for (int mapX = viewX; mapX < viewX + viewWidth; mapX++) {
                    byte packedTile = tileIds[mapY][mapX];
                    int tileX = packedTile & 7;
                    int tileY = (packedTile & 120) >> 3;
                    drawTileCell(cellX, cellY, tileX, tileY);
                    // Bits 5 and 6 of the collision byte choose the overlay layer. 64 draws the
                    // overlayTiles tile in this pass, under the units. 96 draws it in drawLayer(1),
                    // above the units. 0 or 32 draw no overlay.
                    if ((collisionMap[mapY][mapX] & 96) == 64) {
                        drawOverlayTile(cellX, cellY, mapX, mapY);
                    }
                    cellX++;
                }
                cellY++;
            }
            return;
        }
        cellY = 0;
        for (int mapY = viewY; mapY < viewY + viewHeight; mapY++) {
            cellX = 0;
            for (int mapX = viewX; mapX < viewX + viewWidth; mapX++) {
                if ((collisionMap[mapY][mapX] & 96) == 96) {
                    drawOverlayTile(cellX, cellY, mapX, mapY);
                }
                cellX++;
            }
            cellY++;
        }
    }

    /**
     * Builds a full map frame in drawing order: ground, then units, then the overlays above units.
     */
    public void redraw() {
        drawLayer(0);
        drawUnits();
        drawLayer(1);
    }

    /**
     * Advances slots 1 to unitCount once per runMap frame. State 1 waits three updates, then
     * switches to state 2 and may step one tile. State 2 shows frames 1 to unitFrameCount, one
     * every third update. After each full cycle there is one chance in three of going back to
     * state 1.
     */
    public void updateUnits() {
        for (int unitIndex = 1; unitIndex <= unitCount; unitIndex++) {
            if (unitActive[unitIndex] != 0) {
                switch (unitState[unitIndex]) {
                    case 1:
                        unitTimer[unitIndex]++;
                        if (unitTimer[unitIndex] >= 3) {
                            unitTimer[unitIndex] = 0;
                            unitState[unitIndex] = 2;
                            // Roll 0 steps left, 1 steps right, and 2 stays put.
                            byte roll = randomByte(3);
                            if (roll == 0) {
                                if (canMove(unitIndex, 2)) {
                                    unitX[unitIndex]--;
                                }
                                if (unitX[unitIndex] <= 0) {
                                    unitX[unitIndex] = 0;
                                }
                            } else if (roll == 1) {
                                if (canMove(unitIndex, 3)) {
                                    unitX[unitIndex]++;
                                }
                                if (unitX[unitIndex] >= mapWidth - 1) {
                                    // A unit that reached the right edge is placed so its full
                                    // width fits: mapWidth minus its width in tiles.
                                    unitX[unitIndex] = (byte) (mapWidth - unitWidth[unitIndex] / 16);
                                }
                            }
                        }
                        break;
                    case 2:
                        unitTimer[unitIndex]++;
                        if (unitTimer[unitIndex] >= 3) {
                            unitTimer[unitIndex] = 0;
                            unitFrame[unitIndex]++;
                            if (unitFrame[unitIndex] > unitFrameCount[unitIndex]) {
                                unitFrame[unitIndex] = 1;
                                if (randomByte(3) == 0) {
                                    unitState[unitIndex] = 1;
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Plays one 15-frame blow between two battle slots and lowers the target's fighterHp at frame
     * 12. blow holds the attacker in its high nibble and the target in its low nibble. For
     * example, 49 (0x31) is slot 3 hitting slot 1, and 18 (0x12) is slot 1 hitting slot 2. The
     * player's health is not changed here.
     */
    public void playBlow(int blow, int secondBlow, int damage) {
        byte[][] offsets = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[] effectY = {10, 4, -2, -2};
        // Each active slot starts idle at its home position; offsets track where it is drawn
        // during the animation.
        for (int slot = 0; slot < 4; slot++) {
            if (fighterActive[slot] != 0) {
                fighterAction[slot] = 0;
                fighterCounter[slot] = 0;
                offsets[slot][0] = fighterHomePos[slot][0];
                offsets[slot][1] = fighterHomePos[slot][1];
            }
        }
        // 高四位为出手者，低四位为目标
        int attacker = (blow & 240) >> 4;
        int defender = blow & 15;
        fighterAction[attacker] = 1;
        fighterAction[defender] = 2;
        // secondBlow's attacker nibble also starts charging; performAttack and runTurn pass the
        // same value for both arguments.
        fighterAction[(secondBlow & 240) >> 4] = 1;
        int frame = 0;
        byte commandIndex = commandChoice[2];
        int done = 0;
        // Timeline by frame: the attacker moves in through frame 4, lunges to frame 6, holds to 8,
        // then walks back to 12. The target waits until frame 6, is pushed back until 9, and shows
        // the damage until 12.
        while (done == 0) {
            drawBackground();
            endFrame(0);
            for (int slot = 0; slot < 4; slot++) {
                if (fighterActive[slot] != 0) {
                    byte spriteId = fighterImageId[slot];
                    switch (fighterAction[slot]) {
                        case 0:
                            drawImageClipped(fighterImages[spriteId], fighterHomePos[slot][0], fighterHomePos[slot][1], 48, 48, 0, 0);
                            break;
                        case 1:
                            offsets[slot][0] += fighterDx[slot][defender];
                            offsets[slot][1] += fighterDy[slot][defender];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (frame >= 4) {
                                fighterAction[slot] = 3;
                            }
                            break;
                        case 2:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (frame == 6) {
                                fighterAction[slot] = 4;
                            }
                            break;
                        case 3:
                            offsets[slot][0] += fighterDx[slot][defender];
                            offsets[slot][1] += fighterDy[slot][defender];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            if (frame >= 6) {
                                fighterAction[slot] = 8;
                            }
                            break;
                        case 4:
                            // Slot 2 is pushed only sideways; the other slots move diagonally by
                            // the same amount.
                            offsets[slot][0] += fighterKnockback[slot];
                            if (slot != 2) {
                                offsets[slot][1] += fighterKnockback[slot];
                            }
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (damage > 0) {
                                drawNumber(damage, fighterHomePos[slot][0] + 10, fighterHomePos[slot][1] + effectY[slot] - 4);
                                effectY[slot] -= 2;
                            }
                            if (frame >= 9) {
                                fighterAction[slot] = 5;
                            }
                            break;
                        case 5:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (damage > 0) {
                                drawNumber(damage, fighterHomePos[slot][0] + 10, fighterHomePos[slot][1] + effectY[slot] - 4);
                                effectY[slot] -= 2;
                            }
                            // Damage is applied only as this state ends, so the target's fighterHp
                            // drops at frame 12 and is floored at 0.
                            if (frame >= 12) {
                                fighterAction[slot] = 0;
                                fighterHp[slot] -= damage;
                                if (fighterHp[slot] <= 0) {
                                    fighterHp[slot] = 0;
                                }
                            }
                            break;
                        case 6:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            if (frame >= 12) {
                                fighterAction[slot] = 0;
                            }
                            break;
                        case 7:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            if (frame >= 6) {
                                fighterAction[slot] = 4;
                            }
                            break;
                        case 8:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            if (frame >= 8) {
                                fighterAction[slot] = 9;
                            }
                            break;
                        case 9:
                            offsets[slot][0] -= fighterDx[slot][defender];
                            offsets[slot][1] -= fighterDy[slot][defender];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (frame >= 12) {
                                fighterAction[slot] = 0;
                            }
                            break;
                    }
                }
            }
            endFrame(1);
            drawStatusBar(commandIndex);
            renderAndWait(frameDelay);
            frame++;
            if (frame >= 15) {
                done = 1;
            }
        }
    }

    /**
     * Draws the bottom 40 pixels. The upper row holds the command icons; when highlightIndex is 0
     * to 4, a 15-pixel highlight marks that icon and its name is shown. The lower row shows health
     * and energy.
     */
    public void drawStatusBar(int highlightIndex) {
        offGraphics.setColor(134, 130, 15);
        offGraphics.fillRect(0, screenHeight - 40, screenWidth, 20);
        offGraphics.setColor(213, 207, 43);
        offGraphics.fillRect(0, screenHeight - 20, screenWidth, 20);
        if (highlightIndex >= 0 && highlightIndex <= 4) {
            offGraphics.setColor(241, 241, 28);
            offGraphics.fillRect(highlightIndex * 15 + 2, screenHeight - 37, 15, 16);
            offGraphics.drawString(GameData.commandNames[highlightIndex], 98, screenHeight - 37, Graphics.TOP | Graphics.LEFT);
        }
        offGraphics.drawImage(iconImage, 2, screenHeight - 37, Graphics.TOP | Graphics.LEFT);
        offGraphics.setColor(0, 0, 0);
        offGraphics.drawString(GameData.statusLabels[0], 2, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString(GameData.statusLabels[1], 85, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
        offGraphics.setColor(255, 0, 0);
        offGraphics.drawString(Integer.toString(health), 40, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString(Integer.toString(energy), 130, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
        offGraphics.setColor(100, 100, 100);
        offGraphics.drawRect(0, screenHeight - 40, screenWidth - 1, 39);
        offGraphics.setColor(255, 255, 255);
        offGraphics.drawRect(1, screenHeight - 39, screenWidth - 3, 37);
    }

    /**
     * Counts active slots on one side: team 0 is slots 0 and 1, team 1 is slots 2 and 3.
     */
    public int countAlive(int team) {
        int count = 0;
        if (fighterActive[team * 2] == 1) {
            count++;
        }
        if (fighterActive[team * 2 + 1] == 1) {
            count++;
        }
        return count;
    }

    /**
     * Lets the player choose one of the two enemy slots with an arrow, then plays the attack
     * (actionType 0) or the combined attack (1). Returns 0 when select cancels and 1 after an
     * attack. The choice starts on slot 1, and every direction key toggles between 0 and 1.
     */
    public int selectTarget(int actionType) {
        int frame = 0;
        byte index = 1;
        int done = 0;
        while (done == 0) {
            drawBackground();
            endFrame(0);
            drawFighters();
            drawHpBars();
            endFrame(1);
            if (actionType == 0) {
                drawStatusBar(0);
            } else if (actionType == 1) {
                drawStatusBar(2);
            }
            // The arrow bobs 2 pixels with frame and is hidden over an inactive slot.
            if (fighterActive[index] == 1) {
                drawArrow(fighterHomePos[index][0] + 12, fighterHomePos[index][1] + frame, 1, 16711680);
            }
            renderAndWait(frameDelay);
            frame += 2;
            if (frame >= 4) {
                frame = 0;
            }
            if (firePressed || backPressed) {
                backPressed = false;
                firePressed = false;
                if (actionType == 0) {
                    playAttack(index);
                } else if (actionType == 1) {
                    playCombinedAttack(index);
                }
                done = 1;
                continue;
            }
            if (selectPressed) {
                selectPressed = false;
                return 0;
            } else if (leftPressed || upPressed) {
                leftPressed = false;
                upPressed = false;
                index--;
                if (index < 0) {
                    index = 1;
                }
            } else if (rightPressed || downPressed) {
                rightPressed = false;
                downPressed = false;
                index++;
                if (index > 1) {
                    index = 0;
                }
            }
        }
        return 1;
    }

    /**
     * Shows amount rising over slot 2 for six frames, from 0 to -10 pixels.
     */
    public void showRecovery(int amount) {
        int effectY = 0;
        int done = 0;
        while (done == 0) {
            drawBackground();
            endFrame(0);
            drawFighters();
            endFrame(1);
            drawStatusBar(3);
            drawNumberRight(amount, fighterHomePos[2][0] + 10, fighterHomePos[2][1] + effectY - 4);
            renderAndWait(frameDelay);
            effectY -= 2;
            if (effectY <= -12) {
                done = 1;
            }
        }
    }

    /**
     * Lists the held items and uses the chosen one, returning 1; select backs out with 0. Only
     * items with a nonzero count get a row, and getItemIndex turns a row back into an item type.
     */
    public int showItemMenu() {

        int result = 0;
        int blink = 0;
        int selected = 0;
        int done = 0;
        while (done == 0) {
            drawBackground();
            endFrame(0);
            drawFighters();
            endFrame(1);
            drawStatusBar(3);
            drawBox(2, 2, 128, screenHeight - 44, 6);
            int row = 0;
            // Rows are packed: with items {3, 0, 2, 0, 0}, row 0 is item 0 and row 1 is item 2.
            for (int i = 0; i < 5; i++) {
                byte count = items[i];
                if (count > 0) {
                    if (row == selected) {
                        offGraphics.setColor(255, 255, 0);
                    } else {
                        offGraphics.setColor(255, 255, 255);
                    }
                    offGraphics.drawString(GameData.itemNames[i], 16, 22 + 16 * row, Graphics.TOP | Graphics.LEFT);
                    offGraphics.drawString(Integer.toString(count), 66, 22 + 16 * row, Graphics.TOP | Graphics.LEFT);
                    row++;
                }
            }
            drawArrow(4 + blink, 24 + selected * 16, 3, 16711680);
            offGraphics.setColor(58, 58, 58);
            offGraphics.fillRect(2, 2, 128, 16);
            offGraphics.setColor(255, 255, 255);
            // At least one item is held here, since checkCommand refuses the menu when none
            // are. With none, this lookup would give slot 5.
            int itemType = getItemIndex(selected);
            offGraphics.drawString(GameData.itemInfo[itemType], 16, 4, Graphics.TOP | Graphics.LEFT);
            offGraphics.setColor(white);
            offGraphics.drawString("选择", 124, screenHeight - 44, Graphics.BOTTOM | Graphics.RIGHT);
            offGraphics.drawString("返回", 4, screenHeight - 44, Graphics.BOTTOM | Graphics.LEFT);
            renderAndWait(frameDelay);
            blink += 2;
            if (blink >= 4) {
                blink = 0;
            }
            // The number of held types sets the limit where the cursor wraps.
            int count = 0;
            for (int i = 0; i < 5; i++) {
                if (items[i] > 0) {
                    count++;
                }
            }
            if (firePressed || backPressed) {
                firePressed = false;
                backPressed = false;
                done = 1;
                // useItem with showAmount 1 also shows the recovered amount rising over the
                // player.
                useItem(itemType, 1);
                selected = 0;
                result = 1;
                continue;
            }
            if (selectPressed) {
                selectPressed = false;
                done = 1;
                continue;
            } else if (upPressed) {
                upPressed = false;
                selected--;
                if (selected < 0) {
                    selected = count - 1;
                }
            } else if (downPressed) {
                downPressed = false;
                selected++;
                if (selected >= count) {
                    selected = 0;
                }
            }
        }
        return result;
    }

    /**
     * The player in slot 2 runs at the enemy in slot position. A fire press seen after the 4th or
     * 5th frame of the run-up lands the hit; an earlier press is too early, and after the 6th
     * frame the chance is gone. Damage is the skill's attack value, or 3 without a skill, and a
     * hit adds to fightCount.
     */
    public void playAttack(int position) {
        byte[][] offsets = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[] effectY = {10, 4, -2, -2};
        for (int slot = 0; slot < 4; slot++) {
            if (fighterActive[slot] != 0) {
                fighterAction[slot] = 0;
                fighterCounter[slot] = 0;
                offsets[slot][0] = fighterHomePos[slot][0];
                offsets[slot][1] = fighterHomePos[slot][1];
            }
        }
        fighterAction[2] = 1;
        fighterAction[position] = 2;
        byte commandIndex = commandChoice[2];
        int frame = 0;
        // Fallback damage when levelCode is negative.
        byte damage = 3;
        if (levelCode >= 0) {
            int skill = (levelCode & 240) >> 4;
            int level = levelCode & 15;
            damage = GameData.skillStats[skill][level][0];
        }
        int state = 0;
        int done = 0;
        while (done == 0) {
            drawBackground();
            endFrame(0);
            for (int slot = 0; slot < 4; slot++) {
                if (fighterActive[slot] != 0) {
                    byte spriteId = fighterImageId[slot];
                    switch (fighterAction[slot]) {
                        case 0:
                            drawImageClipped(fighterImages[spriteId], fighterHomePos[slot][0], fighterHomePos[slot][1], 48, 48, 0, 0);
                            break;
                        case 1:
                            offsets[slot][0] += fighterDx[slot][position];
                            offsets[slot][1] += fighterDy[slot][position];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            // Six frames without a press end the run-up as too late: the player
                            // walks back and the target plays its guard state.
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 6) {
                                state = 2;
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 9;
                                fighterAction[position] = 6;
                                fighterCounter[position] = 0;
                            }
                            break;
                        case 2:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            break;
                        case 3:
                            offsets[slot][0] += fighterDx[slot][position];
                            offsets[slot][1] += fighterDy[slot][position];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            fighterCounter[slot]++;
                            // The lunge lasts two frames. Only an in-time press (state 0) sends
                            // the target into its hit states.
                            if (fighterCounter[slot] >= 2) {
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 8;
                                if (state == 0) {
                                    fighterAction[position] = 4;
                                    fighterCounter[position] = 0;
                                }
                            }
                            break;
                        case 4:
                            offsets[slot][0]--;
                            offsets[slot][1]--;
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (damage > 0) {
                                drawNumber(damage, fighterHomePos[slot][0] + 10, fighterHomePos[slot][1] + effectY[slot] - 4);
                                effectY[slot] -= 2;
                            }
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 3) {
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 5;
                            }
                            break;
                        case 5:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (damage > 0) {
                                drawNumber(damage, fighterHomePos[slot][0] + 10, fighterHomePos[slot][1] + effectY[slot] - 4);
                                effectY[slot] -= 2;
                            }
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 3) {
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 0;
                            }
                            break;
                        case 6:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 4) {
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 0;
                            }
                            break;
                        case 8:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 2) {
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 9;
                            }
                            break;
                        case 9:
                            offsets[slot][0] -= fighterDx[slot][position];
                            offsets[slot][1] -= fighterDy[slot][position];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 4) {
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 0;
                                done = 1;
                            }
                            break;
                    }
                }
            }
            endFrame(1);
            drawStatusBar(commandIndex);
            renderAndWait(frameDelay);
            frame++;
            // In battle 0 the first attack is a scripted demonstration. At frame 5 the
            // instructions are shown and the player lunges automatically, and that counts as a
            // hit.
            if (battleId == 0) {
                if (frame == 5 && tutorialStage == 1) {
                    tutorialStage = 0;
                    showMessage(0, "在选择了攻击指令后，当方世玉移动到这个位置时，");
                    showMessage(0, "可以按下中间确认键或数字5键来攻击对方。");
                    showMessage(0, "如果选择防御或合击，则是在对方或同伴");
                    showMessage(0, "移动至身前或身边时按中间确认键或数字5键进行防御或合击。");
                    showMessage(0, "按键时要看准恰当时机，早了或迟了都无法成功。");
                    fighterAction[2] = 3;
                    fighterCounter[2] = 0;
                }
            }
            // Presses count only after the demonstration has set tutorialStage to 0.
            if (fighterAction[2] == 1 && firePressed && tutorialStage == 0) {
                firePressed = false;
                if (frame <= 3) {
                    state = 1;
                }
                fighterAction[2] = 3;
                fighterCounter[2] = 0;
            }
        }
        // A hit lowers the target's fighterHp once, here, after the animation. Mistimed attacks do
        // no damage, and only battle 0 shows the reason.
        if (state == 0) {
            fightCount++;
            fighterHp[position] -= damage;
            return;
        }
        if (battleId == 0) {
            if (state == 1) {
                showMessage(1, "行动太早了。");
            } else if (state == 2) {
                showMessage(1, "行动太迟了。");
            }
        }
    }


    /**
     * The enemy in slot position (named again through secondAttacker) charges the player in slot 2.
     * A fire press while the player waits, at loopCount 4 or 5, is a defence. Earlier presses count
     * as too early. The blow lands at loopCount 6, after which presses are no longer checked, so no
     * press in time counts as too late. Both mistimed cases take the attacker's full fighterAtk.
     */
    public void playDefend(int position, int secondAttacker) {
        byte[][] offsets = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[] effectY = {10, 4, -2, -2};
        for (int slot = 0; slot < 4; slot++) {
            if (fighterActive[slot] != 0) {
                fighterAction[slot] = 0;
                fighterCounter[slot] = 0;
                offsets[slot][0] = fighterHomePos[slot][0];
                offsets[slot][1] = fighterHomePos[slot][1];
            }
        }
        int player = 2;
        fighterAction[position] = 1;
        fighterAction[secondAttacker] = 1;
        fighterAction[player] = 2;
        int loopCount = 0;
        byte commandIndex = commandChoice[2];
        // Damage taken without a well-timed defence.
        byte fullDamage = fighterAtk[position];
        // Damage after a well-timed defence: the attack minus the skill's defence value, floored
        // at 0. For example, attack 20 against defence 7 deals 13.
        int defendedDamage = fighterAtk[position];
        if (levelCode >= 0) {
            int skill = (levelCode & 0xf0) >> 4;
            int level = levelCode & 0xf;
            byte defence = GameData.skillStats[skill][level][1];
            defendedDamage = fighterAtk[position] - defence;
            if (defendedDamage <= 0) {
                defendedDamage = 0;
            }
        }
        // Starts as too late. A press changes it to 0 (defended) or 1 (too early).
        int state = 2;
        int done = 0;
        while (done == 0) {
            drawBackground();
            endFrame(0);
            for (int slot = 0; slot < 4; slot++) {
                if (fighterActive[slot] != 0) {
                    byte spriteId = fighterImageId[slot];
                    switch (fighterAction[slot]) {
                        case 0:
                            drawImageClipped(fighterImages[spriteId], fighterHomePos[slot][0], fighterHomePos[slot][1], 48, 48, 0, 0);
                            break;
                        case 1:
                            offsets[slot][0] += fighterDx[slot][player];
                            offsets[slot][1] += fighterDy[slot][player];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (loopCount >= 4) {
                                fighterAction[slot] = 3;
                                break;
                            } else {
                                break;
                            }
                        case 2:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (loopCount == 6) {
                                fighterAction[slot] = 4;
                                break;
                            } else {
                                break;
                            }
                        case 3:
                            offsets[slot][0] += fighterDx[slot][player];
                            offsets[slot][1] += fighterDy[slot][player];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            if (loopCount >= 6) {
                                fighterAction[slot] = 8;
                                break;
                            } else {
                                break;
                            }
                        case 4:
                            offsets[slot][0] += fighterKnockback[slot];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (fullDamage > 0) {
                                drawNumber(fullDamage, fighterHomePos[slot][0] + 10, fighterHomePos[slot][1] + effectY[slot] - 4);
                                effectY[slot] -= 2;
                            }
                            if (loopCount >= 9) {
                                fighterAction[slot] = 5;
                                break;
                            } else {
                                break;
                            }
                        case 5:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (fullDamage > 0) {
                                drawNumber(fullDamage, fighterHomePos[slot][0] + 10, fighterHomePos[slot][1] + effectY[slot] - 4);
                                effectY[slot] -= 2;
                            }
                            if (loopCount >= 12) {
                                fighterAction[slot] = 0;
                                break;
                            } else {
                                break;
                            }
                        case 6:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            if (defendedDamage > 0) {
                                drawNumber(defendedDamage, fighterHomePos[slot][0] + 10, fighterHomePos[slot][1] + effectY[slot] - 4);
                                effectY[slot] -= 2;
                            }
                            if (loopCount >= 10) {
                                fighterAction[slot] = 0;
                                break;
                            } else {
                                break;
                            }
                        case 7:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            if (loopCount >= 6) {
                                fighterAction[slot] = 4;
                                break;
                            } else {
                                break;
                            }
                        case 8:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            if (loopCount >= 8) {
                                fighterAction[slot] = 9;
                                break;
                            } else {
                                break;
                            }
                        case 9:
                            offsets[slot][0] -= fighterDx[slot][player];
                            offsets[slot][1] -= fighterDy[slot][player];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (loopCount >= 12) {
                                fighterAction[slot] = 0;
                                break;
                            } else {
                                break;
                            }
                    }
                }
            }
            endFrame(1);
            drawStatusBar(commandIndex);
            renderAndWait(frameDelay);
            // Only the first press counts, because the player's action leaves state 2 as soon as
            // one is read.
            if (fighterAction[2] == 2 && firePressed) {
                firePressed = false;
                if (loopCount >= 4 && loopCount <= 5) {
                    state = 0;
                    fighterAction[player] = 6;
                } else {
                    if (loopCount < 4) {
                        state = 1;
                    }
                    fighterAction[player] = 7;
                }
                fighterCounter[player] = 0;
                // The player is nudged 2 pixels left at the moment of the press.
                offsets[player][0] -= fighterKnockback[player];
            }
            loopCount++;
            if (loopCount >= 15) {
                done = 1;
            }
        }
        // Every defend round restores 10 energy, capped at 100, whatever the timing.
        energy += 10;
        if (energy >= 100) {
            energy = 100;
        }
        if (state == 0) {
            health -= defendedDamage;
        } else {
            health -= fullDamage;
            if (battleId == 0) {
                if (state == 1) {
                    showMessage(1, "行动太早了。");
                } else if (state == 2) {
                    showMessage(1, "行动太迟了。");
                }
            }
        }
    }

    /**
     * The ally in slot 3 steps out and back over 12 frames. A fire press on loop 4 or 5, while the
     * player is idle, sends both at the enemy in slot position and the hit lands. Any other press
     * makes the player lunge alone without damage.
     */
    public void playCombinedAttack(int position) {
        byte[][] offsets = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[] effectY = {10, 4, -2, -2};
        for (int slot = 0; slot < 4; slot++) {
            if (fighterActive[slot] != 0) {
                fighterAction[slot] = 0;
                fighterCounter[slot] = 0;
                offsets[slot][0] = fighterHomePos[slot][0];
                offsets[slot][1] = fighterHomePos[slot][1];
            }
        }
        // The player waits in state 0; that state is also the condition for reading a press below.
        fighterAction[2] = 0;
        fighterAction[3] = 1;
        fighterAction[position] = 2;
        int loopCount = 0;
        byte commandIndex = commandChoice[2];
        int damage = 6;
        if (levelCode >= 0) {
            int skill = (levelCode & 240) >> 4;
            int level = levelCode & 15;
            byte attack = GameData.skillStats[skill][level][0];
            // For example, skill attack 5 with ally fighterAtk 8 gives (5 + 8) * 2 = 26 damage.
            // Without a skill the value stays 6. The ally must be active, which checkCommand
            // enforces for command 2.
            damage = (attack + fighterAtk[3]) * 2;
        }
        int state = 0;
        int done = 0;
        while (done == 0) {
            drawBackground();
            endFrame(0);
            for (int slot = 0; slot < 4; slot++) {
                if (fighterActive[slot] != 0) {
                    byte spriteId = fighterImageId[slot];
                    switch (fighterAction[slot]) {
                        case 0:
                            drawImageClipped(fighterImages[spriteId], fighterHomePos[slot][0], fighterHomePos[slot][1], 48, 48, 0, 0);
                            break;
                        case 1:
                            // The ally moves 4 right and 2 up each frame until loop 6, then back
                            // along the same path until loop 12, when the animation ends unless a
                            // combined strike replaced its state.
                            offsets[slot][0] += 4;
                            offsets[slot][1] -= 2;
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (loopCount >= 6) {
                                fighterAction[slot] = 3;
                            }
                            break;
                        case 2:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            break;
                        case 3:
                            offsets[slot][0] -= 4;
                            offsets[slot][1] += 2;
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (loopCount >= 12) {
                                fighterAction[slot] = 0;
                                done = 1;
                            }
                            break;
                        case 4:
                            offsets[slot][0]--;
                            offsets[slot][1]--;
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (damage > 0) {
                                drawNumber(damage, fighterHomePos[slot][0] + 10, fighterHomePos[slot][1] + effectY[slot] - 4);
                                effectY[slot] -= 2;
                            }
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 3) {
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 5;
                            }
                            break;
                        case 5:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (damage > 0) {
                                drawNumber(damage, fighterHomePos[slot][0] + 10, fighterHomePos[slot][1] + effectY[slot] - 4);
                                effectY[slot] -= 2;
                            }
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 3) {
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 0;
                            }
                            break;
                        case 8:
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 2) {
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 9;
                            }
                            break;
                        case 9:
                            offsets[slot][0] -= fighterDx[slot][position];
                            offsets[slot][1] -= fighterDy[slot][position];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 4) {
                                fighterCounter[slot] = 0;
                                done = 1;
                            }
                            break;
                        // In the combined strike both slots travel along the player's own path
                        // toward the target, lunge from loop 10, strike at loop 12, then return.
                        case 10:
                            offsets[slot][0] += fighterDx[2][position];
                            offsets[slot][1] += fighterDy[2][position];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 0, 0);
                            if (loopCount >= 10) {
                                fighterAction[slot] = 11;
                            }
                            break;
                        case 11:
                            offsets[slot][0] += fighterDx[2][position];
                            offsets[slot][1] += fighterDy[2][position];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            if (loopCount >= 12) {
                                fighterCounter[position] = 0;
                                fighterAction[position] = 4;
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 8;
                            }
                            break;
                        case 12:
                            offsets[slot][0] += fighterDx[2][position];
                            offsets[slot][1] += fighterDy[2][position];
                            drawImageClipped(fighterImages[spriteId], offsets[slot][0], offsets[slot][1], 48, 48, 1, 0);
                            fighterCounter[slot]++;
                            if (fighterCounter[slot] >= 4) {
                                fighterCounter[slot] = 0;
                                fighterAction[slot] = 9;
                            }
                            break;
                    }
                }
            }
            endFrame(1);
            drawStatusBar(commandIndex);
            renderAndWait(frameDelay);
            // A press on loop 4 or 5 starts the combined strike; any other press while the player
            // is still idle is a miss.
            if (fighterAction[2] == 0 && firePressed) {
                firePressed = false;
                if (loopCount >= 4 && loopCount <= 5) {
                    state = 1;
                    fighterAction[2] = 10;
                    fighterAction[3] = 10;
                } else {
                    fighterCounter[2] = 0;
                    fighterAction[2] = 12;
                }
            }
            loopCount++;
        }
        // Only a combined strike lowers the target's fighterHp and counts toward fightCount.
        if (state == 1) {
            fightCount++;
            fighterHp[position] -= damage;
        }
    }


    /**
     * The enemy slot to use when no choice is offered: 1 if slot 1 is active, otherwise 0.
     */
    public int remainingEnemy() {
        if (fighterActive[1] == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * The given enemy slot takes its turn. Slot 0 always goes for the player once health is 10 or
     * less. Otherwise it hits the ally in slot 3 when active on a roll of 4 to 9 (six chances in
     * ten), else the player. Slot 1 always hits the player. Damage to the player is taken from
     * health here; damage to the ally only through fighterHp inside playBlow.
     */
    public void performAttack(int enemy) {
        // Slot 0 uses blow 2 (slot 0 onto the player) or 3 (slot 0 onto the ally); slot 1 below
        // uses 18 (0x12, slot 1 onto the player).
        if (enemy == 0) {
            byte roll = randomByte(10);
            if (health <= 10) {
                playBlow(2, 2, fighterAtk[enemy]);
                // Health drops after the animation. The byte can go below 0, for example 5 - 25 =
                // -20, until checkDefeat sets it to 0.
                health -= fighterAtk[enemy];
            } else if (roll >= 4 && fighterActive[3] == 1) {
                playBlow(3, 3, fighterAtk[enemy]);
            } else {
                playBlow(2, 2, fighterAtk[enemy]);
                health -= fighterAtk[enemy];
            }
        } else if (enemy == 1) {
            playBlow(18, 18, fighterAtk[enemy]);
            health -= fighterAtk[enemy];
        }
    }

    public void flush() {
    }


    /**
     * Subtracts the command's cost in energyCosts and floors the result at 0; for example, 15
     * energy and an attack leave 5.
     */
    public void consumeEnergy(int command) {
        energy -= energyCosts[command];
        if (energy <= 0) {
            energy = 0;
        }
    }

    /**
     * 返回 1：方世玉体力耗尽（结果 7）；返回 2：对手全部倒下（结果 8）；否则返回 0。
     */
    public int checkDefeat(int id) {
        if (health <= 0) {
            health = 0;
            results[id] = 7;
            return 1;
        } else if (countAlive(0) == 0) {
            results[id] = 8;
            return 2;
        }
        return 0;
    }

    /**
     * Blinks the fighter in slot blinking for 12 frames, hiding it on even frames.
     */
    public void flashFighter(int highlightIndex, int blinking) {
        int frame = 0;
        int done = 0;
        while (done == 0) {
            drawBackground();
            endFrame(0);
            for (int slot = 0; slot < 4; slot++) {
                if (slot != blinking || frame % 2 != 0) {
                    if (fighterActive[slot] == 1) {
                        byte spriteId = fighterImageId[slot];
                        drawImageClipped(fighterImages[spriteId], fighterHomePos[slot][0], fighterHomePos[slot][1], 48, 48, 0, 0);
                    }
                }
            }
            endFrame(1);
            drawStatusBar(highlightIndex);
            renderAndWait(frameDelay);
            frame++;
            if (frame >= 12) {
                done = 1;
            }
        }
    }

    /**
     * Plays one full round for the command in commandChoice[2] and returns results[id]: 0 to keep
     * fighting, 6 fled, 7 player defeated, 8 all enemies defeated. The order is the player's
     * action, removal of beaten slots, a possible level-up, the ally's blow, the defence sequence,
     * then each remaining enemy's attack, with a defeat check after each stage.
     */
    public int runTurn(int id) {
        int enemy = 1;
        results[id] = 0;
        // Attack and combined attack ask for a target only when both enemies stand. Backing out of
        // the choice returns 0 without playing the round.
        switch (commandChoice[2]) {
            case 0:
                if (countAlive(0) == 2) {
                    if (selectTarget(0) == 0) {
                        return results[id];
                    }
                } else {
                    enemy = remainingEnemy();
                    playAttack(enemy);
                }
                break;
            case 2:
                if (countAlive(0) == 2) {
                    if (selectTarget(1) == 0) {
                        return results[id];
                    }
                } else {
                    enemy = remainingEnemy();
                    playCombinedAttack(enemy);
                }
                break;
            // Command 3 returns 0 straight away, so no exchange takes place in this round.
            case 3:
                return results[id];
            // Fleeing ends the battle with 6; checkCommand has already refused it in the other
            // battles.
            case 4:
                results[id] = 6;
                return results[id];
        }
        // Energy is paid only after the action has played.
        consumeEnergy(commandChoice[2]);
        drawBackground();
        endFrame(0);
        drawFighters();
        endFrame(1);
        drawStatusBar(commandChoice[2]);
        // A half-second pause on the outcome before anyone else acts.
        renderAndWait(500);
        flush();
        // Slots 0, 1 and 3 at 0 hit points blink and leave the battle. The player's slot 2 is
        // handled through health in checkDefeat instead.
        for (int slot = 0; slot < 4; slot++) {
            if (slot == 2) {
                continue;
            }
            if (fighterActive[slot] != 0 && fighterHp[slot] <= 0) {
                flashFighter(commandChoice[2], slot);
                fighterActive[slot] = 0;
            }
        }


        if (levelCode >= 0) {
            int skill = (levelCode & 0xf0) >> 4;
            int level = levelCode & 0xf;
            // fightCount is not reset on a level-up, so each level's threshold in skillStats
            // column 2 is compared against the running total. For example, levelCode 17 (skill 1,
            // level 1) becomes 18 (skill 1, level 2). Levels stop at 9, where no level-up comes,
            // and health is refilled from skillHealth.
            toNextLevel = (byte) (GameData.skillStats[skill][level][2] - fightCount);
            if (toNextLevel <= 0 && level < 9) {

                showMessage(0, "方世玉武功升级！体力与内力增加！");
                ++level;
                if (level >= 9) {
                    level = 9;
                }
                levelCode = (byte) (skill << 4 | level);

                health = (byte) GameData.skillHealth[skill][level];
                toNextLevel = (byte) (GameData.skillStats[skill][level][2] - fightCount);
            }
        }


        // 同伴出手（合击回合除外）
        if (fighterActive[3] == 1 && commandChoice[2] != 2) {
            // The ally finishes slot 1 when it is down to 8 or less. Otherwise it hits slot 0 with
            // 6 chances in 10, and slot 1 in the remaining cases while slot 1 still stands.
            if (fighterActive[1] == 1 && fighterHp[1] <= 8) {
                playBlow(49, 49, fighterAtk[3]);
            } else if (fighterActive[0] == 1 && fighterHp[0] > 0) {
                if (randomByte(10) >= 4) {
                    playBlow(48, 48, fighterAtk[3]);
                } else if (fighterActive[1] == 1 && fighterHp[1] > 0) {
                    playBlow(49, 49, fighterAtk[3]);
                } else {
                    playBlow(48, 48, fighterAtk[3]);
                }
            } else if (fighterActive[1] == 1 && fighterHp[1] > 0) {
                playBlow(49, 49, fighterAtk[3]);
            }
        }


        for (int slot = 0; slot < 4; slot++) {
            if (slot == 2) {
                continue;
            }
            if (fighterActive[slot] != 0 && fighterHp[slot] <= 0) {
                flashFighter(commandChoice[2], slot);
                fighterActive[slot] = 0;
            }
        }
        if (checkDefeat(id) != 0) {
            return results[id];
        }
        // When defending, the enemy picked by remainingEnemy makes the defended attack. The
        // loop below skips it so it does not strike twice.
        if (commandChoice[2] == 1) {
            enemy = remainingEnemy();
            playDefend(enemy, enemy);
        }
        if (checkDefeat(id) != 0) {
            return results[id];
        }
        // Enemy slots 0 and 1 strike in order. After each strike, the ally is removed if beaten,
        // and the round ends at once on a defeat.
        for (int slot = 0; slot < 2; slot++) {
            if (fighterActive[slot] != 0) {
                if (!(commandChoice[2] == 1 && slot == enemy)) {
                    performAttack(slot);
                    // Only slot 3 is examined, since slot 2 is skipped.
                    for (int target = 2; target < 4; target++) {
                        if (target == 2) {
                            continue;
                        }
                        if (fighterActive[target] != 0 && fighterHp[target] <= 0) {
                            flashFighter(commandChoice[2], target);
                            fighterActive[target] = 0;
                        }
                    }
                    if (checkDefeat(id) != 0) {
                        return results[id];
                    }
                }
            }
        }

        return results[id];
    }

    // 允许逃跑的战斗编号
    public boolean canFlee(int battle) {
        // Only battles 1, 7, 8 and 11 allow fleeing.
        boolean success = false;
        switch (battle) {
            case 1:
            case 7:
            case 8:
            case 11:
                success = true;
                break;
            default:
                break;
        }
        return success;
    }

    /**
     * Loads enemy and ally stats for the given battle, then alternates command menu and round until
     * runTurn reports 6, 7 or 8, which is returned. Slots a case does not set keep their previous
     * values. Whether a slot takes part is decided by fighterActive, which addFighter sets and
     * clearFighters clears.
     */
    public byte startBattle(int battle, int id) {
        battleId = battle;
        switch (battleId) {
            case 0:
                fighterHp[0] = 40;
                fighterAtk[0] = 6;
                fighterHp[1] = 40;
                fighterAtk[1] = 8;
                break;
            case 1:
                fighterHp[1] = 80;
                fighterAtk[1] = 20;
                fighterHp[3] = 70;
                fighterAtk[3] = 8;
                break;
            case 2:
                fighterHp[0] = 50;
                fighterAtk[0] = 12;
                fighterHp[1] = 55;
                fighterAtk[1] = 15;
                fighterHp[3] = 70;
                fighterAtk[3] = 8;
                break;
            case 3:
                fighterHp[0] = 85;
                fighterAtk[0] = 22;
                fighterHp[1] = 85;
                fighterAtk[1] = 20;
                break;
            case 4:
                fighterHp[1] = 80;
                fighterAtk[1] = 20;
                fighterHp[3] = 70;
                fighterAtk[3] = 8;
                break;
            case 5:
                fighterHp[0] = 55;
                fighterAtk[0] = 12;
                fighterHp[1] = 55;
                fighterAtk[1] = 15;
                fighterHp[3] = 70;
                fighterAtk[3] = 8;
                break;
            case 6:
                fighterHp[0] = 75;
                fighterAtk[0] = 25;
                fighterHp[1] = 75;
                fighterAtk[1] = 25;
                fighterHp[3] = 70;
                fighterAtk[3] = 8;
                break;
            case 7:
                fighterHp[1] = 70;
                fighterAtk[1] = 20;
                fighterHp[3] = 70;
                fighterAtk[3] = 8;
                break;
            case 8:
                fighterHp[0] = 55;
                fighterAtk[0] = 12;
                fighterHp[1] = 55;
                fighterAtk[1] = 15;
                fighterHp[3] = 70;
                fighterAtk[3] = 8;
                break;
            case 9:
                fighterHp[0] = 70;
                fighterAtk[0] = 20;
                fighterHp[1] = 70;
                fighterAtk[1] = 20;
                fighterHp[3] = 70;
                fighterAtk[3] = 8;
                break;
            case 10:
                fighterHp[1] = 100;
                fighterAtk[1] = 25;
                fighterHp[3] = 70;
                fighterAtk[3] = 8;
                break;
        }


        // Each pass shows the command menu and plays one round; a result of 0 loops again.
        int result = 0;

        int done = 0;
        while (done == 0) {
            runCommandMenu(id);
            switch (runTurn(id)) {
                case 6:
                    result = 6;
                    done = 1;
                    break;
                case 7:
                    result = 7;
                    done = 1;
                    break;
                case 8:
                    result = 8;
                    done = 1;
                    break;
            }
        }
        return (byte) result;
    }

    public void endFrame(int layer) {
        return;
    }

    /**
     * Draws every active fighter standing at its home position.
     */
    public void drawFighters() {
        for (int slot = 0; slot < 4; slot++) {
            if (fighterActive[slot] == 1) {
                byte spriteId = fighterImageId[slot];
                drawImageClipped(fighterImages[spriteId], fighterHomePos[slot][0], fighterHomePos[slot][1], 48, 48, 0, 0);
            }
        }
    }

    /**
     * Checks the given command before it is accepted. The result codes are 0 accepted, 1 not enough
     * energy, 2 combined attack without the ally, 3 no items held, 4 fleeing not allowed in this
     * battle. runCommandMenu turns each code into its message. Defend costs 0 energy and so never
     * fails the energy test.
     */
    public int checkCommand(int command) {
        switch (command) {
            case 0:
                if (energy < energyCosts[0]) {
                    return 1;
                }
                break;
            case 1:
                if (energy < energyCosts[1]) {
                    return 1;
                }
                break;
            case 2:
                // countAlive(1) is 1 when only one of slots 2 and 3 is active, which refuses the
                // combined attack.
                if (countAlive(1) == 1) {
                    return 2;
                }
                if (energy < energyCosts[2]) {
                    return 1;
                }
                break;
            case 3: {
                byte heldCount = 0;
                for (int item = 0; item < 5; item++) {
                    if (items[item] > 0) {
                        heldCount++;
                    }
                }
                if (heldCount == 0) {
                    return 3;
                }
                break;
            }
            case 4:
                if (!canFlee(battleId)) {
                    return 4;
                }
                break;
        }
        return 0;
    }

    /**
     * Draws a 2-pixel-wide red bar beside each active enemy and the ally. The bar is half the
     * slot's hit points tall and grows up from the bottom of its 48-pixel cell, so 40 points give
     * 20 pixels.
     */
    public void drawHpBars() {
        for (int slot = 0; slot < 4; slot++) {
            if (slot == 2) {
                continue;
            }
            if (fighterActive[slot] == 1) {
                offGraphics.setColor(16711680);
                offGraphics.fillRect(fighterHomePos[slot][0] + 2, fighterHomePos[slot][1] + 47 - (fighterHp[slot] >> 1), 2, (fighterHp[slot] >> 1));
            }
        }
    }

    public void drawBackground() {
        offGraphics.drawImage(battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Lets the player pick one of five commands with left and right. Fire or back checks the
     * command, and a refusal shows its message for 10 frames. An accepted command is stored in
     * commandChoice[2] and ends the menu, except the item command, which opens the item menu and
     * keeps this menu open.
     */
    public int runCommandMenu(int id) {
        resetInput();
        String message = null;
        int showing = 0;
        int check = 0;
        int timer = 0;
        byte command = 0;
        int blink = 0;
        int done = 0;
        while (done == 0) {
            drawBackground();
            endFrame(0);
            drawFighters();
            drawHpBars();
            endFrame(1);
            drawStatusBar(command);
            if (message != null && showing == 1) {
                drawText(message, 0, screenHeight - 55, white, 10489872);
            }
            // The arrow sits above the highlighted command cell, 15 pixels per command as in
            // drawStatusBar.
            drawArrow(15 * command + 4, screenHeight - 44 + blink, 1, 16711680);
            renderAndWait(frameDelay);
            if (showing == 1) {
                timer++;
                if (timer >= 10) {
                    message = null;
                    showing = 0;
                }
            }
            if (leftPressed) {
                leftPressed = false;
                command--;
                if (command < 0) {
                    command = 4;
                }
            } else if (rightPressed) {
                rightPressed = false;
                command++;
                if (command > 4) {
                    command = 0;
                }
            } else if (firePressed || backPressed) {
                firePressed = false;
                backPressed = false;
                check = checkCommand(command);
                switch (check) {
                    case 0:
                        commandChoice[2] = command;
                        if (command == 3) {
                            showItemMenu();
                        } else {
                            done = 1;
                        }
                        break;
                    case 1:
                        message = "内力不足";
                        showing = 1;
                        timer = 0;
                        break;
                    case 2:
                        message = "单人无法合击";
                        showing = 1;
                        timer = 0;
                        break;
                    case 3:
                        message = "没有任何物品";
                        showing = 1;
                        timer = 0;
                        break;
                    case 4:
                        message = "此时怎可逃跑";
                        showing = 1;
                        timer = 0;
                        break;
                }
            }
        }
        return 0;
    }

    /**
     * Each of the height screen rows copies the given source row of barImage, so the box is filled
     * with that one row repeated downward. It is framed by a grey and a white rectangle.
     */
    public void drawBox(int x, int y, int width, int height, int row) {
        offGraphics.setColor(100, 100, 100);
        offGraphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        for (int i = 0; i < height; i++) {
            drawImageClipped(barImage, x, y + i, width, 1, 0, row);
        }
        offGraphics.setColor(255, 255, 255);
        offGraphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    /**
     * Draws the player's stats once, then waits until select is pressed; no other key leaves.
     */
    public int showStatus() {

        drawPanel(0, 0, screenWidth, screenHeight);
        offGraphics.setColor(102, 51, 0);
        offGraphics.drawString("返回", 4, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        int y = 6;
        offGraphics.drawString("状态", 8, y, Graphics.TOP | Graphics.LEFT);
        y += 18;
        offGraphics.setColor(0, 0, 0);
        offGraphics.drawString("体力：", 8, y, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString("内力：", 8 + 80, y, Graphics.TOP | Graphics.LEFT);
        y += 18;
        offGraphics.drawString("攻击：", 8, y, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString("防御：", 8 + 80, y, Graphics.TOP | Graphics.LEFT);
        y += 18;
        offGraphics.drawString("武功：", 8, y, Graphics.TOP | Graphics.LEFT);
        y += 18;
        offGraphics.drawString("等级：", 8, y, Graphics.TOP | Graphics.LEFT);
        y += 18;
        offGraphics.drawString("成功使用次数：", 8, y, Graphics.TOP | Graphics.LEFT);
        y += 18;
        offGraphics.drawString("升级还需次数：", 8, y, Graphics.TOP | Graphics.LEFT);
        y = 24;
        offGraphics.setColor(255, 0, 0);
        offGraphics.drawString(Integer.toString(health), 59, y, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawString(Integer.toString(energy), 139, y, Graphics.TOP | Graphics.LEFT);
        y += 18;
        // Without a skill, attack 3 and defence 1 are shown and the skill, level and count rows
        // stay empty.
        if (levelCode == -1) {
            offGraphics.drawString(Integer.toString(3), 59, y, Graphics.TOP | Graphics.LEFT);
            offGraphics.drawString(Integer.toString(1), 139, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int skill = (levelCode & 0xf0) >> 4;
            int level = levelCode & 0xf;
            byte attack = GameData.skillStats[skill][level][0];
            byte defence = GameData.skillStats[skill][level][1];
            offGraphics.drawString(Integer.toString(attack), 59, y, Graphics.TOP | Graphics.LEFT);
            offGraphics.drawString(Integer.toString(defence), 139, y, Graphics.TOP | Graphics.LEFT);
            y += 18;
            offGraphics.drawString(GameData.skillNames[skill], 59, y, Graphics.TOP | Graphics.LEFT);
            y += 18;
            offGraphics.drawString(GameData.levelNames[level], 59, y, Graphics.TOP | Graphics.LEFT);
            y += 18;
            offGraphics.drawString(Integer.toString(fightCount), 71 + 56, y, Graphics.TOP | Graphics.LEFT);
            y += 18;
            offGraphics.drawString(Integer.toString(toNextLevel), 71 + 56, y, Graphics.TOP | Graphics.LEFT);
        }

        int done = 0;
        while (done == 0) {
            renderAndWait(frameDelay);
            if (selectPressed) {
                selectPressed = false;
                done = 1;
            }
        }
        return 0;
    }


    /**
     * Maps a row of the item menu to an item type by counting held items. It returns 5 when
     * position is at or past the number held. For example, with only items 0 and 2 held, position
     * 1 gives 2 and position 2 gives 5.
     */
    public int getItemIndex(int position) {
        int sequenceIndex = 0;
        int index = 0;
        while (index < 5) {
            if (items[index] > 0) {
                if (position == sequenceIndex) {
                    break;
                }
                sequenceIndex++;
            }
            index++;
        }
        return index;
    }

    /**
     * Applies one item and spends it: item 0 gives +10 health, 1 gives +20, 2 gives +99 to both
     * health and energy, 3 gives +30 health, 4 gives +30 energy. Health is capped at 120 and
     * energy at 100 before the byte cast, so 115 + 10 becomes 120.
     */
    public void useItem(int itemType, int showAmount) {
        int newHealth = health;
        int newEnergy = energy;
        int effectPower = 0;
        switch (itemType) {
            case 0:
                effectPower = 10;
                newHealth += effectPower;
                items[itemType]--;
                break;
            case 1:
                effectPower = 20;
                newHealth += effectPower;
                items[itemType]--;
                break;
            case 2:
                effectPower = 99;
                newHealth += effectPower;
                newEnergy += effectPower;
                items[itemType]--;
                showMessage(0, "使用金叶花，体力");
                showMessage(1, "与内力突然大增！");
                break;
            case 3:
                effectPower = 30;
                newHealth += effectPower;
                items[itemType]--;
                break;
            case 4:
                effectPower = 30;
                newEnergy += effectPower;
                items[itemType]--;
                break;
        }
        if (newEnergy >= 100) {
            newEnergy = 100;
        }
        if (newHealth >= 120) {
            newHealth = 120;
        }
        energy = (byte) newEnergy;
        health = (byte) newHealth;
        if (showAmount == 1) {
            showRecovery(effectPower);
        }
    }

    /**
     * Field loop. Each frame redraws, waits, animates the other units and handles one input.
     * Moving onto a tile with bit 16 runs its trigger, fire runs the faced unit's id, and status 5
     * keeps the current script stepping on later frames. The loop ends on quit from the menu, on
     * status 1, or on status 7 after the ending.
     */
    public void runMap() {
        int status = 0;
        int o = 0;
        while (o == 0) {
            // Set only by a move attempt this frame; tile triggers depend on it.
            moved = false;
            // 事件脚本返回 5 时下一帧继续执行
            if (status != 5) {
                status = 0;
            }
            redraw();
            renderAndWait(frameDelay);
            updateUnits();
            if (selectPressed) {
                selectPressed = false;
                int menuResult = showMainMenu();
                if (menuResult == 1) {
                    o = 1;
                }
            } else if (backPressed) {
                backPressed = false;
            } else if (upPressed && inputState == 1) {
                advanceState();
                moved = true;
                moveUnit(4);
            } else if (downPressed && inputState == 1) {
                advanceState();
                moved = true;
                moveUnit(1);
            } else if (leftPressed && inputState == 1) {
                advanceState();
                moved = true;
                moveUnit(2);
            } else if (rightPressed && inputState == 1) {
                advanceState();
                moved = true;
                moveUnit(3);
            } else if (firePressed) {
                firePressed = false;
                int objectId = findUnitAt();
                // Ids of 0 and below, including -1 for no unit, run nothing.
                if (objectId > 0) {
                    status = mapBuffer.execute(objectId);
                }
            }
            if (moved && status != 5) {
                byte tX = unitX[0];
                byte tY = unitY[0];
                // Read at the player's position after moveUnit, which leaves it unchanged when the
                // step was refused.
                byte tileInfo = collisionMap[tY][tX];
                // Bit 4 marks a trigger and bits 0-3 give its id; for example, 19 runs trigger 3.
                if ((tileInfo & 16) != 0) {
                    int triggerId = tileInfo & 15;
                    status = mapBuffer.execute(triggerId);
                }
            }
            // A running script is stepped once per frame while it keeps returning 5, and tile
            // triggers wait until it finishes.
            if (status == 5) {
                status = mapBuffer.step();
            }
            if (status == 7) {
                showEnding();
                o = 1;
            } else if (status == 1) {
                o = 1;
            }
        }
        stopMusic();
    }

    /**
     * Shows the ending: the battle background with titleImage centred above the message box at
     * (176 - 64) / 2 = 56 across and (182 - 80) / 2 = 51 down, then the four ending texts in turn.
     */
    public void showEnding() {
        offGraphics.drawImage(battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        offGraphics.drawImage(titleImage, (screenWidth - 64) / 2, (screenHeight - 48 - 32) / 2, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 4; i++) {
            showMessage(i % 2, GameData.endingText[i]);
        }
    }


    /**
     * The border is doubled, 2 pixels apart. width and height are reduced by one so the outer lines
     * fall on the last pixel column and row.
     */
    public void drawPanel(int x, int y, int width, int height) {
        offGraphics.setColor(255, 204, 136);
        offGraphics.fillRect(x, y, width, height);
        offGraphics.setColor(198, 90, 0);
        width--;
        height--;
        offGraphics.drawLine(x, y, x + width, y);
        offGraphics.drawLine(x + 2, y + 2, x + width - 2, y + 2);
        offGraphics.drawLine(x, y + height, x + width, y + height);
        offGraphics.drawLine(x + 2, y + height - 2, x + width - 2, y + height - 2);
        offGraphics.drawLine(x, y, x, y + height);
        offGraphics.drawLine(x + 2, y + 2, x + 2, y + height - 2);
        offGraphics.drawLine(x + width, y, x + width, y + height);
        offGraphics.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 2);
    }

    public void collectGarbage() {
        System.gc();
    }

    /**
     * Returns 0 to resume, 1 to quit, or 2 after loading a save. Row 4 toggles music and shows
     * musicLabels[musicOn], so musicOn must be 0 or 1.
     */
    public int showMainMenu() {
        int x = 10;
        int y = 10;
        String[] musicLabels = {"开启音乐", "关闭音乐"};
        String[] entries = {"返回游戏", "查看状态", "保存游戏", "载入游戏", "", "游戏帮助", "退出游戏"};
        String[] notices = {"游戏已保存成功", "游戏保存失败！"};
        int notice = -1;
        int color = 15376670;
        int noticeTimer = 0;
        int exitCode = 0;
        int cursor = 0;
        int done = 0;
        while (done == 0) {
            drawPanel(0, 0, screenWidth, screenHeight);
            // Seven rows 18 pixels apart. Row 4 shows the label for the current music setting
            // instead of its empty entry.
            for (int row = 0; row < 7; row++) {
                if (row == cursor) {
                    textColor = 16711680;
                } else {
                    textColor = 0;
                }
                offGraphics.setColor(textColor);
                if (row == 4) {
                    offGraphics.drawString(musicLabels[musicOn], x + 42, y + 20 + row * 18, Graphics.TOP | Graphics.LEFT);
                } else {
                    offGraphics.drawString(entries[row], x + 42, y + 20 + row * 18, Graphics.TOP | Graphics.LEFT);
                }
            }
            offGraphics.setColor(102, 51, 0);
            offGraphics.drawString("选择", screenWidth - 4, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
            offGraphics.drawString("返回", 4, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            drawArrow(x + 30, y + 22 + cursor * 18, 3, 16711680);
            if (notice != -1) {
                offGraphics.setColor(102, 51, 0);
                offGraphics.drawString(notices[notice], x + 22, y + 4, Graphics.TOP | Graphics.LEFT);
                // A save notice stays on screen for 10 frames.
                noticeTimer++;
                if (noticeTimer >= 10) {
                    noticeTimer = 0;
                    notice = -1;
                }
            }
            renderAndWait(frameDelay);
            if (firePressed || backPressed) {
                backPressed = false;
                firePressed = false;
                switch (cursor) {
                    case 0:
                        done = 1;
                        continue;
                    case 1:
                        showStatus();
                        continue;
                    case 2:
                        if (saveGame()) {
                            notice = 0;
                        } else {
                            notice = 1;
                        }
                        noticeTimer = 0;
                        continue;
                    // Loading rebuilds state from the save and returns 2, so runMap keeps running
                    // on the loaded map.
                    case 3:
                        resetBattleState();
                        loadSavedGame();
                        done = 1;
                        exitCode = 2;
                        continue;
                    case 4:
                        if (musicOn == 1) {
                            setMusic((byte) 0);
                        } else {
                            setMusic((byte) 1);
                        }
                        continue;
                    case 5:
                        showHelp();
                        continue;
                    case 6:
                        done = 1;
                        exitCode = 1;
                        continue;
                    default:
                        continue;
                }
            }
            if (selectPressed) {
                selectPressed = false;
                done = 1;
            } else if (upPressed) {
                upPressed = false;
                cursor--;
                if (cursor < 0) {
                    cursor = 6;
                }
            } else if (downPressed) {
                downPressed = false;
                cursor++;
                if (cursor >= 7) {
                    cursor = 0;
                }
            }
        }
        return exitCode;
    }

    /**
     * On a failed load the results are cleared and runLaunchScript(1) runs again through
     * resetResults. On success the saved music flag is applied.
     */
    public boolean loadSavedGame() {
        boolean success = loadGame();
        if (!success) {
            resetResults();
            return false;
        }
        // onUnitRemoved is called for each unit slot marked active after the load.
        for (int slot = 0; slot < 8; slot++) {
            if (unitActive[slot] == 1) {
                onUnitRemoved(slot);
            }
        }
        if (musicOn == 1) {
            startMusic(1);
        } else {
            stopMusic();
        }
        return success;
    }

    public void endGame() {
        game.exit();
    }

    /**
     * Runs on the game thread before endGame. The 19-byte header of sheet 0 is kept for
     * decryptResource. The mainScript then runs every 50 ms, with a repaint each time,
     * until it returns nonzero.
     */
    public void initGame() {
        sheets[0].open();
        System.arraycopy(sheets[0].data, 0, header, 0, 19);
        runLaunchScript(0);
        byte[] mainCode = sheets[3].readBytes(0, 0);
        mainScript.reset();
        mainScript.load(mainCode, 0, mainCode.length);
        byte[] canvasCode = sheets[3].readBytes(11, 0);
        canvasScript.reset();
        canvasScript.load(canvasCode, 0, canvasCode.length);
        int done = 0;
        while (done == 0) {
            done = mainScript.execute(0);
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs entry 1 of sheet 0, whose offset and length are bytes 2 and 3 of its tables, in
     * mapBuffer from the given entry, and returns its status.
     */
    public int runLaunchScript(int entry) {
        int offset = BJGame.readShort(sheets[0].offsets[2], sheets[0].offsets[3]);
        int length = BJGame.readShort(sheets[0].lengths[2], sheets[0].lengths[3]);
        return mapBuffer.run(sheets[0].data, offset, length, entry);
    }

    /**
     * Polls every 100 ms while paused, then waits time ms; interruptions are ignored.
     */
    public void sleepWhileRunning(long time) {
        while (!running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }

    }

    /**
     * Draws one cell of a sprite sheet whose cells are regionWidth by regionHeight. The clip shows
     * only the target rectangle, and the image is shifted so cell (col, row) falls inside it; a
     * 48-pixel fighter cell in column 1 draws the image 48 pixels left of regionX. The full-screen
     * clip is restored afterwards.
     */
    public void drawImageClipped(Image image, int regionX, int regionY, int regionWidth, int regionHeight, int col, int row) {
        offGraphics.setClip(regionX, regionY, regionWidth, regionHeight);
        offGraphics.drawImage(image, regionX - regionWidth * col, regionY - regionHeight * row, Graphics.TOP | Graphics.LEFT);
        offGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Low byte first: 300 is stored as 44, then 1.
     */
    public void writeShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 255);
        buffer[offset + 1] = (byte) (value >> 8 & 255);
    }

    /**
     * Saves into a 623-byte record. The layout is 6 header bytes, 12 bytes for each of 8 units,
     * then health, energy, 5 item counts, levelCode and fightCount, 111 bytes in all, followed by
     * the 256 results as 2 bytes each. Returns false on any record store error.
     */
    public boolean saveGame() {
        int offset = 111;
        byte[] buffer = new byte[512 + offset];
        int pos = 0;
        buffer[pos] = musicOn;
        buffer[pos + 1] = stage;
        buffer[pos + 2] = viewX;
        buffer[pos + 3] = viewY;
        buffer[pos + 4] = tutorialStage;
        buffer[pos + 5] = 0;
        pos += 6;
        for (int i = 0; i < 8; i++) {
            buffer[pos + 0] = unitActive[i];
            buffer[pos + 1] = unitX[i];
            buffer[pos + 2] = unitY[i];
            buffer[pos + 3] = unitWidth[i];
            buffer[pos + 4] = unitHeight[i];
            buffer[pos + 5] = unitFrame[i];
            buffer[pos + 6] = unitFrameCount[i];
            buffer[pos + 7] = unitFrameTick[i];
            buffer[pos + 8] = unitTimer[i];
            buffer[pos + 9] = unitTarget[i];
            buffer[pos + 10] = unitSpriteIndex[i];
            buffer[pos + 11] = unitState[i];
            pos += 12;
        }
        buffer[pos++] = health;
        buffer[pos++] = energy;
        for (int itemIndex = 0; itemIndex < 5; itemIndex++) {
            buffer[pos + itemIndex] = items[itemIndex];
        }
        pos += 5;
        buffer[pos++] = levelCode;
        buffer[pos++] = fightCount;
        // Results start at offset 111, right after the 111 bytes written above; only the low 16
        // bits of each are kept.
        for (int resultIndex = 0; resultIndex < 256; resultIndex++) {
            writeShort(buffer, offset + resultIndex * 2, results[resultIndex]);
        }
        boolean ok = true;
        try {
            // The store "game" is created if missing; record 1 holds the save.
            RecordStore saveFile = RecordStore.openRecordStore("game", true);
            try {
                saveFile.setRecord(1, buffer, 0, buffer.length);
            } catch (InvalidRecordIDException noRecord) {
                try {
                    saveFile.addRecord(buffer, 0, buffer.length);
                } catch (Exception addFailed) {
                    ok = false;
                }
            } catch (Exception setFailed) {
                ok = false;
            }
            saveFile.closeRecordStore();
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Reads record 1 back in the layout saveGame writes and rejects any record that is not exactly
     * 623 bytes long. The stage is loaded as soon as its number and view have been read, and the
     * units and stats follow.
     */
    public boolean loadGame() {
        byte[] buffer;
        int offset = 111;
        int expectedSize = 512 + offset;
        try {
            RecordStore saveFile = RecordStore.openRecordStore("game", true);
            try {
                buffer = saveFile.getRecord(1);
            } finally {
                saveFile.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
        if (buffer.length != expectedSize) {
            return false;
        }
        musicOn = buffer[0];
        stage = buffer[1];
        viewX = buffer[2];
        viewY = buffer[3];
        tutorialStage = buffer[4];
        // loadStage rebuilds the map and script of the saved stage and pulls the saved view back
        // inside the map.
        loadStage();
        int pos = 6;
        for (int i = 0; i < 8; i++) {
            unitActive[i] = buffer[pos + 0];
            unitX[i] = buffer[pos + 1];
            unitY[i] = buffer[pos + 2];
            unitWidth[i] = buffer[pos + 3];
            unitHeight[i] = buffer[pos + 4];
            unitFrame[i] = buffer[pos + 5];
            unitFrameCount[i] = buffer[pos + 6];
            unitFrameTick[i] = buffer[pos + 7];
            unitTimer[i] = buffer[pos + 8];
            unitTarget[i] = buffer[pos + 9];
            unitSpriteIndex[i] = buffer[pos + 10];
            unitState[i] = buffer[pos + 11];
            pos += 12;
        }
        health = buffer[pos++];
        energy = buffer[pos++];
        for (int itemIndex = 0; itemIndex < 5; itemIndex++) {
            items[itemIndex] = buffer[pos + itemIndex];
        }
        pos += 5;
        levelCode = buffer[pos++];
        fightCount = buffer[pos++];
        // toNextLevel is not saved, so it is recomputed from the restored level and fightCount.
        toNextLevel = 0;
        if (levelCode >= 0) {
            int skill = (levelCode & 240) >> 4;
            int level = levelCode & 15;
            toNextLevel = (byte) (GameData.skillStats[skill][level][2] - fightCount);
        }
        // pos is 111 here, where saveGame placed the results; each pair is read through
        // BJGame.readShort and narrowed to 16 bits.
        for (int resultIndex = 0; resultIndex < 256; resultIndex++) {
            results[resultIndex] = (short) BJGame.readShort(buffer[pos + resultIndex * 2], buffer[pos + resultIndex * 2 + 1]);
        }
        return true;
    }

    /**
     * Reads a width and height as two-byte values, then height rows of width collision bytes.
     * Returns the bytes consumed, 4 + width * height. Both sizes must be at most 24.
     */
    public int readCollisionMap(byte[] data, int offset) {
        int pos = offset;
        mapWidth = (short) BJGame.readShort(data[pos], data[pos + 1]);
        pos += 2;
        mapHeight = (short) BJGame.readShort(data[pos], data[pos + 1]);
        pos += 2;
        int size = mapWidth * mapHeight;
        for (int row = 0; row < mapHeight; row++) {
            System.arraycopy(data, pos, collisionMap[row], 0, mapWidth);
            pos += mapWidth;
        }
        return 4 + size;
    }

    /**
     * Same header as readCollisionMap, followed by the base tile plane and then the overlay plane,
     * each width * height bytes. Returns 4 + 2 * width * height.
     */
    public int readTileMap(byte[] data, int offset) {
        int pos = offset;
        mapWidth = (short) BJGame.readShort(data[pos], data[pos + 1]);
        pos += 2;
        mapHeight = (short) BJGame.readShort(data[pos], data[pos + 1]);
        pos += 2;
        int size = mapWidth * mapHeight;
        for (int row = 0; row < mapHeight; row++) {
            System.arraycopy(data, pos, tileIds[row], 0, mapWidth);
            // Both planes come from the same row offset, so row r of overlayTiles starts exactly
            // size bytes after row r of tileIds.
            System.arraycopy(data, pos + size, overlayTiles[row], 0, mapWidth);
            pos += mapWidth;
        }
        return 4 + size + size;
    }

    /**
     * Replaces whatever mapBuffer held with the stage script.
     */
    public void loadStageScript(byte[] data, int offset, int size) {
        mapBuffer.reset();
        mapBuffer.load(data, offset, size);
    }

    /**
     * alpha steps 15, 11, 7, 3, 0, which is five frames, each with fadeColor as the 12-bit colour.
     */
    public void fadeOut(int redraw) {
        if (redraw == 1) {
            redraw();
        }
        int alpha = 15;
        fading = 1;
        int done = 0;
        while (done == 0) {
            // alpha is clamped to 0 before the last frame, so the final frame always shows a fully
            // clear overlay.
            if (alpha <= 0) {
                alpha = 0;
                done = 1;
            }
            setFadeColor(fadeColor, alpha);
            renderAndWait(1);
            alpha -= 4;
        }
        fading = 0;
    }

    /**
     * Mirror of fadeOut: alpha steps through 0, 4, 8, 12 and 15, so fadeColor ends fully opaque
     * over the frame.
     */
    public void fadeIn(int redraw) {
        if (redraw == 1) {
            redraw();
        }
        int alpha = 0;
        fading = 1;
        int done = 0;
        while (done == 0) {
            if (alpha >= 15) {
                alpha = 15;
                done = 1;
            }
            setFadeColor(fadeColor, alpha);
            renderAndWait(1);
            alpha += 4;
        }
        fading = 0;
    }

    /**
     * Loads the tile map, collision map and script of stage, counted from 1, out of sheet 4. Each
     * stage owns three consecutive entries, and each entry's offset is a two-byte pair in the
     * table, so stage 2 reads table bytes 6-7, 8-9 and 10-11.
     */
    public void loadStage() {
        // 每关占三项：图块、碰撞层、事件脚本
        int offset = (stage - 1) * 3;
        int dataOffset = BJGame.readShort(sheets[4].offsets[offset * 2], sheets[4].offsets[offset * 2 + 1]);
        readTileMap(sheets[4].data, dataOffset);
        dataOffset = BJGame.readShort(sheets[4].offsets[offset * 2 + 2], sheets[4].offsets[offset * 2 + 3]);
        readCollisionMap(sheets[4].data, dataOffset);
        dataOffset = BJGame.readShort(sheets[4].offsets[offset * 2 + 4], sheets[4].offsets[offset * 2 + 5]);
        int length = BJGame.readShort(sheets[4].lengths[offset * 2 + 4], sheets[4].lengths[offset * 2 + 5]);
        loadStageScript(sheets[4].data, dataOffset, length);
        // Pulls the view back inside the new map's right and bottom edges.
        if (viewX + viewWidth >= mapWidth) {
            viewX = (byte) (mapWidth - viewWidth);
        }
        if (viewY + viewHeight >= mapHeight) {
            viewY = (byte) (mapHeight - viewHeight);
        }
        resetInput();
    }

    /**
     * Takes the key that decryptResource applies from results[100], narrowed to a byte.
     */
    public void computeKey(int slot) {
        xorKey = (byte) results[100];
    }

    public void onUnitRemoved(int unitId) {
    }

    /**
     * Assigns a sprite to unitId, loading its image from sheet 1 first when frameImages has none.
     * Ids of 8 and above are ignored.
     */
    public void setUnitSprite(int unitId, int spriteIndex, int frameCount, int width, int height) {
        if (unitId >= 8) {
            return;
        }
        if (frameImages[spriteIndex] != null) {
            unitFrameCount[unitId] = (byte) frameCount;
            unitSpriteIndex[unitId] = (byte) spriteIndex;
            unitWidth[unitId] = (byte) width;
            unitHeight[unitId] = (byte) height;
        } else {
            frameImages[spriteIndex] = sheets[1].loadImage(spriteIndex);
            unitSpriteIndex[unitId] = (byte) spriteIndex;
            unitFrameCount[unitId] = (byte) frameCount;
            unitWidth[unitId] = (byte) width;
            unitHeight[unitId] = (byte) height;
        }
    }

    /**
     * The high nibble of packedState is the active flag and the low nibble the behaviour state;
     * for example, 17 (0x11) makes the unit active in state 1. The frame restarts at 1.
     */
    public void spawnUnit(int unitId, int packedState) {
        if (unitId >= 8) {
            return;
        }
        unitActive[unitId] = (byte) ((packedState & 240) >> 4);
        unitState[unitId] = (byte) (packedState & 15);
        unitFrame[unitId] = 1;
    }

    public void setUnitFrame(int unitId, int frame) {
        if (unitId >= 8) {
            return;
        }
        unitFrame[unitId] = (byte) frame;
    }

    public void setUnitPos(int unitId, int x, int y) {
        if (unitId >= 8) {
            return;
        }
        unitX[unitId] = (byte) x;
        unitY[unitId] = (byte) y;
    }

    public void setUnitTarget(int unitId, int targetId) {
        if (unitId >= 8) {
            return;
        }
        unitTarget[unitId] = (byte) targetId;
    }

    /**
     * Clears slots 1 to 7 and leaves the player in slot 0 as it is.
     */
    public void resetUnits(int leaveOne) {
        for (int slot = 1; slot < 8; slot++) {
            unitActive[slot] = 0;
            unitTarget[slot] = -1;
            unitSpriteIndex[slot] = -1;
            unitTimer[slot] = 0;
            unitFrameTick[slot] = 0;
        }
        System.gc();
    }

    /**
     * Overwrites one cell's collision flags; coordinates at or past the map size are ignored.
     */
    public void setTile(int x, int y, int tileFlag) {
        if (y >= mapHeight || x >= mapWidth) {
            return;
        }
        collisionMap[y][x] = (byte) tileFlag;
    }

    /**
     * Sets the view origin and pulls it back from the right and bottom edges. For example, x 20 on
     * a 24-column map becomes 24 - 11 = 13.
     */
    public void setView(int x, int y) {
        viewX = (byte) x;
        viewY = (byte) y;
        if (viewX + viewWidth >= mapWidth) {
            viewX = (byte) (mapWidth - viewWidth);
        }
        if (viewY + viewHeight >= mapHeight) {
            viewY = (byte) (mapHeight - viewHeight);
        }
    }

    /**
     * Scrolls the view one tile per frame until its origin matches the target, columns first and
     * then rows. The column loop stops at the map edge and moves on to rows; the row loop returns
     * at the edge.
     */
    public void scrollTo(int targetX, int targetY) {
        int columnsDone = 0;
        while (columnsDone == 0) {
            if (targetX < viewX) {
                if (viewX <= 0) {
                    break;
                }
                viewX--;
                redraw();
                renderAndWait(frameDelay);
            }
            if (targetX > viewX) {
                if (viewX + viewWidth >= mapWidth) {
                    break;
                }
                viewX++;
                redraw();
                renderAndWait(frameDelay);
            }
            if (targetX == viewX) {
                columnsDone = 1;
            }
        }
        int rowsDone = 0;
        while (rowsDone == 0) {
            if (targetY < viewY) {
                if (viewY <= 0) {
                    return;
                }
                viewY--;
                redraw();
                renderAndWait(frameDelay);
            }
            if (targetY > viewY) {
                if (viewY + viewHeight >= mapHeight) {
                    return;
                }
                viewY++;
                redraw();
                renderAndWait(frameDelay);
            }
            if (targetY == viewY) {
                rowsDone = 1;
            }
        }
    }

    /**
     * Walks toward (targetX, targetY) with moveUnit, rows first and then columns, drawing a frame
     * per step. When a step is refused, it tries one sideways step on the side that last worked,
     * then on the other side. If both are refused, it gives up and returns.
     */
    public void moveUnitTowards(int unitId, int targetX, int targetY) {
        // 先走纵向，受阻时改为左右绕行；再走横向，受阻时改为上下绕行
        int side = 2;
        int verticalDone = 0;
        while (verticalDone == 0) {
            byte unitY = this.unitY[unitId];
            if (unitY > targetY) {
                if (moveUnit(4) == 0) {
                    if (side == 2) {
                        if (moveUnit(2) == 0) {
                            if (moveUnit(3) == 0) {
                                return;
                            }
                            side = 3;
                        }
                    } else if (side == 3 && moveUnit(3) == 0) {
                        if (moveUnit(2) == 0) {
                            return;
                        }
                        side = 2;
                    }
                }
                redraw();
                renderAndWait(frameDelay);
                continue;
            }
            if (unitY < targetY) {
                if (moveUnit(1) == 0) {
                    if (side == 2) {
                        if (moveUnit(2) == 0) {
                            if (moveUnit(3) == 0) {
                                return;
                            }
                            side = 3;
                        }
                    } else if (side == 3 && moveUnit(3) == 0) {
                        if (moveUnit(2) == 0) {
                            return;
                        }
                        side = 2;
                    }
                }
                redraw();
                renderAndWait(frameDelay);
                continue;
            }
            verticalDone = 1;
        }
        // Same detour rule for columns, with up tried before down.
        int vertical = 4;
        int horizontalDone = 0;
        while (horizontalDone == 0) {
            byte unitX = this.unitX[unitId];
            if (unitX > targetX) {
                if (moveUnit(2) == 0) {
                    if (vertical == 4) {
                        if (moveUnit(4) == 0) {
                            if (moveUnit(1) == 0) {
                                return;
                            }
                            vertical = 1;
                        }
                    } else if (vertical == 1 && moveUnit(1) == 0) {
                        if (moveUnit(4) == 0) {
                            return;
                        }
                        vertical = 4;
                    }
                }
                redraw();
                renderAndWait(frameDelay);
                continue;
            }
            if (unitX < targetX) {
                if (moveUnit(3) == 0) {
                    if (vertical == 4) {
                        if (moveUnit(4) == 0) {
                            if (moveUnit(1) == 0) {
                                return;
                            }
                            vertical = 1;
                        }
                    } else if (vertical == 1 && moveUnit(1) == 0) {
                        if (moveUnit(4) == 0) {
                            return;
                        }
                        vertical = 4;
                    }
                }
                redraw();
                renderAndWait(frameDelay);
                continue;
            }
            horizontalDone = 1;
        }
    }

    /**
     * Marks every fighter slot inactive and resets the commands; the stats stay until the next
     * battle overwrites them.
     */
    public void clearFighters() {
        for (int slot = 0; slot < 4; slot++) {
            fighterActive[slot] = 0;
            commandChoice[slot] = 0;
        }
        System.gc();
    }

    /**
     * Clears the fighters; for battle 6 only, it also records the battle id and sets the stats of
     * slots 1 and 3.
     */
    public void initBattle(int battleIndex) {
        resetInput();
        clearFighters();
        switch (battleIndex) {
            case 6:
                battleId = battleIndex;
                fighterHp[1] = 120;
                fighterAtk[1] = 30;
                fighterHp[3] = 40;
                fighterAtk[3] = 8;
        }
    }

    /**
     * Clears fighters and keys, refills energy, and sets health to the current level's
     * skillHealth, or 20 without a skill.
     */
    public void resetStats() {
        clearFighters();
        resetInput();
        health = 20;
        energy = 100;
        if (levelCode >= 0) {
            int skill = (levelCode & 0xf0) >> 4;
            int level = levelCode & 0xf;
            health = (byte) GameData.skillHealth[skill][level];
        }
    }

    /**
     * Marks slot active with a sprite, loading the image from sheet 2 only if it is not loaded
     * yet.
     */
    public void addFighter(int slot, int spriteIndex) {
        fighterActive[slot] = 1;
        fighterImageId[slot] = (byte) spriteIndex;
        if (fighterImages[spriteIndex] != null) {
            return;
        }
        fighterImages[spriteIndex] = sheets[2].loadImage(spriteIndex);
    }

    /**
     * Shows message over the battle scene with every active fighter standing at home.
     */
    public void drawMessage(int font, int slot, String message) {
        offGraphics.drawImage(battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int fighter = 0; fighter < 4; fighter++) {
            if (fighterActive[fighter] == 1) {
                byte spriteId = fighterImageId[fighter];
                drawImageClipped(fighterImages[spriteId], fighterHomePos[fighter][0], fighterHomePos[fighter][1], 48, 48, 0, 0);
            }
        }
        showMessage(font, message);
    }

    /**
     * XORs every byte from headerSize to the end with xorKey, in place. When headerSize is above
     * 0, the first bytes are replaced from the saved sheet 0 header instead.
     */
    public void decryptResource(byte[] data, int headerSize) {
        if (headerSize > 0) {
            System.arraycopy(header, 0, data, 0, headerSize);
        }
        for (int i = headerSize; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ xorKey);
        }
    }

    /**
     * Compares results[slot] with value: op 62 tests greater than, 60 less than, 61 equal and 33
     * not equal. Returns 0 when the test holds and -2 otherwise, including for any other op.
     */
    public short compareResult(int slot, byte op, short value) {
        int flag = -2;
        if (op == 62) {
            if (results[slot] > value) {
                flag = 0;
            }
        } else if (op == 60) {
            if (results[slot] < value) {
                flag = 0;
            }
        } else if (op == 61) {
            if (results[slot] == value) {
                flag = 0;
            }
        } else if (op == 33 && results[slot] != value) {
            flag = 0;
        }
        return (short) flag;
    }

    /**
     * Sets the skill and level, refills health to that level's skillHealth and restarts the attack
     * count at 0.
     */
    public void setLevel(int skill, int level) {
        levelCode = (byte) (skill << 4 | level);
        health = (byte) GameData.skillHealth[skill][level];
        fightCount = 0;
        toNextLevel = (byte) (GameData.skillStats[skill][level][2] - fightCount);
    }

    /**
     * Draws column 10 of digitImage, then the tens digit if there is one and the ones digit, 8
     * pixels apart, so values 0 to 99 fit. For example, 26 draws column 10 at x, 2 at x + 10 and 6
     * at x + 18.
     */
    public void drawNumber(int value, int x, int y) {
        int tens = value / 10;
        int ones = (value - tens * 10) % 10;
        byte offset = 10;
        drawImageClipped(digitImage, x, y, 16, 12, 10, 0);
        if (tens > 0) {
            drawImageClipped(digitImage, x + offset, y, 16, 12, tens, 0);
            offset = (byte) (offset + 8);
        }
        drawImageClipped(digitImage, x + offset, y, 16, 12, ones, 0);
    }

    /**
     * Like drawNumber without the leading column 10 cell; 7 draws a single digit at x + 10.
     */
    public void drawNumberRight(int value, int x, int y) {
        int tens = value / 10;
        int ones = (value - tens * 10) % 10;
        byte offset = 10;
        if (tens > 0) {
            drawImageClipped(digitImage, x + offset, y, 16, 12, tens, 0);
            offset = (byte) (offset + 8);
        }
        drawImageClipped(digitImage, x + offset, y, 16, 12, ones, 0);
    }

    /**
     * Starts the looping MIDI player unless one already exists; without forceStart it also
     * requires musicOn. I/O and media errors return quietly.
     */
    public void startMusic(int forceStart) {
        if (!(forceStart != 0 || musicOn != 0)) {
            return;
        }
        if (player != null) {
            return;
        }
        try {
            midiStream = new ByteArrayInputStream(midiData);
            player = Manager.createPlayer(midiStream, "audio/midi");
            // -1 loops the tune without end.
            player.setLoopCount(-1);
            player.start();
        } catch (IOException e) {
            return;
        } catch (MediaException e) {
            return;
        }
    }

    /**
     * Errors from stop are ignored, so the player is still closed and cleared.
     */
    public void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    /**
     * Stores the setting and applies it at once: 1 starts music, any other value stops it.
     */
    public void setMusic(byte enabled) {
        musicOn = enabled;
        if (musicOn == 1) {
            startMusic(1);
        } else {
            stopMusic();
        }
    }
}
