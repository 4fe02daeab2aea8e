/*
 * Provides the game's low-level support: 4.12 fixed-point arithmetic and trigonometry,
 * packed-resource and PNG loading, sprite frame data parsed into flat short arrays, animation
 * playback, frame drawing, bitmap-font text, track-object painting and racer collisions. Frames
 * are drawn either through Graphics.drawRegion or by a software scaler into the shared
 * pixelBuffer. Each instance keeps its data in the untyped slots array, whose layout depends on
 * the constructor that made it, and the accessors only cast those slots. The loaders fill static
 * caches (imageCache, spriteCache, sheets), which must exist before they are used. The
 * scaled-sprite constructor grows maxArea and pixelBuffer, which paintScaled then draws through.
 * An animated instance points at a frame-data sprite: playAnimation and updateAnimation move its
 * state, and paintSprite draws the chosen frame.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	
	/**
	 * Font sheets, each an Object[6] as loadFrameSheet builds it. The vector is created on the
	 * first loadFrameSheet call and searched in order by the Sprite(int, boolean) constructor,
	 * which needs it to be non-null.
	 */
	private static Vector sheets;
	
	/**
	 * Image wrappers keyed by path plus "_0" or "_1". loadSprite reads this table without a null
	 * check, so clearSpriteCache must have run once; otherwise every image of that call stays
	 * null.
	 */
	private static Hashtable spriteCache;
	
	/**
	 * Four-int frame-bounds buffer shared by paintScaled and the scaled-sprite constructor. Its
	 * contents hold only until the next call that fills it.
	 */
	private static int[] scratch = new int[4];
	
	/**
	 * Pixel arrays keyed by trimmed path, filled by the six-argument constructor; clearImageCache
	 * must have created the table first.
	 */
	static Hashtable imageCache;
	
	/**
	 * Composition buffer for paintScaled, addressed with row stride boxW. The scaled-sprite
	 * constructor reallocates it whenever it is shorter than maxArea.
	 */
	public static int[] pixelBuffer;
	
	/**
	 * Created on first use with seed 0, so randomRange gives the same sequence on every run unless
	 * something replaces it.
	 */
	public static Random random;
	
	public static boolean enabled = true;
	
	public static int currentIndex = -1;
	
	public static int defaultLimit = 400;
	
	GameScreen game;
	Sprite animation;
	int kind;
	/**
	 * The position passed to the GameScreen constructor, minus GameScreen.cameraDistance at that
	 * moment.
	 */
	int offset;
	byte layer;
	
	/**
	 * An out-of-range index or an empty list slot gives -1. Otherwise it returns entry 2 of the
	 * definition's first short array, masked to the low 12 bits (0 to 4095).
	 */
	static int getSpriteSize(int index) {
		if (index >= 0 && index < GameScreen.spriteList.length && GameScreen.spriteList[index] != null) {
			return GameScreen.spriteList[index].getRawShorts()[2] & 4095;
		} else {
			return -1;
		}
	}
	
	/**
	 * Writes big-endian, the order PNG fields use; readInt reverses it. 0x01020304 at pos writes
	 * the bytes 1, 2, 3, 4.
	 */
	public static void writeInt(int value, byte[] bytes, int pos) {
		bytes[pos] = (byte) (value >> 24);
		bytes[pos + 1] = (byte) (value >> 16);
		bytes[pos + 2] = (byte) (value >> 8);
		bytes[pos + 3] = (byte) (value);
	}
	
	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the region's top-left corner after
	 * the transform. Exceptions, such as a region outside the image, are swallowed and nothing is
	 * drawn.
	 */
	public void drawRegion(Graphics graphics, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        try {
        	graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
        } catch (Exception exception) { }
    }
	 
	/**
	 * sqrtLookup reads this table at index and index + 1, with index up to 255, so it needs at
	 * least 257 entries before any lookup-range root is taken. Nothing here fills it.
	 */
	public static long[] sqrtTable;
	 
	public static char[][] languageNames;
	 
	/**
	 * Cumulative string-block starts written by loadStringTable. offsets[i] is the first string of
	 * block i, and offsets[blockCount] is the total.
	 */
	public static int[] offsets;
	 
	public static char[] languageCodes;
	 
	/**
	 * Index of the next free vector in vecPool. popVecPool reads at this index and then decrements
	 * it; pushVecPool increments it and then stores.
	 */
	public static int stackTop;
	 
	/**
	 * Preallocated three-int vectors handed out by popVecPool; the pool must be filled before
	 * newVec3 or copyVec3 runs.
	 */
	public static int[][] vecPool;
	 
	/**
	 * Per-sprite frame tables tested by hasFrames; a null array or a null entry means none are
	 * loaded.
	 */
	public static char[][][] frames;
	 
	/**
	 * Two-letter codes of the five languages in font file order ("_enfritdees") and their names
	 * for the language screens.
	 */
	public static void initLanguage() {
		// Code k occupies characters 2k and 2k + 1 and matches the k-th entry of languageNames.
		languageCodes = "enfritdees".toCharArray();
		languageNames = new char[][] { "English".toCharArray(), "Fran\u00e7ais".toCharArray(), "Italiano".toCharArray(),
				"Deutsch".toCharArray(), "Espa\u00f1ol".toCharArray() };
	}
	 
	public static void copyXY(int[] src, int[] dst) {
		dst[0] = src[0];
		dst[1] = src[1];
	}
	
	public static void copyXYZ(int[] src, int[] dst) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
	}
	 
	/**
	 * Rotates about the x axis in 4.12 and leaves dst[0] as it is. Both results are computed
	 * before either is written, so src and dst may be the same array. Angle 0 gives cos 4096 and
	 * sin 0, which leaves y and z unchanged.
	 */
	public static int[] rotateX(int[] src, int angle, int[] dst) {
		int s = sinFixed(angle);
		int c = cosFixed(angle);
		int y1 = mulFixed(src[1], c) - mulFixed(src[2], s);
		int z1 = mulFixed(src[1], s) + mulFixed(src[2], c);
		dst[2] = z1;
		dst[1] = y1;
		return dst;
	}

	/**
	 * Rotates about the y axis and leaves dst[1] untouched; src may equal dst, for the same reason
	 * as in rotateX.
	 */
	public static int[] rotateY(int[] src, int angle, int[] dst) {
		int s = sinFixed(angle);
		int c = cosFixed(angle);
		int newZ = mulFixed(src[2], c) - mulFixed(src[0], s);
		int newX = mulFixed(src[2], s) + mulFixed(src[0], c);
		dst[0] = newX;
		dst[2] = newZ;
		return dst;
	}
		
	/**
	 * scale is a 4.12 factor, so 2048 halves the vector: (100, -60) becomes (50, -30).
	 */
	public static int[] scaleVec2(int[] src, int scale, int[] dst) {
		dst[0] = mulFixed(src[0], scale);
		dst[1] = mulFixed(src[1], scale);
		return dst;
	}

	public static int[] scaleVec3(int[] src, int scale, int[] dst) {
		dst[0] = mulFixed(src[0], scale);
		dst[2] = mulFixed(src[2], scale);
		dst[1] = mulFixed(src[1], scale);
		return dst;
	}

	/**
	 * These component-wise helpers read and write each index once, so dst may alias a or b. They
	 * return dst, so calls can be chained.
	 */
	public static int[] addVec3(int[] a, int[] b, int[] dst) {
		dst[0] = a[0] + b[0];
		dst[2] = a[2] + b[2];
		dst[1] = a[1] + b[1];
		return dst;
	}
		
	public static int[] subVec3(int[] a, int[] b, int[] dst) {
		dst[0] = a[0] - b[0];
		dst[2] = a[2] - b[2];
		dst[1] = a[1] - b[1];
		return dst;
	}

	public static int[] subVec2(int[] a, int[] b, int[] dst) {
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
		return dst;
	}
		
	public static int[] addVec2(int[] a, int[] b, int[] dst) {
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
		return dst;
	}
		
	/**
	 * The copy is taken from vecPool, so it has to go back through pushVecPool to keep stackTop
	 * balanced.
	 */
	public static int[] copyVec3(int[] src) {
		int[] dst = popVecPool();
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
		return dst;
	}
		
	public static int[] newVec3(int x, int y, int z) {
		int[] v = popVecPool();
		v[0] = x;
		v[1] = y;
		v[2] = z;
		return v;
	}

	/**
	 * Unlike newVec3, this allocates a fresh array and does not touch the pool.
	 */
	public static int[] newVec2(int x, int y) {
		return new int[] { x, y };
	}
		
	public static int[] newVec4(int x, int y, int z, int w) {
		return new int[] { 0, 0, 0, 0 };
	}
		
	/**
	 * stackTop must be at least 0 on entry. All three components are zeroed before the vector is
	 * handed out.
	 */
	public static int[] popVecPool() {
		int[] v = Sprite.vecPool[Sprite.stackTop];
		v[0] = 0; 
		v[1] = 0; 
		v[2] = 0; 
		Sprite.stackTop--;
		return v;
	}

	/**
	 * Undoes popVecPool by incrementing first and then storing, so a pop followed by a push leaves
	 * stackTop and the slot as they were.
	 */
	public static void pushVecPool(int[] v) {
		Sprite.stackTop++;
		Sprite.vecPool[Sprite.stackTop] = v;
	}
		
	/**
	 * Each byte is masked with 255 before shifting, so sign extension cannot leak into the higher
	 * bytes. FF 00 00 01 reads as 0xFF000001, which is -16777215.
	 */
	public static int readInt(byte[] bytes, int p) {
		return ((bytes[p] & 255) << 24 | (bytes[p + 1] & 255) << 16 
				| (bytes[p + 2] & 255) << 8 | bytes[p + 3] & 255);
	}
					
	/**
	 * The lookup goes through String's class, so names need a leading slash to resolve from the
	 * root. A missing resource gives a stream that fails on its first read rather than here.
	 */
	public static DataInputStream openResource(String path) {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }
		
	/**
	 * Frame data layout: [0] region count, [1] frame count, [2] animation count, then 7 shorts per
	 * frame, 2 per animation and 5 per region, then draw entries and animation frame lists. With
	 * 10 frames, the animation table starts at 3 + 70 = 73.
	 */
	public static int getAnimTableStart(short[] data) {
        return 3 + data[1] * 7;
    }

    /**
     * Also skips the animation table: 10 frames and 4 animations give 73 + 8 = 81.
     */
    public static int getRegionTableStart(short[] data) {
        return 3 + data[1] * 7 + (data[2] << 1);
    }
		
	/**
	 * Works on a rectangle {x, y, w, h}. The half comes from a shift, so {0, 10, 0, 5} gives 12.
	 */
	public static int centerY(int[] r) {
		return r[1] + (r[3] >> 1);
	}

	/**
	 * {10, 0, 5, 0} gives 10 + 2 = 12.
	 */
	public static int centerX(int[] r) {
		return r[0] + (r[2] >> 1);
	}
		
	/**
	 * Counts the frames across all animation lists held in slot 1 by running frameOffset over
	 * every list.
	 */
	public int totalFrames() {
		return frameOffset(getFrames().length);
	}
		
	/**
	 * Slot meanings depend on the constructor, and these accessors only cast. On the wrong kind of
	 * instance they throw ClassCastException or return null. For an animated instance, slot 2 is
	 * the unscaled frame-data sprite and slot 3 the scaled one.
	 */
	public Sprite getPrimary() {
		return (Sprite) slots[2];
	}
		
	public Sprite getSecondary() {
		return (Sprite) slots[3];
	}
		
	public char[] getSecondaryText() {
		return ((char[]) slots[5]);
	}
		
	public char[] getPrimaryText() {
		return ((char[]) slots[4]);
	}
		
	/**
	 * For an instance made by the four-argument constructor: [0] animate, [1] set at creation, [2]
	 * hidden; paintSprite skips the sprite while [2] is set.
	 */
	public boolean[] getFlags() {
		return (boolean[]) slots[1];
	}

	public char[][][] getFrames() {
		return (char[][][]) slots[1];
	}
		
	/**
	 * Slot 0 read as frame data, laid out as getAnimTableStart describes.
	 */
	public short[] getRawShorts() {
		return (short[]) slots[0];
	}
		
	public short[] getShortArray() {
		return (short[]) slots[0];
	}

	/**
	 * Slot 0 as an animated instance's state: [0,1] position, [2] current frame, [3..6] bounds x,
	 * y, w, h, [7] loop mode, [8] queued loop mode, [9] animation, [10] queued animation or -1,
	 * [11] index within the animation, [12] queued start index, [13] start time of the current
	 * entry, [14] step direction.
	 */
	public int[] getState() {
		return (int[]) slots[0];
	}

	public int[] getIntState() {
		return (int[]) slots[0];
	}
		
	/**
	 * For a text instance, slot 0 is a font sheet, so this returns its first metric, the line
	 * height.
	 */
	public int getFirstValue() {
		return ((int[]) ((Object[]) slots[0])[0])[0];
	}
	
	public char[][] getLines() {
		return (char[][]) slots[6];
	}
	
	// Frame data of the secondary (scaled) sprite if present, else of the primary one.
	public short[] getShortData() {
		if (getSecondary() == null) {
			return getPrimary().getRawShorts();
		}
		return getSecondary().getShortArray();
	}
				
	/**
	 * Reads slot 2 as an int[] and indexes it by state entry 2.
	 */
	public int getCurrentFrame() {
		return ((int[]) slots[2])[this.getState()[2]];
	}
		
	/**
	 * Wraps once in either direction: with 10 frames, 12 maps to 2 and -3 maps to 7. Indexes of 20
	 * or more, or below -10, are not corrected further.
	 */
	public int getFrameAt(int index) {
		if (index >= 0) {
			if (index >= totalFrames()) {
				index -= totalFrames();
			}
		} else {
			index = totalFrames() + index;
		}
		return ((int[]) slots[2])[index];
	}
		
	/**
	 * Band widths grow as unit, 2 unit, 3 unit, and a step is taken once time passes a band's
	 * midpoint. With 4 steps and gravity 0, unit is 28672 and steps begin at 14336, 57344 and
	 * 129024. Zero steps divides by zero.
	 */
	int zoomStepForDepth(int depth) {
		int step = 0;
		int steps = ((int[]) slots[3])[3];
		// unit is chosen so that the bands, unit times 1 + 2 + ... + steps, fill the distance from
		// gravity to 286720.
		int triangle = steps * (steps + 1) / 2;
		int unit = (286720 - GameScreen.gravity) / triangle;
		int low = GameScreen.gravity;
		int high = GameScreen.gravity + unit;
		while (step < steps - 1 && low + (high - low) / 2 <= depth) {
			low = high;
			step++;
			high += unit * (step + 1);
		}
		return step;
	}
		
	/**
	 * Sums the lengths of the first count animation lists, which turns an animation number into
	 * the index of its first frame in a flat list. Lengths {3, 5, 2} with count 2 give 8.
	 */
	int frameOffset(int count) {
		int total = 0;
		char[][][] anims = getFrames();
		for (int i = 0; i < count; i++) {
			total += anims[i].length;
		}
		return total;
	}
		
	/**
	 * When end == start it returns from, avoiding a division by zero. The product is taken in
	 * long, so lerpLong(0, 100000, 0, 50000, 100000) gives 50000, where lerp's int product would
	 * overflow. Division truncates toward zero.
	 */
	public static int lerpLong(int from, int to, int start, int value, int end)
	{
		return (int)((end == start) ? from : (from + ((long)(to - from) * (value - start) / (end - start))));
	}
		
	public static int lerp(int from, int to, int start, int value, int end)
	{
		// int-only version: lerp(0, 100, 0, 5, 10) gives 50, but (to - from) * (value - start)
		// must stay under 2^31.
		return (end == start) ? from : (from + (to - from) * (value - start) / (end - start));
	}
		
	/**
	 * Masks nextInt to its low 24 bits, so the remainder is never negative and the result lies in
	 * [min, max). max equal to min divides by zero.
	 */
	public static int randomRange(int min, int max) {
		if (random == null) {
			random = new Random(0L);
		}
		return (random.nextInt() & 16777215) % (max - min) + min;
	}
		
	/**
	 * Removes whole periods of 25735. divFixed gives the number of periods in 4.12, and the shifts
	 * keep its integer part, rounded down by the arithmetic shift. 30000 gives 30000 - 25735 =
	 * 4265, and -1000 gives -1000 + 25735 = 24735.
	 */
	private static int normalizeAngle(int angle, int period) { 
		return angle - mulFixed(divFixed(angle, 25735) >> 12 << 12, 25735);
	}

	/**
	 * Folds the normalised angle into 0..6433, the first quarter of 25735, by symmetry while
	 * tracking the sign. It then takes x2 = iangle² >> 12 and returns 4096 plus x2·(x2·145/4096 −
	 * 2034)/4096. Angle 0 gives 4096; angle 6433 gives x2 10103 and the result -41.
	 */
	public static int cosFixed(int angle) {
		int sign = 1;
		int iangle = normalizeAngle(angle, 25735);
		if (iangle > 6433 && iangle <= 12867) {
			iangle = 12867 - iangle;
			sign = -1;
		} else if (iangle > 6433 && iangle <= 19300) {
			iangle -= 12867;
			sign = -1;
		} else if (iangle > 19300) {
			iangle = 25734 - iangle;
		}
		int iSqangle = iangle * iangle >> 12;
		iangle = ((iSqangle * (((iSqangle * 145) >> 12) - 2034) >> 12) + 4096) * sign;
		return iangle;
	}
		
	/**
	 * Folds the angle as cosFixed does, but with the sign following the half of the period. It
	 * then returns iangle·(4096 + x2·(x2·31/4096 − 680)/4096)/4096. Angle 0 gives 0; angle 6433
	 * gives 2606·6433 >> 12 = 4092.
	 */
	public static int sinFixed(int angle) {
		int sign = 1;
		int iangle = normalizeAngle(angle, 25735);
		if (iangle > 6433 && iangle <= 12867) {
			iangle = 12867 - iangle;
		} else if (iangle > 12867 && iangle <= 19300) {
			iangle -= 12867;
			sign = -1;
		} else if (iangle > 19300) {
			iangle = 25734 - iangle;
			sign = -1;
		}
		int iSqangle = iangle * iangle >> 12;
		iangle = (((iSqangle * ((iSqangle * 31 >> 12) - 680)) >> 12) + 4096) * iangle >> 12;
		return iangle * sign;
	}
		
	/**
	 * Runs Newton's iteration on a 4.12 value: root becomes the mean of root and value·4096/root
	 * until the two differ by 3 or less. The step cap grows with the magnitude. Tracing 16384
	 * (4.0) from the default guess 10240 gives 8396, 8194, 8192, and the final average 8191, next
	 * to the exact 8192.
	 */
	public static int sqrtFixed(long value, int guess) {
		int iterations;
		if (value < 409600L) {
			iterations = 8;
		} else if (value < 4096000L) {
			iterations = 12;
		} else if (value < 40960000L) {
			iterations = 16;
		} else if (value < 409600000L) {
			iterations = 20;
		} else if (value < 4096000000L) {
			iterations = 24;
		} else if (value < 40960000000L) {
			iterations = 28;
		} else if (value < 4096000000000L) {
			iterations = 32;
		} else {
			iterations = 40;
		}
		// A guess of 0 or less starts at the mean of value and 1.0.
		long root = guess > 0 ? guess : (value + 4096) >> 1;
		for (int step = 0; step < iterations; step++) {
			long quotient = (value << 12) / root;
			root = (root + quotient) >> 1;
			if (root > quotient) {
				if (root - quotient <= 3) {
					root = (root + quotient) >> 1;
					break;
				}
			} else if (quotient - root <= 3) {
				root = (root + quotient) >> 1;
				break;
			}
		}
		return (int) root;
	}
		
	/**
	 * Table lookup with linear interpolation. From 1.0 to 255.0 the integer part indexes
	 * sqrtTable directly, so it needs 257 entries. Other values are normalised by bit pairs and
	 * the result shifted by half that amount. Values of 0 or less give 0.
	 */
	private static int sqrtLookup(int value) {
		int shift = 0;
		int mask = 1073741824;
		if (value > 0) {
			int index;
			if (value <= 1044480 && value >= 4096) {
				index = value >> 12;
			} else {
				int bit = 30;
				while (bit >= 0 && (value & mask) < 1) {
					bit -= 2;
					mask = mask >> 1 | mask >> 2;
				}
				shift = bit - 18 >> 1;
				if (bit < 8) {
					index = value << 6 - bit;
				} else {
					index = value >> -6 + bit;
				}
			}
			// The low 12 bits, reduced to 0..127, weight the two neighbouring table entries. 2.5
			// (10240) uses index 2 with frac 64, half of each neighbour.
			long frac = ((value & 4095) << 4) >> 9;
			long result = (sqrtTable[index] * (128 - frac) + sqrtTable[index + 1] * frac) / 128;
			if (shift > 0) {
				result = result << shift;
			} else if (shift < 0) {
				result = result >> 1 + ~shift;
	        }
	        return (int) (result >> 4);
	    }
	    return 0;
	}
		
	/**
	 * Uses sqrtLookup strictly between 1.0 and 255.0. Elsewhere it runs the same Newton loop as
	 * sqrtFixed, capped at 8, 12 or 16 steps, shifting value left by 12 in long.
	 */
	public static int sqrtApprox(int value, int guess)
	{
		if (value > 4096 && value < 1044480)
		{
			return sqrtLookup(value);
		}
		int iterations = 8;
		if (value > 409600)
		{
			iterations = 12;
		}
		if (value > 4096000)
		{
			iterations = 16;
		}
		long n = value;
		if (guess <= 0)
		{
			guess = (value + 4096) >> 1;
		}
		for (int i = 0; i < iterations; ++i)
		{
			int x = (int)((n << 12) / guess);
			guess = (guess + x) >> 1;
			if (guess > x)
			{
				if (guess - x <= 3)
				{
					return (guess + x) >> 1;
				}
			}
			else if (x - guess <= 3)
			{
				return (guess + x) >> 1;
			}
		}
		return guess;
	}
		 
	/**
	 * Returns 6433 minus sqrt(1 - value) times a cubic in value; asinFixed(0) = 0. With cache,
	 * the last root seeds the next call.
	 */
	public static int asinFixed(int value, boolean cache) {
		int rest = 4096 - value;
		int root;
		if (!cache) {
			root = -1;
		} else {
			root = cachedRoot;
		}
		// The inline loop needs rest << 12 to fit in an int: 520191 × 4096 is 2130702336, under
		// 2^31. Larger rests go through sqrtApprox, which shifts in long.
		if (rest + 4096 <= 524287) {
			if (rest > 4096 && rest < 1044480) {
				root = sqrtLookup(rest);
			} else {
				int iterations = 8;
				if (rest > 409600) {
					iterations = 12;
				}
				if (rest > 4096000) {
					iterations = 16;
				}
				if (root <= 0) {
					root = rest + 4096 >> 1;
				}
				for (int step = 0; step < iterations; step++) {
					int quotient = (rest << 12) / root;
					root = root + quotient >> 1;
					if (root <= quotient) {
						if (quotient - root <= 3) {
							root = root + quotient >> 1;
							break;
						}
					} else if (root - quotient <= 3) {
						root = root + quotient >> 1;
						break;
					}
				}
			}
		} else {
			root = sqrtApprox(rest, root);
		}
		if (cache) {
			cachedRoot = root;
		}
		return 6433 - ((root * ((((((-76 * value) >> 12) + 304) * value >> 12) - 868) * value >> 12) + 6433) >> 12);
	}
		 
	/**
	 * Swept box test for every racer pair over one frame. slotPositions holds this frame's targets
	 * and laneSegments last frame's. Times are 4.12 fractions of the frame, so 4096 is the whole
	 * move. distances and columnOffsets of both racers in a hit are changed in place.
	 */
	protected static void resolveCollisions(GameScreen game) {
		int boxWidth = game.hitBoxWidth;
		int boxHeight = game.hitBoxHeight;
		int[][] positions = game.slotPositions;
		int[][] prevPositions = game.laneSegments;
		int[] speeds = game.speeds;
		int[] angles = game.columnOffsets;
		// Both bodies share one box size, hitBoxWidth by hitBoxHeight; this pair is only that size.
		int[] boxSize = newVec2(boxWidth, boxHeight);
		game.playerCollided = false;
		int lastRacer = game.carCount - 1;
		for (int i1 = 0; i1 < lastRacer; i1++) {
			for (int i2 = i1 + 1; i2 < game.carCount; i2++) {
				int[] newA = positions[i1];
				int[] oldA = prevPositions[i1];
				int[] newB = positions[i2];
				int[] oldB = prevPositions[i2];
				// Subtracting A's move from B's lets the test treat A as standing still while B
				// moves by pathRel over the frame.
				int[] path1 = subVec2(newA, oldA, new int[2]);
				int[] path2 = subVec2(newB, oldB, new int[2]);
				int[] pathRel = subVec2(path2, path1, new int[2]);
				int[] entryTimes = newVec2(0, 0);
				int[] exitTimes = newVec2(4096, 4096);
				int hitTime;
				// Pairs already overlapping at their previous positions get -1 and are not
				// resolved here.
				if (rectsIntersect(oldA[0], oldA[1], boxSize[0], boxSize[1], oldB[0], oldB[1], boxSize[0], boxSize[1]))
					hitTime = -1;
				else {
					// Per axis, entryTimes is when the boxes start to overlap on that axis and
					// exitTimes when they stop. 2147483647 marks an axis on which they never meet.
					// An axis with no relative motion keeps entry 0 and exit 4096 if it already
					// overlaps.
					for (int a = 0; a < 2; a++) {
						int startA = oldA[a];
						int endA = startA + boxSize[a];
						int startB = oldB[a];
						int endB = startB + boxSize[a];
						int rel = pathRel[a];
						if (rel != 0) {
							if (startB < endA) {
								if (endB <= startA) {
									if (rel > 0) {
										// Entry time is the gap divided by the closing speed, in
										// 4.12. A gap of 2048 closed at 8192 per frame gives 1024,
										// a quarter of the frame.
										entryTimes[a] = divFixed(startA - endB, rel);
									} else {
										entryTimes[a] = 2147483647;
									}
								}
							} else if (rel < 0) {
								entryTimes[a] = divFixed(endA - startB, rel);
							} else {
								entryTimes[a] = 2147483647;
							}
							if (endB > startA && rel < 0) {
								exitTimes[a] = divFixed(startA - endB, rel);
							} else if (startB < endA && rel > 0) {
								exitTimes[a] = divFixed(endA - startB, rel);
							}
						} else {
							if (!(startB < endA && endB > startA)) {
								entryTimes[a] = 2147483647;
							}
						}
					}
					// The boxes overlap on both axes only between the later entry and the earlier
					// exit. An entry after the exit, or after the end of the frame, means no hit
					// this frame.
					int entryTime = Math.max(entryTimes[0], entryTimes[1]);
					int exitTime = Math.min(exitTimes[0], exitTimes[1]);
					hitTime = entryTime;
					if (entryTime > exitTime)
						hitTime = -1;
					if (entryTime > 4096)
						hitTime = -1;
				}
				// hitTime must be strictly positive, and the two clauses on i1 together require
				// that neither racer is in state 5.
				if (hitTime > 0 && hitTime <= 4096 && game.carState[i2] != 5
						&& (i1 != 0 || game.carState[i1] != 5)
						&& (i1 <= 0 || game.carState[i1] != 5)) {
					int[] moveA = subVec2(positions[i1], prevPositions[i1], new int[2]);
					int[] moveB = subVec2(positions[i2], prevPositions[i2], new int[2]);
					int[] posAtHitA = new int[2];
					int[] posAtHitB = new int[2];
					
					// step back until the two bodies no longer overlap
					for ( ; ; ) {
						// The position at hitTime is prev + move·hitTime/4096. Each pass moves the
						// hit one 4096th of a frame earlier, until the boxes separate or the time
						// reaches 0.
						addVec2(prevPositions[i1], scaleVec2(moveA, hitTime, posAtHitA), posAtHitA);
						addVec2(prevPositions[i2], scaleVec2(moveB, hitTime, posAtHitB), posAtHitB);
						if (!rectsIntersect(posAtHitA[0], posAtHitA[1], boxWidth, boxHeight, posAtHitB[0], posAtHitB[1], boxWidth, boxHeight) || hitTime <= 0) break;
						hitTime--;
					}
					copyXY(posAtHitA, positions[i1]);
					copyXY(posAtHitB, positions[i2]);
					if (i1 == 0) {
						// The player's per-frame advance is recomputed from the clamped position,
						// so later code uses the shortened step.
						game.frameStep = positions[0][1] - prevPositions[0][1];
					}
					int diff = positions[i1][0] - positions[i2][0];
					int flying = game.curveDrift(game.frameStep);
					int speedDiff = Math.abs(speeds[i2] - speeds[i1]);
					// When the x positions are within one box width of each other, the hit is
					// handled as one along the y axis. Otherwise the else branch handles it as a
					// side hit.
					if (-boxWidth < diff && diff < boxWidth) {
						int threshold;
						if (i1 == 0) {
							game.playerCollided = true;
						}
						// The faster racer drops to the slower one's speed minus 16384, and the
						// slower gains 16384. Speeds 100000 (i1) and 120000 (i2) become 116384 and
						// 83616.
						if (speeds[i2] >= speeds[i1]) {
							speeds[i2] = speeds[i1] - 16384;
							speeds[i1] += 16384;
						}
						else {
							speeds[i1] = speeds[i2] - 16384;
							speeds[i2] += 16384;
						}
						if (flying != 0) {
							// i2 is pushed 4915 in x, and its angle is turned 428 toward the sign
							// opposite to its current one.
							if (angles[i2] > 0) {
								angles[i2] -= 428;
								positions[i2][0] -= 4915;
							}
							else {
								angles[i2] += 428;
								positions[i2][0] += 4915;
							}
							
							// Thresholds are in speed units of 910 per step, lower when the player
							// is i1. The chance in percent is speedDiff/910/4, so speedDiff = 80*910 gives
							// 20%, then an 80% chance that crash is 1.
							threshold = ((i1 != 0) ? 70 : 30) * 910;
							if (speedDiff >= threshold && randomRange(0, 100) <  speedDiff / 910 / 4) {
								int crash;
								if (randomRange(0, 100) < speedDiff / 910) {
									crash = 1;
								}
								else {
									crash = 0;
								}
								int never;
								if (randomRange(0, 100) < 0) {
									never = 1;
								}
								else {
									never = 0;
								}
								if (crash == 0 && never == 0) {
									if (i1 == 0) {
										game.vibrateOnHit(29, true);
									}
								}
								else {
									if (i1 != 0 && positions[i2][1] > positions[0][1] && positions[i2][1] - positions[0][1] < 286720) {
										game.vibrateOnHit(27, true);
									}
									if (i1 == 0) {
										game.vibrateOnHit(20, true);
										game.setState(5);
									}
									else {
										game.setOpponentState(5, i1);
									}
									if ((crash & 0x1) != 0x0) {
										game.maxSpeeds[i2] = game.maxSpeeds[i1];
										GameScreen.gapOffsets[i2] = GameScreen.gapOffsets[i1];
									}
								}
								if (crash != 0 || never == 0) {
									if (crash != 0 && i1 == 0 && positions[i2][1] < positions[0][1]) {
										positions[i2][1] = positions[0][1];
									}
									game.setOpponentState(5, i2);
								}
							}
						}
						else {
							// Without drift, i2 is pushed 4915 away from i1 in x, and its angle is
							// turned the same way.
							if (positions[i1][0] >= positions[i2][0]) {
								angles[i2] -= 428;
								positions[i2][0] -= 4915;
							}
							else {
								angles[i2] += 428;
								positions[i2][0] += 4915;
							}
							threshold = ((i1 != 0) ? 100 : 70) * 910;
							// At or above the threshold, both racers enter state 5, and i2 takes
							// over i1's maxSpeeds and gapOffsets entries.
							if (speedDiff >= threshold) {
								if (i1 == 0) {
									game.vibrateOnHit(20, true);
									game.setState(5);
								}
								else {
									game.setOpponentState(5, i1);
								}
								if (i1 == 0 && positions[i2][1] < positions[0][1]) {
									positions[i2][1] = positions[0][1];
								}
								game.maxSpeeds[i2] = game.maxSpeeds[i1];
								GameScreen.gapOffsets[i2] = GameScreen.gapOffsets[i1];
								game.setOpponentState(5, i2);
							}
							else if (speedDiff >= threshold / 2048 && i1 == 0) {
								game.vibrateOnHit(29, true);
							}
						}
						// A shake of 20480 starts only while the current shake is within ±1024, so
						// a running shake is not restarted.
						if (i1 == 0) {
							if (20480 >> 12 != 0) {
								if (-1024 < game.cameraShake && game.cameraShake < 1024) {
									game.cameraShake = 20480;
								}
							}
							else {
								game.cameraShake = 0;
							}
						}
					}
					else {
						// Side hit: both angles become magnitudes with a floor of 1719, and the
						// player's is held between 737 and 1228. The racer with the smaller x then
						// gets a negative angle, which is i2 on a tie.
						angles[i2] = Math.abs(angles[i2]);
						angles[i1] = Math.abs(angles[i1]);
						if (angles[i2] < 1719) {
							angles[i2] = 1719;
						}
						if (i1 == 0) {
							if (angles[0] < 737) {
								angles[0] = 737;
							}
							if (angles[0] > 1228) {
								angles[0] = 1228;
							}
						}
						else if (angles[i1] < 1719) {
							angles[i1] = 1719;
						}
						if (positions[i1][0] >= positions[i2][0]) {
							angles[i2] = -angles[i2];
						}
						else {
							angles[i1] = -angles[i1];
						}
						game.clampTilt(i1, 0);
						// The rest of the frame after the hit, times 100, feeds mulDiv below, so
						// lift = speed·remaining/40960. Speed 40960 with remaining 2048 gives a
						// lift of 2048.
						int remaining = 4096 - hitTime;
						hitTime = 100 * remaining;
						game.clampTilt(i2, 0);
						int lift = mulDiv(speeds[i1], hitTime, 4096000);
						if (i1 == 0) {
							game.frameStep += lift;
						}
						positions[i1][1] += lift;
						lift = mulDiv(speeds[i2], hitTime, 4096000);
						positions[i2][1] += lift;
						int rise = positions[i2][1] - prevPositions[i2][1];
						// i1 moves in x by i2's y advance this frame, times the sine of i1's new
						// angle.
						positions[i1][0] += mulFixed(rise, sinFixed(angles[i1]));
						// A side hit costs racer i2 6144 of speed, or 12288 when curveDrift
						// returned non-zero, never going below 0.
						if (flying == 0) {
							speeds[i2] -= 6144;
							if (speeds[i2] < 0) {
								speeds[i2] = 0;
							}
						}
						else {
							speeds[i2] -= 12288;
							if (speeds[i2] < 0) {
								speeds[i2] = 0;
							}
						}
						// The threshold is lower when the player is i1: 20·910 against 60·910.
						int threshold = ((i1 == 0) ? 20 : 60) * 910;
						if (speedDiff >= threshold && randomRange(0, 100) <  speedDiff / 910 / 4 / 2048) {
							int crash;
							if (randomRange(0, 100) < speedDiff / 910 / 2048) {
								crash = 1;
							}
							else {
								crash = 0;
							}
							int never;
							if (randomRange(0, 100) < 0) {
								never = 1;
							}
							else {
								never = 0;
							}
							if (crash == 0 && never == 0) {
								if (i1 == 0) {
									game.vibrateOnHit(29, true);
								}
							}
							else {
								if (i1 != 0) {
									game.setOpponentState(5, i1);
									if ((crash & 0x1) != 0x0) {
										game.maxSpeeds[i2] = game.maxSpeeds[i1];
										GameScreen.gapOffsets[i2] = GameScreen.gapOffsets[i1];
									}
								}
								else {
									game.vibrateOnHit(20, true);
									game.setState(5);
								}
							}
							if (crash != 0 || never == 0) {
								if (crash != 0 && i1 == 0 && positions[i2][1] < positions[0][1]) {
									positions[i2][1] = positions[0][1];
								}
								game.setOpponentState(5, i2);
							}
						}
					}
				}
			}
		}
	}
		 
	/**
	 * Does nothing unless flags[0] is set. It advances through the current animation's (frame,
	 * duration) pairs by as many entries as the elapsed time covers, applying the loop mode at the
	 * ends. It then stores the frame and refreshes the bounds.
	 */
	public void updateAnimation() {
		int[] iState = getIntState();
		if (!getFlags()[0]) {
			return;
		}
		int now = GameMidlet.canvas.gameTime;
		short[] data = getShortData();
		int animTableStart = getAnimTableStart(data);
		// Each animation table entry is two shorts: where its list starts in data, and how many
		// pairs it has.
		int animEntry = animTableStart + (iState[9] << 1);
		int animLength = data[animEntry + 1];
		int animListStart = data[animEntry];
		int frameIndex = iState[11];
		
		int duration;
		// A duration of 0 holds the current entry until another animation is played.
		for (duration = data[animListStart + (frameIndex << 1) + 1]; duration != 0; duration = data[animListStart + (frameIndex << 1) + 1]) {
			// Compared as a difference, so it stays correct when the clock wraps past the int
			// range, as long as the gap is under 2^31.
			if (iState[13] + duration - now <= 0) {
				boolean animChanged = false;
				frameIndex += iState[14];
				// Loop modes: 0 plays forward once, stops on the last entry and hides the
				// instance. 1 loops forward. 2 runs back and forth, so four entries play 0 1 2 3 2
				// 1 0 1. 3 plays backward once, stops on entry 0 and hides. 4 loops backward. Any
				// other mode counts as an end on every step.
				switch (iState[7]) {
				case 0:
					if (frameIndex >= animLength) {
						frameIndex = animLength - 1;
						animChanged = true;
						getFlags()[2] = true;
					}
					break;
					
				case 1:
					if (frameIndex >= animLength) {
						frameIndex = 0;
						animChanged = true;
					}
					break;
					
				case 2:
					if (frameIndex > 0) {
						if (frameIndex >= animLength - 1) {
							frameIndex = animLength - 1;
							iState[14] = -1;
							animChanged = true;
						}
					} else {
						iState[14] = 1;
						animChanged = true;
						frameIndex = 0;
					}
					break;
					
				case 3:
					if (frameIndex < 0) {
						animChanged = true;
						frameIndex = 0;
						getFlags()[2] = true;
					}
					break;
					
				case 4:
					if (frameIndex < 0) {
						animChanged = true;
						frameIndex = animLength - 1;
					}
					break;
					
				default:
					animChanged = true;
				}
				// A queued animation starts the moment an end is reached. The method then returns,
				// because playAnimation has already set the frame.
				if (animChanged) {
					if (iState[10] != -1) {
						playAnimation(iState[10], iState[8], iState[12], true);
						return;
					}
				}
				// Adding the duration to the start time, rather than resetting it to now, keeps
				// the schedule steady when updates arrive late.
				iState[13] += duration;
			} else {
				break;
			}
		}
		iState[11] = frameIndex;
		// Stores the frame number of the chosen pair; data[animEntry] is where that list starts.
		getIntState()[2] = data[data[animEntry] + (frameIndex << 1)];
		updateBounds();
	}
		 
	/**
	 * With startNow false the request is only queued and starts when updateAnimation
	 * reaches an end. A negative anim is ignored. Otherwise flags[2] is cleared, so the instance
	 * is drawn again.
	 */
	public void playAnimation(int anim, int loopMode, int beginningFrameIndex, boolean startNow) {
		if (anim < 0) {
			return;
		}
		getFlags()[2] = false;
		int[] iState = getIntState();
		if (!startNow) {
			iState[10] = anim;
			iState[8] = loopMode;
			iState[12] = beginningFrameIndex;
			return;
		}
		// Clears the queue, then sets the animation, the position within it and the start time.
		iState[10] = -1;
		iState[9] = anim;
		iState[11] = beginningFrameIndex;
		iState[13] = GameMidlet.canvas.gameTime;
		getIntState()[7] = loopMode;
		// Forward modes step +1, backward modes step -1, and any other mode steps 0.
		switch (loopMode) {
		case 1:
		case 2:
		case 0:
			getIntState()[14] = 1;
			break;
		case 3:
		case 4:
			getIntState()[14] = -1;
			break;
		default:
			getIntState()[14] = 0;
		}
		short[] data = getShortData();
		// Shows the requested first entry right away, before updateAnimation runs.
		getIntState()[2] = data[data[getAnimTableStart(data) + (getIntState()[9] << 1)] + (beginningFrameIndex << 1)];
	}
		 
	/**
	 * With a primary sprite, the bounds are the position plus the current frame's offset, with the
	 * frame's width and height. Without one, only the position is copied, and the width and height
	 * stay as they were.
	 */
	private void updateBounds() {
		short[] data = getShortData();
		if (getPrimary() != null) {
			int frameStart = 3 + getIntState()[2] * 7;
			getIntState()[3] = getIntState()[0] + data[frameStart];
			getIntState()[4] = getIntState()[1] + data[frameStart + 1];
			getIntState()[5] = data[frameStart + 2];
			getIntState()[6] = data[frameStart + 3];
		} else {
			getIntState()[3] = getIntState()[0];
			getIntState()[4] = getIntState()[1];
		}
	}
		 
	/**
	 * Values below -9 are ignored. Unless state entry 1 is 2, entry 7 becomes the flat frame
	 * offset of the chosen index, as frameOffset computes it.
	 */
	public void setFrameIndex(int frameIndex) {
		if (frameIndex >= -9) {
			int[] iState = getState();
			iState[2] = frameIndex;
			if (iState[1] != 2) {
				iState[7] = frameOffset(iState[2]);
			}
		}
	}
		 
	/**
	 * Starts at 1 when state entry 1 is 10, and at 0 otherwise; entry 7 is reset to 0 in both
	 * cases.
	 */
	void resetState() {
		int[] iState = getState();
		if (iState[1] == 10) {
			iState[2] = 1;
		} else {
			iState[2] = 0;
		}
		iState[7] = 0;
	}
		 
	public void setDelay(int delay) {
		getState()[6] = delay;
	}
		 
	public void setAlpha(int alpha) {
		((int[]) slots[0])[5] = alpha;
	}
		 
	/**
	 * Stored in state entries 10 and 11.
	 */
	public void setOffset(int x, int y) {
		int[] iState = (int[]) slots[0];
		iState[10] = x;
		iState[11] = y;
	}
		
	/**
	 * Matches labels by identity, not content, against those stored by setPrimaryText and
	 * setSecondaryText; an unknown label gives -1.
	 */
	public int findSlot(Object label) {
		int[] iState = (int[]) slots[0];
		Object primary = slots[4];
		Object secondary = slots[5];
		if (primary == label) {
			return iState[3];
		} else if (secondary == label) {
			return iState[4];
		} else {
			return -1;
		}
	}
		 
	/**
	 * Maps a single flag bit to the transform code Graphics.drawRegion takes: 16 gives 2 (mirror)
	 * and 4 gives 3 (half turn). 0, combined bits and other values give 0, no transform.
	 */
	public static int flagToTransform(int flag) {
		switch (flag) {
		case 2:
			return 5;
		case 4:
			return 3;
		case 8:
			return 6;
		case 16:
			return 2;
		case 32:
			return 7;
		case 64:
			return 1;
		case 128:
			return 4;
		}
		return 0;
	}
		 
	/**
	 * True exactly for the codes 45 through 53.
	 */
	public static boolean isNumericKey(int key) {
		return 45 == key || 46 == key || 47 == key || 48 == key || 49 == key 
				|| 50 == key || 51 == key || 52 == key || 53 == key;
	}
		 
	/**
	 * A null frames array gives false; otherwise spriteIndex must be a valid index into frames.
	 */
	public static boolean hasFrames(int spriteIndex) {
		return (frames != null && frames[spriteIndex] != null);
	}
		
	/**
	 * Scales a coordinate by a 4.12 factor, rounding up. 11 at 2048 gives 6; limit 0 or more
	 * caps the result at limit - 1. Scale 0 throws.
	 */
	public static int scaleRoundUp(int value, int scale, int limit) {
		// The first guess rounds down and is cut to 16 bits. 11 at 2048 starts at 5, which maps
		// back to 10, so the loop steps to 6, which maps back to 12.
		int scaled = (short)(value * scale >> 12);
		int inverse = divFixed(4096, scale);
		while ((scaled * inverse) >> 12 < value) {
			scaled++;
		}
		if (limit >= 0 && scaled > limit - 1) {
			return limit - 1;
		}
		return scaled;
	}
		
	/**
	 * Builds frame data from a packed file and a comma-separated list of PNG paths. Returns null
	 * if the file cannot be opened or parsed. An image that fails to load stays null, and its
	 * parts make paintFrame report 2.
	 */
	public static Sprite loadSprite(String dataFile, String imageList) {
		Sprite result = null;
		DataInputStream packFile;
		Sprite[] images;
		int imageCount;
		boolean scaleImages = false;
		try {
			imageCount = 0;
			int startIndex = 0;
			// The count is commas plus one, so "a.png,b.png" gives 2. A null or empty list gives
			// 0, and images stays null.
			if (imageList != null && imageList.length() != 0) {
				imageCount = 1;
				int commaIndex = -1;
				while (true) {
					commaIndex = imageList.indexOf(',', commaIndex + 1);
					if (commaIndex == -1) {
						break;
					}
					imageCount++;
				}
			}
			if (imageCount != 0) {
				images = new Sprite[imageCount];
			} else {
				images = null;
			}
			for (int i = 0; i < imageCount; i++) {
				// A trailing or doubled comma gives an empty path, whose load fails and leaves
				// that image null.
				int nextCommaIndex = imageList.indexOf(',', startIndex);
				if (nextCommaIndex == -1) {
					nextCommaIndex = imageList.length();
				}
				String imgPath = imageList.substring(startIndex, nextCommaIndex);
				startIndex = nextCommaIndex + 1;
				try {
					// Requests a collection before each image is read and allocated.
					System.gc();
					// The suffix keeps scaled and unscaled copies of the same file apart in
					// spriteCache.
					String key = imgPath + "_" + (scaleImages ? 1 : 0);
					images[i] = (Sprite) spriteCache.get(key);
					if (images[i] == null) {
						byte[] png = readAllBytes(imgPath);
						if (scaleImages) {
							images[i] = new Sprite(png, 0, 0);
						} else {
							images[i] = new Sprite(png);
						}
						spriteCache.put(key, images[i]);
					}
				} catch (Exception ex) { }
			}
			packFile = openPackedStream(dataFile);
		} catch (Exception ex) {
			return null;
		}
		try {
			try {
				// The first short is the data length without the three header shorts.
				short[] data = new short[readVarShort(packFile, 1) + 3];
				short typeFlags = readVarShort(packFile, 1);
				int[] imageFlags = null;
				if (imageCount != 0) {
					imageFlags = new int[imageCount];
				}
				// typeFlags holds eight 2-bit width codes for readVarShort: bits 0-1 region index,
				// 2-3 region position, 4-5 region size, 6-7 frame index, 8-9 frame position, 10-11
				// frame size, 12-13 draw count, 14-15 part offset.
				int regionIndexEncoding = typeFlags & 3;
				short numRegions = readVarShort(packFile, regionIndexEncoding);
				data[0] = numRegions;
				int frameIndexEncoding = (typeFlags >>> 6) & 3;
				short numFrames = readVarShort(packFile, frameIndexEncoding);
				data[1] = numFrames;
				int numAnimations = packFile.readUnsignedShort();
				data[2] = (short) numAnimations;
				int regionPosEncoding = (typeFlags >>> 2) & 3;
				// Regions follow the animation table; dataPos then continues past them into
				// draw entries and animation lists.
				int regionTableStart = 3 + 7 * numFrames + (numAnimations << 1);
				int dataPos = regionTableStart;
				int regionSizeEncoding = (typeFlags >>> 4) & 3;
				// Each region is five shorts: image index, then x, y, width and height within that
				// image.
				for (int i = 0; i < numRegions; i++) {
					int imgWidth = -1;
					int imgHeight = -1;
					short imgIndex = readVarShort(packFile, 0);
					data[dataPos++] = imgIndex;
					if (images != null && imgIndex < images.length && images[imgIndex] != null) {
						imgWidth = images[imgIndex].image.getWidth();
						imgHeight = images[imgIndex].image.getHeight();
					}
					short rawX = readVarShort(packFile, regionPosEncoding);
					short regionX = rawX;
					if (scaleImages) {
						regionX = (short) scaleRoundUp(rawX, 0, imgWidth);
					}
					data[dataPos++] = regionX;
					short rawY = readVarShort(packFile, regionPosEncoding);
					short regionY = rawY;
					if (scaleImages) {
						regionY = (short) scaleRoundUp(rawY, 0, imgHeight);
					}
					data[dataPos++] = regionY;
					short rawW = readVarShort(packFile, regionSizeEncoding);
					short regionW = rawW;
					if (scaleImages) {
						regionW = (short) (scaleRoundUp(rawX + rawW, 0, imgWidth) - regionX);
					}
					data[dataPos++] = regionW;
					short rawH = readVarShort(packFile, regionSizeEncoding);
					short regionH = rawH;
					if (scaleImages) {
						regionH = (short) (scaleRoundUp(rawY + rawH, 0, imgHeight) - regionY);
					}
					data[dataPos++] = regionH;
				}
				int partOffsetEncoding = (typeFlags >>> 14) & 3;
				int drawCountEncoding = (typeFlags >>> 12) & 3;
				int framePosEncoding = (typeFlags >>> 8) & 3;
				int tablePos = 3;
				int frameSizeEncoding = (typeFlags >>> 10) & 3;
				// Each frame record is seven shorts: bounds x, y, width and height, a subframe
				// painted underneath (-1 for none), the start of its draw entries, and their
				// count.
				for (int f = 0; f < numFrames; f++) {
					short drawCount = readVarShort(packFile, drawCountEncoding);
					short rawX = readVarShort(packFile, framePosEncoding);
					short fx = rawX;
					if (scaleImages) {
						fx = (short) scaleRoundUp(rawX, 0, -1);
					}
					data[tablePos++] = fx;
					short rawY = readVarShort(packFile, framePosEncoding);
					short fy = rawY;
					if (scaleImages) {
						fy = (short) scaleRoundUp(rawY, 0, -1);
					}
					data[tablePos++] = fy;
					short rawW = readVarShort(packFile, frameSizeEncoding);
					short fw = rawW;
					if (scaleImages) {
						fw = (short) (scaleRoundUp(rawX + rawW, 0, -1) - fx);
					}
					data[tablePos++] = fw;
					short rawH = readVarShort(packFile, frameSizeEncoding);
					short fh = rawH;
					if (scaleImages) {
						fh = (short) (scaleRoundUp(rawY + rawH, 0, -1) - fy);
					}
					data[tablePos++] = fh;
					data[tablePos++] = readVarShort(packFile, frameIndexEncoding);
					data[tablePos++] = (short) dataPos;
					data[tablePos++] = drawCount;
					// Each draw entry is four shorts: region, x offset, y offset and transform
					// code. Regions are read before frames, so each region's image index is
					// already in data.
					for (int b = 0; b < drawCount; b++) {
						short part = readVarShort(packFile, regionIndexEncoding);
						data[dataPos] = part;
						short rawPX = readVarShort(packFile, partOffsetEncoding);
						short px = rawPX;
						if (scaleImages) {
							px = (short) scaleRoundUp(rawPX, 0, -1);
						}
						data[dataPos + 1] = px;
						short rawPY = readVarShort(packFile, partOffsetEncoding);
						short py = rawPY;
						if (scaleImages) {
							py = (short) scaleRoundUp(rawPY, 0, -1);
						}
						data[dataPos + 2] = py;
						short bbFlags = readVarShort(packFile, 0);
						short imgIdx = data[regionTableStart + part * 5];
						if (imageFlags != null && imgIdx < imageFlags.length) {
							// imageFlags collects every flag used with each image.
							imageFlags[imgIdx] |= bbFlags;
						}
						data[dataPos + 3] = (short) flagToTransform(bbFlags);
						dataPos += 4;
					}
				}
				// Each animation list is (frame, duration) pairs, with durations in gameTime
				// units.
				for (int f = 0; f < numAnimations; f++) {
					short animLength = readVarShort(packFile, 1);
					data[tablePos++] = (short) dataPos;
					data[tablePos++] = animLength;
					for (int t = 0; t < animLength; t++) {
						data[dataPos++] = readVarShort(packFile, frameIndexEncoding);
						data[dataPos++] = readVarShort(packFile, 1);
					}
				}
				result = new Sprite(data, null, images);
			} finally {
				// The stream is closed even when parsing fails, and result then stays null.
				packFile.close();
			}
		} catch (Exception ignored) {}
		return result;
	}
	 
	/**
	 * Paints a loadSpriteDefs definition, whose slots hold short[] parts, at the projected depth
	 * and lateral offset relativeX. Part coordinates are shifted left by 4 before projection. The
	 * origin is (x, y) minus the projection of the base, so each part lands relative to the
	 * object's own projected position. Types other than 0, 2, 10, 11 and 12 draw nothing.
	 */
	public void paintLayer(Graphics g, int x, int y, int depth, Sprite[] images, int relativeX, int relativeY) {
		int len = slots.length;
		int projX = GameScreen.projectX(relativeX, depth);
		int projY = GameScreen.projectY(0, depth);
		int originY = y - projY;
		boolean onRight = true;
		int originX = x - projX;
		for (int p = 0; p < len; p++) {
			short[] part = (short[])slots[p];
			if (part != null) {
				switch (part[0]) {
					case 0: {
						// A type 0 part whose value has the opposite sign to relativeX mirrors the
						// x offsets of the parts after it.
						if (part[1] * relativeX < 0) {
							onRight = false;
						}
						break;
					}
					case 2: case 11: {
						setColorRgb(g, part[1], part[2]);
						int dir = onRight ? 1 : -1;
						int screenX1 = originX + GameScreen.projectX(dir * (part[3] << 4) + relativeX, depth);
						int screenX2 = originX + GameScreen.projectX(dir * (part[5] << 4) + relativeX, depth);
						int screenY1 = originY + GameScreen.projectY(part[4] << 4, depth);
						int screenY2 = originY + GameScreen.projectY(part[6] << 4, depth);
						// After mirroring, either x may be the smaller one, so the left edge and
						// the width come from whichever is smaller.
						if (screenX2 > screenX1) {
							if (part[0] == 11) {
								g.drawRect(screenX1, screenY2, screenX2 - screenX1, screenY1 - screenY2);
							}
							else {
								g.fillRect(screenX1, screenY2, screenX2 - screenX1, screenY1 - screenY2);
							}
						}
						else if (part[0] == 11) {
							g.drawRect(screenX2, screenY2, screenX1 - screenX2, screenY1 - screenY2);
						}
						else {
							g.fillRect(screenX2, screenY2, screenX1 - screenX2, screenY1 - screenY2);
						}
						break;
					}
					case 10: {
						// Type 10 draws frame part[2] of scaled image part[1] at the part's
						// projected point. A missing image or a negative frame draws nothing.
						if (images[part[1]] != null && part[2] >= 0) {
							int dir = onRight ? 1 : -1;
							int imageX = originX + GameScreen.projectX(dir * (part[3] << 4) + relativeX, depth);
							int imageY = originY + GameScreen.projectY(part[4] << 4, depth);
							images[part[1]].paintScaled(g, part[2], -1, imageX, imageY, depth);
							break;
						}
						break;
					}
					case 12: {
						int dir = onRight ? 1 : -1;
						int postX1 = originX + GameScreen.projectX(dir * (part[5] << 4) + relativeX, depth);
						int postX2 = originX + GameScreen.projectX(dir * (part[7] << 4) + relativeX, depth);
						int bottomY = originY + GameScreen.projectY(part[6] << 4, depth);
						int topY = originY + GameScreen.projectY(part[8] << 4, depth);
						int postWidth = GameScreen.projectX((part[9] << 4) + relativeX, depth) - projX;
						int barHeight = Math.abs(GameScreen.projectY(part[10] << 4, depth) - projY);
						setColorRgb(g, part[1], part[2]);
						// Two posts of width postWidth outside the two x positions, then bars of
						// height barHeight above and below spanning both.
						g.fillRect(postX1 - postWidth, topY, postWidth, bottomY - topY);
						g.fillRect(postX2, topY, postWidth, bottomY - topY);
						setColorRgb(g, part[3], part[4]);
						int barWidth = postX2 - postX1 + (postWidth << 1);
						g.fillRect(postX1 - postWidth, topY - barHeight, barWidth, barHeight);
						g.fillRect(postX1 - postWidth, bottomY, barWidth, barHeight);
						break;
					}
				}
			}
		}
	}
	  
	/**
	 * Returns bit 1 when a region was drawn and bit 2 when an image was missing or the frame
	 * negative; a subframe's bits are merged in.
	 */
	public int paintFrame(Graphics g, int frame, int override, int x, int y) {
		if (frame < 0) {
			return 2;
		}
		int returnVal = 0;
		short[] data = getRawShorts();
		if (override == -1) {
			override = frame;
		}
		int frameStart = 3 + frame * 7;
		short subframe = data[frameStart + 4];
		// The subframe is drawn first, so it lies under this frame's own regions.
		if (subframe != -1) {
			returnVal |= 0 | paintFrame(g, subframe, override, x, y);
		}
		short frameDrawDataStart = data[frameStart + 5];
		short numFrameDraws = data[frameStart + 6];
		Sprite[] images = (Sprite[]) slots[2];
		int regionTableStart = getRegionTableStart(data);
		for (int i = 0; i < numFrameDraws; i++) {
			int drawEntry = frameDrawDataStart + (i << 2);
			short transform = data[drawEntry + 3];
			int regionEntry = regionTableStart + data[drawEntry] * 5;
			short sx = data[regionEntry + 1];
			short sy = data[regionEntry + 2];
			short regionWidth = data[regionEntry + 3];
			short regionHeight = data[regionEntry + 4];
			short imgIndex = data[regionEntry];
			// An image index past the end of images stops the remaining entries and keeps the bits
			// gathered so far.
			if (imgIndex >= images.length) {
				return returnVal;
			}
			Sprite img = images[imgIndex];
			int dx = x + data[drawEntry + 1];
			int dy = y + data[drawEntry + 2];
			if (img == null) {
				returnVal |= 2;
			} else {
				returnVal |= 1;
				img.drawRegion(g, sx, sy, regionWidth, regionHeight, transform, dx, dy);
			}	
		}
		return returnVal;
	}
	  
	/**
	 * Draws a frame of a scaled sprite by sampling its pixel arrays into pixelBuffer and pushing
	 * the result with drawRGB. Depth picks a zoom step and a perspective factor, and their capped
	 * product multiplies the sprite's base scales.
	 */
	public int paintScaled(Graphics g, int frame, int override, int x, int y, int depth) {
		int[] scaleParams = (int[]) slots[3];
		int baseScaleX = scaleParams[0];
		int baseScaleY = scaleParams[1];
		int farZoom = scaleParams[2];
		int scaleFrameCount = scaleParams[3];
		int zoomStep = zoomStepForDepth(depth);
		int perspective = depth == 0 ? 4096 : GameScreen.scaleValue(GameScreen.gravity, depth);
		// Zoom runs from 1.0 at step 0 to scaleParams[2] at the last step. The product is capped at
		// 4096, so this never enlarges.
		int zoom = lerp(4096, farZoom, 0, zoomStep, scaleFrameCount - 1);
		zoom = mulFixed(perspective, zoom);
		if (zoom > 4096) {
			zoom = 4096;
		}
		int scaleX;
		int scaleY;
		// Negative base scales come from flipped definitions; only their magnitudes are used here.
		if (baseScaleX < 0 && baseScaleY < 0) {
			scaleX = mulFixed(-baseScaleX, zoom);
			scaleY = mulFixed(-baseScaleY, zoom);
		} else {
			scaleX = mulFixed(baseScaleX, zoom);
			scaleY = mulFixed(baseScaleY, zoom);
		}
		// The padded box is the scaled frame bounds grown by 2 on each side: x -10 and width 20 at
		// scale 2048 give boxX -7 and boxW 14.
		getFrameBoundsCopy(frame, scratch);
		int boxX = (scratch[0] * scaleX >> 12) - 2;
		int boxY = (scratch[1] * scaleY >> 12) - 2;
		int boxW = (((scratch[0] + scratch[2]) * scaleX >> 12) + 2) - boxX;
		int boxH = (((scratch[1] + scratch[3]) * scaleY >> 12) + 2) - boxY;
		int boxRight = (g.getTranslateX() + x + boxX) + boxW; 
		int boxBottom = (g.getTranslateY() + y + boxY) + boxH;
		// A box that this test, which offsets the box by the graphics translation, finds outside
		// the clip is not drawn and reports 2.
		if (boxRight < g.getClipX() || boxBottom < g.getClipY()
				|| g.getTranslateX() + x + boxX > g.getClipX() + g.getClipWidth()
				|| g.getTranslateY() + y + boxY > g.getClipY() + g.getClipHeight()) {
			return 2;
		}
		// pixelBuffer holds only maxArea pixels. A larger box is not drawn: this branch ends at
		// the final return, which reports 2.
		if (boxW * boxH > maxArea) {
			int scale = mulDiv(4096, boxW * boxH, maxArea) - 1;
			scaleX = (scratch[0] * scale >> 12) - 2;
			scaleY = (scratch[1] * scale >> 12) - 2;
			int fitWidth = (((scratch[0] + scratch[2]) * scale >> 12) + 2) - scaleX;
			int fitHeight = (((scratch[1] + scratch[3]) * scale >> 12) + 2) - scaleY;
			if (fitWidth * fitHeight > maxArea) {
				return 2;
			}
		} else {
			// Only the first boxW·boxH entries are cleared, since this call addresses no more than
			// that.
			int pixelCount = boxW * boxH - 1;
			while (pixelCount >= 0) {
				pixelBuffer[pixelCount] = 0;
				pixelCount--;
			}
			int returnVal = 0;
			short[] data = getShortArray();
			int animOverride;
			if (override == -1) {
				animOverride = frame;
			} else {
				animOverride = override;
			}
			int frameStart = 3 + frame * 7;
			short subframe = data[frameStart + 4];
			if (subframe != -1) {
				returnVal |= 0 | paintScaled(g, subframe, animOverride, x, y, depth);
			}
			short frameDrawDataStart = data[frameStart + 5];
			short numFrameDraws = data[frameStart + 6];
			Object[] pixelArrays = (Object[]) slots[2];
			int regionTableStart = getRegionTableStart(data);
			for (int i = 0; i < numFrameDraws; i++) {
				int drawEntry = frameDrawDataStart + (i << 2);
				short transform = data[drawEntry + 3];
				int regionEntry = regionTableStart + data[drawEntry] * 5;
				short sx = data[regionEntry + 1];
				short sy = data[regionEntry + 2];
				short regionWidth = data[regionEntry + 3];
				short regionHeight = data[regionEntry + 4];
				// A pixel array holds a marker at [0], the width at [1], then the rows; the height
				// follows from the length.
				int[] img = (int[]) pixelArrays[data[regionEntry]];
				short originX = data[drawEntry + 1];
				short originY = data[drawEntry + 2];
				int partX = scaleRoundUp(originX, scaleX, -1);
				int partY = scaleRoundUp(originY, scaleY, -1);
				if (img == null) {
					returnVal |= 2;
				} else {
					int width = img[1];
					int height = (img.length - 2) / width;
					// Steps are source pixels per output pixel in 4.12: scale 2048 gives 8192, two
					// source pixels per step. The loops below shrink the steps until the last
					// sample stays inside the image.
					int xStep = divFixed(4096, scaleX);
					int scaledHeight = scaleY * regionHeight >> 12;
					int scaledWidth = scaleX * regionWidth >> 12;
					returnVal |= 0x1;
					int yStep = divFixed(4096, scaleY);
					while (((xStep * scaledWidth) >> 12) + sx > width) {
						xStep--;
					}
					while (((yStep * scaledHeight) >> 12) + sy > height) {
						yStep--;
					}
					int srcStart = sx + sy * width + 2;
					// Parts whose scaled origin falls above or left of the box are skipped.
					if (partX - boxX < 0 || partY - boxY < 0) {
						continue;
					}
					// Transforms 4 to 7 swap axes, so each source row is written along an output
					// column. Transforms 0 to 3 keep rows as rows and only choose the direction.
					if (transform != 0 && transform != 2 && transform != 1 && transform != 3)
					{
						// rotated transforms: source rows map to destination columns
						int rowDir;
						int colStart;
						int colStep;
						int rowStart;
						int colEnd = scaledHeight;
						int rowEnd = scaledWidth;
						if (transform == 4) {
							colStep = 1;
							rowDir = 1;
							colStart = 0;
							rowStart = 0;
						} else if (transform == 6) {
							colStep = 1;
							colStart = 0;
							rowDir = -1;
							rowStart = scaledWidth - 1;
							rowEnd = -1;
						} else if (transform == 5) {
							rowDir = 1;
							colStart = scaledHeight - 1;
							colStep = -1;
							rowStart = 0;
							colEnd = -1;
						} else {
							colStep = -1;
							rowDir = -1;
							colStart = scaledHeight - 1;
							colEnd = -1;
							rowStart = scaledWidth - 1;
							rowEnd = -1;
						}
						int srcRow = 0;
						int start = partX - boxX + (partY - boxY) * boxW + rowStart * boxW + colStart;
						int col = colStart;
						int dstStep = rowDir * boxW;
						while (col != colEnd) {
							int dstOffs = start + (col - colStart);
							// Source positions are kept shifted left by 12 so fractional steps
							// accumulate; shifting right by 12 gives the pixel index.
							int sampOffs = (srcRow >> 12) * width + srcStart << 12;
							int endOffset = dstOffs + (rowEnd - rowStart) * boxW;
							while (dstOffs != endOffset) {
								int pixel = img[sampOffs >> 12];
								// A pixel of 0 is transparent; the six-argument constructor stores
								// 0 for colour 0xFF00FF, so earlier parts show through.
								if (pixel != 0) {
									pixelBuffer[dstOffs] = pixel;
								}
								sampOffs += xStep;
								dstOffs += dstStep;
							}
							col += colStep;
							srcRow += yStep;
						}
					} else {
						int row;
						int rowEnd = scaledHeight;
						int rowStep;
						int colStart;
						int colStep;
						int colEnd = scaledWidth;
						if (transform == 0) {
							row = 0;
							colStep = 1;
							rowStep = 1;
							colStart = 0;
						} else if (transform == 2) {
							colStart = scaledWidth - 1;
							rowStep = 1;
							colStep = -1;
							colEnd = -1;
							row = 0;
						} else if (transform == 1) {
							colStart = 0;
							row = scaledHeight - 1;
							rowEnd = -1;
							rowStep = -1;
							colStep = 1;
						} else {
							row = scaledHeight - 1;
							rowEnd = -1;
							rowStep = -1;
							colStart = scaledWidth - 1;
							colStep = -1;
							colEnd = -1;
						}
						int srcRow = 0;
						int dst = partX + colStart - boxX + (partY + row - boxY) * boxW;
						while (row != rowEnd) {
							int dstEnd = dst + (colEnd - colStart);
							int src = (srcRow >> 12) * width + srcStart << 12;
							while (dst != dstEnd) {
								int pixel = img[src >> 12];
								if (pixel != 0) {
									pixelBuffer[dst] = pixel;
								}
								dst += colStep;
								src += xStep;
							}
							row += rowStep;
							srcRow += yStep;
							// Moves back to the starting column of the row just written, then one
							// row up or down.
							dst = dst + rowStep * boxW - (colEnd - colStart);
						}
					}
				}					
			}
			// The box is cut to the clip first, as a phone's drawRGB clips (MicroEmulator's
			// does not, and throws for a box partly off screen).
			int clipX = Math.max(x + boxX, g.getClipX());
			int clipY = Math.max(y + boxY, g.getClipY());
			int clipW = Math.min(x + boxX + boxW, g.getClipX() + g.getClipWidth()) - clipX;
			int clipH = Math.min(y + boxY + boxH, g.getClipY() + g.getClipHeight()) - clipY;
			if (boxW > 0 && boxH > 0 && clipW > 0 && clipH > 0) {
				// The offset selects the clip's top-left corner in pixelBuffer and the scan length
				// is boxW, so only the clipped part is copied; true keeps the alpha.
				g.drawRGB(pixelBuffer, (clipY - y - boxY) * boxW + clipX - x - boxX, boxW, clipX, clipY, clipW, clipH, true);
			}
			return returnVal;
		}
		return 2;
	}
	  
	/**
	 * For a scaled sprite, this repeats paintScaled's zoom so the bounds match the drawn size.
	 * Width and height are differences of scaled edges, so they round the same way. Otherwise the
	 * primary's raw bounds are returned.
	 */
	public int[] getTransformedBounds(int frameIndex, int[] result, int depth) {
		if (getSecondary() != null) {
			Sprite sprite = getSecondary();
			result = sprite.getFrameBoundsCopy(frameIndex, result);
			int[] scaleParams = (int[]) sprite.slots[3];
			int baseScaleX = scaleParams[0];
			int baseScaleY = scaleParams[1];
			int farZoom = scaleParams[2];
			int scaleFrameCount = scaleParams[3];
			int zoomStep = sprite.zoomStepForDepth(depth);
			int perspective = depth == 0 ? 4096 : GameScreen.scaleValue(GameScreen.gravity, depth);
			int zoom = lerp(4096, farZoom, 0, zoomStep, scaleFrameCount - 1);
			zoom = mulFixed(perspective, zoom);
			if (zoom > 4096) {
				zoom = 4096;
			}
			int scaleX;
			int scaleY;
			if (baseScaleX < 0 && baseScaleY < 0) {
				scaleX = mulFixed(-baseScaleX, zoom);
				scaleY = mulFixed(-baseScaleY, zoom);
			} else {
				scaleX = mulFixed(baseScaleX, zoom);
				scaleY = mulFixed(baseScaleY, zoom);
			}
			result[2] = ((result[0] + result[2]) * scaleX >> 12) - (result[0] * scaleX >> 12);
			result[3] = ((result[1] + result[3]) * scaleY >> 12) - (result[1] * scaleY >> 12);
			result[0] = result[0] * scaleX >> 12;
			result[1] = result[1] * scaleY >> 12;
		} else {
			result = getPrimary().getFrameBounds(frameIndex, result);
		}
		return result;
	}
	  
	/**
	 * An out-of-range frame returns a fresh zero array rather than result, so callers must use the
	 * return value.
	 */
	public int[] getFrameBounds(int frame, int[] result) {
		if (result == null) {
			result = new int[4];
		}
		short[] data = getRawShorts();
		if (frame >= 0 && frame < data[1]) {
			int frameStart = 3 + frame * 7;
			result[0] = data[frameStart];
			result[1] = data[frameStart + 1];
			result[2] = data[frameStart + 2];
			result[3] = data[frameStart + 3];
		} else {
			result = newVec4(0, 0, 0, 0);
		}
		return result;
	}
	  
	/**
	 * Same as getFrameBounds, reading the data through getShortArray.
	 */
	public int[] getFrameBoundsCopy(int frame, int[] result) {
		if (result == null) {
			result = new int[4];
		}
		short[] data = getShortArray();
		if (frame >= 0 && frame < data[1]) {
			int frameStart = 3 + frame * 7;
			result[0] = data[frameStart];
			result[1] = data[frameStart + 1];
			result[2] = data[frameStart + 2];
			result[3] = data[frameStart + 3];
		} else {
			result = newVec4(0, 0, 0, 0);
		}
		return result;
	}
 	
	/**
	 * Codes 0 and 1 read an unsigned byte or short, codes 2 and 3 a signed one. An unsigned short
	 * of 32768 or more wraps negative in the cast. Any other code reads nothing and gives 0.
	 */
	public static short readVarShort(DataInputStream s, int encoding) throws IOException 
	{
		short value;
		switch (encoding) {
			case 0:
				value = (short)s.readUnsignedByte(); break;
			case 1:
				value = (short)s.readUnsignedShort(); break;
			case 2:
				value = s.readByte(); break;
			case 3:
				value = s.readShort(); break;
			default:
				value = 0; break;
		}
		return value;
	}

	/**
	 * The comparisons are strict, so edges that only touch don't count: (0, 0, 10, 10) against
	 * (10, 0, 5, 5) gives false.
	 */
	public static boolean rectsIntersect(int x, int y, int w, int h, int x2, int y2, int w2, int h2)
	{
		return x2 < x + w && x2 + w2 > x && y2 < y + h && y2 + h2 > y;
	}
	  
	// "?<entry><pak>?<extra>" refers to an entry inside a .pak archive
	private static int parsePackedRef(String s) {
		// The pak number is the single digit after '?', and the entry is the number up to the last
		// '?', plus any digits after it: "?3412?5" gives pak 3, entry 417. The pak number goes in
		// the low 16 bits and the entry above them.
		if (s.charAt(0) == '?') {
			int pakNumber = s.charAt(1) - '0';
			int lastMark = s.lastIndexOf('?');
			int entryIndex = Integer.parseInt(s.substring(2, lastMark));
			if (lastMark + 1 < s.length()) {
				entryIndex += Integer.parseInt(s.substring(lastMark + 1));
			}
			return pakNumber | entryIndex << 16;
		}
		return -1;
	}
		
	/**
	 * A packed reference is read fully into memory; any other path opens the resource directly.
	 */
	public static DataInputStream openPackedStream(String path) {
		int pakEntry = parsePackedRef(path);
		if (pakEntry != -1) {
			return new DataInputStream(new ByteArrayInputStream(readPackedEntry(pakEntry)));
		}
		return openResource(path);
	}
		
	/**
	 * A plain path that fails to load gives null.
	 */
	public static Image loadImage(String path) {
		int pakEntry = parsePackedRef(path);
		if (pakEntry != -1) {
			byte[] entryBytes = readPackedEntry(pakEntry);
			return Image.createImage(entryBytes, 0, entryBytes.length);
		}
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}
		
	/**
	 * Builds the 256-entry table on first use. It then runs the table-driven CRC over
	 * data[offset..end), starting from -1 with a final inversion, which is the form PNG chunk CRCs
	 * take over type and data.
	 */
	private static int crc32(byte[] data, int offset, int end) {
		if (Sprite.crcTable == null) {
			int[] table = new int[256];
			for (int i = 0; i < 256; i++) {
				int crc = i;
				for (int bit = 0; bit < 8; bit++) {
					if ((crc & 1) == 0) {
						crc >>>= 1;
					} else {
						crc = -306674912 ^ crc >>> 1;
					}
				}

				table[i] = crc;
			}

			Sprite.crcTable = table;
		}

		int crc = -1;
		for (; offset < end; offset++) {
			crc = Sprite.crcTable[(crc ^ data[offset]) & 255] ^ crc >>> 8;
		}

		return ~crc;
	}
		
	public static int[] crcTable;
	
	/**
	 * Wraps the decoded image; paintFrame draws regions of it through drawRegion.
	 */
	public Sprite(byte[] pngData) {
		this(Image.createImage(pngData, 0, pngData.length));
	}
		
	// Rescales an 8-bit paletted PNG by rewriting its IHDR and IDAT chunks (stored deflate block).
	public Sprite(byte[] pngData, int scaleX, int scaleY) {
		// A chunk is length (4), type (4), data, CRC (4), so pos is the start of the chunk's data,
		// where the width and then the height sit.
		int ihdrStart = findChunk(pngData, 8, 1229472850);
		int pos = ihdrStart + 4 + 4;
		int width = readInt(pngData, pos);
		// scaleX and scaleY are 4.12 factors: a 40x20 image with scaleX = scaleY = 2048 becomes 20x10.
		int newHeight = readInt(pngData, pos + 4) * scaleY >> 12;
		int newWidth = width * scaleX >> 12;
		// A scale that rounds either dimension to 0 skips the rewrite and leaves pngData null.
		if (newWidth <= 0 || newHeight <= 0) {
			pngData = null;
		} else {
			writeInt(newWidth, pngData, pos);
			writeInt(newHeight, pngData, pos + 4);
			int ihdrLen = readInt(pngData, ihdrStart);
			// The CRC covers type and data, so it is recomputed after the new size is written.
			writeInt(crc32(pngData, ihdrStart + 4, pos + ihdrLen), pngData, pos + ihdrLen);
			int idatStart = findChunk(pngData, 8, 1229209940);
			// The new chunk data is a two-byte stream header, then a stored-block header: a final
			// flag, the length and its ones' complement, low byte first. Then come newHeight rows
			// of a 0 filter byte plus newWidth indices, and a four-byte checksum. The length field
			// holds 16 bits, so newHeight·(newWidth + 1) must stay under 65536. A 20 by 10 result
			// gives 210 raw bytes and a 221-byte chunk.
			byte[] newIdat = new byte[newHeight * (newWidth + 1) + 7 + 4];
			newIdat[0] = 120;
			newIdat[1] = -38;
			newIdat[2] = 1;
			newIdat[3] = (byte) (newHeight * (newWidth + 1));
			newIdat[4] = (byte) (newHeight * (newWidth + 1) >> 8);
			newIdat[5] = (byte) ~(newHeight * (newWidth + 1));
			newIdat[6] = (byte) (~(newHeight * (newWidth + 1)) >> 8);
			int modPos = 7;
			// The 7 skips the source's own two header bytes and stored-block header, so the source
			// must also be one stored block of unfiltered 8-bit rows. The + 1 per row below skips
			// each row's filter byte.
			int pixelStart = idatStart + 4 + 4 + 7;

			int xStep = divFixed(4096, scaleX);
			int yStep = divFixed(4096, scaleY);

			// Nearest-neighbour sampling: output (x, y) reads source (x·xStep >> 12, y·yStep >>
			// 12).
			for (int y = 0; y < newHeight; y++) {
				newIdat[modPos++] = 0;
				for (int x = 0; x < newWidth; x++) {
					newIdat[modPos++] = pngData[pixelStart + ((y * yStep >> 12) * (width + 1) + (x * xStep >> 12) + 1)];
				}
			}
			int adlerA = 1;
			int adlerB = 0;
			// Adler-32 over the raw bytes after the 7-byte header, stored big-endian at the end.
			for (int i = 7; i < 7 + (newWidth + 1) * newHeight; i++) {
				adlerA = (adlerA + (newIdat[i] & 0xff)) % 65521;
				adlerB = (adlerB + adlerA) % 65521;
			}
			writeInt((adlerB << 16) + adlerA, newIdat, newIdat.length - 4);
			int origSize = readInt(pngData, idatStart);
			int dataStart = idatStart + 4 + 4;
			// When the chunk length changes, the PNG is copied into a resized array. The head up
			// to the chunk data is copied first, then everything after the old data (its CRC slot
			// and the later chunks) is moved to follow the new data.
			if (origSize != newIdat.length) {
				byte[] png2 = new byte[pngData.length + newIdat.length - origSize];
				System.arraycopy(pngData, 0, png2, 0, dataStart);
				System.arraycopy(pngData, dataStart + origSize, png2, dataStart + newIdat.length, png2.length - dataStart - newIdat.length);
				writeInt(newIdat.length, png2, idatStart);
				pngData = png2;
			}
			System.arraycopy(newIdat, 0, pngData, dataStart, newIdat.length);
			// The chunk CRC goes right after the new data, into the moved CRC slot.
			writeInt(crc32(pngData, idatStart + 4, dataStart + newIdat.length), pngData, dataStart + newIdat.length);
		}
		this.image = Image.createImage(pngData, 0, pngData.length);
	}
		
	/**
	 * For frames 0 to 134, collects the x and y offsets of every draw entry that uses region 108
	 * into pointTable[i] as flat pairs. A frame with none gets an empty array. data must hold at
	 * least 135 frame records.
	 */
	public static void buildIndexTable(short[] data, int[][] pointTable, int differentMethod, int messyMethod) {
		for (int i = 0; i < 135; i++) {
			int frameStart = 3 + i * 7;
			int matchCount = 0;
			short drawStart = data[frameStart + 5];
			int drawCount = data[frameStart + 6];
			for (int q5 = 0; q5 < drawCount; q5++) {
				int entry = drawStart + (q5 << 2);
				if (data[entry] == 108) {
					matchCount++;
				}
			}
			int matchIndex = 0;
			pointTable[i] = new int[matchCount << 1];
			for (int w2 = 0; w2 < drawCount; w2++) {
				int entry = drawStart + (w2 << 2);
				if (data[entry] == 108) {
					pointTable[i][matchIndex << 1] = data[entry + 1];
					pointTable[i][(matchIndex << 1) + 1] = data[entry + 2];
					matchIndex++;
				}
			}
		}
	}
		
	/**
	 * A pak file is a sequence of entries, each an int length followed by that many bytes. Entries
	 * before the wanted one are skipped; skip may return less than asked, so the loop repeats
	 * until the remainder is 0. Any failure returns null.
	 */
	private static byte[] readPackedEntry(int packedRef) {
		byte[] entryData = null;
		int entryIndex = packedRef >>> 16;
		int pakNumber = packedRef & 65535;
		try {
			DataInputStream in = openResource("/" + pakNumber + ".pak");
			try {
				int remaining = 0;
				int idx = -1;
				while (true) {
					if (remaining <= 0) {
						remaining = in.readInt();
						idx++;
						if (entryIndex == idx) {
							entryData = new byte[remaining];
							in.readFully(entryData);
							break;
						}
					} else {
						remaining = (int) (remaining - in.skip(remaining));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception ignored) {
		}
		return entryData;
	}
	  
	/**
	 * Reads into 1024-byte chunks, keeps each full one in a Vector, then joins them: 2500 bytes
	 * end as two full chunks plus 452 bytes in the last. A read of 0 or less ends the loop, and
	 * any failure gives null.
	 */
	public static byte[] readAllBytes(String path) {
        int pakEntry = parsePackedRef(path);
        if (pakEntry != -1) {
            return readPackedEntry(pakEntry);
        }
        byte[] allData = null;
        try {
            InputStream in = openResource(path);
            try {
                Vector chunks = new Vector();
                int total = 0;
                int fullChunks;
                byte[] chunk = new byte[1024];
                int read = 0;
                while (true) {
                    total += read;
                    if (total == 1024) {
                        chunks.addElement(chunk);
                        total = 0;
                        chunk = new byte[1024];
                    }
                    if ((read = in.read(chunk, total, 1024 - total)) <= 0) {
                        break;
                    }
                }
                fullChunks = chunks.size();
                allData = new byte[(fullChunks << 10) + total];
                for (int i = 0; i < fullChunks; i++) {
                    System.arraycopy((byte[])chunks.elementAt(i), 0, allData, i << 10, 1024);
                }
                if (total > 0) {
                    System.arraycopy(chunk, 0, allData, fullChunks << 10, total);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {}
        return allData;
	}
		
	/**
	 * The file starts with a block-count byte and one short size per block, and offsets becomes
	 * the running totals. Strings are then read in order up to the end of block index, keeping
	 * those from its start. Sizes 3 and 5 give offsets 0, 3, 8, and index 1 returns strings 3 to
	 * 7. On failure the result is null or partly filled.
	 */
	public static char[][] loadStringTable(String path, int index) {
		char[][] result = null;
		try {
			DataInputStream in = openResource(path);
			try {
				int blockCount = in.readUnsignedByte();
				Sprite.offsets = new int[blockCount + 1];
				int total = 0;
				for (int i = 0; i < blockCount; i++) {
					total += in.readShort();
					Sprite.offsets[i + 1] = total;
				}

				int pos = 0;
				int start = Sprite.offsets[index];
				int end = Sprite.offsets[index + 1];
				result = new char[end - start][];
				for (int i = 0; i < end; i++) {
					String text = in.readUTF();
					if (text == null) {
						break;
					}
					if (i >= start) {
						result[pos++] = text.toCharArray();
					}
				}

			} finally {
				in.close();
			}
		} catch (Exception ignored) {
		}
		return result;
	}
		
	// Splits text into lines no wider than width, breaking at spaces, newlines or soft hyphens.
	public static char[][] wrapText(Sprite sprite, char[] text, int width) {
		int len = text.length;
		Vector lines = new Vector();
		if (len != 0) {
			int lastSpaceIndex = 0;
			int lineStart = 0;
			StringBuffer line = new StringBuffer();
			int lineLenAtSpace = 0;
			for (int i = 0; i < len; i++) {
				boolean lineDone = false;
				char ch = text[i];
				if (ch != '\n' && ch != '\u0082' && ch != '\u200b' && ch != '\u00ad') {
					line.append(ch);
				}
				// The width is checked only at a space, a newline or the last character, so a line
				// grows a word at a time.
				if (ch == ' ' || i == len - 1 || ch == '\n') {
					int wordLen = line.length();
					if (ch == ' ') {
						wordLen--;
					}
					char[] word = new char[wordLen];
					if (wordLen != 0) {
						line.getChars(0, wordLen, word, 0);
					}
					if (sprite.measureRange(word, 0, wordLen) > width) {
						if (lastSpaceIndex == 0) {
							int charsAfterMark = 0;
							boolean found = false;
							for (int j = i; j >= lineStart; j--) {
								if (text[j] != '\u0082' && text[j] != '\u200b' && text[j] != '\u00ad') {
									charsAfterMark++;
								} else {
									boolean hyphenate = text[j] == '\u00ad';
									int limit;
									if (hyphenate) {
										char[] hypchar = new char[] { '-' };
										limit = width - sprite.measureRange(hypchar, 0, hypchar.length);
									} else {
										limit = width;
									}
									if (sprite.measureRange(word, 0, line.length() - charsAfterMark) <= limit) {
										line.setLength(line.length() - charsAfterMark);
										if (hyphenate) {
											line.append('-');
										}
										i = j;
										found = true;
										break;
									}
								}
							}
							if (!found) {
								for (int j = 2; j <= word.length; j++) {
									if (sprite.measureRange(word, 0, j) > width) {
										line.setLength(j - 1);
										i = lineStart + (j - 1) - 1;
									}
								}
							}
						} else {
							// Otherwise the line goes back to its last space, and the loop resumes
							// after it.
							i = lastSpaceIndex;
							line.setLength(lineLenAtSpace);
						}
						lineDone = true;
					} else if (i != len - 1 && ch != '\n') {
						lastSpaceIndex = i;
						// Remembers where the line can end: the length before this space, which
						// was just appended.
						lineLenAtSpace = line.length() - 1;
					} else {
						lineDone = true;
					}
				}

				if (lineDone) {
					char[] lineChars = new char[line.length()];
					if (lineChars.length != 0) {
						line.getChars(0, lineChars.length, lineChars, 0);
					}
					line = new StringBuffer();
					lineLenAtSpace = 0;
					lastSpaceIndex = 0;
					lines.addElement(lineChars);
					// The next line starts after the character at i, which the break logic may
					// have moved back.
					lineStart = i + 1;
				}
			}
		} else {
			// Empty text gives one line, which is the input array itself.
			lines.addElement(text);
		}

		char[][] result = new char[lines.size()][];

		for (int i = 0; i < result.length; ++i) {
			result[i] = (char[]) lines.elementAt(i);
		}

		return result;
	}
	
	/**
	 * Skipped while flags[2] is set. The current frame (state entry 2) is drawn scaled at depth
	 * through the secondary sprite when one is set, and unscaled through the primary otherwise.
	 */
	public void paintSprite(Graphics g, int x, int y, int depth) {
		if (!this.getFlags()[2]) {
			if (this.getSecondary() != null) {
				this.getSecondary().paintScaled(g,
						this.getIntState()[2], -1, x, y, depth);
				return;
			}
			this.getPrimary().paintFrame(g,
					this.getIntState()[2], -1, x, y);
		}
	}
	
	/**
	 * Stores the label in slot 4 and its target in state entry 3 for findSlot. The instance needs
	 * at least five slots, as the eight-slot Sprite(boolean) has.
	 */
	public void setPrimaryText(char[] label, int target) {
		this.getState()[3] = target;
		this.slots[4] = label;
	}

	/**
	 * Same, for slot 5 and state entry 4, so at least six slots are needed.
	 */
	public void setSecondaryText(char[] label, int target) {
		this.getState()[4] = target;
		this.slots[5] = label;
	}
	
	/**
	 * Takes over the parsed frame data of another sprite loaded from the same file; the images
	 * and scales stay this sprite's own.
	 */
	public void shareFrom(Sprite source) {
		this.slots[0] = source.slots[0];
	}
	
	/**
	 * Layout by constructor. Frame data (loadSprite): [0] short[] data, [2] Sprite[] images.
	 * Scaled sprite (six arguments): [0] data, [2] Object[] pixel arrays, [3] {scaleX, scaleY,
	 * farZoom, zoomSteps}. Animated instance: [0] int[15] state, [1] boolean[4] flags, [2]
	 * primary, [3] secondary. Text: [0] font sheet. loadSpriteDefs definitions: one short[] per
	 * part.
	 */
	public Object[] slots;
	
	/**
	 * Largest padded scaled frame area seen by any scaled-sprite constructor. It only grows, and
	 * paintScaled does not draw boxes above it.
	 */
	public static int maxArea;
	/**
	 * Root left by the last asinFixed call made with cache set; the next such call starts Newton
	 * from it.
	 */
	public static int cachedRoot;
	
	/**
	 * greenBlue keeps its low 16 bits as green and blue: (255, 0x8040) sets 0xFF8040.
	 */
	private static void setColorRgb(Graphics g, int red, int greenBlue) {
		g.setColor(red << 16 | greenBlue & 65535);
	}
	
	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
	
	/**
	 * Measuring passes a null Graphics, so nothing is drawn and no clip is touched.
	 */
	public int measure(char[] chars) {
		return drawTextInternal(null, chars, 0, chars.length, 0, 0, 0);
	}
	
	public int measureRange(char[] chars, int offset, int length) {
		return drawTextInternal(null, chars, offset, length, 0, 0, 0);
	}
	
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		char[] chars = text.toCharArray();
		drawChars(g, chars, 0, chars.length, x, y, anchor);
	}
	
	public void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
		drawTextInternal(g, chars, 0, chars.length, x, y, anchor);
	}
	
	public void drawChars(Graphics g, char[] chars, int off, int len, int x, int y, int anchor) {
		drawTextInternal(g, chars, off, len, x, y, anchor);
	}
	
	// Draws (or with a null Graphics only measures) text using the bitmap font in slots[0].
	private int drawTextInternal(Graphics g, char[] chars, int off, int len,
			int x, int y, int anchor) {
		// Anchor bits 128, 256 and 512 request underline, underline shadow and strike-through.
		// They are masked off before alignment.
		boolean underline = (anchor & 128) != 0;
		boolean underlineShadow = (anchor & 256) != 0;
		boolean strikeThrough = (anchor & 512) != 0;
		Object[] sheet = (Object[]) this.slots[0];
		int[] metrics = (int[]) sheet[0];
		int glyphSpacing = metrics[2];
		int spaceWidth = metrics[3];
		String glyphMap = (String) sheet[1];
		short[] glyphEdges = (short[]) sheet[2];
		int clipx2 = 0;
		int clipy2 = 0;
		int clipw2 = 0;
		int cliph2 = 0;
		anchor &= ~896;
		int textWidth = 0;
		int lineHeight = 0;
		Image fontImage = (Image) sheet[4];
		int fontImageWidth = fontImage.getWidth();
		if (g != null) {
			clipx2 = g.getClipX();
			clipy2 = g.getClipY();
			clipw2 = g.getClipWidth();
			cliph2 = g.getClipHeight();
			lineHeight = metrics[0];
			// Vertical anchors follow Graphics: BOTTOM (32) lifts the text by the line height,
			// VCENTER (2) by half of it, and BASELINE (64) by the baseline metric. TOP needs no
			// shift.
			switch (anchor & 114) {
			case 32:
				y -= lineHeight;
				break;
			case 2:
				y -= lineHeight / 2;
				break;
			case 64:
				y -= metrics[1];
				break;
			}
			// RIGHT (8) shifts left by the measured width and HCENTER (1) by half of it, using a
			// measuring call with a null Graphics.
			switch (anchor & 13) {
			case 8:
				x -= 2 * drawTextInternal(null, chars, off, len, x, y, anchor) / 2;
				break;
			case 1:
				x -= 1 * drawTextInternal(null, chars, off, len, x, y, anchor) / 2;
				break;
			}
		}
		int end = off + len;
		while (off < end) {
			// Tries the exact char, then its uppercase. Unmapped chars advance by metrics[3], the
			// space width.
			int glyphIndex = glyphMap.indexOf(chars[off], 0);
			if (glyphIndex < 0) {
				glyphIndex = glyphMap.indexOf(Character.toUpperCase(chars[off]), 0);
			}
			int glyphWidth;
			if (glyphIndex >= 0) {
				// Glyph edges are positions along the font image read row after row: x is the edge
				// modulo the image width, and the row is the edge divided by it.
				int glyphEnd = glyphEdges[glyphIndex + 1];
				// An end exactly on a row boundary belongs to the glyph just before one moved to
				// the next row, so that row's shift restores its true end.
				if (glyphEnd % fontImageWidth == 0) {
					glyphEnd -= ((short[]) sheet[5])[(glyphEnd - 1) / fontImageWidth];
				}
				// & 65535 reads the difference as unsigned.
				glyphWidth = glyphEnd - glyphEdges[glyphIndex] & 65535;
				if (g != null) {
					// Restores the caller's clip, then narrows it to this glyph's cell. The whole
					// image is drawn offset, so only the glyph shows.
					g.setClip(clipx2, clipy2, clipw2, cliph2);
					int gx = x + textWidth;
					g.clipRect(gx, y, glyphWidth, lineHeight);
					g.drawImage(fontImage, gx - glyphEdges[glyphIndex] % fontImageWidth, y
							- glyphEdges[glyphIndex] / fontImageWidth * lineHeight, 20);
				}
			} else {
				glyphWidth = spaceWidth;
			}
			off++;
			// Each glyph adds its width plus the spacing, and the last spacing is removed after
			// the loop: widths 5, 6 and 4 with spacing 1 give 17.
			textWidth += glyphWidth + glyphSpacing;
		}
		if (len > 0) {
			textWidth -= glyphSpacing;
		}
		if (g != null) {
			g.setClip(clipx2, clipy2, clipw2, cliph2);
			if (underline) {
				int gcol = g.getColor();
				// The shadow is drawn one pixel down and right in the inverse of the current
				// colour, which is then restored.
				if (underlineShadow) {
					g.setColor(gcol ^ 16777215);
					g.fillRect(x + 1, y + lineHeight + 1, textWidth, 1);
					g.setColor(gcol);
				}
				g.fillRect(x, y + lineHeight, textWidth, 1);
			}
			if (strikeThrough) {
				g.fillRect(x - 2, y + lineHeight / 2, textWidth + 4, 1);
			}
		}
		// Drawing calls return the same width as measuring.
		return textWidth;
	}
	
	/**
	 * The product is taken in long, so only the quotient must fit an int: mulDiv(40960, 204800,
	 * 4096000) gives 2048.
	 */
	public static int mulDiv(int x, int y, int z) {
		return (int) ((long) x * y / z);
	}
	
	/**
	 * 4.12 product: 1.5 × 0.5, that is 6144 × 2048, gives 3072 (0.75).
	 */
	public static int mulFixed(int x, int y) {
		return (int) (((long) x * y) >> 12);
	}
	
	/**
	 * 4.12 quotient: divFixed(4096, 2048) gives 8192 (2.0); a y of 0 throws ArithmeticException.
	 */
	public static int divFixed(int x, int y) {
		return (int) ((((long) x) << 12) / y);
	}
	
	/**
	 * Interpolates each channel separately with lerp: black to 0xFF0000 at 5 of 0..10 gives
	 * 0x7F0000.
	 */
	public static int blendColor(int rgb1, int rgb2, int start, int value, int end) {
		int r1 = rgb1 >> 16 & 0xFF;
		int r2 = rgb2 >> 16 & 0xFF;
		int g1 = rgb1 >> 8 & 0xFF;
		int g2 = rgb2 >> 8 & 0xFF;
		int b1 = rgb1 & 0xFF;
		int b2 = rgb2 & 0xFF;
		int r = lerp(r1, r2, start, value, end);
		int g = lerp(g1, g2, start, value, end);
		int b = lerp(b1, b2, start, value, end);
		return r << 16 | g << 8 | b;
	}
	
	/**
	 * Replaces the table and drops all cached pixel arrays. It must run once before the
	 * scaled-sprite constructor uses imageCache.
	 */
	public static void clearImageCache() {
		Sprite.imageCache = new Hashtable();
		System.gc();
	}

	/**
	 * Same for spriteCache, which loadSprite needs.
	 */
	public static void clearSpriteCache() {
		Sprite.spriteCache = new Hashtable();
		System.gc();
	}
	
	public Sprite(int n) {
		this.slots = new Object[n];
	}
		
	/**
	 * Frame-data sprite for loadSprite: three slots, with data at 0 and images at 2.
	 */
	private Sprite(short[] data, int[] offsets, Sprite[] images) {
		this(3);
		this.slots[0] = data;
		this.slots[1] = null;
		this.slots[2] = images;
	}
		
	/**
	 * Eight slots with a 12-int state at 0, enough for setPrimaryText and setSecondaryText.
	 */
	public Sprite(boolean sentinel) {
		this(8);
		this.slots[0] = new int[12];
	}
	
	private Sprite(Image image) {
		this.image = image;
	}
	
	/**
	 * Scenery object: a looping animation over game.debugFont, using a random animation 0 to 4 and
	 * a random start index 0 to 15.
	 */
	public Sprite(GameScreen game, int kind, int position, byte layer) {
		this.game = game;
		animation = new Sprite(game.debugFont, null, 0, true);
		animation.playAnimation(0 + randomRange(0, 5), 1, randomRange(0, 16), true);
		this.kind = kind;
		offset = position - GameScreen.cameraDistance;
		this.layer = layer;
	}
	
	/**
	 * Animated instance over a primary (unscaled) frame-data sprite, or over the secondary
	 * (scaled) one when primary is null. It starts on animation 0, looping, with the animate and
	 * set flags on. It stays hidden until the next playAnimation clears flags[2], and its bounds
	 * are filled only when there is a primary.
	 */
	public Sprite(Sprite primary, Sprite secondary, int index, boolean flag) {
		this(4);
		this.slots[0] = new int[15];
		this.slots[1] = new boolean[4];
		if (primary != null) {
			this.slots[2] = primary;
		} else {
			this.slots[3] = secondary;
		}
		getFlags()[0] = true;
		getFlags()[1] = true;
		playAnimation(0, 1, 0, true);
		if (primary != null) {
			getIntState()[0] = 0;
			getIntState()[1] = 0;
			updateBounds();
		}
		getFlags()[2] = true;
	}
	
	public Image image;
	
	/**
	 * Scaled sprite: images become int[] pixel arrays decoded from 8-bit paletted PNGs rather than
	 * Image objects, and the frame data is parsed as in loadSprite, without rescaling. After
	 * parsing, maxArea and pixelBuffer grow to fit every frame at the base scales.
	 */
	public Sprite(String dataFile, String imageList, int farZoom, int scaleX,
			int scaleY, int zoomSteps) {

		this(4);
		DataInputStream indexStream;
		Object[] images;
		int imgcount;
		try {
			if (imageList == null || imageList.length() == 0) {
				imgcount = 0;
			} else {
				imgcount = 1;
				int commaIndex = -1;
				while ((commaIndex = imageList.indexOf(',', commaIndex + 1)) != -1) {
					imgcount++;
				}
			}
			if (imgcount != 0) {
				images = new Object[imgcount];
			} else {
				images = null;
			}
			int startIndex = 0;
			for (int i = 0; i < imgcount; i++) {
				int comma = imageList.indexOf(',', startIndex);
				if (comma == -1) {
					comma = imageList.length();
				}
				// Paths are trimmed, so spaces after commas are allowed.
				String imgPath = imageList.substring(startIndex, comma).trim();
				startIndex = comma + 1;
				try {
					System.gc();
					images[i] = Sprite.imageCache.get(imgPath);
					if (images[i] == null) {
						byte[] png = readAllBytes(imgPath);
						int paletteChunk = Sprite.findChunk(png, 8, 1347179589);
						int pos = paletteChunk + 4 + 4;
						int paletteEnd = Sprite.readInt(png, paletteChunk) + pos;
						// The chunk found here is read as RGB triples. 0xFF00FF becomes 0, which
						// paintScaled treats as transparent, and every other colour is made
						// opaque.
						int[] palette = new int[(paletteEnd - pos) / 3];
						for (int n4 = 0; pos < paletteEnd; pos += 3) {
							int rgb = (png[pos] & 0xFF) << 16 | (png[pos + 1] & 0xFF) << 8 | png[pos + 2] & 0xFF;
							if (rgb != 0xFF00FF) {
								rgb = 0xFF000000 | rgb;
							} else {
								rgb = 0x000000;
							}
							palette[n4++] = rgb;
						}
						pos = findChunk(png, 8, 1229472850) + 4 + 4;
						int imgWidth = readInt(png, pos);
						int imgHeight = readInt(png, pos + 4);
						int[] pixels;
						if (imgWidth <= 0 || imgHeight <= 0) {
							pixels = null;
						} else {
							// Pixel data starts 7 bytes into the chunk, and the byte before each
							// row is skipped. The source must therefore be one stored block of
							// unfiltered rows, as in the rescaling constructor.
							pos = findChunk(png, 8, 1229209940) + 4 + 4 + 7;
							pixels = new int[imgWidth * imgHeight + 2];
							// [0] holds a fixed marker and [1] the width; paintScaled derives the
							// height from the length.
							pixels[0] = 27363;
							pixels[1] = imgWidth;
							int writePos = 2;
							for (int i2 = 0; i2 < imgHeight; i2++) {
								for (int j2 = 0; j2 < imgWidth; j2++) {
									int paletteIndex = 0xFF & png[pos + (i2 * (imgWidth + 1) + j2 + 1)];
									if (paletteIndex <= palette.length) {
										pixels[writePos++] = palette[paletteIndex];
									} else {
										writePos--;
									}
								}

							}

						}
						images[i] = pixels;
						Sprite.imageCache.put(imgPath, images[i]);
					}
				} catch (Exception e2) {
				}
			}
			indexStream = Sprite.openPackedStream(dataFile);
		} catch (Exception e1) {
			return;
		}
		short numFrames = 0;
		try {
			// Same header and typeFlags layout as loadSprite.
			short[] data = new short[3 + readVarShort(indexStream, 1)];
			short typeFlags = readVarShort(indexStream, 1);
			int[] imageFlags = null;
			if (imgcount != 0) {
				imageFlags = new int[imgcount];
			}
			int regionSizeEncoding = typeFlags >>> 4 & 3;
			int regionPosEncoding = typeFlags >>> 2 & 3;
			int frameIndexEncoding = typeFlags >>> 6 & 3;
			int regionIndexEncoding = typeFlags & 3;
			short numRegions = readVarShort(indexStream, regionIndexEncoding);
			data[0] = numRegions;
			numFrames = readVarShort(indexStream, frameIndexEncoding);
			data[1] = numFrames;
			int numAnimations = indexStream.readUnsignedShort();
			int regionTableStart = 3 + 7 * numFrames + (numAnimations << 1);
			int ptr = regionTableStart;
			data[2] = (short) numAnimations;
			for (int i = 0; i < numRegions; i++) {
				data[ptr++] = readVarShort(indexStream, 0);
				data[ptr++] = readVarShort(indexStream, regionPosEncoding);
				data[ptr++] = readVarShort(indexStream, regionPosEncoding);
				data[ptr++] = readVarShort(indexStream, regionSizeEncoding);
				data[ptr++] = readVarShort(indexStream, regionSizeEncoding);
			}

			int framePosEncoding = typeFlags >>> 8 & 3;
			int partOffsetEncoding = typeFlags >>> 14 & 3;
			int drawCountEncoding = typeFlags >>> 12 & 3;
			int tablePos = 3;
			int frameSizeEncoding = typeFlags >>> 10 & 3;
			for (int i = 0; i < numFrames; i++) {
				short drawCount = readVarShort(indexStream, drawCountEncoding);
				data[tablePos++] = readVarShort(indexStream, framePosEncoding);
				data[tablePos++] = readVarShort(indexStream, framePosEncoding);
				data[tablePos++] = readVarShort(indexStream, frameSizeEncoding);
				data[tablePos++] = readVarShort(indexStream, frameSizeEncoding);
				data[tablePos++] = readVarShort(indexStream, frameIndexEncoding);
				data[tablePos++] = (short) ptr;
				data[tablePos++] = drawCount;
				// Draw entries are four shorts, as in loadSprite: region, x, y, transform.
				for (int j = 0; j < drawCount; j++) {
					short part = readVarShort(indexStream, regionIndexEncoding);
					data[ptr] = part;
					int entry = regionTableStart + part * 5;
					ptr++;
					data[ptr] = readVarShort(indexStream, partOffsetEncoding);
					data[ptr + 1] = readVarShort(indexStream, partOffsetEncoding);
					short flag = readVarShort(indexStream, 0);
					short imgIdx = data[entry];
					if (imageFlags != null && imgIdx < imageFlags.length) {
						imageFlags[imgIdx] |= flag;
					}
					data[ptr + 2] = (short) Sprite.flagToTransform(flag);
					ptr += 3;
				}
			}

			for (int i = 0; i < numAnimations; i++) {
				short count = readVarShort(indexStream, 1);
				data[tablePos++] = (short) ptr;
				data[tablePos++] = count;
				for (int j = 0; j < count; j++) {
					data[ptr++] = readVarShort(indexStream, frameIndexEncoding);
					data[ptr++] = readVarShort(indexStream, 1);
				}
			}

			this.slots[0] = data;
			this.slots[1] = null;
			this.slots[2] = images;
			this.slots[3] = new int[] { scaleX, scaleY, farZoom, zoomSteps };
		} catch (Throwable throwable) {
			// On a parse exception, the stream is closed and the slots stay empty.
			try {
				indexStream.close();
				throw throwable;
			} catch (Exception e) {
				return;
			}
		}
		
		try {
			indexStream.close();
			// The area per frame is (w·scaleX >> 12 + 4)·(h·scaleY >> 12 + 4): a 40 by 30 frame at
			// 4096 needs 44 × 34 = 1496.
			for (int i = 0; i < numFrames; i++) {
				getFrameBoundsCopy(i, Sprite.scratch);
				Sprite.maxArea = Math.max(Sprite.maxArea,
						((scaleX * Sprite.scratch[2] >> 12) + 4)
								* ((scaleY * Sprite.scratch[3] >> 12) + 4));
			}
			if (pixelBuffer == null || pixelBuffer.length < maxArea) {
				pixelBuffer = new int[maxArea];
			}
		} catch (Exception e1) {
		}
	}
		
	/**
	 * Definitions go into spriteList from index 22 on; lower slots are left unset here. On a read
	 * error a definition keeps the parts read so far.
	 */
	public static int[] loadSpriteDefs(GameScreen game) {
		// One scale per image index, shared by all definitions, so later definitions overwrite
		// earlier entries.
		int[] scales = new int[4];
		DataInputStream in = null;
		try {
			try {
				in = openPackedStream("?326?");
				// A short count, then per definition a part-count byte, and per part a type byte
				// followed by that type's fields.
				short count = in.readShort();
				GameScreen.spriteList = new Sprite[count + 22];
				for (int j = 0; j < count; j++) {
					// Reset for each definition, so a type 0 part with value 2 negates only the
					// scales set later in the same definition.
					int flipped = 0;
					Sprite def = new Sprite();
					try {
						byte partCount = in.readByte();
						def.slots = new Object[partCount];
						for (int n = 0; n < partCount; n++) {
							short type = in.readByte();
							switch (type) {
							case 0: {
								short[] part = new short[7];
								part[0] = type;
								part[1] = in.readByte();
								part[2] = in.readByte();
								if (part[1] == 2) {
									flipped = 1;
								}
								def.slots[n] = part;
								break;
							}
							case 1: {
								short index = in.readShort();
								// Scales arrive as shorts shifted left by 4. This part keeps no
								// slot, so its slot stays null and paintLayer skips it.
								int value = in.readShort() << 4;
								if (flipped != 0) {
									scales[index] = -value;
								} else {
									scales[index] = value;
								}
								break;
							}
							case 2:
							case 11: {
								short[] part = new short[7];
								part[0] = type;
								part[1] = in.readShort();
								part[2] = in.readShort();
								part[3] = in.readShort();
								part[4] = in.readShort();
								part[5] = in.readShort();
								part[6] = in.readShort();
								def.slots[n] = part;
								break;
							}
							case 4:
							case 6:
							case 7: {
								short first = in.readShort();
								short second = in.readShort();
								short pairs = in.readShort();
								short[] part = new short[4 + (pairs << 1)];
								part[0] = type;
								part[1] = first;
								part[2] = second;
								part[3] = pairs;
								for (int k = 0; k < pairs << 1; k++) {
									part[4 + k] = in.readShort();
								}
								def.slots[n] = part;
								break;
							}
							case 5:
							case 8:
							case 9: {
								short first = in.readShort();
								short second = in.readShort();
								short triples = in.readShort();
								short[] part = new short[4 + 3 * triples];
								part[0] = type;
								part[1] = first;
								part[2] = second;
								part[3] = triples;
								for (int k = 0; k < 3 * triples; k++) {
									part[4 + k] = in.readShort();
								}
								def.slots[n] = part;
								break;
							}
							case 10: {
								short[] part = new short[5];
								part[0] = type;
								part[1] = in.readShort();
								part[2] = in.readShort();
								part[3] = in.readShort();
								part[4] = in.readShort();
								def.slots[n] = part;
								// Type 10 gives its image a scale of 4096, or -4096 when flipped,
								// unless a scale was already set.
								if (scales[part[1]] == 0) {
									if (flipped != 0) {
										scales[part[1]] = -4096;
									} else {
										scales[part[1]] = 4096;
									}
								}
								break;
							}
							case 12: {
								short[] part = new short[11];
								part[0] = type;
								for (int k = 1; k < 11; k++) {
									part[k] = in.readShort();
								}
								def.slots[n] = part;
								break;
							}
							default:
								break;
							}
						}
					} catch (Exception ignored) {
					}
					GameScreen.spriteList[j + 22] = def;
				}
				// A trailing short after the definitions is read and discarded.
				in.readShort();
			} finally {
				in.close();
			}
		} catch (Exception ignored) {
		}
		return scales;
	}
	
	/**
	 * Sheets are keyed by sheetIds[0]; loading the same first id again does nothing. The sheet
	 * holds [0] line height, baseline, spacing and space width, [1] glyph string, [2] cumulative
	 * glyph edges, [3] sheetIds, [4] image, [5] per-row shifts.
	 */
	public static void loadFrameSheet(int[] sheetIds, String fontPath, String pngPath) {
		if (Sprite.sheets == null) {
			Sprite.sheets = new Vector();
		}
		for (int idx = 0; idx < Sprite.sheets.size(); idx++) {
			int[] props = (int[]) ((Object[]) Sprite.sheets.elementAt(idx))[3];
			if (props[0] == sheetIds[0]) {
				return;
			}
		}
		
		Object[] sheet = null;
		System.gc();
		// The image is loaded before the font file because the row shifts depend on its size.
		Image pngImage = Sprite.loadImage(pngPath);
		try {               
			DataInputStream in = Sprite.openPackedStream(fontPath);
			int lineHeight;
			int baseline;
			int spaceWidth;
			byte spacing;
			String glyphMap;
			short[] rowShifts;
			short[] glyphEdges;
			try {
				in.readUnsignedByte();
				lineHeight = in.readUnsignedByte();
				baseline = in.readUnsignedByte();
				spaceWidth = in.readUnsignedByte();
				spacing = in.readByte();
				glyphMap = in.readUTF();
				glyphEdges = new short[glyphMap.length() + 1];
				// One shift per image row of line height.
				rowShifts = new short[pngImage.getHeight() / lineHeight];
				int rowEnd = pngImage.getWidth();
				for (int i = 1; i < glyphEdges.length; i++) {
					glyphEdges[i] = (short) (in.readUnsignedByte() + glyphEdges[(i - 1)]);
					// Example: image width 100, previous edge 96, glyph width 8. The edge 104
					// passes 100, so a shift of 4 is stored for row 0 and both edges move, to 100
					// and 108, which starts the glyph on the next row.
					if (glyphEdges[i] > rowEnd) {
						// glyph crosses into the next image row: shift it to the row start
						short shift = (short) (rowEnd - glyphEdges[(i - 1)]);
						rowShifts[((rowEnd - 1) / pngImage.getWidth())] = shift;
						rowEnd += pngImage.getWidth();
						glyphEdges[i] = ((short) (glyphEdges[i] + shift));
						glyphEdges[(i - 1)] = ((short) (glyphEdges[(i - 1)] + shift));
					}
				}
			} finally {
				in.close();
			}

			sheet = new Object[6];
			sheet[5] = rowShifts;
			sheet[0] = new int[] { lineHeight, baseline, spacing, spaceWidth };
			sheet[1] = glyphMap;
			sheet[2] = glyphEdges;
			sheet[4] = pngImage;
		} catch (Exception ignored)
		{
		}

		sheet[3] = sheetIds;
		Sprite.sheets.addElement(sheet);
	}
	
	/**
	 * Uses the first sheet whose sheetIds contains sheetId; with none, slots[0] stays null and
	 * drawing text throws.
	 */
	public Sprite(int sheetId, boolean flag) {
		// sheets must exist, so loadFrameSheet must have run at least once. A sheet matches when
		// any of its ids equals sheetId.
		this(1);
		for (int i = 0, sheetCount = Sprite.sheets.size(); i < sheetCount; i++) {
			Object[] sheet = (Object[]) Sprite.sheets.elementAt(i);
			int[] sheetIds = ((int[]) sheet[3]);
			for (int j = 0; j < sheetIds.length; j++) {
				if (sheetIds[j] == sheetId) {
					this.slots[0] = sheet;
					return;
				}
			}
		}
		this.slots[0] = null;
	}
	
	// Finds the PNG chunk of the given type, starting at offset; -1 if not found.
	private static int findChunk(byte[] data, int offset, int type) {
		int len;
		// Each step moves past the length, type, data and CRC, 12 + length bytes; callers start at
		// 8, past the PNG signature.
		while (Sprite.readInt(data, offset + 4) != type) {
			len = Sprite.readInt(data, offset);
			if ((offset = offset + 4 + 4 + len + 4) >= data.length) {
				offset = -1;
			}
			if (offset == -1) {
				break;
			}
		}
		return offset;
	}
	
	/**
	 * Empty, zero-slot instance; loadSpriteDefs replaces its slots afterwards.
	 */
	public Sprite() {
		this(0);
	}
	
	public static void setRect(int[] a, int x, int y, int width, int height) {
		a[0] = x;
		a[1] = y;
		a[2] = width;
		a[3] = height;
	}
}
