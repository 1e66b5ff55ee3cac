/*
 * Feeds GridChildData items to a RecyclerView, one DyteParticipantTileView per participant. Each
 * tile is sized at bind time from the RecyclerView's measured size divided by its type's parts.
 * ListAdapter diffs new lists on participant id and on full data equality.
 */
package dyte.io.uikit.view.dytegrid

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import dyte.io.uikit.view.participanttile.DyteParticipantTileView

/** Shows the grid's tiles, each sized by its GridViewType against the list's own size. */
class PeersPageAdapter : ListAdapter<GridChildData, PeersPageAdapter.ViewHolder>(GridChildComparator()) {

    class ViewHolder(val tile: DyteParticipantTileView) : RecyclerView.ViewHolder(tile)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(DyteParticipantTileView(parent.context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val child = getItem(position)
        /**
         * Binding needs the adapter to be attached to a RecyclerView already. Otherwise
         * checkNotNull throws IllegalStateException.
         */
        val list = checkNotNull(recyclerView)
        /**
         * Integer division of the list's measured size. For example, 1080×1920 with
         * HalfWidthHalfHeight gives 540×960. If the list has not been measured yet, both sizes are
         * 0.
         */
        holder.tile.layoutParams = RecyclerView.LayoutParams(
            list.measuredWidth / child.type.widthParts,
            list.measuredHeight / child.type.heightParts
        )
        /**
         * A reused tile stops following its previous participant and shows this one.
         */
        holder.tile.activate(child.participant)
    }

    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    class GridChildComparator : DiffUtil.ItemCallback<GridChildData>() {
        /**
         * Same participant id means the same tile, so a changed span or type updates it in place
         * rather than moving it.
         */
        override fun areItemsTheSame(oldItem: GridChildData, newItem: GridChildData): Boolean =
            oldItem.participant.id == newItem.participant.id

        /**
         * Data-class equality, so span, type, forceRender and participant must all match to skip a
         * rebind.
         */
        override fun areContentsTheSame(oldItem: GridChildData, newItem: GridChildData): Boolean = oldItem == newItem
    }
}
