/*
 * Holds the game's shared state as static fields with no methods, so each screen works on one
 * copy, reached through the GameState subclass name. The state array runs the screen machine: a
 * screen writes the next screen number into state[5] and sets state[8] to 0 so the next screen
 * sets itself up, and clears state[25] once it has acted on a key. The field screen reads the
 * script, message, menu, character and effect fields each frame and advances their timers, such as
 * waitTime, fadeStep, shakeTime and the walk counters.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Shared game state (GameScreen2, LoaderThread and SaveManager call it GameState)
 */
class GameData
{
    // screen machine: [0][1] canvas size, [3][4] virtual screen, [5] screen, [8] screen set up,
    // [9] field sub-state, [10][11] virtual screen offset, [16] music id, [19] cursor,
    // [24] load from save, [25] key bits, [30] volume, [31] vibration
    static int[] state = new int[36];
    static int[] flags = new int[155];

    // records and archives
    static byte[] saveData;
    static String scriptName = "";
    static byte[] savedData;
    static byte[] titleImage;
    static int[] chunkOffsets = new int[256];
    static String[] resourceNames;
    static int[] headerValues = new int[6];

    // image slots
    static Image[] images = new Image[16];
    static int[] slotImageIds = new int[16];
    static int[] slotImageWidths = new int[16];
    static int[] slotImageHeights = new int[16];
    static Image[] logoImages = new Image[2];
    static Image aboutImage;

    // sound and vibration
    static Player player;
    static VolumeControl volumeControl;
    static InputStream musicStream;
    static String musicType = "audio/midi";
    static int vibrateCountdown;

    // keys and frames
    static Font font = Font.getDefaultFont();
    static Random random = new Random();
    static boolean keyEnabled = true;
    /**
     * While fire (mask 65568) is held, the field sets the fire flag again each frame, so held fire
     * keeps advancing messages.
     */
    static boolean keyHeld;
    static int keyMask;
    static int keyRepeat;
    static long lastFrame;

    // logo and title
    static int logoDone;
    static int logoFrame;
    static int fadeTimer;
    static int phase;
    static int phaseTimer;
    static int subState;
    static boolean sceneChanged;
    static int authState;
    static String[] authTexts;
    static String errorCode;

    // download
    static int loadStatus;
    static String downloadUrl;
    static byte[] downloadedData;
    static String statusMessage;
    static String debugText;

    // message log
    static String[] messageLog = new String[101];
    static int logCount;
    static int eventIndex;
    static int eventScroll;

    // script
    static String[] scriptLines;
    /**
     * Index into the script: a dismissed message, a finished wait or a finished transition moves
     * it on by one, and a choice or a /key result sets it to the line after a label.
     */
    static int scriptLine;
    static int resumeLine;
    static int sceneState;
    static int waitTime;
    /**
     * The /key layout is [1],[2] picture position, [3],[4] entered-keys position, [5] keys needed,
     * [6..] expected digits, [16..] entered digits, [26] count entered, and [27] 0 while all
     * match, else 1, which indexes keyTexts.
     */
    static int[] keyParams = new int[29];
    static String[] keyTexts = new String[2];
    static boolean[] seenFlags = new boolean[100];
    static int sceneRequest;
    static String sceneFile;
    static String[] sceneScript;
    static byte[] sceneCache;

    // message box
    static String message = "";
    static String speakerName = "";
    static String macroText1 = "";
    static String macroText2 = "";
    static String macroText3 = "";
    static int textTick;
    /**
     * Characters of message shown; it grows by one each frame up to the message length, and fire
     * or on-screen choices jump it to the end.
     */
    static int textPos;
    static boolean textComplete;
    static boolean pageBreak;
    static boolean pauseMode;
    static boolean skipMode;
    static int messageMode;
    static int textBoxX;
    static int textBoxY;
    static int textBoxWidth;
    static int textBoxHeight;
    static int fontRed;
    static int fontGreen;
    static int fontBlue;
    static int speakerX;
    static int speakerY;
    static int nameBoxX;
    static int nameBoxY;
    static String overlayText;
    static int textX;
    static int textY;
    static int textCentered;

    // backgrounds, portraits, icons
    static int bgX;
    static int bgY;
    static int bgEffect;
    /**
     * Counts down once a frame; a wipe keeps (steps-10)*10 pixels of the old image, so 30 steps
     * leave 200.
     */
    static int bgEffectSteps;
    static boolean bgTransition;
    static int[] portraitX = new int[6];
    static int[] portraitY = new int[6];
    static int icon1X;
    static int icon1Y;
    static int icon2X;
    static int icon2Y;

    // choices
    static String[] menuLabels = new String[10];
    static String[] menuTargets = new String[10];
    static int menuCursor;
    static int menuScroll;
    /**
     * A zero menuWidth draws rows 200 wide and a zero menuHeight gives state[12]+4; rows sit
     * menuHeight apart.
     */
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int[] menuColorRed = new int[5];
    static int[] menuColorGreen = new int[5];
    static int[] menuColorBlue = new int[5];

    // characters
    static Image[][] charaImages = new Image[6][11];
    static int[][] charaImageIds = new int[6][11];
    static short[][] charaX = new short[6][11];
    static short[][] charaY = new short[6][11];
    static short[][] charaOffsetX = new short[6][11];
    static short[][] charaOffsetY = new short[6][11];
    static boolean[] charaVisible = new boolean[6];
    static short[] charaFace = new short[6];
    static int[] charaWalkDir = new int[6];
    static int[] charaWalkSteps = new int[6];
    static int[] charaWalkCount = new int[6];
    static int[] charaState = new int[6];
    /**
     * Target of /movechara; each frame the body moves at most charaMoveSpeed per axis, so from x
     * 10 to 25 at speed 4 it goes 14, 18, 22, 25, and the next frame clears the speed.
     */
    static int[] charaMoveX = new int[6];
    static int[] charaMoveY = new int[6];
    static int[] charaMoveSpeed = new int[6];

    // effects
    static int drawStrength;
    static int drawRate;
    static int drawStyle;
    static int drawTime;
    /**
     * Odd modes raise fadeStep to 10 and hold, even modes lower it and end at 0; modes 1 and 2
     * darken and modes 3 and 4 lighten, by fadeStep*255/10.
     */
    static int fadeMode;
    static int fadeStep;
    static int fadeCount;
    static int spotMode;
    static int spotX;
    static int spotY;
    static int spotWidth;
    static int spotHeight;
    static int blendMode;
    static int blendRed;
    static int blendGreen;
    static int blendBlue;
    static boolean blinkOn;
    static int blinkColor;
    static int blinkSpeed;
    static int blinkDepth;
    static boolean oldStyle;
    static int effectCounter;
    /**
     * Scroll speed per frame; the offset wraps by the image size, so width 240, speed 3 and frame
     * 100 give 300 mod 240, drawn 60 left, with four tiles covering the gap.
     */
    static int backScrollX;
    static int backScrollY;
    static int backScrollMode;
    static int shakeType;
    static int shakePower;
    static int shakeTime;
}
