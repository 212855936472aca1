/*
 * libz3dnative: the natives of com.mironia.Z3DLib.Native.
 *
 * Matrices are column-major 4x4 floats at mat[mi..mi+16), as in android.opengl.Matrix.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <string.h>
#include <GLES/gl.h>
#include <GLES/glext.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_mironia_Z3DLib_Native_##name

/* Throws java.lang.IndexOutOfBoundsException. */
static void outOfBounds(JNIEnv *env, const char *what)
{
	jclass c = (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException");
	if (c != NULL)
		(*env)->ThrowNew(env, c, what);
}

/* r = a * b, all column-major; r may not alias a or b. */
static void multiply(float *r, const float *a, const float *b)
{
	for (int c = 0; c < 4; c++)
		for (int row = 0; row < 4; row++)
			r[c * 4 + row] = a[row] * b[c * 4] + a[4 + row] * b[c * 4 + 1]
				+ a[8 + row] * b[c * 4 + 2] + a[12 + row] * b[c * 4 + 3];
}

/* M = M * T(x, y, z), in place. */
JNI(void, jniMat4Translate)(JNIEnv *env, jclass cls, jfloatArray mat, jint mi,
		jfloat x, jfloat y, jfloat z)
{
	float m[16];
	(*env)->GetFloatArrayRegion(env, mat, mi, 16, m);
	if ((*env)->ExceptionCheck(env))
		return;
	for (int i = 0; i < 4; i++)
		m[12 + i] += m[i] * x + m[4 + i] * y + m[8 + i] * z;
	(*env)->SetFloatArrayRegion(env, mat, mi + 12, 4, m + 12);
}

/* M = M * R(angle degrees about the normalised axis x, y, z), in place; a zero axis does nothing. */
JNI(void, jniMat4Rotate)(JNIEnv *env, jclass cls, jfloatArray mat, jint mi,
		jfloat degrees, jfloat x, jfloat y, jfloat z)
{
	float m[16], r[16], out[16];
	float len = sqrtf(x * x + y * y + z * z);
	if (len == 0.0f)
		return;
	(*env)->GetFloatArrayRegion(env, mat, mi, 16, m);
	if ((*env)->ExceptionCheck(env))
		return;
	x /= len;
	y /= len;
	z /= len;
	float a = degrees * (float) (M_PI / 180.0);
	float s = sinf(a), c = cosf(a), nc = 1.0f - c;
	memset(r, 0, sizeof r);
	r[0] = x * x * nc + c;
	r[1] = x * y * nc + z * s;
	r[2] = z * x * nc - y * s;
	r[4] = x * y * nc - z * s;
	r[5] = y * y * nc + c;
	r[6] = y * z * nc + x * s;
	r[8] = z * x * nc + y * s;
	r[9] = y * z * nc - x * s;
	r[10] = z * z * nc + c;
	r[15] = 1.0f;
	multiply(out, m, r);
	(*env)->SetFloatArrayRegion(env, mat, mi, 16, out);
}

/* M = M * S(x, y, z), in place. */
JNI(void, jniMat4Scale)(JNIEnv *env, jclass cls, jfloatArray mat, jint mi,
		jfloat x, jfloat y, jfloat z)
{
	float m[12];
	(*env)->GetFloatArrayRegion(env, mat, mi, 12, m);
	if ((*env)->ExceptionCheck(env))
		return;
	for (int i = 0; i < 4; i++) {
		m[i] *= x;
		m[4 + i] *= y;
		m[8 + i] *= z;
	}
	(*env)->SetFloatArrayRegion(env, mat, mi, 12, m);
}

/* Inverts in place; returns 1, or 0 with the matrix untouched when it is singular. */
JNI(jint, jniMat4Invert)(JNIEnv *env, jclass cls, jfloatArray mat, jint mi)
{
	float f[16];
	double m[16], inv[16];
	(*env)->GetFloatArrayRegion(env, mat, mi, 16, f);
	if ((*env)->ExceptionCheck(env))
		return 0;
	for (int i = 0; i < 16; i++)
		m[i] = f[i];
	/* adjugate by cofactor expansion; the inverse is adjugate / det */
	inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15]
		+ m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
	inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15]
		- m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
	inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15]
		+ m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
	inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14]
		- m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
	inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15]
		- m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
	inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15]
		+ m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
	inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15]
		- m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
	inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14]
		+ m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
	inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15]
		+ m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
	inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15]
		- m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
	inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15]
		+ m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
	inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14]
		- m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
	inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11]
		- m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
	inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11]
		+ m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
	inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11]
		- m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
	inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10]
		+ m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
	double det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
	if (det == 0.0)
		return 0;
	for (int i = 0; i < 16; i++)
		f[i] = (float) (inv[i] / det);
	(*env)->SetFloatArrayRegion(env, mat, mi, 16, f);
	return 1;
}

