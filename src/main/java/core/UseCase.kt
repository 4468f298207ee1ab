/*
 * The mode handed to processConsent alongside the consent JSON.
 */
package core

enum class UseCase { NORMAL, DRY }
