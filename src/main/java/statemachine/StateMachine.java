package statemachine;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** State machine implementation that supports event-based transitions. */
public class StateMachine {

  private static final String TAG = "HVTStateMachine";

  public State state;

  /**
   * Keys are the state name followed by the event name with no separator. For example, "IDLE" plus
   * "start" gives "IDLEstart".
   */
  public HashMap<String, TransitionEntry> transitions = new HashMap<>();
  public List<Flow> flows = new ArrayList<>();
  public boolean processing = false;

  public StateMachine(State initialState) {
    Log.d(TAG, "New StateMachine initialized with State " + initialState);
    this.state = initialState;
  }

  /**
   * A method that adds state transition to this state machine under a given event that triggers this state transition.
   *
   * @param fromState The source state of the state machine before transition.
   * @param event the event triggers this transition.
   * @param toState the state the state machine need to transition to under the event.
   * @param transition Optional transition logic for this transition. if null is specified this transition has no logic.
   */
  public <T> void addTransition(
      State fromState, Event<T> event, State toState, Transition<T> transition) {
    // Registering the same state and event again replaces the earlier entry.
    transitions.put(
        fromState.name() + event.getName(), new TransitionEntry<T>(transition, toState));
  }

  public <T> void addTransitions(
      State[] fromStates, Event<T> event, State toState,
      Transition<T> transitions) {
    for (State from: fromStates) {
      addTransition(from, event, toState, transitions);
    }
  }

  public State getState() {
    return state;
  }

  /**
   * Processes an event under the current state by applying the registered transition, if any.
   * A State machine only executes events one at a time.
   */
  public final <T> void processEvent(Event<T> event, T data) {
    // A transition callback that calls processEvent, directly or through handleEvent, reaches this
    // throw.
    if (this.processing) {
      throw new RuntimeException("Illegal recursion");
    }

    TransitionEntry transitionEntry = transitions.get(this.state.name() + event.getName());
    // Unmatched events are logged and ignored. processing has not been set yet, so nothing needs
    // resetting.
    if (transitionEntry == null) {
      Log.w(
          TAG, "Event " + event + " can't be processed under state " + this.state
      );
      return;
    }
    this.processing = true;

    try {
      State fromState = this.state;
      if (transitionEntry.transition != null) {
        // The callback may return a state other than the registered target, and that state is used.
        State newState = transitionEntry.transition.transition(fromState, transitionEntry.target, data);
        if (newState != null) {
          Log.d(
              TAG,
              "State " + fromState + " transitioned to " + newState + " on event " + event
          );
          // State is assigned before onTransitioned, so the callback sees the new state through
          // getState().
          state = newState;
          transitionEntry.transition.onTransitioned(fromState, newState, data);
        } else {
          if (transitionEntry.target != null) {
            Log.d(
                TAG,
                "State " + fromState + " failed to transition to " + transitionEntry.target +
                    " on event " + event
            );
          } else {
            Log.d(
                TAG,
                "State " + fromState + " failed to transition to a new state on event " + event
            );
          }
          // State stays unchanged on failure.
          transitionEntry.transition.onFailed(fromState, transitionEntry.target, data);
        }
      } else {
        Log.d(TAG, "State " + fromState + " transitioned to " + transitionEntry.target + " on event " + event);
        // With no transition logic, the machine moves straight to the registered target.
        state = transitionEntry.target;
        //Just transition by default
      }
    } finally {
      // Cleared even when a callback throws, so the machine takes later events.
      this.processing = false;
    }
  }

  public void addFlow(Flow flow) {
    List<String> eventKeyList = flow.getEventKeys();

    for (String key: eventKeyList) {
      if (!transitions.containsKey(key)) {
        Log.w(TAG, "No state transition exists for the state-event combination " + key + " of flow " + flow);
      }
    }

    Log.d(TAG, "Flow " + flow + " added");
    flows.add(flow);
    // Only the first queued flow starts processing here. Later flows wait until earlier ones are
    // removed, and handleEvent resumes them.
    if (flows.size() == 1) {
      processFlows();
    }
  }

  public final void processFlows() {
    State cachedStateBeforeTrigger = null;
    Flow cachedFlow = null;
    // Each pass drops a flow whose final state is reached, or fires its trigger for the current
    // state. It stops when no trigger matches.
    while(flows.size() != 0) {
      Flow flow = flows.get(0);
      if (flow.isFinalState(this.state)) {
        Log.d(TAG, "Flow " + flow + " is removed because the current state " + this.state + " is a final state.");
        flows.remove(0);
        continue;
      }
      Flow.Trigger trigger = flow.getTrigger(this.state);
      if (trigger == null) {
        //wait at the current state
        break;
      }

      State currentState = this.state;
      // The same flow about to fire again from the same state (identity compare) means the last
      // event did not move the machine, so processing stops instead of looping forever.
      if (cachedStateBeforeTrigger == currentState && cachedFlow == flow) {
        Log.w(
            TAG, "Flow " + flow + " triggered event "
                + trigger.event + " under state " + this.state +
                "that failed to change the state and wants to trigger it again. Will stop processing " +
                "the flow to avoid deadlock."
        );
        break;
      }
      cachedStateBeforeTrigger = currentState;
      cachedFlow = flow;

      Log.d(TAG, "Flow " + flow + " triggered event " + trigger.event + " under state " + this.state);

      processEvent(trigger.event, trigger.data);

      if (trigger.isFinal) {
        Log.d(TAG, "Flow " + flow + " is removed because the final event " + trigger.event + " was processed.");
        flows.remove(0);
      }
    }
  }

  /**
   * Sends the event with null data.
   */
  public void handle(Event event) {
    handleEvent(event, null);
  }

  public <T> void handleEvent(Event<T> event, T data) {
    // The event runs first, so queued flows resume from the state it produced.
    processEvent(event, data);
    processFlows();
  }

  /**
   * Sets next state without executing any transition.
   *
   * @param state The next state to set to.
   */
  public void setState(State state) {
    // No transition callbacks run and queued flows are not resumed.
    this.state = state;
  }

  public static class TransitionEntry<T> {

    public Transition<T> transition;
    public State target;

    public TransitionEntry(Transition<T>  transition, State target) {
      this.transition = transition;
      this.target = target;
    }
  }
}
