import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 描画 (renderer): draws on the 240x320 virtual screen placed at (state[10], state[11])
 */
public final class GameScreen {
	public ScriptRunner helper;
	public SaveManager loader;
	/**
	 * The instance drawPrimitive draws on this, so a static drawPrimitive call (drawBackground
	 * makes one) must come first in each paint.
	 */
	private static Graphics current;	// the Graphics of the current paint
	// soft key labels: settings, back, exit, ok
	private static final String[] BAR_LABELS = {"\u8a2d\u5b9a", "\u8fd4\u56de", "\u96e2\u958b", "\u78ba\u5b9a"};
	private static final int[] WEATHER = {0xFFFFFF, 0xFFB0C8, 0xC06020};	// snow, petals, leaves
	/**
	 * Pairs with KEY_DIGITS by index: 4096 up, 8192 left, 16384 right, 32768 down, 65568 fire.
	 */
	private static final int[] KEY_BITS = {4096, 8192, 16384, 32768, 65568};
	private static final int[] KEY_DIGITS = {2, 4, 6, 8, 5};

	/**
	 * a rectangle in the current colour; mode 2 fills
	 */
	public static void drawPrimitive(Graphics g, int x, int y, int w, int h, int mode) {
		current = g;
		if (mode == 2)
			g.fillRect(x+GameState.state[10], y+GameState.state[11], w, h);
		else
			g.drawRect(x+GameState.state[10], y+GameState.state[11], w, h);
	}

