package com.jaltatra.instrume;

public abstract class EffectClass implements EffectInterface {
	public String effectType;
	public int start;
	public int end;

	public abstract void process(String inFile, String outFile, int gotStart, int gotEnd);

	public short[] process(short sd[])
	{
		return sd;
	}
}
