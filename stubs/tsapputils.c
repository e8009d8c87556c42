/*
 * Stand-in for the native library tsapputils, the maker's own code, which cannot be had here.
 * Plain formats, each computed from its inputs, behind TsAppUtils' native methods:
 * - an encrypted file is "TSEF" and the data XORed with the password's UTF-8 bytes, cycled;
 * - a terminal key is the base key XORed with the computer name's bytes, cycled;
 * - a response is its arguments written in order (strings as UTF-8 after a 4-byte length,
 *   numbers big-endian, flags one byte each), XORed with the terminal key, cycled;
 * - a timestamp request is "TSQ" and 8 random bytes; its response is the request followed by
 *   the timestamp text.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    unsigned char *b;
    jsize n;
} buf;

/* a copy of a Java byte array; null gives an empty one */
static buf bytes(JNIEnv *env, jbyteArray a) {
    buf r = {NULL, a ? (*env)->GetArrayLength(env, a) : 0};
    r.b = malloc(r.n + 1);
    if (r.n)
        (*env)->GetByteArrayRegion(env, a, 0, r.n, (jbyte *) r.b);
    return r;
}

/* a string's UTF-8 bytes; null gives none */
static buf utf8(JNIEnv *env, jstring s) {
    jbyteArray a = NULL;
    if (s) {
        jmethodID getBytes = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"),
                                                 "getBytes", "(Ljava/lang/String;)[B");
        a = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    }
    return bytes(env, a);
}

static jbyteArray array(JNIEnv *env, const unsigned char *b, jsize n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    return a;
}

/* XORs d.b[from..] with the key, cycled; an empty key leaves d as it is */
static void xor(buf d, jsize from, buf key) {
    for (jsize i = from; key.n && i < d.n; i++)
        d.b[i] ^= key.b[(i - from) % key.n];
}

static void put(buf *d, const void *p, jsize n) {
    d->b = realloc(d->b, d->n + n + 1);
    memcpy(d->b + d->n, p, n);
    d->n += n;
}

static void putNumber(buf *d, unsigned long long v, int size) {
    unsigned char be[8];
    for (int i = 0; i < size; i++)
        be[i] = v >> (8 * (size - 1 - i));
    put(d, be, size);
}

static void putString(JNIEnv *env, buf *d, jstring s) {
    buf u = utf8(env, s);
    putNumber(d, u.n, 4);
    put(d, u.b, u.n);
    free(u.b);
}

JNIEXPORT jbyteArray JNICALL Java_com_callelor_instantprivilege_TsAppUtils_toEncryptedFile(
        JNIEnv *env, jobject self, jbyteArray data, jstring password) {
    buf out = {NULL, 0}, in = bytes(env, data), key = utf8(env, password);
    put(&out, "TSEF", 4);
    put(&out, in.b, in.n);
    xor(out, 4, key);
    jbyteArray r = array(env, out.b, out.n);
    free(out.b), free(in.b), free(key.b);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_callelor_instantprivilege_TsAppUtils_fromEncryptedFile(
        JNIEnv *env, jobject self, jbyteArray data, jstring password) {
    buf in = bytes(env, data), key = utf8(env, password);
    jbyteArray r = NULL;
    if (in.n < 4 || memcmp(in.b, "TSEF", 4) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                         "not an encrypted file: no TSEF head");
    } else {
        xor(in, 4, key);
        r = array(env, in.b + 4, in.n - 4);
    }
    free(in.b), free(key.b);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_callelor_instantprivilege_TsAppUtils_createTerminalKey(
        JNIEnv *env, jobject self, jbyteArray baseKey, jstring pcn) {
    buf key = bytes(env, baseKey), name = utf8(env, pcn);
    xor(key, 0, name);
    jbyteArray r = array(env, key.b, key.n);
    free(key.b), free(name.b);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_callelor_instantprivilege_TsAppUtils_getResponseByteArray(
        JNIEnv *env, jobject self, jbyteArray terminalKey, jstring challenge, jlong technicianId,
        jstring autoLogonUser, jstring computerName, jboolean fInstallerMode, jboolean fAutomaticReboot,
        jboolean fUnblockTime, jboolean fUnblockMouseAndKeyboard, jint dwDuration, jint dwBootNumber,
        jboolean fSwitchUsbMode, jstring usbDriveNumber, jboolean fReinitPrebootAuthentication, jint dwNumber) {
    buf d = {NULL, 0}, key = bytes(env, terminalKey);
    putString(env, &d, challenge);
    putNumber(&d, technicianId, 8);
    putString(env, &d, autoLogonUser);
    putString(env, &d, computerName);
    jboolean flags[] = {fInstallerMode, fAutomaticReboot, fUnblockTime, fUnblockMouseAndKeyboard};
    put(&d, flags, 4);
    putNumber(&d, (unsigned int) dwDuration, 4);
    putNumber(&d, (unsigned int) dwBootNumber, 4);
    put(&d, &fSwitchUsbMode, 1);
    putString(env, &d, usbDriveNumber);
    put(&d, &fReinitPrebootAuthentication, 1);
    putNumber(&d, (unsigned int) dwNumber, 4);
    xor(d, 0, key);
    jbyteArray r = array(env, d.b, d.n);
    free(d.b), free(key.b);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_callelor_instantprivilege_TsAppUtils_createTrustedTimestampRequest(
        JNIEnv *env, jobject self) {
    unsigned char request[11] = "TSQ";
    FILE *random = fopen("/dev/urandom", "rb");
    size_t got = random ? fread(request + 3, 1, 8, random) : 0;
    if (random)
        fclose(random);
    if (got != 8) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "no random bytes from /dev/urandom");
        return NULL;
    }
    return array(env, request, 11);
}

JNIEXPORT jstring JNICALL Java_com_callelor_instantprivilege_TsAppUtils_getTrustedTimestampFromResponse(
        JNIEnv *env, jobject self, jbyteArray requestData, jbyteArray responseData, jbyteArray chainEncoded) {
    buf request = bytes(env, requestData), response = bytes(env, responseData), chain = bytes(env, chainEncoded);
    jstring r = NULL;
    if (chain.n > 0 && response.n >= request.n && memcmp(response.b, request.b, request.n) == 0) {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
        r = (*env)->NewObject(env, string, init, array(env, response.b + request.n, response.n - request.n),
                              (*env)->NewStringUTF(env, "UTF-8"));
    }
    free(request.b), free(response.b), free(chain.b);
    return r;
}
