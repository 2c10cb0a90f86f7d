/*
 * Stand-in for libnativeDSP, the app's NDK library that computes the spectrum and draws it with
 * OpenGL ES. It draws nothing: it keeps what each NativeDSP call hands it, and cleanup() writes
 * that record, with the strongest frequency of the last 1024 samples, as one line to standard
 * error and then clears it. NativeDSPRecord.read() returns the same line.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define LAST 1024
#define TABLE 64
#define RATE 44100.0

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    long pushed;
    float last[LAST];
    int tableSize;
    jshort table[TABLE];
    int width, height;
    jint texel;
    long frames;
    int touchType;
    float touchX, touchY;
} rec;

/* Plain DFT of the samples kept, in time order; the bin with the largest magnitude, in Hz. */
static double strongestFrequency(void) {
    int n = rec.pushed < LAST ? (int) rec.pushed : LAST;
    const float *x = rec.last + LAST - n;
    double best = 0, bestHz = 0, c[LAST], s[LAST];
    for (int i = 0; i < n; i++) {
        c[i] = cos(2 * M_PI * i / n);
        s[i] = sin(2 * M_PI * i / n);
    }
    for (int k = 1; k < n / 2; k++) {
        double re = 0, im = 0;
        for (int i = 0; i < n; i++) {
            re += x[i] * c[k * i % n];
            im -= x[i] * s[k * i % n];
        }
        if (re * re + im * im > best) {
            best = re * re + im * im;
            bestHz = k * RATE / n;
        }
    }
    return bestHz;
}

static void describe(char *line, size_t size) {
    int used = snprintf(line, size, "nativeDSP: %ld samples, table [", rec.pushed);
    for (int i = 0; i < rec.tableSize; i++)
        used += snprintf(line + used, size - used, i ? " %d" : "%d", rec.table[i]);
    snprintf(line + used, size - used,
             "], surface %dx%d, texel 0x%08x, %ld frames, touch %d at %.1f,%.1f, strongest %.1f Hz",
             rec.width, rec.height, (unsigned) rec.texel, rec.frames, rec.touchType,
             rec.touchX, rec.touchY, strongestFrequency());
}

JNIEXPORT void JNICALL Java_com_GarnoRio_FrequenSee_NativeDSP_onCreate(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_GarnoRio_FrequenSee_NativeDSP_initRenderer(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_GarnoRio_FrequenSee_NativeDSP_cleanup(JNIEnv *env, jobject self) {
    char line[1024];
    pthread_mutex_lock(&lock);
    describe(line, sizeof line);
    fprintf(stderr, "%s\n", line);
    fflush(stderr);
    memset(&rec, 0, sizeof rec);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_GarnoRio_FrequenSee_NativeDSP_pushFloatArray(
        JNIEnv *env, jobject self, jint size, jfloatArray array) {
    jsize length = (*env)->GetArrayLength(env, array);
    int n = size < length ? size : length;
    if (n <= 0) return;
    pthread_mutex_lock(&lock);
    int kept = n < LAST ? n : LAST;
    memmove(rec.last, rec.last + kept, (LAST - kept) * sizeof(float));
    (*env)->GetFloatArrayRegion(env, array, n - kept, kept, rec.last + LAST - kept);
    rec.pushed += n;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_GarnoRio_FrequenSee_NativeDSP_update(JNIEnv *env, jobject self, jshortArray table) {
    pthread_mutex_lock(&lock);
    jsize length = (*env)->GetArrayLength(env, table);
    rec.tableSize = length < TABLE ? length : TABLE;
    (*env)->GetShortArrayRegion(env, table, 0, rec.tableSize, rec.table);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_GarnoRio_FrequenSee_NativeDSP_onSurfaceChanged(
        JNIEnv *env, jobject self, jint width, jint height, jintArray texture) {
    pthread_mutex_lock(&lock);
    rec.width = width;
    rec.height = height;
    if ((*env)->GetArrayLength(env, texture) > 0)
        (*env)->GetIntArrayRegion(env, texture, 0, 1, &rec.texel);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_GarnoRio_FrequenSee_NativeDSP_renderFrame(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    rec.frames++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_GarnoRio_FrequenSee_NativeDSP_onTouchEvent(
        JNIEnv *env, jobject self, jint type, jfloat x, jfloat y) {
    pthread_mutex_lock(&lock);
    rec.touchType = type;
    rec.touchX = x;
    rec.touchY = y;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_GarnoRio_FrequenSee_NativeDSPRecord_read(JNIEnv *env, jclass type) {
    char line[1024];
    pthread_mutex_lock(&lock);
    describe(line, sizeof line);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, line);
}
