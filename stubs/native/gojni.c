/*
 * Stand-in for the gomobile native library libgojni.so behind ytfd.Ytfd (the real one signs
 * fiscal data for the tax server and is not available here). Each native method of ytfd.Ytfd
 * hands its arguments to the static method of the same name in go.ytfd.YtfdStandIn and returns
 * its answer. Built by build/aar.sh with gcc.
 */
#include <jni.h>

static jstring forward(JNIEnv *env, const char *name, const char *sig, jstring a, jstring b, jstring c) {
    jclass cls = (*env)->FindClass(env, "go/ytfd/YtfdStandIn");
    if (cls == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (method == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, method, a, b, c);
}

JNIEXPORT void JNICALL Java_ytfd_Ytfd__1init(JNIEnv *env, jclass cls) {
}

JNIEXPORT jstring JNICALL Java_ytfd_Ytfd_decodeMessage(JNIEnv *env, jclass cls, jstring message) {
    return forward(env, "decodeMessage", "(Ljava/lang/String;)Ljava/lang/String;", message, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_ytfd_Ytfd_encodeMessage(JNIEnv *env, jclass cls, jstring message) {
    return forward(env, "encodeMessage", "(Ljava/lang/String;)Ljava/lang/String;", message, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_ytfd_Ytfd_encodeReceipt(JNIEnv *env, jclass cls, jstring receipt,
                                                      jstring openKey, jstring totalBlock) {
    return forward(env, "encodeReceipt",
                   "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
                   receipt, openKey, totalBlock);
}
