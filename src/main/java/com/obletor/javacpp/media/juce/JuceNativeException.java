/*
 * Unchecked exception that carries a non-empty JUCE error string as its message.
 */
package com.obletor.javacpp.media.juce;

public class JuceNativeException extends RuntimeException {
  public JuceNativeException(String message) {
    super(message);
  }
}
