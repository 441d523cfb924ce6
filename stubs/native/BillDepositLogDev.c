/*
 * Stand-in for the note acceptor's driver library BillDepositLogDev (no device here):
 * each call answers its own name and the arguments it was given.
 */
#include <jni.h>
#include <stdio.h>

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

/* position is the first character typed; one outside printable ASCII is shown as a number */
JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMCashInTo(JNIEnv *env, jobject thiz, jbyte position)
{
    char buf[64];

    if (position >= ' ' && position <= '~')
        snprintf(buf, sizeof buf, "CIMCashInTo('%c'): OK", position);
    else
        snprintf(buf, sizeof buf, "CIMCashInTo(%d): OK", (int) position);
    return (*env)->NewStringUTF(env, buf);
}

/* position is the first character typed; one outside printable ASCII is shown as a number */
JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMCashOutFrom(JNIEnv *env, jobject thiz, jbyte position)
{
    char buf[64];

    if (position >= ' ' && position <= '~')
        snprintf(buf, sizeof buf, "CIMCashOutFrom('%c'): OK", position);
    else
        snprintf(buf, sizeof buf, "CIMCashOutFrom(%d): OK", (int) position);
    return (*env)->NewStringUTF(env, buf);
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
