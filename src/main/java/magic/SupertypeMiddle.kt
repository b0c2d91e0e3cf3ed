/*
 * Empty open class linking SupertypeBase to SupertypeLeaf.
 */
package magic

open class SupertypeMiddle : SupertypeBase() {
}
