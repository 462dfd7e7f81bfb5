import java.io.IOException;

public final class SNBMidlet extends MidletBase
{
	/**
	 * Each object entry holds 18 ints: 11 state fields in saveState order, then kind, group index,
	 * region mask and the precomputed left, right, top and bottom bounds at offsets 14 to 17.
	 */
	private static final int OBJECT_ENTRY_SIZE = 18;

	private static final int BULLET_ENTRY_POS_X = 2; // 16.16
	private static final int BULLET_ENTRY_VELOCITY_X = 3; // 16.16
	private static final int BULLET_ENTRY_POS_Y = 4;
	private static final int BULLET_ENTRY_TICKS_LEFT = 5;
	private static final int BULLET_ENTRY_SIZE = 7;

	public static long elapsedTime;
	public static long lastScrollTime;
	public static int currentStage = -1;
	public static int[] soundIds;
	public static boolean soundOn;

	public static final String[] areaFileNames = 
	{
		"glvs.area", "glvwf.area", "glvf.area", "glvfb.area",
		"glvwi.area", "glvi.area", "glvib.area", "glvwg.area",
		"glvg.area", "glvgb.area", "glvwe.area", "glve.area",
		"glveb.area", "glvec.area", "glvss.area"
	};

	public static final byte[] areaTypes = { 4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4 };

	public static boolean atEnd;
	public static int[] bonusValues;
	public static byte[] spriteTypes;
	public static short[][] groupCells;
	public static byte[] groupCounts;
	public static int areaIndex;

	public static int maxScroll;

	public static int counter;

	public static short difficulty;
	public static int difficulty3 = 1;
	public static int camX;
	public static int countdown;

	public static int lives;
	public static int scrollX;

	public static int clipTop;
	public static int screenWidth;
	public static int centerX;
	public static int cameraX;
	public static int cameraY3;
	public static int clipRight;
	public static int clipBottom;
	public static int layerMask;

	public static int hitDistance;

	public static int touchX;
	public static int cameraY2;

	public static int hitLeft2;
	public static int hitRight2;
	public static int hitTop2;
	public static int hitBottom2;

	private static final int[] ANIM_INDICES = { 0, 1, 2, 2, 3, 4, 5, 6, 6, 7, 8 };

	private static final int[] STATE_COMMANDS = { 0, 1, 2, 3, -1, 4, 5, 7, 8, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, -1, 17, 18, -1, 19, 18, 18, 19, 20, 21, 22, 23, 24, 25 };

	public static int[] buffer;
	private static Animation[] images;
	private static Layer[] spriteCache;
	private static int menuOffset;
	private static int menuCursor;
	private static int animFrame2;
	private static int animIndex2;
	private static int direction;
	public static int checkpointX;
	private static int itemIndex;
	private static int idleTime;
	private static int itemEnd;
	private static int pathStep;
	public static int attackCooldown;
	private static int kind;
	private static short[] path;
	private static int flags;
	private static int posX;
	private static int posY;
	private static boolean twoPointPath;

	public static int hitLeft3;
	public static int hitRight3;
	public static int hitTop3;
	public static int hitBottom3;
	private static final int[] SPEED_TABLE = { 0, 0, 1677696, 0, 2097152, 4194304, 0, 4194304, 1677696, 6815744, 2306848, 6710880, 2097152, 0, 1677696, 0, 1677696, 4194304, 0, 0, 0, 2516576};
	private static final int[] KIND_CLASSES = { 0, 1, 2, 3, 2, 2, 1, 1, 2, 0, 3 };
	private static final byte[] KIND_DIRECTIONS = { 1, -1, -1, -1, 1, -1, 1, -1, -1, -1, 1 };
	public static int[] objectList;
	public static int ammoCount;
	public static int hitLeft4;
	public static int hitRight4;
	public static int hitTop4;
	public static int hitBottom4;

