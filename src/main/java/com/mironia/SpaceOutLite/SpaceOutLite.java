/*
 * Lite edition of the game: each game start adds an upgrade button that links to a store listing,
 * and onItemAdded initializes the game with a level catalog, a score screen and the labels "Lite"
 * and "Market".
 */
package com.mironia.SpaceOutLite;

import com.mironia.SpaceOut.SpaceOut;
import com.mironia.SpaceOut.ScoreScreen;
import com.mironia.SpaceOut.LevelCatalog;
import com.mironia.Z3DLib.RenderContext;

public class SpaceOutLite extends SpaceOut {
	@Override
	protected final void onGameStarted() {
		addUpgradeButton("market://details?id=com.example.SpaceOutFull&referrer=utm_source%3Dlite%26utm_medium%3Dinapp%26utm_campaign%3DLite%2520Version");
	}

	@Override
	public final void onItemAdded(RenderContext renderContext) {
		initialize(renderContext, new LevelCatalog(this), new ScoreScreen(this),
				"Lite", "Market");
	}
}
