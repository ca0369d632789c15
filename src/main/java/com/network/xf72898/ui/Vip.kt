/*
 * Holds a name, a description and an action string, each defaulting to empty.
 */
package com.network.xf72898.ui

class Vip {
    var name: String = ""
    var desc: String= ""
    var action: String = ""
}
