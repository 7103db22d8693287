/* Stand-in for librenderer, the native line-map renderer that NativeRenderer loads: a renderer is not rebuilt; this one draws nothing. */
#include <jni.h>

#define VOID_METHOD(name, ...) \
    JNIEXPORT void JNICALL Java_fr_bramero_rera_opengl_NativeRenderer_##name(JNIEnv *env, jobject self, ##__VA_ARGS__) {}

VOID_METHOD(nativeInit)
VOID_METHOD(nativeInitContext)
VOID_METHOD(nativeViewport, jint width, jint height)
VOID_METHOD(nativeDrawFrame)
VOID_METHOD(nativeStart)
VOID_METHOD(nativePause)
VOID_METHOD(nativeUpdate)
VOID_METHOD(nativeClearTrains)
VOID_METHOD(nativePrepareTrains)
VOID_METHOD(nativeAddTrain, jstring trainId, jstring fromStopId, jstring toStopId, jfloat progress, jint direction)
VOID_METHOD(nativeFollowTrain, jstring trainId)
VOID_METHOD(nativeAddSpeedIndicator, jstring trackId, jfloat estimated, jfloat theoretical)
VOID_METHOD(nativeClearSpeedIndicator)
VOID_METHOD(nativeSetVelocity, jfloat vx, jfloat vy)
VOID_METHOD(nativeSetTouch, jfloat x, jfloat y)
VOID_METHOD(nativeSetZoomIn)
VOID_METHOD(nativeSetScale, jfloat scale)
VOID_METHOD(nativeSetItinerary, jstring fromStopId, jstring toStopId, jint direction)
VOID_METHOD(nativeSetOrientation, jint value)
VOID_METHOD(nativeSetTrainInfo, jint state, jstring e1, jstring e2, jstring e3, jstring e4, jboolean icon, jstring mission)
VOID_METHOD(nativeSetTrainInfoWithColour, jint state, jstring e1, jstring e2, jstring e3, jstring e4,
            jint red, jint green, jint blue, jboolean icon, jstring mission)
VOID_METHOD(nativeSetWeather, jstring code)
VOID_METHOD(nativeSetLocation, jfloat latitude, jfloat longitude)
VOID_METHOD(nativeSetDelegate, jobject delegate)
VOID_METHOD(setAssetManager, jobject manager)
VOID_METHOD(nativeSetViewType, jint viewType)

/* The legend is offered, so the landscape page shows it over the (empty) map. */
JNIEXPORT jboolean JNICALL Java_fr_bramero_rera_opengl_NativeRenderer_nativeShouldShowLegend(JNIEnv *env, jobject self)
{
    return JNI_TRUE;
}
