/*
 * Native side of com.cisco.audio.G729Converter: reads RIFF/WAVE headers and decodes
 * G.729A with libbcg729 into PCM WAV, from files or through AudioInStream/AudioOutStream.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>
#include <bcg729/decoder.h>

#define WAVE_FORMAT_G729A 0x0083

/* Where bytes come from: a file, or an AudioInStream read by its id, never past size. */
typedef struct {
    FILE *file;
    JNIEnv *env;
    jclass cls;
    jmethodID read, seek;
    jlong id;
    long pos, size;
} Source;

/* Where bytes go: a file, or an AudioOutStream written by its id. */
typedef struct {
    FILE *file;
    JNIEnv *env;
    jclass cls;
    jmethodID write, writeAt;
    jlong id;
} Sink;

static void throwIOException(JNIEnv *env, const char *message, const char *name)
{
    char text[1024];
    snprintf(text, sizeof text, "%s%s", message, name);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), text);
}

static uint32_t get32(const uint8_t *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24; }

static void put32(uint8_t *b, uint32_t v) { b[0] = v; b[1] = v >> 8; b[2] = v >> 16; b[3] = v >> 24; }

static void put16(uint8_t *b, uint16_t v) { b[0] = v; b[1] = v >> 8; }

static int sourceRead(Source *in, uint8_t *buf, long len)
{
    long n = 0, r;
    if (len > in->size - in->pos) len = in->size - in->pos;
    while (n < len) {
        if (in->file) {
            r = fread(buf + n, 1, len - n, in->file);
        } else {
            JNIEnv *env = in->env;
            jbyteArray array = (*env)->NewByteArray(env, len - n);
            r = (*env)->CallStaticIntMethod(env, in->cls, in->read, in->id, array, (jint)(len - n));
            if (r > 0) (*env)->GetByteArrayRegion(env, array, 0, r, (jbyte *)buf + n);
            (*env)->DeleteLocalRef(env, array);
        }
        if (r <= 0) break;
        n += r;
    }
    in->pos += n;
    return n;
}

/* Moves to pos bytes from the start; -1 where that is past the end. */
static int sourceSeek(Source *in, long pos)
{
    if (pos > in->size) return -1;
    if (in->file ? fseek(in->file, pos, SEEK_SET) != 0
            : (*in->env)->CallStaticLongMethod(in->env, in->cls, in->seek, in->id, (jint)pos) != pos) return -1;
    in->pos = pos;
    return 0;
}

/* Appends len bytes, or writes them at index when index >= 0; 0 where that fails. */
static int sinkWrite(Sink *out, long index, const uint8_t *buf, int len)
{
    if (out->file) {
        return (index < 0 || fseek(out->file, index, SEEK_SET) == 0) && fwrite(buf, 1, len, out->file) == (size_t)len;
    }
    JNIEnv *env = out->env;
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)buf);
    jboolean ok = index < 0 ? (*env)->CallStaticBooleanMethod(env, out->cls, out->write, out->id, array, len)
            : (*env)->CallStaticBooleanMethod(env, out->cls, out->writeAt, out->id, (jint)index, array, len);
    (*env)->DeleteLocalRef(env, array);
    return ok;
}

/*
 * Walks the RIFF/WAVE chunk list: *format gets the fmt chunk's format tag (0 without one),
 * *dataSize the data chunk's size. Returns 0 with the source at the data chunk's first byte,
 * -1 where there is no RIFF/WAVE header or no data chunk.
 */
static int parseHeader(Source *in, int *format, uint32_t *dataSize)
{
    uint8_t h[12];
    *format = 0;
    if (sourceRead(in, h, 12) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) return -1;
    while (sourceRead(in, h, 8) == 8) {
        uint32_t size = get32(h + 4);
        long next = in->pos + size + (size & 1);
        if (!memcmp(h, "data", 4)) {
            *dataSize = size;
            return 0;
        }
        if (!memcmp(h, "fmt ", 4) && size >= 2 && sourceRead(in, h, 2) == 2) *format = h[0] | h[1] << 8;
        if (sourceSeek(in, next) != 0) return -1;
    }
    return -1;
}

/* Reads the header of a G.729A WAV; throws and returns -1 for any other input. */
static int readG729Header(JNIEnv *env, Source *in, uint32_t *dataSize, const char *name)
{
    int format;
    if (parseHeader(in, &format, dataSize) == 0 && format == WAVE_FORMAT_G729A) return 0;
    throwIOException(env, "Input is not a G.729A WAV: ", name);
    return -1;
}

/* Decodes each 10-byte frame of the data chunk into 80 samples: writes a 44-byte PCM WAV header,
 * the samples, then the header's RIFF and data sizes. Throws and returns -1 where writing fails. */
