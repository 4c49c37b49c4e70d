/*
 * Lazily yields a chain of values: the first comes from source.getInitialValue, each later one from
 * source.getNextValue applied to the previous, stopping at the first null.
 */
package app.sequence

import java.util.NoSuchElementException

internal class GeneratorIterator(private val source: GeneratorSequence) : Iterator<Any> {
  /**
   * -2 means nothing computed yet, -1 means the last item was consumed, 0 means exhausted and 1
   * means nextItem is ready.
   */
  private var state = -2
  private var nextItem: Any? = null

  private fun computeNext() {
    nextItem =
        if (state == -2) {
          source.getInitialValue()
        } else {
          val stepFn = source.getNextValue
          val prev = nextItem!!
          stepFn(prev)
        }
    state = if (nextItem == null) 0 else 1
  }

  override fun hasNext(): Boolean {
    if (state < 0) {
      computeNext()
    }
    return state == 1
  }

  override fun next(): Any {
    if (state < 0) {
      computeNext()
    }
    if (state == 0) {
      throw NoSuchElementException()
    }
    val result = nextItem!!
    state = -1
    return result
  }
}
