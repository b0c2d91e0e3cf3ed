package magic

/**
 * Marker interface for function objects.
 */
interface FunctionBase<out R>
