/*
 * Stand-in for the native library libVoAACEncoder that com.briteria.aacenc.VoAACEncoder loads: the app ships no
 * build of it. This one implements the same three JNI methods on FFmpeg's AAC encoder (Debian's libavcodec):
 * 16-bit mono PCM in, AAC-LC frames out, each behind an ADTS header so that the output file plays as .aac.
 * Built by tools/native.sh during the Maven build.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/frame.h>

static AVCodecContext *ctx;
static AVFrame *frame;
static AVPacket *packet;
static int16_t *pending;   /* PCM samples waiting for a whole frame */
static int pendingCount;

static void release(void) {
    if (ctx) avcodec_free_context(&ctx);
    if (frame) av_frame_free(&frame);
    if (packet) av_packet_free(&packet);
    free(pending);
    pending = NULL;
    pendingCount = 0;
}

static int frequencyIndex(int rate) {
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    for (int i = 0; i < 13; i++) if (rates[i] == rate) return i;
    return 15;
}

static void adtsHeader(uint8_t *h, int payload) {
    int length = payload + 7;
    int profile = 1; /* AAC LC, written as profile - 1 */
    int freq = frequencyIndex(ctx->sample_rate);
    int channels = ctx->ch_layout.nb_channels;
    h[0] = 0xFF;
    h[1] = 0xF1;
    h[2] = (uint8_t) ((profile << 6) | (freq << 2) | (channels >> 2));
    h[3] = (uint8_t) (((channels & 3) << 6) | (length >> 11));
    h[4] = (uint8_t) ((length >> 3) & 0xFF);
    h[5] = (uint8_t) (((length & 7) << 5) | 0x1F);
    h[6] = 0xFC;
}

JNIEXPORT jint JNICALL Java_com_briteria_aacenc_VoAACEncoder_init(JNIEnv *env, jobject self, jint sampleRate,
        jint bitRate, jshort channel, jshort bitsPerSample) {
    release();
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    if (!codec) return -1;
    ctx = avcodec_alloc_context3(codec);
    ctx->sample_rate = sampleRate;
    ctx->bit_rate = bitRate;
    av_channel_layout_default(&ctx->ch_layout, channel);
    ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
    ctx->profile = FF_PROFILE_AAC_LOW;
    if (avcodec_open2(ctx, codec, NULL) < 0) {
        release();
        return -1;
    }
    frame = av_frame_alloc();
    frame->nb_samples = ctx->frame_size;
    frame->format = ctx->sample_fmt;
    av_channel_layout_copy(&frame->ch_layout, &ctx->ch_layout);
    av_frame_get_buffer(frame, 0);
    packet = av_packet_alloc();
    pending = malloc(sizeof(int16_t) * ctx->frame_size * channel);
    pendingCount = 0;
    return 0;
}

/* Appends every packet the encoder has ready to out, each with its ADTS header. */
static void drain(uint8_t **out, int *outLength) {
    while (avcodec_receive_packet(ctx, packet) == 0) {
        *out = realloc(*out, *outLength + packet->size + 7);
        adtsHeader(*out + *outLength, packet->size);
        memcpy(*out + *outLength + 7, packet->data, packet->size);
        *outLength += packet->size + 7;
        av_packet_unref(packet);
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_briteria_aacenc_VoAACEncoder_encode(JNIEnv *env, jobject self, jbyteArray in) {
    uint8_t *out = NULL;
    int outLength = 0;
    if (ctx) {
        jsize length = (*env)->GetArrayLength(env, in);
        jbyte *pcm = (*env)->GetByteArrayElements(env, in, NULL);
        int channels = ctx->ch_layout.nb_channels;
        for (jsize i = 0; i + 1 < length; i += 2) {
            pending[pendingCount++] = (int16_t) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            if (pendingCount == ctx->frame_size * channels) {
                av_frame_make_writable(frame);
                for (int s = 0; s < ctx->frame_size; s++)
                    for (int c = 0; c < channels; c++)
                        ((float *) frame->data[c])[s] = pending[s * channels + c] / 32768.0f;
                if (avcodec_send_frame(ctx, frame) == 0) drain(&out, &outLength);
                pendingCount = 0;
            }
        }
        (*env)->ReleaseByteArrayElements(env, in, pcm, JNI_ABORT);
    }
    jbyteArray result = (*env)->NewByteArray(env, outLength);
    if (outLength > 0) (*env)->SetByteArrayRegion(env, result, 0, outLength, (jbyte *) out);
    free(out);
    return result;
}

JNIEXPORT jint JNICALL Java_com_briteria_aacenc_VoAACEncoder_unInit(JNIEnv *env, jobject self) {
    release();
    return 0;
}
