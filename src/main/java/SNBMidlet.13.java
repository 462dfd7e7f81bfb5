import java.io.DataInputStream;

public final class SNBMidlet extends GameEngine
{
	//--------------------- Global Variables ---------------------
	public static long			elapsedTime;
	public static int			currentStage = -1,		nextScreen = -1,		currentScreen = -1,
								inputFlags;
	public static int[]			soundIds;

	public static final byte[]	areaTable = {7, 2, 0, 6, 2, 0, 5, 2, 0, 3, 2, 0, 4, 1, 0};

	private static DataInputStream areaStream;
	public static int			areaIndex,				completedMask;
	public static short			difficulty;
	public static int			nextStage,				difficulty3 = 1,
								camX,					camY;

	//User preferences:
	public static boolean		soundEnabled,			vibrationEnabled,		hintShown;
	public static int			stageCount;
	public static boolean		canContinue;
	public static int[]			scoreValues,			scoreStages,			scoreCodes;

	public static int			scrollX,				clipTop,				screenWidth,
								screenHeight;
	public static ImageSet		font;
	private static int			transitionTimer,		transitionStep;
	public static int			clipX,					clipY,					clipWidth,
								clipHeight;
	private static int			menuTimer;
	public static int			pageOffset,				pageTarget,				pageCount,
								pageIndex = 0,			pageHeight;
	public static boolean		awaitingConfirm,		finished;
	public static int			textMarginX = 5,		textMarginY = 6;
	public static boolean		showTutorial = true,	showStageTutorial = false;
	public static int			menuX,					menuY,					menuSelection,
								toggleCount;
	public static boolean		stageMusicPlaying;

	//Map state:
	private static int[]		mapPoints,				links;
	private static ImageSet		mapSprites;
	private static Animation	spriteStars;
	private static int			angleDecor,				startX,					startY,
								curStage_0,				curStage_1,				selectedNode,
								dstStage,				moveStage1,				lastChosen,
								previousNode;
	private static String[]		labels;
	public static int			pendingStage = -1;
	private static boolean		stageUnavailable;
	public static String[]		labelsStateout;
	private static int[]		starCoords;
	private static int			selX,					minY,					maxY,
								maxX;
	public static boolean		soundAvailable,			vibrationAvailable;
	public static int			lastMenuSelection,		modeChoice,				gameOverReason;
	public static int[]			codeDigits;
	private static int			codeCursor;
	public static int			difficulty2,			codeX,					codeY,
								codeWidth,				codeHeight,				animX,
								rowIndex,				animSpeed,				animFrames2,
								animY,					animTimer,				animLoop,
								animFrame;
	public static boolean		menuDirty;
	public static int			stageScore,				stageTime,				stageBonus,
								replayFlag,				stageResult;


	/**
	 * Updates the map screen: camera, path animation and input
	 */
	private static void updateGame()
	{
		updateStars();

		if (!advanceTransition())
		{
			// dstStage counts up to 32768 and may overshoot by one step. easeCamera treats any
			// value of 32768 or more as finished.
			if (dstStage < 32768)
			{
				dstStage = (int) (dstStage + elapsedTime);
			}

			// The path animation runs while moveStage1 is below 1500, counted in frameDelta units.
			if (moveStage1 < 1500)
			{
				moveStage1 += frameDelta;
			}

			// the path animation has ended, mark the link as open
			if (moveStage1 >= 1500 && lastChosen != -1)
			{
				// links holds 3 ints per link: two node indices and a state, where 0 is closed and
				// 1 is open. The 14 links take 42 ints.
				links[lastChosen*3 + 2] = 1;
				resetSmoothing();
				lastChosen = -1;
			}

			angleDecor = spriteStars.advance(angleDecor, frameDelta);
			moveSelection();

			if (awaitingConfirm)
			{
				// || binds looser than &&. Soft key 0 confirms at once, while the select keys
				// confirm only after paging has finished. In both cases the stage must be
				// available.
				if ((Device.lastKey == 0 || (Device.keyStates & 0x20040) != 0 && finished) && !stageUnavailable)
				{
					Device.clearSoftKeys();
					areaIndex = selectedNode;
					saveProgress();

					// and initiate the opening transition
					camX = 30489;
					animFrames2 = 26;
					animLoop = 0;
					animSpeed = 3;
					startTransition();
				}
			}
			else if (Device.lastKey == 0 || (Device.keyStates & 0x20040) != 0)
			{
				showPrompt(selectedNode);
			}

			if (Device.lastKey == 1 || Device.lastKey == 4)
			{
				if (awaitingConfirm)
				{
					hidePrompt();
				}
				else
				{
					gameOverReason = 5;
					nextScreen = 17;
				}
			}

			decayScroll();

			if (awaitingConfirm && !finished)
			{
				updatePaging();

				if (finished)
				{
					Device.clearSoftKeys();

					int key;
					if (!stageUnavailable)
					{
						Device.addSoftKey(4);
						key = 0;
					}
					else
					{
						key = 1;
					}
					Device.addSoftKey(key);
				}
			}
		}
	}


