/*
 * End-of-demo score screen: the constructor lays out every label and the score icon, showSummary()
 * and showResult() fill in the totals, rank and best score, and update() animates the icon.
 * showSummary() calls the parent first and then reads totalScore, collected, collectable and title
 * from it, so the labels show what the parent stored. All text goes through the shared
 * TextBuilder, which is cleared and refilled before each label is set.
 */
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
  /**
   * Seconds elapsed, wrapped to at most 2, driving the icon's pulse.
   */
  private float spin = 0.0f;
  private TextLabel titleText;
  private TextLabel scoreText;
  private TextLabel rankText;
  private TextLabel bestText;
  private TextLabel collectedText;
  private TextLabel collectableText;

  public ScoreScreen(Context context) {
    Typeface typeface = Typeface.create("sans", Typeface.BOLD);
    // One atlas, built from a bold sans face at size 64 with a fixed character set, serves every
    // label on this screen.
    GlyphAtlas glyphAtlas = new GlyphAtlas(typeface, 64.0f, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789. -'\":;,?!&*()=%/");
    SpaceOut.configureFont(glyphAtlas);
    this.titleText = new TextLabel(glyphAtlas);
    this.titleText.setTextSize(0.27f);
    this.titleText.setText("Demo Completed!");
    // Alignment 1,1 is used for centred labels; collectedText uses 2 and collectableText 0 so they
    // sit either side of the "/".
    this.titleText.setAlignment(1, 1);
    this.titleText.setPosition(-0.5f, 0.2f);
    this.addChild(this.titleText);
    TextLabel totalScoreCaption = new TextLabel(glyphAtlas);
    totalScoreCaption.setTextSize(0.15f);
    totalScoreCaption.setText("Total score:");
    totalScoreCaption.setAlignment(1, 1);
    // Three captions share y -0.1 at x -0.9, 0 and 0.9, and the rank, score and best values sit
    // under them.
    totalScoreCaption.setPosition(0.0f, -0.1f);
    this.addChild(totalScoreCaption);
    TextLabel rankCaption = new TextLabel(glyphAtlas);
    rankCaption.setTextSize(0.15f);
    rankCaption.setText("World ranking:");
    rankCaption.setAlignment(1, 1);
    rankCaption.setPosition(-0.9f, -0.1f);
    this.addChild(rankCaption);
    TextLabel worldHighScoreCaption = new TextLabel(glyphAtlas);
    worldHighScoreCaption.setTextSize(0.15f);
    worldHighScoreCaption.setText("World high score:");
    worldHighScoreCaption.setAlignment(1, 1);
    worldHighScoreCaption.setPosition(0.9f, -0.1f);
    this.addChild(worldHighScoreCaption);
    this.scoreText = new TextLabel(glyphAtlas);
    this.scoreText.setTextSize(0.3f);
    this.scoreText.setText("0,000,000");
    this.scoreText.setAlignment(1, 1);
    this.scoreText.setPosition(0.0f, -0.3f);
    this.addChild(this.scoreText);
    this.rankText = new TextLabel(glyphAtlas);
    this.rankText.setTextSize(0.2f);
    this.rankText.setText("-");
    this.rankText.setAlignment(1, 1);
    this.rankText.setPosition(-0.9f, -0.275f);
    this.rankText.setColor(1.0f, 0.8f, 0.0f);
    this.addChild(this.rankText);
    this.bestText = new TextLabel(glyphAtlas);
    this.bestText.setTextSize(0.2f);
    this.bestText.setText("-");
    this.bestText.setAlignment(1, 1);
    this.bestText.setPosition(0.9f, -0.275f);
    this.addChild(this.bestText);
    // The icon sits at the right of the title, beside the collected and collectable counts.
    this.spinner = new ImageSprite(context, BlockIds.scoreIcon);
    this.spinner.setSize(0.4f);
    this.spinner.setPosition(0.65f, 0.2f);
    this.addChild(this.spinner);
    this.collectedText = new TextLabel(glyphAtlas);
    this.collectedText.setTextSize(0.3f);
    this.collectedText.setText("180");
    this.collectedText.setAlignment(2, 1);
    this.collectedText.setPosition(1.05f, 0.25f);
    this.addChild(this.collectedText);
    TextLabel slashLabel = new TextLabel(glyphAtlas);
    slashLabel.setTextSize(0.3f);
    slashLabel.setText("/");
    slashLabel.setAlignment(1, 1);
    slashLabel.setPosition(1.1f, 0.2f);
    this.addChild(slashLabel);
    this.collectableText = new TextLabel(glyphAtlas);
    this.collectableText.setTextSize(0.3f);
    this.collectableText.setText("300");
    this.collectableText.setAlignment(0, 1);
    this.collectableText.setPosition(1.15f, 0.15f);
    this.addChild(this.collectableText);
    TextLabel buyCaption = new TextLabel(glyphAtlas);
    buyCaption.setTextSize(0.2f);
    buyCaption.setText("Buy the full game to");
    buyCaption.setAlignment(1, 1);
    buyCaption.setPosition(0.0f, -0.6f);
    this.addChild(buyCaption);
    TextLabel levelsCaption = new TextLabel(glyphAtlas);
    levelsCaption.setTextSize(0.2f);
    levelsCaption.setText("access all 70 fiendish levels!");
    levelsCaption.setAlignment(1, 1);
    levelsCaption.setPosition(0.0f, -0.775f);
    this.addChild(levelsCaption);
  }

  @Override
  public final void showResult(int place, long bestScore) {
    // -1 means no rank and is shown as a dash.
    if (place == -1) {
      TextBuilder.sharedInstance.clear().appendString("-");
    } else {
      TextBuilder.sharedInstance.clear().appendIntGrouped(place, true);
      // Teens take th whatever their last digit is, so 11, 112 and 213 end in th, while 1, 101 and
      // 22 get st and nd.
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

    this.rankText.setTextFrom(TextBuilder.sharedInstance);
    // A best score of zero or less is shown as a dash; anything else is shown as the plain number.
    if (bestScore <= 0L) {
      TextBuilder.sharedInstance.clear().appendString("-");
    } else {
      TextBuilder.sharedInstance.clear().appendLong(bestScore);
    }

    this.bestText.setTextFrom(TextBuilder.sharedInstance);
  }

  @Override
  public final void showSummary(long placeScore, int score, int hash, String label) {
    // The parent runs first; the labels below read totalScore, collected, collectable and title
    // after it.
    super.showSummary(placeScore, score, hash, label);
    TextBuilder.sharedInstance.clear().appendLong(this.totalScore);
    this.scoreText.setTextFrom(TextBuilder.sharedInstance);
    TextBuilder.sharedInstance.clear().appendLong(this.collected);
    this.collectedText.setTextFrom(TextBuilder.sharedInstance);
    TextBuilder.sharedInstance.clear().appendLong(this.collectable);
    this.collectableText.setTextFrom(TextBuilder.sharedInstance);
    // The title gets " Completed!" appended, e.g. a title Nebula gives "Nebula Completed!".
    TextBuilder.sharedInstance.clear().appendString(this.title).appendString(" Completed!");
    this.titleText.setTextFrom(TextBuilder.sharedInstance);
  }

  @Override
  public final void update(RenderContext context) {
    // The frame delta is in milliseconds, so 16 gives 0.016 seconds.
    float seconds = context.getFrameDelta() / 1000f;
    this.spin += seconds;
    // Wraps spin into the range 0 to 2 seconds; the loop also handles a delta longer than one
    // period.
    while (this.spin > 2.0f) {
      this.spin -= 2.0f;
    }
    // Pulse and rotate the icon once every collectable has been collected
    if (this.collected == this.collectable) {
      // sin(spin * 180 degrees) completes one cycle every 2 seconds, so the size swings between
      // 0.35 and 0.45, and the rotation is 60 per second. With zero collectables the two counts
      // are also equal, so the icon animates then too.
      this.spinner.setSize(0.4f + FloatMath.sin(this.spin * 180.0f * 0.017453292f) * 0.05f);
      this.spinner.rotateBy(seconds * 60.0f);
    }
  }
}
