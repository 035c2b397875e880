/*
 * Holds a working list of animals that the user builds before moving on to the next navigation
 * step. The starting list and two companion integer lists come from the fragment arguments.
 * Animals are added by Bluetooth reads, by a manual-entry dialog, or in bulk from a chosen place,
 * and removed by swiping left. The place dialog and the swipe handler change all three lists at
 * the same index, using -1 to fill the companion lists for each new animal. The Valider button
 * writes the animal list back into the same arguments bundle and navigates to the action id stored
 * there.
 */
package com.prilara.mobiporc.ui.mouvements

import android.content.Context
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilara.mobiporc.AnimalClass
import com.prilara.mobiporc.BluetoothService
import com.prilara.mobiporc.DatabaseHandler
import com.prilara.mobiporc.LieuClass
import com.prilara.mobiporc.ListAnimalClass
import com.prilara.mobiporc.MobiPorc
import com.prilara.mobiporc.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * onCreateView must run before onViewCreated, because it sets myDb and the three lists that every
 * later handler, dialog and adapter reads.
 */
class LotListeFragment : Fragment() {

    // Variable pour le bouton flottant
    var isFABOpen = false

    // Variables globales
    lateinit var myDb : DatabaseHandler
    /**
     * Its list is the one the RecyclerSwipe adapter displays, so a change to it followed by a
     * notify call shows up directly in the RecyclerView.
     */
    lateinit var listAnimals : ListAnimalClass
    /**
     * Holds one entry per animal in listAnimals.list, in the same order; place additions and swipe
     * removals touch it at the matching index, as they do listTransport.
     */
    lateinit var listChaine : ArrayList<Int>
    lateinit var listTransport : ArrayList<Int>
    /**
     * Assigned in onViewCreated; the place dialog and the swipe handler both notify the list
     * through it.
     */
    lateinit var myAdapter : RecyclerView.Adapter<RecyclerSwipe.MyViewHolder>
    /**
     * Refilled from the database each time the place dialog opens; listLieuxId holds the names in
     * the same order, so one spinner position indexes both.
     */
    lateinit var listLieux : ArrayList<LieuClass>
    lateinit var listLieuxId : ArrayList<String>

    // Réception d'un message bluetooth
    fun receiveBtMsg(data : String)
    {
        // The raw message text is used unchanged as the NID code. The database lookup runs on the
        // thread that delivered the message, and only the handling of its result is posted to the
        // UI thread, because that handling touches views.
        Log.i("Home", data)

        // Code NID du nouvel animal à ajouter
        val code = data

        // Chercher dans la BD si l'animal existe après la lecture du code NID
        val animalInfo = myDb.getAnimal(code)

        // Traitement de l'animal sur le thread UI
        requireActivity().runOnUiThread(ReceiveBtMsgTask(this, animalInfo))
    }

    /**
     * requireArguments throws when the fragment has no arguments, and a missing "listAnimals" key
     * makes the non-null cast fail.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_lot_liste, container, false)

        // DatabaseHandler
        myDb = DatabaseHandler(requireContext(), MobiPorc.dbVersion)

        // Récupérer les données de la navigation
        listAnimals = requireArguments().get("listAnimals") as ListAnimalClass

        // Récupérer les données de la navigation ou initiale les arrays
        if (requireArguments().containsKey("listChaine") &&
            requireArguments().containsKey("listTransport"))
        {
            listChaine = requireArguments().get("listChaine") as ArrayList<Int>
            listTransport = requireArguments().get("listTransport") as ArrayList<Int>
        }
        else
        {
            // Both lists start afresh when either key is absent, so a listChaine or listTransport
            // passed on its own is ignored; each animal received gets -1, as an added one does.
            listChaine = ArrayList()
            listTransport = ArrayList()
            for (i in listAnimals.list)
            {
                listChaine.add(-1)
                listTransport.add(-1)
            }
        }

        return view
    }

    /**
     * The positive button is handled by AddAnimalClickListener, which is given this fragment and
     * the dialog view inflated without a parent; no negative button is set.
     */
    private fun dialogAddAnimal()
    {
        // Créer le dialog
        val mDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.animal_dialog, null)
        val mBuilder = AlertDialog.Builder(requireContext()).setView(mDialogView).setTitle("Ajout d'un animal")

