/*
 * Runs a four-choice trivia game on a MIDP canvas. The constructor loads the question resource and
 * saved progress, then starts a thread that polls for queued keys and commands about every 50 ms,
 * advances the splash timer, and repaints the canvas, which calls back into render. setScreen is
 * where screens change: it clears the scroll and layout fields, builds the new screen's content,
 * swaps the soft commands and records the previous state. handleKeyAction maps input to moves
 * between screens. Questions are Huffman-coded records in tdbData, which loadQuestion decodes into
 * currentText, choices, correctIndex and feedback. The fields set by layoutContent (contentY,
 * viewHeight, contentHeight, scrollIcon) are shared by drawing, scrolling and the page checks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import pririvex.TriviaMidlet;

/**
 * Main game controller coordinating screens, content, and persistence.
 */
public class GameScreen implements Runnable, CommandListener, CanvasListener {
	/** Image resource identifiers used by the UI. */
	public static final String[] imageNames = new String[] { "correct", "incorrect", "menuicon", "splash", "banner", "scroll" };
	/**
	 * Indexed like imageNames and filled lazily by getImage; releaseImage clears an entry so that
	 * the next getImage reloads it from the resource.
	 */
	private static final Image[] imageCache = new Image[imageNames.length];

	public Thread thread;
	/**
	 * Set by QUIT_SCREEN; run then leaves its loop and calls midlet.quit().
	 */
	public boolean quitting;
	
	public TriviaMidlet midlet;
	
	/**
	 * A key press moves scrollTarget, and drawScreen eases scrollOffset toward it a step per
	 * frame.
	 */
	public int scrollTarget;
	public int scrollOffset;
	/**
	 * Starts at -10 and is clamped to zero while negative, so a wide selected choice waits ten
	 * frames before it starts to slide.
	 */
	public int marqueeOffset;
	
	/**
	 * Pixel height of everything laid out, including any reserved extra height such as the choice
	 * rows.
	 */
	private int contentHeight;
	/**
	 * Height reserved under the question text for the answer rows.
	 */
	private int choicesHeight;
	
	/**
	 * Content area: origin, width (narrowed when the scroll icon column is reserved), and visible
	 * height between the header and the soft-key strip.
	 */
	private int contentX;
	private int contentY;
	private int contentWidth;
	private int viewHeight;
	
	/**
	 * Image or TextBlock items that renderContent stacks top to bottom.
	 */
	private Object[] contentParts;
	
	private MediaEffects effects;
	
	/**
	 * Static so that saveProgress can reach it; the constructor must assign it before any save.
	 */
	public static Progress progress;
	
	public String[] choices = new String[4];
	/**
	 * A value from 0 to 3, compared against selectedAnswer on the answer screen.
	 */
	public byte correctIndex;

	public int questionCount;
	/**
	 * Byte positions of each question record, counted from the start of the whole resource,
	 * because tdbData keeps the header as well.
	 */
	public int recordOffsets[];

	public short width, height;
	
	public Image scrollIcon;
	public Image headerImage;
	public Object contentBlock;
	public Image cursorImage;
	public int selectedIndex;
	
	public long lastTime;
	
	/**
	 * Integer.MAX_VALUE means no key is queued; keyPress writes it and the run loop consumes it.
	 */
	private int pendingKey = Integer.MAX_VALUE;
	/**
	 * Action code for "back": onCommand passes it for every non-OK command, and screens compare
	 * actions against it.
	 */
	private int backKey = Integer.MAX_VALUE;
	/**
	 * Written by commandAction and handled on the game thread by run.
	 */
	private Command pendingCommand;
	
	private Command selectCommand;
	private Command continueCommand;
	private Command backCommand;
	private Command menuCommand;
	private Command yesCommand;
	private Command noCommand;
	
	private GameCanvas canvas;
	
	/**
	 * Height of one progress row: text font height plus six pixels of spacing; a 12-pixel font
	 * gives 18.
	 */
	private static final int rowHeight = MediaEffects.textFont.getHeight() + 1 + 5;
	
	/**
	 * Non-null only on menu screens; each byte is a target screen id, or a negative value for an
	 * in-place toggle that handleMenuAction hands back to its caller.
	 */
	public byte[] currentMenuActions = null;

	/**
	 * handleMenuAction indexes these by the same selectedIndex that drawOptions highlights in the
	 * label list, so order and length must match the labels.
	 */
	public byte[] menuActions = { PLAY_SCREEN, PROGRESS_SCREEN, SETTINGS_SCREEN, HELP_MENU_SCREEN, QUIT_SCREEN };
	public byte[] helpMenuActions = { HELP_SCREEN, ABOUT_SCREEN, LEGAL_SCREEN, MAIN_MENU_SCREEN };
	/**
	 * Rebuilt by buildSettingsLabels together with settingsLabels, so that both stay the same
	 * length.
	 */
	public byte[] settingsActions;
	private String[] settingsLabels;

	/**
	 * Positions of the toggles in the settings list; they are meaningful only when the device
	 * reports the feature.
	 */
	private int vibrateIndex;
	private int soundIndex;

	public int roundIndex;
	public boolean resetPending;

	// Constants
	private static final int SPLASH_SCREEN = 0;
	private static final int SPLASH_CREDITS_SCREEN = 1;

	/**
	 * Screen ids are stored in byte fields and byte action arrays, so they must stay within 0 to
	 * 127.
	 */
	private static final int MAIN_MENU_SCREEN = 5;
	private static final int PLAY_SCREEN = 6;
	private static final int PROGRESS_SCREEN = 7;
	private static final int SETTINGS_SCREEN = 8;
	private static final int HELP_MENU_SCREEN = 9;
	private static final int QUIT_SCREEN = 10;
	private static final int HELP_SCREEN = 11;
	private static final int ABOUT_SCREEN = 12;
	private static final int RESET_CONF_SCREEN = 13;
	private static final int ANSWER_SCREEN = 14;
	private static final int SHOW_SCORE_SCREEN = 15;
	private static final int FINISH_SCREEN = 16;
	private static final int LEGAL_SCREEN = 17;
	
	/**
	 * Index of the choice the player confirmed; setScreen(ANSWER_SCREEN) scores it.
	 */
	public int selectedAnswer;
	
	/**
	 * Index 0 is shown after a wrong answer, index 1 after a correct one.
	 */
	public String[] feedback = new String[2];
	
	/**
	 * Vertical gap above each progress row, computed when the progress screen is built.
	 */
	private int resultOffset;
	
	public int nodeCount;
	/**
	 * The entire resource as read; the offsets and the tree were parsed from the same bytes.
	 */
	public byte[] tdbData;
	/**
	 * Node 0 is the root from which every decoded symbol starts.
	 */
	public HuffmanNode[] huffmanNodes;

	/**
	 * Screen that was active before the last setScreen; back and continue return to it.
	 */
	private byte previousState;
	
	private byte screenState;

