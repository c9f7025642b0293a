package com.zalvilin.app.ui

/** Какая side‑панель сейчас открыта. */
private enum class SidePanel { NONE, CHANNELS, CATEGORIES }