	private static Layer spriteSheet2;
	private static final int[] BULLET_SPEED = { 6291456, 6710880, 7549728, 6291456, 6710880, 7549728, 6291456, 6710880, 7549728, 6291456, 6710880, 7549728, 8388608 };
	private static final int[] BULLET_EFFECT_PARAM = { 550, 850, 1200, 550, 850, 1200, 550, 850, 1200, 550, 850, 1200, 800 };
	private static final byte[] BULLET_OFFSET = { 2, 4, 5, 2, 4, 5, 2, 4, 5, 2, 4, 5, 5 };

	public static int[] itemTable;
	public static int pickupCount;
	public static int dropCount;
	public static int hitRight5;
	public static int hitTop5;
	public static int hitBottom5;

	public static int spriteBank;
	public static int spriteY;

	public static Animation[] objectSprites;
	private static Animation hudImage;


	private static void buildObjects()
	{
		int pos = 0;

		for (int k = 0; k < groupCounts.length; k++)
		{
			short[] aword0 = groupCells[k];

			kind = groupCounts[k];

			// bounding box of the path points, walked from the last pair back
			int n = aword0.length;
			int word0 = aword0[--n];
			int i = aword0[--n];
			int j = i;
			int l = word0;
			while (n > 0)
			{
				short word1 = aword0[--n];
				short word2 = aword0[--n];
				if (word2 < i)
					i = word2;
				else if (word2 > j)
					j = word2;
				if (word1 < l)
					l = word1;
				else if (word1 > word0)
					word0 = word1;
			}
			// Widen the path's bounding box by the kind's mode-0 hit box, so the object counts as
			// visible anywhere along its path.
			int j_1 = kind << 4;
			i += PLAYER_HIT_BOXES[j_1++];
			j += PLAYER_HIT_BOXES[j_1++];
			l += PLAYER_HIT_BOXES[j_1++];
			word0 += PLAYER_HIT_BOXES[j_1];
			buffer[pos++] = 0;
			buffer[pos++] = 0;
			buffer[pos++] = 0;
			buffer[pos++] = 0;
			// Initial facing comes from the sign of the second x minus the first x; a single-point
			// path or equal x faces -1.
			buffer[pos++] = aword0.length < 3 ? -1 : aword0[2] - aword0[0] <= 0 ? -1 : 1;
			// Positions are kept in 16.16 fixed point, so x = 5 is stored as 0x50000.
			buffer[pos++] = aword0[0] << 16;
			buffer[pos++] = aword0[1] << 16;
			buffer[pos++] = 0;
			buffer[pos++] = 0;
			buffer[pos++] = 2;
			buffer[pos++] = lookupFrameValue(0, 0);
			buffer[pos++] = kind;
			buffer[pos++] = k;
			buffer[pos++] = buildRegionMask(i, j, l, word0);
			buffer[pos++] = i;
			buffer[pos++] = j;
			buffer[pos++] = l;
			buffer[pos++] = word0;
		}
	}

	private static void clearObjects()
	{
		buffer = null;
		images = null;
		spriteCache = null;
		path = null;
	}

	private static boolean computeHitBox(int mode)
	{
		if (mode == 1 && menuOffset == 3)
			return false;
		// Hit boxes are 16 shorts per kind, 4 per mode, as left, right, top, bottom; a box whose
		// left and right are both zero means none.
		int i = (kind << 4) + (mode << 2);
		if ((PLAYER_HIT_BOXES[i] | PLAYER_HIT_BOXES[i + 1]) == 0)
			return false;

		int k = PLAYER_HIT_BOXES[i++];
		int i_11_ = PLAYER_HIT_BOXES[i++];
		short word0 = PLAYER_HIT_BOXES[i++];
		short word1 = PLAYER_HIT_BOXES[i];
		
		if (kind == 0 && menuOffset == 2 && mode == 1)
		{
			// The upper 16 bits of the frame value pick the box: from 600 on the wider one is
			// used.
			int j = animFrame2 >>> 16;
			if (j >= 0x258)
			{
				k = -5;
				i_11_ = 58;
				word0 = -29;
				word1 = -10;
			}
			else
			{
				k = -10;
				i_11_ = 13;
				word0 = -36;
				word1 = -1;
			}
		}
		else if (kind == 9 && menuOffset == 2 && mode == 1)
		{
			int j = animFrame2 >>> 16;
			if (j >= 500)
			{
				k = -23;
				i_11_ = 45;
				word0 = -46;
				word1 = -17;
			}
		}
		// Mirror for left facing by swapping and negating left and right: -10..13 becomes -13..10.
		if (direction < 0)
		{
			int k_12_ = k;
			k = -i_11_;
			i_11_ = -k_12_;
		}
		hitLeft3 = k + posX;
		hitRight3 = i_11_ + posX;
		hitTop3 = word0 + posY;
		hitBottom3 = word1 + posY;

		return true;
	}