	/**
	 * Draw the game's map
	 */
	private static void drawMap()
	{
		if (isTransitionBlocked())
		{
			fillViewport(0, -13430426);

			int viewportH;

			// leave room for the text box while a stage is being confirmed
			if (awaitingConfirm)
			{
				setViewportBounds(scrollX, clipTop, screenWidth, screenHeight);
				// 58 pixels are reserved for the text box. showPrompt lifts startY by 29, half of
				// that, so the node stays centred in the remaining space.
				viewportH = screenHeight - 58;
			}
			else
			{
				setViewportBounds(scrollX, clipTop, screenWidth, screenHeight);
				viewportH = screenHeight;
			}

			// mapPoints holds 4 ints per node: grid x, grid y, sprite frame and sprite lift. Grid
			// cells are 70 map units apart, so grid (2,3) sits at (140,210).
			int curX = mapPoints[selectedNode * 4 + 0] * 70;
			int curY = mapPoints[selectedNode * 4 + 1] * 70;

			int dstX;
			int dstY;

			// while the path animation runs the camera follows its origin
			if (moveStage1 < 1500)
			{
				dstX = mapPoints[previousNode * 4 + 0] * 70;
				dstY = mapPoints[previousNode * 4 + 1] * 70;
			}
			else
			{
				dstX = curX;
				dstY = curY;
			}

			easeCamera(dstX, dstY);

			int camLeft = startX - (screenWidth >> 1);
			// + binds tighter than >>, so this halves the sum of the viewport and text heights and
			// centres both together.
			int camTop = startY - (viewportH + measureBlockHeight(labels) >> 1);

			for (int i = 0; i < 14; i++)
			{
				if (links[i*3 + 2] != 0)
				{
					drawEdge(i, camLeft, camTop, 100);
				}
			}

			if (moveStage1 < 1500)
			{
				// While animating, the chosen link is still in state 0. The loop above therefore
				// skips it, and only this partial draw shows it.
				drawEdge(lastChosen, camLeft, camTop, moveStage1 * 100 / 1500);
			}

			// This draws the second endpoint of every open link. Node 0 is drawn unconditionally
			// below.
			for (int i = 0; i < 14; i++)
			{
				if (links[i*3 + 2] == 1)
				{
					int num = 4 * links[(i*3 + 1)];

					drawFrame( mapSprites,
							mapPoints[(num + 2)],
							mapPoints[(num + 0)] * 70 - camLeft,
							mapPoints[(num + 1)] * 70 - camTop - mapPoints[(num + 3)],
							3);
				}
			}

			drawFrame( mapSprites,
					mapPoints[2],
					mapPoints[0] * 70 - camLeft,
					mapPoints[1] * 70 - camTop - mapPoints[3],
					3);

			spriteStars.draw(angleDecor, mapSprites, curX - camLeft, curY - camTop - 12, 3);

			drawStars(camLeft, camTop);
			drawProgressBar();
			drawLabels(0, labels, -1, 1, -10074949);
		}

		drawTransition();
	}


