/*
 * Each instance is a floating battle number or miss label that is drawn at a point and moved along
 * a fixed diagonal path for a few steps, then becomes inactive. For a negative value that is not a
 * miss, the constructor also records the largest damage and counts the hit in GameState. Callers
 * keep these instances in arrays grown with appendNumber and shrunk with removeAt. openMenu is a
 * separate static helper that switches the scene into the menu screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player {
	/**
	 * Largest damage magnitude seen; damage arrives as negative values, so -35 records 35.
	 */
	static int maxDamage = 0;
	/** Level tested by task condition 14 (Task); which level it holds is still open, nothing sets it yet. */
	static int level;
	private short x;
	private short y;

	// 数字
	private int value;
	private byte type;
	private Image digitImage;
	boolean active;
	
	// 动画
	private byte frame;
	private short duration;
	private byte riseSpeed;
	
	private byte direction;
	private byte[] xOffsets;
	private byte[] yOffsets;

	public Player() {}
	
	public static void openMenu(int kind) {
		// Does nothing while a sub-screen is open. Menu kinds in the list need a party copy and
		// abort when it is null, and a remembered target beyond the party is reset to 0.
		if (Game.ScreenSize.scene.subScreen != null) return;
		byte[] mode;
		if (DrawUtil.contains(mode = new byte[]{1, 2, 3, 4, 5, 6, 7, 9, 11}, kind)) {
			if ((MenuScreen.roles = GameData.copyParty()) == null) return;
			if (MenuScreen.lastTargetRole > MenuScreen.roles.length - 1) MenuScreen.lastTargetRole = 0;
		}
		Game.ScreenSize.scene.releaseResources();
		if (GameConfig.noCache) ImageLoader.clearCache(0);
		if (Game.ScreenSize.scene.menuScreen == null) Game.ScreenSize.scene.menuScreen = new MenuScreen();
		Game.ScreenSize.scene.subState = 1;
		MenuScreen.screenMode = (byte) kind;
		Game.ScreenSize.scene.menuScreen.loadAssets();
	}

	public Player(int d, int gStatus, int kind, int x1, int y1, boolean miss) {
		riseSpeed = 2;
		xOffsets = new byte[]{0, 3, 6, 9, 12, 15, 18};
		yOffsets = new byte[]{0, 6, 12, 18, 24, 28, 32};
		if (!miss) {
			 if (d < 0) {
				// 打斗
					if (-d > maxDamage) maxDamage = -d;
					 // 用于统计总次数
					GameState.damageNumber++;
			}
		}
		value = d;
		type = (byte) kind;
		x = (short) x1;
		y = (short) y1;		
		
			// Type 0 draws the miss image, shifted 11 left and 7 up from the given point.
			if (type == 0) {
				// miss
				x = (short) (x - 11);
				y = (short) (y - 7);
			}
		
		frame = 0;
		// Non-misses drift right and misses drift left, and both rise. Either way duration becomes
		// 7, the length of the offset tables.
		if (miss!=true) {
			this.direction = 1;
		} else {
			this.direction = 2;
		}
		duration = 10;
		if (direction != 0) {
			duration = (short) xOffsets.length;
		}
		if (type == 2) {
			digitImage = ImageLoader.loadImage("/battle/num08.png", 0);
		} else if (type == 1) {
			digitImage = ImageLoader.loadImage("/battle/num07.png", 0);
		} else if (type == 0) {
			digitImage = ImageLoader.loadImage("/battle/miss01.png", 0);
		} else if (type == 3) {
			digitImage = ImageLoader.loadImage("/battle/240btnum05.png", 0);
		}
		active = true;
	}

	public void draw(Graphics g) {
		if (!active) return;
		short x1 = x;
		short y1 = y;
		if (direction == 1) {
			// At frame 3, a non-miss sits 9 right of and 18 above its start.
			x1 = (short) (x + xOffsets[frame]);
			y1 = (short) (y - yOffsets[frame]);
		} else if (direction == 2) {
			x1 = (short) (x - xOffsets[frame]);
			y1 = (short) (y - yOffsets[frame]);
		}
		if (digitImage == null) return;
		if (type != 0) {
			// 图片横向排列12个字符，取单个字符宽度
			int i2 = digitImage.getWidth() / 12;
			// Width of the whole number: an image 120 wide gives cells of 10, so two digits span
			// 20.
			int i3 = MenuRenderer.digitCount(value) * i2;
			int x2 = x1 - (i3) / 2;
			if (value > 0) {
				// Positive values get an extra leading cell from glyph 11, and the whole group is
				// centred on x1.
				x2 = x1 - (i3 + i2) / 2;
				DrawUtil.drawImageFrame(g, digitImage, i2, digitImage.getHeight(), 11, x2, y1, 0x24, 0);
			}
			DrawUtil.drawNumber(g, value, value > 0 ? x2 + i2 : x2, y1,
					digitImage, i2, digitImage.getHeight(), 0x24);
		} else {
			g.drawImage(digitImage, x1, y1, 0x21);
		}
	}

	public void update() {
        if (Game.ScreenSize.frameCount % 2 == 0) {
        	// The frame steps only on even frameCount values, so the 7 steps span about 14 counts
        	// before active turns false.
        	frame++;
        	if (direction == 0) {
        		y = (short) (y - riseSpeed);
        	}
        	if (frame >= duration) {
        		active = false;
        		frame = 0;
        	}
        }
	}

	public static Player[] appendNumber(Player[] floatingText, Player newText) {
		if (floatingText == null) {
			floatingText = new Player[1];
			floatingText[0] = newText;
		} else {
			Player[] result = new Player[floatingText.length + 1];
			System.arraycopy(floatingText, 0, result, 0, floatingText.length);
			floatingText = result;
			floatingText[floatingText.length - 1] = newText;
		}
		return floatingText;
	}

	public static Player[] removeAt(Player[] floatingText, int index) {
	// Removing the only element returns null; the passed array is shifted in place before the
	// shorter copy is made.
	if (floatingText == null || floatingText.length == 1) return null;
	
	for (int i = index; i < floatingText.length - 1; i++) {
		floatingText[i] = floatingText[i + 1];
	}
	
	Player[] result = new Player[floatingText.length - 1];
	System.arraycopy(floatingText, 0, result, 0, floatingText.length - 1);
	floatingText = result;
	
	return floatingText;
}
	
}
