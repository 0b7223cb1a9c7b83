/*
 * Stand-in for the native game engine libframework: not the engine. The engine is a host that
 * is not rebuilt here; this library only lets the Java shell run. It records every call, one
 * line each, in events.log in the config folder that FrameworkInit is given, and reports the
 * engine fully initialised by calling back ExecuteCommand(16, 0, null).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char sLogPath[4096];

static void logLine(const char *sLine)
{
	FILE *oFile;
	if (sLogPath[0] == 0) return;
	oFile = fopen(sLogPath, "a");
	if (oFile == NULL) return;
	fprintf(oFile, "%s\n", sLine);
	fclose(oFile);
}

static const char *chars(JNIEnv *oEnv, jstring sText)
{
	return sText == NULL ? NULL : (*oEnv)->GetStringUTFChars(oEnv, sText, NULL);
}

static void release(JNIEnv *oEnv, jstring sText, const char *sChars)
{
	if (sText != NULL) (*oEnv)->ReleaseStringUTFChars(oEnv, sText, sChars);
}

JNIEXPORT jboolean JNICALL Java_ixdanor_AnubisMaze_OpenGLView_FrameworkInit(JNIEnv *oEnv, jobject oView,
	jint iViewWidth, jint iViewHeight, jstring sAppPath, jobject oAssetManager, jstring sConfigPath,
	jint iLangId, jint iSdkVersion)
{
	char sLine[8192];
	const char *sApp = chars(oEnv, sAppPath);
	const char *sConfig = chars(oEnv, sConfigPath);
	jclass oClass;
	jmethodID oExecuteCommand;

	snprintf(sLogPath, sizeof(sLogPath), "%s/events.log", sConfig != NULL ? sConfig : ".");
	snprintf(sLine, sizeof(sLine), "FrameworkInit %d %d %s %s %s %d %d", iViewWidth, iViewHeight,
		sApp != NULL ? sApp : "null", oAssetManager != NULL ? "assets" : "null",
		sConfig != NULL ? sConfig : "null", iLangId, iSdkVersion);
	logLine(sLine);
	release(oEnv, sAppPath, sApp);
	release(oEnv, sConfigPath, sConfig);

	oClass = (*oEnv)->GetObjectClass(oEnv, oView);
	oExecuteCommand = (*oEnv)->GetMethodID(oEnv, oClass, "ExecuteCommand", "(IILjava/lang/String;)I");
	if (oExecuteCommand == NULL) return JNI_FALSE;
	(*oEnv)->CallIntMethod(oEnv, oView, oExecuteCommand, 16, 0, NULL);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ixdanor_AnubisMaze_OpenGLView_FrameworkSendEvent(JNIEnv *oEnv, jobject oView,
	jint iEventTypeId, jint iPointId, jint iTime, jfloat fX, jfloat fY, jstring sDataStr)
{
	char sLine[8192];
	const char *sData = chars(oEnv, sDataStr);
	snprintf(sLine, sizeof(sLine), "FrameworkSendEvent %d %d %d %g %g %s", iEventTypeId, iPointId, iTime,
		fX, fY, sData != NULL ? sData : "null");
	logLine(sLine);
	release(oEnv, sDataStr, sData);
}

JNIEXPORT void JNICALL Java_ixdanor_AnubisMaze_OpenGLView_FrameworkLoop(JNIEnv *oEnv, jobject oView)
{
	logLine("FrameworkLoop");
}
