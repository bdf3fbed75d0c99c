package com.obletor.javacpp.media.juce;

/**
 * Holds the base device name and the optional parent device parsed from a given input, output name.
 */
class DeviceName {

  private final String device;
  private final String parentDevice;

  /**
   * Callers pass an empty parent rather than null, since sorting compares parents with equals.
   */
  DeviceName(String device, String parentDevice) {
    this.device = device;
    this.parentDevice = parentDevice;
  }

  public String getDevice() {
    return device;
  }

  public String getParentDevice() {
    return parentDevice;
  }

}
