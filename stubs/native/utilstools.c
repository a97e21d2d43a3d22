/* Stand-in for the phone's libutilstools.so: each native method of ffcs.app.weivideo.UtilsTools that the app calls runs Debian's ffmpeg program. */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

/* The ffmpeg that videoInit started and the write end of the pipe to its stdin. */
static pid_t gVideoPid = -1;
static int gVideoFd = -1;

/* Starts ffmpeg with argv; with stdinFd >= 0 that fd becomes its stdin. Returns the child's pid. */
static pid_t start(char *const argv[], int stdinFd)
{
	pid_t pid = fork();
	if (pid == 0) {
		if (stdinFd >= 0) {
			dup2(stdinFd, 0);
		}
		/* ffmpeg keeps none of the JVM's other descriptors (sockets, files) open. */
		closefrom(3);
		execvp(argv[0], argv);
		_exit(127);
	}
	return pid;
}

/* Runs ffmpeg with argv and waits for it to finish. */
static void run(char *const argv[])
{
	pid_t pid = start(argv, -1);
	if (pid > 0) {
		waitpid(pid, NULL, 0);
	}
}

JNIEXPORT void JNICALL Java_ffcs_app_weivideo_UtilsTools_native_1videoInit(JNIEnv *env, jobject thiz, jstring jout, jint width, jint height)
{
	char size[32];
	int fds[2];
	const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
	snprintf(size, sizeof(size), "%dx%d", (int) width, (int) height);
	/* The frames are Bitmap.copyPixelsToBuffer bytes: BGRA under Robolectric on this host (a phone gives RGBA). */
	char *argv[] = { "ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
		"-f", "rawvideo", "-pix_fmt", "bgra", "-s", size, "-r", "25", "-i", "-",
		"-c:v", "libx264", "-pix_fmt", "yuv420p", (char *) out, NULL };
	/* Close-on-exec, so no later ffmpeg keeps the pipe open and this one sees its end. */
	if (pipe2(fds, O_CLOEXEC) == 0) {
		gVideoPid = start(argv, fds[0]);
		close(fds[0]);
		gVideoFd = fds[1];
	}
	(*env)->ReleaseStringUTFChars(env, jout, out);
}

JNIEXPORT void JNICALL Java_ffcs_app_weivideo_UtilsTools_native_1videoInsertFrame(JNIEnv *env, jobject thiz, jbyteArray jbuffer, jint size)
{
	jbyte *buffer = (*env)->GetByteArrayElements(env, jbuffer, NULL);
	jint done = 0;
	while (done < size) {
		ssize_t n = write(gVideoFd, buffer + done, size - done);
		if (n <= 0) {
			break;
		}
		done += n;
	}
	(*env)->ReleaseByteArrayElements(env, jbuffer, buffer, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_ffcs_app_weivideo_UtilsTools_native_1videoSaveAndRelease(JNIEnv *env, jobject thiz)
{
	close(gVideoFd);
	gVideoFd = -1;
	if (gVideoPid > 0) {
		waitpid(gVideoPid, NULL, 0);
	}
	gVideoPid = -1;
}

JNIEXPORT void JNICALL Java_ffcs_app_weivideo_UtilsTools_native_1convertVideo(JNIEnv *env, jobject thiz, jstring jin, jstring jout)
{
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
	/* ffmpeg picks the format and its default codecs from out's extension (.flv: flv1 video, mp3 audio). */
	char *argv[] = { "ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin", "-y",
		"-i", (char *) in, (char *) out, NULL };
	run(argv);
	(*env)->ReleaseStringUTFChars(env, jout, out);
	(*env)->ReleaseStringUTFChars(env, jin, in);
}

JNIEXPORT void JNICALL Java_ffcs_app_weivideo_UtilsTools_native_1mixVideo(JNIEnv *env, jobject thiz, jstring jaudio, jstring jvideo, jstring jout)
{
	const char *audio = (*env)->GetStringUTFChars(env, jaudio, NULL);
	const char *video = (*env)->GetStringUTFChars(env, jvideo, NULL);
	const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
	/* The video's picture with the first file's sound; the sound is padded with silence and ends with the picture. */
	char *argv[] = { "ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin", "-y",
		"-i", (char *) audio, "-i", (char *) video, "-map", "1:v:0", "-map", "0:a:0",
		"-c:v", "copy", "-c:a", "aac", "-af", "apad", "-shortest", (char *) out, NULL };
	run(argv);
	(*env)->ReleaseStringUTFChars(env, jout, out);
	(*env)->ReleaseStringUTFChars(env, jvideo, video);
	(*env)->ReleaseStringUTFChars(env, jaudio, audio);
}

JNIEXPORT void JNICALL Java_ffcs_app_weivideo_UtilsTools_native_1ffmpegCut(JNIEnv *env, jobject thiz, jstring jin, jstring jseconds, jstring jout)
{
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	const char *seconds = (*env)->GetStringUTFChars(env, jseconds, NULL);
	const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
	/* seconds is the whole number of seconds to keep from the start, e.g. "12". */
	char *argv[] = { "ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin", "-y",
		"-i", (char *) in, "-t", (char *) seconds, (char *) out, NULL };
	run(argv);
	(*env)->ReleaseStringUTFChars(env, jout, out);
	(*env)->ReleaseStringUTFChars(env, jseconds, seconds);
	(*env)->ReleaseStringUTFChars(env, jin, in);
}

JNIEXPORT void JNICALL Java_ffcs_app_weivideo_UtilsTools_native_1changeVoice(JNIEnv *env, jobject thiz, jstring jin, jstring jout, jstring jparam)
{
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
	const char *param = (*env)->GetStringUTFChars(env, jparam, NULL);
	int semitones = 0;
	char filter[64];
	/* param is "p=N;" with N the semitones to move the pitch by ("p=-5;", "p=+5;"); the length stays. */
	sscanf(param, "p=%d", &semitones);
	/* The ratio 2^(N/12) is left as an expression for ffmpeg, so no locale decimal comma can reach the filter string. */
	snprintf(filter, sizeof(filter), "rubberband=pitch=2^(%d/12)", semitones);
	char *argv[] = { "ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin", "-y",
		"-i", (char *) in, "-af", filter, (char *) out, NULL };
	run(argv);
	(*env)->ReleaseStringUTFChars(env, jparam, param);
	(*env)->ReleaseStringUTFChars(env, jout, out);
	(*env)->ReleaseStringUTFChars(env, jin, in);
}