/* Flips an RGBA (4 bytes per pixel) direct buffer vertically, in place. */
JNI(void, jniFlipPixels)(JNIEnv *env, jclass cls, jobject pixels, jint width, jint height)
{
	unsigned char *p = (*env)->GetDirectBufferAddress(env, pixels);
	size_t row = (size_t) width * 4;
	if (p == NULL || width <= 0 || height <= 0)
		return;
	if ((*env)->GetDirectBufferCapacity(env, pixels) < (jlong) (row * height)) {
		outOfBounds(env, "pixel buffer too small");
		return;
	}
	for (jint y = 0; y < height / 2; y++) {
		unsigned char *a = p + y * row, *b = p + (height - 1 - y) * row;
		for (size_t i = 0; i < row; i++) {
			unsigned char t = a[i];
			a[i] = b[i];
			b[i] = t;
		}
	}
}

/* Copies size floats from array[astart..] into the direct float buffer at float index start. */
JNI(void, jniPutFloatBuffer)(JNIEnv *env, jclass cls, jobject buffer, jint start,
		jfloatArray array, jint astart, jint size)
{
	float *dst = (*env)->GetDirectBufferAddress(env, buffer);
	if (dst == NULL || start < 0 || size < 0
			|| (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) start + size) {
		outOfBounds(env, "float buffer too small");
		return;
	}
	(*env)->GetFloatArrayRegion(env, array, astart, size, dst + start);
}

/* glPointSizePointerOES(GL_FLOAT, stride, offset into the bound array buffer). */
JNI(void, jniPointSizePointerOES)(JNIEnv *env, jclass cls, jint stride, jint offset)
{
	glPointSizePointerOES(GL_FLOAT, stride, (const void *) (intptr_t) offset);
}

/*
 * Sphere-map texture coordinates, as GL_SPHERE_MAP would make them. The buffer holds 8-float
 * vertices (xyz, uv, normal); the floats [vi, vi + count) are processed (the caller passes the
 * buffer's capacity as count). eye (ex, ey, ez) is the eye in object space, mat the object-to-eye
 * matrix without translation and scale its uniform scale. For each vertex the view direction
 * u = normalize(p - eye) is reflected about the normal, r = u - 2 (n.u) n, taken to eye space
 * (mat * r / scale), and the uv become r.x / m + 0.5, r.y / m + 0.5 with
 * m = 2 sqrt(r.x^2 + r.y^2 + (r.z + 1)^2).
 */
JNI(void, jniEnvMapTexCoord)(JNIEnv *env, jclass cls, jobject verts, jint vi, jint count,
		jfloatArray mat, jfloat ex, jfloat ey, jfloat ez, jfloat scale)
{
	float m[16];
	float *v = (*env)->GetDirectBufferAddress(env, verts);
	jlong cap = (*env)->GetDirectBufferCapacity(env, verts);
	if (v == NULL || vi < 0)
		return;
	(*env)->GetFloatArrayRegion(env, mat, 0, 16, m);
	if ((*env)->ExceptionCheck(env))
		return;
	if (scale == 0.0f)
		scale = 1.0f;
	jlong end = (jlong) vi + count < cap ? (jlong) vi + count : cap;
	for (jlong i = vi; i + 8 <= end; i += 8) {
		float *p = v + i;
		float ux = p[0] - ex, uy = p[1] - ey, uz = p[2] - ez;
		float nx = p[5], ny = p[6], nz = p[7];
		float ul = sqrtf(ux * ux + uy * uy + uz * uz);
		float nl = sqrtf(nx * nx + ny * ny + nz * nz);
		if (ul == 0.0f || nl == 0.0f)
			continue;
		ux /= ul; uy /= ul; uz /= ul;
		nx /= nl; ny /= nl; nz /= nl;
		float d = 2.0f * (nx * ux + ny * uy + nz * uz);
		float rx = ux - d * nx, ry = uy - d * ny, rz = uz - d * nz;
		float sx = (m[0] * rx + m[4] * ry + m[8] * rz) / scale;
		float sy = (m[1] * rx + m[5] * ry + m[9] * rz) / scale;
		float sz = (m[2] * rx + m[6] * ry + m[10] * rz) / scale;
		float k = 2.0f * sqrtf(sx * sx + sy * sy + (sz + 1.0f) * (sz + 1.0f));
		p[3] = k == 0.0f ? 0.5f : sx / k + 0.5f;
		p[4] = k == 0.0f ? 0.5f : sy / k + 0.5f;
	}
}
