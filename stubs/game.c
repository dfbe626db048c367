/*
 * Stand-in for the game's C++ core (libgame), which is not rebuilt: each native method of
 * com.nhncorp.skozdgb.skozdGoogleGrobal prints its name and arguments on one line and returns 0,
 * so a run shows what reached the game. The lines are also kept until a test takes them
 * (com.nhncorp.skozdgb.GameCore.takeCalls).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define GAME(name) JNIEXPORT jint JNICALL Java_com_nhncorp_skozdgb_skozdGoogleGrobal_##name

static char calls[65536];

static void record(const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	printf("[game] %s\n", line);
	fflush(stdout);
	if (strlen(calls) + strlen(line) + 2 < sizeof calls) {
		strcat(calls, line);
		strcat(calls, "\n");
	}
}

/* the string's characters, or "" for null; release with release_string */
static const char *string_chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
}

static void release_string(JNIEnv *env, jstring s, const char *chars)
{
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, chars);
}

GAME(ocStartup)(JNIEnv *env, jobject activity)
{
	record("ocStartup()");
	return 0;
}

GAME(ocDestroy)(JNIEnv *env, jobject activity)
{
	record("ocDestroy()");
	return 0;
}

GAME(ocSetTicket)(JNIEnv *env, jobject activity, jboolean isPlayable, jlong memberNo, jstring ticket)
{
	const char *chars = string_chars(env, ticket);
	record("ocSetTicket(%s, %lld, %s)", isPlayable ? "true" : "false", (long long) memberNo, chars);
	release_string(env, ticket, chars);
	return 0;
}

GAME(ocBuyEmerald)(JNIEnv *env, jobject activity, jboolean success, jstring productId)
{
	const char *chars = string_chars(env, productId);
	record("ocBuyEmerald(%s, %s)", success ? "true" : "false", chars);
	release_string(env, productId, chars);
	return 0;
}

GAME(ocSendBuyEmerald)(JNIEnv *env, jobject activity, jboolean success, jstring productId, jlong transactionId, jlong seq)
{
	const char *chars = string_chars(env, productId);
	record("ocSendBuyEmerald(%s, %s, %lld, %lld)", success ? "true" : "false", chars,
	       (long long) transactionId, (long long) seq);
	release_string(env, productId, chars);
	return 0;
}

GAME(resetSaveData)(JNIEnv *env, jobject activity)
{
	record("resetSaveData()");
	return 0;
}

/* the lines recorded since the last call, for tests */
JNIEXPORT jstring JNICALL Java_com_nhncorp_skozdgb_GameCore_takeCalls(JNIEnv *env, jclass cls)
{
	jstring taken = (*env)->NewStringUTF(env, calls);
	calls[0] = '\0';
	return taken;
}
