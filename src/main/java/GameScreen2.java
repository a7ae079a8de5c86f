/*
 * Runs a full-screen MIDP game canvas whose worker thread repaints about every 50 ms, while paint
 * picks the current screen from GameState.state[5] and either draws it here or hands it to a
 * GameScreen method. The constructor fills shared GameState layout values from the display and
 * font, restores volume, vibration and the script name from a 128-byte record (or seeds a fresh
 * one), and starts the loop thread last. keyPressed turns key codes into one-hot flag values
 * through ScriptRunner.setFlag, and each screen polls them with ScriptRunner.checkFlag. Screens
 * switch by writing a new id to state[5] and setting state[8] to 0, so the next screen runs its
 * one-time setup on its first frame. download fetches a URL over HTTP into a byte array.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;

/**
 * 遊戯画面
 */
public final class GameScreen2
extends GameCanvas
implements Runnable {
	/**
	 * Used with loadOrCreate just before helper.loadScript, on boot (screen 0) and on screen 29.
	 */
	private SaveManager loader;
	/**
	 * Loads the script only on screens 0 and 29; the other screens give the renderer its own fresh
	 * ScriptRunner.
	 */
	private ScriptRunner helper = new ScriptRunner();
	private GameScreen renderer;	// renderer helper
	/**
	 * Every shared layout value is set before the loop thread starts, because paint reads them
	 * from its very first frame.
	 */
	public GameScreen2(boolean useAudio) {
		super(false);
		this.loader = new SaveManager();
		// The instance is not kept; only what its constructor does matters here.
		new GameState();
		this.renderer = new GameScreen();

		this.setFullScreenMode(true);
		// state[0]/[1] hold the real screen size, and state[3]/[4] hold the fixed 240x320 layout
		// that screens draw against.
		GameState.state[2] = -GameState.font.getHeight();
		GameState.state[12] = GameState.font.getHeight()+3;
		GameState.state[0] = this.getWidth();
		GameState.state[1] = this.getHeight();
		GameState.state[3] = 240;
		GameState.state[4] = 320;

		// Centres the 240-wide layout horizontally; for example, a 360-wide screen gives
		// (360-240)/2 = 60. Later fills subtract this offset.
		GameState.state[10] = (GameState.state[0]-GameState.state[3])/2;
		GameState.state[11] = 0;
		GameState.state[16] = -1;
		GameState.state[30]=3;	// 標準の音量として「まんなか」を選択
		GameState.state[31]=1;	// バイブON
		GameState.state[33]=-1;
		GameState.state[34]=-1;

		// Record layout: volume at 0, vibration at 4, state[33..35] at 8, 12 and 16, and the
		// script name as UTF-8 at 80 (48 bytes). A null result means there is no record, so a
		// zeroed buffer is used and the defaults above stay in place.
		GameState.saveData = SaveManager.readRecord(128, "renaidata");
		if (GameState.saveData != null) {
		GameState.state[30] = ScriptRunner.readInt(GameState.saveData, 0);
		GameState.state[31] = ScriptRunner.readInt(GameState.saveData, 4);
		GameState.state[33] = ScriptRunner.readInt(GameState.saveData, 8);
		GameState.state[34] = ScriptRunner.readInt(GameState.saveData, 12);
		GameState.state[35] = ScriptRunner.readInt(GameState.saveData, 16);
		GameState.scriptName = ScriptRunner.readUtf8String(GameState.saveData, 80, 48);
		}
		else {
			GameState.saveData = new byte[128];
		}

		// Applies the restored volume before any sound can start.
		ScriptRunner.setVolume(GameState.state[30]);

		// Slot 15 is the shared sprite sheet for clipped drawing; the title screen clears slots
		// 0-14 but keeps this one.
		GameState.images[15] = ScriptRunner.loadImage("iccp");

		// set script
		if (GameState.scriptName == "") {
			// Writes the default script, volume and vibration back at once, so a record exists on
			// the next start.
			GameState.scriptName = "s101_1.pck";
			ScriptRunner.writeInt(GameState.saveData, 0, GameState.state[30]);
			ScriptRunner.writeInt(GameState.saveData, 4, GameState.state[31]);
			ScriptRunner.writeUtf8String(GameState.saveData, 80, GameState.scriptName);
			ScriptRunner.saveToRecordStore(GameState.saveData, 128, "renaidata");
		}

		// Fills all 101 log entries with empty strings, so later reads never meet a null entry.
		for(int i=0; i<101; i++)
			GameState.messageLog[i]=""; 
		// Frame counter that paint increments at the end of every frame; screen 1 sets it to 0 on
		// its first frame.
		GameState.state[17]=-1;

		new Thread(this).start();
	}

	/**
	 * Handles the canvas show event
	 */
	public final void showNotify() {
		// Restarts a player only if one exists; a failure is printed and otherwise ignored.
		try {
			if (GameState.player == null) return;
			GameState.player.start();
		} catch (MediaException me) {
			me.printStackTrace();
		}
	}

	/**
	 * Handles the canvas hide event
	 */
	public final void hideNotify() {
		 try {
			if (GameState.player != null)
				GameState.player.stop();
		} catch (MediaException me) {
			me.printStackTrace();
		}
		// Reapplies the stored volume level after playback stops.
		ScriptRunner.setVolume(GameState.state[30]);
	}

	/**
	 * Main loop
	 */
	public final void run() {
		// repaint only queues a paint, so the loop paces itself. It yields until 50 ms have passed
		// since lastFrame, giving roughly 20 frames per second. Any Throwable is printed and the
		// loop carries on.
		while(true) {
			try {
				repaint();
				System.gc();
				do {
					Thread.yield();
				} while (System.currentTimeMillis() < GameState.lastFrame+50L);
				// Takes the timestamp after the wait, so each period is measured from the end of
				// the previous wait.
				GameState.lastFrame = System.currentTimeMillis();
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * Math.abs makes a negative code hit the same case as its positive value. Up, left, right,
	 * select and down each come from a small code or from the digit keys 2, 4, 6, 5 and 8. Codes 6
	 * and 7 map only to 131072 and 262144. keyMask keeps the last mapped flag, and unmapped keys
	 * still set keyHeld.
	 */
	public final void keyPressed(int key_code) {
		switch(Math.abs(key_code)){
        	case 1:case '2':GameState.keyMask = 4096;ScriptRunner.setFlag(4096, true);break;
        	case 3:case '4':GameState.keyMask = 8192;ScriptRunner.setFlag(8192, true);break;
        	case 4:case '6':GameState.keyMask = 16384;ScriptRunner.setFlag(16384, true);break;
        	case 5:case '5':GameState.keyMask = 65568;ScriptRunner.setFlag(65568, true);break;
        	case 2:case '8':GameState.keyMask = 32768;ScriptRunner.setFlag(32768, true);break;
        	case 6:GameState.keyMask = 131072;ScriptRunner.setFlag(131072, true);break;
        	case 7:GameState.keyMask = 262144;ScriptRunner.setFlag(262144, true);break;
        	default:break;
    	}
    	GameState.keyHeld=true;
	}

	public final void keyReleased(int key_code) {
		// Clears only keyHeld; the flags set on press are left unchanged here.
		GameState.keyHeld=false;
	}

	/**
	 * paint graphics
	 * @param g graphics context
	 */
public final void paint( Graphics g ) {
	g.setFont(GameState.font);

	// state[5] is the screen id and state[8] is the per-screen setup flag, where 0 means this is
	// the screen's first frame.
	switch (GameState.state[5]) {
	case 0: {
		// Boot screen: starts the preloading thread and reads the base bitmap. It then loads the
		// script with a fallback: loadOrCreate(false) first, and if loadScript fails,
		// loadOrCreate(true) and one more try. Screens 6 and 29 repeat this pattern.
		new LoaderThread(this).start();	// 先読みスレッド開始
		GameState.titleImage = ScriptRunner.readResource("bace.bmp");
		this.loader.loadOrCreate(false);
		if(!helper.loadScript()){
			this.loader.loadOrCreate(true);
			helper.loadScript();
		}
		GameState.state[5]=1;GameState.state[8]=0;
	} break;
	
	case 1:{
		GameScreen r = this.renderer;
		
		// The renderer gets a new ScriptRunner on every frame of this screen.
		r.helper = new ScriptRunner();
		if(GameState.state[8]==0){
			GameState.state[8]=1;
			GameState.state[17]=0;
		}
		// Logo timeline: logoFrame 0 and 1 draw the first logo, and 2 to 49 draw the second. At 50
		// (2*25), only black is drawn and logoDone becomes 1. The images load lazily once, and the
		// break leaves paint until the logo finishes.
		if(GameState.logoDone==0){
			if (GameState.logoImages[0] == null) {
				try {
					GameState.logoImages[0] = Image.createImage("/log_0.png");
					GameState.logoImages[1] = Image.createImage("/log_1.png");
				} catch (IOException err) {
					err.printStackTrace();
				}				
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, GameState.state[0], GameState.state[1]);
			switch(GameState.logoFrame){
			case 0:case 1:
				g.drawImage(GameState.logoImages[0], (GameState.state[0]-GameState.logoImages[0].getWidth())/2, (GameState.state[1]-GameState.logoImages[1].getHeight())/2, 0);
				GameState.logoFrame++;
				break;
			case 2*25:
				GameState.logoDone = 1;
				break;
			default:
				g.drawImage(GameState.logoImages[1], (GameState.state[0] - GameState.logoImages[0].getWidth())/2, (GameState.state[1] - GameState.logoImages[1].getHeight())/2, 0);
				GameState.logoFrame++;
				break;
			}
			break;
		}

		if(GameState.logoDone==1){
			// The logo images are not needed after this point, so both references are dropped.
			GameState.logoImages[0]=GameState.logoImages[1]=null;	// ロゴ画像要らない
			// Fade trace by fadeTimer: 0-9 falls from 255 in steps of 25 (timer 4 gives 155),
			// 10-29 is 0, and 30-39 rises from 0 to 225. At 40-49 the background is drawn and the
			// fade falls from 255 to 30; at 50 the title screen begins. The fade value is passed
			// as all three colour levels of the overlay.
			int fade = 0;
			g.setColor(0xFF,0xFF,0xFF);
			r.drawPrimitive(g,0,0,GameState.state[0],GameState.state[1],2);
			
			// decide fade level
			if(GameState.fadeTimer == 0) fade = 255-GameState.fadeTimer*25;
			else if(GameState.fadeTimer < 10) fade = 255 - GameState.fadeTimer*25;			
			else if(GameState.fadeTimer >= 10 && GameState.fadeTimer < 30) fade = 0;
			else if(GameState.fadeTimer < 40) fade = (GameState.fadeTimer-30)*25;
			else if(GameState.fadeTimer < 50) {
				r.drawBackground(g);	// draw background			
				fade = 255 - (GameState.fadeTimer-40)*25;
			}
			else{
				r.drawBackground(g);	// draw background
				// Switches to the title screen. state[25] is zeroed after every handled key or
				// screen change throughout paint.
				GameState.state[5] = 6;GameState.state[8]=0;GameState.state[25]=0;
			}
			if(GameState.fadeTimer < 40 && GameState.state[5] == 1)
			{
				// Draws two clips from the sprite sheet, centred 16 px above and below the middle
				// of the layout, only while the timer is under 40 and this is still screen 1.
				r.drawImageClipped(g,GameState.images[15], GameState.state[3]/2, GameState.state[4]/2-16, 0, 79, 94, 32, true);
				r.drawImageClipped(g,GameState.images[15], GameState.state[3]/2, GameState.state[4]/2+16, 94, 79, 94, 16, true);
			}

			// fade rect
			r.drawPrimitive(-GameState.state[10],-GameState.state[11],GameState.state[0],GameState.state[1],fade,fade,fade,2);

			GameState.fadeTimer++;
		}
	} break;

	// network usage confirmation
	case 2:{		
		// Yes/no prompt: state[19] is 0 for yes and 1 for no. Up and down wrap (0 minus 1 becomes
		// 1). Yes goes to screen 4 with state[6] set to 26; no shuts down.
		GameScreen r = this.renderer;

		if(GameState.state[8]==0){
			GameState.state[8]=1;GameState.state[19]=0;
		}
	
		r.drawBackground(g);
		r.drawShadowedText(g, "\u61c9\u7528\u7a0b\u5f0f\u9700\u4f7f\u7528\u7db2\u8def", GameState.state[3]/2, 40, true, 255, 255, 255, 64, 64, 64);
		r.drawShadowedText(g, "\u4f60\u78ba\u8a8d\u8981\u5141\u8a31\u4f7f\u7528\u55ce\uff1f", GameState.state[3]/2, 60, true, 255, 255, 255, 64, 64, 64);
		r.drawYesNo(g, GameState.state[3]/2, GameState.state[4]/2, GameState.state[19]);
	
		if(GameState.state[8]==1){
			if(ScriptRunner.checkFlag(4096)){
				GameState.state[19]--;if(GameState.state[19]<0)GameState.state[19]=1;
				GameState.state[25] = 0;
			}
			if(ScriptRunner.checkFlag(32768)){
				GameState.state[19]++;if(GameState.state[19]>1)GameState.state[19]=0;
				GameState.state[25] = 0;
			}
			if(ScriptRunner.checkFlag(65568)){
				if(GameState.state[19]==0){GameState.state[5]=4;GameState.state[8]=0;GameState.state[6]=26;}
				else if(GameState.state[19]==1){
					Renai_MIDlet.shutdown();
				}
				GameState.state[25] = 0;
			}
		}
		} break;		

	case 3:{
		GameScreen r = this.renderer;

		// The about image loads on first display and is released when flag 262144 returns to the
		// title screen.
		if (GameState.aboutImage == null) {
			try {
				GameState.aboutImage = Image.createImage("/about.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		r.drawBackground(g);
		g.drawImage(GameState.aboutImage, 0, 0, 0);
		r.drawNameBar(g,-1,1);
		if(ScriptRunner.checkFlag(262144)){
			GameState.aboutImage = null;
			GameState.state[5]=6;GameState.state[8]=0;GameState.state[25] = 0;
		}
	} break;

	// authState 1 shows a progress line and 2 shows authTexts[1]. The screen then switches to the
	// title at once, so this text is on screen for one frame only.
	case 4:{
		GameScreen r = this.renderer;

		r.drawBackground(g);
		if(GameState.authState==1)
			r.drawShadowedText(g, "\u6703\u54e1\u8a8d\u8b49\u4e2d...", GameState.state[3]/2, 120, true, 255, 255, 255, 64, 64, 64);
		else if(GameState.authState==2 && GameState.authTexts!=null){
			g.setColor(64,64,64);
			// The dark-grey copy is drawn one pixel down-right first, then the white copy on top,
			// giving a shadow.
			r.drawWrappedText(g, GameState.authTexts[1], GameState.state[3]/2+1, 101, 200, true);		
			g.setColor(255,255,255);
			r.drawWrappedText(g, GameState.authTexts[1], GameState.state[3]/2, 100, 200, true);
		}

		GameState.state[5]=6;GameState.state[8]=0;GameState.state[25] = 0;
	} break;

	//タイトル画面
	case 6: {
		GameScreen r = this.renderer;

		r.helper = new ScriptRunner();
		r.loader = new SaveManager();
		if(GameState.state[8]==0){
			// The screen id is captured before the images load, then compared after them to choose
			// the starting phase.
			int prevScreen = GameState.state[5];
			ScriptRunner.stopMusic();
			GameState.state[16] = -1;
			// Frees image slots 0-14 and keeps slot 15, the sprite sheet.
			for(int i=0; i<16; i++) {
				if(GameState.images[i] != null && i != 15)
					GameState.images[i] = null;
			}
			try {
				// Slots 0-2 are title art, slot 3 holds the unselected menu rows and slot 4 the
				// selected ones, each as four stacked strips. A load failure is printed, and a
				// missing slot 0-2 image is skipped by the null checks below.
				r.helper.loadSlotImage("9999", 0);
				r.helper.loadSlotImage("10003", 1);
				r.helper.loadSlotImage("10004", 2);
				r.helper.loadSlotImage("10005", 3);
				r.helper.loadSlotImage("10006", 4);
			} catch (Throwable err) {
				err.printStackTrace();
			}
			// a changed screen id selects the text menu (phase 5)
			GameState.sceneChanged = false;
			if(prevScreen != GameState.state[5])
				GameState.sceneChanged = true;
			GameState.state[5]=6;
			GameState.state[8]=1;GameState.state[19]=0;
			GameState.state[24]=0;
			GameState.eventIndex = 0;
			GameState.logCount = 0;
			GameState.phase = 1;
			if(GameState.sceneChanged)
				GameState.phase=5;
			GameState.subState = 0;
		}
	
		r.drawBackground(g);
		r.drawNameBar(g,0,2);
		if(GameState.phase == 1){
			if(GameState.images[0]!=null)
				r.drawImage(g,GameState.images[0],88,0,false);
			if(GameState.images[1] != null){
				r.drawImage(g, GameState.images[1], 2, 66, false);				
			}
			if(GameState.images[2] != null){
				r.drawImage(g, GameState.images[2], 21, 143, false);				
			}
		
			// Phase 1 waits for select, then starts the slide-out with the timer at 0.
			if(ScriptRunner.checkFlag(65568)){
				GameState.phase=2;
				GameState.phaseTimer=0;
				r.drawNameBar(g,0,2);
				GameState.state[25] = 0;
			}
		}
		else if(GameState.phase == 2 || GameState.phase == 3 || GameState.phase == 4){
			if(GameState.images[0]!=null)
				r.drawImage(g,GameState.images[0],88,0,false);
			// Phase 2 moves both pieces left by timer squared for 10 frames; timer 3 gives 9 px.
			// At 10, phase 3 starts with the timer at 10.
			if(GameState.phaseTimer < 10 && GameState.phase == 2){
				//slide out
				if(GameState.images[1]!=null)
					r.drawImage(g,GameState.images[1], 2-GameState.phaseTimer*GameState.phaseTimer, 66, false);
				if(GameState.images[2]!=null)
					r.drawImage(g,GameState.images[2], 21-GameState.phaseTimer*GameState.phaseTimer, 143, false);
				GameState.phaseTimer++;
			}
			else if(GameState.phaseTimer < 20 && GameState.phase == 3) {
				// Phase 3 counts the timer from 10 down to 0. Row i starts at -((1+i)*t)^2, so row
				// 3 at t=10 sits 1600 px left and the lower rows arrive last. At 0, phase 4
				// begins.
				for(int i=0; i<4; i++) {
					// Each row is a quarter of the strip height. Unselected rows are clipped at
					// i*28 and drawn at 42+i*40; the selected row is clipped at i*36 and drawn 4
					// px higher.
					if(GameState.state[19] != i)
						r.drawImageClipped(g,GameState.images[3], 0-(GameState.phaseTimer+i*GameState.phaseTimer)*(GameState.phaseTimer+i*GameState.phaseTimer), 42+i*40, 0, i*28, GameState.images[3].getWidth(), GameState.images[3].getHeight()/4, false);
				}
				for(int i=0; i<4; i++) {
					if(GameState.state[19] == i)
						r.drawImageClipped(g,GameState.images[4], 0-(GameState.phaseTimer+i*GameState.phaseTimer)*(GameState.phaseTimer+i*GameState.phaseTimer), 38+i*40, 0, i*36, GameState.images[4].getWidth(), GameState.images[4].getHeight()/4, false);
				}
				GameState.phaseTimer--;
				if(GameState.phaseTimer <= 0){GameState.phaseTimer=0;GameState.phase=4;}
			}
			else if(GameState.phase == 4) {
				for(int i=0; i<4; i++)
					if(GameState.state[19] != i)
						r.drawImageClipped(g,GameState.images[3],0, 42+i*40, 0, i*28, GameState.images[3].getWidth(), GameState.images[3].getHeight()/4, false);
				// In phase 4, only the selected row slides, by timer squared. Moving the selection
				// sets the timer to 5, so the row glides in from 25 px left.
				r.drawImageClipped(g,GameState.images[4],0-(GameState.phaseTimer)*(GameState.phaseTimer), 38+40*GameState.state[19], 0, 36*GameState.state[19], GameState.images[4].getWidth(), GameState.images[4].getHeight()/4, false);
				GameState.phaseTimer--;
				if(GameState.phaseTimer <= 0){
					GameState.phaseTimer=0;
				}			
			}
			if(GameState.phase==2 && GameState.phaseTimer >= 10) {
				GameState.phaseTimer = 10;
				GameState.phase = 3;
			}
		}
		
		// Phase 5 is a text menu. The selected option uses 0xFF text with a 0x40 shadow and the
		// others use 0x80 with a black shadow. Rows are spaced font height plus 5 apart.
		if(GameState.phase == 5) {
			r.drawImage(g,GameState.images[0],0,0,false);
			// draw 4 options
			r.drawShadowedText(g,"\u958b\u65b0\u904a\u6232",GameState.state[3]/2,160,true,(GameState.state[19]==0) ? 0xFF : 0x80,(GameState.state[19]==0) ? 0xFF : 0x80,(GameState.state[19]==0) ? 0xFF : 0x80,(GameState.state[19]==0) ? 0x40 : 0x0,(GameState.state[19]==0) ? 0x40 : 0x0,(GameState.state[19]==0) ? 0x40 : 0x0);
			r.drawShadowedText(g,"\u7e7c\u7e8c\u904a\u6232",GameState.state[3]/2,160+(GameState.font.getHeight()+5),true,(GameState.state[19]==1) ? 0xFF : 0x80,(GameState.state[19]==1) ? 0xFF : 0x80,(GameState.state[19]==1) ? 0xFF : 0x80,(GameState.state[19]==1) ? 0x40 : 0x0,(GameState.state[19]==1) ? 0x40 : 0x0,(GameState.state[19]==1) ? 0x40 : 0x0);
			r.drawShadowedText(g,"\u5929\u904a\u904a\u6232",GameState.state[3]/2,160+(GameState.font.getHeight()+5)*2,true,(GameState.state[19]==2) ? 0xFF : 0x80,(GameState.state[19]==2) ? 0xFF : 0x80,(GameState.state[19]==2) ? 0xFF : 0x80,(GameState.state[19]==2) ? 0x40 : 0x0,(GameState.state[19]==2) ? 0x40 : 0x0,(GameState.state[19]==2) ? 0x40 : 0x0);
			r.drawShadowedText(g,"\u95dc\u3000\u3000\u65bc",GameState.state[3]/2,160+(GameState.font.getHeight()+5)*3,true,(GameState.state[19]==3) ? 0xFF : 0x80,(GameState.state[19]==3) ? 0xFF : 0x80,(GameState.state[19]==3) ? 0xFF : 0x80,(GameState.state[19]==3) ? 0x40 : 0x0,(GameState.state[19]==3) ? 0x40 : 0x0,(GameState.state[19]==3) ? 0x40 : 0x0);
		}
		
		// Input is read only once the menu is visible (phase 4 or 5) and setup has run.
		if((GameState.phase == 4 || GameState.phase == 5) && GameState.state[8] == 1)
		{
			if(ScriptRunner.checkFlag(4096)){
				GameState.state[19]--;
				if(GameState.state[19]<0)
					GameState.state[19]=3;
				if(GameState.phase==4) GameState.phaseTimer = 5;
				GameState.state[25] = 0;
			}
			if(ScriptRunner.checkFlag(32768)){
				GameState.state[19]++;if(GameState.state[19]>3)GameState.state[19]=0;
				if(GameState.phase==4) GameState.phaseTimer = 5;
				GameState.state[25] = 0;
			}
			if(ScriptRunner.checkFlag(65568)){				
				// New game: clears state, loads the default script with the usual fallback, goes
				// to the game field (13) and resets game state.
				if(GameState.state[19]==0){//new
					r.helper.clearState();
					GameState.scriptName = "s101_1.pck";
					r.loader.loadOrCreate(false);
					if(!r.helper.loadScript()){
						r.loader.loadOrCreate(true);
						r.helper.loadScript();
					}
					GameState.state[5]=13;GameState.state[8]=0;
					r.helper.resetGameState();
				}
				else if(GameState.state[19]==1){//con
					// Continue acts only when loadGame(true) returns true. It then goes to screen
					// 22 with state[6] holding this screen's id.
					if(r.helper.loadGame(true)) {
						r.loader.loadOrCreate(false);
						if(!r.helper.loadScript()){
							r.loader.loadOrCreate(true);
							r.helper.loadScript();
						}
						GameState.state[6]=GameState.state[5];GameState.state[8]=0;
						GameState.state[5]=22;
					}
				}
				else if(GameState.state[19]==2){
					Renai_MIDlet.openUrl("http://portal.example");		
				}
				else if(GameState.state[19]==3){
					// Opens the about screen.
					GameState.state[5]=3;GameState.state[8]=0;
				}
				GameState.state[25] = 0;
			}
		}
		// Flag 131072 opens settings from any phase. The selection is saved in state[20] and the
		// return screen in state[7], and screen 20 restores both on exit.
		if(ScriptRunner.checkFlag(131072)){
			GameState.state[20]= GameState.state[19];
			GameState.state[7]=GameState.state[5];GameState.state[5]=20;GameState.state[8]=0;GameState.state[25] = 0;
		}
		if(ScriptRunner.checkFlag(262144)){
			Renai_MIDlet.shutdown();
		}
	} break;

	case 9:{
		this.renderer.drawQuitConfirm(g);
	} break;
	case 10:{
		this.renderer.drawSubmitScene(g);
	} break;
	case 11:{
		this.renderer.drawRecordConfirm(g);
	} break;
	case 12:{
		this.renderer.drawErrorScene(g);
	} break;
	case 13:{
		this.renderer.drawGameField(g);
	} break;
	case 14:{
		this.renderer.drawSaveScene(g);
	} break;
	case 15:{
		this.renderer.drawDownloadScene(g);
	} break;
	case 16:{
		this.renderer.drawScenarioSelect(g);
	} break;
	case 17:{
		// Unlike the other delegated screens, this one is given no graphics context.
		this.renderer.initGame();
	} break;
	case 19:{
		this.renderer.drawEpisodeSelect(g);
	} break;

	// settings menu
	case 20:{
		// Settings rows: 0 opens the event history, 1 sets volume (0-5) and 2 toggles vibration.
		// vol_sel is indexed by state[30], so a volume of 3 shows ")))  ".
		GameScreen r = this.renderer;

		r.helper = new ScriptRunner();
		String[] vol_sel = {"\u95dc   ", ")    ", "))   ", ")))  ", ")))) ", "))))) "};
		
		r.drawBackground(g);
	
		// Fifteen 16-px tiles span the 240-px header.
		for (int i=0; i<15; i++){
			r.drawImageClipped(g,GameState.images[15],i*16,0,144,0,16,28,false);		
		}

		r.drawSlider(g,1,4,100,-1, GameState.state[19]==0);
		r.drawSlider(g,1,4,130,-1, GameState.state[19]==1);
		r.drawSlider(g,1,4,160,-1, GameState.state[19]==2);

		r.drawImageClipped(g,GameState.images[15],16,76,92,28,94,8,false);
		r.drawImageClipped(g,GameState.images[15],110,76,92,36,94,8,false);
		r.drawImageClipped(g,GameState.images[15],204,76,92,44,20,8,false);

		r.drawShadowedText(g, "\u904a\u6232\u9078\u55ae", GameState.state[3]/2, 1, true, 255, 255, 255, 0, 0, 0);//設定値
		g.setColor(0x0,0x0,0x0);
		r.drawText(g, "\u67e5\u770b\u4e8b\u4ef6  ", 120, 103, true);//履歴確認
		r.drawText(g, "音量 "+vol_sel[GameState.state[30]], 120, 133, true);//音量
		if (GameState.state[31] == 1) r.drawText(g, "\u9707\u52d5 \u958b   ", 120, 163, true);//振動ON
		else r.drawText(g, "\u9707\u52d5 \u95dc   ", 120, 163, true);//振動OFF
	
		r.drawNameBar(g,-1,3);
	
		// The first frame only resets the selection, so input is handled from the next frame
		// onward.
		if(GameState.state[8]==0){//初期化済フラグ最初は0
			GameState.state[8]=1;GameState.state[19]=0;
		}
		else if(GameState.state[8]==1){
			if(ScriptRunner.checkFlag(4096)){
				GameState.state[19]--;
				if(GameState.state[19]<0)
					GameState.state[19]=2;
				GameState.state[25] = 0;
			}
			if(ScriptRunner.checkFlag(32768)){
				GameState.state[19]++;
				if(GameState.state[19]>2)
					GameState.state[19]=0;
				GameState.state[25] = 0;
			}
			// Right raises volume with a wrap from 5 to 0. On row 2 it toggles vibration, since
			// 1+1 becomes 2%2 = 0; switching on vibrates with 5 as feedback.
			if(ScriptRunner.checkFlag(16384)){
				if(GameState.state[19]==1){
					GameState.state[30]++;
					if(GameState.state[30]>5)GameState.state[30]=0;
					ScriptRunner.setVolume(GameState.state[30]);
				}
				if(GameState.state[19]==2){
					GameState.state[31]++;GameState.state[31]=GameState.state[31]%2;
					if(GameState.state[31] == 1)
						ScriptRunner.vibrate(true, 5);
					else if(GameState.state[31] == 0)
						ScriptRunner.vibrate(false, 0);
				}
				GameState.state[25] = 0;
			}			
			// Left lowers volume with a wrap from 0 to 5. On the vibration row it toggles exactly
			// as right does.
			if(ScriptRunner.checkFlag(8192)){
				if(GameState.state[19]==1){
					GameState.state[30]--;
					if(GameState.state[30]<0)GameState.state[30]=5;
					ScriptRunner.setVolume(GameState.state[30]);
				}
				if(GameState.state[19]==2){
					GameState.state[31]++;GameState.state[31]=GameState.state[31]%2;
					if(GameState.state[31] == 1)
						ScriptRunner.vibrate(true, 5);
					else if(GameState.state[31] == 0)
						ScriptRunner.vibrate(false, 0);
				}
				GameState.state[25] = 0;
			}			
			if(ScriptRunner.checkFlag(65568)){
				// Opens the history at the newest entry, logCount-1, scrolled to the top.
				if(GameState.state[19]==0){GameState.state[5]=21;GameState.eventIndex = GameState.logCount-1;GameState.eventScroll = 0;GameState.state[8]=0;}
				else if(GameState.state[19]==1){
					GameState.state[30]++;
					if(GameState.state[30]>5)GameState.state[30]=0;
					ScriptRunner.setVolume(GameState.state[30]);
				}
				else if(GameState.state[19]==2){
					GameState.state[31]++;GameState.state[31]=GameState.state[31]%2;
					if(GameState.state[31] == 1)
						ScriptRunner.vibrate(true, 5);
					else if(GameState.state[31] == 0)
						ScriptRunner.vibrate(false, 0);
				}
				GameState.state[25] = 0;
			}
			// On back, restores the saved screen and selection. It writes volume, vibration and
			// the script name at offsets 0, 4 and 80, and stores the whole 128-byte buffer.
			if (ScriptRunner.checkFlag(262144)) {
				GameState.state[5] = GameState.state[7];
				GameState.state[19] = GameState.state[20];
				GameState.state[8] = 0;

				ScriptRunner.writeInt(GameState.saveData, 0, GameState.state[30]);
				ScriptRunner.writeInt(GameState.saveData, 4, GameState.state[31]);
				ScriptRunner.writeUtf8String(GameState.saveData, 80, GameState.scriptName);
				ScriptRunner.saveToRecordStore(GameState.saveData, 128, "renaidata");
				GameState.state[25] = 0;
			}
		}
	} break;

	case 21: {
		this.renderer.drawEventHistory(g);
	} break;
	case 22: {
		this.renderer.drawContinueScene(g);
	} break;
	case 24:{
		this.renderer.drawFetchScene(g);
	} break;
	case 25:{
		this.renderer.drawResultScene(g);
	} break;
	case 26:{
		Renai_MIDlet.shutdown();
	} break;
	case 27:{
		// Error screen: blanks a 240x256 area, shows a message with errorCode appended, and shuts
		// down on flag 65536.
		GameScreen r = this.renderer;

		r.helper = new ScriptRunner();
		g.setColor(0,0,0);
		r.drawPrimitive(g,0,0,240,256,2);
		g.setColor(255,255,255);
		r.drawWrappedText(g, "\u767c\u751f\u932f\u8aa4\u3002("+GameState.errorCode+")", 10, 10, 200, false);
		if(ScriptRunner.checkFlag(65536)){
			Renai_MIDlet.shutdown();
		}
	} break;
	case 28:{
		this.renderer.drawCharGrid(g);
	} break;
	case 29:{
		{
			// Same script load with fallback as boot, then goes straight to the game field.
			this.loader.loadOrCreate(false);
			if(!helper.loadScript()){
				this.loader.loadOrCreate(true);
				helper.loadScript();
			}
			GameState.state[5]=13;GameState.state[8]=0;
			helper.resetGameState();
		}
	} break;
	default:break;
	}
	
	g.setColor(0x0,0x0,0x0);
	// Runs after every screen and blanks everything below the 320-px layout. On a 240x400 screen
	// it fills the bottom 80 px.
	GameScreen.drawPrimitive(g, 0-GameState.state[10], 0-GameState.state[11]+GameState.state[4], GameState.state[0], GameState.state[1] - GameState.state[4], 2);
	GameState.state[17]++;
	// A countdown above 1 drops by one each frame; at 1 it stops vibration and becomes 0. A
	// countdown of N therefore stops after N-1 frames, about 50 ms each.
	if (GameState.vibrateCountdown == 1) { ScriptRunner.vibrate(false, 0); GameState.vibrateCountdown = 0; }
	else if(GameState.vibrateCountdown > 0) GameState.vibrateCountdown--;
}

/**
 * 通信行う
 * @param url URL
 * @return 受信データ、失敗時はnull
 */
public static byte[] download(String url) {

        // Returns the full response body, or null on any failure.
        HttpConnection c = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        // The 10 KB read buffer is reused; the body itself has no size limit and accumulates in
        // the output stream.
        byte[] input_byte = new byte[10 * 1024];

        try {
	            c = (HttpConnection)Connector.open(url,Connector.READ,true); 
	            c.setRequestMethod(HttpConnection.GET);
	             // In debug mode (state[22] is 1), records the reported length, which
	             // HttpConnection gives as -1 when unknown.
	             if(GameState.state[22]==1)GameState.debugText="length:"+(int)(c.getLength());

	            is = c.openInputStream();
	            baos = new ByteArrayOutputStream();
	            int bytes_read;
	            // Reads until the stream reports end of data with a negative count.
	            while ((bytes_read = is.read(input_byte)) >= 0){
	              baos.write(input_byte, 0, bytes_read);               
	            }
	            // Closing a ByteArrayOutputStream keeps its contents, so toByteArray below still
	            // returns the data.
	            baos.close();
	            if(is!=null) is.close();
	            if(c!=null) c.close();
        } catch (Throwable e) {
        	// The failure path closes what was opened, records how many bytes had arrived in
        	// debugText, and returns null.
        	e.printStackTrace();
	            try {
	              if(is!=null) is.close();
	              if(c!=null) c.close();
	              if(baos!=null) baos.close();
	            } catch (Throwable err) {
	            	err.printStackTrace();
	            }
	            GameState.debugText=""+(baos!=null ? baos.toByteArray().length : 0);
	            return null;
        }
        return baos.toByteArray();
}
}
