package com.belsaro.helpers

/** The screen PartnerNavigator navigates from. */
enum class StartDestination {
    INTRO,
    LIST
}
