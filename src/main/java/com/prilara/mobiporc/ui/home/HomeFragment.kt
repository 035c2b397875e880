/*
 * The start screen: the app bar, and the abattoir departure, which needs no animal.
 */
package com.prilara.mobiporc.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporc.DatabaseHandler
import com.prilara.mobiporc.MobiPorc
import com.prilara.mobiporc.R

/**
 * Inflates fragment_home and wires its app bar and its one button, with no fields of its own, so
 * every new view is wired again from scratch.
 */
class HomeFragment : Fragment() {

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.appBarTitle).text = "Mobiporc"
        // The search screen passes -1 and its own receiveBtMsg here. This screen passes its action
        // to the search screen and null, so no tag handler is given to the shared menu. A new
        // DatabaseHandler is built on each view creation.
        MobiPorc.setOptionsMenu(requireContext(), view.findViewById(R.id.img_bt), view.findViewById(R.id.img_synchro),
            view.findViewById(R.id.img_search), view.findViewById(R.id.img_home), findNavController(),
            R.id.action_homeFragment_to_gallerySearchFragment, DatabaseHandler(requireContext(), MobiPorc.dbVersion),
            requireActivity(), null)
        view.findViewById<Button>(R.id.btn_abattoir).setOnClickListener {
            // A nav action id only resolves from the current destination, so this works only while
            // homeFragment is on top.
            findNavController().navigate(R.id.action_homeFragment_to_abattoirFragment)
        }
    }
}
