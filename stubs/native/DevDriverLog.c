/*
 * Stand-in for the note acceptor's driver library DevDriverLog (no device here):
 * each call answers its own name and the arguments it was given.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_StartGrgCommManager(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "StartGrgCommManager: OK");
}

JNIEXPORT jint JNICALL
Java_com_dalmevan_ba08_MainActivity_Kill_1GrgCommManager(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_getpwd(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "getpwd: OK");
}
