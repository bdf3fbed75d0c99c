package com.obletor.javacpp.media.juce;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.annotation.ByPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;

/**
 * Each listed file is included into the generated native code, on top of the platform settings
 * inherited from JuceAudio.
 */
@Properties(inherit = { JuceAudio.class }, value = {
	@Platform(
		include = {
			"Source/AsyncQueueCallback.cpp", "Source/AsyncQueueCallback.h", "Source/BulkRingBuffer.cpp", "Source/BulkRingBuffer.h", 
			"Source/DuplexSampleRateAdapter.cpp", "Source/DuplexSampleRateAdapter.h", "Source/OutboundSampleRateAdapter.cpp", 
			"Source/OutboundSampleRateAdapter.h", "Source/RingBuffer.cpp", "Source/RingBuffer.h", "Source/FixedBufferResampler.cpp", 
			"Source/FixedBufferResampler.h", "Source/DuplexResampler.cpp", "Source/DuplexResampler.h"
		}
	)
})
@Namespace("obletor")
public class JuceSampleRateAdapter {
	static { Loader.load(); } 

	/**
	 * Although this class is used as the callback by the JUCE Audio Engine,
	 * from the perspective of the end-user of this, it represents the 
	 * processor callback
	 */
	public static abstract class SampleRateAdapter extends JuceAudioDevices.AudioIODeviceCallback {
		/**
		 * Each subclass reports the delay its own buffering adds. That delay exists even when the
		 * device and processor sample rates are equal.
		 */
		public abstract int getInboundLatency();
		public abstract int getOutboundLatency();
	}

	/**
	 * Use a bulk ring buffer for sending and receiving audio from the same thread
	 * such as audio recording and playback apps
	 */
	public static class DuplexSampleRateAdapter extends SampleRateAdapter {
		static { Loader.load(); }

		/**
		 * @param processorCallback		the processor's audio callback
		 * @param processorSampleRate	the processor's sample rate
		 * @param deviceSampleRate		the sound device's sample rate
		 * @param inboundChannelCount	the number of channels that will go to the processor
		 * @param outboundChannelCount	the number of channels that will come from the processor
		 * @param bufferSize			the size of each individual input and output channel buffer
		 */
		public DuplexSampleRateAdapter(@ByPtr JuceAudioDevices.AudioIODeviceCallback processorCallback, double processorSampleRate, double deviceSampleRate, 
				int inboundChannelCount, int outboundChannelCount, int bufferSize) {
			// The C++ object is created here, so no native method may be called before allocate
			// returns. Only the native address of processorCallback is passed on.
			allocate(processorCallback, processorSampleRate, deviceSampleRate, inboundChannelCount, outboundChannelCount, bufferSize);
		}
		/**
		 * This maps to the C++ constructor, so the argument order and types must stay in step with
		 * it.
		 */
		private native void allocate(JuceAudioDevices.AudioIODeviceCallback processorCallback, double processorSampleRate, double deviceSampleRate, // Cpp Constructor
				int inboundChannelCount, int outboundChannelCount, int bufferSize);

		/**
		 * Inputs: the sound device inputs, Outputs: the sound device outputs
		 */
		public native void audioDeviceIOCallback(
				@Cast("const float**") PointerPointer<FloatPointer> inputChannelData, int numInputChannels, 
				@Cast("float**") PointerPointer<FloatPointer> outputChannelData, int numOutputChannels, 
				int numSamples);
		/**
		 * These are native so that the device's calls run in the C++ adapter. Their signatures
		 * follow the JUCE AudioIODeviceCallback methods they override.
		 */
		public native void audioDeviceAboutToStart(@ByPtr JuceAudioDevices.AudioIODevice device);
		public native void audioDeviceStopped();
		public native void audioDeviceError(@ByRef @Const JuceCore.JuceString errorMessage);

		/**
		 * The bulk ring buffer itself is buffered, and it is possible to introduce 
		 * latency even when expecting that the sound device's sample rate matches 
		 * the processor's sample rate.  This should indicate the latency introduced
		 * by this buffer.
		 */
		public native int getInboundLatency();
		/**
		 * This may be nonzero at equal sample rates, because the buffer alone holds back samples.
		 */
		public native int getOutboundLatency();
	}

