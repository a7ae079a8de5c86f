import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 描画 (renderer): draws on the 240x320 virtual screen placed at (state[10], state[11])
 */
public final class GameScreen {
	public ScriptRunner helper;
	public SaveManager loader;
	private static Graphics current;	// the Graphics of the current paint
	// soft key labels: settings, back, exit, ok
	private static final String[] BAR_LABELS = {"\u8a2d\u5b9a", "\u8fd4\u56de", "\u96e2\u958b", "\u78ba\u5b9a"};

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
	 * colour (r,g,b) over the area: 0 normal, 1 blend, 2 add, 3 sub
	 */
	public void drawPrimitive(int x, int y, int w, int h, int r, int g, int b, int mode) {
		int a = Math.max(r, Math.max(g, b));
		int c = (r<<16)|(g<<8)|b;
		if (mode == 0) a = 255;
		else if (mode == 1) a = 128;
		else if (a == 0) return;
		else if (mode == 2) c = ((r*255/a)<<16)|((g*255/a)<<8)|(b*255/a);
		else c = ((255-r*255/a)<<16)|((255-g*255/a)<<8)|(255-b*255/a);
		int[] row = new int[Math.max(w, 1)];
		for (int i=0; i<row.length; i++)
			row[i] = (a<<24)|c;
		current.drawRGB(row, 0, 0, x+GameState.state[10], y+GameState.state[11], w, h, true);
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
	 * text broken to width, at "\n" and at a line end; one line each state[12]
	 */
	public void drawWrappedText(Graphics g, String s, int x, int y, int width, boolean centred) {
		StringBuffer line = new StringBuffer();
		for (int i=0; i<=s.length(); i++) {
			boolean br = i == s.length() || s.startsWith("\\n", i);
			if (br || GameState.font.stringWidth(line.toString())+GameState.font.charWidth(s.charAt(i)) > width) {
				drawText(g, line.toString(), x, y, centred);
				line.setLength(0);
				y += GameState.state[12];
			}
			if (br) i++;
			else line.append(s.charAt(i));
		}
	}

	/**
	 * yes (0) and no (1) at (x, y), the selected one lit
	 */
	public void drawYesNo(Graphics g, int x, int y, int selected) {
		drawShadowedText(g, "\u662f", x-30, y, true, selected==0 ? 255 : 128, selected==0 ? 255 : 128, selected==0 ? 255 : 128, 64, 64, 64);
		drawShadowedText(g, "\u5426", x+30, y, true, selected==1 ? 255 : 128, selected==1 ? 255 : 128, selected==1 ? 255 : 128, 64, 64, 64);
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

	public void drawQuitConfirm(Graphics g) {
	}

	public void drawSubmitScene(Graphics g) {
	}

	public void drawRecordConfirm(Graphics g) {
	}

	public void drawErrorScene(Graphics g) {
	}

	public void drawGameField(Graphics g) {
	}

	public void drawSaveScene(Graphics g) {
	}

	public void drawDownloadScene(Graphics g) {
	}

	public void drawScenarioSelect(Graphics g) {
	}

	public void initGame() {
	}

	public void drawEpisodeSelect(Graphics g) {
	}

	public void drawEventHistory(Graphics g) {
	}

	public void drawContinueScene(Graphics g) {
	}

	public void drawFetchScene(Graphics g) {
	}

	public void drawResultScene(Graphics g) {
	}

	public void drawCharGrid(Graphics g) {
	}
}
