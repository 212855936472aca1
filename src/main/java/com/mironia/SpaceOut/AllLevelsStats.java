package com.mironia.SpaceOut;

import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.scene.SceneNode;

/**
 * The page shown after the last level: totals over every level of the current mode and the
 * world rank of the total.
 */
public abstract class AllLevelsStats extends SceneNode {
	protected long totalScore;
	protected int collected;
	protected int collectable;
	protected String title;

	/**
	 * Returns the total from the last showSummary call, or 0 before the first one.
	 */
	public final long getTotalScore() {
		return totalScore;
	}

	/**
	 * Gem totals have no place on this page.
	 */
	public final void setGemCount(int type, int got, int total) {
	}

	public abstract void showResult(int rank, long worldHigh);

	/**
	 * Stores the totals; subclasses call this first and then show them.
	 */
	public void showSummary(long total, int stars, int maxStars, String mode) {
		totalScore = total;
		collected = stars;
		collectable = maxStars;
		title = mode;
	}

	public abstract void update(RenderContext context);
}
