/*
 * Stand-in for the note acceptor's driver library GrgDevBase (no device here):
 * each call answers its own name and the arguments it was given.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMSetCommPara(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMSetCommPara: OK");
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMCloseComm(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMCloseComm: OK");
}
