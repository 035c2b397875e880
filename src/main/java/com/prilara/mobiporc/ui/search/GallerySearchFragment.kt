/*
 * Finds an animal by its NID, EID or work number, typed or read by the tag reader, and opens its
 * sheet; a code that matches no animal is said so.
 */
package com.prilara.mobiporc.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputLayout
import com.prilara.mobiporc.AnimalClass
import com.prilara.mobiporc.BluetoothService
import com.prilara.mobiporc.DatabaseHandler
import com.prilara.mobiporc.MobiPorc
import com.prilara.mobiporc.R

class GallerySearchFragment : Fragment() {

    lateinit var myDb: DatabaseHandler

    /** A code read by the reader, or typed: looked up here, shown on the UI thread. */
    fun receiveBtMsg(data: String) {
        val code = data.trim()
        val animals = myDb.getAnimal(code)
        activity?.runOnUiThread { openFiche(code, animals) }
    }

    private fun openFiche(code: String, animals: List<AnimalClass>) {
        if (!isAdded) return
        if (animals.isEmpty()) {
            Toast.makeText(requireContext(), "Aucun animal pour le numéro $code", Toast.LENGTH_LONG).show()
        } else {
            MobiPorc.mIsListening = false
            findNavController().navigate(R.id.action_gallerySearchFragment_to_ficheAnimalFragment,
                bundleOf("animal" to animals[0]))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        myDb = DatabaseHandler(requireContext(), MobiPorc.dbVersion)
        return inflater.inflate(R.layout.fragment_gallery_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.appBarTitle).text = "Mobiporc - Recherche"
        MobiPorc.setOptionsMenu(requireContext(), view.findViewById(R.id.img_bt), view.findViewById(R.id.img_synchro),
            view.findViewById(R.id.img_search), view.findViewById(R.id.img_home), findNavController(), -1, myDb,
            requireActivity(), ::receiveBtMsg)
        view.findViewById<Button>(R.id.btn_rechercher).setOnClickListener {
            receiveBtMsg(view.findViewById<TextInputLayout>(R.id.edit_search_code).editText?.text.toString())
        }
        // The tags read while this screen shows come here, as on the lot list.
        if (MobiPorc.mIsConnected) {
            MobiPorc.mIsListening = true
            BluetoothService(requireContext(), ::receiveBtMsg, view.findViewById<ImageView>(R.id.img_bt)).createService()
        }
    }
}
