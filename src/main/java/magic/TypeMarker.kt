/*
 * A generic interface with type parameter T and no members or methods.
 */
package magic

interface TypeMarker<T>
