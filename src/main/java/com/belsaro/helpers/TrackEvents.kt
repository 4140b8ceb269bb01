package com.belsaro.helpers

/** Events of the link flow that SegmentTracker reports. */
enum class TrackEvents {
    LINK_INIT,
    LINK_CLOSED,
    LINK_ITEM_CLICKED,
    SEARCH_FOCUS,
    ACCOUNT_CREATED,
    LOGIN_SUBMITED,
    RESET_PASSWORD_CLICK,
    LEGAL_TERMS_CLICK,
    MISINFORMED_OPENED,
    MISINFORMED_CLICKED,
    UPDATE_CONNECTION_CLICK,
    UPDATE_PAY_ALLOCATION_CLICK,
    REVOKE_ACCESS_CLICK,
    REVOKE_ACCESS_CONFIRM_CLICK,
    BACK_TO_SEARCH_CLICK,
    ADD_BANK_CONFIRM_CLICKED,
}

/** Screens of the link flow that SegmentTracker reports when they open. */
enum class ScreenEvents {
    ITEM_LIST,
    LOGIN_OPEN,
    LOADER_OPEN,
    MFA_OPENED,
    CONNECTION_SUCCESS_OPEN,
    ACCOUNT_STATUS_OPEN,
    ACCOUNT_ERROR_OPEN,
    ADD_BANK_SCREEN_OPENED,
}