	/**
	 * Handles user input for map navigation
	 */
	private static void moveSelection()
	{
		int xPos = mapPoints[(selectedNode * 4 + 0)];
		int yPos = mapPoints[(selectedNode * 4 + 1)];

		int key = Device.keyStates;
		// no movement while the path animation runs
		if (moveStage1 < 1500)
		{
			// Keys are ignored while the path animation runs.
			key = 0;
		}

		if ((key & 0x2020) != 0)
		{
			xPos--;
		}

		if ((key & 0x4080) != 0)
		{
			xPos++;
		}

		if ((key & 0x8008) != 0)
		{
			yPos--;
		}

		if ((key & 0x10200) != 0)
		{
			yPos++;
		}

		// look for an open link from the current node to the requested position
		for (int i = 0; i < 42; i += 3)
		{
			int test = -1;

			if (links[i+1] == selectedNode && links[i+2] == 1)
			{
				test = links[i+0];
			}

			if (links[i+0] == selectedNode && links[i+2] == 1)
			{
				test = links[i+1];
			}

			if (test != -1)
			{
				int mapX = mapPoints[(test * 4 + 0)];
				int mapY = mapPoints[(test * 4 + 1)];

				// The target must sit exactly on the grid cell next to the current node in the
				// pressed direction.
				if (xPos == mapX && yPos == mapY)
				{
					selectedNode = test;
					resetSmoothing();
					hidePrompt();
					return;
				}
			}
		}
	}


	/**
	 * Render a line to represent a connection between two map nodes
	 *
	 * @param linkIndex	Which link on the connection table to draw
	 * @param camLeft	x-position of left side of camera (in map coordinates)
	 * @param camTop 	y-position of top of camera (in map coordinates)
	 * @param prc	 	percent of the distance between the points to draw
	 */
	private static void drawEdge(int linkIndex, int camLeft, int camTop, int prc)
	{
		int linkNum = linkIndex * 3;

		int num = links[linkNum + 0] * 4;
		int num2 = links[linkNum + 1] * 4;

		// vertical line
		if (mapPoints[(num + 0)] == mapPoints[(num2 + 0)])
		{
			int lineStart, length_n;

			if ((length_n = (mapPoints[num + 1] - mapPoints[num2 + 1]) * 70) < 0)
			{
				length_n = -length_n;
				lineStart = mapPoints[(num + 1)] * 70;
			}
			else
			{
				// This anchors the partial line at the links[+0] end, because start + length_n
				// equals that endpoint. For example, y1 = 3, y2 = 1 and prc = 50 give length_n
				// 140, a start of 70 + 70 = 140, and a visible span 140..210 that ends at 3 * 70.
				// In both branches the line grows from links[+0] toward links[+1].
				lineStart = mapPoints[(num2 + 1)] * 70 + length_n * (100 - prc) / 100;
			}

			int length = length_n * prc / 100;

			Device.graphics.setColor(-154);
			Device.graphics.fillRect(mapPoints[(num + 0)] * 70 - 3 - camLeft, lineStart - camTop, 6, length);
		}

		// horizontal line
		if (mapPoints[(num + 1)] == mapPoints[(num2 + 1)])
		{
			int lineStart, length_n;

			if ((length_n = (mapPoints[num + 0] - mapPoints[num2 + 0]) * 70) < 0)
			{
				length_n = -length_n;
				lineStart = mapPoints[(num + 0)] * 70;
			}
			else
			{
				lineStart = mapPoints[(num2 + 0)] * 70 + length_n * (100 - prc) / 100;
			}

			int length = length_n * prc / 100;

			Device.graphics.setColor(-154);
			int x = lineStart - camLeft;
			int y = mapPoints[(num + 1)] * 70 - camTop - 3;
			Device.graphics.fillRect(x, y, length, 5);

			Device.graphics.setColor(-3364352);
			Device.graphics.drawLine(x, y + 6 - 1, x + length - 1, y + 6 - 1);
		}
	}

	/**
	 * Moves the camera smoothly towards the given map position
	 */
	private static void easeCamera(int x, int y)
	{
		if (dstStage < 32768)
		{
			long mult = fixedDiv(dstStage, 32768L);

			// The delta is shifted up 16 bits, multiplied by mult and shifted down 32 bits, so
			// mult acts as a 16.16 fraction of the way from the eased start to the target. The
			// long arithmetic keeps the product from overflowing.
			startX = curStage_0 + (int) ((((long) x - curStage_0) << 16) * mult >> 16 >> 16);
			startY = curStage_1 + (int) ((((long) y - curStage_1) << 16) * mult >> 16 >> 16);
			return;
		}
		else
		{
			// Once dstStage reaches 32768 the easing is over. The camera snaps to the target, and
			// the start is rebased so the next resetSmoothing eases from here.
			startX = x;
			startY = y;

			curStage_0 = startX;
			curStage_1 = startY;
		}
	}

