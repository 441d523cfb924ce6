/*
 * Stand-in for the note acceptor's driver library ba08_api (no device here):
 * each call answers its own name and the arguments it was given.
 */
#include <jni.h>
#include <stdio.h>

static jstring number_answer(JNIEnv *env, const char *name, jint number)
{
    char buf[64];

    snprintf(buf, sizeof buf, "%s(%d): OK", name, (int) number);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMInit(JNIEnv *env, jobject thiz, jint nPos)
{
    return number_answer(env, "CIMInit", nPos);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetStatus(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMGetStatus: OK");
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetCapabilities(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMGetCapabilities: OK");
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetRecogniseAbility(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMGetRecogniseAbility: OK");
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetAllRecogniseAbility(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMGetAllRecogniseAbility: OK");
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMSetRecogniseAbility(JNIEnv *env, jobject thiz, jint ReCogType)
{
    return number_answer(env, "CIMSetRecogniseAbility", ReCogType);
}
