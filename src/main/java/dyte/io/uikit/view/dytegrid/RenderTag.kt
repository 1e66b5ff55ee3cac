/*
 * Describes one selectable tab, either a plugin or a screen-share participant, by id, name and
 * type, along with two deferred actions. The secondary constructors capture the source object in
 * closures, so show later passes it to loadView and sync reports its id with the matching
 * ActiveTabType.
 */
package dyte.io.uikit.view.dytegrid

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteScreenShareMeetingParticipant

internal data class RenderTag(
    val id: String,
    val name: String,
    val type: ActiveTabType,
    val show: () -> Unit,
    val sync: () -> Unit
) {
    constructor(
        plugin: DytePlugin,
        loadView: (plugin: DytePlugin) -> Unit,
        syncTab: (id: String, type: ActiveTabType) -> Unit
    ) : this(plugin.id, plugin.name, ActiveTabType.PLUGIN, {
        loadView(plugin)
    }, {
        syncTab(plugin.id, ActiveTabType.PLUGIN)
    })

    constructor(
        pcpt: DyteScreenShareMeetingParticipant,
        loadView: (pcpt: DyteScreenShareMeetingParticipant) -> Unit,
        syncTab: (id: String, type: ActiveTabType) -> Unit
    ) : this(pcpt.id, pcpt.name, ActiveTabType.SCREENSHARE, {
        loadView(pcpt)
    }, {
        syncTab(pcpt.id, ActiveTabType.SCREENSHARE)
    })

    /**
     * Leaves out the two lambdas.
     */
    override fun toString(): String = "RenderTag(id=$id, name=$name, type=$type)"
}
