// Stand-in for the device's GL thread's reach into the engine: GameSurfaceView.getRenderer() is
// protected, so the host (com.mironia.host.GameHost) gets the view's SceneRenderer through here.
package com.mironia.Z3DLib;

public final class HostAccess {
	private HostAccess() {
	}

	public static SceneRenderer renderer(GameSurfaceView view) {
		return view.getRenderer();
	}
}
