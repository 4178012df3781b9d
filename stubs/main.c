/*
 * Stand-in for the native TV engine, libmain.so. The engine is not rebuilt here: this library
 * holds only the two natives that NativeMedia calls, keeping the observer it is handed and
 * dropping it again. It drives no media callbacks of its own.
 */
#include <jni.h>

static jobject observer = NULL;

JNIEXPORT void JNICALL Java_tv_parent_main_NativeMedia_setCallBackNM(JNIEnv *env, jclass cls, jobject callback)
{
	if (observer != NULL) {
		(*env)->DeleteGlobalRef(env, observer);
	}
	observer = callback != NULL ? (*env)->NewGlobalRef(env, callback) : NULL;
}

JNIEXPORT void JNICALL Java_tv_parent_main_NativeMedia_removeCallBackNM(JNIEnv *env, jclass cls)
{
	if (observer != NULL) {
		(*env)->DeleteGlobalRef(env, observer);
		observer = NULL;
	}
}