	/**
	 * Starts the path animation of a link that is not open yet
	 */
	private static void selectNode(int n)
	{
		// Only a closed link inside the 14-entry table starts an animation. Meanwhile the camera
		// follows the link's first endpoint.
		if (n < 14 && links[n*3 + 2] == 0)
		{
			moveStage1 = 0;
			lastChosen = n;
			previousNode = links[n*3 + 0];
			resetSmoothing();
		}
	}

	/**
	 * Releases the map resources
	 */
	private static void releaseMap()
	{
		// After this, updateGame and drawMap must not run until the map data is loaded again.
		mapPoints = null;
		links = null;
		mapSprites = null;
		spriteStars = null;
		labelsStateout = null;
		clearText();
		releaseTransition();
		starCoords = null;
		labels = null;
	}

	/**
	 * Restarts the camera easing from the current camera position
	 */
	private static void resetSmoothing()
	{
		dstStage = 0;
		curStage_0 = startX;
		curStage_1 = startY;
	}


	/**
	 * Shows the description of the given map node
	 */
	private static void showPrompt(int m)
	{
		stageUnavailable = false;
		clearText();

		String str0;

		switch (m)
		{
			case 0:
				// labelsStateout must cover every index that randomBetween(0, 16) can return. Node
				// 0 is never confirmable.
				str0 = labelsStateout[randomBetween(0, 16)];
				stageUnavailable = true;
				break;

			default:
				// Node types 0, 1, 2 and 7 stay enterable. Any other type is blocked once its bit
				// in completedMask is set. m must be below 15, the length of areaTable.
				if (areaTable[m] != 0 && areaTable[m] != 2 && areaTable[m] != 7 && areaTable[m] != 1 &&
					(completedMask & 1 << m) != 0)
				{
					stageUnavailable = true;
					str0 = getString(123);
				}
				else
				{
					// the stage name replaces the '%' of the text
					str0 = getString(124).substring(0, getString(124).indexOf('%')) + getStageName(m)
							+ getString(124).substring(getString(124).indexOf('%') + 1);
				}
				break;
		}

		awaitingConfirm = true;

		showText(str0);

		// move the camera up to make room for the text
		startY -= 29;
		resetSmoothing();

		Device.clearSoftKeys();
		Device.addSoftKey(3);
		Device.addSoftKey(1);
		Device.refreshSoftKeys();

		startScrollUp();
	}

	/**
	 * Hides the node description and restores the map soft keys
	 */
	private static void hidePrompt()
	{
		// The 29-pixel shift is undone only when it was applied, which keeps startY balanced.
		if (awaitingConfirm)
		{
			startY += 29;
			resetSmoothing();

			awaitingConfirm = false;
			startScrollDown();
		}

		Device.clearSoftKeys();
		Device.addSoftKey(0);
		Device.addSoftKey(1);
	}


	/**
	 * Moves the starfield
	 */
	private static void updateStars()
	{
		for (int i = 0; i < 4; i++)
		{
			// Star coordinates are 16.16 fixed point. Each star moves toward smaller x and y by
			// scrollStep / 32 pixels per axis, so a scrollStep of 64 moves it 2 pixels.
			starCoords[(i * 2 + 0)] -= scrollStep << 16 >> 5;
			starCoords[(i * 2 + 1)] -= scrollStep << 16 >> 5;

			// a star has left the area, put it back on an edge
			if (starCoords[(i * 2 + 0)] < minY << 16 || starCoords[(i * 2 + 1)] < minY << 16)
			{
				// Respawn positions advance by two star widths plus up to 70, then wrap at 2 *
				// maxX, so successive stars spread out. The lower half of the range respawns at y
				// = maxY, and the upper half uses selX - maxX as y.
				selX += randomBetween(mapSprites.frameWidth(17) << 1, (mapSprites.frameWidth(17) << 1) + 70);

				selX %= maxX << 1;

				if (selX < maxX)
				{
					starCoords[(i * 2 + 0)] = selX << 16;
					starCoords[(i * 2 + 1)] = maxY << 16;
				}
				else
				{
					starCoords[(i * 2 + 0)] = maxY << 16;
					starCoords[(i * 2 + 1)] = (selX - maxX) << 16;
				}
			}
		}
	}

	/**
	 * Paint the starfield
	 */
	private static void drawStars(int camLeft, int camTop)
	{
		for (int i = 0; i < 4; i++)
		{
			drawFrame(mapSprites, 17, (starCoords[(i * 2 + 0)] >> 16) - camLeft, (starCoords[(i * 2 + 1)] >> 16) - camTop, 40);
		}
	}

