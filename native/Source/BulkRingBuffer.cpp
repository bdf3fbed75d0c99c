#include "BulkRingBuffer.h"

namespace obletor
{

BulkRingBuffer::BulkRingBuffer (AudioIODeviceCallback* processor, double processorSampleRate, double deviceSampleRate,
                                int inboundChannelCount, int outboundChannelCount, int size)
    : processorCallback (processor),
      deviceSamplesPerProcessorSample (deviceSampleRate / processorSampleRate),
      bufferSize (size),
      // a full block, and what one device block may take beyond the processor's output so far
      primedSamples (size + (int) std::ceil (processorSampleRate / deviceSampleRate) + 3),
      resampler (processorSampleRate, deviceSampleRate, inboundChannelCount, outboundChannelCount,
                 2 * (maxDeviceBlock + size) * (int) std::ceil (juce::jmax (deviceSamplesPerProcessorSample, 1.0 / deviceSamplesPerProcessorSample))),
      inboundBlock (inboundChannelCount, size),
      outboundBlock (outboundChannelCount, size)
{
    resampler.outbound.write (nullptr, 0, primedSamples);
}

void BulkRingBuffer::exchange (const float* const* inputChannelData, int numInputChannels,
                               float* const* outputChannelData, int numOutputChannels, int numSamples)
{
    resampler.inbound.write (inputChannelData, numInputChannels, numSamples);

    while (resampler.inbound.read (inboundBlock.getArrayOfWritePointers(), inboundBlock.getNumChannels(), bufferSize))
    {
        processorCallback->audioDeviceIOCallback (const_cast<const float**> (inboundBlock.getArrayOfReadPointers()), inboundBlock.getNumChannels(),
                                                  const_cast<float**> (outboundBlock.getArrayOfWritePointers()), outboundBlock.getNumChannels(), bufferSize);
        resampler.outbound.write (outboundBlock.getArrayOfReadPointers(), outboundBlock.getNumChannels(), bufferSize);
    }

    if (! resampler.outbound.read (outputChannelData, numOutputChannels, numSamples))
        for (int c = 0; c < numOutputChannels; ++c)
            juce::FloatVectorOperations::clear (outputChannelData[c], numSamples);
}

int BulkRingBuffer::getInboundLatency() const
{
    return FixedBufferResampler::interpolationLatency;
}

int BulkRingBuffer::getOutboundLatency() const
{
    return juce::roundToInt ((primedSamples + FixedBufferResampler::interpolationLatency) * deviceSamplesPerProcessorSample);
}

}
