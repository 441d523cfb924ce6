/*
 * Stand-in for the note acceptor's driver library GrgDevBase (no device here): the serial link
 * to the acceptor. Setting the comm parameters opens the link and closing it ends it; no port
 * is touched.
 */
#include <jni.h>
#include <stdio.h>

#define PORT "/dev/ttyS1"
#define BAUD 9600

/* 1 while the link counts as open; opens counts every open since loading */
static int linked;
static int opens;

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMSetCommPara(JNIEnv *env, jobject thiz)
{
    char buf[128];

    if (linked) {
        snprintf(buf, sizeof buf, "CIMSetCommPara: OK, %s %d 8N1 already open", PORT, BAUD);
    } else {
        linked = 1;
        opens++;
        snprintf(buf, sizeof buf, "CIMSetCommPara: OK, %s %d 8N1 opened (open %d)", PORT, BAUD,
                 opens);
    }
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMCloseComm(JNIEnv *env, jobject thiz)
{
    char buf[128];

    if (linked) {
        linked = 0;
        snprintf(buf, sizeof buf, "CIMCloseComm: OK, %s closed", PORT);
    } else {
        snprintf(buf, sizeof buf, "CIMCloseComm: %s not open", PORT);
    }
    return (*env)->NewStringUTF(env, buf);
}
