/*
 * Runs a falling-piece matching game on a MIDP canvas as a state machine: setState sets up each
 * screen (splash, language and main menus, play, pause, name entry, score tables, results), while
 * updateLogic and moveCursor decide when to leave it. During play, updateObjects spawns pairs of
 * pieces and settles them into a 6x10 board. It then resolves runs of equal pieces into a merged
 * piece of the next kind. Nearly all state is static and shared: board, activePieces, the falling,
 * match and pending lists and the pendingDrops counter are kept consistent by placePiece,
 * settleFallingPieces, resolveChains and landPieces together. Resources load lazily in
 * prepareScreen, with a full or reduced set chosen by difficulty, and settings and high scores
 * persist through named record stores in loadRecords and onExit. Drawing is split across
 * drawLayer, drawObjects, drawHud and drawMap, with dirtyFlags bits choosing which HUD parts
 * repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game subclass whose single instance is reached through the inherited static instance; nearly
 * every member is static, so only one game can run at a time.
 */
public final class Scene extends Game
{
   /**
    * Index of the next splash image; setState(0) raises it after each successful load, and once it
    * reaches splashPaths.length, state 0 hands over to state 1.
    */
   public static int splashIndex = 0;
   public static final String[] splashPaths = {
         "/lg.png",
         "/devlogo.png"
   };

   /**
    * Element 0 is the marker that loadRecords compares against the stored settings[0]; if they
    * differ, every record store is deleted and these defaults are copied into settings.
    */
   public static final int[] defaultSettings = { 0x67, 0, 0, 0, 0, 0, 0, 0 };
   /**
    * Persisted in the "GMEXTD" store. Index 5 holds the choice made on the language screen, and
    * updateStats keeps a running average at index 2 + difficulty and a count at index
    * 4 + 2 * difficulty.
    */
   public static final int[] settings = { 0, 0, 0, 0, 0, 0, 0, 0 };
   /**
    * Persisted in "GMHISCRLVLS" but not otherwise read by this class.
    */
   public static int[] hiScoreLevels = { 1 };
   /**
    * Six entries in two groups of three, parallel to hiScores, hiScoreLevel and scoreSubmitted;
    * insertHighScore keeps slots 0..2 in ascending order, so slot 0 holds the lowest score of the
    * group.
    */
   public static String[] hiScoreNames = { "TOM", "DICK", "HARRY", "TOM", "DICK", "HARRY" };
   /**
    * Slot 0 is the threshold for name entry: setState(8) and insertHighScore both ignore a score
    * that does not beat it.
    */
   public static int[] hiScores = { 100, 200, 500, 100, 200, 500 };
   public static int[] hiScoreLevel = { 1, 2, 3, 1, 2, 3 };

   public static int difficulty = 0;

   /**
    * Single slot holding the whole name-entry row, so it carries the padding dots and the 'e' end
    * marker; buildHelpText(16) returns it, and its length minus one bounds the cursor in
    * nudgeName.
    */
   public static String[] playerNames = { "PLAYERe..." };
   /**
    * When true, the first edit key pressed in name entry replaces the row with a fresh one-letter
    * name before editing; setState(8) raises it again for every new entry.
    */
   public static boolean hintPending = true;
   /**
    * Per-entry flag parallel to hiScores: 0 means submitScore has not yet accepted that entry, and
    * submitScores retries every such entry.
    */
   public static int[] scoreSubmitted = { 1, 1, 1 };

   public static Image logo = null;
   /**
    * Board-sized background slices made by buildBackground; set to null once resetGame has copied
    * them into previewPieces or when building fails.
    */
   public static SpriteSet mapSprite = null;
   /**
    * Four actors, one per background slice, used as gridView listeners; cleared by a difficulty
    * change so the next reset rebuilds them.
    */
   public static Actor[] previewPieces = null;
   public static SpriteSet borderEdge = null;
   public static SpriteSet borderCorner = null;
   public static SpriteSet titleSprite = null;

   public static SpriteSet counterSprite = null;
   public static SpriteSet cursorSprite = null;
   public static SpriteSet scoreIcon = null;
   public static SpriteSet levelIcon = null;
   /**
    * Screen position of the menu cursor sprite drawn by drawHud; set to the top centre in
    * setState(2).
    */
   public static Point cursorPos = new Point();

   // level stuff
   public static final int[] speedTable = new int[] { 26, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66 };
   public static final int[][] dropTable = new int[][] { { 0, 0, 0, 0, 10, 55, 35 }, { 0, 0, 0, 10, 33, 33, 26 }, { 0, 0, 8, 25, 24, 23, 20 }, { 0, 7, 21, 20, 20, 19, 13 }, { 5, 17, 17, 17, 17, 17, 10 }, { 10, 17, 16, 16, 16, 16, 9 }, { 17, 16, 15, 15, 14, 14, 9 }, { 17, 16, 16, 16, 14, 13, 8 } };
   /**
    * Number of advanceLevel calls needed per level, indexed by level and clamped to the last
    * entry; the level counter in drawLayer fills in proportion to tickCounter over this value.
    */
   public static final int[] levelDelayTable = new int[] { 2, 2, 3, 3, 3, 3, 3, 3, 3 };

   /**
    * colors, pieceTypes, shapeTable and rowLimits are parallel theme tables read with one random
    * index in resetGame, so they must keep the same length (pieceTypes.length bounds the draw):
    * board fill colour, centre image resource, scattered frame indices and scatter sheet resource.
    */
   public static final int[] colors = new int[] {0xff6699bb, 0xff668899, 0xff4488aa, 0xff88aaaa};
   public static final int[] pieceTypes = new int[] {0, 6, 3, 13};
   public static final int[][] shapeTable = new int[][] { { 0, 1, 1, 1, 2, 2, 2 }, { 0, 1, 1, 1, 1, 2, 2 }, {0, 1, 1, 1, 1, 2, 2}, { 0, 0, 1, 1, 2, 2, 2 } };
   public static final int[] rowLimits = new int[] {10, 15, 16, 17};

   // scene variables
   public static boolean showingResults = false;
   /**
    * dropTimer starts at 500 and counts down in updateObjects while nothing is in motion; a pair
    * may spawn only once it has gone negative.
    */
   public static int messageTimer = 0, dirtyFlags = 0, gameState = 0, elapsedTicks = 0, transitionTimer = 0, dropTimer = 500;

   /**
    * Indexed board[column][row], 6 columns by 10 rows, with row 9 at the bottom (findFreeRow scans
    * upwards from it); pieceAt and placePiece do the bounds checks.
    */
   public static Screen[][] board = new Screen[6][10];
   /**
    * Pieces of the current pair still under control; placePiece compacts the array when one lands,
    * and updateObjects drops any whose state2 is no longer 0.
    */
   public static Screen[] activePieces = new Screen[2];

   /**
    * Holds pieces linked through sweepB after landPieces merges them; settleFallingPieces drains
    * it on the next update.
    */
   public static DoublyLinkedList fallingList = new DoublyLinkedList();
   /**
    * Filled by Screen.propagate during checkMatch with the group connected to a matching piece,
    * then emptied by landPieces.
    */
   public static DoublyLinkedList matchList = new DoublyLinkedList();
   /**
    * Holds sweepA links of newly placed pieces waiting for resolveChains to test them for matches.
    */
   public static DoublyLinkedList pendingList = new DoublyLinkedList();

   public static int score = 0, level = 0;
   /**
    * tickCounter counts advanceLevel calls within the current level; activeCount is the number of
    * pieces spawned per pair and matchLength the run size needed for a match.
    */
   public static int tickCounter = 0, activeCount = 3, matchLength = 3;

   /**
    * Kinds of the upcoming pair, drawn as the preview; spawnPieces gives each new piece the old
    * kind and draws a replacement with Screen.pickKind.
    */
   public static int[] nextPieceKinds = new int[2];

   /**
    * frameCount and elapsedTime grow only while Game.softKeyMode is set, and updateStats turns
    * them into frames per second before zeroing both.
    */
   public static long frameCount = 0;
   public static long elapsedTime = 0;
   /**
    * Cycles 0..4 in drawCursor; animFrame / 3 is 0 for frames 0-2 and 1 for frames 3-4, so the
    * arrows bob by one pixel.
    */
   public static int animFrame = 0;
   /**
    * Target of the timed text screens (6, 10, 12, 13) in updateLogic; every setState call resets
    * it to 2, the main menu.
    */
   public static byte nextState;

   // state-specific variables
   public static boolean[] columnDirty = new boolean[5];
   /**
    * pieceDrops counts spawns since the last scoring match (a match with none raises
    * chainMultiplier); pendingDrops counts pieces in motion, rising on spawn and removal and
    * falling when a piece is placed or settles.
    */
   public static int comboCount = 0, pieceDrops = 0, pendingDrops = 0, lockCount = 0, chainMultiplier = 1;
   public static int currentColor;

   /**
    * Top-left corner of the board inside the play area, computed by updateLayout; boardRect holds
    * its size with position (0, 0) for drawing in board coordinates.
    */
   public static final Point boardOrigin = new Point();
   public static final LayerGroup boardRect = new LayerGroup();
   public static final LayerGroup screenRect = new LayerGroup();

   /**
    * Either "" or "s"; appended to most "/b" resource names so screens too small for 16-pixel
    * cells load the reduced art.
    */
   public static String resourceSuffix = "";

   /**
    * Set once resources for the current difficulty are loaded; cleared by choosing a new
    * difficulty so prepareScreen loads again.
    */
   public static boolean initialized = false;

   /**
    * titleY, titleOffset and titleX are derived from the board and border width in updateLayout,
    * and only while initialized.
    */
   public static int titleY, titleOffset, titleX, backgroundColor = 0xff999977;

   /**
    * Non-null only when a loader built it; drawObjects, placePiece, markColumnDirty and resetGame
    * all take a different path when it is null.
    */
   public static TiledLayer gridView = null;

   /**
    * Loads resources once per difficulty and shows a loading message, repainted before the slow
    * work so it is on screen while images are parsed.
    */
   private static void prepareScreen()
   {
      if (!initialized)
      {
         showHelpText((byte) 12, 0);
         Game.setState((short) 0, (short) 64);
         ((Canvas) instance).repaint();
         int width = ((Displayable) instance).getWidth();
         int height = ((Displayable) instance).getHeight();
         // small screens use the reduced resource set
         if (width < Screen.laneCount * 16 || 2 + height < Screen.lockFrames * 16)
         {
            // This suffix must be set before either loader runs, since both build resource names
            // from it.
            resourceSuffix = "s";
         }
         // A failed full load sets difficulty to 1 itself, so the next test is then true and the
         // reduced set is loaded in the same call.
         if (difficulty == 0 && !loadFullResources())
         {
            showHelpText((byte) 13, 0);
            Game.setState((short) 0, (short) 65);
            ((Canvas) instance).repaint();
         }
         if (difficulty == 1 && !loadBasicResources())
         {
            // initialized stays false here, so the next entry to the main menu tries the load
            // again.
            return;
         }
         initialized = true;
      }
   }

