/*
 * Maps each state to the one event a StateMachine should fire while this flow is active, and
 * records the states that end the flow. StateMachine.processFlows reads getTrigger and
 * isFinalState, and addFlow checks getEventKeys against the registered transitions.
 */
package statemachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Flow is a collection of state-event combinations that represent a state machine process.
 */
public class Flow {

  public String name;
  public HashMap<String, Trigger> triggers = new HashMap<>();
  public List<String> eventKeys = new ArrayList<>();
  public List<State> finalStates = new ArrayList<>();

  public Flow(String name) {
    this.name = name;
  }

  public Flow addFinalState(State finalState) {
    finalStates.add(finalState);
    return this;
  }

  /**
   * Triggers are keyed by state name alone, so a second trigger for the same state replaces the
   * first, while both keys remain in eventKeys.
   */
  public <T> Flow addTrigger(State key, Event<T> event, T data, boolean isFinal) {
    triggers.put(key.name(), new Trigger<T>(event, data, isFinal));
    // Uses the same state-name-plus-event-name key that StateMachine uses for transitions.
    eventKeys.add(key.name() + event.getName());
    return this;
  }

  public <T> Trigger<T> getTrigger(State key) {
    return triggers.get(key.name());
  }

  public List<String> getEventKeys() {
    return eventKeys;
  }

  public boolean isFinalState(State state) {
    return finalStates.contains(state);
  }

  @Override
  public String toString() {
    return name;
  }

  public static class Trigger<T> {

    public Event<T> event;
    public T data;
    public boolean isFinal;

    public Trigger(Event<T> event, T data, boolean isFinal) {
      this.event = event;
      this.data = data;
      this.isFinal = isFinal;
    }
  }
}
