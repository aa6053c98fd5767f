/*
 * Loads a bitmap font from a PNG image and a binary metrics file that share a base name, then
 * measures and draws text by copying each character's region out of the image. The constructor
 * fills per-glyph arrays indexed by character code minus firstChar. glyphIndex maps any character
 * into that range with a '?' fallback, and stringWidth, substringWidth and both string drawing
 * methods go through it. Adjacent glyphs overlap by one pixel. The string drawing methods first
 * record the Graphics clip in shared fields, use its right and bottom edges to stop early, and
 * then set it back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class to easily create font engine using PNG and FNT files
 */
final class BitmapFont {
	/**
	 * The image containing the font information
	 */
	private Image fontImage = null;
	private int firstChar;
	private int lastChar;
	private int charCount;
	private int lineHeight;
	private int ascent;
	private int descent;
	/**
	 * Per-glyph metric arrays, each charCount long and indexed by character code minus firstChar.
	 */
	private short[] srcX;
	private short[] srcY;
	private short[] glyphWidth;
	private short[] glyphHeight;
	private short[] offsetX;
	private short[] offsetY;
	private short[] flags;
	/**
	 * Clip rectangle recorded by saveClip; clipRight and clipBottom are its exclusive far edges,
	 * checked while drawing.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int clipRight;
	private int clipBottom;

	public final int getLineHeight() {
		return lineHeight;
	}

	public BitmapFont(String name) {
		DataInputStream dataInputStream = null;
		try {
			this.fontImage = Image.createImage(name + ".png");
			// Calling getClass on the String only gives a class to load from; the leading slash in
			// name makes the lookup absolute.
			InputStream inputStream = name.getClass().getResourceAsStream(name + ".fnt");
			dataInputStream = new DataInputStream(inputStream);
			this.firstChar = dataInputStream.readShort();
			this.lastChar = dataInputStream.readShort();
			// Both ends count, so firstChar 32 and lastChar 126 give 95 glyphs.
			this.charCount = this.lastChar - this.firstChar + 1;
			this.lineHeight = dataInputStream.readShort();
			this.ascent = dataInputStream.readShort();
			this.descent = dataInputStream.readShort();
			// Skips six header bytes after the five shorts that were read; their contents are not
			// used.
			dataInputStream.skipBytes(6);
			this.srcX = new short[this.charCount];
			this.srcY = new short[this.charCount];
			this.glyphWidth = new short[this.charCount];
			this.glyphHeight = new short[this.charCount];
			this.offsetX = new short[this.charCount];
			this.offsetY = new short[this.charCount];
			this.flags = new short[this.charCount];

			// Each record is eight bytes in this order: y as an unsigned short, x, height, width as
			// unsigned bytes, signed y and x offsets, then a flags byte.
			for (int i = 0; i < this.charCount; ++i) {
				this.srcY[i] = (short) dataInputStream.readUnsignedShort();
				this.srcX[i] = (short) dataInputStream.readUnsignedByte();
				this.glyphHeight[i] = (short) dataInputStream.readUnsignedByte();
				this.glyphWidth[i] = (short) dataInputStream.readUnsignedByte();
				this.offsetY[i] = dataInputStream.readByte();
				this.offsetX[i] = dataInputStream.readByte();
				this.flags[i] = (short) dataInputStream.readUnsignedByte();
			}
		} catch (IOException exception) {
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (IOException exception) {
			}
		}

	}

	private int charWidth(char c) {
		int n;
		return (n = c - this.firstChar) < this.charCount ? this.glyphWidth[n] : 0;
	}

	public final int stringWidth(String string) {
		int width = 0;

		for (int i = 0; i < string.length(); ++i) {
			int index = this.glyphIndex(string.charAt(i));
			// Each glyph adds its width minus one because neighbours share a column; the final +1
			// restores the last column, so widths 5 and 6 give 4 + 5 + 1 = 10.
			width += this.glyphWidth[index] - 1;
		}

		return width + 1;
	}

	public final int substringWidth(String string, int start, int length) {
		int width = 0;
		// Clamps length to the end of the string. Unlike stringWidth, the result does not add the
		// trailing column back.
		if (start + length > string.length()) {
			length = string.length() - start;
		}

		for (int i = start; i < start + length; ++i) {
			int index = this.glyphIndex(string.charAt(i));
			width += this.glyphWidth[index] - 1;
		}

		return width;
	}

	/**
	 * Out-of-range or zero-width characters fall back to the glyph for '?', so the font must
	 * include it.
	 */
	private int glyphIndex(int c) {
		int glyphIndex;
		// A character below firstChar gives a negative difference, and one past lastChar gives an
		// index at or above charCount; both are replaced by '?'.
		if ((glyphIndex = c - this.firstChar) < 0 || glyphIndex >= this.charCount) {
			glyphIndex = '?' - this.firstChar;
		}

		if (this.glyphWidth[glyphIndex] == 0) {
			glyphIndex = '?' - this.firstChar;
		}
		return glyphIndex;
	}

