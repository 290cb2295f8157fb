/* Stand-in for the native half of the gomobile-bound CatNet library: the Client methods that
 * CatNetResolver calls, each handed on to Mobile's Java code with the client's refnum. */
#include <jni.h>

static jint refnum(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "refnum", "I"));
}

/* Looked up through the class loader of Client, so each Robolectric sandbox gets its own Mobile. */
static jclass mobile(JNIEnv *env, jmethodID *m, const char *name, const char *sig) {
    jclass cls = (*env)->FindClass(env, "org/telegram/thecat/catnet/mobile/Mobile");
    *m = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    return cls;
}

JNIEXPORT jstring JNICALL
Java_org_telegram_thecat_catnet_mobile_Client_firstAddr(JNIEnv *env, jobject self, jlong appID) {
    jmethodID m;
    jclass cls = mobile(env, &m, "firstAddr", "(IJ)Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, refnum(env, self), appID) : NULL;
}

JNIEXPORT jstring JNICALL
Java_org_telegram_thecat_catnet_mobile_Client_paymentMode(JNIEnv *env, jobject self) {
    jmethodID m;
    jclass cls = mobile(env, &m, "paymentMode", "(I)Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, refnum(env, self)) : NULL;
}

JNIEXPORT jboolean JNICALL
Java_org_telegram_thecat_catnet_mobile_Client_paymentsEnabled(JNIEnv *env, jobject self, jstring mode) {
    jmethodID m;
    jclass cls = mobile(env, &m, "paymentsEnabled", "(ILjava/lang/String;)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m, refnum(env, self), mode) : JNI_FALSE;
}
