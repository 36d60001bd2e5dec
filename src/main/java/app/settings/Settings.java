package app.settings;

import org.jetbrains.annotations.NotNull;

/**
 * All fields are mutable statics that start empty, so readers must handle unset values.
 */
public final class Settings {
  public static @NotNull String token = "";
  public static @NotNull String host = "";
  public static @NotNull String region = "";
}
