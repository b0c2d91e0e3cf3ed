package magic

internal open class StringsPartFive : StringsPartBase()
