import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.io.File;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageReader implements Runnable
{
	public final int progressLength = 70;
	public final int rewindSize = 128;  // bytes to back up when resuming an interrupted download
	public final int slotCount = 4;
	private final int readChunk = 1024;
	private final int bufferSize = 1024;

	public final int idleState    = 0;
	private final int stepForward = 1;
	private final int stepBackward = 2;
	private final int stepLoadUrl = 3;
	private final int stepSearch = 4;

	private final String newline = "\r\n";
	private final String separator = "------------------------" + newline + newline;

	public int[] slotPage = new int[slotCount];
	public int[] slotPosition = new int[slotCount];
	public Image[] slotImage = new Image[slotCount];
	public ExtendedImage[] slotExtImage = new ExtendedImage[slotCount];
	public Graphics[] slotGraphics = new Graphics[slotCount];
	public int slotIndex = 0;
	public int progress;
	public int chunksRead;
	public boolean hasMore;
	public int searchOffset;
	public String searchText;
	public TextRenderer textSource;
	public static int linesPerScreen;

	private boolean cancelRequested;
	private boolean finished;
	public int state;
	public String url;
	public int targetPage;
	private Stream outputSink = null;
	private boolean[] breakChars = new boolean[256];
	private int hyphenWidth;
	private Thread worker;
	private int lastBreak;

	/**
	 * Creates four offscreen pages and starts the worker thread, which stays idle until a request
	 * sets its state.
	 */
	public PageReader (Stream outputSink, TextRenderer textSource, int screenWidth, int screenHeight)
	{
		System.gc();
		cancelRequested = false;
		finished = false;
		state = idleState;
		url = null;
		this.outputSink = null;
		searchOffset = 0;
		searchText = null;
		for (int i = 0; i < slotCount; i++)
		{
			slotImage[i] = Image.createImage(FileBrowser.alignTo8(screenWidth), screenHeight);
			slotExtImage[i] = new ExtendedImage(this.slotImage[i]);
			slotGraphics[i] = slotImage[i].getGraphics();
		}
		resetSlots();
		setSource(textSource);
		worker = new Thread(this);
		worker.start();
	}

	private void resetSlots ()
	{
		for (int i = 0; i < slotCount; i++)
		{
			// -1 in both arrays marks an empty slot.
			slotPage[i] = -1;  // No image in slot
			slotPosition[i] = -1;
		}
	}

	/**
	 * A null source keeps the current one. Bytes listed in strings[98] become break characters,
	 * and those at 0x80 and above are mapped through the case table first.
	 */
	public void setSource (TextRenderer textSource)
	{
		if (textSource != null)
			this.textSource = textSource;
		hyphenWidth = this.textSource.measureChar((byte) '-');
		int i;
		for (i = 0; i < 256; i++)
			breakChars[i] = false;
		byte[] transMap = null;
		if (this.textSource.encoding > 0)
			transMap = TextDecoder.byteTables[this.textSource.encoding - 1];
		int breakCharCount = FileBrowser.strings[98].length();
		for (i = 0; i < breakCharCount; i++)
		{
			char item = FileBrowser.strings[98].charAt(i);
			if (item >= 0x80 && transMap != null)
				breakChars[FileBrowser.toUnsigned(transMap[item - 0x80])] = true;
			else
				breakChars[item] = true;
		}
		// Recalculate how many lines will fit
		int lineHeight = ReaderCanvas.screenHeight + 1 + ReaderCanvas.lineSpacing;
		if (ReaderCanvas.statusPosition != 0)
			lineHeight -= 8;
		if (ReaderCanvas.optionTopMargin)
			lineHeight -= 1;
		// Example: screen height 80, line spacing 0 and a status bar give 73 pixels; 10-pixel
		// lines fit 7.
		linesPerScreen = lineHeight / (this.textSource.lineHeight + ReaderCanvas.lineSpacing);
		// A source change invalidates every rendered slot.
		resetSlots();
	}

	public void releaseSource()
	{
		textSource = null;
		System.gc();
	}

	public boolean scrollForward (int newTargetPage)
	{
		boolean success = true;
		// A repeat request for the page already being rendered returns at once, without cancelling
		// it.
		if (state == stepForward && targetPage == newTargetPage)
			return true;
		waitIdle();
		// -2 as the position leaves the page number to decide. A hit selects the cached slot and
		// starts nothing.
		if (findSlot(newTargetPage, -2))
			success = false;
		else
		{
			// The slots form a ring of four: forward advances the index, wrapping 3 to 0.
			if (++slotIndex == slotCount)
				slotIndex = 0;
			targetPage = newTargetPage;
			cancelRequested = false;
			state = stepForward;
			worker.setPriority(Thread.MAX_PRIORITY);
		}
		return success;
	}

	public boolean scrollBackward (int newTargetPage)
	{
		boolean success = true;
		if (state == stepBackward && targetPage == newTargetPage)
			return true;
		waitIdle();
		// Backward lookup matches a slot whose end position equals the requested end. A hit
		// selects that slot and starts nothing, so false means the page is already rendered.
		if (findSlot(-2, newTargetPage))
			success = false;
		else
		{
			if (--slotIndex < 0)
				slotIndex = slotCount - 1;
			targetPage = newTargetPage;
			cancelRequested = false;
			state = stepBackward;
			worker.setPriority(Thread.MAX_PRIORITY);
		}
		return success;
	}

	public void startDownload (String url, Stream outputSink)
	{
		waitIdle();
		progress = 0;
		chunksRead = 0;
		hasMore = true;
		this.url = url;
		this.outputSink = outputSink;
		cancelRequested = false;
		state = stepLoadUrl;
		worker.setPriority(Thread.MAX_PRIORITY);
	}

	public void startSearch (String searchText, int offset)
	{
		waitIdle();
		progress = 0;
		searchOffset = offset;
		this.searchText = searchText;
		cancelRequested = false;
		state = stepSearch;
		worker.setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Cancels the running job and blocks the caller, polling every 50 ms until the worker is idle.
	 * Callers clear cancelRequested before setting a new state.
	 */
	public void waitIdle ()
	{
		cancelRequested = true;
		try
		{
			while (state != idleState)
			{
				Thread.currentThread().sleep(50);
			}
		}
		catch (Exception e)
		{
		}
	}

	public void cancel ()
	{
		cancelRequested = true;
	}

	/**
	 * An empty document counts as 100 percent; position 250 of 1000 gives 25.
	 */
	private int percentOf (int position) throws Exception
	{
		synchronized (ReaderCanvas.currentDocument)
		{
			if (ReaderCanvas.currentDocument.length > 0)
				return position * 100 / ReaderCanvas.currentDocument.length;
			else
				return 100;
		}
	}

	// Insert extra spaces between words until the line fills pixelsBudget; returns the number of spaces added
	private int justifyLine (byte[] lineData, int lineEndIdx, int dataLength, int pixelsBudget, int spaceWidth)
	{
		int extraSpaces = 0;
		int stall = 0;
		int lineWidth = textSource.measureBytes(lineData, lineEndIdx);
		while (lineEndIdx > 0 && lineData[lineEndIdx - 1] == ' ')
		{
			lineEndIdx--;
			lineWidth -= spaceWidth;
		}
		int lineStartIdx = 0;
		while (lineStartIdx < lineEndIdx && lineData[lineStartIdx] == ' ')
			lineStartIdx++;
		int spacePtr = lineStartIdx;
		// Stops at 95 bytes so the one-byte shifts stay within the 100-byte line buffer. Each
		// insertion adds spaceWidth: width 88, space 4, budget 100 gives three spaces.
		while (lineWidth + spaceWidth <= pixelsBudget && dataLength < 95)
		{
			while (spacePtr < lineEndIdx && lineData[spacePtr] != ' ')
				spacePtr++;
			if (spacePtr == lineEndIdx)
			{  // No more spaces
				// stall is never reset, so the third search that runs off the line end ends the
				// loop, as on a line without inner spaces.
				stall++;
				if (stall == 3)
					break;
				else
					spacePtr = lineStartIdx;
				continue;
			}
			// Shift the rest of the buffer one byte to the right at spacePtr
			int copySize = dataLength - spacePtr + 1;
			if (copySize > 0)
				System.arraycopy(lineData, spacePtr, lineData, spacePtr + 1, copySize);
			// Update all offset variables that were beyond spacePtr
			lineEndIdx++;
			dataLength++;
			extraSpaces++;
			// Inserting at or before the saved break shifts it one byte right.
			if (spacePtr <= lastBreak)
				lastBreak++;
			while (spacePtr < lineEndIdx && lineData[spacePtr] == ' ')
				spacePtr++;
			if (spacePtr >= lineEndIdx)
				spacePtr = lineStartIdx;
			lineWidth += spaceWidth;
		}
		return extraSpaces;
	}

	// Removes "&nbsp;" sequences from the buffer; returns the new length
	private int stripEntities (byte[] tagBuf, int tagLength)
	{
		int len = tagLength;
		int i = 0;
		// The last 8 bytes are never examined, which is why the download keeps a 10-byte tail
		// between writes.
		while (i < len - 8)
		{
			if (tagBuf[i] == '&' && tagBuf[i+1] == 'n' && tagBuf[i+2] == 'b' && tagBuf[i+3] == 's' &&
				tagBuf[i+4] == 'p' && tagBuf[i+5] == ';') {
				len -= 6;
				// i is not advanced, so back-to-back entities are all removed.
				System.arraycopy(tagBuf, i + 6, tagBuf, i, len - i);  // Move to the left of the current position
			}
			else
				i++;
		}
		return len;
	}

	public void run ()
	{
		byte[] lineBuf = new byte[100];  // Line buffer, filled in reading direction
		boolean minusOverread = false;  // the current break position is a hyphenation point
		boolean minusLast = false;      // previous value of minusOverread, to put it back after an experiment
		try
		{
			while (!finished)
			{
				switch (state)
				{
					case idleState:
						break;

					case stepForward:
					case stepBackward:
					{
						// Clamping to the length renders the EOF page when scrolling past the end.
						if (targetPage >= ReaderCanvas.currentDocument.length)
							// To see a "EOF" marker when scrolling past the end of the document
							targetPage = ReaderCanvas.currentDocument.length;
						ReaderCanvas.currentDocument.seek(targetPage);
						int i;
						int lineCount = 0;     // start at first line
						int bufPos = 0;        // start new line at beginning
						lastBreak = 0;         // position in lineBuf
						int minusTemp = 0;     // previous break position, to put it back after an experiment
						int lineWidth = 0;     // in pixels
						int spaceWidth = textSource.measureChar((byte) ' ');
						// A negative width is replaced by 1 so justifyLine always makes progress.
						if (spaceWidth < 0)
							spaceWidth = 1;
						// Horizontal space for the scrollbar at the right screen edge
						int marginWidth;
						if (ReaderCanvas.optionScrollBar)
							marginWidth = 3;
						else
							marginWidth = 0;
						int leftOffset;  // in pixels
						if (ReaderCanvas.optionLeftMargin)
							leftOffset = 1;
						else
							leftOffset = 0;
						int topOffset;  // in pixels
						if (ReaderCanvas.optionTopMargin)
							topOffset = 1;
						else
							topOffset = 0;
						if (ReaderCanvas.statusPosition == 1)
							topOffset += 8;
						int prevCntSpace = 0;  // state of line end to space conversion
						boolean spaceSeen = false;  // a space was just added to the line
						boolean formFeed = false;
						boolean readFailed = false;  // Typically end of document reached
						boolean crBlocked = false;  // We currently got \r from \n - don't translate another \n to \r
						boolean reading = state == stepForward;  // Reading direction = forward?
						boolean wordContinuation = false;
						slotExtImage[slotIndex].clear((byte) FileBrowser.colorForMode());
						slotGraphics[slotIndex].setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
						// Only forward rendering at the very end shows the EOF marker.
						if (ReaderCanvas.currentDocument.length == targetPage && state == stepForward)
						{ // Special case - viewport after bottom end of document
							textSource.drawText(slotGraphics[slotIndex], 0, 0, "EOF");
						}
						else
						{ // Normal page somewhere in the document
							// The page ends when it is full, on cancel, on a form feed, or when no
							// byte can be read.
							while (lineCount < linesPerScreen && !cancelRequested && !formFeed && !readFailed)
							{
								if (reading)
								{ // Moving forward through the document
									if (wordContinuation)
									{
										lineBuf[bufPos] = ' ';
										bufPos++;
										wordContinuation = false;
										lineWidth += textSource.measureChar((byte) ' ');
									}
									readFailed = !ReaderCanvas.currentDocument.readByteInto(lineBuf, bufPos);
								}
								else	// moving backward through the document
									readFailed = !ReaderCanvas.currentDocument.readBackByte(lineBuf, bufPos);
								if (readFailed)
									continue;
								boolean lineEnd = false;  // this character is dropped
								boolean wasRealCr = true;
								// A hyphen at the end of a line joins the word with the next line
								if (ReaderCanvas.optionJoinHyphens && lineBuf[bufPos] == '\r' && bufPos >= 1 && lineBuf[bufPos-1] == '-')
								{
									bufPos--;
									lineBuf[bufPos] = '\n';
									crBlocked = true;  // the line feed of a CR LF pair does not break the joined word
									if (!ReaderCanvas.optionHyphenate)
									{
										lastBreak = minusTemp;
										minusOverread = minusLast;
									}
									else
									{
										minusTemp = lastBreak;
										minusLast = minusOverread;
										lastBreak = bufPos;
										minusOverread = true;
									}
								}
								else if (lineBuf[bufPos] == '\n' && !crBlocked)
								{
									lineBuf[bufPos] = '\r';  // first lineFeed
									wasRealCr = false;
								}
								if (lineBuf[bufPos] == '\n')
									lineEnd = true;
								else if (lineBuf[bufPos] == '\f')
								{
									formFeed = true;
									lineBuf[bufPos] = '\r';
								}
								else if (lineBuf[bufPos] == '\t')
								{
									lineBuf[bufPos] = ' ';
									prevCntSpace = 0;
								}
								else if (lineBuf[bufPos] == '\r')
								{
									crBlocked = wasRealCr;
									// The check on the byte before the dot excludes digits, '.'
									// and '/', so numbers like 3.5 keep flowing. The line still
									// breaks, and a space opens the next line.
									if (ReaderCanvas.optionSentences && bufPos > 1 && lineBuf[bufPos - 1] == '.' &&
											(lineBuf[bufPos - 2] < '.' || lineBuf[bufPos - 2] > '9'))  // No dot within a number
									{
										wordContinuation = true;
										lineEnd = false;
									}
									else if (ReaderCanvas.optionJoinLines)
									{
										if (prevCntSpace == 0)
										{
											lineBuf[bufPos] = ' ';
											prevCntSpace = 1;
										}
										else if (prevCntSpace == 1)
										{
											prevCntSpace = 2;
											if (ReaderCanvas.optionSentences)
												wordContinuation = true;
										}
										else
											lineEnd = true;
									}
									else if (ReaderCanvas.optionSentences)
										wordContinuation = true;
								}
								else
								{
									if (lineBuf[bufPos] != ' ')
										prevCntSpace = 0;
									crBlocked = false;
								}
								// A space after the end of a sentence ends the line
								if (ReaderCanvas.optionSentences && lineBuf[bufPos] == ' ' && bufPos > 1
										&& lineBuf[bufPos-1] == '.' && (lineBuf[bufPos-2] < '.' || lineBuf[bufPos-2] > '9'))
								{
									lineBuf[bufPos] = '\r';
									wordContinuation = true;
									lineEnd = false;
								}
								if (!lineEnd)
								{
									// With "one space" a run of spaces keeps only the first, and a
									// line never starts with a space.
									if (ReaderCanvas.optionOneSpace && lineBuf[bufPos] == ' ')
									{
										if (bufPos == 0)  // Don't start a line with a space
											lineEnd = true;
										else if (spaceSeen)
											lineEnd = true;
										else
											spaceSeen = true;
									}
									else
										spaceSeen = false;
								}
								if (!lineEnd)
								{
									// Possible hyphenation point after a break character
									if (ReaderCanvas.optionHyphenate && bufPos > 1 && breakChars[FileBrowser.toUnsigned(lineBuf[bufPos - 1])]
											&& lineBuf[bufPos - 2] != ' ' && lineWidth < ReaderCanvas.screenWidth - marginWidth - hyphenWidth - leftOffset)
									{
										minusTemp = lastBreak;
										minusLast = minusOverread;
										lastBreak = bufPos;
										minusOverread = true;
									}
									if (lineBuf[bufPos] == ' ' || lineBuf[bufPos] == '\r' ||
											!reading && (lineBuf[bufPos] == '.' || lineBuf[bufPos] == ',' || lineBuf[bufPos] == '-' || lineBuf[bufPos] == '?'))
									{ // Break position
										minusTemp = lastBreak;
										minusLast = minusOverread;
										lastBreak = bufPos;
										minusOverread = false;
									}
									lineWidth += textSource.measureChar(lineBuf[bufPos]);
									// Breaking above 95 keeps lineBuf (100 bytes) from
									// overflowing, including the bytes justifyLine may insert.
									if (bufPos > 95 || lineWidth > ReaderCanvas.screenWidth - marginWidth - leftOffset ||
											lineBuf[bufPos] == '\r')
									{ // This last character breaks the line
										// Without an earlier break position the line is cut hard
										// at the current byte.
										if (lastBreak > 0)
											i = lastBreak;
										else
										{
											i = bufPos;
											lastBreak = i;
										}
										if (reading)
										{
											if (lastBreak > 0 && minusOverread)
											{  // Break at a hyphenation point - draw with a dash
												// The byte at the break is swapped for a dash only
												// while drawing and restored afterwards.
												byte savedByte = lineBuf[i];
												lineBuf[i] = '-';
												if (ReaderCanvas.optionJustify && !wordContinuation)
												{
													int rest = justifyLine(lineBuf, i + 1, bufPos, ReaderCanvas.screenWidth - marginWidth - leftOffset, spaceWidth);
													i += rest;
													bufPos += rest;
												}
												textSource.drawBytes(slotGraphics[slotIndex], leftOffset, (lineCount) * (textSource.lineHeight + ReaderCanvas.lineSpacing) + topOffset, lineBuf, 0, i + 1, false);  // now with the minus
												lineBuf[i] = savedByte;  // restore the old char
											}
											else
											{
												if (ReaderCanvas.optionJustify && !wordContinuation)
												{
													int rest = justifyLine(lineBuf, i, bufPos, ReaderCanvas.screenWidth - marginWidth - leftOffset, spaceWidth);
													i += rest;
													bufPos += rest;
												}
												textSource.drawBytes(slotGraphics[slotIndex], leftOffset, (lineCount) * (textSource.lineHeight + ReaderCanvas.lineSpacing) + topOffset, lineBuf, 0, i, false);
											}
										}
										else
										{  // backward
											if (lastBreak > 0 && minusOverread)
											{
												textSource.drawBytes(slotGraphics[slotIndex], leftOffset, (linesPerScreen - lineCount - 1) * (textSource.lineHeight + ReaderCanvas.lineSpacing) + topOffset, lineBuf, 0, i + 1, true);
												lineBuf[i] = '-';
											}
											else
											{
												// A trailing space before the break is not drawn.
												if (i > 0 && lineBuf[i-1] == ' ')
													i--;
												textSource.drawBytes(slotGraphics[slotIndex], leftOffset, (linesPerScreen - lineCount - 1) * (textSource.lineHeight + ReaderCanvas.lineSpacing) + topOffset, lineBuf, 0, i, true);
											}
										}
										// A space or '\r' at the break is not carried into the
										// next line.
										if (lineBuf[lastBreak] == ' ' || lineBuf[lastBreak] == '\r')
											lastBreak++;
										// Bytes from the break up to and including the current one
										// are carried to the next line; with bufPos 40 and
										// lastBreak 31 that is 10 bytes moved to the front.
										bufPos = bufPos + 1 - lastBreak;  // number of valid chars
										if (bufPos > 0)
											System.arraycopy(lineBuf, lastBreak, lineBuf, 0, bufPos);  // move characters after break to start of buffer
										lineCount++;
										// The carried bytes already occupy part of the new line's
										// width.
										lineWidth = textSource.measureBytes(lineBuf, bufPos);
										lastBreak = 0;
										minusTemp = 0;
										spaceSeen = false;
									}
									else
									{
										if (reading && (lineBuf[bufPos] == '.' || lineBuf[bufPos] == ',' || lineBuf[bufPos] == '-' || lineBuf[bufPos] == '?'))
										{ // Break after the punctuation mark
											minusTemp = lastBreak;
											minusLast = minusOverread;
											lastBreak = bufPos + 1;
											minusOverread = false;
										}
										bufPos++;
									}
								}
							}
						}
						if (!cancelRequested)
						{
							// A short page, such as at the document end, still shows its last
							// partial line.
							if (lineCount < linesPerScreen && !formFeed)  // lines didnt fill page
							{
								if (reading)
									i = lineCount;
								else
									i = linesPerScreen - lineCount - 1;
								textSource.drawBytes(slotGraphics[slotIndex], leftOffset, i * (textSource.lineHeight + ReaderCanvas.lineSpacing) + topOffset, lineBuf, 0, bufPos, !reading);
							}
							else
							{  // Unshown bytes of lineBuf belong to the next page
								// A full page leaves bufPos bytes read but not drawn, so the
								// document is moved back over them. At position 5000 with 7
								// carried bytes the next page starts at 4993.
								if (reading)
									ReaderCanvas.currentDocument.seek(ReaderCanvas.currentDocument.position - bufPos);
								else
									ReaderCanvas.currentDocument.seek(ReaderCanvas.currentDocument.position + bufPos);
							}
							// Scrollbar on the right border
							if (ReaderCanvas.optionScrollBar)
							{
								Graphics graphic = slotGraphics[slotIndex];
								graphic.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
								graphic.setGrayScale(FileBrowser.colorForMode());
								int height = ReaderCanvas.screenHeight;
								if (ReaderCanvas.statusPosition != 0)
									height -= 8;
								int yOffset = 0;
								if (ReaderCanvas.statusPosition == 1)
									yOffset = 8;
								// Dotted track
								graphic.setStrokeStyle(Graphics.DOTTED);
								graphic.drawLine(ReaderCanvas.screenWidth - 1, 0 + yOffset, ReaderCanvas.screenWidth - 1, height - 1 + yOffset);
								graphic.drawLine(ReaderCanvas.screenWidth - 2, 1 + yOffset, ReaderCanvas.screenWidth - 2, height - 1 - 1 + yOffset);
								// 5px solid marker at the current position
								int markerHeight = 5;
								int percentage = percentOf(targetPage);
								int itemLength = markerHeight;
								int space = height - itemLength;
								// height 120 leaves 115 pixels of travel; 50 percent puts the
								// marker at 57 plus yOffset.
								int markerPosition = (percentage * (space) / 100) + yOffset;
								graphic.setStrokeStyle(Graphics.SOLID);
								graphic.drawLine(ReaderCanvas.screenWidth - 1, markerPosition,
										ReaderCanvas.screenWidth - 1, markerPosition + itemLength);
								graphic.drawLine(ReaderCanvas.screenWidth - 2, markerPosition,
										ReaderCanvas.screenWidth - 2, markerPosition + itemLength);
								// Ends of the track
								graphic.drawLine(ReaderCanvas.screenWidth - 2, 0 + yOffset,
										ReaderCanvas.screenWidth, 0 + yOffset);
								graphic.drawLine(ReaderCanvas.screenWidth - 2, height - 1 + yOffset,
										ReaderCanvas.screenWidth, height - 1 + yOffset);
								// Gaps around the marker in the inverted color
								graphic.setGrayScale(FileBrowser.invertedColor());
								if (markerPosition >= 2)
									graphic.drawLine(ReaderCanvas.screenWidth - 2, markerPosition - 1,
											ReaderCanvas.screenWidth, markerPosition - 1);
								if (markerPosition + itemLength <= height - 2)
									graphic.drawLine(ReaderCanvas.screenWidth - 2, markerPosition + itemLength + 1,
											ReaderCanvas.screenWidth, markerPosition + itemLength + 1);
							}
							// Only record the page in the slot if not cancelled
							if (reading)
							{
								slotPage[slotIndex] = targetPage;
								slotPosition[slotIndex] = ReaderCanvas.currentDocument.position;
							}
							else
							{
								slotPosition[slotIndex] = targetPage;
								slotPage[slotIndex] = ReaderCanvas.currentDocument.position;
							}
						}
						else
						{  // Worker thread interrupted
							// Invalidate both the page number and the file position
							slotPage[slotIndex] = -1;
							slotPosition[slotIndex] = -1;
						}
						// Reading back to position 0 re-renders that page forward from 0 so it is
						// laid out from the top. The continue skips going idle.
						if (state == stepBackward && slotPage[slotIndex] == 0)
						{  // Reached the beginning - render the first page forward instead
							state = stepForward;
							targetPage = 0;
							continue;
						}
						state = idleState;
						continue;
					}

					case stepLoadUrl:
					{
						HttpConnection http = null;  // Connection to the server
						DataInputStream result = null;  // Content from the server
						int statusOffset = 0;  // sink position before the separator, where the final status is written
						boolean noSpace = false;
						int startPos = 0;
						if (!url.toUpperCase().startsWith("HTTP://"))
							url = "http://" + url;
						// A trailing "!n" gives a start offset. The suffix is removed even when n
						// does not parse, and the start then stays 0.
						int delimiterPos = url.lastIndexOf('!');  // start position separator
						if (delimiterPos >= 1 && delimiterPos <= url.length() - 1)
						{
							try
							{
								startPos = Integer.valueOf(url.substring(delimiterPos + 1, url.length()));
							}
							catch (Exception e)
							{
							}
							url = url.substring(0, delimiterPos);
						}
						int pos = 0;
						try
						{
							outputSink.writeLine(FileBrowser.strings[71] + url + "!" + startPos + newline + newline);
							http = (HttpConnection) Connector.open(url);
							if (startPos > 0)
								http.setRequestProperty("Range", "bytes=" + startPos + "-");
							result = http.openDataInputStream();
							if (startPos > 0)
							{
								String answer = http.getHeaderField("Content-Range");
								if (answer != null)
								{
									try
									{
										// For "bytes 500-999/2000" this yields 500. If the header
										// is missing, pos stays 0 and bytes before startPos are
										// skipped locally.
										pos = Integer.parseInt(answer.substring(6, answer.indexOf("-")));
									}
									catch (Exception e)
									{
									}
								}
							}
							int total = (int) http.getLength();
							boolean lengthKnown = true;
							// With an unknown length, 100000 only sets the progress cycle.
							// Progress is then negative, e.g. pos 150000 gives -35.
							if (total <= 0)
							{
								lengthKnown = false;
								total = 100000;
							}
							else
								total += pos;  // a ranged answer's length counts from pos
							if (lengthKnown)
								outputSink.writeLine(FileBrowser.strings[72] + total + FileBrowser.strings[73] + newline + newline);
							if (startPos > 0)
								outputSink.writeLine(FileBrowser.strings[100] + startPos + newline + newline);
							// The separator written here is later overwritten with the final
							// status by seeking back.
							statusOffset = outputSink.position;
							outputSink.writeLine(separator);
							byte[] tmp = new byte[readChunk];
							byte[] tmpbuf = new byte[2048];
							boolean stripTag = false;  // inside an HTML tag
							int textLength = 0;
							int cntRead;
							do
							{
								int chunk;
								if (lengthKnown)
								{
									chunk = total - pos;  // how much is left?
									if (chunk > readChunk)
										chunk = readChunk;
								}
								else
								{
									chunk = result.available();
									if (chunk < 1)
										chunk = 1;
									if (chunk > readChunk)
										chunk = readChunk;
								}
								// Stops once less than 2048 bytes of file space remain.
								noSpace = File.spaceAvailable() < 2048;
								if (noSpace || cancelRequested)
								{
									int len = stripEntities(tmpbuf, textLength);
									if (len > 0)
										outputSink.write(tmpbuf, 0, len);
									// Throwing routes a stop for low space or a cancel into the
									// catch, which writes the resume link.
									throw new Exception("ls");  // to finish reading
								}
								cntRead = result.read(tmp, 0, chunk);
								if (cntRead > 0)
								{
									for (int i = 0; i < cntRead; i++)
										if (pos + i >= startPos)
										{  // skip bytes before the start position
											if (tmp[i] == '<')
												stripTag = true;
											if (tmp[i] != '>' && !stripTag)
												tmpbuf[textLength++] = tmp[i];
											if (tmp[i] == '>')
											{  // a tag is replaced by a space
												stripTag = false;
												tmpbuf[textLength++] = ' ';
											}
											// Each input byte adds at most one output byte, so
											// flushing at 2038 stays inside the 2048-byte buffer.
											if (textLength >= 2038)
											{  // keep the last bytes so "&nbsp;" is not split between writes
												textLength = stripEntities(tmpbuf, textLength);
												if (textLength > 10)
												{
													outputSink.write(tmpbuf, 0, textLength - 10);
													System.arraycopy(tmpbuf, textLength - 10, tmpbuf, 0, 10);
													textLength = 10;
												}
											}
										}
									pos += cntRead;
								}
								// Stays true while the bytes before the requested start are still
								// being skipped.
								hasMore = pos < startPos;
								chunksRead = pos / readChunk;
								if (lengthKnown)
									progress = pos * progressLength / total;
								else
									progress = -(pos % total) * progressLength / total;
							}
							while (cntRead > 0);  // while data has been received
							if (textLength > 0)
							{
								int len = stripEntities(tmpbuf, textLength);
								if (len > 0)
									outputSink.write(tmpbuf, 0, len);
							}
						}
						catch (Exception e)
						{
							outputSink.writeLine(separator);
							if (!noSpace && !cancelRequested)
								outputSink.writeLine(FileBrowser.strings[76]);
							else
							{
								if (noSpace)
									outputSink.writeLine(FileBrowser.strings[74]);
								else
									outputSink.writeLine(FileBrowser.strings[78]);
								outputSink.writeLine(newline);
								outputSink.writeLine(FileBrowser.strings[75]);
								outputSink.writeLine(newline);
								outputSink.writeLine(separator);
								// Link to resume the download a little before where it stopped
								int resumePos = pos - rewindSize;
								if (resumePos < startPos)
									resumePos = startPos;
								if (resumePos < 0)
									resumePos = 0;
								outputSink.writeLine(url + "!" + resumePos);
								outputSink.writeLine(newline);
							}
							// statusOffset 0 means the separator was never written, so there is no
							// status to overwrite.
							if (statusOffset != 0)
							{
								outputSink.seek(statusOffset);
								outputSink.writeLine(FileBrowser.strings[77] + newline + newline);
							}
						}
						finally
						{  // make sure all the streams are closed!
							try
							{
								if (result != null) result.close();
								if (http != null) http.close();
							}
							catch (Exception e)
							{
							}
							try
							{
								// The sink is closed and released on every outcome.
								if (outputSink != null) outputSink.close();
								outputSink = null;
							}
							catch (Exception e)
							{
							}
						}
						state = idleState;
						continue;
					}

					case stepSearch:
						if (searchText != null)
						{
							searchText = MIDlet1.textDecoder.normalizeChars(searchText);
							if (searchOffset < 0)
								searchOffset = 0;
							if (searchOffset > ReaderCanvas.currentDocument.length - 1)
								searchOffset = ReaderCanvas.currentDocument.length - 1;
							ReaderCanvas.currentDocument.seek(searchOffset);
							byte[] bufSearch = new byte[readChunk];
							int cntRead = 0;
							String text = "";
							boolean found = false;
							int length = searchText.length();
							while (!ReaderCanvas.currentDocument.atEnd() && !cancelRequested)
							{
								int tmpPos;
								if (cntRead == 0)
								{  // first time
									tmpPos = ReaderCanvas.currentDocument.position;
									cntRead = ReaderCanvas.currentDocument.read(bufSearch, 0, readChunk);
									text = MIDlet1.textDecoder.decode(1, textSource.encoding, bufSearch, 0, cntRead, false);
								}
								else
								{  // keep the tail of the previous block to find matches across blocks
									// Carries the last length-1 characters so a match spanning two
									// blocks is found. tmpPos is moved back to match, which
									// assumes one character per byte.
									tmpPos = ReaderCanvas.currentDocument.position - (length - 1);
									cntRead = ReaderCanvas.currentDocument.read(bufSearch, 0, readChunk);
									text = text.substring(text.length() - (length - 1), text.length())
										+ MIDlet1.textDecoder.decode(1, textSource.encoding, bufSearch, 0, cntRead, false);
								}
								int i = text.indexOf(searchText);
								if (i >= 0)
								{  // found
									found = true;
									searchOffset = tmpPos + i;
									break;
								}
								if (ReaderCanvas.currentDocument.length > 0)
									progress = ReaderCanvas.currentDocument.position * progressLength / ReaderCanvas.currentDocument.length;
								else
									progress = 0;
								Thread.currentThread().yield();
							}
							// -1 reports both no match and a cancelled search.
							if (!found)
								searchOffset = -1;  // not found
							searchText = null;
							state = idleState;
						}
						break;

					default:
						continue;
				}
				// After each pass the worker drops to minimum priority. Every start request raises
				// it again.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			}
		}
		catch (Exception e)
		{
			// A failed job leaves the worker idle and a new thread takes over, so waitIdle returns.
			state = idleState;
			worker = new Thread(this);
			worker.start();
		}
	}

	private void joinWorker ()
	{
		waitIdle();
		try
		{
			this.worker.join();
		}
		catch (Exception e)
		{
		}
	}

	private boolean findSlot (int wantPage, int existPosition)
	{
		for (byte page = 0; page < slotCount; page++)
			if (slotPage[page] == wantPage || slotPosition[page] == existPosition && slotPage[page] != slotPosition[page])
			{
				slotIndex = page;
				return true;
			}
		return false;
	}

	// Select a slot for the page, invalidate it and return its index.
	public int showPage (int page)
	{
		waitIdle();
		findSlot(page, -2);
		if (--slotIndex < 0)
			slotIndex = slotCount - 1;
		slotPage[slotIndex] = -1;
		slotPosition[slotIndex] = -1;
		return slotIndex;
	}
}
