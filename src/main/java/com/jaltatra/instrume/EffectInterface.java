/*
 * Declares the single file-to-file processing call an effect provides.
 */
package com.jaltatra.instrume;

public interface EffectInterface {
	void process(String inFile, String outFile);
}
