/*
 * Converts H.264 profile-level-id strings of six hex digits to a ProfileLevelId holding one
 * profile and one level constant, converts them back, and chooses the value to put in an SDP
 * answer. Parameter maps come either as plain strings or as JsonPrimitive values. Each operation
 * has a variant for each form, and some variants take local strings with remote JSON. A map goes
 * through parseSdp*ProfileLevelId, which uses defaultProfileLevelId when the key is missing, and
 * then into parseProfileLevelId, which splits the number into three bytes, picks the level and
 * looks up the profile in profilePatterns. Answer generation requires equal profiles, caps the
 * level with minLevel unless both sides allow asymmetry, and formats the result with
 * profileLevelIdtoString.
 */
package io.evbenor.media.utils

import io.evbenor.media.utils.sdp.toIntIfInt
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lookup table for parseProfileLevelId, matched by profile_idc and by BitPattern.isMatch on the
 * profile_iop byte, where the first entry that matches wins. Within each profile_idc the iop
 * patterns shown differ in at least one fixed bit, so a byte matches at most one entry per idc. An
 * idc/iop pair with no entry makes parsing fail.
 */
val profilePatterns = listOf(
    ProfilePattern(
        profile_idc = 0x42,
        profile_iop = BitPattern("x1xx0000"),
        profile = H264Utils.profileConstrainedBaseline
    ),
    ProfilePattern(
        profile_idc = 0x4d,
        profile_iop = BitPattern("1xxx0000"),
        profile = H264Utils.profileConstrainedBaseline
    ),
    ProfilePattern(
        profile_idc = 0x58,
        profile_iop = BitPattern("11xx0000"),
        profile = H264Utils.profileConstrainedBaseline
    ),
    ProfilePattern(
        profile_idc = 0x42,
        profile_iop = BitPattern("x0xx0000"),
        profile = H264Utils.profileBaseline
    ),
    ProfilePattern(
        profile_idc = 0x58,
        profile_iop = BitPattern("10xx0000"),
        profile = H264Utils.profileBaseline
    ),
    ProfilePattern(
        profile_idc = 0x4d,
        profile_iop = BitPattern("0x0x0000"),
        profile = H264Utils.profileMain
    ),
    ProfilePattern(
        profile_idc = 0x64,
        profile_iop = BitPattern("00000000"),
        profile = H264Utils.profileHigh
    ),
    ProfilePattern(
        profile_idc = 0x64,
        profile_iop = BitPattern("00001100"),
        profile = H264Utils.profileConstrainedHigh
    )
)

/**
 * Holds only companion members, so every call goes through H264Utils.Companion and no instance
 * state exists.
 */