	/**
	 * Setup the options menu
	 */
	private static void showOptionsMenu()
	{
		setViewport(0);

		showOptionsList(0);

		if (currentStage != 13)
		{
			Device.addSoftKey(1);
		}

		Device.addSoftKey(0);
	}

	/**
	 * Handles input on the options menu
	 */
	private static void handleOptionsChoice()
	{
		int selection = pollSelection();

		// The left and right keys toggle items 0 and 1 directly, as if they had been selected.
		if ((Device.keyStates & 0x60a0) != 0 && (menuSelection == 0 || menuSelection == 1))
		{
			selection = menuSelection;
		}

		// the highlighted item changed, update the soft keys
		if (lastMenuSelection != menuSelection && currentStage != 13)
		{
			int key;
			if (menuSelection != 0 && menuSelection != 1)
			{
				Device.clearSoftKeys();
				Device.addSoftKey(1);
				key = 0;
			}
			else
			{
				Device.clearSoftKeys();
				key = 1;
			}
			Device.addSoftKey(key);
			menuDirty = true;
		}

		if (currentStage == 13 && Device.lastKey == 0)
		{
			selection = -1;
			nextScreen = 18;
		}

		switch (selection)
		{
			case 0:
				soundEnabled = !soundEnabled;
				Device.setSoundEnabled(soundEnabled);
				// The looping menu music restarts only when no stage music is playing.
				if (soundEnabled && !stageMusicPlaying)
				{
					playSound(soundIds[3], -1);
				}
				showOptionsList(0);
				saveSettings();
				break;

			case 1:
				vibrationEnabled = !vibrationEnabled;
				showOptionsList(1);
				saveSettings();
				break;

			case 2:
				nextScreen = currentStage == 12 ? 24 : 10;
				break;

			case 3:
				nextScreen = 23;
				break;

			default:
				break;
		}

		if (Device.lastKey == 1 || (Device.keyStates & 2) != 0)
		{
			nextScreen = currentStage == 4 ? 2 : 18;
		}

		lastMenuSelection = menuSelection;
	}

	/**
	 * Paints the options menu
	 */
	private static void paintOptionsMenu()
	{
		if (currentStage == 4)
		{
			drawMenuPanel();
			return;
		}

		drawMenuBackground();
	}

	/**
	 * Returns the label of a toggle option with its on / off state
	 */
	private static String optionLabel(int option)
	{
		switch (option)
		{
			case 0:
				if (soundEnabled)
				{
					return getString(189) + ' ' + getString(170);
				}
				return getString(189) + ' ' + getString(168);

			default:
				if (vibrationEnabled)
				{
					return getString(214) + ' ' + getString(170);
				}
				return getString(214) + ' ' + getString(168);
		}
	}

	/**
	 * Builds the options list, disabling the items that are not available
	 */
	private static void showOptionsList(int selected)
	{
		String title = null;

		clearMenu();

		String[] captions = {optionLabel(0), optionLabel(1), getString(155), getString(160)};
		// A value of 2 disables the item.
		int[] options = {0, 0, 0, 0};

		toggleCount = 2;

		if (!soundAvailable)
		{
			options[0] = 2;
			if (selected == 0)
			{
				selected++;
			}
			toggleCount--;
		}

		if (!vibrationAvailable)
		{
			options[1] = 2;
			if (selected == 1)
			{
				selected++;
			}
			toggleCount--;
		}

		boolean tutorial = showTutorial;
		if (currentStage == 4)
		{
			tutorial = showStageTutorial;
		}

		if (currentStage == 13)
		{
			options[2] = 2;
		}
		else
		{
			title = getString(171);
		}

		// Item 3 is offered only in stage 12, and only when replayFlag is not 1.
		if (currentStage != 12 || replayFlag == 1)
		{
			options[3] = 2;
		}

		showDialog(title, tutorial, captions, options, selected, 0, screenWidth);

		lastMenuSelection = -1;
	}

	/**
	 * Opens the continue / new game menu
	 */
	private static void openContinueMenu()
	{
		setViewport(0);
		modeChoice = canContinue ? 0 : 1;
		showContinueDetails();
		Device.addSoftKey(1);
		Device.addSoftKey(0);
	}

