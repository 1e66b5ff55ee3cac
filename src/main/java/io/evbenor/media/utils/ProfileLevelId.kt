package io.evbenor.media.utils

data class ProfileLevelId(val profile: Int, val level: Int)

/** An 8-character pattern of '0', '1' and 'x' (any) that a profile_iop byte is matched against. */
class BitPattern(str: String) {
    private val mask = H264Utils.byteMaskString("x", str).inv() and 0xFF
    private val maskedValue = H264Utils.byteMaskString("1", str)

    fun isMatch(value: Int): Boolean = maskedValue == (value and mask)
}

data class ProfilePattern(val profile_idc: Int, val profile_iop: BitPattern, val profile: Int)