class H264Utils {
    companion object {
        /**
         * Bit of the profile_iop byte that parseProfileLevelId tests only when level_idc is 11, to
         * tell level 1b apart from level 1.1.
         */
        val constraintSet3Flag: Int = 0x10
        /**
         * Value 0 is not a level_idc that parseProfileLevelId accepts, because 0 falls into the
         * unrecognized branch. Level 1b appears in a string only as level_idc 11 with the
         * constraintSet3Flag bit set, and isLessLevel orders it between level1 and level1_1.
         */
        val level1_b: Int = 0
        /**
         * Each level equals its level_idc byte in decimal, for example 3.1 is 31, which
         * profileLevelIdtoString writes as hex "1f".
         */
        val level1: Int = 10
        val level1_1: Int = 11
        val level1_2: Int = 12
        val level1_3: Int = 13
        val level2: Int = 20
        val level2_1: Int = 21
        val level2_2: Int = 22
        val level3: Int = 30
        val level3_1: Int = 31
        val level3_2: Int = 32
        val level4: Int = 40
        val level4_1: Int = 41
        val level4_2: Int = 42
        val level5: Int = 50
        val level5_1: Int = 51
        val level5_2: Int = 52
        /**
         * These are plain identifiers compared for equality, not values taken from the string.
         * Their numeric order has no meaning in this code.
         */
        val profileConstrainedBaseline: Int = 1
        val profileBaseline: Int = 2
        val profileMain: Int = 3
        val profileConstrainedHigh: Int = 4
        val profileHigh: Int = 5

        // Builds a byte mask with a set bit for every one of the first 8 characters of str equal to c
        fun byteMaskString(c: String, str: String): Int {
            val bit7 = if (str[0].toString() == c) 1 else 0
            val bit6 = if (str[1].toString() == c) 1 else 0
            val bit5 = if (str[2].toString() == c) 1 else 0
            val bit4 = if (str[3].toString() == c) 1 else 0
            val bit3 = if (str[4].toString() == c) 1 else 0
            val bit2 = if (str[5].toString() == c) 1 else 0
            val bit1 = if (str[6].toString() == c) 1 else 0
            val bit0 = if (str[7].toString() == c) 1 else 0
            // Worked example: byteMaskString("1", "x1xx0000") sets only bit 6 and returns 0x40. A
            // str shorter than 8 characters throws an index exception, and a c longer than one
            // character never matches.
            return (bit7 shl 7) or (bit6 shl 6) or (bit5 shl 5) or (bit4 shl 4) or (bit3 shl 3) or (bit2 shl 2) or (bit1 shl 1) or bit0
        }

        /**
         * Used whenever the profile-level-id key is absent. It formats as "42e01f".
         */
        fun defaultProfileLevelId(): ProfileLevelId {
            return ProfileLevelId(profileConstrainedBaseline, level3_1)
        }

        /**
         * Returns null for a null string, a string of the wrong length, an all-zero value, an
         * unknown level_idc or an unknown profile.
         */
        fun parseProfileLevelId(str: String?): ProfileLevelId? {
            if (str == null || str.length != 6) return null
            // Six hex digits fit in an Int. A character that is not a hex digit makes toInt(16)
            // throw NumberFormatException instead of returning null.
            val profile_level_id_numeric: Int = str.toInt(16)
            if (profile_level_id_numeric == 0) return null
            // Worked example: "42e01f" gives 0x42e01f, so level_idc = 0x1f = 31, profile_iop =
            // 0xe0 and profile_idc = 0x42.
            val level_idc = profile_level_id_numeric and 0xFF
            val profile_iop = (profile_level_id_numeric shr 8) and 0xFF
            val profile_idc = (profile_level_id_numeric shr 16) and 0xFF

            val level: Int
            // "42f00b" has level_idc 11 and iop 0xf0, whose 0x10 bit is set, so it parses as
            // level1_b. "42e00b" lacks that bit and parses as level1_1.
            if (level_idc == level1_1) {
                level = if (profile_iop and constraintSet3Flag != 0) level1_b else level1_1
            } else {
                level = when (level_idc) {
                    level1 -> level1
                    level1_2 -> level1_2
                    level1_3 -> level1_3
                    level2 -> level2
                    level2_1 -> level2_1
                    level2_2 -> level2_2
                    level3 -> level3
                    level3_1 -> level3_1
                    level3_2 -> level3_2
                    level4 -> level4
                    level4_1 -> level4_1
                    level4_2 -> level4_2
                    level5 -> level5
                    level5_1 -> level5_1
                    level5_2 -> level5_2
                    else -> {
                        println("MEDIASOUP: H264Utils: parseProfileLevelId() | unrecognized level_idc:" + level_idc + "'")
                        return null
                    }
                }
            }
            // Pattern lookup happens after the level is chosen, so a bad level returns null before
            // the profile is checked.
            val foundProfile = profilePatterns.firstOrNull { pattern ->
                (profile_idc == pattern.profile_idc) && pattern.profile_iop.isMatch(profile_iop)
            }
            if(foundProfile != null) {
                return ProfileLevelId(foundProfile.profile, level)
            } else {
                println("MEDIASOUP: H264Utils: parseProfileLevelId() | unrecognized profile_idc/profile_iop combination")
                return null
            }
        }

        /**
         * A missing key gives null content, and null content passes neither comparison, so the
         * result is false.
         */
        fun isLevelAsymmetryAllowedJSON(params: Map<String, JsonPrimitive> = mapOf()): Boolean {
            val levelAsymmetryAllowed = params["level-asymmetry-allowed"]?.content
            return (levelAsymmetryAllowed.toIntIfInt() == 1 || levelAsymmetryAllowed == "1")
        }

        /**
         * Only the exact string "1" counts, so a missing key or a value such as "01" gives false.
         */
        fun isLevelAsymmetryAllowed(params: Map<String, String> = mapOf()): Boolean {
            return params["level-asymmetry-allowed"] == "1"
        }

        /**
         * A missing key yields the default Constrained Baseline 3.1. A key that is present but
         * invalid yields null, not the default.
         */
        fun parseSdpProfileLevelIdJSON(params: Map<String, JsonPrimitive> = mapOf()): ProfileLevelId? {
            val profileLevelId = params["profile-level-id"]?.content
            return if (profileLevelId == null) {
                defaultProfileLevelId()
            } else {
                parseProfileLevelId(profileLevelId.toString())
            }
        }

        fun parseSdpProfileLevelId(params: Map<String, String> = mapOf()): ProfileLevelId? {
            val profileLevelId = params["profile-level-id"]
            return if (profileLevelId == null) {
                defaultProfileLevelId()
            } else {
                parseProfileLevelId(profileLevelId.toString())
            }
        }

        /**
         * Compares profiles only and ignores levels. If both maps lack the key, both sides take
         * the default and the result is true. If either side fails to parse, the result is false.
         */
        fun isSameProfileJSON(params1: Map<String, JsonPrimitive>, params2: Map<String, JsonPrimitive>): Boolean {
            val profileLevelId1 = parseSdpProfileLevelIdJSON(params1)
            val profileLevelId2 = parseSdpProfileLevelIdJSON(params2)
            return profileLevelId1 != null && profileLevelId2 != null &&
                    profileLevelId1.profile == profileLevelId2.profile
        }

        fun isSameProfile(params1: Map<String, String>, params2: Map<String, String>): Boolean {
            val profileLevelId1 = parseSdpProfileLevelId(params1)
            val profileLevelId2 = parseSdpProfileLevelId(params2)
            return profileLevelId1 != null && profileLevelId2 != null &&
                    profileLevelId1.profile == profileLevelId2.profile
        }

        fun isSameProfileJSON2(params1: Map<String, String>, params2: Map<String, JsonPrimitive>): Boolean {
            val profileLevelId1 = parseSdpProfileLevelId(params1)
            val profileLevelId2 = parseSdpProfileLevelIdJSON(params2)
            return profileLevelId1 != null && profileLevelId2 != null &&
                    profileLevelId1.profile == profileLevelId2.profile
        }

        /**
         * Strict ordering that puts level1_b after level1 and before every other level. For
         * example, (1b, 10) gives false, (1b, 11) gives true, (10, 1b) gives true, and (11, 1b)
         * gives false.
         */
        fun isLessLevel(aLevel: Int, bLevel: Int): Boolean {
            if (aLevel == level1_b) return bLevel != level1 && bLevel != level1_b
            if (bLevel == level1_b) return aLevel == level1
            return aLevel < bLevel
        }

        /**
         * When the levels are equal, or aLevel is not lower, the result is bLevel. For example,
         * minLevel(1b, 10) returns 10.
         */
        fun minLevel(aLevel: Int, bLevel: Int): Int {
            return if (isLessLevel(aLevel, bLevel)) aLevel else bLevel
        }

        /**
         * Inverse of parseProfileLevelId for the profiles listed here. It returns null for a
         * profile it does not know, or for level 1b with either High profile.
         */
        fun profileLevelIdtoString(profile_level_id: ProfileLevelId): String? {
            // Level 1b is written as level_idc 0b with the 0x10 bit set in the iop byte, so each
            // allowed profile has a fixed string.
            if (profile_level_id.level == level1_b) {
                if (profile_level_id.profile == profileConstrainedBaseline) return "42f00b"
                else if (profile_level_id.profile == profileBaseline) return "42100b"
                else if (profile_level_id.profile == profileMain) return "4d100b"
                else {
                    println("MEDIASOUP: H264Utils: profileLevelidToString() | Level 1_b not is allowed for profile:" + profile_level_id.profile)
                    return null
                }
            }

            val profileString =
                if (profile_level_id.profile == profileConstrainedBaseline) "42e0"
                else if (profile_level_id.profile == profileBaseline) "4200"
                else if (profile_level_id.profile == profileMain) "4d00"
                else if (profile_level_id.profile == profileConstrainedHigh) "640c"
                else if (profile_level_id.profile == profileHigh) "6400"
                else {
                    println("MEDIASOUP: H264Utils: profileLevelIdToString() | unrecognized profile:" + profile_level_id.profile)
                    return null
                }
            // Pads to two hex digits. For example, level 10 becomes "a", then "0a", and Baseline
            // level 1 gives "42000a".
            var levelStr: String = profile_level_id.level.toString(16)
            if (levelStr.length == 1) levelStr = "0$levelStr"
            return "$profileString$levelStr"
        }

        /**
         * Returns null only when neither map has profile-level-id. If only one map has it, the
         * other side takes the default. It throws when a side fails to parse or when the profiles
         * differ. Worked example: local "42e01f" with remote "42e00a" and no asymmetry gives
         * min(31, 10) = 10, so the result is "42e00a". With asymmetry allowed on both sides, the
         * local 31 is kept and the result is "42e01f".
         */
        @Throws(Exception::class)
        fun generateProfileLevelIdForAnswerJSON(local_supported_params: Map<String, JsonPrimitive> = mapOf(),
            remote_offered_params:  Map<String, JsonPrimitive> = mapOf(),
        ):String? {
            // Tests only whether the key is present, so the check ignores any value that the later
            // parse would reject.
            val fallbackProfileLevel = local_supported_params["profile-level-id"] == null &&
                    remote_offered_params["profile-level-id"] == null
            if(fallbackProfileLevel)
            {
                println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | no profile-level-id in local and remote params")
                return null
            }
            val local_profile_level_id  = parseSdpProfileLevelIdJSON(local_supported_params);
            val remote_profile_level_id = parseSdpProfileLevelIdJSON(remote_offered_params);
            if(local_profile_level_id == null)
                throw Exception("invalid local_profile_level_id")
            if(remote_profile_level_id == null)
                throw Exception("invalid remote_profile_level_id")

            if(local_profile_level_id!!.profile != remote_profile_level_id!!.profile)
                throw Exception("H264 Profile mismatch")

            // Asymmetry needs "1" on both sides. Otherwise the answer's level is the lower of the
            // two.
            val allow_level_asymmetry = isLevelAsymmetryAllowedJSON(local_supported_params) &&
                    isLevelAsymmetryAllowedJSON(remote_offered_params)
            // Starts from the local level, so when asymmetry is allowed the remote level is
            // ignored.
            var level: Int = local_profile_level_id!!.level
            if(!allow_level_asymmetry)
                level = minLevel(level,remote_profile_level_id!!.level)
            println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | result: [profile:" + local_profile_level_id.profile + ", level:"+ level );
            return profileLevelIdtoString(ProfileLevelId(local_profile_level_id!!.profile, level));
        }

        /**
         * Plain-string version of generateProfileLevelIdForAnswerJSON with the same null,
         * exception and level rules. The asymmetry flag must be exactly "1" on both sides.
         */
        @Throws(Exception::class)
        fun generateProfileLevelIdForAnswer(local_supported_params: Map<String, String> = mapOf(),
                                                         remote_offered_params:  Map<String, String> = mapOf(),
        ):String? {
            val fallbackProfileLevel = local_supported_params["profile-level-id"] == null &&
                    remote_offered_params["profile-level-id"] == null
            if(fallbackProfileLevel)
            {
                println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | no profile-level-id in local and remote params")
                return null
            }
            val local_profile_level_id  = parseSdpProfileLevelId(local_supported_params);
            val remote_profile_level_id = parseSdpProfileLevelId(remote_offered_params);
            if(local_profile_level_id == null)
                throw Exception("invalid local_profile_level_id")
            if(remote_profile_level_id == null)
                throw Exception("invalid remote_profile_level_id")

            if(local_profile_level_id!!.profile != remote_profile_level_id!!.profile)
                throw Exception("H264 Profile mismatch")

            val allow_level_asymmetry = isLevelAsymmetryAllowed(local_supported_params) &&
                    isLevelAsymmetryAllowed(remote_offered_params)
            var level: Int = local_profile_level_id!!.level
            if(!allow_level_asymmetry)
                level = minLevel(level,remote_profile_level_id!!.level)
            println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | result: [profile:" + local_profile_level_id.profile + ", level:"+ level );
            return profileLevelIdtoString(ProfileLevelId(local_profile_level_id!!.profile, level));
        }

        /**
         * Mixed version that reads local params as strings and remote params as JsonPrimitive.
         * Otherwise it follows the same steps and outcomes as the other two answer generators.
         */
        @Throws(Exception::class)
        fun generateProfileLevelIdForAnswerJSON2(local_supported_params: Map<String, String> = mapOf(),
                                                        remote_offered_params:  Map<String, JsonPrimitive> = mapOf(),
        ):String? {
            val fallbackProfileLevel = local_supported_params["profile-level-id"] == null &&
                    remote_offered_params["profile-level-id"] == null
            if(fallbackProfileLevel)
            {
                println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | no profile-level-id in local and remote params")
                return null
            }
            val local_profile_level_id  = parseSdpProfileLevelId(local_supported_params);
            val remote_profile_level_id = parseSdpProfileLevelIdJSON(remote_offered_params);
            if(local_profile_level_id == null)
                throw Exception("invalid local_profile_level_id")
            if(remote_profile_level_id == null)
                throw Exception("invalid remote_profile_level_id")

            if(local_profile_level_id!!.profile != remote_profile_level_id!!.profile)
                throw Exception("H264 Profile mismatch")

            val allow_level_asymmetry = isLevelAsymmetryAllowed(local_supported_params) &&
                    isLevelAsymmetryAllowedJSON(remote_offered_params)
            var level: Int = local_profile_level_id!!.level
            if(!allow_level_asymmetry)
                level = minLevel(level,remote_profile_level_id!!.level)
            println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | result: [profile:" + local_profile_level_id.profile + ", level:"+ level );
            return profileLevelIdtoString(ProfileLevelId(local_profile_level_id!!.profile, level));
        }
    }
}
