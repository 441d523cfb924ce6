/*
 * Stand-in for the note acceptor's driver library ba08_api (no device here): the CIM calls that
 * set the acceptor up: initialisation to a position, status, capabilities and which of the two
 * recognise abilities is in use.
 */
#include <jni.h>
#include <stdio.h>

/* position the last CIMInit used, 0 before any; recognise ability in use (1 or 2) */
static int init_pos;
static int recog_type = 1;

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMInit(JNIEnv *env, jobject thiz, jint nPos)
{
    char buf[128];

    init_pos = nPos;
    snprintf(buf, sizeof buf, "CIMInit(%d): OK", (int) nPos);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetStatus(JNIEnv *env, jobject thiz)
{
    char buf[128];

    if (init_pos == 0)
        snprintf(buf, sizeof buf, "CIMGetStatus: not initialised");
    else
        snprintf(buf, sizeof buf, "CIMGetStatus: ready, init position %d, recognise ability %d",
                 init_pos, recog_type);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetCapabilities(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env,
            "CIMGetCapabilities: 2 positions, recognise abilities 1-2, cash in, cash out");
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetRecogniseAbility(JNIEnv *env, jobject thiz)
{
    char buf[128];

    snprintf(buf, sizeof buf, "CIMGetRecogniseAbility: %d", recog_type);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetAllRecogniseAbility(JNIEnv *env, jobject thiz)
{
    char buf[128];

    snprintf(buf, sizeof buf, "CIMGetAllRecogniseAbility: 1%s, 2%s",
             recog_type == 1 ? " (in use)" : "", recog_type == 2 ? " (in use)" : "");
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMSetRecogniseAbility(JNIEnv *env, jobject thiz,
                                                           jint ReCogType)
{
    char buf[128];

    recog_type = ReCogType;
    snprintf(buf, sizeof buf, "CIMSetRecogniseAbility(%d): OK", (int) ReCogType);
    return (*env)->NewStringUTF(env, buf);
}
