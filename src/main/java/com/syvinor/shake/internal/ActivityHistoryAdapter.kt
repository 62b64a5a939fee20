/*
 * Turns a list of history components into RecyclerView rows, with one view holder class and one
 * layout for each integer view type. onCreateViewHolder inflates the layout for a type code.
 * onBindViewHolder switches on the holder's itemViewType, casts both the holder and getItem(i) to
 * the matching pair, stores the item as the holder's component and then calls bind. The two when
 * blocks must list the same codes: a code handled in only one of them either throws on creation or
 * leaves the row unbound.
 */
package com.syvinor.shake.internal

import android.view.LayoutInflater
import android.view.ViewGroup
import com.syvinor.shake.R

internal class ActivityHistoryAdapter : BaseComponentAdapter() {
    /**
     * Each branch inflates with attachToRoot false because RecyclerView attaches the row itself;
     * NetworkTrafficViewHolder is the only holder that is also handed the parent's context.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ComponentViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (i) {
            11 -> {
                HeadingViewHolder(
                    inflater.inflate(
                        R.layout.shake_sdk_component_heading, parent, false
                    )
                )
            }

            19 -> {
                SystemEventViewHolder(
                    inflater.inflate(
                        R.layout.shake_sdk_component_system_events, parent, false
                    )
                )
            }

            20 -> {
                NotificationViewHolder(
                    inflater.inflate(
                        R.layout.shake_sdk_component_notifications, parent, false
                    )
                )
            }

            18 -> {
                NetworkTrafficViewHolder(
                    inflater.inflate(
                        R.layout.shake_sdk_component_network_traffic, parent, false
                    ), parent.context
                )
            }

            17 -> {
                UserActionViewHolder(
                    inflater.inflate(
                        R.layout.shake_sdk_component_user_actions, parent, false
                    )
                )
            }

            21 -> {
                CustomLogsViewHolder(
                    inflater.inflate(
                        R.layout.shake_sdk_component_custom_logs, parent, false
                    )
                )
            }

            22 -> {
                ConsoleLogViewHolder(
                    inflater.inflate(
                        R.layout.shake_sdk_component_console_logs, parent, false
                    )
                )
            }

            23 -> {
                UserViewViewHolder(
                    inflater.inflate(
                        R.layout.shake_sdk_component_user_view, parent, false
                    )
                )
            }

            else -> {
                // A type code with no branch here, such as 12, ends in a RuntimeException rather
                // than a blank row.
                throw RuntimeException("Component not found")
            }
        }
    }

    override fun onBindViewHolder(holder: ComponentViewHolder, i: Int) {
        // If the item at i is not the class its type code is paired with, the cast throws
        // ClassCastException; an unknown code returns early and bind is skipped.
        when (holder.itemViewType) {
            11 -> {
                (holder as HeadingViewHolder).component = getItem(i) as HeaderItem
            }

            19 -> {
                (holder as SystemEventViewHolder).component = getItem(i) as ButtonComponent
            }

            20 -> {
                (holder as NotificationViewHolder).component = getItem(i) as ClickableTextItem
            }

            18 -> {
                (holder as NetworkTrafficViewHolder).component = getItem(i) as NetworkTrafficComponent
            }

            17 -> {
                (holder as UserActionViewHolder).component = getItem(i) as UserActionComponent
            }

            21 -> {
                (holder as CustomLogsViewHolder).component = getItem(i) as CustomLogsComponent
            }

            22 -> {
                (holder as ConsoleLogViewHolder).component = getItem(i) as ConsoleLogItem
            }

            23 -> {
                (holder as UserViewViewHolder).component = getItem(i) as TitleItem
            }

            else -> return
        }

        // Runs only after component has been set, so bind always sees the current item.
        holder.bind()
    }
}
