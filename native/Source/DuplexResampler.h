/*
    The inbound and outbound resamplers of a duplex stream: the device's input to the processor's
    rate, and the processor's output back to the device's rate.
*/

#pragma once

#include "FixedBufferResampler.h"

namespace obletor
{

struct DuplexResampler
{
    DuplexResampler (double processorSampleRate, double deviceSampleRate,
                     int inboundChannelCount, int outboundChannelCount, int capacity);

    FixedBufferResampler inbound, outbound;
};

}
