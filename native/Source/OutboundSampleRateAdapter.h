/*
    Sends audio from a thread of its own, apart from the playback thread: the thread calls the
    processor callback for blocks of bufferSize at the processor's rate and puts them into a ring
    buffer while there is room, and the device callback takes them out resampled to the device's
    rate, with silence for what is not there yet.
*/

#pragma once

#include <memory>
#include "AudioIODeviceCallback.h"
#include "FixedBufferResampler.h"

namespace obletor
{

class OutboundSampleRateAdapter : public AudioIODeviceCallback,
                                  private juce::Thread
{
public:
    OutboundSampleRateAdapter (AudioIODeviceCallback* processorCallback, double processorSampleRate, double deviceSampleRate,
                               int outboundChannelCount, int bufferSize);
    ~OutboundSampleRateAdapter() override;

    void audioDeviceIOCallback (const float** inputChannelData, int numInputChannels,
                                float** outputChannelData, int numOutputChannels, int numSamples) override;
    void audioDeviceAboutToStart (juce::AudioIODevice* device) override;
    void audioDeviceStopped() override;
    void audioDeviceError (const juce::String& errorMessage) override;

    /** The delays of each side, in samples at the device's rate: none inbound, the full ring buffer outbound. */
    int getInboundLatency();
    int getOutboundLatency();

private:
    void run() override;

    AudioIODeviceCallback* processorCallback;
    const double processorSampleRate, deviceSampleRate;
    const int bufferSize;
    juce::AudioBuffer<float> block;
    std::unique_ptr<FixedBufferResampler> resampler;
    int outboundLatency = 0;
};

}
