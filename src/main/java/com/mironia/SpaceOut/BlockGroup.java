/*
 * Holds a grid of blocks as a scene node. build lays out cell states from seeded layout bits, an
 * optional pattern and queued special blocks. sweepCollide and explode turn ball and blast contact
 * into damage, and draw renders the cells. Cells sit on a 4.0 by 1.32 spacing in the node's local
 * space and are indexed columns * row + column. Active cells can be baked once into a shared
 * vertex buffer, where pristineFlags marks the slots still untouched; a hit clears a flag and sets
 * dirty, so the next draw rebuilds the index data through a native routine. remaining counts
 * active cells, and updateRemaining can fire a command when it reaches zero.
 */
package com.mironia.SpaceOut;

import android.util.FloatMath;

import com.mironia.Z3DLib.GeometryUtil;
import com.mironia.Z3DLib.Logger;
import com.mironia.Z3DLib.Matrix4;
import com.mironia.Z3DLib.MersenneTwister;
import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;

import java.nio.Buffer;

/**
 * Each cell is a child MovingBlock. A state above zero is strength that hits wear down, 0 marks an
 * empty cell that collisions ignore, and the layout code gives -1 to cells that damage never
 * reduces.
 */
public final class BlockGroup extends com.mironia.Z3DLib.scene.SceneNode
{
	private BlockModel blockModel;
	private BlockModel edgeModel;

	protected LevelScreen game;
	
	private int columns, rows;
	
	/**
	 * Index data for every baked slot, indicesPerBlock entries per slot, uploaded in build and
	 * handed to the native update on each dirty draw.
	 */
	private short[] slotIndices;
	private int indicesPerBlock;

	/**
	 * Cap on baked slots; active cells past it get staticSlot -1.
	 */
	private int maxVisible = 300;
	
	private QuadGrid grid;
	private int[] types;
	public int points;

	private int alignment;
	/**
	 * Texture ids for up to six block types; a cell's type indexes this table.
	 */
	private int[] typeTable = new int[6];
	private int typeCount = 0;
	/**
	 * Per-type index ranges for the baked draw: section i spans offsets[i] to offsets[i + 1], so
	 * this array needs one entry more than typeTable.
	 */
	private int[] offsets = new int[7];
	/**
	 * Two bytes per baked slot: 1 at 2k while slot k is untouched, and its type at 2k + 1. Null
	 * until build allocates the static buffer, and left null if that allocation fails.
	 */
	private byte[] pristineFlags;
	
	/**
	 * Row-major cells, created once in the constructor and rewritten in place by build.
	 */
	private MovingBlock[] cells;
	private boolean dirty = false;
	private boolean kickers = false;
	/**
	 * Local-space rectangle covering all cell boxes, used for early rejection in sweepCollide and
	 * explode.
	 */
	private Vector2 boundsMin = new Vector2();
	private Vector2 boundsMax = new Vector2();
	
	private Vector2 position = new Vector2();
	private float baseRotation = 0.0f;
	private float baseScale = 1.0f;
	
	private boolean startEnabled = true;
	private boolean enabled = true;

	/**
	 * Special blocks queued by addTimedBlock and addFixedBlock and copied into the grid on each
	 * build. The array holds 16, and a 17th add throws ArrayIndexOutOfBoundsException.
	 */
	private MovingBlock[] pendingBlocks = new MovingBlock[16];
	private int pendingCount = 0;
	
	private float spinAngle = 0.0f;
	private float spinBase = 0.0f;
	private Vector2 orbitCenter = new Vector2();
	private float orbitRadius = 0.0f;

	/**
	 * Scratch results shared by sweepCollide, hitRow and hitColumn: the best hit cell (-1 for
	 * none), and its fraction along the sweep or, during sampling, its squared distance.
	 */
	private int hitIndex;
	private float hitFraction;
	private Vec3 boundsCenter = new Vec3();
	/**
	 * Half the grid diagonal with an extra 16.0 term, used as the culling sphere radius around
	 * boundsCenter.
	 */
	private float radius;
	
	private int clearedCommand = -1;
	/**
	 * remaining as of the last updateRemaining or build, so the clear command fires only on the
	 * change to zero.
	 */
	private int prevRemaining = 0;
	private int maxSteps;
	
	private int groupId;
	private MersenneTwister random;
	private float threshold;
	private float countScale;
	private int layout;
	
	/**
	 * Count of active cells set by build and lowered by each destroyed block.
	 */
	public int remaining;

	private String pattern;
	
	public BlockGroup(LevelScreen game, int columns, int rows, int groupId, float threshold, 
			float countScale, int[] types, int layout, int alignment)
	{
		this.game = game;
		this.columns = columns;
		this.rows = rows;
		this.types = types;
		this.points = 0;
		this.alignment = alignment;
		
		cells = new MovingBlock[this.columns * this.rows];
		for (int x = 0; x < columns; x++)
		{
			for (int y = 0; y < rows; y++)
			{
				int cellIndex = this.columns * y + x;
				cells[cellIndex] = new MovingBlock(this.game, x, y);
				addChild(cells[cellIndex]);
			}
		}
		
		// The origin is the grid centre. The first cell centre is at 0,0 and the last at (columns
		// - 1) * 4.0, (rows - 1) * 1.32, so 10 by 5 cells give 18.0, 2.64.
		setOrigin((columns - 1) * 2.0f, (rows - 1) * 0.66f, 0.0f);
		boundsCenter.copyFrom(origin);
		boundsMin.set(-2.0f, -0.66f);
		// Each cell box reaches 2.0 either side horizontally and 0.66 vertically, so the bounds
		// run from half a cell before the first centre to half a cell past the last.
		boundsMax.set((columns * 4.0f) - 2.0f, (rows * 1.32f) - 0.66f);

		this.groupId = groupId;
		// build reseeds with groupId in the same way, so every build draws the same random
		// sequence.
		this.random = new MersenneTwister(this.groupId);
		this.threshold = threshold;
		this.countScale = countScale;
		this.layout = layout;

		float width = columns * 4.0f;
		float height = rows * 1.32f;
		// For 10 by 5 cells the width is 40 and the height 6.6, so the radius is sqrt(1600 + 43.56
		// + 16) / 2, about 20.37.
		radius = (float)Math.sqrt(width * width + height * height + 16.0f) / 2.0f;
	}