	/**
	 * Pixel step added to scrollTarget for each down key.
	 */
	private int scrollStep = MediaEffects.primaryFontHeight;
	
	/**
	 * Stores user progress and optional settings in a record store.
	 */
	private class Progress {
		/**
		 * total counts answered questions and is also the index of the next question to load.
		 */
		public int total, correct, points;
		public boolean soundOn, vibrateOn;
		private String storeName;
		
		/** Loads progress from storage. */
		public Progress() {
			// Device capabilities supply the defaults, so a freshly created store records them.
			soundOn = MediaEffects.isSoundEnabled();
			vibrateOn = MediaEffects.isVibrationEnabled();
			storeName = "l";

			RecordStore store;
			
			try {
				// A missing store yields null; a new one is then created and its first record
				// added, which receives record id 1 read later.
				store = openStore(false);
				
				if (store == null) {
					store = openStore(true);
					writeRecord(store, true);
				}
				else {
					// Little-endian layout: bytes 0-1 total, 2-3 correct, 4 sound flag, 5 vibrate
					// flag, 6-9 points; a total of 300 is stored as 0x2C, 0x01.
					byte[] rec = store.getRecord(1);
					total = rec[0] & 0xFF;
					total |= (rec[1] & 0xFF) << 8;
					correct = rec[2] & 0xFF;
					correct |= (rec[3] & 0xFF) << 8;
					soundOn = rec[4] == 1;
					vibrateOn = rec[5] == 1;
					points = rec[6] & 0xFF;
					points |= (rec[7] & 0xFF) << 8;
					points |= (rec[8] & 0xFF) << 16;
					points |= (rec[9] & 0xFF) << 24;
				}
    
				store.closeRecordStore();
			}
			catch (Exception e) {
			}
		}
	
		/** Persists current progress values. */
		public void save() {
			// Overwrites record 1 in place; failures are ignored, so progress may simply not
			// persist.
			try {
    			RecordStore store = openStore(false);    
    			writeRecord(store, false);
    			store.closeRecordStore();
    		}
    		catch (Exception e) {
    		}
		}
		
		/** Serializes progress to a record store. */
		public void writeRecord(RecordStore store, boolean newRecord) throws Exception {
			// total and correct keep only their low 16 bits; points keeps all 32.
			byte[] rec = new byte[10];
			
			rec[0] = (byte)(total & 0xFF);
			rec[1] = (byte)((total >>> 8) & 0xFF);
			rec[2] = (byte)(correct & 0xFF);
			rec[3] = (byte)((correct >>> 8) & 0xFF);
			rec[4] = (byte)(soundOn ? 1 : 0);
			rec[5] = (byte)(vibrateOn ? 1 : 0);
			rec[6] = (byte)(points & 0xFF);
			rec[7] = (byte)((points >>> 8) & 0xFF);
			rec[8] = (byte)((points >>> 16) & 0xFF);
			rec[9] = (byte)((points >>> 24) & 0xFF);

			// A new store gets its first record appended; otherwise record 1 is replaced.
			if (newRecord) {
				store.addRecord(rec, 0, rec.length);
			}
			else {
				store.setRecord(1, rec, 0, rec.length);
			}
		}
		
		/** Opens the record store used by this app. */
		private RecordStore openStore(boolean create) throws IOException {
			RecordStore ret = null;
			boolean fail = false;
			
			try {
				ret = RecordStore.openRecordStore(storeName, create);
			}
			catch (RecordStoreNotFoundException e) {
				if (!create) {
					return null;
				}
			}
			catch (Exception e) {
				fail = true;
			}
			
			if (fail) {
				throw new IOException();
			}
			
			return ret;
		}
	}

	private class TextBlock {
		public String[] lines;
		public Font font;
		public int lineHeight;
	}

	private class HuffmanNode {
		public HuffmanNode left;
		public HuffmanNode right;
		public byte value;
	}

	/**
	 * Saves the current progress to the record store.
	 */
	public static void saveProgress() {
		// Requires the constructor to have created progress first.
		progress.save();
	}

	/**
	 * Swaps byte order for a 32-bit integer.
	 * @param value value to reverse
	 * @return reversed value
	 */
	public int reverseInt(int value) {
		// Reverses the byte order of values read big-endian by DataInputStream from the
		// little-endian resource; 0x01020304 becomes 0x04030201.
		return ((value >>> 24) & 0xFF)
			| ((value >>> 8) & 0xFF00)
			| ((value << 8) & 0xFF0000)
			| ((value << 24) & ~0xFFFFFF);
	}

	/**
	 * Swaps byte order for a 16-bit value.
	 * @param value value to reverse
	 * @return reversed value
	 */
	public short reverseShort(short value) {
		// The mask discards sign-extended bits from the int promotion; 0x0102 becomes 0x0201, and
		// callers mask with 0xFFFF to read it unsigned.
		return (short)(((value >>> 8) & 0xFF) | ((value << 8) & 0xFF00));
	}

	/**
	 * Loads and decodes a question by index from the TDB bundle.
	 * @param index question index
	 */
	public void loadQuestion(int index) {
		// Each string field is [compressed length][decoded length][compressed bytes], one unsigned
		// byte per length, so no field exceeds 255 bytes. Fields come in this order: question,
		// four choices, one correct-index byte, two feedback texts.
		int pos = recordOffsets[index];

		int len = tdbData[pos++] & 0xFF;
		int outLen = tdbData[pos++] & 0xFF;
		byte[] out = new byte[outLen];
		byte[] temp = new byte[len + 1];
		System.arraycopy(tdbData, pos, temp, 0, len);
		pos += len;

		huffmanDecode(temp, len, out, outLen);
		// Uses the platform default encoding for the decoded bytes.
		currentText = new String(out);

		for (int i = 0; i < 4; i++) {
			len = tdbData[pos++] & 0xFF;
			outLen = tdbData[pos++] & 0xFF;
			out = new byte[outLen];
			temp = new byte[len + 1];
			System.arraycopy(tdbData, pos, temp, 0, len);
			pos += len;

			huffmanDecode(temp, len, out, outLen);
			choices[i] = new String(out);
		}

		// Read as a raw byte, not through the length format.
		correctIndex = tdbData[pos++];

		for (int i = 0; i < 2; i++) {
			len = tdbData[pos++] & 0xFF;
			outLen = tdbData[pos++] & 0xFF;
			out = new byte[outLen];
			temp = new byte[len + 1];
			System.arraycopy(tdbData, pos, temp, 0, len);
			pos += len;

			huffmanDecode(temp, len, out, outLen);
			feedback[i] = new String(out);
		}

		// Drops the work buffers before requesting a collection, because each question allocates
		// several small arrays.
		out = null;
		temp = null;
		System.gc();
	}
	
