/*
 * Builds a management panel of action buttons for one animal and sends the user to the matching
 * screen when a button is tapped. newInstance stores the animal in the arguments bundle;
 * onCreateView copies it into the companion's shared animal field, then shows or hides buttons
 * from the animal's type and last reproduction event. Every click handler bundles that shared
 * animal under the same key, sets MobiPorc.mIsListening to false, and then navigates, so the
 * listening flag is always cleared before the screen changes.
 */
package com.prilara.mobiporc.ui.ficheAnimal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporc.AnimalClass
import com.prilara.mobiporc.MobiPorc
import com.prilara.mobiporc.R

/**
 * Key that newInstance writes and onCreateView reads; the click handlers use the same literal
 * "animal" for the bundles they pass on.
 */
private const val ARG_PARAM1 = "animal"

/**
 * A simple [Fragment] subclass.
 * Use the [TruieNaissanceFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TruieNaissanceFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.item_gestion, container, false)

        // Expects arguments to be set, as newInstance does. If the key is absent, the animal
        // stored by an earlier view is kept.
        if (arguments?.containsKey(ARG_PARAM1)!!) {
            animal = arguments?.get(ARG_PARAM1) as AnimalClass
        }

        // Only type "T" gets the four reproduction actions. Of btn_dispo and btn_av_vide, at most
        // one is shown: for example, dernier_evt_repro 9 shows btn_dispo, 2 shows btn_av_vide, and
        // any other value shows neither.
        if (animal.type=="T") {
            rootView.findViewById<Button>(R.id.btn_identification).visibility = View.VISIBLE
            rootView.findViewById<Button>(R.id.btn_saillie).visibility = View.VISIBLE
            rootView.findViewById<Button>(R.id.btn_mise_bas).visibility = View.VISIBLE
            rootView.findViewById<Button>(R.id.btn_sevrage).visibility = View.VISIBLE

            rootView.findViewById<Button>(R.id.btn_dispo).visibility = View.GONE
            rootView.findViewById<Button>(R.id.btn_av_vide).visibility = View.GONE
            if (animal.dernier_evt_repro == 9){
                rootView.findViewById<Button>(R.id.btn_dispo).visibility = View.VISIBLE
            } else if (animal.dernier_evt_repro == 2){
                rootView.findViewById<Button>(R.id.btn_av_vide).visibility = View.VISIBLE
            }
        } else {
            // Every other type sees only btn_reproduction, whose visibility this code never
            // changes.
            rootView.findViewById<Button>(R.id.btn_av_vide).visibility = View.GONE
            rootView.findViewById<Button>(R.id.btn_identification).visibility = View.GONE
            rootView.findViewById<Button>(R.id.btn_saillie).visibility = View.GONE
            rootView.findViewById<Button>(R.id.btn_mise_bas).visibility = View.GONE
            rootView.findViewById<Button>(R.id.btn_sevrage).visibility = View.GONE
            rootView.findViewById<Button>(R.id.btn_dispo).visibility = View.GONE
        }

        rootView.findViewById<Button>(R.id.btn_reproduction).setOnClickListener{
            // The bundle is built when the button is tapped, so it carries whichever animal the
            // shared field holds at that moment.
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorc.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_reproductionFragment, myBundle)
        }

        rootView.findViewById<Button>(R.id.btn_sevrage).setOnClickListener{
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorc.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_sevrageFragment, myBundle)
        }

        rootView.findViewById<Button>(R.id.btn_identification).setOnClickListener{
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorc.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_identificationFragment, myBundle)
        }

        rootView.findViewById<Button>(R.id.btn_saillie).setOnClickListener{
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorc.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_saillieFragment, myBundle)
        }

        rootView.findViewById<Button>(R.id.btn_mise_bas).setOnClickListener{
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorc.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_miseBasFragment, myBundle)
        }

        rootView.findViewById<Button>(R.id.btn_av_vide).setOnClickListener{
            // The bundle is built before the dialog opens, so both dialog choices pass the same
            // animal.
            val myBundle: Bundle = bundleOf("animal" to animal)
            val builder =AlertDialog.Builder(context!!)
            builder.setTitle("Action")
            // The positive button leads to the abortion screen and the negative one to the empty
            // screen. Each clears the listening flag only when it is chosen, so dismissing the
            // dialog leaves the flag unchanged.
            builder.setPositiveButton("Avortement") { _, _ ->
                MobiPorc.mIsListening = false
                findNavController().navigate(R.id.action_ficheAnimalFragment_to_avortementFragment, myBundle)
            }
            builder.setNegativeButton("Vide") { _, _ ->
                MobiPorc.mIsListening = false
                findNavController().navigate(R.id.action_ficheAnimalFragment_to_videFragment, myBundle)
            }
            val dialog = builder.create()
            dialog.show()
        }

        rootView.findViewById<Button>(R.id.btn_dispo).setOnClickListener{
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorc.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_disponibleFragment, myBundle)
        }
        return rootView
    }

    companion object {
        /**
         * One field is shared by every instance of this fragment. It holds a default AnimalClass
         * until an arguments bundle supplies an animal.
         */
        var animal: AnimalClass = AnimalClass()

        /**
         * Use this factory method to create a new instance of
         * this fragment for the given animal.
         */
        fun newInstance(elem: AnimalClass) : TruieNaissanceFragment {
            return TruieNaissanceFragment().apply {
                arguments = bundleOf(ARG_PARAM1 to elem)
            }
        }
    }
}
