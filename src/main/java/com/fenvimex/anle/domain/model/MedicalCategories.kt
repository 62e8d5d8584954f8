package com.fenvimex.anle.domain.model

/**
 * The medical categories a hospital can treat. A hospital's category string is matched whole,
 * ignoring case, against the disease a patient picks.
 */
object MedicalCategories {
    val categories = listOf(
        "Cardiac",
        "Stroke",
        "Trauma",
        "Burns",
        "Respiratory",
        "Poisoning",
        "Maternity",
        "Pediatric",
        "Orthopedic",
        "General"
    )
}
