/*
 * Holds a partial update to a preset's permissions as an immutable protobuf message and converts
 * it to and from the proto3 wire format. Every field is nullable, and null means the field was not
 * sent, so a receiver can tell an unchanged setting from one set to false. The companion ADAPTER
 * does all the wire work. Its size, both encode overloads and decode walk the same 23 tags, and
 * each nested permission group goes through its own adapter. Bytes under tags this class does not
 * know are kept in unknownFields: decode fills them, both encoders write them back, equals and
 * hashCode count them, and redact drops them.
 */
package socket.preset

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import okio.ByteString
import socket.room.RecorderType

/**
 * Each constructor parameter maps to one protobuf tag through its WireField annotation. The tag
 * numbers decide the wire layout, not parameter order or names, so renumbering a tag makes data
 * encoded earlier decode into the wrong field. A new field needs matching lines in equals,
 * hashCode, toString, copy and all five adapter methods. jsonName gives the camelCase key for
 * JSON, while the Kotlin property keeps its snake_case name.
 */
class PresetUpdates(
  @field:WireField(
    tag = 1,
    adapter = "socket.preset.PollsPermissionUpdate#ADAPTER",
  )
  val polls: PollsPermissionUpdate? = null,
  @field:WireField(
    tag = 2,
    adapter = "socket.preset.PluginsPermissionsUpdate#ADAPTER",
  )
  val plugins: PluginsPermissionsUpdate? = null,
  @field:WireField(
    tag = 3,
    adapter = "socket.preset.ChatPermissionUpdate#ADAPTER",
  )
  val chat: ChatPermissionUpdate? = null,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "acceptWaitingRequests",
  )
  val accept_waiting_requests: Boolean? = null,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canAcceptProductionRequests",
  )
  val can_accept_production_requests: Boolean? = null,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canEditDisplayName",
  )
  val can_edit_display_name: Boolean? = null,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canRecord",
  )
  val can_record: Boolean? = null,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canLivestream",
  )
  val can_livestream: Boolean? = null,
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canSpotlight",
  )
  val can_spotlight: Boolean? = null,
  @field:WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "disableParticipantAudio",
  )
  val disable_participant_audio: Boolean? = null,
  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "disableParticipantScreensharing",
  )
  val disable_participant_screensharing: Boolean? = null,
  @field:WireField(
    tag = 12,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "disableParticipantVideo",
  )
  val disable_participant_video: Boolean? = null,
  @field:WireField(
    tag = 13,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "kickParticipant",
  )
  val kick_participant: Boolean? = null,
  @field:WireField(
    tag = 14,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "pinParticipant",
  )
  val pin_participant: Boolean? = null,
  @field:WireField(
    tag = 15,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "transcriptionEnabled",
  )
  val transcription_enabled: Boolean? = null,
  @field:WireField(
    tag = 16,
    adapter = "socket.preset.WaitingRoomType#ADAPTER",
    jsonName = "waitingRoomType",
  )
  val waiting_room_type: WaitingRoomType? = null,
  @field:WireField(
    tag = 17,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "isRecorder",
  )
  val is_recorder: Boolean? = null,
  @field:WireField(
    tag = 18,
    adapter = "socket.room.RecorderType#ADAPTER",
    jsonName = "recorderType",
  )
  val recorder_type: RecorderType? = null,
  @field:WireField(
    tag = 19,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "hiddenParticipant",
  )
  val hidden_participant: Boolean? = null,
  @field:WireField(
    tag = 20,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "showParticipantList",
  )
  val show_participant_list: Boolean? = null,
  @field:WireField(
    tag = 21,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "canChangeParticipantPermissions",
  )
  val can_change_participant_permissions: Boolean? = null,
  @field:WireField(
    tag = 22,
    adapter = "socket.preset.ConnectedMeetingPermissionUpdate#ADAPTER",
    jsonName = "connectedMeetings",
  )
  val connected_meetings: ConnectedMeetingPermissionUpdate? = null,
  @field:WireField(
    tag = 23,
    adapter = "socket.preset.MediaPermissionUpdate#ADAPTER",
  )
  val media: MediaPermissionUpdate? = null,
  unknownFields: okio.ByteString = okio.ByteString.EMPTY,
) : Message<PresetUpdates, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  // Builders are not available: the annotation hides this method from Kotlin callers, and a Java
  // caller that reaches it gets an AssertionError. Instances are made through the constructor or
  // through copy.
  override fun newBuilder(): Nothing {
    throw AssertionError("Builders are deprecated and only available in a javaInterop build; " +
        "see https://square.github.io/wire/wire_compiler/#kotlin")
  }

  // Compares field by field and also compares unknownFields. Two updates with identical known
  // fields but different unrecognised bytes are therefore not equal. Nested messages and enums
  // compare through their own equals.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PresetUpdates) return false
    // Unknown bytes are checked first, and a mismatch there ends the comparison before any named
    // field is looked at.
    if (unknownFields != other.unknownFields) return false
    if (polls != other.polls) return false
    if (plugins != other.plugins) return false
    if (chat != other.chat) return false
    if (accept_waiting_requests != other.accept_waiting_requests) return false
    if (can_accept_production_requests != other.can_accept_production_requests) return false
    if (can_edit_display_name != other.can_edit_display_name) return false
    if (can_record != other.can_record) return false
    if (can_livestream != other.can_livestream) return false
    if (can_spotlight != other.can_spotlight) return false
    if (disable_participant_audio != other.disable_participant_audio) return false
    if (disable_participant_screensharing != other.disable_participant_screensharing) return false
    if (disable_participant_video != other.disable_participant_video) return false
    if (kick_participant != other.kick_participant) return false
    if (pin_participant != other.pin_participant) return false
    if (transcription_enabled != other.transcription_enabled) return false
    if (waiting_room_type != other.waiting_room_type) return false
    if (is_recorder != other.is_recorder) return false
    if (recorder_type != other.recorder_type) return false
    if (hidden_participant != other.hidden_participant) return false
    if (show_participant_list != other.show_participant_list) return false
    if (can_change_participant_permissions != other.can_change_participant_permissions) return false
    if (connected_meetings != other.connected_meetings) return false
    if (media != other.media) return false
    return true
  }

  // Computes the hash once and keeps it in the inherited hashCode field, where 0 marks a value not
  // yet computed. A message whose real hash is 0 is recomputed on every call, and it still gets
  // the same number because every property is a val.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies the running value by 37 and adds the next field's hash, using 0 for
      // null. For example, a running value r followed by can_record = true (Boolean hash 1231)
      // gives r * 37 + 1231. Int arithmetic wraps on overflow without error, and the order of
      // these lines is part of the result, so reordering them changes every hash.
      result = result * 37 + (polls?.hashCode() ?: 0)
      result = result * 37 + (plugins?.hashCode() ?: 0)
      result = result * 37 + (chat?.hashCode() ?: 0)
      result = result * 37 + (accept_waiting_requests?.hashCode() ?: 0)
      result = result * 37 + (can_accept_production_requests?.hashCode() ?: 0)
      result = result * 37 + (can_edit_display_name?.hashCode() ?: 0)
      result = result * 37 + (can_record?.hashCode() ?: 0)
      result = result * 37 + (can_livestream?.hashCode() ?: 0)
      result = result * 37 + (can_spotlight?.hashCode() ?: 0)
      result = result * 37 + (disable_participant_audio?.hashCode() ?: 0)
      result = result * 37 + (disable_participant_screensharing?.hashCode() ?: 0)
      result = result * 37 + (disable_participant_video?.hashCode() ?: 0)
      result = result * 37 + (kick_participant?.hashCode() ?: 0)
      result = result * 37 + (pin_participant?.hashCode() ?: 0)
      result = result * 37 + (transcription_enabled?.hashCode() ?: 0)
      result = result * 37 + (waiting_room_type?.hashCode() ?: 0)
      result = result * 37 + (is_recorder?.hashCode() ?: 0)
      result = result * 37 + (recorder_type?.hashCode() ?: 0)
      result = result * 37 + (hidden_participant?.hashCode() ?: 0)
      result = result * 37 + (show_participant_list?.hashCode() ?: 0)
      result = result * 37 + (can_change_participant_permissions?.hashCode() ?: 0)
      result = result * 37 + (connected_meetings?.hashCode() ?: 0)
      result = result * 37 + (media?.hashCode() ?: 0)
      // Stores the result so later calls return it without running the chain above again.
      hashCode = result
    }
    return result
  }

  // Lists only the fields that are set, in tag order, and leaves out unknownFields. With every
  // field null the output is PresetUpdates{}.
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (polls != null) result += """polls=$polls"""
    if (plugins != null) result += """plugins=$plugins"""
    if (chat != null) result += """chat=$chat"""
    if (accept_waiting_requests != null) result +=
        """accept_waiting_requests=$accept_waiting_requests"""
    if (can_accept_production_requests != null) result +=
        """can_accept_production_requests=$can_accept_production_requests"""
    if (can_edit_display_name != null) result +=
        """can_edit_display_name=$can_edit_display_name"""
    if (can_record != null) result += """can_record=$can_record"""
    if (can_livestream != null) result += """can_livestream=$can_livestream"""
    if (can_spotlight != null) result += """can_spotlight=$can_spotlight"""
    if (disable_participant_audio != null) result +=
        """disable_participant_audio=$disable_participant_audio"""
    if (disable_participant_screensharing != null) result +=
        """disable_participant_screensharing=$disable_participant_screensharing"""
    if (disable_participant_video != null) result +=
        """disable_participant_video=$disable_participant_video"""
    if (kick_participant != null) result += """kick_participant=$kick_participant"""
    if (pin_participant != null) result += """pin_participant=$pin_participant"""
    if (transcription_enabled != null) result +=
        """transcription_enabled=$transcription_enabled"""
    if (waiting_room_type != null) result += """waiting_room_type=$waiting_room_type"""
    if (is_recorder != null) result += """is_recorder=$is_recorder"""
    if (recorder_type != null) result += """recorder_type=$recorder_type"""
    if (hidden_participant != null) result += """hidden_participant=$hidden_participant"""
    if (show_participant_list != null) result += """show_participant_list=$show_participant_list"""
    if (can_change_participant_permissions != null) result +=
        """can_change_participant_permissions=$can_change_participant_permissions"""
    if (connected_meetings != null) result += """connected_meetings=$connected_meetings"""
    if (media != null) result += """media=$media"""
    // If only can_record = true and kick_participant = false are set, this yields
    // PresetUpdates{can_record=true, kick_participant=false}.
    return result.joinToString(prefix = "PresetUpdates{", separator = ", ", postfix = "}")
  }

  // Returns a new instance with the named fields replaced and every other field, including
  // unknownFields, taken from this one. Each default is the current value rather than null, so
  // passing null explicitly clears a field, while leaving an argument out keeps it.
  fun copy(
    polls: PollsPermissionUpdate? = this.polls,
    plugins: PluginsPermissionsUpdate? = this.plugins,
    chat: ChatPermissionUpdate? = this.chat,
    accept_waiting_requests: Boolean? = this.accept_waiting_requests,
    can_accept_production_requests: Boolean? = this.can_accept_production_requests,
    can_edit_display_name: Boolean? = this.can_edit_display_name,
    can_record: Boolean? = this.can_record,
    can_livestream: Boolean? = this.can_livestream,
    can_spotlight: Boolean? = this.can_spotlight,
    disable_participant_audio: Boolean? = this.disable_participant_audio,
    disable_participant_screensharing: Boolean? = this.disable_participant_screensharing,
    disable_participant_video: Boolean? = this.disable_participant_video,
    kick_participant: Boolean? = this.kick_participant,
    pin_participant: Boolean? = this.pin_participant,
    transcription_enabled: Boolean? = this.transcription_enabled,
    waiting_room_type: WaitingRoomType? = this.waiting_room_type,
    is_recorder: Boolean? = this.is_recorder,
    recorder_type: RecorderType? = this.recorder_type,
    hidden_participant: Boolean? = this.hidden_participant,
    show_participant_list: Boolean? = this.show_participant_list,
    can_change_participant_permissions: Boolean? = this.can_change_participant_permissions,
    connected_meetings: ConnectedMeetingPermissionUpdate? = this.connected_meetings,
    media: MediaPermissionUpdate? = this.media,
    unknownFields: okio.ByteString = this.unknownFields,
  ): PresetUpdates = PresetUpdates(polls, plugins, chat, accept_waiting_requests,
      can_accept_production_requests, can_edit_display_name, can_record, can_livestream,
      can_spotlight, disable_participant_audio, disable_participant_screensharing,
      disable_participant_video, kick_participant, pin_participant, transcription_enabled,
      waiting_room_type, is_recorder, recorder_type, hidden_participant, show_participant_list,
      can_change_participant_permissions, connected_meetings, media, unknownFields)

  companion object {
    // One shared adapter handles sizing, encoding, decoding and redaction for this type. The
    // constructor passes LENGTH_DELIMITED because an embedded message is written as a
    // length-prefixed block. It also passes the type URL used when the message is packed into a
    // google.protobuf.Any, proto3 syntax, no identity value, and the path of the source .proto
    // file.
    val ADAPTER: ProtoAdapter<PresetUpdates> = object : ProtoAdapter<PresetUpdates>(
      FieldEncoding.LENGTH_DELIMITED, 
      PresetUpdates::class, 
      "type.googleapis.com/socket.preset.PresetUpdates", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      // Returns the exact number of bytes encode will write: the sum of every tagged field plus
      // the raw unknown bytes. A writer uses this count as the length prefix when the message is
      // nested, so it must stay in step with both encode overloads. encodedSizeWithTag adds 0 for
      // a null field, so an unset field costs nothing on the wire.
      override fun encodedSize(value: PresetUpdates): Int {
        // Unknown bytes count at their stored length because both encoders copy them out
        // unchanged.
        var size = value.unknownFields.size
        // A nested message costs its tag key, its length prefix and its own encodedSize; when the
        // field is null it adds 0 and the nested adapter does no work.
        size += PollsPermissionUpdate.ADAPTER.encodedSizeWithTag(1, value.polls)
        size += PluginsPermissionsUpdate.ADAPTER.encodedSizeWithTag(2, value.plugins)
        size += ChatPermissionUpdate.ADAPTER.encodedSizeWithTag(3, value.chat)
        // A Boolean that is set costs a key byte plus a value byte, even when it is false. For
        // example, can_record = false at tag 7 adds 2 bytes, while tags 16 to 23 need a two-byte
        // key, so a set value at tag 21 adds 3.
        size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.accept_waiting_requests)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.can_accept_production_requests)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.can_edit_display_name)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(7, value.can_record)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(8, value.can_livestream)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(9, value.can_spotlight)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(10, value.disable_participant_audio)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(11, value.disable_participant_screensharing)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(12, value.disable_participant_video)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(13, value.kick_participant)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(14, value.pin_participant)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(15, value.transcription_enabled)
        // An enum is sized as the varint of its number after the two-byte key for tag 16, so a
        // number from 0 to 127 adds 3 bytes in total.
        size += WaitingRoomType.ADAPTER.encodedSizeWithTag(16, value.waiting_room_type)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(17, value.is_recorder)
        size += RecorderType.ADAPTER.encodedSizeWithTag(18, value.recorder_type)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(19, value.hidden_participant)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(20, value.show_participant_list)
        size += ProtoAdapter.BOOL.encodedSizeWithTag(21,
            value.can_change_participant_permissions)
        size += ConnectedMeetingPermissionUpdate.ADAPTER.encodedSizeWithTag(22,
            value.connected_meetings)
        size += MediaPermissionUpdate.ADAPTER.encodedSizeWithTag(23, value.media)
        return size
      }

      // Writes fields front to back in ascending tag order and appends unknownFields at the end.
      // encodeWithTag skips null fields but writes a Boolean that is false, which keeps false
      // distinct from absent on the wire.
      override fun encode(writer: ProtoWriter, value: PresetUpdates) {
        PollsPermissionUpdate.ADAPTER.encodeWithTag(writer, 1, value.polls)
        PluginsPermissionsUpdate.ADAPTER.encodeWithTag(writer, 2, value.plugins)
        ChatPermissionUpdate.ADAPTER.encodeWithTag(writer, 3, value.chat)
        ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.accept_waiting_requests)
        ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.can_accept_production_requests)
        ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.can_edit_display_name)
        ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.can_record)
        ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.can_livestream)
        ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.can_spotlight)
        ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.disable_participant_audio)
        ProtoAdapter.BOOL.encodeWithTag(writer, 11, value.disable_participant_screensharing)
        ProtoAdapter.BOOL.encodeWithTag(writer, 12, value.disable_participant_video)
        ProtoAdapter.BOOL.encodeWithTag(writer, 13, value.kick_participant)
        ProtoAdapter.BOOL.encodeWithTag(writer, 14, value.pin_participant)
        ProtoAdapter.BOOL.encodeWithTag(writer, 15, value.transcription_enabled)
        WaitingRoomType.ADAPTER.encodeWithTag(writer, 16, value.waiting_room_type)
        ProtoAdapter.BOOL.encodeWithTag(writer, 17, value.is_recorder)
        RecorderType.ADAPTER.encodeWithTag(writer, 18, value.recorder_type)
        ProtoAdapter.BOOL.encodeWithTag(writer, 19, value.hidden_participant)
        ProtoAdapter.BOOL.encodeWithTag(writer, 20, value.show_participant_list)
        ProtoAdapter.BOOL.encodeWithTag(writer, 21, value.can_change_participant_permissions)
        ConnectedMeetingPermissionUpdate.ADAPTER.encodeWithTag(writer, 22, value.connected_meetings)
        MediaPermissionUpdate.ADAPTER.encodeWithTag(writer, 23, value.media)
        // Unknown bytes go out verbatim after the known fields, so fields from a newer schema
        // survive a decode and re-encode round trip.
        writer.writeBytes(value.unknownFields)
      }

      // This overload is for a writer that fills its buffer from the end backwards. The calls
      // therefore run in exactly the reverse order of the forward encode so the output bytes come
      // out the same. Writing backwards also lets each nested message write its length after its
      // body, without calling encodedSize first.
      override fun encode(writer: ReverseProtoWriter, value: PresetUpdates) {
        // Written first here so that these bytes end up last in the output, as in the forward
        // encode.
        writer.writeBytes(value.unknownFields)
        MediaPermissionUpdate.ADAPTER.encodeWithTag(writer, 23, value.media)
        ConnectedMeetingPermissionUpdate.ADAPTER.encodeWithTag(writer, 22, value.connected_meetings)
        ProtoAdapter.BOOL.encodeWithTag(writer, 21, value.can_change_participant_permissions)
        ProtoAdapter.BOOL.encodeWithTag(writer, 20, value.show_participant_list)
        ProtoAdapter.BOOL.encodeWithTag(writer, 19, value.hidden_participant)
        RecorderType.ADAPTER.encodeWithTag(writer, 18, value.recorder_type)
        ProtoAdapter.BOOL.encodeWithTag(writer, 17, value.is_recorder)
        WaitingRoomType.ADAPTER.encodeWithTag(writer, 16, value.waiting_room_type)
        ProtoAdapter.BOOL.encodeWithTag(writer, 15, value.transcription_enabled)
        ProtoAdapter.BOOL.encodeWithTag(writer, 14, value.pin_participant)
        ProtoAdapter.BOOL.encodeWithTag(writer, 13, value.kick_participant)
        ProtoAdapter.BOOL.encodeWithTag(writer, 12, value.disable_participant_video)
        ProtoAdapter.BOOL.encodeWithTag(writer, 11, value.disable_participant_screensharing)
        ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.disable_participant_audio)
        ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.can_spotlight)
        ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.can_livestream)
        ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.can_record)
        ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.can_edit_display_name)
        ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.can_accept_production_requests)
        ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.accept_waiting_requests)
        ChatPermissionUpdate.ADAPTER.encodeWithTag(writer, 3, value.chat)
        PluginsPermissionsUpdate.ADAPTER.encodeWithTag(writer, 2, value.plugins)
        PollsPermissionUpdate.ADAPTER.encodeWithTag(writer, 1, value.polls)
      }

      // Every field starts as null and only tags present in the input fill one in. An absent field
      // stays null, and decode never substitutes false or an enum's zero value.
      override fun decode(reader: ProtoReader): PresetUpdates {
        var polls: PollsPermissionUpdate? = null
        var plugins: PluginsPermissionsUpdate? = null
        var chat: ChatPermissionUpdate? = null
        var accept_waiting_requests: Boolean? = null
        var can_accept_production_requests: Boolean? = null
        var can_edit_display_name: Boolean? = null
        var can_record: Boolean? = null
        var can_livestream: Boolean? = null
        var can_spotlight: Boolean? = null
        var disable_participant_audio: Boolean? = null
        var disable_participant_screensharing: Boolean? = null
        var disable_participant_video: Boolean? = null
        var kick_participant: Boolean? = null
        var pin_participant: Boolean? = null
        var transcription_enabled: Boolean? = null
        var waiting_room_type: WaitingRoomType? = null
        var is_recorder: Boolean? = null
        var recorder_type: RecorderType? = null
        var hidden_participant: Boolean? = null
        var show_participant_list: Boolean? = null
        var can_change_participant_permissions: Boolean? = null
        var connected_meetings: ConnectedMeetingPermissionUpdate? = null
        var media: MediaPermissionUpdate? = null
        // forEachTag reads tags until the message ends and returns the bytes of every field passed
        // to readUnknownField or addUnknownField, which become unknownFields. When a tag appears
        // more than once, the later value replaces the earlier one for every field here, nested
        // messages included; nested messages are not merged.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A nested message is decoded in full by its own adapter before the loop moves on to
            // the next tag.
            1 -> polls = PollsPermissionUpdate.ADAPTER.decode(reader)
            2 -> plugins = PluginsPermissionsUpdate.ADAPTER.decode(reader)
            3 -> chat = ChatPermissionUpdate.ADAPTER.decode(reader)
            4 -> accept_waiting_requests = ProtoAdapter.BOOL.decode(reader)
            5 -> can_accept_production_requests = ProtoAdapter.BOOL.decode(reader)
            6 -> can_edit_display_name = ProtoAdapter.BOOL.decode(reader)
            7 -> can_record = ProtoAdapter.BOOL.decode(reader)
            8 -> can_livestream = ProtoAdapter.BOOL.decode(reader)
            9 -> can_spotlight = ProtoAdapter.BOOL.decode(reader)
            10 -> disable_participant_audio = ProtoAdapter.BOOL.decode(reader)
            11 -> disable_participant_screensharing = ProtoAdapter.BOOL.decode(reader)
            12 -> disable_participant_video = ProtoAdapter.BOOL.decode(reader)
            13 -> kick_participant = ProtoAdapter.BOOL.decode(reader)
            14 -> pin_participant = ProtoAdapter.BOOL.decode(reader)
            15 -> transcription_enabled = ProtoAdapter.BOOL.decode(reader)
            // An enum number that WaitingRoomType does not define makes decode throw instead of
            // returning a value. Catching the exception leaves the field null and lets the handler
            // below keep the raw number.
            16 -> try {
              waiting_room_type = WaitingRoomType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Stores the unrecognised number as a varint under the same tag so re-encoding
              // writes it back. For example, a waiting_room_type number this build does not define
              // leaves waiting_room_type null but keeps that number in unknownFields.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            17 -> is_recorder = ProtoAdapter.BOOL.decode(reader)
            // Same recovery as tag 16: an undefined RecorderType number leaves recorder_type null
            // and is kept in unknownFields under tag 18.
            18 -> try {
              recorder_type = RecorderType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            19 -> hidden_participant = ProtoAdapter.BOOL.decode(reader)
            20 -> show_participant_list = ProtoAdapter.BOOL.decode(reader)
            21 -> can_change_participant_permissions = ProtoAdapter.BOOL.decode(reader)
            // The connected-meeting group is replaced as a whole on each occurrence, like the
            // other nested groups.
            22 -> connected_meetings = ConnectedMeetingPermissionUpdate.ADAPTER.decode(reader)
            23 -> media = MediaPermissionUpdate.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Builds the message from whatever the loop collected, together with the unknown bytes
        // returned by forEachTag.
        return PresetUpdates(
          polls = polls,
          plugins = plugins,
          chat = chat,
          accept_waiting_requests = accept_waiting_requests,
          can_accept_production_requests = can_accept_production_requests,
          can_edit_display_name = can_edit_display_name,
          can_record = can_record,
          can_livestream = can_livestream,
          can_spotlight = can_spotlight,
          disable_participant_audio = disable_participant_audio,
          disable_participant_screensharing = disable_participant_screensharing,
          disable_participant_video = disable_participant_video,
          kick_participant = kick_participant,
          pin_participant = pin_participant,
          transcription_enabled = transcription_enabled,
          waiting_room_type = waiting_room_type,
          is_recorder = is_recorder,
          recorder_type = recorder_type,
          hidden_participant = hidden_participant,
          show_participant_list = show_participant_list,
          can_change_participant_permissions = can_change_participant_permissions,
          connected_meetings = connected_meetings,
          media = media,
          unknownFields = unknownFields
        )
      }

      // Returns a copy in which each nested message goes through its own adapter's redact, and
      // unknownFields is emptied. The Boolean and enum fields are copied unchanged. A null nested
      // field stays null because let runs only on a value that is present.
      override fun redact(value: PresetUpdates): PresetUpdates = value.copy(
        polls = value.polls?.let(PollsPermissionUpdate.ADAPTER::redact),
        plugins = value.plugins?.let(PluginsPermissionsUpdate.ADAPTER::redact),
        chat = value.chat?.let(ChatPermissionUpdate.ADAPTER::redact),
        connected_meetings = value.connected_meetings?.let(ConnectedMeetingPermissionUpdate.ADAPTER::redact),
        media = value.media?.let(MediaPermissionUpdate.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
