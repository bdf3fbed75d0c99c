/*
    The same-thread block exchange: the device's blocks of any size go in, each full block of
    bufferSize samples at the processor's rate goes through the processor callback in the calling
    thread, and the device gets the processed audio back at its own rate. The outbound side starts
    with enough silence that the device is never short of it.
*/

#pragma once

#include "AudioIODeviceCallback.h"
#include "DuplexResampler.h"

namespace obletor
{

class BulkRingBuffer
{
public:
    BulkRingBuffer (AudioIODeviceCallback* processorCallback, double processorSampleRate, double deviceSampleRate,
                    int inboundChannelCount, int outboundChannelCount, int bufferSize);

    void exchange (const float* const* inputChannelData, int numInputChannels,
                   float* const* outputChannelData, int numOutputChannels, int numSamples);

    /** The delays of each side, in samples at the device's rate. */
    int getInboundLatency() const;
    int getOutboundLatency() const;

    /** The largest device block that the buffers take. */
    static constexpr int maxDeviceBlock = 8192;

private:
    AudioIODeviceCallback* processorCallback;
    const double deviceSamplesPerProcessorSample;
    const int bufferSize, primedSamples;
    DuplexResampler resampler;
    juce::AudioBuffer<float> inboundBlock, outboundBlock;
};

}
