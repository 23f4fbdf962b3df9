/*
 * Stand-in for the Game Boy Color core libgbcengine, which cannot be had here. No Game Boy is
 * emulated: an open ROM is a readable, non-empty file; each frame paints the 160x144 picture one
 * solid colour made from the held keys, writes one frame of silence when sound is on and keeps
 * about 60 frames a second. State files hold a magic word, the frame count and the colour.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define WIDTH 160
#define HEIGHT 144
#define FPS 60
#define STATE_MAGIC 0x53434247 /* "GBCS" */

static char rom_path[4096];
static int opened;
static unsigned int frames;
static int colour = 0xFF000000;
static int sound_on, sound_bytes, last_written;
static struct timespec next_frame;
static unsigned char save_ram[8192];

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_gbc_emulator_engine_GbcEngine_##name

static void erase(JNIEnv *env, jobject bitmap, int c)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "eraseColor", "(I)V"), c);
}

static const char *file_name(void)
{
	const char *slash = strrchr(rom_path, '/');
	return slash ? slash + 1 : rom_path;
}

JNI(void, initEngine)(JNIEnv *env, jclass cls) { opened = 0; frames = 0; }

JNI(jboolean, openROM)(JNIEnv *env, jclass cls, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "rb");
	opened = f != NULL && fgetc(f) != EOF;
	if (f)
		fclose(f);
	if (opened) {
		snprintf(rom_path, sizeof rom_path, "%s", p);
		frames = 0;
	}
	(*env)->ReleaseStringUTFChars(env, path, p);
	return opened;
}

JNI(void, closeROM)(JNIEnv *env, jclass cls) { opened = 0; rom_path[0] = 0; }
JNI(jboolean, isOpened)(JNIEnv *env, jclass cls) { return opened; }
JNI(void, uninitEngine)(JNIEnv *env, jclass cls) { opened = 0; rom_path[0] = 0; }
JNI(void, reset)(JNIEnv *env, jclass cls) { frames = 0; }
JNI(jint, getBitmapWidth)(JNIEnv *env, jclass cls) { return WIDTH; }
JNI(jint, getBitmapHeight)(JNIEnv *env, jclass cls) { return HEIGHT; }
JNI(jfloat, getFrameRate)(JNIEnv *env, jclass cls) { return FPS; }

JNI(jboolean, saveState)(JNIEnv *env, jclass cls, jstring name)
{
	const char *p = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = opened ? fopen(p, "wb") : NULL;
	unsigned int state[3] = { STATE_MAGIC, frames, (unsigned int)colour };
	int ok = f != NULL && fwrite(state, sizeof state, 1, f) == 1;
	if (f)
		ok = fclose(f) == 0 && ok;
	(*env)->ReleaseStringUTFChars(env, name, p);
	return ok;
}

static int read_state(JNIEnv *env, jstring name, unsigned int state[3])
{
	const char *p = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = fopen(p, "rb");
	int ok = f != NULL && fread(state, sizeof(unsigned int), 3, f) == 3 && state[0] == STATE_MAGIC;
	if (f)
		fclose(f);
	(*env)->ReleaseStringUTFChars(env, name, p);
	return ok;
}

JNI(jboolean, loadState)(JNIEnv *env, jclass cls, jstring name)
{
	unsigned int state[3];
	if (!opened || !read_state(env, name, state))
		return JNI_FALSE;
	frames = state[1];
	colour = (int)state[2];
	return JNI_TRUE;
}

JNI(jboolean, getStateBitmap)(JNIEnv *env, jclass cls, jstring name, jobject bitmap)
{
	unsigned int state[3];
	if (!read_state(env, name, state))
		return JNI_FALSE;
	erase(env, bitmap, (int)state[2]);
	return JNI_TRUE;
}

JNI(jstring, getROMName)(JNIEnv *env, jclass cls)
{
	char name[4096];
	char *dot;
	snprintf(name, sizeof name, "%s", file_name());
	if ((dot = strrchr(name, '.')) != NULL)
		*dot = 0;
	return (*env)->NewStringUTF(env, name);
}

JNI(jstring, getROMNameExt)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, file_name()); }
JNI(jstring, getROMPath)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, rom_path); }

JNI(jboolean, isROM)(JNIEnv *env, jclass cls, jstring name)
{
	const char *p = (*env)->GetStringUTFChars(env, name, NULL);
	const char *dot = strrchr(p, '.');
	int rom = dot != NULL && (strcasecmp(dot, ".gb") == 0 || strcasecmp(dot, ".gbc") == 0);
	(*env)->ReleaseStringUTFChars(env, name, p);
	return rom;
}

JNI(void, setSoundSettings)(JNIEnv *env, jclass cls, jboolean enable, jint rate, jint bits, jboolean stereo)
{
	sound_on = enable;
	sound_bytes = enable ? rate / FPS * (bits / 8) * (stereo ? 2 : 1) : 0;
}

JNI(jint, getSoundBufferLength)(JNIEnv *env, jclass cls) { return sound_bytes; }
JNI(jint, getSoundLastWrittenSize)(JNIEnv *env, jclass cls) { return last_written; }

JNI(jboolean, doFrame)(JNIEnv *env, jclass cls, jint keys, jobject bitmap, jbyteArray sound, jint length)
{
	struct timespec now;
	if (!opened)
		return JNI_FALSE;
	frames++;
	colour = (int)(0xFF000080u | (keys & 0xF0) << 16 | (keys & 0x0F) << 12);
	if (bitmap != NULL)
		erase(env, bitmap, colour);
	last_written = 0;
	if (sound_on && sound != NULL) {
		jbyte silence[4096] = { 0 };
		last_written = length < sound_bytes ? length : sound_bytes;
		if (last_written > (int)sizeof silence)
			last_written = sizeof silence;
		(*env)->SetByteArrayRegion(env, sound, 0, last_written, silence);
	}
	clock_gettime(CLOCK_MONOTONIC, &now);
	if (now.tv_sec > next_frame.tv_sec + 1)
		next_frame = now;
	next_frame.tv_nsec += 1000000000L / FPS;
	if (next_frame.tv_nsec >= 1000000000L) {
		next_frame.tv_sec++;
		next_frame.tv_nsec -= 1000000000L;
	}
	clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next_frame, NULL);
	return JNI_TRUE;
}

JNI(void, flushSaveRAM)(JNIEnv *env, jclass cls)
{
	char sav[4096 + 4];
	char *dot;
	FILE *f;
	snprintf(sav, sizeof sav, "%s", rom_path);
	if ((dot = strrchr(sav, '.')) != NULL && strchr(dot, '/') == NULL)
		*dot = 0;
	strcat(sav, ".sav");
	if ((f = fopen(sav, "wb")) != NULL) {
		fwrite(save_ram, sizeof save_ram, 1, f);
		fclose(f);
	}
}
