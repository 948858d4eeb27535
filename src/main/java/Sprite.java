import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Palette-indexed sprite (frames, animations) and bitmap font (a glyph is a frame).
 * File (little-endian): u16 palettes, u16 colours, the ARGB colours (s32); u16 frames, each u16 w, u16 h,
 * s16 ox, s16 oy and w*h colour indices; u16 animations, each u16 n and n pairs u16 frame, u16 duration.
 */
public class Sprite {
	/** Shared ARGB scratch (GameScreen.renderToPixels / buildSprite). */
	public static int[] pixelData = new int[240 * 432];
	/** Line table: [0] line count, then per line its end index and width. */
	public static short[] lineData = new short[403];
	/** Widest line of the last text measured or drawn. */
	public static int lastTextWidth;
	/** Decode scratch; GameScreen clears it. */
	public static int[] tempBuffer;
	private static int pos;
	private static int[] box = new int[4];
	// drawRegion transforms for flags 0..3 (bit0 mirror, bit1 flip)
	private static final int[] TRANS = { 0, 2, 1, 3 };

	/** Images per palette and frame. */
	public Image[][] images;
	/** ARGB pixels per frame, as last decoded (GameScreen.tintFrame recolours them). */
	public int[][] framePixels;
	// the sum of each frame's pixels as decoded
	private int[] pixelSums;
	/** w, h, ox, oy per frame; kept by release. */
	public short[][] frameRows;
	/** Per animation: frame, duration (100 ms units) pairs; kept by release. */
	public short[][] anims;
	public int paletteCount;
	/** Palettes (ARGB), the colour indices per frame and the loaded bytes: freed by release. */
	public int[][] palettes;
	public byte[][] imageData;
	public byte[] frameData;
	private int dataOff, palette, mode, style, lineHeight, charSpacing, lineSpacing;
	private short[] charMap;

	private static int u16(byte[] d) {
		pos += 2;
		return (d[pos - 2] & 255) | (d[pos - 1] & 255) << 8;
	}

	private static int s32(byte[] d) {
		return u16(d) | u16(d) << 16;
	}

	public void load(byte[] d, int off) {
		pos = dataOff = off;
		frameData = d;
		int n = paletteCount = u16(d), c = u16(d);
		palettes = new int[n < 4 ? 4 : n][];
		images = new Image[palettes.length][];
		for (int p = 0; p < n; p++) {
			palettes[p] = new int[c];
			for (int i = 0; i < c; i++)
				palettes[p][i] = s32(d);
		}
		frameRows = new short[n = u16(d)][];
		imageData = new byte[n][];
		for (int f = 0; f < n; f++) {
			short[] m = frameRows[f] = new short[] { (short) u16(d), (short) u16(d), (short) u16(d), (short) u16(d) };
			System.arraycopy(d, pos, imageData[f] = new byte[m[0] * m[1]], 0, m[0] * m[1]);
			pos += m[0] * m[1];
			if (m[1] > lineHeight)
				lineHeight = m[1];
		}
		anims = new short[n = u16(d)][];
		for (int a = 0; a < n; a++) {
			short[] s = anims[a] = new short[u16(d) * 2];
			for (int i = 0; i < s.length; i++)
				s[i] = (short) u16(d);
		}
	}

	/**
	 * Builds images[p] for frames first..last (-1: all) from the palette, or from framePixels once the raw data is gone;
	 * then a frame that has an image already is rebuilt only if its pixels changed since they were decoded (tintFrame).
	 */
	public void buildImages(int p, int first, int last, int unused) {
		int n = frameRows.length;
		if (framePixels == null) {
			framePixels = new int[n][];
			pixelSums = new int[n];
		}
		if (images[p] == null)
			images[p] = new Image[n];
		for (int f = first; f < (last < 0 ? n : last + 1); f++) {
			short[] m = frameRows[f];
			int[] px = framePixels[f];
			if (imageData != null && palettes != null) {
				int[] pal = palettes[palettes[p] != null ? p : 0];
				px = framePixels[f] = new int[m[0] * m[1]];
				int s = 0;
				for (int i = 0; i < px.length; i++)
					s += px[i] = pal[imageData[f][i] & 255];
				pixelSums[f] = s;
			} else if (px == null || images[p][f] != null && sum(px) == pixelSums[f])
				continue;
			if (m[0] > 0 && m[1] > 0)
				images[p][f] = Image.createRGBImage(px, m[0], m[1], true);
		}
	}

	private static int sum(int[] px) {
		int s = 0;
		for (int i = 0; i < px.length; i++)
			s += px[i];
		return s;
	}

	/** Drops the images of palette p, frame f (-1: all frames). */
	public void dropImages(int p, int f) {
		if (f < 0)
			images[p] = null;
		else
			images[p][f] = null;
	}

	// palette p, created (and counted) if missing
	private int[] pal(int p) {
		if (palettes[p] == null)
			palettes[p] = new int[palettes[0].length];
		if (p >= paletteCount)
			paletteCount = p + 1;
		return palettes[p];
	}

