/*
 * Each phase pairs with a display title; declaration order fixes its ordinal.
 */
package io.obvelia.installer.flow

/**
 * The installer's high-level journey, as a sequence of phases.
 */
enum class Phase(val title: String) {
    PAIR("Pair"),
    CONNECT("Connect"),
    CHECK("Check"),
    ENROLL("Enroll"),
    DONE("Done"),
}
