/*
 * Sealed set of seven singleton destinations, so a when over Destination can be exhaustive.
 */
package com.fenlezo

sealed class Destination {
    object Home : Destination()
    object Payment : Destination()
    object Settings : Destination()
    object Background : Destination()
    object Apps : Destination()
    object AppsRouting : Destination()
    object Themes : Destination()
}
