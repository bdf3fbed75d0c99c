#include "OutboundSampleRateAdapter.h"

namespace obletor
{

OutboundSampleRateAdapter::OutboundSampleRateAdapter (AudioIODeviceCallback* processor, double processorRate, double deviceRate,
                                                      int outboundChannelCount, int size)
    : juce::Thread ("OutboundSampleRateAdapter"),
      processorCallback (processor),
      processorSampleRate (processorRate),
      deviceSampleRate (deviceRate),
      bufferSize (size),
      block (outboundChannelCount, size)
{
}

OutboundSampleRateAdapter::~OutboundSampleRateAdapter()
{
    stopThread (1000);
}

void OutboundSampleRateAdapter::audioDeviceIOCallback (const float**, int, float** outputChannelData, int numOutputChannels, int numSamples)
{
    if (resampler != nullptr && resampler->read (outputChannelData, numOutputChannels, numSamples))
    {
        notify();
        return;
    }

    for (int c = 0; c < numOutputChannels; ++c)
        juce::FloatVectorOperations::clear (outputChannelData[c], numSamples);
}

void OutboundSampleRateAdapter::audioDeviceAboutToStart (juce::AudioIODevice* device)
{
    processorCallback->audioDeviceAboutToStart (device);

    // room for a block of the processor's and what one device block takes
    auto capacity = bufferSize + (int) std::ceil (device->getCurrentBufferSizeSamples() * processorSampleRate / deviceSampleRate) + 2;
    resampler = std::make_unique<FixedBufferResampler> (block.getNumChannels(), processorSampleRate, deviceSampleRate, capacity);
    outboundLatency = juce::roundToInt ((capacity - 1 + FixedBufferResampler::interpolationLatency) * deviceSampleRate / processorSampleRate);
    startThread();
}

void OutboundSampleRateAdapter::audioDeviceStopped()
{
    stopThread (1000);
    processorCallback->audioDeviceStopped();
}

void OutboundSampleRateAdapter::audioDeviceError (const juce::String& errorMessage)
{
    processorCallback->audioDeviceError (errorMessage);
}

int OutboundSampleRateAdapter::getInboundLatency()   { return 0; }
int OutboundSampleRateAdapter::getOutboundLatency()  { return outboundLatency; }

void OutboundSampleRateAdapter::run()
{
    while (! threadShouldExit())
    {
        while (resampler->getFreeSpace() >= bufferSize && ! threadShouldExit())
        {
            processorCallback->audioDeviceIOCallback (nullptr, 0, const_cast<float**> (block.getArrayOfWritePointers()), block.getNumChannels(), bufferSize);
            resampler->write (block.getArrayOfReadPointers(), block.getNumChannels(), bufferSize);
        }

        wait (10);
    }
}

}