	/**
	 * colour (r,g,b) over the area, on the Graphics of the current paint: 0 normal, 1 blend, 2 add, 3 sub.
	 * With no read-back, add and sub lay the colour (or its complement) at the alpha of its strongest part
	 */
	public void drawPrimitive(int x, int y, int w, int h, int r, int g, int b, int mode) {
		// Example, mode 2 with (100, 50, 0): a = 100, c = (255, 127, 0) at alpha 100. Mode 3 with
		// (192, 192, 192): c = black at alpha 192, which darkens.
		int a = Math.max(r, Math.max(g, b));
		int c = (r<<16)|(g<<8)|b;
		if (mode == 0) a = 255;
		else if (mode == 1) a = 128;
		else if (mode == 2 && a > 0) c = ((r*255/a)<<16)|((g*255/a)<<8)|(b*255/a);
		else if (a > 0) c = ((255-r*255/a)<<16)|((255-g*255/a)<<8)|(255-b*255/a);
		// A zero alpha or an empty width draws nothing. h <= 0 draws no rows.
		if (a == 0 || w <= 0) return;
		int[] row = new int[w];
		for (int i=0; i<w; i++)
			row[i] = (a<<24)|c;
		// A single one-pixel row is drawn h times, so only w ints are held.
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int i=0; i<h; i++)
			current.drawImage(line, x+GameState.state[10], y+GameState.state[11]+i, Graphics.TOP|Graphics.LEFT);
	}

	public void drawBackground(Graphics g) {
		g.setColor(0x000000);
		drawPrimitive(g, 0, 0, GameState.state[3], GameState.state[4], 2);
	}

	public void drawImage(Graphics g, Image img, int x, int y, boolean centred) {
		if (img == null) return;
		g.drawImage(img, x+GameState.state[10], y+GameState.state[11], centred ? Graphics.TOP|Graphics.HCENTER : Graphics.TOP|Graphics.LEFT);
	}

	public void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, boolean centred) {
		if (img == null) return;
		g.drawRegion(img, srcX, srcY, w, h, 0, x+GameState.state[10], y+GameState.state[11], centred ? Graphics.TOP|Graphics.HCENTER : Graphics.TOP|Graphics.LEFT);
	}

	public void drawText(Graphics g, String s, int x, int y, boolean centred) {
		g.drawString(s, x+GameState.state[10], y+GameState.state[11], centred ? Graphics.TOP|Graphics.HCENTER : Graphics.TOP|Graphics.LEFT);
	}

	public void drawShadowedText(Graphics g, String s, int x, int y, boolean centred, int r, int gr, int b, int sr, int sg, int sb) {
		g.setColor(sr, sg, sb);
		drawText(g, s, x+1, y+1, centred);
		g.setColor(r, gr, b);
		drawText(g, s, x, y, centred);
	}

	/**
	 * text broken to width, at "\n" and at a line end; one line each state[12]. Returns the y below it
	 */
	public int drawWrappedText(Graphics g, String s, int x, int y, int width, boolean centred) {
		StringBuffer line = new StringBuffer();
		// Runs to s.length() inclusive so the last line is drawn. At that index br short-circuits
		// before charAt.
		for (int i=0; i<=s.length(); i++) {
			// The break is the two characters backslash and n. The i++ below skips the second one.
			boolean br = i == s.length() || s.startsWith("\\n", i);
			if (br || GameState.font.stringWidth(line.toString())+GameState.font.charWidth(s.charAt(i)) > width) {
				drawText(g, line.toString(), x, y, centred);
				line.setLength(0);
				// Each drawn line moves y by state[12], so two lines return y + 2*state[12].
				y += GameState.state[12];
			}
			if (br) i++;
			else line.append(s.charAt(i));
		}
		return y;
	}

	/**
	 * yes (0) over no (1) at (x, y), the selected one lit
	 */
	public void drawYesNo(Graphics g, int x, int y, int selected) {
		// The selected item is drawn at 255, the other dimmed to 128.
		int yes = selected==0 ? 255 : 128, no = selected==1 ? 255 : 128;
		drawShadowedText(g, "\u662f", x, y, true, yes, yes, yes, 64, 64, 64);
		drawShadowedText(g, "\u5426", x, y+GameState.state[12]+4, true, no, no, no, 64, 64, 64);
	}

	/**
	 * the soft key labels at the bottom, -1 for none
	 */
	public void drawNameBar(Graphics g, int left, int right) {
		int h = GameState.font.getHeight()+2;
		g.setColor(0x202020);
		drawPrimitive(g, 0, GameState.state[4]-h, GameState.state[3], h, 2);
		g.setColor(0xFFFFFF);
		if (left >= 0)
			drawText(g, BAR_LABELS[left], 2, GameState.state[4]-h+1, false);
		if (right >= 0)
			g.drawString(BAR_LABELS[right], GameState.state[3]-2+GameState.state[10], GameState.state[4]-h+1+GameState.state[11], Graphics.TOP|Graphics.RIGHT);
	}

	/**
	 * a settings row at y, lit when selected
	 */
	public void drawSlider(Graphics g, int kind, int x, int y, int value, boolean selected) {
		g.setColor(selected ? 0xFFFFFF : 0x909090);
		drawPrimitive(g, x, y, GameState.state[3]-x*2, GameState.state[12]+4, 2);
	}

	/**
	 * screen 9: back to the title? yes to the title (6), no back to the game (13)
	 */
	public void drawQuitConfirm(Graphics g) {
		drawBackground(g);
		drawShadowedText(g, "\u8981\u56de\u5230\u6a19\u984c\u756b\u9762\u55ce\uff1f", GameState.state[3]/2, 120, true, 255, 255, 255, 64, 64, 64);
		drawYesNo(g, GameState.state[3]/2, 160, GameState.state[19]);
		// Up or down toggles 0 and 1. Clearing the key bits keeps the press from acting again.
		if(ScriptRunner.checkFlag(4096) || ScriptRunner.checkFlag(32768)){
			GameState.state[19] = 1-GameState.state[19];
			GameState.state[25] = 0;
		}
		if(ScriptRunner.checkFlag(65568)){
			if(GameState.state[19]==0) GameState.state[5] = 6;
			else {GameState.state[5] = 13;GameState.state[19] = GameState.state[20];}
			GameState.state[8] = 0;GameState.state[25] = 0;
		}
	}

	public void drawSubmitScene(Graphics g) {
		drawHeadingScene(g, "\u50b3\u9001", null);
	}

	public void drawRecordConfirm(Graphics g) {
		drawHeadingScene(g, "\u8a18\u9304\u78ba\u8a8d", null);
	}

	public void drawErrorScene(Graphics g) {
		drawHeadingScene(g, "\u932f\u8aa4", GameState.statusMessage);
	}

	/**
	 * screen 13: runs the script until it waits, draws all it sets, and acts on the keys.
	 * state[9] is what the field waits for: 0 nothing, 1 fire after a message or /ps, 2 the /key input
	 */
	public void drawGameField(Graphics g) {
		int w = GameState.state[3], h = GameState.state[4];
		// The script runs only when nothing is pending: no sub-state, transition, wait or choices.
		// menuLabels[0] must hold a string here.
		if(GameState.state[9]==0 && !GameState.bgTransition && GameState.waitTime<=0 && GameState.menuLabels[0].length()==0){
			switch(helper.runScript()){
			case -1: return;	// the script changed screen
			case 0: GameState.state[9] = 1; break;	// a message (typed out below)
			case 5: GameState.state[9] = 2; break;	// /key
			// The save happened inside /key, so the line is stepped past here.
			case 988: GameState.state[9] = 2; GameState.scriptLine++; break;	// a save made inside /key
			case 6: GameState.state[5] = 6; GameState.state[8] = 0; return;	// the end of the script
			default: break;	// 1 choices, 2 transition, 3 wait: below
			}
		}
		GameState.effectCounter++;

		// /yure: shakes sideways (1), up and down (2) or both (3)
		int dx = 0, dy = 0;
		if(GameState.shakeTime > 0){
			GameState.shakeTime--;
			// The sign flips each frame; power 4 gives +4, -4, +4... Type 1 moves x, 2 moves y, 3
			// both.
			int p = GameState.shakeTime%2==0 ? GameState.shakePower : -GameState.shakePower;
			if(GameState.shakeType != 2) dx = p;
			if(GameState.shakeType >= 2) dy = p;
		}
		// Undone before the name bar so the bar never shakes.
		g.translate(dx, dy);
		drawBackground(g);

		// backgrounds: 0 (/bm W), 9 (/bm B, scrolled by /backscroll), 13 (/bm WM)
		drawImage(g, GameState.images[0], GameState.bgX, GameState.bgY, false);
		Image bg = GameState.images[9];
		if(bg != null && GameState.backScrollMode != 0){
			int bw = bg.getWidth(), bh = bg.getHeight();
			// The double modulo keeps the offset in [0, bw) for negative speeds. Example: bw 240,
			// counter 10, speed -3: -30 becomes 210, so ox = -210. Four tiles in a 2x2 grid cover
			// the gap.
			int ox = -((GameState.effectCounter*GameState.backScrollX%bw+bw)%bw);
			int oy = -((GameState.effectCounter*GameState.backScrollY%bh+bh)%bh);
			for(int i=0; i<4; i++)
				drawImage(g, bg, GameState.bgX+ox+i%2*bw, GameState.bgY+oy+i/2*bh, false);
		}
		else drawImage(g, bg, GameState.bgX, GameState.bgY, false);

		// the transition from the old background (slot 1): 11 and 12 wipe it away, the others fade through black
		if(GameState.bgTransition){
			// Post-decrement, so step is the count before this frame.
			int step = GameState.bgEffectSteps--;
			Image old = GameState.images[1];
			// A wipe shows (step-10)*10 pixels of the old image, e.g. step 20 shows 100. Steps at
			// or below 10 show none.
			int cut = (step-10)*10;
			if(GameState.bgEffect == 11 || GameState.bgEffect == 12){
				if(old != null && cut > 0)
					drawImageClipped(g, old, GameState.bgX, GameState.bgY, 0, 0, GameState.bgEffect==11 ? Math.min(cut, old.getWidth()) : old.getWidth(), GameState.bgEffect==12 ? Math.min(cut, old.getHeight()) : old.getHeight(), false);
			}
			else {
				if(step > 5) drawImage(g, old, GameState.bgX, GameState.bgY, false);
				// Fade: step 10 darkens by 0 and step 6 by 204 over the old image. Step 5 darkens
				// the new one by 255, step 1 by 51.
				int v = (step > 5 ? 10-step : step)*51;
				drawPrimitive(0, 0, w, h, v, v, v, 3);
			}
			// The script goes on past the transition line only once the steps run out.
			if(GameState.bgEffectSteps <= 0){
				GameState.bgTransition = false;
				GameState.scriptLine++;
			}
		}
		drawImage(g, GameState.images[13], GameState.bgX, GameState.bgY, false);

		// portraits: slots 2..7 (/bm C1..C3, /ex C1..C3)
		for(int i=2; i<8; i++)
			drawImage(g, GameState.images[i], GameState.portraitX[i-2], GameState.portraitY[i-2], false);

		// characters: part 0 the body, moved by /movechara and /walkchara; the face part /changeface picks, placed from the body
		for(int i=0; i<6; i++){
			if(GameState.charaMoveSpeed[i] > 0){
				int sp = GameState.charaMoveSpeed[i];
				int mx = GameState.charaMoveX[i]-GameState.charaX[i][0], my = GameState.charaMoveY[i]-GameState.charaY[i][0];
				// Moves at most sp per axis per frame. Example, 0 to 10 at speed 4: 4, 8, 10.
				GameState.charaX[i][0] += Math.max(-sp, Math.min(sp, mx));
				GameState.charaY[i][0] += Math.max(-sp, Math.min(sp, my));
				// The difference is taken before moving, so the move ends one frame after arrival.
				if(mx == 0 && my == 0) GameState.charaMoveSpeed[i] = 0;
			}
			if(GameState.charaWalkSteps[i] > 0){	// a step a frame, the direction as on the keypad: 2 up, 4 left, 6 right, 8 down
				int d = GameState.charaWalkDir[i];
				GameState.charaX[i][0] += d==4 ? -2 : d==6 ? 2 : 0;
				GameState.charaY[i][0] += d==2 ? -2 : d==8 ? 2 : 0;
				// Ends after charaWalkSteps frames at 2 px each, e.g. 5 steps cover 10 px.
				if(++GameState.charaWalkCount[i] >= GameState.charaWalkSteps[i]){
					GameState.charaWalkSteps[i] = 0;GameState.charaWalkCount[i] = 0;GameState.charaWalkDir[i] = 0;
				}
			}
			if(GameState.charaVisible[i]){
				int f = GameState.charaFace[i];
				drawImage(g, GameState.charaImages[i][0], GameState.charaX[i][0], GameState.charaY[i][0], false);
				if(f > 0)
					drawImage(g, GameState.charaImages[i][f], GameState.charaX[i][0]+GameState.charaX[i][f], GameState.charaY[i][0]+GameState.charaY[i][f], false);
			}
		}

		// weather: /drr rain, /drs snow, /drskr petals, /drotb leaves, as many as their strength; /drt their speed
		for(int i=0; i<GameState.drawRate+GameState.drawStrength; i++){
			// The first drawRate particles are rain, the next drawStrength use WEATHER[drawStyle],
			// which must be 0..2.
			boolean rain = i < GameState.drawRate;
			g.setColor(rain ? 0xA0C0FF : WEATHER[GameState.drawStyle]);
			// i%3-1 gives each particle a drift of -1, 0 or +1; the sum wraps into [0, w). Falling
			// speed is 2+drawTime px a frame, rain 6 faster.
			int x = ((i*53+GameState.effectCounter*(i%3-1))%w+w)%w;
			int y = (i*97+GameState.effectCounter*(2+GameState.drawTime+(rain ? 6 : 0)))%h;
			drawPrimitive(g, x, y, rain ? 1 : 3, rain ? 8 : 3, 2);
		}
		// the /drb colour, /oldstyle sepia, the /meimetu blink, the /spot light, the /fadeinout fade (1, 2 black; 3, 4 white)
		if(GameState.blendMode != 0)
			drawPrimitive(0, 0, w, h, GameState.blendRed, GameState.blendGreen, GameState.blendBlue, GameState.blendMode);
		if(GameState.oldStyle)
			drawPrimitive(0, 0, w, h, 112, 66, 20, 1);
		if(GameState.blinkOn){
			// Triangle wave: 0 up to 255 and back over 512/blinkSpeed frames, scaled by
			// blinkDepth/255.
			int a = GameState.effectCounter*GameState.blinkSpeed%512;
			a = (a < 256 ? a : 511-a)*GameState.blinkDepth/255;
			int c = GameState.blinkColor;
			drawPrimitive(0, 0, w, h, (c>>16&255)*a/255, (c>>8&255)*a/255, (c&255)*a/255, 2);
		}
		if(GameState.spotMode != 0){
			// Four darkened bands around the spot rectangle; the rectangle itself is left
			// untouched.
			drawPrimitive(0, 0, w, GameState.spotY, 192, 192, 192, 3);
			drawPrimitive(0, GameState.spotY+GameState.spotHeight, w, h, 192, 192, 192, 3);
			drawPrimitive(0, GameState.spotY, GameState.spotX, GameState.spotHeight, 192, 192, 192, 3);
			drawPrimitive(GameState.spotX+GameState.spotWidth, GameState.spotY, w, GameState.spotHeight, 192, 192, 192, 3);
		}
		if(GameState.fadeMode != 0){
			// fadeStep 4 gives 102. Modes 1 and 2 darken (sub), 3 and 4 lighten (add).
			int v = GameState.fadeStep*255/10;
			drawPrimitive(0, 0, w, h, v, v, v, GameState.fadeMode <= 2 ? 3 : 2);
			// Odd modes count up and hold at 10. Even modes count down and clear fadeMode at 0.
			if(GameState.fadeMode%2 == 1){
				if(GameState.fadeStep < 10) GameState.fadeStep++;
			}
			else if(--GameState.fadeStep <= 0) GameState.fadeMode = 0;
		}

		// icons, the message box with the speaker's face and name, the /tx text
		drawImage(g, GameState.images[10], GameState.icon1X, GameState.icon1Y, false);
		drawImage(g, GameState.images[11], GameState.icon2X, GameState.icon2Y, false);
		int items = 0;
		while(items < 9 && GameState.menuLabels[items].length() > 0) items++;
		if(items > 0) GameState.textPos = GameState.message.length();	// the question above the choices, whole (also after a resume)
		if((GameState.state[9]==1 || items > 0) && GameState.message.length() > 0){
			drawPrimitive(GameState.textBoxX, GameState.textBoxY, GameState.textBoxWidth, GameState.textBoxHeight, 160, 160, 160, 2);
			drawImage(g, GameState.images[8], GameState.speakerX, GameState.speakerY, false);
			if(GameState.images[8] != null)
				drawShadowedText(g, GameState.speakerName, GameState.nameBoxX, GameState.nameBoxY, false, 255, 255, 255, 0, 0, 0);
			g.setColor(GameState.fontRed, GameState.fontGreen, GameState.fontBlue);
			// Requires textPos no greater than message.length().
			drawWrappedText(g, GameState.message.substring(0, GameState.textPos), GameState.textBoxX+4, GameState.textBoxY+4, GameState.textBoxWidth-8, false);
		}
		drawShadowedText(g, GameState.overlayText, GameState.textX, GameState.textY, GameState.textCentered==1, 255, 255, 255, 0, 0, 0);

		// the /mn choices at /mst, in the /mcl colours: 0 box, 1 text, 2 lit box, 3 lit text, 4 frame
		int mw = GameState.menuWidth > 0 ? GameState.menuWidth : 200;
		int mh = GameState.menuHeight > 0 ? GameState.menuHeight : GameState.state[12]+4;
		for(int i=0; i<items; i++){
			// The lit item uses colours 2 and 3, the others 0 and 1.
			int c = GameState.state[19]==i ? 2 : 0;
			g.setColor(GameState.menuColorRed[c], GameState.menuColorGreen[c], GameState.menuColorBlue[c]);
			drawPrimitive(g, GameState.menuX, GameState.menuY+i*mh, mw, mh-2, 2);
			g.setColor(GameState.menuColorRed[4], GameState.menuColorGreen[4], GameState.menuColorBlue[4]);
			drawPrimitive(g, GameState.menuX, GameState.menuY+i*mh, mw, mh-2, 0);
			g.setColor(GameState.menuColorRed[c+1], GameState.menuColorGreen[c+1], GameState.menuColorBlue[c+1]);
			drawText(g, GameState.menuLabels[i], GameState.menuX+mw/2, GameState.menuY+i*mh+2, true);
		}

		// the /key input: image 10010 at ([1],[2]), the keys entered at ([3],[4])
		if(GameState.state[9]==2){
			StringBuffer keys = new StringBuffer();
			for(int i=0; i<GameState.keyParams[26]; i++)
				keys.append(GameState.keyParams[16+i]);
			drawImage(g, GameState.images[14], GameState.keyParams[1], GameState.keyParams[2], false);
			drawShadowedText(g, keys.toString(), GameState.keyParams[3], GameState.keyParams[4], false, 255, 255, 255, 0, 0, 0);
		}
		g.translate(-dx, -dy);
		drawNameBar(g, 0, 2);

		if(GameState.state[9]==1){
			// a message types out; fire shows it whole, then goes on; held fire repeats
			if(GameState.keyHeld && GameState.keyMask == 65568) ScriptRunner.setFlag(65568, true);
			// One character per frame.
			if(GameState.textPos < GameState.message.length()) GameState.textPos++;
			else GameState.textComplete = true;
			// The first fire shows the message whole, the next one moves on.
			if(ScriptRunner.consumeFlag(65568)){
				if(!GameState.textComplete) GameState.textPos = GameState.message.length();
				else {GameState.state[9] = 0;GameState.scriptLine++;}
			}
		}
		else if(items > 0){
			if(ScriptRunner.checkFlag(4096)){
				// Adding items-1 wraps upward: with 3 items, 0 goes to 2.
				GameState.state[19] = (GameState.state[19]+items-1)%items;
				GameState.state[25] = 0;
			}
			if(ScriptRunner.checkFlag(32768)){
				GameState.state[19] = (GameState.state[19]+1)%items;
				GameState.state[25] = 0;
			}
			if(ScriptRunner.checkFlag(65568)){
				// Resumes after the label. Clearing all ten labels lets the script run again.
				GameState.scriptLine = ScriptRunner.findLabel(GameState.menuTargets[GameState.state[19]])+1;
				for(int i=0; i<10; i++)
					GameState.menuLabels[i] = GameState.menuTargets[i] = "";
				GameState.state[25] = 0;
			}
		}
		else if(GameState.state[9]==2){
			// each key a keypad digit (2 up, 4 left, 6 right, 8 down, 5 fire); the last one jumps to keyTexts[0] if all matched, else [1]
			for(int i=0; i<5; i++){
				if(ScriptRunner.checkFlag(KEY_BITS[i])){
					GameState.state[25] = 0;
					// k is this key's index. A mismatch latches [27] for the rest of the input.
					// Several keys in one frame count in the order up, left, right, down, fire.
					int k = GameState.keyParams[26]++;
					GameState.keyParams[16+k] = KEY_DIGITS[i];
					if(KEY_DIGITS[i] != GameState.keyParams[6+k]) GameState.keyParams[27] = 1;
					if(GameState.keyParams[26] >= GameState.keyParams[5]){
						GameState.scriptLine = ScriptRunner.findLabel(GameState.keyTexts[GameState.keyParams[27]])+1;
						GameState.state[9] = 0;
						// Drops the /key image in slot 14.
						ScriptRunner.clearSlotImage(14);
					}
				}
			}
		}
		else if(GameState.waitTime > 0 && --GameState.waitTime == 0)
			GameState.scriptLine++;

		if(ScriptRunner.checkFlag(131072)){
			// The left soft key, labelled settings by drawNameBar(0, 2). state[7] keeps the screen
			// to return to, state[20] the cursor.
			GameState.state[20] = GameState.state[19];
			GameState.state[7]=GameState.state[5];GameState.state[5]=20;GameState.state[8]=0;GameState.state[25] = 0;
		}
		if(ScriptRunner.checkFlag(262144)){
			// Clearing the cursor preselects yes on screen 9.
			GameState.state[20] = GameState.state[19];GameState.state[19] = 0;
			GameState.state[5]=9;GameState.state[8]=0;GameState.state[25] = 0;
		}
	}

	public void drawSaveScene(Graphics g) {
		drawHeadingScene(g, "\u5b58\u6a94", null);
	}

	/**
	 * screen 15: asks LoaderThread for downloadUrl; the archive it brings is kept in the pck_data record,
	 * which SaveManager reads first, and loaded by screen 29; a failure goes to screen 12
	 */
	public void drawDownloadScene(Graphics g) {
		drawBackground(g);
		drawShadowedText(g, "\u4e0b\u8f09\u4e2d...", GameState.state[3]/2, 1, true, 255, 255, 255, 0, 0, 0);
		if(GameState.state[8]==0){
			// The first frame sets loadStatus 1 to ask LoaderThread. 2 means downloadedData is
			// ready, 3 means it failed.
			GameState.state[8] = 1;
			GameState.loadStatus = 1;
		}
		else if(GameState.loadStatus==2){
			ScriptRunner.saveToRecordStore(GameState.downloadedData, GameState.downloadedData.length, "pck_data");
			GameState.state[5]=29;GameState.state[8]=0;
		}
		else if(GameState.loadStatus==3){
			GameState.state[5]=12;GameState.state[8]=0;
		}
	}

	/**
	 * a screen that holds only its heading and a text (10, 11, 12, 14, 16, 19, 24, 25, 28): fire goes to the title
	 */
	private void drawHeadingScene(Graphics g, String heading, String text) {
		drawBackground(g);
		drawShadowedText(g, heading, GameState.state[3]/2, 1, true, 255, 255, 255, 0, 0, 0);
		g.setColor(0xFFFFFF);
		if(text != null)
			drawWrappedText(g, text, 10, 40, GameState.state[3]-20, false);
		// Fire returns to the title.
		if(ScriptRunner.checkFlag(65568)){
			GameState.state[5]=6;GameState.state[8]=0;GameState.state[25] = 0;
		}
	}

	public void drawScenarioSelect(Graphics g) {
		drawHeadingScene(g, "\u9078\u64c7\u5287\u672c", null);
	}

	/**
	 * screen 17: resets the game and enters the field
	 */
	public void initGame() {
		helper.resetGameState();
		GameState.state[5] = 13;
	}

	public void drawEpisodeSelect(Graphics g) {
		drawHeadingScene(g, "\u9078\u64c7\u7ae0\u7bc0", null);
	}

	/**
	 * screen 21 (settings' first row): the messages shown, newest first from eventIndex;
	 * up and down page through them, the right soft key goes back to settings
	 */
	public void drawEventHistory(Graphics g) {
		drawBackground(g);
		drawShadowedText(g, "\u67e5\u770b\u4e8b\u4ef6", GameState.state[3]/2, 1, true, 255, 255, 255, 0, 0, 0);
		int y = GameState.state[12]+8;
		// Newest first, down to entry 0, stopping once y passes the bottom; entries are 8 px
		// apart.
		for(int i=GameState.eventIndex; i>=0 && y<GameState.state[4]; i--){
			g.setColor(0xFFFFFF);
			y = drawWrappedText(g, GameState.messageLog[i], 8, y, GameState.state[3]-16, false)+8;
		}
		drawNameBar(g, -1, 1);
		if(ScriptRunner.checkFlag(4096)){
			// Up moves toward newer entries, capped at logCount-1.
			if(GameState.eventIndex < GameState.logCount-1) GameState.eventIndex++;
			GameState.state[25] = 0;
		}
		if(ScriptRunner.checkFlag(32768)){
			if(GameState.eventIndex > 0) GameState.eventIndex--;
			GameState.state[25] = 0;
		}
		if(ScriptRunner.checkFlag(262144)){
			GameState.state[5]=20;GameState.state[8]=0;GameState.state[25] = 0;
		}
	}

	/**
	 * screen 22 (the title's continue): the script's /jp resumes from qsave (state[24]) once screen 17 has reset the game
	 */
	public void drawContinueScene(Graphics g) {
		drawBackground(g);
		// state[24] makes screen 17 load from the save.
		GameState.state[24] = 1;
		GameState.state[5] = 17;
	}

	public void drawFetchScene(Graphics g) {
		drawHeadingScene(g, "\u53d6\u5f97\u8cc7\u6599", null);
	}

	public void drawResultScene(Graphics g) {
		drawHeadingScene(g, "\u7d50\u679c", GameState.statusMessage);
	}

	public void drawCharGrid(Graphics g) {
		drawHeadingScene(g, "\u8f38\u5165\u6587\u5b57", null);
	}
}