	/**
	 * Use a bulk ring buffer for sending (or receiving) audio in a 
	 * separate thread from the playback (or recording) thread 
	 */
	public static class OutboundSampleRateAdapter extends SampleRateAdapter {
		static { Loader.load(); }

		/**
		 * @param processorCallback		the processor's audio callback
		 * @param processorSampleRate	the processor's sample rate
		 * @param deviceSampleRate		the sound device's sample rate
		 * @param outboundChannelCount	the number of channels that will come from the processor
		 * @param bufferSize			the size of each individual input and output channel buffer
		 */
		public OutboundSampleRateAdapter(@ByPtr JuceAudioDevices.AudioIODeviceCallback processorCallback, double processorSampleRate, double deviceSampleRate, 
				int outboundChannelCount, int bufferSize) {
			// This takes no inbound channel count. The adapter carries audio in one direction
			// only, from the processor to the device.
			allocate(processorCallback, processorSampleRate, deviceSampleRate, outboundChannelCount, bufferSize);
		}
		private native void allocate(JuceAudioDevices.AudioIODeviceCallback processorCallback, double processorSampleRate, double deviceSampleRate, // Cpp Constructor
				int outboundChannelCount, int bufferSize);
		
		/**
		 * The raw channel arrays are cast to the JUCE pointer types, so the generated code matches
		 * the C++ signature.
		 */
		public native void audioDeviceIOCallback(
				@Cast("const float**") PointerPointer<FloatPointer> inputChannelData, int numInputChannels, 
				@Cast("float**") PointerPointer<FloatPointer> outputChannelData, int numOutputChannels, 
				int numSamples);
		public native void audioDeviceAboutToStart(@ByPtr JuceAudioDevices.AudioIODevice device);
		public native void audioDeviceStopped();
		public native void audioDeviceError(@ByRef @Const JuceCore.JuceString errorMessage);

		/**
		 * The ring buffer itself is buffered, and it is possible to introduce 
		 * latency even when expecting that the sound device's sample rate matches 
		 * the processor's sample rate.  This should indicate the latency introduced
		 * by this buffer.
		 */
		public native int getInboundLatency();
		public native int getOutboundLatency();
	}

	/**
	 * Creates the sample rate adapter objects.
	 */
	public static class SampleRateAdapterFactory {

		/**
		 * @param processorCallback		the processor's audio callback
		 * @param processorSampleRate	the processor's sample rate
		 * @param deviceSampleRate		the sound device's sample rate
		 * @param inboundChannelCount	the number of channels that will go to the processor
		 * @param outboundChannelCount	the number of channels that will come from the processor
		 * @param bufferSize			the size of each individual input and output channel buffer
		 */
		public DuplexSampleRateAdapter createDuplexSampleRateAdapter(JuceAudioDevices.AudioIODeviceCallback processorCallback, 
					double processorSampleRate, double deviceSampleRate, int inboundChannelCount, int outboundChannelCount, 
					int bufferSize) {
			// The factory keeps no state. Every call builds a separate native adapter with its own
			// buffers.
			return new DuplexSampleRateAdapter(processorCallback, processorSampleRate, deviceSampleRate, 
					inboundChannelCount, outboundChannelCount, bufferSize);
		}

		/**
		 * @param processorCallback		the processor's audio callback
		 * @param processorSampleRate	the processor's sample rate
		 * @param deviceSampleRate		the sound device's sample rate
		 * @param outboundChannelCount	the number of channels that will come from the processor
		 * @param bufferSize			the size of each individual input and output channel buffer
		 */
		public OutboundSampleRateAdapter createOutboundSampleRateAdapter(JuceAudioDevices.AudioIODeviceCallback processorCallback, 
				double processorSampleRate, double deviceSampleRate, int outboundChannelCount, int bufferSize) {
			// This is the same as the duplex case, without an inbound channel count.
			return new OutboundSampleRateAdapter(processorCallback, processorSampleRate, deviceSampleRate, 
					outboundChannelCount, bufferSize);
		}
	}
}