static int decode(JNIEnv *env, Source *in, uint32_t dataSize, Sink *out, const char *name)
{
    uint8_t header[44] = "RIFF\0\0\0\0WAVEfmt ", frame[10], samples[160];
    int16_t pcm[80];
    uint32_t written = 0;
    int i, ok;
    put32(header + 16, 16);
    put16(header + 20, 1);
    put16(header + 22, 1);
    put32(header + 24, 8000);
    put32(header + 28, 16000);
    put16(header + 32, 2);
    put16(header + 34, 16);
    memcpy(header + 36, "data", 4);
    ok = sinkWrite(out, -1, header, 44);

    bcg729DecoderChannelContextStruct *decoder = initBcg729DecoderChannel();
    for (; ok && dataSize >= 10 && sourceRead(in, frame, 10) == 10; dataSize -= 10) {
        bcg729Decoder(decoder, frame, 10, 0, 0, 0, pcm);
        for (i = 0; i < 80; i++) put16(samples + 2 * i, pcm[i]);
        ok = sinkWrite(out, -1, samples, 160);
        written += 160;
    }
    closeBcg729DecoderChannel(decoder);

    put32(header + 4, 36 + written);
    put32(header + 40, written);
    if (ok && sinkWrite(out, 4, header + 4, 4) && sinkWrite(out, 40, header + 40, 4)) return 0;
    throwIOException(env, "Cannot write the output: ", name);
    return -1;
}

static void openInStream(JNIEnv *env, jobject stream, Source *in)
{
    memset(in, 0, sizeof *in);
    in->env = env;
    in->cls = (*env)->GetObjectClass(env, stream);
    in->read = (*env)->GetStaticMethodID(env, in->cls, "read", "(J[BI)I");
    in->seek = (*env)->GetStaticMethodID(env, in->cls, "seek", "(JI)J");
    in->id = (*env)->GetLongField(env, stream, (*env)->GetFieldID(env, in->cls, "_id", "J"));
    in->size = (*env)->CallIntMethod(env, stream, (*env)->GetMethodID(env, in->cls, "getSize", "()I"));
    sourceSeek(in, 0);
}

JNIEXPORT jint JNICALL Java_com_cisco_audio_G729Converter_getAudioFormatType(JNIEnv *env, jobject self, jobject inputStream)
{
    Source in;
    int format;
    uint32_t dataSize;
    openInStream(env, inputStream, &in);
    parseHeader(&in, &format, &dataSize);
    /* codes of AudioStreamType */
    switch (format) {
    case 6: return 1;
    case 7: return 2;
    case WAVE_FORMAT_G729A: return 3;
    default: return 0;
    }
}

JNIEXPORT void JNICALL Java_com_cisco_audio_G729Converter_convertG729toWAV(JNIEnv *env, jobject self, jstring inputFile, jstring outputFile)
{
    const char *inName = (*env)->GetStringUTFChars(env, inputFile, NULL);
    const char *outName = (*env)->GetStringUTFChars(env, outputFile, NULL);
    Source in = { fopen(inName, "rb") };
    uint32_t dataSize;
    if (!in.file) {
        throwIOException(env, "Cannot open the input file: ", inName);
    } else {
        fseek(in.file, 0, SEEK_END);
        in.size = ftell(in.file);
        rewind(in.file);
        if (readG729Header(env, &in, &dataSize, inName) == 0) {
            Sink out = { fopen(outName, "wb") };
            if (!out.file) {
                throwIOException(env, "Cannot open the output file: ", outName);
            } else {
                int failed = decode(env, &in, dataSize, &out, outName);
                if (fclose(out.file) != 0 && !failed) throwIOException(env, "Cannot write the output: ", outName);
            }
        }
        fclose(in.file);
    }
    (*env)->ReleaseStringUTFChars(env, inputFile, inName);
    (*env)->ReleaseStringUTFChars(env, outputFile, outName);
}

JNIEXPORT void JNICALL Java_com_cisco_audio_G729Converter_convertStreamsG729toWAV(JNIEnv *env, jobject self, jobject inputStream, jobject outputStream)
{
    Source in;
    Sink out = { NULL, env, (*env)->GetObjectClass(env, outputStream) };
    uint32_t dataSize;
    out.write = (*env)->GetStaticMethodID(env, out.cls, "write", "(J[BI)Z");
    out.writeAt = (*env)->GetStaticMethodID(env, out.cls, "writeAt", "(JI[BI)Z");
    out.id = (*env)->GetLongField(env, outputStream, (*env)->GetFieldID(env, out.cls, "_id", "J"));
    openInStream(env, inputStream, &in);
    if (readG729Header(env, &in, &dataSize, "AudioInStream") == 0) decode(env, &in, dataSize, &out, "AudioOutStream");
}
