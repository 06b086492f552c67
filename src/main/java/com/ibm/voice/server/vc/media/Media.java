package com.ibm.voice.server.vc.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Media types and audio of the platform. Codec 0 is mu-law and codec 1 A-law, 8000 Hz, one byte a
 * sample; media type 0 is an AU file and 1 a WAV file.
 */
public final class Media {

	public static final String[] MEDIATYPE_LIST = {"audio/basic","audio/x-wav"};
	public static final String[] BEEP_RESOURCE_NAMES = {"beep.ulaw","beep.alaw"};

	private static final AudioFileFormat.Type[] FILE_TYPES = {AudioFileFormat.Type.AU,AudioFileFormat.Type.WAVE};
	private static final AudioFormat.Encoding[] ENCODINGS = {AudioFormat.Encoding.ULAW,AudioFormat.Encoding.ALAW};
	private static final float RATE = 8000f;

	private Media() {
	}

	/// The index of the media type in MEDIATYPE_LIST, or -1.
	public static int isSupportedMediaType(String mediaType) {
		for (int i=0;i<MEDIATYPE_LIST.length;i++) {
			if (MEDIATYPE_LIST[i].equals(mediaType)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a stream that collects raw codec bytes and, when closed, writes them to os as a file of
	 * the media type, then closes os.
	 */
	public static OutputStream filterAudio(final OutputStream os,final int codec,final int mediaType) {
		return new ByteArrayOutputStream(8192) {
			public void close() throws IOException {
				AudioFormat format = new AudioFormat(ENCODINGS[codec],RATE,8,1,1,RATE,false);
				AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(toByteArray()),format,size());
				try {
					AudioSystem.write(ais,FILE_TYPES[mediaType],os);
				} finally {
					os.close();
				}
			}
		};
	}

	/// A quarter second 1 kHz tone in the codec, converted from 16-bit PCM.
	public static byte[] getBeep(int codec) throws IOException {
		int samples = (int)RATE/4;
		byte[] pcm = new byte[samples*2];
		for (int i=0;i<samples;i++) {
			short s = (short)(8000*Math.sin(2*Math.PI*1000*i/RATE));
			pcm[2*i] = (byte)s;
			pcm[2*i+1] = (byte)(s>>8);
		}
		AudioFormat pcmFormat = new AudioFormat(RATE,16,1,true,false);
		AudioInputStream tone = AudioSystem.getAudioInputStream(ENCODINGS[codec],
				new AudioInputStream(new ByteArrayInputStream(pcm),pcmFormat,samples));
		return tone.readAllBytes();
	}
}
