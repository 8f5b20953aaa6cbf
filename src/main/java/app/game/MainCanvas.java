package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameMap.PuzzleEntry;
import game.playw.lils.Mid;

public final class MainCanvas extends Canvas {

   public Dialog overlay = null;
   public static byte screenState = 0;
   public static byte menuState = 0;
   public static byte pendingState = 0;
   public static Image logoImage;
   public static int imageX;
   public static int imageY;
   public static int imageHeight;
   public static int imageWidth = 126;
   public static Image splashImage;
   public static int animStep;
   public static long stateTimeMillis;
   public static int splashPhase = 0;
   public static String[] strings;
   public static KeyInput keypad = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
   public static Font font;
   public static Image menuBackground;
   public static int menuBgY = 0;
   public static int menuBgY2 = 0;
   public static Sprite tileSheet;
   public static int menuMidiId = -1;
   public static int chiringuitoMidiId = -1;
   public static int spareMidiId = -1;
   private static final int[] chiringuitoMaps = {5, 15, 23, 25, 26};
   public static int loadProgress = 0;
   public static int loadProgressMax = 0;
   public static boolean loading = false;
   public static byte softKeyMask = 0;
   public static short[][] menuTable = {
      new short[]{8, 18, 24, 11, 12, 13},
      new short[]{16, 15},
      new short[]{18, 19},
      Mid.languageIndices,
      new short[]{20, 21},
      new short[]{26, 27},
      new short[]{22, 23, 24},
      new short[]{32, 18, 33}
   };
   public short[] menuItemTable;
   // Up to 10 saved menu states of 10 bytes each: state, soft keys, selected row, scroll offset.
   public byte[] stateStack = new byte[100];
   public int stackDepth = -1;
   public static final int viewY = menuBgY;
   public static final int viewHeight = 320 - viewY - 18;
   public int[] viewport = new int[4];
   public static int saveStatus = -1;
   public boolean menuLoaded = false;
   public boolean gameLoaded = false;
   private static int saveMap;
   private static int savePenalty;
   private static int saveChapter;
   private static int saveCursorX;
   private static int saveCursorY;
   private static int saveTileX;
   private static int saveTileY;
   private static int saveCameraX;
   private static int saveCameraY;
   public boolean splashDone = false;
   private int listBorder = 8;
   private int listInset = 2;
   private int listInner = listBorder - (listInset << 1);
   private int iconSpace = 12;
   private int listStyle;
   private int listX;
   private int listY;
   private int listWidth;
   private int listHeight;
   private int[] rowHeights;
   private int contentHeight;
   private int rowGap;
   private short[] rowIcons;
   private int listMode;
   private int scrollDir = -1;
   private long lastScrollTick;
   private boolean wrapRows;
   private int selectedRow;
   private int firstVisibleRow;
   private int lastVisibleRow;
   private int scrollOffset = -1;
   public static int cursorY = 0;
   private static int loadSegments;
   private static int gridCols;
   private static int gridRows;
   public static boolean midiEnabled = false;
   public static long gameTicks = 0;
   private long lastBlinkPhase = 0L;
   private boolean blinkOn = false;
   private static long loadStartTicks;
   public GameMap game = null;
   public int cheatPosUp = 0;
   public int cheatPosDown = 0;
   public static boolean showFpsOverlay = false;
   public static boolean showDebugOverlay = false;
   public char[] cheatUp = {'0','1','9','8','0'};
   public char[] cheatDown = {'0','1','9','0','8'};
   public static boolean running = false;
   public static boolean redrawNeeded = false;
   public static long musicStartMillis = 0L;
   public static long totalFrameMillis = 0;
   public static long frameStartMillis;
   public static int frameCounter;
   private static int gridGapX = 3;
   private static int gridGapY = 3;
   private static int gridLeft = gridGapX;
   public static int scoreListHeight;
   public static int scoreListBottom = 0;


   public MainCanvas() {
      this.applyFullScreenMode(true);
      pendingState = 0;
      screenState = 0;
      menuState = 0;
      saveStatus = -1;
   }


   private void applyFullScreenMode(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }


   public final void repaintIfLoading() {
      if (loading) {
         this.repaint();
         this.serviceRepaints();
         ++loadProgress;
      }

   }

   private void loadSplash() {
      loading = true;
      loadProgressMax = 3;
      loadProgress = 0;
      repaintIfLoading();
      logoImage = ResourceLoader.loadImage("zed.png");
      imageHeight = logoImage.getHeight();
      imageX = 120 - (imageWidth >> 1);
      imageY = 160 - (imageHeight >> 1);
      repaintIfLoading();
      loading = false;
      repaintIfLoading();
   }

   private static void releaseSplash() {
      logoImage = null;
      System.gc();
   }

   private void loadMenuAssets() {
      loading = true;
      loadProgressMax = 5;
      loadProgress = 0;
      repaintIfLoading();
      repaintIfLoading();
      tileSheet = loadSpriteSheet("menuicons.aej");
      repaintIfLoading();
      loadSegments = 240 / (tileSheet.frameWidth(8) + 2);
      gridCols = 240 / (tileSheet.frameWidth(14) + gridGapX);
      gridRows = 302 / (tileSheet.frameHeight(14) + gridGapY);
      gridGapX = (240 - gridCols * tileSheet.frameWidth(14)) / (gridCols + 1);
      gridGapY = (302 - gridRows * tileSheet.frameHeight(14)) / (gridRows + 1);
      gridLeft = gridGapX + (240 - (gridCols * (tileSheet.frameWidth(14) + gridGapX) + gridGapX) >> 1);
      font = Font.load(ResourceLoader.instance().readBytes("f1.pifont"));
      repaintIfLoading();
      loadProgress = loadProgressMax;
      repaintIfLoading();
      loading = false;
   }

   public static void releaseFont() {
      font = null;
      splashImage = null;
   }

   private static void loadSplashImage() {
      splashImage = ResourceLoader.loadImage("splash.png");
   }

   private static void releaseSplashImage() {
      splashImage = null;
   }

   private static void gcWaitShort() {
      long freeBefore = Runtime.getRuntime().freeMemory();

      for(int attempt = 0; attempt < 10; ++attempt) {
         System.gc();

         try {
            Thread.sleep(200L);
         } catch (Exception e) {
            e.printStackTrace();
         }

         if(Runtime.getRuntime().freeMemory() <= freeBefore) {
            return;
         }
      }

   }

