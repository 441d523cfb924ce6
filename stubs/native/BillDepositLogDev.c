/*
 * Stand-in for the note acceptor's driver library BillDepositLogDev (no device here): deposits
 * and the notes counted into the two positions. No notes can be fed in, so a prepared deposit
 * holds one note in escrow, which CashInTo moves to the chosen position.
 */
#include <jni.h>
#include <stdio.h>

/* notes held in positions 1 and 2 */
static int notes[2];
/* 1 while a deposit is prepared; notes recognised in the last deposit and since loading */
static int prepared;
static int last_count;
static int all_count;

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMPrepareDeposit(JNIEnv *env, jobject thiz)
{
    char buf[128];

    if (prepared) {
        snprintf(buf, sizeof buf, "CIMPrepareDeposit: deposit already prepared");
    } else {
        prepared = 1;
        last_count = 0;
        snprintf(buf, sizeof buf, "CIMPrepareDeposit: OK, 1 note in escrow");
    }
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMCancelPrepare(JNIEnv *env, jobject thiz)
{
    char buf[128];

    if (prepared) {
        prepared = 0;
        snprintf(buf, sizeof buf, "CIMCancelPrepare: OK, deposit cancelled, 1 note returned");
    } else {
        snprintf(buf, sizeof buf, "CIMCancelPrepare: no deposit prepared");
    }
    return (*env)->NewStringUTF(env, buf);
}

/* position is the character '1' or '2'; the note in escrow goes there */
JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMCashInTo(JNIEnv *env, jobject thiz, jbyte position)
{
    char buf[128];
    int pos = position - '0';

    if (!prepared) {
        snprintf(buf, sizeof buf, "CIMCashInTo('%c'): no deposit prepared", position);
    } else {
        prepared = 0;
        notes[pos - 1]++;
        last_count = 1;
        all_count++;
        snprintf(buf, sizeof buf, "CIMCashInTo('%c'): OK, 1 note into position %d (%d held)",
                 position, pos, notes[pos - 1]);
    }
    return (*env)->NewStringUTF(env, buf);
}

/* takes every note out of the position ('1' or '2') */
JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMCashOutFrom(JNIEnv *env, jobject thiz, jbyte position)
{
    char buf[128];
    int pos = position - '0';

    snprintf(buf, sizeof buf, "CIMCashOutFrom('%c'): OK, %d note(s) out of position %d",
             position, notes[pos - 1], pos);
    notes[pos - 1] = 0;
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetCashInfo(JNIEnv *env, jobject thiz)
{
    char buf[128];

    snprintf(buf, sizeof buf, "CIMGetCashInfo: position 1: %d note(s), position 2: %d note(s)",
             notes[0], notes[1]);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetRecogniseNum(JNIEnv *env, jobject thiz)
{
    char buf[128];

    snprintf(buf, sizeof buf, "CIMGetRecogniseNum: %d note(s) in the last deposit", last_count);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_dalmevan_ba08_MainActivity_CIMGetAllRecogniseNum(JNIEnv *env, jobject thiz)
{
    char buf[128];

    snprintf(buf, sizeof buf, "CIMGetAllRecogniseNum: %d note(s) in all", all_count);
    return (*env)->NewStringUTF(env, buf);
}