	private static void saveState(int objIndex)
	{
		buffer[objIndex++] = menuOffset;
		buffer[objIndex++] = menuCursor;
		buffer[objIndex++] = animFrame2;
		buffer[objIndex++] = animIndex2;
		buffer[objIndex++] = direction;
		buffer[objIndex++] = checkpointX;
		buffer[objIndex++] = itemIndex;
		buffer[objIndex++] = idleTime;
		buffer[objIndex++] = itemEnd;
		buffer[objIndex++] = pathStep;
		buffer[objIndex] = attackCooldown;
	}

	private static void loadState(int objIndex)
	{
		menuOffset = buffer[objIndex++];
		menuCursor = buffer[objIndex++];
		animFrame2 = buffer[objIndex++];
		animIndex2 = buffer[objIndex++];
		direction = buffer[objIndex++];
		checkpointX = buffer[objIndex++];
		itemIndex = buffer[objIndex++];
		idleTime = buffer[objIndex++];
		itemEnd = buffer[objIndex++];
		pathStep = buffer[objIndex++];
		attackCooldown = buffer[objIndex++];

		kind = buffer[objIndex++];
		path = groupCells[buffer[objIndex++]];
		flags = buffer[objIndex];

		// Round 16.16 to the nearest pixel: 0x18000 gives 2, 0x17FFF gives 1.
		posX = checkpointX + 32768 >> 16;
		posY = itemIndex + 32768 >> 16;

		// A path of one point never moves.
		twoPointPath = path.length == 2;
	}

	private static int lookupFrameValue(int k, int i)
	{
		int j = 0;

		switch (kind)
		{
			case 0:
				j = 7;
				break;

			case 1:
				j = 4;
				break;

			case 2:
			case 3:
				switch (areaTypes[areaIndex])
				{
					case 0:
						j = 3;
						break;

					case 1:
						j = 6;
						break;

					case 2:
						j = 9;
						break;

					case 3:
						j = 12;
						break;

					case 4:
						j = 0;
						break;
				}
				break;

			case 4:
				j = 8;
				break;

			case 5:
				j = 10;
				break;

			case 6:
				j = 11;
				break;

			case 7:
			case 8:
				j = 1;
				break;

			case 9:
				j = 2;
				break;

			case 10:
				j = 5;
				break;
		}
		// OBJECT_FRAME_TABLE has 4 ints per row; the row comes from kind, or from the area type
		// for kinds 2 and 3.
		int l = j << 2;
		int result = 0;
		int scale = -1;
		switch (k)
		{
			case 0:
				result = OBJECT_FRAME_TABLE[l];
				if (difficulty == 2)
					result += result / 2;
				break;

			case 1:
				if (kind == 4 && menuOffset == 2)
					break;
				result = 0x640000;
				scale = OBJECT_FRAME_TABLE[l + 1] & 3;
				break;

			case 2:
				if (i == 12)
				{
					// i == 12 returns the live value instead of a table entry.
					result = attackCooldown;
					break;
				}
				if (kind == 4 && menuOffset == 2)
					break;
				result = 0x640000;
				// Two bits per i: i = 0 reads bits 2-3. Code 0 gives 0, 1 a quarter, 2 half, 3 the
				// full 0x640000.
				scale = (OBJECT_FRAME_TABLE[l + 1] >>> (i + 1 << 1)) & 3;
				break;

			case 3:
				if (menuOffset == 1)
					result = OBJECT_FRAME_TABLE[l + 2];
				else if (menuOffset == 2)
					result = OBJECT_FRAME_TABLE[l + 3];
				if (difficulty == 2)
					result *= 2;
				break;
		}
		if (scale >= 0)
			switch (scale)
			{
				case 1:
					result /= 4;
					break;

				case 2:
					result /= 2;
					break;

				case 0:
					result = 0;
					break;
			}
		return result;
	}