   /**
    * Releases every full-set resource first and collects garbage so the reduced set fits in
    * memory; only the shared sprite sheet is kept if already loaded. Returns false only if that
    * sheet fails; other failures leave their fields null, which the drawing code checks for.
    */
   private static boolean loadBasicResources()
   {
      try
      {
         borderEdge = null;
         counterSprite = null;
         Screen.bossSprite = null;
         borderCorner = null;
         scoreIcon = null;
         levelIcon = null;
         gridView = null;
         mapSprite = null;
         GameUtils.collectGarbage();
         try
         {
            if (Screen.spriteSheet == null)
            {
               // frameTable must be set right after parsing, because the new sheet is built
               // without it.
               Screen.spriteSheet = GameUtils.parseSpriteSet(GameUtils.readResourceBytes("/b" + resourceSuffix, 8), 1);
               Screen.spriteSheet.frameMap = Screen.frameOrder;
            }
         }
         catch (Throwable t)
         {
            return false;
         }
         try
         {
            borderEdge = GameUtils.parseSpriteSet(GameUtils.readResourceBytes("/b" + resourceSuffix, 1), 0);
            GameUtils.collectGarbage();
            // The counter always comes from "/b" without the suffix, so small and large screens
            // share this art.
            counterSprite = GameUtils.parseSpriteSet(GameUtils.readResourceBytes("/b", 2), 0);
            GameUtils.collectGarbage();
            borderCorner = GameUtils.parseSpriteSet(GameUtils.readResourceBytes("/b" + resourceSuffix, 4), 0);
            GameUtils.collectGarbage();
         }
         catch (Throwable t)
         {
         }
         GameUtils.collectGarbage();
         try
         {
            // One column of five tiles filled with the first theme colour; resetGame overwrites
            // them with the chosen colour.
            int[][] tiles = new int[1][5];
            for (int x = 0; x < tiles.length; x++)
            {
               for (int y = 0; y < tiles[x].length; y++)
               {
                  tiles[x][y] = colors[0];
               }
            }
            GameUtils.collectGarbage();
            // The layer covers the full 6 x 10 cell board in pixels, split into the 1 x 5 tile
            // grid built above.
            gridView = new TiledLayer(new Point(Screen.cellSize * 6, Screen.cellSize * 10), new Point(1, 5), new Point(0, 0), tiles, 388);
         }
         catch (Throwable t)
         {
         }
         GameUtils.collectGarbage();
      }
      catch (Exception e)
      {
         // Switching to the reduced set here keeps later calls from trying the full set again.
         difficulty = 1;
         GameUtils.logError(e, "GMEngine static init", 6);
         return false;
      }
      GameUtils.collectGarbage();
      return true;
   }

   /**
    * Loads only what is still null, so a retry reuses sheets that loaded before. Any failure
    * clears the optional full-set sheets, sets difficulty to 1 and returns false, which
    * prepareScreen answers by loading the reduced set. On success it sets initialized itself.
    */
   private static boolean loadFullResources()
   {
      try
      {
         if (borderEdge == null)
         {
            borderEdge = GameUtils.parseSpriteSet(GameUtils.readResourceBytes("/b" + resourceSuffix, 1), 0);
         }
         GameUtils.collectGarbage();
         if (counterSprite == null)
         {
            counterSprite = GameUtils.parseSpriteSet(GameUtils.readResourceBytes("/b", 2), 0);
         }
         GameUtils.collectGarbage();
         if (Screen.spriteSheet == null)
         {
            Screen.spriteSheet = GameUtils.parseSpriteSet(GameUtils.readResourceBytes("/b" + resourceSuffix, 8), 1);
            Screen.spriteSheet.frameMap = Screen.frameOrder;
         }
         GameUtils.collectGarbage();
         try
         {
            // These sheets exist only in the full set; a failure anywhere in this block sends the
            // game to the reduced set.
            Screen.bossSprite = GameUtils.parseSpriteSet(GameUtils.readResourceBytes("/b" + resourceSuffix, 9), 0);
            Screen.bossSprite.frameMap = Screen.walkFrames;
            if (borderCorner == null)
            {
               borderCorner = GameUtils.parseSpriteSet(GameUtils.readResourceBytes("/b" + resourceSuffix, 4), 0);
            }
            scoreIcon = new SpriteSet(GameUtils.loadResourceImage("/b" + resourceSuffix, 11), 1, 1, 0);
            levelIcon = new SpriteSet(GameUtils.loadResourceImage("/b" + resourceSuffix, 12), 1, 1, 0);
         }
         catch (Throwable t)
         {
            Screen.bossSprite = null;
            borderCorner = null;
            titleSprite = null;
            difficulty = 1;
            return false;
         }
         GameUtils.collectGarbage();
         int[][] tiles = new int[1][5];
         for (int x = 0; x < tiles.length; x++)
         {
            for (int y = 0; y < tiles[x].length; y++)
            {
               tiles[x][y] = colors[0];
            }
         }
         GameUtils.collectGarbage();
         // Same five-tile layer as the reduced set builds, so the rest of the code sees one layout
         // for both difficulties.
         gridView = new TiledLayer(new Point(Screen.cellSize * 6, Screen.cellSize * 10), new Point(1, 5), new Point(0, 0), tiles, 388);
         GameUtils.collectGarbage();
      }
      catch (Exception e)
      {
         difficulty = 1;
         mapSprite = null;
         GameUtils.logError(e, "GMEngine static init", 3);
         return false;
      }
      GameUtils.collectGarbage();
      initialized = true;
      return true;
   }

   public Scene()
   {
      // difficulty is forced to 0 before loading, so it stays 0 unless the saved "GMSET" record
      // supplies a value.
      super(false);
      difficulty = 0;
      loadRecords();
   }

   /**
    * Wraps the help text for textID to as many characters as fit with one character of margin on
    * each side, then centres the lines vertically with 1.5-line spacing. For example, 8-pixel
    * glyphs on a 208-pixel screen give spacing 12, and five lines start at (208 - 60) / 2 = 74;
    * text taller than the screen starts one spacing down. drawMap reads the fixed-point camera Y
    * set here.
    */
   private static void showHelpText(byte textID, int color)
   {
      dirtyFlags |= 0xef;

      messageTimer = 0;
      SpriteSet fontSet = GameUtils.spriteSets[color];
      int lineSpacing =  3 * fontSet.frameSize.posY / 2;

      Game.tileGrid = GameUtils.wrapText(buildHelpText(textID), true, (Game.screenWidth - fontSet.frameSize.posX * 2) / fontSet.frameSize.posX);
      int topY = (Game.screenHeight - lineSpacing * Game.tileGrid.length) / 2;
      if (topY < 0) topY = lineSpacing;
      Game.camera.posY = GameUtils.intToFixed(topY);
      Game.tileImageIndex = 3;
   }