   private static void gcPause() {
      System.gc();

      try {
         Thread.sleep(100L);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final Sprite loadSpriteSheet(String name) {
      Sprite sprite = null;

      for(int attempt = 0; attempt < 20 && sprite == null; ++attempt) {
         try {
            gcPause();
            sprite = new Sprite(ResourceLoader.instance().readBytes(name), 0, false);
            gcPause();
            break;
         } catch (OutOfMemoryError | Exception e) {
            gcWaitShort();
         }
      }

      return sprite;
   }

   public static final Image loadImage(String name) {
      Image image = null;

      for(int attempt = 0; attempt < 20 && image == null; ++attempt) {
         try {
            gcPause();
            image = ResourceLoader.loadImage(name);
            gcPause();
            break;
         } catch (OutOfMemoryError | Exception e) {
            gcWaitShort();
         }
      }

      return image;
   }

   private void loadMenuBackground() {
      if(!this.menuLoaded) {
         gcPause();
         loading = true;
         loadProgressMax = 5;
         loadProgress = 0;
         repaintIfLoading();
         repaintIfLoading();
         menuBackground = loadImage("m_bg.png");
         menuBgY = 320 - menuBackground.getHeight() >> 1;
         menuBgY2 = menuBgY;
         repaintIfLoading();
         menuMidiId = AppController.getInstance().loadMidi("menu.mid");
         repaintIfLoading();
         loadProgress = loadProgressMax;
         repaintIfLoading();
         this.menuLoaded = true;
         loading = false;
      }
   }

   public final void releaseMenu(boolean release) {
      if(!release) {
         return;
      }

      gcPause();
      menuBackground = null;
      splashImage = null;
      this.menuLoaded = false;
   }

   private void loadGameAssets(boolean finishLoading) {
      if(this.gameLoaded) {
         return;
      }

      loading = true;
      gcPause();
      loadProgressMax = finishLoading?6:13;
      loadProgress = 0;
      repaintIfLoading();
      repaintIfLoading();
      if(GameMap.hudSprite == null) {
         GameMap.hudSprite = loadSpriteSheet("bigheads.aej");
      }

      repaintIfLoading();
      if(chiringuitoMidiId == -1) {
         chiringuitoMidiId = AppController.getInstance().loadMidi("chiringuito.mid");
      }

      repaintIfLoading();
      if(finishLoading) {
         loadProgress = loadProgressMax;
      }

      repaintIfLoading();
      this.gameLoaded = true;
      if(finishLoading) {
         loading = false;
      }
   }

   public final void releaseGameAssets(boolean release) {
      if(!release) {
         return;
      }

      GameMap.hudSprite = null;
      this.gameLoaded = false;
   }

   private static void loadStrings() {
      strings = loadStringTable("lang.dat");
   }

   public static final String[] loadStringTable(String name) {
      try {
         byte[] data = ResourceLoader.instance().readBytes(name);
         Vector lines = new Vector();
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         ByteArrayOutputStream line = new ByteArrayOutputStream();

         int value;
         while((value = input.read()) != -1) {
            line.write(value);
            if(value == 10) {
               lines.addElement(new String(line.toByteArray(), "UTF-8"));
               line.reset();
            }
         }

         if(line.size() > 0) {
            lines.addElement(new String(line.toByteArray(), "UTF-8"));
         }

         String[] result = new String[lines.size()];

         for(int i = 0; i < lines.size(); ++i) {
            result[i] = (String)lines.elementAt(i);
            if(result[i].endsWith("\r\n")) {
               result[i] = result[i].substring(0, result[i].length() - 2);
            }

            result[i] = replaceAll(result[i], "^", "\n");
         }

         return result;
      } catch (Exception e) {
         return null;
      }
   }

   private static void readSave() {
      DataInputStream input = Mid.openRecord("sg");

      try {
         saveStatus = input.readByte();
         if(saveStatus == 1) {
            return;
         }

         saveMap = input.readInt();
         savePenalty = input.readInt();
         saveChapter = input.readInt();
         saveCursorX = input.readInt();
         saveCursorY = input.readInt();
         saveTileX = input.readInt();
         saveTileY = input.readInt();
         saveCameraX = input.readInt();
         saveCameraY = input.readInt();
         byte count = input.readByte();
         GameMap.savedChoices = new Vector();

         for(int i = 0; i < count; ++i) {
            int[] pair = new int[]{input.readInt(), input.readInt()};
            GameMap.savedChoices.addElement(pair);
         }

         count = input.readByte();
         GameMap.savedPuzzleChoices = new Vector();

         for(int i = 0; i < count; ++i) {
            int[] pair = new int[]{input.readInt(), input.readInt()};
            GameMap.savedPuzzleChoices.addElement(pair);
         }

         count = input.readByte();
         GameMap.savedStates = new Vector();

         for(int i = 0; i < count; ++i) {
            int[] pair = new int[]{input.readInt(), input.readInt()};
            GameMap.savedStates.addElement(pair);
         }
      } catch (Exception e) {
         saveStatus = -1;
      }
   }

   public static void writeSave(boolean save) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         if(!save) {
            output.writeByte(-1);
         } else {
            output.writeByte(0);
            output.writeInt(GameMap.currentMap);
            output.writeInt(GameMap.penalty);
            output.writeInt(GameMap.chapter);
            output.writeInt(GameMap.cursorX);
            output.writeInt(GameMap.cursorY);
            output.writeInt(GameMap.tileX);
            output.writeInt(GameMap.tileY);
            output.writeInt(GameMap.cameraX);
            output.writeInt(GameMap.cameraY);
            if(GameMap.choices == null) {
               output.writeByte(0);
            } else {
               int size = GameMap.choices.size();
               output.writeByte(size);

               for(int i = 0; i < size; ++i) {
                  int[] pair = new int[2];
                  System.arraycopy(GameMap.choices.elementAt(i), 0, pair, 0, 2);
                  output.writeInt(pair[0]);
                  output.writeInt(pair[1]);
               }
            }

            if(GameMap.puzzleChoices == null) {
               output.writeByte(0);
            } else {
               int size = GameMap.puzzleChoices.size();
               output.writeByte(size);

               for(int i = 0; i < size; ++i) {
                  int[] pair = new int[2];
                  System.arraycopy(GameMap.puzzleChoices.elementAt(i), 0, pair, 0, 2);
                  output.writeInt(pair[0]);
                  output.writeInt(pair[1]);
               }
            }

            if(GameMap.puzzleEntries == null) {
               output.writeByte(0);
            } else {
               int size = GameMap.puzzleEntries.size();
               output.writeByte(size);

               for(int i = 0; i < size; ++i) {
                  int[] pair = new int[]{((PuzzleEntry)GameMap.puzzleEntries.elementAt(i)).id, ((PuzzleEntry)GameMap.puzzleEntries.elementAt(i)).state};
                  output.writeInt(pair[0]);
                  output.writeInt(pair[1]);
               }
            }
         }

         Mid.writeRecord("sg", bytes);
         output.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void showNotify() {
      keypad.clear();
      if(screenState == 2) {
         keypad.enabled = false;
         this.setScreenState((byte)4);
         keypad.enabled = true;
      }

   }

   public final void hideNotify() {
      keypad.clear();
      if(screenState == 2) {
         keypad.enabled = false;
         this.setScreenState((byte)4);
         keypad.enabled = true;
      }

      AppController.getInstance().stopMusic();
      musicStartMillis = 0L;
   }

   public final void paint(Graphics g) {
      this.paintScreen(g);
   }

   private void paintScreen(Graphics g) {
      if(!running) {
         g.setColor(-16777216);
         g.fillRect(0, 0, 240, 320);
      } else {
         if(loading && screenState != 0) {
            this.paintLoading(g);
            return;
         }

         if(this.overlay != null && screenState != 3) {
            this.overlay.paint(g);
            return;
         }

         switch(screenState) {
         case 0:
            paintSplashPhase(g);
            break;
         case 1:
         case 4:
            this.paintMenu(g);
            break;
         case 2:
            if(this.game != null) {
               this.game.paint(g);
            }
            break;
         case 3:
            GameMap.drawFade(g, true);
            break;
         case 5:
            this.paintScores(g);
            break;
         }

         if(showFpsOverlay) {
            g.setClip(0, 0, 240, 320);
            g.setColor(-65536);
            g.fillRect(0, 0, 240, 4);
         }

         if(showDebugOverlay) {
            g.setClip(0, 0, 240, 320);
            g.setColor(-16711936);
            g.fillRect(0, 4, 240, 4);
         }

         if((showFpsOverlay || showDebugOverlay) && font != null) {
            g.setClip(0, 0, 240, 320);
            g.setColor(-65536);
            font.drawText(g, String.valueOf(GameMap.penalty), 10, 30, 20);
         }

      }
   }

   private void paintSplashPhase(Graphics g) {
      this.splashDone = false;
      switch(splashPhase) {
      case 0:
      default:
         break;
      case 1:
         g.setColor(-16777216);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(logoImage, imageX, imageY, 20);
         break;
      case 2:
         g.setColor(-16777216);
         fillWipeBar(g, imageX + imageWidth - 24, imageY + imageHeight, 24);
         g.drawLine(imageX - (animStep >> 10), imageY, imageX + imageWidth + (animStep >> 10), imageY);
         g.drawLine(imageX - (animStep >> 10), imageY + imageHeight, imageX + imageWidth + (animStep >> 10), imageY + imageHeight);
         g.drawLine(imageX, imageY - (animStep >> 10), imageX, imageY + imageHeight + (animStep >> 10));
         g.drawLine(imageX + imageWidth, imageY - (animStep >> 10), imageX + imageWidth, imageY + imageHeight + (animStep >> 10));
         break;
      case 3:
         g.setClip(0, 0, 240, 320);
         g.setColor(-16777216);
         // Blacks out one of the eight regions around the logo per step.
         switch(animStep) {
         case 0:
            g.fillRect(0, imageY + imageHeight, imageX, 320 - (imageY + imageHeight));
            break;
         case 1:
            g.fillRect(imageX, 0, imageWidth, imageY);
            break;
         case 2:
            g.fillRect(imageX + imageWidth, imageY + imageHeight, 240 - (imageX + imageWidth), 320 - (imageY + imageHeight));
            break;
         case 3:
            g.fillRect(imageX + imageWidth, 0, 240 - (imageX + imageWidth), imageY);
            break;
         case 4:
            g.fillRect(0, imageY, imageX, imageHeight);
            break;
         case 5:
            g.fillRect(imageX, imageY + imageHeight, imageWidth, 320 - (imageY + imageHeight));
            break;
         case 6:
            g.fillRect(0, 0, imageX, imageY);
            break;
         case 7:
            g.fillRect(imageX + imageWidth, imageY, 240 - (imageX + imageWidth), imageHeight);
            break;
         default:
            this.splashDone = true;
            return;
         }
         break;
      case 4:
         g.setColor(0);
         fillLattice(g, imageX, imageY, logoImage.getWidth(), imageHeight);
         break;
      case 5:
         g.setColor(0);
         fillLattice(g, imageX, imageY, imageWidth, imageHeight);
         break;
      case 6:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      }

      this.splashDone = true;
   }

   private static void paintSplashBackground(Graphics g) {
      if(splashImage == null) {
         g.setColor(-16777216);
         g.fillRect(0, 0, 240, 320);
      } else {
         g.drawImage(splashImage, 0, 0, 20);
      }

   }

   private static void fillWipeBar(Graphics g, int x, int y, int size) {
      for(int i = 0; i < size; ++i) {
         g.drawLine(x + i, y - i, x + size, y - i);
      }

   }

   private static void fillLattice(Graphics g, int x, int y, int width, int height) {
      int rows = height >> 1;

      for(int row = 0; row < rows; ++row) {
         g.drawLine(x, y + (row << 1), x + width, y + (row << 1));
      }

      int cols = width >> 1;

      for(int col = 0; col < cols; ++col) {
         g.drawLine(x + (col << 1), y, x + (col << 1), y + height);
      }

   }

   private void paintMenu(Graphics g) {
      if(menuState == -1) {
         paintSplashBackground(g);
         if(this.blinkOn) {
            g.setColor(-1);
            g.fillRect(120 - (font.textWidth(strings[83].toCharArray()) + 8 >> 1), 320 - (font.glyphHeight << 1) - font.lineHeight, font.textWidth(strings[83].toCharArray()) + 8, font.lineHeight + (font.glyphHeight << 1));
            g.setColor(-1105541);
            g.drawRect(120 - (font.textWidth(strings[83].toCharArray()) + 8 >> 1) - 1, 320 - (font.glyphHeight << 1) - font.lineHeight - 1, font.textWidth(strings[83].toCharArray()) + 8 + 1, font.lineHeight + (font.glyphHeight << 1));
         }

         font.drawText(g, strings[83], 0, 320 - (font.glyphHeight << 1) - font.lineHeight, 240, font.lineHeight + (font.glyphHeight << 1), 17);
      } else {
         drawMenuBackground(g);
         g.setClip(0, 0, 240, 320);
         if(menuState == 3) {
            font.drawText(g, Mid.languageLabels[Mid.languageIndex], 0, 0, 240, menuBgY, 3);
         } else {
            font.drawText(g, strings[menuState], 0, 0, 240, menuBgY, 3);
         }

         this.paintList(g);
         drawSoftKeys(g, softKeyMask);
      }

   }

   public static void drawMenuBackground(Graphics g) {
      if(menuBackground == null) {
         menuBackground = ResourceLoader.loadImage("m_bg.png");
      }

      g.setClip(0, 0, 240, 320);
      g.setColor(-16777216);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(menuBackground, 0, menuBgY, 20);
   }

   public static void drawSoftKeys(Graphics g, int mask) {
      if((mask & 1) == 1) {
         drawSoftKeyBar(g, true);
         font.drawText(g, strings[34], 0, 304, 70, 15, 3);
      }

      if((mask & 2) == 2) {
         drawSoftKeyBar(g, false);
         font.drawText(g, strings[35], 170, 304, 70, 15, 3);
      } else if((mask & 4) == 4) {
         drawSoftKeyBar(g, false);
         if(menuState == 0) {
            font.drawText(g, strings[14], 170, 304, 70, 15, 3);
         } else {
            font.drawText(g, strings[36], 170, 304, 70, 15, 3);
         }
      } else if((mask & 8) == 8) {
         drawSoftKeyBar(g, false);
         font.drawText(g, strings[37], 170, 304, 70, 15, 3);
      }

   }

   private static void drawSoftKeyBar(Graphics g, boolean left) {
      g.setClip(0, 0, 240, 320);
      if(left) {
         g.setColor(-1);
         g.fillRoundRect(0, 301, 74, 18, 10, 10);
         g.fillRect(0, 301, 37, 18);
         g.fillRect(0, 310, 74, 11);
         g.setColor(-1105797);
         g.fillRoundRect(0, 302, 72, 17, 10, 10);
         g.fillRect(0, 302, 37, 17);
         g.fillRect(0, 311, 72, 11);
         g.setColor(-14882);
         g.fillRoundRect(0, 304, 70, 15, 10, 10);
         g.fillRect(0, 304, 37, 15);
         g.fillRect(0, 313, 70, 11);
      } else {
         g.setColor(-1);
         g.fillRoundRect(166, 301, 74, 18, 10, 10);
         g.fillRect(203, 301, 37, 18);
         g.fillRect(166, 310, 74, 11);
         g.setColor(-1105797);
         g.fillRoundRect(168, 302, 74, 17, 10, 10);
         g.fillRect(205, 302, 37, 17);
         g.fillRect(168, 311, 72, 11);
         g.setColor(-14882);
         g.fillRoundRect(170, 304, 74, 15, 10, 10);
         g.fillRect(207, 304, 37, 15);
         g.fillRect(170, 313, 70, 11);
      }

   }

   private void paintLoading(Graphics g) {
      if(splashImage == null) {
         g.setColor(-16777216);
         g.fillRect(0, 0, 240, 320);
         if(font != null) {
            font.drawText(g, "LOADING...", 0, 0, 240, 320, 3);
         }
      } else {
         paintSplashBackground(g);
      }

      int filled = loadProgress * loadSegments / loadProgressMax;
      if(0 <= filled) {
         int drawn = 0;
         int x = 240 - loadSegments * (tileSheet.frameWidth(8) + 2) >> 1;

         int i;
         for(i = 0; i < filled; ++i) {
            tileSheet.drawFrame(g, 8, x, 314 - tileSheet.frameHeight(8), (byte)0);
            drawn = i + 1;
            x += tileSheet.frameWidth(8) + 2;
         }

         for(i = drawn; i < loadSegments; ++i) {
            tileSheet.drawFrame(g, 6, x, 314 - tileSheet.frameHeight(8), (byte)0);
            x += tileSheet.frameWidth(8) + 2;
         }

      }
   }

   private void setupList(int style, int[] bounds, int rowCount, int rowHeight, int gap, boolean fitRows, int mode, short[] icons) {
      this.setupListWithRows(style, bounds, rowCount, rowHeight, gap, fitRows, mode, 0, -1, icons);
   }

   private void setupListWithRows(int style, int[] bounds, int rowCount, int rowHeight, int gap, boolean fitRows, int mode, int selected, int offset, short[] icons) {
      int[] heights = new int[rowCount];

      for(int i = 0; i < heights.length; ++i) {
         heights[i] = rowHeight;
      }

      this.initList(style, bounds, heights, gap, fitRows, mode, selected, offset, icons);
   }

   private void initList(int style, int[] bounds, int[] heights, int gap, boolean fitRows, int mode, int selected, int offset, short[] icons) {
      this.listStyle = style;
      this.listX = bounds[0];
      this.listY = bounds[1] + this.listBorder;
      this.listWidth = bounds[2];
      this.listHeight = bounds[3] - (this.listBorder << 1);
      this.rowIcons = icons;
      if(this.rowIcons != null) {
         this.listY += this.iconSpace;
         this.listHeight -= this.iconSpace << 1;
      }

      this.rowHeights = heights;
      this.rowGap = gap;
      this.listMode = mode;
      this.wrapRows = true;
      if(this.listMode == 1) {
         this.wrapRows = false;
      }

      this.selectedRow = selected;
      this.firstVisibleRow = 0;
      this.scrollOffset = offset;
      this.contentHeight = this.measureRows(this.rowHeights.length - 1, true);
      boolean uniformHeights = true;
      int firstHeight = heights[0];

      for(int row = 1; row < heights.length && uniformHeights; ++row) {
         if(firstHeight != heights[row]) {
            uniformHeights = false;
         }
      }

      if(this.contentHeight <= this.listHeight) {
         this.scrollOffset = 320 - menuBgY2 - this.contentHeight;
      } else {
         if(fitRows && uniformHeights) {
            // Shrink the list area to a whole number of rows and center it.
            int fitCount = this.listHeight / (heights[0] + gap);
            int fitHeight = fitCount * (heights[0] + gap);
            if(fitHeight + heights[0] <= this.listHeight) {
               fitHeight += heights[0];
            } else {
               fitHeight -= gap;
            }

            this.listY += this.listHeight - fitHeight >> 1;
            this.listHeight = fitHeight;
         }

         if(this.scrollOffset == -1) {
            this.scrollOffset = this.listY;
         }
      }

      this.computeVisibleRows();
   }

   private void computeVisibleRows() {
      this.firstVisibleRow = -1;
      this.lastVisibleRow = this.rowHeights.length - 1;
      int y = this.scrollOffset;

      for(int row = 0; row < this.rowHeights.length; ++row) {
         if(this.firstVisibleRow == -1 && y + this.rowHeights[row] > this.listY) {
            this.firstVisibleRow = row;
         }

         if(y >= this.listY + this.listHeight) {
            this.lastVisibleRow = row - 1;
            break;
         }

         y += this.rowHeights[row] + this.rowGap;
      }

   }

   private int measureRows(int lastRow, boolean includeTrailingGap) {
      int total = 0;

      for(int row = 0; row <= lastRow && row < this.rowHeights.length; ++row) {
         total += this.rowHeights[row];
         if(row < this.rowHeights.length - 1 && (row < lastRow || includeTrailingGap)) {
            total += this.rowGap;
         }
      }

      return total;
   }

   private void updateScroll() {
      if(this.scrollDir != -1) {
         if((this.listMode == 0 && gameTicks - this.lastScrollTick > 400L) || this.listMode == 1) {
            this.scrollBy(this.scrollDir);
         }

      }
   }

   private void scrollBy(int direction) {
      this.lastScrollTick = gameTicks;
      this.scrollDir = direction;
      if(this.listMode == 0) {
         int rowsHeight;
         if(this.scrollDir == 0) {
            if(this.selectedRow < this.rowHeights.length - 1) {
               ++this.selectedRow;
            }

            if(this.contentHeight > this.listHeight && this.selectedRow >= this.lastVisibleRow) {
               this.lastVisibleRow = this.selectedRow + 1;
               if(this.lastVisibleRow > this.rowHeights.length - 1) {
                  this.lastVisibleRow = this.rowHeights.length - 1;
               }
            } else if(this.selectedRow < this.lastVisibleRow + 1 || this.scrollOffset + this.measureRows(this.lastVisibleRow, false) <= this.listY + this.listHeight) {
               return;
            }

            this.scrollOffset = this.listY + this.listHeight - this.measureRows(this.lastVisibleRow, false);
            rowsHeight = this.measureRows(this.selectedRow - 1, true);
            if(this.scrollOffset + rowsHeight < this.listY) {
               this.scrollOffset = this.listY - rowsHeight;
            }

            if(this.scrollOffset > this.listY + this.contentHeight) {
               this.scrollOffset = 320 - menuBgY2 - this.contentHeight;
            }
         } else if(this.scrollDir == 1) {
            if(this.selectedRow > 0) {
               --this.selectedRow;
            }

            if(this.contentHeight > this.listHeight && this.selectedRow <= this.firstVisibleRow) {
               this.firstVisibleRow = this.selectedRow - 1;
               if(this.firstVisibleRow < 0) {
                  this.firstVisibleRow = 0;
               }
            } else if(this.selectedRow != this.firstVisibleRow + 1 || this.scrollOffset + this.measureRows(this.firstVisibleRow - 1, false) <= this.listY || this.lastVisibleRow - this.firstVisibleRow + 1 == this.rowHeights.length) {
               return;
            }

            this.scrollOffset = this.listY - this.measureRows(this.firstVisibleRow - 1, true);
            rowsHeight = this.measureRows(this.selectedRow, false);
            if(this.scrollOffset + rowsHeight > this.listY + this.listHeight) {
               this.scrollOffset = this.listY + this.listHeight - rowsHeight;
            }

            if(this.scrollOffset + this.contentHeight < this.listY + this.listHeight) {
               this.scrollOffset = this.listY;
            }
         }
      } else if(this.listMode == 1) {
         if(this.scrollDir == 0) {
            this.scrollOffset -= 2;
            if(this.scrollOffset + this.contentHeight < this.listY + this.listHeight) {
               this.scrollOffset = this.listY + this.listHeight - this.contentHeight;
            }
         } else if(this.scrollDir == 1) {
            this.scrollOffset += 2;
            if(this.scrollOffset > this.listY) {
               this.scrollOffset = this.listY;
            }
         }
      }

      this.computeVisibleRows();
   }

   private void paintList(Graphics g) {
      int y = this.scrollOffset;

      for(int row = 0; row < this.firstVisibleRow; ++row) {
         y += this.rowHeights[row] + this.rowGap;
      }

      if(this.lastVisibleRow - this.firstVisibleRow + 1 < this.rowHeights.length && this.lastVisibleRow != this.firstVisibleRow) {
         paintListFrame(g, listX, y - rowHeights[1], listWidth, 302 - (y - rowHeights[1] - 8) - 8);
         y -= 5;
      } else {
         paintListFrame(g, listX, y, listWidth, contentHeight);
      }

      for(int row = this.firstVisibleRow; row <= this.lastVisibleRow; ++row) {
         g.setClip(listX, listY, listWidth, listHeight);
         this.paintListRow(g, row, y, this.wrapRows?row == this.selectedRow: false);
         y += this.rowHeights[row] + this.rowGap;
      }

      g.setClip(0, 0, 240, 320);
      if(this.firstVisibleRow > 0) {
         paintCenteredBars(
            g,
            listX + (27 + (listWidth - (listX + 27) >> 1)) - (listInner >> 1),
            cursorY,
            listInner,
            true,
            -1105797);

         if(this.rowIcons != null && this.firstVisibleRow > 0) {
            font.drawText(
               g,
               strings[this.rowIcons[this.firstVisibleRow - 1]],
               listX + 27 + (listWidth >> 1),
               listY - this.listBorder - (iconSpace >> 1),
               3
            );
         }
      }

      if(this.lastVisibleRow < this.rowHeights.length - 1) {
         paintCenteredBars(
            g,
            listX + (27 + (listWidth - (listX + 27) >> 1)) - (listInner >> 1),
            302 - listInner * 2,
            listInner,
            false,
            -1105797
         );

         if(this.rowIcons != null && this.lastVisibleRow < this.rowIcons.length - 1) {
            font.drawText(g, strings[this.rowIcons[this.lastVisibleRow + 1]], this.listX + 27 + (this.listWidth >> 1), this.listY + this.listHeight + this.listBorder + (this.iconSpace >> 1), 3);
         }
      }

      g.setColor(-16777216);
   }

   private void paintListFrame(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y - 8, width, height + 8);
      height += 5;
      g.setColor(-1105797);
      cursorY = (y - 8) + this.listInner;
      g.fillRect(x + tileSheet.frameWidth(0), y - 8, width >> 1, height + 3);
      g.fillRoundRect(x + tileSheet.frameWidth(0), y - 8, width - tileSheet.frameWidth(0), height + 3, 10, 10);
      g.setColor(-1);
      g.fillRect(x + tileSheet.frameWidth(0) + 1, y - 5, (width >> 1) - 2, height - 3);
      g.fillRoundRect(x + tileSheet.frameWidth(0) + 1, y - 5, width - tileSheet.frameWidth(0) - 2, height - 3, 10, 10);
      g.setColor(-1105797);
      g.drawLine(x + 27, y - 5, x + 27, y + height);
      int lineY = this.rowHeights[0] + (this.rowGap >> 1);
      int row = 0;

      for(; lineY < height - 6; ++row) {
         g.setColor(-14882);
         g.drawLine(x + 23, y + lineY - (this.rowGap >> 1), x + width - 2, y + lineY - (this.rowGap >> 1));
         lineY += this.rowHeights[row] + this.rowGap;
      }

      height -= 5;
      paintHorizontalHatch(g, x, y, height, 8);
   }

   public static void paintHorizontalHatch(Graphics g, int x, int y, int height, int margin) {
      g.setClip(x, y - margin, 240, height + margin);
      int offset = -margin;

      while(offset < height + margin) {
         tileSheet.drawFrame(g, 0, x, y + offset, (byte)0);
         offset += tileSheet.frameHeight(0);
      }

   }

   private void paintListRow(Graphics g, int row, int y, boolean selected) {
      switch(this.listStyle) {
      case 0:
         this.paintListItemText(g, row, y, selected);
      default:
      }
   }

   private void paintListItemText(Graphics g, int row, int y, boolean selected) {
      g.setClip(this.listX, this.listY - 5, this.listWidth, this.listHeight + 5);
      g.setClip(0, 0, 240, 320);
      y -= 5;
      int top;
      int halfRow;
      if(menuState == 3) {
         if(selected) {
            top = y - (this.rowGap >> 1);
            halfRow = this.rowHeights[row] + this.rowGap >> 1;
            tileSheet.drawFrame(g, 5, this.listX + 27 + (this.listWidth - (this.listX + 27) >> 1) - (font.textWidth(Mid.languageNames[this.menuItemTable[row]].toCharArray()) >> 1) - tileSheet.frameWidth(5) - 9, top + halfRow, (byte)0, 6);
         }

         font.drawText(g, Mid.languageNames[this.menuItemTable[row]], this.listX + 27 + (this.listWidth - (this.listX + 27) >> 1), y, 17);
      } else {
         if(selected) {
            top = y - (this.rowGap >> 1);
            halfRow = this.rowHeights[row] + this.rowGap >> 1;
            tileSheet.drawFrame(g, 5, this.listX + 27 + (this.listWidth - (this.listX + 27) >> 1) - (font.textWidth(strings[this.menuItemTable[row]].toCharArray()) >> 1) - tileSheet.frameWidth(5) - 9, top + halfRow, (byte)0, 6);
         }

         font.drawText(g, strings[this.menuItemTable[row]], this.listX + 27 + (this.listWidth - (this.listX + 27) >> 1), y, 17);
      }

   }

   public static void paintCenteredBars(Graphics g, int centerX, int y, int size, boolean pointUp, int color) {
      g.setColor(color);
      int start = 0;
      if(!pointUp) {
         start = size - 1;
      }

      for(int i = 0; i < size; ++i) {
         g.drawLine(centerX - (start - i), y + i, centerX + (start - i), y + i);
      }

   }

   private void tick() {
      gameTicks += 80L;
      if(!midiEnabled) {
         pollKeys();
      }

      switch(screenState) {
      case 0:
         this.tickSplash();
         return;
      case 1:
         if(menuState == -1) {
            if(gameTicks - loadStartTicks >= 15000L) {
               this.changeState((byte)0, (byte)5);
            }

            long phase = (gameTicks - loadStartTicks) / 400L;
            if((phase & 1L) != this.lastBlinkPhase) {
               this.lastBlinkPhase = phase & 1L;
               this.blinkOn = !this.blinkOn;
            }
            return;
         }

         this.tickMenu();
         if(this.overlay != null && this.overlay.state == 3) {
            break;
         }

         requestMidi(menuMidiId, 28000);
         return;
      case 2:
         switch(pendingState) {
         case 0:
            this.game.update();
            break;
         default:
            break;
         }

         if(this.game != null) {
            boolean playing = false;

            for(int i = 0; i < chiringuitoMaps.length; ++i) {
               if(GameMap.currentMap == chiringuitoMaps[i]) {
                  requestMidi(chiringuitoMidiId, 9000);
                  playing = true;
               } else if(GameMap.currentMap < chiringuitoMaps[i]) {
                  break;
               }
            }

            if(!playing) {
               if(AppController.currentMusic() != -1) {
                  AppController.getInstance().stopMusic();
                  musicStartMillis = 0L;
               }
            }
         }
         break;
      case 3:
         if(GameMap.updateFade()) {
            pendingState = GameMap.nextPendingState;
            screenState = GameMap.nextScreenState;
            GameMap.toggleFadeCells(false);
            if(screenState == 2 && pendingState == 7) {
               Mid.screen.loadMenuBackground();
               Mid.screen.releaseGameAssets(false);
               Dialog.show(0, 1, strings[55 + GameMap.chapter].toCharArray(), null, font, Mid.screen, 1);
               Mid.screen.releaseMenu(false);
               releaseSplashImage();
               Mid.screen.loadGameAssets(false);
               this.game.startMap(GameMap.chapter, -1, -1, true);
               pendingState = 0;
               return;
            }
         }
         break;
      case 4:
         AppController.getInstance().stopMusic();
         return;
      default:
         break;
      }

   }

   private static void advanceSplash(int steps) {
      stateTimeMillis = gameTicks;
      splashPhase += steps;
   }

   private void tickSplash() {
      switch(splashPhase) {
      case 0:
         loadSplash();
         advanceSplash(1);
         return;
      case 1:
         if(this.splashDone && gameTicks - stateTimeMillis > 3000L) {
            advanceSplash(6);
         }
         break;
      case 2:
         animStep += 4914;
         if(animStep >> 10 > imageX && animStep >> 10 > imageY) {
            advanceSplash(1);
            animStep = 0;
         }

         return;
      case 3:
         if(this.splashDone && gameTicks - stateTimeMillis > 100L && animStep < 8) {
            ++animStep;
            stateTimeMillis = gameTicks;
         }

         if(animStep >= 8 && gameTicks - stateTimeMillis > 1000L) {
            advanceSplash(1);
            return;
         }
         break;
      case 4:
         if(this.splashDone && gameTicks - stateTimeMillis > 100L) {
            advanceSplash(1);
         }

         return;
      case 5:
         if(this.splashDone) {
            advanceSplash(1);
         }

         return;
      case 6:
         if(this.splashDone) {
            advanceSplash(1);
         }

         return;
      case 7:
         releaseSplash();
         loadMenuAssets();
         loadSplashImage();
         loadMenuBackground();
         loadStrings();
         this.changeState((byte)4, (byte)1);
         screenState = 1;
         break;
      default:
      }
   }

   private void tickMenu() {
      this.updateScroll();
   }

   public final void setScreenState(byte state) {
      switch(state) {
      case 1:
         if(screenState == 2) {
            this.releaseGameAssets(false);
            this.loadMenuAssets();
            this.loadMenuBackground();
         }

         if(screenState != state && screenState != 4) {
            AppController.getInstance().stopMusic();
            musicStartMillis = 0L;
         }
         break;
      case 2:
         this.releaseMenu(false);
         releaseSplashImage();
         this.loadGameAssets(true);
         break;
      case 4:
         if(screenState == 2) {
            this.releaseGameAssets(false);
            this.loadMenuBackground();
            if(this.game != null) {
               this.game.moveRight = false;
               this.game.moveLeft = false;
               this.game.moveUp = false;
               this.game.moveDown = false;
            }

            changeState((byte)7, (byte)5);
         }
         break;
      default:
         break;
      }

      screenState = state;
   }

   public final void changeState(byte state, byte softKeys) {
      loadStartTicks = gameTicks;
      if(state == -1) {
         menuState = state;
         softKeyMask = softKeys;
         this.lastBlinkPhase = (gameTicks - loadStartTicks) / 400L & 1L;
      } else {
         if(state == 0) {
            stackDepth = -1;
         }

         if(state != menuState && (softKeys & 4) == 4) {
            this.pushState();
         }

         menuState = state;
         softKeyMask = softKeys;
         this.loadStateView();
         setupList(0, this.viewport, this.menuItemTable.length, font.lineHeight, 9, true, 0, null);
      }

   }

   private void popState() {
      int offset = this.stackDepth * 10;
      menuState = this.stateStack[offset];
      ++offset;
      softKeyMask = this.stateStack[offset];
      ++offset;
      this.selectedRow = readIntBytes(this.stateStack, offset);
      this.scrollOffset = readIntBytes(this.stateStack, offset + 4);
      --this.stackDepth;
      this.loadStateView();
      setupListWithRows(0, this.viewport, this.menuItemTable.length, font.lineHeight, 9, true, 0, this.selectedRow, this.scrollOffset, null);
   }

   private void loadStateView() {
      switch(menuState) {
      case 3:
         this.menuItemTable = Mid.languageIndices;
         break;
      default:
         this.menuItemTable = menuTable[menuState];
      }

      switch(menuState) {
      case 0:
         this.viewport[0] = 0;
         this.viewport[1] = viewY;
         this.viewport[2] = 240;
         this.viewport[3] = viewHeight;
         break;
      default:
         this.viewport[0] = 0;
         this.viewport[1] = viewY;
         this.viewport[2] = 240;
         this.viewport[3] = viewHeight;
      }

   }

   private void resetStateView() {
      switch(menuState) {
      case 8:
      case 9:
      case 10:
         this.viewport[0] = 0;
         this.viewport[1] = viewY;
         this.viewport[2] = 240;
         this.viewport[3] = viewHeight;
      default:
      }
   }

   private void pushState() {
      if(this.stackDepth < 9) {
         ++this.stackDepth;
         int offset = this.stackDepth * 10;
         this.stateStack[offset] = menuState;
         ++offset;
         this.stateStack[offset] = softKeyMask;
         ++offset;
         writeIntBytes(this.stateStack, offset, this.selectedRow);
         writeIntBytes(this.stateStack, offset + 4, this.scrollOffset);
      }

   }

   private static void writeIntBytes(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)((-16777216 & value) >> 24);
      buffer[offset + 1] = (byte)((16711680 & value) >> 16);
      buffer[offset + 2] = (byte)((65280 & value) >> 8);
      buffer[offset + 3] = (byte)(255 & value);
   }

