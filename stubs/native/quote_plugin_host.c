/*
 * Stand-in for the native plugin host libquote_plugin_host.so (not the real plugins). Each
 * nativeInvoke(dir, module, command, request) is forwarded as
 *   GET https://plugin-host/{module}/{command}?request=<url-encoded JSON>
 * through the app's own callback NativeDataPlugins.nativeHttpGet, which applies the endpoint
 * setting (so the stand-in server answers it), and the reply body is returned. A failed request
 * (status -1) returns the callback's own error JSON; any other status but 200 gives
 * {"code":2001,"msg":"http <status>","data":null}. nativeUnloadAll has nothing to unload.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Appends text percent-encoded (everything but unreserved characters) and returns the new end. */
static char *append_encoded(char *out, const char *text)
{
    static const char hex[] = "0123456789ABCDEF";
    for (const unsigned char *p = (const unsigned char *) text; *p; p++) {
        if ((*p >= 'A' && *p <= 'Z') || (*p >= 'a' && *p <= 'z') || (*p >= '0' && *p <= '9') ||
            *p == '-' || *p == '_' || *p == '.' || *p == '~') {
            *out++ = (char) *p;
        } else {
            *out++ = '%';
            *out++ = hex[*p >> 4];
            *out++ = hex[*p & 15];
        }
    }
    *out = '\0';
    return out;
}

static jstring error_json(JNIEnv *env, int status)
{
    char text[96];
    snprintf(text, sizeof text, "{\"code\":2001,\"msg\":\"http %d\",\"data\":null}", status);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_talnotec_quotes_data_NativeDataPlugins_nativeInvoke(
    JNIEnv *env, jclass plugins, jstring nativeLibraryDir, jstring module, jstring command, jstring request)
{
    (void) nativeLibraryDir;
    const char *moduleText = (*env)->GetStringUTFChars(env, module, NULL);
    const char *commandText = (*env)->GetStringUTFChars(env, command, NULL);
    const char *requestText = (*env)->GetStringUTFChars(env, request, NULL);
    char *url = malloc(64 + 3 * (strlen(moduleText) + strlen(commandText) + strlen(requestText)));
    char *end = url + sprintf(url, "https://plugin-host/");
    end = append_encoded(end, moduleText);
    *end++ = '/';
    end = append_encoded(end, commandText);
    end += sprintf(end, "?request=");
    append_encoded(end, requestText);
    (*env)->ReleaseStringUTFChars(env, module, moduleText);
    (*env)->ReleaseStringUTFChars(env, command, commandText);
    (*env)->ReleaseStringUTFChars(env, request, requestText);

    jmethodID httpGet = (*env)->GetStaticMethodID(env, plugins, "nativeHttpGet",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring urlString = (*env)->NewStringUTF(env, url);
    free(url);
    jstring reply = httpGet == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(
        env, plugins, httpGet, urlString, (*env)->NewStringUTF(env, "{}"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (reply == NULL) return error_json(env, -1);

    /* The reply is "<status>\n<body>". */
    const char *replyText = (*env)->GetStringUTFChars(env, reply, NULL);
    const char *newline = strchr(replyText, '\n');
    int status = atoi(replyText);
    jstring result = (status == 200 || status == -1) && newline != NULL
        ? (*env)->NewStringUTF(env, newline + 1)
        : error_json(env, status);
    (*env)->ReleaseStringUTFChars(env, reply, replyText);
    return result;
}

JNIEXPORT void JNICALL Java_com_talnotec_quotes_data_NativeDataPlugins_nativeUnloadAll(JNIEnv *env, jclass plugins)
{
    (void) env;
    (void) plugins;
}
