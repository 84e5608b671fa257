/*
 * Gain effect that hands its gain value and a span to LiveEffectEngine.doGain, which does the
 * processing.
 */
package com.jaltatra.instrume;

public class EffectGain extends EffectClass{
	
	public float theGain = 0;
	
	public EffectGain() {
		super();
		effectType = "G";
	}

	@Override
	public void process(String inFile, String outFile, int gotStart, int gotEnd) {
		System.out.println("oski what " + start +" "+ end);
		LiveEffectEngine.doGain(inFile, outFile,gotStart,gotEnd, theGain);
	}
	@Override
	public void process(String inFile, String outFile) {
		System.out.println("oski what " + start +" "+ end);
		LiveEffectEngine.doGain(inFile, outFile,start,end, theGain);
	}


}