   private static int readIntBytes(byte[] buffer, int offset) {
      int value = (255 & buffer[offset]) << 24;
      value |= (255 & buffer[offset + 1]) << 16;
      value |= (255 & buffer[offset + 2]) << 8;
      value |= 255 & buffer[offset + 3];
      return value;
   }

   public static void requestMidi(int midiId, int interval) {
      if(Mid.soundOn) {
         // Keep the current track if it was started within the interval.
         if(System.currentTimeMillis() - musicStartMillis <= interval) {
            if(AppController.currentMusic() == midiId) {
               return;
            }
         }

         AppController.getInstance().stopMusic();
         AppController.getInstance().play((byte)midiId);
         musicStartMillis = System.currentTimeMillis();
      }

   }

   private void startNewGame() {
      GameMap.running = false;
      AppController.getInstance().stopMusic();
      musicStartMillis = 0L;
      GameMap.penalty = 0;
      this.game = new GameMap(Mid.instance, this);
      this.game.loadPuzzleData();
      GameMap.restoreChoices();
      if(saveStatus != -1) {
         GameMap.currentMap = saveMap;
         GameMap.penalty = savePenalty;
         GameMap.chapter = saveChapter;
         GameMap.cursorX = saveCursorX;
         GameMap.cursorY = saveCursorY;
         GameMap.tileX = saveTileX;
         GameMap.tileY = saveTileY;
         GameMap.cameraX = saveCameraX;
         GameMap.cameraY = saveCameraY;
      } else {
         GameMap.currentMap = 0;
         GameMap.penalty = 0;
         GameMap.chapter = 0;
         GameMap.cursorX = 6;
         GameMap.cursorY = 21;
         GameMap.tileX = 6;
         GameMap.tileY = 21;
         GameMap.cameraX = 0;
         GameMap.cameraY = 0;
         GameMap.facing = 3;
         GameMap.speaker = -1;
      }

      Dialog.show(0, 1, strings[55 + GameMap.chapter].toCharArray(), null, font, Mid.screen, 1);
      Mid.screen.setScreenState((byte)3);
      GameMap.toggleFadeCells(true);
      GameMap.nextScreenState = 2;
      GameMap.nextPendingState = 0;
      Mid.screen.releaseMenu(false);
      releaseSplashImage();
      Mid.screen.loadGameAssets(false);
      this.game.loadSprites();
      this.game.startMap(GameMap.currentMap, GameMap.tileX, GameMap.tileY, true);
      gcWaitShort();
      this.setScreenState((byte)2);
   }

