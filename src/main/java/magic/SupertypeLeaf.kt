/*
 * Empty open class at the bottom, below SupertypeMiddle.
 */
package magic

open class SupertypeLeaf : SupertypeMiddle() {
}
