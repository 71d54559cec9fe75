/* Stand-in for the game's native library "game" (the C++ game and the cocos2d-x engine, not here).
 * It implements the ExHelper natives that the Java shell calls and hands what they receive to
 * android.util.Log under the tag "game", so that a run can read what the game got. */
#include <jni.h>
#include <string.h>

static void append(JNIEnv *env, char *text, size_t size, jstring value)
{
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : "null";
	strncat(text, " ", size - strlen(text) - 1);
	strncat(text, chars, size - strlen(text) - 1);
	if (value)
		(*env)->ReleaseStringUTFChars(env, value, chars);
}

static void tell(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_pirate_ExHelper_setIMEI(JNIEnv *env, jclass cls, jstring imei)
{
	char text[1024] = "setIMEI";
	append(env, text, sizeof text, imei);
	tell(env, text);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_pirate_ExHelper_loginCallback(JNIEnv *env, jclass cls, jstring memberId, jstring username, jstring token)
{
	char text[1024] = "loginCallback";
	append(env, text, sizeof text, memberId);
	append(env, text, sizeof text, username);
	append(env, text, sizeof text, token);
	tell(env, text);
}
