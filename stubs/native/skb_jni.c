/*
 * Engine stand-in, not the engine: JNI glue for libSecureKeyBoxJava, which cannot be had here.
 * Each native method of Engine, SecureData, Cipher, Transform and KeyAgreement hands its
 * arguments to a static method of com.pelvenor.skb.StandIn (receiver first for instance
 * methods) and returns its result; an exception thrown there stays pending for the caller.
 */
#include <jni.h>

#define P "Lcom/pelvenor/skb/"
#define PP P "parameters/"
#define DATA P "SecureData;"

static jclass stand_in(JNIEnv *env, jmethodID *id, const char *name, const char *sig)
{
    jclass cls = (*env)->FindClass(env, "com/pelvenor/skb/StandIn");
    *id = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
    return cls;
}

#define CALL(kind, name, sig, ...) \
    jmethodID id; \
    jclass cls = stand_in(env, &id, name, sig); \
    if (id == NULL) return 0; \
    return (*env)->CallStatic##kind##Method(env, cls, id, ##__VA_ARGS__)

#define CALL_VOID(name, sig, ...) \
    jmethodID id; \
    jclass cls = stand_in(env, &id, name, sig); \
    if (id == NULL) return; \
    (*env)->CallStaticVoidMethod(env, cls, id, ##__VA_ARGS__)

#define FINALIZE(type) \
    JNIEXPORT void JNICALL Java_com_pelvenor_skb_##type##_finalize(JNIEnv *env, jobject self) \
    { CALL_VOID("release", "(" P "Wrapper;)V", self); }

/* Engine */

JNIEXPORT void JNICALL Java_com_pelvenor_skb_Engine_setDeviceId(JNIEnv *env, jclass c, jbyteArray id_)
{ CALL_VOID("setDeviceId", "([B)V", id_); }

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_Engine_getInfo(JNIEnv *env, jclass c)
{ CALL(Object, "getInfo", "()" P "Engine$Info;"); }

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_Engine_createDataFromWrapped(JNIEnv *env, jclass c,
        jbyteArray data, jobject type, jobject format, jobject algorithm, jobject params, jobject key)
{
    CALL(Object, "createDataFromWrapped", "([B" P "SecureData$DataType;" P "SecureData$DataFormat;"
         P "Cipher$CipherAlgorithm;" PP "WrappingParameters;" DATA ")" DATA,
         data, type, format, algorithm, params, key);
}

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_Engine_wrapDataFromPlain(JNIEnv *env, jclass c,
        jbyteArray data, jobject type, jobject format, jobject algorithm, jobject params, jobject key,
        jbyteArray associated)
{
    CALL(Object, "wrapDataFromPlain", "([B" P "SecureData$DataType;" P "SecureData$DataFormat;"
         P "Cipher$CipherAlgorithm;" PP "WrappingParameters;" DATA "[B)" DATA,
         data, type, format, algorithm, params, key, associated);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvenor_skb_Engine_upgradeExportedData(JNIEnv *env, jclass c, jbyteArray data)
{ CALL(Object, "upgradeExportedData", "([B)[B", data); }

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_Engine_createDataFromExported(JNIEnv *env, jclass c, jbyteArray data)
{ CALL(Object, "createDataFromExported", "([B)" DATA, data); }

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_Engine_generateSecureData(JNIEnv *env, jclass c,
        jobject type, jobject params)
{ CALL(Object, "generateSecureData", "(" P "SecureData$DataType;" PP "GenerateParameters;)" DATA, type, params); }

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_Engine_createTransform(JNIEnv *env, jclass c,
        jobject type, jobject params)
{
    CALL(Object, "createTransform", "(" P "Transform$TransformType;" PP "TransformParameters;)" P "Transform;",
         type, params);
}

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_Engine_createCipher(JNIEnv *env, jclass c,
        jobject algorithm, jobject direction, jint flags, jobject params, jobject key)
{
    CALL(Object, "createCipher", "(" P "Cipher$CipherAlgorithm;" P "Cipher$CipherDirection;I"
         PP "CipherParameters;" DATA ")" P "Cipher;", algorithm, direction, flags, params, key);
}

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_Engine_createKeyAgreement(JNIEnv *env, jclass c,
        jobject algorithm, jobject params)
{
    CALL(Object, "createKeyAgreement", "(" P "KeyAgreement$KeyAgreementAlgorithm;" PP "KeyAgreementParameters;)"
         P "KeyAgreement;", algorithm, params);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvenor_skb_Engine_getRandomBytes(JNIEnv *env, jclass c, jint count)
{ CALL(Object, "getRandomBytes", "(I)[B", count); }

/* SecureData */

JNIEXPORT jbyteArray JNICALL Java_com_pelvenor_skb_SecureData_export(JNIEnv *env, jobject self,
        jobject target, jobject params)
{ CALL(Object, "export", "(" DATA P "SecureData$ExportTarget;" PP "ExportParameters;)[B", self, target, params); }

JNIEXPORT jbyteArray JNICALL Java_com_pelvenor_skb_SecureData_wrap(JNIEnv *env, jobject self,
        jobject algorithm, jobject params, jobject key)
{
    CALL(Object, "wrap", "(" DATA P "Cipher$CipherAlgorithm;" PP "WrappingParameters;" DATA ")[B",
         self, algorithm, params, key);
}

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_SecureData_derive(JNIEnv *env, jobject self,
        jobject algorithm, jobject params)
{
    CALL(Object, "derive", "(" DATA P "SecureData$DerivationAlgorithm;" PP "DerivationParameters;)" DATA,
         self, algorithm, params);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvenor_skb_SecureData_getPublicKey(JNIEnv *env, jobject self,
        jobject format, jobject params)
{
    CALL(Object, "getPublicKey", "(" DATA P "SecureData$DataFormat;" PP "EccParameters;)[B",
         self, format, params);
}

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_SecureData_getInfo(JNIEnv *env, jobject self)
{ CALL(Object, "getInfo", "(" DATA ")" P "SecureData$DataInfo;", self); }

FINALIZE(SecureData)

/* Cipher */

JNIEXPORT jint JNICALL Java_com_pelvenor_skb_Cipher_processBuffer(JNIEnv *env, jobject self,
        jbyteArray in, jint inOffset, jint inLength, jbyteArray iv, jbyteArray out, jint outOffset)
{
    CALL(Int, "processBuffer", "(" P "Cipher;[BII[B[BI)I", self, in, inOffset, inLength, iv, out, outOffset);
}

FINALIZE(Cipher)

/* Transform */

JNIEXPORT void JNICALL Java_com_pelvenor_skb_Transform_addBytes___3B(JNIEnv *env, jobject self, jbyteArray data)
{ CALL_VOID("addBytes", "(" P "Transform;[BII)V", self, data, 0, data == NULL ? 0 : (*env)->GetArrayLength(env, data)); }

JNIEXPORT void JNICALL Java_com_pelvenor_skb_Transform_addBytes___3BII(JNIEnv *env, jobject self,
        jbyteArray data, jint offset, jint size)
{ CALL_VOID("addBytes", "(" P "Transform;[BII)V", self, data, offset, size); }

JNIEXPORT void JNICALL Java_com_pelvenor_skb_Transform_addSecureData(JNIEnv *env, jobject self, jobject data)
{ CALL_VOID("addSecureData", "(" P "Transform;" DATA ")V", self, data); }

JNIEXPORT jbyteArray JNICALL Java_com_pelvenor_skb_Transform_getOutput(JNIEnv *env, jobject self)
{ CALL(Object, "getOutput", "(" P "Transform;)[B", self); }

FINALIZE(Transform)

/* KeyAgreement */

JNIEXPORT jbyteArray JNICALL Java_com_pelvenor_skb_KeyAgreement_getPublicKey(JNIEnv *env, jobject self)
{ CALL(Object, "getPublicKey", "(" P "KeyAgreement;)[B", self); }

JNIEXPORT jobject JNICALL Java_com_pelvenor_skb_KeyAgreement_computeSecret(JNIEnv *env, jobject self,
        jbyteArray peer, jint size)
{ CALL(Object, "computeSecret", "(" P "KeyAgreement;[BI)" DATA, self, peer, size); }

FINALIZE(KeyAgreement)