   /**
    * Common reset first (layout, dirty flags, camera, cursor index), then per-mode setup, ending
    * in Game.setState for that screen. Some modes chain straight into another: 0 moves to 1 after
    * the last splash, 8 goes to 10 without a high score, and 11 always goes on to 12.
    */
   public final static void setState(int mode)
   {
      GameUtils.setOrigin(0, 0, false);

      dirtyFlags |= 0xef;
      messageTimer = 0;
      showingResults = false;
      // Layout is recomputed before anything below reads cellSize or boardOrigin; dirtyFlags is
      // then overwritten with 239 (0xef), every HUD bit but 0x10.
      updateLayout();
      dirtyFlags = 239;

      gameState = mode;
      elapsedTicks = 0;
      Game.keyEventSeen = false;

      Game.softKeyMode = false;

      Game.tileIndex = 0;

      Game.camera.set(GameUtils.intToFixed(Game.screenWidth / 2), GameUtils.intToFixed((4 * Game.screenHeight) / 5));
      Game.viewPort.set(((Displayable) instance).getWidth() / 2, GameUtils.originY + Game.screenHeight / 2);
      Game.levelOffset = 3;
      Game.tileImageIndex = 3;

      nextState = 2;

      switch (mode)
      {
         // Splash sequence: each pass shows the next image for 5500 ticks, after which updateLogic
         // calls setState(0) again for the following image.
         case 0:
         {
            Game.layerFlags = -1;
            try
            {
               if (splashIndex >= splashPaths.length)
               {
                  setState((byte) ((int) mode + 1));
                  return;
               }
               else
               {
                  Game.background = new SpriteSet(GameUtils.loadImage(splashPaths[splashIndex]));
                  splashIndex++;
                  Game.viewPort.set(((Displayable) instance).getWidth() / 2, ((Displayable) instance).getHeight() / 2);
                  Game.levelOffset = 3;
                  if (null == logo)
                  {
                     // Loaded once and kept for the tiled transitions drawn in drawHud and
                     // drawLayer.
                     logo = GameUtils.loadResourceImage("/b", 14);
                  }
               }
            }
            catch (Exception k)
            {
               GameUtils.logError(k, null, 1);
               return;
            }
            transitionTimer = 5500;
            Game.setState((short) 512, (short) 641);
            return;
         }

         // Language menu: one line per Languages.LANGUAGES entry, with the cursor starting on the
         // choice saved in settings[5].
         case 1:
         {
            Game.background = null;
            GameUtils.collectGarbage();
            Game.tileGrid = GameUtils.wrapText(buildHelpText((byte) -1), true, 0);
            Game.tileIndex = settings[5];
            Game.layerFlags = -4469590;
            Game.setState((short) 32, (short) 41);
            return;
         }

         // Main menu: loads resources through prepareScreen, then picks the title picture. It
         // reuses titleSprite when resetGame has built one, or otherwise loads a plain title image
         // whose resource depends on the suffix.
         case 2:
         {
            try
            {
               cursorSprite = null;

               Game.background = null;
               GameUtils.collectGarbage();
               prepareScreen();

               Game.camera.set(GameUtils.intToFixed(Game.screenWidth / 2), GameUtils.intToFixed((4 * Game.screenHeight) / 5));
               Game.background = null;
               if (titleSprite != null) Game.background = titleSprite;
               // Under difficulty 1 the title is used for this screen only; the current sprite
               // still holds it while it is shown.
               if (1 == difficulty) titleSprite = null;
               if (null == Game.background)
               {

                  if (0 == resourceSuffix.length())
                  {
                     Game.background = new SpriteSet(GameUtils.loadResourceImage("/z", 0), 1, 1, 0);
                  }
                  else
                  {
                     Game.background = new SpriteSet(GameUtils.loadResourceImage("/bs", 5), 1, 1, 0);
                  }
               }
               // Only difficulty 0 caches the title, so the plain image is not reloaded on every
               // return to the menu.
               if (null == titleSprite && 0 == difficulty) titleSprite = Game.background;
               cursorSprite = new SpriteSet(GameUtils.loadResourceImage("/b", 7), 1, 1, 0);
               cursorPos.posX = ((Displayable) instance).getWidth() / 2;
               cursorPos.posY = GameUtils.originY + 1;
            }
            catch (Exception k)
            {
               GameUtils.logError(k, null, 5);
               return;
            }
            Game.tileGrid = GameUtils.wrapText(buildHelpText((byte) 0), true, 0);
            Game.layerFlags = -4469590;
            Game.setState((short) 544, (short) 681);
            return;
         }

         // Play state: timing runs for updateStats, and showingResults makes drawMap draw the text
         // lines and scrollCamera do nothing.
         case 3:
         {
            cursorSprite = null;
            Game.background = null;
            showingResults = true;
            Game.softKeyMode = true;
            Game.setState((short) 20, (short) 540);
            return;
         }

         case 4:
         {
            Game.tileGrid = GameUtils.wrapText(buildHelpText((byte) 4), true, 0);

            Game.setState((short) 40, (short) 44);
            return;
         }

         case 5:
         {
            return;
         }

         // transitionTimer is 0 here, and advanceTimer neither counts down nor expires a zero
         // timer, so this screen waits for select once elapsedTicks passes 500; modes 10, 12 and
         // 13 behave the same way.
         case 6:
         {
            showHelpText((byte) 10, 0);
            transitionTimer = 0 * Game.tileGrid.length;
            Game.setState((short) 576, (short) 713);
            return;
         }

         case 7:
         {
            Game.tileGrid = GameUtils.wrapText(buildHelpText((byte) 2), true, 0);
            Game.tileIndex = difficulty;
            Game.setState((short) 32, (short) 681);
            return;
         }

         // Name entry only happens when the score beats the lowest of the first three entries;
         // otherwise the high score table is shown directly.
         case 8:
         {
            if (score > hiScores[0])
            {
               hintPending = true;
               showHelpText((byte) 15, 0);
               Game.setState((short) 520, (short) 588);
               return;
            }
            else
            {
               setState(10);
               return;
            }
         }

         case 9:
         {
            Game.tileGrid = GameUtils.wrapText(buildHelpText((byte) 3), true, 0);
            Game.setState((short) 32, (short) 681);
            return;
         }

         case 10:
         {
            showHelpText((byte) 6, 0);
            transitionTimer = 0 * Game.tileGrid.length;
            Game.setState((short) 576, (short) 713);
            return;
         }

         // The message is painted before submitScores because the network calls can take a while,
         // and the flow always continues to mode 12 whatever they return.
         case 11:
         {
            showHelpText((byte) 8, 0);
            Game.setState((short) 0, (short) 65);
            ((Canvas)instance).repaint();
            submitScores();
            setState(12);
            return;
         }

         case 12:
         {
            showHelpText((byte) 7, 0);
            transitionTimer = 0 * Game.tileGrid.length;
            Game.setState((short) 576, (short) 585);
            return;
         }

         case 13:
         {
            showHelpText((byte) 9, 0);
            transitionTimer = 0 * Game.tileGrid.length;
            Game.setState((short) 576, (short) 713);
            return;
         }

         // moveCursor has already called resetLevel(1) before this mode is entered from the main
         // menu.
         case 14:
         {
            Game.setState((short) 2, (short) 0);
            return;
         }
         // Game over: records the frame-rate statistics, shows the result text and stops timing;
         // updateLogic moves on to name entry from here.
         case 17:
         {
            updateStats();
            showHelpText((byte) 11, 0);
            transitionTimer = 0;
            Game.softKeyMode = false;
            Game.setState((short) 520, (short) 588);
            return;
         }

         default:
         {
            GameUtils.logError(null, "INVALID GAMESTATE", 2);
            return;
         }
      }
   }

   /**
    * Only activeCount slots are cleared, so activePieces must be at least that long; activeCount
    * becomes 2 here, matching the arrays' length.
    */
   private final static void resetLevel(int startLevel)
   {
      score = 0;
      level = startLevel;
      activeCount = 2;
      matchLength = 3;
      for (int i = 0; i < activeCount; i++) activePieces[i] = null;
   }

   /**
    * Changes state and returns true when the countdown has expired (and, if checkLayerA, layer 2
    * holds nothing), or when select or cancel is pressed and more than 500 ticks have elapsed.
    * Otherwise it counts down, and a countdown landing exactly on 0 is pushed to -1, because 0
    * means no timer. For example, timer 40 with step 40 reaches 0, becomes -1, and expires on the
    * next call.
    */
   private static boolean advanceTimer(int timeStep, int newState, boolean checkLayerA, boolean checkSelect, boolean onUp)
   {
      if ((transitionTimer < 0 && (!checkLayerA || null == Game.groupLists[2].head)) || (checkSelect && Game.keyEventSeen && elapsedTicks > 500) || (onUp && Game.anyKeyPressed && elapsedTicks > 500))
      {
         setState(newState);
         return true;
      }
      else
      {
         if (0 != transitionTimer)
         {
            transitionTimer -= timeStep;
            if (0 == transitionTimer) transitionTimer--;
         }
         elapsedTicks += timeStep;
         return false;
      }
   }

   /**
    * Inserts into slots 0..2 only, keeping them ascending and dropping the lowest. For scores
    * {100, 200, 500} and 300, the loop shifts slot 1 down to slot 0 and stops at 500 with x = 2,
    * so x - 1 = 1 receives 300, giving {200, 300, 500}. A score above all three ends with x = 3
    * and lands in slot 2.
    */
   private static void insertHighScore(String playerName, int points, int levelReached)
   {
      int x = 0;

      if (points <= hiScores[0]) return;

      for (int y = 0; y < hiScores.length / 2 && points > hiScores[x]; x++, y++)
      {
         if (y > 0)
         {
            hiScoreNames[x - 1] = hiScoreNames[x];
            hiScoreLevel[x - 1] = hiScoreLevel[x];
            hiScores[x - 1] = hiScores[x];
            scoreSubmitted[x - 1] = scoreSubmitted[x];
         }
      }
      x--;
      hiScores[x] = points;
      hiScoreLevel[x] = levelReached;
      hiScoreNames[x] = playerName;
      scoreSubmitted[x] = 0;

      // Submitted right away; a non-null reply is stored as the entry's name and marks it as
      // submitted, while a null reply leaves it for submitScores to retry.
      String adjustedName = GameUtils.submitScore(43, 0, hiScoreNames[x], hiScores[x], Integer.toString(hiScores[x]), buildRecordInfo());
      if (null != adjustedName)
      {
         GameUtils.logError(null, null, 0);
         hiScoreNames[x] = adjustedName;
         scoreSubmitted[x] = 1;
      }
      // Saves all records at once, so a new high score survives even if the game is then killed.
      instance.onExit();
   }

   /**
    * Edits the last three rows of the grid built from text 15: an arrow row, the name row and a
    * second arrow row. The cursor is the last character that is not a '.', marked by 'u' and 'd'.
    * Select on the 'e' marker, or at the length limit, saves the name typed before the cursor
    * (including the cursor character when it is not 'e'). Otherwise select copies the character
    * one cell right and moves there. Returns true once the name is saved.
    */
   private boolean nudgeName()
   {

      char[] upRow = Game.tileGrid[Game.tileGrid.length - 3];
      char[] textRow = Game.tileGrid[Game.tileGrid.length - 2];
      char[] downRow = Game.tileGrid[Game.tileGrid.length - 1];
      int cursorPos;

      for (cursorPos = textRow.length - 1; cursorPos >= 0; cursorPos--)
      {
         if (textRow[cursorPos] != '.')
         {
            upRow[cursorPos] = 'u';
            downRow[cursorPos] = 'd';
            break;
         }
         else
         {
            upRow[cursorPos] = ' ';
            downRow[cursorPos] = ' ';
         }
      }
      if (Game.keyEventSeen)
      {
         // The limit comes from the stored name row, so a longer stored row allows a longer name.
         int maxLen = buildHelpText((byte) 16).length() - 1;
         if (textRow[cursorPos] == 'e' || cursorPos >= maxLen)
         {
            String entryName;
            if (textRow[cursorPos] != 'e') cursorPos++;
            // The whole row, dots and marker included, is kept as the next starting text.
            playerNames[0] = new String(textRow);
            entryName = new String(textRow, 0, cursorPos);
            insertHighScore(entryName, score, level);
            return true;
         }
         upRow[cursorPos + 1] = upRow[cursorPos];
         upRow[cursorPos] = ' ';
         downRow[cursorPos + 1] = downRow[cursorPos];
         downRow[cursorPos] = ' ';
         cursorPos++;
         textRow[cursorPos] = textRow[cursorPos - 1];
      }
      else
      {
         // The first edit key in a new entry resets the row to "A........." and runs once more;
         // hintPending is false by then, so the recursion ends.
         if (2 == (Game.pressedKeys & 2) || 64 == (Game.pressedKeys & 0x40) || 4 == (Game.pressedKeys & 4))
         {
            if (hintPending)
            {
               hintPending = false;
               Game.tileGrid[Game.tileGrid.length - 2] = "A.........".toCharArray();
               return nudgeName();
            }
         }
         // Characters cycle A..Z, then 0..9, then the 'e' end marker, then back to A; the
         // previous-character branch walks the same cycle backwards.
         if (2 == (Game.pressedKeys & 2))
         {
            // next character
            if (textRow[cursorPos] == 'Z') textRow[cursorPos] = '0';
            else if (textRow[cursorPos] == '9') textRow[cursorPos] = 'e';
            else if (textRow[cursorPos] == 'e') textRow[cursorPos] = 'A';
            else textRow[cursorPos]++;
         }
         else if (64 == (Game.pressedKeys & 0x40))
         {
            // previous character
            if (textRow[cursorPos] == 'A') textRow[cursorPos] = 'e';
            else if (textRow[cursorPos] == '0') textRow[cursorPos] = 'Z';
            else if (textRow[cursorPos] == 'e') textRow[cursorPos] = '9';
            else textRow[cursorPos]--;
         }
         else if (4 == (Game.pressedKeys & 4))
         {
            // The first cell is never blanked, so the row keeps at least one character for the
            // cursor to sit on.
            if (cursorPos > 0) textRow[cursorPos] = '.';
         }
      }


      return false;
   }