	private static void setState3(int i)
	{
		if (i == 3)
			setPendingPosition(soundIds[2], 1);
		else if (i == 4)
			setPendingPosition(soundIds[1], 1);
		menuOffset = i;
		menuCursor = 0;
		animFrame2 = 1;
		// STATE_COMMANDS has three entries per kind, for states 1 to 3; states 0 and 4 keep the
		// current animation.
		if (i >= 1 && i <= 3)
		{
			// Kind 4 plays animation 12 first in state 2; updateStateTimers switches it to 10 when
			// its frame value has low bits 0.
			if (kind == 4 && i == 2)
				animIndex2 = 12;
			else
				animIndex2 = STATE_COMMANDS[kind * 3 + i - 1];
		}
	}

	private static void updateWalk(int type, int j)
	{
		int kind_class = KIND_CLASSES[kind];
		switch (type)
		{
			case 0: // '\0'
				if (kind_class != 0 && kind_class != 2 && kind_class != 3)
					break;
				setState3(2);
				// When the target is behind, reverse along the path, unless already sitting on an
				// end point.
				if (j * direction < 0 && !isAtPathEnd())
				{
					itemEnd += pathStep;
					if (itemEnd < 0)
						itemEnd = path.length - 2;
					else if (itemEnd == path.length)
						itemEnd = 0;
					pathStep = -pathStep;
				}
				if (j != 0)
					direction = j <= 0 ? -1 : 1;
				break;

			case 1: // '\001'
				if (kind_class == 2 ? menuOffset == 2 : kind_class == 3)
					setState3(1);
				break;
		}
	}

	private static void applyRecoil(int i, int j)
	{
		if (j <= 0)
			return;
		if (menuOffset != 1 && menuOffset != 2)
			return;
		attackCooldown -= j;
		setState3(3);
		if (i != 0)
		{
			if (i * direction > 0 && !isAtPathEnd())
			{
				int k = itemEnd + pathStep;
				if (k < 0)
					k = path.length - 2;
				else if (k == path.length)
					k = 0;
				// Only reverse when the next point has a different x, so a vertical segment keeps
				// its order.
				if (path[itemEnd] != path[k])
				{
					itemEnd = k;
					pathStep = -pathStep;
				}
			}
			// Face away from the sign of i.
			direction = i <= 0 ? 1 : -1;
		}
	}

	private static void updateObjects()
	{
		isPointerInside(2, touchX, cameraY2);

		// Entries are walked from the last back to the first; state 4 entries are skipped and
		// never updated again.
		int i = buffer.length;
		while ((i -= OBJECT_ENTRY_SIZE) >= 0)
		{
			if (buffer[i] == 4)
				continue;
			loadState(i);
			if (menuOffset != 0)
			{
				animFrame2 = images[animIndex2].update(animFrame2, frameTime);
				if (menuOffset == 1 && computeHitBox(2) && hitLeft3 <= hitRight2 && hitRight3 >= hitLeft2 && hitTop3 <= hitBottom2 && hitBottom3 >= hitTop2)
					updateWalk(0, touchX - posX);
				if (!twoPointPath)
					moveAlongPath();
			}
			updateStateTimers(i);
			// loadState and saveState copy through statics, so every change in between must come
			// before this save.
			saveState(i);
		}
	}

