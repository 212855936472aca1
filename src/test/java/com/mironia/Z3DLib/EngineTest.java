package com.mironia.Z3DLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.mironia.SpaceOutLite.R;
import com.mironia.Z3DLib.render.GLRenderer;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;
import com.mironia.Z3DLib.scene.SegmentCollider;
import com.mironia.host.StandInGL;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine rules the game rests on: matrices, draw order, widget hits and textures. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	/** A host activity whose first frame builds the scene the test asks for. */
	public static class Host extends AppActivity {
		SceneNode overlay;
		List<SceneNode> world = new ArrayList<>();
		SceneNode widget;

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
		private final int handle;

		Quad(int handle, int drawMode) {
			this.handle = handle;
			setDrawMode(drawMode);
		}

		@Override
		public void draw(GlRenderer renderer) {
			prepareDraw(renderer);
			renderer.setState(handle);
			renderer.drawPrimitive(GL10.GL_TRIANGLE_STRIP, 0, 4);
			endDraw(renderer);
		}
	}

	private final StandInGL standIn = new StandInGL();

	private SceneRenderer start(Host host) {
		SceneRenderer renderer = ((GameSurfaceView) ((ViewGroup) host.findViewById(android.R.id.content))
				.getChildAt(0)).getRenderer();
		renderer.onSurfaceCreated(standIn.gl, null);
		renderer.onSurfaceChanged(standIn.gl, 800, 480);
		return renderer;
	}

	@Test
	public void matricesComposeInCallOrderAndInvert() {
		Robolectric.buildActivity(Host.class).create();
		Matrix4 m = new Matrix4().setIdentity();
		m.translateBy(1, 2, 3);
		m.rotate(90, 0, 0, 1);
		m.scale(2, 2, 2);
		Vec3 p = new Vec3(1, 0, 0).transform(m);
		// Scale first, then the rotation, then the translation.
		assertArrayEquals(new float[] {1, 4, 3}, new float[] {p.getX(), p.getY(), p.getZ()}, 1e-5f);

		Matrix4 inverse = new Matrix4();
		assertTrue(inverse.setInverseOf(m));
		Vec3 back = new Vec3(1, 4, 3).transform(inverse);
		assertArrayEquals(new float[] {1, 0, 0}, new float[] {back.getX(), back.getY(), back.getZ()}, 1e-5f);

		Matrix4 flat = new Matrix4().setIdentity().scale(1, 0, 1);
		float[] before = flat.values.clone();
		assertFalse(flat.invertInPlace());
		assertArrayEquals(before, flat.values, 0f);
	}

	@Test
	public void commandsReachTheGlByLayerThenInSubmissionOrder() {
		Host host = Robolectric.buildActivity(Host.class).create().get();
		host.overlay = new Quad(901, -1);
		host.world.add(new Quad(904, 5));
		host.world.add(new Quad(902, -1));
		host.world.add(new Quad(903, -1));
		host.widget = new Quad(905, -1);
		SceneRenderer renderer = start(host);
		List<Integer> bound = new ArrayList<>();
		standIn.listener = (name, args) -> {
			if (name.equals("glBindTexture") && (Integer) args[1] > 900) bound.add((Integer) args[1]);
		};
		renderer.onDrawFrame(standIn.gl);
		assertEquals(List.of(901, 902, 903, 904, 905), bound);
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
		button.setLayer(1002);
		button.setLength(0.3f);
		host.widget = button;
		SceneRenderer renderer = start(host);
		renderer.onDrawFrame(standIn.gl);

		GameSurfaceView view = (GameSurfaceView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 410, 235, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 410, 235, 0));
		int pressFrame = -1;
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
		GLRenderer renderer = new GLRenderer(RuntimeEnvironment.getApplication());
		renderer.setGL(standIn.gl);
		renderer.initialize();
		List<int[]> levels = new ArrayList<>();
		standIn.listener = (name, args) -> {
			if (name.equals("glCompressedTexImage2D")) {
				levels.add(new int[] {(Integer) args[1], (Integer) args[2], (Integer) args[3], (Integer) args[4]});
			}
		};
		// The stand-in GL offers ETC1 but not ATC, so the ETC1 data is taken.
		renderer.loadTexture(R.drawable.normal_mode, R.raw.normal_mode_data, R.raw.icon01_data);
		assertFalse(levels.isEmpty());
		for (int i = 0; i < levels.size(); i++) {
			assertEquals(i, levels.get(i)[0]);
			assertEquals(0x8D64, levels.get(i)[1]);
		}
		assertEquals(1, levels.get(levels.size() - 1)[2]);
		assertEquals(1, levels.get(levels.size() - 1)[3]);

		// ATC data alone falls back to the plain image.
		levels.clear();
		renderer.loadTexture(R.drawable.icon01, 0, R.raw.icon01_data);
		assertTrue(levels.isEmpty());
	}
}
