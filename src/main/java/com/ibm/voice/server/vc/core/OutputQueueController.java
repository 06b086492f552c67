package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.aud.AudListener;
import com.ibm.vxi.srvc.tts.TextListener;

import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

/**
 * The output queue of a call and the state of its flush: the cursor on the item being output, the
 * last completed item, and the stop (or barge-in) that ends the flush.
 */
final class OutputQueueController {

	private final OutputQueue queue = new OutputQueue();
	private int cursor = -1;
	private int completedCursor = -1;
	private Exception stopped;

	synchronized void qTTS(Locale locale,String text,TextListener tl,short bargeintype) {
		queue.add(new TTSOutput(locale,text,tl,bargeintype));
	}

	synchronized void qAudio(String uri,AudListener listener,short bargeintype,InputStream is) {
		queue.add(new AudioOutput(uri,listener,bargeintype,is));
	}

	/**
	 * Merges each run of adjacent text items with the same locale and barge-in type into its first
	 * item, so that the run goes as one SPEAK, and starts a flush over the queue.
	 */
	synchronized OQListIterator compileOutput() {
		for (int i=queue.size()-1;i>0;i--) {
			Output prev = (Output)queue.get(i-1);
			Output item = (Output)queue.get(i);
			if (prev instanceof TTSOutput && item instanceof TTSOutput
					&& prev.getBargeinType() == item.getBargeinType()
					&& Objects.equals(prev.getLocale(),item.getLocale())) {
				((TTSOutput)prev).merge((TTSOutput)item);
				queue.remove(i);
			}
		}
		cursor = -1;
		completedCursor = -1;
		stopped = null;
		return new OQListIterator();
	}

	OutputQueue getQueue() {
		return queue;
	}

	synchronized int getCompletedCursor() {
		return completedCursor;
	}

	synchronized void setOutputComplete(long id) {
		for (int i=0;i<queue.size();i++) {
			Output item = (Output)queue.get(i);
			if (item.getID() == id) {
				item.setComplete();
				completedCursor = Math.max(completedCursor,i);
			}
		}
	}

	/// Ends the flush with e, completing every item so that all waits end.
	synchronized void stop(Exception e) {
		stopped = e;
		for (int i=0;i<queue.size();i++) {
			((Output)queue.get(i)).setComplete();
		}
		completedCursor = queue.size()-1;
	}

	void stop() {
		stop(new OutputStoppedException(null));
	}

	/// Stops the flush when the current item may be barged in on, and returns that item.
	synchronized Output bargein() {
		if (cursor<0 || cursor>=queue.size()) {
			return null;
		}
		Output current = (Output)queue.get(cursor);
		if (!current.isBargeinable()) {
			return null;
		}
		stop(new BargeinOccurredException(current.getType() == 16 ? 3 : 2));
		return current;
	}

	synchronized void clear() {
		queue.clear();
		cursor = -1;
		completedCursor = -1;
		stopped = null;
	}

	/**
	 * An index cursor over the queue. previous() returns the item before the current one and moves
	 * onto it, so that the next next() returns the current one again.
	 */
	final class OQListIterator {

		Output next() throws BargeinOccurredException,OutputStoppedException {
			checkForStop();
			synchronized (OutputQueueController.this) {
				return (Output)queue.get(++cursor);
			}
		}

		boolean hasNext() {
			synchronized (OutputQueueController.this) {
				return cursor+1 < queue.size();
			}
		}

		Output previous() {
			synchronized (OutputQueueController.this) {
				return (Output)queue.get(--cursor);
			}
		}

		boolean hasPrevious() {
			synchronized (OutputQueueController.this) {
				return cursor > 0;
			}
		}

		/// Rethrows the stop or barge-in that ended the flush.
		void checkForStop() throws BargeinOccurredException,OutputStoppedException {
			Exception e;
			synchronized (OutputQueueController.this) {
				e = stopped;
			}
			if (e instanceof BargeinOccurredException) {
				throw (BargeinOccurredException)e;
			} else if (e != null) {
				throw (OutputStoppedException)e;
			}
		}
	}
}
