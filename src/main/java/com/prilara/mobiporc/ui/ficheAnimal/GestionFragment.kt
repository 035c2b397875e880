/*
 * Builds the management panel of an animal sheet. It inflates item_divers and loads the animal
 * from the fragment arguments into a companion field that every GestionFragment shares. It then
 * wires four buttons, and each one bundles that animal under the "animal" key, clears
 * MobiPorc.mIsListening and navigates away from the animal sheet. Weighing and selection open
 * their screens directly. Blood sampling and sanitary care choose a collective or an individual
 * screen from ID_Lieu, and they ask the user in a dialog when ID_Lieu is non-zero.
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

class GestionFragment : Fragment() {

    companion object {

        /**
         * This value lives in the companion, so all instances share it. It is replaced only when
         * an instance's arguments carry an "animal" entry; otherwise the animal loaded last, or a
         * default AnimalClass, stays in use.
         */
        var animal : AnimalClass = AnimalClass()

        // Method to components instances.
        fun newInstance(elem: AnimalClass) : GestionFragment {

            // Create a new fragment instance.
            val fragment = GestionFragment()

            // Create a data to retain.
            fragment.arguments = bundleOf("animal" to elem)

            // Thats all, fragment is ready.
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.item_divers, container, false)

        // recuperation de l'animal en argument
        if(arguments!!.containsKey("animal")) {
            // Reached only when the key exists. arguments!! above throws if no arguments were set
            // at all, and without the key the previous companion animal is kept.
            animal = arguments?.get("animal") as AnimalClass
        }

        view.findViewById<Button>(R.id.btn_pesee).setOnClickListener {
            // recuperation de l'animal
            val myBundle: Bundle = bundleOf("animal" to animal)

            MobiPorc.mIsListening = false

            findNavController().navigate(R.id.action_ficheAnimalFragment_to_peseeFragment, myBundle)
        }

        view.findViewById<Button>(R.id.btn_prise_sang).setOnClickListener {
            // recuperation de l'animal
            val myBundle: Bundle = bundleOf("animal" to animal)

            MobiPorc.mIsListening = false

            // When ID_Lieu is 0, no dialog is shown and the individual sheet always opens. Any
            // other value, e.g. 5, shows the dialog, where Collectif opens priseSangFragment and
            // Individuel opens priseSangFicheFragment.
            if (animal.ID_Lieu == 0) {
                findNavController().navigate(
                        R.id.action_ficheAnimalFragment_to_priseSangFicheFragment,
                        myBundle
                )
            } else {
                // alert dialogbox
                val builder = AlertDialog.Builder(context!!)
                // context!! throws if the fragment is no longer attached when the button is
                // pressed. Both dialog choices reuse the myBundle built at click time.
                builder.setTitle("Catégorie")

                builder.setPositiveButton("Collectif") { _, _ ->
                    findNavController().navigate(
                            R.id.action_ficheAnimalFragment_to_priseSangFragment,
                            myBundle
                    )
                }

                builder.setNegativeButton("Individuel") { _, _ ->
                    findNavController().navigate(
                            R.id.action_ficheAnimalFragment_to_priseSangFicheFragment,
                            myBundle
                    )
                }

                val dialog = builder.create()
                dialog.show()
            }
        }

        view.findViewById<Button>(R.id.btn_sanitaire).setOnClickListener {
            // recuperation de l'animal
            val myBundle: Bundle = bundleOf("animal" to animal)

            MobiPorc.mIsListening = false

            // Follows the same rule as blood sampling: ID_Lieu 0 or Individuel opens
            // sanitaireFicheFragment, and Collectif opens sanitaireFragment.
            if (animal.ID_Lieu == 0) {
                findNavController().navigate(
                        R.id.action_ficheAnimalFragment_to_sanitaireFicheFragment,
                        myBundle
                )
            } else {
                // alert dialogbox
                val builder = AlertDialog.Builder(context!!)
                builder.setTitle("Catégorie")

                builder.setPositiveButton("Collectif") { _, _ ->
                    findNavController().navigate(
                            R.id.action_ficheAnimalFragment_to_sanitaireFragment,
                            myBundle
                    )
                }

                builder.setNegativeButton("Individuel") { _, _ ->
                    findNavController().navigate(
                            R.id.action_ficheAnimalFragment_to_sanitaireFicheFragment,
                            myBundle
                    )
                }

                val dialog = builder.create()
                dialog.show()
            }
        }

        // Selection
        if((animal.type != "P") && (animal.type != "H")) {
            // The button is shown only for types "P" and "H", so type "T", for example, hides it.
            // The check runs once per view creation, against the animal that was just loaded.
            view.findViewById<Button>(R.id.btn_selection).visibility = View.GONE
        } else {
            view.findViewById<Button>(R.id.btn_selection).visibility = View.VISIBLE
        }
        view.findViewById<Button>(R.id.btn_selection).setOnClickListener {
            // recuperation de l'animal
            val myBundle: Bundle = bundleOf("animal" to animal)

            MobiPorc.mIsListening = false

            findNavController().navigate(R.id.action_ficheAnimalFragment_to_selectionFragment, myBundle)
        }

        return view
    }


}