	private static void drawObjects()
	{
		int i = buffer.length;
		while ((i -= OBJECT_ENTRY_SIZE) >= 0)
		{
			int j = buffer[i];
			// States 0 and 4 are not drawn, yet shadows are drawn for every other entry even when
			// the layer mask hides the sprite.
			if (j == 4 || j == 0)
				continue;
			loadState(i);
			if (kind != 9)
				drawShadows(posX, posY);
			if ((flags & layerMask) == 0)
				continue;
			computeHitBox(0);
			if (hitLeft3 <= clipRight && hitRight3 >= cameraX && hitTop3 <= clipBottom && hitBottom3 >= cameraY3)
			{
				int k = KIND_DIRECTIONS[kind];
				// Kind 6 ignores facing; flag 4 flips the sprite when the combined sign is
				// negative.
				if (kind != 6)
					k *= direction;
				images[animIndex2].draw(animFrame2, spriteCache[ANIM_INDICES[kind]], posX - cameraX, posY - cameraY3, k < 0 ? 4 : 0);
			}
		}
	}

	private static void updateStateTimers(int i)
	{
		boolean flag = false;
		// Visible means the region mask shares a bit with layerMask and the stored bounds overlap
		// the camera rectangle.
		if ((flags & layerMask) != 0)
		{
			int j = i;
			j += 14;
			int k_17_ = buffer[j];
			int i_18_ = buffer[++j];
			int l_19_ = buffer[++j];
			int j_20_ = buffer[++j];
			if (k_17_ <= clipRight && i_18_ >= cameraX && l_19_ <= clipBottom && j_20_ >= cameraY3)
				flag = true;
		}
		idleTime = flag ? 0 : idleTime + frameTime;
		int k = menuCursor;
		menuCursor += frameTime;
		int i_21_ = KIND_CLASSES[kind];
		int j_22_ = animFrame2;
		int k_23_ = j_22_ & 3;
		switch (menuOffset)
		{
			case 0: // '\0'
				if (flag)
					setState3(1);
				break;

			case 1: // '\001'
				if (!flag && idleTime >= 2000)
					setState3(0);
				else if (i_21_ == 3 && k / 2000 != menuCursor / 2000)
					direction = -direction;
				break;

			case 2: // '\002'
				if (i_21_ == 0)
				{
					if (k_23_ == 0)
						setState3(1);
				}
				else if (kind == 4 && animIndex2 == 12 && k_23_ == 0)
				{
					animIndex2 = 10;
					animFrame2 = 1;
				}
				break;

			case 3: // '\003'
				if (attackCooldown > 0)
				{
					if (k_23_ == 0)
						setState3(1);
				}
				else if (menuCursor >= 400)
				{
					setState3(4);
					if (getLevelKind() == 7)
						countdown = 1000;
				}
				break;
		}
	}

	private static void moveAlongPath()
	{
		if ((menuOffset != 1 && menuOffset != 2) || (kind == 4 && menuOffset == 2 && animIndex2 == 12))
			return;
		// Two speeds per kind, one each for states 1 and 2; a zero speed keeps the object in
		// place.
		int k_24_ = SPEED_TABLE[(kind << 1) + menuOffset - 1];
		if (k_24_ == 0)
			return;
		int i = itemEnd + pathStep;
		// Indices wrap, so a closed path continues from the first point after the last, and
		// stepping back below 0 lands on the last pair.
		if (i == path.length)
			i = 0;
		else if (i < 0)
			i = path.length - 2;
		int k = path[itemEnd] << 16;
		int i_25_ = path[i] << 16;
		int dx = i_25_ - k;
		if (dx < 0)
			dx = -1;
		else if (dx > 0)
			dx = 1;
		// lastScrollTime is a long, so the product cannot overflow int; 2097152 * t >> 16 moves 32
		// * t.
		int l_26_ = (int) (k_24_ * lastScrollTime >> 16);
		boolean flag = false;
		if (dx != 0)
		{
			checkpointX += l_26_ * dx;
			// Clamp overshoot to the target point and mark arrival so the next segment starts from
			// there.
			if (dx > 0 && checkpointX > i_25_ || dx < 0 && checkpointX < i_25_)
			{
				checkpointX = i_25_;
				flag = true;
			}
			posX = checkpointX + 32768 >> 16;
			direction = dx;
		}
		else
		{
			k = path[itemEnd + 1] << 16;
			i_25_ = path[i + 1] << 16;
			int dy = i_25_ - k;
			if (dy < 0)
				dy = -1;
			else if (dy > 0)
				dy = 1;
			itemIndex += l_26_ * dy;
			if (dy > 0 && itemIndex > i_25_ || dy < 0 && itemIndex < i_25_)
			{
				itemIndex = i_25_;
				flag = true;
				if (path.length == 4)
					direction = -direction;
			}
			posY = itemIndex + 32768 >> 16;
		}
		if (flag)
		{
			itemEnd = i;
			// Reaching either end point hands control to updateWalk, which may end the walk.
			if (i == 0 || i == path.length - 2)
				updateWalk(1, 0);
		}
	}