   public final void keyPressed(int keyCode) {
      keypad.press(keyCode);
   }

   public final void keyReleased(int keyCode) {
      keypad.release(keyCode);
   }

   public final void pointerDragged(int x, int y) {
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }

   private void pollKeys() {
      if(keypad != null) {
         while(keypad.hasPending) {
            char key = keypad.nextChar();
            switch(keypad.kind) {
            case 0:
               handleCheatCode(key);
               this.handleKeyByState(key);
               break;
            case 1:
               this.handleKeyRelease(key);
               break;
            default:
               continue;
            }

            keypad.kind = -100;
         }

      }
   }

   private void handleKeyRelease(char key) {
      switch(screenState) {
      case 1:
      case 4:
         stopScrolling();
         return;
      case 2:
         forwardReleaseToGame(key);
         break;
      default:
         break;
      }

   }

   private void stopScrolling() {
      this.scrollDir = -1;
   }

   private void forwardReleaseToGame(char key) {
      if(this.game != null) {
         this.game.onKeyReleased(key);
      }

   }

   private void handleKeyByState(char key) {
      switch(screenState) {
      case 0:
         return;
      case 1:
      case 4:
         this.scrollDir = -1;
         this.handleKeyInMenu(key);
         return;
      case 2:
         this.handleKeyInGame(key);
         return;
      case 5:
         this.handleKeyInScores(key);
         break;
      default:
         break;
      }

   }

