/*
 * Builds the game when the MIDlet starts and switches it between logo, menu and in-game play by
 * writing numeric codes to Game.gameState. The constructor reads the config and key files and the
 * JAD properties, applies any screen-size override, then shows the logo and starts the canvas. The
 * menu, new-game and continue paths each drop the previous screen and clear the image cache before
 * building the next one. The single static music player is shared by every playMusic, pauseMusic
 * and stopMusic call, and it is stopped whenever the app is paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Main
		extends MIDlet {
	public Main() {
		// init the main object
		instance = this;
		// The static instance has to be set before the code below, because showLogo and the
		// property reads go through it.
		display = Display.getDisplay(this);
		canvas = new Game();		
		ImageLoader.init(true);
		ImageLoader.preload("/00");
		
		// load config.txt
		GameConfig.loadConfig("/data/config.txt");
		// The config text is read again here so that single flags can be pulled out directly, on
		// top of what loadConfig has parsed.
		String s = DrawUtil.readText("/data/config.txt");
		GameConfig.useTouchScreen = DrawUtil.readBoolean(s, "useTouchScreen");
		GameData.useThumbRgb = DrawUtil.readBoolean(s, "useThumbRgb");
		GameConfig.noCache = DrawUtil.readBoolean(s, "isClearPool");
		GameData.battleRunTime = DrawUtil.getInt(s, "battleRunTime");
		GameConfig.barPercent = 50;
		// load config.txt end

		// load key.txt
		KeyCodes.load("/data/key.txt");
		// load key.txt end

		GameData.applyRmsCount(GameConfig.rmsCount);
		SmsConfig.loadSmsConfig(); 
		
		String s2;
		// needCopyRight is true only for the value "1"; any other value makes it false, and if the
		// property is absent the current value is left alone.
		if ((s2 = instance.getAppProperty("needCopyRight")) != null) {
			if (s2.equals("1"))
				GameConfig.needCopyRight = true; 
			else
				GameConfig.needCopyRight = false; 
		}
		
		if ((String)(s2 = instance.getAppProperty("nus")) != null) {
			// Only "0" changes unusedFlag2; any other value leaves it as it was.
			if (s2.equals("0"))
				GameConfig.unusedFlag2 = false; 
		}
		
		// The override is applied once and then cleared, and only a positive entry replaces the
		// canvas size, so {0, 320} changes just the height.
		if (GameConfig.screenSize != null) {
			if (GameConfig.screenSize[0] > 0)
				this.canvas.width = GameConfig.screenSize[0];
			if (GameConfig.screenSize[1] > 0)
				this.canvas.height = GameConfig.screenSize[1];
			GameConfig.screenSize = null;
		}

		showLogo();
		canvas.start();
		display.setCurrent(this.canvas);
		
		// This runs after the canvas has started, so the extra offset of 2 only shows up from
		// later draws on.
		if ((GameConfig.model != null) && (GameConfig.model.equals("K1"))) {
			DrawUtil.offset += 2;
		}
	
	}

	public final void showSoundSet() {
		Game.gameState = 1;
	}

	public final void showLogo() {
		if((SmsConfig.logo == null) && (GameConfig.logo == null)){
			if(GameConfig.allowMusic){
			Game.gameState = 1;
			}
			else{
				instance.showMenu();
			}
		}
		else{
			
			this.canvas.logoScreen = new LogoScreen();
			Game.gameState = 2;
		}
	}

	public final void showMenu() {
		Game.gameState = 0;
		this.canvas.logoScreen = null;
		this.canvas.scene = null;
		ImageLoader.clearCache();
		// The garbage collection and short pause give the cache clearing a chance to free memory
		// before the menu loads its images.
		if (GameConfig.moreSleep) {
			try {
				System.gc();
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		this.canvas.mainMenu = new MainMenu();
		this.canvas.mainMenu.start();
		Game.gameState = 3;
	}

	public final void newGame() {
		this.canvas.mainMenu = null;
		Game.gameState = 0;
		stopMusic();
		ImageLoader.clearCache();
		GameData.reset();
		// The scene and GameData.init are built only the first time; later new games reuse the
		// scene after GameData.reset.
		if (Game.ScreenSize.scene == null) {
			Game.ScreenSize.scene = new GameScene();
			GameData.init();
		}
		Task.autoAcceptSpecial();
		this.gameStarted = true;
		this.canvas.scene.start();
		Game.gameState = 5;
	}

	public final void continueGame() {
		Game.gameState = 0;
		stopMusic();
		this.canvas.mainMenu = null;
		MenuScreen.releaseImages();
		ImageLoader.clearCache();
		if (Game.ScreenSize.scene == null) {
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Game.ScreenSize.scene = new GameScene();
			GameData.init();
		}
		this.canvas.scene.start();
		Game.gameState = 5;
	}

	protected final void startApp() {
		if (this.canvas != null) {
			display.setCurrent(this.canvas);
			// wasPaused pairs this method with pauseApp, so the resume step and gameState 7 are
			// applied only once per pause.
			if (wasPaused) {
				wasPaused = false;
				Game.ScreenSize.resume();
				Game.gameState = 7;
			}
			Game.ScreenSize.dialogBox = null;
			this.canvas.paused = false;
		}
	}

	protected final void pauseApp() {
		if (this.canvas != null) {
			if (!wasPaused) {
				wasPaused = true;
				// Saving lastState is skipped when the state is already 7, so a second pause
				// arriving before play goes on does not overwrite the real earlier state.
				if (Game.gameState != 7) {
					Game.lastState = Game.gameState;
				}
				stopMusic();
			}
			this.canvas.paused = true;
		}
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (this.canvas != null) {
			this.canvas.stop();
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		notifyDestroyed();
	}

	public final void playMusic(String name, int loop, int vol) {
		// The player is stopped and released before it is reused, so only one track plays at a
		// time.
		if ((!GameConfig.playMusic) || (name == null) || (name.equals("")))
			return;
		musicName = name;
		String resource = new StringBuffer().append("/music/").append(name)
				.toString();
		if (music == null) {
			music = new SoundPlayer();
		} else {
			music.stop();
			music.release();
		}
		music.play(resource);
		music.setLoop(loop);
		music.setVolume(vol);
		music.start();
		musicLoop = loop;
		// The cast to byte wraps any volume above 127, so 200 is stored as -56.
		GameConfig.barPercent = (byte) vol;
	}

	public final void stopMusic() {
		if (music != null) {
			music.stop();
			music.release();
			// Clearing the field makes the next playMusic create a fresh player, whereas
			// pauseMusic keeps the player so that playMusic() can restart it.
			music = null;
		}
	}

	public final void playMusic() {
		if (music != null) {
			music.start();
		}
	}

	public final void pauseMusic() {
		if (music != null) {
			music.stop();
		}
	}

	public final void stopThread() {
		if (this.canvas != null) {
			this.canvas.stop();
			try {
				// This waits two seconds for the canvas thread to finish, which is much longer
				// than the 200 ms wait in destroyApp.
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	static Main instance;
	static Display display;
	Game canvas;
	boolean gameStarted;
	boolean configLoaded;
	byte musicVolume;

	static SoundPlayer music;
	static String musicName;
	static int musicLoop = -1;
	static boolean wasPaused = false;
	long startTime;
	long pauseTime;
	boolean newGameAllowed, continueFlag; byte saveSlot;
}
