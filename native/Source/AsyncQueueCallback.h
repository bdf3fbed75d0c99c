/*
    Device callback that queues inbound and outbound audio in bufferCount buffers of bufferLength
    samples for the wrapped processor callback. The device thread writes its input and reads the
    processor's output in one step; the processor thread does the reverse with processAudio().
    One reader and one writer, as in PureJavaQueue.
*/

#pragma once

#include <atomic>
#include "AudioIODeviceCallback.h"

namespace obletor
{

class AsyncQueueCallback : public AudioIODeviceCallback
{
public:
    AsyncQueueCallback (AudioIODeviceCallback* processorCallback, int bufferCount, int bufferLength,
                        int inboundChannels, int outboundChannels);

    void audioDeviceIOCallback (const float** inputChannelData, int numInputChannels,
                                float** outputChannelData, int numOutputChannels, int numSamples) override;
    void audioDeviceAboutToStart (juce::AudioIODevice* device) override;
    void audioDeviceStopped() override;
    void audioDeviceError (const juce::String& errorMessage) override;

    int getUnderflowCount();
    int getCallCount();

    /** The device side: queues the inbound audio and takes the outbound audio processed bufferCount calls before. */
    bool writeInboundReadOutbound (const float** inboundChannelData, int numInboundChannels,
                                   float** outboundChannelData, int numOutboundChannels, int numSamples);

    /** The processor side: queues the outbound audio and takes the oldest inbound audio. */
    bool writeOutboundReadInbound (float** outboundChannelData, int numOutboundChannels,
                                   const float** inboundChannelData, int numInboundChannels, int numSamples);

    /** Runs the processor callback on the oldest inbound buffer, if there is one, and queues its output. */
    bool processAudio();

    int getReadPos();
    int getWritePos();
    float** getInboundBufferQueue (int index);
    float** getOutboundBufferQueue (int index);

private:
    int getAvailable (int head, int tail) const;
    int wrappedAdd (int position, int length) const;

    AudioIODeviceCallback* processorCallback;
    const int bufferLength, queueLength;
    juce::AudioBuffer<float> inboundQueue, outboundQueue, inboundBuffer, outboundBuffer;
    juce::HeapBlock<float*> inboundPointers, outboundPointers;
    std::atomic<int> readPos { 0 }, writePos { 0 }, callCount { 0 }, underflowCount { 0 };
};

}
