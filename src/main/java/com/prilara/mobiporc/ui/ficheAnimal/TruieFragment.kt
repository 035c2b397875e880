/*
 * Builds the sow panel of an animal sheet. It inflates item_truie and copies the "animal" argument
 * into a companion field that all TruieFragment instances share. It then wires four buttons for
 * castration, adoption, litter sanitary care and ultrasound. Each click wraps the current
 * companion animal in a bundle under the "animal" key, clears MobiPorc.mIsListening and navigates
 * from the animal sheet to the matching screen.
 */
package com.prilara.mobiporc.ui.ficheAnimal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporc.AnimalClass
import com.prilara.mobiporc.MobiPorc
import com.prilara.mobiporc.R

class TruieFragment : Fragment() {

    companion object {

        /**
         * One value serves every instance. If a fragment's arguments lack the "animal" key, the
         * animal loaded by an earlier instance, or a default AnimalClass, is passed on.
         */
        var animal : AnimalClass = AnimalClass()

        // Method to components instances.
        fun newInstance(elem: AnimalClass) : TruieFragment {

            // Create a new fragment instance.
            val fragment = TruieFragment()

            // Create a data to retain.
            fragment.arguments = bundleOf("animal" to elem)

            // Thats all, fragment is ready.
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.item_truie, container, false)

        // recuperation de l'animal en argument
        if(arguments!!.containsKey("animal")) {
            // arguments!! throws when no arguments were set, so the fragment is expected to be
            // created through newInstance.
            animal = arguments?.get("animal") as AnimalClass
        }

        // The bundle is built at click time, so it carries whatever animal the companion holds at
        // that moment, which another instance may have replaced.
        view.findViewById<Button>(R.id.btn_castration).setOnClickListener {
            // recuperation de l'animal
            val myBundle: Bundle = bundleOf("animal" to animal)

            MobiPorc.mIsListening = false

            findNavController().navigate(R.id.action_ficheAnimalFragment_to_castrationFragment, myBundle)
        }

        view.findViewById<Button>(R.id.btn_adoption).setOnClickListener {
            // recuperation de l'animal
            val myBundle: Bundle = bundleOf("animal" to animal)

            MobiPorc.mIsListening = false

            findNavController().navigate(R.id.action_ficheAnimalFragment_to_adoptionFragment, myBundle)
        }

        view.findViewById<Button>(R.id.btn_portee_sanitaire).setOnClickListener {
            // recuperation de l'animal
            val myBundle: Bundle = bundleOf("animal" to animal)

            MobiPorc.mIsListening = false

            findNavController().navigate(R.id.action_ficheAnimalFragment_to_porteeSanitaireFragment, myBundle)
        }

        view.findViewById<Button>(R.id.btn_echographie).setOnClickListener {
            // recuperation de l'animal
            val myBundle: Bundle = bundleOf("animal" to animal)

            MobiPorc.mIsListening = false

            findNavController().navigate(R.id.action_ficheAnimalFragment_to_echographieFragment, myBundle)
        }
        return view
    }


}
