/*
 * Serves a ViewPager2 the fragment list a caller supplies whole; until setFragment runs the count
 * is 0 and the pager shows no page.
 */
package com.BriteTor.Ta.Main2.SharePages

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The tab pages, in TabButtons order. */
class TabsPageAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private var fragments: List<Fragment> = emptyList()

    fun setFragment(list: List<Fragment>) {
        fragments = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = fragments.size

    /**
     * Hands back the list's own fragment instance, so position must stay below getItemCount.
     */
    override fun createFragment(position: Int): Fragment = fragments[position]
}
