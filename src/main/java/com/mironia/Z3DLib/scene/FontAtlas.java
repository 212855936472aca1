/*
 * Renders a string of characters into one alpha-only bitmap and builds one quad per character, so
 * text is drawn by stepping a matrix across glyph quads. The constructor places glyphs left to
 * right in rows. For each glyph it records the texture rectangle and the width in units of the
 * font spacing, then uploads every quad as one interleaved buffer in which slot 0 is a whole-atlas
 * quad. drawText and the measure methods walk a string by code point, map each one to a slot
 * through glyphMap, and advance by glyphAdvance plus a per-call spacing, treating CR and LF as
 * line breaks. The texture is created on first use and re-created when the frame clock's
 * generation passes cacheStamp.
 */
package com.mironia.Z3DLib.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.mironia.Z3DLib.IntHashMap;
import com.mironia.Z3DLib.TextBuilder;
import com.mironia.Z3DLib.render.GlRenderer;

/**
 * 
 * 功能：位图字体
 * 
 */
public class FontAtlas extends SceneNode {
	public FontAtlas(Typeface typeface, String characters) {
		fontSize = 32.0F;
		textureId = 0;

		Paint paint = new Paint();
		paint.setARGB(255, 255, 255, 255);
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		paint.setTextSize(this.fontSize);
		// The font spacing is the pixel height of every glyph cell and also the unit for quad
		// sizes: a glyph quad is 1 tall and width/spacing wide.
		float spacing = paint.getFontSpacing();
		float descent = paint.descent();
		float[] widths = new float[characters.length()];
		this.glyphWidths = new float[characters.length()];
		paint.getTextWidths(characters, widths);

		// Estimates the atlas area as the sum of each glyph's cell (width × spacing), then adds
		// 20% slack in the loop below.
		float area = 0;
		for (int i = 0; i < characters.length(); ++i)
			area += widths[i] * spacing;
		this.bitmapWidth = 16;
		this.bitmapHeight = 16;
		// Doubles width and height in turn, width first when they are equal. Example: 10 glyphs of
		// width 16 at spacing 38 give area 6080 and a target of 7296, so 16x16 grows to 32x16,
		// 32x32, 64x32, 64x64 and stops at 128x64.
		while (1.2f * area > this.bitmapWidth * this.bitmapHeight) {
			if (this.bitmapWidth > this.bitmapHeight) {
				this.bitmapHeight *= 2;
			} else {
				this.bitmapWidth *= 2;
			}
		}
		// Each side is capped at 512 after the loop.
		if (this.bitmapWidth > 512)
			this.bitmapWidth = 512;
		if (this.bitmapHeight > 512)
			this.bitmapHeight = 512;

		this.bitmap = Bitmap.createBitmap(this.bitmapWidth, this.bitmapHeight,
				Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(bitmap);
		// Clears the bitmap to zero alpha so only drawn glyph coverage is opaque.
		canvas.drawARGB(0, 255, 255, 255);

		// Slot 0 holds a full quad; glyph n is stored in slot n + 1.
		float[] texCoords = new float[8 * (characters.length() + 1)];
		// Texture coordinates for the whole bitmap, listed in the same corner order as the
		// vertices below, which is the strip order used by drawPrimitive(5, ...). Mode 5 is a
		// triangle strip, and v = 0 is the top row of the bitmap.
		texCoords[0] = 1.0f;
		texCoords[1] = 0.0f;
		texCoords[2] = 0.0f;
		texCoords[3] = 0.0f;
		texCoords[4] = 1.0f;
		texCoords[5] = 1.0f;
		texCoords[6] = 0.0f;
		texCoords[7] = 1.0f;

		float[] vertices = new float[12 * (characters.length() + 1)];
		vertices[0] = 1.0f;
		vertices[1] = 1.0f;
		vertices[2] = 0.0f;
		vertices[3] = 0.0f;
		vertices[4] = 1.0f;
		vertices[5] = 0.0f;
		vertices[6] = 1.0f;
		vertices[7] = 0.0f;
		vertices[8] = 0.0f;
		vertices[9] = 0.0f;
		vertices[10] = 0.0f;
		vertices[11] = 0.0f;

		// Every vertex normal is +Z, both for slot 0 and for each glyph below.
		float[] normals = new float[12 * (characters.length() + 1)];
		normals[0] = 0.0f;
		normals[1] = 0.0f;
		normals[2] = 1.0f;
		normals[3] = 0.0f;
		normals[4] = 0.0f;
		normals[5] = 1.0f;
		normals[6] = 0.0f;
		normals[7] = 0.0f;
		normals[8] = 1.0f;
		normals[9] = 0.0f;
		normals[10] = 0.0f;
		normals[11] = 1.0f;

		// The write cursors start past slot 0, which takes 8 texture floats and 12 vertex and
		// normal floats per slot.
		int texIndex = 8;
		int vertexIndex = 12;
		int normalIndex = 12;
		this.fontSpacing = spacing;
		// The cursor starts 1 px in from the left, and y marks the bottom of the first cell row.
		float x = 1.0F;
		float y = spacing;

		for (int index = 0; index < characters.length(); index++) {
			int codePoint = characters.codePointAt(index);
			// Glyph slots start at 1 because slot 0 is the whole-atlas quad, so glyphWidths is
			// indexed by slot - 1.
			this.glyphMap.put(codePoint, index + 1);

			// The cell spans x to x + width horizontally and y - spacing to y vertically. Example:
			// x = 1 and width 16 in a 128-wide bitmap give u from about 0.0078 to 0.1328.
			float uLeft = x / this.bitmapWidth;
			float uRight = (x + widths[index]) / this.bitmapWidth;

			float vBottom = y / this.bitmapHeight;
			float vTop = (y - spacing) / this.bitmapHeight;
			texCoords[(texIndex++)] = uRight;
			texCoords[(texIndex++)] = vTop;
			texCoords[(texIndex++)] = uLeft;
			texCoords[(texIndex++)] = vTop;
			texCoords[(texIndex++)] = uRight;
			texCoords[(texIndex++)] = vBottom;
			texCoords[(texIndex++)] = uLeft;
			texCoords[(texIndex++)] = vBottom;

			// Example: width 16 at spacing 38 gives a quad about 0.42 wide and 1 tall.
			float glyphWidth = widths[index] / spacing;
			this.glyphWidths[index] = glyphWidth;
			vertices[(vertexIndex++)] = glyphWidth;
			vertices[(vertexIndex++)] = 1.0f;
			vertices[(vertexIndex++)] = 0.0f;
			vertices[(vertexIndex++)] = 0.0f;
			vertices[(vertexIndex++)] = 1.0f;
			vertices[(vertexIndex++)] = 0.0f;
			vertices[(vertexIndex++)] = glyphWidth;
			vertices[(vertexIndex++)] = 0.0f;
			vertices[(vertexIndex++)] = 0.0f;
			vertices[(vertexIndex++)] = 0.0f;
			vertices[(vertexIndex++)] = 0.0f;
			vertices[(vertexIndex++)] = 0.0f;

			normals[(normalIndex++)] = 0.0f;
			normals[(normalIndex++)] = 0.0f;
			normals[(normalIndex++)] = 1.0f;
			normals[(normalIndex++)] = 0.0f;
			normals[(normalIndex++)] = 0.0f;
			normals[(normalIndex++)] = 1.0f;
			normals[(normalIndex++)] = 0.0f;
			normals[(normalIndex++)] = 0.0f;
			normals[(normalIndex++)] = 1.0f;
			normals[(normalIndex++)] = 0.0f;
			normals[(normalIndex++)] = 0.0f;
			normals[(normalIndex++)] = 1.0f;

			// Drawing at y - descent puts the baseline high enough that descenders end at the cell
			// bottom y.
			canvas.drawText(characters.substring(index, index + 1), x, y
					- descent, paint);

			// Leaves a 2 px gap after each glyph so neighbouring texture rectangles do not bleed
			// into each other.
			x = x + (widths[index] + 2.0f);

			// Wraps to a new row when the next glyph would cross the right edge. The last-index
			// test comes first so widths[index + 1] is never read past the end. Rows are spaced
			// spacing + 1 px apart.
			if (index >= characters.length() - 1
					|| x <= this.bitmapWidth - widths[(index + 1)])
				continue;
			x = 1.0F;
			y = y + (1.0f + spacing);
		}

		// Writes the atlas size as text into the bitmap at the cursor after the last glyph.
		canvas.drawText(String.valueOf(this.bitmapWidth) + " x "
				+ this.bitmapHeight, x, y - descent, paint);

		// Passes the arrays in slot order, so slot n starts at vertex 4n. drawText relies on this
		// layout.
		uploadInterleaved(vertices, texCoords, normals);
	}

	private void uploadTexture(GlRenderer renderer) {
		// A zero id means no texture has been created yet.
		if ((this.textureId == 0) || (this.cacheStamp < frameClock.getGeneration())) {
			this.textureId = renderer.createTexture(this.bitmap);
			this.cacheStamp = frameClock.getFrameCount();
		}

		renderer.setTexture(this.textureId);
	}

	/**
	 * Returns the advance in quad units: the glyph width plus xOffset converted from pixels.
	 * Example: xOffset 3.8 at spacing 38 adds 0.1. A lookup result of -1 yields 0.
	 */
	private float glyphAdvance(int codePoint) {
		int slot = this.glyphMap.get(codePoint);
		if (slot == -1)
			return 0.0f;

		return this.glyphWidths[(slot - 1)] + this.xOffset / this.fontSpacing;
	}

	/**
	 * Adds lineHeight for each CR and each LF, so "a\nb" measures 1.0 at the default height, a
	 * CRLF counts twice, and single-line or empty text measures 0.
	 */
	public final float measureHeight(StringBuilder text) {
		float height = 0f;

		for (int i = 0; i < text.length(); ++i) {
			int codePoint = text.codePointAt(i);
			if ((codePoint == 10) || (codePoint == 13)) {
				height += lineHeight;
			}
		}

		return height;
	}

	public final float measureWidth(StringBuilder text, float characterSpacing) {
		// Converts the pixel spacing into quad units so it can be added to glyphAdvance.
		float addwidth = characterSpacing / this.fontSpacing;

		float linewidth = 0f;
		float maxwidth = 0.0f;
		for (int i = 0; i < text.length(); ++i) {
			int codePoint = text.codePointAt(i);
			if (this.glyphMap.containsKey(codePoint)) {
				linewidth += glyphAdvance(codePoint) + addwidth;
			} else {
				// Characters that are neither glyphs nor line breaks are skipped without adding
				// any width.
				if ((13 != codePoint) && (10 != codePoint))
					continue;

				if (linewidth > maxwidth) {
					maxwidth = linewidth;
				}

				linewidth = 0f;
			}
		}

		// Accounts for the last line, which has no break after it.
		if (linewidth > maxwidth) {
			maxwidth = linewidth;
		}

		return maxwidth;
	}

	public final float measure(TextBuilder textbuilder, float characterSpacing) {
		return measureWidth(textbuilder.getBuffer(), characterSpacing);
	}

	public final void setSpacing(float offset) {
		this.xOffset = offset;
	}

	@Override
	public final void draw(GlRenderer renderer) {
		prepareDraw(renderer);
		drawTextured(renderer);
		uploadTexture(renderer);
		renderer.drawPrimitive(5, 0, 4);
		endDraw(renderer);
	}

	public final void drawText(GlRenderer renderer, StringBuilder text,
			float characterSpacing) {
		float addwidth = characterSpacing / this.fontSpacing;
		drawTextured(renderer);
		uploadTexture(renderer);

		// The pushed matrix holds the start of the current line. Each glyph draws its 4 strip
		// vertices from 4 × slot and then moves right. A line break restores the line start, moves
		// down by lineHeight and saves that as the new line start.
		renderer.pushMatrix();
		for (int i = 0; i < text.length(); ++i) {
			int codePoint = text.codePointAt(i);
			if (this.glyphMap.containsKey(codePoint)) {
				renderer.drawPrimitive(5, 4 * this.glyphMap.get(codePoint), 4);
				renderer.getCurrentMatrix().translateBy(
						addwidth + glyphAdvance(codePoint), 0.0f, 0.0f);
			} else {
				if ((13 != codePoint) && (10 != codePoint)) {
					continue;
				}
				renderer.popMatrix();
				renderer.getCurrentMatrix().translateBy(0.0f, -lineHeight, 0.0f);
				renderer.pushMatrix();
			}
		}
		// Balances the last pushMatrix so the caller's matrix stack is unchanged.
		renderer.popMatrix();
	}

	public final void setLineSpacing(float height) {
		this.lineHeight = height;
	}

	protected FontAtlas() {
	}

	/**
	 * The constructor sets this to 32 px, the text size used to rasterize every glyph.
	 */
	protected float fontSize;
	protected int textureId;
	protected int bitmapWidth;
	protected int bitmapHeight;
	protected Bitmap bitmap;
	/**
	 * Maps a code point to its quad slot, which is 1-based.
	 */
	protected IntHashMap glyphMap = new IntHashMap(6);
	protected float[] glyphWidths;
	protected float fontSpacing;
	/**
	 * Holds the frame count from the last texture upload and is compared against the frame clock's
	 * generation.
	 */
	private int cacheStamp = 0;
	/**
	 * Extra advance in pixels that applies to every glyph, set with setSpacing.
	 */
	private float xOffset = 0.0f;
	/**
	 * Line step in quad units, where 1 equals one font spacing.
	 */
	private float lineHeight = 1.0f;
}
