/*
 * Registers a Java ChangeListener on the manager and then changes the output device three times.
 * Only the first change, made while the listener is registered, must reach it, and it must name
 * the manager itself as the source. The message system is started before the manager and shut down
 * after it, in the finally.
 */
package com.obletor.javacpp.media.juce;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager.AudioDeviceSetup;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManagerFactory;
import com.obletor.javacpp.media.juce.JuceCore.JuceString;
import com.obletor.javacpp.media.juce.JuceEvents.ChangeBroadcaster;
import com.obletor.javacpp.media.juce.JuceEvents.ChangeListener;

class ChangeNotificationTest {

  @Test
  void aJavaListenerIsToldOfSetupChangesUntilRemoved() {
    JuceEvents.initialiseJuce_GUI();
    AudioDeviceManager manager = new AudioDeviceManagerFactory().createAudioDeviceManager();
    try {
      manager.initialiseWithDefaultDevicesOrThrow(0, 2);
      List<Long> sources = new ArrayList<>();
      ChangeListener listener = new ChangeListener() {
        @Override
        public void changeListenerCallback(ChangeBroadcaster source) {
          // The native address is kept so the source can be compared with manager.address().
          sources.add(source.address());
        }
      };

      manager.addChangeListener(listener);
      changeDevice(manager, "Headset (Bluetooth)");
      assertEquals(List.of(manager.address()), sources);

      manager.removeChangeListener(listener);
      changeDevice(manager, "Desk Speakers (USB Card)");
      manager.addChangeListener(listener);
      // Adding the listener again and then removing all checks that removeAllChangeListeners drops
      // it too.
      manager.removeAllChangeListeners();
      changeDevice(manager, "Headset (Bluetooth)");
      assertEquals(1, sources.size());
    } finally {
      manager.close();
      JuceEvents.shutdownJuce_GUI();
    }
  }

  private static void changeDevice(AudioDeviceManager manager, String outputDeviceName) {
    AudioDeviceSetup setup = manager.getAudioDeviceSetup();
    setup.outputDeviceName(new JuceString(outputDeviceName));
    manager.setAudioDeviceSetupOrThrow(setup, true);
    // Delivers the queued change messages now, so any notification has arrived before the next
    // assertion.
    manager.dispatchPendingMessages();
  }
}
