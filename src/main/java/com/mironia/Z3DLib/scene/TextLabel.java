/*
 * Holds its own copy of the text and draws it with a FontAtlas, re-measuring whenever the text is
 * set. draw scales by textSize and shifts for alignment, then hands the text to font.drawText.
 * maxWidth is passed to the font as the per-character spacing, both when measuring and when
 * drawing.
 */
package com.mironia.Z3DLib.scene;

import com.mironia.Z3DLib.Matrix4;
import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.TextBuilder;
import com.mironia.Z3DLib.render.GlRenderer;

/**
 * 
 * 功能：文字标签
 * 
 */
public final class TextLabel extends SceneNode {
	public TextLabel(FontAtlas font) {
		this.text = new StringBuilder(100);
		this.textSize = 10.0F;
		this.horizontalAlign = 0;
		this.verticalAlign = 0;
		this.clip = false;
		this.maxWidth = 0.0F;
		this.textWidth = 0.0F;
		this.textHeight = 0.0F;
		this.font = font;
	}

	/**
	 * Runs only from setText and setTextBuilder, and is skipped when there is no font.
	 */
	private void updateLayout() {
		if (this.font != null) {
			this.textWidth = this.font.measureWidth(this.text, this.maxWidth);
			this.textHeight = this.font.measureHeight(this.text);
		}
	}

	public final float init() {
		return this.maxWidth;
	}

	public final void setTextSize(float scale) {
		this.textSize = scale;
	}

	public final void setAlignment(int horizontal, int vertical) {
		this.horizontalAlign = horizontal;
		this.verticalAlign = vertical;
	}

	@Override
	public final void draw(GlRenderer renderer) {
		prepareDraw(renderer);
		Matrix4 matrix = renderer.getCurrentMatrix().scale(
				this.textSize, this.textSize, 1.0F);
		// Horizontal alignment: 0 leaves the text as is, 1 centres it, 2 right-aligns it. Example:
		// width 4 shifts by -2 for 1 and by -4 for 2.
		if (this.horizontalAlign == 1)
			matrix.translateBy(-this.textWidth / 2.0F, 0.0F, 0.0F);
		else if (this.horizontalAlign == 2)
			matrix.translateBy(-this.textWidth, 0.0F, 0.0F);

		// Vertical alignment: 0 shifts up by textHeight, 1 by half of textHeight minus 0.5, and 2
		// down one line. textHeight counts only line breaks, so single-line text has height 0.
		if (this.verticalAlign == 0)
			matrix.translateBy(0.0F, this.textHeight, 0.0F);
		else if (this.verticalAlign == 1)
			matrix.translateBy(0.0F, this.textHeight * 0.5F - 0.5F, 0.0F);
		else if (this.verticalAlign == 2) {
			matrix.translateBy(0.0F, -1.0F, 0.0F);
		}

		if (this.clip) {
			renderer.pushMode(2);
		}
		this.font.drawText(renderer, this.text, this.maxWidth);

		if (this.clip) {
			renderer.popMode();
		}

		drawChildren(renderer);
		endDraw(renderer);
	}

	@Override
	public final void updateTree(RenderContext context, boolean recursive) {
		releaseVertexBuffer(context);
		releaseIndexBuffer(context);
		this.font.updateTree(context, recursive);
		if ((recursive) && (this.children != null)) {
			int i = this.children.size();
			for (int j = 0; j < i; j++)
				((SceneNode) this.children.get(j)).updateTree(
						context, recursive);
		}
	}

	public final void setTextFrom(TextBuilder source) {
		setTextBuilder(source.getBuffer());
	}

	public final void setText(String source) {
		this.text.setLength(0);
		this.text.append(source);
		updateLayout();
	}

	/**
	 * Copies character by character into the reused buffer, then re-measures.
	 */
	public final void setTextBuilder(StringBuilder source) {
		this.text.setLength(0);

		int j = source.length();
		for (int i = 0; i < j; ++i) {
			this.text.append(source.charAt(i));
		}

		updateLayout();
	}

	private StringBuilder text;
	private FontAtlas font;
	private float textSize;
	private int horizontalAlign;
	private int verticalAlign;
	private boolean clip;
	private float maxWidth;
	private float textWidth;
	private float textHeight;
}
