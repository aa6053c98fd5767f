/*
 * Runs a poker table game for a 176×220 MIDP screen, in which each player holds up to seven cards,
 * as one Canvas that drives its own frame loop through Display.callSerially. Each frame merges key
 * events into bit flags. It then steps either the numbered title and menu screens, where
 * gotoScreen builds a menu and readSelection returns the next screen number, or the Game model and
 * its table animations. Paint follows the same split. Three player slots and eight settings
 * persist in a single RecordStore record, and str supplies every text from built-in tables or a
 * loaded per-language string file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class StudGameCanvas extends Canvas implements Runnable, GameRules, CommandListener {
    /**
     * Table-space positions of each seat position's chip stacks. drawChipStacks subtracts scrollX
     * and tableOffsetY from them, and updateActionBubble starts a chip flight to the pot from
     * here.
     */
    static final int[] seatChipX = {252, 76, 35, 110, 242, 317};
    static final int[] seatChipY = {128, 128, 100, 76, 76, 100};
    static int pauseState;
    /**
     * Pause timing. pauseStartMillis marks when hideNotify paused. pausedMillis holds how long the
     * pause lasted once paint resumes, so the splash and loading timers can push splashStart
     * forward by it. run clears resumeMillis one second after the resume.
     */
    public static long resumeMillis;
    public static long pauseStartMillis;
    public static long pausedMillis;
    /**
     * Result text ids indexed by pendingType (0 to 6) for a first, second, third or lower finish.
     * finishGame picks one table by finishPlace and formats the chosen text with the prize and the
     * place name.
     */
    static final int[] firstPlaceMessages;
    static final int[] secondPlaceMessages;
    static final int[] thirdPlaceMessages;
    static final int[] otherPlaceMessages;
    /**
     * Index into locales picked on the language screen, or -1 so that loadBabble asks findLocale
     * instead.
     */
    static int localePref;
    /**
     * Eight on/off values saved with the slots; a value above 0 counts as on. Index 0 enables
     * sound, 1 turns on card and chip flight animations and the deal layout, 2 shows the round
     * banners, and 4 adds bit 8 to the game's options in startGame.
     */
    static int[] settings;
    static final int[] defaultSettings;
    /**
     * Image index drawn on the felt by drawTable; 0 draws nothing. The tournament menus set it and
     * screen 15 clears it.
     */
    static int tableLogo;
    /**
     * Action menu animation: 0 closed, 1 opening as actionMenuTimer climbs to 250 ms, 2 open and
     * waiting for a digit key, 3 closing as the timer falls back to 0, after which the chosen
     * action is applied.
     */
    int actionMenuState = 0;
    int actionChoice = 0;
    int actionMenuTimer = 0;
    /**
     * Four menu slots, one per key 1 to 4, each holding an action bit or -1 when empty.
     * actionNames holds the matching texts, and actionCount counts the slots that got a name.
     */
    int[] actionCodes = new int[4];
    String[] actionKeyLabels = {"1.", "2.", "3.", "4."};
    String[] actionNames = new String[4];
    int actionCount;
    private static final Font menuFont;
    /**
     * Soft-key codes. The label text id is the code plus 17, and 0 hides the key. readSoftKeys
     * also uses the left code to decide whether the select keys count as the left key.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;
    /**
     * Copies of the soft keys and scroll flag, taken when a popup opens and put back when it
     * closes. The pause keeps its own copies, so the two can nest.
     */
    private static int savedLeftSoftKey;
    private static int savedRightSoftKey;
    private static boolean savedScrollable;
    private String leftLabel;
    private String rightLabel;
    /**
     * Current screen number. Numbers below 19 also index screenSelections, which keeps the last
     * chosen option of each of those menus.
     */
    static int screen;
    static boolean inGame;
    static int[] screenSelections;
    static int gameType;
    static int seatCount;
    /**
     * Three save slots. currentSlot is reset to slots[selectedSlot] wherever a slot is replaced or
     * chosen, so edits made through either reference land in the saved slot.
     */
    Player[] slots = new Player[3];
    int selectedSlot;
    Player currentSlot;
    // sprite table rows: image index, x, y, width, height, frame count
    static final int[][] sprites;
    /**
     * Counter used only while the static block numbers the sprite rows.
     */
    static short spriteCount;
    static final short SPR_CARD_BACK;
    static final short SPR_CARD_FACE;
    static final short SPR_RANK_A;
    static final short SPR_RANK_B;
    static final short SPR_SUIT;
    static final short SPR_DEAL_CARD;
    static final short SPR_CHIPS_H6;
    static final short SPR_CHIPS_H8;
    static final short SPR_CHIPS_H10;
    static final short SPR_CHIPS_H12;
    static final short SPR_CHIPS_H14;
    static final short SPR_CHIPS_H24;
    static final short SPR_CHIPS_H9;
    static final short SPR_CHIPS_H11;
    static final short SPR_CHIPS_H13;
    static final short SPR_CHIPS_H15;
    static final short SPR_CHIPS_H17;
    static final short SPR_CHIPS_H19;
    static final short SPR_CHIPS_H21;
    static final short SPR_CHIPS_TOP19;
    static final short SPR_CHIPS_TOP15;
    static final short SPR_CHIPS_TOP7;
    static final short SPR_CHIPS_TOP3;
    static final short SPR_BANNER_TAB;
    static final short SPR_BANNER_LEFT;
    static final short SPR_BANNER_RIGHT;
    static final short SPR_BANNER_MID;
    static final short SPR_FRAME_TITLE;
    static final short SPR_FRAME_EDGE;
    static final short SPR_FRAME_CORNER;
    static final short SPR_FRAME_TOP;
    static final short SPR_CARD_FACE_HI;
    static final short SPR_RANK_HI;
    static final short SPR_SUIT_HI;
    static final short SPR_DECOR_LARGE;
    static final short SPR_DECOR_MEDIUM;
    static final short SPR_DECOR_SMALL;
    static final short SPR_BG_TILE;
    static final short SPR_ARROW;
    /**
     * Row offset added to SPR_CARD_BACK and SPR_DEAL_CARD. A value of 1 selects the unnamed row
     * right after each of them.
     */
    static int spriteVariant;
    /**
     * Slices that build a chip pile of a given height, indexed by height 0 to 19. Each row lists
     * sprites from the bottom slice upward and ends with 0.
     */
    static final short[][] chipStackSprites;
    /**
     * Chip denominations from largest to smallest; the chip kinds in stacks index this table. The
     * trailing 0 stops the baseChip search in initChips.
     */
    static final int[] chipValues;
    /**
     * Column of image 5 used for each chip kind. drawChipSprite shifts the source x by the column
     * times the slice width.
     */
    static final int[] chipColors;
    // chip stacks: [0] pile count, [1] label value, then (height, chip kind) pairs for up to 7 piles
    static int[] potChips;
    /**
     * Chips in flight from a seat to the pot, and each seat's own stacks, both in the potChips
     * layout.
     */
    static int[] movingChips;
    static int[][] seatChips;
    static BitmapFont menuFontNormal;
    static BitmapFont menuFontSelected;
    static BitmapFont textFont;
    static BitmapFont textFontHighlight;
    static BitmapFont labelFont;
    /**
     * Loaded images addressed by fixed index. applyTableLevel swaps some of the slots, and screen
     * 191 clears them all.
     */
    static Image[] images;
    static SoundPlayer soundPlayer;
    static SoundLoader soundLoader;
    public WPTstud7 midlet;
    /**
     * Image indexes of the table level's cursor and of the first of its six background images;
     * both are -1 until applyTableLevel first records them.
     */
    static int cursorImage;
    static int decorImageBase;
    /**
     * Table level whose images are in place, so that applyTableLevel can skip repeated calls.
     */
    static int appliedTableLevel;
    /**
     * Frame timing. frameMillis is the measured length of the last frame and totalMillis the sum
     * of all frames; its 0x100 bit drives the blinking texts. frameStep is frameMillis doubled
     * while key 0 is held, so table animations run faster.
     */
    static long frameMillis;
    static long totalMillis;
    static long lastFrameTime;
    static long frameCount;
    static int frameStep;
    static boolean exitRequested;
    /**
     * On the loading screen, the last ScriptRunner step result: 1 holds image 0 for two seconds, 2
     * shows the progress bar, and a negative value ends loading.
     */
    int subState;
    int progressValue = 0;
    ScriptRunner scriptRunner = null;
    /**
     * Tournament type in play (0 to 6), which also indexes the place message tables.
     * pendingLabelCode is the matching menu title text id.
     */
    int pendingType;
    int pendingLabelCode;
    int finishPlace;
    int resultMessageId;
    /**
     * Table level won by the last tournament result. A nonzero value makes drawMenu show the bonus
     * banner and makes screen 130 detour to 137.
     */
    int tableUpgrade;
    int betAmount;
    /**
     * Result text built by finishGame and shown on screens 130, 131 and 137.
     */
    String pendingMessage;
    private Image logoImage;
    private Image casinoImage;
    public static long splashStart;
    public int splashDuration;
    /**
     * Menu model of at most 12 rows. Each row has a label, middle and right value texts, a help
     * text id (-1 for none), a target screen (0 or less makes the row unselectable) and an
     * argument read with getSelectedArg.
     */
    static String[] optionLabels;
    static String[] optionColumn2;
    static String[] optionColumn3;
    static int[] optionHelp;
    static int[] optionTargets;
    static int[] optionArgs;
    static String menuTitle;
    static int optionCount;
    /**
     * Screens the left and right soft keys lead to; 0 means no change.
     */
    static int leftTarget;
    static int rightTarget;
    static String helpText;
    /**
     * Help ticker. helpTextX moves left 2 pixels per frame and restarts on the right once the
     * text, helpTextWidth wide, has passed the left edge.
     */
    static int helpTextX;
    static int helpTextWidth;
    static int headerHeight;
    static int sideMargin;
    static Font bodyFont;
    static int lineHeight;
    /**
     * Number of option rows and of wrapped text lines that fit between listTop and listBottom, set
     * once per menu by layoutOptions.
     */
    static int visibleOptions;
    static Font selectedFont;
    static int smallLineHeight;
    static int visibleTextLines;
    static int textWrapWidth;
    /**
     * Graphics anchors for option labels, text lines, right-aligned values and centred popup text:
     * TOP|LEFT, TOP|LEFT, TOP|RIGHT and TOP|HCENTER.
     */
    static int optionAnchor;
    static int textAnchor;
    static int valueAnchor;
    static int centerAnchor;
    static int column2X;
    static int column3X;
    /**
     * Selected row, or -1 when no row is selectable. firstSelectable and lastSelectable bound the
     * cursor, and firstVisible is the top row on screen.
     */
    static int selectedOption;
    static int secondSelection;
    static int firstVisible;
    static int firstSelectable;
    static int lastSelectable;
    /**
     * Set once layoutOptions has measured the current menu. clearMenu resets it, so a rebuilt menu
     * is measured again.
     */
    static boolean layoutDone;
    static int margin;
    static int rowGap;
    static boolean scrollable;
    /**
     * Bit 1 shows the up arrow and bit 2 the down arrow; scrollable turns both the arrows and the
     * scroll bar on.
     */
    static int scrollArrows;
    /**
     * Row count and page size used to size the scroll bar. layoutPopup also sets listSize as the
     * popup's row count.
     */
    static int listSize;
    static int listPageSize;
    static int listTop;
    static int listBottom;
    static int listHeight;
    static boolean statsStyle;
    static boolean hideHeader;
    static boolean hasHelp;
    /**
     * Wrapped lines of a text page. A menu holds either this text or options, never both, because
     * each adder refuses once the other kind exists.
     */
    Vector textLines = new Vector();
    /**
     * Cursor marker animation. In mode 3, cursorDrawY slides from cursorFromY to cursorToY while
     * cursorTimer counts 200 ms down. cursorY is the bottom of the selected row.
     */
    static int cursorAnim;
    static int cursorY;
    static int cursorX;
    static int cursorDrawY;
    static int cursorTimer;
    static int cursorFromY;
    static int cursorToY;
    static String versionText;
    /**
     * Set by initMenus. Until then drawSoftKeys uses the platform font instead of the bitmap
     * fonts.
     */
    boolean resourcesLoaded = false;
    static int animTime;
    /**
     * Six falling decor images and six rising background sprites. Their y values are in 16.16
     * fixed point, drawn at y >> 16, and animateMenu applies their speeds per millisecond.
     */
    static int[] decorX;
    static int[] decorY;
    static int[] decorSpeed;
    static int[] bgDecorX;
    static int[] bgDecorY;
    static int[] bgDecorSpeed;
    static int[] bgDecorSprites;
    /**
     * Horizontal offset of the tiled background, also in 16.16 fixed point. Only bits 16 to 23 are
     * used, so it wraps every 256 pixels.
     */
    static int bgScroll;
    /**
     * The 64 characters a name may use, in the order the up and down keys step through.
     */
    private static String nameCharset;
    /**
     * Name being edited, up to 8 characters. The keys change the last character within nameLength,
     * and charIndex is its place in nameCharset.
     */
    static char[] nameChars;
    static int nameLength;
    static int blinkTimer;
    static int blinkOn;
    static int charIndex;
    /**
     * Key repeat for name entry. A held key acts when repeatTimer reaches repeatDelay, and the
     * delay shrinks with each repeat.
     */
    private static long repeatTimer;
    private static int repeatDelay;
    Game game = null;
    /**
     * Set when the next idle phase should start a new hand. It is cleared when the hand starts and
     * set again once a finished hand's result has been handled.
     */
    boolean roundStart = true;
    /**
     * game.waiting from the previous frame. Because of it, only the frame on which the game starts
     * waiting runs the queued deal or action display.
     */
    boolean lastWaiting;
    /**
     * Queued visuals for the next waiting edge: a seat whose action bubble to show, or a deal
     * round to animate; -1 when none is queued.
     */
    int pendingBetSeat;
    int pendingDealRound;
    /**
     * Seat highlighted on the table and in the bottom bar, or -1 for none.
     */
    int activeSeat = -1;
    /**
     * Set when the player skips to the results. Banners, bubbles and deal animations then end at
     * once.
     */
    boolean skipAnimations;
    boolean showResults;
    boolean handFinished;
    boolean resultsClosed;
    boolean dealSkippable;
    /**
     * Popup states: 0 none, 1 requested, 2 opening as popupTimer rises to 200 ms, 3 open and
     * reading keys, 4 closing as the timer falls to 0. popupHeight is the fully open height.
     */
    int popupState = 0;
    int popupHeight = 120;
    int popupType;
    int popupTimer;
    String popupText;
    /**
     * Makes updatePopup look for eliminated seats and show one popup for each.
     */
    boolean checkEliminated = false;
    /**
     * True for text popups. run then uses the left soft key instead of the right one to close the
     * popup through pauseGame.
     */
    boolean popupCloseByMenu = false;
    /**
     * Dealing state. dealRound is the target round, dealtRounds the passes completed, dealPosition
     * the seat position being served, and dealCount the positions visited in this pass. A
     * dealTimer above 0 means a card is in flight.
     */
    boolean dealing;
    int dealTimer;
    int dealFrame;
    int dealTargetX;
    int dealTargetY;
    int dealRound;
    int dealtRounds;
    int dealPosition;
    int dealSeat;
    int dealCount;
    /**
     * Per seat: cards shown face up so far by the deal, and the fold and raise marks set when an
     * action bubble finishes growing.
     */
    int[] cardsShown = new int[6];
    boolean[] folded = new boolean[6];
    boolean[] raised = new boolean[6];
    /**
     * Camera. cameraPos is a stop index from 0 to 2 and cameraStops holds the stops' scrollX
     * values. A pan moves scrollX from scrollFrom to scrollTarget while scrollTimer counts 500 ms
     * down.
     */
    static int cameraPos;
    static int scrollX;
    static int scrollTarget;
    static int scrollFrom;
    static int scrollTimer;
    /**
     * Negative when the table image is shorter than 177 pixels, which shifts the table down;
     * drawTable fills the gap with black.
     */
    static int tableOffsetY;
    static int tableWidth;
    static int[] cameraStops;
    /**
     * Camera stop that shows each seat position: positions 0, 4 and 5 use stop 2, the others stop
     * 0.
     */
    static int[] seatCamera;
    /**
     * Sliding banner shown at each deal round or for a bonus. promptState steps from 1 to 3 (see
     * updatePrompt), and promptY is the banner's baseline.
     */
    static boolean promptShown;
    static String promptText;
    static int promptWidth;
    static String promptSubText;
    static int promptState;
    static int promptY;
    static int promptTimer;
    /**
     * Index of the largest chip worth no more than the minimum bet. buildStacks keeps at least ten
     * of it when it can, and moveChips prefers it.
     */
    static int baseChip;
    /**
     * Scratch count arrays, overwritten by every setStacks or mergeStacks call.
     */
    int[] chipCounts = new int[6];
    int[] otherChipCounts = new int[6];
    /**
     * Action bubble. actionState 1 waits for the camera, 2 grows, 3 holds the text, 4 shrinks, 5
     * starts the chip move, 6 animates the chips to the pot, and 0 ends. actionScale runs from 0
     * to 256.
     */
    static boolean actionShown;
    static int actionSeat;
    static int actionPosition;
    static int actionCode;
    static int actionAmount;
    static String actionText;
    static int actionX;
    static int actionY;
    static int actionScale;
    static int actionState;
    static int actionTimer;
    /**
     * Table-space start point of the current chip flight.
     */
    static int chipFromX;
    static int chipFromY;
    /**
     * Seat plate centres for each layout: Normal for mode 3, Deal for mode 2, Start for modes 0
     * and 1. seatXCur and seatYCur are final references, but their contents change as layouts
     * animate.
     */
    static final int[] seatXNormal;
    static final int[] seatXDeal;
    static final int[] seatXCur;
    static final int[] seatYNormal;
    static final int[] seatYDeal;
    static final int[] seatYCur;
    static final int[] seatXStart;
    static final int[] seatYStart;
    /**
     * Endpoints of the current 500 ms layout animation.
     */
    static int[] seatXFrom;
    static int[] seatYFrom;
    static int[] seatXTo;
    static int[] seatYTo;
    /**
     * Last layout applied: 0 snaps to Start, 1 animates to Start, 2 animates to Deal, 3 animates
     * to Normal.
     */
    static int layoutMode;
    static int layoutTimer;
    /**
     * Game seat index sitting at each screen position, or -1 for an empty position.
     */
    static int[] seatAtPosition;
    /**
     * Rank glyph row for each suit: suits 0 and 3 use SPR_RANK_B, suits 1 and 2 use SPR_RANK_A.
     */
    static final int[] rankSpritesBySuit;
    /**
     * Easing curve sampled every 32 steps of t from 0 to 1024. The steps shrink toward the end, so
     * ease rises fast and then settles. The repeated 1024 entries keep index + 1 in range.
     */
    static final int[] easeTable;
    int resultsTop;
    /**
     * Results list scroll in units of 1/256 pixel, clamped to 0..resultsMaxScroll.
     */
    int resultsMaxScroll;
    int resultsScroll;
    /**
     * Widths of the action menu box and of its key label column, measured once per hand.
     */
    static int actionMenuWidth;
    static int actionLabelWidth;
    /**
     * Key bits. keysDown is held this frame, keysPrevious was held last frame, and keysPressed is
     * newly down this frame. keysLatched and keysReleased gather events from keyPressed and
     * keyReleased between frames, and handleKeys folds them in.
     */
    public int keysDown = 0;
    public int keysPrevious = 0;
    public int keysPressed = 0;
    protected int keysLatched = 0;
    protected int keysReleased = 0;
    private static int pauseLeftSoftKey;
    private static int pauseRightSoftKey;
    /**
     * Vertical bounce for the arrows, stepping every 128 ms.
     */
    static final int[] bounceOffsets;
    /**
     * String file bytes for the chosen language, and a stream over them that str rewinds for every
     * lookup.
     */
    byte[] babbleData;
    byte languageIndex = 0;
    protected DataInputStream babbleStream;
    /**
     * Language codes in menu order. Each one names the string file suffix and is matched against
     * the platform locale.
     */
    public final String[] locales = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES", "cs-CZ"};
    /**
     * Texts returned by str for ids 0 and 1.
     */
    String[] offerText = {"Special Offer",
            "Play for real with Acme Poker and be the next Acme Poker Millionaire.\n\nGo to www.acmepoker.example\n\nUse code WRLS1 and get fantastic sign-up bonuses."};
    /**
     * Built-in texts for str ids 2 to 9 (row is id - 2), one column per language, usable before
     * the string file is loaded. Row 0 also fills the language menu, and rows 1 and 2 are that
     * menu's soft keys.
     */
    final String[][] menuStrings = {{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "CESKY"},
            {"SELECT", "S\u00c9LECT.", "W\u00c4HLEN", "SELEZ.", "SELEC.", "VYBRAT"},
            {"EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR", "KONEC"},
            {"Game Suspended", "Partie arr\u00eat\u00e9e", "Spiel unterbr.", "Partita sospesa", "Juego suspendido",
            "Hra prerusena"},
            {"Press Any Key", "Appuyer 1 touche", "Taste dr\u00fccken", "Premi un tasto", "Pulsa una tecla",
            "Stisk libov. tl."}, {"v", "v", "v", "v", "v", "v"},
            {"To Continue", "Tchez sur l\u2019\u00e9cran ", "Zum Fortsetzen ", "To Continue", "Para continuar ",
            "Pokra\u00e8ovat"},
            {"Tap Screen", "pour continuer ", "Bildshirm dr\u00fccken ", "Tap Screen", "toca la pantalla ",
            "Dotek displeje"}};

    static {
        int[] altChipX = {232, 96, 65, 116, 236, 287};
        int[] altChipY = {110, 110, 104, 88, 88, 104};
        firstPlaceMessages = new int[]{105, 109, 112, 114, 116, 119, 121};
        secondPlaceMessages = new int[]{106, 110, 113, 115, 117, 120, 122};
        thirdPlaceMessages = new int[]{107, 111, 113, 115, 118, 120, 123};
        otherPlaceMessages = new int[]{108, 111, 113, 115, 118, 120, 123};
        localePref = -1;
        settings = new int[8];
        // Settings 0 to 3 start on and 4 to 7 start off for a new save.
        defaultSettings = new int[]{1, 1, 1, 1, 0, 0, 0, 0};
        tableLogo = 0;
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        leftSoftKey = 0;
        rightSoftKey = 0;
        screen = 0;
        inGame = false;
        // One remembered menu choice for each screen number below 19.
        screenSelections = new int[19];
        sprites = new int[][]{{4, 0, 0, 14, 21, 1}, {4, 14, 0, 14, 21, 1}, {4, 28, 0, 14, 21, 1}, {4, 56, 0, 9, 8, 13},
                {4, 56, 8, 9, 8, 13}, {4, 173, 0, 9, 9, 4}, {4, 0, 21, 24, 25, 5}, {4, 120, 21, 24, 25, 5},
                {5, 0, 0, 10, 6, 6}, {5, 0, 6, 10, 8, 6}, {5, 0, 14, 10, 10, 6}, {5, 0, 24, 10, 12, 6},
                {5, 0, 36, 10, 14, 6}, {5, 0, 50, 10, 24, 6}, {5, 0, 50, 10, 5, 6}, {5, 0, 50, 10, 7, 6},
                {5, 0, 50, 10, 9, 6}, {5, 0, 50, 10, 11, 6}, {5, 0, 50, 10, 13, 6}, {5, 0, 50, 10, 15, 6},
                {5, 0, 50, 10, 17, 6}, {5, 0, 50, 10, 19, 6}, {5, 0, 50, 10, 21, 6}, {5, 0, 55, 10, 19, 6},
                {5, 0, 59, 10, 15, 6}, {5, 0, 67, 10, 7, 6}, {5, 0, 71, 10, 3, 6}, {11, 0, 0, 8, 14, 0},
                {11, 8, 0, 8, 3, 0}, {11, 16, 0, 8, 3, 0}, {11, 9, 0, 8, 3, 0}, {13, 0, 0, 93, 17, 0},
                {13, 93, 0, 3, 8, 0}, {13, 96, 0, 4, 4, 4}, {13, 112, 0, 8, 3, 0}, {14, 0, 0, 14, 21, 1},
                {14, 14, 0, 9, 8, 13}, {14, 14, 8, 9, 9, 4}, {18, 0, 0, 25, 35, 0}, {18, 25, 0, 17, 23, 0},
                {18, 42, 0, 13, 17, 0}, {20, 0, 0, 11, 11, 4}, {19, 0, 0, 13, 5, 1}, {19, 19, 0, 13, 5, 1},
                {19, 38, 0, 11, 5, 1}, {19, 56, 0, 9, 5, 1}, {19, 71, 0, 9, 5, 1}, {19, 86, 0, 7, 5, 1},
                {45, 0, 0, 23, 7, 2}};
        // Each named constant takes the next row index in sprites, so it equals its row. Bare
        // increments skip unnamed rows, including rows 1 and 7, which are reached as SPR_CARD_BACK
        // or SPR_DEAL_CARD plus spriteVariant. For example, SPR_CHIPS_H9 is row 16, whose height
        // field is 9.
        spriteCount = 0;
        SPR_CARD_BACK = spriteCount++;
        spriteCount++;
        SPR_CARD_FACE = spriteCount++;
        SPR_RANK_A = spriteCount++;
        SPR_RANK_B = spriteCount++;
        SPR_SUIT = spriteCount++;
        SPR_DEAL_CARD = spriteCount++;
        spriteCount++;
        SPR_CHIPS_H6 = spriteCount++;
        SPR_CHIPS_H8 = spriteCount++;
        SPR_CHIPS_H10 = spriteCount++;
        SPR_CHIPS_H12 = spriteCount++;
        SPR_CHIPS_H14 = spriteCount++;
        SPR_CHIPS_H24 = spriteCount++;
        spriteCount++;
        spriteCount++;
        SPR_CHIPS_H9 = spriteCount++;
        SPR_CHIPS_H11 = spriteCount++;
        SPR_CHIPS_H13 = spriteCount++;
        SPR_CHIPS_H15 = spriteCount++;
        SPR_CHIPS_H17 = spriteCount++;
        SPR_CHIPS_H19 = spriteCount++;
        SPR_CHIPS_H21 = spriteCount++;
        SPR_CHIPS_TOP19 = spriteCount++;
        SPR_CHIPS_TOP15 = spriteCount++;
        SPR_CHIPS_TOP7 = spriteCount++;
        SPR_CHIPS_TOP3 = spriteCount++;
        SPR_BANNER_TAB = spriteCount++;
        SPR_BANNER_LEFT = spriteCount++;
        SPR_BANNER_RIGHT = spriteCount++;
        SPR_BANNER_MID = spriteCount++;
        SPR_FRAME_TITLE = spriteCount++;
        SPR_FRAME_EDGE = spriteCount++;
        SPR_FRAME_CORNER = spriteCount++;
        SPR_FRAME_TOP = spriteCount++;
        SPR_CARD_FACE_HI = spriteCount++;
        SPR_RANK_HI = spriteCount++;
        SPR_SUIT_HI = spriteCount++;
        SPR_DECOR_LARGE = spriteCount++;
        SPR_DECOR_MEDIUM = spriteCount++;
        SPR_DECOR_SMALL = spriteCount++;
        SPR_BG_TILE = spriteCount++;
        spriteCount++;
        spriteCount++;
        spriteCount++;
        spriteCount++;
        spriteCount++;
        spriteCount++;
        SPR_ARROW = spriteCount++;
        spriteVariant = 0;
        // For example, height 7 draws SPR_CHIPS_TOP3 with SPR_CHIPS_H13 above it, and height 10
        // draws the single SPR_CHIPS_H24 slice.
        chipStackSprites = new short[][]{{0}, {SPR_CHIPS_H6, 0}, {SPR_CHIPS_H8, 0}, {SPR_CHIPS_H10, 0},
                {SPR_CHIPS_H12, 0}, {SPR_CHIPS_H14, 0}, {SPR_CHIPS_TOP3, SPR_CHIPS_H11, 0},
                {SPR_CHIPS_TOP3, SPR_CHIPS_H13, 0}, {SPR_CHIPS_TOP7, SPR_CHIPS_H11, 0},
                {SPR_CHIPS_TOP7, SPR_CHIPS_H13, 0}, {SPR_CHIPS_H24, 0}, {SPR_CHIPS_TOP15, SPR_CHIPS_H9, 0},
                {SPR_CHIPS_TOP15, SPR_CHIPS_H11, 0}, {SPR_CHIPS_TOP15, SPR_CHIPS_H13, 0},
                {SPR_CHIPS_TOP15, SPR_CHIPS_H15, 0}, {SPR_CHIPS_TOP15, SPR_CHIPS_H17, 0},
                {SPR_CHIPS_TOP15, SPR_CHIPS_H19, 0}, {SPR_CHIPS_TOP15, SPR_CHIPS_H21, 0},
                {SPR_CHIPS_TOP19, SPR_CHIPS_H19, 0}, {SPR_CHIPS_TOP19, SPR_CHIPS_H21, 0}};
        chipValues = new int[]{2500, 500, 100, 25, 5, 1, 0};
        chipColors = new int[]{0, 1, 2, 3, 4, 5};
        potChips = new int[16];
        movingChips = new int[16];
        seatChips = new int[6][16];
        images = new Image[48];
        soundPlayer = new SoundPlayer();
        soundLoader = new SoundLoader();
        cursorImage = -1;
        decorImageBase = -1;
        appliedTableLevel = -1;
        frameMillis = 50L;
        totalMillis = 0L;
        lastFrameTime = 0L;
        frameCount = 0L;
        exitRequested = false;
        optionLabels = new String[12];
        optionColumn2 = new String[12];
        optionColumn3 = new String[12];
        optionHelp = new int[12];
        optionTargets = new int[12];
        optionArgs = new int[12];
        listSize = 0;
        listPageSize = 0;
        animTime = 0;
        decorX = new int[]{135, 75, 165, 105, 45, 15};
        decorY = new int[]{5570560, 11141120, 16711680, 22282240, 27852800, 33423360};
        decorSpeed = new int[]{10, 8, 12, 9, 11, 7};
        bgDecorX = new int[]{135, 75, 165, 105, 45, 15};
        bgDecorY = new int[]{22282240, 27852800, 33423360, 5570560, 11141120, 16711680};
        // Negative speeds make the background sprites rise; animateMenu wraps them back to the
        // bottom.
        bgDecorSpeed = new int[]{-3, -3, -5, -5, -8, -8};
        bgDecorSprites = new int[]{SPR_DECOR_SMALL, SPR_DECOR_SMALL, SPR_DECOR_MEDIUM, SPR_DECOR_MEDIUM,
                SPR_DECOR_LARGE, SPR_DECOR_LARGE};
        bgScroll = 0;
        nameCharset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-";
        nameChars = new char[8];
        blinkTimer = 0;
        blinkOn = 0;
        tableOffsetY = 0;
        cameraStops = new int[3];
        int[][] seatCameraMask = {{0, 1, 1, 1, 0, 0}, {1, 0, 0, 1, 1, 0}, {1, 0, 0, 0, 1, 1}};
        seatCamera = new int[]{2, 0, 0, 0, 2, 2};
        promptState = 0;
        seatXNormal = new int[]{308, 37, 44, 132, 220, 308};
        seatXDeal = new int[]{220, 132, 128, 132, 220, 224};
        seatXCur = new int[]{220, 44, 44, 132, 220, 308};
        seatYNormal = new int[]{147, 147, 54, 26, 26, 54};
        seatYDeal = new int[]{151, 151, 88, 26, 26, 88};
        seatYCur = new int[]{147, 147, 54, 26, 26, 54};
        // Start layout used by modes 0 and 1: positions 0, 4 and 5 sit at x 1408 and the rest at x
        // 0.
        seatXStart = new int[]{1408, 0, 0, 0, 1408, 1408};
        seatYStart = new int[]{151, 151, 88, 26, 26, 88};
        seatXFrom = new int[6];
        seatYFrom = new int[6];
        seatXTo = new int[6];
        seatYTo = new int[6];
        seatAtPosition = new int[6];
        rankSpritesBySuit = new int[]{SPR_RANK_B, SPR_RANK_A, SPR_RANK_A, SPR_RANK_B};
        easeTable = new int[]{0, 50, 100, 150, 200, 249, 297, 345, 392, 438, 483, 526, 569, 610, 650, 688, 724, 759, 792, 822,
                851, 878, 903, 926, 946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024, 1024, 1024};
        actionMenuWidth = 0;
        actionLabelWidth = 0;
        bounceOffsets = new int[]{0, 1, 0, -1};
    }

    /**
     * Goes full screen, makes this canvas current and queues the first run call. pauseState -1
     * marks that no frame has run yet, so hideNotify ignores early calls.
     */
    public StudGameCanvas(final WPTstud7 midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        System.gc();
        pauseState = -1;
        Display.getDisplay(this.midlet).setCurrent(this);
        Display.getDisplay(this.midlet).callSerially(this);
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Prepares game data once the language is known. It passes texts 162 to 176 to Game, fills the
     * slots with defaults, overlays the saved record, records the table level's image indexes and
     * sets up sound with the saved sound setting. loadRecord must follow initSlots because it only
     * overwrites the defaults.
     */
    private void initGame() {
        final String[] strings = new String[15];
        for (int i = 0; i < 15; ++i) {
            strings[i] = str(162 + i);
        }
        Game.setNames(strings);
        initSlots();
        loadRecord();
        // false records the level's image indexes without touching any image.
        applyTableLevel(false);
        soundPlayer.init(soundLoader);
        soundPlayer.setEnabled(isSettingOn(0));
    }

    public final void commandAction(final Command c, final Displayable d) {
    }

    /**
     * Resets settings to their defaults and makes three slots named text 53 plus 1, 2 or 3, each
     * with 500 cash; slot 0 is selected.
     */
    private void initSlots() {
        for (int i = 0; i < 8; ++i) {
            settings[i] = defaultSettings[i];
        }
        for (int i = 0; i < 3; ++i) {
            slots[i] = new Player(str(53) + (i + 1), 500);
        }
        selectedSlot = 0;
        currentSlot = slots[selectedSlot];
    }

    /**
     * Reads the single save record (record id 1). The layout is: an int marker 130206, eight
     * settings ints, the selected slot, then three Player blocks. It must match saveRecord
     * field for field.
     */
    private void loadRecord() {
        RecordStore rs;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("WPTstud7Dat", true);
        } catch (final Exception e) {
            // With no store, the defaults from initSlots stay in place.
            return;
        }
        try {
            // A new store has no record until the first saveRecord.
            if (rs.getNumRecords() == 0) {
                return;
            }

            final byte[] data = rs.getRecord(1);
            dis = new DataInputStream(new ByteArrayInputStream(data));

            // A marker mismatch leaves everything at its defaults. The return still passes through
            // finally, which closes the store.
            if (dis.readInt() != 130206) {
                return;
            }

            // Fields are overwritten as they are read, so a failure part way leaves earlier fields
            // loaded and later ones at their defaults.
            for (int i = 0; i < 8; ++i) {
                settings[i] = dis.readInt();
            }
            selectedSlot = dis.readInt();
            for (int i = 0; i < 3; ++i) {
                slots[i].read(dis);
            }
            currentSlot = slots[selectedSlot];
        } catch (final Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Serialises the layout loadRecord reads and stores it as record 1. An existing record is
     * updated in place; otherwise the data is added, which in a fresh record store gets id 1. If
     * writing the bytes fails, the store is closed and nothing is stored.
     */
    private void saveRecord() {
        RecordStore rs;

        try {
            rs = RecordStore.openRecordStore("WPTstud7Dat", true);
        } catch (final Exception e) {
            return;
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeInt(130206);
            for (int i = 0; i < 8; ++i) {
                dos.writeInt(settings[i]);
            }
            dos.writeInt(selectedSlot);
            for (int i = 0; i < 3; ++i) {
                slots[i].write(dos);
            }
            dos.close();
        } catch (final IOException error) {
            closeStore(rs);
            return;
        }
        final byte[] data = baos.toByteArray();

        try {
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (final RecordStoreException error) {
            return;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Close errors are ignored because the caller has nothing left to do with the store.
     */
    private static void closeStore(final RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (final RecordStoreException error) {
        }
    }

    /**
     * Settings are on above 0. An on setting shows text 60, otherwise text 61.
     */
    private static int settingTextId(final int setting) {
        if (settings[setting] > 0) {
            return 60;
        }
        else {
            return 61;
        }
    }

    private static boolean isSettingOn(final int setting) {
        if (settings[setting] > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Chooses the cursor and background images for the current slot's table level. With loadImages
     * true it swaps out only the images that differ, loading the new ones through a temporary
     * ScriptRunner. Level 2 changes the background set and level 3 changes both; other levels use
     * cursor 17 and background 21. A true call uses the old indexes as array slots, so a false
     * call must have set them first, as initGame does.
     */
    private void applyTableLevel(final boolean loadImages) {
        if (appliedTableLevel == currentSlot.tableLevel) {
            return;
        }
        appliedTableLevel = currentSlot.tableLevel;
        int cursor = 17;
        int decorBase = 21;
        switch (appliedTableLevel) {
            case 2:
                decorBase = 31;
                break;
            case 3:
                cursor = 44;
                decorBase = 37;
                break;
            default:
                break;
        }
        if (loadImages && (cursorImage != cursor || decorImageBase != decorBase)) {
            if (scriptRunner == null) {
                scriptRunner = new ScriptRunner();
            }
            if (cursorImage != cursor) {
                images[cursorImage] = null;
                scriptRunner.loadImage(cursor);
            }
            if (decorImageBase != decorBase) {
                // The background set is six consecutive images starting at decorImageBase.
                for (int i = 0; i < 6; ++i) {
                    images[decorImageBase + i] = null;
                    scriptRunner.loadImage(decorBase + i);
                }
            }
            scriptRunner = null;
            System.gc();
        }
        cursorImage = cursor;
        decorImageBase = decorBase;
    }

    public final void run() {
        // pauseState is -1 before the first frame, 0 while running, 1 while paused, and 2 once a
        // key asks to resume.
        if (pauseState < 0) {
            pauseState = 0;
        }
        // frameMillis is the full time between the starts of consecutive frames, including the
        // previous sleep.
        final long now = System.currentTimeMillis();

        frameMillis = now - lastFrameTime;
        lastFrameTime = now;
        totalMillis += frameMillis;
        ++frameCount;

        // Input is merged once per frame, so keysPressed stays the same for the whole update.
        handleKeys();

        if (pauseState == 0) {
            if (resumeMillis != 0L && System.currentTimeMillis() - resumeMillis > 1000L) {
                resumeMillis = 0L;
            }
            if (inGame) {
                updateCardGame();

                // Text popups close with the left soft key (popupCloseByMenu). Otherwise the right
                // soft key or pound opens or closes the pause popup, and pauseGame decides which
                // from popupState.
                final int pauseKey = popupCloseByMenu ? 0x20000 : 0x40000;

                if ((keysPressed & pauseKey) > 0) {
                    pauseGame();
                }
            }
            else {
                updateTitle();
            }
            // If the canvas is no longer shown and hideNotify has not paused it, the game pauses
            // now.
            if (!isShown()) {
                hideNotify();
            }
        }
        // serviceRepaints waits for paint to finish, so the update and the drawing of a frame
        // never overlap.
        repaint();
        serviceRepaints();

        // elapsed counts from the frame's start, so the sleep pads each frame to 50 ms. A frame
        // with 32 ms of work sleeps 18 ms, and one already within 1 ms of 50 only yields.
        final long elapsed = System.currentTimeMillis() - lastFrameTime;

        try {
            final long sleep;
            if ((sleep = 50L - elapsed) > 1L) {
                Thread.sleep(sleep);
            }
            else {
                Thread.yield();
            }
        } catch (final Exception e) {
        }

        if (exitRequested) {
            soundPlayer.stop();
            midlet.quit();
            return;
        }

        // While paused (state 1) the loop stops scheduling itself; keyPressed restarts it.
        if (pauseState != 1) {
            Display.getDisplay(midlet).callSerially(this);
        }
    }

    /**
     * Draws the current screen and the soft keys while running. In the pause states it draws a
     * black screen with texts 5 and 6. In state 2 it also completes the resume, so resuming takes
     * effect on the first paint after a key.
     */
    public final void paint(final Graphics g) {
        if (pauseState <= 0) {
            if (inGame) {
                drawGame(g);
            }
            else {
                drawTitle(g);
            }
            drawSoftKeys(g);
        }
        else {
            g.setColor(0);
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
            g.setColor(0xffffff);
            g.setFont(menuFont);
            // The two lines sit one and a half line heights above and below the screen centre.
            final int i = menuFont.getHeight();
            g.drawString(str(5), 88, 110 - i - (i / 2), 17);
            g.drawString(str(6), 88, 110 + i + (i / 2), 17);
            if (pauseState <= 1) {
                return;
            }
            resumeMillis = System.currentTimeMillis();
            pauseState = 0;
            pausedMillis = System.currentTimeMillis() - pauseStartMillis;
            pauseStartMillis = 0L;
            // The language screen's soft keys come from setLabels, not setSoftKeys, so they are
            // rebuilt from the selected language.
            if (screen == 2) {
                setLabels(selectedOption);
                return;
            }
            restorePauseSoftKeys();
        }
    }

    /**
     * Pauses when the canvas is hidden. It records the pause start, drops input, saves and hides
     * the soft keys, and stops sound. In a game it also queues the settings popup, so play stays
     * held after resume. Nothing happens during exit, before the first frame or within the first
     * four frames.
     */
    public final void hideNotify() {
        if (exitRequested || pauseState < 0) {
            return;
        }
        if (pauseState == 0 && frameCount > 4L) {
            pauseState = 1;
            pauseStartMillis = System.currentTimeMillis();
            clearInput();
            savePauseSoftKeys();
            soundPlayer.stop();
            if (inGame) {
                showPopup(0, "");
            }
        }
    }

    /**
     * Per-frame logic for screens outside a game. Most screens fall to updateMenu, which handles
     * the generic menus.
     */
    private void updateTitle() {
        switch (screen) {
            case 0:
                // Screen 0 only starts the intro splash.
                gotoScreen(190);
                return;
            case 1:
                if (keysPressed > 0) {
                    gotoScreen(4);
                    return;
                }
                break;
            case 2: {
                boolean moved = false;

                // 0x21020 is the left soft key or star, fire, or key 5, as mapped by keyToFlag.
                // The chosen row becomes localePref, and screen 200 loads its strings.
                if ((keysPressed & 0x21020) != 0) {
                    localePref = selectedOption;
                    setLabels(-1);
                    gotoScreen(200);
                    return;
                }

                // The right soft key or pound leaves through the exit splash.
                if ((keysPressed & 0x40000) != 0) {
                    gotoScreen(191);
                    return;
                }

                // Down or key 8, and up or key 2, move through the language list and wrap around
                // at its ends.
                if ((keysPressed & 0x8100) != 0) {
                    if (selectedOption < optionCount - 1) {
                        ++selectedOption;
                    }
                    else {
                        selectedOption = 0;
                    }
                    moved = true;
                }

                if ((keysPressed & 0x2004) != 0) {
                    if (selectedOption > 0) {
                        --selectedOption;
                    }
                    else {
                        selectedOption = optionCount - 1;
                    }
                    moved = true;
                }

                if (moved) {
                    setLabels(selectedOption);
                    return;
                }
                break;
            }
            case 3:
                // Step 1 shows image 0 for two seconds. Time spent paused is added to splashStart
                // so it does not count, and a select key ends the wait by zeroing splashStart.
                if (subState == 1) {
                    if (pausedMillis != 0L) {
                        splashStart += pausedMillis;
                        pausedMillis = 0L;
                    }
                    if ((keysPressed & 0x21020) > 0) {
                        splashStart = 0L;
                    }
                    if (System.currentTimeMillis() - splashStart < 2000L) {
                        return;
                    }
                }
                // One loading step runs per frame; progressValue, from 0 to 256, drives the
                // progress bar.
                subState = scriptRunner.runNext();
                progressValue = scriptRunner.getProgress();
                // A negative step ends loading: sounds and menus are set up and the main menu
                // opens.
                if (subState < 0) {
                    scriptRunner = null;
                    soundPlayer.loadSounds();
                    System.gc();
                    soundPlayer.playMusic(0);
                    initMenus();
                    gotoScreen(4);
                    return;
                }
                break;
            case 137:
                updatePrompt();
                // falls through to the menu handling
            default:
                updateMenu();
                break;
            case 142: {
                final int target;
                // updateNameEntry returns the soft-key target, or 0 while editing continues.
                if ((target = updateNameEntry()) > 0) {
                    gotoScreen(target);
                    return;
                }
                break;
            }
            case 190:
                // After the intro splash the splash images are freed, a loader is created and the
                // language screen opens.
                if (isTimeUp()) {
                    freeSplashImages();
                    scriptRunner = new ScriptRunner();
                    subState = 0;
                    progressValue = 0;
                    gotoScreen(2);
                    return;
                }
                break;
            case 191:
                if (isTimeUp()) {
                    exitRequested = true;
                    return;
                }
                break;
        }
    }

    /**
     * Moves to the screen chosen by readSelection. For menus numbered below 19 it first remembers
     * the selected row, so showNextOptions can restore it on return.
     */
    private void updateMenu() {
        final int i;
        if ((i = readSelection()) > 0) {
            if (screen < 19) {
                screenSelections[screen] = getSelected();
            }
            gotoScreen(i);
        }
    }

    /**
     * Builds screen n, or acts on it and redirects. Menus set the title, soft keys and their
     * targets with setupMenu, then add options or text and call layoutOptions or showNextOptions.
     * Input is cleared first, so the key that chose this screen does nothing on it. A screen
     * number with no case here only sets the number and clears input.
     */
    private void gotoScreen(final int n) {
        screen = n;
        clearInput();
        switch (screen) {
            case 2: {
                localePref = -1;
                if (localePref >= 0 && localePref < 32768) {
                    gotoScreen(200);
                    return;
                }
                optionCount = menuStrings[0].length;
                for (int i = 0; i < optionCount; ++i) {
                    optionLabels[i] = menuStrings[0][i];
                }
                bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                selectedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                lineHeight = bodyFont.getHeight();
                smallLineHeight = selectedFont.getHeight();
                // The language list uses platform fonts. spare is the height left after the rows
                // and one small line, rowGap is at most one line, and margin centres the block.
                // With lineHeight 20, smallLineHeight 15 and six languages, spare is 85, rowGap 12
                // and margin 12.
                final int spare = 220 - smallLineHeight - optionCount * lineHeight;
                rowGap = Math.min(spare / (optionCount + 1), lineHeight);
                margin = (spare - rowGap * (optionCount - 1)) / 2;
                setLabels(0);
                return;
            }
            case 4:
                tableUpgrade = 0;
                images[43] = null;
                // setupMenu arguments are the title text id, the left and right soft-key labels,
                // and the screens those soft keys lead to. Each addOption gives a label and the
                // screen selecting it leads to, and the setHelp that follows attaches a help text
                // id.
                setupMenu(33, 1, 5, 0, 10);
                addOptionId(34, 5);
                setHelp(177);
                addOptionId(35, 6);
                setHelp(178);
                addOptionId(36, 7);
                setHelp(179);
                addOptionId(37, 8);
                setHelp(180);
                addOptionIdWithArg(68, 9, 0);
                setHelp(213);
                showNextOptions();
                return;
            case 5:
                tableUpgrade = 0;
                seatCount = 6;
                // A slot with a saved tournament only offers to resume it (134) or to drop it and
                // return here (136). The title shows text 41 for types below 4 and text 42
                // otherwise.
                if (currentSlot.savedType > 0) {
                    pendingType = currentSlot.savedType;
                    gameType = currentSlot.savedGameType;
                    pendingLabelCode = 41;
                    if (pendingType >= 4) {
                        pendingLabelCode = 42;
                    }
                    setupMenu(pendingLabelCode, 1, 2, 0, 4);
                    addOptionIdWithArg(78, 134, 0);
                    setHelp(222);
                    addOptionIdWithArg(80, 136, 0);
                    setHelp(224);
                    layoutOptions();
                    return;
                }
                // With no cash left, screen 138 opens instead of the game list.
                if (currentSlot.cash == 0) {
                    gotoScreen(138);
                    return;
                }
                setupMenu(34, 1, 2, 0, 4);
                addOptionId(39, 11);
                setHelp(183);
                addOptionId(40, 12);
                setHelp(184);
                addOptionId(41, 13);
                setHelp(185);
                addOptionId(42, 14);
                setHelp(186);
                showNextOptions();
                return;
            case 6:
                setupMenu(35, 1, 2, 0, 4);
                addOptionId(43, 140);
                setHelp(200);
                addOptionId(44, 16);
                setHelp(201);
                addOptionId(45, 150);
                setHelp(202);
                showNextOptions();
                return;
            case 7:
                setupMenu(36, 7, 2, 0, 4);
                // Each toggle leads to screen 170 with the setting index as its arg. The right
                // column shows text 60 or 61 from settingTextId.
                addOptionIdWithArg(54, 170, 0);
                setOptionValues(null, str(settingTextId(0)));
                setHelp(207);
                addOptionIdWithArg(55, 170, 1);
                setOptionValues(null, str(settingTextId(1)));
                setHelp(208);
                addOptionIdWithArg(56, 170, 2);
                setOptionValues(null, str(settingTextId(2)));
                setHelp(209);
                addOptionIdWithArg(57, 170, 4);
                setOptionValues(null, str(settingTextId(4)));
                setHelp(210);
                showNextOptions();
                return;
            case 8:
                setupMenu(37, 1, 2, 0, 4);
                addOptionIdWithArg(66, 17, 0);
                setHelp(211);
                addOptionIdWithArg(67, 18, 0);
                setHelp(212);
                showNextOptions();
                return;
            case 9:
                setupMenu(68, 0, 2, 0, 4);
                addText("AcmePoker7CardStud\n");
                addText(versionText + "\n\n");
                addTextId(91);
                addTextId(90);
                layoutOptions();
                return;
            case 10:
                // Exit confirmation: the left key saves and leaves through 199, and the right key
                // returns to the main menu.
                setupMenu(38, 3, 4, 199, 4);
                addTextId(62);
                layoutOptions();
                return;
            case 11:
                setupMenu(39, 1, 2, 0, 5);
                // Target 0 makes this a heading row that the cursor skips.
                addOptionId(63, 0);
                // The option arg is the stake level that is passed on to screen 15 and read there
                // with getSelectedArg.
                addOptionWithArg(formatMoney(2) + " - " + formatMoney(4), 15, 0);
                setHelp(187);
                addOptionWithArg(formatMoney(10) + " - " + formatMoney(20), 15, 1);
                setHelp(187);
                addOptionWithArg(formatMoney(20) + " - " + formatMoney(40), 15, 2);
                setHelp(187);
                showNextOptions();
                return;
            case 12:
                pendingType = 0;
                pendingLabelCode = 40;
                // The options pass gameType 3 to 5 to screen 121, which turns it into a buy-in.
                tableLogo = 28;
                setupMenu(40, 1, 2, 0, 5);
                addOptionId(64, 0);
                addOptionWithArg(formatMoney(80), 121, 3);
                setHelp(188);
                addOptionWithArg(formatMoney(200), 121, 4);
                setHelp(189);
                addOptionWithArg(formatMoney(400), 121, 5);
                setHelp(190);
                showNextOptions();
                return;
            case 13:
                pendingType = 1;
                pendingLabelCode = 41;
                tableLogo = 29;
                setupMenu(41, 1, 2, 0, 5);
                addOptionId(64, 0);
                addOptionWithArg(formatMoney(50), 121, 6);
                setHelp(191);
                addOptionWithArg(formatMoney(150), 121, 7);
                setHelp(192);
                addOptionWithArg(formatMoney(300), 121, 8);
                setHelp(193);
                showNextOptions();
                return;
            case 14:
                // This tournament requires at least 10000 cash, deducts 2000, and starts without a
                // confirmation menu. With less cash, screen 139 opens.
                gameType = 9;
                pendingType = 4;
                pendingLabelCode = 42;
                tableLogo = 27;
                betAmount = 2000;
                if (currentSlot.cash < 10000) {
                    gotoScreen(139);
                    return;
                }
                currentSlot.cash -= betAmount;
                // stat 2 counts tournaments entered and is the divisor for the place percentages
                // on screen 151.
                currentSlot.addStat(2, 1);
                startGame();
                return;
            case 15:
                gameType = getSelectedArg();
                tableLogo = 0;
                setupMenu(65, 1, 2, 0, 11);
                // Lists player counts 5 down to 1. The arg i + 1 becomes seatCount.
                for (int i = 5; i > 0; --i) {
                    addOptionWithArg("" + i, 20, i + 1);
                    setHelp(194 + i - 1);
                }
                showNextOptions();
                return;
            case 16:
                setupMenu(44, 1, 2, 0, 6);
                addOptionId(46, 146);
                setHelp(205);
                addOptionId(47, 143);
                setHelp(206);
                addOptionId(48, 145);
                setHelp(204);
                showNextOptions();
                return;
            case 17:
                setupMenu(66, 1, 2, 0, 8);
                addOptionIdWithArg(70, 160, 0);
                setHelp(214);
                addOptionIdWithArg(71, 161, 0);
                setHelp(215);
                addOptionIdWithArg(72, 162, 0);
                setHelp(216);
                addOptionIdWithArg(77, 167, 0);
                setHelp(221);
                showNextOptions();
                return;
            case 18:
                setupMenu(67, 1, 2, 0, 8);
                addOptionIdWithArg(73, 163, 0);
                setHelp(217);
                addOptionIdWithArg(74, 165, 0);
                setHelp(219);
                addOptionIdWithArg(75, 166, 0);
                setHelp(220);
                addOptionIdWithArg(76, 168, 0);
                showNextOptions();
                return;
            case 20:
                seatCount = getSelectedArg();
                soundPlayer.stop();
                startGame();
                return;
            case 121:
                // The option arg chooses the buy-in: 3, 4 and 5 cost 80, 200 and 400, and 6, 7 and
                // 8 cost 50, 150 and 300. With too little cash, screen 133 shows text 125 with the
                // cost.
                gameType = getSelectedArg();
                switch (gameType) {
                    case 3:
                        betAmount = 80;
                        break;
                    case 4:
                        betAmount = 200;
                        break;
                    case 5:
                        betAmount = 400;
                        break;
                    case 6:
                        betAmount = 50;
                        break;
                    case 7:
                        betAmount = 150;
                        break;
                    case 8:
                        betAmount = 300;
                        break;
                    default:
                        break;
                }
                if (currentSlot.cash < betAmount) {
                    gotoScreen(133);
                    return;
                }
                currentSlot.cash -= betAmount;
                currentSlot.addStat(2, 1);
                startGame();
                return;
            case 130:
            case 131: {
                int next = 4;
                // A table upgrade first opens the bonus screen 137, which shows the result text in
                // its place.
                if (tableUpgrade > 0) {
                    gotoScreen(137);
                    return;
                }
                // When finishGame has set a follow-on tournament, the left key leads to 132 to
                // offer it; otherwise it returns to the main menu.
                if (pendingType > 0) {
                    next = 132;
                }
                setupMenu(pendingLabelCode, 6, 0, next, 0);
                addText(pendingMessage);
                layoutOptions();
                return;
            }
            case 132:
                setupMenu(pendingLabelCode, 1, 2, 0, 131);
                // 134 starts the offered tournament now; 135 stores it in the slot so screen 5 can
                // resume it later.
                addOptionIdWithArg(78, 134, 0);
                setHelp(222);
                addOptionIdWithArg(79, 135, 0);
                setHelp(223);
                layoutOptions();
                return;
            case 133: {
                final String s = formatText(125, betAmount, 0);
                setupMenu(pendingLabelCode, 0, 2, 0, 5);
                addText(s);
                layoutOptions();
                return;
            }
            case 134:
                currentSlot.savedType = 0;
                currentSlot.savedGameType = 0;
                startGame();
                return;
            case 135:
                // gameType and pendingType are kept in the slot and saved, and screen 5 restores
                // them.
                currentSlot.savedType = pendingType;
                currentSlot.savedGameType = gameType;
                pendingType = 0;
                saveRecord();
                gotoScreen(4);
                break;
            case 136:
                currentSlot.savedType = 0;
                currentSlot.savedGameType = 0;
                gotoScreen(5);
                return;
            case 137:
                soundPlayer.play(10);
                // A higher level is stored and its images are loaded at once; a lower or equal one
                // changes nothing. Level 3 also loads image 43, which drawMenu shows under the
                // banner.
                if (tableUpgrade > currentSlot.tableLevel) {
                    currentSlot.tableLevel = tableUpgrade;
                    applyTableLevel(true);
                    saveRecord();
                }
                if (tableUpgrade == 3) {
                    if (scriptRunner == null) {
                        scriptRunner = new ScriptRunner();
                    }
                    scriptRunner.loadImage(43);
                    scriptRunner = null;
                }
                // The banner stays in state 2 while tableUpgrade is set. It holds until the left
                // key leaves to screen 4, which clears tableUpgrade.
                promptText = str(98);
                promptWidth = menuFontNormal.stringWidth(promptText);
                promptSubText = "";
                promptState = 1;
                promptTimer = 500;
                promptY = 35;
                promptShown = true;
                setupMenuTitled("", 6, 0, 4, 0);
                addText(pendingMessage);
                layoutOptions();
                return;
            case 138:
                showTextPage(34, 124, 4);
                return;
            case 139:
                showTextPage(pendingLabelCode, 126, 5);
                return;
            case 140:
                setupMenu(43, 1, 2, 0, 6);
                // One row per slot, showing its cash. The arg is the slot index, and the current
                // slot starts selected.
                for (int i = 0; i < 3; ++i) {
                    addOptionWithArg(slots[i].name, 141, i);
                    setOptionValues(null, formatMoney(slots[i].cash));
                    setHelp(200);
                }
                selectOption(selectedSlot);
                layoutOptions();
                return;
            case 141:
                // getSelected equals the arg here because the rows were added in slot order.
                selectedSlot = getSelected();
                currentSlot = slots[selectedSlot];
                saveRecord();
                applyTableLevel(true);
                gotoScreen(6);
                return;
            case 142:
                setupMenu(46, 6, 2, 16, 16);
                // Creating a player replaces the slot with a fresh one at once, before the name is
                // entered; the edit starts from the default name.
                slots[selectedSlot] = null;
                slots[selectedSlot] = new Player(str(53) + (selectedSlot + 1), 500);
                currentSlot = slots[selectedSlot];
                applyTableLevel(true);
                startNameEdit();
                layoutOptions();
                return;
            case 143:
                setupMenu(47, 3, 4, 144, 16);
                addTextId(49);
                layoutOptions();
                return;
            case 144:
                slots[selectedSlot] = null;
                slots[selectedSlot] = new Player(str(53) + (selectedSlot + 1), 500);
                currentSlot = slots[selectedSlot];
                applyTableLevel(true);
                saveRecord();
                gotoScreen(16);
                return;
            case 145:
                setupMenu(48, 0, 2, 0, 16);
                // Below 50 cash the slot is topped up to 500, and the amount added goes into stat
                // 10: a slot with 20 cash gets 480. Otherwise text 52 is shown with the 50 limit.
                if (currentSlot.cash < 50) {
                    final int added = 500 - currentSlot.cash;
                    currentSlot.cash = 500;
                    currentSlot.addStat(10, added);
                    saveRecord();
                    addText(formatText(51, 500, 0));
                }
                else {
                    addText(formatText(52, 50, 0));
                }
                layoutOptions();
                return;
            case 146:
                setupMenu(46, 3, 4, 142, 16);
                addTextId(50);
                layoutOptions();
                return;
            case 150:
                // The statistics pages chain with the left key (150 to 151 to 152 to 153) and go
                // back with the right key.
                setupMenu(143, 10, 2, 151, 6);
                setStatsStyle();
                addOptionId(144, 0);
                setOptionValues("", "" + currentSlot.name);
                addOptionId(145, 0);
                setOptionValues("", formatMoney(currentSlot.cash));
                addOptionId(146, 0);
                setOptionValues("", "" + currentSlot.stats[1]);
                layoutOptions();
                return;
            case 151:
                setupMenu(147, 10, 2, 152, 150);
                setStatsStyle();
                addOptionId(148, 0);
                setOptionValues("", formatMoney(currentSlot.stats[3]));
                addOptionId(149, 0);
                setOptionValues("", "" + currentSlot.stats[2]);
                for (int place = 0; place < 6; ++place) {
                    final int count = currentSlot.placeCounts[place];
                    int games;
                    // The divisor is at least 1, so a slot with no games shows 0%. Three places
                    // out of 8 games show 37%.
                    if ((games = currentSlot.stats[2]) == 0) {
                        games = 1;
                    }
                    final int percent = count * 100 / games;
                    addOption(str(128 + place) + str(150), 0);
                    setOptionValues("" + count, "" + percent + "%");
                }
                layoutOptions();
                return;
            case 152: {
                setupMenu(151, 10, 2, 153, 151);
                setStatsStyle();
                final int folds = currentSlot.stats[6];
                final int losses = currentSlot.stats[7];
                final int wins = currentSlot.stats[8];
                final int total = currentSlot.stats[4];
                final int splits = currentSlot.stats[5];
                int foldPercent = 0;
                int lossPercent = 0;
                int winPercent = 0;
                int splitPercent = 0;
                if (total > 0) {
                    // rounded percentage
                    foldPercent = (folds * 1600 / total + 8) / 16;
                    lossPercent = (losses * 1600 / total + 8) / 16;
                    winPercent = (wins * 1600 / total + 8) / 16;
                    splitPercent = (splits * 1600 / total + 8) / 16;
                }
                addOptionId(152, 0);
                setOptionValues("", foldPercent + "%");
                addOptionId(153, 0);
                setOptionValues("", lossPercent + "%");
                addOptionId(154, 0);
                setOptionValues("", winPercent + "%");
                addOptionId(155, 0);
                setOptionValues("", splitPercent + "%");
                addOptionId(156, 0);
                setOptionValues("", formatMoney(currentSlot.stats[9]));
                addOptionId(157, 0);
                setOptionValues("", formatMoney(currentSlot.stats[0]));
                System.out.println("FormatCash " + currentSlot.stats[9] + " [" + formatMoney(currentSlot.stats[9]) + "]");
                layoutOptions();
                return;
            }
            case 153:
                setupMenu(158, 6, 2, 6, 152);
                setStatsStyle();
                addOptionId(159, 0);
                setOptionValues(str(160), str(161));
                // Nine hand kinds, each shown with its count and its wins from the slot.
                for (int hand = 0; hand < 9; ++hand) {
                    addOptionId(134 + hand, 0);
                    setOptionValues("" + currentSlot.handCounts[hand], "" + currentSlot.handWins[hand]);
                }
                layoutOptions();
                return;
            case 160:
                showTextPage(70, 81, 17);
                return;
            case 161:
                showTextPage(71, 82, 17);
                return;
            case 162:
                showTextPage(72, 83, 17);
                return;
            case 163:
                showTextPage(73, 84, 18);
                return;
            case 165:
                showTextPage(74, 85, 18);
                return;
            case 166:
                showTextPage(75, 86, 18);
                return;
            case 167:
                showTextPage(77, 87, 17);
                return;
            case 168:
                showTextPage(76, 88, 18);
                return;
            case 170: {
                final int setting = getSelectedArg();
                // Stored values are 0 or 1, so XOR 1 flips them. Sound follows the new value at
                // once, and the menu is rebuilt to show it.
                settings[setting] ^= 1;
                if (setting == 0) {
                    soundPlayer.setEnabled(isSettingOn(0));
                }
                saveRecord();
                gotoScreen(7);
                return;
            }
            case 191:
                // The exit path frees every image before showing the exit splash.
                for (int i = 0; i < 48; ++i) {
                    images[i] = null;
                }
                System.gc();
                // falls through to the splash setup
            case 190:
                // Splash screens hide the soft keys. isTimeUp then counts from the time
                // loadSplashImages records.
                setSoftKeys(0, 0);
                loadSplashImages();
                return;
            case 199:
                saveRecord();
                gotoScreen(191);
                soundPlayer.play(10);
                return;
            case 200:
                // The language file must load before initGame, which reads texts 162 onward.
                loadBabble("/language", null, localePref);
                initGame();
                gotoScreen(3);
                return;
            default:
                break;
        }
    }

    /**
     * Shows a plain text page whose right soft key returns to screen back.
     */
    private void showTextPage(final int titleId, final int textId, final int back) {
        setupMenu(titleId, 0, 2, 0, back);
        addTextId(textId);
        layoutOptions();
    }

    /**
     * Starts a game with the chosen seat count, game type and tournament type. The slot is saved
     * first. Cash games (types below 3) take the slot's cash as their stake, and the others pass
     * -1. Table state is reset and one update runs at once with input cleared.
     */
    private void startGame() {
        // Clears the menu model and leaves only the right soft key, code 8, showing during play.
        setupMenuTitled(null, 0, 8, 0, 4);
        saveRecord();
        final int cash = gameType < 3 ? currentSlot.cash : -1;
        game = Game.create(seatCount, gameType, pendingType, 0, cash, currentSlot.name);
        if (isSettingOn(4)) {
            game.options |= 8;
        }
        inGame = true;
        gotoScreen(123);
        clearInput();
        System.gc();
        actionMenuState = 0;
        showResults = false;
        roundStart = true;
        popupState = 0;
        updateCardGame();
    }

    /**
     * Ends a game. It settles cash or a tournament placing into the slot, adds the game's hand
     * statistics and saves. It then leaves to screen 130 after a settled placing, or to the main
     * menu otherwise. Only result 2 settles a placing; any other value, such as the 999 used when
     * quitting, pays nothing.
     */
    private void finishGame(final int result) {
        int nextScreen = 4;
        int newType = 0;
        switch (gameType) {
            case 0:
            case 1:
            case 2:
                game.settleCash();
                currentSlot.cash = game.seats[0].chips;
                currentSlot.recordStat(0, currentSlot.cash);
                currentSlot.recordStat(9, game.seats[0].biggestPot);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                short prize = 0;
                tableUpgrade = 0;
                if (result == 2) {
                    nextScreen = 130;
                    game.settleTournament();
                    finishPlace = game.seats[0].finishPlace - 1;
                    // Prizes are paid and places counted only for types 0, 3 and 6; a place beyond
                    // the end of the prize table pays 0.
                    if (pendingType == 0 || pendingType == 3 || pendingType == 6) {
                        final short[] prizes = GameRules.PRIZES[gameType];
                        if (finishPlace < prizes.length) {
                            prize = prizes[finishPlace];
                        }
                        currentSlot.cash += prize;
                        currentSlot.recordStat(0, currentSlot.cash);
                        currentSlot.placeCounts[finishPlace]++;
                    }
                    // A placing can award a table upgrade (tableUpgrade) or lead on to a next
                    // tournament (newType), and that choice depends on the tournament type.
                    switch (finishPlace) {
                        case 0:
                            resultMessageId = firstPlaceMessages[pendingType];
                            switch (pendingType) {
                                case 0:
                                    tableUpgrade = 1;
                                    break;
                                case 1:
                                case 2:
                                    newType = 3;
                                    break;
                                case 3:
                                    tableUpgrade = 2;
                                    break;
                                case 4:
                                case 5:
                                    newType = 6;
                                    break;
                                case 6:
                                    tableUpgrade = 3;
                                    currentSlot.addStat(1, 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            resultMessageId = secondPlaceMessages[pendingType];
                            switch (pendingType) {
                                case 1:
                                    newType = 2;
                                    break;
                                case 4:
                                    newType = 5;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            resultMessageId = thirdPlaceMessages[pendingType];
                            break;
                        default:
                            resultMessageId = otherPlaceMessages[pendingType];
                            break;
                    }
                    pendingType = newType;
                    pendingMessage = null;
                    if (resultMessageId > 0) {
                        // The message gets the prize after its '$' and the place text 128 +
                        // finishPlace in place of its '#'.
                        pendingMessage = formatText(resultMessageId, prize, 128 + finishPlace);
                    }
                }
                currentSlot.addStat(3, prize);
                break;
            }
            default:
                break;
        }
        final Loader seat = game.seats[0];
        currentSlot.recordStat(0, seat.bestChips);
        int hands = game.handCount;
        final int folds = seat.foldedHands;
        final int losses = seat.lostHands;
        final int wins = seat.wonHands;
        // Hands played but not folded form the fourth category, which stat 5 stores and page 152
        // shows as the last percentage.
        final int others = seat.playedHands - seat.foldedHands;
        final int sum = folds + losses + wins + others;
        // The stored hand total is the sum of the four categories, so the four percentages on
        // screen 152 share one denominator.
        if (hands != sum) {
            hands = sum;
        }
        currentSlot.addStat(4, hands);
        currentSlot.addStat(5, others);
        currentSlot.addStat(6, folds);
        currentSlot.addStat(7, losses);
        currentSlot.addStat(8, wins);
        for (int i = 0; i < 9; i++) {
            currentSlot.handCounts[i] += seat.handCounts[i];
            currentSlot.handWins[i] += seat.handWins[i];
        }
        game = null;
        saveRecord();
        System.gc();
        inGame = false;
        if (nextScreen >= 0) {
            gotoScreen(nextScreen);
        }
    }

    // replaces the first '$' with the amount and the first '#' with the given text
    private String formatText(final int textId, final int amount, final int insertId) {
        String s;
        int indexOf;
        if ((indexOf = (s = str(textId)).indexOf('$')) >= 0) {
            // The '$' itself is kept and the amount is placed right after it, so 'won $ today'
            // with 300 becomes 'won $300 today'. The '#' is removed and the inserted text takes
            // its place.
            String s1 = s.substring(0, indexOf + 1) + amount;
            if (indexOf < s.length() - 1) {
                s1 = s1 + s.substring(indexOf + 1);
            }
            s = s1;
        }
        int indexOf1;
        if ((indexOf1 = s.indexOf('#')) >= 0) {
            String s1 = s.substring(0, indexOf1) + str(insertId);
            if (indexOf1 < s.length() - 1) {
                s1 = s1 + s.substring(indexOf1 + 1);
            }
            s = s1;
        }
        return s;
    }

    /**
     * Formats cash with a leading '$'. Up to six digits print in full, so 250000 gives $250000.
     * Longer values keep the leading digits, a point, digits up to the fourth, and a suffix:
     * 1234567 gives $1.234m, 12345678 gives $12.34m and 1234567890 gives $1.234b.
     */
    private static String formatMoney(final int amount) {
        String s;
        int length;
        if ((length = (s = "" + amount).length()) <= 6) {
            return "$" + s;
        }
        int digits;
        int suffix;
        if (length < 7) {
            digits = length - 3;
            suffix = 'k';
        } else if (length < 10) {
            digits = length - 6;
            suffix = 'm';
        } else {
            digits = length - 9;
            suffix = 'b';
        }
        return "$" + s.substring(0, digits) + "." + s.substring(digits, 4) + (char) suffix;
    }

    /**
     * Paints the screens outside a game. The splash, language list, loading steps and name entry
     * have their own drawing; every other screen is a menu drawn over the moving background.
     */
    private void drawTitle(final Graphics g) {
        switch (screen) {
            case 0:
                return;
            case 1:
                drawLoading(g, true);
                return;
            case 2:
                drawLanguageMenu(g);
                return;
            case 3:
                switch (subState) {
                    case 1: {
                        g.setClip(0, 0, 176, 220);
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 176, 220);
                        Image image;
                        if ((image = images[0]) != null) {
                            // Subtraction binds before the shift, so this centres the image at
                            // (220 - height) / 2.
                            final int y = 220 - image.getHeight() >> 1;
                            g.drawImage(image, 176 - image.getWidth() >> 1, y, 20);
                        }
                        break;
                    }
                    case 2:
                        drawLoading(g, false);
                        break;
                    default:
                        break;
                }
                return;
            case 142:
                drawBackground(g);
                drawNameEntry(g, true);
                return;
            case 190:
                drawSplash(g, true);
                return;
            case 191:
                drawSplash(g, false);
                return;
            default:
                drawBackground(g);
                drawMenu(g);
                return;
        }
    }

    /**
     * Loads the two splash images and starts the splash clock. A failed load is ignored.
     */
    private void loadSplashImages() {
        try {
            logoImage = Image.createImage("/mf0.png");
            casinoImage = Image.createImage("/casino.png");
        } catch (IOException e) {
        }
        splashStart = System.currentTimeMillis();
        pausedMillis = 0L;
    }

    private void freeSplashImages() {
        logoImage = null;
        casinoImage = null;
        System.gc();
    }

    /**
     * Pause time is added to splashStart so paused time does not count; a 3000 ms pause moves the
     * deadline 3000 ms later. drawSplash sets splashDuration when it first paints the splash.
     */
    private boolean isTimeUp() {
        if (pausedMillis != 0L) {
            splashStart += pausedMillis;
            pausedMillis = 0L;
        }
        if (System.currentTimeMillis() - splashStart > splashDuration) {
            return true;
        }
        return false;
    }

    /**
     * Draws the logo and animates the second image by the time since splashStart. The intro slides
     * its top 34 rows in from the right during the first 2000 ms behind a 38-pixel window. It then
     * draws a thin band that opens from the centre until 3500 ms, and then shows the full 42 rows.
     * The outro shows the top rows with fixed texts. Each branch sets splashDuration, 4500 or 4000
     * ms, for isTimeUp.
     */
    private void drawSplash(final Graphics g, final boolean intro) {
        final int top = 220 - casinoImage.getHeight() >> 1;
        final int left = 176 - casinoImage.getWidth() >> 1;
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        if (getHeight() <= 220 && getWidth() <= 176) {
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
        } else {
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.fillRect(0, 0, 176, 220);
        g.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 220 - logoImage.getHeight() >> 1, 20);
        if (pausedMillis != 0L) {
            splashStart += pausedMillis;
            pausedMillis = 0L;
        }
        final int elapsed = (int) (System.currentTimeMillis() - splashStart);
        if (intro) {
            splashDuration = 4500;
            final int logoWidth = casinoImage.getWidth() - 9;
            if (elapsed >= 2000) {
                if (elapsed < 3500) {
                    g.setClip(left, top, logoWidth, 34);
                    g.drawImage(casinoImage, left, top, 20);
                    // half grows from 0 to 88 over 1500 ms. At 2750 ms it is 44, so the band spans
                    // x 44 to 132.
                    final int half = 88 * (elapsed - 2000) / 1500;
                    g.setClip(88 - half - 1, top + 34, half * 2 + 2, 8);
                    g.drawImage(casinoImage, left, top, 20);
                    g.setColor(0xffffff);
                    g.drawRect(88 - half, top + 34, 1, 8);
                    g.drawRect(88 + half, top + 34, 1, 8);
                    return;
                }
                g.setClip(left, top, 176, 42);
                g.drawImage(casinoImage, left, top, 20);
                return;
            }
            int x;
            int right;
            // x runs from 176 at 0 ms to left at 2000 ms; with left at 20, x is 98 at 1000 ms.
            // Behind the moving window, the columns already passed are drawn from the image at its
            // final place.
            if ((right = (x = 176 - (176 - left) * elapsed / 2000) + 38) > 176) {
                right = 176;
            }
            g.setClip(x, top, right - x, 34);
            g.drawImage(casinoImage, x, top, 20);
            final int trailX = x + 38;
            final int endX = left + logoWidth;
            if (trailX < endX) {
                g.setClip(trailX, top, endX - trailX, 34);
                g.drawImage(casinoImage, left, top, 20);
                return;
            }
        } else {
            splashDuration = 4000;
            g.setClip(left, top, 176, 34);
            g.drawImage(casinoImage, left, top, 20);
            g.setClip(0, 0, 176, 220);
            final Font font;
            final int height = (font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawString("www.acmegames.example/stud7", 88, 165, 17);
            g.drawString("\u00a9 2006", 88, 27 - (height + 1) / 2, 17);
            g.drawString("Acme Games, Inc.", 88, 27 + (height + 1) / 2, 17);
        }
    }

    /**
     * Image 16 sits a quarter of the spare height below the top. Text 6 blinks every 256 ms when
     * showPrompt is set.
     */
    private void drawLoading(final Graphics g, final boolean showPrompt) {
        Image image;
        if ((image = images[16]) != null) {
            final int y = 220 - image.getHeight() >> 2;
            g.drawImage(image, 176 - image.getWidth() >> 1, y, 20);
        }
        drawProgressBar(g);
        if (showPrompt && (totalMillis & 0x100L) != 0L) {
            textFont.drawString(g, str(6), 88, 209, 33);
        }
    }

    private void drawProgressBar(final Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(22, 212, 132, 5);
        g.setColor(180, 0, 0);
        g.drawRect(21, 211, 133, 6);
        // progressValue from 0 to 256 maps linearly to 0 to 130 pixels, so 128 fills 65.
        final int width = interpolate(0, 130, progressValue, 256, 0);
        g.setColor(213, 45, 50);
        g.fillRect(23, 213, width, 3);
    }

    private void drawBackground(final Graphics g) {
        g.setColor(0x064d70);
        g.fillRect(0, 0, 176, 220);
        drawBackgroundDecor(g);
    }

    /**
     * The header is the height of image 9 plus 2, at least 15, plus extra.
     */
    private static void setHeaderHeight(final int extra) {
        headerHeight = Math.max(images[9].getHeight() + 2, 15) + extra;
    }

    /**
     * Sets the menu metrics after loading. The body fonts are large when seven large lines fit
     * below the header, otherwise medium. The row heights come from the bitmap fonts, so those
     * fonts must exist by now. It also clears all remembered selections and marks resources as
     * loaded for drawSoftKeys.
     */
    private void initMenus() {
        final Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final Font medium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        final Font large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        setHeaderHeight(0);
        sideMargin = 5;
        if ((220 - headerHeight) / large.getHeight() >= 7) {
            bodyFont = large;
            selectedFont = medium;
        } else {
            bodyFont = medium;
            selectedFont = small;
        }
        lineHeight = menuFontNormal.getLineHeight();
        smallLineHeight = textFont.getLineHeight() + 1;
        versionText = "v: 1.3.4";
        for (int i = 0; i < 19; i++) {
            screenSelections[i] = 0;
        }
        resourcesLoaded = true;
    }

    private void setupMenu(final int titleId, final int left, final int right, final int leftNext, final int rightNext) {
        setupMenuTitled(str(titleId), left, right, leftNext, rightNext);
    }

    /**
     * Starts a fresh menu with the given title (null draws no title bar), the soft key codes and
     * their target screens. It also resets the wrap width and anchors that popups may have
     * changed.
     */
    private void setupMenuTitled(final String title, final int left, final int right, final int leftNext, final int rightNext) {
        clearMenu();
        menuTitle = title;
        setSoftKeys(left, right);
        leftTarget = leftNext;
        rightTarget = rightNext;
        textWrapWidth = 176 - 2 * sideMargin;
        optionAnchor = 20;
        textAnchor = 20;
        valueAnchor = 24;
        centerAnchor = 17;
        column2X = 132;
        column3X = 176 - sideMargin;
    }

    /**
     * Empties the menu model. optionArgs are not cleared because each arg is written together with
     * its row.
     */
    private void clearMenu() {
        setHeaderHeight(0);
        optionCount = 0;
        layoutDone = false;
        statsStyle = false;
        scrollable = false;
        hasHelp = false;
        hideHeader = false;
        firstVisible = 0;
        selectedOption = -1;
        secondSelection = -1;
        firstSelectable = -1;
        lastSelectable = -1;
        leftTarget = 0;
        rightTarget = 0;
        for (int i = 0; i < 12; i++) {
            optionLabels[i] = null;
            optionColumn2[i] = null;
            optionColumn3[i] = null;
            optionHelp[i] = -1;
            optionTargets[i] = 0;
        }
        textLines.removeAllElements();
        System.gc();
    }

    private static void setStatsStyle() {
        statsStyle = true;
    }

    private void addOptionId(final int textId, final int target) {
        addOption(str(textId), target);
    }

    private void addOptionIdWithArg(final int textId, final int target, final int arg) {
        addOptionWithArg(str(textId), target, arg);
    }

    private void addOption(final String label, final int target) {
        addOptionWithArg(label, target, 0);
    }

    /**
     * Adds a row unless the menu already holds text or 12 rows. The first row with a positive
     * target becomes the selection, and lastSelectable follows the last such row. Rows with target
     * 0 are shown but skipped by the cursor.
     */
    private void addOptionWithArg(final String label, final int target, final int arg) {
        if (!textLines.isEmpty()) {
            return;
        }
        if (optionCount < 12) {
            optionLabels[optionCount] = label;
            optionTargets[optionCount] = target;
            optionArgs[optionCount] = arg;
            if (target > 0) {
                if (firstSelectable < 0) {
                    firstSelectable = optionCount;
                    selectedOption = optionCount;
                }
                lastSelectable = optionCount;
            }
            optionCount++;
        }
    }

    /**
     * Sets the middle and right texts of the most recently added row; null leaves a column
     * unchanged.
     */
    private static void setOptionValues(final String middle, final String right) {
        final int last = optionCount - 1;
        if (middle != null) {
            optionColumn2[last] = middle;
        }
        if (right != null) {
            optionColumn3[last] = right;
        }
    }

    /**
     * Attaches a help text id to the last added row; hasHelp makes layoutOptions reserve a bottom
     * line for the ticker.
     */
    private static void setHelp(final int helpId) {
        optionHelp[optionCount - 1] = helpId;
        hasHelp = true;
    }

    /**
     * Text is ignored once the menu has options.
     */
    private void addTextId(final int textId) {
        if (optionCount > 0) {
            return;
        }
        wrapText(str(textId));
    }

    private void addText(final String s) {
        if (optionCount > 0) {
            return;
        }
        wrapText(s);
    }

    /**
     * Restores the row remembered for this screen; every caller is a screen numbered below 19. A
     * remembered row that cannot be selected leaves the default selection.
     */
    private void showNextOptions() {
        selectOption(screenSelections[screen]);
        layoutOptions();
    }

    /**
     * Places the list between the header and the soft key bar. listTop starts half a small line
     * below the header, plus a line for the name and cash row unless it is hidden. listBottom is
     * 210 less half a line, less a line for help. The rows that fit are spread with a gap of at
     * most half a row and centred. With space 150, lineHeight 16 and four options, spare is 86,
     * rowGap 8 and margin 31.
     */
    private void layoutOptions() {
        listTop = headerHeight + (smallLineHeight >> 1);
        listBottom = 210 - (smallLineHeight >> 1);
        if (!hideHeader) {
            listTop += smallLineHeight;
        }
        if (hasHelp) {
            listBottom -= smallLineHeight;
        }
        if (!layoutDone) {
            final int space;
            visibleOptions = (space = listBottom - listTop) / lineHeight;
            visibleTextLines = space / smallLineHeight;
            int rows;
            int rowHeight;
            if (optionCount > 0) {
                listSize = optionCount;
                listPageSize = visibleOptions;
                rows = Math.min(optionCount, visibleOptions);
                rowHeight = lineHeight;
            } else {
                listSize = textLines.size();
                listPageSize = visibleTextLines;
                rows = Math.min(textLines.size(), visibleTextLines);
                rowHeight = smallLineHeight;
            }
            final int spare;
            rowGap = Math.min((spare = space - rows * rowHeight) / (rows + 1), (rowHeight + 1) / 2);
            margin = (spare - rowGap * (rows - 1)) / 2;
            listTop += margin;
            listHeight = rowGap * (rows - 1) + rows * rowHeight;
            scrollable = listSize > listPageSize;
            scrollArrows = 0;
            layoutDone = true;
        }
        updateHelpText();
        while (selectedOption > firstVisible + visibleOptions - 1) {
            firstVisible++;
        }
        moveCursor(1);
    }

    /**
     * Draws the menu. During a table upgrade the bonus banner replaces the title; otherwise the
     * title bar and a name and cash row are drawn. Then come the visible rows with the selected
     * one marked, a scroll bar on both edges when the list overflows, and the help ticker at the
     * bottom. It reads helpText, which layoutOptions sets.
     */
    private void drawMenu(final Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (tableUpgrade > 0) {
            if (tableUpgrade == 3 && images[43] != null) {
                g.drawImage(images[43], 88, 208, 33);
            }
            drawPrompt(g);
        } else {
            final int headerY = headerHeight;
            if (menuTitle != null) {
                g.drawImage(images[9], 0, 0, 20);
                drawText(g, menuTitle, sideMargin, -1, 20);
            }
            if (!hideHeader) {
                textFontHighlight.drawString(g, currentSlot.name, sideMargin, headerY, 20);
                textFontHighlight.drawString(g, formatMoney(currentSlot.cash), 176 - sideMargin - 1, headerY, 24);
            }
        }
        g.setClip(0, 0, 176, 220);
        int y = listTop;
        if (optionCount > 0) {
            int x = sideMargin;
            if (selectedOption >= 0) {
                g.drawImage(images[9], cursorX, cursorDrawY, 36);
                // Selectable menus indent labels by 13 pixels to leave room for the cursor.
                x = sideMargin + 13;
            }
            for (int i = firstVisible; i < firstVisible + visibleOptions && i < optionCount; i++) {
                BitmapFont font;
                if (statsStyle) {
                    font = textFont;
                } else if (i != selectedOption && i != secondSelection) {
                    font = menuFontNormal;
                } else {
                    font = menuFontSelected;
                }
                if (i == selectedOption) {
                    g.drawImage(images[cursorImage], 2, cursorY, 36);
                }
                font.drawString(g, optionLabels[i], x, y, optionAnchor);
                if (optionColumn2[i] != null) {
                    font.drawString(g, optionColumn2[i], column2X, y, valueAnchor);
                }
                if (optionColumn3[i] != null) {
                    font.drawString(g, optionColumn3[i], column3X, y, valueAnchor);
                }
                y += lineHeight + rowGap;
            }
        } else if (!textLines.isEmpty()) {
            for (int i = firstVisible; i < firstVisible + visibleTextLines && i < textLines.size(); i++) {
                textFont.drawString(g, (String) textLines.elementAt(i), sideMargin, y, textAnchor);
                y += smallLineHeight + rowGap;
            }
        }
        if (scrollable) {
            // Bar position and length are proportional. With 12 rows, a page of 6, listHeight 120
            // and firstVisible 3, the bar is 60 pixels long and starts 30 below listTop.
            final int barY = listTop + firstVisible * listHeight / listSize;
            final int barHeight = listPageSize * listHeight / listSize;
            g.setColor(0);
            g.fillRect(0, listTop - 1, 3, listHeight + 2);
            g.fillRect(173, listTop - 1, 3, listHeight + 2);
            g.setColor(248, 163, 176);
            g.fillRect(0, barY, 2, barHeight);
            g.fillRect(174, barY, 2, barHeight);
        }
        if (helpText.length() > 0) {
            textFont.drawString(g, helpText, helpTextX, 208, 36);
        }
    }

    /**
     * Draws the language list with platform fonts and plain colours, using the spacing set in
     * gotoScreen case 2; the selected language is red.
     */
    private static void drawLanguageMenu(final Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setFont(bodyFont);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        int y = margin;
        for (int i = 0; i < optionCount; i++) {
            g.setColor(0xffffff);
            if (i == selectedOption) {
                g.setColor(0xff0000);
            }
            g.drawString(optionLabels[i], 88, y, 17);
            y += lineHeight + rowGap;
        }
    }

    /**
     * Draws every popup row without scrolling, with the title above the frame's top edge.
     * layoutPopup has already fitted the rows into the popup height.
     */
    private void drawPopupContents(final Graphics g, final int x, final int y) {
        g.setClip(0, 0, 176, 220);
        labelFont.drawString(g, menuTitle, x + 4, y - sprites[SPR_FRAME_TOP][4], 36);
        int rowY = y + margin;
        if (optionCount > 0) {
            for (int i = 0; i < listSize; i++) {
                BitmapFont font;
                if (i == selectedOption) {
                    font = textFontHighlight;
                } else {
                    font = textFont;
                }
                font.drawString(g, optionLabels[i], x + 4, rowY, optionAnchor);
                if (optionColumn3[i] != null) {
                    font.drawString(g, optionColumn3[i], 176 - x - 4, rowY, valueAnchor);
                }
                rowY += lineHeight + rowGap;
            }
        } else if (!textLines.isEmpty()) {
            for (int i = 0; i < listSize; i++) {
                textFont.drawString(g, (String) textLines.elementAt(i), 88, rowY, centerAnchor);
                rowY += smallLineHeight + rowGap;
            }
        }
    }

    /**
     * Handles one frame of menu input and returns the screen chosen by the soft keys, or 0. With a
     * selection, down or key 8 and up or key 2 move to the next selectable row, wrap at either end
     * and scroll to keep it visible. Without a selection the keys scroll the rows. Text pages
     * scroll one line per frame while a key is held, because they test keysDown. scrollArrows is
     * rebuilt on every call.
     */
    private int readSelection() {
        scrollArrows = 0;
        if (optionCount > 0) {
            if (selectedOption >= 0) {
                int moved = 0;
                if ((keysPressed & 0x8100) != 0) {
                    if (selectedOption < lastSelectable) {
                        // The loop stops on a selectable row because lastSelectable is one and
                        // lies beyond the current row.
                        do {
                            selectedOption++;
                        } while (optionTargets[selectedOption] <= 0);
                        while (selectedOption > firstVisible + visibleOptions - 1) {
                            firstVisible++;
                        }
                    } else {
                        selectedOption = firstSelectable;
                        firstVisible = 0;
                    }
                    moved = 1;
                }
                if ((keysPressed & 0x2004) != 0) {
                    if (selectedOption > firstSelectable) {
                        do {
                            selectedOption--;
                        } while (optionTargets[selectedOption] <= 0);
                        while (selectedOption < firstVisible) {
                            firstVisible--;
                        }
                    } else {
                        selectedOption = lastSelectable;
                        firstVisible = optionCount - visibleOptions;
                        if (firstVisible < 0) {
                            firstVisible = 0;
                        }
                    }
                    moved = 1;
                }
                if (moved != 0) {
                    updateHelpText();
                    moveCursor(2);
                }
                if (selectedOption > firstSelectable) {
                    scrollArrows |= 1;
                }
                if (selectedOption < lastSelectable) {
                    scrollArrows |= 2;
                }
            } else {
                if ((keysPressed & 0x8100) != 0 && firstVisible < optionCount - visibleOptions) {
                    firstVisible++;
                }
                if ((keysPressed & 0x2004) != 0 && firstVisible > 0) {
                    firstVisible--;
                }
                if (firstVisible > 0) {
                    scrollArrows |= 1;
                }
                if (firstVisible < optionCount - visibleOptions) {
                    scrollArrows |= 2;
                }
            }
        } else if (!textLines.isEmpty()) {
            if ((keysDown & 0x8100) != 0 && firstVisible < textLines.size() - visibleTextLines) {
                firstVisible++;
            }
            if ((keysDown & 0x2004) != 0 && firstVisible > 0) {
                firstVisible--;
            }
            if (firstVisible > 0) {
                scrollArrows |= 1;
            }
            if (firstVisible < textLines.size() - visibleTextLines) {
                scrollArrows |= 2;
            }
        }
        animateMenu();
        return readSoftKeys();
    }

    /**
     * Loads the selected row's help text, or none, and restarts the ticker just past the right
     * edge at x 184.
     */
    private void updateHelpText() {
        int helpId = 0;
        if (selectedOption >= 0) {
            helpId = optionHelp[selectedOption];
        }
        if (helpId > 0) {
            helpText = str(helpId);
        } else {
            helpText = "";
        }
        helpTextX = 184;
        helpTextWidth = textFontHighlight.stringWidth(helpText);
    }

    /**
     * Places the cursor at the selected row; cursorY is listTop + row × (lineHeight + rowGap) +
     * lineHeight + 3. Mode 1 snaps the marker there. Mode 2 starts a 200 ms slide from the
     * previous target, which animateMenu runs as mode 3. With listTop 40, row 2, lineHeight 16 and
     * rowGap 8, cursorY is 107.
     */
    private static void moveCursor(final int mode) {
        cursorAnim = mode;
        if (selectedOption < 0) {
            cursorY = -1;
            return;
        }
        if (mode == 1 || mode == 2) {
            cursorY = listTop + (selectedOption - firstVisible) * (lineHeight + rowGap) + lineHeight + 3;
        }
        switch (cursorAnim) {
            case 1:
                cursorX = 12;
                cursorDrawY = cursorY + 6;
                cursorToY = cursorDrawY;
                cursorTimer = 0;
                cursorAnim = 0;
                return;
            case 2:
                cursorFromY = cursorToY;
                cursorToY = cursorY + 6;
                cursorDrawY = cursorFromY;
                cursorTimer = 200;
                cursorAnim = 3;
                return;
            default:
                cursorAnim = 0;
                return;
        }
    }

    /**
     * Advances the menu decoration each frame. Decor y values are 16.16 fixed point and move by
     * frameMillis × speed × 128: 50 ms at speed 10 adds 64000, just under one pixel. Falling items
     * wrap to 0 past 18022400 (275 pixels), and rising ones wrap below 0 back to that limit. The
     * cursor slide eases with mode 18 from its countdown, and the help ticker moves 2 pixels left.
     */
    private void animateMenu() {
        animTime += frameMillis;
        final int limit = 18022400;
        for (int i = 0; i < 6; i++) {
            decorY[i] += frameMillis * decorSpeed[i] * 128L;
            if (decorY[i] > limit) {
                decorY[i] = 0;
            }
            bgDecorY[i] += frameMillis * bgDecorSpeed[i] * 128L;
            if (bgDecorY[i] < 0) {
                bgDecorY[i] = limit;
            }
        }
        bgScroll += frameMillis * 128L;
        if (cursorAnim == 3) {
            cursorTimer -= frameMillis;
            if (cursorTimer <= 0) {
                cursorAnim = 0;
                cursorDrawY = cursorToY;
            } else {
                cursorDrawY = interpolate(cursorFromY, cursorToY, cursorTimer, 200, 18);
            }
        }
        helpTextX -= 2;
        if (helpTextX < -4 - helpTextWidth) {
            helpTextX = 180;
        }
    }

    /**
     * Tiles the background sprite in rows 24 pixels apart; each row is shifted 75 pixels (mod 256)
     * and uses the next of four frames. bgScroll moves the whole pattern. Then it draws the six
     * rising sprites and the six level decor images, the latter anchored at bottom centre.
     */
    private void drawBackgroundDecor(final Graphics g) {
        int y = 15;
        int x = bgScroll >> 16 & 0xff;
        int frame = 0;
        while (y < 220) {
            drawSprite(g, SPR_BG_TILE, x, y - 16, frame & 3);
            y += 24;
            x += 75;
            x &= 0xff;
            frame++;
        }
        for (int i = 0; i < 6; i++) {
            drawSprite(g, bgDecorSprites[i], bgDecorX[i], (bgDecorY[i] >> 16) - 48, 0);
        }
        g.setClip(0, 0, 176, 220);
        for (int i = 0; i < 6; i++) {
            g.drawImage(images[decorImageBase + i], decorX[i], decorY[i] >> 16, 33);
        }
    }

    /**
     * Returns the screen a soft key leads to, or 0. For left codes 1, 6, 7 and 10, the left soft
     * key, star, fire or key 5 choose the selected row's target, falling back to leftTarget. Other
     * left codes react only to the left soft key or star. Right codes 2 and 11 also accept key
     * code -8. The right key is tested last, so it wins when both are pressed.
     */
    private int readSoftKeys() {
        int target = 0;
        switch (leftSoftKey) {
            case 1:
            case 6:
            case 7:
            case 10:
                if ((keysPressed & 0x21020) != 0) {
                    if (selectedOption >= 0) {
                        target = optionTargets[selectedOption];
                    }
                    if (target <= 0) {
                        target = leftTarget;
                    }
                }
                break;
            default:
                if ((keysPressed & 0x20000) != 0) {
                    target = leftTarget;
                }
                break;
        }
        switch (rightSoftKey) {
            case 2:
            case 11:
                if ((keysPressed & 0xc0000) != 0) {
                    target = rightTarget;
                }
                break;
            default:
                if ((keysPressed & 0x40000) != 0) {
                    target = rightTarget;
                }
                break;
        }
        return target;
    }

    private static int getSelected() {
        return selectedOption;
    }

    /**
     * Reads the arg of the selected row, so a row must be selected.
     */
    private static int getSelectedArg() {
        return optionArgs[selectedOption];
    }

    /**
     * Ignores rows that cannot be selected, so a stale index keeps the current choice.
     */
    private static void selectOption(final int option) {
        if (optionTargets[option] > 0) {
            selectedOption = option;
        }
    }

    /**
     * Stores the substring trimmed, so spaces at a break do not indent the next line.
     */
    private void addTextLine(final String s, final int start, final int end) {
        final String line = s.substring(start, end);
        textLines.addElement(line.trim());
    }

    /**
     * Greedy word wrap to textWrapWidth using textFont. At each space or control character it
     * measures the current line; while the line is too wide, the part up to the last break is
     * emitted and the next line starts after it. Control characters such as '\n' end the line, and
     * spaces at a line start are skipped. The tail after the last break is emitted at the end.
     */
    private void wrapText(final String s) {
        int lineStart = 0;
        int lastBreak = 0;
        int pos = 0;
        int newline = 0;
        while (pos < s.length()) {
            char ch;
            if ((ch = s.charAt(pos)) <= ' ') {
                if (ch < ' ') {
                    newline = 1;
                } else if (pos == lineStart) {
                    pos++;
                    lastBreak = pos;
                    lineStart = pos;
                    continue;
                }
                final int breakAt = pos;
                int width = textFont.substringWidth(s, lineStart, pos - lineStart);
                while (width > textWrapWidth) {
                    // With no earlier break on this line, it breaks at the current position, so a
                    // word wider than the whole width stands on its own line.
                    if (lineStart == lastBreak) {
                        lastBreak = pos;
                    }
                    addTextLine(s, lineStart, lastBreak);
                    lineStart = lastBreak + 1;
                    lastBreak = pos;
                    if (pos > lineStart) {
                        width = textFont.substringWidth(s, lineStart, pos - lineStart);
                    } else {
                        width = 0;
                    }
                    if (width == 0) {
                        newline = 0;
                    }
                }
                lastBreak = breakAt;
                if (newline != 0) {
                    addTextLine(s, lineStart, pos);
                    lastBreak = pos + 1;
                    lineStart = pos + 1;
                    newline = 0;
                }
            }
            pos++;
        }
        if (pos > lineStart) {
            if (textFont.substringWidth(s, lineStart, pos - lineStart) > textWrapWidth) {
                if (lineStart == lastBreak) {
                    lastBreak = pos;
                }
                addTextLine(s, lineStart, lastBreak);
                lineStart = lastBreak + 1;
            }
            addTextLine(s, lineStart, pos);
        }
    }

    /**
     * Copies the slot's name into nameChars for editing, with the cursor on its last character.
     * charIndex starts at that character's place in nameCharset, or 0. The name must have 1 to 8
     * characters.
     */
    private void startNameEdit() {
        nameLength = currentSlot.name.length();
        currentSlot.name.getChars(0, nameLength, nameChars, 0);
        charIndex = nameCharset.indexOf(nameChars[nameLength - 1]);
        if (charIndex < 0) {
            charIndex = 0;
        }
        blinkTimer = 0;
        blinkOn = 1;
        repeatTimer = 200L;
        repeatDelay = 200;
    }

    /**
     * Handles one frame of name editing and returns the soft-key target. Holding down or key 8
     * steps the last character backward through nameCharset, and up or key 2 steps it forward,
     * both wrapping. Key -8, left or key 4 drops the last character but keeps at least one. Right
     * or key 6 adds a position, up to 8. The select keys store the name and save.
     */
    private int updateNameEntry() {
        repeatTimer += frameMillis;
        blinkTimer += frameMillis;
        if (blinkTimer >= 150) {
            blinkTimer = 0;
            blinkOn ^= 1;
        }
        int last = nameLength - 1;
        // Auto-repeat: a held key acts every repeatDelay ms, starting at 200 and 10 ms shorter
        // each step down to 80. Once the timer is due with neither key held, both reset so the
        // next press acts at once.
        if (repeatTimer >= repeatDelay) {
            if ((keysDown & 0x8100) != 0) {
                if (charIndex == 0) {
                    charIndex = nameCharset.length() - 1;
                } else {
                    charIndex--;
                }
                nameChars[last] = nameCharset.charAt(charIndex);
                repeatTimer = 0L;
                if (repeatDelay > 80) {
                    repeatDelay -= 10;
                }
            } else if ((keysDown & 0x2004) != 0) {
                if (charIndex == nameCharset.length() - 1) {
                    charIndex = 0;
                } else {
                    charIndex++;
                }
                nameChars[last] = nameCharset.charAt(charIndex);
                repeatTimer = 0L;
                if (repeatDelay > 80) {
                    repeatDelay -= 10;
                }
            } else {
                repeatTimer = 200L;
                repeatDelay = 200;
            }
        }
        if ((keysPressed & 0x90010) != 0 && last > 0) {
            nameChars[last] = '\0';
            last--;
            nameLength--;
            charIndex = nameCharset.indexOf(nameChars[last]);
            if (charIndex < 0) {
                charIndex = 0;
            }
        } else if ((keysPressed & 0x4040) != 0 && last < 7) {
            last++;
            nameLength++;
            // A cell cleared by deleting is filled with the current character. A character left in
            // the buffer from earlier editing is kept, and charIndex follows it.
            if (nameChars[last] == '\0') {
                nameChars[last] = nameCharset.charAt(charIndex);
            } else {
                charIndex = nameCharset.indexOf(nameChars[last]);
            }
            if (charIndex < 0) {
                charIndex = 0;
            }
        }
        if ((keysPressed & 0x21020) != 0) {
            currentSlot.name = new String(nameChars, 0, nameLength);
            saveRecord();
        }
        animateMenu();
        return readSoftKeys();
    }

    /**
     * Draws eight 18-pixel cells from x 25 at y 110: entered characters, '_' for empty cells, and
     * the last character alternating fonts every 150 ms. When arrows is set, two bouncing arrows
     * appear above and below it.
     */
    private void drawNameEntry(final Graphics g, final boolean arrows) {
        g.setClip(0, 0, 176, 220);
        int x = 25;
        if (screen == 142) {
            drawText(g, menuTitle, sideMargin, headerHeight, 20);
        }
        int arrowX = 0;
        for (int i = 0; i < 8; i++) {
            if (i < nameLength) {
                if (i == nameLength - 1 && blinkOn > 0) {
                    menuFontNormal.drawChar(g, nameChars[i], x, 110, Graphics.HCENTER);
                } else {
                    menuFontSelected.drawChar(g, nameChars[i], x, 110, Graphics.HCENTER);
                }
            } else {
                menuFontSelected.drawChar(g, '_', x, 110, Graphics.HCENTER);
            }
            if (i == nameLength - 1) {
                arrowX = x - sprites[SPR_ARROW][3] / 2;
            }
            x += 18;
        }
        if (arrows) {
            final int bounce = bounceOffsets[(int) totalMillis >> 7 & 3];
            drawSprite(g, SPR_ARROW, arrowX, 110 - (3 * lineHeight >> 1) - bounce, 0);
            drawSprite(g, SPR_ARROW, arrowX, 110 + lineHeight + bounce, 1);
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Steps one frame of a game. An opening, open or closing popup freezes everything else. During
     * a hand, each frame on which the Game starts waiting runs the visual queued by the previous
     * step and queues the next one by phase. Between hands it starts the next hand or acts on the
     * game result. Afterwards the camera and seat layout advance, and at most one of banner, deal,
     * action bubble or results setup runs.
     */
    private void updateCardGame() {
        frameStep = (int) frameMillis;
        if ((keysDown & 1) > 0) {
            frameStep *= 2;
        }
        updatePopup();
        if (popupState > 1) {
            return;
        }
        // The select keys close the results and let the game run on.
        if (showResults && (keysPressed & 0x21020) != 0) {
            clearInput();
            game.waiting = false;
            resultsClosed = true;
            setSoftKeys(0, 8);
        }
        if (scrollable) {
            scrollArrows = 0;
            if ((keysDown & 0x8100) != 0) {
                // frameMillis << 3 scrolls 8/256 pixel per millisecond, about 1.6 pixels per 50 ms
                // frame.
                resultsScroll += frameMillis << 3;
                if (resultsScroll > resultsMaxScroll) {
                    resultsScroll = resultsMaxScroll;
                }
            }
            if ((keysDown & 0x2004) != 0) {
                resultsScroll -= frameMillis << 3;
                if (resultsScroll < 0) {
                    resultsScroll = 0;
                }
            }
            if (resultsScroll > 0) {
                scrollArrows |= 1;
            }
            if (resultsScroll < resultsMaxScroll) {
                scrollArrows |= 2;
            }
        }
        if (game.phase != 0 && game.phase != 13) {
            // Once the player's seat is in state 2, the left soft key jumps straight to the
            // results for the rest of the hand.
            if ((keysPressed & 0x20000) > 0 && game.seats[0].state == 2) {
                skipAnimations = true;
                initResultsScroll();
                setSoftKeys(0, 8);
            }
            // Runs only on the frame the game starts waiting, so each game step gets one queued
            // visual.
            if (game.waiting && !lastWaiting) {
                System.gc();
                if (pendingDealRound >= 0) {
                    startDealRound(pendingDealRound);
                    pendingDealRound = -1;
                } else if (pendingBetSeat >= 0) {
                    showAction(pendingBetSeat, game.seats[pendingBetSeat].state, game.seats[pendingBetSeat].lastAmount);
                    activeSeat = pendingBetSeat;
                    pendingBetSeat = -1;
                }
                // Phase 2 gathers bets into the pot, deals round 3 and queues the current seat's
                // action. Phases 3, 5, 7 and 9 queue deal rounds 4 to 7. Phases 4, 6, 8 and 10
                // queue the current seat's action, and phase 12 ends the hand.
                switch (game.phase) {
                    case 2:
                        collectBets();
                        startDealRound(3);
                        pendingBetSeat = game.currentSeat;
                        break;
                    case 3:
                        pendingDealRound = 4;
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 10:
                        pendingBetSeat = game.currentSeat;
                        break;
                    case 5:
                        pendingDealRound = 5;
                        break;
                    case 7:
                        pendingDealRound = 6;
                        break;
                    case 9:
                        pendingDealRound = 7;
                        break;
                    case 12:
                        handFinished = true;
                        break;
                    default:
                        break;
                }
            }
            if (game.isPlayerTurn() && !dealing) {
                handleCameraKeys();
            }
            // waiting is cleared here only when no deal, bubble, results or finished hand is
            // pending.
            if (!dealing && !actionShown && !handFinished && !showResults) {
                updateActionMenu();
                game.waiting = false;
            }
            // The rest of this frame's 50 ms budget, measured from the frame's start.
            final long remaining = 50L - System.currentTimeMillis() + lastFrameTime;
            lastWaiting = game.waiting;
            game.update(remaining);
        } else if (roundStart) {
            game.startHand();
            roundStart = false;
            initCamera();
            startRound();
            System.gc();
        } else {
            System.gc();
            // Results 2 and 5 end the game. 4 and 7 show a popup and resume once it is queued. 6
            // resumes and looks for eliminated seats.
            switch (game.result) {
                case 2:
                case 5:
                    finishGame(game.result);
                    break;
                case 4:
                    if (showPopup(1, str(102))) {
                        game.resume();
                    }
                    break;
                case 6:
                    checkEliminated = true;
                    game.resume();
                    break;
                case 7:
                    if (showPopup(1, str(101))) {
                        game.resume();
                    }
                    break;
                default:
                    break;
            }
            roundStart = true;
        }
        updateCamera();
        updateLayout();
        if (popupState > 0) {
            return;
        }
        if (promptShown) {
            updatePrompt();
            return;
        }
        if (dealing) {
            updateDealing();
            return;
        }
        if (actionShown) {
            updateActionBubble();
            return;
        }
        // The finished hand turns into the results view. Cash games copy chips plus winnings into
        // the slot and save after every hand.
        if (handFinished) {
            handFinished = false;
            showResults = true;
            if (gameType <= 2) {
                currentSlot.cash = game.seats[0].chips + game.seats[0].winnings;
                currentSlot.recordStat(0, currentSlot.cash);
                currentSlot.recordStat(9, game.seats[0].biggestPot);
                saveRecord();
            }
            setSoftKeys(6, 8);
            soundPlayer.play(6);
            if (!skipAnimations) {
                initResultsScroll();
            }
        }
    }

    /**
     * On the player's turn, right pans the camera to stop 2 and left pans it to stop 0.
     */
    private void handleCameraKeys() {
        if ((keysPressed & 0x4000) > 0) {
            moveCamera(2);
            return;
        }
        if ((keysPressed & 0x10000) > 0) {
            moveCamera(0);
        }
    }

    /**
     * Sets up the table for a new hand. mapSeats must run before the layout and chip setup, which
     * read seatAtPosition. initChips picks baseChip from the hand's minimum bet.
     */
    private void startRound() {
        game.seats[0].prepare(0);
        resetRoundState();
        mapSeats();
        setLayout(0);
        initChips();
        resetDeal();
        measureActionMenu();
    }

    private void resetRoundState() {
        activeSeat = -1;
        lastWaiting = false;
        pendingBetSeat = -1;
        pendingDealRound = -1;
        skipAnimations = false;
        showResults = false;
        handFinished = false;
        promptShown = false;
        dealing = false;
        actionShown = false;
        resultsClosed = false;
        scrollable = false;
        dealSkippable = false;
        popupCloseByMenu = false;
        actionMenuState = 0;
        actionState = 0;
    }

    /**
     * Queues a popup unless one is opening or open. It returns whether the popup was queued, so
     * callers resume the game only once.
     */
    private boolean showPopup(final int type, final String text) {
        if (popupState != 2 && popupState != 3) {
            popupType = type;
            popupText = text;
            popupState = 1;
            return true;
        }
        return false;
    }

    /**
     * Toggles the settings popup from the pause key. With no popup it opens one. An opening or
     * open popup starts closing and the soft keys are restored. A closing popup reopens from its
     * current size because popupTimer is kept. A requested popup (state 1) is left alone.
     */
    private void pauseGame() {
        switch (popupState) {
            case 0:
                popupTimer = 0;
                break;
            case 2:
            case 3:
                popupState = 4;
                soundPlayer.play(8);
                popupCloseByMenu = false;
                restoreSoftKeys();
                // falls through
            default:
                return;
            case 4:
                break;
        }
        popupState = 2;
        popupType = 0;
        saveSoftKeys();
        buildPopup();
        layoutPopup(true);
        soundPlayer.play(7);
    }

    /**
     * Advances the popup by state. State 0 reports eliminated seats, found by state 512, one per
     * popup, resetting each so it is reported once. State 1 opens the requested popup, but waits
     * while this hand's results have been closed. State 3 reads the menu: 10 asks to confirm
     * quitting, 170 toggles a setting and keeps the row, 199 quits, and otherwise the left label
     * follows the row's kind.
     */
    private void updatePopup() {
        switch (popupState) {
            case 0:
                if (checkEliminated) {
                    for (int i = 1; i < game.seatCount; i++) {
                        if (game.seats[i].state == 512) {
                            game.seats[i].state = 0;
                            showPopup(1, game.seats[i].name + str(103));
                            return;
                        }
                    }
                    checkEliminated = false;
                }
                return;
            case 1:
                if (!resultsClosed) {
                    popupState = 2;
                    saveSoftKeys();
                    buildPopup();
                    layoutPopup(true);
                    return;
                }
                break;
            case 2:
                popupTimer += frameStep;
                if (popupTimer >= 200) {
                    popupTimer = 200;
                    popupState = 3;
                    return;
                }
                break;
            case 3:
                switch (readSelection()) {
                    case 10:
                        popupType = 3;
                        buildPopup();
                        layoutPopup(false);
                        return;
                    case 170: {
                        final int option = getSelectedArg();
                        settings[option] ^= 1;
                        if (option == 0) {
                            soundPlayer.setEnabled(isSettingOn(0));
                        }
                        saveRecord();
                        final int selected = getSelected();
                        buildPopup();
                        selectOption(selected);
                        return;
                    }
                    case 199:
                        finishGame(999);
                        return;
                    default:
                        if (selectedOption >= 0) {
                            final int savedState = popupState;
                            popupState = 0;
                            if (optionTargets[selectedOption] == 170) {
                                setSoftKeys(7, 2);
                            } else {
                                setSoftKeys(1, 2);
                            }
                            popupState = savedState;
                        }
                        return;
                }
            case 4:
                popupTimer -= frameStep;
                if (popupTimer <= 0) {
                    popupTimer = 0;
                    popupState = 0;
                    popupText = null;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the menu model for popupType. Type 0 is the settings popup with three toggles and a
     * quit row leading to 10. Types 1 and 2 show a message wrapped to 102 pixels. Type 3 is a quit
     * confirmation whose left key leads to 199. keysPressed is cleared so the key that opened the
     * popup does not also pick a row.
     */
    private void buildPopup() {
        final int savedState = popupState;
        popupState = 0;
        switch (popupType) {
            case 0:
                popupCloseByMenu = false;
                setupMenu(58, 7, 2, 0, 0);
                addOptionIdWithArg(54, 170, 0);
                setOptionValues(null, str(settingTextId(0)));
                addOptionIdWithArg(55, 170, 1);
                setOptionValues(null, str(settingTextId(1)));
                addOptionIdWithArg(56, 170, 2);
                setOptionValues(null, str(settingTextId(2)));
                addOptionWithArg(str(59), 10, 0);
                break;
            case 1:
            case 2:
                popupCloseByMenu = true;
                setupMenuTitled("", 6, 0, 0, 0);
                textWrapWidth = 102;
                addText(popupText);
                break;
            case 3:
                popupCloseByMenu = false;
                setupMenuTitled("", 3, 4, 199, 0);
                textWrapWidth = 102;
                addTextId(104);
                break;
            default:
                break;
        }
        keysPressed = 0;
        popupState = savedState;
    }

    /**
     * Fits the rows into popupHeight. Rows that overflow get a negative gap and overlap. Otherwise
     * rowGap is at most half a row, and on reset the popup shrinks so at most two gaps of margin
     * remain at each end. Three 12-pixel text lines in 120 give spare 82, rowGap 6, a new height
     * of 74 and margin 12.
     */
    private void layoutPopup(final boolean reset) {
        if (reset) {
            popupHeight = 120;
        }
        int rowHeight;
        if (optionCount > 0) {
            listSize = optionCount;
            rowHeight = lineHeight;
        } else {
            listSize = textLines.size();
            rowHeight = smallLineHeight;
        }
        final int spare;
        if ((spare = popupHeight - 2 - listSize * rowHeight) < 0) {
            rowGap = spare / (listSize - 1);
            margin = 0;
            return;
        }
        rowGap = Math.min(spare / (listSize + 1), (rowHeight + 1) / 2);
        int used = spare - rowGap * (listSize - 1);
        final int excess;
        if (reset && (excess = used - 4 * rowGap) > 0) {
            popupHeight -= excess;
            used -= excess;
        }
        margin = used / 2;
    }

    /**
     * The frame grows from nothing to popupHeight as popupTimer runs from 0 to 200, centred
     * vertically; the contents appear only when the popup is fully open.
     */
    private void drawPopup(final Graphics g) {
        g.setColor(0);
        final int height = interpolate(0, popupHeight, popupTimer, 200, 0);
        final int top = 220 - height >> 1;
        drawFrame(g, 20, top, 136, height, popupType == 0);
        if (popupState == 3) {
            drawPopupContents(g, 20, top);
        }
    }

    /**
     * Fills a black box and borders it with tiled edge sprites and the four frames of the corner
     * sprite. A titled frame draws the title sprite over the top-left corner and starts the top
     * edge and left side after it.
     */
    private void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final boolean titled) {
        g.setColor(0, 0, 0);
        g.fillRect(x, y, w, h);
        final int cornerSize = sprites[SPR_FRAME_CORNER][3];
        final int edgeSize = sprites[SPR_FRAME_EDGE][3];
        final int inset = cornerSize - edgeSize;
        int topX = x + inset;
        int sideY = y + inset;
        if (titled) {
            drawSprite(g, SPR_FRAME_TITLE, x - edgeSize, y - sprites[SPR_FRAME_TITLE][4], 0);
            topX = x + sprites[SPR_FRAME_TITLE][3] - edgeSize - 2;
            sideY = y - 1;
        }
        drawHorizontal(g, SPR_FRAME_TOP, topX, y - edgeSize, w - (topX - x) - inset);
        drawHorizontal(g, SPR_FRAME_TOP, x + inset, y + h, w - inset - inset);
        drawVertical(g, SPR_FRAME_EDGE, x - edgeSize, sideY, h - (sideY - y) - inset);
        drawVertical(g, SPR_FRAME_EDGE, x + w, y + inset, h - inset - inset);
        if (!titled) {
            drawSprite(g, SPR_FRAME_CORNER, x - edgeSize, y - edgeSize, 0);
        }
        drawSprite(g, SPR_FRAME_CORNER, x + w - inset, y - edgeSize, 1);
        drawSprite(g, SPR_FRAME_CORNER, x - edgeSize, y + h - inset, 2);
        drawSprite(g, SPR_FRAME_CORNER, x + w - inset, y + h - inset, 3);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Runs the player's action menu. State 0 builds it on the player's turn: with one action it
     * applies that action directly, and with several it opens the menu and pans to seat 0. With no
     * actions or no chips it applies action 0. State 2 waits for keys 1 to 4, and state 3 shrinks
     * the menu and then applies the choice.
     */
    private void updateActionMenu() {
        switch (actionMenuState) {
            case 0:
                if (game.isPlayerTurn() && !dealing) {
                    int opened = 0;
                    int action = 0;
                    if (game.availableActions > 0 && game.seats[0].chips > 0) {
                        activeSeat = 0;
                        buildActionMenu(game.availableActions);
                        actionChoice = -1;
                        if (actionCount == 1) {
                            for (int i = 0; i < 4; i++) {
                                if (actionCodes[i] >= 0) {
                                    action = actionCodes[i];
                                }
                            }
                        } else if (actionCount > 1) {
                            soundPlayer.play(5);
                            actionMenuState = 1;
                            focusSeat(0);
                            actionMenuTimer = 0;
                            opened = 1;
                        }
                    }
                    if (opened == 0) {
                        actionMenuTimer = 0;
                        actionCount = 0;
                        game.waiting = false;
                        game.applyAction(action);
                        return;
                    }
                }
                break;
            case 1:
                actionMenuTimer += frameStep;
                if (actionMenuTimer >= 250) {
                    actionMenuState = 2;
                    actionMenuTimer = 250;
                    return;
                }
                break;
            case 2: {
                final int keys;
                if ((keys = keysDown & 0x3ff) != 0) {
                    int bit = 0;
                    // find the lowest pressed digit key
                    for (int mask = 1; (mask & keys) == 0; mask = 1 << bit) {
                        bit++;
                    }
                    // After the loop, bit is one past the lowest pressed key; decrementing maps
                    // key 1 to slot 0 and key 4 to slot 3, and key 0 becomes -1 and is ignored.
                    // Key 2 alone gives keys 0b100, bit 2, slot 1.
                    if (--bit > -1 && bit < 4 && actionCodes[bit] >= 0) {
                        actionChoice = bit;
                        actionMenuState = 3;
                        return;
                    }
                }
                break;
            }
            case 3:
                actionMenuTimer -= frameStep;
                if (actionMenuTimer <= 0) {
                    final int action = actionCodes[actionChoice];
                    game.applyAction(action);
                    game.waiting = false;
                    actionMenuState = 0;
                    // After code 2, the left soft key shows code 9, matching the skip to the
                    // results that updateCardGame allows once seat 0 is in state 2.
                    switch (action) {
                        case 2:
                            setSoftKeys(9, 8);
                            soundPlayer.play(4);
                            return;
                        case 8:
                        case 16:
                        case 32:
                        case 64:
                            soundPlayer.play(3);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void resetDeal() {
        dealtRounds = 0;
        dealRound = 0;
        dealTimer = 0;
        dealCount = 0;
        for (int i = 0; i < 6; i++) {
            cardsShown[i] = 0;
            folded[i] = false;
            raised[i] = false;
        }
    }

    /**
     * Starts the visuals for deal round round (3 to 7). Dealing continues until dealtRounds
     * reaches the round number, so round 3 runs three passes over the table and later rounds one
     * pass each. When setting 2 is on, a round banner comes first with the seats moving to the
     * start layout; otherwise the seats go to the deal layout. The camera pans to the middle if
     * either animation setting is on.
     */
    private void startDealRound(final int round) {
        if (dealRound == round) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            raised[i] = false;
        }
        activeSeat = -1;
        if (isSettingOn(2) && !skipAnimations) {
            showRoundBanner(round);
            setLayout(1);
        } else {
            setLayout(2);
        }
        for (int i = 0; i < 6; i++) {
            seatChips[i][1] = 0;
        }
        dealRound = round;
        if (dealRound > dealtRounds) {
            dealing = true;
            dealTimer = 0;
            dealPosition = -1;
            dealCount = 0;
            if (isSettingOn(1) || isSettingOn(2)) {
                moveCamera(1);
            }
        }
    }

    /**
     * Deals to one position per step, going round positions 0 to 5. After six steps a pass ends,
     * and dealing stops with the normal layout once dealtRounds reaches dealRound. Empty positions
     * and seats in state 2 cost a step but get no card. With setting 1 each card flies for 250 ms
     * before cardsShown grows; without it the card appears at once.
     */
    private void updateDealing() {
        if (!dealing) {
            return;
        }
        // Skipping during round 3 shows three cards at every seat and marks the round as dealt.
        if (dealSkippable && (keysPressed & 0x20000) > 0) {
            dealSkippable = false;
            setSoftKeys(0, 8);
            dealing = false;
            dealTimer = 0;
            setLayout(3);
            for (int i = 0; i < 6; i++) {
                cardsShown[i] = 3;
            }
            dealTimer = 0;
            dealtRounds = dealRound;
            return;
        }
        if (dealTimer == 0) {
            dealPosition++;
            if (dealPosition >= 6) {
                dealPosition = 0;
            }
            if (dealCount >= 6) {
                dealtRounds++;
                dealCount = 0;
                if (dealtRounds >= dealRound) {
                    if (dealSkippable) {
                        setSoftKeys(0, 8);
                        dealSkippable = false;
                    }
                    dealing = false;
                    dealTimer = 0;
                    setLayout(3);
                    return;
                }
            }
            dealCount++;
            dealSeat = seatAtPosition[dealPosition];
            Loader player;
            if (dealSeat >= 0 && (player = game.seats[dealSeat]).state != 2) {
                if (isSettingOn(1) && !skipAnimations) {
                    if (!dealSkippable && dealRound == 3) {
                        dealSkippable = true;
                        setSoftKeys(9, 8);
                    }
                    dealTimer = 1;
                    dealFrame = 0;
                    dealTargetX = seatXCur[dealPosition];
                    dealTargetY = seatYCur[dealPosition];
                    soundPlayer.play(1);
                    return;
                }
                cardsShown[dealSeat]++;
                return;
            }
        } else {
            dealTimer += frameStep;
            if (++dealFrame >= sprites[SPR_DEAL_CARD][5]) {
                dealFrame = 0;
            }
            if (dealTimer > 250) {
                cardsShown[dealSeat]++;
                dealTimer = 0;
            }
        }
    }

    /**
     * The card flies from table point (176, 60) to the seat, easing out over 250 ms, and cycles
     * through its frames.
     */
    private void drawDealCard(final Graphics g) {
        if (dealTimer > 0) {
            final int x = interpolate(176, dealTargetX, dealTimer, 250, 2) - 7 - scrollX;
            final int y = interpolate(60, dealTargetY, dealTimer, 250, 2) - 10;
            drawSprite(g, SPR_DEAL_CARD + spriteVariant, x, y, dealFrame);
            g.setClip(0, 0, 176, 220);
        }
    }

    /**
     * The table is images 2 and 3 side by side, so it is twice tableWidth wide. The stops are its
     * left edge, its middle and its right end; with tableWidth 176 they are 0, 88 and 176. The
     * camera starts in the middle.
     */
    private static void initCamera() {
        tableWidth = images[2].getWidth();
        cameraStops[2] = tableWidth + tableWidth - 176;
        cameraStops[1] = cameraStops[2] >> 1;
        cameraStops[0] = 0;
        cameraPos = 1;
        final int height = images[2].getHeight();
        if (177 > height) {
            tableOffsetY = height - 177;
        }
        final int start = cameraStops[cameraPos];
        scrollX = start;
        scrollTarget = start;
        scrollFrom = start;
        scrollTimer = 0;
    }

    /**
     * Starts a 500 ms pan from wherever scrollX is now, so a pan can be redirected midway.
     */
    private static void moveCamera(final int pos) {
        if (pos >= 0 && pos < 3) {
            if (pos == cameraPos) {
                return;
            }
            cameraPos = pos;
            scrollTarget = cameraStops[pos];
            scrollFrom = scrollX;
            scrollTimer = 500;
        }
    }

    private void updateCamera() {
        if (scrollTimer > 0) {
            scrollTimer -= frameStep;
            if (scrollTimer <= 0) {
                scrollTimer = 0;
                scrollX = scrollTarget;
                return;
            }
            // Eases in and out (mode 19) as scrollTimer counts down.
            scrollX = interpolate(scrollFrom, scrollTarget, scrollTimer, 500, 19);
        }
    }

    /**
     * True when the camera's current stop is the one for that position, even while the pan is
     * still running.
     */
    private static boolean isCameraAt(final int position) {
        if (cameraPos == seatCamera[position]) {
            return true;
        }
        return false;
    }

    private void focusSeat(final int position) {
        moveCamera(seatCamera[position]);
    }

    /**
     * True once a pan has reached its target.
     */
    private static boolean isCameraSettled() {
        if (scrollX == scrollTarget) {
            return true;
        }
        return false;
    }

    /**
     * The banner text is 92 + round - 3, one text per round from 3 to 7. Round 3 shows text 99
     * below it, and later rounds show text 100 followed by the round's bet amount.
     */
    private void showRoundBanner(final int round) {
        promptText = str(92 + round - 3);
        promptWidth = menuFontNormal.stringWidth(promptText);
        if (round == 3) {
            promptSubText = str(99);
            soundPlayer.play(9);
        } else {
            promptSubText = str(100) + formatMoney(game.betAmount);
            soundPlayer.play(8);
        }
        promptState = 1;
        promptTimer = 500;
        promptY = 73;
        promptShown = true;
    }

    /**
     * Banner states: 1 slides in over 500 ms, 2 holds for two seconds, 3 slides out over 500 ms. A
     * bonus banner (tableUpgrade set) holds in state 2 until left.
     */
    private void updatePrompt() {
        if (!promptShown) {
            return;
        }
        if (skipAnimations) {
            promptShown = false;
            return;
        }
        switch (promptState) {
            case 1:
                promptTimer -= frameStep;
                if (promptTimer <= 0) {
                    promptState = 2;
                    promptTimer = 2000;
                    return;
                }
                break;
            case 2:
                if (tableUpgrade == 0) {
                    promptTimer -= frameStep;
                    if (promptTimer <= 0) {
                        promptState = 3;
                        promptTimer = 0;
                        setLayout(2);
                        soundPlayer.play(8);
                        return;
                    }
                }
                break;
            case 3:
                promptTimer += frameStep;
                if (promptTimer >= 500) {
                    promptState = 0;
                    promptShown = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Slides the banner parts in from several sides, easing out as promptTimer counts 500 ms down,
     * then holds the banner with its subtitle. Finally it slides everything off to the left,
     * speeding up as the timer counts up.
     */
    private void drawPrompt(final Graphics g) {
        if (!promptShown) {
            return;
        }
        int textX = 34;
        int textY = promptY;
        int barX = 11;
        final int barY = promptY;
        int tabX = 14;
        final int tabY = promptY - 26;
        int bannerX = 4;
        int bannerY = promptY + 7;
        int showSub = 0;
        switch (promptState) {
            case 1:
                textY = interpolate(-24, promptY, promptTimer, 500, 18);
                barX = interpolate(176, 11, promptTimer, 500, 18);
                tabX = interpolate(-88, 14, promptTimer, 500, 18);
                bannerY = interpolate(220, promptY + 7, promptTimer, 500, 18);
                break;
            case 2:
                showSub = 1;
                break;
            case 3:
                textX = interpolate(34, 210, promptTimer, 500, 1);
                tabX = interpolate(14, -173, promptTimer, 500, 1);
                barX = interpolate(11, -176, promptTimer, 500, 1);
                bannerX = interpolate(4, -183, promptTimer, 500, 1);
                break;
            default:
                break;
        }
        g.drawImage(images[10], barX, barY, 20);
        g.drawImage(images[12], tabX, tabY, 20);
        drawBanner(g, bannerX, bannerY);
        drawText(g, promptText, textX, textY + 3, 68);
        if (showSub != 0 && promptSubText != null) {
            labelFont.drawString(g, promptSubText, 172, textY + 18, 10);
        }
    }

    /**
     * Builds the banner from sprites: the left cap and middle pieces up to x 40, the tab, middle
     * pieces in proportion to the text width, and the right cap. With 8-pixel pieces, four middle
     * pieces fill to 40, and a prompt 80 pixels wide adds eight more.
     */
    private void drawBanner(final Graphics g, final int x, final int y) {
        final int midY = y + sprites[SPR_BANNER_TAB][4] - sprites[SPR_BANNER_MID][4];
        final int pieceWidth = sprites[SPR_BANNER_MID][3];
        drawSprite(g, SPR_BANNER_LEFT, x, midY, 0);
        int offset;
        for (offset = sprites[SPR_BANNER_LEFT][3]; offset < 40; offset += pieceWidth) {
            drawSprite(g, SPR_BANNER_MID, x + offset, midY, 0);
        }
        drawSprite(g, SPR_BANNER_TAB, x + offset, y, 0);
        int pieceX = x + (offset + sprites[SPR_BANNER_TAB][3]);
        for (int n = promptWidth / pieceWidth - 2; n > 0; n--) {
            drawSprite(g, SPR_BANNER_MID, pieceX, y, 0);
            pieceX += pieceWidth;
        }
        drawSprite(g, SPR_BANNER_RIGHT, pieceX, y, 0);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * baseChip becomes the first denomination not above the minimum bet. With a minimum bet of 20,
     * the values 2500, 500, 100 and 25 are passed and baseChip is 4, the 5 chip. Each seat's
     * stacks are rebuilt from its chips with no label, and the pot and moving stacks start empty.
     */
    private void initChips() {
        baseChip = 0;
        while (chipValues[baseChip] > game.minBet) {
            baseChip++;
        }
        for (int i = 0; i < 6; i++) {
            seatChips[i][1] = 0;
            int chips = 0;
            if (game.seats[i] != null) {
                chips = game.seats[i].chips;
            }
            setStacks(seatChips[i], chips);
        }
        movingChips[1] = 0;
        potChips[1] = 0;
        clearStacks(movingChips);
        clearStacks(potChips);
    }

    /**
     * Runs once per hand. potChips[1] is the pot label, which stays 0 until this call sets it, so
     * later calls do nothing.
     */
    private void collectBets() {
        if (potChips[1] == 0) {
            setStacks(potChips, game.pot);
            potChips[1] = game.pot;
            for (int i = 0; i < 6; i++) {
                final int seat;
                if ((seat = seatAtPosition[i]) >= 0) {
                    final Loader player = game.seats[seat];
                    moveChips(seatChips[seat], movingChips, -player.bet);
                }
            }
            clearStacks(movingChips);
        }
    }

    /**
     * Breaks value into chip counts from the largest denomination down. A denomination starts the
     * breakdown only if at least three of it fit; after that, every smaller one takes as many as
     * fit. 1300 gives thirteen 100 chips, because only two 500 chips would fit.
     */
    private static void splitIntoChips(final int[] counts, final int value) {
        for (int i = 0; i < 6; i++) {
            counts[i] = 0;
        }
        if (value <= 0) {
            return;
        }
        int first = -1;
        int rest = value;
        for (int i = 0; i < 6; i++) {
            final int n;
            if ((n = rest / chipValues[i]) >= 3 || first >= 0) {
                if (n > 0) {
                    rest -= n * chipValues[i];
                    counts[i] = n;
                    if (first < 0) {
                        first = i;
                    }
                }
                if (rest == 0) {
                    return;
                }
            }
        }
    }

    private static void addChips(final int[] to, final int[] from) {
        for (int i = 0; i < 6; i++) {
            to[i] += from[i];
        }
    }

    /**
     * Totals the chips of each kind over the seven (height, kind) piles.
     */
    private static void countChips(final int[] stacks, final int[] counts) {
        for (int i = 0; i < 6; i++) {
            counts[i] = 0;
        }
        for (int i = 0; i < 7; i++) {
            final int height = stacks[2 + i * 2];
            final int kind = stacks[3 + i * 2];
            if (height > 0) {
                counts[kind] += height;
            }
        }
    }

    /**
     * Turns chip counts into up to seven piles and changes the counts array in place. With tidy
     * set it first reshapes the counts. A top denomination whose next lower kind has fewer than
     * two chips gives one chip as change. The base chip is topped up to ten from a larger kind.
     * Piles over 12 chips (24 for the base) are exchanged upward. Base and top chips are then
     * split into extra piles of about five.
     */
    private void buildStacks(final int[] counts, final int[] stacks, final boolean tidy) {
        clearStacks(stacks);
        int top = -1;
        for (int i = 0; i < 6; i++) {
            if (counts[i] > 0) {
                top = i;
                break;
            }
        }
        if (top < 0) {
            return;
        }
        if (tidy) {
            final int next;
            if ((next = top + 1) < 6 && counts[next] < 2) {
                final int value = chipValues[top];
                counts[top]--;
                final int extra = value / chipValues[next];
                counts[next] += extra;
            }
            if (counts[baseChip] < 10) {
                // needed is the value of the shortfall below ten base chips. The nearest larger
                // kind whose chips can cover it gives needed / its value chips. With the 5 chip as
                // base and 4 of them, 30 is needed, and one 25 chip becomes five 5 chips, leaving
                // nine.
                final int needed = (10 - counts[baseChip]) * chipValues[baseChip];
                for (int j = baseChip - 1; j >= 0; j--) {
                    if (counts[j] * chipValues[j] >= needed) {
                        final int taken = needed / chipValues[j];
                        counts[j] -= taken;
                        final int value = chipValues[j] * taken;
                        final int gained = value / chipValues[baseChip];
                        counts[baseChip] += gained;
                        break;
                    }
                }
            }
            // Too many chips of a kind are exchanged for the next larger kind: thirty 1 chips,
            // when 1 is not the base, become ten 1 chips and four 5 chips.
            for (int j = 5; j > 0; j--) {
                final int max = j == baseChip ? 24 : 12;
                if (counts[j] > max) {
                    final int ratio = chipValues[j - 1] / chipValues[j];
                    while (counts[j] > max) {
                        counts[j] -= ratio;
                        counts[j - 1]++;
                    }
                }
            }
        }
        final int[] piles = new int[6];
        int pileCount = 0;
        for (int i = 0; i < 6; i++) {
            if (counts[i] > 0) {
                piles[i] = 1;
                pileCount++;
            } else {
                piles[i] = 0;
            }
        }
        if (tidy) {
            if (counts[baseChip] >= 5) {
                // Each five chips beyond the first five add a pile, within seven piles in all;
                // thirteen base chips make two piles.
                int more = counts[baseChip] / 5 - 1;
                if (pileCount + more > 7) {
                    more = 7 - pileCount;
                }
                piles[baseChip] += more;
                pileCount += more;
            }
            if (counts[top] >= 5) {
                int more = counts[top] / 5 - 1;
                if (pileCount + more > 7) {
                    more = 7 - pileCount;
                }
                piles[top] += more;
            }
        }
        int stack = 0;
        for (int i = 0; i < 6; i++) {
            if (counts[i] > 0) {
                int perPile = counts[i];
                int remainder = 0;
                final int pilesHere;
                if ((pilesHere = piles[i]) > 1) {
                    // Chips are shared evenly between a kind's piles, and the remainder goes one
                    // each to the first piles, so thirteen chips in two piles give 7 and 6.
                    perPile = counts[i] / pilesHere;
                    remainder = counts[i] - perPile * pilesHere;
                }
                for (int p = 0; p < pilesHere && stack < 7; stack++, p++) {
                    int height = perPile;
                    if (remainder > 0) {
                        height++;
                        remainder--;
                    }
                    stacks[2 + stack * 2] = height;
                    stacks[3 + stack * 2] = i;
                }
            }
        }
        stacks[0] = stack;
    }

    /**
     * Rebuilds stacks for a cash value, using the shared chipCounts scratch array.
     */
    private void setStacks(final int[] stacks, final int value) {
        splitIntoChips(chipCounts, value);
        buildStacks(chipCounts, stacks, true);
    }

    /**
     * Empties the piles but keeps the label in stacks[1].
     */
    private static void clearStacks(final int[] stacks) {
        for (int i = 0; i < 7; i++) {
            stacks[2 + i * 2] = 0;
            stacks[3 + i * 2] = 0;
        }
        stacks[0] = 0;
    }

    private static int stackValue(final int[] stacks) {
        int value = 0;
        for (int i = 0; i < 7; i++) {
            value += stacks[2 + i * 2] * chipValues[stacks[3 + i * 2]];
        }
        return value;
    }

    /**
     * Moves amount by value: both sides are rebuilt from their totals, so their piles may change
     * shape.
     */
    private void transferValue(final int[] from, final int[] to, final int amount) {
        final int fromValue = stackValue(from);
        final int toValue = stackValue(to);
        setStacks(from, fromValue - amount);
        setStacks(to, toValue + amount);
    }

    /**
     * Moves amount from from into to as real chips when it can. The denomination is the base chip
     * when amount is a multiple of it, otherwise the largest chip that divides it. The 1 chip
     * divides any amount, so one is always found for positive amounts. If from has too few chips
     * of that kind, both sides are rebuilt by value. Otherwise to gets piles of up to five, taken
     * from from's last matching piles first; 50 with a base of 5 makes two piles of five.
     */
    private void moveChips(final int[] from, final int[] to, final int amount) {
        clearStacks(to);
        int chip = -1;
        int count = amount / chipValues[baseChip];
        if (amount != count * chipValues[baseChip]) {
            for (int i = 0; i < 6; i++) {
                count = amount / chipValues[i];
                if (amount == count * chipValues[i]) {
                    chip = i;
                    break;
                }
            }
        } else {
            chip = baseChip;
        }
        int available = 0;
        for (int i = 0; i < from[0]; i++) {
            if (from[3 + i * 2] == chip) {
                available += from[2 + i * 2];
            }
        }
        if (available < count) {
            transferValue(from, to, amount);
            return;
        }
        int stack = 0;
        int remaining = count;
        int pile;
        for (; count > 0; count -= pile) {
            pile = Math.min(count, 5);
            to[3 + stack * 2] = chip;
            to[2 + stack * 2] = pile;
            stack++;
        }
        to[0] = stack;
        for (int i = from[0] - 1; remaining > 0 && i >= 0; i--) {
            if (from[3 + i * 2] == chip) {
                final int take = Math.min(from[2 + i * 2], remaining);
                from[2 + i * 2] -= take;
                remaining -= take;
            }
        }
        splitTallStacks(from);
    }

    /**
     * Halves piles of 12 or more chips, larger half first, and packs out empty piles; a 15-high
     * pile becomes 8 and 7. If that makes seven or more piles, the stacks are rebuilt from their
     * total value instead.
     */
    private void splitTallStacks(final int[] stacks) {
        final int[] heights = new int[14];
        final int[] kinds = new int[14];
        int total = 0;
        int n = 0;
        for (int i = 0; i < 7; i++) {
            final int height = stacks[2 + i * 2];
            final int kind = stacks[3 + i * 2];
            total += height * chipValues[kind];
            if (height > 0) {
                if (height < 12) {
                    heights[n] = height;
                    kinds[n] = kind;
                    n++;
                } else {
                    final int half = height / 2;
                    heights[n] = height - half;
                    kinds[n] = kind;
                    n++;
                    heights[n] = half;
                    kinds[n] = kind;
                    n++;
                }
            }
        }
        if (n >= 7) {
            setStacks(stacks, total);
            return;
        }
        for (int i = 0; i < n; i++) {
            stacks[2 + i * 2] = heights[i];
            stacks[3 + i * 2] = kinds[i];
        }
        stacks[0] = n;
        for (int i = n; i < 7; i++) {
            stacks[2 + i * 2] = 0;
            stacks[3 + i * 2] = 0;
        }
    }

    /**
     * Adds from's chips into into, rebuilds it tidy and empties from. Labels are left to the
     * caller.
     */
    private void mergeStacks(final int[] from, final int[] into) {
        countChips(into, chipCounts);
        countChips(from, otherChipCounts);
        addChips(chipCounts, otherChipCounts);
        buildStacks(chipCounts, into, true);
        clearStacks(from);
    }

    /**
     * Starts the bubble for a seat's action. Only codes in mask 0xf9 keep an amount, so codes 2
     * and 4 move no chips. The text id is 10 plus the code's bit index: code 32 is bit 5, text 15.
     * Skipping goes straight to the chip move, a seat already in view starts growing, and
     * otherwise the camera pans first.
     */
    private void showAction(final int seat, final int action, final int amount) {
        actionSeat = seat;
        actionPosition = game.seats[seat].position;
        actionCode = action;
        clearStacks(movingChips);
        if ((actionCode & 0xf9) > 0) {
            actionAmount = amount;
        } else {
            actionAmount = 0;
        }
        int bit = -1;
        for (int code = actionCode; code > 0; code >>= 1) {
            bit++;
        }
        actionText = str(10 + bit);
        actionX = seatXNormal[actionPosition] + 1;
        actionY = seatYNormal[actionPosition] + 12 + 1;
        if (skipAnimations) {
            actionState = 5;
        } else if (isCameraAt(actionPosition)) {
            actionState = 2;
        } else {
            focusSeat(actionPosition);
            actionState = 1;
        }
        actionShown = true;
        actionTimer = 0;
    }

    /**
     * Steps the bubble: wait for the pan, grow over 120 ms, hold the text for 1200 ms, shrink over
     * 120 ms, then move any amount to the pot. When the player chose from the action menu, the
     * bubble is skipped. The fold and raise marks are set as the bubble finishes growing. With
     * setting 1 the chips fly for 500 ms before joining the pot; otherwise they join at once.
     */
    private void updateActionBubble() {
        if (skipAnimations) {
            actionShown = false;
            return;
        }
        switch (actionState) {
            case 0:
                actionShown = false;
                return;
            case 1:
                if (isCameraSettled()) {
                    actionState = 2;
                    return;
                }
                break;
            case 2:
                if (actionSeat == 0 && actionCount > 1) {
                    if (actionAmount > 0) {
                        actionState = 5;
                        return;
                    }
                    actionState = 0;
                    return;
                }
                actionTimer += frameStep;
                if (actionTimer >= 120) {
                    actionState = 3;
                    actionTimer = 1200;
                    actionScale = 256;
                    switch (actionCode) {
                        case 2:
                            folded[actionSeat] = true;
                            break;
                        case 32:
                        case 64:
                            raised[actionSeat] = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Scale runs from 0 to 256 over 120 ms, so 60 ms gives 128.
                actionScale = (actionTimer << 8) / 120;
                return;
            case 3:
                actionTimer -= frameStep;
                if (actionTimer <= 0) {
                    actionState = 4;
                    actionTimer = 120;
                    return;
                }
                break;
            case 4:
                actionTimer -= frameStep;
                if (actionTimer <= 0) {
                    if (actionAmount > 0) {
                        actionState = 5;
                        return;
                    }
                    actionState = 0;
                    return;
                }
                actionScale = (actionTimer << 8) / 120;
                return;
            case 5:
                if (actionAmount > 0) {
                    if (isSettingOn(1)) {
                        moveChips(seatChips[actionSeat], movingChips, actionAmount);
                        seatChips[actionSeat][1] = game.seats[actionSeat].betTotal;
                        movingChips[1] = actionAmount;
                        chipFromX = seatChipX[actionPosition];
                        chipFromY = seatChipY[actionPosition];
                        actionTimer = 75;
                        actionState = 6;
                        return;
                    }
                    moveChips(seatChips[actionSeat], movingChips, actionAmount);
                    mergeStacks(movingChips, potChips);
                    seatChips[actionSeat][1] = game.seats[actionSeat].betTotal;
                    potChips[1] = game.pot;
                    actionState = 0;
                    return;
                }
                actionState = 0;
                return;
            case 6:
                actionTimer += frameStep;
                if (actionTimer >= 500) {
                    mergeStacks(movingChips, potChips);
                    movingChips[1] = 0;
                    potChips[1] = game.pot;
                    actionState = 0;
                    soundPlayer.play(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the flight only from the call that matches its start point. drawTable calls with below
     * false before the pot and true after it, so chips from seats above y 100 pass behind the pot
     * and chips from seats below pass in front. The flight eases in and out to (176, 100).
     */
    private void drawMovingChips(final Graphics g, final boolean below) {
        if (actionState == 6 && (chipFromY > 100) == below) {
            drawChipStacks(g, interpolate(chipFromX, 176, actionTimer, 500, 3),
                    interpolate(chipFromY, 100, actionTimer, 500, 3), 0, movingChips);
        }
    }

    /**
     * Frame size follows actionScale: at 256, halfHeight is 12 and halfWidth is 36, giving a 72 by
     * 24 frame. The text shows only while the bubble holds.
     */
    private void drawActionBubble(final Graphics g) {
        final int x = actionX - scrollX;
        switch (actionState) {
            case 2:
            case 3:
            case 4: {
                final int halfHeight = 24 * actionScale >> 9;
                final int halfWidth = 24 + halfHeight;
                drawFrame(g, x - halfWidth, actionY - halfHeight, 2 * halfWidth, 2 * halfHeight, false);
                break;
            }
            default:
                break;
        }
        if (actionState == 3) {
            textFont.drawString(g, actionText, x - 1, actionY - 1, 3);
        }
    }

    /**
     * Draws up to seven piles 11 pixels apart, in two rows when there are more than three. The
     * first row takes stackCount / 2 + 1 piles, and the second is offset 5 right and 5 down. align
     * -1 grows the row leftward from x, 0 centres it and 1 grows it rightward. The label in
     * stacks[1] sits above the piles when it is positive.
     */
    private void drawChipStacks(final Graphics g, final int x, final int y, final int align, final int[] stacks) {
        int drawX = x - scrollX;
        int drawY = y - tableOffsetY;
        final int stackCount = stacks[0];
        int centered = 0;
        int perRow = stackCount;
        int labelX = drawX;
        if (stackCount > 3) {
            perRow = stackCount / 2 + 1;
        }
        if (perRow > 1) {
            switch (align) {
                case -1:
                    drawX -= (perRow - 1) * 11;
                    labelX -= (perRow - 1) * 11 / 2;
                    break;
                case 0:
                    drawX -= (perRow - 1) * 11 / 2;
                    break;
                case 1:
                    labelX += (perRow - 1) * 11 / 2;
                    break;
                default:
                    break;
            }
        }
        final int secondRowX = drawX + 5;
        for (int i = 0; i < 7; i++) {
            if (stacks[2 + i * 2] > 0) {
                drawChipStack(g, drawX, drawY, stacks[2 + i * 2], stacks[3 + i * 2]);
                drawX += 11;
                if (i == perRow - 1) {
                    drawX = secondRowX;
                    drawY += 5;
                }
            }
        }
        g.setClip(0, 0, 176, 220);
        if (align == 0) {
            centered = 1;
        }
        final int label;
        if ((label = stacks[1]) > 0) {
            final String s = "" + label;
            if (centered != 0) {
                final int half = textFont.stringWidth(s) + 1 >> 1;
                if (labelX < 0) {
                    labelX = 0;
                } else if (labelX > 176) {
                    labelX = 176;
                }
                // For centred labels the centre moves from labelX + half at the left screen edge
                // to labelX - half at the right edge, so the text stays on screen; at x 88 it is
                // unchanged.
                labelX = interpolate(labelX + half, labelX - half, labelX, 176, 0);
            }
            textFont.drawString(g, s, labelX, drawY - 1, 65);
        }
    }

    /**
     * Caps a pile at 18 chips and draws the slices for that height from the bottom up. Drawing
     * stops at the list's 0 end or when a slice is off screen.
     */
    private void drawChipStack(final Graphics g, int x, int y, int height, final int chip) {
        x -= 5;
        if (height > 18) {
            height = 18;
        }
        final int color = chipColors[chip];
        for (int i = 0; i < 4; i++) {
            final short sprite;
            if ((sprite = chipStackSprites[height][i]) == 0) {
                return;
            }
            if ((y = drawChipSprite(g, sprite, x, y, color)) == 0) {
                return;
            }
        }
    }

    /**
     * Seats with a negative position are not placed at any position.
     */
    private void mapSeats() {
        for (int i = 0; i < 6; i++) {
            seatAtPosition[i] = -1;
        }
        for (int i = 0; i < game.seatCount; i++) {
            final int position;
            if ((position = game.seats[i].position) >= 0) {
                seatAtPosition[position] = i;
            }
        }
    }

    /**
     * Starts a seat layout change. Mode 2 becomes 3 when setting 1 is off, so without animations
     * the deal layout is never used. Repeating the current mode does nothing. Mode 0 snaps to the
     * start layout; the other modes animate there over 500 ms from the current positions.
     */
    private void setLayout(int mode) {
        if (mode == 2 && !isSettingOn(1)) {
            mode = 3;
        }
        if (mode == layoutMode) {
            return;
        }
        layoutMode = mode;
        int[] xs;
        int[] ys;
        switch (mode) {
            case 2:
                xs = seatXDeal;
                ys = seatYDeal;
                break;
            case 3:
                xs = seatXNormal;
                ys = seatYNormal;
                break;
            default:
                xs = seatXStart;
                ys = seatYStart;
                break;
        }
        if (mode == 0) {
            for (int i = 0; i < 6; i++) {
                seatXCur[i] = xs[i];
                seatYCur[i] = ys[i];
            }
            layoutTimer = 0;
            return;
        }
        for (int i = 0; i < 6; i++) {
            seatXFrom[i] = seatXCur[i];
            seatYFrom[i] = seatYCur[i];
            seatXTo[i] = xs[i];
            seatYTo[i] = ys[i];
        }
        layoutTimer = 500;
    }

    /**
     * Eases the seats in and out toward the target (mode 19) and snaps them onto it when the timer
     * ends.
     */
    private void updateLayout() {
        if (layoutTimer > 0) {
            layoutTimer -= frameStep;
            if (layoutTimer <= 0) {
                layoutTimer = 0;
                for (int i = 0; i < 6; i++) {
                    seatXCur[i] = seatXTo[i];
                    seatYCur[i] = seatYTo[i];
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    seatXCur[i] = interpolate(seatXFrom[i], seatXTo[i], layoutTimer, 500, 19);
                    seatYCur[i] = interpolate(seatYFrom[i], seatYTo[i], layoutTimer, 500, 19);
                }
            }
        }
    }

    /**
     * Draws the seat at a screen position: its face-up cards 2 to 5, as many as have been dealt,
     * 16 pixels apart above the name plate. It draws nothing when the 71-pixel plate is entirely
     * off screen. A folded seat shows its cards with the alternate sprites and the plate overlay,
     * and the active seat gets the highlight font.
     */
    private void drawSeat(final Graphics g, final int position) {
        final int seat;
        if ((seat = seatAtPosition[position]) < 0) {
            return;
        }
        final int x = seatXCur[position] - 35 - scrollX;
        final int cardY;
        final int plateY = (cardY = seatYCur[position] - 24) + 21;
        Loader player;
        if ((player = game.seats[seat]) == null) {
            return;
        }
        if (x >= 176) {
            return;
        }
        if (x + 71 < 0) {
            return;
        }
        final int shown = cardsShown[seat];
        int cardFlags = 0;
        int plateFlags = 0;
        if (folded[seat]) {
            cardFlags = 2;
            plateFlags = 1;
        } else if (seat == activeSeat) {
            plateFlags = 2;
        }
        for (int i = 2; i < 6; i++) {
            if (i < shown) {
                drawCard(g, x + 5 + (i - 2) * 16, cardY, player.cards[i], cardFlags);
            }
        }
        drawNamePlate(g, x, plateY, seat, player.chips, plateFlags);
    }

    /**
     * Seats on the right side (positions 0, 4 and 5) grow their piles leftward; the others grow
     * them rightward.
     */
    private void drawSeatChips(final Graphics g, final int position) {
        final int[] align = {-1, 1, 1, 1, -1, -1};
        final int seat;
        if ((seat = seatAtPosition[position]) < 0) {
            return;
        }
        drawChipStacks(g, seatChipX[position], seatChipY[position], align[position], seatChips[seat]);
    }

    /**
     * Flags: 1 draws the plate image over the text instead of under it, 2 uses the highlight font,
     * and 8 fills the plate black and blinks the highlight every 256 ms. The name is justified at
     * the top, and the amount, with a leading '-' when negative, sits at the bottom.
     */
    private void drawNamePlate(final Graphics g, final int x, final int y, final int seat, final int amount, final int flags) {
        if ((flags & 8) != 0) {
            g.setColor(0, 0, 0);
            g.fillRect(x, y, 71, 26);
        }
        if ((flags & 1) == 0) {
            g.drawImage(images[6], x, y, 20);
        }
        String s;
        if (amount >= 0) {
            s = formatMoney(amount);
        } else {
            s = "-" + formatMoney(-amount);
        }
        BitmapFont font = textFont;
        if ((flags & 2) != 0) {
            font = textFontHighlight;
        }
        if ((flags & 8) != 0 && (totalMillis & 0x100L) != 0L) {
            font = textFontHighlight;
        }
        font.drawStringJustified(g, game.seats[seat].name, x + 4, y + 1, 65);
        font.drawString(g, s, x + 4, y + 26 - 3, 36);
        if ((flags & 1) != 0) {
            g.drawImage(images[6], x, y, 20);
        }
    }

    /**
     * Card -1 draws nothing. Flag 4 draws the back and flag 2 the alternate face set; otherwise
     * the normal face is drawn with the rank row chosen by suit. Rank and suit select frames
     * within their sprite rows.
     */
    private void drawCard(final Graphics g, final int x, final int y, final int card, final int flags) {
        if (card == -1) {
            return;
        }
        if ((flags & 4) > 0) {
            drawSprite(g, SPR_CARD_BACK + spriteVariant, x, y, 0);
            g.setClip(0, 0, 176, 220);
            return;
        }
        final int rank = Loader.rankOf(card);
        final int suit = Loader.suitOf(card);
        if ((flags & 2) > 0) {
            drawSprite(g, SPR_CARD_FACE_HI, x, y, 0);
            drawSprite(g, SPR_RANK_HI, x + 2, y + 1, rank);
            drawSprite(g, SPR_SUIT_HI, x + 2, y + 10, suit);
        } else {
            drawSprite(g, SPR_CARD_FACE, x, y, 0);
            drawSprite(g, rankSpritesBySuit[suit], x + 2, y + 1, rank);
            drawSprite(g, SPR_SUIT, x + 2, y + 10, suit);
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Tiles a sprite row across length pixels, cropping the last piece and stopping at the
     * screen's right edge.
     */
    private static void drawHorizontal(final Graphics g, final int id, int x, final int y, int length) {
        if (x >= 176) {
            return;
        }
        if (x + length <= 0) {
            return;
        }
        final int image = sprites[id][0];
        final int sx = sprites[id][1];
        final int sy = sprites[id][2];
        final int w = sprites[id][3];
        final int h = sprites[id][4];
        int piece;
        for (; length > 0 && x < 176; x += piece, length -= piece) {
            piece = Math.min(length, w);
            g.drawRegion(images[image], sx, sy, piece, h, 0, x, y, 20);
        }
    }

    private static void drawVertical(final Graphics g, final int id, final int x, int y, int length) {
        if (x >= 176) {
            return;
        }
        final int image = sprites[id][0];
        final int sx = sprites[id][1];
        final int sy = sprites[id][2];
        final int w = sprites[id][3];
        final int h = sprites[id][4];
        if (x + w <= 0) {
            return;
        }
        int piece;
        for (; length > 0; length -= piece) {
            piece = Math.min(length, h);
            g.drawRegion(images[image], sx, sy, w, piece, 0, x, y, 20);
            y += piece;
        }
    }

    /**
     * Frames sit side by side in the image, so frame f starts f × width pixels right of the row's
     * x. Sprites wholly left or right of the screen are skipped.
     */
    private static void drawSprite(final Graphics g, final int id, final int x, final int y, final int frame) {
        if (x >= 176) {
            return;
        }
        final int image = sprites[id][0];
        int sx = sprites[id][1];
        final int sy = sprites[id][2];
        final int w = sprites[id][3];
        final int h = sprites[id][4];
        if (x + w <= 0) {
            return;
        }
        if (frame > 0) {
            sx += frame * w;
        }
        g.drawRegion(images[image], sx, sy, w, h, 0, x, y, 20);
    }

    // draws a chip slice upwards from y and returns its top edge, or 0 if clipped
    private static int drawChipSprite(final Graphics g, final int id, final int x, final int y, final int color) {
        if (x >= 176) {
            return 0;
        }
        final int sx = sprites[id][1];
        final int sy = sprites[id][2];
        final int w = sprites[id][3];
        final int h = sprites[id][4];
        final int top = y - h;
        if (x + w <= 0) {
            return 0;
        }
        // The chip kind's colour picks a column of image 5, one slice width per colour.
        g.drawRegion(images[5], sx + color * w, sy, w, h, 0, x, top, 20);
        return top;
    }

    /**
     * Anchor bit 0x200 picks the small text fonts and 0x100 the highlighted one; the low byte is
     * the Graphics anchor.
     */
    private static void drawText(final Graphics g, final String s, final int x, final int y, final int anchor) {
        if ((anchor & 0x200) != 0) {
            if ((anchor & 0x100) != 0) {
                textFontHighlight.drawString(g, s, x, y, anchor & 0xff);
                return;
            }
            textFont.drawString(g, s, x, y, anchor & 0xff);
            return;
        }
        if ((anchor & 0x100) != 0) {
            menuFontSelected.drawString(g, s, x, y, anchor & 0xff);
            return;
        }
        menuFontNormal.drawString(g, s, x, y, anchor & 0xff);
    }

    /**
     * Reads easeTable with linear blending between samples. t = 100 is index 3 (150) plus 4/32 of
     * the step to 200, which gives 156.
     */
    private static int ease(final int t) {
        final int index = t >> 5;
        final int fraction = t & 0x1f;
        int value = easeTable[index];
        if (fraction > 0) {
            value += (easeTable[index + 1] - value) * fraction >> 5;
        }
        return value;
    }

    /**
     * Maps time over duration to 0..1024, optionally reversed with bit 0x10 so that countdown
     * timers read as progress, then shapes it: 0 linear, 1 ease-in, 2 ease-out, 3 ease-in-out.
     * From 0 to 100 at time 250 of 500, mode 0 gives 50 and mode 2 gives 70, because ease(512) is
     * 724.
     */
    private int interpolate(final int from, final int to, final int time, final int duration, final int mode) {
        final int range = to - from;
        int t = (time << 10) / duration;
        if ((mode & 0x10) > 0) {
            t = 1024 - t;
        }
        switch (mode & 0xf) {
            case 1:
                t = 1024 - ease(1024 - t);
                break;
            case 2:
                t = ease(t);
                break;
            case 3:
                if (t >= 512) {
                    t = 512 + ease((t - 512) * 2) / 2;
                    break;
                }
                t = 512 - ease((512 - t) * 2) / 2;
                break;
            default:
                break;
        }
        return from + (range * t >> 10);
    }

    /**
     * Each result row is 29 pixels. The overflow beyond the area under the header, shifted into
     * 1/256 pixel units, is the scroll range. Eight rows under a 20-pixel header overflow by 232 -
     * 190 = 42 pixels. Without overflow, scrolling stays off.
     */
    private void initResultsScroll() {
        resultsTop = images[9].getHeight() + 3;
        resultsMaxScroll = game.resultCount * 29 - (210 - resultsTop) << 8;
        resultsScroll = 0;
        if (resultsMaxScroll > 0) {
            scrollable = true;
            return;
        }
        resultsMaxScroll = 0;
    }

    private void drawResults(final Graphics g) {
        final int[] gaps = new int[7];
        g.setClip(0, 0, 176, 220);
        g.setColor(0x61232e);
        g.fillRect(0, 0, 176, 220);
        int y = resultsTop - (resultsScroll >> 8);
        for (int i = 0; i < game.resultCount; i++) {
            int x = 75;
            Loader player;
            if ((player = game.seats[i]) != null) {
                int cardFlags = 0;
                int plateFlags = 0;
                switch (player.state) {
                    case 2:
                        cardFlags = 4;
                        break;
                    case 256:
                    case 1024:
                        if (player.bet > 0) {
                            plateFlags = 8;
                        }
                        break;
                    default:
                        break;
                }
                final int showHand = cardFlags == 0 && showResults ? 1 : 0;
                for (int j = 0; j < 7; j++) {
                    gaps[j] = 0;
                }
                if (showHand != 0) {
                    switch (player.handRank[0]) {
                        case 1:
                            gaps[1] = 1;
                            gaps[5] = 2;
                            break;
                        case 2:
                            gaps[2] = 1;
                            gaps[5] = 2;
                            break;
                        case 3:
                            gaps[4] = 1;
                            gaps[2] = 1;
                            gaps[5] = 1;
                            break;
                        case 4:
                        case 7:
                            gaps[3] = 1;
                            gaps[5] = 2;
                            break;
                        case 8:
                            gaps[4] = 1;
                            gaps[5] = 2;
                            break;
                        default:
                            gaps[5] = 3;
                            break;
                    }
                }
                drawNamePlate(g, 3, y, i, player.bet, plateFlags);
                for (int j = 0; j < 7; j++) {
                    int flags = cardFlags;
                    if (showResults) {
                        if (j >= 5) {
                            flags |= 2;
                        }
                    } else if (j < 2 || j == 6) {
                        flags |= 4;
                    }
                    x += gaps[j];
                    drawCard(g, x, y + 4, player.cards[j], flags);
                    x += 14;
                }
                y += 29;
            }
        }
        g.drawImage(images[9], 0, 0, 20);
        drawText(g, str(97), sideMargin, -1, 20);
    }

    private void drawGame(final Graphics g) {
        if (!showResults && !skipAnimations) {
            drawTable(g);
        } else if (!resultsClosed) {
            drawResults(g);
        }
        if (popupState > 0) {
            drawPopup(g);
        }
    }

    private void drawTable(final Graphics g) {
        g.setClip(0, 0, 176, 177);
        if (tableOffsetY < 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, -tableOffsetY);
        }
        if (scrollX < tableWidth) {
            g.drawImage(images[2], -scrollX, -tableOffsetY, 20);
        }
        if (scrollX > 0) {
            g.drawImage(images[3], -scrollX + tableWidth, -tableOffsetY, 20);
        }
        if (tableLogo > 0) {
            g.drawImage(images[tableLogo], 10 - scrollX, 69 - tableOffsetY, 20);
        }
        g.setClip(0, 0, 176, 220);
        drawSeatChips(g, 3);
        drawSeatChips(g, 4);
        drawSeatChips(g, 2);
        drawSeatChips(g, 5);
        drawMovingChips(g, false);
        drawChipStacks(g, 176, 100, 0, potChips);
        drawMovingChips(g, true);
        drawSeatChips(g, 1);
        drawChipStacks(g, seatChipX[0], seatChipY[0], -1, seatChips[0]);
        drawSeat(g, 3);
        drawSeat(g, 4);
        drawSeat(g, 2);
        drawSeat(g, 5);
        drawSeat(g, 1);
        drawActionBubble(g);
        drawDealCard(g);
        drawActionMenu(g);
        g.setClip(0, 0, 176, 220);
        g.drawImage(images[7], 0, 177, 20);
        Loader player;
        if ((player = game.seats[0]) != null) {
            BitmapFont font;
            if (activeSeat == 0) {
                font = textFontHighlight;
            } else {
                font = textFont;
            }
            font.drawStringJustified(g, game.seats[0].name, 1, 179, 68);
            font.drawString(g, formatMoney(player.chips), 1, 193, 20);
            for (int i = 0; i < cardsShown[0]; i++) {
                int y;
                if (i > 1 && i < 6) {
                    y = 181;
                } else {
                    y = 185;
                }
                int flags = 1;
                if (player.state == 2) {
                    flags = 3;
                }
                drawCard(g, 71 + i * 15, y, player.cards[i], flags);
            }
        }
        drawPrompt(g);
        g.setClip(0, 0, 176, 220);
    }

    private void measureActionMenu() {
        int widest = 0;
        for (int id = 10; id <= 17; id++) {
            final String s = str(id);
            final int width;
            if ((width = labelFont.stringWidth(s)) > widest) {
                widest = width;
            }
        }
        actionLabelWidth = labelFont.stringWidth("8. ");
        actionMenuWidth = actionLabelWidth + widest;
    }

    private void drawActionMenu(final Graphics g) {
        int rowHeight = 0;
        switch (actionMenuState) {
            case 0:
                return;
            case 1:
            case 3:
                rowHeight = 12 * actionMenuTimer / 250;
                break;
            case 2:
                rowHeight = 12;
                break;
            default:
                break;
        }
        final int x = 172 - actionMenuWidth;
        int y = 177 - actionCount * (rowHeight + 1);
        for (int i = 0; i < 4; i++) {
            if (actionCodes[i] >= 0) {
                g.setClip(0, y, 176, rowHeight);
                g.drawImage(images[9], x, y, 20);
                labelFont.drawString(g, actionKeyLabels[i], x + 2, y, 20);
                labelFont.drawString(g, actionNames[i], x + 2 + actionLabelWidth, y, 20);
                y += rowHeight + 1;
            }
        }
    }

    private void buildActionMenu(final int available) {
        int duplicateSeen = 0;
        for (int i = 0; i < 4; i++) {
            actionCodes[i] = -1;
        }
        for (int bit = 1; bit <= 2048; bit <<= 1) {
            if ((bit & available) > 0) {
                switch (bit) {
                    case 1:
                    case 4:
                    case 8:
                        actionCodes[0] = bit;
                        break;
                    case 2:
                        actionCodes[2] = bit;
                        break;
                    case 16:
                    case 32:
                    case 128:
                        actionCodes[1] = bit;
                        break;
                    case 64:
                    case 2048:
                        actionCodes[3] = bit;
                        break;
                    default:
                        break;
                }
            }
        }
        actionCount = 0;
        for (int i = 0; i < 4; i++) {
            actionNames[i] = null;
            if (actionCodes[i] >= 0) {
                int action;
                if ((action = game.actionFor(actionCodes[i], game.seats[0])) == 128) {
                    if (duplicateSeen != 0) {
                        action = 0;
                        actionCodes[i] = -1;
                    } else {
                        duplicateSeen = 1;
                    }
                }
                if (action == 2048) {
                    action = 64;
                }
                if (action > 0) {
                    int bitIndex = -1;
                    for (; action > 0; action >>= 1) {
                        bitIndex++;
                    }
                    actionCount++;
                    actionNames[i] = str(10 + bitIndex);
                }
            }
        }
    }

    private void handleKeys() {
        keysDown &= ~0x60000;
        keysPrevious = keysDown;
        keysDown |= keysLatched;
        keysDown &= ~keysReleased;
        keysPressed = keysDown & ~keysPrevious;
        keysLatched = 0;
        keysReleased = 0;
    }

    private void clearInput() {
        keysReleased = 0;
        keysLatched = 0;
        keysPrevious = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    private final int keyToFlag(final int keyCode) {
        int flag = 0;
        switch (keyCode) {
            case -8:
                return 0x80000;
            case -7:
                return 0x40000;
            case -6:
                return 0x20000;
            case KEY_POUND:
                return 0x40000;
            case KEY_STAR:
                return 0x20000;
            default: {
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    return 1 << keyCode - KEY_NUM0;
                }
                int gameAction;
                if ((gameAction = getGameAction(keyCode)) == 0) {
                    gameAction = keyCode;
                }
                switch (gameAction) {
                    case UP:
                        flag = 0x2000;
                        break;
                    case LEFT:
                        flag = 0x10000;
                        break;
                    case RIGHT:
                        flag = 0x4000;
                        break;
                    case DOWN:
                        flag = 0x8000;
                        break;
                    case FIRE:
                        flag = 0x1000;
                        break;
                    default:
                        break;
                }
                return flag;
            }
        }
    }

    protected final void keyPressed(final int keyCode) {
        if (pauseState <= 0 && isShown()) {
            keysLatched |= keyToFlag(keyCode);
            return;
        }
        if (pauseState == 1 && isShown()) {
            pauseState++;
            Display.getDisplay(midlet).callSerially(this);
        } else {
            pauseState = 1;
        }
        clearInput();
    }

    protected final void keyReleased(final int keyCode) {
        keysReleased |= keyToFlag(keyCode);
    }

    private static void saveSoftKeys() {
        savedLeftSoftKey = leftSoftKey;
        savedRightSoftKey = rightSoftKey;
        savedScrollable = scrollable;
    }

    private void restoreSoftKeys() {
        rightSoftKey = -1;
        leftSoftKey = -1;
        setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
        scrollable = savedScrollable;
    }

    private void savePauseSoftKeys() {
        pauseLeftSoftKey = leftSoftKey;
        pauseRightSoftKey = rightSoftKey;
        setSoftKeys(0, 0);
    }

    private void restorePauseSoftKeys() {
        rightSoftKey = -1;
        leftSoftKey = -1;
        setSoftKeys(pauseLeftSoftKey, pauseRightSoftKey);
    }

    private void setLabels(final int language) {
        if (language >= 0) {
            leftSoftKey = 1;
            rightSoftKey = 5;
            leftLabel = menuStrings[1][language];
            rightLabel = menuStrings[2][language];
            return;
        }
        leftSoftKey = 0;
        rightSoftKey = 0;
        leftLabel = null;
        rightLabel = null;
    }

    private void setSoftKeys(final int left, final int right) {
        if (leftSoftKey != left) {
            leftSoftKey = left;
            if (leftSoftKey > 0) {
                leftLabel = str(leftSoftKey + 18 - 1);
            } else {
                leftLabel = " ";
            }
        }
        if (rightSoftKey != right) {
            rightSoftKey = right;
            if (rightSoftKey > 0) {
                rightLabel = str(rightSoftKey + 18 - 1);
                return;
            }
            rightLabel = " ";
        }
    }

    private void drawSoftKeys(final Graphics g) {
        if ((leftSoftKey | rightSoftKey) == 0) {
            return;
        }
        if (!resourcesLoaded) {
            g.setFont(menuFont);
            g.setColor(0xffffff);
            if (leftSoftKey > 0) {
                g.drawString(leftLabel, 2, 220, 36);
            }
            if (rightSoftKey > 0) {
                g.drawString(rightLabel, 174, 220, 40);
            }
            return;
        }
        if (images[9] != null) {
            g.drawImage(images[9], 0, 210, 20);
        }
        drawScrollArrows(g);
        if (leftSoftKey > 0) {
            textFont.drawString(g, leftLabel, 2, 220, 36);
        }
        if (rightSoftKey > 0) {
            textFont.drawString(g, rightLabel, 174, 220, 40);
        }
    }

    private void drawScrollArrows(final Graphics g) {
        if (scrollable) {
            final int bounce = bounceOffsets[(int) totalMillis >> 7 & 3];
            if ((scrollArrows & 1) > 0) {
                drawSprite(g, SPR_ARROW, 88 - sprites[SPR_ARROW][3], 211 - bounce, 0);
            }
            if ((scrollArrows & 2) > 0) {
                drawSprite(g, SPR_ARROW, 88, 212 + bounce, 1);
            }
            g.setClip(0, 0, 176, 220);
        }
    }

    // returns the locale index, or a language-only match flagged with 0x8000, or -1
    private int findLocale(String locale) {
        int found = -1;
        try {
            if (locale == null) {
                locale = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            locale = null;
        }
        if (locale != null) {
            for (int i = 0; i < locales.length; i++) {
                if (locales[i].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
                    found = i;
                    break;
                }
            }
            if (found == -1) {
                for (int i = 0; i < locales.length; i++) {
                    if (locales[i].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0) {
                        return i | 0x8000;
                    }
                }
                return found;
            }
            return found;
        }
        return found;
    }

    private void loadBabble(final String path, final String locale, int language) {
        DataInputStream dis = null;
        try {
            if (language < 0 && (language = findLocale(locale)) == -1) {
                language = 0;
            }
            languageIndex = (byte) (language & 0x7fff);
            final InputStream in = Runtime.getRuntime().getClass()
                    .getResourceAsStream(path + "." + locales[languageIndex]);
            dis = new DataInputStream(in);
            final int size = dis.readInt();
            babbleData = new byte[size];
            int read = 0;
            while ((read += dis.read(babbleData, read, size - read)) < size) {
            }
        } catch (IOException e) {
            System.out.println("ERROR: Couldn't load babble file." + e);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
            }
        }
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }

    private String str(int id) {
        try {
            if (id <= 1) {
                return offerText[id];
            }
            if (id <= 9) {
                return menuStrings[id - 2][languageIndex];
            }
            id -= 10;
            babbleStream.reset();
            babbleStream.skip(id << 2);
            babbleStream.skip(babbleStream.readInt());
            babbleStream.skip(2L);
            return babbleStream.readUTF();
        } catch (IOException e) {
            System.out.println("Couldn't find word " + id + " " + e);
            return null;
        }
    }
}
