package com.mironia.SpaceOut;

/**
 * What the menu knows of one level: its key, hint, saved score and rating for the current mode,
 * and its gem.
 */
final class LevelInfo {
	String name;
	String hint;
	boolean gem;
	int gemType;
	long score;
	float rating;

	/**
	 * The constructor ignores game and leaves every field at its default.
	 */
	LevelInfo(SpaceOut game) {
	}
}
