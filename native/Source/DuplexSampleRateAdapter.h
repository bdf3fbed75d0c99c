/*
    Sends and receives audio from the same thread, such as audio recording and playback apps: the
    device calls it at its own rate and block size, and it calls the processor callback in the
    device's thread at the processor's rate, in blocks of bufferSize, through a BulkRingBuffer.
*/

#pragma once

#include "BulkRingBuffer.h"

namespace obletor
{

class DuplexSampleRateAdapter : public AudioIODeviceCallback
{
public:
    DuplexSampleRateAdapter (AudioIODeviceCallback* processorCallback, double processorSampleRate, double deviceSampleRate,
                             int inboundChannelCount, int outboundChannelCount, int bufferSize);

    void audioDeviceIOCallback (const float** inputChannelData, int numInputChannels,
                                float** outputChannelData, int numOutputChannels, int numSamples) override;
    void audioDeviceAboutToStart (juce::AudioIODevice* device) override;
    void audioDeviceStopped() override;
    void audioDeviceError (const juce::String& errorMessage) override;

    int getInboundLatency();
    int getOutboundLatency();

private:
    AudioIODeviceCallback* processorCallback;
    BulkRingBuffer buffer;
};

}
