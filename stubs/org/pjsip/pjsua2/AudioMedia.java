// Stands in for PJSIP's Java binding: audio port.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
	final java.util.Set<AudioMedia> sinks = new java.util.HashSet<>();
	float txLevel = 1, rxLevel = 1;

	public static AudioMedia typecastFromMedia(Media media) { return (AudioMedia) media; }

	public void startTransmit(AudioMedia sink) { sinks.add(sink); }
	public void adjustTxLevel(float level) { txLevel = level; }
	public void adjustRxLevel(float level) { rxLevel = level; }
}
