/*
 * Enumerates four news categories; their ordinals follow the declaration order.
 */
package rs.lorvoro.app

enum class NewsTab {
    LATEST, SERBIA, SPORT, CULTURE
}
