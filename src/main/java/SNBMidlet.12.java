import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SNBMidlet extends GameBase {
	public static long lastScrollTime;
	public static int nextScreen = -1;
	public static int inputFlags;
	public static int frameCounter;
	public static int[] soundIds;
	public static boolean soundOn;
	private static boolean sessionActive;
	public static short[] mapTiles;
	public static byte[] mapFlags;
	public static short[] mapObjects;
	public static int currentLevel;
	public static int maxScroll;
	public static int worldIndex;
	public static String statusText;
	public static boolean gamePaused;
	public static boolean hasSavedGame;
	public static int gameState;
	public static int[] levelScores;
	public static int[] levelTimes;
	public static int previousState;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int viewportMode;
	public static SpriteSet font;
	private static int mapTimer;
	public static int score;
	public static int coins;
	public static int timeLeft;
	public static int bonusScore;
	public static int highScore;
	private static int fadeLevel;
	private static int overlayMode;
	private static int backgroundScroll;
	public static int bonusBits;
	public static int cooldownTimer;
	public static int cooldownKeys;
	public static boolean needsRedraw;
	public static int redrawMode;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static int hudColor;
	public static String[][] pageLines;
	public static String[] menuTexts;
	public static int[] commandCodes;
	public static String[] currentHeader;
	public static String[] firstColumn;
	public static String[] secondColumn;
	private static int pageLeft;
	private static int pageTop;
	private static int fontHeight;
	private static int titleHeight;
	private static SpriteSet imageFont;
	private static int[] menuRowWidths;
	private static int menuTop;
	private static int commandOffset;
	private static int menuStyle2;
	private static int menuHover;
	private static int[] colorTable;
	private static int textEffect;
	private static int textEffectColor;
	private static int pageAlign;
	public static int headerHeight;
	public static int pageFontStyle = 0;
	public static boolean usingSingleColumn = false;
	public static long scrollDistance;
	public static int scrollSign;
	public static boolean awaitingConfirm;
	public static boolean atPageEnd;
	public static int leftIconId = 5;
	public static int maxFrames = 6;
	public static boolean showHints = true;
	public static int animIndex;
	public static int wrapMaskOff;
	public static int selectedIndex;
	private static String[][] menuRows;
	private static String[] menuTitleRows;
	private static int[] itemStates;
	private static int[] itemWidths;
	private static int menuHeight;
	private static int menuWidth;
	public static int menuStyle;
	public static int firstSelectableIndex;
	public static int titleState;
	public static SpriteSet titleFont;
	public static Image splashImage;
	public static int lastSelection;
	public static boolean hudShown;
	private static int[] levelData;
	private static int[] linkData;
	private static SpriteSet spriteSheet;
	private static Animation levelAnimator;
	private static int animFrame;
	private static int startX2;
	private static int startY2;
	private static int currentX;
	private static int currentY;
	private static int selectedNode;
	private static int zoom;
	private static int speed;
	private static int lastChosen;
	private static String[] footerText;
	public static int pendingIndex = -1;
	public static String[] optionLabels;
	private static int[] particlePositions;
	private static int minOffset;
	private static int maxOffset;
	private static int offsetRange;
	public static int pendingOption;
	public static int jumpTargetY;
	public static int anchorY2;
	public static int anchorTarget;
	public static SpriteSet noticeIcons;
	public static boolean isCentered;
	public static boolean finished;
	public static int lineHeight;
	public static int baseline;
	
	/**
	 * Draws the current page of text: header, text blocks, images and split
	 * halves of blocks that were too high for one page.
	 */
	private static void drawPageText() {
		int i = 0;
		boolean hasColor = false;
		int overrideColor = 0;
		int y = pageTop;
		int x = pageLeft;
		if (currentHeader != null) {
			Engine.graphics.setColor(colorTable[2]);
			drawMenuText(pageTop, currentHeader, colorTable[2], 1, -10074949);
			y += measureBlockHeight(currentHeader);
		}
		setFontStyle(pageFontStyle);
		if ((pageAlign & 1) != 0) {
			// fontHeight is the width the page text is wrapped to, so half of it centers the text
			// and all of it right-aligns it.
			x += fontHeight >> 1;
		}
		if ((pageAlign & 8) != 0) {
			x += fontHeight;
		}
		if ((pageAlign & 2) != 0) {
			// Shift binds looser than minus: with titleHeight 100 and headerHeight 60 this adds
			// 20.
			y += titleHeight - headerHeight >> 1;
		}
		if ((pageAlign & 0x20) != 0) {
			y += titleHeight - headerHeight;
		}
		// Keeps only the horizontal anchor bits (Graphics.HCENTER 1, LEFT 4, RIGHT 8) and forces
		// TOP 16; vertical centering (2) and bottom (0x20) are done above by moving y with the
		// spare height.
		int anchor = pageAlign & 0xd | 0x10;
		// Walks only the slots of the current page, as counted by layoutPage.
		for (; i < menuRowWidths[menuTop]; i += 2) {
			switch (commandCodes[commandOffset + i]) {
				case 0: {
					Engine.graphics.setColor(hasColor ? overrideColor : colorTable[0]);
					int text = commandCodes[commandOffset + i + 1];
					drawLines(pageLines[text], textEffect, textEffectColor, x, y, anchor);
					y += lineHeight * pageLines[text].length;
					break;
				}
				case 1: {
					Engine.graphics.setColor(hasColor ? overrideColor : colorTable[1]);
					int text = commandCodes[commandOffset + i + 1];
					drawLines(pageLines[text], textEffect, textEffectColor, x, y, anchor);
					y += lineHeight * pageLines[text].length;
					break;
				}
				case 3:
					// color override for the following text
					hasColor = true;
					overrideColor = commandCodes[commandOffset + i + 1];
					break;
				case 7:
					drawSprite(imageFont, commandCodes[commandOffset + i + 1], x, y, anchor);
					y += imageFont.getFrameHeight(commandCodes[commandOffset + i + 1]);
					break;
				case 11:
				case 12: {
					Engine.graphics.setColor(hasColor ? overrideColor : colorTable[0]);
					String[] column = firstColumn;
					if (commandCodes[commandOffset + i] == 12) {
						column = secondColumn;
					}
					drawLines(column, textEffect, textEffectColor, x, y, anchor);
					y += lineHeight * firstColumn.length;
				}
				// falls through: these commands take a single slot
				case 9:
					i--;
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Returns true if there is still text which isn't shown
	 */
	private static boolean hasMoreLines() {
		// menuHover collects frame time since the page was laid out; layoutPage resets it.
		menuHover += frameDelta;
		
		// In style 0 the check is whether the page just laid out has content; other styles check
		// whether anything lies past the page shown.
		if (menuStyle2 == 0) {
			// pages turn by themselves after a while
			if (menuHover > 5000) {
				layoutPage();
			}
			if (commandOffset < commandCodes.length) {
				return true;
			}
			return false;
		}
		if (commandOffset + menuRowWidths[menuTop] < commandCodes.length) {
			return true;
		}
		return false;
	}
	
	/**
	 * Prepares the next auto-wrapped page of text for display: finds how many
	 * commands fit on the page. A text block that is higher than the page is
	 * split into two halves.
	 */
	private static void layoutPage() {
		menuHover = 0;
		// menuRowWidths[menuTop] holds the slot count of the page shown, so the array needs an
		// entry for every page laid out.
		commandOffset += menuRowWidths[menuTop];
		menuTop++;
		
		int currLineA = commandOffset;
		int textLineA = commandOffset;
		int heightA = 0;
		if (currentHeader != null && currLineA < commandCodes.length
				&& commandCodes[currLineA] != 2) {
			heightA = 0 + measureBlockHeight(currentHeader);
		}
		
		int vpHeight = titleHeight - heightA;
		boolean done = false;
		int splits = 0;
		
		while (!done && heightA < titleHeight && currLineA < commandCodes.length) {
			// whether the page may end after this command
			boolean goodPage = true;
			boolean isTextBlock = false;
			switch (commandCodes[currLineA]) {
				case 0:
					isTextBlock = true;
					break;
				
				case 1:
					// Type 1 text may not end a page, so it stays with whatever follows it.
					goodPage = false;
					isTextBlock = true;
					break;
				
				case 2:
					// header: starts a new page unless it is the first command
					if (currLineA != commandOffset) {
						done = true;
					} else {
						int headerStartA = commandCodes[currLineA + 1];
						currentHeader = wrapText(menuTexts[headerStartA], fontHeight);
						heightA += measureBlockHeight(currentHeader);
						vpHeight = titleHeight - heightA;
					}
					goodPage = false;
					break;
				
				case 7:
					// image - we know its height from its source
					heightA += imageFont.getFrameHeight(commandCodes[currLineA + 1]);
					// falls through
				default:
					goodPage = false;
					break;
				
				case 11:
					heightA += lineHeight * firstColumn.length;
					// 11 and 12 take one slot, so stepping back one before the += 2 moves on by
					// one: 11 at slot p leads to 12 at p+1 and then on to p+2.
					currLineA--;
					splits++;
					break;
				
				case 12:
					heightA += lineHeight * secondColumn.length;
					currLineA--;
					// The second half always ends the page, so the two halves land on different
					// pages.
					done = true;
					splits++;
					break;
			}
			if (isTextBlock) {
				int limit = commandCodes[currLineA + 1];
				String[] tmpLines;
				if (usingSingleColumn) {
					pageLines[limit] = new String[1];
					pageLines[limit][0] = menuTexts[limit];
				} else {
					pageLines[limit] = wrapText(menuTexts[limit], fontHeight);
				}
				// Find height of current block of text
				int blockHeight = lineHeight * pageLines[limit].length;
				if (blockHeight >= vpHeight) {
					// The block of text doesn't fit: split it into two halves
					commandCodes[currLineA] = 11;
					commandCodes[currLineA + 1] = 12;
					// The second half takes the odd line, e.g. 7 lines give 3 lines in firstColumn
					// and 4 in secondColumn.
					int hFaceStart = pageLines[limit].length / 2;
					firstColumn = new String[hFaceStart];
					secondColumn = new String[pageLines[limit].length - hFaceStart];
					for (int k = 0; k < pageLines[limit].length; k++) {
						tmpLines = k < hFaceStart ? firstColumn : secondColumn;
						tmpLines[k < hFaceStart ? k : k - hFaceStart] = pageLines[limit][k];
					}
					// Stepping back two cancels the += 2 below, so the next pass reads the 11 just
					// written at the same slot.
					currLineA -= 2;
					blockHeight = 0;
				} else {
					splits++;
				}
				heightA += blockHeight;
			}
			currLineA += 2;
			// a following 9 keeps this command on the page with the next one
			if (currLineA < commandCodes.length && commandCodes[currLineA] == 9) {
				goodPage = false;
				currLineA++;
			}
			// The end of the command list is always a valid page break.
			if (currLineA == commandCodes.length) {
				goodPage = true;
			}
			// A break is taken where the content fits, or where only one block or half is on the
			// page so far, so a lone block taller than the page still gets a page of its own.
			if (goodPage && (heightA < titleHeight || splits == 1)) {
				textLineA = currLineA;
				headerHeight = heightA;
			}
		}
		// Stores how many command slots this page uses; if no break was taken it is 0 and the next
		// call starts again from the same offset.
		menuRowWidths[menuTop] = textLineA - commandOffset;
	}
	
	private static void clearPageData() {
		pageLines = null;
		currentHeader = null;
		
		menuTexts = null;
		commandCodes = null;
		menuRowWidths = null;
		
		imageFont = null;
		colorTable = null;
		usingSingleColumn = false;
		
		clearOverlay();
		firstColumn = null;
		secondColumn = null;
	}
	
	private static void showNotice(String notice) {
		atPageEnd = false;
		
		setViewport(0);
		loadDataFile();
		// Text width is the screen less the icon, a 3 pixel gap and a 15 pixel margin, e.g. 240 -
		// 40 - 3 - 15 = 182.
		int menuTextW = screenWidth - noticeIcons.getFrameWidth(0) - 3 - 15;
		
		String[] infoLines = wrapText(notice, menuTextW);
		usingSingleColumn = true;
		showTextMenu(infoLines, null, null, noticeIcons.getFrameWidth(0) + 3, screenHeight - 58 + 3, menuTextW,
				54, 1, -1, -15790321, -1, 1, -10074949, 20);
		scrollDistance = 0L;
	}
	
	/**
	 * Turns the page on key press once the panel has stopped moving
	 */
	private static void updatePaging() {
		// Same confirm key mask as pollSelection; the page cannot turn while the panel moves.
		if ((Engine.pointerState == 3 || (Engine.tickCounter & 0x20040) != 0) && getProgress() == 0) {
			layoutPage();
		}
		atPageEnd = !hasMoreLines();
	}
	
	private static void drawProgressBar() {
		setViewport(0);
		if (awaitingConfirm || getProgress() != 0) {
			// The panel is 58 pixels high. Scrolling up slides it in from the bottom edge,
			// scrolling down slides it out; at 50 percent, 29 pixels of it show.
			int y = scrollSign == -1 ? screenHeight - 58 * (100 - getProgress()) / 100
					: screenHeight - 58 * getProgress() / 100;
			Engine.graphics.setColor(-7837987);
			Engine.graphics.fillRect(noticeIcons.getFrameWidth(0) + 0, y, screenWidth - noticeIcons.getFrameWidth(0), 58);
			
			Engine.graphics.setColor(-16777216);
			Engine.graphics.drawLine(0, y, screenWidth, y);
			Engine.graphics.setColor(-10083687);
			Engine.graphics.drawLine(0, y + 2, screenWidth, y + 2);
			Engine.graphics.setColor(-154);
			Engine.graphics.drawRect(0, y + 1, screenWidth - 1, 56);
			
			drawSprite(noticeIcons, 0, 0, y + 58, Graphics.BOTTOM | Graphics.LEFT);
			
			// Text is drawn only once the panel stands still.
			if (getProgress() == 0) {
				drawPageText();
			}
		}
	}
	
	/**
	 * Flushes page data and requests a repaint
	 */
	private static void resetState() {
		clearOverlay();
		
		clearPageData();
		
		Engine.requestRepaint();
		scrollDistance = 0L;
	}
	
	/**
	 * Prepare for scrolling down completely
	 */
	private static void startScrollDown() {
		// 32768 is the full distance that getProgress scales against.
		scrollDistance = 32768L;
		scrollSign = 1;
	}
	
	/**
	 * Prepare for scrolling up completely
	 */
	private static void startScrollUp() {
		scrollDistance = 32768L;
		scrollSign = -1;
	}
	
	/**
	 * @return progress of scrolling in percent, 0 when scrolling is over
	 */
	private static int getProgress() {
		long sp = computeScale(scrollDistance, 32768L);
		if (scrollDistance <= 0L) {
			return 0;
		}
		// Makes drawMenuPanel repaint the scene behind it while the panel moves.
		finished = true;
		// 6553600 is 100 in 16.16 fixed point
		return (int) (6553600L * sp >> 16 >> 16);
	}
	
	/**
	 * Decrease scrolling progress by the time of the last frame
	 */
	private static void decayScroll() {
		// May go below zero; getProgress reports that as 0.
		scrollDistance = scrollDistance > 0L ? scrollDistance - lastScrollTime
				: 0L;
	}
	
	private static void showMenuBlock(String header, boolean isCentered, String[] items,
			int[] itemTypes, int selectedIndex, int style, int textMarginX) {
		if (itemTypes != null) {
			itemStates = itemTypes;
		} else {
			// all items selectable
			itemStates = new int[items.length];
			for (int k = itemStates.length; --k >= 0;) {
				itemStates[k] = 0;
			}
		}
		
		menuStyle = style;
		
		// key masks for moving to the next and to the previous item
		switch (menuStyle) {
		case 0:
			animIndex = 66048;
			wrapMaskOff = 32776;
			break;
		
		case 1:
			animIndex = 16512;
			wrapMaskOff = 8224;
			break;
		
		// Other styles ignore the next and previous keys.
		default:
			animIndex = 0;
			wrapMaskOff = 0;
			break;
		}
		loadDataFile();
		
		SNBMidlet.isCentered = isCentered;
		
		// clear everything from current menu
		menuTitleRows = null;
		menuWidth = 0;
		menuHeight = 0;
		
		menuRows = new String[items.length][];
		itemWidths = new int[items.length];
		
		// leave room for the selector markers on both sides
		textMarginX = textMarginX - (font.getFrameWidth(6) + 2) * 2;
		
		// remember width of every item, total width and height of menu
		if (header != null) {
			menuTitleRows = wrapText(header, textMarginX - 20);
			
			menuHeight += measureBlockHeight(menuTitleRows);
			if (maxLineWidth(menuTitleRows) > menuWidth) {
				menuWidth = maxLineWidth(menuTitleRows);
			}
		}
		
		for (int i = 0; i < items.length; i++) {
			// State 2 hides an item: it gets no rows, width or height and is skipped in drawing.
			if (itemStates[i] != 2) {
				// Item text wraps 20 pixels narrower than the margin, e.g. 240 with 10 pixel
				// markers leaves 216 and wraps at 196.
				menuRows[i] = wrapText(items[i], textMarginX - 20);
				
				menuHeight += menuRows[i].length * lineHeight;
				itemWidths[i] = maxLineWidth(menuRows[i]);
				if (itemWidths[i] > menuWidth) {
					menuWidth = itemWidths[i];
				}
			}
		}
		SNBMidlet.selectedIndex = selectedIndex;
		
		// The marker room taken off above is added back so the panel frames the selectors.
		menuWidth += (font.getFrameWidth(6) + 2) * 2;
		finished = true;
	}
	
	/**
	 * @return index of the chosen item, or -1 if nothing was chosen
	 */
	private static int pollSelection() {
		int keys = Engine.tickCounter;
		int selection = -1;
		if ((keys & animIndex) != 0) {
			// Go to next selectable item
			do {
				selectedIndex++;
				selectedIndex %= menuRows.length;
			} while (itemStates[selectedIndex] != 0);
			// Moving returns -1, so a key press that moves never also chooses.
			return selection;
		}
		if ((keys & wrapMaskOff) != 0) {
			// Go to previous selectable item, wrapping to the last one
			selectedIndex--;
			boolean aboveMinimum = selectedIndex >= 0;
			while (true) {
				if (aboveMinimum) {
					if (itemStates[selectedIndex] != 0) {
						selectedIndex--;
						aboveMinimum = selectedIndex >= 0;
						continue;
					}
					return selection;
				}
				selectedIndex = menuRows.length - 1;
				aboveMinimum = true;
			}
		}
		// Choosing uses the same key mask as page turning, or pointerState 0.
		if ((keys & 0x20040) != 0 || Engine.pointerState == 0) {
			selection = selectedIndex;
		}
		return selection;
	}
	
	private static void drawCenteredList() {
		drawBackground();
		int dy = screenHeight - menuHeight >> 1;
		drawMenuItems(dy);
		drawMenuText(0, menuTitleRows, -1, 1, -10074949);
	}
	
	private static void drawSelectedItem(int screenY) {
		drawBackground();
		Engine.graphics.setColor(-1);
		drawLines(menuRows[selectedIndex], 0, 0, centerX, screenY, Graphics.HCENTER | Graphics.VCENTER);
		drawSelector(screenY - (lineHeight >> 1), itemWidths[selectedIndex], false);
	}
	
	private static void drawMenuPanel() {
		if (finished) {
			// redraw what is behind the menu window
			needsRedraw = true;
			prepareRedraw();
			drawScene();
			finished = false;
		}
		setViewport(2);
		int menuTop2 = screenHeight - menuHeight >> 1;
		int menuLeft2 = screenWidth - menuWidth >> 1;
		drawFrame(menuLeft2, menuTop2, menuWidth, menuHeight);
		drawMenuText(menuTop2, menuTitleRows, -1, 1, -10074949);
		drawMenuItems(menuTop2);
	}
	
	private static void drawMenuItems(int menuTop2) {
		int itemTop = menuTop2 + measureBlockHeight(menuTitleRows);
		for (int i = 0; i < menuRows.length; i++) {
			if (itemStates[i] != 2) {
				// Only state 0 can be selected; states 1 and 3 are still drawn, but in other
				// colours.
				if (itemStates[i] == 0) {
					Engine.graphics.setColor(-1);
				} else {
					if (itemStates[i] == 3) {
						Engine.graphics.setColor(-8926);
					} else {
						Engine.graphics.setColor(-10074949);
					}
				}
				drawLines(menuRows[i], 0, 0, centerX, itemTop, Graphics.TOP | Graphics.HCENTER);
				if (i == selectedIndex) {
					boolean currentItem = true;
					if (i < firstSelectableIndex) {
						// markers are swapped for items before the first selectable one
						currentItem = false;
					}
					// Centers the markers on a multi-line item: 3 lines of 12 pixels move them
					// down 12.
					drawSelector(itemTop + ((menuRows[i].length - 1) * lineHeight >> 1),
							itemWidths[i], currentItem);
				}
				itemTop += menuRows[i].length * lineHeight;
			}
		}
	}
	
	private static void drawSelector(int screenY, int width, boolean currentItem) {
		int dx = (width >> 1) + font.getFrameWidth(leftIconId) + 2;
		
		// blinking
		if (inputFlags % 400 < 200) {
			dx++;
		}
		int leftMarker = leftIconId;
		int rightMarker = maxFrames;
		if (!currentItem) {
			// reverse markers
			leftMarker = maxFrames;
			rightMarker = leftIconId;
		}
		screenY += 2 * baseline / 3 - (font.getFrameHeight(leftIconId) >> 1) - 1;
		drawSprite(font, leftMarker, centerX - dx - 1, screenY,
				Graphics.TOP | Graphics.LEFT);
		drawSprite(font, rightMarker, centerX + dx - 1, screenY,
				Graphics.TOP | Graphics.RIGHT);
	}
	
	/**
	 * Set specified item of menu to new value
	 */
	private static void setLine(String text, int itemIndex) {
		menuRows[itemIndex] = wrapText(text, screenWidth);
		itemWidths[itemIndex] = maxLineWidth(menuRows[itemIndex]);
	}
	
	/***
	 * Flush all menu-related stuff
	 */
	private static void clearMenu() {
		menuRows = null;
		itemStates = null;
		itemWidths = null;
		clearOverlay();
		firstSelectableIndex = 0;
		menuTitleRows = null;
	}
	
	/***
	 * Loads title resources and builds the title menu
	 */
	private static void showTitleScreen() {
		clearButtonCooldowns();
		
		// Resources load once; releaseTitleResources clears them so they load again next time.
		if (titleFont == null) {
			try {
				Engine.openArchive("/b.mbf");
				titleFont = loadSprite(138, null, null, false, false);
				Engine.closeArchive();
				// hudShown is set by initGame2, which unloads sounds; coming back reloads them
				// once.
				if (hudShown) {
					loadSounds();
					setPendingPosition(soundIds[3], -1);
					hudShown = false;
				}
				if (titleState == 0) {
					splashImage = Engine.loadImage("ss.png");
				}
			} catch (Exception ex) {
				GameBase.onLoadError();
			}
		}
		
		setViewport(0);
		
		String[] titleMenu = new String[] { getString(192),
				getString(17), getString(171),
				getString(93), getString(67),
				getString(82) };
		
		// Seven states for six items; state 1 on the second item shows it dimmed and unselectable
		// until hasSavedGame makes it 0.
		int[] menuCommands = new int[] { 0, 1, 0, 0, 0, 0, 0 };
		
		if (hasSavedGame) {
			menuCommands[1] = 0;
		}
		
		// handleMenuInput stores -1 whenever nothing was chosen, so the menu starts on the first
		// item unless an item was picked.
		if (lastSelection == -1) {
			lastSelection = 0;
		}
		
		showMenuBlock(null, showHints, titleMenu, menuCommands, lastSelection, 1, screenWidth);
		Engine.clearKeys();
		Engine.requestRepaint();
		if (titleState == 1) {
			Engine.resetLayer(0);
		}
	}
	
	/**
	 * Handles selection of title menu items
	 */
	private static void handleMenuInput() {
		tickButtonCooldowns();
		
		if (titleState == 0) {
			// any key or screen tap leaves the splash screen
			if (Engine.tickCounter != 0 || Engine.pointerState != -1) {
				titleState = 1;
				Engine.resetLayer(0);
			}
		} else {
			lastSelection = pollSelection();
			int screen;
			switch (lastSelection) {
			case 0:
				screen = 15;
				break;
			case 1:
				screen = 19;
				break;
			case 2:
				screen = 12;
				break;
			case 3:
				screen = 16;
				break;
			case 4:
				screen = 14;
				break;
			case 5:
				pendingOption = 4;
				screen = 17;
				break;
			default:
				return;
			}
			nextScreen = screen;
		}
	}
	
	/**
	 * Draws title screen with items. Suppose to be run after showTitleScreen()
	 * method is called.
	 */
	private static void drawTitleScreen() {
		// One eighth of the height left after the logo and one text line, e.g. (320 - 16 - 80) >>
		// 3 = 28; the item then sits below the logo after four such gaps, at 80 + 112 + 8 = 200.
		int titleStartY = screenHeight - lineHeight - titleFont.getFrameHeight(0) >> 3;
		int itemTitleStart = titleFont.getFrameHeight(0) + 4 * titleStartY + (lineHeight >> 1);
		if (titleState == 0) {
			// "press any key" screen
			fillViewport(0, -16777216);
			Engine.graphics.drawImage(splashImage, centerX,
					screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			// Blinks: shown for half of every 600 frames.
			if (frameCounter % 600 < 300) {
				Engine.graphics.setColor(-1);
				drawLines(wrapText(getString(190), screenWidth), 1, -16777216, centerX, 3 * screenHeight >>> 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		} else {
			drawSelectedItem(itemTitleStart);
			drawSprite(titleFont, 0, centerX, titleStartY, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	private static void releaseTitleResources() {
		clearMenu();
		titleFont = null;
		splashImage = null;
	}
	
	/***
	 * Initializes the world map
	 */
	private static void initGame2() {
		unloadSounds();
		hudShown = true;
		soundOn = false;
		optionLabels = new String[] { getString(125), getString(134), getString(135), getString(136),
				getString(137), getString(138), getString(139), getString(140),
				getString(141), getString(126),
				getString(127).replace('#', indexToChar(10)).replace('*',
						indexToChar(11)),
				getString(128), getString(129), getString(130), getString(131),
				getString(132), getString(133) };
		initMenuTexts();
		anchorY2 = 26;
		anchorTarget = 0;
		jumpTargetY = 0;
		resetMapState();
		
		isCentered = showHints;
		
		loadDataFile();
		awaitingConfirm = false;
		
		// four values per level; the first two are its map position
		levelData = new int[] {
				3, 2, 0, 6,
				4, 2, 11, 1,
				5, 2, 1, 4,
				5, 3, 6, 2,
				2, 2, 12, 1,
				2, 3, 2, 4,
				1, 3, 7, 2,
				3, 3, 13, 1,
				3, 4, 3, 4,
				4, 4, 8, 2,
				3, 1, 14, 1,
				4, 1, 4, 4,
				5, 1, 9, 2,
				2, 1, 10, 4,
				1, 2, 5, 4 };
		
		// links between levels: from, to, open flag
		linkData = new int[] {
				0, 1, 0,
				1, 2, 0,
				2, 3, 0,
				0, 4, 0,
				4, 5, 0,
				5, 6, 0,
				0, 7, 0,
				7, 8, 0,
				8, 9, 0,
				0, 10, 0,
				10, 11, 0,
				11, 12, 0,
				10, 13, 0,
				4, 14, 0 };
		
		try {
			Engine.openArchive("/b.mbf");
			
			spriteSheet = loadSprite(129, null, null, false,
					false);
			
			levelAnimator = Animation.load(67, 1);
			Engine.closeArchive();
		} catch (Exception ex) {
		}
		
		selectedNode = currentLevel;
		animFrame = 1;
		// Map positions are in grid units of 70 pixels.
		startX2 = levelData[selectedNode * 4 + 0] * 70;
		startY2 = levelData[selectedNode * 4 + 1] * 70;
		currentX = startX2;
		currentY = startY2;
		zoom = 32768;
		speed = 1500;
		lastChosen = -1;
		
		Engine.resetLayer(0);
		Engine.resetLayer(1);
		
		// open the links to completed levels
		for (int i = 0; i < 14; i++) {
			// maxScroll holds one bit per completed level, and a link opens when its target's bit
			// is set. The link at pendingIndex is left closed here for unlockLevel to open.
			if (pendingIndex != i
					&& (maxScroll & 1 << linkData[i * 3 + 1]) != 0) {
				linkData[i * 3 + 2] = 1;
			}
		}
		if (pendingIndex != -1) {
			unlockLevel(pendingIndex);
		}
		pendingIndex = -1;
		
		// determine if we have passed whole game
		if ((bonusBits & 0x2a800) == 0x2a800 && maxScroll == 0x3fff) {
			unlockLevel(13);
			maxScroll |= 0x4000;
			saveProgress();
		}
		
		footerText = wrapText(getString(142), screenWidth - 20);
		
		particlePositions = new int[8];
		// The x range runs from half a screen left of 0 to half a screen right of 350 plus one
		// sprite width.
		minOffset = -(screenWidth >> 1);
		maxOffset = 350 + (screenWidth >> 1) + spriteSheet.getFrameWidth(17);
		offsetRange = maxOffset - minOffset;
		for (int i = 0; i < 4; i++) {
			// Spreads four particles over an offsetRange by offsetRange square: with offsetRange
			// 400 the step is 40200, giving x 0, 200, 0, 200 and y 0, 100, 201, 301 before the ±35
			// jitter.
			int startIndex = i * (offsetRange * (offsetRange + 2) / 4);
			// Positions are stored shifted into 16.16 fixed point.
			particlePositions[i * 2] = (startIndex % offsetRange + randomInRange(-35, 35)) << 16;
			particlePositions[i * 2 + 1] = (startIndex / offsetRange + randomInRange(-35, 35)) << 16;
		}
	}
	
}
