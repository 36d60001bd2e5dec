/*
 * Process-wide mutable configuration held in static fields, each an empty string until assigned.
 */
package app.settings;

import org.jetbrains.annotations.NotNull;

public final class Settings {
  public static @NotNull String token = "";
  public static @NotNull String host = "";
  public static @NotNull String region = "";
  public static @NotNull String deviceId = "";
  public static @NotNull String os = "";
  /**
   * The only final field here; every other field can be reassigned.
   */
  public static final @NotNull String SDK_VERSION = "1.0.0";
}