	private static boolean isAtPathEnd()
	{
		boolean flag = false;
		if (itemEnd == 0 ? posX == path[0] && posY == path[1] : itemEnd == path.length - 2 && posX == path[path.length - 2] && posY == path[path.length - 1])
			flag = true;
		return flag;
	}

	private static void initSpawns()
		throws IOException
	{
		spriteSheet2 = loadSprite(136, null, null, false, true);
		// Three bullet slots of 7 ints: active flag, type, x in 16.16, x velocity in 16.16, y in
		// whole pixels, time left and facing sign.
		objectList = new int[3 * BULLET_ENTRY_SIZE];
		ammoCount = 0;
	}

	private static void releaseSpawns()
	{
		spriteSheet2 = null;
		objectList = null;
	}

	private static void clearSpawns()
	{
		int i = objectList.length;
		while ((i -= BULLET_ENTRY_SIZE) >= 0)
			objectList[i] = 0;
		ammoCount = 0;
	}

	private static void computeSpawnBox(int i)
	{
		int k = objectList[i + BULLET_ENTRY_POS_X] + 32768 >> 16;
		int i_30_ = objectList[i + BULLET_ENTRY_POS_Y];
		// Offset 1 holds the bullet type, which selects the half-size of the square box.
		i++;
		int k_31_ = objectList[i];
		int j = BULLET_OFFSET[k_31_] & 0xff;
		hitLeft4 = k - j;
		hitRight4 = k + j;
		hitTop4 = i_30_ - j;
		hitBottom4 = i_30_ + j;
	}

	private static int findFreeSpawn()
	{
		int i = objectList.length;
		while ((i -= BULLET_ENTRY_SIZE) >= 0)
		{
			int j = objectList[i];
			if (j == 0)
				break;
		}
		// When every slot is in use the result is negative.
		return i;
	}

	private static void addSpawn(int i, int k, int j, int i_34_, int k_35_)
	{
		int i_36_ = BULLET_SPEED[k] * k_35_;
		if (getLevelKind() == 2)
			i_36_ = (BULLET_SPEED[k] + 6920576) * k_35_;
		objectList[i++] = 1;
		objectList[i++] = k;
		// The bullet starts 24 pixels plus half its frame width ahead of x, on the facing side.
		objectList[i++] = ((24 + spriteSheet2.getFrameWidth(k) / 2) * k_35_ << 16) + j;
		objectList[i++] = i_36_;
		// y is raised by 16 pixels (0x100000) and rounded to whole pixels.
		objectList[i++] = (i_34_ - 0x100000 + 32768) >> 16;
		objectList[i++] = BULLET_EFFECT_PARAM[k];
		objectList[i++] = k_35_;
		ammoCount++;
	}

	private static void removeSpawn(int i, boolean flag)
	{
		int j = objectList[i + BULLET_ENTRY_POS_X] + 32768 >> 16;
		int k = objectList[i + BULLET_ENTRY_POS_Y];
		// An expired bullet's effect takes its velocity; a hit passes 0.
		addEffect(flag ? 2 : 1, j, k, flag ? 0 : objectList[i + BULLET_ENTRY_VELOCITY_X]);
		objectList[i] = 0;
		ammoCount--;
	}

