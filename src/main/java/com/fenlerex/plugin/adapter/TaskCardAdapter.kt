/*
 * Lists task cards with a cover picture, project and task names, the task ID, and a status badge
 * whose text and tint depend on whether the card's project is active. Both the card and its enter
 * button pass the card last bound to that holder to the callback. The diff matches cards by
 * project and task ID together and compares contents with equality.
 */
package com.fenlerex.plugin.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.model.TaskCard
import com.fenlerex.plugin.databinding.ItemTaskCardBinding

/**
 * 任务卡片列表。
 * 点击卡片或“进入”按钮 → [onEnter]。
 */
class TaskCardAdapter(
    private val onEnter: (TaskCard) -> Unit,
) : ListAdapter<TaskCard, TaskCardAdapter.VH>(Diff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemTaskCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b, onEnter)
    }

    /**
     * The cover depends on position, not on the card, so position 4 gets the second image. A card
     * that moves in the list can show a different cover after rebinding.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        // 按位置循环复用 3 张配图
        holder.bind(getItem(position), covers[position % covers.size])
    }

    class VH(
        private val b: ItemTaskCardBinding,
        private val onEnter: (TaskCard) -> Unit,
    ) : RecyclerView.ViewHolder(b.root) {
        private var item: TaskCard? = null

        /**
         * Set once per holder. Before the first bind the item is null, so clicks do nothing.
         */
        init {
            b.btnEnter.setOnClickListener { item?.let(onEnter) }
            b.card.setOnClickListener { item?.let(onEnter) }
        }

        fun bind(card: TaskCard, cover: Int) {
            item = card
            val ctx = b.root.context
            b.ivCover.setImageResource(cover)
            b.tvProject.text = card.projectName
            b.tvTask.text = card.taskName
            b.tvTaskId.text = "任务 ID ${card.taskId}"
            // Text and tint are chosen from the same flag, so they always agree.
            b.tvStatus.setText(if (card.isActiveProject) R.string.hy_status_inprogress else R.string.hy_status_pending)
            b.tvStatus.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    ctx,
                    if (card.isActiveProject) R.color.hy_status_inprogress else R.color.hy_status_pending
                )
            )
        }
    }

    object Diff : DiffUtil.ItemCallback<TaskCard>() {
        /**
         * The same task ID under two different projects counts as two different items.
         */
        override fun areItemsTheSame(a: TaskCard, b: TaskCard): Boolean =
            a.projectId == b.projectId && a.taskId == b.taskId
        override fun areContentsTheSame(a: TaskCard, b: TaskCard): Boolean = a == b
    }

    /**
     * The modulus uses the array size, so adding entries lengthens the cycle without other
     * changes.
     */
    private val covers = intArrayOf(R.drawable.hy_cover_1, R.drawable.hy_cover_2, R.drawable.hy_cover_3)
}