   private void handleKeyInScores(char key) {
      switch(key) {
      case '\u0001':
         this.popState();
         this.setScreenState((byte)1);
         break;
      case '\u0003':
      case '4':
         return;
      case '\u0004':
      case '6':
         return;
      case '\u0005':
      case '2':
         this.scrollBy(1);
         return;
      case '\u0006':
      case '8':
         this.scrollBy(0);
         return;
      default:
         break;
      }

   }

   private void handleKeyInMenu(char key) {
      switch(key) {
      case '\0':
      case '\u0002':
      case '5':
         if(menuState == -1) {
            this.changeState((byte)0, (byte)5);
            return;
         }

         this.handleCommand(menuItemTable[this.selectedRow]);
         break;
      case '\u0001':
         switch(screenState) {
         case 1:
            if(menuState == 0) {
               int answer = Dialog.show(1, 1, strings[40].toCharArray(), strings[14].toCharArray(), font, this, 3);
               if(answer == 1) {
                  running = false;
                  return;
               }

               this.changeState((byte)0, (byte)5);
               return;
            }

            if(this.stackDepth >= 0) {
               break;
            }

            return;
         case 4:
            if(menuState == 7) {
               keypad.clear();
               this.returnToMenu();
               keypad.enabled = true;
               return;
            }

            if(this.stackDepth >= 0) {
               break;
            }

            return;
         default:
            return;
         }

         this.popState();
         return;
      case '\u0003':
      case '4':
         return;
      case '\u0004':
      case '6':
         return;
      case '\u0005':
      case '2':
         this.scrollBy(1);
         return;
      case '\u0006':
      case '8':
         this.scrollBy(0);
         return;
      default:
         break;
      }

   }