	/**
	 * Reads the TDB header and question record offsets.
	 * @param dis input stream for the TDB bundle
	 */
	public void readHeader(DataInputStream dis) throws IOException {
		// The leading int is skipped without a check; then come the question count and one
		// four-byte offset per question.
		dis.readInt(); // magic number
		questionCount = reverseInt(dis.readInt());
		recordOffsets = new int[questionCount];
		
		for (int i = 0; i < questionCount; i++) {
			recordOffsets[i] = reverseInt(dis.readInt());
		}
	}
	
	/**
	 * Reads the Huffman tree used to decode question texts.
	 * @param dis input stream for the TDB bundle
	 */
	public void readHuffmanTree(DataInputStream dis) throws IOException {
		// Each node is two little-endian shorts. A left index of 0 marks a leaf whose right value
		// is the byte; otherwise both are child indices. Zero works as the marker because the root
		// at index 0 is never a child.
		nodeCount = reverseShort(dis.readShort()) & 0xFFFF;
		huffmanNodes = new HuffmanNode[nodeCount];
		
		// All nodes are created first so that child indices that point forward in the table
		// resolve during linking.
		for (int i = 0; i < nodeCount; i++) {
			huffmanNodes[i] = new HuffmanNode();
		}
		
		int left, right;
		
		for (int i = 0; i < nodeCount; i++) {
			left = reverseShort(dis.readShort()) & 0xFFFF;
			right = reverseShort(dis.readShort()) & 0xFFFF;
			
			if (left == 0) {
				huffmanNodes[i].value = (byte)right;
			}
			else {
				huffmanNodes[i].left = huffmanNodes[left];
				huffmanNodes[i].right = huffmanNodes[right];
			}
		}
	}
	
	/**
	 * Decodes compressed question text using the Huffman tree.
	 * @param in compressed input bytes
	 * @param len compressed byte length
	 * @param out output buffer
	 * @param outLen expected output length
	 */
	public void huffmanDecode(byte[] in, int len, byte[] out, int outLen) {
		// Bits are read most significant first and continue across symbols, since bit is never
		// reset. Bit 10, for example, is bit 5 from the right of in[1].
		int bit = 0;
		int inBit;
		HuffmanNode node;
		
		for (int outPos = 0; outPos < outLen; outPos++) {
			node = huffmanNodes[0];
			
			do {
				// A node with no children is a leaf; inner nodes consume one bit each, 0 going
				// left and 1 going right.
				if ((node.left != null) || (node.right != null)) {
					inBit = (in[bit / 8] >> (7 - (bit % 8))) & 1;
					
					if (inBit == 0) {
						node = node.left;
					}
					else {
						node = node.right;
					}
					
					bit++;
				}
				else { // found the value
					break;
				}
			} while (true);
			
			out[outPos] = node.value;
		}
	}

	public String currentText;

	/**
	 * Wraps a text into a block of lines that fit the given width.
	 */
	public Object createTextBlock(int x, int y, int maxWidth, String text, boolean scrollable) {
		// Sets scrollIcon as a side effect and narrows the wrap width by the icon height plus one,
		// the same column that layoutContent reserves.
		if (scrollable) {
			scrollIcon = getImage(5);
			maxWidth -= 1 + scrollIcon.getHeight();
		}
		
		String[] lines = wrapText(text, MediaEffects.primaryFont, maxWidth);
		TextBlock block = new TextBlock();
		block.lines = lines;
		block.font = MediaEffects.primaryFont;
		block.lineHeight = MediaEffects.primaryFontHeight;
		return block;
	}
	
	/**
	 * Greedy word wrap. The trailing space makes the last word end at a break character. Lines end
	 * when nothing more fits, at a newline, or at the end of the text, and each line is trimmed.
	 */
	private static String[] wrapText(String str, Font font, int width) {
		str = str + ' ';
		
        int firstBreak = 0;
        String line;
        int lineWidth;
        Vector lines = new Vector(32, 32);
        String breakChars = "\n ,.!?;:-";
        String emptyText = "";
        int breaks = breakChars.length();
        int length = str.length();
        int temp;
        int tempWidth;
        boolean carry;

        while (true) {
        	line = emptyText;
        	lineWidth = 0;

        	do {
        		carry = false;

        		// append the segment up to the first break character, in list order, that still fits
        		for (int i = 0; i < breaks; i++) {
        			temp = str.indexOf(breakChars.charAt(i), firstBreak);

        			if (temp == -1) {
        				continue;
        			}

        			if (temp < length) {
        				temp++;

        				// A break keeps any periods that follow it on the same line, so an
        				// ellipsis is not split.
        				while (temp < length && str.charAt(temp) == '.') {
        					temp++;
        				}
        			}

        			// Break characters are tried in list order and the first segment that fits is
        			// taken. For "Hi there " with room, the segments are "Hi " and then "there ".
        			tempWidth = font.substringWidth(str, firstBreak, temp - firstBreak);

        			// Strict comparison: a segment exactly as wide as the line does not fit.
        			if ((lineWidth + tempWidth) < width) {
        				line += str.substring(firstBreak, temp);
        				lineWidth += tempWidth;
        				carry = true;
        				firstBreak = temp;
        				break;
        			}
        		}

        		// nothing fits on an empty line: cut the word at the available width
        		if (!carry && (lineWidth == 0) && (firstBreak < (length - 1))) {
        			temp = firstBreak + 1;

        			// Extends the slice until it reaches the width, then steps back one character
        			// so that the cut piece fits.
        			while (font.substringWidth(str, firstBreak, temp - firstBreak) < width) {
        				temp++;
        			}

        			temp--;

        			line += str.substring(firstBreak, temp);
        			firstBreak = temp;
        		}
        	} while (carry && (firstBreak != (length - 1)) && !line.endsWith("\n"));

        	lines.addElement(line.trim());

        	if (firstBreak >= (length - 1)) {
        		String[] ret = new String[lines.size()];
        		lines.copyInto(ret);

        		return ret;
        	}
        }
    }
	
	/**
	 * Loads a complete input stream into a byte array.
	 * @param dis input source
	 * @param blockSize buffer size for reads
	 * @return byte array with full contents
	 */
	public static byte[] readAllBytes(DataInput dis, int blockSize) {
		// Each full block read is appended by allocating an array one block longer and copying
		// into it, so the result length is always a multiple of blockSize. Exceptions other than
		// EOF are printed and yield null.
		boolean eof = false;
		byte[] block = new byte[blockSize];
		byte[] ret = new byte[0];
		
		try {
			while (!eof) {
				int blockLen = 0;

				try {
					dis.readFully(block); // blocks until has requested number of bytes
				}
				catch (EOFException e) {
					eof = true;
					
					if (ret.length == 0) {
						return block;
					}
				}
				
				blockLen += blockSize;

				if (blockLen > 0) {
					byte[] newRet = new byte[ret.length + blockLen];
					
					if (ret.length > 0) {
						System.arraycopy(ret, 0, newRet, 0, ret.length);
					}
					
					System.arraycopy(block, 0, newRet, ret.length, blockLen);
					ret = newRet;
					
					// Clears the buffer after each copy so it can be reused for the next read.
					for (int i = 0; i < block.length; i++) {
						block[i] = 0;
					}
				}
			}

			return ret;
		}
		catch (Exception e) {
			System.out.println(e.toString());
			return null;
		}
	}
	
