/*
 * The animal sheet: the header, the reproduction and management panels, the sow panel for a sow
 * (type "T"), and the change of sex. The animal is read again from the database, so that the sheet
 * shows what the screens it opens have written.
 */
package com.prilara.mobiporc.ui.ficheAnimal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporc.AnimalClass
import com.prilara.mobiporc.DatabaseHandler
import com.prilara.mobiporc.MobiPorc
import com.prilara.mobiporc.R

/**
 * Shows one animal's sheet, hosts its panels as child fragments and opens the change of sex.
 */
class FicheAnimalFragment : Fragment() {

    /**
     * The database row for the animal passed in, or the passed animal itself when no row matches
     * its NID.
     */
    lateinit var animal: AnimalClass
    lateinit var myDb: DatabaseHandler

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_fiche_animal, container, false)
        myDb = DatabaseHandler(requireContext(), MobiPorc.dbVersion)
        // The "animal" argument must hold an AnimalClass with a non-null NID, or !! throws.
        val given = requireArguments().get("animal") as AnimalClass
        // getAnimal matches NID, EID or wkID. If animal A has NID "X" and animal B has wkID "X",
        // both rows come back, and this filter keeps only A.
        animal = myDb.getAnimal(given.NID!!).firstOrNull { it.NID == given.NID } ?: given
        MobiPorc.setHeaderFiche(animal, view, myDb)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.appBarTitle).text = "Mobiporc - Fiche animal"
        // A search action is given, so the search icon shows. With a null receiveBtMsg, the
        // Bluetooth icon gives the reader an empty receiver, so tags read on this sheet are
        // dropped.
        MobiPorc.setOptionsMenu(requireContext(), view.findViewById(R.id.img_bt), view.findViewById(R.id.img_synchro),
            view.findViewById(R.id.img_search), view.findViewById(R.id.img_home), findNavController(),
            R.id.action_ficheAnimalFragment_to_gallerySearchFragment, myDb, requireActivity(), null)

        val panels = childFragmentManager.beginTransaction()
            .replace(R.id.panel_naissance, TruieNaissanceFragment.newInstance(animal))
            .replace(R.id.panel_gestion, GestionFragment.newInstance(animal))
        // A sow panel left from an earlier view, such as one restored with the child fragments, is
        // removed first. That way a non-sow sheet never shows one.
        childFragmentManager.findFragmentById(R.id.panel_truie)?.let { panels.remove(it) }
        if (animal.type == "T") panels.replace(R.id.panel_truie, TruieFragment.newInstance(animal))
        panels.commit()

        view.findViewById<Button>(R.id.btn_chgt_sexe).setOnClickListener {
            // Stops handing tags to the last registered receiver while the change-of-sex screen
            // opens. The animal passed on is the one read from the database.
            MobiPorc.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_chgtSexeFragment, bundleOf("animal" to animal))
        }
    }
}
