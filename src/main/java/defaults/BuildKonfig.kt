package defaults

/**
 * In the original build the BuildKonfig plugin generates this object. Here it is written by hand,
 * with the one field the SDK reads: a release build, so ApiClient logs no HTTP traffic.
 */
object BuildKonfig {
    const val debuggable: Boolean = false
}
