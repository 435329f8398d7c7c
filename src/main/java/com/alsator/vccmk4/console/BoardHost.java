/*
 * The interface through which a board reads the world and acts on it, extending ConsoleHost. Its
 * getters return lists of the nested records: lines, vehicles, log entries, health findings,
 * trails and terrain. The void methods send edits, orders and prompts back. Terrain, health and
 * trails have defaults that return empty lists, and healthKnown defaults to false, so a host can
 * leave them out and still satisfy the interface.
 */
package com.alsator.vccmk4.console;

import com.alsator.surveyor.core.Pathway;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * The board's view of the world around it.
 */
public interface BoardHost extends ConsoleHost {

  /** One line as the board lists it. */
  record Line(Pathway pathway, String owner, int vehicles, int warn, String warning, boolean mine,
      boolean editable) {}

  /** One vehicle on a line, as its console last reported it. */
  record Vehicle(UUID console, UUID pathway, String name, int state, String reason,
      double x, double z, float heading, float speed, float s,
      int nextStop, float eta, float waitFraction, String waitText, int laps, float lastLap,
      int cargo) {}

  record LogLine(long time, UUID pathway, String text) {}

  /** One health finding along a line. */
  record Health(int level, double from, double to, String why, int fix, int node, double at) {}

  /** Terrain colours on a grid of cells, one ARGB value per cell. */
  record Terrain(int x0, int z0, int cell, int w, int h, int[] argb) {}

  /**
   * Defaults to an empty list, so a host without terrain gives the board no cells to draw.
   */
  default List<Terrain> terrain() { return List.of(); }

  /** @return whether health data for the line is known. */
  default boolean healthKnown(UUID pathway) { return false; }

  /**
   * Returns an empty list by default, the same as a line with no findings, so only healthKnown
   * separates "nothing wrong" from "not known".
   */
  default List<Health> health(UUID pathway) { return List.of(); }

  /** One vehicle's recorded progress along a line. */
  record Trail(UUID console, String name, long[] time, float[] s, int[] laps) {}

  /**
   * Defaults to an empty list, so without an override every line shows no recorded progress.
   */
  default List<Trail> trails(UUID pathway) { return List.of(); }

  /** The lines the board shows. */
  List<Line> pathways();

  List<Vehicle> vehicles();

  List<LogLine> log();

  /** The current game time. */
  long now();

  /** Where the player is, or {@code null} when unknown. */
  @Nullable double[] you();

  /** Ground height under a position. */
  double groundY(double x, double y, double z);

  /** The item the player is holding. */
  String heldItem();

  /** The fluid the player is holding. */
  String heldFluid();

  String itemName(String id);

  void sendEdit(int op, UUID pathway, long id, int index, double x,
      double y, double z, int value, String text, byte[] data);

  /**
   * Redeclared without a body, which removes ConsoleHost's no-op default, so every BoardHost must
   * implement it.
   */
  @Override void sendOrder(int kind, UUID pathway, UUID station, int own);

  void useWithStaff(UUID pathwayId);

  void startNew();

  /** Ask the player for a line of text. */
  void askText(String prompt, int limit, Consumer<String> answer);

  /** Pin the line on the board. */
  void pin(UUID pathwayId);

}
