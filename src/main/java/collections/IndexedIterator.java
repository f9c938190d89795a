package collections;

import com.google.android.gms.internal.common.zzak;
import com.google.android.gms.internal.common.zzs;

import java.util.NoSuchElementException;

import org.jspecify.nullness.NullMarked;

/**
 * A list iterator over a fixed number of elements that are read by index.
 *
 * <p>Subclasses provide the element lookup through {@link #get(int)}.
 */
@NullMarked
public abstract class IndexedIterator extends zzak {

  /**
   * The index next() would return, kept within [0, size].
   */
  public final int size;
  public int position;

  /**
   * Constructs an iterator with the indicated size and position.
   *
   * @param size The number of elements.
   * @param position The initial position in [0, size].
   */
  public IndexedIterator(int size, int position) {
    // position may equal size, which starts the iterator at the end where only previous() yields
    // elements.
    zzs.b(position, size, "index");
    this.size = size;
    this.position = position;
  }

  /**
   * Returns the element with the specified index.
   *
   * @param index The index, 0 &lt;= index &lt; {@code size}
   * @return The element at that index.
   */
  public abstract Object get(int index);

  @Override
  public final boolean hasNext() {
    return position < size;
  }

  @Override
  public final boolean hasPrevious() {
    return position > 0;
  }

  @Override
  public final Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    // Returns the element at position, then advances.
    return get(position++);
  }

  @Override
  public final int nextIndex() {
    return position;
  }

  @Override
  public final Object previous() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    // Steps back first, so next() followed by previous() returns the same element.
    return get(--position);
  }

  @Override
  public final int previousIndex() {
    // -1 at the start.
    return position - 1;
  }
}
