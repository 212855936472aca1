package com.mironia.SpaceOut;

import android.content.Context;
import android.graphics.Typeface;
import android.util.FloatMath;
import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.TextBuilder;
import com.mironia.Z3DLib.scene.GlyphAtlas;
import com.mironia.Z3DLib.scene.ImageSprite;
import com.mironia.Z3DLib.scene.TextLabel;

public final class ScoreScreen extends AllLevelsStats {
  private ImageSprite spinner;
  private float spin = 0.0f;
  private TextLabel titleText;
  private TextLabel scoreText;
  private TextLabel rankText;
  private TextLabel bestText;
  private TextLabel placeText;
  private TextLabel limitText;

  public ScoreScreen(Context context) {
    // Style 1 is Typeface.BOLD.
    Typeface typeface = Typeface.create("sans", 1);
    // The atlas holds only these characters, so any text set on a label below must use only them.
    GlyphAtlas glyphAtlas = new GlyphAtlas(typeface, 64.0f, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789. -'\":;,?!&*()=%/");
    SpaceOut.configureFont(glyphAtlas);
    this.titleText = new TextLabel(glyphAtlas);
    this.titleText.setTextSize(0.27f);
    this.titleText.setText("Demo Completed!");
    // Alignment 1,1 is used for centred labels; placeText uses 2 and limitText 0 so they sit
    // either side of the "/".
    this.titleText.setAlignment(1, 1);
    this.titleText.setPosition(-0.5f, 0.2f);
    this.addElement(this.titleText);
    TextLabel textLabel2 = new TextLabel(glyphAtlas);
    textLabel2.setTextSize(0.15f);
    textLabel2.setText("Total score:");
    textLabel2.setAlignment(1, 1);
    textLabel2.setPosition(0.0f, -0.1f);
    this.addElement(textLabel2);
    TextLabel textLabel3 = new TextLabel(glyphAtlas);
    textLabel3.setTextSize(0.15f);
    textLabel3.setText("World ranking:");
    textLabel3.setAlignment(1, 1);
    textLabel3.setPosition(-0.9f, -0.1f);
    this.addElement(textLabel3);
    TextLabel textLabel4 = new TextLabel(glyphAtlas);
    textLabel4.setTextSize(0.15f);
    textLabel4.setText("World high score:");
    textLabel4.setAlignment(1, 1);
    textLabel4.setPosition(0.9f, -0.1f);
    this.addElement(textLabel4);
    this.scoreText = new TextLabel(glyphAtlas);
    this.scoreText.setTextSize(0.3f);
    // These are placeholders until showSummary and showResult fill them in.
    this.scoreText.setText("0,000,000");
    this.scoreText.setAlignment(1, 1);
    this.scoreText.setPosition(0.0f, -0.3f);
    this.addElement(this.scoreText);
    this.rankText = new TextLabel(glyphAtlas);
    this.rankText.setTextSize(0.2f);
    this.rankText.setText("-");
    this.rankText.setAlignment(1, 1);
    this.rankText.setPosition(-0.9f, -0.275f);
    this.rankText.setColor(1.0f, 0.8f, 0.0f);
    this.addElement(this.rankText);
    this.bestText = new TextLabel(glyphAtlas);
    this.bestText.setTextSize(0.2f);
    this.bestText.setText("-");
    this.bestText.setAlignment(1, 1);
    this.bestText.setPosition(0.9f, -0.275f);
    this.addElement(this.bestText);
    this.spinner = new ImageSprite(context, BlockIds.scoreIcon);
    this.spinner.setSize(0.4f);
    this.spinner.setPosition(0.65f, 0.2f);
    this.addElement(this.spinner);
    this.placeText = new TextLabel(glyphAtlas);
    this.placeText.setTextSize(0.3f);
    this.placeText.setText("180");
    this.placeText.setAlignment(2, 1);
    this.placeText.setPosition(1.05f, 0.25f);
    this.addElement(this.placeText);
    TextLabel textLabel5 = new TextLabel(glyphAtlas);
    textLabel5.setTextSize(0.3f);
    textLabel5.setText("/");
    textLabel5.setAlignment(1, 1);
    textLabel5.setPosition(1.1f, 0.2f);
    this.addElement(textLabel5);
    this.limitText = new TextLabel(glyphAtlas);
    this.limitText.setTextSize(0.3f);
    this.limitText.setText("300");
    this.limitText.setAlignment(0, 1);
    this.limitText.setPosition(1.15f, 0.15f);
    this.addElement(this.limitText);
    TextLabel textLabel6 = new TextLabel(glyphAtlas);
    textLabel6.setTextSize(0.2f);
    textLabel6.setText("Buy the full game to");
    textLabel6.setAlignment(1, 1);
    textLabel6.setPosition(0.0f, -0.6f);
    this.addElement(textLabel6);
    TextLabel textLabel7 = new TextLabel(glyphAtlas);
    textLabel7.setTextSize(0.2f);
    textLabel7.setText("access all 70 fiendish levels!");
    textLabel7.setAlignment(1, 1);
    textLabel7.setPosition(0.0f, -0.775f);
    this.addElement(textLabel7);
  }

  @Override
  public final void showResult(int place, long bestScore) {
    // -1 means no ranking, shown as "-".
    if (place == -1) {
      TextBuilder.sharedInstance.clear().appendString("-");
    } else {
      TextBuilder.sharedInstance.clear().appendIntGrouped(place, true);
      // 11, 12 and 13 take "th" whatever the last digit, e.g. 112 -> "112th" but 122 -> "122nd".
      if (place % 100 == 11 || place % 100 == 12 || place % 100 == 13) {
        TextBuilder.sharedInstance.appendString("th");
      } else if (place % 10 == 1) {
        TextBuilder.sharedInstance.appendString("st");
      } else if (place % 10 == 2) {
        TextBuilder.sharedInstance.appendString("nd");
      } else if (place % 10 == 3) {
        TextBuilder.sharedInstance.appendString("rd");
      } else {
        TextBuilder.sharedInstance.appendString("th");
      }
    }

    // The shared builder is cleared and reused for every label, so each setTextFrom must run
    // before the next clear().
    this.rankText.setTextFrom(TextBuilder.sharedInstance);
    // Zero or negative best scores are shown as "-".
    if (bestScore <= 0L) {
      TextBuilder.sharedInstance.clear().appendString("-");
    } else {
      TextBuilder.sharedInstance.clear().appendLong(bestScore);
    }

    this.bestText.setTextFrom(TextBuilder.sharedInstance);
  }

  @Override
  public final void showSummary(long placeScore, int score, int hash, String label) {
    // The superclass call must come first, since totalScore, collected, collectable and title are
    // read right after it.
    super.showSummary(placeScore, score, hash, label);
    TextBuilder.sharedInstance.clear().appendLong(this.totalScore);
    this.scoreText.setTextFrom(TextBuilder.sharedInstance);
    TextBuilder.sharedInstance.clear().appendLong(this.collected);
    this.placeText.setTextFrom(TextBuilder.sharedInstance);
    TextBuilder.sharedInstance.clear().appendLong(this.collectable);
    this.limitText.setTextFrom(TextBuilder.sharedInstance);
    TextBuilder.sharedInstance.clear().appendString(this.title).appendString(" Completed!");
    this.titleText.setTextFrom(TextBuilder.sharedInstance);
  }

  @Override
  public final void update(RenderContext context) {
    float seconds = context.getFrameDelta() / 1000f;
    this.spin += seconds;
    // Keeps spin in (0, 2], so the sine pulse below spans one full 360° cycle every 2 seconds.
    while (this.spin > 2.0f) {
      this.spin -= 2.0f;
    }
    // Pulse and rotate the icon once every collectable has been collected
    if (this.collected == this.collectable) {
      // The icon size swings 0.4 ± 0.05, e.g. spin 0.5 -> sin 90° -> 0.45.
      this.spinner.setSize(0.4f + FloatMath.sin(this.spin * 180.0f * 0.017453292f) * 0.05f);
      this.spinner.rotateBy(seconds * 60.0f);
    }
  }
}
