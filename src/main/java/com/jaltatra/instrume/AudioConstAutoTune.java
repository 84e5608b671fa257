package com.jaltatra.instrume;

public class AudioConstAutoTune {
	public static String scale = "C-Major";
}
