package statemachine;

/**
 * Default adapter for transition interface to allow implementing only relevant method.
 */
public abstract class TransitionAdapter<T> implements Transition<T> {

  /**
   * By default it accepts the registered target state. Subclasses still have to implement
   * onTransitioned.
   */
  @Override
  public State transition(State fromState, State toState, T data) {
    return toState;
  }

  @Override
  public void onFailed(State state, State toState, T data) {
    // do nothing.
  }
}
