/* Stand-in for the phone's libsoundtouch.so (loaded second by UtilsTools); libutilstools runs Debian's ffmpeg program instead. */
