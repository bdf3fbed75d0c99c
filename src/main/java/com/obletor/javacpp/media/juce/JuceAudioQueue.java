/*
 * Binds a native callback in the obletor namespace that sits between an audio device and a
 * processor callback. It moves audio through a queue of bufferCount buffers, each bufferLength
 * samples long, for the inbound and outbound channels. The helper header and source are compiled
 * in on top of the inherited JuceAudio settings. The Java object keeps only the buffer count and
 * length. Queue contents, positions and counters live in the native object and are read through
 * native getters.
 */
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
 * Audio callback queue.
 */
@Properties(
        inherit = JuceAudio.class,
        value = {
                @Platform(include = {
                        "AsyncQueueCallback.h",
                        "AsyncQueueCallback.cpp",
                })
        }
)
@Namespace("obletor")
public class JuceAudioQueue {
  static {
    // Makes sure the native library is loaded before any binding in this class is used.
    Loader.load();
  }

  /**
   * Device callback that queues inbound and outbound audio in bufferCount buffers of bufferLength samples
   * for the wrapped processor callback.
   */
  public static class AsyncQueueCallback extends JuceAudioDevices.AudioIODeviceCallback {
    /**
     * Constructs the native queue object. All five arguments are forwarded unchanged to the native
     * constructor.
     */
    private native void allocate(JuceAudioDevices.AudioIODeviceCallback processorCallback,
                                 int bufferCount,
                                 int bufferLength,
                                 int inboundChannels,
                                 int outboundChannels);
    static {Loader.load();}

    /**
     * Samples per queued buffer, kept on the Java side only for the latency figures below.
     */
    private final int bufferLength;

    private final int bufferCount;

    public AsyncQueueCallback(@ByPtr JuceAudioDevices.AudioIODeviceCallback processorCallback,
                              int bufferCount,
                              int bufferLength,
                              int inboundChannels,
                              int outboundChannels) {
      // The native object is allocated first, then the two sizes are copied into Java fields for
      // local calculations.
      this.allocate(processorCallback, bufferCount, bufferLength, inboundChannels, outboundChannels);
      this.bufferCount = bufferCount;
      this.bufferLength = bufferLength;
    }

    /**
     * Redeclared as native so that calls made from Java dispatch to the queue class's own native
     * implementation of each device callback.
     */
    @Override
    public native void audioDeviceIOCallback(@Cast ("const float**") PointerPointer<FloatPointer> inboundChannelData,
                                      int numInboundChannels,
                                      @Cast ("float**") PointerPointer<FloatPointer> outboundChannelData,
                                      int numOutboundChannels,
                                      int numSamples);

    @Override
    public native void audioDeviceAboutToStart(@ByPtr JuceAudioDevices.AudioIODevice device);

    @Override
    public native void audioDeviceStopped();

    @Override
    public native void audioDeviceError(@Const @ByRef JuceCore.JuceString errorMessage);

    public native int getUnderflowCount();

    public native int getCallCount();

    /**
     * Takes inbound data as a const source and outbound buffers as a writable destination.
     * writeOutboundReadInbound below takes the same kinds of arguments in the opposite order.
     */
    public native boolean writeInboundReadOutbound(@Cast("const float**") PointerPointer<FloatPointer> inboundChannelData,
                                                   int numInboundChannels,
                                                   @Cast ("float **") PointerPointer<FloatPointer> outboundChannelData,
                                                   int numOutboundChannels,
                                                   int numSamples);

    public native boolean writeOutboundReadInbound(@Cast ("float **") PointerPointer<FloatPointer> outboundChannelData,
                                                    int numOutboundChannels,
                                                    @Cast("const float**") PointerPointer<FloatPointer> inboundChannelData,
                                                    int numInboundChannels,
                                                    int numSamples);

    public native boolean processAudio();

    public native int getReadPos();

    public native int getWritePos();

    /**
     * Returns the per-channel pointer array for one queued buffer slot. There is no bounds check
     * on index on the Java side.
     */
    public native @Cast("float **") PointerPointer<FloatPointer> getInboundBufferQueue(int index);

    public native @Cast("float **") PointerPointer<FloatPointer> getOutboundBufferQueue(int index);

    /**
     * Computed in Java from bufferLength alone, independent of bufferCount. For example, a
     * bufferLength of 512 gives 1024 samples.
     */
    public int getInboundLatency() {
      return 2 * bufferLength;
    }

    public int getOutboundLatency() {
      return 2 * bufferLength;
    }
  }

  // Holds no state. Each call allocates a new native-backed queue callback with the given
  // arguments.
  public static class AsyncQueueCallbackFactory {
    public AsyncQueueCallbackFactory() { }

    public AsyncQueueCallback createAsyncQueueCallback(JuceAudioDevices.AudioIODeviceCallback processorCallback,
                                                       int bufferCount,
                                                       int bufferLength,
                                                       int inboundChannels,
                                                       int outboundChannels) {
      return new AsyncQueueCallback(processorCallback, bufferCount, bufferLength, inboundChannels, outboundChannels);
    }
  }
}
