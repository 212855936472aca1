package com.mironia.Z3DLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.mironia.SpaceOutLite.R;
import com.mironia.Z3DLib.render.CompressedTexture;
import com.mironia.Z3DLib.render.GL11Renderer;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.GlyphAtlas;
import com.mironia.Z3DLib.scene.IntPairMap;
import com.mironia.Z3DLib.scene.Mesh;
import com.mironia.Z3DLib.scene.SceneNode;
import com.mironia.Z3DLib.scene.SegmentCollider;
import com.mironia.Z3DLib.scene.SphereMesh;
import com.mironia.host.StandInGL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The engine rules the game rests on: matrices, culling, draw order, widget hits, textures, loaders and music. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	/** A host activity whose first frame builds the scene the test asks for. */
	public static class Host extends AppActivity {
		/**
		 * Set as the context overlay when the host's item is added.
		 */
		SceneNode overlay;
		/**
		 * Added to the world in list order, and that order shows up in the draw-order test.
		 */
		List<SceneNode> world = new ArrayList<>();
		/**
		 * Added with addOverlay(widget, 7, 0, 0).
		 */
		SceneNode widget;

		/**
		 * A null overlay or widget and an empty world are skipped, so each test fills only the
		 * fields it needs.
		 */
		@Override
		public void onItemAdded(RenderContext context) {
			if (overlay != null) context.setOverlay(overlay);
			for (SceneNode node : world) context.getWorld().addChild(node);
			if (widget != null) context.addOverlay(widget, 7, 0, 0);
		}

		@Override
		public void onItemRemoved(RenderContext context) {
		}

		@Override
		public void onCleared() {
		}
	}

	/** Draws one strip with its own texture handle. */
	static final class Quad extends SceneNode {
		/**
		 * Texture id bound on every draw. Tests use ids above 900 so these binds can be told apart
		 * from the engine's own.
		 */
		private final int handle;

		Quad(int handle, int drawMode) {
			this.handle = handle;
			// The draw-order test passes -1 for most quads and 5 for one, and the 5 quad is drawn
			// after the -1 world quads.
			setDrawMode(drawMode);
		}

		@Override
		public void draw(GlRenderer renderer) {
			// The bind and the 4-vertex strip sit between prepareDraw and endDraw.
			prepareDraw(renderer);
			renderer.setTexture(handle);
			renderer.drawPrimitive(GL10.GL_TRIANGLE_STRIP, 0, 4);
			endDraw(renderer);
		}
	}

	private final StandInGL standIn = new StandInGL();

	private SceneRenderer start(Host host) {
		// The surface view is the first child of the activity's content view.
		SceneRenderer renderer = ((GameSurfaceView) ((ViewGroup) host.findViewById(android.R.id.content))
				.getChildAt(0)).getRenderer();
		// The surface is created and sized to 800 x 480 before any frame is drawn.
		renderer.onSurfaceCreated(standIn.gl, null);
		renderer.onSurfaceChanged(standIn.gl, 800, 480);
		return renderer;
	}

	/** A context whose raw resources (the given bytes, or else the real file) come at most 100 bytes a read. */
	private static Context trickling(byte[] data) {
		Context app = RuntimeEnvironment.getApplication();
		Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
				app.getResources().getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				// When data is null, the real raw resource for the id is opened instead.
				return new FilterInputStream(data != null ? new ByteArrayInputStream(data) : app.getResources().openRawResource(id)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Each read returns at most 100 bytes, so a loader that assumes one read
						// fills its buffer would get short data.
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}
		};
		// Only getResources is overridden; everything else goes to the application context.
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}

	@Test
	public void matricesComposeInCallOrderAndInvert() {
		Robolectric.buildActivity(Host.class).create();
		Matrix4 m = new Matrix4().setIdentity();
		m.translateBy(1, 2, 3);
		m.rotate(90, 0, 0, 1);
		m.scale(2, 2, 2);
		// Trace: (1, 0, 0) scales to (2, 0, 0), turns 90 degrees about z to (0, 2, 0), then shifts
		// to (1, 4, 3).
		Vec3 p = new Vec3(1, 0, 0).transform(m);
		// Scale first, then the rotation, then the translation.
		assertArrayEquals(new float[] {1, 4, 3}, new float[] {p.getX(), p.getY(), p.getZ()}, 1e-5f);

		Matrix4 inverse = new Matrix4();
		assertTrue(inverse.setInverseOf(m));
		Vec3 back = new Vec3(1, 4, 3).transform(inverse);
		assertArrayEquals(new float[] {1, 0, 0}, new float[] {back.getX(), back.getY(), back.getZ()}, 1e-5f);

		// A zero y scale makes the matrix singular. invertInPlace returns false and leaves the
		// values as they were.
		Matrix4 flat = new Matrix4().setIdentity().scale(1, 0, 1);
		float[] before = flat.values.clone();
		assertFalse(flat.invertInPlace());
		assertArrayEquals(before, flat.values, 0f);

		// An off-centre frustum is GL's, and transformInto fills a plain three-float vector.
		float[] frustum = new float[16];
		// Arguments are left, right, bottom, top, near and far, so the frustum is off centre on
		// both axes.
		Matrix.frustumM(frustum, 0, -1, 3, -1, 2, 1, 10);
		assertArrayEquals(frustum, new Matrix4().setFrustum(-1, 3, -1, 2, 1, 10).values, 1e-6f);
		// transformInto fills the receiver, and the same composed m gives the same (1, 4, 3).
		Vec3 q = new Vec3().transformInto(m, new Vec3(1, 0, 0));
		assertArrayEquals(new float[] {1, 4, 3}, new float[] {q.getX(), q.getY(), q.getZ()}, 1e-5f);
	}

	@Test
	public void orthographicCullingKeepsWhatTheViewShows() {
		Host host = Robolectric.buildActivity(Host.class).create().get();
		SceneRenderer renderer = new SceneRenderer(host, 0, 0, false, host, 1, 100);
		renderer.setGLRenderer(new GL11Renderer(host));
		renderer.onSurfaceChanged(standIn.gl, 800, 480);
		renderer.setLookAt(new Vec3(0, 0, 50), new Vec3(), Vec3.UNIT_Y);
		// Mode 0 at 800 x 480 shows x in -1.667..1.667 and y in -1..1.
		assertTrue(renderer.isInFrustum(new Vec3(0.5f, -0.5f, -10), 0));
		// 800 / 480 gives a half-width of about 1.667. A point at x 3 with radius 0.5 still
		// reaches only 2.5, and one at y -2 reaches only -1.5, so both are culled.
		assertFalse(renderer.isInFrustum(new Vec3(3, 0, -10), 0.5f));
		assertFalse(renderer.isInFrustum(new Vec3(0, -2, -10), 0.5f));
	}

	@Test
	public void commandsReachTheGlByLayerThenInSubmissionOrder() {
		Host host = Robolectric.buildActivity(Host.class).create().get();
		// Handles 901 to 905 are set so that the expected bind order shows overlay, world add
		// order, the layer-5 node and then the widget.
		host.overlay = new Quad(901, -1);
		host.world.add(new Quad(904, 5));
		host.world.add(new Quad(902, -1));
		host.world.add(new Quad(903, -1));
		host.widget = new Quad(905, -1);
		SceneRenderer renderer = start(host);
		List<Integer> bound = new ArrayList<>();
		standIn.listener = (name, args) -> {
			// Only binds of ids above 900 are kept.
			if (name.equals("glBindTexture") && (Integer) args[1] > 900) bound.add((Integer) args[1]);
		};
		renderer.onDrawFrame(standIn.gl);
		assertEquals(List.of(901, 902, 903, 904, 905), bound);

		// Without the widget the frame ends on layer 5; the next frame's clear still writes depth.
		renderer.clearDrawables();
		// Holds the last value passed to glDepthMask, starting true. Each glClear records it.
		boolean[] depthWrites = {true};
		List<Boolean> atClear = new ArrayList<>();
		standIn.listener = (name, args) -> {
			if (name.equals("glDepthMask")) depthWrites[0] = (Boolean) args[0];
			if (name.equals("glClear")) atClear.add(depthWrites[0]);
		};
		renderer.onDrawFrame(standIn.gl);
		// The second frame's clear follows a frame that ended on layer 5, and it must still see
		// depth writes on.
		renderer.onDrawFrame(standIn.gl);
		assertEquals(List.of(true, true), atClear);
	}

	@Test
	public void aPressOnAnAnchoredWidgetReportsItsIdAndCallsIt() {
		Host host = Robolectric.buildActivity(Host.class).create().get();
		int[] presses = new int[1];
		SegmentCollider button = new SegmentCollider() {
			@Override
			public void onUpdate() {
				presses[0]++;
			}
		};
		// The layer comes back as the frame of the press event, id 4.
		button.setLayer(1002);
		button.setLength(0.3f);
		host.widget = button;
		SceneRenderer renderer = start(host);
		renderer.onDrawFrame(standIn.gl);

		GameSurfaceView view = (GameSurfaceView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// (410, 235) lies near the centre of the 800 x 480 view, and a down then an up 50 ms later
		// make the press.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 410, 235, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 410, 235, 0));
		int pressFrame = -1;
		// Drains all queued events, keeping the frame of the last one with id 4.
		while (renderer.hasEvents()) {
			PooledRenderState event = renderer.nextEvent();
			if (event.getId() == 4) pressFrame = event.getFrame();
		}
		assertEquals(1002, pressFrame);
		assertEquals(1, presses[0]);

		// Far from the widget the press carries no id.
		view.onTouchEvent(MotionEvent.obtain(now, now + 3000, MotionEvent.ACTION_DOWN, 40, 40, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 3050, MotionEvent.ACTION_UP, 40, 40, 0));
		while (renderer.hasEvents()) {
			PooledRenderState event = renderer.nextEvent();
			if (event.getId() == 4) pressFrame = event.getFrame();
		}
		assertEquals(0, pressFrame);
		assertEquals(1, presses[0]);
	}

	@Test
	public void compressedTexturesUploadEachMipLevelWhenTheGlOffersTheFormat() {
		Robolectric.buildActivity(Host.class).create();
		GL11Renderer renderer = new GL11Renderer(RuntimeEnvironment.getApplication());
		renderer.setGL(standIn.gl);
		renderer.initialize();
		List<int[]> levels = new ArrayList<>();
		standIn.listener = (name, args) -> {
			if (name.equals("glCompressedTexImage2D")) {
				// Records the mip level, internal format, width and height of each compressed
				// upload.
				levels.add(new int[] {(Integer) args[1], (Integer) args[2], (Integer) args[3], (Integer) args[4]});
			}
		};
		// The stand-in GL offers ETC1 but not ATC, so the ETC1 data is taken.
		renderer.loadTexture(R.drawable.normal_mode, R.raw.normal_mode_data, R.raw.icon01_data);
		assertFalse(levels.isEmpty());
		for (int i = 0; i < levels.size(); i++) {
			assertEquals(i, levels.get(i)[0]);
			// 0x8D64 is GL_ETC1_RGB8_OES. The levels must run 0, 1, 2 and so on, and the last one
			// must be 1 x 1.
			assertEquals(0x8D64, levels.get(i)[1]);
		}
		assertEquals(1, levels.get(levels.size() - 1)[2]);
		assertEquals(1, levels.get(levels.size() - 1)[3]);

		// ATC data alone falls back to the plain image.
		levels.clear();
		// 0 in the ETC1 slot means there is no ETC1 data, so no compressed upload may happen.
		renderer.loadTexture(R.drawable.icon01, 0, R.raw.icon01_data);
		assertTrue(levels.isEmpty());
	}

	@Test
	public void loadersReadResourcesThatArriveInPieces() throws Exception {
		Robolectric.buildActivity(Host.class).create();
		byte[] file = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.normal_mode_data).readAllBytes();
		ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
		standIn.listener = (name, args) -> {
			// Appends the first args[6] bytes of each upload's buffer, in upload order.
			if (name.equals("glCompressedTexImage2D")) uploaded.write(((ByteBuffer) args[7]).array(), 0, (Integer) args[6]);
		};
		CompressedTexture texture = new CompressedTexture(trickling(null), R.raw.normal_mode_data);
		assertTrue(texture.load());
		texture.uploadMipmaps(standIn.gl, 1, Integer.MAX_VALUE, false);
		// The uploads joined together must equal the file from byte 128 onward, so the first 128
		// bytes are skipped as header.
		assertArrayEquals(Arrays.copyOfRange(file, 128, 128 + uploaded.size()), uploaded.toByteArray());

		// A mesh: tag, 4 bytes, float and index counts, floats, shorts.
		ByteBuffer mesh = ByteBuffer.allocate(16 + 30 * 4 + 60 * 2).order(ByteOrder.LITTLE_ENDIAN);
		mesh.putInt(0x23D11B00).putInt(0).putInt(30).putInt(60);
		for (int i = 0; i < 30; i++) mesh.putFloat(i);
		// The indices repeat 0 to 9, so index 59 is 9.
		for (int i = 0; i < 60; i++) mesh.putShort((short) (i % 10));
		float[] last = new float[2];
		// The instance initializer runs after the Mesh constructor returns, so it reads the
		// buffers as loaded through the trickling stream.
		new Mesh(trickling(mesh.array()), 1) {
			{
				last[0] = vertexBuffer.get(29);
				last[1] = indexBuffer.get(59);
			}
		};
		assertArrayEquals(new float[] {29, 9}, last, 0f);
	}

	@Test
	public void anEdgeMapKeepsEveryEdgeOfABusyVertex() throws Exception {
		Constructor<IntPairMap> create = IntPairMap.class.getDeclaredConstructor(SphereMesh.class);
		Method put = IntPairMap.class.getDeclaredMethod("put", int.class, int.class, int.class);
		Method find = IntPairMap.class.getDeclaredMethod("find", int.class, int.class);
		create.setAccessible(true);
		put.setAccessible(true);
		find.setAccessible(true);
		// The private constructor takes a SphereMesh. A null one is passed because only put and
		// find are used here.
		IntPairMap map = create.newInstance((SphereMesh) null);
		put.invoke(map, 1, 201, 55);
		for (int i = 0; i < 8; i++) put.invoke(map, 200, i, i);
		// The pair was put as (1, 201) and is found as (201, 1), so the lookup ignores the order
		// of the pair.
		assertEquals(55, find.invoke(map, 201, 1));
		// Vertex 200 takes eight edges, and each must still be found with its own value.
		for (int i = 0; i < 8; i++) assertEquals(i, find.invoke(map, i, 200));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFillImageIsTheWholeImageScaledDown() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		GlyphAtlas atlas = new GlyphAtlas(Typeface.DEFAULT, 64, "A");
		atlas.setTexture(app, R.drawable.powerup_sheet);
		Field fill = GlyphAtlas.class.getDeclaredField("fillImage");
		fill.setAccessible(true);
		Bitmap scaled = (Bitmap) fill.get(atlas);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false decodes the sheet at its stored size with no density scaling.
		options.inScaled = false;
		Bitmap source = BitmapFactory.decodeResource(app.getResources(), R.drawable.powerup_sheet, options);
		Bitmap expected = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), source.getConfig());
		expected.setDensity(source.getDensity());
		Canvas canvas = new Canvas(expected);
		// The reference is the whole source drawn at 0.35 with bitmap filtering onto a bitmap of
		// the atlas's size. sameAs then compares the pixels.
		canvas.scale(0.35f, 0.35f);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.drawBitmap(source, 0, 0, paint);
		assertTrue(expected.sameAs(scaled));
	}

	@Test
	public void musicStartedAgainWhilePlayingKeepsPlaying() {
		// Every media source reports 60000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of each MediaPlayer the SoundManager creates.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		SoundManager sounds = SoundManager.install(RuntimeEnvironment.getApplication());
		sounds.playMusic(R.raw.menu_music);
		// As on a device, a call in a state that forbids it throws.
		players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		sounds.startMusicPlayer();
		// Starting a second time while already started must leave the player in STARTED without
		// tripping the ASSERT behaviour.
		sounds.startMusicPlayer();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}
}