	/**
	 * swap requests a repaint and stamps lastTime, which the splash timer reads. Queued input is
	 * dropped at the end so that keys pressed during the transition do not act on the new screen.
	 */
	private void setScreen(int state, boolean swap)	{
		previousState = screenState;

		scrollTarget = scrollOffset = 0;
		marqueeOffset = -10;
		headerImage = null;
		scrollIcon = null;
		contentBlock = null;
		contentParts = null;
		contentHeight = 0;
		currentMenuActions = null;
		
		selectedIndex = 0;

		System.gc();

		boolean moreContent = false;
		int tempHeight;

		switch (state) {
			case ANSWER_SCREEN:
				// total is incremented before scoring, which also advances the next question
				// loadQuestion will fetch.
				progress.total ++;
				String message;

				if (selectedAnswer == correctIndex) {
					headerImage = getImage(0);
					message = feedback[1];
					progress.correct ++;
					
					if (progress.soundOn) {
						effects.playSound(0);
					}
				}
				else {
					headerImage = getImage(1);
					message = feedback[0];

					if (progress.soundOn) {
						effects.playSound(1);
					}

					if (progress.vibrateOn) {
						effects.vibrate(300);
					}
				}
				
				// Lays out at full width first. If the text overflows, hasMorePages is true, and
				// the second pass wraps narrower with a scroll icon; the icon then stops the loop,
				// so it runs at most twice.
				do {
					contentBlock = createTextBlock(1, 0, width - 2, message, moreContent);
					showContent(headerImage, contentBlock, 0, moreContent);
				} while(moreContent = hasMorePages());
				
				break;

			case SPLASH_CREDITS_SCREEN:
				// Shows only the image; the run loop moves on after five seconds.
				headerImage = getImage(3);
				break;

			case MAIN_MENU_SCREEN:
				showActionMenu(getImage(4), menuActions);
				break;
				
			case QUIT_SCREEN:
				quitting = true;
				break;
				
			case PLAY_SCREEN:
				// Once every question is answered, the inner call sets up the finish screen
				// completely, and the return keeps this outer call from overwriting its commands.
				if (progress.total >= questionCount) {
					setScreen(FINISH_SCREEN, false);
					return;
				}
				
				loadQuestion(progress.total);
				
				do {
					contentBlock = createTextBlock(1, 0, width - 2, currentText, moreContent);
					// Five rows of the primary font: drawScreen places the choices at rows 1 to 4,
					// leaving the first row as a gap below the question.
					choicesHeight = 5 * MediaEffects.primaryFontHeight;

					showContent(getImage(4), contentBlock, choicesHeight, moreContent);
				} while(moreContent = hasMorePages());
				
				break;

			// Three progress rows need 3·rowHeight plus four gaps of rowHeight/3. When space
			// allows, the spare height is split into four equal gaps. With rowHeight 18 and 120
			// pixels free, the gap is (120-54)/4 = 16.
			case PROGRESS_SCREEN:
				headerImage = getImage(4);
				tempHeight = height - headerImage.getHeight() - MediaEffects.titleFontHeight;
				int offset = rowHeight / 3;
				int totalHeight = rowHeight * 3 + offset * 4;
				
				if (totalHeight < tempHeight) {
					resultOffset = (tempHeight - rowHeight * 3) / 4;
				}
				else {
					resultOffset = offset;
				}

				// With no content part, the height is just totalHeight, and the icon appears if it
				// exceeds the view.
				showContent(headerImage, null, totalHeight, true);
				
				break;

			case SETTINGS_SCREEN:
				// Rebuilt every time so the toggle labels match the current progress flags.
				buildSettingsLabels();
				showActionMenu(getImage(4), settingsActions);

				break;

			case RESET_CONF_SCREEN:
				do {
					contentBlock = createTextBlock(1, 0, width - 2, "This will reset your score to zero.  Would you like to proceed?", moreContent);
					showContent(getImage(4), contentBlock, 0, moreContent);
				} while(moreContent = hasMorePages());

				break;
				
			case HELP_MENU_SCREEN: {
					releaseImage(0);
					releaseImage(1);
					showActionMenu(getImage(4), helpMenuActions);
					break;
				}
				
			case ABOUT_SCREEN:
				{
					do {
					    String s;
						// The property may be absent, in which case only the fixed text is shown.
						s = midlet.getAppProperty("JAMDAT-BUILD");
						if (s == null) {s = "";} else {
						    s = "The Lord of the Rings Trivia version " + s + "\n\n";
						}
						contentBlock = createTextBlock(1, 0, width - 2, s + "Game Technology (c) Example Studios Corp. 2002-2003. All Rights Reserved.\n\nCustomer Service: help@studio.example", moreContent);
						showContent(getImage(4), contentBlock, 0, moreContent);
					} while(moreContent = hasMorePages());
				}
				break;
				
			case LEGAL_SCREEN:
				do {
					contentBlock = createTextBlock(1, 0, width - 2, "(c) MMIII New Line Productions, Inc. All Rights Reserved. The Lord of the Rings, The Fellowship of the Ring, The Two Towers, and The Return of the King and the names of the characters, events, items and places therein, are trademarks of The Saul Zaentz Company d/b/a Tolkien Enterprises under license to New Line Productions, Inc.", moreContent);
					showContent(getImage(4), contentBlock, 0, moreContent);
				} while(moreContent = hasMorePages());
				break;
				
			case HELP_SCREEN:
				do {
					contentBlock = createTextBlock(1, 0, width - 2, "Use the D-Pad to highlight your answer, then use 'Select' or the 5 key to select your choice.  The 'Select' or 5 key are also used to advance to the next question. To start over, select \"Reset Score\" from the Options menu.", moreContent);
					showContent(getImage(4), contentBlock, 0, moreContent);
				} while(moreContent = hasMorePages());
				
				break;

			// Saves first, then picks one of 15 messages. The random part is 0 to 4, raised by 5
			// at 60% and by 5 more at 80%, so 85% with a roll of 3 gives index 13. This screen is
			// reached only after an answer, so total is at least one.
			case SHOW_SCORE_SCREEN:
				saveProgress();
				
				int percentCorrect = (progress.correct * 100) / progress.total;
				
				int r = (new Random(System.currentTimeMillis()).nextInt() & 0xF) % 5;
				
				if (percentCorrect >= 60) {
					r += 5;
				}

				if (percentCorrect >= 80) {
					r += 5;
				}
				
				do {
					contentBlock = createTextBlock(1, 0, width - 2, TextResources.scoreMessages[r], moreContent);
					showContent(getImage(4), contentBlock, 0, moreContent);
				} while(moreContent = hasMorePages());
				
				// Forces the next continue back to play instead of to the progress screen this was
				// entered from.
				previousState = PLAY_SCREEN;
				break;

				
			case FINISH_SCREEN:
				do {
					contentBlock = createTextBlock(1, 0, width - 2, "Game Complete. If you wish to begin again, select 'Reset' from the options menu", moreContent);
					showContent(getImage(4), contentBlock, 0, moreContent);
				} while(moreContent = hasMorePages());

				break;
				
		}
		
		// Clears all six soft commands, so each screen ends up with exactly the set added below.
		canvas.removeCommand(selectCommand);
		canvas.removeCommand(continueCommand);
		canvas.removeCommand(backCommand);
		canvas.removeCommand(menuCommand);
		canvas.removeCommand(yesCommand);
		canvas.removeCommand(noCommand);
		
		switch (state) {
			case MAIN_MENU_SCREEN:
			case PLAY_SCREEN:
			case SETTINGS_SCREEN:
			case HELP_MENU_SCREEN:
				canvas.addCommand(selectCommand);
				break;
		}
		
		switch (state) {
			case ANSWER_SCREEN:
			case SHOW_SCORE_SCREEN:
			case FINISH_SCREEN:
				canvas.addCommand(continueCommand);
				break;
		}
		
		switch (state) {
			case SETTINGS_SCREEN:
			case HELP_MENU_SCREEN:
			case LEGAL_SCREEN:
			case ABOUT_SCREEN:
			case HELP_SCREEN:
				canvas.addCommand(backCommand);
				break;
		}
		
		switch (state) {
			case PLAY_SCREEN:
				canvas.addCommand(menuCommand);
				break;
		}
		
		// Continue is shown when progress interrupts play after an answer; Back is shown when it
		// was opened from the menu.
		if (state == PROGRESS_SCREEN) {
			if (previousState == ANSWER_SCREEN) {
				canvas.addCommand(continueCommand);
			}
			else {
				canvas.addCommand(backCommand);
			}
		}
		
		if (state == RESET_CONF_SCREEN) {
			canvas.addCommand(yesCommand);
			canvas.addCommand(noCommand);
		}
		
		System.gc();
		
		if (swap) {
			canvas.repaint();
			lastTime = System.currentTimeMillis();
		}
		
		pendingKey = Integer.MAX_VALUE;
		pendingCommand = null;
		
		screenState = (byte)state;
	}
	