	private static void shiftSpawns(int i)
	{
		int k = objectList.length;
		while ((k -= BULLET_ENTRY_SIZE) >= 0)
			if (objectList[k] != 0)
				objectList[k + BULLET_ENTRY_VELOCITY_X] += i;
	}

	private static void updateSpawns()
	{
		int i = objectList.length;
		while ((i -= BULLET_ENTRY_SIZE) >= 0)
		{
			if (objectList[i] == 0)
				continue;
			if ((objectList[i + BULLET_ENTRY_TICKS_LEFT] -= frameTime) <= 0)
			{
				removeSpawn(i, false);
				continue;
			}
			int i_38_ = objectList[i + BULLET_ENTRY_POS_X];
			int i_39_ = objectList[i + BULLET_ENTRY_POS_Y];
			int i_40_ = i_38_ + (int) (objectList[i + BULLET_ENTRY_VELOCITY_X] * lastScrollTime >> 16);
			i_38_ = i_38_ + 32768 >> 16;
			// Scan the tile row from the old to the new x; a hit snaps x to old x plus hitDistance
			// before the bullet is removed there.
			boolean flag = scanRowHorizontal(i_39_, i_38_, i_40_ + 32768 >> 16, 1, true) != 0;
			if (flag)
				i_40_ = (i_38_ + hitDistance) << 16;
			objectList[i + BULLET_ENTRY_POS_X] = i_40_;
			if (flag)
				removeSpawn(i, false);
		}
	}

	private static void drawSpawns()
	{
		int i = objectList.length;
		while ((i -= 7) >= 0)
		{
			if (objectList[i] == 0)
				continue;
			int k = objectList[i + 2] + 32768 >> 16;
			int i_41_ = objectList[i + 4];
			k -= cameraX;
			i_41_ -= cameraY3;
			int k_42_ = objectList[i + 1];
			// Left-facing bullets use frames 13 on, one past the 13 types.
			if (objectList[i + 6] < 0)
				k_42_ += 13;
			drawSprite(spriteSheet2, k_42_, k, i_41_, 3);
		}
	}

	private static void loadTileImages()
		throws IOException
	{
		int i = 14;
		int k_43_ = 0;
		int k_45_ = 5 * pickupCount;
		int[] aword1 = { 78, 76, 77, 85, 79, 81, 83, 82, 80, 84, 86, 86, 86, 86 };
		objectSprites = new Animation[i];
		// pickupCount must be at least the number of spriteTypes in 1 to 14, or the 5-int entries
		// overflow itemTable.
		itemTable = new int[k_45_];
		k_45_ = 0;
		for (int i_46_ = 0; i_46_ < spriteTypes.length; i_46_++)
			if ((k_43_ = spriteTypes[i_46_] - 1) >= 0 && k_43_ < i)
			{
				int i_47_ = k_45_;
				itemTable[k_45_++] = 1;
				itemTable[k_45_++] = k_43_;
				itemTable[k_45_++] = 1;
				// Each entry is active flag, sprite type, 1, cell index times 2, and a region mask
				// from the bounds loadObjectBounds leaves.
				itemTable[k_45_++] = i_46_ << 1;
				loadObjectBounds(i_47_);
				itemTable[k_45_++] = buildRegionMask(dropCount, hitRight5, hitTop5, hitBottom5);
				if (objectSprites[k_43_] == null)
				{
					objectSprites[k_43_] = Animation.load(aword1[k_43_], 1);
					// all sprite types from 10 up share one animation
					if (k_43_ >= 10)
					{
						Animation img = objectSprites[k_43_];
						objectSprites[10] = img;
						objectSprites[11] = img;
						objectSprites[12] = img;
						objectSprites[13] = img;
					}
				}
			}
		hudImage = Animation.load(0x5a, 0);
	}

}
