/*
 * Routes static media operations to one shared FFmpegAndroid instance. The static initializer
 * calls create() on it before any method here can run, so every call uses that one instance.
 */
package com.quaviro.mynative;

import com.quaviro.ffmpeginvoke.FFmpegAndroid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaJNI
{
	static FFmpegAndroid ffmpegAndroid = new FFmpegAndroid();
	static{
		ffmpegAndroid.create();
	}

	public static void compress(String inputFile, String outputFile) {
		ffmpegAndroid.compress(inputFile, outputFile);
	}

	public static void generateThumb(String inputfile, String thumbSavePath) {
		ffmpegAndroid.generateThumb(inputfile, thumbSavePath);

	}

	public static void concatAudio(String inputfile1, String inputfile2, String outputfile) {
		ffmpegAndroid.concatAudio(inputfile1, inputfile2, outputfile);
	}

	public static void amrToPcm(String inputfile, String outputfile) {
		ffmpegAndroid.amrToPcm(inputfile, outputfile);
	}

	public static void amrToWav(String inputfile, String outputfile) {
		ffmpegAndroid.amrToWav(inputfile, outputfile);
	}

	public static void generateThumb2(String inputfile, String outputfile) {
		ffmpegAndroid.generateThumb2(inputfile, outputfile);
		ffmpegAndroid.generateThumb2(inputfile, outputfile);
	}

	public static void ffmpegExec(String[] commands) {
		// Arrays.asList is fixed-size, so the commands are copied into an ArrayList before
		// inserting. Prepending "ffmpeg" as the program name turns {"-i","a.mp4"} into
		// {"ffmpeg","-i","a.mp4"}.
		List<String> list = new ArrayList<String>(Arrays.asList(commands));
		list.add(0, "ffmpeg");
		ffmpegAndroid.run(list.toArray(new String[0]));
	}
}