	/**
	 * Centres the option list vertically when it fits. Six 15-pixel options in a 130-pixel area
	 * start (130-90)/2 = 20 pixels below the header.
	 */
	private void showActionMenu(Image header, byte[] actions) {
		int fullHeight = MediaEffects.secondaryFontHeight * actions.length;
		int contentHeight = height - header.getHeight() - MediaEffects.titleFontHeight;
		
		int y = header.getHeight();
		
		if (fullHeight < contentHeight) {
			y += (contentHeight - fullHeight) / 2;
		}
		
		layoutContent(null, fullHeight, y, true);
		headerImage = header;
		currentMenuActions = actions;
	}

	/**
	 * Height is totalHeight plus each part's own height. The view runs from top down to the
	 * title-font strip kept for soft-key labels, and the icon column is reserved only when
	 * scrollable content overflows.
	 */
	private void layoutContent(Object[] parts, int totalHeight, int top, boolean scrollable)
	{
		TextBlock part;
		
		contentHeight = totalHeight;
		
		if (parts != null) {
			this.contentParts = parts;
			
			for (int i = 0; i < parts.length; i++) {
				if (parts[i] instanceof Image) {
					contentHeight += ((Image)parts[i]).getHeight();
				}
				else {
					part = (TextBlock) parts[i];
					contentHeight += part.lines.length * part.lineHeight;
				}
			}
		}
		
		contentY = top;
		viewHeight = height - contentY - MediaEffects.titleFontHeight;
		
		contentX = 0;

		contentWidth = width;
		
		if (scrollable && (contentHeight > viewHeight)) {
			scrollIcon = getImage(5);
			contentWidth -= 1 + scrollIcon.getHeight();
		}
	}
	
	private void showContent(Image header, Object content, int maxHeight, boolean scrollable) {
		layoutContent(content == null ? null : new Object[] { content }, maxHeight, header.getHeight(), scrollable);
		headerImage = header;
	}
	
	/**
	 * True only when content overflows and no scroll icon column is reserved yet, which means the
	 * text must be wrapped again at a narrower width.
	 */
	private boolean hasMorePages() {
		if (contentHeight == 0) {
			return false;
		}
		
		return ((scrollIcon != null) || (contentHeight <= viewHeight)) ? false : true;
	}

	private void drawScreen(Graphics g) {
		if (scrollOffset != scrollTarget) {
			marqueeOffset = -10;
		}
		
		// The step grows with the distance, so long scrolls ease in. With a 14-pixel font and 28
		// pixels to go, the step is 28/7 + 1 = 5.
		int step = (Math.abs(scrollTarget - scrollOffset) / (MediaEffects.primaryFontHeight / 2)) + 1;
		
		if (scrollOffset < scrollTarget) {
			scrollOffset += step;
			
			if (scrollOffset > scrollTarget) {
				scrollOffset = scrollTarget;
			}
		}
		else if (scrollOffset > scrollTarget) {
			scrollOffset -= step;
			
			if (scrollOffset < scrollTarget) {
				scrollOffset = scrollTarget;
			}
		}

		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);

		g.setColor(0xF79421);
		
