package statemachine;

/**
 * The interface can represent various state structures. For example, enum can be used to implement
 * flat state (no sub-states or parent state) structure.
 *
 * <p>Regardless of structure, state must have a name (similar to java enums name).
 */
public interface State {

  /**
   * Similar to java's enum.name() method -- implementation must return the name of the state.
   *
   * @return The name of the state.
   */
  String name();
}