	/**
	 * Handles input on the continue / new game menu
	 */
	private static void handleContinueChoice()
	{
		switch (pollSelection())
		{
			case 0:
				nextScreen = 21;
				difficulty3 = 1;
				break;

			case 2:
				modeChoice = 1;
				showContinueDetails();
				break;

			case 3:
				difficulty = 1;

				// With a saved game, starting anew goes through screen 17 with reason 0.
				// Confirming there leads to screen 29, the same as the branch below.
				if (canContinue)
				{
					gameOverReason = 0;
					nextScreen = 17;
					break;
				}

				nextScreen = 29;
				difficulty3 = 1;
				break;

			case 4:
				difficulty = 2;

				if (canContinue)
				{
					gameOverReason = 0;
					nextScreen = 17;
					break;
				}

				nextScreen = 29;
				difficulty3 = 1;
				break;

			default:
				break;
		}

		if (Device.lastKey == 1 || (Device.keyStates & 2) != 0)
		{
			// Back from the new-game choices returns to continue mode when a saved game exists.
			if (modeChoice == 1 && canContinue)
			{
				modeChoice = 0;
				showContinueDetails();
				return;
			}

			nextScreen = 18;
		}
	}

	/**
	 * Renders the game continue/load menu
	 */
	private static void showContinueDetails()
	{
		String[] captions =
			{getString(66),
			 "",
			 getString(161),
			 getString(163),
			 getString(162)};

		int[] options;

		int prolog;

		if (modeChoice == 0)
		{
			options = new int[]{0, 2, 0, 2, 2};
			prolog = 0;
		}
		else
		{
			options = new int[]{2, 2, 2, 0, 0};
			prolog = 3;

			if (!hintShown)
			{
				options[4] = 1;
			}
		}

		showDialog(getString(192), showTutorial, captions, options, prolog, 0, screenWidth);
	}


	/**
	 * Shows the result text for the current game over reason
	 */
	private static void showResultText()
	{
		setViewport(0);

		String[] captions = null;
		int options[] = {2, 0, 0, 1};

		switch (gameOverReason)
		{
			case 0:
				captions = new String[2];
				captions[0] = getString(192);
				captions[1] = getString(60) + "\n" + getString(62);
				break;
			case 1:
			case 6:
				captions = new String[2];
				captions[0] = getString(192);
				captions[1] = getString(59) + "\n" + getString(63);
				break;
			case 2:
				captions = new String[2];
				captions[0] = getString(192);
				captions[1] = getString(61) + "\n" + getString(63);
				break;
			case 3:
				captions = new String[2];
				captions[0] = getString(82);
				captions[1] = getString(58) + "\n" + getString(63);
				break;
			case 4:
				captions = new String[2];
				captions[0] = getString(82);
				captions[1] = getString(58);
				break;
			case 5:
				captions = new String[2];
				captions[0] = getString(82);
				captions[1] = getString(61);
				break;
			default:
				break;
		}

		showTextMenu(captions, options, null, 0, 0, screenWidth, screenHeight - font.lineHeight(0),
				1, -1, 0, -1, 0, 0, 3);

		Device.addSoftKey(0);
		Device.addSoftKey(4);
	}

	/**
	 * Handle input on the result screen
	 */
	private static void handleResultChoice()
	{
		if (Device.lastKey == 0 || (Device.keyStates & 0x20040) != 0)
		{
			switch (gameOverReason)
			{
				case 0: nextScreen = 29; difficulty3 = 1; break;
				case 1: nextScreen = 21; break;
				case 2: case 5: nextScreen = 18; break;
				case 6: nextScreen = 19;
				case 3: case 4: nextScreen = 32; break;
				default: break;
			}
		}

		if (Device.lastKey == 4 || (Device.keyStates & 2) != 0)
		{
			nextScreen = currentScreen;
		}
	}

	/**
	 * Shows the retry menu
	 */
	private static void showLoseMenu()
	{
		prepareMenuScreen();

		String[] captions = {getString(191), getString(122)};
		showDialog(getString(17), showTutorial, captions, null, 0, 0, screenWidth);

		Device.addSoftKey(1);
		Device.addSoftKey(0);

		// switch back to the menu music
		if (stageMusicPlaying)
		{
			stopSound();
			playSound(soundIds[3], -1);
			stageMusicPlaying = false;
		}
	}