	/** Palette p := palette p (palette 0 if p is new) with every colour's RGB set to rgb, alpha kept. */
	public void tintPalette(int p, int rgb) {
		int[] s = palettes[p < paletteCount ? p : 0], d = pal(p);
		for (int i = 0; i < d.length; i++)
			d[i] = s[i] & 0xff000000 | rgb;
	}

	public void copyPalette(int p, int src) {
		System.arraycopy(palettes[src], 0, pal(p), 0, palettes[src].length);
	}

	/** Restores the loaded colours of palette p and drops its images (frame f, -1: all). */
	public void resetPalette(int p, int f) {
		pos = dataOff + 4 + (p * palettes[p].length << 2);
		for (int i = 0; i < palettes[p].length; i++)
			palettes[p][i] = s32(frameData);
		dropImages(p, f);
	}

	public void freeFramePixels() {
		framePixels = null;
	}

	/** Frees the decode buffers; images, metrics and animations stay. */
	public void freeDecodeBuffers() {
		framePixels = null;
		tempBuffer = null;
	}

	/** Frees palettes, pixels and images; metrics and animations stay, drawing then draws nothing. */
	public void release() {
		images = null;
		palettes = null;
		imageData = null;
		frameData = null;
		framePixels = null;
	}

	public void setPalette(int p) {
		palette = p;
	}

	// image of frame f in the current palette: built on demand while indices or framePixels exist, else palette 0's
	private Image img(int f) {
		if (images == null || frameRows == null || f < 0 || f >= frameRows.length)
			return null;
		int p = palette < images.length ? palette : 0;
		if (images[p] == null && p < paletteCount && (imageData != null && palettes != null || framePixels != null))
			buildImages(p, 0, -1, -1);
		Image[] a = images[p] != null ? images[p] : images[0];
		return a == null || f >= a.length ? null : a[f];
	}

