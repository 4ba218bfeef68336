/*
 * Draws menu chrome on a J2ME Graphics: scroll-bar frames, text that scrolls when it overflows its
 * box, soft-key hints and bitmap digit strips. It also maps touch points back to key codes.
 * Scrolling text keeps per-slot state in static arrays that are indexed by the caller's 1-based
 * index and grown on demand; resetScrollState discards all of it. drawKeyHints and the key
 * rectangle fields feed keyAt, which turns a touch into the key drawn at that spot. Images are
 * loaded lazily into static fields, so a failed load leaves the field null and the load is tried
 * again on the next call.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuRenderer extends DrawUtil {
	
	/**
	 * Strip of three equal-height sections stacked vertically: top cap, repeatable middle, bottom
	 * cap. Both frame images are loaded by the first call to drawFramePanel.
	 */
	static Image frameTop;

	static Image frameBottom;

	/**
	 * Overwritten with frameTop's width on every image-framed draw, so 10 only matters before
	 * that.
	 */
	static short frameWidth = 10;

	/**
	 * Horizontal pixel offset per single-line scrolling slot; slot n uses element n-1 and is zero
	 * or negative while scrolling.
	 */
	private static short[] singleScrollOffsets;

	/**
	 * Vertical pixel offset per multi-line scrolling slot, indexed like singleScrollOffsets.
	 */
	private static short[] multiScrollOffsets;

	/**
	 * Frames spent pausing for each slot; it counts up to that slot's limit before scrolling
	 * starts or before the text snaps back.
	 */
	private static short[] scrollCounters;

	/**
	 * Pause length in frames for each slot; every new slot gets 8.
	 */
	private static short[] scrollLimits;

	static byte rowHeight = 18;

	static byte textHeight = 14;

	static byte borderWidth = 2;

	/**
	 * Touch rectangles laid out as {x, y, width, height}; null means no touch area for that key.
	 */
	static int[] softKeyOkRect;

	static int[] softKeyBackRect;

	static int[] key0Rect;

	static int[] key1Rect;

	static int[] key3Rect;

	static int[] key7Rect;

	static int[] key9Rect;

	static int[] keyStarRect;

	static int[] keyHashRect;

	/**
	 * Number sheets filled by loadNumberImages; each is a single row of equal-width glyph cells.
	 */
	static Image digitImages10;

	static Image digitImages12;

	static Image digitImages13;

	static Image digitImages20;

	static Image mediumNumbers;

	static Image digitImages15;

	static Image battleNumbersA;

	static Image battleNumbersB;

	static Image battleNumbersD;

	/**
	 * Cell width, computed as sheet width divided by the cell count of that sheet.
	 */
	static byte digitWidth10;

	static byte digitWidth12;

	static byte digitWidth13;

	static byte digitWidth20;

	static byte mediumNumbersWidth;

	static byte digitWidth15;

	static byte battleNumbersAWidth;

	static byte battleNumbersBWidth;

	static byte battleNumbersDWidth;

	static byte digitHeight10;

	static byte digitHeight12;

	static byte digitHeight13;

	static byte digitHeight20;

	static byte mediumNumbersHeight;

	static byte digitHeight15;

	static byte battleNumbersAHeight;

	static byte battleNumbersBHeight;

	static byte battleNumbersDHeight;

	/**
	 * Maps a source number sheet to its cut-out glyph images so splitDigitImages slices each sheet
	 * once; nothing in this class removes entries.
	 */
	private static Hashtable imageSliceCache = new Hashtable();

	/**
	 * Draws the width-by-height cell of a sheet that contains column srcX, passing a cell index to
	 * DrawUtil.drawImageFrame. Exceptions are printed and swallowed, so a bad image only skips
	 * this draw.
	 */
	public static void drawTiledImage(Graphics graphics, Image image,
			int srcX, int srcY, int width, int height, int transform,
			int x, int y, int anchor) {
		try {
			int sheetWidth = image.getWidth();
			// Column count of the sheet; with srcX = 60 and width = 30, the frame index is 2.
			int tilesPerRow = sheetWidth / width;
			// frames are always taken from the first row of the sheet
			int frameIndex = 0 / height * tilesPerRow + srcX / width;
			DrawUtil.drawImageFrame(graphics, image, width, height, frameIndex, x, y,
					anchor, transform);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws a vertical scroll bar of the given height at (x, y). barLength is the thumb size and
	 * barPosition the thumb position, both in percent.
	 */
	public static void drawFramePanel(Graphics graphics, int x, int y,
			int height, int fillColor, int lineColor, int barLength,
			int barPosition, int subType) {
		int x1 = x, y1 = y;
		short midHeight, blockHeight, blockOffset;
		int spaceHeight, topOffset;
		byte topFrameSections, bottomFrameSections;
		int bottomInset, bottomOffset;

		Graphics g = graphics;
		// style 1 draws a plain bar, style 3 uses the image frames
		int type = 3;
		int h = height, fill = fillColor, line = lineColor;
		int pos = barPosition, len = barLength;

		// Lengths outside 1..100 draw nothing, which keeps the thumb size within the track.
		if (len <= 0 || len > 100) {
			return;
		}

		switch (type) {
		case 1:
			g.setColor(fill);
			g.fillRect(x1, y1, 5, h);
			g.setColor(line);
			g.drawLine(x1 + 1, y1 + 2, x1 + 3, y1 + 2);
			g.drawLine(x1 + 2, y1 + 1, x1 + 2, y1 + 1);
			g.drawLine(x1 + 1, (y1 + h) - 3, x1 + 3, (y1 + h) - 3);
			g.drawLine(x1 + 2, (y1 + h) - 2, x1 + 2, (y1 + h) - 2);
			// Track between the 4-pixel end arrows; with h = 58 and len = 50 the block is 25
			// pixels high, never less than 1.
			midHeight = (short) (h - 8);
			blockHeight = (short) (midHeight * len / 100);
			if (blockHeight == 0) {
				blockHeight = 1;
			}
			blockOffset = (short) ((midHeight - blockHeight) * pos / 100);
			g.fillRect(x1 + 1, y1 + 4 + blockOffset, 3, blockHeight);
			break;
		case 3:
			// The first call only loads the strips and draws nothing, so the bar first appears on
			// the next frame.
			if (frameTop == null) {
				frameTop = ImageLoader.loadImage("/sys/240menuar06.png", -1);
				frameBottom = ImageLoader.loadImage("/sys/240menuar07.png",
						-1);
				return;
			}
			frameWidth = (byte) frameTop.getWidth();
			// Each strip holds three sections, so one section is a third of the image height.
			topFrameSections = (byte) (frameTop.getHeight() / 3);
			// The clip keeps the repeated middle section from overdrawing the caps at both ends.
			g.setClip(x1, y1 + topFrameSections, frameWidth, h
					- (topFrameSections * 2));
			for (topOffset = topFrameSections; topOffset < h; topOffset += topFrameSections) {
				drawImageFrame(g, frameTop, frameWidth,
						topFrameSections, 1, x1, y1 + topOffset, 20, 0);
			}

			// Clip is reset to the full screen, not to what the caller had set.
			g.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
			drawImageFrame(g, frameTop, frameWidth, topFrameSections, 0,
					x1, y1, 20, 0);
			drawImageFrame(g, frameTop, frameWidth, topFrameSections, 2,
					x1, (y1 + h) - topFrameSections, 20, 0);
			bottomFrameSections = (byte) (frameBottom.getHeight() / 3);
			// The thumb moves in the track left after 12 pixels at each end; for h = 124 that is
			// 100 pixels.
			spaceHeight = (short) (h - 24);

			// The thumb is len percent of the track, but at least two sections high so both its
			// caps fit; len = 50 gives 50.
			bottomInset = spaceHeight * len / 100;
			if (bottomInset < (frameBottom.getHeight() / 3) << 1) {
				bottomInset = (frameBottom.getHeight() / 3) << 1;
			}

			// pos percent of the free space; with h = 124, len = 50 and pos = 100 the thumb top is
			// y + 12 + 50.
			bottomOffset = (spaceHeight - bottomInset) * pos / 100;
			if (bottomOffset < 0) {
				bottomOffset = 0;
			}

			bottomOffset += y1 + 12;
			g.setClip(x1, bottomOffset + bottomFrameSections,
					frameWidth, bottomInset - (bottomFrameSections * 2));
			for (int bottomRowHeight = bottomFrameSections; bottomRowHeight < bottomInset; bottomRowHeight += bottomFrameSections) {
				drawImageFrame(g, frameBottom, frameWidth,
						bottomFrameSections, 1, x1, bottomOffset
								+ bottomRowHeight, 20, 0);
			}

			g.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
			drawImageFrame(g, frameBottom, frameWidth,
					bottomFrameSections, 0, x1, bottomOffset, 20, 0);
			drawImageFrame(g, frameBottom, frameWidth,
					bottomFrameSections, 2, x1, (bottomOffset + bottomInset)
							- bottomFrameSections, 20, 0);
		}
	}

	/**
	 * Plain, unoutlined variant; the mode argument is not passed on.
	 */
	public static void drawScrollingText(Graphics graphics, String text,
			int x, int y, int width, int height, int mode, int index,
			int color) {
		drawScrollingTextClipped(graphics, text, x, y, width, height, index,
				0, color, 0);
	}

	/**
	 * Draws text inside a box, scrolling it when it does not fit. index picks a scroll slot and
	 * must be at least 1. The scroll state advances by one step per call, so it is meant to be
	 * called once per frame.
	 */
	public static void drawScrollingTextClipped(Graphics graphics, String text,
			int x, int y, int width, int height, int index, int type,
			int color, int outlineColor) {

		byte lineHeight = (byte) DrawUtil.fontHeight;

		int originalClipX = graphics.getClipX(), originalClipY = graphics
				.getClipY(), originalClipW = graphics.getClipWidth(), originalClipH = graphics
				.getClipHeight();

		if (GameConfig.debug) {
			graphics.setColor(16711680);
			graphics.drawRect(x, y, width, height);
		}

		// The caller's clip is saved above and restored at the end, so drawing outside the box
		// never leaks.
		graphics.setClip(x, y, width, height);
		// A box taller than one line wraps and scrolls vertically; otherwise the text stays on one
		// line and scrolls sideways.
		short maxLines = (short) (height / lineHeight);

		if (maxLines > 1) {

			int prevScroll;
			// Grows the arrays until they hold exactly index slots; with 3 slots and index 5, two
			// zeroed slots are appended.
			if (multiScrollOffsets == null
					|| index >= multiScrollOffsets.length) {
				prevScroll = index;
				if (multiScrollOffsets != null) {
					prevScroll = index - multiScrollOffsets.length;
				}

				for (int temp = 0; temp < prevScroll; temp++) {
					multiScrollOffsets = DrawUtil.append(multiScrollOffsets, 0);

					scrollCounters = DrawUtil.append(scrollCounters, 0);

					scrollLimits = DrawUtil.append(scrollLimits, 8);
				}
			}

			// Style 1 uses outlined text, so it is inset 2 pixels on each side.
			if (type == 1) {

				x += 2;
				width -= 4;
			}

			final String[] lines = DrawUtil.wrapText(text, width);
			int currentY = 0;
			for (int i = 0; i < lines.length; i++) {
				// Only lines within one line height of the box are drawn; currentY tracks i *
				// lineHeight.
				if (currentY + multiScrollOffsets[index - 1] > -lineHeight
						&& currentY + multiScrollOffsets[index - 1] < height
								+ lineHeight) {
					if (type == 0) {
						graphics.setColor(color);
						graphics.drawString(lines[i], x,
								y + multiScrollOffsets[index - 1]
										+ (i * lineHeight), 20);
					} else if (type == 1) {
						DrawUtil.drawText(graphics, lines[i], x,
								y + multiScrollOffsets[index - 1]
										+ (i * lineHeight), color, outlineColor,
								20);
					}
				}
				currentY += lineHeight;
			}

			// When overflowing, the text waits 8 frames and then moves up 2 pixels per frame until
			// its end fits. It then waits 8 more frames and snaps back to 0, after which the cycle
			// repeats.
			if (multiScrollOffsets[index - 1] + (lineHeight * lines.length) > height) {
				if (scrollCounters[index - 1] < scrollLimits[index - 1]) {
					scrollCounters[index - 1]++;
				} else {
					multiScrollOffsets[index - 1] -= 2;
					if (multiScrollOffsets[index - 1]
							+ (lineHeight * lines.length) <= height) {
						scrollCounters[index - 1] = 0;
					}
				}
			} else if (scrollCounters[index - 1] < scrollLimits[index - 1]) {
				scrollCounters[index - 1]++;
			} else if (multiScrollOffsets[index - 1] < 0) {
				multiScrollOffsets[index - 1] = 0;
				scrollCounters[index - 1] = 0;
			}
		} else {

			int prevScroll;
			// Same slot growth as the multi-line branch, applied to the horizontal offsets.
			if (singleScrollOffsets == null
					|| index >= singleScrollOffsets.length) {
				prevScroll = index;
				if (singleScrollOffsets != null) {
					prevScroll = index - singleScrollOffsets.length;
				}

				for (int temp = 0; temp < prevScroll; temp++) {
					singleScrollOffsets = DrawUtil.append(singleScrollOffsets, 0);
					scrollCounters = DrawUtil.append(scrollCounters, 0);
					scrollLimits = DrawUtil.append(scrollLimits, 8);
				}
			}

			if (type == 1) {

				x += 2;
				width -= 4;
			}

			// Style 0 uses the plain font color; any other style draws outlined text.
			if (type == 0) {
				graphics.setColor(color);
				graphics.drawString(text, x + singleScrollOffsets[index - 1], y,
						20);
			} else {
				DrawUtil.drawText(graphics, text, x + singleScrollOffsets[index - 1], y,
						color, outlineColor, 20);
			}
			// Worked case: box 100 wide, text 110 wide. After the 8-frame pause the offset steps
			// 0, -2, and so on to -10, where the text fits. It pauses again, resets to 0, and
			// starts over.
			if (singleScrollOffsets[index - 1]
					+ DrawUtil.font.stringWidth(text) > width) {
				if (scrollCounters[index - 1] < scrollLimits[index - 1]) {
					scrollCounters[index - 1]++;
				} else {
					singleScrollOffsets[index - 1] -= 2;
					if (singleScrollOffsets[index - 1]
							+ DrawUtil.font.stringWidth(text) <= width) {
						scrollCounters[index - 1] = 0;
					}
				}
			} else if (scrollCounters[index - 1] < scrollLimits[index - 1]) {
				scrollCounters[index - 1]++;
			} else if (singleScrollOffsets[index - 1] < 0) {
				singleScrollOffsets[index - 1] = 0;
				scrollCounters[index - 1] = 0;
			}
		}
		// Restores the clip saved on entry.
		graphics
				.setClip(originalClipX, originalClipY, originalClipW,
						originalClipH);
	}

	/**
	 * Drops every scroll slot, so the next call starts all text at offset 0 with fresh pauses.
	 */
	public static void resetScrollState() {
		singleScrollOffsets = null;
		multiScrollOffsets = null;
		scrollCounters = null;
		scrollLimits = null;
	}

	/**
	 * Draws soft-key hints at bottom edge y. Position 1 draws the left half of the hint image, 2
	 * the right half and 3 both. width is the right edge used for the right-hand hint.
	 */
	public static void drawKeyHints(Graphics graphics, byte position, int x,
			int y, int width) {
		byte kPosition = position;
		int x1 = x;
		int y1 = y, w1 = width;

		Graphics g = graphics;

		// The image is cached in keyHintImage; if loading fails nothing is drawn and the load is
		// tried again on the next call.
		Image image = keyHintImage;
		if (image == null) {
			image = ImageLoader.loadImage("/sys/yn.png", 0);
		}
		keyHintImage = image;

		if (image == null) {
			return;
		}
		// on these handset models the soft key hints swap sides
		if (kPosition == 1 || kPosition == 3) {
			// For this fixed list of model strings the left hint is drawn at the right edge.
			// Anchor 36 is BOTTOM|LEFT, so y is the hint's bottom.
			if (GameConfig.model.equals("E2")
					|| GameConfig.model.equals("E398")
					|| GameConfig.model.equals("L7")
					|| GameConfig.model.equals("L6")
					|| GameConfig.model.equals("K1")
					|| GameConfig.model
							.equals("V8")
					|| GameConfig.model
							.equals("V600")) {
				drawTiledImage(g, image, 0, 0,
						image.getWidth() / 2, image.getHeight(), 0, w1
								- (image.getWidth() / 2), y1, 36);
			} else {
				drawTiledImage(g, image, 0, 0,
						image.getWidth() / 2, image.getHeight(), 0, x1, y1, 36);
			}
		}
		// The right half of the image is mirrored the same way for the same model list.
		if (kPosition == 2 || kPosition == 3) {
			if (GameConfig.model.equals("E2")
					|| GameConfig.model.equals("E398")
					|| GameConfig.model.equals("L7")
					|| GameConfig.model.equals("L6")
					|| GameConfig.model.equals("K1")
					|| GameConfig.model
							.equals("V8")
					|| GameConfig.model
							.equals("V600")) {
				drawTiledImage(g, image,
						image.getWidth() / 2, 0,
						image.getWidth() / 2, image.getHeight(), 0, x1, y1, 36);
			} else {
				drawTiledImage(g, image,
						image.getWidth() / 2, 0,
						image.getWidth() / 2, image.getHeight(), 0, w1
								- (image.getWidth() / 2), y1, 36);
			}
		}
		// Touch rectangles always use the unswapped layout, with the top at y minus the image
		// height because the hints are bottom-anchored.
		if (GameConfig.useTouchScreen && image != null) {
			softKeyOkRect = new int[] { x1, y1 - image.getHeight(),
					image.getWidth() / 2, image.getHeight() };
			softKeyBackRect = new int[] {
					w1 - (image.getWidth() / 2), y1
							- image.getHeight(), image.getWidth() / 2,
					image.getHeight() };
		}
	}

	/**
	 * Tests the touch point against each rectangle in a fixed order and returns the first hit. The
	 * soft keys win over the digit keys, and 0 means no hit.
	 */
	public static short keyAt(int x, int y) {
		if (softKeyOkRect != null
				&& DrawUtil.rectsOverlap(softKeyOkRect[0], softKeyOkRect[1],
						softKeyOkRect[2], softKeyOkRect[3], x, y, 0, 0)) {
			return KeyCodes.SELECT;
		}
		if (softKeyBackRect != null
				&& DrawUtil.rectsOverlap(softKeyBackRect[0], softKeyBackRect[1],
						softKeyBackRect[2], softKeyBackRect[3], x, y, 0, 0)) {
			return KeyCodes.BACK;
		}
		if (key0Rect != null
				&& DrawUtil.rectsOverlap(key0Rect[0], key0Rect[1],
						key0Rect[2], key0Rect[3], x, y, 0, 0)) {
			// Number and symbol keys return their character codes: '0' is 48, '*' is 42 and '#' is
			// 35.
			return 48;
		}
		if (key1Rect != null
				&& DrawUtil.rectsOverlap(key1Rect[0], key1Rect[1],
						key1Rect[2], key1Rect[3], x, y, 0, 0)) {
			return 49;
		}
		if (key3Rect != null
				&& DrawUtil.rectsOverlap(key3Rect[0], key3Rect[1],
						key3Rect[2], key3Rect[3], x, y, 0, 0)) {
			return 51;
		}
		if (key7Rect != null
				&& DrawUtil.rectsOverlap(key7Rect[0], key7Rect[1],
						key7Rect[2], key7Rect[3], x, y, 0, 0)) {
			return 55;
		}
		if (key9Rect != null
				&& DrawUtil.rectsOverlap(key9Rect[0], key9Rect[1],
						key9Rect[2], key9Rect[3], x, y, 0, 0)) {
			return 57;
		}
		if (keyStarRect != null
				&& DrawUtil.rectsOverlap(keyStarRect[0], keyStarRect[1],
						keyStarRect[2], keyStarRect[3], x, y, 0, 0)) {
			return 42;
		}
		if (keyHashRect != null
				&& DrawUtil.rectsOverlap(keyHashRect[0], keyHashRect[1],
						keyHashRect[2], keyHashRect[3], x, y, 0, 0)) {
			return 35;
		}
		return 0;
	}

	/**
	 * Debug overlay that outlines every registered touch rectangle in blue, with a label at its
	 * top-left corner.
	 */
	public static void drawKeyRects(Graphics graphics) {
		graphics.setColor(255);
		if (softKeyOkRect != null) {
			graphics.drawRect(softKeyOkRect[0],
					softKeyOkRect[1], softKeyOkRect[2], softKeyOkRect[3]);
			graphics.drawString("\u786e\u5b9a\u952e",
					softKeyOkRect[0], softKeyOkRect[1], 20);
		}
		if (softKeyBackRect != null) {
			graphics.drawRect(softKeyBackRect[0],
					softKeyBackRect[1], softKeyBackRect[2], softKeyBackRect[3]);
			graphics.drawString("\u8fd4\u56de\u952e",
					softKeyBackRect[0], softKeyBackRect[1], 20);
		}
		if (key0Rect != null) {
			graphics.drawRect(key0Rect[0], key0Rect[1],
					key0Rect[2], key0Rect[3]);
			graphics.drawString("0\u952e",
					key0Rect[0], key0Rect[1], 20);
		}
		if (key1Rect != null) {
			graphics.drawRect(key1Rect[0], key1Rect[1],
					key1Rect[2], key1Rect[3]);
			graphics.drawString("1\u952e",
					key1Rect[0], key1Rect[1], 20);
		}
		if (key3Rect != null) {
			graphics.drawRect(key3Rect[0], key3Rect[1],
					key3Rect[2], key3Rect[3]);
			graphics.drawString("3\u952e",
					key3Rect[0], key3Rect[1], 20);
		}
		if (key7Rect != null) {
			graphics.drawRect(key7Rect[0], key7Rect[1],
					key7Rect[2], key7Rect[3]);
			graphics.drawString("7\u952e",
					key7Rect[0], key7Rect[1], 20);
		}
		if (key9Rect != null) {
			graphics.drawRect(key9Rect[0], key9Rect[1],
					key9Rect[2], key9Rect[3]);
			graphics.drawString("9\u952e",
					key9Rect[0], key9Rect[1], 20);
		}
		if (keyStarRect != null) {
			graphics.drawRect(keyStarRect[0], keyStarRect[1],
					keyStarRect[2], keyStarRect[3]);
			graphics.drawString("*\u952e",
					keyStarRect[0], keyStarRect[1], 20);
		}
		if (keyHashRect != null) {
			graphics.drawRect(keyHashRect[0], keyHashRect[1],
					keyHashRect[2], keyHashRect[3]);
			graphics.drawString("#\u952e",
					keyHashRect[0], keyHashRect[1], 20);
		}
	}

	/**
	 * Inclusive range: min 3 and max 5 give 3 + (n mod 3), so 3, 4 or 5.
	 */
	public static int randomInRange(int min, int max) {
		return min + Math.abs(Game.random.nextInt()) % (max - min + 1);
	}

	/**
	 * Loads only the sheet named by sheetType if it is not already loaded. An unknown type loads
	 * nothing, and a failed load leaves the fields unset for a later retry.
	 */
	public static void loadNumberImages(int sheetType) {
		if (sheetType == 1
				&& digitImages10 == null) {
			digitImages10 = ImageLoader.loadImage("/sys/240menunum04.png",
					0);
			if (digitImages10 == null) {
				return;
			}
			digitWidth10 = (byte) (digitImages10.getWidth() / 10);
			digitHeight10 = (byte) digitImages10.getHeight();
		}
		if (sheetType == 2
				&& digitImages12 == null) {
			digitImages12 = ImageLoader.loadImage("/sys/240menunum06.png",
					0);
			if (digitImages12 == null) {
				return;
			}
			digitWidth12 = (byte) (digitImages12.getWidth() / 10);
			digitHeight12 = (byte) digitImages12.getHeight();
		}
		if (sheetType == 3
				&& digitImages13 == null) {
			digitImages13 = ImageLoader.loadImage("/sys/240menunum08.png",
					0);
			if (digitImages13 == null) {
				return;
			}
			digitWidth13 = (byte) (digitImages13.getWidth() / 10);
			digitHeight13 = (byte) digitImages13.getHeight();
		}
		if (sheetType == 4
				&& digitImages20 == null) {
			digitImages20 = ImageLoader.loadImage("/sys/240menunum01.png",
					0);
			if (digitImages20 == null) {
				return;
			}
			digitWidth20 = (byte) (digitImages20.getWidth() / 10);
			digitHeight20 = (byte) digitImages20.getHeight();
		}
		if (sheetType == 5
				&& mediumNumbers == null) {
			mediumNumbers = ImageLoader.loadImage("/sys/240menunum02.png",
					0);
			if (mediumNumbers == null) {
				return;
			}
			// This sheet has 13 cells and sheets 6 to 9 have 14, while sheets 1 to 4 hold 10.
			mediumNumbersWidth = (byte) (mediumNumbers.getWidth() / 13);
			mediumNumbersHeight = (byte) mediumNumbers.getHeight();
		}
		if (sheetType == 6
				&& digitImages15 == null) {
			digitImages15 = ImageLoader.loadImage("/battle/240btnum01.png", 0);
			if (digitImages15 == null) {
				return;
			}
			digitWidth15 = (byte) (digitImages15.getWidth() / 14);
			digitHeight15 = (byte) digitImages15.getHeight();
		}
		if (sheetType == 7
				&& battleNumbersA == null) {
			battleNumbersA = ImageLoader.loadImage("/battle/240btnum02.png", 0);
			if (battleNumbersA == null) {
				return;
			}
			battleNumbersAWidth = (byte) (battleNumbersA.getWidth() / 14);
			battleNumbersAHeight = (byte) battleNumbersA.getHeight();
		}
		if (sheetType == 8
				&& battleNumbersB == null) {
			battleNumbersB = ImageLoader.loadImage("/battle/240btnum03.png", 0);
			if (battleNumbersB == null) {
				return;
			}
			battleNumbersBWidth = (byte) (battleNumbersB.getWidth() / 14);
			battleNumbersBHeight = (byte) battleNumbersB.getHeight();
		}
		if (sheetType == 9 && battleNumbersD == null) {
			battleNumbersD = ImageLoader.loadImage("/sys/240btnum04.png",
					0);
			if (battleNumbersD == null) {
				return;
			}
			battleNumbersDWidth = (byte) (battleNumbersD.getWidth() / 14);
			battleNumbersDHeight = (byte) battleNumbersD.getHeight();
		}
	}

	/**
	 * Only the images are cleared; the cached widths and heights stay and are recomputed on
	 * reload.
	 */
	public static void releaseNumberImages() {
		battleNumbersD = null;
		battleNumbersB = null;
		battleNumbersA = null;
		digitImages15 = null;
		mediumNumbers = null;
		digitImages20 = null;
		digitImages13 = null;
		digitImages12 = null;
		digitImages10 = null;
	}

	/**
	 * Formats as hours:minutes:seconds with no zero padding; 3,725,000 ms gives 3725 s, which is
	 * "1:2:5".
	 */
	public static String formatDuration(long millis) {
		String s = "";
		long l1 = millis / 1000L;
		String s2 = s + (short) (l1 / 3600L) + ":";
		s2 = s2 + (byte) (l1 % 3600L / 60L) + ":";
		s2 = s2 + (byte) (l1 % 3600L % 60L);
		return s2;
	}

	/**
	 * Returns a new array one longer with player at the end; null input yields a one-element
	 * array.
	 */
	public static AnimationPlayer[] appendLineNode(AnimationPlayer[] players,
			AnimationPlayer player) {
		if (players == null)
			return new AnimationPlayer[] { player };
		AnimationPlayer result[] = new AnimationPlayer[players.length + 1];
		System.arraycopy(((Object) (players)), 0,
				((Object) (result)), 0, players.length);
		result[result.length - 1] = player;
		return result;
	}

	/**
	 * Scales value to 0..26 against max, so value 5 with max 10 gives 13; anything at or above max
	 * returns 26.
	 */
	public static int ratioTo26(int value, int max, int reserved) {
		if (value >= max)
			return 26;
		else
			return value * 26 / max;
	}

	/**
	 * Same append-by-copy as appendLineNode, for short grids.
	 */
	public static short[][][] appendShortGrid(short[][][] grids, short[][] grid) {
		if (grids == null)
			return new short[][][] { grid };
		short result[][][] = new short[grids.length + 1][][];
		System.arraycopy(((Object) (grids)), 0,
				((Object) (result)), 0, grids.length);
		result[result.length - 1] = grid;
		return result;
	}

	/**
	 * Returns one glyph image per character of number, taken from cells of digitWidth by
	 * digitHeight cut from the top row of image.
	 */
	public static Image[] splitDigitImages(int number, Image image, int digitWidth, int digitHeight) {
		Image resolved[];
		// The first use of a sheet cuts it into width / digitWidth cells and caches them; later
		// calls reuse the cache.
		if (!imageSliceCache.containsKey(image)) {
			resolved = new Image[image.getWidth() / digitWidth];
			for (int i = 0; i < resolved.length; i++) {
				resolved[i] = Image.createImage(image, i * digitWidth,
						0, digitWidth, digitHeight, 0);
			}
			imageSliceCache.put(image, resolved);
		} else {
			resolved = (Image[]) imageSliceCache.get(image);
		}
		final String numberString = String.valueOf(number);
		final Image[] images2 = new Image[numberString.length()];
		for (int i = 0; i < numberString.length(); i++) {
			byte imageIndex;
			// '-' minus '0' is -3, so the minus sign maps to cell 10; -42 gives cells 10, 4 and 2.
			if ((imageIndex = (byte) (numberString.charAt(i) - '0')) >= 0
					&& imageIndex <= 9) {
				images2[i] = resolved[imageIndex]; 
			} else if (imageIndex == -3) {
				// '-' sign
				images2[i] = resolved[10];
			}
		}
		return images2;
	}

	/**
	 * Turns number into 1-based glyph indices: a digit d becomes d + 1 and '-' becomes 11.
	 */
	public static short[] digitsToShortIndices(int number) {
		final String numberString = String.valueOf(number);
		final short[] indices = new short[numberString.length()];
		for (int i = 0; i < numberString.length(); i++) {
			byte digitValue;
			if ((digitValue = (byte) (numberString.charAt(i) - '0')) >= 0
					&& digitValue <= 9) {
				// For 907 the result is 10, 1 and 8.
				indices[i] = (short) (digitValue + 1);
			} else if (digitValue == -3) {
				// '-' sign
				indices[i] = 11;
			}
		}
		return indices;
	}

	/**
	 * Same append-by-copy as appendLineNode, for sprites.
	 */
	public static Sprite[] appendButtonItem(Sprite[] sprites, Sprite sprite) {
		if (sprites == null)
			return new Sprite[] { sprite };
		Sprite result[] = new Sprite[sprites.length + 1];
		System.arraycopy(((Object) (sprites)), 0, ((Object) result),
				0, sprites.length);
		result[result.length - 1] = sprite;
		return result;
	}

	/**
	 * Shared soft-key hint image, loaded on the first call to drawKeyHints.
	 */
	static Image keyHintImage;
}
