/*
 * Stand-in (stubs/): the PSAM card-reader driver that PSAMhelper loads, a device that isn't on
 * this machine. It fills the caller's arrays: a handle, an ATR, and the status word 90 00 for an
 * APDU; each call returns 0 (success).
 */
#include <jni.h>

static const jbyte ATR[] = {0x3B, 0x02, 0x14, 0x50};
static const jbyte STATUS_OK[] = {(jbyte) 0x90, 0x00};

static void put_length(JNIEnv *env, jintArray array, jint value)
{
    (*env)->SetIntArrayRegion(env, array, 0, 1, &value);
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelper_OpenCard(JNIEnv *env, jclass cls, jintArray handle, jint voltage)
{
    put_length(env, handle, 1);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelper_CloseCard(JNIEnv *env, jclass cls, jlong handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelper_ResetCard(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray atr, jintArray atr_length)
{
    (*env)->SetByteArrayRegion(env, atr, 0, sizeof ATR, ATR);
    put_length(env, atr_length, sizeof ATR);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelper_CardApdu(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray apdu, jint len, jbyteArray response, jintArray response_length)
{
    (*env)->SetByteArrayRegion(env, response, 0, sizeof STATUS_OK, STATUS_OK);
    put_length(env, response_length, sizeof STATUS_OK);
    return 0;
}
