package com.jaltatra.instrume;

public interface EffectInterface {
	public void process(String path1, String path2);
}
