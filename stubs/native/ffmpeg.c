/* Stand-in for the phone's libffmpeg.so (loaded first by UtilsTools); libutilstools runs Debian's ffmpeg program instead. */