	/**
	 * Handles input on the retry menu
	 */
	private static void handleLoseChoice()
	{
		switch (pollSelection())
		{
			case 0:
				nextScreen = 26;
				difficulty3 = 0;
				camX = 26105;
				break;

			case 1:
				nextScreen = 20;
				break;

			default:
				break;
		}

		if (Device.lastKey == 1 || (Device.keyStates & 2) != 0)
		{
			nextScreen = 18;
		}
	}


	/**
	 * Starts entry of the three-character code for the score table
	 */
	private static void startCodeEntry()
	{
		codeCursor = 0;

		codeDigits = new int[] {0, -1, -1};

		difficulty2 = 0;
		showResultDialog();
		Device.clearSoftKeys();
		Device.addSoftKey(0);
	}

	/**
	 * Updates the result texts and handles input during code entry
	 */
	private static void updateCodeEntry()
	{
		// reveal the result lines one after another
		if (difficulty2 == 0 && inputFlags > 2000)
		{
			difficulty2++;
			showResultDialog();
		}

		if (difficulty2 == 1 && inputFlags > 4000)
		{
			difficulty2++;
			showResultDialog();
		}

		if (difficulty2 == 2 && inputFlags > 6000)
		{
			difficulty2++;
			showResultDialog();
		}

		if (difficulty2 == 3 && inputFlags > 8000)
		{
			difficulty2++;
			showResultDialog();
		}

		if (difficulty2 == 4)
		{
			Device.addSoftKey(4);
		}

		pollSelection();

		if (Device.lastKey == 0 || (Device.keyStates & 0x20040) != 0)
		{
			// skip the remaining result lines first
			if (difficulty2 < 3)
			{
				difficulty2 = 3;
				showResultDialog();
				return;
			}

			if (difficulty2 < 4)
			{
				difficulty2 = 4;
				Device.addSoftKey(4);
				showResultDialog();
				return;
			}

			if (codeCursor < 2)
			{
				codeCursor++;
				codeDigits[codeCursor] = 0;
			}
			else
			{
				// Confirming the third character stores the score with the entered code.
				rowIndex = insertScore(nextStage, buildCodeString());
				nextScreen = 20;
				saveSettings();
			}
		}

		// Back on the first character does nothing, so codeCursor never drops below 0.
		if ((Device.lastKey == 4 || (Device.keyStates & 2) != 0) && codeCursor > 0)
		{
			codeDigits[codeCursor] = -1;
			codeCursor--;
		}

		// cycle the current character through A-Z and 0-9
		int code = Device.keyStates;
		// The slot under codeCursor always holds 0..35. Confirm sets the new slot to 0, and back
		// clears only the slot it leaves, so -1 never reaches this cycle.
		int birdCode = codeDigits[codeCursor];

		if ((code & 0x14280) != 0)
		{
			birdCode++;
			// Stepping forward wraps 35 to 0, and the decrement below wraps 0 to 35.
			birdCode %= 36;
		}

		if ((code & 0xa028) != 0 && --birdCode < 0)
		{
			birdCode = 35;
		}

		codeDigits[codeCursor] = birdCode;

		drawCodeLine(buildCodeString(), 11);
	}


	/**
	 * Paints screen during code entry
	 */
	private static void clearCodeScreen()
	{
		fillViewport(0, -16777216);
		menuDirty = false;
		drawMenuPanel();
	}

	/**
	 * Cleanup after the code has been entered
	 */
	private static void endCodeEntry()
	{
		clearMenu();
		codeDigits = null;
	}


	/**
	 * Returns the code entered by the user as string to show in UI
	 */
	private static String buildCodeString()
	{
		StringBuffer result = new StringBuffer();

		int i = 3;

		// i runs 2, 1, 0, so index 2 - i reads the slots from left to right.
		while (--i >= 0)
		{
			int x = codeDigits[(2 - i)];

			// unset characters are shown as '_'
			if (x < 0)
			{
				result.append('_');
				continue;
			}

			if (x >= 0 && x <= 25)
			{
				// Values 0..25 map to 'A'..'Z' through 65 + x.
				result.append((char) (65 + x));
				continue;
			}

			if (x >= 26 && x <= 35)
			{
				// For x in 26..35, 22 + x gives character codes 48..57, the digits '0'..'9'. For
				// example, 26 becomes '0' and 35 becomes '9'.
				result.append((char) (22 + x));
			}
		}

		return result.toString();
	}

}
