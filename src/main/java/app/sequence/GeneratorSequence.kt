/*
 * Sequence of a first value and the values that getNextValue derives from each previous one, up to
 * the first null; GeneratorIterator walks it.
 */
package app.sequence

class GeneratorSequence(internal val getInitialValue: () -> Any?, internal val getNextValue: (Any) -> Any?) : Sequence<Any> {
  override fun iterator(): Iterator<Any> = GeneratorIterator(this)
}
