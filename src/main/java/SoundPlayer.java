/*
 * Plays one looping audio resource at a time through the MIDP media API. play drops any previous
 * player, loads the bytes, picks the content type from the file extension, then realizes and
 * prefetches the player with endless looping. start must still be called before anything is heard.
 * Volume and loop count apply only to the current player.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 声音
public final class SoundPlayer {
	private Player player;
	private VolumeControl volumeControl;
	private byte volume = 100;
	public String currentFile; // 当前播放的资源名称
	
	public final void play(String file) {
		try {
			// 终止上一次播放
			if (player != null) {
				stop();
				release();
			}
			// 开始播放
			byte[] data;
			// Bytes come from the cache group when music caching is on; a null result ends play
			// before currentFile changes.
			if (GameConfig.cacheMusic) data = ImageLoader.loadBytes(file, GameConfig.cacheMusicGroup);
			else data = DrawUtil.readBytes(file);
			if (data == null) return;
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			currentFile = file;
			if (file.toLowerCase().endsWith(".mid")) player = Manager.createPlayer(stream, "audio/midi");
			else if (file.toLowerCase().endsWith(".wav")) player = Manager.createPlayer(stream, "audio/x-wav");
			else if (file.toLowerCase().endsWith(".amr")) player = Manager.createPlayer(stream, "audio/amr");
			player.realize();
			player.setLoopCount(-1); // -1: 无限循环
			player.prefetch();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	// 循环
	public final void setLoop(int count) {
		if (player != null) {
			player.setLoopCount(count);
		}
	}
	
	// 音量
	public final void setVolume(int level) {
		volume = (byte) level;
		if (player != null) {
			// The control is looked up on each call, so a new player gets the stored volume only
			// when setVolume runs after play.
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		}
		if (volumeControl != null) {
			volumeControl.setLevel(volume);
		}
	}
	
	public final void start() {
		if (player != null) try {
			player.start();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
	
	public final void stop() {
		if (player != null) try {
			player.stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
	
	// 回收资源
	public final void release() {
		if (player != null) {
			player.deallocate();
			// The player is closed unless notUseMusicClose is set; it is dropped either way, so
			// the next play builds a new one.
			if (!GameConfig.notUseMusicClose) player.close();
			player = null;
		}
		// After the player is freed, a garbage collection is requested and the thread pauses for
		// 20 ms.
		System.gc();
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
	}
}
