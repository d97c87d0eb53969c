/*
 * A book reader screen: a Canvas that turns key presses and form results into a pending action,
 * and a worker thread (run) that acts on that action as a state machine over mode and subState. In
 * reading mode the worker turns pages through a PageReader, overlays a status bar, handles auto
 * paging and idle or vibration timers, and saves the reading position to a per-document index
 * stream. The worker also draws the menus into an off-screen buffer and carries out loading,
 * downloading and searching. Reader options go to options.dat in one fixed field order that
 * loadOptions and saveOptions share. The UI thread and the worker share pendingAction, mode,
 * subState and the positions; mode changes from the UI thread are made under stateLock.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * keyPressed, keyRepeated and commandAction run on the UI thread and mostly just record an action
 * or set mode. The drawing, file I/O and navigator calls happen on the worker started in
 * initScreen, which polls those fields in a loop.
 */
public class ReaderCanvas extends Canvas implements CommandListener, Runnable {
  /**
   * The ACTION_* values are written to pendingAction by keyPressed and read by run(), which resets
   * pendingAction to ACTION_NONE once the action is handled.
   */
  private static final byte ACTION_NONE = 0;
  private static final byte ACTION_UP = 1;
  private static final byte ACTION_DOWN = 2;
  private static final byte ACTION_SELECT = 3;
  private static final byte ACTION_LEFT = 4;
  /**
   * ACTION_DELETE has the same value 6. In MODE_SCROLL, the '6' key therefore takes the
   * ACTION_GOTO_PAGE branch and opens the page-number form, while in MODE_MENU_OPEN the same value
   * is the delete request.
   */
  private static final byte ACTION_GOTO_PAGE = 6;
  private static final byte ACTION_FIRE = 5;
  private static final byte ACTION_DELETE = 6;
  
  /**
   * Values of mode.
   */
  private static final byte MODE_SCROLL       = 0;
  /**
   * The gaps in these values are not used anywhere. MODE_PAGE_SEEK_BACK renders the page at
   * filePosition again without moving; menus, bookmarks, searches and expired popups switch to it
   * to get back to the text.
   */
  private static final byte MODE_PAGE_TURN    = 1;
  private static final byte MODE_MENU_OPEN    = 3;
  private static final byte MODE_INIT        = 4;
  private static final byte MODE_LOAD          = 6;
  private static final byte MODE_DOWNLOAD      = 7;
  private static final byte MODE_PAGE_TURN_BACK = 10;
  private static final byte MODE_PAGE_SEEK_BACK   = 11;
  private static final byte MODE_INFO          = 12;
  private static final byte MODE_SEARCH       = 13;

  /**
   * The row constants are absolute item indexes (scrollTop + selectedRow) within the current menu,
   * not on-screen rows.
   */
  private static final byte ROW_FIRST = 0;
  private static final byte ROW_SECOND = 1;
  private static final byte ROW_THIRD = 2;
  private static final byte ROW_FOURTH = 3;
  private static final byte ROW_FIFTH = 4;
  private static final byte ROW_SIXTH = 5;
  private static final byte ROW_SEVENTH = 6;
  private static final byte ROW_EIGHTH = 7;
  private static final byte ROW_NINTH = 8;
  
  /**
   * Each glyph is a one-byte string that is drawn through font.drawBytes or appended to a menu
   * label. ELLIPSIS_CHAR is appended to file names that are too wide, and its width is measured
   * from the same byte value in showFileBrowser.
   */
  private static final byte[] ARROW_UP_GLYPH = {(byte)0x86};
  private static final byte[] ARROW_DOWN_GLYPH = {(byte)0x87};
  private static final byte[] CHECK_GLYPH = {(byte)0x88};
  private static final char ELLIPSIS_CHAR = 0x85;
  private static final byte[] ARROW_RIGHT_GLYPH = {(byte)0x89};
  
  private static final int MS_PER_SECOND = 1000;
  
  /**
   * This is the same value as Thread.MAX_PRIORITY. The worker raises itself to it while it draws
   * and drops back to 1 while it waits.
   */
  public static final byte PRIORITY_MAX = 10;
  
  /**
   * Each header is the first byte of its file. loadOptions and loadState treat a file whose first
   * byte differs as absent and keep their defaults.
   */
  private static final byte OPTIONS_HEADER = 0x36;
  private static final byte INDEX_HEADER = 0x32;
  
  /**
   * This is nonzero from initScreen until the first document load finishes. During that time the
   * load waits until the splash has shown for 2 s, skips the loading popup and shortens paths that
   * contain "STORAGE\\".
   */
  private long splashShownAt = 0;

  public TextRenderer font;
  static Stream currentDocument;
  private Stream bookmarkStore;
  private String currentPath = "";
  /**
   * filePosition is the byte offset of the page shown, and pages count as 128 bytes each in every
   * display: an offset of 300 is page 300/128+1 = 3.
   */
  private int filePosition;
  /**
   * viewOffset is the second offset the navigator reports for the finished slot. A forward turn
   * continues from it, and the goto-page form uses it for its default page number.
   */
  private int viewOffset;
  /**
   * maxPosition holds the furthest filePosition reached. persistPosition raises it and the
   * "furthest page" bookmark row jumps to it.
   */
  private int maxPosition;
  /**
   * The five bookmark slots. A value of 0 shows the slot without the '*' mark in the bookmark
   * menu.
   */
  private int[] savedPositions = new int[5];
  public static int screenWidth;
  public static int screenHeight;
  /**
   * backBuffer is what paint() shows outside MODE_SCROLL. Code that draws into it or copies it
   * synchronizes on it, because the UI thread's popups and the worker both draw into it.
   */
  private Image backBuffer;
  private Graphics backGraphics;
  private ExtendedImage backExtended;
  /**
   * headerImage and the list fields point into one of the navigator's page slots (see
   * selectPageImages), so drawing a menu frame reuses page memory.
   */
  private Image headerImage;
  private Graphics listGraphics;
  private ExtendedImage listExtended;
  /**
   * This is a 7-pixel-high strip, drawn by drawStatusBar and copied into each finished page or
   * blitted straight to the top or bottom of the screen.
   */
  private Image statusImage;
  private Graphics statusGraphics;
  private ExtendedImage statusExtended;
  /**
   * The navigator is created in MODE_INIT. Any method that closes or swaps the document calls
   * navigator.waitIdle() first.
   */
  private PageReader navigator = null;
  private byte pendingAction = ACTION_NONE;
  /**
   * keyRepeatCount grows while the same direction key keeps arriving and sets the turn step.
   * keyRepeatFlag tells a turn in progress to cancel and restart with the larger step.
   */
  private int keyRepeatCount;
  private boolean keyRepeatFlag;
  private boolean stopRequested = false;
  /**
   * stateLock guards the writes to mode from the UI thread (handleTextInput, openDocument) against
   * the read at the top of each pass of run().
   */
  private Integer stateLock = new Integer(0);
  private int mode;
  /**
   * The meaning of subState depends on mode. In MODE_MENU_OPEN it names the menu shown: 0 main, 1
   * file browser, 2 options, 3 bookmarks, 4 font, 5 text, 6 display, 7 encoding, 8 auto paging. In
   * page turns, downloads and searches it is the step: 0 starts the work and 1 polls for it.
   */
  private int subState;
  /**
   * selectedRow is the highlighted on-screen row and scrollTop is the index of the first item
   * shown, so menuItems[scrollTop + selectedRow] is the current item.
   */
  private int selectedRow;
  private int scrollTop;
  /**
   * The value 255 is stored before polling starts so that the first progress value read always
   * differs from it and gets drawn.
   */
  private int lastLoadProgress;
  private String[] menuItems;
  /**
   * visibleRows is set in MODE_INIT to (screenHeight - 17) / 7: a screen 80 pixels high gives 9
   * rows of 7 pixels below the title.
   */
  private int visibleRows;
  /**
   * needsSave is set by option toggles and by a font or encoding change, and it makes
   * prepareDocument rebuild the navigator's source and save the index. Menu entry points clear it.
   */
  private boolean needsSave;
  /**
   * fontRowCount is the index of the Back row in the font menu, which comes after one row per
   * font.
   */
  private int fontRowCount;
  /**
   * rootMenuActive is true when the bookmark menu was opened from the main menu, so that going
   * back returns there and not to the text.
   */
  private boolean rootMenuActive;
  private boolean backOnly;
  private String downloadLink;
  private String downloadPath;
  private String searchText;
  /**
   * lastHitOffset is the offset of the last search hit; 0 means there is no previous hit.
   */
  private int lastHitOffset;
  /**
   * lastInputTime feeds the idle auto-exit in checkTimers. Page turns, downloads and searches also
   * refresh it, so long operations never count as idle.
   */
  private long lastInputTime = System.currentTimeMillis();
  private long lastStepTime;
  private long lastVibrateTime = System.currentTimeMillis();
  /**
   * popupDeadline is nonzero only after a popup with no status bar to carry it; run() redraws the
   * page once this deadline passes.
   */
  private long popupDeadline = 0L;
  /**
   * pageTurnDeadline is the time of the next automatic page turn, or 0 when auto paging is off.
   */
  private long pageTurnDeadline = 0L;
  private long statusRefreshTime = System.currentTimeMillis();
  /**
   * autoPageSlot is 0 when auto paging is off, and 1 to 3 when it selects autoPageDelays[slot -
   * 1].
   */
  private int autoPageSlot = 0;
  /**
   * The static options below are the values saveOptions writes to options.dat and loadOptions
   * reads back, in one fixed order.
   */
  private static byte idleMinutes;
  private static byte vibrateMinutes;
  static byte lineSpacing;
  static boolean optionJustify;
  private static byte optionCapitals;
  private static byte fileEncodingIndex;
  private static int selectedFontCode;
  private static boolean optionLight;
  static boolean optionJoinLines;
  static boolean optionOneSpace;
  static boolean optionJoinHyphens;
  static boolean optionHyphenate;
  static boolean optionScrollBar;
  static byte statusPosition;
  static boolean optionInverted;
  static boolean optionLeftMargin;
  static boolean optionTopMargin;
  static boolean optionSentences;
  /**
   * These are the delays per line in milliseconds for the three auto-paging speeds. A full turn
   * waits delay * PageReader.linesPerScreen, so the defaults 1200, 900 and 600 run from slowest to
   * fastest.
   */
  private static int[] autoPageDelays = new int[3];
  /**
   * The text fields are read by handleTextInput. inputTarget, one of the FileBrowser.FORM_*
   * values, chooses which branch uses the text.
   */
  public static TextField inputField;
  public static TextField inputExtraField;
  public static byte inputTarget;
  /**
   * Popups and the progress bar share one 80 x 11 image centred across the screen.
   */
  private int popupWidth;
  private Image popupImage;
  private Graphics popupGraphics;
  private ExtendedImage popupExtended;
  /**
   * The marquee offset is shared by the file-name row in the browser and the path line on the info
   * screen. Both reset it when it passes the string's end.
   */
  private int textScrollOffset = 0;
  private long textScrollDeadline = 0L;
  /**
   * previousEntryName is set when leaving a folder, so the browser highlights the folder just
   * left.
   */
  private String previousEntryName = "";

  /**
   * An exception in initScreen is swallowed here. The worker thread starts only if initScreen
   * reaches its last line.
   */
  public ReaderCanvas() {
    try {
      initScreen();
    } catch (Exception e) {
    }
  }
  
