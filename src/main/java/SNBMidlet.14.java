import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SNBMidlet extends AppBase {

	public static int currentStage = -1;
	public static int nextScreen = -1;
	public static int currentScreen = -1;

	public static int inputFlags;
	public static int frameCounter;
	public static int bounceOffset;

	public static short[] charCodes;
	
	public static short[][] groupCells;

	public static int counter;
	public static short difficulty;
	public static String mapName;
	public static int lives;
	public static int[] highScores;
	public static int[] gridSlots;

	/**
	 * screen dimensions
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;

	private static final byte[] mapOff = {
		2, 4,
		0, 1,
		3
	};
	public static int fixedY;
	public static int cursorY2;
	public static int lastItem;
	private static int anchorTarget;
	private static int fadeTarget;
	private static int jumpTargetY;
	private static int savedDir;
	public static int dragY;
	public static int bonusA;
	private static int dirX;
	private static int dirY;
	private static int menuOffset;
	private static int menuCursor;
	private static int animFrame2;
	private static int animIndex2;
	private static int direction;
	private static int itemIndex;
	private static int idleTime;
	private static int itemEnd;
	private static int pathStep;
	public static int buttonStyle;
	public static int lastFrame;
	public static int maxFrames = 6;
	public static boolean showHints = true;
	public static boolean hideHints = false;
	public static int animIndex;
	public static boolean hasSave;
	public static boolean hasConfig;
	public static SpriteSheet arrowFont;
	public static boolean isCentered;
	public static Image backgroundImage;
	public static final int[][] flagMasks = {
		{0, 2, 4, 8, 16, 32, 512, 128, 256, 64, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072},
		{0, 512, 4096, 2, 2048, 4, 8, 16, 32, 64, 128, 1024, 256, 8192, 16384, 32768, 65536, 131072}
	};

	public static final int keyCodes[] = {
		'0', '1', '2', '3', '4',
		'5', '6', '7', '8', '9',
		'#', '*'
	};

	public static int inputMask;
	public static int inputMask2;
	public static int lastLanguage;
	public static String[] languageNames;
	public static String[] languageTitles;
	private static int selectedIndex2;
	public static int languageCount;
	private static Font currentFont;
	private static int fontStyle = -1;
	public static int lineHeight;
	public static int baseline;
	private static int mWidth;
	private static int dotWidth;
	private static SpriteSheet[] tileSprites;
	private static Animation[] animations2;
	private static int[] animFrames;
	private static byte[] mapTileIds;
	private static byte[] mapGrid;
	public static int areaOffsetA;
	public static int areaOffsetB;
	public static int tileWidth;
	public static int gapY;
	public static int itemX;
	public static int itemY;
	public static Random random = new Random();
	private static int pendingFlags;
	private static int pendingX;
	private static int pendingY;
	private static int pendingIndex2;

	private static String[] strings;

	

	private static void clearOverlay() {
		arrowFont = null;
	}

	private static void loadBackground() {
		if (backgroundImage == null) {
			try {
				backgroundImage = Engine.loadImage("spbg.png");
			} catch (Exception e) {
				AppBase.handleError();
			}
		}
	}

	private static void drawBackground() {
		fillViewport(0, -13430426);
		if (backgroundImage != null) {
			int xOff = (inputFlags >> 5) % backgroundImage.getWidth();
			int yOff = (inputFlags >> 5) % backgroundImage.getHeight();
			int ox = -xOff;
			int oy = -yOff;
			int i = 0;
			int j = 0;
			// Tiles in rows and draws only cells where i + j is even, giving a checkerboard. The
			// offset scrolls with inputFlags >> 5.
			while (ox < screenWidth || oy < screenHeight) {
				if ((i + j) % 2 == 0) {
					Engine.graphics.drawImage(backgroundImage, ox, oy, 20);
				}
				ox += backgroundImage.getWidth();
				i++;
				if (ox >= screenWidth && oy < screenHeight) {
					ox = -xOff;
					oy += backgroundImage.getHeight();
					i = 0;
					j++;
				}
			}
			return;
		} 
	}
		
	private static void releaseBackground() {
		backgroundImage = null;
	}

	/**
	 * Three nested one-pixel borders, then a fill inside them. Corner sprites 1 to 4 are drawn
	 * only when arrowFont is loaded.
	 */
	private static void drawFrame(int x, int y, int w, int h) {
		int[] colors = {0xff000000, 0xFFFFFF66, 0xFF662299};
		for (int i = 0; i < colors.length; i++) {
				Engine.graphics.setColor(colors[i]);
				Engine.graphics.drawRect(x - 10 + i, y - 10 + i, w + 20 - 2 * i, h + 20 - 2 * i);
			}
		
		Engine.graphics.setColor(0xff8866dd);
		Engine.graphics.fillRect(x - 10 + 3, y - 10 + 3, w + 20 - 4, h + 20 - 4);
		x += 3;
		y += 3;
		w -= 5;
		h -= 5;
		if (arrowFont != null) {
			drawSprite(arrowFont, 1, x, y, Graphics.BOTTOM | Graphics.RIGHT);
			drawSprite(arrowFont, 4, x, y + h, Graphics.TOP | Graphics.RIGHT);
			drawSprite(arrowFont, 3, x + w, y + h, Graphics.TOP | Graphics.LEFT);
			drawSprite(arrowFont, 2, x + w, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	private static void drawMenuText(int startY, String[] text, int color, int shadow, int shadowCol) {
		if (text != null) {
			if (isCentered) {
				drawFrame(screenWidth - maxLineWidth(text) >> 1, startY + 7 + 10, maxLineWidth(text), text.length * lineHeight);
				Engine.graphics.setColor(color);
				drawLines(text, shadow, shadowCol, centerX, startY + 7 + 10, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			Engine.graphics.setColor(color);
			drawLines(text, shadow, shadowCol, centerX, startY + 4, Graphics.TOP | Graphics.HCENTER);
		}
	}
	private static int maxLineWidth(String[] text) {
		int max = 0;
		for (int i = 0; i < text.length; i++) {
			if (measureText(text[i]) > max)
				max = measureText(text[i]);
		}
		return max;
	}
	/**
	 * The padding must stay in step with the offsets and frame margins used in drawMenuText.
	 */
	private static int measureBlockHeight(String[] arr) {
		if (arr != null) {
			if (isCentered)
				return arr.length * lineHeight + 14 + 10 + 10;
			else
				return arr.length * lineHeight + 8;
		}
		return 0;
	}

	private static void showConfirmDialog() {
		String[] text = {getString(55), getString(56), getString(57)};
		boolean s = currentStage == 10 ? hideHints : showHints;
		openListMenu(new StringBuffer().append(getString(78)).append('\n').append(text[lives + 1]).toString(), s, text, null, lives + 1, 0, screenWidth);
		Engine.setSoftKey(1);
		Engine.setSoftKey(0);
		lastLanguage = lives;
	}

	
	
	private static void showPrimaryMenu() {
		if (currentStage == 10)
			drawMenuPanel();
		else
			drawCenteredList();
	}
	
	private static void handleMenuInput3() {
		int selected;
		if ((selected = pollSelection()) != -1) {
			// Option 0 becomes lives -1, which switches the key remap off. showConfirmDialog
			// indexes its text with lives + 1 to match.
			lives = selected - 1;
			nextScreen = currentStage == 10 ? 11 : 25;
		}
		if (Engine.pendingCommand == 1 || (Engine.tickCounter & 2) != 0) {
			nextScreen = currentStage == 10 ? 4 : 12;
		}
	}

	private static void updateFlags() {
		inputMask = mapBitsToValues(Engine.tickCounter);
		inputMask2 = mapBitsToValues(Engine.keysHeld);
	}
	
	// przeloz bity klawiszy wedlug wybranego ukladu
	private static int mapBitsToValues(int flags) {
		if (lives == -1)
			return flags;
		int val = 0;
		for (int j = 0; j < flagMasks[lives].length; j++) {
			int bit;
			if ((bit = flags >> j & 1) == 1) {
				val |= flagMasks[lives][j];
			}
		}
		return val;
	}
	
	/**
	 * Reverse of the remap. With lives 0 and i 0 it looks for 1<<1 = 2, finds it at j 1 and
	 * returns keyCodes[0], '0'.
	 */
	private static char indexToChar(int i) {
		char c;
		if (lives == -1)
			c = (char) keyCodes[i];
		else {
			i++;
			int j = 0;
			while (j < flagMasks[lives].length && 1 << i != flagMasks[lives][j]) {
				j++;
			}
			c = (char) keyCodes[--j];
		}
		return c;
	}

	// menu wyboru jezyka
	private static void showLanguageMenu() {
		if (languageNames == null)
			loadLanguages();
		String ht = null;
		if (currentScreen != 28)
			ht = getString(160);
		openListMenu(ht, showHints, languageTitles, null, selectedIndex2, 0, screenWidth);
		int c = 1;
		if (currentScreen != 28) {
			Engine.setSoftKey(0);
		} else {
			showOkMessage();
			c = 0;
		}
		Engine.setSoftKey(c);
	}

	// na podstawie pliku lang.txt zaladuj nazwy jezykow i posortuj je
	private static void loadLanguages() {
		try {
			languageNames = readLanguageList();
			languageCount = languageNames.length;
			// Bubble sort by name. Titles are swapped together with names so the two arrays stay
			// index-aligned.
			for (boolean swapped = true; swapped;) {
				swapped = false;
				for (int k = languageNames.length; --k > 0;) {
					if (languageNames[k].compareTo(languageNames[k - 1]) >= 0)
						continue;
					String tmp = languageNames[k];
					languageNames[k] = languageNames[k - 1];
					languageNames[k - 1] = tmp;
					tmp = languageTitles[k];
					languageTitles[k] = languageTitles[k - 1];
					languageTitles[k - 1] = tmp;
					swapped = true;
				}
			}
			selectedIndex2 = 0;
		} catch (Exception e) {
		}
	}

	// obsluga wyboru w menu jezyka
	private static void selectLanguage() {
		int i;
		if ((i = pollSelection()) != -1) {
			mapName = languageNames[i];
			saveSettings();
			selectedIndex2 = i;
			try {
				releaseStrings();
				loadStrings(new StringBuffer().append(mapName).append(".dat").toString());
			} catch (Exception e) {
			}
			showMenu();
			// From screen 28 the next screen depends on whether a save or config exists. From
			// anywhere else it returns to 12.
			nextScreen = currentScreen != 28 ? 12 : (hasSave || hasConfig) ? 13 : 18;
		}
		if (Engine.pendingCommand == 1 || (Engine.tickCounter & 2) != 0) {
			nextScreen = 12;
		}
	}

	private static String[] readLanguageList() throws IOException {
		DataInputStream stream = Engine.openStream("lang.txt");
		StringBuffer buffer = new StringBuffer();
		Vector vector = new Vector();
		// Entries are comma separated and read one byte per char. The last entry is added at end
		// of stream, so an empty file or a trailing comma yields an empty name.
		for (boolean delimiterFound = true; delimiterFound;) {
			try {
				char c;
				if ((c = (char) stream.readByte()) == ',') {
					vector.addElement(buffer.toString());
					buffer.setLength(0);
				} else {
					buffer.append(c);
				}
			} catch (EOFException exception) {
				delimiterFound = false;
				vector.addElement(buffer.toString());
			}
		}

		stream.close();
		String[] names = new String[vector.size()];
		languageTitles = new String[vector.size()];
		// Loads every language file to read its title. It leaves strings holding the table of the
		// entry at index 0, not the language in use.
		for (int k = names.length; --k >= 0;) {
			names[k] = (String) vector.elementAt(k);
			releaseStrings();
			loadStrings(new StringBuffer().append(names[k]).append(".dat").toString());
			languageTitles[k] = getString(156);
		}

		return names;
	}

	// ustaw czcionke i jej rozmiar
	private static void setFontStyle(int fontId) {
		int face;
		int style;
		int size;
		// Low nibble 0 or 1 gives the medium font, anything else the large one. Bit 0x80 is kept
		// in fontStyle and makes text draw fixed-width at the 'M' width.
		switch (fontId & 0xF) {

		case 0:
		case 1:
			face = Font.FACE_PROPORTIONAL;
			style = Font.STYLE_BOLD;
			size = Font.SIZE_MEDIUM;
			break;
		default:
			face = Font.FACE_PROPORTIONAL;
			style = Font.STYLE_BOLD;
			size = Font.SIZE_LARGE;
			break;
		}
		currentFont = Font.getFont(face, style, size);
		fontStyle = fontId;
		lineHeight = currentFont.getHeight() - 0;
		mWidth = currentFont.charWidth('M');
		dotWidth = currentFont.charWidth('.');
		baseline = currentFont.getBaselinePosition();
		// If the baseline sits in the upper half of the line it is measured from the bottom
		// instead.
		if (baseline < lineHeight >> 1)
			baseline = lineHeight - baseline;
		
		if (Engine.graphics != null)
			Engine.graphics.setFont(currentFont);
	}

	private static int measureText(String str) {
		int width;
		return width = (fontStyle & 0x80) == 0 ? currentFont.stringWidth(str) : str.length() * mWidth;
	}

	// rysuj wiersze tekstu jeden pod drugim
	private static void drawLines(String[] list, int shadow, int shadowColor, int x, int y, int anchor) {
		// Vertical anchoring is applied once to the whole block. Each line is then drawn
		// top-anchored, keeping only the horizontal bits.
		if ((anchor & (Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			int height = list.length * lineHeight;
			y -= ((anchor & Graphics.VCENTER) != 0 ? height >> 1 : height);
		}
		anchor &= (Graphics.RIGHT | Graphics.HCENTER);

		for (int i = 0; i < list.length; i++) {
			drawTextWithShadow(list[i], shadow, shadowColor, x, y, anchor);
			y += lineHeight;
		}
	}

	private static void drawTextWithShadow(String str, int shadow, int shadowColor, int x, int y, int anchor) {
		Graphics graphics;
		int color = (graphics = Engine.graphics).getColor();
		// Shadow 1 draws a copy one pixel down and right, then the text. 0 draws the text only,
		// and any other value draws nothing.
		switch (shadow) {
		case 1:
			graphics.setColor(shadowColor);
			drawAlignedText(str, x + 1, y + 1, anchor);
			// fall through
		case 0:
			graphics.setColor(color);
			drawAlignedText(str, x, y, anchor);
			break;
		default:
			break;
		}
	}

	private static void drawAlignedText(String str, int x, int y, int anchor) {
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
			int width = measureText(str);
			// (width + 1) >> 1 rounds half up, so width 7 shifts by 4.
			x -= (anchor & Graphics.RIGHT) != 0 ? width : (width + 1 >> 1); // round(w/2)
		}
		if ((anchor & (Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			y -= ((anchor & Graphics.VCENTER) != 0 ? lineHeight >> 1 : lineHeight);
		}
		Graphics graphics = Engine.graphics;
		if ((fontStyle & 0x80) == 0)
			graphics.drawString(str, x, y, 0);
		else {
			int idx = 0;
			int len = str.length();
			while (--len >= 0) {
				graphics.drawChar(str.charAt(idx++), x, y, 0);
				x += mWidth;
			}
		}
	}

	/**
	 * Returns -1 for a space before '!', '?' or ':' so the line never breaks there. Otherwise 1 is
	 * newline, 2 is other whitespace or control, 3 is '-', 4 is a '|' split mark and 0 is
	 * ordinary.
	 */
	private static int classifyBreak(char[] chars, int i) {
		char c = chars[i];
		if (i < chars.length - 1) {
			char next = chars[i + 1];
			if (c == ' ' && (next == '!' || next == '?' || next == ':'))
				return -1;
		}
		if (c == '\n')
			return 1;
		if (c <= ' ')
			return 2;
		if (c == '-')
			return 3;
		if (c == '|')
			return 4;
		return 0;
	}

	// zawijaj tekst do podanej szerokosci; \n wymusza nowy wiersz, | oznacza miejsce podzialu wyrazu
	private static String[] wrapText(String str, int maxWidth) {
		int pos = 0;
		char[] chararray = str.toCharArray();
		int pendingPos = 0;
		int pendingIdx2 = 0;
		int pendingType = 0;
		int pendingPos2 = 0;
		int pendingIdx3 = 0;
		int pendingType2 = 0;
		int step2 = 0;
		// The capacity is a guess from the '.' width, so setFontStyle must have run first or
		// dotWidth is 0.
		StringBuffer buffer = new StringBuffer(maxWidth / dotWidth);
		Vector vector = new Vector();
		while (pos < chararray.length) {
			char c = chararray[pos];
			int type;
			// Keeps the last two break points so that an overflow landing on a break can fall back
			// to the one before it.
			if ((type = classifyBreak(chararray, pos)) > 0) {
				pendingPos2 = pendingPos;
				pendingIdx3 = pendingIdx2;
				pendingType2 = pendingType;
				pendingPos = pos;
				pendingIdx2 = buffer.length();
				pendingType = type;
				step2 = 1;
				if (type == 1) {
					vector.addElement(buffer.toString());
					buffer.setLength(0);
					step2 = 0;
					++pos;
					continue;
				}
			}
			if (type != 4)
				buffer.append(c);
			if (step2 == 1 && measureText(buffer.toString()) >= maxWidth) {
				// Overflow on a hyphen, or on the character right after a '|' mark, would leave
				// that break useless, so the earlier break is used instead.
				if (type == 3 || (pendingType == 4 && pos - pendingPos == 1)) {
					pendingPos = pendingPos2;
					pendingIdx2 = pendingIdx3;
					pendingType = pendingType2;
				}
				// A break at '-' keeps the hyphen on the finished line.
				if (pendingType == 3)
					++pendingIdx2;
				buffer.setLength(pendingIdx2);
				// A '|' mark is never copied into the text; it shows as '-' only when the line
				// actually splits there.
				if (pendingType == 4)
					buffer.append('-');
				vector.addElement(buffer.toString());
				buffer.setLength(0);
				// Rewinds to the break. The ++pos below resumes after it, so a space break drops
				// the space that was cut.
				pos = pendingPos;
				step2 = 0;
			}
			++pos;
		}
		vector.addElement(buffer.toString());
		String[] starray = new String[vector.size()];
		vector.copyInto(starray);
		return starray;
	}

	private static void setMapData(SpriteSheet[] sprites, Animation[] animations, byte[] tiles, byte[] map, int mapWidth,
			int mapHeight, int tilesWide, int tileHeight) {
		tileSprites = sprites;
		animations2 = animations;
		animFrames = new int[animations.length];
		mapTileIds = tiles;
		mapGrid = map;
		areaOffsetA = mapWidth;
		areaOffsetB = mapHeight;
		tileWidth = tilesWide;
		gapY = tileHeight;
		itemX = mapWidth * tilesWide;
		itemY = mapHeight * tileHeight;
	}

	private static void releaseMapData() {
		tileSprites = null;
		animations2 = null;
		mapTileIds = null;
		mapGrid = null;
		animFrames = null;
	}
	
	// rysuj widoczny fragment mapy kafelkow
	private static void drawMap(int mapX, int mapY, int width, int height) {
		// Starts at the negative remainder so a partly scrolled row is drawn. For example, mapY 37
		// with gapY 16 gives y -5, beginning at map row 2.
		int y = -mapY % gapY;
		int row = mapY / gapY * areaOffsetA;
		int x = -mapX % tileWidth;
		int col = mapX / tileWidth;
		for (; y < height; y += gapY) {
			int cell = row + col;
			for (int cx = x; cx < width; cx += tileWidth) {
				int idx2;
				// A map byte of 0xFF (index 0x1FE) is an empty cell and is skipped. Every other
				// cell uses two bytes in mapTileIds: sprite index and frame, or -1 and an
				// animation index.
				if ((idx2 = (mapGrid[cell++] & 0xFF) << 1) == 0x1FE)
					continue;
				byte id;
				if ((id = mapTileIds[idx2++]) >= 0)
					tileSprites[id].drawFrame(mapTileIds[idx2], cx, y);
				else {
					byte animId = mapTileIds[idx2];
					animations2[animId].draw(animFrames[animId], tileSprites[id], cx, y, 0);
				}
			}
			row += areaOffsetA;
		}
	}

	private static void loadMap(DataInputStream stream) {
		try {
			int mapWidth = stream.readUnsignedShort();
			int mapHeight = stream.readUnsignedShort();
			int tilesWide = stream.readUnsignedByte();
			int tileHeight = stream.readUnsignedByte();
			int tileCount = stream.readUnsignedByte();
			// Two header bytes are read and ignored.
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int animCount = stream.readUnsignedByte();
			int spriteCount = stream.readUnsignedByte();
			SpriteSheet[] sprites = new SpriteSheet[spriteCount];
			Animation[] animations = new Animation[animCount];
			int animIdx = 0;
			byte[] tiles = new byte[2 * tileCount];
			int tmpIdx = 0;
			// Tile indices are numbered in file order: each sprite's frames, then that sprite's
			// animations. The map bytes refer to this numbering.
			for (int spr = 0; spr < spriteCount; spr++) {
				int slen = stream.readUnsignedShort();
				int alen = stream.readUnsignedByte();
				byte[] fo = new byte[alen];
				byte[] ft = new byte[alen];
				for (int j = 0; j < alen; j++) {
					fo[j] = stream.readByte();
					ft[j] = stream.readByte();
					tiles[tmpIdx * 2] = (byte) spr;
					tiles[tmpIdx * 2 + 1] = (byte) j;
					tmpIdx++;
				}
				sprites[spr] = loadSprite(slen, fo, ft, true, false);
				int na = stream.readUnsignedByte();
				for (int j = 0; j < na; j++) {
					int len = stream.readUnsignedByte();
					Animation anim = new Animation(len, len, 1);
					for (int k = 0; k < len; k++) {
						anim.setFrame(k, k, stream.readByte(), stream.readUnsignedShort(), 0, 0);
					}

					tiles[tmpIdx * 2] = -1;
					tiles[tmpIdx * 2 + 1] = (byte) animIdx;
					tmpIdx++;

					animations[animIdx] = anim;
					animIdx++;
				}
			}
			byte[] map = new byte[mapHeight * mapWidth];
			for (int i = 0; i < map.length; i++)
				map[i] = (byte) stream.readUnsignedByte();
			setMapData(sprites, animations, tiles, map, mapWidth, mapHeight, tilesWide, tileHeight);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Inclusive on both ends; lo 3 and hi 5 give 3, 4 or 5. hi must be at least lo, or the divisor
	 * can be 0.
	 */
	private static int randomInRange(int lo, int hi) {
		return Math.abs(random.nextInt() % (hi - lo + 1)) + lo;
	}

	// laduj arkusz sprite'ow i jego klatki z zasobu o podanym indeksie
	private static SpriteSheet loadSprite(int spriteOffset, byte[] frameOrder, byte[] frameFlip, boolean flag, boolean mirrored) throws IOException {
		DataInputStream stream = Engine.openResource(spriteOffset);
		String spritefile = new StringBuffer().append(stream.readUTF()).append(".png").toString();
		long[] flist = new long[stream.readUnsignedByte()];
		for (int i = 0; i < flist.length; i++)
			flist[i] = stream.readLong();
		if (frameOrder == null) {
			frameOrder = new byte[flist.length];
			for (int i = frameOrder.length - 1; i >= 0; i--)
				frameOrder[i] = (byte) i;
		}
		if (frameFlip == null)
			frameFlip = new byte[flist.length];
		// Mirroring doubles the frame list. The second half reuses the same frames with the flip
		// value shifted by 4 mod 8, so 1 becomes 5 and 6 becomes 2.
		if (mirrored) {
			int flen = frameOrder.length;
			byte[] nfo = new byte[flen << 1];
			byte[] nft = new byte[flen << 1];
			for (int m = flen - 1; m >= 0; m--) {
				nfo[m] = frameOrder[m];
				nfo[m + flen] = frameOrder[m];
				nft[m] = frameFlip[m];
				nft[m + flen] = (byte) ((frameFlip[m] + 4) % 8);
			}
			frameOrder = nfo;
			frameFlip = nft;
		}
		return SpriteSheet.create(spritefile, flist, frameOrder, frameFlip);
	}
	
	private static void drawSprite(SpriteSheet la, int frame, int x, int y, int anchor) {
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
			int width = la.frameWidth(frame);
			x -= (anchor & Graphics.RIGHT) != 0 ? width : width >>> 1;
		}
		if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			int height = la.frameHeight(frame);
			y -= (anchor & Graphics.BOTTOM) != 0 ? height : height >>> 1;
		}
		la.drawFrame(frame, x, y);
	}
	
	// wygladzenie (smoothstep) w formacie 16.16
	private static long computeScale(long elapsed, long duration) {
		// Smoothstep in 16.16 fixed point. t runs from 65536 down to 0 as elapsed goes from 0 to
		// duration, and the result is 65536 - (3t² - 2t³). For example, elapsed 0 gives 0, elapsed
		// = duration/2 gives t 32768, sq 16384, result 32768, and elapsed = duration gives 65536.
		// duration must be nonzero.
		long t = (duration - elapsed << 16) / duration;
		long sq = t * t >> 16;
		return 65536L - (3L * sq - 2L * (sq * t >> 16));
	}

	private static void resetPending() {
		pendingFlags = 0;
		pendingX = -1;
		pendingY = 0;
		pendingIndex2 = 0;
	}

	private static void setPendingPosition(int x, int y) {
		pendingFlags |= 2;
		pendingX = x;
		pendingY = y;
	}

	private static void setPendingIndex(int index) {
		pendingIndex2 = index;
		pendingFlags |= 1;
	}

	private static void flushPending() {

		// Only the position flag causes an action. The index flag is cleared along with it.
		if ((pendingFlags & 2) != 0) {
			Engine.moveTo(pendingX, pendingY);
		}
		
		pendingFlags = 0;
	}

	// laduj teksty z pliku *.dat wybranego jezyka
	private static void loadStrings(String fileName) throws IOException {
		DataInputStream stream;
		(stream = Engine.openStream(fileName)).readInt();
		int tableSize = stream.readInt();
		stream.skipBytes(tableSize);
		stream.readInt();
		strings = new String[tableSize / 4];
		for (int idx = 0; idx < strings.length; idx++) {
			strings[idx] = stream.readUTF();
		}

		stream.close();
	}

	// uwalnia bufor Stringow z *.dat
	private static void releaseStrings() throws IOException {
		strings = null;
	}

	private static String getString(int idx) {
		return strings[idx];
	}
}