        // OK de l'ajout d'animal
        mBuilder.setPositiveButton("Valider", AddAnimalClickListener(this, mDialogView))

        // Afficher le dialog
        val newDialog = mBuilder.create(); newDialog.show()
    }

    private fun dialogAddLieu()
    {
        // Charger tous les lieux disponibles
        listLieux = myDb.listAllLieux()

        // Make a list of the names of listLieux
        listLieuxId = ArrayList()
        // Names are copied in listLieux order so that a spinner position maps back to a place; a
        // place with a null name throws here through the !! operator.
        for (lieu in listLieux) listLieuxId.add(lieu.nom!!)

        // Creer le dialog
        val myDialog = AlertDialog.Builder(requireContext())
        val myDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_lot_lieu, null)

        // Liste deroulante des lieux
        val selectionPos = Ref.IntRef()
        // The selection lives in an IntRef so the spinner listener and the Valider handler share
        // one mutable cell; it starts at 0, the first place in the spinner.
        selectionPos.element = 0
        val spinner = myDialogView.findViewById<Spinner>(R.id.lieux_spinner)
        spinner.onItemSelectedListener = LieuSelectionListener(selectionPos)

        // spinner_item lays out the closed spinner, while the platform dropdown layout is used for
        // the open list.
        val arrayAdapter = ArrayAdapter(requireContext(), R.layout.spinner_item, listLieuxId)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = arrayAdapter

        // Associer la vue au dialog
        myDialog.setView(myDialogView)

        // OK de la selection d'un lieu
        myDialog.setPositiveButton("Valider", object: DialogInterface.OnClickListener
        {
            override fun onClick(dialog: DialogInterface, which: Int)
            {
                // Every animal stored for the chosen place is appended after those already listed,
                // with no check for animals already present, so the same animal can appear twice.
                // With no place stored, nothing is added.
                val animals : List<AnimalClass> = listLieux.getOrNull(selectionPos.element)?.let { myDb.getAnimalByLieu(it.ID_Lieu) } ?: emptyList()
                listAnimals.list.addAll(animals)
                // One -1 is pushed into each companion list for each added animal, which keeps the
                // three lists the same length; for example, adding 4 animals to a list of 2 gives
                // three lists of 6.
                for (i in animals)
                {
                    listChaine.add(-1)
                    listTransport.add(-1)
                }

                // Update le nombre d'animaux
                val txtNbAnimaux = requireView().findViewById<TextView>(R.id.txt_nb_animaux)
                // The singular form is used only for exactly one: 1 gives "1 animal", while 0 and
                // 5 give "0 animaux" and "5 animaux".
                txtNbAnimaux.text = listAnimals.list.size.toString() + (if(listAnimals.list.size == 1) " animal" else " animaux")

                // A full refresh is used because any number of rows can be appended at once.
                myAdapter.notifyDataSetChanged()

                // Enable the button "valider" if the list is not empty
                if (listAnimals.list.size > 0)
                {
                    val btn = requireView().findViewById<Button>(R.id.btn_valider)
                    btn.isEnabled = true
                    btn.isClickable = true
                }

                dialog.dismiss()
            }
        }).setNegativeButton("Annuler", CancelClickListener)

        // Montrer le dialog
        val customDialog = myDialog.create(); customDialog.show()
    }

    /**
     * The flag is set first so the main FAB toggle knows its next tap closes the menu. The two
     * secondary buttons and their labels slide up by standard_30 and standard_60, which stacks
     * them at two heights above the main button.
     */
    private fun showFABMenu()
    {
        isFABOpen = true

        // Afficher les FABs
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).show()
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).show()

        // Afficher les textes des boutons FABs
        requireView().findViewById<TextView>(R.id.txtSaisie).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtLieu).visibility = View.VISIBLE

        // Translation des boutons FABs & textes
        requireView().findViewById<TextView>(R.id.txtSaisie).animate().translationY(
            -resources.getDimension(R.dimen.standard_30)
        )
        requireView().findViewById<TextView>(R.id.txtLieu).animate().translationY(
            -resources.getDimension(R.dimen.standard_60)
        )
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).animate().translationY(
            -resources.getDimension(R.dimen.standard_30))
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).animate().translationY(
            -resources.getDimension(R.dimen.standard_60))
    }

    /**
     * Reverses showFABMenu: the buttons are hidden, the labels collapse with GONE so they take no
     * space, and everything animates back to a translation of 0.
     */
    private fun closeFABMenu()
    {
        isFABOpen = false

        // Cacher les FABs
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).hide()
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).hide()

        // Cacher les textes des boutons FABs
        requireView().findViewById<TextView>(R.id.txtSaisie).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txtLieu).visibility = View.GONE

        // Retour à la position originale des FABs & textes
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).animate().translationY(0f)
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).animate().translationY(0f)
        requireView().findViewById<TextView>(R.id.txtSaisie).animate().translationY(0f)
        requireView().findViewById<TextView>(R.id.txtLieu).animate().translationY(0f)
    }

    /**
     * Wires the title, the menu bar, the floating buttons, Valider, the Bluetooth listener and the
     * swipe-enabled list; it relies on myDb and the lists set in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Titre de la fenetre
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporc - " + arguments?.getString("label_frag")

        // Afficher les options de la barre menu
        MobiPorc.setOptionsMenu(requireContext(), requireView().findViewById(R.id.img_bt),
            requireView().findViewById(R.id.img_synchro), requireView().findViewById(R.id.img_search), requireView().findViewById(R.id.img_home),
            findNavController(), -1, myDb, requireActivity(), null)

        // Bouton flottant principal
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(object : View.OnClickListener {
            // isFABOpen decides which way the toggle goes, so the main button alternately opens
            // and closes the menu.
            override fun onClick(v: View) {
                // Boutons flottant
                if (!isFABOpen) showFABMenu() else closeFABMenu()
            }
        })

        // Saisie manuelle d'un N° de boucle
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialogAddAnimal()
            }
        })

        // Saisie d'un lot d'animaux par un lieu
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialogAddLieu()
            }
        })

        // Bouton "Valider"
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener(object : View.OnClickListener {
            // The incoming arguments bundle is reused, so every key it arrived with, including
            // "action" and "label_frag", goes on to the next destination together with the updated
            // animal list.
            override fun onClick(v: View) {
                // Send data to next page
                val bundle = requireArguments()

                // Send new data
                bundle.putSerializable("listAnimals", listAnimals)
                // The destination is the action id the caller stored under "action"; getInt
                // returns 0 when that key is missing.
                findNavController().navigate(bundle.getInt("action"), bundle)
            }
        })

        // Lancement de la thread
        if (MobiPorc.mIsConnected) {
            // stop listening for any previous messages
            MobiPorc.mIsListening = false

            // start listening for bluetooth messages
            MobiPorc.mIsListening = true
            Log.i("CREATE", "Lot Liste")
            // Listening starts only when MobiPorc reports a connection, after the shared
            // mIsListening flag has been cleared and set again. The service receives receiveBtMsg
            // as its message callback and the Bluetooth icon view.
            val bluetoothService = BluetoothService(requireContext(), ::receiveBtMsg, requireView().findViewById(R.id.img_bt))
            bluetoothService.createService()
        }

        // Update le nombre d'animaux
        val txtNbAnimaux = requireView().findViewById<TextView>(R.id.txt_nb_animaux)
        // Shows the count of the list received from the arguments, before any additions, using the
        // same singular/plural rule as the later updates.
        txtNbAnimaux.text = listAnimals.list.size.toString() + (if(listAnimals.list.size == 1) " animal" else " animaux")

        // Initialisation de la RecyclerView
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        val recyclerSwipe = requireView().findViewById<RecyclerView>(R.id.recyclerLot)
        recyclerSwipe.layoutManager = layoutManager

        // Update the recyclerView with the new liste des animaux
        myAdapter = RecyclerSwipe(listAnimals.list, requireContext())
        // The adapter wraps listAnimals.list itself, so the add and remove code only has to notify
        // it.
        recyclerSwipe.adapter = myAdapter

        // Suppression d'un animal par glissement vers la gauche
        val myCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT
                or ItemTouchHelper.LEFT) {
            // Drag is off: getMovementFlags sets no drag direction, and this method refuses any
            // move.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // getMovementFlags below allows only LEFT, which takes precedence over the
                // directions given to the SimpleCallback constructor, so every swipe that reaches
                // here passes this check.
                if (direction == ItemTouchHelper.LEFT)
                {
                    // The same adapterPosition indexes all three lists, which keeps them aligned.
                    // The adapter has not yet been told of the removal, so the position is still
                    // the old one when notifyItemRemoved uses it.
                    listAnimals.list.removeAt(viewHolder.adapterPosition)
                    listChaine.removeAt(viewHolder.adapterPosition)
                    listTransport.removeAt(viewHolder.adapterPosition)
                    myAdapter.notifyItemRemoved(viewHolder.adapterPosition)

                    val txtNbAnimaux = requireView().findViewById<TextView>(R.id.txt_nb_animaux)
                    txtNbAnimaux.text = listAnimals.list.size.toString() + (if(listAnimals.list.size == 1) " animal" else " animaux")

                    // Disable the button "valider" once the list is empty
                    if (listAnimals.list.size == 0)
                    {
                        val btn = requireView().findViewById<Button>(R.id.btn_valider)
                        btn.isEnabled = false
                        btn.isClickable = false
                    }
                }
            }
            // Paints the area uncovered as a row slides left: it clips to the revealed strip,
            // draws the platform delete icon against the right edge, then draws the label.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean)
            {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                val iconMargin = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // dX is negative only while the row moves left, so no other movement draws
                    // anything extra.
                    if (dX < 0)
                    {
                        val p = Paint()
                        val text = "Supprimer"
                        // The clip limits the icon and the text to the revealed strip, so they
                        // appear bit by bit as the swipe widens; for example, a row with right
                        // edge 1080 dragged by dX -300 shows only x 780 to 1080.
                        c.clipRect(viewHolder.itemView.right + dX, viewHolder.itemView.top.toFloat(), viewHolder.itemView.right.toFloat(), viewHolder.itemView.bottom.toFloat())
                        p.color = Color.BLACK
                        p.textSize = 56f
                        p.textAlign = Paint.Align.CENTER
                        val d = resources.getDrawable(android.R.drawable.ic_delete, null)
                        // The icon is its intrinsic width wide and is stretched to the full row
                        // height, because its top and bottom are the row's; an iconMargin of 0
                        // puts it flush with the right edge.
                        d.bounds = Rect(
                            viewHolder.itemView.right - iconMargin - d.intrinsicWidth, viewHolder.itemView.top,
                            viewHolder.itemView.right,
                            viewHolder.itemView.bottom
                        )
                        d.draw(c)
                        // The text is centred at x = (left + right) / 1.5 and y = top + height /
                        // 1.5; for a row from x 0 to 1080 with top 200 and height 150, that gives
                        // (720, 300).
                        c.drawText(
                            text,
                            ((viewHolder.itemView.left + viewHolder.itemView.right).toDouble() / 1.5f).toFloat(),
                            (viewHolder.itemView.top.toDouble() + viewHolder.itemView.height.toDouble() / 1.5f).toFloat(),
                            p
                        )
                    }
                } else Log.i("RecolementActivity", "Phone doesn't support swipe with drawable")
            }
            override fun getMovementFlags(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder): Int
            {
                val drag = 0
                val swipe = ItemTouchHelper.LEFT
                return makeMovementFlags(drag, swipe)
            }
        }

        // Swiping only works once the helper is attached; it is attached to the same recyclerLot
        // view the adapter was set on.
        val myHelper = ItemTouchHelper(myCallback)
        myHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerLot))
    }

    /**
     * Displays the working animal list; items is listAnimals.list, so the fragment's additions and
     * removals change what this adapter sees.
     */
    inner class RecyclerSwipe(private val items: ArrayList<AnimalClass>, val context: Context) :
        RecyclerView.Adapter<RecyclerSwipe.MyViewHolder>()
    {
        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Fills the row with the wkID, adds the birth week for some types, and sets a row
             * click listener when the arguments ask for one.
             */
            fun setSwipeListener(data: AnimalClass, position: Int)
            {
                // wkID must be non-null here, because the !! operator throws otherwise.
                itemView.findViewById<TextView>(R.id.txtWkIdAnimal).text = data.wkID!!

                // For types "P" and "H", the birth date DN is parsed as dd/MM/yyyy and its week of
                // the year is appended; other types show the wkID alone.
                if (data.type == "P" || data.type == "H")
                {
                    // Saisir la semaine de la naissance
                    var parser = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    // parse throws ParseException when DN does not start with a date in that
                    // pattern.
                    val naissance = parser.parse(data.DN)

                    val c = Calendar.getInstance()
                    c.setTime(naissance)

                    // The week number follows the calendar rules of the default locale, so the
                    // first day of the week and the rule for week one depend on the device.
                    val numWeek = c[Calendar.WEEK_OF_YEAR]
                    itemView.findViewById<TextView>(R.id.txtWkIdAnimal).text = data.wkID + " - Semaine : " + numWeek
                }
                // Rows get a click listener only when the arguments hold "hasSpecialData" set to
                // true; the listener receives this holder and the row position.
                if (requireArguments().containsKey("hasSpecialData"))
                    if (requireArguments().getBoolean("hasSpecialData"))
                        itemView.setOnClickListener(SwipeItemClickListener(this, position))
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_lot_liste, parent, false)
            return MyViewHolder(view)
        }
        /**
         * The count is read from items, the shared list, so it reflects a removal as soon as it is
         * made.
         */
        override fun getItemCount(): Int { return items.size }
        override fun onBindViewHolder(holder: MyViewHolder, position: Int)
        {
            val listeData = items[position]
            holder.setSwipeListener(listeData, position)
        }
    }

    /**
     * Shows animals as cards with a type image, identifiers, birth date, tag indicator and a
     * colour for dead animals; it keeps the dialog passed to it as newDialog.
     */
    inner class ListAnimalAdapter(private val context: Context, private var arrayOfData: ArrayList<AnimalClass>, val newDialog: AlertDialog) :
        RecyclerView.Adapter<ListAnimalAdapter.MyViewHolder>() {
        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The image is chosen from the one-letter type code; a code other than C, H, T, V, O
             * or P loads no image.
             */
            fun setText(data: AnimalClass) {
                // Set animal photo
                when(data.type)
                {
                    "C" -> Picasso.get().load(R.drawable.pig_c).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "H" -> Picasso.get().load(R.drawable.pig_h).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "T" -> Picasso.get().load(R.drawable.pig_t).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "V" -> Picasso.get().load(R.drawable.pig_v).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "O" -> Picasso.get().load(R.drawable.pig_o).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "P" -> Picasso.get().load(R.drawable.pig_p).into(itemView.findViewById<ImageView>(R.id.img_animal))
                }

                itemView.findViewById<TextView>(R.id.txtNID).text = data.NID
                itemView.findViewById<TextView>(R.id.txtWKID).text = data.wkID
                // DN is shown through toString, so a null birth date appears as the text "null".
                itemView.findViewById<TextView>(R.id.txtDate).text = data.DN.toString()

                // Photo de la boucle
                if (data.EID.isNullOrEmpty())
                    // GONE rather than INVISIBLE lets the rest of the card use the freed space
                    // when EID is null or empty.
                    itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.GONE
                else
                    itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.VISIBLE

                // A click on the card passes this holder and the animal to
                // AnimalCardClickListener. Only mort equal to 1 sets the grisMort background;
                // other values set it back to white, since a card can be reused.
                val cardView = itemView.findViewById<CardView>(R.id.cardViewAnimal)

                // Selection d'un animal
                cardView.setOnClickListener(AnimalCardClickListener(this, data))

                // Couleur des animaux morts
                if (data.mort == 1) cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grisMort))
                else cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.blanc))
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_info_nbgr, parent, false)
            return MyViewHolder(view) }
        override fun getItemCount(): Int { return arrayOfData.size }
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Rows are read from arrayOfData by position, and that list is held by reference
            // rather than copied.
            val listeData = arrayOfData[position]
            holder.setText(listeData) }
    }
}
