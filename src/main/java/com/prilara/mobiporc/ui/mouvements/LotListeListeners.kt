/*
 * The listeners and tasks of LotListeFragment: a tag read or a typed number adds its animal to the
 * lot (a choice among several when a work number matches more than one), and on the abattoir's lot
 * a tap on a row sets that animal's chaîne and transport.
 */
package com.prilara.mobiporc.ui.mouvements

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporc.AnimalClass
import com.prilara.mobiporc.R
import kotlin.jvm.internal.Ref

/**
 * Adds the animal at the end of the lot, as the place dialog does: -1 in the chaîne and transport
 * lists, the count shown, the list told and Valider enabled.
 */
fun addAnimalToLot(fragment: LotListeFragment, animal: AnimalClass) {
    fragment.listAnimals.list.add(animal)
    fragment.listChaine.add(-1)
    fragment.listTransport.add(-1)
    val size = fragment.listAnimals.list.size
    fragment.requireView().findViewById<TextView>(R.id.txt_nb_animaux).text =
        size.toString() + (if (size == 1) " animal" else " animaux")
    fragment.myAdapter.notifyItemInserted(size - 1)
    val btn = fragment.requireView().findViewById<Button>(R.id.btn_valider)
    btn.isEnabled = true
    btn.isClickable = true
}

/** Runs on the UI thread with the animals found for a tag or a typed number. */
class ReceiveBtMsgTask(val fragment: LotListeFragment, val animals: List<AnimalClass>) : Runnable {
    override fun run() {
        when (animals.size) {
            0 -> Toast.makeText(fragment.requireContext(), "Aucun animal pour ce numéro", Toast.LENGTH_SHORT).show()
            1 -> addAnimalToLot(fragment, animals[0])
            else -> {
                // The list carries its fragment, for the card that is chosen.
                val recycler = RecyclerView(fragment.requireContext())
                recycler.layoutManager = LinearLayoutManager(fragment.requireContext())
                recycler.tag = fragment
                val dialog = AlertDialog.Builder(fragment.requireContext()).setTitle("Choix de l'animal")
                    .setView(recycler).setNegativeButton("Annuler", CancelClickListener).create()
                recycler.adapter = fragment.ListAnimalAdapter(fragment.requireContext(), ArrayList(animals), dialog)
                dialog.show()
            }
        }
    }
}

/** A card of the choice: adds its animal to the lot and closes the choice. */
class AnimalCardClickListener(val holder: LotListeFragment.ListAnimalAdapter.MyViewHolder, val animal: AnimalClass) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val fragment = (holder.itemView.parent as RecyclerView).tag as LotListeFragment
        addAnimalToLot(fragment, animal)
        (holder.bindingAdapter as LotListeFragment.ListAnimalAdapter).newDialog.dismiss()
    }
}

/** Valider of the animal dialog: the typed number takes the path of a read tag. */
class AddAnimalClickListener(val fragment: LotListeFragment, val dialogView: View) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.receiveBtMsg(dialogView.findViewById<EditText>(R.id.edit_code_animal).text.toString().trim())
    }
}

/** Keeps the selected place's position. */
class LieuSelectionListener(val selectionPos: Ref.IntRef) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectionPos.element = position
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

/**
 * A row of the abattoir's lot: a dialog to choose the animal's chaîne and transport, stored 1-based
 * at the row's position in listChaine and listTransport.
 */
class SwipeItemClickListener(val holder: LotListeFragment.RecyclerSwipe.MyViewHolder, val position: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val fragment = FragmentManager.findFragment<LotListeFragment>(holder.itemView)
        val context = fragment.requireContext()
        // The row's position now, since a swipe may have moved it since it was bound.
        val row = if (holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapterPosition else position
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_chaine_transport, null)
        val spinnerChaine = dialogView.findViewById<Spinner>(R.id.spinner_chaine)
        val spinnerTransport = dialogView.findViewById<Spinner>(R.id.spinner_transport)
        spinnerChaine.adapter = ArrayAdapter(context, R.layout.spinner_item, context.resources.getStringArray(R.array.chaines))
        spinnerTransport.adapter = ArrayAdapter(context, R.layout.spinner_item, context.resources.getStringArray(R.array.transports))
        if (fragment.listChaine[row] > 0) spinnerChaine.setSelection(fragment.listChaine[row] - 1)
        if (fragment.listTransport[row] > 0) spinnerTransport.setSelection(fragment.listTransport[row] - 1)
        AlertDialog.Builder(context).setTitle("Chaîne et transport").setView(dialogView)
            .setPositiveButton("Valider") { dialog, _ ->
                fragment.listChaine[row] = spinnerChaine.selectedItemPosition + 1
                fragment.listTransport[row] = spinnerTransport.selectedItemPosition + 1
                dialog.dismiss()
            }
            .setNegativeButton("Annuler", CancelClickListener)
            .create().show()
    }
}
