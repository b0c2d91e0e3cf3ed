/*
 * Declares a HashMap subclass that adds no members of its own.
 */
package magic

internal class SuperAccessHashMap<K, V> : HashMap<K, V>()
