package statemachine;

/** Logic of state transition to be executed upon state machine's transition between states. */
public interface Transition<T> {

  /**
   * The logic of state machine state transition between states.
   *
   * @param fromState The source state of the state machine before transition.
   * @param toState The target state registered for the transition.
   * @param data Optional data object accompanying the event.
   * @return The new state to transition to or null to signify a failure.
   */
  State transition(State fromState, State toState, T data);

  /**
   * Logic to execute after state machine transitions to a different state.
   *
   * @param fromState The source state of the state machine.
   * @param toState The new state of the state machine.
   * @param data Optional data object accompanying the event.
   */
  void onTransitioned(State fromState, State toState, T data);

  /**
   * Logic to execute if the transition returns null and the state machine keeps its state.
   *
   * @param fromState The source state of the state machine.
   * @param toState The target state registered for the transition.
   * @param data Optional data object accompanying the event.
   */
  void onFailed(State fromState, State toState, T data);
}