   /**
    * Centres horizontally over the board, half a cell above it, but never closer than half a cell
    * to the top; with 16-pixel cells and boardOrigin.posY 0, -8 becomes 8.
    */
   private static void placeTopCenter(Point tgt)
   {
      tgt.posX = boardOrigin.posX + boardRect.size.posX / 2;
      tgt.posY = boardOrigin.posY - Screen.cellSize / 2;
      if (tgt.posY < Screen.cellSize / 2) tgt.posY = Screen.cellSize / 2;
   }

   /**
    * Half a cell left of the board and one cell below its top edge; the preview and score icon
    * anchor here.
    */
   private static void placeBottomLeft(Point p)
   {
      p.posX = boardOrigin.posX - Screen.cellSize / 2;
      p.posY = boardOrigin.posY + Screen.cellSize;
   }

   /**
    * Right edge of the board, one cell below its top; paintFrame puts the counter and a sheet icon
    * here.
    */
   public static void placeBottomRight(Point p)
   {
      p.posX = boardOrigin.posX + boardRect.size.posX;
      p.posY = boardOrigin.posY + Screen.cellSize;
   }

   /**
    * When bit 3 of layer is set, menu and text states tile the logo over the background and stop.
    * Otherwise bit 1 of dirtyFlags repaints the background colour. The HUD follows: bits 0x20,
    * 0x40 or 0x80 force a full redraw with the title or frame, bit 2 the preview, bit 8 the level
    * counter and 0x20 the score. Pieces in state2 8 are painted last, and dirtyFlags is cleared so
    * only new changes repaint next frame.
    */
   public final void drawLayer(Graphics g, int layer)
   {
      if ((layer & (1 << 3)) == (1 << 3))
      {
         switch (gameState)
         {
            case 1:
            case 2:
            case 6:
            case 7:
            case 9:
            case 10:
            case 12:
            case 13:
            {
               // A fixed time of 90 is past fade-in plus hold (30 + 30), so drawTiled takes its
               // fade-out branch and draws the same tile pattern every frame.
               if (logo != null)
                  drawTiled(g, 90, 30, 30, 30, getWidth(), getHeight(), logo, -logo.getWidth() / 2, 0, 0);
               return;
            }
         }
         if (1 == (1 & dirtyFlags))
         {
            GameUtils.setOrigin(0, 0, false);
            GameUtils.fillRect2(g, 0, 0, getWidth(), getHeight(), backgroundColor);
            GameUtils.setOrigin(0, 0, true);
         }
      }
      // Half a cell, used as both the preview spacing and the minimum margin.
      int posY = Screen.cellSize / 2;
      boolean force = false;

      GameUtils.setOrigin(0, 0, true);
      Point gridOrigin = new Point(Game.screenWidth / 2 - (Screen.cellSize * 6) / 2, boardOrigin.posY);
      {
         if (64 == (0x40 & dirtyFlags) || 128 == (0x80 & dirtyFlags) || 32 == (0x20 & dirtyFlags))
         {
            force = true;
            if (difficulty == 0)
            {
               if (titleSprite != null)
               {
                  GameUtils.setOrigin(0, 0, false);
                  titleSprite.paintFrame(g, getWidth() / 2, getHeight(), 0, 33, 0);
                  GameUtils.setOrigin(0, 0, true);
               }
            }
            else
                  if (borderCorner != null && borderEdge != null)
            {
               GameUtils.setOrigin(0, 0, false);
               // The first value is the x passed to paintFrame, centring the frame on the board;
               // the second is the y, centring a stack of two corners and two edges on the board's
               // middle.
               int placedY = GameUtils.originX + boardOrigin.posX + boardRect.size.posX / 2 - borderCorner.frameSize.posX / 2;
               int placedX = GameUtils.originY + boardOrigin.posY + boardRect.size.posY / 2 + -(2 * borderCorner.frameSize.posY + 2 * borderEdge.frameSize.posY) / 2;
               paintFrame(g, placedY, placedX);
               GameUtils.setOrigin(0, 0, true);
            }
         }
         int currY = 0;
         int lastX = Math.max(posY, (Game.screenWidth - (Screen.cellSize * 8)) / 2 / 2);
         if (2 == (2 & dirtyFlags) || force)
         {
            // Preview pieces are drawn half a cell apart going down, starting at the bottom-left
            // anchor.
            placeBottomLeft(Point.TEMP_B);
            currY = Point.TEMP_B.posY;
            for (int i = 0; i < activeCount; i++)
            {
               Screen.drawSprite(g, Point.TEMP_B.posX - Screen.cellSize / 2, currY, Screen.typeIds[nextPieceKinds[i]]);
               currY += posY;
            }
         }
         if (counterSprite != null && (8 == (8 & dirtyFlags) || force))
         {
            int[] clipStore = GameUtils.getClip(g);
            placeTopCenter(Point.TEMP_B);
            int clipX = Point.TEMP_B.posX;
            int clipY = Point.TEMP_B.posY;
            // Height of the counter to reveal: frame height times tickCounter over the level's
            // delay. For example, a 20-pixel frame at tickCounter 1 and delay 2 shows the bottom
            // 10 pixels.
            int pct = (counterSprite.frameSize.posY * tickCounter) / levelDelayTable[level < levelDelayTable.length ? level : levelDelayTable.length - 1];
            // The clip only applies while the counter is partly filled, and it is restored at once
            // so later drawing is not cut.
            if (counterSprite.frameSize.posY > pct) GameUtils.setClipRect(g, clipX, (clipY + counterSprite.frameSize.posY) - pct, (clipX + counterSprite.frameSize.posX), clipY + counterSprite.frameSize.posY);
            counterSprite.paintFrame(g, clipX, clipY, 1, 0, 0);
            if (counterSprite.frameSize.posY > pct) g.setClip(clipStore[0], clipStore[1], clipStore[2], clipStore[3]);
            GameUtils.drawText(g, Integer.toString(level).toCharArray(), 0, clipX + counterSprite.frameSize.posX / 2, clipY + counterSprite.frameSize.posY + Screen.cellSize / 2, 3);
         }

         // The score is also redrawn while the board's top is higher than a text line, since board
         // painting may cover it.
         if (force || 32 == (0x20 & dirtyFlags) || boardRect.position.posY < GameUtils.spriteSets[0].frameSize.posY)
         {
            placeTopCenter(Point.TEMP_B);
            GameUtils.drawText(g, Integer.toString(score).toCharArray(), 0, Point.TEMP_B.posX, Point.TEMP_B.posY, 3);
         }
      }
      // Objects are painted from tail to head, so nodes added with addFirst paint last and sit on
      // top.
      for (ListNode node = Game.activeList.tail; null != node; node = node.previous)
      {
         if (((Screen) node.value).state2 == 8) ((Screen) node.value).paint(g, boardRect);
      }
      GameUtils.setOrigin(0, 0, true);
      dirtyFlags = 0;
   }

   /**
    * Draws the board in board coordinates, clipped to its area. With gridView, the layer is
    * painted first, then pieces in states 0, -1, 3, 5, 6 and 7 (state 8 is left to drawLayer).
    * Without it, a background slice or a flat theme colour is drawn and the superclass paints the
    * objects. The clip is reset to the whole canvas at the end.
    */
   public final void drawObjects(Graphics g)
   {
      Point gridOrigin = new Point(Game.screenWidth / 2 - (Screen.cellSize * 6) / 2, Game.screenHeight - Screen.cellSize * 11);
      GameUtils.setOrigin(boardOrigin.posX, boardOrigin.posY, true);
      GameUtils.setClipRect(g, 0, 0, boardRect.size.posX, boardRect.size.posY);

      if (null != gridView)
      {
         gridView.paint(g, boardRect);
         for (ListNode node = Game.activeList.tail; null != node; node = node.previous)
         {
            if (((Screen) node.value).state2 == 0 || ((Screen) node.value).state2 == -1 || ((Screen) node.value).state2 == 3 || ((Screen) node.value).state2 == 7
                ||((Screen) node.value).state2 == 6|| ((Screen) node.value).state2 == 5)
               ((Screen) node.value).paint(g, boardRect);
         }
         GameUtils.setOrigin(0, 0, true);
      }
      else
      {
         if (mapSprite != null)
            mapSprite.paintFrame(g, boardRect.position.posX + boardRect.size.posX / 2, boardRect.position.posY + boardRect.size.posY / 2, 0, 3, 0);
         else GameUtils.fillRect2(g, boardRect.position.posX, boardRect.position.posY, boardRect.size.posX, boardRect.size.posY, currentColor);
         super.drawObjects(g);
      }
      g.setClip(0, 0, getWidth(), getHeight());
   }

   // fills the screen with the tile row by row in time, or clears it again after the hold time
   private static boolean drawTiled(Graphics g, int time, int fadeInTime, int holdTime, int fadeOutTime, int width, int height, Image tile, int rowOffset, int fillIn, int fillOut)
   {
      int cols = width / tile.getWidth() + 2;
      int rows = height / tile.getHeight() + 2;
      if (time <= fadeInTime)
      {
         int cell = rows * cols * time / fadeInTime + 1;
         int startRow = cell / cols;
         int startCol = cell % cols;
         for (int row = startRow; row < rows; row++)
         {
            for (int col = row == startRow ? startCol : 0; col < cols; col++)
            {
               int x = col * tile.getWidth();
               // Even rows are shifted by rowOffset, which callers set to minus half a tile width,
               // giving a brick pattern.
               if (row % 2 == 0) x += rowOffset;
               if (fillIn != 0)
               {
                  g.setColor(fillIn);
                  g.fillRect(x, row * tile.getHeight(), tile.getWidth(), tile.getHeight());
               }
               g.drawImage(tile, x, row * tile.getHeight(), 0);
            }
         }
         return true;
      }
      if (time >= fadeInTime + holdTime)
      {
         int cell = rows * cols * (time - (fadeInTime + holdTime)) / fadeOutTime + 1;
         int endRow = cell / cols;
         int endCol = cell % cols;
         for (int row = 0; row < endRow; row++)
         {
            int colCount = row == endRow - 1 ? endCol : cols;
            for (int col = 0; col < colCount; col++)
            {
               int x = col * tile.getWidth();
               if (row % 2 == 0) x += rowOffset;
               if (fillOut != 0)
               {
                  g.setColor(fillOut);
                  g.fillRect(x, row * tile.getHeight(), tile.getWidth(), tile.getHeight());
               }
               g.drawImage(tile, x, row * tile.getHeight(), 0);
            }
         }
         return true;
      }
      return false;
   }

