/*
 * Wraps an AnimationSheet with a current animation and frame index, a position from Sprite and a
 * mirror flag, and passes them to the sheet for drawing and for frame box queries. One of the load
 * overloads must fill data first. Until then the counts are zero, the box queries return null and
 * the paint calls draw nothing. setAnimIndex and setFrameIndex keep the indices within the sheet's
 * counts, and nextFrame steps through the current animation, wrapping to 0 only when asked to
 * loop.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer extends Sprite
{
	/**
	 * Set by each load call. The loader-based paths leave it null when loading fails.
	 */
	public AnimationSheet data;
	/**
	 * Held as a short. setAnimIndex stores only values from 0 to getAnimCount() - 1.
	 */
	private short animIndex;
	/**
	 * Frame within the current animation. setAnimIndex pulls it back to the last frame when the
	 * new animation is shorter.
	 */
	private short frameIndex;
	/**
	 * When true, box and bounds x positions are reflected about the sprite's x, and the flag is
	 * passed on to the sheet for drawing.
	 */
	boolean mirrored;

	//取得当前动画索引
	public final int getAnimIndex()
	{		
		return this.animIndex;
	}
	
	//取得动画数目
	public final int getAnimCount()
	{	
		if(this.data != null)
		{
			return this.data.getAnimCount();
		}
		return 0;
	}
	
	/**
	 * Returns the current frame's boxes of the given type, placed at the sprite position and
	 * mirrored if set, or null when no sheet is loaded.
	 */
	public final short[] getFrameData(int data_type) 
	{
		if(this.data != null)
		{
			return this.data.getFrameBoxes(this.animIndex, this.frameIndex, this.x, this.y, data_type, this.mirrored);
		}
		return null;
	}
	
	/**
	 * Same query as getFrameData, but for any animation and frame. paintBoxes uses it for the
	 * current ones.
	 */
	private short[] queryFrameData(int anim, int frame, int data_type) 
	{
		if(this.data != null)
		{
			return this.data.getFrameBoxes(anim, frame, this.x, this.y, data_type, this.mirrored);
		}
		return null;
	}
	
	// Collects the boxes of the first layer whose type matches (0 matches all) as x, y, width, height quadruples
	public final short[] getHitBoxes(int anim, int boxType) 
	{
		if (this.data == null)
		  return null;
		AnimationSheet sheet = this.data;
		int originY = this.y;
		int originX = this.x;
		boolean flip = this.mirrored;
		int layer = 0;
		short[] boxes = null;
		// With no box table or no first layer, boxes is still null when it is returned.
		if ((sheet.boxX == null) || 
		  (layer >= sheet.boxX.length) || 
		  (sheet.boxX[layer] == null)) return boxes; short[] grown;
		// Each match grows the array by four and copies the old entries, so the result holds
		// exactly four values per matching box, in table order.
		for (int m = 0; m < sheet.boxX[layer].length; m++)
		{
		  boolean matches = false;
		  if (boxType == 0) {
		    matches = true;
		  } else if (boxType == sheet.boxType[layer][m]) {
		    matches = true;
		  }
		  if (matches)
		  {
		    if (boxes == null) {
		      boxes = new short[4];
		    } else {
		      grown = new short[boxes.length + 4];
		      System.arraycopy(boxes, 0, grown, 0, boxes.length);
		      boxes = grown;
		    }if (flip) {
		      // Mirroring reflects the box's right edge about the origin. A box at x 4 with width
		      // 10 and origin 100 starts at -(4 + 10) + 100 = 86.
		      boxes[(boxes.length - 4)] = ((short)(-(sheet.boxX[layer][m] + sheet.boxWidth[layer][m]) + originX));
		    }
		    else {
		      boxes[(boxes.length - 4)] = ((short)(sheet.boxX[layer][m] + originX));
		    }boxes[(boxes.length - 3)] = ((short)(sheet.boxY[layer][m] + originY));
		    // Width and height are copied unchanged; only the positions are offset by the origin.
		    boxes[(boxes.length - 2)] = sheet.boxWidth[layer][m];
		    boxes[(boxes.length - 1)] = sheet.boxHeight[layer][m];
		  }
		}
		return boxes;
	}
	
	//取得动画播放到的当前帧索引
	public final int getFrameIndex() 
	{
		return this.frameIndex;
	}
	
	//取得当前动画的帧总数
	public final int getCurrentFrameCount() 
	{
		if ((this.animIndex >= 0) && (this.data != null)) {
			return this.data.getFrameCount(this.animIndex);
		}
		return 0;
	}
	
	//取得某一动画的帧总数
	public final int getFrameCountOf(int anim) 
	{
		if ((this.animIndex >= 0) && (this.data != null)) {
			return this.data.getFrameCount(anim);
		}
		return 0;
	}
	
	/**
	 * Without mirroring it returns the sheet's own array. With mirroring it builds a new one whose
	 * x is reflected like the boxes, so x -8 with width 16 gives -(-8 + 16) = -8.
	 */
	public final short[] getBounds() 
	{
		if (!this.mirrored) {
			return this.data.getBounds();
		}
		short[] bounds = this.data.getBounds();
		int i = -(bounds[0] + bounds[2]);
		return new short[] { (short)i, 
		  bounds[1], 
		  bounds[2], 
		  bounds[3] };
	}
	
	public final void nextFrame(boolean loop) 
	{
		// With 4 frames, index 3 stays 3 when loop is false and wraps to 0 when it is true.
		if (this.frameIndex < getFrameCountOf(this.animIndex) - 1) {
			this.frameIndex += 1;
		}else if (loop) {
			this.frameIndex = 0;
		}
	}

	public final void paint(Graphics graphics) {
		if ((this.visible) && (this.data != null)) {
			this.data.draw(graphics,
					this.animIndex,
					this.frameIndex,
					this.x,
					this.y, 
					this.mirrored);
		}
	}

	/**
	 * Draws with the given mirror flag and no vertical inversion, ignoring the stored mirrored
	 * field.
	 */
	public final void paintSimple(Graphics g, boolean flipped) {
		paintFlipped(g, flipped, false);
	}

	public final void paintFlipped(Graphics g, boolean mirrored, boolean inverted) {
		if ((this.visible) && (this.data != null)) {
			this.data.drawFlipped(g,
					this.animIndex,
					this.frameIndex,
					this.x, 
					this.y, 
					mirrored,
					inverted);
		}
	}

	/**
	 * Draws at the given point instead of the sprite position, with the coordinates cast to short.
	 */
	public final void paintAt(Graphics g, int x, int y) {
		if ((this.visible) && (this.data != null)) {
			this.data.draw(g,
					this.animIndex, this.frameIndex, 
					(short)x, 
					(short)y,
					this.mirrored);
		}
	}

	// Outlines the boxes of types 1, 2 and 3 of the current frame in red, blue and magenta
	public final void paintBoxes(Graphics g) {
		short[] boxes = queryFrameData(animIndex, frameIndex, 1);
		g.setColor(16711680);
		int i = 0;
		// Each list holds x, y, width, height quadruples, so the index steps by four.
		while ((boxes != null) && (i < boxes.length)) {
			g.drawRect(boxes[i], boxes[(i + 1)], 
					boxes[(i + 2)], boxes[(i + 3)]);
			i += 4;
		}
		boxes = queryFrameData(animIndex, frameIndex, 2);
		g.setColor(255);
		i = 0;
		while ((boxes != null) && (i < boxes.length)) {
			g.drawRect(boxes[i], boxes[(i + 1)], 
					boxes[(i + 2)], boxes[(i + 3)]);
			i += 4;
		}
		boxes = queryFrameData(animIndex, frameIndex, 3);
		g.setColor(16711935);
		i = 0;
		while ((boxes != null) && (i < boxes.length)) {
			g.drawRect(boxes[i], boxes[(i + 1)], 
					boxes[(i + 2)], boxes[(i + 3)]);
			i += 4;
		}
	}

	/**
	 * Returns whether the loader produced a sheet. The current mirrored flag is passed to the
	 * loader.
	 */
	public final boolean load(String resFileName, int itemLevel) {
		this.data = ImageLoader.loadAnimation(resFileName,
				null, null,
				null, null, null, -1, 
				this.mirrored, false, itemLevel);
		return this.data != null ? true : false;
	}

	public final boolean load(String resFileName, String itemAvFileName, int itemLevel) {
		this.data = ImageLoader.loadAnimation(resFileName,
				itemAvFileName, null,
				null, null, null, -1, 
				this.mirrored, false, itemLevel);
		return this.data != null ? true : false;
	}

	public final boolean load(String resFileName, String itemAvFileName, String[] resPaths, 
			String[] itemAvFileNames, int itemLevel) {
		return load(resFileName, itemAvFileName, resPaths, itemAvFileNames, 
				null, null, itemLevel);
	}

	/**
	 * With no weapon id arrays it goes through ImageLoader with mirroring off. Otherwise it loads
	 * the base sheet itself and then the parts, using the current mirror flag.
	 */
	public final boolean load(String resFileName, String itemAvFileName, String[] resPaths, String[] itemAvFileNames,
			int[] packageWeaponIds, int[] itemWeaponIds, int itemLevel) 
	{
		if ((packageWeaponIds == null) && (itemWeaponIds == null)) {
			this.data = ImageLoader.loadAnimation(resFileName, itemAvFileName,
					resPaths, itemAvFileNames, null, null,
					-1, false, false, itemLevel);
			return this.data != null ? true : false;
		}

		// data is replaced before loading, so a failed loadSheet returns false but leaves this new
		// sheet in data rather than null.
		this.data = new AnimationSheet();
		if (this.data.loadSheet(resFileName)) 
		{
			this.data.loadParts(itemAvFileName, resPaths, itemAvFileNames,
					packageWeaponIds, itemWeaponIds, -1, this.mirrored,
					false, itemLevel);
			return true;
		}
		
		return false;

	}

	/**
	 * Negative indices are ignored, and an index past the last animation leaves animIndex
	 * unchanged, but the frame clamp still runs. If the animation has 5 frames, a frame index of 7
	 * becomes 4. The clamp is skipped when the animation has no frames.
	 */
	public final void setAnimIndex(int animIndex) {
		if (animIndex < 0) {
			return;
		}
		if (animIndex <= getAnimCount() - 1) {
			this.animIndex = ((short)animIndex);
		}
		if ((this.frameIndex > getFrameCountOf(this.animIndex) - 1)
				&& (getFrameCountOf(this.animIndex) - 1 >= 0)) {
			this.frameIndex = ((short)(getFrameCountOf(this.animIndex) - 1));
		}
	}

	/**
	 * Only the upper bound is checked; a frame past the last one is ignored.
	 */
	public final void setFrameIndex(int frame) {
		if (frame <= getFrameCountOf(this.animIndex) - 1)
			this.frameIndex = ((short)frame);
	}
}
