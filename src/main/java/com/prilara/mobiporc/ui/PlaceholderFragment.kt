/*
 * A screen that this app does not hold yet: a plain page with its name, reached with its animal
 * in the arguments.
 */
package com.prilara.mobiporc.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

class PlaceholderFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val label = TextView(requireContext())
        label.text = findNavController().currentDestination?.label
        label.textSize = 22f
        label.setPadding(32, 32, 32, 32)
        return label
    }
}
