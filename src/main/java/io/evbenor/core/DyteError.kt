package io.evbenor.core

/**
 * DyteError provides error information regarding a specific error.
 *
 * An error has the following properties:
 *
 * message - A detailed error message
 * code - Numerical error code
 * userInfo - A map that may contain additional information about the error
 */
class DyteError(val code: Int, val message: String, val userInfo: Map<String, Any>? = null) {

    /**
     * The caller's message always replaces any description, and userInfo stays null, as in every
     * secondary constructor here. Extra data such as KEY_SECONDS_UNTIL_RESET can be attached only
     * through the primary constructor.
     */
    constructor(errorCode: SocketErrorCode, errorMessage: String): this(errorCode.code, errorMessage)

    /**
     * Creates a [DyteError]
     * @param errorCode The error code
     */
    constructor(errorCode: PresetEditorErrorCodes): this(errorCode.code, errorCode.description)

    /**
     * Creates a [DyteError]
     * @param errorCode The error code
     * @param message A more contextual error message
     */
    constructor(errorCode: PresetEditorErrorCodes, message: String): this(errorCode.code, message)

    /**
     * Creates a [DyteError]
     * @param errorCode The error code
     */
    constructor(errorCode: HostControlErrorCodes): this(errorCode.code, errorCode.description)


    /**
     * Creates a [DyteError]
     * @param errorCode The error code
     * @param message A more contextual error message
     */
    constructor(errorCode: HostControlErrorCodes, message: String): this(errorCode.code, message)

    /**
     * Creates a [DyteError]
     * @param errorCode The error code
     */
    constructor(errorCode: MeetingErrorCodes): this(errorCode.code, errorCode.description)

    /**
     * Creates a [DyteError]
     * @param errorCode The error code
     * @param message A more contextual error message
     */
    constructor(errorCode: SelfErrorCodes, message: String? = null): this(errorCode.code, message ?: errorCode.description)

    /**
     * Creates a [DyteError]
     * @param errorCode The error code
     * @param message A more contextual error message
     */
    constructor(errorCode: ChatErrorCodes, message: String? = null): this(errorCode.code, message ?: errorCode.description)
}
