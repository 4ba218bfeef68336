import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text panel: paragraphs wrapped to the panel's width, inline text, images and number glyphs
 * on rows, scrolled a page at a time. Markup inside a paragraph: <0xRRGGBB>..</> colours a run,
 * <0xAAAAAA-0xBBBBBB>..</> draws it filled and outlined, <1>..</> highlights it.
 */
public class Canvas {

	/** Colour of a <1> run. */
	private static final int HIGHLIGHT = 0xcc0000;

	/** Item kinds. */
	private static final byte TEXT = 0, IMAGE = 1, GAP = 2, GLYPHS = 3;

	/** Visible height; a caller may lower it to the text height before layout. */
	int maxHeight;

	/** Split digit images queued by Task when images are cut: each entry an Image[]. */
	Vector imageQueue;
	int[][] queueOffsets;
	int[] queueLengths;

	private int x, y, width;
	/** Finished rows; each a Vector of items, with its width and height in the two arrays. */
	private final Vector rows = new Vector();
	private int[] rowWidths = new int[0];
	private int[] rowHeights = new int[0];
	/** The row being filled by inline calls. */
	private Vector row = new Vector();
	private int rowWidth, rowHeight;
	private int topRow;

	public Canvas() {
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setSize(int w, int h) {
		this.width = w;
		this.maxHeight = h;
	}

	/** Adds a paragraph; sep, when given, forces a break wherever it occurs. */
	public final void addLine(String text, String sep, int color) {
		if (text == null)
			return;
		// Ending the open row first means a paragraph always starts on a row of its own, even
		// after inline calls.
		endRow();
		int from = 0;
		while (true) {
			// With no sep the loop runs once. For "a|b" with sep "|" the paragraph becomes the
			// rows "a" and "b"; back-to-back seps add no blank row, since endRow skips empty rows.
			int at = sep == null ? -1 : text.indexOf(sep, from);
			addWrapped(at < 0 ? text.substring(from) : text.substring(from, at), color);
			endRow();
			if (at < 0)
				break;
			from = at + sep.length();
		}
	}

	public final void addLine(String[] lines, String sep, int color) {
		if (lines != null)
			for (int i = 0; i < lines.length; i++)
				addLine(lines[i], sep, color);
	}

	/** Text on the current row, without a break after it. */
	public final void drawTextLine(String text, int color) {
		addWrapped(text, color);
	}

	public final void addImage(Image sheet, int frameW, int frameH, int frame) {
		if (sheet != null)
			put(new Object[]{sheet, new int[]{IMAGE, frameW, frameH, frame}}, frameW, frameH);
	}

	public final void addSpacing(int px) {
		// A gap widens the row by px but has height 0 and draws nothing.
		put(new Object[]{null, new int[]{GAP}}, px, 0);
	}

	/** Ends the current row. */
	public final void setAlignment(byte align) {
		// The alignment is ignored; only the row break takes effect.
		endRow();
	}

	/** Number glyphs from a digit sheet: glyph g is frame g - 1 (1 to 10 the digits, 11 the minus). */
	public final void drawImageEx(Image sheet, int w, int h, short[] glyphs, int n) {
		if (sheet != null && glyphs != null)
			put(new Object[]{sheet, new int[]{GLYPHS, w, h}, glyphs}, w * glyphs.length, h);
	}

	public final void layout() {
		endRow();
		topRow = 0;
	}

	public final int getTextHeight() {
		// Queued digits are placed first so they count. The open row adds its own height, without
		// the font-height minimum that endRow gives a finished row.
		flushQueue();
		int h = rowHeight;
		for (int i = 0; i < rowHeights.length; i++)
			h += rowHeights[i];
		return h;
	}

	public final int getLineCount() {
		endRow();
		return rows.size();
	}

	public final short getLineWidth(int line) {
		return (short) rowWidths[line];
	}

	public final int getLineHeight(int line) {
		return rowHeights[line];
	}

	public final void paint(Graphics g) {
		paint(g, 0, 0);
	}

	/** Draws the visible rows moved by (dx, dy). */
	public final void paint(Graphics g, int dx, int dy) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// clipRect intersects with the caller's clip, which is saved above and restored below.
		g.clipRect(x + dx, y + dy, width, maxHeight);
		int top = y + dy;
		// A row that starts inside the panel is drawn even when it runs past the bottom; the clip
		// cuts it.
		for (int i = topRow; i < rows.size() && top < y + dy + maxHeight; i++) {
			paintLine(g, i, x + dx, top, 0);
			top += rowHeights[i];
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Draws the visible rows with scroll marks gap pixels right of the panel when more text is hidden. */
	public final void drawContent(Graphics g, int gap) {
		paint(g);
		int ax = x + width + gap;
		g.setColor(0xffe25c);
		if (topRow > 0)
			g.fillTriangle(ax, y + 4, ax + 3, y, ax + 6, y + 4);
		if (!isAtEnd())
			g.fillTriangle(ax, y + maxHeight - 4, ax + 3, y + maxHeight, ax + 6, y + maxHeight - 4);
	}

	private static boolean isLight(int rgb) {
		// Weighted brightness on a 0 to 255 scale. White gives 255 and counts as light; 0xcc0000
		// gives 204 * 299 / 1000 = 60 and does not.
		return ((rgb >> 16 & 0xff) * 299 + (rgb >> 8 & 0xff) * 587 + (rgb & 0xff) * 114) / 1000 > 160;
	}

	public final void paintLine(Graphics g, int line, int px, int py, int flags) {
		Vector items = (Vector) rows.elementAt(line);
		int h = rowHeights[line];
		for (int i = 0; i < items.size(); i++) {
			Object[] item = (Object[]) items.elementAt(i);
			int[] p = (int[]) item[1];
			// put appended the item's width as the last entry.
			int w = p[p.length - 1];
			if (p[0] == TEXT) {
				// Items are bottom-aligned in the row, so text sits on the row's bottom edge.
				int top = py + h - DrawUtil.fontHeight;
				// An outline below zero means the run has no outline colour of its own.
				if (p[2] < 0 && isLight(p[1])) {
					// Light text (white and the quality colours) gets a dark outline so it reads on the light panels.
					DrawUtil.drawText(g, (String) item[0], px, top, p[1], 0x373737, Graphics.TOP | Graphics.LEFT);
				} else if (p[2] < 0) {
					g.setColor(p[1]);
					g.drawString((String) item[0], px, top, Graphics.TOP | Graphics.LEFT);
				} else {
					DrawUtil.drawText(g, (String) item[0], px, top, p[1], p[2], Graphics.TOP | Graphics.LEFT);
				}
			} else if (p[0] == IMAGE) {
				DrawUtil.drawImageFrame(g, (Image) item[0], p[1], p[2], p[3], px, py + h - p[2], Graphics.TOP | Graphics.LEFT, 0);
			} else if (p[0] == GLYPHS) {
				short[] glyphs = (short[]) item[2];
				for (int k = 0; k < glyphs.length; k++)
					if (glyphs[k] > 0)
						DrawUtil.drawImageFrame(g, (Image) item[0], p[1], p[2], glyphs[k] - 1, px + k * p[1], py + h - p[2], Graphics.TOP | Graphics.LEFT, 0);
			}
			px += w;
		}
	}

	/** Scrolls a page: 1 up, 6 down. */
	public final void handleKey(int key) {
		if (key == 1) {
			// The page above is measured from the row before topRow, and the result never goes
			// below 0.
			topRow = Math.max(0, topRow - pageRows(topRow, -1));
		} else if (key == 6 && !isAtEnd()) {
			topRow += pageRows(topRow, 1);
		}
	}

	public final boolean isAtEnd() {
		endRow();
		int h = 0;
		for (int i = topRow; i < rows.size(); i++)
			h += rowHeights[i];
		// This is the end when everything from topRow on fits in one panel height.
		return h <= maxHeight;
	}

	/** Rows that fit in one page from the given row, walking down (step 1) or up (step -1); at least one. */
	private int pageRows(int from, int step) {
		int n = 0, h = 0;
		// With rows 20 high and maxHeight 50, a page is 2 rows. The minimum of one still moves
		// past a row taller than the panel.
		for (int i = step > 0 ? from : from - 1; i >= 0 && i < rows.size(); i += step) {
			h += rowHeights[i];
			if (h > maxHeight)
				break;
			n++;
		}
		return Math.max(1, n);
	}

	/** Splits a run on its markup and wraps it onto rows. */
	private void addWrapped(String text, int color) {
		int i = 0;
		while (i < text.length()) {
			int open = text.indexOf('<', i);
			int close = open < 0 ? -1 : text.indexOf('>', open);
			int end = close < 0 ? -1 : text.indexOf("</>", close);
			// Markup without a matching '>' or "</>" is drawn as plain text, '<' included. Tags do
			// not nest: the first "</>" after the tag closes it.
			if (open < 0 || close < 0 || end < 0) {
				addRun(text.substring(i), color, -1);
				return;
			}
			addRun(text.substring(i, open), color, -1);
			String tag = text.substring(open + 1, close);
			String run = text.substring(close + 1, end);
			int dash = tag.indexOf('-');
			if (tag.equals("1")) {
				addRun(run, HIGHLIGHT, -1);
			} else if (dash > 0) {
				// The first colour fills the text and the second outlines it.
				addRun(run, parseHex(tag.substring(0, dash)), parseHex(tag.substring(dash + 1)));
			} else {
				addRun(run, parseHex(tag), -1);
			}
			i = end + 3;
		}
	}

	private static int parseHex(String s) {
		// The first two characters are dropped unchecked, so the tag must carry the "0x"; bad hex
		// throws NumberFormatException.
		return Integer.parseInt(s.substring(2), 16);
	}

	/** Adds one run of a single style, breaking rows at the panel's width. */
	private void addRun(String run, int color, int outline) {
		Font font = DrawUtil.font;
		int start = 0, w = 0;
		for (int i = 0; i < run.length(); i++) {
			int cw = font.charWidth(run.charAt(i));
			// Wrapping is per character. A width of 0 turns wrapping off. A character wider than
			// the panel still goes on an empty row instead of breaking forever.
			if (width > 0 && rowWidth + w + cw > width && (i > start || !row.isEmpty())) {
				putText(run.substring(start, i), color, outline, w);
				endRow();
				start = i;
				w = 0;
			}
			w += cw;
		}
		if (start < run.length())
			putText(run.substring(start), color, outline, w);
	}

	private void putText(String s, int color, int outline, int w) {
		put(new Object[]{s, new int[]{TEXT, color, outline}}, w, DrawUtil.fontHeight);
	}

	/** Appends an item of the given size to the current row; the item's width is stored last. */
	private void put(Object[] item, int w, int h) {
		// Digits still queued go in before this item so the order stays as queued.
		flushQueue();
		int[] p = (int[]) item[1];
		int[] q = new int[p.length + 1];
		System.arraycopy(p, 0, q, 0, p.length);
		q[p.length] = w;
		item[1] = q;
		row.addElement(item);
		rowWidth += w;
		rowHeight = Math.max(rowHeight, h);
	}

	/** Places the digit images Task queued, in order, on the current row. */
	private void flushQueue() {
		if (imageQueue == null)
			return;
		Vector queue = imageQueue;
		// The queue is cleared before its items are placed, because put calls flushQueue again and
		// would otherwise place the same queue over and over.
		imageQueue = null;
		queueOffsets = null;
		queueLengths = null;
		for (int i = 0; i < queue.size(); i++) {
			Image[] digits = (Image[]) queue.elementAt(i);
			for (int k = 0; k < digits.length; k++)
				if (digits[k] != null)
					put(new Object[]{digits[k], new int[]{IMAGE, digits[k].getWidth(), digits[k].getHeight(), 0}}, digits[k].getWidth(), digits[k].getHeight());
		}
	}

	private void endRow() {
		flushQueue();
		if (row.isEmpty())
			return;
		rows.addElement(row);
		rowWidths = DrawUtil.append(rowWidths, rowWidth);
		// A row is at least one font height, so a row holding only gaps or small images keeps the
		// text spacing.
		rowHeights = DrawUtil.append(rowHeights, Math.max(rowHeight, DrawUtil.fontHeight));
		row = new Vector();
		rowWidth = 0;
		rowHeight = 0;
	}
}
