package com.prilara.mobiporc

import java.io.Serializable

/** A list of animals that travels in a Bundle between the movement screens. */
class ListAnimalClass : Serializable {
    var list: ArrayList<AnimalClass> = ArrayList()
}