   /**
    * During splashes the transition time is 5500 minus the remaining timer, so the tiles cover for
    * 2000 ticks, hold for 1500 and then run for 2000 more. After the last splash the fade-out
    * fills each tile with the same value setState gives Game.layerFlags for the menus. Menu states
    * draw the cursor sprite in screen coordinates.
    */
   public final void drawHud(Graphics g)
   {
      switch (gameState)
      {
         case 0:
         {
            // if we're not drawing a logo, just make this progress-bar
            if (null == logo)
            {
               // With no logo a progress bar is drawn with the same timing.
               GameUtils.drawProgressBar(g, 5500 - transitionTimer, 2000, 1500, 2000, 0, 0, getWidth(), getHeight(), -1);
            }
            else
            {
               if (splashIndex < splashPaths.length)
               {
                  drawTiled(g, 5500 - transitionTimer, 2000, 1500, 2000, getWidth(), getHeight(), logo, -logo.getWidth() / 2, -1, -1);
               }
               else
               {
                  int hbgColor = -4469590;
                  drawTiled(g, 5500 - transitionTimer, 2000, 1500, 2000, getWidth(), getHeight(), logo, -logo.getWidth() / 2, -1, hbgColor);
               }
            }
            return;
         }
         case 2:
         case 7:
         case 9:
         {
            GameUtils.setOrigin(0, 0, false);
            GameUtils.drawSpriteSet(g, cursorSprite, cursorPos.posX, cursorPos.posY, 17, 0);
         }
      }

   }

   /**
    * Draws the name-entry arrows two character heights above and one below the camera line, with
    * the superclass cursor drawn between them.
    */
   public final void drawCursor(Graphics g)
   {
      GameUtils.setOrigin(0, 0, true);
      Point charSize = GameUtils.spriteSets[0].frameSize;
      int topY = GameUtils.fixedToInt(Game.camera.posY) - charSize.posY * 2;
      animFrame = animFrame > 3 ? 0 : animFrame + 1;
      GameUtils.drawText(g, "u".toCharArray(), 0, Game.screenWidth / 2, topY + 3 - animFrame / 3, 17);
      super.drawCursor(g);
      int botY = topY + 3 * charSize.posY;
      GameUtils.drawText(g, "d".toCharArray(), 0, Game.screenWidth / 2, botY - 1 + animFrame / 3, 17);
   }

   /**
    * Chooses per state how the screen ends. Splashes go to state 0 again for the next image, the
    * main menu waits for moveCursor, timed text returns to nextState, and name entry goes to the
    * score table once saved. Game over keeps updating objects until it moves to name entry. Any
    * other state advances to gameState + 1 on select or timer expiry.
    */
   public final void updateLogic(int ticks)
   {
      switch (gameState)
      {
         case 0:
         {
            advanceTimer(ticks, (byte) gameState, false, true, false);
            return;
         }

         case 2:
         {
            return;
         }

         case 6:
         case 10:
         case 12:
         case 13:
         {
            advanceTimer(ticks, nextState, false, true, false);
            return;
         }

         case 8:
         {
            dirtyFlags |= 0xef;
            if (nudgeName())
            {
               setState(10);
               return;
            }
            // Breaking here instead of returning has the same effect, since nothing follows the
            // switch.
            break;
         }

         case 17:
         {
            dirtyFlags |= 0xef;
            if (!advanceTimer(ticks, 8, false, true, false))
            {
               super.updateObjects(ticks);
               return;
            }
            break;
         }

         default:
         {
            advanceTimer(ticks, (byte) (gameState + 1), false, true, false);
            break;
         }
      }

   }

   /**
    * One play update. First the superclass and Screen update, then falling pieces settle, and
    * matches resolve only when nothing is in motion. The active-pair slots are then refreshed, a
    * new pair spawns when the board is still and dropTimer has run out, and the touched grid rows
    * are redrawn. Select during play goes straight to the pause menu and skips all of this except
    * the grid redraw.
    */
   public final void updateObjects(int ticks)
   {
      if (Game.softKeyMode)
      {
         frameCount++;
         elapsedTime += ticks;
      }

      for (int i = 0; i < columnDirty.length; i++) columnDirty[i] = false;

      if (gameState == 3 && Game.keyEventSeen)
      {
         setState(4);
      }
      else
      {
         super.updateObjects(ticks);

         Screen.tick(ticks);
         settleFallingPieces();
         // Matches are only checked once no piece is moving, so chains resolve in waves instead of
         // against pieces still dropping.
         if (0 == pendingDrops && 0 == lockCount) resolveChains();

         for (int i = 0; i < activeCount; i++)
         {
            if (null != activePieces[i])
            {
               // A piece that has left state 0 is no longer controlled; one still controlled gets
               // its landing row recomputed for the drop target.
               if (activePieces[i].state2 != 0)
                  activePieces[i] = null;
               else activePieces[i].gridPos.posY = findFreeRow(activePieces[i].gridPos.posX);
            }
         }
         if (0 == pendingDrops)
         {
            dropTimer -= ticks;
            boolean readyToSpawn = (0 > dropTimer);
            if (readyToSpawn && 0 == lockCount)
            {
               for (int i = 0; i < activeCount; i++)
               {
                  if (null != activePieces[i])
                  {
                     readyToSpawn = false;
                     break;
                  }
               }
               // A new pair spawns only in play, with no falling or pending pieces and no active
               // piece left from the last pair.
               if (gameState == 3 && fallingList.size == 0 && readyToSpawn)
               {
                  if (0 == difficulty) messageTimer = 900;
                  // Spawn fails when any target column has no free row, which ends the game.
                  if (!spawnPieces(true, Screen.laneCount / 2, 0))
                  {
                     setState(17);
                  }
               }
            }
            if (messageTimer > 0)
            {
               messageTimer -= ticks;
               // When the message time ends, every HUD part is marked dirty and bit 0x40 is
               // cleared from Game.keyStateFlags.
               if (messageTimer <= 0)
               {
                  dirtyFlags |= 0x8e;
                  messageTimer = 0;
                  Game.setState(Game.stateFlags, (short) (Game.keyStateFlags & ~0x40));
               }
            }
         }
      }

      // Row redraws are done here, after all placement and settling in this update, so each dirty
      // row is refreshed once.
      if (null != gridView)
      {
         GameUtils.setOrigin(0, 0, false);
         for (int i = 0; i < columnDirty.length; i++)
         {
            if (columnDirty[i])
            {
               gridView.updateColumn(i);
               dirtyFlags |= 0xef;
            }
         }
      }
   }

   /**
    * Shows the save message and repaints, then writes the seven record stores; volume and
    * difficulty are saved together as a two-element array in "GMSET".
    */
   public final void onExit()
   {
      showHelpText((byte) 8, 0);
      Game.setState((short) 0, (short) 65);
      ((Canvas)this).repaint();
      int[] savedSettings = new int[] {GameUtils.volume, difficulty };
      GameUtils.saveRecords("GMEXTD", null, settings);
      GameUtils.saveRecords("GMHISCRLVLS", null, hiScoreLevels);
      GameUtils.saveRecords("GMHISCR", hiScoreNames, hiScores);
      GameUtils.saveRecords("GMHILVL", null, hiScoreLevel);
      GameUtils.saveRecords("GMSET", null, savedSettings);
      GameUtils.saveRecords("GMSUBM", null, scoreSubmitted);
      GameUtils.saveRecords("GMLSTNM", playerNames, null);
   }

   /**
    * Loads settings first and uses element 0 as a format marker: if it differs from the default,
    * every store is deleted and the defaults replace settings before the rest are loaded.
    * savedSettings starts as {1, difficulty}; element 0 then becomes the volume and element 1 the
    * difficulty.
    */
   private void loadRecords()
   {
      showHelpText((byte) 8, 0);
      Game.setState((short) 0, (short) 65);
      ((Canvas)this).repaint();
      int[] savedSettings = new int[] {1, difficulty };
      GameUtils.loadRecords("GMEXTD", null, settings);
      if (settings[0] != defaultSettings[0])
      {
         try
         {
            RecordStore.deleteRecordStore("GMEXTD");
            RecordStore.deleteRecordStore("GMHISCRLVLS");
            RecordStore.deleteRecordStore("GMHISCR");
            RecordStore.deleteRecordStore("GMHILVL");
            RecordStore.deleteRecordStore("GMSET");
            RecordStore.deleteRecordStore("GMSUBM");
            RecordStore.deleteRecordStore("GMLSTNM");
         }
         catch (Exception e)
         {
            GameUtils.logError(e, null, 4);
         }
         GameUtils.loadRecords("GMEXTD", null, defaultSettings);
         System.arraycopy(defaultSettings, 0, settings, 0, defaultSettings.length);
      }
      GameUtils.loadRecords("GMHISCRLVLS", null, hiScoreLevels);
      GameUtils.loadRecords("GMHISCR", hiScoreNames, hiScores);
      GameUtils.loadRecords("GMHILVL", null, hiScoreLevel);
      GameUtils.loadRecords("GMSET", null, savedSettings);
      GameUtils.volume = savedSettings[0];
      difficulty = savedSettings[1];
      GameUtils.loadRecords("GMSUBM", null, scoreSubmitted);
      GameUtils.loadRecords("GMLSTNM", playerNames, null);

   }

