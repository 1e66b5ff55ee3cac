/*
 * Shows RenderTag entries as clickable tags and tracks which one is selected. selectedTabIndex
 * starts at -1, so nothing is highlighted. It changes on a click or through updateSelectedTab, and
 * bind compares each holder's position with it to add or remove the highlight. Clicks go from the
 * holder to the adapter's private onTabClick, which records the new index before passing the tag
 * and position to the outer callback.
 */
package dyte.io.uikit.view.dytegrid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import dyte.io.uikit.R
import dyte.io.uikit.view.DyteTagTextView

internal class RenderTagsAdapter(
    private val onTabClick: (RenderTag, Int) -> Unit
) :
    ListAdapter<RenderTag, RenderTagsAdapter.ViewHolder>(RenderTagComparator()) {

    internal var selectedTabIndex: Int = -1

    inner class ViewHolder(view: View, private val onTabClick: (RenderTag, Int) -> Unit) :
        RecyclerView.ViewHolder(view) {

        private val tagView: DyteTagTextView = view.findViewById(R.id.renderTagTextView)

        /**
         * Bind sets or clears the highlight every time, because recycled views keep whatever
         * selection state the previous tag left.
         */
        fun bind(tag: RenderTag) {
            tagView.apply {
                val rlp = layoutParams as LinearLayout.LayoutParams
                rlp.setMargins(8, 2, 8, 2)
                layoutParams = rlp
                text = tag.name
                setOnClickListener {
                    // The tag marks itself selected at once, so the adapter only has to refresh
                    // the previously selected item. A click on a tag that is already selected does
                    // nothing.
                    if (!isSelected()) {
                        setSelected()
                        isSelected = true
                        this@ViewHolder.onTabClick.invoke(tag, adapterPosition)
                    }
                }

                if (adapterPosition != selectedTabIndex) {
                    if (isSelected()) {
                        setUnSelected()
                        isSelected = false
                    }
                } else {
                    if (!isSelected()) {
                        setSelected()
                        isSelected = true
                    }
                }
            }
        }
    }

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_render_tag, parent, false)
        return ViewHolder(view, ::onTabClick)
    }

    private fun onTabClick(tag: RenderTag, adapterPosition: Int) {
        val oldIndex = selectedTabIndex
        selectedTabIndex = adapterPosition
        notifyItemChanged(oldIndex)
        onTabClick.invoke(tag, adapterPosition)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(currentList[position])
    }

    /**
     * Ids follow position, so a tag that moves in the list gets a new id.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int = currentList.size

    class RenderTagComparator : DiffUtil.ItemCallback<RenderTag>() {
        /**
         * Type is not compared, so a tag whose id and name stay the same is not rebound.
         */
        override fun areContentsTheSame(oldItem: RenderTag, newItem: RenderTag): Boolean =
            oldItem.id == newItem.id && oldItem.name == newItem.name

        override fun areItemsTheSame(oldItem: RenderTag, newItem: RenderTag): Boolean =
            oldItem == newItem
    }

    fun updateSelectedTab(tabPosition: Int) {
        val oldIndex = selectedTabIndex
        selectedTabIndex = tabPosition
        notifyItemChanged(oldIndex)
        notifyItemChanged(selectedTabIndex)
    }
}
