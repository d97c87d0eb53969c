import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import fonts.FontBase;

import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class FileBrowser {
    // values of ReaderCanvas.statusPosition
    public final static byte STATUS_HIDDEN = 0;
    public final static byte STATUS_TOP = 1;
    public final static byte STATUS_BOTTOM = 2;

    private static final byte MAX_FONTS = 20;
    private static final byte MAX_ENTRIES = 40;

    // number of names in entries[]
    public static int entryCount;
    // font codes, parallel to fontNames[]
    public static int[] fontCodes;
    // an array of font names, at most MAX_FONTS names
    public static String[] fontNames;
    // number of names in fontNames[]
    public static int fontCount;
    // an array containing a list (possibly unsorted) of filenames
    public static String[] entries;
    public static boolean fileListChanged = false;
    private static TextRenderer fallbackFont;

    private static final int STRING_COUNT = 104;

    /**
     * UI strings loaded from res/rm.dat.
     */
    public static String[] strings;
    private static boolean isJavaPlatformA;
    public static boolean isSeparatorlessRoot;
    public static boolean hasStorageProperty;
    public static boolean isSeriesFour;
    public static String pathPrefix;
    public static String rootEntryName = "";
    public static String secondRootEntryName = "";

    /**
     * Text forms, the values of ReaderCanvas.inputTarget.
     */

    public final static byte FORM_PAGE = 0;
    public final static byte FORM_OPEN = 1;
    public final static byte FORM_DOWNLOAD = 2;
    public final static byte FORM_SAVE_AS = 3;
	public final static byte FORM_SEARCH = 4;
	

    private final static byte[] EMPTY_BYTES = "".getBytes();

    FileBrowser() {
    	// Filesystem hierarchy quirks depend on the platform name.
        String platform = System.getProperty("microedition.platform");

    	isJavaPlatformA = platform.startsWith("") ||
    					  platform.startsWith("") ||
    					  platform.startsWith("") ||
    					  platform.startsWith("") ||
    					  platform.startsWith("");

    	isSeparatorlessRoot = platform.indexOf("65") >= 0 ||
    							 platform.startsWith("") ||
    							 (platform.startsWith("") && !isJavaPlatformA);

    	isSeriesFour = platform.startsWith("");

    	// Storage listing also needs the "storage" property in the JAD.
    	hasStorageProperty = platform.startsWith("") &&
			   System.getProperty("com.siemens.OSVersion").equals("56") &&
            (MIDlet1.midlet.getAppProperty("storage") != null);

        if (isSeparatorlessRoot) {
    		pathPrefix = "";
    	} else {
    		pathPrefix = ".";
    	}

        try {
            loadStrings();
    	} catch(Exception e) {
    	}
    }

    public static int alignTo8(int x) {
        if (x % 8 == 0) return (x / 8) * 8;
        return (x / 8 + 1) * 8;
    }

    /**
     * XOR an area in the extended image with the colour 0xff.
     *
     * @param startx beginning x coordinate
     * @param starty beginning y coordinate
     * @param width width of area
     * @param height height of area
     * @param image the image to modify
     */
    public static void invertRegion(int startx, int starty, int width,
            int height, ExtendedImage image) {
        // I can only set a block on byte boundaries. To avoid screwing up
        // the neighbouring pixels I have to get the bounds of the block
        // as a multiple of 8.
        int alignedStart = (startx / 8) * 8;
        int paddedArrayWidth = alignTo8(startx - alignedStart + width);
        int alignedWidth = paddedArrayWidth / 8;
        byte[] pixels = new byte[alignedWidth * height];

        image.getPixelBytes(pixels, alignedStart, starty,
            alignedWidth * 8, height);

        int mask1 = 0xff >> (startx - alignedStart);
        int mask2 = 0xff << (paddedArrayWidth - (width + startx - alignedStart));

        // a single byte column needs both masks at once
        if (alignedWidth == 1) {
            mask1 = mask1 & mask2;
        }

        int offset = 0;
        for (int y = 0; y < height; y++) {
            pixels[offset] ^= mask1;
            offset++;
            for (int x = 2; x < alignedWidth; x++) {
                pixels[offset] ^= 0xffffffff;
                offset++;
            }
            if (alignedWidth > 1) {
                pixels[offset] ^= mask2;
                offset++;
            }
        }

        image.setPixels(pixels, alignedStart, starty,
            alignedWidth * 8, height);
    }

    /**
     * Appends " on" or " off" to a menu label.
     *
     * @param str the label
     * @param isOn selects which suffix is appended
     * @return string with suffix appended
     */
    public static String appendSuffix(String str, boolean isOn) {
    	if (isOn)
    		return str + FileBrowser.strings[FileBrowser.str_ON];
    	else
    		return str + FileBrowser.strings[FileBrowser.str_OFF];
    }

    /**
     * Lists the files and directories under pathPrefix with the Siemens
     * File API.
     *
     * @return true if successful
     */
    private static boolean listDirectory() {
        if (!isJavaPlatformA && !isSeparatorlessRoot) {
    		return false;
    	}

        String[] files;

        try {
        	files = File.list(pathPrefix);
        }  catch (Exception e) {
            if (isSeparatorlessRoot) {
            	pathPrefix = "";
            } else {
            	pathPrefix = ".";
            }
            try {
            	files = File.list(pathPrefix);
            } catch (Exception e2) {
            	try {
                	pathPrefix = ".";
                	// last resort: the fixed storage folder
                	files = File.list("a:\\java\\jam\\ReadManiac\\storage");
            	} catch (Exception e3) {
            		return false;
            	}
            }
        }
        entryCount = 0;
        // true if the root entries are appended after the listing
        boolean atRoot = false;
        if (pathPrefix.equals("") ||
            pathPrefix.equals("")) {
            atRoot = true;
        } else {
            entries[entryCount++] = new String("\\..");
        }
        for (int i = 0; (files != null) && i < files.length; i++) {
            // filenames are kept in upper case
            files[i] = files[i].toUpperCase();
            if (!files[i].endsWith(".IDX") &&
                !files[i].endsWith("") &&
                !files[i].endsWith("")) {
                boolean isDir = false;
                boolean isFile = false;
                try {
                    String fullpath = "";
                    if (usesDotRoot()) {
                    	fullpath = files[i];
                    } else {
                    	fullpath = pathPrefix + files[i];
                    }
                    boolean isRootSeries4 = false;
                    if (isSeriesFour &&
                    	fullpath.startsWith("4:\\")) {
                    	try {
                        	File.list(fullpath + "\\");
                        } catch (Exception e) {
                        	// cannot be listed: not treated as a directory
                        	isRootSeries4 = true;
                        }
                    }

                    if (isRootSeries4 || !File.isDirectory(fullpath)) {
                        if (File.exists(fullpath) >= 0) {
                        	isFile  = true;
                        }
                    } else {
                    	isDir = true;
                    }
                } catch(Exception e) {
                	// to next file
                }
                if (isDir) {
                    entries[entryCount++] = new String("\\" + files[i]);
                } else if (isFile) {
                	entries[entryCount++] = files[i];
                }
            }
            if (entryCount == MAX_ENTRIES) {
            	break;
            }
        }
        if (atRoot && entryCount < MAX_ENTRIES) {
        	entries[entryCount++] = rootEntryName;
        	if (isSeriesFour && entryCount < MAX_ENTRIES) {
        		entries[entryCount++] = secondRootEntryName;
        	}
        }
        return true;
    }

    private static boolean listStorageEntries() {
        if (hasStorageProperty && MIDlet1.fontLoaded) {
            System.gc();

            byte[] pathAndResultBuffer = new byte[4250];

            // Searching for needed data in the storage
            String searchStr;

            if (usesDotRoot()) {
            	searchStr = ((MIDlet1.midlet.getAppProperty("storage"))
            				+ "*.*");
            } else {
            	searchStr = ((MIDlet1.midlet.getAppProperty("storage"))
            				+ pathPrefix + "*.*");
            }

            System.arraycopy(searchStr.getBytes(), 0, pathAndResultBuffer,
    						 432, searchStr.length());

            pathAndResultBuffer[432 + searchStr.length()] = (byte) 0;
            int ret = 0;
            int oldRet = 0;
            int i = 0;
            ret = FontBase.findFiles(EMPTY_BYTES,
            		0, pathAndResultBuffer, pathAndResultBuffer.length);
            oldRet = 432;
            entryCount = 0;
            if (!usesDotRoot()) {
                entries[entryCount++] = new String("\\..");
            }
            while (oldRet < ret &&
            	   (entryCount < MAX_ENTRIES)) {
                for (i = oldRet; pathAndResultBuffer[i] != 0 && i < ret; i++)
                    ;
                entries[entryCount] =
                	new String(pathAndResultBuffer, oldRet, i - oldRet)
                	.toUpperCase();

                // directories come back with a trailing backslash;
                // it is moved to the front, "." and ".." are skipped.
                if (!entries[entryCount].endsWith(".IDX") &&
                    !entries[entryCount].endsWith("") &&
                    !entries[entryCount].endsWith("")) {
                    if (entries[entryCount].endsWith("\\")) {
                        if (entries[entryCount].equals(".\\") ||
                            entries[entryCount].equals("..\\")) {
                            entryCount--;
                        } else {
                            entries[entryCount] = "\\" +
                                entries[entryCount].substring(0, entries[entryCount].length() - 1);
                        }
                    }
                    entryCount++;
                }
                oldRet = i + 1;
            }
            return entryCount != 0;
        } else {
        	return false;
        }
    }

    /**
     * Bubble-sorts the array of filenames, directories first.
     */
    public static void sortEntries() {
        while (true) {
    		boolean swapped = false;
    		for (int i = 0; i < entryCount - 1; i++) {
    			int firstComparisonValue = 0;
    			int secondComparisonValue = 0;
    			if (entries[i].startsWith("\\")) {
    				firstComparisonValue = -100;
    			}
    			if (entries[i + 1].startsWith("\\")) {
                    secondComparisonValue = 100;
    			}
    			if ((entries[i].compareTo(entries[i + 1]) +
    			     firstComparisonValue + secondComparisonValue) > 0) {
                    String tmp = entries[i];
                    entries[i] = entries[i + 1];
                    entries[i + 1] = tmp;
                    swapped = true;
                }
            }
            if (!swapped) break;
        }
    }

    /**
     * Prepares our list of filenames in entries[]. Sorts it.
     */
    public static void refreshFileList() {
        System.gc();

        // Try to list directory entries via File.list(),
        // File.exists() and File.isDirectory().
        if (listDirectory()) {
            sortEntries();
            return;
        }

        // Try to list entries in the storage folder
        if (listStorageEntries()) {
            sortEntries();
            return;
        }

        // fall back to filelist.dat

        // maybe nothing there
        entryCount = 0;
        if (File.exists("filelist.dat") < 0) {
        	return;
        }
        Stream listToRead = null;
        try {
            listToRead = new FileStream("filelist.dat");
        } catch (Exception e) {
            return;
        }
        while (!listToRead.atEnd() && (entryCount < MAX_ENTRIES)) {
            try {
                // skip names of files that no longer exist
                String filename = listToRead.readLine().trim();
                if (File.exists(filename) < 0) {
                	continue;
                }
                entries[entryCount] = new String(filename.toUpperCase());
                entryCount++;
            } catch (Exception e) {
            	listToRead.close();
                return;
            }
    	}
        listToRead.close();
        sortEntries();
    }

    /**
     * Builds the font list. The given renderer is returned when a font
     * cannot be created.
     */
    public static void initFonts(TextRenderer RC) {
        fallbackFont = RC;
        entries = new String[MAX_ENTRIES];
        fontNames = new String[MAX_FONTS];
        fontCodes = new int[MAX_FONTS];

        fontCount = 9;

        int fontHeightSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL).getHeight();
        int fontHeightMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM).getHeight();
        int fontHeightLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_LARGE).getHeight();

        // Entries 0 - 3 are system fonts, 4 - 8 fonts in the JAR,
        // the rest font files.

        System.gc();

        fontNames[0] = new String("" + (fontHeightSmall - 2));
        fontCodes[0] = 5;
        fontNames[1] = new String("" + (fontHeightSmall - 2) + "(Bold)");
        fontCodes[1] = 6;
        fontNames[2] = new String("" + (fontHeightMedium - 2));
        fontCodes[2] = 7;
        fontNames[3] = new String("" + (fontHeightLarge - 2));
        fontCodes[3] = 8;

        // 0 - 4 are fonts built into the JAR, these
        // fonts are rendered via BitmapFont
        for (int i = 0; i <= 4; i++) {
            // fonts in string[] start at 84 in rm.dat
            fontNames[i + 4] = strings[84 + i];
            fontCodes[i + 4] = i;
        }

        // Add the fonts listed in fontlist.dat, if it exists

        Stream list = null;

        try {
            if (File.exists("fontlist.dat") < 0) {
            	throw new Exception();
            }

            list = new FileStream("fontlist.dat");

            while (!list.atEnd() && (fontCount < MAX_FONTS)) {
                String line = list.readLine();
                final String filename = line.trim().toUpperCase();
                if (File.exists(filename) < 0) {
                	continue;
                }
                fontNames[fontCount] = filename;
                fontCodes[fontCount] = BitmapFont.computeHash(fontNames[fontCount]);
                fontCount++;
            }
            list.close();
        } catch (Exception e) {
        }

        // List font files in the folder given by the "fontpath" property
        // in the .jad.
        String fontpath = MIDlet1.midlet.getAppProperty("fontpath");
        if ((fontpath != null && isJavaPlatformA) || isSeparatorlessRoot) {
            String[] files = null;
            try {
                files = File.list(fontpath);
                if (files != null) {
                    for (int i = 0; (i < files.length) &&
                            (fontCount < MAX_FONTS); i++) {
                        files[i] = files[i].toUpperCase();
                        String path = fontpath + files[i];
                        if (path.endsWith("") &&
                                File.exists(path) >= 0) {
                            fontNames[fontCount] = path;
                            fontCodes[fontCount] = BitmapFont.computeHash(path);
                            fontCount++;
                        }
                    }
                }
            } catch(Exception e) {
            }
        }

        // If a storage property exists, read from it.
        if (hasStorageProperty && MIDlet1.fontLoaded) {
            System.gc();
            byte[] pathAndResultBuffer = new byte[1000];

            String searchStr = (MIDlet1.midlet.getAppProperty("storage") + "");
            int ret = 0;
            int oldRet = 0;
            System.arraycopy(searchStr.getBytes(), 0, pathAndResultBuffer,432, searchStr.length());
            pathAndResultBuffer[432 + searchStr.length()] = (byte) 0;
            int i = 0;

            ret = FontBase.findFiles(EMPTY_BYTES,
            		0, pathAndResultBuffer, pathAndResultBuffer.length);
            oldRet = 432;
            while (oldRet < ret &&
            	   (fontCount < MAX_FONTS)) {
                for (i = oldRet; pathAndResultBuffer[i] != 0 && i < ret; i++)
                    ;
                final String path = new String(pathAndResultBuffer, oldRet, i - oldRet).toUpperCase();
                if (path.endsWith("")) {
                    fontNames[fontCount] = path;
                    fontCodes[fontCount] = BitmapFont.computeHash(fontNames[fontCount]);
                    fontCount++;
                }
                oldRet = i + 1;
            }
        }
    }

    /**
     * Creates a renderer for the font at the given list index.
     *
     * @param fontNameIndex entry in fontNames[]
     * @param capitals 1 draws the text in capitals
     * @param encoding the encoding, 0 for the phone's own
     * @return a new renderer, or the fallback font on failure
     */

    public static TextRenderer createFont(int fontNameIndex, byte capitals, byte encoding) {
        try {
            switch (fontCodes[fontNameIndex]) {
            case 5:
            	// small plain
            	return new FontRenderer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, capitals, encoding,
            			ReaderCanvas.optionInverted);
            case 6:
            	// small bold
            	return new FontRenderer(Font.STYLE_BOLD, Font.SIZE_SMALL, 6, capitals, encoding,
            			ReaderCanvas.optionInverted);
            case 7:
            	// medium plain
            	return new FontRenderer(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, capitals, encoding,
            			ReaderCanvas.optionInverted);
            case 8:
            	// large plain
            	return new FontRenderer(Font.STYLE_PLAIN, Font.SIZE_LARGE, 8, capitals, encoding,
            			ReaderCanvas.optionInverted);
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                // index is 0..4, strings[84] ~ strings[88]
                // in rm.dat
                TextRenderer tf = new BitmapFont("resource:res/" + strings[84 + fontCodes[fontNameIndex]] + "",
                		capitals, encoding, ReaderCanvas.optionInverted);
                tf.fontCode = fontCodes[fontNameIndex];
                return tf;
            }
        	default:
        		return new BitmapFont(fontNames[fontNameIndex], capitals, encoding,
        				ReaderCanvas.optionInverted);
            }
           } catch (Exception e) {
               return fallbackFont;
        }
    }

    public static int indexOfFont(int ID) {
    	for (int i = 0; i < fontCount; i++) {
            if (fontCodes[i] == ID) return i;
        }
    	return -1;
    }

    public static String idxFileName(String fontpath) {
        int idx = fontpath.lastIndexOf('.');
        // no extension: keep the whole name
        if (idx < 0) {
        	idx = fontpath.length();
        }
        if (!fontpath.startsWith("resource:res/")) {
            return fontpath.substring(0, idx) + ".idx";
        } else {
            // magic number is length of "resource:res/"
            return fontpath.substring(13, idx) + ".idx";
        }
    }

    public static void setLight(boolean enableLight) {
        if (enableLight) {
        	Light.setLightOn();
        } else {
        	Light.setLightOff();
        }
    }

    /**
     * Puts a new file in our file list
     */
    public static void addFile(String fullpath) {
    	fileListChanged = false;
    	if (fullpath.startsWith("resource:")) {
    		return;
    	}
    	String filename = fullpath.toUpperCase();
    	for (int i = 0; i < entryCount; i++) {
            if (entries[i].toUpperCase().equals(filename)) {
            	return;
            }
        }
        if (entryCount < MAX_ENTRIES) {
        	entries[entryCount] = filename;
        	entryCount++;
        }
        // rewrite filelist.dat from scratch
        Stream filelist = null;

        try {
            File.delete("filelist.dat");
        } catch (Exception e) {
        }
        try {
            filelist = new FileStream("filelist.dat");
        } catch (Exception e) {
            return;
        }
        // rewrite the whole document
        for (int i = 0; i < entryCount; i++) {
            try {
                filelist.writeLine(entries[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        filelist.close();
    }

    /**
     * Returns a string containing the current time in the format
     * "hour:minutes:seconds". The parts are separated by strings[11].
     *
     * @return a string with the time stamp
     */
    public static String timeStamp() {
        Calendar calendar = Calendar.getInstance();
        int seconds = calendar.get(Calendar.SECOND);
        int minutes = calendar.get(Calendar.MINUTE);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);

        String hoursStr = hours + "";
        String minutesStr = minutes + "";
        String secondsStr = seconds + "";

        if (minutes < 10 && seconds < 10) {
            // 3:03:03, 19:03:09
            return hoursStr + strings[str_COLON] + "0" + minutesStr + strings[str_COLON] + "0" + secondsStr;
        } else if (minutes < 10) {
            // 3:03:10
            return hoursStr + strings[str_COLON] + "0" + minutesStr + strings[str_COLON] + secondsStr;
        } else if (seconds < 10) {
            // 3:30:03
            return hoursStr + strings[str_COLON] + minutesStr + strings[str_COLON] + "0" + secondsStr;
        } else {
            // 10:10:10
            return hoursStr + strings[str_COLON] + minutesStr + strings[str_COLON] + secondsStr;
        }
    }

    private static final int str_ON = 9;
    private static final int str_COLON = 11;
    private static final int str_OFF = 10;

    public static final void loadStrings() throws Exception {
        System.gc();
        strings = new String[STRING_COUNT];

        DataInputStream rm = Connector.openDataInputStream("resource:res/rm.dat");
    	byte[] C = new byte[100];

        for (int i = 0; i < STRING_COUNT; i++) {
        	// first the length byte, then the string
        	rm.read(C, 0, 1);
        	int len = C[0];
        	rm.readFully(C, 0, len);
        	strings[i] = new String(C, 0, len);
        }

        rm.close();
    }

    public static boolean usesDotRoot() {
        return pathPrefix.equals(".");
    }

	/**
	 *  Splits the text at its last '!' into the two input fields.
	 */

    public static void splitAndSetFields(String filename) {
        final int index = filename.lastIndexOf('!');
    	if (index >= 1 && index  <= filename.length() -  1) {
    		ReaderCanvas.inputField.setString(filename.substring(0, index));
    		ReaderCanvas.inputExtraField.setString(filename.substring(index + 1,  filename.length()));
    	} else {
    	    ReaderCanvas.inputField.setString(filename);
    		ReaderCanvas.inputExtraField.setString("0");
    	}
    }

    /**
     *  Creates a modal textbox.
     *  @param title displayed title
     *  @param format input format
     *  @param text initial text of the input field
     *  @param target the form (FORM_*)
     */
    public static void showTextForm(String title, int format,
            String text, byte target) {
        // Try to clean up before the dialog:
        System.gc();
        Form dialog = new Form(MIDlet1.textDecoder.decode(0, (byte) 0, title.getBytes(), 0, title.length(), false));
        ReaderCanvas.inputField = new TextField("", "", 100, format);
        dialog.append(ReaderCanvas.inputField);
        dialog.addCommand(new Command(strings[64], Command.OK, 1));
        dialog.addCommand(new Command(strings[65], Command.CANCEL, 2));
        if (target == FileBrowser.FORM_DOWNLOAD) {
            // a second, numeric field
        	ReaderCanvas.inputExtraField = new TextField(
        			MIDlet1.textDecoder.decode(0, (byte) 0,
        					strings[101].getBytes(),
        					0,
        					strings[101].length(),
        					false), "0", 100, TextField.NUMERIC);

        	dialog.append(ReaderCanvas.inputExtraField);
        	// one menu item per entry found by the screen
        	String[] entries = new String[10];
       	    int count = MIDlet1.screen.findUrls(entries);
       	    for (int i = 0; i < count; i++) {
       	        dialog.addCommand(new Command(entries[i], Command.ITEM, 3));
       	    }
       	    if (count > 0) {
       	    	splitAndSetFields(entries[0]);
       	    }
        } else if (target != FileBrowser.FORM_DOWNLOAD) {
        	try {
        	    ReaderCanvas.inputField.setString(text);
        	} catch (Exception e) {
        		ReaderCanvas.inputField.setString("");
        	}
        }

        ReaderCanvas.inputTarget = target;

        dialog.setCommandListener(MIDlet1.screen);
        Display.getDisplay(MIDlet1.midlet).setCurrent(dialog);
    }

    /**
     * Returns the text colour for the current mode: 255 in inverted mode,
     * 0 otherwise.
     *
     * @return colour value
     */

    public static int colorForMode() {
        if (ReaderCanvas.optionInverted) {
        	return 255;
        } else {
        	return 0;
        }
    }

    public static int invertedColor() {
        if (ReaderCanvas.optionInverted) {
        	return 0;
        } else {
        	return 255;
        }
    }

    /**
     * Builds the status bar's row of the display menu.
     */
    public static String statusLabel() {
        if (ReaderCanvas.statusPosition == FileBrowser.STATUS_TOP) {
        	return strings[45] + strings[92];
        } else if (ReaderCanvas.statusPosition == FileBrowser.STATUS_BOTTOM) {
        	return strings[45] + strings[93];
        } else {
        	return strings[45] + strings[str_OFF];
        }
    }
    /**
     * Returns the given byte as a value between 0 and 255.
     *
     * @param i a raw byte value
     * @return the byte as an unsigned int
     */
    static int toUnsigned(byte i) {
    	if (i >= 0) {
    	    return i;
    	} else {
    		return 256 + i;
    	}
    }

    public static void deleteFileIfExists(String path) {
        try {
            if (File.exists(path) >= 0) {
            	File.delete(path);
            }
        } catch (Exception e) {
        }
    }
}
