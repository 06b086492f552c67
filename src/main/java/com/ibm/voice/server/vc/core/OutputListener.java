package com.ibm.voice.server.vc.core;

/**
 * Told of each output item as a flush selects it, hands it to the synthesizer or player, and sees
 * it completed.
 */
interface OutputListener {
	void outputSelected(Output o);
	void outputQueued(Output o);
	void outputCompleted(Output o);
}
