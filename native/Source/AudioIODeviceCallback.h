/*
    The device callback that the bindings and the obletor classes derive from.
    JUCE 7 calls audioDeviceIOCallbackWithContext: this hands it on to audioDeviceIOCallback.
*/

#pragma once

#include "JuceHeader.h"

namespace obletor
{

class AudioIODeviceCallback : public juce::AudioIODeviceCallback
{
public:
    virtual void audioDeviceIOCallback (const float** inputChannelData, int numInputChannels,
                                        float** outputChannelData, int numOutputChannels, int numSamples) = 0;

    void audioDeviceIOCallbackWithContext (const float* const* inputChannelData, int numInputChannels,
                                           float* const* outputChannelData, int numOutputChannels, int numSamples,
                                           const juce::AudioIODeviceCallbackContext&) override
    {
        audioDeviceIOCallback (const_cast<const float**> (inputChannelData), numInputChannels,
                               const_cast<float**> (outputChannelData), numOutputChannels, numSamples);
    }
};

}
