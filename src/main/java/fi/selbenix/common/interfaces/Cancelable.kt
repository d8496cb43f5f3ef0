package fi.selbenix.common.interfaces

interface Cancelable {
    fun cancel()
}