   /**
    * Up and down mark the whole HUD dirty, and select acts on the current menu item. The language
    * menu saves the choice and loads its strings, falling back to set 0. The main menu starts a
    * game or opens a screen, and the pause menu resumes or quits. The difficulty menu forces a
    * reload, and the score menu shows, submits or goes back. The superclass then moves the cursor.
    */
   public final void moveCursor(int ticks)
   {
      if (2 == (Game.pressedKeys & 2))
      {
         dirtyFlags = 0xef;
      }
      else if (64 == (Game.pressedKeys & 0x40))
      {
         dirtyFlags = 0xef;
      }
      if (Game.keyEventSeen)
      {
         switch (gameState)
         {
            case 1:
            {
               try
               {
                  settings[5] = Game.tileIndex;
                  // Any failure, including a missing string resource, falls back to set 0, and an
                  // error there is ignored so the menu still opens.
                  GameUtils.loadStrings("/a", Game.tileIndex);
               }
               catch (Throwable t)
               {
                  try
                  {
                     GameUtils.loadStrings("/a", 0);
                  }
                  catch (Throwable q)
                  {
                  }
               }
               setState(2);
               break;
            }
            case 2:
            {
               switch (Game.tileIndex)
               {
                  case 0:
                  {
                     // Score and level are reset before state 14 hands over to Game.setState.
                     resetLevel(1);
                     setState(14);
                     return;
                  }
                  case 1:
                  {
                     setState(6);
                     return;
                  }

                  case 2:
                  {
                     setState(7);
                     return;
                  }

                  case 3:
                  {
                     setState(9);
                     return;
                  }

                  case 4:
                  {
                     setState(13);
                     return;
                  }

                  case 5:
                  {
                     Game.setState((short) 256, (short) 256);
                     break;
                  }
               }
               return;
            }

            case 4:
            {
               switch (Game.tileIndex)
               {
                  case 0:
                  {
                     setState(3);
                     return;
                  }
                  case 1:
                  {
                     setState(2);
                     break;
                  }
               }
               return;
            }

            case 5:
            {
               switch (Game.tileIndex)
               {
                  case 0:
                  {
                     setState(4);
                     break;
                  }
                  case 1:
                  {
                     setState(2);
                     return;
                  }
               }
               return;
            }

            case 7:
            {
               // Clearing previewPieces and initialized makes the next main menu load resources
               // and the next reset rebuild the background for the new difficulty.
               difficulty = Game.tileIndex;
               previewPieces = null;
               initialized = false;
               setState(2);
               return;
            }

            case 9:
            {
               switch (Game.tileIndex)
               {
                  case 0:
                  {
                     setState(10);
                     return;
                  }
                  case 1:
                  {
                     setState(11);
                     return;
                  }
                  case 2:
                  {
                     setState(2);
                     break;
                  }
               }
               return;
            }
         }
      }
      super.moveCursor(ticks);
   }

   /**
    * With newFour, spawns activeCount pieces side by side centred on col, for example columns 2
    * and 3 for col 3 and a pair. Nothing is spawned unless every column has a free row at or below
    * row, since findFreeRow gives -1 for a full column. Otherwise a single piece of a fresh kind
    * is spawned at col, row at 1.5 times the reset speed. Each spawned piece raises pendingDrops.
    */
   private final static boolean spawnPieces(boolean newFour, int col, int row)
   {
      dirtyFlags |= 2;
      pieceDrops++;
      if (newFour)
      {
         Screen.resetState();
         Screen spawn = null;
         // A new pair starts the chain bonus over.
         chainMultiplier = 1;
         // ensure there's enough room
         for (int i = 0; i < activeCount; i++)
         {
            int cx = col - activeCount / 2 + i;
            if (findFreeRow(cx) < row)
            {
               return false;
            }
         }
         for (int i = 0; i < activeCount; i++)
         {
            int cx = col - activeCount / 2 + i;
            spawn = (Screen) Game.pollObject();
            int oldType = nextPieceKinds[i];
            nextPieceKinds[i] = Screen.pickKind(level);
            pendingDrops++;
            spawn.spawn(cx, row, oldType, 0, Screen.resetSpeed);
            activePieces[i] = spawn;
         }
         return true;
      }
      else
      {
         Screen piece = (Screen) Game.pollObject();
         pendingDrops++;
         piece.spawn(col, row, Screen.pickKind(level), 0, 3 * Screen.resetSpeed / 2);
         if (null != piece)
            return true;
         else return false;
      }
   }

   /**
    * Always switches to play and reports true.
    */
   public final boolean isFinished()
   {
      setState(3);
      return true;
   }

   /**
    * Returns null outside the 6 x 10 board, so neighbour checks need no bounds tests of their own.
    */
   public static Screen pieceAt(int cellX, int cellY)
   {
      if (cellX < 0 || cellX >= 6 || cellY < 0 || cellY >= 10) return null;
      return board[cellX][cellY];
   }

   /**
    * The cell comes from the piece's pixel position divided by cellSize, and the piece counts as
    * in motion until it is placed again.
    */
   public static void removePiece(Screen piece)
   {
      pendingDrops++;
      board[piece.screenPos.posX / Screen.cellSize][piece.screenPos.posY / Screen.cellSize] = null;
   }

   /**
    * pendingDrops is lowered before the bounds check, so a rejected placement still counts as
    * settled. An occupied cell moves the piece up to the first free cell above, failing if the
    * column is full to the top. A placed piece joins pendingList for match checking.
    */
   public static boolean placePiece(int cellX, int cellY, Screen item)
   {
      pendingDrops--;
      if (cellX < 0 || cellX >= 6 || cellY < 0 || cellY >= 10) return false;
      while (board[cellX][cellY] != null)
      {
         cellY--;
         if (cellY < 0) return false;
      }
      item.placeAtCell(cellX, cellY);
      board[cellX][cellY] = item;

      // Removes the item from activePieces and shifts the rest down. For [A, B] with A landing,
      // slot 0 is cleared, B moves into slot 0 and slot 1 becomes null, giving [B, null].
      if (Screen.isActive(item))
      {
         // drop the placed piece from the active list and close the gap
         int x = 0;
         int y = 0;
         while (x < activeCount)
         {
            if (y >= activeCount)
            {
               activePieces[x] = null;
               x++;
            }
            else
            {
               if (item == activePieces[x])
                  activePieces[x] = null;
               else
               {
                  activePieces[x] = activePieces[y];
                  x++;
               }
            }
            y++;
         }
         Screen.shiftLine(Screen.laneIndex, 0);
      }

      if (gridView != null)
      {
         // Rows overlapped by the piece's top or bottom edge are marked for redraw.
         gridView.listeners.addLast(item.sweepC);
         int cellSize = gridView.cellSize.posY;
         for (int i = 0; i < gridView.rowY.length; i++)
         {
            if ((item.screenPos.posY > gridView.rowY[i] && item.screenPos.posY < gridView.rowY[i] + cellSize) ||
                (item.screenPos.posY + Screen.cellSize > gridView.rowY[i] && item.screenPos.posY + Screen.cellSize < gridView.rowY[i] + cellSize))
               columnDirty[i] = true;
         }
      }
      pendingList.addFirst(item.sweepA);
      return true;
   }

   private static void addScore(int points)
   {
      score += points;
      dirtyFlags |= 0x20;
   }

   /**
    * Layer 1 pieces go to the head of the object list and so paint last; every piece is also
    * linked into the root scene's layers.
    */
   public final static void setPieceActive(Actor p, int layer)
   {
      if (layer == 1) Game.activeList.addFirst(p.link1);
      else Game.activeList.addLast(p.link1);
      Game.mainScene.layers.addFirst(p.link2);
   }

   /**
    * Builds the text for each screen from loaded strings and live values. -1 lists the languages,
    * 6 and 7 list the two score groups, 11 is the game-over result and 15 is the name-entry
    * layout. Ids without a case, and 5, give an empty string.
    */
   private static String buildHelpText(byte id)
   {
      switch (id)
      {
         case -1:
         {
            String out = "" + Languages.LANGUAGES[0];
            for (int i = 1; i < Languages.LANGUAGES.length; i++) out += "\n" + Languages.LANGUAGES[i];
            return out;
         }

         case 0:
         {
            return GameUtils.getString(0) + "\n" + GameUtils.getString(1) + "\n" + GameUtils.getString(2) + "\n" + GameUtils.getString(3) + "\n" + GameUtils.getString(4) + "\n" + GameUtils.getString(5);
         }

         case 1:
         {
            return buildHelpText((byte) 0) + "\n" + GameUtils.getString(6);
         }

         case 2:
         {
            return GameUtils.getString(8);
         }

         case 3:
         {
            return GameUtils.getString(9) + "\n" + GameUtils.getString(10) + "\n" + GameUtils.getString(11);
         }

         case 4:
         {
            return GameUtils.getString(6) + "\n" + GameUtils.getString(5);
         }

         case 5:
         {
            break;
         }

         case 6:
         {
            // Slots 2, 1, 0 are listed highest first, matching the ascending order insertHighScore
            // keeps.
            return GameUtils.getString(9) + "\n\n------\n" + hiScoreNames[2] + "\n" + hiScores[2] + "\n\n" + hiScoreNames[1] + "\n" + hiScores[1] + "\n\n" + hiScoreNames[0] + "\n" + hiScores[0] + "\n\n";
         }

         case 7:
         {
            return GameUtils.getString(10) + "\n\n------\n" + hiScoreNames[3] + "\n" + hiScores[3] + "\n\n" + hiScoreNames[4] + "\n" + hiScores[4] + "\n\n" + hiScoreNames[5] + "\n" + hiScores[5] + "\n\n" + GameUtils.getString(25);
         }

         case 8:
         {
            return GameUtils.getString(12);
         }

         case 9:
         {
            return GameUtils.getString(23);
         }

         case 10:
         {
            return GameUtils.getString(13);
         }

         case 11:
         {
            return GameUtils.getString(17) + "\n---" + "\n" + GameUtils.getString(16) + ":s" + score + "\n---" + "\n" + buildHelpText((byte) 14);
         }

         case 12:
         {
            return GameUtils.getString(24);
         }

         case 13:
         {
            return GameUtils.getString(18);
         }

         case 14:
         {
            return GameUtils.getString(21);
         }

         case 15:
         {
            // The two space-only lines around the name are the arrow rows nudgeName writes into,
            // so they need as many characters as the name row.
            return GameUtils.getString(19) + "\n" + score + "\n" + GameUtils.getString(20) + ":\n          \n" + buildHelpText((byte) 16) + "\n          ";
         }

         case 16:
         {
            return playerNames[0];
         }
      }
      return "";
   }

   /**
    * Retries every unsubmitted entry on board 0, where insertHighScore sends it, and stops at the
    * first failure. It then refreshes the tables from fetchScores, whose result is returned.
    */
   private static boolean submitScores()
   {
      // try to upload scores not yet submitted
      for (int i = 0; i < scoreSubmitted.length; i++)
      {
         if (0 == scoreSubmitted[i])
         {
            String submitted;
            GameUtils.logError(null, null, 0);
            submitted = GameUtils.submitScore(43, 0, hiScoreNames[i], hiScores[i], Integer.toString(hiScores[i]), buildRecordInfo());
            if (null == submitted) break;
            hiScoreNames[i] = submitted;
            scoreSubmitted[i] = 1;
         }
      }
      boolean decent = GameUtils.fetchScores(43, 0, hiScoreNames, hiScores, 3, 6, 60000L);
      if (!decent)
      {
         return false;
      }
      return true;
   }

