#include "DuplexSampleRateAdapter.h"

namespace obletor
{

DuplexSampleRateAdapter::DuplexSampleRateAdapter (AudioIODeviceCallback* processor, double processorSampleRate, double deviceSampleRate,
                                                  int inboundChannelCount, int outboundChannelCount, int bufferSize)
    : processorCallback (processor),
      buffer (processor, processorSampleRate, deviceSampleRate, inboundChannelCount, outboundChannelCount, bufferSize)
{
}

void DuplexSampleRateAdapter::audioDeviceIOCallback (const float** inputChannelData, int numInputChannels,
                                                     float** outputChannelData, int numOutputChannels, int numSamples)
{
    buffer.exchange (inputChannelData, numInputChannels, outputChannelData, numOutputChannels, numSamples);
}

void DuplexSampleRateAdapter::audioDeviceAboutToStart (juce::AudioIODevice* device)  { processorCallback->audioDeviceAboutToStart (device); }
void DuplexSampleRateAdapter::audioDeviceStopped()                                   { processorCallback->audioDeviceStopped(); }
void DuplexSampleRateAdapter::audioDeviceError (const juce::String& errorMessage)    { processorCallback->audioDeviceError (errorMessage); }

int DuplexSampleRateAdapter::getInboundLatency()   { return buffer.getInboundLatency(); }
int DuplexSampleRateAdapter::getOutboundLatency()  { return buffer.getOutboundLatency(); }

}
