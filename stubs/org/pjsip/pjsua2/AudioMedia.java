// Stands in for PJSIP's Java binding: audio port. Its levels are computed: the sound device hears a
// steady signal, so in a confirmed call a side sends that signal scaled by its tx level and hears
// what the other side sends scaled by its rx level; outside a confirmed call both are 0.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
	/** The sound device's steady signal, on PJSIP's 0-255 level scale. */
	static final int SIGNAL = 100;
	final java.util.Set<AudioMedia> sinks = new java.util.HashSet<>();
	float txLevel = 1, rxLevel = 1;
	/** The call side this port carries; null for the sound device's own ports. */
	Switch.Leg leg;

	public static AudioMedia typecastFromMedia(Media media) { return (AudioMedia) media; }

	public void startTransmit(AudioMedia sink) { sinks.add(sink); }
	public void adjustTxLevel(float level) { txLevel = level; }
	public void adjustRxLevel(float level) { rxLevel = level; }

	public long getTxLevel() { return confirmed() ? Math.min(255, Math.round(SIGNAL * txLevel)) : 0; }

	public long getRxLevel() {
		return confirmed() && leg.peer != null ? Math.min(255, Math.round(leg.peer.media.getTxLevel() * rxLevel)) : 0;
	}

	private boolean confirmed() { return leg != null && leg.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED; }
}
