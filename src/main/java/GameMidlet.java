/*
 * Entry point of the game: on first start it shows a MainCanvas start screen, and later builds one
 * FireRescueCanvas engine on demand, either from run() on another thread or from startGame. A
 * synchronized flag makes sure only one engine is created. onEngineExit drops the engine, passes a
 * state byte to the start screen and shows it again. The static instance and display let the other
 * screens reach the midlet and switch screens.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet implements Runnable {

	
	static GameMidlet instance;                 
	static Display display;                     
	private MainCanvas startScreen;            
	private HelpScreen helpScreen;              
	FireRescueCanvas engine;                   
	private volatile boolean engineReady;    
	
	public GameMidlet() {
		instance = this;
		display = Display.getDisplay(this);
	}
	
	public final void startApp() {
		// getCurrent is null only before anything has been shown, so resuming after a pause keeps
		// the current screen instead of building a new start screen.
		if (display.getCurrent() == null)     
			display.setCurrent(startScreen = new MainCanvas());
	}
	
	public final void pauseApp() {
	}
	
	public final void destroyApp(boolean unconditional) {
		if (engine != null) {
			engine.stopThread();
		}
	}
	
	final void showSplash() {
		// This only stops the engine thread before the splash replaces the screen; the midlet
		// itself keeps running.
		destroyApp(false);                  
		display.setCurrent(new LogoSplash(this, 176, 208, 5000));
	}
	
	public final void run() {
		createEngine();
	}
	
	/**
	 * Synchronized together with engineReady so that a call from run() and one from startGame
	 * cannot both build an engine; onEngineExit clears the flag again.
	 */
	private synchronized void createEngine() {
		if (!engineReady) {
			engine = new FireRescueCanvas(this);
			engineReady = true;
		}
	}
	
	final void onEngineExit(byte b) {
		startScreen.setState(b);            
		engine = null;                      
		engineReady = false;
		display.setCurrent(startScreen);    
	}
	
	private void showEngine() {
		display.setCurrent(engine);         
		engine.startThread();
	}
	
	/**
	 * The engine must exist before startLevel runs. If the level is not yet unlocked (inGame
	 * false), the menu canvas is set to item 1, the level-activation prompt, and takes over the
	 * display.
	 */
	final void startGame() {
		createEngine();
		engine.startLevel();
		showEngine();
		if (!engine.inGame) {
			engine.menuCanvas.selectedItem = 1;
			engine.menuCanvas.enterGame();
		}
	}
	
	final void showHelp() {
		if (helpScreen == null)             
			helpScreen = new HelpScreen();
		display.setCurrent(helpScreen);     
	}
	
	/**
	 * Returns null instead of throwing when the resource cannot be read, so callers get a null
	 * image.
	 */
	public static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			System.out.println("image not found:" + path);
		}
		return image;
	}
}