   private void handleCommand(int command) {
      if(menuState != 3) {
         int answer;
         switch(command) {
         case 8:
            readSave();
            if(saveStatus == -1) {
               this.startNewGame();
               return;
            }

            changeState((byte)1, (byte)5);
            return;
         case 9:
            changeState((byte)2, (byte)5);
            return;
         case 10:
            changeState((byte)6, (byte)5);
            return;
         case 11:
            if(Mid.ready) {
               try {
                  answer = Dialog.show(1, 1, strings[38].toCharArray(), strings[11].toCharArray(), font, this, 3);
                  if(answer == 1) {
                     openBrowserLink();
                     return;
                  }

                  this.changeState((byte)0, (byte)5);
                  return;
               } catch (Exception e) {
                  break;
               }
            }

            Dialog.show(0, 1, strings[39].toCharArray(), strings[11].toCharArray(), font, this, 5);
            break;
         case 12:
            changeState((byte)5, (byte)5);
            return;
         case 13:
            Dialog.show(0, 1, (strings[30] + "\nV." + Mid.version + strings[31]).toCharArray(), strings[13].toCharArray(), font, this, 4);
            return;
         case 14:
            answer = Dialog.show(1, 1, strings[40].toCharArray(), strings[14].toCharArray(), font, this, 3);
            if(answer == 1) {
               running = false;
               return;
            }
            break;
         case 15:
            saveStatus = -1;
            this.startNewGame();
            return;
         case 16:
            this.startNewGame();
            return;
         case 18:
            changeState((byte)4, (byte)5);
            return;
         case 19:
            changeState((byte)3, (byte)5);
            return;
         case 20:
            Mid.soundOn = true;
            int midiId;
            int interval;
            if(screenState != 2) {
               if(menuMidiId == -1) {
                  menuMidiId = AppController.getInstance().loadMidi("menu.mid");
               }

               midiId = menuMidiId;
               interval = 28000;
            } else {
               if(chiringuitoMidiId == -1) {
                  chiringuitoMidiId = AppController.getInstance().loadMidi("chiringuito.mid");
               }

               midiId = chiringuitoMidiId;
               interval = 9000;
            }

            requestMidi(midiId, interval);
            if(this.stackDepth >= 0) {
               this.popState();
               return;
            }

            this.changeState((byte)-1, (byte)1);
            return;
         case 21:
            Mid.soundOn = false;
            AppController.getInstance().stopMusic();
            musicStartMillis = 0L;
            if(this.stackDepth >= 0) {
               this.popState();
               return;
            }

            this.changeState((byte)-1, (byte)1);
            return;
         case 22:
            return;
         case 23:
            return;
         case 24:
            this.setScreenState((byte)5);
            this.changeStateKeepStack((byte)10, (byte)4);
            return;
         case 26:
            Dialog.show(0, 1, strings[28].toCharArray(), strings[26].toCharArray(), font, this, 4);
            return;
         case 27:
            Dialog.show(0, 1, strings[29].toCharArray(), strings[27].toCharArray(), font, this, 4);
            return;
         case 32:
            this.returnToMenu();
            return;
         case 33:
            writeSave(true);
            this.releaseGameAssets(false);
            this.loadMenuBackground();
            screenState = 1;
            changeState((byte)0, (byte)5);
            return;
         default:
            return;
         }

         this.changeState((byte)0, (byte)5);
      }

   }

