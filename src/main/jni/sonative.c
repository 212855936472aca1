/*
 * libsonative: the native of com.mironia.SpaceOut.BlockGroup.
 */
#include <jni.h>

/*
 * Rebuilds the static index buffer of a block group from the blocks still pristine, grouped by
 * type. Slot s is pristine when pristineFlags[2s] != 0; pristineFlags[2s + 1] is its type. For
 * each type t in order, offsets[t] is the running index count, then the indices
 * indexData[s * indicesPerBlock .. + indicesPerBlock) of every pristine slot of type t are
 * appended to out (a direct ShortBuffer, written from its start); offsets[typeCount] is the total.
 * Offsets count indices, not bytes.
 */
JNIEXPORT void JNICALL Java_com_mironia_SpaceOut_BlockGroup_doPristineUpdate(JNIEnv *env,
		jobject self, jobject out, jint typeCount, jintArray offsets, jint slotCount,
		jbyteArray pristineFlags, jshortArray indexData, jint indicesPerBlock)
{
	jshort *dst = (*env)->GetDirectBufferAddress(env, out);
	jlong cap = (*env)->GetDirectBufferCapacity(env, out);
	if (dst == NULL || typeCount < 0 || slotCount < 0 || indicesPerBlock < 0
			|| (*env)->GetArrayLength(env, offsets) <= typeCount
			|| (*env)->GetArrayLength(env, pristineFlags) < 2 * slotCount
			|| (*env)->GetArrayLength(env, indexData) < (jlong) slotCount * indicesPerBlock) {
		jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
		if (c != NULL)
			(*env)->ThrowNew(env, c, "doPristineUpdate: bad buffer or array sizes");
		return;
	}
	jint *off = (*env)->GetIntArrayElements(env, offsets, NULL);
	jbyte *vis = (*env)->GetByteArrayElements(env, pristineFlags, NULL);
	jshort *idx = (*env)->GetShortArrayElements(env, indexData, NULL);
	jint n = 0;
	for (jint t = 0; t < typeCount; t++) {
		off[t] = n;
		for (jint s = 0; s < slotCount; s++) {
			if (vis[2 * s] == 0 || vis[2 * s + 1] != t || n + indicesPerBlock > cap)
				continue;
			for (jint i = 0; i < indicesPerBlock; i++)
				dst[n + i] = idx[s * indicesPerBlock + i];
			n += indicesPerBlock;
		}
	}
	off[typeCount] = n;
	(*env)->ReleaseShortArrayElements(env, indexData, idx, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, pristineFlags, vis, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, offsets, off, 0);
}