	/**
	 * Takes the Graphics anchor bits; y is moved to the baseline.
	 */
	public final void drawChar(Graphics graphics, char c, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// Shifts left by half the glyph width for centring, or by the full width for right
			// alignment.
			x -= this.charWidth(c) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.charWidth(c);
		}

		if ((anchor & Graphics.TOP) != 0) {
			// Turns the anchor y into a baseline: TOP adds the ascent and BOTTOM subtracts the
			// descent. For VCENTER with lineHeight 12 and descent 3, y -= 3 - 6, which moves it
			// down 3.
			y += this.ascent;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.descent;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.descent - this.lineHeight / 2;
		}

		int n = c - this.firstChar;
		// Uses the raw index without the '?' fallback, so c must lie between firstChar and
		// lastChar.
		graphics.drawRegion(this.fontImage, srcX[n], this.srcY[n], this.glyphWidth[n], this.glyphHeight[n], 0, x,
				y - this.offsetY[n], Graphics.TOP | Graphics.LEFT);
	}

	public final void drawString(Graphics graphics, String str, int x, int y, int anchor) {
		this.saveClip(graphics);
		// Nothing is drawn when the line begins a full line height below the clip's bottom edge.
		if (y - this.lineHeight > this.clipBottom) {
			return;
		}

		if ((anchor & Graphics.HCENTER) != 0) {
			x -= this.stringWidth(str) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.stringWidth(str);
		}

		if ((anchor & Graphics.TOP) != 0) {
			y += this.ascent;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.descent;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.descent - this.lineHeight / 2;
		}

		int glyphWidth;
		for (int i = 0; i < str.length(); ++i) {
			int glyphIndex = this.glyphIndex(str.charAt(i));
			// A glyph with zero width is not drawn, yet x still changes by its width minus one.
			if ((glyphWidth = this.glyphWidth[glyphIndex]) > 0) {
				graphics.drawRegion(this.fontImage, this.srcX[glyphIndex], this.srcY[glyphIndex], this.glyphWidth[glyphIndex],
						this.glyphHeight[glyphIndex], 0, x, y - this.offsetY[glyphIndex],
						Graphics.TOP | Graphics.LEFT);
			}

			// Stops once the pen reaches the clip's right edge, since later glyphs would be
			// clipped anyway.
			if ((x += glyphWidth - 1) >= this.clipRight) {
				break;
			}
		}

		this.restoreClip(graphics);
	}

	public final void drawStringJustified(Graphics graphics, String str, int x, int y, int maxWidth) {
		this.saveClip(graphics);
		if (y - this.lineHeight > this.clipBottom) {
			return;
		}

		y += this.ascent;
		int fraction = 0;
		int spaceWidth = 0;
		int textWidth = this.stringWidth(str);
		int strLength = str.length();
		// Per-character squeeze in 1/256 pixel units so the text fits maxWidth
		if (textWidth > maxWidth && strLength > 1) {
			// Spreads the overflow over the gaps between characters, so 105 pixels of text, 100
			// allowed and 11 characters give 5 * 256 / 10 = 128, half a pixel per gap.
			spaceWidth = (textWidth - maxWidth) * 256 / (strLength - 1);
		}

		int glyphWidth;
		for (int i = 0; i < strLength; ++i) {
			int glyphIndex = this.glyphIndex(str.charAt(i));
			if ((glyphWidth = this.glyphWidth[glyphIndex]) > 0) {
				graphics.drawRegion(this.fontImage, this.srcX[glyphIndex], this.srcY[glyphIndex], this.glyphWidth[glyphIndex],
						this.glyphHeight[glyphIndex], 0, x, y - this.offsetY[glyphIndex],
						Graphics.TOP | Graphics.LEFT);
			}

			x += glyphWidth - 1;
			if (spaceWidth > 0) {
				int accumulated = fraction + spaceWidth;
				// Carries the sub-pixel remainder forward: with 128 per gap, the first gap leaves
				// x unchanged with fraction 128, and the second reaches 256 and moves x left by
				// one pixel with fraction 0.
				x -= (accumulated & 0xff00) >> 8;
				fraction = accumulated & 0xff;
			}

			if (x >= this.clipRight) {
				break;
			}
		}

		this.restoreClip(graphics);
	}

	private void saveClip(Graphics graphics) {
		this.clipX = graphics.getClipX();
		this.clipY = graphics.getClipY();
		this.clipWidth = graphics.getClipWidth();
		this.clipHeight = graphics.getClipHeight();
		this.clipRight = this.clipX + this.clipWidth;
		this.clipBottom = this.clipY + this.clipHeight;
	}

	private void restoreClip(Graphics graphics) {
		graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
	}
}
