/*
 * Stand-in for the note acceptor's driver library DevDriverLog (no device here): the comm
 * manager process that the driver logs through, and the directory the driver log goes to.
 * The comm manager is only a flag here; nothing is started.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

/* 1 while the comm manager counts as running; starts counts every start since loading */
static int running;
static int starts;

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_StartGrgCommManager(JNIEnv *env, jobject thiz)
{
    char buf[128];

    if (running) {
        snprintf(buf, sizeof buf, "StartGrgCommManager: already running (start %d)", starts);
    } else {
        running = 1;
        starts++;
        snprintf(buf, sizeof buf, "StartGrgCommManager: OK, comm manager started (start %d)",
                 starts);
    }
    return (*env)->NewStringUTF(env, buf);
}

/* 0 when a running comm manager was stopped, -1 when none was running */
JNIEXPORT jint JNICALL
Java_com_dalmevan_ba08_MainActivity_Kill_1GrgCommManager(JNIEnv *env, jobject thiz)
{
    if (!running)
        return -1;
    running = 0;
    return 0;
}

/* the working directory, where the driver writes its log */
JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_getpwd(JNIEnv *env, jobject thiz)
{
    char buf[4096];

    if (getcwd(buf, sizeof buf) == NULL)
        snprintf(buf, sizeof buf, "getpwd: failed");
    return (*env)->NewStringUTF(env, buf);
}
