package com.obletor.javacpp.media.juce;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pure Java implementation for a bulk audio queue
 * appropriate for when the consumer thread reads until 
 * it can while the producer thread reads until it cannot
 * 
 * This implementation is thread-safe with one reader,
 * one writer, and atomic reads and writes to the 
 * producer and consumer read and write positions 
 * respectively
 */
public class PureJavaQueue {
	
	private final float[][] inboundBufferQueue;     // Inbound Audio Ring Buffer (written to by producer)
	private final float[][] outboundBufferQueue;    // Outbound Audio Ring Buffer (read by producer)
	
	private final int queueLength; 	 				// Circular Buffer Length
	private final int capacity; 
	
	/**
	 * Each position is advanced by one side only. writePos is moved by writeInboundReadOutbound,
	 * and readPos by writeOutboundReadInbound.
	 */
	private final AtomicInteger readPos = new AtomicInteger();
	private final AtomicInteger writePos = new AtomicInteger();  
	
	public PureJavaQueue(int numQueueBuffers, int bufferLength, int numInboundChannels, int numOutboundChannels) {
		
		capacity = numQueueBuffers * bufferLength;
		// One slot always stays empty, so head equal to tail means empty and never full. For
		// example, 4 buffers of 256 give a capacity of 1024 and a queueLength of 1025.
		queueLength = capacity + 1;
		
		inboundBufferQueue = new float[numInboundChannels][];
		for (int i = 0; i < numInboundChannels; i++) {
			inboundBufferQueue[i] = new float[queueLength];
		}
		outboundBufferQueue = new float[numOutboundChannels][];
		for (int i = 0; i < numOutboundChannels; i++) {
			outboundBufferQueue[i] = new float[queueLength];
		}
		
	}
	
	// Inbound (queued) Audio is canceled out by Outbound (dequeued) audio.
	// The inboundAudio buffers are buffers that need to contain somewhere between 
	// zero and the full queue capacity of new inbound audio data for the queue.
	//		(This implementation has read and write positions wrapping at queue_length)
	// The outboundAudio buffers are the buffers that need to be filled with
	// a full buffer worth of outbound audio data
	/**
	 * This method attempts to simultaneously write to and read from 
	 * the volatile queue in a threadsafe manner.  The assumption is 
	 * that the writer will attempt to read/write until the queue is 
	 * full/empty and the reader will only write/read a single frame
	 * of data on each call in order to avoid additional latency
	 * 
	 * @param inboundAudio			inbound audio buffer being written to the queue
	 * @param inboundChannels		number of inbound channels
	 * @param outboundAudio			outbound audio to be read from the queue
	 * @param outboundChannels		number of outbound channels
	 * @param length				length of inbound/outbound audio
	 * @return						true if data was written and read, false otherwise
	 */
	public boolean writeInboundReadOutbound(
			float[][] inboundAudio, int inboundChannels, 
			float[][] outboundAudio, int outboundChannels, 
			int length) {
		
		// 	fill outboundAudio with data from the queue that was read
		// 		by the other thread in the previous call
		// Using atomic thread-safe implementation without locking
		
		/*
		 * Algorithm Description:
		 * ======================
		 * Assuming multi-channel inbound audio is put in an RxI jagged array (r x i)
		 * Assuming multi-channel outbound audio is put in an RxO jagged array (r x o)
		 * 
		 * First, make sure there is enough room for a new buffer yet.
		 * If there is then write new inbound audio buffer to (r x i) queue,
		 * fill outbound data from the (r x o) queue and advance the write position
		 */
		
		int currentTail = writePos.get();  // Produce/Producer
		// This acquire pairs with the release of readPos in writeOutboundReadInbound, so the
		// copies the consumer made before advancing are visible here.
		int currentHead = readPos.getAcquire();  // Consumer/Consume
		
		// A zero length always passes this check and returns true without moving any data.
		int remaining = calculateRemaining(currentHead, currentTail);
		// if the length is zero, then the data will always be read
		if (!(remaining < length)) {
			
			// Queue new buffer data
			if ((currentTail + length) < queueLength) {
				for (int i = 0; i < inboundChannels; i++) {
					System.arraycopy(inboundAudio[i], 0, inboundBufferQueue[i], currentTail, length);
				}
			} else {
				// The copy splits at the array end. For example, with tail 1020, length 10 and
				// queueLength 1025, 5 samples go at the end and 5 at index 0.
				int length1 = queueLength - currentTail;
				int length2 = length - length1;
				for (int i = 0; i < inboundChannels; i++) {
					System.arraycopy(inboundAudio[i], 0, inboundBufferQueue[i], currentTail, length1);
					System.arraycopy(inboundAudio[i], length1, inboundBufferQueue[i], 0, length2);
				}
			}
			
			// Read Old Data return data from previous time
			int outboundTail = wrappedAdd(currentTail, 1);
			if ((outboundTail + length) < queueLength) {
				for (int i = 0; i < outboundChannels; i++) {
					System.arraycopy(outboundBufferQueue[i], outboundTail, outboundAudio[i], 0, length);
				}
			} else {
				int length1 = queueLength - outboundTail;
				int length2 = length - length1;
				for (int i = 0; i < outboundChannels; i++) {
					System.arraycopy(outboundBufferQueue[i], outboundTail, outboundAudio[i], 0, length1);
					System.arraycopy(outboundBufferQueue[i], 0, outboundAudio[i], length1, length2);
				}
			}
			
			int nextTail = wrappedAdd(currentTail, length);
			// The position is released only after every channel copy, so the other thread never
			// sees a position ahead of its samples.
			writePos.setRelease(nextTail);
					
			return true;
		}
		return false;
	}
		
