// Stand-in for gomobile's go.Seq (the Go runtime's bridge), which this app only hands its context.
package go

object Seq {
    private var context: Any? = null

    fun setContext(value: Any?) {
        context = value
    }
}
