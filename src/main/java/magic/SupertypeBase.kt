/*
 * Empty open root class of a three-level inheritance chain.
 */
package magic

open class SupertypeBase {
}
