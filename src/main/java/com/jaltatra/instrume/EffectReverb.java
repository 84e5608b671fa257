/*
 * Reverb effect that forwards dryWet, decay and a span to LiveEffectEngine.doReverb; the
 * two-argument form uses the effect's own start and end.
 */
package com.jaltatra.instrume;

public class EffectReverb extends EffectClass{
	public float dryWet =.2f;
	public float decay =.2f;
	
	public EffectReverb() {
		super();
		effectType = "REV";
	}

	@Override
	public void process(String inFile, String outFile, int gotStart, int gotEnd) {
		// effectType is set again on each call before delegating.
		effectType = "REV";
		LiveEffectEngine.doReverb(inFile, outFile,gotStart,gotEnd, dryWet,decay);
		
	}
	
	@Override
	public void process(String inFile, String outFile) {
		effectType = "REV";
		LiveEffectEngine.doReverb(inFile, outFile,start,end, dryWet,decay);
		
	}
	
	
	public static void doReverb(String inFile, int gotStart, int gotEnd)
	{
		
	}


}
