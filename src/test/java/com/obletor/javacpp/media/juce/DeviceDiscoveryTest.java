/*
 * Looks up the ALSA device type by name and checks that an unknown name gives an empty Optional.
 * It then compares the unsorted input and output device lists, in their given order, and the
 * sorted input list.
 */
package com.obletor.javacpp.media.juce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManagerFactory;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioIODeviceType;

class DeviceDiscoveryTest {

  @Test
  void listsTheStandInDevicesSortedByParentThenDevice() {
    AudioDeviceManager manager = new AudioDeviceManagerFactory().createAudioDeviceManager();
    try {
      JuceAudio.AudioIODeviceTypeArray types = manager.getAvailableDeviceTypes();
      AudioIODeviceType alsa = types.findDeviceType("ALSA").orElseThrow();
      assertEquals("ALSA", alsa.getTypeName().toStdString());
      assertTrue(types.findDeviceType("No Such Driver").isEmpty());

      assertEquals(List.of("default", "Studio Mic (USB Card)", "Headset (Bluetooth)", "Line In (USB Card)"),
              alsa.getDeviceNames(true).toList());
      assertEquals(List.of("default", "Headset (Bluetooth)", "Desk Speakers (USB Card)"),
              alsa.getDeviceNames(false).toList());
      // Sorting keeps default first and reorders only the other three input names.
      assertEquals(List.of("default", "Headset (Bluetooth)", "Line In (USB Card)", "Studio Mic (USB Card)"),
              alsa.getSortedDeviceNames(true));
    } finally {
      manager.close();
    }
  }
}
