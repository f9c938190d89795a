package statemachine;

/**
 * State machine event. State machine handles event with the logic of transition under the event.
 * The type parameter is the type of the data passed along with the event.
 */
public class Event<T> {

  /**
   * The name alone identifies the event in transition and flow keys. Events with equal names are
   * interchangeable.
   */
  public String name;

  public Event(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public String toString() {
    return name;
  }
}
