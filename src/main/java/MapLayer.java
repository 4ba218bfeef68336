/*
 * Wraps an AnimationPlayer as a map sprite, taking its width and height from the animation's
 * bounds and drawing it with the animation advanced every other frame. Shared static tables
 * outlive any one layer: warpPoints stores a saved position per layer id as id, x, y rows, and
 * switchIds holds a list of ids. save and load write and read both tables in the same order. The
 * cached arrays are only reset here, through clearCaches.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

// 地图图层
// 显示地图背景
public final class MapLayer extends Sprite {
	static short[][] warpPoints = null;
	static short[] switchIds = null;
	static short[] cachedTiles = null;
	static short[] cachedCells = null;
	static byte[] cachedFlags = null;
	static short[][] cachedRows = null;
	static byte[][] cachedBytes = null;
	static short[] cachedShorts = null;
	static byte[] cachedAttrs = null;
	byte layerType;
	byte[] tileData;
	short shiftX;
	byte phase;

	// 私有成员
	private short[] mapInfo = null;

	Sprite subLayer;

	// 构造函数
	public MapLayer(AnimationPlayer index) {
		animator = index;
		scale = 1;
		if (animator != null) mapInfo = animator.getBounds();
		// Bounds entries 2 and 3 are the width and height; without bounds, the size fields keep
		// their defaults.
		if (mapInfo != null) {
			width = mapInfo[2];
			height = mapInfo[3];
		}
	}

	// 取动画碰撞盒
	public final short[] getRow(int index) {
		if (animator != null) return animator.getHitBoxes(0, index);
		return null;
	}

	// 获取当前地图的信息
	public final short[] getMapInfo() {
		return mapInfo;
	}

	// 绘制图块
	public final void drawLayer(Graphics g) {
		if (!visible) return;
		if (animator != null) {
			animator.paint(g);
			// 每两帧推进一次动画
			if (Game.ScreenSize.frameCount % 2 == 0) animator.nextFrame(true);
		}
	}

	// 显示碰撞区域
	public final void drawOverlay(Graphics g) {
		if (animator != null) animator.paintBoxes(g);
	}
	
	public static void clearCaches() {
		cachedShorts = null;
		cachedCells = null;
		cachedTiles = null;
		cachedFlags = null;
		cachedRows = null;
		cachedBytes = null;
		cachedAttrs = null;
	}
	
	public final void setPosition(int posx, int posy) {
		x = (short) posx;
		y = (short) posy;
		if (animator != null) animator.setPosition(x,y);
	}
	
	public final short[] getWarpPosition() {
		if (warpPoints != null)
			for (int i = 0; i < warpPoints.length; i++) {
				// A match returns a fresh two-element copy of the stored x and y; when this
				// layer's id has no row, the method returns null.
				if (id == warpPoints[i][0])
					return new short[] { warpPoints[i][1], warpPoints[i][2] };
			}
		return null;
	}
	
	public static void updateWarp(MapLayer layer) {
		if (layer == null) return;
		// Captures the layer's id and current position. An existing row for that id is overwritten
		// in place; otherwise the triple is appended.
		short[] lastId = new short[] {layer.id, layer.x, layer.y};
		if (warpPoints != null) {
			boolean lastPortal = false;
			for (int i = 0; i < warpPoints.length; i++) {
				if (lastId[0] == warpPoints[i][0]) {
					warpPoints[i][1] = lastId[1];
					warpPoints[i][2] = lastId[2];
					lastPortal = true;
					break;
				}
			}
			if(!lastPortal) {
				warpPoints = DrawUtil.append(warpPoints, lastId);
			}
		}
		else {
			warpPoints = DrawUtil.append(warpPoints, lastId);
		}
	}
	
	public static void save(DataOutputStream out) {
		try {
			// The format is a short row count, the three shorts of each row, then a short id count
			// and each id; a null table writes a count of zero.
			int j = warpPoints != null ? warpPoints.length : 0;
			out.writeShort(j);
			if (j > 0) {
				for (short k = 0; k < j; k++) {
					for (byte l = 0; l < warpPoints[k].length; l++) {
						out.writeShort(warpPoints[k][l]);
					}
				}
			}
			int k = switchIds != null ? switchIds.length : 0;
			out.writeShort(k);
			if (k > 0) {
				for (short l = 0; l < k; l++) {
					out.writeShort(switchIds[l]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void load(DataInputStream in) {
		try {
			short len1;
			// A count of zero leaves the array empty.
			warpPoints = null;
			// warpPoints is set to null first, so a count of zero or less leaves it null rather
			// than keeping earlier rows.
			if ((len1 = in.readShort()) > 0) {
				// Each row is read as exactly three shorts, matching the id, x, y triples that
				// updateWarp stores.
				warpPoints = new short[len1][3];
				for (int i = 0; i < len1; i++) {
					for (byte j = 0; j < warpPoints[i].length; j++) {
						warpPoints[i][j] = in.readShort();
					}
				}
			}
			short len2;
			switchIds = null;
			if ((len2 = in.readShort()) > 0) {
				switchIds = new short[len2];
				for (short i = 0; i < len2; i++) {
					switchIds[i] = in.readShort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
