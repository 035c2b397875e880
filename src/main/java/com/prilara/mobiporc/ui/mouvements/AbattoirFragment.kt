/*
 * Collects the details of a group of animals leaving for one of four listed destination sites,
 * then records one event per animal and updates each animal's row. The date and hour widgets each
 * keep their own Calendar and temporary fields, captured by the click and dialog closures. The
 * rest of the form is mirrored into fields and a Bundle. Pressing btn_liste packs the whole form
 * into a Bundle and navigates to the list screen. Arguments with the same keys rebuild the form in
 * onViewCreated. Pressing btn_valider writes through myDb, clears MobiPorc.mSynchro and pops the
 * back stack.
 */
package com.prilara.mobiporc.ui.mouvements

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CalendarView
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporc.DatabaseHandler
import com.prilara.mobiporc.ListAnimalClass
import com.prilara.mobiporc.MobiPorc
import com.prilara.mobiporc.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class AbattoirFragment : Fragment() {

    /**
     * Holds the spinner position plus one, so ids run 1 to 4 and position 1 ("Abattoir de
     * Bagnère") gives 2. It stays 0 until the spinner reports a selection. This value is stored as
     * acheteurVille and sent back as abattoirId.
     */
    var selectedAbattoir : Int = 0
    lateinit var myDb : DatabaseHandler
    /**
     * This field and the two lists below are assigned in onViewCreated, either from arguments or
     * as empty values. Reading them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var listAnimals : ListAnimalClass
    /**
     * This list and listTransport are read by the same index as listAnimals.list, so each must
     * hold at least as many entries as that list. Their values are 1-based.
     */
    lateinit var listChaine : ArrayList<Int>
    lateinit var listTransport : ArrayList<Int>
    /**
     * This flag and the two below mirror the three checkboxes. They are updated by the change
     * listeners and by the restore step, and they travel in the btn_liste bundle.
     */
    var camionCheckVal : Boolean = false
    var checkNothingToDeclareVal : Boolean = false
    var checkNonAopVal : Boolean = false

    /**
     * Builds dd/MM/yyyy with two-digit day and month. Calendar.MONTH is zero-based, so day 5 with
     * MONTH 2 gives "05/03/" followed by the year.
     */
    internal fun formatterDate(date: Calendar): String {
        val year = date[Calendar.YEAR]
        val month = date[Calendar.MONTH]
        val day = date[Calendar.DAY_OF_MONTH]

        return "${String.format("%02d", day)}/${String.format("%02d", month + 1)}/${year}"
    }

    /**
     * Builds a 24-hour HH:mm string, so hour 9 and minute 7 give "09:07".
     */
    internal fun formatterHour(date: Calendar): String {
        val hour = date[Calendar.HOUR_OF_DAY]
        val min = date[Calendar.MINUTE]

        return "${String.format("%02d", hour)}:${String.format("%02d", min)}"
    }

    /**
     * Drives the date block of the form: one-day back and forward buttons plus a dialog picker.
     * All of them share date and the temp fields through their closures.
     */
    fun initCalendar(myCalendarView : View) {
        var date = Calendar.getInstance()
        var todayDate = date.time
        // A date brought back from the list screen (dd/MM/yyyy) is where the buttons and the
        // dialog go on from. The time of day stays, so today still compares equal to todayDate.
        arguments?.getString("dateRepas")?.let {
            date.set(it.substring(6).toInt(), it.substring(3, 5).toInt() - 1, it.substring(0, 2).toInt())
        }
        var tempYear = date.get(Calendar.YEAR)
        var tempMonth = date.get(Calendar.MONTH)
        var tempDay = date.get(Calendar.DAY_OF_MONTH)

        val textDate : TextView = myCalendarView.findViewById(R.id.txt_date_calendar)
        textDate.text = formatterDate(date)

        val btnLess : Button = myCalendarView.findViewById(R.id.btn_less)
        btnLess.setOnClickListener {
            // Only tempDay moves, while tempYear and tempMonth stay fixed. Calendar is lenient by
            // default, so day 0 resolves to the last day of the previous month and further
            // decrements keep counting back from the same month.
            tempDay--
            date.set(tempYear, tempMonth, tempDay)
            val btnMore : Button = myCalendarView.findViewById(R.id.btn_more)
            // A step back always leaves room to move forward again, so the forward button is
            // shown.
            btnMore.visibility = View.VISIBLE

            val textDate : TextView = myCalendarView.findViewById(R.id.txt_date_calendar)
            textDate.text = formatterDate(date)
        }

        val btnMore : Button = myCalendarView.findViewById(R.id.btn_more)
        if (date.time.compareTo(todayDate) < 0) btnMore.visibility = View.VISIBLE
        btnMore.setOnClickListener {
            tempDay++
            date.set(tempYear, tempMonth, tempDay)

            // set(year, month, day) leaves the time-of-day fields as they were captured, so
            // stepping back to today gives exactly todayDate (compare result 0). Reaching it hides
            // the forward button, so the shown date cannot move past today.
            if (date.time.compareTo(todayDate) >= 0) {
                val btnMore : Button = myCalendarView.findViewById(R.id.btn_more)
                btnMore.visibility = View.INVISIBLE
            }
            val textDate : TextView = myCalendarView.findViewById(R.id.txt_date_calendar)
            textDate.text = formatterDate(date)
        }

        // On API levels below 26 the dialog picker button is hidden, leaving only the step
        // buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val btnCalendar : Button = myCalendarView.findViewById(R.id.btn_calendar)
            btnCalendar.visibility = View.INVISIBLE
        }

        val datePick : Button = myCalendarView.findViewById(R.id.btn_calendar)
        datePick.setOnClickListener {
            val myCalendarDialog = AlertDialog.Builder(context!!)
            val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)
            // Days after the current moment cannot be picked.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()
            // The temp fields change only when the user moves the picker. If the user accepts
            // without touching it, the values left by the step buttons or an earlier accepted
            // dialog are applied.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener { view, year, month, dayOfMonth ->
                tempYear = year
                tempMonth = month
                tempDay = dayOfMonth
            }
            myCalendarDialog.setView(myDialogView)
            myCalendarDialog.setPositiveButton("Valider")
            { dialog, _ ->
                date.set(Calendar.YEAR, tempYear)
                date.set(Calendar.MONTH, tempMonth)
                date.set(Calendar.DAY_OF_MONTH, tempDay)

                // The label is reached through the fragment's root view, not myCalendarView. The
                // forward button shows only for a date before today, as with the step buttons.
                view!!.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                btnMore.visibility = if (date.time.compareTo(todayDate) >= 0) View.INVISIBLE else View.VISIBLE
                dialog.dismiss()
            }
            myCalendarDialog.setNegativeButton("Annuler")
            { dialog, _ ->
                dialog.cancel()
            }
            // A cancelled pick is dropped: the temp fields go back to the date shown.
            myCalendarDialog.setOnCancelListener {
                tempYear = date.get(Calendar.YEAR)
                tempMonth = date.get(Calendar.MONTH)
                tempDay = date.get(Calendar.DAY_OF_MONTH)
            }
            val myAlertDialog = myCalendarDialog.create()
            myAlertDialog.show()
        }
    }

    /**
     * Works like initCalendar but for the hour label. Year, month and day are frozen at call time,
     * so only the hour and minute chosen in the dialog change what is shown.
     */
    fun initHour(myHourView : View) {
        var date = Calendar.getInstance()
        var tempYear = date.get(Calendar.YEAR)
        var tempMonth = date.get(Calendar.MONTH)
        var tempDay = date.get(Calendar.DAY_OF_MONTH)
        var tempHour = date.get(Calendar.HOUR_OF_DAY)
        var tempMin = date.get(Calendar.MINUTE)

        var textHour : TextView = myHourView.findViewById(R.id.textTime)
        textHour.text = formatterHour(date)
        textHour.setOnClickListener{
            val myHourDialog = AlertDialog.Builder(context!!)
            val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_hour, null)

            // The picker is switched to 24-hour mode to match the HH:mm label written by
            // formatterHour.
            myDialogView.findViewById<TimePicker>(R.id.timePickerHour).setIs24HourView(true)
            myDialogView.findViewById<TimePicker>(R.id.timePickerHour).setOnTimeChangedListener { view, hourOfDay, minute ->
                tempHour = hourOfDay
                tempMin = minute
            }
            myHourDialog.setView(myDialogView)
            myHourDialog.setPositiveButton("Valider")
            { dialog, _ ->
                date.set(tempYear, tempMonth, tempDay, tempHour, tempMin)
                myHourView.findViewById<TextView>(R.id.textTime).text = formatterHour(date)
                dialog.dismiss()
            }
            myHourDialog.setNegativeButton("Annuler")
            { dialog, _ ->
                dialog.cancel()
            }
            val myAlertDialog = myHourDialog.create()
            myAlertDialog.show()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view : View = inflater.inflate(R.layout.fragment_abattoir, container, false)

        // The handler is created here, before onViewCreated, because the options menu and the
        // btn_valider handler both use myDb.
        myDb = DatabaseHandler(context!!, MobiPorc.dbVersion)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //AppBar
        val tvTitle : TextView = view.findViewById(R.id.appBarTitle)
        tvTitle.text = "Mobiporc - Abattoir"
        // Wires the app bar icons to the shared menu logic, passing the navigation action to the
        // search screen and this fragment's database handler.
        MobiPorc.setOptionsMenu(context!!,
            view.findViewById(R.id.img_bt),
            view.findViewById(R.id.img_synchro),
            view.findViewById(R.id.img_search),
            view.findViewById(R.id.img_home),
            findNavController(),
            R.id.action_abattoirFragment_to_gallerySearchFragment,
            myDb,
            activity!!,
            null)

        //Calendrier
        val myCalendar : View = view.findViewById(R.id.calendar)
        initCalendar(myCalendar)

        //Déterminer l'heure
        val myHour : View = view.findViewById(R.id.hourComp)
        initHour(myHour)

        //Determiner l'abattoir de destination
        val abattoirSpinner : Spinner = view.findViewById(R.id.abattoir_spinner)
        // The listener is attached before the adapter. A Spinner normally reports its initial or
        // restored position once laid out, which sets selectedAbattoir without any user action.
        abattoirSpinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedAbattoir = (position + 1)
            }
        }

        // The order of these names fixes the 1-based ids stored as acheteurVille.
        val listAbattoir = arrayListOf("Abattoir de Tarbes", "Abattoir de Bagnère", "Abattoir de St Gaudens", "Abattoir de Boulogne")
        val abattoirArrayAdapter = ArrayAdapter(context!!, R.layout.spinner_item, listAbattoir)
        abattoirArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        abattoirSpinner.adapter = abattoirArrayAdapter
        if ((arguments != null) && (arguments!!.containsKey("abattoirId")))
            // Converts the stored 1-based id back to a spinner position, so id 3 selects index 2.
            abattoirSpinner.setSelection((arguments!!.getInt("abattoirId") - 1))

        //Gestion du Checkbox Camion
        view.findViewById<CheckBox>(R.id.checkCamion).setOnCheckedChangeListener { buttonView, isChecked ->
            camionCheckVal = isChecked
        }

        view.findViewById<CheckBox>(R.id.checkNothingToDeclare).setOnCheckedChangeListener { buttonView, isChecked ->
            checkNothingToDeclareVal = isChecked
        }

        view.findViewById<CheckBox>(R.id.checkNonAOP).setOnCheckedChangeListener { buttonView, isChecked ->
            checkNonAopVal = isChecked
        }
        //Récuperer les infos sauvegarder
        if ((arguments != null) && (arguments!!.containsKey("dateRepas")))
            // The keys read below match those the btn_liste handler puts in its bundle, so a
            // bundle of that shape refills the form. Any missing key leaves the widget's initial
            // value.
            view.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = arguments!!.getString("dateRepas")

        if ((arguments != null) && (arguments!!.containsKey("hourRepas")))
            view.findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text = arguments!!.getString("hourRepas")

        if ((arguments != null) && (arguments!!.containsKey("immat"))) {
            view.findViewById<TextInputLayout>(R.id.edit_immat).editText?.setText(arguments!!.getString("immat"))
        }

        if ((arguments != null) && (arguments!!.containsKey("checkCamion"))) {
            // Setting isChecked to the state the box already has does not fire the listener. The
            // explicit assignment on the next line keeps the field correct either way.
            view.findViewById<CheckBox>(R.id.checkCamion).isChecked = arguments!!.getBoolean("checkCamion")
            camionCheckVal = arguments!!.getBoolean("checkCamion")
        }

        if ((arguments != null) && (arguments!!.containsKey("checkNothingToDeclare"))) {
            view.findViewById<CheckBox>(R.id.checkNothingToDeclare).isChecked = arguments!!.getBoolean("checkNothingToDeclare")
            checkNothingToDeclareVal = arguments!!.getBoolean("checkNothingToDeclare")
        }

        if ((arguments != null) && (arguments!!.containsKey("checkNonAop"))) {
            view.findViewById<CheckBox>(R.id.checkNonAOP).isChecked = arguments!!.getBoolean("checkNonAop")
            checkNonAopVal = arguments!!.getBoolean("checkNonAop")
        }

        if ((arguments != null) && (arguments!!.containsKey("nom"))) {
            view.findViewById<TextInputLayout>(R.id.edit_nom).editText?.setText(arguments!!.getString("nom"))
        }

        if ((arguments != null) && (arguments!!.containsKey("chauffeur"))) {
            view.findViewById<TextInputLayout>(R.id.edit_chauffeur).editText?.setText(arguments!!.getString("chauffeur"))
        }

        if ((arguments != null) && (arguments!!.containsKey("agrement"))) {
            view.findViewById<TextInputLayout>(R.id.edit_agrement).editText?.setText(arguments!!.getString("agrement"))
        }

        if ((arguments != null) && (arguments!!.containsKey("listAnimals"))) {
            // get returns an untyped value. The cast throws if the stored object is not a
            // ListAnimalClass.
            listAnimals = arguments!!.get("listAnimals") as ListAnimalClass
            // With 3 animals the button reads "3 Animaux Sélectionnés".
            view.findViewById<Button>(R.id.btn_liste).text = "${listAnimals.list.size} Animaux Sélectionnés"
            // This is the only place in this fragment that enables btn_valider. It happens only
            // when the restored list is non-empty and the registration field already holds text.
            // Typing later does not re-check this condition.
            if (listAnimals.list.size > 0 && !(view.findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.isNullOrEmpty())) {
                view.findViewById<Button>(R.id.btn_valider).isEnabled = true
                view.findViewById<Button>(R.id.btn_valider).isClickable = true
            }
        } else listAnimals = ListAnimalClass()

        if ((arguments != null) && (arguments!!.containsKey("listChaine"))) {
            // This cast is unchecked. A list holding other element types fails only later, when an
            // element is read as Int.
            listChaine = arguments!!.get("listChaine") as ArrayList<Int>
        } else listChaine = ArrayList()

        if ((arguments != null) && (arguments!!.containsKey("listTransport"))) {
            listTransport = arguments!!.get("listTransport") as ArrayList<Int>
        } else listTransport = ArrayList()

        // Snapshots every widget value plus the three lists into one bundle, then opens the list
        // screen. "action" carries the navigation id leading back here, and "label_frag" carries a
        // display label.
        view.findViewById<Button>(R.id.btn_liste).setOnClickListener { button ->
            val mDate = view.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            val mHour = view.findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text.toString()
            val immat = view.findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.toString()
            val nom = view.findViewById<TextInputLayout>(R.id.edit_nom).editText?.text.toString()
            val chauffeur = view.findViewById<TextInputLayout>(R.id.edit_chauffeur).editText?.text.toString()
            val agrementAbattoir = view.findViewById<TextInputLayout>(R.id.edit_agrement).editText?.text.toString()

            val myBundle = bundleOf(
                "hasSpecialData" to true,
                "abattoirId" to selectedAbattoir,
                "nom" to nom,
                "chauffeur" to chauffeur,
                "agrement" to agrementAbattoir,
                "listAnimals" to listAnimals,
                "listChaine" to listChaine,
                "listTransport" to listTransport,
                "dateRepas" to mDate,
                "hourRepas" to mHour,
                "immat" to immat,
                "checkCamion" to camionCheckVal,
                "checkNothingToDeclare" to checkNothingToDeclareVal,
                "checkNonAop" to checkNonAopVal,
                "action" to R.id.action_lotListeFragment_to_abattoirFragment,
                "label_frag" to "Abattoir"
            )
            findNavController().navigate(R.id.action_abattoirFragment_to_lotListeFragment, myBundle)
        }

        view.findViewById<Button>(R.id.btn_valider).setOnClickListener { button ->
            val mDateDernierRepas = view.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            val mHourDernierRepas = view.findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text.toString()
            val immat = view.findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.toString()
            val mDate = formatterDate(Calendar.getInstance())
            // The database takes the checkbox states as 0 or 1.
            val camionInt = if (camionCheckVal) 1 else 0
            val rienDeclarerInt = if (checkNothingToDeclareVal) 1 else 0
            val nonAopInt = if (checkNonAopVal) 1 else 0
            val nom = view.findViewById<TextInputLayout>(R.id.edit_nom).editText?.text.toString()
            val chauffeur = view.findViewById<TextInputLayout>(R.id.edit_chauffeur).editText?.text.toString()
            val agrementAbattoir = view.findViewById<TextInputLayout>(R.id.edit_agrement).editText?.text.toString()
            // Index i ties each animal to listChaine[i] and listTransport[i]. If either list is
            // shorter than the animal list, an IndexOutOfBoundsException stops the loop.
            listAnimals.list.forEachIndexed { i, it ->
                val indexChaine = listChaine[i] - 1
                val indexTransport = listTransport[i] - 1
                // Inserts an event of type 4 for this animal. The !! on NID and EID throws
                // NullPointerException for an animal lacking either one.
                myDb.insertEvt(it.NID!!,
                               it.EID!!,
                               4,
                               mDate,
                               dateMvtVente = mDateDernierRepas,
                               hourMvtVente = mHourDernierRepas,
                               camion = camionInt,
                               immat = immat,
                               nom = nom,
                               chauffeur = chauffeur,
                               agrementAbattoir = agrementAbattoir,
                               acheteurVille = selectedAbattoir,
                               rienDeclarer = rienDeclarerInt,
                               notAop = nonAopInt,
                               chaine = indexChaine,
                               transport = indexTransport,
                               detail = "",
                               etat = 1)

                // Rewrites the animal with its current values, except for -1 after
                // NID_Mere_Adoptive and 1 as the last argument. The !! checks run after this
                // animal's event is already inserted. Rows written for earlier animals are kept if
                // a later one throws.
                myDb.updateAnimal(it.NID!!,
                                  it.EID!!,
                                  it.wkID!!,
                                  it.sexe!!,
                                  it.type!!,
                                  it.DN!!,
                                  it.NID_Pere,
                                  it.NID_Mere,
                                  it.NID_Mere_Adoptive,
                                  -1,
                                  it.famille!!,
                                  it.dernier_evt_repro,
                                  it.statut,
                                  it.date_next,
                                  it.parente!!,
                                  it.mort,
                                  1)
            }

            // The flag is cleared only after every animal has been written. After that,
            // popBackStack returns to the previous destination without passing any result.
            MobiPorc.mSynchro = false
            findNavController().popBackStack()
        }

    }
}
