// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.asr;

import java.util.EventObject;

public class GrammarEvent extends EventObject {
	/// Source of the events that no grammar produced.
	private static final Object NO_GRAMMAR = new Object();
	private final int id;
	private final String[] utterance;
	private final float[] confidence;
	private final String[] siScript;
	private Integer audioDuration;
	private Integer audioSize;
	private String audioURI;

	public GrammarEvent(Object source,int id,String[] utterance,float[] confidence,String[] siScript) {
		super(source);
		this.id = id;
		this.utterance = utterance;
		this.confidence = confidence;
		this.siScript = siScript;
	}

	public GrammarEvent(int id) {
		this(NO_GRAMMAR,id,null,null,null);
	}

	public int getId() { return id; }
	public String[] getUtterance() { return utterance; }
	public float[] getConfidence() { return confidence; }
	public String[] getSIScript() { return siScript; }
	public Integer getAudioDuration() { return audioDuration; }
	public void setAudioDuration(Integer audioDuration) { this.audioDuration = audioDuration; }
	public Integer getAudioSize() { return audioSize; }
	public void setAudioSize(Integer audioSize) { this.audioSize = audioSize; }
	public String getAudioURI() { return audioURI; }
	public void setAudioURI(String audioURI) { this.audioURI = audioURI; }
}
