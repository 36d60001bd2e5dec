/*
 * Two action kinds; the lowercase constants make name() return interact or search.
 */
package app.settings;

public enum ActionType {
  interact, search
}
