/*
 * Stand-in (stubs/): the PSAM card-reader driver psamdev2, a device that isn't on this machine.
 * It gives a handle, and answers a reset with an ATR and an APDU with the status word 90 00, each
 * wrapped as the reader frames it: AA, length (2 bytes, data + 1), 00, data, 55.
 */
#include <jni.h>
#include <string.h>

static const unsigned char ATR[] = {0x3B, 0x02, 0x14, 0x50};
static const unsigned char STATUS_OK[] = {0x90, 0x00};

static jint frame(JNIEnv *env, jbyteArray out, jint max, const unsigned char *data, int len)
{
    unsigned char buf[64];
    if (len + 5 > max) {
        return -1;
    }
    buf[0] = 0xAA;
    buf[1] = (len + 1) >> 8;
    buf[2] = (len + 1) & 0xff;
    buf[3] = 0;
    memcpy(buf + 4, data, len);
    buf[4 + len] = 0x55;
    (*env)->SetByteArrayRegion(env, out, 0, len + 5, (jbyte *) buf);
    return len + 5;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_Open(JNIEnv *env, jclass cls)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_Close(JNIEnv *env, jclass cls, jlong handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_OpenCard(JNIEnv *env, jclass cls, jlong handle, jint slot)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_CloseCard(JNIEnv *env, jclass cls, jlong handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_ResetCard(JNIEnv *env, jclass cls, jlong handle,
        jint slot, jbyteArray out, jint max, jint type)
{
    return frame(env, out, max, ATR, sizeof ATR);
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_CardApdu(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray apdu, jint len, jbyteArray out, jint max)
{
    return frame(env, out, max, STATUS_OK, sizeof STATUS_OK);
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_CheckCard(JNIEnv *env, jclass cls, jlong handle)
{
    return 0;
}