	/**
	 * Tests one vertical cell edge in column x against the local sweep from p1 to p2. near and far
	 * are how far the start and end lie in front of the edge along the travel direction. It
	 * returns true to stop the caller's scan, either because the sweep ends short of this edge or
	 * because an occupied cell was hit earlier than hitFraction. It returns false to let the scan
	 * go on to the next edge.
	 */
	private boolean hitRow(int x, float near, float far, float ballRadius, float half, Vector2 p1, Vector2 p2)
	{
		// The sweep ends before this edge, so the scan can stop here
		if (far > ballRadius)
		{
			return true;
		}
		
		if (near > ballRadius && far <= ballRadius)
		{
			// This is the fraction of the move where the ball's distance to the edge equals its
			// radius: near 3, far -1 and radius 0.5 give 2.5 / 4 = 0.625.
			float hit = (near - ballRadius) / (near - far);
			if (hit < hitFraction)
			{
				float hitY = p1.getY() * (1.0f - hit) + p2.getY() * hit;
				
				// This is the nearest row at the crossing height. The checks below also try the
				// row under or over it when the crossing lies within half of that row's edge, so a
				// ball meeting a corner still finds the neighbouring cell.
				int hitCellY = Math.round(hitY / 1.32f);
				
				if (hitCellY >= 0 && hitCellY < rows)
				{
					
					int hitIndex = columns * hitCellY + x;
					if (cells[hitIndex].state != 0)
					{
						hitFraction = hit;
						this.hitIndex = hitIndex;
						return true;
					}
				}
				
				float centerY = hitCellY * 1.32f;
				
				// hitCellY may equal rows when the crossing is just past the last row, so the row
				// below is still rows - 1 and in range.
				if (hitCellY > 0 && hitCellY <= rows && 
						hitY - (centerY - 0.66f) < half)
				{
					int hitIndex = columns * (hitCellY - 1) + x;
					if (cells[hitIndex].state != 0)
					{
						hitFraction = hit;
						this.hitIndex = hitIndex;
						return true;
					}
				}
				
				// The lower limit of -1 admits a crossing just before row 0, so row 0 is still
				// checked.
				if (hitCellY >= -1 && hitCellY < rows - 1 &&
						centerY + 0.66f - hitY < half)
				{
					int hitIndex = columns * (hitCellY + 1) + x;
					if (cells[hitIndex].state != 0)
					{
						hitFraction = hit;
						this.hitIndex = hitIndex;
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Same test as hitRow with the axes swapped: a horizontal cell edge in row y, with the
	 * crossing rounded to a column and the columns on either side checked within half.
	 */
	private boolean hitColumn(int y, float near, float far, float ballRadius, float half, Vector2 p1, Vector2 p2)
	{
		// The sweep ends before this edge, so the scan can stop here
		if (far > ballRadius)
		{
			return true;
		}
		
		if (near > ballRadius && far <= ballRadius)
		{
			float hit = (near - ballRadius) / (near - far);
			if (hit < hitFraction)
			{
				float hitX = p1.getX() * (1.0f - hit) + p2.getX() * hit;
				
				int hitCellX = Math.round(hitX / 4.0f);
				
				if (hitCellX >= 0 && hitCellX < columns)
				{
					
					int hitIndex = columns * y + hitCellX;
					if (cells[hitIndex].state != 0)
					{
						hitFraction = hit;
						this.hitIndex = hitIndex;
						return true;
					}
				}
				
				float centerX = hitCellX * 4.0f;
				
				if (hitCellX > 0 && hitCellX <= columns && 
						hitX - (centerX - 2.0f) < half)
				{
					int hitIndex = columns * y + hitCellX - 1;
					if (cells[hitIndex].state != 0)
					{
						hitFraction = hit;
						this.hitIndex = hitIndex;
						return true;
					}
				}
				
				if (hitCellX >= -1 && hitCellX < columns - 1 &&
						centerX + 2.0f - hitX < half)
				{
					int hitIndex = columns * y + hitCellX + 1;
					if (cells[hitIndex].state != 0)
					{
						hitFraction = hit;
						this.hitIndex = hitIndex;
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Sweeps a circle from ball.position to projected through the grid and returns the fraction
	 * of the move at the first hit. It returns -1 when the group is disabled or nothing is hit. On
	 * a hit, normal is set in world space and ball.anchor is set to the resolved position.
	 */
	public float sweepCollide(Ball ball, Vector2 projected, 
			float ballRadius, Vector2 normal)
	{
		if (!enabled)
		{
			return -1.0f;
		}
		
		// Every pooled vector and matrix obtained below is released on every return path, so any
		// new early return must release them too.
		Vector2 p1 = Vector2.obtain();
		Vector2 p2 = Vector2.obtain();
		
		Matrix4 m = Matrix4.obtain();
		m.setIdentity();
		applyTransform(m);
		Matrix4 im = Matrix4.obtain();
		im.setInverseOf(m);
		// Both endpoints go into the group's local grid space, where cells are axis-aligned boxes.
		p1.transformFrom(im, ball.position);
		p2.transformFrom(im, projected);
		
		// The radius is mapped the same way, by transforming (radius, 0) and the origin and
		// measuring the difference, so the group's scale changes the local radius.
		Vector2 x = Vector2.obtain();
		x.set(ballRadius, 0.0f);
		Vector2 o = Vector2.of(0.0f, 0.0f);
		x.transform(im);
		o.transform(im);
		x.subtract(o);
		ballRadius = x.length();
		o.release();
		
		x.setDifferenceOf(p2, p1);
		// From here m only rotates and scales, which is what the normal needs when it goes back to
		// world space.
		m.clearTranslation();
		
		// Quick reject: both endpoints lie more than two radii from the bounds, and the sweep
		// never overlaps them.
		if (p1.squaredDistanceToBox(boundsMin, boundsMax) > 
				(ballRadius * ballRadius * 4) &&
				p2.squaredDistanceToBox(boundsMin, boundsMax) > 
				(ballRadius * ballRadius * 4) && 
				GeometryUtil.sweepOverlapTime(boundsMin, boundsMax, p1, p2, ballRadius) == -1.0f)
		{
			p1.release();
			p2.release();
			m.release();
			im.release();
			x.release();
			
			return -1.0f;
		}
		
		hitIndex = -1;
		hitFraction = Float.MAX_VALUE;		
		
		// The radius divided by the square root of two; for radius 0.5 it is about 0.354.
		float half = FloatMath.sqrt(ballRadius * ballRadius * 0.5f);
		
		Vector2 min = Vector2.obtain();
		Vector2 max = Vector2.obtain();
		Vector2 point = Vector2.obtain();
		point.setDifferenceOf(p2, p1);
		
		// The sweep is sampled at least every 0.4356 local units: a move of length 1.0 gives
		// ceil(2.296) = 3 samples, at 0, 1/3 and 2/3. A zero-length move gives no samples and goes
		// straight to the edge scans.
		int steps = (int)FloatMath.ceil(point.length() / 0.43560004f);
		if (steps > maxSteps)
		{
			maxSteps = steps;
		}
		float increment = 1.0f / steps;
		float dt = 0.0f;
		
		boolean corner = false;
		
		for (int i = 0; i < steps; i++, dt += increment)
		{
			point.lerpFrom(p1, p2, dt);
			
			int cx = Math.round(point.getX() / 4.0f);
			int cy = Math.round(point.getY() / 1.32f);
			
			// hitFraction is reused here to hold the smallest squared distance at this sample, so
			// it restarts for each sample.
			hitFraction = Float.MAX_VALUE;
			
			// Checks a four by four window around the sample, from two cells below to one above
			// the rounded cell on each axis.
			for (int sx = cx - 2; sx < cx + 2; sx++)
			{
				for (int sy = cy - 2; sy < cy + 2; sy++)
				{					
					if (sx >= 0 && sx < columns && sy >= 0 && sy < rows)
					{
						int index = columns * sy + sx;
						if (cells[index].state != 0)
						{
						    min.set(sx * 4.0f - 2.0f, sy * 1.32f - 0.66f);
						    max.set(sx * 4.0f + 2.0f, sy * 1.32f + 0.66f);
	
						    float hit = point.squaredDistanceToBox(min, max);
	
						    // A cell is hit when the sample lies closer than the radius to its
						    // box; when several cells qualify, the nearest one wins.
						    if (hit < ballRadius * ballRadius && hit < hitFraction)
						    {						    	
						    	hitFraction = hit;
								hitIndex = index;
								float left = sx * 4.0f;
								float top = sy * 1.32f;
								Vector2 targetProject = ball.anchor;
								float dx = point.getX() - left;
								float dy = point.getY() - top;
								float signX = dx < 0.0f ? -1.0f : 1.0f;
								float signY = dy < 0.0f ? -1.0f : 1.0f;
								float ax = Math.abs(dx);
								float ay = Math.abs(dy);
								float nx = 0.0f, ny = 0.0f;
								
								// The face is picked from the offset to the cell centre. dx 1.0 is
								// inside 1.34, so the top or bottom face; dx 1.9 with dy 0.3 gives
								// 0.56 > 0.3, so a side face; dx 1.5 with dy 0.5 gives 0.16 < 0.5,
								// so top or bottom again.
								if (ax < 1.3399999f)
								{
									ny = 1.0f;
									targetProject.set(point.getX(), top + signY * (0.66f + ballRadius));
								}
								else if (ax - 1.3399999f > ay)
								{
									nx = 1.0f;
									targetProject.set(left + signX * (2.0f + ballRadius), point.getY());
								}
								else
								{
									ny = 1.0f;
									targetProject.set(point.getX(), top + signY * (0.66f + ballRadius));									
								}
																
								// The anchor is placed a radius clear of the face and then half a
								// radius further along the normal, before the normal is reset to
								// unit length.
								normal.set(nx * signX, ny * signY);
								normal.scale(ballRadius * 0.5f);
								targetProject.addVector(normal);
								normal.set(nx * signX, ny * signY);
								
								// Records that ball.anchor is already placed, so the edge-hit
								// placement below is skipped.
								corner = true;
							}
						}
					}
				}
			}
			
		    // The first sample that touches any cell ends sampling, which keeps the earliest
		    // contact.
		    if (hitIndex != -1)
		    {
		    	break;
		    }
		}
		
		// Sampled hits report fraction 0, replacing the squared distance held in hitFraction.
		if (hitIndex != -1)
		{
			hitFraction = 0.0f;
		}
		
		point.release();
		min.release();
		max.release();
		
		if (hitIndex == -1)
		{		
			// With no overlap during sampling, exact crossings of cell edges are scanned in travel
			// order, with the direction taken from the sign of the ball's velocity.
			if (ball.velocity.getX() < 0.0f)
			{
				// Moving left: the right edges are tested from the last column down, and near and
				// far are how far the start and end lie to the right of each edge.
				for (int col = columns - 1; col >= 0; col--)
				{
					float edge = col * 4.0f + 2.0f;
					
					if (hitRow(col, p1.getX() - edge, p2.getX() - edge, ballRadius, half, p1, p2))
					{
						// The normal is written whenever the scan stops, including when the sweep
						// ends short of an edge, so the caller's vector can change even when the
						// method returns -1.
						normal.set(1.0f, 0.0f);
						break;
					}
				}
			}
			else
			{
				// Moving right or standing still: left edges are tested from the first column up,
				// with distances measured the other way.
				for (int col = 0; col <= columns - 1; col++)
				{
					float edge = col * 4.0f - 2.0f;
					
					if (hitRow(col, edge - p1.getX(), edge - p2.getX(), ballRadius, half, p1, p2))
					{
						normal.set(-1.0f, 0.0f);
						break;
					}
				}
			}
			
			// The horizontal edges are scanned when no vertical edge was hit, or when the motion
			// is mostly vertical, in which case an earlier hit may replace the column result. A
			// scan that stops short of its edges keeps the column normal.
			float columnHit = hitFraction;
			if (hitIndex == -1 || Math.abs(x.getY()) > Math.abs(x.getX()))
			{
				if (ball.velocity.getY() < 0.0f)
				{
					for (int y = rows - 1; y >= 0; y--)
					{
						float edge = y * 1.32f + 0.66f;
						
						if (hitColumn(y, p1.getY() - edge, p2.getY() - edge, ballRadius, half, p1, p2))
						{
							if (hitFraction != columnHit)
							{
								normal.set(0.0f, 1.0f);
							}
							break;
						}
					}
				}
				else
				{
					for (int y = 0; y <= rows - 1; y++)
					{
						float edge = y * 1.32f - 0.66f;
						
						if (hitColumn(y, edge - p1.getY(), edge - p2.getY(), ballRadius, half, p1, p2))
						{
							if (hitFraction != columnHit)
							{
								normal.set(0.0f, -1.0f);
							}
							break;
						}
					}
				}
			}
		}
		
		boolean isStandable = false;
		
		if (hitIndex != -1)
		{
			// Sampled hits have already placed ball.anchor. Edge hits place the ball at the
			// crossing point, pushed out by half the radius along the normal.
			if (!corner)
			{
				ball.anchor.lerpFrom(p1, p2, hitFraction);
				Vector2 pushOut = Vector2.obtain();
				pushOut.setScaledFrom(normal, 0.5f * ballRadius);
				ball.anchor.addVector(pushOut);
				pushOut.release();
			}
		
			// This is tested in local space while the normal is still an axis, so only the upward
			// local normal (0, 1) counts as standable.
			if (normal.dot(Vector2.unitY) > 0.8f)
			{
				isStandable = true;
			}
			
			// Converted to world space with m, whose translation was cleared, and renormalised
			// because scale can change its length.
			normal.transform(m);
			normal.normalize();
		}
		
		x.release();
		
		m.release();
		im.release();
		
		if (hitIndex != -1)
		{					
			ball.superBounce = false;

			// Any hit on a baked cell drops that cell from the static buffer at the next draw.
			clearPristineFlag(hitIndex);
			
			if (cells[hitIndex].state > 0 && cells[hitIndex].phase == 1)
			{	
				int taken;
				// Damage trades cell strength against ball power. State 3 with power 1 leaves
				// state 2 and power 0; state 2 with power 5 leaves state 0 and power 3. taken is
				// the strength removed in either case.
				if (cells[hitIndex].state >= ball.power)
				{
					cells[hitIndex].state -= ball.power;
					taken = ball.power;
					ball.power = 0;
				}
				else
				{
					ball.power -= cells[hitIndex].state;
					taken = cells[hitIndex].state;
					cells[hitIndex].state = 0;
				}
				
				if (cells[hitIndex].state <= 0)
				{
					// remaining is lowered before updateRemaining runs, so it sees the new count.
					remaining--;

					cells[hitIndex].setFlying(false);
					
					// Column and row come back from the row-major index: index 23 with 10 columns
					// is column 3, row 2.
					game.trySpawnAsteroid(this, 
							hitIndex % columns, 
							hitIndex / columns);					
					updateRemaining();
				}
				
				game.addCombo(taken);
				
				cells[hitIndex].updateTransform();
			}
			else if (cells[hitIndex].phase == 3)
			{
				cells[hitIndex].flash();
				ball.power = 0;
			}
			else if (cells[hitIndex].phase == 4)
			{
				cells[hitIndex].toggleOn();
				ball.power = 0;
			}
			else if (cells[hitIndex].phase == 5)
			{
				cells[hitIndex].toggleOff();
				ball.power = 0;
			}
			else if (cells[hitIndex].phase == 6)
			{
				cells[hitIndex].toggleAlt();
				ball.power = 0;
			}
			else if (cells[hitIndex].phase == 8)
			{
				cells[hitIndex].toggleAltLocked();
				ball.power = 0;
			}
			else if (cells[hitIndex].phase == 7)
			{
				// A phase 7 cell gives a super bounce only when it is struck on its upper local
				// face.
				if (isStandable)
				{
					ball.superBounce = true;
				}
				ball.power = 0;
			}
			else
			{
				ball.power = 0;
			}
			
			p1.release();
			p2.release();
			
			// 0 for a sampled hit, otherwise the fraction of the move at the edge crossing.
			return hitFraction;
		}
		
		p1.release();
		p2.release();
		
		return -1.0f;
	}
	
	/**
	 * Takes effect on the next build, which turns every phase 2 cell into phase 7.
	 */
	public void enableKickers()
	{
		kickers = true;
	}
	
	/**
	 * Kept in baseRotation so that each build restores it.
	 */
	public void setRotation(float value)
	{
		baseRotation = value;
		setRotationZ(baseRotation);
	}
	
	/**
	 * This is also the orbit centre for spin, and build reapplies it with z 2.0.
	 */
	public void setPosition(float x, float y)
	{
		position.set(x, y);
		orbitCenter.set(x, y);
		super.setPosition(position.getX(), position.getY());
	}
	
	/**
	 * The gravity vector is scaled by dt once and shared by every cell update.
	 */
	public void update(float dt, float speed, Vec3 gravity)
	{
		Vec3 scaled = Vec3.obtain();
		scaled.setScaled(gravity, dt);

		Vec3 palette = Vec3.obtain();
		Vec3 temp = Vec3.obtain();

		int length = cells.length;
		
		for (int i = 0; i < length; i++)
		{
			cells[i].update(dt, speed, scaled, this);
		}

		temp.release();
		scaled.release();
		palette.release();
	}

	/**
	 * Queues a phase 6 cell for the given column in row 0, applied on the next build. It has state
	 * -1 and type -1, and timer becomes its cooldownTime.
	 */
	public void addTimedBlock(int column, int onIndex, int offIndex, float timer)
	{
		MovingBlock block = new MovingBlock(game, column, 0);
		block.state = -1;
		block.type = -1;
		block.phase = 6;
		block.onIndex = onIndex;
		block.offIndex = offIndex;
		block.defaultToggled = false;
		block.cooldownTime = timer;
		pendingBlocks[pendingCount++] = block;
	}
	
	/**
	 * Must be called before draw or updateTree, and before any build that bakes the static buffer.
	 * These use blockModel and grid with no null check; only edgeModel may be null.
	 */
	public void setModels(BlockModel blockModel, BlockModel edgeModel, QuadGrid grid)
	{
		this.blockModel = blockModel;
		this.edgeModel = edgeModel;
		this.grid = grid;
	}
	
	/**
	 * Draws in four passes inside one prepareDraw/endDraw pair: baked untouched cells from the
	 * static buffer, moving cells one at a time, edge outlines of non-moving cells, and finally
	 * every cell whose phase is not 1, through the cell's own draw.
	 */
	@Override
	public void draw(GlRenderer renderer)
	{	
		if (!visible || !enabled)
		{
			return;
		}
		
		prepareDraw(renderer);
		
		// Culling: the bounds centre and a point radius away along x go through the current
		// matrix, and their distance gives the sphere radius tested against the frustum.
		Vec3 zero = Vec3.obtain(0.0f, 0.0f, 0.0f);
		Vec3 v = Vec3.obtain(radius, 0.0f, 0.0f);
		zero.add(boundsCenter);
		v.add(boundsCenter);
		v.transform(renderer.getCurrentMatrix());
		zero.transform(renderer.getCurrentMatrix());
		v.subtract(zero);
		float r = v.length();
		v.release();
		boolean onscreen = frameClock.isInFrustum(zero, r);
		zero.release();
			
		// Every early return after prepareDraw must still call endDraw.
		if (!onscreen)
		{
			endDraw(renderer);
			return;
		}
		
		// Draw blocks held in the static buffer
		if (pristineFlags != null)
		{
			// The native call rebuilds the index data from the flags. offsets is then read as
			// per-type ranges, with offsets[typeCount] closing the last one.
			if (dirty)
			{
				int length = pristineFlags.length / 2;
				
				doPristineUpdate(indexBuffer,
						typeCount, offsets,
						length, pristineFlags,
						slotIndices, indicesPerBlock);
				
				indexDirty = true;
				dirty = false;
			}
			
			drawTexturedNormal(renderer);

			renderer.pushMode(4);
			// Set source for the block texture
			renderer.bindSecondTexture(grid.textureId);
					
			// Draw a section for each texture
			for (int i = 0; i < typeCount; i++)
			{
				if (offsets[i] == offsets[i + 1])
				{
					// Nothing to draw
					continue;
				}
				
				// Set (type) part of block texture
				renderer.bindTexture(typeTable[i]);
				drawElements(renderer, 4, 
					offsets[i + 1] - offsets[i], 
					offsets[i]);
			}
			
			renderer.popMode();
		}
		
		int length = cells.length;
		
		blockModel.drawTexturedNormal(renderer);

		renderer.pushMode(4);
		// Set source for the block texture
		renderer.bindSecondTexture(grid.textureId);
		
		// Draw the remaining blocks one by one
		for (int i = 0; i < length; i++)
		{		
			// Skip blocks already drawn from the static buffer
			if (cells[i].staticSlot != -1 && 
				pristineFlags[cells[i].staticSlot * 2] == 1)
			{
				continue;
			}
		
			// Skip static blocks
			if (!cells[i].isMoving())
			{
				continue;
			}

			if (cells[i].state == 0 && cells[i].timer == 0.0f)
			{
				continue;
			}
			
			// type indexes typeTable, so a cell reaching this line must hold a type from 0 to
			// typeCount - 1.
			renderer.bindTexture(typeTable[cells[i].type]);
			
			// A running timer means the cell is animating and supplies its own transform.
			if (cells[i].timer > 0.0f)
			{				
				cells[i].pushTransform(renderer);
			}
			else
			{
				renderer.pushMatrix();
				
				// Static cells are drawn at their pose instead of an animated transform.
				renderer.getCurrentMatrix().translate(cells[i].pose);
			}
					
			blockModel.drawBlock(renderer, cells[i].state, false);
			
			renderer.popMatrix();
		}
		
		renderer.popMode();
		
		if (edgeModel != null)
		{
			// Draw outer edges of static blocks

			boolean bound = false;

			for (int i = 0; i < length; i++)
			{
				// Skip moving blocks
				if (cells[i].isMoving())
				{
					continue;
				}

				renderer.pushMatrix();
				renderer.getCurrentMatrix().translate(cells[i].pose);

				// The edge model's material and buffers are bound once, at the first non-moving
				// cell, so nothing is bound when every cell is moving.
				if (!bound)
				{
					bound = true;
					
					edgeModel.prepareDraw(renderer);
					edgeModel.applyMaterial(renderer);
					edgeModel.bindBuffers(renderer);
					edgeModel.endDraw(renderer);
						
					renderer.bindTexture(SpaceOut.edgeTexture);
				}
				
				edgeModel.drawBlock(renderer, 0, false);

				renderer.popMatrix();
			}
		}
		
		grid.drawTextured(renderer);
		renderer.bindTexture(grid.textureId);
		renderer.pushMode(0);
		
		// Draw all blocks that are not plain destructible ones
		for (int i = 0; i < length; i++)
		{
			if (cells[i].phase != 1)
			{
				cells[i].draw(renderer, grid, game.getCurrentTime());
			}
		}
		
		renderer.popMode();
		endDraw(renderer);
	}

	/**
	 * Applies a blast at a world position. The position and radius go into local space as in
	 * sweepCollide, and then every cell box is tested. Plain cells with strength inside the radius
	 * are knocked out and launched, and phase 3 cells with state -1 flash within twice the radius.
	 */
	protected void explode(Vector2 position, 
			Vec3 direction, float radius)
	{
		if (!enabled)
		{
			return;
		}
		
		Matrix4 m = Matrix4.obtain();
		m.setIdentity();
		applyTransform(m);
		
		m.invertInPlace();
		
		Vector2 p = Vector2.obtain();
		p.transformFrom(m, position);
				
		Vector2 x = Vector2.of(radius, 0.0f);
		Vector2 o = Vector2.of(0.0f, 0.0f);
		
		x.transform(m);
		o.transform(m);
		x.subtract(o);
		radius = x.length();
		
		x.release();
		o.release();
		m.release();
		
		// Nothing happens when the blast is farther than its radius from the grid bounds.
		if (p.squaredDistanceToBox(boundsMin, boundsMax) > (radius * radius))
		{
			p.release();
			return;
		}

		Vector2 targetProject = Vector2.obtain();
		Vector2 min = Vector2.obtain();
		Vector2 max = Vector2.obtain();
		
		float radiusSq = radius * radius;
		
		for (int col = 0; col < columns; col++)
		{
			for (int y = 0; y < rows; y++)
			{
				min.set(col * 4.0f - 2.0f, y * 1.32f - 2.0f);
				max.set(col * 4.0f + 2.0f, y * 1.32f + 2.0f);
				float hit = p.squaredDistanceToBox(min, max);				
							
				if (hit < radiusSq)
				{
					int index = columns * y + col;
					// A knocked-out cell counts as destroyed at once, and its whole remaining
					// state goes to the combo.
					if (cells[index].phase == 1 && 
							cells[index].state > 0)
					{
						remaining--;
													
						game.trySpawnAsteroid(this, col, y);
						
						game.addCombo(cells[index].state);
						
						cells[index].setFlying(true);
						cells[index].aim(direction, this);
						
						// The unit direction from the blast centre to the cell centre is passed to
						// setAxis together with 30.0.
						targetProject.set(col * 4.0f, y * 1.32f);
						targetProject.subtract(p);
						targetProject.normalize();
						
						cells[index].velocity.setAxis(targetProject, 30.0f);
						
						// The third velocity component shrinks with distance: a squared distance
						// of 100 gives h 10 and a component of 45, and at 100 units or more it is
						// 0.
						float h = FloatMath.sqrt(hit);
						if (h > 100.0f)
						{
							h = 100.0f;
						}
						cells[index].velocity.setComponent(2, (100.0f - h) * 0.5f);

						clearPristineFlag(index);
					}
					else if (cells[index].phase == 3 &&
							cells[index].state == -1)
					{
						cells[index].flash();
						
						clearPristineFlag(index);
					}
				}
				else if (hit < 4 * radiusSq)
				{
					int index = columns * y + col;
					if (cells[index].phase == 3 && 
							cells[index].state == -1)
					{
						cells[index].flash();
						
						clearPristineFlag(index);
					}
				}
			}
		}
		
		min.release();
		max.release();
		targetProject.release();
		p.release();
		
		// Called once after the loop, so several knocked-out cells trigger the clear command at
		// most once.
		updateRemaining();
	}
	
	/**
	 * Forwards the update to the models set by setModels, so they follow this node's changes.
	 */
	@Override
	public void updateTree(RenderContext renderContext, boolean parentDirty)
	{
		super.updateTree(renderContext, parentDirty);
		
		blockModel.updateTree(renderContext, parentDirty);
		if (edgeModel != null)
		{
			edgeModel.updateTree(renderContext, parentDirty);
		}
		grid.updateTree(renderContext, parentDirty);
	}
	
	/**
	 * Read by the next build as one character per cell, in index order.
	 */
	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}
	
	/**
	 * Rebuilds every cell in a fixed order: type table, generated layout, mirroring, barrier rows
	 * and columns, pattern, queued special blocks, kicker conversion, the optional static buffer,
	 * and finally the counts and a transform reset. Later steps overwrite earlier ones, so a
	 * pattern character beats the layout and a queued block beats the pattern.
	 */
	public void build(boolean assignIndices)
	{
		random.seed(groupId);
		
		if (types.length <= 6)
		{
			for (int i = 0; i < types.length; i++)
			{
				typeTable[i] = types[i];
			}
			typeCount = types.length;
		}
		else
		{
			// With more than six types, six distinct ones are drawn at random. The do-while
			// retries until the drawn type is not already in the table, which is when j reaches i.
			// It ends only if the values random.nextInt(types.length - 1) can reach include six
			// distinct types.
			for (int i = 0; i < 6; i++)
			{
				int color;
				int j;
				
				do
				{
					color = types[random.nextInt(types.length - 1)];

					for (j = 0; j < i; j++)
					{
						if (typeTable[j] == color)
						{
							break;
						}
					}
				}
				while (j != i);
				
				typeTable[i] = color;
			}
			typeCount = 6;
		}
		
		int width = columns;
		int height = rows;
		
		// With the mirror flags, only the first half of the rows or columns is generated and the
		// rest is copied below; 5 rows give a generated height of 3.
		if ((layout & 0x100) != 0)
		{
			height = (height + 1) >>> 1;
		}
		
		if ((layout & 0x200) != 0)
		{
			width = (width + 1) >>> 1;
		}
		
		Vector2 center = Vector2.obtain();
		float rowOrigin = 0.0f, columnOrigin = 0.0f;
		
		// The high alignment nibble picks the centre row: 0 gives the last row, 0x10 the middle,
		// and anything else row 0. The low nibble picks column 0, the middle, or the last column.
		if ((alignment & 0xf0) == 0)
		{
			rowOrigin = rows - 1;				
		}
		else if ((alignment & 0xf0) == 0x10)
		{
			rowOrigin = (rows - 1) * 0.5f;
		}
		
		if ((alignment & 0xf) == 0)
		{
			columnOrigin = 0.0f;			
		}
		else if ((alignment & 0xf) == 1)
		{
			columnOrigin = (columns - 1) * 0.5f;
		}
		else
		{
			columnOrigin = columns - 1;			
		}
		
		float distLimit;
		
		// Flag 0x20 measures Euclidean distance in cell units against the length of (columns,
		// rows).
		if ((layout & 0x20) != 0)
		{
			center.set(columns, rows);
			distLimit = center.length();
			center.set(columnOrigin, rowOrigin);
		}
		else if ((layout & (0x10 | 0x80)) == 0)
		{
			center.set(columnOrigin, rowOrigin);
			if (columns > rows)
			{
				distLimit = columns;
			}
			else
			{
				distLimit = rows;
			}
		}
		else
		{
			// Otherwise the distance is Euclidean in local units, measured against the grid's full
			// diagonal.
			center.set(columns * 4.0f, rows * 1.32f);
			distLimit = center.length();
			center.set(columnOrigin * 4.0f, rowOrigin * 1.32f);
		}
		
		int state;
		float dist2, dist3;
		
		Vector2 temp = Vector2.obtain();
		
		float sqrt2 = (float)Math.sqrt(2.0f);
		
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				// A type is drawn for every cell, empty or not, so the random sequence does not
				// depend on which cells end up on.
				int type = random.nextInt(typeCount);
				
				float dist;
				
				if ((layout & 0x20) != 0)
				{
					temp.set(x, y);
					temp.subtract(center);
					dist = temp.length();
				}
				else if ((layout & (0x10 | 0x80)) == 0)
				{
					// The truncated offsets a and b are rotated by 45 degrees and the larger
					// result kept. With both non-negative this is (a + b) / sqrt 2, so cells with
					// equal a + b form a diamond: a 3, b 2 gives max(0.707, 3.536) = 3.536.
					dist2 = (int)Math.abs(center.getX() - x);
					dist3 = (int)Math.abs(center.getY() - y);
					
					dist = (dist2 - dist3) / sqrt2;
					dist3 = (dist2 + dist3) / sqrt2;
					
					if (dist <= dist3)
					{
						dist = dist3;
					}
				}
				else
				{
					temp.set(x * 4.0f, y * 1.32f);
					temp.subtract(center);
					dist = temp.length();
				}

				dist = dist / distLimit;
				
				// Cells at or inside threshold of the normalised distance are on; 0x80 keeps only
				// a band 0.15 wide just inside the threshold.
				boolean on = dist <= threshold;
				
				if ((layout & 0x80) != 0)
				{
					on &= dist >= (threshold - 0.15f );
				}
				
				// Invert if necessary
				if ((layout & 0x40) != 0)
				{
					on = !on;
				}
				
				if (on)
				{
					// Strength falls off outward and is clamped to 1 through 4: dist 0.25 with
					// countScale 4 gives 4, and dist 0.9 with countScale 2 gives int(1.2) = 1.
					state = (int)((1.0f - dist) * countScale + 1.0f);
					if (state <= 0)
					{
						state = 1;
					}
					if (state > 4)
					{
						state = 4;
					}
				}
				else
				{
					state = 0;
				}
				
				int index = columns * y + x;
				
				cells[index].state = state;
				cells[index].type = type;
				cells[index].phase = 1;
			}
		}
		
		temp.release();
		center.release();
		
		// Mirroring
		if ((layout & 0x100) != 0)
		{
			// Copies each generated row y onto row rows - 1 - y; with an odd row count, the middle
			// row is copied onto itself.
			for (int x = 0; x < width; x++)
			{
				for (int y = 0; y < height; y++)
				{
					cells[(rows - y - 1) * columns + x]
							 .copyFrom(cells[(columns * y + x)]);
				}
			}
		}
		if ((layout & 0x200) != 0)
		{
			// Runs after the row mirror and over all rows, so with both flags set all four
			// quarters come from the one generated quarter.
			for (int x = 0; x < width; x++)
			{
				for (int y = 0; y < rows; y++)
				{
					cells[columns * y + (columns - x - 1)]
							.copyFrom(cells[(columns * y + x)]);
				}
			}
		}
		
		// Indestructible barriers
		if ((layout & 8) != 0)
		{
			// Bit 8 marks the last row and bit 1 the first row, and 0x400 widens either one to two
			// rows when there are enough rows. Bits 2 and 4 mark the first and last column.
			for (int i = 0; i < columns; i++)
			{
				MovingBlock block = cells[(rows - 1) * columns + i];
				block.phase = 2;
				block.state = -1;
				
				if ((layout & 0x400) != 0)
				{
					if (rows > 1)
					{
						MovingBlock block2 = cells[(rows - 2) * columns + i];
						block2.phase = 2;
						block2.state = -1;
					}
				}
			}
		}
		
		if ((layout & 1) != 0)
		{
			for (int i = 0; i < columns; i++)
			{
				MovingBlock block = cells[i];
				block.phase = 2;
				block.state = -1;

				if ((layout & 0x400) != 0)
				{
					if (rows > 1)
					{
						MovingBlock block2 = cells[columns + i];
						block2.phase = 2;
						block2.state = -1;
					}
				}
			}
		}
		
		if ((layout & 2) != 0)
		{
			for (int i = 0; i < rows; i++)
			{
				MovingBlock block = cells[columns * i];
				block.phase = 2;
				block.state = -1;
			}
		}
		
		if ((layout & 4) != 0)
		{
			for (int i = 0; i < rows; i++)
			{
				MovingBlock block = cells[columns * i + columns - 1];
				block.phase = 2;
				block.state = -1;
			}
		}
		
		if (pattern != null)
		{
			// Characters map to cells in index order, row by row: with 3 columns, "0=B" makes row
			// 0 empty, barrier, phase 3. Other characters, and cells past the end of the pattern,
			// keep the layout.
			for (int i = 0; i < cells.length; i++)
			{
				if (i >= pattern.length())
				{
					continue;
				}
				
				char c = pattern.charAt(i);
				
				if (c == '0')
				{
					// Empty
					cells[i].init();
				}
				else if (c == 'B')
				{
					cells[i].state = -1;
					cells[i].phase = 3;
				}
				else if (c == '=')
				{
					// Indestructible
					cells[i].state = -1;
					cells[i].phase = 2;
					cells[i].type = -1;
				}
			}
		}
		
		// Special blocks
		for (int i = 0; i < pendingCount; i++)
		{
			// Each queued block lands at its own column and row, which must be inside the grid.
			int index = pendingBlocks[i].column +
					pendingBlocks[i].row * columns;
			
			cells[index].copyFrom(pendingBlocks[i]);
		}
		
		if (kickers)
		{
			// Indestructible blocks become type 7 blocks
			for (int i = 0; i < cells.length; i++)
			{
				// Runs after the pattern and the queued blocks, so every phase 2 cell from any
				// source is converted.
				if (cells[i].phase == 2)
				{
					cells[i].phase = 7;
				}
			}
		}
		
		// The static buffer is built only by the first build that has assignIndices; later builds
		// keep its vertex data and only reassign slots below.
		if (vertexBuffer == null && assignIndices)
		{
			int visible = 0;
			
			for (int i = 0; i < columns; i++)
			{
				for (int j = 0; j < rows; j++)
				{
					int index = columns * j + i;
					
					if (cells[index].isActive())
					{
						visible++;
					}
				}
			}
			
			if (visible != 0)
			{
				if (visible > maxVisible)
				{
					visible = maxVisible;
				}
				
				boolean allocated = true;
				
				try
				{
					allocateVertexBuffer(blockModel.vertexCount * visible * 5 * 2);
				}
				catch (OutOfMemoryError oom)
				{
					Logger.error("Out of memory for block group model");
					vertexBuffer = null;
					allocated = false;
				}

				// Copy buffer data from block model
				if (allocated)
				{				
					indicesPerBlock = blockModel.getIndexCount();
					
					slotIndices = new short[indicesPerBlock * visible];
					
					pristineFlags = new byte[visible * 2];
					int vindex = 0;
					
					// Slots are filled column by column, with rows inner, which is the same order
					// the counting loop below uses, so slot k belongs to the k-th active cell in
					// both loops.
					for (int i = 0; i < columns; i++)
					{
						for (int j = 0; j < rows; j++)
						{
							int index = columns * j + i;
							
							if (cells[index].isActive())
							{
								if (vindex >= visible)
								{
									break;
								}
								
								// Baked strength is state - 1 floored at 0, so state 1 and state
								// -1 both bake as 0.
								int strength = cells[index].state - 1;
								if (strength < 0)
								{
									strength = 0;
								}
								
								int offset = vindex * blockModel.vertexCount * 5 * 2;
								blockModel.writeBlock(
										vertexBuffer, offset,
										strength, 
										i * 4.0f, j * 1.32f,
										slotIndices, vindex,
										indicesPerBlock);
								vindex++;
							}
						}
					}

					indexArrayMode = true;
					uploadIndexArray(slotIndices);
				}
			}
		}

		// remaining counts every active cell and points sums their positive strength, so cells
		// with state -1 count but add no points.
		remaining = 0;
		points = 0;
		
		for (int i = 0; i < columns; i++)
		{
			for (int j = 0; j < rows; j++)
			{
				int index = columns * j + i;
				
				if (cells[index].isActive())
				{
					int strength = cells[index].state;
					if (strength < 0)
					{
						strength = 0;
					}					
					points += strength;
					
					// Slot numbers follow remaining, matching the baking order above; cells past
					// maxVisible, or built without a buffer, get -1.
					if (assignIndices && 
						vertexBuffer != null &&
						remaining < maxVisible)
					{
						pristineFlags[remaining * 2] = 1;
						pristineFlags[remaining * 2 + 1] = (byte)cells[index].type;
						cells[index].staticSlot = remaining;
					}
					else
					{
						cells[index].staticSlot = -1;
					}
					
					remaining++;
				}
				else
				{
					cells[index].staticSlot = -1;
				}
					
				cells[index].reset();
				cells[index].updateTransform();
			}
		}
		
		// Set equal to remaining so the clear command cannot fire until blocks are destroyed after
		// this build.
		prevRemaining = remaining;
		
		// Forces the native index rebuild on the next draw, because the flags were just rewritten.
		dirty = true;
		
		// build also restores spin, position, rotation, scale and the enabled flag to their
		// starting values.
		spinAngle = spinBase;
		setTranslation(position.getX(), position.getY(), 2.0f);
		setRotationZ(baseRotation);
		setSize(baseScale);
		
		enabled = startEnabled;
	}
	
	/**
	 * Fires the group's command once, on the change from blocks remaining to none, and only when
	 * clearedCommand is set.
	 */
	private void updateRemaining()
	{
		if (remaining <= 0 && prevRemaining > 0 && clearedCommand >= 0)
		{
			game.triggerCommand(clearedCommand);
		}

		prevRemaining = remaining;
	}
	
	/**
	 * Adds delta degrees and places the group on a circle of orbitRadius around orbitCenter. Angle
	 * 0 puts it orbitRadius along +y, and 90 puts it along +x.
	 */
	public void spin(float delta)
	{
		spinAngle += delta;
		
		Vector2 translate = Vector2.obtain();
		float radians = spinAngle * 0.0174532925f;
		translate.set(orbitRadius * (float)Math.sin(radians), 
				orbitRadius * (float)Math.cos(radians));
		translate.addVector(orbitCenter);
		super.setPosition(translate.getX(), translate.getY());
		translate.release();
	}
	
	/**
	 * A disabled group ignores sweepCollide and explode and skips drawing; build resets the flag
	 * to startEnabled.
	 */
	public void toggleEnabled()
	{
		enabled = !enabled;
	}
	
	/**
	 * Queues a phase 4 cell at column 4, row 6, so the grid needs at least 5 columns and 7 rows
	 * for build to place it.
	 */
	public void addFixedBlock(boolean on)
	{
		MovingBlock block = new MovingBlock(game, 4, 6);
		block.state = -1;
		block.type = -1;
		block.phase = 4;
		block.onIndex = 0;
		block.defaultToggled = on;
		pendingBlocks[pendingCount++] = block;
	}
	
	/**
	 * Only baked cells have a slot. Clearing its flag makes the next draw drop the cell from the
	 * static buffer, and the per-cell pass stops skipping it.
	 */
	private void clearPristineFlag(int index)
	{
		if (cells[index].staticSlot != -1)
		{
			pristineFlags[cells[index].staticSlot * 2] = 0;
			dirty = true;
		}
	}
		
	/**
	 * Native routine, called from draw with the slot count (half the flag array), the flags, the
	 * per-slot index data and the offsets array.
	 */
	private native void doPristineUpdate(Buffer vertexData, int typeCount,
			int[] offsets, int pxlength, 
			byte[] visPris, short[] indexData, int indicesPerBlock);
	
	public int getId()
	{
		return groupId;
	}
	
	/**
	 * Flips toggled on every phase 5 cell whose linkId matches id.
	 */
	public void toggleLinkedSwitches(int id)
	{
		for (int i = 0; i < columns; i++)
		{
			for (int y = 0; y < rows; y++)
			{
				int index = columns * y + i;
				
				if (cells[index].phase == 5 &&
					cells[index].linkId == id)
				{
					cells[index].toggled = !cells[index].toggled;
				}
			}
		}		
	}
	
	/**
	 * Does the same for phase 8 cells, and also restarts each matched cell's cooldown from its
	 * cooldownTime.
	 */
	public void toggleLinkedTimedSwitches(int id)
	{
		for (int i = 0; i < columns; i++)
		{
			for (int y = 0; y < rows; y++)
			{
				int index = columns * y + i;
				
				if (cells[index].phase == 8 &&
					cells[index].linkId == id)
				{
					cells[index].toggled = !cells[index].toggled;
					cells[index].cooldown = cells[index].cooldownTime;
				}
			}
		}		
	}

	/**
	 * Grows all three axes evenly: a scale of 1.0 with amount 0.25 becomes 1.25.
	 */
	public void addScale(float amount)
	{
		scale[0] += amount;
		scale[1] += amount;
		scale[2] += amount;
	}
}
