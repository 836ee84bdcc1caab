/*
 * Stand-in for libpackjni, the native library of com.welvaren.tstore.PackJNI, written for this
 * project; the real library can't be had. AppUpdater calls pack(source, target, patch) with the
 * installed apk, the apk to write and the patch it downloaded, and installs target if it exists.
 *
 * The real library rebuilds the new apk from the installed one and a binary diff. This stand-in
 * takes the plainest patch the stand-in server makes: the patch file holds the whole new apk, so
 * applying it writes its bytes to target and the installed apk is not read.
 * Answers 0 when target is written, -1 when a file can't be read or written.
 */
#include <jni.h>
#include <stdio.h>

static int copy_file(const char *from, const char *to)
{
    FILE *in = fopen(from, "rb");
    if (in == NULL) {
        return -1;
    }
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    char buf[8192];
    size_t n;
    int rc = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            rc = -1;
            break;
        }
    }
    if (ferror(in)) {
        rc = -1;
    }
    fclose(in);
    if (fclose(out) != 0) {
        rc = -1;
    }
    if (rc != 0) {
        remove(to);
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_welvaren_tstore_PackJNI_pack(JNIEnv *env, jobject self,
        jstring source, jstring target, jstring patch)
{
    (void) self;
    (void) source;
    if (target == NULL || patch == NULL) {
        return -1;
    }
    const char *to = (*env)->GetStringUTFChars(env, target, NULL);
    const char *from = (*env)->GetStringUTFChars(env, patch, NULL);
    int rc = (to != NULL && from != NULL) ? copy_file(from, to) : -1;
    if (to != NULL) {
        (*env)->ReleaseStringUTFChars(env, target, to);
    }
    if (from != NULL) {
        (*env)->ReleaseStringUTFChars(env, patch, from);
    }
    return rc;
}
