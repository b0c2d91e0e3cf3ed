/*
 * A Serializable function base that stores an arity; toString delegates to Reflection.
 */
package magic

import java.io.Serializable

abstract class LambdaBase<out R>(private val arity: Int) : Serializable, FunctionBase<R> {
    override fun toString(): String = Reflection.renderLambdaToString(this)
}
