/*
 * Renders each character of a string into one power-of-two ARGB bitmap and builds a matching quad
 * for each glyph, so text can be drawn as textured quads. The style setters only change fields,
 * and nothing is drawn until buildAtlas reads them all. buildAtlas first widens every glyph cell
 * by the padding that each enabled effect needs. It then sizes the bitmap from the summed cell
 * area and walks the string drawing shadow, glow, stroke and fill layers while writing texture
 * coordinates, positions and normals. Entry 0 of the vertex arrays is a unit quad over the whole
 * bitmap, so glyph indices start at 1.
 */
package com.mironia.Z3DLib.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

public final class GlyphAtlas extends FontAtlas {
    private float topRed = 1.0F;
    private float topGreen = 1.0F;
    private float topBlue = 1.0F;
    private float topAlpha = 1.0F;
    /**
     * topStop and bottomStop are fractions of the gradient span held in solid top or bottom color;
     * at their default of 0 the two colors blend over the whole cell.
     */
    private float topStop = 0.0F;
    private float bottomRed = 1.0F;
    private float bottomGreen = 1.0F;
    private float bottomBlue = 1.0F;
    private float bottomAlpha = 1.0F;
    private float bottomStop = 0.0F;
    /**
     * When non-null this bitmap replaces the gradient as a repeating fill.
     */
    private Bitmap fillImage = null;
    /**
     * A non-zero value makes the fill paint stroke-and-fill and widens each cell by this many
     * pixels.
     */
    private float outlineWidth = 0.0F;
    private float strokeRed = 0.0F;
    private float strokeGreen = 0.0F;
    private float strokeBlue = 0.0F;
    private float strokeAlpha = 1.0F;
    private float strokeWidth = 4.0F;
    private boolean strokeEnabled = false;
    private float shadowRed = 0.0F;
    private float shadowGreen = 0.0F;
    private float shadowBlue = 0.0F;
    private float shadowAlpha = 1.0F;
    private float shadowOffsetX = 10.0F;
    /**
     * Shadow offsets are in canvas pixels, where positive Y moves the shadow down.
     */
    private float shadowOffsetY = 10.0F;
    private float shadowBlur = 4.0F;
    private boolean shadowEnabled = false;
    private float glowRed = 1.0F;
    private float glowGreen = 1.0F;
    private float glowBlue = 1.0F;
    private float glowAlpha = 0.5F;
    private float glowWidth = 10.0F;
    private float glowBlur = 4.0F;
    private boolean glowEnabled = false;
    private Typeface typeface;
    private String text;

    /**
     * scale becomes the paint text size in pixels; the text is kept and only rendered by
     * buildAtlas.
     */
    public GlyphAtlas(Typeface typeface, float scale, String text) {
        this.fontSize = scale;
        this.textureId = 0;
        this.typeface = typeface;
        this.text = text;
    }

    /**
     * 组织4个大小为8位的color代码，a|r|g|b，color值为0~1之间的浮点数
     */
    private static int colorInt(float a, float r, float g, float b) {
        // Each channel is scaled to 0..255 and masked to 8 bits, so out-of-range input wraps
        // rather than clamps: 1.5 gives 382 & 0xFF = 126. Example (1,1,0,0) gives 0xFFFF0000,
        // opaque red.
        return ((((int)(255.0F * a)) & 0xFF) << 24) + ((((int)(255.0F * r)) & 0xFF) << 16) + ((((int)(255.0F * g)) & 0xFF) << 8) + (((int)(255.0F * b)) & 0xFF);
    }

    /**
     * Resets the top gradient color to opaque white, held solid over the first tenth of the span;
     * the bottom color is untouched.
     */
    public final void init() {
        topRed = 1.0F;
        topGreen = 1.0F;
        topBlue = 1.0F;
        topAlpha = 1.0F;
        topStop = 0.1F;

    }

