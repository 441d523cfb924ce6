/*
 * Stand-in for the note acceptor's driver library BillDepositLogDev (no device here):
 * each call answers its own name and the arguments it was given.
 */
#include <jni.h>
#include <stdio.h>

/* position is the chosen digit's character; one outside printable ASCII is shown as a number */
static jstring position_answer(JNIEnv *env, const char *name, jbyte position)
{
    char buf[64];

    if (position >= ' ' && position <= '~')
        snprintf(buf, sizeof buf, "%s('%c'): OK", name, position);
    else
        snprintf(buf, sizeof buf, "%s(%d): OK", name, (int) position);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMPrepareDeposit(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMPrepareDeposit: OK");
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMCancelPrepare(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMCancelPrepare: OK");
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMCashInTo(JNIEnv *env, jobject thiz, jbyte position)
{
    return position_answer(env, "CIMCashInTo", position);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMCashOutFrom(JNIEnv *env, jobject thiz, jbyte position)
{
    return position_answer(env, "CIMCashOutFrom", position);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetCashInfo(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMGetCashInfo: OK");
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetRecogniseNum(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMGetRecogniseNum: OK");
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetAllRecogniseNum(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "CIMGetAllRecogniseNum: OK");
}
