/*
 * Covers opening devices through the manager: with defaults, with a preferred device name, after a
 * full setup change, and with an unknown device. Each change is checked both in the setup the
 * manager reports and on the AudioIODevice it holds. The last test shows a failure arriving as a
 * JuceNativeException that carries JUCE's message.
 */
package com.obletor.javacpp.media.juce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager.AudioDeviceSetup;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManagerFactory;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioIODevice;
import com.obletor.javacpp.media.juce.JuceCore.JuceBigInteger;
import com.obletor.javacpp.media.juce.JuceCore.JuceString;

class DeviceSetupTest {

  /**
   * JUnit builds an instance per test method, so each test gets a fresh manager, closed after it.
   */
  private final AudioDeviceManager manager = new AudioDeviceManagerFactory().createAudioDeviceManager();

  @AfterEach
  void close() {
    manager.close();
  }

  @Test
  void initialisesWithDefaultOrPreferredDevicesAndCloses() {
    manager.initialiseWithDefaultDevicesOrThrow(2, 2);
    assertEquals("default", manager.getAudioDeviceSetup().outputDeviceName().toStdString());
    assertEquals("ALSA", manager.getCurrentAudioDeviceType().toStdString());
    // ALSA is the only type that JUCE builds here, so setting it keeps the open device
    manager.setCurrentAudioDeviceType(new JuceString("ALSA"), true);
    assertEquals("default", manager.getCurrentAudioDevice().getName().toStdString());

    // The fifth argument names the preferred device; the assertions below show it taken for the
    // input and the output alike.
    manager.initialiseOrThrow(1, 2, null, false, new JuceString("Headset (Bluetooth)"), null);
    AudioDeviceSetup setup = manager.getAudioDeviceSetup();
    assertEquals("Headset (Bluetooth)", setup.outputDeviceName().toStdString());
    assertEquals("Headset (Bluetooth)", setup.inputDeviceName().toStdString());
    assertEquals("Headset (Bluetooth)", manager.getCurrentAudioDevice().getName().toStdString());

    // After closing, the manager has no current device at all.
    manager.closeAudioDevice();
    assertNull(manager.getCurrentAudioDevice());
  }

  @Test
  void changesTheSetupAndTheDeviceShowsIt() {
    manager.initialiseWithDefaultDevicesOrThrow(2, 2);
    AudioDeviceSetup setup = manager.getAudioDeviceSetup();
    setup.outputDeviceName(new JuceString("Desk Speakers (USB Card)"));
    setup.inputDeviceName(new JuceString("Line In (USB Card)"));
    setup.sampleRate(44100);
    setup.bufferSize(256);
    // With the default-channel flags off, the masks set below are used as given: input mask 1 is
    // channel 0, output mask 3 is channels 0 and 1.
    setup.useDefaultInputChannels(false);
    setup.inputChannels(new JuceBigInteger(1));
    setup.useDefaultOutputChannels(false);
    setup.outputChannels(new JuceBigInteger(3));
    manager.setAudioDeviceSetupOrThrow(setup, true);

    AudioDeviceSetup current = manager.getAudioDeviceSetup();
    assertEquals("Desk Speakers (USB Card)", current.outputDeviceName().toStdString());
    assertEquals("Line In (USB Card)", current.inputDeviceName().toStdString());
    assertEquals(44100, current.sampleRate());
    assertEquals(256, current.bufferSize());

    AudioIODevice device = manager.getCurrentAudioDevice();
    assertEquals("Desk Speakers (USB Card)", device.getName().toStdString());
    assertEquals("ALSA", device.getTypeName().toStdString());
    // The requested rate and size must be among the values the device lists, as well as being its
    // current ones.
    assertTrue(device.getAvailableSampleRates().toList().contains(44100.0));
    assertTrue(device.getAvailableBufferSizes().toList().contains(256));
    assertEquals(44100, device.getCurrentSampleRate());
    assertEquals(256, device.getCurrentBufferSizeSamples());
    assertTrue(device.getOutputChannelNames().size() >= 2);

    // Mask 3 is binary 11: it has two set bits, and toString(2, 3) pads it to three digits as 011.
    JuceBigInteger outputs = device.getActiveOutputChannels();
    assertEquals(3, outputs.toInteger());
    assertEquals(2, outputs.countNumberOfSetBits());
    assertEquals("011", outputs.toString(2, 3).toStdString());
    assertEquals(1, device.getActiveInputChannels().toInteger());
  }

  @Test
  void anUnknownDeviceThrowsJucesMessage() {
    manager.initialiseWithDefaultDevicesOrThrow(0, 2);
    AudioDeviceSetup setup = manager.getAudioDeviceSetup();
    setup.outputDeviceName(new JuceString("Nowhere"));
    // The exception message is the native error text as it stands.
    JuceNativeException error = assertThrows(JuceNativeException.class,
            () -> manager.setAudioDeviceSetupOrThrow(setup, true));
    assertEquals("No such device: Nowhere", error.getMessage());
  }
}