   /**
    * Pipe-separated, pipe-bracketed string: application version, 'R', settings 0 to 3, difficulty,
    * volume, settings[5] and the last error text.
    */
   private static String buildRecordInfo()
   {
      StringBuffer out = new StringBuffer();
      out.append('|');
      out.append(Game.midlet.getAppProperty("MIDlet-Version"));
      out.append('|');
      out.append('R');
      out.append('|');
      out.append(settings[0]);
      out.append('|');
      out.append(settings[1]);
      out.append('|');
      out.append(settings[2]);
      out.append('|');
      out.append(settings[3]);
      out.append('|');
      out.append(difficulty);
      out.append('|');
      out.append(GameUtils.volume);
      out.append('|');
      out.append(settings[5]);
      out.append('|');
      out.append(GameUtils.readLastError());
      out.append('|');
      return out.toString();
   }

   /**
    * Keeps a running average of frames per second per difficulty. For example, an average of 20
    * over 1 game, then 300 frames in 10000 ms, gives 30, and (30 + 20 * 1) / 2 = 25 over 2 games.
    * Timing is zeroed afterwards even when no time passed.
    */
   private static void updateStats()
   {
      int x = 2 + difficulty;
      int total = 4 + 2 * difficulty;
      settings[total]++;

      if (elapsedTime > 0)
      {
         settings[x] = (int) (((1000L * frameCount) / elapsedTime) + (settings[x] * (settings[total] - 1))) / settings[total];
      }
      frameCount = 0;
      elapsedTime = 0;
   }

   /**
    * Advances the level once tickCounter exceeds the level's delay; at delay 2 that is the third
    * call. Spawn statistics are reset and the fall speed is taken from speedTable for the new
    * level.
    */
   public static void advanceLevel()
   {
      tickCounter++;
      if (tickCounter > levelDelayTable[level < levelDelayTable.length ? level : levelDelayTable.length - 1])
      {
         tickCounter = 0;
         Screen.totalSpawned = 0;
         for (int i = 0; i < Screen.typeIds.length; i++)
         {
            Screen.spawnCounts[i] = 0;
         }
         level++;
         Screen.resetSpeed = GameUtils.intToFixed(speedTable[Math.min(level - 1, speedTable.length - 1)] * Screen.cellSize / 16);
      }
   }

   /**
    * Caps the play area at 176 x 208 and marks the whole HUD for repaint.
    */
   public final void sizeChanged(int w, int h)
   {
      super.sizeChanged(w, h);

      if (Game.screenWidth > 176) Game.screenWidth = 176;
      if (Game.screenHeight > 208) Game.screenHeight = 208;
      dirtyFlags = 0xef;
   }

   /**
    * Starts a new board. It clears the lists, board and counters, draws the preview kinds and
    * picks a random theme, then builds the background. With gridView that background becomes four
    * slice actors listening to the layer; otherwise it is one sprite. Any failure building it
    * drops to difficulty 1 with no background. Speed and spawn statistics are then reset for the
    * current level.
    */
   public final void resetGame()
   {
      backgroundColor = difficulty == 0 ? 0xff116688 : 0xffccc888;
      updateLayout();
      super.resetGame();
      Screen.resetState();
      int screens = Math.min(level - 1, levelDelayTable.length - 1);

      tickCounter = 0;
      fallingList.clear();
      matchList.clear();
      pendingList.clear();
      dropTimer = 500;
      pendingDrops = 0;
      lockCount = 0;
      dirtyFlags = 239;
      for (int i = 0; i < nextPieceKinds.length; i++) nextPieceKinds[i] = Screen.pickKind(level);
      // One index picks the entry from all four theme tables.
      int i = GameUtils.randomRange(0, Scene.pieceTypes.length, Game.random);
      int driver = Scene.pieceTypes[i];

      currentColor = Scene.colors[i];
      int[] shapes = Scene.shapeTable[i];
      int shapeIndex = Scene.rowLimits[i];
      for (int x = 0; x < Scene.board.length; x++)
      {
         for (int y = 0; y < Scene.board[x].length; y++)
         {
            Scene.board[x][y] = null;
         }
      }
      if (gridView != null)
      {
         // Only difficulty 0 builds a background on this path; the resulting title is then reused
         // by the main menu.
         if (0 == difficulty) try
         {
            mapSprite = buildBackground(driver, shapes, shapeIndex, currentColor);
         }
         catch (Throwable m)
         {
            difficulty = 1;
            mapSprite = null;
         }
         else mapSprite = null;
         try
         {
            for (int y = 0; y < gridView.tileIndices.length; y++)
            {
               for (int x = 0; x < gridView.tileIndices[y].length; x++)
               {
                  gridView.tileIndices[y][x] = currentColor;
               }
            }
            if (mapSprite != null)
            {
               // Each slice actor sits against the left edge, with frame height h and board height
               // H; its centre is H - (4 - x) * h + h / 2, running from H - 3.5h for slice 0 to H
               // - 0.5h for slice 3.
               previewPieces = new Actor[4];
               for (int x = 0; x < 4; x++)
               {
                  previewPieces[x] = new Actor();
                  SpriteSet buildSprite = new SpriteSet(0);
                  buildSprite.addFrame(mapSprite.frames[x]);
                  previewPieces[x].begin(buildSprite, 0);
                  previewPieces[x].screenPos.posX = previewPieces[x].spr.frameSize.posX / 2;
                  previewPieces[x].screenPos.posY = boardRect.size.posY - ((4 - x) * previewPieces[x].spr.frameSize.posY - previewPieces[x].spr.frameSize.posY / 2);
               }
            }
         }
         catch (Exception m)
         {
            difficulty = 1;
            previewPieces = null;
         }
         // The slices now live in the actors, so the combined sprite is released to free memory.
         mapSprite = null;
         GameUtils.collectGarbage();
         gridView.listeners.clear();
         if (previewPieces != null)
            for (int p = 0; p < 4; p++)
            {
               gridView.listeners.addLast(previewPieces[p].link2);
            }
         GameUtils.setOrigin(0, 0, false);
         gridView.update();
         dirtyFlags |= 0xef;
      }
      else
      {
         if (0 <= difficulty)
         {
            try
            {
               mapSprite = buildBackground(driver, shapes, shapeIndex, currentColor);
            }
            catch (Throwable m)
            {
               difficulty = 1;
               mapSprite = null;
            }
         }
         else mapSprite = null;
      }
      Screen.totalSpawned = 0;
      for (int x = 0; x < Screen.typeIds.length; x++)
      {
         Screen.spawnCounts[x] = 0;
      }
      Screen.resetSpeed = GameUtils.intToFixed(speedTable[Math.min(level - 1, speedTable.length - 1)] * Screen.cellSize / 16);

      GameUtils.collectGarbage();
   }

   /**
    * Stops a piece from listening to the layer and marks the rows its top or bottom edge falls
    * between; the end of row i is taken from row i + 1, and rowY holds one more edge than there
    * are rows, so the bottom row is marked too.
    */
   private static void markColumnDirty(Screen item)
   {
      if (null != gridView)
      {
         gridView.listeners.remove(item.sweepC);
         for (int i = 0; i < gridView.rowY.length - 1; i++)
         {
            if ((item.screenPos.posY > gridView.rowY[i] && item.screenPos.posY < gridView.rowY[i + 1]) ||
                (item.screenPos.posY + Screen.cellSize > gridView.rowY[i] && item.screenPos.posY + Screen.cellSize < gridView.rowY[i + 1]))
               columnDirty[i] = true;
         }
      }
   }

   /**
    * Picks 10- or 16-pixel cells by screen size, caps the play area at 176 x 208 and centres it,
    * then puts the board at the bottom, raised one cell when there is room. For example, at 176 x
    * 208 with 16-pixel cells the board is 96 x 160 at x 40, and 208 - 160 = 48 becomes 32.
    */
   private static void updateLayout()
   {
      int width = ((Displayable) instance).getWidth();
      int height = ((Displayable) instance).getHeight();
      if (width < Screen.laneCount * 16 || height + 2 < Screen.lockFrames * 16)
      {
         Screen.cellSize = 10;
      }
      else Screen.cellSize = 16;
      if (width > 176) Game.screenWidth = 176;
      if (height > 208) Game.screenHeight = 208;
      GameUtils.originX = (width - Game.screenWidth) / 2;
      GameUtils.originY = (height - Game.screenHeight) / 2;
      screenRect.position.set(0, 0);
      screenRect.size.set(Game.screenWidth, Game.screenHeight);
      boardRect.position.set(0, 0);
      boardRect.size.set(Screen.cellSize * 6, Screen.cellSize * 10);
      boardOrigin.set((Game.screenWidth - Screen.cellSize * 6) / 2, Game.screenHeight - boardRect.size.posY);
      if (boardRect.size.posY + Screen.cellSize <= Game.screenHeight)
         boardOrigin.posY -= Screen.cellSize;
      if (initialized)
      {
         // A width of 25 is used until a border sprite is loaded.
         int pw = 25;
         if (borderEdge != null) pw = borderEdge.frameSize.posX;
         titleY = boardOrigin.posY + boardRect.size.posY / 2;
         titleOffset = (boardRect.size.posY / 2) + pw;
         titleX = boardOrigin.posX + boardRect.size.posX + pw / 2;

      }
   }

   public final void pauseGame()
   {
      super.pauseGame();
      dirtyFlags = 239;
   }

   /**
    * The camera stays put while text is shown, so centred text does not scroll.
    */
   public final void scrollCamera(int timeSlice)
   {
      if (showingResults) return;
      super.scrollCamera(timeSlice);
   }

   /**
    * In text mode, line spacing is 1.5 times the glyph height of sprite set currentLevel, while
    * the lines themselves are drawn with font 0 from the camera position.
    */
   public final void drawMap(Graphics g)
   {
      GameUtils.setOrigin(0, 0, true);
      if (showingResults)
      {
         Point charSize = GameUtils.spriteSets[Game.currentLevel].frameSize;
         int lineHeight = (3 * charSize.posY) / 2;
         int posY = GameUtils.fixedToInt(Game.camera.posY);
         int posX = GameUtils.fixedToInt(Game.camera.posX);
         for (int i = 0; i < Game.tileGrid.length; i++)
         {
            GameUtils.drawText(g, Game.tileGrid[i], 0, posX, posY, Game.tileImageIndex);
            posY += lineHeight;
         }
      }
      else super.drawMap(g);
   }

