/*
 * Registers every stage object in a map keyed by its primaryName, while the levelKeys array alone
 * decides which levels exist and in what order. Level numbers are 1-based: build, getLabel and
 * getHint each turn level n into levelKeys[n - 1] and look that key up in the map. They then
 * return the stage's screen, first label or second label. size reports the length of levelKeys,
 * not the number of registered stages.
 */
package com.mironia.SpaceOut;

import java.util.HashMap;

import com.mironia.Z3DLib.render.GlRenderer;

public final class LevelCatalog extends LevelSet
{
	/**
	 * Holds 23 textures in fixed order, and the stage builders pass this same array to every
	 * BlockGroup they create.
	 */
	static final int[] blockTextures = { Textures.block1, Textures.block2, Textures.block3, Textures.block4, Textures.block5, Textures.block6, Textures.block7, Textures.block8, Textures.block9, Textures.block10, Textures.block11, Textures.block12, Textures.block13, Textures.block14, Textures.block15, Textures.block16, Textures.block17, Textures.block18, Textures.block19, Textures.block20, Textures.block21, Textures.block22, Textures.block23 };
	/**
	 * Raw map from a stage's primaryName to the stage, so lookups need a cast. A second stage with
	 * the same name replaces the first.
	 */
	private HashMap levelsByKey = new HashMap();
	/**
	 * Gives the play order: level 1 is intro1, and level 9 is circle1 although it is registered
	 * sixth. Every key listed here must also be registered below, or the lookup returns null and
	 * the call on the stage throws NullPointerException.
	 */
	private String[] levelKeys = { "intro1", "intro2", "simple1", "simple6", "circle3", "simple9", "constel3", "simple3", "circle1", "torque5" };
	/**
	 * Stages reach this through their catalog reference when building models and screens.
	 */
	SpaceOut activity;
	
	public LevelCatalog(SpaceOut activity)
	{
		this.activity = activity;
		
		// Each stage is stored under its primaryName, which has to match an entry in levelKeys for
		// the stage to be playable.
		BaseStage stage = new TriangleLevel(this, "intro1", "Introduction");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new SmallBlockLevel(this, "intro2", "Spin to Win");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new BlockRowLevel(this, "simple1", "Mind the Gap");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new ArcStage(this, "simple6", "The Bow");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new SquareStage(this, "circle3", "Low Orbit");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new OrbitStage(this, "circle1", "The Ring");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new SpiralLevel(this, "simple9", "Caterpillar");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new ArmLevel(this, "constel3", "Orion");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new SpinLevel(this, "simple3", "The Grinder");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new RingLevel(this, "torque5", "The Spinner");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new EngineLevel(this, "circle7", "The Engine");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new TrailBlazerLevel(this, "switch1", "Trail Blazer");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new PatternLevel(this, "perfect5", "It's a trap!");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new FlipperLevel(this, "classic4", "Pinball Wizard");
		this.levelsByKey.put(stage.primaryName, stage);
		stage = new GravityLevel(this, "gravity6", "Gravity Lab");
		this.levelsByKey.put(stage.primaryName, stage);
	}
	
	@Override
	public final int size()
	{
		return this.levelKeys.length;
	}
	
	@Override
	public final LevelScreen build(GlRenderer renderer, int level)
	{
		// Level 0 or any level above size() indexes outside levelKeys and throws
		// ArrayIndexOutOfBoundsException. Level 3, for example, reads "simple1" and builds the
		// BlockRowLevel stage.
		BaseStage stage = (BaseStage) this.levelsByKey.get(this.levelKeys[level - 1]);
		return stage.build(renderer, level);
	}
	
	@Override
	public final String getLabel(int level)
	{
		BaseStage stage = (BaseStage) this.levelsByKey.get(this.levelKeys[level - 1]);
		return stage.primaryName;
	}
	
	@Override
	public final String getHint(int level)
	{
		BaseStage stage = (BaseStage) this.levelsByKey.get(this.levelKeys[level - 1]);
		return stage.secondaryName;
	}
}
