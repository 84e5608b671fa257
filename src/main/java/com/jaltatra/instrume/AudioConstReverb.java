package com.jaltatra.instrume;

public class AudioConstReverb {
	public static float dryWet = .2f;
	public static float decay = .2f;
}