    /**
     * Alpha is forced to opaque; the width also becomes cell padding when buildAtlas runs.
     */
    public final void setStroke(float red, float green, float blue, float width) {
        this.strokeRed = red;
        this.strokeGreen = green;
        this.strokeBlue = blue;
        this.strokeAlpha = 1.0F;
        this.strokeWidth = width;
        this.strokeEnabled = true;
    }

    /**
     * Glow padding is width plus twice blur; with the defaults of 10 and 4 that is 18 pixels per
     * cell, 9 on each side.
     */
    public final void setGlow(float red, float green, float blue, float alpha, float width, float blur) {
        this.glowRed = red;
        this.glowGreen = green;
        this.glowBlue = blue;
        this.glowAlpha = alpha;
        this.glowWidth = width;
        this.glowBlur = blur;
        this.glowEnabled = true;
    }

    /**
     * Decodes the resource at its stored pixel size because inScaled is off, then copies it at 35
     * percent with bitmap filtering and recycles the original; for example, 200 x 100 becomes 70 x
     * 35. This fill takes precedence over the gradient.
     */
    public final void setTexture(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), resId, options);
        int width = (int)((float)source.getWidth() * 0.35F);
        int height = (int)((float)source.getHeight() * 0.35F);
        Canvas canvas = new Canvas();
        Matrix matrix = new Matrix();
        matrix.setScale(0.35F, 0.35F);
        Bitmap scaled = Bitmap.createBitmap(width, height, source.getConfig());
        scaled.setDensity(source.getDensity());
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.setBitmap(scaled);
        // setBitmap resets the canvas matrix, so the scale is applied after it
        canvas.concat(matrix);
        canvas.drawBitmap(source, 0.0F, 0.0F, paint);
        source.recycle();
        this.fillImage = scaled;
    }

    /**
     * Sets a light bluish bottom color held solid over the last tenth; after init as well, the
     * gradient stops become 0, 0.1, 0.9, 1.
     */
    public final void resetGradientBottom() {
        this.bottomRed = 0.7F;
        this.bottomGreen = 0.7F;
        this.bottomBlue = 1.0F;
        this.bottomAlpha = 1.0F;
        this.bottomStop = 0.1F;
    }

    public final void enableOutline() {
        this.outlineWidth = 7.0F;
    }

    /**
     * Run this after all style setters; it reads them once and fills the glyph map, glyph widths,
     * bitmap and vertex data that FontAtlas holds.
     */
    public final void buildAtlas() {
        Paint fillPaint = new Paint();
        fillPaint.setARGB(255, 255, 255, 255);
        fillPaint.setAntiAlias(true);
        fillPaint.setTypeface(typeface);
        fillPaint.setTextSize(this.fontSize);
        // fontSpacing is the unpadded line height; each cell is fontSpacing + padHeight pixels
        // tall.
        float fontSpacing = fillPaint.getFontSpacing();
        float descent = fillPaint.descent();
        float[] charWidths = new float[text.length()];

        this.glyphWidths = new float[text.length()];
        fillPaint.getTextWidths(this.text, charWidths);
        float padLeft = 0.0F;
        float padBottom = 0.0F;
        float padHeight = 0.0F;
        float padWidth = 0.0F;
        // padWidth and padHeight are the total extra cell size, and padLeft and padBottom shift
        // the pen inside the cell. Each effect only raises them, so the largest effect wins
        // instead of the effects summing.
        if(this.outlineWidth > 0.0F) {
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setStrokeWidth(this.outlineWidth);
            padWidth = this.outlineWidth;
            padHeight = this.outlineWidth;
            padLeft = this.outlineWidth / 2.0F;
            padBottom = this.outlineWidth / 2.0F;
        }

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(this.strokeWidth);
        strokePaint.setColor(colorInt(this.strokeAlpha, this.strokeRed, this.strokeGreen, this.strokeBlue));
        strokePaint.setAntiAlias(true);
        strokePaint.setTypeface(this.typeface);
        strokePaint.setTextSize(this.fontSize);

        // Example: an outline of 7 with a stroke of 4 keeps padWidth at 7 and padLeft at 3.5.
        if(this.strokeEnabled) {
            if(strokeWidth > padWidth) {
                padWidth = this.strokeWidth;
            }

            if(strokeWidth > padHeight) {
                padHeight = this.strokeWidth;
            }

            if(strokeWidth / 2.0F > padLeft) {
                padLeft = this.strokeWidth / 2.0F;
            }

            if(strokeWidth / 2.0F > padBottom) {
                padBottom = this.strokeWidth / 2.0F;
            }
        }

        Paint glowPaint = new Paint();
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(this.glowWidth);
        glowPaint.setColor(colorInt(this.glowAlpha, this.glowRed, this.glowGreen, this.glowBlue));
        glowPaint.setAntiAlias(true);
        glowPaint.setTypeface(this.typeface);
        glowPaint.setTextSize(this.fontSize);
        glowPaint.setMaskFilter(new BlurMaskFilter(this.glowBlur, BlurMaskFilter.Blur.NORMAL));

        if(this.glowEnabled) {
            if(glowWidth + 2.0F * this.glowBlur > padWidth) {
                padWidth = this.glowWidth + 2.0F * this.glowBlur;
            }

            if(glowWidth + 2.0F * this.glowBlur > padHeight) {
                padHeight = this.glowWidth + 2.0F * this.glowBlur;
            }

            if((glowWidth + 2.0F * this.glowBlur) / 2.0F > padLeft) {
                padLeft = (this.glowWidth + 2.0F * this.glowBlur) / 2.0F;
            }

            if((glowWidth + 2.0F * this.glowBlur) / 2.0F > padBottom) {
                padBottom = (this.glowWidth + 2.0F * this.glowBlur) / 2.0F;
            }
        }

        Paint shadowPaint = new Paint();
        shadowPaint.setColor(colorInt(this.shadowAlpha, this.shadowRed, this.shadowGreen, this.shadowBlue));
        shadowPaint.setAntiAlias(true);
        shadowPaint.setTypeface(this.typeface);
        shadowPaint.setTextSize(this.fontSize);
        shadowPaint.setMaskFilter(new BlurMaskFilter(this.shadowBlur, BlurMaskFilter.Blur.NORMAL));
        // Shadow padding adds the offset on one side only: padLeft takes a negative X offset and
        // padBottom a positive Y offset. The defaults (offset 10,10, blur 4) give padWidth and
        // padHeight 18, padLeft 4 and padBottom 14.
        if(this.shadowEnabled) {
            if(2.0F * this.shadowBlur + Math.abs(this.shadowOffsetX) > padWidth) {
                padWidth = Math.abs(this.shadowOffsetX) + 2.0F * this.shadowBlur;
            }

            if(2.0F * this.shadowBlur + Math.abs(this.shadowOffsetY) > padHeight) {
                padHeight = Math.abs(this.shadowOffsetY) + 2.0F * this.shadowBlur;
            }

            if(this.shadowBlur + (this.shadowOffsetX < 0.0F?-this.shadowOffsetX:0.0F) > padLeft) {
                padLeft = this.shadowBlur + (this.shadowOffsetX < 0.0F?-this.shadowOffsetX:0.0F);
            }

            if(this.shadowBlur + (this.shadowOffsetY > 0.0F?this.shadowOffsetY:0.0F) > padBottom) {
                padBottom = this.shadowBlur + (this.shadowOffsetY > 0.0F?this.shadowOffsetY:0.0F);
            }
        }

        if(this.fillImage != null) {
            fillPaint.setShader(new BitmapShader(this.fillImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        } else {
            int topColor = colorInt(this.topAlpha, this.topRed, this.topGreen, this.topBlue);
            int bottomColor = colorInt(this.bottomAlpha, this.bottomRed, this.bottomGreen, this.bottomBlue);
            int[] colors = new int[]{topColor, topColor, bottomColor, bottomColor};
            // Stops {0, topStop, 1-bottomStop, 1} hold the top color, blend, then hold the bottom
            // color.
            float[] stops = new float[]{0.0F, this.topStop, 1.0F - this.bottomStop, 1.0F};
            // The gradient period of 1 + fontSpacing + padHeight equals the row pitch used below,
            // so REPEAT gives every row the same gradient.
            fillPaint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, 1.0F + fontSpacing + padHeight, colors, stops, Shader.TileMode.REPEAT));
        }

        // Estimates the needed pixels from the padded cells only; the 2-pixel gaps and row gaps
        // are not counted, hence the 1.2 margin below.
        float area = 0.0F;
        for(int i = 0; i < this.text.length(); ++i) {
            float cellWidth = charWidths[i] + padWidth;
            area += cellWidth * (fontSpacing + padHeight);
        }

        this.bitmapWidth = 16;
        this.bitmapHeight = 16;

        // 交替加倍宽高，直到面积足够容纳所有字符
        while(1.2F * area > this.bitmapWidth * this.bitmapHeight) {
            // Width doubles when the sides are equal and height doubles when width is larger; for
            // 1.2*area = 6000 the size goes 16x16, 32x16, 32x32, 64x32, 64x64, then 128x64.
            if(this.bitmapWidth > this.bitmapHeight) {
                this.bitmapHeight *= 2;
            } else {
                this.bitmapWidth *= 2;
            }
        }

        // Each side is capped at 1024 only after the loop ends.
        if(this.bitmapWidth > 1024) {
            this.bitmapWidth = 1024;
        }

        if(this.bitmapHeight > 1024) {
            this.bitmapHeight = 1024;
        }
        bitmap = Bitmap.createBitmap(this.bitmapWidth, this.bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.bitmap);
        canvas.drawARGB(0, 0, 0, 0);
        // The pen starts 1 pixel in, and penY is the bottom edge of the first row of cells.
        float penX = 1.0F;
        float penY = fontSpacing + padHeight;
        // This padded cell height is the unit that quad positions and glyphWidths are divided by.
        this.fontSpacing = fontSpacing + padHeight;
        // Slot 0 maps the whole bitmap, with four vertices of two floats each; glyph i uses slot i
        // + 1.
        float[] textureCoords = new float[(this.text.length() + 1) * 2 * 4];
        textureCoords[0] = 1.0F;
        textureCoords[1] = 0.0F;
        textureCoords[2] = 0.0F;
        textureCoords[3] = 0.0F;
        textureCoords[4] = 1.0F;
        textureCoords[5] = 1.0F;
        textureCoords[6] = 0.0F;
        textureCoords[7] = 1.0F;
        int texOffset = 8;//纹理坐标写入的offset

        // Three floats per vertex, in the order top-right, top-left, bottom-right, bottom-left,
        // which matches the texture coordinate order.
        float[] positions = new float[(this.text.length() + 1) * 3 * 4];
        positions[0] = 1.0F;
        positions[1] = 1.0F;
        positions[2] = 0.0F;
        positions[3] = 0.0F;
        positions[4] = 1.0F;
        positions[5] = 0.0F;
        positions[6] = 1.0F;
        positions[7] = 0.0F;
        positions[8] = 0.0F;
        positions[9] = 0.0F;
        positions[10] = 0.0F;
        positions[11] = 0.0F;
        int posOffset = 12; //顶点坐标写入的offset

        int normalsLength = (this.text.length() + 1) * 3 * 4;
        // Every vertex normal is +Z.
        float[] normals = new float[normalsLength];
        normals[0] = 0.0F;
        normals[1] = 0.0F;
        normals[2] = 1.0F;
        normals[3] = 0.0F;
        normals[4] = 0.0F;
        normals[5] = 1.0F;
        normals[6] = 0.0F;
        normals[7] = 0.0F;
        normals[8] = 1.0F;
        normals[9] = 0.0F;
        normals[10] = 0.0F;
        normals[11] = 1.0F;
        int normalOffset = 12;

        for(int index = 0; index < this.text.length(); ++index) {
            int codePoint = this.text.codePointAt(index);
            // Stored as index + 1 because slot 0 is the whole-atlas quad.
            this.glyphMap.put(codePoint, index + 1);

            // u spans the padded cell width; v0 is the cell's bottom edge and v1 its top, so the
            // y=1 vertices sample the top of the glyph.
            float u0 = penX / (float)this.bitmapWidth;
            float u1 = (charWidths[index] + penX + padWidth) / (float)this.bitmapWidth;
            float v0 = penY / (float)this.bitmapHeight;
            float v1 = (penY - fontSpacing - padHeight) / (float)this.bitmapHeight;

            textureCoords[texOffset++] = u1;
            textureCoords[texOffset++] = v1;
            textureCoords[texOffset++] = u0;
            textureCoords[texOffset++] = v1;
            textureCoords[texOffset++] = u1;
            textureCoords[texOffset++] = v0;
            textureCoords[texOffset++] = u0;
            textureCoords[texOffset++] = v0;
            // Quads are one unit tall and as wide as the cell relative to its height: a width of
            // 20, padWidth 0 and a cell height of 40 give 0.5.
            float quadWidth = (charWidths[index] + padWidth) / (fontSpacing + padHeight);
            // Adds only outlineWidth, not the stroke, glow or shadow padding.
            this.glyphWidths[index] = (charWidths[index] + this.outlineWidth) / (fontSpacing + padHeight);

            positions[posOffset++] = quadWidth;
            positions[posOffset++] = 1.0F;
            positions[posOffset++] = 0.0F;
            positions[posOffset++] = 0.0F;
            positions[posOffset++] = 1.0F;
            positions[posOffset++] = 0.0F;
            positions[posOffset++] = quadWidth;
            positions[posOffset++] = 0.0F;
            positions[posOffset++] = 0.0F;
            positions[posOffset++] = 0.0F;
            positions[posOffset++] = 0.0F;
            positions[posOffset++] = 0.0F;

            normals[normalOffset++] = 0.0F;
            normals[normalOffset++] = 0.0F;
            normals[normalOffset++] = 1.0F;
            normals[normalOffset++] = 0.0F;
            normals[normalOffset++] = 0.0F;
            normals[normalOffset++] = 1.0F;
            normals[normalOffset++] = 0.0F;
            normals[normalOffset++] = 0.0F;
            normals[normalOffset++] = 1.0F;
            normals[normalOffset++] = 0.0F;
            normals[normalOffset++] = 0.0F;
            normals[normalOffset++] = 1.0F;

            // The baseline sits descent above the padded bottom so that descenders stay inside the
            // cell.
            float drawX = penX + padLeft;
            float drawY = penY - padBottom;
            // Layers go shadow, glow, stroke, then fill, so the fill ends up on top.
            if(shadowEnabled) {
                canvas.drawText(this.text.substring(index, index + 1), drawX + this.shadowOffsetX, drawY - descent + this.shadowOffsetY, shadowPaint);
            }

            if(glowEnabled) {
                canvas.drawText(this.text.substring(index, index + 1), drawX, drawY - descent, glowPaint);
            }

            if(strokeEnabled) {
                canvas.drawText(this.text.substring(index, index + 1), drawX, drawY - descent, strokePaint);
            }
            canvas.drawText(this.text.substring(index, index + 1), drawX, drawY - descent, fillPaint);
            // Leaves a 2-pixel gap after each cell that no texture coordinate covers.
            penX += charWidths[index] + 2.0F + padWidth;

            // Wraps when the next cell would not fit; the next row starts one cell height plus 1
            // pixel lower.
            if(index < this.text.length() - 1 && penX > (float)this.bitmapWidth - (charWidths[index + 1] + padWidth)) {
                penX = 1.0F;
                penY += 1.0F + fontSpacing + padHeight;
            }
        }

        // Writes the atlas dimensions as text at the pen position after the last glyph.
        canvas.drawText(this.bitmapWidth + " x " + this.bitmapHeight, penX, penY - descent, fillPaint);

        this.uploadInterleaved(positions, textureCoords, normals);
    }

}