	// For now make sure that the length is the exact same here as it is
	// in the method above
	public boolean writeOutboundReadInbound(
			float[][] inboundAudio, int inboundChannels, 
			float[][] outboundAudio, int outboundChannels, 
			int length) {
		
		int currentHead = readPos.get();  // Consume
		// This acquire pairs with the release of writePos in writeInboundReadOutbound, making the
		// producer's inbound samples visible before they are copied out.
		int currentTail = writePos.getAcquire();  // Producer
		
		// TODO: assumes the same length... same restriction as above
		if (calculateAvailable(currentHead, currentTail) >= length) {
			
			// Process your data
			if ((currentHead + length) < queueLength) {
				
				for (int i = 0; i < outboundChannels; i++) {
					System.arraycopy(outboundAudio[i], 0, outboundBufferQueue[i], currentHead, length);
				}
				
				for (int i = 0; i < inboundChannels; i++) {
					System.arraycopy(inboundBufferQueue[i], currentHead, inboundAudio[i], 0, length);
				}
				
			} else {
				
				int length1 = queueLength - currentHead;
				int length2 = length - length1;
				
				for (int i = 0; i < outboundChannels; i++) {
					System.arraycopy(outboundAudio[i], 0, outboundBufferQueue[i], currentHead, length1);
					System.arraycopy(outboundAudio[i], length1, outboundBufferQueue[i], 0, length2);
				}
				
				for (int i = 0; i < inboundChannels; i++) {
					System.arraycopy(inboundBufferQueue[i], currentHead, inboundAudio[i], 0, length1);
					System.arraycopy(inboundBufferQueue[i], 0, inboundAudio[i], length1, length2);
				}
				
			}
			
			int nextHead = wrappedAdd(currentHead, length);
			// This is released after the outbound samples are stored, so the producer sees them
			// once it observes the new head.
			readPos.setRelease(nextHead);
					
			return true;
		}
		return false;
	}
	
	/**
	 * One subtraction wraps correctly only while position plus addLength stays below twice
	 * queueLength.
	 */
	private int wrappedAdd(int position, int addLength) {
		int nextPosition = position + addLength;
		if (nextPosition >= queueLength)
	    	nextPosition -= queueLength;
		return nextPosition;
	}
	
	private int calculateRemaining(int currentHead, int currentTail) {
		
		int remaining;
		
		// This is the producer call, the queue will still need to read
		if (currentTail >= currentHead) {
			// For example, with tail 1000, head 10 and queueLength 1025, remaining is 1025 - 1 -
			// 1000 + 10 = 34.
			remaining = queueLength - 1 - currentTail + currentHead;
		} else {
			remaining = currentHead - currentTail - 1;
		}
		
		return remaining;
	}
	
	private int calculateAvailable(int currentHead, int currentTail) {
		
		int available;
		
		// Calculate the available data
		if (currentTail >= currentHead) {
			available = currentTail - currentHead;
		} else {
			// For example, with head 1000, tail 5 and queueLength 1025, available is 1025 - 1000 +
			// 5 = 30.
			available = queueLength - currentHead + currentTail;
		}
		
		return available;
	}
	
}