   /**
    * Renders only when a back buffer exists; otherwise nothing is drawn for this tick.
    */
   public final void renderFrame(int ticks)
   {
      if (Game.backBuffer != null)
         renderAll(Game.backBuffer.getGraphics());
   }

   /**
    * Returning to a game in progress opens the pause menu instead of resuming play at once.
    */
   public final void resumeGame()
   {
      Game.resumed = true;
      if (gameState == 3)
         setState(4);

   }

   /**
    * For each falling piece: unlinks it, marks its rows dirty, moves it to its next state and
    * counts it as landed. Then it walks up from the cell above and sets each stacked piece to
    * state -1 until an empty cell or a piece in state 2 or 5. Returns whether any piece was
    * handled.
    */
   private static boolean settleFallingPieces()
   {
      if (fallingList.size > 0)
      {
         Screen c = null;

         for (ListNode node = fallingList.head; null != node; node = node.next)
         {
            c = (Screen) node.value;
            fallingList.remove(c.sweepB);
            markColumnDirty(c);
            c.setState(c.state2 + 1);
            pendingDrops--;
            Screen inner;
            int ty = c.screenPos.posY / Screen.cellSize - 1;
            for (; ty >= 0; ty--)
            {
               inner = Scene.pieceAt(c.screenPos.posX / Screen.cellSize, ty);
               if (inner == null) break;
               int state = inner.state2;
               if (state == 2 || state == 5) break;
               inner.setState(-1);
               markColumnDirty(inner);
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Scans a window of 2 * matchLength - 1 cells centred on the piece, first across and then down,
    * for matchLength pieces in a row with the same lane. With 3 that is five cells, and any run of
    * three among five includes the centre. A match gathers the connected group into matchList and
    * counts only if at least matchLength pieces were collected.
    */
   private static boolean checkMatch(Screen piece)
   {
      Screen c;
      matchList.detach();
      boolean match = false;
      int run = 0;
      for (int i = -matchLength + 1; i <= matchLength - 1; i++)
      {
         if ((c = Scene.pieceAt(piece.getColumn() + i, piece.getRow())) != null && c.lane == piece.lane)
            run++;
         else run = 0;
         if (run == matchLength)
         {
            match = true;
            break;
         }
      }
      if (!match)
      {
         run = 0;
         for (int i = -matchLength + 1; i <= matchLength - 1; i++)
         {
            if ((c = Scene.pieceAt(piece.getColumn(), piece.getRow() + i)) != null && c.lane == piece.lane)
               run++;
            else run = 0;
            if (run == matchLength)
            {
               match = true;
               break;
            }
         }
      }
      if (match)
      {
         // The combo count starts again at 1 instead of overflowing.
         comboCount = comboCount == Integer.MAX_VALUE ? 1 : comboCount + 1;
         piece.propagate(matchList, null, 0);
      }
      return (matchList.size >= matchLength);
   }

   /**
    * Tests each pending piece in turn, skipping those already in state 2. Each match scores level
    * * chainMultiplier * size * 5; for example, level 2, multiplier 2 and 3 pieces gives 60. The
    * group is then merged, and resetting pieceDrops lets further matches before the next spawn
    * raise the multiplier.
    */
   private static void resolveChains()
   {
      while (pendingList.head != null)
      {
         Screen c;
         boolean match;
         c = (Screen) pendingList.head.value;
         pendingList.remove(pendingList.head);

         if (c.state2 == 2) continue;

         match = checkMatch(c);
         if (!match) continue;

         if (0 == pieceDrops) chainMultiplier++;
         addScore(level * chainMultiplier * (matchList.size * 5));
         pieceDrops = 0;
         landPieces(matchList);
      }
   }

   /**
    * Every piece in the group gets the chosen piece's position as target and goes to state 2. The
    * chosen piece is replaced by a new piece of the next kind in state 10, unless it is already
    * the last kind, in which case it goes to state 5. All of them move to fallingList for
    * settleFallingPieces.
    */
   private static void landPieces(DoublyLinkedList l)
   {
      if (l.size == 0) return;
      Actor best;
      int tx, ty;
      // the lowest, then rightmost piece is the one the others move to
      tx = (best = (Screen) l.head.value).worldPos.posX;
      ty = best.worldPos.posY;
      for (ListNode node = l.head.next; null != node; node = node.next)
      {
         Actor c = (Screen) node.value;
         if (ty < c.worldPos.posY)
         {
            best = c;
            tx = c.worldPos.posX;
            ty = c.worldPos.posY;
         }
         else if (ty == c.worldPos.posY && tx < c.worldPos.posX)
         {
            best = c;
            tx = c.worldPos.posX;
            ty = c.worldPos.posY;
         }
      }
      ListNode other;
      for (ListNode node = l.head; null != node; node = other)
      {
         other = node.next;
         Screen c = (Screen) node.value;
         l.remove(c.sweepB);
         c.target.posX = tx;
         c.target.posY = ty;
         if (best != c)
         {
            c.setState(2);
         }
         else
         {
            int kind;
            if ((kind = c.lane + 1) < Screen.typeIds.length)
            {
               // The chosen piece leaves its cell first, so a full column has room for the new one.
               c.setState(2);
               Screen item = (Screen) Game.pollObject();
               item.spawn(c.screenPos.posX / Screen.cellSize, c.screenPos.posY / Screen.cellSize, kind, 0, 3 * Screen.resetSpeed / 2);
               item.setState(10);
               // The new piece is in motion until placed, so matching waits for it.
               pendingDrops++;
            }
            else
            {
               c.setState(5);
            }
         }
         fallingList.addFirst(c.sweepB);
      }
   }

   /**
    * Returns the lowest empty row, scanning up from row 9: a column filled at rows 9 and 8 gives
    * 7, a full column gives -1 and a column off the board gives 0.
    */
   public static int findFreeRow(int col)
   {
      int row;
      if (col < 0 || col >= 6) return 0;
      row = 10;
      while (--row >= 0 && board[col][row] != null) ;
      return row;
   }

   /**
    * Draws the board frame as two columns, corner frame 0, two edge rows and corner frame 1,
    * starting at the given point. It then draws the counter and a sheet icon at the bottom-right
    * anchor, the score icon below the bottom-left anchor and the level icon at the top centre. The
    * screen origin is added to the anchors, so callers pass origin-adjusted positions.
    */
   private static void paintFrame(Graphics g, int originX, int originY)
   {
      int strideX = borderCorner.frameSize.posX + originX;
      // corners
      borderCorner.paintFrame(g, originX, originY, 0, 20, 0);
      int strideY = originY + borderCorner.frameSize.posY;
      borderEdge.paintFrame(g, originX, strideY, 0, 20, 0);
      borderEdge.paintFrame(g, strideX, strideY, 1, 24, 0);
      strideY += borderEdge.frameSize.posY;
      borderEdge.paintFrame(g, originX, strideY, 0, 20, 0);
      borderEdge.paintFrame(g, strideX, strideY, 1, 24, 0);
      strideY += borderEdge.frameSize.posY;
      borderCorner.paintFrame(g, originX, strideY, 1, 20, 0);
      Point temp = Point.TEMP_B;
      placeBottomRight(temp);
      if (counterSprite != null)
         counterSprite.paintFrame(g, GameUtils.originX + temp.posX, GameUtils.originY + temp.posY, 0, 0, 0);
      Screen.spriteSheet.paintFrame(g, GameUtils.originX + temp.posX + counterSprite.frameSize.posX / 2, GameUtils.originY + temp.posY + counterSprite.frameSize.posY +
                                    Screen.cellSize / 2, 10, 3, 0);

      placeBottomLeft(temp);
      if (scoreIcon != null) scoreIcon.paintFrame(g, GameUtils.originX + temp.posX, GameUtils.originY + temp.posY + Screen.cellSize, 0, 3, 0);
      placeTopCenter(temp);
      if (levelIcon != null) levelIcon.paintFrame(g, GameUtils.originX + temp.posX, GameUtils.originY + temp.posY, 0, 3, 0);
   }

   /**
    * Fills a screen-sized image with the theme colour and scatters four times as many frames as
    * fit a grid of that sheet's frame size; 176 x 208 with 16-pixel frames gives 11 * 13 * 4 =
    * 572. It then adds the centre image and the frame, returning the board-sized cut-out as the
    * slice sprite and keeping the full image as titleSprite. A null border sprite throws, which
    * resetGame catches.
    */
   private static SpriteSet buildBackground(int cornerResource, int[] shapes, int shapeIndex, int color) throws Exception
   {
      Image out = GameUtils.createFilledImage(((Displayable) instance).getWidth(), ((Displayable) instance).getHeight(), color);
      GameUtils.fillRect2(out.getGraphics(), 0, 0, out.getWidth(), out.getHeight(), color);
      SpriteSet temp = GameUtils.parseSpriteSet(GameUtils.readResourceBytes("/b", shapeIndex), 0);
      int quantity = out.getWidth() / (temp.frameSize.posX) * (out.getHeight() / temp.frameSize.posY);
      Graphics g = out.getGraphics();
      quantity *= 4;
      for (int i = 0; i < quantity; i++)
         temp.paintFrame(g, GameUtils.randomRange(0, out.getWidth(), Game.random), GameUtils.randomRange(0, out.getHeight(), Game.random), shapes[i % shapes.length], 1 << 1 | 1 << 0, 0);
      GameUtils.collectGarbage();
      Image b = GameUtils.loadResourceImage("/b", cornerResource);
      GameUtils.drawImage(out.getGraphics(), b, GameUtils.originX + boardOrigin.posX + boardRect.size.posX / 2, GameUtils.originY + boardOrigin.posY + boardRect.size.posY / 2, 1 << 1 | 1 << 0, 0);
      GameUtils.collectGarbage();
      paintFrame(out.getGraphics(), GameUtils.originX + boardOrigin.posX + boardRect.size.posX / 2 - borderCorner.frameSize.posX / 2, GameUtils.originY + boardOrigin.posY + boardRect.size.posY / 2 + -(2 * borderCorner.frameSize.posY +
                 2 * borderEdge.frameSize.posY) / 2);
      Image disposable = null;
      // Drawing the screen image shifted back by the board's offset copies exactly the board area
      // into the smaller image.
      GameUtils.drawImage((disposable = GameUtils.createFilledImage(boardRect.size.posX, boardRect.size.posY, color)).getGraphics(), out, -GameUtils.originX - boardOrigin.posX, -GameUtils.originY -
                          boardOrigin.posY, 20, 0);
      SpriteSet out2 = new SpriteSet(disposable, 1, gridView == null ? 1 : 4, 0);
      titleSprite = new SpriteSet(out);
      return out2;
   }

}