   // after the accusation: the score joins the local scores, the saved game is cleared, the scores show
   public final void endGame() {
      updateScoreList();
      Mid.saveLocalScores();
      writeSave(false);
      this.changeState((byte)0, (byte)5);
      this.handleCommand(24);
   }

   private void returnToMenu() {
      this.releaseMenu(false);
      releaseSplashImage();
      this.game.rebuildOccupancy();
      this.loadGameAssets(true);
      this.setScreenState((byte)2);
   }

   private void handleKeyInGame(char key) {
      if(this.game != null) {
         if(GameMap.mode == 0) {
            this.game.onKeyPressed(key);
         } else if(GameMap.mode == 1
                || GameMap.mode == 2
                || GameMap.mode == 3
                || GameMap.mode == 4
                || GameMap.mode == 5
                || GameMap.mode == 6) {
            this.game.onKeyAction(key);
         }
      }

   }

   private void handleCheatCode(char key) {
      if(!Mid.testCodesEnabled) {
         return;
      }

      if(key == this.cheatUp[this.cheatPosUp]) {
         ++this.cheatPosUp;
         if(this.cheatPosUp == this.cheatUp.length) {
            showFpsOverlay = !showFpsOverlay;
            this.cheatPosUp = 0;
         }
      } else {
         this.cheatPosUp = 0;
      }

      if(key == this.cheatDown[this.cheatPosDown]) {
         ++this.cheatPosDown;
         if(this.cheatPosDown != this.cheatDown.length) {
            return;
         }

         showDebugOverlay = !showDebugOverlay;
      }

      this.cheatPosDown = 0;
   }