	private void blit(Graphics g, int f, int x, int y, int flags, int boxFlags) {
		Image i = img(f);
		if (i != null) {
			getFrameBounds(box, f, x, y, boxFlags);
			g.drawRegion(i, 0, 0, box[2] - box[0], box[3] - box[1], TRANS[flags & 3], box[0], box[1], Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws frame f at anchor (x,y); flags bit0 mirrors, bit1 flips about the anchor. */
	public void paintFrame(Graphics g, int f, int x, int y, int flags) {
		blit(g, f, x, y, flags, flags);
	}

	/** Draws frame f at its unflipped place, the image mirrored/flipped in place. */
	public void drawFrameFlipped(Graphics g, int f, int x, int y, int flags) {
		blit(g, f, x, y, flags, 0);
	}

	/** Draws frame aframe of animation anim. */
	public void paint(Graphics g, int anim, int aframe, int x, int y, int flags) {
		paintFrame(g, frameOf(anim, aframe), x, y, flags);
	}

	/** r = {left, top, right, bottom} of frame f drawn at (x,y) with flags. */
	public void getFrameBounds(int[] r, int f, int x, int y, int flags) {
		short[] m = f >= 0 && f < frameRows.length ? frameRows[f] : new short[4];
		r[0] = (flags & 1) != 0 ? x - m[2] - m[0] : x + m[2];
		r[1] = (flags & 2) != 0 ? y - m[3] - m[1] : y + m[3];
		r[2] = r[0] + m[0];
		r[3] = r[1] + m[1];
	}

	public void getAnimFrameBounds(int[] r, int anim, int aframe, int x, int y, int flags) {
		getFrameBounds(r, frameOf(anim, aframe), x, y, flags);
	}

	public int getFrameWidth(int f) {
		return frameRows[f][0];
	}

	public int getFrameHeight(int f) {
		return frameRows[f][1];
	}

	private int frameOf(int anim, int aframe) {
		return anims != null && anim >= 0 && anim < anims.length && aframe >= 0 && aframe * 2 < anims[anim].length ? anims[anim][aframe * 2] : -1;
	}

	/** Number of frames of animation anim, at least 1. */
	public int getFrameCount(int anim) {
		int n = anims != null && anim >= 0 && anim < anims.length ? anims[anim].length >> 1 : 0;
		return n < 1 ? 1 : n;
	}

	/** Duration of a frame in 100 ms units, at least 1. */
	public int getFrameDuration(int anim, int aframe) {
		int d = frameOf(anim, aframe) < 0 ? 1 : anims[anim][aframe * 2 + 1];
		return d < 1 ? 1 : d;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int m) {
		mode = m;
	}

	// ---- bitmap text ----

	/** map[char] = glyph frame; -1 or missing: no glyph. */
	public void setCharMap(short[] map) {
		charMap = map;
	}

	/** Extra pixels after every glyph. */
	public void setCharSpacing(int s) {
		charSpacing = s;
	}

	/** Extra pixels between lines. */
	public void setSpacing(int s) {
		lineSpacing = s;
	}

	public void setStyle(int s) {
		style = s;
	}

	public void resetStyle() {
		lineSpacing = mode = style = 0;
	}

	public void reset(int p) {
		resetStyle();
		setPalette(p);
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	public static int getTextWidth() {
		return lastTextWidth;
	}

	private int glyph(char c) {
		return c != '\n' && c < charMap.length ? charMap[c] : -1;
	}

	private int charWidth(char c) {
		int f = glyph(c);
		return f >= 0 && f < frameRows.length ? frameRows[f][0] + charSpacing : 0;
	}

	/** Fills lineData with the lines of s broken at '\n' and, to fit width w (w <= 0: no limit), at spaces or inside a word too wide alone; returns it. */
	public short[] measureText(String s, int w) {
		int n = 0, x = 0, sp = -1, sx = 0, b = 0, len = s.length();
		lastTextWidth = 0;
		for (int i = 0; i <= len; i++) {
			char c = i < len ? s.charAt(i) : '\n';
			int cw = charWidth(c), e = i, nb = i + 1;
			if (c == ' ') {
				sp = i;
				sx = x;
			}
			if (c != '\n' && (w <= 0 || x + cw <= w || i == b)) {
				x += cw;
				continue;
			}
			if (c != '\n' && sp >= b) {
				e = sp;
				nb = sp + 1;
				x = sx;
			} else if (c != '\n')
				nb = i;
			if (2 * n + 4 < lineData.length) {
				lineData[1 + 2 * n] = (short) e;
				lineData[2 + 2 * n++] = (short) x;
			}
			if (x > lastTextWidth)
				lastTextWidth = x;
			b = nb;
			i = nb - 1;
			x = 0;
			sp = -1;
		}
		lineData[0] = (short) n;
		return lineData;
	}

	/** Measures s without wrapping. */
	public short[] measureText(String s, short[] unused) {
		return measureText(s, 0);
	}

	// start of the line after one ending at e (a break space or '\n' is skipped)
	private static int next(String s, int e) {
		return e < s.length() && (s.charAt(e) == '\n' || s.charAt(e) == ' ') ? e + 1 : e;
	}

	/** s with '\n' at the wrap points for width w; lineData then holds its lines. */
	public String wrapText(String s, int w) {
		short[] t = measureText(s, w);
		StringBuffer r = new StringBuffer();
		for (int j = 0, b = 0; j < t[0]; b = next(s, t[1 + 2 * j++])) {
			if (j > 0)
				r.append('\n');
			r.append(s.substring(b, t[1 + 2 * j]));
		}
		s = r.toString();
		measureText(s, 0);
		return s;
	}

	// top of a block of n lines at y for the anchor's vertical bits
	private int top(int y, int n, int anchor) {
		int h = n * (lineHeight + lineSpacing) - lineSpacing;
		return (anchor & Graphics.BOTTOM) != 0 ? y - h : (anchor & Graphics.VCENTER) != 0 ? y - (h >> 1) : y;
	}

	// draws s[b,e) aligned at x by the anchor's horizontal bits; returns its width
	private int drawLine(Graphics g, String s, int b, int e, int x, int y, int anchor) {
		int w = 0;
		for (int i = b; i < e; i++)
			w += charWidth(s.charAt(i));
		x -= (anchor & Graphics.RIGHT) != 0 ? w : (anchor & Graphics.HCENTER) != 0 ? w >> 1 : 0;
		for (int i = b; i < e; x += charWidth(s.charAt(i++)))
			paintFrame(g, glyph(s.charAt(i)), x, y, 0);
		return w;
	}

	/** Draws lines first..first+n-1 of s as delimited by the line table t. */
	public void drawTextLines(Graphics g, String s, short[] t, int x, int y, int first, int n, int anchor) {
		if (n > t[0] - first)
			n = t[0] - first;
		y = top(y, n, anchor);
		for (int j = first; j < first + n; j++, y += lineHeight + lineSpacing)
			drawLine(g, s, j == 0 ? 0 : next(s, t[2 * j - 1]), t[1 + 2 * j], x, y, anchor);
	}

	/** Draws s (lines split at '\n') with a Graphics anchor for the whole block. */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		int n = 1;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == '\n')
				n++;
		y = top(y, n, anchor);
		lastTextWidth = 0;
		for (int b = 0, e; b <= s.length(); b = e + 1, y += lineHeight + lineSpacing) {
			e = s.indexOf('\n', b);
			if (e < 0)
				e = s.length();
			int w = drawLine(g, s, b, e, x, y, anchor);
			if (w > lastTextWidth)
				lastTextWidth = w;
		}
	}

	/** Draws value zero-padded to digits. */
	public void drawNumber(Graphics g, int value, int digits, int x, int y, int anchor) {
		String s = String.valueOf(value);
		while (s.length() < digits)
			s = "0" + s;
		drawString(g, s, x, y, anchor);
	}
}
