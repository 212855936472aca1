// Stand-in for the device's OpenGL ES 1.x: the host here has no GPU, so the engine is handed this
// object as its GL10/GL11. It draws nothing; it answers the queries the engine makes (names from
// glGen*, glGetString, glGetIntegerv, glGetError) and lets a test observe every call.
package com.mironia.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.function.BiConsumer;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public final class StandInGL implements InvocationHandler {
	public static final String EXTENSIONS =
			"GL_OES_compressed_ETC1_RGB8_texture GL_OES_point_sprite GL_OES_point_size_array";

	/** The object to hand to the engine; it implements GL10, GL11, GL10Ext, GL11Ext, GL11ExtensionPack. */
	public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
			new Class<?>[] {GL10.class, GL11.class, GL10Ext.class, GL11Ext.class, GL11ExtensionPack.class},
			this);

	/** Sees every GL call (method name, arguments) when set; called on the GL thread. */
	public volatile BiConsumer<String, Object[]> listener;

	private int lastName;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			switch (name) {
				case "equals": return proxy == args[0];
				case "hashCode": return System.identityHashCode(proxy);
				default: return "StandInGL";
			}
		}
		BiConsumer<String, Object[]> l = listener;
		if (l != null) {
			l.accept(name, args);
		}
		if (name.startsWith("glGen") && args.length >= 2) {
			int n = (Integer) args[0];
			if (args[1] instanceof int[]) {
				for (int i = 0; i < n; i++) {
					((int[]) args[1])[(Integer) args[2] + i] = nextName();
				}
			} else if (args[1] instanceof IntBuffer) {
				IntBuffer b = (IntBuffer) args[1];
				for (int i = 0; i < n; i++) {
					b.put(b.position() + i, nextName());
				}
			}
			return null;
		}
		switch (name) {
			case "glGetString": return string((Integer) args[0]);
			case "glGetIntegerv": {
				int value = integer((Integer) args[0]);
				// Only the two limits in integer() are written; any other query leaves the
				// caller's array untouched, where a real GL writes the value of every valid name.
				if (value != 0 && args[1] instanceof int[]) {
					((int[]) args[1])[(Integer) args[2]] = value;
				} else if (value != 0 && args[1] instanceof IntBuffer) {
					((IntBuffer) args[1]).put(((IntBuffer) args[1]).position(), value);
				}
				return null;
			}
			default: return zero(method.getReturnType());
		}
	}

	private synchronized int nextName() {
		return ++lastName;
	}

	private static String string(int which) {
		switch (which) {
			case GL10.GL_VENDOR: return "SpaceOut host";
			case GL10.GL_RENDERER: return "Stand-in GL";
			case GL10.GL_VERSION: return "OpenGL ES-CM 1.1";
			case GL10.GL_EXTENSIONS: return EXTENSIONS;
			default: return null;
		}
	}

	private static int integer(int pname) {
		switch (pname) {
			case GL10.GL_MAX_TEXTURE_SIZE: return 1024;
			case GL10.GL_MAX_TEXTURE_UNITS: return 2;
			default: return 0;
		}
	}

	private static Object zero(Class<?> type) {
		if (type == int.class) return 0;
		if (type == boolean.class) return false;
		if (type == float.class) return 0f;
		return null;
	}
}