   public final void runLoop() {
      keypad.clear();
      frameStartMillis = System.currentTimeMillis();
      frameCounter = 0;
      running = true;

      while(running) {
         redrawNeeded = false;
         frameCounter += frameDeltaMillis();

         // Run one 80 ms tick per accumulated interval.
         while(frameCounter >= 80 && running) {
            redrawNeeded = true;
            this.tick();
            frameCounter -= 80;
         }

         if(redrawNeeded) {
            this.repaint();
            this.serviceRepaints();
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      keypad.clear();
   }

   public static long frameDeltaMillis() {
      long now = System.currentTimeMillis();
      long delta = now - frameStartMillis;
      frameStartMillis = now;
      totalFrameMillis += delta;
      if(delta > 40000L && screenState == 2) {
         Mid.screen.setScreenState((byte)4);
      }

      if(delta < 160L) {
         return delta;
      } else {
         return 160L;
      }
   }

   private static String replaceAll(String text, String target, String replacement) {
      if(text.length() == 0) {
         return text;
      }

      int targetLength = target.length();
      if(targetLength == 0) {
         return text;
      }

      StringBuffer buffer = new StringBuffer();

      int index;
      while((index = text.indexOf(target)) != -1) {
         if(index != 0) {
            buffer.append(text.substring(0, index) + replacement);
         } else {
            buffer.append(replacement);
         }

         text = text.substring(index + targetLength);
      }

      buffer.append(text);
      return buffer.toString();
   }

   public static String[] splitString(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;
      int index = text.indexOf(separator);

      while(index >= 0) {
         String part = text.substring(start, index);
         if(part.equals("")) {
            part = null;
         }

         parts.addElement(part);
         start = index + 1;
         index = text.indexOf(separator, start);
      }

      String last = text.substring(start, text.length());
      if(last.equals("")) {
         last = null;
      }

      parts.addElement(last);
      String[] result = new String[parts.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)parts.elementAt(i);
      }

      return result;
   }

   public static void updateScoreList() {
      if(Mid.localScores == null) {
         Mid.localScores = new Vector();
      }

      int score = GameMap.penalty;
      boolean inserted = false;
      int limit = Math.min(3, Mid.localScores.size() - 1);
      if(limit == -1) {
         Mid.localScores.addElement(new Integer(score));
         Mid.localScores.addElement(new Integer(score));
      } else {
         for(int i = 0; i < limit && !inserted; ++i) {
            if(((Integer)Mid.localScores.elementAt(i)).intValue() < score) {
               Mid.localScores.insertElementAt(new Integer(score), i);
               inserted = true;
            }
         }

         if(!inserted) {
            Mid.localScores.insertElementAt(new Integer(score), Mid.localScores.size() - 1);
         }
      }

      // The last element always holds the most recent score.
      Mid.localScores.removeElementAt(Mid.localScores.size() - 1);
      Mid.localScores.insertElementAt(new Integer(score), Mid.localScores.size());
      scoreListHeight = (Mid.localScores.size() >= 4 ? 44 : Mid.localScores.size() * 11) + (Mid.localScores.size() - 2) * 10;

   }

   private static void drawScoreBoard(Graphics g) {
      g.setClip(0, 0, 240, 320);
      int y = gridGapY;
      int x = gridLeft + gridLeft / 2 + tileSheet.frameWidth(14);

      int edge;
      for(int col = 0; col < gridCols - 2; ++col) {
         tileSheet.drawFrame(g, 14, x, y, (byte)0);
         edge = gridGapY + (gridGapY + tileSheet.frameHeight(14)) * (gridRows - 1);
         tileSheet.drawFrame(g, 14, x, edge, (byte)0);
         x += gridGapX + tileSheet.frameWidth(14);
      }

      for(int row = 0; row < gridRows; ++row) {
         tileSheet.drawFrame(g, 14, gridLeft, y, (byte)0);
         edge = 240 - gridLeft - tileSheet.frameWidth(14);
         tileSheet.drawFrame(g, 14, edge, y, (byte)0);
         y += gridGapY + tileSheet.frameHeight(14);
      }
      scoreListBottom = y - (gridGapY + tileSheet.frameHeight(14));
   }

   private void paintScores(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(-13057);
      g.fillRect(0, 0, 240, 320);
      drawScoreBoard(g);
      int innerBottom = scoreListBottom - (gridGapY + tileSheet.frameHeight(14));
      int margin = innerBottom - scoreListHeight - 55 - 40 >> 1;
      int y = margin + gridGapY + tileSheet.frameHeight(14);
      switch(menuState) {
      case 10:
         font.drawText(g, strings[24], 0, y, 240, 11, 17);
         y += 21;
         g.setClip(0, 0, 240, 320);
         if(Mid.localScores.size() == 0) {
            font.drawText(g, strings[25], gridLeft + tileSheet.frameWidth(14), 0, 240 - tileSheet.frameWidth(14) - 2 * gridLeft - 2 * gridLeft, 320, 3);
         } else {
            int left = gridLeft + tileSheet.frameWidth(14) + 30;
            int right = 240 - gridLeft - tileSheet.frameWidth(14) - 30;
            boolean showLatest = false;
            int count = Mid.localScores.size() > 3?4:Mid.localScores.size();

            for(int i = 0; i < count; ++i) {
               if(i == count - 1) {
                  y += 21;
                  font.drawText(g, "......................................", 0, y, 240, 11, 17);
                  y += 21;
                  font.drawText(g, strings[84], 0, y - 5, 240, 11, 17);
                  y += 21;
                  g.setColor(-26113);
                  g.fillRect(left - 2, y - 5, right - left + 4, 21);
                  showLatest = true;
               }

               String value;
               if(showLatest) {
                  String text;
                  if(Mid.localScores.indexOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)) + 1 <= 3) {
                     text = (Mid.localScores.indexOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)) + 1) + ".";
                     font.drawText(g, text, left, y, font.textWidth(text.toCharArray()), 11, 6);
                  }

                  text = String.valueOf(Mid.localScores.elementAt(Mid.localScores.size() - 1));
                  value = String.valueOf(Mid.localScores.elementAt(Mid.localScores.size() - 1));
                  font.drawText(g, text, right - font.textWidth(value.toCharArray()), y, font.textWidth(String.valueOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)).toCharArray()), 11, 10);
               } else {
                  value = (i + 1) + ".";
                  font.drawText(g, value, left, y, font.textWidth(value.toCharArray()), 11, 6);
                  value = String.valueOf(Mid.localScores.elementAt(i));
                  font.drawText(g, value, right - font.textWidth(value.toCharArray()), y, font.textWidth(value.toCharArray()), 11, 10);
               }

               y += 21;
            }
         }
      default:
         drawSoftKeys(g, softKeyMask);
      }
   }

   private void changeStateKeepStack(byte state, byte softKeys) {
      if(state == 6) {
         this.stackDepth = -1;
      }

      if(state != menuState && (softKeys & 4) == 4) {
         this.pushState();
      }

      menuState = state;
      softKeyMask = softKeys;
      this.resetStateView();
      setupList(0, this.viewport, this.menuItemTable.length, font.lineHeight, 9, true, 0, null);
   }

   private static void openBrowserLink() throws Exception {
      int productNumber = Integer.parseInt(Mid.pwCu.substring(0, 3));
      byte[] productBytes = hexToBytes(Mid.pwCu.substring(3));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      output.writeShort(productNumber);
      output.write(productBytes);
      output.write(119);
      output.write(1);
      output.writeInt(1001);
      String payload = Mid.toHex(Mid.encryptBytes(bytes.toByteArray()), false);
      Mid.instance.platformRequest(Mid.gatewayUrl + "?dat=" + payload);
      running = false;
   }

   private static byte[] hexToBytes(String hex) {
      byte[] result = new byte[hex.length() / 2];

      for(int i = 0; i < result.length; ++i) {
         int start = i * 2;
         int value = Integer.parseInt(hex.substring(start, start + 2), 16);
         result[i] = (byte)value;
      }

      return result;
   }
}
