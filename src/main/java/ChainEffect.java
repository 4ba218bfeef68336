/*
 * Draws a Hero's sprite cut into horizontal strips three pixels high. Each strip is shifted left
 * or right by a growing offset, and strips drop out at random, so the figure comes apart sideways.
 * The constructor sizes the strip arrays from the hero's height and picks each strip's side at
 * random. update adds 6 to the offset on each call and clears active once the offset reaches half
 * the hero's width; after that, paint draws nothing. With facingLeft it uses the hero's alternate
 * position and animation.
 */
import javax.microedition.lcdui.Graphics;

public final class ChainEffect 
{
	/**
	 * Set only by the constructor that takes a non-null hero; the default constructor leaves it
	 * false.
	 */
	boolean active;
	private Hero target;
	private short segmentCount;
	/**
	 * Strip height in pixels. segmentCount is the hero height divided by this, dropping any
	 * remainder.
	 */
	private byte segmentSize = 3;
	/**
	 * Per strip, 0 shifts the sprite left and 1 shifts it right by offset.
	 */
	private byte[] sides;
	/**
	 * A strip turned off stays off for the rest of the effect.
	 */
	private boolean[] visible;
	private short offset = 0;
	private boolean facingLeft;
	

	public ChainEffect()
	{
		
	}
	
	public ChainEffect(Hero hero, boolean facingLeft)
	{
		this.target = hero;

		if (this.target != null)
		{
			// A hero 50 pixels high gives 16 strips, which cover 48 pixels, so the bottom 2 pixels
			// are not drawn.
			this.segmentCount = (short)(this.target.height / this.segmentSize);

			this.sides = new byte[this.segmentCount];
			this.visible = new boolean[this.segmentCount];
			for (short i = 0; i < this.segmentCount; i = (short)(i + 1))
			{
				this.sides[i] = ((byte)MenuRenderer.randomInRange(0, 1));
				this.visible[i] = true;
			}

			this.facingLeft = facingLeft;
			this.active = true;
		}
	}

	public final void paint(Graphics g)
	{
		if (!this.active) {
			return;
		}
		// The caller's clip is saved because each strip narrows it, and it is restored after the
		// loop.
		int i = g.getClipX();
		int j = g.getClipY();
		int m = g.getClipWidth();
		int k = g.getClipHeight();
		int n;
		if ((GameConfig.debug) && (this.target != null))
		{
			g.setColor(255);
			if (this.facingLeft) {
				g.drawRect(this.target.altX - this.target.width / 2, 
						this.target.altY - this.target.height, 
						this.target.width, this.target.height);
			}else {
				g.drawRect(this.target.x - this.target.width / 2, 
						this.target.y - this.target.height, 
						this.target.width, this.target.height);
			}
		}
		for (short s = 0; (this.target != null) && (this.visible != null) && (s < this.segmentCount); s = (short)(s + 1))
		{
			if (this.visible[s])
			{
				// Strip top: for strip 2 of a hero at y 100 with height 50, it is 100 - 50 + 6 =
				// 56.
				n = this.target.y - this.target.height + s * this.segmentSize;
				if (this.facingLeft) {
					n = this.target.altY - this.target.height + s * this.segmentSize;
				}
				if (GameConfig.debug)
				{
					g.setColor(16711680);
					if (this.facingLeft) {
						g.drawRect(this.target.altX - this.target.width / 2, n, 
								this.target.width, this.segmentSize);
					}else {
						g.drawRect(this.target.x - this.target.width / 2, n, 
								this.target.width, this.segmentSize);
					}
				}
				// Clipping to the strip lets the whole sprite be painted while only this band
				// shows.
				if (this.facingLeft) {
					g.setClip(this.target.altX - this.target.width / 2, n, 
							this.target.width, this.segmentSize);
				}else {
					g.setClip(this.target.x - this.target.width / 2, n, 
							this.target.width, this.segmentSize);
				}
				if (this.facingLeft)
				{
					if (this.target.altAnim != null)
					{
						if (this.sides[s] == 0) {
							// The hero's shared animation is moved for each strip, so its stored
							// position ends at the last strip's offset.
							this.target.altAnim.setPosition(this.target.altX - this.offset, 
									this.target.altY);
							
							this.target.altAnim.paint(g);
						}else if (this.sides[s] == 1) {
							this.target.altAnim.setPosition(this.target.altX + this.offset, 
									this.target.altY);
							
							this.target.altAnim.paint(g);
						}
					}
				}
				else if (this.target.anim != null)
				{
					if (this.sides[s] == 0) {
						this.target.anim.setPosition(this.target.x - this.offset, 
								this.target.y);
						this.target.anim.paint(g);
					}else if (this.sides[s] == 1) {
						this.target.anim.setPosition(this.target.x + this.offset, 
								this.target.y);
						this.target.anim.paint(g);
					}
				}else if (this.sides[s] == 0) {
					// With no animation, the hero's image is drawn with a bottom-centre anchor.
					g.drawImage(this.target.image, 
							this.target.x - this.offset, this.target.y, 33);
				}else if (this.sides[s] == 1) {
					g.drawImage(this.target.image, 
							this.target.x + this.offset, this.target.y, 33);
				}
			}
			// After a visible strip is drawn, it is hidden whenever the random value from 0 to 100
			// comes out below 16.
			if ((!this.visible[s]) || (MenuRenderer.randomInRange(0, 100) >= 16))
				continue;
			this.visible[s] = false;
		}

		g.setClip(i, j, m, k);
	}

	public final void update() {
		if (this.target != null) {
			// With a width of 40 the limit is 20, so the offset goes 6, 12, 18, 24 and the effect
			// ends on the fourth update.
			this.offset = ((short)(this.offset + 6));
			int i = (short)(this.target.width / 2);
			if (this.offset >= i)
				this.active = false;
		}
	}
}