  /** Initializes the screen, shows the startup logo, and launches the worker thread. */
  private void initScreen() throws Exception {
    // The back buffer is as wide as FileBrowser.alignTo8 makes the screen width, and the status
    // strip uses the same width for its pixel byte count.
    System.gc();
    screenWidth = getWidth();
    screenHeight = getHeight();
    backBuffer = Image.createImage(FileBrowser.alignTo8(screenWidth), screenHeight);
    backExtended = new ExtendedImage(backBuffer);
    backGraphics = backBuffer.getGraphics();
    String splashPath;
    // The splash is chosen by screen height: 150 pixels or more, above 64, or otherwise. The image
    // is then centred on the back buffer.
    if (screenHeight >= 150) {
      splashPath = "resource:res/title_cx65.png";
    } else if (screenHeight > 64) {
      splashPath = "resource:res/title_sl45.png";
    } else {
      splashPath = "resource:res/title_m50.png";
    }
    // The whole resource is read into memory because Image.createImage needs the bytes as an
    // array.
    Stream stream = new ResourceStream(splashPath);
    int splashLength = stream.length;
    byte[] splashBytes = new byte[splashLength];
    stream.read(splashBytes, 0, splashLength);
    stream.close();
    Image splash = Image.createImage(splashBytes, 0, splashLength);
    backGraphics.drawImage(splash, (screenWidth - splash.getWidth()) / 2, (screenHeight - splash.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    // The splash is blitted directly to the screen, not through repaint, so it shows before the
    // worker thread exists.
    backExtended.blitToScreen(0, 0);
    splashShownAt = System.currentTimeMillis();
    System.gc();
    // The text decoder is set up before the worker starts, since loading a document on the worker
    // follows right after.
    MIDlet1.textDecoder = new TextDecoder();
    popupWidth = 80;
    popupImage = Image.createImage(popupWidth, 11);
    popupExtended = new ExtendedImage(popupImage);
    popupGraphics = popupImage.getGraphics();
    statusImage = Image.createImage(FileBrowser.alignTo8(screenWidth), 7);
    statusExtended = new ExtendedImage(statusImage);
    statusGraphics = statusImage.getGraphics();
    statusGraphics.setGrayScale(0);
    mode = MODE_INIT;
    // The UI thread is dropped to priority 1 so that key handling yields to the worker, which
    // raises its own priority while drawing.
    Thread.currentThread().setPriority(1);
    new Thread(this).start();
  }
  
  /**
   * The navigator must be idle before its document is closed. The index stream is closed last.
   */
  public void closeAll() throws Exception {
    navigator.waitIdle();
    currentDocument.close();
    bookmarkStore.close();
  }
  
  /**
   * This updates only the position fields of the index, in the layout saveState writes:
   * filePosition just after the header byte, then maxPosition directly after it. The second write
   * therefore happens only when the position is a new furthest point.
   */
  private void persistPosition() throws Exception {
    if (bookmarkStore == null) return;
    synchronized (bookmarkStore) {
      bookmarkStore.seek(1);
      bookmarkStore.writeInt(filePosition);
      if (filePosition > maxPosition) {
        maxPosition = filePosition;
        bookmarkStore.writeInt(maxPosition);
      }
    }
  }
  
  /**
   * Command types are mapped as follows: EXIT quits, OK and CANCEL finish the text form shown by
   * FileBrowser.showTextForm, and ITEM passes its label to FileBrowser.splitAndSetFields.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command.getCommandType() == Command.EXIT) {
      MIDlet1.exit();
    } else if (command.getCommandType() == Command.OK) {
      handleTextInput(true);
    } else if (command.getCommandType() == Command.CANCEL) {
      handleTextInput(false);
    } else if (command.getCommandType() == Command.ITEM) {
      FileBrowser.splitAndSetFields(command.getLabel());
    }
  }
  
  /**
   * A repeated key counts as another press, which is what makes keyRepeatCount grow and page turns
   * speed up.
   */
  protected void keyRepeated(int key) {
    keyPressed(key);
  }
  
  protected void keyPressed(int key) {
    lastInputTime = System.currentTimeMillis();
    // In a menu the '2' key is remapped to -59, so it moves the cursor up like the keys in that
    // case; in reading mode '2' picks an auto-paging speed.
    if (mode == MODE_MENU_OPEN && key == '2') key = -59;
    switch(key) {
      case -62:
      case -11:
      case -4:
        pendingAction = ACTION_SELECT;
        break;
      case -61:
      case -12:
      case -1:
        pendingAction = ACTION_LEFT;
        // backOnly records that key -12 produced ACTION_LEFT; in the bookmark menu that key goes
        // back instead of restoring a slot.
        backOnly = (key == -12);
        break;
      case -60:
      case -14:
      case 48:
      case 56:
        // The acceleration trace is as follows. Each repeat of the same direction adds 1 +
        // count/10, so the count runs 1, 2, ... 10, then 12, 14, and so on. Any other first press
        // resets it to 0. run() turns this count into the size of the page step.
        if (pendingAction == ACTION_DOWN) {
          keyRepeatCount += 1 + keyRepeatCount / 10;
          keyRepeatFlag = true;
        } else {
          keyRepeatCount = 0;
          keyRepeatFlag = false;
        }
        pendingAction = ACTION_DOWN;
        break;
      case -59:
      case -13:
        if (pendingAction == ACTION_UP) {
          keyRepeatCount += 1 + keyRepeatCount / 10;
          keyRepeatFlag = true;
        } else {
          keyRepeatCount = 0;
          keyRepeatFlag = false;
        }
        pendingAction = ACTION_UP;
        break;
      case -26:
      case 53:
        pendingAction = ACTION_FIRE;
        break;
      case 49:
        // '1' also falls through to the speed-slot code below; outside MODE_SCROLL it only records
        // ACTION_DELETE, because the slot code runs in MODE_SCROLL only.
        if (mode != MODE_SCROLL) pendingAction = ACTION_DELETE;
        // intentional fallthrough
      case 50:
      case 51:
        if (mode == MODE_SCROLL) {
          // The slot number is the key's digit: '1' gives 1, '2' gives 2 and '3' gives 3. Pressing
          // the key of the slot already active turns auto paging off.
          int slot = key - '1' + 1;
          if (autoPageSlot == slot) {
            autoPageSlot = 0;
            pageTurnDeadline = 0;
            if (statusPosition == 0) {
              showPopup(FileBrowser.strings[28]);
              popupDeadline = System.currentTimeMillis() + MS_PER_SECOND;
            }
          } else {
            // When switching speeds while running, the fraction of the interval already used is
            // kept. For example, with linesPerScreen at 10, going from slot 1 (12000 ms) with 6000
            // ms left to slot 3 (6000 ms) gives adjust = 6000 - 6000*6000/12000 = 3000. The new
            // deadline becomes now + 6000 - 3000, which is again half used.
            long adjust;
            if (autoPageSlot == 0) {
              adjust = 0;
            } else {
              long remaining = pageTurnDeadline - System.currentTimeMillis();
              if (remaining < 0) remaining = 0;
              long slotDelay = autoPageDelays[slot - 1] * PageReader.linesPerScreen;
              adjust = slotDelay - remaining * slotDelay / (autoPageDelays[autoPageSlot - 1] * PageReader.linesPerScreen);
              if (adjust < 0) adjust = 0;
            }
            autoPageSlot = slot;
            resetPageTimer();
            pageTurnDeadline -= adjust;
            // The speed popup is shown only when no status bar is drawn; the status bar shows the
            // slot digit and a countdown line instead.
            if (statusPosition == 0) {
              showPopup(FileBrowser.strings[29] + String.valueOf(slot));
              popupDeadline = System.currentTimeMillis() + MS_PER_SECOND;
            }
          }
        }
        break;
      case 52:
        // The '4' key starts a search. If a search is running it is first waited out and the
        // search text is cleared, so the key then opens the search form.
        if (mode == MODE_SEARCH) {
          navigator.waitIdle();
          mode = MODE_SCROLL;
          searchText = "";
        }
        if (mode == MODE_SCROLL) {
          // With no search text, the bookmark menu is drawn as a background and the search form is
          // opened over it. With text, the key repeats the last search starting after the previous
          // hit.
          if (searchText.equals("")) {
            needsSave = false;
            showBookmarkMenu(true);
            pendingAction = ACTION_NONE;
            FileBrowser.showTextForm(FileBrowser.strings[56], TextField.URL, searchText, FileBrowser.FORM_SEARCH);
          } else {
            mode = MODE_SEARCH;
            subState = 0;
            // lastHitOffset holds the offset of the last hit, and adding one starts the next search
            // just after it; 0 means search from the start.
            if (lastHitOffset > 0) lastHitOffset++;
            navigator.startSearch(searchText, lastHitOffset);
          }
        }
        break;
      case 54:
        pendingAction = ACTION_DELETE;
        break;
      case 55:
        // The '7' key delays the next automatic turn by 3 s, even when auto paging is off.
        pageTurnDeadline += 3000;
        break;
    }
  }
  
  /**
   * The popup is drawn white on black, centred with its frame, and blitted at once. It is also
   * copied into backBuffer so that a later repaint keeps it.
   */
  private void showPopup(String text) {
    popupExtended.clear((byte)0);
    popupGraphics.setGrayScale(255);
    font.drawText(popupGraphics, (popupWidth - font.measureText(text)) / 2, 3, text);
    popupGraphics.setGrayScale(0);
    popupGraphics.setClip(0, 0, popupWidth, 11);
    popupGraphics.drawRect(0, 0, popupWidth - 1, 10);
    int popupX = (screenWidth - popupWidth) / 2;
    int popupY = (screenHeight - 11) / 2;
    popupExtended.blitToScreen(popupX, popupY);
    synchronized (backBuffer) {
      popupGraphics.setClip(0, 0, popupWidth, 11);
      backGraphics.setClip(0, 0, screenWidth, screenHeight);
      backGraphics.drawImage(popupImage, popupX, popupY, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  private void showWaitMessage() {
    showPopup(FileBrowser.strings[30]);
  }
  
  /**
   * The bar is scaled to a range of 0 to 70. A positive percent fills (width - 4) * percent / 70
   * pixels, so 35 fills 38 of 76. A negative value draws a moving 4-pixel marker at 2 + 72 *
   * -percent / 70 instead; for example, -35 puts it at x = 38.
   */
  private void drawProgressBar(int percent, int kilobytes, boolean showLabel) {
    popupExtended.clear((byte)0);
    popupGraphics.setGrayScale(0);
    popupGraphics.setClip(0, 0, popupWidth, 11);
    popupGraphics.drawRect(0, 0, popupWidth - 1, 10);
    if (showLabel) {
      String label = Long.toString(kilobytes) + "Kb";
      font.drawText(popupGraphics, (popupImage.getWidth() - font.measureText(label)) / 2, 3, label);
    }
    if (percent > 0) {
      FileBrowser.invertRegion(2, 2, (popupImage.getWidth() - 4) * percent / 70, 7, popupExtended);
    } else if (percent != 0) {
      FileBrowser.invertRegion(2 + (popupImage.getWidth() - 4 - 4) * -percent / 70, 2, 4, 7, popupExtended);
    }
    int barX = (screenWidth - popupWidth) / 2;
    // The bar sits 9 pixels below the centre, just under a centred popup, so a message and its bar
    // show together.
    int barY = screenHeight / 2 + 9;
    popupExtended.blitToScreen(barX, barY);
    synchronized (backBuffer) {
      popupGraphics.setClip(0, 0, popupWidth, 11);
      backGraphics.setClip(0, 0, screenWidth, screenHeight);
      backGraphics.drawImage(popupImage, barX, barY, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * The menu images are borrowed from the page slot the navigator gives for filePosition. The slot
   * therefore has to be drawn again when returning to the text, which happens through
   * MODE_PAGE_SEEK_BACK.
   */
  private void selectPageImages() {
    int pageIndex = navigator.showPage(filePosition);
    headerImage = navigator.slotImage[pageIndex];
    listExtended = navigator.slotExtImage[pageIndex];
    listGraphics = navigator.slotGraphics[pageIndex];
  }
  
  /** Draws the menu frame and the two soft-key boxes into the current page image. */
  private void drawFrame() {
    // Drawing a new frame replaces any popup, so a pending popup timeout would only trigger a
    // needless redraw.
    popupDeadline = 0L;
    selectPageImages();
    listExtended.clear((byte)0);
    listGraphics.setClip(0, 0, screenWidth, screenHeight);
    listGraphics.setGrayScale(0);
    listGraphics.setStrokeStyle(1);
    // Vertical lines starting at y = x & 1 with the stroke style set to 1 make the dithered
    // background around the menu box.
    for (int x = 0; x < screenWidth; x++) {
      listGraphics.drawLine(x, x & 1, x, screenHeight);
    }
    listGraphics.drawLine(0, 0, screenWidth, 0);
    listGraphics.setStrokeStyle(0);
    listGraphics.setGrayScale(255);
    listGraphics.fillRect(3, 4, screenWidth - 45 - 1, screenHeight - 3 - 1 - 2);
    listGraphics.fillRect(3, 2, screenWidth - 46 - 1, 2);
    listGraphics.setGrayScale(0);
    listGraphics.drawLine(3, 2, screenWidth - 45, 2);
    listGraphics.drawLine(3, 2, 3, screenHeight - 3);
    listGraphics.drawLine(3, screenHeight - 3, screenWidth - 48, screenHeight - 3);
    listGraphics.drawLine(screenWidth - 45, 2, screenWidth - 45, screenHeight - 6);
    listGraphics.drawLine(4, screenHeight - 2, screenWidth - 45, screenHeight - 2);
    listGraphics.drawLine(screenWidth - 49, screenHeight - 2, screenWidth - 45, screenHeight - 6);
    listGraphics.drawLine(screenWidth - 50, screenHeight - 2, screenWidth - 46, screenHeight - 6);
    listGraphics.drawLine(screenWidth - 44, 4, screenWidth - 42, 4);
    listGraphics.drawLine(screenWidth - 44, 5, screenWidth - 42, 5);
    listGraphics.drawLine(screenWidth - 43, 4, screenWidth - 43, screenHeight - 5);
    listGraphics.drawLine(screenWidth - 42, 4, screenWidth - 42, screenHeight - 5);
    listGraphics.drawLine(screenWidth - 45, screenHeight - 2, screenWidth - 42, screenHeight - 5);
    listGraphics.drawLine(screenWidth - 46, screenHeight - 2, screenWidth - 43, screenHeight - 5);
    listGraphics.drawLine(screenWidth - 47, screenHeight - 2, screenWidth - 44, screenHeight - 5);
    // The two soft-key boxes are placed 27 and 15 pixels above the bottom of the right-hand
    // column. drawTitleAndKeys puts their labels at the same y values plus 2.
    int upY = screenHeight - 27;
    int downY = screenHeight - 15;
    listGraphics.setGrayScale(255);
    listGraphics.fillRect(screenWidth - 35, upY + 1, 29, 7);
    listGraphics.setGrayScale(0);
    listGraphics.drawRect(screenWidth - 36, upY, 30, 8);
    listGraphics.drawLine(screenWidth - 35, upY + 9, screenWidth - 8, upY + 9);
    listGraphics.drawLine(screenWidth - 5, upY, screenWidth - 5, upY + 6);
    listGraphics.drawLine(screenWidth - 7, upY + 7, screenWidth - 7, upY + 7);
    listGraphics.setClip(0, 0, screenWidth, screenHeight);
    listGraphics.setGrayScale(255);
    listGraphics.fillRect(screenWidth - 35, downY + 1, 29, 7);
    listGraphics.setGrayScale(0);
    listGraphics.drawRect(screenWidth - 36, downY, 30, 8);
    listGraphics.drawLine(screenWidth - 35, downY + 9, screenWidth - 8, downY + 9);
    listGraphics.drawLine(screenWidth - 5, downY, screenWidth - 5, downY + 6);
    listGraphics.drawLine(screenWidth - 7, downY + 7, screenWidth - 7, downY + 7);
  }
  
  /**
   * This copies the prepared frame into backBuffer and then draws the labels. Each key label is
   * centred on x = screenWidth - 20, the middle of its box, and the title strip is inverted to
   * white on black.
   */
  private void drawTitleAndKeys(String title, String leftKey, String rightKey) {
    synchronized (backBuffer) {
      backGraphics.setClip(0, 0, screenWidth, screenHeight);
      backGraphics.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      int upY = screenHeight - 27;
      int downY = screenHeight - 15;
      font.drawText(backGraphics, screenWidth - 35 + 15 - font.measureText(leftKey) / 2, upY + 2, leftKey);
      font.drawText(backGraphics, screenWidth - 35 + 15 - font.measureText(rightKey) / 2, downY + 2, rightKey);
      font.drawText(backGraphics, 5, 4, title);
      FileBrowser.invertRegion(4, 3, screenWidth - 49, 8, backExtended);
    }
  }
  
  /**
   * Returns the end index that fits maxWidth, or -1 when there is nothing to scroll. The text
   * starts at textScrollOffset, so its length is length - textScrollOffset. The marquee moves one
   * character every 500 ms until the tail fits, then waits 1500 ms and starts over at 0. For
   * example, a name of 30 characters fitting 20 steps its offset up to 10 and then returns to 0.
   */
  private int fitTextLength(String text, int length, int maxWidth) {
    int end = length - textScrollOffset;
    boolean fits = true;
    while (font.measureText(text.substring(0, end)) > maxWidth) {
      end--;
      fits = false;
    }
    // Nothing to scroll when the whole text already fits.
    if (fits && textScrollOffset == 0) return -1;
    long now = System.currentTimeMillis();
    if (textScrollDeadline < now) {
      if (fits) {
        textScrollOffset = 0;
        textScrollDeadline = now + 1500;
      } else {
        textScrollOffset++;
        textScrollDeadline = now + 500;
      }
    }
    return end;
  }
  
  /** Redraws the selected row region. */
  private void drawSelectedRow(boolean redrawAll) {
    // Rows 0 to 2 of the file browser are the open, download and separator items. They have no
    // entry to scroll, and entries[] is indexed from row 3.
    if (selectedRow + scrollTop < 3) return;
    int textMaxWidth = screenWidth - 56;
    synchronized (backBuffer) {
      // Clear and redraw the current selected row.
      String entry = FileBrowser.entries[selectedRow + scrollTop - 3];
      int entryLength = entry.length();
      // An offset left over from a longer name is reset so that substring stays within this entry.
      if (textScrollOffset >= entryLength) textScrollOffset = 0;
      String cropped = entry.substring(textScrollOffset, entryLength);
      int endPos = fitTextLength(cropped, entryLength, textMaxWidth);
      
      if (endPos == -1) return;
      backGraphics.setClip(0, 0, screenWidth, screenHeight);
      backGraphics.setGrayScale(255);
      // The row is first painted white. The redraw below is inverted back by drawCursor, so the
      // highlight survives the marquee step.
      backGraphics.fillRect(5, 13 + selectedRow * 7, screenWidth - 46 - 5, 7);
      // A full redraw puts back the shortened menu label and resets the marquee. This is done
      // before the cursor moves away, so the row does not stay scrolled.
      if (redrawAll) {
        font.drawText(backGraphics, 8, 14 + selectedRow * 7, menuItems[selectedRow + scrollTop]);
        textScrollOffset = 0;
        if (scrollTop > 0) {
          font.drawBytes(backGraphics, screenWidth - 53, 14, ARROW_UP_GLYPH, 0, 1, false);
        }
        if (scrollTop + visibleRows < menuItems.length) {
          font.drawBytes(backGraphics, screenWidth - 53, 14 + 7 * (visibleRows - 1), ARROW_DOWN_GLYPH, 0, 1, false);
        }
      } else { 
        font.drawText(backGraphics, 8, 14 + selectedRow * 7, cropped.substring(0, endPos));
      }
    }
    drawCursor();
    if (!redrawAll) repaint();
  }
  
  private void drawMenu() {
    synchronized (backBuffer) {
      backGraphics.setClip(0, 0, screenWidth, screenHeight);
      backGraphics.setGrayScale(255);
      backGraphics.fillRect(5, 13, screenWidth - 46 - 5, screenHeight - 13 - 5);
      backGraphics.fillRect(5, screenHeight - 5, screenWidth - 46 - 6, 1);
      backGraphics.fillRect(5, screenHeight - 4, screenWidth - 46 - 7, 1);
      for (int i = 0; i < visibleRows && i + scrollTop < menuItems.length; i++) {
        font.drawText(backGraphics, 8, 14 + i * 7, menuItems[i + scrollTop]);
      }
      if (scrollTop > 0) {
        font.drawBytes(backGraphics, screenWidth - 53, 14, ARROW_UP_GLYPH, 0, 1, false);
      }
      if (scrollTop + visibleRows < menuItems.length) {
        font.drawBytes(backGraphics, screenWidth - 53, 14 + 7 * (visibleRows - 1), ARROW_DOWN_GLYPH, 0, 1, false);
      }
    }
    drawCursor();
    repaint();
  }
  
  /**
   * The highlight is made with invertRegion, so calling this twice restores the row. moveCursor
   * and setMenuItem rely on this toggle.
   */
  private void drawCursor() {
    synchronized (backBuffer) {
      FileBrowser.invertRegion(5, 13 + 7 * selectedRow, screenWidth - 51, 7, backExtended);
      // On the last visible row the inverted band would also flip a pixel of the box's bevelled
      // corner, so that pixel is set black again.
      if (selectedRow == visibleRows - 1) {
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.setGrayScale(0);
        backGraphics.drawLine(screenWidth - 47, screenHeight - 5, screenWidth - 47, screenHeight - 5);
      }
    }
  }
  
  /**
   * This removes the old highlight by inverting it again, then inverts the new row. The repaint
   * covers the rows above, at and below the new row (21 pixels), which takes in the old row in
   * either direction.
   */
  private void moveCursor(int row) {
    drawCursor();
    selectedRow = row;
    drawCursor();
    repaint(5, 13 + 7 * (selectedRow - 1), screenWidth - 51, 21);
  }
  
  /**
   * navigator.waitIdle() comes first because the menu is drawn into the navigator's page slot
   * images. The scrolling keeps the wanted item visible: with row 8 and visibleRows 6, the result
   * is selectedRow 5 and scrollTop 3.
   */
  private void setMenu(int subStateValue, String[] items, int row) {
    navigator.waitIdle();
    subState = subStateValue;
    menuItems = items;
    selectedRow = row;
    scrollTop = 0;
    while (selectedRow >= visibleRows) {
      selectedRow--;
      scrollTop++;
    }
  }
  
  /**
   * The main menu has six items, in the order the ROW_* branches for subState 0 expect. The row
   * argument lets submenus return with their own entry highlighted.
   */
  private void showMainMenu(int row) {
    navigator.waitIdle();
    mode = MODE_MENU_OPEN;
    showWaitMessage();
    String[] items = new String[6];
    int index = 0;
    items[index++] = FileBrowser.strings[0];
    items[index++] = FileBrowser.strings[1];
    items[index++] = FileBrowser.strings[2];
    items[index++] = FileBrowser.strings[3];
    items[index++] = FileBrowser.strings[4];
    items[index++] = FileBrowser.strings[5];
    setMenu(0, items, row);
    drawFrame();
    drawTitleAndKeys(FileBrowser.strings[6], FileBrowser.strings[7], FileBrowser.strings[8]);
    drawMenu();
  }
  
  /**
   * The file browser reuses the frame already in the page image; it redraws only the title, the
   * keys, an extra third key box and the free-space box. FileBrowser.refreshFileList fills
   * entries[] and entryCount, which are shown from row 3 on.
   */
  private void showFileBrowser() {
    showWaitMessage();
    textScrollOffset = 0;
    FileBrowser.refreshFileList();
    String[] items = new String[FileBrowser.entryCount + 3];
    int length = FileBrowser.pathPrefix.length();
    int currentLength = currentPath.length();
    boolean startsWithPrefix = currentPath.startsWith(FileBrowser.pathPrefix);
    int selected = 0;
    // The highlighted entry is, in this order: the folder just left, the entry that is the open
    // document in the current folder, or, when the prefix is one character long, an entry equal to
    // the whole path. The scan runs backwards and stops at the first match from the end.
    for (int i = FileBrowser.entryCount - 1; i >= 0; i--) {
      if (FileBrowser.entries[i].equals(previousEntryName)
          || (startsWithPrefix && length + FileBrowser.entries[i].length() == currentLength && currentPath.endsWith(FileBrowser.entries[i]))
          || (length == 1 && FileBrowser.entries[i].equals(currentPath))) {
        selected = i;
        break;
      }
    }
    items[0] = FileBrowser.strings[31];
    items[1] = FileBrowser.strings[32];
    items[2] = "-----------";
    int glyphWidth = font.measureChar((byte)0x85);
    int maxWidth = screenWidth - 56;
    for (int i = 0; i < FileBrowser.entryCount; i++) {
      String entry = FileBrowser.entries[i];
      int entryLength = entry.length();
      // A name too wide for the column is cut until it fits with the ellipsis glyph appended.
      // entryLength is then increased by one so that the substring keeps that glyph.
      if (font.measureText(entry) > maxWidth) {
        while (font.measureText(entry.substring(0, entryLength)) + glyphWidth > maxWidth) {
          entryLength--;
        }
        entry = entry.substring(0, entryLength) + ELLIPSIS_CHAR;
        entryLength++;
      }
      items[3 + i] = entry.substring(0, entryLength);
    }
    // An empty folder highlights row 0; otherwise the highlighted entry is shifted by the three
    // fixed rows.
    if (FileBrowser.entryCount == 0) {
      setMenu(1, items, 0);
    } else {
      setMenu(1, items, selected + 3);
    }
    drawTitleAndKeys(FileBrowser.strings[33], FileBrowser.strings[7], FileBrowser.strings[8]);
    // A third key box sits 12 pixels above the upper soft-key box and carries the label for the
    // delete key.
    int i = screenHeight - 27 - 12;
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    backGraphics.setGrayScale(255);
    backGraphics.fillRect(screenWidth - 35, i + 1, 29, 7);
    backGraphics.setGrayScale(0);
    backGraphics.drawRect(screenWidth - 36, i, 30, 8);
    backGraphics.drawLine(screenWidth - 35, i + 9, screenWidth - 8, i + 9);
    backGraphics.drawLine(screenWidth - 5, i, screenWidth - 5, i + 6);
    backGraphics.drawLine(screenWidth - 7, i + 7, screenWidth - 7, i + 7);
    font.drawText(backGraphics, screenWidth - 35 + 15 - font.measureText(FileBrowser.strings[34]) / 2, i + 2, FileBrowser.strings[34]);
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    backGraphics.fillRect(screenWidth - 35, 5, 31, 16);
    backGraphics.setGrayScale(255);
    backGraphics.fillRect(screenWidth - 36, 4, 30, 15);
    backGraphics.setGrayScale(0);
    backGraphics.drawRect(screenWidth - 36, 4, 30, 15);
    font.drawText(backGraphics, screenWidth - 35 + 15 - font.measureText(FileBrowser.strings[35]) / 2, 6, FileBrowser.strings[35]);
    String freeText;
    try {
      int freeKb = File.spaceAvailable() / 1024;
      // Free space above 9999 Kb is shown in megabytes: 20480 Kb shows as "20Mb". If
      // File.spaceAvailable fails, the line stays blank.
      if (freeKb > 9999) {
        freeText = String.valueOf(freeKb / 1024) + "Mb";
      } else {
        freeText = String.valueOf(freeKb) + "Kb";
      }
    } catch (IOException ex) {
      freeText = "";
    }
    font.drawText(backGraphics, screenWidth - 35 + 15 - font.measureText(freeText) / 2, 13, freeText);
    drawMenu();
  }
  
  /**
   * Rows 0 to 4 open submenus, row 5 toggles the backlight, rows 6 and 7 cycle the idle and
   * vibration minutes (0 shows strings[89]), and row 8 goes back. The row argument re-highlights
   * the submenu just left.
   */
  private void showOptionsMenu(int row) {
    showWaitMessage();
    String[] items = new String[9];
    items[0] = FileBrowser.strings[12];
    items[1] = FileBrowser.strings[13];
    items[2] = FileBrowser.strings[15];
    items[3] = FileBrowser.strings[14];
    items[4] = FileBrowser.strings[83];
    items[5] = FileBrowser.appendSuffix(FileBrowser.strings[16], optionLight);
    if (idleMinutes != 0) {
      items[6] = FileBrowser.strings[17] + String.valueOf(idleMinutes);
    } else {
      items[6] = FileBrowser.strings[17] + FileBrowser.strings[89];
    }
    if (vibrateMinutes != 0) {
      items[7] = FileBrowser.strings[18] + String.valueOf(vibrateMinutes);
    } else {
      items[7] = FileBrowser.strings[18] + FileBrowser.strings[89];
    }
    items[8] = FileBrowser.strings[4];
    setMenu(2, items, row);
    drawTitleAndKeys(FileBrowser.strings[26], FileBrowser.strings[7], FileBrowser.strings[8]);
    drawMenu();
  }
  
  /**
   * Each row shows its slot number and delay. Selecting a row raises that delay in 100 ms steps,
   * and row 3 goes back.
   */
  private void showAutoPagingMenu(int row) {
    showWaitMessage();
    String[] items = new String[4];
    for (int i = 0; i < 3; i++) {
      items[i] = FileBrowser.strings[80] + (i + 1) + FileBrowser.strings[81] + autoPageDelays[i];
    }
    items[3] = FileBrowser.strings[4];
    setMenu(8, items, row);
    drawTitleAndKeys(FileBrowser.strings[82], FileBrowser.strings[7], FileBrowser.strings[8]);
    drawMenu();
  }
  
  /**
   * From the reader (firstEntry true) this waits for the navigator, raises priority, enters menu
   * mode and draws a fresh frame. From the main menu it reuses the frame already drawn, and Back
   * then returns to the main menu. Rows 2 to 6 are the five bookmark slots, marked "*" when set.
   */
  private void showBookmarkMenu(boolean firstEntry) {
    if (firstEntry) {
      navigator.waitIdle();
      Thread.currentThread().setPriority(PRIORITY_MAX);
      mode = MODE_MENU_OPEN;
      drawFrame();
    }
    showWaitMessage();
    rootMenuActive = !firstEntry;
    String[] items = new String[9];
    items[0] = FileBrowser.strings[19];
    items[1] = FileBrowser.strings[20];
    for (int i = 0; i < 5; i++) {
      int slotNumber = i + 1;
      if (savedPositions[i] != 0) {
        items[i + 2] = FileBrowser.strings[21] + slotNumber + "*";
      } else {
        items[i + 2] = FileBrowser.strings[21] + slotNumber;
      }
    }
    items[7] = FileBrowser.strings[22];
    items[8] = FileBrowser.strings[4];
    setMenu(3, items, 0);
    drawTitleAndKeys(FileBrowser.strings[23], FileBrowser.strings[24], FileBrowser.strings[25]);
    drawMenu();
  }
  
  private void showTextMenu() {
    showWaitMessage();
    String[] items = new String[9];
    items[0] = FileBrowser.appendSuffix(FileBrowser.strings[36], optionJoinLines);
    items[1] = FileBrowser.appendSuffix(FileBrowser.strings[37], optionOneSpace);
    items[2] = FileBrowser.appendSuffix(FileBrowser.strings[38], optionJoinHyphens);
    items[3] = FileBrowser.appendSuffix(FileBrowser.strings[39], optionHyphenate);
    items[4] = FileBrowser.appendSuffix(FileBrowser.strings[40], optionJustify);
    items[5] = FileBrowser.strings[41] + String.valueOf(lineSpacing);
    items[6] = FileBrowser.appendSuffix(FileBrowser.strings[42], optionSentences);
    items[7] = FileBrowser.appendSuffix(FileBrowser.strings[99], optionCapitals != 0);
    items[8] = FileBrowser.strings[4];
    setMenu(5, items, 0);
    drawTitleAndKeys(FileBrowser.strings[43], FileBrowser.strings[7], FileBrowser.strings[8]);
    drawMenu();
  }
  
  private void showDisplayMenu() {
    showWaitMessage();
    String[] items = new String[6];
    items[0] = FileBrowser.appendSuffix(FileBrowser.strings[44], optionScrollBar);
    items[1] = FileBrowser.statusLabel();
    items[2] = FileBrowser.appendSuffix(FileBrowser.strings[46] + new String(CHECK_GLYPH), optionLeftMargin);
    items[3] = FileBrowser.appendSuffix(FileBrowser.strings[46] + new String(ARROW_DOWN_GLYPH), optionTopMargin);
    items[4] = FileBrowser.appendSuffix(FileBrowser.strings[47], optionInverted);
    items[5] = FileBrowser.strings[4];
    setMenu(6, items, 0);
    drawTitleAndKeys(FileBrowser.strings[48], FileBrowser.strings[7], FileBrowser.strings[8]);
    drawMenu();
  }
  
  /**
   * Each font file name is reduced to the text between the last backslash and the first dot:
   * "a:\\fonts\\big.fnt" shows as "big". The font in use is highlighted by comparing fontCodes
   * with selectedFontCode.
   */
  private void showFontMenu() {
    showWaitMessage();
    String[] items = new String[FileBrowser.fontCount + 1];
    int selected = 0;
    for (int i = 0; i < FileBrowser.fontCount; i++) {
      int dotIndex = FileBrowser.fontNames[i].indexOf(".", 0);
      if (dotIndex < 0) dotIndex = FileBrowser.fontNames[i].length();
      int slashIndex = FileBrowser.fontNames[i].lastIndexOf('\\');
      if (slashIndex < 0) {
        slashIndex = 0;
      } else {
        slashIndex++;
      }
      items[i] = FileBrowser.fontNames[i].substring(slashIndex, dotIndex);
      if (FileBrowser.fontCodes[i] == selectedFontCode) selected = i;
    }
    items[FileBrowser.fontCount] = FileBrowser.strings[4];
    fontRowCount = FileBrowser.fontCount;
    setMenu(4, items, selected);
    drawTitleAndKeys(FileBrowser.strings[49], FileBrowser.strings[7], FileBrowser.strings[8]);
    drawMenu();
  }
  
  /**
   * The four encodings fill rows 0 to 3, so fileEncodingIndex is also the row highlighted.
   */
  private void showEncodingMenu() {
    showWaitMessage();
    String[] items = new String[5];
    items[0] = FileBrowser.strings[94];
    items[1] = FileBrowser.strings[95];
    items[2] = FileBrowser.strings[96];
    items[3] = FileBrowser.strings[97];
    items[4] = FileBrowser.strings[4];
    setMenu(7, items, fileEncodingIndex);
    drawTitleAndKeys(FileBrowser.strings[27], FileBrowser.strings[7], FileBrowser.strings[8]);
    drawMenu();
  }
  
  /**
   * After the stored label is replaced, the whole menu is redrawn with the cursor on the same row.
   */
  private void setMenuItem(int index, String text) {
    drawCursor();
    menuItems[index] = text;
    drawMenu();
  }
  
  /**
   * Called before leaving the menus. If the font, encoding, capitals or inverted setting no longer
   * matches the navigator's source, a new one is created; options are always saved. Returns false,
   * after scheduling a load of an empty path, when no document is open, and callers then skip
   * their own page seek.
   */
  private boolean prepareDocument() {
    TextRenderer newSource = null;
    headerImage = null;
    listExtended = null;
    listGraphics = null;
    for (int i = 0; i < FileBrowser.fontCount; i++) {
      if (FileBrowser.fontCodes[i] == selectedFontCode) {
        // The text source is rebuilt only if the selected font code, encoding, capitals or
        // inverted flag differs from the source's current fields.
        if (selectedFontCode != navigator.textSource.fontCode || navigator.textSource.encoding != fileEncodingIndex || navigator.textSource.capitals != optionCapitals || navigator.textSource.inverted != optionInverted) {
          showPopup(FileBrowser.strings[50]);
          navigator.releaseSource();
          newSource = FileBrowser.createFont(i, optionCapitals, fileEncodingIndex);
          needsSave = true;
        }
        break;
      }
    }
    // Option toggles also set needsSave, so their changes reach the navigator here and the index
    // is saved.
    if (needsSave) {
      try {
        navigator.setSource(newSource);
      } catch (Exception ex) {
      }
      saveState();
    }
    saveOptions();
    if (currentDocument == null) {
      openDocument("");
      return false;
    }
    return true;
  }
  
  /**
   * Draws FileBrowser.strings[fromIndex..toIndex] centred, one line per 7 pixels, around the
   * middle of a white screen. Three lines start at screenHeight/2 - 7.
   */
  private void drawTextLines(int fromIndex, int toIndex) {
    int y = screenHeight / 2;
    synchronized (backBuffer) {
      backGraphics.setClip(0, 0, screenWidth, screenHeight);
      backGraphics.setGrayScale(255);
      backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      int lineY = y - (toIndex - fromIndex + 1) / 2 * 7;
      for (int k = fromIndex; k <= toIndex; k++) {
        font.drawText(backGraphics, (screenWidth - 1 - font.measureText(FileBrowser.strings[k])) / 2, lineY, FileBrowser.strings[k]);
        lineY += 7;
      }
      repaint();
    }
  }
  
  /**
   * Entries are stored without the folder prefix, except when FileBrowser.usesDotRoot() is true.
   */
  private String currentEntryPath() {
    if (!FileBrowser.usesDotRoot()) {
      return FileBrowser.pathPrefix + FileBrowser.entries[scrollTop + selectedRow - 3];
    }
    return FileBrowser.entries[scrollTop + selectedRow - 3];
  }
  
  //**********************************************
  // Main Thread
  //**********************************************
  public void run() {
    // The worker polls: each pass reads mode once and does one step for that mode. Most branches
    // end in continue, and any exception in a step drops back to MODE_SCROLL.
    Thread.currentThread().setPriority(1);
    while (!stopRequested) {
      try {
        int currentMode;
        synchronized (stateLock) {
          currentMode = mode;
        }
        // Auto paging (autoPageSlot) is cancelled whenever the reader is in any mode other than
        // reading or turning pages, for example in a menu or during a search.
        if (currentMode != MODE_SCROLL && currentMode != MODE_PAGE_TURN && currentMode != MODE_PAGE_SEEK_BACK && currentMode != MODE_PAGE_TURN_BACK) {
          autoPageSlot = 0;
        }
        switch (currentMode) {
          case MODE_SCROLL: {
            // The reading loop runs at high priority, so key responses and status updates are not
            // delayed by the UI thread.
            Thread.currentThread().setPriority(PRIORITY_MAX);
            checkTimers();
            // popupDeadline is set after a popup that has no status bar to go with it. When it
            // expires, the current page is rendered again, which removes the popup.
            if (popupDeadline != 0L && popupDeadline < System.currentTimeMillis()) {
              mode = MODE_PAGE_SEEK_BACK;
              subState = 0;
              popupDeadline = 0L;
              continue;
            }
            // When the auto-paging deadline passes, this starts a forward turn and sets the next
            // deadline at once; the time the turn takes is added back when it finishes.
            if (autoPageSlot != 0 && pageTurnDeadline != 0L && pageTurnDeadline < System.currentTimeMillis()) {
              mode = MODE_PAGE_TURN;
              subState = 0;
              resetPageTimer();
              continue;
            }
            // The status strip is redrawn at most once a second; drawStatusBar moves
            // statusRefreshTime forward. statusPosition 1 puts it at the top, any other nonzero
            // value at the bottom.
            if (statusRefreshTime < System.currentTimeMillis() && statusPosition != 0) {
              drawStatusBar();
              if (statusPosition == 1) {
                statusExtended.blitToScreen(0, 0);
              } else {
                statusExtended.blitToScreen(0, screenHeight - 7);
              }
            }
            switch (pendingAction) {
              case ACTION_UP:
                resetPageTimer();
                // Turning back from offset 0 is ignored, but the key is still consumed and the
                // auto timer is reset.
                if (filePosition > 0) {
                  mode = MODE_PAGE_TURN_BACK;
                  subState = 0;
                }
                pendingAction = ACTION_NONE;
                break;
              case ACTION_DOWN:
                resetPageTimer();
                mode = MODE_PAGE_TURN;
                subState = 0;
                pendingAction = ACTION_NONE;
                break;
              case ACTION_SELECT:
                needsSave = false;
                showMainMenu(0);
                pendingAction = ACTION_NONE;
                break;
              case ACTION_LEFT:
                needsSave = false;
                showBookmarkMenu(true);
                pendingAction = ACTION_NONE;
                break;
              case ACTION_FIRE:
                mode = MODE_INFO;
                pendingAction = ACTION_NONE;
                break;
              case ACTION_GOTO_PAGE:
                showBookmarkMenu(true);
                pendingAction = ACTION_NONE;
                // The number form opens over the bookmark menu, filled with the current page
                // number taken from viewOffset.
                FileBrowser.showTextForm(FileBrowser.strings[55], TextField.NUMERIC, String.valueOf(viewOffset / 128 + 1), FileBrowser.FORM_PAGE);
                break;
              case ACTION_NONE:
              default:
                break;
            } 
            Thread.sleep(50L);
            continue;
          }
          case MODE_PAGE_TURN:
          case MODE_PAGE_TURN_BACK:
          case MODE_PAGE_SEEK_BACK: {
            // All three turn modes share this code and differ only in the direction they ask of
            // the navigator. Input is marked as recent so that a long turn never counts as idle.
            popupDeadline = 0L;
            lastInputTime = System.currentTimeMillis();
            switch (subState) {
              case 0: {
                lastStepTime = System.currentTimeMillis();
                boolean scrolled = false;
                // The step grows only with key repeats: keyRepeatCount 0 gives 0 bytes (the turn
                // starts right at the end or the start of the page shown), 1 to 3 give 128, and 4
                // to 6 give 256.
                int step = (keyRepeatCount + 2) / 3 * 128;
                switch (mode) {
                  case MODE_PAGE_TURN:
                    filePosition += step;
                    viewOffset += step;
                    // Offsets are clamped to the document length on the way forward and to 0 on
                    // the way back, so a fast repeated step cannot move past either end.
                    if (viewOffset > currentDocument.length) viewOffset = currentDocument.length;
                    if (filePosition > currentDocument.length) filePosition = currentDocument.length;
                    scrolled = navigator.scrollForward(viewOffset);
                    break;
                  case MODE_PAGE_TURN_BACK:
                    filePosition -= step;
                    viewOffset -= step;
                    if (filePosition < 0) filePosition = 0;
                    if (viewOffset < 0) viewOffset = 0;
                    scrolled = navigator.scrollBackward(filePosition);
                    break;
                  case MODE_PAGE_SEEK_BACK:
                    scrolled = navigator.scrollForward(filePosition);
                    break;
                  default:
                    break;
                }
                // When the navigator reports it has started scrolling, a wait popup is shown;
                // during a repeated key it includes the target page number.
                if (scrolled) {
                  Thread.currentThread().setPriority(PRIORITY_MAX);
                  if (keyRepeatCount != 0) {
                    showPopup(FileBrowser.strings[57] + (navigator.targetPage / 128 + 1));
                  } else {
                    showPopup(FileBrowser.strings[57]);
                  }
                  Thread.currentThread().setPriority(1);
                }
                subState = 1;
              }
              // falls through
              case 1:
                // If a direction key repeats during a turn, the turn is cancelled and started
                // again from step 0, now with the larger step.
                if ((pendingAction == ACTION_DOWN || pendingAction == ACTION_UP) && keyRepeatFlag) {
                  navigator.cancel();
                  subState = 0;
                  keyRepeatFlag = false;
                } else {
                  // Once navigator.state reads 0, the turn is taken as finished. Positions are
                  // read back from the slot just rendered, the status strip is stamped into the
                  // slot and the slot is blitted.
                  if (navigator.state == 0) {
                    Thread.currentThread().setPriority(PRIORITY_MAX);
                    filePosition = navigator.slotPage[navigator.slotIndex];
                    viewOffset = navigator.slotPosition[navigator.slotIndex];
                    if (statusPosition != 0) {
                      navigator.slotGraphics[navigator.slotIndex].setClip(0, 0, screenWidth, screenHeight);
                      if (statusPosition == 1) {
                        navigator.slotGraphics[navigator.slotIndex].drawImage(statusImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                      } else {
                        navigator.slotGraphics[navigator.slotIndex].drawImage(statusImage, 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
                      } 
                    }
                    navigator.slotExtImage[navigator.slotIndex].blitToScreen(0, 0);
                    persistPosition();
                    // After the page is shown, the navigator is asked to scroll again from the new
                    // position in the same direction before control returns to MODE_SCROLL.
                    switch (mode) {
                      case MODE_PAGE_TURN:
                      case MODE_PAGE_SEEK_BACK:
                        navigator.scrollForward(viewOffset);
                        break;
                      case MODE_PAGE_TURN_BACK:
                        navigator.scrollBackward(filePosition);
                        break;
                    }
                    mode = MODE_SCROLL;
                    pendingAction = ACTION_NONE;
                    // The time spent on this turn is added to the auto-paging deadline, so drawing
                    // does not shorten the next interval.
                    pageTurnDeadline += System.currentTimeMillis() - lastStepTime;
                  } else {
                    Thread.sleep(50L);
                  } 
                } 
                continue;
              default:
                continue;
            } 
          }
          case MODE_MENU_OPEN: {
            // The idle and vibration timers keep running while a menu is open.
            checkTimers();
            byte action = pendingAction;
            switch (action) {
              case ACTION_UP:
                // In the file browser the row being left is redrawn in full first, so it does not
                // stay scrolled after the cursor moves.
                if (subState == 1) {
                  textScrollOffset = 0;
                  drawSelectedRow(true);
                }
                if (selectedRow > 0) {
                  moveCursor(selectedRow - 1);
                } else if (scrollTop > 0) {
                  scrollTop--;
                  for (int i = 0; i < visibleRows - 1 && scrollTop > 0; i++) {
                    scrollTop--;
                    selectedRow++;
                  }
                  drawMenu();
                } else {
                  // Up on the first item wraps to the last one, with as many items shown as fit.
                  scrollTop = menuItems.length - visibleRows;
                  if (scrollTop < 0) scrollTop = 0;
                  selectedRow = visibleRows - 1;
                  if (selectedRow > menuItems.length - 1) selectedRow = menuItems.length - 1;
                  drawMenu();
                }
                pendingAction = ACTION_NONE;
                break;
              case ACTION_DOWN:
                if (subState == 1) {
                  textScrollOffset = 0;
                  drawSelectedRow(true);
                }
                if (selectedRow < visibleRows - 1) {
                  if (selectedRow + scrollTop < menuItems.length - 1) {
                    moveCursor(selectedRow + 1);
                  } else {
                    scrollTop = 0;
                    selectedRow = 0;
                    drawMenu();
                  }
                } else if (scrollTop + selectedRow < menuItems.length - 1) {
                  scrollTop++;
                  for (int i = 0; i < visibleRows - 1 && scrollTop < menuItems.length - visibleRows; i++) {
                    scrollTop++;
                    selectedRow--;
                  }
                  drawMenu();
                } else {
                  scrollTop = 0;
                  selectedRow = 0;
                  drawMenu();
                }
                pendingAction = ACTION_NONE;
                break;
              case ACTION_SELECT:
              case ACTION_FIRE:
                switch (subState) {
                  case 0:
                    switch (scrollTop + selectedRow) {
                      case ROW_FIRST:
                        showFileBrowser();
                        break;
                      case ROW_SECOND:
                        showOptionsMenu(0);
                        break;
                      case ROW_THIRD:
                        showBookmarkMenu(false);
                        break;
                      
                      case ROW_FOURTH: {
                        // The help text is opened through the load path like any file, after the
                        // options are applied.
                        prepareDocument();
                        openDocument("resource:res/rmhelp.txt");
                        break;
                      }

                      case ROW_FIFTH:
                        if (prepareDocument()) {
                          mode = MODE_PAGE_SEEK_BACK;
                          subState = 0;
                        }
                        break;
                      case ROW_SIXTH:
                        MIDlet1.exit();
                        break;
                      case ROW_SEVENTH:
                        MIDlet1.exit();
                        break;
                      default:
                        break;
                    } 
                    break;
                  case 1:
                    // The three fixed rows work as follows: row 0 asks for a file name, row 1 asks
                    // for a download address, and row 2, the separator, does nothing.
                    if (scrollTop + selectedRow == 0) {
                      FileBrowser.showTextForm(FileBrowser.strings[53], TextField.URL, "", FileBrowser.FORM_OPEN);
                      break;
                    } 
                    if (scrollTop + selectedRow == 1) {
                      FileBrowser.showTextForm(FileBrowser.strings[54], TextField.URL, "", FileBrowser.FORM_DOWNLOAD);
                      break;
                    } 
                    if (scrollTop + selectedRow == 2) break;
                    int entryIndex = scrollTop + selectedRow - 3;
                    previousEntryName = "";
                    // The two root entry names switch the prefix to "." or "4:\\" and list that
                    // root.
                    if (FileBrowser.entries[entryIndex].equals(FileBrowser.rootEntryName)) {
                      FileBrowser.pathPrefix = ".";
                      showFileBrowser();
                      break;
                    } 
                    if (FileBrowser.entries[entryIndex].equals(FileBrowser.secondRootEntryName)) {
                      FileBrowser.pathPrefix = "4:\\";
                      showFileBrowser();
                      break;
                    } 
                    if (FileBrowser.entries[entryIndex].startsWith("\\")) {
                      // Parent folder: for the prefix "a:\\books\\novels\\", the backslash before
                      // "novels" is found, previousEntryName becomes "\\novels" so that it is
                      // highlighted, and the prefix becomes "a:\\books\\". From the "." root or
                      // "4:\\", the prefix becomes "a:\\" instead.
                      if (FileBrowser.entries[entryIndex].equals("\\..")) {
                        if (FileBrowser.usesDotRoot() || FileBrowser.pathPrefix.equals("4:\\")) {
                          System.out.println();
                          FileBrowser.pathPrefix = "a:\\";
                        } else {
                          int slashIndex = FileBrowser.pathPrefix.lastIndexOf('\\', FileBrowser.pathPrefix.length() - 2);
                          if (slashIndex == -1) {
                            previousEntryName = FileBrowser.pathPrefix.substring(1) + "\\";
                            FileBrowser.pathPrefix = ".";
                          } else {
                            previousEntryName = FileBrowser.pathPrefix.substring(slashIndex, FileBrowser.pathPrefix.length() - 1);
                            FileBrowser.pathPrefix = FileBrowser.pathPrefix.substring(0, slashIndex + 1);
                          } 
                        } 
                      } else if (FileBrowser.usesDotRoot()) {
                        // Folder entries start with a backslash. That backslash is dropped, and
                        // the name replaces the prefix under the dot root and is appended to it
                        // otherwise.
                        FileBrowser.pathPrefix = FileBrowser.entries[entryIndex].substring(1) + "\\";
                      } else {
                        FileBrowser.pathPrefix += FileBrowser.entries[entryIndex].substring(1) + "\\";
                      } 
                      showFileBrowser();
                      break;
                    } 
                    // Any other entry is a file; the options are applied and the file is loaded.
                    prepareDocument();
                    openDocument(currentEntryPath());
                    break;
                  case 2:
                    switch (scrollTop + selectedRow) {
                      case ROW_FIRST:
                        showFontMenu();
                        break;
                      case ROW_SECOND:
                        showTextMenu();
                        break;
                      case ROW_THIRD:
                        showDisplayMenu();
                        break;
                      case ROW_FOURTH:
                        showEncodingMenu();
                        break;
                      case ROW_FIFTH:
                        showAutoPagingMenu(0);
                        break;
                      case ROW_SIXTH:
                        optionLight = !optionLight;
                        setMenuItem(ROW_SIXTH, FileBrowser.appendSuffix(FileBrowser.strings[16], optionLight));
                        // The new backlight setting is applied at once and is saved when the menu
                        // is left through prepareDocument.
                        FileBrowser.setLight(optionLight);
                        break;
                      case ROW_SEVENTH:
                        // The idle timeout cycles 0, 5, 10, 15, 20 minutes, then back to 0, which
                        // turns it off.
                        idleMinutes += 5;
                        if (idleMinutes > 20) idleMinutes = 0;
                        if (idleMinutes != 0) {
                          setMenuItem(ROW_SEVENTH, FileBrowser.strings[17] + String.valueOf(idleMinutes));
                        } else {
                          setMenuItem(ROW_SEVENTH, FileBrowser.strings[17] + FileBrowser.strings[89]);
                        }
                        break;
                      case ROW_EIGHTH:
                        // The reminder clock restarts from now, so the new interval counts from
                        // this choice. It cycles 0, 10, ..., 60 minutes, and 0 is off.
                        lastVibrateTime = System.currentTimeMillis();
                        vibrateMinutes += 10;
                        if (vibrateMinutes > 60) vibrateMinutes = 0;
                        if (vibrateMinutes != 0) {
                          setMenuItem(ROW_EIGHTH, FileBrowser.strings[18] + String.valueOf(vibrateMinutes));
                        } else {
                          setMenuItem(ROW_EIGHTH, FileBrowser.strings[18] + FileBrowser.strings[89]);
                        }
                        break;
                      case ROW_NINTH:
                        showMainMenu(1);
                        break;
                      default:
                        break;
                    } 
                    break;
                  case 3:
                    switch (scrollTop + selectedRow) {
                      case ROW_FIRST:
                        FileBrowser.showTextForm(FileBrowser.strings[55], TextField.NUMERIC, String.valueOf(viewOffset / 128 + 1), FileBrowser.FORM_PAGE);
                        break;
                      case ROW_SECOND:
                        FileBrowser.showTextForm(FileBrowser.strings[56], TextField.URL, searchText, FileBrowser.FORM_SEARCH);
                        break;
                      case ROW_THIRD:
                      case ROW_FOURTH:
                      case ROW_FIFTH:
                      case ROW_SIXTH:
                      case ROW_SEVENTH:
                        // Rows 2 to 6 store the current position in slots 0 to 4 and then return
                        // to the text.
                        saveBookmarkSlot(scrollTop + selectedRow - 2);
                        if (prepareDocument()) {
                          mode = MODE_PAGE_SEEK_BACK;
                          subState = 0;
                        }
                        break;
                      case ROW_EIGHTH:
                        goToFurthestPage();
                        break;
                      case ROW_NINTH:
                        showMainMenu(2);
                        break;
                      default:
                        break;
                    } 
                    break;
                  case 4:
                    // The Back row follows the last font, so only rows below fontRowCount pick a
                    // font; the rebuild happens later in prepareDocument.
                    if (scrollTop + selectedRow == fontRowCount) {
                      showOptionsMenu(0);
                      break;
                    } 
                    selectedFontCode = FileBrowser.fontCodes[scrollTop + selectedRow];
                    showOptionsMenu(0);
                    break;
                    
                  case 5:
                    switch (scrollTop + selectedRow) {
                      case ROW_FIRST:
                        optionJoinLines = !optionJoinLines;
                        setMenuItem(ROW_FIRST, FileBrowser.appendSuffix(FileBrowser.strings[36], optionJoinLines));
                        needsSave = true;
                        break;
                      case ROW_SECOND:
                        optionOneSpace = !optionOneSpace;
                        setMenuItem(ROW_SECOND, FileBrowser.appendSuffix(FileBrowser.strings[37], optionOneSpace));
                        needsSave = true;
                        break;
                      case ROW_THIRD:
                        optionJoinHyphens = !optionJoinHyphens;
                        setMenuItem(ROW_THIRD, FileBrowser.appendSuffix(FileBrowser.strings[38], optionJoinHyphens));
                        needsSave = true;
                        break;
                      case ROW_FOURTH:
                        optionHyphenate = !optionHyphenate;
                        setMenuItem(ROW_FOURTH, FileBrowser.appendSuffix(FileBrowser.strings[39], optionHyphenate));
                        needsSave = true;
                        break;
                      case ROW_FIFTH:
                        optionJustify = !optionJustify;
                        setMenuItem(ROW_FIFTH, FileBrowser.appendSuffix(FileBrowser.strings[40], optionJustify));
                        needsSave = true;
                        break;
                      case ROW_SIXTH:
                        lineSpacing++;
                        // Line spacing cycles from −2 to 3; loadOptions accepts the same range.
                        if (lineSpacing > 3) {
                          lineSpacing = -2;
                        }
                        setMenuItem(ROW_SIXTH, FileBrowser.strings[41] + String.valueOf(lineSpacing));
                        needsSave = true;
                        break;
                      case ROW_SEVENTH:
                        optionSentences = !optionSentences;
                        setMenuItem(ROW_SEVENTH, FileBrowser.appendSuffix(FileBrowser.strings[42], optionSentences));
                        needsSave = true;
                        break;
                      case ROW_EIGHTH:
                        // optionCapitals is a byte flag, 0 or 1, because it is stored and compared
                        // as a byte.
                        if (optionCapitals != 0) {
                          optionCapitals = 0;
                        } else {
                          optionCapitals = 1;
                        }
                        setMenuItem(ROW_EIGHTH, FileBrowser.appendSuffix(FileBrowser.strings[99], (optionCapitals != 0)));
                        needsSave = true;
                        break;
                      case ROW_NINTH:
                        showOptionsMenu(1);
                        break;
                      default:
                        break;
                    } 
                    break;
                  case 6:
                    switch (scrollTop + selectedRow) {
                      case ROW_FIRST:
                        optionScrollBar = !optionScrollBar;
                        setMenuItem(ROW_FIRST, FileBrowser.appendSuffix(FileBrowser.strings[44], optionScrollBar));
                        needsSave = true;
                        break;
                      case ROW_SECOND:
                        // The status position cycles 0, 1, 2: none, top, bottom.
                        statusPosition++;
                        if (statusPosition > 2) statusPosition = 0;
                        setMenuItem(ROW_SECOND, FileBrowser.statusLabel());
                        needsSave = true;
                        break;
                      case ROW_THIRD:
                        optionLeftMargin = !optionLeftMargin;
                        setMenuItem(ROW_THIRD, FileBrowser.appendSuffix(FileBrowser.strings[46] + new String(CHECK_GLYPH), optionLeftMargin));
                        needsSave = true;
                        break;
                      case ROW_FOURTH:
                        optionTopMargin = !optionTopMargin;
                        setMenuItem(ROW_FOURTH, FileBrowser.appendSuffix(FileBrowser.strings[46] + new String(ARROW_DOWN_GLYPH), optionTopMargin));
                        needsSave = true;
                        break;
                      case ROW_FIFTH:
                        optionInverted = !optionInverted;
                        setMenuItem(ROW_FIFTH, FileBrowser.appendSuffix(FileBrowser.strings[47], optionInverted));
                        needsSave = true;
                        break;
                      case ROW_SIXTH:
                        showOptionsMenu(2);
                        break;
                      default:
                        break;
                    } 
                    break;
                  case 7:
                    // Rows 0 to 3 pick an encoding; row 4 only goes back. The source is rebuilt in
                    // prepareDocument because the encoding no longer matches.
                    if (scrollTop + selectedRow < 4) {
                      fileEncodingIndex = (byte)(scrollTop + selectedRow);
                      needsSave = true;
                      showOptionsMenu(3);
                      break;
                    } 
                    showOptionsMenu(3);
                    break;
                  case 8:
                    // Each press adds 100 ms, and going past 2000 wraps to 100: 1900 → 2000 → 100.
                    int timerIndex = scrollTop + selectedRow;
                    if (timerIndex < 3) {
                      autoPageDelays[timerIndex] += 100;
                      if (autoPageDelays[timerIndex] > 2000) {
                        autoPageDelays[timerIndex] = 100;
                      }
                      setMenuItem(timerIndex, FileBrowser.strings[80] + (timerIndex + 1) + FileBrowser.strings[81] + autoPageDelays[timerIndex]);
                      break;
                    } 
                    showOptionsMenu(4);
                    break;
                }
                break;
              case ACTION_LEFT:
                // The left key goes back one level, and from the main menu back to the text. In
                // the bookmark menu it instead restores a slot or the furthest page, unless
                // backOnly says it came from the key that only goes back.
                switch (subState) {
                  case 0:
                    if (prepareDocument()) {
                      mode = MODE_PAGE_SEEK_BACK;
                      subState = 0;
                    }
                    break;
                  case 1:
                    showMainMenu(0);
                    break;
                  case 2:
                    showMainMenu(1);
                    break;
                  case 3:
                    if (backOnly) {
                      handleBack();
                      break;
                    } else if (scrollTop + selectedRow >= 2 && scrollTop + selectedRow <= 6) {
                      if (prepareDocument()) restoreBookmarkSlot(scrollTop + selectedRow - 2);
                      break;
                    } else if (scrollTop + selectedRow == 7) {
                      if (prepareDocument()) goToFurthestPage();
                      break;
                    }
                    handleBack();
                    break;
                  case 4:
                    showOptionsMenu(0);
                    break;
                  case 5:
                    showOptionsMenu(1);
                    break;
                  case 6:
                    showOptionsMenu(2);
                    break;
                  case 7:
                    showOptionsMenu(3);
                    break;
                  case 8:
                    showOptionsMenu(4);
                    break;
                }
                break;
              case ACTION_DELETE:
                // ACTION_DELETE deletes a file only in the file browser and only on file rows (3 and
                // up).
                if (subState == 1 && scrollTop + selectedRow >= 3) {
                  showPopup(FileBrowser.strings[52]);
                  // If the file to delete is the open document, its streams are closed first and
                  // both references are cleared, so the load path later sees no document.
                  if (currentPath.endsWith(FileBrowser.entries[scrollTop + selectedRow - 3])) {
                    navigator.waitIdle();
                    currentDocument.close();
                    if (bookmarkStore != null) bookmarkStore.close();
                    currentDocument = null;
                    bookmarkStore = null;
                    System.gc();
                  }
                  FileBrowser.deleteFileIfExists(currentEntryPath());
                  // The document's index file is deleted with it.
                  FileBrowser.deleteFileIfExists(FileBrowser.idxFileName(currentEntryPath()));
                  FileBrowser.refreshFileList();
                  showFileBrowser();
                } 
                break;
            } 
            
            // Any action not handled above is dropped; a key pressed meanwhile stays pending.
            if (pendingAction == action) pendingAction = ACTION_NONE;
            // The file browser's marquee advances on every pass of the menu loop; fitTextLength
            // sets the pace.
            if (subState == 1)
              drawSelectedRow(false);
            // The menu loop only yields, and does not sleep, so it redraws the marquee and picks
            // up keys as often as the scheduler allows.
            Thread.yield();
            continue;
          }
          case MODE_INIT:
            // The built-in font's file name comes from strings[84]. FileBrowser.initFonts then
            // gets this font, and loadOptions checks the saved font code against the fonts it
            // knows.
            font = new BitmapFont("resource:res/" + FileBrowser.strings[84] + ".fnt", (byte)0, (byte)0, false);
            visibleRows = (screenHeight - 17) / 7;
            System.gc();
            // Options are loaded before the navigator is built, and currentPath from options.dat
            // is the document loaded next.
            FileBrowser.initFonts(font);
            loadOptions();
            currentDocument = null;
            System.gc();
            navigator = new PageReader(null, font, screenWidth, screenHeight);
            mode = MODE_LOAD;
            // Falls through to MODE_LOAD, so the first document is loaded on this same pass.
            setCommandListener(this);
          case MODE_LOAD:
            break;
          // Step 0 closes the open document, deletes any old copy of the target file and its
          // index, and starts the download into a new FileStream. If that fails, the "no file"
          // text is opened instead.
          case MODE_DOWNLOAD: {
            lastInputTime = System.currentTimeMillis();
            switch (subState) {
              case 0:
                showPopup(FileBrowser.strings[102]);
                navigator.waitIdle();
                if (currentDocument != null) {
                  currentDocument.close();
                  currentDocument = null;
                }
                if (bookmarkStore != null) {
                  bookmarkStore.close();
                  bookmarkStore = null;
                }
                FileBrowser.deleteFileIfExists(downloadPath);
                FileBrowser.deleteFileIfExists(FileBrowser.idxFileName(downloadPath));
                try {
                  navigator.startDownload(downloadLink, new FileStream(downloadPath));
                  subState = 1;
                  lastLoadProgress = 255;
                  continue;
                } catch (Exception ex) {
                  prepareDocument();
                  openDocument("resource:res/nofile.txt");
                  continue;
                }
              case 1:
                // When the navigator is done, the downloaded file is opened like any other
                // document.
                if (navigator.state == 0) {
                  prepareDocument();
                  openDocument(downloadPath);
                  continue;
                }
                if (lastLoadProgress != navigator.progress) {
                  int messageIndex;
                  // The popup message shows the download stage: strings[102] while progress is 0,
                  // strings[103] while navigator.hasMore is true, and strings[58] otherwise. It is
                  // shown with a bar and a size taken from navigator.chunksRead.
                  if (navigator.progress == 0) {
                    messageIndex = 102;
                  } else if (navigator.hasMore) {
                    messageIndex = 103;
                  } else {
                    messageIndex = 58;
                  }
                  showPopup(FileBrowser.strings[messageIndex]);
                  drawProgressBar(navigator.progress, navigator.chunksRead, true);
                  lastLoadProgress = navigator.progress;
                } 
                Thread.sleep(500L);
                // The select or left key stops waiting and opens whatever has been saved so far.
                if (pendingAction == ACTION_SELECT || pendingAction == ACTION_LEFT) {
                  navigator.waitIdle();
                  prepareDocument();
                  openDocument(downloadPath);
                  pendingAction = ACTION_NONE;
                }
                continue;
              default:
                continue;
            } 
          }
          case MODE_INFO:
            // The info screen is redrawn on every pass, so the clock and the path marquee keep
            // moving. Any key goes back to the page.
            drawInfoScreen();
            if (pendingAction != ACTION_NONE) {
              pendingAction = ACTION_NONE;
              mode = MODE_PAGE_SEEK_BACK;
              subState = 0;
            }
            continue;
          case MODE_SEARCH: {
            // Step 0 shows the searching popup once; step 1 polls every 500 ms, moving the bar and
            // watching for the select or left key to stop.
            lastInputTime = System.currentTimeMillis();
            switch (subState) {
              case 0:
                showPopup(FileBrowser.strings[59]);
                subState = 1;
                lastLoadProgress = 255;
                continue;
              case 1:
                if (navigator.state == 0) {
                  // A negative navigator.searchOffset means no hit. The next search then starts
                  // from the beginning, a message shows for a second, and the page is redrawn.
                  if (navigator.searchOffset < 0) {
                    lastHitOffset = 0;
                    showPopup(FileBrowser.strings[60]);
                    Thread.sleep(1000L);
                    mode = MODE_PAGE_SEEK_BACK;
                    subState = 0;
                    continue;
                  } 
                  // A hit becomes both the new page start and the point the next search continues
                  // from.
                  lastHitOffset = navigator.searchOffset;
                  filePosition = navigator.searchOffset;
                  mode = MODE_PAGE_SEEK_BACK;
                  subState = 0;
                  continue;
                } 
                if (lastLoadProgress != navigator.progress) {
                  drawProgressBar(navigator.progress, 0, false);
                  lastLoadProgress = navigator.progress;
                } 
                Thread.sleep(500L);
                if (pendingAction == ACTION_SELECT || pendingAction == ACTION_LEFT) {
                  navigator.waitIdle();
                  mode = MODE_PAGE_SEEK_BACK;
                  subState = 0;
                  pendingAction = ACTION_NONE;
                }
                continue;
              default:
                continue;
            } 
          }
          default:
            continue;
        } 
        // Only MODE_LOAD (and MODE_INIT, which falls into it) gets here; every other case
        // continues the loop. This block loads currentPath, which openDocument set, and always
        // ends by switching to a page seek.
        if (splashShownAt == 0L) {
          // The loading popup is skipped while the splash is still up.
          showPopup(FileBrowser.strings[51]);
        }
        System.gc();
        searchText = "";
        if (splashShownAt != 0L) {
          // On the first load only, a saved path containing "STORAGE\\" is cut to the part after
          // it (8 characters on) when that shorter path exists.
          int nameIndex = currentPath.indexOf("STORAGE\\");
          if (nameIndex >= 0) {
            String shortPath = currentPath.substring(nameIndex + 8);
            if (File.exists(shortPath) >= 0) currentPath = shortPath;
          }
        }
        boolean fileExists = true;
        try {
          // Paths starting with "resource:" are not checked with File.exists. Any other missing or
          // failing path is replaced by the "no file" text.
          if (!currentPath.startsWith("resource:") && File.exists(currentPath) < 0) {
            fileExists = false;
          }
        } catch (Exception ex) {
          fileExists = false;
        }
        if (!fileExists) currentPath = "resource:res/nofile.txt";
        if (FileBrowser.fileListChanged) FileBrowser.addFile(currentPath);
        // Options, including the new currentPath, are written before loading, so that loadOptions
        // below reads the same path back.
        saveOptions();
        currentDocument = null;
        bookmarkStore = null;
        System.gc();
        try {
          // If opening still fails, the "no file" text is opened; if that open also throws, the
          // outer handler falls back to MODE_SCROLL.
          currentDocument = Stream.openSource(currentPath);
        } catch (Exception ex) {
          currentPath = "resource:res/nofile.txt";
          currentDocument = Stream.openSource(currentPath);
        }
        try {
          bookmarkStore = new FileStream(FileBrowser.idxFileName(currentPath));
        } catch (Exception ex) {
          // A document whose index file cannot be opened is read without a saved position or
          // bookmarks; bookmarkStore stays null.
        }
        int lastSlash = currentPath.lastIndexOf('\\');
        // The file browser then opens in the document's folder.
        if (lastSlash >= 0) FileBrowser.pathPrefix = currentPath.substring(0, lastSlash + 1);
        // The order matters: loadOptions resets filePosition and fileEncodingIndex to their saved
        // defaults, and loadState then overrides them with the values from this document's index.
        loadOptions();
        loadState();
        System.gc();
        // The navigator gets a new source built from the font, capitals and encoding now in
        // effect, and the page at filePosition is then drawn through MODE_PAGE_SEEK_BACK.
        navigator.setSource(FileBrowser.createFont(FileBrowser.indexOfFont(selectedFontCode), optionCapitals, fileEncodingIndex));
        mode = MODE_PAGE_SEEK_BACK;
        subState = 0;
        if (splashShownAt != 0L) {
          while (System.currentTimeMillis() - splashShownAt < 2000L);
          splashShownAt = 0L;
        }
      } catch (Exception ex) {
        mode = MODE_SCROLL;
      } 
    }
  }
  
  /**
   * Index layout: header byte, filePosition, maxPosition, encoding byte, then the five bookmark
   * slots. persistPosition writes into the same layout, so both must change together.
   */
  private void saveState() {
    if (bookmarkStore == null) return;
    synchronized (bookmarkStore) {
      try {
        bookmarkStore.seek(0);
        bookmarkStore.writeByte(INDEX_HEADER);
        bookmarkStore.writeInt(filePosition);
        bookmarkStore.writeInt(maxPosition);
        bookmarkStore.writeByte(fileEncodingIndex);
        bookmarkStore.writeInt(savedPositions[0]);
        bookmarkStore.writeInt(savedPositions[1]);
        bookmarkStore.writeInt(savedPositions[2]);
        bookmarkStore.writeInt(savedPositions[3]);
        bookmarkStore.writeInt(savedPositions[4]);
      } catch (Exception ex) {
      }
    }
  }
  
  /**
   * Position fields start at 0, and built-in resources always use encoding 0. If the header does
   * not match, reading stops and the defaults stay. A read that fails part way keeps what it got.
   * The record is then written back, so a new or damaged index becomes valid.
   */
  private void loadState() {
    savedPositions[0] = 0;
    savedPositions[1] = 0;
    savedPositions[2] = 0;
    savedPositions[3] = 0;
    savedPositions[4] = 0;
    filePosition = 0;
    maxPosition = 0;
    if (currentPath.startsWith("resource:")) {
      fileEncodingIndex = 0;
    }
    if (bookmarkStore == null) return;
    synchronized (bookmarkStore) {
      try {
        bookmarkStore.seek(0);
        if (bookmarkStore.readByte() != INDEX_HEADER) throw new Exception();
        filePosition = bookmarkStore.readInt();
        if (filePosition < 0) filePosition = 0;
        maxPosition = bookmarkStore.readInt();
        fileEncodingIndex = bookmarkStore.readByte();
        if (fileEncodingIndex < 0 || fileEncodingIndex > 3) fileEncodingIndex = 0;
        savedPositions[0] = bookmarkStore.readInt();
        savedPositions[1] = bookmarkStore.readInt();
        savedPositions[2] = bookmarkStore.readInt();
        savedPositions[3] = bookmarkStore.readInt();
        savedPositions[4] = bookmarkStore.readInt();
      } catch (Exception ex) {
      }
    }
    saveState();
  }
  
  /**
   * Defaults are set first, so any field options.dat lacks keeps them. Read values outside their
   * menu's range are replaced, and an unknown font code becomes 4. A missing file or bad header
   * throws, and the stream is closed.
   */
  private void loadOptions() {
    idleMinutes = 10;
    vibrateMinutes = 30;
    optionJustify = true;
    selectedFontCode = 3;
    lineSpacing = 1;
    fileEncodingIndex = 0;
    optionCapitals = 0;
    optionLight = true;
    optionJoinLines = true;
    optionOneSpace = true;
    optionJoinHyphens = true;
    optionHyphenate = true;
    optionScrollBar = true;
    statusPosition = 2;
    optionInverted = false;
    optionLeftMargin = true;
    optionTopMargin = false;
    optionSentences = true;
    autoPageDelays[0] = 1200;
    autoPageDelays[1] = 900;
    autoPageDelays[2] = 600;
    currentPath = "resource:res/rmhelp.txt";
    Stream optionStream = null;
    try {
      if (File.exists("options.dat") < 0) throw new Exception();
      optionStream = new FileStream("options.dat");
      if (optionStream.readByte() != OPTIONS_HEADER) {
        optionStream.close();
        throw new Exception();
      }
      idleMinutes = optionStream.readByte();
      if (idleMinutes < 0 || idleMinutes > 20) idleMinutes = 10;
      vibrateMinutes = optionStream.readByte();
      if (vibrateMinutes < 0 || vibrateMinutes > 60) vibrateMinutes = 30;
      lineSpacing = optionStream.readByte();
      if (lineSpacing < -2 || lineSpacing > 3) lineSpacing = 0;
      fileEncodingIndex = optionStream.readByte();
      if (fileEncodingIndex < 0 || fileEncodingIndex > 3) fileEncodingIndex = 0;
      optionCapitals = optionStream.readByte();
      if (optionCapitals < 0 || optionCapitals > 1) optionCapitals = 0;
      selectedFontCode = optionStream.readInt();
      if (FileBrowser.indexOfFont(selectedFontCode) == -1) selectedFontCode = 4;
      optionLight = optionStream.readBoolean();
      optionJoinLines = optionStream.readBoolean();
      optionOneSpace = optionStream.readBoolean();
      optionJoinHyphens = optionStream.readBoolean();
      optionHyphenate = optionStream.readBoolean();
      optionScrollBar = optionStream.readBoolean();
      statusPosition = optionStream.readByte();
      int pathLength = optionStream.readInt();
      // A stored path is used only if its length is 1 to 254 bytes; otherwise the help text stays
      // the document.
      if (pathLength > 0 && pathLength < 255) {
        byte[] pathBytes = new byte[pathLength];
        optionStream.read(pathBytes, 0, pathLength);
        currentPath = new String(pathBytes, 0, pathLength);
      }
      optionInverted = optionStream.readBoolean();
      optionLeftMargin = optionStream.readBoolean();
      optionTopMargin = optionStream.readBoolean();
      optionJustify = optionStream.readBoolean();
      optionSentences = optionStream.readBoolean();
      for (int i = 0; i < 3; i++) {
        autoPageDelays[i] = optionStream.readInt();
        // Delays below 100 ms are raised to 100, the same minimum the auto-paging menu uses.
        if (autoPageDelays[i] < 100) autoPageDelays[i] = 100; 
      } 
      optionStream.close();
    } catch (Exception ex) {
      if (optionStream != null) optionStream.close();
    } 
    // Positions are cleared here because they belong to the index file, not the options.
    filePosition = 0;
    maxPosition = 0;
    FileBrowser.setLight(optionLight);
  }
  
  /** Closes the current document and schedules the given file to be loaded. */
  private void openDocument(String path) {
    showWaitMessage();
    if (currentDocument != null) {
      navigator.waitIdle();
      currentDocument.close();
      if (bookmarkStore != null) bookmarkStore.close();
      currentDocument = null;
      bookmarkStore = null;
    }
    currentPath = path;
    synchronized (stateLock) {
      mode = MODE_LOAD;
      subState = 0;
    }
  }
  
  /**
   * Slot numbers come from the bookmark rows (row - 2, so 0 to 4), and the index is saved at once.
   */
  private void saveBookmarkSlot(int slot) {
    try {
      savedPositions[slot] = filePosition;
    } catch (Exception ex) {
    }
    saveState();
  }
  
  /**
   * The slot's position is only shown; going to an empty slot shows offset 0.
   */
  private void restoreBookmarkSlot(int slot) {
    filePosition = savedPositions[slot];
    mode = MODE_PAGE_SEEK_BACK;
    subState = 0;
  }
  
  private void goToFurthestPage() {
    try {
      filePosition = maxPosition;
      mode = MODE_PAGE_SEEK_BACK;
      subState = 0;
    } catch (Exception ex) {
    }
  }
  
  /**
   * Back returns to the main menu's bookmark row when the bookmark menu was opened from there, and
   * otherwise to the page.
   */
  private void handleBack() {
    if (rootMenuActive) {
      showMainMenu(2);
    } else if (prepareDocument()) {
      mode = MODE_PAGE_SEEK_BACK;
      subState = 0;
    } 
  }
  
  /**
   * The main screen is shown again and the text is trimmed before use. The command listener is
   * reset to this canvas, since the form had its own.
   */
  private void handleTextInput(boolean accepted) {
    String input = inputField.getString();
    Display.getDisplay(MIDlet1.midlet).setCurrent(MIDlet1.screen);
    inputField = null;
    lastInputTime = System.currentTimeMillis();
    input = input.trim();
    setCommandListener(this);
    switch (inputTarget) {
      case FileBrowser.FORM_PAGE:
        if (accepted) {
          try {
            // Page n becomes offset (n - 1) * 128, so page 3 gives 256; 0 or a negative page gives
            // 0. A non-number throws and is ignored, and the screen is left as it was.
            filePosition = Integer.valueOf(input).intValue() - 1;
            filePosition *= 128;
            if (filePosition < 0) filePosition = 0;
            if (prepareDocument()) {
              synchronized (stateLock) {
                mode = MODE_PAGE_SEEK_BACK;
                subState = 0;
              }
              break;
            } 
          } catch (Exception ex) {}
          break;
        } 
        repaint();
        break;
      case FileBrowser.FORM_OPEN:
        if (accepted && !input.equals("")) {
          saveState();
          // A name with no '.' and no existing file gets ".txt" appended.
          if (File.exists(input) < 0 && input.indexOf('.') < 0) input = input + ".txt";
          FileBrowser.fileListChanged = true;
          prepareDocument();
          openDocument(input);
          break;
        } 
        repaint();
        break;
      case FileBrowser.FORM_DOWNLOAD:
        if (accepted && !input.equals("")) {
          saveState();
          // Collects the text from both fields; the download in MODE_DOWNLOAD receives it.
          downloadLink = input + "!" + inputExtraField.getString();
          // The offered file name is the last path part of the address without its extension:
          // "site/books/tale.html" offers "tale.txt".
          int slash = input.lastIndexOf('/');
          String baseName = input.substring(slash + 1, input.length());
          int dot = baseName.indexOf('.');
          if (dot > 0) baseName = baseName.substring(0, dot);
          FileBrowser.showTextForm(FileBrowser.strings[61], TextField.URL, baseName + ".txt", FileBrowser.FORM_SAVE_AS);
          break;
        } 
        repaint();
        break;
      case FileBrowser.FORM_SAVE_AS:
        if (accepted && !input.equals("")) {
          // The target name follows the ".txt" rule, and MODE_DOWNLOAD then does the work on the
          // worker thread.
          if (File.exists(input) < 0 && input.indexOf('.') < 0) input = input + ".txt";
          downloadPath = input;
          FileBrowser.fileListChanged = true;
          synchronized (stateLock) {
            mode = MODE_DOWNLOAD;
            subState = 0;
          }
          break;
        }
        repaint();
        break;

      case FileBrowser.FORM_SEARCH:
        if (accepted && !input.equals("")) {
          // New text searches from the start. The same text again continues one byte after the
          // last hit.
          if (!searchText.equals(input)) {
            lastHitOffset = 0;
          } else if (lastHitOffset > 0) {
            lastHitOffset++;
          }
          if (prepareDocument()) {
            synchronized (stateLock) {
              mode = MODE_SEARCH;
              subState = 0;
            }
            searchText = input;
            navigator.startSearch(input, lastHitOffset);
          }
          break;
        }
        repaint();
        break;
     
      default: break;
    } 
  }
  
  /* Collects web addresses found around the current page, or else near the start of the document. */
  public int findUrls(String[] urls) {
    int count = 0;
    try {
      for (int pass = 0; pass < 2; pass++) {
        int start;
        int readLength;
        if (pass == 0) {
          start = filePosition;
          if (start > currentDocument.length - 5) start -= 128;
          if (start < 0) start = 0;
          readLength = viewOffset - filePosition + 256;
        } else {
          start = 0;
          readLength = 128 + 256;
        }
        byte[] buffer = new byte[readLength];
        currentDocument.seek(start);
        int bytesRead = currentDocument.read(buffer, 0, readLength);
        String text = new String(buffer, 0, bytesRead);
        String upper = text.toUpperCase();
        int found = -1;
        int from = 0;
        int index;
        do {
          index = upper.indexOf("HTTP://", from);
          if (index < 0) index = upper.indexOf("WWW.", from);
          if (index >= 0) {
            int end;
            for (end = index; end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\t' && text.charAt(end) != '\n' && text.charAt(end) != '\r' && text.charAt(end) != ',' && text.charAt(end) != ')' && text.charAt(end) != '('; end++);
            urls[count] = text.substring(index, end);
            if (urls[count].toUpperCase().startsWith("HTTP://")) urls[count] = urls[count].substring(7, urls[count].length());
            count++;
            from = end;
          } 
        } while (index != -1 && count < 10);
        if (count != 0) return count; 
      }
    } catch (Exception ex) {}
    return count;
  }
  
  /**
   * The field order here must match loadOptions exactly, including the path written as a length
   * followed by its bytes. Write errors close the stream and are otherwise ignored.
   */
  private void saveOptions() {
    Stream optionStream = null;
    try {
      optionStream = new FileStream("options.dat");
      optionStream.writeByte(OPTIONS_HEADER);
      optionStream.writeByte(idleMinutes);
      optionStream.writeByte(vibrateMinutes);
      optionStream.writeByte(lineSpacing);
      optionStream.writeByte(fileEncodingIndex);
      optionStream.writeByte(optionCapitals);
      optionStream.writeInt(selectedFontCode);
      optionStream.writeBoolean(optionLight);
      optionStream.writeBoolean(optionJoinLines);
      optionStream.writeBoolean(optionOneSpace);
      optionStream.writeBoolean(optionJoinHyphens);
      optionStream.writeBoolean(optionHyphenate);
      optionStream.writeBoolean(optionScrollBar);
      optionStream.writeByte(statusPosition);
      int pathLength = currentPath.length();
      optionStream.writeInt(pathLength);
      optionStream.write(currentPath.getBytes(), 0, pathLength);
      optionStream.writeBoolean(optionInverted);
      optionStream.writeBoolean(optionLeftMargin);
      optionStream.writeBoolean(optionTopMargin);
      optionStream.writeBoolean(optionJustify);
      optionStream.writeBoolean(optionSentences);
      for (int i = 0; i < 3; i++)
        optionStream.writeInt(autoPageDelays[i]); 
      optionStream.close();
    } catch (Exception ex) {
      if (optionStream != null) optionStream.close();
    }
  }
  
  /**
   * The streams are closed without waiting for the navigator, and the options, including the
   * current path, are saved.
   */
  public void onPause() {
    if (currentDocument != null) currentDocument.close(); 
    if (bookmarkStore != null) bookmarkStore.close(); 
    saveOptions();
  }
  
  /** Handles the idle auto-exit and the periodic vibration reminder. */
  private void checkTimers() {
    long now = System.currentTimeMillis();
    long idleDeadline = lastInputTime + idleMinutes * 1000 * 60;
    if (idleMinutes > 0) {
      if (idleDeadline < now) showPopup(FileBrowser.strings[62]);
      if (idleDeadline + 10000 < now) MIDlet1.exit();
    }
    long vibrateInterval = vibrateMinutes * 60 * 1000;
    if (lastVibrateTime + vibrateInterval < now && vibrateMinutes != 0) {
      Vibrator.triggerVibrator(3000);
      lastVibrateTime += vibrateInterval;
      showPopup(FileBrowser.strings[63]);
    }
  }
  
  /**
   * In reading mode the pages are blitted straight to the screen, so paint draws nothing there and
   * does not overwrite them with the back buffer.
   */
  protected void paint(Graphics graphics) {
    if (mode != MODE_SCROLL) graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }
  
  private void drawInfoScreen() {
    backExtended.clear((byte)0);
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    backGraphics.setGrayScale(0);
    backGraphics.setStrokeStyle(1);
    for (int x = 0; x < screenWidth; x++)
      backGraphics.drawLine(x, x & 1, x, screenHeight);
    backGraphics.setStrokeStyle(0);
    backGraphics.setGrayScale(255);
    backGraphics.fillRect(3, 3, screenWidth - 6, screenHeight - 6);
    backGraphics.setGrayScale(0);
    backGraphics.drawRect(3, 3, screenWidth - 7, screenHeight - 7);
    String title = FileBrowser.strings[66] + FileBrowser.timeStamp();
    font.drawText(backGraphics, (screenWidth - font.measureText(title)) / 2, 5, title);
    FileBrowser.invertRegion(4, 4, screenWidth - 8, 8, backExtended);
    int lineHeight = 14;
    // The info lines take 14 pixels each when they fit the screen height, and 7 pixels each
    // otherwise.
    int startY = (screenHeight - 4 - 74 - 2 - 11) / 2;
    if (startY < 0) {
      lineHeight = 7;
      startY = (screenHeight - 4 - 37 - 2 - 11) / 2;
    }
    int y1 = 9 + startY;
    String hint = FileBrowser.strings[67];
    font.drawText(backGraphics, (screenWidth - font.measureText(hint)) / 2 + 1, y1, hint);
    int y2 = y1 + lineHeight;
    int maxLineWidth = screenWidth - 6 - 5;
    int pathWidth = font.measureText(currentPath);
    // A path too wide for the box scrolls with the same marquee as the file browser.
    if (pathWidth <= maxLineWidth) {
      font.drawText(backGraphics, (screenWidth - pathWidth) / 2 + 1, y2, currentPath);
    } else {
      String path = currentPath;
      int pathLength = path.length();
      if (textScrollOffset > pathLength - 1) textScrollOffset = 0;
      String visiblePath = path.substring(textScrollOffset, pathLength);
      int fitLength = fitTextLength(visiblePath, pathLength, maxLineWidth);
      
      if (fitLength != -1) {
        font.drawText(backGraphics, 6, y2, visiblePath.substring(0, fitLength));
      }
    }
    int y3 = y2 + lineHeight;
    y3++;
    String pageText = FileBrowser.strings[68] + (filePosition / 128 + 1) + "/" + (currentDocument.length / 128 + 1);
    font.drawText(backGraphics, (screenWidth - font.measureText(pageText)) / 2, y3, pageText);
    int y4 = y3 + lineHeight;
    long percent;
    if (currentDocument.length > 0) {
      // Progress counts the page shown as read and is kept in hundredths of a percent. Offset 0 in
      // a 1000-byte file gives 128 * 10000 / 1000 = 1280, shown as 12, strings[91], then 80.
      percent = (long)(filePosition + 128) * 10000L / currentDocument.length;
      if (percent > 10000) percent = 10000L;
    } else {
      percent = 10000L;
    }
    String percentText = FileBrowser.strings[90] + (percent / 100) + FileBrowser.strings[91] + (percent % 100 < 10 ? "0" : "") + (percent % 100) + "%";
    font.drawText(backGraphics, (screenWidth - font.measureText(percentText)) / 2, y4, percentText);
    int y5 = y4 + lineHeight;
    y5++;
    String sizeText = FileBrowser.strings[69] + (currentDocument.length / 1024) + "Kb";
    font.drawText(backGraphics, (screenWidth - font.measureText(sizeText)) / 2, y5, sizeText);
    int y6 = y5 + lineHeight;
    String freeText;
    try {
      freeText = FileBrowser.strings[70] + (File.spaceAvailable() / 1024) + "Kb";
    } catch (IOException ex) {
      freeText = "";
    }
    font.drawText(backGraphics, (screenWidth - font.measureText(freeText)) / 2, y6, freeText);
    backExtended.blitToScreen(0, 0);
  }
  
  /**
   * The strip shows page/total on the left, the auto-paging slot digit at x = 38 with a countdown
   * line, and the time on the right. It is then inverted unless the inverted option is on.
   */
  private void drawStatusBar() {
    statusExtended.clear((byte)0);
    statusGraphics.setClip(0, 0, screenWidth, 7);
    if (autoPageSlot > 0) {
      int slotDuration = autoPageDelays[autoPageSlot - 1] * PageReader.linesPerScreen;
      // The countdown line runs from x = 42 to 42 + 29 * remaining / total, so it is 29 pixels
      // long just after a turn and shrinks to nothing at the deadline. It is clamped at 71.
      int barEnd = (int)(42L + 29L * (pageTurnDeadline - System.currentTimeMillis()) / slotDuration);
      if (barEnd > 71) barEnd = 71;
      statusGraphics.drawLine(barEnd, 3, 42, 3);
    }
    font.drawText(statusGraphics, 1, 1, String.valueOf(filePosition / 128 + 1) + "/" + String.valueOf(currentDocument.length / 128 + 1));
    if (autoPageSlot > 0) {
      font.drawText(statusGraphics, 38, 1, Integer.toString(autoPageSlot));
    }
    font.drawText(statusGraphics, screenWidth - 24 - 4, 1, FileBrowser.timeStamp());
    statusRefreshTime = System.currentTimeMillis() + 1000;
    int byteCount = FileBrowser.alignTo8(screenWidth) / 8 * 7;
    byte[] pixels = new byte[byteCount];
    statusExtended.getPixelBytes(pixels, 0, 0, FileBrowser.alignTo8(screenWidth), 7);
    // XOR with all ones flips every pixel bit of the strip. Its size is 7 rows of the aligned
    // width divided by 8 bytes.
    if (!optionInverted) {
      for (int i = 0; i < byteCount; i++)
        pixels[i] = (byte)(pixels[i] ^ 0xFFFFFFFF); 
    }
    statusExtended.setPixels(pixels, 0, 0, FileBrowser.alignTo8(screenWidth), 7);
  }
  
  /**
   * This does nothing while auto paging is off, so direction keys do not start a timer.
   */
  private void resetPageTimer() {
    if (autoPageSlot != 0) pageTurnDeadline = System.currentTimeMillis() + autoPageDelays[autoPageSlot - 1] * PageReader.linesPerScreen;
  }
}