		if (headerImage != null) {
			g.drawImage(headerImage, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
		
		switch (screenState) {
			case MAIN_MENU_SCREEN:
				drawOptions(g, TextResources.menuItems, selectedIndex);
				break;
				
			case PROGRESS_SCREEN: {
				// Rows start one gap below the content top and are spaced by gap plus row height,
				// moving with the scroll.
				int rowY = contentY - scrollOffset + resultOffset;
				int rowStep = resultOffset + rowHeight;
				// Both shares read zero before any answer. Completed is measured against
				// questionCount.
				int correctPercent = progress.total > 0 ? (progress.correct * 100) / progress.total : 0;
				int incorrectPercent = progress.total > 0 ? 100 - correctPercent : 0;
				g.setClip(0, contentY, width, viewHeight);

				drawProgressBar(g, "Correct", rowY, correctPercent);
				rowY += rowStep;

				drawProgressBar(g, "Incorrect", rowY, incorrectPercent);
				rowY += rowStep;

				drawProgressBar(g, "Completed", rowY, (progress.total * 100) / questionCount);
				
				break;
			}
				
			case SETTINGS_SCREEN:
				drawOptions(g, settingsLabels, selectedIndex);
				break;
				
			case HELP_MENU_SCREEN:
				drawOptions(g, TextResources.helpItems, selectedIndex);
				break;
				
			case PLAY_SCREEN: {
				Font font = MediaEffects.primaryFont;
				int fontHeight = MediaEffects.primaryFontHeight;
				boolean marquee = false;
				
				int cursorWidth = cursorImage.getWidth() + 1;
				int optionWidth = contentWidth - cursorWidth;
				// The choices sit in the reserved block at the bottom of the laid-out content,
				// shifted by the current scroll.
				int itemY = contentY + contentHeight - choicesHeight - scrollOffset;
				
				int cursorAnchorX = 0;
				g.setFont(font);
				g.setClip(contentX, contentY, contentWidth, viewHeight);
				
    			for (int i = 0; i < 4; i++) {
    				boolean draw = true;
    				int y = itemY + fontHeight * (i + 1);

    				int w = font.stringWidth(choices[i]);
    				int x = (optionWidth - w) / 2 + cursorWidth;
    				g.setColor(0xF79421);

    				// A choice wider than its column slides only while selected. The offset
    				// advances one pixel per frame, clamped to 0..maxOffset, and wraps at
    				// maxOffset + 20 back to -10, giving a 10-frame pause at the start and a
    				// 20-frame pause at the end.
    				if (w > optionWidth) {
    					if (selectedIndex == i) {
    						x = cursorWidth;
    						marquee = true;
    						
    					    int maxOffset = w - (contentWidth - cursorWidth);
    					    int scrollPos = marqueeOffset;

    						marqueeOffset ++;
    						
    						if (marqueeOffset > (maxOffset + 20)) {
    							marqueeOffset = -10;
    						}
    						
    						if (scrollPos > maxOffset) {
    							scrollPos = maxOffset; 
    						}
    						else if (scrollPos < 0) {
    							scrollPos = 0;
    						}
    						
    						g.drawString(choices[i], x - scrollPos, y, Graphics.TOP | Graphics.LEFT);
    						// Paints black over the cursor column so text slid left does not show
    						// under the cursor.
    						g.setColor(0x000000);
    						g.fillRect(0, y, cursorWidth, y + fontHeight);
    						draw = false;
    					}
    					else {
    						// An unselected wide choice is either pinned to the left edge or
    						// centred across the full width.
    						if (x < 0) {
    							x = 0;
    						}
    						else if (w < contentWidth) {
    							x = (contentWidth - w) / 2;
    						}
    					}
    				}

    				if (selectedIndex == i)	{
    					cursorAnchorX = x;
    				}

    				if (draw) {
    					g.drawString(choices[i], x, y, Graphics.TOP | Graphics.LEFT);
    				}
    			}

				// A sliding choice pins the cursor to the left edge; otherwise the cursor sits its
				// own width plus 3 pixels left of the text.
				if (marquee) {
					cursorAnchorX = 0;
				}
				else {
					cursorAnchorX -= cursorImage.getWidth() + 3;
				}
				
    			int cursorY = itemY + fontHeight * (selectedIndex + 1) + fontHeight / 2;
				g.drawImage(cursorImage, cursorAnchorX, cursorY, Graphics.VCENTER | Graphics.LEFT);
				break;
			}
		}
		
		renderContent(g);

		if (scrollIcon != null) {
			drawScrollIndicator(g, scrollIcon, contentY, height - (contentY + viewHeight), contentHeight);
		}
		
		// When canvas.isOpaque() is false, the first two entries of canvas.commands are drawn as
		// corner labels in the strip below the view.
		if (!canvas.isOpaque()) {
			Command[] cmds = canvas.commands;

			g.setClip(0, 0, width, height);
			g.setColor(0xF79421);
			g.setFont(MediaEffects.titleFont);

			if (cmds[0] != null) {
				g.drawString(cmds[0].getLabel(), 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
			}

			if (cmds[1] != null)	{
				g.drawString(cmds[1].getLabel(), width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}
	
	/**
	 * Stacks the parts from the scrolled top. Lines wholly above the view are skipped, and drawing
	 * stops after the first line that starts at or below the view's bottom.
	 */
	private void renderContent(Graphics g) {
		TextBlock text;

		if (contentParts == null) {
			return;
		}

		g.setClip(contentX, contentY, width, viewHeight);
		int yOffset = contentY - scrollOffset;
		
		for	(int i = 0; i < contentParts.length; i++) {
			if (contentParts[i] instanceof Image) {
				g.drawImage((Image)contentParts[i], contentX, yOffset, Graphics.TOP | Graphics.LEFT);
				yOffset += ((Image)contentParts[i]).getHeight();
			}
			else if (contentParts[i] instanceof TextBlock) {
				text = (TextBlock)contentParts[i];
				g.setFont(text.font);

				for	(int j = 0; j < text.lines.length; j++)	{
					if (yOffset + text.lineHeight > contentY) {
						g.drawString(text.lines[j], contentX + 1, yOffset, Graphics.TOP | Graphics.LEFT);

						if (yOffset >= (contentY + viewHeight)) {
							return;
						}
					}
					
					yOffset += text.lineHeight;
				}
			}
		}
	}
	
	/** Queues a key press from the canvas for the game thread. */
	public void keyPress(int keyCode) {
		// Keeps only the latest key; a second press before the loop runs replaces the first.
		pendingKey = keyCode;
	}

	public void keyRelease(int keyCode) {
	}

	/** Handles key presses and maps them to user actions. */
	public void keyPressed(int keyCode) {
		// Digits other than 5, and the * and # keys, are ignored; 5 acts as fire, and any other
		// key goes through the canvas game-action mapping.
		if (((keyCode >= '0') && (keyCode <= '9') && (keyCode != '5')) || (keyCode == '*') || (keyCode == '#')) {
			return;
		}

		int action;

		if (keyCode == '5') {
			action = GameCanvas.FIRE;
		}
		else {
			action = canvas.getGameAction(keyCode);
		}
		
		handleKeyAction(action);
	}
	
	/**
	 * Only queued here; onCommand runs later on the game thread.
	 */
	public void commandAction(Command cmd, Displayable d) {
		pendingCommand = cmd;
	}
	
	/** Handles a queued command as a select or back action. */
	public void onCommand(Command cmd) {
		// OK-type commands (Select, Continue, Yes) act as fire; the others (Back, Menu, No) act as
		// back.
		if (cmd.getCommandType() == Command.OK) {
			handleKeyAction(GameCanvas.FIRE);
		}
		else {
			handleKeyAction(backKey);
		}
	}
	
	/** Applies navigation logic based on the current screen and action. */
	public void handleKeyAction(int action) {
		// Scrolling runs before screen handling. moved is true for any up or down action, even
		// when nothing scrolled, so screens treat those as navigation rather than confirmation.
		boolean moved = scrollByKey(action);
		
		switch (screenState) {
			case MAIN_MENU_SCREEN:
			case HELP_MENU_SCREEN:
				handleMenuAction(action);
				break;
				
			case SETTINGS_SCREEN:
				int selection = handleMenuAction(action);
				
				if (selection != -1) {
					// Toggles give immediate feedback when switched on, and the labels are rebuilt
					// to show the new state.
					if (selection == vibrateIndex) {
						progress.vibrateOn = !progress.vibrateOn;
						
						if (progress.vibrateOn) {
							effects.vibrate(300);
						}
					}
					else if (selection == soundIndex) {
						progress.soundOn = !progress.soundOn;
						
						if (progress.soundOn) {
							effects.playSound(0);
						}
					}
					buildSettingsLabels();
				}
				
				break;
				
			case HELP_SCREEN:
			case ABOUT_SCREEN:
			case LEGAL_SCREEN:
				// Information screens return to wherever they were opened from.
				if (!moved && (action == backKey)) {
					setScreen(previousState, true);
				}
				break;
				
			case RESET_CONF_SCREEN:
				// Yes clears all counters and No keeps them; both return to the previous screen.
				if ((action == GameCanvas.FIRE) || (action == backKey)) {
					if (action == GameCanvas.FIRE) {
						progress.total = 0;
						progress.correct = 0;
						progress.points = 0;
						roundIndex = 0;
						resetPending = false;
					}
					
					setScreen(previousState, true);
				}
				
				break;
				
			case PLAY_SCREEN:
				if (moved) {
					if (action == GameCanvas.DOWN) {
						if (selectedIndex < 3) {
							// Down always scrolls, and it also advances the selection while this
							// bound on the scrolled content stays above the view's bottom;
							// otherwise only the text scrolls.
							if ((((contentHeight - scrollOffset) + ((selectedIndex - 1) * MediaEffects.primaryFontHeight)) < (contentY + viewHeight))) {
								selectedIndex++;
								marqueeOffset = -10;
							}
						}
					}
					else if (action == GameCanvas.UP) {
						if (selectedIndex > 0) {
							selectedIndex--;
							marqueeOffset = -10;
						}
					}
				}
				else {
					if (action == GameCanvas.FIRE) {
						selectedAnswer = selectedIndex;
						setScreen(ANSWER_SCREEN, true);
					}
					else if (action == backKey) {
						setScreen(MAIN_MENU_SCREEN, true);
					}
				}
				
				break;
				
			case PROGRESS_SCREEN:
				// After an answer, continue goes to finish when every question is done, and to a
				// score message otherwise.
				if ((action == GameCanvas.FIRE) && (previousState == ANSWER_SCREEN)) {
					if (progress.total >= questionCount) {
						setScreen(FINISH_SCREEN, true);
					}
					else {
						setScreen(SHOW_SCORE_SCREEN, true);
					}
				}
				else if (action == backKey) {
					setScreen(previousState, true);
				}
				
				break;

			case ANSWER_SCREEN:
				if (!moved && (action == GameCanvas.FIRE)) {
					// Progress appears after every tenth answer and after the last one. Otherwise
					// play resumes with the next question, because total was already incremented,
					// so a total of 20 shows progress.
					if ((progress.total % 10 == 0) || (progress.total >= questionCount)) {
						setScreen(PROGRESS_SCREEN, true);
					}
					else {
						setScreen(previousState, true);
					}
				}

				break;
				
			case SHOW_SCORE_SCREEN:
				if (action == GameCanvas.FIRE) {
					setScreen(previousState, true);
				}
				break;
				
			case FINISH_SCREEN:
				if (action == GameCanvas.FIRE) {
					setScreen(MAIN_MENU_SCREEN, true);
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Returns -1 when the action moved the cursor or changed screens, and the selected index when
	 * that entry's action is negative (a toggle). Other cases, including up at the top or down at
	 * the bottom, return 0.
	 */
	private int handleMenuAction(int action)	{
		if (currentMenuActions != null) {
			if (action == GameCanvas.UP) {
				if (selectedIndex > 0) {
					selectedIndex--;
					return -1;
				}
			}
			else if (action == GameCanvas.DOWN) {
				if (selectedIndex < (currentMenuActions.length - 1)) {
					selectedIndex++;
					return -1;
				}
			}
			else if (action == GameCanvas.FIRE) {
				if (currentMenuActions[selectedIndex] < 0) {
					return selectedIndex;
				}
				
				setScreen(currentMenuActions[selectedIndex], true);
				return -1;
			}
			else if ((action == backKey) && (screenState != MAIN_MENU_SCREEN)) {
				setScreen(MAIN_MENU_SCREEN, true);
				return -1;
			}
		}
		
		return 0;
	}

	/**
	 * Centres a block as wide as the widest label plus the cursor, and vertically centres the
	 * cursor image on the selected row, shifted 3 pixels left of its column's centre.
	 */
	private void drawOptions(Graphics g, String[] options, int selectedOption) {
		int cursorX, cursorY;
		Font font = MediaEffects.secondaryFont;

		int w = 0;

		for (int i = 0; i < options.length; i++) {
			int nextWidth = font.stringWidth(options[i]);

			if (nextWidth > w) {
				w = nextWidth;
			}
		}

		int cursorWidth = cursorImage.getWidth();
		int cursorHeight = cursorImage.getHeight();
		int fontHeight = MediaEffects.secondaryFontHeight;
		w += cursorWidth;
		
		int x = (width - w) / 2;
		int y = contentY - scrollOffset;

		g.setClip(0, contentY, width, viewHeight);
		g.setColor(0xF79421);
		g.setFont(MediaEffects.secondaryFont);

		for (int i = 0; i < options.length; i++) {
			g.drawString(options[i], x + cursorWidth, y + fontHeight * i, Graphics.TOP | Graphics.LEFT);
		}

		cursorX = x + (cursorWidth / 2 - 3);
		
		if (cursorX < 0) {
			cursorX = 0;
		}

		cursorY = y + selectedOption * fontHeight + (fontHeight / 2);
		g.drawImage(cursorImage, cursorX, cursorY, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * The bar is inset by one font height on each side, with its fill proportional to value. A
	 * width of 120 and a 12-pixel font give a 96-pixel bar, so 50% fills 48 pixels.
	 */
	private void drawProgressBar(Graphics g, String label, int y, int value) {
		g.setFont(MediaEffects.textFont);
		int fontHeight = g.getFont().getHeight();
		int w = contentWidth;
		g.setColor(0xF79421);

		g.drawString(label + ": " + value + "%", w / 2 + 1, y, Graphics.TOP | Graphics.HCENTER);

		y += fontHeight;
		y++;

		g.setColor(0xFFFF00);
		g.drawRect(fontHeight, y, w - fontHeight * 2 - 1, 4);
		g.fillRect(fontHeight, y, ((w - fontHeight * 2) * value) / 100, 5);
	}

	/**
	 * The scroll image is a strip of square frames. Clipping to one square and shifting the image
	 * left selects a frame: frame 0 or 1 for the upper arrow depending on scrollOffset > 0, and
	 * frame 2 or 3 for the lower arrow depending on whether content remains below.
	 */
	private void drawScrollIndicator(Graphics g, Image scroll, int yoff, int fy, int totalHeight) {
		int iconSize = scroll.getHeight();
		int y;
		int x = width - 1 - iconSize;

		y = height - fy - iconSize * 2 - 1;
		
		g.setClip(x, y, iconSize, iconSize);
		
		if (scrollOffset > 0) {
			g.drawImage(scroll, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else {
			g.drawImage(scroll, x - iconSize, y, Graphics.TOP | Graphics.LEFT);
		}

		y += iconSize + 1;
		g.setClip(x, y, iconSize, iconSize);
		
		if (scrollOffset < ((totalHeight + yoff + fy) - height)) {
			g.drawImage(scroll, x - iconSize * 2, y, Graphics.TOP | Graphics.LEFT);
		}
		else {
			g.drawImage(scroll, x - iconSize * 3, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Order is the reset entries, then vibrate and sound if supported, then Back. With one reset
	 * label and both features, that gives reset 0, vibrate 1, sound 2 and Back 3, so counter ends
	 * at 4.
	 */
	private void buildSettingsLabels() {
		int counter = TextResources.resetOptions.length;
		
		if (MediaEffects.isVibrationEnabled()) {
			vibrateIndex = counter++;
		}
		
		if (MediaEffects.isSoundEnabled()) {
			soundIndex = counter++;
		}
		
		counter++;
		settingsLabels = new String[counter];
		settingsActions = new byte[counter];
		
		settingsActions[0] = RESET_CONF_SCREEN;
		System.arraycopy(TextResources.resetOptions, 0, settingsLabels, 0, TextResources.resetOptions.length);
		
		if (MediaEffects.isVibrationEnabled()) {
			settingsLabels[vibrateIndex] = progress.vibrateOn ? "Vibrate On" : "Vibrate Off";
			settingsActions[vibrateIndex] = -1;
		}
		
		if (MediaEffects.isSoundEnabled()) {
			settingsLabels[soundIndex] = progress.soundOn ? "Sound On" : "Sound Off";
			settingsActions[soundIndex] = -1;
		}
		
		settingsLabels[counter - 1] = "Back";
		settingsActions[counter - 1] = MAIN_MENU_SCREEN;
	}

	public static Image getImage(int index) {
		// A failed load leaves the entry null, so the next call tries again.
		if (imageCache[index] == null) {
			imageCache[index] = loadImage(index);
		}
		
		return imageCache[index];
	}
	
	public static void releaseImage(int index) {
		imageCache[index] = null;
	}
	
	public static Image loadImage(int index) {
		Image ret = null;
		
		try {
			// Returns null when the resource cannot be read.
			ret = Image.createImage("/pririvex/" + imageNames[index] + ".png");
		}
		catch (IOException e) {
		}
		
		return ret;
	}

	/**
	 * Order matters. The canvas and commands must exist before setScreen, progress before any
	 * screen uses it, and the question data is read after the splash is set. If that read fails,
	 * tdbData stays null.
	 */
	public GameScreen(TriviaMidlet midlet) {
		this.midlet = midlet;
		canvas = new GameCanvas();
		
		canvas.handler = this;
		canvas.setCommandListener(this);
		
		effects = new MediaEffects(midlet);
		
		selectCommand = new Command("Select", Command.OK, 1);
		continueCommand = new Command("Continue", Command.OK, 1);
		backCommand = new Command("Back", Command.SCREEN, 1);
		menuCommand = new Command("Menu", Command.SCREEN, 1);
		yesCommand = new Command("Yes", Command.OK, 1);
		noCommand = new Command("No", Command.SCREEN, 1);

		width = (short)canvas.getWidth();
		height = (short)canvas.getHeight();
		
		Display.getDisplay(midlet).setCurrent(canvas);
		cursorImage = getImage(2);
		
		progress = new Progress();
		
		// -1 matches no screen, so the first setScreen records an undefined previous state.
		screenState = -1;
		setScreen(SPLASH_SCREEN, true);

		try {
			// The whole resource is read into memory, and the header and tree are parsed from a
			// second stream over the same bytes. Because tdbData keeps the full buffer,
			// recordOffsets index it directly.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/pririvex/rotk.tdb"));
			byte[] bytes = readAllBytes(dis, 2048);
			dis.close();
			
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
			
			readHeader(data);
			readHuffmanTree(data);
			
			data.close();
			tdbData = bytes;
		}
		catch (IOException e) {
		}
		
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Each frame handles one queued key, then one queued command, then the state step, and sleeps
	 * to fill 50 ms with at least 10 ms; 45 ms of work still sleeps 10.
	 */
	public void run() {
		long frameStart;

		quitting = false;

		while (!quitting) {
			frameStart = System.currentTimeMillis();

			if (pendingKey != Integer.MAX_VALUE) {
				keyPressed(pendingKey);
				pendingKey = Integer.MAX_VALUE;
			}

			if (pendingCommand != null) {
				onCommand(pendingCommand);
				pendingCommand = null;
			}

			switch (screenState) {
				case SPLASH_SCREEN:
					// The splash state only lasts one frame before switching to credits, which
					// starts the timer.
					setScreen(SPLASH_CREDITS_SCREEN, true);
					break;
					
				case SPLASH_CREDITS_SCREEN:
					int interval = (int)(System.currentTimeMillis() - lastTime);
			
					// After five seconds the splash image is freed and the others are preloaded so
					// later screens do not stall.
					if (interval > 5000) {
						releaseImage(3);
						setScreen(MAIN_MENU_SCREEN, true);

						for (int i = 0; i < imageCache.length; i++) {
							if (i != 3) {
								getImage(i);
							}
						}
					}
					
					break;
					
				default:	
					// serviceRepaints makes render finish within the frame, before the sleep.
					canvas.repaint();
					canvas.serviceRepaints();
					break;
			}

			int sleep = (50 - (int)(System.currentTimeMillis() - frameStart));

			if (sleep < 10) {
				sleep = 10;
			}

			try	{
				Thread.sleep(sleep);
			}
			catch (InterruptedException ie) {
			}
		}

		midlet.quit();
	}
	
	/**
	 * Called by the canvas for each paint.
	 */
	public void render(Graphics g) {
		drawScreen(g);
	}
	
	/** Adjusts scroll offsets based on directional key input. */
	public boolean scrollByKey(int keyCode) {
		if (keyCode == GameCanvas.DOWN) {
			if (scrollTarget < (contentHeight - viewHeight)) {
				scrollTarget += scrollStep;
			}
			
			return true;
		}
		else if (keyCode == GameCanvas.UP) {
			if (scrollTarget > 0) {
				scrollTarget -= MediaEffects.primaryFontHeight;
			}
			
			return true;
		}
		
		return false;
	}
}
