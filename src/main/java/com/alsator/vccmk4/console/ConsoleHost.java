/*
 * Services a console takes from its host: font widths, translations, key names and resolution, and
 * outgoing sends. sendOrder is the only method with a body, a default that does nothing, so hosts
 * need not implement it.
 */
package com.alsator.vccmk4.console;

import java.util.List;
import java.util.UUID;

/**
 * What a console needs from the world around it.
 */
public interface ConsoleHost {

  /** The width of a text in the host's font. */
  int width(String text);
  /** A translation of the key. */
  String tr(String key, Object... args);
  String name(String key);
  /** A key name for display. */
  String keyName(int keyCode);
  /** Other names this key is also shown under. */
  List<String> keyAlso(int keyCode);
  /** Whether this key leaves the seat. */
  boolean keyLeavesSeat(int keyCode);

  /** What a key press actually resolves to. */
  int resolveKey(int keyCode, int raw);
  /** The same for a mouse button. */
  int resolveMouse(int button);

  void send(int id, int slot, int bits, long active);

  /** A console-menu order; does nothing unless the host implements it. */
  default void sendOrder(int order, UUID wagon, UUID pathway, int drivers) {}

  void click();

}
